/*
 * Shows transactions in a tabbed pager with one page per account tag, plus a leading "All" page,
 * and lets the user filter them from a toolbar spinner and sort them from a popup menu. Tabs are
 * rebuilt whenever account tags are read again: at creation, after tag metadata loads, after the
 * account box is set up, and after each transaction load. Pages are TrxsFragment instances tracked
 * by weak references keyed on pager position. The activity reloads all live pages when the filter
 * changes, and only the current page when the sort changes. The parallel lists mTabs, mTabIds and
 * mCurrencies must stay index-aligned with page positions, because the adapter, the FAB handler
 * and the reload loop all index them by position.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.peldedex.android.med.Config;
import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.ExploreSpinnerAdapter;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.ui.widget.DrawShadowFrameLayout;
import com.peldedex.android.med.ui.widget.SlidingTabLayout;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.TagsHelper;
import com.peldedex.android.med.util.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.LOGW;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Displays transactions, one tab per account.
 */
public class TrxsActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener, TrxsFragment.Callbacks
{
    private static final String TAG = makeLogTag(TrxsActivity.class);

    // the mode of this activity (one of MODE_EXPLORE or MODE_TIME_INTERVAL)
    private int mMode = MODE_EXPLORE;

    // tag metadata used for the action bar spinner and the account tabs
    private TagMetadata mTagMetadata = null;

    // the adapter for the action bar spinner
    private ExploreSpinnerAdapter mTopLevelSpinnerAdapter;

    // have we already set up the action bar spinner?
    private boolean mSpinnerConfigured = false;

    // the spinner view currently added to the toolbar, if any
    private View mSpinnerContainer = null;

    // id of the tag we are filtering by (empty means no filtering)
    private String mFilterTag = "";

    // tag to restore from instance state (for action bar)
    private String mFilterTagToRestore = null;

    // fragment currently being displayed
    private TrxsFragment mTrxsFrag = null;

    // activity modes
    private static final int MODE_EXPLORE = 0;
    private static final int MODE_TIME_INTERVAL = 1;

    /**
     * Weak references to live page fragments, keyed by pager position; filled in instantiateItem
     * and set to null in destroyItem, so an entry may exist but hold no fragment.
     */
    private SparseArray<WeakReference<TrxsFragment>> mPagerFragments = new SparseArray<>();

    /**
     * Index of the selected page, used as an index into mTabs; starts at 0, the "All" tab.
     */
    private int mSelectedPosition = 0;

    // View Pager
    ViewPager mViewPager = null;
    OurViewPagerAdapter mViewPagerAdapter = null;
    SlidingTabLayout mSlidingTabLayout = null;
    /**
     * Tab titles; getCount and getPageTitle read this list, so its size sets the number of pages.
     */
    List<String> mTabs = new ArrayList<>();
    List<String> mTabIds = new ArrayList<>();
    List<String> mCurrencies = new ArrayList<>();

    /**
     * Rebuilt from scratch on each onTrxsLoaded call; earlier contents are discarded.
     */
    private ArrayList<Trx> mTrxs;

    private long mLastDataStaleUserActionTime = 0;

    private DrawShadowFrameLayout mDrawShadowFrameLayout;

    // header color; 0 means not custom-colored.
    private int mHeaderColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trxs_frags);

        Toolbar toolbar = getToolbar();

        // Check if we were passed an Uri with a time interval to start with.
        long[] interval = WalletContract.Trxs.getInterval(getIntent().getData());
        // A non-null interval from the launch Uri switches to time-interval mode and uses the
        // formatted interval as the toolbar title; otherwise explore mode is kept.
        if (interval != null) {
            String title = UIUtils.formatIntervalTimeString(interval[0], interval[1], null, this);
            toolbar.setTitle(title);
            mMode = MODE_TIME_INTERVAL;
            AnalyticsHelper.sendScreenView("Trxs: " + title);
        } else {
            AnalyticsHelper.sendScreenView("Trxs");
        }

        // Suppress the activity transition.
        overridePendingTransition(0, 0);

        // Implementing top-level navigation across tabs
        mTopLevelSpinnerAdapter = new ExploreSpinnerAdapter(this, true);

        // A saved filter takes precedence over the intent extra; either value is kept in
        // mFilterTagToRestore so the spinner can reselect it once tag metadata has loaded.
        if (savedInstanceState != null) {
            mFilterTag = savedInstanceState.getString("STATE_FILTER");
            mFilterTagToRestore = mFilterTag;
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("com.google.android.med.extra.FILTER_TAG")) {
                mFilterTagToRestore = getIntent().getStringExtra("com.google.android.med.extra.FILTER_TAG");
            }
        }

        // In explore mode the title is cleared, leaving the toolbar to the filter spinner that
        // trySetUpActionBarSpinner adds later.
        if (mMode == MODE_EXPLORE) {
            toolbar.setTitle(null);
        }

        TagsHelper tagsHelper = new TagsHelper(this);
        List<TagMetadata.Tag> tags = tagsHelper.getTags("ACCOUNT");

        // The pager is built before any tag metadata has loaded, using account tags from
        // TagsHelper; onTagMetadataLoaded refreshes it later.
        initPager(tags);

        // mFabButton is inherited; the button is optional in the layout, hence the null check.
        mFabButton = (FloatingActionButton) findViewById(R.id.fab);
        if (mFabButton != null) {
            mFabButton.setVisibility(View.VISIBLE);
            mFabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tagId = null;
                    try {
                        // If mTagMetadata has not loaded yet, this throws; the catch logs it and
                        // the editor still opens without an account.
                        List<TagMetadata.Tag> tags = mTagMetadata.getTagsInCategory("ACCOUNT");
                        for (TagMetadata.Tag tag : tags) {
                            // A tag matches when its name equals the selected tab title, ignoring
                            // case, or when there is exactly one account and the "All" tab is
                            // selected; when several tags match, the last one wins.
                            if (tag.getName().equalsIgnoreCase(mTabs.get(mSelectedPosition)) || (1 == tags.size()) && mSelectedPosition == 0) {
                                tagId = tag.getId();
                            }
                        }
                    } catch (Exception e) {
                        LOGE(TAG, e.toString());
                    }
                    Intent intent = new Intent(TrxsActivity.this, TrxManageActivity.class);
                    // With no match, for example on the "All" tab with two or more accounts, no
                    // ACCOUNT extra is passed.
                    if (tagId != null) {
                        intent.putExtra("ACCOUNT", tagId);
                    }
                    startActivity(intent);
                }
            });
        }
        mDrawShadowFrameLayout = (DrawShadowFrameLayout) findViewById(R.id.main_content);
        ViewTreeObserver vto = mDrawShadowFrameLayout.getViewTreeObserver();
        // The listener is removed again in onDestroy; both calls check isAlive because a dead
        // observer throws on use.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    /**
     * Rebuilds the tab lists and pager. mTabs, mTabIds and mCurrencies stay index-aligned with
     * page positions, and position 0 is always the "All" tab, whose id is account_all.
     */
    public void initPager(List<TagMetadata.Tag> tags) {
        mTabs.clear();
        mTabIds.clear();
        mCurrencies.clear();

        mTabs.add(getResources().getString(R.string.all));
        mTabIds.add(getResources().getString(R.string.account_all));
        mCurrencies.add("");
        if (tags != null) {
            for (TagMetadata.Tag tag : tags) {
                mTabs.add(tag.getName());
                mTabIds.add(tag.getId());
                String currency = "";
                // An abstract containing a space contributes element [1] of its space split with a
                // trailing space appended; otherwise the whole abstract is used as the currency.
                if (tag.getAbstract().contains(" ")) {
                    currency = StringsUtil.split(tag.getAbstract(), " ")[1] + " ";
                } else {
                    currency = tag.getAbstract();
                }
                mCurrencies.add(currency);
                // Each non-empty currency overwrites slot 0, so the "All" tab ends up with the
                // last non-empty currency; for abstracts "Cash EUR", "" and "Bank USD" it shows
                // "USD ".
                if (!TextUtils.isEmpty(currency)) {
                    mCurrencies.set(0, currency);
                }
            }
        }
        if (mViewPager == null) {
            mViewPager = (ViewPager) findViewById(R.id.pager);
        }
        // Keeps up to five pages on each side of the current one alive, so more fragments stay in
        // mPagerFragments and are reached by reloadAllFragments.
        mViewPager.setOffscreenPageLimit(5);
        // A fresh adapter replaces any earlier one, so all pages are recreated from the rebuilt
        // lists.
        mViewPagerAdapter = new OurViewPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        // The tab strip is configured and bound to the pager only on the first call; later calls
        // change just the adapter.
        if (mSlidingTabLayout == null) {
            mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            mSlidingTabLayout.setCustomTabView(R.layout.view_tab_indicator, android.R.id.text1);

            Resources res = getResources();
            mSlidingTabLayout.setSelectedIndicatorColors(res.getColor(R.color.theme_primary));

            mSlidingTabLayout.setDistributeFully(true);
            mSlidingTabLayout.setViewPager(mViewPager);
            mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener () {
                @Override
                public void onPageScrollStateChanged (int state) {
                }

                @Override
                public void onPageScrolled (int position, float positionOffset,
                                            int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected (int position) {
                    // Only the newly selected page's arguments are brought in line with the
                    // current filter here; pages that are not live catch up when they attach.
                    mSelectedPosition = position;
                    WeakReference<TrxsFragment> ref = mPagerFragments.get(position);
                    mTrxsFrag = ref == null ? null : ref.get();
                    if (mTrxsFrag != null && mTrxsFrag.isAdded()) {
                        // the fragment is attached and live, so we can do the reload immediately
                        Bundle arguments = mTrxsFrag.getArguments();
                        if (arguments != null) {
                            String currentTag = arguments.getString("STATE_FILTER");
                            // Reloads only when the fragment's stored filter differs from
                            // mFilterTag; both empty, or both equal, means the page is already
                            // current.
                            if ((!TextUtils.isEmpty(mFilterTag) && !mFilterTag.equals(currentTag)) || (TextUtils.isEmpty(mFilterTag) && !TextUtils.isEmpty(currentTag))) {
                                // The "All" spinner title as a filter means no filtering, so it is
                                // stored as null rather than as a tag id.
                                if (! mFilterTag.equals(getString(R.string.trx_filter_all))) {
                                    arguments.putString("STATE_FILTER", mFilterTag);
                                } else {
                                    arguments.putString("STATE_FILTER", null);
                                }
                                mTrxsFrag.reloadFromArguments(arguments, false);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Same list rebuild as initPager but keeps the existing adapter and only notifies it, so pages
     * already created stay in place while the tab strip is redrawn from mTabs.
     */
    public void updatePager(List<TagMetadata.Tag> tags) {
        mTabs.clear();
        mTabIds.clear();
        mCurrencies.clear();

        mTabs.add(getResources().getString(R.string.all));
        mTabIds.add(getResources().getString(R.string.account_all));
        mCurrencies.add("");
        if (tags != null) {
            for (TagMetadata.Tag tag : tags) {
                mTabs.add(tag.getName());
                mTabIds.add(tag.getId());
                String currency = "";
                if (tag.getAbstract().contains(" ")) {
                    currency = StringsUtil.split(tag.getAbstract(), " ")[1] + " ";
                } else {
                    currency = tag.getAbstract();
                }
                mCurrencies.add(currency);
                if (!TextUtils.isEmpty(currency)) {
                    mCurrencies.set(0, currency);
                }
            }
        }
        // Both views may still be null if this runs before initPager, for example from an early
        // callback.
        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.notifyDataSetChanged();
        }

        if (mSlidingTabLayout != null) {
            mSlidingTabLayout.populateTabStrip();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Returns early when onCreate never reached the layout lookup, so there is no listener to
        // remove.
        if (mDrawShadowFrameLayout == null) {
            return;
        }
        ViewTreeObserver vto = mDrawShadowFrameLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // The swipe-to-refresh gesture defers to the current page's list; with no current page the
        // base class decides.
        if (mTrxsFrag != null) {
            return mTrxsFrag.canRecyclerViewScrollUp();
        }
        return super.canSwipeRefreshChildScrollUp();
    }

    @Override
    protected int getSelfNavDrawerItem() {
        // Only explore mode highlights a drawer item; the time-interval mode highlights none.
        return mMode == MODE_EXPLORE ? NAVDRAWER_ITEM_TRXS : NAVDRAWER_ITEM_INVALID;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        registerHideableHeaderView(mFabButton);

        enableDisableSwipeRefresh(false);
    }

    @Override
    protected void setupAccountBox() {
        super.setupAccountBox();
        // Reloads the pages with the current filter, then re-reads account tags, because the
        // account set may have changed.
        reloadAllFragments();
        TagsHelper tagsHelper = new TagsHelper(this);
        List<TagMetadata.Tag> tags = tagsHelper.getTags("ACCOUNT");
        updatePager(tags);

        // Forces the next trySetUpActionBarSpinner call to rebuild the spinner instead of
        // returning early.
        mSpinnerConfigured = false; // invalidate spinner configuration
    }

    @Override
    public void onTagMetadataLoaded(TagMetadata tagsMetadata) {
        // Stored before the spinner setup, which returns early while mTagMetadata is null.
        mTagMetadata = tagsMetadata;
        trySetUpActionBarSpinner();
        // Null metadata leaves the existing tabs unchanged.
        if (tagsMetadata != null) {
            updatePager(tagsMetadata.getTagsInCategory("ACCOUNT"));
        }
    }

    private void trySetUpActionBarSpinner() {
        Toolbar toolbar = getToolbar();
        // Returns early in time-interval mode, once already configured, or while metadata or
        // toolbar is missing; a later onTagMetadataLoaded call retries.
        if (mMode != MODE_EXPLORE || mSpinnerConfigured || mTagMetadata == null || toolbar == null) {
            LOGD(TAG, "Not configuring Action Bar spinner.");
            return;
        }

        LOGD(TAG, "Configuring Action Bar spinner.");

        int initialNavSelected = -1;

        mTopLevelSpinnerAdapter.clear();
        // The first item has an empty id, so choosing it sets mFilterTag to "" and clears the
        // filter.
        mTopLevelSpinnerAdapter.addItem("",
                getString(R.string.trx_filter_all), false, false, 0);

        for (int categoryIndex = 0; categoryIndex < Config.Tags.EXPLORE_CATEGORIES.length; ++categoryIndex) {
            String categoryId = Config.Tags.EXPLORE_CATEGORIES[categoryIndex];
            String category = getString(Config.Tags.EXPLORE_CATEGORY_TITLE[categoryIndex]);
            LOGD(TAG, "Processing id category: " + categoryId + ", title=" + category);

            // Categories with no tag list get neither a header nor items.
            if (mTagMetadata.getTagsInCategory(categoryId) == null) {
                // no tags in this category
                LOGW(TAG, "Ignoring Explore category with no tags: " + categoryId);
                continue;
            }

            mTopLevelSpinnerAdapter.addHeader(category);
            for (TagMetadata.Tag tag : mTagMetadata.getTagsInCategory(categoryId)) {
                // Only tags in the "TYPE" category carry their colour into the spinner; 0 means no
                // colour.
                int color = "TYPE".equals(categoryId) ? tag.getColor() : 0;
                mTopLevelSpinnerAdapter.addItem(
                        tag.getId(), tag.getName(), true, false, color);

                // The restore target's spinner position is the count right after it is added; with
                // "All", one header and two tags, a match on the second tag gives 4 - 1 = 3.
                if (!TextUtils.isEmpty(mFilterTagToRestore)&&tag.getId().equals(mFilterTagToRestore)) {
                    mFilterTagToRestore = null;
                    initialNavSelected = mTopLevelSpinnerAdapter.getCount() - 1;
                }
            }
            // Set only after at least one category had tags, so an empty result lets the next call
            // try again.
            mSpinnerConfigured = true;
        }
        // Cleared even when no tag matched, so a stale saved filter is tried only once.
        mFilterTagToRestore = null;
        // Removes the spinner from an earlier build so the toolbar never holds two.
        if (mSpinnerContainer != null) {
            toolbar.removeView(mSpinnerContainer);
        }
        View spinnerContainer = LayoutInflater.from(TrxsActivity.this)
                .inflate(R.layout.actionbar_spinner,
                        toolbar, false);
        toolbar.addView(spinnerContainer,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));

        mSpinnerContainer = spinnerContainer;
        Spinner spinner = (Spinner) spinnerContainer.findViewById(
                R.id.master_spinner);
        spinner.setAdapter(mTopLevelSpinnerAdapter);
        // The spinner reports a selection once on first layout; for position 0 that is the empty
        // id, which onTopLevelTagSelected ignores while no filter is set.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                onTopLevelTagSelected(mTopLevelSpinnerAdapter.getTag(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // With no restore match the spinner stays on "All".
        if (initialNavSelected >= 0) {
            LOGD(TAG, "Restoring item selection to primary spinner: " + initialNavSelected);
            spinner.setSelection(initialNavSelected);
        }
    }

    private void onTopLevelTagSelected(String tag) {
        // Ignores a repeated selection, so the same filter never triggers a second reload.
        if (tag.equals(mFilterTag)) {
            return;
        }

        AnalyticsHelper.sendEvent("Trxs", "topfilter", tag);
        // Later reloads and page selections all read mFilterTag.
        mFilterTag = tag;
        reloadFromFilters();
    }

    private void updateFragContentTopClearance(Fragment frag) {
        if (frag == null) {
            return;
        }
        // Clearance is the action bar height plus the tab strip height; for 168 px and 144 px it
        // is 312 px, used both for the shadow offset and for the fragment's top padding.
        int actionBarSize = UIUtils.calculateActionBarSize(this);
        actionBarSize += mSlidingTabLayout.getHeight();
        // The progress bar sits just under the tabs, using the sum before it is passed to the
        // shadow and fragment.
        setProgressBarTopWhenActionBarShown(actionBarSize);
        actionBarSize += 0;
        mDrawShadowFrameLayout.setShadowTopOffset(actionBarSize);

        if (frag instanceof TrxsFragment) {
            ((TrxsFragment) frag).setContentTopClearance(actionBarSize+0);
        }
    }

    /**
     * Redraws the tab strip on each layout pass of the main content.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if(mSlidingTabLayout != null) {
                    mSlidingTabLayout.updateTabStrip(2);
                }
            }
        };

    private void reloadFromFilters() {
        reloadAllFragments();
    }

    public void reloadAllFragments()
    {
        // Each slot is wrapped in its own try, so a failure on one page is logged and the
        // remaining pages still reload.
        for (int i = 0; i < mPagerFragments.size(); ++i) {
            try {
                WeakReference<TrxsFragment> ref = mPagerFragments.get(i);
                // Slots cleared by destroyItem or by garbage collection are skipped.
                TrxsFragment frag = ref == null ? null : ref.get();
                if (frag != null) {
                    Intent reloadIntent = new Intent(Intent.ACTION_VIEW,
                            WalletContract.Trxs.buildTagFilterUri(new String[] {
                                    mFilterTag
                            }));
                    // Signals to the fragment whether a custom header colour is set; it stays
                    // false while mHeaderColor is 0.
                    reloadIntent.putExtra("com.google.android.med.extra.NO_TRACK_BRANDING", mHeaderColor != 0);
                    Bundle args = intentToFragmentArguments(reloadIntent);
                    args.putInt("index", i);
                    args.putString("STATE_FILTER", mFilterTag);
                    // The account id comes from the tab at the same index, so each page stays
                    // scoped to its own account.
                    args.putString("ACCOUNT", mTabIds.get(i));
                    LOGD(TAG, "Reloading: " + args);
                    frag.reloadFromArguments(args);
                    // Runs the reload animation after the arguments have been applied.
                    frag.animateReload();
                }
            } catch (Exception e) {
                LOGE(TAG, e.toString());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.trxs, menu);

        // In time-interval mode search, the action bar item and about are removed; only explore
        // mode gets the standard items.
        if (mMode != MODE_EXPLORE) {
            // this is our secondary Trx instance. We can't search.
            menu.removeItem(R.id.menu_search);
            menu.removeItem(R.id.menu_actionbar);
            menu.removeItem(R.id.menu_about);
        } else {
            configureStandardMenuItems(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                // launch search
                AnalyticsHelper.sendEvent("Trxs", "launchsearch", "");
                startActivity(new Intent(this, ServicesSearchActivity.class));
                return true;
            case R.id.menu_filter:
                // launch filter popup
                AnalyticsHelper.sendEvent("Trxs", "launchfilter", "");
                // The popup is anchored to the filter item's view in the toolbar.
                View menuItemView = findViewById(R.id.menu_filter);
                PopupMenu popup = new PopupMenu(TrxsActivity.this, menuItemView);
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.trx_sort_popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(this);
                popup.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        String sortSelected = "";
        // Each popup item maps to a localized sort title; any other item id leaves sortSelected as
        // "".
        switch (menuItem.getItemId()) {
            case R.id.time:
                sortSelected = getString(R.string.title_sort_time);
                break;
            case R.id.trx_sort_title:
                sortSelected = getString(R.string.title_sort_title);
                break;
            case R.id.amount:
                sortSelected = getString(R.string.title_sort_amount);
                break;
            case R.id.balance:
                sortSelected = getString(R.string.title_sort_balance);
                break;
            case R.id.type:
                sortSelected = getString(R.string.trx_filter_type);
                break;
        }
        AnalyticsHelper.sendEvent("Trxs", "selectfilter", sortSelected);

        // The sort choice is persisted, then only the current page is reloaded; other pages pick
        // it up when they next load.
        PrefUtils.setSortSelected(TrxsActivity.this, sortSelected);
        if (mTrxsFrag != null) {
            mTrxsFrag.reloadTrxData(true);
        }
        // Resets the spinner's first entry to "All" after a sort change.
        mTopLevelSpinnerAdapter.setItem("", getString(R.string.trx_filter_all), false, 0, 0);
        return true;
    }

    @Override
    public void onTrxSelected(Trx trx, View clickedView) {
        AnalyticsHelper.sendEvent("Trxs", "selecttrx", trx.id);
        Intent intent = new Intent(this, TrxManageActivity.class);
        intent.putExtra("state_trx", trx);
        startActivity(intent);
    }

    @Override
    public void onTrxsLoaded(Cursor cursor) {
        // A null or closed cursor leaves both the tabs and mTrxs unchanged.
        if (cursor == null || cursor.isClosed())
            return;

        TagsHelper tagsHelper = new TagsHelper(this);
        List<TagMetadata.Tag> tags = tagsHelper.getTags("ACCOUNT");
        // Each load also re-reads account tags and refreshes the tabs.
        updatePager(tags);

        mTrxs = new ArrayList<>(cursor.getCount());

        // Rewinds before the loop so every row is read even if the cursor was already moved.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Trx trx = new Trx();
            // Reads fixed column positions 1, 3 and 7 into id, title and amount; the integer read
            // at position 7 is stored as the amount.
            final int idIndex = 1;
            final int titleIndex = 3;
            final int balanceIndex = 7;

            trx.id = cursor.getString(idIndex);
            trx.title = cursor.getString(titleIndex);
            trx.amount = cursor.getInt(balanceIndex);

            mTrxs.add(trx);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which restores both the filter and the spinner selection.
        outState.putString("STATE_FILTER", mFilterTag);
    }

    @Override
    public void onFragmentViewCreated(Fragment fragment) {
        // Fragment views arrive after the tab strip has laid out, so its height is used for the
        // clearance.
        updateFragContentTopClearance(fragment);
    }

    @Override
    public void onFragmentAttached(TrxsFragment fragment) {
        // A newly attached page reloads with the index and ACCOUNT arguments set in getItem, or
        // with those set later by reloadAllFragments.
        fragment.reloadFromArguments(fragment.getArguments());
    }

    @Override
    public void onFragmentDetached(TrxsFragment fragment) {
    }

    @Override
    public void onServiceMetadataLoaded(ServiceMetadata serviceMetadata) {
    }

    /**
     * Page contents come from mTabs and mTabIds; recreating the adapter in initPager drops its
     * cached state while mPagerFragments keeps its weak references.
     */
    private class OurViewPagerAdapter extends FragmentPagerAdapter {

        public OurViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            LOGD(TAG, "Creating fragment #" + i);
            // A fragment still in mPagerFragments is reused; otherwise a new one is built with its
            // position and account id as arguments.
            WeakReference<TrxsFragment> ref = mPagerFragments.get(i);
            TrxsFragment f;
            if (ref == null) {
                f = new TrxsFragment();
                Bundle args = new Bundle();
                args.putInt("index", i);
                args.putString("ACCOUNT", mTabIds.get(i));
                f.setArguments(args);
            } else {
                f = ref.get();
            }
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object ret = super.instantiateItem(container, position);
            // save a weak reference to the fragment
            TrxsFragment f = (TrxsFragment)ret;
            // Records the fragment under its position; the first page created also becomes the
            // current fragment until a page is selected.
            mPagerFragments.append(position, new WeakReference<TrxsFragment>(f));
            if (mTrxsFrag == null) {
                mTrxsFrag = f;
            }
            return ret;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // remove our reference to this fragment (just to be clean)
            WeakReference<TrxsFragment> ref = mPagerFragments.get(position);
            // Drops the current-fragment reference if it points at the page being destroyed, so
            // callers never keep using a removed page.
            if (ref != null && mTrxsFrag == ref.get()) {
                mTrxsFrag = null;
            }
            // The slot is kept but set to null, so later lookups find a null reference.
            mPagerFragments.put(position, null);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position);
        }
    }

}
