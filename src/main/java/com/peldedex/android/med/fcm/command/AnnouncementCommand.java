/*
 * Turns a push message's text into a notification titled with the app name, which opens the app's
 * launch activity when tapped. A missing or empty text shows nothing.
 */
package com.peldedex.android.med.fcm.command;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.peldedex.android.med.R;
import com.peldedex.android.med.fcm.FCMCommand;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Shows the announcement text carried in extraData as a notification that opens the app.
 */
public class AnnouncementCommand extends FCMCommand {
    private static final String TAG = makeLogTag("AnnouncementCommand");

    /**
     * A fixed id, so a new announcement replaces one still on show instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void execute(Context context, String action, String extraData) {
        if (TextUtils.isEmpty(extraData)) {
            LOGD(TAG, "Announcement without text dropped");
            return;
        }
        // The big text style shows the whole message when the notification is expanded, while the
        // content text is cut to one line; auto cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setTicker(extraData)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(extraData)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(extraData))
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setAutoCancel(true);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch activity there is no launch intent, and the notification is then shown
        // without a tap action.
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras; FLAG_IMMUTABLE keeps other apps from filling in the intent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
