/*
 * Stand-in for Google Fit's FitnessStatusCodes (Google Fit needs Google Play services): the status
 * codes the fitness stand-in answers with beside the common ones.
 */
package com.google.android.gms.fitness;

public final class FitnessStatusCodes {

    /** A success: the subscription asked for was there already. */
    public static final int SUCCESS_ALREADY_SUBSCRIBED = -5001;

    private FitnessStatusCodes() {
    }
}
