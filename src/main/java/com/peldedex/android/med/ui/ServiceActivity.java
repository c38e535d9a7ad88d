/*
 * Hosts a ServiceFragment in R.id.main_content and drives it with a Service filter. onCreate takes
 * the filter from saved state or from the launching intent, and onPostCreate finds the fragment
 * and, on a fresh start, reloads it from the intent arguments. Later refresh requests go through
 * requestDataRefresh to reloadFromFilters, which sends only the current filter under
 * "STATE_FILTER". When an asset is picked in the fragment, ServiceDetailActivity opens with the
 * filter and that asset. The create button opens ServiceManageActivity, and toolbar items open a
 * search screen or a filter popup.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Asset;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.LogUtils;

/**
 * Receives fragment callbacks through ServiceFragment.Callbacks and popup clicks through
 * PopupMenu.OnMenuItemClickListener.
 */
public class ServiceActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener,
        ServiceFragment.Callbacks {

    private static final String TAG = LogUtils.makeLogTag(ServiceActivity.class);

    private CoordinatorLayout mCoordinatorLayout;

    // the mode that we're running in
    private int mMode = 0;

    // we are showing services for this filter:
    private Service mFilter = null;

    // the filter we had before
    private Service mFilterToRestore = null;

    // our fragment
    private ServiceFragment mServiceFrag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_back_inverse);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        AnalyticsHelper.sendScreenView("Service");

        // we don't want Activity transitions
        overridePendingTransition(0, 0);

        // On recreation both the filter and the filter to restore come from the single saved
        // "STATE_FILTER" value; on a fresh start they are read from two different argument keys,
        // so they can differ.
        if (savedInstanceState != null) {
            // we are restoring from a previous state
            mFilterToRestore = mFilter = (Service) savedInstanceState.getParcelable("STATE_FILTER");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // The intent is turned into a fragment-style argument Bundle by the base class
                // helper, the same conversion onPostCreate uses to reload the fragment.
                Bundle args = intentToFragmentArguments(intent);
                mFilterToRestore = (Service) args.getParcelable("com.peldedex.android.med.extra.FILTER_TAG");
                mFilter = (Service) args.getParcelable("STATE_FILTER");
            }
        }

        // The same mode check in onCreateOptionsMenu decides which toolbar items remain.
        if (mMode == 0) {
            setTitle("");
        }

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.myCoordinatorLayout);

        // The create button is hidden only when a filter is set and its number is non-zero; with
        // no filter, or a filter whose number is 0L, it stays visible.
        mFabButton = findViewById(R.id.create_button);
        if (mFabButton != null) {
            mFabButton.setVisibility(mFilter != null && mFilter.number != 0L ? View.GONE : View.VISIBLE);
            mFabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent iIntent = new Intent(ServiceActivity.this, ServiceManageActivity.class);
                    iIntent.putExtra("title", getString(R.string.create_reservation));
                    iIntent.putExtra("category", "SERVICE");
                    // Request code 0; the result arrives in onActivityResult, which only passes it
                    // to the base class.
                    startActivityForResult(iIntent, 0);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the fragment's top clearance and the progress bar offset are set
        // again every time the screen returns.
        updateFragContentTopClearance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCoordinatorLayout == null) {
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the filter is saved; the filter to restore is rebuilt from this same value in
        // onCreate.
        outState.putParcelable("STATE_FILTER", mFilter);
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // Until onPostCreate has found the fragment, the base class answers; after that, the
        // fragment's list decides whether a pull gesture scrolls it or starts a refresh.
        if (mServiceFrag != null) {
            return mServiceFrag.canRecyclerViewScrollUp();
        }
        return super.canSwipeRefreshChildScrollUp();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Looked up here, after onCreate has inflated the layout that contains R.id.main_content.
        mServiceFrag =
                (ServiceFragment) getFragmentManager().findFragmentById(R.id.main_content);
        // Reloading from the intent happens only on a fresh start; on recreation this step is
        // skipped.
        if (mServiceFrag != null && savedInstanceState == null) {
            // reload the fragment through arguments
            Bundle args = intentToFragmentArguments(getIntent());
            mServiceFrag.reloadFromArguments(args);
        }

        // Swipe refresh is enabled on this screen, so refresh requests can reach
        // requestDataRefresh.
        enableDisableSwipeRefresh(true);
    }

    @Override
    protected void requestDataRefresh() {
        reloadFromFilters();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAssetSelected(Asset asset, View clickedView) {
        // The event category is the filter name, or "Service" with no filter; the label joins the
        // user's phone and the asset name with " | ".
        AnalyticsHelper.sendEvent(mFilter == null ? "Service" : mFilter.name, "selectasset",
                AccountUtils.getUserPhone(this) + " | " + asset.name);
        // start the detailed asset view activity
        Intent intent = new Intent(ServiceActivity.this, ServiceDetailActivity.class);
        // These two keys are the ones ServiceDetailActivity reads in onCreate and saves again in
        // its own state.
        intent.putExtra("STATE_FILTER", mFilter);
        intent.putExtra("STATE_ASSET", asset);
        getLUtils().startActivityWithTransition(intent, clickedView,
                getString(R.string.transition_service));
    }

    /**
     * Looks the fragment up again instead of relying on the cached reference, so it works even if
     * that reference is still null.
     */
    private void updateFragContentTopClearance() {
        ServiceFragment frag =
                (ServiceFragment) getFragmentManager().findFragmentById(R.id.main_content);

        int listViewPadding = getResources().getDimensionPixelSize(
                R.dimen.list_view_default_padding_top);

        // The progress bar offset is 0 and nothing is added to the padding, so the clearance is
        // just the default list padding dimension.
        setProgressBarTopWhenActionBarShown(0);

        if (frag != null) {
            frag.setContentTopClearance(listViewPadding + 0);
        }
    }

    @Override
    public void onFragmentDetached(ServiceFragment fragId) {}

    @Override
    public void onFragmentAttached(ServiceFragment fragId) {}

    @Override
    public void onFragmentViewCreated(Fragment fragId) {}

    /**
     * Builds a new Bundle holding only the current filter, so no other intent extras are passed;
     * the fragment reloads from it and then animates the reload.
     */
    private void reloadFromFilters() {
        ServiceFragment frag = (ServiceFragment) getFragmentManager().
                findFragmentById(R.id.main_content);
        // Without a fragment there is nothing to reload, so an error is logged and the refresh is
        // dropped.
        if (frag == null) {
            LogUtils.LOGE(TAG, "POS fragment not found! Can't reload from filters.");
            return;
        }

        Bundle args = new Bundle();
        args.putParcelable("STATE_FILTER", mFilter);
        frag.reloadFromArguments(args);
        frag.animateReload();
    }

    @Override
    public void onTagMetadataLoaded(TagMetadata data) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_home, menu);

        // Each icon is mutated before tinting so that the white filter applies to this menu's
        // drawable alone, not to other users of the same resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // In any mode other than 0, search, settings and filter are removed and the standard items
        // are not configured.
        if (mMode != 0) {
            menu.removeItem(R.id.menu_search);
            menu.removeItem(R.id.menu_gosetting);
            menu.removeItem(R.id.menu_filter);
        } else {
            configureStandardMenuItems(menu);
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The filter is passed under the lowercase key "state_filter" only when one is set,
            // together with a fixed type of 1.
            case R.id.menu_search: {
                AnalyticsHelper.sendEvent("Service", "launchsearch", "");
                Intent intent = new Intent(ServiceActivity.this, SearchActivity.class);
                if (mFilter != null) {
                    intent.putExtra("state_filter", mFilter);
                }
                intent.putExtra("state_type", 1);
                startActivity(intent);
                return true;
            }
            // filter menu item
            case R.id.menu_filter: {
                AnalyticsHelper.sendEvent("Service", "launchfilter", "");
                // The popup is anchored to the view of the filter item in the toolbar.
                View menuItemView = findViewById(R.id.menu_filter);
                PopupMenu popup = new PopupMenu(ServiceActivity.this, menuItemView);
                popup.getMenuInflater().inflate(R.menu.main_home_filter, popup.getMenu());
                // Items chosen in the popup reach onMenuItemClick, which returns false for every
                // item.
                popup.setOnMenuItemClickListener(ServiceActivity.this);
                popup.show();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
