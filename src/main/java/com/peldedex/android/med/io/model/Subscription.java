package com.peldedex.android.med.io.model;

import java.util.List;

/**
 * A subscription to a service account, as the JSON, the realtime database and the subscriptions
 * table hold it.
 */
public class Subscription {
    public String id;
    public String name;
    public String account;
    public String icon;
    public String tagsString;
    public List<String> tags;
    public long createTime;
    public long updateTime;
    public long dueTime;
    public double last;
    /** 1 marks a subscription to delete. */
    public int deleted;
}
