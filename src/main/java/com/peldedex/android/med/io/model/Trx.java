package com.peldedex.android.med.io.model;

import android.text.TextUtils;

import java.util.List;

/**
 * A transaction as the JSON, the realtime database and the trxs table hold it.
 */
public class Trx extends ParcelableModel {
    public static final Creator<Trx> CREATOR = creator(Trx.class);

    public String id;
    public String ref;
    public String group;
    public String title;
    public String description;
    public String url;
    public double amount;
    public double discount;
    public double cost;
    public String currency;
    public String color;
    public double lat;
    public double lng;
    public String mainTag;
    public String photoUrl;
    public String postedby;
    public String tagsString;
    public List<String> tags;
    public long createTime;
    public long updateTime;

    /**
     * The tags joined with commas, or tagsString while tags is null.
     */
    public String makeTagsList() {
        return tags == null ? tagsString : TextUtils.join(",", tags);
    }
}
