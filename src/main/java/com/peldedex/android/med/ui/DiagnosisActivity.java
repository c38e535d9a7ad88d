/*
 * Shows the diagnosis screen. onCreate sets the layout, makes the toolbar's navigation icon finish
 * the activity, applies one asset font to the collapsed and expanded toolbar titles, logs a screen
 * view and names the app bar for a shared-element transition. Swipe-to-refresh is switched off
 * once creation finishes, and the back key closes the screen as the navigation icon does.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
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
 * A subclass of {@link BaseActivity} showing the diagnosis screen.
 */
public class DiagnosisActivity extends BaseActivity implements DiagnosisFragment.Callbacks {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // createFromAsset throws when the file is missing, so this path must match a font bundled
        // under assets.
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/circular_book.ttf");
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setCollapsedTitleTypeface(typeface);
        collapsingToolbarLayout.setExpandedTitleTypeface(typeface);

        AnalyticsHelper.sendScreenView("Diagnosis");
        // The name comes from a string resource so a shared-element transition can pair this app
        // bar with a view that carries the same name.
        ViewCompat.setTransitionName(findViewById(R.id.appbar), getString(R.string.card_transition_name));
        // Passing 0 for both animations suppresses the default window animation for this switch.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after super.onPostCreate, so it applies once the base activity's post-create
        // setup has run.
        enableDisableSwipeRefresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Calls finish directly instead of super, matching the toolbar navigation click.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_diagnosis, menu);
        // Runs after inflation so that the diagnosis menu's items already exist when the shared
        // configuration is applied.
        configureStandardMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // the refresh item is consumed without further action
        if (menuItemId == R.id.diagnosis_menu_item_refresh) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both fragment callbacks are required by DiagnosisFragment.Callbacks but need no action here.
     */
    @Override
    public void onFragmentAttached(DiagnosisFragment fragment) {
    }

    @Override
    public void onFragmentViewCreated(Fragment fragment) {
    }
}
