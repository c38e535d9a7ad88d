/*
 * Shows the assets offered under one service filter as a card list, fetched from a server for the
 * user's location and account. reloadFromArguments reads the filter, search text, index and URI
 * from an arguments bundle into fields, then starts a ContentLoader task that posts the request
 * off the main thread and parses the reply through DataHandler into mItems. When the task finishes
 * it sets the discount flag and calls updateService, which hands the list to ServiceAdapter. Tag
 * and service metadata arrive separately from two cursor loaders, and a change to the tags
 * provider reloads the tag metadata. The host activity must implement Callbacks; between detach
 * and the next attach a no-op implementation receives the events.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.AssetsHandler;
import com.peldedex.android.med.io.model.Asset;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.ui.widget.DividerItemDecoration;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.DialogHelper;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.ServicesHelper;
import com.peldedex.android.med.util.ThrottledContentObserver;
import com.turbomanage.httpclient.ParameterMap;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.StringsUtil.concat;
import static com.peldedex.android.med.util.StringsUtil.formatDouble;
import static com.peldedex.android.med.util.StringsUtil.formatText;
import static com.peldedex.android.med.util.StringsUtil.makeString;
import static com.peldedex.android.med.util.StringsUtil.replace;
import static com.peldedex.android.med.util.StringsUtil.toArray;
import static com.peldedex.android.med.util.StringsUtil.toList;

public class ServiceFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(ServiceFragment.class);

    private Service mFilter = null;
    private String mCurrentFilter;
    private int mCurrentFilterCategoryCount;
    private int mCurrentIndex;
    private String mCurrentType;

    private boolean mServiceDataIsFullReload = false;
    private ContentLoader mContentLoader;
    private Context mAppContext;

    private TagMetadata mTagMetadata = null;
    private ServiceMetadata mServiceMetadata = null;
    private Bundle mArguments;
    private String mSearchFilter;
    private ImageView mImageView;
    private TextView mTitleView;

    /**
     * Scrolls to the top before applying the new top padding, so that the first row starts below
     * the given clearance. The other three paddings are kept as they are. Does nothing while the
     * fragment is not added.
     */
    @Override
    public void setContentTopClearance(int clearance) {
        if (!isAdded()) return;

        mRecyclerView.scrollToPosition(0);
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(),
                clearance,
                mRecyclerView.getPaddingRight(),
                mRecyclerView.getPaddingBottom()
        );
    }

    @Override
    public void setIsScrolling(boolean isScrolling) {
        this.mIsScrolling = isScrolling;
    }

    // Fetches the assets for the current filter from the server.
    private class ContentLoader extends AsyncTask {
        /**
         * Belongs to one task instance, and reloadServiceData creates a new task for each fetch,
         * so every fetch starts with this flag false.
         */
        private boolean mFoundDiscounts;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request. Without a filter nothing is drawn, and
            // doInBackground also returns null.
            if (mFilter == null) return;

            // The logo image is shown only when the image view exists and the filter has a
            // non-empty logo. Otherwise the filter name, if it has one, goes into the title view.
            if (mImageView != null && !TextUtils.isEmpty(mFilter.logo)) {
                mImageView.setVisibility(View.VISIBLE);
                mImageLoader.loadImage((TextUtils.isEmpty(mFilter.logo)) ? mFilter.icon : mFilter.logo, mImageView);
            } else if (!TextUtils.isEmpty(mFilter.name))
                mTitleView.setText(mFilter.name);

            // The spinner shows only while the adapter has no rows yet, so a refresh over an
            // existing list keeps the list on screen.
            setRefreshing(mRecyclerAdapter == null || mRecyclerAdapter.mItems == null || mRecyclerAdapter.mItems.isEmpty());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread. The fragment may already be detached, in which case
            // getActivity() is null and the task returns null.
            Activity activity = getActivity();
            if (activity == null || mFilter == null) return null;
            try {
                // The request carries the service tag, latitude and longitude turned into strings
                // by concatenation, and the active account name and auth token. The q parameter is
                // added only for a non-empty search.
                ParameterMap parameters = new ParameterMap()
                        .add("service", mFilter.tag)
                        .add("lat", PrefUtils.getLatitude(activity) + "")
                        .add("lng", PrefUtils.getLongitude(activity) + "")
                        .add("user", AccountUtils.getActiveAccountName(activity))
                        .add("token", AccountUtils.getAuthToken(activity));
                if (!TextUtils.isEmpty(mSearchFilter))
                    parameters.add("q", mSearchFilter);
                LOGD(TAG, "https://backend.example/api/assets");
                String json = HttpUtil.doPost("https://backend.example/api/assets", parameters);
                // A null or empty reply falls through to return null, which leaves mItems and
                // mHasDiscounts as they were.
                if (!TextUtils.isEmpty(json)) {
                    DataHandler dh = new DataHandler(activity, new String[]{"assets"});
                    dh.applyData(new String[]{json}, "Thu, 1 January 2017 00:01:03 +3:00", false);
                    // The cast relies on DataHandler having built a handler for the "assets" key
                    // passed to its constructor.
                    AssetsHandler ah = (AssetsHandler) dh.getHandler("assets");
                    // mItems is written here on the worker thread. It is read on the main thread
                    // only after onPostExecute runs, by updateService.
                    mItems = ah.getAssets();
                    // The filter's tags are appended to each asset's tags. An asset with no tags
                    // is given the filter's list object itself rather than a new list.
                    if (mItems != null && mFilter != null && mFilter.tags != null)
                        for (Asset asset : mItems)
                            asset.tags = asset.tags == null ? mFilter.tags : concat(asset.tags, mFilter.tags);
                    // This task's flag is set as soon as one asset has an active discount.
                    // onPostExecute copies it to the field that decides whether the adapter shows
                    // the header row.
                    if (mItems != null)
                        for (Asset asset : mItems)
                            if (asset.discount != null && asset.discount.active) {
                                mFoundDiscounts = true;
                                break;
                            }

                    // The empty string marks success. It is non-null, so onPostExecute takes the
                    // new discount flag, and it is empty, so no snackbar is shown.
                    return "";
                }
            } catch (Exception e) {
                // Any failure, including a parse error or a failed cast, is logged and turned into
                // a null result.
                LOGE(TAG, e.toString(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object data) {
            // The fragment may have been removed while the request was running, so nothing is
            // touched then.
            if (!isAdded() || getActivity() == null) return;

            // The fragment's setRefreshing only changes the loading view when the activity reports
            // that it is not refreshing. While the activity indicator is still on at this point,
            // the loading view is hidden later by updateService or showEmptyView, which run after
            // the activity has been cleared.
            setRefreshing(false);
            ((BaseActivity) getActivity()).setRefreshing(false);
            // Only a successful fetch replaces the flag. A failed one keeps the header state from
            // the previous fetch.
            if (data != null) mHasDiscounts = mFoundDiscounts;

            // With no discount header, the divider decoration is replaced by one built with false
            // as its last argument. The change is posted to mHandler, so it runs after
            // updateService below has already set the items.
            if (!mHasDiscounts)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The old decorator is removed before the new one is added, so the two do
                        // not stack their offsets.
                        mRecyclerView.removeItemDecoration(mItemDecorator);
                        mItemDecorator = new DividerItemDecoration(getActivity(), 1,
                                getResources().getDimensionPixelSize(R.dimen.content_padding_half) +
                                        getResources().getDimensionPixelSize(R.dimen.card_margins),
                                false);
                        mRecyclerView.addItemDecoration(mItemDecorator);

                    }
                });

            updateService();

            if (data != null && !TextUtils.isEmpty(data.toString())) {
                Snackbar.make(
                        getActivity().findViewById(R.id.root),
                        data.toString(),
                        Snackbar.LENGTH_LONG).show();
                mEmptyView.setText(data.toString());
            }
        }
    }

    /**
     * Both observers are created and registered in onAttach and unregistered in onDetach.
     */
    private ThrottledContentObserver mTagsObserver;
    private ThrottledContentObserver mServicesObserver;
    /**
     * Set in onPause so that onResume reloads only after a real pause, not on the first resume
     * after creation.
     */
    private boolean mWasPaused = false;
    private ImageLoader mImageLoader;
    private int mDefaultTrxColor;

    /**
     * Clears the activity's tag metadata with null first. It then restarts the tags loader, whose
     * result reaches the activity again in onLoadFinished.
     */
    private void onTagsContentChanged() {
        LOGD(TAG, "ThrottledContentObserver fired (tags). Content changed.");
        if (!isAdded()) {
            LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
            return;
        }
        mCallbacks.onTagMetadataLoaded(null);
        LOGD(TAG, "Requesting tags cursor reload as a result of ContentObserver firing.");
        reloadTagMetadata();
    }

    private void onServiceContentChanged() {
        LOGD(TAG, "ThrottledContentObserver fired (services). Content changed.");
        if (!isAdded()) {
            LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
            return;
        }
        LOGD(TAG, "Requesting services cursor reload as a result of ContentObserver firing.");
    }

    private void reloadTagMetadata() {
        if (!isAdded()) return;
        // restartLoader drops any existing loader with this id and builds a new one through
        // onCreateLoader, so the cursor is queried again even when it has already loaded once.
        getLoaderManager().restartLoader(TagsQuery._TOKEN, null, this);
    }

    private void reloadServiceMetadata() {
        if (!isAdded()) return;
        getLoaderManager().restartLoader(ServicesQuery._TOKEN, null, this);
    }

    /**
     * The running task is cancelled before a new one starts. A cancelled AsyncTask never gets
     * onPostExecute, so only the newest request updates the list. The fullRebuild flag is read and
     * then reset to false by updateService.
     */
    private void reloadServiceData(boolean fullRebuild) {
        if (!isAdded()) return;
        LOGD(TAG, mCurrentIndex + ". Reloading service data: " +
                (fullRebuild ? "FULL RELOAD" : "light refresh"));
        mServiceDataIsFullReload = fullRebuild;
        if (mContentLoader != null)
            mContentLoader.cancel(true);
        mContentLoader = new ContentLoader();
        mContentLoader.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        LOGD(TAG, "onResume..");
        // The first resume does nothing here. The initial data comes through reloadFromArguments.
        if (mWasPaused) {
            mWasPaused = false;
            LOGD(TAG, "Reloading data as a result of onResume");
            // Pending throttled callbacks are dropped because the three reloads below already
            // cover what they would trigger.
            mTagsObserver.cancelPendingCallback();
            mServicesObserver.cancelPendingCallback();
            mServiceDataIsFullReload = false;
            reloadTagMetadata();
            reloadServiceMetadata();
            reloadServiceData(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * These loader ids tell the two cursor loaders apart in onCreateLoader and onLoadFinished, so
     * the two values must differ.
     */
    interface TagsQuery {
        int _TOKEN = 0x202;
    }

    interface ServicesQuery {
        int _TOKEN = 0x203;
    }

    /**
     * Short date and time formats. onCreate switches both to the user's display time zone.
     */
    private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Handles two things: runnables posted from onPostExecute, and message 1, whose obj is a
     * search string. That message is turned into a search intent and then into arguments, and the
     * one-argument reloadFromArguments runs it as a full reload.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String search = (String) msg.obj;
                reloadFromArguments(BaseActivity.intentToFragmentArguments(new Intent(Intent.ACTION_SEARCH,
                        WalletContract.Trxs.buildSearchUri(getActivity(), search))));
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ServiceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null check keeps an existing loader if onCreate runs again on the same instance.
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }

        mDefaultTrxColor = ContextCompat.getColor(getActivity(), R.color.default_trx_color);

        TimeZone displayTimeZone = PrefUtils.getDisplayTimeZone(getActivity());
        mDateFormat.setTimeZone(displayTimeZone);
        mTimeFormat.setTimeZone(displayTimeZone);

        // Restores the same fields that reloadFromArguments fills, from the saved arguments
        // bundle. The keys must stay in step with those read there. No fetch starts here.
        if (savedInstanceState != null) {
            mArguments = savedInstanceState.getParcelable("arguments");
            if (mArguments != null) {
                mCurrentUri = mArguments.getParcelable("_uri");
                mFilter = mArguments.getParcelable("STATE_FILTER");
                mCurrentFilter = (mFilter == null) ? "" : mFilter.tag;
                mCurrentFilterCategoryCount = mArguments.getInt("STATE_FILTER_CATEGORIES");
                mCurrentType = mArguments.getString("ACCOUNT");
                mCurrentIndex = mArguments.getInt("index", 0);
                mSearchFilter = mArguments.getString("STATE_SEARCH");
            }
        }
    }

    private Uri mCurrentUri;

    /**
     * True only when the current URI equals the all-transactions URI, which is also the default
     * that reloadFromArguments sets when no "_uri" argument is given.
     */
    private boolean useExpandedMode() {
        return WalletContract.Trxs.buildTrxUri(getActivity()).equals(mCurrentUri);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAppContext = getActivity().getApplicationContext();
    }

    private ViewGroup mContainer;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ServiceAdapter mRecyclerAdapter;
    private ArrayList<Asset> mItems;
    private TextView mEmptyView;
    private View mLoadingView;
    private boolean mHasDiscounts;
    private DividerItemDecoration mItemDecorator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.service_fragment, container, false);
        mContainer = (ViewGroup) root.findViewById(android.support.design.R.id.container);
        mImageView = (ImageView) root.findViewById(R.id.image);
        mTitleView = (TextView) root.findViewById(R.id.title);
        // The list must exist before onViewStateRestored runs, because that method restores scroll
        // state into its layout manager.
        initRecyclerView(root);
        mEmptyView = (TextView) root.findViewById(R.id.empty);

        mLoadingView = root.findViewById(R.id.loading);
        return root;
    }

    private void initRecyclerView(ViewGroup root) {
        // use a grid layout with just one column
        mLayoutManager = new NpaStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        // The divider gap is half the content padding plus the card margin; for example, 8 px and
        // 4 px give 12 px. This first decorator is built with true, and onPostExecute replaces it
        // when there are no discounts.
        mItemDecorator = new DividerItemDecoration(getActivity(), 1,
                getResources().getDimensionPixelSize(R.dimen.content_padding_half) +
                        getResources().getDimensionPixelSize(R.dimen.card_margins),
                true);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(mItemDecorator);
        // With nested scrolling disabled, the list does not pass its scroll events to a
        // nested-scrolling parent.
        mRecyclerView.setNestedScrollingEnabled(false);

        // The adapter starts with no items, so it reports zero rows until updateService calls
        // setItems.
        mRecyclerAdapter = new ServiceAdapter(getActivity());
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCallbacks = (Callbacks) getActivity();

        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            // A one-shot listener: on the first global layout it removes itself and tells the
            // activity that the view is laid out. Before API 16 the removal method had the older
            // name, which is why there are two branches.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (vto.isAlive()) vto.removeOnGlobalLayoutListener(this);
                    } else {
                        if (vto.isAlive()) vto.removeGlobalOnLayoutListener(this);
                    }
                    mCallbacks.onFragmentViewCreated(ServiceFragment.this);
                }
            });
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the layout manager state saved under "recycler" in onSaveInstanceState,
            // which brings back the scroll position.
            Parcelable state = savedInstanceState.getParcelable("recycler");
            mRecyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    @Override
    protected void reloadFromArguments(Bundle arguments) {
        // The one-argument form always asks for a full reload.
        super.reloadFromArguments(arguments);
        reloadFromArguments(arguments, true /* fullReload */);
    }

    @Override
    protected void reloadFromArguments(Bundle arguments, boolean fullReload) {
        if (getActivity() == null) return;
        // Load data from arguments
        arguments = arguments == null ? new Bundle() : (Bundle) arguments.clone();
        mArguments = arguments;
        mFilter = arguments.getParcelable("STATE_FILTER");
        mCurrentFilter = (mFilter == null) ? "" : mFilter.tag;
        mCurrentFilterCategoryCount = arguments.getInt("STATE_FILTER_CATEGORIES");
        mCurrentIndex = arguments.getInt("index", 0);
        mSearchFilter = arguments.getString("STATE_SEARCH");
        LOGD(TAG, "ServiceFragment " + mCurrentIndex + " reloading from arguments: " + arguments.toString());
        mCurrentType = arguments.getString("ACCOUNT");
        mCurrentUri = arguments.getParcelable("_uri");
        // The default URI is written back into mArguments so that saved state carries it.
        if (mCurrentUri == null) {
            LOGD(TAG, "ServiceFragment did not get a URL, defaulting to all trxs.");
            mCurrentUri = WalletContract.Trxs.buildTrxUri(getActivity());
            arguments.putParcelable("_uri", mCurrentUri);
        }
        LOGD(TAG, "ServiceFragment reloading, uri=" + mCurrentUri + ", expanded=" + useExpandedMode());
        // The asset fetch runs on every reload, while each metadata loader restarts only until its
        // first result has arrived.
        reloadServiceData(fullReload);
        if (mTagMetadata == null) reloadTagMetadata();
        if (mServiceMetadata == null) reloadServiceMetadata();
    }

    /**
     * Leaves the views alone while the host activity shows its own refresh indicator. Turning
     * refresh on hides the empty view first. The cast requires the host to be a BaseActivity.
     */
    public void setRefreshing(boolean refreshing) {
        if (!((BaseActivity) getActivity()).isRefreshing()) {
            if (refreshing) hideEmptyView();

            if (mLoadingView != null)
                mLoadingView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host cannot receive the callbacks below.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mAppContext = activity.getApplicationContext();
        mCallbacks = (Callbacks) activity;
        mCallbacks.onFragmentAttached(this);
        // Creates an unexecuted task so that mContentLoader is never null when reloadServiceData
        // first cancels it.
        mContentLoader = new ContentLoader();

        mTagsObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            @Override
            public void onThrottledContentObserverFired() {
                ServiceFragment.this.onTagsContentChanged();
            }
        });

        mServicesObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            @Override
            public void onThrottledContentObserverFired() {
                ServiceFragment.this.onServiceContentChanged();
            }
        });
        // The true argument also fires for changes to URIs beneath the registered ones.
        activity.getContentResolver().registerContentObserver(WalletContract.Tags.CONTENT_URI, true, mTagsObserver);
        activity.getContentResolver().registerContentObserver(WalletContract.Services.buildServiceUri(getActivity(), true), true, mServicesObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getActivity() instanceof Callbacks) ((Callbacks) getActivity()).onFragmentDetached(this);
        // From here on, late task or loader results reach the no-op callbacks instead of the old
        // activity.
        mCallbacks = sDummyCallbacks;

        getActivity().getContentResolver().unregisterContentObserver(mTagsObserver);
        getActivity().getContentResolver().unregisterContentObserver(mServicesObserver);
    }

    @Override
    public void animateReload() {
        if (mRecyclerView == null) return;

        // Fades the list in from fully transparent to opaque over 250 ms with a decelerating
        // curve. A view animation started through animate() runs without an explicit start call.
        mRecyclerView.setAlpha(0.0f);
        mRecyclerView.animate()
                .alpha(1.0f)
                .setDuration(250L)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Events the host activity receives: attach and detach of this fragment, newly loaded tag
     * metadata, the first layout of the view, and a tapped asset together with the view holding
     * its photo.
     */
    public interface Callbacks {
        public void onFragmentAttached(ServiceFragment f);

        public void onFragmentDetached(ServiceFragment f);

        public void onTagMetadataLoaded(TagMetadata tags);

        public void onFragmentViewCreated(Fragment f);

        void onAssetSelected(Asset asset, View photoView);

    }

    /**
     * A no-op implementation used before attach and after detach, so that mCallbacks is never
     * null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFragmentAttached(ServiceFragment f) {
        }

        @Override
        public void onFragmentDetached(ServiceFragment f) {
        }

        @Override
        public void onTagMetadataLoaded(TagMetadata tags) {
        }

        @Override
        public void onFragmentViewCreated(Fragment f) {
        }

        @Override
        public void onAssetSelected(Asset asset, View photoView) {
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the arguments and the list's layout state are saved. The asset list itself is
        // fetched again after recreation.
        outState.putParcelable("arguments", mArguments);
        if (mRecyclerView != null)
            outState.putParcelable("recycler", mRecyclerView.getLayoutManager().onSaveInstanceState());
    }

    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        LOGD(TAG, "onCreateLoader, id=" + id + ", data=" + data);
        CursorLoader loader = null;
        if (id == TagsQuery._TOKEN) {
            LOGD(TAG, "Creating id metadata loader");
            loader = TagMetadata.createCursorLoader(getActivity());
        } else if (id == ServicesQuery._TOKEN) {
            LOGD(TAG, "Creating service metadata loader");
            loader = ServiceMetadata.createCursorLoader(getActivity());
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the previous metadata in place.
        if (getActivity() == null || data == null || !isAdded()) {
            return;
        }

        int id = loader.getId();
        LOGD(TAG, mCurrentIndex + ". Loader finished: " +
                (id == TagsQuery._TOKEN ? "tags" :
                        id == ServicesQuery._TOKEN ? "services" : "unknown"));

        if (id == TagsQuery._TOKEN) {
            // The loader owns the cursor and closes it itself. TagMetadata and
            // ServiceMetadata must read everything they need in their constructors.
            mTagMetadata = new TagMetadata(data);

            mCallbacks.onTagMetadataLoaded(mTagMetadata);
        } else if (id == ServicesQuery._TOKEN) {
            mServiceMetadata = new ServiceMetadata(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * With no list yet, or with an empty list, the empty view is shown. Otherwise the adapter gets
     * the same list object and every row is rebound, because notifyDataSetChanged reports no finer
     * changes. The reload flag is then reset.
     */
    private void updateService() {
        if (getActivity() == null) return;
        if (mItems == null) {
            LOGD(TAG, mCurrentIndex + ". updateService: not ready yet... no cursor.");
            showEmptyView();
            return;
        }

        int count = mItems.size();
        LOGD(TAG, mCurrentIndex + ". WidgetsFragment updating... " +
                (mServiceDataIsFullReload ? "(FULL RELOAD)" : "(Light refresh) "));

        setRefreshing(false);
        if (count == 0)
            showEmptyView();
        else hideEmptyView();

        boolean full = mServiceDataIsFullReload;
        mRecyclerAdapter.setItems(mItems);

        mRecyclerAdapter.notifyDataSetChanged();
        mServiceDataIsFullReload = false;
    }

    /**
     * Hides both the empty view and the loading view.
     */
    private void hideEmptyView() {
        if (!isAdded()) {
            return;
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mLoadingView != null)
            mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Resets the text to the standard empty message each time, replacing any message set earlier,
     * and hides the loading view.
     */
    private void showEmptyView() {
        if (!isAdded()) {
            return;
        }
        if (mEmptyView != null) {
            mEmptyView.setText(R.string.empty_services);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        if (mLoadingView != null)
            mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public boolean canRecyclerViewScrollUp() {
        return false;
    }

    /**
     * A single-span vertical layout manager used instead of the plain one for the two overrides
     * below.
     */
    private static class NpaStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

        public NpaStaggeredGridLayoutManager(int spanCount, int orientation) {
            super(spanCount, orientation);
        }

        /**
         * Disable predictive animations.
         */
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // swallow IndexOutOfBoundsException thrown during layout
            try {
                // After a caught exception the layout pass simply ends and the exception is logged
                // instead of thrown.
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                LogUtils.LOGE("probe", "meet a IOOBE in RecyclerView", e);
            }
        }
    }

    private class ServiceAdapter extends RecyclerView.Adapter<ServiceViewHolder> implements PopupMenu.OnMenuItemClickListener {
        /**
         * Shadows the fragment's mItems. Inside the adapter, the name refers to this field, which
         * setItems fills with the same list object.
         */
        ArrayList<Asset> mItems;
        private String mId;
        private String mName;
        private String mUrl;
        private boolean mDataValid;
        /**
         * Never changed from false in this class, so the header uses item_discount and its cards
         * get wrap-content width with no weight.
         */
        private boolean isHeaderTagsWeighted = false;
        LayoutInflater mInflater;
        private final Context mContext;
        private final ImageLoader mImageLoader;

        public ServiceAdapter(Activity context) {
            this.mContext = context;
            mImageLoader = new ImageLoader(context, -1);
            mInflater = LayoutInflater.from(mContext);
        }

        public void setItems(ArrayList<Asset> items) {
            mItems = items;
            mDataValid = items != null;
        }

        @Override
        public int getItemCount() {
            // The header is counted only when there is at least one asset, and hasFooter is false.
            // For example, three assets with a discount give 4 rows, and no assets give 0.
            int size = mItems == null ? 0 : mItems.size();
            if (hasHeader() && size > 0) size++;
            if (hasFooter() && mItems != null) size++;
            return size;
        }

        @Override
        public long getItemId(int i) {
            // Ids are just the row positions. RecyclerView only uses them when stable ids are
            // switched on.
            return mDataValid && mItems != null ? i : 0;
        }

        // The header lists the active discounts.
        private boolean hasHeader() {
            return mHasDiscounts;
        }

        private boolean hasFooter() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // View types: 2 is the discount header at position 0, 3 is the footer at the last
            // position, and 1 is an asset row.
            if (position == 0 && hasHeader()) return 2;
            if (position == getItemCount() - 1 && hasFooter()) return 3;
            return 1;
        }

        @Override
        public ServiceViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            int layoutId;

            switch (viewType) {
                case 2: {
                    layoutId = !isHeaderTagsWeighted ? R.layout.item_discount : R.layout.item_card_weighted;
                    break;
                }
                case 3: {
                    layoutId = R.layout.listitem_loadmore;
                    break;
                }
                default: {
                    layoutId = R.layout.item_service;
                    break;
                }
            }
            View v = mInflater.inflate(layoutId, null);
            ServiceViewHolder holder = new ServiceViewHolder(v, viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ServiceViewHolder holder, int position) {
            // The header is rebuilt on each bind. Clearing the container first stops cards from
            // piling up when the row is rebound. Each asset with an active discount adds a card
            // that opens that asset when tapped.
            if (holder.getType() == 2) {
                try {
                    ((ViewGroup) holder.cardContainer).removeAllViews();
                    boolean visible = false;
                    if (mItems != null)
                        for (final Asset asset : mItems) {
                            if (asset.discount != null && asset.discount.active) {
                                visible = true;
                                View container = LayoutInflater.from(holder.cardContainer.getContext())
                                        .inflate(R.layout.item_card, null);

                                final TextView textView = (TextView) container.findViewById(R.id.discount_title);
                                final TextView textView2 = (TextView) container.findViewById(android.support.v4.R.id.text2);
                                final ImageView image = (ImageView) container.findViewById(R.id.pther_photo);
                                textView.setText(asset.discount.description);
                                textView2.setText(asset.name);

                                if (image != null && !TextUtils.isEmpty(asset.discount.image))
                                    mImageLoader.loadImage(asset.discount.image, image, true);

                                container.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mCallbacks.onAssetSelected(asset, image);
                                    }
                                });

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        isHeaderTagsWeighted ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        isHeaderTagsWeighted ? 1f : 0);
                                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.discount_card_margin);
                                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.discount_card_margin);
                                ((ViewGroup) holder.cardContainer).addView(container, params);
                            }
                        }
                    // When no asset has an active discount, the header row stays counted but is
                    // hidden.
                    holder.itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    LOGE(TAG, e.getMessage(), e);
                }
                return;
            } else if (holder.getType() == 3) {
                holder.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<TagMetadata.Tag> accountType = mTagMetadata.getTagsInCategory("ACCOUNT");
                        List<String> items = new ArrayList<String>();
                        for (TagMetadata.Tag tag : accountType) items.add(tag.getId());
                        Intent intent = new Intent(getActivity(), WidgetsActivity.class);
                        intent.putExtra("Account", items.isEmpty() ? mCurrentType :
                                makeString(toArray(items)));
                        intent.putExtra("Index", mCurrentIndex);
                        getActivity().startActivityForResult(intent, 5001);
                        getActivity().finish();
                    }
                });
                return;
            } else if (mItems == null) return;

            // With a header, positions shift by one: position 1 shows mItems[0].
            final Asset asset = mItems.get(position + (hasHeader() ? -1 : 0));
            final String id = asset.id;
            final String name = asset.name;
            final String photoUrl = asset.image;
            final View photoView = holder.photoView;
            holder.nameView.setText(name == null ? "?" : name);

            if (asset.distance > 0)
                holder.distanceView.setText(getString(R.string.format_distance, formatDouble(asset.distance)));

            if (asset.discount != null && asset.discount.active) {
                holder.discountView.setText(getString(R.string.format_discount, formatText(asset.discount.amount) + "%"));
                holder.discountView.setVisibility(View.VISIBLE);
            } else holder.discountView.setVisibility(View.GONE);
            // The stored rating is halved for the bar, so a rating of 7 shows 3.5.
            holder.ratingBar.setRating(asset.rating / 2.0f);

            if (holder.photoView != null) {
                holder.photoView.setVisibility(View.VISIBLE);
                // The transition name is unique per asset id, matching the photo view passed to
                // onAssetSelected for shared-element transitions.
                ViewCompat.setTransitionName(holder.photoView, "photo_" + id);
            }

            if (photoView != null && !TextUtils.isEmpty(photoUrl)) {
                photoView.setVisibility(View.VISIBLE);
                mImageLoader.loadImage(photoUrl, holder.photoView);
            }

            if (holder.payButton != null)
                holder.payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Service temp = new Service();
                        // The tag is built from the asset name in upper case, with spaces turned
                        // into underscores: "Blood Test" becomes "SERVICE_BLOOD_TEST". The click
                        // needs mFilter to be non-null; a missing name gives an empty suffix.
                        temp.tag = "SERVICE_" + replace((asset.name == null ? "" : asset.name).toUpperCase(), " ", "_");
                        temp.name = asset.name;
                        temp.category = "SERVICE";
                        temp.icon = mFilter.icon;
                        temp.logo = TextUtils.isEmpty(asset.image) ? mFilter.logo : asset.image;
                        // Reuses the filter's tags when the generated tag matches the filter's own
                        // tag. Otherwise the tags are "CATEGORY_FREQUENT" plus the filter tag.
                        temp.tags = temp.tag.equals(mFilter.tag) ? mFilter.tags :
                                toList(new String[]{"CATEGORY_FREQUENT", mFilter.tag}, true);
                        temp.tagsString = temp.makeTagsList();
                        // Discount and counter come from the filter, not from the asset.
                        temp.discount = mFilter.discount;
                        temp.counter = mFilter.counter;

                        DialogHelper.showAmountDialog(getActivity(), mFilter, temp,
                                asset, false, null);

                    }
                });

            if (holder.actions != null) {
                holder.actions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == android.support.v4.R.id.actions) {
                            // The row's id and name were stored as view tags at bind time, so the
                            // popup acts on the row that was tapped. They are copied into adapter
                            // fields that onMenuItemClick reads.
                            mId = (String) view.getTag(R.id.btn_favorite);
                            mName = (String) view.getTag(R.id.name);
                            mUrl = (String) view.getTag(R.id.url);
                            PopupMenu popupMenu = new PopupMenu(mContext, view);
                            popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(ServiceAdapter.this);
                            popupMenu.show();
                        }

                    }
                });
                holder.actions.setTag(R.id.btn_favorite, id);
                holder.actions.setTag(R.id.name, name);
                // The url tag is always set to null, so sharing receives a null URL.
                holder.actions.setTag(R.id.url, null);

            }

            if (holder.targetView != null && holder.cardContainer != null)
                holder.targetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int visibility = holder.cardContainer.getVisibility();
                        holder.cardContainer.setVisibility(visibility == View.VISIBLE ? View.GONE
                                : View.VISIBLE);
                    }
                });

            final View finalPhotoView = holder.photoView;
            // Tapping the row reports the asset and its photo view to the host activity.
            if (holder.targetView != null)
                holder.targetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallbacks.onAssetSelected(asset, finalPhotoView);
                    }
                });

        }

        @Override
        public void onViewRecycled(ServiceViewHolder holder) {
            super.onViewRecycled(holder);
        }

        /**
         * Uses the name and URL captured when the popup opened. Returns true for the delete,
         * unfavorite and share items, and false for any other item.
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            ServicesHelper servicesHelper = new ServicesHelper(getActivity());
            switch (menuItem.getItemId()) {
                case R.id.menu_delete: {
                    Snackbar.make(getActivity().findViewById(R.id.root), mName + " deleted.",
                            Snackbar.LENGTH_LONG).show();
                }
                return true;
                case R.id.menu_unfavorite: {
                }
                return true;
                case R.id.menu_share: {
                    servicesHelper.shareService(getActivity(), R.string.format_share, "#SwiftPay", mName, mUrl);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Looks up only the views its type needs: the header gets cardContainer, the footer gets
     * nameView, and asset rows get the rest. The fields a type does not use stay null, so binding
     * must branch on getType() before touching them.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        private int type;

        public ServiceViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
            if (type == 2) {
                cardContainer = itemView.findViewById(android.support.design.R.id.container);
                return;
            }
            if (type == 3) {
                nameView = (TextView) itemView.findViewById(android.support.v4.R.id.text);
                return;
            }
            nameView = (TextView) itemView.findViewById(android.support.v4.R.id.title);
            abstractView = (TextView) itemView.findViewById(R.id.summary);
            distanceView = (TextView) itemView.findViewById(R.id.distance);
            discountView = (TextView) itemView.findViewById(R.id.timer);
            targetView = itemView.findViewById(R.id.holder);
            payButton = (Button) itemView.findViewById(R.id.button_button);
            actions = itemView.findViewById(android.support.v4.R.id.actions);
            photoView = (ImageView) itemView.findViewById(R.id.pther_photo);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rate_envelope);
            detailsContainer = (ViewGroup) itemView.findViewById(R.id.back_container);
        }

        protected View cardContainer;
        protected TextView nameView;
        protected TextView abstractView;
        protected TextView distanceView;
        protected TextView discountView;
        protected View targetView;
        protected Button payButton;
        protected View actions;
        protected ImageView photoView;
        protected RatingBar ratingBar;
        protected ViewGroup detailsContainer;

        public int getType() {
            return type;
        }
    }

}
