/*
 * Picks and checks audio stream addresses for a radio player. build orders the candidates as the
 * last stream that worked, if its host is allowed, then the primary address, then the direct
 * stream. prefetch builds that list on a background thread, posts the caller's callback to the
 * main thread, and then resolves the direct stream's redirects and appends copies on alternate
 * hosts to the shared cache. candidates serves that cache while it is under ten minutes old and
 * otherwise rebuilds. resolve follows up to five redirects by hand, forcing https on each hop.
 */
package com.cytatro.firahabquran;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/** راديو القرآن: مصدر أساسي من Worker ثم رابط Radiojar مباشر. */
public class Radio {
    private static final String PREFS_NAME = "radio";
    public static final String PRIMARY = "https://radio-worker.example/radio/quran";

    public static String forceHttps(String url) {
        if (url == null) return null;
        url = url.trim();
        if (url.startsWith("https://")) return url;
        if (url.startsWith("http://")) return "https://" + url.substring(7);
        return url;
    }

    /**
     * Returns the final URL only on a 200; a missing Location, any other status, an error, or a
     * fifth redirect in a row all give null.
     */
    public static String resolve(String source) {
        String current = forceHttps(source);
        for (int i = 0; i < 5 && current != null; i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(current).openConnection();
                // Automatic following is off, so each 3xx reaches this loop and its Location can
                // be forced to https.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("User-Agent", "FirahabQuran/5.34");
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = conn.getHeaderField("Location");
                    if (location == null || location.length() == 0) return null;
                    current = forceHttps(location);
                    continue;
                }
                return code == 200 ? current : null;
            } catch (Exception ignored) {
                return null;
            } finally {
                // Runs on every exit from the try, including continue.
                if (conn != null) conn.disconnect();
            }
        }
        return null;
    }

    /** قائمة مرشحين مخزنة — تُبنى في الخلفية. */
    private static volatile java.util.List<String> cache;
    /**
     * Written by the prefetch thread and read by callers on other threads; volatile makes each
     * write visible to them.
     */
    private static volatile long cacheAt;

    /**
     * Empty string when nothing is stored or preferences fail; build then skips it as not allowed.
     */
    public static String lastGood(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("src", "");
        } catch (Exception e) { return ""; }
    }

    public static void setLastGood(Context ctx, String src) {
        try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("src", src).apply();
        } catch (Exception ignored) { }
    }

    /** مرشح مخزن إن وُجد وطازج. */
    public static java.util.List<String> cachedCandidates() {
        // Reads the field once, so the checks and the return see the same list.
        java.util.List<String> c = cache;
        if (c == null || c.isEmpty()) return null;
        // A list older than ten minutes counts as stale.
        if (System.currentTimeMillis() - cacheAt > 10 * 60 * 1000L) return null;
        return c;
    }

    /** يبني المرشح في خيط خلفي وينده callback على الرئيسي بعد التجهيز. */
    public static void prefetch(final Context ctx, final Runnable done) {
        // Bound to the main looper, so done runs on the UI thread.
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(new Runnable() { @Override public void run() {
            try {
                java.util.List<String> built = build(ctx);
                if (built != null && !built.isEmpty()) {
                    cache = built;
                    cacheAt = System.currentTimeMillis();
                }
            } catch (Throwable ignored) { }
            // نبلّغ بالجاهزية قبل حلّ روابط Radiojar البديلة.
            if (done != null) h.post(done);
            // done is already posted, so the caller may read the cache before these alternate
            // hosts are appended.
            try {
                java.util.List<String> fallbacks = resolveFallbacks();
                if (fallbacks != null && !fallbacks.isEmpty()) {
                    java.util.List<String> merged = cache;
                    merged = merged == null ? new java.util.ArrayList<String>() : new java.util.ArrayList<>(merged);
                    // Appends, on a copy that readers of the published list never see change, only
                    // URLs not already present, keeping the build order first.
                    for (int i = 0; i < fallbacks.size(); i++) if (!merged.contains(fallbacks.get(i))) merged.add(fallbacks.get(i));
                    cache = merged; cacheAt = System.currentTimeMillis();
                }
            } catch (Throwable ignored) { }
        } }).start();
    }

    public static final String STREAM = "https://stream.radiojar.com/8s5u5tpdtwzuv";

    /** رابط Radiojar الحي وأشقاؤه. */
    private static java.util.List<String> resolveFallbacks() {
        // Empty when the direct stream does not resolve; otherwise the resolved URL first, then
        // the same path and query on each alternate host.
        java.util.List<String> out = new java.util.ArrayList<>();
        String first = resolve(STREAM);
        if (first != null) {
            add(out, first);
            String[] hosts = hostsFor(first);
            for (int h = 0; h < hosts.length; h++) add(out, withHost(first, hosts[h]));
        }
        return out;
    }

    private static void add(java.util.List<String> out, String url) {
        // Skips null, empty and duplicate URLs, so insertion order sets priority.
        if (url != null && url.length() > 0 && !out.contains(url)) out.add(url);
    }

    public static java.util.List<String> candidates(Context ctx) {
        java.util.List<String> c = cachedCandidates();
        // Returns a copy, so callers cannot change the shared cached list.
        if (c != null) return new java.util.ArrayList<>(c);
        return build(ctx);
    }

    private static java.util.List<String> build(Context ctx) {
        java.util.List<String> out = new java.util.ArrayList<>();
        String memo = lastGood(ctx);
        // The stored source goes first only when it passes isAllowed.
        if (isAllowed(memo)) out.add(memo);
        // الترتيب: آخر مصدر ناجح، ثم الـ Worker، ثم رابط Radiojar المباشر.
        add(out, PRIMARY);
        add(out, forceHttps(STREAM));
        return out;
    }

    /** رابط مسموح: Worker أو Radiojar. */
    private static boolean isAllowed(String url) {
        // Accepts the exact primary address or any host under the direct stream's domain;
        // unparseable URLs are rejected.
        if (url == null || url.length() == 0) return false;
        if (url.equals(PRIMARY)) return true;
        try {
            String host = new java.net.URL(url).getHost();
            return host != null && (host.equals("stream.radiojar.com") || host.endsWith(".radiojar.com"));
        } catch (Exception e) { return false; }
    }

    private static String[] hostsFor(String url) {
        try {
            String host = new java.net.URL(url).getHost();
            // Alternate hosts are offered only for a resolved host under the stream domain; any
            // other host gets none.
            if (host != null && host.endsWith(".radiojar.com"))
                return new String[]{"n0e.radiojar.com", "n02.radiojar.com", "n03.radiojar.com", "n04.radiojar.com", "n05.radiojar.com"};
        } catch (Exception ignored) { }
        return new String[0];
    }

    /**
     * Rebuilds the URL with https, the new host, and the original path and query; port and
     * fragment are dropped, and an unparseable URL gives null.
     */
    private static String withHost(String url, String host) {
        try {
            java.net.URL u = new java.net.URL(url);
            String q = u.getQuery();
            return "https://" + host + u.getPath() + (q != null && q.length() > 0 ? "?" + q : "");
        } catch (Exception e) { return null; }
    }

}
