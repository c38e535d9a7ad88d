/*
 * Sends screen views and events to Google Analytics and Firebase Analytics through shared static
 * state. initializeAnalyticsTracker must run first to set the context, the tracker and the
 * Firebase instance. Until it has run, and whenever the analytics preference is off, every send
 * call only logs that it skipped. Events go to both services with the same category, action, label
 * and value, while screen views go only to the Google Analytics tracker.
 */
package com.peldedex.android.med.util;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldedex.android.med.R;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Helper class to help with Analytics reporting concerns.
 */
public class AnalyticsHelper {
    private static final String TAG = makeLogTag(AnalyticsHelper.class);


    /**
     * Set on every initialize call, so the most recent context is the one kept; canSend needs it
     * to read the analytics preference.
     */
    private static Context sAppContext;
    /**
     * Null until initialization, then created once and kept for the life of the process.
     */
    private static Tracker mTracker;    // Google Analytics Tracker
    private static FirebaseAnalytics mFirebaseAnalytics;    // Firebase Analytics

    /**
     * Checks all three statics and the user preference on every call, so a change to the
     * preference takes effect at the next send.
     */
    private static boolean canSend() {
        return sAppContext != null && mTracker != null && mFirebaseAnalytics != null
                && PrefUtils.isAnalyticsEnabled(sAppContext);
    }

    public static void sendScreenView(final String screenName) {
        if (canSend()) {
            // Fetches the Firebase instance again, although this screen view is sent only through
            // the Google Analytics tracker.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(sAppContext);
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
            LOGD(TAG, "Screen View recorded: " + screenName);
        } else {
            LOGD(TAG, "Screen View NOT recorded (analytics disabled or not ready).");
        }
    }

    public static void sendEvent(final String category,
                                 final String action, final String label, final long value) {
        if (canSend()) {
            // Firebase
            Bundle bundle = new Bundle();
            // Firebase receives the event as SELECT_CONTENT, with the action as the item name and
            // the label under a custom "content" key.
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
            bundle.putString("content", label);
            bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            // Google Analytics
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
            LOGD(TAG, "Event recorded:");
            LOGD(TAG, "\tCategory: " + category);
            LOGD(TAG, "\tAction: " + action);
            LOGD(TAG, "\tLabel: " + label);
            LOGD(TAG, "\tValue: " + value);
        } else {
            LOGD(TAG, "Analytics event ignored (analytics disabled or not ready).");
        }
    }

    public static void sendEvent(final String category,
                                 final String action, final String label) {
        // Sends the value 0 to both services when the caller has no value.
        sendEvent(category, action, label, 0L);
    }

    /**
     * Stores the application context and creates the Google Analytics tracker
     * and the Firebase Analytics instance if they do not exist yet.
     *
     * @param appContext The main application context, for use with Google Analytics.
     */
    public static synchronized void initializeAnalyticsTracker(final Context appContext) {
        // Make sure each Tracker gets set only once (per instance of the app).
        AnalyticsHelper.sAppContext = appContext;
        // Later calls keep the existing tracker and Firebase instance, even if a different context
        // is passed.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            mTracker = analytics.newTracker(R.xml.analytics_tracker);
        }
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
    }
}
