package com.peldedex.android.med.io.model;

import android.text.TextUtils;

import java.util.List;

/**
 * An asset of a service (a place or an offer) as the assets and detail JSON give it.
 */
public class Asset extends ParcelableModel {
    public static final Creator<Asset> CREATOR = creator(Asset.class);

    public String id;
    public String name;
    public String image;
    public String thumb;
    public List<String> tags;
    public double distance;
    public float rating;
    public double lat;
    public double lng;
    public Discount discount;

    public static class Discount {
        public boolean active;
        public float amount;
        public String name;
        public String description;
        public String image;
        public String thumb;
    }

    public String makeTagsList() {
        return tags == null ? null : TextUtils.join(",", tags);
    }
}
