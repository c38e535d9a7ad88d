/*
 * Stand-in for Google Places' Place (the places service needs Google Play services): a place that
 * place search hands back.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
