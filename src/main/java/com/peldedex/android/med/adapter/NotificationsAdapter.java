/*
 * Presents a list of notifications in a CollectionView as one column with no header. For each
 * notification, binding fills in title, description and a short date. The image comes from a
 * drawable resource when the image field holds a non-URL name, and through an ImageLoader
 * otherwise. Notifications with an action get a click handler that opens the action as a URI.
 */
package com.peldedex.android.med.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.model.NotificationMetadata;
import com.peldedex.android.med.ui.widget.CollectionView;
import com.peldedex.android.med.ui.widget.CollectionViewCallbacks;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.TimeUtils;
import com.peldedex.android.med.util.UIUtils;

import java.util.List;

public class NotificationsAdapter implements CollectionViewCallbacks {

    /**
     * Loads notification images given as URLs into image views
     * */
    private ImageLoader mImageLoader;

    /**
     * The field is always null here, so each adapter creates its own loader.
     */
    public NotificationsAdapter (Context context) {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(context);
        }
    }

    public CollectionView.Inventory getInventory(List<NotificationMetadata.Notification> notifications) {

        CollectionView.Inventory inventory = new CollectionView.Inventory();
        CollectionView.InventoryGroup syncedVideoGroup = new CollectionView.InventoryGroup(0)
                .setDisplayCols(1)
                .setDataIndexStart(0)
                .setShowHeader(false);

        // A null or empty list yields an inventory with no groups.
        if (notifications != null && notifications.size() > 0) {
            for (NotificationMetadata.Notification notification : notifications) {
                syncedVideoGroup.addItemWithTag(notification);
            }
            inventory.addGroup(syncedVideoGroup);
        }

        return inventory;
    }

    @Override
    public View newCollectionHeaderView(Context context, int groupId, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_explore_header, parent, false);
        UIUtils.setAccessibilityIgnore(v);
        return v;
    }

    /**
     * Intentionally empty; the single group is built without a header.
     */
    @Override
    public void bindCollectionHeaderView(Context context, View view, final int groupId, String headerLabel, Object headerTag) {

    }

    @Override
    public View newCollectionItemView(Context context, int groupId, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_notification_view, parent, false);
    }

    @Override
    public void bindCollectionItemView(final Context context, final View view, int groupId, int indexInGroup, int dataIndex,
                                       Object tag) {
        final NotificationMetadata.Notification theNotification = (NotificationMetadata.Notification) tag;
        if (theNotification != null) {
            // title
            ((TextView) view.findViewById(R.id.main_title)).setText(theNotification.getName());

            // notification description
            ((TextView) view.findViewById(R.id.desc_view)).setText(theNotification.getDescription());

            // format the date of the notification
            ((TextView) view.findViewById(R.id.upload_date)).setText(
                    TimeUtils.formatHumanFriendlyShortDate(context, theNotification.getDate())
            );

            // the image view
            final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);

            // check if image is a url or a drawable resource name

            if (!TextUtils.isEmpty(theNotification.getImage()) && !StringsUtil.isURL(theNotification.getImage())) {
                // Treats the image value as a drawable name in this app's package; getIdentifier
                // returns 0 when no such resource exists.
                int imageResId = context.getResources().getIdentifier(
                        theNotification.getImage(),
                        "drawable",
                        context.getPackageName()
                );

                // On a failed lookup the image view is left as it was.
                if (imageResId > 0) {
                    imageView.setImageResource(imageResId);
                }
            } else { // otherwise load the image using ImageLoader
                // Reached for URLs and for empty or null image values alike.
                mImageLoader.loadImage(theNotification.getImage(), imageView);
            }

            // if the notification is clickable
            if (!TextUtils.isEmpty(theNotification.getAction())) {
                // set up the on click listener
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(theNotification.getAction()));
                        // Marks the launch with a type extra of 3.
                        intent.putExtra("type", 3);
                        context.startActivity(intent);
                    }
                });
            } else {
                // Views are recycled, so a listener left over from an earlier clickable
                // notification must be removed.
                view.setOnClickListener(null);
            }
        }
    }
}
