/*
 * Builds and posts a single system notification for a transaction. Nothing is shown when the
 * service notification preference is off or when the transaction's time interval has already
 * begun. notifyTrx gets a service name from the transaction's comma-separated tags via
 * getServiceName. It then builds a tap action that opens the dashboard with the transaction's view
 * on top, and posts the notification with maximum priority, sound and lights.
 */
package com.peldedex.android.med.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.ui.DashboardActivity;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.LOGD;

/**
 * Helper class for handling scheduled alarms.
 */
public class AlarmUtils {
    private static final String TAG = LogUtils.makeLogTag(AlarmUtils.class);
    private static final DecimalFormat mDecimalFormat = new DecimalFormat("#.##");

    public static void notifyTrx(Context context, int notifId, long now,
                                   long intervalStart, Trx trx) {
        if (!PrefUtils.shouldShowServiceNotifications(context)) {
            // user has disabled notifications for all services
            return;
        }

        // Ten minutes (600000 ms) after the start; this value is used only in the log lines below.
        long intervalEnd = intervalStart+(60*10*1000);
        LOGD(TAG, "Considering notifying for time interval.");
        LOGD(TAG, "    Interval start: " + intervalStart + "=" + (new Date(intervalStart)).toString());
        LOGD(TAG, "    Interval end: " + intervalEnd + "=" + (new Date(intervalEnd)).toString());
        LOGD(TAG, "    Current time is: " + now + "=" + (new Date(now)).toString());

        // Only intervals that have not started yet get a notification: with now = 1000 and
        // intervalStart = 500 the method returns, while intervalStart = 1000 or later goes on.
        if (intervalStart < now) {
            LOGD(TAG, "Skipping trx notification (too late -- time interval already started)");
            return;
        }

        final String trxId = trx.id;
        final String trxTitle = trx.title;
        // Is the empty string when the tags are null or when no SERVICE-type service id matches a
        // tag.
        final String serviceName = getServiceName(context,trx.makeTagsList(),"SERVICE");
        LOGD(TAG, "-> Title: " + trxTitle);
        // This is the intent that is called when you click the card
        Intent cardIntent = new Intent(context, DashboardActivity.class);
        cardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context).addNextIntent(cardIntent);
        // Added after the dashboard intent, so a tap opens the transaction view on top and Back
        // returns to the dashboard.
        stackBuilder.addNextIntent(new Intent(Intent.ACTION_VIEW,
                WalletContract.Trxs.buildTrxUri(context, trxId)));
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching pending intent
        // with that code before creating this one, instead of reusing it.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        // Auto-cancel removes the notification once it is tapped; the light flashes 100 ms on and
        // 1000 ms off.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(trxTitle)
                .setContentText(serviceName)
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setLights(0xFF0088FF, 100, 1000)
                .setSmallIcon(R.mipmap.ic_stat_notification_logo_black)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true);

        // The expanded layout shows the title as its only line.
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder)
                .setBigContentTitle(trxTitle);
        style.addLine(trxTitle);

        NotificationManager notManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        LOGD(TAG, "Now showing notification.");
        // An id of -1 maps to the fixed id 100, and posting again with an id already in use
        // replaces the earlier notification instead of adding a new one.
        notManager.notify(notifId == -1 ? 100 : notifId, style.build());
    }


    // TODO: refactor this
    private static String getServiceName(Context context, String tags, String type) {
        // Returns the name of the last service, in getServices order, whose id appears among the
        // tags: with tags "a,b" and services with ids b then a, the result is a's name.
        String name = "";
        if (tags == null) return name;
        ServicesHelper servicesHelper = new ServicesHelper(context);
        List<ServiceMetadata.Service> services =  servicesHelper.getServices(type);
        for (ServiceMetadata.Service service: services){
            List<String> tagList = StringsUtil.toList(tags.split(","));
            String serviceId = service.getId();
            if (tagList.contains(serviceId)){
                name = service.getName();
            }
        }
        return name;
    }

}
