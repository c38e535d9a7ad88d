/*
 * Shows the detail screen for one asset: distance, discount, star rating, cover photo, a pay
 * button, an optional discount card and a map. The service and asset come from the host activity's
 * intent on first creation, or from the saved "arguments" bundle after recreation. onCreateView
 * then fills the views from that asset through createViews and onAssetLoaded. Once the map is
 * ready and location permission is granted, a background DetailTask posts the asset id and service
 * tag with account credentials, reads a "detail" object from the JSON reply and places a labelled
 * marker at its coordinates. The fragment forwards its lifecycle calls to the MapView, and the
 * host activity must implement Callbacks.
 */
package com.peldedex.android.med.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Asset;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.map.util.MarkerLoadingTask;
import com.peldedex.android.med.map.util.MarkerModel;
import com.peldedex.android.med.model.Product;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.DialogHelper;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.ImageLoader;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.MapUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.turbomanage.httpclient.ParameterMap;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;

public class ServiceDetailFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LogUtils.makeLogTag(ServiceDetailFragment.class);
    /**
     * Static, so one slot is shared by every instance of this fragment: starting a new detail
     * request from any instance cancels the one held here, and onDestroy cancels and clears it.
     */
    private static AsyncTask<Object, Void, Asset> mDetailTask;

    public ServiceDetailFragment() {}

    @Override
    public void animateReload() {
    }

    @Override
    public boolean canRecyclerViewScrollUp() {
        return false;
    }

    ViewGroup mCardContainer;

    ImageView mPhotoView;
    RatingBar mRatingBar;
    TextView mDistanceView;
    TextView mDiscountView;
    Button mPayButton;

    View mHeaderText;
    @Override
    public void setContentTopClearance(int i) {
        if(!isAdded()) {
			return;
		}
    }

    @Override
    public void onResume() {
        if(mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if(mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mDetailTask != null) {
            mDetailTask.cancel(true);
            mDetailTask = null;
        }
        if(mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vwDiningCardHeader:
                break;
        }
    }
    /**
     * Created in onCreate, before onCreateView runs, so onAssetLoaded can use it for the cover and
     * card images.
     */
    private ImageLoader mImageLoader;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }
        // Both formatters are switched to the user's display time zone from preferences before any
        // view is built.
        final TimeZone displayTimeZone = PrefUtils.getDisplayTimeZone(getActivity());
        mDateFormat.setTimeZone(displayTimeZone);
        mTimeFormat.setTimeZone(displayTimeZone);

        // After recreation the state comes only from the bundle written by onSaveInstanceState.
        // mCurrentType is restored only here; it is never read from the intent.
        if (savedInstanceState != null) {
            mArguments = savedInstanceState.getParcelable("arguments");
            if (mArguments != null) {
                mService = mArguments.getParcelable("STATE_FILTER");
                mAsset = (Asset) mArguments.getParcelable("STATE_ASSET");
                mCurrentType = mArguments.getString("ACCOUNT");
            }
        } else {
            // On first creation the service and asset come from the host activity's intent extras,
            // under the same keys the saved bundle uses.
            mService = getActivity().getIntent().getParcelableExtra("STATE_FILTER");
            mAsset = (Asset) getActivity().getIntent().getParcelableExtra("STATE_ASSET");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    private View mLoadingView;

    private TextView mEmptyView;
    /**
     * The layout is inflated and filled synchronously; the asset is shown at once, without waiting
     * for the network detail request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.layout_detail_body, container, false);
        createViews(rootView, savedInstanceState);
        mEmptyView = ((TextView) rootView.findViewById(R.id.empty_text));
        mLoadingView = rootView.findViewById(R.id.progress_container);
        return rootView;
    }

    /**
     * Reads mCallbacks from the activity again, then waits for the first global layout before
     * telling the activity the view exists, so the activity sees a measured view.
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCallbacks = (Callbacks) getActivity();

        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The removal method was renamed in Jelly Bean; each branch calls the name its
                    // platform level provides, so the listener fires once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (vto.isAlive()) {
                            vto.removeOnGlobalLayoutListener(this);
                        }
                    } else {
                        if (vto.isAlive()) {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                    }
                    mCallbacks.onFragmentViewCreated(ServiceDetailFragment.this);
                }
            });
        }
    }
    /**
     * Starts as the no-op implementation so that callback calls before attach or after detach do
     * nothing instead of failing on null.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Fails fast with a ClassCastException if the host activity does not implement Callbacks, then
     * notifies it of the attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof ServiceDetailFragment.Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (ServiceDetailFragment.Callbacks) activity;
        mCallbacks.onFragmentAttached(this);
    }

    /**
     * Notifies the activity only if it still implements Callbacks, then falls back to the no-op
     * callbacks so later calls reach nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).onFragmentDetached(this);
        }
        mCallbacks = sDummyCallbacks;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of the
     * fragment's attach, detach and view creation.
     */
    public interface Callbacks {
        /**
         * Called when the Fragment is attached to its parent Activity.
         */
        void onFragmentAttached(ServiceDetailFragment fragment);
        /**
         * Called when the Fragment is detached from its parent Activity.
         */
        void onFragmentDetached(ServiceDetailFragment fragment);
        /**
         * Called when the Fragment's view has been created.
         */
        void onFragmentViewCreated(Fragment fragment);
    }
    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFragmentAttached(ServiceDetailFragment fragment) {
        }
        @Override
        public void onFragmentDetached(ServiceDetailFragment fragment) {
        }
        @Override
        public void onFragmentViewCreated(Fragment fragment) {
        }
    };
    private Asset mAsset;
    private Bundle mArguments;
    private String mCurrentType;
    
    private Service mService;
    
    /**
     * Reuses the existing mArguments bundle if there is one and overwrites its three keys, so the
     * state onCreate reads back is always the latest.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mArguments == null) {
            mArguments = new Bundle();
        }
        mArguments.putParcelable("STATE_FILTER", mService);
        mArguments.putParcelable("STATE_ASSET", mAsset);
        mArguments.putString("ACCOUNT", mCurrentType);
        outState.putParcelable("arguments", mArguments);
    }
    /**
     * Binds the views, then shows the asset at once. The MapView must get onCreate with the saved
     * state before onAssetLoaded asks for the map.
     */
    public void createViews(ViewGroup rootView, final Bundle savedInstanceState) {
        mDistanceView = (TextView)rootView.findViewById(R.id.vwDistance);
        mDiscountView = (TextView)rootView.findViewById(R.id.vwDiningDiscount);
        mRatingBar = (RatingBar)rootView.findViewById(R.id.vwRatingExpanded);
        mPhotoView = (ImageView) rootView.findViewById(R.id.cover);
        mPayButton = (Button)rootView.findViewById(R.id.dining_card_pay_button);
        mCardContainer = (ViewGroup)rootView.findViewById(R.id.cardcontainer);
        mHeaderText = rootView.findViewById(R.id.vwDiningCardHeader);
        mMapView = (MapView) rootView.findViewById(R.id.mapActivity);
        mMapView.onCreate(savedInstanceState);
        onAssetLoaded(mAsset);
    }

    private MapView mMapView;
	private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * A null asset leaves the views as inflated and starts no map setup or detail request.
     */
    public void onAssetLoaded(final Asset asset) {
    	if(asset == null)
    		return;
    	// Distance is set only when it is positive; a zero or negative distance leaves the text as
    	// inflated.
    	if(asset.distance > 0.0)
    		mDistanceView.setText(getString(R.string.dining_distance, StringsUtil.formatDouble(asset.distance)));
    	// The discount label shows only for a discount that exists, is active and has a positive
    	// amount; in every other case it is hidden.
    	if(asset.discount != null && asset.discount.active && asset.discount.amount > 0.0F) {
    		mDiscountView.setText(getString(R.string.dining_discount, StringsUtil.formatText(asset.discount.amount) + "%"));
    		mDiscountView.setVisibility(View.VISIBLE);
    	} else {
    		mDiscountView.setVisibility(View.GONE);
    	}
		// The rating is halved before it goes to the bar, so a rating of 7 shows as 3.5 stars.
		mRatingBar.setRating(asset.rating / 2.0f);

	    ViewCompat.setTransitionName(mPhotoView, getString(R.string.dining_detail_photo_transition_name));

        // The cover is loaded only for a non-empty image value; otherwise the photo view keeps the
        // visibility set in the layout.
        if (mPhotoView != null) {
            final String coverUrl = asset.image;

            if (!TextUtils.isEmpty(coverUrl)) {
                mPhotoView.setVisibility(View.VISIBLE);
                mImageLoader.loadImage(coverUrl, mPhotoView);
            }
        }
        // Builds a new Service for this asset on each click and opens the amount dialog with both
        // the original service and the new one. It reads mService, so a service must have been
        // restored or passed in.
        mPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Service service = new Service();
		        // The tag is "SERVICE_" followed by the upper-cased asset name passed through
		        // StringsUtil.replace with a space and an underscore.
		        service.tag = "SERVICE_"+StringsUtil.replace(asset.name.toUpperCase(), " ", "_");
		        service.name = asset.name;
		        service.category = "SERVICE";
		        
		        LOGE(TAG, service.name + " - " + service.makeTagsList());
		        service.icon = mService.icon;
		        // The asset's own image is used as the logo when it has one; otherwise the parent
		        // service's logo is kept.
		        service.logo = TextUtils.isEmpty(asset.image) ? mService.logo : asset.image;
		        // When the built tag matches the parent service tag, the parent's tags are reused;
		        // otherwise the tags are "CATEGORY_FREQUENT" plus the parent tag.
		        service.tags = service.tag.equals(mService.tag) ? mService.tags : StringsUtil.toList(new String[]{"CATEGORY_FREQUENT", mService.tag}, true);
		        service.tagsString = service.makeTagsList();
		        service.discount = mService.discount;
		        service.counter = mService.counter;
		        DialogHelper.showAmountDialog(getActivity(), mService, service,
                                asset, false, null);
			}
		});
        // At most one card is produced, from the asset's discount and only while it is active. Any
        // exception in card building is logged, and the map setup below still runs.
        final List<Product> cards = new ArrayList<>();
        try {
        	if(asset != null) {
                    if (asset.discount != null && asset.discount.active) {
                        Product card = new Product(asset.discount.name,
                                asset.discount.description,
                                asset.makeTagsList(),
                                asset.rating,
                                0.,
                                "KES",
                                asset.discount.thumb,
                                false, mService.discount);
                        cards.add(card);
                    }
			}
    		boolean showCardContainer = false;
    		if(!cards.isEmpty()) {
	        	List<Product> loucards = cards;
				for(Product card : loucards) {
					showCardContainer = true;
	        		View cardLayout = LayoutInflater.from(mCardContainer.getContext()).inflate(
                                    R.layout.layout_card_content, null);
					TextView thumbnailTitle = (TextView) cardLayout.findViewById(R.id.title);
					TextView thumbnailTitleSecondary = (TextView) cardLayout.findViewById(R.id.text2);
					final ImageView thumbnailImage = (ImageView) cardLayout.findViewById(R.id.cover);
					thumbnailTitle.setText(card.mDescription);
					if (thumbnailImage != null && !TextUtils.isEmpty(card.mImage)) {
                        mImageLoader.loadImage(card.mImage, thumbnailImage);
                    }
					cardLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					// Each card gets wrap-content size with the list item offset as its left and
					// right margins before it is added to the container.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.list_item_offset);
					layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.list_item_offset);
					mCardContainer.addView(cardLayout, layoutParams);
				}
			}
    		// The card header is visible only when at least one card was added; with no active
    		// discount it is hidden.
    		mHeaderText.setVisibility(showCardContainer ? View.VISIBLE : View.GONE);
    	} catch(Exception e) {
            LOGE(TAG, e.getMessage(), e);
        }
    	
    	// The map loads asynchronously; the detail request starts only after the map is ready,
    	// because its result is drawn on that map.
    	mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
		        // Without fine location permission the callback returns here, so neither the
		        // my-location layer, the camera move nor the detail request happens.
		        if (ContextCompat.
                        checkSelfPermission(
                                getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED) {
			        return;
		        }
		        googleMap.setMyLocationEnabled(true);
		        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		        googleMap.getUiSettings().setZoomControlsEnabled(true);
                try {
                    MapsInitializer.initialize(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The camera first moves to the last location stored in preferences at zoom 16.19,
                // until the detail reply gives the asset's coordinates.
                googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                new LatLng(PrefUtils.getLatitude(getActivity()),
                                        PrefUtils.getLongitude(getActivity())),
                                16.19f)
                );
                // Any earlier request in the shared static slot is cancelled first, so only the
                // newest task's result is drawn.
                if(mDetailTask != null)
                	mDetailTask.cancel(true);
                mDetailTask = new DetailTask(asset, googleMap).execute();
            }
        });
    }
    /**
     * Builds a camera position at the given target with zoom 16.19, bearing 1 and tilt 0, then
     * either animates to it or jumps there.
     */
    private void centerOnLocation(final GoogleMap map, final LatLng location, final boolean animate) {
        final CameraUpdate update = CameraUpdateFactory
                .newCameraPosition(new CameraPosition.Builder()
                                .bearing(1f)
                                .target(location)
                                .zoom(16.19f)
                                .tilt(0f)
                                .build()
                );

        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }
    /**
     * Fetches the full asset on a background thread and, back on the main thread, marks its
     * location on the map it was given.
     */
    private class DetailTask extends
            AsyncTask<Object, Void, Asset> {
        Asset mAsset;
        GoogleMap mMap;

        DetailTask(final Asset asset, GoogleMap googleMap) {
            mAsset = asset;
            mMap = googleMap;
        }

        /**
         * Returns null when the fragment is detached, the service or asset is missing, the reply
         * is empty or has no "detail" key, or any exception occurs.
         */
        @Override
        protected Asset doInBackground(Object... args) {
            try {

                final Activity activity = getActivity();
                if (activity == null || mService == null || mAsset == null) {
                    return null;
                }
                // The loop keeps the last asset tag that starts with "SERVICE"; if none does, the
                // parent service's tag is sent instead.
                String service = null;
                for(String tag : mAsset.tags) {
                	if(tag.startsWith("SERVICE"))
                		service = tag;
                }
                // The request carries the service tag, asset id, active account name and auth
                // token as POST parameters.
                final ParameterMap params = new ParameterMap()
                                .add("service", service != null ? service : mService.tag)
                        .add("id", mAsset.id)
                        .add("user", AccountUtils.getActiveAccountName(activity))
                        .add("token", AccountUtils.getAuthToken(activity));
                final String url = "https://backend.example/api/detail";
                LOGD(TAG, url);
                final String json = HttpUtil.doPost(url, params);
                if(!TextUtils.isEmpty(json)) {
                	LOGD(TAG, json);
                	JsonReader reader = new JsonReader(new StringReader(json));
                	JsonParser jsonParser = new JsonParser();
                	try {
                		// Lenient mode lets the reader accept JSON that strict parsing would
                		// reject. The top level must be an object, and its keys are scanned in
                		// order.
                		reader.setLenient(true);
                		
                		reader.beginObject();
                		while (reader.hasNext()) {
                			 String name = reader.nextName();
                			
                			if ("detail".equals(name)){
                				try {
                					// Only the value under "detail" is turned into an Asset; the
                					// first successful parse returns at once, so keys after it are
                					// never read.
                					return (new Gson()).fromJson(jsonParser.parse(reader), Asset.class);
                				} catch (Exception e) {
                					LOGE(TAG, e.toString(), e);
                				}
                			} else {
                				// Every other key's value is skipped whole so the reader stays on
                				// the next key.
                				LOGD(TAG, "Skipping unknown key in data json: " + name);
                				reader.skipValue();
                			}
                		}
                		reader.endObject();
                		
                	} finally {
                		reader.close();
                	}
                }
            } catch (Exception e) {
                LOGE(TAG, e.toString(), e);
            }
            return null;
        }

        /**
         * A null result or a detached fragment ends here, since drawing needs both the asset and
         * an activity context.
         */
        @Override
        public void onPostExecute(final Asset asset){
            if (asset == null || getActivity() == null) {
                return;
            }

            LOGD(TAG, asset.lat+","+asset.lng);
            mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(asset.lat, asset.lng),
                            16.19f
                    )
            );
            final LatLng currentLocation = new LatLng(asset.lat, asset.lng);

        	// The marker label uses the resolved blue color value, and the same value is stored in
        	// the MarkerModel.
        	int markerIcon = ContextCompat.getColor(getActivity(), R.color.as_blue);
            final MarkerOptions markerOptions = MapUtils.createLabelMarker(asset.name, currentLocation, markerIcon);

            final MarkerLoadingTask.MarkerEntry markerEntry =
                    new MarkerLoadingTask.MarkerEntry(new MarkerModel(asset.id,
                            markerIcon,
                            asset.name,
                            "",
                            null),
                            markerOptions);

            // The marker is added to the map and its handle stored back in the model, then the
            // camera centres on the marker's position with animation.
            Marker marker = mMap.addMarker(markerEntry.options);
            marker.setVisible(true);
            markerEntry.model.marker = marker;
            centerOnLocation(mMap, marker.getPosition(), true);
        }
    };
}
