/*
 * Shows transactions over five consecutive calendar periods, one pager page each, with a tab title
 * that carries the period label and that period's expense total. initArguments builds the five
 * period start times and one argument Bundle per page. The pager adapter hands each Bundle to a
 * TrxsFragment and tracks live fragments by position through weak references. Page changes, drawer
 * tag checkboxes, sort choices and interval changes all reload the fragment at mSelectedPageIndex
 * from its Bundle. getTabName computes each total by querying the content provider through
 * getBalance, using the same period window, tag filters and account name. initArguments must run
 * before the adapter is built or any tab title is read.
 */
package com.peldedex.android.med.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.github.clans.fab.FloatingActionMenu;
import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.FilterTagAdapter;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagFilterHolder;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.ui.widget.CollectionView;
import com.peldedex.android.med.ui.widget.SlidingTabLayout;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.CurrencyUtils;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.TagsHelper;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A {@link BaseActivity} which shows the transaction history, one tab per calendar period.
 */
public class HistoryActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, TrxsFragment.Callbacks {

    private static final String TAG = LogUtils.makeLogTag(HistoryActivity.class);

    /**
     * Base data URI, saved and restored with instance state; reloadFromFilters puts the tag filter
     * on top of it, or on top of the Trxs content URI while it is null.
     */
    private Uri mCurrentUri;

    /**
     * Banner view that removeLoginFailed hides and drops from the hideable header views during
     * onCreate.
     */
    View mButterBar;

    private FloatingActionMenu mPayFabButton;

    private int mMode = 0;

    private TagMetadata mTagMetadata = null;
    private ServiceMetadata mServiceMetadata = null;

    /**
     * Page read from saved state in onCreate and applied straight to the pager; stays -1 when no
     * saved state exists.
     */
    private int mPositionToRestore = -1;

    ViewPager mViewPager = null;
    OurViewPagerAdapter mViewPagerAdapter = null;
    private CollectionView mDrawerCollectionView;

    SlidingTabLayout mSlidingTabLayout = null;

    /**
     * Live pager fragments keyed by page index, filled in instantiateItem and set to null in
     * destroyItem. Weak references let a fragment the adapter has released be collected, so every
     * lookup must handle both a null entry and a cleared reference.
     */
    private SparseArray<WeakReference<TrxsFragment>> mPagerFragments = new SparseArray<WeakReference<TrxsFragment>>();
    /**
     * One argument Bundle per page index 0 to 4, built by initArguments. The same Bundle objects
     * are handed to new fragments and are later changed in place by onPageSelected and
     * reloadFromFilters.
     */
    private SparseArray<Bundle> mArguments = new SparseArray<Bundle>();

    /**
     * Current drawer tag selection. It is created in onTagMetadataLoaded unless restored from
     * saved state, so it can be null before metadata arrives.
     */
    private TagFilterHolder mTagFilterHolder;

    boolean mDestroyed = false;

    /**
     * Index of the page treated as current; -1 means no page has been seen yet. Set by the pager
     * listener and the interval dialog, and written to saved state.
     */
    private int mSelectedPageIndex = -1;

    /**
     * Start instants of the five periods shown, oldest first; index 3 is the present period.
     */
    private Calendar[] mCalendars = new Calendar[5];
    private String mCurrentType;
    /**
     * Written by every getBalance call, so it holds the period of the most recently computed tab,
     * which need not be the visible one.
     */
    private long mSelectedPeriod;

    List<TagMetadata.Tag> topicTags;

    private Handler mHandler = new Handler();

    /**
     * Order matters here: the ACCOUNT extra is read before initPager so every page Bundle carries
     * the account, and the pager exists before saved state moves it to a page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        getToolbar();

        AnalyticsHelper.sendScreenView("History");

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mCurrentType = extras.getString("ACCOUNT");
        }

        topicTags = new TagsHelper(this).getTags("SUB_TOPIC");

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        mDrawerCollectionView = (CollectionView) findViewById(R.id.drawer_collection_view);

        // initPager reads mCoordinatorLayout, so that view must be looked up first. It also
        // assigns mSlidingTabLayout, which the page listener below needs.
        initPager();

        mButterBar = findViewById(R.id.butter_bar);
        removeLoginFailed();

        mPayFabButton = (FloatingActionMenu) findViewById(R.id.fab);
        mPayFabButton.findViewById(R.id.fab_from_mpesa).setOnClickListener(this);
        mPayFabButton.findViewById(R.id.fab_send_mpesa).setOnClickListener(this);
        mPayFabButton.findViewById(R.id.fab_buy_credit).setOnClickListener(this);
        mPayFabButton.findViewById(R.id.fab_manual_log).setOnClickListener(this);
        mPayFabButton.findViewById(R.id.fab_send_bill).setOnClickListener(this);

        // While the menu is open it is clickable, and a one-shot click handler closes it, then
        // clears itself and makes the menu unclickable again. Any toggle to closed also sets it
        // unclickable.
        mPayFabButton.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(final boolean opened) {
                mPayFabButton.setClickable(opened);
                if(opened) {
                    mPayFabButton.setOnClickListener(new View.OnClickListener() {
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

        // The page listener is set on the tab layout, which initPager has just given the pager.
        if(mSlidingTabLayout != null){
            mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Shared by the scroll callbacks: true while the current page sits between two
                // positions.
                boolean dontLoadList;

                @Override
                public void onPageScrolled(int i, float v, int i2) {
                    // while the page is still moving, let's not load the list
                    mSelectedPageIndex = i;
                    // Offset and pixel offset are both zero only when the page rests exactly in
                    // place; any other value marks it as moving.
                    dontLoadList = !(v == 0 && i2 == 0);
                    WeakReference<TrxsFragment> ref = mPagerFragments.get(i);
                    TrxsFragment frag = ref == null ? null : ref.get();
                    if (frag != null) {
                        frag.setIsScrolling(dontLoadList);
                    }
                }

                @Override
                public void onPageSelected(final int i) {
                    // Invalidate it's content IF VISIBLE
                    mSelectedPageIndex = i;

                    WeakReference<TrxsFragment> ref = mPagerFragments.get(i);
                    TrxsFragment frag = ref == null ? null : ref.get();
                    // Only an attached fragment is reloaded here; a fragment not yet attached
                    // loads its own arguments when onFragmentAttached runs.
                    if (frag != null && frag.isAdded()) {
                        Bundle args = mArguments.get(i);
                        // ACCOUNT is put back on every selection because reloadFromFilters clears
                        // it in this same Bundle.
                        args.putString("ACCOUNT", mCurrentType);
                        frag.reloadFromArguments(args, false);
                    }

                    // announceForAccessibility exists only from API 16, hence the version check.
                    if (Build.VERSION.SDK_INT >= 16) {
                        mSlidingTabLayout.announceForAccessibility(
                                getString(R.string.a11y_tab_selected, getTabName(i)));
                    }
                }

                @Override
                public void onPageScrollStateChanged(final int i) {
                    // Dragging and idle share one branch that refreshes the tab strip and
                    // schedules the load; settling matches no case, so a fling is handled only
                    // once it stops.
                    switch (i) {
                        case ViewPager.SCROLL_STATE_DRAGGING:
                        case ViewPager.SCROLL_STATE_IDLE:
                            mSlidingTabLayout.refreshTabStrip(mSelectedPageIndex);
                            // load the list in a bit; but only do so if we aren't selecting another page
                            new Handler().postDelayed(new Runnable() {
                                @Override public void run() {
                                    // dontLoadList is read when the runnable runs, 50 ms later, so
                                    // a page that began moving again in the meantime stays paused.
                                    if (!dontLoadList) {
                                        WeakReference<TrxsFragment> ref = mPagerFragments.get(mSelectedPageIndex);
                                        TrxsFragment frag = ref == null ? null : ref.get();
                                        if (frag != null) {
                                            frag.setIsScrolling(false);
                                        }
                                    }
                                }
                            }, 50);

                            // Update swipe refresh layout state...
                            enableDisableSwipeRefresh(false);
                            break;
                    }
                }
            });
        }

        // Restores the filter holder, base URI and page from the keys written in
        // onSaveInstanceState.
        if(savedInstanceState != null){
            mTagFilterHolder = savedInstanceState.getParcelable("STATE_FILTER_HOLDER");
            mCurrentUri = savedInstanceState.getParcelable("STATE_CURRENT_URI");
            mPositionToRestore = savedInstanceState.getInt("STATE_POSITION");
            // This applies the restored page right away. onResume later re-applies
            // mSelectedPageIndex, falling back to 3 when it is negative.
            mViewPager.setCurrentItem(mPositionToRestore, false);
        }

        mFabButton = (FloatingActionButton) findViewById(R.id.fab_button);
        // The layout may lack this button, so it is null-checked; when present it starts hidden.
        if(mFabButton != null){
            mFabButton.setVisibility(View.GONE);
            mFabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HistoryActivity.this, TrxManageActivity.class);
                    intent.putExtra("STATE_FILTER_HOLDER", mTagFilterHolder);
                    intent.putExtra("STATE_CURRENT_URI", mCurrentUri);
                }
            });
        }

        // Zero for both animations suppresses the window transition into this activity.
        overridePendingTransition(0, 0);
    }

    /**
     * Wires the pager, its adapter and the tab strip. Arguments are built first because the
     * adapter reads mArguments and getTabName reads mCalendars for every tab.
     */
    public void initPager(){
        initArguments();

        // The global layout listener is removed again in onDestroy.
        ViewTreeObserver vto = mCoordinatorLayout.getViewTreeObserver();
        if(vto.isAlive()) {
            vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }

        // Setup the view pager
        mViewPager = (ViewPager) findViewById(R.id.dashboard_pager);
        // keeps two pages on each side of the current page
        mViewPager.setOffscreenPageLimit(2);
        // FragmentStatePagerAdapter can destroy pages beyond the offscreen limit and keep only
        // their saved state, which is why live fragments are tracked in mPagerFragments.
        mViewPagerAdapter = new OurViewPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        // Now give the TabStrip the ViewPager
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.bucket_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.item_tab_bucket, android.R.id.text1, R.id.text2);
        mSlidingTabLayout.setSelectedIndicatorThickness(0);
        mSlidingTabLayout.setDistributeFully(true);
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    /**
     * Computes five period starts from the calendar interval preference (0 days, 1 weeks, 2
     * months, 3 years, any other value months) and one argument Bundle per page. The base is three
     * units before now, so with the monthly interval the pages run from three months back to one
     * month ahead and page 3 is the current month.
     */
    public void initArguments(){
        int interval = PrefUtils.getCalendarInterval(this);

        Calendar calendar = Calendar.getInstance();
        switch(interval){
            case 0:
                calendar.add(Calendar.DAY_OF_MONTH, -3);
                break;
            case 1:
                calendar.add(Calendar.WEEK_OF_YEAR, -3);
                break;
            case 2:
                calendar.add(Calendar.MONTH, -3);
                break;
            case 3:
                calendar.add(Calendar.YEAR, -3);
                break;
            default:
                calendar.add(Calendar.MONTH, -3);
                break;
        }

        for(int a = 0; a < 5; a++) {
            // Each page clones the base so offsets do not accumulate: page a is the base plus a
            // units, e.g. page 4 is base plus four.
            final Calendar cal = (Calendar) calendar.clone();

            switch(interval){
                case 0:
                    cal.add(Calendar.DAY_OF_MONTH, a);
                    break;
                case 1:
                    cal.add(Calendar.WEEK_OF_YEAR, a);
                    break;
                case 2:
                    cal.add(Calendar.MONTH, a);
                    break;
                case 3:
                    cal.add(Calendar.YEAR, a);
                    break;
                default:
                    cal.add(Calendar.MONTH, a);
                    break;
            }
            mCalendars[a] = cal;
        }

        for(int a = 0; a < 5; a++) {
            // Each Bundle starts from the launching intent's extras, so any extras passed in reach
            // every page, then gets its own period, index and account.
            Bundle args = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
            args.putLong("period", mCalendars[a].getTimeInMillis());
            args.putInt("index", a);
            args.putString("ACCOUNT", mCurrentType);
            mArguments.put(a, args);
        }
    }

    /**
     * Swipe refresh starts disabled, and the header bar and FAB are registered as hideable header
     * views after BaseActivity's own post-create setup.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        enableDisableSwipeRefresh(false);

        registerHideableHeaderView(findViewById(R.id.headerbar));
        registerHideableHeaderView(mFabButton);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only logs; the new intent's extras are not applied to the pages.
        LogUtils.LOGD(TAG, "onNewIntent, extras " + intent.getExtras());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key into mPositionToRestore and moves the pager there.
        outState.putInt("STATE_POSITION", mSelectedPageIndex);
        outState.putParcelable("STATE_FILTER_HOLDER", mTagFilterHolder);
        outState.putParcelable("STATE_CURRENT_URI", mCurrentUri);
    }

    @Override
    public void onBackPressed() {
        // The dashboard is started before the normal back handling finishes this activity, so back
        // leads to the dashboard.
        startActivity(new Intent(this, DashboardActivity.class));
        super.onBackPressed();
    }



    public long getSelectedPeriod(){
        return mSelectedPeriod;
    }

    /**
     * Builds a tab title as the period label, a '#' and the period's expense total formatted in
     * KES. Labels follow the interval: month name and day of month for days, 'Week ' and the week
     * number for weeks, month name and year for months, the year alone for years. Each call
     * queries the provider through getBalance.
     */
    private String getTabName(int index){
        // Tab totals always use TOPIC_EXPENSES, so each is the sum of the period's negative
        // amounts, negated.
        double amount = getBalance("TOPIC_EXPENSES", index);
        String formattedAmount = CurrencyUtils.convertToText(amount, "KES", true, true);

        int interval = PrefUtils.getCalendarInterval(this);
        switch(interval){
            case 0:
                return mCalendars[index].getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + mCalendars[index].get(Calendar.DATE)+"#"+formattedAmount;
            case 1:
                return "Week "+mCalendars[index].get(Calendar.WEEK_OF_YEAR)+"#"+formattedAmount;
            case 2:
                return mCalendars[index].getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + mCalendars[index].get(Calendar.YEAR)+"#"+formattedAmount;
            case 3:
                return mCalendars[index].get(Calendar.YEAR)+"#"+formattedAmount;
            default:
                return mCalendars[index].getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + mCalendars[index].get(Calendar.YEAR)+"#"+formattedAmount;
        }
    }

    private void removeLoginFailed() {
        mButterBar.setVisibility(View.GONE);
        deregisterHideableHeaderView(mButterBar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Index 3 is the current period, because initArguments starts three units back. Only -1
        // (no page seen yet) falls back to 3; any valid position, 0 included, is kept across
        // resume.
        mSelectedPageIndex = mSelectedPageIndex >= 0 ? mSelectedPageIndex : 3;
        mViewPager.setCurrentItem(mSelectedPageIndex, false);
        LogUtils.LOGD(TAG, "onResume : "+mSelectedPageIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // A null layout means no layout listener was added, so there is nothing to remove.
        if (mCoordinatorLayout == null) {
            return;
        }
        ViewTreeObserver vto = mCoordinatorLayout.getViewTreeObserver();
        if(vto.isAlive()) {
            vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }
    }

    /**
     * Opens TrxManageActivity for the tapped transaction, passing the current filter holder and
     * base URI along with it.
     */
    @Override
    public void onTrxSelected(Trx trx, View clickedView) {
        AnalyticsHelper.sendEvent("History", "selecttrx", AccountUtils.getUserPhone(this)+" | "+trx.title);

        Intent i = new Intent(HistoryActivity.this, TrxManageActivity.class);
        i.putExtra("state_trx", trx);
        i.putExtra("STATE_FILTER_HOLDER", mTagFilterHolder);
        i.putExtra("STATE_CURRENT_URI", mCurrentUri);
        startActivity(i);
    }

    @Override
    public void onTrxsLoaded(Cursor trxs) {

    }

    /**
     * Services tagged CATEGORY_MAIN open the category's services list with the category
     * transition; any other service opens its own screen and is started for a result under request
     * code 3001.
     */
    public void onServiceSelected(Service service, View clickedView) {
        AnalyticsHelper.sendEvent(service.name, "selectservice", AccountUtils.getUserPhone(this));

        //if this is a category, show services in category
        if(service.tagsString.contains("CATEGORY_MAIN")){
            Intent intent = new Intent(this, ServicesActivity.class);
            intent.putExtra("STATE_FILTER", service);
            getLUtils().startActivityWithTransition(intent, clickedView, getString(R.string.transition_category));

        }else {
            // otherwise open the service itself
            Intent intent = new Intent(this, ServiceActivity.class);
            intent.putExtra("STATE_FILTER", service);
            startActivityForResult(intent, 3001);
        }

    }

    /**
     * Keeps the metadata, creates the filter holder on first load and rebuilds the drawer's
     * checkbox list. A holder that already exists, such as one restored from saved state, keeps
     * its selection.
     */
    @Override
    public void onTagMetadataLoaded(TagMetadata metadata) {
        if (metadata == null) {
            return;
        }
        mTagMetadata = metadata;

        if (mTagFilterHolder == null) {
            mTagFilterHolder = new TagFilterHolder();

            // start with the tag filter passed in the intent, if any
            String tagFromIntent = getIntent().getStringExtra("com.peldedex.android.med.extra.FILTER_TAG");
            // The intent tag is added only when the tag string is present and metadata gives it a
            // category; otherwise the new holder starts empty.
            TagMetadata.Tag tagForIntent = mTagMetadata.getTag(tagFromIntent);
            String categoryForTag = tagForIntent == null ? null : tagForIntent.getCategory();
            if (tagFromIntent != null && categoryForTag != null) {
                mTagFilterHolder.add(tagFromIntent, categoryForTag);
            }

            // Load type
            List<TagMetadata.Tag> typeTags = mTagMetadata.getTagsInCategory("TYPE");
            if(typeTags != null && !TextUtils.equals(categoryForTag, "TYPE")){
                for(TagMetadata.Tag tag : typeTags){
                }
            }
        }

        // Checkbox clicks in the drawer go to mDrawerItemCheckBoxClickListener, which edits this
        // same holder.
        FilterTagAdapter adapter = new FilterTagAdapter(mTagFilterHolder, mDrawerItemCheckBoxClickListener);
        mDrawerCollectionView.setCollectionAdapter(adapter);
        mDrawerCollectionView.updateInventory(adapter.getInventory(mTagMetadata));
    }

    /**
     * onClick needs this metadata to find the service opened from the FAB menu; until it loads,
     * that button does nothing.
     */
    @Override
    public void onServiceMetadataLoaded(ServiceMetadata metadata) {
        if (metadata == null) {
            return;
        }
        mServiceMetadata = metadata;
    }

    /**
     * Each fragment view gets its top clearance as soon as the view exists.
     */
    @Override
    public void onFragmentViewCreated(Fragment frag) {
        updateFragContentTopClearance(frag);
    }

    /**
     * A newly attached fragment loads from the Bundle it was created with, which covers pages
     * built while another page is selected.
     */
    @Override
    public void onFragmentAttached(TrxsFragment frag) {
        frag.reloadFromArguments(frag.getArguments());
    }

    @Override
    public void onFragmentDetached(TrxsFragment frag) {

    }

    /**
     * Five-page adapter over mArguments; page titles come from getTabName.
     */
    private class OurViewPagerAdapter extends FragmentStatePagerAdapter {

        public OurViewPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the tracked fragment for page i when one is recorded, else a new TrxsFragment
         * bound to page i's shared argument Bundle.
         */
        @Override
        public Fragment getItem(final int i) {
            LogUtils.LOGD(TAG, "Creating fragment #"+i);
            WeakReference<TrxsFragment> ref = mPagerFragments.get(i);
            TrxsFragment frag;
            if (ref == null) {
                frag = new TrxsFragment();
                Bundle args = mArguments.get(i);
                frag.setArguments(args);
            } else {
                frag = ref.get();
            }
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabName(position);
        }

        /**
         * Records the fragment the base class returns, new or restored, so the page listeners can
         * reach it by position.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            Object obj = super.instantiateItem(container, position);
            mPagerFragments.put(position, new WeakReference<TrxsFragment>((TrxsFragment)obj));
            return obj;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // The entry is nulled before the base class removes the fragment, so position lookups
            // stop finding it.
            mPagerFragments.put(position, null);
            super.destroyItem(container, position, object);

        }

        @Override
        public int getCount() {
            return 5;
        }

    }

    /**
     * Runs on every layout pass of the coordinator layout and keeps the tab strip scrolled to the
     * tab at mSelectedPageIndex.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mSlidingTabLayout.updateTabStrip(1);
            mSlidingTabLayout.scrollToTab(mSelectedPageIndex, 0);
        }
    };

    /**
     * Builds a tag-filtered URI over the base URI, or over the Trxs content URI while none is set,
     * stores it as _uri in the selected page's Bundle and reloads that fragment with an animation.
     * Bundles of other pages are left unchanged; afterwards the selected tab's strip entry is
     * refreshed.
     */
    private void reloadFromFilters() {
        Uri uri = mCurrentUri;

        LogUtils.LOGD(TAG, "Filters: " + StringsUtil.makeString(mTagFilterHolder.toStringArray()));

        WeakReference<TrxsFragment> ref = mPagerFragments.get(mSelectedPageIndex);
        TrxsFragment frag = ref == null ? null : ref.get();
        if (frag != null) {
            uri = uri == null ? WalletContract.Trxs.buildCategoryTagFilterUri(WalletContract.Trxs.CONTENT_URI, mTagFilterHolder.toStringArray(), mTagFilterHolder.getCategoryCount())
                    : WalletContract.Trxs.buildCategoryTagFilterUri(uri, mTagFilterHolder.toStringArray(), mTagFilterHolder.getCategoryCount());
            Bundle args = mArguments.get(mSelectedPageIndex);
            args.putParcelable("_uri", uri);
            // ACCOUNT is cleared in this Bundle; onPageSelected puts mCurrentType back on the next
            // selection.
            args.putString("ACCOUNT", null);
            LogUtils.LOGD(TAG, "Reloading: " + args);
            frag.reloadFromArguments(args);
            frag.animateReload();
        }

        // Update the tabstrip to show the latest numbers..
        mSlidingTabLayout.refreshTabStrip(mSelectedPageIndex);
    }

    /**
     * Each drawer checkbox carries its TagMetadata.Tag as the view tag. The checked state after
     * the click decides between add and remove, keyed by tag id and category.
     */
    private final View.OnClickListener mDrawerItemCheckBoxClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            boolean isChecked = ((CheckBox) view).isChecked();
            TagMetadata.Tag tag = (TagMetadata.Tag) view.getTag();
            LogUtils.LOGD(TAG, "Checkbox with id: " + tag.getName() + " isChecked => " + isChecked);
            if (isChecked) {
                mTagFilterHolder.add(tag.getId(), tag.getCategory());
            } else {
                mTagFilterHolder.remove(tag.getId(), tag.getCategory());
            }

            reloadFromFilters();
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                AnalyticsHelper.sendEvent("History", "launchsearch", "");

                startActivity(new Intent(this, ServicesSearchActivity.class));
                return true;
            case R.id.action_change_interval:
                AnalyticsHelper.sendEvent("History", "launchinterval", "");

                showIntervalDialog();
                return true;
            case R.id.action_filter:
                AnalyticsHelper.sendEvent("History", "launchfilter", "");

                // Show the sort options anchored to the filter action
                View menuItemView = findViewById(R.id.action_filter); // SAME ID AS MENU ID
                // Items of this popup are handled in onMenuItemClick.
                PopupMenu popupMenu = new PopupMenu(this, menuItemView);
                popupMenu.getMenuInflater().inflate(R.menu.dashboard_filter, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
                return true;
          // Opens the right-hand drawer.
          case R.id.menu_filter_drawer:
              mDrawerLayout.openDrawer(Gravity.RIGHT);
              return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Top clearance is the tab strip height less one pixel. searchBoxTop is always 0 here, so the
     * progress bar offset and the fragment clearance both equal that value, e.g. 48 for a 49-pixel
     * strip.
     */
    private void updateFragContentTopClearance(Fragment frag) {
        if (frag == null) {
            return;
        }

        int actionBarSize = getResources().getDimensionPixelOffset(R.dimen.bucket_strip_height) - 1;
        int searchBoxTop = 0;

        int primaryTopGapWhenSearchOnscreen = searchBoxTop + actionBarSize;

        setProgressBarTopWhenActionBarShown(primaryTopGapWhenSearchOnscreen);

        if (frag instanceof TrxsFragment) {
            TrxsFragment trxsFragment = (TrxsFragment) frag;
            trxsFragment.setContentTopClearance(actionBarSize + searchBoxTop);
        }
    }

    /**
     * Maps the chosen sort item to its label string, stores it as the sort preference and reloads
     * the visible page from its own arguments. An unmatched id stores an empty string.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String sortSelected = "";
        switch (item.getItemId()) {
            case R.id.time:
                sortSelected = getString(R.string.sort_by_time);
                break;
            case R.id.all:
                sortSelected = getString(R.string.sort_by_all);
                break;
            case R.id.top:
                sortSelected = getString(R.string.sort_by_top);
                break;
            case R.id.balance:
                sortSelected = getString(R.string.sort_by_value);
                break;
            case R.id.unscheduled:
                sortSelected = getString(R.string.sort_by_unscheduled);
                break;
        }

        AnalyticsHelper.sendEvent("History", "selectfilter", sortSelected);
        PrefUtils.setSortSelected(HistoryActivity.this, sortSelected);

        WeakReference<TrxsFragment> ref = mPagerFragments.get(mSelectedPageIndex);
        TrxsFragment frag = ref == null ? null : ref.get();
        if (frag != null) {
            frag.reloadFromArguments(frag.getArguments());
        }

        return true;
    }

    /**
     * Of the FAB menu buttons registered in onCreate, only fab_from_mpesa is acted on, and only
     * after service metadata has loaded; it opens the SERVICE_DIAGNOSIS service through
     * onServiceSelected.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_from_mpesa && mServiceMetadata != null){
            Service service = mServiceMetadata.getServiceIo("SERVICE_DIAGNOSIS");
            if(service != null) {
                onServiceSelected(service, v);
            }

        }
    }

    /**
     * Sums transaction amounts in one page's period for its tab title. It builds a time window
     * around mCalendars[period], a data URI from the page arguments plus the tag filters and
     * topic, and an optional account clause, then walks the cursor. It also sets mSelectedPeriod
     * and may fill mCurrentType.
     */
    private double getBalance(String topic, int period) {
        String[] projection = new String[]{"_id", "trx_amount", "trx_tags"};
        String selection = null;

        // Get all trxs for a particular tag(s)
        mSelectedPeriod = mCalendars[period].getTimeInMillis();
        // The window covers the whole unit holding the period start: for the monthly interval,
        // start is the first day at 00:00:00 and end the last day at 23:59:59; for weeks, Monday
        // 00:00:00 to Sunday 23:59:59.
        if(mSelectedPeriod > 0) {
            int interval = PrefUtils.getCalendarInterval(this);
            Calendar calendar = Calendar.getInstance();
            // weeks run Monday to Sunday, as in the pages' lists
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setTimeInMillis(mSelectedPeriod);

            Calendar start = (Calendar) calendar.clone();
            Calendar end = (Calendar) calendar.clone();
            switch(interval){
                case 0:
                    start.set(Calendar.HOUR_OF_DAY, start.getActualMinimum(Calendar.HOUR_OF_DAY));
                    start.set(Calendar.MINUTE, start.getActualMinimum(Calendar.MINUTE));
                    start.set(Calendar.SECOND, start.getActualMinimum(Calendar.SECOND));

                    end.set(Calendar.HOUR_OF_DAY, end.getActualMaximum(Calendar.HOUR_OF_DAY));
                    end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
                    end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
                    break;
                case 1:
                    start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    start.set(Calendar.HOUR_OF_DAY, start.getActualMinimum(Calendar.HOUR_OF_DAY));
                    start.set(Calendar.MINUTE, start.getActualMinimum(Calendar.MINUTE));
                    start.set(Calendar.SECOND, start.getActualMinimum(Calendar.SECOND));

                    end.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    end.set(Calendar.HOUR_OF_DAY, end.getActualMaximum(Calendar.HOUR_OF_DAY));
                    end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
                    end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
                    break;
                case 2:
                    start.set(Calendar.DAY_OF_MONTH, start.getActualMinimum(Calendar.DAY_OF_MONTH));
                    start.set(Calendar.HOUR_OF_DAY, start.getActualMinimum(Calendar.HOUR_OF_DAY));
                    start.set(Calendar.MINUTE, start.getActualMinimum(Calendar.MINUTE));
                    start.set(Calendar.SECOND, start.getActualMinimum(Calendar.SECOND));

                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    end.set(Calendar.HOUR_OF_DAY, end.getActualMaximum(Calendar.HOUR_OF_DAY));
                    end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
                    end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
                    break;
                case 3:
                    // For years, month and day are reset before the time fields so start lands on
                    // the first day of the year.
                    start.set(Calendar.MONTH, 0);
                    start.set(Calendar.DAY_OF_YEAR, start.getActualMinimum(Calendar.DAY_OF_YEAR));
                    start.set(Calendar.DAY_OF_MONTH, start.getActualMinimum(Calendar.DAY_OF_MONTH));
                    start.set(Calendar.HOUR_OF_DAY, start.getActualMinimum(Calendar.HOUR_OF_DAY));
                    start.set(Calendar.MINUTE, start.getActualMinimum(Calendar.MINUTE));
                    start.set(Calendar.SECOND, start.getActualMinimum(Calendar.SECOND));

                    end.set(Calendar.MONTH, end.getActualMaximum(Calendar.MONTH));
                    end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR));
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    end.set(Calendar.HOUR_OF_DAY, end.getActualMaximum(Calendar.HOUR_OF_DAY));
                    end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
                    end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
                    break;
            }
            // The upper bound is exclusive, so the instant held by end itself is not counted.
            selection = "trx_created>="+start.getTimeInMillis()+" AND "
                    +"trx_created<"+end.getTimeInMillis();
        }

        Bundle args = mArguments.get(period);
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(args);
        Uri dataUri = intent.getData();

        // With a filter holder, its tags go onto the base URI first and the topic is added on top
        // as a second one-category filter; without a holder the topic is not applied to the URI.
        if(mTagFilterHolder != null){
            Uri uri = dataUri == null ? WalletContract.Trxs.buildCategoryTagFilterUri(WalletContract.Trxs.CONTENT_URI, mTagFilterHolder.toStringArray(), mTagFilterHolder.getCategoryCount())
                    : WalletContract.Trxs.buildCategoryTagFilterUri(dataUri, mTagFilterHolder.toStringArray(), mTagFilterHolder.getCategoryCount());
            dataUri = WalletContract.Trxs.buildCategoryTagFilterUri(uri,new String[]{topic} , 1);
        }

        Uri finalUri = dataUri == null ? WalletContract.Trxs.CONTENT_URI : dataUri;
        String finalSelection = selection;
        // The account is taken from the page arguments only while none is known; once set it
        // persists for later calls.
        if(mCurrentType == null && args != null){
            mCurrentType = args.getString("ACCOUNT");
        }

        if (mCurrentType != null){
            if(!mCurrentType.equals(getString(R.string.account_all))){
                // The account clause is joined with AND onto the time window, or stands alone when
                // there is no window; the all-accounts label adds none. For example an account
                // named 'Main wallet' becomes trx_tags like '%MAIN_WALLET%'.
                selection = finalSelection == null ? "" : finalSelection+" AND ";
                // quotes in the account name are escaped for the SQL literal
                selection += "trx_tags like '%"+mCurrentType.toUpperCase().replaceAll(" ", "_").replace("'", "''")+"%'";
            }
        }

        Cursor trxsCursor = getContentResolver().query(finalUri, projection, selection, null, null);
        double amount = 0d;

        // filterTag joins the holder's tags; isMainFilter is true only when that string is a tag
        // in the TYPE category, and noSubtopic only when it equals SUB_TOPIC_NONE.
        String filterTag = mTagFilterHolder == null ? null : StringsUtil.makeString(mTagFilterHolder.toStringArray());
        TagMetadata.Tag filterObject = mTagMetadata == null ? null : mTagMetadata.getTag(filterTag);
        boolean isMainFilter = filterObject != null && "TYPE".equals(filterObject.getCategory());
        boolean noSubtopic = "SUB_TOPIC_NONE".equals(filterTag);

        if(trxsCursor != null){

            // Column 1 is trx_amount and column 2 trx_tags, in projection order.
            trxsCursor.moveToPosition(-1);
            while (trxsCursor.moveToNext()) {

                if("TOPIC_INCOME".equalsIgnoreCase(topic)){
                    LogUtils.LOGI(TAG, trxsCursor.getString(2) + " - " + trxsCursor.getDouble(1));
                }

                // Rows tagged SUB_TOPIC_NONE are skipped unless the filter is SUB_TOPIC_NONE
                // itself or a TYPE-category tag.
                if(trxsCursor.getString(2).contains("SUB_TOPIC_NONE") && (!noSubtopic && !isMainFilter)){
                    continue;
                }

                // The && terms bind first, so this branch runs when the holder contains
                // TOPIC_EXPENSES or the topic is TOPIC_EXPENSES. It adds only negative amounts,
                // negated: rows of -200, 50 and -30 give 230.
                if(mTagFilterHolder != null && mTagFilterHolder.toStringArray() != null && mTagFilterHolder.contains("TOPIC_EXPENSES") || "TOPIC_EXPENSES".equalsIgnoreCase(topic)){
                    if(trxsCursor.getDouble(1) < 0){
                        amount += trxsCursor.getDouble(1)*-1d;
                    }
                }else if(!TextUtils.isEmpty(topic)){
                    String tags = trxsCursor.getString(2);
                    double cred = trxsCursor.getDouble(1);
                    if(tags.contains(topic)){
                        if(!PrefUtils.shouldShowBalance(this) && cred < 0){
                            cred = 0d;
                        }
                        amount += cred;
                    }
                }else{
                    if(!PrefUtils.shouldShowBalance(this) && trxsCursor.getDouble(1) < 0){
                        amount += 0d;
                    }else{
                        amount += trxsCursor.getDouble(1);
                    }
                }
            }
            trxsCursor.close();
        }

        return amount;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 10;
    }

    /**
     * Lets the user pick the calendar interval. The radio listener is null, so the choice is read
     * from the list's checked position only when OK is pressed.
     */
    public void showIntervalDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(HistoryActivity.this)
                .setTitle(R.string.calendar_interval)
                .setSingleChoiceItems(getResources().getStringArray(R.array.calendar_intervals), PrefUtils.getCalendarInterval(HistoryActivity.this), null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ListView listView = ((AlertDialog) dialog).getListView();
                        int position = listView.getCheckedItemPosition();

                        PrefUtils.setCalendarInterval(HistoryActivity.this, position);
                        // Rebuilds the five period starts and puts new Bundles for the new
                        // interval into mArguments before the pager and tabs are refreshed.
                        initArguments();

                        // Page 3 is the present period for every interval, so the pager jumps back
                        // to it.
                        mSelectedPageIndex = 3;
                        mViewPager.setCurrentItem(mSelectedPageIndex, false);
                        mSlidingTabLayout.updateTabStrip(1);
                        // All five tab strip entries are refreshed so every title shows the new
                        // periods.
                        for(int a = 0; a < 5; a++) {
                            mSlidingTabLayout.refreshTabStrip(a);
                        }
                        mSlidingTabLayout.scrollToTab(mSelectedPageIndex, 0);

                        // Reloads the selected page from its new Bundle with the current tag
                        // filters applied.
                        reloadFromFilters();
                    }
                });

        dialog.show();
    }
}
