/*
 * Opens ServiceActivity for a Service filter through start(), which also starts the local web API
 * server, and checks what the assets list shows. The first test waits for three rows, a discount
 * header and two labs, then opens an asset's detail and the search menu. The second test uses a
 * tag with no assets and checks the empty text. ServiceRows.await and ServiceRows.layout handle
 * the waiting and the layout that the lookups by child index need.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Asset;
import com.peldedex.android.med.io.model.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The assets of a service: the service's filter is posted to the assets stand-in and the assets
 * it answers are listed under a header of their discounts; an asset opens its detail, the menu
 * opens search; a service with no assets shows the empty text.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest {

    private static ServiceActivity start(String tag) throws Exception {
        webapi.WebApiServer.start();
        Service filter = new Service();
        filter.tag = tag;
        filter.name = "Labs";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceActivity.class)
                .putExtra("STATE_FILTER", filter);
        // visible() attaches the activity's window, so the views can be laid out and the menu
        // clicked.
        return Robolectric.buildActivity(ServiceActivity.class, intent).setup().visible().get();
    }

    @Test
    public void listsTheAssetsOfTheService() throws Exception {
        ServiceActivity activity = start("SERVICE_LAB");
        RecyclerView list = activity.findViewById(R.id.list);
        // The list fills asynchronously; the wait ends at exactly 3 items, the header plus two
        // assets.
        ServiceRows.await(() -> list.getAdapter().getItemCount() == 3);
        ServiceRows.layout(list);
        // the discount header, then both labs
        assertEquals(3, list.getAdapter().getItemCount());
        // Child 0 is the header, so the labs are children 1 and 2, in the order the server returns
        // them.
        assertEquals("City Lab", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText());
        assertEquals("Riverside Lab", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText());
        // The first lab's timer view is expected to be visible.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.timer).getVisibility());

        list.getChildAt(2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The second lab is passed on as an Asset parcel under STATE_ASSET, with id lab-2.
        assertEquals("lab-2", ((Asset) detail.getParcelableExtra("STATE_ASSET")).id);

        // The search menu item is expected to open SearchActivity.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aServiceWithNoAssetsShowsTheEmptyText() throws Exception {
        ServiceActivity activity = start("SERVICE_NONE");
        TextView empty = activity.findViewById(R.id.empty);
        ServiceRows.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.empty_services), empty.getText().toString());
        // A service with no assets leaves the adapter empty, with no header row either.
        assertTrue(((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount() == 0);
    }
}
