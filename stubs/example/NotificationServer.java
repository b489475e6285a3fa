// Stand-in for the app's servers, updates.example and notifications.example, which can't be had here.
// It serves HTTPS with the key store that the build makes, which the JVM is given as its trust store too.
// GET /api.php?lastid=N answers the first website notification of its file whose id is above N, or {};
// GET /index.php/ answers the notification list file; any other path is a file beside the website file.
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class NotificationServer {

    public static HttpServer start(final File website, final File list) throws IOException, NoSuchAlgorithmException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                int status = 200;
                byte[] body;
                try {
                    if (path.equals("/api.php")) {
                        body = next(website, exchange.getRequestURI().getQuery()).getBytes("UTF-8");
                    } else if (path.equals("/index.php/")) {
                        body = Files.readAllBytes(list.toPath());
                    } else {
                        body = Files.readAllBytes(new File(website.getAbsoluteFile().getParentFile(), path).toPath());
                    }
                } catch (IOException e) {
                    status = 404;
                    body = new byte[0];
                } catch (Exception e) {
                    status = 500;
                    body = new byte[0];
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static String next(File website, String query) throws Exception {
        long lastid = Long.parseLong(query.substring(query.indexOf("lastid=") + 7));
        JSONArray notifications = new JSONArray(new String(Files.readAllBytes(website.toPath()), "UTF-8"));
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.getJSONObject(i);
            if (notification.getLong("id") > lastid) {
                return notification.toString();
            }
        }
        return "{}";
    }
}
