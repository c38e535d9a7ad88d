/*
 * Gson fills the doctor model, and through CREATOR it passes in a Parcel as that same JSON. Any of
 * the nested lists or the profile is null when the JSON leaves it out.
 */
package com.peldedex.android.med.io.model;

import java.util.List;

/**
 * A doctor as the doctors search and detail give it.
 */
public class Doctor extends ParcelableModel {
    public static final Creator<Doctor> CREATOR = creator(Doctor.class);

    public String uid;
    public Profile profile;
    public List<Practice> practices;
    public List<Education> educations;
    public List<Rating> ratings;

    public static class Profile {
        public String first_name;
        public String last_name;
        public String title;
        public String gender;
        public String bio;
        public String image_url;
    }
}
