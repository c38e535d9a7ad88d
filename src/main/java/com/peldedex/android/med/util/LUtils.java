package com.peldedex.android.med.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

/**
 * Starts screens with a shared-element transition where the platform has them.
 */
public class LUtils {

    private final Activity mActivity;

    public LUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * Starts the intent, morphing the given view into the view of the new screen that carries the
     * same transition name. Without a view the screen starts plainly.
     */
    public void startActivityWithTransition(Intent intent, View clickedView, String transitionName) {
        if (clickedView == null) {
            mActivity.startActivity(intent);
            return;
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                mActivity, clickedView, transitionName);
        ActivityCompat.startActivity(mActivity, intent, options.toBundle());
    }

    /**
     * Colours the status bar, where the platform lets an app do so.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setStatusBarColor(color);
        }
    }
}
