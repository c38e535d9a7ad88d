package com.peldedex.android.med.io.model;

import android.text.TextUtils;

import java.util.List;

/**
 * A service as the JSON, the realtime database and the services table hold it; tag is its id.
 */
public class Service extends ParcelableModel {
    public static final Creator<Service> CREATOR = creator(Service.class);

    public String original_id;
    public String tag;
    public String name;
    public String category;
    public int order_in_category;
    public String _abstract;
    public String icon;
    public String logo;
    public String color;
    public long counter;
    public long number;
    public double discount;
    public double distance;
    public int value;
    public String tagsString;
    public List<String> tags;
    public long createTime;
    public long updateTime;
    public boolean starred;

    /**
     * The tags joined with commas, or tagsString while tags is null.
     */
    public String makeTagsList() {
        return tags == null ? tagsString : TextUtils.join(",", tags);
    }
}
