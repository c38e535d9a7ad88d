package com.peldedex.android.med.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes and fills the header and item views of a CollectionView.
 */
public interface CollectionViewCallbacks {

    View newCollectionHeaderView(Context context, int groupId, ViewGroup parent);

    void bindCollectionHeaderView(Context context, View view, int groupId, String headerLabel,
                                  Object headerTag);

    View newCollectionItemView(Context context, int groupId, ViewGroup parent);

    /**
     * @param tag the object the item was added to its group with
     */
    void bindCollectionItemView(Context context, View view, int groupId, int indexInGroup,
                                int dataIndex, Object tag);
}
