/*
 * Exercises the dashboard's report cards by writing rows through the ContentResolver, opening
 * DashboardActivity and reading the views of its ReportsFragment. setUp makes an account active
 * before each test, and the insert helpers build their WalletContract URIs from the same context.
 * dashboard() idles the main looper for a fixed time so loaders and chart tasks can finish. The
 * first test also changes data while the screen is open and checks that the cards follow; the
 * others cover sorting, a month with no transactions, and the empty text and add-a-report footer
 * in each dashboard mode.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.CurrencyUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.ReportsHelper;
import com.peldedex.android.med.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

/**
 * The dashboard's report cards: each report's figure or chart from this month's transactions,
 * "add a report" and a card's delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ReportsFragmentTest {
    /**
     * Application context and its resolver, set again in setUp for each test.
     */
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // Every test runs under this active account; the report and transaction URIs below are
        // built from the same context.
        AccountUtils.setActiveAccount(mContext, "ann@example.com");
    }

    /**
     * Inserts a transaction dated one second before now, so it counts as this month's, plus one
     * tag link row per tag id; trx_tags holds the same ids joined by commas. With no tag ids,
     * trx_tags is an empty string and no link row is written.
     */
    private void insertTrx(String trxId, double amount, String... tagIds) {
        ContentValues values = new ContentValues();
        values.put("trx_id", trxId);
        values.put("trx_ref", "ref-" + trxId);
        values.put("trx_title", trxId);
        values.put("trx_amount", amount);
        values.put("trx_tags", String.join(",", tagIds));
        values.put("trx_created", System.currentTimeMillis() - 1000);
        values.put("updated", System.currentTimeMillis());
        mResolver.insert(WalletContract.Trxs.buildTrxUri(mContext), values);
        for (String tagId : tagIds) {
            ContentValues link = new ContentValues();
            link.put("trx_id", trxId);
            link.put("tag_id", tagId);
            mResolver.insert(WalletContract.Trxs.buildTagsDirUri(trxId), link);
        }
    }

    /**
     * Adds a report row; widget_order sets the card's place on the dashboard, with 0 first, as the
     * card positions checked below show.
     */
    private void insertReport(String id, String name, int order) {
        ContentValues values = new ContentValues();
        values.put("widget_id", id);
        values.put("widget_name", name);
        values.put("widget_order", order);
        mResolver.insert(WalletContract.Reports.buildReportsUri(mContext), values);
    }

    /** The dashboard with its reports loaded, their loaders and chart tasks done. */
    private Activity dashboard() throws InterruptedException {
        // Waits a fixed 40 rounds of 25 ms, about 1 s, idling the main looper each round, instead
        // of polling a condition; loaders slower than that would fail the checks that follow.
        Activity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Returns the root view of the first ReportsFragment in the activity's fragment manager, and
     * fails the test with an AssertionError if there is none.
     */
    private static View reportsView(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof ReportsFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no reports on the dashboard");
    }

    private static ViewGroup details(RecyclerView cards, int position) {
        return cards.getChildAt(position).findViewById(R.id.widget_card_details);
    }

    @Test
    public void cardsOfEachKindAddAndDelete() throws Exception {
        // A pharmacy service and a my-services row that includes it, so the pharmacy expense can
        // be grouped under its name in the pie.
        ContentValues service = new ContentValues();
        service.put("service_id", "SERVICE_PHARMACY");
        service.put("service_name", "Pharmacy");
        service.put("service_color", "0");
        service.put("service_created", 1L);
        mResolver.insert(WalletContract.Services.buildServiceUri(mContext), service);
        ContentValues mine = new ContentValues();
        mine.put("service_id", "SERVICE_PHARMACY");
        mine.put("in_services", 1);
        mine.put("service_time_in", 1L);
        mResolver.insert(WalletContract.MyServices.buildMyServicesUri(mContext), mine);
        // Income of 500 and an expense of -200 give a month balance of 300 (500 - 200).
        insertTrx("salary", 500, "TOPIC_INCOME");
        insertTrx("drugs", -200, "TOPIC_EXPENSES", "SERVICE_PHARMACY");
        // One report of each kind, ordered 0 to 3.
        insertReport("REPORT_LAST_RECORDS_0", "Latest records", 0);
        insertReport("REPORT_BALANCE_1", "This Month's Balance", 1);
        insertReport("REPORT_BALANCE_CHART_2", "Balance chart", 2);
        insertReport("REPORT_EXPENSES_CHART_3", "Expenses chart", 3);

        Activity activity = dashboard();
        RecyclerView cards = reportsView(activity).findViewById(R.id.recycler_view);
        assertEquals(5, cards.getAdapter().getItemCount()); // four reports and "add a report"
        RecyclerView latest = (RecyclerView) details(cards, 0).getChildAt(0);
        assertEquals(3, latest.getAdapter().getItemCount()); // two records and their footer
        assertEquals("This Month's Balance",
                ((TextView) cards.getChildAt(1).findViewById(R.id.widget_card_title)).getText());
        // Compares against CurrencyUtils' own formatting of 300, so the check does not depend on
        // the currency text.
        assertEquals(CurrencyUtils.convertToText(300, ""), ((TextView) details(cards, 1).getChildAt(0)).getText());

        // line: the balance at the end of each of the last five weeks, in thousands
        List<PointValue> balance = ((LineChartView) details(cards, 2).getChildAt(0))
                .getLineChartData().getLines().get(1).getValues();
        assertEquals(5, balance.size());
        assertEquals(0.3f, balance.get(4).getY(), 0.0001f);

        // pie: this month's expenses by service, with its legend
        ViewGroup pie = (ViewGroup) details(cards, 3).getChildAt(0);
        // The only service expense is the 200 at the pharmacy, so the first slice is expected to
        // be 200.
        assertEquals(200f, ((PieChartView) pie.getChildAt(0)).getPieChartData().getValues().get(0).getValue(), 0f);
        assertEquals("Pharmacy", ((TextView) pie.getChildAt(1).findViewById(R.id.widget_legend_name)).getText());

        // a change while the dashboard is open: the latest records and the balance follow it
        insertTrx("fee", -50, "TOPIC_EXPENSES");
        // Idling one second lets any delayed reload run, then the test waits for the balance to
        // become 250 (300 - 50).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Idle.until(() -> CurrencyUtils.convertToText(250, "").equals(((TextView) details(cards, 1).getChildAt(0)).getText()));
        assertEquals(CurrencyUtils.convertToText(250, ""), ((TextView) details(cards, 1).getChildAt(0)).getText());
        // The latest-records list grows from 3 items to 4: three records and its footer.
        assertEquals(4, ((RecyclerView) details(cards, 0).getChildAt(0)).getAdapter().getItemCount());

        // the latest records deleted, the balance takes its place and keeps its figure on the next change
        cards.getChildAt(0).findViewById(R.id.actions).performClick();
        // The card's actions button opens a PopupMenu; calling its listener with menu_delete
        // stands in for a tap on Delete.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        // The delete is written off the main thread, so the test polls the reports through
        // ReportsHelper, up to 200 times at 25 ms, while four remain.
        for (int i = 0; i < 200 && new ReportsHelper(mContext).getReports().size() == 4; i++) {
            Thread.sleep(25);
        }
        assertEquals(3, new ReportsHelper(mContext).getReports().size());
        // After the delete the balance card is expected at position 0; waiting on its title
        // confirms the list has rebound.
        Idle.until(() -> "This Month's Balance".contentEquals(
                ((TextView) cards.getChildAt(0).findViewById(R.id.widget_card_title)).getText()));
        insertTrx("visit", -100, "TOPIC_EXPENSES");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The -100 visit brings the balance to 150 (250 - 100), now read from card 0, which shows
        // the moved card still updates.
        Idle.until(() -> CurrencyUtils.convertToText(150, "").equals(((TextView) details(cards, 0).getChildAt(0)).getText()));
        assertEquals(CurrencyUtils.convertToText(150, ""), ((TextView) details(cards, 0).getChildAt(0)).getText());

        // Child 3 follows the three remaining cards and is the add-a-report footer; clicking it
        // should start WidgetsActivity and finish the dashboard.
        cards.getChildAt(3).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(WidgetsActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void latestRecordsSortedByName() throws Exception {
        // Alphabetical sorting is saved before the dashboard opens, and the latest records must
        // still list the one record.
        PrefUtils.setSortSelected(mContext, mContext.getString(R.string.sort_by_alphabet));
        insertTrx("salary", 500, "TOPIC_INCOME");
        insertReport("REPORT_LAST_RECORDS_0", "Latest records", 0);
        RecyclerView cards = reportsView(dashboard()).findViewById(R.id.recycler_view);
        // the record and its footer
        assertEquals(2, ((RecyclerView) details(cards, 0).getChildAt(0)).getAdapter().getItemCount());
    }

    @Test
    public void reportWithNoTransactions() throws Exception {
        // A report with no transactions this month: the empty text names the current month through
        // TimeUtils.
        insertReport("REPORT_LAST_RECORDS_1", "Last records", 0);
        View reports = reportsView(dashboard());
        TextView empty = reports.findViewById(R.id.empty_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mContext.getString(R.string.empty_trxs_view, TimeUtils.getMonth(System.currentTimeMillis())),
                empty.getText());
        // the cards stay, with their "add a report"
        assertEquals(View.VISIBLE, reports.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void noReportsShowTheEmptyTextAndAddAReportOnceInServicesModeOnly() throws Exception {
        // Dashboard mode 0 is saved before opening; the loop's first entry, also 0, clicks nothing
        // and checks that starting state.
        PrefUtils.setDashboardMode(mContext, 0);
        Activity activity = dashboard();
        String empty = mContext.getString(R.string.empty_trxs_view, TimeUtils.getMonth(System.currentTimeMillis()));
        // started in map mode, then each switch
        for (int mode : new int[]{0, R.id.mode_services, R.id.mode_settings, R.id.mode_services, R.id.mode_map}) {
            if (mode != 0) {
                activity.findViewById(mode).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The decor view goes through ServiceRows.layout before positions are read, because
            // shown() relies on isShown and on-screen rectangles.
            ServiceRows.layout(activity.getWindow().getDecorView());
            List<Rect> texts = shown(reportsView(activity), empty, new ArrayList<>());
            List<Rect> footers = shown(reportsView(activity), mContext.getString(R.string.report_add), new ArrayList<>());
            // Only services mode expects the empty text and the add-a-report footer, exactly once
            // each; every other mode expects neither.
            int times = mode == R.id.mode_services ? 1 : 0;
            assertEquals(times, texts.size());
            assertEquals(times, footers.size());
            // one above the other, not over each other
            assertTrue(times == 0 || texts.get(0).bottom <= footers.get(0).top);
        }
    }

    /** Where the shown views with this text sit on the screen. */
    private static List<Rect> shown(View view, String text, List<Rect> at) {
        // Records the on-screen rectangle of a TextView that is shown and whose text equals the
        // wanted text.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            at.add(rect);
        }
        // Recurses depth-first into every child of a ViewGroup, whether the group is shown or not;
        // the isShown check on each TextView leaves out hidden ones.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), text, at);
        }
        return at;
    }
}
