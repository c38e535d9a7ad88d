/*
 * Stand-in for Firebase Realtime Database's DatabaseError (not served here): the in-process tree
 * never refuses a read, so nothing creates one; it is the type the listeners are handed.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    private DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
