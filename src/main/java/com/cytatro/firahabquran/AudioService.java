/*
 * Recites with one MediaPlayer the chosen reciter's per-ayah files (Reciters.current, url(surah,
 * ayah)) in order: the ayahs of a mushaf page (mode 0, "play" from the reader and the audio
 * library) or of a whole surah (mode 1, "surah" from the surah list). Screens drive it only by
 * start intents with a "cmd" extra and read its state from the AUDIO broadcast that send() makes
 * after every change and each second while playing. At the end of a page it turns to the next
 * page when the caller asked for autoturn; at the end of a surah it goes on to the next one when
 * Store.continuous is set; Store.repeat replays the page or surah instead. An ayah's file is
 * streamed on its first play and kept on the device, and its kept copy plays from then on.
 * Everything but that keeping runs on the main thread.
 */
package com.cytatro.firahabquran;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cytatro.firahabquran.mushaf.Reciters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioService extends Service {
    public static final String ACTION = "com.cytatro.firahabquran.AUDIO";
    /** True from onCreate to onDestroy; the surah list asks for status only while it is set. */
    public static boolean running;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private MediaPlayer mp;
    /**
     * The ayahs being recited as {surah, ayah}, and the index of the current one. mode is 0 for a
     * page and 1 for a surah.
     */
    private final List<int[]> list = new ArrayList<>();
    private int mode, page = 1, surah = 1, track;
    /**
     * want is the user's wish to hear, ready is set once the current file is prepared. Playing is
     * both, preparing is want without ready.
     */
    private boolean want, ready, autoturn;
    /**
     * In surah mode, the estimated position in the surah where the current ayah starts; the
     * surah's length comes from SurahDur.
     */
    private long base;
    private String err;

    /** Re-broadcasts the moving position once a second while the player runs. */
    private final Runnable tick = new Runnable() { public void run() { send(); if (want && ready) ui.postDelayed(this, 1000); } };

    @Override public void onCreate() { super.onCreate(); running = true; }
    @Override public void onDestroy() { running = false; ui.removeCallbacks(tick); release(); super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        String cmd = i == null ? null : i.getStringExtra("cmd");
        if ("play".equals(cmd)) { mode = 0; autoturn = i.getBooleanExtra("autoturn", autoturn); startPage(i.getIntExtra("page", page), i.getIntExtra("track", 0)); }
        else if ("surah".equals(cmd)) startSurah(i.getIntExtra("surah", surah));
        else if ("pause".equals(cmd)) pause();
        else if ("toggle".equals(cmd)) { if (want) pause(); else resume(); }
        // The caller has already stored the new reciter; the current ayah starts again in its voice,
        // at once while playing, else at the next play, which finds no player to resume.
        else if ("reciter".equals(cmd)) { if (want) playTrack(track); else release(); }
        else if ("seek".equals(cmd)) seek(i.getLongExtra("seek", 0));
        else if ("seekpct".equals(cmd)) seek(duration() * i.getIntExtra("seekpct", 0) / 1000);
        else if ("volset".equals(cmd)) { AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, i.getIntExtra("vol", 0) * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0); }
        // "status", "repeat" and "cont" only report: repeat and continuous are read from Store
        // when a page or surah ends.
        send();
        return START_NOT_STICKY;
    }

    private void startPage(int p, int t) {
        page = Math.max(1, Math.min(Pages.COUNT, p)); list.clear();
        for (Quran.Item it : Quran.pageItems(this, page)) if (!it.surahHead) list.add(new int[] { it.surah, it.ayah });
        playTrack(Math.max(0, Math.min(t, list.size() - 1)));
    }
    private void startSurah(int s) {
        mode = 1; autoturn = false; surah = Math.max(1, Math.min(114, s)); list.clear(); base = 0;
        int n = QuranData.get(this).surah(surah).ayahs;
        for (int a = 1; a <= n; a++) list.add(new int[] { surah, a });
        playTrack(0);
    }

    /** Opens ayah k of the list in a fresh player and starts it once prepared. */
    private void playTrack(int k) {
        release(); track = k; want = true; ready = false;
        if (list.isEmpty()) { want = false; return; }
        int[] sa = list.get(k);
        final String url = Reciters.current(this).url(sa[0], sa[1]); final File kept = kept(url);
        mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { public void onPrepared(MediaPlayer m) {
            ready = true; if (!kept.exists()) keep(url, kept); if (want) { m.start(); ui.removeCallbacks(tick); ui.post(tick); } else send(); } });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { next(); } });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() { public boolean onError(MediaPlayer m, int w, int e) { fail(); return true; } });
        try { mp.setDataSource(kept.exists() ? kept.getPath() : url); mp.prepareAsync(); } catch (Exception e) { fail(); }
    }

    /** Where an ayah's file is kept after its first play: "ayat" plus its address's path, a folder per reciter. */
    private File kept(String url) { return new File(getFilesDir(), "ayat" + Uri.parse(url).getPath()); }
    /** Fetches the file again on a worker thread, as Adhan.save keeps a recording, never partial. */
    private static void keep(final String url, final File dest) {
        new Thread(new Runnable() { public void run() {
            dest.getParentFile().mkdirs();
            try { Adhan.save(url, dest); } catch (Exception ignored) {}
        }}).start();
    }

    /** One ayah ended: the next one, else repeat, next page or surah, or stop. */
    private void next() {
        if (mode == 1) base += mp.getDuration();
        if (track + 1 < list.size()) { playTrack(track + 1); return; }
        if (Store.repeat(this)) { base = 0; playTrack(0); }
        else if (mode == 0 && autoturn && page < Pages.COUNT) startPage(page + 1, 0);
        else if (mode == 1 && Store.continuous(this) && surah < 114) startSurah(surah + 1);
        else { release(); want = false; track = 0; base = 0; }
        send();
    }

    private void fail() { release(); want = false; err = "\u062a\u0639\u0630\u0651\u0631 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0644\u0627\u0648\u0629"; send(); }
    private void pause() { want = false; if (ready && mp.isPlaying()) mp.pause(); }
    /** Resumes a paused player, or opens the current ayah again after an end or an error. */
    private void resume() { if (ready) { want = true; mp.start(); ui.removeCallbacks(tick); ui.post(tick); } else if (mp == null) playTrack(track); }
    private void release() { if (mp != null) { mp.release(); mp = null; } ready = false; }

    /**
     * Seeks within the current ayah when ms falls inside it. In surah mode a point outside it
     * opens the ayah at the same fraction of the surah, which is then taken to start at ms.
     */
    private void seek(long ms) {
        long off = mode == 1 ? ms - base : ms;
        if (ready && off >= 0 && off < mp.getDuration()) { mp.seekTo((int) off); return; }
        if (mode == 1 && !list.isEmpty()) { base = ms; playTrack((int) Math.max(0, Math.min(list.size() - 1, ms * list.size() / duration()))); }
    }
    private long position() { long p = ready ? mp.getCurrentPosition() : 0; return mode == 1 ? base + p : p; }
    private long duration() { return mode == 1 ? SurahDur.ms(surah) : ready ? mp.getDuration() : 0; }

    /** Broadcasts the whole state inside the app; page and track only in page mode, surah only in surah mode. */
    private void send() {
        Intent b = new Intent(ACTION).setPackage(getPackageName());
        b.putExtra("playing", want && ready).putExtra("prep", want && !ready).putExtra("mode", mode).putExtra("cont", Store.continuous(this));
        if (mode == 1) b.putExtra("surah", surah); else b.putExtra("page", page).putExtra("track", track).putExtra("autoturn", autoturn);
        if (ready || mode == 1) b.putExtra("pos", position()).putExtra("dur", duration());
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE); int mx = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        b.putExtra("vol", mx > 0 ? (int) (100L * am.getStreamVolume(AudioManager.STREAM_MUSIC) / mx) : 0);
        if (err != null) { b.putExtra("err", err); err = null; }
        sendBroadcast(b);
    }
}
