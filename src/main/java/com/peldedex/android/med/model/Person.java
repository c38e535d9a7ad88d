/*
 * Holds the five sign-up fields, each filled only through its setter. No getters are declared, so
 * anything that reads these values out of the object has to reach the private fields directly.
 */
package com.peldedex.android.med.model;

/**
 * A person registering an account; posted to the registry as JSON.
 */
public class Person {

    private String firstname;
    private String lastname;
    private String email;
    private String password;
    private String type;

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setType(String type) {
        this.type = type;
    }

}
