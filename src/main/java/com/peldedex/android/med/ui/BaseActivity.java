package com.peldedex.android.med.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.LUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.RecentTasksStyler;

import java.util.ArrayList;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * The base of the app's screens: the toolbar, the navigation drawer, pull-to-refresh and the
 * header views that hide while the content is scrolled. A screen's layout holds a DrawerLayout
 * (drawer_layout) that includes @layout/navdrawer, the @layout/toolbar and, where it refreshes,
 * a SwipeRefreshLayout (swipe_refresh_layout).
 */
public abstract class BaseActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = makeLogTag(BaseActivity.class);

    // The drawer's items; a screen returns its own from getSelfNavDrawerItem.
    protected static final int NAVDRAWER_ITEM_DASHBOARD = 1;
    protected static final int NAVDRAWER_ITEM_TRXS = 2;
    protected static final int NAVDRAWER_ITEM_SERVICES = 5;
    protected static final int NAVDRAWER_ITEM_ACCOUNTS = 6;
    protected static final int NAVDRAWER_ITEM_TYPES = 7;
    protected static final int NAVDRAWER_ITEM_TOPICS = 8;
    protected static final int NAVDRAWER_ITEM_HISTORY = 10;
    protected static final int NAVDRAWER_ITEM_SUBSCRIPTIONS = 17;
    protected static final int NAVDRAWER_ITEM_INVALID = -1;

    /**
     * The one place that joins each drawer item to its screen, in drawer order: item, title,
     * screen and, for the tag lists, the tag category they show.
     */
    private static final Object[][] NAVDRAWER_ITEMS = {
            {NAVDRAWER_ITEM_DASHBOARD, R.string.navdrawer_item_dashboard, DashboardActivity.class, null},
            {NAVDRAWER_ITEM_TRXS, R.string.navdrawer_item_trxs, TrxsActivity.class, null},
            {NAVDRAWER_ITEM_SERVICES, R.string.navdrawer_item_services, ServiceExpandableActivity.class, null},
            {NAVDRAWER_ITEM_ACCOUNTS, R.string.navdrawer_item_accounts, TagsActivity.class, "ACCOUNT"},
            {NAVDRAWER_ITEM_TYPES, R.string.navdrawer_item_types, TagsActivity.class, "TYPE"},
            {NAVDRAWER_ITEM_TOPICS, R.string.navdrawer_item_topics, TagsActivity.class, "TOPIC"},
            {NAVDRAWER_ITEM_HISTORY, R.string.navdrawer_item_history, HistoryActivity.class, null},
            {NAVDRAWER_ITEM_SUBSCRIPTIONS, R.string.navdrawer_item_subscriptions, SubscriptionsActivity.class, null},
    };

    private Toolbar mToolbar;

    protected CoordinatorLayout mCoordinatorLayout;

    protected DrawerLayout mDrawerLayout;

    protected View mFabButton;

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    private NavigationView mNavigationView;

    private LUtils mLUtils;

    // Views that hide while the content is scrolled away from its top
    private final List<View> mHideableHeaderViews = new ArrayList<>();

    private boolean mHeaderViewsShown = true;

    private int mProgressBarTopWhenActionBarShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecentTasksStyler.styleRecentTasksEntry(this);
        mLUtils = new LUtils(this);
        PrefUtils.registerOnSharedPreferenceChangeListener(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrefUtils.unregisterOnSharedPreferenceChangeListener(this, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Another account was chosen: the drawer's account box shows it.
        if ("active_account".equals(key)) {
            setupAccountBox();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupNavDrawer();
        trySetupSwipeRefresh();
        getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        showHideableHeaderViews(!canSwipeRefreshChildScrollUp());
                    }
                });
    }

    public LUtils getLUtils() {
        return mLUtils;
    }

    /**
     * The screen's toolbar, set up as its action bar on the first call. Its navigation button
     * opens the drawer.
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
            if (mToolbar != null && findViewById(R.id.drawer_layout) != null) {
                mToolbar.setNavigationIcon(R.drawable.ic_drawer);
                mToolbar.setNavigationContentDescription(R.string.navdrawer_open);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.openDrawer(GravityCompat.START);
                        }
                    }
                });
            }
        }
        return mToolbar;
    }

    /**
     * Returns the drawer item of this screen, marked in the drawer, or NAVDRAWER_ITEM_INVALID
     * when the screen has none.
     */
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_INVALID;
    }

    private void setupNavDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navdrawer);
        if (mDrawerLayout == null || mNavigationView == null) {
            return;
        }
        Menu menu = mNavigationView.getMenu();
        menu.clear();
        for (int i = 0; i < NAVDRAWER_ITEMS.length; i++) {
            menu.add(0, (Integer) NAVDRAWER_ITEMS[i][0], i, (Integer) NAVDRAWER_ITEMS[i][1]).setCheckable(true);
        }
        if (menu.findItem(getSelfNavDrawerItem()) != null) {
            mNavigationView.setCheckedItem(getSelfNavDrawerItem());
        }
        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        onNavDrawerItemClicked(menuItem.getItemId());
                        return true;
                    }
                });
        setupAccountBox();
    }

    /**
     * The screen that a drawer item opens, with the extras that screen reads.
     */
    private Intent getNavDrawerIntent(int item) {
        for (Object[] navItem : NAVDRAWER_ITEMS) {
            if ((Integer) navItem[0] != item) {
                continue;
            }
            Intent intent = new Intent(this, (Class<?>) navItem[2]);
            if (item == NAVDRAWER_ITEM_SUBSCRIPTIONS) {
                intent.putExtra("type", 1);
            } else if (item == NAVDRAWER_ITEM_SERVICES || navItem[3] != null) {
                intent.putExtra("tags_id", item);
                intent.putExtra("tags_name", getString((Integer) navItem[1]));
                intent.putExtra("tags_type", (String) navItem[3]);
            }
            return intent;
        }
        return null;
    }

    private void onNavDrawerItemClicked(int item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (item == getSelfNavDrawerItem()) {
            return;
        }
        Intent intent = getNavDrawerIntent(item);
        if (intent != null) {
            LOGD(TAG, "Opening drawer item " + item);
            startActivity(intent);
            // The drawer's screens replace each other; their back leads to the dashboard.
            finish();
        }
    }

    /**
     * Shows the user's name and phone at the top of the drawer.
     */
    protected void setupAccountBox() {
        if (mNavigationView == null || mNavigationView.getHeaderCount() == 0) {
            return;
        }
        View box = mNavigationView.getHeaderView(0);
        String first = AccountUtils.getUserFirstName(this);
        String last = AccountUtils.getUserLastName(this);
        String name = TextUtils.join(" ", new String[]{
                first == null ? "" : first, last == null ? "" : last}).trim();
        ((TextView) box.findViewById(R.id.profile_name_text)).setText(
                TextUtils.isEmpty(name) ? getString(R.string.app_name) : name);
        String phone = AccountUtils.getUserPhone(this);
        ((TextView) box.findViewById(R.id.profile_phone_text)).setText(phone == null ? "" : phone);
    }

    /**
     * Gives the standard items of a screen's menu the toolbar's white.
     */
    protected void configureStandardMenuItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(ContextCompat.getColor(this, android.R.color.white),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void trySetupSwipeRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout == null) {
            return;
        }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.theme_primary, R.color.theme_accent_1);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestDataRefresh();
            }
        });
        mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                return canSwipeRefreshChildScrollUp();
            }
        });
        if (mProgressBarTopWhenActionBarShown > 0) {
            setProgressBarTopWhenActionBarShown(mProgressBarTopWhenActionBarShown);
        }
    }

    /**
     * Pull-to-refresh starts only when this is false, that is when the content is at its top.
     */
    public boolean canSwipeRefreshChildScrollUp() {
        return false;
    }

    /**
     * Called when the user pulls to refresh. The screens that refresh reload their data; here
     * there is nothing to reload, so the progress stops.
     */
    protected void requestDataRefresh() {
        setRefreshing(false);
    }

    public void enableDisableSwipeRefresh(boolean enable) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enable);
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public boolean isRefreshing() {
        return mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * Places the pull-to-refresh progress below the given top inset (the action bar and tabs).
     */
    protected void setProgressBarTopWhenActionBarShown(int progressBarTopWhenActionBarShown) {
        mProgressBarTopWhenActionBarShown = progressBarTopWhenActionBarShown;
        if (mSwipeRefreshLayout != null) {
            int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            mSwipeRefreshLayout.setProgressViewOffset(false,
                    progressBarTopWhenActionBarShown - start, progressBarTopWhenActionBarShown + end);
        }
    }

    public void registerHideableHeaderView(View hideableHeaderView) {
        if (hideableHeaderView != null && !mHideableHeaderViews.contains(hideableHeaderView)) {
            mHideableHeaderViews.add(hideableHeaderView);
        }
    }

    public void deregisterHideableHeaderView(View hideableHeaderView) {
        mHideableHeaderViews.remove(hideableHeaderView);
    }

    /**
     * The registered header views fade out while the content is scrolled from its top and come
     * back when it returns there.
     */
    private void showHideableHeaderViews(boolean shown) {
        if (shown == mHeaderViewsShown) {
            return;
        }
        mHeaderViewsShown = shown;
        for (View view : mHideableHeaderViews) {
            view.animate().alpha(shown ? 1 : 0).setDuration(200).start();
            if (view.hasOnClickListeners()) {
                view.setClickable(shown);
            }
        }
    }

    /**
     * Converts an intent into a Bundle of fragment arguments: its data URI under "_uri" and its
     * extras.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }
        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(extras);
        }
        return arguments;
    }

    /**
     * Converts fragment arguments back into an intent: "_uri" becomes its data, the rest its
     * extras.
     */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }
        final Uri data = arguments.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }
        intent.putExtras(arguments);
        intent.removeExtra("_uri");
        return intent;
    }
}
