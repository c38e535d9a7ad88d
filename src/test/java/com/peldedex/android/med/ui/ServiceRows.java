package com.peldedex.android.med.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.peldedex.android.med.provider.WalletContract;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Tag and service rows for the services screens' tests, and a wait for their background work. */
final class ServiceRows {

    static void tag(Context context, String id, String name, String category, int order) {
        ContentValues values = new ContentValues();
        values.put("tag_id", id);
        values.put("tag_name", name);
        values.put("tag_category", category);
        values.put("tag_order_in_category", order);
        values.put("tag_color", "-16738680");
        values.put("tag_created", 1L);
        context.getContentResolver().insert(WalletContract.Tags.CONTENT_URI, values);
    }

    static void service(Context context, String id, String name, String category, String tags) {
        ContentValues values = new ContentValues();
        values.put("service_id", id);
        values.put("service_name", name);
        values.put("service_category", category);
        values.put("service_tags", tags);
        values.put("service_color", "0");
        values.put("service_counter", 2);
        values.put("service_discount", 50);
        values.put("service_created", 1L);
        context.getContentResolver().insert(WalletContract.Services.buildServiceUri(context), values);
    }

    /** Adds the service to the user's own services. */
    static void star(Context context, String id) {
        ContentValues values = new ContentValues();
        values.put("service_id", id);
        values.put("service_time_in", 1L);
        values.put("in_services", 1);
        context.getContentResolver().insert(WalletContract.MyServices.buildMyServicesUri(context), values);
    }

    /** A cursor over the one service row with this id, moved to it; null when there is none. */
    static Cursor find(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(
                WalletContract.Services.buildServiceUri(context, id), null, null, null, null);
        return cursor.moveToFirst() ? cursor : null;
    }

    /** Lays the view out on a phone-sized screen. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper, its clock too, until the condition holds, for at most five seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
