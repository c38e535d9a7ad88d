/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (push delivery can't run here): keeps
 * the topics this app instance is subscribed to.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private final Set<String> mTopics = new CopyOnWriteArraySet<>();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public void subscribeToTopic(String topic) {
        mTopics.add(topic);
        Log.d("FirebaseMessaging", "Subscribed to " + topic + ", topics: " + mTopics);
    }

    public void unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
        Log.d("FirebaseMessaging", "Unsubscribed from " + topic + ", topics: " + mTopics);
    }
}
