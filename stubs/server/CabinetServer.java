// A stand-in for the cabinet's HTTP server (HOST + "api/..."), for the tests and the app's start.
// State lives in memory, seeded from stubs/server/seed.json; it answers on 127.0.0.1 only.
// Run alone: java -cp <gson.jar>:<classes> server.CabinetServer [port]
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * The cabinet server: one instance per {@link #start()}. Entities are kept as Gson JsonObjects
 * (the seed's own fields plus what the API writes); the read-back accessors return the same JSON
 * the client gets (copies). All state access is synchronized on the instance.
 */
public final class CabinetServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Equipment states (estat) this server uses; also listed by api/common/filters. */
    static final String[][] STATES = {
        {"-1", "on hand", "#3D2ED1"}, {"-2", "in cell", "#1CBA38"}, {"-3", "free", "#FFA154"},
        {"-4", "not working", "#EB2400"}, {"-5", "in repair", "#710C9C"}, {"-6", "archive", "#333333"},
        {"-8", "in cell, temporary return", "#EB7407"}};
    private static final Set<String> OPEN = Set.of("login", "get-ping", "get-apk-update");

    private final HttpServer http;
    private volatile boolean offline;
    private long seq = 1000, ray;
    private final Map<String, TreeMap<Long, JsonObject>> tables = new HashMap<>();
    private JsonArray failureTypes;
    private JsonObject customData;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, List<String>> commands = new HashMap<>();
    private final List<JsonObject> logs = new ArrayList<>(), monitor = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    private CabinetServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread th = new Thread(r, "cabinet-server");
            th.setDaemon(true);
            return th;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    // ------------------------------------------------------------------ Java API

    /** Starts on the port of system property stub.server.port (0 or unset: any free port). */
    public static CabinetServer start() {
        return start(Integer.getInteger("stub.server.port", 0));
    }

    public static CabinetServer start(int port) {
        try {
            return new CabinetServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cabinet server: cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT/": the HOST the app stores (it appends "api/..."). */
    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    /** While offline every connection is closed with no reply, so the client's loaders get null. */
    public void setOffline(boolean off) { offline = off; }

    /** Drops all state (tokens, logs, queues too) and reloads the seed. */
    public synchronized void reset() {
        JsonObject seed = loadSeed();
        tables.clear();
        for (String k : List.of("stages", "sizes", "blocks", "cells", "men", "types", "equipment", "batteries", "products", "parcels")) {
            TreeMap<Long, JsonObject> m = new TreeMap<>();
            for (JsonElement e : arr(seed, k)) {
                JsonObject o = e.getAsJsonObject();
                if (!o.has("created_at")) o.addProperty("created_at", "2024-01-01 08:00:00");
                if (!o.has("updated_at")) o.addProperty("updated_at", "2024-01-01 08:00:00");
                m.put(L(o, "id"), o);
            }
            tables.put(k, m);
        }
        for (JsonObject c : all("cells")) {
            if (!c.has("dst")) c.addProperty("dst", 2);
            if (!c.has("is_lock")) c.addProperty("is_lock", 0);
        }
        for (JsonObject e : all("equipment")) if (!e.has("is_work")) e.addProperty("is_work", 1);
        failureTypes = arr(seed, "failureTypes");
        customData = seed.has("customData") ? seed.getAsJsonObject("customData") : new JsonObject();
        seq = 1000;
        tokens.clear();
        commands.clear();
        logs.clear();
        monitor.clear();
        requests.clear();
    }

    /** Queues a remote command ("log", "cd-update", "block-update", "home", "kill", "unlock") for a block. */
    public synchronized void enqueueCommand(long blockId, String command) {
        commands.computeIfAbsent(blockId, k -> new ArrayList<>()).add(command);
    }

    /** Bodies received by POST api/log (plus "id", "received_at"), oldest first. */
    public synchronized List<JsonObject> logs() { return copies(logs); }

    /** Bodies received by POST api/monitor. */
    public synchronized List<JsonObject> monitorReports() { return copies(monitor); }

    /** "METHOD /path?query" of every request served, oldest first. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** A cell as api/cell-by-id shows it, or null. */
    public synchronized JsonObject cell(long id) { JsonObject c = get("cells", id); return c == null ? null : cellJson(c, true); }

    public synchronized JsonObject equipment(long id) { JsonObject e = get("equipment", id); return e == null ? null : equJson(e, true); }

    public synchronized JsonObject equipmentByLabel(String label) {
        JsonObject e = first("equipment", x -> !label.isEmpty() && label.equals(S(x, "label")));
        return e == null ? null : equJson(e, true);
    }

    public synchronized JsonObject man(long id) { JsonObject m = get("men", id); return m == null ? null : manJson(m, true); }

    /** All batteries (serial_number, cid (0 = out of the cabinet), status, voltage, temperature in 0.1 K, ...). */
    public synchronized List<JsonObject> batteries() { return copies(all("batteries")); }

    public synchronized JsonObject batteryInCell(long cellId) { JsonObject b = batIn(cellId); return b == null ? null : b.deepCopy(); }

    /** The LED colour last sent for a cell by api/cell-color-update ("#RRGGBB"), or null. */
    public synchronized String cellColor(long cellId) { JsonObject c = get("cells", cellId); return c == null || !c.has("led") ? null : S(c, "led"); }

    /** A bearer token for a man, as if he had logged in. */
    public synchronized String issueToken(long manId) {
        String tk = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tk, manId);
        return tk;
    }

    public static void main(String[] args) throws InterruptedException {
        CabinetServer s = args.length > 0 ? start(Integer.parseInt(args[0])) : start();
        System.out.println("Cabinet server at " + s.url());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply {
        final int code; final byte[] body; final String type;
        Reply(int code, String body, String type) { this(code, body.getBytes(StandardCharsets.UTF_8), type); }
        Reply(int code, byte[] body, String type) { this.code = code; this.body = body; this.type = type; }
    }

    private static Reply json(int code, JsonElement e) { return new Reply(code, GSON.toJson(e), "application/json"); }

    private static Reply data(JsonElement d) { JsonObject o = new JsonObject(); o.add("data", d); return json(200, o); }

    private static Reply ok(boolean b) { return data(new JsonPrimitive(b)); }

    private static Reply fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.add("data", JsonNull.INSTANCE);
        o.addProperty("message", msg);
        return json(code, o);
    }

    private static Reply refuse(String msg) { JsonObject o = new JsonObject(); o.addProperty("data", false); o.addProperty("message", msg); return json(200, o); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (offline) return; // no status line: the connection just closes
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getRawPath(), rq = ex.getRequestURI().getRawQuery();
            Reply r;
            try {
                synchronized (this) {
                    requests.add(ex.getRequestMethod() + " " + path + (rq == null ? "" : "?" + rq));
                    r = route(ex.getRequestMethod(), path, query(rq), body, ex.getRequestHeaders());
                }
            } catch (RuntimeException e) {
                r = fail(500, String.valueOf(e));
            }
            byte[] b = r.body;
            ex.getResponseHeaders().set("Content-Type", r.type + "; charset=utf-8");
            synchronized (this) { ex.getResponseHeaders().set("RayID", "stub-" + (++ray)); }
            ex.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        }
    }

    private static final java.util.regex.Pattern BUILD = java.util.regex.Pattern.compile("[^_/]+_\\d+\\.\\d+\\.\\d+\\.(\\d+)\\.apk");

    /** The folder of builds from system property stub.server.builds, or null: no builds. */
    private static Path builds() {
        String dir = System.getProperty("stub.server.builds");
        return dir == null ? null : Path.of(dir);
    }

    /** "apk/NAME" of the newest build whose last number is greater than ver, or "" when there is none. */
    private static String newestBuild(long ver) {
        Path dir = builds();
        if (dir == null || !Files.isDirectory(dir)) return "";
        String best = "";
        long bestVer = ver;
        try (var files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                var m = BUILD.matcher(f.getFileName().toString());
                if (m.matches() && Long.parseLong(m.group(1)) > bestVer) {
                    bestVer = Long.parseLong(m.group(1));
                    best = "apk/" + f.getFileName();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return best;
    }

    /** GET apk/NAME: the bytes of a build in the builds folder. */
    private static Reply build(String name) {
        Path dir = builds();
        if (dir == null || !BUILD.matcher(name).matches() || !Files.isRegularFile(dir.resolve(name))) return fail(404, "not found");
        try {
            return new Reply(200, Files.readAllBytes(dir.resolve(name)), "application/vnd.android.package-archive");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(dec(p.substring(0, i)), dec(p.substring(i + 1)));
        }
        return q;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private Reply route(String method, String path, Map<String, String> q, String body, Headers h) {
        if (path.equals("/login"))
            return new Reply(200, "<html><body><h1>Cabinet server stand-in</h1></body></html>", "text/html");
        if (path.startsWith("/apk/")) return build(path.substring(5));
        if (!path.startsWith("/api/")) return fail(404, "not found");
        String[] p = path.substring(5).split("/");
        String a = p[0];
        if (!OPEN.contains(a)) {
            String auth = h.getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7).trim()))
                return fail(401, "Unauthenticated.");
        }
        JsonObject in = new JsonObject();
        if (method.equals("POST")) {
            if (body.isBlank()) return fail(422, "empty body");
            in = JsonParser.parseString(body).getAsJsonObject();
        }
        String key = method + " " + a + (p.length > 1 && (a.equals("common") || a.equals("battery")) ? "/" + p[1] : "");
        long x = p.length > 1 ? num(p[1]) : -1;
        switch (key) {
            case "GET get-ping": return ok(true);
            case "POST login": return login(in);
            case "GET get-apk-update": return new Reply(200, newestBuild(x), "text/plain");
            case "POST log": return addLog(in);
            case "POST monitor": { in.addProperty("received_at", now()); monitor.add(in); return ok(true); }
            case "GET block": return data(blocks(b -> true));
            case "GET blocks": return data(blocks(b -> true));
            case "GET block-id": return data(blocks(b -> L(b, "id") == x));
            case "GET custom-data": return customData();
            case "GET failure-types": return data(failureTypes.deepCopy());
            case "GET and-com": {
                JsonArray r = new JsonArray();
                for (String c : commands.getOrDefault(x, List.of())) { JsonObject o = new JsonObject(); o.addProperty("com", c); r.add(o); }
                commands.remove(x);
                return data(r);
            }
            case "GET type": return type(p, h.getFirst("OrionLab"));
            case "GET man-by-id": { JsonObject m = get("men", x); return data(m == null ? JsonNull.INSTANCE : manJson(m, true)); }
            case "GET type-men-info": return data(onMan(x));
            case "GET equipments": return data(filter(q)); // equipments/filter
            case "GET cell-by-id": { JsonObject c = get("cells", x); return data(c == null ? JsonNull.INSTANCE : cellJson(c, true)); }
            case "GET cell-info": return cellInfo(x);
            case "GET cell-all": return data(arrOf(cellList(x, c -> true)));
            case "GET cell-free": return data(arrOf(cellList(x, this::free)));
            case "GET cell-free-owned": return data(arrOf(cellList(x, c -> free(c) && first("equipment", e -> L(e, "uid") > 0 && L(e, "ocid") == L(c, "id")) == null)));
            case "GET cell-busy": return data(arrOf(cellList(x, c -> !locked(c) && hasContent(c))));
            case "GET cell-nw": return data(arrOf(cellList(x, this::notWorking)));
            case "GET cell-etype": { long tid = p.length > 2 ? num(p[2]) : -1; return data(arrOf(cellList(x, c -> !locked(c) && hasType(c, tid)))); }
            case "POST cell-state": return cellState(in);
            case "POST cell-lock": {
                JsonObject c = get("cells", L(in, "id"));
                if (c == null) return refuse("no such cell");
                c.addProperty("is_lock", B(in, "is_lock") ? 1 : 0);
                touch(c);
                return ok(true);
            }
            case "POST cell-color-update": {
                for (Map.Entry<String, JsonElement> en : in.getAsJsonObject("data").entrySet()) {
                    JsonObject c = get("cells", num(en.getKey()));
                    if (c != null) c.add("led", en.getValue());
                }
                return ok(true);
            }
            case "POST battery/update": { JsonObject b = battery(in); return b == null ? fail(200, "no battery to update") : data(b.deepCopy()); }
            case "POST cell-busy-update": return busyUpdate(in);
            case "POST product-create": {
                JsonObject c = get("cells", L(in, "cid"));
                if (c == null || get("men", L(in, "uid")) == null) return refuse("no such cell or man");
                tables.get("products").values().removeIf(pr -> L(pr, "cid") == L(c, "id"));
                JsonObject pr = new JsonObject();
                pr.addProperty("id", ++seq);
                pr.addProperty("cid", L(c, "id"));
                pr.addProperty("uid", L(in, "uid"));
                tables.get("products").put(seq, pr);
                return ok(true);
            }
            case "POST men-block-use-state": {
                JsonObject m = get("men", L(in, "mid"));
                if (m == null) return refuse("no such man");
                m.addProperty("mbu_bind", L(in, "state") == 1 ? 1 : 0);
                m.addProperty("mbu_bid", L(in, "bid"));
                return ok(true);
            }
            case "POST equipment-update": return equUpdate(in);
            case "POST equipment-create": return equCreate(in);
            case "POST equ-kit-create": return kitCreate(in);
            case "GET equipment-cons": return data(types(ty -> B(ty, "is_cons")));
            case "GET equipment-kits": return data(types(ty -> ty.has("kit_items")));
            case "GET common/list": return data(p.length > 2 ? commonList(p[2]) : new JsonArray());
            case "GET common/filters": {
                JsonObject o = new JsonObject();
                o.add("equ_types", commonList("equ-types"));
                JsonArray st = new JsonArray();
                for (String[] s : STATES) { JsonObject e = new JsonObject(); e.addProperty("id", Long.parseLong(s[0])); e.addProperty("name", s[1]); st.add(e); }
                o.add("equ_states", st);
                return data(o);
            }
            case "GET cell-sizes": return data(arrOf(copies(all("sizes"))));
            default: return fail(404, "no endpoint " + method + " " + path);
        }
    }

    // ------------------------------------------------------------------ endpoints

    private Reply login(JsonObject in) {
        String email = S(in, "email"), pass = S(in, "password");
        JsonObject m = first("men", x -> !email.isEmpty() && email.equalsIgnoreCase(S(x, "email")) && pass.equals(S(x, "password")));
        if (m == null) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.add("data", JsonNull.INSTANCE);
            o.addProperty("message", "Invalid credentials");
            return json(401, o);
        }
        JsonObject d = new JsonObject();
        d.addProperty("token", issueToken(L(m, "id")));
        d.addProperty("name", S(m, "mname") + " " + S(m, "msurname"));
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", d);
        return json(200, o);
    }

    private Reply addLog(JsonObject in) {
        in.addProperty("id", ++seq);
        in.addProperty("received_at", now());
        logs.add(in);
        return ok(true);
    }

    private Reply customData() {
        JsonArray d = new JsonArray();
        for (Map.Entry<String, JsonElement> e : customData.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("label", e.getKey());
            o.addProperty("data", e.getValue().getAsString());
            d.add(o);
        }
        JsonObject subs = new JsonObject(), info = new JsonObject(), o = new JsonObject();
        subs.addProperty("customize_brand", "true".equals(S(customData, "customize_brand")));
        info.addProperty("time", System.currentTimeMillis() / 1000);
        info.add("subscriptions", subs);
        o.add("data", d);
        o.add("info", info);
        return json(200, o);
    }

    /** GET api/type/{label}[/{bid}]: data = [man or null, equipment or null]. */
    private Reply type(String[] p, String orion) {
        String lb = p.length > 1 ? dec(p[1]) : "";
        Predicate<String> match = s -> !s.isEmpty() && (s.equals(lb) || s.replace("/", "@").equals(lb)
            || (orion != null && (s.equalsIgnoreCase(orion) || orion.equalsIgnoreCase(orionOf(s)))));
        JsonObject m = first("men", x -> match.test(S(x, "mlabel")));
        JsonObject e = m != null ? null : first("equipment", x -> match.test(S(x, "label")));
        JsonArray r = new JsonArray();
        r.add(m == null ? JsonNull.INSTANCE : manJson(m, true));
        r.add(e == null ? JsonNull.INSTANCE : equJson(e, true));
        return data(r);
    }

    /** The client's OrionEncoder: a decimal label as its last 6 hex digits, or null. */
    static String orionOf(String label) {
        try {
            String hex = "000000" + Integer.toHexString(Integer.parseInt(label));
            return hex.substring(hex.length() - 6);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply cellInfo(long bid) {
        int lock = 0, busy = 0, free = 0, nw = 0;
        for (JsonObject c : all("cells")) {
            if (L(c, "block") != bid) continue;
            if (locked(c)) lock++;
            else if (hasContent(c)) busy++;
            else free++;
            if (notWorking(c)) nw++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("lock", lock);
        o.addProperty("busy", busy);
        o.addProperty("free", free);
        o.addProperty("notWorking", nw);
        return data(o);
    }

    private Reply cellState(JsonObject in) {
        JsonObject c = get("cells", L(in, "id"));
        if (c == null) return refuse("no such cell");
        c.addProperty("dst", L(in, "dst"));
        touch(c);
        return ok(true);
    }

    private Reply busyUpdate(JsonObject in) {
        JsonObject c = get("cells", L(in, "cid"));
        if (c == null) return refuse("no such cell");
        long state = L(in, "state");
        c.addProperty("cb_state", state);
        tables.get("parcels").values().removeIf(pc -> L(pc, "cid") == L(c, "id"));
        if (state > 0) {
            JsonObject pc = new JsonObject();
            pc.addProperty("id", ++seq);
            pc.addProperty("cid", L(c, "id"));
            pc.addProperty("uid", L(in, "uid"));
            pc.addProperty("uid_to", has(in, "uid_to") ? L(in, "uid_to") : L(in, "uid"));
            pc.addProperty("state", state);
            tables.get("parcels").put(seq, pc);
        }
        touch(c);
        return ok(true);
    }

    /** battery/update: take (cid 0, ocid cell) or place (cid cell). */
    private JsonObject battery(JsonObject in) {
        long cid = L(in, "cid"), ocid = L(in, "ocid");
        String serial = S(in, "serial_number");
        JsonObject b = serial.isEmpty() ? null : first("batteries", x -> serial.equals(S(x, "serial_number")));
        if (cid == 0) {
            if (b == null) b = batIn(ocid);
            if (b == null) return null;
        } else {
            if (get("cells", cid) == null) return null;
            JsonObject cur = batIn(cid);
            if (cur != null && cur != b) cur.addProperty("cid", 0);
            if (b == null) {
                b = new JsonObject();
                b.addProperty("id", ++seq);
                b.addProperty("serial_number", serial.isEmpty() ? "BAT-" + seq : serial);
                b.addProperty("created_at", now());
                tables.get("batteries").put(seq, b);
            }
        }
        b.addProperty("cid", cid);
        for (String k : List.of("status", "voltage", "current_voltage", "current_current", "max_charging_voltage", "max_charging_current", "percent"))
            if (has(in, k)) b.addProperty(k, L(in, k));
        if (has(in, "temperature")) { // sent in °C (0 = unknown), kept like the cell reports it: 0.1 K
            double c = in.get("temperature").getAsDouble();
            b.addProperty("temperature", c == 0 ? 0 : Math.round((c + 273.15) * 10));
        }
        touch(b);
        return b;
    }

    private Reply equUpdate(JsonObject in) {
        JsonObject e = get("equipment", L(in, "id"));
        if (e == null) return refuse("no such equipment");
        if (B(e, "archive")) return refuse("equipment is archived");
        String label = has(in, "label") ? S(in, "label") : S(e, "label");
        if (!label.isEmpty() && first("equipment", x -> x != e && label.equals(S(x, "label"))) != null) return refuse("label in use");
        String[] old = estat(e);
        long oldCid = L(e, "cid"), oldUid = L(e, "uid"), n = L(in, "count");
        if (B(type(e), "is_cons") && oldCid > 0 && L(in, "uid") > 0 && L(in, "cid") == 0 && n > 0 && n < L(e, "count")) {
            // part of a consumable stock taken: the rest stays in the cell
            e.addProperty("count", L(e, "count") - n);
            touch(e);
            JsonObject part = e.deepCopy();
            part.addProperty("id", ++seq);
            part.addProperty("created_at", now());
            tables.get("equipment").put(seq, part);
            apply(part, in, oldCid, oldUid);
            part.addProperty("count", n);
            return equOk(part, old);
        }
        apply(e, in, oldCid, oldUid);
        if (n > 0 && B(type(e), "is_cons")) e.addProperty("count", n);
        return equOk(e, old);
    }

    private void apply(JsonObject e, JsonObject in, long oldCid, long oldUid) {
        for (String k : List.of("tid", "uid", "cid", "ocid", "old_uid", "ftid", "mark_sid", "mark_bid"))
            if (has(in, k)) e.addProperty(k, L(in, k));
        for (String k : List.of("label", "description", "mac", "ser_num", "inv_num"))
            if (has(in, k)) e.addProperty(k, S(in, k));
        if (has(in, "is_work")) e.addProperty("is_work", B(in, "is_work") ? 1 : 0);
        if (L(e, "cid") != oldCid || L(e, "uid") != oldUid) // a move: a temporary return marks the stay in the cell
            e.addProperty("fid", "true".equals(S(in, "isTemporaryReturn")) && L(e, "cid") > 0 ? ++seq : 0);
        touch(e);
        if (in.has("comp_equ_ft") && in.get("comp_equ_ft").isJsonObject())
            for (Map.Entry<String, JsonElement> en : in.getAsJsonObject("comp_equ_ft").entrySet()) {
                JsonObject comp = get("equipment", num(en.getKey()));
                long ft = num(en.getValue().getAsString());
                if (comp != null) { comp.addProperty("ftid", Math.max(ft, 0)); comp.addProperty("is_work", ft > 0 ? 0 : 1); touch(comp); }
            }
        for (JsonObject comp : all("equipment")) // a kit's parts move with it
            if (L(comp, "comp_id") == L(e, "id") && L(e, "id") > 0) {
                for (String k : List.of("uid", "cid", "ocid", "old_uid", "fid")) comp.addProperty(k, L(e, k));
                touch(comp);
            }
    }

    private Reply equOk(JsonObject e, String[] old) {
        String[] now = estat(e);
        JsonObject info = new JsonObject(), o = new JsonObject();
        info.addProperty("estat_des", now[1]);
        info.addProperty("estat_color", now[2]);
        info.addProperty("estat_des_old", old[1]);
        info.addProperty("estat_color_old", old[2]);
        o.addProperty("data", true);
        o.addProperty("id", L(e, "id"));
        o.add("info", info);
        return json(200, o);
    }

    private Reply equCreate(JsonObject in) {
        JsonObject ty = get("types", L(in, "tid"));
        if (ty == null) return refuse("no such equipment type");
        long cid = L(in, "cid");
        if (cid > 0 && get("cells", cid) == null) return refuse("no such cell");
        if (B(ty, "is_cons") && has(in, "count") && !has(in, "label")) { // consumables into a cell: add to its stock
            JsonObject stock = first("equipment", x -> L(x, "cid") == cid && L(x, "tid") == L(ty, "id") && !B(x, "archive"));
            if (stock != null && cid > 0) {
                String[] old = estat(stock);
                stock.addProperty("count", L(stock, "count") + L(in, "count"));
                touch(stock);
                return equOk(stock, old);
            }
        }
        String label = S(in, "label");
        if (!label.isEmpty() && first("equipment", x -> label.equals(S(x, "label"))) != null) return refuse("label in use");
        JsonObject e = new JsonObject();
        e.addProperty("id", ++seq);
        e.addProperty("tid", L(ty, "id"));
        e.addProperty("label", label);
        e.addProperty("is_work", has(in, "is_work") ? (B(in, "is_work") ? 1 : 0) : 1);
        e.addProperty("created_at", now());
        e.addProperty("count", has(in, "count") ? L(in, "count") : 1);
        tables.get("equipment").put(seq, e);
        apply(e, in, 0, 0);
        return equOk(e, STATES[2]);
    }

    private Reply kitCreate(JsonObject in) {
        JsonObject ty = get("types", L(in, "tid")), o = new JsonObject();
        JsonObject c = get("cells", L(in, "cid"));
        List<JsonObject> parts = new ArrayList<>();
        Set<Long> need = new HashSet<>();
        if (ty != null) for (JsonElement k : arr(ty, "kit_items")) need.add(k.getAsLong());
        for (JsonElement id : arr(in, "items")) {
            JsonObject e = get("equipment", id.getAsLong());
            if (e != null && L(e, "comp_id") == 0 && !B(e, "archive") && need.contains(L(e, "tid"))) parts.add(e);
        }
        if (ty == null || c == null || parts.isEmpty() || parts.size() != arr(in, "items").size()) {
            o.addProperty("success", false);
            o.addProperty("message", "kit type, cell or items not valid");
            return json(200, o);
        }
        JsonObject kit = L(in, "id") > 0 ? get("equipment", L(in, "id")) : null;
        if (kit == null) {
            kit = new JsonObject();
            kit.addProperty("id", ++seq);
            kit.addProperty("label", "");
            kit.addProperty("is_work", 1);
            kit.addProperty("created_at", now());
            tables.get("equipment").put(seq, kit);
        }
        String[] old = estat(kit);
        kit.addProperty("tid", L(ty, "id"));
        kit.addProperty("cid", L(c, "id"));
        kit.addProperty("uid", 0);
        kit.addProperty("ocid", 0);
        touch(kit);
        for (JsonObject e : parts) {
            e.addProperty("old_uid", L(e, "uid"));
            e.addProperty("comp_id", L(kit, "id"));
            for (String k : List.of("uid", "cid", "ocid")) e.addProperty(k, L(kit, k));
            touch(e);
        }
        String[] now = estat(kit);
        JsonObject info = new JsonObject();
        info.addProperty("estat_des", now[1]);
        info.addProperty("estat_color", now[2]);
        info.addProperty("estat_des_old", old[1]);
        info.addProperty("estat_color_old", old[2]);
        o.addProperty("success", true);
        o.addProperty("data", L(kit, "id"));
        o.add("info", info);
        return json(200, o);
    }

    private JsonArray filter(Map<String, String> q) {
        long tid = q.containsKey("equ_type") ? num(q.get("equ_type")) : 0, st = q.containsKey("equ_state") ? num(q.get("equ_state")) : 0;
        boolean labelled = "1".equals(q.get("have_label"));
        JsonArray r = new JsonArray();
        for (JsonObject e : all("equipment")) {
            if (tid > 0 && L(e, "tid") != tid) continue;
            if (st < 0 ? !estat(e)[0].equals(String.valueOf(st)) : B(e, "archive")) continue;
            if (labelled && S(e, "label").isEmpty()) continue;
            r.add(equJson(e, true));
        }
        return r;
    }

    private JsonArray commonList(String what) {
        JsonArray r = new JsonArray();
        String src = what.equals("equ-types") ? "types" : what;
        if (!tables.containsKey(src)) return r;
        for (JsonObject x : all(src)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", L(x, "id"));
            if (src.equals("types")) {
                o.addProperty("name", (S(x, "tname") + " " + S(x, "tmark") + " " + S(x, "tmodel")).trim());
                for (String k : List.of("tname", "tmark", "tmodel")) o.addProperty(k, S(x, k));
            } else o.addProperty("name", S(x, "name"));
            if (src.equals("blocks")) o.addProperty("stage_id", L(x, "st_id"));
            r.add(o);
        }
        return r;
    }

    // ------------------------------------------------------------------ JSON views

    private JsonArray blocks(Predicate<JsonObject> p) {
        JsonArray r = new JsonArray();
        for (JsonObject b : all("blocks")) {
            if (!p.test(b)) continue;
            JsonObject o = b.deepCopy(), st = get("stages", L(b, "st_id"));
            long id = L(b, "id");
            o.addProperty("cell_count", (int) all("cells").stream().filter(c -> L(c, "block") == id).count());
            o.addProperty("sname", st == null ? "" : S(st, "name"));
            o.addProperty("adr", st == null ? "" : S(st, "adr"));
            o.addProperty("used", first("men", m -> B(m, "mbu_bind") && L(m, "mbu_bid") == id) != null);
            if (!o.has("description")) o.addProperty("description", "");
            r.add(o);
        }
        return r;
    }

    private JsonArray types(Predicate<JsonObject> p) {
        JsonArray r = new JsonArray();
        for (JsonObject ty : all("types")) if (p.test(ty)) r.add(typeJson(ty, true));
        return r;
    }

    private JsonObject typeJson(JsonObject ty, boolean kit) {
        JsonObject o = new JsonObject(), sz = get("sizes", L(ty, "csid"));
        o.addProperty("id", L(ty, "id"));
        o.addProperty("is_cons", B(ty, "is_cons") ? 1 : 0);
        o.addProperty("is_comp", B(ty, "is_comp") ? 1 : 0);
        for (String k : List.of("tname", "tmark", "tmodel", "img")) o.addProperty(k, S(ty, k));
        o.addProperty("csid", L(ty, "csid"));
        o.addProperty("cs_name", sz == null ? "" : S(sz, "name"));
        o.addProperty("cs_des", sz == null ? "" : S(sz, "des"));
        o.addProperty("priority", L(ty, "priority"));
        if (kit && ty.has("kit_items")) {
            JsonArray k = new JsonArray();
            for (JsonElement id : arr(ty, "kit_items")) { JsonObject c = get("types", id.getAsLong()); if (c != null) k.add(typeJson(c, false)); }
            o.add("kit_items", k);
        }
        return o;
    }

    private List<JsonObject> cellList(long bid, Predicate<JsonObject> p) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : all("cells")) if (L(c, "block") == bid && p.test(c)) r.add(cellJson(c, true));
        r.sort(Comparator.comparingLong(c -> L(c, "block_pos")));
        return r;
    }

    private JsonObject cellJson(JsonObject c, boolean deep) {
        JsonObject o = c.deepCopy(), b = get("blocks", L(c, "block")), sz = get("sizes", L(c, "csid"));
        long id = L(c, "id");
        o.remove("links");
        o.remove("style");
        for (String k : List.of("is_lock", "is_reserved", "cb_state", "type", "org_id", "dst")) o.addProperty(k, L(c, k));
        o.addProperty("name", b == null ? "" : S(b, "name"));
        o.addProperty("cs_name", sz == null ? "" : S(sz, "name"));
        o.addProperty("cs_des", sz == null ? "" : S(sz, "des"));
        o.addProperty("is_busy", hasContent(c) ? 1 : 0);
        if (!deep) return o;
        JsonObject e = mainIn(id), bat = batIn(id), pr = first("products", x -> L(x, "cid") == id), pc = first("parcels", x -> L(x, "cid") == id);
        if (e != null) o.add("equ", equJson(e, true));
        if (bat != null) o.add("battery", bat.deepCopy());
        if (pr != null) o.add("product", pr.deepCopy());
        if (pc != null) o.add("parcels", pc.deepCopy());
        JsonObject holder = first("equipment", x -> L(x, "ocid") == id && L(x, "uid") > 0 && L(x, "cid") == 0);
        JsonObject man = holder == null ? null : get("men", L(holder, "uid"));
        if (man != null) o.add("men", manJson(man, false));
        if (c.has("links")) {
            JsonArray ml = new JsonArray();
            for (JsonElement mid : arr(c, "links")) { JsonObject m = get("men", mid.getAsLong()); if (m != null) ml.add(manJson(m, false)); }
            o.add("men_cell_links", ml);
        }
        return o;
    }

    private String[] estat(JsonObject e) {
        int i = B(e, "archive") ? 5 : L(e, "uid") > 0 ? 0 : L(e, "cid") > 0 ? (L(e, "fid") > 0 ? 6 : B(e, "is_work") ? 1 : 3) : B(e, "is_work") ? 2 : 4;
        return STATES[i];
    }

    /** full: with its cell, old cell and kit (main or parts); otherwise flat. */
    private JsonObject equJson(JsonObject e, boolean full) {
        JsonObject o = e.deepCopy(), ty = type(e);
        long id = L(e, "id");
        for (String k : List.of("tid", "cid", "uid", "ocid", "comp_id", "fid", "ftid", "old_uid")) o.addProperty(k, L(e, k));
        o.addProperty("count", has(e, "count") ? L(e, "count") : 1);
        o.addProperty("is_work", B(e, "is_work") ? 1 : 0);
        o.addProperty("archive", B(e, "archive") ? 1 : 0);
        for (String k : List.of("description", "inv_num", "ser_num", "mac")) o.addProperty(k, S(e, k));
        if (ty != null) {
            JsonObject tj = typeJson(ty, false);
            for (String k : List.of("tname", "tmark", "tmodel", "is_cons", "csid", "cs_name", "cs_des", "img", "priority")) o.add(k, tj.get(k));
        }
        String[] st = estat(e);
        o.addProperty("estat", Integer.parseInt(st[0]));
        o.addProperty("estat_des", st[1]);
        o.addProperty("estat_color", st[2]);
        JsonObject ft = null;
        for (JsonElement f : failureTypes) if (L(f.getAsJsonObject(), "id") == L(e, "ftid")) ft = f.getAsJsonObject();
        o.addProperty("ft_name", ft == null ? "" : S(ft, "name"));
        JsonObject c = get("cells", L(e, "cid") > 0 ? L(e, "cid") : L(e, "ocid"));
        JsonObject b = c == null ? null : get("blocks", L(c, "block")), s = b == null ? null : get("stages", L(b, "st_id"));
        if (b != null) {
            o.addProperty("cell_num", L(c, "block_pos"));
            o.addProperty("block_id", L(b, "id"));
            o.addProperty("block_name", S(b, "name"));
            o.addProperty("block_descr", S(b, "description"));
        }
        if (s != null) {
            o.addProperty("stage_id", L(s, "id"));
            o.addProperty("stage_name", S(s, "name"));
            o.addProperty("stage_addr", S(s, "adr"));
        }
        if (!full) return o;
        if (L(e, "cid") > 0 && get("cells", L(e, "cid")) != null) o.add("cell", cellJson(get("cells", L(e, "cid")), false));
        if (L(e, "ocid") > 0 && get("cells", L(e, "ocid")) != null) o.add("old_cell", cellJson(get("cells", L(e, "ocid")), false));
        long main = L(e, "comp_id") > 0 ? L(e, "comp_id") : id;
        JsonArray parts = new JsonArray();
        for (JsonObject x : all("equipment")) if (L(x, "comp_id") == main && L(x, "id") != id) parts.add(equJson(x, false));
        if (L(e, "comp_id") > 0 && get("equipment", main) != null) o.add("comp_main", equJson(get("equipment", main), false));
        if (parts.size() > 0 || (ty != null && ty.has("kit_items"))) o.add("comp_items", parts);
        return o;
    }

    /** deep: with what he holds (equOnHand, rigits, equTimeRet, products, parcels). */
    private JsonObject manJson(JsonObject m, boolean deep) {
        JsonObject o = m.deepCopy();
        long id = L(m, "id");
        o.remove("email");
        o.remove("password");
        for (String k : List.of("rid", "org_id", "is_admin", "perm_index", "can_dia", "more_one_type", "mbu_bind")) o.addProperty(k, L(m, k));
        o.addProperty("role_lim_items", has(m, "role_lim_items") ? L(m, "role_lim_items") : 1);
        o.addProperty("report_defects", has(m, "report_defects") ? L(m, "report_defects") : 1);
        o.addProperty("is_local_admin", B(m, "is_local_admin"));
        for (String k : List.of("rname", "mname", "msurname", "mpatronymic", "etypes", "en_items")) o.addProperty(k, S(m, k));
        if (!has(m, "mbu_bid")) o.remove("mbu_bid");
        o.addProperty("qr", "man-" + id + "-" + System.currentTimeMillis() / 15000); // changes every 15 s
        if (!deep) return o;
        o.add("equOnHand", onMan(id));
        JsonArray rig = new JsonArray(), tr = new JsonArray(), prs = new JsonArray(), pcs = new JsonArray();
        for (JsonObject e : all("equipment")) {
            for (JsonElement r : arr(e, "rid")) if (r.getAsLong() == id) rig.add(equJson(e, false));
            if (L(e, "fid") > 0 && L(e, "cid") > 0 && L(e, "old_uid") == id && L(e, "comp_id") == 0) tr.add(equJson(e, true));
        }
        for (JsonObject pr : all("products")) {
            if (L(pr, "uid") != id) continue;
            JsonObject x = pr.deepCopy(), c = get("cells", L(pr, "cid")), b = c == null ? null : get("blocks", L(c, "block"));
            x.addProperty("block_id", b == null ? 0 : L(b, "id"));
            x.addProperty("block_name", b == null ? "" : S(b, "name"));
            prs.add(x);
        }
        for (JsonObject pc : all("parcels")) if (L(pc, "uid_to") == id) pcs.add(pc.deepCopy());
        o.add("rigits", rig);
        o.add("equTimeRet", tr);
        o.add("products", prs);
        o.add("parcels", pcs);
        return o;
    }

    /** Everything a man holds: kits, their parts and single items. */
    private JsonArray onMan(long uid) {
        JsonArray r = new JsonArray();
        for (JsonObject e : all("equipment")) if (uid > 0 && L(e, "uid") == uid) r.add(equJson(e, true));
        return r;
    }

    // ------------------------------------------------------------------ state helpers

    private Collection<JsonObject> all(String table) { return tables.get(table).values(); }

    private JsonObject get(String table, long id) { return tables.get(table).get(id); }

    private JsonObject first(String table, Predicate<JsonObject> p) {
        for (JsonObject o : all(table)) if (p.test(o)) return o;
        return null;
    }

    private JsonObject type(JsonObject e) { JsonObject ty = get("types", L(e, "tid")); return ty == null ? new JsonObject() : ty; }

    private JsonObject mainIn(long cid) { return first("equipment", e -> L(e, "cid") == cid && L(e, "comp_id") == 0 && !B(e, "archive")); }

    private JsonObject batIn(long cid) { return cid <= 0 ? null : first("batteries", b -> L(b, "cid") == cid); }

    private boolean locked(JsonObject c) { return L(c, "is_lock") == 1; }

    private boolean hasContent(JsonObject c) {
        long id = L(c, "id");
        return mainIn(id) != null || batIn(id) != null || L(c, "cb_state") > 0 || first("products", p -> L(p, "cid") == id) != null;
    }

    private boolean free(JsonObject c) { return !locked(c) && !hasContent(c) && L(c, "is_reserved") == 0; }

    private boolean notWorking(JsonObject c) {
        long id = L(c, "id");
        return first("equipment", e -> L(e, "cid") == id && !B(e, "is_work") && !B(e, "archive")) != null;
    }

    private boolean hasType(JsonObject c, long tid) {
        JsonObject e = mainIn(L(c, "id"));
        return e != null && L(e, "tid") == tid && B(e, "is_work");
    }

    private static void touch(JsonObject o) { o.addProperty("updated_at", now()); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static JsonArray arr(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }

    private static JsonArray arrOf(List<JsonObject> l) { JsonArray a = new JsonArray(); l.forEach(a::add); return a; }

    private static List<JsonObject> copies(Collection<JsonObject> l) { List<JsonObject> r = new ArrayList<>(); for (JsonObject o : l) r.add(o.deepCopy()); return r; }

    private static boolean has(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull(); }

    /** A number, boolean (1/0) or numeric string; 0 when absent or unreadable. */
    static long L(JsonObject o, String k) {
        if (!has(o, k) || !o.get(k).isJsonPrimitive()) return 0;
        JsonPrimitive p = o.getAsJsonPrimitive(k);
        if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
        if (p.isNumber()) return p.getAsNumber().longValue();
        String s = p.getAsString();
        return s.equals("true") ? 1 : Math.max(num(s), 0);
    }

    static boolean B(JsonObject o, String k) { return L(o, k) != 0; }

    static String S(JsonObject o, String k) { return has(o, k) ? o.get(k).getAsString() : ""; }

    static long num(String s) {
        try {
            return s == null ? -1 : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** From system property stub.server.seed, else stubs/server/seed.json under the working directory, else the class path. */
    private static JsonObject loadSeed() {
        try {
            String prop = System.getProperty("stub.server.seed");
            Path f = Path.of(prop != null ? prop : "stubs/server/seed.json");
            if (Files.exists(f)) try (Reader r = Files.newBufferedReader(f)) { return JsonParser.parseReader(r).getAsJsonObject(); }
            InputStream in = CabinetServer.class.getResourceAsStream("seed.json");
            if (in == null) throw new IllegalStateException("cabinet server: seed.json not found (cwd " + Path.of("").toAbsolutePath() + ")");
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) { return JsonParser.parseReader(r).getAsJsonObject(); }
        } catch (IOException e) {
            throw new IllegalStateException("cabinet server: cannot read seed.json", e);
        }
    }
}
