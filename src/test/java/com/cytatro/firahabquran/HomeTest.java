/*
 * Checks the home screen and the bottom bar under Robolectric. It covers which activity and extras
 * each labelled entry starts, the notification permission request, the crash trail written on
 * create, night mode and skin toggling, the Hijri date and the order of the time chips, and the
 * full page download. Entries are found by content description rather than visible text. Each tap
 * first clears pending started activities, so the intent returned belongs to that tap alone.
 */
package com.cytatro.firahabquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import com.cytatro.firahabquran.mushaf.Brand;
import com.cytatro.firahabquran.mushaf.Skin;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static View find(Activity a, String label) {
        ArrayList<View> out = new ArrayList<>();
        // Matches content description, not visible text. get(0) throws when no view carries label.
        a.getWindow().getDecorView().findViewsWithText(out, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.get(0);
    }

    private static Intent tap(Activity a, String label) {
        shadowOf(a).clearNextStartedActivities();
        find(a, label).performClick();
        // Returns null when the tap starts no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void homeAsksPermissionAndOpensEveryScreen() throws Exception {
        // Stored before home is built, so the reader entry must carry page 77 as its extra.
        Store.setLastPage(org.robolectric.RuntimeEnvironment.getApplication(), 77);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // crash_trail.txt must already exist in the files directory after home's onCreate, and
        // must contain the "main onCreate" entry.
        assertTrue(new String(Files.readAllBytes(new File(home.getFilesDir(), "crash_trail.txt").toPath())).contains("main onCreate"));
        Intent reader = tap(home, "المصحف");
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(77, reader.getIntExtra("page", 0));
        assertEquals(SurahListActivity.class.getName(), tap(home, "السور والاستماع").getComponent().getClassName());
        assertEquals("tafsir", tap(home, "التفسير").getStringExtra(SurahPickActivity.EXTRA_MODE));
        assertEquals("tajweed", tap(home, "التجويد").getStringExtra(SurahPickActivity.EXTRA_MODE));
        assertEquals(AudioLibraryActivity.class.getName(), tap(home, "مكتبة القرّاء").getComponent().getClassName());
        assertEquals(RadioActivity.class.getName(), tap(home, "إذاعة القرآن").getComponent().getClassName());
        assertEquals(AdhkarActivity.class.getName(), tap(home, "الأذكار").getComponent().getClassName());
    }

    @Test public void bottomBarTabsOpenTheirScreensAndTheActiveTabStays() {
        Activity list = Robolectric.buildActivity(SurahListActivity.class).setup().get();
        // Tapping the tab of the screen already shown starts nothing, so the intent is null.
        assertEquals(null, tap(list, "الاستماع"));
        assertEquals("tafsir", tap(list, "التفسير").getStringExtra(SurahPickActivity.EXTRA_MODE));
        assertEquals(ReaderActivity.class.getName(), tap(list, "المصحف").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tap(list, "الرئيسية").getComponent().getClassName());
        Activity pick = Robolectric.buildActivity(SurahPickActivity.class).setup().get();
        // The same listening tab does start the list when it is tapped from the picker.
        assertEquals(SurahListActivity.class.getName(), tap(pick, "الاستماع").getComponent().getClassName());
    }

    @Test public void nightToggleRepaintsTheScreen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The first child of the content view is the root. Its background must be a ColorDrawable,
        // or the cast throws.
        View root = ((android.view.ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        int day = ((ColorDrawable) root.getBackground()).getColor();
        find(c.get(), "الوضع الليلي").performClick();
        assertTrue(Store.night(c.get()));
        // Recreates the activity so that the rebuilt screen picks up the stored night flag; the
        // new root's color must differ from the day color.
        c.recreate();
        View again = ((android.view.ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        assertNotEquals(day, ((ColorDrawable) again.getBackground()).getColor());
        // Loads the skin before and after the toggle, so the stored flag is read back rather than
        // only the in-memory one.
        Skin.load(c.get());
        boolean light = Skin.light;
        Skin.toggle(c.get());
        Skin.load(c.get());
        assertEquals(!light, Skin.light);
    }

    @Test public void homeShowsTheAppsNameTodaysHijriDateAndTheTimesFromFajrOnTheRight() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(Views.find(home.getWindow().getDecorView(), TextView.class, "في رحاب القرآن"));
        TimesCard times = ReflectionHelpers.getField(home, "times");
        // Today's date comes from the same clock the screen uses in this run. The day and year are
        // formatted through Brand.ar before they are compared with the label's start and end.
        HijrahDate today = HijrahDate.now();
        String hijri = Views.text(times, "hijriText");
        assertTrue(hijri, hijri.startsWith(Brand.ar(today.get(ChronoField.DAY_OF_MONTH)) + " ")
                && hijri.endsWith(" " + Brand.ar(today.get(ChronoField.YEAR)) + " هـ"));
        TextView[] chips = ReflectionHelpers.getField(times, "chips");
        // A larger left edge means further right, so the first chip's parent must sit to the right
        // of the sixth chip's parent.
        assertTrue(((View) chips[0].getParent()).getLeft() > ((View) chips[5].getParent()).getLeft());
    }

    @Test public void pageSetEntryDownloadsTheThemesPagesCountingUp() throws Exception {
        StandIn.start();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View entry = find(home, "تنزيل صفحات المصحف");
        TextView label = (TextView) ((ViewGroup) entry).getChildAt(1);
        entry.performClick();
        Set<String> shown = new LinkedHashSet<>();
        // Up to 3000 steps of 100 ms, ending early once the label starts with the done prefix.
        for (int i = 0; i < 3000 && !label.getText().toString().startsWith("تم"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The LinkedHashSet keeps each distinct label once, in the order it was shown.
            shown.add(label.getText().toString());
            Thread.sleep(10);
        }
        assertEquals("تم التنزيل: ٦٠٤ / ٦٠٤", label.getText().toString());
        // At least one label must show a partial count over 604 that is not 604 itself, which
        // proves the count rose step by step. The set is printed on failure.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("[٠-٩]+ / ٦٠٤") && !t.startsWith("٦٠٤")));
        // All 604 pages must be stored for the current theme.
        assertEquals(604, Pages.countHave(home, Pages.theme(home)));
    }
}
