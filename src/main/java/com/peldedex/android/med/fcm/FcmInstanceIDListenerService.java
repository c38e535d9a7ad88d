/*
 * Sends the device's refreshed Firebase messaging token to the server for the signed-in account.
 * When the token changes, onTokenRefresh reads it and hands it to sendRegistrationToServer. That
 * method posts user_id and fcm_key from a background AsyncTask. Failures at either step are only
 * logged.
 */
package com.peldedex.android.med.fcm;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.LogUtils;
import com.turbomanage.httpclient.ParameterMap;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = LogUtils.makeLogTag("FCM");

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get FirebaseInstanceID token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        LOGD(TAG, "Refreshed token: " + refreshedToken);

        // Catches errors raised while looking up the account or starting the task; errors from the
        // network call happen later on the worker thread and are caught there.
        try {
            sendRegistrationToServer(refreshedToken);
        }
        catch (Exception e) {
            LOGE(TAG, e.toString());
        }
    }

    /**
     * Sends the FCM token for the active account to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) throws Exception {
        final String user = AccountUtils.getActiveAccountName(this);

        // With no active account name, nothing is posted.
        if(!TextUtils.isEmpty(user)) {

            AsyncTask<Void, Void, Object> asyncTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {

                    // Starts empty so a failed post returns an empty string rather than null.
                    String response = "";
                    try {
                        ParameterMap parameters = new ParameterMap()
                                .add("user_id", user)
                                .add("fcm_key", token);

                        response = HttpUtil.doPost("https://health-portal.example/api/fcm", parameters);

                        LOGD(TAG, response);

                    } catch (Exception e) {
                        LOGE(TAG, e.toString());
                    }

                    return response;
                }
            };
            // execute() returns at once, so the post finishes after onTokenRefresh has already
            // returned.
            asyncTask.execute();
        }
    }
}
