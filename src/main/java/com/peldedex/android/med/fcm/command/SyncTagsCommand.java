/*
 * Reads the signed-in user's tags node from the Firebase Realtime Database once and stores each
 * child through TagsHelper. The result arrives later in the listener, so execute returns before
 * anything is stored.
 */
package com.peldedex.android.med.fcm.command;

import android.content.Context;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.peldedex.android.med.fcm.FCMCommand;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.util.TagsHelper;

import java.util.Map;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Reads the user's tags from the realtime database once and stores each one in the content
 * provider, updating the tags that are there already.
 */
public class SyncTagsCommand extends FCMCommand {
    private static final String TAG = makeLogTag("SyncTagsCommand");

    @Override
    public void execute(final Context context, String action, String extraData) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With nobody signed in there is no user id to build the path from, so nothing is read.
        if (user == null) {
            LOGD(TAG, "No user signed in, tags not synced");
            return;
        }
        FirebaseDatabase.getInstance().getReference().child(user.getUid()).child("tags")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        TagsHelper tagsHelper = new TagsHelper(context);
                        // Local tag names are fetched once, before the loop; a tag whose id is
                        // already a key there is stored as an update, and any other tag is stored
                        // as new.
                        Map<String, String> localTags = tagsHelper.getTagNames(null);
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            Tag tag = child.getValue(Tag.class);
                            tagsHelper.insertTag(tag, localTags.containsKey(tag.tag));
                        }
                        LOGD(TAG, "Synced " + dataSnapshot.getChildrenCount() + " tags");
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A cancelled read, such as one the database refuses, is only logged and
                        // is not retried.
                        LOGE(TAG, "Tags sync cancelled: " + error);
                    }
                });
    }
}
