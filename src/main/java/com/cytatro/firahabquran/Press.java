/*
 * Press feedback for clickable views: while a finger is down the view dims, and it comes back when
 * the finger lifts or the gesture is cancelled. The touch listener never consumes the event, so
 * clicks still reach the view's own listener.
 */
package com.cytatro.firahabquran;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** تأثير ضغط بسيط على العناصر القابلة للنقر. */
public class Press {
    private static final View.OnTouchListener DIM = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent e) {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) v.setAlpha(0.6f);
            else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
            return false;
        }
    };

    public static void attach(View v) { if (v != null) v.setOnTouchListener(DIM); }

    /** Walks the tree under root and attaches to every clickable view in it. */
    public static void attachAll(View root) {
        if (root == null) return;
        if (root.isClickable()) attach(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) attachAll(g.getChildAt(i));
        }
    }
}
