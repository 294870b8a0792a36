package com.ralnerix.stubs.wifiheater;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smart.heater.utils.FirmwareUtils;
import com.ralnerix.smart.heater.utils.Keys;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.stubs.cloud.CloudStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.IESParameterSpec;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for one Wi-Fi heater or plug, for runs and tests on this machine; the device itself is
 * not rebuilt. Written from the app's callers (AdaxHttpDeviceConnector, DirectHttpConnectionProcessor,
 * AdaxUdpDeviceConnector, scan/ESPTouchScanner with stubs/esptouch), it answers from what it was sent
 * and holds: its internal id, type, firmware and hardware versions, password, target and current
 * temperature and running slot (user_bin), and once joined its cloud id and key.
 * <ul>
 * <li>HTTP ({@link #serveHttp}): /client?command=info, stat, start_leds_blink, stop_leds_blink,
 * refresh_data, reboot, set_temp, set_password, save_key_and_finish, qj and /upgrade?command=start,
 * data, reset. Every command but info is checked as the app signs it for this type and firmware
 * (none, sign=password, or time + Authorization: Basic base64(SHA-1 of the URL's values in order,
 * the body's key and the password)); a wrong one answers InvalidSignature. Answers are the app's
 * [{"errorTypeId":0}, result] envelope, info a bare descriptor object.</li>
 * <li>UDP on port 25698 ({@link #serveUdp}): the app's encrypted frames (RSA, or ECIES for the
 * new crypto schema) with the key pair the cloud stand-in hands out for the device
 * (secure_pubkey), answered with the signed reply.</li>
 * <li>SmartConfig ({@link #answerSmartConfig}): takes the Wi-Fi name and password from the ESP-Touch
 * replacement's datagrams and, once one of its {@link #networks} takes that password, answers with
 * its BSSID and the IPv4 address its HTTP serves on.</li>
 * </ul>
 * Once it has its cloud id (save_key_and_finish, or qj with a network's right password) it reports
 * itself and the network it joined to the cloud stand-in in this process ({@link CloudStandIn#reportDevice}); a firmware upgrade the app asked the cloud for
 * is fetched by {@link #pullFirmware}. Loopback addresses only.
 * <p>
 * Run: {@code java -cp ... com.ralnerix.stubs.wifiheater.WifiHeaterStandIn [host] [httpPort] [typeId] [ssid password]}
 * (defaults 127.0.0.4, the address runs and tests give the app for a device's hotspot, port 80 and
 * 0 = heater; the network it sees, none by default), which also starts the cloud stand-in it reports to in the same process.
 */
public final class WifiHeaterStandIn {

    public static final int UDP_PORT = 25698;
    public static final int SMART_CONFIG_PORT = 47001;
    public static final String FACTORY_PASSWORD = "magicpass123";
    private static final int SIGNATURE_AREA = Keys.DEVICE_SIGNATURE_MAX_SIZE;
    private static final int FRAME_HEADER = 13;
    private static final Provider BC = new BouncyCastleProvider();

    /** Wi-Fi networks the device sees, with the password each one takes. */
    public final Map<String, String> networks = new LinkedHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private final long internalId;
    private final DeviceType type;
    private final byte[] bssid;
    private String firmware;
    private String hardware;
    private String password;
    private String userBin = "user1.bin";
    private int target = 2000;
    private int current = 2150;
    private boolean blinking;
    private Long cloudId;
    private String keyText;
    private String ssid;
    private String psk;
    private Integer upgradeSlot;
    private byte[] upgradeDigest;
    private byte[] upgradeImage;

    private HttpServer http;
    private String httpHost;
    private String address;
    private DatagramSocket udp;
    private DatagramSocket smartConfig;

    public WifiHeaterStandIn(DeviceType type, long internalId, String firmware, String hardware, String password) {
        this.type = type;
        this.internalId = internalId;
        this.firmware = firmware;
        this.hardware = hardware;
        this.password = password;
        bssid = ByteBuffer.allocate(8).putLong(internalId).array();
        bssid[2] = 0x02; // a locally administered MAC from the internal id
    }

    // ---------------------------------------------------------------- start, stop

    /**
     * Serves HTTP on host:port (port 0 picks a free one) and gives the address the app calls it on:
     * host:port, or the bare host on port 80.
     */
    public synchronized String serveHttp(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        http.createContext("/", this::handleHttp);
        http.start();
        httpHost = host;
        int bound = http.getAddress().getPort();
        address = bound == 80 ? host : host + ":" + bound;
        return address;
    }

    /** Answers the app's UDP frames on host:25698; the device's address is then the bare host. */
    public synchronized void serveUdp(String host) throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), UDP_PORT));
        address = host;
        listen(udp, this::handleUdp);
    }

    /** Answers the ESP-Touch replacement's datagrams on host:47001 (HTTP must be served first). */
    public synchronized void answerSmartConfig(String host) throws IOException {
        smartConfig = new DatagramSocket(null);
        smartConfig.setReuseAddress(true);
        smartConfig.bind(new InetSocketAddress(InetAddress.getByName(host), SMART_CONFIG_PORT));
        listen(smartConfig, this::handleSmartConfig);
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (udp != null) {
            udp.close();
        }
        if (smartConfig != null) {
            smartConfig.close();
        }
    }

    // ---------------------------------------------------------------- what it holds

    public synchronized long getInternalId() {
        return internalId;
    }

    /** Its BSSID as the app reads it, e.g. 02:00:00:00:30:39. */
    public String getBssid() {
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < 8; i++) {
            sb.append(i > 2 ? ":" : "").append(String.format("%02x", bssid[i] & 0xff));
        }
        return sb.toString();
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized int getTarget() {
        return target;
    }

    public synchronized void setCurrent(int current) {
        this.current = current;
    }

    public synchronized String getFirmware() {
        return firmware;
    }

    public synchronized String getUserBin() {
        return userBin;
    }

    public synchronized boolean isBlinking() {
        return blinking;
    }

    public synchronized Long getCloudId() {
        return cloudId;
    }

    public synchronized String getKeyText() {
        return keyText;
    }

    /** The Wi-Fi network it was told to join (qj or SmartConfig); it joins one of its networks with its password. */
    public synchronized String getSsid() {
        return ssid;
    }

    public synchronized String getPsk() {
        return psk;
    }

    /**
     * Takes a cloud id and key as save_key_and_finish does, e.g. for a device registered before,
     * and reports itself to the cloud stand-in.
     */
    public synchronized void joinCloud(long cloudId, String keyText) {
        this.cloudId = cloudId;
        this.keyText = keyText;
        report();
    }

    /**
     * Fetches the firmware the app asked the cloud to have it pull and runs it from its other
     * slot, then reports its new version. False when nothing is waiting.
     */
    public synchronized boolean pullFirmware() {
        Firmware firmware = cloudId != null ? CloudStandIn.pendingFirmware(cloudId) : null;
        if (firmware == null || firmware.getData() == null) {
            return false;
        }
        install(firmware.getData(), firstSlot() ? 2 : 1);
        return true;
    }

    private boolean firstSlot() {
        return "user1.bin".equals(userBin);
    }

    private void install(byte[] image, int slot) {
        FirmwareUtils.Version version = FirmwareUtils.parseFirmwareAndHardwareVersionsFromBinary(image);
        if (!version.parsedFirmwareVersionString().isEmpty()) {
            firmware = version.parsedFirmwareVersionString();
            hardware = version.parsedHardwareVersionString();
        }
        userBin = "user" + slot + ".bin";
        report();
    }

    private void report() {
        if (cloudId != null && CloudStandIn.getBaseUrl() != null) {
            CloudStandIn.reportDevice(cloudId, address, type.getId(), internalId, firmware, hardware, ssid);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handleHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            List<String[]> params = new ArrayList<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query != null ? query.split("&") : new String[0]) {
                int eq = pair.indexOf('=');
                params.add(eq < 0 ? new String[]{pair, ""} : new String[]{pair.substring(0, eq), pair.substring(eq + 1)});
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String answer;
            synchronized (this) {
                answer = answer(path, params, body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static String raw(List<String[]> params, String name) {
        for (String[] param : params) {
            if (param[0].equals(name)) {
                return param[1];
            }
        }
        return null;
    }

    private static String decoded(List<String[]> params, String name) {
        String value = raw(params, name);
        return value != null ? URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8) : null;
    }

    private String answer(String path, List<String[]> params, byte[] body, String authorization) {
        String command = String.valueOf(raw(params, "command"));
        if (path.equals("/client") && command.equals("info")) {
            return info();
        }
        // the POST body of save_key_and_finish and qj is key=<key text>, not encoded
        String bodyText = new String(body, StandardCharsets.ISO_8859_1);
        String key = path.equals("/client") && bodyText.startsWith("key=") ? bodyText.substring(4) : null;
        if (!authorized(params, key, authorization)) {
            return error(ClientErrorType.InvalidSignature);
        }
        if (path.equals("/upgrade")) {
            return upgrade(command, params, body);
        }
        switch (command) {
            case "stat":
                ObjectNode status = mapper.createObjectNode();
                status.put("currTemp", current).put("targTemp", target).put("energ", 0).put("pow", blinking ? 0 : 100);
                return ok(status);
            case "start_leds_blink":
                blinking = true;
                return ok(true);
            case "stop_leds_blink":
                blinking = false;
                return ok(true);
            case "refresh_data":
                report(); // it sends its state to the cloud now
                return ok(true);
            case "reboot":
                return ok(true);
            case "set_temp":
                target = Integer.parseInt(decoded(params, "value"));
                return ok(true);
            case "set_password":
                password = decoded(params, "value");
                return ok(true);
            case "save_key_and_finish":
            case "qj":
                if (key == null || raw(params, "id") == null) {
                    return error(ClientErrorType.InvalidParam);
                }
                if (command.equals("qj")) {
                    ssid = decoded(params, "ssid");
                    psk = decoded(params, "psk");
                    if (!psk.equals(networks.get(ssid))) {
                        return ok(true); // it takes the command, but the network refuses it: off it and unreported
                    }
                    password = decoded(params, "newPassword");
                }
                // the key text ends with a \0, as the app formats it for the device
                joinCloud(Long.parseLong(raw(params, "id")), key.endsWith("\0") ? key.substring(0, key.length() - 1) : key);
                return ok(true);
            default:
                return error(ClientErrorType.InvalidParam);
        }
    }

    private String upgrade(String command, List<String[]> params, byte[] body) {
        switch (command) {
            case "start":
                int slot = Integer.parseInt(decoded(params, "value"));
                if (slot != (firstSlot() ? 2 : 1)) {
                    return error(ClientErrorType.InvalidParam); // it can't overwrite the slot it runs
                }
                upgradeSlot = slot;
                upgradeDigest = Base64.getMimeDecoder().decode(decoded(params, "signature"));
                upgradeImage = null;
                return ok(true);
            case "data":
                if (upgradeSlot == null || !Arrays.equals(upgradeDigest, Keys.getSha1(body))) {
                    return error(ClientErrorType.InvalidParam);
                }
                upgradeImage = body;
                return ok(true);
            case "reset":
                if (upgradeImage == null || AdaxDeviceUtils.crcMODBUS16FastBlock(upgradeImage) != Long.parseLong(decoded(params, "value"))) {
                    return error(ClientErrorType.InvalidParam);
                }
                install(upgradeImage, upgradeSlot);
                upgradeSlot = null;
                upgradeImage = null;
                return ok(true);
            default:
                return error(ClientErrorType.InvalidParam);
        }
    }

    /** The check that matches how the app signs commands for this type and firmware. */
    private boolean authorized(List<String[]> params, String key, String authorization) {
        if (AdaxDeviceUtils.isFirmwareWithCommandSigning(firmware, type)) {
            StringBuilder signed = new StringBuilder();
            for (String[] param : params) {
                if (!param[0].equals("sign")) {
                    signed.append(param[1]);
                }
            }
            signed.append(key != null ? key : "").append(password);
            String expected = "Basic " + Base64.getEncoder().encodeToString(sha1(signed.toString()));
            return expected.equals(authorization);
        }
        if (AdaxDeviceUtils.isFirmwareWithPasswordInCommands(firmware, type)) {
            return password.equals(decoded(params, "sign"));
        }
        return true;
    }

    private static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String info() {
        ObjectNode root = mapper.createObjectNode();
        root.putObject("device").put("id", internalId).put("product", Long.toString(type.getId()))
                .put("manufacturer", "stand-in").put("time", System.currentTimeMillis() / 1000)
                .put("reg_state", cloudId != null ? 1 : 0);
        root.putObject("version").put("firmware", firmware).put("hardware", hardware).put("sdk", "stand-in")
                .put("date", "stand-in").put("user_bin", userBin);
        return root.toString();
    }

    private String ok(Object result) {
        ArrayNode envelope = mapper.createArrayNode();
        envelope.addObject().put("errorTypeId", 0);
        envelope.add(mapper.valueToTree(result));
        return envelope.toString();
    }

    private String error(ClientErrorType type) {
        ArrayNode envelope = mapper.createArrayNode();
        envelope.addObject().put("errorTypeId", type.getId());
        return envelope.toString();
    }

    // ---------------------------------------------------------------- UDP

    private interface DatagramHandler {
        void handle(DatagramSocket socket, DatagramPacket packet) throws Exception;
    }

    private static void listen(DatagramSocket socket, DatagramHandler handler) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    handler.handle(socket, packet);
                } catch (SocketException e) {
                    return; // closed
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "wifi-heater-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private boolean newCrypto() {
        return EntityUtils.isFirmwareWithNewCryptoSchema(firmware, type);
    }

    /**
     * A frame: FE FE 01, the cloud id (int64), the ciphertext length (int16), 32 bytes of salt,
     * 16 of nonce, the ciphertext. The plain block: CRC-8 over the rest, time (int32), command,
     * argument length, arguments.
     */
    private void handleUdp(DatagramSocket socket, DatagramPacket packet) throws GeneralSecurityException, IOException {
        ByteBuffer in = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
        if (packet.getLength() < FRAME_HEADER + 48 || in.get() != (byte) 0xfe || in.get() != (byte) 0xfe || in.get() != 1) {
            return;
        }
        long id = in.getLong();
        int length = in.getShort() & 0xffff;
        byte[] salt = new byte[32];
        byte[] nonce = new byte[16];
        in.get(salt).get(nonce);
        if (length > in.remaining()) {
            return;
        }
        byte[] cipherText = new byte[length];
        in.get(cipherText);
        byte[] reply;
        synchronized (this) {
            if (cloudId == null || id != cloudId) {
                return;
            }
            KeyPair keys = CloudStandIn.deviceSecureKeyPair(cloudId);
            byte[] plain = decrypt(keys, cipherText, salt, nonce);
            if (plain.length < 7 || crc8(plain, 1, plain.length - 1) != plain[0]) {
                return;
            }
            ByteBuffer block = ByteBuffer.wrap(plain, 1, plain.length - 1);
            int time = block.getInt();
            byte command = block.get();
            int argLength = block.get() & 0xff;
            ByteBuffer signed = ByteBuffer.allocate(21).put((byte) 1).putInt(time);
            switch (command) {
                case 1 -> blinking = true;
                case 2 -> blinking = false;
                case 3 -> report();
                case 4 -> signed.putInt(current).putInt(target);
                case 5 -> {
                    if (argLength != 2) {
                        signed.put(0, (byte) 0);
                    } else {
                        target = block.getShort();
                    }
                }
                default -> signed.put(0, (byte) 0);
            }
            if (command == 3) {
                return; // quick refresh has no reply
            }
            reply = signedReply(keys, Arrays.copyOf(signed.array(), command == 4 ? 21 : 5));
        }
        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
    }

    private byte[] decrypt(KeyPair keys, byte[] cipherText, byte[] salt, byte[] nonce) throws GeneralSecurityException {
        Cipher cipher;
        if (newCrypto()) {
            cipher = Cipher.getInstance("ECIESWITHSHA512ANDAES-CBC", BC);
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate(), new IESParameterSpec(salt, null, 512, 128, nonce, false));
        } else {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        }
        return cipher.doFinal(cipherText);
    }

    /** FC FC 01, the signature's length, the signature area, then the signed bytes. */
    private byte[] signedReply(KeyPair keys, byte[] signedBytes) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(newCrypto() ? "SHA256withECDSA" : "SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(signedBytes);
        byte[] sig = signature.sign();
        ByteBuffer out = ByteBuffer.allocate(4 + SIGNATURE_AREA + signedBytes.length + 8);
        out.put((byte) 0xfc).put((byte) 0xfc).put((byte) 1).put((byte) sig.length).put(sig);
        out.position(4 + SIGNATURE_AREA);
        out.put(signedBytes);
        return out.array();
    }

    /** CRC-8, polynomial 0x07, from 0, most significant bit first. */
    private static byte crc8(byte[] bytes, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= bytes[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
        }
        return (byte) crc;
    }

    // ---------------------------------------------------------------- SmartConfig

    /** Three fields (length byte + UTF-8): SSID, BSSID, password; the answer: BSSID and IPv4. */
    private void handleSmartConfig(DatagramSocket socket, DatagramPacket packet) throws IOException {
        byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < data.length && fields.size() < 3; ) {
            int length = data[i] & 0xff;
            if (i + 1 + length > data.length) {
                return;
            }
            fields.add(new String(data, i + 1, length, StandardCharsets.UTF_8));
            i += 1 + length;
        }
        if (fields.size() != 3) {
            return;
        }
        byte[] answer;
        synchronized (this) {
            if (httpHost == null) {
                return;
            }
            ssid = fields.get(0);
            psk = fields.get(2);
            if (!psk.equals(networks.get(ssid))) {
                return; // the network refuses it, so it never answers
            }
            answer = ByteBuffer.allocate(10).put(bssid, 2, 6).put(InetAddress.getByName(httpHost).getAddress()).array();
        }
        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
    }

    // ---------------------------------------------------------------- main

    /** Serves one heater on [host] [httpPort] [typeId], seeing [ssid password], with HTTP, SmartConfig and, for its types, UDP. */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.4";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        DeviceType type = DeviceType.getType(args.length > 2 ? Long.parseLong(args[2]) : 0L);
        if (!InetAddress.getByName(host).isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback addresses only: " + host);
        }
        System.out.println(CloudStandIn.start(CloudStandIn.DEFAULT_PORT));
        WifiHeaterStandIn heater = new WifiHeaterStandIn(type, 12345L, "1.0.1.25", "2.0", FACTORY_PASSWORD);
        if (args.length > 4) {
            heater.networks.put(args[3], args[4]);
        }
        System.out.println("heater " + heater.serveHttp(host, port) + " (SSID prefix + 12345 on its hotspot)");
        if (AdaxDeviceUtils.isFirmwareWithLocalUdp(type)) {
            heater.serveUdp(host);
        }
        heater.answerSmartConfig(host);
    }
}
