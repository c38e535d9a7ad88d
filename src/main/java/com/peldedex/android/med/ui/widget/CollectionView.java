/*
 * Turns an Inventory of groups into the rows of a ListView: each group adds an optional header row
 * plus its items packed into rows of a fixed column count. For a given position, RowAdapter walks
 * the groups to find the group and row it belongs to. It then asks CollectionViewCallbacks for
 * fresh header or item views and binds them. Until callbacks are set the list reports no rows;
 * updateInventory swaps the groups and redraws.
 */
package com.peldedex.android.med.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of groups, each an optional header over its items laid out in rows of a set number of
 * columns. The views come from CollectionViewCallbacks; the groups from an Inventory.
 */
public class CollectionView extends ListView {

    private CollectionViewCallbacks mCallbacks;
    /**
     * Never null: it starts empty, and updateInventory replaces null with an empty Inventory, so
     * the adapter can always iterate its groups.
     */
    private Inventory mInventory = new Inventory();
    private final RowAdapter mAdapter = new RowAdapter();

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(mAdapter);
        setDivider(null);
    }

    public void setCollectionAdapter(CollectionViewCallbacks adapter) {
        mCallbacks = adapter;
    }

    /**
     * Shows the given groups; null shows nothing.
     */
    public void updateInventory(Inventory inventory) {
        mInventory = inventory == null ? new Inventory() : inventory;
        mAdapter.notifyDataSetChanged();
    }

    public static class Inventory {
        private final List<InventoryGroup> mGroups = new ArrayList<>();

        public void addGroup(InventoryGroup group) {
            mGroups.add(group);
        }
    }

    public static class InventoryGroup {
        private final int mGroupId;
        private boolean mShowHeader = true;
        private int mDisplayCols = 1;
        private int mDataIndexStart = 0;
        private final List<Object> mItemTags = new ArrayList<>();

        public InventoryGroup(int groupId) {
            mGroupId = groupId;
        }

        public InventoryGroup setShowHeader(boolean showHeader) {
            mShowHeader = showHeader;
            return this;
        }

        public InventoryGroup setDisplayCols(int cols) {
            // Clamped to at least one column so that row counts and item indexes never divide or
            // multiply by zero.
            mDisplayCols = Math.max(1, cols);
            return this;
        }

        /**
         * The data index of the group's first item; the others follow it.
         */
        public InventoryGroup setDataIndexStart(int dataIndexStart) {
            mDataIndexStart = dataIndexStart;
            return this;
        }

        public InventoryGroup addItemWithTag(Object tag) {
            mItemTags.add(tag);
            return this;
        }

        private int getRowCount() {
            // The header plus the item count divided by the columns, rounded up. With a header, 5
            // items in 2 columns give 1 + (5 + 1) / 2 = 4 rows. An empty group without a header
            // gives 0.
            return (mShowHeader ? 1 : 0) + (mItemTags.size() + mDisplayCols - 1) / mDisplayCols;
        }
    }

    /**
     * Each list row is a group's header or one row of its items.
     */
    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;
            for (InventoryGroup group : mInventory.mGroups) {
                count += group.getRowCount();
            }
            // Without callbacks there is nothing to build views with, so the list reports no rows
            // and getView is never asked for one.
            return mCallbacks == null ? 0 : count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so the list neither highlights rows nor reports item clicks
            // for them.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            for (InventoryGroup group : mInventory.mGroups) {
                // Positions are made relative to a group by subtracting the row counts of earlier
                // groups: with groups of 4 and 3 rows, position 5 becomes row 1 of the second
                // group.
                if (position >= group.getRowCount()) {
                    position -= group.getRowCount();
                    continue;
                }
                if (group.mShowHeader && position == 0) {
                    View header = mCallbacks.newCollectionHeaderView(context, group.mGroupId, parent);
                    mCallbacks.bindCollectionHeaderView(context, header, group.mGroupId, null, null);
                    return header;
                }
                int row = position - (group.mShowHeader ? 1 : 0);
                // A new row view is built every time; convertView is not reused.
                LinearLayout rowView = new LinearLayout(context);
                for (int col = 0; col < group.mDisplayCols; col++) {
                    int index = row * group.mDisplayCols + col;
                    View item;
                    // The last row of a group may be short. The missing cells get empty views so
                    // that every cell keeps an equal share of the width; with 2 columns, row 1
                    // holds indexes 2 and 3.
                    if (index < group.mItemTags.size()) {
                        item = mCallbacks.newCollectionItemView(context, group.mGroupId, rowView);
                        // Passes the item's index within the group and its data index, offset by
                        // setDataIndexStart: with a start of 10, the item at index 3 gets data
                        // index 13.
                        mCallbacks.bindCollectionItemView(context, item, group.mGroupId, index,
                                group.mDataIndexStart + index, group.mItemTags.get(index));
                    } else {
                        item = new View(context);
                    }
                    rowView.addView(item, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                return rowView;
            }
            // Reached only for a position past every group's rows, which getCount does not
            // produce.
            return new View(context);
        }
    }
}
