/*
 * Immutable product record whose fields are public and final and are read directly.
 */
package com.peldedex.android.med.model;

public class Product {

    public final String mName;
    public final String mDescription;
    public final String mTags;
    public final double mPrice;
    public final double mDiscount;
    public final String mCurrency;
    public final String mImage;
    public final boolean mIsDigital;
    public final float mRating;

    /**
     * Argument order differs from field order: rating comes before price and discount is last, so
     * positional calls must follow this signature.
     */
    public Product(String name, String description, String tags, float rating,
                   double price, String currency, String image, boolean isDigital, double discount) {
        mName = name;
        mDescription = description;
        mTags = tags;
        mRating = rating;
        mPrice = price;
        mCurrency = currency;
        mImage = image;
        mIsDigital = isDigital;
        mDiscount = discount;
    }

}
