/*
 * Seeds a grouping service, LABS, that two services name in their tags, plus a DEAL service filed
 * under OFFERS. Each test opens ServicesActivity with a type extra through start(), which waits
 * for the adapter to fill and lays the list out so its rows can be clicked. The grid test clicks
 * every cell and checks which activity each one launches and with which STATE_FILTER tag. The rows
 * test checks the single group row and toggles the star button of its first service there and
 * back.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Browsing services: a grid of all services that routes a selection by its kind, or (type 1) one
 * row per grouping service with its own services listed sideways, where a service is starred and
 * unstarred.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // CBC and X-ray below carry LABS as their tag, which gives LABS two members; the DEAL row
        // names OFFERS, which no seeded service is.
        ServiceRows.service(mContext, "LABS", "Labs", "SERVICE", "CATEGORY_MAIN");
        ServiceRows.service(mContext, "SERVICE_CBC", "Blood count", "SERVICE", "LABS");
        ServiceRows.service(mContext, "SERVICE_XRAY", "X-ray", "SERVICE", "LABS");
        ServiceRows.service(mContext, "DEAL_CHECKUP", "Checkup deal", "DEAL", "OFFERS");
    }

    private ServicesActivity start(int type) throws Exception {
        Intent intent = new Intent(mContext, ServicesActivity.class).putExtra("type", type);
        ServicesActivity activity = Robolectric.buildActivity(ServicesActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The wait ends once any item is present or its tries run out; the adapter must already be
        // set after setup(), or the lambda throws.
        ServiceRows.await(() -> list.getAdapter().getItemCount() > 0);
        ServiceRows.layout(list);
        return activity;
    }

    /**
     * Clicks a row and reports the started activity's short class name plus the tag of the Service
     * parcel in STATE_FILTER, for example ".ui.ServicesActivity LABS".
     */
    private static String startedFor(ServicesActivity activity, View row) {
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getShortClassName drops the package prefix, leaving ".ui.ServiceActivity"; a launch
        // without the STATE_FILTER extra would throw here on .tag.
        return started.getComponent().getShortClassName() + " " + ((Service) started.getParcelableExtra("STATE_FILTER")).tag;
    }

    @Test
    public void gridRoutesAServiceByItsKind() throws Exception {
        ServicesActivity activity = start(0);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertTrue(grid.getLayoutManager() instanceof StaggeredGridLayoutManager);
        // All four seeded services appear as cells, the LABS group among them.
        assertEquals(4, grid.getAdapter().getItemCount());
        String[] routes = new String[4];
        for (int i = 0; i < 4; i++) {
            routes[i] = startedFor(activity, grid.getChildAt(i));
        }
        // Sorting makes the check independent of the order in which the staggered grid places its
        // cells.
        java.util.Arrays.sort(routes);
        // Expected routes: member services open ServiceActivity, the DEAL row opens
        // ServiceDetailActivity, and the LABS group opens another ServicesActivity filtered to
        // LABS.
        assertEquals("[.ui.ServiceActivity SERVICE_CBC, .ui.ServiceActivity SERVICE_XRAY, "
                + ".ui.ServiceDetailActivity DEAL_CHECKUP, .ui.ServicesActivity LABS]", java.util.Arrays.toString(routes));
    }

    @Test
    public void rowsPerGroupStarAndUnstarAService() throws Exception {
        ServicesActivity activity = start(1);
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        // only Labs groups more than one service
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Labs", ((TextView) rows.getChildAt(0).findViewById(R.id.services_title)).getText());
        // The sideways list is a separate RecyclerView nested in the row and needs its own layout
        // before its children exist.
        RecyclerView services = rows.getChildAt(0).findViewById(R.id.horizontal_services_list);
        ServiceRows.layout(services);
        assertEquals(2, services.getAdapter().getItemCount());

        Button star = services.getChildAt(0).findViewById(R.id.button_action);
        assertEquals(activity.getString(R.string.action_add_service), star.getText().toString());
        // The button text changes only after the star is stored and the row is rebound, so the
        // wait re-reads the button each round instead of keeping this reference.
        star.performClick();
        ServiceRows.await(() -> activity.getString(R.string.remove_service).equals(
                ((Button) services.getChildAt(0).findViewById(R.id.button_action)).getText().toString()));
        Button unstar = services.getChildAt(0).findViewById(R.id.button_action);
        assertEquals(activity.getString(R.string.remove_service), unstar.getText().toString());
        // Unstarring must bring the label back to the add action, showing the toggle works in both
        // directions.
        unstar.performClick();
        ServiceRows.await(() -> activity.getString(R.string.action_add_service).equals(
                ((Button) services.getChildAt(0).findViewById(R.id.button_action)).getText().toString()));
        assertEquals(activity.getString(R.string.action_add_service),
                ((Button) services.getChildAt(0).findViewById(R.id.button_action)).getText().toString());
    }
}
