/*
 * Shows transactions from the wallet content provider in a RecyclerView. The list can be split
 * into sections by service, topped by a row of per-subtopic balance cards, and, on the dashboard,
 * ended by a "more" row; inside TrxsActivity it also shows a balance summary and a line or bubble
 * chart. Data comes through the LoaderManager: tag metadata and service metadata load first, and
 * each of them finishing calls reloadTrxData, which restarts the balance loader and then the list
 * loader. onLoadFinished stores the cursors and calls updateRecyclerView, which waits until both
 * the list cursor and the service metadata exist. The arguments given to reloadFromArguments
 * choose the URI, account tag, tag filter and period that every selection builder reads, and the
 * content observers registered in onAttach repeat the same reloads when provider data changes.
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
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.SectionedRecyclerViewAdapter;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.ui.widget.DividerItemDecoration;
import com.peldedex.android.med.util.CurrencyUtils;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.ThrottledContentObserver;
import com.peldedex.android.med.util.TimeUtils;
import com.peldedex.android.med.util.TrxsHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.formatter.SimpleBubbleChartValueFormatter;
import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.BubbleChartData;
import lecho.lib.hellocharts.model.BubbleValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.BubbleChartView;
import lecho.lib.hellocharts.view.LineChartView;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.LOGV;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * The host activity must implement Callbacks; onAttach throws otherwise. The fragment is its own
 * loader callback for five loader ids: 1 (list), 3 (search list), 4 (tags), 5 (balance) and 9
 * (services).
 */
public class TrxsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = makeLogTag(TrxsFragment.class);

    // query token (arbitrary number) for trxs query
    private int mTrxQueryToken;
    /**
     * The list cursor delivered by loader 1 or 3. onLoadFinished closes the previous instance when
     * a different one arrives. The adapter's hasHeader and hasFooter read this field directly, not
     * the adapter's own copy.
     */
    private Cursor mCursor;
    /**
     * Balance rows from loader 5, read only by updateSummaryView; replaced instances are closed in
     * onLoadFinished.
     */
    private Cursor mBalanceCursor;
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private View mLoadingView;
    private DividerItemDecoration mItemDecorator;
    private ImageLoader mImageLoader;
    private int mDefaultTrxColor;

    // the uri associated with the data this fragment is showing (could be null)
    private Uri mCurrentUri;
    /**
     * Account tag from the "ACCOUNT" argument. When it is not the account_all string, every
     * selection builder adds a trx_tags LIKE filter for it. Several builders fill it lazily from
     * the arguments when it is still null.
     */
    private String mCurrentType;
    private int mCurrentIndex;
    /**
     * Tag id from the "STATE_FILTER" argument. It turns the default list URI into a tag-filter
     * URI, and the value "TOPIC_EXPENSES" flips the sign of the summed amounts in getBalance and
     * in the line chart.
     */
    private String mCurrentFilter;
    /**
     * Milliseconds taken from the "period" argument. When it is above 0, onCreateLoader limits the
     * list to the calendar interval that contains it.
     */
    private long mCurrentPeriod;
    /**
     * A clone of the last arguments given to reloadFromArguments. It is passed to the list loader
     * as its data bundle and is saved and restored across instance state.
     */
    private Bundle mArguments;
    private boolean mTrxStarred;
    private BubbleChartView mBubbleChart;
    private LineChartView mLineChart;
    private ViewGroup mContainer;

    private TextView mSummary;
    private ImageView mTransfer;
    private ViewGroup mChartBox;
    /**
     * When true, updateRecyclerView attaches the chosen adapter to the RecyclerView again, not
     * just refreshing it. The posted non-scrolling refresh clears it, and showing the fragment
     * with index 0 and a non-empty cursor forces it on.
     */
    private boolean mTrxDataIsFullReload = false;

    // Whether the current cursor is a search result
    private boolean mIsSearchCursor;

    /**
     * Null until loader 4 finishes. getBalance dereferences it without a check, so its callers
     * wrap the call in try/catch.
     */
    private TagMetadata mTagMetadata = null;
    /**
     * Null until loader 9 finishes. updateRecyclerView returns early while it is null, because
     * sections and row binding both look services up in it.
     */
    private ServiceMetadata mServiceMetadata = null;
    /**
     * True when the tag metadata holds at least one tag in category "SUB_TOPIC". Combined with the
     * show-balance preference being off, it switches selections, the summary and the line chart
     * into a current-month, income-focused mode.
     */
    private boolean hasTopics = false;

    /**
     * Lets onResume tell a resume that follows onPause apart from the first resume, whose loading
     * onCreate already started.
     */
    private boolean mWasPaused = false;

    /**
     * Created in onAttach and unregistered in onDetach, one each for the trxs, tags and services
     * URIs. Each one forwards to the matching on...ContentChanged method.
     */
    private ThrottledContentObserver mTrxsObserver;
    private ThrottledContentObserver mTagsObserver;
    private ThrottledContentObserver mServicesObserver;

    /**
     * Non-null only while the sort preference equals trx_filter_type. It wraps mRecyclerAdapter
     * and gets its sections from prepareSections.
     */
    private SectionedRecyclerViewAdapter mSectionedAdapter;
    private TrxsAdapter mRecyclerAdapter;

    /**
     * Short-style formats whose time zone onCreate replaces with the display time zone from
     * preferences.
     */
    private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    private Context mAppContext;
    /**
     * Pushes content below a top overlay of the given height. Outside TrxsActivity only the list's
     * top padding changes. Inside it, the branch depends on whether the container is a
     * RelativeLayout.
     */
    @Override
    public void setContentTopClearance(int clearance) {
        if (!(getActivity() instanceof TrxsActivity)) {
            mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), clearance, mRecyclerView.getPaddingRight(),
                    mRecyclerView.getPaddingBottom());
        } else {
            // In the RelativeLayout layout, the chart box and the list both get a top margin equal
            // to the clearance, so the chart sits at the top of the list. The list then gets top
            // padding equal to the chart height, so its first rows start below the chart. The
            // empty view gets the chart height added to its current top padding.
            if (mContainer instanceof RelativeLayout) {
                RelativeLayout.LayoutParams rltLayoutParams = (RelativeLayout.LayoutParams) mChartBox.getLayoutParams();
                rltLayoutParams.setMargins(0, clearance, 0, 0);

                mChartBox.setLayoutParams(rltLayoutParams);

                rltLayoutParams = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
                rltLayoutParams.setMargins(0, clearance, 0, 0);

                mRecyclerView.setLayoutParams(rltLayoutParams);

                mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), getResources().getDimensionPixelSize(
                        R.dimen.trx_chart_height), mRecyclerView.getPaddingRight(),
                        mRecyclerView.getPaddingBottom());

                mEmptyView.setPadding(mEmptyView.getPaddingLeft(), getResources().getDimensionPixelSize(
                        R.dimen.trx_chart_height) + mEmptyView.getPaddingTop(),
                        mEmptyView.getPaddingRight(), mEmptyView.getPaddingBottom());

            } else {
                // Only LinearLayout parameters are given the margin; the list then takes the
                // clearance as top padding, so with a 56 px clearance both the chart box margin
                // and the list padding become 56.
                if (mChartBox.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams linLayoutParams = (LinearLayout.LayoutParams) mChartBox.getLayoutParams();
                    linLayoutParams.setMargins(0, clearance, 0, 0);

                    mChartBox.setLayoutParams(linLayoutParams);

                }
                mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), clearance, mRecyclerView.getPaddingRight(),
                        mRecyclerView.getPaddingBottom());
            }
        }
    }

    /**
     * Always reports that the list cannot scroll up.
     */
    @Override
    public boolean canRecyclerViewScrollUp() {
        return false;
    }

    /**
     * While scrolling, the loading indicator shows only when the adapter is missing or empty. When
     * scrolling stops with an update pending, it catches up in order of what is missing: rebuild
     * from an existing cursor, reload the list when there is no cursor, or reload both metadata
     * loaders, whose completion triggers the list reload in turn.
     */
    @Override
    public void setIsScrolling(boolean isScrolling) {
        mIsScrolling = isScrolling;
        if (mIsScrolling) {
            setRefreshing(mRecyclerAdapter == null || mRecyclerAdapter.getItemCount() == 0);

        } else if (mIsPendingUpdate) {
            // something changed that prevented us from updating the recycler and/or floats
            // while we where scrolling. So catch up!
            if (mTagMetadata != null) {
                if (mCursor != null) {
                    updateRecyclerView();
                } else {
                    try {
                        reloadTrxData(false);
                    } catch (Exception e) {
                        LOGE(TAG, e.toString());
                    }
                }
            } else {
                reloadTagMetadata();
                reloadServiceMetadata();
            }
        }
    }

    /**
     * Runs when the throttled trxs observer fires. Events are ignored while the fragment is not
     * added, because the loader reload needs an attached fragment; otherwise it asks for a light
     * refresh.
     */
    private void onTrxsContentChanged() {
        LOGD(TAG, "ThrottledContentObserver fired (trxs). Content changed.");
        if (!isAdded()) {
            LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
            return;
        }
        LOGD(TAG, "Requesting trxs cursor reload as a result of ContentObserver firing.");
        reloadTrxData(false);
    }

    /**
     * Hands the host a null metadata first, so the host drops its stale copy, then restarts loader
     * 4. The finished load hands over the new metadata and also reloads the list.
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

    /**
     * Same pattern as the tags handler, but for services and loader 9.
     */
    private void onServicesContentChanged() {
        LOGD(TAG, "ThrottledContentObserver fired (services). Content changed.");
        if (!isAdded()) {
            LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
            return;
        }
        mCallbacks.onServiceMetadataLoaded(null);
        LOGD(TAG, "Requesting services cursor reload as a result of ContentObserver firing.");
        reloadServiceMetadata();
    }

    /**
     * Records whether the next list update is a full reload, then restarts the balance loader
     * before the list loader. Both metadata loaders call this when they finish, so one arguments
     * change can lead to up to three list reloads.
     */
    public void reloadTrxData(boolean full) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        LOGD(TAG, mCurrentIndex + ". Reloading trx data: " + (full ? "FULL RELOAD" : "light refresh"));
        mTrxDataIsFullReload = full;
        reloadBalanceData();
        // mArguments is passed as the loader data, so onCreateLoader can recover the intent URI
        // through fragmentArgumentsToIntent.
        getLoaderManager().restartLoader(mTrxQueryToken, mArguments, this);
    }

    private void reloadBalanceData() {
        if (getActivity() == null || isDetached()) {
            return;
        }
        // Loader 5 gets no data bundle. onCreateLoader then falls back to the default trx URI when
        // the converted intent has no data, and replaces the selection with getBalanceSelection.
        getLoaderManager().restartLoader(5, null, this);
    }

    private void reloadTagMetadata() {
        if (getActivity() == null || isDetached()) {
            return;
        }
        // Tag metadata loader; its result sets hasTopics and then reloads the list.
        getLoaderManager().restartLoader(4, null, this);
    }

    private void reloadServiceMetadata() {
        if (getActivity() == null || isDetached()) {
            return;
        }
        // Service metadata loader; updateRecyclerView stays idle until this has finished once.
        getLoaderManager().restartLoader(9, null, this);
    }

    /**
     * Marks the pause so the next resume reloads. In the RelativeLayout layout, it deregisters the
     * chart box as a hideable header; onResume registers it again, so the two calls stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        mWasPaused = true;
        if (mContainer instanceof RelativeLayout) {
            ((BaseActivity) getActivity()).deregisterHideableHeaderView(mChartBox);
        }
    }

    /**
     * After a pause, it cancels any pending throttled observer callbacks, because a reload follows
     * anyway. It then restarts only the tag loader, whose completion calls reloadTrxData. The
     * header registration runs on every resume, including the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mWasPaused) {
            // onResume is also called when app first starts, which means the first load is handled
            // in the oncreate method
            mWasPaused = false;
            LOGD(TAG, "Reloading data as a result of onResume()");
            mTrxsObserver.cancelPendingCallback();
            mTagsObserver.cancelPendingCallback();
            mServicesObserver.cancelPendingCallback();
            reloadTagMetadata();
        }
        if (mContainer instanceof RelativeLayout) {
            ((BaseActivity) getActivity()).registerHideableHeaderView(mChartBox);
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Column order matters, because the adapter reads cursor values by index: 1 id, 3 title, 4
     * created, 5 url, 6 tags, 7 amount, 8 discount, 9 currency, 11 photo, 12 posted by.
     */
    public interface TrxsQuery {
        String[] NORMAL_PROJECTION = {
                "_id",
                "trx_id",
                "trx_ref",
                "trx_title",
                "trx_created",
                "trx_url",
                "trx_tags",
                "trx_amount",
                "trx_discount",
                "trx_currency",
                "trx_color",
                "trx_photo_url",
                "trx_postedby"
        };

        /**
         * Same columns in the same order as the normal projection, so search cursors bind through
         * the same index reads.
         */
        String[] SEARCH_PROJECTION = {
                "_id",
                "trx_id",
                "trx_ref",
                "trx_title",
                "trx_created",
                "trx_url",
                "trx_tags",
                "trx_amount",
                "trx_discount",
                "trx_currency",
                "trx_color",
                "trx_photo_url",
                "trx_postedby"
        };

        /**
         * getBalance reads index 1 as the amount and index 2 as the comma-separated tags, so these
         * positions must not move.
         */
        String[] BALANCE_PROJECTION = {
                "_id",
                "trx_amount",
                "trx_tags",
        };
    }

    /**
     * Creates the image loader once and sets both date formats to the display time zone. On
     * restore, the query token and arguments come back from the saved bundle, and an existing list
     * loader is reconnected with null data. Both metadata loaders are then started on every
     * creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }

        mDefaultTrxColor = ContextCompat.getColor(getActivity(), R.color.default_trx_color);

        TimeZone tz = PrefUtils.getDisplayTimeZone(getActivity());
        mDateFormat.setTimeZone(tz);
        mTimeFormat.setTimeZone(tz);

        if (savedInstanceState != null) {
            mTrxQueryToken = savedInstanceState.getInt("trx_query_token");
            Bundle args = savedInstanceState.getParcelable("arguments");
            mArguments = args;
            if (mArguments != null) {
                mCurrentUri = args.getParcelable("_uri");
                mCurrentType = args.getString("ACCOUNT");
                mCurrentIndex = args.getInt("index", 0);
                mCurrentFilter = args.getString("STATE_FILTER");
            }
            if (mTrxQueryToken > 0) {
                // initLoader reuses a loader that already exists with this id and creates one
                // through onCreateLoader otherwise. In that second case the data bundle is null,
                // and the URI falls back to the default trx URI.
                getLoaderManager().initLoader(mTrxQueryToken, null, this);
            }
        }

        // initialize loaders
        reloadTagMetadata();
        reloadServiceMetadata();
    }

    /**
     * True only when the current URI equals the all-trxs URI. In that case prepareSections groups
     * rows by service; otherwise every row falls under one section with an empty label.
     */
    private boolean useExpandedMode() {
        return mCurrentUri != null && WalletContract.Trxs.buildTrxUri(getActivity()).equals(mCurrentUri);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAppContext = getActivity().getApplicationContext();
    }

    /**
     * Inflates the layout, sets up the list and both charts, and chooses the adapter from the sort
     * preference. The chart views are added to the chart box in code.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_trxs, container, false);
        mContainer = (ViewGroup) v.findViewById(R.id.container);
        final int padding = getResources().getDimensionPixelSize(R.dimen.trx_item_padding);
        final String sortText = PrefUtils.getSortSelected(getActivity(), getString(R.string.trx_filter_type));
        // The third argument is twice the item padding plus the photo size; for example, a padding
        // of 16 px and a photo of 40 px give 72 px.
        mItemDecorator = new DividerItemDecoration(getActivity(), 1,
                (padding * 2) + getResources().getDimensionPixelSize(R.dimen.trx_photo_size), true);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.list);
        // A single column inside TrxsActivity; elsewhere the grid_columns integer resource
        // decides.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                getActivity() instanceof TrxsActivity ? 1 : getResources().getInteger(R.integer.grid_columns)));
        mRecyclerView.addItemDecoration(mItemDecorator);
        mRecyclerAdapter = new TrxsAdapter(getActivity(), -1);
        // The preference default here is trx_filter_type, so without a stored sort the list starts
        // sectioned. onCreateLoader and updateRecyclerView read the same preference with
        // title_sort_time as their default.
        if (getString(R.string.trx_filter_type).equals(sortText)) {
            mSectionedAdapter = new SectionedRecyclerViewAdapter(getActivity(),
                    R.layout.list_item_trx_section, R.id.section_text, R.id.section_total_text, mRecyclerAdapter);
            mRecyclerView.setAdapter(mSectionedAdapter);
        } else {
            mRecyclerView.setAdapter(mRecyclerAdapter);
        }

        mSummary = (TextView) v.findViewById(R.id.txt_summary);
        mTransfer = (ImageView) v.findViewById(R.id.btn_transfer);
        mTransfer.setOnClickListener(this);
        mChartBox = (ViewGroup) v.findViewById(R.id.chart_box);
        // The chart box is made visible only in TrxsActivity; elsewhere it keeps the visibility
        // set in the layout.
        if (getActivity() instanceof TrxsActivity) {
            mChartBox.setVisibility(View.VISIBLE);
        }
        // Both charts zoom and scroll horizontally inside the scrolling container and start
        // hidden. updateChartView shows exactly one of them.
        mLineChart = new LineChartView(getActivity());
        mLineChart.setZoomType(ZoomType.HORIZONTAL);
        mLineChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        mLineChart.setValueSelectionEnabled(true);
        mLineChart.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            }

            @Override
            public void onValueDeselected() {

            }
        });
        mLineChart.setVisibility(View.GONE);

        mBubbleChart = new BubbleChartView(getActivity());
        mBubbleChart.setZoomType(ZoomType.HORIZONTAL);
        mBubbleChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        mBubbleChart.setValueSelectionEnabled(true);
        mBubbleChart.setVisibility(View.GONE);


        mChartBox.addView(mLineChart);
        mChartBox.addView(mBubbleChart);
        mEmptyView = (TextView) v.findViewById(R.id.empty_view);
        mLoadingView = v.findViewById(R.id.loading_view_container);
        return v;
    }

    /**
     * Starts as the no-op implementation, so callbacks made before attach or after detach reach
     * nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Binds the host as Callbacks again, then waits for the first global layout. The listener
     * removes itself, using the API 16+ method or the older one depending on the platform version,
     * so onFragmentViewCreated fires once, after the view has been laid out.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCallbacks = (Callbacks) getActivity();
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Ensure you call it only once :
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (vto.isAlive()) {
                                    vto.removeOnGlobalLayoutListener(this);
                                }
                            } else {
                                if (vto.isAlive()) {
                                    vto.removeGlobalOnLayoutListener(this);
                                }
                            }
                            mCallbacks.onFragmentViewCreated(TrxsFragment.this);

                        }
                    });
        }
    }

    /**
     * Restores the layout manager's scroll state saved under "recycler" in onSaveInstanceState.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable state = savedInstanceState.getParcelable("recycler");
            mRecyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    /**
     * The one-argument form always asks for a full reload.
     */
    @Override
    protected void reloadFromArguments(Bundle arguments) {
        super.reloadFromArguments(arguments);
        reloadFromArguments(arguments, true);
    }

    /**
     * Copies the incoming bundle, so adding the default "_uri" below does not change the caller's
     * bundle. It then reads period, index, account, filter and URI, picks the loader token, and
     * reloads. Metadata loaders start only when their results are still missing.
     */
    @Override
    protected void reloadFromArguments(Bundle arguments, boolean reloadData) {
        if (getActivity() == null) {
            return;
        }
        final Bundle args = (arguments == null) ?
                new Bundle() : (Bundle) arguments.clone();
        mArguments = args;
        mCurrentPeriod = mArguments.getLong("period");
        mCurrentIndex = mArguments.getInt("index", 0);
        LOGD(TAG, "TrxsFragment " + mCurrentIndex + " reloading from arguments: " + args);
        // save uri and account
        mCurrentType = mArguments.getString("ACCOUNT");
        mCurrentFilter = mArguments.getString("STATE_FILTER");
        mCurrentUri = args.getParcelable("_uri");


        // If there is no URL, show ALL trxs.
        if (mCurrentUri == null) {
            LOGD(TAG, "TrxsFragment did not get a URL, defaulting to all trxs.");
            mCurrentUri = WalletContract.Trxs.buildTrxUri(getActivity());
            args.putParcelable("_uri", mCurrentUri);
        }

        // figure out what query token to use based on the new Uri
        if (WalletContract.Trxs.isSearchUri(mCurrentUri)) {
            mTrxQueryToken = 3;
        } else {
            mTrxQueryToken = 1;
        }

        LOGD(TAG, "TrxsFragment reloading, uri=" + mCurrentUri + ", expanded=" + useExpandedMode());

        reloadTrxData(reloadData);

        if (mTagMetadata == null) {
            reloadTagMetadata();
        }
        if (mServiceMetadata == null) {
            reloadServiceMetadata();
        }
    }

    /**
     * Shows or hides the loading view; ignored when the fragment is not added.
     */
    public void setRefreshing(boolean refreshing) {
        if (!isAdded()) {
            return;
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Debounces searches: each call drops the pending search message and posts a new one 100 ms
     * later. Calls at 0, 50 and 120 ms therefore give one search at 220 ms, using the last query.
     */
    void requestQueryUpdate(String query) {
        // Perform the query with a delay
        mHandler.removeMessages(MSG_SEARCH);
        Message msg = Message.obtain(mHandler, MSG_SEARCH, query);
        mHandler.sendMessageDelayed(msg, 100);
    }

    private static final int MSG_SEARCH = 1;
    /**
     * Uses the looper of the thread that creates the fragment. A search message becomes an
     * ACTION_SEARCH intent carrying the search URI, converted into fragment arguments and loaded;
     * the search URI makes the token 3.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEARCH: {
                    final String q = (String) msg.obj;
                    Intent intent = new Intent(Intent.ACTION_SEARCH);
                    Uri uri = WalletContract.Trxs.buildSearchUri(getActivity(), q);
                    intent.setData(uri);
                    reloadFromArguments(BaseActivity.intentToFragmentArguments(intent));
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * No-op Callbacks kept in mCallbacks whenever no host is attached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onTrxSelected(Trx t, View v) {
        }

        @Override
        public void onTrxsLoaded(Cursor c) {
        }

        @Override
        public void onTagMetadataLoaded(TagMetadata c) {
        }

        @Override
        public void onServiceMetadataLoaded(ServiceMetadata c) {
        }

        @Override
        public void onFragmentAttached(TrxsFragment f) {
        }

        @Override
        public void onFragmentDetached(TrxsFragment f) {
        }

        @Override
        public void onFragmentViewCreated(Fragment f) {
        }
    };

    /**
     * Rejects hosts that do not implement Callbacks. It registers three throttled observers, each
     * with notifyForDescendants true, so changes to child URIs also fire, and registers the
     * preference listener. onDetach undoes each of these registrations.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }
        mAppContext = activity.getApplicationContext();
        mCallbacks = (Callbacks) activity;
        mCallbacks.onFragmentAttached(this);

        // Start listening for content changes.
        mTrxsObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            public void onThrottledContentObserverFired() {
                TrxsFragment.this.onTrxsContentChanged();
            }
        });

        mTagsObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            public void onThrottledContentObserverFired() {
                TrxsFragment.this.onTagsContentChanged();
            }
        });

        mServicesObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            public void onThrottledContentObserverFired() {
                TrxsFragment.this.onServicesContentChanged();
            }
        });

        activity.getContentResolver().registerContentObserver(
                WalletContract.Trxs.buildTrxUri(getActivity()), true, mTrxsObserver);
        activity.getContentResolver().registerContentObserver(
                WalletContract.Tags.CONTENT_URI, true, mTagsObserver);
        activity.getContentResolver().registerContentObserver(
                WalletContract.Services.buildServiceUri(getActivity()), true, mServicesObserver);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    /**
     * Notifies the host, goes back to the no-op callbacks, and unregisters the three observers and
     * the preference listener registered in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).onFragmentDetached(this);
        }
        mCallbacks = sDummyCallbacks;
        getActivity().getContentResolver().unregisterContentObserver(mTrxsObserver);
        getActivity().getContentResolver().unregisterContentObserver(mTagsObserver);
        getActivity().getContentResolver().unregisterContentObserver(mServicesObserver);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (!isAdded()) {
                        return;
                    }

                    if (!"pref_local_times".equals(key)) {
                        Cursor cursor = mCursor;
                    }

                }
            };

    /**
     * Contract the host activity implements. The metadata callbacks get null when provider content
     * changed and a reload is starting, and the new object once it finishes.
     */
    public interface Callbacks {
        void onTrxSelected(Trx c, View v);

        void onTagMetadataLoaded(TagMetadata c);

        void onServiceMetadataLoaded(ServiceMetadata c);

        void onTrxsLoaded(Cursor cursor);

        void onFragmentAttached(TrxsFragment f);

        void onFragmentDetached(TrxsFragment f);

        void onFragmentViewCreated(Fragment f);
    }

    /**
     * Fades the list from transparent to opaque over 250 ms with deceleration; skipped when the
     * fragment is not added or has no view yet.
     */
    @Override
    public void animateReload() {
        if (!isAdded() || mRecyclerView == null) {
            return;
        }
        mRecyclerView.setAlpha(0);
        mRecyclerView.animate().alpha(1.0f).setDuration(250).setInterpolator(
                new DecelerateInterpolator());
    }

    /**
     * Saves the query token, the arguments and the list scroll state. onCreate and
     * onViewStateRestored read them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putInt("trx_query_token", mTrxQueryToken);
        outstate.putParcelable("arguments", mArguments);
        if (mRecyclerView != null) {
            outstate.putParcelable("recycler", mRecyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    // LoaderCallbacks<Cursor> methods.

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Builds one CursorLoader per id. Sort order, period or month selection and the account
        // filter are computed first and shared. The list loaders (1 and 3) and the balance loader
        // (5) then settle the URI, the balance loader swaps in its own selection, and the tag and
        // service loaders use the metadata classes' own loaders. Unknown ids return null.
        LOGD(TAG, mCurrentIndex + ". onCreateLoader, id=" + id + ", data=" + data);
        CursorLoader loader = null;
        Uri intentUri = BaseActivity.fragmentArgumentsToIntent(data).getData();
        // Default is newest first, with trx_id as tie-break. The stored sort value is matched with
        // contains against each resource string. Balance and amount sorts give an empty order, and
        // the filter-type sort orders by trx_grouping_order first so groups stay together.
        String sortOrder = "trx_created DESC,trxs.trx_id DESC";
        String sortText = PrefUtils.getSortSelected(getActivity(), getString(R.string.title_sort_time));
        final String[] trxProjectionToUse = TrxsQuery.NORMAL_PROJECTION;
        if (getString(R.string.title_sort_balance).contains(sortText)) {
            sortOrder = "";
        } else if (getString(R.string.title_sort_time).contains(sortText)) {
            sortOrder = "trx_created DESC,trxs.trx_id DESC";
        } else if (getString(R.string.title_sort_amount).contains(sortText)) {
            sortOrder = "";
        } else if (getString(R.string.trx_filter_type).contains(sortText)) {
            sortOrder = "trx_grouping_order ASC,trx_created DESC,trxs.trx_id DESC";
        }
        String selection = null;
        // Interval preference: 0 day, 1 week, 2 month, 3 year, and any other value falls back to
        // month. The millisecond field is never reset, so both bounds keep the period's
        // milliseconds. With a Monday-first week and interval 1, a period on a Wednesday gives
        // Monday 00:00:59-max down to Sunday 23:59:59 of the same week; that is, Monday 00:00:00
        // through Sunday 23:59:59.
        if (mCurrentPeriod > 0) {
            int interval = PrefUtils.getCalendarInterval(getActivity());
            Calendar from = Calendar.getInstance();
            // A Monday week start makes setting DAY_OF_WEEK to SUNDAY move forward to the Sunday
            // that ends the week, not back to the one before it.
            from.setFirstDayOfWeek(Calendar.MONDAY);
            from.setTimeInMillis(mCurrentPeriod);

            Calendar startCal = (Calendar) from.clone();
            Calendar endCal = (Calendar) from.clone();

            switch (interval) {
                case 0: {//day
                    // day of trx
                    startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                    startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                    startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                    endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                    endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                }
                break;
                case 1: {//week
                    // start at Monday in current week
                    startCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                    startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                    startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                    // end at Sunday in current week
                    endCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                    endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                }
                break;
                case 2: {//month
                    startCal.set(Calendar.DATE, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                    startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                    startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                    endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                    endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                }
                break;
                case 3: {//year
                    // The year range is set to January 1st at 00:00:00 and the last day of
                    // December at 23:59:59 of the period's year.
                    startCal.set(Calendar.MONTH, 0);
                    startCal.set(Calendar.DAY_OF_YEAR, startCal.getActualMinimum(Calendar.DAY_OF_YEAR));
                    startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                    startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                    startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                    endCal.set(Calendar.MONTH, endCal.getActualMaximum(Calendar.MONTH));
                    endCal.set(Calendar.DAY_OF_YEAR, endCal.getActualMaximum(Calendar.DAY_OF_YEAR));
                    endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                    endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                }
                break;
                default: {
                    startCal.set(Calendar.DATE, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                    startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                    startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                    endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                    endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                }
                break;
            }
            // Both bounds are exclusive here, unlike the month selections elsewhere, which use >=
            // for the start.
            selection = "trx_created" + ">" + startCal.getTimeInMillis()
                    + " AND " + "trx_created" + "<" + endCal.getTimeInMillis();
        } else {
            // Without a period, topics mode with the balance preference off limits the list to the
            // current month; otherwise there is no date limit.
            if (hasTopics && !PrefUtils.shouldShowBalance(getActivity())) {
                Calendar from = Calendar.getInstance();
                from.setFirstDayOfWeek(Calendar.MONDAY);

                Calendar startCal = (Calendar) from.clone();
                Calendar endCal = (Calendar) from.clone();

                // this month
                startCal.set(Calendar.DATE, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
                startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));

                selection = "trx_created" + ">=" + startCal.getTimeInMillis() + " AND "
                        + "trx_created" + "<" + endCal.getTimeInMillis();
            }
        }

        // Recovers the account from the loader data when no arguments have set it yet.
        if (mCurrentType == null && data != null) {
            mCurrentType = data.getString("ACCOUNT");
        }

        // sqlEscapeString quotes the pattern, so an account "CASH" adds trx_tags like '%CASH%'
        // joined with AND to any date range.
        if (mCurrentType != null && !mCurrentType.equals(getString(R.string.account_all))) {
            selection = ((selection == null) ? "" : selection + " AND ") + "trx_tags" + " like "
                    + DatabaseUtils.sqlEscapeString("%" + mCurrentType + "%");
        }
        // On the dashboard the list is capped at 20 rows, carried in the sort order string.
        // hasFooter's threshold of 20 depends on this cap.
        if (getActivity() instanceof DashboardActivity) {
            // A limit needs an order: an empty one takes the latest first.
            sortOrder = (TextUtils.isEmpty(sortOrder) ? "trx_created DESC,trxs.trx_id DESC" : sortOrder) + " LIMIT 20";
        }

        // List and balance loaders fall back to the default trx URI. A tag filter replaces only
        // that default URI; a search URI keeps its own.
        if (id == 1 || id == 3 || id == 5) {
            if (intentUri == null) {
                LOGD(TAG, "intent.getData() is null, setting to default trxs search");
                intentUri = WalletContract.Trxs.buildTrxUri(getActivity());
            }
            if (mCurrentFilter != null && intentUri.equals(WalletContract.Trxs.buildTrxUri(getActivity()))) {
                intentUri = WalletContract.Trxs.buildTagFilterUri(new String[]{mCurrentFilter});
            }
        }

        if (id == 1) {
            // load from trxs table
            LOGD(TAG, "Creating trxs loader for " + intentUri
                    + ", selection " + selection + ", sort " + sortOrder);
            // Normal list: chosen projection, shared selection and preference-driven sort.
            loader = new CursorLoader(getActivity(), intentUri, trxProjectionToUse, selection, null, sortOrder);
        } else if (id == 3) {
            // create a cursor search for trxs table
            LOGD(TAG, "Creating search loader for " + intentUri
                    + ", selection " + selection);
            // Search ignores the sort preference and uses a fixed newest-first order without the
            // dashboard limit.
            loader = new CursorLoader(getActivity(), intentUri, TrxsQuery.SEARCH_PROJECTION,
                    selection, null, "trx_created DESC,trxs.trx_id DESC");
        } else if (id == 5) {
            // load balance from trxs table
            try {
                // The balance loader drops the list selection in favour of
                // getBalanceSelection(true). If that throws, the list selection built above stays
                // in place.
                selection = getBalanceSelection(true);

            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
            LOGD(TAG, "Creating balance loader for " + intentUri
                    + ", selection " + selection + ", sort " + sortOrder);
            // Balance rows need no order, because getBalance only sums them.
            loader = new CursorLoader(getActivity(), intentUri, TrxsQuery.BALANCE_PROJECTION, selection, null, null);
        } else if (id == 4) {
            // create a cursor loader for the tags
            LOGD(TAG, "Creating tags metadata loader");
            loader = TagMetadata.createCursorLoader(getActivity());
        } else if (id == 9) {
            // create a cursor loader for the Services
            LOGD(TAG, "Creating services metadata loader");
            loader = ServiceMetadata.createCursorLoader(getActivity());
        }
        return loader;
    }

    /**
     * Ignores null cursors and loads that finish after the activity is gone. Each id updates its
     * own state; unknown ids have their cursor closed here.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null || cursor == null) {
            return;
        }
        final int token = loader.getId();
        LOGD(TAG, mCurrentIndex + ". Loader finished: " + (token == 1 ? "" : token == 3 ? "search"
                : token == 4 ? "tags" : "unknown"));

        switch (token) {

            case 1:
            case 3: {//trxs list
                // The loader delivers a new cursor on each reload; the old one is closed only when
                // it is a different instance, so a redelivered cursor stays open.
                if (mCursor != null && mCursor != cursor) {
                    mCursor.close();

                }
                mCursor = cursor;
                mIsSearchCursor = (token == 3);
                updateRecyclerView();
                // The host hears about the cursor after the adapter state has been updated.
                mCallbacks.onTrxsLoaded(mCursor);
                break;
            }
            case 5: {
                if (mBalanceCursor != null && mBalanceCursor != cursor) {
                    mBalanceCursor.close();
                }
                mBalanceCursor = cursor;
                // Only TrxsActivity has a summary view to refresh.
                if (getActivity() instanceof TrxsActivity) {
                    updateSummaryView();
                }
                break;
            }
            case 4: {
                // Rebuilding hasTopics before the light reload means the next list and balance
                // selections use the new topic state.
                mTagMetadata = new TagMetadata(cursor);
                List<TagMetadata.Tag> tags = mTagMetadata.getTagsInCategory("SUB_TOPIC");
                hasTopics = tags == null || tags.isEmpty() ? false : true;

                mCallbacks.onTagMetadataLoaded(mTagMetadata);
                try {
                    reloadTrxData(false);
                } catch (Exception e) {
                    LOGE(TAG, e.toString());
                }
                break;
            }
            case 9: {
                // Service metadata arriving is what lets updateRecyclerView proceed on the reload
                // requested here.
                mServiceMetadata = new ServiceMetadata(cursor);
                mCallbacks.onServiceMetadataLoaded(mServiceMetadata);
                try {
                    reloadTrxData(false);
                } catch (Exception e) {
                    LOGE(TAG, e.toString());
                }
                break;
            }
            default:
                LOGD(TAG, "Query complete, Not Actionable: " + token);
                cursor.close();
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Walks the whole list cursor from the start and assigns each row to a group. In expanded mode
     * the group is the service returned for the row's comma-split trx_tags, with label "other" and
     * color 0 when there is none; otherwise all rows share the empty label. Groups appear in order
     * of first occurrence, and each row's cursor position is added as a custom data index, so rows
     * with labels A, B, A give sections A(0, 2) and B(1).
     */
    private List<SectionedRecyclerViewAdapter.Section> prepareSections() {
        LOGD(TAG, "Preparing recycler view sections.");
        ArrayList<SectionedRecyclerViewAdapter.Section> sections = new ArrayList<SectionedRecyclerViewAdapter.Section>();
        HashMap<String, SectionedRecyclerViewAdapter.Section> sectionMap = new HashMap<String, SectionedRecyclerViewAdapter.Section>();
        SectionedRecyclerViewAdapter.Section section;
        int position = -1;
        int color = 0;
        mCursor.moveToPosition(-1);
        LOGD(TAG, "Total cursor data items: " + mCursor.getCount());
        final boolean isExpanded = useExpandedMode();
        int numColumns = getResources().getInteger(
                isExpanded ? R.integer.grid_columns
                        : R.integer.list_columns);
        LOGD(TAG, "Using " + numColumns + " columns.");
        while (mCursor.moveToNext()) {
            position++;

            String groupLabel = "";
            String serviceId = null;
            if (isExpanded) {
                String[] tagIds = mCursor.getString(mCursor.getColumnIndex("trx_tags")) == null ? null :
                        mCursor.getString(mCursor.getColumnIndex("trx_tags")).split(",");
                ServiceMetadata.Service service = tagIds == null ? null : mServiceMetadata.getTrxGroupService(tagIds);
                if (service != null) {
                    serviceId = service.getId();
                    groupLabel = service.getName();
                    color = service.getColor();
                } else {
                    groupLabel = getString(R.string.trx_group_other);
                    color = 0;
                }
            }
            LOGV(TAG, "Data item #" + position + ", groupLabel=" + groupLabel);
            // A new group's header shows that group's positive balance. The balance is computed
            // from a picker balance cursor filtered by the service id; a null id covers all rows.
            // When it throws, the exception is logged and the label stays empty.
            if (!sectionMap.containsKey(groupLabel)) {
                LOGV(TAG, "Creating new group: " + groupLabel);
                String balanceString = "";
                try {
                    Cursor balCursor = getBalanceCursor(serviceId, true);
                    double balance = getBalance(balCursor, serviceId, true);
                    balanceString = balance > 0 ? getString(R.string.trx_amount_format, "", StringsUtil.formatDouble(balance)) : "";
                    balCursor.close();
                } catch (Exception e) {
                    LOGE(TAG, e.toString());
                }
                section = new SectionedRecyclerViewAdapter.Section(groupLabel, balanceString)
                        .setDataIndexStart(position).setColor(color);
                sectionMap.put(groupLabel, section);
                sections.add(section);
            } else {
                LOGV(TAG, "Adding to existing group: " + groupLabel);
                section = sectionMap.get(groupLabel);
            }
            LOGV(TAG, "...adding to group '" + groupLabel + "' with custom data index " + position);
            section.addItemWithCustomDataIndex(position);
        }
        ArrayList<SectionedRecyclerViewAdapter.Section> sectionList = new ArrayList<>();
        sectionList.addAll(0, sections);
        LOGD(TAG, "Groups, " + sectionList.size());
        List<SectionedRecyclerViewAdapter.Section> sectionsList = new ArrayList<>();
        for (SectionedRecyclerViewAdapter.Section s : sectionList) {
            sectionsList.add(s);
        }
        return sectionsList;
    }

    /**
     * Rebuilds the list from mCursor once service metadata exists and scrolling has stopped. It
     * toggles the empty view, refreshes the sections or the plain adapter, and then hands the
     * cursor to the adapter through the handler. Summary and chart are refreshed in TrxsActivity.
     */
    private void updateRecyclerView() {
        if (getActivity() == null) {
            return;
        }
        // Any of these returning early leaves the old data on screen; setIsScrolling or the next
        // loader finish runs this method again.
        if (mCursor == null || mServiceMetadata == null || mIsScrolling) {
            LOGD(TAG, "updateRecyclerView: not ready yet... " + (mCursor == null ? "no cursor." : "no id metadata."));
            return;
        }

        int count = mCursor.getCount();
        mCursor.moveToPosition(-1);
        // The first fragment (index 0) with rows always re-attaches its adapter.
        if (mCurrentIndex == 0 && count > 0) {
            mTrxDataIsFullReload = true;
        }
        LOGD(TAG, "TrxsFragment updating... " + (mTrxDataIsFullReload ? "(FULL RELOAD)" : "(Light refresh) "));

        if (count == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
        }

        final String sortText = PrefUtils.getSortSelected(getActivity(), getString(R.string.title_sort_time));
        if (getString(R.string.trx_filter_type).equals(sortText)) {
            // A sectioned adapter created here is attached only on a full reload; otherwise the
            // recycler keeps whatever adapter it has.
            if (mSectionedAdapter == null) {
                mSectionedAdapter = new SectionedRecyclerViewAdapter(getActivity(), R.layout.list_item_trx_section, R.id.section_text, R.id.section_total_text, mRecyclerAdapter);
                if (mTrxDataIsFullReload) mRecyclerView.setAdapter(mSectionedAdapter);
            }
            // Sections are rebuilt from scratch on every refresh, because rows can change group.
            List<SectionedRecyclerViewAdapter.Section> sections = prepareSections();
            SectionedRecyclerViewAdapter.Section[] array = new SectionedRecyclerViewAdapter.Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(array));
        } else {
            // Leaving sectioned mode drops the sectioned adapter, so switching back creates a new
            // one.
            if (mTrxDataIsFullReload) mRecyclerView.setAdapter(mRecyclerAdapter);
            mSectionedAdapter = null;
        }

        if (mIsScrolling) {
            mIsPendingUpdate = true;
            LOGD(TAG, "updateWidgets: not ready yet... scrolling..");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsPendingUpdate) {
                        LOGE(TAG, "updateWidgets: ready yet... updating.");
                        mRecyclerAdapter.setCursor(mCursor);
                        mRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }, 100);
        } else {
            // The cursor reaches the adapter 100 ms later on the handler's thread, and only then
            // is the full-reload flag cleared.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    mRecyclerAdapter.setCursor(mCursor);
                    mRecyclerAdapter.notifyDataSetChanged();
                    mTrxDataIsFullReload = false;
                }
            }, 100);
        }
        if (getActivity() instanceof TrxsActivity) {
            updateSummaryView();
            updateChartView();
        }
    }

    /**
     * Sums mBalanceCursor into the summary text. In topics mode with the balance preference off
     * and no expenses filter, only rows tagged "TOPIC_INCOME" count; otherwise all rows do.
     * Failures are logged and the previous text stays.
     */
    private void updateSummaryView() {
        if (!isAdded()) {
            return;
        }
        try {
            double bal = getBalance(mBalanceCursor,
                    (hasTopics && !"TOPIC_EXPENSES".equalsIgnoreCase(mCurrentFilter)
                            && !PrefUtils.shouldShowBalance(getActivity()) ? "TOPIC_INCOME" : null));
            mSummary.setText(getString(R.string.trx_amount_format, "", StringsUtil.formatDouble(bal)));
        } catch (Exception e) {
            LOGE(TAG, e.toString());
        }
    }

    /**
     * Time, filter-type and balance sorts show the line chart; any other sort, such as amount,
     * shows the bubble chart. Only one chart is visible at a time.
     */
    private void updateChartView() {
        if (!isAdded()) {
            return;
        }
        final String sortText = PrefUtils.getSortSelected(getActivity(), getString(R.string.title_sort_time));
        if (getString(R.string.title_sort_time).equals(sortText)
                || getString(R.string.trx_filter_type).equals(sortText)
                || getString(R.string.title_sort_balance).equals(sortText)) {
            mBubbleChart.setVisibility(View.GONE);
            mLineChart.setVisibility(View.VISIBLE);
            mLineChart.setLineChartData(generateLineChartData());
        } else {
            mLineChart.setVisibility(View.GONE);
            mBubbleChart.setVisibility(View.VISIBLE);
            mBubbleChart.setBubbleChartData(generateBubbleChartData());
        }
    }

    /**
     * Showing data hides both the empty message and the loading view.
     */
    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * A search with an empty query or "*" shows a blank message; every other empty result shows
     * empty_list. Both branches hide the loading view.
     */
    private void showEmptyView() {
        String query = null;

        if (WalletContract.Trxs.isSearchUri(mCurrentUri)) {
            query = WalletContract.Trxs.getSearchQuery(mCurrentUri);
        }
        if (WalletContract.Trxs.isSearchUri(mCurrentUri)
                && (TextUtils.isEmpty(query) || "*".equals(query))) {
            mEmptyView.setText("");
            mEmptyView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        } else {
            mEmptyView.setText(R.string.empty_list);
            mEmptyView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds five points, scaled down by 1000, plus an optional budget line. The budget total is
     * the sum of target amounts ending before this month's end; each budget point is that total
     * divided by 5. In topics mode with the balance preference off, the points are weekly totals
     * inside the current month. Otherwise they are running totals at the end of each of the last
     * five weeks, up to today.
     */
    private LineChartData generateLineChartData() {
        List<PointValue> pointsPast = new ArrayList<PointValue>();
        List<PointValue> pointsFuture = new ArrayList<PointValue>();
        List<PointValue> budgetPoints = new ArrayList<PointValue>();
        List<AxisValue> axisValues = new ArrayList<>();
        long targetTotal = 0;

        long now = System.currentTimeMillis();
        Calendar from = Calendar.getInstance();
        Calendar startCal = (Calendar) from.clone();
        Calendar endCal = (Calendar) from.clone();

        startCal.set(Calendar.DATE, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

        endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
        endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
        endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));

        long endTime = endCal.getTimeInMillis();
        //get target periods data
        Cursor c = null;
        // getTargetsChartCursor with -1 selects targets whose target_end is before the month end,
        // without a start bound. A failure is logged and leaves the total at 0, which hides the
        // budget line.
        try {
            c = getTargetsChartCursor(-1, endTime);
            if (c != null) {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    targetTotal += c.getDouble(1);
                }
                c.close();
            }
        } catch (final Exception e) {
            LOGE(TAG, e.toString(), e);
        }
        boolean hasTarget = targetTotal > 0;

        //get trxs data
        from.setFirstDayOfWeek(Calendar.MONDAY);
        // Topics mode starts from the first of the month at 00:00:00 minus one week, so the first
        // loop step lands in the first week. The other mode steps back five weeks, so five
        // one-week steps end on today.
        if (hasTopics && !PrefUtils.shouldShowBalance(getActivity())) {
            from.set(Calendar.DATE, from.getActualMinimum(Calendar.DAY_OF_MONTH));
            from.set(Calendar.HOUR_OF_DAY, from.getActualMinimum(Calendar.HOUR_OF_DAY));
            from.set(Calendar.MINUTE, from.getActualMinimum(Calendar.MINUTE));
            from.set(Calendar.SECOND, from.getActualMinimum(Calendar.SECOND));

            from.add(Calendar.WEEK_OF_MONTH, -1);
        } else {
            from.add(Calendar.WEEK_OF_MONTH, -5);
        }

        // Each step moves one week and sets the time to 23:59:59. In topics mode, steps 0 to 3
        // move to that week's Sunday, and step 4 jumps to the month's last day. If today is a
        // Thursday outside topics mode, the points are the Thursdays four to one weeks ago and
        // today, each at 23:59:59.
        for (int i = 0; i < 5; i++) {
            from.add(Calendar.WEEK_OF_MONTH, 1);
            from.set(Calendar.HOUR_OF_DAY, from.getActualMaximum(Calendar.HOUR_OF_DAY));
            from.set(Calendar.MINUTE, from.getActualMaximum(Calendar.MINUTE));
            from.set(Calendar.SECOND, from.getActualMaximum(Calendar.SECOND));

            if (hasTopics && !PrefUtils.shouldShowBalance(getActivity())) {
                if (i == 4) {
                    from = Calendar.getInstance();
                    from.set(Calendar.HOUR_OF_DAY, from.getActualMaximum(Calendar.HOUR_OF_DAY));
                    from.set(Calendar.MINUTE, from.getActualMaximum(Calendar.MINUTE));
                    from.set(Calendar.SECOND, from.getActualMaximum(Calendar.SECOND));
                    from.set(Calendar.DATE, from.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    from.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                }
            }
            long endMarker = from.getTimeInMillis();
            long startMarker = -1;
            // Topics mode gives each point a start: the first of the month for step 0, that week's
            // Monday for step 4, and otherwise the Monday after the previous point. The other mode
            // keeps -1, so each total covers all earlier rows.
            if (hasTopics && !PrefUtils.shouldShowBalance(getActivity())) {
                Calendar begCal = (Calendar) from.clone();
                if (i == 0) {
                    begCal.set(Calendar.DATE, begCal.getActualMinimum(Calendar.DAY_OF_MONTH));
                } else if (i == 4) {
                    begCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else {
                    begCal.add(Calendar.WEEK_OF_MONTH, -1);
                    begCal.add(Calendar.DATE, 1);
                    begCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }
                begCal.set(Calendar.HOUR_OF_DAY, begCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                begCal.set(Calendar.MINUTE, begCal.getActualMinimum(Calendar.MINUTE));
                begCal.set(Calendar.SECOND, begCal.getActualMinimum(Calendar.SECOND));

                startMarker = begCal.getTimeInMillis();
            }

            long overallTotal = 0;
            // Rows tagged SUB_TOPIC_NONE are left out unless that is the filter itself or the
            // filter is a TYPE tag. An expenses filter negates amounts, so expenses plot as
            // positive.
            TagMetadata.Tag f = mTagMetadata == null ? null : mTagMetadata.getTag(mCurrentFilter);
            final boolean isTypeTag = f != null && "TYPE".equals(f.getCategory());
            final boolean isSubTopicNone = "SUB_TOPIC_NONE".equals(mCurrentFilter);
            try {
                c = getTrxsChartCursor(startMarker, endMarker);
                if (c != null) {
                    c.moveToPosition(-1);
                    while (c.moveToNext()) {
                        String subTopic = c.getString(3);
                        if (!subTopic.contains("SUB_TOPIC_NONE") || isSubTopicNone || isTypeTag) {
                            overallTotal += ("TOPIC_EXPENSES".equalsIgnoreCase(mCurrentFilter) ? c.getDouble(1) * -1 : c.getDouble(1));
                        }
                    }
                    c.close();
                }
            } catch (
                    final Exception e
                    ) {
                LOGE(TAG, e.toString());
            }

            // In topics mode the line starts with a zero point and a budget point at the month
            // start.
            if (hasTopics && !PrefUtils.shouldShowBalance(getActivity()) && i == 0) {
                PointValue pointValue = new PointValue(startMarker, 0f);
                pointsPast.add(pointValue);
                budgetPoints.add(new PointValue(startMarker, targetTotal / 1000f / 5));
                AxisValue xV = new AxisValue(startMarker);
                // no label when the first data point covers less than 3 days
                if ((endMarker - startMarker) < 3 * 24 * 60 * 60 * 1000) {
                    xV.setLabel("");
                } else {
                    xV.setLabel(TimeUtils.formatHumanFriendlyShortDate(getActivity(), startMarker));
                }
                //axis value
                axisValues.add(xV);
            }

            // Points whose range starts after now go to the future line. With a start of -1, every
            // point counts as past.
            if (now >= startMarker) {
                pointsPast.add(new PointValue(endMarker, overallTotal / 1000f));
            } else {
                pointsFuture.add(new PointValue(endMarker, overallTotal / 1000f));
            }
            budgetPoints.add(new PointValue(endMarker, targetTotal / 1000f / 5));
            AxisValue xV = new AxisValue(endMarker);
            // The last point's label is blanked only when its week is shorter than three days.
            // Outside topics mode the start is -1, so the span is always large and the label
            // stays.
            if (i == 4 && (endMarker - startMarker) < 3 * 24 * 60 * 60 * 1000) {
                xV.setLabel("");
            } else {
                xV.setLabel(TimeUtils.formatHumanFriendlyShortDate(getActivity(), endMarker));
            }
            //axis value
            axisValues.add(xV);
        }
        SimpleLineChartValueFormatter vf = new SimpleLineChartValueFormatter();
        vf.setDecimalDigitsNumber(4);
        vf.setAppendedText(new char[]{});

        SimpleAxisValueFormatter axisFormatter = new SimpleAxisValueFormatter();
        vf.setDecimalDigitsNumber(1);
        axisFormatter.setAppendedText(new char[]{});

        int lineColorP = ContextCompat.getColor(getActivity(), R.color.trx_chart_line);
        int axisColor = ContextCompat.getColor(getActivity(), R.color.trx_chart_axis);
        int budgetColor = ContextCompat.getColor(getActivity(), R.color.trx_chart_budget);
        int lineColorPP = ContextCompat.getColor(getActivity(), R.color.trx_chart_line_predicted);
        // In most cased you can call data model methods in builder-pattern-like manner.
        Line linePositive = new Line(pointsPast);
        linePositive.setHasPoints(true);
        linePositive.setStrokeWidth(2);
        linePositive.setShape(ValueShape.SQUARE);
        linePositive.setColor(lineColorP);

        linePositive.setHasLabelsOnlyForSelected(true);
        linePositive.setFormatter(vf);

        Line predictedLineL = new Line(pointsFuture);
        predictedLineL.setHasPoints(true);
        predictedLineL.setStrokeWidth(0);
        predictedLineL.setShape(ValueShape.SQUARE);
        predictedLineL.setColor(lineColorPP);

        predictedLineL.setHasLabelsOnlyForSelected(false);
        predictedLineL.setFormatter(vf);

        Line budgetLine = new Line(budgetPoints);
        budgetLine.setHasPoints(false);
        budgetLine.setStrokeWidth(2);
        budgetLine.setFilled(true);
        budgetLine.setColor(budgetColor);
        budgetLine.setHasLabelsOnlyForSelected(false);
        budgetLine.setFormatter(vf);

        // Drawing order is budget, then future, then past, so the past line is on top. The future
        // line has stroke width 0, so only its points show.
        List<Line> lines = new ArrayList<Line>();

        if (hasTarget) {
            lines.add(budgetLine);
        }
        lines.add(predictedLineL);
        lines.add(linePositive);
        LineChartData data = new LineChartData(lines);

        //X and Y Axis Data
        Axis axisX = new Axis(axisValues)
                .setHasLines(true)
                .setLineColor(axisColor);
        Axis leftY = new Axis()
                .setFormatter(axisFormatter)
                .setHasLines(true)
                .setInside(true)
                .setLineColor(axisColor);
        data.setAxisYLeft(leftY);
        data.setAxisXBottom(axisX);

        return data;
    }

    /**
     * One bubble per row in the current month, using the same URI and account filtering as the
     * line chart. Each bubble sits at its row index, with height and size both equal to amount
     * divided by 1000. It is coloured by the first TYPE tag among the row's tags, or by a color
     * from ChartUtils.pickColor when none is found. Axis labels are built from each row's creation
     * time.
     */
    private BubbleChartData generateBubbleChartData() {
        List<BubbleValue> values = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();
        Calendar from = Calendar.getInstance();
        from.setFirstDayOfWeek(Calendar.MONDAY);

        Calendar startCal = (Calendar) from.clone();
        Calendar endCal = (Calendar) from.clone();
        startCal.set(Calendar.DATE, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

        endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
        endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
        endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));

        long sTime = startCal.getTimeInMillis();
        long eTime = endCal.getTimeInMillis();

        startCal.add(Calendar.MONTH, 1);

        Cursor c = null;
        try {
            // Current month, start inclusive and end exclusive. A failed query is logged and gives
            // an empty chart.
            c = getTrxsChartCursor(sTime, eTime);
            if (c != null) {
                c.moveToPosition(-1);
            }
        } catch (final Exception e) {
            LOGE(TAG, e.toString());
        }
        int i = 0;
        if (c != null) {
            while (c.moveToNext()) {
                long trxAmount = c.getLong(1);
                long endMarker = c.getLong(2);
                String trxTags = c.getString(3);
                TagMetadata.Tag firstTypeTag = trxTags == null || mTagMetadata == null || TextUtils.isEmpty(trxTags) ? null :
                        mTagMetadata.getTrxGroupTag(trxTags.split(","), "TYPE");
                BubbleValue value = new BubbleValue(i, trxAmount / 1000f, trxAmount / 1000f);
                value.setColor(firstTypeTag == null ? ChartUtils.pickColor() : firstTypeTag.getColor());
                value.setShape(ValueShape.CIRCLE);
                values.add(value);

                //axis value
                AxisValue xV = new AxisValue(endMarker);
                xV.setLabel(TimeUtils.formatHumanFriendlyShortDate(getActivity(), endMarker));
                axisValues.add(xV);
                i++;
            }
            c.close();
        }

        SimpleBubbleChartValueFormatter vf = new SimpleBubbleChartValueFormatter();
        vf.setDecimalDigitsNumber(4);
        vf.setAppendedText(new char[]{});

        SimpleAxisValueFormatter axisFormatter = new SimpleAxisValueFormatter();
        vf.setDecimalDigitsNumber(1);
        axisFormatter.setAppendedText(new char[]{});
        BubbleChartData bubData = new BubbleChartData(values);
        // In most cased you can call data model methods in builder-pattern-like manner.
        bubData.setHasLabels(false);
        bubData.setHasLabelsOnlyForSelected(true);
        bubData.setFormatter(vf);

        ContextCompat.getColor(getActivity(), R.color.trx_chart_line);
        int axisColor = ContextCompat.getColor(getActivity(), R.color.trx_chart_axis);

        Axis leftY = new Axis()
                .setFormatter(axisFormatter)
                .setHasLines(true)
                .setInside(true)
                .setLineColor(axisColor);
        bubData.setAxisYLeft(leftY);

        //X and Y Axis Data
        Axis axisX = new Axis(axisValues)
                .setHasLines(true)
                .setLineColor(axisColor);
        bubData.setAxisXBottom(axisX);

        return bubData;
    }

    /**
     * Runs a synchronous provider query on the calling thread; the caller must close the cursor.
     * Projection indices 1 (amount), 2 (created) and 3 (tags) are the ones both chart builders
     * read. A start of -1 drops the lower bound.
     */
    private Cursor getTrxsChartCursor(long startMarker, long endMarker) throws Exception {
        String[] trxProjectionToUse = new String[]{
                "_id",
                "trx_amount",
                "trx_created",
                "trx_tags"};

        Uri intentUri = BaseActivity.fragmentArgumentsToIntent(mArguments).getData();
        if (intentUri == null) {
            intentUri = WalletContract.Trxs.buildTrxUri(getActivity());
        }
        // Traces in topics mode with the balance preference off: filter X gives the tag list [X,
        // TOPIC_INCOME]; no filter gives [null, TOPIC_INCOME]; the expenses filter gives
        // [TOPIC_EXPENSES, null] from the second block. Outside topics mode the URI from the
        // arguments stays unchanged.
        String filter = (hasTopics && !"TOPIC_EXPENSES".equalsIgnoreCase(mCurrentFilter)
                && !PrefUtils.shouldShowBalance(getActivity()) ? "TOPIC_INCOME" : null);
        if (!TextUtils.isEmpty(filter)) {
            intentUri = WalletContract.Trxs.buildTagFilterUri(
                    new String[]{
                            TextUtils.isEmpty(mCurrentFilter) || mCurrentFilter.equalsIgnoreCase(filter) ? null : mCurrentFilter,
                            filter
                    });
        }

        if (hasTopics && !PrefUtils.shouldShowBalance(getActivity())) {


            filter = "TOPIC_EXPENSES".equalsIgnoreCase(mCurrentFilter) || PrefUtils.shouldShowBalance(getActivity()) ? null : "TOPIC_INCOME";
            intentUri = WalletContract.Trxs.buildTagFilterUri(
                    new String[]{
                            TextUtils.isEmpty(mCurrentFilter) || mCurrentFilter.equalsIgnoreCase(filter) ? null : mCurrentFilter,
                            filter
                    });
        }

        String selection = null;
        //if there is previous point data
        selection = (startMarker != -1 ? "trx_created" + ">=" + startMarker + " AND " + "trx_created" + "<" + endMarker :
                "trx_created" + "<" + endMarker);

        if (mCurrentType == null && mArguments != null) {
            mCurrentType = mArguments.getString("ACCOUNT");
        }
        if (mCurrentType != null && !mCurrentType.equals(getString(R.string.account_all))) {
            selection = ((selection == null) ? "" : selection + " AND ") + "trx_tags" + " like "
                    + DatabaseUtils.sqlEscapeString("%" + mCurrentType + "%");
        }

        Cursor c = getActivity().getContentResolver().query(intentUri, trxProjectionToUse, selection, null, null);
        return c;
    }

    /**
     * Queries targets synchronously; the caller must close the cursor. With a start of -1 it keeps
     * targets with target_end before the end. Otherwise it keeps targets that lie fully inside the
     * range, with target_start >= start and target_end <= end. The account filter applies to
     * target_tags.
     */
    private Cursor getTargetsChartCursor(long startMarker, long endMarker) throws Exception {
        String[] trxProjectionToUse = new String[]{
                "_id",
                "target_amount"};

        Uri intentUri = WalletContract.Targets.buildTargetUri(getActivity());

        String selection = null;
        //if there is previous point data
        selection = (startMarker != -1 ? "target_start" + ">=" + startMarker + " AND " + "target_end" + "<=" + endMarker :
                "target_end" + "<" + endMarker);

        if (mCurrentType == null && mArguments != null) {
            mCurrentType = mArguments.getString("ACCOUNT");
        }
        if (mCurrentType != null && !mCurrentType.equals(getString(R.string.account_all))) {
            selection = ((selection == null) ? "" : selection + " AND ") + "target_tags" + " like "
                    + DatabaseUtils.sqlEscapeString("%" + mCurrentType + "%");
        }

        Cursor c = getActivity().getContentResolver().query(intentUri, trxProjectionToUse, selection, null, null);
        return c;
    }

    /**
     * Non-picker form: rows tagged SUB_TOPIC_NONE are skipped, and in topics mode negative amounts
     * are ignored.
     */
    private double getBalance(Cursor c, String filter) throws Exception {
        return getBalance(c, filter, false);
    }

    /**
     * Sums column 1 after moving the cursor past its last row, and returns 0 for a null cursor;
     * the caller closes the cursor. In topics mode with the balance preference off, amounts +100,
     * −40 and +25 give 125 without the picker flag and 85 with it. Under the expenses filter the
     * negated sum gives −85. A non-empty filter keeps only rows whose tags contain it.
     */
    private double getBalance(Cursor c, String filter, boolean isPicker) throws Exception {
        double amount = 0;
        if (c == null) {
            return amount;
        }
        TagMetadata.Tag f = mTagMetadata.getTag(mCurrentFilter);
        final boolean isTypeTag = f != null && "TYPE".equals(f.getCategory());
        final boolean isSubTopicNone = "SUB_TOPIC_NONE".equals(mCurrentFilter);

        if (c != null) {
            c.moveToPosition(-1);

            while (c.moveToNext()) {
                String subTopic = c.getString(2);
                if (subTopic.contains("SUB_TOPIC_NONE") && !isSubTopicNone && !isTypeTag && !isPicker) {
                    continue;
                }
                if ("TOPIC_EXPENSES".equalsIgnoreCase(mCurrentFilter) || "TOPIC_EXPENSES".equalsIgnoreCase(filter)) {
                    amount += c.getDouble(1) * -1;
                } else if (!TextUtils.isEmpty(filter)) {
                    if (c.getString(2).contains(filter)) {
                        amount += hasTopics && !PrefUtils.shouldShowBalance(getActivity()) && (c.getDouble(1) < 0 && !isPicker) ? 0 : c.getDouble(1);
                    }
                } else {
                    amount += hasTopics && !PrefUtils.shouldShowBalance(getActivity()) && (c.getDouble(1) < 0 && !isPicker) ? 0 : c.getDouble(1);
                }
            }
        }
        return amount;
    }

    /**
     * Narrows the current URI, or the default trx URI, to the given tag when one is given. It then
     * queries balance rows synchronously with getBalanceSelection. The caller must close the
     * cursor.
     */
    private Cursor getBalanceCursor(String filter, boolean isPicker) {
        Uri trxUri = mCurrentUri;
        if (trxUri == null) {
            trxUri = WalletContract.Trxs.buildTrxUri(getActivity());
        }

        if (!TextUtils.isEmpty(filter)) {
            trxUri = WalletContract.Trxs.buildCategoryTagFilterUri(trxUri, new String[]{filter}, 1);
        }

        String where = getBalanceSelection(isPicker);

        LOGE(TAG, where);
        Cursor cursor = getActivity().getContentResolver().query(trxUri, TrxsQuery.BALANCE_PROJECTION, where, null, null);
        return cursor;
    }

    /**
     * In HistoryActivity, a positive selected period limits rows to that period's interval, using
     * the same interval rules as onCreateLoader but with an inclusive start; a period of 0 or less
     * gives no date limit. Elsewhere, topics mode without the picker flag limits rows to the
     * current month. Picker callers therefore see all-time totals outside HistoryActivity. The
     * account filter is appended in every case.
     */
    private String getBalanceSelection(boolean isPicker) {
        String selection = null;
        if (getActivity() instanceof HistoryActivity) {
            final int interval = PrefUtils.getCalendarInterval(getActivity());
            long period = ((HistoryActivity) getActivity()).getSelectedPeriod();
            if (period > 0) {
                Calendar from = Calendar.getInstance();
                from.setFirstDayOfWeek(Calendar.MONDAY);
                from.setTimeInMillis(period);

                Calendar startCal = (Calendar) from.clone();
                Calendar endCal = (Calendar) from.clone();

                switch (interval) {
                    case 0: {//day
                        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                        endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                        endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                        endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                    }
                    break;
                    case 1: {//week
                        // start at Monday in current week
                        startCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                        // end at the last day of the current week
                        endCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                        endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                        endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                    }
                    break;
                    case 2: {//month
                        startCal.set(Calendar.DATE, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
                        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                        endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                        endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                        endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                    }
                    break;
                    case 3: {//year
                        startCal.set(Calendar.MONTH, 0);
                        startCal.set(Calendar.DAY_OF_YEAR, startCal.getActualMinimum(Calendar.DAY_OF_YEAR));
                        startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
                        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                        endCal.set(Calendar.MONTH, endCal.getActualMaximum(Calendar.MONTH));
                        endCal.set(Calendar.DAY_OF_YEAR, endCal.getActualMaximum(Calendar.DAY_OF_YEAR));
                        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                        endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                        endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                    }
                    break;
                    default: {//month
                        startCal.set(Calendar.DATE, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
                        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
                        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

                        endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
                        endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
                        endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
                    }
                    break;
                }
                selection = "trx_created" + ">=" + startCal.getTimeInMillis() + " AND "
                        + "trx_created" + "<" + endCal.getTimeInMillis();
            }
        } else if (hasTopics && !PrefUtils.shouldShowBalance(getActivity()) && !isPicker) {
            Calendar from = Calendar.getInstance();
            from.setFirstDayOfWeek(Calendar.MONDAY);

            Calendar startCal = (Calendar) from.clone();
            Calendar endCal = (Calendar) from.clone();

            // this month
            startCal.set(Calendar.DATE, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
            startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
            startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
            startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));

            endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
            endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
            endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));

            selection = "trx_created" + ">=" + startCal.getTimeInMillis() + " AND "
                    + "trx_created" + "<" + endCal.getTimeInMillis();
        }

        if (mCurrentType == null && mArguments != null) {
            mCurrentType = mArguments.getString("ACCOUNT");
        }
        if (mCurrentType != null && !mCurrentType.equals(getString(R.string.account_all))) {
            selection = ((selection == null) ? "" : selection + " AND ") + "trx_tags" + " like "
                    + DatabaseUtils.sqlEscapeString("%" + mCurrentType + "%");
        }
        return selection;
    }

    /**
     * Finds views by view type: 2 is the header with a card container, 3 is the footer with a
     * single text view, and anything else is a transaction row. Views that a type does not look up
     * stay null, which the binding code checks.
     */
    public class TrxViewHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected TextView shortSubtitleView;
        protected TextView amountView;
        protected TextView categoryView;
        protected TextView timeView;
        protected TextView tagView;
        protected TextView userView;
        private int type;
        protected ImageView photoView;
        protected View trxActions;
        protected View trxTargetView;
        protected View cardContainer;
        protected View infoView;

        public TrxViewHolder(View v, int type) {
            super(v);
            this.type = type;
            if (type == 2) {
                cardContainer = (View) v.findViewById(R.id.container);
            } else if (type == 3) {
                titleView = (TextView) v.findViewById(android.support.v4.R.id.text);
            } else {
                titleView = (TextView) v.findViewById(R.id.text_title);
                categoryView = (TextView) v.findViewById(R.id.text_category);
                userView = (TextView) v.findViewById(R.id.text_user);
                amountView = (TextView) v.findViewById(R.id.text_amount);
                timeView = (TextView) v.findViewById(R.id.text_time);
                trxTargetView = (View) v.findViewById(R.id.text_target);
                infoView = (View) v.findViewById(R.id.trx_info);
                trxActions = (View) v.findViewById(R.id.actions);
                photoView = (ImageView) v.findViewById(R.id.trx_photo);
                tagView = (TextView) v.findViewById(R.id.trx_tag);
            }
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Binds header, footer and transaction rows from the fragment's list cursor. When no cursor is
     * set it falls back to the mTrxs list. Its header and footer checks read the fragment's
     * mCursor.
     */
    private class TrxsAdapter extends RecyclerView.Adapter<TrxViewHolder> implements PopupMenu.OnMenuItemClickListener {
        Cursor cursor;
        private final Context mContext;
        private final ImageLoader mImageLoader;
        private ArrayList<Trx> mTrxs;
        private int layout;
        private boolean isHeaderTagsWeighted;
        /**
         * With this many sub-topics or fewer, header cards share the width equally; more cards use
         * wrap-content width. Three sub-topics, for example, give three cards of weight 1.
         */
        private int mHeaderTagsSet = 4;
        private List<TagMetadata.Tag> mModes;

        /**
         * Copied from the tapped row's action view tags when its popup opens, and read by
         * onMenuItemClick.
         */
        private String mTrxId;
        private String mTrxTitle;
        private String mTrxAmount;
        private String mTrxUrl;

        public TrxsAdapter(Activity context, int layout) {
            this.mContext = context;
            mImageLoader = new ImageLoader(context, -1);
            this.layout = layout;
        }

        /**
         * Also refreshes the sub-topic list and the weighting from the current tag metadata, so
         * the header matches the cursor it is shown with.
         */
        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
            if (mTagMetadata != null) {
                mModes = mTagMetadata.getTagsInCategory("SUB_TOPIC");
                if (mModes != null) {
                    isHeaderTagsWeighted = mModes.size() <= mHeaderTagsSet;
                }
            }
        }

        @Override
        public TrxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Maps view type 2 to a header layout chosen by weighting, type 3 to the "more" row,
            // and anything else to the transaction row. Inflating without a parent ignores the
            // root's layout_ attributes.
            int layoutResId = R.layout.list_item_trx;
            switch (viewType) {
                case 2:
                    layoutResId = isHeaderTagsWeighted ? R.layout.list_item_header_tags_weighted : R.layout.list_item_header_tags;
                    break;
                case 3:

                    layoutResId = R.layout.list_item_trx_more;

                    break;
                default:

                    layoutResId = R.layout.list_item_trx;

            }
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, null);

            TrxViewHolder vh = new TrxViewHolder(v, viewType);
            return vh;
        }

        @Override
        public void onBindViewHolder(final TrxViewHolder holder, int position) {
            // The header is rebuilt on each bind: one card per sub-topic other than SUB_TOPIC_NONE
            // whose balance is above 0. Tapping a card opens HistoryActivity for that account and
            // tag and finishes the current activity. Errors are logged and leave the cards built
            // so far.
            if (holder.getType() == 2) {
                try {
                    ((ViewGroup) holder.cardContainer).removeAllViews();
                    if (mModes != null) {
                        for (final TagMetadata.Tag tag : mModes) {
                            if ("SUB_TOPIC_NONE".equals(tag.getId())) {
                                continue;
                            }

                            View cardView = LayoutInflater.from(holder.cardContainer.getContext()).inflate(R.layout.list_item_header_tags_card, null);
                            TextView textView = (TextView) cardView.findViewById(R.id.trx_header_title);
                            TextView subTextView = (TextView) cardView.findViewById(android.support.v4.R.id.text2);
                            View barLine = (View) cardView.findViewById(R.id.stripe_bar);


                            //get balance and validate
                            Cursor bCur = getBalanceCursor(tag.getId(), true);
                            // The cursor uses the picker selection, without the month limit, but
                            // the sum uses the non-picker rules.
                            double bAmt = getBalance(bCur, tag.getId());

                            if (bAmt > 0) {
                                textView.setText(tag.getName().toUpperCase());
                                subTextView.setText(getString(R.string.trx_amount_format, "", StringsUtil.formatDouble(bAmt)));
                                barLine.setBackgroundColor(tag.getColor() != 0 ? tag.getColor() :
                                        ContextCompat.getColor(getActivity(), R.color.trx_stripe_bar));
                                cardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent i = new Intent(getActivity(), HistoryActivity.class);
                                        i.putExtra("ACCOUNT", mCurrentType);
                                        i.putExtra("STATE_FILTER", tag.getId());
                                        startActivity(i);
                                        getActivity().finish();
                                    }
                                });

                                LinearLayout.LayoutParams horzParams = new LinearLayout.LayoutParams(
                                        isHeaderTagsWeighted ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        isHeaderTagsWeighted ? 1F : 0F
                                );
                                horzParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.trx_header_card_margin);
                                horzParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.trx_header_card_margin);
                                ((ViewGroup) holder.cardContainer).addView(cardView, horzParams);
                            }
                            // Closed for every tag, whether or not a card was added.
                            bCur.close();
                        }
                    }

                } catch (Exception e) {
                    LOGE(TAG, e.toString());
                }
            } else {
                // The footer opens HistoryActivity with the current account and filter and
                // finishes this activity.
                if (holder.getType() == 3) {
                    holder.titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getActivity(), HistoryActivity.class);
                            i.putExtra("ACCOUNT", mCurrentType);
                            i.putExtra("STATE_FILTER", mCurrentFilter);
                            startActivity(i);
                            getActivity().finish();
                        }
                    });
                } else {
                    String trxTitle, trxId, trxCurrency, trxUrl, trxPhoto, trxPostedBy;
                    double trxAmount, trxDiscount;
                    long trxCreated;
                    ServiceMetadata.Service s;
                    int trxColor;
                    String[] tags;
                    if (cursor != null && !cursor.isClosed()) {
                        // The header takes adapter position 0, so with a header shown, position 3
                        // reads cursor row 2.
                        cursor.moveToPosition(position + (hasHeader() ? -1 : 0));

                        trxId = cursor.getString(1);
                        trxTitle = cursor.getString(3);
                        trxAmount = cursor.getDouble(7);
                        trxDiscount = cursor.getDouble(8);
                        trxCurrency = cursor.getString(9);
                        trxUrl = cursor.getString(5);
                        trxPhoto = cursor.getString(11);
                        trxPostedBy = cursor.getString(12);
                        trxCreated = cursor.getLong(4);
                        //services parsed using tags
                        tags = cursor.getString(6) == null ? null : cursor.getString(6).split(",");
                        s = tags == null ? null : mServiceMetadata.getTrxGroupService(tags);
                        trxColor = s != null && s.getColor() != 0 ? s.getColor() : 0;
                    } else if (mTrxs != null) {
                        Trx t = mTrxs.get(position);
                        trxId = t.id;
                        trxTitle = t.title;
                        trxAmount = t.amount;
                        trxDiscount = t.discount;
                        trxCurrency = t.currency == null ? "" : t.currency;
                        trxUrl = t.url;
                        trxPhoto = t.photoUrl;
                        trxPostedBy = t.postedby;
                        trxCreated = t.createTime;
                        tags = t.tagsString.split(",");
                        s = tags == null ? null : mServiceMetadata.getTrxGroupService(tags);
                        trxColor = !TextUtils.isEmpty(t.color) ? Color.parseColor(t.color) : 0;
                    } else {
                        return;
                    }
                    // Photo priority: the row's photo URL first. Next, a service icon that is not
                    // a URL, used as a drawable resource name. A service without an icon gets a
                    // letter badge, and one with a URL icon has it loaded. Without a service, the
                    // default icon is shown. Recycled holders have their badge hidden and
                    // background cleared first.
                    if (holder.photoView != null) {
                        if (holder.tagView != null) {
                            holder.tagView.setBackgroundDrawable(null);
                            holder.tagView.setVisibility(View.GONE);
                            holder.photoView.setVisibility(View.VISIBLE);
                        }

                        ViewCompat.setTransitionName(holder.photoView, "photo_" + trxId);
                        holder.photoView.setBackgroundDrawable(null);
                        if (!TextUtils.isEmpty(trxPhoto)) {
                            mImageLoader.loadImage(trxPhoto, holder.photoView, true);
                        } else if (s != null) {
                            if (!TextUtils.isEmpty(s.getIcon()) &&
                                    !StringsUtil.isURL(s.getIcon())) {
                                final Context c = getActivity();
                                int res = c.getResources().getIdentifier(
                                        s.getIcon(),
                                        "drawable",
                                        c.getPackageName()
                                );
                                // getIdentifier returns 0 when no drawable has that name, in which
                                // case the image stays unchanged.
                                if (res > 0) {
                                    holder.photoView.setImageResource(res);
                                }
                                // With a service color, the icon gets a 1 px stroke in that color,
                                // 20 px padding and a color filter. Otherwise padding, stroke and
                                // filter are reset, so a recycled holder loses the previous row's
                                // tint.
                                if (trxColor != 0) {
                                    holder.photoView.setBackgroundResource(R.drawable.trx_icon_bg);
                                    holder.photoView.setPadding(20, 20, 20, 20);
                                    ((GradientDrawable) holder.photoView.getBackground().mutate()).setStroke(1, trxColor);
                                    holder.photoView.setColorFilter(trxColor);
                                } else {
                                    holder.photoView.setPadding(0, 0, 0, 0);
                                    if (holder.photoView.getBackground() != null) {
                                        ((GradientDrawable) holder.photoView.getBackground().mutate()).setStroke(1, 0);
                                    }
                                    holder.photoView.setColorFilter(null);
                                }
                            } else {
                                if (TextUtils.isEmpty(s.getIcon())) {
                                    if (holder.tagView != null) {
                                        holder.tagView.setBackgroundResource(R.drawable.trx_tag_bg);
                                        ((GradientDrawable) holder.tagView.getBackground().mutate()).setColor(s.getColor());
                                        // The badge shows the first character of the service name,
                                        // or nothing for an empty name.
                                        holder.tagView.setText(s.getName().length() > 0 ? s.getName().substring(0, 1) : "");
                                        holder.photoView.setVisibility(View.GONE);
                                        holder.tagView.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.photoView.setBackgroundResource(R.drawable.trx_tag_bg);
                                        ((GradientDrawable) holder.photoView.getBackground().mutate()).setColor(s.getColor());
                                    }
                                } else {
                                    mImageLoader.loadImage(s.getIcon(), holder.photoView, true);
                                }
                            }
                        } else {
                            holder.photoView.setImageResource(R.drawable.ic_trx_default);
                        }
                    } else {
                        if (holder.tagView != null && s != null) {
                            holder.tagView.setBackgroundResource(R.drawable.trx_tag_bg);
                            ((GradientDrawable) holder.tagView.getBackground().mutate()).setColor(s.getColor());
                            holder.tagView.setText(s.getName().length() > 0 ? s.getName().substring(0, 1) : "");
                            holder.tagView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The row color fills the photo view only when it has no View parent. Without
                    // a photo view, the info view's parent takes the color, or the info view
                    // itself when it has no View parent.
                    if (holder.photoView != null) {
                        ViewParent o = holder.photoView.getParent();
                        if (o == null || !(o instanceof View)) {
                            holder.photoView.setBackgroundColor(trxColor);
                        }
                    } else if (holder.infoView != null) {
                        ViewParent o = holder.infoView.getParent();
                        if (o != null && o instanceof View) {
                            ((View) o).setBackgroundColor(trxColor);
                        } else {
                            holder.infoView.setBackgroundColor(trxColor);
                        }
                    }

                    holder.titleView.setText(trxTitle == null ? "?" : trxTitle);

                    if (s != null && holder.shortSubtitleView != null) {
                        holder.shortSubtitleView.setText(s.getName());
                    }

                    // The category label shows the service name in its color, except for the
                    // ACCOUNT_TRXS service.
                    if (holder.categoryView != null) {
                        if (s != null && !"ACCOUNT_TRXS".equals(s.getId())) {
                            holder.categoryView.setText(s.getName());
                            holder.categoryView.setVisibility(View.VISIBLE);
                            holder.categoryView.setTextColor(s.getColor());
                        } else {
                            holder.categoryView.setVisibility(View.GONE);
                        }
                    }


                    if (holder.amountView != null) {
                        if (trxAmount < 0) {
                            holder.amountView.setTextColor(ContextCompat.getColor(getActivity(), R.color.trx_amount_expense));
                        } else {
                            holder.amountView.setTextColor(ContextCompat.getColor(getActivity(), R.color.trx_amount_expense));
                        }
                        // The discount is a fraction of the amount, and the sign is removed: an
                        // amount of −50 with discount 0.1 gives (−50 + 5) × −1 = 45. Positive
                        // amounts switch to the income color; zero keeps the expense color.
                        holder.amountView.setText(
                                CurrencyUtils.convertToText(((trxAmount < 0 ? -1 : 1) * (trxAmount - trxDiscount * trxAmount)), trxCurrency));

                        if (trxAmount > 0) {
                            holder.amountView.setTextColor(ContextCompat.getColor(getActivity(), R.color.trx_amount_income));
                        }
                    }
                    if (holder.timeView != null) {
                        holder.timeView.setText(TimeUtils.formatHumanFriendlyShortDate(mContext, trxCreated));
                    }
                    if (holder.userView != null) {
                        // The poster name is shown only when the preference allows it and the
                        // value is not empty.
                        if (PrefUtils.shouldShowUser(mContext) && !TextUtils.isEmpty(trxPostedBy)) {
                            holder.userView.setVisibility(View.VISIBLE);
                            holder.userView.setText(mContext.getString(R.string.trx_posted_by, trxPostedBy));
                        } else {
                            holder.userView.setVisibility(View.GONE);
                        }
                    }
                    // The row's values are stored as tags on the action view at bind time and read
                    // back on click, so a recycled view opens the popup for the row it currently
                    // shows.
                    if (holder.trxActions != null) {
                        holder.trxActions.setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        if (view.getId() == R.id.actions) {

                                            mTrxId = (String) view
                                                    .getTag(R.id.trx_id);
                                            mTrxTitle = (String) view
                                                    .getTag(R.id.text_title);
                                            mTrxAmount = (String) view
                                                    .getTag(R.id.text_amount);
                                            mTrxUrl = (String) view
                                                    .getTag(R.id.text_url);

                                            final PopupMenu popup = new PopupMenu(mContext, view);
                                            popup.getMenuInflater().inflate(
                                                    R.menu.popup_trx,
                                                    popup.getMenu());
                                            popup.setOnMenuItemClickListener(TrxsAdapter.this);
                                            popup.show();
                                        }
                                    }
                                });
                        // The amount is stored as formatted text, which is the form the share
                        // action receives.
                        holder.trxActions.setTag(R.id.trx_id, trxId);
                        holder.trxActions.setTag(R.id.text_title, trxTitle);
                        holder.trxActions.setTag(R.id.text_amount, StringsUtil.formatDouble(trxAmount));
                        holder.trxActions.setTag(R.id.text_url, trxUrl);
                    }
                    if (holder.trxTargetView != null && holder.cardContainer != null) {
                        holder.trxTargetView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        holder.cardContainer.setVisibility(holder.cardContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                    }
                                });
                    }
                    // Final copies of this bind's values for the anonymous listener. On click, a
                    // Trx is built from them and passed, with the photo view, to onTrxSelected.
                    // The photo view carries the transition name "photo_" plus the id, set
                    // earlier.
                    final String capturedId = trxId;
                    final String capturedTitle = trxTitle;
                    final double capturedAmount = trxAmount;
                    final String[] capturedTags = tags;
                    final long capturedCreated = trxCreated;
                    final View finalPhotoView = holder.photoView;
                    holder.trxTargetView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    final Trx t = new Trx();
                                    t.id = capturedId;
                                    t.title = capturedTitle;
                                    t.amount = capturedAmount;
                                    t.tags = StringsUtil.toList(capturedTags);
                                    t.tagsString = t.makeTagsList();
                                    t.createTime = capturedCreated;

                                    mCallbacks
                                            .onTrxSelected(t, finalPhotoView);
                                }

                            });
                }

            }

        }

        @Override
        public void onViewRecycled(TrxViewHolder holder) {
            super.onViewRecycled(holder);
        }

        /**
         * Type 2 for the header at position 0 and type 3 for the footer at the last position;
         * every other position is a type 1 row. A 20-row dashboard cursor with a header gives 22
         * items: position 0 is the header and position 21 is the footer.
         */
        @Override
        public int getItemViewType(int position) {


            if (position == 0 && hasHeader()) {
                return 2;
            } else if (position == getItemCount() - 1 && hasFooter()) {
                return 3;
            }
            return 1;
        }

        /**
         * True on the dashboard when the cursor holds 20 or more rows, which is the LIMIT that
         * onCreateLoader adds there.
         */
        private boolean hasFooter() {
            return mContext instanceof DashboardActivity && mCursor != null
                    && mCursor.getCount() >= 20;
        }

        /**
         * Shown for any sort other than the filter type, including when no sort is stored, as long
         * as rows exist.
         */
        private boolean hasHeader() {
            if (getActivity() == null) {
                return false;
            }
            String sortText = PrefUtils.getSortSelected(getActivity(), null);
            return !getString(R.string.trx_filter_type).equals(sortText)
                    && mCursor != null
                    && mCursor.getCount() > 0;
        }

        /**
         * Counts cursor rows plus the header and footer. The mTrxs list size is used only when
         * that total is 0.
         */
        @Override
        public int getItemCount() {
            int size = getCursorCount();

            if (hasHeader()) {
                size += 1;
            }
            if (hasFooter()) {
                size += 1;
            }

            return size == 0 && mTrxs != null ? mTrxs.size() : size;
        }

        public int getCursorCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        /**
         * Acts on the row captured when the popup opened. Delete shows a Snackbar with the title
         * and then deletes by id; share passes the stored title, amount text and URL. Every listed
         * menu id returns true.
         */
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            boolean result = false;
            final TrxsHelper trxsHelper = new TrxsHelper(getActivity());
            switch (item.getItemId()) {

                case R.id.menu_favorite:
                    result = true;
                    final boolean isStarred = mTrxStarred;
                    break;
                case R.id.menu_delete:
                    result = true;
                    Snackbar.make(getActivity().findViewById(R.id.trxs_content), mTrxTitle + " deleted.", Snackbar.LENGTH_LONG).show();
                    trxsHelper.deleteTrx(mTrxId);
                    break;
                case R.id.menu_share:
                    result = true;
                    trxsHelper.shareTrx(
                            getActivity(), R.string.trx_share, "#SwiftPay",
                            mTrxTitle, mTrxAmount, mTrxUrl);
                    break;

            }

            return result;
        }
    }
}
