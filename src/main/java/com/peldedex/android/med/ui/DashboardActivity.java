/*
 * Runs a dashboard whose bottom navigation switches between map, services and settings modes, and
 * each mode fills the same ViewPager with its own kind of fragment per tab. The chosen mode is
 * stored in preferences and read back in onCreate and onResume. trySetupBottomBar replays the
 * stored mode by clicking the matching item, and its item listener rebuilds the pages by swapping
 * the weakly held fragments and invalidating the adapter. Fragments call back into the activity to
 * hand over tag and service metadata, to get reloaded, and to route a selected service or
 * transaction to another screen. A throttled content observer and a cursor loader with id 514 keep
 * the notifications drawer up to date, while the floating action menu gives shortcuts to three
 * services.
 */
package com.peldedex.android.med.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupMenu;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.ExploreSpinnerAdapter;
import com.peldedex.android.med.adapter.NotificationsAdapter;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.map.MapFragment;
import com.peldedex.android.med.model.NotificationMetadata;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.AbstractAddRemoveExpandableDataProvider;
import com.peldedex.android.med.provider.ServiceAddRemoveExpandableDataProvider;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.ui.widget.CollectionView;
import com.peldedex.android.med.ui.widget.SlidingTabLayout;
import com.peldedex.android.med.sync.DatabaseHandler;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.BottomNavigationViewHelper;
import com.peldedex.android.med.util.ColorUtils;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.TagsHelper;
import com.peldedex.android.med.util.ThrottledContentObserver;
import com.peldedex.android.med.util.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static com.peldedex.android.med.util.AnalyticsHelper.sendScreenView;
import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.LOGI;
import static com.peldedex.android.med.util.LogUtils.LOGW;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;
import static com.peldedex.android.med.util.StringsUtil.isURL;
import static com.peldedex.android.med.util.StringsUtil.split;

/**
 * Displays the dashboard and allows the user to make basic actions.
 */
public class DashboardActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        MapFragment.Callbacks,
        DashboardFragment.Callbacks,
        ServicesFragment.Callbacks,
        ReportsFragment.Callbacks
{
    /**
     * Log tag used by every LOGD, LOGI, LOGW and LOGE call in this class.
     */
    private static final String TAG = makeLogTag(DashboardActivity.class);

    /**
     * Assigned only in trySetupBottomBar, and only when the coordinator layout was found; showTips
     * looks up three of its items, so the tips depend on this having been set.
     */
    private BottomNavigationView mBottomBar;

    /**
     * Comes from the saved state or from the launching intent; reloadAllFragments falls back to
     * the transactions URI while it is null, and onSaveInstanceState stores it only when it is
     * non-null.
     */
    private Uri mCurrentUri;

    /**
     * Floating action menu holding the doctors, symptoms and pills buttons; it is hidden in map
     * mode, and onBackPressed closes it before anything else happens.
     */
    private FloatingActionMenu mPayFabButton;

    /**
     * The main_content view; the bottom bar code shows it in services mode and hides it in the
     * other modes.
     */
    private View mRecyclerView;

    // Currently selected bottom bar mode
    private int mMode = MODE_SERVICES;

    // Tag metadata
    private TagMetadata mTagMetadata = null;

    // Service metadata
    private ServiceMetadata mServiceMetadata = null;

    // Active fragment
    private Fragment mFrag = null;

    /**
     * Pager fragments keyed by page position and held through weak references, since the
     * FragmentManager owns them. instantiateItem fills a slot, destroyItem sets it to null, and
     * the mode listener replaces it; a null slot or a cleared reference makes getItem build a new
     * fragment.
     */
    private SparseArray<WeakReference<Fragment>> mPagerFragments = new SparseArray<>();

    /**
     * Last page position reported by the page listener, written on every scroll event and on every
     * selection.
     */
    private int mSelectedPosition = 0;

    // The ViewPager of this activity, which flips horizontally
    // via gestures, containing the tab fragments
    ViewPager mViewPager = null;

    // Our implementation of FragmentPagerAdapter that
    //provides the tab fragments presented by the ViewPager
    OurViewPagerAdapter mViewPagerAdapter = null;

    // The SlidingTabLayout that contains our tabs
    // (which just shows them, without any interaction capabilities)
    SlidingTabLayout mSlidingTabLayout = null;

    // The names and ids of the tabs and the account currencies
    List<String> mTabs = new ArrayList<String>();
    /**
     * Parallel to mTabs: entry k becomes the "ACCOUNT" argument of page k, so both lists must keep
     * the same length or the get(k) calls below throw.
     */
    List<String> mTabIds = new ArrayList<String>();
    /**
     * One currency prefix per tab, filled by initPager from the first ACCOUNT tag.
     */
    List<String> mCurrencies = new ArrayList<String>();

    /**
     * Watches the notifications URI; registered in onCreate and unregistered in onDestroy.
     */
    private ThrottledContentObserver mNotificationsObserver;

    /**
     * Spinner adapter whose item is reset in onMenuItemClick after a sort is picked.
     */
    private ExploreSpinnerAdapter mTopLevelSpinnerAdapter;

    /**
     * Mode values are persisted through PrefUtils and compared in switch statements;
     * trySetupBottomBar and its listener map the three bottom bar item ids onto them.
     */
    private final static int MODE_MAP = 0;

    private final static int MODE_SERVICES = 1;

    private final static int MODE_SETTINGS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first, so the toolbar, drawer and swipe-refresh fields it manages
        // are available to the lines below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = getToolbar();
        toolbar.inflateMenu(R.menu.dashboard);

        // Reports this screen to analytics once per creation, including recreation after rotation.
        sendScreenView("Dashboard");

        // avoid the default window animation
        overridePendingTransition(0,0);

        // Found before anything loads notifications, because onLoadFinished hands its results to
        // this view through trySetupNotificationFilter.
        mDrawerCollectionView = (CollectionView) findViewById(R.id.drawer_collection_view);

        mTopLevelSpinnerAdapter = new ExploreSpinnerAdapter(this, true, false);

        // Saved state takes precedence, so after a rotation the URI in use is kept instead of
        // being read from the intent again.
        if (savedInstanceState != null) {
            mCurrentUri = savedInstanceState.getParcelable("STATE_CURRENT_URI");
        } else if (getIntent() != null) {
            // The intent's data is used first, then replaced by an explicit STATE_CURRENT_URI
            // extra when one is present.
            mCurrentUri = getIntent().getData();
            if (getIntent().getParcelableExtra("STATE_CURRENT_URI") != null) {
                mCurrentUri = getIntent().getParcelableExtra("STATE_CURRENT_URI");
            }
        }

        // Read before initPager and trySetupBottomBar so that getItem and the replayed bottom bar
        // click both see the stored mode.
        mMode = PrefUtils.getDashboardMode(this);

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_drawer);

            toolbar.setTitle("");
            setTitle("");
        }

        // Needed by trySetupBottomBar, by the global layout listener below, and as the parent of
        // the snackbar shown in onActivityResult.
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        // Populate the names of our tabs
        initPager();

        // Looked up before trySetupBottomBar, which sets this view's visibility.
        mRecyclerView = findViewById(R.id.main_content);

        // Looked up before trySetupBottomBar and showTips, both of which use it.
        mPayFabButton = (FloatingActionMenu) findViewById(R.id.services_fab);

        // floating service action buttons
        mPayFabButton.findViewById(R.id.fab_doctors).setOnClickListener(this);
        mPayFabButton.findViewById(R.id.fab_symptoms).setOnClickListener(this);
        mPayFabButton.findViewById(R.id.fab_pills).setOnClickListener(this);

        // While the menu is open, a tap on the menu's own area closes it and removes that click
        // handler and its clickability again, so the surface only catches taps while open.
        mPayFabButton.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                mPayFabButton.setClickable(opened);

                if (opened) {
                    mPayFabButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPayFabButton.close(true);
                            mPayFabButton.setOnClickListener(null);
                            mPayFabButton.setClickable(false);
                        }
                    });
                }
            }
        });

        // The single FAB supplied by the layout is hidden; this screen offers the floating action
        // menu instead.
        mFabButton = findViewById(R.id.fab_button);
        mFabButton.setVisibility(View.GONE);

        // Must run after mRecyclerView and mPayFabButton are found, because it changes their
        // visibility.
        trySetupBottomBar();

        ViewTreeObserver vto = mCoordinatorLayout.getViewTreeObserver();
        // ViewTreeObserver throws IllegalStateException when used after it is no longer alive,
        // hence the check before adding the listener.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }

        // Listen for notification changes
        mNotificationsObserver = new ThrottledContentObserver(new ThrottledContentObserver.Callbacks() {
            @Override
            public void onThrottledContentObserverFired() {
                onNotificationsContentChanged();
            }
        });

        // The true flag makes changes to URIs beneath the notifications URI fire the observer as
        // well.
        getContentResolver().registerContentObserver(
                WalletContract.Notifications.CONTENT_URI, true, mNotificationsObserver);

        // Tips show only until the seen flag is set, which happens when the sequence finishes or
        // is cancelled.
        if (!PrefUtils.hasUserSeenFeature(this)) {
            showTips(toolbar);
        }
    }

    /**
     * Shows tips on features.
     */
    public void showTips(Toolbar toolbar) {
        // The first tip target is a rectangle twice the icon's intrinsic size, with its top-left
        // corner moved to the display centre; for a 48x48 icon on a 1080x1920 display it spans
        // (540,960) to (636,1056).
        Display display = getWindowManager().getDefaultDisplay();
        final Drawable icon =
                ContextCompat.getDrawable(this, R.drawable.ic_stat_medafrica);
        final Rect clipBounds = new Rect(0, 0, icon.getIntrinsicWidth() * 2,
                icon.getIntrinsicHeight() * 2);
        clipBounds.offset(display.getWidth() / 2, display.getHeight() / 2);

        String part1 = "It also allows you to go back, sometimes";
        String part2 = "sometimes";
        Spannable spannable = new SpannableString(part1);
        spannable.setSpan(new StyleSpan(Typeface.ITALIC), spannable.length() - part2.length(),
                spannable.length(), 0);
        // Five targets with ids 4 to 8 run in order: the screen-centre rectangle, the action menu
        // icon, then the map, services and settings items of the bottom bar. None can be cancelled
        // by tapping outside.
        new TapTargetSequence(this)
                .targets(
                        TapTarget.forBounds(clipBounds, "These are MedAfrica services.", "Select to interact with them!")
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.deep_orange_500)
                                .targetCircleColor(R.color.deep_orange_200)
                                .transparentTarget(true)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .icon(icon)
                                .id(4),
                        TapTarget.forView(mPayFabButton.getMenuIconView(), "These are easy access services.", "Select to view.")
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.deep_orange_500)
                                .targetCircleColor(R.color.deep_orange_200)
                                .transparentTarget(true)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .icon(icon)
                                .id(5),
                        TapTarget.forView(mBottomBar.findViewById(R.id.mode_map), "Map menu.", "Show nearby health services and facilities such as hospitals.")
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.deep_orange_500)
                                .targetCircleColor(R.color.deep_orange_200)
                                .transparentTarget(true)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .icon(icon)
                                .id(6),
                        TapTarget.forView(mBottomBar.findViewById(R.id.mode_services), "Explore menu.", "Discover personalized services from your favorite services on the go!")
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.deep_orange_500)
                                .targetCircleColor(R.color.deep_orange_200)
                                .transparentTarget(true)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .icon(icon)
                                .id(7),
                        TapTarget.forView(mBottomBar.findViewById(R.id.mode_settings), "Settings menu.", "View information and settings.")
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.deep_orange_500)
                                .targetCircleColor(R.color.deep_orange_200)
                                .transparentTarget(true)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .icon(icon)
                                .id(8))
                .listener(new TapTargetSequence.Listener() {
                    // This listener will tell us when interesting(tm) events happen in regards
                    // to the sequence
                    @Override
                    public void onSequenceFinish() {
                        LogUtils.LOGD(TAG, "Finished sequence.");

                        // Setting the flag here stops the tips from showing on the next onCreate.
                        PrefUtils.markUserSeenFeature(DashboardActivity.this);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        LogUtils.LOGD(TAG, "Clicked on " + lastTarget.id());
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {

                        // Cancelling also marks the tips as seen, so they do not come back either
                        // way.
                        PrefUtils.markUserSeenFeature(DashboardActivity.this);

                        // A dialog is shown and a single tap target is pointed at its positive
                        // button; tapping that target dismisses the dialog as well.
                        final AlertDialog dialog = new AlertDialog.Builder(DashboardActivity.this)
                                .setTitle("Uh oh")
                                .setMessage("You canceled the feature")
                                .setPositiveButton("Oops", null).show();
                        TapTargetView.showFor(dialog,
                                TapTarget.forView(dialog.getButton(DialogInterface.BUTTON_POSITIVE), "Uh oh!", "You canceled the feature at step " + lastTarget.id())
                                        .dimColor(android.R.color.black)
                                        .outerCircleColor(R.color.deep_orange_500)
                                        .targetCircleColor(R.color.deep_orange_200)
                                        .transparentTarget(true)
                                        .textColor(android.R.color.white)
                                        .cancelable(false)
                                        .tintTarget(false),
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        super.onTargetClick(view);
                                        dialog.dismiss();
                                    }
                                });
                    }
                }).start();
    }

    /**
     * Populates the names of the tabs at the top and the currency of the
     * first account tag, then sets up the pager and the sliding tabs.
     * If there is only one tab, the tabs are not displayed.
     */
    public void initPager() {

        // Clearing first makes repeated calls rebuild the lists rather than append to them.
        mTabs.clear();
        mTabIds.clear();
        mCurrencies.clear();

        // Only one tab is added, and its id is the same string as its title.
        mTabs.add(getResources().getString(R.string.services_dash));
        mTabIds.add(getResources().getString(R.string.services_dash));

        // The currency comes from the first ACCOUNT tag's abstract: with a space in it, the second
        // word plus a trailing space is kept, so "Balance KES 100" gives "KES "; without one, the
        // whole abstract is used, and a null or empty tag list leaves "".
        List<TagMetadata.Tag> accountTags = (new TagsHelper(this)).getTags("ACCOUNT");
        String currencyAbbr = "";
        if (accountTags != null && accountTags.size() > 0) {

            currencyAbbr = accountTags.get(0).getAbstract();
            if (currencyAbbr.contains(" ")) {
                currencyAbbr = split(currencyAbbr, " ")[1] + " ";
            }
        }
        mCurrencies.add(currencyAbbr);

        // The pager view is looked up once and then reused, but a new adapter is set on every
        // call.
        if (mViewPager == null) {
            mViewPager = (ViewPager) findViewById(R.id.pager);
        }

        // Define how many neighboring pages will be kept in memory to the left and right of the current page
        // The more complex the fragment, the smaller this number should be
        mViewPager.setOffscreenPageLimit(1); // total of 3 pages in memory simultaneously

        // Create new pager adapter
        mViewPagerAdapter = new OurViewPagerAdapter(getFragmentManager());

        // Set view pager adapter
        mViewPager.setAdapter(mViewPagerAdapter);

        // Generate sliding tab layout
        if (mSlidingTabLayout == null) {
            // The tab layout is configured only on the first call, so the page listener below is
            // registered once.
            mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            mSlidingTabLayout.setCustomTabView(R.layout.tab, android.R.id.text1);
            Resources res = getResources();
            mSlidingTabLayout.setSelectedIndicatorColors(res.getColor(R.color.deep_orange_500));
            mSlidingTabLayout.setViewPager(mViewPager);
            // Tells the active fragment whether the pager is between pages, so the fragment can
            // hold back list loading while the user swipes.
            mSlidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                boolean dontLoadList;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    mSelectedPosition = position;
                    // Any non-zero offset means the pager sits between two pages; an offset of 0.3
                    // gives true, and a settled page with offset 0 and 0 pixels gives false.
                    dontLoadList = (positionOffset != 0 || positionOffsetPixels != 0);
                    if (mFrag != null && mFrag instanceof BaseFragment) {
                        ((BaseFragment)mFrag).setIsScrolling(dontLoadList);
                    }
                }

                @Override
                public void onPageSelected(int position) {

                    mSelectedPosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // When scrolling goes idle, the scrolling flag is cleared 50 ms later, but
                    // only if the last scroll report showed a settled page.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Once the pager has settled, let the active fragment load its list
                                if (!dontLoadList && mFrag != null && mFrag instanceof BaseFragment) {
                                    ((BaseFragment)mFrag).setIsScrolling(false);
                                }
                            }
                        }, 50);
                    }
                }
            });
        }

        // With fewer than two tabs, which is what initPager currently builds, the tab strip is
        // hidden.
        if (mTabs.size() < 2) {
            mSlidingTabLayout.setVisibility(View.GONE);
        } else {
            mSlidingTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new adapter on each call and replaces the drawer's contents with the inventory made
     * from the given notifications.
     */
    public void trySetupNotificationFilter(List<NotificationMetadata.Notification> notifications) {
        NotificationsAdapter notificationsAdapter = new NotificationsAdapter(this);
        mDrawerCollectionView.setCollectionAdapter(notificationsAdapter);
        mDrawerCollectionView.updateInventory(notificationsAdapter.getInventory(notifications));
    }

    public void trySetupBottomBar() {
        // Without the coordinator layout nothing here runs and mBottomBar stays null.
        if (mCoordinatorLayout != null) {
            mBottomBar = (BottomNavigationView) findViewById(R.id.bottom_navigation);
            BottomNavigationViewHelper.disableShiftMode(mBottomBar);

            // set the saved position
            switch (mMode) {
                // performClick selects the saved item while no listener is attached yet, so no
                // rebuild happens; the pages already came from getItem using mMode.
                case MODE_MAP:
                    mBottomBar.findViewById(R.id.mode_map).performClick();
                    break;
                case MODE_SERVICES:
                    mBottomBar.findViewById(R.id.mode_services).performClick();
                    break;
                case MODE_SETTINGS:
                    mBottomBar.findViewById(R.id.mode_settings).performClick();
                    break;
                default:
                    // An unknown stored value selects the services item, while mMode itself keeps
                    // the unknown value until an item is selected.
                    mBottomBar.findViewById(R.id.mode_services).performClick();
                    break;
            }

            // the report cards show in services mode only; the clicks above come before the listener
            mRecyclerView.setVisibility(mMode == MODE_SERVICES ? View.VISIBLE : View.GONE);
            // hide the FAB when we're displaying the map
            if (mMode == MODE_MAP) {
                // Only map mode hides the menu at start-up; in the other modes it keeps its layout
                // visibility.
                mPayFabButton.setVisibility(View.GONE);
            }

            // Each selection changes the mode, persists it, and rebuilds every page with a
            // fragment of the new mode.
            mBottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                    // The report cards are hidden for every mode and shown again only in services mode.
                    mRecyclerView.setVisibility(View.GONE);

                    // An item id outside these three leaves mMode unchanged, but the pages are
                    // still rebuilt for that unchanged mode.
                    switch (item.getItemId()) {
                        case R.id.mode_map:
                            mMode = MODE_MAP;
                            mPayFabButton.setVisibility(View.GONE);
                            break;
                        case R.id.mode_services:
                            mMode = MODE_SERVICES;
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mPayFabButton.setVisibility(View.VISIBLE);
                            break;
                        case R.id.mode_settings:
                            mMode = MODE_SETTINGS;
                            // Settings mode keeps the action menu visible, just like services
                            // mode.
                            mPayFabButton.setVisibility(View.VISIBLE);
                            break;
                    }

                    // the menu may change when we switch modes
                    invalidateOptionsMenu();

                    // Persisted so that onCreate and onResume restore the same mode later.
                    PrefUtils.setDashboardMode(DashboardActivity.this, mMode);

                    // Only positions that still hold a slot are replaced; slots emptied by
                    // destroyItem are left for getItem to fill when the pager needs them again.
                    for (int k = 0; k < mViewPagerAdapter.getCount(); k++) {

                        Bundle pagerArguments = new Bundle();
                        pagerArguments.putInt("index", k);
                        pagerArguments.putString("ACCOUNT", mTabIds.get(k));

                        WeakReference<Fragment> fragWeakRef = mPagerFragments.get(k);

                        if (fragWeakRef != null) {

                            mFrag = fragWeakRef.get() ;

                            if (mFrag != null) {
                                // commit only schedules the removal; executePendingTransactions
                                // after the loop carries it out.
                                getFragmentManager().beginTransaction().remove(mFrag).commit();
                            }

                            switch (mMode) {
                                case MODE_MAP:
                                    mFrag = MapFragment.newInstance(pagerArguments);
                                    break;
                                case MODE_SERVICES:
                                    mFrag = DashboardFragment.newInstance(pagerArguments);
                                    break;
                                case MODE_SETTINGS:
                                    mFrag = SettingsActivity.SettingsFragment.newInstance(pagerArguments);
                                    break;
                            }

                            // The new fragment is stored so that getItem returns it instead of
                            // creating another. mFrag also ends up holding the fragment of the
                            // last rebuilt page.
                            mPagerFragments.put(k, new WeakReference<Fragment>(mFrag));
                        }
                    }

                    // The old pages go before the pager rebuilds, or it finds and attaches them
                    // again by their tags. Together with POSITION_NONE in getItemPosition, this
                    // makes the pager rebuild its pages for the new mode.
                    getFragmentManager().executePendingTransactions();
                    mViewPagerAdapter.notifyDataSetChanged();

                    return true;
                }
            });

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With an active account, the user's data comes down from the realtime database: a full
        // read the first time, then only the listeners from the stored timestamps.
        if (AccountUtils.hasActiveAccount(this)) {
            // The second argument is true once a sync attempt time has been recorded, so only the
            // first run does the full read.
            DatabaseHandler.listen(this, PrefUtils.getLastSyncAttemptedTime(this) > 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so the listeners are active only while the activity is visible.
        DatabaseHandler.unlisten();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume; only mMode changes here, and the bottom bar selection is not
        // replayed.
        mMode = PrefUtils.getDashboardMode(this);

        // Queries the notifications again so the drawer reflects any changes made while the
        // activity was away.
        reloadNotificationMetadata();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCoordinatorLayout == null) {
            return;
        }
        ViewTreeObserver vto = mCoordinatorLayout.getViewTreeObserver();
        // The same alive check as in onCreate, since removing a listener through a dead observer
        // throws.
        if (vto.isAlive()) {
            vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }

        // Ends the registration made in onCreate.
        getContentResolver().unregisterContentObserver(mNotificationsObserver);
    }

    /**
     * When back is pressed, we want to first close the services menu if it's open.
     */
    @Override
    public void onBackPressed() {
        // Back first closes an open action menu and only leaves the screen when the menu is
        // already closed.
        if (mPayFabButton != null && mPayFabButton.isOpened() ) {
            mPayFabButton.close(true);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // The swipe-refresh decision is delegated to the active page's list when it is a
        // BaseFragment; any other page uses the base class answer.
        if (mFrag != null && mFrag instanceof BaseFragment) {
            return ((BaseFragment)mFrag).canRecyclerViewScrollUp();
        }
        return super.canSwipeRefreshChildScrollUp();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        if (mSwipeRefreshLayout != null) {
            // Bottom padding equals the action bar size minus the progress bar start margin; with
            // 56 px and 16 px that gives 40 px.
            mSwipeRefreshLayout
                    .setPadding(0, 0, 0,
                            UIUtils.calculateActionBarSize(this) -
                                    getResources().getDimensionPixelSize(
                                            R.dimen.swipe_refresh_progress_bar_start_margin));
        }
        // Swipe-refresh stays disabled on this screen once the layout has been prepared.
        enableDisableSwipeRefresh(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Every result is first forwarded to the active fragment, and only then are the request
        // codes this activity started itself handled.
        if (mFrag != null) {
            mFrag.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            // 3001 is the code used to open ServiceActivity in onServiceSelected; an OK result
            // forces every page to reload.
            case 3001:
                if (resultCode == Activity.RESULT_OK) {
                    // force reload
                    reloadAllFragments();
                }
                break;

            // 102 is the code used to open the place picker in map mode; the picked place's name,
            // coordinates and address are handed to the active page when it is a MapFragment.
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    Place place = PlaceAutocomplete.getPlace(this, data);
                    LOGD(TAG, "Place: " + place.getName());

                    Bundle bundle = new Bundle();
                    bundle.putString("label", place.getName().toString());
                    bundle.putDouble("lat", place.getLatLng().latitude);
                    bundle.putDouble("lon", place.getLatLng().longitude);
                    bundle.putString("address", place.getAddress().toString());

                    if (mFrag != null && mFrag instanceof MapFragment) {
                        ((MapFragment) mFrag).reloadFromArguments( bundle, true );
                    }

                } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                    // For a picker error only the status message is logged and nothing else
                    // changes.
                    Status status = PlaceAutocomplete.getStatus(this, data);
                    LOGI(TAG, status.getStatusMessage());
                }
                break;
            // Runs for any result code as long as data is present, and shows the "Widget" extra
            // followed by " added.".
            case 5001:
                if (data != null) {
                    String serviceString = data.getStringExtra("Widget");

                    Snackbar.make(mCoordinatorLayout, serviceString + " added.",
                            Snackbar.LENGTH_LONG)
                            .show();
                }
                break;
        }
    }

    private void onNotificationsContentChanged() {
        LOGD(TAG, "ThrottledContentObserver fired (notifications). Content changed.");
        reloadNotificationMetadata();
    }

    private void reloadNotificationMetadata() {
        // Restarting the loader drops any earlier query with id 514 and runs a new one, whose
        // cursor arrives in onLoadFinished.
        getLoaderManager().restartLoader(514, null, this);
    }

    @Override
    public void onTagMetadataLoaded(TagMetadata tagMetadata) {
        // A null result is ignored, so the previously kept metadata stays in place.
        if (tagMetadata == null) {
            return;
        }

        // keep the reference
        mTagMetadata = tagMetadata;

        // New tag metadata reloads every existing page without forcing.
        reloadAllFragments(false);
    }

    @Override
    public void onServiceMetadataLoaded(ServiceMetadata serviceMetadata) {
        // A null result keeps the previous service metadata, which the action menu buttons need
        // for their lookups in onClick.
        if (serviceMetadata == null) {
            return;
        }

        // keep the reference
        mServiceMetadata = serviceMetadata;
    }

    @Override
    public void onFragmentViewCreated(Fragment fragment) {
        // Each fragment view, once created, moves the progress bar below the tab strip.
        updateFragContentTopClearance(fragment);
    }

    // Listener we set to handle changes in the layout of the fragment's root view
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
        }
    };

    /**
     * The tab strip's current height becomes the top offset passed to
     * setProgressBarTopWhenActionBarShown.
     */
    private void updateFragContentTopClearance(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // Place the progress bar below the tabs
        int insetSize = mSlidingTabLayout.getHeight();
        getResources().getDimensionPixelSize(R.dimen.dashboard_progress_bar_size);

        setProgressBarTopWhenActionBarShown(insetSize);
    }

    /**
     * The no-argument form always forces the reload, which is what the 3001 result path uses.
     */
    private void reloadAllFragments() {
        reloadAllFragments(true);
    }

    public void reloadAllFragments(boolean force) {

        // Copied into a local so the fallback to the transactions URI is applied once and reused
        // for every page without changing mCurrentUri.
        Uri dataUri = mCurrentUri;

        for (int k = 0; k < mPagerFragments.size(); k++) {
            LOGD(TAG, "reloadFragment : "+ k);

            try {
                // only refresh if the fragment exists
                WeakReference<Fragment> fragWeakRef = mPagerFragments.get(k);
                Fragment fragment = (fragWeakRef == null) ? null : fragWeakRef.get() ;
                // Pages that are gone, or that are not BaseFragment instances, are skipped.
                if (fragment != null && fragment instanceof BaseFragment) {

                    if (dataUri == null) {
                        dataUri = WalletContract.Trxs.CONTENT_URI;
                    }
                    // The URI is wrapped in a VIEW intent and turned into fragment arguments, then
                    // given the same index and ACCOUNT keys that pager pages get.
                    Intent intent = new Intent(Intent.ACTION_VIEW, dataUri);
                    Bundle arguments = intentToFragmentArguments(intent);
                    arguments.putInt("index", k);
                    arguments.putString("ACCOUNT", mTabIds.get(k));
                    LOGW(TAG, k + ". Reloading : " + arguments);
                    ((BaseFragment) fragment).reloadFromArguments(arguments, force);
                    ((BaseFragment) fragment).animateReload();
                }
            }
            catch (Exception e) {

                // A failure on one page is logged and the loop goes on to the next page.
                LOGE(TAG, e.toString());
            }
        }
    }

    @Override
    public void onFragmentAttached(ServicesFragment fragment) {
        // An attached services fragment reloads from the arguments it was created with.
        fragment.reloadFromArguments(fragment.getArguments());
    }

    @Override
    public void onInfoShowTitle(String eventId, String eventTitle, int columnOffset) {
    }

    @Override
    public void onInfoHide() {
    }

    // DashboardFragment

    @Override
    public void onFragmentDetached(DashboardFragment exploreFragment) {
    }

    @Override
    public void onFragmentAttached(DashboardFragment exploreFragment) {
        // An attached dashboard page reloads from its own pager arguments.
        exploreFragment.reloadFromArguments(exploreFragment.getArguments());
    }

    // ReportsFragment: the report cards, the list that shows in services mode

    @Override
    public void onFragmentAttached(ReportsFragment fragment) {
        // Same handling as the other attach callbacks: the fragment reloads from its own
        // arguments.
        fragment.reloadFromArguments(fragment.getArguments());
    }

    @Override
    public void onFragmentDetached(ReportsFragment fragment) {
    }

    @Override
    public void onTrxSelected(Trx trx, View clickedView) {
        // Opens the transaction screen with the selected Trx under "state_trx".
        Intent intent = new Intent(this, TrxManageActivity.class);
        intent.putExtra("state_trx", trx);
        startActivity(intent);
    }

    @Override
    public void onTagSelected(Tag tag, View icon) {
        Intent intent = new Intent(this, HistoryActivity.class);
        // Opens the history screen filtered by the selected tag's tag value.
        intent.putExtra("STATE_FILTER", tag.tag);
        startActivity(intent);
    }

    /**
     * One page per entry in mTabs, each built for the current mode and tracked in mPagerFragments.
     */
    private class OurViewPagerAdapter extends FragmentPagerAdapter {
        public OurViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            LOGD(TAG, "Creating fragment #" + position);

            // A fragment stored by the mode listener is reused; otherwise a new one for the
            // current mode is created.
            WeakReference<Fragment> fragWeakRef = mPagerFragments.get(position);
            Fragment f;
            if (fragWeakRef != null && fragWeakRef.get() != null) {
                f = fragWeakRef.get();
            } else {

                Bundle pagerArguments = new Bundle();
                pagerArguments.putInt("index", position);
                pagerArguments.putString("ACCOUNT", mTabIds.get(position));

                switch (mMode) {
                    case MODE_MAP:
                        f = MapFragment.newInstance(pagerArguments);
                        break;
                    case MODE_SERVICES:
                        f = DashboardFragment.newInstance(pagerArguments);
                        break;
                    case MODE_SETTINGS:
                        f = SettingsActivity.SettingsFragment.newInstance(pagerArguments);
                        break;
                    // An unknown stored mode falls back to the dashboard fragment, the same choice
                    // the bottom bar makes.
                    default:
                        f = DashboardFragment.newInstance(pagerArguments);
                        break;
                }

            }
            return f;
        }

        // we need to override this method to be able to
        // use change fragments after page scrolls have
        // happened.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already held by the FragmentManager under this page's
            // tag, or one from getItem; either way it is recorded here. mFrag is set only when no
            // page is active, so the first page instantiated becomes the active one.
            Object obj = super.instantiateItem(container, position);
            mPagerFragments.put(position, new WeakReference<>((Fragment)obj));
            if (mFrag == null) {
                mFrag = (Fragment)obj;
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            WeakReference<Fragment> fragWeakRef = mPagerFragments.get(position);
            // If the destroyed page was the active one, mFrag is cleared so the next
            // instantiateItem can choose a new active page.
            if (fragWeakRef != null && mFrag == fragWeakRef.get()) {
                mFrag = null;
            }

            // The slot is set to null rather than removed, so getItem and the mode listener both
            // treat the position as having no live fragment.
            mPagerFragments.put(position, null);

            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // One page per tab title, so a single tab gives a single page.
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every object makes each notifyDataSetChanged destroy and
            // re-instantiate all pages, which is how a mode change takes effect.
            return POSITION_NONE;
        }
    }

    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    //// Filtering collection code
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    private CollectionView mDrawerCollectionView;

    @Override
    protected int getSelfNavDrawerItem() {
        // Tells the base activity which drawer item this screen uses.
        return 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.dashboard, menu);

        // iterate through the menu items and set their color
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this icon its own state, so the white tint does not spread to other
                // users of the same drawable.
                drawable.mutate();
                drawable.setColorFilter(
                        ContextCompat.getColor(this, android.R.color.white),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }

        // remove some menu items that we don't want to show at this time
        menu.removeItem(R.id.menu_filter);

        // Check which tab is selected.
        switch (mMode) {
            // The search item is kept only in map mode; services and settings drop it, and only an
            // unknown mode also calls configureStandardMenuItems.
            case MODE_MAP:
                break;
            case MODE_SERVICES:
                menu.removeItem(R.id.menu_search);
                break;

            case MODE_SETTINGS:
                menu.removeItem(R.id.menu_search);
                break;
            default:
                menu.removeItem(R.id.menu_search);
                configureStandardMenuItems(menu);
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_search:
            case R.id.action_search:
                AnalyticsHelper.sendEvent("Dashboard", "launchsearch", "");
                // In map mode search opens the Places autocomplete overlay for request 102; in
                // every other mode it opens the services search screen.
                if (mMode == MODE_MAP) {
                    try {
                        Intent intent =
                                new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                                        .build(this);
                        startActivityForResult(intent, 102);
                    } catch (GooglePlayServicesRepairableException e) {
                        LOGE(TAG, e.toString());
                    } catch (GooglePlayServicesNotAvailableException e) {
                        LOGE(TAG, e.toString());
                    }
                }
                else {
                    startActivity(new Intent(this, ServicesSearchActivity.class));
                }
                return true;
            case R.id.menu_filter:
                AnalyticsHelper.sendEvent("Dashboard", "launchfilter", "");
                View anchor = findViewById(R.id.menu_filter);
                PopupMenu popup = new PopupMenu(this, anchor);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup, popup.getMenu());
                popup.setOnMenuItemClickListener(this);
                popup.show();
                return true;
            case R.id.menu_view:
                // Opens the drawer that shows the notifications list on the right side.
                mDrawerLayout.openDrawer(Gravity.RIGHT);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Popup menu
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // An id outside the five cases leaves the label empty, and that empty label is still sent
        // and saved.
        String label = "";
        switch (item.getItemId()) {
            case R.id.spending:
                label = getString(R.string.popup_spending);
                break;
            case R.id.charges:
                label = getString(R.string.popup_charges);
                break;
            case R.id.generic:
                label = getString(R.string.popup_generic);
                break;
            case R.id.time:
                label = getString(R.string.popup_time);
                break;
            case R.id.province:
                label = getString(R.string.popup_province);
                break;
        }

        AnalyticsHelper.sendEvent("Dashboard", "selectfilter", label);

        // The sort choice is persisted first, so the active page reloads from its own arguments
        // and picks up the new sort.
        PrefUtils.setSortSelected(this, label);

        if (mFrag != null && mFrag instanceof BaseFragment) {
            ((BaseFragment)mFrag).reloadFromArguments(mFrag.getArguments());
        }

        mTopLevelSpinnerAdapter.setItem("", getString(R.string.navdrawer_item_dashboard), false, 0, 0);

        return true;
    }

    @Override
    public void onServiceSelected(ServiceMetadata.Service serviceTag, final View v, View clickedView) {

        // build the service model from the metadata
        Service tag = new Service();
        // The metadata is copied into a Service model, which is what gets passed along in the
        // intent extras below.
        tag.original_id = serviceTag.getOriginalId();
        tag.tag = serviceTag.getId();
        tag.name = serviceTag.getName();
        tag.category = serviceTag.getCategory();
        tag.order_in_category = serviceTag.getOrderInCategory();
        tag._abstract = serviceTag.getAbstract();
        tag.icon = serviceTag.getIcon();
        tag.logo = serviceTag.getLogo();
        tag.tagsString = serviceTag.getTagsString();
        // Tags come from splitting tagsString on commas, so "A,B" gives ["A", "B"]; an empty
        // string gives a single empty entry.
        tag.tags = StringsUtil.toList(
                serviceTag.getTagsString().split(","));
        // The stored colour string is converted to an RGB value through ColorUtils.
        tag.color = ColorUtils.getColorRGB(serviceTag.getColor());
        tag.counter = serviceTag.getCounter();
        tag.number = serviceTag.getNumber();
        tag.discount = serviceTag.getDiscount();
        tag.createTime = serviceTag.getCreated();
        tag.updateTime = serviceTag.getUpdated();

        AnalyticsHelper.sendEvent(tag.name,"selectservice", AccountUtils.getUserPhone( this ));

        // check if there is a service associated with it
        Intent intent = null;
        // The tag checks come before the id checks and use substring matching, so a service with
        // id SERVICE_DOCTORS whose tagsString contains SERVICE_DOCTORS opens DoctorDetailActivity
        // rather than DoctorsActivity.
        if (tag.tagsString.contains("CATEGORY_FITNESS")) {
            intent = new Intent(this, FitnessActivity.class);
            intent.putExtra("service", tag);
            startActivity(intent);
        }
        else if (tag.tagsString.contains("SERVICE_DOCTORS")) {
            intent = new Intent(this, DoctorDetailActivity.class);
            intent.putExtra("STATE_ID", tag.original_id);
            startActivity(intent);
        }
        else if (tag.tag.equals("SERVICE_DOCTORS")) {
            intent = new Intent(this, DoctorsActivity.class);
            // Starts the list screen with a transition from the tapped view, using the shared
            // transition name.
            getLUtils().startActivityWithTransition(intent, v, getString(R.string.transition_detail));
        }
        else if (tag.tag.equals("SERVICE_DIAGNOSIS")) {
            intent = new Intent(this, BodyActivity.class);
            getLUtils().startActivityWithTransition(intent, v, getString(R.string.transition_detail));
        }
        else if (tag.tag.equals("SERVICE_PILLS")) {
            intent = new Intent(this, PillsActivity.class);
            startActivity(intent);
        }
        else if (tag.tagsString.contains("SERVICE_NUTRITION")) {
            intent = new Intent(this, NutritionDetailActivity.class);
            intent.putExtra("STATE_ID", tag.original_id);
            startActivity(intent);
        }
        else if (tag.tag.equals("SERVICE_NUTRITION")) {
            intent = new Intent(this, NutritionsActivity.class);
            getLUtils().startActivityWithTransition(intent, v, getString(R.string.transition_detail));
        }
        else if (tag.tagsString.contains("CATEGORY_MAIN")) {
            intent = new Intent(this, ServicesActivity.class);
            intent.putExtra("STATE_FILTER", tag);
            // The data URI restricts ServicesActivity to services in this service's category tag.
            intent.setData(WalletContract.Services.buildCategoryTagFilterUri(
                    WalletContract.Services.buildServiceUri(this, true),
                    new String[]{tag.tag}, 1));
            getLUtils().startActivityWithTransition(intent, v, getString(R.string.transition_detail));
        }
        // check whether the service's abstract links to somewhere
        else if (isURL(tag._abstract)) {
            // When the abstract is a URL, it is handed to whatever app handles a VIEW intent for
            // that URI.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag._abstract));
            startActivity(intent);
        }
        // otherwise take the user to the service's detail page
        else {
            // Started for result 3001, so an OK return reloads all pages through onActivityResult.
            intent = new Intent(this, ServiceActivity.class);
            intent.putExtra("STATE_FILTER", tag);
            startActivityForResult(intent, 3001);
        }
    }

    /**
     * Opens the service at the given group and child position.
     *
     * @param groupPosition Position of the parent group.
     * @param childPosition Position of the child within the group.
     */
    public void onItemClicked(int groupPosition, int childPosition) {

        // Expects getExpandableDataProvider to have run first, because that call is what sets
        // mExpandableDataProvider.
        final ServiceMetadata.Service service =
                mExpandableDataProvider.getServiceItem(groupPosition, childPosition).getService();

        AnalyticsHelper.sendEvent(service.getName(),"selectservice", AccountUtils.getUserPhone( this ));

        // Opens the service by its content URI; request code 1 has no case of its own in
        // onActivityResult and only reaches the active fragment.
        Intent intent = new Intent(Intent.ACTION_VIEW, WalletContract.Services.buildServiceUri(this, service.getId()));
        startActivityForResult(intent, 1);
    }

    // Data provider for the expandable services list
    ServiceAddRemoveExpandableDataProvider mExpandableDataProvider;

    public AbstractAddRemoveExpandableDataProvider getExpandableDataProvider(
            TagMetadata tagMetadata, ServiceMetadata serviceMetadata) {
        // Each call builds a new provider and replaces the field, so onItemClicked always reads
        // from the most recently created one.
        mExpandableDataProvider = new ServiceAddRemoveExpandableDataProvider(
                this, tagMetadata, serviceMetadata, null);
        return mExpandableDataProvider;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null URI is saved, which matches the null check in onCreate.
        if (mCurrentUri != null) {
            outState.putParcelable("STATE_CURRENT_URI", mCurrentUri);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            // If restoring throws, the error is logged and a new instance is started with the
            // clear-top, single-top and new-task flags.
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            // HACK: restart the activity on failure
            LOGE(TAG, e.getMessage(), e);
            Intent intent = new Intent(this, DashboardActivity.class);
            // clear the activity stack
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {

        ServiceMetadata.Service service = null;

        // Each button maps to a service id looked up in the loaded metadata; before
        // onServiceMetadataLoaded has run, the lookup gives null and the click does nothing.
        switch (view.getId()) {
            case R.id.fab_doctors:
                service = (mServiceMetadata != null) ? mServiceMetadata.getService("SERVICE_DOCTORS") : null;
                break;
            case R.id.fab_symptoms:
                service = (mServiceMetadata != null) ? mServiceMetadata.getService("SERVICE_DIAGNOSIS") : null;
                break;
            case R.id.fab_pills:
                service = (mServiceMetadata != null) ? mServiceMetadata.getService("SERVICE_PILLS") : null;
                break;
        }

        if (service != null) {
            // The tapped button becomes the transition view for onServiceSelected, and no clicked
            // view is passed.
            onServiceSelected(service, view, null);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> cursorLoader = null;
        // Only id 514 gets a loader; any other id returns null.
        if (id == 514) {
            LOGD(TAG, "Creating notifications metadata loader");
            cursorLoader = NotificationMetadata.createCursorLoader(this);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The result of loader 514 is turned into notification metadata and placed into the
        // drawer.
        if (cursorLoader.getId() == 514) {

            // The cursor is wrapped as-is, and its notifications are read from it on the next
            // line.
            NotificationMetadata notificationMetadata =
                    new NotificationMetadata(cursor);

            trySetupNotificationFilter(notificationMetadata.getNotifications());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
