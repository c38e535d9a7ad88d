/*
 * Builds the list of wallet items from the services in the active account's wallet. getWalletData
 * has addServices query the provider and fill an extra-items list, then passes both lists to
 * WalletItemHelper.processItems. The result is either returned or handed to an adapter.
 */
package com.peldedex.android.med.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.ui.MyWalletAdapter;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.LogUtils;

import java.util.ArrayList;

/**
 * Builds the My Wallet items from the user's services.
 */
public class WalletHelper {
    private static final String TAG = LogUtils.makeLogTag(WalletHelper.class);

    private Context mContext;

    public WalletHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns the processed list of wallet items built from the user's services.
     */
    public ArrayList<WalletItem> getWalletData() {
        // The visible list stays empty here, because addServices only fills extraItems, so
        // processItems receives every service in the second list.
        ArrayList<WalletItem> visibleItems = new ArrayList<>();
        ArrayList<WalletItem> extraItems = new ArrayList<>();
        addServices(visibleItems, extraItems);
        ArrayList<WalletItem> itemsFinal = WalletItemHelper.processItems(visibleItems, extraItems);

        // Tracing stuff
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            // Debug-only pass that logs each item marked as conflicting together with the item
            // just before it.
            WalletItem lastItem = null;
            for (WalletItem item : itemsFinal) {
                // flag 4: item conflicts with the previous one
                if ((item.flags & 4) != 0) {
                    Log.d(TAG, "Wallet Item conflicts with previous. item=" + item +
                            " previous=" + lastItem);
                }
                lastItem = item;
            }
        }

        return itemsFinal;
    }

    /**
     * Runs the whole provider query on the calling thread before passing the result to the
     * adapter.
     */
    public void getWalletData(final MyWalletAdapter adapter) {
        adapter.updateItems(getWalletData());
    }

    /**
     * Adds all of the user's services for the active account to the 'extraItems'.
     */
    protected void addServices(ArrayList<WalletItem> visibleItems,
                               ArrayList<WalletItem> extraItems) {
        // The URI carries the active account name through addOverrideAccountName; rows come
        // ordered by service_order_in_category, and items are appended in that order.
        Cursor cursor = mContext.getContentResolver().query(
                WalletContract.addOverrideAccountName(WalletContract.Services.CONTENT_MY_SERVICES_URI,
                AccountUtils.getActiveAccountName(mContext)),
                ServicesQuery.PROJECTION, null, null, "service_order_in_category");
        while (cursor.moveToNext()) {
            WalletItem item = new WalletItem();
            // Every service becomes an item of type 0, with its icon used as the background image
            // URL and its time-in and time-out columns used as start and end times.
            item.type = 0;
            item.trxId = cursor.getString(ServicesQuery.SERVICE_ID);
            item.title = cursor.getString(ServicesQuery.SERVICE_NAME);
            item.startTime = cursor.getLong(ServicesQuery.START_TIME);
            item.endTime = cursor.getLong(ServicesQuery.END_TIME);
            item.backgroundImageUrl = cursor.getString(ServicesQuery.ICON);
            item.backgroundColor = cursor.getInt(ServicesQuery.COLOR);
            extraItems.add(item);
        }
        cursor.close();
    }

    /**
     * Each index constant names a position in PROJECTION, so the two must change together.
     */
    private interface ServicesQuery {
        String[] PROJECTION = {
                "service_id",
                "service_name",
                "service_icon",
                "service_color",
                "service_time_in",
                "service_time_out"
        };

        final static int SERVICE_ID = 0;
        final static int SERVICE_NAME = 1;
        final static int ICON = 2;
        final static int COLOR = 3;
        final static int START_TIME = 4;
        final static int END_TIME = 5;
    }
}
