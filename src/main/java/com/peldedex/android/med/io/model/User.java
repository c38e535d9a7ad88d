package com.peldedex.android.med.io.model;

import android.text.TextUtils;

import java.util.List;

public class User {
    public String id;
    public String first_name;
    public String last_name;
    public String phone;
    public String photo;
    public String tagsString;
    public List<String> tags;

    /**
     * The tags joined with commas, or tagsString while tags is null.
     */
    public String makeTagsList() {
        return tags == null ? tagsString : TextUtils.join(",", tags);
    }
}
