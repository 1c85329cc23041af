/*
 * Displays one of the mushaf's 604 pages, either as a scanned page image or as a justified text
 * rendering, and starts recitation of that page from it. start() reads the theme and the starting
 * page and builds the view tree with build(). showPage() then picks a path. Text mode fills
 * pageCol through buildPage() and fitPage(). Image mode goes loadCurrent() → Pages.ensure →
 * decodeAsync() → syncLayer(), which places tappable ayah rectangles in an AyahLayer over the
 * image. Page changes through flip(), instant() and goTo() update the page field, save it with
 * Store.setLastPage and prefetch neighbours into the static bitmap caches. Audio is driven by
 * intents to AudioService; state comes back through the audioRx broadcast receiver, registered in
 * onResume and removed in onPause.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.cytatro.firahabquran.mushaf.Brand;
import com.cytatro.firahabquran.mushaf.Reciters;

/**
 * القارئ على أساس الصفحة — كل صفحة من 604 صورة مستقلة.
 * تصفّح سريع مع نسخة مصغّرة بالخلفية + دقة كاملة عند العرض (تفادي OOM) +
 * كاش (الحالية/مجاوراتها) + معالجة أخطاء تعرض رسالة بدل الإغلاق.
 */
public class ReaderActivity extends Activity {

    /**
     * Full-resolution page bitmaps keyed by page number. The cache is static, so it outlives a
     * recreate() on this activity within the process. Its budget is 24 MiB of pixel bytes, not a
     * count of entries.
     */
    private static final LruCache<Integer, Bitmap> CACHE = new LruCache<Integer, Bitmap>(24 * 1024 * 1024) {
        // Each entry is weighed by its pixel bytes. For example, a 1000×1600 ARGB_8888 page is
        // 6,400,000 bytes, so three such pages fit in 25,165,824 bytes and a fourth evicts the
        // least recently used one.
        @Override protected int sizeOf(Integer k, Bitmap b) { return b.getByteCount(); }
    };
    // نسخ مصغّرة صغيرة للتصفّح السريع (تقلّل ضغط الذاكرة وتمنع OOM عند الانتقال المتكرر)
    private static final LruCache<Integer, Bitmap> THUMBS = new LruCache<Integer, Bitmap>(16 * 1024 * 1024) {
        // Thumbnails are decoded with inSampleSize 2, which halves each side. The same 1000×1600
        // page becomes 500×800, or 1,600,000 bytes, so about ten fit in the 16 MiB budget.
        @Override protected int sizeOf(Integer k, Bitmap b) { return b.getByteCount(); }
    };
    /**
     * Remembers which theme (0 light, 1 night) the static caches were filled under. The initial -1
     * matches neither value, so the first start() in a process evicts both caches, which is
     * harmless when they are empty.
     */
    private static int cacheTheme = -1;

    /**
     * Each of red, green and blue becomes a constant minus the luma 0.30R+0.59G+0.11B, which turns
     * dark ink light and a light background dark. A white pixel (255,255,255) maps to (0,0,0) and
     * becomes black. A black pixel maps to (255,246,231), a warm off-white. Alpha is passed
     * through unchanged.
     */
    private static final ColorMatrix NIGHT_MATRIX = new ColorMatrix(new float[] {
            -0.30f,-0.59f,-0.11f,0,255,
            -0.30f,-0.59f,-0.11f,0,246,
            -0.30f,-0.59f,-0.11f,0,231,
            0,0,0,1,0 });

    private static final String[] THEME_NAMES = { "\u0623\u0628\u064a\u0636", "\u0623\u0633\u0648\u062f" };
    /**
     * Parsed ayah_bands.json, loaded lazily by ayatOf and shared by every instance. Each key is a
     * page number as a string; its object holds "ayat", "box" and optionally "cal".
     */
    private static JSONObject BANDS;

    /**
     * Current page, 1..604. Nearly every helper reads this field instead of taking the page as an
     * argument, so async callbacks compare against it to drop stale results.
     */
    private int page = 1;
    /**
     * lineFallback is set by computeGeometry when the page had no band data and evenly stacked
     * rows were made up instead; updateDiag shows it. firstResume lets the first onResume skip the
     * page re-check that later resumes do.
     */
    private boolean night, textMode, firstResume = true, lineFallback;
    private int ptheme;
    /**
     * Index into curS/curA of the highlighted ayah, or -1 for none. The layer's onSizeChanged
     * reads it to redraw the frame after the rectangles are rebuilt.
     */
    private int selAyah = -1;

    private FrameLayout stage, loadBox;
    /**
     * imgA is the visible page; imgB exists only to slide in during flip(). At the end of the
     * slide the two references are swapped, so code must not keep a reference to either view
     * across a flip.
     */
    private ImageView imgA, imgB;
    private AyahLayer ayahLayer;
    private TextView diagBadge;
    private TextView loadText, retryBtn; private ProgressBar loadSpin;
    private ScrollView pageScroll; private LinearLayout pageCol;
    private GestureDetector gestures; private ScaleGestureDetector zoom;

    /**
     * animating blocks a second flip() while the 220 ms slide runs. barsShown is toggled by a
     * single tap.
     */
    private LinearLayout topBar, bottomBar, zoomBox; private boolean barsShown = true, animating = false;
    private ImageView markBtn, nightBtn, playBtn, repeatBtn;
    private TextView pageBtn, recBtn;
    private ProgressBar audioBar; private TextView timeTxt; private SeekBar volBar;
    /**
     * audioPlaying and audioPreparing are set only from audioRx broadcasts. The play button uses
     * them to choose between sending "pause" and sending "play".
     */
    private boolean audioPlaying, audioPreparing; private ContentObserver volObs;
    private TextView headTitle, headSub; private Handler ui;
    /**
     * Detected text box per page image, keyed pg*2 plus 1 for night. For example, page 10 in night
     * mode uses key 21. The map belongs to this activity instance, so it is rebuilt after
     * recreate().
     */
    private final HashMap<Integer, int[]> inkBoxes = new HashMap<>();


    /**
     * Any Throwable from start() is caught so the screen shows a message instead of closing. If
     * the failure came before build() had created pageCol, build() is attempted once more, because
     * showError() does nothing without pageCol.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        ui = new Handler(Looper.getMainLooper());
        // A recreate (theme or marks switch) stays on the page shown, which onPause has saved.
        if (s != null) getIntent().removeExtra("page");
        try {
            start();
        } catch (Throwable t) {
            try { if (pageCol == null) setContentView(build()); } catch (Throwable ignored) {}
            showError(t);
        }
    }

    /**
     * curS and curA are parallel arrays of surah and ayah numbers in page order. Each curRects
     * entry is {x0, y0, x1, y1, k}, where k indexes into curS/curA. computeGeometry fills all
     * three together.
     */
    private int[] curS = new int[0], curA = new int[0]; private final java.util.ArrayList<float[]> curRects = new java.util.ArrayList<float[]>();
    /**
     * Both are null whenever the page has no band data. The layer then uses the made-up row
     * geometry, and without cal it maps through the detected ink box.
     */
    private float[] geoBox, cal; // صندوق الرسم للصفحة + معايرة خطية (cal) إن وُجدت

    /**
     * The order matters: night must be read before palette() and build(), because build() bakes
     * colours into every view.
     */
    private void start() {
        Crash.mark(this, "reader start");
        textMode = "text".equals(getIntent().getStringExtra("mode"));
        night = Store.night(this);
        ptheme = night ? 1 : 0;
        // When the theme has changed since the caches were filled, both caches are emptied so no
        // bitmap decoded under the other theme is shown again.
        if (cacheTheme != ptheme) { CACHE.evictAll(); THUMBS.evictAll(); cacheTheme = ptheme; }
        palette();
        // The page comes from the intent, or else from the last saved page. It is clamped to
        // 1..604, so 0 becomes 1 and 700 becomes 604.
        page = getIntent().getIntExtra("page", Store.lastPage(this));
        if (page < 1) page = 1; if (page > Pages.COUNT) page = Pages.COUNT;
        setContentView(build());
        // Press.attachAll runs after setContentView because it walks the content view tree that
        // has just been installed.
        Press.attachAll(findViewById(android.R.id.content));
        // If the mushaf data is already loaded, the page is shown at once. Otherwise a loading
        // message goes into pageCol while a worker thread loads it.
        if (Quran.ready(this)) { showPage(page); }
        else {
            showLoadingPage();
            // Quran.surahs runs off the main thread. The outcome is handed back with runOnUiThread
            // because showPage and showError touch views.
            new Thread(new Runnable() { public void run() {
                boolean ok = false; String why = null;
                try {
                    // أوّل حاجة: حمّل بيانات المصحف عشان نعرف السبب الحقيقي لو فشل
                    Quran.surahs(ReaderActivity.this);
                    // ok is taken from Quran.ready after the load attempt, not from the call
                    // itself. A silent failure therefore gets its own message, and an exception
                    // becomes "ClassName: message".
                    ok = Quran.ready(ReaderActivity.this);
                    if (!ok) why = "\u0645\u0644\u0641\u0627\u062a \u0627\u0644\u0645\u0635\u062d\u0641 (quran.json / pages.json) \u0645\u0634 \u0645\u0648\u062c\u0648\u062f\u0629 \u062c\u0648\u0647 \u0627\u0644\u062a\u0637\u0628\u064a\u0642";
                } catch (Throwable e) { why = e.getClass().getSimpleName() + ": " + e.getMessage(); }
                final boolean loaded = ok; final String reason = why;
                runOnUiThread(new Runnable() { public void run() {
                    if (loaded) showPage(page); else showError(new IllegalStateException(reason == null ? "\u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u0635\u062d\u0641 \u0641\u0634\u0644" : reason));
                }});
            }}).start();
        }
    }
    /**
     * Failures while resuming are shown in the page area instead of being thrown to the framework.
     */
    @Override protected void onResume() { super.onResume(); try { resumeReader(); } catch (Throwable t) { showError(t); } }
    private void resumeReader() {
        Crash.mark(this, "reader resume");
        // Listens for AudioService state broadcasts. On API 33+ the receiver must declare its
        // export flag; RECEIVER_NOT_EXPORTED accepts only this app's broadcasts.
        IntentFilter f = new IntentFilter(AudioService.ACTION);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(audioRx, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(audioRx, f);
        watchVolume();
        if (volBar != null) volBar.setProgress(volPercent());
        // Asks the service to broadcast its current state, so the play button, progress bar and
        // time refresh after the activity comes back.
        try { Intent iq = new Intent(this, AudioService.class); iq.putExtra("cmd", "status"); startService(iq); } catch (Exception ignored) {}
        // onCreate has just shown the page, so the first resume stops here. Later resumes jump to
        // the saved page if it changed while the activity was paused, for example through an
        // auto-turn broadcast handled elsewhere.
        if (firstResume) { firstResume = false; return; }
        int lp = Store.lastPage(this);
        if (lp != page) goTo(lp);
    }
    /**
     * Mirrors onResume: the receiver and the volume observer are released and the page is saved.
     * unregisterReceiver errors are ignored in case registration never happened.
     */
    @Override protected void onPause() { super.onPause(); try { unregisterReceiver(audioRx); } catch (Exception ignored) {} unwatchVolume(); Store.setLastPage(this, page); }

    private int barColor, cardColor, inkColor, pageBg;
    /**
     * Bar, card, text and page-background colours for the chosen theme. build() reads them once,
     * so a theme change needs recreate().
     */
    private void palette() { if (night) { barColor = 0xFF1A0205; cardColor = 0xFF24070B; inkColor = 0xFFE9DFC9; pageBg = 0xFF14100E; } else { barColor = 0xFF2C0307; cardColor = 0xFF3A0810; inkColor = 0xFFF6EFE2; pageBg = 0xFFFFFFFF; } }

    private void applyTint() { try { tint(imgA); tint(imgB); } catch (Exception ignored) {} }
    /**
     * The inverting night filter is applied only when night is on and Pages.has returns false for
     * the current page field; in every other case the filter is cleared. The check uses page, not
     * the page held by the view.
     */
    private void tint(ImageView v) { if (v == null) return; if (night && !Pages.has(this, page)) v.setColorFilter(new ColorMatrixColorFilter(NIGHT_MATRIX)); else v.clearColorFilter(); }

    /**
     * Out-of-range pages are ignored without a message. The page is saved before showPage so the
     * resume check and later launches agree with what is shown.
     */
    private void goTo(int p) { if (p < 1 || p > Pages.COUNT) return; page = p; Store.setLastPage(this, p); resetZoom(); showPage(page); prefetchWindow(); }

    /**
     * The new page shows immediately from cache when possible: the full bitmap first, then the
     * thumbnail. At the ends of the book a toast is shown instead of moving. In text mode the new
     * page's text is built through goTo.
     */
    private void flip(int dir) {
        if (animating) return;
        int np = page + dir; if (np < 1 || np > Pages.COUNT) { toast(dir > 0 ? "\u0622\u062e\u0631 \u0635\u0641\u062d\u0629" : "\u0623\u0648\u0644 \u0635\u0641\u062d\u0629"); return; }
        if (textMode) { goTo(np); return; }
        Bitmap full = bitmap(np, 1); Bitmap nb = full; if (nb == null) nb = bitmap(np, 2);
        // When only the thumbnail was available, the full-resolution page is fetched and decoded
        // after the slide finishes.
        final boolean fillNeeded = full == null;
        // With no bitmap in either cache there is nothing to animate. The page switches at once
        // and the loading card covers it until loadCurrent's decode arrives.
        if (nb == null) {
            imgB.setVisibility(View.GONE);
            page = np; Store.setLastPage(this, page);
            resetZoom(); imgA.setImageDrawable(null); loadCurrent(false);
            paintHead(); paintAudio(); prefetchWindow();
            return;
        }
        animating = true;
        int w = getResources().getDisplayMetrics().widthPixels;
        imgB.setImageBitmap(nb); tint(imgB); imgB.setVisibility(View.VISIBLE);
        // imgB starts one screen width away on the side it enters from. With dir +1 and a 1080 px
        // screen it starts at +1080 and slides to 0, while imgA slides to -1080.
        imgB.setTranslationX(dir > 0 ? w : -w);
        imgB.animate().translationX(0).setDuration(220).start();
        imgA.animate().translationX(dir > 0 ? -w : w).setDuration(220)
           .withEndAction(new Runnable() { public void run() {
               // After the swap imgA is the page now on screen. The old view is hidden, emptied
               // and re-centred so it is ready to be the next incoming page.
               ImageView tmp = imgA; imgA = imgB; imgB = tmp;
               imgB.setVisibility(View.GONE); imgB.setImageDrawable(null); imgB.setTranslationX(0); imgA.setTranslationX(0);
               animating = false; page = np; Store.setLastPage(ReaderActivity.this, page);
               resetZoom(); paintHead(); paintAudio();
               if (fillNeeded) fillAsync(np);
               prefetchWindow();
               // The ayah rectangles are rebuilt only after page and imgA are final, because
               // syncLayer reads the bitmap from imgA.
               syncLayer(np);
           }}).start();
    }

    /** Instant page swap (no slide animation). */
    private void instant(int dir) {
        int np = page + dir; if (np < 1 || np > Pages.COUNT) { toast(dir > 0 ? "\u0622\u062e\u0631 \u0635\u0641\u062d\u0629" : "\u0623\u0648\u0644 \u0635\u0641\u062d\u0629"); return; }
        if (textMode) { goTo(np); return; }
        // Same cache preference as flip(): full bitmap first, thumbnail second, with a later full
        // decode when only the thumbnail was found.
        Bitmap full = bitmap(np, 1); Bitmap nb = full; if (nb == null) nb = bitmap(np, 2);
        boolean fill = full == null;
        imgB.setVisibility(View.GONE);
        page = np; Store.setLastPage(this, page); resetZoom();
        // With a cached bitmap the loading card is hidden at once. Without one, loadCurrent shows
        // it and starts the download-and-decode path.
        if (nb != null) { imgA.setImageBitmap(nb); applyTint(); loadBox.setVisibility(View.GONE); }
        else { imgA.setImageDrawable(null); loadCurrent(false); }
        if (fill) fillAsync(np);
        paintHead(); paintAudio(); prefetchWindow();
        syncLayer(np);
    }

    /**
     * Text mode shows the scroll view and builds the page text. Image mode hides it, since it sits
     * above the image layers in the stage, and loads the image.
     */
    private void showPage(int p) {
        Crash.mark(this, "showPage " + p + " text=" + textMode);
        if (textMode) { if (pageScroll != null) pageScroll.setVisibility(View.VISIBLE); renderPage(p); }
        else { if (pageScroll != null) pageScroll.setVisibility(View.GONE); if (ayahLayer != null) ayahLayer.setVisibility(View.VISIBLE); loadCurrent(false); }
        paintHead(); paintAudio();
        // The diagnostic badge is hidden on every page change; updateDiag sets its text but never
        // shows it again.
        if (diagBadge != null) diagBadge.setVisibility(View.GONE);
    }
    /**
     * Does nothing before build() has created pageCol. Errors from building are shown in the page
     * area.
     */
    private void renderPage(int p) {
        if (pageCol == null) return;
        try { buildPage(p); } catch (Throwable t) { showError(t); }
    }
    /**
     * Builds one text page: a framed card holding an optional surah header and basmala, then one
     * justified text view in which every ayah ends with a tappable, coloured number.
     */
    private void buildPage(int p) {
        Crash.mark(this, "buildPage " + p);
        pageCol.removeAllViews();
        final List<Quran.Item> items = Quran.pageItems(this, p);
        // An empty item list means the mushaf data is not loaded, so an error card is shown
        // instead of a blank page.
        if (items.isEmpty()) { showError(new IllegalStateException("\u0645\u0641\u064a\u0634 \u0628\u064a\u0627\u0646\u0627\u062a \u0644\u0644\u0635\u0641\u062d\u0629 " + p + " (\u0645\u0644\u0641\u0627\u062a \u0627\u0644\u0645\u0635\u062d\u0641 \u0645\u0634 \u0645\u062a\u062d\u0645\u0651\u0644\u0629)")); return; }
        // إطار الصفحة
        final LinearLayout book = new LinearLayout(this);
        book.setOrientation(LinearLayout.VERTICAL);
        book.setPadding(dp(16), dp(16), dp(16), dp(14));
        final GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(dp(11)); frame.setColor(night ? 0xFF14100E : 0xFFFBF3E2);
        frame.setStroke(Math.max(2, dp(1.4f)), night ? 0x66C9A24A : 0x558C1A1F);
        book.setBackground(frame);
        book.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Quran.Item first = items.get(0); Quran.Surah firstSurah = Quran.get(this, first.surah);
        // The card header appears only when the page opens at ayah 1. No basmala is added for
        // surahs 1 and 9.
        if (first.ayah == 1 && firstSurah != null) { book.addView(surahHead(firstSurah)); if (firstSurah.number != 1 && firstSurah.number != 9) book.addView(basmalaView(firstSurah)); }
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        final java.util.ArrayList<int[]> pageAyahs = new java.util.ArrayList<int[]>(); // [s,a]
        final java.util.ArrayList<int[]> markBands = new java.util.ArrayList<int[]>(); // [start,end,color]
        for (int k = 0; k < items.size(); k++) {
            final Quran.Item it = items.get(k);
            // A surah that begins mid-page is written inline: its name is coloured and enlarged to
            // 1.06×, then its basmala follows on its own line under the same 1 and 9 exclusion and
            // only if non-empty.
            if (it.surahHead) {
                Quran.Surah hh = it.su != null ? it.su : Quran.get(this, it.surah);
                if (hh != null) {
                    if (sb.length() > 0) sb.append("\n");
                    int hs = sb.length(); sb.append(hh.name);
                    sb.setSpan(new android.text.style.ForegroundColorSpan(night ? 0xFFE2C478 : 0xFF8C1A1F), hs, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new android.text.style.RelativeSizeSpan(1.06f), hs, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append("\n");
                    if (hh.number != 1 && hh.number != 9 && hh.basmala.length() > 0) sb.append(hh.basmala).append("\n");
                }
                continue;
            }
            // pageAyahs keeps every ayah of the page in order. Only its first entry is used, as the
            // default mark below.
            final int s = it.surah, a = it.ayah; pageAyahs.add(new int[] { s, a });
            // A no-break space keeps the ayah number from wrapping away from the last word of the
            // ayah.
            sb.append(it.text == null ? "" : it.text).append('\u00a0');
            // The number is wrapped in the Unicode ornate parentheses U+FD3F and U+FD3E. ayaStart
            // is where that marker begins in the buffer.
            int ayaStart = sb.length(); sb.append("\ufd3f").append(Brand.ar(a)).append("\ufd3e ");
            boolean marked = ayahMarked(s, a);
            // The click range stops one character short of the end, so the trailing space is not
            // tappable. Tapping saves this ayah as the page's mark through toggleAyah.
            sb.setSpan(new ClickableSpan() { @Override public void onClick(View w) { toggleAyah(s, a, p); }
                @Override public void updateDrawState(android.text.TextPaint ds) { ds.setUnderlineText(false); } },
                ayaStart, sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The highlight band covers the number marker including its trailing space. MushafText
            // draws it from the recorded offsets, with a translucent green that differs between
            // themes.
            if (marked) markBands.add(new int[] { ayaStart, sb.length(), night ? 0x88344A3A : 0x552E7D57 });
            sb.setSpan(new android.text.style.RelativeSizeSpan(0.72f), ayaStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new android.text.style.ForegroundColorSpan(night ? 0xFFC8A35B : 0xFF8C6A2A), ayaStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final MushafText body = new MushafText(this);
        body.setText(sb); body.setTextSize(20); body.setTypeface(Brand.quran(this));
        body.setTextColor(night ? 0xFFE9DFC9 : 0xFF2A2018); body.setTextDirection(View.TEXT_DIRECTION_RTL);
        body.setGravity(android.view.Gravity.RIGHT); body.setLineSpacing(dp(4), 1f);
        body.setMovementMethod(LinkMovementMethod.getInstance()); body.setHighlightColor(0);
        // Called by reflection with value 1, Layout.JUSTIFICATION_MODE_INTER_WORD, so the text is
        // justified on API 26+. Any reflection failure leaves it ragged.
        if (Build.VERSION.SDK_INT >= 26) { try { TextView.class.getMethod("setJustificationMode", int.class).invoke(body, 1); } catch (Throwable ignored) {} }
        for (int bi = 0; bi < markBands.size(); bi++) { int[] b = markBands.get(bi); body.bands.add(new MushafText.Band(b[0], b[1], b[2])); }
        book.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pageCol.addView(book);
        TextView foot = new TextView(this); foot.setText("\ufd3f \u0635\u0641\u062d\u0629 " + Brand.ar(p) + " \ufd3e");
        foot.setTextSize(11); foot.setTextColor(0xFFC9A24A); foot.setTypeface(Brand.cairo(this, 600)); foot.setGravity(android.view.Gravity.CENTER);
        foot.setPadding(0, dp(2), 0, dp(10)); pageCol.addView(foot);
        pageScroll.scrollTo(0, 0);
        // On a page with no saved mark, the first ayah becomes the mark at position 0 and the page
        // is rebuilt once. The rebuilt call finds the mark and does not come back here.
        if (Store.ayahMark(this, p) == null && !pageAyahs.isEmpty()) {
            int[] f = pageAyahs.get(0); Store.setAyahMark(this, p, f[0], f[1]); Store.setAyahPos(this, p, 0);
            renderPage(p); return;
        }
        // The image-mode ayah layer is hidden. Fitting is posted because book has no width until
        // the next layout pass.
        if (ayahLayer != null) ayahLayer.setVisibility(View.GONE);
        book.post(new Runnable() { public void run() { fitPage(book, body); Crash.mark(ReaderActivity.this, "page fit done"); } });
    }
    /**
     * Replaces the page area with an error card that shows the page number and the exception's
     * class and message. Its retry button calls renderPage for the current page. Failures while
     * building the card are swallowed.
     */
    private void showError(Throwable t) {
        try {
        if (pageCol == null) return; pageCol.removeAllViews();
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(18), dp(16), dp(18));
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(11)); bg.setColor(night ? 0xFF14100E : 0xFFFBF3E2); bg.setStroke(Math.max(2, dp(1.4f)), 0x558C1A1F); box.setBackground(bg);
        box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView msg = new TextView(this); msg.setText("\u062a\u0639\u0630\u0651\u0631 \u0639\u0631\u0636 \u0627\u0644\u0635\u0641\u062d\u0629");
        msg.setTextSize(17); msg.setTypeface(Brand.cairo(this, 700)); msg.setTextColor(night ? 0xFFE9DFC9 : 0xFF8C1A1F); msg.setGravity(android.view.Gravity.CENTER);
        box.addView(msg);
        TextView det = new TextView(this); String info = (t == null) ? "" : (t.getClass().getSimpleName() + ": " + t.getMessage());
        det.setText("\u0635\u0641\u062d\u0629 " + Brand.ar(page) + "\n" + info); det.setTextSize(10.5f); det.setTextColor(night ? 0xFF9C968B : 0xFF7A6A6B);
        det.setGravity(android.view.Gravity.CENTER); det.setPadding(0, dp(8), 0, 0); box.addView(det);
        TextView retry = new TextView(this); retry.setText("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629");
        retry.setTextSize(13); retry.setTypeface(Brand.cairo(this, 700)); retry.setTextColor(0xFF2C0307); retry.setGravity(android.view.Gravity.CENTER);
        retry.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable rb = new GradientDrawable(); rb.setCornerRadius(dp(18)); rb.setColor(0xFFC9A24A); retry.setBackground(rb);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.gravity = android.view.Gravity.CENTER_HORIZONTAL; rlp.topMargin = dp(14);
        retry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { renderPage(page); } });
        box.addView(retry, rlp);
        pageCol.addView(box);
        } catch (Throwable ignored) {}
    }
    /**
     * Puts a single centred message in pageCol while the mushaf data loads on the worker thread.
     */
    private void showLoadingPage() {
        try {
        if (pageCol == null) return; pageCol.removeAllViews();
        TextView t = new TextView(this); t.setText("\u062c\u0627\u0631\u064d \u062a\u062d\u0636\u064a\u0631 \u0627\u0644\u0645\u0635\u062d\u0641\u2026");
        t.setTextSize(14); t.setTypeface(Brand.cairo(this, 600)); t.setTextColor(night ? 0xFFE9DFC9 : 0xFF8C1A1F); t.setGravity(android.view.Gravity.CENTER);
        t.setPadding(0, dp(40), 0, 0); pageCol.addView(t);
        } catch (Throwable ignored) {}
    }
    /** ظبط حجم الخط بحيث يناسب طول الصفحة الفعلي (يظهر كل الصفحة). */
    private void fitPage(LinearLayout book, MushafText body) { try { fitPageInner(book, body); } catch (Throwable ignored) {} }
    /**
     * Finds the largest text size at which the whole text fits the visible height, adds the user's
     * offset, then spreads line spacing so the text fills the height.
     */
    private void fitPageInner(LinearLayout book, MushafText body) {
        if (book == null || body == null || pageScroll == null) return;
        // A book that has not been laid out yet is skipped; the padding pass in build() renders
        // the page again.
        if (book.getWidth() <= 0) return;
        int bw = book.getWidth();
        // Visible height inside both paddings, minus a further dp(34) that stays free below the
        // book.
        int vh = pageScroll.getHeight() - pageScroll.getPaddingTop() - pageScroll.getPaddingBottom()
                - pageCol.getPaddingTop() - pageCol.getPaddingBottom() - dp(34);
        // A height under dp(140) is treated as a layout that has not settled, and nothing is
        // changed.
        if (vh < dp(140)) return; // ارتفاع حقيقي فقط
        int innerW = Math.max(dp(80), bw - book.getPaddingLeft() - book.getPaddingRight());
        // Linear scan from 11 to 40 sp in 0.5 steps that stops at the first size that overflows.
        // If 11 already overflows, best stays 11.
        float lo = 11f, hi = 40f, best = 11f;
        for (float sz = lo; sz <= hi; sz += 0.5f) {
            body.setTextSize(sz); body.setLineSpacing(dp(4), 1f);
            body.measure(View.MeasureSpec.makeMeasureSpec(innerW, View.MeasureSpec.EXACTLY),
                         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (body.getMeasuredHeight() <= vh) best = sz; else break;
        }
        // The user offset is added and the result clamped to 11..44. For example, a fitted 23.5
        // with +4 gives 27.5, and a fitted 15 with -8 gives 7, which is raised to 11.
        best = Math.max(11f, Math.min(44f, best + (float) fontDelta()));
        // apply the fitted size plus the user's offset
        body.setTextSize(best); body.setLineSpacing(dp(4), 1f);
        body.measure(View.MeasureSpec.makeMeasureSpec(innerW, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // نظبط المسافة بين الأسطر عشان النص يملأ ارتفاع الصفحة.
        for (int it = 0; it < 3; it++) {
            android.text.Layout lay = body.getLayout(); if (lay == null) break;
            int lines = lay.getLineCount(); if (lines < 1) break;
            float contentH = body.getMeasuredHeight();
            float perLine = contentH / lines;
            float extra = (vh / (float) lines) - perLine;
            // The negated test also catches NaN, so a zero or NaN per-line height adds nothing.
            if (!(perLine > 0)) extra = 0;
            int add = Math.round(extra);
            if (Math.abs(add) <= dp(1)) break;
            // Spacing may shrink by at most dp(4), so dp(4)+add never goes below zero.
            if (add < -dp(4)) add = -dp(4);
            body.setLineSpacing(dp(4) + add, 1f);
            body.measure(View.MeasureSpec.makeMeasureSpec(innerW, View.MeasureSpec.EXACTLY),
                         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }

        // The book is measured again with its final text so its natural height is known. Its
        // height is then made at least vh, so the card fills the screen even when the text is
        // short.
        book.measure(View.MeasureSpec.makeMeasureSpec(bw, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int nat = book.getMeasuredHeight();
        android.view.ViewGroup.LayoutParams lp = book.getLayoutParams();
        if (lp == null) return;
        int h = Math.max(vh, nat);  // at least the visible page height
        // The layout params are reassigned only when the height really changed, which avoids a
        // needless layout request.
        if (lp.height != h) { lp.height = h; book.setLayoutParams(lp); }
    }
    /** الآية رقم target (من الصفر) في الصفحة pg كـ [سورة، آية]. */
    private int[] ayahAt(int pg, int target) {
        // Walks forward from the page's first ayah, counting positions. When an ayah number passes
        // the surah's length, the walk moves into the next surah, but only if that surah starts on
        // this page. For example, a page opening at surah s ayah 5 with target 2 returns {s, 7},
        // provided ayahs 6 and 7 are on the page.
        int[] first = Quran.firstOf(this, pg); if (first == null || first[0] == 0) return null;
        int s = first[0], a = first[1]; int gi = 0;
        Quran.Surah sur = Quran.get(this, s);
        // The 400-step cap bounds the walk even if page data never changes page.
        while (sur != null && gi < 400) {
            if (a > sur.ayahs.size()) { if (sur.number >= 114) break; sur = Quran.get(this, sur.number + 1);
                if (sur == null || Quran.pageOf(this, sur.number, 1) != pg) break; a = 1; }
            if (Quran.pageOf(this, sur.number, a) != pg) break;
            if (gi == target) return new int[] { sur.number, a };
            gi++; a++;
        }
        return null;
    }

    /** حجم خط (sp). */
    private int fontSize() {
        if (fontSp <= 0) fontSp = Store.prefs(this).getInt("font_sp", 0);
        if (fontSp <= 0) fontSp = 21;
        return fontSp;
    }
    /**
     * True only when the saved mark for the current page field is exactly this surah and ayah.
     */
    private boolean ayahMarked(int s, int a) { int[] m = Store.ayahMark(this, page); return m != null && m[0] == s && m[1] == a; }
    /**
     * Saves the tapped ayah as the page's mark. Its position in page order is then found with the
     * same walk as ayahAt, and pos stays 0 if it is not found. That position is what the play
     * button later sends as the track.
     */
    private void toggleAyah(int s, int a, int pg) {
        Store.setAyahMark(this, pg, s, a);
        // indices map to the playback order, so recompute the ayah's position on the page
        int[] first = Quran.firstOf(this, pg); int gi = 0, curAyah = 1, pos = 0;
        if (first != null) { curAyah = first[1]; Quran.Surah sur = Quran.get(this, first[0]);
            while (sur != null && gi < 400) {
                if (curAyah > sur.ayahs.size()) { if (sur.number >= 114) break; sur = Quran.get(this, sur.number + 1); if (sur == null || Quran.pageOf(this, sur.number, 1) != pg) break; curAyah = 1; }
                if (Quran.pageOf(this, sur.number, curAyah) != pg) break;
                if (sur.number == s && curAyah == a) { pos = gi; break; }
                gi++; curAyah++; }
        }
        // Marks are switched on globally as well, so a tap always results in a visible mark.
        Store.setAyahPos(this, pg, pos); Store.setMarksOn(this, true);
        toast("\u0627\u062a\u062d\u0641\u0638\u062a \u0627\u0644\u0639\u0644\u0627\u0645\u0629: \u0633\u0648\u0631\u0629 " + Quran.get(this, s).name + " \u2014 \u0622\u064a\u0629 " + Brand.ar(a));
        renderPage(pg);
    }

    /** عنوان السورة + سطر تعريفي (نوعها وعدد آياتها). */
    private View surahHead(Quran.Surah su) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(android.view.Gravity.CENTER); box.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(10)); bg.setColor(night ? 0x1FC9A24A : 0x1FF3E3DC); bg.setStroke(Math.max(2, dp(1.4f)), night ? 0x66C9A24A : 0x668C1A1F); box.setBackground(bg);
        TextView tn = new TextView(this); tn.setText(su.name); tn.setTextSize(21); tn.setTextColor(night ? 0xFFE2C478 : 0xFF8C1A1F);
        tn.setTypeface(Brand.quran(this)); tn.setGravity(android.view.Gravity.CENTER); box.addView(tn);
        TextView tt = new TextView(this); tt.setText(su.type + " \u00b7 " + Brand.ar(su.ayahs.size()) + " \u0622\u064a\u0629");
        tt.setTextSize(10.5f); tt.setTextColor(night ? 0xFF9C968B : 0xFF7A6A6B); tt.setTypeface(Brand.cairo(this, 400)); tt.setGravity(android.view.Gravity.CENTER); tt.setPadding(0, dp(3), 0, 0); box.addView(tt);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(6); box.setLayoutParams(lp); return box;
    }
    private View basmalaView(Quran.Surah su) {
        // A fixed basmala string is used when the surah carries none.
        TextView tv = new TextView(this); tv.setText(su.basmala.length() > 0 ? su.basmala : "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650");
        tv.setTextSize(18); tv.setTypeface(Brand.quran(this)); tv.setTextColor(night ? 0xFFE9DFC9 : 0xFF5B0A12);
        tv.setGravity(android.view.Gravity.CENTER); tv.setPadding(0, dp(1), 0, dp(6)); return tv;
    }
    /** فك صورة الصفحة الدقيقة في الخلفية ثم عرضها وتركيب طبقة الآيات فوقها. */
    private void decodeAsync(final int pg) {
        new Thread(new Runnable() { public void run() {
            // Decoding runs on a worker thread. A null result leaves the loading card up without
            // an error message.
            final Bitmap b = bitmap(pg, 1); // دقّة كاملة
            if (b == null) return;
            runOnUiThread(new Runnable() { public void run() {
                if (page != pg) return; // المستخدم انتقل لصفحة أخرى أثناء الفك
                imgA.setImageBitmap(b); applyTint(); loadBox.setVisibility(View.GONE);
                syncLayer(pg);
            }});
        }}).start();
    }

    /** يركّب مستطيلات الآيات فوق الصفحة ويحدّث شارة التشخيص — على الخيط الرئيسي. */
    private void syncLayer(int pg) {
        if (ayahLayer == null) return;
        Bitmap img = null;
        // The bitmap actually shown, which may be a thumbnail, is preferred so the rectangles are
        // fitted to what is on screen. The cache is the fallback.
        try { Drawable dr = imgA.getDrawable(); if (dr instanceof BitmapDrawable) img = ((BitmapDrawable) dr).getBitmap(); } catch (Exception ignored) {}
        if (img == null) img = CACHE.get(pg);
        computeGeometry(pg);
        ayahLayer.setPage(pg, img);
        // The selection is cleared, then rebuilt from the saved mark if that ayah is among this
        // page's entries.
        int[] m = Store.ayahMark(this, pg); selAyah = -1;
        if (m != null) { int idx = indexOfAyah(m[0], m[1]); if (idx >= 0) { selAyah = idx; ayahLayer.markSelected(idx); } }
        updateDiag(pg);
    }

    /**
     * Linear search returning the first matching position in page order, or -1.
     */
    private int indexOfAyah(int s, int a) {
        for (int i = 0; i < curS.length; i++) if (curS[i] == s && curA[i] == a) return i;
        return -1;
    }

    /** يقرأ مستطيلات آيات الصفحة من assets/ayah_bands.json، وإلا يقسّمها أسطرًا تقريبية. */
    private void computeGeometry(int pg) {
        // All geometry is reset so nothing from the previous page survives.
        curRects.clear(); geoBox = null; cal = null; lineFallback = false;
        java.util.ArrayList<Integer> ss = new java.util.ArrayList<Integer>(), as = new java.util.ArrayList<Integer>();
        JSONArray ay = ayatOf(pg); JSONObject bx = pageBox(pg);
        if (ay != null && ay.length() > 0 && bx != null) {
            // Each entry is [surah, ayah, [[x0,y0,x1,y1], …]]. The entry index k is stored as the
            // fifth value of every rectangle, linking the rectangle to its ayah. Malformed entries
            // are skipped.
            for (int k = 0; k < ay.length(); k++) {
                try {
                    JSONArray e = ay.getJSONArray(k);
                    ss.add(e.optInt(0)); as.add(e.optInt(1));
                    JSONArray rs = e.getJSONArray(2);
                    for (int r = 0; r < rs.length(); r += 1) {
                        JSONArray q = rs.getJSONArray(r);
                        curRects.add(new float[] { (float) q.optDouble(0), (float) q.optDouble(1),
                                (float) q.optDouble(2), (float) q.optDouble(3), k });
                    }
                } catch (Exception ignored) {}
            }
            // The page box is read from keys "0" to "3" and defaults to the unit square 0,0,1,1.
            geoBox = new float[] { (float) bx.optDouble("0", 0), (float) bx.optDouble("1", 0),
                    (float) bx.optDouble("2", 1), (float) bx.optDouble("3", 1) };
            // An optional "cal" array of at least four numbers turns on the direct
            // drawing-to-pixel mapping in rebuild().
            try { JSONObject pb = BANDS.optJSONObject(Integer.toString(pg)); JSONArray cl = pb != null ? pb.optJSONArray("cal") : null;
                if (cl != null && cl.length() >= 4) cal = new float[] { (float) cl.optDouble(0), (float) cl.optDouble(1), (float) cl.optDouble(2), (float) cl.optDouble(3) };
            } catch (Exception ignored) {}
        }
        // Without band data, one full-width row one unit high is made for each ayah from the span's
        // first ayah up to, not including, its end [s1, a1, s2, a2], across surahs and in page
        // order. For example, page 604's span {112, 1, 114, 7} gives fifteen rows, 112:1 to 114:6,
        // and a geoBox of 0,0,1,15.
        if (curRects.isEmpty()) {
            QuranData d = QuranData.get(this); int[] span = d.ayahSpan(pg);
            for (int s = span[0], a = span[1]; s < span[2] || (s == span[2] && a < span[3]); a++) {
                if (a > d.surah(s).ayahs) { s++; a = 0; continue; }
                curRects.add(new float[] { 0f, ss.size(), 1f, ss.size() + 1f, ss.size() }); ss.add(s); as.add(a);
            }
            geoBox = new float[] { 0f, 0f, 1f, ss.size() }; lineFallback = true;
        }
        // The lists are copied into the arrays that indexOfAyah, selectAyah and the layer read.
        curS = new int[ss.size()]; curA = new int[as.size()];
        for (int i = 0; i < ss.size(); i++) { curS[i] = ss.get(i); curA[i] = as.get(i); }
    }

    /** شارة تشخيص: عدد الآيات والمستطيلات. */
    private void updateDiag(int pg) {
        if (diagBadge == null) return;
        // The badge reports the ayah and rectangle counts and notes the line fallback. Its text is
        // gold when ayahs were found and red when there are none.
        diagBadge.setText("\u0622\u064a\u0627\u062a: " + Brand.ar(curS.length) + " / \u0645\u0633\u062a\u0637\u064a\u0644\u0627\u062a: " + Brand.ar(curRects.size()) + (lineFallback ? " (\u062e\u0637\u0648\u0637)" : ""));
        diagBadge.setTextColor(curS.length > 0 ? 0xFFC9A24A : 0xFFFF8A80);
    }

    /** تحديد آية بالنقر على مستطيلها: علامة + حفظ + مزامنة الصوت + تنبيه. */
    private void selectAyah(int idx) {
        // An index outside the page's ayahs produces a long toast with the ayah count, rectangle
        // count and whether the layer has a bitmap, to diagnose the miss.
        if (idx < 0 || idx >= curS.length) {
            String missMsg = "\u0644\u0645 \u064a\u062a\u0645 \u0627\u0644\u062a\u0639\u0631\u0641 \u0639\u0644\u0649 \u0622\u064a\u0629 \u2014 \u0622\u064a\u0627\u062a: " + Brand.ar(curS.length)
                    + " | \u0645\u0633\u062a\u0637\u064a\u0644\u0627\u062a: " + Brand.ar(curRects.size())
                    + " | \u0635\u0648\u0631\u0629: " + (ayahLayer != null && ayahLayer.hasBitmap() ? "\u0645\u0648\u062c\u0648\u062f\u0629" : "\u0645\u0641\u0642\u0648\u062f\u0629");
            Toast.makeText(this, missMsg, Toast.LENGTH_LONG).show();
            return;
        }
        int s = curS[idx], a = curA[idx];
        selAyah = idx;
        if (ayahLayer != null) ayahLayer.markSelected(idx);
        Store.setAyahMark(this, page, s, a);
        // The position in page order is stored as the page's ayah position, so the play button
        // resumes from here. The page and surah are saved too.
        Store.setAyahPos(this, page, idx); Store.setLastPage(this, page); Store.setLastSurah(this, s);
        toast("\u0627\u062a\u062d\u0641\u0638\u062a \u0627\u0644\u0639\u0644\u0627\u0645\u0629: \u0633\u0648\u0631\u0629 " + QuranData.get(this).surah(s).name + " \u2014 \u0622\u064a\u0629 " + Brand.ar(a));
        // مزامنة الصوت: ابدأ التلاوة من هذه الآية
        try { Intent ir = new Intent(this, AudioService.class); ir.putExtra("cmd", "play"); ir.putExtra("page", page); ir.putExtra("track", idx); startService(ir); } catch (Exception ignored) {}
    }

    /** طبقة شفّافة فوق صورة الصفحة فيها مستطيلات الآيات القابلة للنقر. */
    private class AyahLayer extends FrameLayout {
        /**
         * bmp is the bitmap the rectangles are fitted to; pg is -1 until setPage is called. miss
         * is the full-size view at the bottom that catches taps between rectangles.
         */
        private Bitmap bmp; private int pg = -1; private View miss;
        private final java.util.ArrayList<View> markViews = new java.util.ArrayList<View>();
        /**
         * Screen-space copies of the placed rectangles, kept so markSelected can frame an ayah
         * without redoing the mapping.
         */
        private final java.util.ArrayList<float[]> placed = new java.util.ArrayList<float[]>(); // [x,y,w,h,idx]
        AyahLayer(Context c) { super(c); setBackgroundColor(Color.TRANSPARENT); }

        /**
         * Every setPage rebuilds from the activity's current curRects, geoBox and cal, so
         * computeGeometry must run first, as syncLayer does.
         */
        void setPage(int pg, Bitmap b) { this.pg = pg; this.bmp = b; rebuild(); }
        boolean hasBitmap() { return bmp != null; }

        /** مستطيل الصورة بعد fitCenter داخل حجم السطح. */
        private RectF imageRect() {
            // Mirrors FIT_CENTER. For example, a 1080×1920 view and a 1000×1600 bitmap give scale
            // min(1.08, 1.2) = 1.08, so the image is 1080×1728 at x 0 and y 96.
            if (bmp == null) return null;
            float vw = getWidth(), vh = getHeight(), bw = bmp.getWidth(), bh = bmp.getHeight();
            if (vw <= 0 || vh <= 0) return null;
            // FIT_CENTER على ImageView: scale واحد للاتجاهين.
            float s = Math.min(vw / bw, vh / bh);
            float rw = bw * s, rh = bh * s; float rx = (vw - rw) / 2f, ry = (vh - rh) / 2f;
            return new RectF(rx, ry, rx + rw, ry + rh);
        }

        /** صندوق النصّ الفعلي بالبكسل داخل الصورة (imgX0,imgY0,imgX1,imgY1). */
        private int[] inkBox() {
            if (bmp == null) return null;
            // Results are cached per page and theme, because the background colour differs between
            // themes.
            int key = pg * 2 + (night ? 1 : 0);
            int[] cached = inkBoxes.get(key); if (cached != null) return cached;
            int w = bmp.getWidth(), h = bmp.getHeight(); int[] px;
            // If the pixel array does not fit in memory, null is returned and nothing is cached,
            // so a later call tries again.
            try { px = new int[w*h]; bmp.getPixels(px, 0, w, 0, 0, w, h); } catch (OutOfMemoryError e) { return null; }
            // The background colour is sampled at pixel (2,2). A pixel counts as ink when the sum
            // of its absolute RGB differences from that colour exceeds 60.
            int bg = px[2*w+2];
            int br = (bg>>16)&255, bgg = (bg>>8)&255, bb = bg&255;
            int[] rowCnt = new int[h]; int maxRow = 0;
            // Only every second row and column is sampled, which quarters the work. The counts
            // live at the even rows.
            for (int y = 0; y < h; y += 2) { int c = 0, base = y*w;
                for (int x = 0; x < w; x += 2) { int p = px[base+x]; if (Math.abs(((p>>16)&255)-br)+Math.abs(((p>>8)&255)-bgg)+Math.abs((p&255)-bb) > 60) c++; }
                rowCnt[y] = c; if (c > maxRow) maxRow = c; }
            if (maxRow == 0) return null;
            // A row is part of the text when it holds at least 8% of the busiest row's ink and at
            // least 3 pixels. For example, a busiest row of 250 gives a threshold of 20.
            int rthr = Math.max(3, (int)(maxRow*0.08f));
            java.util.ArrayList<int[]> bands = new java.util.ArrayList<int[]>();
            int run0 = -1, gap = 0;
            // Consecutive text rows form a band. A band closes after 6 px, three sampled rows,
            // below the threshold, and it ends where that gap began.
            for (int y = 0; y < h; y += 2) { if (rowCnt[y] >= rthr) { if (run0 < 0) run0 = y; gap = 0; } else if (run0 >= 0) { gap += 2;
                if (gap >= 6) { bands.add(new int[]{run0, y-gap}); run0 = -1; gap = 0; } } }
            // A band still open at the bottom of the image runs to the last row.
            if (run0 >= 0) bands.add(new int[]{run0, h-1});
            if (bands.isEmpty()) return null;
            // لو فيه فجوة أكبر بكثير من الوسيط بين أول النطاقات، نبدأ من النطاق اللي بعدها.
            int bestIdx = 0;
            // With three or more bands, the gaps between them are compared with their median. The
            // first gap among the first five that exceeds 1.5 times the median moves the start
            // past it. For example, gaps 80,20,22,18,25 have median 22; 80 > 33, so the top band
            // is dropped.
            if (bands.size() > 2) { int nb = bands.size()-1; int[] gaps = new int[nb];
                for (int g = 0; g < nb; g++) gaps[g] = bands.get(g+1)[0] - bands.get(g)[1];
                int[] srt = gaps.clone(); java.util.Arrays.sort(srt); int med = srt[nb/2];
                for (int g = 0; g < Math.min(5, nb); g++) if (gaps[g] > med*1.5f) { bestIdx = g+1; break; } }
            if (bestIdx >= bands.size()) bestIdx = 0;
            int y0 = bands.get(bestIdx)[0], y1 = bands.get(bands.size()-1)[1];
            // Columns are counted only between the chosen first band and the last band. A column
            // is text at 5% of the busiest column, with a floor of 2; x0 and x1 are the outermost
            // such columns.
            int[] colCnt = new int[w];
            for (int y = y0; y <= y1; y += 2) { int base = y*w;
                for (int x = 0; x < w; x += 2) { int p = px[base+x]; if (Math.abs(((p>>16)&255)-br)+Math.abs(((p>>8)&255)-bgg)+Math.abs((p&255)-bb) > 60) colCnt[x]++; } }
            int maxCol = 0; for (int x = 0; x < w; x++) if (colCnt[x] > maxCol) maxCol = colCnt[x];
            int cthr = Math.max(2, (int)(maxCol*0.05f));
            int x0 = w, x1 = 0;
            for (int x = 0; x < w; x++) if (colCnt[x] >= cthr) { if (x < x0) x0 = x; if (x > x1) x1 = x; }
            // A degenerate box gives null and is not cached. A valid box is cached under the
            // page-and-theme key.
            if (x1 <= x0 || y1 <= y0) return null;
            int[] box = new int[]{ x0, y0, x1, y1 };
            inkBoxes.put(key, box);
            return box;
        }
        /** خلفية النطاق: شفافة. */
        private Drawable bandBg() { GradientDrawable g = new GradientDrawable(); g.setColor(Color.TRANSPARENT); return g; }
        private Drawable unusedBandBg() {
            StateListDrawable s = new StateListDrawable();
            GradientDrawable pr = new GradientDrawable(); pr.setColor(0x55C9A24A); pr.setCornerRadius(dp(4)); pr.setStroke(dp(1), 0xF2C9A24A);
            GradientDrawable sel = new GradientDrawable(); sel.setColor(0x2EC9A24A); sel.setCornerRadius(dp(4)); sel.setStroke(dp(1), 0x99C9A24A);
            GradientDrawable df = new GradientDrawable(); df.setColor(Color.TRANSPARENT);
            s.addState(new int[]{android.R.attr.state_pressed}, pr);
            s.addState(new int[]{android.R.attr.state_selected}, sel);
            s.addState(new int[]{}, df);
            return s;
        }
        /**
         * An oval that shows gold only while pressed and is transparent otherwise.
         */
        private Drawable dotBg() {
            StateListDrawable s = new StateListDrawable();
            GradientDrawable pr = new GradientDrawable(); pr.setShape(GradientDrawable.OVAL); pr.setColor(0xFFC9A24A); pr.setStroke(dp(1), 0xFF8A6B22);
            GradientDrawable df = new GradientDrawable(); df.setShape(GradientDrawable.OVAL); df.setColor(Color.TRANSPARENT);
            s.addState(new int[]{android.R.attr.state_pressed}, pr);
            s.addState(new int[]{}, df);
            return s;
        }

        /**
         * The tap-catching miss view is added first so it is the bottom child, and every rectangle
         * added later receives taps above it.
         */
        void rebuild() {
            removeAllViews();
            placed.clear(); markViews.clear();
            // طبقة miss: النقر خارج أي آية يظهر رسالة تشخيص.
            miss = new View(getContext()); miss.setBackgroundColor(Color.TRANSPARENT);
            miss.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                String missMsg = "\u0644\u0645 \u064a\u062a\u0645 \u0627\u0644\u062a\u0639\u0631\u0641 \u0639\u0644\u0649 \u0622\u064a\u0629 \u2014 \u0622\u064a\u0627\u062a: " + Brand.ar(curS.length)
                        + " | \u0645\u0633\u062a\u0637\u064a\u0644\u0627\u062a: " + Brand.ar(curRects.size())
                        + " | \u0635\u0648\u0631\u0629: " + (hasBitmap() ? "\u0645\u0648\u062c\u0648\u062f\u0629" : "\u0645\u0641\u0642\u0648\u062f\u0629");
                Toast.makeText(ReaderActivity.this, missMsg, Toast.LENGTH_LONG).show();
            }});
            addView(miss, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Before layout, or without a bitmap, only miss is present. onSizeChanged runs this
            // again once the size is known.
            if (pg < 0 || bmp == null || getWidth() <= 0) return;
            // Placement needs the fitted image rect, a detected ink box, a geometry box and
            // rectangles. When any one is missing, no rectangles are placed.
            RectF ir = imageRect(); int[] ink = inkBox(); if (ir == null || ink == null || geoBox == null || curRects.isEmpty()) return;
            float gx0 = geoBox[0], gy0 = geoBox[1], gx1 = geoBox[2], gy1 = geoBox[3];
            float sx, sy, offx, offy, pxPerUnitY, pxPerUnitX;
            // With calibration, y in bitmap pixels is rc·cal[0]+cal[1], and x maps the geoBox
            // width onto cal[2]..cal[3]. For example, a geoBox x-range of 0..100 with cal[2]=50
            // and cal[3]=950 gives pxPerUnitX 9 and offx 50, so x 10 becomes 140 bitmap px before
            // scaling to the view.
            if (cal != null) { // رسم→بكسل خطي من معايرة الصفحة (cal)
                sx = ir.width() / bmp.getWidth(); sy = ir.height() / bmp.getHeight();
                pxPerUnitY = cal[0]; offy = cal[1];
                pxPerUnitX = (cal[3] - cal[2]) / Math.max(0.0001f, gx1 - gx0);
                offx = cal[2] - gx0 * pxPerUnitX;
                ink = new int[4]; ink[2] = bmp.getWidth(); ink[3] = bmp.getHeight();
            } else { // رسم→بكسل داخل صندوق النصّ المكتشف
                pxPerUnitX = (ink[2] - ink[0]) / Math.max(0.0001f, gx1 - gx0);
                pxPerUnitY = (ink[3] - ink[1]) / Math.max(0.0001f, gy1 - gy0);
                sx = ir.width() / bmp.getWidth(); sy = ir.height() / bmp.getHeight();
                offx = 0f; offy = 0f;
            }
            // آخر مستطيل لكل آية (عليه الدائرة)
            int n = curS.length; int[] lastIdx = new int[n];
            for (int i = 0; i < n; i++) lastIdx[i] = -1;
            for (int r = 0; r < curRects.size(); r++) lastIdx[(int) curRects.get(r)[4]] = r;
            for (int r = 0; r < curRects.size(); r++) {
                float[] rc = curRects.get(r); int idx = (int)rc[4];
                float x1f, y1f, x2f, y2f;
                if (cal != null) {
                    x1f = ir.left + (rc[0] * pxPerUnitX + offx) * sx;
                    x2f = ir.left + (rc[2] * pxPerUnitX + offx) * sx;
                    y1f = ir.top + (rc[1] * pxPerUnitY + offy) * sy;
                    y2f = ir.top + (rc[3] * pxPerUnitY + offy) * sy;
                } else {
                    x1f = ir.left + (ink[0] + (rc[0]-gx0) * pxPerUnitX) * sx;
                    y1f = ir.top + (ink[1] + (rc[1]-gy0) * pxPerUnitY) * sy;
                    x2f = ir.left + (ink[0] + (rc[2]-gx0) * pxPerUnitX) * sx;
                    y2f = ir.top + (ink[1] + (rc[3]-gy0) * pxPerUnitY) * sy;
                }
                // Width and height are kept at least 1 px so a rectangle rounding to zero still
                // exists.
                int w = Math.max(1, Math.round(x2f - x1f)), h = Math.max(1, Math.round(y2f - y1f));
                View v = new View(getContext()); v.setBackground(bandBg()); v.setTag(idx);
                // Each rectangle selects its ayah by the index stored with it, not by its place in
                // the list.
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { selectAyah(idx); } });
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
                lp.leftMargin = Math.round(x1f); lp.topMargin = Math.round(y1f);
                addView(v, lp); placed.add(new float[]{ x1f, y1f, w, h, idx });
                // The dot, dp(16) across, is centred on the left edge of the ayah's last
                // rectangle, halfway down.
                if (lastIdx[idx] == r) { // آخر مستطيل للآية يحمل الدائرة
                    int rd = dp(16);
                    View dot = new View(getContext()); dot.setBackground(dotBg()); dot.setTag(idx);
                    dot.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { selectAyah(idx); } });
                    FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(rd, rd);
                    float cx = x1f, cy = (y1f + y2f) / 2f;
                    dotLp.leftMargin = Math.round(cx - rd/2f); dotLp.topMargin = Math.round(cy - rd/2f);
                    addView(dot, dotLp);
                }
            }
        }

        /** يرسم إطارًا حول كل مستطيلات الآية المختارة (بين miss والمستطيلات). */
        void markSelected(int idx) {
            // Old frames are removed before any early return, so switching marks off clears them.
            for (View v : markViews) removeView(v); markViews.clear();
            if (idx < 0) return;
            if (!Store.marksOn(ReaderActivity.this)) return;
            // Each frame is inserted directly above miss. Math.min keeps the index valid if miss
            // is not a child.
            int insertAt = miss != null ? indexOfChild(miss) + 1 : 0;
            for (float[] p : placed) { if ((int)p[4] != idx) continue;
                View v = new View(getContext()); GradientDrawable bg = new GradientDrawable();
                bg.setColor(0x3AC9A24A); bg.setCornerRadius(dp(8)); bg.setStroke(dp(1), 0xA6C9A24A);
                v.setBackground(bg); v.setClickable(false); v.setFocusable(false);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, (int)p[2]), Math.max(1, (int)p[3]));
                lp.leftMargin = Math.round(p[0]); lp.topMargin = Math.round(p[1]);
                addView(v, Math.min(insertAt, getChildCount()), lp); markViews.add(v);
            }
        }

        /**
         * Every rectangle position depends on the layer size, so a resize rebuilds them. Posting
         * lets the new size settle before getWidth is read.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh);
            // أعد الرسم بعد أن يستقر التخطيط
            post(new Runnable() { public void run() { rebuild(); if (selAyah >= 0) markSelected(selAyah); } });
        }
    }

/**
 * A sample of 1 or less uses the full cache, anything larger the thumbnail cache. A cache hit
 * returns without touching the stream.
 */
private Bitmap bitmap(int pg, int sample) {
        if (sample <= 1) { Bitmap b = CACHE.get(pg); if (b != null) return b; }
        else { Bitmap t = THUMBS.get(pg); if (t != null) return t; }
        InputStream in = Pages.openAny(this, pg); if (in == null) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inSampleSize 2 halves each side, so a thumbnail takes a quarter of the memory.
            if (sample > 1) o.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeStream(in, null, o);
            if (b != null) { if (sample <= 1) CACHE.put(pg, b); else THUMBS.put(pg, b); }
            return b;
        } catch (Exception e) { return null; }
        catch (OutOfMemoryError e) { CACHE.evictAll(); THUMBS.evictAll(); return null; }
        finally { try { in.close(); } catch (Exception ignored) {} }
    }
    /**
     * After Pages.ensure finishes, the full decode runs only if the user is still on that page.
     */
    private void fillAsync(final int pg) {
        Pages.ensure(this, pg, new Pages.Cb() { public void done(final int fetchedPg, boolean ok) {
            if (ok && fetchedPg == page) { decodeAsync(fetchedPg); prefetchWindow(); } }});
    }
    /**
     * Asks Pages to prefetch the next two pages first, then the previous two.
     */
    private void prefetchWindow() { Pages.prefetch(this, new int[] { page + 1, page + 2, page - 1, page - 2 }); }
    private void ensureRightTheme(final int pg) {
        if (Pages.has(this, pg)) return;
        Pages.ensure(this, pg, new Pages.Cb() { public void done(final int fetchedPg, boolean ok) {
            if (ok && fetchedPg == page) { CACHE.remove(fetchedPg); THUMBS.remove(fetchedPg); decodeAsync(fetchedPg); } }});
    }

    /**
     * Shows the loading card with spinner and message, then asks Pages to make the page available.
     * With force set, which is the retry path, Pages.forget runs first.
     */
    private void loadCurrent(boolean force) {
        loadBox.setVisibility(View.VISIBLE); loadSpin.setVisibility(View.VISIBLE); retryBtn.setVisibility(View.GONE);
        loadText.setText("\u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0641\u062d\u0629 " + Brand.ar(page) + "\u2026");
        if (force) Pages.forget(this, page);
        Pages.ensure(this, page, new Pages.Cb() { public void done(final int pg, boolean ok) {
            // Results for a page the user has already left are dropped.
            if (pg != page) return;
            if (ok) { decodeAsync(pg); prefetchWindow(); }
            else { loadSpin.setVisibility(View.GONE);
                loadText.setText("\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0641\u062d\u0629 " + Brand.ar(pg) + "\n\u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a");
                retryBtn.setVisibility(View.VISIBLE); }
        }});
    }

    /** مستطيلات آيات الصفحة من assets/ayah_bands.json (يُحمَّل الملف مرة واحدة). */
    private JSONArray ayatOf(int pg) {
        try {
            // The asset is read in 16 KiB chunks and decoded as UTF-8 the first time it is needed.
            // Any failure returns null and leaves BANDS null, so the next call tries again.
            if (BANDS == null) { InputStream in = getAssets().open("ayah_bands.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] tmp = new byte[16384]; int r;
                while ((r = in.read(tmp)) > 0) out.write(tmp, 0, r); in.close(); BANDS = new JSONObject(new String(out.toByteArray(), "UTF-8")); }
            JSONObject pb = BANDS.optJSONObject(Integer.toString(pg)); return pb == null ? null : pb.optJSONArray("ayat");
        } catch (Exception e) { return null; }
    }
    /** صندوق محتوى الصفحة (للمحاذاة). */
    private JSONObject pageBox(int pg) {
        try {
            // Calls ayatOf only for its side effect of loading BANDS.
            if (BANDS == null) ayatOf(pg);
            JSONObject pb = BANDS == null ? null : BANDS.optJSONObject(Integer.toString(pg));
            return pb == null ? null : pb.optJSONObject("box");
        } catch (Exception e) { return null; }
    }

    // ─── بناء الواجهة ──────────────────────────────────────────────────────────
    private View build() {
        // The root is right-to-left, so START gravities resolve to the right edge.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(pageBg); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // Stage children are stacked in order: imgA, imgB, the ayah layer, the text scroll view,
        // then the badge. The scroll view covers the image layers, so image mode must hide it.
        stage = new FrameLayout(this) {
            // In image mode the stage's listener sees each touch before the ayah layer, whose miss
            // view takes every touch. Once a touch moves past the slop or adds a finger, it is
            // the stage's swipe, pan or pinch, and the layer gets a cancel, not a click.
            @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (textMode || stageTouch == null) return false;
                stageTouch.onTouch(this, ev);
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = ev.getX(); downY = ev.getY(); }
                return ev.getPointerCount() > 1 || Math.hypot(ev.getX() - downX, ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            }
        };
        stage.setBackgroundColor(pageBg);
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));

        // FIT_CENTER is the scale type whose geometry imageRect() reproduces for the ayah
        // rectangles.
        imgA = new ImageView(this); imgA.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stage.addView(imgA, new FrameLayout.LayoutParams(-1, -1));
        imgB = new ImageView(this); imgB.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgB.setVisibility(View.GONE);
        stage.addView(imgB, new FrameLayout.LayoutParams(-1, -1));

        // طبقة الآيات القابلة للنقر + شارة تشخيص
        ayahLayer = new AyahLayer(this);
        stage.addView(ayahLayer, new FrameLayout.LayoutParams(-1, -1));
        diagBadge = new TextView(this); diagBadge.setTextColor(0xFFC9A24A); diagBadge.setTypeface(Brand.cairo(this, 700)); diagBadge.setTextSize(10);
        diagBadge.setPadding(dp(8), dp(3), dp(8), dp(3));
        GradientDrawable db = new GradientDrawable(); db.setColor(0x99140B08); db.setCornerRadius(dp(10)); db.setStroke(dp(1), 0x88C9A24A); diagBadge.setBackground(db);

        // وضع النص: صفحة قابلة للتمرير بخط عثماني
        pageScroll = new ScrollView(this); pageScroll.setFillViewport(true);
        pageCol = new LinearLayout(this); pageCol.setOrientation(LinearLayout.VERTICAL); pageCol.setPadding(dp(10), dp(8), dp(10), dp(8));
        pageScroll.addView(pageCol, new FrameLayout.LayoutParams(-1, -2));
        stage.addView(pageScroll, new FrameLayout.LayoutParams(-1, -1));
        // سحب أفقي سريع يقلب الصفحة
        pageScroll.setOnTouchListener(new View.OnTouchListener() {
            private float dx0, dy0; private long t0;
            @Override public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) { dx0 = ev.getX(); dy0 = ev.getY(); t0 = System.currentTimeMillis(); }
                else if (ev.getActionMasked() == MotionEvent.ACTION_UP) { float dx = ev.getX() - dx0, dy = ev.getY() - dy0;
                    if (Math.abs(dx) > dp(60) && Math.abs(dx) > Math.abs(dy) * 1.5f && System.currentTimeMillis() - t0 < 700)
                        { flip(dx < 0 ? +1 : -1); return true; }
                }
                return false;
            }
        });
        diagBadge.setText("\u0622\u064a\u0627\u062a: \u0660");
        FrameLayout.LayoutParams dbl = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM);
        // START under right-to-left layout puts the badge at the bottom right.
        dbl.setMargins(dp(10), 0, 0, dp(10)); stage.addView(diagBadge, dbl);

        // بطاقة التحميل
        loadBox = new FrameLayout(this);
        GradientDrawable cb = new GradientDrawable(); cb.setColor(cardColor); cb.setCornerRadius(dp(16)); cb.setStroke(dp(1), 0x88C9A24A); loadBox.setBackground(cb);
        LinearLayout li = new LinearLayout(this); li.setOrientation(LinearLayout.VERTICAL); li.setGravity(Gravity.CENTER);
        loadSpin = new ProgressBar(this); li.addView(loadSpin);
        loadText = new TextView(this); loadText.setTextColor(inkColor); loadText.setTypeface(Brand.cairo(this, 600)); loadText.setTextSize(14); loadText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2); tlp.topMargin = dp(12); li.addView(loadText, tlp);
        retryBtn = new TextView(this); retryBtn.setText("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629");
        retryBtn.setTextColor(0xFF2C0307); retryBtn.setTypeface(Brand.cairo(this, 700)); retryBtn.setTextSize(14);
        retryBtn.setPadding(dp(18), dp(9), dp(18), dp(9));
        GradientDrawable rbg = new GradientDrawable(); rbg.setColor(0xFFC9A24A); rbg.setCornerRadius(dp(20)); retryBtn.setBackground(rbg);
        retryBtn.setVisibility(View.GONE);
        retryBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { loadCurrent(true); } });
        LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(-2, -2); retryLp.topMargin = dp(14); li.addView(retryBtn, retryLp);
        loadBox.addView(li, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // The loading card is dp(250) wide, centred above the stage, and hidden until loadCurrent
        // shows it.
        root.addView(loadBox, new FrameLayout.LayoutParams(dp(250), -2, Gravity.CENTER));
        loadBox.setVisibility(View.GONE);

        topBar = buildTop(); root.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        bottomBar = buildBottom(); root.addView(bottomBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // نضبط الـpadding على ارتفاع الأشرطة الحقيقي (فقط لو اتغيّر).
        pageScroll.post(new Runnable() { public void run() {
            int top = topBar == null ? 0 : topBar.getHeight();
            int bot = bottomBar == null ? 0 : bottomBar.getHeight();
            if (pageScroll.getPaddingTop() != top + dp(4) || pageScroll.getPaddingBottom() != bot + dp(4)) {
                pageScroll.setPadding(0, top + dp(4), 0, bot + dp(4));
                if (textMode) renderPage(page);
            }
        }});
        // Zoom controls: +/- zoom the page image, or change the font size in text mode.
        zoomBox = new LinearLayout(this); zoomBox.setOrientation(LinearLayout.VERTICAL); zoomBox.setGravity(Gravity.CENTER);
        ImageView zin = circleIcon(R.drawable.ic_plus, 38, 9);
        ImageView zout = circleIcon(R.drawable.ic_minus, 38, 9);
        zoomBox.addView(zin, new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout.LayoutParams zol = new LinearLayout.LayoutParams(dp(38), dp(38)); zol.topMargin = dp(8);
        zoomBox.addView(zout, zol);
        // In text mode the buttons change the font offset by 2 sp; in image mode they change zoom
        // by 0.25.
        zin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (textMode) bumpFont(+2); else zoomBy(+0.25f); } });
        zout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (textMode) bumpFont(-2); else zoomBy(-0.25f); } });
        FrameLayout.LayoutParams zlp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL); zlp.leftMargin = dp(8);
        root.addView(zoomBox, zlp);

        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Waits for a confirmed single tap so a double tap does not toggle the bars.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) { toggleBars(); return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Fling turning is off while zoomed past 1.05×, so panning does not flip pages. A
                // fling needs at least dp(48) of travel and 220 px/s.
                if (e1 == null || e2 == null || scale > 1.05f) return false;
                float dx = e2.getX() - e1.getX();
                if (Math.abs(dx) < dp(48) || Math.abs(vx) < 220) return false;
                flip(dx < 0 ? +1 : -1); return true;
            }});
        zoom = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // Pinch zoom is clamped to 1..3×. The ayah layer is scaled with the image so its
                // rectangles stay on the text.
                scale = Math.max(1f, Math.min(3f, scale * d.getScaleFactor()));
                imgA.setScaleX(scale); imgA.setScaleY(scale);
                if (ayahLayer != null) { ayahLayer.setScaleX(scale); ayahLayer.setScaleY(scale); }
                return true;
            }});
        stage.setOnTouchListener(stageTouch = new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                // Both detectors see every stage touch. A one-finger move while zoomed pans the
                // image, and the layer's translation is copied from the image.
                zoom.onTouchEvent(ev); gestures.onTouchEvent(ev);
                if (scale > 1.05f && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1) {
                    float ddx = ev.getX() - lastX, ddy = ev.getY() - lastY;
                    imgA.setTranslationX(imgA.getTranslationX() + ddx); imgA.setTranslationY(imgA.getTranslationY() + ddy);
                    if (ayahLayer != null) { ayahLayer.setTranslationX(imgA.getTranslationX()); ayahLayer.setTranslationY(imgA.getTranslationY()); }
                    lastX = ev.getX(); lastY = ev.getY();
                }
                // The start point is recorded on touch down, so the first move's delta is measured
                // from where the finger landed.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) { lastX = ev.getX(); lastY = ev.getY(); }
                return true;
            }});
        return root;
    }
    private float lastX, lastY, downX, downY;
    private float scale = 1f;
    private View.OnTouchListener stageTouch;

    /**
     * Top bar: close button, surah title and subtitle, marks toggle, page bookmark star and night
     * toggle, with a hairline underneath.
     */
    private LinearLayout buildTop() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setBackgroundColor(barColor);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10), dp(8), dp(10), dp(8));
        box.addView(row);
        ImageView close = circleIcon(R.drawable.ic_x, 40, 11); row.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });

        LinearLayout titleWrap = new LinearLayout(this); titleWrap.setOrientation(LinearLayout.HORIZONTAL); titleWrap.setGravity(Gravity.CENTER_VERTICAL);
        ImageView drop = new ImageView(this); drop.setImageResource(R.drawable.logo_drop); titleWrap.addView(drop, new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        headTitle = new TextView(this); headTitle.setTextColor(0xFFC9A24A); headTitle.setTypeface(Brand.cairo(this, 700)); headTitle.setTextSize(15);
        headSub = new TextView(this); headSub.setTextColor(0xCCE8CE8A); headSub.setTypeface(Brand.cairo(this, 400)); headSub.setTextSize(11);
        titles.addView(headTitle); titles.addView(headSub);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f); tlp.setMargins(dp(8), 0, dp(8), 0); titleWrap.addView(titles, tlp);
        row.addView(titleWrap, new LinearLayout.LayoutParams(0, -2, 1f));

        // زر إظهار/إخفاء العلامات
        TextView marksTog = new TextView(this);
        // The pill's fill, label and text colour reflect Store.marksOn only as it was when the bar
        // was built.
        GradientDrawable bgm = new GradientDrawable(); bgm.setCornerRadius(dp(16)); bgm.setColor(Store.marksOn(this) ? 0xFFC9A24A : 0x00000000); bgm.setStroke(dp(1), 0xB3C9A24A); marksTog.setBackground(bgm);
        marksTog.setText(Store.marksOn(this) ? "\u2713 \u0627\u0644\u0639\u0644\u0627\u0645\u0627\u062a" : "\u0627\u0644\u0639\u0644\u0627\u0645\u0627\u062a"); marksTog.setTextColor(Store.marksOn(this) ? 0xFF2C0307 : 0xFFC9A24A);
        marksTog.setTypeface(Brand.cairo(this, 700)); marksTog.setTextSize(11); marksTog.setPadding(dp(10), dp(6), dp(10), dp(6)); marksTog.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2); mp.setMargins(0, 0, dp(6), 0); row.addView(marksTog, mp);
        marksTog.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The marks flag is flipped and the frame updated, then recreate() rebuilds the bar so
            // the pill shows the new state.
            boolean on = !Store.marksOn(ReaderActivity.this); Store.setMarksOn(ReaderActivity.this, on);
            if (ayahLayer != null) ayahLayer.markSelected(on ? selAyah : -1);
            toast(on ? "\u0627\u0644\u0639\u0644\u0627\u0645\u0627\u062a \u0638\u0627\u0647\u0631\u0629" : "\u0627\u0644\u0639\u0644\u0627\u0645\u0627\u062a \u0645\u062e\u0641\u064a\u0629"); ReaderActivity.this.recreate();
        }});
        Press.attach(marksTog);

        markBtn = circleIcon(R.drawable.ic_star_outline, 40, 10); row.addView(markBtn, new LinearLayout.LayoutParams(dp(40), dp(40)));
        markBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Store.toggleMark returns the new state; paintHead swaps the star icon to match.
            boolean on = Store.toggleMark(ReaderActivity.this, page); paintHead();
            toast(on ? "\u0639\u0644\u0627\u0645\u0629 \u0639\u0644\u0649 \u0627\u0644\u0635\u0641\u062d\u0629 " + Brand.ar(page) : "\u0627\u062a\u0634\u0627\u0644\u062a \u0627\u0644\u0639\u0644\u0627\u0645\u0629");
        }});
        nightBtn = circleIcon(R.drawable.ic_moon, 40, 10);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(dp(40), dp(40)); nlp.setMargins(dp(6), 0, 0, 0); row.addView(nightBtn, nlp);
        nightBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Tapping flips night mode and recreate() applies it. start() then re-reads the theme,
            // picks a new palette and evicts the caches.
            boolean n = !Store.night(ReaderActivity.this); Store.setNight(ReaderActivity.this, n); toast("\u0627\u0644\u0648\u0636\u0639: " + (n ? "\u0623\u0633\u0648\u062f" : "\u0623\u0628\u064a\u0636")); ReaderActivity.this.recreate();
        }});
        nightBtn.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press always sets night mode instead of toggling it.
            @Override public boolean onLongClick(View v) { Store.setNight(ReaderActivity.this, true); toast("\u0627\u0644\u0648\u0636\u0639: \u0623\u0633\u0648\u062f"); ReaderActivity.this.recreate(); return true; }
        });
        nightBtn.setColorFilter(0xFFC9A24A);
        hairline(box, false);
        return box;
    }

    /**
     * Bottom bar: page-turn buttons, play/pause, repeat, page and reciter labels, then rows for
     * recitation progress and volume.
     */
    private LinearLayout buildBottom() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setBackgroundColor(barColor);
        hairline(box, true);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(8), dp(12), dp(2));
        box.addView(row);
        ImageView prev = circleIcon(R.drawable.ic_prev, 38, 9); row.addView(prev, new LinearLayout.LayoutParams(dp(38), dp(38)));
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { flip(-1); } });
        playBtn = circleIcon(R.drawable.ic_play, 46, 12);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(46), dp(46)); plp.setMargins(dp(8), 0, dp(8), 0); row.addView(playBtn, plp);
        playBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent ii = new Intent(ReaderActivity.this, AudioService.class);
            // While playing or preparing the button sends "pause". Otherwise it plays this page
            // from the saved ayah position, with automatic page turning.
            if (audioPlaying || audioPreparing) { ii.putExtra("cmd", "pause"); } else { ii.putExtra("cmd", "play"); ii.putExtra("page", page); ii.putExtra("track", Store.ayahPos(ReaderActivity.this, page)); ii.putExtra("autoturn", true); }
            startService(ii);
        }});
        ImageView next = circleIcon(R.drawable.ic_next, 38, 9);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(dp(38), dp(38)); nlp.setMargins(dp(6), 0, 0, 0); row.addView(next, nlp);
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { flip(+1); } });
        repeatBtn = circleIcon(R.drawable.ic_repeat, 40, 10);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(dp(40), dp(40)); rlp.setMargins(dp(8), 0, 0, 0); row.addView(repeatBtn, rlp);
        repeatBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The repeat flag is saved before the service is told, then the button is dimmed or
            // lit to match.
            boolean on = !Store.repeat(ReaderActivity.this); Store.setRepeat(ReaderActivity.this, on);
            Intent ir = new Intent(ReaderActivity.this, AudioService.class); ir.putExtra("cmd", "repeat"); startService(ir);
            paintAudio(); toast(on ? "\u062a\u0643\u0631\u0627\u0631 \u0627\u0644\u0635\u0641\u062d\u0629" : "\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u062a\u0643\u0631\u0627\u0631");
        }});

        LinearLayout labelCol = new LinearLayout(this); labelCol.setOrientation(LinearLayout.VERTICAL); labelCol.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, -2, 1f); labelLp.setMargins(dp(12), 0, dp(6), 0); row.addView(labelCol, labelLp);
        pageBtn = new TextView(this); pageBtn.setTextColor(0xFFC9A24A); pageBtn.setTypeface(Brand.cairo(this, 700)); pageBtn.setTextSize(15); pageBtn.setGravity(Gravity.CENTER);
        recBtn = new TextView(this); recBtn.setTextColor(0xCCE8CE8A); recBtn.setTypeface(Brand.cairo(this, 400)); recBtn.setTextSize(11); recBtn.setGravity(Gravity.CENTER);
        labelCol.addView(pageBtn); labelCol.addView(recBtn);
        pageBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { jumpDialog(); } });
        recBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { reciterDialog(); } });

        // شريط تقدّم التلاوة + الوقت
        LinearLayout ar = new LinearLayout(this); ar.setOrientation(LinearLayout.HORIZONTAL); ar.setGravity(Gravity.CENTER_VERTICAL); ar.setPadding(dp(14), 0, dp(14), dp(4));
        // The bar runs from 0 to 1000, so progress is in thousandths of the track.
        audioBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); audioBar.setMax(1000);
        ar.addView(audioBar, new LinearLayout.LayoutParams(0, dp(6), 1f));
        timeTxt = new TextView(this);  timeTxt.setText("\u0660:\u0660\u0660 / \u0660:\u0660\u0660"); timeTxt.setTextColor(0xCCE8CE8A); timeTxt.setTypeface(Brand.cairo(this, 400)); timeTxt.setTextSize(10);
        LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(-2, -2); timeLp.setMargins(dp(10), 0, 0, 0); ar.addView(timeTxt, timeLp);
        box.addView(ar);

        LinearLayout vr = new LinearLayout(this); vr.setOrientation(LinearLayout.HORIZONTAL); vr.setGravity(Gravity.CENTER_VERTICAL); vr.setPadding(dp(14), 0, dp(14), dp(6));
        volBar = new SeekBar(this); volBar.setMax(100);
        vr.addView(volBar, new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(vr);
        styleVolume(volBar); bindVolume(volBar);
        return box;
    }

    /**
     * Gold-tinted icon in a bordered circle whose fill follows the night flag at build time.
     */
    private ImageView circleIcon(int res, int sizeDp, int padDp) {
        ImageView v = new ImageView(this); v.setImageResource(res); v.setColorFilter(0xFFC9A24A);
        v.setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp));
        GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(night ? 0xFF1B1411 : 0xFF3A0810); bg.setStroke(dp(1), 0xB3C9A24A); v.setBackground(bg);
        return v;
    }
    private void hairline(LinearLayout parent, boolean top) {
        View ln = new View(this); GradientDrawable g = new GradientDrawable(); g.setColor(0x66C9A24A); ln.setBackground(g);
        // With top set the line is inserted at index 0, above the bar's contents; otherwise it is
        // appended below them.
        if (top) parent.addView(ln, 0, new LinearLayout.LayoutParams(-1, dp(1)));
        else parent.addView(ln, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    private void toggleBars() {
        // The top bar, bottom bar and zoom buttons are shown or hidden together.
        barsShown = !barsShown; int v = barsShown ? View.VISIBLE : View.GONE;
        topBar.setVisibility(v); bottomBar.setVisibility(v); zoomBox.setVisibility(v);
    }

    /** Font size: 0 = adaptive (auto-fit). The +/- buttons set an offset (step 2sp) relative to adaptive. */
    private int fontSp = 0;
    private void bumpFont(int delta) {
        // The offset is clamped to -8..16. For example, 14+2 gives 16, and a further +2 stays at
        // 16. It is saved as "font_delta" and the page is fitted again.
        fontSp = Math.max(-8, Math.min(16, fontDelta() + delta));
        Store.prefs(this).edit().putInt("font_delta", fontSp).apply();
        renderPage(page);
        toast(fontSp == 0 ? "\u062d\u062c\u0645 \u0627\u0644\u062e\u0637: \u062a\u0644\u0642\u0627\u0626\u064a" : "\u062d\u062c\u0645 \u0627\u0644\u062e\u0637 " + (fontSp > 0 ? "+" : "") + Brand.ar(fontSp));
    }
    /**
     * Zero counts as not loaded yet, so the preference is read again while the offset is 0.
     */
    private int fontDelta() { if (fontSp == 0) fontSp = Store.prefs(this).getInt("font_delta", 0); return fontSp; }
    private void zoomBy(float d) {
        // Zoom is clamped to 1..3. For example, 2.75+0.25 gives 3.0 and the toast reads 300. At 1×
        // the pan is reset so the page sits centred again.
        scale = Math.max(1f, Math.min(3f, scale + d));
        imgA.setScaleX(scale); imgA.setScaleY(scale);
        if (ayahLayer != null) { ayahLayer.setScaleX(scale); ayahLayer.setScaleY(scale); }
        if (scale <= 1f) { imgA.setTranslationX(0); imgA.setTranslationY(0);
            if (ayahLayer != null) { ayahLayer.setTranslationX(0); ayahLayer.setTranslationY(0); } }
        toast("\u062a\u0643\u0628\u064a\u0631 " + Brand.ar(Math.round(scale * 100)) + "\u066a");
    }
    /**
     * Restores 1× with no pan on both the image and the ayah layer so the two stay aligned.
     */
    private void resetZoom() { scale = 1f; imgA.setScaleX(1f); imgA.setScaleY(1f); imgA.setTranslationX(0); imgA.setTranslationY(0);
        if (ayahLayer != null) { ayahLayer.setScaleX(1f); ayahLayer.setScaleY(1f); ayahLayer.setTranslationX(0); ayahLayer.setTranslationY(0); } }

    private void styleVolume(SeekBar sb) {
        try { sb.setProgressTintList(ColorStateList.valueOf(0xFFC9A24A)); sb.setProgressBackgroundTintList(ColorStateList.valueOf(0x55C9A24A)); sb.setThumbTintList(ColorStateList.valueOf(night ? 0xFFE8CE8A : 0xFF3A0810)); } catch (Exception ignored) {}
    }
    private int volPercent() {
        // Music-stream volume as a percentage. For example, 7 of 15 gives 700/15 = 46. A maximum
        // of 0, or any error, gives 0.
        try { AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE); int mx = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); return mx > 0 ? (int) (100L * am.getStreamVolume(AudioManager.STREAM_MUSIC) / mx) : 0; } catch (Exception e) { return 0; }
    }
    private void bindVolume(SeekBar sb) {
        sb.setProgress(volPercent());
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
            @Override public void onProgressChanged(SeekBar s, int val, boolean fromUser) {
                // Only user drags are sent to AudioService. setProgress from the observer or
                // onResume is not user input, so it does not send a command back.
                if (!fromUser) return;
                Intent ii = new Intent(ReaderActivity.this, AudioService.class); ii.putExtra("cmd", "volset"); ii.putExtra("vol", val); startService(ii);
            }});
    }
    private void watchVolume() {
        try {
            // One observer is created and reused. It is bound to the main-thread handler, so
            // onChange can update the seek bar directly.
            if (volObs == null) volObs = new ContentObserver(ui) { @Override public void onChange(boolean self) { if (volBar != null) volBar.setProgress(volPercent()); } };
            // Observes all system settings including descendants, which covers volume changes.
            // Registration happens on every resume and is paired with unwatchVolume on pause.
            getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volObs);
        } catch (Exception ignored) {}
    }
    private void unwatchVolume() { try { if (volObs != null) getContentResolver().unregisterContentObserver(volObs); } catch (Exception ignored) {} }

    private int dp(float v) { return Brand.dp(this, v); }

    // ─── تحديث الحالة + مستقبل الصوت ───────────────────────────────────────────
    private void paintHead() {
        // The title is the surah the page belongs to. The subtitle shows juz, hizb and page; the
        // star reflects the page bookmark.
        QuranData d = QuranData.get(this); int s = d.surahOfPage(page);
        headTitle.setText(d.surah(s).name);
        headSub.setText("\u0627\u0644\u062c\u0632\u0621 " + Brand.ar(d.juzOfPage(page)) + " \u2014 \u0627\u0644\u062d\u0632\u0628 " + Brand.ar(d.hizbOfPage(page)) + " \u2014 \u0635\u0641\u062d\u0629 " + Brand.ar(page));
        pageBtn.setText("\u0635\u0641\u062d\u0629 " + Brand.ar(page) + " / " + Brand.ar(Pages.COUNT));
        boolean m = Store.hasMark(this, page); markBtn.setImageResource(m ? R.drawable.ic_star : R.drawable.ic_star_outline); markBtn.setColorFilter(m ? 0xFFE8CE8A : 0xFFC9A24A);
        // The tint is reapplied here because it depends on the current page.
        applyTint();
    }

    private void paintAudio() {
        // The reciter label, the play/pause icon and the repeat button's colour and opacity all
        // come from current state.
        Reciters.Reciter r = Reciters.current(this); recBtn.setText(r.name + " \u2014 \u0645\u0631\u062a\u0644");
        playBtn.setImageResource(audioPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        repeatBtn.setColorFilter(Store.repeat(this) ? 0xFFE8CE8A : 0xFFC9A24A); repeatBtn.setAlpha(Store.repeat(this) ? 1f : 0.5f);
    }

    // ─── الشيوخ / الانتقال ─────────────────────────────────────────────────────
    private void reciterDialog() {
        final List<Reciters.Reciter> list = Reciters.enabled();
        String[] n = new String[list.size()]; for (int i = 0; i < list.size(); i++) n[i] = list.get(i).name;
        new AlertDialog.Builder(this).setTitle("\u0627\u0644\u0634\u064a\u062e")
            .setItems(n, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // Picking the reciter already in use does nothing. Otherwise the choice is saved
                // and playback restarts on this page with no track extra.
                Reciters.Reciter r = list.get(w); if (r == Reciters.current(ReaderActivity.this)) return;
                Store.setReciter(ReaderActivity.this, Reciters.indexOf(r));
                paintAudio();
                Intent ir = new Intent(ReaderActivity.this, AudioService.class); ir.putExtra("cmd", "play");
                ir.putExtra("page", page);
                startService(ir); toast("\u0627\u0644\u0634\u064a\u062e: " + r.name);
            }}).show();
    }

    private void jumpDialog() {
        final EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field opens with the current page, in left-to-right direction so the digits read
        // naturally.
        input.setHint("\u0645\u0646 \u0661 \u0625\u0644\u0649 \u0666\u0660\u0664"); input.setText(Integer.toString(page)); input.setTextDirection(View.TEXT_DIRECTION_LTR); input.setGravity(Gravity.CENTER);
        new AlertDialog.Builder(this).setTitle("\u0627\u0630\u0647\u0628 \u0625\u0644\u0649 \u0635\u0641\u062d\u0629").setView(input)
            .setPositiveButton("\u0627\u0630\u0647\u0628", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                try { int p = Integer.parseInt(input.getText().toString().trim());
                    // Numbers outside 1..604 and text that cannot be parsed both produce the same
                    // toast.
                    if (p < 1 || p > Pages.COUNT) { toast("\u0631\u0642\u0645 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d"); return; }
                    goTo(p);
                } catch (Exception e) { toast("\u0631\u0642\u0645 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d"); }
            }}).setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null).show();
    }


    private void goHome() { Intent h = new Intent(this, MainActivity.class); h.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(h); finish(); }
    /**
     * Back closes the reader, the same as the close button.
     */
    @Override public void onBackPressed() { finish(); }

    private final BroadcastReceiver audioRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // A broadcast without a page extra is taken as being about the current page.
            int p = i.getIntExtra("page", page);
            audioPlaying = i.getBooleanExtra("playing", false); audioPreparing = i.getBooleanExtra("prep", false);
            long pos = i.getLongExtra("pos", -1); long dur = i.getLongExtra("dur", -1);
            if (audioBar != null && pos >= 0) {
                // Position over duration in thousandths. For example, pos 30,000 and dur 120,000
                // give 250 and the text "0:30 / 2:00". With no duration only the elapsed time is
                // shown.
                if (dur > 0) { audioBar.setMax(1000); audioBar.setProgress((int) (1000L * pos / dur)); timeTxt.setText(clock(pos) + " / " + clock(dur)); }
                else { timeTxt.setText(clock(pos)); }
            }
            String err = i.getStringExtra("err"); if (err != null) toast(err);
            // Auto-turn follows the recitation onto the next page.
            if (p != page && i.getBooleanExtra("autoturn", false)) goTo(p);
            // أثناء التلاوة: علّم الآية اللي بتتقرأ على الصفحة الحالية.
            if (i.getBooleanExtra("playing", false) && p == page) {
                int t = i.getIntExtra("track", -1);
                int[] recited = (t >= 0) ? ayahAt(page, t) : null;
                if (recited != null) {
                    int[] prev = Store.ayahMark(ReaderActivity.this, page);
                    if (prev == null || prev[0] != recited[0] || prev[1] != recited[1]) {
                        Store.setAyahMark(ReaderActivity.this, page, recited[0], recited[1]);
                        Store.setAyahPos(ReaderActivity.this, page, t);
                        // In image mode the ayah layer frames the recited ayah instead.
                        if (textMode) renderPage(page); // أعد بناء الصفحة عشان الآية الحالية تتلوّن
                        else { selAyah = indexOfAyah(recited[0], recited[1]); if (ayahLayer != null) ayahLayer.markSelected(selAyah); }
                    }
                }
            }
            paintAudio();
        }
    };

    /**
     * Minutes and seconds in Arabic-Indic digits, with a leading zero for seconds below 10. For
     * example, 125,000 ms gives 2:05.
     */
    private String clock(long ms) { long s = ms / 1000; return Brand.ar((int) (s / 60)) + ":" + (s % 60 < 10 ? "\u0660" : "") + Brand.ar((int) (s % 60)); }
    /**
     * Short toast shared by all status messages.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
