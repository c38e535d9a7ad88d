/*
 * One nutrition search hit, filled by Gson and carried in a Parcel as that same JSON. nf_calories
 * is 0 when it is absent.
 */
package com.peldedex.android.med.io.model;

/**
 * One hit of the nutrition search.
 */
public class Nutrition extends ParcelableModel {
    public static final Creator<Nutrition> CREATOR = creator(Nutrition.class);

    public String _type;
    public Fields fields;

    public static class Fields {
        public String item_name;
        public String brand_name;
        public double nf_calories;
    }
}
