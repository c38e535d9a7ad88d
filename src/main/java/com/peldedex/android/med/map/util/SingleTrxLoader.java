/*
 * Asks for only the earliest-created transaction by adding LIMIT 1 to the sort order, returning
 * its id, title and abstract, with the title kept by TrxLoader.
 */
package com.peldedex.android.med.map.util;

import android.content.Context;

import com.peldedex.android.med.provider.WalletContract;

public class SingleTrxLoader extends TrxLoader {
    public SingleTrxLoader(Context context, String title) {
        super(context, title, WalletContract.Trxs.buildTrxUri(context), Query.PROJECTION, null, null,
                "trx_created ASC LIMIT 1");
    }

    public interface Query {
        String[] PROJECTION = {
                "_id",
                "trx_title",
                "trx_abstract",
        };
    }
}
