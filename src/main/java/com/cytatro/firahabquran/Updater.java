/*
 * Checks the update server for a newer release. fetch reads the small version file (version code
 * and name, notes, apk address, size and SHA-256 of the apk) and gives null when it cannot be
 * read. saveCheck keeps the last result in the "updater" preferences, where UpdateActivity reads
 * it back through saved, since the banner opens that screen with a plain intent. isNewer compares
 * the offered version code with the installed one. verifiedApk checks a finished download against
 * the listed size and checksum; a file that does not match is deleted with its download entry.
 */
package com.cytatro.firahabquran;

import android.app.DownloadManager;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/** فحص التحديثات من ملف الإصدار على الخادم. */
public class Updater {
    public static final String VERSION_URL = "https://updates.example/firahabquran/version.json";
    public static final String PREFS = "updater";

    public static class Info {
        public int versionCode; public String versionName = "", notes = "", apk = "", sha256 = "";
        public long size;
    }

    public static Info fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            // A status other than 200 throws from getInputStream and so also gives null.
            try (java.util.Scanner s = new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return parse(s.next());
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static Info parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        Info i = new Info();
        i.versionCode = o.getInt("versionCode");
        i.versionName = o.optString("versionName", "");
        i.notes = o.optString("notes", "");
        i.apk = o.getString("apk");
        i.size = o.optLong("size", 0);
        i.sha256 = o.optString("sha256", "");
        return i;
    }

    /** Stores the time, the error text and the release (removed when the check failed). */
    public static void saveCheck(Context c, Info i, String err) {
        String json = null;
        try {
            if (i != null) json = new JSONObject().put("versionCode", i.versionCode).put("versionName", i.versionName)
                    .put("notes", i.notes).put("apk", i.apk).put("size", i.size).put("sha256", i.sha256).toString();
        } catch (Exception ignored) {}
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("checked_at", System.currentTimeMillis())
                .putString("err", err).putString("info", json).apply();
    }

    /** The release stored by the last saveCheck, or null when that check failed or none ran. */
    public static Info saved(Context c) {
        try { return parse(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("info", null)); }
        catch (Exception e) { return null; }
    }

    @SuppressWarnings("deprecation")
    public static boolean isNewer(Info i, Context c) {
        try {
            return i.versionCode > c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) { return false; }
    }

    /**
     * The downloaded file when its size and SHA-256 match the version file, else null. A positive
     * id names the file through the download manager; otherwise the fixed name is checked.
     */
    public static File verifiedApk(Context c, Info i, long id) {
        String name = id > 0 ? InstallPrompt.fileName(c, id) : "";
        File f = new File(Installer.dir(c), name.length() > 0 ? name : Installer.NAME);
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte d : md.digest()) hex.append(String.format("%02x", d));
            if (f.length() == i.size && hex.toString().equalsIgnoreCase(i.sha256)) return f;
        } catch (Exception ignored) {}
        // Removing the entry too keeps InstallPrompt.ready from finding the refused file by name.
        f.delete();
        if (id > 0) ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        return null;
    }
}
