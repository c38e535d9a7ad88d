/*
 * Stand-in for Firebase Authentication's FirebaseAuth (sign-in services are not rebuilt here): one
 * signed-in user whose uid is the system property firebase.uid ("user1" when unset); an empty
 * firebase.uid means nobody is signed in.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.uid", "user1");
        return uid.isEmpty() ? null : new FirebaseUser(uid);
    }
}
