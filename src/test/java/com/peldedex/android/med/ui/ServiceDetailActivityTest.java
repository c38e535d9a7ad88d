/*
 * Opens ServiceDetailActivity with a Service filter and a filled-in Asset, as the assets list
 * would pass them, and checks the detail in three steps on the same activity. First come the
 * texts, the rating and the discount card. Next comes the map, awaited through getMapAsync until
 * its camera target equals the place the local web API server gives for the asset. Last comes the
 * pay dialog: an amount of "." records nothing, while 500 is stored as a -500 transaction, and a
 * service row is made for the asset.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Asset;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.provider.WalletContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * An asset's detail, as the assets list opens it: distance, discount, rating and the discount's
 * card; the map moves to the asset once the detail stand-in answers; paying records the amount as
 * an expense of the asset's own service.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDetailActivityTest {

    @Test
    public void showsTheAssetMovesTheMapAndRecordsAPayment() throws Exception {
        webapi.WebApiServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The location permission is granted on the application before setup, so the activity
        // starts with it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Service filter = new Service();
        filter.tag = "SERVICE_LAB";
        Asset asset = new Asset();
        asset.id = "lab-1";
        asset.name = "City Lab";
        // as the assets list gives it: with the tags of the service it is listed under
        asset.tags = Arrays.asList("SERVICE_LAB", "SERVICE_DIAGNOSTICS");
        // A distance of 1.5 is expected to show with two decimals and a km unit, as "1.50 km
        // away".
        asset.distance = 1.5;
        // The stored rating of 8 is expected to show as 4 on the expanded RatingBar.
        asset.rating = 8;
        asset.discount = new Asset.Discount();
        // With the discount active, both the discount view and the dining card header are expected
        // to be visible.
        asset.discount.active = true;
        asset.discount.amount = 15;
        asset.discount.description = "15% off blood tests";
        Intent intent = new Intent(context, ServiceDetailActivity.class)
                .putExtra("STATE_FILTER", filter).putExtra("STATE_ASSET", asset);
        ServiceDetailActivity activity = Robolectric.buildActivity(ServiceDetailActivity.class, intent)
                .setup().get();

        assertEquals("City Lab", ((TextView) activity.findViewById(R.id.title)).getText());
        assertEquals("1.50 km away", ((TextView) activity.findViewById(R.id.vwDistance)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vwDiningDiscount).getVisibility());
        assertEquals(4f, ((RatingBar) activity.findViewById(R.id.vwRatingExpanded)).getRating(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vwDiningCardHeader).getVisibility());

        // A one-element array lets the lambda hand the map back, because a captured local must be
        // effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapActivity)).getMapAsync(googleMap -> map[0] = googleMap);
        // the stand-in's place of lab-1 in stubs/webapi/assets.json
        LatLng lab = new LatLng(-1.2833, 36.8167);
        // The wait ends only when the map is ready and its camera target equals lab.
        ServiceRows.await(() -> map[0] != null && lab.equals(map[0].getCameraPosition().target));
        assertEquals(lab, map[0].getCameraPosition().target);

        activity.findViewById(R.id.dining_card_pay_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // a lone decimal point is no amount: the dialog records nothing
        ((EditText) dialog.getInputEditText()).setText(".");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The pay button is pressed again, and the latest dialog is fetched again for the second
        // try.
        activity.findViewById(R.id.dining_card_pay_button).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getInputEditText()).setText("500");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Cursor[] trx = new Cursor[1];
        // Polls until the transactions table has a first row; each round runs a new query and
        // keeps its cursor in trx[0].
        ServiceRows.await(() -> (trx[0] = context.getContentResolver().query(
                WalletContract.Trxs.buildTrxUri(context), null, null, null, null)).moveToFirst());
        // The paid 500 is expected to be stored negated as an expense, titled with the asset's
        // name.
        assertEquals(-500, trx[0].getDouble(trx[0].getColumnIndex("trx_amount")), 0);
        assertEquals("City Lab", trx[0].getString(trx[0].getColumnIndex("trx_title")));
        // A service row for the asset is expected, with its id built from the name ("City Lab"
        // gives SERVICE_CITY_LAB); its tags hold CATEGORY_FREQUENT and the filter's SERVICE_LAB,
        // not the asset's SERVICE_DIAGNOSTICS.
        ServiceRows.await(() -> ServiceRows.find(context, "SERVICE_CITY_LAB") != null);
        Cursor service = ServiceRows.find(context, "SERVICE_CITY_LAB");
        assertEquals("CATEGORY_FREQUENT,SERVICE_LAB", service.getString(service.getColumnIndex("service_tags")));
    }
}
