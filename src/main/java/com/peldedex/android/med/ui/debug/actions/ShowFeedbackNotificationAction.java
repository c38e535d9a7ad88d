package com.peldedex.android.med.ui.debug.actions;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.peldedex.android.med.R;

/**
 * Debug action: shows a sample feedback notification, the reminder that asks the user to rate
 * a service.
 */
public class ShowFeedbackNotificationAction {

    private static final int FEEDBACK_NOTIFICATION_ID = 1;

    /**
     * Posts the notification, then runs the callback when one is given.
     */
    public void run(Context context, Runnable callback) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(context.getString(R.string.feedback_notification_title))
                .setContentText(context.getString(R.string.feedback_notification_text))
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(FEEDBACK_NOTIFICATION_ID, builder.build());
        if (callback != null) {
            callback.run();
        }
    }
}
