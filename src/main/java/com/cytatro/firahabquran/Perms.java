/*
 * Checks and requests three background permissions: notification posting, the battery optimisation
 * exemption and exact alarms. Every check catches all throwables and falls back to a fixed answer:
 * false for notifications, and true for the battery and alarm checks. The ask methods show either
 * the runtime permission dialog or a system settings screen, and none of them reports a result.
 */
package com.cytatro.firahabquran;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * أذونات التشغيل في الخلفية:
 * - الإشعارات (Android 13+)
 * - تجاوز تحسينات البطارية
 * - المنبّهات الدقيقة (Android 12+)
 * - واكتشاف الحالة قبل السؤال.
 */
public final class Perms {

    private Perms() {}

    /**
     * The answer to askNotifications comes back to the activity's permission-result callback under
     * this request code.
     */
    public static final int REQ_NOTIF = 11;

    /** هل الإشعارات مسموحة؟ */
    public static boolean notifications(Context ctx) {
        try {
            // From API 33 on, posting notifications needs the runtime permission, and without it
            // nothing is shown.
            if (Build.VERSION.SDK_INT >= 33) {
                int p = ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
                if (p != PackageManager.PERMISSION_GRANTED) return false;
            }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            // Below API 24 the per-app switch is not queried, so a present NotificationManager
            // alone counts as enabled.
            return Build.VERSION.SDK_INT < 24 || nm.areNotificationsEnabled();
        } catch (Throwable t) { return false; }
    }

    /** يطلب إذن الإشعارات (إن لزم) أو يفتح إعدادات الإشعارات للتطبيق. */
    public static void askNotifications(Activity a) {
        if (a == null) return;
        // Before API 33 there is no runtime permission to request, so the settings screen is the
        // only way.
        if (Build.VERSION.SDK_INT < 33) { openNotificationSettings(a); return; }
        try {
            a.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
        } catch (Throwable t) { openNotificationSettings(a); }
    }

    /** يفتح إعدادات إشعارات التطبيق مباشرة. */
    public static void openNotificationSettings(Context ctx) {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            // NEW_TASK lets a non-activity context start the settings screen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable ignore) {}
    }

    /** هل التطبيق مُعفى من تحسينات البطارية؟ */
    public static boolean batteryOk(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as exempt.
            return pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) { return true; }
    }

    /** ينقل المستخدم لسماح استثناء البطارية. */
    public static void askBattery(Activity a) {
        if (a == null) return;
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Throwable t) {
            // If the direct prompt cannot start, the general battery optimisation list opens
            // instead.
            try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Throwable ignore) {}
        }
    }

    /** Android 12+ يحتاج إذن المنبّهات الدقيقة. */
    public static boolean exactAlarms(Context ctx) {
        try {
            // Below API 31 exact alarms need no permission.
            if (Build.VERSION.SDK_INT < 31) return true;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable t) { return true; }
    }

    /**
     * Does nothing below API 31, and there is no fallback screen if the request cannot start.
     */
    public static void askExact(Activity a) {
        if (a == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                i.setData(Uri.parse("package:" + a.getPackageName()));
                a.startActivity(i);
            }
        } catch (Throwable ignore) {}
    }
}
