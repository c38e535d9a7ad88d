package com.peldedex.android.med.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.peldedex.android.med.R;
import com.peldedex.android.med.ui.DashboardActivity;
import com.peldedex.android.med.util.PrefUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map of nearby health facilities, the dashboard's map mode. Markers come from the
 * nearby-places stand-in (stubs/webapi/places.json) around the stored location.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private Activity mActivity;
    private MapFragment mFragment;
    private GoogleMap mMap;

    @Before
    public void setUp() throws Exception {
        webapi.WebApiServer.start();
    }

    /** The dashboard in map mode, the device at the location, its map page's fragment and map. */
    private void host(float lat, float lng) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        PrefUtils.setDashboardMode(context, 0);
        PrefUtils.markUserSeenFeature(context);
        mActivity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        for (int i = 0; i < 100 && mFragment == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : mActivity.getFragmentManager().getFragments()) {
                if (fragment instanceof MapFragment && fragment.getView() != null) {
                    mFragment = (MapFragment) fragment;
                }
            }
        }
        ((MapView) mFragment.getView().findViewById(R.id.map)).getMapAsync(map -> mMap = map);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Centres the map on the point and taps the middle of the screen; the panel's title. */
    private String tap(double lat, double lng) {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17f));
        View map = mActivity.findViewById(R.id.map);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        float x = at[0] + map.getWidth() / 2f, y = at[1] + map.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            mActivity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) mActivity.findViewById(R.id.info_title)).getText().toString();
    }

    /** Waits for the pages of places until the one at the point is on the map. */
    private void awaitPlace(double lat, double lng, String name) throws InterruptedException {
        for (int i = 0; i < 100 && !name.equals(tap(lat, lng)); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void placesNearTheLocationShowTheirMarkersPageByPageAndATapShowsThePlace() throws Exception {
        host(-1.2864f, 36.8172f);
        // the map stores the device's location for its search
        assertEquals(-1.2864f, PrefUtils.getLatitude(mActivity), 0);
        assertEquals(36.8172f, PrefUtils.getLongitude(mActivity), 0);
        // the farthest hospital comes on the last of three pages, through two next_page_tokens
        awaitPlace(-1.2614, 36.8240, "Aga Khan University Hospital");
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) mActivity.findViewById(R.id.sliding_layout);
        // the panel is raised to the title's height (it slides there on the next frames)
        assertEquals(mActivity.getResources().getDimensionPixelOffset(R.dimen.height_title_only), panel.getPanelHeight());
        // its hours are 00:00-24:00 (places.json)
        assertEquals("Open", ((TextView) mActivity.findViewById(R.id.info_subtitle)).getText().toString());
        assertEquals("Kenyatta Avenue Chemist", tap(-1.2856, 36.8190));
        // a dentist is not among the requested types: no marker, the panel keeps the last place
        assertEquals("Kenyatta Avenue Chemist", tap(-1.2838, 36.8226));
        // a place whose icon (a drugstore's) is none of icons/ shows too
        assertEquals("Westlands Pharmacy", tap(-1.2676, 36.8108));
    }

    @Test
    public void noPlaceInReachShowsNoneAndAPlaceSearchMovesTheMapThere() throws Exception {
        // nothing within reach of this location: the answer has no results and no next page
        host(-4.05f, 39.66f);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("", tap(-1.2958, 36.8037));
        // the dashboard's reload of its pages carries no place: the map stays
        Bundle reload = new Bundle();
        reload.putInt("index", 0);
        reload.putString("ACCOUNT", "Services");
        mFragment.reloadFromArguments(reload, false);
        assertEquals(-1.2958, mMap.getCameraPosition().target.latitude, 1e-6);
        // the dashboard hands on the picked place as its result of the place search
        Bundle place = new Bundle();
        place.putString("label", "Coast General Hospital");
        place.putDouble("lat", -4.0547);
        place.putDouble("lon", 39.6636);
        place.putString("address", "Moi Ave, Mombasa");
        mFragment.reloadFromArguments(place, true);
        assertEquals(new LatLng(-4.0547, 39.6636), mMap.getCameraPosition().target);
        assertEquals("Coast General Hospital", ((TextView) mActivity.findViewById(R.id.info_title)).getText().toString());
        assertEquals("Moi Ave, Mombasa", ((TextView) mActivity.findViewById(R.id.info_subtitle)).getText().toString());
    }
}
