/*
 * Runs SubscriptionsActivity in three launch shapes built by intent(): with a Service filter and
 * no type (the form), with type 1 (the drawer) and with type 0. Stored state is read back through
 * SubscriptionsHelper.getSubs() and flattened by stored(), so each step is checked against the
 * database as well as the views. idle() gives background work time to post its results to the main
 * looper, and the refresh loop repeats it until the balance arrives. addRefreshEditDelete depends
 * on its order of steps, since each launch or popup action works on the subscription the step
 * before it stored.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Subscription;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.SubscriptionsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The subscriptions job: a subscription added through the form of a service's screen, its balance
 * refreshed from the stand-in in the drawer's mode (type 1), its account edited and the
 * subscription deleted from its popup menu; then the branches.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest {

    /**
     * Sleeps and idles ten times, about 200 ms, so work done off the main thread has time to post
     * back and have its callbacks run.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static SubscriptionsActivity start(Intent intent) throws InterruptedException {
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * A null argument leaves its extra out; intent(null, null) therefore builds a launch with
     * neither a type nor a filter.
     */
    private static Intent intent(Integer type, Service filter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionsActivity.class);
        if (type != null) intent.putExtra("type", type);
        if (filter != null) intent.putExtra("STATE_FILTER", filter);
        return intent;
    }

    /**
     * A Service carrying only a tag and a name, passed as the STATE_FILTER extra of the form
     * launch.
     */
    private static Service kplc() {
        Service service = new Service();
        service.tag = "kplc";
        service.name = "KPLC";
        return service;
    }

    /** Each stored subscription as "account=last". */
    private static String stored(Context context) {
        // For example, two subscriptions give "12345678901=0.0,W-1001=830.0", and none give an
        // empty string.
        StringBuilder rows = new StringBuilder();
        for (Subscription sub : new SubscriptionsHelper(context).getSubs()) {
            rows.append(rows.length() == 0 ? "" : ",").append(sub.account).append('=').append(sub.last);
        }
        return rows.toString();
    }

    /**
     * Clicks the row's actions view to open its popup, then calls the popup's listener directly
     * with the chosen menu item.
     */
    private static void popupItem(RecyclerView list, int row, int item) {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void addRefreshEditDelete() throws Exception {
        // The web API server is started before anything is saved, because the refresh below reads
        // balances from it.
        webapi.WebApiServer.start();
        SubscriptionsActivity service = start(intent(null, kplc()));
        ((EditText) service.findViewById(R.id.customerNumber1)).setText("12345678901");
        service.findViewById(R.id.quick_action_button).performClick();
        idle();
        // A new subscription's last balance is 0.0 until a refresh stores one.
        assertEquals("12345678901=0.0", stored(service));

        SubscriptionsActivity drawer = start(intent(1, null));
        drawer.requestDataRefresh();
        // Polls for up to 50 idle rounds, about 10 s, for the refreshed balance, then idles once
        // more so the header and the notification can catch up.
        for (int i = 0; i < 50 && !stored(drawer).endsWith("1500.5"); i++) idle();
        idle();
        // stubs/webapi/balances.json: 1200.5 + 300 on that kplc account, due in 3 days
        assertEquals("12345678901=1500.5", stored(drawer));
        // The header shows the total with a thousands separator and two decimals, so 1500.5
        // becomes "1,500.50".
        assertEquals("1,500.50", ((TextView) drawer.findViewById(R.id.txtHeader)).getText().toString());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.btnProceed).getVisibility());
        NotificationManager notifications = (NotificationManager) drawer.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's content intent must lead back to SubscriptionsActivity.
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(shadowOf(notifications).getNotification(0)
                .contentIntent).getSavedIntent().getComponent().getClassName());

        RecyclerView list = drawer.findViewById(R.id.recycler);
        // a tap on the row stores nothing
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("12345678901=1500.5", stored(drawer));
        // The edit dialog's positive button replaces the account number and leaves the stored
        // balance of 1500.5 as it is.
        popupItem(list, 0, R.id.menu_subscriptions_edit);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("12345678902");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("12345678902=1500.5", stored(drawer));

        // Deleting the only subscription leaves the table empty, so the list's empty view must
        // show.
        popupItem(list, 0, R.id.menu_subscriptions_delete);
        idle();
        assertEquals("", stored(drawer));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void emptyAccountRefusedAndTaglessSkippedInRefresh() throws Exception {
        webapi.WebApiServer.start();
        SubscriptionsActivity activity = start(intent(null, null));
        // Saving with the account field empty stores nothing and sets an error on that field.
        activity.findViewById(R.id.quick_action_button).performClick();
        idle();
        assertEquals("", stored(activity));
        assertNotNull(((EditText) activity.findViewById(R.id.customerNumber1)).getError());

        Subscription tagless = new Subscription();
        tagless.id = "1";
        tagless.name = "KPLC";
        tagless.account = "12345678901";
        Subscription water = new Subscription();
        water.id = "2";
        water.name = "Water";
        water.account = "W-1001";
        water.tagsString = "water,bills";
        SubscriptionsHelper helper = new SubscriptionsHelper(activity);
        // The rows are inserted directly rather than through the form, so sync() sees one
        // subscription without tags beside one with tags.
        helper.insertSub(tagless, false, false);
        helper.insertSub(water, false, false);
        idle();
        // No idle follows sync(), so the balances must already be stored when it returns; the
        // tagless row keeps 0.0 while the tagged one gets 830.0.
        helper.sync();
        assertEquals("12345678901=0.0,W-1001=830.0", stored(activity));
        // due in 20 days: no notification
        assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0));
    }

    @Test
    public void typeModes() throws Exception {
        // The drawer launch hides the form bar and shows the balance header, and its back press
        // starts DashboardActivity.
        SubscriptionsActivity drawer = start(intent(1, null));
        assertEquals(View.GONE, drawer.findViewById(R.id.quick_action_bar).getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.layoutHeader).getVisibility());
        drawer.onBackPressed();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());

        // A back press with type 0 starts nothing, and pull-to-refresh stays enabled.
        SubscriptionsActivity notification = start(intent(0, null));
        notification.onBackPressed();
        assertNull(shadowOf(notification).getNextStartedActivity());
        assertTrue(notification.findViewById(R.id.swipe_refresh_layout).isEnabled());

        // Without a type the form bar shows, the header is gone and pull-to-refresh is disabled.
        SubscriptionsActivity form = start(intent(null, null));
        assertEquals(View.VISIBLE, form.findViewById(R.id.quick_action_bar).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.layoutHeader).getVisibility());
        assertFalse(form.findViewById(R.id.swipe_refresh_layout).isEnabled());
    }
}
