/*
 * Each request rereads assets.json, keeps the assets whose services list holds the service and
 * whose name holds q in any case, and replies with deep copies, so the parsed data is left as
 * read; a missing or unparsable lat or lng counts as 0.
 */
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for backend.example/api/assets: the assets of assets.json that offer the posted
 * "service" (and whose name holds "q", when given), each with its distance in km from the posted
 * "lat"/"lng" and the service among its tags, as {"assets": [...]}.
 */
final class AssetsEndpoint implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = WebApiServer.params(exchange);
        String service = params.get("service");
        String query = params.get("q");
        double lat = parse(params.get("lat"));
        double lng = parse(params.get("lng"));
        JsonArray found = new JsonArray();
        for (JsonElement element : JsonParser.parseString(WebApiServer.data("assets.json"))
                .getAsJsonObject().getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject();
            String name = asset.get("name").getAsString();
            if (!offers(asset, service) || (query != null
                    && !name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) {
                continue;
            }
            JsonObject answer = asset.deepCopy();
            answer.remove("services");
            JsonArray tags = new JsonArray();
            tags.add(service);
            answer.add("tags", tags);
            answer.addProperty("distance", distanceKm(lat, lng,
                    asset.get("lat").getAsDouble(), asset.get("lng").getAsDouble()));
            found.add(answer);
        }
        JsonObject reply = new JsonObject();
        reply.add("assets", found);
        WebApiServer.reply(exchange, 200, "application/json", reply.toString());
    }

    private static boolean offers(JsonObject asset, String service) {
        for (JsonElement offered : asset.getAsJsonArray("services")) {
            if (offered.getAsString().equals(service)) {
                return true;
            }
        }
        return false;
    }

    private static double parse(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Great-circle distance in km, rounded to 0.1 km. */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 10) / 10.0;
    }
}
