package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.IntPredicate;

/**
 * Stand-in for the GPS tracking server the app talks to. It is not the real service (which also
 * commands the devices): a small JDK-only HTTP server that keeps a demo fleet in memory and
 * computes each answer from that state and the request.
 * <ul>
 * <li>{@code GET /getapp.aspx} answers one line: this server's {@code .../AppService.asmx} url.</li>
 * <li>{@code POST /AppService.asmx/<Method>} and {@code POST /ajax/openapi.asmx/<Method>} take
 * form-encoded params and answer JSON (or a bare value where the caller reads one).</li>
 * </ul>
 * Run alone: {@code java stubs/server/TrackerServer.java [port]} (prints its address). In tests:
 * {@code TrackerServer.start(0)}, then {@link #url()} and {@link #stop()}.
 * <p>
 * To add a method: write {@code private Object name(Map<String, String> p)} that returns a Map or
 * List (sent as JSON) or a String or number (sent as it is), and register it in the constructor.
 * Bad credentials answer Code 4, as Login reads it ({@code signedIn(p)}); orAnswer ends a request early.
 */
public class TrackerServer {

    public static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /** The notification switches a user or a device keeps, as the app reads them. */
    public static final String[] ALARM_KEYS = {"IsSOS", "IsVibrate", "IsOffLine", "IsLowbat",
            "IsPowerOff", "IsEnter", "IsExit", "IsExpired", "IsOpen", "IsSound", "IsShake"};

    /** What a user (loginType 2) and a device (loginType 1 by serial, 3 by plate) share. */
    public static class Account {
        public int id;
        public String password;
        /** Push notifications on (Login's "xg"). */
        public boolean push;
        public final Map<String, String> alarms = new LinkedHashMap<>();

        Account() {
            for (String key : ALARM_KEYS) {
                alarms.put(key, "1");
            }
        }
    }

    public static class User extends Account {
        /** 0 for an account at the top. */
        public int parentId;
        public String loginName, userName, firstName, cellPhone, email, address, headImg = "";
    }

    public static class Device extends Account {
        /** The user whose tree holds the device. */
        public int userId;
        public int model, showDW;
        public String serialNumber, carNum, name, modelName;
        /** The SIM's number, the contact's name and phone. */
        public String cellPhone, carUserName, phoneNum;
        public LocalDate hireExpires;
        public Position position;
    }

    /** A fix: UTC time, degrees, km/h, degrees from north, Move / Stop / Offline. */
    public static class Position {
        public LocalDateTime time;
        public double latitude, longitude, speed;
        public int course;
        public String status;

        public Position(LocalDateTime time, double latitude, double longitude, double speed,
                int course, String status) {
            this.time = time;
            this.latitude = latitude;
            this.longitude = longitude;
            this.speed = speed;
            this.course = course;
            this.status = status;
        }
    }

    /** A fix kept in a device's history: its id and how it was found (1 GPS, 2 LBS, 3 WIFI). */
    public static class HistoryPoint extends Position {
        public int id, dataType;
        /** Minutes the device stayed here, for a stop. */
        public int stopMinutes;

        public HistoryPoint(int id, LocalDateTime time, double latitude, double longitude, double speed,
                int course, String status, int dataType) {
            super(time, latitude, longitude, speed, course, status);
            this.id = id;
            this.dataType = dataType;
        }
    }

    /** A share link: a device's live position (typeId 0) or a stretch of its history (typeId 1). */
    public static class ShareLink {
        public int deviceId, typeId;
        /** Hours the link lasts; 0 = until it is cleared. */
        public int term;
        public String startTime, endTime, url;
        public LocalDateTime created;
    }

    /** A command sent to a device (SendCommand), as the command records list it. */
    public static class SentCommand {
        public int id;
        public String type, param, name;
        public LocalDateTime sendTime;
        /** Sent at once, or saved for a device that is offline until it is back. */
        public boolean saved;
        /** The device's reply and its time (null until it answers). */
        public String resultState = "No reply yet";
        public LocalDateTime responseTime;
    }

    /** A voice clip: recorded by the device (source 1) or sent to it (2), length in seconds. */
    public static class VoiceClip {
        public int id, source, length;
        public LocalDateTime time;
    }

    /** One server method: the request's params in, the reply out. */
    interface ServerMethod {
        Object call(Map<String, String> p);
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Device> devices = new LinkedHashMap<>();
    /** Each model's settings layout (GetDeviceSetFormat): model number to its set entries. */
    public final Map<Integer, List<Map<String, Object>>> deviceSets = new LinkedHashMap<>();
    /** Version code of the newest Android app (CheckVersion); the app's own is 1. */
    public int androidAppVersion = 1;
    /** Each device's history, oldest first (UTC times). */
    public final Map<Integer, List<HistoryPoint>> history = new LinkedHashMap<>();
    /** The share links that work: cleared and expired ones are dropped. */
    public final List<ShareLink> shareLinks = new ArrayList<>();

    /** The commands sent to each device (by device id), oldest first. */
    public final Map<Integer, List<SentCommand>> commandQueues = new LinkedHashMap<>();
    /** Each device's voice clips (by device id), oldest first; served at /voice/<id>.wav. */
    public final Map<Integer, List<VoiceClip>> voiceClips = new LinkedHashMap<>();
    private int lastCommandId, lastVoiceId;

    private final Map<String, ServerMethod> appService = new HashMap<>();
    private final Map<String, ServerMethod> shareService = new HashMap<>();
    private HttpServer http;

    public TrackerServer() {
        seed();
        appService.put("Login", this::login);
        appService.put("GetDeviceInfo", this::getDeviceInfo);
        appService.put("GetUserInfo", this::getUserInfo);
        appService.put("GetDeviceList", this::getDeviceList);
        appService.put("GetDeviceSetFormat", this::getDeviceSetFormat);
        appService.put("GetLocationList", this::getLocationList);
        appService.put("ValidAppLogin", this::validAppLogin);
        appService.put("GetAllDeviceByUserID", this::getAllDeviceByUserID);
        appService.put("CheckVersion", this::checkVersion);
        appService.put("ExitAndroid", this::exitAndroid);
        appService.put("ChangePassword", this::changePassword);
        appService.put("GetDevicesHistory", this::getDevicesHistory);
        appService.put("GetLocation", this::getLocation);
        shareService.put("SaveShareURL", this::saveShareUrl);
        shareService.put("ClearShareURL", this::clearShareUrl);
        appService.put("SendCommand", this::sendCommand);
        appService.put("GetSendCommands", this::getSendCommands);
        appService.put("GetVoiceList", this::getVoiceList);
        appService.put("GetVoiceNew", this::getVoiceNew);
        seedFencesAndAlarms();
        appService.put("GetGeofenceList", this::getGeofenceList);
        appService.put("DelGeoFence", this::delGeoFence);
        appService.put("SetGeoFence", this::setGeoFence);
        appService.put("UpdateGeoFence", this::updateGeoFence);
        appService.put("GetExceptionMessage", this::getExceptionMessage);
        appService.put("GetNewWarn", this::getNewWarn);
        appService.put("DeleteExceptionMessage", this::deleteExceptionMessage);
        appService.put("GetAddress", this::getAddress);
        seedDeviceSettings();
        appService.put("GetCommandSet", this::getCommandSet);
        appService.put("GetDeviceSetInfo", this::getDeviceSetInfo);
        appService.put("SendCommandByAPP", this::sendCommandByApp);
        appService.put("GetResponse", this::getResponse);
        seedObd();
        appService.put("GetOBDIndex", this::getObdIndex);
        appService.put("GetOBDData", this::getObdData);
        appService.put("GetOBDCheck", this::getObdCheck);
        appService.put("UpdateUserInfo", this::updateUserInfo);
        appService.put("UpdateUserHeadPhoto", this::updateUserHeadPhoto);
        appService.put("UpdateDeviveInfo", this::updateDeviceInfo);
    }

    /** Starts a server with the demo fleet on 127.0.0.1 (port 0 picks a free one). */
    public static TrackerServer start(int port) throws IOException {
        TrackerServer server = new TrackerServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        TrackerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TrackerServer on " + server.url());
        System.out.println("  server list: " + server.serverListUrl());
        System.out.println("  app service: " + server.apiUrl());
        System.out.println("  share links: " + server.shareUrl());
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public String serverListUrl() {
        return url() + "/getapp.aspx";
    }

    public String apiUrl() {
        return url() + "/AppService.asmx";
    }

    public String shareUrl() {
        return url() + "/ajax/openapi.asmx";
    }

    // ---- Demo fleet ----

    private void seed() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).withNano(0);

        User fleet = user(1, 0, "demo", "demo123", "Demo Fleet", "Alex Morgan");
        fleet.push = true;
        fleet.cellPhone = "5550100";
        fleet.email = "demo@example.com";
        fleet.address = "1 Harbour Road";
        User night = user(2, 1, "night", "night123", "Night Shift", "Sam Lee");
        night.cellPhone = "5550200";
        night.email = "night@example.com";
        night.address = "2 Depot Lane";

        Device van = device(101, 1, 78, "T78 OBD", "353000000000101", "AB-101", "123456",
                "Delivery Van", today.plusYears(1));
        van.cellPhone = "5550101";
        van.carUserName = "Chris";
        van.phoneNum = "5550111";
        van.position = new Position(now.minusMinutes(1), 22.5431, 114.0579, 42, 90, "Move");
        Device truck = device(102, 1, 160, "T160", "353000000000102", "CD-202", "234567",
                "Box Truck", today.plusYears(1));
        truck.showDW = 1;
        truck.cellPhone = "5550102";
        truck.carUserName = "Dana";
        truck.phoneNum = "5550122";
        truck.position = new Position(now.minusMinutes(20), 22.5502, 114.0665, 0, 0, "Stop");
        Device tag = device(103, 2, 107, "T107 Voice", "353000000000103", "EF-303", "345678",
                "Trailer Tag", today.minusDays(10));
        tag.cellPhone = "5550103";
        tag.carUserName = "Sam";
        tag.phoneNum = "5550200";
        tag.position = new Position(now.minusDays(2), 22.5333, 114.0451, 0, 180, "Offline");

        seedCommandSets();
        for (Device device : devices.values()) {
            seedHistory(device);
        }

        SentCommand locate = queueCommand(van, "CR", "");
        locate.sendTime = now.minusHours(3);
        locate.resultState = "Located";
        locate.responseTime = locate.sendTime.plusSeconds(20);
        LocalDateTime lastSeen = tag.position.time;
        addVoiceClip(tag.id, 1, 15, lastSeen.minusHours(5));
        addVoiceClip(tag.id, 2, 6, lastSeen.minusHours(4));
        addVoiceClip(tag.id, 1, 30, lastSeen.minusHours(1));
    }

    /**
     * Two days of trips for the device, on the day of its last fix and the day before, in the
     * server's zone: out from its position 08:00-09:00 (a fix every 5 minutes, east then north),
     * a stop of 50 minutes, back 09:50-10:45; one LBS and one WIFI fix among them. Nothing after
     * the last fix.
     */
    private void seedHistory(Device device) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate lastDay = device.position.time.atZone(ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDate();
        List<HistoryPoint> points = new ArrayList<>();
        int id = device.id * 10000;
        for (LocalDate day = lastDay.minusDays(1); !day.isAfter(lastDay); day = day.plusDays(1)) {
            LocalDateTime start = day.atTime(LocalTime.of(8, 0)).atZone(zone)
                    .withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
            double lat = device.position.latitude;
            double lng = device.position.longitude;
            for (int i = 0; i <= 24; i++) {
                // 0.025 degrees in 5 minutes is about 33 km/h.
                int leg = i <= 12 ? i : 24 - i;
                double east = 0.025 * Math.min(leg, 6);
                double north = 0.025 * Math.max(leg - 6, 0);
                int course = i <= 6 ? 90 : i <= 12 ? 0 : i <= 18 ? 180 : 270;
                LocalDateTime time = i <= 12 ? start.plusMinutes(5 * i) : start.plusMinutes(45 + 5 * i);
                HistoryPoint point = new HistoryPoint(++id, time, lat + north, lng + east,
                        i == 0 || i == 12 || i == 24 ? 0 : 33, course, i == 12 || i == 24 ? "Stop" : "Move", 1);
                point.stopMinutes = i == 12 ? 50 : 0;
                points.add(point);
                if (i == 6 || i == 18) {
                    HistoryPoint fix = new HistoryPoint(++id, time.plusSeconds(150), point.latitude + 0.006,
                            point.longitude + 0.01, 33, course, "Move", i == 6 ? 2 : 3);
                    points.add(fix);
                }
            }
        }
        points.removeIf(point -> point.time.isAfter(device.position.time));
        history.put(device.id, points);
    }

    private User user(int id, int parentId, String loginName, String password, String userName,
            String firstName) {
        User user = new User();
        user.id = id;
        user.parentId = parentId;
        user.loginName = loginName;
        user.password = password;
        user.userName = userName;
        user.firstName = firstName;
        users.put(id, user);
        return user;
    }

    private Device device(int id, int userId, int model, String modelName, String serialNumber,
            String carNum, String password, String name, LocalDate hireExpires) {
        Device device = new Device();
        device.id = id;
        device.userId = userId;
        device.model = model;
        device.modelName = modelName;
        device.serialNumber = serialNumber;
        device.carNum = carNum;
        device.password = password;
        device.name = name;
        device.hireExpires = hireExpires;
        devices.put(id, device);
        return device;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/voice/")) {
            serveVoiceClip(exchange, path);
            return;
        }
        if (path.startsWith("/head/")) {
            serveHeadPhoto(exchange, path);
            return;
        }
        int status = 200;
        String type = "text/plain; charset=utf-8";
        String text;
        try {
            Map<String, String> p = params(exchange);
            ServerMethod method = null;
            if (path.startsWith("/AppService.asmx/")) {
                method = appService.get(path.substring("/AppService.asmx/".length()));
            } else if (path.startsWith("/ajax/openapi.asmx/")) {
                method = shareService.get(path.substring("/ajax/openapi.asmx/".length()));
            }
            if (path.equals("/getapp.aspx")) {
                text = apiUrl();
            } else if (method == null) {
                status = 404;
                text = "No such method: " + path;
            } else {
                Object reply;
                synchronized (this) {
                    try {
                        reply = method.call(p);
                    } catch (Answer answer) {
                        reply = answer.reply;
                    }
                }
                if (reply instanceof Map || reply instanceof List) {
                    type = "application/json; charset=utf-8";
                }
                text = reply instanceof String ? (String) reply : json(reply);
            }
        } catch (RuntimeException e) {
            status = 500;
            text = e.toString();
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Ends a request at once: handle() sends the reply it carries. */
    private static class Answer extends RuntimeException {
        final Object reply;

        Answer(Object reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    /** The value; when it is null, the request is answered at once with the reply's key, value pairs. */
    static <T> T orAnswer(T value, Object... reply) {
        if (value == null) {
            throw new Answer(obj(reply));
        }
        return value;
    }

    /** The params of a form-encoded body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (form.isEmpty()) {
            return p;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return p;
    }

    // ---- AppService.asmx: sign-in and the account's data ----

    private Object login(Map<String, String> p) {
        Account account = signedIn(p);
        List<String> warnings = new ArrayList<>();
        boolean due = false;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (Device device : devicesOf(account)) {
            if (device.hireExpires.isBefore(today)) {
                due = true;
                warnings.add(device.name + ": service expired on " + device.hireExpires.format(DATE));
            } else if (device.hireExpires.isBefore(today.plusDays(30))) {
                warnings.add(device.name + ": service expires on " + device.hireExpires.format(DATE));
            }
        }
        return obj("Code", 1, "xg", account.push ? 1 : 0, "isPay", due ? 1 : 0,
                "warnMsg", String.join("; ", warnings));
    }

    /** A device login's own device (deviceId ignored), or the user's device deviceId. */
    private Object getDeviceInfo(Map<String, String> p) {
        Device device = orAnswer(loginDevice(signedIn(p), p), "Code", 2);
        Map<String, Object> reply = obj("Code", 1, "DeviceId", device.id, "CellPhone", device.cellPhone,
                "DeviceName", device.name, "SerialNumber", device.serialNumber, "CarNum", device.carNum,
                "HireExpireDate", device.hireExpires.format(DATE), "ModelName", device.modelName,
                "Model", device.model, "ShowDW", device.showDW, "PhoneNum", device.phoneNum,
                "CarUserName", device.carUserName);
        reply.putAll(device.alarms);
        return reply;
    }

    private Object getUserInfo(Map<String, String> p) {
        User user = signedInUser(p);
        Map<String, Object> reply = obj("Code", 1, "UserID", user.id, "UserName", user.userName,
                "LoginName", user.loginName, "HeadImg", user.headImg, "FirstName", user.firstName,
                "CellPhone", user.cellPhone, "PrimaryEmail", user.email, "Address1", user.address);
        reply.putAll(user.alarms);
        return reply;
    }

    /**
     * One level of the signed-in user's tree: UserList holds user userId first, then its
     * sub-users; DeviceList its own devices. IsSelected follows the "devices" id list, and
     * RemoveDevices names the ids in it that the account no longer has. The signed-in user is
     * sent as its own parent, since the app looks the parent up in its store.
     */
    private Object getDeviceList(Map<String, String> p) {
        User login = signedInUser(p);
        Set<String> selected = idList(p.get("devices"));
        List<Object> userList = new ArrayList<>();
        List<Object> deviceList = new ArrayList<>();
        User user = users.get(intParam(p, "userId"));
        if (user != null && isWithin(user, login)) {
            userList.add(userRow(user, user == login ? user.id : user.parentId, selected));
            for (User sub : users.values()) {
                if (sub.parentId == user.id) {
                    userList.add(userRow(sub, sub.parentId, selected));
                }
            }
            for (Device device : devices.values()) {
                if (device.userId == user.id) {
                    deviceList.add(obj("DeviceId", device.id, "CellPhone", device.cellPhone,
                            "DeviceName", device.name, "SerialNumber", device.serialNumber,
                            "CarNowStatus", device.position.status, "ShowDW", device.showDW,
                            "Model", device.model, "ModelName", device.modelName,
                            "ParentId", String.valueOf(device.userId),
                            "IsSelected", selected.contains(String.valueOf(device.id)) ? "1" : "0"));
                }
            }
        }
        List<String> removed = new ArrayList<>();
        List<Device> owned = devicesOf(login);
        for (String id : selected) {
            Device device = devices.get(parseInt(id));
            if (device == null || !owned.contains(device)) {
                removed.add(id);
            }
        }
        return obj("Code", 1, "DeviceCode", deviceList.isEmpty() ? 2 : 1, "DeviceList", deviceList,
                "UserCode", userList.isEmpty() ? 2 : 1, "UserList", userList,
                "RemoveDevices", String.join(",", removed));
    }

    private Map<String, Object> userRow(User user, int parentId, Set<String> selected) {
        boolean anySelected = false;
        for (Device device : devicesOf(user)) {
            anySelected |= selected.contains(String.valueOf(device.id));
        }
        return obj("UserID", user.id, "UserName", user.userName, "HeadImg", user.headImg,
                "ParentID", String.valueOf(parentId), "IsSelected", anySelected ? "1" : "0");
    }

    /** Every model's settings layout, as {model, set[...]}. */
    private Object getDeviceSetFormat(Map<String, String> p) {
        signedIn(p);
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, List<Map<String, Object>>> entry : deviceSets.entrySet()) {
            list.add(obj("model", String.valueOf(entry.getKey()), "set", entry.getValue()));
        }
        return obj("Code", 1, "list", list);
    }

    // ---- AppService.asmx: positions and history ----

    /** The device's last position (times in UTC), as MainDevice, MainUser and the street view read it. */
    private Object getLocation(Map<String, String> p) {
        Account account = orAnswer(account(p), "Code", 4, "Message", "Wrong login name or password");
        Device device = orAnswer(loginDevice(account, p), "Code", 2, "Message", "No such device");
        Map<String, Object> entry = obj("Code", 1);
        entry.putAll(locationEntry(device));
        return entry;
    }

    /**
     * The device's fixes from startTime to endTime (epoch ms), times given in the zone the
     * request names. showLBS picks the fixes beside
     * GPS: 1 LBS and WIFI, 2 WIFI, 4 LBS, 0 none. Code 2 when there are none.
     */
    private Object getDevicesHistory(Map<String, String> p) {
        Device device = orAnswer(loginDevice(signedIn(p), p), "Code", 2);
        ZoneId zone = zone(p.getOrDefault("timeZone", "UTC"));
        LocalDateTime start = utcTime(p.get("startTime"));
        LocalDateTime end = utcTime(p.get("endTime"));
        int showLbs = intParam(p, "showLBS");
        int limit = p.containsKey("selectCount") ? intParam(p, "selectCount") : Integer.MAX_VALUE;
        List<Object> list = new ArrayList<>();
        HistoryPoint last = null;
        for (HistoryPoint point : history.getOrDefault(device.id, new ArrayList<>())) {
            boolean shown = point.dataType == 1 || point.dataType == 2 && (showLbs == 1 || showLbs == 4)
                    || point.dataType == 3 && (showLbs == 1 || showLbs == 2);
            if (!shown || point.time.isBefore(start) || point.time.isAfter(end) || list.size() >= limit) {
                continue;
            }
            String time = point.time.atZone(ZoneOffset.UTC).withZoneSameInstant(zone).format(UTC_TIME);
            list.add(obj("LocationID", point.id, "DeviceUtcDate", time, "Lat", point.latitude,
                    "Lng", point.longitude, "Speed", String.valueOf(Math.round(point.speed)),
                    "Course", direction(point.course), "CarNowStatus", point.status,
                    "StopTimeMinute", String.valueOf(point.stopMinutes), "DataType", String.valueOf(point.dataType)));
            last = point;
        }
        if (last == null) {
            return obj("Code", 2);
        }
        return obj("Code", 1, "DeviceName", device.name, "Devices", list, "LastLocationID", String.valueOf(last.id),
                "LastDeviceUtcDate", last.time.atZone(ZoneOffset.UTC).withZoneSameInstant(zone).format(UTC_TIME));
    }

    /** The eight compass words the app reads for a course in degrees from north. */
    static String direction(int course) {
        String[] words = {"due north", "northeast", "due east", "southeast", "due south", "southwest",
                "due west", "northwest"};
        return words[Math.floorMod(Math.round(course / 45f), 8)];
    }

    /**
     * The zone a request names by its short name ("GMT+08:00", "CET"). Short names can be
     * ambiguous ("CST"), so the server's own zone wins when the name is its own short name.
     */
    static ZoneId zone(String name) {
        TimeZone own = TimeZone.getDefault();
        if (own.getDisplayName(false, TimeZone.SHORT).equals(name)) {
            return own.toZoneId();
        }
        return TimeZone.getTimeZone(name).toZoneId();
    }

    /** A time given as epoch ms, in UTC. */
    static LocalDateTime utcTime(String millis) {
        return LocalDateTime.ofEpochSecond(Math.floorDiv(Long.parseLong(millis.trim()), 1000), 0, ZoneOffset.UTC);
    }

    // ---- ajax/openapi.asmx: share links ----

    /**
     * A new link to the device's live position (TypeID 0) or to its history from StartTime to
     * EndTime (TypeID 1), lasting Term hours (0 = until cleared): state 0 and its url.
     */
    private Object saveShareUrl(Map<String, String> p) {
        Device device = orAnswer(devices.get(intParam(p, "DeviceID")), "state", 1);
        dropExpiredLinks();
        ShareLink link = new ShareLink();
        link.deviceId = device.id;
        link.typeId = intParam(p, "TypeID");
        link.term = intParam(p, "Term");
        link.startTime = p.getOrDefault("StartTime", "");
        link.endTime = p.getOrDefault("EndTime", "");
        link.created = LocalDateTime.now(ZoneOffset.UTC);
        link.url = url() + "/share/" + UUID.randomUUID().toString().replace("-", "");
        shareLinks.add(link);
        return obj("state", 0, "url", link.url);
    }

    /** Revokes the device's links of that TypeID: state 0. */
    private Object clearShareUrl(Map<String, String> p) {
        Device device = orAnswer(devices.get(intParam(p, "DeviceID")), "state", 1);
        int typeId = intParam(p, "TypeID");
        shareLinks.removeIf(link -> link.deviceId == device.id && link.typeId == typeId);
        dropExpiredLinks();
        return obj("state", 0);
    }

    private void dropExpiredLinks() {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        shareLinks.removeIf(link -> link.term > 0 && link.created.plusHours(link.term).isBefore(now));
    }

    // ---- AppService.asmx: the main screens, device search and settings ----

    /** The last fix of each device in deviceIds that the account has (MainUser's map). */
    private Object getLocationList(Map<String, String> p) {
        List<Device> owned = devicesOf(signedIn(p));
        List<Object> list = new ArrayList<>();
        for (String id : idList(p.get("deviceIds"))) {
            Device device = devices.get(parseInt(id));
            if (device != null && owned.contains(device) && device.position != null) {
                list.add(locationEntry(device));
            }
        }
        return obj("Code", 1, "LocationList", list);
    }

    /**
     * A device's last fix as the map screens read it. There is no map datum to shift to, so the
     * map position (Latitude, Longitude) is the original one (OLat, OLng). CarStopTime is the
     * minutes since a stopped or offline device's fix.
     */
    private Map<String, Object> locationEntry(Device device) {
        Position fix = device.position;
        long still = "Move".equals(fix.status) ? 0
                : ChronoUnit.MINUTES.between(fix.time, LocalDateTime.now(ZoneOffset.UTC));
        return obj("DeviceID", device.id, "DeviceName", device.name,
                "DeviceUtcDate", fix.time.format(UTC_TIME), "Latitude", fix.latitude,
                "Longitude", fix.longitude, "OLat", fix.latitude, "OLng", fix.longitude,
                "Course", direction(fix.course), "Speed", String.valueOf((int) fix.speed),
                "CarNowStatus", fix.status, "Status", "", "CarStopTime", String.valueOf(still));
    }

    /** Bare 1 when URL (the server Login was given) is this server's app service, else 0. */
    private Object validAppLogin(Map<String, String> p) {
        String url = p.getOrDefault("URL", "").trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.equalsIgnoreCase(apiUrl()) ? "1" : "0";
    }

    /**
     * SearchDevice: the account's devices whose name, serial number or plate holds searchKey (any
     * case), in id order after maxDeviceId, pageSize at most. It sends no loginType, as only user
     * logins search: a user login is meant. IsSelected follows deviceIds; Code 2 when none match.
     */
    private Object getAllDeviceByUserID(Map<String, String> p) {
        Account account = signedInAsUser(p);
        String key = p.getOrDefault("searchKey", "").trim().toLowerCase(Locale.ROOT);
        int after = intParam(p, "maxDeviceId");
        int pageSize = intParam(p, "pageSize");
        Set<String> selected = idList(p.get("deviceIds"));
        List<Device> found = new ArrayList<>();
        for (Device device : devicesOf(account)) {
            String text = (device.name + "\n" + device.serialNumber + "\n" + device.carNum)
                    .toLowerCase(Locale.ROOT);
            if (device.id > after && text.contains(key)) {
                found.add(device);
            }
        }
        found.sort((a, b) -> Integer.compare(a.id, b.id));
        if (pageSize > 0 && found.size() > pageSize) {
            found = found.subList(0, pageSize);
        }
        if (found.isEmpty()) {
            return obj("Code", 2);
        }
        List<Object> list = new ArrayList<>();
        for (Device device : found) {
            list.add(obj("DeviceId", device.id, "CellPhone", device.cellPhone,
                    "DeviceName", device.name, "SerialNumber", device.serialNumber,
                    "CarNowStatus", device.position.status, "ParentId", String.valueOf(device.userId),
                    "IsSelected", selected.contains(String.valueOf(device.id)) ? "1" : "0"));
        }
        return obj("Code", 1, "DeviceList", list);
    }

    /** The newest Android app's version code and the address it is downloaded from (AppUrl). */
    private Object checkVersion(Map<String, String> p) {
        signedIn(p);
        return obj("Code", 1, "AppVersion", String.valueOf(androidAppVersion),
                "AppUrl", url() + "/download/aodiheng-" + androidAppVersion + ".apk");
    }

    /**
     * Logout of a push-enabled install (appId). This stand-in sends no pushes, so no install is
     * bound to drop: it only checks the credentials.
     */
    private Object exitAndroid(Map<String, String> p) {
        return obj("Code", account(p) == null ? 4 : 1);
    }

    /**
     * Sets the account's password to newPassword when oldPassword is the current one (Code 2 when
     * it is not). A device's password serves both its serial-number and its plate login.
     */
    private Object changePassword(Map<String, String> p) {
        Account account = signedIn(p);
        if (!account.password.equals(p.getOrDefault("oldPassword", ""))) {
            return obj("Code", 2);
        }
        account.password = p.getOrDefault("newPassword", "");
        return obj("Code", 1);
    }

    // ---- AppService.asmx: commands ----

    /**
     * Adds a command to the device's queue, sent now: Code 1, or 13 when the device is offline
     * (the command is saved until it is back).
     */
    private Object sendCommand(Map<String, String> p) {
        Device device = orAnswer(ownDevice(signedIn(p), p), "Code", 2);
        SentCommand command = queueCommand(device, p.getOrDefault("commandType", ""),
                p.getOrDefault("commandParam", ""));
        return obj("Code", command.saved ? 13 : 1);
    }

    /** Queues a command for the device; named as its model's command set names it. */
    public SentCommand queueCommand(Device device, String type, String param) {
        SentCommand command = new SentCommand();
        command.id = ++lastCommandId;
        command.type = type;
        command.param = param;
        command.name = type;
        for (Map<String, Object> entry : deviceSets.getOrDefault(device.model, new ArrayList<>())) {
            if (type.equals(entry.get("command"))) {
                command.name = (String) entry.get("name");
            }
        }
        command.name += param.isEmpty() ? "" : " " + param;
        command.sendTime = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        command.saved = "Offline".equals(device.position.status);
        commandQueues.computeIfAbsent(device.id, k -> new ArrayList<>()).add(command);
        return command;
    }

    /**
     * The device's sent commands, newest first, as CmdQueueList: page pageNo of pageSize, or
     * (maxCommandId above 0) only those newer than that command. Code 2 when there are none.
     */
    private Object getSendCommands(Map<String, String> p) {
        Device device = orAnswer(ownDevice(signedIn(p), p), "Code", 2);
        int maxCommandId = intParam(p, "maxCommandId");
        List<Object> list = new ArrayList<>();
        for (SentCommand command : commandQueues.getOrDefault(device.id, new ArrayList<>())) {
            if (command.id > maxCommandId) {
                list.add(0, obj("CommandID", command.id, "CommandName", command.name,
                        "SendResult", command.saved ? "Saved, device offline" : "Sent",
                        "SendTime", command.sendTime.format(UTC_TIME),
                        "ResultState", command.resultState,
                        "ResponseTime", command.responseTime == null ? "" : command.responseTime.format(UTC_TIME)));
            }
        }
        list = page(list, intParam(p, "pageNo"), intParam(p, "pageSize"));
        return list.isEmpty() ? obj("Code", 2) : obj("Code", 1, "CmdQueueList", list);
    }

    // ---- AppService.asmx: voice clips ----

    /** Adds a clip to the device's list, as the device uploads one (or the app sends one). */
    public VoiceClip addVoiceClip(int deviceId, int source, int length, LocalDateTime time) {
        VoiceClip clip = new VoiceClip();
        clip.id = ++lastVoiceId;
        clip.source = source;
        clip.length = length;
        clip.time = time;
        voiceClips.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(clip);
        return clip;
    }

    /** Page PageNo of PageCount of the device's clips, newest first; state 2002 when none. */
    private Object getVoiceList(Map<String, String> p) {
        List<Object> arr = new ArrayList<>();
        for (VoiceClip clip : voiceClips.getOrDefault(intParam(p, "DeviceID"), new ArrayList<>())) {
            arr.add(0, voiceRow(clip));
        }
        arr = page(arr, intParam(p, "PageNo"), intParam(p, "PageCount"));
        return arr.isEmpty() ? obj("state", 2002) : obj("state", 0, "arr", arr);
    }

    /** The device's clips newer than VoiceId, oldest first; state 2002 when none. */
    private Object getVoiceNew(Map<String, String> p) {
        List<Object> arr = new ArrayList<>();
        for (VoiceClip clip : voiceClips.getOrDefault(intParam(p, "DeviceID"), new ArrayList<>())) {
            if (clip.id > intParam(p, "VoiceId")) {
                arr.add(voiceRow(clip));
            }
        }
        return arr.isEmpty() ? obj("state", 2002) : obj("state", 0, "arr", arr);
    }

    private Map<String, Object> voiceRow(VoiceClip clip) {
        return obj("VoiceId", clip.id, "Path", url() + "/voice/" + clip.id + ".wav",
                "CreateTime", clip.time.format(UTC_TIME), "Length", clip.length, "Source", clip.source);
    }

    /** GET /voice/<id>.wav: the clip's sound, a quiet 440 Hz tone as long as the clip. */
    private void serveVoiceClip(HttpExchange exchange, String path) throws IOException {
        int id = parseInt(path.substring("/voice/".length()).replace(".wav", ""));
        VoiceClip found = null;
        synchronized (this) {
            for (List<VoiceClip> clips : voiceClips.values()) {
                for (VoiceClip clip : clips) {
                    found = clip.id == id ? clip : found;
                }
            }
        }
        if (found == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int rate = 8000;
        int samples = rate * found.length;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.capacity());
        OutputStream out = exchange.getResponseBody();
        out.write(wav.array());
        out.close();
    }

    /** Page pageNo (from 1) of pageSize items. */
    static List<Object> page(List<Object> list, int pageNo, int pageSize) {
        int from = Math.max(0, (pageNo - 1) * pageSize);
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + pageSize, list.size())));
    }

    // ---- AppService.asmx: geofences, alarms and addresses ----

    /** A circle around a device's place: type 0 other, 1 home, 2 company; alarms on entry/exit. */
    public static class Fence {
        public int id, deviceId, type, radius;
        public String name;
        public double latitude, longitude;
        public boolean entry, exit;
        public LocalDateTime created;
    }

    /** An alarm a device raised: its NotificationType, UTC time, position and text. */
    public static class Alarm {
        public int id, type;
        public LocalDateTime time;
        public double latitude, longitude;
        public String message;
    }

    /** Named places of the demo town, which GetAddress describes a position by. */
    static final Object[][] PLACES = {{"Harbour Road, Port Town", 22.5431, 114.0579},
            {"Depot Lane, Port Town", 22.5502, 114.0665}, {"Market Square, Old Town", 22.5333, 114.0451},
            {"Riverside Park, Port Town", 22.5390, 114.0520}};
    static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public final Map<Integer, Fence> fences = new LinkedHashMap<>();
    /** Each device's alarms, oldest first; ids grow over all devices. */
    public final Map<Integer, List<Alarm>> deviceAlarms = new LinkedHashMap<>();
    private int nextFenceId = 1, nextAlarmId = 1;

    private void seedFencesAndAlarms() {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        addFence(101, "Harbour Depot", 2, 22.5450, 114.0600, 500, true, true, now.minusDays(30));
        addFence(101, "Home", 1, 22.5390, 114.0520, 300, false, true, now.minusDays(20));
        addFence(102, "Warehouse", 0, 22.5500, 114.0660, 800, true, false, now.minusDays(10));
        addAlarm(103, 9, now.minusDays(2), 22.5333, 114.0451, "Offline");
        addAlarm(102, 3, now.minusHours(5), 22.5502, 114.0665, "Battery 15%");
        addAlarm(101, 2, now.minusHours(3), 22.5400, 114.0540, "Home");
        addAlarm(102, 1, now.minusHours(2), 22.5498, 114.0655, "Warehouse");
        addAlarm(101, 4, now.minusMinutes(40), 22.5420, 114.0560, "Speed 92 km/h");
        addAlarm(101, 5, now.minusMinutes(10), 22.5431, 114.0579, "SOS");
    }

    public Fence addFence(int deviceId, String name, int type, double latitude, double longitude,
            int radius, boolean entry, boolean exit, LocalDateTime created) {
        Fence fence = new Fence();
        fence.id = nextFenceId++;
        fence.deviceId = deviceId;
        fence.created = created;
        setFence(fence, name, type, latitude, longitude, radius, entry, exit);
        fences.put(fence.id, fence);
        return fence;
    }

    private static void setFence(Fence fence, String name, int type, double latitude, double longitude,
            int radius, boolean entry, boolean exit) {
        fence.name = name;
        fence.type = type;
        fence.latitude = latitude;
        fence.longitude = longitude;
        fence.radius = radius;
        fence.entry = entry;
        fence.exit = exit;
    }

    public Alarm addAlarm(int deviceId, int type, LocalDateTime time, double latitude, double longitude,
            String message) {
        Alarm alarm = new Alarm();
        alarm.id = nextAlarmId++;
        alarm.type = type;
        alarm.time = time;
        alarm.latitude = latitude;
        alarm.longitude = longitude;
        alarm.message = message;
        deviceAlarms.computeIfAbsent(deviceId, id -> new ArrayList<>()).add(alarm);
        return alarm;
    }

    /** The account's devices, or only deviceId among them when it is not 0. */
    private List<Device> devicesIn(Account account, int deviceId) {
        List<Device> list = devicesOf(account);
        list.removeIf(device -> deviceId != 0 && device.id != deviceId);
        return list;
    }

    /** The fence geoFenceId if one of the account's devices has it, else null. */
    private Fence fenceOf(Account account, Map<String, String> p) {
        Fence fence = fences.get(intParam(p, "geoFenceId"));
        return fence != null && !devicesIn(account, fence.deviceId).isEmpty() ? fence : null;
    }

    /** The fences of device deviceId, or of every device of the account for "0". */
    private Object getGeofenceList(Map<String, String> p) {
        List<Device> scope = devicesIn(signedIn(p), intParam(p, "deviceId"));
        List<Object> list = new ArrayList<>();
        for (Fence fence : fences.values()) {
            if (scope.contains(devices.get(fence.deviceId))) {
                list.add(obj("GeofenceID", fence.id, "FenceName", fence.name,
                        "GeoFenceType", String.valueOf(fence.type), "Latitude", fence.latitude,
                        "Longitude", fence.longitude, "Radius", fence.radius,
                        "Entry", fence.entry ? "1" : "0", "Exit", fence.exit ? "1" : "0",
                        "CreatedTime", fence.created.format(UTC_TIME)));
            }
        }
        return list.isEmpty() ? obj("Code", 2) : obj("Code", 1, "GeoFenceList", list);
    }

    private Object delGeoFence(Map<String, String> p) {
        Fence fence = orAnswer(fenceOf(signedIn(p), p), "Code", 2);
        fences.remove(fence.id);
        return obj("Code", 1);
    }

    private Object setGeoFence(Map<String, String> p) {
        Account account = signedIn(p);
        int deviceId = intParam(p, "deviceId");
        String name = p.getOrDefault("fenceName", "").trim();
        if (deviceId == 0 || devicesIn(account, deviceId).isEmpty() || name.isEmpty()) {
            return obj("Code", 2);
        }
        Fence fence = addFence(deviceId, name, intParam(p, "geoFenceType"), Double.parseDouble(p.get("lat")),
                Double.parseDouble(p.get("lng")), intParam(p, "radius"), intParam(p, "entry") == 1,
                intParam(p, "exit") == 1, LocalDateTime.now(ZoneOffset.UTC).withNano(0));
        return obj("Code", 1, "GeofenceID", fence.id);
    }

    private Object updateGeoFence(Map<String, String> p) {
        Fence fence = fenceOf(signedIn(p), p);
        String name = p.getOrDefault("fenceName", "").trim();
        if (fence == null || name.isEmpty()) {
            return obj("Code", 2);
        }
        setFence(fence, name, intParam(p, "geoFenceType"), Double.parseDouble(p.get("lat")),
                Double.parseDouble(p.get("lng")), intParam(p, "radius"), intParam(p, "entry") == 1,
                intParam(p, "exit") == 1);
        return obj("Code", 1);
    }

    /**
     * A page of pageSize alarms, newest first, of device deviceId or of all the account's for "0":
     * isNew 1 pages back through those older than messageId, otherwise those newer than it.
     */
    private Object getExceptionMessage(Map<String, String> p) {
        Account account = signedIn(p);
        int messageId = intParam(p, "messageId");
        boolean older = intParam(p, "isNew") == 1;
        return alarmPage(devicesIn(account, intParam(p, "deviceId")),
                id -> older ? id < messageId : id > messageId, intParam(p, "pageSize"));
    }

    /** The account's alarms newer than maxMessageId, newest first, for the alarm service's poll. */
    private Object getNewWarn(Map<String, String> p) {
        Account account = signedIn(p);
        int maxMessageId = intParam(p, "maxMessageId");
        return alarmPage(devicesOf(account), id -> id > maxMessageId, intParam(p, "pageSize"));
    }

    private Map<String, Object> alarmPage(List<Device> scope, IntPredicate wanted,
            int pageSize) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Device device : scope) {
            for (Alarm alarm : deviceAlarms.getOrDefault(device.id, List.of())) {
                if (wanted.test(alarm.id)) {
                    list.add(obj("ExceptionID", alarm.id, "DeviceID", device.id, "DeviceName", device.name,
                            "DeviceUTCTime", alarm.time.format(UTC_TIME), "NotificationType", alarm.type,
                            "Message", alarm.message, "Lat", alarm.latitude, "Lng", alarm.longitude));
                }
            }
        }
        list.sort((a, b) -> (Integer) b.get("ExceptionID") - (Integer) a.get("ExceptionID"));
        if (pageSize > 0 && list.size() > pageSize) {
            list = list.subList(0, pageSize);
        }
        return list.isEmpty() ? obj("Code", 2) : obj("Code", 1, "MessageList", list);
    }

    /** Deletes the alarms exceptionIds (comma-joined) that the account's devices raised. */
    private Object deleteExceptionMessage(Map<String, String> p) {
        Account account = signedIn(p);
        Set<String> ids = idList(p.get("exceptionIds"));
        boolean removed = false;
        for (Device device : devicesOf(account)) {
            removed |= deviceAlarms.getOrDefault(device.id, new ArrayList<>())
                    .removeIf(alarm -> ids.contains(String.valueOf(alarm.id)));
        }
        return obj("Code", removed ? 1 : 2);
    }

    /** The position as a distance and a direction from the nearest named place. */
    private Object getAddress(Map<String, String> p) {
        signedIn(p);
        double lat = Double.parseDouble(p.get("lat"));
        double lng = Double.parseDouble(p.get("lng"));
        Object[] nearest = null;
        double metres = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double d = distance((Double) place[1], (Double) place[2], lat, lng);
            if (d < metres) {
                metres = d;
                nearest = place;
            }
        }
        String address = (String) nearest[0];
        if (metres >= 20) {
            double north = lat - (Double) nearest[1];
            double east = (lng - (Double) nearest[2]) * Math.cos(Math.toRadians(lat));
            int octant = (int) Math.round(Math.toDegrees(Math.atan2(east, north)) / 45 + 8) % 8;
            address = Math.round(metres) + " m " + COMPASS[octant] + " of " + address;
        }
        return obj("Code", 1, "DeviceID", intParam(p, "deviceId"), "Address", address);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---- AppService.asmx: command sets and device settings (Command, Command2) ----

    /** What a device keeps of the commands' values, by device id: command type (or setting) to value. */
    public final Map<Integer, Map<String, String>> deviceSettings = new LinkedHashMap<>();

    /** The settings GetDeviceSetInfo reports under the command's own name (besides OBD*). */
    static final Set<String> SETTING_KEYS = Set.of("WKMD", "UR", "ZD", "LA", "MC", "SOSSMS", "LOWBAT",
            "SHAVE", "KSPK", "KLED", "TIM", "VOX", "POW", "SPOF");

    /**
     * Each model's command set, as Command lists it: type 0 opens a screen (command "long_audio"
     * or "offline_activation") or a web page (command = url), 1 is sent after a confirmation that
     * shows config, 2 asks for the parameters config describes: '|'-separated fields, each
     * "kind-label-required-min-max-options" (kind 0 number, 1 choice, 2 text; see ParamView).
     * pic names one of the app's drawables (or is an image url).
     */
    private void seedCommandSets() {
        Map<String, Object> locate = command("Locate now", "locate_icon", 1, "CR",
                "The device reports its position at once.");
        deviceSets.put(78, List.of(locate,
                command("Record", "long_audio_icon", 1, "REC", "The device records 15 seconds of sound."),
                command("Overspeed alarm", "alarmdisplacement_icon", 2, "OBD0055", "0-Speed limit (km/h)-1-20-220-")));
        deviceSets.put(160, List.of(locate,
                command("Cut fuel and power", "oiloff_icon", 1, "DY",
                        "The engine stops once the car is slower than 20 km/h."),
                command("Restore fuel and power", "oilon_icon", 1, "HFY", ""),
                command("Restart", "boot_time_icon", 1, "RESET", "The device restarts and is offline for a minute."),
                command("Upload interval", "work_pattern_icon", 2, "TIMER", "0-Seconds between fixes-1-10-3600-"),
                command("SOS numbers", "sos", 2, "SOS", "2-SOS number 1-1---|2-SOS number 2-0---|2-SOS number 3-0---"),
                command("Vibration alarm", "alarmvibration_icon", 2, "SENSOR",
                        "1-Alarm-1---on,off|0-Sensitivity (1 to 5)-1-1-5-"),
                command("Center number", "center_number_icon", 2, "CENTER", "2-Phone number-1---")));
    }

    private static Map<String, Object> command(String name, String pic, int type, String command, String config) {
        return obj("name", name, "pic", pic, "type", type, "command", command, "request", 0, "config", config);
    }

    private void seedDeviceSettings() {
        for (Device device : devices.values()) {
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("sos1", device.phoneNum);
            settings.put("sos2", "");
            settings.put("sos3", "");
            settings.put("centerPhone", users.get(device.userId).cellPhone);
            deviceSettings.put(device.id, settings);
        }
        Map<String, String> truck = deviceSettings.get(102);
        truck.put("TIMER", "30");
        truck.put("SOS", "5550122||");
        truck.put("SENSOR", "on|3");
        truck.put("CENTER", "5550100");
    }

    /**
     * The device's settings: what it was seeded with, then each command it was sent (not one saved
     * while it is offline), in order. SOS "a,b,c" and CENTER also set sos1-3 and centerPhone.
     */
    private Map<String, String> settingsOf(Device device) {
        Map<String, String> settings = new LinkedHashMap<>(deviceSettings.getOrDefault(device.id, Map.of()));
        for (SentCommand command : commandQueues.getOrDefault(device.id, List.of())) {
            if (command.saved) {
                continue;
            }
            settings.put(command.type, command.param);
            if (command.type.equals("SOS") && command.param.contains(",")) {
                String[] numbers = (command.param + ",,").split(",", -1);
                for (int i = 0; i < 3; i++) {
                    settings.put("sos" + (i + 1), numbers[i]);
                }
            } else if (command.type.equals("CENTER")) {
                settings.put("centerPhone", command.param);
            }
        }
        return settings;
    }

    /** The current value of each parameter command of the device's model, as List of Command/Value. */
    private Object getCommandSet(Map<String, String> p) {
        Device device = orAnswer(ownDevice(signedIn(p), p), "Code", 2);
        Map<String, String> settings = settingsOf(device);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> entry : deviceSets.getOrDefault(device.model, List.of())) {
            String type = (String) entry.get("command");
            if (Integer.valueOf(2).equals(entry.get("type")) && settings.containsKey(type)) {
                list.add(obj("Command", type, "Value", settings.get(type)));
            }
        }
        return obj("Code", 1, "List", list);
    }

    /** The device's settings as Command2 reads them: state 0, sos1-3, centerPhone and the rest. */
    private Object getDeviceSetInfo(Map<String, String> p) {
        Device device = orAnswer(ownDevice(account(p), p), "state", 1);
        Map<String, Object> reply = obj("state", 0);
        settingsOf(device).forEach((key, value) -> {
            if (key.startsWith("sos") || key.equals("centerPhone") || SETTING_KEYS.contains(key)
                    || key.startsWith("OBD")) {
                reply.put(key, value);
            }
        });
        return reply;
    }

    /**
     * Queues a command as SendCommand does and answers its bare id; -1 no such device, -3 not
     * signed in, -4 no command, -5 saved while the device is offline.
     */
    private Object sendCommandByApp(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return "-3";
        }
        Device device = ownDevice(account, p);
        String type = p.getOrDefault("commandType", "").trim();
        if (device == null) {
            return "-1";
        }
        if (type.isEmpty()) {
            return "-4";
        }
        SentCommand command = queueCommand(device, type, p.getOrDefault("commandParam", ""));
        return command.saved ? "-5" : String.valueOf(command.id);
    }

    /**
     * Whether the device has answered command commandID: a device that is online answers by the
     * first poll after the command was sent; an offline one never does (isResponse 0).
     */
    private Object getResponse(Map<String, String> p) {
        Account account = account(p);
        for (Device device : account == null ? List.<Device>of() : devicesOf(account)) {
            for (SentCommand command : commandQueues.getOrDefault(device.id, List.of())) {
                if (command.id == intParam(p, "commandID")) {
                    if (command.responseTime == null && !command.saved) {
                        command.responseTime = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
                        command.resultState = "Done";
                    }
                    return obj("state", 0, "isResponse", command.responseTime == null ? 0 : 1);
                }
            }
        }
        return obj("state", 1);
    }

    // ---- AppService.asmx: OBD readings and checks, profile and device details ----

    /** What a car's OBD port reports (model 78 devices), and the fault codes it holds. */
    public static class ObdData {
        public int rpm = 2100, load = 35, coolant = 88, intakeTemp = 30, throttle = 18;
        public double voltage = 13.8, fuel = 6.4, airFlow = 12.5, manifoldPressure = 45, fuelPressure = 380;
        /** km driven and km left on the tank; fuel level in %. 0 = not reported. */
        public int mileage = 48250, range = 410, fuelLevel = 62;
        public String vin;
        public boolean accOn = true;
        /** Code (P power, B body, C chassis, U network) to its meaning. */
        public final Map<String, String> faults = new LinkedHashMap<>();
    }

    /** The OBD readings of the devices that have them (by device id); speed is the device's. */
    public final Map<Integer, ObdData> obd = new LinkedHashMap<>();
    /** Uploaded user photos by the path they are served at (/head/...). */
    public final Map<String, byte[]> headPhotos = new LinkedHashMap<>();
    private int lastPhotoId;

    private void seedObd() {
        for (Device device : devices.values()) {
            if (device.model == 78) {
                ObdData data = new ObdData();
                data.vin = "LSGJA52U" + device.serialNumber.substring(6);
                data.faults.put("P0301", "Cylinder 1 misfire detected");
                data.faults.put("P0420", "Catalyst efficiency below threshold");
                data.faults.put("U0100", "Lost communication with the engine control module");
                obd.put(device.id, data);
            }
        }
    }

    /** The dashboard's figures, as strings; state 2002 for a device without OBD. */
    private Object getObdIndex(Map<String, String> p) {
        ObdData data = obd.get(intParam(p, "DeviceID"));
        return data == null ? obj("state", 2002) : obdIndex(data, intParam(p, "DeviceID"));
    }

    private Map<String, Object> obdIndex(ObdData data, int deviceId) {
        return obj("fdjzs", String.valueOf(data.rpm),
                "cs", String.valueOf(Math.round(devices.get(deviceId).position.speed)),
                "dpdy", String.valueOf(data.voltage), "fdjfh", String.valueOf(data.load),
                "lqywd", String.valueOf(data.coolant), "sjyh", String.valueOf(data.fuel),
                "acc", data.accOn ? "1" : "0");
    }

    /** Every reading (the data flow screen), as strings; state 2002 for a device without OBD. */
    private Object getObdData(Map<String, String> p) {
        ObdData data = orAnswer(obd.get(intParam(p, "DeviceID")), "state", 2002);
        Map<String, Object> reply = obdIndex(data, intParam(p, "DeviceID"));
        reply.putAll(obj("jqwd", String.valueOf(data.intakeTemp), "kqll", String.valueOf(data.airFlow),
                "jqgjdyl", String.valueOf(data.manifoldPressure), "jqmwz", String.valueOf(data.throttle),
                "ryyljl", String.valueOf(data.fuelPressure), "vin", data.vin,
                "zlc", String.valueOf(data.mileage), "xhlc", String.valueOf(data.range),
                "yl", String.valueOf(data.fuelLevel)));
        return reply;
    }

    /**
     * A check of the car's systems now: its fault codes (pid) and their meaning (guzhang), a
     * score of 100 less 10 a fault, and the time (server's zone); state 2002 without OBD.
     */
    private Object getObdCheck(Map<String, String> p) {
        ObdData data = orAnswer(obd.get(intParam(p, "DeviceID")), "state", 2002);
        List<Object> arr = new ArrayList<>();
        for (Map.Entry<String, String> fault : data.faults.entrySet()) {
            arr.add(obj("pid", fault.getKey(), "guzhang", fault.getValue()));
        }
        return obj("score", Math.max(0, 100 - 10 * arr.size()),
                "time", LocalDateTime.now().withNano(0).format(UTC_TIME), "arr", arr);
    }

    /** Sets a user's name, contact, phone, email and address (a user login only). */
    private Object updateUserInfo(Map<String, String> p) {
        User user = signedInUser(p);
        user.userName = p.getOrDefault("userName", user.userName);
        user.firstName = p.getOrDefault("contact", user.firstName);
        user.cellPhone = p.getOrDefault("cellPhone", user.cellPhone);
        user.email = p.getOrDefault("primaryEmail", user.email);
        user.address = p.getOrDefault("address1", user.address);
        return obj("Code", 1);
    }

    /**
     * A user's new photo, a PNG sent as hex (photo): kept and served at a new url, which becomes
     * the user's HeadImg and is answered as PhotoUrl. The app sends no loginType: a user login is
     * meant. Code 2 for what is not a PNG.
     */
    private Object updateUserHeadPhoto(Map<String, String> p) {
        Account account = signedInAsUser(p);
        String hex = p.getOrDefault("photo", "");
        if (!(account instanceof User) || !hex.matches("(?i)89504e470d0a1a0a([0-9a-f]{2})*")) {
            return obj("Code", 2);
        }
        byte[] png = new byte[hex.length() / 2];
        for (int i = 0; i < png.length; i++) {
            png[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        String path = "/head/" + account.id + "-" + ++lastPhotoId + ".png";
        headPhotos.put(path, png);
        ((User) account).headImg = url() + path;
        return obj("Code", 1, "PhotoUrl", url() + path);
    }

    /** GET /head/...: an uploaded photo. */
    private void serveHeadPhoto(HttpExchange exchange, String path) throws IOException {
        byte[] png;
        synchronized (this) {
            png = headPhotos.get(path);
        }
        if (png == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        OutputStream out = exchange.getResponseBody();
        out.write(png);
        out.close();
    }

    /**
     * Sets a device's name, plate, SIM number, contact and contact's phone: a device login's own
     * device (deviceId "0"), or the user's device deviceId.
     */
    private Object updateDeviceInfo(Map<String, String> p) {
        Device device = orAnswer(loginDevice(signedIn(p), p), "Code", 2);
        device.name = p.getOrDefault("deviceName", device.name);
        device.carNum = p.getOrDefault("carNum", device.carNum);
        device.cellPhone = p.getOrDefault("cellPhone", device.cellPhone);
        device.carUserName = p.getOrDefault("carUserName", device.carUserName);
        device.phoneNum = p.getOrDefault("phoneNum", device.phoneNum);
        return obj("Code", 1);
    }

    // ---- Accounts ----

    /**
     * The account that loginName and password sign in to for the loginType: 1 a device by serial
     * number, 2 a user by login name, 3 a device by car plate. Null when they don't match.
     */
    Account account(Map<String, String> p) {
        String name = p.getOrDefault("loginName", "");
        String password = p.getOrDefault("password", "");
        int loginType = intParam(p, "loginType");
        Account match = null;
        if (loginType == 2) {
            for (User user : users.values()) {
                if (user.loginName.equals(name)) {
                    match = user;
                }
            }
        } else if (loginType == 1 || loginType == 3) {
            for (Device device : devices.values()) {
                if ((loginType == 1 ? device.serialNumber : device.carNum).equalsIgnoreCase(name)) {
                    match = device;
                }
            }
        }
        return match != null && match.password.equals(password) ? match : null;
    }

    /** A device account's own device, or every device in a user's tree. */
    List<Device> devicesOf(Account account) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device == account || account instanceof User
                    && isWithin(users.get(device.userId), (User) account)) {
                list.add(device);
            }
        }
        return list;
    }

    /** The account's device deviceId, or null. */
    private Device ownDevice(Account account, Map<String, String> p) {
        Device device = devices.get(intParam(p, "deviceId"));
        return account != null && device != null && devicesOf(account).contains(device) ? device : null;
    }

    /** A device login's own device (deviceId ignored), or the user's device deviceId; else null. */
    private Device loginDevice(Account account, Map<String, String> p) {
        Device device = account instanceof Device ? (Device) account : devices.get(intParam(p, "deviceId"));
        return device != null && devicesOf(account).contains(device) ? device : null;
    }

    /** The signed-in account; the request is answered Code 4 when the credentials don't match. */
    private Account signedIn(Map<String, String> p) {
        return orAnswer(account(p), "Code", 4);
    }

    /** signedIn for a request that sends no loginType (only users make it): a user login is meant. */
    private Account signedInAsUser(Map<String, String> p) {
        Map<String, String> login = new HashMap<>(p);
        login.putIfAbsent("loginType", "2");
        return signedIn(login);
    }

    /** The signed-in user; Code 2 for a device login. */
    private User signedInUser(Map<String, String> p) {
        Account account = signedIn(p);
        return (User) orAnswer(account instanceof User ? account : null, "Code", 2);
    }

    /** Whether user is root or below it. */
    boolean isWithin(User user, User root) {
        for (User u = user; u != null; u = u.parentId == 0 ? null : users.get(u.parentId)) {
            if (u == root) {
                return true;
            }
        }
        return false;
    }

    // ---- Params and JSON ----

    static int intParam(Map<String, String> p, String key) {
        return parseInt(p.get(key));
    }

    static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The entries of a comma-joined id list, in order. */
    static Set<String> idList(String ids) {
        Set<String> set = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    set.add(id.trim());
                }
            }
        }
        return set;
    }

    /** A JSON object from key, value pairs, in that order. */
    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Maps, lists, strings, numbers, booleans and null as JSON text. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return out.toString();
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(first ? "" : ",");
                writeJson(String.valueOf(entry.getKey()), out);
                out.append(':');
                writeJson(entry.getValue(), out);
                first = false;
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                out.append(first ? "" : ",");
                writeJson(item, out);
                first = false;
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
