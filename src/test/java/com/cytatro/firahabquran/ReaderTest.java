/*
 * Exercises ReaderActivity under Robolectric: opening from the home entries, turning pages with
 * buttons, swipes and the jump dialog, text mode, the night and marks toggles, the ayah rows of
 * the page picture, and a bookmark kept across a restart. Private fields read by reflection expose
 * the page, the turn animation and the image state. until advances the main looper in 100 ms steps
 * with short real sleeps, so page images fetched after StandIn.start() have time to arrive.
 */
package com.cytatro.firahabquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() { StandIn.start(); }

    private static void until(BooleanSupplier done) throws Exception {
        // 3000 steps of 100 ms, which is 300 simulated seconds, before the assertion fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private ReaderActivity open(int page) {
        return Robolectric.buildActivity(ReaderActivity.class, new Intent(app, ReaderActivity.class).putExtra("page", page)).setup().get();
    }

    private static int page(ReaderActivity r) { return ReflectionHelpers.<Integer>getField(r, "page"); }

    private static boolean shown(ReaderActivity r, int page) {
        // A page counts as shown only when the page field matches, no turn animation is running
        // and imgA holds a drawable.
        return page(r) == page && !ReflectionHelpers.<Boolean>getField(r, "animating")
                && ((ImageView) ReflectionHelpers.getField(r, "imgA")).getDrawable() != null;
    }

    /** Opens the reader as the home entry of that label does, with lastPage as the page last read. */
    private ReaderActivity fromHome(String label, int lastPage) {
        // Stored before home is built, so the entry's intent carries this page.
        Store.setLastPage(app, lastPage);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> out = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(out, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        out.get(0).performClick();
        // The activity home started is built by hand, because Robolectric does not launch it.
        return Robolectric.buildActivity(ReaderActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test public void opensFromHomeAtTheLastPageAndFlipsForwardAndBack() throws Exception {
        ReaderActivity r = fromHome("المصحف", 77);
        // Also waits for Pages.has, so page 77's image must be stored as well as displayed.
        until(() -> shown(r, 77) && Pages.has(app, 77));
        assertEquals("صفحة ٧٧ / ٦٠٤", Views.text(r, "pageBtn"));
        ViewGroup row = (ViewGroup) ((View) ReflectionHelpers.getField(r, "playBtn")).getParent();
        // In this row, child 2 moves forward (77 to 78) and child 0 moves back.
        row.getChildAt(2).performClick();
        until(() -> shown(r, 78));
        // The page last read is saved on each turn.
        assertEquals(78, Store.lastPage(app));
        row.getChildAt(0).performClick();
        until(() -> shown(r, 77));
        assertEquals("صفحة ٧٧ / ٦٠٤", Views.text(r, "pageBtn"));
    }

    private static void jump(ReaderActivity r, String entry) {
        ((View) ReflectionHelpers.getField(r, "pageBtn")).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(entry);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void jumpsToTheFirstPageOfASurahAndOfAJuzAndRefusesOtherNumbers() {
        ReaderActivity r = open(1);
        QuranData d = QuranData.get(app);
        ((ViewGroup) ReflectionHelpers.getField(r, "zoomBox")).getChildAt(0).performClick();
        jump(r, Integer.toString(d.pageOfSurah(10)));
        assertEquals(1f, ((View) ReflectionHelpers.getField(r, "ayahLayer")).getScaleX(), 0f);
        assertEquals(d.surah(10).name, Views.text(r, "headTitle"));
        jump(r, Integer.toString(d.pageOfJuz(30)));
        assertTrue(Views.text(r, "headSub"), Views.text(r, "headSub").startsWith("الجزء ٣٠ —"));
        // pageOfJuz(30) is expected to be 582.
        assertEquals(582, page(r));
        // 605 is past the last of the 604 pages, so a toast appears and the page stays 582.
        jump(r, "605");
        assertEquals("رقم غير صحيح", ShadowToast.getTextOfLatestToast());
        assertEquals(582, page(r));
    }

    /** One finger on the page area at height y, down at the first x, moving 20 ms a step, up at the last. */
    private static void finger(ReaderActivity r, float y, float... xs) {
        View stage = ReflectionHelpers.getField(r, "stage");
        long t0 = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events share down time t0 and step 20 ms apart, so five x values span 80 ms.
            stage.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20L * i, action, xs[i], y, 0));
        }
    }

    @Test public void pagePictureTurnsOnASwipeAndHidesTheBarsOnATap() throws Exception {
        ReaderActivity r = open(77);
        until(() -> shown(r, 77));
        // x falls from 300 to 20, a 280 px leftward drag, and this must turn to page 78.
        finger(r, 200, 300, 220, 140, 60, 20);
        until(() -> shown(r, 78));
        // Down and up at the same point is a tap. 500 ms later the top bar must be gone.
        finger(r, 200, 160, 160);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(r, "topBar")).getVisibility());
    }

    @Test public void mushafPageItemsHeadEverySurahThatStartsOnThePage() {
        StringBuilder heads = new StringBuilder();
        // Uses the mushaf.Quran class rather than this package's Quran. Only heading items are
        // collected.
        for (com.cytatro.firahabquran.mushaf.Quran.Item it : com.cytatro.firahabquran.mushaf.Quran.pageItems(app, 604)) if (it.surahHead) heads.append(it.surah).append(' ');
        assertEquals("112 113 114 ", heads.toString());
    }

    private static String text(ReaderActivity r) {
        return Views.find(r.getWindow().getDecorView(), MushafText.class, null).getText().toString();
    }

    private void assertShowsAyahsOf(ReaderActivity r, int page) {
        // Every non-heading item's text must appear in the shown text. The message names
        // page:ayah.
        for (Quran.Item it : Quran.pageItems(app, page)) if (!it.surahHead) assertTrue(page + ":" + it.ayah, text(r).contains(it.text));
    }

    @Test public void homeTextEntryOpensTextModeAtTheLastPageAndItsArrowsTurnTheText() throws Exception {
        ReaderActivity r = fromHome("نص المصحف", 603);
        until(() -> Views.find(r.getWindow().getDecorView(), MushafText.class, null) != null);
        assertShowsAyahsOf(r, 603);
        ViewGroup row = (ViewGroup) ((View) ReflectionHelpers.getField(r, "playBtn")).getParent();
        // In text mode the turn is asserted at once, without advancing the clock.
        row.getChildAt(2).performClick();
        assertShowsAyahsOf(r, 604);
        assertEquals("صفحة ٦٠٤ / ٦٠٤", Views.text(r, "pageBtn"));
        row.getChildAt(2).performClick();
        // Forward on page 604 only shows a toast; the back button then returns to 603.
        assertEquals("آخر صفحة", ShadowToast.getTextOfLatestToast());
        row.getChildAt(0).performClick();
        assertShowsAyahsOf(r, 603);
        assertEquals(603, Store.lastPage(app));
    }

    @Test public void nightAndMarksSwitchesStayOnThePageShown() {
        ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra("page", 1)).setup();
        jump(c.get(), "604");
        ((View) ReflectionHelpers.getField(c.get(), "nightBtn")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Store.night(app));
        assertEquals(604, page(c.get()));
        Views.find(c.get().getWindow().getDecorView(), android.widget.TextView.class, "✓ العلامات").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(604, page(c.get()));
        assertEquals("صفحة ٦٠٤ / ٦٠٤", Views.text(c.get(), "pageBtn"));
    }

    /** The picture's ayah rows as "surah:ayah", in page order. */
    private static String rows(ReaderActivity r) {
        // curS and curA are parallel arrays, one entry per ayah row of the picture.
        int[] s = ReflectionHelpers.getField(r, "curS"), a = ReflectionHelpers.getField(r, "curA");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length; i++) b.append(i == 0 ? "" : " ").append(s[i]).append(':').append(a[i]);
        return b.toString();
    }

    @Test public void pictureWithoutBandDataHasOneRowPerAyahAcrossSurahs() throws Exception {
        ReaderActivity last = open(604);
        until(() -> shown(last, 604) && rows(last).length() > 0);
        // Page 604 has 15 rows across three surahs, and page 1 has seven rows.
        assertEquals("112:1 112:2 112:3 112:4 113:1 113:2 113:3 113:4 113:5 114:1 114:2 114:3 114:4 114:5 114:6", rows(last));
        ReaderActivity first = open(1);
        until(() -> shown(first, 1) && rows(first).length() > 0);
        assertEquals("1:1 1:2 1:3 1:4 1:5 1:6 1:7", rows(first));
    }

    @Test public void bookmarkStaysAcrossARestart() {
        ActivityController<ReaderActivity> first = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra("page", 5)).setup();
        ((View) ReflectionHelpers.getField(first.get(), "markBtn")).performClick();
        // The first reader is fully destroyed, so the star on the new reader must come from stored
        // state.
        first.pause().stop().destroy();
        ReaderActivity again = open(5);
        ImageView star = ReflectionHelpers.getField(again, "markBtn");
        assertEquals(R.drawable.ic_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        // Page 6 is unmarked, so it shows the outline star.
        assertEquals(R.drawable.ic_star_outline, shadowOf(((ImageView) ReflectionHelpers.getField(open(6), "markBtn")).getDrawable()).getCreatedFromResId());
    }
}
