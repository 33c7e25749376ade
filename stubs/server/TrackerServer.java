package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Bad credentials answer Code 4, as Login reads it.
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

    /** One server method: the request's params in, the reply out. */
    interface ServerMethod {
        Object call(Map<String, String> p);
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Device> devices = new LinkedHashMap<>();
    /** Each model's settings layout (GetDeviceSetFormat): model number to its set entries. */
    public final Map<Integer, List<Map<String, Object>>> deviceSets = new LinkedHashMap<>();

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
        seedFencesAndAlarms();
        appService.put("GetGeofenceList", this::getGeofenceList);
        appService.put("DelGeoFence", this::delGeoFence);
        appService.put("SetGeoFence", this::setGeoFence);
        appService.put("UpdateGeoFence", this::updateGeoFence);
        appService.put("GetExceptionMessage", this::getExceptionMessage);
        appService.put("GetNewWarn", this::getNewWarn);
        appService.put("DeleteExceptionMessage", this::deleteExceptionMessage);
        appService.put("GetAddress", this::getAddress);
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
        Device tag = device(103, 2, 5016, "T5016 Voice", "353000000000103", "EF-303", "345678",
                "Trailer Tag", today.minusDays(10));
        tag.cellPhone = "5550103";
        tag.carUserName = "Sam";
        tag.phoneNum = "5550200";
        tag.position = new Position(now.minusDays(2), 22.5333, 114.0451, 0, 180, "Offline");

        for (Device device : devices.values()) {
            if (!deviceSets.containsKey(device.model)) {
                List<Map<String, Object>> set = new ArrayList<>();
                set.add(obj("name", "Locate now", "pic", "locate_icon", "type", 0, "command", "CR",
                        "request", 0, "config", ""));
                deviceSets.put(device.model, set);
            }
        }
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
                    reply = method.call(p);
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

    /** The query's params and a form-encoded body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        decodeForm(exchange.getRequestURI().getRawQuery(), p);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        decodeForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void decodeForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---- AppService.asmx: sign-in and the account's data ----

    private Object login(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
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
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
        Device device = account instanceof Device ? (Device) account : devices.get(intParam(p, "deviceId"));
        if (device == null || !devicesOf(account).contains(device)) {
            return obj("Code", 2);
        }
        Map<String, Object> reply = obj("Code", 1, "DeviceId", device.id, "CellPhone", device.cellPhone,
                "DeviceName", device.name, "SerialNumber", device.serialNumber, "CarNum", device.carNum,
                "HireExpireDate", device.hireExpires.format(DATE), "ModelName", device.modelName,
                "Model", device.model, "ShowDW", device.showDW, "PhoneNum", device.phoneNum,
                "CarUserName", device.carUserName);
        reply.putAll(device.alarms);
        return reply;
    }

    private Object getUserInfo(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
        if (!(account instanceof User)) {
            return obj("Code", 2);
        }
        User user = (User) account;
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
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
        if (!(account instanceof User)) {
            return obj("Code", 2);
        }
        User login = (User) account;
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
        if (account(p) == null) {
            return obj("Code", 4);
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, List<Map<String, Object>>> entry : deviceSets.entrySet()) {
            list.add(obj("model", String.valueOf(entry.getKey()), "set", entry.getValue()));
        }
        return obj("Code", 1, "list", list);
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
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
        List<Device> scope = devicesIn(account, intParam(p, "deviceId"));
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
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
        Fence fence = fenceOf(account, p);
        if (fence == null) {
            return obj("Code", 2);
        }
        fences.remove(fence.id);
        return obj("Code", 1);
    }

    private Object setGeoFence(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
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
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
        Fence fence = fenceOf(account, p);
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
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
        int messageId = intParam(p, "messageId");
        boolean older = intParam(p, "isNew") == 1;
        return alarmPage(devicesIn(account, intParam(p, "deviceId")),
                id -> older ? id < messageId : id > messageId, intParam(p, "pageSize"));
    }

    /** The account's alarms newer than maxMessageId, newest first, for the alarm service's poll. */
    private Object getNewWarn(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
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
        Account account = account(p);
        if (account == null) {
            return obj("Code", 4);
        }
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
        if (account(p) == null) {
            return obj("Code", 4);
        }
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
