/*
 * Shows a grid of dashboard widget entries read from the wallet content provider. Rows arrive
 * through a CursorLoader with id 1 and are bound by an inner adapter. Each row's details area gets
 * a report view from ReportsHelper, chosen by the row's widget_id. Tapping a row's actions view
 * opens an interval dialog; confirming it stores a Report, sets an Activity result and opens
 * DashboardActivity. Changing the arguments in reloadFromArguments triggers a full reload.
 * Throttled content-observer events and resuming after a pause trigger light reloads. The flag
 * mWidgetsDataIsFullReload is set when a load starts and is cleared once the next cursor is shown.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import com.peldedex.android.med.R;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldedex.android.med.io.model.Report;
import com.peldedex.android.med.io.model.Widget;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.ReportsHelper;
import com.peldedex.android.med.util.ThrottledContentObserver;
import com.peldedex.android.med.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The hosting Activity must implement Callbacks, or onAttach throws. onAttach also registers the
 * observers that onResume and onDetach later rely on.
 */
public class WidgetsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = LogUtils.makeLogTag(WidgetsFragment.class);
    /**
     * Loader id for the widgets query. It stays 0 until reloadFromArguments sets it to 1, and it
     * is saved and restored across recreation under "trx_query_token".
     */
    private int mWidgetsQueryToken;
    /**
     * Written by reloadWidgetsData before the loader restarts and read once by updateRecyclerView
     * when the cursor arrives, so it only affects the next delivered result.
     */
    private boolean mWidgetsDataIsFullReload = false;
    private boolean mLoading = false;
    /**
     * The cursor currently backing the adapter; onLoadFinished closes the previous one when a
     * different cursor replaces it.
     */
    private Cursor mCursor;
    /**
     * Lets onResume tell the first resume after creation, which needs no reload, from a resume
     * that follows a real pause.
     */
    private boolean mWasPaused = false;

    private ImageLoader mImageLoader;

    private RecyclerView mRecyclerView;
    private WidgetsAdapter mRecyclerAdapter;
    private GridLayoutManager mLayoutManager;

    private View mLoadingView;
    private TextView mEmptyView;
    /**
     * Resolved once in onCreate and used when a row's widget_color column holds 0.
     */
    private int mDefaultWidgetColor;

    private Context mAppContext;
    private Uri mCurrentUri;
    /**
     * A clone of the last arguments, always carrying "_uri" after reloadFromArguments; passed to
     * the loader and saved with the instance state.
     */
    private Bundle mArguments;
    /**
     * Created and registered in onAttach and unregistered in onDetach; onResume also cancels its
     * pending callback.
     */
    private ThrottledContentObserver mWidgetsObserver;

    /**
     * Starts as the no-op implementation, so callback calls made before attachment or after
     * detachment do nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * onBindViewHolder reads these columns by position (1 = widget_id, 4 = category, 6 = color, 7
     * = order), so reordering this array changes what each row shows.
     */
    public interface WidgetsQuery {
        String[] NORMAL_PROJECTION = {
                "_id",
                "widget_id",
                "widget_name",
                "widget_abstract",
                "widget_category",
                "widget_icon",
                "widget_color",
                "widget_order_in_category"
        };
    }

    /**
     * Lets the hosting Activity learn when the fragment attaches and when the user picks a widget;
     * the View argument is the row's photo view.
     */
    public static interface Callbacks {
        public void onFragmentAttached(WidgetsFragment fragment);

        public void onWidgetSelected(Widget widget, View v);
    }

    /**
     * No-op implementation installed while no Activity is attached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onFragmentAttached(WidgetsFragment fragment) {

        }

        @Override
        public void onWidgetSelected(Widget widget, View v) {

        }
    };

    @Override
    public void setContentTopClearance(int clearance) {
        if (mRecyclerView != null) {
            mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), clearance,
                    mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
        }
    }

    /**
     * Runs when the throttled observer fires. It reloads only while the fragment is added, since
     * the LoaderManager is not usable otherwise.
     */
    private void onWidgetsContentChanged() {
        LogUtils.LOGD(TAG, "ThrottledContentObserver fired (widgets). Content changed.");
        if (isAdded()) {
            LogUtils.LOGD(TAG,
                    "Requesting widgets cursor reload as a " +
                            "result of ContentObserver firing.");
            reloadWidgetsData(false);
        } else {
            LogUtils.LOGD(TAG, "Ignoring ContentObserver event (Fragment not added).");
        }
    }

    /**
     * restartLoader drops any loader with the same id and calls onCreateLoader again with
     * mArguments. The flag is stored first so the cursor this load delivers is handled as a full
     * or light reload.
     */
    public void reloadWidgetsData(boolean isFullReload) {
        LogUtils.LOGD(TAG, "Reloading report data: " +
                (isFullReload ? "FULL RELOAD" : "light refresh"));
        mWidgetsDataIsFullReload = isFullReload;
        getLoaderManager().restartLoader(mWidgetsQueryToken, mArguments, this);
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener
            mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            // Preference changes can arrive after the fragment is removed; they are ignored then.
            if (!isAdded()) {
                return;
            }

            // we don't care about "local time" settings
            if ("pref_local_times".equals(key)) {
                return;
            }

            if (mCursor != null) {
            }
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        // Recorded so that the next onResume knows the data may be stale.
        mWasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending throttled callback is cancelled before reloading so that a change already
        // observed does not cause a second reload right after this one.
        if (mWasPaused) {
            mWasPaused = false;
            LogUtils.LOGD(TAG, "Reloading data as a result of onResume()");
            mWidgetsObserver.cancelPendingCallback();
            reloadWidgetsData(false);
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created only once per fragment instance, even if onCreate runs again.
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }

        mDefaultWidgetColor = ContextCompat.getColor(getActivity(), R.color.default_trx_color);

        if (savedInstanceState != null) {
            // The keys here match those written in onSaveInstanceState.
            mWidgetsQueryToken = savedInstanceState.getInt("trx_query_token");
            mArguments = savedInstanceState.getParcelable("arguments");
            if (mArguments != null) {
                mCurrentUri = mArguments.getParcelable("_uri");
            }
            // Token 0 means no query was ever started, since reloadFromArguments sets it to 1.
            // Only a positive token reconnects to the loader. A freshly created loader for id 1
            // uses the restored arguments to recover the URI.
            if (mWidgetsQueryToken > 0) {
                getLoaderManager().initLoader(mWidgetsQueryToken, mArguments, this);
            }
        }

    }

    /**
     * True only when the current URI equals the all-widgets URI; here it is used only in the log
     * line of reloadFromArguments.
     */
    private boolean useExpandedMode() {
        return mCurrentUri != null &&
                WalletContract.Widgets.buildWidgetsUri().equals(mCurrentUri);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Overwrites the application context already stored in onAttach with the same application
        // context.
        mAppContext = getActivity().getApplicationContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_widgets, container, false);

        // The grid_columns resource sets the span count, so a resource qualifier can change the
        // number of columns per device.
        int numRows = getResources().getInteger(R.integer.grid_columns);
        mLayoutManager = new GridLayoutManager(getActivity(), numRows);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // One adapter instance is kept for the view's lifetime; a full reload sets this same
        // instance again rather than creating a new one.
        mRecyclerAdapter = new WidgetsAdapter(getActivity(), -1);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. With 4 children visible, first visible
                // position 16 and 20 items, 4 + 16 >= 20 means the last item is on screen, which
                // clears mLoading.
                if (dy > 0) { //check for scroll down

                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (mLoading) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            mLoading = false;
                            LogUtils.LOGV(TAG, "Last Item Wow !");
                        }
                    }
                }
            }
        });

        mEmptyView = (TextView) root.findViewById(R.id.empty);
        mLoadingView = root.findViewById(R.id.loading);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast cannot fail here because onAttach has already thrown for any Activity that does
        // not implement Callbacks.
        mCallbacks = (Callbacks) getActivity();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the grid scroll position saved under "recycler"; this runs after
            // onCreateView, so mRecyclerView already exists.
            Parcelable listViewState = savedInstanceState.getParcelable("recycler");
            mRecyclerView.getLayoutManager().onRestoreInstanceState(listViewState);
        }
    }

    @Override
    protected void reloadFromArguments(Bundle arguments) {
        LogUtils.LOGD(TAG, "WidgetsFragment reloadFromArguments 1");
        // Without an Activity there is no LoaderManager to restart, so arguments given before
        // attachment are dropped.
        if (getActivity() == null) {
            return;
        }
        LogUtils.LOGD(TAG, "WidgetsFragment reloadFromArguments 2");
        final Bundle args = arguments == null ? new Bundle() : (Bundle) arguments.clone();

        mArguments = args;

        mCurrentUri = args.getParcelable("_uri");
        if (mCurrentUri == null) {
            LogUtils.LOGD(TAG, "WidgetsFragment did not get a URL, " +
                    "defaulting to all widget.");
            mCurrentUri = WalletContract.Widgets.buildWidgetsUri();
            args.putParcelable("_uri", mCurrentUri);
        }
        mWidgetsQueryToken = 1;

        LogUtils.LOGD(TAG, "WidgetsFragment reloading, uri=" + mCurrentUri
                + ", expanded=" + useExpandedMode());

        // A full reload makes updateRecyclerView set the adapter again, so rows left over from the
        // old arguments are discarded.
        reloadWidgetsData(true); // full reload because fragment's arguments changed
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Implement Callbacks interface
        if (activity instanceof Callbacks) {
            mAppContext = activity.getApplicationContext();
            mCallbacks = (Callbacks) activity;
            mCallbacks.onFragmentAttached(this);
        } else {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }
        mWidgetsObserver = new ThrottledContentObserver(
                new ThrottledContentObserver.Callbacks() {
                    @Override
                    public void onThrottledContentObserverFired() {
                        onWidgetsContentChanged();
                    }
                });

        // Passing true for notifyForDescendants makes changes to URIs below the widgets URI fire
        // the observer as well.
        activity.getContentResolver()
                .registerContentObserver(
                        WalletContract.Widgets.buildWidgetsUri(),
                        true, mWidgetsObserver);
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(activity);
        sp.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;

        getActivity().getContentResolver().unregisterContentObserver(
                mWidgetsObserver);

        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        sp.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    @Override
    public void animateReload() {
        if (mRecyclerView == null) {
            // view was not yet created.
            return;
        }
        mRecyclerView.setAlpha(0f);
        mRecyclerView.animate()
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());

    }

    @Override
    public boolean canRecyclerViewScrollUp() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("trx_query_token", mWidgetsQueryToken);
        outState.putParcelable("arguments", mArguments);
        outState.putParcelable("recycler", mRecyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LogUtils.LOGD(TAG, "onCreateLoader, id=" + id + ", data=" + args);
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(args);
        Uri widgetsUri = intent.getData();
        String primaryColumns[] = WidgetsQuery.NORMAL_PROJECTION;

        String selection = null;

        if (id == 1 && widgetsUri == null) {
            LogUtils.LOGD(TAG, "intent.getData() is null, setting to default widget search");
            widgetsUri = WalletContract.Widgets.buildWidgetsUri();
        }

        CursorLoader cursorLoader;
        if (id == 1) {
            String sortOrder = "widget_order_in_category";
            LogUtils.LOGD(TAG, "Creating widget loader for " + widgetsUri + ", selection " + selection + ", sort " + sortOrder);
            cursorLoader = new CursorLoader(getActivity(), widgetsUri, primaryColumns, selection, null, sortOrder);
        } else {
            cursorLoader = null;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Activity might be null (if we have been detached), so let's be safe
        if (getActivity() == null) {
            return;
        }

        final int token = loader.getId();
        if (token == 1) {
            // The old cursor is closed only when a different object replaces it; closing a cursor
            // that is delivered again would leave the adapter holding a closed cursor.
            if (mCursor != null && mCursor != data) {
                mCursor.close();
            }
            mCursor = data;

            LogUtils.LOGD(TAG, "Cursor has " + mCursor.getCount() + " items. Will now update recycler view.");

            updateRecyclerView();

        } else {
            LogUtils.LOGD(TAG, "Query complete, Not Actionable: " + token);
            data.close();
        }

    }

    /**
     * Resets the cursor to before the first row, then switches between the empty view and the
     * grid. On a full reload it sets the adapter again, which makes the RecyclerView drop its
     * current item views. It then hands the cursor to the adapter and redraws every row. Clearing
     * the flag at the end keeps later observer-driven loads light.
     */
    private void updateRecyclerView() {
        if (mCursor == null) {
            LogUtils.LOGD(TAG, "updateRecyclerView: not ready yet... " +
                    (mCursor == null ? "no cursor." : "no id metadata."));
            return;
        }

        final int count = mCursor.getCount();
        mCursor.moveToPosition(-1);

        LogUtils.LOGD(TAG, "WidgetsFragment updating... " +
                (mWidgetsDataIsFullReload ? "(FULL RELOAD)" : "(Light refresh) "));

        if (count == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
        }

        if (mWidgetsDataIsFullReload) {
            mRecyclerView.setAdapter(mRecyclerAdapter);
        }

        mRecyclerAdapter.setCursor(mCursor);
        mRecyclerAdapter.notifyDataSetChanged();

        mWidgetsDataIsFullReload = false;

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Hides both the empty message and the loading indicator, leaving only the grid visible.
     */
    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Shows the empty-list text and hides the loading indicator; the grid itself stays in place
     * with zero items.
     */
    private void showEmptyView() {
        mEmptyView.setText(R.string.empty_list);
        mEmptyView.setVisibility(View.VISIBLE);

        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Looks up the row's subviews by id once per holder. A layout without one of them leaves that
     * field null, which is why binding checks photoView, detailsContainer and widgetActions first.
     */
    public class WidgetsViewHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected TextView abstractView;
        protected View widgetTargetView;
        protected View infoView;
        protected ImageView photoView;
        protected View cardContainer;
        protected ViewGroup detailsContainer;
        protected View widgetActions;
        /**
         * Stored from the viewType argument, which getItemViewType makes 1 for every row.
         */
        private int type;

        Button undoButton;


        public WidgetsViewHolder(View view, int type) {
            super(view);
            this.type = type;
            this.titleView = (TextView) view.findViewById(R.id.widget_title);
            this.abstractView = (TextView) view.findViewById(R.id.abstract_content);
            this.widgetTargetView = view.findViewById(R.id.widget_target);
            this.infoView = view.findViewById(R.id.info);
            this.widgetActions = view.findViewById(R.id.actions);
            this.photoView = (ImageView) view.findViewById(R.id.widget_logo_image);
            this.detailsContainer = (ViewGroup) view.findViewById(R.id.details_container);
            this.undoButton = (Button) itemView.findViewById(R.id.undo_button);
        }
    }

    /**
     * Reads rows from the fragment's cursor through setCursor. The fragment, not the adapter,
     * closes replaced cursors.
     */
    private class WidgetsAdapter extends RecyclerView.Adapter<WidgetsViewHolder> {

        Cursor cursor;
        private ReportsHelper mHelper;

        private final Context mContext;
        private int layout;

        /**
         * Widget ids listed here are drawn red with an undo button. Undo cancels the matching
         * runnable in pendingRunnables on the handler, removes the id and rebinds the row.
         */
        List<String> itemsPendingRemoval;


        public WidgetsAdapter(Activity context, int layout) {
            mContext = context;
            this.layout = layout;
            mHelper = new ReportsHelper(context);
            itemsPendingRemoval = new ArrayList<>();
        }

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;

        }

        public int getCursorCount() {
            // Returns 0 while no cursor has been delivered, so the grid is empty before the first
            // load finishes.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public int getItemCount() {
            return getCursorCount();
        }

        @Override
        public WidgetsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_widget, null);
            WidgetsViewHolder viewHolder = new WidgetsViewHolder(convertView, viewType);
            return viewHolder;
        }

        private Handler handler = new Handler();
        HashMap<String, Runnable> pendingRunnables = new HashMap<>();

        @Override
        public void onBindViewHolder(final WidgetsViewHolder holder, final int position) {

            if (cursor == null) {
                return;
            }
            cursor.moveToPosition(position);

            final WidgetsViewHolder vh = holder;

            final String tag = cursor.getString(1); // WIDGET_ID
            final String name = cursor.getString(2); // WIDGET_NAME
            final String abstractName = cursor.getString(3); // WIDGET_ABSTRACT
            final int orderInCategory = cursor.getInt(7); // WIDGET_ORDER_IN_CATEGORY
            final String categoryName = cursor.getString(4); //WIDGET_CATEGORY
            final String icon = cursor.getString(5);

            int color = cursor.getInt(6);
            // A stored color of 0 counts as no color, and the fragment's default widget color is
            // used instead.
            if (color == 0) {
                color = mDefaultWidgetColor;
            }

            if (vh.photoView != null) {

                // The transition name is unique per widget id, for example "photo_REPORT_BALANCE".
                // It is set on the same view that is later passed to onWidgetSelected.
                ViewCompat.setTransitionName(vh.photoView, "photo_" + tag);

                // The photo is hidden when there is no icon, so a recycled holder does not keep
                // showing the previous row's image.
                if (!TextUtils.isEmpty(icon)) {
                    vh.photoView.setVisibility(View.VISIBLE);
                    mImageLoader.loadImage(icon, vh.photoView, true);
                } else {
                    vh.photoView.setVisibility(View.GONE);
                }
            }

            // A null name or abstract is shown as "?" rather than leaving the previous row's text
            // in a recycled holder.
            vh.titleView.setText(name == null ? "?" : name);
            vh.abstractView.setText(abstractName == null ? "?" : abstractName);

            if(vh.detailsContainer != null){

                // Holders are recycled, so the old report view is removed first; without this,
                // views from earlier rows would pile up in the container.
                vh.detailsContainer.removeAllViews();

                // Several ids share one helper view: REPORT_BALANCE, REPORT_INCOME and
                // REPORT_TARGETS all use getBalanceWidget(false), and only REPORT_EXPENSES passes
                // true. An id not listed leaves the container empty.
                if("REPORT_BALANCE".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getBalanceWidget(false));
                }
                else if("REPORT_BALANCE_CHART".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getLineChartWidget());
                }
                else if("REPORT_INCOME".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getBalanceWidget(false));
                }
                else if("REPORT_INCOME_CHART".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getLineChartWidget());
                }
                else if("REPORT_EXPENSES".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getBalanceWidget(true));
                }
                else if("REPORT_EXPENSES_CHART".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getPieChartWidget());
                }
                else if("REPORT_SERVICES".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getListWidget());
                }
                else if("REPORT_LAST_RECORDS".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getListWidget());
                }
                else if("REPORT_MODES".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getModesWidget());
                }
                else if("REPORT_TARGETS".equals(tag)) {
                    vh.detailsContainer.addView(mHelper.getBalanceWidget(false));
                }
            }

            if (itemsPendingRemoval.contains(tag)) {
                vh.itemView.setBackgroundColor(Color.RED);
                vh.undoButton.setVisibility(View.VISIBLE);
                vh.undoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // user wants to undo the removal, let's cancel the pending task
                        Runnable pendingRemovalRunnable = pendingRunnables.get(tag);
                        pendingRunnables.remove(tag);
                        if (pendingRemovalRunnable != null) handler.removeCallbacks(pendingRemovalRunnable);
                        itemsPendingRemoval.remove(tag);
                        // this will rebind the row in "normal" state
                        notifyItemChanged(position);
                    }
                });
            } else {
                // Restores the normal background and removes the undo listener, so a recycled
                // holder that was pending removal does not stay red or keep a stale click handler.
                vh.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.widget_background));
                vh.undoButton.setVisibility(View.GONE);
                vh.undoButton.setOnClickListener(null);
            }

            if(vh.widgetActions != null){
                vh.widgetActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // The click is handled only if it comes from the actions view itself.
                        if (v.getId() == R.id.actions) {

                            final Report report = new Report();
                            // The report key joins the widget id and the current time from UIUtils
                            // with "_". The order and display name come from the row.
                            report.report = tag + "_" + UIUtils.getCurrentTime(mContext);
                            report.name = name;
                            report.order = orderInCategory;
                            final String[] choices = getResources().getStringArray(R.array.widget_intervals);
                            // The list starts with index 2 checked. No item listener is needed
                            // because the OK handler reads the checked position from the dialog's
                            // list view.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.widget_interval_title)
                                    .setSingleChoiceItems(choices, 2, null)
                                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            // The interval is the index of the chosen entry in the
                                            // widget_intervals array.
                                            report.interval = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                                            // REPORT_LAST_RECORDS and REPORT_SERVICES keep the
                                            // bare name; all others are prefixed. If the chosen
                                            // entry is "Day" and the name is "Balance", this gives
                                            // "This Day's Balance", and the next line turns it
                                            // into "Today's Balance".
                                            report.name = ("REPORT_LAST_RECORDS".equals(tag) || "REPORT_SERVICES".equals(tag) ? "" : "This " + choices[report.interval] + "'s ") + name;
                                            report.name = report.name.replaceAll("This Day's", "Today's");

                                            ReportsHelper reportsHelper = new ReportsHelper(getActivity());
                                            // The account comes from the "Account" extra of the
                                            // Intent that started the hosting Activity.
                                            String accountId = getActivity().getIntent().getStringExtra("Account");
                                            reportsHelper.insertReport(report, accountId, false, true);

                                            Intent intent = getActivity().getIntent();
                                            intent.putExtra("Widget", name);
                                            // The widget name is added to the Activity's own
                                            // Intent, which is returned with result code 5001
                                            // before the dashboard is started and this Activity
                                            // finishes.
                                            getActivity().setResult(5001, intent);

                                            Intent i = new Intent(getActivity(), DashboardActivity.class);
                                            startActivity(i);
                                            getActivity().finish();
                                        }
                                    })
                                    .show();

                        }
                    }
                });

                // Stores the row's id, title and order on the actions view under resource-id keys,
                // so code holding only that view can read them.
                vh.widgetActions.setTag(R.id.widget_token, tag);
                vh.widgetActions.setTag(R.id.widget_title, name);
                vh.widgetActions.setTag(R.id.order_in_category, orderInCategory);

            }

            if(vh.widgetTargetView != null && vh.cardContainer != null){
                vh.widgetTargetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips the card container between visible and gone.
                        vh.cardContainer.setVisibility(vh.cardContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
            }

            final View finalPhotoView = vh.photoView;
            // Builds a Widget from the values copied at bind time and hands it, together with the
            // photo view, to the hosting Activity.
            vh.widgetTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Widget widget = new Widget();
                    widget.tag = tag;
                    widget.name = name;
                    widget.icon = icon;
                    widget.category = categoryName;
                    widget.order_in_category = orderInCategory;

                    mCallbacks.onWidgetSelected(widget, finalPhotoView);

                }
            });


        }

        @Override
        public void onViewRecycled(WidgetsViewHolder holder) {
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }



    }

}
