package com.peldedex.android.med.provider;

import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;

/**
 * Data of an expandable list whose groups are tags and whose children are services, with groups
 * and children that can be added and removed by position.
 */
public abstract class AbstractAddRemoveExpandableDataProvider {

    /**
     * A group of the list: one tag, with an id that stays the same while groups move.
     */
    public static abstract class BaseTagData {

        public abstract long getGroupId();

        public abstract TagMetadata.Tag getTag();
    }

    /**
     * A child of the list: one service, null for a row still waiting for its service.
     */
    public static abstract class ServiceData {

        public abstract long getChildId();

        public abstract ServiceMetadata.Service getService();
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract BaseTagData getTagGroupItem(int groupPosition);

    public abstract ServiceData getServiceItem(int groupPosition, int childPosition);

    public abstract void addGroupItem(int groupPosition, TagMetadata.Tag tag);

    public abstract void removeGroupItem(int groupPosition);

    public abstract void addChildItem(int groupPosition, int childPosition, ServiceMetadata.Service service);

    public abstract void removeChildItem(int groupPosition, int childPosition);

    public abstract void clearChildren(int groupPosition);
}
