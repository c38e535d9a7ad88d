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
        JSONArray placesJson = null;
        JSONObject jObject;

        try {
            LogUtils.LOGD("Places", "parse");
            jObject = new JSONObject(jsonData);
            placesJson = jObject.getJSONArray("results");
        } catch (JSONException e) {
            LogUtils.LOGD("Places", "parse error");

            e.printStackTrace();
        }

        // placesJson is still null if the text was not valid JSON or had no "results" array.
        // getPlaces then returns an empty list, never null.
        return getPlaces(placesJson);
    }

    /**
     * Creates a List of PlacesMap Maps
     *
     * @param placesJson JSONArray from which the data will be extracted
     * @return the List of HashMaps
     */
    private List<HashMap<String, String>> getPlaces(final JSONArray placesJson) {
        List<HashMap<String, String>> nearBy;
        // placesJson is null when the response could not be parsed
        int placesCount = placesJson != null ? placesJson.length() : 0;
        nearBy = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> place;

        LogUtils.LOGD("Places", "getPlaces");
        // Take each place, parses it and adds it to the list
        for (int i = 0; i < placesCount; i++) {
            try {
                // Call getPlace with place JSON object to parse the place
                place = getPlace((JSONObject) placesJson.get(i));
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
        HashMap<String, String> placeMap = new HashMap<String, String>();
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
            // missing one leaves placeMap empty instead of partly filled. getString also accepts
            // numeric lat and lng.
            latitude = place.getJSONObject("geometry").getJSONObject("location")
                    .getString("lat");
            longitude = place.getJSONObject("geometry").getJSONObject("location")
                    .getString("lng");

            icon = place.getString("icon");

            reference = place.getString("reference");

            placeMap.put("place_name", placeName);
            placeMap.put("vicinity", vicinity);
            placeMap.put("lat", latitude);
            placeMap.put("lng", longitude);
            placeMap.put("icon", icon);
            placeMap.put("open", open);
            placeMap.put("reference", reference);
            LogUtils.LOGD("getPlace", "Putting Places");
        } catch (JSONException e) {
            LogUtils.LOGD("getPlace", "Error");
            e.printStackTrace();
        }
        return placeMap;
    }
}
