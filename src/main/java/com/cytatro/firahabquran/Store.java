/*
 * Wraps one private SharedPreferences file with typed getters and setters for the reading
 * position, per-key ayah marks and positions, the ward, theme, font, reciter, playback flags and
 * page bookmarks. Every setter writes with apply, so later reads see the change before it reaches
 * disk. Surah and ayah pairs are stored as "surah:ayah" strings and parsed back into two-element
 * arrays. Bookmarks live in one JSON array string that every change rereads, edits and rewrites in
 * full.
 */
package com.cytatro.firahabquran;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** التفضيلات والإشارات المرجعية. */
public class Store {
    private static final String PREFS = "firahab_v1";
    public static final String K_PAGE = "page";
    public static final String K_BM   = "bm";
    public static final String K_SURAH = "surah";
    public static final String K_NIGHT = "night";
    public static final String K_PTHEME = "ptheme";
    public static final String K_REC    = "reciter";

    public static SharedPreferences prefs(Context c){ return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    public static int lastPage(Context c){ return prefs(c).getInt(K_PAGE, 1); }
    public static void setLastPage(Context c,int p){ prefs(c).edit().putInt(K_PAGE, p).apply(); }
    /** علامة آية محفوظة بصيغة «سورة:آية» لكل مفتاح. */
    public static void setAyahMark(Context c,int page,int surah,int ayah){
        prefs(c).edit().putString("mark_"+page, new StringBuilder().append(surah).append(":").append(ayah).toString()).apply();
    }
    /**
     * Returns {surah, ayah}, so "2:255" gives {2, 255}. An absent key gives null, and text with no
     * colon or with a non-number part throws inside the try and also gives null.
     */
    public static int[] ayahMark(Context c,int page){
        String v = prefs(c).getString("mark_"+page, null); if (v==null) return null;
        try { String[] a=v.split(":"); return new int[]{Integer.parseInt(a[0]),Integer.parseInt(a[1])}; } catch(Exception e){ return null; }
    }
    public static void clearAyahMark(Context c,int page){ prefs(c).edit().remove("mark_"+page).apply(); }
    /** موضع محفوظ لكل مفتاح (لا يقل عن صفر). */
    public static int ayahPos(Context c, int page){ return prefs(c).getInt("ayah_"+page, 0); }
    public static void setAyahPos(Context c, int page, int idx){ prefs(c).edit().putInt("ayah_"+page, Math.max(0, idx)).apply(); }
    /**
     * Removes the K_PAGE key, so lastPage falls back to 1 and hasResume becomes false.
     */
    public static void clearResume(Context c){ prefs(c).edit().remove(K_PAGE).apply(); }
    public static boolean hasResume(Context c){ return prefs(c).contains(K_PAGE) && prefs(c).getInt(K_PAGE,0) > 0; }

    /**
     * An explicit night flag wins. When that flag was never written, an older page theme value of
     * 3 counts as night, and any other or absent value counts as day.
     */
    public static boolean night(Context c){ if(!prefs(c).contains(K_NIGHT)) return prefs(c).getInt(K_PTHEME,-1)==3; return prefs(c).getBoolean(K_NIGHT,false); }
    /**
     * Removing the page theme key here leaves the explicit flag as the only source from then on.
     */
    public static void setNight(Context c,boolean n){ prefs(c).edit().putBoolean(K_NIGHT,n).remove(K_PTHEME).apply(); }
    public static boolean marksOn(Context c){ return prefs(c).getBoolean("marks_on", true); }
    public static void setMarksOn(Context c,boolean on){ prefs(c).edit().putBoolean("marks_on", on).apply(); }
    /** نوع خط المصحف: 0 هو الافتراضي. */
    public static int quranFont(Context c){ return prefs(c).getInt("quran_font", 0); }
    public static void setQuranFont(Context c,int f){ prefs(c).edit().putInt("quran_font", f).apply(); }
    public static int pageTheme(Context c){ return night(c)?1:0; }
    /**
     * Themes 1 and 3 map to night and any other value to day, so pageTheme only ever reports 1 or
     * 0.
     */
    public static void setPageTheme(Context c,int t){ setNight(c, t==1 || t==3); }
    public static int reciter(Context c){ return prefs(c).getInt(K_REC,0); }
    public static void setReciter(Context c,int i){ prefs(c).edit().putInt(K_REC,i).apply(); }
    public static final String K_REPEAT="repeat"; public static boolean repeat(Context c){return prefs(c).getBoolean(K_REPEAT,false);}
    public static void setRepeat(Context c,boolean b){prefs(c).edit().putBoolean(K_REPEAT,b).apply();}
    public static final String K_CONT="continuous"; public static boolean continuous(Context c){return prefs(c).getBoolean(K_CONT,false);}
    public static void setContinuous(Context c,boolean b){prefs(c).edit().putBoolean(K_CONT,b).apply();}

    // الورد: صفحة + آية محفوظة بصيغة «سورة:آية».
    public static int wardPage(Context c){return prefs(c).getInt("ward_page",0);}
    public static void setWardPage(Context c,int landingPage){ prefs(c).edit().putInt("ward_page",Math.max(0,landingPage)).apply(); }
    public static int[] wardMark(Context c){String v=prefs(c).getString("ward_ayah",null); if(v==null) return null;
        try{String[] a=v.split(":"); return new int[]{Integer.parseInt(a[0]),Integer.parseInt(a[1])};}catch(Exception e){return null;}}
    /**
     * Unlike setWardPage, which floors at 0, this floors the page at 1, so a stored ward mark
     * always comes with a page of at least 1.
     */
    public static void setWardMark(Context c,int firstP,int surah,int ayah){ prefs(c).edit().putInt("ward_page",Math.max(1,firstP)).putString("ward_ayah", new StringBuilder().append(surah).append(":").append(ayah).toString()).apply(); }
    public static void clearWard(Context c){ prefs(c).edit().remove("ward_page").remove("ward_ayah").apply(); }

    public static int lastSurah(Context c){ return prefs(c).getInt(K_SURAH, 1); }
    public static void setLastSurah(Context c,int s){ prefs(c).edit().putInt(K_SURAH, s).apply(); }

    public static class Mark { public int page; public long ts; public Mark(int p,long t){page=p;ts=t;} }

    /**
     * Each array element is an object with page "p" and timestamp "t", and a missing field reads
     * as 0. On a parse error it returns whatever was read before the error, which is an empty list
     * if the stored text is not an array.
     */
    public static List<Mark> marks(Context c){
        List<Mark> list = new ArrayList<>();
        String raw = prefs(c).getString(K_BM, "[]");
        try { JSONArray a = new JSONArray(raw);
            for (int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); list.add(new Mark(o.optInt("p"), o.optLong("t"))); }
        } catch(Exception ignored){}
        return list;
    }
    public static boolean hasMark(Context c,int page){
        Iterator<Mark> it = marks(c).iterator();
        while(it.hasNext()) if(it.next().page==page) return true; return false;
    }
    /**
     * Removes the first bookmark for the page if there is one; otherwise it inserts a new bookmark
     * at the front with the current time, keeping the list newest first. Returns true when a
     * bookmark was added and false when one was removed.
     */
    public static boolean toggleMark(Context c,int page){
        List<Mark> list = marks(c); boolean removed=false;
        for(int i=0;i<list.size();i++) if(list.get(i).page==page){ list.remove(i); removed=true; break; }
        if(!removed) list.add(0,new Mark(page,System.currentTimeMillis()));
        JSONArray a=new JSONArray();
        try { for(Mark m:list){ JSONObject o=new JSONObject(); o.put("p",m.page); o.put("t",m.ts); a.put(o); } } catch(Exception ignored){}
        prefs(c).edit().putString(K_BM,a.toString()).apply();
        return !removed;  // true لو أُضيفت
    }
    /**
     * Removes only the first entry for the page, and rewrites the stored array even when nothing
     * matched.
     */
    public static void removeMark(Context c,int page){
        List<Mark> list=marks(c);
        for(int i=0;i<list.size();i++) if(list.get(i).page==page){ list.remove(i); break; }
        JSONArray a=new JSONArray();
        try { for(Mark m:list){ JSONObject o=new JSONObject(); o.put("p",m.page); o.put("t",m.ts); a.put(o); } } catch(Exception ignored){}
        prefs(c).edit().putString(K_BM,a.toString()).apply();
    }

}
