/*
 * Shows a transaction list driven by a search query and lets the user refine it from a toolbar
 * search box. onCreate reads the query from the launching intent's SearchManager.QUERY extra and
 * adds a TrxsFragment for it, unless the FragmentManager already restored one. onPostCreate then
 * sends that intent through onNewIntent, which rebuilds the search URI and reloads the fragment,
 * the same path a later search intent takes. The options menu installs a SearchView: each text
 * change goes to the fragment, submitting only clears focus, and closing the box finishes the
 * activity. onNewIntent dereferences mTrxsFragment, so onCreate must have set it first.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.ui.debug.actions.ShowFeedbackNotificationAction;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.LogUtils;

public class ServicesSearchActivity extends BaseActivity implements TrxsFragment.Callbacks {
    private static final String TAG = LogUtils.makeLogTag("ServicesSearchActivity");

    /**
     * Found or created in onCreate, then used by onNewIntent and by the search box's text
     * listener.
     */
    TrxsFragment mTrxsFragment = null;
    /**
     * Assigned only in onCreateOptionsMenu, and assigned even when the action view is null.
     */
    SearchView mSearchView = null;

    /**
     * Starts empty rather than null, so the later setQuery and TextUtils.isEmpty checks get a
     * usable string.
     */
    String mQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_trx);

        final Toolbar toolbar = getToolbar();
        toolbar.setTitle(R.string.title_services);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        final FragmentManager fragmentManager = getFragmentManager();
        // After a configuration change the FragmentManager restores the fragment and this lookup
        // finds it, so a second copy is not added; only on a null result is a new one created.
        mTrxsFragment = (TrxsFragment) fragmentManager.findFragmentById(R.id.fragment_trxs);
        final String searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
        // A launch without a query extra searches with the empty string.
        mQuery = searchQuery != null ? searchQuery : "";
        if (mTrxsFragment == null) {
            mTrxsFragment = new TrxsFragment();
            // The search URI is wrapped in an ACTION_VIEW intent so it can be turned into the
            // fragment's argument bundle.
            final Intent intent = new Intent(Intent.ACTION_VIEW, WalletContract.Trxs.buildSearchUri(this, mQuery));
            final Bundle args = intentToFragmentArguments(intent);
            mTrxsFragment.setArguments(args);
            fragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_trxs, mTrxsFragment)
                    .commit();
        }
        if (mSearchView != null) {
            mSearchView.setQuery(mQuery, false);
        }

        // Make sure we have no animation
        overridePendingTransition(0, 0);
    }

    @Override
    public void onTrxSelected(Trx trx, View trxView) {
        // Selection is only recorded for analytics; nothing opens here.
        AnalyticsHelper.sendEvent("Search", "selecttrx", "");
    }

    /**
     * This callback and the next ones are required by TrxsFragment.Callbacks and need no action on
     * this screen.
     */
    @Override
    public void onTrxsLoaded(Cursor trxs) {

    }

    @Override
    public void onServiceMetadataLoaded(ServiceMetadata serviceMetadata) {

    }

    @Override
    public void onTagMetadataLoaded(TagMetadata tagMetadata) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so mTrxsFragment is already set when the launch intent is replayed
        // as a search.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.LOGD(TAG, "ServicesSearchActivity.onNewIntent: " + intent);
        // gets new intent
        setIntent(intent);
        // Unlike onCreate, a missing extra is not replaced with an empty string; null is passed to
        // buildSearchUri as it is.
        final String searchQuery = intent.getStringExtra(SearchManager.QUERY);
        final Intent trxIntent = new Intent(Intent.ACTION_VIEW, WalletContract.Trxs.buildSearchUri(this, searchQuery));
        final Bundle args = intentToFragmentArguments(trxIntent);
        LogUtils.LOGD(TAG, "onNewIntent() now reloading trxs fragment with args: " + args);
        // Reuses the existing fragment with new arguments instead of adding another one.
        mTrxsFragment.reloadFromArguments(args);
        AnalyticsHelper.sendEvent("Search", "search", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.search, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            final SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView =
                    (SearchView) searchItem.getActionView();
            mSearchView = searchView;
            if (searchView == null) {
                LogUtils.LOGW(TAG, "Could not set up search view, view is null.");
            } else {

                // Links the box to this activity's searchable configuration, so submitted searches
                // are routed as defined there.
                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getComponentName()));
                // Expands the box at once instead of showing only the search icon.
                searchView.setIconified(false);
                searchView.setOnQueryTextListener(
                        new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                // user performed a search query
                                searchView.clearFocus();
                                if ("zzznotif".equals(query)) {
                                    // debug query shows a sample feedback notification
                                    new ShowFeedbackNotificationAction().run(ServicesSearchActivity.this,
                                            null);
                                }

                                return true;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                if (mTrxsFragment != null) {
                                    // Each keystroke narrows the list live; a submit does not
                                    // reload the fragment.
                                    mTrxsFragment.requestQueryUpdate(newText);
                                }
                                return true;
                            }
                        });

                searchView.setOnCloseListener(
                        new SearchView.OnCloseListener() {
                            @Override
                            public boolean onClose() {
                                // Closing the search box leaves the screen; returning false lets
                                // SearchView carry on with its default close handling.
                                finish();
                                return false;
                            }
                        });
            }

            // Prefills the box with the launching query; false means the text is shown without
            // being submitted again.
            if (searchView != null && !TextUtils.isEmpty(mQuery)) {
                searchView.setQuery(mQuery, false);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The exit animation is suppressed only when the activity is really leaving, not when
        // another screen merely covers it.
        if (isFinishing()) {
            // Make sure we have no animation
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item's action view handles its own input, so the click is consumed here.
        if (id == R.id.menu_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attach and detach notifications need no tracking here.
     */
    @Override
    public void onFragmentAttached(TrxsFragment fragment) {

    }

    @Override
    public void onFragmentDetached(TrxsFragment fragment) {

    }

    @Override
    public void onFragmentViewCreated(Fragment fragment) {

    }
}
