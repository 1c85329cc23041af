package com.cytatro.firahabquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        StandIn.start();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        app.getSharedPreferences("prayer", Context.MODE_PRIVATE).edit().putFloat("lat", 21.4225f)
                .putFloat("lng", 39.8262f).putString("city", "مكة المكرمة").putString("method", "UMM_AL_QURA").apply();
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static String countdown(long at) {
        long m = Math.max(0, at - System.currentTimeMillis()) / 60000L;
        return ar(m / 60) + ":" + (m % 60 < 10 ? "٠" : "") + ar(m % 60);
    }

    private static String ar(long n) { return com.cytatro.firahabquran.mushaf.Brand.ar((int) n); }

    /** The next adhan alarm: at the next prayer with an adhan (dhuhr for sunrise, tomorrow's fajr after isha). */
    private long nextAdhan() {
        Calendar day = Calendar.getInstance();
        double[] t = Prayer.times(app, day);
        int i = Prayer.nextIndex(t);
        if (i < 0) { day.add(Calendar.DAY_OF_MONTH, 1); t = Prayer.times(app, day); }
        return Prayer.nextAt(t, i == 1 ? 2 : i);
    }

    private void assertAdhanAlarmSet() {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean found = false;
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            found |= a.getTriggerAtMs() == nextAdhan() && !shadowOf(a.operation).getSavedIntent().getBooleanExtra("pre", true);
        assertTrue(found);
    }

    @Test public void homeCardShowsTheDaysTimesNextPrayerAndCountdownAndSetsTheAlarm() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TimesCard c = Views.find(home.getWindow().getDecorView(), TimesCard.class, null);
        double[] t = Prayer.times(app, Calendar.getInstance());
        int next = Prayer.nextIndex(t);
        String before = countdown(Prayer.nextAt(t, next));
        c.refresh();
        List<String> shown = new ArrayList<>();
        texts(c, shown);
        for (int i = 0; i < 6; i++) assertTrue(shown.contains(Prayer.label(t[i])));
        assertTrue(shown.contains("المواقيت: مكة المكرمة"));
        assertEquals(Prayer.NAMES[Math.max(0, next)], Views.text(c, "nextText"));
        String count = Views.text(c, "countText");
        assertTrue(count, count.equals(before) || count.equals(countdown(Prayer.nextAt(t, next))));
        assertAdhanAlarmSet();
    }

    @Test public void preAlarmPostsTheNoticeAndSetsTheNextAlarm() {
        new AdhanReceiver().onReceive(app, new Intent(app, AdhanReceiver.class).putExtra("pre", true));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = shadowOf(shadowOf(nm).getNotification(2)).getContentTitle().toString();
        assertTrue(title, title.startsWith("اقترب موعد صلاة "));
        assertEquals(null, shadowOf(nm).getNotification(1));
        assertAdhanAlarmSet();
    }

    @Test public void adhanAlarmDownloadsTheChosenRecordingAndPlaysIt() throws Exception {
        AdhanData.setSelectedId(app, "basit");
        new AdhanReceiver().onReceive(app, new Intent(app, AdhanReceiver.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString();
        assertTrue(title, title.startsWith("حان الآن موعد صلاة "));
        assertAdhanAlarmSet();
        for (int i = 0; i < 500 && Adhan.player == null; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(AdhanData.byId("basit").size, AdhanProvider.file(app, "basit").length());
        assertTrue(Adhan.player.isPlaying());
    }
}
