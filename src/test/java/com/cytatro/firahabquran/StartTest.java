/*
 * Checks that the splash screen, after its main looper has run 1.5 s of simulated time, starts
 * MainActivity next.
 */
package com.cytatro.firahabquran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void splashMovesToHome() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric's paused main looper runs delayed tasks only when told to, so this moves its
        // clock forward to let the splash's timed hand-over run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
