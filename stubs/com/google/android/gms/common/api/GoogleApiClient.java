/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-base needs Google Play services
 * on a device): a client of the fitness stand-in. Built with enableAutoManage it connects at once
 * and calls onConnected on the main looper; there is no service to lose, so it stays connected.
 * A device without a Google account (AccountManager, type com.google) can't sign in: the
 * connection fails with SIGN_IN_REQUIRED instead.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks,
                            OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Only build calls this, and only for an auto-managed client; the real class has a public
     * connect, but a client built here without enableAutoManage stays unconnected.
     */
    private void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AccountManager.get(mContext).getAccountsByType("com.google").length == 0) {
                    if (mFailedListener != null) {
                        mFailedListener.onConnectionFailed(new ConnectionResult(
                                ConnectionResult.SIGN_IN_REQUIRED, null, "No Google account on this device"));
                    }
                    return;
                }
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private boolean mAutoManage;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * addApi and addScope ignore their arguments, unlike the real builder, which records the
         * APIs and scopes the connection must cover.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /**
         * The activity and client id are ignored: the real auto-managed client connects and
         * disconnects with the activity's start and stop, while this one connects once at build.
         */
        public Builder enableAutoManage(FragmentActivity activity, int clientId,
                                        OnConnectionFailedListener listener) {
            mAutoManage = true;
            mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(mContext, mCallbacks, mFailedListener);
            if (mAutoManage) {
                client.connect();
            }
            return client;
        }
    }
}
