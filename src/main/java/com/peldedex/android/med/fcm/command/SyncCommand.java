package com.peldedex.android.med.fcm.command;

import android.content.Context;

import com.peldedex.android.med.fcm.FCMCommand;
import com.peldedex.android.med.sync.DatabaseHandler;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Reads every section of the user's data from the realtime database into the content provider,
 * then keeps listening for changes.
 */
public class SyncCommand extends FCMCommand {
    private static final String TAG = makeLogTag("SyncCommand");

    @Override
    public void execute(Context context, String action, String extraData) {
        LOGD(TAG, "Received FCM message: sync all data");
        DatabaseHandler.listen(context, false);
    }
}
