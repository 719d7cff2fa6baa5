// Replacement for the app's server, which can't be had here: a small HTTP server on localhost:8089
// (the port of R.string.baseurl) that answers the app's routes from server.json beside it and keeps
// what it is sent, so that tests and the start example can read it back.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppServer {

    public static final int PORT = 8089;
    private static final Path DIR = Paths.get("stubs", "appserver");
    private static final Map<String, List<Map<String, String>>> RECEIVED = new HashMap<String, List<Map<String, String>>>();
    private static HttpServer server;
    private static int nextDeviceId = 1;

    /** What the server answers from; tests may change it. Reloaded from server.json by start(). */
    public static JSONObject data;

    private AppServer() {
    }

    /** Starts the server once in this process; every call reloads the data and forgets what was received. */
    public static synchronized void start() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("server.json")), StandardCharsets.UTF_8));
        RECEIVED.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
        }
    }

    /** The forms POSTed to a path such as "device/register", oldest first. */
    public static synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> forms = RECEIVED.get(path);
        return forms == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(forms);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        try {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (AppServer.class) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    if (!RECEIVED.containsKey(path)) {
                        RECEIVED.put(path, new ArrayList<Map<String, String>>());
                    }
                    RECEIVED.get(path).add(form);
                }
                body = route(path.split("/"), form);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    /** The answer to a route, or null for 404. */
    private static byte[] route(String[] path, Map<String, String> form) throws Exception {
        if (path.length != 2) {
            return null;
        }
        JSONObject app = data.getJSONObject("apps").optJSONObject(path[1]);
        JSONObject out = new JSONObject();
        String route = path[0] + "/" + (app != null ? "{id}" : path[1]);
        if (route.equals("app/{id}")) {
            return app.toString().getBytes(StandardCharsets.UTF_8);
        } else if (route.equals("files/" + path[1])) {
            Path file = DIR.resolve("files").resolve(path[1]).normalize();
            return file.startsWith(DIR.resolve("files")) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } else if (route.equals("device/register")) {
            String id = form.get("appsbuilderid");
            out.put("appsbuilderid", id == null || id.isEmpty() ? "device-" + nextDeviceId++ : id);
            out.putOpt("parse", data.optJSONObject("parse"));
            out.putOpt("urbanairship", data.optJSONObject("urbanairship"));
        } else if (route.equals("promo/{id}")) {
            out.put("message", data.optString("promo"));
        } else if (route.equals("facebook/{id}")) {
            String token = form.get("token");
            out.put("user_profile", new JSONObject().put("id", "fb-" + Integer.toHexString(token.hashCode())).put("token", token));
        } else if (route.equals("auth/{id}")) {
            String password = data.getJSONObject("users").optString(String.valueOf(form.get("username")), null);
            out.put("auth", password != null && password.equals(form.get("password")));
        } else if (!route.equals("device/service") && !route.equals("mailing_list/register") && !route.equals("auth/logout")) {
            return null;
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }
}
