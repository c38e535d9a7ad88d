/*
 * Drives the transaction screens through Robolectric against the real content provider: each test
 * writes tag metadata and transactions through DataHandler, then builds activities and reads
 * either the provider's trxs table or the visible texts of pager fragments. Screens load through
 * loaders on worker threads, so each check polls by sleeping and idling the main looper until the
 * expected rows or texts appear, or a retry limit runs out. The save helper fills the manage
 * form's title, calculator keys and type spinner, then fires the insert menu item. The other
 * helpers find a page by its fragment argument and flatten its visible texts in layout order.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The transactions jobs: a transaction added through the calculator shows in its account's tab
 * and in its period's history; one edited and one deleted from the list; the calculator in a
 * locale with a decimal comma; the form after a return to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrxsScreensTest {
    /**
     * Tag metadata shared by every apply call: two accounts and two types. TYPE_WORK has order 1
     * and TYPE_FOOD order 2, so TYPE_WORK comes first among the types, both in the spinner and in
     * the by-type list.
     */
    private static final String TAGS = "\"tags\": ["
            + "{\"tag\": \"ACCOUNT_CASH\", \"category\": \"ACCOUNT\", \"name\": \"Cash\", \"_abstract\": \"Cash KES\"},"
            + "{\"tag\": \"ACCOUNT_BANK\", \"category\": \"ACCOUNT\", \"name\": \"Bank\", \"_abstract\": \"Bank KES\"},"
            + "{\"tag\": \"TYPE_FOOD\", \"category\": \"TYPE\", \"name\": \"Food\", \"order_in_category\": 2},"
            + "{\"tag\": \"TYPE_WORK\", \"category\": \"TYPE\", \"name\": \"Work\", \"order_in_category\": 1}]";

    private Context mContext;

    /** Writes the tags and the given transactions as the server sends them. */
    void apply(String... trxs) throws Exception {
        // The tags and transactions go into one JSON object, passed as a one-element array. With
        // no arguments the trxs array is empty, which is how setUp writes only the tags.
        new DataHandler(mContext).applyData(new String[]{"{" + TAGS + ", \"trxs\": [" + String.join(",", trxs) + "]}"},
                "Sun, 1 Jan 2017 00:00:00 GMT", false);
    }

    /**
     * Builds one transaction's JSON. The tags are joined with a quote-comma-quote separator, so
     * ("A", "B") becomes ["A", "B"]. The amount is signed and created is epoch milliseconds.
     */
    static String trx(String id, String title, int amount, long created, String... tags) {
        return "{\"id\": \"" + id + "\", \"title\": \"" + title + "\", \"amount\": " + amount
                + ", \"createTime\": " + created + ", \"tags\": [\"" + String.join("\", \"", tags) + "\"]}";
    }

    @Before
    public void setUp() throws Exception {
        // The account is set before apply, so the tag metadata is written while it is active.
        // Every test starts with both accounts and both types and no transactions.
        mContext = RuntimeEnvironment.getApplication();
        AccountUtils.setActiveAccount(mContext, "ann@example.com");
        apply();
    }

    static void idle() {
        // Moves the main looper's clock 500 ms ahead and runs whatever is due in that window,
        // including delayed posts, so results that loaders post from worker threads are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Whether the page shows the text, once the loaders' worker threads have answered. */
    static boolean shows(Activity activity, String key, Object value, String text) throws InterruptedException {
        // Tries up to 250 times, with a 20 ms real sleep between tries, because worker threads run
        // in real time while main-looper deliveries only happen when idled. The final check
        // returns false rather than throwing if the text never appears.
        for (int i = 0; i < 250 && !page(activity, key, value).contains(text); i++) {
            Thread.sleep(20);
            idle();
        }
        return page(activity, key, value).contains(text);
    }

    /** The rows of the trxs table as "title amount tags", once the helper's worker has written them. */
    List<String> trxs(int expected) throws InterruptedException {
        // Polls the provider up to 250 times until the row count equals expected. Rows come sorted
        // by title, and the amount is read as a double, so -36 prints as "-36.0". If the count
        // never matches, the last rows are returned so the assertion shows what was there.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 250; i++) {
            rows.clear();
            try (Cursor c = mContext.getContentResolver().query(WalletContract.Trxs.buildTrxUri(mContext),
                    new String[]{"trx_title", "trx_amount", "trx_tags"}, null, null, "trx_title")) {
                while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getDouble(1) + " " + c.getString(2));
            }
            if (rows.size() == expected) break;
            Thread.sleep(20);
        }
        return rows;
    }

    static void texts(View v, List<String> out) {
        // A view that is not VISIBLE is skipped along with its whole subtree. Texts are gathered
        // depth first in child order, which the index comparisons in the tests rely on.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The texts of the page whose fragment has the given argument. */
    static List<String> page(Activity activity, String key, Object value) {
        List<String> out = new ArrayList<>();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            // Both sides pass through String.valueOf, so the int 3 matches an argument stored as
            // an int or as "3". Fragments without a view or arguments are skipped, and the texts
            // of several matching fragments are joined in manager order.
            if (f.getView() != null && f.getArguments() != null && String.valueOf(value).equals(String.valueOf(f.getArguments().get(key)))) {
                texts(f.getView(), out);
            }
        }
        return out;
    }

    /**
     * A null title means an edit: the title field and the type spinner are left as loaded, and
     * only the keys are pressed. Each key is a view id's resource name, looked up at run time.
     */
    TrxManageActivity save(Intent intent, String title, String... keys) throws InterruptedException {
        TrxManageActivity manage = Robolectric.buildActivity(TrxManageActivity.class, intent).setup().get();
        // the toolbar's title field and the types' spinner come with the tag metadata's loader
        ViewGroup toolbar = manage.findViewById(R.id.toolbar);
        Spinner types = manage.findViewById(R.id.filter_spinner_3);
        // A spinner count of at least 2 means the header plus at least one type has loaded, so
        // setSelection(1) has a real type to pick.
        for (int i = 0; i < 250 && (titleViews(toolbar).isEmpty() || types.getCount() < 2); i++) {
            Thread.sleep(20);
            idle();
        }
        if (title != null) {
            titleViews(toolbar).get(0).setText(title);
        }
        for (String key : keys) {
            int id = mContext.getResources().getIdentifier(key, "id", mContext.getPackageName());
            manage.findViewById(id).performClick();
        }
        if (title != null) {
            // the first type under the spinner's header
            types.setSelection(1);
            idle();
        }
        // The insert item saves the form, which finishes the activity; the returned activity lets
        // callers check that and read the calculator display.
        shadowOf(manage).clickMenuItem(R.id.transaction_insert);
        idle();
        return manage;
    }

    @Test
    public void addedThroughTheCalculatorItShowsInItsAccountTabAndItsPeriod() throws Exception {
        // 12 × 3 = 36, saved as an expense of the cash account
        TrxManageActivity manage = save(new Intent(mContext, TrxManageActivity.class).putExtra("ACCOUNT", "ACCOUNT_CASH"),
                "Lunch", "key1", "key2", "key17", "key3", "key20");
        assertTrue(manage.isFinishing());
        // TYPE_WORK comes from spinner position 1, the lowest order_in_category. The amount is
        // stored negative as an expense.
        assertEquals(List.of("Lunch -36.0 ACCOUNT_CASH,TYPE_WORK,TOPIC_EXPENSES"), trxs(1));

        Activity trxsActivity = Robolectric.buildActivity(TrxsActivity.class).setup().get();
        idle();
        // TrxsActivity keeps one fragment per account under the ACCOUNT argument, so the bank tab
        // must not show the cash transaction.
        assertTrue(shows(trxsActivity, "ACCOUNT", "ACCOUNT_CASH", "Lunch"));
        assertFalse(page(trxsActivity, "ACCOUNT", "ACCOUNT_BANK").contains("Lunch"));

        Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        // History page 3 is the current period and page 2 the one before.
        assertTrue(shows(history, "index", 3, "Lunch"));
        assertFalse(page(history, "index", 2).contains("Lunch"));
    }

    @Test
    public void calculatorKeepsItsDecimalPointInACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.GERMANY writes decimals with a comma. The default is restored in finally, so a
        // failing save cannot leak the locale into later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 1 ÷ 4
            save(new Intent(mContext, TrxManageActivity.class).putExtra("ACCOUNT", "ACCOUNT_CASH"),
                    "Tea", "key1", "key19", "key4", "key20");
        } finally {
            Locale.setDefault(locale);
        }
        // -0.25 shows the quotient was stored whole, not cut at the locale's separator.
        assertEquals(List.of("Tea -0.25 ACCOUNT_CASH,TYPE_WORK,TOPIC_EXPENSES"), trxs(1));
    }

    /**
     * Only direct children of the toolbar are checked, so an EditText nested deeper would not be
     * found.
     */
    static List<EditText> titleViews(ViewGroup toolbar) {
        List<EditText> views = new ArrayList<>();
        for (int j = 0; j < toolbar.getChildCount(); j++) {
            if (toolbar.getChildAt(j) instanceof EditText) views.add((EditText) toolbar.getChildAt(j));
        }
        return views;
    }

    @Test
    public void formKeepsItsTitleOnReturn() throws Exception {
        ActivityController<TrxManageActivity> controller = Robolectric.buildActivity(TrxManageActivity.class,
                new Intent(mContext, TrxManageActivity.class).putExtra("ACCOUNT", "ACCOUNT_CASH")).setup();
        TrxManageActivity manage = controller.get();
        ViewGroup toolbar = manage.findViewById(R.id.toolbar);
        for (int i = 0; i < 250 && titleViews(toolbar).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        titleViews(toolbar).get(0).setText("Tea");
        // Walks the same activity instance through stop and restart without recreating it, so the
        // title survives only if the form keeps it across the lifecycle.
        controller.pause().stop().restart().start().resume();
        // There is no text to wait for, so a fixed 25 rounds gives any reload triggered by the
        // restart time to run before the check.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
        // Checking the size catches a reload that adds a second title field next to the first.
        assertEquals(1, titleViews(toolbar).size());
        assertEquals("Tea", titleViews(toolbar).get(0).getText().toString());
    }

    @Test
    public void editedAndDeletedFromTheList() throws Exception {
        // at night, as the settings leave it for the next start
        PrefUtils.setDayNightMode(mContext, 2);
        // The application's onCreate is run again, so the night mode stored just before takes
        // effect for the activities built after it.
        RuntimeEnvironment.getApplication().onCreate();
        // Created now, so the row falls in the current period and shows on the cash tab.
        apply(trx("t1", "Rent", -50, System.currentTimeMillis(), "ACCOUNT_CASH", "TYPE_FOOD", "TOPIC_EXPENSES"));
        Activity trxsActivity = Robolectric.buildActivity(TrxsActivity.class).setup().get();
        assertTrue(shows(trxsActivity, "ACCOUNT", "ACCOUNT_CASH", "Rent"));

        // a tap on the row opens it in the calculator; a new amount replaces the old one
        View row = null;
        for (Fragment f : trxsActivity.getFragmentManager().getFragments()) {
            // The loop keeps the last matching fragment, and its row is the only transaction
            // written.
            if ("ACCOUNT_CASH".equals(f.getArguments() == null ? null : f.getArguments().getString("ACCOUNT"))) {
                row = f.getView().findViewById(R.id.text_target);
            }
        }
        // its title reads on the night background
        assertTrue(ColorUtils.calculateContrast(((TextView) row.findViewById(R.id.text_title)).getCurrentTextColor(),
                DashboardActivityTest.background(trxsActivity)) > 3);
        row.performClick();
        // The row's click only records an intent under Robolectric; it is taken here and passed to
        // save to open the form.
        Intent edit = shadowOf(trxsActivity).getNextStartedActivity();
        TrxManageActivity manage = save(edit, null, "key4", "key2");
        TextView display = manage.findViewById(R.id.calculatorDisplay);
        // The display shows the keys typed on top of the loaded transaction, and the stored amount
        // keeps its expense sign and its tags.
        assertEquals("42", display.getText().toString());
        assertTrue(ColorUtils.calculateContrast(display.getCurrentTextColor(), DashboardActivityTest.background(manage)) > 3);
        assertEquals(List.of("Rent -42.0 ACCOUNT_CASH,TYPE_FOOD,TOPIC_EXPENSES"), trxs(1));

        // the row's menu deletes it
        row.findViewById(R.id.actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the delete item, because the shadow popup is not
        // shown on screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete));
        assertEquals(List.of(), trxs(0));
    }

    @Test
    public void sortsAndSectionTotals() throws Exception {
        long now = System.currentTimeMillis();
        // Salary is two hours old and Lunch one hour old, so newest first puts Lunch above Salary.
        // The balance is 100 - 30 = 70.
        apply(trx("t1", "Salary", 100, now - 7200000, "ACCOUNT_CASH", "TYPE_WORK", "TOPIC_INCOME"),
                trx("t2", "Lunch", -30, now - 3600000, "ACCOUNT_CASH", "TYPE_FOOD", "TOPIC_EXPENSES"));
        TrxsActivity activity = Robolectric.buildActivity(TrxsActivity.class).setup().get();
        assertTrue(shows(activity, "index", 0, "Lunch"));
        List<String> all = page(activity, "index", 0);
        // by time, newest first
        assertTrue(all.indexOf("Lunch") < all.indexOf("Salary"));
        // the balance above the chart, whichever of the list's and the balance's loaders answers last
        assertEquals("70", all.get(0));

        // by type: in the types' order, under one section with its total
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.type));
        // Its result is not asserted; it only waits for the "Other" section header to show before
        // the texts are read.
        shows(activity, "index", 0, "Other");
        all = page(activity, "index", 0);
        // Salary is TYPE_WORK (order 1) and Lunch is TYPE_FOOD (order 2), so by type Salary comes
        // first even though it is older.
        assertTrue(all.indexOf("Salary") < all.indexOf("Lunch"));
        // The header's total follows it in layout order: 100 - 30 = 70.
        assertEquals("70", all.get(all.indexOf("Other") + 1));
    }

    @Test
    public void historyPeriodsEndAtTheirBoundaries() throws Exception {
        // Both anchors are set to noon, so subtracting 24 hours always lands on the previous
        // calendar day, even across a one-hour daylight-saving shift.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 12);
        Calendar monday = Calendar.getInstance();
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 12);
        long day = 24 * 3600000L;
        // Last falls on the previous month's last day and First on this month's first day. Sunday
        // and Monday straddle the start of the week.
        apply(trx("t1", "Last", -10, first.getTimeInMillis() - day, "ACCOUNT_CASH", "TYPE_FOOD", "TOPIC_EXPENSES"),
                trx("t2", "First", -20, first.getTimeInMillis(), "ACCOUNT_CASH", "TYPE_FOOD", "TOPIC_EXPENSES"),
                trx("t3", "Sunday", 30, monday.getTimeInMillis() - day, "ACCOUNT_CASH", "TYPE_WORK", "TOPIC_INCOME"),
                trx("t4", "Monday", 40, monday.getTimeInMillis(), "ACCOUNT_CASH", "TYPE_WORK", "TOPIC_INCOME"));

        // by month (the default): page 3 is this month, page 2 the one before
        Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertTrue(shows(history, "index", 3, "First"));
        assertFalse(page(history, "index", 3).contains("Last"));
        assertTrue(shows(history, "index", 2, "Last"));
        List<String> tabs = new ArrayList<>();
        texts(history.findViewById(R.id.bucket_tabs), tabs);
        // each tab names its period over its expenses (incomes left out)
        assertEquals("KES 20", tabs.get(tabs.indexOf(first.getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.ENGLISH)
                + " " + first.get(Calendar.YEAR)) + 1));

        // Switches the history interval and builds a new activity. The same pages are then checked
        // at the Monday boundary, with Monday in the current period and Sunday in the one before.
        PrefUtils.setCalendarInterval(mContext, 1);
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertTrue(shows(history, "index", 3, "Monday"));
        assertFalse(page(history, "index", 3).contains("Sunday"));
        assertTrue(shows(history, "index", 2, "Sunday"));
    }
}
