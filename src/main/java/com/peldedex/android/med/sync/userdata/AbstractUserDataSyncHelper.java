package com.peldedex.android.med.sync.userdata;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.LogUtils;

/**
 * Base class for helpers that sync user data.
 */
public abstract class AbstractUserDataSyncHelper implements UserDataSyncHelper {
    private static final String TAG = LogUtils.makeLogTag(AbstractUserDataSyncHelper.class);

    protected Context mContext;
    protected String mAccountName;

    public AbstractUserDataSyncHelper(Context context, String account) {
        mContext = context;
        mAccountName = account;
    }

    /**
     * Syncs user data and notifies the related content paths on success.
     *
     * @return whether or not the sync was successful.
     */
    public boolean sync() {
        Log.d(TAG, "Starting AppData sync.");
        // Change notifications go out only when syncImpl reports success, so a failed sync leaves
        // observers of the user data paths untouched.
        boolean ok = syncImpl();

        if (ok) {
            LogUtils.LOGD(TAG, "Notifying changes on paths related to user data on Content Resolver.");
            ContentResolver resolver = mContext.getContentResolver();
            for (String path : WalletContract.USER_DATA_RELATED_PATHS) {
                resolver.notifyChange(WalletContract.BASE_CONTENT_URI.buildUpon().appendPath(path).build(), null);
            }
        }
        return ok;
    }

    /**
     * Does the actual work and returns true only on success, which gates the notifications in
     * sync().
     */
    protected abstract boolean syncImpl();
}
