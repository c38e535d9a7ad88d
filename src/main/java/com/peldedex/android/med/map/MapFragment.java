/*
 * Shows a map that is centred on the stored location, after first storing the device's last GPS
 * fix when one is available and permitted. Markers for places then arrive page by page. Each
 * finished load adds its markers, and if the loader reports a page token different from the last
 * one, the loader restarts with that token. Tapping a marker, or reloading with coordinates, shows
 * a title in the child info panel and reports it to the host through Callbacks. The order of steps
 * is: onCreateView asks for the map, onMapReady checks the permission, search starts the loader.
 * Every lifecycle event is forwarded to the MapView.
 */
package com.peldedex.android.med.map;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.peldedex.android.med.R;
import com.peldedex.android.med.map.util.MarkerLoadingTask;
import com.peldedex.android.med.map.util.MarkerModel;
import com.peldedex.android.med.ui.BaseFragment;
import com.peldedex.android.med.util.PrefUtils;

import java.util.HashMap;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * The map of the health facilities near the device's last known location, stored as the user's.
 * Their markers come page by page from {@link MarkerLoadingTask}; a tapped marker shows its place
 * in the sliding info panel.
 */
public class MapFragment extends BaseFragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, MapInfoFragment.Callback,
        LoaderManager.LoaderCallbacks<List<MarkerLoadingTask.MarkerEntry>> {

    private static final String TAG = makeLogTag(MapFragment.class);

    /**
     * Every page uses this one loader id, so restartLoader replaces the previous page's loader
     * instead of running beside it.
     */
    private static final int MARKERS_LOADER = 1;

    /**
     * The permission result does not check this code, so any result triggers the search.
     */
    private static final int REQUEST_LOCATION = 34;

    /**
     * Used both for the first camera position and when moving to a place picked in the search.
     */
    private static final float ZOOM = 14f;

    public interface Callbacks {
        void onInfoShowTitle(String eventId, String eventTitle, int columnOffset);

        void onInfoHide();
    }

    private static final Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onInfoShowTitle(String eventId, String eventTitle, int columnOffset) {
        }

        @Override
        public void onInfoHide() {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    private MapView mMapView;
    private GoogleMap mMap;
    private MapInfoFragment mInfoFragment;

    // place ids repeat from page to page, so the markers are the keys
    private final HashMap<Marker, MarkerModel> mMarkers = new HashMap<>();

    // the page token the last load was asked for
    private String mToken;

    // left edge of the info panel
    private int mInfoLeft;

    public static MapFragment newInstance(Bundle args) {
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Callbacks keeps the no-op callbacks.
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reverting on detach stops panel events from reaching an activity the fragment has left.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        mMapView = (MapView) root.findViewById(R.id.map);
        // The MapView needs its own onCreate, with the saved state, before the map is requested.
        // The lifecycle overrides below keep forwarding events to it.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // After recreation the child fragment manager still holds the panel, so reusing it avoids
        // adding a second one.
        mInfoFragment = (MapInfoFragment) getChildFragmentManager().findFragmentById(R.id.map_info);
        if (mInfoFragment == null) {
            mInfoFragment = SlideableInfoFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.map_info, mInfoFragment).commit();
        }
        return root;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        // The click listener is set before any marker exists, so every marker the loader adds can
        // be tapped.
        mMap.setOnMarkerClickListener(this);
        if (!hasLocationPermission()) {
            // the search waits for the answer (below 23 the permission comes with the install)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        search();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // granted or not, the search runs; without the device's location around the stored one
        search();
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Stores the device's last known location, when there is one, and searches around the stored one. */
    private void search() {
        // The fix is read only while the permission is granted, and with no fix the previously
        // stored coordinates are used unchanged.
        Location location = !hasLocationPermission() ? null : ((LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            PrefUtils.setLatitude(getActivity(), (float) location.getLatitude());
            PrefUtils.setLongitude(getActivity(), (float) location.getLongitude());
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(PrefUtils.getLatitude(getActivity()),
                PrefUtils.getLongitude(getActivity())), ZOOM));
        // initLoader reuses an existing loader with this id, so calling search again does not
        // start the page sequence over.
        getLoaderManager().initLoader(MARKERS_LOADER, null, this);
    }

    @Override
    public Loader<List<MarkerLoadingTask.MarkerEntry>> onCreateLoader(int id, Bundle args) {
        // mToken is null for the first page. After that it holds the token saved in
        // onLoadFinished, which decides the page this task fetches.
        MarkerLoadingTask task = new MarkerLoadingTask(getActivity(), mToken);
        task.forceLoad();
        return task;
    }

    @Override
    public void onLoadFinished(Loader<List<MarkerLoadingTask.MarkerEntry>> loader,
                               List<MarkerLoadingTask.MarkerEntry> entries) {
        for (MarkerLoadingTask.MarkerEntry entry : entries) {
            // The added marker is stored on the model and also used as the map key, so
            // onMarkerClick can find the model from the tapped marker.
            entry.model.marker = mMap.addMarker(entry.options);
            mMarkers.put(entry.model.marker, entry.model);
        }
        // the task has no token when the answer has no next page
        String token = ((MarkerLoadingTask) loader).getToken();
        // Loading stops when there is no token or when the token equals the one already requested.
        // For example, a first load with mToken null reports "A", so the loader restarts with "A".
        // That load reports "B" and it restarts again, and a load that reports null ends the
        // sequence.
        if (token != null && !token.equals(mToken)) {
            LOGD(TAG, "Loading the next page of places");
            mToken = token;
            getLoaderManager().restartLoader(MARKERS_LOADER, null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MarkerLoadingTask.MarkerEntry>> loader) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker not added by the loader has no model, and tapping it shows nothing in the
        // panel.
        MarkerModel model = mMarkers.get(marker);
        if (model != null) {
            // The model's type is passed into showInfo's color parameter, and the marker's snippet
            // becomes the panel text.
            showInfo(model.id, model.type, model.label, marker.getSnippet());
        }
        // Returning false lets the map also run its default handling for the tapped marker.
        return false;
    }

    /**
     * A place picked in the search: the map moves there and the panel shows it.
     */
    @Override
    public void reloadFromArguments(Bundle arguments, boolean forceSpinner) {
        // Nothing happens before the map is ready or when the arguments carry no "lat". A missing
        // "lon" reads as 0.0.
        if (mMap == null || !arguments.containsKey("lat")) {
            return;
        }
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(arguments.getDouble("lat"), arguments.getDouble("lon")), ZOOM));
        // A place from the search has no marker id, so it goes out with a null id and -1 as the
        // color.
        showInfo(null, -1, arguments.getString("label"), arguments.getString("address"));
    }

    private void showInfo(String id, int color, String title, String desc) {
        mInfoFragment.showTitleOnly(color, title, desc);
        // The host receives the panel's last reported left edge, which is 0 until the panel
        // reports its size.
        mCallbacks.onInfoShowTitle(id, title, mInfoLeft);
    }

    @Override
    public void onInfoSizeChanged(int left, int top, int right, int bottom) {
        mInfoLeft = left;
        // A top at or below the bottom means the panel has no height, so the host is told to hide
        // the title.
        if (top >= bottom) {
            mCallbacks.onInfoHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment, the reverse of the order used in onResume.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView belongs to the fragment's view, so it is destroyed together with the view
        // rather than with the fragment.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView writes its state into the same bundle that onCreateView hands back to
        // mMapView.onCreate on recreation.
        mMapView.onSaveInstanceState(outState);
    }
}
