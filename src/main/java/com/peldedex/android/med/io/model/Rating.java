/*
 * One value from a doctor's ratings list, filled by Gson.
 */
package com.peldedex.android.med.io.model;

public class Rating {
    public float rating;
}
