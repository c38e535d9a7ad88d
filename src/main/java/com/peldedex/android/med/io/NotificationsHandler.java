/*
 * Collects notification objects from JSON, keyed by id, and turns each one into provider
 * operations: an insert for the notification row, then a delete of its old tag links followed by
 * one insert per tag. Every operation's URI is marked as a sync adapter call.
 */
package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parses the notifications: an array of objects with id, name, description, image, action,
 * date (milliseconds) and tags (an array of tag ids).
 */
public class NotificationsHandler extends JSONHandler {

    /**
     * Keyed by id, so a later object with the same id replaces an earlier one, across process
     * calls as well.
     */
    private HashMap<String, JsonObject> mNotifications = new HashMap<>();

    public NotificationsHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        // The element must be an array of objects that each carry an id; anything else throws from
        // Gson's getAs methods.
        for (JsonElement item : element.getAsJsonArray()) {
            JsonObject notification = item.getAsJsonObject();
            mNotifications.put(notification.get("id").getAsString(), notification);
        }
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Notifications.CONTENT_URI);
        // Used as the date of any notification that has none.
        long now = UIUtils.getCurrentTime(mContext);

        for (JsonObject notification : mNotifications.values()) {
            String id = notification.get("id").getAsString();
            List<String> tags = new ArrayList<>();
            if (notification.has("tags")) {
                for (JsonElement tag : notification.getAsJsonArray("tags")) {
                    tags.add(tag.getAsString());
                }
            }
            // Every stored notification starts unread, and its tags go in as one comma-joined
            // string: ["a","b"] becomes "a,b", and no tags becomes an empty string.
            list.add(ContentProviderOperation.newInsert(uri)
                    .withValue("notification_id", id)
                    .withValue("notification_name", string(notification, "name"))
                    .withValue("notification_description", string(notification, "description"))
                    .withValue("notification_image", string(notification, "image"))
                    .withValue("notification_action", string(notification, "action"))
                    .withValue("notification_tags", TextUtils.join(",", tags))
                    .withValue("notification_date", notification.has("date") ? notification.get("date").getAsLong() : now)
                    .withValue("notification_read", 0)
                    .build());

            Uri tagsUri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Notifications.buildTagsDirUri(id));
            // Deleting first makes the tag rows match the current list instead of adding to the
            // old links.
            list.add(ContentProviderOperation.newDelete(tagsUri).build());
            for (String tag : tags) {
                list.add(ContentProviderOperation.newInsert(tagsUri)
                        .withValue("notification_id", id)
                        .withValue("tag_id", tag)
                        .build());
            }
        }
    }

    private static String string(JsonObject object, String name) {
        // A missing field and a JSON null both give null, where calling getAsString directly would
        // fail on either.
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}
