package com.peldedex.android.med.ui;

import com.peldedex.android.med.model.WalletItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the My Wallet items that WalletHelper hands it.
 */
public class MyWalletAdapter {

    private final ArrayList<WalletItem> mItems = new ArrayList<>();

    public void updateItems(List<WalletItem> items) {
        mItems.clear();
        mItems.addAll(items);
    }
}
