/*
 * AqWebServer: a plain stand-in of the telemetry web service (aqwebservice.asmx) that the app
 * talks to, for tests and the start command. It is NOT the real service and does no real
 * telemetry; it answers the APIs the app calls (AQWEB.md in the shared notes) from a JSON seed file.
 *
 *   GET /app/aqwebservice.asmx/<ApiName>?User=..&Pwd=..&...   -> JSON answer
 *   GET /app/aqwebservice.asmx/<AqlogID>/<image>?token=<token> -> photo file (403 without token)
 *
 * It listens on 127.0.0.1 only. All state comes from the seed (see seed.json next to this file):
 * users (user, password, token), regions (key, name), sensorIndex (Id_<n> -> sensor key), photoDir
 * (relative to the seed's folder) and stations (SerNo, AqlogID, AliasName, ModelNo, GPS_XYZ,
 * region, sampleTime, data, log, alarms, maintenance, photos, registers, opFunc). A seed time
 * given as a number means "that many minutes before the request"; a string is
 * "yyyy-MM-dd HH:mm:ss" in GMT+08:00, which is also how times are answered. StartTime/EndTime of
 * GetAPPRTULogData1000 are read in the JVM default time zone, as the app's compactFormat writes
 * them (the optional seed field "clientTimeZone" overrides that). Writes (maintenance records,
 * registers, operation values) are kept in memory only; the seed file is never changed.
 *
 * Usage: java -cp <classes>:<android-all.jar> aqweb.AqWebServer <seed.json> [port]  (0 = free port)
 */
package aqweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.*;
import java.util.*;

public class AqWebServer {
    static final String BASE = "/app/aqwebservice.asmx/";
    static final TimeZone SERVICE_TZ = TimeZone.getTimeZone("GMT+08:00");
    static final List<String> APIS = Arrays.asList("GetAPPRTUList", "GetAPPRTURegion", "GetAPPRTURegionSite",
            "GetAPPLogItemIndex", "GetAPPRTURealValue", "GetAPPRTULogData1000", "GetAPPRTUAlarmData",
            "GetAPPMaintenanceData", "SaveAPPMaintenanceData", "GetAPPRTUJpegData", "GetAPPRTUOPData",
            "SetAPPRTUOPData", "GetAPPRTUOPFunc", "SetAPPRTUOPFunc");

    private final File seedFile;
    private final int requestedPort;
    private HttpServer server;
    private JSONObject seed;
    private File photoDir;
    private final Map<String, JSONObject> stations = new LinkedHashMap<>(); // by SerNo

    public AqWebServer(File seedFile, int port) {
        this.seedFile = seedFile;
        this.requestedPort = port;
    }

    /** Loads the seed and starts listening on 127.0.0.1 (port 0 picks a free one). */
    public synchronized void start() throws IOException {
        String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
        try {
            seed = new JSONObject(text);
            stations.clear();
            JSONArray list = seed.getJSONArray("stations");
            for (int i = 0; i < list.length(); i++) {
                stations.put(list.getJSONObject(i).getString("SerNo"), list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("bad seed " + seedFile + ": " + e.getMessage(), e);
        }
        photoDir = new File(seedFile.getAbsoluteFile().getParentFile(), seed.optString("photoDir", "photos"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(); // percent-decoded
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] parts = path.startsWith(BASE) ? path.substring(BASE.length()).split("/") : new String[0];
            JSONObject body = parts.length == 1 ? api(parts[0], q) : null;
            if (parts.length == 2) {
                servePhoto(ex, parts[0], parts[1], q.get("token"));
            } else {
                sendJson(ex, body == null ? 404 : 200, body == null ? result("Unknown request " + path) : body);
            }
        } catch (Exception e) {
            sendJson(ex, 500, result("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    /** Answers one API call from the current state; null when the API is unknown. */
    @SuppressWarnings("fallthrough")
    synchronized JSONObject api(String name, Map<String, String> q) throws Exception {
        if (!APIS.contains(name)) {
            return null;
        }
        JSONObject user = findUser(q.get("User"), q.get("Pwd"));
        if (user == null) {
            return result("Invalid user name or password");
        }
        if ("GetAPPRTUList".equals(name)) {
            return obj("token", user.getString("token"));
        } else if ("GetAPPRTURegion".equals(name)) {
            JSONArray regions = seed.getJSONArray("regions");
            JSONObject region = obj("Region_count", regions.length());
            for (int i = 0; i < regions.length(); i++) {
                JSONObject r = regions.getJSONObject(i);
                region.put("R" + (i + 1), "Name=" + r.getString("name") + ",ID=" + r.getString("key"));
            }
            return obj("RTU_Data", obj("Region", region));
        } else if ("GetAPPRTURegionSite".equals(name)) {
            JSONObject list = obj("TotalRTU", 0);
            int n = 0;
            for (JSONObject st : stations.values()) {
                if (st.getString("region").equals(q.get("Region_id"))) {
                    list.put("RTU_" + (++n), obj("SerNo", st.get("SerNo"), "AqlogID", st.get("AqlogID"),
                            "AliasName", st.get("AliasName"), "ModelNo", st.get("ModelNo"), "GPS_XYZ", st.get("GPS_XYZ")));
                }
            }
            return obj("RTU_Data", obj("RTU_List", list.put("TotalRTU", n)));
        } else if ("GetAPPLogItemIndex".equals(name)) {
            return obj("LogItemIndex", seed.getJSONObject("sensorIndex"));
        }

        // the rest are about one station; the app passes its SerNo as AqLogID
        JSONObject st = stations.get(q.get("AqLogID"));
        if (st == null) {
            return result("Unknown AqLogID " + q.get("AqLogID"));
        }
        long now = System.currentTimeMillis();
        List<JSONObject> out = new ArrayList<>();
        switch (name) {
            case "GetAPPRTURealValue":
                return obj("RealTimeData", obj("SampleTime", format(at(st.get("sampleTime"), now)),
                        "Data", st.getJSONObject("data")));
            case "GetAPPRTULogData1000":
                return logData(st, q, now);
            case "GetAPPRTUAlarmData": // the app sends StartTime=<SerNo>, so no time filter here
                JSONArray alarms = list(st, "alarms");
                for (int i = 0; i < alarms.length(); i++) {
                    JSONObject a = alarms.getJSONObject(i);
                    out.add(obj("Start", format(at(a.get("start"), now)), "End", format(at(a.get("end"), now)),
                            "Rank", a.getString("Rank"), "Message", a.getString("Message")));
                }
                return obj("AlarmData", records(out));
            case "SaveAPPMaintenanceData":
                long sid = 0;
                for (JSONObject s : stations.values()) {
                    JSONArray ms = list(s, "maintenance");
                    for (int i = 0; i < ms.length(); i++) {
                        sid = Math.max(sid, ms.getJSONObject(i).getLong("sid"));
                    }
                }
                list(st, "maintenance").put(obj("time", format(now), "description", value(q, "Description"),
                        "operator", value(q, "op_name"), "note", value(q, "Note"), "sid", sid + 1));
                // fall through: answer the station's records, the new one included
            case "GetAPPMaintenanceData":
                JSONArray ms = list(st, "maintenance");
                for (int i = 0; i < ms.length(); i++) {
                    JSONObject m = ms.getJSONObject(i);
                    out.add(obj("Time", format(at(m.get("time"), now)), "description", m.optString("description"),
                            "operator", m.optString("operator"), "note", m.optString("note"), "sid", m.getLong("sid")));
                }
                return obj("MaintenancData", records(out));
            case "GetAPPRTUJpegData":
                JSONArray photos = list(st, "photos");
                for (int i = 0; i < photos.length(); i++) {
                    out.add(obj("image", photos.getString(i)));
                }
                return obj("JpegData", records(out));
            case "GetAPPRTUOPData":
                return registers(st, value(q, "Addr_Array").split(","));
            case "SetAPPRTUOPData":
                return writeRegisters(st, value(q, "Write_Array").split(","));
            default: // GetAPPRTUOPFunc, SetAPPRTUOPFunc
                String id = value(q, "Func_ID");
                JSONObject funcs = st.optJSONObject("opFunc");
                JSONObject f = funcs == null ? null : funcs.optJSONObject(id);
                if (f == null) {
                    return result("Unknown Func_ID " + id);
                }
                String item = value(q, "Func_Item"), data = value(q, "Func_Data").trim();
                if ("SetAPPRTUOPFunc".equals(name) && (!f.has(item) || !data.matches("-?\\d{1,9}"))) {
                    return result("Bad Func_Item/Func_Data " + item + "=" + data);
                } else if ("SetAPPRTUOPFunc".equals(name)) {
                    f.put(item, Integer.parseInt(data));
                }
                return obj("OPFunc", obj(id, f));
        }
    }

    /** Logged values of one sensor (Sensor_ID n = Id_<n>) within StartTime..EndTime. */
    private JSONObject logData(JSONObject st, Map<String, String> q, long now) throws Exception {
        String key = seed.getJSONObject("sensorIndex").optString("Id_" + q.get("Sensor_ID"), null);
        JSONObject logs = st.optJSONObject("log");
        JSONArray points = key == null || logs == null ? null : logs.optJSONArray(key);
        long from, to;
        try {
            from = parseCompact(value(q, "StartTime"));
            to = parseCompact(value(q, "EndTime")) + 999; // EndTime is cut to whole seconds
        } catch (ParseException e) {
            return result("Bad StartTime/EndTime");
        }
        TreeMap<Long, Double> hits = new TreeMap<>();
        for (int i = 0; points != null && i < points.length(); i++) {
            long t = at(points.getJSONArray(i).get(0), now);
            if (t >= from && t <= to) {
                hits.put(t, points.getJSONArray(i).getDouble(1));
            }
        }
        while (hits.size() > 1000) {
            hits.pollFirstEntry();
        }
        if (hits.isEmpty()) {
            return result("No data");
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<Long, Double> h : hits.entrySet()) {
            out.add(obj("LogTime", format(h.getKey()), key, obj("value", h.getValue())));
        }
        return obj("LogData", records(out));
    }

    /** Write_Array "addr,HHLL[,addr,HHLL...]", HHLL four hex digits, low byte first ("0100" is 1). */
    private JSONObject writeRegisters(JSONObject st, String[] w) throws JSONException {
        String[] addrs = new String[w.length / 2];
        for (int i = 0; i < w.length; i += 2) {
            String hhll = w.length % 2 == 0 ? w[i + 1].trim() : "";
            if (!w[i].trim().matches("\\d{1,9}") || !hhll.matches("[0-9a-fA-F]{4}")) {
                return result("Bad Write_Array");
            }
            addrs[i / 2] = String.valueOf(Integer.parseInt(w[i].trim()));
            int v = Integer.parseInt(hhll.substring(0, 2), 16) | Integer.parseInt(hhll.substring(2), 16) << 8;
            registerMap(st).put(addrs[i / 2], v);
        }
        return registers(st, addrs);
    }

    /** Register values; ModDataHexStr is the base64 of the two bytes, high byte first (1 is "AAE="). */
    private JSONObject registers(JSONObject st, String[] addrs) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String a : addrs) {
            if (!a.trim().matches("\\d{1,9}")) {
                return result("Bad Addr_Array");
            }
            int addr = Integer.parseInt(a.trim());
            int v = registerMap(st).optInt(String.valueOf(addr), 0);
            String hex = Base64.getEncoder().encodeToString(new byte[]{(byte) (v >> 8), (byte) v});
            out.add(obj("ModbusAddr", addr, "ModDataHexStr", hex));
        }
        return obj("OPData", records(out));
    }

    /** A photo listed for the station with that AqlogID, only for a known user token. */
    private void servePhoto(HttpExchange ex, String dir, String file, String token) throws Exception {
        boolean tokenOk = false, listed = false;
        synchronized (this) {
            JSONArray users = seed.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                tokenOk |= users.getJSONObject(i).getString("token").equals(token);
            }
            for (JSONObject st : stations.values()) {
                JSONArray photos = list(st, "photos");
                for (int i = 0; st.getString("AqlogID").equals(dir) && i < photos.length(); i++) {
                    listed |= photos.getString(i).equals(file);
                }
            }
        }
        File f = new File(photoDir, file);
        if (!tokenOk || !listed || !f.isFile()) {
            send(ex, tokenOk ? 404 : 403, "text/plain; charset=utf-8", (tokenOk ? "Not found" : "Forbidden").getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, file.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
        }
    }

    private JSONObject findUser(String user, String pwd) throws JSONException {
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("user").equals(user) && u.getString("password").equals(pwd)) return u;
        }
        return null;
    }

    /** The station's array under key, created empty when the seed has none. */
    private static JSONArray list(JSONObject st, String key) throws JSONException {
        return st.has(key) ? st.getJSONArray(key) : st.put(key, new JSONArray()).getJSONArray(key);
    }

    private static JSONObject registerMap(JSONObject st) throws JSONException {
        return st.has("registers") ? st.getJSONObject("registers") : st.put("registers", new JSONObject()).getJSONObject("registers");
    }

    private static JSONObject records(List<JSONObject> data) throws JSONException {
        JSONObject o = obj("TotalRecord", data.size());
        for (int i = 0; i < data.size(); i++) {
            o.put("Record_" + (i + 1), obj("Data", data.get(i)));
        }
        return o;
    }

    /** A JSON object from key, value, key, value, ... in that order. */
    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONObject result(String message) {
        try {
            return obj("Result", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Map<String, String> q, String key) {
        return q.containsKey(key) ? q.get(key) : "";
    }

    /** A seed time: a number is minutes before now, a string is yyyy-MM-dd HH:mm:ss in GMT+08:00. */
    private static long at(Object t, long now) throws ParseException {
        return t instanceof Number ? now - Math.round(((Number) t).doubleValue() * 60000)
                : fmt("yyyy-MM-dd HH:mm:ss", SERVICE_TZ).parse(String.valueOf(t)).getTime();
    }

    static String format(long millis) {
        return fmt("yyyy-MM-dd HH:mm:ss", SERVICE_TZ).format(new Date(millis));
    }

    private long parseCompact(String s) throws ParseException {
        String tz = seed.optString("clientTimeZone", "");
        return fmt("yyyyMMddHHmmss", tz.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(tz)).parse(s).getTime();
    }

    private static SimpleDateFormat fmt(String pattern, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        f.setLenient(false);
        return f;
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) {
                m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            throw new IllegalArgumentException("usage: java aqweb.AqWebServer <seed.json> [port]");
        }
        AqWebServer s = new AqWebServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        s.start();
        System.out.println("AqWebServer (stand-in) on http://127.0.0.1:" + s.getPort() + "/app/aqwebservice.asmx");
    }
}
