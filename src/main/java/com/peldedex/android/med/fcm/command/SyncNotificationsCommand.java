/*
 * Passes a push message's notifications document to DataHandler unchanged, stamped with the
 * current time.
 */
package com.peldedex.android.med.fcm.command;

import android.content.Context;

import com.peldedex.android.med.fcm.FCMCommand;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.util.UIUtils;

import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Stores the notifications carried in extraData, a JSON document with a "notifications" list, in
 * the content provider.
 */
public class SyncNotificationsCommand extends FCMCommand {
    private static final String TAG = makeLogTag("SyncNotificationsCommand");

    @Override
    public void execute(Context context, String action, String extraData) {
        try {
            new DataHandler(context).applyData(new String[]{extraData},
                    String.valueOf(UIUtils.getCurrentTime(context)), false);
        } catch (Exception e) {
            // Malformed text, or any exception while storing, is logged together with the message
            // and dropped.
            LOGE(TAG, "Bad notifications message: " + extraData, e);
        }
    }
}
