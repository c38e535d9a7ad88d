/*
 * Stand-in for Google Maps' MapsInitializer (maps need Google Play services): the stand-in needs no
 * set-up, so it reports success.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
