package com.peldedex.android.med.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Builds the marker options of the maps: a text label or a downloaded bitmap.
 */
public class MapUtils {

    private MapUtils() {
    }

    /**
     * A marker drawn as the label on a box of the given colour (-1 is white), its text black or
     * white, whichever reads on it.
     */
    public static MarkerOptions createLabelMarker(String label, LatLng position, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(UIUtils.dip2px(14));
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        int padding = UIUtils.dip2px(6);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bounds.width() + 2 * padding),
                Math.max(1, bounds.height() + 2 * padding), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        paint.setColor(luminance > 128 ? Color.BLACK : Color.WHITE);
        canvas.drawText(label, padding - bounds.left, padding - bounds.top, paint);
        return new MarkerOptions().position(position).title(label)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    /**
     * A marker drawn as the given bitmap, with the title and, as its snippet, whether it is open.
     */
    public static MarkerOptions createBitmapMarker(String title, String open, LatLng position, Bitmap bitmap) {
        return new MarkerOptions().position(position).title(title).snippet(open)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }
}
