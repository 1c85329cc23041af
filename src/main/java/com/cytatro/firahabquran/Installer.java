/*
 * Downloads an update apk with the system download manager into the app's external Downloads
 * folder under a fixed name. start removes the previous download's entry and deletes an older
 * copy, queues the request (its notification
 * stays when done, so a tap on it installs), stores the id as "dm_id" in the "updater" preferences
 * for UpdateCard, and returns it. The download is then polled every half second on the main
 * looper: progress is reported while it runs, and done once it succeeds, fails or disappears.
 */
package com.cytatro.firahabquran;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** تنزيل نسخة التحديث بمدير التنزيلات. */
public class Installer {
    public static final String NAME = "firahab-update.apk";

    public interface Cb { void progress(int pct, long got, long total); void done(boolean ok, String err); }

    static File dir(Context c) { return c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); }

    public static long start(Activity a, Updater.Info i, final Cb cb) {
        final DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // The previous entry goes, so InstallPrompt finds only this download under the name; and
        // without the old copy the manager keeps the fixed name instead of adding a "-1".
        long old = a.getSharedPreferences(Updater.PREFS, Context.MODE_PRIVATE).getLong("dm_id", -1);
        if (old != -1) dm.remove(old);
        new File(dir(a), NAME).delete();
        final long id = dm.enqueue(new DownloadManager.Request(Uri.parse(i.apk))
                .setTitle("تحديث التطبيق " + i.versionName)
                .setMimeType(InstallPrompt.MIME)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(a, Environment.DIRECTORY_DOWNLOADS, NAME));
        a.getSharedPreferences(Updater.PREFS, Context.MODE_PRIVATE).edit().putLong("dm_id", id).apply();
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                // A download removed from the manager (cancelled by the user) counts as failed.
                int st = DownloadManager.STATUS_FAILED;
                long got = 0, total = 0;
                try (Cursor k = dm.query(new DownloadManager.Query().setFilterById(id))) {
                    if (k != null && k.moveToFirst()) {
                        st = k.getInt(k.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        got = k.getLong(k.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        total = k.getLong(k.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    }
                } catch (Exception ignored) {}
                if (st == DownloadManager.STATUS_SUCCESSFUL) cb.done(true, null);
                else if (st == DownloadManager.STATUS_FAILED) cb.done(false, null);
                else {
                    if (total > 0) cb.progress((int) (got * 100 / total), got, total);
                    h.postDelayed(this, 500);
                }
            }
        });
        return id;
    }
}
