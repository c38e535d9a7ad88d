/*
 * Stand-in for the Firebase Realtime Database server (not reachable here): one in-process tree of
 * plain values (TreeMap nodes; String, Long, Double and Boolean leaves), shared by every reference,
 * and the child listeners that watch it. A write replaces the nodes along its path with new copies,
 * so a snapshot never changes after it was taken. Listener calls are posted to the main looper.
 * The tree starts empty, or as the JSON file that the system property firebase.data names.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Tree {

    static final Gson GSON = new Gson();

    private Object mRoot = load(System.getProperty("firebase.data", ""));
    private final List<Registration> mRegistrations = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** A child listener on a query, with the children it has been told about. */
    private static final class Registration {
        final Query query;
        final ChildEventListener listener;
        Map<String, Object> seen = new LinkedHashMap<>();

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The tree that the JSON file holds, or none when no file is named. */
    private static Object load(String file) {
        if (file.isEmpty()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return toPlain(JsonParser.parseReader(reader));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized Object get(String path) {
        Object node = mRoot;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Writes a value (null removes) at the path and tells the listeners whose children changed. */
    synchronized void set(String path, Object value) {
        mRoot = with(mRoot, keys(path), 0, toPlain(GSON.toJsonTree(value)));
        for (Registration registration : mRegistrations) {
            String watched = registration.query.mPath;
            if (watched.startsWith(path) || path.startsWith(watched)) {
                dispatch(registration);
            }
        }
    }

    synchronized void add(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, listener);
        mRegistrations.add(registration);
        dispatch(registration);
    }

    /** Removes the listener from the path; a query's own removal also needs the same query cuts. */
    synchronized void remove(Query query, ChildEventListener listener) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            Registration registration = mRegistrations.get(i);
            if (registration.listener == listener && registration.query.mPath.equals(query.mPath)
                    && (query.isPlain() || registration.query.sameCuts(query))) {
                mRegistrations.remove(i);
            }
        }
    }

    void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /** Compares the query's children now with those the listener saw, and posts the differences. */
    private void dispatch(final Registration registration) {
        final Map<String, Object> before = registration.seen;
        final Map<String, Object> after = registration.query.children(get(registration.query.mPath));
        registration.seen = after;
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (Tree.this) {
                    if (!mRegistrations.contains(registration)) {
                        return;
                    }
                }
                ChildEventListener listener = registration.listener;
                for (Map.Entry<String, Object> entry : before.entrySet()) {
                    if (!after.containsKey(entry.getKey())) {
                        listener.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue()));
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> entry : after.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    if (!before.containsKey(entry.getKey())) {
                        listener.onChildAdded(snapshot, previous);
                    } else if (!before.get(entry.getKey()).equals(entry.getValue())) {
                        listener.onChildChanged(snapshot, previous);
                    }
                    previous = entry.getKey();
                }
            }
        });
    }

    /** A copy of the node with the value put at keys[i..]; empty nodes are dropped. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> keys, int i, Object value) {
        if (i == keys.size()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        String key = keys.get(i);
        Object child = with(copy.get(key), keys, i + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Gson's tree of a written value as the database keeps it: arrays become index-keyed nodes. */
    private static Object toPlain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException e) {
                return number.doubleValue();
            }
        }
        Map<String, Object> node = new TreeMap<>();
        if (element.isJsonArray()) {
            for (int i = 0; i < element.getAsJsonArray().size(); i++) {
                Object child = toPlain(element.getAsJsonArray().get(i));
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                Object child = toPlain(entry.getValue());
                if (child != null) {
                    node.put(entry.getKey(), child);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** A node as plain Java: a node keyed 0..n-1 (gaps allowed) reads back as a list. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            int index;
            try {
                index = Integer.parseInt((String) key);
            } catch (NumberFormatException e) {
                index = -1;
            }
            if (index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            Object[] list = new Object[max + 1];
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                list[Integer.parseInt((String) entry.getKey())] = toJava(entry.getValue());
            }
            return new ArrayList<>(Arrays.asList(list));
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put((String) entry.getKey(), toJava(entry.getValue()));
        }
        return copy;
    }
}
