/*
 * Checks the adhkar screen and the tafsir and tajweed surah pickers by the text they show. views
 * collects every view whose text contains a string, so counts of 0 and 1 tell whether a section is
 * open and whether it appears only once. The open section depends on Dhikr.isMorning at the time
 * the test runs. pickFatiha taps surah 1 in a picker, checks the intent's surah extra, and builds
 * whichever reader activity the intent names.
 */
package com.cytatro.firahabquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    private static ArrayList<View> views(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out;
    }

    @Test public void adhkarOpensTheSectionForNowAndTheOtherToggles() {
        Activity a = Robolectric.buildActivity(AdhkarActivity.class).setup().get();
        AdhkarData.Item[] now = Dhikr.isMorning() ? AdhkarData.MORNING : AdhkarData.EVENING;
        AdhkarData.Item[] other = Dhikr.isMorning() ? AdhkarData.EVENING : AdhkarData.MORNING;
        // The current section's first item must appear exactly once, and the other section's first
        // item must not appear at all.
        assertEquals(1, views(a, now[0].text).size());
        assertEquals(0, views(a, other[0].text).size());
        ((View) views(a, Dhikr.isMorning() ? "أذكار مسائية" : "أذكار صباحية").get(0).getParent()).performClick();
        assertEquals(1, views(a, other[0].text).size());
        assertEquals(1, views(a, now[0].text).size());
    }

    /** Taps surah 1 in the picker of the given mode and opens the reader that it starts. */
    private static Activity pickFatiha(String mode) {
        Activity p = Robolectric.buildActivity(SurahPickActivity.class,
                new Intent().putExtra(SurahPickActivity.EXTRA_MODE, mode)).setup().get();
        ((View) views(p, "سورة الفاتحة").get(0).getParent().getParent()).performClick();
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("surah", 0));
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent i) {
        // The activity class is loaded from the intent's component name. A missing class fails the
        // test as an AssertionError.
        try { return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName()); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    @Test public void tafsirPickerOpensTheSurahAyahByAyah() {
        Activity r = pickFatiha("tafsir");
        assertTrue(r instanceof TafsirReaderActivity);
        Quran.Surah su = Quran.get(r, 1);
        assertEquals(7, su.ayahs.size());
        assertEquals(1, views(r, "تفسير سورة " + su.name).size());
        // The heading must appear once, and each of the seven ayahs must appear in at least one
        // view.
        for (String ayah : su.ayahs) assertTrue(views(r, ayah).size() > 0);
    }

    @Test public void tajweedPickerOpensTheSurahAsRunningText() {
        Activity r = pickFatiha("tajweed");
        assertTrue(r instanceof TajweedReaderActivity);
        Quran.Surah su = Quran.get(r, 1);
        // Exactly one view must hold ayah 7 with its number marker, and that same view must also
        // contain ayah 1 with its marker. This shows the surah runs as one text.
        ArrayList<View> text = views(r, su.ayahs.get(6) + " ﴿٧﴾");
        assertEquals(1, text.size());
        assertTrue(((android.widget.TextView) text.get(0)).getText().toString().contains(su.ayahs.get(0) + " ﴿١﴾ "));
    }
}
