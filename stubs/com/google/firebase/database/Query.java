/*
 * Stand-in for Firebase Realtime Database's Query (not runnable here): orders a node's children by a
 * child value (or by key), keeps those from startAt on and the first limitToFirst or the last
 * limitToLast of them, over the in-process tree of FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Each of orderByChild, startAt, limitToFirst and limitToLast returns a new Query on the same Tree
 * and path, and its cuts act only when children() runs for a listener; unlike Firebase, which
 * throws, this stub lets a later orderByChild, startAt or limit call replace the earlier one.
 */
public class Query {

    final Tree mTree;
    final String mPath;
    private final String mOrderBy;
    private final Double mStartAt;
    private final int mLimit;
    private final boolean mFirst;

    Query(Tree tree, String path, String orderBy, Double startAt, int limit) {
        this(tree, path, orderBy, startAt, limit, false);
    }

    private Query(Tree tree, String path, String orderBy, Double startAt, int limit, boolean first) {
        mTree = tree;
        mPath = path;
        mOrderBy = orderBy;
        mStartAt = startAt;
        mLimit = limit;
        mFirst = first;
    }

    public Query orderByChild(String path) {
        return new Query(mTree, mPath, path, mStartAt, mLimit, mFirst);
    }

    public Query startAt(double value) {
        return new Query(mTree, mPath, mOrderBy, value, mLimit, mFirst);
    }

    /**
     * A limit of zero or less counts as no limit here, since children() cuts only when mLimit is
     * above zero, where Firebase rejects any limit below one.
     */
    public Query limitToLast(int limit) {
        return new Query(mTree, mPath, mOrderBy, mStartAt, limit, false);
    }

    public Query limitToFirst(int limit) {
        return new Query(mTree, mPath, mOrderBy, mStartAt, limit, true);
    }

    /** Answers once, on the main looper, with the node (or the query's children) as it is now. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Object node = mTree.get(mPath);
        if (!isPlain()) {
            Map<String, Object> children = children(node);
            node = children.isEmpty() ? null : children;
        }
        final DataSnapshot snapshot = new DataSnapshot(key(), node);
        mTree.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** Tells the listener of every child there is, then of each child added, changed or removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mTree.add(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        mTree.remove(this, listener);
    }

    String key() {
        List<String> keys = Tree.keys(mPath);
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    boolean isPlain() {
        return mOrderBy == null && mStartAt == null && mLimit == 0;
    }

    boolean sameCuts(Query other) {
        return Objects.equals(mOrderBy, other.mOrderBy) && Objects.equals(mStartAt, other.mStartAt)
                && mLimit == other.mLimit && mFirst == other.mFirst;
    }

    /** The node's children in the query's order, cut by startAt and limitToFirst or limitToLast. */
    Map<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleImmutableEntry<>(
                        (String) entry.getKey(), entry.getValue()));
            }
        }
        if (mOrderBy != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int order = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                    return order != 0 ? order : a.getKey().compareTo(b.getKey());
                }
            });
        }
        Map<String, Object> children = new LinkedHashMap<>();
        int skip = 0;
        if (mStartAt != null) {
            while (skip < entries.size() && compareValues(
                    mOrderBy == null ? entries.get(skip).getKey() : orderValue(entries.get(skip).getValue()),
                    mStartAt) < 0) {
                skip++;
            }
        }
        int end = entries.size();
        if (mLimit > 0 && mFirst) {
            end = Math.min(end, skip + mLimit);
        } else if (mLimit > 0) {
            skip = Math.max(skip, entries.size() - mLimit);
        }
        for (Map.Entry<String, Object> entry : entries.subList(skip, end)) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    private Object orderValue(Object child) {
        Object value = child;
        for (String key : Tree.keys(mOrderBy)) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    /** The database's order of values: null, false, true, numbers, strings, then nodes. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }
}
