/*
 * A fixed catalogue of adhan recordings, plus getters and setters for the chosen recording and
 * play mode, both kept in the "prayer" SharedPreferences file. byId turns a stored id back into a
 * catalogue entry, and downloaded checks the local copy whose path AdhanProvider.file builds from
 * the same id.
 */
package com.cytatro.firahabquran;

import android.content.Context;

import java.io.File;

/** البيانات والإعدادات لميزة الأذان. */
public class AdhanData {

    public static class Item {
        public final String id, name, style, url;
        public final long size;           // الحجم المتوقع
        public final int takbirBytes;     // موضع نهاية التكبير
        public Item(String id, String name, String style, String url, long size, int takbir) {
            this.id = id; this.name = name; this.style = style;
            this.url = url; this.size = size; this.takbirBytes = takbir;
        }
    }

    private static final String BASE = "https://archive.org/download/azaan-of-world-mosques_202608/";

    public static final Item[] ALL = new Item[]{
            new Item("makkah",  "الحرم المكي", "سعودي",
                    BASE + "1st%20Haram%20Makkah%20best.mp3", 2849591, 166500),
            new Item("basit",   "عبد الباسط عبد الصمد", "مصري",
                    BASE + "Cairo%20Abdul%20Baset.mp3", 2759639, 165000),
            new Item("banna",   "محمود علي البنا", "مصري",
                    BASE + "Cairo%20Mohammed%20Al%20Banna.mp3", 2126390, 163500),
            new Item("husary",  "محمود خليل الحصري", "مصري",
                    BASE + "Cairo%20Al%20Hosari.mp3", 1529606, 142500),
            new Item("fajr",    "أذان الفجر بالقاهرة", "مصري",
                    BASE + "Cairo%20AlFajr.mp3", 3444313, 166500),
            new Item("nabawi",  "المسجد النبوي — عبد الرحمن خاشقجي", "سعودي",
                    BASE + "%D8%B9%D8%A8%D8%AF%D8%A7%D9%84%D8%B1%D8%AD%D9%85%D9%86%20%D8%AE%D8%A7%D8%B4%D9%82%D8%AC%D9%8A%20(www.alqurantranslation.com).MP3",
                    3794111, 240000),
    };

    /**
     * Linear scan over ALL; an unknown id, or a null one (equals(null) is false), returns ALL[0]
     * instead of null, so callers always get a usable entry.
     */
    public static Item byId(String id) {
        for (Item i : ALL) if (i.id.equals(id)) return i;
        return ALL[0];
    }

    /**
     * The default "makkah" is the id of ALL[0], so a fresh install and an unknown stored id
     * resolve to the same recording.
     */
    public static String selectedId(Context c) {
        return c.getSharedPreferences("prayer", Context.MODE_PRIVATE).getString("adhan_id", "makkah");
    }
    public static void setSelectedId(Context c, String id) {
        c.getSharedPreferences("prayer", Context.MODE_PRIVATE).edit().putString("adhan_id", id).apply();
    }
    /**
     * Defaults to "full" when nothing is stored; no other mode value is checked here.
     */
    public static String mode(Context c) {
        return c.getSharedPreferences("prayer", Context.MODE_PRIVATE).getString("adhan_mode", "full");
    }
    public static void setMode(Context c, String m) {
        c.getSharedPreferences("prayer", Context.MODE_PRIVATE).edit().putString("adhan_mode", m).apply();
    }
    /**
     * A file of 100,000 bytes or fewer counts as not downloaded even though it exists; every
     * listed size, the smallest being 1,529,606, is far above that limit.
     */
    public static boolean downloaded(Context c, String id) {
        File f = AdhanProvider.file(c, id);
        return f.exists() && f.length() > 100_000;
    }
}
