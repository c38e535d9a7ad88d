/*
 * Full-screen search screen that takes an optional filter and a type from the launching intent,
 * and on submit hands the query to a list activity chosen by that type. onCreate builds the views,
 * maps a Service filter's comma-separated tags through the "TYPE" tag names into a checkable list,
 * and restores any incoming query. Text changes update mQuery through searchFor. Submit calls
 * search, which starts the target activity with the query and finishes this one. On Lollipop and
 * later, entry and exit use a circular reveal, and exiting finishes only once the reveal ends. The
 * loader callbacks build a cursor query only when the bundle's filter is a Service.
 */
package com.peldedex.android.med.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.adapter.CheckableAdapter;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.TagsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String TAG = LogUtils.makeLogTag("SearchActivity");

    private SearchView mSearchView;
    private CheckableAdapter mResultsAdapter;
    private ListView mSearchResults;

    private String mQuery = "";
    /**
     * Taken from the "state_filter" extra. Only a Service yields tag titles, and it is forwarded
     * as "STATE_FILTER" for types 1 and 2.
     */
    private Parcelable mFilter;
    /**
     * Maps a tag key to the title shown in the list.
     */
    private Map<String, String> mTypeTags;
    /**
     * Defaults to -1 when the extra is absent. search starts an activity only for 1, 2, 4 or 5.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View setup
        setContentView(R.layout.activity_search);
        mSearchView = (SearchView) findViewById(R.id.search_view);
        setupSearchView();

        mSearchResults = (ListView) findViewById(R.id.search_results);
        mSearchResults.setOnItemClickListener(this);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFilter = getIntent().getParcelableExtra("state_filter");
        mType = getIntent().getIntExtra("state_type", -1);
        mTypeTags = new TagsHelper(this).getTagNames("TYPE");
        // Only a Service filter with a non-empty tags string produces a list.
        if ((mFilter != null) && (mFilter instanceof Service)) {
            Service service = (Service) mFilter;
            if (!TextUtils.isEmpty(service.tagsString)) {
                // Tags are split on commas without trimming. For example, "a,b,x" with keys a and
                // b gives two titles and a visible list. If no tag matches, the adapter is still
                // set but the list is hidden.
                String tags[] = service.tagsString.split(",");
                List<String> titles = new ArrayList<>();
                for (String tag : tags
                        ) {
                    if (mTypeTags.containsKey(tag)) {
                        titles.add(mTypeTags.get(tag));
                        LogUtils.LOGD(TAG, mTypeTags.get(tag));
                    }
                }
                mResultsAdapter = new CheckableAdapter(this, titles);
                mSearchResults.setAdapter(mResultsAdapter);
                mSearchResults.setVisibility(titles.size() > 0 ? View.VISIBLE : View.GONE);
            }
        }

        // A missing query becomes "" so mQuery and the SearchView never hold null.
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        if (query == null) {
            query = "";
        }
        mQuery = query;
        if (mSearchView != null) {
            mSearchView.setQuery(query, false);
        }

        // The circular reveal API exists only from Lollipop, so older devices show the screen
        // without the entry animation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            doEnterAnim();
        }

        // Turns off the window transition, so only the custom reveal is seen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Delivers a new query to a running instance; empty queries are ignored.
        if (intent.hasExtra(SearchManager.QUERY)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (!TextUtils.isEmpty(query)) {
                searchFor(query);
                mSearchView.setQuery(query, false);
            }
        }
    }

    private void setupSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Expanded rather than iconified, so the text field shows at once.
        mSearchView.setIconified(false);
        mSearchView.setQueryHint(getString(R.string.search_hint));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchView.clearFocus();
                // Stays null when onCreate built no tag list.
                List<String> selected = null;
                if (mResultsAdapter != null) {
                    selected = mResultsAdapter.getSelectedItems();
                }
                search(query, selected);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchFor(newText);
                return true;
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false leaves clearing the text to the SearchView itself.
                dismiss(null);
                // let the SearchView handle clearing its own text
                return false;
            }
        });
        // Set the initial query if there is one
        if (!TextUtils.isEmpty(mQuery)) {
            mSearchView.setQuery(mQuery, false);
        }
    }

    private void search(String query, List<String> selectedTags) {
        Intent searchIntent = null;
        // Picks the target screen by type. For example, type 2 opens ServicesActivity with both
        // the filter and the query. Type -1 matches no case, so nothing starts and this screen
        // stays open.
        switch (mType) {
            case 1:
                searchIntent = new Intent(this, ServiceActivity.class);
                searchIntent.putExtra("STATE_FILTER", mFilter);
                break;
            case 2:
                searchIntent = new Intent(this, ServicesActivity.class);
                searchIntent.putExtra("STATE_FILTER", mFilter);
                break;
            case 4:
                searchIntent = new Intent(this, DoctorsActivity.class);
                break;
            case 5:
                searchIntent = new Intent(this, NutritionsActivity.class);
                break;
        }
        if (searchIntent != null) {
            searchIntent.putExtra("STATE_SEARCH", query);
            startActivity(searchIntent);
            // Finishing means Back from the results does not return to this screen.
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onBackPressed() {
        // Back goes through dismiss, so the exit reveal plays before the activity closes.
        dismiss(null);
    }

    public void dismiss(View view) {
        // On Lollipop+ the exit animation finishes the Activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            doExitAnim();
        }
        else ActivityCompat.finishAfterTransition(this);
    }

    /**
     * Call only on API 21 or later; onCreate checks this.
     */
    @TargetApi(21)
    private void doEnterAnim() {
        // Fade in the background scrim.
        View bg = findViewById(R.id.search_background);
        bg.animate()
                .alpha(1f)
                .setDuration(500L)
                .setInterpolator(AnimationUtils.loadInterpolator(this,
                        android.R.interpolator.fast_out_slow_in))
                .start();

        final View searchPanel = findViewById(R.id.search_panel);
        if (searchPanel != null) {
            // The pre-draw listener waits until layout has given sizes. It removes itself first so
            // the reveal runs once.
            searchPanel.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            searchPanel.getViewTreeObserver().removeOnPreDrawListener(this);
                            ViewGroup parent = (ViewGroup) searchPanel.getParent();
                            // The radius is the parent's diagonal, so a circle grown from the
                            // panel's top-right corner covers the whole parent. For example,
                            // 1080x1920 gives 2202.
                            int searchCircleSize = (int) Math.hypot(parent.getWidth(), parent.getHeight());

                            // Animate the reveal.
                            Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                                    searchPanel,
                                    searchPanel.getRight(),
                                    searchPanel.getTop(),
                                    0,
                                    searchCircleSize);
                            revealAnimator.setDuration(250L);
                            revealAnimator.setInterpolator(
                                    AnimationUtils.loadInterpolator(SearchActivity.this,
                                            android.R.interpolator.fast_out_slow_in));
                            revealAnimator.start();

                            // Returning false skips this frame, so the panel is not drawn fully
                            // before the reveal starts.
                            return false;
                        }
                    });
        }
    }

    @TargetApi(21)
    private void doExitAnim() {
        final View searchPanel = findViewById(R.id.search_panel);
        // Shrinks from the panel's own diagonal to 0 at its top-right corner.
        int searchPanelSize = (int) Math.hypot(searchPanel.getWidth(), searchPanel.getHeight());
        Animator revealAnimator = ViewAnimationUtils.createCircularReveal(searchPanel, searchPanel.getRight(), searchPanel.getTop(), searchPanelSize, 0);
        revealAnimator.setDuration(200L);
        revealAnimator.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.interpolator.fast_out_slow_in));
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden at the end so the panel does not reappear at full size before the
                // activity closes.
                searchPanel.setVisibility(View.INVISIBLE);
                ActivityCompat.finishAfterTransition(SearchActivity.this);
            }
        });
        revealAnimator.start();
    }

    /**
     * Turns null into "" and records the text in mQuery, which onCreate also uses. The bundle uses
     * the same keys that onCreateLoader reads. The analytics label is empty, so the query text is
     * not sent.
     */
    private void searchFor(String query) {
        AnalyticsHelper.sendEvent("Search", "Search", "");
        final Bundle data = new Bundle(1);
        if (query == null) {
            query = "";
        }
        data.putString("query", query);
        data.putParcelable("state_filter", mFilter);
        mQuery = query;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, turns off the system exit transition as well.
        if (isFinishing()) {
            overridePendingTransition(0, 0);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up action is consumed without doing anything.
        if (item.getItemId() == R.id.action_up) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A loader is built only for a Service filter. The selection arguments are the query text
        // and the service's tag, with a null selection string; any other filter returns null.
        if (args.getParcelable("state_filter") instanceof Service) {
            String searchString = args.getString("query");
            final String selectionParams[];
            if (args.getParcelable("state_filter") != null) {
                selectionParams = new String[]{searchString, ((Service) args.getParcelable("state_filter")).tag};
            } else {
                selectionParams = new String[]{searchString, ""};
            }
            return new CursorLoader(this, WalletContract.SearchServicesTrxs.CONTENT_URI,
                    SearchServiceTrxsQuery.PROJECTION, null, selectionParams, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The list is shown only when the cursor has at least one row.
        if ((data != null) && (data.getCount() > 0)) {
            data.moveToFirst();
            data.getString(4);
        }
        mSearchResults.setVisibility((data != null) && (data.getCount() > 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Holds the projection passed to the CursorLoader.
     */
    private interface SearchServiceTrxsQuery {
        String[] PROJECTION = WalletContract.SearchServicesTrxs.DEFAULT_PROJECTION;
    }
}
