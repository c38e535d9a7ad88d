/*
 * Keeps users in the local content provider and removes deleted users from Firebase Realtime
 * Database under the signed-in account. insertUser writes the user row, replaces that user's tag
 * rows, and then either runs a sync of the "users" data or just notifies observers. Every provider
 * write goes through a throwaway AsyncQueryHandler, so writes leave the calling thread and their
 * results are never reported back. getUsers reads rows back synchronously and depends on the
 * column order in UsersQuery.
 */
package com.peldedex.android.med.util;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.peldedex.android.med.io.model.User;
import com.peldedex.android.med.provider.WalletContract.Users;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelperFactory;

import java.util.ArrayList;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

public final class UsersHelper {

    private static final String TAG = makeLogTag(UsersHelper.class);

    /**
     * Column order matters because getUsers reads by position: index 1 is user_id and index 5 is
     * user_tags. Index 0, the row id, is fetched but not read.
     */
    public interface UsersQuery {
        String[] PROJECTION = {
                BaseColumns._ID,
                "user_id",
                "user_first_name", "user_last_name",
                "user_phone", "user_tags"
        };
    }

    private final Context mContext;

    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    public UsersHelper(Context context) {
        mContext = context;

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // The root reference is kept so deleteUser can address the <uid>/users/<userId> path.
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Convenience form that always syncs after writing.
     */
    public void insertUser(User user, boolean update) {
        insertUser(user, update, true);
    }

    public void insertUser(User user, boolean update, boolean sync) {
        LOGD(TAG, "insertUser  name=" + user.first_name);

        Uri uri = Users.buildUsersUri();
        long now = System.currentTimeMillis();

        // The empty subclass overrides no completion callbacks, so each start call below is
        // fire-and-forget. Token -1 and the null cookie are never read.
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {
        };

        ContentValues values = new ContentValues();

        values.put("user_id", user.id);
        values.put("user_first_name", user.first_name);
        values.put("user_last_name", user.last_name);
        values.put("user_phone", user.phone);
        values.put("user_icon", user.photo);
        values.put("user_tags", user.makeTagsList());

        // With update, the row whose user_id matches user.id is rewritten; otherwise a new row is
        // inserted.
        if (update) {
            handler.startUpdate(-1, null,
                    uri, values, "user_id" + "=?",
                    new String[]{user.id});

        } else {
            handler.startInsert(-1, null, uri, values);
        }

        // Tags are replaced wholesale: every row under the user's tag directory is deleted, then
        // one row is inserted per entry in user.tags. A null tags list leaves the user with no
        // tags.
        Uri dirUri = Users.buildTagsDirUri(user.id);

        // Delete present user tags
        handler.startDelete(-1, null, dirUri, null, null);

        // Insert user tags
        if (user.tags != null) {
            for (String tag : user.tags) {
                ContentValues tagValues = new ContentValues();
                tagValues.put("user_id", user.id);
                tagValues.put("tag_id", tag);

                handler.startInsert(-1, null, dirUri, tagValues);
            }
        }

        AnalyticsHelper.sendEvent("User", "add", user.phone, 0L);

        // Update flag
        PrefUtils.markUsersUpdated(mContext);

        // With sync, a sync helper is built for the active account and the "users" data set and
        // run; without it, only observers of the users URI are notified.
        if (sync) {
            // Begin synchronization
            String accountName = AccountUtils.getActiveAccountName(mContext);
            UserDataSyncHelperFactory
                    .buildSyncHelper(mContext, accountName, "users")
                    .sync();
        } else {
            mContext.getContentResolver().notifyChange(uri, null);
        }
    }

    public void deleteUser(String userId) {
        LOGD(TAG, "deleteUser  id=" + userId);

        Uri uri = Users.buildUserUri(userId);

        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        handler.startDelete(-1, null, uri, "user_id" + "=?", new String[]{userId});

        handler.startDelete(-1, null, Users.buildTagsDirUri(userId), null, null);

        // The remote copy is removed only when a Firebase user is signed in; otherwise only the
        // local rows are deleted.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            mDatabase.child(currentUser.getUid()).child("users").child(userId).removeValue();
        }

        AnalyticsHelper.sendEvent("User", "delete", userId, 0L);
    }

    public List<User> getUsers() {
        List<User> users = new ArrayList<>();

        Uri uri = Users.buildUsersUri();

        // This query runs on the calling thread and is ordered by user_id. user_icon is not in the
        // projection, so returned users carry no photo.
        Cursor cursor = mContext.getContentResolver().query(
                uri, UsersQuery.PROJECTION, null, null, "user_id");

        while (cursor.moveToNext()) {
            User user = new User();
            user.id = cursor.getString(1);
            user.first_name = cursor.getString(2);
            user.last_name = cursor.getString(3);
            user.phone = cursor.getString(4);
            // Tags come back as the single stored string written from makeTagsList(), not as the
            // tags list.
            user.tagsString = cursor.getString(5);

            users.add(user);
        }

        cursor.close();

        return users;
    }

}
