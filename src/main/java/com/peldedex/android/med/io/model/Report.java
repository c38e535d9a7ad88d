package com.peldedex.android.med.io.model;

/**
 * A report placed on the dashboard: report is its id (the widget id), tagsString its filter.
 */
public class Report {
    public String report;
    public String name;
    public int order;
    public int interval;
    public String tagsString;
}
