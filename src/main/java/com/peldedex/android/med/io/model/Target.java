package com.peldedex.android.med.io.model;

import android.text.TextUtils;

/**
 * A spending target: the JSON gives its period as timestamps, the targets table as milliseconds.
 */
public class Target {
    public String id;
    public double amount;
    public String startTimestamp;
    public String endTimestamp;
    public long startTime;
    public long endTime;
    public String tagsString;
    public String[] tags;

    /**
     * The tags joined with commas, or tagsString while tags is null.
     */
    public String makeTagsList() {
        return tags == null ? tagsString : TextUtils.join(",", tags);
    }
}
