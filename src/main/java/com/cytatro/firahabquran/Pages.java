/*
 * Supplies the 604 page images for the current day or night theme, drawing on bundled assets, a
 * permanent per-theme download folder and a size-capped per-theme cache. ensure and prefetch pass
 * missing pages to request, which keeps one entry per "theme:page" in WAITERS and queues a
 * FetchTask on one of two single-thread executors. FetchTask writes the image into the cache
 * through fetchTo and then hands the waiting callbacks to the main thread. downloadSet fills the
 * permanent folder on a separate thread instead. open and openAny read a page from the assets
 * first, then the permanent folder, then the cache.
 */
package com.cytatro.firahabquran;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Pages {

    /**
     * Valid page numbers run from 1 to COUNT, which ensure and prefetch enforce before any lookup
     * or fetch.
     */
    public static final int COUNT = 604;

    // مصدر الصفحات بالنمطين (مظلم ونهاري).
    public static final String DARK_BASE    = "https://pages.example/mushaf-madani-cdn/main/dark/";
    public static final String LIGHT_BASE   = "https://pages.example/mushaf-madani-cdn/main/light/";

    /**
     * A file of this size or smaller counts as absent in has, countHave, open and fetchTo, so a
     * truncated or error body is never served and gets fetched again.
     */
    private static final long MIN_BYTES = 5_000L;

    // ميزانية التخزين المؤقت للصفحات التي لم تُحفظ (تُحذف بالأقدم عند التجاوز).
    public static final long CACHE_CAP = 48L * 1024 * 1024; // 48 ميجابايت

    /**
     * Urgent requests from ensure get their own queue, so they never wait behind a backlog of
     * prefetches on AHEAD; each queue runs one fetch at a time.
     */
    private static final ExecutorService URGENT = Executors.newSingleThreadExecutor();
    private static final ExecutorService AHEAD  = Executors.newSingleThreadExecutor();

    // أصحاب الانتظار لكل صفحة جارية التحميل (فيتش واحد فقط لكل صفحة)،
    // مع مسلّم رسائل مشترك. هكذا لا تُرسَل صفحة مرتين، ولكن كل من يحتاجها ينالها.
    public interface Cb { void done(int page, boolean ok); }
    /**
     * Holds a key from the moment request queues a fetch until FetchTask removes it after the
     * fetch ends; compound get-then-put steps lock on the map itself, as request and FetchTask do.
     */
    static final Map<String, List<Cb>> WAITERS = Collections.synchronizedMap(new HashMap<String, List<Cb>>());
    /**
     * Callbacks and progress reports are posted here, so they run on the UI thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** موضع صفحة مُضمَّنة داخل الـ AAB */
    public static String assetPath(Context ctx, int page) {
        // Page 7 in the light theme gives "pages/light/007.png".
        String theme = Store.night(ctx) ? "dark" : "light";
        return "pages/" + theme + "/" + name(page);
    }

    public static String theme(Context ctx) {
        return Store.night(ctx) ? "dark" : "light";
    }

    private static String name(int page) {
        // Locale.US keeps the digits ASCII whatever the device locale is; page 7 becomes "007.png"
        // and page 604 becomes "604.png".
        return String.format(Locale.US, "%03d.png", page);
    }

    // ── مواضع الملفات ──

    private static File permDir(Context ctx, String theme) {
        // Folders are created lazily on every lookup, and the mkdirs result is ignored.
        File d = new File(ctx.getFilesDir(), "pages/" + theme);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File cacheDir(Context ctx, String theme) {
        File d = new File(ctx.getCacheDir(), "pages/" + theme);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    // ملف التحميل الكامل للمصحف (يُحفظ للأبد).
    public static File fileFor(Context ctx, String theme, int page) {
        return new File(permDir(ctx, theme), name(page));
    }

    // صورة عرض لمصحف غير مُحمَّل بعد (في الكاش المؤقت).
    static File cached(Context ctx, String theme, int page) {
        return new File(cacheDir(ctx, theme), name(page));
    }

    /**
     * This returns the cache path even when that file does not exist, and neither path is
     * size-checked here, so callers must test the file themselves.
     */
    public static File file(Context ctx, int page) {
        String theme = theme(ctx);
        File perm = fileFor(ctx, theme, page);
        if (perm.exists()) return perm;
        return cached(ctx, theme, page);
    }

    // عدد الصفحات المُحمَّلة كاملاً (للتحقّق أن ذلك المصحف مكتمل، وإظهار تقدّم التحميل).
    public static int countHave(Context ctx, String theme) {
        // Only the permanent folder counts, not assets or cache, so 604 means the whole set for
        // that theme is downloaded.
        int n = 0;
        for (int p = 1; p <= COUNT; p++) {
            File f = fileFor(ctx, theme, p);
            if (f.exists() && f.length() > MIN_BYTES) n++;
        }
        return n;
    }

    private static boolean inAssets(Context ctx, int page) {
        // Opening and closing the asset is only a probe for its presence; any failure reads as not
        // bundled.
        try { ctx.getAssets().open(assetPath(ctx, page)).close(); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Checks only the current theme, in the order permanent, cache, then assets.
     */
    public static boolean has(Context ctx, int page) {
        String theme = theme(ctx);
        File perm = fileFor(ctx, theme, page);
        if (perm.exists() && perm.length() > MIN_BYTES) return true;
        File cache = cached(ctx, theme, page);
        if (cache.exists() && cache.length() > MIN_BYTES) return true;
        return inAssets(ctx, page);
    }

    // احذف صورة تالفة أو ناقصة ليُعاد جلبها.
    public static void forget(Context ctx, int page) {
        // Bundled assets are untouched, so has can still report a page that is shipped in the app
        // after it is forgotten.
        String theme = theme(ctx);
        File cache = cached(ctx, theme, page);
        if (cache.exists()) cache.delete();
        File perm = fileFor(ctx, theme, page);
        if (perm.exists()) perm.delete();
    }

    // ── جلب صفحة واحدة إلى الكاش ──

    /** تأكّد من توفّر الصفحة: المُضمَّنة فوراً، والناقصة تُجلب بأولوية قصوى ثم يُبلَّغ cb. */
    public static void ensure(Context ctx, int page, Cb cb) {
        // Out-of-range pages fail at once, on the caller's thread.
        if (page < 1 || page > COUNT) {
            if (cb != null) cb.done(page, false);
            return;
        }
        // A page that is already present is reported synchronously on the caller's thread, not
        // through MAIN.
        if (has(ctx, page)) {
            if (cb != null) cb.done(page, true);
            return;
        }
        // Otherwise the callback arrives later on the main thread, after the fetch finishes.
        request(ctx, theme(ctx), page, cb, true);
    }

    /** جلب مسبق صامت بأولوية منخفضة (لا يحتاج رداً). يتخطّى الموجود أو الجاري. */
    public static void prefetch(Context ctx, int... pages) {
        String theme = theme(ctx);
        for (int page : pages) {
            if (page < 1 || page > COUNT) continue;
            if (has(ctx, page)) continue;
            request(ctx, theme, page, null, false);
        }
    }

    /**
     * A second request for the same theme and page adds only its callback, so one fetch serves
     * every caller.
     */
    private static void request(Context ctx, String theme, int page, Cb cb, boolean urgent) {
        // The theme is part of the key, so after a theme switch a fetch of the other theme's image
        // is not joined.
        String key = theme + ":" + page;
        synchronized (WAITERS) {
            List<Cb> list = WAITERS.get(key);
            if (list != null) { // مُحمَّل بالفعل: انضم إلى المنتظرين وانتهى
                if (cb != null) list.add(cb);
                return;
            }
            // The list is created even with no callback, so an ensure that arrives during a
            // prefetch joins it instead of starting a second fetch.
            list = new ArrayList<Cb>();
            if (cb != null) list.add(cb);
            WAITERS.put(key, list);
        }
        FetchTask task = new FetchTask(ctx, theme, page, key);
        try {
            (urgent ? URGENT : AHEAD).execute(task);
        } catch (Exception ex) {
            // If the executor rejects the task, the key is dropped so a later request can start a
            // new fetch.
            WAITERS.remove(key);
        }
    }

    // ── تحميل كامل لمصحف ──

    /** يُحمَّل كامل للمصحف المُختار إلى مخزنه الدائم. يُبلغ التقدّم كل 8 صفحات وعند الانتهاء. */
    public static void downloadSet(Context ctx, String theme, SetProgress cb) {
        // Each call starts a new plain thread running a DownloadTask, which reports through cb on
        // the main thread.
        new Thread(new DownloadTask(ctx, theme, cb)).start();
    }

    public interface SetProgress { void onProgress(String theme, int done, int total, boolean finished); }

    // ── شبكة ──

    static boolean fetchTo(Context ctx, String theme, int page, File dest) {
        // Used both for cache images (FetchTask) and permanent downloads (DownloadTask); the body
        // goes to dest plus ".tmp" and is renamed only when complete, so dest never holds a
        // partial file.
        boolean success = false;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        File tmp = new File(dest.getAbsolutePath() + ".tmp");
        try {
            // Remote names are not zero-padded: page 7 is fetched as "p7.png" but stored locally
            // as "007.png".
            String url = (theme.equals("dark") ? DARK_BASE : LIGHT_BASE) + "p" + page + ".png";
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) FirahabQuran/2.4");
            // Requests no content coding, so the bytes written are the image itself.
            conn.setRequestProperty("Accept-Encoding", "identity");
            // Any status other than 200 fails without writing; the finally block still
            // disconnects.
            if (conn.getResponseCode() != 200) return false;
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[32768];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Both streams are closed and nulled before the rename, so the finally block does not
            // close them again.
            out.flush(); out.close(); out = null;
            in.close(); in = null;

            // A body of MIN_BYTES or less, or a failed rename, returns false, and the finally
            // block then deletes the temporary file.
            if (tmp.length() > MIN_BYTES && tmp.renameTo(dest)) { success = true; return true; }
            return false;
        } catch (Exception ignore) {
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignore) {}
            if (in != null) try { in.close(); } catch (Exception ignore) {}
            if (conn != null) conn.disconnect();
            // Only a successful fetch into the cache folder itself triggers trimming, matched by
            // absolute path, so permanent downloads never shrink the cache.
            if (!success && tmp.exists()) tmp.delete();
            // إن حُمِّلت صورة عرض جديدة في الكاش المؤقت، قلّم الكاش ليبقى ضمن الحدّ.
            if (success && dest.getParentFile() != null
                    && dest.getParentFile().getAbsolutePath().equals(cacheDir(ctx, theme).getAbsolutePath())) {
                trim(ctx, theme);
            }
        }
    }

    /** عند تجاوز CACHE_CAP يُحذف الأقدم وصولاً (LRU) حتى يعود الكاش داخل الحدّ. */
    private static void trim(Context ctx, String theme) {
        // Sums every file in the theme's cache; when over the cap it deletes the oldest by
        // lastModified first, which open refreshes on each read, until back under the cap. With
        // the cap at 48 MiB (50,331,648 bytes) and 50 MiB of 1 MiB files, the two least recently
        // used files are removed.
        try {
            File dir = cacheDir(ctx, theme);
            File[] files = dir.listFiles();
            if (files == null) return;
            long total = 0;
            for (File f : files) total += f.length();
            if (total <= CACHE_CAP) return;
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
            });
            for (File f : files) {
                if (total <= CACHE_CAP) break;
                long len = f.length();
                // The total drops only when a delete succeeds; otherwise the loop moves on to the
                // next oldest file.
                if (f.delete()) total -= len;
            }
        } catch (Exception ignore) {}
    }

    // ── فتح ──

    /** افتح صفحة مُصمَّمة (الصورة المُضمَّنة حسب النمط المُختار) أو الكاش/التحميل. */
    public static InputStream open(Context ctx, int page) {
        // A failure at any source falls through to the next; null means the page is nowhere for
        // this theme, and the caller owns and must close the returned stream.
        try { return ctx.getAssets().open(assetPath(ctx, page)); } catch (Exception e) {}
        // التحميل الدائم للمصحف المُختار
        try {
            File p = fileFor(ctx, theme(ctx), page);
            if (p.exists() && p.length() > MIN_BYTES) return new FileInputStream(p);
        } catch (Exception e) {}
        // الصورة المُحمَّلة بالكاش
        try {
            File c = cached(ctx, theme(ctx), page);
            if (c.exists() && c.length() > MIN_BYTES) {
                c.setLastModified(System.currentTimeMillis()); // تسجيل الاستخدام (LRU)
                return new FileInputStream(c);
            }
        } catch (Exception e) {}
        return null;
    }

    // مثل open، وإن لم تتوفّر الصفحة بالنمط المُختار فبالنمط الآخر.
    public static InputStream openAny(Context ctx, int page) {
        InputStream in = open(ctx, page);
        if (in != null) return in;
        String other = theme(ctx).equals("dark") ? "light" : "dark";
        try { return ctx.getAssets().open("pages/" + other + "/" + name(page)); } catch (Exception e) {}
        try { File p = fileFor(ctx, other, page); if (p.exists() && p.length() > MIN_BYTES) return new FileInputStream(p); } catch (Exception e) {}
        try { File c = new File(cacheDir(ctx, other), name(page)); if (c.exists() && c.length() > MIN_BYTES) return new FileInputStream(c); } catch (Exception e) {}
        return null;
    }

    /** حجم الكاش المؤقت الحالي بالبايت. */
    public static long cacheBytes(Context ctx, String theme) {
        // Counts every file in the folder, including any temporary file still present.
        long total = 0;
        File[] files = cacheDir(ctx, theme).listFiles();
        if (files != null) for (File f : files) total += f.length();
        return total;
    }
}
