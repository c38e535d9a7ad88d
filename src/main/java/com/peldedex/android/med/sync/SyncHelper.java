package com.peldedex.android.med.sync;

/**
 * Names the log tag under which DataHandler and DatabaseHandler log the data sync; nothing more
 * of it is used.
 */
public class SyncHelper {
}
