/*
 * Builds an in-memory tag-to-services tree once, in the constructor, from the tag and service
 * metadata. After that, the add, remove and clear methods change only these lists and store
 * nothing anywhere. Two counters hand out group and child ids that are never reused.
 */
package com.peldedex.android.med.provider;

import android.content.Context;
import android.text.TextUtils;

import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The services grouped by tag: one group for each tag of the given category ("TYPE" when none is
 * given), in their order in the category, each holding the services that carry its tag.
 */
public class ServiceAddRemoveExpandableDataProvider extends AbstractAddRemoveExpandableDataProvider {

    private final List<TagGroup> mGroups = new ArrayList<>();
    /**
     * Both counters start at 0 and go up for every group or child ever created, including ones
     * added later. Removals never lower them, so an id is not handed out twice.
     */
    private long mNextGroupId;
    private long mNextChildId;

    public ServiceAddRemoveExpandableDataProvider(Context context, TagMetadata tagMetadata,
                                                  ServiceMetadata serviceMetadata, String tagsType) {
        // With no tag metadata the provider stays empty, and getGroupCount returns 0.
        if (tagMetadata == null) {
            return;
        }
        List<TagMetadata.Tag> tags = tagMetadata.getTagsInCategory(TextUtils.isEmpty(tagsType) ? "TYPE" : tagsType);
        if (tags == null) {
            return;
        }
        for (TagMetadata.Tag tag : tags) {
            TagGroup group = new TagGroup(mNextGroupId++, tag);
            // Without service metadata every tag still gets a group, just an empty one. For
            // example, three tags give groups with ids 0, 1 and 2 and no children.
            List<ServiceMetadata.Service> services = serviceMetadata == null ? null
                    : serviceMetadata.getServicesByTag(tag.getId());
            if (services != null) {
                for (ServiceMetadata.Service service : services) {
                    group.mChildren.add(new ServiceChild(mNextChildId++, service));
                }
            }
            mGroups.add(group);
        }
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Positions are not checked here; an out-of-range position throws from the backing
        // ArrayList.
        return mGroups.get(groupPosition).mChildren.size();
    }

    @Override
    public BaseTagData getTagGroupItem(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public ServiceData getServiceItem(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).mChildren.get(childPosition);
    }

    @Override
    public void addGroupItem(int groupPosition, TagMetadata.Tag tag) {
        // The new group starts with no children and takes the next id. After a constructor that
        // made three groups, addGroupItem(0, tag) puts a group with id 3 first and shifts the
        // others down one.
        mGroups.add(groupPosition, new TagGroup(mNextGroupId++, tag));
    }

    @Override
    public void removeGroupItem(int groupPosition) {
        // The group's children go with it, and its id is not given out again.
        mGroups.remove(groupPosition);
    }

    @Override
    public void addChildItem(int groupPosition, int childPosition, ServiceMetadata.Service service) {
        // childPosition may equal the current child count, which appends the child at the end.
        mGroups.get(groupPosition).mChildren.add(childPosition, new ServiceChild(mNextChildId++, service));
    }

    @Override
    public void removeChildItem(int groupPosition, int childPosition) {
        mGroups.get(groupPosition).mChildren.remove(childPosition);
    }

    @Override
    public void clearChildren(int groupPosition) {
        // The group itself stays in place with the same id, and the child counter is not reset.
        mGroups.get(groupPosition).mChildren.clear();
    }

    private static final class TagGroup extends BaseTagData {
        private final long mId;
        private final TagMetadata.Tag mTag;
        /**
         * The outer class reads and changes this list directly; only the reference is final.
         */
        private final List<ServiceChild> mChildren = new ArrayList<>();

        TagGroup(long id, TagMetadata.Tag tag) {
            mId = id;
            mTag = tag;
        }

        @Override
        public long getGroupId() {
            return mId;
        }

        @Override
        public TagMetadata.Tag getTag() {
            return mTag;
        }
    }

    private static final class ServiceChild extends ServiceData {
        private final long mId;
        private final ServiceMetadata.Service mService;

        ServiceChild(long id, ServiceMetadata.Service service) {
            mId = id;
            mService = service;
        }

        @Override
        public long getChildId() {
            return mId;
        }

        @Override
        public ServiceMetadata.Service getService() {
            return mService;
        }
    }
}
