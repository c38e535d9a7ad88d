/*
 * Shows one Asset of a Service in a ServiceDetailFragment, with a title, a floating action menu
 * and a toolbar menu. onCreate takes the service and asset from saved state or from the
 * "STATE_FILTER" and "STATE_ASSET" extras that ServiceActivity puts on its intent, and shows the
 * asset name as the title. onPostCreate reloads the fragment from the intent arguments on a fresh
 * start. Swipe refresh is disabled here, but requestDataRefresh still routes to reloadFromFilters.
 * Back closes an open floating menu before it leaves the screen.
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
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Asset;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.LogUtils;

/**
 * Receives fragment callbacks through ServiceDetailFragment.Callbacks and popup clicks through
 * PopupMenu.OnMenuItemClickListener.
 */
public class ServiceDetailActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener,
        ServiceDetailFragment.Callbacks {

    private static final String TAG = LogUtils.makeLogTag(ServiceDetailActivity.class);

    private CoordinatorLayout mCoordinatorLayout;

    // the mode that we're running in
    private int mMode = 0;

    // we are showing this asset of this service:
    private Service mService = null;
    /**
     * Read in onCreate and saved in onSaveInstanceState; the title text is taken from its name.
     */
    private Asset mAsset = null;

    // the filter we had before
    private Service mFilterToRestore = null;

    // our fragment
    private ServiceDetailFragment mServiceFrag = null;


    /**
     * Whether this menu is open decides what onBackPressed does.
     */
    private FloatingActionMenu mCommentFabButton;

    /**
     * Created once in onCreate with this activity as its context.
     */
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_detail);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_back_inverse);
        toolbar.setLogo(R.drawable.ic_smartclinicmark_inverse);
        toolbar.setTitle("");
        setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        AnalyticsHelper.sendScreenView("ServiceDetail");

        // we don't want Activity transitions
        overridePendingTransition(0, 0);

        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this);
        }

        // On recreation the service fills both the service and the filter to restore, and the
        // asset is restored under its own key.
        if (savedInstanceState != null) {
            // we are restoring from a previous state
            mFilterToRestore = mService = (Service) savedInstanceState.getParcelable("STATE_FILTER");
            mAsset = (Asset) savedInstanceState.getParcelable("STATE_ASSET");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle args = intentToFragmentArguments(intent);
                // On a fresh start the filter to restore comes from a separate extra, so it can
                // differ from the service shown.
                mFilterToRestore = (Service) args.getParcelable("com.peldedex.android.med.extra.FILTER_TAG");
                mService = (Service) args.getParcelable("STATE_FILTER");
                mAsset = (Asset) args.getParcelable("STATE_ASSET");
            }
        }

        // The title view then shows the asset name, or "?" when the asset or its name is null.
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.myCoordinatorLayout);

        ((TextView) findViewById(R.id.title)).setText(mAsset != null && mAsset.name != null ? mAsset.name : "?");


        mCommentFabButton = (FloatingActionMenu) findViewById(R.id.comment_button);
        // The menu is clickable only while it is open, so a tap on the closed menu triggers no
        // extra click handling.
        mCommentFabButton.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                mCommentFabButton.setClickable(opened);
                // The close listener is set on each opening and removed again when it runs, so it
                // never outlives one open cycle.
                if (opened) {
                    // a click on the opened menu closes it again
                    mCommentFabButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes with animation, then clears the listener and the
                            // clickability, which returns the view to the closed-state setup.
                            mCommentFabButton.close(true);
                            mCommentFabButton.setOnClickListener(null);
                            mCommentFabButton.setClickable(false);
                        }
                    });
                }
            }
        });

        overridePendingTransition(0, 0);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public void onBackPressed() {
        // While the floating menu is open, back only closes it with animation; a second back then
        // goes to the base class.
        if (mCommentFabButton != null && mCommentFabButton.isOpened()) {
            mCommentFabButton.close(true);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The service and the asset are both saved, so after recreation onCreate can rebuild the
        // title and the filter to restore.
        outState.putParcelable("STATE_FILTER", mService);
        outState.putParcelable("STATE_ASSET", mAsset);
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // Before onPostCreate has found the fragment, the base class answers instead of the
        // fragment's list.
        if (mServiceFrag != null) {
            return mServiceFrag.canRecyclerViewScrollUp();
        }
        return super.canSwipeRefreshChildScrollUp();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mServiceFrag =
                (ServiceDetailFragment) getFragmentManager().findFragmentById(R.id.main_content);
        // Reloading from the intent happens only on a fresh start; on recreation this step is
        // skipped.
        if (mServiceFrag != null && savedInstanceState == null) {
            // reload the fragment through arguments
            Bundle args = intentToFragmentArguments(getIntent());
            mServiceFrag.reloadFromArguments(args);
        }


        // Swipe refresh is turned off on this screen.
        enableDisableSwipeRefresh(false);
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
    public void onFragmentDetached(ServiceDetailFragment fragId) {}

    @Override
    public void onFragmentAttached(ServiceDetailFragment fragId) {}

    @Override
    public void onFragmentViewCreated(Fragment fragId) {}

    private void updateFragContentTopClearance() {
        ServiceDetailFragment frag =
                (ServiceDetailFragment) getFragmentManager().findFragmentById(R.id.main_content);

        int listViewPadding = getResources().getDimensionPixelSize(
                R.dimen.list_view_default_padding_top);

        // The progress bar offset is 0 and nothing is added to the padding, so the clearance
        // equals the default list padding.
        setProgressBarTopWhenActionBarShown(0);

        if (frag != null) {
            frag.setContentTopClearance(listViewPadding + 0);
        }
    }

    /**
     * Passes only the service under "STATE_FILTER"; the asset is not added to the reload
     * arguments.
     */
    private void reloadFromFilters() {
        ServiceDetailFragment frag = (ServiceDetailFragment) getFragmentManager().
                findFragmentById(R.id.main_content);
        // Without a fragment the reload is dropped and an error is logged.
        if (frag == null) {
            LogUtils.LOGE(TAG, "POS fragment not found! Can't reload from filters.");
            return;
        }

        Bundle args = new Bundle();
        args.putParcelable("STATE_FILTER", mService);
        frag.reloadFromArguments(args);
        frag.animateReload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Uses its own menu resource but removes the same item ids as the list screen when the
        // mode is not 0.
        getMenuInflater().inflate(R.menu.main_home_detail, menu);

        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // Mutating first keeps the white tint on this menu's drawable alone, not on shared
                // instances of the resource.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }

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
            case R.id.menu_search: {
                AnalyticsHelper.sendEvent("ServiceDetail", "launchsearch", "");
                // Unlike the list screen, search here opens ServicesSearchActivity with no filter
                // or type extras.
                Intent intent = new Intent(ServiceDetailActivity.this, ServicesSearchActivity.class);
                startActivity(intent);
                return true;
            }
            // filter menu item
            case R.id.menu_filter: {
                AnalyticsHelper.sendEvent("ServiceDetail", "launchfilter", "");
                View menuItemView = findViewById(R.id.menu_filter);
                // The popup uses the same filter menu as the list screen, anchored to the filter
                // item's view, and its clicks go to onMenuItemClick, which returns false.
                PopupMenu popup = new PopupMenu(ServiceDetailActivity.this, menuItemView);
                popup.getMenuInflater().inflate(R.menu.main_home_filter, popup.getMenu());
                popup.setOnMenuItemClickListener(ServiceDetailActivity.this);
                popup.show();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
