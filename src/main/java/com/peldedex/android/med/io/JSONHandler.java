package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * Base of the handlers that parse one section of the data: from JSON (DataHandler) or from a
 * realtime database snapshot (DatabaseHandler), and then build the provider operations for it.
 */
public abstract class JSONHandler {

    protected Context mContext;

    public JSONHandler(Context context) {
        mContext = context;
    }

    public abstract void process(JsonElement element);

    /**
     * Sections that are not kept in the realtime database ignore snapshots.
     */
    public void process(DataSnapshot dataSnapshot) {
    }

    public abstract void makeContentProviderOperations(ArrayList<ContentProviderOperation> list);
}
