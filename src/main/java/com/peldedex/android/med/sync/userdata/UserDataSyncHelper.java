package com.peldedex.android.med.sync.userdata;

/**
 * What the helpers ask of a user data sync helper: run the sync, and tell whether it succeeded.
 */
public interface UserDataSyncHelper {

    boolean sync();
}
