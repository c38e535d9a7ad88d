/*
 * Logs a push message's action and extra data at info level and does nothing else, which shows
 * that messages reach the app.
 */
package com.peldedex.android.med.fcm.command;

import android.content.Context;

import com.peldedex.android.med.fcm.FCMCommand;

import static com.peldedex.android.med.util.LogUtils.LOGI;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Checks that push messages arrive: it only logs the message.
 */
public class TestCommand extends FCMCommand {
    private static final String TAG = makeLogTag("TestCommand");

    @Override
    public void execute(Context context, String action, String extraData) {
        LOGI(TAG, "Received FCM message: action=" + action + ", extraData=" + extraData);
    }
}
