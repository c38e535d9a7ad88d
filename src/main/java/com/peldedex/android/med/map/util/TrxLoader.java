package com.peldedex.android.med.map.util;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;

/*
 * This class exists just to provide the title as well as cursor to callback from loader onLoadFinished()
 */
public abstract class TrxLoader extends CursorLoader {
    /**
     * Fixed at construction and handed back with the cursor, so onLoadFinished knows which title
     * the result belongs to.
     */
    private String mTitle;

    public TrxLoader(Context context, String title, Uri uri, String[] projection, String selection, String[] selectionArgs, String order) {
        super(context, uri, projection, selection, selectionArgs, order);
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
