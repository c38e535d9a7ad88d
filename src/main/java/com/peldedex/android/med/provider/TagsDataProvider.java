/*
 * Loads one category's tags into a list of TagData and keeps the tag store in step with that list.
 * A removal deletes the tag and remembers it for a single undo. A move rewrites each tag's order
 * to match its place in the list and stores every order that changed.
 */
package com.peldedex.android.med.provider;

import android.content.Context;

import com.peldedex.android.med.model.TagData;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.util.TagsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of one category, in their order in the category. A move stores the new order of the
 * tags, a removal deletes the tag and its undo stores it again.
 */
public class TagsDataProvider extends AbstractDataProvider {
    private final TagsHelper mHelper;
    private final TagMetadata mTagMetadata;
    private final List<TagData> mData = new ArrayList<>();
    private TagData mLastRemovedData;
    /**
     * Stays -1 while there is no removal to undo.
     */
    private int mLastRemovedPosition = -1;

    public TagsDataProvider(Context context, TagMetadata tagMetadata, String tagsType) {
        mHelper = new TagsHelper(context);
        mTagMetadata = tagMetadata;
        List<TagMetadata.Tag> tags = tagMetadata == null ? null : tagMetadata.getTagsInCategory(tagsType);
        if (tags != null) {
            for (TagMetadata.Tag tag : tags) {
                // The first argument makes each item's id its index at load time, so ids run from
                // 0 to n-1 in category order.
                mData.add(new TagData(mData.size(), 0, tag.getId(), tag.getName(), tag.getAbstract(),
                        tag.getCategory(), tag.getIcon(), tag.getLogo(), tag.getColor(),
                        tag.getAmount(), tag.getValue(), tag.getOrderInCategory()));
            }
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Data getItem(int index) {
        return mData.get(index);
    }

    @Override
    public void removeItem(int position) {
        // Only the most recent removal is kept, so a second removal replaces the first, and only
        // that one can be undone.
        mLastRemovedData = mData.remove(position);
        mLastRemovedPosition = position;
        mHelper.deleteTag(mLastRemovedData.getTag());
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        // For example, moving 0 to 2 turns [A,B,C] into [B,C,A]. If their orders were 0, 1 and 2,
        // all three now differ from their index and are rewritten.
        mData.add(toPosition, mData.remove(fromPosition));
        // The removed item's place is no longer known after a move.
        mLastRemovedData = null;

        // Each tag's order in its category is its place in the list.
        for (int i = 0; i < mData.size(); i++) {
            TagData d = mData.get(i);
            if (d.getOrder() != i) {
                // The order is only set through the constructor, so the item is rebuilt with the
                // new order, and its pinned flag is copied over by hand.
                TagData moved = new TagData(d.getId(), d.getViewType(), d.getTag(), d.getText(),
                        d.getAbstract(), d.getCategory(), d.getIcon(), d.getLogo(), d.getColor(),
                        d.getAmount(), d.getValue(), i);
                moved.setPinned(d.isPinned());
                mData.set(i, moved);
                mHelper.updateTagOrder(d.getTag(), i);
            }
        }
    }

    @Override
    public int undoLastRemoval() {
        if (mLastRemovedData == null) {
            return -1;
        }
        // The position is clamped so the insert cannot go past the current end of the list.
        int position = Math.min(mLastRemovedPosition, mData.size());
        mData.add(position, mLastRemovedData);
        // The full tag is looked up again in the metadata by its id before it is stored again.
        mHelper.insertTag(mTagMetadata.getTag(mLastRemovedData.getTag()), false);
        // Clearing the item makes a second undo return -1.
        mLastRemovedData = null;
        mLastRemovedPosition = -1;
        return position;
    }
}
