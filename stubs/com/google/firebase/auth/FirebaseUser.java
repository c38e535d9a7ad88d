/*
 * Stand-in for Firebase Authentication's FirebaseUser (sign-in services are not rebuilt here): the
 * user FirebaseAuth reports as signed in.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
