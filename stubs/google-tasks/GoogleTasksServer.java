// Stand-in for the Google Tasks API (not Google's server): the routes GoogleTasksClient calls, on
// the JDK's HTTP server, keeping task lists and tasks in memory. The app reaches it through its
// `test_base` setting (prefs wpg_google). One list, "My Tasks", exists at the start.
package googletasks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleTasksServer {

    private final HttpServer http;
    private final Map<String, String> lists = new LinkedHashMap<>();          // list id -> title
    private final Map<String, List<JSONObject>> tasks = new HashMap<>();      // list id -> tasks
    private int nextId = 1;

    public GoogleTasksServer(int port) throws IOException {
        addList("My Tasks");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/tasks/v1/", this::handle);
        http.start();
    }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    public synchronized String addList(String title) {
        String id = "list" + nextId++;
        lists.put(id, title);
        tasks.put(id, new ArrayList<>());
        return id;
    }

    /** The tasks of a list as the server holds them. */
    public synchronized List<JSONObject> tasks(String listId) { return new ArrayList<>(tasks.get(listId)); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                send(ex, 401, error(401, "Request is missing a valid bearer token."));
                return;
            }
            String[] path = ex.getRequestURI().getRawPath().substring("/tasks/v1/".length()).split("/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.length == 3 && path[0].equals("users") && path[2].equals("lists") && method.equals("GET")) {
                List<JSONObject> all = new ArrayList<>();
                for (Map.Entry<String, String> e : lists.entrySet()) {
                    all.add(new JSONObject().put("id", e.getKey()).put("title", e.getValue()));
                }
                send(ex, 200, page(all, q));
                return;
            }
            if (path.length < 3 || !path[0].equals("lists") || !path[2].equals("tasks")) {
                send(ex, 404, error(404, "Not found."));
                return;
            }
            // "@default" names the user's first list, as Google's API takes it.
            List<JSONObject> list = tasks.get(decode(path[1]).equals("@default") ? lists.keySet().iterator().next() : decode(path[1]));
            if (list == null) {
                send(ex, 404, error(404, "Task list not found."));
                return;
            }
            if (path.length == 3 && method.equals("GET")) {
                List<JSONObject> shown = new ArrayList<>();
                String updatedMin = q.get("updatedMin");
                for (JSONObject t : list) {
                    if (updatedMin != null && Instant.parse(t.getString("updated")).isBefore(Instant.parse(updatedMin))) continue;
                    if ("false".equals(q.get("showCompleted")) && "completed".equals(t.optString("status"))) continue;
                    shown.add(t);
                }
                send(ex, 200, page(shown, q));
            } else if (path.length == 3 && method.equals("POST")) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (body.optString("title").isEmpty() && body.optString("notes").isEmpty()) {
                    send(ex, 400, error(400, "Invalid task: a title is required."));
                    return;
                }
                String id = "task" + nextId++;
                body.put("id", id).put("status", "needsAction").put("updated", Instant.now().toString())
                        .put("webViewLink", "http://127.0.0.1:" + port() + "/tasks/" + id);
                list.add(body);
                send(ex, 200, body);
            } else if (path.length == 4 && method.equals("PUT")) {
                String id = decode(path[3]);
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (JSONObject t : list) {
                    if (!t.optString("id").equals(id)) continue;
                    for (String key : new String[] {"title", "notes", "due", "status"}) {
                        if (body.has(key)) t.put(key, body.get(key)); else t.remove(key);
                    }
                    t.put("updated", Instant.now().toString());
                    send(ex, 200, t);
                    return;
                }
                send(ex, 404, error(404, "Task not found."));
            } else if (path.length == 4 && method.equals("DELETE")) {
                String id = decode(path[3]);
                if (!list.removeIf(t -> t.optString("id").equals(id))) {
                    send(ex, 404, error(404, "Task not found."));
                    return;
                }
                send(ex, 204, null);
            } else {
                send(ex, 405, error(405, "Method not allowed."));
            }
        } catch (Exception e) {
            send(ex, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    private static JSONObject page(List<JSONObject> all, Map<String, String> q) {
        int size = Integer.parseInt(q.getOrDefault("maxResults", "100"));
        int from = Integer.parseInt(q.getOrDefault("pageToken", "").isEmpty() ? "0" : q.get("pageToken"));
        int to = Math.min(all.size(), from + size);
        Map<String, Object> out = new HashMap<>();
        out.put("items", new JSONArray(all.subList(from, to)));
        if (to < all.size()) out.put("nextPageToken", String.valueOf(to));
        return new JSONObject(out);
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject(Map.of("error", new JSONObject(Map.of("code", code, "message", message))));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        }
        ex.close();
    }
}
