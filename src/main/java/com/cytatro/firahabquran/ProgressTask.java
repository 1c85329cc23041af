/*
 * Gives the listener, on the main thread, a running count out of 604; finished is true only once
 * all 604 pages are present.
 */
package com.cytatro.firahabquran;

class ProgressTask implements Runnable {

    final DownloadTask owner;

    private final Pages.SetProgress callback;

    private final String theme;

    private final int done;

    ProgressTask(DownloadTask owner, Pages.SetProgress cb, String t, int n) {
        this.owner = owner;
        callback = cb;
        theme = t;
        done = n;
    }

    public void run() {
        callback.onProgress(theme, done, Pages.COUNT, done >= Pages.COUNT);
    }

}
