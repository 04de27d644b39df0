// Stand-in for an Odoo server (not the real one): a small JSON-RPC / JSON-2 / web-session server
// on the JDK's HTTP server, doing the real work on in-memory records loaded from seed.json
// beside this file. Started by the tests and by the README's start command.
package odoo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OdooServer {

    public static final String DB = "odoo";

    private final HttpServer http;
    private final Map<String, JSONObject> fields = new LinkedHashMap<>();   // model -> field -> description
    private final Map<String, List<JSONObject>> records = new LinkedHashMap<>();
    private final Map<String, Integer> nextId = new HashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>(); // session_id -> uid
    private final String version;
    private final java.time.ZoneId zone; // the users' time zone: Odoo counts an activity's day in it

    public OdooServer(int port) throws IOException, JSONException {
        JSONObject seed;
        try (InputStream in = OdooServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        version = seed.getString("version");
        JSONObject models = seed.getJSONObject("models");
        zone = java.time.ZoneId.of(models.getJSONObject("res.users").getJSONArray("records").getJSONObject(0).optString("tz", "UTC"));
        // The seed is written as of its "day": its dates move with the users' today, so what is due that day is due today.
        long shift = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(seed.getString("day")), java.time.LocalDate.now(zone));
        for (Iterator<String> it = models.keys(); it.hasNext(); ) {
            String model = it.next();
            JSONObject m = models.getJSONObject(model);
            JSONObject f = m.getJSONObject("fields");
            f.put("id", new JSONObject().put("type", "integer").put("string", "ID"));
            f.put("display_name", new JSONObject().put("type", "char").put("string", "Display Name"));
            f.put("write_date", new JSONObject().put("type", "datetime").put("string", "Last Updated on")); // as Odoo's every model
            fields.put(model, f);
            List<JSONObject> rows = new ArrayList<>();
            JSONArray seeded = m.optJSONArray("records");
            int max = 0;
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject r = seeded.getJSONObject(i);
                for (Iterator<String> k = f.keys(); k.hasNext(); ) {
                    String name = k.next();
                    String type = f.getJSONObject(name).optString("type");
                    String value = r.optString(name);
                    if (shift != 0 && (type.equals("date") || type.equals("datetime")) && r.opt(name) instanceof String && !value.isEmpty())
                        r.put(name, value.length() == 10 ? java.time.LocalDate.parse(value).plusDays(shift).toString()
                                : java.time.LocalDateTime.parse(value.replace(' ', 'T')).plusDays(shift).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                }
                rows.add(r);
                max = Math.max(max, r.getInt("id"));
            }
            records.put(model, rows);
            nextId.put(model, max + 1);
        }
        // ir.model: a row for each model here; the seeded ones keep their ids (mail.activity's res_model_id names them).
        List<JSONObject> irModels = records.get("ir.model");
        for (String model : fields.keySet()) {
            if (irModels.stream().noneMatch(r -> model.equals(r.optString("model"))))
                irModels.add(new JSONObject().put("id", nextId.merge("ir.model", 1, Integer::sum) - 1).put("name", model).put("model", model));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public static void main(String[] args) throws IOException, JSONException {
        OdooServer server = new OdooServer(args.length > 0 ? Integer.parseInt(args[0]) : 8069);
        server.start();
        System.out.println("Odoo stand-in on " + server.url() + " (database " + DB + ")");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/web/login")) {
                webLogin(ex);
            } else if (path.startsWith("/json/2/")) {
                json2(ex, path.substring("/json/2/".length()));
            } else if (path.startsWith("/web/content") || path.startsWith("/web/image")) {
                content(ex, path);
            } else if (ex.getRequestMethod().equals("POST")) {
                JSONObject req = new JSONObject(body(ex));
                Object id = req.opt("id");
                JSONObject params = req.optJSONObject("params");
                if (params == null) params = new JSONObject();
                try {
                    Object result = rpc(ex, path, params);
                    send(ex, 200, "application/json", new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id).put("result", result).toString());
                } catch (OdooError e) {
                    JSONObject data = new JSONObject().put("name", e.name).put("message", e.getMessage()).put("arguments", new JSONArray().put(e.getMessage()));
                    JSONObject error = new JSONObject().put("code", e.name.equals("odoo.http.SessionExpiredException") ? 100 : 200)
                            .put("message", e.name.equals("odoo.http.SessionExpiredException") ? "Odoo Session Expired" : "Odoo Server Error").put("data", data);
                    send(ex, 200, "application/json", new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id).put("error", error).toString());
                }
            } else if (path.equals("/web") || path.equals("/odoo") || path.startsWith("/odoo/") || path.startsWith("/web/")) {
                Integer uid = sessionUid(ex);
                if (uid == null) {
                    ex.getResponseHeaders().add("Location", "/web/login?redirect=" + path);
                    send(ex, 303, "text/html", "");
                } else {
                    send(ex, 200, "text/html", "<html><body><h1>Odoo</h1><p>Logged in as uid " + uid + "</p></body></html>");
                }
            } else {
                send(ex, 404, "text/html", "<html><body>404: Not Found</body></html>");
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", "Bad request: " + e.getMessage());
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private Integer sessionUid(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session_id")) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private String newSession(HttpExchange ex, int uid) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, uid);
        ex.getResponseHeaders().add("Set-Cookie", "session_id=" + sid + "; Path=/; HttpOnly");
        return sid;
    }

    private void webLogin(HttpExchange ex) throws IOException, JSONException {
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : body(ex).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            Integer uid = checkLogin(form.get("login"), form.get("password"), false);
            if (uid != null) {
                newSession(ex, uid);
                String redirect = form.getOrDefault("redirect", "");
                ex.getResponseHeaders().add("Location", redirect.isEmpty() ? "/odoo" : redirect);
                send(ex, 303, "text/html", "");
                return;
            }
            send(ex, 200, "text/html", loginPage("Wrong login/password"));
            return;
        }
        send(ex, 200, "text/html", loginPage(""));
    }

    private static String loginPage(String error) {
        return "<html><body><form class=\"oe_login_form\" method=\"post\" action=\"/web/login\">"
                + "<input type=\"hidden\" name=\"csrf_token\" value=\"" + UUID.randomUUID() + "\"/>"
                + "<input type=\"text\" name=\"login\" id=\"login\"/><input type=\"password\" name=\"password\" id=\"password\"/>"
                + "<input type=\"hidden\" name=\"db\" value=\"" + DB + "\"/>"
                + (error.isEmpty() ? "" : "<p class=\"alert alert-danger\">" + error + "</p>")
                + "<button type=\"submit\">Log in</button></form></body></html>";
    }

    private void content(HttpExchange ex, String path) throws IOException, JSONException {
        // /web/content/<id>, /web/content?id=<id>, /web/image/<model>/<id>/<field>
        String[] parts = path.split("/");
        String query = ex.getRequestURI().getQuery();
        try {
            JSONObject rec;
            String field = "datas";
            if (path.startsWith("/web/image/") && parts.length >= 5) {
                rec = find(parts[3], Integer.parseInt(parts[4]));
                field = parts.length > 5 ? parts[5] : "image_128";
            } else {
                String id = parts.length > 3 ? parts[3] : query != null && query.startsWith("id=") ? query.substring(3) : "0";
                rec = find("ir.attachment", Integer.parseInt(id.split("[-?]")[0]));
            }
            Object data = rec == null ? null : rec.opt(field);
            if (!(data instanceof String)) {
                send(ex, 404, "text/plain", "Not Found");
                return;
            }
            send(ex, 200, rec.optString("mimetype", "application/octet-stream"), Base64.getDecoder().decode((String) data));
        } catch (NumberFormatException e) {
            send(ex, 404, "text/plain", "Not Found");
        }
    }

    private void json2(HttpExchange ex, String rest) throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer uid = null;
        if (auth != null && auth.toLowerCase().startsWith("bearer ")) uid = uidForKey(auth.substring(7).trim());
        if (uid == null) {
            send(ex, 401, "application/json", new JSONObject().put("name", "werkzeug.exceptions.Unauthorized").put("message", "Invalid apikey").toString());
            return;
        }
        String[] mm = rest.split("/");
        String text = body(ex);
        JSONObject named = text.isBlank() ? new JSONObject() : new JSONObject(text);
        JSONArray args = new JSONArray();
        if (named.has("ids")) args.put(named.remove("ids"));
        try {
            Object result = execute(uid, mm[0], mm[1], args, named);
            send(ex, 200, "application/json", JSONObject.wrap(result) == null ? "null" : toJson(result));
        } catch (OdooError e) {
            send(ex, 422, "application/json", new JSONObject().put("name", e.name).put("message", e.getMessage()).toString());
        }
    }

    private static String toJson(Object o) {
        if (o instanceof JSONObject || o instanceof JSONArray) return o.toString();
        if (o instanceof String) return JSONObject.quote((String) o);
        return String.valueOf(o);
    }

    // ---- JSON-RPC routes ----

    private Object rpc(HttpExchange ex, String path, JSONObject p) throws JSONException {
        switch (path) {
            case "/web/webclient/version_info":
                return versionInfo();
            case "/jsonrpc": {
                String service = p.optString("service");
                String method = p.optString("method");
                JSONArray a = p.optJSONArray("args");
                if (a == null) a = new JSONArray();
                if (service.equals("common") && method.equals("version")) return versionInfo();
                if (service.equals("common") && (method.equals("authenticate") || method.equals("login"))) {
                    checkDb(a.optString(0));
                    Integer uid = checkLogin(a.optString(1), a.optString(2), true);
                    return uid == null ? Boolean.FALSE : uid;
                }
                if (service.equals("db") && method.equals("list")) return new JSONArray().put(DB);
                if (service.equals("object") && (method.equals("execute_kw") || method.equals("execute"))) {
                    checkDb(a.optString(0));
                    Integer uid = checkLogin(uidLogin(a.optInt(1)), a.optString(2), true);
                    if (uid == null || uid != a.optInt(1)) throw new OdooError("odoo.exceptions.AccessDenied", "Access Denied");
                    JSONArray margs = a.optJSONArray(5);
                    JSONObject kw = method.equals("execute_kw") ? a.optJSONObject(6) : null;
                    return execute(uid, a.getString(3), a.getString(4), margs == null ? new JSONArray() : margs, kw == null ? new JSONObject() : kw);
                }
                throw new OdooError("builtins.KeyError", "Unknown service or method: " + service + "." + method);
            }
            case "/web/session/authenticate": {
                checkDb(p.optString("db", DB));
                Integer uid = checkLogin(p.optString("login"), p.optString("password"), false);
                if (uid == null) throw new OdooError("odoo.exceptions.AccessDenied", "Wrong login/password");
                newSession(ex, uid);
                return sessionInfo(uid);
            }
            case "/web/session/get_session_info": {
                return sessionInfo(requireSession(ex));
            }
            case "/web/session/destroy": {
                List<String> cookies = ex.getRequestHeaders().get("Cookie");
                if (cookies != null) for (String c : cookies) for (String part : c.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("session_id")) sessions.remove(kv[1]);
                }
                return JSONObject.NULL;
            }
            case "/web/database/list":
                return new JSONArray().put(DB);
            default:
                if (path.startsWith("/web/dataset/call_kw")) {
                    int uid = requireSession(ex);
                    JSONArray a = p.optJSONArray("args");
                    JSONObject kw = p.optJSONObject("kwargs");
                    return execute(uid, p.getString("model"), p.getString("method"), a == null ? new JSONArray() : a, kw == null ? new JSONObject() : kw);
                }
                throw new OdooError("werkzeug.exceptions.NotFound", "404: Not Found");
        }
    }

    private JSONObject versionInfo() throws JSONException {
        String[] v = version.split("\\.");
        return new JSONObject().put("server_version", version).put("server_serie", version)
                .put("server_version_info", new JSONArray().put(Integer.parseInt(v[0])).put(Integer.parseInt(v[1])).put(0).put("final").put(0).put(""))
                .put("protocol_version", 1);
    }

    private int requireSession(HttpExchange ex) {
        Integer uid = sessionUid(ex);
        if (uid == null) throw new OdooError("odoo.http.SessionExpiredException", "Session expired");
        return uid;
    }

    private JSONObject sessionInfo(int uid) throws JSONException {
        JSONObject user = find("res.users", uid);
        JSONObject companies = new JSONObject();
        JSONArray allowed = user.optJSONArray("company_ids");
        for (int i = 0; allowed != null && i < allowed.length(); i++) {
            JSONObject c = find("res.company", allowed.getInt(i));
            companies.put(String.valueOf(c.getInt("id")), new JSONObject().put("id", c.getInt("id")).put("name", c.optString("name")));
        }
        int company = user.optInt("company_id", 1);
        return new JSONObject().put("uid", uid).put("db", DB).put("username", user.optString("login")).put("name", user.optString("name"))
                .put("partner_id", user.optInt("partner_id")).put("server_version", version)
                .put("server_version_info", versionInfo().get("server_version_info"))
                .put("user_context", new JSONObject().put("lang", "en_US").put("tz", user.optString("tz", "UTC")).put("uid", uid))
                .put("company_id", company)
                .put("user_companies", new JSONObject().put("current_company", company).put("allowed_companies", companies));
    }

    private static void checkDb(String db) {
        if (!db.isEmpty() && !db.equals(DB)) throw new OdooError("psycopg2.OperationalError", "database \"" + db + "\" does not exist");
    }

    private String uidLogin(int uid) throws JSONException {
        JSONObject u = find("res.users", uid);
        return u == null ? "" : u.optString("login");
    }

    /** The user id for a login and its password, or (with keys) one of its API keys; null when neither matches. */
    private Integer checkLogin(String login, String secret, boolean keys) throws JSONException {
        for (JSONObject u : records.get("res.users")) {
            if (!u.optString("login").equals(login)) continue;
            if (u.optString("password").equals(secret)) return u.getInt("id");
            if (keys && u.optString("api_key").equals(secret)) return u.getInt("id");
        }
        return null;
    }

    private Integer uidForKey(String key) throws JSONException {
        for (JSONObject u : records.get("res.users")) if (!key.isEmpty() && u.optString("api_key").equals(key)) return u.getInt("id");
        return null;
    }

    // ---- the ORM ----

    static final class OdooError extends RuntimeException {
        final String name;

        OdooError(String name, String message) {
            super(message);
            this.name = name;
        }
    }

    private JSONObject fieldsOf(String model) {
        JSONObject f = fields.get(model);
        if (f == null) throw new OdooError("builtins.KeyError", model);
        return f;
    }

    private JSONObject find(String model, int id) throws JSONException {
        for (JSONObject r : records.getOrDefault(model, List.of())) if (r.getInt("id") == id) return r;
        return null;
    }

    private List<JSONObject> browse(String model, Object ids) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray list = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray().put(ids);
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = find(model, list.getInt(i));
            if (r == null) throw new OdooError("odoo.exceptions.MissingError", "Record does not exist or has been deleted. (Record: " + model + "(" + list.get(i) + ",))");
            out.add(r);
        }
        return out;
    }

    private Object execute(int uid, String model, String method, JSONArray a, JSONObject kw) throws JSONException {
        fieldsOf(model);
        switch (method) {
            case "search_read": {
                JSONArray domain = a.length() > 0 ? a.optJSONArray(0) : kw.optJSONArray("domain");
                JSONArray fl = a.length() > 1 ? a.optJSONArray(1) : kw.optJSONArray("fields");
                List<JSONObject> found = search(model, domain, kw.optInt("offset"), kw.optInt("limit"), kw.optString("order", null));
                return readAll(model, found, fl);
            }
            case "web_search_read": {
                List<JSONObject> found = search(model, kw.optJSONArray("domain"), kw.optInt("offset"), kw.optInt("limit"), kw.optString("order", null));
                JSONObject spec = kw.optJSONObject("specification");
                JSONArray fl = spec == null ? null : new JSONArray(spec.keySet());
                return new JSONObject().put("length", search(model, kw.optJSONArray("domain"), 0, 0, null).size()).put("records", readAll(model, found, fl));
            }
            case "read":
                return readAll(model, browse(model, a.opt(0)), a.length() > 1 ? a.optJSONArray(1) : kw.optJSONArray("fields"));
            case "search": {
                JSONArray out = new JSONArray();
                for (JSONObject r : search(model, a.length() > 0 ? a.optJSONArray(0) : kw.optJSONArray("domain"), kw.optInt("offset"), kw.optInt("limit"), kw.optString("order", null))) out.put(r.getInt("id"));
                return out;
            }
            case "search_count":
                return search(model, a.length() > 0 ? a.optJSONArray(0) : kw.optJSONArray("domain"), 0, 0, null).size();
            case "create": {
                Object vals = a.length() > 0 ? a.get(0) : kw.opt("vals_list");
                // Odoo's env.company: a new record without a company goes to the first allowed company of the call's context.
                JSONArray cids = kw.optJSONObject("context") == null ? null : kw.getJSONObject("context").optJSONArray("allowed_company_ids");
                JSONArray each = vals instanceof JSONArray ? (JSONArray) vals : new JSONArray().put(vals);
                for (int i = 0; i < each.length(); i++) if (cids != null && cids.length() > 0 && fieldsOf(model).has("company_id") && !each.getJSONObject(i).has("company_id")) each.getJSONObject(i).put("company_id", cids.getInt(0));
                if (vals instanceof JSONArray) {
                    JSONArray ids = new JSONArray();
                    for (int i = 0; i < ((JSONArray) vals).length(); i++) ids.put(create(uid, model, ((JSONArray) vals).getJSONObject(i)));
                    return ids;
                }
                return create(uid, model, (JSONObject) vals);
            }
            case "write":
                for (JSONObject r : browse(model, a.opt(0))) write(model, r, a.length() > 1 ? a.getJSONObject(1) : kw.getJSONObject("vals"));
                return true;
            case "unlink":
                records.get(model).removeAll(browse(model, a.opt(0)));
                return true;
            case "fields_get": {
                JSONArray wanted = a.length() > 0 ? a.optJSONArray(0) : kw.optJSONArray("allfields");
                JSONObject out = new JSONObject();
                JSONObject all = fieldsOf(model);
                for (String name : all.keySet()) {
                    if (wanted != null && wanted.length() > 0 && !contains(wanted, name)) continue;
                    JSONObject d = new JSONObject(all.getJSONObject(name).toString());
                    d.put("name", name);
                    d.remove("default");
                    out.put(name, d);
                }
                return out;
            }
            case "default_get": {
                JSONArray wanted = a.length() > 0 ? a.optJSONArray(0) : kw.optJSONArray("fields_list");
                JSONObject out = new JSONObject();
                JSONObject all = fieldsOf(model);
                JSONObject ctx = kw.optJSONObject("context"); // the context's default_<field> comes first, as in Odoo
                for (String name : all.keySet()) {
                    Object d = ctx != null && ctx.has("default_" + name) ? ctx.get("default_" + name) : all.getJSONObject(name).opt("default");
                    if (d != null && (wanted == null || contains(wanted, name))) out.put(name, d);
                }
                // mail.activity's default_get: res_model_id is the ir.model row of the default res_model
                if (out.has("res_model") && all.has("res_model_id") && (wanted == null || contains(wanted, "res_model_id")))
                    for (JSONObject r : records.get("ir.model")) if (r.optString("model").equals(out.optString("res_model"))) out.put("res_model_id", r.getInt("id"));
                // A user_id that defaults to the current user (as create does) is the session's user
                if (all.has("user_id") && all.getJSONObject("user_id").optBoolean("default_user") && !out.has("user_id") && (wanted == null || contains(wanted, "user_id")))
                    out.put("user_id", uid);
                // mail.activity's default type, as Odoo's: the first active type by sequence for the res_model, else the first with no model
                if (model.equals("mail.activity") && !out.has("activity_type_id") && (wanted == null || contains(wanted, "activity_type_id"))) {
                    List<JSONObject> types = search("mail.activity.type", new JSONArray(), 0, 0, null);
                    types.sort(java.util.Comparator.comparingInt((JSONObject t) -> t.optInt("sequence", 10))); // stable: equal sequences keep id order
                    for (JSONObject t : types) if (!out.has("activity_type_id") && t.has("res_model") && t.get("res_model").equals(out.opt("res_model"))) out.put("activity_type_id", t.getInt("id"));
                    for (JSONObject t : types) if (!out.has("activity_type_id") && (t.optString("res_model").isEmpty() || Boolean.FALSE.equals(t.opt("res_model")))) out.put("activity_type_id", t.getInt("id"));
                }
                return out;
            }
            case "name_search": {
                String name = a.length() > 0 ? a.optString(0) : kw.optString("name");
                JSONArray domain = kw.optJSONArray("args");
                if (domain == null) domain = kw.optJSONArray("domain");
                if (domain == null) domain = a.optJSONArray(1); // name_search(name, args, operator, limit) called positionally
                JSONArray full = new JSONArray().put(new JSONArray().put("display_name").put(kw.optString("operator", a.optString(2, "ilike"))).put(name));
                // The domain's top-level terms are ANDed with the name term (matches() ANDs top-level terms; it may hold '|').
                if (domain != null) for (int i = 0; i < domain.length(); i++) full.put(domain.get(i));
                JSONArray out = new JSONArray();
                for (JSONObject r : search(model, full, 0, kw.optInt("limit", a.optInt(3, 100)), null)) out.put(new JSONArray().put(r.getInt("id")).put(displayName(model, r)));
                return out;
            }
            case "name_create": {
                int id = create(uid, model, new JSONObject().put("name", a.getString(0)));
                return new JSONArray().put(id).put(a.getString(0));
            }
            case "get_views":
            case "fields_view_get": { // the form view: one group of the model's fields, with their descriptions
                StringBuilder arch = new StringBuilder("<form><sheet><group>");
                JSONObject described = new JSONObject();
                JSONObject all = fieldsOf(model);
                for (String name : all.keySet()) {
                    if (name.equals("id") || name.equals("display_name") || name.equals("password") || name.equals("api_key")) continue;
                    arch.append("<field name=\"").append(name).append("\"/>");
                    JSONObject d = new JSONObject(all.getJSONObject(name).toString()).put("name", name);
                    d.remove("default");
                    described.put(name, d);
                }
                arch.append("</group></sheet></form>");
                if (method.equals("fields_view_get")) return new JSONObject().put("arch", arch.toString()).put("fields", described).put("model", model).put("type", "form").put("view_id", 1);
                return new JSONObject().put("views", new JSONObject().put("form", new JSONObject().put("arch", arch.toString()).put("id", 1).put("model", model)))
                        .put("models", new JSONObject().put(model, new JSONObject().put("fields", described)));
            }
            case "onchange":
                return new JSONObject().put("value", new JSONObject());
            case "read_group":
            case "formatted_read_group":
                return readGroup(model, a, kw);
            case "has_access":
            case "check_access_rights":
                return true;
            case "load_menus": { // ir.ui.menu: the menu tree keyed by id, its top menus under "root"
                JSONObject out = new JSONObject(), root = new JSONObject().put("id", false).put("children", new JSONArray());
                out.put("root", root);
                for (JSONObject r : records.get(model)) {
                    JSONObject menu = new JSONObject().put("id", r.getInt("id")).put("name", r.optString("name")).put("children", new JSONArray())
                            .put("action", r.opt("action")).put("xmlid", r.optString("xml_id")).put("web_icon", r.opt("web_icon"));
                    out.put(String.valueOf(r.getInt("id")), menu);
                }
                for (JSONObject r : records.get(model)) {
                    int parent = r.optInt("parent_id");
                    (parent > 0 ? out.getJSONObject(String.valueOf(parent)) : root).getJSONArray("children").put(r.getInt("id"));
                }
                return out;
            }
            case "has_group": { // res.users: is the user (ids first, else the caller) in the group of this xml id
                JSONObject user = a.length() > 1 ? browse(model, a.get(0)).get(0) : find(model, uid);
                JSONArray groups = user.optJSONArray("groups_id");
                for (int i = 0; groups != null && i < groups.length(); i++)
                    if (a.optString(a.length() - 1).equals(find("res.groups", groups.getInt(i)).optString("xml_id"))) return true;
                return false;
            }
            case "message_post": {
                JSONObject r = browse(model, a.opt(0)).get(0);
                JSONObject msg = new JSONObject().put("model", model).put("res_id", r.getInt("id")).put("body", kw.optString("body"))
                        .put("message_type", kw.optString("message_type", "comment")).put("subtype_xmlid", kw.optString("subtype_xmlid", "mail.mt_note"))
                        .put("author_id", find("res.users", uid).optInt("partner_id"));
                if (kw.has("attachment_ids")) msg.put("attachment_ids", kw.getJSONArray("attachment_ids"));
                return create(uid, "mail.message", msg);
            }
            case "message_subscribe":
            case "message_unsubscribe": {
                JSONArray partners = a.length() > 1 ? a.optJSONArray(1) : kw.optJSONArray("partner_ids");
                for (JSONObject r : browse(model, a.opt(0))) {
                    for (int i = 0; partners != null && i < partners.length(); i++) {
                        int pid = partners.getInt(i);
                        JSONArray dom = new JSONArray().put(new JSONArray().put("res_model").put("=").put(model)).put(new JSONArray().put("res_id").put("=").put(r.getInt("id"))).put(new JSONArray().put("partner_id").put("=").put(pid));
                        List<JSONObject> existing = search("mail.followers", prefixAnd(dom), 0, 0, null);
                        if (method.equals("message_subscribe") && existing.isEmpty()) {
                            create(uid, "mail.followers", new JSONObject().put("res_model", model).put("res_id", r.getInt("id")).put("partner_id", pid));
                        } else if (method.equals("message_unsubscribe")) {
                            records.get("mail.followers").removeAll(existing);
                        }
                    }
                }
                return true;
            }
            case "action_archive":
            case "action_unarchive":
                for (JSONObject r : browse(model, a.opt(0))) r.put("active", method.equals("action_archive") ? false : true);
                return true;
            case "action_set_won":
                for (JSONObject r : browse(model, a.opt(0))) {
                    r.put("probability", 100);
                    for (JSONObject s : records.get("crm.stage")) if (s.optBoolean("is_won")) r.put("stage_id", s.getInt("id"));
                }
                return true;
            case "action_set_lost":
                for (JSONObject r : browse(model, a.opt(0))) {
                    r.put("active", false).put("probability", 0);
                    if (kw.has("lost_reason_id")) r.put("lost_reason_id", kw.get("lost_reason_id"));
                }
                return true;
            case "action_lost_reason_apply":
            case "action_refuse_reason_apply": {
                // wizards: the wizard record names the records it applies to
                for (JSONObject w : browse(model, a.opt(0))) {
                    String target = method.equals("action_lost_reason_apply") ? "crm.lead" : "hr.applicant";
                    JSONArray ids = w.optJSONArray(method.equals("action_lost_reason_apply") ? "lead_ids" : "applicant_ids");
                    for (JSONObject r : browse(target, ids == null ? new JSONArray() : ids)) {
                        r.put("active", false);
                        if (w.has("lost_reason_id")) r.put("lost_reason_id", w.get("lost_reason_id"));
                        if (w.has("refuse_reason_id")) r.put("refuse_reason_id", w.get("refuse_reason_id"));
                        if (w.has("lost_feedback")) postNote(uid, target, r.getInt("id"), w.optString("lost_feedback"));
                    }
                }
                return true;
            }
            case "action_done":
            case "action_feedback":
            case "action_done_schedule_next":
            case "action_feedback_schedule_next": {
                for (JSONObject act : browse(model, a.opt(0))) {
                    String feedback = kw.optString("feedback", "");
                    int done = postNote(uid, resModel(model, act), act.optInt("res_id"),
                            "Activity done: " + act.optString("summary", act.optString("activity_type_id")) + (feedback.isEmpty() ? "" : ": " + feedback));
                    find("mail.message", done).put("mail_activity_type_id", act.opt("activity_type_id")); // as Odoo marks the done activity's message
                    records.get(model).remove(act);
                }
                return method.endsWith("schedule_next") ? new JSONObject().put("type", "ir.actions.act_window").put("res_model", "mail.activity") : true;
            }
            default:
                throw new OdooError("builtins.AttributeError", "The method '" + method + "' does not exist on the model '" + model + "'");
        }
    }

    private int postNote(int uid, String model, int resId, String body) throws JSONException {
        return create(uid, "mail.message", new JSONObject().put("model", model).put("res_id", resId).put("body", body)
                .put("message_type", "notification").put("subtype_xmlid", "mail.mt_note").put("author_id", find("res.users", uid).optInt("partner_id")));
    }

    private static boolean contains(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) if (s.equals(a.optString(i))) return true;
        return false;
    }

    private int create(int uid, String model, JSONObject vals) throws JSONException {
        JSONObject all = fieldsOf(model);
        JSONObject r = new JSONObject();
        for (String name : all.keySet()) {
            Object d = all.getJSONObject(name).opt("default");
            if (d != null) r.put(name, d);
        }
        int id = nextId.merge(model, 1, Integer::sum) - 1;
        r.put("id", id);
        if (all.has("create_uid")) r.put("create_uid", uid);
        if (all.has("user_id") && !vals.has("user_id") && all.getJSONObject("user_id").optBoolean("default_user")) r.put("user_id", uid);
        if (all.has("create_date")) r.put("create_date", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        if (model.equals("mail.message")) r.put("date", r.get("create_date")); // a message is dated when it is posted
        write(model, r, vals);
        for (String name : all.keySet()) { // as the database's not-null constraint does
            Object v = all.getJSONObject(name).optBoolean("required") ? r.opt(name) : "set";
            if (v == null || Boolean.FALSE.equals(v) || JSONObject.NULL.equals(v) || "".equals(v))
                throw new OdooError("odoo.exceptions.ValidationError", "The operation cannot be completed: a mandatory field is not set (model " + model + ", field " + name + ").");
        }
        records.get(model).add(r);
        return id;
    }

    private void write(String model, JSONObject r, JSONObject vals) throws JSONException {
        JSONObject all = fieldsOf(model);
        for (String name : vals.keySet()) {
            JSONObject f = all.optJSONObject(name);
            if (f == null) throw new OdooError("builtins.ValueError", "Invalid field '" + name + "' on model '" + model + "'");
            Object v = vals.get(name);
            String type = f.optString("type");
            if (f.has("compute")) continue; // computed from the record: nothing to store
            if (f.has("related")) { // the many2one goes to the record that holds this value
                String[] path = f.getString("related").split("\\.", 2);
                for (JSONObject o : records.get(all.getJSONObject(path[0]).getString("relation"))) if (same(o.opt(path[1]), v)) r.put(path[0], o.getInt("id"));
                continue;
            }
            if ((type.equals("one2many") || type.equals("many2many")) && v instanceof JSONArray) {
                v = commands(r.optJSONArray(name), (JSONArray) v, f.optString("relation"));
            } else if (type.equals("many2one") && v instanceof JSONArray) {
                v = ((JSONArray) v).get(0);
            } else if (type.equals("selection") && v instanceof String && !((String) v).isEmpty()) { // as Odoo's Selection field checks
                boolean listed = false;
                for (int i = 0; i < f.getJSONArray("selection").length(); i++) listed |= v.equals(f.getJSONArray("selection").getJSONArray(i).getString(0));
                if (!listed) throw new OdooError("builtins.ValueError", "Wrong value for " + model + "." + name + ": '" + v + "'");
            }
            r.put(name, v);
        }
    }

    /** Applies x2many commands ([6,0,ids], [4,id], [3,id], [5], [0,0,vals]) or takes a plain id list. */
    private JSONArray commands(JSONArray current, JSONArray cmds, String relation) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; current != null && i < current.length(); i++) ids.add(current.getInt(i));
        for (int i = 0; i < cmds.length(); i++) {
            Object c = cmds.get(i);
            if (!(c instanceof JSONArray)) {
                ids.add(cmds.getInt(i));
                continue;
            }
            JSONArray cmd = (JSONArray) c;
            switch (cmd.getInt(0)) {
                case 0: ids.add(create(1, relation, cmd.getJSONObject(2))); break;
                case 1: write(relation, find(relation, cmd.getInt(1)), cmd.getJSONObject(2)); break;
                case 2: case 3: ids.remove(Integer.valueOf(cmd.getInt(1))); break;
                case 4: if (!ids.contains(cmd.getInt(1))) ids.add(cmd.getInt(1)); break;
                case 5: ids.clear(); break;
                case 6: ids.clear(); JSONArray l = cmd.getJSONArray(2); for (int j = 0; j < l.length(); j++) ids.add(l.getInt(j)); break;
                default: throw new OdooError("builtins.ValueError", "Unknown command " + cmd);
            }
        }
        return new JSONArray(ids);
    }

    private String displayName(String model, JSONObject r) throws JSONException {
        for (String f : new String[]{"display_name", "name", "summary", "login", "body"}) {
            Object v = r.opt(f);
            if (v instanceof String && !((String) v).isEmpty()) return (String) v;
        }
        return model + "," + r.getInt("id");
    }

    private JSONArray readAll(String model, List<JSONObject> rows, JSONArray wanted) throws JSONException {
        JSONObject all = fieldsOf(model);
        List<String> names = new ArrayList<>();
        if (wanted == null || wanted.length() == 0) {
            for (String n : all.keySet()) if (!n.equals("password") && !n.equals("api_key")) names.add(n);
        } else {
            for (int i = 0; i < wanted.length(); i++) {
                String n = wanted.getString(i);
                if (!all.has(n)) throw new OdooError("builtins.ValueError", "Invalid field '" + n + "' on model '" + model + "'");
                names.add(n);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject r : rows) {
            JSONObject o = new JSONObject().put("id", r.getInt("id"));
            for (String n : names) o.put(n, value(model, r, n, all.getJSONObject(n)));
            out.put(o);
        }
        return out;
    }

    private Object value(String model, JSONObject r, String name, JSONObject f) throws JSONException {
        if (name.equals("display_name")) return displayName(model, r);
        Object v = f.has("related") ? related(model, r, f.getString("related")) : f.has("compute") ? compute(model, r, f.getString("compute")) : r.opt(name);
        switch (f.optString("type")) {
            case "many2one": {
                if (!(v instanceof Integer)) return false;
                JSONObject target = find(f.getString("relation"), (Integer) v);
                return target == null ? false : new JSONArray().put(v).put(displayName(f.getString("relation"), target));
            }
            case "one2many": {
                if (f.has("inverse_name")) { // computed from the other side
                    JSONArray ids = new JSONArray();
                    for (JSONObject o : records.get(f.getString("relation"))) {
                        if (f.optString("inverse_name").equals("res_id") ? (o.optInt("res_id") == r.getInt("id") && model.equals(resModel(f.getString("relation"), o)))
                                : o.optInt(f.getString("inverse_name")) == r.getInt("id")) ids.put(o.getInt("id"));
                    }
                    return ids;
                }
                return v == null ? new JSONArray() : v;
            }
            case "many2many":
                return v == null ? new JSONArray() : v;
            case "integer":
            case "float":
            case "monetary":
                return v == null ? 0 : v;
            case "boolean":
                return v != null && !v.equals(false) && !JSONObject.NULL.equals(v);
            default:
                return v == null || JSONObject.NULL.equals(v) ? false : v;
        }
    }

    /** The model a record of [model] (an activity, follower, message ...) is attached to: its res_model, else its model. */
    private String resModel(String model, JSONObject o) throws JSONException {
        JSONObject f = fieldsOf(model).optJSONObject("res_model");
        return f != null ? String.valueOf(value(model, o, "res_model", f)) : o.optString("model");
    }

    /** A related field ("res_model_id.model"): the field of the record its many2one points at; null when that is empty. */
    private Object related(String model, JSONObject r, String path) throws JSONException {
        String[] dotted = path.split("\\.", 2);
        String relation = fieldsOf(model).getJSONObject(dotted[0]).getString("relation");
        JSONObject other = r.opt(dotted[0]) instanceof Integer ? find(relation, r.getInt(dotted[0])) : null;
        JSONObject f = fieldsOf(relation).getJSONObject(dotted[1]);
        if (other == null) return null;
        return f.has("related") ? related(relation, other, f.getString("related")) : f.has("compute") ? compute(relation, other, f.getString("compute")) : other.opt(dotted[1]);
    }

    /** The computed fields, from the record's own values as Odoo computes them. */
    private Object compute(String model, JSONObject r, String how) throws JSONException {
        switch (how) {
            case "complete_name": { // res.partner: "Company, Person" for a contact of a company
                JSONObject parent = r.opt("parent_id") instanceof Integer ? find(model, r.getInt("parent_id")) : null;
                String name = r.optString("name", "");
                return parent == null ? name : compute(model, parent, how) + ", " + name;
            }
            case "file_size": { // ir.attachment: the size of the stored data
                Object datas = r.opt("datas");
                return datas instanceof String ? Base64.getMimeDecoder().decode((String) datas).length : 0;
            }
            case "record_name": { // a message's or activity's record: its display name
                String of = resModel(model, r);
                JSONObject on = fields.containsKey(of) ? find(of, r.optInt("res_id")) : null;
                return on == null ? null : displayName(of, on);
            }
            case "subtask_count": { // project.task: how many tasks have it as their parent
                int n = 0;
                for (JSONObject o : records.get(model)) if (o.optInt("parent_id") == r.getInt("id")) n++;
                return n;
            }
            case "activity_state": { // mail.activity: its deadline against the users' today
                int due = r.optString("date_deadline", "9999-12-31").compareTo(java.time.LocalDate.now(zone).toString());
                return due < 0 ? "overdue" : due == 0 ? "today" : "planned";
            }
            default:
                throw new OdooError("builtins.KeyError", how);
        }
    }

    private JSONArray readGroup(String model, JSONArray a, JSONObject kw) throws JSONException {
        JSONArray domain = a.length() > 0 ? a.optJSONArray(0) : kw.optJSONArray("domain");
        JSONArray groupby = a.length() > 2 ? a.optJSONArray(2) : kw.optJSONArray("groupby");
        String by = groupby == null || groupby.length() == 0 ? null : groupby.getString(0).split(":")[0];
        JSONObject all = fieldsOf(model);
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        Map<String, Object> keys = new HashMap<>();
        for (JSONObject r : search(model, domain, 0, 0, null)) {
            Object v = by == null ? false : value(model, r, by, all.getJSONObject(by));
            String k = String.valueOf(v);
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            keys.put(k, v);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> g : groups.entrySet()) {
            JSONObject row = new JSONObject().put("__count", g.getValue().size()).put("__domain", domain == null ? new JSONArray() : domain);
            if (by != null) row.put(by, keys.get(g.getKey())).put(by + "_count", g.getValue().size());
            out.put(row);
        }
        return out;
    }

    // ---- domains ----

    private static JSONArray prefixAnd(JSONArray terms) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 1; i < terms.length(); i++) out.put("&");
        for (int i = 0; i < terms.length(); i++) out.put(terms.get(i));
        return out;
    }

    private List<JSONObject> search(String model, JSONArray domain, int offset, int limit, String order) throws JSONException {
        JSONObject all = fieldsOf(model);
        boolean hasActive = all.has("active");
        boolean mentionsActive = domain != null && domain.toString().contains("\"active\"");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : records.get(model)) {
            if (hasActive && !mentionsActive && Boolean.FALSE.equals(r.opt("active"))) continue;
            if (domain == null || domain.length() == 0 || matches(model, r, domain, new int[]{0})) out.add(r);
        }
        if (order != null && !order.isBlank()) {
            String[] o = order.trim().split("\\s*,\\s*")[0].split("\\s+");
            boolean desc = o.length > 1 && o[1].equalsIgnoreCase("desc");
            out.sort((x, y) -> {
                int c = compare(x.opt(o[0]), y.opt(o[0]));
                return desc ? -c : c;
            });
        }
        int from = Math.min(offset, out.size());
        int to = limit > 0 ? Math.min(out.size(), from + limit) : out.size();
        return new ArrayList<>(out.subList(from, to));
    }

    /** Evaluates a whole domain; implicit '&' between top-level terms. */
    private boolean matches(String model, JSONObject r, JSONArray domain, int[] pos) throws JSONException {
        boolean result = true;
        while (pos[0] < domain.length()) result &= term(model, r, domain, pos);
        return result;
    }

    private boolean term(String model, JSONObject r, JSONArray d, int[] pos) throws JSONException {
        Object t = d.get(pos[0]++);
        if ("&".equals(t)) return term(model, r, d, pos) & term(model, r, d, pos);
        if ("|".equals(t)) return term(model, r, d, pos) | term(model, r, d, pos);
        if ("!".equals(t)) return !term(model, r, d, pos);
        JSONArray leaf = (JSONArray) t;
        if (leaf.length() == 3 && leaf.opt(0) instanceof Integer) return leaf.getInt(0) == 1; // (1, '=', 1) / (0, '=', 1)
        return leaf(model, r, leaf.getString(0), leaf.getString(1), leaf.opt(2));
    }

    private boolean leaf(String model, JSONObject r, String path, String op, Object want) throws JSONException {
        JSONObject all = fieldsOf(model);
        String[] dotted = path.split("\\.", 2);
        JSONObject f = all.optJSONObject(dotted[0]);
        if (f == null) throw new OdooError("builtins.ValueError", "Invalid field " + model + "." + dotted[0] + " in leaf ('" + path + "', '" + op + "', " + want + ")");
        if (dotted.length == 2) { // follow a relation
            Object v = r.opt(dotted[0]);
            JSONArray ids = v instanceof JSONArray ? (JSONArray) v : v instanceof Integer ? new JSONArray().put(v) : new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject other = find(f.getString("relation"), ids.getInt(i));
                if (other != null && leaf(f.getString("relation"), other, dotted[1], op, want)) return true;
            }
            return false;
        }
        Object v = path.equals("display_name") ? displayName(model, r) : path.equals("id") ? r.opt("id") : value(model, r, path, f);
        if (v instanceof JSONArray && f.optString("type").equals("many2one")) v = ((JSONArray) v).get(0);
        if (v instanceof JSONArray) { // x2many: any of the ids
            JSONArray ids = (JSONArray) v;
            if (op.equals("=") && Boolean.FALSE.equals(want)) return ids.length() == 0;
            if (op.equals("!=") && Boolean.FALSE.equals(want)) return ids.length() > 0;
            boolean neg = op.equals("not in") || op.equals("!=");
            for (int i = 0; i < ids.length(); i++) if (compareOp(ids.get(i), neg ? (op.equals("!=") ? "=" : "in") : op, want)) return !neg;
            return neg;
        }
        return compareOp(v, op, want);
    }

    private static boolean compareOp(Object v, String op, Object want) throws JSONException {
        switch (op) {
            case "=": case "==": return same(v, want);
            case "!=": case "<>": return !same(v, want);
            case "in": case "not in": {
                boolean in = false;
                JSONArray l = want instanceof JSONArray ? (JSONArray) want : new JSONArray().put(want);
                for (int i = 0; i < l.length(); i++) in |= same(v, l.get(i));
                return op.equals("in") == in;
            }
            case "like": case "ilike": case "not ilike": case "not like": case "=like": case "=ilike": {
                if (Boolean.FALSE.equals(v)) return op.startsWith("not");
                String s = String.valueOf(v), w = String.valueOf(want);
                boolean ci = op.contains("ilike");
                if (ci) { s = s.toLowerCase(); w = w.toLowerCase(); }
                // As in Odoo: like/ilike wrap the value in %...%, and % and _ inside it are wildcards.
                StringBuilder rx = new StringBuilder("(?s)").append(op.startsWith("=") ? "" : ".*");
                for (char c : w.toCharArray()) rx.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
                boolean hit = s.matches(rx.append(op.startsWith("=") ? "" : ".*").toString());
                return op.startsWith("not") != hit;
            }
            case "<": return compare(v, want) < 0;
            case ">": return compare(v, want) > 0;
            case "<=": return compare(v, want) <= 0;
            case ">=": return compare(v, want) >= 0;
            default: throw new OdooError("builtins.ValueError", "Invalid domain operator " + op);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        if ((a == null || JSONObject.NULL.equals(a)) && Boolean.FALSE.equals(b)) return true;
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a == null || Boolean.FALSE.equals(a)) return b == null || Boolean.FALSE.equals(b) ? 0 : -1;
        if (b == null || Boolean.FALSE.equals(b)) return 1;
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
