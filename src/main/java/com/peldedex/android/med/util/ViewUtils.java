/*
 * Tests whether a point falls inside a view's translated bounds, in the parent's coordinates.
 */
package com.peldedex.android.med.util;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtils {

    public static boolean hitTest(View v, int x, int y) {
        final float tx = ViewCompat.getTranslationX(v);
        final float ty = ViewCompat.getTranslationY(v);
        // Translation is rounded by adding 0.5 and truncating, so left 100 and tx 2.6 give 103.
        // Edges count as inside.
        final int left = v.getLeft() + (int) (tx + 0.5f);
        final int right = v.getRight() + (int) (tx + 0.5f);
        final int top = v.getTop() + (int) (ty + 0.5f);
        final int bottom = v.getBottom() + (int) (ty + 0.5f);

        return x >= left && x <= right && y >= top && y <= bottom;
    }

}
