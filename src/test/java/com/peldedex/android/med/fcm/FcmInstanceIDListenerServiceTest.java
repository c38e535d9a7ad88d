/*
 * Checks that a token refresh registers the device's messaging token on the web API for the active
 * account. After onTokenRefresh runs, the test posts a different key for the same user itself and
 * expects the server to answer that an existing token was replaced.
 */
package com.peldedex.android.med.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.HttpUtil;
import com.turbomanage.httpclient.ParameterMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FcmInstanceIDListenerServiceTest {

    @Test
    public void refreshedTokenIsPostedForTheActiveAccount() throws Exception {
        webapi.WebApiServer.start();
        // Runs AsyncTask work on the calling thread, so the service's own post has finished before
        // the test posts; otherwise the server might hold no token yet to replace.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AccountUtils.setActiveAccount(RuntimeEnvironment.getApplication(), "token@example.com");

        Robolectric.setupService(FcmInstanceIDListenerService.class).onTokenRefresh();

        // the server now holds the app's token for that user, so another token replaces it
        String reply = HttpUtil.doPost("https://health-portal.example/api/fcm", new ParameterMap()
                .add("user_id", "token@example.com").add("fcm_key", "other-" + FirebaseInstanceId.getInstance().getToken()));
        // The reply doubles as the failure message, so a failed check shows what the server
        // answered.
        assertTrue(reply, reply.contains("\"replaced\":true"));
    }
}
