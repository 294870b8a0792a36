/*
 * Serves the client's REST calls over HTTP from in-memory maps. handle strips the context path and
 * collects query and form parameters, or a JSON body. It splits the rest of the path into decoded
 * segments and picks the registered route with the same number of segments and the most literal
 * matches, where '*' matches any segment and the earlier registered route wins a tie. Every
 * handler runs while holding the instance's monitor, so users, homes, zones, devices, schedules
 * and invitations are read and changed by one request at a time, and the static test helpers take
 * the same monitor. A handler's result goes through write into the marshaller's envelope; a Fail
 * becomes the error holder of its type with status 200, another runtime exception gives status
 * 500, and a path no route matches gives status 400.
 */
package com.ralnerix.stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyPoint;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smart.heater.com.slabs.service.data.ServiceVersionInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.UserAppData;
import com.ralnerix.smart.heater.com.slabs.service.data.UserInGroup;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DefaultScheduleType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.ExternalServiceClientLinkType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.FirmwareChangeLogEntry;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HeatingMode;
import com.ralnerix.smart.heater.database.data.HomesInfo;
import com.ralnerix.smart.heater.database.data.IntegrationType;
import com.ralnerix.smart.heater.database.data.Invitation;
import com.ralnerix.smart.heater.database.data.Region;
import com.ralnerix.smart.heater.database.data.RemoteLoginType;
import com.ralnerix.smart.heater.database.data.Schedule;
import com.ralnerix.smart.heater.database.data.ScheduleInfo;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.UserGroup;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smart.heater.heater.data.GetDevicePreregisteredCommandResponse;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.heater.data.RegisterDeviceChangeWifiRequest;
import com.ralnerix.smart.heater.heater.data.RegisterDeviceListWifiRequest;
import com.ralnerix.smart.heater.heater.data.RegisterDevicePreregisteredRequest;
import com.ralnerix.smart.heater.heater.data.RegisterDevicePreregisteredResponse;
import com.ralnerix.smart.heater.heater.ws.data.FirmwareChangeLogResponse;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.DataEncoder;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smart.heater.utils.SmartHeaterJsonMarshaller;
import com.ralnerix.stubs.cloud.CloudRecords.Device;
import com.ralnerix.stubs.cloud.CloudRecords.Home;
import com.ralnerix.stubs.cloud.CloudRecords.Invite;
import com.ralnerix.stubs.cloud.CloudRecords.User;
import com.ralnerix.stubs.cloud.CloudRecords.ZoneState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's cloud service, for runs and tests on this machine. It answers every call
 * that SmartHeaterCloudClient makes (users, homes and members, invitations, zones, heaters and
 * plugs, schedules, energy, regions, integration links, firmwares, telemetry) from what it was sent
 * and keeps in memory, in the envelope the client reads ([{"errorTypeId":0}, result]), written with
 * the app's SmartHeaterJsonMarshaller. It listens on loopback only, under
 * http://127.0.0.1:PORT/sheater-client-api, the form of the app's SERVICE_BASE_URL. Signatures are
 * not checked; the login id in the path (or userId in a JSON body) names the user. Mails it would
 * send (reset and e-mail change codes, invitation tokens) are printed and kept for
 * {@link #lastMailTo(String)}; firmware images come in through {@link #addFirmware}.
 * <p>
 * Run: {@code java -cp ... com.ralnerix.stubs.cloud.CloudStandIn [port]} (default 8089), or from a
 * test {@link #start(int)} / {@link #stop()}.
 */
public final class CloudStandIn {

    public static final String CONTEXT = "/sheater-client-api";
    public static final int DEFAULT_PORT = 8089;
    private static final long SERVICE_VERSION = 1L;
    private static final long DATA_MODEL_VERSION = 1L;
    private static final long CODE_VALID_MS = 60L * 60L * 1000L;
    private static final long INVITATION_VALID_MS = 7L * 24L * 60L * 60L * 1000L;

    private static CloudStandIn running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final SmartHeaterJsonMarshaller marshaller = new SmartHeaterJsonMarshaller();
    @SuppressWarnings("deprecation")
    private final ObjectMapper mapper = marshaller.getObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();

    private long nextId = 1000;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Home> homes = new LinkedHashMap<>();
    private final Map<Long, ZoneState> zones = new LinkedHashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    /** devices known before sale (secure types) that no home holds yet, by pre-registration id */
    private final Map<Long, Device> unsold = new HashMap<>();
    private final Map<Long, Schedule> schedules = new LinkedHashMap<>();
    private final Map<Long, ScheduleInfo> scheduleInfos = new HashMap<>();
    private final Map<Long, Invite> invites = new LinkedHashMap<>();
    private final Map<Long, Region> regions = new LinkedHashMap<>();
    private final Map<Long, Firmware> firmwares = new LinkedHashMap<>();
    /** per device: when its zone's heater settings last changed; older BLE settings no longer hold */
    private final Map<Long, Long> bleSettingsChangedAt = new HashMap<>();
    private final Map<Long, List<String>> firmwareChanges = new HashMap<>();
    private final Map<String, String> mails = new HashMap<>();

    // ---------------------------------------------------------------- start, stop, main

    /**
     * Starts a fresh stand-in (empty memory) on 127.0.0.1; port 0 picks a free port. A running one
     * is stopped first.
     *
     * @return the base URL, e.g. http://127.0.0.1:8089/sheater-client-api
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        running = new CloudStandIn(port);
        return running.baseUrl;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /**
     * Starts the stand-in on a free port unless one is running, and gives its base URL; runs and
     * tests in one process share it, as the app reads the URL setting once.
     */
    public static synchronized String startOnce() throws IOException {
        return running != null ? running.baseUrl : start(0);
    }

    /** The base URL of the running stand-in, or null. */
    public static synchronized String getBaseUrl() {
        return running != null ? running.baseUrl : null;
    }

    /** The code or invitation token last "mailed" to the address, or null. */
    public static synchronized String lastMailTo(String email) {
        if (running == null || email == null) {
            return null;
        }
        synchronized (running) {
            return running.mails.get(email.toLowerCase(Locale.ROOT));
        }
    }

    /** Whether the pending invitation to the address makes its invitee an owner; null if none. */
    public static synchronized Boolean invitationMakesOwner(String email) {
        if (running == null) {
            return null;
        }
        synchronized (running) {
            for (Invite invite : running.invites.values()) {
                if (invite.email.equalsIgnoreCase(email)) {
                    return invite.makeOwner;
                }
            }
            return null;
        }
    }

    /** The push tokens registered for the user (empty when unknown), for tests to read. */
    public static synchronized Set<String> pushTokensOf(long userId) {
        synchronized (running) {
            User u = running.users.get(userId);
            return u != null ? Set.copyOf(u.pushTokens) : Set.of();
        }
    }

    /** How many telemetry events the user's app has sent, for tests to read. */
    public static synchronized int telemetryEventsOf(long userId) {
        synchronized (running) {
            User u = running.users.get(userId);
            return u != null ? u.telemetryEvents : 0;
        }
    }

    /**
     * Makes a firmware image known to the running stand-in; it is listed for devices of its
     * deviceType (all devices when that is null). A missing id is given one.
     */
    public static synchronized void addFirmware(Firmware firmware, String... changes) {
        synchronized (started()) {
            if (firmware.getId() == null) {
                firmware.setId(running.newId());
            }
            if (firmware.getCreateTimeStamp() == null) {
                firmware.setCreateTimeStamp(new Timestamp(System.currentTimeMillis()));
            }
            running.firmwares.put(firmware.getId(), firmware);
            running.firmwareChanges.put(firmware.getId(), List.of(changes));
        }
    }

    /**
     * For tests: a plug, as if it had joined the user's first home and reported itself, alone in a
     * new zone of the given name. Gives the plug's id.
     */
    public static synchronized long addPlug(long userId, String zoneName) {
        synchronized (started()) {
            for (Home home : running.homes.values()) {
                if (home.members.containsKey(userId)) {
                    ZoneState zs = running.newZone(home, zoneName, null);
                    Device plug = running.newDevice(running.newId(), home, zoneName + " plug");
                    plug.info.setType(DeviceType.PLUG.getId());
                    plug.info.setZone(zs.zone.getId());
                    return plug.info.getId();
                }
            }
            throw new IllegalArgumentException("no home of user " + userId);
        }
    }

    /** For tests: a region the service knows, listed to users asking from its country. Gives its id. */
    public static synchronized long addRegion(String name, String country, double lat, double lon) {
        synchronized (started()) {
            Region region = new Region(running.newId(), name, country, lat, lon, false);
            running.regions.put(region.id(), region);
            return region.id();
        }
    }

    // ---------------------------------------------------------------- for the device stand-ins, in-process

    /**
     * A device reports itself to the running stand-in, as a heater does once it has joined a
     * network (Wi-Fi) or taken its registration (BLE): the address the app calls it on (host, or
     * host:port for HTTP; null for none), its type id, MAC (its internal id; null keeps the one
     * held), firmware and hardware versions, the Wi-Fi network it joined (null for none); its
     * last-seen time becomes now. A device registered through the app stays out of the homes, and
     * heaters/heater/{id} answers it as not there yet, until this call. A pulled firmware upgrade ({@link #pendingFirmware}) is done once the
     * reported firmware is the one asked for.
     *
     * @return false when the stand-in holds no device with that id
     */
    public static synchronized boolean reportDevice(long deviceId, String address, long type, Long macId,
                                                    String firmware, String hardware, String network) {
        Device device = heldDevice(deviceId);
        if (device == null) {
            return false;
        }
        synchronized (running) {
            HeaterInfo info = device.info;
            info.setIp(address);
            info.setType(type);
            if (macId != null) {
                info.setMacId(macId);
            }
            info.setFirmware(firmware);
            info.setHardware(hardware);
            info.setConnectedWiFi(network);
            info.setLastSeen(new Timestamp(System.currentTimeMillis()));
            if (firmware != null && firmware.equals(info.getFirmwareForAutoUpdate())) {
                info.setFirmwareForAutoUpdate(null);
            }
            device.awaitingReport = false;
        }
        return true;
    }

    /**
     * The key text the service handed out for the device: the private key sent to it at
     * registration (register, pre_register), also its heaters/{id}/blepk answer; null if unknown.
     */
    public static synchronized String deviceKeyText(long deviceId) {
        Device device = heldDevice(deviceId);
        return device != null ? device.privateKeyHex : null;
    }

    /**
     * The device's key pair whose public half heaters/{id}/secure_pubkey hands out: EC for a type
     * and firmware of the new crypto schema, else RSA (so report the device first); null if unknown.
     */
    public static synchronized KeyPair deviceSecureKeyPair(long deviceId) {
        Device device = heldDevice(deviceId);
        if (device == null) {
            return null;
        }
        synchronized (running) {
            return running.secureKeyPair(device);
        }
    }

    /**
     * The firmware (with its image) that the app asked the device to fetch itself
     * (heaters/firmwares/upgrade), until the device reports that version; else null.
     */
    public static synchronized Firmware pendingFirmware(long deviceId) {
        Device device = heldDevice(deviceId);
        if (device == null) {
            return null;
        }
        synchronized (running) {
            for (Firmware firmware : running.firmwaresFor(device)) {
                if (firmware.getVersion() != null && firmware.getVersion().equals(device.info.getFirmwareForAutoUpdate())) {
                    return firmware;
                }
            }
            return null;
        }
    }

    /**
     * A device known to the service before sale, as the factory records a secure type: its type,
     * internal id and the key it shares with the service, which signs the commands that the
     * service prepares for it (heaters/preregistered_list_wifi, preregistered_change_wifi,
     * register_preregistered). It stays out of every home until a user registers it.
     *
     * @return its pre-registration id, which is also its cloud id
     */
    public static synchronized long knownBeforeSale(long type, long macId, byte[] factoryKey) {
        synchronized (started()) {
            HeaterInfo info = new HeaterInfo();
            info.setId(running.newId());
            info.setType(type);
            info.setMacId(macId);
            Device device = new Device(info);
            device.factoryKey = factoryKey.clone();
            device.privateKeyHex = running.newDsaPrivateKeyHex();
            running.unsold.put(info.getId(), device);
            return info.getId();
        }
    }

    /** What the stand-in holds about the device (to be read, not changed), or null. */
    public static synchronized HeaterInfo deviceInfo(long deviceId) {
        Device device = heldDevice(deviceId);
        return device != null ? device.info : null;
    }

    private static Device heldDevice(long deviceId) {
        synchronized (started()) {
            return running.devices.get(deviceId);
        }
    }

    /** The running stand-in, for the calls that need one. */
    private static CloudStandIn started() {
        if (running == null) {
            throw new IllegalStateException("stand-in not started");
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        System.out.println(start(port));
    }

    private CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext(CONTEXT, this::handle);
        registerRoutes();
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    // ---------------------------------------------------------------- HTTP

    private interface Handler {
        Object handle(Req r) throws Fail;
    }

    private record Route(String[] parts, Handler handler) {
        int score(String[] segments) {
            if (parts.length != segments.length) {
                return -1;
            }
            int literals = 0;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals(segments[i])) {
                    literals++;
                } else if (!parts[i].equals("*")) {
                    return -1;
                }
            }
            return literals;
        }
    }

    /** An error answer of the given type. */
    private static final class Fail extends Exception {
        final ClientErrorType type;

        Fail(ClientErrorType type) {
            super(type.name(), null, false, false);
            this.type = type;
        }
    }

    /** A request: path segments after /rest/, form and query parameters, JSON body. */
    private static final class Req {
        final String method;
        final String[] seg;
        final Map<String, String> params;
        final JsonNode json;

        Req(String method, String[] seg, Map<String, String> params, JsonNode json) {
            this.method = method;
            this.seg = seg;
            this.params = params;
            this.json = json;
        }

        String s(int i) {
            return seg[i];
        }

        long l(int i) throws Fail {
            return parseLong(seg[i]);
        }

        int i(int i) throws Fail {
            return (int) parseLong(seg[i]);
        }

        String p(String key) {
            return params.get(key);
        }

        Long pl(String key) throws Fail {
            String value = params.get(key);
            return value != null ? parseLong(value) : null;
        }

        Double pd(String key) throws Fail {
            String value = params.get(key);
            try {
                return value != null ? Double.valueOf(value) : null;
            } catch (NumberFormatException e) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
        }

        long jl(String field) throws Fail {
            JsonNode node = json != null ? json.get(field) : null;
            if (node == null || !node.canConvertToLong()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            return node.asLong();
        }

        private static long parseLong(String value) throws Fail {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(CONTEXT.length());
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if (path.equals("/oauth")) {
                send(exchange, 200, "text/html; charset=utf-8", oauthPage(params));
                return;
            }
            if (path.equals("/toc_new.jsp") || path.equals("/accept_list.jsp")) {
                send(exchange, 200, "text/html; charset=utf-8", termsPage());
                return;
            }
            if (!path.startsWith("/rest/")) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            JsonNode json = null;
            if (contentType != null && contentType.contains("json")) {
                json = body.isEmpty() ? null : mapper.readTree(body);
            } else {
                parseForm(body, params);
            }
            String rest = path.substring("/rest/".length());
            if (rest.endsWith("/")) {
                rest = rest.substring(0, rest.length() - 1);
            }
            String[] segments = rest.split("/", -1);
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            }
            Req req = new Req(exchange.getRequestMethod(), segments, params, json);
            int status = 200;
            String answer;
            synchronized (this) {
                Route route = findRoute(segments);
                if (route == null) {
                    status = 400;
                    answer = error(ClientErrorType.HTTPBadRequest);
                } else {
                    try {
                        answer = write(route.handler().handle(req));
                    } catch (Fail fail) {
                        answer = error(fail.type);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        status = 500;
                        answer = error(ClientErrorType.HTTPInternalServerError);
                    }
                }
            }
            send(exchange, status, "application/json; charset=utf-8", answer);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private Route findRoute(String[] segments) {
        Route best = null;
        int bestScore = -1;
        for (Route route : routes) {
            int score = route.score(segments);
            if (score > bestScore) {
                best = route;
                bestScore = score;
            }
        }
        return best;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
            into.put(key, value);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The app asks for "Connection: close"; saying so in the answer keeps the client from
        // pooling a connection that the server closes, which its next request would then fail on.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Writes the answer with the marshaller's write side: a list or an item in the envelope, or,
     * for null, the bare error holder with no error. HeaterInfo's BLE times are also written under
     * the names the marshaller's reader looks for.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String write(Object result) {
        try {
            String text;
            ClientErrorHolder noError = new ClientErrorHolder(ClientErrorType.NoError);
            if (result == null) {
                return marshaller.writeCommonJSONResponseSting(null, noError, ClientErrorHolder.class, DATA_MODEL_VERSION);
            } else if (result instanceof List list) {
                text = marshaller.writeCommonJSONResponseListSting(list, noError, Object.class, DATA_MODEL_VERSION);
            } else {
                text = marshaller.writeCommonJSONResponseSting(result, noError, (Class) result.getClass(), DATA_MODEL_VERSION);
            }
            JsonNode tree = mapper.readTree(text);
            addReaderNames(tree);
            return mapper.writeValueAsString(tree);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addReaderNames(JsonNode node) {
        if (node instanceof ObjectNode object) {
            if (object.has("bleSettingsTime")) {
                object.set("bLESettingsTime", object.get("bleSettingsTime"));
            }
            if (object.has("bleScheduleTime")) {
                object.set("bLEScheduleTime", object.get("bleScheduleTime"));
            }
        }
        for (JsonNode child : node) {
            addReaderNames(child);
        }
    }

    private String error(ClientErrorType type) {
        try {
            return marshaller.writeCommonJSONResponseSting(null, new ClientErrorHolder(type), ClientErrorHolder.class,
                    DATA_MODEL_VERSION);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void on(String pattern, Handler handler) {
        routes.add(new Route(pattern.split("/"), handler));
    }

    // ---------------------------------------------------------------- routes

    private void registerRoutes() {
        // users: sign-up and login
        on("users/version_info", r -> new ServiceVersionInfo(SERVICE_VERSION, null, null, DATA_MODEL_VERSION));
        on("users/native", this::signupNative);
        on("users/native/demo", this::startDemo);
        on("users/native/register/invitation", this::registerWithInvitation);
        on("users/login/id", this::loginNative);
        on("users/google-android/id", this::loginGoogle);
        for (RemoteLoginType type : RemoteLoginType.values()) {
            on("users/" + type.getOauthName(), r -> remoteLogin(type.getOauthName(), r.p("account"), null, r));
        }
        on("users/reset_password/*/*", this::startPasswordReset);
        on("users/reset_pass_code", this::finishPasswordReset);
        on("users/*/start_change_email/*/*/*", this::startEmailChange);
        on("users/*/finish_change_email/*/*/*", this::finishEmailChange);
        // users: data
        on("users/*/info", r -> loginData(me(r, 1)));
        on("users/*/set_user_data", this::setUserData);
        on("users/*/accept_terms", r -> {
            User u = me(r, 1);
            Long time = r.pl("termsAcceptTime");
            if (time == null) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            u.termsAcceptTime = time;
            return true;
        });
        on("users/*/unlink_gh", r -> {
            me(r, 1).googleHomeLinked = false;
            return true;
        });
        on("users/*/notifications/token/*/*/*/add", r -> me(r, 1).pushTokens.add(r.s(4)) || true);
        on("users/*/notifications/token/*/*/*/remove", r -> me(r, 1).pushTokens.remove(r.s(4)) || true);
        on("users/*/get_app/*", r -> appData(me(r, 1), r.l(3)));
        on("users/*/set_app_rating/*", r -> {
            UserAppData data = appData(me(r, 1), r.l(3));
            Long offered = r.pl("offeredTime");
            Long ok = r.pl("ok");
            if (offered == null || ok == null) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            data.setRateOfferTime(new Timestamp(offered));
            data.setRateAppOk(ok == 1L);
            return data;
        });
        on("users/*/add_app_report", r -> {
            User u = me(r, 1);
            u.appReports.add(r.p("message"));
            System.out.println("cloud stand-in: app report from " + u.id + ": " + r.p("message"));
            return true;
        });
        on("users/telemetry", r -> {
            User u = user(r.jl("userId"));
            JsonNode events = r.json.get("events");
            u.telemetryEvents += events != null ? events.size() : 0;
            return true;
        });
        on("users/remove", r -> closeAccount(user(r.jl("userId"))));
        on("users/ceci_nest_pas_un_rest/*", r -> closeAccount(me(r, 2)));
        // members and invitations
        on("users/*/users", this::ownedGroupUsers);
        on("users/*/*/users/*/remove", this::removeUserFromGroup);
        on("users/*/invitations/pending", r -> {
            User u = me(r, 1);
            List<Invitation> out = new ArrayList<>();
            for (Invite invite : validInvites()) {
                Home home = homes.get(invite.groupId);
                if (invite.inviterId == u.id || (home != null && home.isOwner(u.id))) {
                    out.add(invitation(invite));
                }
            }
            return out;
        });
        on("users/*/invitations", r -> {
            User u = me(r, 1);
            List<Invitation> out = new ArrayList<>();
            for (Invite invite : validInvites()) {
                Home home = homes.get(invite.groupId);
                // its one caller (a home's settings) reads the pending invitations of the homes the user owns
                if (invite.email.equalsIgnoreCase(String.valueOf(u.email)) || invite.inviterId == u.id
                        || (home != null && home.isOwner(u.id))) {
                    out.add(invitation(invite));
                }
            }
            return out;
        });
        on("users/invitations/add", this::addInvitation);
        on("users/*/invitations/*/remove", r -> {
            User u = me(r, 1);
            Invite invite = invites.get(r.l(3));
            Home home = invite != null ? homes.get(invite.groupId) : null;
            if (invite == null || (invite.inviterId != u.id && (home == null || !home.isOwner(u.id)))) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            invites.remove(invite.id);
            return true;
        });
        on("users/*/invitations/accept/token", r -> {
            User u = me(r, 1);
            Invite invite = inviteByToken(r.p("invitationToken"));
            join(u, invite);
            return true;
        });
        on("users/*/invitations/*/accept", r -> {
            User u = me(r, 1);
            join(u, invitedInvite(u, r.l(3)));
            return true;
        });
        on("users/*/invitations/*/reject", r -> {
            User u = me(r, 1);
            invites.remove(invitedInvite(u, r.l(3)).id);
            return true;
        });
        // integration links
        on("users/*/remote_user_service_links/*", r -> {
            List<RemoteUserServiceClientLink> out = new ArrayList<>();
            for (RemoteUserServiceClientLink link : me(r, 1).links) {
                if (link.getTypeId() == ExternalServiceClientLinkType.REMOTE_USER_API.getId()) {
                    out.add(link);
                }
            }
            return out;
        });
        on("users/*/user_service_links/*/*", r -> new ArrayList<>(me(r, 1).links));
        on("users/*/remote_user_service_link/add/*/*", r -> {
            User u = me(r, 1);
            if (r.s(4).isEmpty()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            RemoteUserServiceClientLink link = new RemoteUserServiceClientLink();
            link.setId(newId());
            link.setTypeId(ExternalServiceClientLinkType.REMOTE_USER_API.getId());
            link.setUserId(u.id);
            link.setClientId(r.s(4));
            link.setAuthPassword(randomText(12));
            link.setCreateTime(new Timestamp(System.currentTimeMillis()));
            u.links.add(link);
            return link;
        });
        on("users/*/remote_user_service_link/*/remove/*", r -> me(r, 1).links.remove(link(me(r, 1), r.l(3))));
        on("users/*/remote_user_service_link/*/set_name/*/*", r -> {
            if (r.s(5).isEmpty()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            link(me(r, 1), r.l(3)).setClientId(r.s(5));
            return true;
        });
        on("users/integration/unlink", r -> {
            User u = user(r.jl("userId"));
            long type = r.jl("integrationType");
            boolean removed = u.links.removeIf(link -> link.getRemoteAPIClientId() != null && link.getRemoteAPIClientId() == type);
            if (type == IntegrationType.GoogleHome.getId() && u.googleHomeLinked) {
                u.googleHomeLinked = false;
                removed = true;
            }
            if (!removed) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            return true;
        });

        // homes
        on("zones/register_home/*/*", r -> {
            User u = me(r, 3);
            if (r.s(2).isEmpty()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            return newHome(u, r.s(2), r.pl("homeType")).id;
        });
        on("zones/remove_home/*/*", r -> {
            removeHome(ownedHome(me(r, 3), r.l(2)));
            return true;
        });
        on("zones/update_home/*/*/*", r -> {
            Home home = ownedHome(me(r, 4), r.l(2));
            if (r.s(3).isEmpty()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            home.name = r.s(3);
            home.homeType = r.pl("homeType");
            Long size = r.pl("houseSize");
            if (size != null) {
                home.houseSize = size.intValue();
            }
            return true;
        });
        on("zones/homes_info/*/*/*", this::homesInfo);
        on("zones/regions/*", this::regionsFor);
        on("zones/set_home_region/*/*", r -> {
            User u = me(r, 3);
            Home home = ownedHome(u, r.l(2));
            Long regionId = r.pl("regionId");
            Region region = regionId != null ? regions.get(regionId) : null;
            if (regionId != null && region == null) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            home.regionId = regionId;
            home.regionName = region != null ? region.name() : null;
            home.userSelectedLocation = region != null;
            return groupView(home, u);
        });
        on("zones/energy/*/*/*/*", r -> {
            ZoneState zs = zone(me(r, 5), r.l(2));
            return energy(List.of(zs), r.i(3), r.i(4));
        });
        on("zones/group_energy/*/*/*/*", r -> {
            Home home = home(me(r, 5), r.l(2));
            return energy(zonesOf(home), r.i(3), r.i(4));
        });

        // zones
        on("zones/register/*/*/*/*/*", r -> {
            User u = me(r, 6);
            Home home = home(u, r.l(5));
            if (r.s(2).isEmpty()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            return newZone(home, r.s(2), r.i(4)).zone.getId();
        });
        on("zones/unregister/*/*/*", r -> {
            removeZone(zone(me(r, 4), r.l(3)));
            return true;
        });
        on("zones/*/*", r -> zoneView(zone(me(r, 2), r.l(1)), me(r, 2)));
        on("zones/*/target_temperature/*/*", r -> {
            User u = me(r, 3);
            ZoneState zs = zone(u, r.l(1));
            int temp = r.i(4);
            Zone z = zoneView(zs, u);
            zs.targetSetAt = System.currentTimeMillis();
            if (z.isManualSchedule()) {
                z.setManualTemperature(temp);
            } else {
                // until the running schedule interval ends
                zs.overrideTemp = temp;
                zs.overrideTill = z.getHeatingModeTill() != null ? z.getHeatingModeTill().getTime()
                        : System.currentTimeMillis() + 24L * 60L * 60L * 1000L;
            }
            return zoneView(zs, u);
        });
        on("zones/*/temperature_calibration/*/*", r -> {
            zone(me(r, 3), r.l(1)).zone.setTemperatureCalibration(r.i(4));
            bleSettingsChanged(r.l(1));
            return true;
        });
        on("zones/*/temperature_events/*/*/*/*", r -> {
            Zone z = zone(me(r, 3), r.l(1)).zone;
            z.setTemperatureEventsEnabled(r.l(4) == 1L);
            z.setLowerTemperatureLimit(r.i(5));
            z.setUpperTemperatureLimit(r.i(6));
            return true;
        });
        on("zones/*/child_lock/*/*", r -> {
            Zone z = zone(me(r, 4), r.l(1)).zone;
            z.setHeatersLocked(r.l(3) == 1L);
            bleSettingsChanged(r.l(1));
            return true;
        });
        on("zones/*/open_window_detection/*/*", r -> {
            zone(me(r, 4), r.l(1)).zone.setOpenWindowDetectionEnabled(r.l(3) == 1L);
            bleSettingsChanged(r.l(1));
            return true;
        });
        on("zones/*/adaptive_start/*/*", r -> {
            zone(me(r, 4), r.l(1)).zone.setAdaptiveStartEnabled(r.l(3) == 1L);
            bleSettingsChanged(r.l(1));
            return true;
        });
        on("zones/*/set_power_limit/*/*/*/*", r -> {
            Zone z = zone(me(r, 6), r.l(1)).zone;
            z.setPowerLimitPercent(r.i(3));
            z.setPowerLimitInterval(r.i(4));
            z.setPowerLimitModeId(r.l(5));
            return true;
        });
        on("zones/*/schedule/*/*", r -> {
            User u = me(r, 4);
            ZoneState zs = zone(u, r.l(1));
            Schedule schedule = schedule(u, r.l(3));
            if (!zs.zone.getId().equals(schedule.getZoneId())) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            zs.zone.setScheduleId(schedule.getId());
            zs.zone.setManualSchedule(false);
            zs.overrideTemp = null;
            return zoneView(zs, u);
        });
        on("zones/*/manual_control/*/*", r -> {
            User u = me(r, 4);
            ZoneState zs = zone(u, r.l(1));
            Zone z = zoneView(zs, u);
            boolean manual = r.l(3) == 1L;
            if (manual && !z.isManualSchedule() && z.getManualTemperature() == null) {
                z.setManualTemperature(z.getTargetTemperature());
            }
            z.setManualSchedule(manual);
            zs.overrideTemp = null;
            zs.targetSetAt = System.currentTimeMillis();
            return zoneView(zs, u);
        });
        on("zones/*/away/*/*/*/*/*", r -> {
            User u = me(r, 7);
            ZoneState zs = zone(u, r.l(1));
            long from = r.l(4);
            long to = r.l(5);
            // away is home-wide: the app sends it through one zone of the home (0 = not given)
            for (ZoneState other : zonesOf(homes.get(zs.zone.getGroupId()))) {
                Zone z = other.zone;
                z.setAway(r.l(3) == 1L);
                z.setAwayMode(r.l(3));
                z.setAwayFrom(from > 0 ? new Timestamp(from) : null);
                z.setAwayTill(to > 0 ? new Timestamp(to) : null);
                if (r.i(6) != 0) {
                    z.setAwayTemperature(r.i(6));
                }
            }
            return zoneView(zs, u);
        });
        on("zones/*/name/*/*", r -> {
            if (r.s(3).isEmpty()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            zone(me(r, 4), r.l(1)).zone.setName(r.s(3));
            return true;
        });
        on("zones/*/heaters/add/*/*", r -> {
            User u = me(r, 5);
            ZoneState zs = zone(u, r.l(1));
            HeaterInfo info = device(u, r.l(4)).info;
            info.setZone(zs.zone.getId());
            info.setGroupId(zs.zone.getGroupId());
            return true;
        });
        on("zones/*/heating_modes/*", r -> heatingModes(zone(me(r, 3), r.l(1)), me(r, 3)));
        on("zones/*/heating_modes/*/*/*", r -> {
            ZoneState zs = zone(me(r, 5), r.l(1));
            long modeId = r.l(3);
            int temp = r.i(4);
            if (DefaultHeatingModeType.getById(modeId) == null) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            zs.modeTemps.put(modeId, temp);
            for (Schedule schedule : schedulesOf(zs.zone.getId())) {
                setScheduleTarget(schedule, modeId, temp);
            }
            return true;
        });
        on("zones/schedules/*/name/*/*/*", r -> setScheduleName(r, r.s(5), "", 6));
        on("zones/schedules/*/name/*/*/*/*", r -> setScheduleName(r, r.s(6), r.s(5), 7));

        // schedules
        on("schedules/list/*/*/*", r -> {
            User u = me(r, 4);
            ZoneState zs = zone(u, r.l(3));
            List<Schedule> out = new ArrayList<>();
            for (Schedule schedule : schedulesOf(zs.zone.getId())) {
                out.add(scheduleView(schedule, u));
            }
            return out;
        });
        on("schedules/schedule1/*/*", r -> scheduleView(schedule(me(r, 3), r.l(2)), me(r, 3)));
        on("schedules/schedule/info/*/*", r -> scheduleInfos.get(schedule(me(r, 4), r.l(3)).getId()));
        on("schedules/schedule/info/set/*/*", this::setScheduleInfo);
        on("schedules/*/set_target/*/*/*", r -> {
            Schedule schedule = schedule(me(r, 5), r.l(1));
            if (!setScheduleTarget(schedule, r.l(3), r.i(4))) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            schedule.setUpdateTimeStamp(new Timestamp(System.currentTimeMillis()));
            return true;
        });
        on("schedules/add1/*/*/*/*/*/*", r -> {
            User u = me(r, 7);
            ZoneState zs = zone(u, r.l(6));
            if (r.s(2).isEmpty()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            Schedule schedule = new Schedule();
            schedule.setName(r.s(2));
            schedule.setCode(r.s(3));
            schedule.setDescription("");
            schedule = newSchedule(zs, schedule, new ArrayList<>(), DefaultHeatingModeType.Comfort, false);
            Long comfort = r.pl("targetComfort");
            Long reduced = r.pl("targetReduced");
            Long antiFrost = r.pl("targetAF");
            if (comfort != null) {
                schedule.setTargetComfort(comfort.intValue());
            }
            if (reduced != null) {
                schedule.setTargetReduced(reduced.intValue());
            }
            if (antiFrost != null) {
                schedule.setTargetAF(antiFrost.intValue());
            }
            return schedule.getId();
        });
        on("schedules/add_copy/*/*/*", r -> {
            User u = me(r, 4);
            Schedule source = schedule(u, r.l(2));
            ZoneState zs = zone(u, r.l(3));
            Schedule copy = new Schedule();
            copy.setName(source.getName());
            copy.setCode(source.getCode());
            copy.setDescription(source.getDescription());
            ScheduleInfo info = scheduleInfos.get(source.getId());
            copy = newSchedule(zs, copy, info.getPackedIntervals(), DefaultHeatingModeType.Comfort, false);
            scheduleInfos.put(copy.getId(), info.deepCopy());
            copy.setTargetComfort(source.getTargetComfort());
            copy.setTargetReduced(source.getTargetReduced());
            copy.setTargetAF(source.getTargetAF());
            copy.setDefaultTemperature(source.getDefaultTemperature());
            copy.setZoneCopyTime(new Timestamp(System.currentTimeMillis()));
            return scheduleView(copy, u);
        });
        on("schedules/remove/*/*/*", r -> {
            Schedule schedule = schedule(me(r, 4), r.l(3));
            if (Boolean.TRUE.equals(schedule.getIsDefault())) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            removeSchedule(schedule);
            return true;
        });

        // heaters and plugs
        on("heaters/heater/*/*", r -> {
            Device device = device(me(r, 3), r.l(2));
            return device.awaitingReport ? null : deviceView(device, me(r, 3));
        });
        on("heaters/sigheater/*/*", r -> {
            User u = me(r, 3);
            long macId = r.l(2);
            for (Device device : devices.values()) {
                if (Long.valueOf(macId).equals(device.info.getMacId()) && isMember(u, device.info.getGroupId())) {
                    return deviceView(device, u);
                }
            }
            throw new Fail(ClientErrorType.InvalidParam);
        });
        on("heaters/register/*/*/*/*/*", this::registerDevice);
        on("heaters/pre_register/*/*/*/*/*/*", this::preRegisterDevice);
        on("heaters/register_preregistered/*/*", this::registerPreregistered);
        on("heaters/preregistered_list_wifi/*/*", r -> {
            RegisterDeviceListWifiRequest request = readParams(r, RegisterDeviceListWifiRequest.class);
            return command(preregistered(me(r, 2), request.getDeviceId(), true), "list_wifi", "");
        });
        on("heaters/preregistered_change_wifi/*/*", r -> {
            RegisterDeviceChangeWifiRequest request = readParams(r, RegisterDeviceChangeWifiRequest.class);
            Device device = preregistered(me(r, 2), request.getDeviceId(), false);
            return command(device, "ch_wifi", wifiParams(request.getSsidNo(), request.getWifiPasses()));
        });
        on("heaters/ble_registered/*/*/*/*", r -> {
            User u = me(r, 5);
            Device device = device(u, r.l(2));
            long macId = r.l(3);
            if (macId != 0) {
                device.info.setMacId(macId);
            }
            device.info.setType(r.l(4));
            device.awaitingReport = false;
            if (r.p("hwVersion") != null) {
                device.info.setHardware(r.p("hwVersion"));
            }
            return deviceView(device, u);
        });
        on("heaters/unregister/*/*", r -> {
            devices.remove(device(me(r, 3), r.l(2)).info.getId());
            return true;
        });
        on("heaters/*/name/*/*", r -> {
            if (r.s(3).isEmpty()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            device(me(r, 4), r.l(1)).info.setName(r.s(3));
            return true;
        });
        on("heaters/*/password/*", r -> {
            String password = r.p("localPassword");
            if (password == null || password.isEmpty()) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            device(me(r, 3), r.l(1)).info.setLocalPassword(password);
            return true;
        });
        on("heaters/plugs/*/*/*", r -> {
            // switched on or off, the plug leaves its schedule for manual control (the app says so)
            HeaterInfo info = device(me(r, 4), r.l(2)).info;
            info.setPlugTargetState(r.l(3) == 1L);
            info.setPlugManualControl(true);
            return true;
        });
        on("heaters/plugs/*/manual/*/*", r -> {
            device(me(r, 5), r.l(2)).info.setPlugManualControl(r.l(4) == 1L);
            return true;
        });
        on("heaters/*/power/*/*", r -> {
            device(me(r, 4), r.l(1)).info.setRatedPower(r.i(3));
            return true;
        });
        on("heaters/*/set_alt_ntc_params/*/*/*/*/*", r -> {
            HeaterInfo info = device(me(r, 7), r.l(1)).info;
            info.setAltNTCOhm(r.i(3));
            info.setAltNTCTempLimit(r.i(4));
            info.setAltNTCUse(r.i(5));
            info.setDutyLimitPercent(r.i(6));
            return true;
        });
        on("heaters/set_ble_sync_times/*/*", r -> {
            HeaterInfo info = device(me(r, 3), r.l(2)).info;
            Long settingsTime = r.pl("settingsTime");
            Long scheduleTime = r.pl("scheduleTime");
            if (settingsTime != null && settingsTime >= bleSettingsChangedAt.getOrDefault(info.getId(), 0L)) {
                info.setBleSettingsTime(new Timestamp(settingsTime));
            }
            if (scheduleTime != null) {
                info.setBleScheduleTime(new Timestamp(scheduleTime));
            }
            return true;
        });
        on("heaters/set_ble_state/*/*", this::setBleState);
        on("heaters/*/blepk/*", r -> device(me(r, 3), r.l(1)).privateKeyHex);
        on("heaters/*/secure_pubkey/*", r -> securePublicKey(device(me(r, 3), r.l(1))));

        // firmwares
        on("heaters/firmwares/*/*", r -> {
            Device device = device(me(r, 3), r.l(2));
            List<Firmware> out = new ArrayList<>();
            for (Firmware firmware : firmwaresFor(device)) {
                out.add(listed(firmware));
            }
            return out;
        });
        on("heaters/firmwares/*/*/*", r -> firmwareFor(device(me(r, 4), r.l(2)), r.l(3)));
        on("heaters/firmwares/upgrade/*/*/*", r -> {
            Device device = device(me(r, 5), r.l(3));
            Firmware firmware = firmwareFor(device, r.l(4));
            device.info.setFirmwareForAutoUpdate(firmware.getVersion());
            device.info.setFwUpdateTime(new Timestamp(System.currentTimeMillis()));
            return true;
        });
        on("heaters/firmwares/auto_update/*/*/*", r -> {
            device(me(r, 5), r.l(3)).info.setAutoUpdate(r.l(4) == 1L);
            return true;
        });
        on("heaters/firmwares/skip_update", r -> {
            User u = user(r.jl("userId"));
            Device device = device(u, r.jl("deviceId"));
            JsonNode skip = r.json.get("skipPendingFirmwareUpdate");
            device.info.setFwUpdateSkip(skip != null && skip.asBoolean());
            return true;
        });
        on("heaters/firmwares/log", r -> {
            User u = user(r.jl("userId"));
            long id = r.jl("deviceId");
            List<Firmware> listed = new ArrayList<>();
            Device device = devices.get(id);
            if (device != null && isMember(u, device.info.getGroupId())) {
                listed.addAll(firmwaresFor(device));
            } else if (firmwares.containsKey(id)) {
                listed.add(firmwares.get(id));
            } else {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            List<FirmwareChangeLogEntry> entries = new ArrayList<>();
            for (Firmware firmware : listed) {
                entries.add(new FirmwareChangeLogEntry(firmware.getVersion(), firmware.getCreateTimeStamp(),
                        firmwareChanges.getOrDefault(firmware.getId(), List.of())));
            }
            return new FirmwareChangeLogResponse(entries);
        });
    }

    // ---------------------------------------------------------------- users

    private long newId() {
        return nextId++;
    }

    private User user(long id) throws Fail {
        User u = users.get(id);
        if (u == null) {
            throw new Fail(ClientErrorType.NoUser);
        }
        return u;
    }

    private User me(Req r, int index) throws Fail {
        return user(r.l(index));
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private static boolean isEmail(String email) {
        return email != null && email.indexOf('@') > 0 && email.indexOf('@') < email.length() - 1;
    }

    private User newUser(String email, String password, Req r) throws Fail {
        User u = new User();
        u.id = newId();
        u.email = email;
        u.password = password;
        u.privateKeyHex = newDsaPrivateKeyHex();
        u.termsAcceptTime = r.pl("termsAcceptTime");
        u.timeZone = r.p("timeZone");
        users.put(u.id, u);
        return u;
    }

    /**
     * A new account's home, with two zones and a heater in each (the homes screen lists a home's
     * zones once it has a device), so the app has something to show.
     */
    private void addStarterHome(User u) {
        Home home = newHome(u, "My home", null);
        for (String zoneName : new String[] {"Living room", "Bedroom"}) {
            ZoneState zs = newZone(home, zoneName, null);
            Device heater = newDevice(newId(), home, zoneName + " heater");
            heater.info.setType(DeviceType.HEATER.getId());
            heater.info.setZone(zs.zone.getId());
        }
    }

    private UserLoginData loginData(User u) {
        boolean hasDevices = false;
        for (Device device : devices.values()) {
            hasDevices |= isMember(u, device.info.getGroupId());
        }
        return new UserLoginData(u.id, u.email, u.privateKeyHex,
                u.termsAcceptTime != null ? new Timestamp(u.termsAcceptTime) : null,
                u.firstName, u.lastName, u.phoneNo, u.googleHomeLinked, hasDevices);
    }

    private void loggedIn(User u, Req r) throws Fail {
        Long terms = r.pl("termsAcceptTime");
        if (terms != null && (u.termsAcceptTime == null || terms > u.termsAcceptTime)) {
            u.termsAcceptTime = terms;
        }
        if (r.p("timeZone") != null) {
            u.timeZone = r.p("timeZone");
        }
    }

    private Object signupNative(Req r) throws Fail {
        String email = r.p("login");
        String password = r.p("password");
        if (!isEmail(email) || password == null || password.isEmpty()) {
            throw new Fail(ClientErrorType.SignupInvalidParams);
        }
        if (userByEmail(email) != null) {
            throw new Fail(ClientErrorType.SignupDuplicateUser);
        }
        User u = newUser(email, password, r);
        u.firstName = r.p("firstName");
        u.lastName = r.p("lastName");
        addStarterHome(u);
        return loginData(u);
    }

    private Object startDemo(Req r) throws Fail {
        User u = newUser(null, null, r);
        u.firstName = "Demo";
        addStarterHome(u);
        return loginData(u);
    }

    private Object loginNative(Req r) throws Fail {
        String email = r.p("login");
        String password = r.p("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new Fail(ClientErrorType.InvalidLoginParameters);
        }
        User u = userByEmail(email);
        if (u == null || !password.equals(u.password)) {
            throw new Fail(ClientErrorType.BadLoginOrPassword);
        }
        loggedIn(u, r);
        return loginData(u);
    }

    /** The Google id token names the account: its "sub" claim when it is a JWT, else the token. */
    private Object loginGoogle(Req r) throws Fail {
        String token = r.p("idToken");
        if (token == null || token.isEmpty()) {
            throw new Fail(ClientErrorType.InvalidLoginParameters);
        }
        String account = token;
        String email = null;
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                JsonNode claims = mapper.readTree(Base64.getUrlDecoder().decode(parts[1]));
                account = claims.path("sub").asText(token);
                email = claims.hasNonNull("email") ? claims.get("email").asText() : null;
            } catch (IOException | IllegalArgumentException e) {
                throw new Fail(ClientErrorType.InvalidLoginParameters);
            }
        }
        return remoteLogin(RemoteLoginType.Google.getOauthName(), account, email, r);
    }

    /**
     * Logs in the user linked to the remote account; with a terms accept time (sign-up) a new
     * user is made instead.
     */
    private Object remoteLogin(String type, String account, String email, Req r) throws Fail {
        if (account == null || account.isEmpty()) {
            throw new Fail(ClientErrorType.InvalidLoginParameters);
        }
        String key = type + ":" + account;
        User u = null;
        for (User candidate : users.values()) {
            if (candidate.remoteAccounts.contains(key)) {
                u = candidate;
            }
        }
        if (r.p("termsAcceptTime") != null) {
            if (u != null || (email != null && userByEmail(email) != null)) {
                throw new Fail(ClientErrorType.SignupDuplicateUser);
            }
            u = newUser(email, null, r);
            u.firstName = account;
            u.remoteAccounts.add(key);
            addStarterHome(u);
        } else if (u == null) {
            throw new Fail(ClientErrorType.RemoteUserNotFound);
        }
        loggedIn(u, r);
        return loginData(u);
    }

    private Object registerWithInvitation(Req r) throws Fail {
        Invite invite = inviteByToken(r.p("invitation"));
        if (userByEmail(invite.email) != null) {
            throw new Fail(ClientErrorType.SignupDuplicateUser);
        }
        User u = newUser(invite.email, null, r);
        join(u, invite);
        return loginData(u);
    }

    private String mail(String email, String text) {
        mails.put(email.toLowerCase(Locale.ROOT), text);
        System.out.println("cloud stand-in: mail to " + email + ": " + text);
        return text;
    }

    private String newCode() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
    }

    private Object startPasswordReset(Req r) throws Fail {
        User u = userByEmail(r.s(2));
        if (u == null) {
            throw new Fail(ClientErrorType.BadLoginOrPassword);
        }
        u.resetCode = mail(u.email, newCode());
        u.resetCodeTime = System.currentTimeMillis();
        return true;
    }

    /** Without a password only checks the code (no result); with one sets it and logs in. */
    private Object finishPasswordReset(Req r) throws Fail {
        String code = r.p("code");
        User u = null;
        for (User candidate : users.values()) {
            if (code != null && code.equals(candidate.resetCode)
                    && System.currentTimeMillis() - candidate.resetCodeTime < CODE_VALID_MS) {
                u = candidate;
            }
        }
        if (u == null) {
            throw new Fail(ClientErrorType.PasswordResetTimeExpired);
        }
        String password = r.p("password");
        if (password == null) {
            return null;
        }
        if (password.isEmpty()) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        u.password = password;
        u.resetCode = null;
        loggedIn(u, r);
        return loginData(u);
    }

    private Object startEmailChange(Req r) throws Fail {
        User u = me(r, 1);
        String email = r.s(3);
        if (!isEmail(email)) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        User other = userByEmail(email);
        if (other != null && other != u) {
            throw new Fail(ClientErrorType.SignupDuplicateUser);
        }
        u.pendingEmail = email;
        u.emailCode = mail(email, newCode());
        u.emailCodeTime = System.currentTimeMillis();
        return true;
    }

    /** The client sends the mailed code where the start call had the address. */
    private Object finishEmailChange(Req r) throws Fail {
        User u = me(r, 1);
        if (u.emailCode == null || !u.emailCode.equals(r.s(3))
                || System.currentTimeMillis() - u.emailCodeTime >= CODE_VALID_MS) {
            throw new Fail(ClientErrorType.PasswordResetTimeExpired);
        }
        if (userByEmail(u.pendingEmail) != null && userByEmail(u.pendingEmail) != u) {
            throw new Fail(ClientErrorType.SignupDuplicateUser);
        }
        u.email = u.pendingEmail;
        u.pendingEmail = null;
        u.emailCode = null;
        return true;
    }

    private Object setUserData(Req r) throws Fail {
        User u = me(r, 1);
        JsonNode data;
        try {
            data = r.p("user_data") != null ? mapper.readTree(r.p("user_data")) : null;
        } catch (IOException e) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        if (data == null || data.path("id").asLong(-1) != u.id) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        u.firstName = SmartHeaterJsonMarshaller.readNodeString(data, "firstName");
        u.lastName = SmartHeaterJsonMarshaller.readNodeString(data, "lastName");
        u.phoneNo = SmartHeaterJsonMarshaller.readNodeString(data, "phoneNo");
        return loginData(u);
    }

    private UserAppData appData(User u, long userDeviceTypeId) {
        return u.appData.computeIfAbsent(userDeviceTypeId, id -> new UserAppData());
    }

    private boolean closeAccount(User u) {
        for (Home home : new ArrayList<>(homes.values())) {
            if (home.members.containsKey(u.id)) {
                leave(home, u.id);
            }
        }
        invites.values().removeIf(invite -> invite.inviterId == u.id);
        users.remove(u.id);
        return true;
    }

    private RemoteUserServiceClientLink link(User u, long linkId) throws Fail {
        for (RemoteUserServiceClientLink link : u.links) {
            if (link.getId() == linkId) {
                return link;
            }
        }
        throw new Fail(ClientErrorType.InvalidParam);
    }

    private String randomText(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- keys

    /** A DSA key pair as the app signs with (SHA1withDSA); the private key as hex PKCS#8. */
    private String newDsaPrivateKeyHex() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
            generator.initialize(1024, random);
            return DataEncoder.bytesToHex(generator.generateKeyPair().getPrivate().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's public key as hex X.509: EC for firmware of the new crypto schema, else RSA. */
    private String securePublicKey(Device device) {
        return DataEncoder.bytesToHex(secureKeyPair(device).getPublic().getEncoded());
    }

    /** The device's key pair for secure local control, made on first use. */
    private KeyPair secureKeyPair(Device device) {
        try {
            DeviceType type = DeviceType.getType(device.info.getType());
            if (EntityUtils.isFirmwareWithNewCryptoSchema(device.info.getFirmware(), type)) {
                if (device.secureEc == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                    generator.initialize(new ECGenParameterSpec("secp521r1"), random);
                    device.secureEc = generator.generateKeyPair();
                }
                return device.secureEc;
            }
            if (device.secureRsa == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024, random);
                device.secureRsa = generator.generateKeyPair();
            }
            return device.secureRsa;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- homes and members

    private boolean isMember(User u, Long groupId) {
        Home home = groupId != null ? homes.get(groupId) : null;
        return home != null && home.members.containsKey(u.id);
    }

    private Home home(User u, long groupId) throws Fail {
        Home home = homes.get(groupId);
        if (home == null || !home.members.containsKey(u.id)) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        return home;
    }

    private Home ownedHome(User u, long groupId) throws Fail {
        Home home = home(u, groupId);
        if (!home.isOwner(u.id)) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        return home;
    }

    private Home newHome(User owner, String name, Long homeType) {
        Home home = new Home();
        home.id = newId();
        home.name = name;
        home.homeType = homeType;
        home.timeZone = owner.timeZone;
        home.members.put(owner.id, true);
        homes.put(home.id, home);
        return home;
    }

    private void removeHome(Home home) {
        for (ZoneState zs : zonesOf(home)) {
            removeZone(zs);
        }
        devices.values().removeIf(device -> Long.valueOf(home.id).equals(device.info.getGroupId()));
        invites.values().removeIf(invite -> invite.groupId == home.id);
        homes.remove(home.id);
    }

    /** Takes the member out; a home left without an owner goes away with its zones and devices. */
    private void leave(Home home, long userId) {
        home.members.remove(userId);
        if (!home.members.containsValue(Boolean.TRUE)) {
            removeHome(home);
        }
    }

    private UserGroup groupView(Home home, User u) {
        UserGroup group = new UserGroup();
        group.setId(home.id);
        group.setGroupId(home.id);
        group.setGroupName(home.name);
        group.setUserIsOwner(home.isOwner(u.id));
        group.setUserId(u.id);
        group.setHouseTypeId(home.homeType);
        if (home.houseSize != null) {
            group.setHouseSize(home.houseSize);
        }
        group.setRegionId(home.regionId);
        group.setRegionName(home.regionName);
        group.setTimeZone(home.timeZone);
        group.setUserSelectedLocation(home.userSelectedLocation);
        long weekEnergy = 0;
        for (ZoneState zs : zonesOf(home)) {
            weekEnergy += weekEnergy(zs, home);
        }
        group.setWeekEnergy(weekEnergy);
        return group;
    }

    private Object homesInfo(Req r) throws Fail {
        User u = me(r, 3);
        if (r.p("timeZone") != null) {
            u.timeZone = r.p("timeZone");
        }
        HomesInfo info = new HomesInfo();
        info.setUserGroups(new ArrayList<>());
        info.setZones(new ArrayList<>());
        info.setDevices(new ArrayList<>());
        for (Home home : homes.values()) {
            if (home.members.containsKey(u.id)) {
                if (home.timeZone == null) {
                    home.timeZone = u.timeZone;
                }
                info.getUserGroups().add(groupView(home, u));
                for (ZoneState zs : zonesOf(home)) {
                    info.getZones().add(zoneView(zs, u));
                }
            }
        }
        for (Device device : devices.values()) {
            if (isMember(u, device.info.getGroupId()) && !device.awaitingReport) {
                info.getDevices().add(deviceView(device, u));
            }
        }
        Set<Long> integrations = new LinkedHashSet<>();
        for (RemoteUserServiceClientLink link : u.links) {
            if (link.getRemoteAPIClientId() != null) {
                integrations.add(link.getRemoteAPIClientId());
            }
        }
        if (u.googleHomeLinked) {
            integrations.add(IntegrationType.GoogleHome.getId());
        }
        info.setEnabledIntegrations(new ArrayList<>(integrations));
        return info;
    }

    private Object ownedGroupUsers(Req r) throws Fail {
        User u = me(r, 1);
        List<UserInGroup> out = new ArrayList<>();
        for (Home home : homes.values()) {
            if (home.isOwner(u.id)) {
                for (Map.Entry<Long, Boolean> member : home.members.entrySet()) {
                    User other = users.get(member.getKey());
                    if (other != null && other != u) {
                        out.add(new UserInGroup(other.id, other.email, other.firstName, other.lastName, home.id,
                                member.getValue()));
                    }
                }
            }
        }
        return out;
    }

    /** An owner takes a member out of the home, or a member leaves it. */
    private Object removeUserFromGroup(Req r) throws Fail {
        User u = me(r, 1);
        Home home = home(u, r.l(2));
        long userId = r.l(4);
        if ((userId != u.id && !home.isOwner(u.id)) || !home.members.containsKey(userId)) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        leave(home, userId);
        return true;
    }

    private List<Invite> validInvites() {
        long now = System.currentTimeMillis();
        invites.values().removeIf(invite -> invite.time + INVITATION_VALID_MS < now || !homes.containsKey(invite.groupId));
        return new ArrayList<>(invites.values());
    }

    private Invitation invitation(Invite invite) {
        User inviter = users.get(invite.inviterId);
        User invitee = userByEmail(invite.email);
        return new Invitation(INVITATION_VALID_MS, invite.groupId, invite.id, new Timestamp(invite.time), invite.email,
                inviter != null ? inviter.displayName() : null, invite.inviterId,
                invitee != null ? invitee.firstName : null, invitee != null ? invitee.lastName : null, invite.makeOwner);
    }

    private Object addInvitation(Req r) throws Fail {
        User u = user(r.jl("userId"));
        Home home = ownedHome(u, r.jl("groupId"));
        String email = r.json.path("email").asText(null);
        if (!isEmail(email)) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        User invitee = userByEmail(email);
        if (invitee != null && home.members.containsKey(invitee.id)) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        Invite invite = new Invite();
        invite.id = newId();
        invite.groupId = home.id;
        invite.email = email;
        invite.makeOwner = r.json.path("makeOwner").asBoolean(false);
        invite.inviterId = u.id;
        invite.time = System.currentTimeMillis();
        byte[] token = new byte[16];
        random.nextBytes(token);
        invite.token = mail(email, DataEncoder.bytesToHex(token).toLowerCase(Locale.ROOT));
        invites.put(invite.id, invite);
        return true;
    }

    private Invite inviteByToken(String token) throws Fail {
        for (Invite invite : validInvites()) {
            if (invite.token.equals(token)) {
                return invite;
            }
        }
        throw new Fail(ClientErrorType.InvalidParam);
    }

    private Invite invitedInvite(User u, long invitationId) throws Fail {
        validInvites();
        Invite invite = invites.get(invitationId);
        if (invite == null || !invite.email.equalsIgnoreCase(String.valueOf(u.email))) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        return invite;
    }

    private void join(User u, Invite invite) {
        Home home = homes.get(invite.groupId);
        home.members.merge(u.id, invite.makeOwner, (was, now) -> was || now);
        invites.remove(invite.id);
    }

    // ---------------------------------------------------------------- zones

    private ZoneState zone(User u, long zoneId) throws Fail {
        ZoneState zs = zones.get(zoneId);
        if (zs == null || !isMember(u, zs.zone.getGroupId())) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        return zs;
    }

    private List<ZoneState> zonesOf(Home home) {
        List<ZoneState> out = new ArrayList<>();
        for (ZoneState zs : zones.values()) {
            if (Long.valueOf(home.id).equals(zs.zone.getGroupId())) {
                out.add(zs);
            }
        }
        return out;
    }

    /** A zone with the four heating modes and the default schedules, following Home. */
    private ZoneState newZone(Home home, String name, Integer comfortTemp) {
        Zone zone = new Zone();
        zone.setId(newId());
        zone.setGroupId(home.id);
        zone.setName(name);
        ZoneState zs = new ZoneState(zone);
        for (DefaultHeatingModeType type : DefaultHeatingModeType.values()) {
            zs.modeTemps.put(type.getId(), type.getDefaultTemperature());
        }
        if (comfortTemp != null) {
            zs.modeTemps.put(DefaultHeatingModeType.Comfort.getId(), comfortTemp);
        }
        zones.put(zone.getId(), zs);
        Properties texts = new Properties();
        Schedule homeSchedule = newSchedule(zs, DefaultScheduleType.Home.buildSchedule(texts), ScheduleClock.homeWeek(),
                DefaultHeatingModeType.Comfort, true);
        newSchedule(zs, DefaultScheduleType.Office.buildSchedule(texts), ScheduleClock.officeWeek(),
                DefaultHeatingModeType.Reduced, true);
        newSchedule(zs, DefaultScheduleType.AntiFrost.buildSchedule(texts),
                ScheduleClock.constantWeek(DefaultHeatingModeType.Antifrost), DefaultHeatingModeType.Antifrost, true);
        newSchedule(zs, DefaultScheduleType.Off.buildSchedule(texts),
                ScheduleClock.constantWeek(DefaultHeatingModeType.Off), DefaultHeatingModeType.Off, true);
        zone.setScheduleId(homeSchedule.getId());
        return zs;
    }

    private void removeZone(ZoneState zs) {
        for (Schedule schedule : schedulesOf(zs.zone.getId())) {
            schedules.remove(schedule.getId());
            scheduleInfos.remove(schedule.getId());
        }
        for (Device device : devices.values()) {
            if (zs.zone.getId().equals(device.info.getZone())) {
                device.info.setZone(null);
            }
        }
        zones.remove(zs.zone.getId());
    }

    private static ZoneId timeZoneOf(Home home) {
        try {
            return home.timeZone != null ? ZoneId.of(home.timeZone) : ZoneId.systemDefault();
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * The zone as the user sees it now: the running schedule interval and its mode and target,
     * then away, manual control or a temperature override on top (reported as the schedule's target
     * with the time it was set), and the devices' temperature.
     */
    private Zone zoneView(ZoneState zs, User u) {
        Zone z = zs.zone;
        Home home = homes.get(z.getGroupId());
        z.setGroupName(home.name);
        z.setUserIsOwner(home.isOwner(u.id));
        ZonedDateTime now = ZonedDateTime.now(timeZoneOf(home));
        long nowMs = now.toInstant().toEpochMilli();
        Schedule schedule = z.getScheduleId() != null ? schedules.get(z.getScheduleId()) : null;
        ScheduleInfo info = schedule != null ? scheduleInfos.get(schedule.getId()) : null;
        ScheduleInterval current = info != null ? ScheduleClock.current(info.getPackedIntervals(), ScheduleClock.weekMinute(now)) : null;
        Long mode = current != null ? current.getMode() : null;
        Integer scheduleTarget = null;
        if (mode != null) {
            scheduleTarget = DefaultHeatingModeType.getScheduleTarget(schedule.getTargetComfort(), schedule.getTargetReduced(),
                    schedule.getTargetAF(), mode);
            if (scheduleTarget == null) {
                scheduleTarget = current.getTargetTemperature() != null ? current.getTargetTemperature() : zs.modeTemps.get(mode);
            }
        }
        DefaultHeatingModeType modeType = mode != null ? DefaultHeatingModeType.getById(mode) : null;
        ZonedDateTime end = current != null ? ScheduleClock.endOf(current, now) : null;
        z.setScheduleName(schedule != null ? schedule.getName() : null);
        z.setScheduleUpdateTime(schedule != null ? schedule.getUpdateTimeStamp() : null);
        z.setHeatingModeScheduleId(schedule != null ? schedule.getId() : null);
        z.setScheduledHeatingMode(mode);
        z.setScheduleTargetTemperature(scheduleTarget);
        z.setHeatingModeName(modeType != null ? modeType.name() : null);
        z.setToWeekDay(end != null ? end.getDayOfWeek().getValue() : null);
        z.setToHour(end != null ? end.getHour() : null);
        z.setToMinute(end != null ? end.getMinute() : null);
        if (zs.overrideTemp != null && zs.overrideTill <= nowMs) {
            zs.overrideTemp = null;
        }
        // a kept period decides while it is there (the app sends away=0 for one that starts later)
        boolean awayNow = (z.isAway() || z.getAwayFrom() != null || z.getAwayTill() != null)
                && (z.getAwayFrom() == null || z.getAwayFrom().getTime() <= nowMs)
                && (z.getAwayTill() == null || nowMs < z.getAwayTill().getTime());
        z.setAway(awayNow);
        if (awayNow) {
            z.setTargetTemperature(z.getAwayTemperature());
            z.setCurrentHeatingMode(DefaultHeatingModeType.Antifrost.getId());
        } else if (z.isManualSchedule()) {
            z.setTargetTemperature(z.getManualTemperature());
            z.setCurrentHeatingMode(null);
        } else if (zs.overrideTemp != null) {
            z.setTargetTemperature(zs.overrideTemp);
            z.setCurrentHeatingMode(mode);
        } else {
            z.setTargetTemperature(scheduleTarget);
            z.setCurrentHeatingMode(mode);
        }
        if (!awayNow && (z.isManualSchedule() || zs.overrideTemp != null)) {
            // the target in force and when it was set, as the app hands it to BLE-only heaters
            z.setScheduleTargetTemperature(z.getTargetTemperature());
            z.setScheduleUpdateTime(new Timestamp(zs.targetSetAt));
        }
        z.setHeatingModeTill(zs.overrideTemp != null ? new Timestamp(zs.overrideTill)
                : end != null ? Timestamp.from(end.toInstant()) : null);
        int sum = 0;
        int count = 0;
        for (Device device : devices.values()) {
            if (z.getId().equals(device.info.getZone()) && device.info.getCurrentTemperature() != null) {
                sum += device.info.getCurrentTemperature();
                count++;
            }
        }
        z.setCurrentTemperature(count > 0 ? sum / count : null);
        z.setWeekEnergy(weekEnergy(zs, home));
        z.setDayEnergy(zs.dayEnergy.getOrDefault((int) now.toLocalDate().toEpochDay(), 0L));
        return z;
    }

    private long weekEnergy(ZoneState zs, Home home) {
        LocalDate today = LocalDate.now(timeZoneOf(home));
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        long sum = 0;
        for (LocalDate day = monday; !day.isAfter(today); day = day.plusDays(1)) {
            sum += zs.dayEnergy.getOrDefault((int) day.toEpochDay(), 0L);
        }
        return sum;
    }

    private List<HeatingMode> heatingModes(ZoneState zs, User u) {
        Home home = homes.get(zs.zone.getGroupId());
        Zone z = zoneView(zs, u);
        List<HeatingMode> out = new ArrayList<>();
        for (DefaultHeatingModeType type : DefaultHeatingModeType.values()) {
            HeatingMode mode = new HeatingMode();
            mode.setId(type.getId());
            mode.setGroupId(home.id);
            mode.setGroupName(home.name);
            mode.setUserIsOwner(home.isOwner(u.id));
            mode.setName(type.name());
            mode.setColor(type.getColor());
            mode.setTargetTemperature(zs.modeTemps.get(type.getId()));
            mode.setInUse(Long.valueOf(type.getId()).equals(z.getScheduledHeatingMode()));
            out.add(mode);
        }
        return out;
    }

    /**
     * The zone's energy per day (UTC) over the week or month (granularity 1) that lies the given
     * number of periods back, as the app asks for it.
     */
    private EnergyInfo energy(List<ZoneState> of, int granularity, int periodOffset) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate from;
        LocalDate to;
        if (granularity == 1) {
            from = today.withDayOfMonth(1).minusMonths(periodOffset);
            to = from.plusMonths(1);
        } else {
            from = today.with(DayOfWeek.MONDAY).minusWeeks(periodOffset);
            to = from.plusDays(7);
        }
        long now = System.currentTimeMillis();
        List<EnergyPoint> points = new ArrayList<>();
        for (LocalDate day = from; day.isBefore(to); day = day.plusDays(1)) {
            int epochDay = (int) day.toEpochDay();
            long energy = 0;
            for (ZoneState zs : of) {
                energy += zs.dayEnergy.getOrDefault(epochDay, 0L);
            }
            long validTill = day.isBefore(today) ? now + 24L * 60L * 60L * 1000L : now + 5L * 60L * 1000L;
            points.add(new EnergyPoint(energy, null, null, epochDay, validTill));
        }
        EnergyInfo info = new EnergyInfo();
        info.setPoints(points);
        info.setYear(from.getYear());
        info.setMonth(from.getMonthValue());
        info.setWeekNr(from.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
        info.setFirstPointWeekDay(from.getDayOfWeek().getValue());
        info.setMetData(false);
        return info;
    }

    /**
     * The known regions of the same country, then the region found from the position sent (made on
     * first ask and kept), last, where the app reads an automatic region.
     */
    private Object regionsFor(Req r) throws Fail {
        User u = me(r, 2);
        Long groupId = r.pl("groupId");
        if (groupId != null) {
            home(u, groupId);
        }
        Double lat = r.pd("lat");
        Double lon = r.pd("lon");
        String country = r.p("country");
        List<Region> out = new ArrayList<>();
        Region auto = null;
        if (lat != null && lon != null) {
            double latR = Math.round(lat * 10.0) / 10.0;
            double lonR = Math.round(lon * 10.0) / 10.0;
            for (Region region : regions.values()) {
                if (region.lat() == latR && region.lon() == lonR && java.util.Objects.equals(region.country(), country)) {
                    auto = region;
                }
            }
            if (auto == null) {
                String name = (country != null ? country + " " : "") + String.format(Locale.ROOT, "%.1f, %.1f", latR, lonR);
                auto = new Region(newId(), name, country, latR, lonR, false);
                regions.put(auto.id(), auto);
            }
        }
        for (Region region : regions.values()) {
            if (region != auto && (country == null || country.equals(region.country()))) {
                out.add(region);
            }
        }
        if (auto != null) {
            out.add(new Region(auto.id(), auto.name(), auto.country(), auto.lat(), auto.lon(), true));
        }
        return out;
    }

    // ---------------------------------------------------------------- schedules

    private Schedule schedule(User u, long scheduleId) throws Fail {
        Schedule schedule = schedules.get(scheduleId);
        if (schedule == null) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        if (schedule.getZoneId() != null) {
            zone(u, schedule.getZoneId());
        } else {
            home(u, schedule.getGroupId()); // a plug's schedule
        }
        return schedule;
    }

    private List<Schedule> schedulesOf(long zoneId) {
        List<Schedule> out = new ArrayList<>();
        for (Schedule schedule : schedules.values()) {
            if (Long.valueOf(zoneId).equals(schedule.getZoneId())) {
                out.add(schedule);
            }
        }
        return out;
    }

    private Schedule newSchedule(ZoneState zs, Schedule schedule, List<ScheduleInterval> packed,
                                 DefaultHeatingModeType defaultMode, boolean isDefault) {
        schedule.setId(newId());
        schedule.setZoneId(zs.zone.getId());
        schedule.setGroupId(zs.zone.getGroupId());
        schedule.setIsDefault(isDefault);
        schedule.setManual(false);
        schedule.setTargetComfort(zs.modeTemps.get(DefaultHeatingModeType.Comfort.getId()));
        schedule.setTargetReduced(zs.modeTemps.get(DefaultHeatingModeType.Reduced.getId()));
        schedule.setTargetAF(zs.modeTemps.get(DefaultHeatingModeType.Antifrost.getId()));
        schedule.setDefaultTemperature(zs.modeTemps.get(defaultMode.getId()));
        schedule.setUpdateTimeStamp(new Timestamp(System.currentTimeMillis()));
        schedules.put(schedule.getId(), schedule);
        scheduleInfos.put(schedule.getId(), new ScheduleInfo(packed, new ArrayList<>()));
        return schedule;
    }

    private Schedule scheduleView(Schedule schedule, User u) {
        Home home = homes.get(schedule.getGroupId());
        schedule.setGroupName(home.name);
        schedule.setUserIsOwner(home.isOwner(u.id));
        ZoneState zs = zones.get(schedule.getZoneId());
        schedule.setInUse(zs != null && schedule.getId().equals(zs.zone.getScheduleId()) && !zs.zone.isManualSchedule());
        List<ScheduleInterval> packed = scheduleInfos.get(schedule.getId()).getPackedIntervals();
        schedule.setIntervalsCount((long) packed.size());
        return schedule;
    }

    private static boolean setScheduleTarget(Schedule schedule, long modeId, int temp) {
        if (modeId == DefaultHeatingModeType.Comfort.getId()) {
            schedule.setTargetComfort(temp);
        } else if (modeId == DefaultHeatingModeType.Reduced.getId()) {
            schedule.setTargetReduced(temp);
        } else if (modeId == DefaultHeatingModeType.Antifrost.getId()) {
            schedule.setTargetAF(temp);
        } else {
            return false;
        }
        return true;
    }

    private Object setScheduleName(Req r, String extension, String description, int loginIndex) throws Fail {
        Schedule schedule = schedule(me(r, loginIndex), r.l(2));
        if (r.s(4).isEmpty() || extension.isEmpty()) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        schedule.setName(r.s(4));
        schedule.setCode(extension);
        schedule.setDescription(description);
        if (schedule.getZoneId() == null) {
            schedule.setIsDefault(false); // a plug's schedule, now made by its user
        }
        return true;
    }

    private Object setScheduleInfo(Req r) throws Fail {
        Schedule schedule = schedule(me(r, 5), r.l(4));
        ScheduleInfo info;
        try {
            info = mapper.treeToValue(mapper.readTree(String.valueOf(r.p("scheduleInfo"))), ScheduleInfo.class);
        } catch (IOException | RuntimeException e) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        if (info == null) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        List<ScheduleInterval> packed = info.getPackedIntervals() != null ? info.getPackedIntervals() : new ArrayList<>();
        for (ScheduleInterval interval : packed) {
            interval.setFromTime(ScheduleInterval.getIntervalTime(interval.getFromWeekDay(), interval.getFromHour(), interval.getFromMinute()));
            interval.setToTime(ScheduleInterval.getIntervalTime(interval.getToWeekDay(), interval.getToHour(), interval.getToMinute()));
        }
        info.setPackedIntervals(packed);
        if (info.getUserIntervals() == null) {
            info.setUserIntervals(new ArrayList<>());
        }
        scheduleInfos.put(schedule.getId(), info);
        schedule.setUpdateTimeStamp(new Timestamp(System.currentTimeMillis()));
        return true;
    }

    /** Zones that ran the schedule go back to their first default schedule. */
    private void removeSchedule(Schedule schedule) {
        schedules.remove(schedule.getId());
        scheduleInfos.remove(schedule.getId());
        ZoneState zs = zones.get(schedule.getZoneId());
        if (zs != null && schedule.getId().equals(zs.zone.getScheduleId())) {
            Long fallback = null;
            for (Schedule other : schedulesOf(zs.zone.getId())) {
                if (fallback == null && Boolean.TRUE.equals(other.getIsDefault())) {
                    fallback = other.getId();
                }
            }
            zs.zone.setScheduleId(fallback);
        }
    }

    // ---------------------------------------------------------------- devices

    private Device device(User u, long deviceId) throws Fail {
        Device device = devices.get(deviceId);
        if (device == null || !isMember(u, device.info.getGroupId())) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        return device;
    }

    private Device newDevice(long id, Home home, String name) {
        HeaterInfo info = new HeaterInfo();
        info.setId(id);
        info.setGroupId(home.id);
        info.setName(name);
        info.setRegisterTime(new Timestamp(System.currentTimeMillis()));
        Device device = new Device(info);
        device.privateKeyHex = newDsaPrivateKeyHex();
        devices.put(id, device);
        nextId = Math.max(nextId, id + 1);
        return device;
    }

    private HeaterInfo deviceView(Device device, User u) {
        HeaterInfo info = device.info;
        Home home = homes.get(info.getGroupId());
        info.setGroupName(home.name);
        info.setUserIsOwner(home.isOwner(u.id));
        ZoneState zs = info.getZone() != null ? zones.get(info.getZone()) : null;
        info.setZoneName(zs != null ? zs.zone.getName() : null);
        if (DeviceType.isPlug(info.getType()) && info.getPlugScheduleId() == null) {
            // a plug runs by its own schedule (no zone): off all week until one is made for it
            Schedule plugSchedule = DefaultScheduleType.Off.buildSchedule(new Properties());
            plugSchedule.setId(newId());
            plugSchedule.setGroupId(home.id);
            plugSchedule.setIsDefault(true);
            plugSchedule.setUpdateTimeStamp(new Timestamp(System.currentTimeMillis()));
            schedules.put(plugSchedule.getId(), plugSchedule);
            scheduleInfos.put(plugSchedule.getId(), new ScheduleInfo(ScheduleClock.constantWeek(DefaultHeatingModeType.Off), new ArrayList<>()));
            info.setPlugScheduleId(plugSchedule.getId());
        }
        Schedule schedule = info.getPlugScheduleId() != null ? schedules.get(info.getPlugScheduleId())
                : zs != null && zs.zone.getScheduleId() != null ? schedules.get(zs.zone.getScheduleId()) : null;
        info.setScheduleName(schedule != null ? schedule.getName() : null);
        return info;
    }

    /** The device is named by the id it carries (the path's first id); another user's is refused. */
    private Object registerDevice(Req r) throws Fail {
        User u = me(r, 6);
        Home home = home(u, r.l(5));
        long internalId = r.l(2);
        if (r.s(3).isEmpty()) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        Device device = null;
        for (Device candidate : devices.values()) {
            if (Long.valueOf(internalId).equals(candidate.info.getMacId())) {
                device = candidate;
            }
        }
        if (device != null && !isMember(u, device.info.getGroupId())) {
            throw new Fail(ClientErrorType.HeaterIsAlreadyRegisterToTheOtherUser);
        }
        if (device == null) {
            device = newDevice(newId(), home, r.s(3));
            device.info.setMacId(internalId);
            device.awaitingReport = true;
        } else {
            device.privateKeyHex = newDsaPrivateKeyHex();
        }
        device.info.setName(r.s(3));
        device.info.setGroupId(home.id);
        device.info.setLocalPassword(r.p("localPassword"));
        return new HeaterLoginData(device.info.getId(), device.privateKeyHex);
    }

    /** Quick add: the registration token names the device; asking again with it gives the same one. */
    private Object preRegisterDevice(Req r) throws Fail {
        User u = me(r, 7);
        Home home = home(u, r.l(5));
        String token = r.s(2);
        if (token.isEmpty() || r.s(6).isEmpty()) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        for (Device device : devices.values()) {
            if (token.equals(device.registrationToken)) {
                if (!isMember(u, device.info.getGroupId())) {
                    throw new Fail(ClientErrorType.HeaterIsAlreadyRegisterToTheOtherUser);
                }
                return new HeaterLoginData(device.info.getId(), device.privateKeyHex);
            }
        }
        Device device = newDevice(newId(), home, r.s(3));
        device.registrationToken = token;
        device.info.setLocalPassword(r.s(6));
        device.awaitingReport = true;
        return new HeaterLoginData(device.info.getId(), device.privateKeyHex);
    }

    private <T> T readParams(Req r, Class<T> type) throws Fail {
        try {
            T value = mapper.readValue(String.valueOf(r.p("params")), type);
            if (value == null) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            return value;
        } catch (IOException e) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
    }

    /** A device known before sale: one that no home holds yet (if asked for), or one of the user's own. */
    private Device preregistered(User u, long deviceId, boolean unsoldToo) throws Fail {
        Device device = unsoldToo ? unsold.get(deviceId) : null;
        device = device != null ? device : device(u, deviceId);
        if (device.factoryKey == null) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        return device;
    }

    /** The Wi-Fi part of a command: the network's number in the device's list and each password encoding (hex). */
    private static String wifiParams(int ssidNo, List<byte[]> passwords) {
        StringBuilder params = new StringBuilder("&sid=").append(ssidNo);
        for (int i = 0; passwords != null && i < passwords.size(); i++) {
            params.append("&p").append(i).append('=').append(DataEncoder.bytesToHex(passwords.get(i)));
        }
        return params.toString();
    }

    /** The command to pass on to the device, in the text form its other commands take, signed with its factory key. */
    private GetDevicePreregisteredCommandResponse command(Device device, String command, String params) {
        GetDevicePreregisteredCommandResponse response = new GetDevicePreregisteredCommandResponse();
        response.setCommand(signedCommand(device, command, params));
        return response;
    }

    /**
     * command=NAME&id=ID&time=MS + params, closed by &auth= and the HMAC-SHA256 (hex) of all before
     * it with the key the device shares with the service: only that device takes it.
     */
    private byte[] signedCommand(Device device, String command, String params) {
        String text = "command=" + command + "&id=" + device.info.getId() + "&time=" + System.currentTimeMillis() + params;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(device.factoryKey, "HmacSHA256"));
            String auth = DataEncoder.bytesToHex(mac.doFinal(text.getBytes(StandardCharsets.US_ASCII)));
            return (text + "&auth=" + auth).getBytes(StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device known to the service before sale joins the user's home and gets a new password;
     * the answer carries the signed command that registers the device and joins it to the network.
     */
    private Object registerPreregistered(Req r) throws Fail {
        User u = me(r, 2);
        RegisterDevicePreregisteredRequest request = readParams(r, RegisterDevicePreregisteredRequest.class);
        Home home = home(u, request.getGroupId());
        Device device = devices.get(request.getDeviceId());
        if (device != null && !isMember(u, device.info.getGroupId())) {
            throw new Fail(ClientErrorType.HeaterIsAlreadyRegisterToTheOtherUser);
        }
        if (device == null) {
            device = unsold.remove(request.getDeviceId());
            if (device == null) {
                throw new Fail(ClientErrorType.InvalidParam);
            }
            device.info.setRegisterTime(new Timestamp(System.currentTimeMillis()));
            devices.put(device.info.getId(), device);
        }
        if (device.factoryKey == null) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        HeaterInfo info = device.info;
        if (request.getName() != null) {
            info.setName(request.getName());
        }
        info.setGroupId(home.id);
        device.awaitingReport = true;
        info.setType(request.getDeviceTypeId());
        info.setEnvNo(request.getEnvNo());
        info.setLocalPassword(randomText(16));
        RegisterDevicePreregisteredResponse response = new RegisterDevicePreregisteredResponse();
        response.setCommand(signedCommand(device, "reg", "&type=" + request.getDeviceTypeId() + "&env=" + request.getEnvNo()
                + wifiParams(request.getSsidNo(), request.getWifiPasses()) + "&newPassword=" + info.getLocalPassword()));
        response.setPass(info.getLocalPassword());
        return response;
    }

    /**
     * A state the app read over BLE. While the device was below its target since the last state,
     * it is counted as heating at its rated power, into its zone's energy of that day.
     */
    private Object setBleState(Req r) throws Fail {
        Device device = device(me(r, 3), r.l(2));
        HeaterInfo info = device.info;
        Long time = r.pl("time");
        Long temperature = r.pl("temperature");
        Long target = r.pl("target");
        if (time == null || target == null) {
            throw new Fail(ClientErrorType.InvalidParam);
        }
        ZoneState zs = info.getZone() != null ? zones.get(info.getZone()) : null;
        if (device.lastStateTime != null && time > device.lastStateTime && zs != null && info.getRatedPower() != null
                && info.getCurrentTemperature() != null && info.getTargetTemperature() > info.getCurrentTemperature()) {
            long wattHours = info.getRatedPower() * (time - device.lastStateTime) / 3_600_000L;
            int epochDay = (int) Math.floorDiv(time, 86_400_000L);
            zs.dayEnergy.merge(epochDay, wattHours, Long::sum);
        }
        device.lastStateTime = time;
        info.setCurrentTemperature(temperature != null ? temperature.intValue() : null);
        info.setTargetTemperature(target.intValue());
        if (r.p("fw") != null) {
            info.setFirmware(r.p("fw"));
        }
        info.setLastSeen(new Timestamp(time));
        return true;
    }

    private List<Firmware> firmwaresFor(Device device) {
        List<Firmware> out = new ArrayList<>();
        for (Firmware firmware : firmwares.values()) {
            if (!Boolean.FALSE.equals(firmware.getAvailable())
                    && (firmware.getDeviceType() == null || firmware.getDeviceType() == device.info.getType())
                    && fitsHardware(firmware, device)) {
                out.add(firmware);
            }
        }
        return out;
    }

    /**
     * A zone's heater settings changed: the time its devices last took their settings over BLE no
     * longer holds (nor does a later report of settings written before now), so that the app
     * writes the new settings to them.
     */
    private void bleSettingsChanged(long zoneId) {
        for (Device device : devices.values()) {
            if (Long.valueOf(zoneId).equals(device.info.getZone())) {
                device.info.setBleSettingsTime(null);
                bleSettingsChangedAt.put(device.info.getId(), System.currentTimeMillis());
            }
        }
    }

    /** An image built for one hardware version is offered only to devices of that version. */
    private static boolean fitsHardware(Firmware firmware, Device device) {
        return firmware.getHardwareVersion() == null || firmware.getHardwareVersion().equals(device.info.getHardware());
    }

    private Firmware firmwareFor(Device device, long firmwareId) throws Fail {
        for (Firmware firmware : firmwaresFor(device)) {
            if (firmware.getId() == firmwareId) {
                return firmware;
            }
        }
        throw new Fail(ClientErrorType.InvalidParam);
    }

    /** A listing leaves the image itself out. */
    private static Firmware listed(Firmware firmware) {
        Firmware copy = new Firmware();
        copy.setId(firmware.getId());
        copy.setVersion(firmware.getVersion());
        copy.setHardwareVersion(firmware.getHardwareVersion());
        copy.setHash(firmware.getHash());
        copy.setSha512(firmware.getSha512());
        copy.setSignature(firmware.getSignature());
        copy.setAvailable(firmware.getAvailable());
        copy.setCreateTimeStamp(firmware.getCreateTimeStamp());
        copy.setType(firmware.getType());
        copy.setDeviceType(firmware.getDeviceType());
        return copy;
    }

    // ---------------------------------------------------------------- pages

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The stand-in's sign-in page for a remote login: the account name typed in goes to the
     * callback the app catches (Apple posts it, the others get it).
     */
    private static String oauthPage(Map<String, String> params) {
        String type = params.getOrDefault("type", "");
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">")
                .append("<title>Sign in</title></head><body><h3>Sign in with ").append(html(type))
                .append(" (cloud stand-in on this machine)</h3><form method=\"")
                .append(RemoteLoginType.Apple.getOauthName().equals(type) ? "POST" : "GET")
                .append("\" action=\"rest/users/").append(html(type)).append("\">")
                .append("<input name=\"account\" placeholder=\"account\" required>");
        for (String key : new String[]{"termsAcceptTime", "timeZone", "localeName", "app"}) {
            if (params.containsKey(key)) {
                sb.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                        .append(html(params.get(key))).append("\">");
            }
        }
        return sb.append("<button type=\"submit\">Continue</button></form></body></html>").toString();
    }

    private static String termsPage() {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Terms</title>"
                + "</head><body><h3>Terms</h3><p>This is the cloud stand-in on this machine, for runs and tests. "
                + "It keeps everything in memory and forgets it when it stops.</p></body></html>";
    }
}
