/*
 * Loads the app's typefaces from assets into static fields once and hands them out, and formats
 * integers with Arabic-Indic digits. Every typeface getter calls load first, so callers need no
 * setup order, and later calls return at once because ar900 is already set. Each font falls back
 * to one loaded before it, ending at the platform default, so a missing asset gives a substitute
 * face rather than null.
 */
package com.cytatro.firahabquran.mushaf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;

import com.cytatro.firahabquran.R;
import com.cytatro.firahabquran.Store;

public class Brand {
    private static Typeface ar400, ar600, ar700, ar900, latin, quran, hafs;

    public static void load(Context c) {
        if (ar900 != null) return;
        ar400 = font(c, "fonts/cairo_400.ttf", Typeface.DEFAULT);
        ar600 = font(c, "fonts/cairo_600.ttf", ar400);
        ar700 = font(c, "fonts/cairo_700.ttf", ar600);
        ar900 = font(c, "fonts/cairo_900.ttf", ar700);
        latin = font(c, "fonts/cormorant_700.ttf", ar700);
        quran = font(c, "fonts/amiri_quran.ttf", ar400);
        hafs = font(c, "fonts/uthmanic_hafs.ttf", quran);
    }

    /**
     * Any failure while creating the face, including a missing asset, returns the given fallback
     * instead of throwing.
     */
    private static Typeface font(Context c, String path, Typeface fallback) {
        try {
            Typeface f = Typeface.createFromAsset(c.getAssets(), path);
            return f != null ? f : fallback;
        } catch (Throwable t) { return fallback; }
    }

    /**
     * Takes the absolute value, re-adds the sign and maps each ASCII digit to U+0660–U+0669, so
     * -12 becomes '-' followed by the Arabic-Indic one and two.
     */
    public static String ar(int n) {
        String s = Integer.toString(Math.abs(n));
        StringBuilder b = new StringBuilder();
        if (n < 0) b.append('-');
        for (int i = 0; i < s.length(); i++) {
            char d = s.charAt(i);
            if (d >= '0' && d <= '9') d = (char) ('\u0660' + (d - '0'));
            b.append(d);
        }
        return b.toString();
    }

    public static Typeface typeface(Context context, int weight) {
        load(context);
        switch (weight) {
            case 900: return ar900;
            case 700: return ar700;
            case 600: return ar600;
            default: return ar400;
        }
    }

    /** The screens call the Arabic UI face by its family name. */
    public static Typeface cairo(Context context, int weight) { return typeface(context, weight); }

    /** Naskh-style prose (notes, labels): the Amiri face, whatever the weight asked. */
    public static Typeface naskh(Context context, int weight) { load(context); return quran; }

    public static int dp(Context c, float v) { return Skin.dp(c, v); }

    /** Today's Hijri date in Arabic-Indic digits, e.g. "٣ رجب ١٤٤٨ هـ". */
    public static String hijri(Context c) {
        android.icu.util.IslamicCalendar cal = new android.icu.util.IslamicCalendar();
        cal.setCalculationType(android.icu.util.IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        cal.setTimeInMillis(System.currentTimeMillis());
        return ar(cal.get(android.icu.util.Calendar.DAY_OF_MONTH)) + " "
                + HIJRI_MONTHS[cal.get(android.icu.util.Calendar.MONTH)] + " "
                + ar(cal.get(android.icu.util.Calendar.YEAR)) + " \u0647\u0640";
    }
    private static final String[] HIJRI_MONTHS = { "محرم", "صفر", "ربيع الأول", "ربيع الآخر",
            "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة" };

    public static Typeface latin(Context context) { load(context); return latin; }

    public static Typeface quran(Context context) {
        load(context);
        // A stored value of 1 picks the Hafs face if it loaded; any other value gives the quran
        // face.
        if (Store.quranFont(context) == 1) {
            return hafs != null ? hafs : quran;
        }
        return quran;
    }

    /** اختيار الوجه: مصحف المدينة أم إملائي (Amiri Quran) */
    public static boolean madinah(Context c) { return Store.quranFont(c) == 1; }

    public static void apply(Activity a) { load(a); }

    public static ImageView barLogo(Context c) {
        ImageView v = new ImageView(c);
        v.setAdjustViewBounds(true);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setImageResource(R.mipmap.ic_launcher);
        v.setContentDescription("في رحاب القرآن");
        // The "logo" tag makes Skin.style reset this image whenever Skin.apply walks a tree that
        // contains it.
        v.setTag("logo");
        int p = Skin.dp(c, 4);
        v.setPadding(p,p,p,p);
        v.setMinimumHeight(Skin.dp(c, 30));
        return v;
    }
}
