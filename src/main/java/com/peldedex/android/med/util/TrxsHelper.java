/*
 * Writes, deletes, queries and shares transaction rows through the app's content provider, keeping
 * each transaction's tag rows and the search index in step with it. Writes are queued on a
 * throwaway AsyncQueryHandler, and their results are never read. insertTrx then either marks local
 * data updated and starts a background sync of "trxs", or only notifies observers. deleteTrx also
 * removes the remote copy under the signed-in user's Firebase node. getTrxs and hasTrxs share one
 * projection, filter and sort order, and getTrxs reads columns by their position in
 * TrxsQuery.PROJECTION.
 */
package com.peldedex.android.med.util;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.provider.WalletContract.SearchIndex;
import com.peldedex.android.med.provider.WalletContract.Trxs;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelperFactory;

import java.util.ArrayList;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * A utility class that helps with Trx-related operations.
 */
public final class TrxsHelper {
    private static final String TAG = makeLogTag(TrxsHelper.class);

    /**
     * Supplies resources and the content resolver; createShareIntent casts it to Activity, so
     * sharing needs an Activity context.
     */
    private final Context mContext;
    private FirebaseAuth mAuth;
    /**
     * Root reference of the Firebase database; deleteTrx builds the path uid/trxs/trxId from it.
     */
    private DatabaseReference mDatabase;

    /**
     * Creates a new Trxs helper object.
     */
    public TrxsHelper(Context context) {
        mContext = context;
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Does nothing.
     */
    public void tryConfigureShareMenuItem(MenuItem menuItem, int shareStringResourceId,
            String userType, String trxTitle, String groupId) {
    }

    /**
     * @return an intent for sharing a trx.
     * @param shareStringResourceId Share string format resource identifier
     * @param userType User type of the trust administration
     * @param trxTitle Title of the trx
     * @param groupId External group identifier of the trx
     * @param trxUrl Url of the trx hashtag
     */
    public Intent createShareIntent(int shareStringResourceId,
            String userType, String trxTitle, String groupId, String trxUrl) {
        // Throws ClassCastException when mContext is not an Activity. The share string is
        // formatted with four arguments, in this order: userType, trxTitle, groupId, trxUrl.
        return ShareCompat.IntentBuilder.from((Activity) mContext)
                .setType("text/plain")
                .setText(mContext.getString(shareStringResourceId, userType, trxTitle, groupId, trxUrl))
                .getIntent();
    }

    /**
     * The context passed in only starts the chooser; the hashtag string is read through mContext.
     */
    public void shareTrx(Context context, int shareStringResourceId,
            String userType, String trxTitle, String groupId, String trxUrl) {
        String hashTag = mContext.getString(R.string.share_hashtag);
        if (!TextUtils.isEmpty(trxUrl) && trxUrl.startsWith("http")) {
            trxUrl = trxUrl + " " + hashTag;
        } else {
            trxUrl = hashTag;
        }

        AnalyticsHelper.sendEvent("Trx", "Shared", trxTitle, 0L);

        context.startActivity(Intent.createChooser(createShareIntent(
                shareStringResourceId, userType, trxTitle, groupId, trxUrl),
                context.getString(R.string.title_send_trx)));
    }

    /**
     * Always passes isDirty as true, so every call through this overload marks data updated and
     * starts a sync.
     */
    public void insertTrx(Trx trx, boolean update) {
        // insert locally and mark dirty so we can sync to the cloud
        insertTrx(trx, update, true);
    }

    /**
     * Queues the row write, then the tag rows, then a search index refresh. After that it sends
     * analytics and either syncs or notifies observers. With update set to true, only rows whose
     * trx_id matches are changed, and the affected count is never checked.
     */
    public void insertTrx(Trx trx, boolean update, boolean isDirty) {
        LOGD(TAG, "insertTrx "
                + " title=" + trx.title);
        Uri trxUri = Trxs.buildTrxUri(mContext);
        long now = UIUtils.getCurrentTime(mContext);

        // add or update
        final int color;
        {
            // An empty color, or one that Color.parseColor rejects with IllegalArgumentException,
            // falls back to the resource default color instead of failing the insert.
            int defaultColor = ContextCompat.getColor(mContext, R.color.default_trx_color);
            int parsedColor = defaultColor;
            try {
                if (!TextUtils.isEmpty(trx.color)) {
                    parsedColor = Color.parseColor(trx.color);
                }
            } catch (IllegalArgumentException ex) {
                LOGD(TAG, "Ignoring invalid formatted trx color: "+ trx.color);
            }
            color = parsedColor;
        }

        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};
        ContentValues trxValues = new ContentValues();
        trxValues.put("trx_id", trx.id);
        // An empty ref falls back to the transaction id, so the column always has a value.
        trxValues.put("trx_ref", TextUtils.isEmpty(trx.ref) ? trx.id : trx.ref);
        trxValues.put("trx_group_id", trx.group);
        trxValues.put("trx_title", trx.title);
        trxValues.put("trx_amount", Double.valueOf(trx.amount));
        trxValues.put("trx_discount", Double.valueOf(trx.discount));
        trxValues.put("trx_cost", Double.valueOf(trx.cost));
        trxValues.put("trx_currency", trx.currency);
        trxValues.put("trx_abstract", trx.description);

        trxValues.put("trx_created", trx.createTime);
        // An updateTime of 0 counts as unset and is replaced with the current time.
        trxValues.put("trx_updated", trx.updateTime == 0 ? now : trx.updateTime);
        trxValues.put("trx_color", color);
        trxValues.put("trx_lat", trx.lat);
        trxValues.put("trx_lng", trx.lng);

        trxValues.put("trx_tags", trx.makeTagsList());
        trxValues.put("trx_main_tag", trx.mainTag);

        // Stamped with the current time on every write, while trx_updated may keep the incoming
        // time.
        trxValues.put("updated", now);

        if (update) {
            // The handler subclass overrides no callbacks, so token -1 and the null cookie are
            // never read back.
            handler.startUpdate(-1, null, trxUri, trxValues,
                    "trx_id=?",
                    new String[]{ trx.id });
        } else {
            handler.startInsert(-1, null, trxUri, trxValues);
        }

        // Re-insert tags if there is any
        Uri trxTagDirUri = Trxs.buildTagsDirUri(trx.id);
        // All tag rows for this transaction are deleted before the inserts are queued, so tags
        // dropped from the list do not linger. When trx.tags is null, the transaction ends up with
        // no tag rows.
        handler.startDelete(-1, null, trxTagDirUri, null, null);
        if(trx.tags != null) {
            for (String tagId : trx.tags) {
                ContentValues tagValues = new ContentValues();
                tagValues.put("trx_id", trx.id);
                tagValues.put("tag_id", tagId);
                handler.startInsert(-1, null, trxTagDirUri, tagValues);
            }
        }
        // the transactions' search index follows the rows written
        handler.startUpdate(-1, null, SearchIndex.CONTENT_URI, new ContentValues(), null, null);

        AnalyticsHelper.sendEvent("Trx", update ? "update" : "add", trx.title, 0L);

        // For a dirty write, the active account's "trxs" data is synced. Otherwise only observers
        // of the transactions URI are told about the change.
        if (isDirty) {
            PrefUtils.markDataUpdated(mContext);

            // sync with the server in the background
            UserDataSyncHelperFactory.buildSyncHelper(
                    mContext, AccountUtils.getActiveAccountName(mContext), "trxs").sync();

        } else {
            mContext.getContentResolver().notifyChange(trxUri, null);
        }
    }

    /**
     * Deletes the row and its tag rows locally and refreshes the search index. When a user is
     * signed in, it also removes the remote copy.
     */
    public void deleteTrx(String trxId) {
        LOGD(TAG, "deleteTrx "
                + " id=" + trxId);
        Uri trxUri = Trxs.buildTrxUri(mContext, trxId);

        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};
        handler.startDelete(-1, null,
                trxUri,
                "trx_id=?",
                new String[]{ trxId });

        // Delete associated tag entries
        Uri trxTagDirUri = Trxs.buildTagsDirUri(trxId);
        handler.startDelete(-1, null, trxTagDirUri, null, null);
        handler.startUpdate(-1, null, SearchIndex.CONTENT_URI, new ContentValues(), null, null);


        // Delete remotely
        FirebaseUser user = mAuth.getCurrentUser();

        // With no signed-in user, the remote copy is left in place and only local data is removed.
        if (user != null) {
            mDatabase.child(user.getUid()).child("trxs").child(trxId)
                    .removeValue();
        }

        AnalyticsHelper.sendEvent("Trx", "delete", trxId, 0L);
    }

    /**
     * Deletes every transaction row and every tag row. Unlike deleteTrx, it does not refresh the
     * search index or touch Firebase, but it does mark data updated.
     */
    public void clearTrxs() {
        LOGD(TAG, "clearTrxs");
        Uri trxUri = Trxs.buildTrxUri(mContext);

        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};
        handler.startDelete(-1, null, trxUri, null, null);

        // Delete associated tag entries
        Uri trxTagDirUri = Trxs.buildTagsDirUri();
        handler.startDelete(-1, null, trxTagDirUri, null, null);

        PrefUtils.markDataUpdated(mContext);
    }

    /**
     * Returns a list of the trxs in the database.
     * @param sinceTimeMs only trxs updated since this time (ms since epoch), -1 for any.
     * @return list of {@link Trx}
     */
    public List<Trx> getTrxs(long sinceTimeMs) {
        List<Trx> list = new ArrayList<>();
        Uri uri = Trxs.buildTrxUri(mContext);
        String selection = null;
        if (sinceTimeMs != -1) {
            // The comparison is strict. With sinceTimeMs 1000, a row whose trx_updated is 1000 is
            // left out and one at 1001 is returned; -1 applies no filter.
            selection = "trx_updated>" + sinceTimeMs;
        }
        // Rows come back newest trx_created first, and ties are ordered by trx_id descending.
        Cursor cursor = mContext.getContentResolver().query(uri,
                TrxsQuery.PROJECTION,
                selection,
                null,
                "trx_created DESC,"
                        + "trxs.trx_id DESC"
        );
        // Column indexes follow TrxsQuery.PROJECTION
        while (cursor.moveToNext()) {
            Trx trx = new Trx();
            // Each index is the column's position in TrxsQuery.PROJECTION, for example 1 for
            // trx_id, 7 for trx_tags and 13 for trx_photo_url. Reordering the projection silently
            // shifts these reads.
            trx.id = cursor.getString(1);
            trx.ref = cursor.getString(2);
            trx.title = cursor.getString(3);
            trx.createTime = cursor.getLong(4);
            trx.updateTime = cursor.getLong(5);
            trx.amount = cursor.getDouble(8);
            trx.discount = cursor.getDouble(9);
            trx.cost = cursor.getDouble(10);
            trx.currency = cursor.getString(11);
            // Stored as a comma-separated string. An empty value leaves tags null, and a later
            // insertTrx would then clear the tag rows.
            trx.tagsString = cursor.getString(7);
            // the tags list goes up with the trx, so a write-back keeps its tag rows
            trx.tags = TextUtils.isEmpty(trx.tagsString) ? null : StringsUtil.toList(trx.tagsString.split(","));
            trx.photoUrl = cursor.getString(13);
            trx.lat = cursor.getFloat(14);
            trx.lng = cursor.getFloat(15);

            list.add(trx);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns whether there are any trxs.
     */
    public boolean hasTrxs() {
        // Passing -1 removes the trx_updated filter, so any row counts.
        return hasTrxs(-1);
    }

    /**
     * Returns whether there are any trxs since a given time.
     * @param sinceTimeMs only trxs updated since this time (ms since epoch), or -1.
     * @return <code>true</code> if returns a non-zero amount of trxs.
     *     <code>false</code> otherwise.
     */
    public boolean hasTrxs(long sinceTimeMs) {
        Uri uri = Trxs.buildTrxUri(mContext);
        String selection = null;
        if (sinceTimeMs != -1) {
            selection = "trx_updated>" + sinceTimeMs;
        }
        Cursor cursor = mContext.getContentResolver().query(uri,
                TrxsQuery.PROJECTION,
                selection,
                null,
                "trx_created DESC,"
                        + "trxs.trx_id DESC");
        // A null cursor is treated as "no transactions" rather than as an error.
        if (cursor != null) {
            boolean hasTrxs = cursor.getCount() > 0;
            cursor.close();
            return hasTrxs;
        }
        return false;
    }

    /**
     * The order of these columns is fixed by the positional reads in getTrxs.
     */
    public interface TrxsQuery {
        String[] PROJECTION = {
            "_id",
            "trx_id",
            "trx_ref",
            "trx_title",
            "trx_created",
            "trx_updated",
            "trx_url",
            "trx_tags",
            "trx_amount",
            "trx_discount",
            "trx_cost",
            "trx_currency",
            "trx_color",
            "trx_photo_url",
            "trx_lat",
            "trx_lng"
        };
    }
}
