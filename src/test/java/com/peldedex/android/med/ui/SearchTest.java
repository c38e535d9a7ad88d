/*
 * Covers SearchActivity and ServicesSearchActivity over a small data set that setUp writes through
 * DataHandler.applyData: two tags and two cash transactions under the active account.
 * SearchActivity is checked for listing the type tag of a Service filter and for passing a
 * submitted query on to ServiceActivity. ServicesSearchActivity is checked for filtering
 * transactions by the typed query, including one inserted through TrxsHelper after the synced
 * data. The helpers texts and trxs gather the visible text of the transactions fragment, so the
 * checks follow what is on screen rather than the adapter.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.TrxsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The search jobs: a query reaches the screen its type names; typing filters the transactions,
 * one added after the sync among them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        AccountUtils.setActiveAccount(mContext, "ann@example.com");
        // Applies one JSON payload holding the tags ACCOUNT_CASH and TYPE_LAB and the transactions
        // t1 and t2, both tagged ACCOUNT_CASH.
        new DataHandler(mContext).applyData(new String[]{"{\"tags\": ["
                + "{\"tag\": \"ACCOUNT_CASH\", \"category\": \"ACCOUNT\", \"name\": \"Cash\"},"
                + "{\"tag\": \"TYPE_LAB\", \"category\": \"TYPE\", \"name\": \"Lab tests\"}],"
                + " \"trxs\": [{\"id\": \"t1\", \"title\": \"Lunch at cafe\", \"amount\": -5, \"tags\": [\"ACCOUNT_CASH\"]},"
                + "{\"id\": \"t2\", \"title\": \"Clinic rent\", \"amount\": -50, \"tags\": [\"ACCOUNT_CASH\"]}]}"},
                "Sun, 1 Jan 2017 00:00:00 GMT", false);
    }

    /**
     * Collects the text of every visible TextView under v, depth-first; a view that is not VISIBLE
     * is skipped with its whole subtree, so hidden rows do not count. It appends to out and
     * returns it.
     */
    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Reads mTrxsFragment's view directly, so it can only be called once setup has created that
     * view.
     */
    static List<String> trxs(ServicesSearchActivity activity) {
        return texts(activity.mTrxsFragment.getView(), new ArrayList<String>());
    }

    @Test
    public void aQueryReachesTheScreenItsTypeNames() {
        Service service = new Service();
        service.tag = "SERVICE_CLINIC";
        // Of the two type tags only TYPE_LAB was synced, and the results are expected to list just
        // its name; the unknown tag yields no row.
        service.tagsString = "TYPE_LAB,TYPE_UNKNOWN";
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(mContext, SearchActivity.class)
                .putExtra("state_filter", service).putExtra("state_type", 1)).setup().get();
        ListView results = search.findViewById(R.id.search_results);
        assertEquals(1, results.getCount());
        assertEquals("Lab tests", results.getItemAtPosition(0));

        ((SearchView) search.findViewById(R.id.search_view)).setQuery("malaria", true);
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("malaria", started.getStringExtra("STATE_SEARCH"));
        assertEquals("SERVICE_CLINIC", ((Service) started.getParcelableExtra("STATE_FILTER")).tag);
        assertTrue(search.isFinishing());
    }

    @Test
    public void typingFiltersTheTransactions() throws Exception {
        Trx added = new Trx();
        added.id = "t3";
        added.title = "Clinic visit";
        added.tagsString = "ACCOUNT_CASH";
        // t3 is written through TrxsHelper rather than the sync, so the search must also find rows
        // added that way.
        new TrxsHelper(mContext).insertTrx(added, false, false);
        ServicesSearchActivity activity = Robolectric.buildActivity(ServicesSearchActivity.class,
                new Intent(mContext, ServicesSearchActivity.class).putExtra(SearchManager.QUERY, "lunch")).setup().get();
        // The starting query "lunch" arrives in the SearchManager.QUERY extra and is expected to
        // match only t1, whose title begins with a capital letter, so matching ignores case.
        Idle.until(() -> trxs(activity).contains("Lunch at cafe"));
        assertFalse(trxs(activity).contains("Clinic rent"));

        // Passing false sets the text without submitting, so only the typing path runs; "clin"
        // should match both Clinic rent and Clinic visit.
        activity.mSearchView.setQuery("clin", false);
        // the list reloads 100 ms after the last keystroke
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Idle.until(() -> trxs(activity).contains("Clinic rent") && trxs(activity).contains("Clinic visit"));
        assertTrue(trxs(activity).contains("Clinic visit"));
        assertFalse(trxs(activity).contains("Lunch at cafe"));
    }

    @Test
    public void noTypeStaysAnEmptyQueryTellsNothingAndTheDebugQueryNotifies() throws Exception {
        // without a type a submit opens nothing
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("malaria", true);
        // Without a state_type extra, the submit starts no activity and the screen stays open.
        assertNull(shadowOf(search).getNextStartedActivity());
        assertFalse(search.isFinishing());

        // with no query nothing is listed and no "nothing found" shows; a query that matches nothing says so
        ServicesSearchActivity activity = Robolectric.buildActivity(ServicesSearchActivity.class).setup().get();
        TextView empty = activity.findViewById(R.id.empty_view);
        // With no query, the empty view is expected to be shown with empty text.
        Idle.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("", empty.getText().toString());
        assertFalse(trxs(activity).contains("Lunch at cafe"));
        // A submitted query that matches no transaction; after the 100 ms delay the empty view's
        // text should become empty_list.
        activity.mSearchView.setQuery("zzznotif", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Idle.until(() -> !"".equals(empty.getText().toString()));
        assertEquals(mContext.getString(R.string.empty_list), empty.getText().toString());

        // the debug query shows the sample feedback notification
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is read, so nothing else may post a notification
        // earlier in this test.
        assertEquals(mContext.getString(R.string.feedback_notification_title),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
    }
}
