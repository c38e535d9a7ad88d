package com.peldedex.android.med.model;

/**
 * One entry of My Wallet, as WalletHelper builds it from a user's service.
 */
public class WalletItem {

    /**
     * Set in flags when the item's time overlaps the item before it.
     */
    public static final int FLAG_CONFLICTS_WITH_PREVIOUS = 4;

    public int type;
    public String trxId;
    public String title;
    public long startTime;
    public long endTime;
    public String backgroundImageUrl;
    public int backgroundColor;
    public int flags;

    @Override
    public String toString() {
        return "[" + title + " " + trxId + " " + startTime + "-" + endTime + " flags=" + flags + "]";
    }
}
