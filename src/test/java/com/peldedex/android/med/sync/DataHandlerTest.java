/*
 * Passes one JSON document through DataHandler.applyData and reads the rows back through the
 * content provider. Tags, transactions and users each land in their tables. The "targets" section,
 * an object where an array is expected, is skipped without stopping the sections after it. The
 * rows helper joins each row's columns with spaces and sorts the rows, so assertions ignore order.
 */
package com.peldedex.android.med.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.peldedex.android.med.provider.WalletContract;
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

/**
 * JSON data through DataHandler.applyData, read back through the content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHandlerTest {
    /**
     * Two TYPE tags whose order_in_category values run opposite to their ids: 3 for TYPE_A and 1
     * for TYPE_B. TYPE_B also lists two child tags. It is a bare JSON member, so the test wraps it
     * in braces with the other sections.
     */
    private static final String TAGS = "\"tags\": ["
            + "{\"tag\": \"TYPE_A\", \"category\": \"TYPE\", \"name\": \"A\", \"order_in_category\": 3, \"color\": \"#ff0000\"},"
            + "{\"tag\": \"TYPE_B\", \"category\": \"TYPE\", \"name\": \"B\", \"order_in_category\": 1, \"color\": \"#00ff00\","
            + " \"tags\": [\"CHILD_1\", \"CHILD_2\"]}]";

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        AccountUtils.setActiveAccount(mContext, "ann@example.com");
    }

    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = mContext.getContentResolver().query(uri, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                // Each row becomes its column values joined by single spaces, for example "t1 Rent
                // 1" for trx_id, trx_title and trx_grouping_order.
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < columns.length; i++) row.append(' ').append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void sectionsLandInTheProviderAndABadSectionIsSkipped() throws Exception {
        String json = "{" + TAGS + ","
                + "\"targets\": {\"not\": \"an array\"},"
                + "\"trxs\": [{\"id\": \"t1\", \"title\": \"Rent\", \"amount\": -50, \"tags\": [\"TYPE_A\", \"TYPE_B\"]}],"
                + "\"users\": [{\"id\": \"u1\", \"first_name\": \"Ann\", \"phone\": \"0700\", \"tags\": [\"TYPE_A\"]}]}";

        // t1 carries TYPE_A (order 3) and TYPE_B (order 1), so the grouping order read back below
        // is min(3, 1) = 1.
        new DataHandler(mContext).applyData(new String[]{json}, "Sun, 1 Jan 2017 00:00:00 GMT", false);

        assertEquals(List.of("TYPE_A", "TYPE_B"), rows(WalletContract.Tags.CONTENT_URI, "tags.tag_id"));
        // a filter by the first of its two child tags finds the tag
        assertEquals(List.of("TYPE_B"), rows(WalletContract.Tags.buildCategoryTagFilterUri(WalletContract.Tags.CONTENT_URI,
                new String[]{"CHILD_1"}, 1), "tags.tag_id"));
        // The tag map is handed on: the trx is ordered by its lowest TYPE tag.
        assertEquals(List.of("t1 Rent 1"), rows(WalletContract.Trxs.buildTrxUri(mContext),
                "trx_id", "trx_title", "trx_grouping_order"));
        // The user section lands after the skipped targets section, which shows that applying
        // continues past it.
        assertEquals(List.of("u1 Ann"), rows(WalletContract.Users.CONTENT_URI, "user_id", "user_first_name"));
        // The user's tag list becomes link rows, read from that user's tags dir URI.
        assertEquals(List.of("TYPE_A"), rows(WalletContract.Users.buildTagsDirUri("u1"), "tag_id"));
    }

}
