/*
 * Represents one heater reachable over Bluetooth LE. It holds the configuration and control
 * identifiers set by callers, tracks the connection status, and builds the text commands sent to
 * the heater. createBLEDevice must succeed first: it creates an AdaxBLEDevice subclass that
 * reports status changes, notifications and reads back to this object, plus a
 * NotificationCallbacks instance that is given each sent command's callback and each notified
 * result. Every doSend method builds "name=value" pairs joined by "&", mostly ending in an auth
 * digest and sometimes followed by a zero byte and binary data, then hands the bytes to the BLE
 * device with a callback routed through afterSentCommand. The keep-connected flag on the BLE
 * device is the connection intent, and status changes here drive automatic reconnects and the
 * listener calls.
 */
package com.ralnerix.smarthome.heater.bleheater;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smart.heater.utils.Keys;
import com.ralnerix.smarthome.heater.ble.BLEDeviceConnectionStatus;
import com.ralnerix.smarthome.heater.ble.BLEGATTEstablishmentManager;
import com.ralnerix.smarthome.heater.ble.utils.ByteConversionUtils;
import com.ralnerix.smarthome.heater.connectors.AdaxHttpDeviceConnector;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdaxDevice {

    /**
     * onConnected fires when the status becomes CONNECTED. onDisconnected gets wasFailure true
     * when the status drops to UNKNOWN with the disconnected flag set, and false when it becomes
     * CAN_CONNECT from any status other than UNKNOWN.
     */
    public interface IAdaxBleDeviceEventListener {
        void onConnected(AdaxDevice device);
        void onDisconnected(AdaxDevice device, boolean wasFailure);
    }

    private static final String LOG_TAG = AdaxDevice.class.getSimpleName();

    /**
     * These timing and retry values are only handed to the AdaxBLEDevice constructor in
     * createBLEDevice.
     */
    private static final long COMMAND_TIMEOUT_MS = 5000;
    private static final int CONNECT_RETRY_COUNT_LIMIT = 3;
    private static final long WAIT_BETWEEN_COMMANDS_MS = 0;
    private static final long WAIT_BETWEEN_CONNECTS_MS = 1000;

    /**
     * Both notification wait values go to NotificationCallbacks, which receives a normal limit and
     * a long limit.
     */
    private static final long COMMAND_WRITE_NOTIFICATION_WAIT_TIMEOUT_MS = 5000;
    private static final long COMMAND_WRITE_NOTIFICATION_WAIT_LONG_TIMEOUT_MS = 60 * 1000;

    /**
     * Passed to both AdaxBLEDevice and NotificationCallbacks, so the two always receive the same
     * setting.
     */
    private static final boolean IS_BLOCK_COMMANDS_TILL_NOTIFICATION = true;

    /**
     * Largest number of firmware bytes in one sfw command. getFirmwareChunkBytes and
     * getControlFirmwareChunkCount both slice by this size, so they agree on chunk boundaries.
     */
    private static final int CONTROL_FIRMWARE_CHUNK_MAX_SIZE = 2028;

    /**
     * Delay between checks while the link is still DISCONNECTING, before a connect can be
     * requested again.
     */
    private static final long MAYBE_RECONNECT_TEST_DELAY_MS = 100;

    /**
     * Status byte taken from the first byte of a notification result. ERROR_UNKNOWN (-1) is also
     * used locally when a result is missing or empty.
     */
    public enum CommandStatus {
        OK((byte) 0),
        ERROR_GENERAL((byte) 1),
        ERROR_NO_INTERNET((byte) 2),
        OK_PACKETS((byte) 3),

        ERROR_UNKNOWN((byte) -1);

        private final byte id;

        CommandStatus(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }

        /**
         * Cached because values() returns a new array copy on every call.
         */
        private static CommandStatus[] allValues;
        private static CommandStatus[] getAllValues() {
            if(allValues == null) {
                allValues = values();
            }
            return allValues;
        }

        /**
         * Linear search over the constants. A byte that matches no constant, e.g. 7, returns null
         * rather than ERROR_UNKNOWN.
         */
        public static CommandStatus getById(byte id) {
            for(CommandStatus status : getAllValues()) {
                if(status.getId() == id)
                    return status;
            }
            return null;
        }
    }

    // CONFIG DATA
    private Long configMacId;
    private Boolean configRegistered;
    private Boolean configManagedExternally;

    private Integer configFWVersion;

    private Integer configHWVersionMajor;
    private Integer configHWVersionMinor;

    private DeviceType configDeviceType;

    private Long configPreregId;

    // CONTROL DATA
    private Long controlDBId;

    /**
     * Raw bytes that getControlBlobData parses lazily. Replacing them clears the parsed copy.
     */
    private byte[] controlBlob;

    // KEYS
    private Keys keys;

    // TRANSIENT DATA, CHANGES BETWEEN INSTANCES
    private int rssi;
    private boolean isClose;

    // RUNTIME DATA
    private String fakeName; // For listing
    /**
     * Epoch milliseconds, refreshed by afterDeviceScanned and when service discovery starts.
     */
    private long lastSeen;
    private ControlBlobData controlBlobData; // Used only if controlBlob not null

    /**
     * Null until createBLEDevice succeeds and again after clearAllConnectorState. The doSend
     * methods use it directly, so createBLEDevice must have succeeded before any command is sent.
     */
    private AdaxBLEDevice bleDevice;

    /**
     * Created on the first successful addListener. Null means no listener was ever added.
     */
    private List<IAdaxBleDeviceEventListener> listeners;

    // CONNECTION STATUS
    private BLEDeviceConnectionStatus connectionStatus;
    /**
     * Built once and reused, so removeCallbacks in tryMaybeRequestConnectLater matches the same
     * instance that was posted earlier.
     */
    private Runnable maybeReconnectRunnable;
    /**
     * The handler given to createBLEDevice, used to post delayed reconnect checks. It is cleared
     * by clearAllConnectorState, which stops further retries from being scheduled.
     */
    private Handler uiHandler;

    // CALLBACKS
    private NotificationCallbacks notificationCallbacks;

    /**
     * connectionStatus starts as null, so this sets UNKNOWN and nulls the connector parts. Because
     * disconnected is false, no listener is called.
     */
    public AdaxDevice() {
        clearAllConnectorState();
    }

    // UTILITY METHODS

    public Long getConfigMacId() {
        return configMacId;
    }

    public void setConfigMacId(Long configMacId) {
        this.configMacId = configMacId;
        // Clears the cached display name so getName derives it again from the new id.
        this.fakeName = null;
    }

    public Boolean getConfigRegistered() {
        return configRegistered;
    }

    public void setConfigRegistered(Boolean configRegistered) {
        this.configRegistered = configRegistered;
    }

    public Boolean getConfigManagedExternally() {
        return configManagedExternally;
    }

    public void setConfigManagedExternally(Boolean configManagedExternally) {
        this.configManagedExternally = configManagedExternally;
    }

    public Integer getConfigFWVersion() {
        return configFWVersion;
    }

    public void setConfigFWVersion(Integer configFWVersion) {
        this.configFWVersion = configFWVersion;
    }

    public Integer getConfigHWVersionMajor() {
        return configHWVersionMajor;
    }

    public void setConfigHWVersionMajor(Integer configHWVersionMajor) {
        this.configHWVersionMajor = configHWVersionMajor;
    }

    public Integer getConfigHWVersionMinor() {
        return configHWVersionMinor;
    }

    public void setConfigHWVersionMinor(Integer configHWVersionMinor) {
        this.configHWVersionMinor = configHWVersionMinor;
    }

    /**
     * Joins both parts with a dot, e.g. major 2 and minor 5 give "2.5". Returns null if either
     * part is missing.
     */
    public String getConfigHWVersion() {
        if(configHWVersionMajor != null && configHWVersionMinor != null) {
            return configHWVersionMajor + "." + configHWVersionMinor;
        }
        return null;
    }

    public DeviceType getConfigDeviceType() {
        return configDeviceType;
    }

    public void setConfigDeviceType(DeviceType deviceType) {
        this.configDeviceType = deviceType;
    }

    public Long getConfigPreregId() {
        return configPreregId;
    }

    public void setConfigPreregId(Long configPreregId) {
        this.configPreregId = configPreregId;
    }

    public Long getControlDBId() {
        return controlDBId;
    }

    public void setControlDBId(Long controlDBId) {
        this.controlDBId = controlDBId;
        this.fakeName = null;
    }

    public byte[] getControlBlob() {
        return controlBlob;
    }

    public void setControlBlob(byte[] controlBlob) {
        this.controlBlob = controlBlob;
        this.controlBlobData = null;
    }

    // TRANSIENT DATA, CHANGES BETWEEN INSTANCES

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(boolean close) {
        isClose = close;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    // RUNTIME ACCESSIBLE DATA

    public String getName() {
        // The name is derived once and cached. A MAC id of 12345 gives "12345"; otherwise a DB id
        // of 7 gives "db7"; otherwise "???". Both id setters reset the cache.
        if(fakeName == null) {
            if(this.configMacId != null) {
                this.fakeName = configMacId.toString();
            }
            else if(this.controlDBId != null) {
                this.fakeName = "db" + controlDBId.toString();
            }
            else this.fakeName = "???";
        }
        return fakeName;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    AdaxBLEDevice getBleDevice() {
        return bleDevice;
    }

    public String getDeviceMacAddress() {
        return bleDevice != null
                ? bleDevice.getBtAddress()
                : null;
    }

    private void setBleDevice(AdaxBLEDevice value) {
        this.bleDevice = value;
    }

    public BLEDeviceConnectionStatus getConnectionStatus() {
        return this.connectionStatus;
    }

    /**
     * Parses once with the given key and keeps the result. Later calls return the cached data
     * whatever key they pass, until setControlBlob clears it. If parsing yields null, nothing is
     * cached and the next call tries again.
     */
    public ControlBlobData getControlBlobData(String key) {
        if(controlBlobData == null && controlBlob != null) {
            controlBlobData = AdaxBLEDevice.tryParseControlBlobData(controlBlob, key);
        }
        return controlBlobData;
    }


    // PROTECTED SETTERS

    protected void setConnectionStatus(BLEDeviceConnectionStatus value, boolean disconnected) {
        // Only a real change acts, so setting the same status twice makes no second listener call.
        if (value != connectionStatus) {
            Log.i(LOG_TAG, "setConnectionStatus "+value+" for "+getName());
            BLEDeviceConnectionStatus prevStatus = connectionStatus;
            connectionStatus = value;

            // With keep-connected set, reaching CAN_CONNECT, whether from a scan or from the BLE
            // layer, requests a new connection at once. This happens before listeners hear of the
            // disconnect.
            if(value == BLEDeviceConnectionStatus.CAN_CONNECT && bleDevice != null && bleDevice.isKeepConnected()) {
                maybeRequestConnect();
            }

            if(value == BLEDeviceConnectionStatus.CONNECTED) {
                notifyListenersConnected();
            }
            else if(value == BLEDeviceConnectionStatus.UNKNOWN && disconnected) {
                // UNKNOWN counts as a failed disconnect only when the caller marks it
                // disconnected. The constructor and clearAllConnectorState pass false and stay
                // silent.
                notifyListenersDisconnected(true);
            }
            else if(value == BLEDeviceConnectionStatus.CAN_CONNECT && prevStatus != BLEDeviceConnectionStatus.UNKNOWN) {
                // Moving from UNKNOWN to CAN_CONNECT is a first sighting from afterDeviceScanned,
                // not a disconnect, so it sends no notification.
                notifyListenersDisconnected(false);
            }
        }
    }

    // UTILITY CONTROLLING METHODS

    void afterDeviceScanned() {
        // Each scan refreshes lastSeen. Only a device with no known status moves to CAN_CONNECT,
        // so a scan never overrides CONNECTING, CONNECTED or DISCONNECTING.
        setLastSeen(System.currentTimeMillis());
        if(getConnectionStatus() == BLEDeviceConnectionStatus.UNKNOWN) {
            setConnectionStatus(BLEDeviceConnectionStatus.CAN_CONNECT, false);
        }
    }

    /**
     * Returns the object to its state before createBLEDevice, so createBLEDevice can be called
     * again. Listeners and config data are kept. Pending callbacks are cleared before the
     * callbacks object is dropped, and setting UNKNOWN with false notifies no one.
     */
    void clearAllConnectorState() {
        setBleDevice(null);
        setConnectionStatus(BLEDeviceConnectionStatus.UNKNOWN, false);
        this.uiHandler = null;
        if(notificationCallbacks != null) {
            this.notificationCallbacks.clear();
            this.notificationCallbacks = null;
        }
    }

    public boolean createBLEDevice(String address, BLEGATTEstablishmentManager bleManager, Handler handler) {
        // A null address is always rejected. An empty address is accepted only together with a
        // bleManager.
        if(address == null || (address.length() == 0 && bleManager == null)) {
            Log.e(LOG_TAG, "createBLEDevice: invalid args");
            return false;
        }
        // Only one BLE device is allowed per instance; call clearAllConnectorState first to
        // replace it.
        if(bleDevice != null) {
            Log.e(LOG_TAG, "createBLEDevice: ble device already created");
            return false;
        }

        // Status reads and writes made by the BLE device are redirected to this object. That keeps
        // setConnectionStatus here as the one place where listeners and automatic reconnects are
        // triggered, and notifications and reads land in the hooks below.
        bleDevice = new AdaxBLEDevice(address, bleManager, handler,
                CONNECT_RETRY_COUNT_LIMIT,
                IS_BLOCK_COMMANDS_TILL_NOTIFICATION,
                COMMAND_TIMEOUT_MS,
                WAIT_BETWEEN_COMMANDS_MS,
                WAIT_BETWEEN_CONNECTS_MS) {
            @Override
            protected BLEDeviceConnectionStatus getConnectionStatus() {
                return AdaxDevice.this.getConnectionStatus();
            }

            @Override
            protected void setConnectionStatus(BLEDeviceConnectionStatus status, boolean disconnected) {
                AdaxDevice.this.setConnectionStatus(status, disconnected);
            }

            @Override
            protected void afterServiceDiscoveryStarted() {
                AdaxDevice.this.setLastSeen(System.currentTimeMillis());
            }

            @Override
            protected void afterNotifiedCommand(byte[] resultData) {
                AdaxDevice.this.afterNotifiedCommand(resultData);
            }

            @Override
            protected void afterReadCommand(byte[] resultData) {
                AdaxDevice.this.afterReadCommand(resultData);
            }

            @Override
            protected String getName() {
                return AdaxDevice.this.getName();
            }
        };

        this.uiHandler = handler;
        // Built after bleDevice because it takes that instance. It uses the same handler that
        // schedules reconnect checks.
        notificationCallbacks = new NotificationCallbacks(bleDevice, handler,
                COMMAND_WRITE_NOTIFICATION_WAIT_TIMEOUT_MS, COMMAND_WRITE_NOTIFICATION_WAIT_LONG_TIMEOUT_MS, IS_BLOCK_COMMANDS_TILL_NOTIFICATION);

        return true;
    }

    /**
     * Also true while keep-connected is set and the status is anything but UNKNOWN, e.g.
     * CAN_CONNECT awaiting a reconnect, DISCONNECTING before the delayed retry, or even CONNECTED.
     */
    public boolean isConnecting() {
        return (connectionStatus == BLEDeviceConnectionStatus.CONNECTING || connectionStatus == BLEDeviceConnectionStatus.DISCOVERING_SERVICES)
                || (bleDevice != null && bleDevice.isKeepConnected() && connectionStatus != BLEDeviceConnectionStatus.UNKNOWN);
    }

    public boolean isConnected() {
        return connectionStatus == BLEDeviceConnectionStatus.CONNECTED;
    }

    public boolean isDisconnecting() {
        return connectionStatus == BLEDeviceConnectionStatus.DISCONNECTING;
    }

    public boolean isCommandPending() {
        return bleDevice != null && bleDevice.isWithPendingCommands();
    }

    // CONTROLLING METHODS

    public boolean doTryConnect() {
        // Sets keep-connected before calling maybeRequestConnect, whose first check needs it. If a
        // connection is already under way or up, it returns false but leaves the flag set. The
        // flag is cleared again only when no request could be made.
        if(bleDevice != null) {
            bleDevice.setKeepConnected(true);
            if(connectionStatus == BLEDeviceConnectionStatus.CONNECTING
                    || connectionStatus == BLEDeviceConnectionStatus.DISCOVERING_SERVICES
                    || connectionStatus == BLEDeviceConnectionStatus.CONNECTED) {
                return false;
            }
            if(maybeRequestConnect()) {
                return true;
            }
            bleDevice.setKeepConnected(false);
        }
        return false;
    }

    /**
     * Clearing keep-connected first stops setConnectionStatus from reconnecting when the link
     * later reaches CAN_CONNECT.
     */
    public boolean doTryDisconnect() {
        if(bleDevice != null) {
            bleDevice.setKeepConnected(false);
            return bleDevice.doTryDeestablishGATT(true);
        }
        return false;
    }

    // Retries the connect request after a short delay while the device is still disconnecting
    private boolean tryMaybeRequestConnectLater() {
        // Without a handler, before createBLEDevice or after clearAllConnectorState, no retry can
        // be scheduled and false is returned.
        if(uiHandler == null) {
            return false;
        }
        Runnable maybeRequestConnLater = getMaybeReconnectRunnable();
        if(maybeRequestConnLater == null) {
            return false;
        }
        // Removing first keeps at most one retry queued. Each retry that still sees DISCONNECTING
        // comes back here, so the check repeats every 100 ms until the status changes or
        // keep-connected is cleared.
        uiHandler.removeCallbacks(maybeRequestConnLater);
        return uiHandler.postDelayed(maybeRequestConnLater, MAYBE_RECONNECT_TEST_DELAY_MS);
    }

    /**
     * Returns true when a connection is already in progress or up, a retry was queued, or
     * establishing GATT was requested successfully. Returns false when keep-connected is off or
     * the status falls in no handled case.
     */
    protected boolean maybeRequestConnect() {
        if(bleDevice == null || !bleDevice.isKeepConnected()) {
            return false;
        }

        if(connectionStatus == BLEDeviceConnectionStatus.CONNECTING
                || connectionStatus == BLEDeviceConnectionStatus.DISCOVERING_SERVICES
                || connectionStatus == BLEDeviceConnectionStatus.CONNECTED) {
            return true;
        }
        else if(connectionStatus == BLEDeviceConnectionStatus.DISCONNECTING) {
            return tryMaybeRequestConnectLater();
        }
        else if(connectionStatus == BLEDeviceConnectionStatus.UNKNOWN
                || connectionStatus == BLEDeviceConnectionStatus.CAN_CONNECT) {
            return bleDevice.doTryEstablishGATT(true, true);
        }

        return false;
    }

    private Runnable getMaybeReconnectRunnable() {
        if(maybeReconnectRunnable == null) {
            maybeReconnectRunnable = () -> {
                maybeRequestConnect();
            };
        }
        return maybeReconnectRunnable;
    }

    // COMMAND METHODS

    protected void afterNotifiedCommand(byte[] resultData) {
        // The first result byte is the status, e.g. {0, ...} maps to OK. Null or empty data is
        // treated as ERROR_UNKNOWN, and a device byte of 0xFF also reads as -1 and is logged the
        // same way.
        byte statusId = resultData != null && resultData.length > 0
                ? resultData[0]
                : CommandStatus.ERROR_UNKNOWN.getId();

        if (statusId == CommandStatus.ERROR_UNKNOWN.getId()) {
            Log.w(LOG_TAG, "afterNotifiedCommand: reported fail");
        }
        else Log.i(LOG_TAG, "afterNotifiedCommand: "+statusId);

        // The status and the full data go to NotificationCallbacks. After clearAllConnectorState,
        // late notifications stop here.
        if(notificationCallbacks != null) {
            notificationCallbacks.afterNotified(statusId, resultData);
        }
    }

    protected void afterReadCommand(byte[] resultData) {
        // Only logs whether any data arrived.
        Log.i(LOG_TAG, "afterReadCommand: "+(resultData != null));
    }

    /**
     * Every doSend routes its sent result through here together with its callback.
     * waitNotification is true for the Wi-Fi, registration and secure config commands and for
     * firmware chunks, and false for ECO registration and the other control commands.
     */
    protected void afterSentCommand(IAdaxDeviceCommandCallback callback, boolean waitNotification, boolean sent) {
        if (!sent) {
            Log.w(LOG_TAG, "afterSentCommand: send failed");
        }

        if(notificationCallbacks != null) {
            notificationCallbacks.afterSentCommand(callback, waitNotification, sent);
        }
    }

    // HEATER CONFIGURATION METHODS

    public boolean doSendConfigListWifi(IAdaxDeviceCommandCallback callback) {
        // The message is built before the checks but sent only when the device has a MAC id and is
        // neither ECO nor a secure type. A non-null callback is required.
        byte[] commandMessage = getListWifiCommandMessage();
        if(commandMessage == null || commandMessage.length == 0 || callback == null || configMacId == null || configDeviceType == DeviceType.HEATER_ECO || DeviceType.isSecure(configDeviceType)) {
            return false;
        }
        return bleDevice.doSendConfigCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, true, sent));
    }

    /**
     * Produces the ASCII bytes of "command=list_wifi".
     */
    private static byte[] getListWifiCommandMessage() {
        StringBuilder sb = new StringBuilder();

        appendParam(sb, "command", "list_wifi", true);

        return getMessageBytes(sb);
    }

    public boolean doSendConfigReg(HeaterLoginData registrationData, DeviceType deviceType, byte[] ssid, int encryptType, List<byte[]> psks, String deviceHoymilesPassword, final Integer envno, IAdaxDeviceCommandCallback callback) {
        // Same guards as doSendConfigListWifi. The builder returns null without registration data
        // or without any PSK, which also makes this return false.
        byte[] commandMessage = getQuickJoinCommandMessage(registrationData, deviceType, getConfigFWVersion(), ssid, encryptType, psks, deviceHoymilesPassword, envno, getKeys());
        if(commandMessage == null || commandMessage.length == 0 || callback == null || configMacId == null || configDeviceType == DeviceType.HEATER_ECO || DeviceType.isSecure(configDeviceType)) {
            return false;
        }
        return bleDevice.doSendConfigCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, true, sent));
    }

    private static byte[] getQuickJoinCommandMessage(HeaterLoginData regData, DeviceType deviceType, Integer deviceFWVersion, byte[] ssid, int encryptType, List<byte[]> psks, String deviceHoymilesPassword, Integer envno, Keys keys) {
        // At least one PSK is required in both formats; null data or an empty list gives null.
        int pskCount = psks != null ? psks.size() : 0;
        if(regData == null || pskCount <= 0) {
            return null;
        }

        // When AdaxDeviceUtils reports multi-PSK support for this firmware and type, every PSK is
        // sent as hex in p0, p1, ..., and encryptType goes in "sid". The SSID is not sent in this
        // format. With two PSKs the order is command, sid, id, type, newPassword, optional envno,
        // p0, p1, key.
        if(AdaxDeviceUtils.isFirmwareWithBLEJoinMultiPSK(deviceFWVersion, deviceType)) {
            String idStr = regData.getId().toString();
            String typeStr = Long.toString(deviceType.getId());
            String encryptTypeStr = Long.toString(encryptType);
            String keyVal = AdaxHttpDeviceConnector.formatPrivateKeyForDevice(regData.getPrivateKey(), new StringBuilder());

            String encodedPassword = HTTPUtils.encodeHTTPString(deviceHoymilesPassword);
            String strenvno = envno != null ? envno.toString() : null;

            StringBuilder sb = new StringBuilder();

            appendParam(sb, "command", "qj", true);
            appendParam(sb, "sid", encryptTypeStr, false);
            appendParam(sb, "id", idStr, false);
            appendParam(sb, "type", typeStr, false);
            appendParam(sb, "newPassword", encodedPassword, false);
            // envno is optional and added only when given.
            if (strenvno != null) {
                appendParam(sb, "envno", strenvno, false);
            }
            for (int i = 0; i < pskCount; i++) {
                byte[] psk = psks.get(i);
                String pskHexStr = Keys.bytesToHex(psk, false);

                appendParam(sb, "p" + i, pskHexStr, false);
            }
            appendParam(sb, "key", keyVal, false);

            return getMessageBytes(sb);
        }
        else {
            // Otherwise only the first PSK is sent, as text, together with the SSID, both decoded
            // from bytes as ISO-8859-1. The SSID has only "&" escaped, while the PSK goes through
            // encodeHTTPString.
            String idStr = regData.getId().toString();
            String typeStr = Long.toString(deviceType.getId());

            String ssidStr = encodeStringForCommand(ByteConversionUtils.decodeISO88591(ssid));
            String pskStr = HTTPUtils.encodeHTTPString(ByteConversionUtils.decodeISO88591(psks.get(0)));

            String keyVal = AdaxHttpDeviceConnector.formatPrivateKeyForDevice(regData.getPrivateKey(), new StringBuilder());

            String encodedPassword = HTTPUtils.encodeHTTPString(deviceHoymilesPassword);

            StringBuilder sb = new StringBuilder();

            appendParam(sb, "command", "qj", true);
            appendParam(sb, "psk", pskStr, false);
            appendParam(sb, "ssid", ssidStr, false);
            appendParam(sb, "id", idStr, false);
            appendParam(sb, "type", typeStr, false);
            appendParam(sb, "newPassword", encodedPassword, false);
            appendParam(sb, "key", keyVal, false);

            String commandStr = sb.toString();
            // Encoded as ISO-8859-1 rather than through getMessageBytes, so decoded SSID
            // characters above 0x7F map back to their original byte instead of becoming "?".
            return commandStr.getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Only for secure device types, the opposite of the other config guards. The message is
     * "command=p", one zero byte, then secureMessage unchanged, e.g. 9 + 1 + 40 = 50 bytes for a
     * 40-byte payload.
     */
    public boolean doSendPreregisteredSecureMessage(byte[] secureMessage, IAdaxDeviceCommandCallback callback) {
        if(secureMessage == null || secureMessage.length == 0 || callback == null || configMacId == null || !DeviceType.isSecure(configDeviceType)) {
            return false;
        }

        final int indexDelimiter = 0x00;
        final String commandStr = "command=p";
        byte[] commandBytes = commandStr.getBytes(StandardCharsets.US_ASCII);
        byte[] commandMessage = new byte[commandBytes.length + 1 + secureMessage.length];
        System.arraycopy(commandBytes, 0, commandMessage, 0, commandBytes.length);
        commandMessage[commandBytes.length] = (byte) indexDelimiter;
        System.arraycopy(secureMessage, 0, commandMessage, commandBytes.length + 1, secureMessage.length);

        return bleDevice.doSendConfigCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, true, sent));
    }

    /**
     * Same guards as the unauthenticated list command, but the message adds a time field and an
     * auth digest over "list_wifi", the time and the password.
     */
    @Deprecated
    public boolean doSendConfigRegisteredListWifi(String devicePassword, IAdaxDeviceCommandCallback callback) {
        byte[] commandMessage = getRegisteredListWifiCommandMessage(devicePassword, getKeys());
        if(commandMessage == null || commandMessage.length == 0 || callback == null || configMacId == null || configDeviceType == DeviceType.HEATER_ECO || DeviceType.isSecure(configDeviceType)) {
            return false;
        }
        return bleDevice.doSendConfigCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, true, sent));
    }

    @Deprecated
    private static byte[] getRegisteredListWifiCommandMessage(String devicePassword, Keys keys) {
        String timeValue = getTimeVal();

        StringBuilder sb = new StringBuilder();

        appendParam(sb, "command", "list_wifi", true);
        appendParam(sb, "time", timeValue, false);
        appendParam(sb, "auth", HTTPUtils.encodeHTTPString(getRegisteredAuth(keys, new String[] { "list_wifi", timeValue, devicePassword })), false);

        return getMessageBytes(sb);
    }

    public boolean doSendConfigRegisteredChangeWifi(int wifiType, List<byte[]> psks, String devicePassword, IAdaxDeviceCommandCallback callback) {
        byte[] commandMessage = getRegisteredChangeWifiCommandMessage(wifiType, psks, devicePassword, getKeys());
        if(commandMessage == null || commandMessage.length == 0 || callback == null || configMacId == null || configDeviceType == DeviceType.HEATER_ECO || DeviceType.isSecure(configDeviceType)) {
            return false;
        }
        return bleDevice.doSendConfigCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, true, sent));
    }

    /**
     * Builds ch_wifi with the Wi-Fi type as "sid", each PSK as hex p0.., then time. Every sent
     * value also goes into args in send order, with the password appended last, so the digest
     * covers the sent values plus the password. Returns null when no PSK is given.
     */
    private static byte[] getRegisteredChangeWifiCommandMessage(int wifiType, List<byte[]> psks, String devicePassword, Keys keys) {
        int pskCount = psks != null ? psks.size() : 0;
        if(pskCount <= 0) {
            return null;
        }

        String wifiTypeStr = Long.toString(wifiType);
        String timeValue = getTimeVal();

        StringBuilder sb = new StringBuilder();

        List<String> args = new ArrayList<>();

        appendParam(sb, "command", "ch_wifi", true);
        args.add("ch_wifi");

        appendParam(sb, "sid", wifiTypeStr, false);
        args.add(wifiTypeStr);

        for (int i = 0; i < pskCount; i++) {
            byte[] psk = psks.get(i);
            String pskHexStr = Keys.bytesToHex(psk, false);

            appendParam(sb, "p" + i, pskHexStr, false);
            args.add(pskHexStr);
        }

        appendParam(sb, "time", timeValue, false);
        args.add(timeValue);

        args.add(devicePassword);
        appendParam(sb, "auth", HTTPUtils.encodeHTTPString(getRegisteredAuth(keys, args.toArray(new String[args.size()]))), false);

        return getMessageBytes(sb);
    }

    /**
     * Only for ECO heaters, the reverse of the other config guards. Its sent result is routed with
     * waitNotification false.
     */
    public boolean doSendConfigRegEco(HeaterLoginData registrationData, String deviceHoymilesPassword, IAdaxDeviceCommandCallback callback) {
        byte[] commandMessage = getRegEcoCommandMessage(registrationData, deviceHoymilesPassword);
        if(commandMessage == null || commandMessage.length == 0 || callback == null || configMacId == null || configDeviceType != DeviceType.HEATER_ECO) {
            return false;
        }
        return bleDevice.doSendConfigCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, false, sent));
    }

    /**
     * Sends id, the encoded new password and key, with no time or auth field.
     */
    private static byte[] getRegEcoCommandMessage(HeaterLoginData regData, String deviceHoymilesPassword) {
        if(regData == null) {
            return null;
        }

        String idStr = regData.getId().toString();
        String keyVal = AdaxHttpDeviceConnector.formatPrivateKeyForDevice(regData.getPrivateKey(), new StringBuilder());
        String encodedPassword = HTTPUtils.encodeHTTPString(deviceHoymilesPassword);

        StringBuilder sb = new StringBuilder();

        appendParam(sb, "command", "reg", true);
        appendParam(sb, "id", idStr, false);
        appendParam(sb, "newPassword", encodedPassword, false);
        appendParam(sb, "key", keyVal, false);

        return getMessageBytes(sb);
    }

    // CONTROL METHODS

    public boolean doSendControlSetFirmwareChunk(byte[] firmwareBytes, String imgIdentifier, int chunkIndex, String devicePassword, IAdaxDeviceCommandCallback callback) {
        // Needs a DB id rather than a MAC id, as every control command does, and goes through the
        // BLE device's control path.
        byte[] commandMessage = getControlSetFirmwareChunkMessage(firmwareBytes, imgIdentifier, chunkIndex, devicePassword, getKeys());
        if(commandMessage == null || commandMessage.length == 0 || callback == null || controlDBId == null) {
            return false;
        }
        return bleDevice.doSendControlCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, true, sent));
    }

    private static byte[] getControlSetFirmwareChunkMessage(byte[] firmwareBytes, String imgIdentifier, int chunkIndex, String devicePassword, Keys keys) {
        // A negative chunk index, or one past the end, yields null, so nothing is sent.
        byte[] firmwareChunkBytes = getFirmwareChunkBytes(firmwareBytes, chunkIndex);
        if(firmwareChunkBytes == null) {
            return null;
        }

        // Only chunk 0 carries the total length ("cl") and the encoded image identifier ("is").
        // The auth values follow the same choice and use the encoded identifier, so the digest
        // always covers exactly the fields sent.
        boolean isFirstChunk = chunkIndex == 0;
        String chunkNumberStr = Integer.toString(chunkIndex);
        String chunkSizeStr = Integer.toString(firmwareChunkBytes.length);

        String firmwareLengthStr = isFirstChunk ? Integer.toString(firmwareBytes.length) : null;
        String imgIdentifierEncodedStr = isFirstChunk ? HTTPUtils.encodeHTTPString(imgIdentifier) : null;

        String timeValue = getTimeVal();

        StringBuilder sb = new StringBuilder();

        appendParam(sb, "command", "sfw", true);
        appendParam(sb, "cn", chunkNumberStr, false);
        appendParam(sb, "cs", chunkSizeStr, false);
        if(firmwareLengthStr != null) {
            appendParam(sb, "cl", firmwareLengthStr, false);
        }
        if(imgIdentifierEncodedStr != null) {
            appendParam(sb, "is", imgIdentifierEncodedStr, false);
        }
        appendParam(sb, "time", timeValue, false);

        String[] authValues = !isFirstChunk
                ? new String[] { "sfw", chunkNumberStr, chunkSizeStr, timeValue, devicePassword }
                : new String[] { "sfw", chunkNumberStr, chunkSizeStr, firmwareLengthStr, imgIdentifierEncodedStr, timeValue, devicePassword };
        appendParam(sb, "auth", HTTPUtils.encodeHTTPString(getRegisteredAuth(keys, authValues)), false);

        byte[] messageParamsBytes = getMessageBytes(sb);
        if(messageParamsBytes == null) {
            return null;
        }

        // The text part ends with one zero byte and the raw chunk follows, e.g. 120 text bytes,
        // one zero and a 2028-byte chunk give 2149 bytes.
        final int indexDelimiter = 0x00;
        byte[] commandMessage = new byte[messageParamsBytes.length + 1 + firmwareChunkBytes.length];
        System.arraycopy(messageParamsBytes, 0, commandMessage, 0, messageParamsBytes.length);
        commandMessage[messageParamsBytes.length] = (byte) indexDelimiter;
        System.arraycopy(firmwareChunkBytes, 0, commandMessage, messageParamsBytes.length + 1, firmwareChunkBytes.length);

        return commandMessage;
    }

    /**
     * With 5000 bytes, index 2 covers 4056 up to 5000 (944 bytes), while index 3 starts at 6084,
     * past the end, and gives null. Null firmware counts as length 0, so every index gives null. A
     * negative start, including one from int overflow, also gives null.
     */
    private static byte[] getFirmwareChunkBytes(byte[] firmwareBytes, int chunkIndex) {
        int firmwareBytesLength = firmwareBytes != null ? firmwareBytes.length : 0;
        int startIndex = chunkIndex * CONTROL_FIRMWARE_CHUNK_MAX_SIZE;
        int endIndex = Math.min((chunkIndex+1) * CONTROL_FIRMWARE_CHUNK_MAX_SIZE, firmwareBytesLength);

        if(startIndex < 0 || startIndex >= endIndex) {
            return null;
        }

        return Arrays.copyOfRange(firmwareBytes, startIndex, endIndex);
    }

    /**
     * Rounds up the division by the chunk size: 4056 bytes give 2 chunks, 4057 give 3, and null or
     * empty firmware gives 0.
     */
    public static int getControlFirmwareChunkCount(byte[] firmwareBytes) {
        int firmwareBytesLength = firmwareBytes != null ? firmwareBytes.length : 0;
        int knownChunkCount = firmwareBytesLength/ CONTROL_FIRMWARE_CHUNK_MAX_SIZE;
        return knownChunkCount * CONTROL_FIRMWARE_CHUNK_MAX_SIZE < firmwareBytesLength
                ? knownChunkCount + 1
                : knownChunkCount;
    }

    /**
     * Returns false when the interval list is null, empty or too long, because the builder then
     * returns null.
     */
    public boolean doSendControlSetSchedule(long deviceId, long updateTime, Long scheduleRecordId, List<ScheduleInterval> schedule, String devicePassword, IAdaxDeviceCommandCallback callback) {
        byte[] commandMessage = getControlSetScheduleMessage(deviceId, updateTime, scheduleRecordId, schedule, devicePassword, getKeys());
        if(commandMessage == null || commandMessage.length == 0 || callback == null || controlDBId == null) {
            return false;
        }
        return bleDevice.doSendControlCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, false, sent));
    }

    private static byte[] getControlSetScheduleMessage(long deviceId, long updateTime, Long scheduleRecordId, List<ScheduleInterval> schedule, String devicePassword, Keys keys) {
        // The interval bytes are built first, so an invalid schedule stops the command before any
        // text is built.
        byte[] intervalListBytes = getControlScheduleIntervalBytes(schedule);
        if(intervalListBytes == null) {
            return null;
        }

        String deviceIdStr = Long.toString(deviceId);
        String updateTimeStr = Long.toString(updateTime);
        // "rid" is optional. The auth array includes the record id at the same position only when
        // it is sent.
        String scheduleRecordIdStr = scheduleRecordId != null ? scheduleRecordId.toString() : null;
        String intervalCountStr = Integer.toString(schedule != null ? schedule.size() : 0);
        String timeValue = getTimeVal();

        StringBuilder sb = new StringBuilder();

        appendParam(sb, "command", "ssch", true);
        appendParam(sb, "id", deviceIdStr, false);
        appendParam(sb, "ut", updateTimeStr, false);
        if(scheduleRecordIdStr != null) {
            appendParam(sb, "rid", scheduleRecordIdStr, false);
        }
        appendParam(sb, "ic", intervalCountStr, false);
        appendParam(sb, "time", timeValue, false);

        String[] authValues = scheduleRecordIdStr == null
                ? new String[] { "ssch", deviceIdStr, updateTimeStr, intervalCountStr, timeValue, devicePassword }
                : new String[] { "ssch", deviceIdStr, updateTimeStr, scheduleRecordIdStr, intervalCountStr, timeValue, devicePassword };
        appendParam(sb, "auth", HTTPUtils.encodeHTTPString(getRegisteredAuth(keys, authValues)), false);

        byte[] messageParamsBytes = getMessageBytes(sb);
        if(messageParamsBytes == null) {
            return null;
        }

        // Same layout as a firmware chunk: text, one zero byte, then 5 bytes per interval.
        final int indexDelimiter = 0x00;
        byte[] commandMessage = new byte[messageParamsBytes.length + 1 + intervalListBytes.length];
        System.arraycopy(messageParamsBytes, 0, commandMessage, 0, messageParamsBytes.length);
        commandMessage[messageParamsBytes.length] = (byte) indexDelimiter;
        System.arraycopy(intervalListBytes, 0, commandMessage, messageParamsBytes.length + 1, intervalListBytes.length);

        return commandMessage;
    }

    private static byte[] getControlScheduleIntervalBytes(List<ScheduleInterval> schedule) {
        int intervalCount = schedule != null ? schedule.size() : 0;
        // Accepts 1 to EntityUtils.MAX_SCHEDULE_INTERVAL_COUNT intervals. The count sent as "ic"
        // is the same list size.
        if(intervalCount < 1 || intervalCount > EntityUtils.MAX_SCHEDULE_INTERVAL_COUNT) {
            return null;
        }

        // Each interval takes 5 bytes: temperature, mode, weekday, hour, minute
        byte[] intervalListBytes = new byte[intervalCount*5];
        int contentIndex = 0;
        for(ScheduleInterval interval : schedule) {
            // The temperature is divided by 100 using integer division, e.g. 2150 becomes 21. A
            // missing temperature uses the Antifrost default. Each field is cast to byte, so
            // values outside the byte range keep only their low 8 bits.
            intervalListBytes[contentIndex] = (byte) ((interval.getTargetTemperature() != null ? interval.getTargetTemperature().intValue() : DefaultHeatingModeType.Antifrost.getDefaultTemperature()) / 100);
            intervalListBytes[contentIndex + 1] = (byte) interval.getMode();
            intervalListBytes[contentIndex + 2] = (byte) interval.getToWeekDay();
            intervalListBytes[contentIndex + 3] = (byte) interval.getToHour();
            intervalListBytes[contentIndex + 4] = (byte) interval.getToMinute();

            contentIndex += 5;
        }

        return intervalListBytes;
    }

    /**
     * Same DB-id guard as the other control commands. The settings are sent as text only, without
     * a binary tail.
     */
    public boolean doSendControlSetSettings(BleEcoSettings bleEcoSettings, String devicePassword, IAdaxDeviceCommandCallback callback) {
        byte[] commandMessage = getControlSetSettingsMessage(bleEcoSettings, devicePassword, getKeys());
        if(commandMessage == null || commandMessage.length == 0 || callback == null || controlDBId == null) {
            return false;
        }
        return bleDevice.doSendControlCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, false, sent));
    }

    private static byte[] getControlSetSettingsMessage(BleEcoSettings settings, String devicePassword, Keys keys) {
        if(settings == null) {
            return null;
        }

        // Booleans are sent as "1" or "0".
        String openWindowValueStr = Integer.toString(settings.isOpenWindowEnabled ? 1 : 0);
        String adaptiveStartModeValueStr = Integer.toString(settings.isAdaptiveStartEnabled ? 1 : 0);

        String lockStateValueStr = Integer.toString(settings.isLocked ? 1 : 0);

        String calibrationValueStr = Integer.toString(settings.calibration);
        String antifrostTempValueStr = Integer.toString(settings.antifrostTemp);

        String awayStateStr = Integer.toString(settings.isAway ? 1 : 0);
        String awayTargetTempStr = Integer.toString(settings.awayTarget);

        // Nullable settings are left out of both the message and the auth list, so the two keep
        // the same order.
        String awayTimeStartStr = settings.awayTimeStart != null ? Long.toString(settings.awayTimeStart) : null;
        String awayTimeEndStr = settings.awayTimeEnd != null ? Long.toString(settings.awayTimeEnd) : null;
        String dstStartStr = settings.dstStart != null ? Integer.toString(settings.dstStart) : null;
        String dstFinishStr = settings.dstFinish != null ? Integer.toString(settings.dstFinish) : null;

        String altNTCOhm = settings.altNTCOmh != null ? Integer.toString(settings.altNTCOmh) : null;

        String settingsTimeStr = Long.toString(settings.settingsTime);

        String timeValue = getTimeVal();

        List<String> authValues = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        appendParam(sb, "command", "scfg", true);
        authValues.add("scfg");

        appendParam(sb, "ow", openWindowValueStr, false);
        authValues.add(openWindowValueStr);
        appendParam(sb, "as", adaptiveStartModeValueStr, false);
        authValues.add(adaptiveStartModeValueStr);
        appendParam(sb, "l", lockStateValueStr, false);
        authValues.add(lockStateValueStr);
        appendParam(sb, "ca", calibrationValueStr, false);
        authValues.add(calibrationValueStr);
        appendParam(sb, "af", antifrostTempValueStr, false);
        authValues.add(antifrostTempValueStr);

        appendParam(sb, "aw", awayStateStr, false);
        authValues.add(awayStateStr);
        appendParam(sb, "at", awayTargetTempStr, false);
        authValues.add(awayTargetTempStr);
        if(awayTimeStartStr != null) {
            appendParam(sb, "ats", awayTimeStartStr, false);
            authValues.add(awayTimeStartStr);
        }
        if(awayTimeEndStr != null) {
            appendParam(sb, "ate", awayTimeEndStr, false);
            authValues.add(awayTimeEndStr);
        }
        if(dstStartStr != null) {
            appendParam(sb, "ds", dstStartStr, false);
            authValues.add(dstStartStr);
        }
        if(dstFinishStr != null) {
            appendParam(sb, "df", dstFinishStr, false);
            authValues.add(dstFinishStr);
        }

        if(altNTCOhm != null) {
            appendParam(sb, "om", altNTCOhm, false);
            authValues.add(altNTCOhm);
        }

        appendParam(sb, "st", settingsTimeStr, false);
        authValues.add(settingsTimeStr);

        appendParam(sb, "time", timeValue, false);
        authValues.add(timeValue);

        // The password is only hashed into auth, never sent as a field.
        authValues.add(devicePassword);
        appendParam(sb, "auth", HTTPUtils.encodeHTTPString(getRegisteredAuth(keys, authValues.toArray(new String[authValues.size()]))), false);

        return getMessageBytes(sb);
    }

    public boolean doSendControlSetTarget(int targetTemperature, Long scheduleId, Integer antifrostTemperature, String devicePassword, IAdaxDeviceCommandCallback callback) {
        byte[] commandMessage = getControlSetTargetMessage(targetTemperature, scheduleId, antifrostTemperature, devicePassword, getKeys());
        if(commandMessage == null || commandMessage.length == 0 || callback == null || controlDBId == null) {
            return false;
        }
        return bleDevice.doSendControlCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, false, sent));
    }

    /**
     * Current Unix time in whole seconds as decimal text. Each authenticated message sends it in
     * "time" and includes it in its auth values.
     */
    private static String getTimeVal() {
        return Long.toString(System.currentTimeMillis()/1000);
    }

    /**
     * "tar" is always sent; "sId" and "mtar" only when non-null, each mirrored in the auth list at
     * the same position.
     */
    private static byte[] getControlSetTargetMessage(int targetTemperature, Long scheduleId, Integer antifrostTemperature, String devicePassword, Keys keys) {
        String targetTemperatureStr = Integer.toString(targetTemperature);
        String scheduleIdStr = scheduleId != null ? Long.toString(scheduleId) : null;
        String antifrostTemperatureStr = antifrostTemperature != null ? Integer.toString(antifrostTemperature) : null;
        String timeValue = getTimeVal();

        StringBuilder sb = new StringBuilder();
        List<String> authValues = new ArrayList<>();

        appendParam(sb, "command", "star", true);
        authValues.add("star");

        appendParam(sb, "tar", targetTemperatureStr, false);
        authValues.add(targetTemperatureStr);

        if(scheduleIdStr != null) {
            appendParam(sb, "sId", scheduleIdStr, false);
            authValues.add(scheduleIdStr);
        }
        if(antifrostTemperatureStr != null) {
            appendParam(sb, "mtar", antifrostTemperatureStr, false);
            authValues.add(antifrostTemperatureStr);
        }

        appendParam(sb, "time", timeValue, false);
        authValues.add(timeValue);

        authValues.add(devicePassword);
        appendParam(sb, "auth", HTTPUtils.encodeHTTPString(getRegisteredAuth(keys, authValues.toArray(new String[authValues.size()]))), false);

        return getMessageBytes(sb);
    }

    public boolean doSendControlBlink(boolean lightOn, String devicePassword, IAdaxDeviceCommandCallback callback) {
        byte[] commandMessage = getControlBlinkCommandMessage(lightOn, devicePassword, getKeys());
        if(commandMessage == null || commandMessage.length == 0 || callback == null || controlDBId == null) {
            return false;
        }
        return bleDevice.doSendControlCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, false, sent));
    }

    private static byte[] getControlBlinkCommandMessage(boolean lightOn, String devicePassword, Keys keys) {
        // The light state is sent as "1" or "0" in field "p".
        String lightOnStr = Integer.toString(lightOn ? 1 : 0);
        String timeValue = getTimeVal();

        StringBuilder sb = new StringBuilder();

        appendParam(sb, "command", "dbln", true);
        appendParam(sb, "p", lightOnStr, false);
        appendParam(sb, "time", timeValue, false);
        appendParam(sb, "auth", HTTPUtils.encodeHTTPString(getRegisteredAuth(keys, new String[] { "dbln", lightOnStr, timeValue, devicePassword })), false);

        return getMessageBytes(sb);
    }

    public boolean doSendControlGetSchedules(String devicePassword, IAdaxDeviceCommandCallback callback) {
        byte[] commandMessage = getGetSchedulesCommandMessage(devicePassword, getKeys());
        if(commandMessage == null || commandMessage.length == 0 || callback == null || controlDBId == null) {
            return false;
        }
        return bleDevice.doSendControlCommandMessage(commandMessage, sent -> this.afterSentCommand(callback, false, sent));
    }

    /**
     * Carries only time and auth besides the command name.
     */
    private static byte[] getGetSchedulesCommandMessage(String devicePassword, Keys keys) {
        String timeValue = getTimeVal();

        StringBuilder sb = new StringBuilder();

        appendParam(sb, "command", "gsch", true);
        appendParam(sb, "time", timeValue, false);
        appendParam(sb, "auth", HTTPUtils.encodeHTTPString(getRegisteredAuth(keys, new String[] { "gsch", timeValue, devicePassword })), false);

        return getMessageBytes(sb);
    }

    /**
     * Reads instead of writing. The lambda maps any data to OK and null to ERROR_UNKNOWN and calls
     * the callback directly with false as its third argument, without passing through
     * afterSentCommand.
     */
    public boolean doReadControlCommand(IAdaxDeviceCommandCallback callback) {
        if(callback == null || controlDBId == null) {
            return false;
        }

        return bleDevice.doReadControlCommand(resultData -> {
            if(resultData == null) {
                Log.w(LOG_TAG, "doReadControlCommand: read failed");
            }

            if(callback != null) {
                CommandStatus status = resultData != null ? CommandStatus.OK : CommandStatus.ERROR_UNKNOWN;
                callback.run(status.getId(), resultData, false);
            }
        });
    }

    /**
     * Replaces only "&" with "%26", so the value cannot start an extra field; every other
     * character passes unchanged.
     */
    private static String encodeStringForCommand(String str) {
        return str.replaceAll("[&]", "%26");
    }

    /**
     * The values are hashed in the given order by Keys.getSha1AsciiOnly and Base64-encoded. trim
     * drops the line break that Base64.DEFAULT appends. Callers then URL-encode the result because
     * Base64 output can contain "+", "/" and "=".
     */
    private static String getRegisteredAuth(Keys keys, String... values) {
        return Base64.encodeToString(Keys.getSha1AsciiOnly(values), Base64.DEFAULT).trim();
    }

    /**
     * Created on first use and then reused for every later command.
     */
    private Keys getKeys() {
        if(keys == null) {
            keys = new Keys();
        }
        return keys;
    }

    /**
     * Refuses null and duplicates with false; true means the listener was added.
     */
    public boolean addListener(IAdaxBleDeviceEventListener listener) {
        if(listener != null) {
            if(listeners == null) {
                listeners = new ArrayList<>();
                listeners.add(listener);
                return true;
            }
            else if(!listeners.contains(listener)) {
                listeners.add(listener);
                return true;
            }
        }
        return false;
    }

    public boolean removeListener(IAdaxBleDeviceEventListener listener) {
        if(listener != null && listeners != null) {
            return listeners.remove(listener);
        }
        return false;
    }

    public boolean removeAllListeners() {
        if(listeners != null && listeners.size() > 0) {
            listeners.clear();
            return true;
        }
        return false;
    }

    private void notifyListenersConnected() {
        // Iterates a copy, so a listener may add or remove listeners during its callback. The
        // count is taken just before copying and equals the copy's size.
        int count = listeners != null ? listeners.size() : 0;
        if (count > 0) {
            List<IAdaxBleDeviceEventListener> listenersCopy = new ArrayList<>(listeners);
            for(int i = 0; i < count; i++) {
                listenersCopy.get(i).onConnected(this);
            }
        }
    }

    /**
     * Same copy-then-iterate approach as notifyListenersConnected, passing wasFailure to each
     * listener.
     */
    private void notifyListenersDisconnected(boolean wasFailure) {
        int count = listeners != null ? listeners.size() : 0;
        if (count > 0) {
            List<IAdaxBleDeviceEventListener> listenersCopy = new ArrayList<>(listeners);
            for(int i = 0; i < count; i++) {
                listenersCopy.get(i).onDisconnected(this, wasFailure);
            }
        }
    }


    // MESSAGE CONSTRUCTION HELPERS

    private static void appendParam(StringBuilder sb, String paramName, String paramValue, boolean isFirst) {
        // Values are appended as given, so callers must escape "&" themselves. Passwords,
        // identifiers and auth values go through encodeHTTPString for this reason.
        if(!isFirst) {
            sb.append("&");
        }
        sb.append(paramName);
        sb.append("=");
        sb.append(paramValue);
    }

    /**
     * US-ASCII encoding turns any non-ASCII character into "?", so values must already be escaped
     * or plain ASCII.
     */
    private static byte[] getMessageBytes(StringBuilder commandStrBuilder) {
        return commandStrBuilder != null
                ? commandStrBuilder.toString().getBytes(StandardCharsets.US_ASCII)
                : null;
    }

    // CONFIGURE WIFI MESSAGE HELPERS

    public static List<byte[]> getWifiPassVariations(String devicePassword) {
        // Returns candidate PSK byte forms of a password, each non-empty and at most 64 bytes. A
        // password of only letters and digits yields just its ISO-8859-1 bytes. Anything else also
        // tries UTF-8, skipped when identical to the ISO-8859-1 form, and UTF-16, which in Java
        // starts with a 2-byte byte-order mark.
        if(devicePassword == null) {
            return null;
        }

        // An empty string also fails this pattern. Any space or punctuation counts as non-ASCII
        // here: "my pass" yields 7 ISO-8859-1 bytes, no UTF-8 form because it is identical, and 16
        // UTF-16 bytes.
        boolean isASCII = devicePassword.matches("[A-Za-z0-9]+");

        final int pskLimit64Chars = 64;

        List<byte[]> psk = new ArrayList<>();

        byte[] bytesISO88591 = devicePassword.getBytes(StandardCharsets.ISO_8859_1);
        if(bytesISO88591 != null && bytesISO88591.length > 0 && bytesISO88591.length <= pskLimit64Chars) {
            psk.add(bytesISO88591);
        }
        if(!isASCII) {
            byte[] bytesUTF8 = devicePassword.getBytes(StandardCharsets.UTF_8);
            if(bytesUTF8 != null && bytesUTF8.length > 0 && bytesUTF8.length <= pskLimit64Chars
                    && (bytesISO88591 == null || !Arrays.equals(bytesUTF8, bytesISO88591)))
            {
                psk.add(bytesUTF8);
            }

            // For "é": 1 ISO-8859-1 byte, 2 UTF-8 bytes, 4 UTF-16 bytes. A password over 31
            // characters exceeds 64 UTF-16 bytes and gets no UTF-16 form.
            byte[] bytesUTF16 = devicePassword.getBytes(StandardCharsets.UTF_16);
            if(bytesUTF16 != null && bytesUTF16.length > 0 && bytesUTF16.length <= pskLimit64Chars) {
                psk.add(bytesUTF16);
            }
        }
        return psk;
    }

    /**
     * Splits a list of fixed 32-byte records into SSIDs, each cut at its terminator by
     * ByteConversionUtils. Null or empty input gives null.
     */
    public static List<byte[]> getWifiListSSIDS(byte[] wifiListBytes) {
        final int ssidCharLimit = 32;

        int totalLength = wifiListBytes != null ? wifiListBytes.length : 0;
        if(totalLength <= 0) {
            return null;
        }

        List<byte[]> ssids = new ArrayList<>(totalLength/ssidCharLimit + 1);

        int startIndex = 0;
        int length;
        int endIndex;
        while(true) {
            endIndex = startIndex + ssidCharLimit;
            // A trailing partial record is ignored. From 70 bytes, records start at 0 and 32, and
            // the last 6 bytes are dropped because 64 + 32 > 70.
            if(endIndex > totalLength) {
                break;
            }

            length = ByteConversionUtils.getLengthToTerminator(wifiListBytes, startIndex, ssidCharLimit);
            byte[] ssidBytes = new byte[length];
            for (int i = 0; i < length; i++) {
                ssidBytes[i] = wifiListBytes[startIndex + i];
            }
            ssids.add(ssidBytes);

            startIndex = endIndex;
        }

        // Only empty entries at the end are removed. An empty SSID between non-empty ones stays in
        // place.
        for(int i = ssids.size()-1; i >= 0; i--) {
            if(ssids.get(i).length == 0) {
                ssids.remove(i);
            }
            else break;
        }

        return ssids;
    }
}
