/*
 * Hosts a ServicesFragment and routes each selected service to the next screen. The selected
 * ServiceMetadata.Service is copied into an io.model.Service so it can travel as the STATE_FILTER
 * extra. DEAL services open a detail screen, services tagged CATEGORY_MAIN open another
 * ServicesActivity filtered by their tag, and all others open ServiceActivity. Both the toolbar
 * navigation button and Back go through done(), which may open the dashboard first.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Asset;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.AnalyticsHelper;
import com.peldedex.android.med.util.ColorUtils;
import com.peldedex.android.med.util.StringsUtil;

public class ServicesActivity extends BaseActivity
        implements ServicesFragment.Callbacks {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_services);

        Toolbar toolbar = getToolbar();
        // The navigation button shows the drawer icon, but it runs done(), the same as Back.
        toolbar.setNavigationIcon(R.drawable.ic_ab_drawer);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

		AnalyticsHelper.sendScreenView("Category");
    }

	@Override
	public void onResume() {
		super.onResume();
    }

	@Override
	public void onBackPressed() {
        done();
	}


	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_services, menu);

        for (int i=0; i< menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() gives the icon its own state, so the white tint does not spread to
                // other users of the same drawable.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }

        configureStandardMenuItems(menu);
		
		return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {

	    	case R.id.action_search: {


	    		AnalyticsHelper.sendEvent("Category", "launchsearch", "");

	    		Intent i = new Intent(this, SearchActivity.class);
	    		// The current extras are forwarded to the search screen, and then state_type is
	    		// set to 2, replacing any value carried in those extras.
	    		if(null != getIntent().getExtras()){
					i.putExtras(getIntent().getExtras());
	    		}
	    		i.putExtra("state_type", 2);

	    		startActivity(i);
	    		
	    		return true;
	    	}

    	}

        return super.onOptionsItemSelected(item);
    }


    /* Callback from ServicesFragment when a service has been selected */

    @Override
    public void onServiceSelected(ServiceMetadata.Service service, View v1, View v2) {


        // Service to database element in order to reuse some intent management
        Service servicesDBObject = new Service();
        servicesDBObject.original_id = service.getOriginalId();
        servicesDBObject.tag = service.getId();
        servicesDBObject.name = service.getName();
        servicesDBObject.category = service.getCategory();
        servicesDBObject.order_in_category = service.getOrderInCategory();
        servicesDBObject._abstract = service.getAbstract();
        servicesDBObject.icon = service.getIcon();
        servicesDBObject.logo = service.getLogo();
        servicesDBObject.tagsString = service.getTagsString();
        // The comma-separated tag string is also split into a list, so that both forms travel with
        // the copied service.
        servicesDBObject.tags = StringsUtil.toList(service.getTagsString().split(","));
        // The stored color is converted by ColorUtils.getColorRGB before being placed in the
        // transferable object.
        servicesDBObject.color = ColorUtils.getColorRGB(service.getColor());
        servicesDBObject.counter = service.getCounter();
        servicesDBObject.number = service.getNumber();
        servicesDBObject.discount = service.getDiscount();
        servicesDBObject.createTime = service.getCreated();
        servicesDBObject.updateTime = service.getUpdated();



        // Track analytics.
        AnalyticsHelper.sendEvent(servicesDBObject.name, "selectservice", AccountUtils.getUserPhone(this));

        // The category test comes first, so a DEAL service whose tags also contain CATEGORY_MAIN
        // still opens the detail screen.
        if (servicesDBObject.category.equals("DEAL")){

            // Service to Asset in order to reuse some intent management
            Asset asset = new Asset();
            asset.name = servicesDBObject.name;
            asset.image = servicesDBObject.icon;
            asset.thumb = servicesDBObject.logo;
            asset.distance = servicesDBObject.distance;
            // The asset shares the copied tag list, so the detail screen gets the same tags as the
            // filter extra.
            asset.tags = servicesDBObject.tags;

            Intent i = new Intent(this, ServiceDetailActivity.class);

            i.putExtra("STATE_FILTER", servicesDBObject);
            i.putExtra("STATE_ASSET", asset);

            // Launch new activity using Lollipop transitions
            getLUtils().startActivityWithTransition(i, v1, getString(R.string.title_activity_asset_details));

        } else if (servicesDBObject.tagsString.contains("CATEGORY_MAIN")) {


            Intent i = new Intent(this, ServicesActivity.class);
            i.putExtra("STATE_FILTER", servicesDBObject);
            // The new list is scoped to services whose category tag equals this service's tag,
            // giving one more level of category browsing.
            i.setData(WalletContract.Services.buildCategoryTagFilterUri(WalletContract.Services.buildServiceUri(this), new String[]{servicesDBObject.tag}, 1));

            // Launch new activity using Lollipop transitions
            getLUtils().startActivityWithTransition(i, v1, getString(R.string.title_activity_asset_details));

        } else {

            Intent i = new Intent(this, ServiceActivity.class);
            i.putExtra("STATE_FILTER", servicesDBObject);
            startActivity(i);
        }


    }

	@Override
	public void onFragmentAttached(ServicesFragment servicesFragment) {

        Bundle b = servicesFragment.getArguments();
        // The fragment is reloaded from its own arguments each time it attaches.
        servicesFragment.reloadFromArguments(b);

	}

    @Override
    public void onFragmentViewCreated(Fragment fragment) {

    }


    private void done(){

        // Go back to the dashboard when this screen was opened with type 0
        boolean start_dash = false;

        // The default of -1 means that a missing type extra never opens the dashboard; only an
        // explicit 0 does.
        if (getIntent().getIntExtra("type", -1) == 0) {
            start_dash = true;
        }

        if (start_dash) {
            startActivity(new Intent(this, DashboardActivity.class));
        }

        // The screen finishes in both cases, so with type 0 the dashboard takes its place.
        finish();
    }
}
