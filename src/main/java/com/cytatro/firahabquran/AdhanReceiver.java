/*
 * Routes an alarm broadcast: an intent whose boolean extra "pre" is true calls Adhan.firePre, and
 * anything else, including a null intent, calls Adhan.fire.
 */
package com.cytatro.firahabquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يُشغّل الأذان، أو تنبيه ما قبله، عند وصول الموعد. */
public class AdhanReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getBooleanExtra("pre", false)) Adhan.firePre(context);
        else Adhan.fire(context);
    }
}
