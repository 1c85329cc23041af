/*
 * Drives RadioActivity's play and stop buttons and checks the status labels the screen shows while
 * RadioService handles its start intents. StandIn.radioUp decides whether the stream answers. The
 * media info provider accepts an address only when Radio.resolve returns non-null, so a stream
 * that is down makes the player fail to open. until feeds intents to a single service controller
 * and advances the clock until the wanted label appears.
 */
package com.cytatro.firahabquran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private ServiceController<RadioService> svc;

    @Before public void setUp() {
        StandIn.start();
        StandIn.radioUp = true;
        // The player opens an address the way a real one would: through its redirects to a 200.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> Radio.resolve(ReflectionHelpers.getField(ds, "dataSource")) != null
                ? new ShadowMediaPlayer.MediaInfo(3_600_000, 0) : null);
    }

    /** Hands the screen's start intents to the service and runs the clock until the screen shows label. */
    private void until(RadioActivity a, String label) throws Exception {
        // At most 400 one-second steps. The loop stops as soon as the label matches.
        for (int i = 0; i < 400 && !label.equals(a.label.getText().toString()); i++) {
            Intent in;
            while ((in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Built from the first intent only; later intents go to the same service.
                if (svc == null) svc = Robolectric.buildService(RadioService.class, in).create();
                svc.withIntent(in).startCommand(0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        assertEquals(label, a.label.getText().toString());
    }

    @Test public void playPauseResumeStop() throws Exception {
        RadioActivity a = Robolectric.buildActivity(RadioActivity.class).setup().get();
        a.play.performClick();
        until(a, "شغّال");
        assertEquals("بث مباشر — القاهرة", a.msg.getText().toString());
        a.play.performClick();
        until(a, "متوقف مؤقتًا");
        a.play.performClick();
        until(a, "شغّال");
        a.stop.performClick();
        until(a, "متوقف");
    }

    @Test public void streamDownEndsFailed() throws Exception {
        // Set before the activity is built, so the very first open attempt fails.
        StandIn.radioUp = false;
        RadioActivity a = Robolectric.buildActivity(RadioActivity.class).setup().get();
        a.play.performClick();
        until(a, "البث مش راضي يفتح");
        assertEquals("البث مش راضي يفتح — اضغط تشغيل لما النت يرجع", a.msg.getText().toString());
        // After the failure the play button is labelled for starting again.
        assertEquals("تشغيل", a.play.getText().toString());
    }
}
