/*
 * Runs on the main thread and hands the page number and fetch result to each waiting callback; an
 * exception from one callback is swallowed so the later ones still run.
 */
package com.cytatro.firahabquran;

import java.util.List;

class DeliverTask implements Runnable {

    final FetchTask owner;

    private final List callbacks;

    private final int page;

    private final boolean ok;

    DeliverTask(FetchTask ctx, List cbs, int p, boolean b) {
        owner = ctx;
        callbacks = cbs;
        page = p;
        ok = b;
    }

    public void run() {
        for (Pages.Cb cb : (List<Pages.Cb>) callbacks) {
            try { cb.done(page, ok); } catch (Exception ignore) {}
        }
    }

}
