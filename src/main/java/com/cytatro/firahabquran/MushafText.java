/*
 * The page text of the reader's text mode. ReaderActivity.buildPage sets its text, font, colours
 * and inter-word justification, and records in bands the character ranges to highlight (the marked
 * ayah's number); fitPage then measures it at several sizes. onDraw fills each band's selection
 * shape behind the glyphs, line by line as the layout wrapped them, then draws the justified text.
 */
package com.cytatro.firahabquran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MushafText extends TextView {
    /** A highlight behind the characters from start (inclusive) to end (exclusive), in color. */
    public static class Band {
        public final int start, end, color;
        public Band(int s, int e, int c) { start = s; end = e; color = c; }
    }

    public final List<Band> bands = new ArrayList<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();

    public MushafText(Context c) { super(c); }

    @Override protected void onDraw(Canvas cv) {
        Layout lay = getLayout();
        if (lay != null && !bands.isEmpty()) {
            // The layout draws from inside the padding, so the bands are shifted the same way.
            cv.save(); cv.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            for (Band b : bands) { shape.reset(); lay.getSelectionPath(b.start, Math.min(b.end, length()), shape); fill.setColor(b.color); cv.drawPath(shape, fill); }
            cv.restore();
        }
        super.onDraw(cv);
    }
}
