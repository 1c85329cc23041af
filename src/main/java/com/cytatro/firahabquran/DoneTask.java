/*
 * A final report posted after the loop, always marked finished even when pages failed, so the
 * listener sees done below 604 in that case.
 */
package com.cytatro.firahabquran;

class DoneTask implements Runnable {

    final DownloadTask owner;

    private final Pages.SetProgress callback;

    private final String theme;

    private final int done;

    DoneTask(DownloadTask owner, Pages.SetProgress cb, String t, int n) {
        this.owner = owner;
        callback = cb;
        theme = t;
        done = n;
    }

    public void run() {
        callback.onProgress(theme, done, Pages.COUNT, true);
    }

}
