/*
 * Gathers services, keyed by their tag, from a JSON array or from a realtime database snapshot.
 * makeContentProviderOperations then emits one services-table insert per service, a my-services
 * insert for each starred one, and a delete followed by inserts for that service's tag links. If
 * setTagMap was called first, each service's order_in_category is overwritten with the lowest
 * order among its TYPE tags before the row is built. Only the JSON path records a data count in
 * preferences.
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
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler class that uses GSON to parse the service data.
 */
public class ServicesHandler extends JSONHandler {

    /**
     * Keyed by tag, so a later service with the same tag replaces an earlier one, whether it came
     * from JSON or from a snapshot.
     */
    private HashMap<String, Service> mServices = new HashMap<>();
    /**
     * Stays null until setTagMap is called, and while it is null each service keeps the
     * order_in_category it was read with.
     */
    private HashMap<String, Tag> mTagMap = null;

    public ServicesHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        for (Service service : new Gson().fromJson(element, Service[].class)) {
            mServices.put(service.tag, service);
        }
        // The stored count is the size of the whole map, so it includes services kept from earlier
        // calls.
        PrefUtils.setDataCount(mContext, "services", mServices.size());
    }

    @Override
    public void process(DataSnapshot dataSnapshot) {
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            // Children that yield no Service are skipped.
            Service service = child.getValue(Service.class);
            if (service != null) {
                // Database records may hold their tags only as a comma-joined string, and
                // splitting it gives the list that the tag-link rows are built from. For example,
                // "a,b" becomes [a, b], but "a, b" becomes [a, " b"].
                if (service.tags == null && !TextUtils.isEmpty(service.tagsString)) {
                    service.tags = StringsUtil.toList(service.tagsString.split(","));
                }
                mServices.put(service.tag, service);
            }
        }
    }

    /**
     * The tags by id; with it a service's order becomes the lowest order of its TYPE tags, as
     * ServicesHelper computes it.
     */
    public void setTagMap(HashMap<String, Tag> tagMap) {
        mTagMap = tagMap;
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Services.buildServiceUri(mContext));
        // The whole batch shares one time value, so every row with a missing create or update time
        // gets the same stamp.
        long now = UIUtils.getCurrentTime(mContext);

        for (Service service : mServices.values()) {
            if (mTagMap != null) {
                // This changes the model itself. A service with no TYPE tag in the map gets
                // Integer.MAX_VALUE here.
                service.order_in_category = computeTypeOrder(service);
            }
            // A null color is stored as 0, and any other color string goes through
            // Color.parseColor, which throws on text it cannot read. A createTime or updateTime of
            // 0 counts as missing and is replaced with the batch time.
            list.add(ContentProviderOperation.newInsert(uri)
                    .withValue("service_original_id", service.original_id)
                    .withValue("service_id", service.tag)
                    .withValue("service_name", service.name)
                    .withValue("service_category", service.category)
                    .withValue("service_order_in_category", service.order_in_category)
                    .withValue("service_abstract", service._abstract)
                    .withValue("service_color", service.color == null ? 0 : Color.parseColor(service.color))
                    .withValue("service_icon", service.icon)
                    .withValue("service_logo", service.logo)
                    .withValue("service_counter", service.counter)
                    .withValue("service_number", service.number)
                    .withValue("service_discount", service.discount)
                    .withValue("service_distance", service.distance)
                    .withValue("service_vat", service.value)
                    .withValue("service_tags", service.makeTagsList())
                    .withValue("service_created", service.createTime == 0L ? now : service.createTime)
                    .withValue("service_updated", service.updateTime == 0L ? now : service.updateTime)
                    .build());
            if (service.starred) {
                // one of the user's own services, as ServicesHelper.setServiceStarred records it
                list.add(ContentProviderOperation.newInsert(WalletContract.addCallerIsSyncAdapterParameter(
                        WalletContract.MyServices.buildMyServicesUri(mContext)))
                        .withValue("service_id", service.tag)
                        .withValue("service_time_in", now)
                        .withValue("in_services", 1)
                        .build());
            }

            // Every stored tag link of the service is deleted before the current ones are
            // inserted, so tags dropped from the source disappear. A service whose tags list is
            // null ends up with no links.
            Uri tagsUri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Services.buildTagsDirUri(service.tag));
            list.add(ContentProviderOperation.newDelete(tagsUri).build());
            if (service.tags != null) {
                for (String tag : service.tags) {
                    list.add(ContentProviderOperation.newInsert(tagsUri)
                            .withValue("service_id", service.tag)
                            .withValue("tag_id", tag)
                            .build());
                }
            }
        }
    }

    /**
     * Only tags that are in the map and whose category is "TYPE" count toward the result. For
     * example, with tags [x, y, z], where x is TYPE with order 3, y is TYPE with order 1 and z is
     * absent from the map, the result is 1. With no such tag the result stays Integer.MAX_VALUE.
     * This is called only after mTagMap has been checked for null.
     */
    private int computeTypeOrder(Service service) {
        int min = Integer.MAX_VALUE;
        if (service.tags != null) {
            for (String id : service.tags) {
                Tag tag = mTagMap.get(id);
                if (tag != null && "TYPE".equals(tag.category)) {
                    min = Math.min(min, tag.order_in_category);
                }
            }
        }
        return min;
    }
}
