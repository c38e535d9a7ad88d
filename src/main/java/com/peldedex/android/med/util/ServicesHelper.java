/*
 * Reads, writes and deletes wallet services through the app's content provider, mapping each
 * cursor row by column position in ServicesQuery.PROJECTION into either the I/O model Service or
 * ServiceMetadata.Service. Writes go through throwaway AsyncQueryHandler instances. A service row
 * is inserted or updated, its tag-relation rows are deleted and re-inserted, and its starred state
 * is then written through setServiceStarred. That call can also start a user-data sync and toggles
 * a Firebase Messaging topic named after the service id. updateServices merges an incoming service
 * into the stored one before writing it back, and deleteService also removes the signed-in user's
 * copy in Firebase Realtime Database.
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
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelperFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

public class ServicesHelper{
    private static final String TAG = makeLogTag(ServicesHelper.class);

    /**
     * Used for the content resolver, string resources and preferences; createShareIntent casts it
     * to Activity, so sharing needs an Activity here.
     */
    private final Context mContext;
    /**
     * Both are fetched once in the constructor; mDatabase is the root reference, and only
     * deleteService uses these two fields.
     */
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;

    public ServicesHelper(Context context) {
        mContext = context;
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Queries the single-service URI and builds a ServiceMetadata.Service from the row; returns
     * null when the cursor is null or empty, and keeps the last row if several come back. The vat
     * argument is passed as 0 here, whereas getServices reads it from column 14.
     */
    public ServiceMetadata.Service getService(final String serviceId) {
        Uri serviceUri = WalletContract.Services.buildServiceUri(mContext,serviceId);

        ServiceMetadata.Service service = null;
        Cursor cursor = mContext.getContentResolver().query(serviceUri,
                ServicesQuery.PROJECTION, null, null,
                "service_order_in_category");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indices follow ServicesQuery.PROJECTION: index 0 (_id) is skipped, 8 is the logo
                // and 9 the icon.
                String id = cursor.getString(1);
                String tag = cursor.getString(2);
                String name = cursor.getString(3);
                String category = cursor.getString(4);
                int orderInCategory = cursor.getInt(5);
                String abstractText = cursor.getString(6);
                int color = cursor.getInt(7);
                String imageIconUrl = cursor.getString(9);
                String imageLogoUrl = cursor.getString(8);
                long counter = cursor.getLong(10);
                long number = cursor.getLong(11);
                double discount = cursor.getDouble(12);
                double distance = cursor.getDouble(13);
                String tagsString = cursor.getString(15);
                long create = cursor.getLong(16);
                long update = cursor.getLong(17);
                // in_services holds 1 or 0, as written by setServiceStarred.
                boolean starred = cursor.getInt(18) == 1;


                service = new ServiceMetadata.Service(id, tag, name, category, orderInCategory, abstractText, imageIconUrl,  imageLogoUrl, color, counter,number,discount, distance, 0, tagsString, create, update, starred);
            }

            cursor.close();
        }

        return service;
    }

    /**
     * Returns I/O model services, optionally filtered by category and by an update time newer than
     * created; pass -1 to skip the time filter and null for all categories. For example, category
     * "food" with created 100 gives the selection "service_updated>100 AND service_category = ?"
     * with args {"food"}, while created -1 and a null category give no selection at all. Rows come
     * back ordered by service_order_in_category.
     */
    public List<Service> getServicesIo(String category, long created) {
        List<Service> services = new ArrayList<Service>();

        Uri allServicesUri = WalletContract.Services.buildServiceUri(mContext);
        String selection = created != -1 ? "service_updated" + ">" + created : null;
        selection = category != null ? (selection != null ? selection + " AND " : "") + "service_category = ?" : selection;
        String[] selectionArgs = category != null ? new String[]{category} : null;

        Cursor cursor = mContext.getContentResolver().query(allServicesUri,ServicesQuery.PROJECTION, selection, selectionArgs, "service_order_in_category");

        // The finally block closes the cursor even if a getter throws partway through the loop.
        try {
        while(cursor.moveToNext()) {

            Service service = new Service();

            service.original_id = cursor.getString(1);
            service.tag = cursor.getString(2);
            service.name = cursor.getString(3);
            service.category = cursor.getString(4);
            service.order_in_category = cursor.getInt(5);
            service._abstract = cursor.getString(6);
            service.logo = cursor.getString(8);
            service.icon = cursor.getString(9);

            //Convert color to RGB
            service.color = ColorUtils.getColorRGB(cursor.getInt(7));

            service.counter = cursor.getLong(10);
            service.number = cursor.getLong(11);
            service.discount = cursor.getDouble(12);
            // The vat column is copied into the value field, the same field that insertService
            // writes back to service_vat.
            service.value = cursor.getInt(14);
            service.tagsString = cursor.getString(15);
            // A null tags column gives an empty list.
            // The resulting list is fixed-size and backed by the split array.
            service.tags = StringsUtil.toList(service.tagsString == null ? new String[0] : service.tagsString.split(","));
            service.createTime = cursor.getLong(16);
            service.updateTime = cursor.getLong(17);

            service.starred = cursor.getInt(18) == 1;

            services.add(service);

        }
        } finally {
        cursor.close();
        }

        return services;
    }
    /**
     * Same mapping as getService, but for every row, optionally limited to one category and
     * ordered by service_order_in_category; this path reads vat from column 14. An empty table
     * yields an empty list.
     */
    public List<ServiceMetadata.Service> getServices(String category) {
        List<ServiceMetadata.Service> services = new ArrayList<ServiceMetadata.Service>();

        Uri allServicesUri = WalletContract.Services.buildServiceUri(mContext);
        String selection = category != null ? "service_category = ?" : null;
        String[] selectionArgs = category != null ? new String[]{category} : null;

        Cursor cursor = mContext.getContentResolver().query(allServicesUri,ServicesQuery.PROJECTION, selection,
                selectionArgs, "service_order_in_category");

        while(cursor.moveToNext()) {

            String id = cursor.getString(1);
            String tag = cursor.getString(2);
            String name = cursor.getString(3);
            String category1 = cursor.getString(4);
            int orderInCategory = cursor.getInt(5);
            String abstractText = cursor.getString(6);
            String imageLogoUrl = cursor.getString(8);
            String imageIconUrl = cursor.getString(9);
            int color = cursor.getInt(7);
            long counter = cursor.getLong(10);
            long number = cursor.getLong(11);
            double discount = cursor.getDouble(12);
            double distance = cursor.getDouble(13);
            int vat = cursor.getInt(14);
            String tagsString = cursor.getString(15);
            long create = cursor.getLong(16);
            long update = cursor.getLong(17);
            boolean starred = cursor.getInt(18) == 1;

            ServiceMetadata.Service service = new ServiceMetadata.Service(id, tag, name, category1, orderInCategory, abstractText, imageIconUrl, imageLogoUrl, color, counter, number, discount, distance, vat, tagsString, create, update, starred);

            services.add(service);
        }

        cursor.close();

        return services;
    }

    /**
     * No tag metadata is passed, so order_in_category is stored unchanged.
     */
    public void insertService(final Service service, boolean exists) {
        insertService(service, null, exists);
    }
    /**
     * Writes the service row, updating by service_id when exists is true and inserting otherwise.
     * It then rebuilds the tag relations, records the starred state without syncing, sends
     * analytics and notifies observers of the services URI. All provider calls are queued on one
     * AsyncQueryHandler, whose single worker thread runs them in submission order, so the tag
     * delete lands before the new tag inserts.
     */
    private void insertService(final Service service, final TagMetadata tagMetadata, boolean exists) {

        LOGD(TAG, "insertService " + " id=" + service.tag);

        Uri servicesUri = WalletContract.Services.buildServiceUri(mContext);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        // With metadata, the order becomes the lowest order of any TYPE tag (see
        // computeTypeOrder).
        if(tagMetadata != null)
            service.order_in_category = computeTypeOrder(service, tagMetadata);

        ContentValues values = new ContentValues();

        values.put("service_original_id", service.original_id);
        values.put("service_id", service.tag);
        values.put("service_name", service.name);
        values.put("service_abstract", service._abstract);
        // A null color is stored as 0. Otherwise the string is parsed, and Color.parseColor throws
        // IllegalArgumentException on a string it cannot read.
        values.put("service_color", service.color == null ? 0x000000 : Color.parseColor(service.color));
        values.put("service_category", service.category);
        values.put("service_icon", service.icon);
        values.put("service_logo", service.logo);
        values.put("service_counter", service.counter);
        values.put("service_number", service.number);

        values.put("service_discount", service.discount);
        values.put("service_distance", service.distance);
        values.put("service_vat", service.value);
        values.put("service_tags", service.tagsString);
        values.put("service_created", service.createTime);
        values.put("service_updated", service.updateTime);
        values.put("service_order_in_category", service.order_in_category);

        if (exists)
            handler.startUpdate(-1, null, servicesUri, values, "service_id" + "=?", new String[]{service.tag});
        else
            handler.startInsert(-1, null, servicesUri, values);


        // The tag directory is keyed by the service's tag field (stored as service_id), not by
        // original_id.
        Uri servicesTagsUri = WalletContract.Services.buildTagsDirUri(service.tag);

        // Remove all existing relationships to tags
        handler.startDelete(-1, null, servicesTagsUri, null, null);

        // Insert a relationship row for each tag of the service
        String[] tagArray = service.tagsString == null ? null : service.tagsString.split(",");

        // A null tags string leaves the service with no tag rows after the delete; "a,b" adds two
        // rows, one for tag a and one for tag b.
        if(service.tagsString != null)
            for (String tag : tagArray) {
                ContentValues tagValues = new ContentValues();
                tagValues.put("service_id", service.tag);
                tagValues.put("tag_id", tag);

                // Asynchronous insert of relationship between these two tags
                handler.startInsert(-1, null, servicesTagsUri, tagValues);
            }

        // mark starred
        setServiceStarred(service.tag, service.starred, false);

        // anyltics
        AnalyticsHelper.sendEvent("Services", exists ? "update" : "add", service.name, 0);

        // notifyChange runs on the calling thread, independently of the queued async writes.
        mContext.getContentResolver().notifyChange(servicesUri, null);
    }

    public void insertService(final ServiceMetadata.Service service, boolean exists) {
        insertService(service, null, exists);
    }
    /**
     * Same flow as the private I/O overload, but for a ServiceMetadata.Service. A null service is
     * ignored, and the color is stored as the int the object already holds. setServiceStarred is
     * called with sync true, and no explicit notifyChange follows.
     */
    public void insertService(final ServiceMetadata.Service service, final TagMetadata tagMetadata, boolean exists) {

        if (service == null) {
            return;
        }

        LOGD(TAG, "insertService " + " id=" + service.getId() + ", counter=" + service.getCounter());

        Uri servicesUri = WalletContract.Services.buildServiceUri(mContext);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        if(tagMetadata != null)
            service.setOrderInCategory(computeTypeOrder(service, tagMetadata));

        ContentValues values = new ContentValues();

        values.put("service_original_id", service.getOriginalId());
        values.put("service_id", service.getId());
        values.put("service_name", service.getName());
        values.put("service_abstract", service.getAbstract());
        values.put("service_color", service.getColor());
        values.put("service_category", service.getCategory());
        values.put("service_icon", service.getIcon());
        values.put("service_logo", service.getLogo());
        values.put("service_counter", service.getCounter());
        values.put("service_number", service.getNumber());

        values.put("service_discount", service.getDiscount());
        values.put("service_distance", service.getDistance());
        values.put("service_vat", service.getVat());
        values.put("service_tags", service.getTagsString());
        values.put("service_created", service.getCreated());
        values.put("service_updated", service.getUpdated());
        values.put("service_order_in_category", service.getOrderInCategory());

        if (exists)
            handler.startUpdate(-1, null, servicesUri, values, "service_id" + "=?", new String[]{service.getId()});
        else
            handler.startInsert(-1, null, servicesUri, values);


        Uri servicesTagsUri = WalletContract.Services.buildTagsDirUri(service.getId());

        // Remove all existing relationships to tags
        handler.startDelete(-1, null, servicesTagsUri, null, null);

        // Insert a relationship row for each tag of the service
        String[] tagArray = service.getTagsString() == null ? null : service.getTagsString().split(",");

        if(service.getTagsString() != null && tagArray != null)
            for (String tag : tagArray) {
                ContentValues tagValues = new ContentValues();
                tagValues.put("service_id", service.getId());
                tagValues.put("tag_id", tag);

                // Asynchronous insert of relationship between these two tags
                handler.startInsert(-1, null, servicesTagsUri, tagValues);
            }

        // mark starred
        setServiceStarred(service.getId(), service.isStarred(), true);

        // anyltics
        AnalyticsHelper.sendEvent("Services", exists ? "update" : "add", service.getName(), 0);
    }

    /**
     * Records the starred state by inserting a MyServices row with the current app time and
     * in_services set to 1 or 0. It also marks services as updated in preferences, optionally
     * starts a user-data sync for the active account, and subscribes to or unsubscribes from the
     * messaging topic named by the id. The insert is asynchronous, and the topic change does not
     * wait for it.
     */
    public void setServiceStarred(String id, boolean starred, boolean sync) {

        LOGD(TAG, "setServiceStarred id=" + id + " starred=" + starred);
        Uri mServiceUri = WalletContract.MyServices.buildMyServicesUri(mContext);
        long currentTime = UIUtils.getCurrentTime(mContext);

        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};
        ContentValues values = new ContentValues();
        values.put("service_id",id);
        values.put("service_time_in",currentTime);
        values.put("in_services", starred ? 1 : 0);
        handler.startInsert(-1, null, mServiceUri, values);

        AnalyticsHelper.sendEvent("Service", starred ? "Starred" : "Unstarred", id, 0);

        PrefUtils.markServicesUpdated(mContext);


        // Within this class, sync is true only on the ServiceMetadata insert path; the I/O insert
        // path passes false.
        if (sync){
            UserDataSyncHelperFactory.buildSyncHelper(
                    mContext, AccountUtils.getActiveAccountName(mContext), "services")
                    .sync(); // sync to firebase cloud
        }


        // The service id is used directly as the topic name, so each starred service gets that
        // topic's pushes.
        if (starred) {
            FirebaseMessaging.getInstance().subscribeToTopic(id);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(id);
        }
    }

    /**
     * Returns the smallest getOrderInCategory among the service's tags whose category is "TYPE".
     * With ascending order_in_category queries, the Integer.MAX_VALUE returned when no tag matches
     * or the tags string is empty sorts the service last. For example, tags "t1,t2,t3", where t1
     * is TYPE with order 3, t2 is TYPE with order 1 and t3 is another category, give 1. Tag ids
     * missing from the metadata are skipped.
     */
    private int computeTypeOrder(Service service, TagMetadata tagMetadata) {
        if (tagMetadata == null) {
            return 0;
        }

        int frameworkServicePosition = Integer.MAX_VALUE;
        if (!TextUtils.isEmpty(service.tagsString)) {
            String[] tags = service.tagsString.split(",");
            for (String tagId : tags) {
                TagMetadata.Tag tag = tagMetadata.getTag(tagId);
                if (tag != null && "TYPE".equals(tag.getCategory())) {
                    frameworkServicePosition = Math.min(tag.getOrderInCategory(), frameworkServicePosition);
                }
            }
        }
        return frameworkServicePosition;
    }
    /**
     * Same computation for ServiceMetadata.Service, reading the tags through getTagsString.
     */
    private int computeTypeOrder(ServiceMetadata.Service service, TagMetadata tagMetadata) {
        if (tagMetadata == null) {
            return 0;
        }

        int frameworkServicePosition = Integer.MAX_VALUE;
        if (!TextUtils.isEmpty(service.getTagsString())) {
            String[] tags = service.getTagsString().split(",");
            for (String tagId : tags) {
                TagMetadata.Tag tag = tagMetadata.getTag(tagId);
                if (tag != null && "TYPE".equals(tag.getCategory())) {
                    frameworkServicePosition = Math.min(tag.getOrderInCategory(), frameworkServicePosition);
                }
            }
        }
        return frameworkServicePosition;
    }

    /**
     * Queues deletion of the service row and all its tag relations. Then, only if a user is signed
     * in, it removes the node at <uid>/services/<serviceId> under the database root. The Firebase
     * removal does not wait for the local deletes, and its result is not checked.
     */
    public void deleteService(String serviceId) {

        LOGD(TAG, "deleteService " + " id=" + serviceId);

        Uri serviceUri = WalletContract.Services.buildServiceUri(mContext,serviceId);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};
        handler.startDelete(-1, null, serviceUri, null, null);
        Uri serviceTagsUri = WalletContract.Services.buildTagsDirUri(serviceId);
        handler.startDelete(-1, null, serviceTagsUri, null, null);


        /*
         * firebase remove data
         * */

        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            String userId = user.getUid();

            mDatabase
                    .child(userId)
                    .child("services")
                    .child(serviceId)
                    .removeValue();
        }

        AnalyticsHelper.sendEvent("Services", "delete", serviceId, 0);
    }

    /**
     * Queues deletion of every service row and the whole tag-relation directory, then marks
     * services updated; unlike deleteService, it touches neither Firebase nor MyServices rows.
     */
    public void clearServices() {

        LOGD(TAG, "clearService");

        Uri serviceUri = WalletContract.Services.buildServiceUri(mContext);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};
        handler.startDelete(-1, null, serviceUri, null, null);
        Uri tagsDirUri = WalletContract.Services.buildTagsDirUri();
        handler.startDelete(-1, null, tagsDirUri, null, null);

        PrefUtils.markServicesUpdated(mContext);
    }

    /**
     * Builds the share text as url, a space and the service_share string when url starts with
     * "http". A null or empty url, or one with any other start, leaves only the service_share
     * string. The chooser is then started through the given context, not mContext.
     */
    public void shareService(Context context, int shareFormat, String title, String id, String url) {
        final String text = mContext.getString(R.string.service_share);
        String extra = text;
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            extra = url + " " + text;
        }
        AnalyticsHelper.sendEvent("Service", "Shared", id, 0);
        final Intent intent = Intent.createChooser(createShareIntent(shareFormat, id, title, extra), context.getString(R.string.share_chooser_title));
        context.startActivity(intent);
    }

    /**
     * shareFormat is a string resource that takes three format arguments, filled with id, title
     * and extra in that order. mContext must be an Activity, or the cast throws
     * ClassCastException.
     */
    public Intent createShareIntent(int shareFormat, String id, String title, String extra) {
        return ShareCompat.IntentBuilder.from((Activity) mContext).setType("text/plain").setText(mContext.getString(shareFormat, id, title, extra)).getIntent();
    }


    /**
     * Merges an incoming I/O service into the stored copy and writes it back with starred forced
     * to true and sync on. A new service starts with counter 1 and keeps the incoming createTime.
     * An existing service has its counter incremented, its icon and logo replaced, its color
     * replaced only when the incoming color parsed to non-zero, and CATEGORY_FREQUENT added to its
     * tags string if missing. In both cases TYPE_PERSONAL is then added to the tag list and
     * updated is set to now.
     */
    public void updateServices(Service mService) {
        if (mService != null) {

            // Parse out RGB color.
            Service service = mService;
            // 0 stands for no color: an empty or unparsable string leaves it at 0, and the
            // exception is only logged. A string that parses to 0, such as "#00000000", is treated
            // the same way.
            int color = 0;
            try {
                if (!TextUtils.isEmpty(service.color)) {
                    color = Color.parseColor(service.color);
                }

            } catch (IllegalArgumentException iae) {
                LOGD(TAG, "Ignoring invalid formatted service color: " + service.color);
            }

            ServiceMetadata.Service existingService = getService(service.tag);

            // exists chooses between update and insert in insertService, and between the "update"
            // and "add" analytics labels.
            boolean exists = existingService != null;

            long currentTime = UIUtils.getCurrentTime(mContext);

            if (existingService == null) {
                LOGD(TAG, "updateServices: New Service set counter 1: " + service.tag);
                existingService = new ServiceMetadata.Service(
                        service.original_id,
                        service.tag,
                        service.name,
                        service.category,
                        service.order_in_category,
                        service._abstract,
                        service.icon,
                        service.logo,
                        color,
                        1,
                        service.number,
                        service.discount,
                        service.distance, 0, service.makeTagsList(),
                        service.createTime,
                        currentTime, service.starred);
            } else {
                LOGD(TAG, "updateServices: Service exists with counter " + existingService.getCounter());
                existingService.setCounter(existingService.getCounter() + 1);
                //update images
                existingService.setIcon(service.icon);
                existingService.setLogo(service.logo);

                if(color != 0) {
                    existingService.setColor(color);
                }

                String tags = existingService.getTagsString();

                if (tags == null) {
                    // For example, null becomes "CATEGORY_FREQUENT" and "a,b" becomes
                    // "CATEGORY_FREQUENT,a,b". contains is a substring test, so any tag id
                    // containing that text counts as present.
                    tags = "CATEGORY_FREQUENT";
                } else if(!tags.contains("CATEGORY_FREQUENT")) {
                    tags = "CATEGORY_FREQUENT" + "," + tags;
                }

                existingService.setTagsString(tags);
            }

            // concat with makeDistinct goes through a HashSet, so duplicates are dropped but order
            // is not kept; toList with makeDistinct then keeps that order. The tags string is
            // afterwards rebuilt from the resulting list by makeTagsList.
            String[] tagsOld = StringsUtil.toArray(existingService.getTags());
            String[] tagsConcat = StringsUtil.concat(tagsOld, new String[]{"TYPE_PERSONAL"}, true);
            List<String> tagsNew = StringsUtil.toList(tagsConcat, true);
            existingService.setTags(tagsNew);
            existingService.setTagsString(existingService.makeTagsList());

            existingService.setUpdated(currentTime);
            existingService.setStarred(true);
            insertService(existingService, exists);
        }else{
            LOGD(TAG, "updateServices: Service is null.");
        }
    }

    /**
     * Picks a hue in [0,1) from a fresh Random, with fixed saturation 0.71 and brightness 0.75, so
     * the colors differ only in hue.
     */
    public static int generateColor() {
        final float hue = new Random().nextFloat();  // 0 .. 1
        final float saturation = .71f, luminance = .75f;
        return HSBtoColor(hue, saturation, luminance);
    }

    /*
     * Converts hue-saturation-brightness values to a packed color value.
     */
    private static int HSBtoColor(float h, float s, float b) {
        // HSV-to-RGB by sector: h*6 picks one of six sectors i, and f is the position inside it;
        // p, q and t are the low, falling and rising channel levels. For example, h=0.5 gives i=3
        // and f=0, so r=p=0.75*0.29≈0.2175, g=q=0.75 and bl=b=0.75, which scale to 55, 191 and
        // 191.
        float r = 0, g = 0, bl = 0;
        int i = (int) (h*6);
        float f = h*6 - i;
        float p = b * (1 - s);
        float q = b * (1 - f * s);
        float t = b * (1 - (1 - f) * s);

        switch (i) {
            case 0: r = b; g = t; bl = p; break;
            case 1: r = q; g = b; bl = p; break;
            case 2: r = p; g = b; bl = t; break;
            case 3: r = p; g = q; bl = b; break;
            case 4: r = t; g = p; bl = b; break;
            case 5: r = b; g = p; bl = q; break;
        }

        // The mask sets the alpha byte to 0xb0 (176 of 255), so the color is partly transparent;
        // channels are truncated, not rounded, when scaled to 0..255.
        int mask = 0xb0000000;
        int color;

        color = (mask |((int)(r*255) << 16) | ((int)(g*255) << 8) | ((int)(bl*255)));

        return color;
    }

    /**
     * Every cursor read above uses these positions, so adding or reordering a column shifts every
     * index; _id at 0 is fetched but never read.
     */
    private interface ServicesQuery {
        String[] PROJECTION = {
                "_id",
                "service_original_id",
                "service_id", // tag
                "service_name", // name
                "service_category", // category
                "service_order_in_category", // order
                "service_abstract", // abstract
                "service_color", // color
                "service_logo", // logo
                "service_icon", // icon
                "service_counter", // counter
                "service_number", // number
                "service_discount", // discount
                "service_distance", // distance
                "service_vat", // vat
                "service_tags", // tags
                "service_created", // created
                "service_updated", // updated
                "in_services" // starred
        };
    }
}
