/*
 * Shows the symptoms screen under a collapsing toolbar styled with a font from the app's assets,
 * and gives its header image the shared avatar transition name. Pull-to-refresh is turned off, and
 * both the toolbar arrow and back simply finish the activity. The search menu item is consumed
 * without opening anything.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.peldedex.android.med.R;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.Android;

public class SymptomsActivity extends BaseActivity implements SymptomsFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symptoms);

        // setNavigationBarColor exists only from API level 21, so the call is made only when
        // Android.isAPI(21) holds.
        if (Android.isAPI(21))
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.dds_theme_color_primary_dark));

        final Toolbar toolbar = getToolbar();

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The font is read from the assets on each onCreate and applied to both the collapsed and
        // expanded title.
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/circular_book.ttf");
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbarLayout);
        collapsingToolbarLayout.setCollapsedTitleTypeface(font);
        collapsingToolbarLayout.setExpandedTitleTypeface(font);
        AnalyticsHelper.sendScreenView("Symptoms");
        ViewCompat.setTransitionName(findViewById(R.id.imgSymptomsHeader), getString(R.string.transition_avatar));
        // Make sure we have no animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This screen never offers pull-to-refresh.
        enableDisableSwipeRefresh(false);
    }

    @Override
    public void onFragmentAttached(SymptomsFragment fragment) {

    }

    @Override
    public void onFragmentViewCreated(Fragment fragment) {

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

        getMenuInflater().inflate(R.menu.services, menu);
        configureStandardMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            // Consumed so the base class does not handle the search item; no search is launched
            // from here.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
