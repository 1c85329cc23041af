/*
 * Shows a launch screen with the app icon centered on a vertical gradient, starts loading the
 * Quran data on a background thread, and then moves to MainActivity exactly once. A 620 ms pulse
 * animation triggers the move when it ends. A 1400 ms delayed post triggers it as a fallback, and
 * the opened flag makes whichever of the two fires second do nothing.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** شاشة افتتاحية بشعار متحرك، ثم تنتقل للرئيسية. */
public class SplashActivity extends Activity {

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Crash.mark(this, "splash onCreate");
        // ابدأ تحميل البيانات فوراً في الخلفية
        final android.content.Context ctx = getApplicationContext();
        // The application context is passed so the loader thread keeps no reference to this
        // activity, which finishes shortly after.
        new Thread(new Runnable() { public void run() { QuranData.get(ctx); } }).start();
        boolean night = Store.night(this);
        FrameLayout root = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ night ? 0xFF0E0A08 : 0xFF2C0307, night ? 0xFF080604 : 0xFF3A0810 });
        root.setBackground(bg);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        // The logo side is 42% of the screen width, truncated; a screen 1080 px wide gives 453 px.
        int sz = (int) (getResources().getDisplayMetrics().widthPixels * 0.42f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz, Gravity.CENTER);
        root.addView(logo, lp);

        // حركة نبض + انتقال للرئيسية بعدها
        ScaleAnimation anim = new ScaleAnimation(1f, 1.12f, 1f, 1.12f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(620); anim.setRepeatCount(0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {}
            public void onAnimationRepeat(Animation a) {}
            public void onAnimationEnd(Animation a) { open(); }
        });
        logo.startAnimation(anim);
        setContentView(root);
        Press.attachAll(findViewById(android.R.id.content));
        // صمام أمان: ينتقل للرئيسية حتى لو فاتت نهاية الأنيميشن
        logo.postDelayed(new Runnable() { public void run() { open(); } }, 1400);
    }
    /**
     * Set by the first call to open, so MainActivity is not launched twice when both the animation
     * end and the delayed post arrive.
     */
    private boolean opened;
    private void open() { if (opened) return; opened = true; startActivity(new Intent(this, MainActivity.class)); finish(); }
}
