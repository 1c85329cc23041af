/*
 * Loads the Quran text and a page and juz layout from bundled JSON assets, caches both in static
 * fields, and answers page lookups. surahs parses the surah text once. loadPages parses the
 * per-ayah page list and the juz table, then builds two derived tables from the surah list: the
 * first surah and ayah of each page, and the flat index where each surah's ayahs begin. pageOf,
 * firstOf, ready and juzs each call loadPages first, so any of them can be the first call.
 * pageItems walks forward from a page's first ayah, adding surah headers and ayahs until the page
 * number changes.
 */
package com.cytatro.firahabquran;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** نموذج القرآن + أدوات الصفحات والأجزاء. */
public class Quran {

    /**
     * One surah as read from quran.json; ayahs holds the verse texts in order, so ayah k sits at
     * index k-1.
     */
    public static class Surah {
        public int number;
        public String name = "";
        public String type = "";
        public String basmala = "";
        public List<String> ayahs = new ArrayList<>();
    }

    /**
     * Filled by loadPages from the keys of the same names in each juz entry.
     */
    public static class Juz {
        public int n, s, a, p;
    }

    /**
     * One entry of a rendered page: either a header with surahHead, su and surah set and text left
     * null, or an ayah with surah, ayah and text set.
     */
    public static class Item {
        public boolean surahHead;
        public Surah su;
        public int surah, ayah;
        public String text;
    }

    private static List<Surah> cache;
    private static List<Juz> juzCache;
    /**
     * pageOf holds one page number per ayah in reading order across all surahs; startIndex gives
     * each surah position its offset in that order; pageFirstS and pageFirstA are indexed by page
     * 1..604, where 0 means no ayah starts there.
     */
    private static int[] pageOf, startIndex, pageFirstS, pageFirstA;

    /**
     * Returns the first listed asset that opens, decoded as UTF-8; a failure on one path moves on
     * to the next, and null means none could be read.
     */
    public static String assetText(Context ctx, String... names) {
        for (String n : names) {
            InputStream is = null;
            try {
                is = ctx.getAssets().open(n);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] t = new byte[16384]; int r;
                while ((r = is.read(t)) > 0) b.write(t, 0, r);
                return new String(b.toByteArray(), "UTF-8");
            } catch (Exception e) {} finally {
                if (is != null) try { is.close(); } catch (Exception e) {}
            }
        }
        return null;
    }

    /**
     * Parses quran.json once and memoizes the result; any parse error yields an empty list, and
     * that empty list is cached too, so later calls do not retry.
     */
    public static synchronized List<Surah> surahs(Context ctx) {
        if (cache != null) return cache;
        List<Surah> list = new ArrayList<>();
        try {
            String json = assetText(ctx, "quran/quran.json", "quran.json");
            if (json != null) {
                JSONObject o = new JSONObject(json);
                JSONArray arr = o.getJSONArray("surahs");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject s = arr.getJSONObject(i);
                    Surah su = new Surah();
                    su.number = s.optInt("n");
                    su.name = s.optString("name");
                    su.type = s.optString("type");
                    su.basmala = s.optString("basmala");
                    JSONArray a = s.optJSONArray("ayahs");
                    // A missing ayahs array leaves the surah with no verses instead of failing.
                    if (a != null) for (int j = 0; j < a.length(); j++) su.ayahs.add(a.getString(j));
                    list.add(su);
                }
            }
        } catch (Throwable ignored) { list = new ArrayList<>(); }
        cache = list;
        return cache;
    }

    public static Surah get(Context ctx, int number) {
        // Matches on the number field, not list position; null when no surah has that number.
        for (Surah s : surahs(ctx)) if (s.number == number) return s;
        return null;
    }

    /**
     * Runs once, guarded by pageOf being non-null; pageOf is set to an empty array before parsing,
     * so a failed parse still marks loading as done.
     */
    private static synchronized void loadPages(Context ctx) {
        if (pageOf != null) return;
        pageOf = new int[0];
        juzCache = new ArrayList<>();
        try {
            String json = assetText(ctx, "quran/pages.json", "pages.json");
            // Throwing here lands in the catch below, which leaves pageOf empty while juzCache
            // keeps whatever entries were already added.
            if (json == null) throw new IOException("pages.json مش موجود في assets");
            JSONObject o = new JSONObject(json);
            JSONArray pages = o.getJSONArray("pages");
            pageOf = new int[pages.length()];
            for (int i = 0; i < pages.length(); i++) pageOf[i] = pages.getInt(i);
            JSONArray juz = o.getJSONArray("juz");
            for (int i = 0; i < juz.length(); i++) {
                JSONObject j = juz.getJSONObject(i);
                Juz jz = new Juz();
                jz.n = j.optInt("n");
                jz.s = j.optInt("s");
                jz.a = j.optInt("a");
                jz.p = j.optInt("p");
                juzCache.add(jz);
            }
        } catch (Throwable ignored) { pageOf = new int[0]; }

        // جدول عكسي: أول آية في كل صفحة.
        pageFirstS = new int[Pages.COUNT + 1]; pageFirstA = new int[Pages.COUNT + 1];
        // idx walks every ayah in reading order, matching positions in pageOf, and the first ayah
        // met on each page is recorded; for example, if surah 1 has 7 ayahs and pageOf[7] is 2,
        // page 2 is recorded as starting at 2:1.
        int idx = 0;
        for (Surah s : surahs(ctx)) {
            for (int a = 0; a < s.ayahs.size(); a++) {
                if (idx < pageOf.length) {
                    int pg = pageOf[idx];
                    if (pg >= 1 && pg <= Pages.COUNT && pageFirstS[pg] == 0) {
                        pageFirstS[pg] = s.number; pageFirstA[pg] = a + 1;
                    }
                }
                idx++;
            }
        }
        // فهرسة تراكمية لفهرس مباشر: startIndex[n] = مجموع آيات السور قبلها.
        startIndex = new int[surahs(ctx).size() + 2];
        // For example, with 7 ayahs in the first surah, startIndex[1] is 0 and startIndex[2] is 7;
        // slot 0 stays 0 and the final slot holds the total ayah count.
        int acc = 0, surahSlot = 1;
        for (Surah s : surahs(ctx)) {
            startIndex[surahSlot] = acc;
            acc += s.ayahs.size();
            surahSlot++;
        }
        startIndex[surahSlot] = acc;
    }

    /**
     * Maps surah and ayah to the flat index startIndex[surah]+ayah-1 and reads its page; for
     * example 2:5 gives 7+4=11. An ayah below 1 counts as ayah 1, and out-of-range input or
     * missing page data yields page 1.
     */
    public static int pageOf(Context ctx, int surah, int ayah) {
        loadPages(ctx);
        if (surah < 1 || surah >= startIndex.length || pageOf.length == 0) return 1;
        int idx = startIndex[surah] + Math.max(0, ayah - 1);
        if (idx < 0 || idx >= pageOf.length) return 1;
        return pageOf[idx];
    }

    /** أوّل سورة/آية في صفحة. */
    public static int[] firstOf(Context ctx, int page) {
        loadPages(ctx);
        // Returns {surah, ayah} for the page's first ayah, or {0, 0} when the page is out of range
        // or no ayah maps to it.
        if (page >= 1 && page <= Pages.COUNT && pageFirstS[page] != 0)
            return new int[]{pageFirstS[page], pageFirstA[page]};
        return new int[]{0, 0};
    }

    public static boolean ready(Context ctx) {
        // True only when both the surah list and the page list loaded with entries.
        try { return !surahs(ctx).isEmpty() && pageMapSize(ctx) > 0; }
        catch (Throwable t) { return false; }
    }

    private static int pageMapSize(Context ctx) {
        loadPages(ctx);
        return pageOf == null ? 0 : pageOf.length;
    }

    /** آيات صفحة معروضة مقسّمة إلى بنود (رأس سورة + آية). */
    public static List<Item> pageItems(Context ctx, int page) {
        List<Item> out = new ArrayList<>();
        int[] first = firstOf(ctx, page);
        int s0 = first[0];
        // A page with no known first ayah yields an empty list.
        if (s0 == 0) return out;
        Surah cur = get(ctx, s0);
        if (cur == null) return out;
        int a = first[1];
        // The starting surah gets no header here; headers are added only when the walk crosses
        // into the next surah, and on the first pass that header is skipped if the page began at
        // ayah 1.
        boolean needHead = (a == 1);
        boolean firstHead = true;
        int guard = 0;
        // guard caps the walk at 400 passes, so it ends even when the page data never changes.
        while (cur != null && guard++ < 400) {
            if (a > cur.ayahs.size()) {
                // بداية سورة تالية على نفس الصفحة.
                if (cur.number >= 114) break;
                cur = get(ctx, cur.number + 1);
                // Stops when the next surah's first ayah lies on another page.
                if (cur == null || pageOf(ctx, cur.number, 1) != page) break;
                // رأس للسورة الجديدة، إلا في أول دورة إن بدأت الصفحة بأول آية.
                if (!firstHead || !needHead) {
                    Item h = new Item();
                    h.surahHead = true; h.su = cur; h.surah = cur.number;
                    out.add(h);
                }
                a = 1; needHead = false; firstHead = false;
            }
            // An ayah on a different page is the normal end of the walk.
            if (pageOf(ctx, cur.number, a) != page) break;
            Item it = new Item();
            it.surah = cur.number; it.ayah = a;
            it.text = cur.ayahs.get(a - 1);
            out.add(it);
            a++;
            // After the last ayah of surah 114 there is nothing further to visit.
            if (a > cur.ayahs.size() && cur.number >= 114) break;
            firstHead = false;
        }
        return out;
    }

    /**
     * Empty when pages.json could not be read before the juz array was parsed.
     */
    public static List<Juz> juzs(Context ctx) { loadPages(ctx); return juzCache; }
}
