/*
 * Runs on the main thread and hands the page number and fetch result to each waiting callback; an
 * exception from one callback is swallowed so the later ones still run.
 */
package com.cytatro.firahabquran;

import java.util.List;

class DeliverTask implements Runnable {

    final FetchTask owner;

    private final List<Pages.Cb> callbacks;

    private final int page;

    private final boolean ok;

    DeliverTask(FetchTask owner, List<Pages.Cb> cbs, int p, boolean b) {
        this.owner = owner;
        callbacks = cbs;
        page = p;
        ok = b;
    }

    public void run() {
        for (Pages.Cb cb : callbacks) {
            try { cb.done(page, ok); } catch (Exception ignore) {}
        }
    }

}
