/*
 * The day's six times (fajr, sunrise, dhuhr, asr, maghrib, isha) as hours of the local day, e.g.
 * 4.5 for 04:30, computed by the adhan library for the place and method kept in the "prayer"
 * preferences ("lat", "lng", "city", "method"); with nothing stored the place is Cairo with the
 * Egyptian method. nextIndex gives the first time still ahead of the clock, or -1 after isha, and
 * nextAt turns an index into epoch milliseconds, -1 meaning tomorrow's fajr.
 */
package com.cytatro.firahabquran;

import android.content.Context;
import android.content.SharedPreferences;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.cytatro.firahabquran.mushaf.Brand;

import java.util.Calendar;
import java.util.Date;

/** مواقيت الصلاة لليوم (القاهرة افتراضيًا). */
public class Prayer {
    public static final String[] NAMES = {"الفجر","الشروق","الظهر","العصر","المغرب","العشاء"};

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("prayer", Context.MODE_PRIVATE); }

    public static double[] times(Context c, Calendar now) {
        SharedPreferences p = prefs(c);
        PrayerTimes pt = new PrayerTimes(
                new Coordinates(p.getFloat("lat", 30.0444f), p.getFloat("lng", 31.2357f)),
                new DateComponents(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)),
                CalculationMethod.valueOf(p.getString("method", "EGYPTIAN")).getParameters());
        Date[] d = {pt.fajr, pt.sunrise, pt.dhuhr, pt.asr, pt.maghrib, pt.isha};
        double[] t = new double[6];
        Calendar k = (Calendar) now.clone();
        for (int i = 0; i < 6; i++) {
            k.setTime(d[i]);
            // Hours of the day on the clock of now's time zone.
            t[i] = k.get(Calendar.HOUR_OF_DAY) + k.get(Calendar.MINUTE) / 60.0;
        }
        return t;
    }

    public static int nextIndex(double[] t) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < t.length; i++) if (nextAt(t, i) > now) return i;
        return -1;
    }

    /** Today at t[i]; a negative index gives tomorrow at t[0]. */
    public static long nextAt(double[] t, int i) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        if (i < 0) { c.add(Calendar.DAY_OF_MONTH, 1); i = 0; }
        c.add(Calendar.MINUTE, (int) Math.round(t[i] * 60));
        return c.getTimeInMillis();
    }

    public static String cityName(Context c) { return prefs(c).getString("city", "القاهرة"); }

    /** 12-hour clock in Arabic-Indic digits: 13.25 gives "١:١٥". */
    public static String label(double t) {
        int m = (int) Math.round(t * 60), h = m / 60 % 12;
        return Brand.ar(h == 0 ? 12 : h) + ":" + (m % 60 < 10 ? "٠" : "") + Brand.ar(m % 60);
    }
}
