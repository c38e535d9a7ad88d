package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for health-portal.example/api/fcm: keeps the push token (fcm_key) posted for each user
 * (user_id) and replies with the user and whether the token replaced another.
 */
final class FcmEndpoint implements HttpHandler {

    private final Map<String, String> mTokens = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = WebApiServer.params(exchange);
        String user = params.get("user_id");
        String token = params.get("fcm_key");
        if (user == null || token == null) {
            WebApiServer.reply(exchange, 400, "application/json", "{\"success\":0,\"message\":\"user_id and fcm_key are needed\"}");
            return;
        }
        String previous = mTokens.put(user, token);
        WebApiServer.reply(exchange, 200, "application/json", "{\"success\":1,\"user_id\":\"" + user.replace("\"", "")
                + "\",\"replaced\":" + (previous != null && !previous.equals(token)) + "}");
    }
}
