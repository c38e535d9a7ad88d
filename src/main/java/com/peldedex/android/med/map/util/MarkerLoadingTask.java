/*
 * Loads one page of nearby hospitals, pharmacies and physiotherapists around the stored location
 * from the Google Places nearby search, and turns each place into a marker entry. loadInBackground
 * builds the request with getUrl, fetches it, stores the next page token and parses the places
 * with DataParser. It then builds MarkerOptions for each place, downloading an icon bitmap where
 * the icon is a URL. getToken exposes the stored token after a load, so a new task created with it
 * requests the following page.
 */
package com.peldedex.android.med.map.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peldedex.android.med.R;
import com.peldedex.android.med.util.HttpUtil;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.MapUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the background task for loading nearby places and generating markers and labels for them
 */
public class MarkerLoadingTask extends AsyncTaskLoader<List<MarkerLoadingTask.MarkerEntry>> {

    /**
     * Page token for the request; after each load it is replaced by the response's
     * next_page_token, or by null if the response has none.
     */
    private String mToken;

    public MarkerLoadingTask(Context context, String token) {
        super(context);
        mToken = token;
    }

    /**
     * Pairs a place's model with the marker options built for it; the model's marker field is left
     * null here.
     */
    public static class MarkerEntry {
        public MarkerModel model;
        public MarkerOptions options;

        public MarkerEntry(MarkerModel model, MarkerOptions options) {
            this.model = model;
            this.options = options;
        }
    }

    @Override
    public List<MarkerEntry> loadInBackground() {
        final List<MarkerEntry> markerEntries = new ArrayList<MarkerEntry>();
        try {
            String url = getUrl(PrefUtils.getLatitude(getContext()), PrefUtils.getLongitude(getContext()),
                    "hospital|pharmacy|physiotherapist", mToken);
            // keep the API key out of the log
            LogUtils.LOGD("Map", url.replaceAll("key=[^&]*", "key=***"));
            String response = HttpUtil.doGet(url);
            try {
                // A response that is not JSON leaves mToken unchanged, and DataParser then yields
                // an empty list.
                JSONObject respobj = new JSONObject(response);
                // When the response has no "next_page_token", mToken is cleared.
                mToken = respobj.optString("next_page_token", null);
            } catch (JSONException e) {
                LogUtils.LOGE("Map", e.toString());
            }
            List<HashMap<String, String>> placeList;
            DataParser parser = new DataParser();
            placeList = parser.parse(response);
            for (int i = 0; i < placeList.size(); i++) {
                // Getting a place from the places list
                HashMap<String, String> hmPlace = placeList.get(i);

                // The id is the index in this response's list, so ids are unique only within one
                // page, and skipped places leave gaps.
                String id = String.valueOf(i);
                // DataParser returns an empty map for a place missing lat, lng, icon or reference,
                // so such places are skipped here.
                if (hmPlace.get("lat") == null || hmPlace.get("lng") == null) {
                    continue;
                }
                double lat = Double.parseDouble(hmPlace.get("lat"));
                double lng = Double.parseDouble(hmPlace.get("lng"));
                String icon = hmPlace.get("icon");
                String open = hmPlace.get("open");
                String vicinity = hmPlace.get("vicinity");
                String name = hmPlace.get("place_name");

                // A place counts as having no position only when both coordinates are zero; a
                // place at lat 0, lng 12.5 is still kept.
                if (lat != 0 || lng != 0) { // ignore invalid places
                    LatLng latLng = new LatLng(lat, lng);
                    // An IOException while downloading any icon ends the whole loop, and the
                    // entries built so far are returned.
                    MarkerOptions options = StringsUtil.isURL(icon) ? MapUtils.createBitmapMarker(name, open, latLng,
                            decodeIcon(icon)) :
                            MapUtils.createLabelMarker(name, latLng, -1);

                    MarkerModel markerModel = new MarkerModel(id, -1, name, "", null);
                    markerEntries.add(new MarkerEntry(markerModel, options));
                }
            }
        } catch (IOException e) {
            LogUtils.LOGE("Map", e.getMessage(), e);
        }

        return markerEntries;
    }

    /**
     * Example: lat 1.5 and lng 2.0 give location=1.5,2.0. The types are URL-encoded, so each |
     * becomes %7C. The pagetoken parameter is added only for a non-empty token, and it is not
     * encoded.
     */
    private String getUrl(double latitude, double longitude, String nearbyPlace, String token)
            throws UnsupportedEncodingException {
        StringBuilder googleURLBuilder = new StringBuilder();
        googleURLBuilder.append("https://maps.googleapis.com/maps/api/place/nearbysearch/json?");
        googleURLBuilder.append("location=").append(latitude).append(",").append(longitude);
        googleURLBuilder.append("&rankby=distance");
        googleURLBuilder.append("&types=").append(URLEncoder.encode(nearbyPlace, "UTF-8"));
        googleURLBuilder.append("&sensor=true");
        googleURLBuilder.append("&key=").append(getContext().getString(R.string.google_maps_key));

        if (!TextUtils.isEmpty(token)) {
            googleURLBuilder.append("&pagetoken=").append(token);
        }

        return googleURLBuilder.toString();
    }

    public String getToken() {
        return mToken;
    }

    /**
     * This is a blocking download on the loader thread. The stream is closed even if decoding
     * fails, and BitmapFactory returns null for data it cannot decode.
     */
    private android.graphics.Bitmap decodeIcon(String icon) throws IOException {
        InputStream in = new URL(icon).openConnection().getInputStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
