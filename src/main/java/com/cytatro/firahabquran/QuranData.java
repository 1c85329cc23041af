/*
 * Holds a compact Quran index loaded once from quran_index.json into a process-wide singleton:
 * surah metadata plus start points, as [surah, ayah] pairs, for every page, juz and hizb. Page
 * lookups read the pages table directly, while juz and hizb numbers are turned into pages by
 * scanning pages backward for the last one that starts at or before the given point. A failed load
 * throws with its cause and caches nothing.
 */
package com.cytatro.firahabquran;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** نموذج فهرس القرآن المدمج (الصفحات/الأجزاء/الأحزاب) — يُبنى من assets/quran_index.json. */
public class QuranData {

    /**
     * ayahs is a count, and first is the page read from the "first" key, which pageOfSurah
     * returns.
     */
    public static class Surah { public int n; public String name; public int ayahs; public String type; public int first; }

    public final List<Surah> surahs = new ArrayList<>();
    /**
     * Row i holds the first ayah on page i+1.
     */
    public int[][] pages = new int[Pages.COUNT][];   // [surah, ayah]
    public int[][] juz = new int[30][];     // [surah, ayah]
    public int[][] hizb = new int[240][];   // [surah, ayah]

    private static QuranData instance;

    public static synchronized QuranData get(Context ctx) {
        // Built from the application context, so the cached instance is not tied to the caller's
        // context.
        if (instance == null) instance = new QuranData(ctx.getApplicationContext());
        return instance;
    }

    private QuranData(Context ctx) {
        try {
            InputStream is = ctx.getAssets().open("quran_index.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder(); String l;
            while ((l = br.readLine()) != null) sb.append(l);
            br.close();
            JSONObject o = new JSONObject(sb.toString());
            JSONArray sa = o.getJSONArray("surahs");
            for (int i = 0; i < sa.length(); i++) {
                JSONObject s = sa.getJSONObject(i);
                Surah x = new Surah();
                x.n = s.getInt("n"); x.name = s.getString("name");
                x.ayahs = s.getInt("ayahs"); x.type = s.getString("type"); x.first = s.getInt("first");
                surahs.add(x);
            }
            pages = readPairs(o.getJSONArray("pages"));
            juz = readPairs(o.getJSONArray("juz"));
            hizb = readPairs(o.getJSONArray("hizb"));
        } catch (Exception e) { throw new IllegalStateException("quran_index.json", e); }
    }

    /**
     * Reads an array of two-element arrays; extra elements are ignored and a shorter entry throws.
     */
    private static int[][] readPairs(JSONArray a) throws Exception {
        int[][] r = new int[a.length()][];
        for (int i = 0; i < a.length(); i++) {
            JSONArray p = a.getJSONArray(i);
            r[i] = new int[]{p.getInt(0), p.getInt(1)};
        }
        return r;
    }

    /**
     * Out-of-range numbers fall back to the first surah; index n-1 assumes the list is ordered
     * from surah 1.
     */
    public Surah surah(int n) { return (n >= 1 && n <= surahs.size()) ? surahs.get(n - 1) : surahs.get(0); }

    public int surahOfPage(int p) {
        // Page is clamped to 1..604 before indexing.
        if (p < 1) p = 1; if (p > Pages.COUNT) p = Pages.COUNT;
        return pages[p - 1][0];
    }

    public int juzOfPage(int p) {
        int j = 1;
        // Takes the last juz, in array order, whose start page is at or below p; a page before
        // every start stays juz 1.
        for (int i = 0; i < juz.length; i++) if (pageOf(juz[i]) <= p) j = i + 1;
        return j;
    }

    public int hizbOfPage(int p) {
        int h = 1;
        // Same rule as juzOfPage, over the hizb start points.
        for (int i = 0; i < hizb.length; i++) if (pageOf(hizb[i]) <= p) h = i + 1;
        return h;
    }

    /** رقم الصفحة (1-604) التي تقع فيها نقطة (سورة/آية). */
    private int pageOf(int[] start) {
        // Scans from the last page backward and returns the first page whose opening ayah is at or
        // before the point; for example, if the point is 3:5 and page 50 opens at 3:10, page 50 is
        // skipped and the scan moves to earlier pages.
        for (int i = pages.length - 1; i >= 0; i--) {
            int s = pages[i][0], a = pages[i][1];
            // Orders points by surah first, then by ayah within the same surah.
            if (s < start[0] || (s == start[0] && a <= start[1])) return i + 1;
        }
        return 1;
    }

    public int pageOfSurah(int n) { return surah(n).first; }
    public int pageOfJuz(int j) { return (j >= 1 && j <= 30) ? pageOf(juz[j - 1]) : 1; }
    public int pageOfHizb(int h) { return (h >= 1 && h <= 240) ? pageOf(hizb[h - 1]) : 1; }

    /** نطاق الآيات لصفحة واحدة: [s1,a1,s2,a2]. */
    public int[] ayahSpan(int page) {
        if (page < 1) page = 1; if (page > Pages.COUNT) page = Pages.COUNT;
        int[] a = pages[page - 1];
        // The span ends at the next page's first ayah, exclusive; page 604 has no next row, so its
        // end is one past the last ayah of the final surah.
        int[] b = (page == Pages.COUNT) ? new int[]{surahs.size(), surah(surahs.size()).ayahs + 1} : pages[page];
        return new int[]{a[0], a[1], b[0], b[1]};
    }
}
