/*
 * Hosts the nutrition search screen. It lays out a collapsing toolbar with a back arrow that
 * finishes the activity and uses one asset font for both toolbar title states. Every setTitle call
 * is also sent to the collapsing toolbar, which is how the fragment's search term reaches the
 * header. The search menu item hands over to SearchActivity and closes this screen, and the
 * fragment callbacks are left empty.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.peldedex.android.med.R;
import com.peldedex.android.med.util.AnalyticsHelper;

/**
 * Activity that wraps {@link com.peldedex.android.med.ui.NutritionsFragment}.
 */
public class NutritionsActivity extends BaseActivity implements NutritionsFragment.Callbacks {
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before getToolbar and findViewById below, which look up views
		// inside it.
		setContentView(R.layout.activity_nutritions);

		Toolbar toolbar = getToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		Typeface tp = Typeface.createFromAsset(getResources().getAssets(), "fonts/circular_book.ttf");
		CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
		collapsingToolbar.setCollapsedTitleTypeface(tp);
		collapsingToolbar.setExpandedTitleTypeface(tp);

		AnalyticsHelper.sendScreenView("Nutritions");
		ViewCompat.setTransitionName(findViewById(R.id.appbar), getString(R.string.nutritions_timestamp_transition_name));
		// Passing zero for both animations suppresses the window animation when this activity
		// opens.
		overridePendingTransition(0, 0);
	}

    /**
     * The plain activity title alone would not show in the collapsing header, so the same text is
     * set there too; it runs with the screen name on resume and with the current search term after
     * each fragment load.
     */
    @Override
    public void setTitle(CharSequence title){
	super.setTitle(title);
	((CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout)).setTitle(title);
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		enableDisableSwipeRefresh(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resets the header to the screen name each time the activity returns to the foreground,
		// until the fragment's next load replaces it with the search term.
		setTitle(getString(R.string.nutritions));
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.nutritions, menu);
		configureStandardMenuItems(menu);
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		switch(id){
		case R.id.menu_search:
			AnalyticsHelper.sendEvent("Nutritions", "launchsearch", "");
			Intent intent = new Intent(this, SearchActivity.class);
			// The state_type extra of 5 goes to SearchActivity, and this screen then finishes, so
			// going back from search does not return here.
			intent.putExtra("state_type", 5);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onFragmentAttached(NutritionsFragment frag) {

	}

	@Override
	public void onFragmentViewCreated(Fragment frag) {

	}
}
