/*
 * Reads the Quran text and a page map from JSON assets, parsing each once into static caches that
 * all later calls reuse. surahs builds the surah list; loadPages, run lazily by the page
 * accessors, turns a flat list of page numbers (one per ayah, in reading order) into per-page
 * first-ayah tables and per-surah start offsets. pageOf, firstOf and pageItems combine these to
 * place an ayah on a page (1..604) and list a page's contents, returning defaults such as page 1
 * or an empty list when data is missing.
 */
package com.cytatro.firahabquran.mushaf;

import android.content.Context;

import com.cytatro.firahabquran.Pages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quran {
    public static class Surah {
        public int number; public String name = "", type = "", basmala = "";
        public List<String> ayahs = new ArrayList<>();
    }

    private static List<Surah> cache;

    /**
     * Tries each asset name in order and returns the first one read fully as UTF-8; an open or
     * read error moves on to the next name, and null means none worked.
     */
    public static String assetText(Context c, String... names) {
        for (String n : names) {
            InputStream in = null;
            try {
                in = c.getAssets().open(n);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int k;
                while ((k = in.read(buf)) > 0) bo.write(buf, 0, k);
                return new String(bo.toByteArray(), "UTF-8");
            } catch (Exception ignored) {
            } finally { if (in != null) try { in.close(); } catch (Exception e){} }
        }
        return null;
    }

    /**
     * A parse error anywhere discards the partly built list, and the result is cached even when
     * empty, so a failed load is not retried.
     */
    public static synchronized List<Surah> surahs(Context ctx) {
        if (cache != null) return cache;
        List<Surah> out = new ArrayList<>();
        try {
            String json = assetText(ctx, "quran/quran.json", "quran.json");
            if (json != null) {
                JSONArray arr = new JSONObject(json).getJSONArray("surahs");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Surah s = new Surah();
                    s.number = o.optInt("n"); s.name = o.optString("name");
                    s.type = o.optString("type"); s.basmala = o.optString("basmala");
                    JSONArray at = o.optJSONArray("ayahs");
                    if (at != null) for (int j = 0; j < at.length(); j++) s.ayahs.add(at.getString(j));
                    out.add(s);
                }
            }
        } catch (Throwable ignored) { out.clear(); }
        cache = out;
        return cache;
    }

    public static Surah get(Context c, int n) {
        for (Surah s : surahs(c)) if (s.number == n) return s;
        return null;
    }

    // Page map loaded from pages.json.
    private static int[] pageOf, pageFirstS, pageFirstA, startIndex;
    public static class Juz { public int a, n, p, s; }
    private static List<Juz> juzCache;

    private static synchronized void loadPages(Context c) {
        // Assigning an empty array first marks the map as loaded, so later calls return at once
        // even when the file is missing.
        if (pageOf != null) return; pageOf = new int[0]; juzCache = new ArrayList<>();
        try {
            String j = assetText(c, "quran/pages.json", "pages.json");
            if (j == null) throw new IOException("pages.json مش موجود في assets");
            JSONObject o = new JSONObject(j);
            JSONArray a = o.getJSONArray("pages");
            // pageOf[k] is the page of the k-th ayah, counted from 0 across all surahs in list
            // order.
            pageOf = new int[a.length()];
            for (int i = 0; i < a.length(); i++) pageOf[i] = a.getInt(i);
            JSONArray ju = o.getJSONArray("juz");
            for (int i = 0; i < ju.length(); i++) {
                JSONObject jo = ju.getJSONObject(i); Juz x = new Juz();
                x.n = jo.optInt("n"); x.s = jo.optInt("s");
                x.a = jo.optInt("a"); x.p = jo.optInt("p");
                juzCache.add(x);
            }
        } catch (Throwable ignored) { pageOf = new int[0]; }
        // Indexed by page 1..604 with slot 0 unused; the first ayah met on each page in reading
        // order is kept, and pages never met stay 0.
        pageFirstS = new int[Pages.COUNT + 1]; pageFirstA = new int[Pages.COUNT + 1];
        int k = 0;
        for (Surah s : surahs(c)) for (int ay = 0; ay < s.ayahs.size(); ay++, k++) {
            if (k < pageOf.length) {
                int p = pageOf[k];
                if (p >= 1 && p <= Pages.COUNT && pageFirstS[p] == 0) {
                    pageFirstS[p] = s.number; pageFirstA[p] = ay + 1;
                }
            }
        }
        // startIndex[i] is the global index of the first ayah of the i-th surah in list order,
        // plus a final slot for the total; if the first surah has 7 ayahs, startIndex[1] = 0 and
        // startIndex[2] = 7.
        startIndex = new int[surahs(c).size() + 2]; k = 0; int idx = 1;
        for (Surah s : surahs(c)) { startIndex[idx++] = k; k += s.ayahs.size(); }
        startIndex[idx] = k;
    }

    /** رقم الصفحة المصحف (1..604) لآية؛ 1 عند تعذّر التحميل. */
    public static int pageOf(Context c, int surah, int ayah) {
        loadPages(c);
        if (surah < 1 || surah >= startIndex.length || pageOf.length == 0) return 1;
        // Ayah 0 or below is clamped to the first ayah; with a 7-ayah first surah, surah 2 ayah 5
        // reads pageOf[7 + 4].
        int i = startIndex[surah] + Math.max(0, ayah - 1);
        if (i < 0 || i >= pageOf.length) return 1;
        return pageOf[i];
    }
    /** [سورة, آية] أول ما تبدأ في الصفحة p، أو [0,0]. */
    public static int[] firstOf(Context c, int p) {
        loadPages(c);
        if (p < 1 || p > Pages.COUNT || pageFirstS[p] == 0) return new int[]{0, 0};
        return new int[]{pageFirstS[p], pageFirstA[p]};
    }
    public static boolean ready(Context c) {
        // Ready only when both the text and the page map loaded with data; any exception counts as
        // not ready.
        try { return !surahs(c).isEmpty() && pageMapSize(c) > 0; } catch (Throwable t) { return false; }
    }
    private static int pageMapSize(Context c) { loadPages(c); return pageOf == null ? 0 : pageOf.length; }
    public static List<Juz> juzs(Context c) { loadPages(c); return juzCache; }

    /** عنصر في صفحة: آية أو رأس سورة. */
    public static class Item {
        public int surah, ayah; public String text;
        public boolean surahHead; public Surah su;
    }

    /**
     * عناصر صفحة مصحف: سطور الآيات + رأس السورة
     * لو السورة بتبدأ في الصفحة دي.
     */
    public static List<Item> pageItems(Context c, int page) {
        List<Item> out = new ArrayList<>();
        int[] first = firstOf(c, page);
        if (first[0] == 0) return out;
        Surah s = Quran.get(c, first[0]); if (s == null) return out;
        // ay walks forward from the page's first ayah; guard caps the loop at 400 passes.
        int ay = first[1], guard = 0; boolean head = (ay == 1), firstPass = true;
        // A page that opens at a surah's first ayah starts with that surah's head.
        if (head) { Item it = new Item(); it.surahHead = true; it.su = s; it.surah = s.number; out.add(it); }
        while (s != null) {
            if (guard++ >= 400) break;
            // Past a surah's last ayah the walk moves on only if the next surah's first ayah is on
            // this page, adding a head item for it before its ayahs.
            if (ay > s.ayahs.size()) {
                if (s.number >= 114) return out;
                s = Quran.get(c, s.number + 1);
                if (s == null || Quran.pageOf(c, s.number, 1) != page) return out;
                if (!firstPass || !head) {
                    Item it = new Item(); it.surahHead = true; it.su = s; it.surah = s.number;
                    out.add(it);
                }
                ay = 1;
            }
            // The first ayah that falls on another page ends the list.
            if (Quran.pageOf(c, s.number, ay) != page) break;
            Item it = new Item(); it.surah = s.number; it.ayah = ay;
            it.text = s.ayahs.get(ay - 1);
            out.add(it);
            ay++;
            if (ay > s.ayahs.size() && s.number >= 114) break;
            firstPass = false;
        }
        return out;
    }
}
