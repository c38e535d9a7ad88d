/*
 * Each request rereads places.json; the search, either location and types or the search#offset
 * that a pagetoken decodes to from URL-safe Base64, filters places by type, drops those beyond 50
 * km, sorts nearest first and returns the page from the offset.
 */
package webapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for maps.googleapis.com/maps/api/place/nearbysearch/json: the places of places.json that
 * have one of the requested types (types, "a|b") within 50 km, nearest to the location ("lat,lng") first, a page
 * of page_size at a time. A page with more behind it carries next_page_token, which, passed back as
 * pagetoken, stands for the same search from the next place on. Whether a place is open is worked
 * out from its hours in the data's time zone.
 */
final class NearbySearchEndpoint implements HttpHandler {

    /** How far from the location a place is still found, as the real search's reach. */
    private static final double REACH_KM = 50;

    private static final String ICONS = "https://maps.gstatic.com/mapfiles/place_api/icons/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = WebApiServer.params(exchange);
        String search = params.get("location") + "|" + params.getOrDefault("types", "");
        int offset = 0;
        if (params.containsKey("pagetoken")) {
            String[] token = new String(Base64.getUrlDecoder().decode(params.get("pagetoken")),
                    StandardCharsets.UTF_8).split("#");
            search = token[0];
            offset = Integer.parseInt(token[1]);
        }
        if (params.get("key") == null || !search.matches("-?[\\d.]+,-?[\\d.]+\\|.*")) {
            reply(exchange, params.get("key") == null ? "REQUEST_DENIED" : "INVALID_REQUEST", new JsonArray(), null);
            return;
        }
        String[] location = search.substring(0, search.indexOf('|')).split(",");
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        List<String> types = Arrays.asList(search.substring(search.indexOf('|') + 1).split("\\|"));

        JsonObject data = JsonParser.parseString(WebApiServer.data("places.json")).getAsJsonObject();
        List<JsonObject> found = new ArrayList<>();
        int id = 0;
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            place.addProperty("place_id", "place" + id++);
            for (JsonElement type : place.getAsJsonArray("types")) {
                if (types.contains("") || types.contains(type.getAsString())) {
                    found.add(place);
                    break;
                }
            }
        }
        // Unlike the real search, any radius parameter is ignored and the reach is always 50 km;
        // results always come nearest first, whereas the real one ranks by prominence unless asked
        // to rank by distance.
        found.removeIf(p -> distance(lat, lng, p) > REACH_KM);
        found.sort(Comparator.comparingDouble(p -> distance(lat, lng, p)));

        int size = data.get("page_size").getAsInt();
        LocalTime now = LocalTime.now(ZoneId.of(data.get("time_zone").getAsString()));
        JsonArray results = new JsonArray();
        for (JsonObject place : found.subList(Math.min(offset, found.size()), Math.min(offset + size, found.size()))) {
            results.add(result(place, now));
        }
        // This token works at once, while the real one only becomes valid after a short delay.
        String next = offset + size < found.size() ? Base64.getUrlEncoder().encodeToString(
                (search + "#" + (offset + size)).getBytes(StandardCharsets.UTF_8)) : null;
        reply(exchange, results.size() == 0 ? "ZERO_RESULTS" : "OK", results, next);
    }

    private static JsonObject result(JsonObject place, LocalTime now) {
        JsonObject location = new JsonObject();
        location.add("lat", place.get("lat"));
        location.add("lng", place.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.add("geometry", geometry);
        result.addProperty("icon", ICONS + place.getAsJsonArray("types").get(0).getAsString() + "-71.png");
        result.add("name", place.get("name"));
        if (place.has("hours")) {
            String[] hours = place.get("hours").getAsString().split("-");
            LocalTime end = hours[1].equals("24:00") ? LocalTime.MAX : LocalTime.parse(hours[1]);
            JsonObject openingHours = new JsonObject();
            openingHours.addProperty("open_now", !now.isBefore(LocalTime.parse(hours[0])) && now.isBefore(end));
            result.add("opening_hours", openingHours);
        }
        result.add("place_id", place.get("place_id"));
        result.add("reference", place.get("place_id"));
        result.add("types", place.get("types"));
        result.add("vicinity", place.get("vicinity"));
        return result;
    }

    /** Great-circle distance in km. */
    private static double distance(double lat, double lng, JsonObject place) {
        double dLat = Math.toRadians(place.get("lat").getAsDouble() - lat);
        double dLng = Math.toRadians(place.get("lng").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(place.get("lat").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static void reply(HttpExchange exchange, String status, JsonArray results, String next) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("html_attributions", new JsonArray());
        if (next != null) {
            reply.addProperty("next_page_token", next);
        }
        reply.add("results", results);
        reply.addProperty("status", status);
        WebApiServer.reply(exchange, 200, "application/json", new Gson().toJson(reply));
    }
}
