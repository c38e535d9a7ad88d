/*
 * Immutable row of tag display data exposed through the AbstractDataProvider.Data interface. View
 * type, id, texts, images, color, amount, value and order are fixed at construction, and only the
 * pinned flag can change afterwards.
 */
package com.peldedex.android.med.model;

import com.peldedex.android.med.provider.AbstractDataProvider;

/**
 * TagData
 *
 * Place holder data for tag (includes Service in Med's context)
 */
public class TagData extends AbstractDataProvider.Data{
    private final long mId;
    private final int mViewType;
    private final String mTag;
    private final String mText;
    private final String mAbstract;
    private final String mCategory;
    private final String mIcon;
    private final String mLogo;
    private final int mColor;
    private final double mAmount;
    private final double mValue;
    private final int mOrder;
    /**
     * The constructor does not set this, so every instance starts unpinned until setPinned is
     * called.
     */
    private boolean mPinned;

    /**
     * Arguments map one to one onto the fields in the order given, with no validation, so null
     * strings are stored as they are.
     */
    public TagData(long id,int viewType, String tag, String text, String abstr, String category,
                   String icon, String logo, int color, double amount, double value, int order) {
        mId = id;
        mViewType = viewType;
        mTag = tag;
        mText = text;
        mAbstract = abstr;
        mCategory = category;
        mIcon = icon;
        mLogo = logo;
        mColor = color;
        mAmount = amount;
        mValue = value;
        mOrder = order;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * Returns the display text, so string conversion of this item shows mText, which may be null.
     */
    @Override
    public String toString() {
        return mText;
    }

    @Override
    public String getTag() {return mTag; }

    @Override
    public String getText() {
        return mText;
    }

    @Override
    public String getAbstract() {
        return mAbstract;
    }

    @Override
    public String getCategory() {
        return mCategory;
    }

    @Override
    public String getIcon() {
        return mIcon;
    }

    public String getLogo() {
        return mLogo;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public double getAmount() {
        return mAmount;
    }

    @Override
    public double getValue() {
        return mValue;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public boolean isPinned() {
        return mPinned;
    }

    @Override
    public void setPinned(boolean pinned) {
        mPinned = pinned;
    }

    /**
     * Created and updated times are not stored for tags, so both getters always return 0.
     */
    public long getCreated() {return 0; }

    public long getUpdated() {return 0; }

    /**
     * Tag data keeps no tag string, so callers always get null here.
     */
    @Override
    public String getTagsString() {
        return null;
    }
}
