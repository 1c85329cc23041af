/*
 * Lists the reciters returned by Reciters.enabled as cards inside a scrolling column, with a
 * BottomBar fixed under it. Tapping a card saves that reciter's index, opens ReaderActivity at the
 * last read page and starts AudioService with a "play" command for the same page. The night flag
 * and colours are set at the start of build, before any view reads them. The header sits inside
 * the scroll view, so it scrolls away with the list.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cytatro.firahabquran.mushaf.Brand;
import com.cytatro.firahabquran.mushaf.Reciters;

public class AudioLibraryActivity extends Activity {
    /**
     * Assigned in build rather than onCreate; every view created later in build reads them.
     */
    private boolean night;
    private int ink, inkSoft, cardBg;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(build());
        // Runs after setContentView so it walks the complete view tree.
        Press.attachAll(findViewById(android.R.id.content));
    }

    private int dp(float v) { return Brand.dp(this, v); }

    private View build() {
        night = Store.night(this);
        ink = night ? 0xffE9DFC9 : 0xff111111;
        inkSoft = night ? 0xffF2EADA : 0xAA333333;
        cardBg = night ? 0xff1B1411 : 0xffFFFFFF;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(night ? 0xff0E0A08 : 0xffFFFFFF);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ScrollView sc = new ScrollView(this);
        // Height 0 with weight 1 gives the scroll view all space above the bottom bar added at the
        // end of build.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        sc.addView(content, new LinearLayout.LayoutParams(-1, -2));

        // رأس
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(18), dp(20), dp(18), dp(18));
        int navA = night ? 0xff140B08 : 0xff2C0307, navB = night ? 0xff0E0A08 : 0xff3A0810;
        head.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{navA, navB}));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_drop);
        head.addView(logo, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView t = new TextView(this);
        t.setText("صوتيات");
        t.setTextColor(0xffC9A24A);
        t.setTypeface(Brand.cairo(this, 700));
        t.setTextSize(20);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1);
        tl.setMargins(dp(10), 0, 0, 0);
        head.addView(t, tl);
        content.addView(head, new LinearLayout.LayoutParams(-1, -2));
        // Added after the title, so in this right-to-left row it sits at the far left end.
        ThemeButton.add(this, head);

        TextView intro = new TextView(this);
        intro.setText("سماع صفحة المصحف كاملة بصوت الشيخ، مع القراءة على نفس الصفحة.");
        intro.setTextColor(inkSoft);
        intro.setTypeface(Brand.naskh(this, 400));
        intro.setTextSize(13);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.setMargins(dp(18), dp(14), dp(18), 0);
        content.addView(intro, ip);

        // Cards follow the order of Reciters.enabled(); an empty list leaves only the intro and
        // the note.
        for (final Reciters.Reciter r : Reciters.enabled()) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(16), dp(16), dp(16), dp(16));
            GradientDrawable gc = new GradientDrawable();
            gc.setColor(cardBg);
            gc.setCornerRadius(dp(16));
            gc.setStroke(dp(1), 0x44C9A24A);
            card.setBackground(gc);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.setMargins(dp(16), dp(16), dp(16), 0);
            content.addView(card, cp);

            LinearLayout meta = new LinearLayout(this);
            meta.setOrientation(LinearLayout.VERTICAL);
            TextView nm = new TextView(this);
            nm.setText(r.name);
            nm.setTextColor(ink);
            nm.setTypeface(Brand.cairo(this, 700));
            nm.setTextSize(16);
            TextView kind = new TextView(this);
            // kind 0 gets the full-page-file label; any other value gets the verse-by-verse label.
            kind.setText(r.kind == 0
                    ? "تلاوة مرتّلة — ملف صفحة كاملة"
                    : "تلاوة مرتّلة — آية بآية لصفحة كاملة");
            kind.setTextColor(inkSoft);
            kind.setTypeface(Brand.naskh(this, 400));
            kind.setTextSize(12);
            meta.addView(nm);
            meta.addView(kind);
            card.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));

            TextView play = new TextView(this);
            play.setText("استمع");
            play.setTextColor(0xff2C0307);
            play.setTypeface(Brand.cairo(this, 700));
            play.setTextSize(13);
            play.setPadding(dp(16), dp(9), dp(16), dp(9));
            GradientDrawable pb = new GradientDrawable();
            pb.setColor(0xffC9A24A);
            pb.setCornerRadius(dp(20));
            play.setBackground(pb);
            card.addView(play);
            // The listener is on the whole card; the play label has none of its own, so a tap on
            // it reaches the card too.
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The choice is saved first, and the one page value read from Store.lastPage goes
                // to both the activity and the service, so screen and audio start on the same
                // page.
                Store.setReciter(AudioLibraryActivity.this, Reciters.indexOf(r));
                int page = Store.lastPage(AudioLibraryActivity.this);
                startActivity(new Intent(AudioLibraryActivity.this, ReaderActivity.class)
                        .putExtra("page", page));
                Intent svc = new Intent(AudioLibraryActivity.this, AudioService.class);
                svc.putExtra("cmd", "play");
                svc.putExtra("page", page);
                startService(svc);
            } });
        }

        TextView note = new TextView(this);
        note.setText("الملفات تُبَث من everyayah.com وتُخزَّن على الجهاز بعد أول تشغيل. قسم التجويد والتفسير لهما شاشتان منفصلتان في الرئيسية.");
        note.setTextColor(inkSoft);
        note.setTypeface(Brand.naskh(this, 400));
        note.setTextSize(11);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.setMargins(dp(18), dp(16), dp(18), dp(18));
        content.addView(note, np);

        // Added after the scroll view so it stays fixed at the bottom; the 1 is passed to
        // BottomBar.build as given.
        root.addView(BottomBar.build(AudioLibraryActivity.this, 1), new LinearLayout.LayoutParams(-1, -2));
        return root;
    }
}
