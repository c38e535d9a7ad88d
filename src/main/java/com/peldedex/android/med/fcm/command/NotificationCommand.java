/*
 * Takes the single notification object carried by a push message and hands it to DataHandler as a
 * one-item notifications document, stamped with the current time.
 */
package com.peldedex.android.med.fcm.command;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldedex.android.med.fcm.FCMCommand;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.util.UIUtils;

import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Stores the one notification carried in extraData (a JSON object) in the content provider, where
 * the dashboard's notification list reads it.
 */
public class NotificationCommand extends FCMCommand {
    private static final String TAG = makeLogTag("NotificationCommand");

    @Override
    public void execute(Context context, String action, String extraData) {
        try {
            JsonArray notifications = new JsonArray();
            // Wrapping gives the {"notifications": [ ... ]} shape that DataHandler reads, the same
            // shape a full notifications message carries.
            notifications.add(JsonParser.parseString(extraData).getAsJsonObject());
            JsonObject document = new JsonObject();
            document.add("notifications", notifications);
            new DataHandler(context).applyData(new String[]{document.toString()},
                    String.valueOf(UIUtils.getCurrentTime(context)), false);
        } catch (Exception e) {
            // Text that is not a JSON object, or any exception while storing, is logged together
            // with the message and dropped; nothing is retried.
            LOGE(TAG, "Bad notification message: " + extraData, e);
        }
    }
}
