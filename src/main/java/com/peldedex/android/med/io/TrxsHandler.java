/*
 * Gathers transactions, keyed by id, from a JSON array or from a realtime database snapshot, and
 * emits an insert per transaction plus a delete followed by inserts for its tag links. When a tag
 * map is set, the grouping order is worked out per row from the TYPE tags, and the model is left
 * unchanged. Only the JSON path records a data count in preferences.
 */
package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler class that uses GSON to parse the transaction data.
 */
public class TrxsHandler extends JSONHandler {

    /**
     * Keyed by id, so a later transaction with the same id replaces the earlier one.
     */
    private HashMap<String, Trx> mTrxs = new HashMap<>();
    /**
     * While this is null, every transaction is written with a grouping order of 0.
     */
    private HashMap<String, Tag> mTagMap = null;

    public TrxsHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        for (Trx trx : new Gson().fromJson(element, Trx[].class)) {
            mTrxs.put(trx.id, trx);
        }
        // The stored count is the size of the whole map, including transactions from earlier
        // calls.
        PrefUtils.setDataCount(mContext, "trxs", mTrxs.size());
    }

    @Override
    public void process(DataSnapshot dataSnapshot) {
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            Trx trx = child.getValue(Trx.class);
            if (trx != null) {
                // A comma-joined tag string is split into the list that the tag-link rows need.
                // For example, "food,bills" becomes [food, bills].
                if (trx.tags == null && !TextUtils.isEmpty(trx.tagsString)) {
                    trx.tags = StringsUtil.toList(trx.tagsString.split(","));
                }
                mTrxs.put(trx.id, trx);
            }
        }
    }

    /**
     * The tags by id, used to order each transaction by the lowest order of its TYPE tags.
     */
    public void setTagMap(HashMap<String, Tag> tagMap) {
        mTagMap = tagMap;
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Trxs.buildTrxUri(mContext));
        // One time value for the whole batch fills every missing create or update time, and it
        // always fills the "updated" column.
        long now = UIUtils.getCurrentTime(mContext);

        for (Trx trx : mTrxs.values()) {
            // An empty or null ref falls back to the id. Create and update times of 0 become the
            // batch time. A null color is stored as 0, and any other color string is parsed by
            // Color.parseColor, which throws on text it cannot read.
            list.add(ContentProviderOperation.newInsert(uri)
                    .withValue("trx_id", trx.id)
                    .withValue("trx_ref", TextUtils.isEmpty(trx.ref) ? trx.id : trx.ref)
                    .withValue("trx_group_id", trx.group)
                    .withValue("trx_title", trx.title)
                    .withValue("trx_abstract", trx.description)
                    .withValue("trx_url", trx.url)
                    .withValue("trx_amount", trx.amount)
                    .withValue("trx_discount", trx.discount)
                    .withValue("trx_cost", trx.cost)
                    .withValue("trx_currency", trx.currency)
                    .withValue("trx_color", trx.color == null ? 0 : Color.parseColor(trx.color))
                    .withValue("trx_lat", trx.lat)
                    .withValue("trx_lng", trx.lng)
                    .withValue("trx_tags", trx.makeTagsList())
                    .withValue("trx_main_tag", trx.mainTag)
                    .withValue("trx_grouping_order", computeTypeOrder(trx))
                    .withValue("trx_photo_url", trx.photoUrl)
                    .withValue("trx_postedby", trx.postedby)
                    .withValue("trx_created", trx.createTime == 0L ? now : trx.createTime)
                    .withValue("trx_updated", trx.updateTime == 0L ? now : trx.updateTime)
                    .withValue("updated", now)
                    .build());

            // The transaction's existing tag links are deleted first, so only the current tags
            // remain after the inserts run. A null tags list leaves the transaction with none.
            Uri tagsUri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Trxs.buildTagsDirUri(trx.id));
            list.add(ContentProviderOperation.newDelete(tagsUri).build());
            if (trx.tags != null) {
                for (String tag : trx.tags) {
                    list.add(ContentProviderOperation.newInsert(tagsUri)
                            .withValue("trx_id", trx.id)
                            .withValue("tag_id", tag)
                            .build());
                }
            }
        }
    }

    /**
     * There are two defaults here. With no tag map the result is 0, but with a map and no TYPE tag
     * among the transaction's tags it is Integer.MAX_VALUE. For example, tags [a, b], where a is
     * TYPE with order 5 and b is TYPE with order 2, give 2.
     */
    private int computeTypeOrder(Trx trx) {
        if (mTagMap == null)
            return 0;
        int min = Integer.MAX_VALUE;
        if (trx.tags != null) {
            for (String id : trx.tags) {
                Tag tag = mTagMap.get(id);
                if (tag != null && "TYPE".equals(tag.category)) {
                    min = Math.min(min, tag.order_in_category);
                }
            }
        }
        return min;
    }
}
