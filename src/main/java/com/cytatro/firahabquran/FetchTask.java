/*
 * Runs on one of Pages' executors and fetches one page into the cache. After the fetch it removes
 * the waiter list under the map lock, so requests made during the fetch join it, then posts any
 * callbacks to the main thread.
 */
package com.cytatro.firahabquran;

import android.content.Context;

import java.util.List;

class FetchTask implements Runnable {

    private final Context context;

    private final String theme;

    private final int page;

    private final String key;

    FetchTask(Context ctx, String t, int p, String k) {
        context = ctx;
        theme = t;
        page = p;
        key = k;
    }

    public void run() {
        boolean ok = Pages.fetchTo(context, theme, page, Pages.cached(context, theme, page));
        List<Pages.Cb> cbs;
        synchronized (Pages.WAITERS) {
            cbs = Pages.WAITERS.remove(key);
        }
        if (cbs != null && !cbs.isEmpty()) {
            Pages.MAIN.post(new DeliverTask(this, cbs, page, ok));
        }
    }

}
