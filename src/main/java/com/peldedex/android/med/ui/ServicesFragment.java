/*
 * Shows services from the wallet content provider in one of two layouts, chosen by a "type" value
 * taken from the intent or the fragment arguments. Type 1 gives vertical rows: each row is a
 * service whose id groups other services through getServicesByTag, and it holds a horizontal strip
 * of those services. Any other type gives a staggered grid of all services. Two loaders feed the
 * lists: id 514 builds TagMetadata and id 0 builds ServiceMetadata, and on the type 1 path a
 * finished tag load starts the service load. updateServicesList then hands the result to whichever
 * adapter is active. Throttled content observers, registered from onStart to onStop, and a reload
 * on the first resume after a pause keep the data current; the host activity must implement
 * Callbacks.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import com.peldedex.android.med.R;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.ServicesHelper;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.ThrottledContentObserver;

import java.util.ArrayList;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.LOGD;

public class ServicesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "ServicesFragment";
    private ImageLoader mImageLoader;

    /**
     * When non-empty, replaces the services query selection with a case-insensitive match on the
     * service name.
     */
    private String mSearchFilter;
    private ImageView mLogoView;
    /**
     * Stays null until the tag loader first delivers; the row layout path of updateServicesList
     * does nothing while it is null.
     */
    private TagMetadata mTagMetadata = null;
    /**
     * Set by a star button click inside a row: the row index in StoreAdapter and the cell position
     * in that row's inner adapter. A value of -1 asks for a full list refresh instead of a
     * single-cell update.
     */
    private int mNotifyRow = -1;
    private int mNotifyColumn = -1;
    private ThrottledContentObserver mTagsObserver;
    private ThrottledContentObserver mServicesObserver;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mRecyclerAdapter;
    /**
     * Makes onResume reload only after a real pause, not on the first resume after creation.
     */
    private boolean mWasPaused = false;
    private ServiceMetadata mServiceMetadata;
    /**
     * Read from the intent; here it only decides which logo is shown above the list.
     */
    private Service mFilter;
    private TextView mEmptyView;
    private View mLoadingView;
    /**
     * 1 selects the row layout; 1, 2 and 3 also show the add or remove button on each cell instead
     * of the open button.
     */
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One ImageLoader serves the header logo and every grid cell.
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }
        // Intent extras are read first, and the arguments may then override them. With intent type
        // 0 and argument type 1, mType ends up 1. The search text from the arguments is used only
        // when the intent supplies none.
        mFilter = getActivity().getIntent().getParcelableExtra("STATE_FILTER");
        mType = getActivity().getIntent().getIntExtra("type", 0);
        mSearchFilter = getActivity().getIntent().getStringExtra("STATE_SEARCH");
        if (getArguments() != null) {
            mType = getArguments().getInt("type", mType);
            if (TextUtils.isEmpty(mSearchFilter)) mSearchFilter = getArguments().getString("STATE_SEARCH");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_services, container, false);
        mLogoView = (ImageView) root.findViewById(R.id.logo);

        // Gives the logo a transition name so it can act as a shared element in an activity
        // transition.
        ViewCompat.setTransitionName(mLogoView, getString(R.string.transition_services_logo));

        if (mFilter != null) {
            mLogoView.setVisibility(View.VISIBLE);
            // A non-empty logo takes precedence over the icon. A value that is not a URL is
            // treated as a drawable resource name; if getIdentifier finds no match it returns 0,
            // and the image is then left unchanged. Any other value, including a URL, goes to
            // ImageLoader.
            String logo = mFilter.icon;
            if (!TextUtils.isEmpty(mFilter.logo)) logo = mFilter.logo;
            if (!TextUtils.isEmpty(logo) && !StringsUtil.isURL(logo)) {
                int id = getResources().getIdentifier(logo, "drawable", getActivity().getPackageName());
                if (id > 0) mLogoView.setImageResource(id);
            } else {
                mImageLoader.loadImage(logo, mLogoView);
            }
        }

        initRecyclerView(root);
        mEmptyView = (TextView) root.findViewById(R.id.empty);
        mLoadingView = root.findViewById(R.id.progress);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Re-reads the host as Callbacks; onAttach has already checked that it implements the
        // interface.
        mCallbacks = (Callbacks) getActivity();

        // The listener removes itself on the first layout pass, so onFragmentViewCreated fires
        // once per view. From JELLY_BEAN the current removal method is used; older releases only
        // have the older method name.
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (vto.isAlive()) {
                            vto.removeOnGlobalLayoutListener(this);
                        }
                    } else {
                        if (vto.isAlive()) {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                    }
                    mCallbacks.onFragmentViewCreated(ServicesFragment.this);
                }

            });
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Fails fast, because every callback path casts the host activity to Callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
        mCallbacks.onFragmentAttached(this);

        // Create a ContentObserver for tags data
        mTagsObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            @Override
            public void onThrottledContentObserverFired() {
                onTagsContentChanged();
            }
        });

        // Create a ContentObserver for services data
        mServicesObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            @Override
            public void onThrottledContentObserverFired() {
                onServicesContentChanged();
            }
        });
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the layout manager state under "recycler"; onViewStateRestored hands it back so
        // the scroll position survives recreation.
        if (mRecyclerView != null) {
            outState.putParcelable("recycler", mRecyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable parcelable = savedInstanceState.getParcelable("recycler");
            mRecyclerView.getLayoutManager().onRestoreInstanceState(parcelable);
        }
    }

    private void initRecyclerView(ViewGroup root) {
        mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        // The linear manager suits the row layout; the grid branch below replaces it with a
        // staggered grid.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setNestedScrollingEnabled(false);

        if (mType == 1) {
            mRecyclerAdapter = new StoreAdapter(getActivity());
            mRecyclerView.setAdapter(mRecyclerAdapter);
        } else {
            // The grid gets equal padding on all sides, and its column count comes from a
            // resource, so it can differ by screen configuration.
            int padding = getResources().getDimensionPixelSize(R.dimen.services_grid_padding);
            mRecyclerView.setPadding(padding, padding, padding, padding);
            mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                    getResources().getInteger(R.integer.services_grid_columns), StaggeredGridLayoutManager.VERTICAL));
            mRecyclerView.setNestedScrollingEnabled(false);

            mRecyclerAdapter = new ServicesAdapter(getActivity());
            mRecyclerView.setAdapter(mRecyclerAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // notifyForDescendants is true, so a change at any URI beneath these roots also fires the
        // observers.
        getActivity().getContentResolver().registerContentObserver(WalletContract.Tags.CONTENT_URI, true, mTagsObserver);
        getActivity().getContentResolver().registerContentObserver(WalletContract.Services.buildServiceUri(getActivity()), true, mServicesObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any throttled callback still pending is cancelled, because the reload below already
        // covers that change.
        if (mWasPaused) {
            mWasPaused = false;
            LOGD(TAG, "Reloading data as a result of onResume()");
            mTagsObserver.cancelPendingCallback();
            mServicesObserver.cancelPendingCallback();

            reloadTagMetadata();

            // On type 1 the service load is not started here; onLoadFinished chains it after the
            // tag load.
            if (mType != 1)
                reloadServiceMetadata();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWasPaused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getContentResolver().unregisterContentObserver(mTagsObserver);
        getActivity().getContentResolver().unregisterContentObserver(mServicesObserver);
    }

    /**
     * Returns early when the fragment is not added, so no resources are touched while it is
     * detached.
     */
    private void showEmptyView() {
        if (!isAdded()) return;
        if (mEmptyView != null) {
            mEmptyView.setText(R.string.empty_list);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void reloadFromArguments(final Bundle arguments) {
        // Repeats the extra and argument reading done in onCreate, so new intent data or arguments
        // take effect, and then restarts the loaders the same way onResume does.
        super.reloadFromArguments(arguments);

        LOGD(TAG, "Reloading data as a result of onCreate()");
        mFilter = getActivity().getIntent().getParcelableExtra("STATE_FILTER");
        mType = getActivity().getIntent().getIntExtra("type", 0);
        mSearchFilter = getActivity().getIntent().getStringExtra("STATE_SEARCH");
        if (getArguments() != null) {
            mType = getArguments().getInt("type", mType);
            if (TextUtils.isEmpty(mSearchFilter)) mSearchFilter = getArguments().getString("STATE_SEARCH");
        }

        reloadTagMetadata();

        if (mType != 1)
            reloadServiceMetadata();
    }

    /**
     * restartLoader drops the previous load and queries again; results arrive in onLoadFinished
     * under id 514.
     */
    private void reloadTagMetadata() {
        if (getActivity() == null || isDetached()) {
            return;
        }
        // load tag metadata
        getLoaderManager().restartLoader(514, null, this);
    }

    public void reloadServiceMetadata() {
        LOGD(TAG, "reloadServiceMetadata");
        // Skipped while the fragment is not added, is being removed or is detached, so no loader
        // is started for a fragment that is going away.
        if (!isAdded() || isRemoving() || isDetached()) {
            return;
        }
        // load service metadata
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Called when our ContentObserver detects a change in the tags data.
     */
    private void onTagsContentChanged() {

        LOGD(TAG, "ThrottledContentObserver fired (tags). Content changed.");
        if (!isAdded()) {
            LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
            return;
        }

        // Request a requery of the cursor
        LOGD(TAG, "Requesting tags cursor reload as a result of ContentObserver firing.");
        reloadTagMetadata();
    }

    /**
     * Called when our ContentObserver detects a change in the services data.
     */
    private void onServicesContentChanged() {

        LOGD(TAG, "ThrottledContentObserver fired (services). Content changed.");
        if (!isAdded()) {
            LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
            return;
        }

        // Request a requery of the cursor
        LOGD(TAG, "Requesting services cursor reload as a result of ContentObserver firing.");
        reloadServiceMetadata();
    }

    /**
     * Feeds the latest ServiceMetadata to the active adapter. The grid adapter takes the full
     * list. The row adapter takes only services whose tag group holds more than one non-null
     * service. It runs only from onLoadFinished after mServiceMetadata is set.
     */
    private void updateServicesList() {
        if (!isAdded()) return;

        if (mRecyclerAdapter instanceof ServicesAdapter) {
            ((ServicesAdapter) mRecyclerAdapter).setData(mServiceMetadata.getServices());
            mRecyclerAdapter.notifyDataSetChanged();

        } else {
            if (mTagMetadata == null) {
                LOGD(TAG, "updateServicesList: not ready yet... no id metadata.");
                return;
            }
            // If A groups [x, null, y], it has 2 non-null members and becomes a row; if B groups
            // only [x], it has 1 and is dropped; if C's group is null, C is skipped.
            List<ServiceMetadata.Service> services = mServiceMetadata.getServices();
            if (services != null) {
                List<ServiceMetadata.Service> tags = new ArrayList<>();
                for (ServiceMetadata.Service service : services) {
                    List<ServiceMetadata.Service> servicesItems = mServiceMetadata.getServicesByTag(service.getId());
                    if (servicesItems != null) {
                        List<ServiceMetadata.Service> filtered = new ArrayList<>();
                        for (ServiceMetadata.Service serv : servicesItems) {
                            if (serv != null) filtered.add(serv);
                        }
                        if (filtered.size() > 1) tags.add(service);
                    }
                }
                ((StoreAdapter) mRecyclerAdapter).setItems(tags);

                // After a star toggle, only the touched row is rebound, and the column travels as
                // an Integer payload to StoreAdapter's payload bind. The row marker is then reset
                // so the next update is a full refresh.
                if (mNotifyRow != -1) {
                    mRecyclerAdapter.notifyItemChanged(mNotifyRow, mNotifyColumn);
                    mNotifyRow = -1;
                } else {
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            } else {
                // A null service list shows the empty message and hides the progress view.
                showEmptyView();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle data) {

        LOGD(TAG, "onCreateLoader, id=" + id + ", data=" + data);

        // Id 514 is the tag loader; any other id, in practice 0, loads services.
        if (id == 514) {
            LOGD(TAG, "Creating id metadata loader");
            return TagMetadata.createCursorLoader(getActivity());

        } else { // Load a list of services
            // If the intent carries a data URI, that URI is queried with no selection and sorted
            // by service_counter descending, then by category order. Otherwise the default
            // services URI is used, sorted by category order, and rows whose tags contain
            // TYPE_PERSONAL are excluded.
            Uri contentUri = getActivity().getIntent().getData();

            String orderBy = "service_counter DESC, service_order_in_category";
            String selection = null;
            String[] selectionArgs = null;
            if (contentUri == null) {
                contentUri = WalletContract.Services.buildServiceUri(getActivity());
                orderBy = "service_order_in_category";
                selection = "service_tags not like '%TYPE_PERSONAL%'";
            }
            // A non-empty search replaces that selection, so only the name match applies. For a
            // search of "bank" the argument becomes "%bank%", bound through the ? placeholder.
            if (!TextUtils.isEmpty(mSearchFilter)) {
                selection = "lower(service_name) like lower(?)";
                selectionArgs = new String[]{"%" + mSearchFilter + "%"};
            }

            LOGD(TAG, "onCreateLoader.." + contentUri.toString() + ", selection: " + selection + ", search: " + mSearchFilter);
            return new CursorLoader(getActivity(),
                    contentUri,
                    ServiceMetadata.ServicesQuery.PROJECTION,
                    selection,
                    selectionArgs,
                    orderBy);
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        LOGD(TAG, "onLoadFinished");
        // A null cursor leaves the previously built metadata and the adapters unchanged.
        if (data == null) {
            LOGD(TAG, "cursor is null");
            return;
        }

        if (loader.getId() == 514) {
            mTagMetadata = new TagMetadata(data);
            // The cursor is owned by the loader, which closes it; it is not closed here.

            if (mType == 1)
                reloadServiceMetadata();

        } else {
            // The same rule applies here: the loader owns and closes the cursor.
            mServiceMetadata = new ServiceMetadata(data);

            updateServicesList();
        }
    }

    /**
     * Nothing to release: the loaders close their own cursors and no reference to them is kept
     * here.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    /**
     * Holds one grid cell. For types 2 and 3 no child views are looked up, so nameView, photoView
     * and actionButton remain null; the binding code returns before touching them for those types.
     */
    public class TagsViewHolder extends RecyclerView.ViewHolder {
        protected Button actionButton;
        protected TextView nameView;
        protected ImageView photoView;
        private int type;

        public TagsViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;

            if (type == 2) {
                return;
            }
            if (type == 3) {
                return;
            }

            nameView = (TextView) itemView.findViewById(R.id.services_name);
            photoView = (ImageView) itemView.findViewById(R.id.services_photo);
            actionButton = (Button) itemView.findViewById(R.id.button_action);
        }

        public int getType() {
            return type;
        }
    }

    /**
     * One cell per service. It serves both as the top-level grid adapter and as the inner
     * horizontal adapter of each StoreAdapter row. mRowIndex records which row owns it and stays
     * -1 in the grid.
     */
    private class ServicesAdapter extends RecyclerView.Adapter<TagsViewHolder> implements PopupMenu.OnMenuItemClickListener {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<ServiceMetadata.Service> mServices;
        private int mRowIndex = -1;

        public ServicesAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Keeps the caller's list reference without copying it; the caller must notify the adapter
         * afterwards.
         */
        public void setData(List<ServiceMetadata.Service> services) {
            if (mServices != services) {
                mServices = services;
            }
        }

        public void setRowIndex(int index) {
            mRowIndex = index;
        }

        @Override
        public int getItemCount() {
            return mServices == null ? 0 : mServices.size();
        }

        @Override
        public int getItemViewType(int position) {
            // hasHeader and hasFooter both return false, so every position here resolves to type
            // 1.
            if (position == 0 && hasHeader())
                return 2;
            if (position == getItemCount() - 1 && hasFooter())
                return 3;
            return 1;
        }

        @Override
        public TagsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            int rowLayoutRes = -1;
            switch (viewType) {
                case 2:
                    break;
                case 3:
                    break;
                case 1:
                default:
                    rowLayoutRes = R.layout.item_services_grid;
                    break;
            }
            View view = mInflater.inflate(rowLayoutRes, parent, false);
            TagsViewHolder vh = new TagsViewHolder(view, viewType);
            return vh;
        }

        @Override
        public void onBindViewHolder(final TagsViewHolder vh, int pos) {

            if (vh.getType() == 2) {
                return;
            }
            if (vh.getType() == 3) {
                return;
            }

            // The position is shifted by one only when a header occupies position 0.
            final ServiceMetadata.Service service = mServices.get(pos + (hasHeader() ? -1 : 0));
            if (service == null) return;
            final Context context = vh.itemView.getContext();
            final String serviceId = service.getId();
            final String serviceName = service.getName();
            final String serviceIcon = !TextUtils.isEmpty(service.getLogo()) ? service.getLogo() : service.getIcon();
            // starred is captured at bind time. The button label and the toggle direction reflect
            // the state from the last bind until the reload rebinds the cell.
            final boolean starred = service.isStarred();

            vh.nameView.setText(serviceName);
            if ( !TextUtils.isEmpty(serviceIcon) && !StringsUtil.isURL(serviceIcon)) {
                int id = context.getResources().getIdentifier(serviceIcon, "drawable", context.getPackageName());
                if (id > 0) vh.photoView.setImageResource(id);
            } else {
                mImageLoader.loadImage(serviceIcon, vh.photoView);
            }

            // In a row layout, a click records this row and cell before starring or unstarring.
            // When the reload finishes, updateServicesList uses them to refresh just that cell. In
            // the grid, mRowIndex is -1, so the whole list refreshes.
            if (mType == 1 ||
                    mType == 2 ||
                    mType == 3) {
                vh.actionButton.setText(starred ? R.string.remove_service : R.string.action_add_service);
                vh.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mNotifyRow = mRowIndex;
                        mNotifyColumn = vh.getAdapterPosition();
                        new ServicesHelper(context).setServiceStarred(serviceId, !starred, true);

                        Snackbar.make(vh.photoView, getString(starred ? R.string.removed_service : R.string.action_added_service, serviceName), Snackbar.LENGTH_LONG).show();
                        reloadServiceMetadata();
                    }
                });

            } else {
                vh.actionButton.setText(R.string.open_service);
                vh.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallbacks.onServiceSelected(service, v, vh.photoView);
                    }
                });
            }

            // Tapping anywhere on the cell selects the service, the same as the open button. The
            // cell's photo is passed as the shared view.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onServiceSelected(service, v, vh.photoView);
                }
            });
        }

        private boolean hasHeader() {
            return false;
        }

        private boolean hasFooter() {
            return false;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    }

    /**
     * One row per grouping service; each row's holder owns an inner ServicesAdapter filled from
     * getServicesByTag. Stable ids are enabled, and the ids are the positions.
     */
    private class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<ServiceMetadata.Service> mServices = new ArrayList<>();
        private RecyclerView horizontalList;
        private final Context mContext;
        LayoutInflater mInflater;
        private boolean isHeaderTagsWeighted = false;

        public StoreAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setHasStableIds(true);
        }

        public void setItems(List<ServiceMetadata.Service> items) {
            mServices = items;
        }

        @Override
        public int getItemCount() {
            int count = mServices == null ? 0 : mServices.size();
            // With both flags false, the count is simply the list size, or 0 when the list is
            // null.
            if (hasHeader() && count > 0) count += 1;
            if (hasFooter() && mServices != null) count += 1;
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && hasHeader())
                return 2;
            if (position == getItemCount() - 1 && hasFooter())
                return 3;
            return 1;
        }

        @Override
        public ServicesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            int layoutRes = R.layout.list_item_services_row;
            switch (viewType) {
                case 2:
                    layoutRes = !isHeaderTagsWeighted ? R.layout.list_item_header_tags : R.layout.list_item_header_tags_weighted;
                    break;
                case 3:
                    layoutRes = R.layout.item_services_footer;
                    break;
                case 1:
                default:
                    layoutRes = R.layout.list_item_services_row;
                    break;
            }

            View view = mInflater.inflate(layoutRes, null);
            ServicesHolder vh = new ServicesHolder(view, viewType);
            return vh;
        }

        /**
         * Handles only a partial update whose first payload is an Integer, the cell position sent
         * by updateServicesList. Any other payload falls through to a full bind via super. For a
         * toggle in row 2 at cell 4, notifyItemChanged(2, 4) arrives here; the row's group is
         * reloaded and only inner cell 4 is refreshed.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List<Object> payloads) {

            final ServicesHolder vh = (ServicesHolder) holder;

            if (payloads == null || payloads.isEmpty() || !(payloads.get(0) instanceof Integer)) {
                super.onBindViewHolder(vh, position, payloads);
                return;
            }
            if (mServices == null) return;

            final String tagId = mServices.get(position).getId();
            vh.servicesAdapter.setRowIndex(position);
            vh.servicesAdapter.setData(mServiceMetadata.getServicesByTag(tagId));
            vh.servicesAdapter.notifyItemChanged((Integer) payloads.get(0));

            // Clears the recorded cell once it has been applied.
            mNotifyColumn = -1;
        }
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // Full bind: sets the row title, or "?" when the name is null, and loads the row's
            // group into its inner adapter along with its row index.
            final ServicesHolder vh = (ServicesHolder) holder;

            if (vh.getType() == 2) {
                return;
            }
            if (vh.getType() == 3) {
                return;
            }
            if (mServices == null) return;

            ServiceMetadata.Service service = mServices.get(position);
            String tagId = service.getId();
            String tag = service.getName();

            vh.nameView.setText(tag == null ? "?" : tag);
            vh.servicesAdapter.setRowIndex(position);
            vh.servicesAdapter.setData(mServiceMetadata.getServicesByTag(tagId));
            vh.servicesAdapter.notifyDataSetChanged();

            if (vh.targetView != null && vh.cardContainer != null) {
                vh.targetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vh.cardContainer.setVisibility(vh.cardContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
            }

            vh.targetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled((ServicesHolder)holder);
        }

        private boolean hasHeader() {
            return false;
        }

        private boolean hasFooter() {
            return false;
        }

        /**
         * Positions are the ids, so an item's id changes whenever rows are inserted or removed
         * before it.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Row holder: the header type finds only its container, and the footer type finds only a
         * text view. A normal row builds its own horizontal RecyclerView with a fresh
         * ServicesAdapter, so each row's strip is independent.
         */
        private class ServicesHolder extends RecyclerView.ViewHolder {
            protected View cardContainer;
            protected View targetView;
            protected View infoView;
            protected TextView abstractView;
            protected TextView nameView;
            protected ImageView photoView;
            private ServicesAdapter servicesAdapter;
            private int type;

            public ServicesHolder(View itemView, int type) {
                super(itemView);
                this.type = type;

                if (type == 2) {
                    cardContainer = itemView.findViewById(R.id.container);
                    return;
                }

                if (type == 3) {
                    nameView = (TextView) itemView.findViewById(android.support.v4.R.id.text);
                    return;
                }

                nameView = (TextView) itemView.findViewById(R.id.services_title);
                abstractView = (TextView) itemView.findViewById(R.id.services_about);
                targetView = itemView.findViewById(R.id.services_count);
                infoView = itemView.findViewById(R.id.right_content);
                photoView = (ImageView) itemView.findViewById(R.id.services_card);

                horizontalList = (RecyclerView) this.itemView.findViewById(R.id.horizontal_services_list);
                // A horizontal linear layout makes each row's services scroll sideways inside the
                // vertical list.
                horizontalList.setLayoutManager(new LinearLayoutManager(this.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                horizontalList.setNestedScrollingEnabled(false);

                servicesAdapter = new ServicesAdapter(this.itemView.getContext());
                horizontalList.setAdapter(servicesAdapter);
            }

            public int getType() {
                return type;
            }
        }
    }

    /**
     * Simple interface to receive callbacks from this Fragment.
     */
    public interface Callbacks {

        /**
         * Called from onAttach once the host has been checked.
         */
        public void onFragmentAttached(ServicesFragment fragment);

        /**
         * Called once, after the fragment view's first global layout pass.
         */
        public void onFragmentViewCreated(Fragment fragment);

        /**
         * view is the clicked view, either the cell or its open button; sharedView is the cell's
         * photo, for a shared-element transition.
         */
        public void onServiceSelected(ServiceMetadata.Service service, View view, View sharedView);
    }

    /**
     * Starts as a no-op implementation, so callback calls do nothing before onAttach installs the
     * host activity.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * A dummy implementation for the {@link Callbacks} interface. Used when this fragment is
     * not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onFragmentAttached(final ServicesFragment fragment) {
        }

        @Override
        public void onFragmentViewCreated(final Fragment fragment) {

        }

        @Override
        public void onServiceSelected(final ServiceMetadata.Service service, final View view, final View sharedView) {

        }
    };
}
