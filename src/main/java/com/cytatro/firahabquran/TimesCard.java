/*
 * Builds a right-to-left card in code once in the constructor and then repaints only its text and
 * chip colours through refresh(). The constructor keeps references to the text views it will
 * update and calls refresh() once, so the card is filled before the first tick. refresh() asks
 * Prayer for the six times and the upcoming index, formats an hours:minutes countdown and the two
 * dates, and repaints the chip strip only when the highlighted index changes. start() and stop()
 * drive a self-reposting Runnable on a main-looper Handler, so every refresh runs on the UI
 * thread.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import com.cytatro.firahabquran.mushaf.Brand;

/**
 * The prayer-times card: a live countdown to the next prayer, the Hijri +
 * Gregorian dates, a strip of all six times (the current one highlighted),
 * and a tasbeeh ticker. Times are always live (recomputed from Prayer).
 */
public class TimesCard extends LinearLayout {

    private final Activity act;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Read once from Store at construction, so every colour in the card follows the theme active
     * when the card was built, not a later switch.
     */
    private final boolean night;

    private final TextView nextText, countText, hijriText, gregText, cityText;
    /**
     * Index i matches Prayer.NAMES[i] and the i-th entry of the array from Prayer.times;
     * paintStrip reaches each chip's background through the parent of chips[i].
     */
    private final TextView[] chips = new TextView[6];     // name labels
    private final TextView[] chipTimes = new TextView[6]; // time values
    /**
     * Starts at -2, which no clamped index (0 or above) can equal, so the first refresh always
     * paints the strip.
     */
    private int lastIndex = -2;
    private double[] lastTimes;

    public TimesCard(Activity a) {
        super(a);
        act = a;
        night = Store.night(a);

        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        int pad = dp(11);
        setPadding(pad, dp(6), pad, dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(18));
        bg.setColor(night ? 0xFF141418 : 0xFFFFFFFF);
        // The max keeps the border at least one pixel on low-density screens; at density 0.5,
        // dp(0.75) rounds 0.875 down to 0.
        bg.setStroke(Math.max(1, dp(night ? 0.75f : 1.5f)),
                night ? 0xFF9A824A : 0xFF8A6A22);
        setBackground(bg);

        // ── top row: countdown | dates + city ──
        LinearLayout top = new LinearLayout(a);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        addView(top, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // countdown to the next prayer (first column, the start edge in RTL)
        LinearLayout countCol = new LinearLayout(a);
        countCol.setOrientation(VERTICAL);
        countCol.setGravity(Gravity.CENTER_HORIZONTAL);
        // With RTL layout direction the first child of the horizontal row sits at the right edge;
        // the weight of 1 and width 0 give both columns equal halves.
        top.addView(countCol, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView remainingLabel = new TextView(a);
        remainingLabel.setText("باقي لصلاة");
        remainingLabel.setTextSize(10f);
        remainingLabel.setTextColor(night ? 0xFFC4BDB1 : 0xFF6B5B45);
        remainingLabel.setTypeface(Brand.cairo(a, 400));
        remainingLabel.setGravity(Gravity.CENTER);
        countCol.addView(remainingLabel);
        nextText = new TextView(a);
        nextText.setTextSize(17f);
        nextText.setTextColor(night ? 0xFFF2EEE6 : 0xFF2C0307);
        nextText.setTypeface(Brand.cairo(a, 700));
        nextText.setGravity(Gravity.CENTER);
        countCol.addView(nextText);
        countText = new TextView(a);
        countText.setTextSize(15f);
        countText.setTextColor(night ? 0xFFC8A35B : 0xFF8A6A22);
        countText.setTypeface(Brand.cairo(a, 700));
        countText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams clp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(1);
        countCol.addView(countText, clp);

        // dates + city
        LinearLayout dateCol = new LinearLayout(a);
        dateCol.setOrientation(VERTICAL);
        dateCol.setGravity(Gravity.CENTER_HORIZONTAL);
        top.addView(dateCol, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        hijriText = new TextView(a);
        hijriText.setTextSize(11.5f);
        hijriText.setTextColor(night ? 0xFFF2EEE6 : 0xFF2C0307);
        hijriText.setTypeface(Brand.cairo(a, 700));
        hijriText.setGravity(Gravity.CENTER);
        dateCol.addView(hijriText);
        gregText = new TextView(a);
        gregText.setTextSize(10.5f);
        gregText.setTextColor(night ? 0xFFC4BDB1 : 0xFF6B5B45);
        gregText.setTypeface(Brand.cairo(a, 400));
        gregText.setGravity(Gravity.CENTER);
        dateCol.addView(gregText);
        cityText = new TextView(a);
        cityText.setTextSize(10f);
        cityText.setTextColor(night ? 0xFFC8A35B : 0xFF8A6A22);
        cityText.setTypeface(Brand.cairo(a, 600));
        cityText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cilp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cilp.topMargin = dp(2);
        dateCol.addView(cityText, cilp);

        // ── chip strip ──
        LinearLayout strip = new LinearLayout(a);
        strip.setOrientation(HORIZONTAL);
        LayoutParams slp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(5);
        addView(strip, slp);

        for (int i = 0; i < 6; i++) {
            LinearLayout chip = new LinearLayout(a);
            chip.setOrientation(VERTICAL);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(2), dp(3), dp(2), dp(3));
            GradientDrawable cb = new GradientDrawable();
            cb.setCornerRadius(dp(9));
            chip.setBackground(cb);
            TextView name = new TextView(a);
            name.setText(Prayer.NAMES[i]);
            name.setTextSize(9.5f);
            name.setTypeface(Brand.cairo(a, 600));
            name.setGravity(Gravity.CENTER);
            chip.addView(name);
            TextView time = new TextView(a);
            time.setTextSize(11f);
            time.setTypeface(Brand.cairo(a, 700));
            time.setGravity(Gravity.CENTER);
            chip.addView(time);
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            // Only chips after the first get a start margin, so gaps appear between chips and not
            // at the strip's edge.
            if (i > 0) lp.setMarginStart(dp(4));
            strip.addView(chip, lp);
            chips[i] = name;
            chipTimes[i] = time;
        }

        // ── tasbeeh ticker (marquee) ──
        TextView tasbeeh = new TextView(a);
        tasbeeh.setText("سبحان الله وبحمده • الله أكبر • لا إله إلا الله");
        tasbeeh.setTextSize(9.5f);
        tasbeeh.setTextColor(night ? 0xFF9C968B : 0xFF6B5B45);
        tasbeeh.setTypeface(Brand.cairo(a, 400));
        tasbeeh.setSingleLine(true);
        tasbeeh.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee loop forever; it only scrolls while the view is
        // selected, hence the setSelected call below.
        tasbeeh.setMarqueeRepeatLimit(-1);
        tasbeeh.setHorizontallyScrolling(true);
        tasbeeh.setSelected(true);
        tasbeeh.setGravity(Gravity.CENTER);
        tasbeeh.setPadding(dp(2), 0, dp(2), 0);
        LayoutParams tlp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(3);
        addView(tasbeeh, tlp);

        refresh();
    }

    /** Recompute and paint everything. */
    public void refresh() {
        try {
            Calendar now = Calendar.getInstance();
            double[] t = Prayer.times(act, now);
            int nextIndex = Prayer.nextIndex(t);
            // When Prayer.nextIndex finds no upcoming prayer it returns a negative value; the name
            // and highlight fall back to index 0, while nextAt still receives the raw value.
            int next = nextIndex < 0 ? 0 : nextIndex;      // no upcoming index: show the first prayer
            long at = Prayer.nextAt(t, nextIndex);
            // Clamped at zero so a moment that has just passed shows 0:00 instead of a negative
            // countdown.
            long ms = Math.max(0, at - System.currentTimeMillis());
            // Whole minutes, rounded down: 5,430,000 ms gives 90 minutes, so h = 1 and m = 30;
            // with m = 5 the Arabic-Indic zero is prefixed to give a two-digit minute.
            long mins = ms / 60000L;
            long h = mins / 60;
            long m = mins % 60;
            String hStr = Brand.ar((int) h);
            String mStr = (m < 10 ? "٠" : "") + Brand.ar((int) m);
            countText.setText(hStr + ":" + mStr);
            nextText.setText(Prayer.NAMES[next]);
            // Chip times and colours are written only when the highlighted index or the times (a
            // new day or place) change, so routine 30-second ticks touch just the countdown and
            // date texts.
            if (lastIndex != next || !java.util.Arrays.equals(t, lastTimes)) { lastIndex = next; lastTimes = t; paintStrip(t, next); }

            hijriText.setText(Brand.hijri(act));
            gregText.setText(gregorian(now));
            cityText.setText("المواقيت: " + Prayer.cityName(act));
        } catch (Throwable ignore) { }
    }

    private void paintStrip(double[] t, int next) {
        int selFill;
        int selText;
        int nameCol;
        int timeCol;
        int chipFill;
        if (night) {
            selFill = 0xFFC8A35B; selText = 0xFF14140F; nameCol = 0xFFC4BDB1; timeCol = 0xFFF2EEE6;
            chipFill = 0x1FC8A35B;
        } else {
            selFill = 0xFF3A0810; selText = 0xFFF6EFE2; nameCol = 0xFF6B5B45; timeCol = 0xFF2C0307;
            chipFill = 0x148A6A22;
        }
        for (int i = 0; i < 6; i++) {
            boolean sel = i == next;
            // The parent is the chip LinearLayout built in the constructor; a fresh drawable is
            // set each time rather than mutating the shared one.
            View chip = (View) chips[i].getParent();
            GradientDrawable cb = new GradientDrawable();
            cb.setCornerRadius(dp(9));
            cb.setColor(sel ? selFill : chipFill);
            chip.setBackground(cb);
            chips[i].setTextColor(sel ? selText : nameCol);
            chipTimes[i].setTextColor(sel ? selText : timeCol);
            // Assumes t holds at least six entries, one per chip.
            chipTimes[i].setText(Prayer.label(t[i]));
        }
    }

    private static final String[] MON = {"يناير", "فبراير", "مارس", "أبريل", "مايو",
        "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    private String gregorian(Calendar c) {
        // Calendar.MONTH is zero-based (January is 0), which is why it indexes MON directly.
        return Brand.ar(c.get(Calendar.DAY_OF_MONTH)) + " " + MON[c.get(Calendar.MONTH)]
                + " " + Brand.ar(c.get(Calendar.YEAR));
    }

    /** Refresh now and then every 30 seconds. */
    public void start() {
        // Removing first keeps a single tick chain alive even if start() is called repeatedly, for
        // example on every resume.
        ui.removeCallbacks(tick);
        ui.post(tick);
    }

    public void stop() {
        ui.removeCallbacks(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            // The tick reposts itself, so refreshes continue every 30 seconds until stop() removes
            // the pending callback.
            ui.postDelayed(this, 30000);
        }
    };

    private int dp(float v) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, dp(11) is
        // 30.25 + 0.5, truncated to 30.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
