/*
 * Drives one heater over HTTP on the local network. Public read and write methods queue named
 * requests on the DeviceConnector base, and serviceRequest, the override that handles a queued
 * request, dispatches on the name to a builder that forms a /client or /upgrade URL and sends it
 * as a GET, a POST or a raw POST. Firmware state set by a descriptor read decides two things for
 * each later command: whether it carries a time parameter with a Basic Authorization digest, a
 * plain sign parameter holding the password, both or neither, and which data model version parses
 * the JSON reply. Busy or timed-out attempts are re-queued with a deadline, and finished requests
 * report through callbacks posted on uiHandler. While delaying is on, new requests are buffered in
 * delayedCommands and only reach the base queue when delaying is switched off, or they are
 * cancelled by stop.
 */
package com.ralnerix.smarthome.heater.connectors;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.core.util.Pair;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.DeviceStatus;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.Keys;
import com.ralnerix.smart.heater.utils.SmartHeaterJsonMarshaller;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.HTTPDisconnectRunnable;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds HTTP transport, per-firmware request signing and a local buffer for held-back requests to
 * the base connector's request queue. One instance talks to the single address given at
 * construction.
 */
public class AdaxHttpDeviceConnector extends DeviceConnector {

    private final static String LOG_TAG = AdaxHttpDeviceConnector.class.getSimpleName();

    /**
     * Request names are queue keys that are never sent to the device. serviceReadRequest and
     * serviceWriteRequest compare them with equals to choose which HTTP call to make, so each name
     * must stay distinct.
     */
    private final static String READ_PARAM_DEVICE_DESCRIPTOR = "GetDeviceDescriptor";
    private final static String READ_PARAM_STATUS = "GetStatus";

    private final static String WRITE_PARAM_SET_TARGET = "SetTarget";
    private final static String WRITE_PARAM_QUICK_UPDATE = "QuickUpdate";
    private final static String WRITE_PARAM_SET_PASSWORD = "SetPassword";
    private final static String WRITE_PARAM_SET_CLOUD_PARAMS = "SetCouldParams";
    private final static String WRITE_PARAM_SET_QUICK_JOIN_PARAMS = "SetQuickJoinParams";
    private final static String WRITE_PARAM_SET_FIRMWARE_UPDATE_START = "SetFirmwareUpdateStart";
    private final static String WRITE_PARAM_SET_FIRMWARE_UPDATE_DATA = "SetFirmwareUpdateNextData";
    private final static String WRITE_PARAM_SET_FIRMWARE_UPDATE_FINISH = "SetFirmwareUpdateFinish";
    private final static String WRITE_PARAM_SET_START_BLINK = "StartBlink";
    private final static String WRITE_PARAM_SET_STOP_BLINK = "StopBlink";
    @Deprecated
    private final static String WRITE_PARAM_REBOOT = "Reboot";

    /**
     * Values of the command URL parameter. Most of them are also the first string fed into the
     * Authorization digest, so changing one changes both the URL and the signature.
     */
    private final static String COMMAND_SET_TARGET_TEMP = "set_temp";
    private final static String COMMAND_REFRESH_DATA = "refresh_data";
    private final static String COMMAND_SET_PASSWORD = "set_password";
    private final static String COMMAND_SET_CLOUD_PARAMS = "save_key_and_finish";
    private final static String COMMAND_SET_QUICK_JOIN_PARAMS = "qj";
    private final static String COMMAND_SET_START_BLINK = "start_leds_blink";
    private final static String COMMAND_SET_STOP_BLINK = "stop_leds_blink";
    private final static String COMMAND_SET_FIRMWARE_START = "start";
    private final static String COMMAND_SET_FIRMWARE_CHUNK = "data";
    private final static String COMMAND_SET_FIRMWARE_END = "reset";
    private final static String COMMAND_GET_STATUS = "stat";
    private final static String COMMAND_GET_INFO = "info";
    private final static String COMMAND_REBOOT = "reboot";

    /**
     * Query parameter names. appendParam writes them verbatim, so they must contain nothing that
     * needs URL encoding.
     */
    private final static String HTTP_PARAM_COMMAND = "command";
    private final static String HTTP_PARAM_KEY = "key";
    private final static String HTTP_PARAM_SSID = "ssid";
    private final static String HTTP_PARAM_PSK = "psk";
    private final static String HTTP_PARAM_NEW_PASSWORD = "newPassword";
    private final static String HTTP_PARAM_ID = "id";
    private final static String HTTP_PARAM_SIGNATURE = "signature";
    private final static String HTTP_PARAM_VALUE = "value";
    private final static String HTTP_PARAM_TIME = "time";
    private final static String HTTP_PARAM_SIGN = "sign";

    /**
     * Every result callback and every disconnect watchdog is posted here, so callbacks run on this
     * handler's thread rather than on the thread servicing the request.
     */
    private final Handler uiHandler;

    /**
     * Connect timeout used for every request. Each watchdog delay is this value plus the read
     * timeout chosen for that request.
     */
    private final int timeoutConnectionMs;
    /**
     * timeoutReadMs applies to ordinary requests. timeoutReadLongMs applies when a caller asks for
     * the long timeout, as the cloud and quick-join posts do. timeoutFirmwareMs applies only to
     * raw firmware chunk uploads.
     */
    private final int timeoutReadMs;
    private final int timeoutReadLongMs;
    private final int timeoutFirmwareMs;

    /**
     * Only returned by getForcedEntityId; nothing else in this class reads it.
     */
    private final Long forcedEntityId;

    /**
     * Full base URLs built once in the constructor. Every command URL begins with one of them
     * before appendParam adds the query string.
     */
    private final String clientHost;
    private final String firmwareUpdateHost;

    /**
     * Access point identity captured at creation. After a timeout, a retry is scheduled only while
     * the network accessor reports this same BSSID or none at all.
     */
    private final String bssId;
    private final String ipString;

    /**
     * busyRetryDelayMs is the minimum gap between the start of a failed attempt and its retry.
     * maxBusyRetryCount is the attempt ceiling checked in getRetryDelayTillMs.
     */
    private final long busyRetryDelayMs;
    private final int maxBusyRetryCount;

    /**
     * Single reusable builder handed out by getTempStringBuilder, created on first use.
     */
    private StringBuilder tempBuilder;

    /**
     * The current device password. It is used both as the sign URL value and as the last digest
     * input, and it is replaced after a successful password or quick-join write.
     */
    private String pass;
    /**
     * Requests held back while isDelayCommands is true, kept in the order they were added.
     * setDelayCommands(false) flushes them and stop with finish and cancel set cancels them.
     */
    private List<ConnectorRequest> delayedCommands;
    private boolean isDelayCommands;

    /**
     * All four values below are set together in setFirmwareVersionStr: the version string, the
     * data model version passed to every JSON parse, and the two flags that choose how requests
     * are signed.
     */
    private String firmwareVersionStr;
    private long dataModelVersion;
    private boolean useBasicAuthSigning;
    private boolean useSignUrlParam;

    /**
     * Created per connector and passed into each JSON parse of a response.
     */
    private final SmartHeaterJsonMarshaller jsonMarshaller;
    private final Keys keys;
    /**
     * Source of the current BSSID, consulted only when deciding whether to retry after a timeout.
     * A null accessor means timeouts are never retried.
     */
    private final INetStateAccessor netStateAccessor;

    /**
     * Stores the timing and retry settings, builds the /client and /upgrade base URLs from
     * ipString, and resets the firmware state. Requests therefore start with the signing flags
     * AdaxDeviceUtils gives for a null version of unknown type, and with a data model version of
     * 0, until a descriptor read replaces them.
     */
    public AdaxHttpDeviceConnector(final String ipString,
                                   String bssId,
                                   final String password,
                                   final Long forcedEntityId,
                                   final Handler uiHandler,
                                   final INetStateAccessor netStateAccessor,
                                   final int timeoutConnectionMs,
                                   final int timeoutReadMs,
                                   final int timeoutReadLongMs,
                                   final int timeoutFirmwareMs,
                                   final long delayAfterWriteMs,
                                   final long busyRetryDelayMs,
                                   final int maxBusyRetryCount) {
        super(delayAfterWriteMs, false);

        this.jsonMarshaller = new SmartHeaterJsonMarshaller();
        this.keys = new Keys();

        this.ipString = ipString;
        this.bssId = bssId;

        // ipString is placed unchanged between the scheme and the path, so whatever host form the
        // caller gives ends up in every URL.
        clientHost = "http://" + ipString + "/client";
        firmwareUpdateHost = "http://" + ipString + "/upgrade";

        this.forcedEntityId = forcedEntityId;

        this.uiHandler = uiHandler;
        this.netStateAccessor = netStateAccessor;
        this.timeoutConnectionMs = timeoutConnectionMs;
        this.timeoutReadMs = timeoutReadMs;
        this.timeoutReadLongMs = timeoutReadLongMs;
        this.timeoutFirmwareMs = timeoutFirmwareMs;
        this.busyRetryDelayMs = busyRetryDelayMs;
        this.maxBusyRetryCount = maxBusyRetryCount;

        // Must exist before any request is added, because addWriteRequest and addReadRequest may
        // append to it as soon as delaying is switched on.
        this.delayedCommands = new ArrayList<>();

        // Both setters take the instance lock. They run after every final field is assigned.
        setPassword(password);
        setFirmwareVersionStr(null, DeviceType.UNKNOWN, false);
    }

    public void setPassword(String pass) {
        synchronized (this) {
            this.pass = pass;
        }
    }

    /**
     * Switching delaying on only changes where later requests go. Switching it off moves every
     * buffered request into the base queue in its original order, keeping its retry counter, delay
     * deadline and callback, and then empties the buffer.
     */
    public void setDelayCommands(boolean delayCommands) {
        isDelayCommands = delayCommands;
        if (delayCommands == false) {
            if (delayedCommands.size() > 0) {
                // all delayed commands need to be put into actual queue
                for (ConnectorRequest request : delayedCommands) {
                    // Calls the base class directly, so flushed requests go straight to the real
                    // queue and never pass through this class's buffering overrides again.
                    if (request.isWriting()) {
                        super.addWriteRequest(request.getParamName(), request.getExtraId(), request.getWriteValue(), request.getRetryCounter(), request.getDelayTill(), request.getCallbackObject());
                    }
                    else {
                        super.addReadRequest(request.getParamName(), request.getExtraId(), request.getRetryCounter(), request.getDelayTill(), request.getCallbackObject());
                    }
                }

                delayedCommands.clear();
            }
        }
    }

    /**
     * All derived values are computed first and then assigned as a group under the lock. The data
     * model version is mapped from the string whenever a version is given or the call comes from a
     * device read, even when that read found no version; otherwise it is 0. The two signing flags
     * come from AdaxDeviceUtils for the given version and device type.
     */
    public void setFirmwareVersionStr(final String firmwareVersionStr, final DeviceType deviceType, final boolean readFromDevice) {
        synchronized (this) {

            long dataModelVersion = firmwareVersionStr != null || readFromDevice ? AdaxDeviceUtils.mapDeviceFirmwareVersionToDataModelVersion(firmwareVersionStr) : 0L;
            boolean useBasicAuthSigning = isFirmwareWithCommandSigning(firmwareVersionStr, deviceType);
            boolean useSignUrlParam = isFirmwareWithPasswordInCommands(firmwareVersionStr, deviceType);

            this.firmwareVersionStr = firmwareVersionStr;
            this.dataModelVersion = dataModelVersion;
            this.useBasicAuthSigning = useBasicAuthSigning;
            this.useSignUrlParam = useSignUrlParam;
        }
    }

    /**
     * When this is true, requests carry the URL-encoded password as the sign parameter; see
     * appendSignParamMaybe.
     */
    protected static boolean isFirmwareWithPasswordInCommands(final String firmwareVersionStr, final DeviceType deviceType) {
        return AdaxDeviceUtils.isFirmwareWithPasswordInCommands(firmwareVersionStr, deviceType);
    }

    /**
     * When this is true, requests carry a time parameter and an Authorization header built by
     * getBasicAuthBytes.
     */
    private static boolean isFirmwareWithCommandSigning(final String firmwareVersionStr, final DeviceType deviceType) {
        return AdaxDeviceUtils.isFirmwareWithCommandSigning(firmwareVersionStr, deviceType);
    }

    /**
     * Returns the last value stored by setFirmwareVersionStr, which is null right after
     * construction.
     */
    public String getFirmwareVersionStr() {
        return firmwareVersionStr;
    }


    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    public Long getForcedEntityId() {
        return forcedEntityId;
    }

    public String getIpString() {
        return ipString;
    }

    public String getBssId() {
        return bssId;
    }

    public String getPassword() {
        return pass;
    }

    /**
     * The blink requests carry a null value because both blink commands take no payload beyond the
     * command, time and signature.
     */
    public void writeStartBlink(final IWriteCallback callback) {
        addWriteRequest(
                WRITE_PARAM_SET_START_BLINK,
                null,
                callback);
    }

    public void writeStopBlink(final IWriteCallback callback) {
        addWriteRequest(
                WRITE_PARAM_SET_STOP_BLINK,
                null,
                callback);
    }

    /**
     * The Integer is sent as its decimal string, both as the value parameter and inside the
     * digest. A null temperature fails the instanceof check at service time and completes as
     * invalid without any network call.
     */
    public void writeTarget(final Integer temperature, final IWriteCallback callback) {
        addWriteRequest(
                WRITE_PARAM_SET_TARGET,
                temperature,
                callback);
    }

    /**
     * Queues the refresh_data command with no payload. It is signed like the other plain commands.
     */
    public void writeQuickUpdate(final IWriteCallback callback) {
        addWriteRequest(
                WRITE_PARAM_QUICK_UPDATE,
                null,
                callback);
    }

    /**
     * The HeaterLoginData itself is the write value. Its private key and id are read only when the
     * request is serviced, not when it is queued.
     */
    public void writeCouldParams(final HeaterLoginData heaterLoginData, final IWriteCallback callback) {
        addWriteRequest(
                WRITE_PARAM_SET_CLOUD_PARAMS,
                heaterLoginData,
                callback);
    }

    /**
     * Packs the four values into one QuickJoinParams so they travel through the queue as a single
     * write value. When the device accepts the command, the connector switches to newPassword for
     * later requests.
     */
    public void writeQuickJoin(final String ssid,
                               final String psk,
                               final HeaterLoginData heaterLoginData,
                               final String newPassword,
                               final IWriteCallback callback) {
        addWriteRequest(
                WRITE_PARAM_SET_QUICK_JOIN_PARAMS,
                new QuickJoinParams(ssid, psk, heaterLoginData, newPassword),
                callback);
    }

    /**
     * With ignoreDelay the request goes straight to the base queue with retry counter 0 and no
     * deadline, skipping this class's buffer even while delaying is on. Otherwise it uses the
     * inherited three-argument overload. A null or empty newPass is rejected at service time.
     */
    public void writePassword(boolean ignoreDelay, final String newPass, final IWriteCallback callback) {
        if (ignoreDelay) {
            super.addWriteRequest(WRITE_PARAM_SET_PASSWORD, null, newPass, 0, 0, callback);
        }
        else {
            addWriteRequest(
                    WRITE_PARAM_SET_PASSWORD,
                    newPass,
                    callback);
        }
    }

    /**
     * Pairs the mode flag with the signature bytes. serviceWriteRequest turns true into update
     * mode 2 and false into mode 1. A null flag or null signature fails its instanceof check and
     * makes the request invalid.
     */
    public void writeFirmwareUpdateStart(final Boolean extendedFirmware, final byte[] signature, final IWriteCallback callback) {
        addWriteRequest(
                WRITE_PARAM_SET_FIRMWARE_UPDATE_START,
                new Pair(extendedFirmware, signature),
                callback);
    }

    /**
     * Each chunk is its own queued request, uploaded as a raw body under the firmware timeout. A
     * null chunk is reported as invalid; an empty array passes the check and is posted with no
     * body.
     */
    public void writeFirmwareUpdateNextChunk(final byte[] chunkBytes, final IWriteCallback callback) {
        addWriteRequest(
                WRITE_PARAM_SET_FIRMWARE_UPDATE_DATA,
                chunkBytes,
                callback);
    }

    /**
     * The finish request is never retried, so its callback fires after the first attempt whatever
     * the outcome. A null value is rejected as invalid.
     */
    public void writeFirmwareUpdateFinish(final Long value, final IWriteCallback callback) {
        addWriteRequest(
                WRITE_PARAM_SET_FIRMWARE_UPDATE_FINISH,
                value,
                callback);
    }

    /**
     * A successful descriptor read also updates the firmware state, which decides how every later
     * request is signed and parsed. ignoreDelay bypasses the delay buffer in the same way as
     * writePassword.
     */
    public void readDeviceDescriptor(boolean ignoreDelay, final IReadCallback callback) {
        if (ignoreDelay) {
            super.addReadRequest(READ_PARAM_DEVICE_DESCRIPTOR, null, 0, 0, callback);
        }
        else {
            addReadRequest(
                    READ_PARAM_DEVICE_DESCRIPTOR,
                    callback);
        }
    }

    /**
     * The delayed path starts the retry counter at maxBusyRetryCount. The check counter + 1 <
     * maxBusyRetryCount in getRetryDelayTillMs then fails, so a failed status read is reported at
     * once. The ignoreDelay path starts at 0 and can be retried.
     */
    public void readStatus(final boolean ignoreDelay, final IReadCallback callback) {
        if (ignoreDelay) {
            super.addReadRequest(READ_PARAM_STATUS, null, 0, 0, callback);
        }
        else {
            addReadRequest(
                    READ_PARAM_STATUS,
                    null,
                    maxBusyRetryCount,
                    0,
                    callback);
        }
    }

    /**
     * Performs one write attempt and returns the absolute time at which to retry, or 0 when the
     * request is finished. The callback fires only when 0 is returned, so a retried request
     * reports exactly once, after its last attempt.
     */
    private long serviceWriteRequest(final ConnectorRequest request, final boolean cancelled) {
        long retryDelayTillMs = 0;
        boolean writeOk = false;
        ClientErrorHolder clientErrorHolder;
        boolean valid = true;
        // Captured before the network call. It supplies the seconds value that is sent and signed,
        // and it is the start time from which the retry gap is measured.
        final long dataTime = System.currentTimeMillis();

        // A cancelled request makes no network call. It is reported as DeviceCommandCancelled to
        // whichever write callback type it carries, and returning 0 keeps it from being re-queued.
        if (cancelled) {
            final Object callbackObject = request.getCallbackObject();
            if (callbackObject instanceof IWriteCallback) {
                uiHandler.post(
                        () -> ((IWriteCallback) callbackObject).onWrote(
                                false,
                                new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)
                        ));
            }
            if (callbackObject instanceof IWriteNewCallback) {
                uiHandler.post(
                        () -> ((IWriteNewCallback) callbackObject).onWrote(
                                null,
                                new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)
                        ));
            }

            return 0;
        }

        final String command = request.getParamName();
        final Object writeValue = request.getWriteValue();
        clientErrorHolder = new ClientErrorHolder();
        // Whole seconds since the epoch, truncated: a dataTime of 12345678 ms gives 12345.
        final Long connectionTimeSeconds = dataTime / 1000;

        if (WRITE_PARAM_SET_START_BLINK.equals(command)) {
            writeOk = writeRemoteDoStartBlink(connectionTimeSeconds, clientErrorHolder);
        }
        else if (WRITE_PARAM_SET_STOP_BLINK.equals(command)) {
            writeOk = writeRemoteDoStopBlink(connectionTimeSeconds, clientErrorHolder);
        }
        else if (WRITE_PARAM_SET_CLOUD_PARAMS.equals(command)) {
            if (writeValue instanceof HeaterLoginData) {
                writeOk = writeRemoteCloudParams((HeaterLoginData)writeValue, connectionTimeSeconds, clientErrorHolder);
            }
            else {
                valid = false;
            }
        }
        else if (WRITE_PARAM_SET_QUICK_JOIN_PARAMS.equals(command)) {
            if (writeValue instanceof QuickJoinParams) {
                final QuickJoinParams params = (QuickJoinParams)writeValue;
                writeOk = writeRemoteQuickJoinParams(
                        params.ssid,
                        params.psk,
                        params.loginData,
                        params.newPassword,
                        connectionTimeSeconds,
                        clientErrorHolder);
                // The stored password changes only after the device accepted the command. Later
                // requests then sign with the new password, while a failed attempt keeps the old
                // one for its retry.
                if (writeOk) {
                    setPassword(params.newPassword);
                }
            }
            else {
                valid = false;
            }
        }
        else if (WRITE_PARAM_SET_PASSWORD.equals(command)) {
            // Requires a non-empty String. Anything else sends nothing and clears valid.
            if (writeValue instanceof String && ((String)writeValue).length() > 0) {
                final String newPass = (String)writeValue;
                writeOk = writeRemotePassword(newPass, connectionTimeSeconds, clientErrorHolder);
                if (writeOk) {
                    setPassword(newPass);
                }
            }
            else {
                valid = false;
            }
        }
        else if (WRITE_PARAM_SET_TARGET.equals(command)) {
            if (writeValue instanceof Integer) {
                writeOk = writeRemoteTarget((Integer)writeValue, connectionTimeSeconds, clientErrorHolder);
            }
            else {
                valid = false;
            }
        }
        else if (WRITE_PARAM_QUICK_UPDATE.equals(command)) {
            writeOk = writeRemoteQuickUpdate(connectionTimeSeconds, clientErrorHolder);
        }
        else if (WRITE_PARAM_REBOOT.equals(command)) {
            writeOk = writeRemoteReboot(connectionTimeSeconds, clientErrorHolder);
        }
        else if (WRITE_PARAM_SET_FIRMWARE_UPDATE_START.equals(command)) {
            if (writeValue instanceof Pair) {
                final Pair pair = (Pair)writeValue;
                if (pair.first instanceof Boolean && pair.second instanceof byte[]) {
                    // Maps the Boolean to the numeric update mode sent as the value parameter:
                    // true becomes 2 and false becomes 1.
                    writeOk = writeRemoteFirmwareUpdateStart(
                            ((Boolean) pair.first) ? 2 : 1,
                            (byte[]) pair.second,
                            connectionTimeSeconds,
                            clientErrorHolder);
                }
                else {
                    valid = false;
                }
            }
            else {
                valid = false;
            }
        }
        else if (WRITE_PARAM_SET_FIRMWARE_UPDATE_DATA.equals(command)) {
            if (writeValue instanceof byte[]) {
                writeOk = writeRemoteFirmwareUpdateData((byte[])writeValue, connectionTimeSeconds, clientErrorHolder);
            }
            else {
                valid = false;
            }
        }
        else if (WRITE_PARAM_SET_FIRMWARE_UPDATE_FINISH.equals(command)) {
            if (writeValue instanceof Long) {
                writeOk = writeRemoteFirmwareUpdateEnd((Long)writeValue, connectionTimeSeconds, clientErrorHolder);
            }
            else {
                valid = false;
            }
        }
        else {
            // An unknown name makes no request and leaves writeOk false. valid stays true, so only
            // this message is logged, and the callback later reports failure.
            Log.e(getLogTag(), "serviceWriteRequest unsupported param name: " + command);
        }

        if (valid == false) {
            Log.e(getLogTag(), "serviceWriteRequest invalid param value for: " + command);
        }

        // no retries for the firmware finish command
        if (WRITE_PARAM_SET_FIRMWARE_UPDATE_FINISH.equals(command) == false) {
            // A non-zero deadline comes back only for busy or timeout errors while attempts
            // remain; otherwise the request finishes now.
            retryDelayTillMs = getRetryDelayTillMs(
                    writeOk,
                    request,
                    clientErrorHolder,
                    dataTime);
        }

        if (retryDelayTillMs == 0) {
            // done ok or done without retry
            final Object callbackObject = request.getCallbackObject();
            // Copied into an effectively final local because the posted lambdas capture it, and
            // writeOk itself is reassigned above.
            final boolean wroteOk = writeOk;
            if (callbackObject instanceof IWriteCallback) {
                uiHandler.post(
                        () -> ((IWriteCallback) callbackObject).onWrote(
                                wroteOk,
                                clientErrorHolder
                        ));
            }

            // IWriteNewCallback receives a null value on every path in this class. Only the error
            // holder tells success from failure.
            if (callbackObject instanceof IWriteNewCallback) {
                uiHandler.post(
                        () -> ((IWriteNewCallback) callbackObject).onWrote(
                                null,
                                clientErrorHolder
                        ));
            }
        }

        return retryDelayTillMs;
    }

    /**
     * Follows the same pattern as the write path: one attempt, where a non-null result counts as
     * success. It returns a retry deadline or 0 and posts onRead only when the request is
     * finished.
     */
    private long serviceReadRequest(final ConnectorRequest request, final boolean cancelled) {
        long retryDelayTillMs;
        Object result = null;
        ClientErrorHolder clientErrorHolder;
        final long dataTime = System.currentTimeMillis();

        if (cancelled) {
            final Object callbackObject = request.getCallbackObject();
            if (callbackObject instanceof IReadCallback) {
                uiHandler.post(
                        () -> ((IReadCallback)callbackObject).onRead(
                                null,
                                new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)
                        ));
            }

            return 0;
        }

        final String command = request.getParamName();

        clientErrorHolder = new ClientErrorHolder();
        final Long connectionTimeSeconds = dataTime / 1000;

        if (READ_PARAM_DEVICE_DESCRIPTOR.equals(command)) {
            // The descriptor drives the firmware state. Its firmware version, or null when it has
            // no version block, goes with the derived device type to setFirmwareVersionStr with
            // readFromDevice set to true. This changes signing and parsing for every later
            // request.
            DeviceDescriptor deviceDescriptor = getRemoteDeviceDescriptor(clientErrorHolder);
            result = deviceDescriptor;
            if (result != null) {
                String firmwareVersionStr = deviceDescriptor.getVersion() != null ? deviceDescriptor.getVersion().getFirmware() : null;
                setFirmwareVersionStr(
                        firmwareVersionStr,
                        AdaxDeviceUtils.getDeviceType(deviceDescriptor),
                        true);
            }
        }
        else if (READ_PARAM_STATUS.equals(command)) {
            // Uses the firmware state as it stands now, so a status read issued before any
            // descriptor read is signed by the defaults set in the constructor.
            result = getRemoteStatus(connectionTimeSeconds, clientErrorHolder);
        }
        else {
            Log.e(getLogTag(), "serviceReadRequest unsupported read param name: " + command);
        }

        // Any read with a null result counts as a failure, including an unknown command name. Only
        // busy and timeout errors can lead to a retry.
        retryDelayTillMs = getRetryDelayTillMs(
                result != null,
                request,
                clientErrorHolder,
                dataTime);

        if (retryDelayTillMs == 0) {
            // done ok or done without retry
            final Object callbackObject = request.getCallbackObject();
            final Object readResult = result;
            if (callbackObject instanceof IReadCallback) {
                uiHandler.post(
                        () -> ((IReadCallback)callbackObject).onRead(
                                readResult,
                                clientErrorHolder
                        ));
            }
        }

        return retryDelayTillMs;
    }

    /**
     * Handles one queued request. When a servicing method returns a deadline, the same request is
     * added back to the base queue with its retry counter raised by one and that deadline,
     * bypassing the delay buffer. Its callback has not fired yet and fires after the final
     * attempt.
     */
    @Override
    protected void serviceRequest(final ConnectorRequest request, final boolean cancelled) {
        long retryDelayTillMs = 0;

        if (request.isWriting()) {
            retryDelayTillMs = serviceWriteRequest(request, cancelled);
            if (retryDelayTillMs != 0) {
                Log.w(LOG_TAG, "serviceRequest retrying write " + request.getParamName() + " " + (request.getRetryCounter() + 1));
                super.addWriteRequest(request.getParamName(), request.getExtraId(), request.getWriteValue(), request.getRetryCounter() + 1, retryDelayTillMs, request.getCallbackObject());
            }
        }
        else {
            retryDelayTillMs = serviceReadRequest(request, cancelled);
            if (retryDelayTillMs != 0) {
                Log.w(LOG_TAG, "serviceRequest retrying read " + request.getParamName() + " " + (request.getRetryCounter() + 1));
                super.addReadRequest(request.getParamName(), request.getExtraId(), request.getRetryCounter() + 1, retryDelayTillMs, request.getCallbackObject());
            }
        }
    }

    /**
     * Writes ?name=value for the first parameter and &name=value for each one after it. The value
     * is appended exactly as given, so callers must encode it first where needed.
     */
    private void appendParam(final StringBuilder stringBuilder,
                             final String name,
                             final String value,
                             final boolean firstParam) {
        if (firstParam) {
            stringBuilder.append("?");
        }
        else {
            stringBuilder.append("&");
        }
        stringBuilder.append(name).append("=").append(value);
    }

    /**
     * Appends sign=<URL-encoded password> only on firmware that expects the password in commands.
     * A null password is sent as an empty value.
     */
    private void appendSignParamMaybe(StringBuilder stringBuilder) {
        if (useSignUrlParam) {
            final String passToSend = pass != null ? pass : "";
            appendParam(stringBuilder, HTTP_PARAM_SIGN, HTTPUtils.encodeHTTPString(passToSend), false);
        }
    }

    /**
     * Always returns the seconds string but appends time= only when signing is on. Callers feed
     * the returned string into the digest, which is built only when signing is on, so the URL and
     * the digest always agree.
     */
    private String appendTimeParamMaybe(StringBuilder stringBuilder, final Long connectionTimeSeconds) {
        final String timeString = connectionTimeSeconds != null ? connectionTimeSeconds.toString() : "";
        if (useBasicAuthSigning) {
            appendParam(stringBuilder, HTTP_PARAM_TIME, timeString, false);
        }
        return timeString;
    }

    /**
     * Supplies the last element of every digest: the current password, or an empty string when it
     * is null.
     */
    private String getBasicAuthAdditionalObject() {
        return pass != null ? pass : "";
    }

    /**
     * With signing on, the given strings, in order, are turned into bytes by
     * Keys.getSha1AsciiOnly. createConnection sends those bytes Base64-encoded in a Basic
     * Authorization header. With signing off this returns null and no header is sent. The order of
     * the strings is part of the result, so reordering them in a caller changes the signature.
     */
    private byte[] getBasicAuthBytes(final String... params) {
        return useBasicAuthSigning ? Keys.getSha1AsciiOnly(params) : null;
    }

    /**
     * Sends an unsigned GET of the info command, with no time, sign or Authorization, and parses
     * the reply without the transformation helper. It returns the single element, or null when the
     * reply holds none or more than one.
     */
    private DeviceDescriptor getRemoteDeviceDescriptor(ClientErrorHolder clientErrorHolder) {
        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_GET_INFO, true);
        final List<DeviceDescriptor> list = getGetRequest(
                builder.toString(),
                false,
                false,
                null,
                DeviceDescriptor.class,
                dataModelVersion,
                clientErrorHolder);
        return list != null && list.size() == 1 ? list.get(0) : null;
    }

    /**
     * Sends a signed GET of the stat command, with a digest over command, time and password in
     * that order. As with the descriptor, a reply holding any count other than exactly one element
     * yields null.
     */
    private DeviceStatus getRemoteStatus(final Long connectionTimeSeconds, ClientErrorHolder clientErrorHolder) {
        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_GET_STATUS, true);
        String timeParam = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);
        final List<DeviceStatus> list = getGetRequest(
                builder.toString(),
                true,
                false,
                getBasicAuthBytes(COMMAND_GET_STATUS, timeParam, getBasicAuthAdditionalObject()),
                DeviceStatus.class,
                dataModelVersion,
                clientErrorHolder);
        return list != null && list.size() == 1 ? list.get(0) : null;
    }

    /**
     * Sends a GET of the blink-start command with a digest over command, time and password.
     * Success requires the reply's first Boolean to be true.
     */
    private boolean writeRemoteDoStartBlink(final Long connectionTimeSeconds, ClientErrorHolder clientErrorHolder) {
        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_SET_START_BLINK, true);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getGetRequest(
                builder.toString(),
                true,
                false,
                getBasicAuthBytes(COMMAND_SET_START_BLINK, time, getBasicAuthAdditionalObject()),
                Boolean.class,
                dataModelVersion,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * Same as the start request, except for the stop command string, which also replaces the first
     * digest input.
     */
    private boolean writeRemoteDoStopBlink(final Long connectionTimeSeconds, ClientErrorHolder clientErrorHolder) {
        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_SET_STOP_BLINK, true);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getGetRequest(
                builder.toString(),
                true,
                false,
                getBasicAuthBytes(COMMAND_SET_STOP_BLINK, time, getBasicAuthAdditionalObject()),
                Boolean.class,
                dataModelVersion,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * The encoded new password appears both as value= and in the digest, ahead of the time. The
     * digest ends with the current password, not the new one, because setPassword runs only after
     * success.
     */
    private boolean writeRemotePassword(final String newPass, final Long connectionTimeSeconds, ClientErrorHolder clientErrorHolder) {
        final String newPassEncoded = HTTPUtils.encodeHTTPString(newPass);
        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_SET_PASSWORD, true);
        appendParam(builder, HTTP_PARAM_VALUE, newPassEncoded, false);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getGetRequest(
                builder.toString(),
                true,
                false,
                getBasicAuthBytes(COMMAND_SET_PASSWORD, newPassEncoded, time, getBasicAuthAdditionalObject()),
                Boolean.class,
                dataModelVersion,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * temperature is known to be non-null here, because serviceWriteRequest calls this only after
     * an instanceof Integer check.
     */
    private boolean writeRemoteTarget(final Integer temperature, final Long connectionTimeSeconds, ClientErrorHolder clientErrorHolder) {
        final String temperatureString = temperature.toString();

        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_SET_TARGET_TEMP, true);
        appendParam(builder, HTTP_PARAM_VALUE, temperatureString, false);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getGetRequest(
                builder.toString(),
                true,
                false,
                getBasicAuthBytes(COMMAND_SET_TARGET_TEMP, temperatureString, time, getBasicAuthAdditionalObject()),
                Boolean.class,
                dataModelVersion,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * Sends a signed GET of the refresh command; the digest covers command, time and password.
     */
    private boolean writeRemoteQuickUpdate(final Long connectionTimeSeconds, ClientErrorHolder clientErrorHolder) {
        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_REFRESH_DATA, true);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getGetRequest(
                builder.toString(),
                true,
                false,
                getBasicAuthBytes(COMMAND_REFRESH_DATA, time, getBasicAuthAdditionalObject()),
                Boolean.class,
                dataModelVersion,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * Follows the same pattern as the other plain signed commands, using the reboot command
     * string.
     */
    private boolean writeRemoteReboot(final Long connectionTimeSeconds, ClientErrorHolder clientErrorHolder) {
        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_REBOOT, true);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getGetRequest(
                builder.toString(),
                true,
                false,
                getBasicAuthBytes(COMMAND_REBOOT, time, getBasicAuthAdditionalObject()),
                Boolean.class,
                dataModelVersion,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * POSTs to /upgrade with no body; the mode and the Base64 signature travel in the URL. The
     * Base64 text is trimmed of the trailing line break added by Base64.DEFAULT and then
     * URL-encoded, and that encoded form is also what goes into the digest.
     */
    private boolean writeRemoteFirmwareUpdateStart(final Integer updateMode,
                                                   final byte[] firmwareSignature,
                                                   final Long connectionTimeSeconds,
                                                   ClientErrorHolder clientErrorHolder) {
        final String updateModeString = updateMode.toString();
        final String firmwareSignatureBase64String = HTTPUtils.encodeHTTPString(
                Base64.encodeToString(firmwareSignature, Base64.DEFAULT).trim());

        final StringBuilder builder = getTempStringBuilder();
        builder.append(firmwareUpdateHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_SET_FIRMWARE_START, true);
        appendParam(builder, HTTP_PARAM_VALUE, updateModeString, false);
        appendParam(builder, HTTP_PARAM_SIGNATURE, firmwareSignatureBase64String, false);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getPostRequest(
                builder.toString(),
                null,
                false,
                getBasicAuthBytes(COMMAND_SET_FIRMWARE_START, updateModeString, firmwareSignatureBase64String, time, getBasicAuthAdditionalObject()),
                Boolean.class,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * Uploads one chunk as a raw body. Only command, time and password are signed, so the chunk
     * bytes themselves are not part of the digest.
     */
    private boolean writeRemoteFirmwareUpdateData(final byte[] firmwareBytes,
                                                  final Long connectionTimeSeconds,
                                                  ClientErrorHolder clientErrorHolder) {
        final StringBuilder builder = getTempStringBuilder();
        builder.append(firmwareUpdateHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_SET_FIRMWARE_CHUNK, true);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getPostRequestRaw(
                builder.toString(),
                firmwareBytes,
                getBasicAuthBytes(COMMAND_SET_FIRMWARE_CHUNK, time, getBasicAuthAdditionalObject()),
                Boolean.class,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * Sends the Long as value= in the URL and in the digest, ahead of the time. This request uses
     * the normal read timeout.
     */
    private boolean writeRemoteFirmwareUpdateEnd(final Long value,
                                                 final Long connectionTimeSeconds,
                                                 ClientErrorHolder clientErrorHolder) {
        final String valueString = value.toString();

        final StringBuilder builder = getTempStringBuilder();
        builder.append(firmwareUpdateHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_SET_FIRMWARE_END, true);
        appendParam(builder, HTTP_PARAM_VALUE, valueString, false);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getPostRequest(
                builder.toString(),
                null,
                false,
                getBasicAuthBytes(COMMAND_SET_FIRMWARE_END, valueString, time, getBasicAuthAdditionalObject()),
                Boolean.class,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * Returns the input unchanged when it is null, empty or has fewer than two CRLF separators.
     * Otherwise it rebuilds the string in the given builder, which is emptied both before use and
     * before returning, so the shared temp builder is left clean. The copy starts with the first
     * line and its CRLF, then walks from separator to separator, appending the text between them.
     * When the next separator is the last one, it appends everything from the current separator
     * onward. The loop also stops if no further separator is found.
     */
    public static String formatPrivateKeyForDevice(final String privateKeyString, final StringBuilder builder) {
        // keeps the first and the last line, removes the line breaks in between
        // and appends a trailing \0
        if (privateKeyString != null && privateKeyString.length() > 0) {
            final String lineSep = "\r\n";
            final int lineSepLen = lineSep.length();
            int index = privateKeyString.indexOf(lineSep);
            final int lastIndex = privateKeyString.lastIndexOf(lineSep);
            // lastIndex > index holds only when the string has at least two separators; with one
            // or none the method returns the input as is.
            if (lastIndex > index) {
                builder.setLength(0);
                builder.append(privateKeyString, 0, index + lineSepLen); // start with first line
                while (true) {
                    final int indexNew = privateKeyString.indexOf(lineSep, index + lineSepLen);
                    if (indexNew == lastIndex) {
                        // done, append rest of text
                        builder.append(privateKeyString, index, privateKeyString.length());
                        break;
                    }
                    else if (indexNew != -1) {
                        builder.append(privateKeyString, index + lineSepLen, indexNew);
                        index = indexNew;
                    }
                    else {
                        break;
                    }
                }

                builder.append((char)0); // last \0

                final String ret = builder.toString();
                builder.setLength(0);
                return ret;
            }
        }

        return privateKeyString;
    }

    /**
     * The formatted key goes in the POST body as key=<key> under the long read timeout, while the
     * id goes in the URL. The digest covers command, id, time, key and password in that order. The
     * body string is copied out of the shared builder before that builder is reused for the URL.
     */
    private boolean writeRemoteCloudParams(final HeaterLoginData heaterLoginData, final Long connectionTimeSeconds, ClientErrorHolder clientErrorHolder) {
        final String keyValueEncoded = formatPrivateKeyForDevice(heaterLoginData.getPrivateKey(), getTempStringBuilder());
        final StringBuilder keyBodyStringBuilder = getTempStringBuilder();
        keyBodyStringBuilder.append(HTTP_PARAM_KEY).append("=").append(keyValueEncoded);
        final String keyBodyString = keyBodyStringBuilder.toString();
        keyBodyStringBuilder.setLength(0);
        // getId is called without a null check, so the login data must carry an id by the time the
        // request is serviced.
        final String idString = heaterLoginData.getId().toString();

        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_SET_CLOUD_PARAMS, true);
        appendParam(builder, HTTP_PARAM_ID, idString, false);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        final List<Boolean> list = getPostRequest(
                builder.toString(),
                keyBodyString,
                true,
                getBasicAuthBytes(COMMAND_SET_CLOUD_PARAMS, idString, time, keyValueEncoded, getBasicAuthAdditionalObject()),
                Boolean.class,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * The URL carries psk, ssid, id and newPassword, each URL-encoded except the numeric id. The
     * body is key=<formatted key> under the long timeout. The digest takes the encoded forms, so
     * changing the encoding changes the signature. It ends with the current password, because the
     * new one is stored only after success.
     */
    private boolean writeRemoteQuickJoinParams(final String ssid,
                                               final String psk,
                                               final HeaterLoginData heaterLoginData,
                                               final String newPassword,
                                               final Long connectionTimeSeconds,
                                               ClientErrorHolder clientErrorHolder) {
        final String idString = heaterLoginData.getId().toString();
        final String ssidEncoded = HTTPUtils.encodeHTTPString(ssid);
        final String pskEncoded = HTTPUtils.encodeHTTPString(psk);
        final String newPasswordEncoded = HTTPUtils.encodeHTTPString(newPassword);
        final String keyValueEncoded = formatPrivateKeyForDevice(heaterLoginData.getPrivateKey(), getTempStringBuilder());
        final StringBuilder keyBodyStringBuilder = getTempStringBuilder();
        keyBodyStringBuilder.append(HTTP_PARAM_KEY).append("=").append(keyValueEncoded);
        final String keyBodyString = keyBodyStringBuilder.toString();
        keyBodyStringBuilder.setLength(0);

        final StringBuilder builder = getTempStringBuilder();
        builder.append(clientHost);
        appendParam(builder, HTTP_PARAM_COMMAND, COMMAND_SET_QUICK_JOIN_PARAMS, true);
        appendParam(builder, HTTP_PARAM_PSK, pskEncoded, false);
        appendParam(builder, HTTP_PARAM_SSID, ssidEncoded, false);
        appendParam(builder, HTTP_PARAM_ID, idString, false);
        appendParam(builder, HTTP_PARAM_NEW_PASSWORD, newPasswordEncoded, false);
        final String time = appendTimeParamMaybe(builder, connectionTimeSeconds);
        appendSignParamMaybe(builder);

        // HTTP - psk, ssid, id, newPassword, time, signature PRIVATE KEY
        final List<Boolean> list = getPostRequest(
                builder.toString(),
                keyBodyString,
                true,
                getBasicAuthBytes(COMMAND_SET_QUICK_JOIN_PARAMS, pskEncoded, ssidEncoded, idString, newPasswordEncoded, time, keyValueEncoded, getBasicAuthAdditionalObject()),
                Boolean.class,
                clientErrorHolder);
        return unboxUpdateResult(list);
    }

    /**
     * While delaying is on, the request is recorded as a ConnectorRequest holding all of its
     * arguments instead of reaching the base queue. setDelayCommands(false) later replays it
     * unchanged.
     */
    @Override
    protected void addWriteRequest(final String paramName, final Long extraId, final Object value, final int retryCounter, final long delayTill, final Object callbackObject) {
        if (isDelayCommands) {
            ConnectorRequest request = new ConnectorRequest(paramName, value, retryCounter, extraId, delayTill, callbackObject);
            delayedCommands.add(request);
        }
        else {
            super.addWriteRequest(paramName, extraId, value, retryCounter, delayTill, callbackObject);
        }
    }

    /**
     * Read counterpart of the write override, using the ConnectorRequest constructor that takes no
     * write value.
     */
    @Override
    protected void addReadRequest(final String paramName, final Long extraId, final int retryCounter, final long delayTill, final Object callbackObject) {
        if (isDelayCommands) {
            ConnectorRequest request = new ConnectorRequest(paramName, retryCounter, extraId, delayTill, callbackObject);
            delayedCommands.add(request);
        }
        else {
            super.addReadRequest(paramName, extraId, retryCounter, delayTill, callbackObject);
        }
    }

    /**
     * Stops the base queue first. Only when both finishQueue and cancelQueue are set does it
     * report every buffered request as DeviceCommandCancelled through each callback type it
     * matches, and then empty the buffer. With any other combination the buffered requests remain,
     * and setDelayCommands(false) would still flush them.
     */
    @Override
    public void stop(boolean finishQueue, boolean cancelQueue, boolean waitForProcessorEnd) {
        super.stop(finishQueue, cancelQueue, waitForProcessorEnd);
        if (finishQueue && cancelQueue && delayedCommands.size() > 0) {
            // let sending connector know commands were cancelled
            for (ConnectorRequest request : delayedCommands) {
                final Object callbackObject = request.getCallbackObject();
                if (callbackObject instanceof IReadCallback) {
                    uiHandler.post(
                            () -> ((IReadCallback)callbackObject).onRead(
                                    null,
                                    new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)
                            ));
                }
                if (callbackObject instanceof IWriteCallback) {
                    uiHandler.post(
                            () -> ((IWriteCallback)callbackObject).onWrote(
                                    false,
                                    new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)
                            ));
                }
                if (callbackObject instanceof IWriteNewCallback) {
                    uiHandler.post(
                            () -> ((IWriteNewCallback)callbackObject).onWrote(
                                    null,
                                    new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)
                            ));
                }
            }

            delayedCommands.clear();
        }
    }

    // methods for API calls

    private <T> List<T> getPostRequestRaw(final String urlString,
                                          final byte[] body,
                                          final byte[] basicAuth,
                                          final Class<T> clazz,
                                          ClientErrorHolder clientErrorHolder) {
        // Sends a POST with a binary body typed application/octet-stream, using timeoutFirmwareMs
        // as the read timeout. It returns the parsed list, or null on any error, after writing the
        // outcome into the caller's holder.
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        InputStream input = null;
        ClientErrorHolder errorHolder;
        List<T> list = null;
        try {
            URL url = new URL(urlString);

            urlConnection = createConnection(
                    url,
                    true,
                    timeoutFirmwareMs,
                    basicAuth);

            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");

            // A null or empty body sends the POST without opening an output stream. Otherwise
            // fixed-length streaming sends exactly body.length bytes without first buffering the
            // whole request.
            if (body != null && body.length > 0) {
                urlConnection.setDoOutput(true);
                urlConnection.setFixedLengthStreamingMode(body.length);
                out = urlConnection.getOutputStream();

                DataOutputStream wr = new DataOutputStream(out);
                wr.write(body);
                wr.flush();
                wr.close();
            }
            int responseCode;
            // Schedules an HTTPDisconnectRunnable holding this connection on uiHandler after the
            // connect plus firmware timeout, so 5000 and 60000 ms give 65000 ms. The runnable is
            // cancelled once getResponseCode returns.
            final HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(urlConnection);
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + timeoutFirmwareMs);
            responseCode = urlConnection.getResponseCode();
            disconnectRunnable.cancel();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = urlConnection.getInputStream();

                // Parsed with the transformation helper and the current data model version. A null
                // parse result leaves both the list and the error null.
                HTTPUtils.JsonParseResultList<T> resultList = HTTPUtils.parseJsonResponse(input, true, clazz, dataModelVersion, jsonMarshaller);
                if (resultList != null) {
                    list = resultList.result();
                }
                errorHolder = resultList != null ? resultList.error() : null;
            }
            else {
                // A non-200 code maps to the ClientErrorType with the same id when one exists, and
                // to HTTPBadRequest otherwise.
                ClientErrorType clientErrorType = ClientErrorType.getById(responseCode);
                if (clientErrorType == null) {
                    clientErrorType = ClientErrorType.HTTPBadRequest;
                }

                errorHolder = new ClientErrorHolder(clientErrorType.getId());
            }
        }
        catch (RuntimeException e) {
            // Any RuntimeException in the try block is reported as ObjectMappingError.
            list = null;
            errorHolder = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
        }
        catch (SocketException e) {
            // SocketException and SocketTimeoutException are separate IOException subclasses, so
            // each needs its own catch before the general IOException. Both become
            // ConnectionTimeout, which getRetryDelayTillMs may retry.
            list = null;
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        }
        catch (SocketTimeoutException e) {
            list = null;
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        }
        catch (IOException e) {
            // Every other I/O failure, including a MalformedURLException from the URL constructor,
            // maps to HTTPBadRequest.
            list = null;
            errorHolder = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
        }
        finally {
            // Each close is guarded separately, so a failing close is logged and the connection is
            // still disconnected.
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "getPostRequestRaw error closing output stream", e);
                }
            }

            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "getPostRequestRaw error closing stream", e);
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // The caller's holder receives the outcome even on success. A non-zero error id turns the
        // result into null even when a list was parsed.
        if (clientErrorHolder != null) {
            clientErrorHolder.set(errorHolder);
        }
        if (errorHolder != null && errorHolder.getErrorTypeId() != 0L) {
            return null;
        }
        return list;
    }

    /**
     * Same flow as getPostRequestRaw, except that no Content-Type is set here and the read timeout
     * is the normal or long one as requested.
     */
    private <T> List<T> getPostRequest(final String urlString,
                                       final String body,
                                       final boolean longTimeout,
                                       final byte[] basicAuth,
                                       final Class<T> clazz,
                                       ClientErrorHolder clientErrorHolder) {
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        InputStream input = null;
        ClientErrorHolder errorHolder;
        List<T> list = null;
        try {
            URL url = new URL(urlString);

            urlConnection = createConnection(
                    url,
                    true,
                    longTimeout,
                    basicAuth);

            if (body != null && body.length() > 0) {
                urlConnection.setDoOutput(true);
                urlConnection.setFixedLengthStreamingMode(body.length());
                out = urlConnection.getOutputStream();

                DataOutputStream wr = new DataOutputStream(out);
                // writeBytes keeps only the low byte of each char, so body.length() matches the
                // fixed streaming length given above.
                wr.writeBytes(body);
                wr.flush();
                wr.close();
            }
            int responseCode;
            final HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(urlConnection);
            // Watchdog delay is the connect timeout plus the read timeout chosen for this request;
            // it is cancelled after the response code arrives.
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + (longTimeout ? timeoutReadLongMs : timeoutReadMs));
            responseCode = urlConnection.getResponseCode();
            disconnectRunnable.cancel();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = urlConnection.getInputStream();

                HTTPUtils.JsonParseResultList<T> resultList = HTTPUtils.parseJsonResponse(input, true, clazz, dataModelVersion, jsonMarshaller);
                if (resultList != null) {
                    list = resultList.result();
                }

                errorHolder = resultList != null ? resultList.error() : null;
            }
            else {
                ClientErrorType clientErrorType = ClientErrorType.getById(responseCode);

                if (clientErrorType == null) {
                    clientErrorType = ClientErrorType.HTTPBadRequest;
                }

                errorHolder = new ClientErrorHolder(clientErrorType.getId());
            }
        }
        catch (RuntimeException e) {
            list = null;
            errorHolder = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
        }
        catch (SocketException e) {
            list = null;
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        }
        catch (SocketTimeoutException e) {
            list = null;
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        }
        catch (IOException e) {
            list = null;
            errorHolder = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "getPostRequest error closing output stream", e);
                }
            }

            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "getPostRequest error closing stream", e);
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        if (clientErrorHolder != null) {
            clientErrorHolder.set(errorHolder);
        }
        if (errorHolder != null && errorHolder.getErrorTypeId() != 0L) {
            return null;
        }
        return list;
    }

    /**
     * Maps the long-timeout flag to timeoutReadLongMs or timeoutReadMs and delegates to the
     * overload below.
     */
    private HttpURLConnection createConnection(final URL url,
                                               final boolean isPost,
                                               final boolean longTimeout,
                                               final byte[] basicAuthAdditionalData) throws IOException {
        return createConnection(url, isPost, longTimeout ? timeoutReadLongMs : timeoutReadMs, basicAuthAdditionalData);
    }

    /**
     * Opens the connection with the connect and read timeouts, asks for Connection: close, adds
     * the Authorization header when digest bytes are given, and switches to POST when requested.
     * Nothing goes out on the network until the caller opens the output stream or asks for the
     * response code.
     */
    private HttpURLConnection createConnection(final URL url,
                                               final boolean isPost,
                                               final int readTimeoutMs,
                                               final byte[] basicAuthAdditionalData) throws IOException {
        final HttpURLConnection urlConnection;

        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(timeoutConnectionMs);
        urlConnection.setReadTimeout(readTimeoutMs);
        urlConnection.setRequestProperty("Connection","close");
        if (basicAuthAdditionalData != null) {
            // Base64.DEFAULT ends its output with a line break, which trim removes so the header
            // value stays on one line.
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(basicAuthAdditionalData, Base64.DEFAULT).trim());
        }
        if (isPost) {
            urlConnection.setRequestMethod("POST");
        }

        return urlConnection;
    }

    /**
     * GET counterpart of the POST helpers, sending no body. The parser uses the dataModelVersion
     * argument rather than the field, and whether the transformation helper is used is left to the
     * caller.
     */
    private <T> List<T> getGetRequest(final String urlString,
                                      final boolean useTransformationHelper,
                                      final boolean longTimeout,
                                      final byte[] basicAuthAdditionalData,
                                      final Class<T> clazz,
                                      final long dataModelVersion,
                                      ClientErrorHolder clientErrorHolder) {
        HttpURLConnection urlConnection = null;
        InputStream input = null;
        ClientErrorHolder errorHolder;
        List<T> list = null;

        try {
            URL url = new URL(urlString);

            urlConnection = createConnection(
                    url,
                    false,
                    longTimeout,
                    basicAuthAdditionalData);

            int responseCode;
            final HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(urlConnection);
            // Watchdog delay is the connect timeout plus the chosen read timeout, the same as in
            // the POST helpers.
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + (longTimeout ? timeoutReadLongMs : timeoutReadMs));
            responseCode = urlConnection.getResponseCode();
            disconnectRunnable.cancel();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = urlConnection.getInputStream();

                HTTPUtils.JsonParseResultList<T> resultList = HTTPUtils.parseJsonResponse(input, useTransformationHelper, clazz, dataModelVersion, jsonMarshaller);
                if (resultList != null) {
                    list = resultList.result();

                }
                errorHolder = resultList != null ? resultList.error() : null;
            }
            else {
                ClientErrorType clientErrorType = ClientErrorType.getById(responseCode);

                if (clientErrorType == null) {
                    clientErrorType = ClientErrorType.HTTPBadRequest;
                }

                errorHolder = new ClientErrorHolder(clientErrorType.getId());
            }
        }
        catch (RuntimeException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
        }
        catch (SocketException e) {
            e.printStackTrace();
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        }
        catch (SocketTimeoutException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        }
        catch (IOException e) {
            errorHolder = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "getGetRequest error closing stream", e);
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        if (clientErrorHolder != null) {
            clientErrorHolder.set(errorHolder);
        }
        if (errorHolder != null && errorHolder.getErrorTypeId() != 0L) {
            return null;
        }
        return list;
    }

    /**
     * Returns 0 when no retry should happen, otherwise an absolute time in milliseconds. Only
     * failed attempts with attempts remaining are considered, and only busy or timeout errors
     * produce a deadline.
     */
    private long getRetryDelayTillMs(final boolean opOk,
                                     final ConnectorRequest request,
                                     final ClientErrorHolder clientErrorHolder,
                                     final long dataTime) {
        long ret = 0;

        // Attempts are counted from 0. With maxBusyRetryCount at 3, a request runs with counters
        // 0, 1 and 2, and the third failure is final because 2 + 1 < 3 is false.
        if (opOk == false && request.getRetryCounter() + 1 < maxBusyRetryCount) {
            if (clientErrorHolder.getErrorTypeId() == ClientErrorType.DeviceBusy.getId()) {
                long currentTime = System.currentTimeMillis();
                // The deadline is dataTime plus busyRetryDelayMs, or the current time if that
                // moment has already passed. With a delay of 2000, a start at 10000 and the
                // current time at 10500, the result is 10500 + 1500 = 12000.
                ret = currentTime + Math.max(0, busyRetryDelayMs - (currentTime - dataTime));
            }
            else if (clientErrorHolder.getErrorTypeId() == ClientErrorType.ConnectionTimeout.getId()) {
                // A timeout is retried only when a BSSID is known and an accessor exists, and only
                // while the current BSSID is unknown or matches. After the phone joins another
                // access point the failure is final.
                if (bssId != null && netStateAccessor != null) {
                    final String currentBssId = netStateAccessor.getCurrentBSSID();
                    if (bssId == null || currentBssId == null || bssId.equals(currentBssId)) {
                        // still on the correct BSSID; retries make sense
                        long currentTime = System.currentTimeMillis();
                        ret = currentTime + Math.max(0, busyRetryDelayMs - (currentTime - dataTime));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Every call clears and returns the same builder, so anything built earlier must be turned
     * into a String before the next call.
     */
    private StringBuilder getTempStringBuilder() {
        if (tempBuilder == null) {
            tempBuilder = new StringBuilder();
        }
        else {
            tempBuilder.setLength(0);
        }

        return tempBuilder;
    }

    /**
     * Reads only the first element. A null or empty list, or a null first element, counts as
     * false.
     */
    private static boolean unboxUpdateResult(final List<Boolean> results) {
        boolean ret;
        // unbox the result
        if (results != null && results.size() > 0) {
            final Boolean state = results.get(0);
            ret = state != null ? state.booleanValue() : false;
        }
        else {
            ret = false;
        }

        return ret;
    }

    /**
     * Receives a DeviceDescriptor or a DeviceStatus on success, or null together with the error
     * otherwise. It is always invoked through uiHandler.
     */
    public static interface IReadCallback {
        void onRead(Object value, ClientErrorHolder clientErrorHolder);
    }

    /**
     * writeOk is true only when the device's reply began with true; the holder carries any HTTP,
     * parse, timeout or cancellation error.
     */
    public static interface IWriteCallback {
        void onWrote(boolean writeOk, ClientErrorHolder clientErrorHolder);
    }

    /**
     * This class always passes a null value, so the holder alone carries the outcome.
     */
    public static interface IWriteNewCallback {
        void onWrote(Long value, ClientErrorHolder clientErrorHolder);
    }

    /**
     * Called only from getRetryDelayTillMs after a timeout; a null return lets the retry go ahead.
     */
    public static interface INetStateAccessor {
        String getCurrentBSSID();
    }

    /**
     * Value object for the quick-join write. serviceWriteRequest checks the queued write value
     * with instanceof and casts it back to this type before reading its fields.
     */
    private static class QuickJoinParams {
        String ssid;
        String psk;
        String newPassword;
        HeaterLoginData loginData;

        public QuickJoinParams(String ssid, String psk, HeaterLoginData loginData, String newPassword) {
            this.ssid = ssid;
            this.psk = psk;
            this.loginData = loginData;
            this.newPassword = newPassword;
        }

    }
}
