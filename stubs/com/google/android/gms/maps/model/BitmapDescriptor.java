/*
 * Stand-in for Google Maps' BitmapDescriptor (maps need Google Play services): the picture of a
 * marker, a bitmap or, when null, the stand-in's default pin in the given hue.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final float mHue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        mBitmap = bitmap;
        mHue = hue;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public float getHue() {
        return mHue;
    }
}
