package com.peldedex.android.med.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the main looper run while the screens' background tasks talk to the web stand-in.
 */
final class Idle {

    private Idle() {
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the screens clear their loading state 100 ms after a result
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }
}
