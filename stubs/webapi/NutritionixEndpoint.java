/*
 * Unlike the real v1_1 service, which needs appId and appKey parameters on each call, this stub
 * never reads them, so no key is checked. Its search hits also carry no _index or _score, which
 * real hits do.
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
 * Stand-in for api.nutritionix.com/v1_1: /search/{phrase} gives, as {"total_hits":n,"hits":[...]},
 * the items and brands of nutritions.json whose item or brand name holds every word of the phrase
 * (any case), in the "results" range ("from:to"), each hit with its "_type", "_id" and, under
 * "fields", only the comma-separated "fields" asked for. /item?id=... gives that item's fields, or
 * 404 with an error.
 */
final class NutritionixEndpoint implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonArray items = JsonParser.parseString(WebApiServer.data("nutritions.json")).getAsJsonArray();
        Map<String, String> params = WebApiServer.params(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v1_1/item")) {
            for (JsonElement item : items) {
                if (item.getAsJsonObject().get("item_id").getAsString().equals(params.get("id"))) {
                    JsonObject fields = item.getAsJsonObject().deepCopy();
                    fields.remove("_type");
                    WebApiServer.reply(exchange, 200, "application/json", fields.toString());
                    return;
                }
            }
            WebApiServer.reply(exchange, 404, "application/json",
                    "{\"error_code\":\"item_not_found\",\"error_message\":\"No item " + params.get("id") + "\"}");
            return;
        }
        String[] words = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT).trim().split("\\s+");
        String[] range = params.getOrDefault("results", "0:10").split(":");
        int from = Integer.parseInt(range[0]);
        int to = Integer.parseInt(range[1]);
        String[] fields = params.getOrDefault("fields", "item_name,brand_name,item_id").split(",");
        JsonArray hits = new JsonArray();
        int total = 0;
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String text = (item.get("item_name").getAsString() + " " + item.get("brand_name").getAsString())
                    .toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : words) {
                match &= text.contains(word);
            }
            if (!match) {
                continue;
            }
            if (total >= from && total < to) {
                JsonObject hit = new JsonObject();
                hit.add("_type", item.get("_type"));
                hit.add("_id", item.get("item_id"));
                JsonObject picked = new JsonObject();
                for (String field : fields) {
                    if (item.has(field)) {
                        picked.add(field, item.get(field));
                    }
                }
                hit.add("fields", picked);
                hits.add(hit);
            }
            total++;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("total_hits", total);
        reply.add("hits", hits);
        WebApiServer.reply(exchange, 200, "application/json", reply.toString());
    }
}
