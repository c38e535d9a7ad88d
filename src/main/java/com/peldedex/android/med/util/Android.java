package com.peldedex.android.med.util;

import android.os.Build;

/**
 * Helper for running code based on the current version of Android in use.
 */
public class Android {

    /**
     * Inclusive: true on the given API level and on every level above it.
     */
    public static boolean isAPI(final int minSdkVersion) {
        return Build.VERSION.SDK_INT >= minSdkVersion;
    }
}
