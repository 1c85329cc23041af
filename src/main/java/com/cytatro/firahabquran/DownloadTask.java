/*
 * Walks pages 1 to 604 into the theme's permanent folder, counting those already over 5000 bytes
 * or fetched successfully; failed pages are skipped, not retried. Progress is posted every 8 pages
 * and at page 604, then a DoneTask. The final count therefore reaches the listener twice.
 */
package com.cytatro.firahabquran;

import android.content.Context;

import java.io.File;

class DownloadTask implements Runnable {

    private final Context context;

    private final String theme;

    private final Pages.SetProgress callback;

    DownloadTask(Context ctx, String t, Pages.SetProgress cb) {
        context = ctx;
        theme = t;
        callback = cb;
    }

    public void run() {
        int done = 0;
        for (int p = 1; p <= Pages.COUNT; p++) {
            File dest = Pages.fileFor(context, theme, p);
            if (dest.exists() && dest.length() > 5000L) {
                done++;
            } else if (Pages.fetchTo(context, theme, p, dest)) {
                done++;
            }
            if (p % 8 == 0 || p == Pages.COUNT) {
                Pages.MAIN.post(new ProgressTask(this, callback, theme, done));
            }
        }
        Pages.MAIN.post(new DoneTask(this, callback, theme, done));
    }

}
