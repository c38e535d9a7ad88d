package com.peldedex.android.med.sync.userdata;

import android.content.Context;

import com.peldedex.android.med.sync.userdata.http.HTTPUserDataSyncHelper;

/**
 * A factory for {@link AbstractUserDataSyncHelper}s.
 */
public class UserDataSyncHelperFactory {

    /**
     * Builds a SyncHelper.
     *
     * @param context clients Context.
     * @param account account to proceed with the synchronization.
     * @param key     data key to sync, or empty to sync everything.
     * @return instance of {@link AbstractUserDataSyncHelper}
     */
    public static AbstractUserDataSyncHelper buildSyncHelper(Context context, String account, String key) {
        // Every caller gets the HTTP helper, and the key is passed through unchanged, so an empty
        // key still means a full sync.
        return new HTTPUserDataSyncHelper(context, account, key);
    }
}
