package com.peldedex.android.med.util;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * A ContentObserver that calls its Callbacks once after a burst of change notifications: each
 * change postpones the call by THROTTLE_DELAY ms, so a sync writing many rows reloads a screen
 * once. The call runs on the main thread.
 */
public class ThrottledContentObserver extends ContentObserver {
    private static final int THROTTLE_DELAY = 1000;

    public interface Callbacks {
        void onThrottledContentObserverFired();
    }

    private final Handler mHandler;
    private final Callbacks mCallback;
    private final Runnable mFire = new Runnable() {
        @Override
        public void run() {
            mCallback.onThrottledContentObserverFired();
        }
    };

    public ThrottledContentObserver(Callbacks callback) {
        super(null);
        mHandler = new Handler(Looper.getMainLooper());
        mCallback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
        mHandler.removeCallbacks(mFire);
        mHandler.postDelayed(mFire, THROTTLE_DELAY);
    }

    public void cancelPendingCallback() {
        mHandler.removeCallbacks(mFire);
    }
}
