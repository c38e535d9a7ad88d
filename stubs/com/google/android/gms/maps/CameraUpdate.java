/*
 * Stand-in for Google Maps' CameraUpdate (maps need Google Play services): a move of the camera,
 * worked out from where the camera is.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    abstract CameraPosition apply(CameraPosition current);
}
