/*
 * Stand-in for Google Maps' MapView (maps need Google Play services): a plain renderer. It draws
 * the visible markers of its GoogleMap on a blank ground, placed by the Web Mercator projection
 * around the camera's target at the camera's zoom, and a tap near a marker clicks that marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View {

    /** How far from a marker, in dp, a tap still hits it. */
    private static final float TAP_RADIUS_DP = 24f;

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Hands the map to the callback on the main looper, as soon as the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /** The marker's place on this view, in pixels. */
    private PointF toScreen(LatLng point) {
        CameraPosition camera = mMap.getCameraPosition();
        double scale = 256 * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density;
        PointF at = project(point, scale);
        PointF centre = project(camera.target, scale);
        return new PointF(at.x - centre.x + getWidth() / 2f, at.y - centre.y + getHeight() / 2f);
    }

    private static PointF project(LatLng point, double scale) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        double x = (point.longitude + 180) / 360 * scale;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
        return new PointF((float) x, (float) y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE4));
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (Marker marker : mMap.markers()) {
            PointF at = toScreen(marker.getPosition());
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, at.x - bitmap.getWidth() / 2f, at.y - bitmap.getHeight(), null);
            } else {
                mPaint.setColor(Color.HSVToColor(new float[]{0f, 0.9f, 0.8f}));
                canvas.drawCircle(at.x, at.y, radius, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Marker nearest = null;
            float best = TAP_RADIUS_DP * getResources().getDisplayMetrics().density;
            for (Marker marker : mMap.markers()) {
                PointF at = toScreen(marker.getPosition());
                float distance = (float) Math.hypot(at.x - event.getX(), at.y - event.getY());
                if (distance <= best) {
                    best = distance;
                    nearest = marker;
                }
            }
            if (nearest != null) {
                mMap.onMarkerTapped(nearest);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
