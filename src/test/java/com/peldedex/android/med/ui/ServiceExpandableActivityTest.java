/*
 * Seeds two type tags, each with one starred service, opens the expandable list and checks that
 * only the two group headers show at first. The test then clicks the first header and inserts a
 * third health service through ServicesHelper. It expects four rows, the group's services under
 * their header, and a view intent for the clicked service's URI.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.ServicesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The expandable services list, opened from the drawer: services grouped by type, a group opens on
 * a click, a service added elsewhere shows up, and a click on a service opens it for editing.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExpandableActivityTest {

    @Test
    public void listsServicesByTypeAndOpensTheClickedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The last argument is tag_order_in_category, so Health (1) is listed ahead of Food (2).
        ServiceRows.tag(context, "TYPE_HEALTH", "Health", "TYPE", 1);
        ServiceRows.tag(context, "TYPE_FOOD", "Food", "TYPE", 2);
        ServiceRows.service(context, "SERVICE_LAB", "Lab", "SERVICE", "TYPE_HEALTH");
        ServiceRows.service(context, "SERVICE_DINER", "Diner", "SERVICE", "TYPE_FOOD");
        // Each service is entered in the user's own services through the MyServices URI before the
        // activity is built, so the first load can already see both.
        ServiceRows.star(context, "SERVICE_LAB");
        ServiceRows.star(context, "SERVICE_DINER");
        Intent intent = new Intent(context, ServiceExpandableActivity.class).putExtra("tags_id", 2);
        ServiceExpandableActivity activity = Robolectric.buildActivity(ServiceExpandableActivity.class, intent)
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // await gives up silently once its tries run out, so the assertEquals below is what
        // reports a list that never reached two rows.
        ServiceRows.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // The list must be measured and laid out before getChildAt returns rows that can be
        // clicked.
        ServiceRows.layout(list);
        list.getChildAt(0).performClick();
        new ServicesHelper(activity).insertService(new ServiceMetadata.Service(null, "SERVICE_XRAY", "X-ray",
                "SERVICE", 0, "", "", "", 0, 1, 0, 300, 0, 0, "TYPE_HEALTH", 1, 1, true), false);
        // The adapter sees the insert only after the main looper runs, so the count is polled
        // before it is asserted.
        ServiceRows.await(() -> list.getAdapter().getItemCount() == 4);
        ServiceRows.layout(list);
        // Health, its two services, Food
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Health", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText());

        // Child 2 is the second service under Health, after the header at 0 and the first service
        // at 1.
        list.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // the most used first: Lab (counter 2), then X-ray (counter 1)
        assertEquals("SERVICE_XRAY", WalletContract.Services.getServiceId(started.getData()));
    }
}
