package webapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for registry.example/api/register: the form parameter "json" holds an array of persons
 * (firstname, lastname, email, password, type); one without a password is refused. Each new email
 * gets the next registration id after those in register.json; a known email is refused. The reply
 * carries code, message, statusid and regid.
 */
final class RegisterEndpoint implements HttpHandler {

    private Map<String, Integer> mAccounts;
    private int mStatusId;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        if (mAccounts == null) {
            JsonObject data = JsonParser.parseString(WebApiServer.data("register.json")).getAsJsonObject();
            mStatusId = data.get("statusid").getAsInt();
            mAccounts = new HashMap<>();
            for (JsonElement account : data.getAsJsonArray("accounts")) {
                JsonObject object = account.getAsJsonObject();
                mAccounts.put(object.get("email").getAsString(), object.get("regid").getAsInt());
            }
        }
        String json = WebApiServer.params(exchange).get("json");
        if (json == null) {
            reply(exchange, 400, "Missing json", 0, 0);
            return;
        }
        JsonArray persons = JsonParser.parseString(json).getAsJsonArray();
        int regId = 0;
        for (JsonElement person : persons) {
            JsonElement email = person.getAsJsonObject().get("email");
            if (email == null || email.getAsString().isEmpty()) {
                reply(exchange, 400, "Missing email", 0, 0);
                return;
            }
            if (person.getAsJsonObject().get("password") == null) {
                reply(exchange, 400, "Missing password", 0, 0);
                return;
            }
            Integer known = mAccounts.get(email.getAsString());
            if (known != null) {
                reply(exchange, 409, email.getAsString() + " is already registered", 0, known);
                return;
            }
            regId = mAccounts.values().stream().max(Integer::compare).orElse(0) + 1;
            mAccounts.put(email.getAsString(), regId);
        }
        reply(exchange, 200, "Registered", mStatusId, regId);
    }

    private static void reply(HttpExchange exchange, int code, String message, int statusId, int regId)
            throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        reply.addProperty("statusid", statusId);
        reply.addProperty("regid", regId);
        WebApiServer.reply(exchange, 200, "application/json", new Gson().toJson(reply));
    }
}
