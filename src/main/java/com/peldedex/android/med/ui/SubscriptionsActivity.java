/*
 * Hosts a subscriptions list whose behaviour depends on the intent's int extra "type". For types 0
 * and 1 it shows a header with the summed last value of the loaded subscriptions, enables
 * pull-to-refresh, and makes the proceed button press the service-provider filter button. For any
 * other type the proceed button presses the "all" filter button instead. The toolbar arrow and
 * back both go through done(), which opens DashboardActivity first for type 1. The search menu
 * item opens SearchActivity and forwards the current filter.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Subscription;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.CurrencyUtils;
import com.peldedex.android.med.util.SubscriptionsHelper;

import java.util.List;

public class SubscriptionsActivity extends BaseActivity implements SubscriptionsFragment.Callbacks {

    private View mTxtHeaderLayout;
    private TextView mTxtHeader, mTextHeaderCurrency;
    private ImageView mImgHeader;
    /**
     * Parcel from the "STATE_FILTER" extra, which may be null; it is forwarded to the search
     * screen only when present.
     */
    private Service mFilter;
    private Button mProceedButton;
    /**
     * -1 when the intent has no "type" extra, which falls into the default branches below.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        final Toolbar toolbar = getToolbar();

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                done();
            }
        });
        AnalyticsHelper.sendScreenView("Subscriptions");
        mFilter = getIntent().getParcelableExtra("STATE_FILTER");
        mType = getIntent().getIntExtra("type", -1);
        mProceedButton = (Button) findViewById(R.id.btnProceed);
        // If the layout has no proceed button, no header views are looked up and mTxtHeaderLayout
        // stays null, which onSubscriptionsLoaded checks for.
        if (mProceedButton != null) {
            switch (mType) {
                case 0:
                case 1:
                    View v = findViewById(R.id.layoutHeader);
                    v.setVisibility(View.VISIBLE);
                    mTxtHeaderLayout = v.findViewById(R.id.layoutTextHeader);
                    mImgHeader = (ImageView) v.findViewById(R.id.headerImg);
                    // Shares the transition name with the symptoms header image, so a
                    // shared-element transition can pair the two avatars.
                    ViewCompat.setTransitionName(mImgHeader, getString(R.string.transition_avatar));
                    mTxtHeader = (TextView) mTxtHeaderLayout.findViewById(R.id.txtHeader);
                    mTextHeaderCurrency = (TextView) mTxtHeaderLayout.findViewById(R.id.txtHeaderCurrency);
                    mProceedButton.setText(R.string.btnProceedNow);
                    mProceedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The filter button is looked up at click time and clicked
                            // programmatically, so the proceed button runs that button's own
                            // handler.
                            findViewById(R.id.btnFilterServiceProvider).performClick();
                        }
                    });
                    break;
                default:
                    mProceedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            findViewById(R.id.btnFilterAll).performClick();
                        }
                    });
                    break;
            }
        }
        // Make sure we have no animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Pull-to-refresh is available only for the two header types.
        enableDisableSwipeRefresh(mType == 0 || mType == 1);
    }

    /**
     * Pull-to-refresh asks the balance of every subscription off the main thread; the list follows
     * the provider's change.
     */
    @Override
    protected void requestDataRefresh() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The sync runs on a background thread; onPostExecute runs on the main thread and
                // hides the refresh spinner whether or not anything changed.
                new SubscriptionsHelper(SubscriptionsActivity.this).sync();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                setRefreshing(false);
            }
        }.execute();
    }

    @Override
    public void onFragmentAttached(SubscriptionsFragment fragment) {

    }

    @Override
    public void onFragmentViewCreated(Fragment fragment) {

    }

    @Override
    public void onSubscriptionsLoaded(List<Subscription> subscriptions) {
        switch (mType) {
            case 0:
            case 1:
                if (mTxtHeaderLayout != null) {
                    // An empty list hides both the total and, below, the proceed button, leaving
                    // nothing to proceed with.
                    mTxtHeaderLayout.setVisibility(subscriptions.isEmpty() ? View.GONE : View.VISIBLE);
                    // Sums each subscription's last field, e.g. values 150.0 and 250.5 give 400.5,
                    // which is then formatted with the fixed "KES" code.
                    double total = 0.0;
                    for (Subscription e : subscriptions)
                        total += e.last;
                    mTxtHeader.setText(CurrencyUtils.convertToText(total, "KES", false, true, true));
                    mTextHeaderCurrency.setText("KES");
                }
                if (mProceedButton != null)
                    mProceedButton.setVisibility(subscriptions.isEmpty() ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        done();
    }

    private void done() {
        // For type 1 the dashboard is started before finishing, so leaving opens it; other types
        // just finish and return to the previous screen.
        if (getIntent().getIntExtra("type", -1) == 1)
            startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    @Override
    protected int getSelfNavDrawerItem() {
        // Only type 1 marks drawer item 17 as the current one; other types mark none (-1).
        return getIntent().getIntExtra("type", -1) == 1 ? 17 : -1;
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
            AnalyticsHelper.sendEvent("Subscriptions", "launchsearch", "");
            final Intent intent = new Intent(this, SearchActivity.class);
            // The cast picks the Parcelable overload of putExtra.
            if (mFilter != null)
                intent.putExtra("state_filter", (Parcelable) mFilter);
            intent.putExtra("state_type", 3);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
