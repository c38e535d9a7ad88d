/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase (no server can be reached here): one
 * in-process tree, shared by every reference, plays the server's copy of the data.
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    private final Tree mTree = new Tree();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(mTree, "");
    }
}
