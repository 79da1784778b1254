/*
 * STAND-IN for the GPS tracking platform: this is NOT the real server.
 *
 * A small HTTP server that answers the app's platform methods from a data file
 * (stubs/platform-data.json) and keeps what the app changes in memory while it runs.
 * The tests start it in-process; by hand (no build needed):
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *        stubs/src/platform/PlatformServer.java [port] [data file]
 *
 * GET or POST .../getapp.aspx answers the API URL (apiUrl()). Every other request is dispatched by
 * the last path segment (the method name), whatever the host, so the app's fixed URLs reach it
 * through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Parameters come form-encoded (UTF-8)
 * in the body or the query string. Replies are JSON text with "state" (0 = success), except the
 * plain-text ones the app expects (getapp.aspx, ValidAppLogin, SendCommandByAPP, addresses).
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String ALL_ON = "1-1-1-1-1-1-1-1-1-1-1-1-1";
    /** Recording commands: refused (-3) by a device without voice. */
    private static final List<String> RECORDING = Arrays.asList("REC", "SREC", "808LY");
    /** Setting commands: an answered one becomes the value GetDeviceSetInfo reports. */
    private static final List<String> SETTINGS = Arrays.asList("S7109", "WTWDZNDWMS", "WTWDZDBJ", "WTWDJTTH",
            "WTWDREMALM", "WTWDLED", "WTWDMSQH", "WTWDUPLOAD", "WTWDSPEED", "N1MODE", "N1ZD", "N1TAMPER", "N1SPEED",
            "N1JT", "XYRSCJG", "N54GSCF", "N54GMODE", "KKSSENALM", "XYRCSBJ", "XYRYCTY", "BSJUPLOAD", "XYRSWMODE",
            "XYRSENSOR", "XYRAUTOANSWER", "XYRRMV");
    /** Commands whose parameter must be a whole number (else -5). */
    private static final List<String> NUMERIC = Arrays.asList("WTWDSPEED", "XYRCSBJ", "S7111", "N1SPEED");
    /** Optional login fields copied into userInfo / deviceInfo when the record has them. */
    private static final String[] LOGIN_EXTRAS = {"fkurl", "new201710", "new201803", "key2018", "isPay", "isPay2", "showAd", "warnMsg"};
    /** Track days served: the start day and the 6 days before it. */
    private static final int TRACK_DAYS = 7;

    record Warning(int id, int deviceId, String text, LocalDateTime time) {}
    record Voice(int id, int deviceId, String source, String length, LocalDateTime time) {}
    record Command(int id, int deviceId, String type, String param, LocalDateTime sent, boolean answered, String reply) {}
    record Point(LocalDateTime time, double lat, double lng, int course, double speed, int gps) {}
    record Stop(Point at, LocalDateTime end) {}

    private final LocalDateTime started = now();
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> devices = new ArrayList<>();
    private final List<JSONObject> places = new ArrayList<>();
    private final List<String> appUrls = new ArrayList<>();
    private final List<Warning> warnings = new ArrayList<>();
    private final List<Voice> voices = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private int nextVoiceId = 1;
    private int nextCommandId = 1;
    private final Map<String, Map<String, String>> lastCalls = new ConcurrentHashMap<>();
    private final HttpServer http;

    public static PlatformServer start(int port, File dataFile) throws IOException {
        return new PlatformServer(port, Files.readString(dataFile.toPath(), StandardCharsets.UTF_8));
    }

    public static PlatformServer start(int port, InputStream data) throws IOException {
        return new PlatformServer(port, new String(data.readAllBytes(), StandardCharsets.UTF_8));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/api";
    }

    /** The parameters of the last call of a method, or null before its first call. */
    public Map<String, String> lastCall(String method) {
        return lastCalls.get(method);
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: [port (0 = a free one, the default)] [data file (default stubs/platform-data.json)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PlatformServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/platform-data.json"));
        System.out.println("Tracking platform stand-in (not the real server): " + server.apiUrl());
        System.out.println("App server field: 127.0.0.1:" + server.port() + "   fixed URLs: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port());
    }

    private PlatformServer(int port, String json) throws IOException {
        try {
            JSONObject data = new JSONObject(json);
            addAll(users, data.getJSONArray("users"));
            addAll(devices, data.getJSONArray("devices"));
            addAll(places, data.getJSONArray("places"));
            JSONArray rows = data.getJSONArray("appUrls");
            for (int i = 0; i < rows.length(); i++) appUrls.add(rows.getString(i));
            JSONObject warnTypes = data.getJSONObject("warnTypes");
            rows = data.getJSONArray("warnings");
            for (int i = 0; i < rows.length(); i++) {
                JSONArray r = rows.getJSONArray(i);
                warnings.add(new Warning(r.getInt(0), r.getInt(1), warnTypes.getString(r.getString(2)), started.minusMinutes(r.getInt(3))));
            }
            rows = data.getJSONArray("voices");
            for (int i = 0; i < rows.length(); i++) {
                JSONArray r = rows.getJSONArray(i);
                voices.add(new Voice(r.getInt(0), r.getInt(1), r.getString(2), r.getString(3), started.minusMinutes(r.getInt(4))));
                nextVoiceId = Math.max(nextVoiceId, r.getInt(0) + 1);
            }
            rows = data.getJSONArray("commands");
            for (int i = 0; i < rows.length(); i++) {
                JSONArray r = rows.getJSONArray(i);
                commands.add(new Command(r.getInt(0), r.getInt(1), r.getString(2), r.getString(3),
                        started.minusMinutes(r.getInt(4)), r.getInt(5) == 1, r.getString(6)));
                nextCommandId = Math.max(nextCommandId, r.getInt(0) + 1);
            }
        } catch (JSONException e) {
            throw new IOException("bad platform data: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        lastCalls.put(method, params);
        String type = "text/plain; charset=utf-8";
        byte[] body;
        try {
            if (method.equalsIgnoreCase("getapp.aspx")) {
                body = (apiUrl() + "\r\n").getBytes(StandardCharsets.UTF_8);
            } else if (method.endsWith(".wav")) {
                type = "audio/wav";
                body = silence();
            } else {
                body = call(method, params).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            body = ("{\"state\":500,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private String call(String method, Map<String, String> p) throws JSONException {
        switch (method) {
            case "Login": return login(p).toString();
            case "GetAppUrl": return getAppUrl().toString();
            case "ValidAppLogin": return p.getOrDefault("URL", "").isEmpty() ? "0" : "1";
            case "ExitAndroid": return state(0).toString();
            case "GetDeviceList": return getDeviceList(p).toString();
            case "GetDeviceStatus": return getDeviceStatus(p).toString();
            case "GetMonitorByUserID": return getMonitorByUserId(p).toString();
            case "GetAddressByLatlng": return addressOf(p.get("Lat"), p.get("Lng"));
            case "GetVIPAddressByLatlng": return device(p, "DeviceID") == null ? "" : addressOf(p.get("Lat"), p.get("Lng"));
            case "GetTracking": return getTracking(p).toString();
            case "SendCommandByAPP": return sendCommand(p);
            case "GetResponse": return getResponse(p).toString();
            case "GetDeviceSetInfo": return getDeviceSetInfo(p).toString();
            case "GetCommandList": return getCommandList(p).toString();
            case "GetDeviceDetail": return getDeviceDetail(p).toString();
            case "UpdateDevice":
            case "UpdateDevice2": return updateDevice(p).toString();
            case "GetWarnList": return getWarnList(p).toString();
            case "ClearExceptionMessageByID": return clearWarning(p).toString();
            case "GetNewWarn": return getNewWarn(p).toString();
            case "SetWarn": return setWarn(p).toString();
            case "GetUserInfo": return getUserInfo(p).toString();
            case "GetUserDevices": return getUserDevices(p).toString();
            case "GetReport": return getReport(p).toString();
            case "GetStopReport": return getStopReport(p).toString();
            case "GetDevicesHistory": return getDevicesHistory(p).toString();
            case "GetVoiceList": return getVoiceList(p).toString();
            case "GetVoiceNew": return getVoiceNew(p).toString();
            case "DelDeviceVoice": return deleteVoice(p).toString();
            case "UpdatePassword": return updatePassword(p).toString();
            case "BindPhone": return bindPhone(p).toString();
            case "GetDeviceZone": return getDeviceZone(p).toString();
            case "SaveDeviceZone": return saveDeviceZone(p).toString();
            default: return state(404).toString();
        }
    }

    // ---------------------------------------------------------------- login and users

    /** Name, Pass, LoginType (0 user, 1 device by name or serial). 1001 unknown, 1002 wrong password, 3004 + str disabled. */
    private JSONObject login(Map<String, String> p) throws JSONException {
        String name = p.getOrDefault("Name", "").trim();
        String pass = p.getOrDefault("Pass", "");
        if (num(p, "LoginType", 0) == 0) {
            JSONObject u = null;
            for (JSONObject each : users) if (each.getString("login").equalsIgnoreCase(name)) u = each;
            if (u == null) return state(1001);
            if (!u.getString("pass").equals(pass)) return state(1002);
            if (u.has("disabled")) return state(3004).put("str", u.getString("disabled"));
            JSONObject info = new JSONObject().put("userID", u.getInt("id")).put("userName", u.getString("name"))
                    .put("loginName", u.getString("login")).put("userType", u.getInt("userType"))
                    .put("warnStr", u.getString("warnStr")).put("timeZone", u.getString("timeZone"))
                    .put("gaPhone", u.getString("gaPhone"));
            copyExtras(u, info);
            return state(0).put("userInfo", info.toString());
        }
        JSONObject d = null;
        for (JSONObject each : devices) {
            if (each.getString("name").equalsIgnoreCase(name) || each.getString("sn").equals(name)) d = each;
        }
        if (d == null) return state(1001);
        if (!d.getString("pass").equals(pass)) return state(1002);
        JSONObject info = new JSONObject().put("deviceID", d.getInt("id")).put("deviceName", d.getString("name"))
                .put("sendCommand", d.getString("sendCommand")).put("model", d.getInt("model"))
                .put("timeZone", d.optString("timeZone", "8:00")).put("warnStr", d.optString("warnStr", ALL_ON))
                .put("isXm", d.getInt("isXm")).put("voice", d.getInt("voice")).put("gaPhone", d.getString("gaPhone"));
        putVip(d, info);
        copyExtras(d, info);
        return state(0).put("deviceInfo", info.toString());
    }

    private static void copyExtras(JSONObject from, JSONObject to) throws JSONException {
        for (String key : LOGIN_EXTRAS) if (from.has(key)) to.put(key, from.get(key));
    }

    /** The stand-in's own address first (what the app's server field takes), then the data's. */
    private JSONObject getAppUrl() throws JSONException {
        JSONArray arr = new JSONArray().put(new JSONObject().put("url", "127.0.0.1:" + port()));
        for (String url : appUrls) arr.put(new JSONObject().put("url", url));
        return state(0).put("arr", arr);
    }

    /** UserID: the user and its direct sub-users; UserList reads userState too. */
    private JSONObject getUserDevices(Map<String, String> p) throws JSONException {
        JSONObject u = user(p, "UserID");
        if (u == null) return state(2002).put("userState", 1);
        JSONArray list = new JSONArray().put(userNode(u));
        for (JSONObject each : users) if (each.getInt("parent") == u.getInt("id")) list.put(userNode(each));
        return state(0).put("userState", 0).put("userList", list);
    }

    private static JSONObject userNode(JSONObject u) throws JSONException {
        return new JSONObject().put("userID", u.getInt("id")).put("userName", u.getString("name"))
                .put("parentID", u.getInt("parent")).put("loginName", u.getString("login"));
    }

    private JSONObject getUserInfo(Map<String, String> p) throws JSONException {
        JSONObject u = user(p, "UserID");
        if (u == null) return state(2002);
        return state(0).put("name", u.getString("name")).put("loginName", u.getString("login"))
                .put("contact", u.getString("contact")).put("phone", u.getString("phone"))
                .put("email", u.getString("email")).put("address", u.getString("address"))
                .put("gaPhone", u.getString("gaPhone"));
    }

    /** ID, TypeID (0 user, 1 device), OldPass, NewPass: 2001 old password wrong. */
    private JSONObject updatePassword(Map<String, String> p) throws JSONException {
        JSONObject owner = num(p, "TypeID", 0) == 0 ? user(p, "ID") : device(p, "ID");
        String newPass = p.getOrDefault("NewPass", "");
        if (owner == null || newPass.isEmpty()) return state(2002);
        if (!owner.getString("pass").equals(p.getOrDefault("OldPass", ""))) return state(2001);
        owner.put("pass", newPass);
        return state(0);
    }

    /** ID, TypeID, Phone: 2001 when the phone is not 5 to 20 digits. */
    private JSONObject bindPhone(Map<String, String> p) throws JSONException {
        JSONObject owner = num(p, "TypeID", 0) == 0 ? user(p, "ID") : device(p, "ID");
        String phone = p.getOrDefault("Phone", "").trim();
        if (owner == null) return state(2002);
        if (!phone.matches("\\d{5,20}")) return state(2001);
        owner.put("gaPhone", phone);
        return state(0);
    }

    /** ID, TypeID, WarnStr: stored and sent back by the next Login. */
    private JSONObject setWarn(Map<String, String> p) throws JSONException {
        JSONObject owner = num(p, "TypeID", 0) == 0 ? user(p, "ID") : device(p, "ID");
        if (owner == null) return state(2002);
        owner.put("warnStr", p.getOrDefault("WarnStr", ALL_ON));
        return state(0);
    }

    // ---------------------------------------------------------------- devices and positions

    /** ID (user), PageNo, PageCount, TypeID (0 all, 1 online, 2 offline), IsAll (sub-users' devices too). 2002 unknown user. */
    private JSONObject getDeviceList(Map<String, String> p) throws JSONException {
        JSONObject u = user(p, "ID");
        if (u == null) return state(2002);
        int type = num(p, "TypeID", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : devicesOf(u.getInt("id"), !"false".equalsIgnoreCase(p.get("IsAll")))) {
            if (type == 0 || (type == 1) == online(d)) {
                JSONObject entry = new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name"))
                        .put("sn", d.getString("sn")).put("sendCommand", d.getString("sendCommand"))
                        .put("model", d.getInt("model")).put("status", listStatus(d))
                        .put("isXm", d.getInt("isXm")).put("voice", d.getInt("voice"));
                putVip(d, entry);
                list.add(entry);
            }
        }
        return state(0).put("resSize", list.size()).put("arr", page(list, p));
    }

    /** UserID: positions of every device the user sees. */
    private JSONObject getMonitorByUserId(Map<String, String> p) throws JSONException {
        JSONObject u = user(p, "UserID");
        if (u == null) return state(2002);
        JSONArray arr = new JSONArray();
        for (JSONObject d : devicesOf(u.getInt("id"), true)) arr.put(position(d));
        return state(0).put("devices", arr);
    }

    private JSONObject getTracking(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        return d == null ? state(2002) : position(d).put("state", 0);
    }

    /** Home's status line: 0-speed moving, 1-minutes still, 3 offline; warnTxt = newest warning of the last 24 h. 3001 unknown device. */
    private JSONObject getDeviceStatus(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(3001);
        String status = !online(d) ? "3" : moving(d) ? "0-" + (int) d.getDouble("speed") + "km/h" : "1-" + d.getInt("stopMin") + "min";
        Warning last = null;
        for (Warning w : warnings) {
            if (w.deviceId() == d.getInt("id") && w.time().isAfter(now().minusDays(1))) last = w;
        }
        return state(0).put("status", status).put("warnTxt", last == null ? "" : last.text())
                .put("warnTime", last == null ? "" : format(last.time()));
    }

    private JSONObject position(JSONObject d) throws JSONException {
        LocalDateTime at = now().minusMinutes(d.getInt("ago"));
        return new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name"))
                .put("isXm", d.getInt("isXm")).put("voice", d.getInt("voice"))
                .put("positionTime", format(at)).put("serverTime", format(at.plusSeconds(3)))
                .put("lat", String.valueOf(d.getDouble("lat"))).put("lng", String.valueOf(d.getDouble("lng")))
                .put("course", String.valueOf(d.getInt("course"))).put("speed", String.valueOf(d.getDouble("speed")))
                .put("isGPS", d.getInt("gps")).put("isStop", moving(d) ? 0 : 1)
                .put("stm", String.valueOf(moving(d) ? 0 : d.getInt("stopMin"))).put("status", listStatus(d));
    }

    /** 1 moving, 2 parked (both online), 3 offline. */
    private static String listStatus(JSONObject d) {
        return !online(d) ? "3" : moving(d) ? "1" : "2";
    }

    private JSONObject getDeviceDetail(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        return state(0).put("name", d.getString("name")).put("sn", d.getString("sn"))
                .put("hireExpireTime", d.getString("expire")).put("carNum", d.getString("carNum"))
                .put("type", "GT" + d.getInt("model")).put("phone", d.getString("phone"))
                .put("userName", d.getString("driver")).put("cellPhone", d.getString("driverPhone"))
                .put("iccid", d.getString("iccid")).put("desc", d.getString("desc"))
                .put("gaPhone", d.getString("gaPhone"));
    }

    /** UpdateDevice and UpdateDevice2 (which adds Desc): 2005 saved, 2003 service expired, 2002 unknown device. */
    private JSONObject updateDevice(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        if (expired(d)) return state(2003);
        String[][] fields = {{"DeviceName", "name"}, {"CarNum", "carNum"}, {"PhoneNumbe", "phone"},
                {"CarUserName", "driver"}, {"CellPhone", "driverPhone"}, {"Desc", "desc"}};
        for (String[] f : fields) if (p.containsKey(f[0])) d.put(f[1], p.get(f[0]).trim());
        return state(2005);
    }

    /** DeviceID: lat, lng, radius as text, enabled 0/1 (the device's position and 500 m until one is saved). */
    private JSONObject getDeviceZone(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        JSONObject zone = d.optJSONObject("zone");
        if (zone == null) {
            zone = new JSONObject().put("lat", d.getDouble("lat")).put("lng", d.getDouble("lng")).put("radius", 500).put("enabled", 0);
        }
        return state(0).put("lat", String.valueOf(zone.getDouble("lat"))).put("lng", String.valueOf(zone.getDouble("lng")))
                .put("radius", String.valueOf(zone.getInt("radius"))).put("enabled", zone.getInt("enabled"));
    }

    /** DeviceID, Lat, Lng, Radius, Enabled. state 1 when a number does not parse. */
    private JSONObject saveDeviceZone(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        try {
            d.put("zone", new JSONObject().put("lat", Double.parseDouble(p.get("Lat").trim()))
                    .put("lng", Double.parseDouble(p.get("Lng").trim()))
                    .put("radius", (int) Double.parseDouble(p.get("Radius").trim()))
                    .put("enabled", num(p, "Enabled", 0) == 1 || "true".equalsIgnoreCase(p.get("Enabled")) ? 1 : 0));
        } catch (RuntimeException e) {
            return state(1);
        }
        return state(0);
    }

    // ---------------------------------------------------------------- addresses

    /** The nearest named place within 3 km, else "Near lat, lng". Empty text when the numbers do not parse. */
    private String addressOf(String latText, String lngText) throws JSONException {
        double lat, lng;
        try {
            lat = Double.parseDouble(latText.trim());
            lng = Double.parseDouble(lngText.trim());
        } catch (RuntimeException e) {
            return "";
        }
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject place : places) {
            double m = metres(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
            if (m < best) {
                best = m;
                nearest = place;
            }
        }
        if (nearest == null || best > 3000) return String.format(Locale.ROOT, "Near %.5f, %.5f", lat, lng);
        return best < 100 ? nearest.getString("name") : nearest.getString("name") + " (" + Math.round(best) + " m)";
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- commands

    /**
     * DeviceID, CommandType, Paramter. Plain text: the new command id, or
     * -1 unknown device, -2 device not allowed commands (sendCommand starts with 0),
     * -3 command not supported (recording on a device without voice, or no command),
     * -4 service expired, -5 parameter not a number where one is needed.
     * An online device answers at once; an offline one never does.
     */
    private String sendCommand(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        String type = p.getOrDefault("CommandType", "").trim();
        String param = p.getOrDefault("Paramter", "").trim();
        if (d == null) return "-1";
        if (d.getString("sendCommand").startsWith("0")) return "-2";
        if (type.isEmpty() || (RECORDING.contains(type) && d.getInt("voice") != 1)) return "-3";
        if (expired(d)) return "-4";
        if (NUMERIC.contains(type) && !param.matches("\\d+")) return "-5";
        boolean online = online(d);
        String reply = online ? type + (param.isEmpty() ? "" : "=" + param) + " OK" : "";
        Command c = new Command(nextCommandId++, d.getInt("id"), type, param, now(), online, reply);
        commands.add(c);
        if (online && SETTINGS.contains(type)) {
            if (!d.has("settings")) d.put("settings", new JSONObject());
            d.getJSONObject("settings").put(type, param);
        }
        if (online && RECORDING.contains(type)) {
            voices.add(new Voice(nextVoiceId++, d.getInt("id"), "2", param.isEmpty() ? "10" : param, now()));
        }
        return String.valueOf(c.id());
    }

    /** CommandID: isResponse 1 with the reply text once answered, else 0. 2002 unknown command. */
    private JSONObject getResponse(Map<String, String> p) throws JSONException {
        int id = num(p, "CommandID", 0);
        for (Command c : commands) {
            if (c.id() == id) {
                return state(0).put("isResponse", c.answered() ? 1 : 0).put("responseText", c.reply())
                        .put("responseDate", c.answered() ? format(c.sent()) : "");
            }
        }
        return state(2002);
    }

    /** DeviceID: the device's current setting values (as DeviceSettingsHelper caches them). */
    private JSONObject getDeviceSetInfo(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        JSONObject reply = state(0);
        JSONObject settings = d.optJSONObject("settings");
        if (settings != null) {
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, settings.getString(key));
            }
        }
        return reply;
    }

    /** DeviceID, PageNo, PageCount: sent commands, newest first; resSize = total. */
    private JSONObject getCommandList(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        List<JSONObject> list = new ArrayList<>();
        for (int i = commands.size() - 1; i >= 0; i--) {
            Command c = commands.get(i);
            if (c.deviceId() != d.getInt("id")) continue;
            list.add(new JSONObject().put("id", c.id())
                    .put("commandName", c.type() + (c.param().isEmpty() ? "" : " " + c.param()))
                    .put("sendDate", format(c.sent())).put("responseDate", c.answered() ? format(c.sent()) : "")
                    .put("isSend", c.answered() ? 1 : 0).put("isResponse", c.answered() ? 1 : 0)
                    .put("responseText", c.reply()));
        }
        return state(0).put("resSize", list.size()).put("commandArr", page(list, p));
    }

    // ---------------------------------------------------------------- warnings

    /** ID, TypeID (1 device, 0 user), PageNo, PageCount: newest first; resSize = total. 2002 unknown id. */
    private JSONObject getWarnList(Map<String, String> p) throws JSONException {
        List<JSONObject> owned = ownedDevices(p);
        if (owned == null) return state(2002);
        List<JSONObject> list = new ArrayList<>();
        for (int i = warnings.size() - 1; i >= 0; i--) {
            Warning w = warnings.get(i);
            JSONObject d = find(owned, w.deviceId());
            if (d == null) continue;
            list.add(new JSONObject().put("id", w.id()).put("createDate", format(w.time()))
                    .put("deviceDate", format(w.time().minusMinutes(1))).put("name", d.getString("name"))
                    .put("warn", w.text()));
        }
        return state(0).put("resSize", list.size()).put("arr", page(list, p));
    }

    /** ExceptionID: deletes that warning. */
    private JSONObject clearWarning(Map<String, String> p) throws JSONException {
        int id = num(p, "ExceptionID", 0);
        return state(warnings.removeIf(w -> w.id() == id) ? 0 : 2002);
    }

    /**
     * ID, TypeID, LastID: one warning newer than LastID (the oldest such), or with LastID 0 the
     * newest one; state 1 (with "id") when there is none or the owner switched alarms off.
     */
    private JSONObject getNewWarn(Map<String, String> p) throws JSONException {
        List<JSONObject> owned = ownedDevices(p);
        if (owned == null) return state(2002);
        JSONObject owner = num(p, "TypeID", 0) == 1 ? device(p, "ID") : user(p, "ID");
        int lastId = num(p, "LastID", 0);
        Warning found = null;
        int newest = lastId;
        for (Warning w : warnings) {
            if (find(owned, w.deviceId()) == null) continue;
            newest = Math.max(newest, w.id());
            if (lastId <= 0 ? (found == null || w.id() > found.id()) : (w.id() > lastId && found == null)) found = w;
        }
        if (found == null || owner.optString("warnStr", ALL_ON).startsWith("0")) return state(1).put("id", newest);
        return state(0).put("id", found.id()).put("deviceID", found.deviceId())
                .put("warnTxt", found.text()).put("warnTime", format(found.time()));
    }

    /** The devices a warning request covers: TypeID 1 the device ID, else all devices of user ID; null if unknown. */
    private List<JSONObject> ownedDevices(Map<String, String> p) throws JSONException {
        if (num(p, "TypeID", 0) == 1) {
            JSONObject d = device(p, "ID");
            return d == null ? null : List.of(d);
        }
        JSONObject u = user(p, "ID");
        return u == null ? null : devicesOf(u.getInt("id"), true);
    }

    // ---------------------------------------------------------------- tracks and reports

    /** DeviceID, Start, End: track points as DeviceHistoryView2 reads them; state 1 when there are none. */
    private JSONObject getDevicesHistory(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        List<Point> points = track(d, p.get("Start"), p.get("End"));
        JSONArray arr = new JSONArray();
        for (int i = 0; i < points.size(); i++) {
            Point pt = points.get(i);
            boolean stop = pt.speed() == 0;
            arr.put(new JSONObject().put("pt", format(pt.time())).put("lng", String.valueOf(pt.lng()))
                    .put("lat", String.valueOf(pt.lat())).put("c", String.valueOf(pt.course()))
                    .put("s", String.valueOf(pt.speed())).put("stop", stop ? 1 : 0).put("g", pt.gps())
                    .put("stm", String.valueOf(stop ? minutes(pt.time(), stopEnd(points, i)) : 0)));
        }
        return state(arr.length() == 0 ? 1 : 0).put("devices", arr);
    }

    /** DeviceID, StartDates, EndDates: one row per day with track points (distance, warnings, stops, speeding over 90). */
    private JSONObject getReport(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        LocalDateTime from = parse(p.get("StartDates")), to = parse(p.get("EndDates"));
        if (from == null || to == null) return state(1);
        JSONArray reports = new JSONArray();
        for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            LocalDateTime dayStart = day.atStartOfDay().isBefore(from) ? from : day.atStartOfDay();
            LocalDateTime dayEnd = day.atTime(23, 59, 59).isAfter(to) ? to : day.atTime(23, 59, 59);
            List<Point> points = track(d, dayStart, dayEnd);
            if (points.isEmpty()) continue;
            double km = 0;
            int speeding = 0, warnCount = 0;
            for (int i = 0; i < points.size(); i++) {
                if (i > 0) km += metres(points.get(i - 1).lat(), points.get(i - 1).lng(), points.get(i).lat(), points.get(i).lng()) / 1000;
                if (points.get(i).speed() > 90) speeding++;
            }
            for (Warning w : warnings) {
                if (w.deviceId() == d.getInt("id") && w.time().toLocalDate().equals(day)) warnCount++;
            }
            reports.put(new JSONObject().put("name", d.getString("name"))
                    .put("distance", String.format(Locale.ROOT, "%.1f", km)).put("warnCount", String.valueOf(warnCount))
                    .put("stopCount", String.valueOf(stops(points).size())).put("speedLimitCount", String.valueOf(speeding))
                    .put("createDate", day.toString()));
        }
        return state(0).put("reports", reports);
    }

    /** DeviceID, StartDates, EndDates: each stop (run of points at speed 0) with its place. */
    private JSONObject getStopReport(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        LocalDateTime from = parse(p.get("StartDates")), to = parse(p.get("EndDates"));
        if (from == null || to == null) return state(1);
        JSONArray reports = new JSONArray();
        for (Stop s : stops(track(d, from, to))) {
            reports.put(new JSONObject().put("startTime", format(s.at().time())).put("endTime", format(s.end()))
                    .put("timediffMinute", String.valueOf(minutes(s.at().time(), s.end())))
                    .put("address", addressOf(String.valueOf(s.at().lat()), String.valueOf(s.at().lng())))
                    .put("longitude", String.valueOf(s.at().lng())).put("latitude", String.valueOf(s.at().lat())));
        }
        return state(0).put("reports", reports);
    }

    private List<Point> track(JSONObject d, String from, String to) throws JSONException {
        LocalDateTime start = parse(from), end = parse(to);
        return start == null || end == null ? new ArrayList<>() : track(d, start, end);
    }

    /** The device's day track (times of day) repeated on each served day, cut to [from, to]. */
    private List<Point> track(JSONObject d, LocalDateTime from, LocalDateTime to) throws JSONException {
        List<Point> points = new ArrayList<>();
        JSONArray rows = d.optJSONArray("track");
        if (rows == null) return points;
        for (int back = TRACK_DAYS - 1; back >= 0; back--) {
            LocalDate day = started.toLocalDate().minusDays(back);
            for (int i = 0; i < rows.length(); i++) {
                JSONArray r = rows.getJSONArray(i);
                LocalDateTime t = day.atTime(LocalTime.parse(r.getString(0)));
                if (t.isBefore(from) || t.isAfter(to)) continue;
                points.add(new Point(t, r.getDouble(1), r.getDouble(2), r.getInt(3), r.getDouble(4), d.getInt("gps")));
            }
        }
        return points;
    }

    /** Runs of points at speed 0; a run ends at the next moving point (or at its own last point). */
    private static List<Stop> stops(List<Point> points) {
        List<Stop> stops = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).speed() == 0 && (i == 0 || points.get(i - 1).speed() != 0)) {
                stops.add(new Stop(points.get(i), stopEnd(points, i)));
            }
        }
        return stops;
    }

    private static LocalDateTime stopEnd(List<Point> points, int i) {
        int j = i;
        while (j + 1 < points.size() && points.get(j).speed() == 0) j++;
        return points.get(j).time();
    }

    // ---------------------------------------------------------------- voices

    /** DeviceID, PageNo, PageCount: newest first; 2002 when the page is empty. */
    private JSONObject getVoiceList(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        List<JSONObject> list = new ArrayList<>();
        for (int i = voices.size() - 1; i >= 0; i--) {
            if (voices.get(i).deviceId() == d.getInt("id")) list.add(voiceJson(voices.get(i)));
        }
        JSONArray arr = page(list, p);
        return arr.length() == 0 ? state(2002) : state(0).put("arr", arr);
    }

    /** DeviceID, VoiceId: voices newer than VoiceId, oldest first. */
    private JSONObject getVoiceNew(Map<String, String> p) throws JSONException {
        JSONObject d = device(p, "DeviceID");
        if (d == null) return state(2002);
        int after = num(p, "VoiceId", 0);
        JSONArray arr = new JSONArray();
        for (Voice v : voices) if (v.deviceId() == d.getInt("id") && v.id() > after) arr.put(voiceJson(v));
        return state(0).put("arr", arr);
    }

    private JSONObject deleteVoice(Map<String, String> p) throws JSONException {
        int id = num(p, "VoiceID", 0);
        return state(voices.removeIf(v -> v.id() == id) ? 0 : 2002);
    }

    private JSONObject voiceJson(Voice v) throws JSONException {
        return new JSONObject().put("VoiceId", String.valueOf(v.id()))
                .put("Path", "http://127.0.0.1:" + port() + "/voice/" + v.id() + ".wav")
                .put("CreateTime", format(v.time())).put("Length", v.length()).put("Source", v.source());
    }

    /** Half a second of silence (8 kHz, 8 bit, mono) for every voice Path. */
    private static byte[] silence() {
        int n = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 0x80);
        return b.array();
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject state(int state) throws JSONException {
        return new JSONObject().put("state", state);
    }

    private static int num(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private JSONObject user(Map<String, String> p, String key) throws JSONException {
        return find(users, num(p, key, -1));
    }

    private JSONObject device(Map<String, String> p, String key) throws JSONException {
        return find(devices, num(p, key, -1));
    }

    private static JSONObject find(List<JSONObject> list, int id) throws JSONException {
        for (JSONObject each : list) if (each.getInt("id") == id) return each;
        return null;
    }

    /** The user's own devices, with all = true also those of its sub-users at any depth. */
    private List<JSONObject> devicesOf(int userId, boolean all) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : devices) {
            int owner = d.getInt("user");
            while (all && owner != userId && owner != 0) owner = find(users, owner).getInt("parent");
            if (owner == userId) list.add(d);
        }
        return list;
    }

    private static boolean online(JSONObject d) {
        return d.optInt("online") == 1;
    }

    private static boolean moving(JSONObject d) {
        return online(d) && d.optDouble("speed", 0) > 0;
    }

    private static boolean expired(JSONObject d) throws JSONException {
        return LocalDate.parse(d.getString("expire")).isBefore(LocalDate.now());
    }

    private static void putVip(JSONObject d, JSONObject into) throws JSONException {
        JSONArray vip = d.optJSONArray("vip");
        if (vip != null) into.put("IsVIP", vip.getString(0)).put("VIPAddress", vip.getString(1)).put("VIPUpload", vip.getString(2));
    }

    private static JSONArray page(List<JSONObject> list, Map<String, String> p) {
        long size = Math.max(1, num(p, "PageCount", 30));
        long from = (Math.max(1, num(p, "PageNo", 1)) - 1) * size;
        JSONArray arr = new JSONArray();
        for (long i = from; i < list.size() && i < from + size; i++) arr.put(list.get((int) i));
        return arr;
    }

    private static void addAll(List<JSONObject> into, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) into.add(from.getJSONObject(i));
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    private static String format(LocalDateTime t) {
        return t.format(TIME);
    }

    private static LocalDateTime parse(String text) {
        try {
            return LocalDateTime.parse(text.trim(), TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long minutes(LocalDateTime from, LocalDateTime to) {
        return Duration.between(from, to).toMinutes();
    }
}
