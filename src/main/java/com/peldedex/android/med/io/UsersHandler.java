/*
 * Gathers users, keyed by id, from a JSON array or from a realtime database snapshot, and emits
 * one user-table insert per user plus a delete followed by inserts for that user's tag links. Only
 * the JSON path records a data count in preferences.
 */
package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.User;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler class that uses GSON to parse the user data.
 */
public class UsersHandler extends JSONHandler {

    /**
     * Keyed by id, so a later user with the same id replaces the earlier one, whether it came from
     * JSON or from a snapshot.
     */
    private HashMap<String, User> mUsers = new HashMap<>();

    public UsersHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        for (User user : new Gson().fromJson(element, User[].class)) {
            mUsers.put(user.id, user);
        }
        // The stored count is the size of the whole map, including users read by earlier calls.
        PrefUtils.setDataCount(mContext, "users", mUsers.size());
    }

    @Override
    public void process(DataSnapshot dataSnapshot) {
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            User user = child.getValue(User.class);
            if (user != null) {
                // A user stored with only a comma-joined tag string gets a list from it, so the
                // tag-link rows below can be written. For example, "x,y" becomes [x, y].
                if (user.tags == null && !TextUtils.isEmpty(user.tagsString)) {
                    user.tags = StringsUtil.toList(user.tagsString.split(","));
                }
                mUsers.put(user.id, user);
            }
        }
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Users.buildUsersUri());

        for (User user : mUsers.values()) {
            // user_tags holds the list joined with commas, or tagsString when the list is null.
            list.add(ContentProviderOperation.newInsert(uri)
                    .withValue("user_id", user.id)
                    .withValue("user_first_name", user.first_name)
                    .withValue("user_last_name", user.last_name)
                    .withValue("user_phone", user.phone)
                    .withValue("user_icon", user.photo)
                    .withValue("user_tags", user.makeTagsList())
                    .build());

            // The user's existing tag links are deleted before the current ones are inserted, so
            // dropped tags disappear. A null tags list leaves the user with no links.
            Uri tagsUri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Users.buildTagsDirUri(user.id));
            list.add(ContentProviderOperation.newDelete(tagsUri).build());
            if (user.tags != null) {
                for (String tag : user.tags) {
                    list.add(ContentProviderOperation.newInsert(tagsUri)
                            .withValue("user_id", user.id)
                            .withValue("tag_id", tag)
                            .build());
                }
            }
        }
    }
}
