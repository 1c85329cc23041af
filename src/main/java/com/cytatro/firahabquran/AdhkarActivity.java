/*
 * Shows morning and evening remembrance lists from AdhkarData as two collapsible sections,
 * coloured for night or day from Store.night. Only the section matching Dhikr.isMorning starts
 * open. Tapping a section header flips its open flag, and render rebuilds everything inside the
 * scroll view while the top bar stays. The colour fields are set in onCreate before build, because
 * header and section read them while creating views.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.cytatro.firahabquran.mushaf.Brand;

public class AdhkarActivity extends Activity {

    /**
     * openMorning and openEvening are the only state render reads; each header tap changes one of
     * them and triggers a full rebuild.
     */
    private boolean night, openMorning, openEvening;
    private int ink, inkSoft, cardBg;
    private LinearLayout sections;
    private ScrollView sc;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        night = Store.night(this);
        ink = night ? 0xffE9DFC9 : 0xff111111;
        inkSoft = night ? 0xffF2EADA : 0xAA333333;
        cardBg  = night ? 0xff1B1411 : 0xffFFFFFF;
        // Chained assignment: openEvening gets !isMorning and openMorning its negation, so exactly
        // one section starts open; e.g. isMorning true gives openMorning true, openEvening false.
        openMorning = !(openEvening = !Dhikr.isMorning()); // افتح قسم حسب وقت الآن
        setContentView(build());
        // Runs on the whole tree once; render calls it again on sections because it replaces those
        // children with new views.
        Press.attachAll(findViewById(android.R.id.content));
    }

    private int dp(float v) { return Brand.dp(this, v); }

    private View build() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(night ? 0xff0E0A08 : 0xffFFFFFF);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(14), dp(16), dp(14), dp(12));
        int navA = night ? 0xff140B08 : 0xff2C0307, navB = night ? 0xff0E0A08 : 0xff3A0810;
        head.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{navA, navB}));
        TextView back = new TextView(this);
        back.setText("‹");
        back.setTextColor(0xffC9A24A);
        back.setTextSize(24);
        back.setPadding(dp(6), 0, dp(10), dp(2));
        head.addView(back);
        // The back arrow only closes this activity.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_drop);
        head.addView(logo, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView t = new TextView(this);
        t.setText("الأذكار اليومية");
        t.setTextColor(0xffC9A24A);
        t.setTypeface(Brand.cairo(this, 700));
        t.setTextSize(18);
        // Width 0 with weight 1 lets the title take the row's remaining width; -2 and -1 are
        // WRAP_CONTENT and MATCH_PARENT.
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1);
        tl.setMargins(dp(8), 0, 0, 0);
        head.addView(t, tl);
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));

        sc = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll view fill the space below the header; sections is
        // created here because render needs it.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1)); sections = new LinearLayout(this);
        sections.setOrientation(LinearLayout.VERTICAL);
        sections.setPadding(0, 0, 0, dp(20));
        sc.addView(sections, new LinearLayout.LayoutParams(-1, -2));
        // Must run after sections is attached, since render clears and fills sections.
        render();
        return root;
    }

    /**
     * Always re-adds the two headers in the same order, morning then evening, each followed by its
     * cards only when open; after taps both or neither can be open.
     */
    private void render() {
        sections.removeAllViews();
        header("أذكار صباحية", true);
        if (openMorning) section(sections, AdhkarData.MORNING);
        header("أذكار مسائية", false);
        if (openEvening) section(sections, AdhkarData.EVENING);
        Press.attachAll(sections);
    }

    /**
     * The open state shows as a stronger border alpha (0x88 vs 0x33) and a down arrow instead of a
     * side arrow; morning is final because the click listener captures it.
     */
    private void header(String title, final boolean morning) {
        boolean open = morning ? openMorning : openEvening;
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable gh = new GradientDrawable();
        gh.setColor(cardBg);
        gh.setCornerRadius(dp(16));
        gh.setStroke(dp(1), open ? 0x88C9A24A : 0x33C9A24A);
        h.setBackground(gh);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.setMargins(dp(16), dp(16), dp(16), 0);
        sections.addView(h, hp);
        TextView tit = new TextView(this);
        tit.setText(title);
        tit.setTextColor(0xffC9A24A);
        tit.setTypeface(Brand.cairo(this, 700));
        tit.setTextSize(16);
        h.addView(tit, new LinearLayout.LayoutParams(0, -2, 1));
        TextView arr = new TextView(this);
        arr.setText(open ? "▾" : "▸");
        arr.setTextColor(open ? 0xffC9A24A : (night ? 0xff9C8F78 : 0xAA7A5B12));
        arr.setTextSize(14);
        arr.setPadding(dp(8), 0, dp(2), 0);
        h.addView(arr);
        h.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Flips only the tapped section's flag, then rebuilds both sections so every header's
            // arrow and border match the new state.
            if (morning) openMorning = !openMorning; else openEvening = !openEvening;
            render(); } });
    }

    /**
     * Adds one card per item in array order, numbered from 1 through Brand.ar; e.g. the third item
     * gets Brand.ar(3).
     */
    private void section(LinearLayout parent, AdhkarData.Item[] items) {
        for (int i = 0; i < items.length; i++) {
            AdhkarData.Item it = items[i];
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            GradientDrawable gc = new GradientDrawable();
            gc.setColor(cardBg);
            gc.setCornerRadius(dp(16));
            gc.setStroke(dp(1), 0x33C9A24A);
            card.setBackground(gc);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.setMargins(dp(16), dp(10), dp(16), 0);
            parent.addView(card, cp);
            TextView num = new TextView(this);
            num.setText(Brand.ar(i + 1));
            num.setTextColor(0xffC9A24A);
            num.setTypeface(Brand.cairo(this, 700));
            num.setTextSize(12);
            card.addView(num);
            TextView txt = new TextView(this);
            txt.setText(it.text);
            txt.setTextColor(ink);
            txt.setTypeface(Brand.naskh(this, 400));
            txt.setTextSize(17);
            // Adds dp(7) of extra space between wrapped lines with multiplier 1, so long texts
            // stay readable.
            txt.setLineSpacing(dp(7), 1f);
            txt.setTextDirection(View.TEXT_DIRECTION_RTL);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
            tp.topMargin = dp(6);
            card.addView(txt, tp);
            // The repeat-count line appears only when count is non-null and non-empty; otherwise
            // the card ends after the text.
            if (it.count != null && it.count.length() > 0) {
                TextView cnt = new TextView(this);
                cnt.setText(it.count);
                cnt.setTextColor(inkSoft);
                cnt.setTypeface(Brand.cairo(this, 400));
                cnt.setTextSize(11);
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-1, -2);
                kp.topMargin = dp(8);
                card.addView(cnt, kp);
            }
        }
    }
}
