package com.peldedex.android.med.io.model;

/**
 * A kind of report the dashboard offers; tag is its id.
 */
public class Widget {
    public String tag;
    public String name;
    public String category;
    public int order_in_category;
    public String color;
    public String text_color;
    public String _abstract;
    public String icon;
}
