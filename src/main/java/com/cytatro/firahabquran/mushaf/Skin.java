/*
 * Holds the color palette in static fields and applies it to view trees by reading each view's
 * String tag. load picks light or dark colors from the stored mode or paper and also loads fonts
 * through Brand; apply then walks a hierarchy and styles each tagged view, so load must run first
 * or every color is 0. A tag names a shape style, a palette color, or a color plus a font weight
 * after '|'.
 */
package com.cytatro.firahabquran.mushaf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytatro.firahabquran.R;

public class Skin {
    public static int bg, appbar, surface, surface2, well, ink, inkStrong, muted, dim, gold, goldL, line, goldFill;
    public static boolean light = false;
    public static final String PREFS = "elm_mode_v2", KEY = "mode";

    public static void load(Context c) {
        // الألوان تماشي ورق المصحف المختار (0=أبيض،1=كلاسيك،2=كريمي):
        // أي ورق منهم يجيب خلفية فاتحة، و3 يجيب الوضع الداكن.
        int paper = c.getSharedPreferences("mushaf_v1", 0).getInt("paper", 1);
        // An unset paper defaults to 1, and an out-of-range stored value is treated as 1 too.
        if (paper < 0 || paper > 3) paper = 1;
        // A mode stored by toggle wins over the paper's.
        String mode = c.getSharedPreferences(PREFS, 0).getString(KEY, "");
        light = mode.length() > 0 ? mode.equals("light") : (paper != 3);
        Brand.load(c);
        if (light) {
            if (paper == 0) { bg = 0xFFF7F7F5; appbar = 0xFFF2F2EF; surface = 0xFFFFFFFF; surface2 = 0xFFFFFFFF; well = 0xFFEDEDEA; }   // ورق أبيض
            else if (paper == 2) { bg = 0xFFEFE4CC; appbar = 0xFFF3E9D3; surface = 0xFFF8EED8; surface2 = 0xFFFBF4E2; well = 0xFFE3D3B0; } // ورق كريمي
            else { bg = 0xFFF6F3EC; appbar = 0xFFF8F3E7; surface = 0xFFFCFAF4; surface2 = 0xFFFFFFFF; well = 0xFFEAE5DA; }               // ورق كلاسيكي
            ink = 0xFF1C1A16; inkStrong = 0xFF0F0D0A; muted = 0xFF54504A; dim = 0xFF6E675C;
            gold = 0xFF7E5F22; goldL = 0xFF5F4618; line = 0x1F1C1810; goldFill = 0xFFC9A45C;
        } else {
            bg = 0xFF0B0B0E; appbar = 0xFF15130F; surface = 0xFF121216; surface2 = 0xFF17171C; well = 0xFF0D0D11;
            ink = 0xFFF2EEE6; inkStrong = 0xFFFBF7EF; muted = 0xFFC4BDB1; dim = 0xFF9C968B;
            gold = 0xFFC8A35B; goldL = 0xFFE7D0A0; line = 0x14FFFFFF; goldFill = 0xFFC8A35B;
        }
    }

    /**
     * Flips the in-memory light flag, stores "light" or "dark" under KEY in the PREFS file with a
     * synchronous commit, then recreates the activity.
     */
    public static void toggle(Activity a) {
        boolean next = !light;
        a.getSharedPreferences(PREFS, 0).edit().putString(KEY, next ? "light" : "dark").commit();
        light = next;
        a.recreate();
    }

    public static int logo() { return R.mipmap.ic_launcher; }
    public static int themeIcon() { return R.drawable.ic_moon; }

    /**
     * Converts dp to pixels rounding half up; 3 dp at density 1.5 gives (int)(4.5 + 0.5) = 5 px.
     */
    public static int dp(Context c, float v) { return (int)(v * c.getResources().getDisplayMetrics().density + 0.5f); }
    public static GradientDrawable oval(int fill, int stroke, int widthPx) {
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(fill);
        if (widthPx > 0) g.setStroke(widthPx, stroke); return g;
    }
    public static GradientDrawable rect(Context c, float r, int fill, int stroke, int widthPx) {
        GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(c, r)); g.setColor(fill);
        if (widthPx > 0) g.setStroke(widthPx, stroke); return g;
    }

    /**
     * Styles the tagged views first, then swaps the window background for a transparent one and
     * paints the decor view with bg.
     */
    public static void apply(Activity a) {
        apply(a.getWindow().getDecorView());
        a.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        a.getWindow().getDecorView().setBackgroundColor(bg);
    }
    /**
     * Depth-first over the whole subtree; views with no tag or a non-String tag are not styled,
     * but their children are still visited.
     */
    public static void apply(View v) {
        Object tag = v.getTag();
        if (tag instanceof String) style(v, (String) tag);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) apply(g.getChildAt(i));
        }
    }

    private static int col(String t) {
        // Keys match exactly and in lowercase; any unknown key falls back to ink.
        if (t.equals("bg")) return bg;         if (t.equals("appbar")) return appbar;
        if (t.equals("surface")) return surface; if (t.equals("surface2")) return surface2;
        if (t.equals("well")) return well;     if (t.equals("ink")) return ink;
        if (t.equals("inkstrong")) return inkStrong; if (t.equals("muted")) return muted;
        if (t.equals("dim")) return dim;       if (t.equals("gold")) return gold;
        if (t.equals("goldl")) return goldL;   if (t.equals("line")) return line;
        if (t.equals("goldfill")) return goldFill; return ink;
    }

    private static void style(View v, String tag) {
        // A tag like "ink|700" splits into key "ink" and weight "700"; a '|' at position 0 is not
        // a separator, so the whole tag becomes the key.
        String key = tag, w = ""; int bar = tag.indexOf('|');
        if (bar > 0) { key = tag.substring(0, bar); w = tag.substring(bar + 1); }
        Context c = v.getContext();
        int bw = Math.max(1, dp(c, 1));
        if (key.equals("logo"))    { if (v instanceof ImageView) ((ImageView) v).setImageResource(logo()); return; }
        if (key.equals("icon"))    { if (v instanceof ImageView) ((ImageView) v).setColorFilter(gold, PorterDuff.Mode.SRC_IN); return; }
        // Keeps goldFill's RGB and sets alpha to 0x26 (about 15% opacity); disc below uses 0x4D,
        // about 30%.
        if (key.equals("chip"))    { v.setBackground(oval(surface, (goldFill & 0x00FFFFFF) | 0x26000000, bw)); return; }
        if (key.equals("disc"))    { v.setBackground(oval(surface2, (goldFill & 0x00FFFFFF) | 0x4D000000, bw)); return; }
        if (key.equals("card"))    { v.setBackground(rect(c, 14, surface2, line, bw)); return; }
        if (key.equals("circle"))  { v.setBackground(oval(surface2, line, bw)); return; }
        if (key.equals("imgbg"))   { v.setBackground(rect(c, 4, well, 0, 0)); return; }
        if (key.equals("hair"))    { v.setBackgroundColor(line); return; }
        if (key.equals("goldfill")){ v.setBackgroundColor(goldFill); return; }
        // Keys without a shape style become colors: text color for a TextView, a tint for an
        // ImageView, and the background for any other view.
        int clr = col(key);
        if (v instanceof TextView) {
            TextView tv = (TextView) v; tv.setTextColor(clr);
            // The weight must be "latin" or an integer string, or parseInt throws
            // NumberFormatException; integers other than 600, 700 and 900 get the 400 face.
            if (w.equals("latin")) tv.setTypeface(Brand.latin(c));
            else if (w.length() > 0) tv.setTypeface(Brand.typeface(c, Integer.parseInt(w)));
        } else if (v instanceof ImageView) ((ImageView) v).setColorFilter(clr, PorterDuff.Mode.SRC_IN);
        else v.setBackgroundColor(clr);
    }
}
