/*
 * Each request rereads doctors.json; a path below /2016-03-01/doctors looks a doctor up by uid,
 * any other path searches first name, last name and specialty names joined, sorts by each doctor's
 * highest rating (0 when unrated) and slices by skip and limit, with total counting every match.
 */
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for api.betterdoctor.com/2016-03-01/doctors: the doctors of doctors.json whose name or
 * specialty holds the "query" (any case), best rated first, "limit" of them after the first "skip",
 * as {"meta":{...},"data":[...]}. Under /doctors/{uid} it answers {"data":{...}} with that doctor, or
 * 404 with {"meta":{"error":true,...}}.
 */
final class DoctorsEndpoint implements HttpHandler {

    private static final String PATH = "/2016-03-01/doctors";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonArray doctors = JsonParser.parseString(WebApiServer.data("doctors.json")).getAsJsonArray();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(PATH + "/")) {
            String uid = path.substring(PATH.length() + 1);
            for (JsonElement doctor : doctors) {
                if (doctor.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                    JsonObject reply = new JsonObject();
                    reply.add("data", doctor);
                    WebApiServer.reply(exchange, 200, "application/json", reply.toString());
                    return;
                }
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("error", true);
            meta.addProperty("message", "No doctor " + uid);
            JsonObject reply = new JsonObject();
            reply.add("meta", meta);
            WebApiServer.reply(exchange, 404, "application/json", reply.toString());
            return;
        }
        Map<String, String> params = WebApiServer.params(exchange);
        String query = params.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        int skip = Integer.parseInt(params.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : doctors) {
            JsonObject doctor = element.getAsJsonObject();
            JsonObject profile = doctor.getAsJsonObject("profile");
            StringBuilder text = new StringBuilder(profile.get("first_name").getAsString())
                    .append(' ').append(profile.get("last_name").getAsString());
            for (JsonElement specialty : doctor.getAsJsonArray("specialties")) {
                text.append('\n').append(specialty.getAsJsonObject().get("name").getAsString());
            }
            if (text.toString().toLowerCase(Locale.ROOT).contains(query)) {
                found.add(doctor);
            }
        }
        found.sort((a, b) -> Double.compare(rating(b), rating(a)));
        JsonArray data = new JsonArray();
        // A skip at or past the match count leaves data empty, with count 0.
        for (int i = skip; i < Math.min(found.size(), skip + limit); i++) {
            data.add(found.get(i));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("total", found.size());
        meta.addProperty("skip", skip);
        meta.addProperty("limit", limit);
        meta.addProperty("count", data.size());
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        reply.add("data", data);
        WebApiServer.reply(exchange, 200, "application/json", reply.toString());
    }

    private static double rating(JsonObject doctor) {
        double best = 0;
        for (JsonElement rating : doctor.getAsJsonArray("ratings")) {
            best = Math.max(best, rating.getAsJsonObject().get("rating").getAsDouble());
        }
        return best;
    }
}
