/*
 * Stand-in for the app's backend, https://backend.example/api/v1, which can't be had here. It
 * serves TLS on 127.0.0.1:443 with the self-signed certificate in stubs/backend/tls; the JVM that
 * runs the app reaches it through the hosts file and trust store there. Its starting content
 * (regions, contacts, news, users with their sales and chat) comes from stubs/backend/data.json or
 * from another file that a run gives it; what the app changes is kept in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final File DEFAULT_DATA = new File("stubs/backend/data.json");
    private static final String[] REGISTER_FIELDS = {"login", "password", "re_password", "name", "phone",
            "region_id", "city", "address", "shop_name"};
    private static final String[] PRIVATE_FIELDS = {"password", "api_token", "sales", "chat", "push_token"};

    private static BackendServer instance;

    private HttpsServer server;
    private JSONObject data;
    private final Map<String, JSONObject> usersByToken = new HashMap<>();
    private int lastMessageId;
    private final List<String> requestedUrls = new ArrayList<>();

    /**
     * Starts the server once per JVM and (re)loads its content from the given file.
     */
    public static synchronized BackendServer start(File dataFile) throws Exception {
        if (instance == null) {
            instance = new BackendServer();
            instance.listen();
        }
        instance.load(dataFile);
        return instance;
    }

    /**
     * Stops listening, as when the server can't be reached; the next start() listens again.
     */
    public static synchronized void stop() {
        if (instance != null)
            instance.server.stop(0);
        instance = null;
    }

    public synchronized void load(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        usersByToken.clear();
        requestedUrls.clear();
        lastMessageId = 0;
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.isNull("api_token"))
                usersByToken.put(user.getString("api_token"), user);
            JSONArray chat = user.getJSONArray("chat");
            for (int j = 0; j < chat.length(); j++)
                lastMessageId = Math.max(lastMessageId, chat.getJSONObject(j).getInt("id"));
        }
    }

    /**
     * Whether a URL that the app requested holds the text, e.g. to see where a value travelled.
     */
    public synchronized boolean requestedUrlsHold(String text) {
        for (String url : requestedUrls)
            if (url.contains(text))
                return true;
        return false;
    }

    /**
     * The user whose data the app changed, e.g. to see a push token or a stored message.
     */
    public synchronized JSONObject user(String login) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.optJSONObject(i).optString("login").equals(login))
                return users.optJSONObject(i);
        return null;
    }

    private void listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/backend/tls/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/", this::handle);
        server.createContext("/storage/", this::handleFile);
        server.start();
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        File file = new File("stubs/backend/storage", new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile())
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        else
            send(exchange, 404, "image/png", new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
            requestedUrls.add(exchange.getRequestURI().toString());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // Form fields in a POST body count as query parameters do.
            query.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String route = exchange.getRequestMethod() + " " + path;
            if (route.equals("POST /auth/login")) {
                answer = login(query);
            } else if (route.equals("POST /auth/register")) {
                answer = register(query);
            } else if (route.equals("GET /regions")) {
                answer = data.getJSONArray("regions");
            } else {
                JSONObject user = usersByToken.get(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null)
                    throw new ApiError(401, errorMessage("auth.fail", "Unauthenticated"));
                if (!user.getBoolean("confirmed"))
                    throw new ApiError(403, errorMessage("access.fail", "The account is not confirmed"));
                answer = customerCall(route, query, user);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = e.body;
        } catch (JSONException | RuntimeException e) {
            status = 500;
            answer = "{\"error\":\"server.error\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object customerCall(String route, Map<String, String> query, JSONObject user)
            throws JSONException, ApiError {
        JSONArray chat = user.getJSONArray("chat");
        switch (route) {
            case "GET /customer/stats": {
                JSONArray sales = user.getJSONArray("sales");
                long bonuses = 0, unpaid = 0;
                for (int i = 0; i < sales.length(); i++) {
                    JSONObject sale = sales.getJSONObject(i);
                    if (!sale.getString("status").equals("approved")) continue;
                    bonuses += sale.getLong("bonus");
                    if (!sale.optBoolean("paid")) unpaid += sale.getLong("bonus");
                }
                return new JSONObject().put("bonusesTotal", bonuses).put("unpaidTotal", unpaid)
                        .put("salesTotal", sales.length());
            }
            case "POST /customer/token":
                user.put("push_token", query.get("push_token"));
                return new JSONObject().put("error_code", 0);
            case "GET /news/latest":
                return newestFirst(data.getJSONArray("news"));
            case "GET /sales/list":
                return newestFirst(user.getJSONArray("sales"));
            case "GET /contacts":
                return data.getJSONObject("contacts");
            case "GET /chat/messages/list":
                return new JSONObject().put("data", chat);
            case "POST /chat/messages/store": {
                String text = query.get("message");
                if (text == null || text.trim().isEmpty())
                    throw new ApiError(422, errorMessage("validation", "The message is empty"));
                JSONObject message = new JSONObject().put("id", ++lastMessageId).put("message", text)
                        .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                        .put("authorable_id", user.getInt("id")).put("customer_id", user.getInt("id"))
                        .put("delivered_to_admin", 0).put("read_by_admin", 0);
                chat.put(message);
                return message;
            }
            case "GET /chat/messages/read":
            case "GET /chat/messages/delivered":
                // Support's messages to this user: all of them read, or the one named delivered.
                for (int i = 0; i < chat.length(); i++) {
                    JSONObject message = chat.getJSONObject(i);
                    if (message.getInt("authorable_id") == user.getInt("id")) continue;
                    if (route.endsWith("read"))
                        message.put("read_by_customer", 1).put("delivered_to_customer", 1);
                    else if (String.valueOf(message.getInt("id")).equals(query.get("message_id")))
                        message.put("delivered_to_customer", 1);
                }
                return new JSONObject().put("error_code", 0);
            default:
                if (route.startsWith("GET /news/")) {
                    JSONArray news = data.getJSONArray("news");
                    for (int i = 0; i < news.length(); i++)
                        if (route.equals("GET /news/" + news.getJSONObject(i).getInt("id")))
                            return news.getJSONObject(i);
                }
                throw new ApiError(404, errorMessage("not.found", "Not found"));
        }
    }

    private JSONObject login(Map<String, String> query) throws JSONException, ApiError {
        JSONObject user = user(String.valueOf(query.get("login")));
        if (user == null || !user.getString("password").equals(query.get("password")))
            throw new ApiError(422, new JSONObject().put("message", "Wrong login or password"));
        return withNewToken(user);
    }

    private JSONObject register(Map<String, String> query) throws JSONException, ApiError {
        for (String field : REGISTER_FIELDS) {
            if (query.get(field) == null || query.get(field).trim().isEmpty())
                throw new ApiError(422, new JSONObject().put("message", "The field " + field + " is required"));
        }
        if (user(query.get("login")) != null)
            throw new ApiError(422, new JSONObject().put("message", "This login is taken"));
        if (!query.get("password").equals(query.get("re_password")))
            throw new ApiError(422, new JSONObject().put("message", "The passwords differ"));
        boolean regionFound = false;
        JSONArray regions = data.getJSONArray("regions");
        for (int i = 0; i < regions.length(); i++)
            regionFound |= String.valueOf(regions.getJSONObject(i).getInt("id")).equals(query.get("region_id"));
        if (!regionFound)
            throw new ApiError(422, new JSONObject().put("message", "Unknown region"));

        JSONArray users = data.getJSONArray("users");
        JSONObject user = new JSONObject().put("id", users.length() + 1).put("confirmed", false)
                .put("sales", new JSONArray()).put("chat", new JSONArray());
        for (String field : new String[]{"login", "password", "name", "email", "phone", "city", "address",
                "shop_name"})
            user.put(field, query.containsKey(field) ? query.get(field) : "");
        user.put("region_id", Integer.parseInt(query.get("region_id")));
        user.put("customer_group_id", Integer.parseInt(query.getOrDefault("customer_group_id", "1")));
        users.put(user);
        return withNewToken(user);
    }

    /**
     * Issues a new token for the user and answers the user's public fields with it.
     */
    private JSONObject withNewToken(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        user.put("api_token", token);
        usersByToken.put(token, user);
        JSONObject answer = new JSONObject(user.toString());
        for (String field : PRIVATE_FIELDS)
            answer.remove(field);
        return answer.put("api_token", token);
    }

    /**
     * Items that are no JSON objects are served as they are, after the others.
     */
    private static JSONArray newestFirst(JSONArray items) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
            list.add(items.get(i));
        Collections.sort(list, (a, b) -> Long.compare(createdAt(b), createdAt(a)));
        return new JSONArray(list);
    }

    private static long createdAt(Object item) {
        return item instanceof JSONObject ? ((JSONObject) item).optLong("created_at_seconds") : Long.MIN_VALUE;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split("=", 2);
            query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject errorMessage(String code, String message) throws JSONException {
        return new JSONObject().put("error", code).put("message", message);
    }

    private static class ApiError extends Exception {
        final int status;
        final JSONObject body;

        ApiError(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }
}
