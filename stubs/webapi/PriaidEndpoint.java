/*
 * Unlike the real service, this stub takes the user and secret as plain parameters. The real login
 * wants an HMAC-signed Authorization header instead. The stub also keeps every token it issues for
 * as long as the server runs, while real tokens expire. Its diagnosis ignores gender and year of
 * birth, and no call reads a language parameter.
 */
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the symptom checker's services, from priaid.json:
 * authservice.priaid.ch/login gives a token ({"Token": ...}) for the posted user and secret of one of
 * the accounts; healthservice.priaid.ch/symptoms/[location]/[gender] lists the symptoms ({ID, Name})
 * of that body location for that gender; healthservice.priaid.ch/diagnosis (symptoms=["id",...])
 * lists the issues ({"Issue": {ID, Name, ProfName}}) sharing a symptom with those, the most shared
 * first. Both need a token the login gave.
 */
final class PriaidEndpoint implements HttpHandler {

    private final Set<String> mTokens = new HashSet<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject data = JsonParser.parseString(WebApiServer.data("priaid.json")).getAsJsonObject();
        Map<String, String> params = WebApiServer.params(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/login")) {
            for (JsonElement account : data.getAsJsonArray("accounts")) {
                JsonObject object = account.getAsJsonObject();
                if (object.get("user").getAsString().equals(params.get("user"))
                        && object.get("secret").getAsString().equals(params.get("secret"))) {
                    String token = UUID.randomUUID().toString();
                    mTokens.add(token);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("Token", token);
                    WebApiServer.reply(exchange, 200, "application/json", reply.toString());
                    return;
                }
            }
            WebApiServer.reply(exchange, 401, "application/json", "{\"message\":\"Wrong user or secret\"}");
        } else if (!mTokens.contains(params.get("token"))) {
            WebApiServer.reply(exchange, 401, "application/json", "{\"message\":\"Invalid token\"}");
        } else if (path.startsWith("/symptoms/")) {
            String[] parts = path.split("/");
            JsonArray symptoms = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("symptoms")) {
                JsonObject symptom = element.getAsJsonObject();
                JsonArray genders = symptom.getAsJsonArray("genders");
                if (parts.length == 4 && symptom.getAsJsonArray("locations").contains(new JsonPrimitive(parts[2]))
                        && (genders == null || genders.contains(new JsonPrimitive(parts[3])))) {
                    JsonObject reply = new JsonObject();
                    reply.add("ID", symptom.get("ID"));
                    reply.add("Name", symptom.get("Name"));
                    symptoms.add(reply);
                }
            }
            WebApiServer.reply(exchange, 200, "application/json", symptoms.toString());
        } else {
            JsonArray asked = JsonParser.parseString(params.getOrDefault("symptoms", "[]")).getAsJsonArray();
            List<JsonObject> issues = new ArrayList<>();
            for (JsonElement element : data.getAsJsonArray("issues")) {
                JsonObject issue = element.getAsJsonObject();
                int shared = 0;
                for (JsonElement symptom : issue.getAsJsonArray("symptoms")) {
                    shared += asked.contains(symptom) ? 1 : 0;
                }
                if (shared > 0) {
                    issue.addProperty("shared", shared);
                    issues.add(issue);
                }
            }
            issues.sort(Comparator.comparingInt((JsonObject issue) -> -issue.get("shared").getAsInt()));
            JsonArray diagnosis = new JsonArray();
            for (JsonObject issue : issues) {
                // Real diagnosis entries also carry a Specialisation list and fields such as
                // Accuracy in the Issue. Here each entry holds only ID, Name and ProfName.
                JsonObject entry = new JsonObject();
                JsonObject reply = new JsonObject();
                reply.add("ID", issue.get("ID"));
                reply.add("Name", issue.get("Name"));
                reply.add("ProfName", issue.get("ProfName"));
                entry.add("Issue", reply);
                diagnosis.add(entry);
            }
            WebApiServer.reply(exchange, 200, "application/json", diagnosis.toString());
        }
    }
}
