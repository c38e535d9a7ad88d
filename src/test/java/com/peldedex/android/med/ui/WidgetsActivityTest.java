/*
 * Tests WidgetsActivity with widgets written straight into the provider. start opens the activity
 * with an account and an index in its extras, then waits for the loading view to disappear. One
 * test picks a widget, chooses a period in the dialog and polls ReportsHelper for the stored
 * report. It then checks the activity's result, the dashboard it starts next and that it finishes.
 * The other test checks the empty state.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Report;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.ReportsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The widget catalogue as the dashboard's "add a report" opens it: the widgets from the provider,
 * and a chosen one stored as a report of the chosen period.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsActivityTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        AccountUtils.setActiveAccount(mContext, "ann@example.com");
    }

    /**
     * Writes a widget row through the provider, so the activity's loader reads it like served
     * data. The order decides its place in the grid.
     */
    private void insertWidget(String id, String name, int order) {
        ContentValues values = new ContentValues();
        values.put("widget_id", id);
        values.put("widget_name", name);
        values.put("widget_abstract", name + " of the period");
        values.put("widget_category", "REPORT");
        values.put("widget_order_in_category", order);
        values.put("widget_color", "0");
        values.put("widget_text_color", "0");
        mContext.getContentResolver().insert(WalletContract.Widgets.buildWidgetsUri(), values);
    }

    private WidgetsActivity start() throws InterruptedException {
        WidgetsActivity activity = Robolectric.buildActivity(WidgetsActivity.class,
                new Intent().putExtra("Account", "ACCOUNT_CASH").putExtra("Index", 0)).setup().get();
        // the catalogue's loader queries on a background thread
        for (int i = 0; i < 200 && activity.findViewById(R.id.loading).getVisibility() != View.GONE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void chosenWidgetIsAddedAsReportOfTheChosenPeriod() throws Exception {
        insertWidget("REPORT_EXPENSES", "Expenses", 2);
        insertWidget("REPORT_BALANCE_CHART", "Balance", 1);
        WidgetsActivity activity = start();

        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        assertEquals(2, grid.getChildCount());
        // Balance has order 1 and Expenses order 2, so the grid is sorted by order_in_category,
        // not by insertion.
        assertEquals("Balance", ((TextView) grid.getChildAt(0).findViewById(R.id.widget_title)).getText());
        grid.getChildAt(1).findViewById(R.id.widget_target).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().setItemChecked(1, true); // Week
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Report> reports = new ReportsHelper(mContext).getReports();
        // The report is written off the main thread, so the test polls until one appears.
        for (int i = 0; i < 200 && reports.isEmpty(); i++) {
            Thread.sleep(25);
            reports = new ReportsHelper(mContext).getReports();
        }
        assertEquals(1, reports.size());
        // The report's id starts with the chosen widget's id plus an underscore. Its name combines
        // the period with the widget name, and the checked list position 1 becomes interval 1.
        assertTrue(reports.get(0).report.startsWith("REPORT_EXPENSES_"));
        assertEquals("This Week's Expenses", reports.get(0).name);
        assertEquals(1, reports.get(0).interval);
        // The report's tags come from the Account extra that start passed.
        assertEquals("ACCOUNT_CASH", reports.get(0).tagsString);

        // The result names the chosen widget, and the dashboard is started as the activity
        // finishes.
        assertEquals(5001, shadowOf(activity).getResultCode());
        assertEquals("Expenses", shadowOf(activity).getResultIntent().getStringExtra("Widget"));
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyCatalogue() throws Exception {
        WidgetsActivity activity = start();
        TextView empty = activity.findViewById(R.id.empty);
        // With no widgets, the empty text shows, the loading view is gone and the grid has no
        // children.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.empty_list), empty.getText());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildCount());
    }
}
