/*
 * Sets the saved day/night mode as the default when the process starts, before any activity is
 * created, then starts the analytics tracker.
 */
package com.peldedex.android.med;

import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.PrefUtils;

public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(PrefUtils.getDayNightMode(this));
        AnalyticsHelper.initializeAnalyticsTracker(this);
    }
}
