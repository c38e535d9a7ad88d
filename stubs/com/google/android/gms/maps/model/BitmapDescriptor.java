/*
 * Stand-in for Google Maps' BitmapDescriptor (maps need Google Play services): the picture of a
 * marker, a bitmap or, when null, the stand-in's default pin.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
