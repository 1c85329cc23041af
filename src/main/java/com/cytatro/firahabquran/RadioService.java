/*
 * Runs a live radio stream inside a foreground service. Commands arrive as start intents carrying
 * a CMD extra or through MediaSession callbacks, and both paths lead into beginPlay,
 * resumeInternal, pauseInternal or shutdown. beginPlay obtains a candidate URL list, and attempt
 * and play open one URL in a fresh MediaPlayer. Player errors, buffering stalls and a position
 * watchdog all feed retry, which backs off, moves to the next URL after two straight failures, and
 * finally gives up through fail. Fields are read and written on the main thread, and every state
 * change is broadcast by setState and shown by push.
 */
package com.cytatro.firahabquran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.net.URI;
import java.util.List;

/** محرك البث المباشر: MediaPlayer + MediaSession + فوكس الصوت + إعادة اتصال بتراجع مع تدوير العناوين */
public class RadioService extends Service {

    /**
     * Action of the status broadcast sent by sendState. EXTRA_STATE carries one of the ST_ codes
     * and EXTRA_MSG the display text, while CMD and EXTRA_T0 are read from incoming start intents.
     */
    public static final String ACTION = "com.cytatro.firahabquran.RADIO";
    public static final String CMD = "cmd";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_MSG = "msg";
    public static final String EXTRA_T0 = "t0";

    /**
     * Values of the CMD extra handled in onStartCommand; S_TOGGLE and S_STOP are also wired to the
     * notification buttons through cmdIntent.
     */
    public static final String S_PREPARE = "prepare";
    public static final String S_PLAY = "play";
    public static final String S_TOGGLE = "toggle";
    public static final String S_STOP = "stop";
    public static final String S_STATUS = "status";

    /**
     * Codes broadcast as EXTRA_STATE; push maps CONNECTING to PlaybackState BUFFERING, FAILED to
     * ERROR, and STOPPED to NONE.
     */
    public static final int ST_STOPPED = 0, ST_CONNECTING = 1, ST_PLAYING = 2, ST_PAUSED = 3, ST_FAILED = 4;

    private static final String CH = "firahab_radio";
    private static final int NID = 7302;
    /**
     * How long one buffering episode may last before stallCheck forces a reconnect; the timer is
     * armed on BUFFERING_START and cancelled on BUFFERING_END.
     */
    private static final long STALL_MS = 2000;
    private static final long SLOW_RETRY = 5000;
    /**
     * Retries 1 to MAX_ATTEMPTS use BACKOFF, clamped to its last entry: retry 1 waits 300 ms,
     * retry 2 waits 600 ms and retries 3 to 8 wait 1200 ms, which totals 8100 ms. Later retries
     * wait SLOW_RETRY until reconnects passes MAX_ATTEMPTS + MAX_SLOW, which is 44.
     */
    private static final int MAX_ATTEMPTS = 8;
    private static final long[] BACKOFF = {300, 600, 1200};
    private static final int MAX_SLOW = 36; // ~٣ دقائق محاولات بطيئة بعد المحاولات السريعة
    private static final int GAIN_MB = 1600; // ≈ +١٦دب — إعلاء صوت المكتبة اللي واطية

    private MediaPlayer player;
    private MediaSession session;
    private LoudnessEnhancer boost;
    private AudioManager am;
    private AudioFocusRequest focusReq;
    /** The listener registered below API 26, which abandonAudioFocus must name again. */
    private AudioManager.OnAudioFocusChangeListener focusCb;
    private Bitmap appIcon;

    /**
     * Candidate stream URLs and the index now being tried; retry advances candIdx modulo the list
     * size.
     */
    private List<String> cands;
    private int candIdx;
    /**
     * reconnects counts retries since the last successful prepare and selects the backoff delay.
     * failStreak counts failures since the last URL change and triggers rotation at 2. onPrepared
     * resets both.
     */
    private int reconnects;
    private int failStreak;
    /**
     * wantPlay means playback is requested, and paused marks a pause while wantPlay stays true.
     * prepared is set once prepareAsync finishes, and buffering holds between BUFFERING_START and
     * BUFFERING_END.
     */
    private boolean wantPlay, paused, prepared, buffering;
    private boolean noisyOn, focusHeld;
    private boolean resumeOnGain; // اتوقفنا مؤقتًا (تنبيه/مكالمة) → نرجّع أوتوماتيك لما الفوكس يرجع
    private String currentUrl = "";

    private int state = ST_STOPPED;
    private String msg = "";

    private long pressAt; // وقت الضغطة (SystemClock) — للوج زمن الاستجابة
    /**
     * When play began opening the source for a pending press; logStart uses it to split tap
     * latency from open latency, and it is zero when no press is pending.
     */
    private long openAt;
    /**
     * Last position seen by the watchdog and when it last changed; -1 makes the first reading
     * count as movement.
     */
    private long lastPos = -1, lastPosAt;

    /**
     * Timers, delayed retries and the candidate fetch hand-off all post here, so they run on the
     * main thread alongside commands and player callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** حارس تجمّد البفر: لو فضلنا بنحمّل أكتر من STALL_MS → إعادة اتصال */
    private final Runnable stallCheck = new Runnable() {
        @Override public void run() {
            // It does not reschedule itself. It fires once after each BUFFERING_START, and a pause
            // or stop in the meantime makes it return without acting.
            if (!wantPlay || paused) return;
            if (buffering) retry(false);
        }
    };
    /** حارس الجمود الخفي: لو المشغّل مش شغّال أو الموضع بطّل يتحرك → إعادة اتصال */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (!wantPlay || paused) return;
            // Before prepare completes there is nothing to check, so the tick only reschedules
            // itself.
            if (prepared && player != null) {
                boolean playing; int pos;
                try { playing = player.isPlaying(); } catch (Throwable t) { playing = false; }
                try { pos = player.getCurrentPosition(); } catch (Throwable t) { pos = -1; }
                if (!playing) { retry(false); return; }
                if (pos >= 0) {
                    // Example: the position stays at 60000 ms while ticks arrive every 4 s; the
                    // first tick more than 15 s after lastPosAt triggers a retry.
                    if (pos != lastPos) { lastPos = pos; lastPosAt = System.currentTimeMillis(); }
                    else if (System.currentTimeMillis() - lastPosAt > 15000) { retry(false); return; }
                }
            }
            // Reached only when no retry was started. While paused the watchdog stops, and
            // onPrepared or resumeInternal re-arm it.
            main.postDelayed(this, 4000);
        }
    };

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (i == null || !AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) return;
            // إزالة السماعة/البلوتوث → وقف مؤقت فوري (لا إعادة تلقائية)
            pauseInternal(false, "السماعة اتشالت — اضغط تشغيل لتكملة البث");
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        createChannel();
        // One session per service instance exposes play, pause and stop to media buttons and
        // system controls. Its callbacks mirror the S_PLAY and S_STOP branches of onStartCommand.
        session = new MediaSession(this, "FirahabRadio");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                // A prepared but paused player only needs start; any other state rebuilds from the
                // candidate list.
                if (state == ST_PAUSED && prepared && player != null) resumeInternal();
                else beginPlay();
            }
            @Override public void onPause() {
                pauseInternal(false, "متوقف مؤقتًا — اضغط تشغيل");
            }
            @Override public void onStop() { shutdown(); }
        });
        session.setActive(true);
        try {
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            // noisyOn records that registration succeeded, so onDestroy unregisters only in that
            // case.
            noisyOn = true;
        } catch (Throwable ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { // إعادة تشغيل الخدمة بعد ما النظام قتلها
            // wantPlay starts false in a new instance, so this path resumes only if an earlier
            // command in this same instance asked to play.
            if (wantPlay) beginPlay();
            else shutdown();
            return START_STICKY;
        }
        long t0 = intent.getLongExtra(EXTRA_T0, 0);
        // logStart subtracts t0 from SystemClock.elapsedRealtime, so senders must stamp it from
        // that clock. A missing extra leaves any earlier press time in place.
        if (t0 > 0) pressAt = t0;
        String cmd = intent.getStringExtra(CMD);
        if (S_PLAY.equals(cmd)) {
            if (state == ST_PAUSED && prepared && player != null) resumeInternal();
            else beginPlay();
        } else if (S_TOGGLE.equals(cmd)) {
            // Connecting counts as active, so a toggle during the first open pauses it; onPrepared
            // then parks the player in ST_PAUSED.
            if (state == ST_PLAYING || state == ST_CONNECTING) {
                pauseInternal(false, "متوقف مؤقتًا — اضغط تشغيل");
            } else if (state == ST_PAUSED && prepared && player != null) {
                resumeInternal();
            } else {
                beginPlay();
            }
        } else if (S_STOP.equals(cmd)) {
            shutdown();
        } else if (S_PREPARE.equals(cmd)) {
            prepareOnly();
        } else if (S_STATUS.equals(cmd)) {
            // Re-broadcasts the current state without changing anything.
            sendState();
        }
        return START_STICKY;
    }

    /** تجهيز مسبق: جلب العناوين وربط المشغّل بدون تشغيل */
    private void prepareOnly() {
        // Returns early when a player is already prepared or an open is in progress, so a prepare
        // never tears down live playback.
        if (prepared && player != null) return;
        if (state == ST_PLAYING || state == ST_CONNECTING) return;
        // With wantPlay false, onPrepared stops at ST_PAUSED instead of starting. push then meets
        // none of its startForeground conditions and only updates the session.
        wantPlay = false; paused = false; resumeOnGain = false; reconnects = 0;
        setState(ST_CONNECTING, "بنجهّز البث…");
        // Unlike beginPlay, this fetch runs on the calling thread.
        cands = Radio.candidates(this);
        candIdx = 0;
        attempt();
    }

    /** أول تشغيل — مسار السرعة: لو فيه عناوين متخزنة نبدأ فورًا بالجاهز، وإلا يجيبهم في ثريد منفصل */
    private void beginPlay() {
        // Resetting reconnects makes the first failure after a fresh start wait the shortest
        // backoff step.
        wantPlay = true; paused = false; resumeOnGain = false; reconnects = 0;
        setState(ST_CONNECTING, "بيفتح… ٠ ثانية");
        push();
        requestFocus();
        // A non-empty cached list starts the open at once; otherwise the list is fetched on a
        // worker thread and handed back through main.post.
        List<String> hot = Radio.cachedCandidates();
        if (hot != null && !hot.isEmpty()) {
            cands = hot; candIdx = 0;
            attempt();
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                final List<String> list = Radio.candidates(RadioService.this);
                main.post(new Runnable() { @Override public void run() {
                    // A stop or failure during the fetch clears wantPlay, so the result is
                    // dropped. A pause does not clear it, so the player still prepares and settles
                    // in ST_PAUSED.
                    if (!wantPlay) return;
                    cands = list;
                    candIdx = 0;
                    attempt();
                }});
            }
        }).start();
    }

    /** جرّب العنوان الحالي — ولو مفيش عناوين → فشل */
    private void attempt() {
        // An empty or missing list goes straight to ST_FAILED, with no retry.
        if (cands == null || candIdx >= cands.size()) {
            fail("البث مش راضي يفتح — جرّب تاني");
            return;
        }
        play(cands.get(candIdx));
    }

    /** تشغيل عنوان */
    private void play(final String url) {
        // Releasing first keeps at most one MediaPlayer in the field and silences the old player's
        // listeners.
        releasePlayer();
        prepared = false; buffering = false;
        main.removeCallbacks(stallCheck);
        currentUrl = url;
        // openAt is stamped only while a press is pending, so logStart can report how long this
        // source took to open.
        if (pressAt > 0) openAt = SystemClock.elapsedRealtime();
        lastPos = -1; lastPosAt = System.currentTimeMillis();
        // reconnects is 0 only on a first open, so the message tells opening apart from
        // reconnecting.
        setState(ST_CONNECTING, reconnects == 0 ? "بيفتح… ٠ ثانية" : "الاتصال قطع — بنعيد الاتصال…");
        push();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            try { player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK); } catch (Throwable ignored) {}
            try { player.setVolume(1f, 1f); } catch (Throwable ignored) {}
            try { // إعلاء صوت المكتبة اللي واطية
                // The enhancer attaches to this player's audio session. If creating it throws,
                // boost stays null and playback continues without the gain.
                boost = new LoudnessEnhancer(player.getAudioSessionId());
                boost.setTargetGain(GAIN_MB);
                boost.setEnabled(true);
            } catch (Throwable t) { boost = null; }
            player.setDataSource(url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // A successful prepare clears both counters, so the next failure again waits
                    // 300 ms and stays on the same URL. The working URL is also passed to
                    // Radio.setLastGood.
                    prepared = true; reconnects = 0; failStreak = 0; Radio.setLastGood(RadioService.this, url); lastPosAt = System.currentTimeMillis();
                    if (!wantPlay || paused) { // باوزة أثناء التجهيز: جهزنا ووقفنا
                        setState(ST_PAUSED, "جاهز — اضغط تشغيل");
                    } else {
                        try { mp.start(); } catch (Throwable ignored) {}
                        logStart();
                        setState(ST_PLAYING, "بث مباشر — القاهرة");
                    }
                    main.removeCallbacks(watchdog);
                    // The watchdog is armed in both branches, but it returns without rescheduling
                    // while paused or not wanted.
                    main.postDelayed(watchdog, 4000);
                    push();
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Each buffering start re-arms stallCheck, so it fires STALL_MS after the
                    // latest start unless BUFFERING_END arrives first. sendMsg changes only the
                    // text, not the state code.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        buffering = true;
                        if (state == ST_PLAYING) sendMsg("بيحمّل…");
                        main.removeCallbacks(stallCheck);
                        main.postDelayed(stallCheck, STALL_MS);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        buffering = false;
                        main.removeCallbacks(stallCheck);
                        if (state == ST_PLAYING) sendMsg("بث مباشر — القاهرة");
                    }
                    return false;
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int w, int e) {
                    retry(false);
                    // Returning true marks the error as handled, which stops MediaPlayer from also
                    // calling the completion listener.
                    return true;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    if (wantPlay && !paused) retry(false); // بث مستمر لا يُفترض أن ينتهي
                }
            });
            // Preparation runs asynchronously; the outcome arrives through the prepared or error
            // listener above.
            player.prepareAsync();
        } catch (Throwable t) {
            // Setup failures, such as a rejected data source, enter the same retry path as runtime
            // errors.
            retry(false);
        }
    }

    /** إعادة اتصال بتراجع (سريع ثم بطيء) — مع تدوير العنوان */
    private void retry(boolean immediately) {
        // Both timers are cancelled and the player is dropped before any decision, so neither
        // timer fires against the released player.
        main.removeCallbacks(watchdog);
        main.removeCallbacks(stallCheck);
        releasePlayer();
        prepared = false; buffering = false;
        // A failure while paused or not wanted ends in ST_PAUSED rather than a reconnect.
        if (!wantPlay || paused) {
            setState(ST_PAUSED, "متوقف مؤقتًا — اضغط تشغيل");
            push();
            return;
        }
        if (cands == null || cands.isEmpty()) { beginPlay(); return; }
        reconnects++;
        failStreak++;
        // Example: when reconnects reaches 45 it exceeds 8 + 36 and ends in fail. With no
        // successful prepare in between, that comes after about 8.1 s of fast waits and 180 s of
        // slow waits.
        if (reconnects > MAX_ATTEMPTS + MAX_SLOW) {
            fail("البث مش راضي يفتح — اضغط تشغيل لما النت يرجع");
            return;
        }
        // Example with three URLs: failures 2, 4 and 6 move candIdx from 0 to 1, then 2, then back
        // to 0, so each URL gets two tries per lap.
        if (failStreak >= 2) { // فشلتين متتاليتين — جرّب العنوان التالي، وابدأ العدّ من جديد
            failStreak = 0;
            candIdx = (candIdx + 1) % cands.size();
        }
        long delay;
        if (immediately) delay = 0;
        else if (reconnects <= MAX_ATTEMPTS) delay = BACKOFF[Math.min(reconnects - 1, BACKOFF.length - 1)];
        else delay = SLOW_RETRY;
        setState(ST_CONNECTING, "إعادة الاتصال…");
        push();
        main.postDelayed(new Runnable() {
            @Override public void run() {
                // Rechecked when the timer fires, because a pause or stop may have happened during
                // the delay. The bounds check resets the index if it no longer fits cands.
                if (!wantPlay || paused) return;
                if (cands == null || cands.isEmpty()) { beginPlay(); return; }
                if (candIdx >= cands.size()) candIdx = 0;
                play(cands.get(candIdx));
            }
        }, delay);
    }

    /**
     * Unlike shutdown, this keeps the service in the foreground. push sees ST_FAILED and keeps a
     * notification showing the error with a play action.
     */
    private void fail(String m) {
        main.removeCallbacks(watchdog);
        releasePlayer();
        prepared = false; wantPlay = false;
        setState(ST_FAILED, m);
        abandonFocus();
        push();
    }

    /** وقف مؤقت — resumeOnFocus: لما الفوكس يرجع للإذاعة نشغّل أوتوماتيك */
    private void pauseInternal(boolean resumeOnFocus, String m) {
        // The player stays prepared so resumeInternal can call start without reopening, and
        // wantPlay is left true.
        paused = true;
        resumeOnGain = resumeOnFocus;
        if (player != null) { try { if (player.isPlaying()) player.pause(); } catch (Throwable ignored) {} }
        main.removeCallbacks(watchdog);
        // An existing failure message is not overwritten by the pause.
        if (state != ST_FAILED) setState(ST_PAUSED, m);
        // On a transient loss, focus is kept so that AUDIOFOCUS_GAIN can arrive and resume
        // playback. Every other pause gives focus back.
        if (!resumeOnFocus) abandonFocus();
        push();
    }

    /** استئناف — نطلب الفوكس من جديد، ولو المشغّل مش جاهز نبدأ من الأول */
    private void resumeInternal() {
        paused = false;
        resumeOnGain = false;
        wantPlay = true;
        reconnects = 0;
        // A prepared player only needs start. If start throws, execution falls through to
        // beginPlay, which reopens the stream.
        if (prepared && player != null) {
            try {
                player.start();
                requestFocus();
                logStart();
                setState(ST_PLAYING, "بث مباشر — القاهرة");
                lastPosAt = System.currentTimeMillis();
                main.removeCallbacks(watchdog);
                main.postDelayed(watchdog, 4000);
                push();
                return;
            } catch (Throwable ignored) {}
        }
        beginPlay();
    }

    /** إيقاف كامل + إنهاء الخدمة */
    private void shutdown() {
        // Clears the play flags, the counters and the candidate list, so the next play starts from
        // a freshly obtained list.
        wantPlay = false; paused = false; resumeOnGain = false;
        main.removeCallbacks(watchdog);
        releasePlayer();
        prepared = false; cands = null; candIdx = 0; reconnects = 0; currentUrl = "";
        abandonFocus();
        setState(ST_STOPPED, "");
        push();
        // The broadcast and push happen before leaving the foreground, so listeners see
        // ST_STOPPED. stopSelf then leads to onDestroy, which releases the session and the
        // receiver.
        stopForegroundCompat();
        stopSelf();
    }

    private void releasePlayer() {
        try {
            // The enhancer is released before the player it is attached to. Each call is wrapped
            // separately so that one failure does not skip the rest.
            if (boost != null) { try { boost.setEnabled(false); } catch (Throwable ignored) {} try { boost.release(); } catch (Throwable ignored) {} boost = null; }
        } catch (Throwable ignored) {}
        try {
            if (player != null) {
                try { player.reset(); } catch (Throwable ignored) {}
                try { player.release(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
        } finally {
            // Nulling the field in finally means later code never touches a released player.
            player = null;
        }
    }

    // ─── فوكس الصوت ───
    private void requestFocus() {
        // focusHeld prevents stacked requests; abandonFocus clears it, and so does a permanent
        // focus loss.
        if (focusHeld || am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // The request is built once and reused, so abandonAudioFocusRequest receives the
                // same instance that was granted.
                if (focusReq == null) {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attrs)
                            .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                                @Override public void onAudioFocusChange(int c) { onFocus(c); }
                            })
                            .build();
                }
                // A denied request leaves focusHeld false, and playback still goes ahead.
                focusHeld = (am.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            } else {
                focusHeld = (am.requestAudioFocus(focusCb = new AudioManager.OnAudioFocusChangeListener() {
                    @Override public void onAudioFocusChange(int c) { onFocus(c); }
                }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
        } catch (Throwable ignored) {}
    }

    /** تغيّر الفوكس: خسارة مؤقتة → وقف مع رجوع أوتوماتيك، تخفيض → ٢٥٪، رجوع → صوت كامل، خسارة دائمة → وقف */
    private void onFocus(int change) {
        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pauseInternal(true, "وقف مؤقتًا — صوت تاني شغّال");
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking lowers the volume to a quarter without pausing; the GAIN branch restores
            // full volume.
            try { if (player != null) player.setVolume(0.25f, 0.25f); } catch (Throwable ignored) {}
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            try { if (player != null) player.setVolume(1f, 1f); } catch (Throwable ignored) {}
            // Only a pause caused by a transient loss resumes here; user and headphone-removal
            // pauses leave resumeOnGain false.
            if (resumeOnGain && state == ST_PAUSED) resumeInternal();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            // Clearing focusHeld first turns the abandonFocus call inside pauseInternal into an
            // early return.
            focusHeld = false; // خسارة دائمة للفوكس — وقف بدون رجوع أوتوماتيك
            pauseInternal(false, "وقف مؤقتًا — اضغط تشغيل");
        }
    }

    private void abandonFocus() {
        if (!focusHeld || am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (focusReq != null) am.abandonAudioFocusRequest(focusReq);
                else am.abandonAudioFocus(null);
            } else {
                am.abandonAudioFocus(focusCb);
            }
        } catch (Throwable ignored) {}
        focusHeld = false;
    }

    // ─── إشعار / واجهة دايمة ───
    private void createChannel() {
        // Notification channels exist only from API 26; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CH,
                    "إذاعة القرآن الكريم", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    /**
     * Callers pass distinct request codes, 1 for toggle and 2 for stop. PendingIntents for the
     * same service that differ only in extras would otherwise be merged, and FLAG_UPDATE_CURRENT
     * would overwrite the command.
     */
    private android.app.PendingIntent cmdIntent(String command, int code) {
        Intent i = new Intent(this, RadioService.class);
        i.putExtra(CMD, command);
        return PendingIntent.getService(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(boolean full) {
        // An empty msg falls back to a default text for the state; ST_PLAYING always shows its own
        // fixed text.
        String text = state == ST_PLAYING ? "شغّال — بث مباشر من القاهرة"
                : state == ST_CONNECTING ? (msg.length() > 0 ? msg : "بيفتح البث…")
                : state == ST_FAILED ? (msg.length() > 0 ? msg : "البث مش راضي يفتح — جرّب تاني")
                : state == ST_PAUSED ? (msg.length() > 0 ? msg : "متوقف مؤقتًا — اضغط تشغيل")
                : "متوقف";

        Intent open = new Intent(this, RadioActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        android.app.PendingIntent openPi = android.app.PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Playing and connecting count as active, which makes the notification ongoing and its
        // first action show pause instead of play. That action always sends S_TOGGLE, and
        // onStartCommand resolves it against the current state.
        boolean active = (state == ST_PLAYING || state == ST_CONNECTING);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH)
                : new Notification.Builder(this);
        b.setContentTitle("إذاعة القرآن الكريم")
                .setContentText(text)
                .setSmallIcon(Dhikr.smallIcon())
                .setContentIntent(openPi)
                .setOngoing(active)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setPriority(Notification.PRIORITY_LOW)
                .addAction(new Notification.Action.Builder(
                        active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        active ? "إيقاف مؤقت" : "تشغيل", cmdIntent(S_TOGGLE, 1)).build())
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel, "إيقاف", cmdIntent(S_STOP, 2)).build());
        // MediaStyle with compact index 0 keeps the toggle visible when collapsed. full is false
        // when no player is prepared and the state is connecting, failed or stopped.
        if (full && session != null) {
            try {
                b.setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0));
                session.setSessionActivity(openPi);
            } catch (Throwable ignored) {}
        }
        if (full) {
            Bitmap ic = appIcon();
            if (ic != null) b.setLargeIcon(ic);
        }
        return b.build();
    }

    private Bitmap appIcon() {
        // Decoded once and cached; a failed decode leaves the field null, so the next call tries
        // again.
        if (appIcon == null) {
            try { appIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher); }
            catch (Throwable ignored) {}
        }
        return appIcon;
    }

    private void logStart() {
        // Only the first start after a stamped press is logged, because pressAt and openAt are
        // cleared at the end.
        if (pressAt <= 0) return;
        long now = SystemClock.elapsedRealtime();
        long tap = now - pressAt;
        // Example: a press at 10000, an open at 10400 and first audio at 11200 give a tap time of
        // 1200 ms and an open time of 800 ms. When openAt is 0, as when resuming a prepared
        // player, the other label is used instead.
        long open = openAt > 0 ? now - openAt : -1;
        String host = currentUrl != null ? currentUrl : "?";
        try {
            // Only the host is logged when the URL parses; otherwise the full URL string is kept.
            URI u = new URI(host);
            if (u.getHost() != null) host = u.getHost();
        } catch (Throwable ignored) {}
        Crash.mark(this, "radio: ضغط→أول صوت " + tap + "ms"
                + (open >= 0 ? " (فتح المصدر " + open + "ms)" : " (مسخّن)")
                + " — " + host);
        pressAt = 0; openAt = 0;
    }

    private void push() {
        // full requires a prepared player or a playing or paused state; it controls the
        // MediaStyle, the large icon and the session metadata.
        boolean full = prepared || state == ST_PLAYING || state == ST_PAUSED;
        // The service enters the foreground while play is wanted, while playing and after a
        // failure; a bare prepare stays out of it.
        if (wantPlay || state == ST_PLAYING || state == ST_FAILED) {
            try { startForeground(NID, buildNotification(full)); } catch (Throwable ignored) {}
        }
        // The playback state follows every state; the metadata only a full player.
        if (session != null) {
            try {
                if (full) session.setMetadata(new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, "إذاعة القرآن الكريم")
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, "بث مباشر من القاهرة")
                        .build());
                // STATE_NONE remains for ST_STOPPED.
                int ps = PlaybackState.STATE_NONE;
                if (state == ST_PLAYING) ps = PlaybackState.STATE_PLAYING;
                else if (state == ST_CONNECTING) ps = PlaybackState.STATE_BUFFERING;
                else if (state == ST_PAUSED) ps = PlaybackState.STATE_PAUSED;
                else if (state == ST_FAILED) ps = PlaybackState.STATE_ERROR;
                // The same actions are advertised in every state; playback speed is 1 only while
                // playing.
                session.setPlaybackState(new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP)
                        .setState(ps, PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                                state == ST_PLAYING ? 1f : 0f)
                        .build());
            } catch (Throwable ignored) {}
        }
    }

    private void stopForegroundCompat() {
        try {
            // STOP_FOREGROUND_REMOVE also takes the notification away.
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Throwable ignored) {}
    }

    /**
     * Every state change is broadcast at once; the notification and session are refreshed only
     * where callers also call push.
     */
    private void setState(int s, String m) {
        state = s;
        msg = m != null ? m : "";
        sendState();
    }

    /**
     * Changes the text for the current state and broadcasts it; the state code and the
     * notification stay as they are.
     */
    private void sendMsg(String m) {
        msg = m != null ? m : "";
        sendState();
    }

    private void sendState() {
        try {
            Intent b = new Intent(ACTION);
            // setPackage limits delivery to receivers inside this app.
            b.setPackage(getPackageName());
            b.putExtra(EXTRA_STATE, state);
            b.putExtra(EXTRA_MSG, msg);
            sendBroadcast(b);
        } catch (Throwable ignored) {}
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // البث مستقل عن الأكتيفتي — التاسك المسحوب ميوقفشي الإذاعة
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Releases what onCreate, play and requestFocus acquired; the session is deactivated
        // before it is released.
        main.removeCallbacks(watchdog);
        releasePlayer();
        abandonFocus();
        if (noisyOn) { try { unregisterReceiver(noisy); } catch (Throwable ignored) {} noisyOn = false; }
        if (session != null) {
            try { session.setActive(false); session.release(); } catch (Throwable ignored) {}
            session = null;
        }
        stopForegroundCompat();
    }

    /**
     * Binding is not supported; the service is driven only by start intents and its media session.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
