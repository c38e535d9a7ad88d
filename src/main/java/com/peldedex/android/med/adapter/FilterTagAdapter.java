/*
 * Feeds a CollectionView with tag filters taken from tag metadata, showing one checkbox row per
 * tag. getInventory builds up to three groups, in a fixed order: account tags without a header,
 * then sub-topic tags and type tags, each with a header. Binding reads the tag filter holder to
 * set each checkbox and gives every checkbox the same click listener, with the tag stored on the
 * checkbox.
 */
package com.peldedex.android.med.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.model.TagFilterHolder;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.ui.widget.CollectionView;
import com.peldedex.android.med.ui.widget.CollectionViewCallbacks;
import com.peldedex.android.med.util.UIUtils;

import java.util.List;

/**
 * Lists tags grouped by category, each with a checkbox, for filtering contents by tag.
 */
public class FilterTagAdapter implements CollectionViewCallbacks {
    /**
     * Holds the ids of the currently selected tag filters; used to set the checkbox states.
     */
    private TagFilterHolder mTagFilterHolder;
    /**
     * Shared by all checkbox rows; it can read the clicked tag from the checkbox's view tag.
     */
    private View.OnClickListener mDrawerItemCheckBoxClickListener;

    public FilterTagAdapter(TagFilterHolder holder, View.OnClickListener listener) {
        mTagFilterHolder = holder;
        mDrawerItemCheckBoxClickListener = listener;
    }

    public CollectionView.Inventory getInventory(TagMetadata tagMetadata) {

        if (tagMetadata == null) {
            // Callers get null, not an empty inventory, when no metadata is loaded yet.
            return null;
        }

        // get account tags and group them
        List<TagMetadata.Tag> tags = tagMetadata.getTagsInCategory("ACCOUNT");
        CollectionView.Inventory inventory = new CollectionView.Inventory();
        CollectionView.InventoryGroup account = new CollectionView.InventoryGroup(0)
                .setDisplayCols(1)
                .setDataIndexStart(0)
                .setShowHeader(false);

        // Categories with no tags add no group, so with only type tags the inventory holds one
        // group.
        if (tags != null && tags.size() > 0) {
            for (TagMetadata.Tag tag : tags) {
                account.addItemWithTag(tag);
            }
            inventory.addGroup(account);
        }

        // get all sub topic tags in the metadata and group them
        CollectionView.InventoryGroup group = new CollectionView.InventoryGroup(0)
                .setDataIndexStart(0)
                .setShowHeader(true);

        List<TagMetadata.Tag> tagList = tagMetadata.getTagsInCategory("SUB_TOPIC");
        if (tagList != null && tagList.size() > 0) {
            for (TagMetadata.Tag tag : tagList) {
                group.addItemWithTag(tag);
            }
            inventory.addGroup(group);
        }

        // get all type tags in the metadata and group them
        CollectionView.InventoryGroup typeGroup = new CollectionView.InventoryGroup(0)
                .setDataIndexStart(0)
                .setShowHeader(true);
        List<TagMetadata.Tag> typeTagList = tagMetadata.getTagsInCategory("TYPE");
        if (typeTagList != null && typeTagList.size() > 0) {
            for (TagMetadata.Tag tag : typeTagList) {
                typeGroup.addItemWithTag(tag);
            }
            inventory.addGroup(typeGroup);
        }

        return  inventory;
    }

    @Override
    public View newCollectionHeaderView(Context context, int groupId, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_explore_header, parent, false);
        UIUtils.setAccessibilityIgnore(v);
        return v;
    }

    /**
     * Left empty, so header views keep whatever the inflated layout shows.
     */
    @Override
    public void bindCollectionHeaderView(Context context, View view, int groupId,
                                         String headerLabel, Object headerTag) {
    }

    @Override
    public View newCollectionItemView(Context context, int groupId, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_drawer_playlist_item, parent, false);
    }

    @Override
    public void bindCollectionItemView(Context context, final View view, int groupId, int indexInGroup, int dataIndex,
                                       Object tag) {
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.menu_item_checkbox);
        TagMetadata.Tag itemTag = (TagMetadata.Tag) tag;
        if (itemTag != null) {
            final TextView textView = (TextView) view.findViewById(R.id.menu_item_title);
            textView.setText(itemTag.getName());
            TextView type = (TextView) view.findViewById(R.id.menu_item_type);
            if (itemTag.getCategory().equals("TYPE")) {
                type.setBackgroundResource(R.drawable.type_circle);
                // mutate() gives this view its own drawable state, so tinting one badge does not
                // recolour others that share the resource.
                GradientDrawable drawable = (GradientDrawable) type.getBackground().mutate();
                drawable.setColor(itemTag.getColor());
                // The badge shows the tag name's first character, e.g. "Video" shows "V", or
                // nothing for an empty name.
                type.setText(itemTag.getName().length() > 0 ? itemTag.getName().substring(0, 1) : "");
                type.setVisibility(View.VISIBLE);
            } else {
                type.setVisibility(View.GONE);
            }
            checkBox.setChecked(mTagFilterHolder.contains(itemTag.getId()));
            // The checkbox carries its tag so the shared click listener knows which filter was
            // toggled.
            checkBox.setTag(itemTag);
            checkBox.setOnClickListener(mDrawerItemCheckBoxClickListener);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row click goes through the checkbox, which toggles it and fires the same
                // listener as a direct tap.
                checkBox.performClick();
            }
        });
    }
}
