/*
 * Runs the two-way sync between the content provider and the Firebase realtime database, under a
 * fresh user id per test. Local tags and transactions go up through the sync helpers. Data written
 * to the database comes down through DatabaseHandler's listeners, including later additions and
 * removals. The id reaches the app through the "firebase.uid" system property. The static helpers
 * tag, db, read and settle are also used by other tests.
 */
package com.peldedex.android.med.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelperFactory;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.ReportsHelper;
import com.peldedex.android.med.util.TrxsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserDataSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void signIn() {
        // nanoTime gives each test its own root key, so data left in the shared database by
        // earlier tests is not read back.
        uid = "u" + System.nanoTime();
        System.setProperty("firebase.uid", uid);
        AccountUtils.setActiveAccount(context, "me@example.com");
    }

    @After
    public void signOut() {
        // Stopping the listeners before clearing the id keeps this test's listeners from writing
        // later tests' database changes into the provider.
        DatabaseHandler.unlisten();
        System.clearProperty("firebase.uid");
    }

    @Test
    public void localTagGoesUpAndRemoteTagsComeDown() {
        ContentValues cv = new ContentValues();
        cv.put("tag_id", "local");
        cv.put("tag_name", "Local");
        cv.put("tag_category", "TYPE");
        // The color goes in as an int and is read back from the database as "#00796B", so
        // 0xFF00796B goes up as hex without its leading FF byte.
        cv.put("tag_color", 0xFF00796B);
        cv.put("tag_created", 1L);
        cv.put("tag_updated", System.currentTimeMillis());
        context.getContentResolver().insert(WalletContract.Tags.buildTagsUri(), cv);
        // transactions go up with every key, their decimals too
        Trx trx = new Trx();
        trx.id = "t1";
        trx.amount = 12.5;
        trx.tags = Collections.singletonList("local");
        new TrxsHelper(context).insertTrx(trx, false, false);
        // Settling lets the queued transaction insert finish before the sync reads local data.
        settle();

        // The sync built for "tags" returns true, and the checks below find both the tag and the
        // transaction's amount 12.5 under the user's id.
        assertTrue(UserDataSyncHelperFactory.buildSyncHelper(context, "me@example.com", "tags").sync());
        assertEquals("Local", read(uid + "/tags/local/name"));
        assertEquals("#00796B", read(uid + "/tags/local/color"));
        assertEquals(12.5, ((Number) read(uid + "/trxs/t1/amount")).doubleValue(), 0);

        // what is in the database comes down: a full read, then the listeners; a starred service
        // is one of the user's own
        db().child(uid).child("tags").child("remote").setValue(tag("remote", "Remote"));
        Service service = new Service();
        service.tag = "mine";
        service.name = "Mine";
        service.starred = true;
        db().child(uid).child("services").child("mine").setValue(service);
        // The tag and the starred service were written before this call, so they must arrive
        // without any further database change.
        DatabaseHandler.listen(context, false);
        settle();
        assertEquals("Remote", tagName("remote"));
        // Passing true queries the user's own services, and the starred service written remotely
        // is the row found.
        Cursor mine = context.getContentResolver().query(WalletContract.Services.buildServiceUri(context, true),
                new String[]{"service_id"}, null, null, null);
        assertTrue(mine.moveToFirst());
        assertEquals("mine", mine.getString(0));
        mine.close();
        // an edit goes up, and the listener writes it back with its tag link
        trx.amount = 8;
        // The edited amount 8 is saved locally and synced with the "trxs" helper. Settling on both
        // sides lets the local write and then the listener's write-back finish.
        new TrxsHelper(context).insertTrx(trx, true, false);
        settle();
        assertTrue(UserDataSyncHelperFactory.buildSyncHelper(context, "me@example.com", "trxs").sync());
        settle();
        assertEquals(8, ((Number) read(uid + "/trxs/t1/amount")).doubleValue(), 0);
        Cursor links = context.getContentResolver().query(WalletContract.Trxs.buildTagsDirUri("t1"),
                new String[]{"tag_id"}, null, null, null);
        assertTrue(links.moveToFirst());
        assertEquals("local", links.getString(0));
        links.close();

        // This tag is written after listening began, so only the listener can bring it down; no
        // sync is called.
        db().child(uid).child("tags").child("later").setValue(tag("later", "Later"));
        settle();
        assertEquals("Later", tagName("later"));
        // a report added from elsewhere keeps the tags it comes with
        Map<String, Object> report = new HashMap<>();
        report.put("report", "REPORT_BALANCE_1");
        report.put("name", "Cash balance");
        report.put("tagsString", "ACCOUNT_CASH");
        report.put("updateTime", System.currentTimeMillis());
        db().child(uid).child("reports").child("REPORT_BALANCE_1").setValue(report);
        settle();
        // The report's tagsString survives the trip from the database into the local report.
        assertEquals("ACCOUNT_CASH", new ReportsHelper(context).getReport("REPORT_BALANCE_1").tagsString);

        // Removing the node deletes the local tag, so tagName then returns null.
        db().child(uid).child("tags").child("later").removeValue();
        settle();
        assertNull(tagName("later"));
    }

    @Test
    public void nothingGoesUpWithoutASignedInUser() {
        System.setProperty("firebase.uid", "");
        // With an empty id, sync returns false. The id is restored only so read can look under it
        // and find nothing written.
        assertFalse(UserDataSyncHelperFactory.buildSyncHelper(context, "me@example.com", "").sync());
        System.setProperty("firebase.uid", uid);
        assertNull(read(uid));
    }

    /**
     * Builds a TYPE tag with a fixed color, creation time 1 and the current time as update time.
     */
    public static Tag tag(String id, String name) {
        Tag tag = new Tag();
        tag.tag = id;
        tag.name = name;
        tag.category = "TYPE";
        tag.color = "#FF5722";
        tag.createTime = 1;
        tag.updateTime = System.currentTimeMillis();
        return tag;
    }

    public static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Walks the slash-separated path one child at a time, registers a one-shot listener and
     * settles the loopers so its callback has run before returning. It returns null if the node is
     * empty or the callback never fired. For example, uid + "/tags/local/name" becomes
     * child(uid).child("tags").child("local").child("name").
     */
    static Object read(String path) {
        // A one-element array lets the anonymous listener hand back its value, since a captured
        // local must be effectively final.
        final Object[] value = new Object[1];
        DatabaseReference ref = db();
        for (String key : path.split("/")) {
            ref = ref.child(key);
        }
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        settle();
        return value[0];
    }

    /**
     * Returns the name of the local tag with that id, or null when no row matches.
     */
    String tagName(String id) {
        Cursor cursor = context.getContentResolver().query(WalletContract.Tags.buildTagsUri(),
                new String[]{"tag_name"}, "tags.tag_id=?", new String[]{id}, null);
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    /** Runs what the database stand-in posted and what AsyncQueryHandler's worker queued. */
    public static void settle() {
        // Four passes are made because work run on one looper can post to another, and a single
        // pass could leave that follow-up pending.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
