package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web APIs the app calls (README.md, Stand-ins): one HTTPS server on port 443 of this
 * machine. The JVM options in pom.xml's surefire argLine point the code's unchanged URLs here: a hosts
 * file mapping every host of stubs/webapi/hosts to one loopback address (127.x.y.1), which the server
 * listens on, and the keystore that build/webapi.sh
 * makes for those hosts as the trust store, which this server also serves its certificate from.
 * Each endpoint is one handler in ENDPOINTS, keyed by host and path (a key ending in "/" takes the paths
 * below it); its data file lies beside it.
 */
public final class WebApiServer {

    private static final Map<String, HttpHandler> ENDPOINTS = new HashMap<>();

    static {
        ENDPOINTS.put("registry.example/api/register", new RegisterEndpoint());
        ENDPOINTS.put("health-portal.example/api/fcm", new FcmEndpoint());
        ENDPOINTS.put("backend.example/api/assets", new AssetsEndpoint());
        ENDPOINTS.put("backend.example/api/detail", new DetailEndpoint());
        ENDPOINTS.put("service.example/api/balance", new BalanceEndpoint());
        ENDPOINTS.put("pillbox.nlm.nih.gov/PHP/pillboxAPIService.php", new PillsEndpoint());
        ENDPOINTS.put("maps.googleapis.com/maps/api/place/nearbysearch/json", new NearbySearchEndpoint());
        ENDPOINTS.put("maps.gstatic.com/mapfiles/place_api/icons/", new IconEndpoint());
        PriaidEndpoint priaid = new PriaidEndpoint();
        ENDPOINTS.put("authservice.priaid.ch/login", priaid);
        ENDPOINTS.put("healthservice.priaid.ch/symptoms/", priaid);
        ENDPOINTS.put("healthservice.priaid.ch/diagnosis", priaid);
        DoctorsEndpoint doctors = new DoctorsEndpoint();
        ENDPOINTS.put("api.betterdoctor.com/2016-03-01/doctors", doctors);
        ENDPOINTS.put("api.betterdoctor.com/2016-03-01/doctors/", doctors);
        NutritionixEndpoint nutritionix = new NutritionixEndpoint();
        ENDPOINTS.put("api.nutritionix.com/v1_1/search/", nutritionix);
        ENDPOINTS.put("api.nutritionix.com/v1_1/item", nutritionix);
    }

    private WebApiServer() {
    }

    /**
     * Starts the server once per JVM; later calls, and calls while another process serves the port,
     * do nothing.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("webapi.started") != null) {
            return;
        }
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("registry.example"), 443), 0);
        } catch (BindException e) {
            System.setProperty("webapi.started", "elsewhere");
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WebApiServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "webapi");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.setProperty("webapi.started", "here");
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = host + exchange.getRequestURI().getPath();
        HttpHandler endpoint = ENDPOINTS.get(path);
        // a key ending in "/" serves every path below it
        for (Map.Entry<String, HttpHandler> entry : ENDPOINTS.entrySet()) {
            if (endpoint == null && entry.getKey().endsWith("/") && path.startsWith(entry.getKey())) {
                endpoint = entry.getValue();
            }
        }
        try {
            if (endpoint == null) {
                reply(exchange, 404, "text/plain", "No endpoint " + host + exchange.getRequestURI());
            } else {
                endpoint.handle(exchange);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    /** The query's and, for a form post, the body's parameters. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        decode(body.toString(StandardCharsets.UTF_8), params);
        return params;
    }

    private static void decode(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A data file of stubs/webapi, read from the project's directory. */
    static String data(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs", "webapi", name)), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
