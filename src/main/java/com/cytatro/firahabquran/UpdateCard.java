/*
 * Offers an update in two forms: a tappable banner that attach() inserts into a host layout after
 * a background version check, and a card whose button drives a download. attach() fetches on a
 * worker thread, records the result through Updater.saveCheck, and adds the banner on the UI
 * thread only when Updater reports a newer version. The card's start() hands the download to
 * Installer and receives progress and completion through a callback whose updates are posted to a
 * main-looper Handler. On success the file is checked with Updater.verifiedApk, using an id stored
 * in the "updater" preferences, before InstallPrompt is told the file is ready; a first mismatch
 * triggers another download.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cytatro.firahabquran.mushaf.Brand;

/**
 * Update UI: a compact banner that opens UpdateActivity, and an inline card
 * that downloads the new version with progress.
 */
public class UpdateCard extends LinearLayout {

    // tag lets us find & remove this card on re-checks instead of stacking it
    private static final String TAG_BANNER = "update-banner";

    /** Removes any old banner, checks for a new version on a background
     *  thread and, if one is newer, inserts the banner just under the
     *  host's first child on the UI thread. */
    public static void attach(final Activity activity, final LinearLayout host) {
        // Clearing before the thread starts removes a banner left by an earlier check; the worker
        // then reaches Updater only with the application context.
        clear(host);
        new Thread(new Runnable() {
            public void run() {
                Updater.Info info = Updater.fetch();
                Updater.saveCheck(activity.getApplicationContext(), info,
                        info == null ? "تعذّر الوصول إلى ملف الإصدار" : "");
                final boolean newer = info != null
                        && Updater.isNewer(info, activity.getApplicationContext());
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Cleared again on the UI thread so that two overlapping attach calls
                        // cannot leave two banners.
                        clear(host);
                        if (!newer) return;
                        View card = banner(activity, info);
                        card.setTag(TAG_BANNER);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(Brand.dp(activity, 16), Brand.dp(activity, 14),
                                Brand.dp(activity, 16), 0);
                        // Inserts after the host's first child, or at index 0 when the host is
                        // empty.
                        int idx = Math.min(host.getChildCount(), 1);
                        host.addView(card, idx, lp);
                    }
                });
            }
        }).start();
    }

    static void clear(LinearLayout host) {
        if (host == null) return;
        // Walks backwards so removing a child never shifts an index that is still to be checked.
        for (int i = host.getChildCount() - 1; i >= 0; i--) {
            Object tag = host.getChildAt(i).getTag();
            if (TAG_BANNER.equals(tag)) host.removeViewAt(i);
        }
    }

    /** Compact banner chip that opens UpdateActivity. */
    public static View banner(final Activity a, final Updater.Info info) {
        Store.night(a);
        final LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(Brand.dp(a, 14), Brand.dp(a, 11), Brand.dp(a, 14), Brand.dp(a, 11));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFC9A24A);                 // gold chip
        bg.setCornerRadius(Brand.dp(a, 14));
        b.setBackground(bg);

        // star icon
        ImageView star = new ImageView(a);
        star.setImageResource(R.drawable.ic_star);
        star.setColorFilter(0xFF2C0307);
        b.addView(star, new LinearLayout.LayoutParams(
                Brand.dp(a, 20), Brand.dp(a, 20)));

        // title with the version
        String vn = info != null ? info.versionName : "";
        // Falls back to the numeric versionCode when versionName is empty; with a null info the
        // title drops the version suffix.
        if (vn.length() <= 0 && info != null) vn = String.valueOf(info.versionCode);
        TextView title = new TextView(a);
        title.setText(vn.length() > 0
                ? "تحديث جديد متاح — " + vn
                : "تحديث جديد متاح");
        title.setTextColor(0xFF2C0307);
        title.setTypeface(Brand.cairo(a, 700));
        title.setTextSize(14);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = Brand.dp(a, 10);
        b.addView(title, tlp);

        // "عرض" label + chevron at end
        TextView more = new TextView(a);
        more.setText("عرض");
        more.setTextColor(0xFF2C0307);
        more.setTypeface(Brand.cairo(a, 600));
        more.setTextSize(12);
        b.addView(more);
        ImageView chev = new ImageView(a);
        chev.setImageResource(R.drawable.ic_prev);
        chev.setColorFilter(0xFF2C0307);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                Brand.dp(a, 16), Brand.dp(a, 16));
        clp.leftMargin = Brand.dp(a, 6);
        b.addView(chev, clp);

        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The banner carries no update data; UpdateActivity is started with a plain
                // intent.
                a.startActivity(new Intent(a, UpdateActivity.class));
            }
        });
        return b;
    }

    private final Activity act;
    private final Updater.Info info;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final TextView btn, status;
    private final ProgressBar bar;
    /**
     * Guards start() against a second download while one is in progress; cleared in the done
     * callback and in startAgain.
     */
    private boolean busy;
    private boolean retried;

    public UpdateCard(Activity a, Updater.Info i) {
        super(a);
        act = a;
        info = i;
        boolean night = Store.night(a);
        int ink = night ? 0xFFE9DFC9 : 0xFF111111;
        int inkSoft = night ? 0xFFF2EADA : 0xAA333333;

        setOrientation(VERTICAL);
        int p = Brand.dp(a, 14);
        setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(night ? 0xFF1B1411 : 0xFFFFFFFF);
        bg.setCornerRadius(Brand.dp(a, 14));
        bg.setStroke(Brand.dp(a, 1), 0x88C9A24A);
        setBackground(bg);

        // header
        LinearLayout top = new LinearLayout(a);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(a);
        title.setText("تحديث جديد متاح");
        title.setTextColor(0xFFC9A24A);
        title.setTypeface(Brand.cairo(a, 700));
        title.setTextSize(15);
        top.addView(title);
        TextView ver = new TextView(a);
        // Unlike banner(), this constructor requires a non-null info and reads versionName
        // directly.
        String vn = i.versionName.length() > 0 ? i.versionName : String.valueOf(i.versionCode);
        ver.setText("  " + vn);
        ver.setTextColor(inkSoft);
        ver.setTypeface(Brand.cairo(a, 400));
        ver.setTextSize(12);
        top.addView(ver);
        addView(top);

        // The notes view is added only for non-empty notes, so the header is followed directly by
        // the progress bar otherwise.
        if (i.notes != null && i.notes.length() > 0) {
            TextView notes = new TextView(a);
            notes.setText(i.notes);
            notes.setTextColor(ink);
            notes.setTypeface(Brand.naskh(a, 400));
            notes.setTextSize(12);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            nlp.topMargin = Brand.dp(a, 6);
            addView(notes, nlp);
        }

        // progress bar (hidden until downloading)
        bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Brand.dp(a, 6));
        pb.topMargin = Brand.dp(a, 10);
        bar.setVisibility(GONE);
        addView(bar, pb);

        status = new TextView(a);
        status.setTextColor(inkSoft);
        status.setTypeface(Brand.cairo(a, 400));
        status.setTextSize(11);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sl.topMargin = Brand.dp(a, 6);
        addView(status, sl);

        btn = new TextView(a);
        btn.setText("تحديث");
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(0xFF2C0307);
        btn.setTypeface(Brand.cairo(a, 700));
        btn.setTextSize(14);
        btn.setPadding(0, Brand.dp(a, 11), 0, Brand.dp(a, 11));
        GradientDrawable bb = new GradientDrawable();
        bb.setColor(0xFFC9A24A);
        bb.setCornerRadius(Brand.dp(a, 12));
        btn.setBackground(bb);
        LinearLayout.LayoutParams btl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btl.topMargin = Brand.dp(a, 10);
        addView(btn, btl);

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { start(); }
        });
    }

    /** Resets the busy state and starts the download again. */
    void startAgain() {
        // Clearing busy first is required, since start() returns at once while the flag is set.
        busy = false;
        btn.setEnabled(true);
        start();
    }

    private void start() {
        // Ignores taps while a download is running; the button is also disabled as a visual cue.
        if (busy) return;
        busy = true;
        btn.setEnabled(false);
        btn.setText("جاري التنزيل…");
        bar.setVisibility(VISIBLE);
        bar.setProgress(0);
        status.setText("بنزّل النسخة الجديدة…");

        long started = Installer.start(act, info, new Installer.Cb() {
            public void progress(final int pct, final long got, final long total) {
                // Callback updates are posted to the main-looper Handler, so the views are touched
                // on the UI thread whichever thread Installer calls back on.
                ui.post(new Runnable() {
                    public void run() {
                        bar.setProgress(pct);
                        // Sizes are whole mebibytes rounded down: 15,728,640 bytes received of
                        // 31,457,280 shows 15 of 30.
                        status.setText(Brand.ar(pct) + "٪ — "
                                + Brand.ar((int) (got / (1024 * 1024))) + " من "
                                + Brand.ar((int) (total / (1024 * 1024))) + " ميجا");
                    }
                });
            }
            public void done(final boolean ok, final String err) {
                ui.post(new Runnable() {
                    public void run() {
                        // busy is cleared before verification, so startAgain and the retry button
                        // can both start a new download.
                        busy = false;
                        btn.setEnabled(true);
                        if (ok) {
                            bar.setProgress(100);
                            // Verify the downloaded file before prompting the
                            // install; if it does not match, download again.
                            SharedPreferences updPrefs = act.getSharedPreferences(Updater.PREFS, Context.MODE_PRIVATE);
                            // The stored id defaults to -1 when absent; it is passed to
                            // verifiedApk and also decides whether a file name is looked up.
                            long dmId = updPrefs.getLong("dm_id", -1L);
                            if (Updater.verifiedApk(act, info, dmId) == null) {
                                btn.setText("تنزيل تاني");
                                // Makes the card visible again, since a queued download hides it,
                                // so the re-download state is seen.
                                setVisibility(VISIBLE);
                                // Only the first mismatch downloads again by itself; after a
                                // second one the button is left for the user.
                                if (retried) { status.setText("الملف مش مطابق"); return; }
                                retried = true;
                                status.setText("الملف مش مطابق — بينزّل تاني…");
                                ui.postDelayed(new Runnable() {
                                    // Waits 900 ms, letting the mismatch message show before the
                                    // new download resets the status.
                                    public void run() { startAgain(); }
                                }, 900);
                                return;
                            }
                            btn.setText("تم");
                            status.setText("التحديث نزل — اضغط على إشعار التنزيل لتثبيته.");
                            // Only a positive stored id is used to look up the file name;
                            // otherwise, or when the lookup is empty, the fixed fallback name is
                            // passed.
                            String fname = dmId > 0 ? InstallPrompt.fileName(act, dmId) : "";
                            InstallPrompt.ready(act, fname.length() > 0 ? fname : Installer.NAME);
                        } else {
                            setVisibility(VISIBLE);
                            // Keep the card visible so the retry button is reachable.
                            btn.setText("إعادة المحاولة");
                            status.setText(err == null ? "التنزيل فشل — جرّب تاني" : err);
                            // Re-binds the button to start(), so a tap after a failure begins a
                            // fresh download.
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) { start(); }
                            });
                        }
                    }
                });
            }
        });
        // A positive return means the download was queued; the card is hidden and shown again by
        // the done callback on mismatch or failure.
        if (started > 0) {
            // Download queued: hide the card.
            setVisibility(GONE);
        }
    }
}
