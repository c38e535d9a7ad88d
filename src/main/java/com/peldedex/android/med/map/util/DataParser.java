package com.peldedex.android.med.map.util;

import com.peldedex.android.med.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses the JSON url response returned by GoogleApi
 */
public class DataParser {

    /**
     * Parse PlacesMap JSON from given String
     *
     * @param jsonData Places query result String
     * @return a list of PlacesMap with the parse info
     */
    public List<HashMap<String, String>> parse(final String jsonData) {
        JSONArray trxJson = null;
        JSONObject jObject;

        try {
            LogUtils.LOGD("Places", "parse");
            jObject = new JSONObject(jsonData);
            trxJson = jObject.getJSONArray("results");
        } catch (JSONException e) {
            LogUtils.LOGD("Places", "parse error");

            e.printStackTrace();
        }

        // trxJson is still null if the text was not valid JSON or had no "results" array.
        // getPlaces then returns an empty list, never null.
        return getPlaces(trxJson);
    }

    /**
     * Creates a List of PlacesMap Maps
     *
     * @param trxJson JSONArray from which the data will be extracted
     * @return the List of HashMaps
     */
    private List<HashMap<String, String>> getPlaces(final JSONArray trxJson) {
        List<HashMap<String, String>> nearBy;
        // trxJson is null when the response could not be parsed
        int trxCount = trxJson != null ? trxJson.length() : 0;
        nearBy = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> place;

        LogUtils.LOGD("Places", "getPlaces");
        // Take each place, parses it and adds it to the list
        for (int i = 0; i < trxCount; i++) {
            try {
                // Call getPlace with place JSON object to parse the place
                place = getPlace((JSONObject) trxJson.get(i));
                nearBy.add(place);
                LogUtils.LOGD("Places", "Adding places");
            } catch (JSONException e) {
                LogUtils.LOGD("Places", "Error in Adding places");
                e.printStackTrace();
            }
        }

        return nearBy;
    }

    /**
     * Parses a single PlacesMap with place name, vicinity, latitude, longitude, icon url,
     * open
     *
     * @param place PlacesMap JSON map
     * @return a HashMap with place info
     */
    private HashMap<String, String> getPlace(final JSONObject place) {
        HashMap<String, String> trx = new HashMap<String, String>();
        // A missing or null "name" or "vicinity" becomes "-NA-". "open" stays empty when there is
        // no "opening_hours".
        String placeName = "-NA-";
        String vicinity = "-NA-";
        String open = "";
        String latitude;
        String longitude;
        String reference;
        String icon;

        LogUtils.LOGD("getPlace", "Entered");

        try {
            // Extract the Place's place_name
            if (!place.isNull("name")) {
                placeName = place.getString("name");
            }

            // Extract the Place's vicinity
            if (!place.isNull("vicinity")) {
                vicinity = place.getString("vicinity");
            }

            if (!place.isNull("opening_hours")) {
                // A missing "open_now" throws here and makes the whole place come back empty.
                boolean isOpenNow = place.getJSONObject("opening_hours")
                        .getBoolean("open_now");
                if (isOpenNow) {
                    open = "Open";
                } else {
                    open = "Not Open";
                }
            }

            // lat, lng, icon and reference are required. All puts come after these reads, so any
            // missing one leaves trx empty instead of partly filled. getString also accepts
            // numeric lat and lng.
            latitude = place.getJSONObject("geometry").getJSONObject("location")
                    .getString("lat");
            longitude = place.getJSONObject("geometry").getJSONObject("location")
                    .getString("lng");

            icon = place.getString("icon");

            reference = place.getString("reference");

            trx.put("place_name", placeName);
            trx.put("vicinity", vicinity);
            trx.put("lat", latitude);
            trx.put("lng", longitude);
            trx.put("icon", icon);
            trx.put("open", open);
            trx.put("reference", reference);
            LogUtils.LOGD("getPlace", "Putting Places");
        } catch (JSONException e) {
            LogUtils.LOGD("getPlace", "Error");
            e.printStackTrace();
        }
        return trx;
    }
}
