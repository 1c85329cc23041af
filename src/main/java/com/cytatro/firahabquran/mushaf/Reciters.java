/*
 * Parallel arrays indexed by reciter position: full names, short names and per-ayah audio URL
 * formats whose two %03d fields take surah then ayah, so surah 2, ayah 5 gives 002005.
 */
package com.cytatro.firahabquran.mushaf;

import android.content.Context;

import com.cytatro.firahabquran.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Reciters {
    /** One reciter of the arrays below; kind 0 is a whole-page file, 1 is verse by verse. */
    public static class Reciter {
        public final String name, shortName, ayahUrl;
        public final int kind;
        Reciter(String name, String shortName, String ayahUrl, int kind) {
            this.name = name; this.shortName = shortName; this.ayahUrl = ayahUrl; this.kind = kind;
        }
        /** The address of one ayah's recording. */
        public String url(int surah, int ayah) { return String.format(java.util.Locale.US, ayahUrl, surah, ayah); }
    }

    public static final String[] NAMES = {
        "الشيخ محمد صديق المنشاوي","الشيخ عبد الباسط عبد الصمد",
        "الشيخ محمود علي البنا","الشيخ محمد جبريل"};
    public static final String[] SHORT = {"المنشاوي","عبد الباسط","البنا","جبريل"};
    public static final String[] AYAH = {
        "https://everyayah.com/data/Minshawy_Murattal_128kbps/%03d%03d.mp3",
        "https://everyayah.com/data/Abdul_Basit_Murattal_64kbps/%03d%03d.mp3",
        "https://everyayah.com/data/mahmoud_ali_al_banna_32kbps/%03d%03d.mp3",
        "https://everyayah.com/data/Muhammad_Jibreel_64kbps/%03d%03d.mp3"
    };

    private static List<Reciter> all;

    /** Every reciter, in array order; the same objects on each call. */
    public static synchronized List<Reciter> enabled() {
        if (all == null) {
            List<Reciter> l = new ArrayList<>();
            for (int i = 0; i < NAMES.length; i++) l.add(new Reciter(NAMES[i], SHORT[i], AYAH[i], 1));
            all = Collections.unmodifiableList(l);
        }
        return all;
    }

    public static int indexOf(Reciter r) { return Math.max(0, enabled().indexOf(r)); }

    /** The stored choice; an index out of range falls back to the first reciter. */
    public static Reciter current(Context c) {
        int i = Store.reciter(c);
        return enabled().get(i >= 0 && i < NAMES.length ? i : 0);
    }
}
