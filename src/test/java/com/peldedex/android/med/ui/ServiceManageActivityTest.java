/*
 * Drives ServiceManageActivity through save(), which fills the name and count fields, taps the OK
 * menu item and requires the screen to finish. Each result is then read back by id through
 * ServiceRows.find rather than from the views. The first test starts the screen with only a
 * category extra and expects a new row whose id is built from the typed name. The second starts it
 * on an existing service's URI and expects the name to change while the counter, discount and
 * extra tags survive.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.peldedex.android.med.R;
import com.peldedex.android.med.provider.WalletContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Managing services: the manage screen adds a service under the chosen type, or, opened on a
 * service's URI, edits that service in place.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManageActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so the Health type is the one the new service is expected to
        // carry.
        ServiceRows.tag(mContext, "TYPE_HEALTH", "Health", "TYPE", 1);
    }

    private ServiceManageActivity save(Intent intent, String name, String count) throws Exception {
        ServiceManageActivity activity = Robolectric.buildActivity(ServiceManageActivity.class, intent)
                .setup().get();
        // The wait lets the spinner's load finish before the fields are filled and saved.
        ServiceRows.await(() -> activity.<android.widget.Spinner>findViewById(R.id.spinner_1).getCount() > 0);
        ((EditText) activity.findViewById(R.id.edit_text_1)).setText(name);
        ((EditText) activity.findViewById(R.id.edit_text_2)).setText(count);
        // Tapping OK must both save and finish; the assertion below fails the test if the form
        // stays open.
        shadowOf(activity).clickMenuItem(R.id.menu_ok);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void addsANewServiceUnderTheChosenType() throws Exception {
        Intent intent = new Intent(mContext, ServiceManageActivity.class)
                .putExtra("title", mContext.getString(R.string.title_section_manage))
                .putExtra("category", "SERVICE");
        // With "Blood test", the expected id is SERVICE_BLOOD_TEST: the category, then the name
        // upper-cased with the space turned into an underscore.
        save(intent, "Blood test", "3");

        // The row may be written after the activity finishes, so it is polled before it is read.
        ServiceRows.await(() -> ServiceRows.find(mContext, "SERVICE_BLOOD_TEST") != null);
        Cursor row = ServiceRows.find(mContext, "SERVICE_BLOOD_TEST");
        assertEquals("Blood test", row.getString(row.getColumnIndex("service_name")));
        assertEquals(3, row.getInt(row.getColumnIndex("service_counter")));
        assertEquals("TYPE_HEALTH", row.getString(row.getColumnIndex("service_tags")));
    }

    @Test
    public void editsTheServiceItsUriNames() throws Exception {
        // The tags hold a second entry that is not a type, so the edit is expected to keep
        // ACCOUNT_1 next to the type.
        ServiceRows.service(mContext, "SERVICE_XRAY", "X-ray", "SERVICE", "TYPE_HEALTH,ACCOUNT_1");
        ContentValues price = new ContentValues();
        price.put("service_discount", 12.5);
        // The discount of 12.5 replaces the 50 that ServiceRows.service stores, so a surviving
        // 12.5 shows the edit did not reset it.
        mContext.getContentResolver().update(WalletContract.Services.buildServiceUri(mContext, "SERVICE_XRAY"),
                price, null, null);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                WalletContract.Services.buildServiceUri(mContext, "SERVICE_XRAY"));
        intent.setClass(mContext, ServiceManageActivity.class);
        // An empty count is saved, and the counter of 2 stored by ServiceRows.service is expected
        // to stay.
        ServiceManageActivity activity = save(intent, "Chest X-ray", "");

        // name() returns null for a missing row, so the poll keeps going instead of throwing while
        // the update is pending.
        ServiceRows.await(() -> "Chest X-ray".equals(name(ServiceRows.find(mContext, "SERVICE_XRAY"))));
        Cursor row = ServiceRows.find(mContext, "SERVICE_XRAY");
        assertEquals("Chest X-ray", name(row));
        // the stored count, value and tags beyond the type stay
        assertEquals(2, row.getInt(row.getColumnIndex("service_counter")));
        assertEquals(12.5, row.getDouble(row.getColumnIndex("service_discount")), 0);
        assertEquals("TYPE_HEALTH,ACCOUNT_1", row.getString(row.getColumnIndex("service_tags")));
        // The one-argument URI covers all services, and a single row there shows the edit updated
        // X-ray in place rather than adding a service.
        assertEquals(1, mContext.getContentResolver().query(WalletContract.Services.buildServiceUri(activity),
                null, null, null, null).getCount());
    }

    /**
     * A null-tolerant read of service_name for the poll above.
     */
    private static String name(Cursor row) {
        return row == null ? null : row.getString(row.getColumnIndex("service_name"));
    }
}
