/*
 * Hosts the doctors list screen, whose contents come from its layout, under a collapsing toolbar
 * whose collapsed and expanded titles use a bundled book font. Creation also reports a "Doctors"
 * screen view, names the container for a shared transition and suppresses the default entry
 * animation. Swipe-to-refresh is turned off once the base activity has finished creating. The
 * search item opens SearchActivity and closes this screen.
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

public class DoctorsActivity extends BaseActivity
        implements DoctorsFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctors);
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // set a custom font for this screen
        Typeface bookFont =
                Typeface.createFromAsset(getResources().getAssets(), "fonts/circular_book.ttf");
        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setCollapsedTitleTypeface(bookFont);
        collapsingToolbar.setExpandedTitleTypeface(bookFont);
        AnalyticsHelper.sendScreenView("Doctors");
        ViewCompat.setTransitionName(findViewById(R.id.doctors_container),
                getString(R.string.transition_doctors));
        overridePendingTransition(0, 0);
    }

    /**
     * Part of making the title font match the collapsing toolbar font styling; see also onCreate
     */
    @Override
    public void setTitle(CharSequence title) {
        // The title is also pushed into the collapsing toolbar, because that layout draws its own
        // title rather than the action bar's.
        super.setTitle(title);
        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Done in onPostCreate so it runs after the base activity's own post-create setup.
        enableDisableSwipeRefresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied on every resume, which routes it through the setTitle override
        // into the collapsing toolbar.
        setTitle(getString(R.string.title_doctors));
    }

    @Override
    public void onFragmentAttached(DoctorsFragment fragment) {

    }

    @Override
    public void onFragmentViewCreated(Fragment fragment) {

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_doctors, menu);
        configureStandardMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_doctors_search) {
            final String action = "launchsearch";
            final String label = "";
            AnalyticsHelper.sendEvent("Doctors", action, label);
            Intent searchIntent = new Intent(this, SearchActivity.class);
            // SearchActivity is told which search mode to open through "state_type" 4. This screen
            // then finishes, so Back from search does not return here.
            searchIntent.putExtra("state_type", 4);
            startActivity(searchIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
