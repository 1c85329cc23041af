/*
 * Alarms for the adhan. schedule sets one AlarmManager alarm to AdhanReceiver at the next prayer
 * (sunrise has no adhan, so dhuhr stands in for it; after isha it is tomorrow's fajr) and a second
 * one, with "pre" true, PRE_MIN minutes earlier when that moment is still ahead. fire posts the
 * prayer's notice and plays the chosen recording through AdhanProvider, fetching it first from
 * the AdhanData catalogue when no local copy exists; firePre posts the pre-prayer notice. Both
 * schedule the next alarm first. Mode "full" plays the whole recording, any other mode only its
 * opening takbir, up to Item.takbirBytes.
 */
package com.cytatro.firahabquran;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;

import com.cytatro.firahabquran.mushaf.Brand;

/** منبّه الأذان وتنبيه ما قبله وتشغيل التسجيل المختار. */
public class Adhan {
    static final int PRE_MIN = 10;
    private static final String CH = "adhan";
    /** Kept so the playing recording is not collected; released when it completes. */
    static MediaPlayer player;

    public static void schedule(Context c) {
        Calendar day = Calendar.getInstance();
        double[] t = Prayer.times(c, day);
        int i = Prayer.nextIndex(t);
        // After isha the alarm goes to tomorrow's own fajr time, not today's.
        if (i < 0) { day.add(Calendar.DAY_OF_MONTH, 1); t = Prayer.times(c, day); }
        long at = Prayer.nextAt(t, i == 1 ? 2 : i);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        set(c, am, at, false);
        long pre = at - PRE_MIN * 60000L;
        if (pre > System.currentTimeMillis()) set(c, am, pre, true);
    }

    private static void set(Context c, AlarmManager am, long at, boolean pre) {
        PendingIntent pi = PendingIntent.getBroadcast(c, pre ? 1 : 0, new Intent(c, AdhanReceiver.class).putExtra("pre", pre),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Perms.exactAlarms(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    public static void fire(Context c) {
        schedule(c);
        // The prayer whose time has just come is the one before the next; before fajr it is isha.
        int n = Prayer.nextIndex(Prayer.times(c, Calendar.getInstance()));
        post(c, 1, "حان الآن موعد صلاة " + Prayer.NAMES[n <= 0 ? 5 : n - 1], Prayer.cityName(c));
        final Context app = c.getApplicationContext();
        final AdhanData.Item it = AdhanData.byId(AdhanData.selectedId(c));
        new Thread(new Runnable() { public void run() {
            if (!AdhanData.downloaded(app, it.id)) download(app, it);
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { play(app, it); } });
        } }).start();
    }

    public static void firePre(Context c) {
        schedule(c);
        int n = Prayer.nextIndex(Prayer.times(c, Calendar.getInstance()));
        post(c, 2, "اقترب موعد صلاة " + Prayer.NAMES[n < 0 ? 0 : n],
                "بعد " + Brand.ar(PRE_MIN) + " دقائق — " + Prayer.cityName(c));
    }

    private static void post(Context c, int id, String title, String text) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CH, "الأذان", NotificationManager.IMPORTANCE_HIGH));
            b = new Notification.Builder(c, CH);
        } else b = new Notification.Builder(c);
        nm.notify(id, b.setSmallIcon(Dhikr.smallIcon()).setContentTitle(title).setContentText(text).setAutoCancel(true).build());
    }

    private static void download(Context c, AdhanData.Item it) {
        try { save(it.url, AdhanProvider.file(c, it.id)); } catch (Exception e) { Crash.mark(c, "adhan download: " + e); }
    }

    /** Writes url's body to a ".tmp" beside dest and renames it, so dest is never partial. */
    static void save(String url, File dest) throws Exception {
        File tmp = new File(dest.getPath() + ".tmp");
        try {
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] b = new byte[32768]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
            tmp.renameTo(dest);
        } catch (Exception e) { tmp.delete(); throw e; }
    }

    private static void play(Context c, AdhanData.Item it) {
        try {
            ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(AdhanProvider.uriFor(it.id + ".mp3"), "r");
            if (player != null) player.release();
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(pfd.getFileDescriptor(), 0, "full".equals(AdhanData.mode(c)) ? pfd.getStatSize() : it.takbirBytes);
            pfd.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { mp.release(); if (player == mp) player = null; }
            });
            player.prepare();
            player.start();
        } catch (Exception e) { Crash.mark(c, "adhan play: " + e); }
    }
}
