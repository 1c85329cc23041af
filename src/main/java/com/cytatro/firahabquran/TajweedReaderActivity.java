/*
 * Shows the chosen surah ("surah" extra) for tajweed reading in TafsirReaderActivity's frame: the
 * basmala and then all ayahs as one running text in the Quran face, each ending in its number in
 * ornate brackets. The bundled text carries no tajweed rule marks, so nothing is coloured.
 */
package com.cytatro.firahabquran;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.cytatro.firahabquran.mushaf.Brand;

/** قارئ التجويد: نص السورة متصلًا بخط المصحف. */
public class TajweedReaderActivity extends TafsirReaderActivity {

    @Override protected String title(Quran.Surah su) { return "تجويد — سورة " + su.name; }

    @Override protected void fill(LinearLayout body, Quran.Surah su) {
        StringBuilder b = new StringBuilder();
        if (su.basmala.length() > 0) b.append(su.basmala).append("\n");
        for (int i = 0; i < su.ayahs.size(); i++) b.append(su.ayahs.get(i)).append(" ﴿").append(Brand.ar(i + 1)).append("﴾ ");
        TextView t = text(b.toString().trim(), ink, 24);
        t.setTypeface(Brand.quran(this)); t.setLineSpacing(dp(10), 1f); t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(dp(6), dp(14), dp(6), 0);
        body.addView(t);
    }
}
