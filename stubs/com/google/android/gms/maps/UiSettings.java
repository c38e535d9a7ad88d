/*
 * Stand-in for Google Maps' UiSettings (maps need Google Play services): which controls the map
 * shows; the stand-in renderer draws none of them.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
