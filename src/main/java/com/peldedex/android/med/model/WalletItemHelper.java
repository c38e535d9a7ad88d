package com.peldedex.android.med.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders the My Wallet items and marks those whose time overlaps the item before them.
 */
public class WalletItemHelper {

    /**
     * Returns the visible and extra items in one list, ordered by start time, with
     * {@link WalletItem#FLAG_CONFLICTS_WITH_PREVIOUS} set on each item that starts before the
     * previous one ends.
     */
    public static ArrayList<WalletItem> processItems(ArrayList<WalletItem> visibleItems,
                                                     ArrayList<WalletItem> extraItems) {
        ArrayList<WalletItem> result = new ArrayList<>(visibleItems);
        result.addAll(extraItems);
        Collections.sort(result, new Comparator<WalletItem>() {
            @Override
            public int compare(WalletItem a, WalletItem b) {
                return Long.compare(a.startTime, b.startTime);
            }
        });
        WalletItem previous = null;
        for (WalletItem item : result) {
            if (previous != null && item.startTime < previous.endTime) {
                item.flags |= WalletItem.FLAG_CONFLICTS_WITH_PREVIOUS;
            }
            previous = item;
        }
        return result;
    }
}
