/*
 * Shows the wallet's report cards in a grid. Each row of the reports table becomes a card, and
 * createWidget builds that card's body: a balance figure, a line or pie chart, a category or
 * service strip, mode totals, or a list of the latest transactions. Loading runs through the
 * LoaderManager in a chain. Tag metadata (id 514) and service metadata (id 515) load first. The
 * service result starts the reports query (id 261). Binding each card then starts a loader whose
 * id is the card's adapter position, and that loader's cursor lands in mCursors and rebinds the
 * position. The shared mArguments bundle carries account, filter, period and the current card's
 * type and interval from createWidget into onCreateLoader. Content observers and a resume after a
 * pause clear the caches and rerun the chain. The host activity must implement Callbacks.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.io.model.Widget;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagFilterHolder;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.ui.widget.DividerItemDecoration;
import com.peldedex.android.med.util.CurrencyUtils;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.ReportsHelper;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.ThrottledContentObserver;
import com.peldedex.android.med.util.TimeUtils;
import com.peldedex.android.med.util.TrxsHelper;
import com.peldedex.android.med.util.UIUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
import lecho.lib.hellocharts.formatter.SimplePieChartValueFormatter;
import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.LOGI;

/**
 * Widgets grid fragment
 */
public class ReportsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(ReportsFragment.class);

    private RecyclerView mRecyclerView;
    private WidgetsAdapter mRecyclerAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView mEmptyView;
    private View mLoadingView;
    private TextView mEmptyMore;

    private ImageLoader mImageLoader;

    private Context mAppContext;

    /**
     * Cursor of the latest-records card, delivered for the loader whose id equals mTrxsQueryToken.
     * It is kept so a newer result for that token can close the one it replaces.
     */
    private Cursor mTrxsCursor;
    /**
     * Reports table cursor from loader 261. The grid shows one card per row plus a trailing
     * footer.
     */
    private Cursor mWidgetsCursor;
    /**
     * Result of the search loader 260. It is closed when a different cursor replaces it.
     */
    private Cursor mSearchCursor;
    private boolean mIsSearchCursor;
    /**
     * Set by reloadWidgets and consumed by updateWidgets, which drops the cached card bodies when
     * it is true. It is reset to false at the end of each update, so it covers one update only.
     */
    private boolean mWidgetsDataIsFullReload = false;
    /**
     * Card cursors keyed by loader id, which for cards is the adapter position. createWidget reads
     * them back by that same position. onLoadFinished closes a cursor it replaces, and clearAll
     * closes and empties the map.
     */
    private SparseArray<Cursor> mCursors = new SparseArray<>();
    /**
     * Built card bodies keyed by adapter position. They are held weakly so views off screen can be
     * collected; a cleared reference just makes the next bind build the body again through
     * createWidget.
     */
    private SparseArray<WeakReference<View>> mWidgets = new SparseArray<>();

    /**
     * Loader id of the latest-records card, or 260 when the arguments carry a search URI. Card
     * positions share this id space with the fixed ids 260, 261, 514 and 515.
     */
    private int mTrxsQueryToken = -1;
    private ViewGroup mContainer;
    /**
     * Working copy of the fragment arguments. createWidget writes "type" and "interval" into it
     * before starting a card loader, and onCreateLoader reads them back. Its contents at the
     * moment a loader starts therefore decide that loader's query.
     */
    private Bundle mArguments;
    private Uri mCurrentUri;

    /**
     * Index from the "index" argument, default 0. It appears in log lines and is passed to the
     * widgets screen by the footer link.
     */
    private int mCurrentIndex;
    /**
     * Timestamp from the "period" argument. Above zero, it makes getTrxsSelection bound
     * transaction queries to the preference interval that contains it.
     */
    private long mCurrentPeriod;

    /**
     * Account tag from "ACCOUNT". Unless it equals the account_all string, every query built here
     * adds a LIKE filter on it. Several helpers fill it from mArguments when it is still null.
     */
    private String mCurrentType;
    /**
     * Comma-separated tag filter from "STATE_FILTER". It narrows the category query and changes
     * which rows count in getBalance and in the line chart sums.
     */
    private String mCurrentFilter;
    private int mCurrentFilterCategoryCount;
    private int mDefaultTrxColor;
    /**
     * Null until loaders 514 and 515 deliver. reloadFromArguments only starts those loaders while
     * the matching field is still null.
     */
    private TagMetadata mTagMetadata = null;
    private ServiceMetadata mServiceMetadata = null;
    /**
     * True when the tag metadata holds at least one SUB_TOPIC tag; recomputed on every tag
     * metadata load.
     */
    private boolean hasTopics = false;

    /**
     * Lets onResume tell a return from a pause apart from the first resume, so only a return
     * reloads data.
     */
    private boolean mWasPaused = false;

    /**
     * Short date and time formats for the default locale. onCreate sets both to the display time
     * zone from preferences.
     */
    private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Handler that runs a search for the query passed in the message.
     */
    private Handler mHandler = new Handler() {
        // The no-argument Handler constructor binds to the looper of the thread that creates the
        // fragment. updateWidgets also posts its delayed adapter swap on this handler.
        @Override
        public void handleMessage(final Message msg) {
            // Only a message with what 1 carries a query, as a String in obj. The query becomes a
            // search URI inside an ACTION_SEARCH intent, is converted to fragment arguments, and
            // runs through reloadFromArguments as a full reload.
            if (msg.what == 1) {
                final String query = (String) msg.obj;

                // make the search now
                reloadFromArguments(
                        BaseActivity.intentToFragmentArguments(
                                new Intent(Intent.ACTION_SEARCH,
                                        WalletContract.Trxs.buildSearchUri(getActivity(), query))));
            }
        }
    };

    /**
     * Starts as the no-op set, so calls made before attach or after detach do nothing. onAttach
     * and onViewCreated switch it to the host activity.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Throttled content observers for trxs, tags and widgets.
     */
    private ThrottledContentObserver mTrxsObserver;
    /**
     * Created and registered in onAttach and unregistered in onDetach. Throttling collapses a
     * burst of provider notifications into one call of the matching content-changed method;
     * onResume cancels calls still pending.
     */
    private ThrottledContentObserver mTagsObserver;
    private ThrottledContentObserver mWidgetsObserver;

    /**
     * Registered on the default shared preferences in onAttach and removed in onDetach. It returns
     * at once while the fragment is not added.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                    if (!isAdded()) {
                        return;
                    }

                    if (!"pref_local_times".equals(key)) {
                        final Cursor c = mWidgetsCursor;
                    }
                }
            };

    /**
     * Called from {@link ThrottledContentObserver} callback.
     */
    private void onTrxsContentChanged() {
        if (!isAdded()) {
            return;
        }

        LOGD(TAG, "ThrottledContentObserver fired (trxs). Content changed.");

        // Restart the loaders.
        if (!isAdded()) {
            LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
            return;
        }

        // clearAll closes the card cursors and drops the cached bodies. The rebind that follows
        // reloadWidgets then finds neither and has createWidget restart every card's loader with
        // fresh data.
        clearAll();

        // reload the trxs data
        LOGD(TAG, "Requesting trxs cursor reload as a result of ContentObserver firing.");
        // createWidget leaves the type of the last card it built in mArguments. Putting
        // REPORT_LAST_RECORDS back makes onCreateLoader build the transaction list query for this
        // token instead of some other card's query.
        mArguments.putString("type", "REPORT_LAST_RECORDS");
        // -1 while no last-records card is shown
        if (mTrxsQueryToken != -1) reloadTrxData(mTrxsQueryToken, mArguments, false);

        // A light refresh is enough, because clearAll already removed the cached bodies that a
        // full reload would clear.
        reloadWidgets(false);
    }

    /**
     * Called from {@link ThrottledContentObserver} callback.
     */
    private void onTagsContentChanged() {
        LOGD(TAG, "ThrottledContentObserver fired (tags). Content changed.");
        if (!isAdded()) {
            LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
            return;
        }

        // The host first hears null, so it drops the old metadata. The new metadata arrives
        // through onLoadFinished once loader 514 reports.
        mCallbacks.onTagMetadataLoaded(null);

        // reload the tags data
        LOGD(TAG, "Requesting tags cursor reload as a result of ContentObserver firing.");
        reloadTagMetadata();
    }

    /**
     * Called from {@link ThrottledContentObserver} callback.
     */
    private void onWidgetsContentChanged() {
        LOGD(TAG, "ThrottledContentObserver fired (widgets). Content changed.");
        if (!isAdded()) {
            LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
            return;
        }

        LOGD(TAG, "Requesting widgets cursor reload as a result of ContentObserver firing.");
    }

    /**
     * Restarts one card's loader, or the search loader, with the given bundle, and onCreateLoader
     * picks the query from its "type". fullReload only changes the log text. The call does nothing
     * once the fragment has no activity or is detached.
     */
    public void reloadTrxData(final int queryToken, final Bundle data, final boolean fullReload) {
        if (getActivity() == null || isDetached()) {
            return;
        }

        LOGD(TAG, "Reloading trx data: "
                + (fullReload ? "FULL RELOAD" : "light refresh") + " - " + data.toString());

        try {
            // Destroying first discards any loader held under this id, so the restart always
            // builds a new one from the bundle. A failure is logged, not thrown, and leaves that
            // card without data.
            getLoaderManager().destroyLoader(queryToken);
            getLoaderManager().restartLoader(queryToken, data, this);
        } catch (final Exception e) {
            LOGE(TAG, e.toString(), e);
        }
    }

    /**
     * Restarts loader 514 with no bundle, so onCreateLoader sees no report type and reaches the id
     * test. The result becomes mTagMetadata and goes to the host.
     */
    private void reloadTagMetadata() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        getLoaderManager().restartLoader(514, null, this);
    }

    /**
     * Restarts loader 515 with no bundle. Its result in onLoadFinished builds mServiceMetadata and
     * then starts the reports query, so cards are only bound once services can be looked up.
     */
    private void reloadServiceMetadata() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        getLoaderManager().restartLoader(515, null, this);
    }

    /**
     * Restarts the reports loader 261 with no bundle. The flag is stored for updateWidgets. A full
     * reload also closes the card cursors and drops the cached bodies at once through clearAll.
     */
    private void reloadWidgets(boolean fullReload) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        LOGD(TAG, mCurrentIndex + ". Reloading widgets data: "
                + (fullReload ? "FULL RELOAD" : "light refresh"));
        mWidgetsDataIsFullReload = fullReload;
        if (fullReload) {
            clearAll();
        }

        getLoaderManager().restartLoader(261, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGD(TAG, "onResume..was paused: " + mWasPaused);
        // Only a resume that follows a pause reloads; the flag is cleared so the next resume
        // without a pause does nothing.
        if (mWasPaused) {
            mWasPaused = false;

            LOGD(TAG, "Reloading data as a result of onResume");

            // cancel all pending data reloads
            mTrxsObserver.cancelPendingCallback();
            // Pending throttled callbacks are dropped, because the metadata reload below already
            // covers those changes and would otherwise be followed by a second reload.
            mTagsObserver.cancelPendingCallback();
            mWidgetsObserver.cancelPendingCallback();

            // reload the metadata, which in turn reloads the widgets
            mWidgetsDataIsFullReload = false;
            reloadTagMetadata();
            // When loader 515 delivers, onLoadFinished calls reloadWidgets with the false flag set
            // just above, so the cards refresh without clearing their cached bodies.
            reloadServiceMetadata();
        }
    }

    @Override
    public void onClick(final View view) {
        view.getId();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }
        mDefaultTrxColor = ContextCompat.getColor(getActivity(), R.color.default_trx_color);

        // Both formats use the display time zone chosen in preferences rather than the device
        // default.
        final TimeZone displayTimeZone = PrefUtils.getDisplayTimeZone(getActivity());
        mDateFormat.setTimeZone(displayTimeZone);
        mTimeFormat.setTimeZone(displayTimeZone);

        // initialize loaders and the currently active query/filter/tags
        if (savedInstanceState != null) {
            // Restores the token and the argument copy saved in onSaveInstanceState, then reloads
            // the state fields from that copy.
            mTrxsQueryToken = savedInstanceState.getInt("trx_query_token");
            mArguments = savedInstanceState.getParcelable("arguments");
            if (mArguments != null) {
                mCurrentUri = mArguments.getParcelable("_uri");
                mCurrentFilter = mArguments.getString("STATE_FILTER");
                mCurrentFilterCategoryCount = mArguments.getInt("STATE_FILTER_CATEGORIES");
                mCurrentType = mArguments.getString("ACCOUNT");
                mCurrentIndex = mArguments.getInt("index", 0);
            }
            // initLoader reconnects to a loader already running under this id and only calls
            // onCreateLoader when none exists. Here it is given no bundle.
            if (mTrxsQueryToken > 0) {
                getLoaderManager().initLoader(mTrxsQueryToken, null, this);
            }
        }

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAppContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // inflate the main layout of this fragment
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_reports, container, false);
        mContainer = (ViewGroup) root.findViewById(R.id.container);

        // The grid and its adapter exist before any loader result arrives, so updateWidgets and
        // notifyItemChanged have an adapter to work on.
        initRecyclerView(root);

        mEmptyView = (TextView) root.findViewById(R.id.empty_text);
        mLoadingView = root.findViewById(R.id.loading_card);

        return root;
    }

    private void initRecyclerView(ViewGroup root) {
        // The column count comes from the medium_widget_columns integer resource, so it can differ
        // by screen configuration.
        mLayoutManager = new NpaStaggeredGridLayoutManager(getResources().
                getInteger(R.integer.medium_widget_columns), StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Nested scrolling is off, so the grid does not hand scroll movement to a scrolling
        // parent.
        mRecyclerView.setNestedScrollingEnabled(false);
        // The -1 layout is only stored; onCreateViewHolder picks each layout from the view type.
        mRecyclerAdapter = new WidgetsAdapter(getActivity(), -1);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    /**
     * Staggered grid that catches IndexOutOfBoundsException thrown while laying out children, logs
     * it, and keeps running instead of letting the exception propagate.
     */
    private static class NpaStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

        public NpaStaggeredGridLayoutManager(final int spanCount, final int orientation) {
            super(spanCount, orientation);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (final IndexOutOfBoundsException e) {
                // ignore the crash and continue to run
                LOGE("probe", "meet a IOOBE in RecyclerView", e);
            }
        }

        /**
         * Returning false tells RecyclerView to skip the pre-layout pass it runs for predictive
         * item animations.
         */
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // the parent activity implements the callbacks
        mCallbacks = (Callbacks) getActivity();

        // A one-shot global layout listener tells the host once this view has been laid out for
        // the first time.
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older releases
                    // only offer removeGlobalOnLayoutListener. The isAlive check matters because
                    // calling on an observer that is no longer alive throws IllegalStateException.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (vto.isAlive()) {
                            vto.removeOnGlobalLayoutListener(this);
                        }
                    } else {
                        if (vto.isAlive()) {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                    }

                    // The listener is removed before the callback runs, so the host hears of this
                    // view once.
                    mCallbacks.onFragmentViewCreated(ReportsFragment.this);
                }
            });
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable listState = savedInstanceState.getParcelable("recycler");
            // Restores the scroll state that onSaveInstanceState stored under "recycler".
            mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void reloadFromArguments(final Bundle arguments) {
        // let the base fragment handle the common argument handling
        super.reloadFromArguments(arguments);
        // Arguments arriving through this path are treated as a full reload. In the two-argument
        // form, the flag only reaches the log text.
        reloadFromArguments(arguments, true);
    }

    @Override
    protected void reloadFromArguments(final Bundle arguments, final boolean fullReload) {
        LOGD(TAG, "ReportsFragment " + mCurrentIndex + " reloading from arguments: " + arguments);

        if (getActivity() == null) {
            return;
        }

        // Cloning keeps the later writes to mArguments, such as the type and interval from
        // createWidget, out of the caller's bundle. A null bundle becomes an empty one, so the
        // getters below return their defaults (null, 0).
        mArguments = (arguments == null) ? new Bundle() : (Bundle) arguments.clone();

        mCurrentFilter = mArguments.getString("STATE_FILTER");
        mCurrentFilterCategoryCount = mArguments.getInt("STATE_FILTER_CATEGORIES");
        mCurrentPeriod = mArguments.getLong("period");
        mCurrentIndex = mArguments.getInt("index", 0);
        mCurrentType = mArguments.getString("ACCOUNT");
        mCurrentUri = mArguments.getParcelable("_uri");
        // Without "_uri", the default transaction URI is used and written back, so onCreateLoader
        // and getTrxsChartCursor find the same URI when they turn mArguments into an intent.
        if (mCurrentUri == null) {
            LOGD(TAG, "ReportsFragment did not get a URL, defaulting to all trxs.");
            mCurrentUri = WalletContract.Trxs.buildTrxUri(getActivity());
            mArguments.putParcelable("_uri", mCurrentUri);
        }
        // A search URI routes transaction loads to the fixed id 260, which onCreateLoader and
        // onLoadFinished handle as the search query.
        if (WalletContract.Trxs.isSearchUri(mCurrentUri)) {
            // search URIs use the search loader
            mTrxsQueryToken = 260;
        }

        LOGD(TAG, "ReportsFragment reloading, uri=" + mCurrentUri + ", full reload=" + fullReload);

        // Metadata is only loaded while missing. When both are already loaded, new arguments do
        // not restart any loader from here.
        if (mTagMetadata == null) {
            reloadTagMetadata();
        }

        if (mServiceMetadata == null) {
            reloadServiceMetadata();
        }
    }

    /**
     * Shows or hides the loading card; it is a no-op before onCreateView has found that view.
     */
    public void setRefreshing(final boolean refreshing) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean canRecyclerViewScrollUp() {
        return false;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host must implement Callbacks; any other activity makes attach fail at once with
        // ClassCastException.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mAppContext = activity.getApplicationContext();

        mCallbacks = (Callbacks) activity;
        // The host hears of the attach before any observer is registered or any loader result can
        // arrive.
        mCallbacks.onFragmentAttached(this);

        // create the throttled content observers
        mTrxsObserver = new ThrottledContentObserver(
                new ThrottledContentObserver.Callbacks() {
                    @Override
                    public void onThrottledContentObserverFired() {
                        onTrxsContentChanged();
                    }
                });
        mTagsObserver = new ThrottledContentObserver(
                new ThrottledContentObserver.Callbacks() {
                    @Override
                    public void onThrottledContentObserverFired() {
                        onTagsContentChanged();
                    }
                });
        mWidgetsObserver = new ThrottledContentObserver(
                new ThrottledContentObserver.Callbacks() {
                    @Override
                    public void onThrottledContentObserverFired() {
                        onWidgetsContentChanged();
                    }
                });

        // register said observers
        activity.getContentResolver().registerContentObserver(
                WalletContract.Trxs.CONTENT_URI, true, mTrxsObserver);
        // Each registration passes notifyForDescendants true, so a change to any URI below the
        // content URI fires its observer. Transactions, tags and reports each have their own
        // observer.
        activity.getContentResolver().registerContentObserver(
                WalletContract.Tags.CONTENT_URI, true, mTagsObserver);
        activity.getContentResolver().registerContentObserver(
                WalletContract.Reports.CONTENT_URI, true, mWidgetsObserver);

        // watch for pref changes that may affect the query
        PreferenceManager.getDefaultSharedPreferences(activity)
                .registerOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // when we are detached from the activity, we have to disconnect the throttled content observers
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).onFragmentDetached(this);
        }
        // From here on, callbacks go to the no-op set, so late loader results or clicks do not
        // reach the old activity.
        mCallbacks = sDummyCallbacks;

        // Undoes the three observer registrations made in onAttach; the preference listener is
        // removed just after.
        getActivity().getContentResolver().unregisterContentObserver(mTrxsObserver);
        getActivity().getContentResolver().unregisterContentObserver(mTagsObserver);
        getActivity().getContentResolver().unregisterContentObserver(mWidgetsObserver);

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves what onCreate restores (token and argument copy) and what onViewStateRestored
        // restores (the layout manager state).
        outState.putInt("trx_query_token", mTrxsQueryToken);
        outState.putParcelable("arguments", mArguments);
        if (mRecyclerView != null)
            outState.putParcelable("recycler", mRecyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle data) {
        // For card loaders the bundle is mArguments as createWidget last wrote it; the metadata
        // and reports loaders pass null. A missing "interval" means 2, which selects the month
        // range in getIntervalSelection.
        final String type = data != null ? data.getString("type") : null;
        final int interval = data != null ? data.getInt("interval", 2) : 2;

        LOGD(TAG, "onCreateLoader, id=" + id + ", data=" + data);

        // The query URI is the "_uri" carried by the bundle. When the intent built from it has no
        // data URI, the default transaction URI is used.
        Uri trxsQueryUri = BaseActivity.fragmentArgumentsToIntent(data).getData();
        if (trxsQueryUri == null) {
            LOGD(TAG, "intent.getData() is null, setting to default trxs search");
            trxsQueryUri = WalletContract.Trxs.buildTrxUri(getActivity());
        }

        // selection for the trxs of the current period and account
        String selection = getTrxsSelection(data, false);

        // set the sort based on the preferences
        String sortOrder = "trx_created DESC,trxs.trx_id DESC";
        // The saved sort value is matched by containment in each option's resource string. The
        // date sort and the fallback order newest first, with the id breaking ties. The
        // alphabetical and location options leave ordering to the provider. The topic option
        // orders by grouping order first.
        final String sortSelected = PrefUtils.getSortSelected(getActivity(), getString(R.string.sort_by_date));
        if (getString(R.string.sort_by_alphabet).contains(sortSelected)) {
            sortOrder = "";
        } else if (getString(R.string.sort_by_date).contains(sortSelected)) {
            sortOrder = "trx_created DESC,trxs.trx_id DESC";
        } else if (getString(R.string.sort_by_location_sharedat).contains(sortSelected)) {
            sortOrder = "";
        } else if (getString(R.string.sort_by_topic).contains(sortSelected)) {
            sortOrder = "trx_grouping_order ASC,trx_created DESC,trxs.trx_id DESC";
        }
        // LIMIT 10 is appended to the sort order, so it follows the ORDER BY terms in the final
        // query and caps the dashboard list at ten rows.
        if (getActivity() instanceof DashboardActivity) {
            // A limit needs an order: an empty one takes the latest first.
            sortOrder = (TextUtils.isEmpty(sortOrder) ? "trx_created DESC,trxs.trx_id DESC" : sortOrder) + " LIMIT 10";
        }

        CursorLoader loader = null;
        // The type is tested before any loader id. A REPORT_LAST_RECORDS bundle therefore builds
        // the transaction list query under whatever id it was started with, card position or
        // search token.
        if (type != null && type.startsWith("REPORT_LAST_RECORDS")) {

            LOGD(TAG, "Creating trxs loader for " + trxsQueryUri + ", selection " + selection + ", sort " + sortOrder);
            // Now create and return a CursorLoader that will take care of
            // creating a Cursor for the data being displayed.
            loader = new CursorLoader(getActivity(), trxsQueryUri, TrxsQuery.NORMAL_PROJECTION,
                    selection, null, sortOrder);


        } else {

            // The search branch is only reached when the type is not last records. Its URI already
            // carries the search term, and it always sorts newest first.
            if (id == 260) {

                LOGD(TAG, "Creating search loader for " + trxsQueryUri + ", selection " + selection);

                // notice that trxsQueryUri will already be a search URI, with the search term filled in
                loader = new CursorLoader(getActivity(), trxsQueryUri, TrxsQuery.SEARCH_PROJECTION, selection,
                        null,
                        "trx_created DESC,trxs.trx_id DESC");

            } else if (type != null && type.startsWith("REPORT_BALANCE_CHART")) {

                // This prefix must be tested before REPORT_BALANCE, which also matches
                // REPORT_BALANCE_CHART.
                LOGD(TAG, "Creating charts loader for " + trxsQueryUri + ", selection " + selection + ", sort " + sortOrder);

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(getActivity(), trxsQueryUri, TrxsQuery.CHART_PROJECTION, selection, null,
                        sortOrder);

            } else if (type != null && type.startsWith("REPORT_BALANCE")) {

                // Balance cards use the card interval with getAll true. If building the range
                // throws, the selection from getTrxsSelection stays, and the balance query has no
                // sort order.
                try {
                    selection = getBalanceSelection(interval, true);
                } catch (Exception e) {
                    LOGE(TAG, e.getMessage());
                }
                LOGD(TAG, "Creating balance loader for " + trxsQueryUri + ", selection " + selection + ", sort " + sortOrder);

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(getActivity(), trxsQueryUri, TrxsQuery.BALANCE_PROJECTION, selection, null,
                        null);

            } else if (type != null && type.startsWith("REPORT_INCOME")) {

                // Income cards narrow the URI to rows tagged TOPIC_INCOME, within the card
                // interval and the account.
                try {
                    selection = getBalanceSelection(interval, false);
                } catch (Exception e) {
                    LOGE(TAG, e.getMessage());
                }
                final Uri balanceUri = WalletContract.Trxs.buildCategoryTagFilterUri(mCurrentUri,
                        new String[]{"TOPIC_INCOME"},
                        1);
                LOGD(TAG, "Creating income loader for " + balanceUri + ", selection " + selection + ", sort " + sortOrder);

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(getActivity(), balanceUri, TrxsQuery.BALANCE_PROJECTION, selection, null,
                        null);

            } else if (type != null && type.startsWith("REPORT_EXPENSES")) {

                // Expenses cards narrow the URI to rows tagged TOPIC_EXPENSES, within the card
                // interval and the account.
                try {
                    selection = getBalanceSelection(interval, false);
                } catch (Exception e) {
                    LOGE(TAG, e.getMessage());
                }
                final Uri balanceUri = WalletContract.Trxs.buildCategoryTagFilterUri(mCurrentUri,
                        new String[]{"TOPIC_EXPENSES"},
                        1);
                LOGD(TAG, "Creating expenses loader for " + balanceUri + ", selection " + selection + ", sort " + sortOrder);

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(getActivity(), balanceUri, TrxsQuery.BALANCE_PROJECTION, selection, null,
                        null);

            } else if (type != null && type.startsWith("REPORT_MODES")) {

                // Mode cards load the same income-filtered rows; createWidget then splits their
                // sums per SUB_TOPIC tag with getBalance.
                try {
                    selection = getBalanceSelection(interval, false);
                } catch (Exception e) {
                    LOGE(TAG, e.getMessage());
                }
                final Uri balanceUri = WalletContract.Trxs.buildCategoryTagFilterUri(mCurrentUri,
                        new String[]{"TOPIC_INCOME"},
                        1);
                LOGD(TAG, "Creating income loader for " + balanceUri + ", selection " + selection + ", sort " + sortOrder);

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(getActivity(), balanceUri, TrxsQuery.BALANCE_PROJECTION, selection, null,
                        null);

            } else if (type != null && type.startsWith("REPORT_CAT")) {

                // The category strip queries the tags table, not transactions. It takes the tags
                // whose tag_tags contain CATEGORY_NOW, ordered by their order in category, and
                // builds a filter URI only when a filter is set.
                if (mCurrentType == null && mArguments != null) {
                    mCurrentType = mArguments.getString("ACCOUNT");
                }
                final TagFilterHolder holder = new TagFilterHolder();
                String[] filter = null;
                // Each comma-separated filter entry is added under the TYPE category. For example,
                // "a,b" gives two TYPE entries, and both go into the category filter URI.
                if (!TextUtils.isEmpty(mCurrentFilter)) {
                    filter = mCurrentFilter.split(",");
                    for (final String item : filter) {
                        holder.add(item, "TYPE");
                    }
                }

                Uri tagsUri = filter == null ? WalletContract.Tags.CONTENT_URI
                        : WalletContract.Tags.buildCategoryTagFilterUri(WalletContract.Tags.CONTENT_URI,
                        holder.toStringArray(),
                        holder.getCategoryCount());

                LOGD(TAG, "Creating category loader for " + tagsUri + ", selection: tag_tags like '%CATEGORY_NOW%'");

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(getActivity(), tagsUri, TagMetadata.TagsQuery.PROJECTION,
                        "tag_tags like '%CATEGORY_NOW%'",
                        null, "tag_order_in_category");

            } else if (type != null && type.startsWith("REPORT_SERVICES")) {

                // Services are ordered by order in category, then by name; no selection is
                // applied.
                Uri tagsUri = WalletContract.Services.buildServiceUri(getActivity(), true);

                LOGD(TAG, "Creating service loader for " + tagsUri);

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(getActivity(), tagsUri, ServiceQuery.NORMAL_PROJECTION,
                        null,
                        null, "service_order_in_category ASC,services.service_name ASC");

            } else if (type != null && type.startsWith("REPORT_TARGETS")) {

                // Targets are always limited to the current calendar month by getTargetsSelection,
                // whatever the card interval.
                selection = getTargetsSelection();
                Uri widgetUri = WalletContract.Targets.buildTargetUri(getActivity());
                LOGD(TAG, "Creating targets loader for " + widgetUri);

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(getActivity(), widgetUri, TargetsQuery.NORMAL_PROJECTION,
                        selection,
                        null, null);
            } else if (id == 514) {

                // The fixed ids 514, 515 and 261 come last. They are only reached when the bundle
                // carries no report type, as with the null bundles from reloadTagMetadata,
                // reloadServiceMetadata and reloadWidgets.
                LOGD(TAG, "Creating id metadata loader");

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = TagMetadata.createCursorLoader(getActivity());

            } else if (id == 515) {

                LOGD(TAG, "Creating service metadata loader");

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = ServiceMetadata.createCursorLoader(getActivity());

            } else if (id == 261) {

                if (mCurrentType == null && mArguments != null) {
                    mCurrentType = mArguments.getString("ACCOUNT");
                }
                // Reports are filtered by account tag unless the account is the account_all
                // string. Single quotes are doubled for the SQL literal, so o'x becomes like
                // '%o''x%'.
                if (mCurrentType != null && !mCurrentType.equals(getString(R.string.account_all))) {
                    selection = "widget_tags like '%" + mCurrentType.replace("'", "''") + "%'";
                } else {
                    selection = null;
                }
                Uri widgetUri = WalletContract.Reports.buildReportsUri(getActivity());
                LOGD(TAG, "Creating widgets loader");
                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                loader = new CursorLoader(getActivity(), widgetUri, WidgetsQuery.NORMAL_PROJECTION,
                        selection,
                        null, "widget_order");
            }

        }

        // Null when neither a report type nor a fixed id matched.
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Results that arrive without an activity, without a cursor, or after the fragment left
        // are ignored, and the cursor is not stored.
        if (getActivity() == null || data == null || !isAdded()) {
            LOGD(TAG, "Cursor: " + data);
            return;
        }

        final int token = loader.getId();
        LOGD(TAG, mCurrentIndex + ". Loader finished: "
                + (token == 261 ? "widgets"
                : (token == 260 ? "search"
                : (token == 514 ? "tags"
                : (token == 515 ? "services" : "unknown")))));

        if (token == 260) {

            // A new search cursor closes the previous one; the same cursor delivered again is kept
            // open.
            if (mSearchCursor != null && mSearchCursor != data) {
                mSearchCursor.close();
            }
            mSearchCursor = data;
            mIsSearchCursor = (token == 260) ? true : false;

            LOGD(TAG, "Search Cursor has " + mSearchCursor.getCount() + " items. Will now update recycler view for " + mCurrentType);

        } else if (token == 514) {

            // Rebuilds the tag metadata, notes whether any SUB_TOPIC tag exists, and hands the
            // metadata to the host.
            mTagMetadata = new TagMetadata(data);
            final List<TagMetadata.Tag> modeTags = mTagMetadata.getTagsInCategory("SUB_TOPIC");
            hasTopics = modeTags != null && !modeTags.isEmpty();
            LOGD(TAG, "Modes found: " + hasTopics);
            mCallbacks.onTagMetadataLoaded(mTagMetadata);

        } else if (token == 515) {

            // Card binding looks services up in mServiceMetadata, so the reports query starts only
            // after it is built, with whatever full-reload flag the caller left.
            mServiceMetadata = new ServiceMetadata(data);

            reloadWidgets(mWidgetsDataIsFullReload);

        } else if (token == 261) {

            // Replaces the reports cursor, closing the old one unless it is the same object, then
            // rebinds all cards.
            if (mWidgetsCursor != null && mWidgetsCursor != data) {
                mWidgetsCursor.close();
            }
            mWidgetsCursor = data;
            updateWidgets();
            LOGD(TAG, "Cursor has " + mWidgetsCursor.getCount() + " widgets for " + mCurrentType);

        } else {

            // Any other id is a card loader whose id is its adapter position. For the
            // latest-records token, an empty result shows the empty view and returns before the
            // cursor is stored in mCursors, so that card keeps no cursor and its next bind starts
            // the loader again.
            if (mTrxsQueryToken == token) {
                if (mTrxsCursor != null && mTrxsCursor != data) {
                    mTrxsCursor.close();
                }
                mTrxsCursor = data;
                if (mTrxsCursor.getCount() == 0) {
                    showEmptyView();
                    return;
                } else {
                    hideEmptyView();
                }
            }
            // Stores the card cursor and closes a different cursor held under the same id.
            if (mCursors.get(token) != null && mCursors.get(token) != data) {
                mCursors.get(token).close();
            }
            mCursors.put(token, data);

            LOGD(TAG, "Cursor has " + data.getCount() + " items. Will now update report view for " + mCurrentType);
            // Rebinding just this position lets createWidget find the cursor and build the card
            // body in place of the empty result it returned while loading.
            mRecyclerAdapter.notifyItemChanged(token);
        }
    }

    private void updateWidgets() {
        if (getActivity() == null) {
            return;
        }

        if (mWidgetsCursor == null) {
            LOGD(TAG, mCurrentIndex + ". updateWidgets: not ready yet... no cursor.");
            return;
        }

        final int count = mWidgetsCursor.getCount();
        // Rewinds the cursor so any later reading starts from before the first row.
        mWidgetsCursor.moveToPosition(-1);

        LOGD(TAG, mCurrentIndex + ". WidgetsFragment updating... " +
                (mWidgetsDataIsFullReload ? "(FULL RELOAD)" : "(Light refresh) "));

        // ensure the swipe refresh indicator is hidden
        setRefreshing(false);

        if (count == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
        }

        // Only a full reload drops cached bodies. A light refresh lets each rebound position reuse
        // its cached view if it is still alive.
        if (mWidgetsDataIsFullReload) {
            mWidgets.clear();
        }
        // the cards bound from this set name their last-records card again
        mTrxsQueryToken = -1;
        // While the list scrolls, the adapter swap waits one second. The delayed run only swaps if
        // mIsPendingUpdate is still set. A non-scrolling update in between clears it and swaps at
        // once.
        if (mIsScrolling) {
            mIsPendingUpdate = true;
            LOGD(TAG, mCurrentIndex + ". updateWidgets: not ready yet... scrolling..");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // update displayed content later
                    if (mIsPendingUpdate) {
                        LOGE(TAG, mCurrentIndex + ". updateWidgets: ready yet... updating.");
                        mRecyclerAdapter.changeCursor(mWidgetsCursor);
                        mRecyclerAdapter.notifyItemRangeChanged(0, mRecyclerAdapter.getItemCount());
                    }
                }
            }, 1000);
        } else {
            mIsPendingUpdate = false;
            mRecyclerAdapter.changeCursor(mWidgetsCursor);
            mRecyclerAdapter.notifyItemRangeChanged(0, mRecyclerAdapter.getItemCount());
        }
        // The full-reload flag is used up by this update.
        mWidgetsDataIsFullReload = false;
    }

    /**
     * Shows the grid and hides every empty and loading view; does nothing once detached.
     */
    private void hideEmptyView() {
        if (isDetached()) return;
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mEmptyMore != null) {
            mEmptyMore.setVisibility(View.GONE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the content with an empty message; does nothing once detached.
     */
    private void showEmptyView() {
        if (isDetached()) return;
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            // The empty text names the current month, taken from UIUtils.getCurrentTime.
            mEmptyView.setText(getString(R.string.empty_trxs_view,
                    TimeUtils.getMonth(UIUtils.getCurrentTime(mAppContext))));
        }
        if (mEmptyMore != null) {
            final TrxsHelper helper = new TrxsHelper(mAppContext);
            // The link to history only appears when any transaction exists. It opens history for
            // the current account.
            if (helper.hasTrxs()) {
                mEmptyMore.setVisibility(View.VISIBLE);
                mEmptyMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent intent = new Intent(getActivity(), HistoryActivity.class);
                        intent.putExtra("ACCOUNT", mCurrentType);
                        startActivity(intent);
                    }
                });
            }
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is released here. Cursors are closed when a newer one replaces them or by clearAll.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    /**
     * Adapter for the latest-records card. It shows one row per transaction plus a trailing footer
     * that opens history with the current account and filter, then closes the current activity.
     */
    public class TrxsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        LayoutInflater mInflater;
        /**
         * mDataValid and mRowIdColumn record whether mCursor can serve item ids; swapCursor
         * updates both.
         */
        private boolean mDataValid;
        private Cursor mCursor;
        private int mRowIdColumn;
        private int mTagColor = 0;
        private int mRowIndex = -1;

        public TrxsAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Swaps the cursor in and closes the replaced one. Passing the current cursor again
         * neither swaps nor closes anything.
         */
        public void changeCursor(Cursor cursor) {
            final Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }

        /**
         * Returns the replaced cursor without closing it, or null when nothing changed. A new
         * cursor must have an _id column, or getColumnIndexOrThrow throws
         * IllegalArgumentException.
         */
        public Cursor swapCursor(Cursor newCursor) {
            if (newCursor == mCursor) {
                return null;
            }
            Cursor oldCursor = mCursor;
            mCursor = newCursor;
            if (mCursor != null) {
                mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                mDataValid = true;
                notifyItemRangeChanged(0, getItemCount());
            } else {
                mRowIdColumn = -1;
                mDataValid = false;
                notifyItemRangeChanged(0, getItemCount());
            }
            return oldCursor;
        }

        public int getCursorCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        public void setRowIndex(final int index) {
            this.mRowIndex = index;
        }

        /**
         * Rows plus one footer whenever a cursor is set. For example, 10 rows give 11 items and no
         * cursor gives 0. hasHeader is false, so no header is counted.
         */
        @Override
        public int getItemCount() {
            int itemCount = getCursorCount();
            if (hasHeader() && itemCount > 0) {
                itemCount += 1;
            }
            if (hasFooter() && mCursor != null)
                itemCount += 1;
            return itemCount;
        }

        @Override
        public long getItemId(final int position) {
            // Item ids come from the _id column; a position past the rows, such as the footer,
            // gives 0.
            if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
                return mCursor.getLong(mRowIdColumn);
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 is the header, which is never produced while hasHeader is false, 3 is the
            // footer at the last position, and 1 is a transaction row.
            if (position == 0 && hasHeader()) return 2;
            if (position == getItemCount() - 1 && hasFooter()) return 3;

            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout;
            switch (viewType) {
                case 2:
                    layout = -1;
                    break;
                case 3:
                    layout = R.layout.itemview_trx_report_footer;
                    break;
                default:
                    layout = R.layout.itemview_trx_card;
                    break;
            }
            final View view = mInflater.inflate(layout, parent, false);
            return new ItemViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            final ItemViewHolder holder = (ItemViewHolder) h;
            final Context context = holder.itemView.getContext();
            // Header and footer rows bind no transaction fields.
            if (holder.getType() == 2) {
                return;
            } else if (holder.getType() == 3) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent intent = new Intent(getActivity(), HistoryActivity.class);
                        intent.putExtra("ACCOUNT", mCurrentType);
                        intent.putExtra("STATE_FILTER", mCurrentFilter);
                        intent.putExtra("STATE_FILTER_CATEGORIES", mCurrentFilterCategoryCount);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });

                return;
            }

            Cursor c = mCursor;
            // Without a header, a row position maps straight to a cursor row.
            c.moveToPosition(position + (hasHeader() ? -1 : 0));
            final Trx trx = new Trx();
            // Columns are read by index in TrxsQuery.NORMAL_PROJECTION order: 1 trx_id, 2 title, 3
            // created, 4 url, 5 tags, 6 amount, 7 currency, 9 photo URL, 10 posted by. Changing
            // that projection means changing these indexes.
            trx.id = c.getString(1);
            trx.title = c.getString(2);
            trx.amount = c.getDouble(6);
            trx.currency = c.getString(7);
            trx.url = c.getString(4);
            trx.photoUrl = c.getString(9);
            trx.postedby = c.getString(10);
            trx.createTime = c.getLong(3);
            trx.tagsString = c.getString(5);
            // trx_tags must be non-null here, because it is split on commas without a check.
            trx.tags = StringsUtil.toList(trx.tagsString.split(","));

            ServiceMetadata.Service trxService = null;
            // The row's service is whatever the metadata finds among its tags under the SERVICE
            // category. Without metadata, the row gets the fixed fallback icon.
            if (trx.tags != null && mServiceMetadata != null) {
                trxService = mServiceMetadata.getTrxGroupService(StringsUtil.toArray(trx.tags), "SERVICE");
            }
            // The service color, or 0 when there is no service or it has no color. 0 leaves the
            // category text and icon untinted.
            int color = (trxService != null && trxService.getColor() != 0) ? trxService.getColor() :
                    (trxService != null && trxService.getColor() != 0) ? trxService.getColor() : 0;
            holder.titleView.setText(trx.title);
            // The sign factor shows the magnitude after the discount share. For example, amount
            // -50 with discount 0.1 gives -1 × (-50 - (-5)) = 45. Positive amounts are then
            // colored blue.
            holder.amountView.setText(CurrencyUtils.convertToText(
                    (trx.amount < 0 ? -1 : 1) * (trx.amount - trx.amount * trx.discount), trx.currency));
            if (trx.amount > 0) {
                holder.amountView.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
            }
            holder.timeView.setText(TimeUtils.formatHumanFriendlyShortDate(context, trx.createTime));
            // A found service's name goes on the category line in its color.
            if (trxService == null || !trxService.getName().equals(trx.title)) {
                if (trxService != null) {
                    holder.categoryView.setText(trxService.getName());
                    holder.categoryView.setTextColor(color);
                }
            } else if (trxService != null) {
                holder.categoryView.setText(trxService.getName());
                holder.categoryView.setTextColor(color);
            }
            // The poster's name only shows when the preference allows it and the row has one.
            if (PrefUtils.shouldShowUser(context) && !TextUtils.isEmpty(trx.postedby)) {
                holder.userView.setVisibility(View.VISIBLE);
                holder.userView.setText(context.getString(R.string.item_trx_posted_by, trx.postedby));
            }
            if (trxService != null) {
                // A non-URL icon name is resolved as a drawable in the app package; 0 means not
                // found and leaves the image as it was. An empty icon becomes a colored letter
                // badge, or a colored background when the layout has no badge view. A URL is
                // loaded through ImageLoader.
                if (!TextUtils.isEmpty(trxService.getIcon())
                        && !StringsUtil.isURL(trxService.getIcon())) {
                    final int icon = context.getResources()
                            .getIdentifier(trxService.getIcon(), "drawable", context.getPackageName());
                    if (icon > 0) {
                        holder.photoView.setImageResource(icon);
                    }
                    if (color != 0) {
                        // mutate() below gives this view its own copy of the background drawable
                        // state, so stroke and color changes do not spread to other views using
                        // the same resource.
                        holder.photoView.setBackgroundResource(R.drawable.bg_tag_default);
                        final int padding = getResources().getDimensionPixelSize(R.dimen.item_padding_small);
                        holder.photoView.setPadding(padding, padding, padding, padding);
                        // When mTagColor is 0 or black, the stroke and icon take the service
                        // color; otherwise only a white stroke is drawn.
                        if (mTagColor == 0 || mTagColor == Color.BLACK) {
                            ((GradientDrawable) holder.photoView.getBackground().mutate()).setStroke(1, color);
                            holder.photoView.setColorFilter(color);
                        } else {
                            ((GradientDrawable) holder.photoView.getBackground().mutate()).setStroke(1, Color.WHITE);
                        }
                    } else {
                        // clear background & colour filters
                        holder.photoView.setPadding(0, 0, 0, 0);
                        if (holder.photoView.getBackground() != null) {
                            ((GradientDrawable) holder.photoView.getBackground().mutate()).setStroke(1, Color.TRANSPARENT);
                        }
                        holder.photoView.setColorFilter(null);
                    }
                } else {
                    if (TextUtils.isEmpty(trxService.getIcon())) {
                        if (holder.tagView != null) {
                            holder.tagView.setBackgroundResource(R.drawable.bg_tag_cover);
                            ((GradientDrawable) holder.tagView.getBackground().mutate()).setColor(trxService.getColor());
                            // The badge letter is the first character of the service name, or
                            // empty for an empty name.
                            holder.tagView
                                    .setText(trxService.getName().length() > 0 ?
                                            trxService.getName().substring(0, 1) :
                                            "");
                            holder.photoView.setVisibility(View.GONE);
                            holder.tagView.setVisibility(View.VISIBLE);
                        } else {
                            holder.photoView.setBackgroundResource(R.drawable.bg_tag_cover);
                            ((GradientDrawable) holder.photoView.getBackground().mutate()).setColor(trxService.getColor());
                        }
                    } else {
                        mImageLoader.loadImage(trxService.getIcon(), holder.photoView, true);
                    }
                }
            } else {
                // Rows without a service show a fixed icon.
                holder.photoView.setImageResource(R.drawable.ic_local_cafe_24dp);
            }
            if (holder.trxActions != null) {
                holder.trxActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The popup offers share and delete for this row. Delete shows a snackbar
                        // and deletes by the row's trx_id.
                        if (view.getId() == R.id.actions) {
                            final PopupMenu menu = new PopupMenu(context, view);
                            menu.getMenuInflater().inflate(R.menu.menu_item, menu.getMenu());
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(final MenuItem item) {
                                    final TrxsHelper helper = new TrxsHelper(getActivity());
                                    switch (item.getItemId()) {
                                        case R.id.menu_share:
                                            helper.shareTrx(getActivity(), R.string.template_share_trx,
                                                    "#SwiftPay", trx.title, "" + trx.amount, trx.url);
                                            return true;
                                        case R.id.menu_delete:
                                            Snackbar
                                                    .make(getActivity().findViewById(R.id.main_content), trx.title + " deleted.", Snackbar.LENGTH_LONG)
                                                    .show();
                                            helper.deleteTrx(trx.id);
                                            return true;
                                        default:
                                            break;
                                    }
                                    return false;
                                }
                            });
                            menu.show();
                        }
                    }
                });
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host receives the Trx built for this row together with the tapped view.
                    mCallbacks.onTrxSelected(trx, view);
                }
            });
            // The view tag holds the adapter position.
            holder.itemView.setTag(position);
        }

        /**
         * Layout choice is fixed: no header, and always a footer once a cursor is set.
         */
        private boolean hasHeader() {
            return false;
        }

        private boolean hasFooter() {
            return true;
        }

        /**
         * Looks up row views by id. In the footer layout these lookups can come back null, which
         * is harmless because footer binding touches none of them.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView amountView;
            TextView timeView;
            TextView categoryView;
            TextView userView;
            ImageView photoView;
            TextView tagView;
            View trxActions;
            int type;

            public ItemViewHolder(View itemView, int type) {
                super(itemView);
                this.type = type;
                titleView = (TextView) itemView.findViewById(R.id.trx_card_title_text);
                amountView = (TextView) itemView.findViewById(R.id.trx_card_price_text);
                timeView = (TextView) itemView.findViewById(R.id.trx_card_time_text);
                photoView = (ImageView) itemView.findViewById(R.id.trx_card_photo_image);
                userView = (TextView) itemView.findViewById(R.id.trx_card_user_text);
                categoryView = (TextView) itemView.findViewById(R.id.trx_card_category_text);
                tagView = (TextView) itemView.findViewById(R.id.trx_card_no_photo_text);
                trxActions = itemView.findViewById(R.id.actions);
            }

            public int getType() {
                return type;
            }
        }
    }

    /**
     * Adapter for the report cards: one card per reports row plus a footer. It also handles clicks
     * from each card's popup menu, using the id and name of the card whose menu was opened last.
     */
    private class WidgetsAdapter
            extends RecyclerView.Adapter<WidgetViewHolder>
            implements PopupMenu.OnMenuItemClickListener {

        private final Context mContext;
        /**
         * A separate ImageLoader built with -1, used for card photos.
         */
        private final ImageLoader mImageLoader;
        LayoutInflater mInflater;
        Cursor mCursor;
        /**
         * Set when a card's actions menu opens and read in onMenuItemClick.
         */
        private String mWidgetId;
        private String mWidgetName;
        private boolean isHeaderTagsWeighted = false;
        private boolean mDataValid;
        private int mRowIdColumn;

        private int layout;

        public WidgetsAdapter(final Activity context, final int layout) {
            mContext = context;
            this.layout = layout;
            mImageLoader = new ImageLoader(context, -1);
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Same swap and close rules as the transaction adapter: the replaced cursor is closed, and
         * the same cursor passed twice is left alone.
         */
        public void changeCursor(Cursor cursor) {
            final Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }

        public Cursor swapCursor(Cursor newCursor) {
            if (newCursor == mCursor) {
                return null;
            }
            Cursor oldCursor = mCursor;
            mCursor = newCursor;
            if (mCursor != null) {
                mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                mDataValid = true;
                notifyItemRangeChanged(0, getItemCount());
            } else {
                mRowIdColumn = -1;
                mDataValid = false;
                notifyItemRangeChanged(0, getItemCount());
            }
            return oldCursor;
        }

        public int getCursorCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        /**
         * Reports rows plus one footer when a cursor is set. For example, 6 reports give 7 items,
         * with the footer at position 6.
         */
        @Override
        public int getItemCount() {
            int itemCount = getCursorCount();
            if (hasHeader() && itemCount > 0) {
                itemCount += 1;
            }
            if (hasFooter() && mCursor != null)
                itemCount += 1;
            return itemCount;
        }

        @Override
        public long getItemId(int position) {
            if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
                return mCursor.getLong(mRowIdColumn);
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && hasHeader()) return 2;
            if (position == getItemCount() - 1 && hasFooter()) return 3;

            return 1;
        }

        @Override
        public WidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout;
            switch (viewType) {
                case 2:
                    // Header layouts are never requested while hasHeader returns false.
                    layout = !isHeaderTagsWeighted ? R.layout.itemview_report_card_header_simple : R.layout.itemview_report_card_header_tags;
                    break;
                case 3:
                    layout = R.layout.itemview_report_card_footer;
                    break;
                default:
                    layout = R.layout.itemview_report_card_item;
                    break;
            }
            // Inflating without a parent means the root's layout_ attributes are not applied, and
            // RecyclerView gives the view default layout params.
            final View view = mInflater.inflate(layout, null);
            return new WidgetViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(WidgetViewHolder vh, int position) {
            if (vh.getType() == 2) {
                return;
            } else if (vh.getType() == 3) {
                // The footer link opens the widgets screen. It passes every ACCOUNT tag id joined
                // into one string, or the current account when there are none, and the index, then
                // finishes the current activity. It needs tag metadata to be loaded by the time of
                // the click.
                vh.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final List<TagMetadata.Tag> tags = mTagMetadata.getTagsInCategory("ACCOUNT");
                        final List<String> filter = new ArrayList<>();
                        if (tags != null) {
                            for (final TagMetadata.Tag tag : tags) {
                                filter.add(tag.getId());
                            }
                        }
                        final Intent intent = new Intent(getActivity(), WidgetsActivity.class);
                        intent.putExtra("Account", filter.isEmpty() ? mCurrentType : StringsUtil.makeString(StringsUtil.toArray(filter)));
                        intent.putExtra("Index", mCurrentIndex);
                        getActivity().startActivityForResult(intent, 5001);
                        getActivity().finish();
                    }
                });
                return;
            }
            // A missing or closed cursor leaves the card unbound until the next reports result.
            if (mCursor == null || mCursor.isClosed()) {
                return;
            }
            mCursor.moveToPosition(position + (hasHeader() ? -1 : 0));

            // Columns follow WidgetsQuery.NORMAL_PROJECTION: 1 widget_id, which is the report path
            // createWidget switches on, 2 name, 5 icon used as the photo URL, and 7 interval.
            final String widgetId = mCursor.getString(1);
            final String widgetName = mCursor.getString(2);
            final int color = ContextCompat.getColor(mContext, R.color.default_tag_color);
            int interval = mCursor.getInt(7);
            final String photoUrl = mCursor.getString(5);

            if (vh.photoView != null) {
                // Transition names are unique per report id, so shared-element transitions can
                // find this photo.
                ViewCompat.setTransitionName(vh.photoView, "photo_" + widgetId);
                if (!TextUtils.isEmpty(photoUrl)) {
                    vh.photoView.setVisibility(View.VISIBLE);
                    mImageLoader.loadImage(photoUrl, vh.photoView, true);
                } else {
                    vh.photoView.setVisibility(View.GONE);
                }
            }
            vh.nameView.setText(widgetName == null ? "?" : widgetName);
            // Category cards get a colored header with light text; all others get a white header
            // with the default text color.
            if (color != 0 && widgetId.contains("REPORT_CAT")) {
                vh.widgetTargetView.setBackgroundColor(color);
                vh.nameView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_text_normal));
            } else {
                vh.widgetTargetView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                vh.nameView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default_widget));
            }

            if (vh.detailsContainer != null) {
                // The details area is emptied first, so a recycled holder never shows the body of
                // the card it held before.
                vh.detailsContainer.removeAllViews();
                View widget = null;
                // A body cached for this position is reused. Otherwise createWidget builds it, or
                // starts the card's loader and returns null; nothing is cached then, and the
                // notifyItemChanged from onLoadFinished brings the build back here. A failed build
                // is logged and leaves the card without details.
                if (mWidgets.get(position) != null && mWidgets.get(position).get() != null) {
                    widget = mWidgets.get(position).get();
                } else {
                    try {
                        widget = createWidget(mContext, widgetId, color, interval, position, mInflater, vh);
                    } catch (final Exception e) {
                        LOGE(TAG, e.getMessage(), e);
                        return;
                    }
                    if (widget != null) {
                        mWidgets.put(position, new WeakReference<View>(widget));
                    }
                }
                if (widget != null) {
                    // A view can have only one parent. A cached body still sitting in another
                    // holder's container is detached first, since addView would otherwise throw
                    // IllegalStateException.
                    if (widget.getParent() != null) {
                        ((ViewGroup) widget.getParent()).removeView(widget);
                    }
                    vh.detailsContainer.addView(widget);
                }
            }

            if (vh.widgetActions != null) {
                // On a colored card, the actions icon is tinted white.
                if (color != 0) {
                    vh.widgetActions.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
                }
                vh.widgetActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (view.getId() == R.id.actions) {
                            // Id and name are read from the button's tags set at bind time, so a
                            // recycled button reports the card it currently shows.
                            mWidgetId = (String) view.getTag(R.id.widget_card_id);
                            mWidgetName = (String) view.getTag(R.id.widget_card_title);
                            final PopupMenu menu = new PopupMenu(mContext, view);
                            menu.getMenuInflater().inflate(R.menu.menu_item, menu.getMenu());
                            menu.setOnMenuItemClickListener(WidgetsAdapter.this);
                            menu.show();
                        }
                    }
                });
                vh.widgetActions.setTag(R.id.widget_card_id, widgetId);
                vh.widgetActions.setTag(R.id.widget_card_title, widgetName);
            }
            if (vh.widgetTargetView != null && vh.cardContainer != null) {
                vh.widgetTargetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        vh.cardContainer.setVisibility(vh.cardContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
            }
            vh.widgetTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Widget widget = new Widget();
                    widget.tag = widgetId;
                    widget.name = widgetName;
                }
            });
        }

        @Override
        public void onViewRecycled(final WidgetViewHolder holder) {
            super.onViewRecycled(holder);
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            // Share and pin only consume the click. Delete shows a snackbar and clears the card
            // caches before deleting, because positions index mCursors and mWidgets, and removing
            // a report moves later cards onto new positions.
            final ReportsHelper helper = new ReportsHelper(getActivity());
            switch (item.getItemId()) {
                case R.id.menu_share:
                    return true;
                case R.id.menu_pin:
                    return true;
                case R.id.menu_delete:
                    Snackbar
                            .make(getActivity().findViewById(R.id.main_content), mWidgetName + " deleted.", Snackbar.LENGTH_LONG)
                            .show();
                    clearAll();
                    helper.deleteReport(mWidgetId);
                    return true;
                default:
                    break;
            }
            return false;
        }

        private boolean hasHeader() {
            return false;
        }

        private boolean hasFooter() {
            return true;
        }
    }

    /**
     * Holds views according to type. A header keeps only its container and a footer only its text
     * view. An item card keeps all card views plus a nested transaction list with its own
     * TrxsAdapter, which createWidget uses as the body of a latest-records card.
     */
    public class WidgetViewHolder extends RecyclerView.ViewHolder {
        protected View cardContainer;
        protected TextView nameView;
        protected TextView abstractView;
        protected View widgetTargetView;
        protected View infoView;
        protected ImageButton widgetActions;
        protected ImageView photoView;
        protected ViewGroup detailsContainer;
        RecyclerView trxsList;
        TrxsAdapter trxsAdapter;
        private int type;

        public WidgetViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
            if (type == 2) {
                cardContainer = itemView.findViewById(R.id.container);
                return;
            } else if (type == 3) {
                nameView = (TextView) itemView.findViewById(R.id.text);
                return;
            }

            nameView = (TextView) itemView.findViewById(R.id.widget_card_title);
            abstractView = (TextView) itemView.findViewById(R.id.widget_card_abstract);
            widgetTargetView = itemView.findViewById(R.id.widget_card_click_area);
            infoView = itemView.findViewById(R.id.widget_card_subtitle_area);
            widgetActions = (ImageButton) itemView.findViewById(R.id.actions);
            photoView = (ImageView) itemView.findViewById(R.id.widget_card_photo_image);
            detailsContainer = (ViewGroup) itemView.findViewById(R.id.widget_card_details);
            final Context context = itemView.getContext();
            // The nested list is inflated without a parent so createWidget can add it to the
            // details area. Its divider inset is the normal item padding plus the widget item
            // padding.
            trxsList = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.fragment_recycler_view, null);
            trxsList.setLayoutManager(new LinearLayoutManager(context));
            trxsList.addItemDecoration(new DividerItemDecoration(getActivity(), 1,
                    getResources().getDimensionPixelSize(R.dimen.item_padding_normal) +
                            getResources().getDimensionPixelSize(R.dimen.widget_item_padding)));
            trxsList.setNestedScrollingEnabled(false);
            trxsAdapter = new TrxsAdapter(context);
            trxsList.setAdapter(trxsAdapter);
        }

        public int getType() {
            return type;
        }
    }

    /**
     * The services branch of createWidget reads these by index: 1 id, 2 name, 3 tags, 4 icon, 5
     * color.
     */
    public interface ServiceQuery {
        String[] NORMAL_PROJECTION = new String[]{
                "_id",
                "service_id",
                "service_name",
                "service_tags",
                "service_icon",
                "service_color"
        };
    }

    /**
     * getTargets sums column 1, target_amount.
     */
    public interface TargetsQuery {
        String[] NORMAL_PROJECTION = new String[]{
                "_id",
                "target_amount"
        };
    }

    public interface TrxsQuery {
        /**
         * The transaction adapter reads these by index, so the order must stay as it is.
         */
        String[] NORMAL_PROJECTION = new String[]{
                "_id",
                "trx_id",
                "trx_title",
                "trx_created",
                "trx_url",
                "trx_tags",
                "trx_amount",
                "trx_currency",
                "trx_color",
                "trx_photo_url",
                "trx_postedby"
        };

        String[] SEARCH_PROJECTION = new String[]{
                "_id",
                "trx_id",
                "trx_title",
                "trx_created",
                "trx_url",
                "trx_tags",
                "trx_amount",
                "trx_currency",
                "trx_color",
                "trx_photo_url",
                "trx_postedby"
        };

        /**
         * getBalance reads column 1 as the amount and column 2 as the tags.
         */
        String[] BALANCE_PROJECTION = new String[]{
                "_id",
                "trx_amount",
                "trx_tags"
        };

        /**
         * generateLineChartData reads column 1 as the amount and column 3 as the tags;
         * getTrxsChartCursor builds the same column list.
         */
        String[] CHART_PROJECTION = new String[]{
                "_id",
                "trx_amount",
                "trx_created",
                "trx_tags"
        };
    }

    public interface WidgetsQuery {
        /**
         * The card adapter reads columns 1, 2, 5 and 7 by index.
         */
        String[] NORMAL_PROJECTION = new String[]{
                "_id",
                "widget_id",
                "widget_name",
                "widget_abstract",
                "widget_category",
                "widget_icon",
                "widget_color",
                "widget_interval"
        };
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Called when an item in the list has been selected.
         */
        public void onTrxSelected(final Trx trx, final View photo);

        public void onTagSelected(Tag tagUrl, final View icon);

        /**
         * Called once, after the fragment view's first layout.
         */
        public void onFragmentViewCreated(final Fragment fragment);

        public void onFragmentAttached(ReportsFragment fragment);

        public void onFragmentDetached(ReportsFragment fragment);

        /**
         * Receives null when tags change, then the new metadata once loader 514 delivers.
         */
        public void onTagMetadataLoaded(TagMetadata metadata);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onTagMetadataLoaded(final TagMetadata metadata) {
        }

        @Override
        public void onFragmentViewCreated(final Fragment fragment) {
        }

        @Override
        public void onFragmentAttached(ReportsFragment fragment) {
        }

        @Override
        public void onFragmentDetached(ReportsFragment fragment) {
        }

        @Override
        public void onTrxSelected(Trx trx, View photo) {
        }

        @Override
        public void onTagSelected(final Tag tagUrl, final View icon) {
        }
    };

    @Override
    public void setContentTopClearance(final int clearance) {
        // Ignored until the fragment is added. Otherwise it scrolls the grid to the top and sets
        // the grid's top padding to the clearance, keeping the other paddings.
        if (!isAdded()) {
            return;
        }
        mRecyclerView.scrollToPosition(0);
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(),
                clearance,
                mRecyclerView.getPaddingRight(),
                mRecyclerView.getPaddingBottom());
    }

    @Override
    public void setIsScrolling(final boolean isScrolling) {
        // updateWidgets reads this flag to defer adapter swaps while the list scrolls.
        mIsScrolling = isScrolling;
    }

    @Override
    public void animateReload() {
    }

    /**
     * Builds the transaction where-clause: a time range, then an optional account filter. With a
     * period set, the range is the preference interval around it, with both bounds exclusive. With
     * no period, the balance view off and getAll false, it is the current month with an inclusive
     * start. Otherwise there is no time bound.
     */
    public String getTrxsSelection(final Bundle data, boolean getAll) {

        String selection = null;
        if (mCurrentPeriod > 0) {
            final int interval = PrefUtils.getCalendarInterval(getActivity());
            final Calendar calendar = Calendar.getInstance();
            // With Monday as the first day, setting DAY_OF_WEEK to MONDAY and SUNDAY lands on the
            // ends of the same week. For example, a Wednesday gives the Monday before and the
            // Sunday after.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setTimeInMillis(mCurrentPeriod);
            final Calendar from = (Calendar) calendar.clone();
            final Calendar to = (Calendar) calendar.clone();
            switch (interval) {
                case 0:
                    // Interval 0 is the day of the period: from goes to its start and to goes to
                    // its last second.
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
                case 1:
                    from.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
                case 2:
                    from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
                case 3:
                    // Interval 3 is the whole year. For example, a period in June gives 1 January
                    // 00:00:00 to 31 December 23:59:59.
                    from.set(Calendar.MONTH, 0);
                    from.set(Calendar.DAY_OF_YEAR, from.getActualMinimum(Calendar.DAY_OF_YEAR));
                    from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.MONTH, to.getActualMaximum(Calendar.MONTH));
                    to.set(Calendar.DAY_OF_YEAR, to.getActualMaximum(Calendar.DAY_OF_YEAR));
                    to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
                default:
                    from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
            }
            final long timeTo = to.getTimeInMillis();
            final long timeFrom = from.getTimeInMillis();
            // Both bounds are exclusive here, unlike the inclusive start in the branch below and
            // in getIntervalSelection.
            selection = "trx_created>" + timeFrom +
                    " AND trx_created<" + timeTo;
        } else if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
            // With no period, the current calendar month is used.
            final Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            final Calendar from = (Calendar) calendar.clone();
            final Calendar to = (Calendar) calendar.clone();
            from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
            from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
            from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
            from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
            to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
            to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
            to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
            to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
            final long timeTo = to.getTimeInMillis();
            final long timeFrom = from.getTimeInMillis();
            selection = "trx_created>=" + timeFrom +
                    " AND trx_created<" + timeTo;
        } else {
            selection = null;
        }
        if (mCurrentType == null && data != null) {
            mCurrentType = data.getString("ACCOUNT");
        }
        if (mCurrentType != null && !mCurrentType.equals(getString(R.string.account_all))) {
            // The account filter is joined with AND, or stands alone when there is no time range;
            // single quotes are doubled.
            selection = (selection == null ? "" : (selection + " AND ")) +
                    "trx_tags" + " like '%" + mCurrentType.replace("'", "''") + "%'";
        }
        return selection;
    }

    /**
     * Builds a line chart with one point per time bucket; each point is the sum of amounts in its
     * bucket divided by 1000. With getAll or the balance view on, a bucket has no start, so points
     * are running totals up to each moment and the last one is now. Otherwise the buckets cover
     * the current period, each from its own start. It returns null once the fragment is gone.
     */
    private LineChartData generateLineChartData(final Cursor cursor,
                                                final int interval,
                                                final boolean getAll) {
        if (getActivity() == null || isDetached()) {
            return null;
        }
        final List<PointValue> values = new ArrayList<>();
        final List<PointValue> futureValues = new ArrayList<>();
        final List<PointValue> trendValues = new ArrayList<>();
        final List<AxisValue> axisValues = new ArrayList<>();
        int counter = 0;
        // Bucket count per interval: 24 hours, 7 days, 5 weeks or 12 months. Any other interval
        // leaves 0 and produces no points.
        switch (interval) {
            case 0:
                counter = 24;
                break;
            case 1:
                counter = 7;
                break;
            case 2:
                counter = 5;
                break;
            case 3:
                counter = 12;
                break;
            default:
                break;
        }
        final long current = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        // The flat trend line is drawn only for interval 2, and only when the passed cursor's
        // amounts add up to more than 0. Each trend point is total / 1000 / 5, so a total of
        // 25,000 puts the line at 5.
        final boolean useTrend = interval == 2;
        long total = 0;
        if (useTrend) {
            // calculate the trend
            if (cursor != null) {
                try {
                    for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                        total += cursor.getDouble(1);
                    }
                } catch (Exception e) {
                    LOGE(TAG, e.toString(), e);
                }
            }
        }
        final boolean withTrend = total > 0;
        // Non-balance mode starts one step before the start of the current period, so the loop's
        // first advance lands inside it. Balance mode starts counter steps back, so the last
        // advance lands on now. For example, interval 1 in balance mode starts 7 days ago and
        // gives points from 6 days ago through now.
        switch (interval) {
            case 0:
                if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                    calendar.add(Calendar.HOUR_OF_DAY, -1);
                } else {
                    calendar.add(Calendar.HOUR_OF_DAY, -counter);
                }
                break;
            case 1:
                if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMinimum(Calendar.DAY_OF_WEEK));
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, -counter);
                }
                break;
            case 2:
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                    calendar.add(Calendar.WEEK_OF_MONTH, -1);
                } else {
                    calendar.add(Calendar.WEEK_OF_MONTH, -counter);
                }
                break;
            case 3:
                if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                    calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                    calendar.add(Calendar.MONTH, -1);
                } else {
                    calendar.add(Calendar.MONTH, -counter);
                }
                break;
            default:
                break;
        }
        // Each step advances one unit, then, in non-balance mode, snaps to the end of that unit.
        // The last step takes the end of the current period from a fresh Calendar.
        for (int i = 0; i < counter; i++) {
            switch (interval) {
                case 0:
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                    break;
                case 1:
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    break;
                case 2:
                    calendar.add(Calendar.WEEK_OF_MONTH, 1);
                    break;
                case 3:
                    calendar.add(Calendar.MONTH, 1);
                    break;
                default:
                    break;
            }
            switch (interval) {
                case 0:
                    if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                        if (i == counter - 1) {
                            calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                        } else {
                            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                        }
                    }
                    break;
                case 1:
                    if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                        if (i == counter - 1) {
                            calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                            calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
                        } else {
                            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                        }
                    }
                    break;
                case 2:
                    if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                        if (i == counter - 1) {
                            calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        } else {
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        }
                    }
                    break;
                case 3:
                    if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                        if (i == counter - 1) {
                            calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                            calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                        } else {
                            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        }
                    }
                    break;
                default:
                    break;
            }
            final long date = calendar.getTimeInMillis();
            final long leftDate;
            // Non-balance buckets get a start. For a week, that is the first of the month in the
            // first bucket and otherwise the Monday after the previous bucket's end, so a bucket
            // ending Sunday the 14th starts Monday the 8th. Balance mode uses -1, which
            // getTrxsChartCursor turns into an upper bound only.
            if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                final Calendar from = (Calendar) calendar.clone();
                switch (interval) {
                    case 0:
                        from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                        from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                        from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                        break;
                    case 1:
                        if (i == 0) {
                            from.set(Calendar.DAY_OF_WEEK, from.getActualMinimum(Calendar.DAY_OF_WEEK));
                        }
                        from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                        from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                        from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                        break;
                    case 2:
                        if (i == 0) {
                            from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
                        } else {
                            from.add(Calendar.WEEK_OF_MONTH, -1);
                            from.add(Calendar.DAY_OF_MONTH, 1);
                            from.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        }
                        from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                        from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                        from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                        break;
                    case 3:
                        if (i == 0) {
                            from.set(Calendar.MONTH, from.getActualMinimum(Calendar.MONTH));
                        }
                        from.set(Calendar.DAY_OF_YEAR, from.getActualMinimum(Calendar.DAY_OF_YEAR));
                        from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
                        from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                        from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                        from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                        break;
                    default:
                        break;
                }
                leftDate = from.getTimeInMillis();
            } else {
                leftDate = -1;
            }
            // Rows tagged SUB_TOPIC_NONE are skipped unless the filter is that tag itself or a tag
            // of category TYPE.
            final TagMetadata.Tag filterTag = mTagMetadata == null ? null : mTagMetadata.getTag(mCurrentFilter);
            final boolean isType = filterTag != null && "TYPE".equals(filterTag.getCategory());
            final boolean isNone = "SUB_TOPIC_NONE".equals(mCurrentFilter);
            long sum = 0;
            try {
                // One query per bucket, run on the calling thread; createWidget calls this method
                // from an AsyncTask. The cursor is closed after summing, and a failed query is
                // logged and leaves the bucket at 0.
                final Cursor selectedCursor = getTrxsChartCursor(null, leftDate, date, getAll);
                if (selectedCursor != null) {
                    for (selectedCursor.moveToPosition(-1);
                         selectedCursor.moveToNext();
                            ) {
                        if (selectedCursor.getString(3).contains("SUB_TOPIC_NONE") &&
                                !isNone && !isType) {
                            continue;
                        }
                        // With an expenses filter nothing is added, so every bucket stays at 0.
                        if (mCurrentFilter != null && mCurrentFilter.contains("TOPIC_EXPENSES")) {
                            sum += 0;
                        } else {
                            // sum is a long, so each compound addition truncates toward zero.
                            // Adding 12.75 and then 0.5 leaves 12.
                            sum += selectedCursor.getDouble(1);
                        }
                    }
                    selectedCursor.close();
                }
            } catch (Exception e) {
                LOGE(TAG, e.toString());
            }
            String leftLabel = "";
            String rightLabel = "";
            switch (interval) {
                case 0:
                    leftLabel = TimeUtils.formatTime(getActivity(), leftDate, "");
                    rightLabel = TimeUtils.formatTime(getActivity(), date, "");
                    break;
                case 1:
                    leftLabel = TimeUtils.formatTime(getActivity(), leftDate, "dd");
                    rightLabel = TimeUtils.formatTime(getActivity(), date, "dd");
                    break;
                case 2:
                    leftLabel = TimeUtils.formatHumanFriendlyShortDate(getActivity(), leftDate, false);
                    rightLabel = TimeUtils.formatHumanFriendlyShortDate(getActivity(), date, false);
                    break;
                case 3:
                    leftLabel = TimeUtils.formatTime(getActivity(), leftDate, "MMM");
                    rightLabel = TimeUtils.formatTime(getActivity(), date, "MMM");
                    break;
                default:
                    break;
            }
            // Non-balance mode also puts a zero point at the first bucket's start, so the line
            // begins on the axis.
            if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll && i == 0) {
                values.add(new PointValue(leftDate, 0));
                if (withTrend) {
                    trendValues.add(new PointValue(leftDate, total / 1000f / counter));
                }
                final AxisValue leftAxisValue = new AxisValue(leftDate);
                // Labels are blanked for spans under 3 × 24 × 3600 × 1000 = 259,200,000 ms, which
                // still fits an int.
                if (date - leftDate < 3 * 24 * 3600 * 1000) {
                    leftAxisValue.setLabel("");
                } else {
                    leftAxisValue.setLabel(leftLabel);
                }
                axisValues.add(leftAxisValue);
            }
            // Buckets whose start is not after now go on the main line, and later ones on the
            // future line. With leftDate -1, every point counts as current.
            if (current >= leftDate) {
                values.add(new PointValue(date, sum / 1000f));
            } else {
                futureValues.add(new PointValue(date, sum / 1000f));
            }
            if (withTrend) {
                trendValues.add(new PointValue(date, total / 1000f / counter));
            }
            final AxisValue rightAxisValue = new AxisValue(date);
            if (i == counter - 1 && date - leftDate < 3 * 24 * 3600 * 1000) {
                rightAxisValue.setLabel("");
            } else {
                rightAxisValue.setLabel(rightLabel);
            }
            axisValues.add(rightAxisValue);
        }
        SimpleLineChartValueFormatter formatter = new SimpleLineChartValueFormatter();
        formatter.setDecimalDigitsNumber(4);
        formatter.setAppendedText(new char[]{});

        SimpleAxisValueFormatter axisFormatter = new SimpleAxisValueFormatter();
        formatter.setDecimalDigitsNumber(1);
        axisFormatter.setAppendedText(new char[]{});

        // The fragment is checked again, because the per-bucket queries take time, and the color
        // lookups below need the activity.
        if (getActivity() == null || isDetached()) return null;

        final int chartColor = ContextCompat.getColor(getActivity(), R.color.chart_line_color);
        final int axisColor = ContextCompat.getColor(getActivity(), R.color.chart_axis_color);
        final int trendColor = ContextCompat.getColor(getActivity(), R.color.chart_trend_color);
        final int pointColor = ContextCompat.getColor(getActivity(), R.color.default_tag_color);
        final int textColor = ContextCompat.getColor(getActivity(), R.color.chart_text_color);
        final int futureColor = ContextCompat.getColor(getActivity(), R.color.future_item_pressed);

        Line balanceLine = new Line(values);
        balanceLine.setHasPoints(true);
        balanceLine.setStrokeWidth(2);
        balanceLine.setShape(ValueShape.SQUARE);
        balanceLine.setColor(chartColor);
        balanceLine.setPointColor(pointColor);
        balanceLine.setHasLabelsOnlyForSelected(true);
        balanceLine.setFormatter(formatter);

        Line futureLine = new Line(futureValues);
        futureLine.setHasPoints(true);
        futureLine.setStrokeWidth(0);
        futureLine.setShape(ValueShape.SQUARE);
        futureLine.setColor(futureColor);
        futureLine.setHasLabelsOnlyForSelected(false);
        futureLine.setFormatter(formatter);

        Line trendLine = new Line(trendValues);
        trendLine.setHasPoints(false);
        trendLine.setStrokeWidth(2);
        trendLine.setFilled(true);
        trendLine.setColor(trendColor);
        trendLine.setHasLabelsOnlyForSelected(false);
        trendLine.setFormatter(formatter);

        List<Line> lines = new ArrayList<>();
        // Lines are listed trend first when present, then future points, then the main line.
        if (withTrend) {
            lines.add(trendLine);
        }
        lines.add(futureLine);
        lines.add(balanceLine);

        LineChartData data = new LineChartData(lines);

        data.setAxisYLeft(new Axis()
                .setFormatter(axisFormatter)
                .setHasLines(true)
                .setInside(true)
                .setLineColor(axisColor)
                .setTextColor(textColor));
        data.setAxisXBottom(new Axis(axisValues)
                .setHasLines(true)
                .setLineColor(axisColor)
                .setTextColor(textColor));
        return data;
    }

    /**
     * Builds one slice per service in list order, each the sum of that service's amounts. data
     * must hold a list for every service in services, or the summing loop throws
     * NullPointerException.
     */
    public PieChartData generatePieChartData(final Context context,
                                             final List<ServiceMetadata.Service> services,
                                             final HashMap<ServiceMetadata.Service, ArrayList<Long>> data) {
        if (getActivity() == null) {
            return null;
        }
        int divisor = 1;
        int appendChar = 0;
        for (final ServiceMetadata.Service service : services) {
            long sum = 0;
            for (final long spent : data.get(service)) {
                sum += spent;
            }
            // A sum above 1,000,000 picks divisor 1,000,000 and suffix M, and a sum above 1,000
            // picks 1,000 and K. A single service summing 2,500,000 gets M.
            if (sum > 1000 * 1000) {
                divisor = 1000 * 1000;
                // suffix for millions
                appendChar = 'M';
            } else if (sum > 1000) {
                divisor = 1000;
                // suffix for thousands
                appendChar = 'K';
            }
        }
        SimplePieChartValueFormatter formatter = new SimplePieChartValueFormatter();
        formatter.setDecimalDigitsNumber(0);
        if (appendChar != 0) {
            formatter.setAppendedText(new char[]{(char) appendChar});
        }
        List<SliceValue> values = new ArrayList<>();
        for (final ServiceMetadata.Service service : services) {
            long sum = 0;
            for (final long spent : data.get(service)) {
                sum += spent;
            }
            // sum / divisor is long division, so the remainder is dropped: 2,500,000 / 1,000,000
            // gives 2, labeled 2M with no decimals. A zero service color falls back to
            // default_service_color.
            SliceValue value = new SliceValue(sum / divisor,
                    service.getColor() == 0 ? ContextCompat.getColor(context, R.color.default_service_color) : service.getColor());
            values.add(value);
        }
        PieChartData data2 = new PieChartData(values);
        data2.setHasLabels(true);
        data2.setHasLabelsOnlyForSelected(false);
        data2.setHasLabelsOutside(false);
        data2.setHasCenterCircle(true);
        data2.setCenterCircleScale(0.8f);
        data2.setFormatter(formatter);

        // The first center line is the current account tag's name, or empty when the account or
        // its tag is missing.
        if (mTagMetadata != null) {
            final TagMetadata.Tag tag = mTagMetadata.getTag(mCurrentType);
            data2.setCenterText1((mCurrentType == null || tag == null) ? "" : tag.getName());
        }
        data2.setCenterText1FontSize(ChartUtils.px2sp(context.getResources().getDisplayMetrics().scaledDensity,
                (int) context.getResources().getDimension(R.dimen.pie_chart_text_size_1)));

        data2.setCenterText2("Payments");
        data2.setCenterText2FontSize(ChartUtils.px2sp(context.getResources().getDisplayMetrics().scaledDensity,
                (int) context.getResources().getDimension(R.dimen.pie_chart_text_size_2)));
        return data2;
    }

    /**
     * Queries amount, date and tags for transactions from `from` inclusive to `to` exclusive,
     * under the fragment's URI, narrowed by an optional tag and by the account. from -1 drops the
     * lower bound. The caller owns the returned cursor and must close it.
     */
    private Cursor getTrxsChartCursor(final String tag, final long from, final long to, boolean isExact) throws Exception {
        String[] projection = new String[]{
                "_id",
                "trx_amount",
                "trx_created",
                "trx_tags"
        };
        Uri uri = BaseActivity.fragmentArgumentsToIntent(mArguments).getData();
        if (uri == null) {
            uri = WalletContract.Trxs.buildTrxUri(getActivity());
        }

        String tagToSearch = tag;
        if (tagToSearch == null) {
            // Without an explicit tag, TOPIC_INCOME is used only when a filter is set that is not
            // an expenses filter, the balance view is off and isExact is false. Otherwise the URI
            // is not narrowed.
            tagToSearch = (mCurrentFilter != null && !mCurrentFilter.contains("TOPIC_EXPENSES") &&
                    !PrefUtils.shouldShowBalance(getActivity()) && !isExact) ?
                    "TOPIC_INCOME" : null;
        }
        if (!TextUtils.isEmpty(tagToSearch)) {
            uri = WalletContract.Trxs.buildCategoryTagFilterUri(uri,
                    new String[]{tagToSearch},
                    1);
        }
        // For example, from 1000 and to 2000 give trx_created>=1000 AND trx_created<2000, while
        // from -1 gives trx_created<2000.
        String selection = from != -1 ?
                "trx_created>=" + from +
                        " AND trx_created<" + to :
                "trx_created<" + to;
        if (mCurrentType == null && mArguments != null) {
            mCurrentType = mArguments.getString("ACCOUNT");
        }
        // The account LIKE filter is added unless the account is account_all; single quotes are
        // doubled.
        if (mCurrentType != null && !mCurrentType.equals(getString(R.string.account_all))) {
            selection = (selection == null ? "" : (selection + " AND ")) +
                    "trx_tags" + " like '%" + mCurrentType.replace("'", "''") + "%'";
        }

        LOGD(TAG, uri.toString() + " : " + selection);
        return getActivity().getContentResolver().query(uri, projection, selection, null, null);
    }

    /**
     * Where-clause for targets lying inside the current calendar month: start on or after its
     * first second and end on or before its last second, plus the account filter on target_tags.
     */
    private String getTargetsSelection() {

        final Calendar calendar = Calendar.getInstance();
        final Calendar startTime = (Calendar) calendar.clone();
        final Calendar endTime = (Calendar) calendar.clone();
        startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
        startTime.set(Calendar.HOUR_OF_DAY, startTime.getActualMinimum(Calendar.HOUR_OF_DAY));
        startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
        startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
        endTime.set(Calendar.DAY_OF_MONTH, endTime.getActualMaximum(Calendar.DAY_OF_MONTH));
        endTime.set(Calendar.HOUR_OF_DAY, endTime.getActualMaximum(Calendar.HOUR_OF_DAY));
        endTime.set(Calendar.MINUTE, endTime.getActualMaximum(Calendar.MINUTE));
        endTime.set(Calendar.SECOND, endTime.getActualMaximum(Calendar.SECOND));
        final long until = endTime.getTimeInMillis();
        final long from = startTime.getTimeInMillis();

        String selection = from != -1 ? "target_start>=" + from +
                " AND target_end<=" + until :
                "target_end<" + until;
        if (mCurrentType == null && mArguments != null) {
            mCurrentType = mArguments.getString("ACCOUNT");
        }
        if (mCurrentType != null && !mCurrentType.equals(getString(R.string.account_all))) {
            selection += " AND target_tags like '%" + mCurrentType.replace("'", "''") + "%'";
        }
        return selection;
    }

    /**
     * Sums column 1 of a cursor whose column 2 holds tags. Expenses, by filter or tag, add only
     * the absolute value of negative amounts. A tag adds rows containing it, and no tag adds all
     * rows. In those two cases negatives count as 0 when the balance view is off and getAll is
     * false. For example, amounts 100, -40 and 25 give 40 for expenses; with no tag they give 85
     * with getAll true and 125 otherwise.
     */
    private double getBalance(final Cursor c, final String tag, final boolean getAll) throws Exception {
        double balance = 0;
        if (c == null) return 0;
        final TagMetadata.Tag filterTag = mTagMetadata == null ? null : mTagMetadata.getTag(mCurrentFilter);
        final boolean isType = filterTag != null && "TYPE".equals(filterTag.getCategory());
        final boolean isNone = "SUB_TOPIC_NONE".equals(mCurrentFilter);
        if (c != null) {

            for (c.moveToPosition(-1);
                 c.moveToNext();
                    ) {
                if ("TOPIC_INCOME".equalsIgnoreCase(tag)) {
                    LOGI(TAG, c.getString(2) + " - " + c.getDouble(1));
                }
                if (c.getString(2).contains("SUB_TOPIC_NONE") &&
                        !isNone && !isType) {
                    continue;
                }
                // The expenses rule wins over a tag, so the TOPIC_EXPENSES tag never reaches the
                // tag test below.
                if ((mCurrentFilter != null && mCurrentFilter.contains("TOPIC_EXPENSES")) ||
                        "TOPIC_EXPENSES".equalsIgnoreCase(tag)) {
                    if (c.getDouble(1) < 0) {
                        balance += c.getDouble(1) * -1;
                    }
                } else if (!TextUtils.isEmpty(tag)) {
                    String tags = c.getString(2);
                    double amount = c.getDouble(1);
                    if (tags.contains(tag)) {
                        balance += (!PrefUtils.shouldShowBalance(getActivity()) &&
                                !getAll && amount < 0) ? 0 : amount;
                    }
                } else {
                    balance += (!PrefUtils.shouldShowBalance(getActivity()) &&
                            !getAll && c.getDouble(1) < 0) ? 0 : c.getDouble(1);
                }
            }
        }
        return balance;
    }

    /**
     * The interval range plus the account LIKE filter. When the range is null and an account is
     * set, the result is the empty string.
     */
    private String getBalanceSelection(final int interval, final boolean getAll) {
        String selection = getIntervalSelection(interval, getAll);
        if (mCurrentType == null && mArguments != null) {
            mCurrentType = mArguments.getString("ACCOUNT");
        }
        if (mCurrentType != null && !mCurrentType.equals(getString(R.string.account_all))) {
            if (selection == null) {
                selection = "";
            } else {
                selection += " AND trx_tags like '%" + mCurrentType.replace("'", "''") + "%'";
            }
        }
        return selection;
    }

    /**
     * Range anchored at UIUtils.getCurrentTime, with an inclusive start and an exclusive end. It
     * covers the day, the Monday-to-Sunday week, the month or the year containing that time; other
     * interval values give the month. A time of 0 or less gives null.
     */
    private String getIntervalSelection(final int interval, final boolean getAll) {
        final String selection;
        final long date = UIUtils.getCurrentTime(getActivity());
        // Each case mirrors getTrxsSelection, but anchored at the current time instead of
        // mCurrentPeriod.
        if (date > 0) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setTimeInMillis(date);
            final Calendar from = (Calendar) calendar.clone();
            final Calendar to = (Calendar) calendar.clone();
            switch (interval) {
                case 0:
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
                case 1:
                    from.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
                case 2:
                    if (!PrefUtils.shouldShowBalance(getActivity()) && !getAll) {
                        from.setFirstDayOfWeek(Calendar.MONDAY);
                    }
                    from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
                case 3:
                    from.set(Calendar.MONTH, 0);
                    from.set(Calendar.DAY_OF_YEAR, from.getActualMinimum(Calendar.DAY_OF_YEAR));
                    from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.MONTH, to.getActualMaximum(Calendar.MONTH));
                    to.set(Calendar.DAY_OF_YEAR, to.getActualMaximum(Calendar.DAY_OF_YEAR));
                    to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
                default:
                    from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
                    to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                    to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
                    to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
                    to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));
                    break;
            }
            final long timeTo = to.getTimeInMillis();
            final long timeFrom = from.getTimeInMillis();
            selection = "trx_created>=" + timeFrom +
                    " AND trx_created<" + timeTo;
        } else {
            selection = null;
        }
        return selection;
    }

    /**
     * Sums target_amount over every row; a null cursor gives 0.
     */
    private double getTargets(final Cursor c) throws Exception {
        double targetAmount = 0;
        if (c == null) return 0;
        if (c != null) {
            for (c.moveToPosition(-1);
                 c.moveToNext();
                    ) {
                targetAmount += c.getDouble(1);
            }
        }
        return targetAmount;
    }

    /**
     * Builds the body of one card from its report path and returns it. When the card's cursor is
     * missing, it starts that card's loader and returns null. The loader's result then calls
     * notifyItemChanged(index), and the next bind calls this method again.
     */
    public View createWidget(final Context context,
                             final String reportPath,
                             final int color,
                             final int interval,
                             final int index,
                             final LayoutInflater inflater,
                             final WidgetViewHolder holder) throws Exception {

        // Writing type and interval into mArguments before any restart is what tells
        // onCreateLoader which query to build for loader id index.
        if (getActivity() == null || isDetached() || mArguments == null) return null;
        LOGD(TAG, reportPath + " - " + interval);
        String balance;
        mArguments.putString("type", reportPath);
        mArguments.putInt("interval", interval);
        LineChartView mChart;
        PieChartView tChart;
        View view = null;
        // Prefix order matters: each _CHART type is tested before its shorter BALANCE, INCOME or
        // EXPENSES prefix, which would also match it.
        if (reportPath.startsWith("REPORT_BALANCE_CHART")) {
            // The balance chart does not wait for a card cursor. generateLineChartData queries its
            // own cursors per point inside an AsyncTask, and the chart stays hidden until the data
            // is set.
            mChart = new LineChartView(context);
            view = mChart;
            mChart.setZoomType(ZoomType.HORIZONTAL);
            mChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
            mChart.setValueSelectionEnabled(true);
            mChart.setVisibility(View.GONE);
            mChart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) context.getResources().getDimension(R.dimen.pie_chart_height)));
            final LineChartView chart = mChart;
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    // getAll true gives running totals, so each point is the balance up to its
                    // time.
                    return generateLineChartData(mCursors.get(index), interval, true);
                }

                @Override
                public void onPostExecute(Object data) {
                    chart.setLineChartData((LineChartData) data);
                    chart.setVisibility(View.VISIBLE);
                }
            }.execute();
        } else if (reportPath.startsWith("REPORT_BALANCE")) {
            // A closed cursor counts as missing, so clearAll or a replaced cursor makes this card
            // load again.
            if (mCursors.get(index) == null || mCursors.get(index).isClosed()) {
                getLoaderManager().restartLoader(index, mArguments, this);
                return view;
            }
            view = inflater.inflate(R.layout.itemview_report_card_balance, null);
            // The balance layout's root is a TextView. It shows 0 when the filter is exactly
            // TOPIC_EXPENSES, and otherwise getBalance over all rows with getAll true.
            if (view instanceof TextView) {
                try {
                    balance = CurrencyUtils.convertToText("TOPIC_EXPENSES".equalsIgnoreCase(mCurrentFilter) ? 0 :
                            getBalance(mCursors.get(index), null, true), "");
                    ((TextView) view).setText(balance);
                } catch (final Exception e) {
                    LOGE(TAG, e.toString());
                }
            }
        } else if (reportPath.startsWith("REPORT_TARGETS")) {
            if (mCursors.get(index) == null) {
                mArguments.putString("type", "REPORT_TARGETS");
                getLoaderManager().restartLoader(index, mArguments, this);
                return view;
            }
            view = inflater.inflate(R.layout.itemview_report_card_balance, null);
            if (view instanceof TextView) {
                try {
                    double total = getTargets(mCursors.get(index));
                    balance = CurrencyUtils.convertToText(total, "");
                    ((TextView) view).setText(balance);
                } catch (final Exception e) {
                    LOGE(TAG, e.toString());
                }
            }
        } else if (reportPath.startsWith("REPORT_INCOME_CHART")) {
            if (mCursors.get(index) == null || mCursors.get(index).isClosed()) {
                mArguments.putString("type", "REPORT_TARGETS");
                getLoaderManager().restartLoader(index, mArguments, this);
                return view;
            }
            mChart = new LineChartView(context);
            view = mChart;
            mChart.setZoomType(ZoomType.HORIZONTAL);
            mChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
            mChart.setValueSelectionEnabled(true);
            mChart.setVisibility(View.GONE);
            mChart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) context.getResources().getDimension(R.dimen.pie_chart_height)));
            final LineChartView chart = mChart;
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    // getAll false gives buckets that cover the current period, each from its own
                    // start.
                    return generateLineChartData(mCursors.get(index), interval, false);
                }

                @Override
                public void onPostExecute(Object data) {
                    // Null data means the fragment left during the work, and the chart then stays
                    // hidden.
                    if (data != null) {
                        chart.setLineChartData((LineChartData) data);
                        chart.setVisibility(View.VISIBLE);
                    }
                }
            }.execute();
        } else if (reportPath.startsWith("REPORT_INCOME")) {
            if (mCursors.get(index) == null || mCursors.get(index).isClosed()) {
                getLoaderManager().restartLoader(index, mArguments, this);
                return view;
            }
            view = inflater.inflate(R.layout.itemview_report_card_balance, null);
            if (view instanceof TextView) {
                try {
                    // 0 when the filter is exactly TOPIC_EXPENSES. Otherwise it is the sum of
                    // income rows, with negatives dropped when the balance view is off.
                    balance = CurrencyUtils.convertToText("TOPIC_EXPENSES".equalsIgnoreCase(mCurrentFilter) ? 0 :
                            getBalance(mCursors.get(index), "TOPIC_INCOME", false), "");
                    ((TextView) view).setText(balance);
                } catch (final Exception e) {
                    LOGE(TAG, e.toString());
                }
            }
        } else if (reportPath.startsWith("REPORT_EXPENSES_CHART")) {
            // The pie sits in a horizontal row with chart weight 2 and legend weight 1, so the
            // chart takes two thirds of the width.
            final LinearLayout mChartLayout = new LinearLayout(context);
            mChartLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mChartLayout.setPadding(16, 16, 12, 16);
            mChartLayout.setOrientation(LinearLayout.HORIZONTAL);
            mChartLayout.setGravity(Gravity.CENTER_VERTICAL);
            tChart = new PieChartView(context);
            tChart.setValueSelectionEnabled(true);
            tChart.setVisibility(View.GONE);
            tChart.setLayoutParams(new LinearLayout.LayoutParams(0,
                    (int) context.getResources().getDimension(R.dimen.pie_chart_height),
                    2));

            // Expenses are taken from the current calendar month, from its first second to its
            // last.
            final Calendar calendar = Calendar.getInstance();
            final Calendar from = (Calendar) calendar.clone();
            final Calendar to = (Calendar) calendar.clone();

            from.set(Calendar.DAY_OF_MONTH, from.getActualMinimum(Calendar.DAY_OF_MONTH));
            from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
            from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
            from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));
            to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
            to.set(Calendar.HOUR_OF_DAY, to.getActualMaximum(Calendar.HOUR_OF_DAY));
            to.set(Calendar.MINUTE, to.getActualMaximum(Calendar.MINUTE));
            to.set(Calendar.SECOND, to.getActualMaximum(Calendar.SECOND));

            final long timeTo = to.getTimeInMillis();
            final long timeFrom = from.getTimeInMillis();

            final LinearLayout linearLayout = mChartLayout;
            view = linearLayout;
            final PieChartView chart = tChart;

            Cursor selectedCursor = null;
            try {
                // This query runs on the binding thread; only the slice building moves to the
                // AsyncTask.
                selectedCursor = getTrxsChartCursor("TOPIC_EXPENSES", timeFrom, timeTo, false);
                if (selectedCursor != null) {
                    selectedCursor.moveToPosition(-1);
                }
            } catch (Exception e) {
                LOGE(TAG, e.toString());
            }
            final HashMap<ServiceMetadata.Service, ArrayList<Long>> trxServices = new HashMap<>();
            long spent;
            if (selectedCursor != null) {
                while (selectedCursor.moveToNext()) {
                    spent = selectedCursor.getLong(1);
                    // Only negative amounts count as expenses. Each is stored as a positive value
                    // under the service found in the row's tags, and rows without a service are
                    // dropped.
                    if (spent >= 0) continue;
                    final String tag = selectedCursor.getString(3);
                    LOGD(TAG, "tagsString: " + tag);
                    ServiceMetadata.Service service = null;
                    if (mServiceMetadata != null && !TextUtils.isEmpty(tag)) {
                        service = mServiceMetadata.getTrxGroupService(tag.split(","), "SERVICE");
                    }
                    if (service != null) {
                        LOGD(TAG, "service: " + service.getName());
                        if (!trxServices.containsKey(service)) {
                            trxServices.put(service, new ArrayList<Long>());
                        }
                        trxServices.get(service).add((spent < 0 ? -1 : 1) * spent);
                    }
                }
                selectedCursor.close();
            }
            Set<ServiceMetadata.Service> keys = trxServices.keySet();
            final List<ServiceMetadata.Service> services = new ArrayList<ServiceMetadata.Service>(keys);
            // Sorting by order in category fixes both the slice order and the legend order.
            Collections.sort(services, new Comparator<ServiceMetadata.Service>() {

                @Override
                public int compare(ServiceMetadata.Service o1, ServiceMetadata.Service o2) {
                    return o1.getOrderInCategory() - o2.getOrderInCategory();
                }
            });
            // The chart and legend are added to the row only when data comes back, so until then
            // the returned body is an empty row.
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return generatePieChartData(context, services, trxServices);
                }

                @Override
                public void onPostExecute(Object data) {
                    if (data != null) {
                        chart.setPieChartData((PieChartData) data);
                        chart.setVisibility(View.VISIBLE);
                        linearLayout.addView(chart);
                        final LinearLayout legendContanier = new LinearLayout(context);
                        legendContanier.setLayoutParams(new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        legendContanier.setOrientation(LinearLayout.VERTICAL);
                        for (final ServiceMetadata.Service service : services) {
                            // Each legend entry shows the service name and a ring in its color, or
                            // the default color when the service has none, on a white fill.
                            View legend = inflater.inflate(R.layout.itemview_report_pie_chart_legend, null);
                            ((TextView) legend.findViewById(R.id.widget_legend_name)).setText(service.getName());
                            ((GradientDrawable) legend.findViewById(R.id.widget_logo_image)
                                    .getBackground().mutate()).setStroke(10,
                                    service.getColor() == 0 ? ContextCompat.getColor(context, R.color.default_service_color) : service.getColor());
                            ((GradientDrawable) legend.findViewById(R.id.widget_logo_image)
                                    .getBackground().mutate()).setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                            legendContanier.addView(legend);
                        }
                        linearLayout.addView(legendContanier);
                    }
                }
            }.execute();

        } else if (reportPath.startsWith("REPORT_EXPENSES")) {
            if (mCursors.get(index) == null || mCursors.get(index).isClosed()) {
                getLoaderManager().restartLoader(index, mArguments, this);
                return view;
            }
            view = inflater.inflate(R.layout.itemview_report_card_balance, null);
            if (view instanceof TextView) {
                try {
                    // 0 when the filter is exactly TOPIC_INCOME. Otherwise getBalance with the
                    // expenses tag sums the absolute values of negative amounts.
                    balance = CurrencyUtils.convertToText("TOPIC_INCOME".equalsIgnoreCase(mCurrentFilter) ? 0 :
                            getBalance(mCursors.get(index), "TOPIC_EXPENSES", false), "");
                    ((TextView) view).setText(balance);
                } catch (final Exception e) {
                    LOGE(TAG, e.toString());
                }
            }
        } else if (reportPath.startsWith("REPORT_CAT")) {
            if (mCursors.get(index) == null || mCursors.get(index).isClosed()) {
                getLoaderManager().restartLoader(index, mArguments, this);
                return view;
            } else if (mCursors.get(index).getCount() == 0) {
                return null;
            }
            view = (HorizontalScrollView) inflater.inflate(R.layout.fragment_report_scrollable, null);
            final ViewGroup mTagsList = (ViewGroup) view.findViewById(R.id.categories_list);
            final Cursor tagsCursor = mCursors.get(index);
            tagsCursor.moveToPosition(-1);
            View categoryView;
            TextView nameView;
            TextView amountView;
            ImageView iconView;
            ViewGroup iconContainer;
            View divider;
            if (!tagsCursor.isClosed()) {
                while (tagsCursor.moveToNext()) {
                    final Tag tag = new Tag();
                    // Reads tag fields by index from TagMetadata.TagsQuery.PROJECTION; the tag
                    // string may be null and is only split when present.
                    tag.tag = tagsCursor.getString(2);
                    tag.name = tagsCursor.getString(3);
                    tag.icon = tagsCursor.getString(8);
                    tag.logo = tagsCursor.getString(9);
                    tag.tagsString = tagsCursor.getString(10);
                    if (tag.tagsString != null) {
                        tag.tags = StringsUtil.toList(tag.tagsString.split(","));
                    }
                    final int tagColor = tagsCursor.getInt(7);
                    categoryView = inflater.inflate(R.layout.itemview_report_card_simple_item, null);
                    nameView = (TextView) categoryView.findViewById(R.id.categories_name);
                    amountView = (TextView) categoryView.findViewById(R.id.categories_amount);
                    divider = categoryView.findViewById(R.id.widget_drawer);
                    iconView = (ImageView) categoryView.findViewById(R.id.categories_icon);
                    iconContainer = (ViewGroup) categoryView.findViewById(R.id.categories_icon_container);
                    iconContainer.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.GONE);
                    iconContainer.setBackgroundResource(R.drawable.bg_tag_default);
                    final int padding = getResources().getDimensionPixelSize(R.dimen.item_padding_small);
                    iconContainer.setPadding(padding, padding, padding, padding);
                    // On a colored card (color not 0), the ring, tint and text are white or light;
                    // otherwise they follow the tag's own color.
                    if (color == 0) {
                        ((GradientDrawable) iconContainer.getBackground().mutate()).setStroke(1, tagColor);
                    } else {
                        ((GradientDrawable) iconContainer.getBackground().mutate()).setStroke(1, Color.WHITE);
                    }
                    nameView.setVisibility(View.VISIBLE);
                    amountView.setVisibility(View.GONE);
                    nameView.setText(tag.name);
                    if (color != 0) {
                        nameView.setTextColor(ContextCompat.getColor(context, R.color.white_text_normal));
                        iconView.setColorFilter(ContextCompat.getColor(context, R.color.white));
                    } else {
                        nameView.setTextColor(ContextCompat.getColor(context, R.color.black_text_normal));
                        iconView.setColorFilter(tagColor);
                    }
                    if (!TextUtils.isEmpty(tag.icon)
                            && !StringsUtil.isURL(tag.icon)) {
                        final int icon = context.getResources()
                                .getIdentifier(tag.icon, "drawable", context.getPackageName());
                        if (icon > 0) {
                            iconView.setImageResource(icon);
                        }
                    } else {
                        if (TextUtils.isEmpty(tag.icon)) {
                            iconView.setBackgroundResource(R.drawable.bg_tag_cover);
                            ((GradientDrawable) iconView.getBackground().mutate()).setColor(tagColor);
                        } else {
                            mImageLoader.loadImage(tag.icon, iconView, true);
                        }
                    }
                    final View actions = categoryView.findViewById(R.id.actions);
                    if (actions != null) {
                        actions.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                if (view.getId() == R.id.actions) {
                                    final PopupMenu menu = new PopupMenu(context, view);
                                    menu.getMenuInflater().inflate(R.menu.menu_item, menu.getMenu());
                                    // The third entry of the shared item menu is made visible for
                                    // category entries.
                                    menu.getMenu().getItem(2).setVisible(true);
                                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(final MenuItem item) {
                                            final TrxsHelper helper = new TrxsHelper(getActivity());
                                            switch (item.getItemId()) {
                                                case R.id.menu_share:
                                                    helper.shareTrx(getActivity(), R.string.template_share_trx,
                                                            "#SwiftPay", tag.name, "" + tag.amount, tag.tag);
                                                    return true;
                                                case R.id.menu_delete:
                                                    Snackbar
                                                            .make(getActivity().findViewById(R.id.main_content), tag.name + " deleted.", Snackbar.LENGTH_LONG)
                                                            .show();
                                                    helper.deleteTrx(tag.tag);
                                                    return true;
                                                default:
                                                    break;
                                            }
                                            return false;
                                        }
                                    });
                                    menu.show();
                                }
                            }
                        });
                    }
                    // A tap reports the tag to the host with no icon view.
                    categoryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            mCallbacks.onTagSelected(tag, null);
                        }
                    });
                    // Each entry is fixed at the widget_number_circle_size width, and the strip
                    // scrolls horizontally when entries overflow.
                    mTagsList.addView(categoryView, new LinearLayout.LayoutParams(getResources().
                            getDimensionPixelSize(R.dimen.widget_number_circle_size),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        } else if (reportPath.startsWith("REPORT_SERVICES")) {
            if (mCursors.get(index) == null || mCursors.get(index).isClosed()) {
                getLoaderManager().restartLoader(index, mArguments, this);
                return view;
            }
            view = (HorizontalScrollView) inflater.inflate(R.layout.fragment_report_scrollable, null);
            final ViewGroup mServicesList = (ViewGroup) view.findViewById(R.id.categories_list);
            final Cursor servicesCursor = mCursors.get(index);
            servicesCursor.moveToPosition(-1);
            View serviceView;
            TextView nameView;
            ImageView iconView;
            if (!servicesCursor.isClosed()) {
                while (servicesCursor.moveToNext()) {
                    final Service service = new Service();
                    // Columns follow ServiceQuery.NORMAL_PROJECTION. service_tags must be
                    // non-null, because it is split without a check.
                    service.tag = servicesCursor.getString(1);
                    service.name = servicesCursor.getString(2);
                    service.icon = servicesCursor.getString(4);
                    service.tagsString = servicesCursor.getString(3);
                    service.tags = StringsUtil.toList(service.tagsString.split(","));
                    final int tagColor = servicesCursor.getInt(5);
                    serviceView = inflater.inflate(R.layout.itemview_report_card_simple_item, null);
                    nameView = (TextView) serviceView.findViewById(R.id.categories_name);
                    iconView = (ImageView) serviceView.findViewById(R.id.categories_logo);
                    nameView.setText(service.name);
                    if (color != 0) {
                        nameView.setTextColor(ContextCompat.getColor(context, R.color.white_text_normal));
                        iconView.setColorFilter(ContextCompat.getColor(context, R.color.white));
                    } else {
                        nameView.setTextColor(ContextCompat.getColor(context, R.color.black_text_normal));
                        iconView.setColorFilter(null);
                    }
                    if (!TextUtils.isEmpty(service.icon)
                            && !StringsUtil.isURL(service.icon)) {
                        final int icon = context.getResources()
                                .getIdentifier(service.icon, "drawable", context.getPackageName());
                        if (icon > 0) {
                            iconView.setImageResource(icon);
                        }
                    } else {
                        if (TextUtils.isEmpty(service.icon)) {
                            iconView.setBackgroundResource(R.drawable.bg_tag_cover);
                            ((GradientDrawable) iconView.getBackground().mutate()).setColor(tagColor);
                        } else {
                            mImageLoader.loadImage(service.icon, iconView, true);
                        }
                    }
                    final View actions = serviceView.findViewById(R.id.actions);
                    if (actions != null) {
                        actions.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                if (view.getId() == R.id.actions) {
                                    final PopupMenu menu = new PopupMenu(context, view);
                                    menu.getMenuInflater().inflate(R.menu.menu_item, menu.getMenu());
                                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(final MenuItem item) {
                                            final TrxsHelper helper = new TrxsHelper(getActivity());
                                            switch (item.getItemId()) {
                                                case R.id.menu_share:
                                                    helper.shareTrx(getActivity(), R.string.template_share_trx,
                                                            "#SwiftPay", service.name, "" + service.counter, service.tag);
                                                    return true;
                                                case R.id.menu_delete:
                                                    Snackbar
                                                            .make(getActivity().findViewById(R.id.main_content), service.name + " deleted.", Snackbar.LENGTH_LONG)
                                                            .show();
                                                    helper.deleteTrx(service.tag);
                                                    return true;
                                                default:
                                                    break;
                                            }
                                            return false;
                                        }
                                    });
                                    menu.show();
                                }
                            }
                        });
                    }
                    serviceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                        }
                    });
                    mServicesList.addView(serviceView);
                }
            }
        } else if (reportPath.startsWith("REPORT_LAST_RECORDS")) {
            // Recording the token lets onLoadFinished show the empty view for this card and lets
            // onTrxsContentChanged reload it.
            mTrxsQueryToken = index;
            if (mCursors.get(index) == null || mCursors.get(index).isClosed()) {
                // reloadTrxData destroys and restarts this card's loader with mArguments, whose
                // type is this card's path.
                reloadTrxData(index, mArguments, true);
                return view;
            }
            // The holder's nested list becomes the body. Its adapter takes the cursor that
            // mCursors also holds and closes whichever cursor it replaces.
            holder.trxsAdapter.changeCursor(mCursors.get(index));
            holder.trxsAdapter.setRowIndex(index);
            view = holder.trxsList;
        } else if (reportPath.startsWith("REPORT_MODES")) {
            if (mCursors.get(index) == null || mCursors.get(index).isClosed()) {
                LOGE(TAG, "Modes cursor at " + index + " is null.");
                getLoaderManager().restartLoader(index, mArguments, this);
                return view;
            }
            final List<TagMetadata.Tag> modeTags = mTagMetadata != null ?
                    mTagMetadata.getTagsInCategory("SUB_TOPIC") : null;
            // Up to three modes share one row with equal weights, so two modes take half the width
            // each. More modes go into a horizontal scroll at their natural widths.
            final boolean layoutPriority = modeTags != null && modeTags.size() <= 3;
            final View hScroll;
            final LinearLayout linearLayout;
            if (layoutPriority) {
                final LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                final LinearLayout innerScroll = new LinearLayout(context);
                innerScroll.setOrientation(LinearLayout.HORIZONTAL);
                innerScroll.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                row.addView(innerScroll);
                linearLayout = innerScroll;
                hScroll = row;
            } else {
                hScroll = new HorizontalScrollView(context);
                hScroll.setHorizontalScrollBarEnabled(false);
                hScroll.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                final LinearLayout innerScroll = new LinearLayout(context);
                innerScroll.setOrientation(LinearLayout.HORIZONTAL);
                innerScroll.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout = innerScroll;
                ((HorizontalScrollView) hScroll).addView(innerScroll);
            }

            // view stays null unless at least one mode tag exists, so no modes means no body and
            // no cache entry.
            view = null;
            if (modeTags != null) {
                for (final TagMetadata.Tag tag : modeTags) {
                    try {
                        final View modeItem = inflater.inflate(R.layout.itemview_report_mode_item, null);
                        final TextView mode = (TextView) modeItem.findViewById(R.id.mode_name);
                        final TextView balanceView = (TextView) modeItem.findViewById(R.id.text2);
                        mode.setText(tag.getName().toUpperCase());
                        // Each mode's figure is getBalance over the income rows whose tags contain
                        // that mode's id, with negatives dropped when the balance view is off.
                        balanceView.setText(CurrencyUtils.convertToText(
                                getBalance(mCursors.get(index), tag.getId(), false), ""));
                        modeItem.setBackgroundColor(tag.getColor() != 0 ? tag.getColor() :
                                ContextCompat.getColor(getActivity(), R.color.default_tag_color));
                        modeItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens history filtered to this mode and the current account,
                                // then finishes the current activity.
                                final Intent intent = new Intent(getActivity(), HistoryActivity.class);
                                intent.putExtra("ACCOUNT", mCurrentType);
                                intent.putExtra("STATE_FILTER", tag.getId());
                                startActivity(intent);
                                getActivity().finish();
                            }
                        });

                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                !layoutPriority ? ViewGroup.LayoutParams.WRAP_CONTENT :
                                        0, ViewGroup.LayoutParams.WRAP_CONTENT,
                                !layoutPriority ? 0 : 1);
                        // These margins are raw pixels, not scaled by density.
                        llp.leftMargin = 8;
                        llp.rightMargin = 8;
                        linearLayout.addView(modeItem, llp);
                    } catch (final Exception e) {
                        LOGE(TAG, e.toString(), e);
                    }
                    view = hScroll;
                }
            }
        }
        // The report path becomes the body's view tag.
        if (view != null) view.setTag(reportPath);

        return view;
    }

    /**
     * Drops every cached card body. It then closes the card cursors found under keys from 0 up to
     * the map's size, and empties the map. The next bind of each card therefore goes through
     * createWidget and restarts its loader.
     */
    private void clearAll() {

        mWidgets.clear();

        for (int i = 0; i < mCursors.size(); i++) {
            if (mCursors.get(i) != null) {
                mCursors.get(i).close();
            }
        }
        mCursors.clear();

    }
}
