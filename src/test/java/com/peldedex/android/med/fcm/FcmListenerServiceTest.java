/*
 * Feeds data messages to the listener service and checks their effects through the content
 * provider. A "sync_tags" action pulls the signed-in user's tags from the realtime database, and a
 * "notification" action stores the JSON in extraData as a notification row. Actions match without
 * regard to case, and unknown or missing actions store nothing. The user is chosen through the
 * "firebase.uid" system property, and deliver settles the loopers so queued work ends before any
 * read.
 */
package com.peldedex.android.med.fcm;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.sync.UserDataSyncTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FcmListenerService service = Robolectric.setupService(FcmListenerService.class);

    @After
    public void signOut() {
        // Clearing the property after each test keeps one test's user id from reaching the next
        // test in the same JVM.
        System.clearProperty("firebase.uid");
    }

    @Test
    public void syncTagsAndNotificationMessagesDoTheirWork() {
        // A fresh id per run keeps tags written under other ids in the shared database out of this
        // sync.
        String uid = "f" + System.nanoTime();
        System.setProperty("firebase.uid", uid);
        UserDataSyncTest.db().child(uid).child("tags").child("pushed").setValue(UserDataSyncTest.tag("pushed", "Pushed"));

        deliver("sync_tags", null);
        assertEquals("Pushed", name(WalletContract.Tags.buildTagsUri(), "tag", "pushed"));

        deliver("notification", "{\"id\":\"n1\",\"name\":\"Checkup due\"}");
        assertEquals("Checkup due", name(WalletContract.Notifications.CONTENT_URI, "notification", "n1"));
    }

    @Test
    public void actionsMatchIgnoringCaseAndOthersAreDropped() {
        deliver("NOTIFICATION", "{\"id\":\"n2\",\"name\":\"Upper\"}");
        deliver("notify", "{\"id\":\"n3\",\"name\":\"Unknown\"}");
        deliver(null, "{\"id\":\"n4\",\"name\":\"None\"}");
        deliver("notification", "not json");
        assertEquals("Upper", name(WalletContract.Notifications.CONTENT_URI, "notification", "n2"));
        assertNull(name(WalletContract.Notifications.CONTENT_URI, "notification", "n3"));
        assertNull(name(WalletContract.Notifications.CONTENT_URI, "notification", "n4"));
    }

    @Test
    public void syncTagsWithoutASignedInUserChangesNothing() {
        // An empty id means no signed-in user, so the sync must leave the pushed tag unwritten.
        System.setProperty("firebase.uid", "");
        deliver("sync_tags", null);
        assertNull(name(WalletContract.Tags.buildTagsUri(), "tag", "pushed"));
    }

    private void deliver(String action, String extraData) {
        Bundle data = new Bundle();
        data.putString("from", "/topics/all");
        // Keys are left out rather than set to null, so the service sees a message with no action
        // or no extra data at all.
        if (action != null) data.putString("action", action);
        if (extraData != null) data.putString("extraData", extraData);
        service.onMessageReceived(new RemoteMessage(data));
        // Without settling, the service's queued writes might not have landed when the query runs.
        UserDataSyncTest.settle();
    }

    private String name(android.net.Uri uri, String table, String id) {
        // Column and selection come from the table word: for "notification" it reads
        // notification_name where notifications.notification_id=?. The method returns null when no
        // row matches, because moveToFirst fails.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{table + "_name"},
                table + "s." + table + "_id=?", new String[]{id}, null);
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }
}
