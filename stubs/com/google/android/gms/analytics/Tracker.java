/*
 * Stand-in for Google Analytics' Tracker (analytics services are not rebuilt here): logs each hit
 * it is sent, with the screen name set last.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mName;
    private String mScreenName;

    Tracker(String name) {
        mName = name;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", mName + " screen=" + mScreenName + " hit=" + hit);
    }
}
