package com.peldedex.android.med.io.model;

/**
 * A pill of the pill database's XML list; the fields carry its element names.
 */
public class Pill {
    public String SPL_ID;
    public String RXSTRING;
    public String AUTHOR;
    public String image_id;
    public String INGREDIENTS;
}
