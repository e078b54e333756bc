/*
 * Drives the splash screen with Robolectric's paused main looper: nothing starts before 2000 ms,
 * Login starts at 2000 ms while no id is stored, and Categories starts once the "id" preference
 * holds a value.
 */
package com.fenmebex.kalash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SplashScreenNewTest extends ScreenTest {

    @Test
    public void opensLoginAfterTwoSecondsAndCategoriesOnceAnIdIsStored() {
        SplashScreenNew splash = Robolectric.buildActivity(SplashScreenNew.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        org.junit.Assert.assertNull(shadowOf(splash).getNextStartedActivity());
        // The extra 100 ms brings the clock to exactly 2000 ms, so the two idles pin the delay
        // between 1900 and 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertStarted(Login.class, shadowOf(splash).getNextStartedActivity());

        preferences().edit().putString("id", "7").apply();
        // A fresh activity is built after storing the id, so this second run starts with the id
        // already present.
        splash = Robolectric.buildActivity(SplashScreenNew.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertStarted(Categories.class, shadowOf(splash).getNextStartedActivity());
    }
}
