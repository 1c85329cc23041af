/*
 * Hands a verified update file to the system installer. fileName gives the name the download
 * manager stored a download under (empty when unknown). ready looks for the finished download of
 * that name and opens it in the package installer through the manager's content URI, so no file
 * path leaves the app.
 */
package com.cytatro.firahabquran;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/** فتح مثبّت النظام لملف التحديث. */
public class InstallPrompt {
    public static final String MIME = "application/vnd.android.package-archive";

    private static DownloadManager dm(Context c) { return (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE); }

    private static String name(Cursor k) {
        String u = k.getString(k.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        return u == null ? "" : Uri.parse(u).getLastPathSegment();
    }

    public static String fileName(Context c, long id) {
        try (Cursor k = dm(c).query(new DownloadManager.Query().setFilterById(id))) {
            if (k != null && k.moveToFirst()) return name(k);
        } catch (Exception ignored) {}
        return "";
    }

    public static void ready(Context c, String name) {
        try (Cursor k = dm(c).query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL))) {
            while (k != null && k.moveToNext()) {
                if (!name.equals(name(k))) continue;
                Uri u = dm(c).getUriForDownloadedFile(k.getLong(k.getColumnIndex(DownloadManager.COLUMN_ID)));
                c.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(u, MIME)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        } catch (Exception ignored) {}
    }
}
