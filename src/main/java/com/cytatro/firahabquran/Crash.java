/*
 * Breadcrumbs for crash reports: each mark appends a time-stamped line to crash_trail.txt in the
 * app's files folder and to the log. The file starts over once it passes 32 KiB, and any failure
 * is swallowed so a breadcrumb can never crash its caller.
 */
package com.cytatro.firahabquran;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/** مسار خطوات التطبيق لتتبّع الأعطال. */
public class Crash {
    public static final String FILE = "crash_trail.txt";
    private static final long MAX = 32 * 1024;

    public static synchronized void mark(Context c, String what) {
        try {
            Log.d("Crash", what);
            File f = new File(c.getFilesDir(), FILE);
            try (FileWriter w = new FileWriter(f, f.length() < MAX)) {
                w.write(System.currentTimeMillis() + " " + what + "\n");
            }
        } catch (Throwable ignored) {}
    }
}
