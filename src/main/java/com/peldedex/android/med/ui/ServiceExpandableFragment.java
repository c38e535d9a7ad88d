/*
 * Shows services grouped under tags in an expandable RecyclerView, fed by two cursor loaders: one
 * for tags and one for services. Each finished load stores its metadata. Once both are present,
 * the host activity (which must implement Callbacks) turns them into a data provider. The adapter
 * is created on the first such load and is handed the new provider on later ones. A content
 * observer, registered from onAttach to onDetach, restarts both loaders when tags, services or the
 * user's services change. Clicks on item views are translated from flat adapter positions to group
 * and child positions for the host.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.AddRemoveExpandableItemAdapter;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.AbstractAddRemoveExpandableDataProvider;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.ThrottledContentObserver;

/**
 * Lists the services grouped by tag in an expandable list. The groups and their services come from
 * the host's data provider, rebuilt each time the tags or the user's services load, and load again
 * when either changes; a click on a group opens or closes it, a click on a service hands its
 * position to the host.
 */
public class ServiceExpandableFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AddRemoveExpandableItemAdapter.EventListener {

    private static final int TAGS_TOKEN = 0x1;
    private static final int SERVICES_TOKEN = 0x2;

    private RecyclerView mRecyclerView;
    private RecyclerViewExpandableItemManager mExpandableItemManager;
    private AddRemoveExpandableItemAdapter mAdapter;
    private RecyclerView.Adapter mWrappedAdapter;
    /**
     * Latest results of each loader; both must be non-null before a provider is built, and they
     * are kept when the view is destroyed.
     */
    private TagMetadata mTagMetadata;
    private ServiceMetadata mServiceMetadata;
    private Callbacks mCallbacks;
    private ThrottledContentObserver mObserver;

    public interface Callbacks {
        void onFragmentViewCreated(Fragment fragment);

        AbstractAddRemoveExpandableDataProvider getExpandableDataProvider(TagMetadata tagMetadata,
                                                                          ServiceMetadata serviceMetadata);

        void onItemClicked(int groupPosition, int childPosition);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Change notifications reach this callback through ThrottledContentObserver; isAdded
        // prevents restarting loaders from a fragment no longer added to its activity.
        mObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            @Override
            public void onThrottledContentObserverFired() {
                if (isAdded()) {
                    reloadTagMetadata(-1);
                }
            }
        });
        // Passing true also matches changes to any URI beneath each content URI, such as a single
        // row.
        activity.getContentResolver().registerContentObserver(WalletContract.Tags.CONTENT_URI, true, mObserver);
        activity.getContentResolver().registerContentObserver(WalletContract.Services.CONTENT_URI, true, mObserver);
        activity.getContentResolver().registerContentObserver(WalletContract.MyServices.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_expandable, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast has no check, so a host activity that does not implement Callbacks fails here
        // with a ClassCastException.
        mCallbacks = (Callbacks) getActivity();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Restores which groups were expanded from the state written in onSaveInstanceState, or
        // starts fresh when there is none.
        mExpandableItemManager = new RecyclerViewExpandableItemManager(
                savedInstanceState == null ? null : savedInstanceState.getParcelable("expandable"));
        mCallbacks.onFragmentViewCreated(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader after recreation and delivers its last cursor
        // again, so the list is rebuilt without a new query.
        getLoaderManager().initLoader(TAGS_TOKEN, null, this);
        getLoaderManager().initLoader(SERVICES_TOKEN, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mExpandableItemManager != null) {
            outState.putParcelable("expandable", mExpandableItemManager.getSavedState());
        }
    }

    @Override
    public void onDestroyView() {
        mExpandableItemManager.release();
        WrapperAdapterUtils.releaseAll(mWrappedAdapter);
        // Nulling the adapter makes the next finished load, after a new view is created, build a
        // fresh adapter and attach it to the new RecyclerView.
        mAdapter = null;
        mWrappedAdapter = null;
        super.onDestroyView();
    }

    /**
     * Loads the tags and the services again after an item was added or edited; the list is then
     * rebuilt, so the position of the changed item needs no separate notice.
     */
    public void reloadTagMetadata(int position) {
        // restartLoader drops the current cursors and queries again; the position argument is not
        // used.
        getLoaderManager().restartLoader(TAGS_TOKEN, null, this);
        getLoaderManager().restartLoader(SERVICES_TOKEN, null, this);
    }

    public void notifyItemChanged(int position) {
        // The position is in the wrapped adapter's flat numbering, where groups and their visible
        // children share one sequence; nothing happens before the first adapter exists.
        if (mWrappedAdapter != null) {
            mWrappedAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onItemViewClicked(View v, boolean pinned) {
        RecyclerView.ViewHolder holder = mRecyclerView.findContainingViewHolder(v);
        // A view that is no longer bound, or whose layout is pending, has no valid adapter
        // position, and the click is ignored.
        if (holder == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        // The flat position becomes a packed long holding the group and child positions, which are
        // unpacked for the host.
        long position = mExpandableItemManager.getExpandablePosition(holder.getAdapterPosition());
        mCallbacks.onItemClicked(RecyclerViewExpandableItemManager.getPackedPositionGroup(position),
                RecyclerViewExpandableItemManager.getPackedPositionChild(position));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return id == TAGS_TOKEN ? TagMetadata.createCursorLoader(getActivity())
                : ServiceMetadata.createCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null || getActivity() == null) {
            return;
        }
        // Rewinds the cursor to before its first row, because a cursor delivered again may already
        // have been read to its end.
        data.moveToPosition(-1);
        if (loader.getId() == TAGS_TOKEN) {
            mTagMetadata = new TagMetadata(data);
        } else {
            mServiceMetadata = new ServiceMetadata(data);
        }
        // The first of the two loads to finish only stores its metadata; the list is built when
        // the second one arrives.
        if (mTagMetadata == null || mServiceMetadata == null) {
            return;
        }
        AbstractAddRemoveExpandableDataProvider provider =
                mCallbacks.getExpandableDataProvider(mTagMetadata, mServiceMetadata);
        if (mAdapter == null) {
            mAdapter = new AddRemoveExpandableItemAdapter(getActivity(), mExpandableItemManager, provider);
            mAdapter.setEventListener(this);
            mWrappedAdapter = mExpandableItemManager.createWrappedAdapter(mAdapter);
            mRecyclerView.setAdapter(mWrappedAdapter);
            mExpandableItemManager.attachRecyclerView(mRecyclerView);
        } else {
            // Later loads keep the adapter, its wrapper and the expansion state, swap in the new
            // provider and redraw every row.
            mAdapter.setProvider(provider);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
