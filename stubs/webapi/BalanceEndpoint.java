package webapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for service.example/api/balance: the form parameters "service" (a service tag) and
 * "account" pick the account's balances in balances.json. The reply holds them under
 * response.accounts and, as "due", the time dueInDays days from the request; an unknown service
 * or account is answered 404.
 */
final class BalanceEndpoint implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = WebApiServer.params(exchange);
        JsonObject services = JsonParser.parseString(WebApiServer.data("balances.json")).getAsJsonObject();
        JsonObject service = services.getAsJsonObject(String.valueOf(params.get("service")));
        JsonElement accounts = service == null ? null
                : service.getAsJsonObject("accounts").get(String.valueOf(params.get("account")));
        if (accounts == null) {
            WebApiServer.reply(exchange, 404, "application/json", "{\"error\":\"No such account\"}");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long due = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(service.get("dueInDays").getAsInt());
        JsonObject response = new JsonObject();
        response.add("accounts", accounts);
        JsonObject reply = new JsonObject();
        reply.addProperty("due", format.format(new Date(due)));
        reply.add("response", response);
        WebApiServer.reply(exchange, 200, "application/json", reply.toString());
    }
}
