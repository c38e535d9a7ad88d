package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for maps.gstatic.com's place icons that the nearby search names: the PNG of icons/ named
 * by the path's last segment, or hospital-71.png for any other icon under that path.
 */
final class IconEndpoint implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path icon = Paths.get("stubs", "webapi", "icons", path.substring(path.lastIndexOf('/') + 1));
        byte[] png = Files.readAllBytes(Files.exists(icon) ? icon : icon.resolveSibling("hospital-71.png"));
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }
}
