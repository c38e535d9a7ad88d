/*
 * Opens DoctorDetailActivity twice under Robolectric. The first time it gets only an id, so the
 * screen loads the doctor from the local web API server. The second time a Doctor parsed from JSON
 * is passed as a parcelable extra, so the screen fills its views at once. The id case waits on
 * Idle.until for the title and then for the map view's GoogleMap before checking the camera.
 */
package com.peldedex.android.med.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Doctor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One doctor: passed whole by the list or fetched by id (the dashboard's doctor service), with the
 * practice on the map and the share action.
 */
@RunWith(RobolectricTestRunner.class)
public class DoctorDetailActivityTest {

    /**
     * Reads a TextView's text as a String; the id must belong to a TextView or the cast fails.
     */
    private static String text(DoctorDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDoctorFetchedByIdOrPassedAndSharesIt() throws Exception {
        webapi.WebApiServer.start();
        // Location permission is granted before either activity is built, so it is already held
        // while each screen sets itself up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DoctorDetailActivity byId = Robolectric.buildActivity(DoctorDetailActivity.class,
                new Intent().putExtra("STATE_ID", "d03")).setup().get();
        Idle.until(() -> text(byId, R.id.profile_title).length() > 0);
        assertEquals("Cora Carver", text(byId, R.id.profile_title));
        assertEquals("Boise Family Medicine Clinic", text(byId, R.id.profile_subtitle));
        assertEquals("(+1) 5035550102", text(byId, R.id.profile_phone));
        assertEquals(1, ((LinearLayout) byId.findViewById(R.id.profile_education)).getChildCount());
        // the practice is on the map, the camera on it
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) byId.findViewById(R.id.profile_map)).getMapAsync(googleMap -> map[0] = googleMap);
        Idle.until(() -> map[0] != null);
        // The camera's latitude is compared within 1e-6 to allow for rounding in the stored
        // double.
        assertEquals(43.622, map[0].getCameraPosition().target.latitude, 1e-6);

        // A doctor with only a profile and one rating, and no practice or phone, so this case
        // checks only the title, the subtitle and sharing.
        Doctor passed = new Gson().fromJson("{\"uid\":\"x1\",\"profile\":{\"first_name\":\"Lea\",\"last_name\":\"Moss\","
                + "\"title\":\"MD\"},\"ratings\":[{\"rating\":4.5}]}", Doctor.class);
        DoctorDetailActivity byExtra = Robolectric.buildActivity(DoctorDetailActivity.class,
                new Intent().putExtra("STATE_FILTER", passed)).setup().get();
        assertEquals("Lea Moss", text(byExtra, R.id.profile_title));
        assertEquals("MD", text(byExtra, R.id.profile_subtitle));
        shadowOf(byExtra).clickMenuItem(R.id.menu_service_detail_share);
        Intent share = shadowOf(byExtra).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must begin with "Dr ", the full name and a space.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Dr Lea Moss "));
    }
}
