/*
 * One school and degree from a doctor's educations list.
 */
package com.peldedex.android.med.io.model;

public class Education {
    public String school;
    public String degree;
}
