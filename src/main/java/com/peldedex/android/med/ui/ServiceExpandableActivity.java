/*
 * Hosts the expandable service list: it adds ServiceExpandableFragment under the tag "tags list
 * view" and serves as that fragment's callback target for item clicks, pinned-dialog dismissals
 * and provider creation. A floating button opens the service manage screen with request code 0,
 * and clicking a child item opens that service's URI with request code 1. A returned result for
 * either code makes the fragment reload tag metadata at the returned "pos". The provider
 * onItemClicked reads is set only by getExpandableDataProvider.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.View;

import com.peldedex.android.med.R;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.AbstractAddRemoveExpandableDataProvider;
import com.peldedex.android.med.provider.ServiceAddRemoveExpandableDataProvider;
import com.peldedex.android.med.provider.TagsDataProvider;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.LogUtils;

public class ServiceExpandableActivity extends BaseActivity
        implements ServiceExpandableFragment.Callbacks,
        ItemPinnedMessageDialogFragment.EventListener {

    private static final String TAG = LogUtils.makeLogTag(ServiceExpandableActivity.class);
    private TagsDataProvider mDataProvider;
    private ServiceAddRemoveExpandableDataProvider mExpandableDataProvider;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_tag_list);
        getToolbar();
        AnalyticsHelper.sendScreenView("Tags");

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it under the same tag, so it is never added twice.
        if (savedState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ServiceExpandableFragment(), "tags list view")
                    .commit();
        }

        mFabButton = (FloatingActionButton) findViewById(R.id.fab);

        if(mFabButton != null) {
            mFabButton.setVisibility(View.VISIBLE);
            mFabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent manageIntent = new Intent(
                            ServiceExpandableActivity.this,
                            ServiceManageActivity.class);
                    manageIntent.putExtra("title", getString(R.string.title_section_manage));
                    manageIntent.putExtra("category", "SERVICE");

                    startActivityForResult(manageIntent, 0);
                }
            });
        }
        // Passing zero for both animations shows this screen without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        enableDisableSwipeRefresh(false);
        registerHideableHeaderView(mFabButton);
    }

    @Override
    public void onStart() {
        super.onStart();
        String tagsTitle = getIntent().getStringExtra("tags_name");
        if (!TextUtils.isEmpty(tagsTitle)) {
            setTitle(tagsTitle);
        }
    }
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, DashboardActivity.class));
        super.onBackPressed();
    }
    @Override
    protected int getSelfNavDrawerItem() {
        // The highlighted drawer item comes from the "tags_id" extra, falling back to 5.
        return getIntent().getIntExtra("tags_id", 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            int position = data.getIntExtra("pos", -1);
            ServiceExpandableFragment f = (ServiceExpandableFragment) getFragmentManager()
                    .findFragmentByTag("tags list view");
            switch (requestCode) {
                case 0:
                    f.reloadTagMetadata(position);
                    break;
                case 1:
                    f.reloadTagMetadata(position);
                    break;
            }
        }
    }
    /**
     * The child is looked up in the provider last built by getExpandableDataProvider, then its
     * service URI is opened with request code 1 so the list reloads on return.
     */
    public void onItemClicked(int groupPosition, int childPosition) {
        ServiceMetadata.Service item = mExpandableDataProvider.getServiceItem(groupPosition, childPosition).getService();

        AnalyticsHelper.sendEvent(item.getName(),
                "selectservice", AccountUtils.getUserPhone(this));
        Uri uri = WalletContract.Services.buildServiceUri(this, item.getId());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onNotifyItemPinnedDialogDismissed(int position, boolean pinned) {
        ServiceExpandableFragment f = (ServiceExpandableFragment) getFragmentManager()
                .findFragmentByTag("tags list view");
        if (mDataProvider != null) {
            mDataProvider.getItem(position).setPinned(pinned);
        }
        f.notifyItemChanged(position);
    }
    /**
     * Each call builds a new provider from the given metadata and the "tags_type" extra, and it
     * replaces the one onItemClicked uses.
     */
    public AbstractAddRemoveExpandableDataProvider getExpandableDataProvider(
            TagMetadata tagMetadata, ServiceMetadata serviceMetadata) {
        mExpandableDataProvider = new ServiceAddRemoveExpandableDataProvider(this, tagMetadata, serviceMetadata, getIntent().getStringExtra("tags_type"));
        return mExpandableDataProvider;
    }

    @Override
    public void onFragmentViewCreated(Fragment fragment) {

    }
}
