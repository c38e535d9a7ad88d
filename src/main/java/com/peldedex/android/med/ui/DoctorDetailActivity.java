/*
 * Shows one doctor's profile: the name, the first practice's address and phone, a map marker, a
 * rating, an education list, a bio and a photo. The doctor arrives either as a parcelable in the
 * launching intent or, when only an id is given, is fetched in the background by DoctorsLoader,
 * which stores it in mDoctor before profileDoctor fills the views. Two cursor loaders hold tag and
 * service metadata. The service metadata decides whether the favorite item shows the on or off
 * heart, and updateService adds or deletes the doctor as a saved service, then restarts that
 * loader so the icon follows. Scrolling the app bar fades the large title block out and the
 * toolbar title in.
 */
package com.peldedex.android.med.ui;

import android.Manifest;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.DoctorsHandler;
import com.peldedex.android.med.io.model.Doctor;
import com.peldedex.android.med.io.model.Education;
import com.peldedex.android.med.io.model.Practice;
import com.peldedex.android.med.io.model.Rating;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.map.util.MarkerLoadingTask;
import com.peldedex.android.med.map.util.MarkerModel;
import com.peldedex.android.med.model.ServiceMetadata;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.util.ColorUtils;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.MapUtils;
import com.peldedex.android.med.util.ServicesHelper;
import com.peldedex.android.med.util.StringsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

public class DoctorDetailActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AppBarLayout.OnOffsetChangedListener {
    private static final String TAG = "DoctorDetailActivity";

    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;
    private TextView mTitle;
    private LinearLayout mTitleContainer;
    /**
     * Track the visibility each title was last animated to, so each fade runs once per threshold
     * crossing and not on every offset callback.
     */
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;

    private ImageView mProfileImage;
    private TextView mProfileTitle;
    private TextView mProfileSubTitle;
    private View mProfileCall;
    private TextView mProfilePhone;
    private TextView mProfileCity;
    private TextView mProfileState;
    private TextView mProfileAllows;
    private TextView mProfileDescription;
    private LinearLayout mProfileEducation;
    private RatingBar mProfileRating;
    private MapView mProfileMap;

    private TagMetadata mTagMetadata = null;
    private ServiceMetadata mServiceMetadata = null;
    /**
     * Set in onPause and cleared in onResume. It limits the metadata reload to a real return to
     * the screen, not the first resume after onCreate.
     */
    private boolean mWasPaused = false;
    private Doctor mDoctor;
    /**
     * Kept so a fetch still in flight can be cancelled before a new one is started for another id.
     */
    private DoctorsLoader mDoctorsLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_detail);
        bindActivity(savedInstanceState);
        mAppBarLayout.addOnOffsetChangedListener(this);
        mToolbar.inflateMenu(R.menu.menu_service_detail);
        // The toolbar title starts faded out because the app bar starts expanded, where the large
        // title container is shown instead.
        startAlphaAnimation(mTitle, 0, View.INVISIBLE);
    }

    private void bindActivity(Bundle savedInstanceState) {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_ab_back_material);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle = (TextView) findViewById(R.id.main_textview_title);
        mTitleContainer = (LinearLayout) findViewById(R.id.main_linearlayout_title);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.main_appbar);

        mProfileImage = (ImageView) findViewById(R.id.profile_image);
        mProfileTitle = (TextView) findViewById(R.id.profile_title);
        mProfileSubTitle = (TextView) findViewById(R.id.profile_subtitle);
        mProfileCall = findViewById(R.id.profile_call);
        mProfilePhone = (TextView) findViewById(R.id.profile_phone);
        mProfileCity = (TextView) findViewById(R.id.profile_text_city);
        mProfileState = (TextView) findViewById(R.id.profile_text_state);
        mProfileAllows = (TextView) findViewById(R.id.profile_allows_accepts);
        mProfileDescription = (TextView) findViewById(R.id.profile_description);
        mProfileEducation = (LinearLayout) findViewById(R.id.profile_education);
        mProfileRating = (RatingBar) findViewById(R.id.profile_ratingbar);
        mProfileMap = (MapView) findViewById(R.id.profile_map);
        // MapView must receive the activity's lifecycle calls itself. This call pairs with the
        // onResume, onDestroy and onLowMemory forwarding further down.
        mProfileMap.onCreate(savedInstanceState);

        // A doctor passed whole under "STATE_FILTER" is shown at once. Otherwise only the id under
        // "STATE_ID" is known, and the profile is filled in later from
        // DoctorsLoader.onPostExecute.
        mDoctor = getIntent().getParcelableExtra("STATE_FILTER");
        if (mDoctor == null) {
            String id = getIntent().getStringExtra("STATE_ID");
            if (mDoctorsLoader != null) {
                mDoctorsLoader.cancel(true);
            }
            mDoctorsLoader = new DoctorsLoader(id);
            mDoctorsLoader.execute();
        } else {
            profileDoctor();
        }
    }

    /**
     * Fills every profile view from mDoctor. It is called either directly from bindActivity or
     * after the background fetch. It also restarts both metadata loaders, so the favorite icon
     * reflects this doctor once the service cursor arrives.
     */
    private void profileDoctor() {
        if (mDoctor == null) {
            return;
        }
        reloadTagMetadata();
        reloadServiceMetadata();

        final String name = StringsUtil.formatName(mDoctor.profile.first_name, mDoctor.profile.last_name);
        mTitle.setText(StringsUtil.formatName(mDoctor.profile.first_name, mDoctor.profile.last_name));
        mProfileTitle.setText(name);

        // Only the first practice is used for the subtitle, city, state, phone and map. A doctor
        // with no practices falls back to the profile title, with the location and call views
        // hidden.
        Practice practice = (mDoctor.practices != null && mDoctor.practices.size() > 0) ?
                mDoctor.practices.get(0) : null;
        if (practice != null) {
            mProfileSubTitle.setText(practice.name);
            mProfileCity.setText(practice.visit_address.city);
            mProfileCity.setVisibility(View.VISIBLE);
            mProfileState.setText(practice.visit_address.state_long);
            mProfileState.setVisibility(View.VISIBLE);
            // Only the first listed phone number is shown and dialled, and the call button exists
            // only when that number is non-empty.
            String phone = (practice.phones != null && !practice.phones.isEmpty()) ?
                    practice.phones.get(0).number : null;
            if (!TextUtils.isEmpty(phone)) {
                mProfilePhone.setText(StringsUtil.formatPhone(phone));
                mProfilePhone.setVisibility(View.VISIBLE);
                mProfileCall.setVisibility(View.VISIBLE);
                final String phone2 = phone;
                mProfileCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.fromParts("tel", StringsUtil.formatPhone(phone2, false), null));
                        startActivity(intent);
                        // Placing a call also records the doctor as a saved service. Silent mode
                        // always writes the service, so this never removes an existing favorite
                        // and shows no snackbar.
                        updateService(true);
                    }
                });
            } else {
                mProfilePhone.setVisibility(View.GONE);
                mProfileCall.setVisibility(View.GONE);
            }
            final Practice practice2 = practice;
            // The map is set up asynchronously. The marker and camera are applied only once the
            // map is ready, using the captured practice and name.
            mProfileMap.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Without location permission the my-location layer stays off, but the camera
                    // still moves and the marker is placed.
                    if (ContextCompat.checkSelfPermission(DoctorDetailActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    try {
                        MapsInitializer.initialize(DoctorDetailActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // move camera to the practice's location
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(practice2.visit_address.lat, practice2.visit_address.lon), 16.19f));
                    // The marker is labelled with the doctor's name in the grey resource color,
                    // and the created Marker is stored back on its model.
                    int color = ContextCompat.getColor(DoctorDetailActivity.this, R.color.grey);
                    LatLng latLng = new LatLng(practice2.visit_address.lat, practice2.visit_address.lon);
                    MarkerOptions markerOptions = MapUtils.createLabelMarker(name, latLng, color);
                    MarkerModel markerEntryModel = new MarkerModel(name, color, name, "", null);
                    Marker marker = googleMap.addMarker(
                            new MarkerLoadingTask.MarkerEntry(markerEntryModel, markerOptions).options);
                    marker.setVisible(true);
                    markerEntryModel.marker = marker;
                    // This second camera move also targets the marker's position, at the same
                    // zoom. It additionally fixes bearing at 1 and tilt at 0.
                    centerOnLocation(googleMap, marker.getPosition(), true);
                }
            });
        } else {
            mProfileSubTitle.setText(mDoctor.profile.title);
            mProfileCity.setVisibility(View.GONE);
            mProfileState.setVisibility(View.GONE);
            mProfilePhone.setVisibility(View.GONE);
            mProfileCall.setVisibility(View.GONE);
        }

        // rating
        float rating = 0.0f;
        // Uses the first rating that is non-null and above zero. Example: ratings of 0, then 4.5,
        // then 3 give 4.5. A non-empty list with no positive value still shows the bar, set to 0.
        // A null or empty list hides it.
        if (mDoctor.ratings != null && mDoctor.ratings.size() > 0) {
            for (Rating r : mDoctor.ratings) {
                if (r != null && r.rating > 0.0f) {
                    rating = r.rating;
                    break;
                }
            }
            mProfileRating.setVisibility(View.VISIBLE);
            mProfileRating.setRating(rating);
        } else {
            mProfileRating.setVisibility(View.GONE);
        }

        // education
        if (mDoctor.educations != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            for (Education e : mDoctor.educations) {
                View educationView = layoutInflater.inflate(R.layout.listitem_education, null, false);
                ((TextView) educationView.findViewById(R.id.text1)).setText(e.degree);
                ((TextView) educationView.findViewById(R.id.text2)).setText(e.school);
                mProfileEducation.addView(educationView);
            }
        }

        mProfileDescription.setText(mDoctor.profile.bio);

        ImageLoader imageLoader = new ImageLoader(this);
        imageLoader.loadImage(mDoctor.profile.image_url, mProfileImage);
    }

    /**
     * Builds a full camera position rather than a plain target and zoom, so bearing and tilt are
     * reset along with the move. The animate flag chooses an animated or an instant change.
     */
    private void centerOnLocation(GoogleMap googleMap, LatLng latLng, boolean animate) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .bearing(1)
                .target(latLng)
                .zoom(16.19f)
                .tilt(0)
                .build();
        if (animate) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWasPaused = true;
    }

    @Override
    public void onResume() {
        // The map is resumed before super.onResume, mirroring the lifecycle forwarding in
        // onDestroy and onLowMemory.
        if (mProfileMap != null) {
            mProfileMap.onResume();
        }
        super.onResume();
        LOGD(TAG, "onResume..was paused: " + mWasPaused);
        // After the screen was paused, favorites may have changed elsewhere, so both metadata
        // loaders are restarted to refresh the heart icon.
        if (mWasPaused) {
            mWasPaused = false;
            LOGD(TAG, "Reloading data as a result of onResume");
            reloadTagMetadata();
            reloadServiceMetadata();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mProfileMap != null) {
            mProfileMap.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mProfileMap != null) {
            mProfileMap.onLowMemory();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated on every menu rebuild. The invalidateOptionsMenu call in onLoadFinished routes
        // back here, so updateMenu can set the heart from fresh service metadata.
        getMenuInflater().inflate(R.menu.menu_service_detail, menu);
        updateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.menu_service_detail_favorite) {
            updateService();
            return true;
        }

        // The shared text is "Dr", the formatted name, then the first practice's formatted phone
        // if there is a practice, then the share link. Example: "Dr Jane Roe 555 0100 <link>".
        // Without a loaded profile nothing is sent and false is returned.
        if (id == R.id.menu_service_detail_share) {
            String visitLink = getString(R.string.details_share_link);
            if (mDoctor != null && mDoctor.profile != null) {
                String userText = "Dr " + StringsUtil.formatName(mDoctor.profile.first_name, mDoctor.profile.last_name);
                if (mDoctor.practices != null && !mDoctor.practices.isEmpty()) {
                    Practice practice = mDoctor.practices.get(0);
                    String phone = StringsUtil.formatPhone(
                            (practice.phones != null && !practice.phones.isEmpty()) ? practice.phones.get(0).number : null);
                    userText += " " + phone;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, userText + " " + visitLink);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(visitLink));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                startActivity(shareIntent);
                return true;
            }
        }

        return false;
    }

    private void updateMenu(Menu menu) {
        // The icon is left as inflated until service metadata, the menu and the doctor are all
        // present.
        if (mServiceMetadata == null || menu == null || mDoctor == null) {
            return;
        }
        MenuItem menuItem = menu.findItem(R.id.menu_service_detail_favorite);
        if (menuItem != null) {
            // The tag is built exactly as in updateService, so a doctor saved there is found here
            // and shown with the filled heart.
            String tag = "SERVICE_" + StringsUtil.replace(mDoctor.uid, " ", "_");
            boolean favorite = mServiceMetadata.getService(tag) != null;
            menuItem.setIcon(favorite? R.drawable.ic_btn_heart_on : R.drawable.ic_btn_heart_off);
        }
    }

    private void updateService() {
        updateService(false);
    }

    /**
     * The condition reduces to silent || service == null. A silent call always writes the service
     * and never deletes it. A non-silent call adds when the doctor is absent and deletes when
     * present. A non-silent call does nothing until mServiceMetadata is loaded.
     */
    private void updateService(boolean silent) {
        if (mDoctor == null || (mServiceMetadata == null && !silent)) {
            return;
        }
        String serviceTag = "SERVICE_" + StringsUtil.replace(mDoctor.uid, " ", "_");
        String serviceTitle = "Dr " + StringsUtil.formatName(mDoctor.profile.first_name, mDoctor.profile.last_name);

        // Without service metadata, a silent call finds no existing entry and creates a new one.
        // The earlier guard already returned for non-silent calls in that case.
        Service service = mServiceMetadata != null ? mServiceMetadata.getServiceIo(serviceTag) : null;
        if (service == null && !silent || silent) {
            LOGD(TAG, "Service: " + null);
            // create service
            service = new Service();
            service.original_id = mDoctor.uid;
            service.tag = serviceTag;
            service.name = serviceTitle;
            service.category = "SERVICE";
            service.icon = mDoctor.profile.image_url;
            service.logo = mDoctor.profile.image_url;
            // Saved doctors carry two fixed tags and a freshly generated color. The tags list is
            // also flattened into tagsString for storage.
            service.tags = StringsUtil.toList(new String[] {"CATEGORY_FREQUENT", "SERVICE_DOCTORS"}, true);
            service.tagsString = service.makeTagsList();
            service.color = ColorUtils.getColorRGB(ServicesHelper.generateColor());

            new ServicesHelper(this).updateServices(service);
            if (!silent) {
                Snackbar.make(mTitleContainer,
                        getString(R.string.service_favorite_put, serviceTitle), Snackbar.LENGTH_LONG).show();
            }
        } else {
            LOGD(TAG, "Service: " + service.tag);
            // delete service
            new ServicesHelper(this).deleteService(serviceTag);
            Snackbar.make(mTitleContainer,
                    getString(R.string.service_favorite_remove, serviceTitle), Snackbar.LENGTH_LONG).show();
        }
        // Restarting the service loader makes onLoadFinished rebuild the menu, so the heart icon
        // matches the add or delete just made.
        reloadServiceMetadata();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Turns the offset into a collapse fraction. Example: a total scroll range of 400 and an
        // offset of -120 give 0.3, which hides the title block. An offset of -360 gives 0.9, which
        // shows the toolbar title.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
    }

    private void handleToolbarTitleVisibility(float percentage) {
        // The toolbar title is shown only when the bar is at least 90% collapsed, and it is faded
        // out again below that.
        if (percentage >= 0.9f) {
            if (!mIsTheTitleVisible) {
                startAlphaAnimation(mTitle, 200, View.VISIBLE);
                mIsTheTitleVisible = true;
            }
        } else {
            if (mIsTheTitleVisible) {
                startAlphaAnimation(mTitle, 200, View.INVISIBLE);
                mIsTheTitleVisible = false;
            }
        }
    }

    private void handleAlphaOnTitle(float percentage) {
        // The large title block fades out from 30% collapse onward, earlier than the toolbar title
        // appears, so the two are not visible together in the middle range.
        if (percentage >= 0.3f) {
            if (mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, 200, View.INVISIBLE);
                mIsTheTitleContainerVisible = false;
            }
        } else {
            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, 200, View.VISIBLE);
                mIsTheTitleContainerVisible = true;
            }
        }
    }

    /**
     * The visibility argument only picks the fade direction, and the view's visibility property
     * itself is not changed. Because of fillAfter the end alpha stays in place after the
     * animation, so a faded-out view remains transparent.
     */
    public static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    /**
     * restartLoader drops any previous tag loader under this id and starts a new query, so
     * repeated calls always deliver fresh data.
     */
    private void reloadTagMetadata() {
        // (Re)start the tags metadata loader
        getLoaderManager().restartLoader(514, null, this);
    }

    private void reloadServiceMetadata() {
        // (Re)start the services metadata loader
        getLoaderManager().restartLoader(515, null, this);
    }

    /**
     * Only the two metadata ids are handled. Any other id yields a null loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        LOGD(TAG, "onCreateLoader, id=" + id + ", data=" + data);
        CursorLoader result = null;

        if (id == 514) {
            // We are loading the metadata for tags
            LOGD(TAG, "Creating id metadata loader");
            result = TagMetadata.createCursorLoader(this);
        } else if (id == 515) {
            // We are loading the metadata for services
            LOGD(TAG, "Creating service metadata loader");
            result = ServiceMetadata.createCursorLoader(this);
        }

        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        LOGD(TAG, "Loader finished: " +
                (id == 514 ? "tags" :
                        (id == 515 ? "services" : "unknown")) + " " + data.getCount());
        if (id == 514) {
            // The loader owns the cursor and closes it itself, so it is not closed here.
            mTagMetadata = new TagMetadata(data);

        } else if (id == 515) {
            // Replacing the metadata and invalidating the menu makes onCreateOptionsMenu run
            // again, and there updateMenu reads the new favorites.
            mServiceMetadata = new ServiceMetadata(data);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do not care
    }

    /**
     * Fetches one doctor by id off the main thread. onPostExecute then sets mDoctor and fills the
     * screen.
     */
    private class DoctorsLoader extends AsyncTask<String, Void, Doctor> {
        String mId;

        DoctorsLoader(String id) {
            mId = id;
        }

        @Override
        protected void onPreExecute() {
            setRefreshing(true);
        }

        @Override
        protected Doctor doInBackground(String[] params) {
            DoctorDetailActivity context = DoctorDetailActivity.this;
            String key = "YOUR_API_USER_KEY";
            String url = "https://api.betterdoctor.com/2016-03-01/doctors/" + mId + "?";
            try {
                String query = "user_key=" + key + "";
                String s = url + query;
                LOGD(TAG, url);
                String[] strings = new String[1];
                String data = HttpUtil.doGet(s);
                // The single "data" object of the response is wrapped as {"doctors":[...]}. This
                // is the shape the DataHandler's "doctors" handler parses, and the first parsed
                // doctor is returned.
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject(data);
                jsonArray.put(jsonObject.getJSONObject("data"));
                JSONObject dataObject = new JSONObject();
                dataObject.put("doctors", jsonArray);
                strings[0] = dataObject.toString();
                LOGD(TAG, dataObject.toString());
                if (!TextUtils.isEmpty(strings[0])) {
                    DataHandler dh = new DataHandler(context, new String[] { "doctors" });
                    dh.applyData(strings, "Thu, 1 January 2017 00:01:03 +3:00", true);
                    DoctorsHandler doctorsHandler = (DoctorsHandler) dh.getHandler("doctors");
                    return doctorsHandler.getDoctors().get(0);
                }
            } catch (Exception ex) {
                LOGE(TAG, ex.toString(), ex);
            }
            // Any failure, or an empty payload, gives a Doctor carrying only the id.
            Doctor result = new Doctor();
            result.uid = mId;
            return result;
        }

        @Override
        protected void onPostExecute(Doctor doctor) {
            // A result without a profile leaves mDoctor null, and profileDoctor then returns
            // without touching the views.
            mDoctor = (doctor != null && doctor.profile != null) ? doctor : null;
            profileDoctor();
        }
    }
}
