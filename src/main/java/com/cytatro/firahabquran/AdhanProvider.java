/*
 * Serves files from the app's private "adhan" folder read-only through content URIs under
 * AUTHORITY. uriFor builds such a URI from a file name, and openFile maps its last path segment
 * back to a file in that folder. dir and file give the same folder and per-id path that AdhanData
 * uses. Query, insert, delete and update do nothing, so reading through openFile with the fixed
 * audio/mpeg type is all it offers.
 */
package com.cytatro.firahabquran;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** يقدّم ملف الأذان المحلي عبر content://. */
public class AdhanProvider extends ContentProvider {

    public static final String AUTHORITY = "com.cytatro.firahabquran.adhan";

    /** URI لملف محلي داخل مجلد الأذان. */
    public static Uri uriFor(String fileName) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(fileName).build();
    }

    /**
     * Creates the folder on first use on every call; the result of mkdirs is not checked.
     */
    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "adhan");
        if (!d.exists()) d.mkdirs();
        return d;
    }
    public static File file(Context c, String id) { return new File(dir(c), id + ".mp3"); }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File d = dir(getContext());
        File f = new File(d, name);
        // لا يُسمح إلا بملفات داخل مجلد الأذان نفسه
        try {
            // Comparing canonical paths rejects any name whose real parent is not the adhan
            // folder, such as "../x" or a path that resolves elsewhere.
            if (!d.getCanonicalFile().equals(f.getCanonicalFile().getParentFile()))
                throw new FileNotFoundException(name);
        } catch (IOException e) {
            throw new FileNotFoundException(name);
        }
        // Only existing files are opened; a missing one reports FileNotFoundException just like a
        // rejected name.
        if (!f.exists()) throw new FileNotFoundException(name);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String so) { return null; }
    @Override public String getType(Uri uri) { return "audio/mpeg"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
