package com.peldedex.android.med.io.model;

/**
 * A symptom as the health service lists it.
 */
public class Symptom {
    public String ID;
    public String Name;
}
