/*
 * Adds a moon button at the end of a screen header. A tap flips the stored night setting and
 * recreates the activity, so the screen is rebuilt in the other theme.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cytatro.firahabquran.mushaf.Brand;

/** زر الوضع الليلي/النهاري في رأس الشاشة. */
public class ThemeButton {
    public static ImageView add(final Activity a, ViewGroup head) {
        ImageView b = new ImageView(a);
        b.setImageResource(R.drawable.ic_moon);
        b.setContentDescription(Store.night(a) ? "الوضع النهاري" : "الوضع الليلي");
        int p = Brand.dp(a, 6);
        b.setPadding(p, p, p, p);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Store.setNight(a, !Store.night(a)); a.recreate(); }
        });
        head.addView(b, new LinearLayout.LayoutParams(Brand.dp(a, 36), Brand.dp(a, 36)));
        return b;
    }
}
