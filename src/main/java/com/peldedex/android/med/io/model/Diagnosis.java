package com.peldedex.android.med.io.model;

/**
 * One entry of the health service's diagnosis list.
 */
public class Diagnosis {
    public Issue Issue;

    public static class Issue {
        public String ID;
        public String Name;
        public String ProfName;
    }
}
