/*
 * A practice from a doctor's practices list, parsed by Gson with it. Its address lat and lon are 0
 * when missing.
 */
package com.peldedex.android.med.io.model;

import java.util.List;

/**
 * A doctor's practice.
 */
public class Practice {
    public String name;
    public Address visit_address;
    public List<Phone> phones;

    public static class Address {
        public String city;
        public String state_long;
        public double lat;
        public double lon;
    }

    public static class Phone {
        public String number;
    }
}
