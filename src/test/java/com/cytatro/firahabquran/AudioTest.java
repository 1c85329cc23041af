/*
 * Drives the reader, surah list and reciter library screens under Robolectric and checks which
 * recitation files the audio path asks a player to open. Start intents sent by the screens are
 * handed by hand to one AudioService controller, which is built on the first intent and reused
 * after that. Meanwhile the main looper clock is advanced in steps. The ShadowMediaPlayer info
 * provider records every address in opened, so the tests can assert which reciter, surah and ayah
 * each file was and in what order. JUnit builds a new instance for each test, so each test starts
 * with an empty list and no service.
 */
package com.cytatro.firahabquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.cytatro.firahabquran.mushaf.Reciters;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Every address the service handed to a player, in order. */
    private final List<String> opened = new ArrayList<>();
    /**
     * Stays null until pump meets the first started-service intent; every later intent is sent to
     * this same service through withIntent.
     */
    private ServiceController<AudioService> svc;

    @Before public void setUp() {
        StandIn.start();
        // A player opens an ayah only when the stand-in serves its file, or a kept copy is on the
        // device; each ayah lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // Reads the address the player was given from the data source's dataSource field by
            // reflection.
            String url = ReflectionHelpers.getField(ds, "dataSource");
            opened.add(url);
            // An address that starts with "/" is a file on the device. A non-empty file opens as a
            // one-minute ayah, while an empty or absent file returns null, so the player fails to
            // open it.
            if (url.startsWith("/")) return new File(url).length() > 0 ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null;
            // Any other address is fetched. Only a 200 reply gives the 60 000 ms media info; any
            // other code, or any exception, returns null.
            try { return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200
                    ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null; } catch (Exception e) { return null; }
        });
    }

    /** Hands the screens' start intents to the service and runs the clock until done holds. */
    private void until(BooleanSupplier done) throws Exception {
        // At most 200 steps of 500 ms, which is 100 simulated seconds, before the final assertion
        // fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) pump(Duration.ofMillis(500));
        assertTrue(done.getAsBoolean());
    }

    private void pump(Duration d) throws Exception {
        Intent in;
        // All pending start intents are drained before the clock moves, so a command sent during
        // the last step reaches the service first.
        while ((in = shadowOf(app).getNextStartedService()) != null) {
            if (svc == null) svc = Robolectric.buildService(AudioService.class, in).create();
            svc.withIntent(in).startCommand(0, 0);
        }
        // Advances the main looper clock by d and runs every post that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        // A short real sleep gives work on other threads wall-clock time to finish before the next
        // step.
        Thread.sleep(5);
    }

    /**
     * Throws if nothing has been opened yet, because the index would be -1.
     */
    private String last() { return opened.get(opened.size() - 1); }

    /**
     * Takes the first view whose text contains label and climbs its parents to the nearest one
     * that has a click listener. It throws if no view matches.
     */
    private static View clickableAbove(Activity a, String label) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT);
        View v = out.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /** The first ayah that the page shows, as {surah, ayah}. */
    private int[] firstAyah(int page) {
        // Skips surah heading items. It returns null when the page holds nothing but heads.
        for (Quran.Item it : Quran.pageItems(app, page)) if (!it.surahHead) return new int[] { it.surah, it.ayah };
        return null;
    }

    /**
     * Page 3 playback: the first opened file must be the current reciter's address for the page's
     * first ayah, and the stored ayah mark must be that same ayah. A second click on the same
     * button must bring audioPlaying back to false.
     */
    @Test public void readerPlaysItsPageAndMarksTheAyahBeingRecited() throws Exception {
        ReaderActivity r = Robolectric.buildActivity(ReaderActivity.class, new Intent(app, ReaderActivity.class).putExtra("page", 3)).setup().get();
        ((View) ReflectionHelpers.getField(r, "playBtn")).performClick();
        until(() -> ReflectionHelpers.<Boolean>getField(r, "audioPlaying"));
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(r, "ayahLayer")).getVisibility());
        int[] first = firstAyah(3);
        assertEquals(Reciters.current(app).url(first[0], first[1]), opened.get(0));
        assertArrayEquals(first, Store.ayahMark(app, 3));
        ((View) ReflectionHelpers.getField(r, "playBtn")).performClick();
        until(() -> !ReflectionHelpers.<Boolean>getField(r, "audioPlaying"));
    }

    @Test public void surahListPlaysASurahAndThePlayerCardSkipsSeeksAndSetsVolume() throws Exception {
        SurahListActivity s = Robolectric.buildActivity(SurahListActivity.class).setup().get();
        ListView list = Views.find(s.getWindow().getDecorView(), ListView.class, null);
        // Adapter positions start at zero, so row 35 is surah 36, the one whose ayah 1 address is
        // expected below.
        list.getAdapter().getView(35, null, list).performClick();
        until(() -> Views.text(s, "nowTitle").equals("سورة يس") && ReflectionHelpers.<Boolean>getField(s, "playing"));
        assertEquals(Reciters.current(app).url(36, 1), last());
        // The control buttons are siblings of playBtn. Per the inline notes, index 1 is previous,
        // 3 is next and 4 jumps ten seconds.
        ViewGroup buttons = (ViewGroup) ((View) ReflectionHelpers.getField(s, "playBtn")).getParent();
        buttons.getChildAt(3).performClick();   // next
        until(() -> Views.text(s, "nowTitle").equals("سورة الصافات") && last().endsWith("/037001.mp3") && ReflectionHelpers.<Boolean>getField(s, "playing"));
        buttons.getChildAt(1).performClick();   // previous
        until(() -> last().endsWith("/036001.mp3") && ReflectionHelpers.<Boolean>getField(s, "playing"));
        buttons.getChildAt(4).performClick();   // +10 s
        // Two seconds after the jump, the time label must start with the Arabic-Indic digits for
        // 0:1, so the position lies between ten and nineteen seconds.
        pump(Duration.ofSeconds(2));
        assertTrue(Views.text(s, "timeTxt"), Views.text(s, "timeTxt").startsWith("٠:١"));
        SeekBar vol = ReflectionHelpers.getField(s, "volBar");
        // Calls the listener directly as a user change (fromUser true) at progress 40.
        shadowOf(vol).getOnSeekBarChangeListener().onProgressChanged(vol, 40, true);
        pump(Duration.ofMillis(100));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Integer division maps the percent onto the stream range. For example, a max of 15 gives
        // 40 * 15 / 100 = 6.
        assertEquals(40 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("الصوت ٤٠٪", Views.text(s, "volTxt"));
    }

    @Test public void audioLibraryPickOpensTheReaderWithThatReciterReciting() throws Exception {
        // The last page is set before the library opens, so the reader started by the pick opens
        // page 50.
        Store.setLastPage(app, 50);
        Activity lib = Robolectric.buildActivity(AudioLibraryActivity.class).setup().get();
        // Index 2 of the enabled reciters. Its name text leads to the clickable entry.
        Reciters.Reciter banna = Reciters.enabled().get(2);
        clickableAbove(lib, banna.name).performClick();
        ReaderActivity r = Robolectric.buildActivity(ReaderActivity.class, shadowOf(lib).getNextStartedActivity()).setup().get();
        until(() -> ReflectionHelpers.<Boolean>getField(r, "audioPlaying"));
        int[] first = firstAyah(50);
        assertEquals(banna.url(first[0], first[1]), last());
        assertTrue(Views.text(r, "recBtn").startsWith(banna.name));
    }

    /** Runs the clock a minute at a time, an ayah each, until done holds. */
    private void recite(BooleanSupplier done) throws Exception {
        // Each step is 20 seconds, so a 60 000 ms ayah ends after three steps. 200 steps give 4000
        // simulated seconds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) pump(Duration.ofSeconds(20));
        assertTrue(done.getAsBoolean());
    }

    @Test public void aReciterPickedWhilePausedRecitesTheCurrentAyahAgainInTheNewVoice() throws Exception {
        SurahListActivity s = Robolectric.buildActivity(SurahListActivity.class).setup().get();
        ListView list = Views.find(s.getWindow().getDecorView(), ListView.class, null);
        // Position 112 is surah 113.
        list.getAdapter().getView(112, null, list).performClick();
        until(() -> ReflectionHelpers.<Boolean>getField(s, "playing"));
        // Recites until ayah 4 opens, then pauses.
        recite(() -> last().endsWith("/113004.mp3"));
        View play = ReflectionHelpers.getField(s, "playBtn");
        play.performClick();
        until(() -> !ReflectionHelpers.<Boolean>getField(s, "playing"));
        Reciters.Reciter jibreel = Reciters.enabled().get(3);
        // The reciter is picked by the text view that shows its name, while playback is paused.
        Views.find(s.getWindow().getDecorView(), TextView.class, jibreel.name).performClick();
        pump(Duration.ofMillis(100));
        play.performClick();
        until(() -> ReflectionHelpers.<Boolean>getField(s, "playing"));
        // After resuming, the same ayah 113:4 must be opened again in the new reciter's voice.
        assertEquals(jibreel.url(113, 4), last());
    }

    @Test public void aReciterPickedInTheReaderStillTurnsThePageAtItsEnd() throws Exception {
        ReaderActivity r = Robolectric.buildActivity(ReaderActivity.class, new Intent(app, ReaderActivity.class).putExtra("page", 2)).setup().get();
        ((View) ReflectionHelpers.getField(r, "playBtn")).performClick();
        until(() -> ReflectionHelpers.<Boolean>getField(r, "audioPlaying"));
        ((View) ReflectionHelpers.getField(r, "recBtn")).performClick();
        // Item 3 in the reciter dialog is expected to match Reciters.enabled().get(3), checked
        // below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Recites until the page turns from 2 to 3. The first ayah of page 3 must then be opened
        // in the picked voice.
        recite(() -> ReflectionHelpers.<Integer>getField(r, "page") == 3);
        int[] first = firstAyah(3);
        until(() -> last().equals(Reciters.enabled().get(3).url(first[0], first[1])));
    }

    @Test public void aRepeatedPagePlaysItsKeptFilesAndFetchesNothing() throws Exception {
        ReaderActivity r = Robolectric.buildActivity(ReaderActivity.class, new Intent(app, ReaderActivity.class).putExtra("page", 604)).setup().get();
        ((View) ReflectionHelpers.getField(r, "repeatBtn")).performClick();
        ((View) ReflectionHelpers.getField(r, "playBtn")).performClick();
        // With repeat on, page 604 gives 15 ayah addresses per pass, so entries 0 to 14 are the
        // first pass and 15 to 29 the second.
        recite(() -> opened.size() >= 30);
        assertEquals(Reciters.current(app).url(112, 1), opened.get(0));
        // Every address in the second pass must be a path under the app's files directory, not a
        // fetched URL.
        for (String second : opened.subList(15, 30)) assertTrue(second, second.startsWith(app.getFilesDir().getPath()));
        assertTrue(opened.get(15).endsWith("/112001.mp3"));
    }
}
