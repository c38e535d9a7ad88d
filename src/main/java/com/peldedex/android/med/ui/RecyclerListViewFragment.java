/*
 * Shows a one-column list whose rows can be dragged and swiped, using the advrecyclerview managers
 * wrapped around a DraggableSwipeableItemAdapter. Inside TagsActivity the adapter is created only
 * after a tag metadata cursor has loaded. The data provider, row clicks, removals and pins all go
 * through the host cast to TagsActivity. Later loads with another loader id swap a new provider
 * into the existing adapter instead of rebuilding it. The notify methods act on the unwrapped
 * adapter, so initAdapter must have run before they are called.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.DraggableSwipeableItemAdapter;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.AbstractDataProvider;
import com.peldedex.android.med.util.LogUtils;

import static com.peldedex.android.med.util.LogUtils.LOGD;

public class RecyclerListViewFragment extends
        Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(
            RecyclerListViewFragment.class);
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerView.Adapter mAdapter;
    /**
     * Static, so the latest metadata is shared by every instance of this fragment and outlives its
     * views.
     */
    private static TagMetadata mTagMetadata;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        // A grid with a span count of 1 lays rows out as a single vertical list.
        mLayoutManager = new GridLayoutManager(getActivity(), 1);
        GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Change animations are off, so notifyItemChanged does not animate the changed row.
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(animator);
        supportsViewElevation();
        mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat
                .getDrawable(getActivity(), R.drawable.list_divider_h), true));

        // Inside TagsActivity the tag metadata is loaded before the adapter is set up.
        if (getActivity() instanceof TagsActivity) {
            reloadTagMetadata();
        } else {
            initAdapter();
        }
    }

    public void initAdapter() {
        // Setup D&D feature and RecyclerView
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Blocks vertical scroll gestures while an item animation runs, so a swipe or drop
        // animation is not interrupted by scrolling.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

        // swipe manager
        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();
        // adapter
        DraggableSwipeableItemAdapter myItemAdapter = new DraggableSwipeableItemAdapter(getActivity(), getDataProvider(),
                1);
        // Removals and pins are forwarded to the host TagsActivity by position. Clicks go through
        // onItemViewClick, which maps the view to an adapter position.
        myItemAdapter.setEventListener(new DraggableSwipeableItemAdapter.EventListener() {
            @Override
            public void onItemRemoved(int position) {
                ((TagsActivity) getActivity()).onItemRemoved(position);
            }

            @Override
            public void onItemPinned(int position) {
                ((TagsActivity) getActivity()).onItemPinned(position);
            }

            @Override
            public void onItemViewClicked(View v, boolean pinned) {
                onItemViewClick(v, pinned);
            }
        });
        // The unwrapped adapter is kept for the notify methods and getAdapter. The RecyclerView
        // gets the drag wrapper nested inside the swipe wrapper.
        mAdapter = myItemAdapter;
        // Wrap for dragging
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(myItemAdapter);
        // wrap for swiping
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mWrappedAdapter);
        // Associate with RecyclerView
        mRecyclerView.setAdapter(mWrappedAdapter);

        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onPause() {
        // Null before initAdapter has run or after onDestroyView. Any drag in progress is
        // cancelled so it does not carry on while the fragment is paused.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.cancelDrag();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The managers are released and the RecyclerView is detached from its adapter before the
        // wrapper chain is released. The fields are nulled so the released objects are not used
        // again.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }

    private void onItemViewClick(View v, boolean pinned) {
        // NO_POSITION is returned for a view that is no longer bound, for example one being
        // removed, so such clicks are ignored.
        int position = mRecyclerView.getChildAdapterPosition(v);

        if (position != RecyclerView.NO_POSITION) {
            ((TagsActivity) getActivity()).onItemClicked(position);
        }
    }

    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public AbstractDataProvider getDataProvider() {
        // Works only inside TagsActivity. The provider is chosen from the last loaded metadata,
        // which is null until the first load finishes.
        return ((TagsActivity) getActivity()).getDataProvider(mTagMetadata);
    }

    public void notifyItemChanged(int position) {
        mAdapter.notifyItemChanged(position);
    }

    public void notifyItemInserted(int position) {
        mAdapter.notifyItemInserted(position);
        // Scrolls so that the inserted row is visible.
        mRecyclerView.scrollToPosition(position);
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public void reloadTagMetadata() {
        // Id 4 is the id that onLoadFinished treats as the first load, which builds the adapter.
        reloadTagMetadata(4);
    }

    /**
     * restartLoader drops any earlier load with the same id, so onLoadFinished always receives
     * fresh data.
     */
    public void reloadTagMetadata(int loaderId) {
        // Restart the metadata loader to get the data summary for the new tag.
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LOGD(TAG, "Creating metadata loader");

        // The id and args are ignored, so every loader id runs the same metadata query.
        return TagMetadata.createCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null) {
            // No longer attached to an activity.
            return;
        }

        int id = loader.getId();
        mTagMetadata = new TagMetadata(cursor);
        // With id 4 the adapter is built from scratch. Any other id assumes the adapter already
        // exists, because it is cast and given the new provider.
        if (id == 4) {
            initAdapter();
        } else {
            DraggableSwipeableItemAdapter adapter = (DraggableSwipeableItemAdapter) mAdapter;
            adapter.setProvider(getDataProvider());
            notifyDataSetChanged();
        }
        cursor.close();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
