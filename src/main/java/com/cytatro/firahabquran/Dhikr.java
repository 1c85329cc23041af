/*
 * Small helpers for the remembrance features: which of the morning or evening adhkar fits the
 * clock now, and the small icon that the app's notifications carry.
 */
package com.cytatro.firahabquran;

import java.util.Calendar;

/** أذكار: الصباح أم المساء، وأيقونة الإشعارات. */
public class Dhikr {
    /** Morning from midnight until noon; evening from noon on. */
    public static boolean isMorning() { return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12; }

    public static int smallIcon() { return R.drawable.logo_drop; }
}
