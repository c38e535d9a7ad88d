/*
 * Exercises the wallet content provider only through the ContentResolver. Transactions and their
 * tag links are inserted, then read back through tag filters, updates, deletes, MIME type lookups
 * and full-text search. setUp makes an account active before each test, and a query under another
 * account name sees none of its rows. The strings helper sorts the values it reads, so assertions
 * don't depend on the provider's row order.
 */
package com.peldedex.android.med.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.peldedex.android.med.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The content provider as the app's screens reach it: through the ContentResolver, on the
 * provider that the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletProviderTest {
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // Tests run under this account unless they set their own, as the first test does before
        // inserting anything.
        AccountUtils.setActiveAccount(mContext, "ann@example.com");
    }

    /**
     * Inserts one transaction with a fixed amount and fixed timestamps, then one link row per tag
     * id under that transaction's tags URI. With no tag ids it inserts the transaction alone. For
     * example, insertTrx("t1", "Rent", "food") writes t1 with ref "ref-t1" and a single t1–food
     * link.
     */
    private void insertTrx(String trxId, String title, String... tagIds) {
        ContentValues values = new ContentValues();
        values.put(WalletContract.TransactionsColumns.TRX_ID, trxId);
        values.put(WalletContract.TransactionsColumns.TRX_REF, "ref-" + trxId);
        values.put(WalletContract.TransactionsColumns.TRX_TITLE, title);
        values.put(WalletContract.TransactionsColumns.TRX_AMOUNT, 100);
        values.put(WalletContract.TransactionsColumns.TRX_CREATED, 1000L);
        values.put(WalletContract.TransactionsColumns.UPDATED, 1000L);
        mResolver.insert(WalletContract.Trxs.buildTrxUri(mContext), values);
        for (String tagId : tagIds) {
            ContentValues link = new ContentValues();
            link.put(WalletContract.TransactionsTagsColumns.TRX_ID, trxId);
            link.put(WalletContract.TransactionsTagsColumns.TAG_ID, tagId);
            mResolver.insert(WalletContract.Trxs.buildTagsDirUri(trxId), link);
        }
    }

    /**
     * Reads one column with no selection, passing only the args. The uri itself carries any filter
     * or search term. The sorted list lets callers compare against fixed lists such as ["t1",
     * "t2"].
     */
    private List<String> strings(Uri uri, String column, String[] args) {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = mResolver.query(uri, new String[]{column}, null, args, null)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void trxInsertedFilteredUpdatedAndDeletedThroughTheResolver() {
        // an account name may hold an apostrophe
        AccountUtils.setActiveAccount(mContext, "ann.o'neil@example.com");
        // Every step below runs under the account name with the apostrophe: insert, filter,
        // update, delete and the link lookup.
        insertTrx("t1", "Rent", "food");
        insertTrx("t2", "Taxi", "travel");

        // Only t1 matches the food filter, since t2's one link is to travel.
        Uri food = WalletContract.Trxs.buildTagFilterUri(WalletContract.Trxs.buildTrxUri(mContext),
                new String[]{"food"});
        assertEquals(List.of("t1"), strings(food, WalletContract.TransactionsColumns.TRX_ID, null));

        ContentValues values = new ContentValues();
        values.put(WalletContract.TransactionsColumns.TRX_TITLE, "Rent May");
        // The item URI limits the update to t1, so the resolver reports exactly one changed row.
        // The delete below reports one row the same way.
        assertEquals(1, mResolver.update(WalletContract.Trxs.buildTrxUri(mContext, "t1"), values, null, null));
        assertEquals(List.of("Rent May"), strings(WalletContract.Trxs.buildTrxUri(mContext, "t1"),
                WalletContract.TransactionsColumns.TRX_TITLE, null));

        assertEquals(1, mResolver.delete(WalletContract.Trxs.buildTrxUri(mContext, "t1"), null, null));
        assertEquals(List.of("t2"), strings(WalletContract.Trxs.buildTrxUri(mContext),
                WalletContract.TransactionsColumns.TRX_ID, null));
        assertEquals("the delete trigger drops the tag links", List.of(),
                strings(WalletContract.Trxs.buildTagsDirUri("t1"), "tag_id", null));
    }

    @Test
    public void urisMatchTheirOwnTablesBeforeTheIdWildcards() {
        // The fixed path my_services resolves to the dir type, while an id such as s1 under the
        // same table gives the item type.
        assertEquals("vnd.android.cursor.dir/vnd.med.services",
                mResolver.getType(Uri.withAppendedPath(WalletContract.Services.CONTENT_URI, "my_services")));
        assertEquals("vnd.android.cursor.item/vnd.med.services",
                mResolver.getType(WalletContract.Services.buildServiceUri(mContext, "s1")));
        // A search URI under trxs is a dir type, as is a transaction's tags dir, whose type
        // differs from the trx one.
        assertEquals("vnd.android.cursor.dir/vnd.med.trx",
                mResolver.getType(WalletContract.Trxs.buildSearchUri(mContext, "rent")));
        assertEquals("vnd.android.cursor.dir/vnd.med.id",
                mResolver.getType(WalletContract.Trxs.buildTagsDirUri("t1")));
        // getType throws UnsupportedOperationException for a path the provider doesn't match; fail
        // runs only if it returns instead.
        try {
            mResolver.getType(Uri.withAppendedPath(WalletContract.BASE_CONTENT_URI, "nothing"));
            fail("an unknown uri is refused");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void tagFiltersNeedTheGivenNumberOfTagsAndStayInTheAccount() {
        insertTrx("t1", "Lunch", "food", "work");
        insertTrx("t2", "Dinner", "food");
        insertTrx("t3", "Train", "work");
        Uri trxs = WalletContract.Trxs.buildTrxUri(mContext);
        // The spaces around " work " must not matter. If they did, t1 would match only food and
        // would fail the two-tag filter below.
        String[] tags = {"food", " work "};

        // The count is how many of the given tags a transaction must carry. With 2, only t1 (food
        // and work) qualifies. With 1, t1, t2 (food) and t3 (work) all do.
        assertEquals(List.of("t1"), strings(WalletContract.Trxs.buildCategoryTagFilterUri(trxs, tags, 2),
                WalletContract.TransactionsColumns.TRX_ID, null));
        assertEquals(List.of("t1", "t2", "t3"), strings(WalletContract.Trxs.buildCategoryTagFilterUri(trxs, tags, 1),
                WalletContract.TransactionsColumns.TRX_ID, null));
        assertEquals("a plain filter asks for every tag", List.of("t1"),
                strings(WalletContract.Trxs.buildTagFilterUri(trxs, tags), WalletContract.TransactionsColumns.TRX_ID, null));

        // Overriding the account name on the URI with one that has no rows gives an empty result,
        // although three transactions exist under the active account.
        Uri bob = WalletContract.addOverrideAccountName(WalletContract.Trxs.CONTENT_URI, "bob@example.com");
        assertEquals(List.of(), strings(bob, WalletContract.TransactionsColumns.TRX_ID, null));
    }

    @Test
    public void searchFindsTrxsOnlyAfterTheIndexIsRebuiltAndMergesServiceTags() {
        insertTrx("t1", "Rent for May");
        insertTrx("t2", "Taxi home");
        Uri search = WalletContract.Trxs.buildSearchUri(mContext, "rent");
        // t1's title holds "rent", yet nothing is found until the update on the search index URI
        // below, which passes empty values.
        assertEquals(List.of(), strings(search, WalletContract.TransactionsColumns.TRX_ID, null));

        mResolver.update(WalletContract.SearchIndex.CONTENT_URI, new ContentValues(), null, null);
        // The snippet wraps the matched word in braces, so "Rent for May" becomes "{Rent} for
        // May".
        assertEquals(List.of("{Rent} for May"), strings(search, "search_snippet", null));

        ContentValues tag = new ContentValues();
        tag.put(WalletContract.TagsColumns.TAG_ID, "pharmacy");
        tag.put(WalletContract.TagsColumns.TAG_CATEGORY, "SERVICE");
        tag.put(WalletContract.TagsColumns.TAG_NAME, "Pharmacy");
        tag.put(WalletContract.TagsColumns.TAG_COLOR, "#00AA00");
        tag.put(WalletContract.TagsColumns.TAG_CREATED, 1000L);
        mResolver.insert(WalletContract.Tags.CONTENT_URI, tag);

        // The args are the search term for transactions and for service tags. The merged cursor
        // lists the SERVICE tag first, flagged 1 in column 3, then trx t1, flagged 0.
        try (Cursor merged = mResolver.query(WalletContract.SearchServicesTrxs.CONTENT_URI,
                WalletContract.SearchServicesTrxs.DEFAULT_PROJECTION, null, new String[]{"rent", "pharmacy"}, null)) {
            assertEquals(2, merged.getCount());
            merged.moveToFirst();
            assertEquals("pharmacy", merged.getString(1));
            assertEquals("{Pharmacy}", merged.getString(2));
            assertEquals(1, merged.getInt(3));
            merged.moveToNext();
            assertEquals("t1", merged.getString(1));
            assertTrue(merged.getString(2).startsWith("{Rent}"));
            assertEquals(0, merged.getInt(3));
        }
    }
}
