/*
 * Hosts the pills screen, with a back arrow that finishes the activity and a search menu item. It
 * records the Service filter and integer type from its launching intent. Searching opens
 * SearchActivity with state_type 3, plus that filter when one was passed, and unlike the nutrition
 * screen it stays open underneath. The fragment callbacks are empty.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.util.AnalyticsHelper;

/**
 * Activity that wraps {@link com.peldedex.android.med.ui.PillsFragment}.
 */
public class PillsActivity extends BaseActivity implements PillsFragment.Callbacks {
	
	private Service mFilter;
	private int mType;
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pills);

		Toolbar toolbar = getToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		AnalyticsHelper.sendScreenView("Pills");
		mFilter = (Service) getIntent().getParcelableExtra("STATE_FILTER");
		// A missing type extra yields -1.
		mType = getIntent().getIntExtra("type", -1);
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
			AnalyticsHelper.sendEvent("Pills", "launchsearch", "");
			Intent intent = new Intent(this, SearchActivity.class);
			// The filter is forwarded only when the launching intent carried one; otherwise
			// SearchActivity receives no state_filter extra at all.
			if (mFilter != null) intent.putExtra("state_filter", mFilter);
			intent.putExtra("state_type", 3);
			startActivity(intent);
			// This screen is not finished, so going back from search returns here.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onFragmentAttached(PillsFragment frag) {

	}

	@Override
	public void onFragmentViewCreated(Fragment frag) {

	}
}
