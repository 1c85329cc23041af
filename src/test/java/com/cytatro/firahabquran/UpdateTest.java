package com.cytatro.firahabquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Before public void setUp() { StandIn.start(); StandIn.updateVersion = 0; StandIn.corruptApks = 0; }

    /**
     * Advances the main looper's clock by one second, which runs every task posted or delayed up
     * to that point.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    /** A home screen stand-in: one child, then the banner check; waits for its result to be posted. */
    private static LinearLayout home(Activity a) throws Exception {
        LinearLayout host = new LinearLayout(a);
        host.addView(new TextView(a));
        a.setContentView(host);
        // Clearing the prefs removes checked_at, so the wait below sees only the mark written by
        // this call's check, not one left by an earlier test or call.
        a.getSharedPreferences("updater", Context.MODE_PRIVATE).edit().clear().commit();
        UpdateCard.attach(a, host);
        idle();
        // Waits up to 500 × 20 ms = 10 s for the worker thread to record checked_at.
        for (int i = 0; i < 500 && !a.getSharedPreferences("updater", Context.MODE_PRIVATE).contains("checked_at"); i++) Thread.sleep(20);
        // Waits up to 2 s more, until the main looper has a task queued for the posted result; the
        // idle after this runs that task.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        idle();
        return host;
    }

    /** Opens the banner's screen and taps the card's button. */
    private static Activity openCardAndDownload() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 1 is the banner, because index 0 is the placeholder TextView that home adds.
        home(home).getChildAt(1).performClick();
        // The update screen is built from the intent that the banner's click started, so it gets
        // whatever that intent carries.
        Activity u = Robolectric.buildActivity(UpdateActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Views.find(u.getWindow().getDecorView(), TextView.class, "تحديث").performClick();
        return u;
    }

    /** Plays the system download service for the queued download: the stand-in's apk, half, then all. */
    private static long serveDownload(Activity a) throws Exception {
        // The app records the queued download's id under dm_id, and the test finds the request
        // only through this id.
        long id = a.getSharedPreferences("updater", Context.MODE_PRIVATE).getLong("dm_id", -1);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
        byte[] b;
        try (InputStream in = new URL(r.getUri().toString()).openStream()) { b = in.readAllBytes(); }
        Files.write(new File(r.getDestination().getPath()).toPath(), b);
        r.setTotalSize(b.length);
        r.setBytesSoFar(b.length / 2);
        r.setStatus(DownloadManager.STATUS_RUNNING);
        idle();
        int pct = Views.find(a.getWindow().getDecorView(), ProgressBar.class, null).getProgress();
        assertTrue(pct > 0 && pct < 100);
        r.setBytesSoFar(b.length);
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idle();
        return id;
    }

    /** The system installer is opened on the download manager's entry of download id. */
    private static void assertInstallPrompt(Activity a, long id) {
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://downloads/all_downloads/" + id, i.getData().toString());
        assertEquals("application/vnd.android.package-archive", i.getType());
    }

    @Test public void bannerOnlyForNewerVersion() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout host = home(a);
        assertEquals("update-banner", host.getChildAt(1).getTag());
        StandIn.updateVersion = 1;   // the installed version
        // home runs again on the same activity, and setContentView swaps in a fresh host. A count
        // of 1 therefore means only the placeholder is there and no banner was added.
        assertEquals(1, home(a).getChildCount());
    }

    @Test public void aFailedCheckShowsItsErrorOnTheUpdateScreen() throws Exception {
        StandIn.updateVersion = -1;   // no version file
        home(Robolectric.buildActivity(Activity.class).setup().get());
        // The screen is built with no intent, so the error text must come from the check that home
        // already ran.
        Activity u = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertNotNull(Views.find(u.getWindow().getDecorView(), TextView.class, "تعذّر الوصول إلى ملف الإصدار"));
    }

    @Test public void downloadEndsInInstallPrompt() throws Exception {
        Activity u = openCardAndDownload();
        long id = serveDownload(u);
        assertNotNull(Views.find(u.getWindow().getDecorView(), TextView.class, "تم"));
        assertInstallPrompt(u, id);
    }

    @Test public void corruptDownloadIsRefusedAndDownloadedAgain() throws Exception {
        StandIn.corruptApks = 1;
        Activity u = openCardAndDownload();
        long first = serveDownload(u);
        // No install intent was started for the spoiled file.
        assertNull(shadowOf(u).getNextStartedActivity());
        assertNotNull(Views.find(u.getWindow().getDecorView(), TextView.class, "تنزيل تاني"));
        idle();   // the card shows the mismatch for 900 ms, then downloads again
        long second = serveDownload(u);
        // A new id shows that the retry queued a fresh request instead of reusing the first one.
        assertNotEquals(first, second);
        assertInstallPrompt(u, second);
    }

    @Test public void aSecondMismatchStopsDownloading() throws Exception {
        StandIn.corruptApks = 2;
        Activity u = openCardAndDownload();
        serveDownload(u);
        idle();
        long second = serveDownload(u);
        idle();
        // dm_id still names the second download, so no third download was queued after the second
        // mismatch.
        assertEquals(second, u.getSharedPreferences("updater", Context.MODE_PRIVATE).getLong("dm_id", -1));
        assertNull(shadowOf(u).getNextStartedActivity());
        assertNotNull(Views.find(u.getWindow().getDecorView(), TextView.class, "تنزيل تاني"));
    }
}
