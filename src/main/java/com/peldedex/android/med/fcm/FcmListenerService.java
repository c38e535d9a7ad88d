/*
 * Receives Firebase data messages and dispatches each one to a command chosen by its "action"
 * value. A fixed, read-only table built at class load maps lowercase action names to shared
 * command instances. onMessageReceived reads "action" and the optional "extraData" from the
 * payload, lowercases the action, looks it up and calls execute on the match. Messages with no
 * action or an unknown one are logged and dropped.
 */
package com.peldedex.android.med.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peldedex.android.med.fcm.command.AnnouncementCommand;
import com.peldedex.android.med.fcm.command.NotificationCommand;
import com.peldedex.android.med.fcm.command.SyncCommand;
import com.peldedex.android.med.fcm.command.SyncNotificationsCommand;
import com.peldedex.android.med.fcm.command.SyncTagsCommand;
import com.peldedex.android.med.fcm.command.SyncUserCommand;
import com.peldedex.android.med.fcm.command.TestCommand;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = makeLogTag("FCM");

    private static final Map<String, FCMCommand> MESSAGE_RECEIVERS;

    static {
        // The keys must be lowercase, because incoming actions are lowercased before lookup;
        // "notification" and "notifications" are distinct keys mapping to different commands.
        Map<String, FCMCommand> receiversMap = new HashMap<String, FCMCommand>();
        receiversMap.put("test", new TestCommand());
        receiversMap.put("announcement", new AnnouncementCommand());
        receiversMap.put("sync", new SyncCommand());
        receiversMap.put("sync_tags", new SyncTagsCommand());
        receiversMap.put("sync_user", new SyncUserCommand());
        receiversMap.put("notification", new NotificationCommand());
        receiversMap.put("notifications", new SyncNotificationsCommand());
        MESSAGE_RECEIVERS = Collections.unmodifiableMap(receiversMap);
    }

    /**
     * Called when message is received.
     *
     * @param message The received FCM message, wrapping all the information
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        final String from = message.getFrom();
        final Map<String, String> extras = message.getData();

        LOGD(TAG, "Got FCM message, from=" + from + ", data=" + extras);

        // look for the command that we should execute
        String action = null;
        if (extras.containsKey("action")) {
            action = (String) extras.get("action");
        }

        // look for extra arguments
        String extra = null;
        // extraData is optional; when it is absent, the command receives null.
        if (extras.containsKey("extraData")) {
            extra = (String) extras.get("extraData");
        }

        LOGD(TAG, "Got FCM message, action=" + action + ", extraData=" + extra);

        if (action == null) {
            LOGE(TAG, "Message received without command action");
            return;
        }

        // Makes matching case-insensitive, so an action of "Sync_Tags" finds the "sync_tags"
        // entry.
        action = action.toLowerCase();
        FCMCommand cmd = MESSAGE_RECEIVERS.get(action);
        if (cmd == null) {
            LOGE(TAG, "Unknown command received: " + action);
            return;
        }

        // The command gets this service as its Context and the lowercased action, not the raw
        // value.
        cmd.execute(this, action, extra);
    }
}
