/*
 * Each request rereads assets.json and replies with a copy of the first asset whose id string
 * equals the posted id.
 */
package webapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for backend.example/api/detail: the asset of assets.json with the posted "id", as
 * {"detail": {...}} with its location; {} when there is none.
 */
final class DetailEndpoint implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = WebApiServer.params(exchange);
        JsonObject reply = new JsonObject();
        for (JsonElement element : JsonParser.parseString(WebApiServer.data("assets.json"))
                .getAsJsonObject().getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject();
            if (asset.get("id").getAsString().equals(params.get("id"))) {
                JsonObject detail = asset.deepCopy();
                detail.remove("services");
                reply.add("detail", detail);
                break;
            }
        }
        WebApiServer.reply(exchange, 200, "application/json", reply.toString());
    }
}
