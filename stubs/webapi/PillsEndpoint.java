package webapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for pillbox.nlm.nih.gov/PHP/pillboxAPIService.php: the pills of pills.json whose
 * INGREDIENTS hold the "ingredient" parameter (any case), as XML, a "pill" element each under
 * "Pills" with one child element per field. No match gives an empty answer.
 */
final class PillsEndpoint implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = WebApiServer.params(exchange);
        String ingredient = params.getOrDefault("ingredient", "").trim().toUpperCase(Locale.ROOT);
        StringBuilder pills = new StringBuilder();
        for (JsonElement pill : JsonParser.parseString(WebApiServer.data("pills.json")).getAsJsonArray()) {
            if (ingredient.isEmpty() || !pill.getAsJsonObject().get("INGREDIENTS").getAsString()
                    .toUpperCase(Locale.ROOT).contains(ingredient)) {
                continue;
            }
            pills.append("<pill>");
            for (Map.Entry<String, JsonElement> field : pill.getAsJsonObject().entrySet()) {
                pills.append('<').append(field.getKey()).append('>').append(escape(field.getValue().getAsString()))
                        .append("</").append(field.getKey()).append('>');
            }
            pills.append("</pill>");
        }
        String body = pills.length() == 0 ? ""
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Pills>" + pills + "</Pills>";
        WebApiServer.reply(exchange, 200, "text/xml", body);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
