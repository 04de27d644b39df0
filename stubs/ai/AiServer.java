// Stand-in for the AI messages API that AiRecordExtractor calls (POST /v1/messages with an x-api-key
// header; not the real service), on the JDK's HTTP server. It reads the text block of the request's
// user message and answers with the JSON object the extractor's system prompt asks for, built from
// what it finds in that text by plain parsing: e-mail, phone, the name before the e-mail, the type.
// The app reaches it through its `aiBaseUrl` setting (prefs "settings").
package ai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AiServer {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d ()-]{8,}\\d");
    private static final Pattern NAME = Pattern.compile("([A-Z][a-z]+(?: [A-Z][a-z]+)+)\\s*<?\\s*$");

    private final HttpServer http;
    /** The requests taken, in order, as sent. */
    public final java.util.List<JSONObject> requests = new java.util.ArrayList<>();

    public AiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/v1/messages", this::handle);
        http.start();
    }

    public void stop() { http.stop(0); }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, error("invalid_request_error", "Method not allowed."));
                return;
            }
            String key = ex.getRequestHeaders().getFirst("x-api-key");
            if (key == null || key.isBlank()) {
                send(ex, 401, error("authentication_error", "x-api-key header is required"));
                return;
            }
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(body);
            JSONArray messages = body.optJSONArray("messages");
            if (body.optString("model").isEmpty() || messages == null || messages.length() == 0) {
                send(ex, 400, error("invalid_request_error", "model and messages are required"));
                return;
            }
            // The text blocks of the user's message (an image block is taken but not read).
            StringBuilder text = new StringBuilder();
            JSONArray content = messages.getJSONObject(messages.length() - 1).getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject block = content.getJSONObject(i);
                if (block.optString("type").equals("text")) text.append(block.optString("text")).append('\n');
            }
            JSONObject found = read(text.toString());
            JSONObject reply = new JSONObject()
                    .put("id", "msg_" + requests.size())
                    .put("type", "message")
                    .put("role", "assistant")
                    .put("model", body.getString("model"))
                    .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", found.toString())))
                    .put("stop_reason", "end_turn");
            send(ex, 200, reply);
        } catch (Exception e) {
            send(ex, 400, error("invalid_request_error", String.valueOf(e.getMessage())));
        }
    }

    /** The record fields found in the screen text: null where the text does not show them. */
    static JSONObject read(String text) throws JSONException {
        // Only what follows the request's "Text read from the screen:" line is the screen's text.
        int at = text.indexOf("Text read from the screen:");
        String screen = at < 0 ? text : text.substring(at + "Text read from the screen:".length());
        JSONObject out = new JSONObject();
        String email = null, phone = null, name = null;
        Matcher m = EMAIL.matcher(screen);
        if (m.find()) {
            email = m.group();
            // The name the mail address is written after ("Meera Shah <meera@...>" or "Meera Shah meera@...").
            Matcher n = NAME.matcher(screen.substring(Math.max(0, screen.lastIndexOf('\n', m.start()) + 1), m.start()));
            if (n.find()) name = n.group(1);
        }
        Matcher p = PHONE.matcher(screen);
        if (p.find()) phone = p.group().replaceAll("[ ()-]", "");
        String lower = screen.toLowerCase();
        String type = lower.contains("quote") || lower.contains("price") || lower.contains("enquiry") ? "lead"
                : email != null || phone != null ? "contact" : null;
        out.put("type", type == null ? JSONObject.NULL : type);
        out.put("contact_name", name == null ? JSONObject.NULL : name);
        out.put("email", email == null ? JSONObject.NULL : email);
        out.put("phone", phone == null ? JSONObject.NULL : phone);
        out.put("title", JSONObject.NULL);
        out.put("company", JSONObject.NULL);
        out.put("urgent", lower.contains("urgent"));
        return out;
    }

    private static JSONObject error(String type, String message) {
        try {
            return new JSONObject().put("type", "error").put("error", new JSONObject().put("type", type).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
