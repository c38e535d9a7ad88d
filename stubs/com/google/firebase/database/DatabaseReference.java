/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (not runnable here): a path in the
 * in-process tree of FirebaseDatabase; setValue writes model objects, maps, strings and numbers
 * (turned into plain nodes through gson), removeValue deletes, and both tell the child listeners
 * that watch the path.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(Tree tree, String path) {
        super(tree, path, null, null, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mTree, mPath.isEmpty() ? path : mPath + "/" + path);
    }

    public void setValue(Object value) {
        mTree.set(mPath, value);
    }

    public void removeValue() {
        mTree.set(mPath, null);
    }

    @Override
    public String toString() {
        return "DatabaseReference(/" + mPath + ")";
    }
}
