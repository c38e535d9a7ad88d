/*
 * Turns rows of the notifications table into an in-memory list of Notification values. A caller
 * first runs the loader from createCursorLoader, whose projection is NotificationsQuery.PROJECTION
 * and whose rows come newest first. It then passes the resulting cursor to the constructor, which
 * reads every remaining row in cursor order, and getNotifications hands back that list.
 */
package com.peldedex.android.med.model;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import com.peldedex.android.med.provider.WalletContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for loading notification data stored in the database.
 */
public class NotificationMetadata {
    private List<Notification> mNotifications = new ArrayList<Notification>();

    /**
     * Reads from the cursor's current position with moveToNext, so rows the cursor has already
     * moved past are not loaded. Column positions follow NotificationsQuery.PROJECTION, and index
     * 0, the row _id, is skipped.
     */
    public NotificationMetadata(Cursor data) {
        String id;
        String name;
        String description;
        String image;
        String tags;
        String action;
        long date;
        boolean read;
        Notification Notification;
        while (data.moveToNext()) {
        id = data.getString(1);
        name = data.getString(2);
        description = data.getString(3);
        image = data.getString(4);
        tags = data.getString(5);
        action = data.getString(6);
        date = data.getLong(7);
        // Only a stored 1 counts as read; any other number, such as 0 or 2, is unread.
        read = data.getInt(8) == 1;
        Notification = new Notification(id, name, description, image, tags, action, date, read);
        mNotifications.add(Notification);
        }
    }

    public static CursorLoader createCursorLoader(Context context) {
        return new CursorLoader(context, WalletContract.Notifications.CONTENT_URI,
                NotificationsQuery.PROJECTION, null, null, "notification_date DESC");
    }

    public List<Notification> getNotifications() {
        // Returns the internal list itself, so changes a caller makes to it are seen by this
        // object.
        return mNotifications;
    }


    public static class Notification {
        private String mId;
        private String mName;
        private String mDescription;
        private String mImage;
        private String mTags;
        private String mAction;
        private long mDate;
        private boolean mIsRead;


        public Notification(String id, String name, String description, String image, String tags, String action,
                            long date, boolean isRead) {
            mId = id;
            mName = name;
            mDescription = description;
            mImage = image;
            mTags = tags;
            mAction = action;
            mDate = date;
            mIsRead = isRead;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getImage() {
            return mImage;
        }

        public long getDate() {
            return mDate;
        }


        public String getAction() {
            return mAction;
        }
    }

    public interface NotificationsQuery {
        /**
         * This column order fixes the indices the constructor reads, so inserting or reordering a
         * column shifts every getString and getLong index there.
         */
        String[] PROJECTION = {
                "_id",//0
                "notification_id",//1
                "notification_name",//2
                "notification_description",//3
                "notification_image",//4
                "notification_tags",//5
                "notification_action",//6
                "notification_date",//7
                "notification_read"//8
        };
    }
}
