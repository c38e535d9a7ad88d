package com.peldedex.android.med.fcm.command;

import android.content.Context;

import com.peldedex.android.med.fcm.FCMCommand;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelperFactory;
import com.peldedex.android.med.util.AccountUtils;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Sends the user's local data up to the realtime database: the section named in extraData, or
 * every section when it names none.
 */
public class SyncUserCommand extends FCMCommand {
    private static final String TAG = makeLogTag("SyncUserCommand");

    @Override
    public void execute(Context context, String action, String extraData) {
        LOGD(TAG, "Received FCM message: sync user data " + extraData);
        UserDataSyncHelperFactory.buildSyncHelper(context,
                AccountUtils.getActiveAccountName(context), extraData).sync();
    }
}
