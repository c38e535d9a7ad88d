/*
 * Holds one map marker's data: an id, a type number, a label and a description, plus the Google
 * Maps Marker it belongs to, which may be null.
 */
package com.peldedex.android.med.map.util;

import com.google.android.gms.maps.model.Marker;

public class MarkerModel {
    public Marker marker;
    public String label;
    public String desc;
    public int type;
    public String id;

    public MarkerModel(String id, int type, String label, String desc, Marker marker) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.desc = desc;
        this.marker = marker;
    }
}
