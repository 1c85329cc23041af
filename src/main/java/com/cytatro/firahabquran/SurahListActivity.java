/*
 * Shows a list of 114 surahs above a player card, and controls a separate AudioService only by
 * sending it command intents through startService, each carrying a "cmd" extra. The service
 * reports back through the AUDIO broadcast. The receiver copies the playing, preparing, mode,
 * surah, position and volume values into fields and then calls paintNow to repaint the card.
 * build() must run before paintNow, because it creates the views that paintNow writes to. onResume
 * and onPause register and unregister the receiver and the volume observer as a pair, and Store
 * keeps the surah, reciter and continuous mode between visits.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.cytatro.firahabquran.mushaf.Brand;
import com.cytatro.firahabquran.mushaf.Reciters;

/**
 * Surah picker — the 114 surahs (QuranData) with a reciter dropdown (Reciters) and a player strip
 * wired to AudioService: per-surah play/pause/prev/next/±10s, a position seek-bar, a volume fader, the
 * current surah + reciter title, and a continuous-vs-single mode toggle.
 */
public class SurahListActivity extends Activity {
    /**
     * Main-thread handler; the volume ContentObserver posts its onChange callbacks here so they
     * can touch the slider directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Theme flag read once in build(); every colour choice below branches on it, so it must be set
     * before any view is created.
     */
    private boolean night;
    private int ink, inkSoft, cardBg;
    private TextView timeTxt, nowTitle, nowSub, playBtn, contChip;
    private SeekBar posBar, volBar;
    private TextView volTxt; // live volume readout (0–100)
    private android.database.ContentObserver volObs; // mirrors hardware volume keys into the slider

    /**
     * Last known duration and position in milliseconds, taken from the broadcast or set locally by
     * a seek; a duration of zero means unknown. dragging is true while the user holds the position
     * bar, and it stops the receiver from moving the bar under the finger.
     */
    private long durMs, posMs; private boolean dragging;
    private TextView headSub; // header pill reciter label (re-painted on reciter change)
    private LinearLayout dropList; // header reciter dropdown list
    private boolean dropOpen;
    /**
     * One-based surah number; paintNow raises anything below 1 to 1.
     */
    private int curSurah;
    /** The list's adapter, and the surah its rows were last built for. */
    private SurahAdapter rows; private int listed;
    /**
     * playing, preparing and surahActive mirror the last broadcast. surahActive is true only when
     * the broadcast mode equals 1, and the play button uses it to choose between resuming and
     * starting a surah.
     */
    private boolean continuous, playing, preparing, surahActive;

    /** Mirror of the service's broadcast while this surah screen is foregrounded. */
    private final BroadcastReceiver rx = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
        // Missing extras fall back to false, so a broadcast without them shows the player as
        // stopped.
        playing = i.getBooleanExtra("playing", false); preparing = i.getBooleanExtra("prep", false);
        surahActive = (i.getIntExtra("mode", 0) == 1);
        // surah and cont fall back to the current field values, so a broadcast that omits them
        // leaves them unchanged.
        curSurah = i.getIntExtra("surah", curSurah); continuous = i.getBooleanExtra("cont", continuous);
        // A value of -1 marks a missing position or duration, so an absent value can be told apart
        // from a real zero.
        long p = i.getLongExtra("pos", -1), d = i.getLongExtra("dur", -1);
        int vol = i.getIntExtra("vol", -1);
        // Repaint runs before the position update. paintNow re-reads continuous from Store, so the
        // chip always follows the stored setting.
        paintNow();
        // Position and duration are copied only in surah mode, and only when valid, so a broadcast
        // from another mode cannot disturb the seek state.
        if (surahActive) { posMs = p >= 0 ? p : posMs; durMs = d > 0 ? d : durMs;
            // Progress is per mille, and the position is clamped to the duration so the bar cannot
            // pass 1000. For example, p=90,000 and d=300,000 give 90,000*1000/300,000 = 300.
            if (!dragging && p >= 0) { if (d > 0) { posBar.setProgress((int) (Math.min(p, d) * 1000 / d));
                    timeTxt.setText(clock(p) + " / " + clock(d)); } else timeTxt.setText(clock(p)); } }
        // A negative vol means the extra was absent; otherwise the readout shows the value as a
        // percentage.
        if (vol >= 0) { volTxt.setText("الصوت " + Brand.ar(vol) + "٪");
            // The slider is moved only when it differs from the broadcast by more than 2. For
            // example, with the bar at 49 and vol=50 it stays put, which avoids fighting a drag in
            // progress.
            if (volBar != null && Math.abs(volBar.getProgress() - vol) > 2) volBar.setProgress(vol); }
    }};

    /**
     * Surah and mode are loaded before build(), so the first paint and the list highlight use the
     * stored values.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); curSurah = Store.lastSurah(this);
        // paintNow comes last because nowTitle, nowSub, playBtn and contChip exist only after
        // build() has run player().
        continuous = Store.continuous(this); setContentView(build()); Press.attachAll(findViewById(android.R.id.content)); paintNow(); }

    @Override protected void onResume() { super.onResume();
        IntentFilter f = new IntentFilter(AudioService.ACTION);
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so it only
        // receives broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(rx, f);
        // The slider is resynced because the system volume may have changed while the screen was
        // paused.
        watchVolume(); if (volBar != null) volBar.setProgress(volPercent());
        paintHead(); // the reciter may have changed while this screen was away
        // The status command is sent only when the service is already running, so returning to the
        // screen asks it to rebroadcast its state without starting playback.
        if (AudioService.running) { Intent s = new Intent(this, AudioService.class); s.putExtra("cmd", "status"); startService(s); } }
    /**
     * Unregistering is wrapped in a try block because Android throws when the receiver is not
     * registered.
     */
    @Override protected void onPause() { super.onPause(); try { unregisterReceiver(rx); } catch (Exception ignored) {} unwatchVolume(); }
    private int dp(float v) { return Brand.dp(this, v); }

    private View build() {
        night = Store.night(this);
        // ink, inkSoft and cardBg are fields because player() and SurahAdapter read them later;
        // they must be assigned here first.
        ink = night ? 0xFFE9DFC9 : 0xFF111111; inkSoft = night ? 0xFFF2EADA : 0xAA333333; cardBg = night ? 0xFF1B1411 : 0xFFFFFFFF;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // The whole tree is laid out right-to-left, which is why "left" margins such as the
        // caret's land on the visual right.
        root.setBackgroundColor(night ? 0xFF0E0A08 : 0xFFFFFFFF); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // Header: logo + title, and a reciter pill under the title that opens the reciter dropdown.
        // Picking one stores it in Reciters and tells the audio service.
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(18), dp(18), dp(18), dp(14));
        GradientDrawable hg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{night ? 0xFF140B08 : 0xFF2C0307, night ? 0xFF0E0A08 : 0xFF3A0810});
        head.setBackground(hg);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo_drop);
        head.addView(logo, new LinearLayout.LayoutParams(dp(22), dp(22)));
        LinearLayout hcol = new LinearLayout(this); hcol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hcolLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        hcolLp.setMargins(dp(10), 0, 0, 0);
        TextView t = new TextView(this); t.setText("صوتيات"); t.setTextColor(0xFFC9A24A); t.setTypeface(Brand.cairo(this, 700)); t.setTextSize(20);
        // dropdown trigger: rounded reciter pill under the title, with a caret
        LinearLayout trig = new LinearLayout(this); trig.setOrientation(LinearLayout.HORIZONTAL); trig.setGravity(Gravity.CENTER_VERTICAL);
        // The pill is given a minimum height so the small reciter label still has a full-size
        // touch area.
        trig.setMinimumHeight(dp(44)); // comfortable tap target
        trig.setPadding(dp(12), dp(7), dp(10), dp(7));
        GradientDrawable pillBg = new GradientDrawable(); pillBg.setCornerRadius(dp(22));
        // Math.max keeps the stroke at least one pixel on low-density screens where dp(1) could
        // round to 0.
        pillBg.setColor(0x1FC9A24A); pillBg.setStroke(Math.max(1, dp(1)), 0x99C9A24A);
        trig.setBackground(pillBg);
        // The label uses the reciter stored now; paintHead later rewrites the same text without
        // rebuilding the header.
        headSub = new TextView(this); headSub.setText(Reciters.current(this).name + " — القرآن كاملًا سورًا");
        headSub.setTextColor(0xFFE8CE8A); headSub.setTypeface(Brand.cairo(this, 600)); headSub.setTextSize(11.5f);
        trig.addView(headSub);
        ImageView caret = new ImageView(this); caret.setImageResource(R.drawable.ic_caret_down); caret.setColorFilter(0xFFC9A24A);
        LinearLayout.LayoutParams caretLp = new LinearLayout.LayoutParams(dp(14), dp(14)); caretLp.setMargins(dp(7), 0, 0, 0);
        trig.addView(caret, caretLp);
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(-2, -2); pillLp.topMargin = dp(7);
        hcol.addView(t); hcol.addView(trig, pillLp);
        head.addView(hcol, hcolLp);
        // drop list — built once into `dropList`, opened/closed by toggleDrop() (animated)
        dropList = new LinearLayout(this); dropList.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable dropBg = new GradientDrawable(); dropBg.setCornerRadius(dp(14));
        dropBg.setColor(night ? 0xFF241A16 : 0xFF4A0C14); dropBg.setStroke(Math.max(1, dp(1)), 0x99C9A24A);
        dropList.setBackground(dropBg); dropList.setPadding(dp(4), dp(4), dp(4), dp(4));
        // The list starts hidden and fully transparent, which matches dropOpen being false, so the
        // first toggleDrop fades it in from nothing.
        dropList.setVisibility(View.GONE); dropList.setAlpha(0f);
        // One row is created per enabled reciter, only once, so reciters enabled later appear only
        // after the activity is rebuilt.
        java.util.List<Reciters.Reciter> opts = Reciters.enabled();
        // r is final so each row's click listener captures its own reciter instead of the loop
        // index.
        for (int i = 0; i < opts.size(); i++) { final Reciters.Reciter r = opts.get(i);
            TextView row = new TextView(this); row.setText(r.name); row.setTextColor(0xFFE8CE8A);
            row.setTypeface(Brand.cairo(this, 600)); row.setTextSize(11.5f);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(10), dp(12), dp(10));
            // Rows after the first get a 2dp gap above them.
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2); if (i > 0) rl.topMargin = dp(2);
            dropList.addView(row, rl);
            // Each row routes to pickReciter, which also closes the dropdown.
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickReciter(r); } }); }
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2); dlp.topMargin = dp(6);
        // The dropdown is inside the header column under the pill, so opening it pushes the player
        // strip and list down rather than overlaying them.
        hcol.addView(dropList, dlp);
        trig.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleDrop(); } });
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));
        ThemeButton.add(this, head); // theme toggle on the header

        // ── the player strip (wired to AudioService) ──
        LinearLayout strip = new LinearLayout(this); strip.setOrientation(LinearLayout.VERTICAL);
        strip.setPadding(dp(12), dp(10), dp(12), dp(2)); strip.addView(player());
        root.addView(strip, new LinearLayout.LayoutParams(-1, -2));

        // ── the surah list ──
        ListView lv = new ListView(this); lv.setDivider(null); lv.setDividerHeight(dp(6));
        lv.setPadding(dp(12), dp(8), dp(12), dp(10)); lv.setClipToPadding(false);
        lv.setSelector(new ColorDrawable(0)); lv.setAdapter(rows = new SurahAdapter());
        // Zero height with weight 1 makes the list take exactly the height left over after the
        // header, player and bottom bar.
        root.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1)); // fills the space between the player and the bar
        root.addView(BottomBar.build(this, 1), new LinearLayout.LayoutParams(-1, -2)); // shared bottom bar, tab 1 active
        return root;
    }

    /** The AudioService player: title + reciter, position seek-bar with time and volume readout, the transport
     *  row, a volume fader and the continuous-vs-single mode toggle. */
    private View player() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        // cardBg must already be set by build(), which is why player() is only called from there.
        GradientDrawable cd = new GradientDrawable(); cd.setColor(cardBg); cd.setCornerRadius(dp(16)); cd.setStroke(dp(1), 0x66C9A24A);
        c.setBackground(cd);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2); cl.setMargins(0, 0, 0, dp(10)); c.setLayoutParams(cl);

        nowTitle = new TextView(this); nowTitle.setTextColor(night ? 0xFFE8CE8A : 0xFF3A0810); nowTitle.setTypeface(Brand.cairo(this, 700)); nowTitle.setTextSize(17); c.addView(nowTitle);
        nowSub = new TextView(this); nowSub.setTextColor(inkSoft); nowSub.setTypeface(Brand.naskh(this, 400)); nowSub.setTextSize(12);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, -2); sl.topMargin = dp(4); c.addView(nowSub, sl);

        // Position seek across the whole surah — drag to jump anywhere.
        posBar = new SeekBar(this); posBar.setMax(1000); LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-1, -2); pl.topMargin = dp(4); c.addView(posBar, pl);
        // The gold seek-bar tint, and bindSeek turns drags into seek commands.
        styleSeekBar(posBar); bindSeek(posBar);

        // time row + a live volume readout
        LinearLayout trow = new LinearLayout(this); trow.setOrientation(LinearLayout.HORIZONTAL);
        // The initial text shows zero time until the first broadcast supplies real values.
        timeTxt = new TextView(this); timeTxt.setText("٠:٠٠ / ٠:٠٠"); timeTxt.setTextColor(inkSoft); timeTxt.setTypeface(Brand.cairo(this, 400)); timeTxt.setTextSize(11); trow.addView(timeTxt, new LinearLayout.LayoutParams(0, -2, 1));
        volTxt = new TextView(this); volTxt.setText("الصوت"); volTxt.setTextColor(inkSoft); volTxt.setTypeface(Brand.cairo(this, 400)); volTxt.setTextSize(11); trow.addView(volTxt); c.addView(trow);

        // transport — −10 · prev · play/pause · next · +10. Prev & next step the current surah number.
        LinearLayout btns = new LinearLayout(this); btns.setOrientation(LinearLayout.HORIZONTAL); btns.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2); blp.topMargin = dp(8); c.addView(btns, blp);
        TextView rewindChip = skipChip("−" + Brand.ar(10)); btns.addView(rewindChip, new LinearLayout.LayoutParams(dp(42), dp(42)));
        // Jumps back 10 seconds from the locally known position; see seekBy for clamping.
        rewindChip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { seekBy(-10_000); } });
        ImageView prevBtn = circleIcon(R.drawable.ic_prev, 40, 11); LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(40), dp(40)); plp.setMargins(dp(6),0,0,0); btns.addView(prevBtn, plp);
        // Previous stops at surah 1. Pressing it on surah 1 computes max(1, 0) = 1 and restarts
        // that surah.
        prevBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { play(Math.max(1, curSurah - 1)); } });
        playBtn = new TextView(this); playBtn.setText("▶"); playBtn.setGravity(Gravity.CENTER); playBtn.setTextColor(0xFF2C0307); playBtn.setTypeface(Brand.cairo(this, 700)); playBtn.setTextSize(16);
        GradientDrawable pb = new GradientDrawable(); pb.setShape(GradientDrawable.OVAL); pb.setColor(0xFFC9A24A); playBtn.setBackground(pb);
        LinearLayout.LayoutParams pblp = new LinearLayout.LayoutParams(dp(52), dp(52)); pblp.setMargins(dp(12),0,dp(12),0); btns.addView(playBtn, pblp);
        // This one button either toggles an active surah or starts the current one.
        playBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent toggleIntent = new Intent(SurahListActivity.this, AudioService.class);
            // When the service already reports surah mode, a plain toggle pauses or resumes
            // without restarting.
            if (surahActive) { toggleIntent.putExtra("cmd", "toggle"); }
            else { toggleIntent.putExtra("cmd", "surah"); toggleIntent.putExtra("surah", Math.max(1, curSurah)); preparing = true; surahActive = true; paintNow(); }
            startService(toggleIntent);
        } });
        ImageView nextBtn = circleIcon(R.drawable.ic_next, 40, 11); LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(dp(40), dp(40)); nlp.setMargins(0,0,dp(6),0); btns.addView(nextBtn, nlp);
        // Next stops at surah 114; on 114 it computes min(114, 115) = 114 and replays it.
        nextBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { play(Math.min(114, curSurah + 1)); } });
        TextView forwardChip = skipChip("+" + Brand.ar(10)); btns.addView(forwardChip, new LinearLayout.LayoutParams(dp(42), dp(42)));
        forwardChip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { seekBy(10_000); } });
        btns.addView(new TextView(this), new LinearLayout.LayoutParams(0, 1, 1)); // spacer taking the remaining width

        // ── volume fader — under the buttons; each change is sent to the service ("volset"). ──
        volBar = new SeekBar(this); volBar.setMax(100); LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(-1, -2); vl.topMargin = dp(8); c.addView(volBar, vl);
        // The same gold tint is applied; bindVolume sets the initial level before it attaches the
        // listener.
        styleSeekBar(volBar); bindVolume(volBar);

        contChip = new TextView(this); contChip.setTypeface(Brand.cairo(this, 700)); contChip.setTextSize(12);
        contChip.setGravity(Gravity.CENTER); contChip.setPadding(dp(14), dp(9), dp(14), dp(9));
        LinearLayout.LayoutParams contLp = new LinearLayout.LayoutParams(-1, -2); contLp.topMargin = dp(10); c.addView(contChip, contLp);
        contChip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The new mode is persisted before paintNow runs, because paintNow reloads continuous
            // from Store and would otherwise undo the flip.
            continuous = !continuous; Store.setContinuous(SurahListActivity.this, continuous);
            // The "cont" command carries no value, only the command name.
            Intent i = new Intent(SurahListActivity.this, AudioService.class); i.putExtra("cmd", "cont"); startService(i); paintNow(); } });
        return c;
    }

    /** An icon-only round control chip, in the same disc style as the skip chips. */
    private ImageView circleIcon(int res, int sizeDp, int padDp) {
        // The gold colour filter tints the icon to match the skip chips' text.
        ImageView iv = new ImageView(this); iv.setImageResource(res); iv.setColorFilter(0xFFC9A24A);
        iv.setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp));
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
        // The background colour follows the theme, and the stroke is a translucent gold ring
        // shared with skipChip.
        g.setColor(night ? 0xFF1B1411 : 0xFF3A0810); g.setStroke(dp(1), 0xB3C9A24A);
        iv.setBackground(g); return iv;
    }

    /** Refresh the dropdown head label without rebuilding (called on resume and after a pick). */
    private void paintHead() { if (headSub != null) headSub.setText(Reciters.current(this).name + " — القرآن كاملًا سورًا"); }

    /** Animate the reciter dropdown open/closed with a short fade + slide. */
    private void toggleDrop() {
        // A null list means build() has not run, so there is nothing to animate.
        if (dropList == null) return;
        if (dropOpen) { closeDrop(); return; }
        // dropOpen is set before the animation starts, so a tap during the fade-in counts as open
        // and closes the list.
        dropOpen = true; dropList.setVisibility(View.VISIBLE);
        // Alpha and offset are reset before each open, so the list always slides down 6dp from the
        // same starting point even after an interrupted close.
        dropList.setAlpha(0f); dropList.setTranslationY(-dp(6));
        dropList.animate().alpha(1f).translationY(0f).setDuration(160).start();
    }
    /**
     * The list fades and slides up over 140 ms, then is hidden once the animation ends.
     */
    private void closeDrop() {
        if (dropList == null) return;
        // The flag is cleared immediately rather than at the end, so a toggle during the fade-out
        // reopens the list.
        dropOpen = false;
        // The end action hides the view only if it is still closed, so reopening during the
        // fade-out is not undone by a late GONE.
        dropList.animate().alpha(0f).translationY(-dp(6)).setDuration(140)
            .withEndAction(new Runnable() { @Override public void run() { if (dropList != null && !dropOpen) dropList.setVisibility(View.GONE); } }).start();
    }

    /** Switch the active reciter from the dropdown: persist it, tell a running audio service, and reset the
     *  player position. */
    private void pickReciter(Reciters.Reciter r) {
        // The list closes before any other work, even when the same reciter is chosen again.
        closeDrop();
        // The comparison is by object identity with the stored current reciter; choosing it again
        // only refreshes the label.
        if (r == Reciters.current(this)) { paintHead(); return; }
        // The reciter's index, not the object, is what Store persists and what the service
        // receives as recidx.
        int idx = Reciters.indexOf(r); Store.setReciter(this, idx);
        // The service is notified only when it is already running; otherwise it will read the
        // stored reciter when it starts.
        if (AudioService.running) { Intent an = new Intent(this, AudioService.class);
            an.putExtra("cmd", "reciter"); an.putExtra("recidx", idx); startService(an); }
        // The old reciter's timing no longer applies. Zeroing durMs makes the next drag end use
        // seekToPct, and seekBy starts again from 0.
        posMs = 0; durMs = 0; playing = false; preparing = false;
        if (posBar != null) posBar.setProgress(0);
        if (timeTxt != null) timeTxt.setText(clock(0) + " / " + clock(0));
        paintHead(); paintNow();
    }
    private void paintNow() {
        // Values below 1 are raised to 1 so the d.surah lookup always gets a one-based number.
        QuranData d = QuranData.get(this); if (curSurah < 1) curSurah = 1;
        // The rows are built again when the current surah changes, so the highlight follows it.
        if (rows != null && listed != curSurah) { listed = curSurah; rows.notifyDataSetChanged(); }
        nowTitle.setText("سورة " + d.surah(curSurah).name);
        // The subtitle shows the stored reciter followed by the surah's type and verse count from
        // QuranData.
        nowSub.setText(Reciters.current(this).name + " — " + d.surah(curSurah).type + " — " + Brand.ar(d.surah(curSurah).ayahs) + " آية");
        // preparing takes priority. The pause glyph needs both playing and surahActive, so
        // playback in another mode shows the play glyph.
        playBtn.setText(preparing ? "…" : (playing && surahActive) ? "❚❚" : "▶");
        // The flag is reloaded from Store on every repaint, overriding any value the broadcast
        // set.
        continuous = Store.continuous(this);
        contChip.setText(continuous ? "الاستمرار: مفعّل — هيكمّل للسورة اللي بعدها" : "الاستمرار: مقفول — هيقف في آخر السورة");
        GradientDrawable cc = new GradientDrawable(); cc.setCornerRadius(dp(14));
        // The on state is a solid gold fill; the off state is a theme-coloured fill with a thin
        // gold outline.
        cc.setColor(continuous ? 0xFFC9A24A : (night ? 0xFF1B1411 : 0xFF3A0810)); if (!continuous) cc.setStroke(dp(1), 0x66C9A24A);
        contChip.setBackground(cc);
        contChip.setTextColor(continuous ? 0xFF2C0307 : (night ? 0xFFE8CE8A : 0xFFF6EFE2));
    }

    /**
     * Used by prev, next and list taps. It persists the surah as the last one played and asks the
     * service to play it.
     */
    private void play(int n) { curSurah = n; Store.setLastSurah(this, n);
        // The repaint shows the new title at once, before the service replies.
        Intent i = new Intent(this, AudioService.class); i.putExtra("cmd", "surah"); i.putExtra("surah", n); startService(i); paintNow(); }

    /** Skip control — a sign + figure in a round chip. */
    private TextView skipChip(String figure) {
        TextView v = new TextView(this); v.setText(figure); v.setGravity(Gravity.CENTER);
        v.setTypeface(Brand.cairo(this, 700)); v.setTextSize(12); v.setTextColor(0xFFC9A24A);
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
        // Same disc style as circleIcon, with a different fill depending on the theme.
        g.setColor(night ? 0xFF1B1411 : 0xFF3A0810); g.setStroke(dp(1), 0xB3C9A24A); v.setBackground(g);
        return v;
    }
    /** Drag the scrubber to jump anywhere in the surah; a tap also jumps to that point */
    private void bindSeek(SeekBar b) { b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        // Programmatic setProgress calls from the receiver or seekTo have fromUser false and are
        // ignored here, so only real touches set dragging.
        @Override public void onProgressChanged(SeekBar s, int pr, boolean fromUser) { if (!fromUser) return; dragging = true;
            // The time preview is shown only when the duration is known. For example, progress 500
            // with durMs=300,000 previews 150,000 ms.
            if (durMs > 0) { long t = durMs * pr / 1000; timeTxt.setText(clock(t) + " / " + clock(durMs)); } }
        @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
        @Override public void onStopTrackingTouch(SeekBar s) { dragging = false;
            // Releasing the bar seeks by exact milliseconds when the duration is known; otherwise
            // it sends the raw 0–1000 progress as seekpct.
            if (durMs > 0) seekTo(durMs * s.getProgress() / 1000); else seekToPct(s.getProgress()); } }); }
    /**
     * The service receives the bar's 0–1000 progress value under the seekpct extra.
     */
    private void seekToPct(int pct) { Intent i = new Intent(this, AudioService.class); i.putExtra("cmd", "seekpct"); i.putExtra("seekpct", pct); startService(i); }
    /** Jump N ms within the current surah (negative = back). Clamps to a safe range. */
    private void seekBy(long deltaMs) { long t = posMs + deltaMs; if (t < 0) t = 0; if (durMs > 0 && t > durMs - 1000) t = Math.max(0, durMs - 1000); seekTo(t); }
    /** Jump the live player to an exact position in the current surah */
    private void seekTo(long ms) { if (ms < 0) return; posMs = ms;
        // The bar and time are updated locally using the same per-mille formula as the receiver,
        // so the UI moves without waiting for the service.
        if (durMs > 0) { posBar.setProgress((int) (Math.min(ms, durMs) * 1000 / durMs)); timeTxt.setText(clock(ms) + " / " + clock(durMs)); } else timeTxt.setText(clock(ms));
        Intent i = new Intent(this, AudioService.class); i.putExtra("cmd", "seek"); i.putExtra("seek", ms); startService(i); }

    /** Tint a seek bar gold, with a theme-dependent thumb */
    private void styleSeekBar(SeekBar b) { try {
        b.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFC9A24A));
        b.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0x55C9A24A));
        b.setThumbTintList(android.content.res.ColorStateList.valueOf(night ? 0xFFE8CE8A : 0xFF3A0810));
    } catch (Exception ignored) {} }
    /** The current music stream volume as a 0-100 percentage */
    private int volPercent() { try { AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Long arithmetic and a guard against a zero maximum. For example, cur=7 and max=15 give
        // 700/15 = 46. Any exception gives 0.
        return max > 0 ? (int) (cur * 100L / max) : 0; } catch (Exception e) { return 0; } }
    /** The volume fader: shows the level and sends each user change to the audio service. */
    private void bindVolume(SeekBar b) {
        // The level is set before the listener is attached, and setProgress is not from the user
        // anyway, so no volset is sent on build.
        b.setProgress(volPercent());
        b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags send volset, so slider updates from the observer or the receiver
            // never echo back to the service.
            @Override public void onProgressChanged(SeekBar s, int pct, boolean fromUser) { if (!fromUser) return;
                volTxt.setText("الصوت " + Brand.ar(pct) + "٪"); // live readout while tuning
                // A command is sent for every progress step during a drag, not just when the drag
                // ends.
                Intent i = new Intent(SurahListActivity.this, AudioService.class); i.putExtra("cmd", "volset"); i.putExtra("vol", pct); startService(i);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {} });
    }
    /** Mirror hardware volume keys / system setting changes into the slider in real time */
    private void watchVolume() { try {
        // The observer is created once and reused across resumes, so onPause unregisters the same
        // instance that was registered.
        if (volObs == null) volObs = new android.database.ContentObserver(ui) {
            // setProgress here is programmatic, so bindVolume's listener ignores it and no volset
            // is sent back.
            @Override public void onChange(boolean self) { if (volBar != null) volBar.setProgress(volPercent()); } };
        // Watches all of Settings.System, including descendant URIs, so any system setting change
        // triggers a volume re-read, not only volume changes.
        getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volObs);
    } catch (Exception ignored) {} }
    /**
     * The null check covers a pause that happens before watchVolume ever created the observer.
     */
    private void unwatchVolume() { try { if (volObs != null) getContentResolver().unregisterContentObserver(volObs); } catch (Exception ignored) {} }

    /** ms -> m:ss (Arabic-Indic digits) */
    private String clock(long ms) { long s = ms / 1000; return Brand.ar((int) (s / 60)) + ":" + (s % 60 < 10 ? "٠" : "") + Brand.ar((int) (s % 60)); }

    /** Rows for the 114 surahs from {@link QuranData}; the current surah is highlighted */
    private class SurahAdapter extends BaseAdapter {
        /**
         * The count is fixed at 114; positions are zero-based and surah numbers run from 1 to 114.
         */
        public int getCount() { return 114; }
        public Object getItem(int p) { return p + 1; }
        public long getItemId(int p) { return p + 1; }
        /**
         * Builds a new row on every call and reads curSurah at that moment to decide the
         * highlight.
         */
        public View getView(int p, View cv, ViewGroup pr) {
            QuranData d = QuranData.get(SurahListActivity.this); final int n = p + 1; QuranData.Surah s = d.surah(n);
            LinearLayout r = new LinearLayout(SurahListActivity.this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(dp(14), dp(12), dp(14), dp(12));
            // The row for the current surah gets a warmer fill and a stronger gold stroke than the
            // others.
            GradientDrawable rd = new GradientDrawable(); rd.setColor(n == curSurah ? (night ? 0xFF2A1A14 : 0xFFF3E7CC) : cardBg);
            rd.setCornerRadius(dp(14)); rd.setStroke(dp(1), n == curSurah ? 0x88C9A24A : 0x22C9A24A); r.setBackground(rd);

            TextView num = new TextView(SurahListActivity.this); num.setText(Brand.ar(s.n));
            num.setTextColor(0xFFC9A24A); num.setTypeface(Brand.cairo(SurahListActivity.this, 700)); num.setTextSize(13); num.setGravity(Gravity.CENTER);
            r.addView(num, new LinearLayout.LayoutParams(dp(34), dp(34)));

            LinearLayout mid = new LinearLayout(SurahListActivity.this); mid.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, -2, 1); ml.setMargins(dp(8), 0, 0, 0);
            TextView name = new TextView(SurahListActivity.this); name.setText("سورة " + s.name); name.setTextColor(ink); name.setTypeface(Brand.cairo(SurahListActivity.this, 700)); name.setTextSize(15);
            TextView meta = new TextView(SurahListActivity.this); meta.setText(s.type + " — " + Brand.ar(s.ayahs) + " آية");
            meta.setTextColor(inkSoft); meta.setTypeface(Brand.cairo(SurahListActivity.this, 400)); meta.setTextSize(11);
            mid.addView(name); mid.addView(meta); r.addView(mid, ml);

            ImageView playIcon = new ImageView(SurahListActivity.this); playIcon.setImageResource(R.drawable.ic_play); playIcon.setColorFilter(0xFFC9A24A);
            r.addView(playIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));

            // n is final per row, so each tap plays that row's surah through play(), which also
            // persists it.
            r.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { play(n); } });
            // Press is attached to each row as it is built, since rows are created after
            // onCreate's attachAll.
            Press.attachAll(r);
            return r;
        }
    }
}
