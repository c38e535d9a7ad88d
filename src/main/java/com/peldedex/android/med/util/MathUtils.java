package com.peldedex.android.med.util;

/**
 * Arithmetic helpers for the fitness screen.
 */
public class MathUtils {

    /**
     * Average length of a running step, in metres.
     */
    private static final double STEP_LENGTH_METERS = 0.78;

    /**
     * Distance covered by the given number of steps, in kilometres rounded to two decimals.
     */
    public static float getDistanceRun(long steps) {
        return Math.round(steps * STEP_LENGTH_METERS / 10) / 100f;
    }
}
