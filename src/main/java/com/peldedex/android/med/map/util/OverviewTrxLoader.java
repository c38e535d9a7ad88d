/*
 * Loads all rows of the wallet provider's transaction URI with no selection, oldest created first,
 * returning id, title, timestamps and tags, with the title passed on to TrxLoader.
 */
package com.peldedex.android.med.map.util;

import android.content.Context;

import com.peldedex.android.med.provider.WalletContract;

public class OverviewTrxLoader extends TrxLoader {
    public OverviewTrxLoader(Context context, String title) {
        super(context, title, WalletContract.Trxs.buildTrxUri(context), Query.PROJECTION, null, null, "trx_created ASC");
    }

    public interface Query {
        String[] PROJECTION = {
                "_id",
                "trx_id",
                "trx_title",
                "trx_created",
                "trx_updated",
                "trx_tags",
        };
    }
}
