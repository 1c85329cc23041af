/*
 * The bar under the list screens. Tab 0 is tafsir (SurahPickActivity), tab 1 listening
 * (SurahListActivity, with the audio library beside it), tab 2 the mushaf (ReaderActivity at the
 * last page) and tab 3 home (MainActivity). The active tab is drawn in gold and does nothing when
 * tapped; each other tab opens its screen.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytatro.firahabquran.mushaf.Brand;

/** الشريط السفلي المشترك بين شاشات القوائم. */
public class BottomBar {
    static final String[] LABELS = { "التفسير", "الاستماع", "المصحف", "الرئيسية" };
    private static final int[] ICONS = { R.drawable.ic_tafsir, R.drawable.ic_headphones, R.drawable.ic_book, R.drawable.ic_home };

    public static View build(final Activity a, int activeTab) {
        boolean night = Store.night(a);
        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.setBackgroundColor(night ? 0xFF140B08 : 0xFF2C0307);
        int p = Brand.dp(a, 6);
        bar.setPadding(p, p, p, p);
        for (int i = 0; i < LABELS.length; i++) {
            final int tab = i;
            LinearLayout t = new LinearLayout(a);
            t.setOrientation(LinearLayout.VERTICAL);
            t.setGravity(Gravity.CENTER);
            ImageView ic = new ImageView(a);
            ic.setImageResource(ICONS[i]);
            ic.setAlpha(i == activeTab ? 1f : 0.55f);
            t.addView(ic, new LinearLayout.LayoutParams(Brand.dp(a, 22), Brand.dp(a, 22)));
            TextView l = new TextView(a);
            l.setText(LABELS[i]);
            l.setTextSize(11);
            l.setTypeface(Brand.cairo(a, i == activeTab ? 700 : 400));
            l.setTextColor(i == activeTab ? 0xFFC9A24A : 0xCCF2EADA);
            t.addView(l);
            t.setContentDescription(LABELS[i]);
            if (i != activeTab) t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { a.startActivity(intent(a, tab)); }
            });
            bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        Press.attachAll(bar);
        return bar;
    }

    static Intent intent(Activity a, int tab) {
        switch (tab) {
            case 0: return new Intent(a, SurahPickActivity.class).putExtra(SurahPickActivity.EXTRA_MODE, "tafsir");
            case 1: return new Intent(a, SurahListActivity.class);
            case 2: return new Intent(a, ReaderActivity.class).putExtra("page", Store.lastPage(a));
            default: return new Intent(a, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }
}
