/*
 * Stand-in for Firebase Realtime Database's ValueEventListener (not served here): the answer to a
 * single read of the in-process tree.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
