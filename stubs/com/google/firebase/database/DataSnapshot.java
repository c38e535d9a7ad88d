/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (not runnable here): a node of the
 * in-process tree as it was when read; getValue(Class) maps it onto a model class through gson.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    /** The plain value: a Map, a List, a String, a Long, a Double, a Boolean or null. */
    public Object getValue() {
        return Tree.toJava(mValue);
    }

    public <T> T getValue(Class<T> valueType) {
        if (mValue == null) {
            return null;
        }
        return Tree.GSON.fromJson(Tree.GSON.toJsonTree(getValue()), valueType);
    }

    public boolean hasChildren() {
        return mValue instanceof Map;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + mKey + ", value = " + getValue() + " }";
    }
}
