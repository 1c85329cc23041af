/*
 * Lists all 114 surahs, each row showing the number, name, type and ayah count from QuranData. A
 * tap opens either the tafsir or the tajweed reader for that surah and passes its number as the
 * "surah" extra. The mode comes from the launching intent and stays fixed for the life of the
 * activity. Colors are chosen once from the night setting when the view is built, and each row
 * reads them from the fields.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.cytatro.firahabquran.mushaf.Brand;

/** اختيار سورة (للتفسير/التجويد) — قائمة بكل السور مع نوعها وعدد آياتها. */
public class SurahPickActivity extends Activity {

    public static final String EXTRA_MODE = "mode"; // "tafsir" وإلا فالتجويد
    private boolean night;
    private int ink, inkSoft, cardBg;
    private String mode = "tafsir";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A missing extra falls back to tafsir, and any value other than "tafsir" means tajweed.
        mode = getIntent().getStringExtra(EXTRA_MODE); if (mode == null) mode = "tafsir";
        setContentView(build());
        Press.attachAll(findViewById(android.R.id.content));
    }
    private int dp(float v){ return Brand.dp(this, v); }

    private View build() {
        night = Store.night(this);
        // Every row the adapter builds reads these colors, so they must be set before the list is
        // attached.
        ink = night ? 0xFFE9DFC9 : 0xFF111111; inkSoft = night ? 0xFFF2EADA : 0xAA333333; cardBg = night ? 0xFF1B1411 : 0xFFFFFFFF;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left direction places the back arrow and the number badge on the right, in the
        // order Arabic text reads.
        root.setBackgroundColor(night ? 0xFF0E0A08 : 0xFFFFFFFF); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(14),dp(16),dp(14),dp(12));
        head.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{night?0xFF140B08:0xFF2C0307, night?0xFF0E0A08:0xFF3A0810}));
        TextView back = new TextView(this); back.setText("‹"); back.setTextSize(26); back.setTextColor(0xFFC9A24A); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
        head.addView(back, new LinearLayout.LayoutParams(dp(32),dp(32)));
        TextView title = new TextView(this); title.setText(mode.equals("tafsir")?"تفسير — اختر سورة":"تجويد — اختر سورة"); title.setTextColor(0xFFC9A24A); title.setTypeface(Brand.cairo(this,700)); title.setTextSize(19);
        // Zero width with weight 1 lets the title take all the space left after the back arrow and
        // the theme button.
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1f); tl.setMargins(dp(10),0,0,0); head.addView(title, tl);
        root.addView(head, new LinearLayout.LayoutParams(-1,-2));
        ThemeButton.add(this, head);

        ListView lv = new ListView(this); lv.setDivider(null); lv.setDividerHeight(dp(6));
        lv.setPadding(dp(12),dp(10),dp(12),dp(10)); lv.setClipToPadding(false); lv.setSelector(new ColorDrawable(0));
        lv.setAdapter(new BaseAdapter() {
            // The count is fixed at 114 rather than taken from the data. Position i maps to surah
            // number i+1, so position 0 is surah 1.
            @Override public int getCount(){ return 114; }
            @Override public Object getItem(int i){ return i+1; }
            @Override public long getItemId(int i){ return i+1; }
            @Override public View getView(int i, View v, ViewGroup p) {
                // Each call builds a fresh row from QuranData's record for surah i+1.
                final int sn = i+1; QuranData.Surah q = QuranData.get(SurahPickActivity.this).surah(sn);
                LinearLayout row = new LinearLayout(SurahPickActivity.this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(14),dp(12),dp(14),dp(12));
                // A rounded card with a faint translucent gold border, drawn over the
                // night-dependent card color.
                GradientDrawable cb = new GradientDrawable(); cb.setColor(cardBg); cb.setCornerRadius(dp(14)); cb.setStroke(dp(1), 0x33C9A24A); row.setBackground(cb);
                TextView num = new TextView(SurahPickActivity.this); num.setText(Brand.ar(q.n)); num.setTextColor(0xFFC9A24A); num.setTypeface(Brand.cairo(SurahPickActivity.this,700)); num.setTextSize(13); num.setGravity(Gravity.CENTER);
                row.addView(num, new LinearLayout.LayoutParams(dp(34),dp(34)));
                LinearLayout c = new LinearLayout(SurahPickActivity.this); c.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, -2, 1f); cl.setMargins(dp(8),0,0,0);
                TextView name = new TextView(SurahPickActivity.this); name.setText("سورة " + q.name); name.setTextColor(ink); name.setTypeface(Brand.cairo(SurahPickActivity.this,700)); name.setTextSize(15);
                TextView sub = new TextView(SurahPickActivity.this); sub.setText(q.type + " — " + Brand.ar(q.ayahs) + " آية"); sub.setTextColor(inkSoft); sub.setTypeface(Brand.cairo(SurahPickActivity.this,400)); sub.setTextSize(11);
                c.addView(name); c.addView(sub); row.addView(c, cl);
                // The row's own listener calls open. The list's item listener below maps positions
                // the same way, to i+1.
                row.setOnClickListener(new View.OnClickListener(){public void onClick(View x){ open(sn); }});
                Press.attachAll(row);
                return row;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){ public void onItemClick(AdapterView<?> p,View v,int i,long id){ open(i+1);} });
        // Height 0 with weight 1 makes the list fill the space between the header and the bottom
        // bar.
        root.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(BottomBar.build(this, 0), new LinearLayout.LayoutParams(-1, -2));
        return root;
    }
    private void open(int surah){
        // Uses the same mode test as the title: only "tafsir" opens TafsirReaderActivity, and
        // anything else opens TajweedReaderActivity.
        Intent i = new Intent(this, mode.equals("tafsir")?TafsirReaderActivity.class:TajweedReaderActivity.class);
        i.putExtra("surah", surah); startActivity(i);
    }
}
