// Stand-in for the app's own server (not the real one): a small in-memory HTTP server for the tests and the start class.
package dk.gartania.madplan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Answers every call the app makes to its server. The path decides the endpoint (from "/api/" on),
 * the host is ignored. Users, sync rows per collection, family groups, barcodes, nutrition,
 * published recipes and images live in memory; the store catalogue, tips and units come from
 * store.json, tips.json and units.json beside this file.
 */
public class StandInServer {
    /**
     * Read through data(): a path relative to the working directory, replaced by the system
     * property "standin.data" when that is set. When no file is there, data() falls back to a
     * class resource with the same name.
     */
    private static final String DATA_DIR = "stubs/server/dk/gartania/madplan/server/";
    /** Schemas the app sends and reads back; tag, unit and the normalized tables are not kept. */
    private static final Set<String> SCHEMAS = new TreeSet<>(Arrays.asList("barcode", "grocery", "grocerylist",
            "grocerylistrel", "grocerycat", "mealplan", "mealtype", "plan", "recipe", "recipebook", "todo",
            "pantryitem", "pantrylist", "ingredient"));
    /**
     * Used only by token(), which draws the random passwords for non-form logins and the password
     * reset keys.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The email is the trimmed, lower-cased key in users. colid is the user's own sync collection,
     * taken from nextId. pro is changed only by setPro.
     */
    static class User { String email, name, password, source, resetKey, proProductId; boolean pro; long colid; }
    /**
     * Rows are keyed "schema:id", and images as "image:filename", in insertion order. Tags are a
     * sorted set that only grows; syncReceive sends them joined by commas.
     */
    static class SyncCollection { final Map<String, JSONObject> rows = new LinkedHashMap<>(); final Set<String> tags = new TreeSet<>(); }
    /**
     * The dates are "yyyy-MM-dd" strings, and an empty string means "not yet". A member counts as
     * being in the group only while joined is non-empty and deleted is false.
     */
    static class Member { String email, invited = "", joined = "", removed = ""; boolean deleted; }
    /**
     * colid is the admin's own collection, so joined members sync into the admin's data. The admin
     * is never an entry in members.
     */
    static class Group { long id, colid; String name, password, admin; final Map<String, Member> members = new LinkedHashMap<>(); }

    private final HttpServer http;
    private final ExecutorService executor;
    /**
     * Keyed by lowerCase(email), so lookups ignore case and surrounding spaces.
     */
    private final Map<String, User> users = new HashMap<>();
    /**
     * Filled lazily by col(), so any id gives a collection, which is empty at first.
     */
    private final Map<Long, SyncCollection> cols = new HashMap<>();
    /**
     * Insertion-ordered, so loops over the groups see them in creation order.
     */
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    /**
     * Barcode to product info. These are shared by every user, unlike the sync rows.
     */
    private final Map<String, JSONObject> upcs = new LinkedHashMap<>();
    /**
     * Keyed "colid:recipeId". Each entry is written by nutritionsFromUpc and read by
     * getNutritions.
     */
    private final Map<String, JSONArray> nutritions = new HashMap<>();
    /**
     * Keyed "colid:recipeId" and mapped to the shared id that publish hands out.
     */
    private final Map<String, Long> published = new HashMap<>();
    /**
     * Keys are "colid/filename" for synced images and "upc/<code>.jpg" for product photos. route
     * serves them under "images/<key>".
     */
    private final Map<String, byte[]> images = new HashMap<>();
    /**
     * One counter serves user collection ids, group ids and shared recipe ids, so these never
     * collide. lastStamp is the last value stamp() returned.
     */
    private long nextId = 1, lastStamp;
    /**
     * The largest number of rows one sync/receive answer carries; setPageSize changes it.
     */
    private int pageSize = 200;

    private StandInServer(int port) throws IOException {
        // Bound to the loopback address only. Port 0 lets the system pick a free port, which
        // getPort reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A cached pool gives each exchange its own thread. Daemon threads keep the server from
        // holding the JVM open, which is why main has to block.
        executor = Executors.newCachedThreadPool(runnable -> { Thread t = new Thread(runnable, "StandInServer"); t.setDaemon(true); return t; });
        http.setExecutor(executor);
        // A single context on "/" sends every path to handle, which picks the endpoint itself.
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            // A busy port surfaces here as an unchecked exception, so callers need no try block.
            throw new IllegalStateException("Stand-in server could not start on port " + port, e);
        }
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort(); }

    /**
     * stop(0) closes at once without waiting for open exchanges, and shutdownNow interrupts the
     * handler threads.
     */
    public void stop() { http.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) throws InterruptedException {
        // The port is the first argument, 8080 when none is given. A non-numeric argument throws
        // NumberFormatException before the server starts.
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server running at " + s.getUrl());
        // A thread joining itself never returns. This keeps main alive, because the server's own
        // threads are daemons.
        Thread.currentThread().join();
    }

    // ---- Test-only calls ----

    /** The only way a user becomes Pro (the default is not Pro). */
    public synchronized void setPro(String user, boolean pro, String proProductId) {
        // An unknown user throws rather than creating an account, so call addUser or go through
        // signup first.
        User account = users.get(lowerCase(user));
        if (account == null) throw new IllegalArgumentException("No user " + user);
        account.pro = pro;
        // Switching Pro off clears the product id. json() then leaves proProductId out of the
        // sync/receive answer.
        account.proProductId = pro ? proProductId : null;
    }

    /** Adds an account as the form signup would. */
    public synchronized void addUser(String email, String name, String password) { newUser(lowerCase(email), name, password, "account"); }

    /** The rows of one schema in the user's current collection (deleted ones included), as stored. */
    public synchronized List<JSONObject> rows(String user, String schema) {
        // Returns the stored objects themselves, not copies, so changing them changes the server's
        // data. This reads the family group's collection when the user has joined one, and gives
        // an empty list for an unknown user.
        List<JSONObject> out = new ArrayList<>();
        User account = users.get(lowerCase(user));
        if (account != null)
            for (JSONObject row : col(colOf(account)).rows.values())
                if (schema.equals(row.optString("_schema"))) out.add(row);
        return out;
    }

    /** The key the forgot-password request made (sent by mail on the real server). */
    public synchronized String resetKey(String email) { User user = users.get(lowerCase(email)); return user == null ? null : user.resetKey; }

    /** Rows per sync/receive page. */
    public synchronized void setPageSize(int size) { pageSize = size; }

    // ---- Transport ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object res;
        boolean gzip = false;
        try {
            String path = ex.getRequestURI().getPath();
            // Everything after "/api/" is the endpoint, so "/app/api/sync/send/" gives "sync/send"
            // once the trailing slash is stripped. A path without "/api/" only loses its leading
            // slash, so "/images/3/a.jpg" gives "images/3/a.jpg".
            int a = path.indexOf("/api/");
            String endpoint = a >= 0 ? path.substring(a + 5) : path.substring(1);
            while (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
            // The raw query is split and decoded by parseQuery. Only getnutritions, the store
            // endpoints and tiptext read it.
            Map<String, String> parameters = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            // String.valueOf turns a missing header into "null", which fails the multipart test
            // and falls through to the plain-body branch.
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> parts = new HashMap<>();
            JSONObject request = new JSONObject();
            if (ct.startsWith("multipart/")) {
                parseMultipart(body, ct, parts);
                // In a multipart body, the JSON request comes from the "data" part. Every other
                // part, such as file, image or username, stays in parts for the endpoint.
                if (parts.containsKey("data")) request = new JSONObject(new String(parts.get("data"), StandardCharsets.UTF_8));
            } else if (body.length > 0) {
                String s = new String(body, StandardCharsets.UTF_8);
                // A form body uses its "data" field as the JSON, so "data=%7B%7D" gives {}. Any
                // other body is parsed as JSON itself, and an empty body leaves request as {}.
                String data = parseQuery(s).get("data");
                request = new JSONObject(data != null ? data : s);
            }
            // Image URLs are built from the Host header, so they point back at whatever address
            // the client used to reach this server.
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            // Only store endpoints are gzipped. The flag is cleared again for 404s and errors, so
            // those go out as plain text.
            gzip = endpoint.startsWith("store/");
            if (endpoint.equals("importer/import")) {
                res = importRecipe(request.getString("url"));   // fetches a page, so it runs outside the lock
            } else {
                // Every other endpoint runs under the instance lock, the same one the test calls
                // take, so the maps are never used by two requests at once.
                synchronized (this) { res = route(endpoint, parameters, request, parts, host); }
            }
            // route gives null for an unknown endpoint, an unknown family-group action or an image
            // that is not stored, and each of these becomes a 404.
            if (res == null) { code = 404; res = "No endpoint " + path; gzip = false; }
        } catch (Exception e) {
            // IOExceptions give 400, for example an unknown pack in store/detail or a page without
            // a recipe. Anything else, such as malformed JSON or a non-numeric id, gives 500. In
            // both cases the exception's text is the body.
            code = e instanceof IOException ? 400 : 500;
            res = e.toString();
            gzip = false;
        }
        // Only image lookups return byte[], which is sent unchanged. Every other result is sent as
        // its toString in UTF-8.
        byte[] out = res instanceof byte[] ? (byte[]) res : res.toString().getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(bos)) { z.write(out); }
            out = bos.toByteArray();
        }
        // Stored images are always labelled image/jpeg, whatever was uploaded. String results are
        // plain text, which syncImage and all errors use. JSON objects and arrays get
        // application/json.
        ex.getResponseHeaders().set("Content-Type", res instanceof byte[] ? "image/jpeg"
                : gzip ? "application/octet-stream" : res instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        // The length is known because out has been built in full, so the response is not chunked.
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Object route(String endpoint, Map<String, String> parameters, JSONObject request, Map<String, byte[]> parts, String host) throws Exception {
        // Prefix endpoints are checked before the switch. "store/detail/" is 13 characters, so
        // "store/detail/42" asks for pack 42.
        if (endpoint.startsWith("store/detail/")) return storeDetail(Long.parseLong(endpoint.substring(13)));
        // "images/" is 7 characters, so the rest of the path is the key into images.
        if (endpoint.startsWith("images/")) return images.get(endpoint.substring(7));
        switch (endpoint) {
            case "sync/send": return syncSend(request);
            case "sync/receive": return syncReceive(request);
            case "sync/image": return syncImage(parts, host);
            case "unitsuggestion": return data("units.json").getJSONArray("units");
            case "user/signup": return signup(request);
            case "user/forgotpassword": return forgotPassword(request);
            case "user/changepassword": return changePassword(request);
            case "lookupBarcode": return lookupBarcode(request);
            case "saveBarcode": return saveBarcode(request, parts, host);
            case "getBarcodeInfos": return barcodeInfos(request);
            case "barcode": return barcodeNames(request.optString("code"));
            case "recipe/getnutritions": return getNutritions(parameters);
            case "recipe/getIngForNutritions": return ingredientsForNutrition(request);
            case "recipe/getNutritionsFromUPC": return nutritionsFromUpc(request);
            case "recipe/markRecipeAsPublic": return publish(request);
            case "store/list": return storeList(parameters);
            case "store/download": return storeDownload(parameters);
            case "tiptext/get": return tips(parameters);
            case "recipes.json": return publishedRecipes();
        }
        // "sync/familygroup" is 16 characters, so the action is "" for the listing or "/join",
        // "/new" and so on. An unknown action makes familyGroup return null.
        if (endpoint.equals("sync/familygroup") || endpoint.startsWith("sync/familygroup/")) return familyGroup(endpoint.substring(16), request);
        return null;
    }

    // ---- Users ----

    private User newUser(String email, String name, String password, String source) {
        User user = new User();
        user.email = email; user.name = name; user.password = password; user.source = source;
        // Each account gets a fresh collection id from the shared counter. An existing entry with
        // the same email is replaced, and only signup checks for that first.
        user.colid = nextId++;
        users.put(email, user);
        return user;
    }

    private User auth(JSONObject request, String passKey) {
        User user = users.get(lowerCase(request.optString("username")));
        // The password field name is passed in because the endpoints name it differently:
        // "password", "oldpassword" or "upassword". An unknown user or a mismatch gives null.
        return user != null && user.password.equals(request.optString(passKey)) ? user : null;
    }

    private String authMessage(JSONObject request) {
        // Tells an unknown username apart from a wrong password, so the app can suggest signing
        // up.
        return users.containsKey(lowerCase(request.optString("username"))) ? "Wrong username or password"
                : "No account for " + request.optString("username") + ". Please sign up first";
    }

    private JSONObject signup(JSONObject request) throws JSONException {
        // A missing login_source counts as "account", the form signup. Any other value is a login
        // by that source.
        String email = lowerCase(request.optString("username")), source = request.optString("login_source", "account");
        // The form answers in lower-case "error"/"success" and the other sources in upper case.
        // The app tells the two flows apart by this.
        boolean form = source.equals("account");
        User user = users.get(email);
        // The only check on the address is that it contains "@". It runs before the existence
        // check, so an invalid address is refused even when it is a known key.
        if (!email.contains("@")) return json("status", form ? "error" : "ERROR", "message", "Please enter a valid email address");
        if (form) {
            String pw = request.optString("password");
            if (user != null) return json("status", "error", "message", "An account for " + email + " already exists");
            if (pw.isEmpty()) return json("status", "error", "message", "Please choose a password");
            newUser(email, request.optString("user_name"), pw, source);
            return json("status", "success", "message", "Your account " + email + " has been created");
        }
        // The first login from another source creates the account with a random 12-character
        // password. The answer hands that password to the app, which then uses it for sync calls.
        // An email already registered through a different source is refused.
        if (user == null) user = newUser(email, "", token(12), source);
        else if (!user.source.equals(source))
            return json("status", "ERROR", "message", email + " is registered with " + user.source + " login. Please log in that way");
        return json("status", "SUCCESS", "message", "Logged in as " + email, "password", user.password);
    }

    private JSONObject forgotPassword(JSONObject request) throws JSONException {
        User user = users.get(lowerCase(request.optString("username")));
        if (user == null) return json("status", "Error", "message", "No account for " + request.optString("username"));
        // A two-step flow: type "request" makes a key, and any other type checks the key and sets
        // the new password.
        if (request.optString("type").equals("request")) {
            // Each request replaces the previous key. It is printed to stdout and can be read
            // through resetKey().
            user.resetKey = token(6);
            System.out.println("StandInServer: reset key for " + user.email + " is " + user.resetKey);
            return json("status", "Success", "message", "A reset key has been sent to " + user.email);
        }
        // The key is compared ignoring case, and a user who never requested one is refused.
        if (user.resetKey == null || !user.resetKey.equalsIgnoreCase(request.optString("resetkey")))
            return json("status", "Error", "message", "The reset key is not valid");
        if (request.optString("password").isEmpty()) return json("status", "Error", "message", "Please choose a password");
        user.password = request.getString("password");
        // Clearing the key makes it usable for one reset only.
        user.resetKey = null;
        return json("status", "Success", "message", "Your password has been changed. Please log in with the new password");
    }

    private JSONObject changePassword(JSONObject request) throws JSONException {
        User user = auth(request, "oldpassword");
        if (user == null) return json("status", "Error", "message", "The current password is wrong");
        if (request.optString("newpassword").isEmpty()) return json("status", "Error", "message", "Please choose a new password");
        user.password = request.getString("newpassword");
        // The new password is echoed back, so the app can store it for later sync calls.
        return json("status", "success", "message", "Your password has been changed", "newpassword", user.password);
    }

    // ---- Sync ----

    private SyncCollection col(long id) { return cols.computeIfAbsent(id, k -> new SyncCollection()); }

    /** The collection a user syncs into: the family group's when the user has joined one. */
    private long colOf(User user) {
        // Returns the first group, in creation order, that the user has joined and not been
        // removed from. An admin is never in members, so an admin falls through to user.colid,
        // which is the group's colid anyway.
        for (Group g : groups.values()) {
            Member m = g.members.get(user.email);
            if (m != null && !m.deleted && !m.joined.isEmpty()) return g.colid;
        }
        return user.colid;
    }

    /**
     * Timestamps in milliseconds that never repeat and never go back, even within one millisecond
     * or when the clock steps back. With lastStamp 1000 and the clock at 1000, the result is 1001.
     */
    private long stamp() { return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1); }

    private JSONObject syncSend(JSONObject request) throws JSONException {
        User user = auth(request, "password");
        if (user == null) return json("status", "ERROR", "message", authMessage(request));
        // lastsync arrives in seconds and the rows' updated values are in milliseconds, so 1700
        // becomes 1700000.
        long colid = colOf(user), since = request.optLong("lastsync") * 1000;
        JSONObject response = json("colid", colid, "lastsync", request.optLong("lastsync"));
        // The device still holds another collection's data (joined or left a family group): it must start clean.
        if (request.optLong("colid") != 0 && request.optLong("colid") != colid) return response.put("status", "CLEAN");
        SyncCollection collection = col(colid);
        // Tags from the device are merged in and never removed here.
        for (String t : request.optString("user_tags").split(",")) if (!t.trim().isEmpty()) collection.tags.add(t.trim());
        JSONArray rows = request.optJSONArray("rows");
        // Rows are stored in the order sent, so a later row with the same schema and id replaces
        // an earlier one.
        for (int i = 0; rows != null && i < rows.length(); i++) storeRow(collection, rows.getJSONObject(i));
        boolean hasRows = false;
        // Accepted rows get a fresh stamp at or after now, so sending any of them normally makes
        // hasRows true. The app reads this flag to decide whether to receive.
        for (JSONObject row : collection.rows.values()) hasRows |= row.optLong("updated") >= since;
        return response.put("status", "OK").put("hasRows", hasRows);
    }

    private void storeRow(SyncCollection collection, JSONObject row) throws JSONException {
        String schema = row.optString("_schema");
        // Rows of any schema not in SCHEMAS are dropped without an error.
        if (!SCHEMAS.contains(schema)) return;
        // The key includes the schema, so the same id under two schemas gives two rows.
        String key = schema + ":" + row.optLong("id");
        JSONObject old = collection.rows.get(key);
        long sent = row.optLong("updated");
        // Conflict rule: a row sent with updated 0 always overwrites. When the stored row is
        // newer, for example stored 5000 and sent 4000, the stored row is kept and restamped, so
        // the next receive sends it back.
        if (old != null && sent > 0 && old.optLong("updated") > sent) {
            old.put("updated", stamp());    // the stored row is newer: it goes back to the sender
            return;
        }
        // A deep copy through toString, so the request object is never kept. The sender's updated
        // value is always replaced by the server's stamp.
        JSONObject copy = new JSONObject(row.toString());
        // A recipe's tempcore value is also stored under tempcode.
        if (schema.equals("recipe") && copy.has("tempcore")) copy.put("tempcode", copy.get("tempcore"));
        copy.put("updated", stamp());
        collection.rows.put(key, copy);
        double min = copy.optDouble("minquantity", 0), qty = copy.optDouble("quantity", 0);
        // A low-stock alert is made only for a live pantry item with a minimum above 0 and a
        // quantity at or below it. Minimum 2 and quantity 1 gives an alert, and minimum 0 never
        // does.
        if (schema.equals("pantryitem") && copy.optInt("deleted") == 0 && min > 0 && qty <= min) {
            String name = "Alert - Low \"" + decode(copy.optString("name")) + "\" in inventory";
            for (JSONObject t : collection.rows.values())
                if (t.optString("_schema").equals("todo") && t.optInt("deleted") == 0 && t.optInt("done") == 0
                        && decode(t.optString("name")).equals(name)) return;
            long id = stamp();
            collection.rows.put("todo:" + id, json("_schema", "todo", "id", id, "deleted", 0, "done", 0, "name", encode(name), "updated", id));
        }
    }

    private JSONObject syncReceive(JSONObject request) throws JSONException {
        User user = auth(request, "password");
        if (user == null) return json("status", "ERROR", "message", authMessage(request));
        SyncCollection collection = col(colOf(user));
        JSONObject done = request.optJSONObject("completed");
        // The first request starts 1 ms before lastsync, so a row stamped exactly at lastsync is
        // included. Later pages pass back the "completed" object from the previous answer.
        long after = done != null ? done.getLong("after") : request.optLong("lastsync") * 1000 - 1;
        // until is fixed on the first page and carried in "completed". Rows stored while the pages
        // are being fetched get later stamps and are left for the next sync.
        long until = done != null ? done.getLong("until") : Math.max(System.currentTimeMillis(), lastStamp);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject row : collection.rows.values()) {
            long t = row.optLong("updated");
            if (t > after && t <= until) all.add(row);
        }
        // Stamps never repeat, so after sorting by updated, starting the next page after the last
        // stamp sent neither skips nor repeats a row.
        all.sort((x, y) -> Long.compare(x.optLong("updated"), y.optLong("updated")));
        // With 450 rows and a page size of 200, the pages hold 200, 200 and 50 rows, and
        // nextRequest is false only on the last.
        List<JSONObject> page = all.subList(0, Math.min(pageSize, all.size()));
        long last = page.isEmpty() ? after : page.get(page.size() - 1).optLong("updated");
        // newsync is until in seconds, ready to send back as lastsync. pro is 1 or 0, and
        // proProductId is left out when null.
        return json("status", "OK", "rows", new JSONArray(page), "nextRequest", all.size() > page.size(),
                "completed", json("after", last, "until", until), "newsync", until / 1000,
                "user_tags", String.join(",", collection.tags), "pro", user.pro ? 1 : 0, "proProductId", user.proProductId);
    }

    private String syncImage(Map<String, byte[]> parts, String host) throws JSONException {
        JSONObject request = new JSONObject();
        // A multipart upload carries its credentials as text parts. They are copied into a JSON
        // object so auth() can check them.
        for (String k : new String[]{"username", "password", "id", "entitytype"})
            if (parts.containsKey(k)) request.put(k, new String(parts.get(k), StandardCharsets.UTF_8));
        User user = auth(request, "password");
        if (user == null) return "ERROR " + authMessage(request);
        // The uploaded file name loses any directory part. Without a file name, the name is
        // "<entitytype>-<id>.jpg".
        String name = fileName(parts.get("file#name"), request.optString("entitytype") + "-" + request.optString("id") + ".jpg");
        if (!parts.containsKey("file")) return "ERROR no file";
        long colid = colOf(user);
        // The image is stored per collection, so members of a family group share it. The same name
        // in the same collection replaces the older file.
        images.put(colid + "/" + name, parts.get("file"));
        // The "image" row is not in SCHEMAS, so it is written directly. Its fresh stamp makes the
        // next receive deliver it to the other devices.
        col(colid).rows.put("image:" + name, json("_schema", "image", "id", 0, "filename", encode(name), "deleted", 0, "updated", stamp()));
        // The answer is plain text starting with "OK " or "ERROR ", and the URL is built from the
        // request's Host.
        return "OK " + host + "/images/" + colid + "/" + name;
    }

    // ---- Family groups ----

    private JSONObject familyGroup(String action, JSONObject request) throws JSONException {
        boolean join = action.equals("/join");
        // Joining uses "upassword" for the user's own password, because "groupPassword" names the
        // group's password. A failed login sets "logout" only on join.
        User user = auth(request, join ? "upassword" : "password");
        if (user == null) return json("status", false, "msg", authMessage(request), "logout", join ? true : null);
        Group own = null, joined = null;
        // own is the group the user administers, and joined is the group the user is an active
        // member of.
        for (Group g : groups.values()) {
            Member m = g.members.get(user.email);
            if (g.admin.equals(user.email)) own = g;
            else if (m != null && !m.deleted && !m.joined.isEmpty()) joined = g;
        }
        // The group comes from "groupId" or else "id". A missing id reads as 0, which no group has
        // because ids start at 1.
        Group target = groups.get(request.optLong(request.has("groupId") ? "groupId" : "id"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        switch (action) {
            case "": {
                // The listing: an admin sees their group and every member record, removed ones
                // included with their dates. A member sees the joined group, with the admin listed
                // first.
                JSONArray ownList = new JSONArray(), joinedList = new JSONArray(), members = new JSONArray();
                if (own != null) {
                    ownList.put(groupJson(own, false));
                    for (Member m : own.members.values())
                        members.put(json("memberEmail", m.email, "groupId", own.id, "deleted", m.deleted ? 1 : 0,
                                "invitationdate", m.invited, "joindate", m.joined, "deletiondate", m.removed));
                }
                if (joined != null) joinedList.put(groupJson(joined, true));
                return json("joined_groups_list", joinedList, "groups_list", ownList, "groupsmembers_list", members);
            }
            case "/new": {
                // Only Pro users can create a group. The group takes the admin's own collection,
                // so the admin's existing data becomes the group's data.
                if (!user.pro) return json("status", false, "msg", "To create a family group you must upgrade to FoodPlanner PRO.");
                if (own != null || joined != null) return json("status", false, "msg", "You are already in a family group");
                if (request.optString("groupName").isEmpty() || request.optString("groupPassword").isEmpty())
                    return json("status", false, "msg", "Please enter a group name and a password");
                Group g = new Group();
                g.id = nextId++; g.colid = user.colid; g.admin = user.email;
                g.name = request.getString("groupName"); g.password = request.getString("groupPassword");
                groups.put(g.id, g);
                return json("status", true, "msg", "The family group " + g.name + " has been created");
            }
            case "/join": {
                Group g = null;
                // The group is found by its admin's email. An admin has at most one group, because
                // /new refuses a user who already owns one.
                for (Group x : groups.values()) if (x.admin.equals(lowerCase(request.optString("adminEmail")))) g = x;
                if (g == null) return json("status", false, "msg", request.optString("adminEmail") + " has no family group");
                if (!g.password.equals(request.optString("groupPassword"))) return json("status", false, "msg", "The group password is wrong");
                if (own != null || joined != null) return json("status", false, "msg", "You are already in a family group");
                // No invitation is needed; the right password is enough. Someone joining without
                // an invitation gets today as their invitation date. Rejoining after removal
                // clears the removal.
                Member m = g.members.computeIfAbsent(user.email, k -> new Member());
                m.email = user.email; m.joined = today; m.deleted = false; m.removed = "";
                if (m.invited.isEmpty()) m.invited = today;
                // From now on colOf returns the group's collection. The device's next sync/send
                // with its old colid therefore answers CLEAN.
                return json("status", true, "msg", "You have joined " + g.name + ". Your data will be synced now.");
            }
            case "/invitemember": {
                // Only the admin of the addressed group may invite. Inviting a removed member
                // replaces their record, so they start as invited again but not joined.
                if (target == null || target != own) return json("status", false, "msg", "You are not the admin of this group");
                String email = lowerCase(request.optString("memberemail"));
                if (email.equals(user.email)) return json("status", false, "msg", "You cannot invite yourself");
                Member m = target.members.get(email);
                if (m != null && !m.deleted) return json("status", false, "msg", email + " is already invited");
                m = new Member();
                m.email = email; m.invited = today;
                target.members.put(email, m);
                return json("status", true, "msg", email + " has been invited to " + target.name);
            }
            case "/changepassword":
                if (target == null || target != own) return json("status", false, "msg", "You are not the admin of this group");
                if (request.optString("newPassword").isEmpty()) return json("status", false, "msg", "Please enter a password");
                target.password = request.getString("newPassword");
                return json("status", true, "msg", "The group password has been changed");
            case "/delete":
                if (target == null || target != own) return json("status", false, "msg", "You are not the admin of this group");
                // Members then fall back to their own collections in colOf. The group's rows stay,
                // because they are the admin's own collection.
                groups.remove(target.id);
                return json("status", true, "msg", "The family group " + target.name + " has been deleted");
            case "/removeMember": {
                Member m = target == null || target != own ? null : target.members.get(lowerCase(request.optString("email")));
                if (m == null || m.deleted) return json("status", false, "msg", "No such member in your group");
                // Removal is soft. The record is kept, so the admin's listing still shows the
                // removal date.
                m.deleted = true; m.removed = today;
                return json("status", true, "msg", m.email + " has been removed from " + target.name);
            }
            case "/removeMe": {
                // Any member of the addressed group can leave it. An admin is not in members, so
                // an admin is refused.
                Member m = target == null ? null : target.members.get(user.email);
                if (m == null || m.deleted) return json("status", false, "msg", "You are not a member of this group");
                m.deleted = true; m.removed = today;
                return json("status", true, "msg", "You have left " + target.name);
            }
        }
        return null;
    }

    private JSONObject groupJson(Group g, boolean withAdmin) throws JSONException {
        JSONArray members = new JSONArray();
        // The member view lists the admin first. Both views list only members who have joined and
        // not been removed.
        if (withAdmin) members.put(json("memberEmail", g.admin));
        for (Member m : g.members.values()) if (!m.deleted && !m.joined.isEmpty()) members.put(json("memberEmail", m.email));
        return json("groupId", g.id, "groupName", g.name, "members", members);
    }

    // ---- Barcodes ----

    private JSONObject lookupBarcode(JSONObject request) throws JSONException {
        User user = auth(request, "password");
        if (user == null) return json("status", "ERROR", "message", authMessage(request));
        String code = request.optString("barcode");
        JSONObject info = upcs.get(code);
        if (info == null) return json("status", "NOT_FOUND", "message", "Barcode " + code + " is not known yet");
        JSONObject data = json("upcInfo", info, "standardReference", info.optString("standardReference", null));
        // A live pantry item in the user's collection is attached when its upcdata lists the code,
        // split on commas, semicolons or spaces. When several match, the last one wins.
        for (JSONObject row : col(colOf(user)).rows.values())
            if (row.optString("_schema").equals("pantryitem") && row.optInt("deleted") == 0
                    && Arrays.asList(row.optString("upcdata").split("[,; ]")).contains(code))
                data.put("pantryItem", json("id", row.optLong("id"), "listId", row.optLong("listid"), "name", decode(row.optString("name")),
                        "quantity", row.optDouble("quantity", 0), "category", decode(row.optString("category")),
                        "sorting", row.optInt("sorting"), "comment", row.optString("comment", null), "minQuantity", row.optInt("minquantity"),
                        "amountUpdated", row.optLong("updated"), "ingredientId", row.optLong("ingredientid"),
                        "measurement", decode(row.optString("measurement", null)), "avgPrice", row.optString("avgprice", null),
                        "expireDate", row.optLong("expiredate"), "freezerDate", row.optLong("freezerdate"), "upcData", row.optString("upcdata")));
        return json("status", "SUCCESS", "data", data);
    }

    private JSONObject saveBarcode(JSONObject request, Map<String, byte[]> parts, String host) throws JSONException {
        if (auth(request, "password") == null) return json("status", "ERROR", "message", authMessage(request));
        String code = request.optString("barcode");
        JSONObject info = request.optJSONObject("upcInfo");
        if (code.isEmpty() || info == null) return json("status", "ERROR", "message", "Barcode and product are needed");
        // The sent info replaces any earlier entry for the code as a whole, with upc set to the
        // code.
        info.put("upc", code);
        if (parts.containsKey("image")) {
            images.put("upc/" + code + ".jpg", parts.get("image"));
            info.put("imageUrl", host + "/images/upc/" + code + ".jpg");
        } else if (upcs.containsKey(code) && !info.has("imageUrl")) {
            info.put("imageUrl", upcs.get(code).optString("imageUrl", null));
        }
        upcs.put(code, info);
        return json("status", "SUCCESS", "message", "Product " + info.optString("productName") + " saved");
    }

    private JSONObject barcodeInfos(JSONObject request) throws JSONException {
        if (auth(request, "password") == null) return json("status", "ERROR", "message", authMessage(request));
        JSONArray out = new JSONArray();
        // A comma-separated list of codes. Unknown codes are skipped, so the answer can hold fewer
        // entries than asked.
        for (String code : request.optString("barcodes").split(","))
            if (upcs.containsKey(code.trim())) out.put(upcs.get(code.trim()));
        return json("status", "SUCCESS", "data", json("upcInfos", out));
    }

    private JSONObject barcodeNames(String code) throws JSONException {
        // This needs no login. It collects the name of the saved product and the names from live
        // barcode rows in every user's collection. The set removes duplicates in first-seen order,
        // and empty names are dropped before encoding.
        Set<String> names = new LinkedHashSet<>();
        if (upcs.containsKey(code)) names.add(upcs.get(code).optString("productName"));
        for (SyncCollection collection : cols.values())
            for (JSONObject row : collection.rows.values())
                if (row.optString("_schema").equals("barcode") && row.optInt("deleted") == 0 && decode(row.optString("code")).equals(code))
                    names.add(decode(row.optString("name")));
        JSONArray items = new JSONArray();
        for (String n : names) if (!n.isEmpty()) items.put(encode(n));
        return json("items", items);
    }

    // ---- Recipes: nutrition, publish, import ----

    private JSONObject recipeRow(User user, long id) {
        JSONObject recipe = col(colOf(user)).rows.get("recipe:" + id);
        // Both a missing recipe and a deleted one give null, so callers treat them alike.
        return recipe == null || recipe.optInt("deleted") != 0 ? null : recipe;
    }

    private JSONObject getNutritions(Map<String, String> parameters) throws JSONException {
        // Identified only by the "email" query parameter. The list is the one nutritionsFromUpc
        // saved for this collection and recipe, or an empty array.
        User user = users.get(lowerCase(parameters.get("email")));
        if (user == null) return json("success", false, "message", "Please log in to see nutrition");
        JSONArray list = nutritions.get(colOf(user) + ":" + parameters.get("id"));
        return json("success", true, "data", list == null ? new JSONArray() : list);
    }

    private JSONObject ingredientsForNutrition(JSONObject request) throws JSONException {
        User user = auth(request, "password");
        if (user == null) return json("status", "ERROR", "message", authMessage(request));
        JSONObject recipe = recipeRow(user, request.optLong("recipeId"));
        if (recipe == null) return json("status", "ERROR", "message", "The recipe is not on the server yet. Please sync first");
        JSONArray out = new JSONArray();
        String[] lines = decode(recipe.optString("ingredients")).split("\n");
        // generationId is the 1-based index in the split lines, and blank lines count, so a blank
        // line leaves a gap in the numbering.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            String name = ingredientName(line).toLowerCase();
            JSONArray matches = new JSONArray();
            for (JSONObject info : upcs.values()) {
                String pn = info.optString("productName").toLowerCase(), ref = info.optString("standardReference").toLowerCase();
                // A product matches when its name contains the ingredient, or its
                // standardReference contains it or is contained in it. The ingredient "milk"
                // matches the product "Whole Milk 1L".
                if (!name.isEmpty() && (pn.contains(name) || (!ref.isEmpty() && (ref.contains(name) || name.contains(ref)))))
                    matches.put(info);
            }
            out.put(json("generationId", i + 1, "ingredient", name, "line", line, "upcInfos", matches));
        }
        return json("status", "SUCCESS", "data", out);
    }

    /**
     * "2##dl##milk##null" (the app's serialized form) and "2 dl milk, cold" give "milk": amount and
     * unit are dropped when the line starts with a number.
     */
    private static String ingredientName(String line) {
        String[] parts = line.split("##");
        if (parts.length == 4) return parts[2];
        // Only the text before the first comma is used, split on runs of whitespace.
        String[] words = line.split(",")[0].trim().split("\\s+");
        // A leading number skips two words when there are three or more, otherwise one, and the
        // last word is always kept. "2 eggs" gives "eggs", and a lone "3" stays "3".
        int from = Character.isDigit(words[0].charAt(0)) ? Math.min(words.length - 1, words.length >= 3 ? 2 : 1) : 0;
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    private JSONObject nutritionsFromUpc(JSONObject request) throws JSONException {
        User user = auth(request, "password");
        if (user == null) return json("success", false, "message", authMessage(request));
        if (recipeRow(user, request.optLong("recipeId")) == null)
            return json("success", false, "message", "The recipe is not on the server yet. Please sync first");
        // The TreeMap keeps the nutrients sorted by id and sums each one over every selected
        // product. Nutrient 203 with values 3.2 and 1.0 sums to 4.2.
        Map<Long, JSONObject> sums = new TreeMap<>();
        JSONArray sel = request.optJSONArray("selectedUPC");
        for (int i = 0; sel != null && i < sel.length(); i++) {
            JSONObject info = sel.getJSONObject(i).optJSONObject("info");
            JSONArray infos = info == null ? null : info.optJSONArray("nutritionalInfos");
            for (int j = 0; infos != null && j < infos.length(); j++) {
                JSONObject n = infos.getJSONObject(j);
                JSONObject s = sums.computeIfAbsent(n.optLong("nutrient_id"), k -> new JSONObject());
                s.put("nutrient_id", n.optLong("nutrient_id")).put("name", n.optString("name")).put("unit", n.optString("unit"))
                        .put("value", s.optDouble("value", 0) + n.optDouble("value", 0));
            }
        }
        JSONObject map = new JSONObject();
        for (JSONObject s : sums.values()) map.put(String.valueOf(s.getLong("nutrient_id")), s.getDouble("value"));
        // The full list replaces any earlier one for this collection and recipe, and getNutritions
        // returns it from then on.
        nutritions.put(colOf(user) + ":" + request.optLong("recipeId"), new JSONArray(new ArrayList<>(sums.values())));
        return json("success", true, "data", map);
    }

    private JSONObject publish(JSONObject request) throws JSONException {
        // Identified by username only, without a password.
        User user = users.get(lowerCase(request.optString("username")));
        if (user == null) return json("status", "ERROR", "message", "Please log in to publish recipes");
        if (recipeRow(user, request.optLong("recipeId")) == null)
            return json("status", "ERROR", "message", "The recipe is not on the server yet. Please sync first");
        String key = colOf(user) + ":" + request.optLong("recipeId");
        // The shared id is stable: publishing the same recipe again returns the id it already has.
        if (!published.containsKey(key)) published.put(key, nextId++);
        return json("status", "SUCCESS", "data", json("sharedId", published.get(key)));
    }

    /** The published recipes (TestActivity reads the title). */
    private JSONObject publishedRecipes() throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Long> e : published.entrySet()) {
            String[] k = e.getKey().split(":");
            JSONObject recipe = col(Long.parseLong(k[0])).rows.get("recipe:" + k[1]);
            // Deleted or missing recipes are left out of the list, though their ids stay in
            // published.
            if (recipe != null && recipe.optInt("deleted") == 0) list.put(json("sharedId", e.getValue(), "title", decode(recipe.optString("title"))));
        }
        return json("title", list.length() + " published recipes", "recipes", list);
    }

    private JSONObject importRecipe(String url) throws IOException, JSONException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("User-Agent", "Mozilla");
        String html;
        try (InputStream in = con.getInputStream()) { html = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        // Non-greedy, across lines and ignoring case, with the type attribute anywhere in the
        // script tag. The first block holding a named Recipe wins.
        Matcher m = Pattern.compile("<script[^>]*application/ld\\+json[^>]*>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        while (m.find()) {
            String s = m.group(1).trim();
            JSONObject recipe = findRecipe(s.startsWith("[") ? new JSONArray(s) : new JSONObject(s));
            if (recipe == null || recipe.optString("name").isEmpty()) continue;
            JSONObject out = new JSONObject();
            out.put("title", encode(recipe.getString("name")));
            Object y = recipe.opt("recipeYield");   // "4 servings", 4, or ["4", "4 servings"]
            // From a list, the last entry is used. ["4", "4 servings"] gives "4 servings", which
            // yields yield 4 and yieldunit "servings".
            String yield = text(y instanceof JSONArray ? ((JSONArray) y).opt(((JSONArray) y).length() - 1) : y, " ");
            Matcher ym = Pattern.compile("^([0-9.]+)\\s*(.*)").matcher(yield);
            // Without a leading number, no yield field is written and the whole text becomes the
            // unit.
            if (ym.find()) { out.put("yield", Double.parseDouble(ym.group(1))); yield = ym.group(2); }
            out.put("yieldunit", encode(yield));
            // recipeIngredient is preferred over the older "ingredients" property.
            out.put("ingredients", encode(text(recipe.opt("recipeIngredient") != null ? recipe.opt("recipeIngredient") : recipe.opt("ingredients"), "\n")));
            out.put("instructions", encode(text(recipe.opt("recipeInstructions"), "\n")));
            // Keywords can be a list or one string. Spaces around commas are dropped, so "quick ,
            // easy" becomes "quick,easy".
            out.put("tags", encode(text(recipe.opt("keywords"), ",").replaceAll("\\s*,\\s*", ",")));
            out.put("notes", encode(text(recipe.opt("description"), " ")));
            out.put("source", encode(url));
            out.put("timeprepare", minutes(recipe.optString("prepTime")));
            out.put("timecooking", minutes(recipe.optString("cookTime")));
            out.put("timetotal", minutes(recipe.optString("totalTime")));
            JSONObject n = recipe.optJSONObject("nutrition");
            if (n != null) {
                List<String> parts = new ArrayList<>();
                for (java.util.Iterator<String> it = n.keys(); it.hasNext(); ) {
                    String k = it.next();
                    // Keys such as "@type" are skipped, and "Content" is cut from names, so
                    // fatContent becomes "fat: …".
                    if (!k.startsWith("@")) parts.add(k.replace("Content", "") + ": " + n.get(k));
                }
                out.put("nutrition", encode(String.join(", ", parts)));
            }
            String image = text(recipe.opt("image"), "\n").split("\n")[0];
            // Only the first image is used. It is resolved against the page address, so a relative
            // path such as /img/a.jpg becomes absolute on the page's host.
            if (!image.isEmpty()) out.put("image", new URL(new URL(url), image).toString());
            return out;
        }
        // An IOException, so the client gets 400.
        throw new IOException("No recipe found on " + url);
    }

    private static JSONObject findRecipe(Object o) {
        if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                JSONObject recipe = findRecipe(((JSONArray) o).opt(i));
                if (recipe != null) return recipe;
            }
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            // The @type can be a string or a list, joined by commas. ["Recipe", "NewsArticle"]
            // matches, but "RecipeCollection" does not.
            if (text(j.opt("@type"), ",").matches("(.*,)?Recipe(,.*)?")) return j;
            // Not a Recipe itself, so the search looks inside "@graph" depth-first. A null or
            // missing @graph ends in null.
            return findRecipe(j.opt("@graph"));
        }
        return null;
    }

    /** Strings, lists, HowToStep/HowToSection and ImageObject values as plain text. */
    private static String text(Object o, String sep) {
        if (o == null || o == JSONObject.NULL) return "";
        if (o instanceof JSONArray) {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                String s = text(((JSONArray) o).opt(i), sep);
                if (!s.isEmpty()) out.add(s);
            }
            return String.join(sep, out);
        }
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            // Sections are flattened through itemListElement. Other objects use text, then url,
            // then name.
            if (j.has("itemListElement")) return text(j.opt("itemListElement"), sep);
            return text(j.has("text") ? j.opt("text") : j.has("url") ? j.opt("url") : j.opt("name"), sep);
        }
        // Markup is stripped from plain values, so "<b>Mix</b> well" becomes "Mix well". Numbers
        // become their string form.
        return o.toString().replaceAll("<[^>]+>", "").trim();
    }

    /** ISO 8601 durations such as PT1H30M give minutes (90). */
    private static int minutes(String iso) {
        // Days, hours and minutes are read, and seconds are ignored. "P1DT2H" gives 1440 + 120 =
        // 1560.
        Matcher m = Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?").matcher(iso);
        // lookingAt needs the pattern at the start, so text such as "30 min" gives 0.
        if (iso.isEmpty() || !m.lookingAt()) return 0;
        int[] f = {1440, 60, 1};
        int total = 0;
        for (int i = 0; i < 3; i++) if (m.group(i + 1) != null) total += f[i] * Integer.parseInt(m.group(i + 1));
        return total;
    }

    // ---- Store and tips ----

    private JSONObject pack(long id) throws IOException, JSONException {
        // store.json is read from disk on every call, so edits to it show up without a restart. An
        // unknown id gives null.
        JSONArray packs = data("store.json").getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++) if (packs.getJSONObject(i).getLong("id") == id) return packs.getJSONObject(i);
        return null;
    }

    private JSONObject storeList(Map<String, String> parameters) throws IOException, JSONException {
        JSONObject store = data("store.json");
        JSONArray packs = store.getJSONArray("packs"), tabs = new JSONArray();
        // Category mode returns one tab holding the packs whose "category" equals the id.
        if (parameters.containsKey("categoryid") || parameters.containsKey("category")) {
            // A tip's store://<name> link sends the name with category id 0.
            String cat = String.valueOf(parameters.get("categoryid")), name = String.valueOf(parameters.get("category"));
            JSONArray cats = store.getJSONArray("categories"), items = new JSONArray();
            for (int i = 0; i < cats.length(); i++)
                if (cats.getJSONObject(i).getString("title").equalsIgnoreCase(name)) cat = cats.getJSONObject(i).getString("id");
            for (int i = 0; i < packs.length(); i++)
                if (packs.getJSONObject(i).optString("category").equals(cat)) items.put(item(packs.getJSONObject(i)));
            return json("tabs", tabs.put(json("header", name, "items", items)));
        }
        // Tab mode lists the tabs in file order, each with its packs in the listed order. Ids
        // without a pack are skipped, and "default" appears only when it is true.
        JSONArray defs = store.getJSONArray("tabs");
        for (int i = 0; i < defs.length(); i++) {
            JSONObject def = defs.getJSONObject(i);
            JSONArray items = new JSONArray(), ids = def.getJSONArray("packs");
            for (int j = 0; j < ids.length(); j++) if (pack(ids.getLong(j)) != null) items.put(item(pack(ids.getLong(j))));
            tabs.put(json("header", def.getString("header"), "items", items, "default", def.optBoolean("default") ? true : null));
        }
        return json("categories", store.getJSONArray("categories"), "tabs", tabs);
    }

    private static JSONObject item(JSONObject packJson) throws JSONException {
        // The summary a store list shows. Description, recipes and meal plan stay in store/detail.
        return json("id", packJson.getLong("id"), "sku", packJson.optString("sku"), "title", packJson.getString("title"), "shortdescription", packJson.optString("shortdescription"));
    }

    private JSONObject storeDetail(long id) throws IOException, JSONException {
        JSONObject packJson = pack(id);
        // An IOException, so an unknown pack answers 400.
        if (packJson == null) throw new IOException("No pack " + id);
        JSONArray titles = new JSONArray(), recipes = packJson.getJSONArray("recipes");
        for (int i = 0; i < recipes.length(); i++) titles.put(json("title", recipes.getJSONObject(i).getString("title")));
        JSONObject meals = new JSONObject();
        String plan = packJson.optString("mealplan");
        // Days are the ";"-separated entries, and meals count the names before ":".
        // "breakfast:1,dinner:2;dinner:3" gives 2 days and {breakfast:1, dinner:2}.
        for (String meal : plan.isEmpty() ? new String[0] : plan.split("[,;]"))
            if (!meal.isEmpty()) meals.put(meal.split(":")[0], meals.optInt(meal.split(":")[0]) + 1);
        return json("id", id, "title", packJson.getString("title"), "sku", packJson.optString("sku"), "description", packJson.optString("description"),
                "author", packJson.optString("author", null), "days", plan.isEmpty() ? 0 : plan.split(";").length, "meals", meals, "recipes", titles);
    }

    private JSONObject storeDownload(Map<String, String> parameters) throws IOException, JSONException {
        // A missing collectionid throws NumberFormatException, which gives 500.
        long id = Long.parseLong(parameters.get("collectionid"));
        JSONObject packJson = pack(id);
        if (packJson == null) return json("status", "No pack " + id);
        User user = parameters.get("userid") == null ? null : users.get(lowerCase(parameters.get("userid")));
        // A paid pack goes to Pro users and with a purchase receipt for its sku (the signature
        // can't be checked here).
        String receipt = parameters.get("json") == null ? "" : new JSONObject(parameters.get("json")).optString("productId");
        // A pack with no sku is free. A paid pack needs a Pro user, or a receipt whose productId
        // equals the pack's sku.
        if (!packJson.optString("sku").isEmpty() && (user == null || !user.pro) && !receipt.equals(packJson.optString("sku")))
            return json("status", "This pack must be bought before it can be downloaded");
        // A single stamp for every row of the download.
        long now = stamp();
        JSONArray rows = new JSONArray(), recipes = packJson.getJSONArray("recipes");
        // The recipe book row takes the pack's id.
        rows.put(json("_schema", "recipebook", "id", id, "deleted", 0, "title", encode(packJson.getString("title")), "copyright", encode(packJson.optString("author")),
                "protection", 0, "sku", encode(packJson.optString("sku")), "version", packJson.optLong("version", 1), "updated", now));
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject recipe = recipes.getJSONObject(i);
            // Recipe ids are the pack id × 1000 + position, so pack 7's third recipe is 7003.
            // timetotal is prepare plus cooking time.
            rows.put(json("_schema", "recipe", "id", id * 1000 + i + 1, "deleted", 0, "bookid", id, "title", encode(recipe.getString("title")),
                    "yield", recipe.optDouble("yield", 0), "yieldunit", encode(recipe.optString("yieldunit")),
                    "ingredients", encode(text(recipe.opt("ingredients"), "\n")), "instructions", encode(text(recipe.opt("instructions"), "\n")),
                    "tags", encode(recipe.optString("tags")), "copyright", encode(packJson.optString("author")), "timeprepare", recipe.optInt("timeprepare"),
                    "timecooking", recipe.optInt("timecooking"), "timetotal", recipe.optInt("timeprepare") + recipe.optInt("timecooking"), "updated", now));
        }
        String plan = packJson.optString("mealplan");
        if (!plan.isEmpty()) {
            Matcher m = Pattern.compile(":(\\d+)").matcher(plan);
            StringBuffer sb = new StringBuffer();
            while (m.find()) m.appendReplacement(sb, ":" + (id * 1000 + Long.parseLong(m.group(1))));
            m.appendTail(sb);
            // The meal plan row also takes the pack's id, but under its own schema, so it does not
            // clash with the book.
            rows.put(json("_schema", "mealplan", "id", id, "deleted", 0, "name", encode(packJson.getString("title")), "mealplan", encode(sb.toString()), "updated", now));
        }
        return json("status", "OK", "rows", rows);
    }

    private JSONObject tips(Map<String, String> parameters) throws IOException, JSONException {
        // Without "since" every tip with an updated value above 0 is sent. newsince is the server
        // clock in milliseconds, for the next call.
        long since = parameters.get("since") == null ? 0 : Long.parseLong(parameters.get("since"));
        JSONArray all = data("tips.json").getJSONArray("tips"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optLong("updated") > since) out.put(all.getJSONObject(i));
        return json("tips", out, "newsince", System.currentTimeMillis());
    }

    // ---- Helpers ----

    private static JSONObject data(String name) throws IOException, JSONException {
        // The data folder comes first, then a class resource with the same bare name, looked up in
        // this class's package.
        File f = new File(System.getProperty("standin.data", DATA_DIR), name);
        if (f.exists()) return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("Data file " + name + " not found (looked in " + f.getAbsolutePath() + ")");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Builds an object from key/value pairs; a null value leaves its key out. */
    private static JSONObject json(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        // Arguments are taken in pairs, each key a String. json("a", 1, "b", null) gives {"a":1}.
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Null becomes "", so a missing username looks up the empty key.
     */
    private static String lowerCase(String s) { return s == null ? "" : s.trim().toLowerCase(); }

    /**
     * Text in rows is stored URL-encoded, with spaces as "+". Values the server writes are encoded
     * here, and values it reads are decoded by decode. Null encodes as "".
     */
    private static String encode(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static String decode(String s) {
        // Null stays null, and input that does not decode is returned unchanged.
        try { return s == null ? null : URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String token(int len) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < len) sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            // Pairs without "=" or with an empty name are dropped, and a repeated name keeps its
            // last value. "a=1&b" gives {a:1}.
            if (i > 0) m.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
        return m;
    }

    /** Minimal multipart/form-data reader: part name to bytes, plus "name#name" for a part's file name. */
    private static void parseMultipart(byte[] body, String ct, Map<String, byte[]> parts) {
        String boundary = ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char and back, so binary file parts survive the string
        // splitting unchanged.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            // Pieces without a blank line after their headers are skipped, such as the preamble
            // and the closing "--".
            if (h < 0) continue;
            String head = part.substring(0, h);
            // The name pattern needs ";" or a space before it, so "filename=" is not taken as the
            // part's name.
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            String content = part.substring(h + 4);
            // The CRLF before the next boundary belongs to the delimiter, not to the content.
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(n.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            if (f.find()) parts.put(n.group(1) + "#name", f.group(1).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static String fileName(byte[] sent, String fallback) {
        // The greedy pattern removes everything up to the last slash or backslash, so
        // "C:\pics\a.jpg" gives "a.jpg". A missing or empty name gives the fallback.
        String s = sent == null ? "" : new String(sent, StandardCharsets.ISO_8859_1).replaceAll(".*[/\\\\]", "");
        return s.isEmpty() ? fallback : s;
    }
}
