package com.peldedex.android.med.io.model;

import android.text.TextUtils;

import java.util.List;

/**
 * A tag as the JSON, the realtime database and the tags table hold it; tag is its id.
 */
public class Tag {
    public String original_id;
    public String tag;
    public String category;
    public String name;
    public int order_in_category;
    public int groupingOrder;
    public String _abstract;
    public String color;
    public String icon;
    public String logo;
    public double amount;
    public double value;
    public String tagsString;
    public List<String> tags;
    public long createTime;
    public long updateTime;
    /** 1 marks a tag to delete. */
    public int deleted;

    /**
     * The tags joined with commas, or tagsString while tags is null.
     */
    public String makeTagsList() {
        return tags == null ? tagsString : TextUtils.join(",", tags);
    }
}
