/*
 * Controls one heater device over plain HTTP on the local network. The public read and write
 * methods only enqueue named requests. The inherited queue hands each request back to
 * serviceRequest, which dispatches on the request name to a method that builds a URL under the
 * device's /client or /upgrade path and parses the JSON reply. The firmware version and device
 * type decide whether calls carry a time parameter with a Keys hash in a Basic Authorization
 * header, a sign parameter, or neither. Busy or timed-out requests are requeued for a later time;
 * the rest post their result through uiHandler, and delay mode holds requests in a local list.
 */
package com.ralnerix.smarthome.heater.connectors;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.core.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.HeatingMode;
import com.ralnerix.smart.heater.database.data.Schedule;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.heater.data.HeaterScheduleIntervals;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smart.heater.utils.Keys;
import com.ralnerix.smart.heater.utils.SmartHeaterJsonMarshaller;
import com.ralnerix.smarthome.heater.data.DSTInfo;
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
import java.util.Scanner;

public class AdaxDeviceConnector extends DeviceConnector {
    private static final String LOG_TAG = AdaxDeviceConnector.class.getSimpleName();

    /**
     * Values sent as the command query parameter. Apart from info, each of these is also the first
     * string passed to getBasicAuthBytes, so renaming one changes both the URL and the hash input.
     */
    private static final String COMMAND_GET_STATUS = "status";
    private static final String COMMAND_GET_SCHEDULES = "schedules";
    private static final String COMMAND_GET_SCHEDULE_INTERVALS = "intervals";
    private static final String COMMAND_GET_HEATING_MODES = "heating_modes";
    private static final String COMMAND_GET_TIME = "get_time";
    private static final String COMMAND_GET_WITH_LOCALE = "get_locale";
    private static final String COMMAND_GET_INFO = "info";
    private static final String COMMAND_ADD_HEATING_MODE = "add_mode";
    private static final String COMMAND_REMOVE_HEATING_MODE = "remove_mode";

    /**
     * Write-side command values. The last three go to firmwareUpdateHost (/upgrade); every other
     * command goes to clientHost (/client).
     */
    private static final String COMMAND_SET_PASSWORD = "set_password";
    private static final String COMMAND_SET_STOP_BLINK = "stop_leds_blink";
    private static final String COMMAND_SET_START_BLINK = "start_leds_blink";
    private static final String COMMAND_SET_WIFI_PARAMS = "join_wifi";
    private static final String COMMAND_SET_CLOUD_PARAMS = "save_key_and_finish";
    private static final String COMMAND_SET_QUICK_JOIN_PARAMS = "qj";
    private static final String COMMAND_SET_NAME = "set_name";
    private static final String COMMAND_SET_TARGET_TEMP = "set_temp";
    private static final String COMMAND_SET_CHILD_LOCKED = "set_locked";
    private static final String COMMAND_SET_CALIBRATION_TEMP = "set_cal_temp";
    private static final String COMMAND_SET_OPEN_WINDOW_DETECTION = "set_window_det";
    private static final String COMMAND_SET_ADAPTIVE_START = "set_adaptive";
    private static final String COMMAND_SET_HEATING_MODE_TEMP = "set_mode_temp";
    private static final String COMMAND_SET_HEATING_MODE_NAME = "set_mode_name";
    private static final String COMMAND_SET_HEATING_MODE_COLOR = "set_mode_col";
    private static final String COMMAND_ADD_SCHEDULE = "add_schedule";
    private static final String COMMAND_REMOVE_SCHEDULE = "remove_schedule";
    private static final String COMMAND_SET_SCHEDULE_NAMES = "set_schedule_names";
    private static final String COMMAND_SET_AWAY = "set_away";
    private static final String COMMAND_SET_AWAY_HEATING_MODE = "set_away_mode";
    private static final String COMMAND_SET_ACTIVE_SCHEDULE = "change_schedule";
    private static final String COMMAND_SET_TIME = "set_time";
    private static final String COMMAND_SET_WITH_LOCALE = "set_locale";
    private static final String COMMAND_REFRESH_DATA = "refresh_data";
    private static final String COMMAND_REBOOT = "reboot";
    private static final String COMMAND_SET_SCHEDULE_INTERVALS_CHUNKS_START = "start_intervals";// WRITE_PARAM_SCHEDULE_INTERVALS_NEW_CHUNKS
    private static final String COMMAND_SET_SCHEDULE_INTERVALS_CHUNK = "set_intervals_chunk";
    private static final String COMMAND_SET_FIRMWARE_START = "start";// WRITE_PARAM_SET_FIRMWARE_UPDATE_START
    private static final String COMMAND_SET_FIRMWARE_CHUNK = "data";// WRITE_PARAM_SET_FIRMWARE_UPDATE_DATA
    private static final String COMMAND_SET_FIRMWARE_END = "reset";// WRITE_PARAM_SET_FIRMWARE_UPDATE_FINISH

    /**
     * Query and form field names. appendParam writes them and their values without any encoding.
     * intervals and key are used as POST body field names instead of query names.
     */
    private static final String HTTP_PARAM_COMMAND = "command";
    private static final String HTTP_PARAM_SIGN = "sign";
    private static final String HTTP_PARAM_ID = "id";
    private static final String HTTP_PARAM_SSID = "ssid";
    private static final String HTTP_PARAM_PSK = "psk";
    private static final String HTTP_PARAM_NEW_PASSWORD = "newPassword";
    private static final String HTTP_PARAM_KEY = "key";
    private static final String HTTP_PARAM_MODE = "mode";
    private static final String HTTP_PARAM_SCHEDULE = "schedule";
    private static final String HTTP_PARAM_TILL = "till";
    private static final String HTTP_PARAM_TIME = "time";
    private static final String HTTP_PARAM_VALUE = "value";
    private static final String HTTP_PARAM_VALUE2 = "value2";
    private static final String HTTP_PARAM_DST_START = "dstStart";
    private static final String HTTP_PARAM_DST_STOP = "dstStop";
    private static final String HTTP_PARAM_SCHEDULE_INTERVALS = "intervals";
    private static final String HTTP_PARAM_INTERVAL_COUNT = "intervalCount";
    private static final String HTTP_PARAM_CHUNK_COUNT = "chunkCount";
    private static final String HTTP_PARAM_CHUNK_NR = "chunkNr";
    private static final String HTTP_PARAM_SIGNATURE = "signature";

    /**
     * Internal request names stored in the queue and matched with equals in serviceReadRequest.
     * Only the COMMAND_ values reach the device; these names do not.
     */
    private static final String READ_PARAM_STATUS = "GetStatus";
    private static final String READ_PARAM_DEVICE_DESCRIPTOR = "GetDeviceDescriptor";
    private static final String READ_PARAM_SCHEDULES = "GetSchedules";
    private static final String READ_PARAM_SCHEDULE_INTERVALS = "GetScheduleIntervals";
    private static final String READ_PARAM_TIME = "GetTime";
    private static final String READ_PARAM_WITH_LOCALE = "GetWithLocale";
    private static final String READ_PARAM_HEATING_MODES = "GetHeatingModes";

    /**
     * Internal request names matched in serviceWriteRequest. Each public write helper uses exactly
     * one of them, and any name not listed there is logged as unsupported.
     */
    private static final String WRITE_PARAM_SET_NAME = "SetName";
    private static final String WRITE_PARAM_SET_TARGET = "SetTarget";
    private static final String WRITE_PARAM_SET_CALIBRATION_TEMP = "SetCalibrationTemp";
    private static final String WRITE_PARAM_SET_HEATING_MODE_TARGET_TEMP = "SetModeTemp";
    private static final String WRITE_PARAM_SET_HEATING_MODE_NAME = "SetModeName";
    private static final String WRITE_PARAM_SET_HEATING_MODE_COLOR = "SetModeColor";
    private static final String WRITE_PARAM_SET_CHILD_LOCK = "SetChildLock";
    private static final String WRITE_PARAM_SET_OPEN_WINDOW_DETECTION = "SetOpenWindowDet";
    private static final String WRITE_PARAM_SET_ADAPTIVE_START = "SetAdaptiveStart";
    private static final String WRITE_PARAM_SET_AWAY = "SetAway";
    private static final String WRITE_PARAM_SET_AWAY_HEATING_MODE = "SetAwayMode";
    private static final String WRITE_PARAM_SET_ACTIVE_SCHEDULE = "SetActiveSchedule";
    private static final String WRITE_PARAM_REMOVE_HEATING_MODE = "RemoveHeatingMode";
    private static final String WRITE_PARAM_ADD_HEATING_MODE = "AddHeatingMode";
    private static final String WRITE_PARAM_SET_PASSWORD = "SetPassword";
    private static final String WRITE_PARAM_ADD_SCHEDULE = "AddSchedule";
    private static final String WRITE_PARAM_REMOVE_SCHEDULE = "RemoveSchedule";
    private static final String WRITE_PARAM_SET_SCHEDULE_NAMES = "SetScheduleNames";
    private static final String WRITE_PARAM_SET_TIME = "SetTime";
    private static final String WRITE_PARAM_SET_WITH_LOCALE = "SetWithLocale";
    private static final String WRITE_PARAM_QUICK_UPDATE = "QuickUpdate";
    private static final String WRITE_PARAM_REBOOT = "Reboot";
    private static final String WRITE_PARAM_SCHEDULE_INTERVALS_NEW_CHUNKS = "SetIntervalChunksStart";
    private static final String WRITE_PARAM_SET_SCHEDULE_INTERVALS_CHUNK = "SetIntervalChunk";
    private static final String WRITE_PARAM_SET_QUICK_JOIN_PARAMS = "SetQuickJoinParams";
    private static final String WRITE_PARAM_SET_WIFI_PARAMS = "SetWifiParams";
    private static final String WRITE_PARAM_SET_CLOUD_PARAMS = "SetCouldParams";
    private static final String WRITE_PARAM_SET_START_BLINK = "StartBlink";
    private static final String WRITE_PARAM_SET_STOP_BLINK = "StopBlink";
    private static final String WRITE_PARAM_SET_FIRMWARE_UPDATE_START = "SetFirmwareUpdateStart";
    private static final String WRITE_PARAM_SET_FIRMWARE_UPDATE_DATA = "SetFirmwareUpdateNextData";
    private static final String WRITE_PARAM_SET_FIRMWARE_UPDATE_FINISH = "SetFirmwareUpdateFinish";

    /**
     * When true, every command except info appends the password as the sign query parameter. Only
     * setFirmwareVersionStr sets it.
     */
    private boolean useSignUrlParam;
    /**
     * When true, commands carry the time query parameter and getBasicAuthBytes returns a hash,
     * which createConnection turns into an Authorization header. When false, both are left out.
     */
    private boolean useBasicAuthSigning;
    /**
     * Passed to the JSON parser for every reply and to the marshaller for schedule intervals. It
     * stays 0 until a version is supplied or forced.
     */
    private long dataModelVersion;
    private String firmwareVersionStr;
    private String ipString;
    private String bssId;
    /**
     * Base URLs built once in the constructor from ipString. The descriptor read and all data
     * commands use clientHost; the three firmware transfer steps use firmwareUpdateHost.
     */
    private String clientHost;
    private String firmwareUpdateHost;
    /**
     * Current device password. It is the last hash input and the sign value. setPassword changes
     * it under the object lock, including after a successful password change or quick join.
     */
    private String pass;
    /**
     * Passed unchanged as deviceOfflineId to every callback, including cancellations.
     */
    private Long offlineId;
    /**
     * When non-null, it replaces the id of the Zone returned by each successful status read.
     */
    private Long forcedEntityId;
    /**
     * Every callback is posted here, so listeners run on this handler's thread, not on the thread
     * that serviced the request. The timeout runnables for each connection are also posted here.
     */
    private Handler uiHandler;
    /**
     * May be null. It is consulted only when deciding whether a timed-out request may be retried.
     */
    private INetStateAccessor netStateAccessor;

    /**
     * The connect timeout applies to every connection. The read timeout is timeoutReadMs or
     * timeoutReadLongMs per call, or timeoutFirmwareMs for raw firmware chunks. Each runnable
     * delay is the connect timeout plus the chosen read timeout.
     */
    private int timeoutConnectionMs;
    private int timeoutReadMs;
    private int timeoutReadLongMs;
    private int timeoutFirmwareMs;
    /**
     * busyRetryDelayMs is the spacing between attempts, measured from the start of the failed
     * attempt. maxBusyRetryCount caps the total number of attempts. Both are used only by
     * getRetryDelayTillMs.
     */
    private long busyRetryDelayMs;
    private int maxBusyRetryCount;

    /**
     * Shared by reply parsing in the three request helpers and by interval serialization in
     * writeIntervalChunk.
     */
    private SmartHeaterJsonMarshaller jsonMarshaller;
    private Keys keys;

    /**
     * A single reusable builder handed out by getTempStringBuilder. Each user must turn its
     * contents into a String before the next getTempStringBuilder call resets it. It is instance
     * state with no locking.
     */
    private StringBuilder tempBuilder;
    /**
     * May be null. Its start and stop seconds are sent with every status read; missing values are
     * sent as empty strings.
     */
    private DSTInfo dstInfo;

    /**
     * While isDelayCommands is true, the addReadRequest and addWriteRequest overrides store
     * requests here in arrival order instead of queuing them. Neither field is guarded by the
     * object lock.
     */
    private boolean isDelayCommands;
    private List<ConnectorRequest> delayedCommands;

    public AdaxDeviceConnector(String ipString, String bssId, String pass, Long offlineId, Long entityId,
                               Handler uiHandler, INetStateAccessor netStateAccessor,
                               int timeoutConnectionMs, int timeoutReadMs, int timeoutReadLongMs,
                               int timeoutFirmwareMs,
                               long delayAfterWriteMs, long busyRetryDelayMs, int maxBusyRetryCount, DSTInfo dstInfo) {
        super(delayAfterWriteMs, false);
        this.ipString = ipString;
        this.bssId = bssId;
        // Only the host part varies. The command and its parameters are added per call by
        // appendParam, starting with a question mark.
        clientHost = "http://" + ipString + "/client";
        firmwareUpdateHost = "http://" + ipString + "/upgrade";
        this.offlineId = offlineId;
        forcedEntityId = entityId;
        this.uiHandler = uiHandler;
        this.netStateAccessor = netStateAccessor;
        this.timeoutConnectionMs = timeoutConnectionMs;
        this.timeoutReadMs = timeoutReadMs;
        this.timeoutReadLongMs = timeoutReadLongMs;
        this.timeoutFirmwareMs = timeoutFirmwareMs;
        this.busyRetryDelayMs = busyRetryDelayMs;
        this.maxBusyRetryCount = maxBusyRetryCount;

        jsonMarshaller = new SmartHeaterJsonMarshaller(false);
        keys = new Keys();

        delayedCommands = new ArrayList<>();

        // The password and firmware fields are set before any request can run. A null version with
        // UNKNOWN type and force false leaves dataModelVersion at 0. The two signing flags then
        // come from the generic EntityUtils checks on a null version string.
        setPassword(pass);
        setFirmwareVersionStr(null, DeviceType.UNKNOWN, false);

        this.dstInfo = dstInfo;
    }

    /**
     * The object lock matches setFirmwareVersionStr. getPassword and the URL and hash helpers read
     * pass without taking the lock.
     */
    public void setPassword(String pass) {
        synchronized (this) {
            this.pass = pass;
        }
    }

    /**
     * Turning delay off replays the buffered requests into the base queue in arrival order, then
     * empties the buffer. Each request keeps its retry counter, delayTill and callback. Calling
     * super directly skips this class's override checks. Turning delay on only sets the flag;
     * requests already in the base queue stay there.
     */
    public void setDelayCommands(boolean delayCommands) {
        isDelayCommands = delayCommands;
        if (!isDelayCommands && delayedCommands.size() > 0) {
            for (ConnectorRequest request : delayedCommands) {
                if (request.isWriting()) {
                    super.addWriteRequest(request.getParamName(), request.getExtraId(), request.getWriteValue(),
                            request.getRetryCounter(), request.getDelayTill(), request.getCallbackObject());
                } else {
                    super.addReadRequest(request.getParamName(), request.getExtraId(),
                            request.getRetryCounter(), request.getDelayTill(), request.getCallbackObject());
                }
            }
            delayedCommands.clear();
        }
    }

    /**
     * The version string, dataModelVersion and both signing flags change together under the object
     * lock. modelVersion is 0 only when no version is given and force is false. With force true,
     * even a null version goes through AdaxDeviceUtils. A successful descriptor read passes force
     * true, so the reported version replaces the one set at construction.
     */
    public void setFirmwareVersionStr(String firmwareVersion, DeviceType deviceType, boolean force) {
        synchronized (this) {
            long modelVersion = firmwareVersion == null && !force ? 0L
                    : AdaxDeviceUtils.mapDeviceFirmwareVersionToDataModelVersion(firmwareVersion);
            boolean commandSign = isFirmwareWithCommandSigning(firmwareVersion, deviceType);
            boolean passwordInCommand = isFirmwareWithPasswordInCommands(firmwareVersion, deviceType);
            firmwareVersionStr = firmwareVersion;
            dataModelVersion = modelVersion;
            useBasicAuthSigning = commandSign;
            useSignUrlParam = passwordInCommand;
        }
    }

    protected static boolean isFirmwareWithPasswordInCommands(String firmwareVersionStr, DeviceType deviceType) {
        if (deviceType == DeviceType.PLUG) {// no such feature
            return false;
        }
        if (deviceType == DeviceType.FLOOR_HEATER) {// no such feature
            return false;
        }
        if (deviceType == DeviceType.GLAMOX_HEATER) {// no such feature
            return false;
        }
        if (deviceType == DeviceType.HEATER_VPS10) {// no such feature
            return false;
        }
        if (deviceType == DeviceType.HEATER_BLE) {// no such feature
            return false;
        }
        if (deviceType == DeviceType.PLUG_BLE) {// no such feature
            return false;
        }
        if (deviceType == DeviceType.PLUG_BLE_HEATER) {// no such feature
            return false;
        }
        if (deviceType == DeviceType.FLOOR_HEATER_BLE) {// no such feature
            return false;
        }
        return !EntityUtils.isFirmwareNewer("1.0.0.18", firmwareVersionStr) &&
                EntityUtils.isFirmwareNewer("1.0.1.0", firmwareVersionStr);
    }

    private static boolean isFirmwareWithCommandSigning(String firmwareVersionStr, DeviceType deviceType) {
        if (deviceType == DeviceType.PLUG) {
            return true;
        }
        if (deviceType == DeviceType.FLOOR_HEATER) {
            return true;
        }
        if (deviceType == DeviceType.GLAMOX_HEATER) {
            return true;
        }
        if (deviceType == DeviceType.HEATER_VPS10) {
            return true;
        }
        if (deviceType == DeviceType.HEATER_BLE) {
            return true;
        }
        if (deviceType == DeviceType.PLUG_BLE) {
            return true;
        }
        if (deviceType == DeviceType.PLUG_BLE_HEATER) {
            return true;
        }
        if (deviceType == DeviceType.FLOOR_HEATER_BLE) {
            return true;
        }
        return !EntityUtils.isFirmwareNewer("1.0.1.0", firmwareVersionStr);
    }

    /**
     * Returns the last version passed to setFirmwareVersionStr. It is null until a caller or a
     * successful descriptor read supplies one. It is read without the lock.
     */
    public String getFirmwareVersionStr() {
        return firmwareVersionStr;
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    public Long getOfflineId() {
        return offlineId;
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
     * Each write helper only enqueues a request keyed by a WRITE_PARAM name. The runtime shape of
     * the value must match the instanceof tests in serviceWriteRequest; if it does not, that
     * request makes no HTTP call and reports failure.
     */
    public void writeStartBlink(IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_START_BLINK, null, writeCallback);
    }

    public void writeStopBlink(IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_STOP_BLINK, null, writeCallback);
    }

    /**
     * The login data must carry an id. writeRemoteCloudParams calls toString on it, and
     * formatPrivateKeyForDevice reshapes the private key.
     */
    public void writeCouldParams(HeaterLoginData heaterLoginData, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_CLOUD_PARAMS, heaterLoginData, writeCallback);
    }

    /**
     * Pair order is ssid first, psk second. Both must be Strings, or the request is treated as
     * invalid.
     */
    public void writeWifiParams(String ssid, String psk, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_WIFI_PARAMS, new Pair<>(ssid, psk), writeCallback);
    }

    /**
     * An empty name fails the length check in serviceWriteRequest and is never sent.
     */
    public void writeName(String value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_NAME, value, writeCallback);
    }

    /**
     * Sent as the decimal text of the Integer. This class does no range check.
     */
    public void writeTarget(Integer value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_TARGET, value, writeCallback);
    }

    public void writeCalibrationTemp(Integer value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_CALIBRATION_TEMP, value, writeCallback);
    }

    /**
     * The Boolean is sent as the text true or false, and that text is also hashed.
     */
    public void writeChildLock(Boolean value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_CHILD_LOCK, value, writeCallback);
    }

    public void writeOpenWindowDetectionEnabled(Boolean enabled, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_OPEN_WINDOW_DETECTION, enabled, writeCallback);
    }

    public void writeAdaptiveStartEnabled(Boolean enabled, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_ADAPTIVE_START, enabled, writeCallback);
    }

    /**
     * Packed as Pair(name, Pair(color, value)). color must be a Long and value an Integer, or the
     * request is invalid. The new mode id, or null on failure, comes back through
     * IWriteNewCallback.
     */
    public void writeAddHeatingMode(String name, Long color, Integer value, IWriteNewCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_ADD_HEATING_MODE, new Pair<>(name, new Pair<>(color, value)),
                writeCallback);
    }

    /**
     * The id travels in the request's extraId with a null value, which is where
     * serviceWriteRequest looks for removals. A null id makes the request invalid.
     */
    public void writeRemoveHeatingMode(Long id, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_REMOVE_HEATING_MODE, id, null, writeCallback);
    }

    /**
     * The mode id goes in extraId and the new setting in the value. Both must be present for the
     * request to reach the device.
     */
    public void writeHeatingModeTargetTemp(Long id, Integer value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_HEATING_MODE_TARGET_TEMP, id, value, writeCallback);
    }

    public void writeHeatingModeName(Long id, String value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_HEATING_MODE_NAME, id, value, writeCallback);
    }

    public void writeHeatingModeColor(Long id, Long value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_HEATING_MODE_COLOR, id, value, writeCallback);
    }

    /**
     * Both day strings are URL-encoded before sending. The new schedule id, or null on failure,
     * comes back through IWriteNewCallback.
     */
    public void writeAddSchedule(String weekDays, String holidayDays, IWriteNewCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_ADD_SCHEDULE, new Pair<>(weekDays, holidayDays), writeCallback);
    }

    public void writeRemoveSchedule(Long value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_REMOVE_SCHEDULE, value, null, writeCallback);
    }

    /**
     * The schedule id goes in extraId. The week-day and holiday strings go in a Pair, and both
     * must be non-null Strings.
     */
    public void writeScheduleNames(Long id, String weekDays, String holidayDays, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_SCHEDULE_NAMES, id, new Pair<>(weekDays, holidayDays), writeCallback);
    }

    /**
     * till may be null. The till parameter is then left out of both the URL and the hash.
     */
    public void writeAwayState(Boolean away, Long till, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_AWAY, new Pair<>(away, till), writeCallback);
    }

    public void writeAwayHeatingMode(Long value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_AWAY_HEATING_MODE, value, writeCallback);
    }

    public void writeActiveSchedule(Long value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_ACTIVE_SCHEDULE, value, writeCallback);
    }

    public void writeTime(Long value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_TIME, value, writeCallback);
    }

    public void writeWithLocale(Boolean value, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_WITH_LOCALE, value, writeCallback);
    }

    public void writeQuickUpdate(IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_QUICK_UPDATE, null, writeCallback);
    }

    public void writeReboot(IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_REBOOT, null, writeCallback);
    }

    /**
     * Packs scheduleId with a nested Pair of intervalCount and chunkCount. All three go to the
     * device as query parameters of the start_intervals command and are hashed in that order.
     */
    public void writeScheduleIntervalsChunksStart(Long scheduleId, Integer intervalCount, Integer chunkCount, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SCHEDULE_INTERVALS_NEW_CHUNKS, new Pair<>(scheduleId, new Pair<>(intervalCount, chunkCount)),
                writeCallback);
    }

    /**
     * The schedule id sent with the chunk comes from the intervals object, not from an argument.
     * chunkNr must be an Integer.
     */
    public void writeScheduleIntervalsChunk(HeaterScheduleIntervals scheduleIntervals, Integer chunkNr, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_SCHEDULE_INTERVALS_CHUNK, new Pair<>(scheduleIntervals, chunkNr), writeCallback);
    }

    /**
     * useSecondSlot true is sent as value 2 and false as value 1. The signature bytes are
     * Base64-encoded and then URL-encoded into the query.
     */
    public void writeFirmwareUpdateStart(Boolean useSecondSlot, byte[] signature, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_FIRMWARE_UPDATE_START, new Pair<>(useSecondSlot, signature), writeCallback);
    }

    /**
     * The raw bytes become the POST body, using the firmware read timeout. They are not part of
     * the hash.
     */
    public void writeFirmwareUpdateNextChunk(byte[] chunkData, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_FIRMWARE_UPDATE_DATA, chunkData, writeCallback);
    }

    /**
     * Never retried. serviceWriteRequest sets ignoreRetry for this name, so the callback fires
     * after the first attempt even on a busy or timeout error.
     */
    public void writeFirmwareUpdateFinish(Long reboot, IWriteCallback writeCallback) {
        addWriteRequest(WRITE_PARAM_SET_FIRMWARE_UPDATE_FINISH, reboot, writeCallback);
    }

    /**
     * With delayed true, the request goes straight to the base queue through super's six-argument
     * form, with retry counter 0 and delayTill 0. This skips this class's isDelayCommands check.
     * With delayed false, it uses the shorter inherited overload.
     */
    public void writePassword(boolean delayed, String value, IWriteCallback writeCallback) {
        if (delayed) {
            super.addWriteRequest(WRITE_PARAM_SET_PASSWORD, null, value, 0, 0, writeCallback);
        } else {
            addWriteRequest(WRITE_PARAM_SET_PASSWORD, value, writeCallback);
        }
    }

    /**
     * Wi-Fi credentials, cloud login and the new password travel together as one QuickJoinParams
     * value. On success, serviceWriteRequest switches this connector to newPassword.
     */
    public void writeQuickJoin(String wifiSsid, String wifiPsk, HeaterLoginData loginData, String newPassword, IWriteCallback writeCallback) {
        QuickJoinParams params = new QuickJoinParams(wifiSsid, wifiPsk, loginData, newPassword);
        addWriteRequest(WRITE_PARAM_SET_QUICK_JOIN_PARAMS, params, writeCallback);
    }

    /**
     * delayed has the same meaning as in writePassword. A successful read also resets the firmware
     * fields, which changes signing for every later request.
     */
    public void readDeviceDescriptor(boolean delayed, IReadCallback readCallback) {
        if (delayed) {
            super.addReadRequest(READ_PARAM_DEVICE_DESCRIPTOR, null, 0, 0, readCallback);
        } else {
            addReadRequest(READ_PARAM_DEVICE_DESCRIPTOR, readCallback);
        }
    }

    /**
     * delayed works as in readDeviceDescriptor. The callback receives a Zone, with its id replaced
     * when forcedEntityId is set.
     */
    public void readStatus(boolean delayed, IReadCallback readCallback) {
        if (delayed) {
            super.addReadRequest(READ_PARAM_STATUS, null, 0, 0, readCallback);
        } else {
            addReadRequest(READ_PARAM_STATUS, readCallback);
        }
    }

    public void readSchedules(IReadCallback readCallback) {
        addReadRequest(READ_PARAM_SCHEDULES, readCallback);
    }

    /**
     * The schedule id goes in extraId. A null id produces a null result without contacting the
     * device.
     */
    public void readSchedulesIntervals(Long id, IReadCallback readCallback) {
        addReadRequest(READ_PARAM_SCHEDULE_INTERVALS, id, 0, 0, readCallback);
    }

    public void readHeatingModes(IReadCallback readCallback) {
        addReadRequest(READ_PARAM_HEATING_MODES, readCallback);
    }

    public void readTime(IReadCallback readCallback) {
        addReadRequest(READ_PARAM_TIME, readCallback);
    }

    public void readWithLocale(IReadCallback readCallback) {
        addReadRequest(READ_PARAM_WITH_LOCALE, readCallback);
    }

    /**
     * Returns 0 when the request is finished and its callback has been posted. Otherwise it
     * returns an absolute time in milliseconds, and serviceRequest requeues the request for that
     * time. A cancelled request gets DeviceCommandCancelled with no network call and returns 0.
     */
    private long serviceWriteRequest(final ConnectorRequest request, boolean cancelled) {
        boolean success = false;
        long newState = 0;

        if (cancelled) {
            // A callback that implements both interfaces gets both notifications here and on the
            // normal completion path.
            Object callbackObject = request.getCallbackObject();
            if (callbackObject instanceof IWriteCallback) {
                final IWriteCallback writeCallback = (IWriteCallback) callbackObject;
                uiHandler.post(() -> writeCallback.onWrote(false, getOfflineId(),
                        new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)));
            }
            if (callbackObject instanceof IWriteNewCallback) {
                final IWriteNewCallback writeNewCallback = (IWriteNewCallback) callbackObject;
                uiHandler.post(() -> writeNewCallback.onWrote(null, getOfflineId(),
                        new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)));
            }
            return newState;
        }

        String paramName = request.getParamName();
        Object value = request.getWriteValue();

        ClientErrorHolder clientErrorHolder = new ClientErrorHolder();
        // currentMs marks the start of this attempt and is later subtracted in
        // getRetryDelayTillMs. currentSec is the whole-second time parameter; for example,
        // 12345678 ms gives 12345.
        long currentMs = System.currentTimeMillis();
        Long currentSec = currentMs / 1000;
        Long entityId;

        Long newEntityId = null;
        // ignoreRetry skips the retry decision entirely. valueValid records whether the stored
        // value had the shape the branch expects. An invalid value leaves success false and makes
        // no HTTP call.
        boolean ignoreRetry = false;
        boolean valueValid = false;

        if (WRITE_PARAM_SET_START_BLINK.equals(paramName)) {
            success = writeRemoteDoStartBlink(currentSec, clientErrorHolder);
            valueValid = true;
        } else if (WRITE_PARAM_SET_STOP_BLINK.equals(paramName)) {
            success = writeRemoteDoStopBlink(currentSec, clientErrorHolder);
            valueValid = true;
        } else if (WRITE_PARAM_SET_CLOUD_PARAMS.equals(paramName)) {
            if (value instanceof HeaterLoginData) {
                HeaterLoginData heaterLoginData = (HeaterLoginData) value;
                success = writeRemoteCloudParams(heaterLoginData, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_WIFI_PARAMS.equals(paramName)) {
            if (value instanceof Pair) {
                Pair pair = (Pair<?, ?>) value;
                if (pair.first instanceof String && pair.second instanceof String) {
                    success = writeRemoteWifiParams((String) pair.first, (String) pair.second,
                            currentSec, clientErrorHolder);
                    valueValid = true;
                }
            }
        } else if (WRITE_PARAM_SET_QUICK_JOIN_PARAMS.equals(paramName)) {
            if (value instanceof QuickJoinParams) {
                QuickJoinParams params = (QuickJoinParams) value;
                success = writeRemoteQuickJoinParams(params.ssid, params.psk, params.loginData, params.newPassword,
                        currentSec, clientErrorHolder);
                // Only a successful call replaces the stored password, so a failed attempt keeps
                // signing later requests with the old one.
                if (success) {
                    setPassword(params.newPassword);
                }
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_NAME.equals(paramName)) {
            if (value instanceof String) {
                String name = (String) value;
                if (name.length() > 0) {
                    success = writeRemoteName(name, currentSec, clientErrorHolder);
                    valueValid = true;
                }
            }
        } else if (WRITE_PARAM_SET_PASSWORD.equals(paramName)) {
            if (value instanceof String) {
                String password = (String) value;
                // An empty password fails this check and is logged as invalid. A successful change
                // switches pass only after the device has confirmed it.
                if (password.length() > 0) {
                    success = writeRemotePassword(password, currentSec, clientErrorHolder);
                    if (success) {
                        setPassword(password);
                    }
                    valueValid = true;
                }
            }
        } else if (WRITE_PARAM_ADD_HEATING_MODE.equals(paramName)) {
            // Each level of the nested Pair is type-checked before any cast, so a wrongly shaped
            // value is logged as invalid instead of throwing ClassCastException.
            if (value instanceof Pair && ((Pair<?, ?>) value).first instanceof String &&
                    ((Pair<?, ?>) value).second instanceof Pair &&
                    ((Pair<?, ?>) ((Pair<?, ?>) value).second).first instanceof Long &&
                    ((Pair<?, ?>) ((Pair<?, ?>) value).second).second instanceof Integer) {
                Long id = writeRemoteAddHeatingMode((String) ((Pair<?, ?>) value).first,
                        (Long) ((Pair<?, ?>) ((Pair<?, ?>) value).second).first,
                        (Integer) ((Pair<?, ?>) ((Pair<?, ?>) value).second).second, currentSec, clientErrorHolder);
                newEntityId = id;
                // For additions, success means the device returned an id. That id is also what
                // IWriteNewCallback receives.
                success = id != null;
                valueValid = true;
            }
        } else if (WRITE_PARAM_REMOVE_HEATING_MODE.equals(paramName)) {
            Long id = request.getExtraId();
            if (id != null) {
                success = writeRemoveHeatingMode(id, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_TARGET.equals(paramName)) {
            if (value instanceof Integer) {
                success = writeRemoteTarget((Integer) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_CALIBRATION_TEMP.equals(paramName)) {
            if (value instanceof Integer) {
                success = writeRemoteCalibrationTemp((Integer) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_CHILD_LOCK.equals(paramName)) {
            if (value instanceof Boolean) {
                success = writeRemoteChildLocked((Boolean) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_OPEN_WINDOW_DETECTION.equals(paramName)) {
            if (value instanceof Boolean) {
                success = writeOpenWindowDetection((Boolean) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_ADAPTIVE_START.equals(paramName)) {
            if (value instanceof Boolean) {
                success = writeAdaptiveStart((Boolean) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_HEATING_MODE_TARGET_TEMP.equals(paramName)) {
            entityId = request.getExtraId();
            if (entityId != null && value instanceof Integer) {
                success = writeRemoteHeatingModeTargetTemp(entityId, (Integer) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_HEATING_MODE_NAME.equals(paramName)) {
            entityId = request.getExtraId();
            if (entityId != null && value instanceof String) {
                success = writeRemoteHeatingModeName(entityId, (String) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_HEATING_MODE_COLOR.equals(paramName)) {
            entityId = request.getExtraId();
            if (entityId != null && value instanceof Long) {
                success = writeRemoteHeatingModeColor(entityId, (Long) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_ADD_SCHEDULE.equals(paramName)) {
            if (value instanceof Pair && ((Pair<?, ?>) value).first instanceof String &&
                    ((Pair<?, ?>) value).second instanceof String) {
                Long id = writeRemoteAddSchedule((String) ((Pair<?, ?>) value).first,
                        (String) ((Pair<?, ?>) value).second, currentSec, clientErrorHolder);
                newEntityId = id;
                success = id != null;
                valueValid = true;
            }
        } else if (WRITE_PARAM_REMOVE_SCHEDULE.equals(paramName)) {
            entityId = request.getExtraId();
            if (entityId != null) {
                success = writeRemoveSchedule(entityId, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_SCHEDULE_NAMES.equals(paramName)) {
            entityId = request.getExtraId();
            if (entityId != null && value instanceof Pair) {
                Pair pair = (Pair) value;
                if (pair.first instanceof String && pair.second instanceof String) {
                    success = writeRemoteScheduleNames(entityId, (String) pair.first, (String) pair.second,
                            currentSec, clientErrorHolder);
                    valueValid = true;
                }
            }
        } else if (WRITE_PARAM_SET_AWAY.equals(paramName)) {
            // A null second element is accepted and means no till time. writeRemoteAway then sends
            // neither the parameter nor its hash entry.
            if (value instanceof Pair && ((Pair<?, ?>) value).first instanceof Boolean &&
                    (((Pair<?, ?>) value).second == null || ((Pair<?, ?>) value).second instanceof Long)) {
                success = writeRemoteAway((Boolean) ((Pair<?, ?>) value).first,
                        (Long) ((Pair<?, ?>) value).second, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_AWAY_HEATING_MODE.equals(paramName)) {
            if (value instanceof Long) {
                success = writeRemoteAwayHeatingMode((Long) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_ACTIVE_SCHEDULE.equals(paramName)) {
            if (value instanceof Long) {
                success = writeRemoteActiveSchedule((Long) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_TIME.equals(paramName)) {
            if (value instanceof Long) {
                success = writeRemoteTime((Long) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_WITH_LOCALE.equals(paramName)) {
            if (value instanceof Boolean) {
                success = writeRemoteWithLocale((Boolean) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_QUICK_UPDATE.equals(paramName)) {
            success = writeRemoteQuickUpdate(currentSec, clientErrorHolder);
            valueValid = true;
        } else if (WRITE_PARAM_REBOOT.equals(paramName)) {
            success = writeRemoteReboot(currentSec, clientErrorHolder);
            valueValid = true;
        } else if (WRITE_PARAM_SCHEDULE_INTERVALS_NEW_CHUNKS.equals(paramName)) {
            // The outer check confirms that second is a Pair before the inner Pair is read.
            if (value instanceof Pair && ((Pair<?, ?>) value).second instanceof Pair) {
                Pair valuePair = (Pair) value;
                Pair countPair = (Pair) valuePair.second;
                if (valuePair.first instanceof Long && countPair.first instanceof Integer &&
                        countPair.second instanceof Integer) {
                    success = writeIntervalChunksStart((Long) valuePair.first,
                            (Integer) countPair.first, (Integer) countPair.second,
                            currentSec, clientErrorHolder);
                    valueValid = true;
                }
            }
        } else if (WRITE_PARAM_SET_SCHEDULE_INTERVALS_CHUNK.equals(paramName)) {
            if (value instanceof Pair) {
                Pair pair = (Pair) value;
                if (pair.first instanceof HeaterScheduleIntervals && pair.second instanceof Integer) {
                    success = writeIntervalChunk((HeaterScheduleIntervals) pair.first,
                            ((HeaterScheduleIntervals) pair.first).getScheduleId(), (Integer) pair.second,
                            currentSec, clientErrorHolder);
                    valueValid = true;
                }
            }
        } else if (WRITE_PARAM_SET_FIRMWARE_UPDATE_START.equals(paramName)) {
            if (value instanceof Pair) {
                Pair pair = (Pair) value;
                if (pair.first instanceof Boolean && pair.second instanceof byte[]) {
                    // The Boolean slot flag is turned into the numeric value sent to the device:
                    // true gives 2, false gives 1.
                    success = writeRemoteFirmwareUpdateStart(((Boolean) pair.first) ? 2 : 1,
                            (byte[]) pair.second, currentSec, clientErrorHolder);
                    valueValid = true;
                }
            }
        } else if (WRITE_PARAM_SET_FIRMWARE_UPDATE_DATA.equals(paramName)) {
            if (value instanceof byte[]) {
                success = writeRemoteFirmwareUpdateData((byte[]) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
        } else if (WRITE_PARAM_SET_FIRMWARE_UPDATE_FINISH.equals(paramName)) {
            if (value instanceof Long) {
                success = writeRemoteFirmwareUpdateEnd((Long) value, currentSec, clientErrorHolder);
                valueValid = true;
            }
            // Set outside the type check, so even an invalid finish value gets no retry and is
            // reported at once.
            ignoreRetry = true;
        } else {
            Log.e(getLogTag(), "serviceWriteRequest unsupported param name: " + paramName);
            // Marking unknown names as valid means only the unsupported-name error is logged, not
            // the invalid-value error as well.
            valueValid = true;
        }

        if (!valueValid) {
            Log.e(getLogTag(), "serviceWriteRequest invalid param value for: " + paramName);
        }
        // When a retry is scheduled, newState is non-zero and the callback below is skipped.
        // During retries the caller hears nothing until the final attempt.
        if (!ignoreRetry) {
            newState = getRetryDelayTillMs(success, request, clientErrorHolder, currentMs);
        }

        if (newState == 0) {
            Object callbackObject = request.getCallbackObject();
            if (callbackObject instanceof IWriteCallback) {
                // The posted lambda gets its own ClientErrorHolder, filled from this attempt's
                // holder.
                ClientErrorHolder clientErrorCopy = new ClientErrorHolder();
                clientErrorCopy.set(clientErrorHolder);
                final IWriteCallback writeCallback = (IWriteCallback) callbackObject;
                final boolean successFin = success;
                uiHandler.post(() -> writeCallback.onWrote(successFin, getOfflineId(), clientErrorCopy));
            }
            if (callbackObject instanceof IWriteNewCallback) {
                ClientErrorHolder clientErrorCopy = new ClientErrorHolder();
                clientErrorCopy.set(clientErrorHolder);
                final IWriteNewCallback writeNewCallback = (IWriteNewCallback) callbackObject;
                final Long newEntityIdFin = newEntityId;
                uiHandler.post(() -> writeNewCallback.onWrote(newEntityIdFin, getOfflineId(), clientErrorCopy));
            }
        }

        return newState;
    }

    /**
     * Read counterpart of serviceWriteRequest. A non-null result counts as success, the return
     * value has the same meaning, and cancellation posts a null result with
     * DeviceCommandCancelled.
     */
    private long serviceReadRequest(ConnectorRequest request, boolean cancelled) {
        long newState = 0;

        if (cancelled) {
            Object callbackObject = request.getCallbackObject();
            if (callbackObject instanceof IReadCallback) {
                final IReadCallback readCallback = (IReadCallback) callbackObject;
                uiHandler.post(() -> readCallback.onRead(null, getOfflineId(),
                        new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)));
            }
            return newState;
        }

        String paramName = request.getParamName();

        ClientErrorHolder clientErrorHolder = new ClientErrorHolder();
        long currentMs = System.currentTimeMillis();
        Long currentSec = currentMs / 1000;

        Object result = null;

        if (READ_PARAM_DEVICE_DESCRIPTOR.equals(paramName)) {
            DeviceDescriptor deviceDescriptor = getRemoteDeviceDescriptor(clientErrorHolder);
            result = deviceDescriptor;
            if (deviceDescriptor != null) {
                String firmwareVersion = null;
                if (deviceDescriptor.getVersion() != null) {
                    firmwareVersion = deviceDescriptor.getVersion().getFirmware();
                }
                // Passing force true means that even a descriptor without a version resets
                // dataModelVersion through AdaxDeviceUtils. Signing mode changes for every later
                // request on this connector.
                setFirmwareVersionStr(firmwareVersion, AdaxDeviceUtils.getDeviceType(deviceDescriptor), true);
            }
        } else if (READ_PARAM_STATUS.equals(paramName)) {
            Zone zone = getRemoteStatus(currentSec, clientErrorHolder);
            result = zone;
            if (result != null) {
                // Only a non-null Zone is touched. The forced id overrides whatever id the device
                // reported.
                if (forcedEntityId != null) {
                    zone.setId(forcedEntityId);
                }
            }
        } else if (READ_PARAM_SCHEDULES.equals(paramName)) {
            result = getRemoteSchedules(currentSec, clientErrorHolder);
        } else if (READ_PARAM_SCHEDULE_INTERVALS.equals(paramName)) {
            Long id = request.getExtraId();
            if (id != null) {
                result = getRemoteScheduleIntervals(id, currentSec, clientErrorHolder);
            }
        } else if (READ_PARAM_HEATING_MODES.equals(paramName)) {
            result = getRemoteHeatingModes(currentSec, clientErrorHolder);
        } else if (READ_PARAM_TIME.equals(paramName)) {
            result = getRemoteTime(currentSec, clientErrorHolder);
        } else if (READ_PARAM_WITH_LOCALE.equals(paramName)) {
            result = getRemoteWithLocale(currentSec, clientErrorHolder);
        } else {
            // An unknown name leaves result null. The retry decision then sees a holder that no
            // request ever filled.
            Log.e(getLogTag(), "serviceReadRequest unsupported read param name: " + paramName);
        }

        // For example, with maxBusyRetryCount 3, attempts with counters 0 and 1 can be requeued.
        // Counter 2 fails at once because 2 + 1 is not below 3.
        newState = getRetryDelayTillMs(result != null, request, clientErrorHolder, currentMs);

        if (newState == 0) {
            Object callbackObject = request.getCallbackObject();
            if (callbackObject instanceof IReadCallback) {
                ClientErrorHolder clientErrorCopy = new ClientErrorHolder();
                clientErrorCopy.set(clientErrorHolder);
                final IReadCallback readCallback = (IReadCallback) callbackObject;
                final Object resultFin = result;
                uiHandler.post(() -> readCallback.onRead(resultFin, getOfflineId(), clientErrorCopy));
            }
        }

        return newState;
    }

    /**
     * Retries go through super's add methods with the counter raised by one and newState as
     * delayTill. A retry therefore enters the base queue even while delay mode is on.
     */
    @Override
    protected void serviceRequest(ConnectorRequest request, boolean cancelled) {
        if (request.isWriting()) {
            long newState = serviceWriteRequest(request, cancelled);
            if (newState != 0) {
                Log.w(LOG_TAG, "serviceRequest retrying write " + request.getParamName() + " " + (request.getRetryCounter() + 1));
                super.addWriteRequest(request.getParamName(), request.getExtraId(), request.getWriteValue(),
                        request.getRetryCounter() + 1, newState, request.getCallbackObject());
            }
        } else {
            long newState = serviceReadRequest(request, cancelled);
            if (newState != 0) {
                Log.w(LOG_TAG, "serviceRequest retrying read " + request.getParamName() + " " + (request.getRetryCounter() + 1));
                super.addReadRequest(request.getParamName(), request.getExtraId(),
                        request.getRetryCounter() + 1, newState, request.getCallbackObject());
            }
        }
    }

    private void appendParam(StringBuilder sb, String name, String value, boolean isFirst) {
        if (isFirst) {
            sb.append("?");
        } else {
            sb.append("&");
        }
        sb.append(name);
        sb.append("=");
        sb.append(value);
    }

    /**
     * Callers append this after the time parameter, so sign is always the last query parameter. A
     * null password is sent as an empty, encoded value.
     */
    private void appendSignParamMaybe(StringBuilder sb) {
        if (useSignUrlParam) {
            appendParam(sb, HTTP_PARAM_SIGN, HTTPUtils.encodeHTTPString(pass != null ? pass : ""), false);
        }
    }

    /**
     * Returns the time string even when it is not appended, because callers pass it to
     * getBasicAuthBytes, which returns null when signing is off. A null time becomes an empty
     * string in both places.
     */
    private String appendTimeParamMaybe(StringBuilder sb, Long timeSec) {
        String currStr = timeSec != null ? timeSec.toString() : "";
        if (useBasicAuthSigning) {
            appendParam(sb, HTTP_PARAM_TIME, currStr, false);
        }
        return currStr;
    }

    /**
     * The password is always the last argument to getBasicAuthBytes. A null password becomes an
     * empty string, so the hash input never holds null.
     */
    private String getBasicAuthAdditionalObject() {
        return pass != null ? pass : "";
    }

    /**
     * Callers pass the command, then the same encoded strings they put in the URL, sometimes a
     * body value, then the time string, then the password. Keys receives them in that order, so
     * the list has to change together with the request it describes.
     */
    private byte[] getBasicAuthBytes(String... params) {
        if (useBasicAuthSigning) {
            return keys.getSha1AsciiOnly(params);
        } else {
            return null;
        }
    }

    /**
     * Uses no time, sign or Authorization header and non-strict parsing, which lets it run before
     * the connector knows the firmware version. Only a reply with exactly one descriptor is
     * returned.
     */
    private DeviceDescriptor getRemoteDeviceDescriptor(ClientErrorHolder clientErrorHolder) {
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_GET_INFO, true);
        urlStr = sb.toString();

        List<DeviceDescriptor> result = getGetRequest(urlStr, false, false, null,
                DeviceDescriptor.class, dataModelVersion, clientErrorHolder);
        if (result != null && result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * dstStart and dstStop are always present, empty when unknown. Both are hashed in URL order
     * before the time string.
     */
    private Zone getRemoteStatus(Long currSec, ClientErrorHolder clientErrorHolder) {
        Long startTimeInSec = dstInfo != null ? dstInfo.getStartYearSeconds() : null;
        Long stopTimeInSec = dstInfo != null ? dstInfo.getStopYearSeconds() : null;
        String startStr = startTimeInSec != null ? startTimeInSec.toString() : "";
        String stopStr = stopTimeInSec != null ? stopTimeInSec.toString() : "";

        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_GET_STATUS, true);
        appendParam(sb, HTTP_PARAM_DST_START, startStr, false);
        appendParam(sb, HTTP_PARAM_DST_STOP, stopStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Zone> result = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_GET_STATUS, startStr, stopStr, timeStr, getBasicAuthAdditionalObject()),
                Zone.class, dataModelVersion, clientErrorHolder);
        if (result != null && result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Returns the parsed list as it is, including an empty list. Null means a transport, HTTP or
     * parse error recorded in the holder.
     */
    private List<Schedule> getRemoteSchedules(Long currSec, ClientErrorHolder clientErrorHolder) {
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_GET_SCHEDULES, true);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        return getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_GET_SCHEDULES, timeStr, getBasicAuthAdditionalObject()),
                Schedule.class, dataModelVersion, clientErrorHolder);
    }

    /**
     * The schedule id is sent as the value parameter and hashed in the same position. A null id is
     * filtered out earlier by serviceReadRequest.
     */
    private List<ScheduleInterval> getRemoteScheduleIntervals(Long id, Long currSec, ClientErrorHolder clientErrorHolder) {
        String idStr = id.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_GET_SCHEDULE_INTERVALS, true);
        appendParam(sb, HTTP_PARAM_VALUE, idStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        return getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_GET_SCHEDULE_INTERVALS, idStr, timeStr, getBasicAuthAdditionalObject()),
                ScheduleInterval.class, dataModelVersion, clientErrorHolder);
    }

    /**
     * Same pattern as getRemoteSchedules: the command, time and password form the whole hash
     * input, and the list is returned unchanged.
     */
    private List<HeatingMode> getRemoteHeatingModes(Long currSec, ClientErrorHolder clientErrorHolder) {
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_GET_HEATING_MODES, true);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        return getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_GET_HEATING_MODES, timeStr, getBasicAuthAdditionalObject()),
                HeatingMode.class, dataModelVersion, clientErrorHolder);
    }

    /**
     * Device time comes back as a single Long. A list of any other size gives null, which
     * serviceReadRequest treats as failure.
     */
    private Long getRemoteTime(Long currSec, ClientErrorHolder clientErrorHolder) {
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_GET_TIME, true);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Long> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_GET_TIME, timeStr, getBasicAuthAdditionalObject()), Long.class, dataModelVersion,
                clientErrorHolder);
        return resultList != null && resultList.size() == 1 ? resultList.get(0) : null;
    }

    /**
     * A reply that is not exactly one Boolean gives null, so a device answer of false still counts
     * as a successful read.
     */
    private Boolean getRemoteWithLocale(Long currSec, ClientErrorHolder clientErrorHolder) {
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_GET_WITH_LOCALE, true);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_GET_WITH_LOCALE, timeStr, getBasicAuthAdditionalObject()), Boolean.class, dataModelVersion,
                clientErrorHolder);
        return resultList != null && resultList.size() == 1 ? resultList.get(0) : null;
    }

    /**
     * Like most write helpers, this sends a GET and takes the first Boolean in the reply as the
     * outcome through unboxUpdateResult.
     */
    private boolean writeRemoteDoStartBlink(Long currSec, ClientErrorHolder clientErrorHolder) {
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_START_BLINK, true);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_START_BLINK, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultList);
    }

    private boolean writeRemoteDoStopBlink(Long currSec, ClientErrorHolder clientErrorHolder) {
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_STOP_BLINK, true);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_STOP_BLINK, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultList);
    }

    /**
     * The encoded name, not the raw one, is both sent and hashed. The hash therefore matches the
     * exact text in the URL.
     */
    private boolean writeRemoteName(String name, Long currSec, ClientErrorHolder clientErrorHolder) {
        String encodedStr = HTTPUtils.encodeHTTPString(name);
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_NAME, true);
        appendParam(sb, HTTP_PARAM_VALUE, encodedStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_NAME, encodedStr, timeStr, getBasicAuthAdditionalObject())
                , Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultList);
    }

    /**
     * The new password is sent encoded, while the sign parameter and the hash still use the
     * currently stored password. The caller replaces pass only after this returns true.
     */
    private boolean writeRemotePassword(String pass, Long currSec, ClientErrorHolder clientErrorHolder) {
        String encodedStr = HTTPUtils.encodeHTTPString(pass);
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_PASSWORD, true);
        appendParam(sb, HTTP_PARAM_VALUE, encodedStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_PASSWORD, encodedStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultList);
    }

    /**
     * The Integer is sent as plain decimal text with no scaling, so the units are whatever the
     * caller passed.
     */
    private boolean writeRemoteTarget(Integer value, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_TARGET_TEMP, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_TARGET_TEMP, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultList);
    }

    /**
     * Same shape as writeRemoteTarget: the value's text appears in the URL and again in the hash,
     * between the command and the time.
     */
    private boolean writeRemoteCalibrationTemp(Integer value, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_CALIBRATION_TEMP, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_CALIBRATION_TEMP, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultList);
    }

    /**
     * Boolean.toString yields true or false, and that exact text is sent and hashed.
     */
    private boolean writeRemoteChildLocked(Boolean value, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_CHILD_LOCKED, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_CHILD_LOCKED, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultList);
    }

    /**
     * Same single-value Boolean pattern as writeRemoteChildLocked, with the set_window_det
     * command.
     */
    private boolean writeOpenWindowDetection(Boolean value, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_OPEN_WINDOW_DETECTION, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_OPEN_WINDOW_DETECTION, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultList);
    }

    /**
     * Same single-value Boolean pattern, with the set_adaptive command.
     */
    private boolean writeAdaptiveStart(Boolean value, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_ADAPTIVE_START, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultList = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_ADAPTIVE_START, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultList);
    }

    /**
     * The name goes in value and the color in value2. Any non-empty reply list is accepted, and
     * its first element becomes the new id.
     */
    private Long writeRemoteAddHeatingMode(String name, Long color, Integer value,
                                           Long currSec, ClientErrorHolder clientErrorHolder) {
        String encodedStr = HTTPUtils.encodeHTTPString(name);
        String colorStr = color.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_ADD_HEATING_MODE, true);
        appendParam(sb, HTTP_PARAM_VALUE, encodedStr, false);
        appendParam(sb, HTTP_PARAM_VALUE2, colorStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Long> resultLongs = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_ADD_HEATING_MODE, encodedStr, colorStr, timeStr, getBasicAuthAdditionalObject()), Long.class,
                dataModelVersion, clientErrorHolder);
        return resultLongs != null && resultLongs.size() > 0 ? resultLongs.get(0) : null;
    }

    /**
     * The mode id is sent under the mode parameter, not value. The same id text is hashed.
     */
    private boolean writeRemoveHeatingMode(Long id, Long currSec, ClientErrorHolder clientErrorHolder) {
        String idStr = id.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_REMOVE_HEATING_MODE, true);
        appendParam(sb, HTTP_PARAM_MODE, idStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_REMOVE_HEATING_MODE, idStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * The mode id goes in mode and the new temperature in value. Both are hashed in URL order
     * before the time.
     */
    private boolean writeRemoteHeatingModeTargetTemp(Long id, Integer value, Long currSec, ClientErrorHolder clientErrorHolder) {
        String idStr = id.toString();
        String valueStr = value.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_HEATING_MODE_TEMP, true);
        appendParam(sb, HTTP_PARAM_MODE, idStr, false);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_HEATING_MODE_TEMP, idStr, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * The name is URL-encoded before it is placed after the mode id, and the encoded form is
     * hashed.
     */
    private boolean writeRemoteHeatingModeName(Long id, String name, Long currSec, ClientErrorHolder clientErrorHolder) {
        String idStr = id.toString();
        String valueStr = HTTPUtils.encodeHTTPString(name);
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_HEATING_MODE_NAME, true);
        appendParam(sb, HTTP_PARAM_MODE, idStr, false);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_HEATING_MODE_NAME, idStr, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * The color Long is sent as decimal text after the mode id.
     */
    private boolean writeRemoteHeatingModeColor(Long id, Long color, Long currSec, ClientErrorHolder clientErrorHolder) {
        String idStr = id.toString();
        String colorStr = color.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_HEATING_MODE_COLOR, true);
        appendParam(sb, HTTP_PARAM_MODE, idStr, false);
        appendParam(sb, HTTP_PARAM_VALUE, colorStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_HEATING_MODE_COLOR, idStr, colorStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * Both day strings are encoded, sent as value and value2, and hashed in that order. The first
     * Long of a non-empty reply is the new schedule id.
     */
    private Long writeRemoteAddSchedule(String weekDays, String holidayDays,
                                        Long currSec, ClientErrorHolder clientErrorHolder) {
        String weekDaysEncoded = HTTPUtils.encodeHTTPString(weekDays);
        String holidayDaysEncoded = HTTPUtils.encodeHTTPString(holidayDays);
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_ADD_SCHEDULE, true);
        appendParam(sb, HTTP_PARAM_VALUE, weekDaysEncoded, false);
        appendParam(sb, HTTP_PARAM_VALUE2, holidayDaysEncoded, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Long> resultLongs = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_ADD_SCHEDULE, weekDaysEncoded, holidayDaysEncoded, timeStr, getBasicAuthAdditionalObject()), Long.class,
                dataModelVersion, clientErrorHolder);
        return resultLongs != null && resultLongs.size() > 0 ? resultLongs.get(0) : null;
    }

    /**
     * The schedule id uses the schedule parameter, unlike heating modes, which use mode.
     */
    private boolean writeRemoveSchedule(Long id, Long currSec, ClientErrorHolder clientErrorHolder) {
        String idStr = id.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_REMOVE_SCHEDULE, true);
        appendParam(sb, HTTP_PARAM_SCHEDULE, idStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> result = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_REMOVE_SCHEDULE, idStr, timeStr, getBasicAuthAdditionalObject()), Boolean.class,
                dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(result);
    }

    /**
     * The schedule id comes first, then the encoded week-day and holiday strings, in both the URL
     * and the hash.
     */
    private boolean writeRemoteScheduleNames(Long id, String weekDays, String holidayDays,
                                             Long currSec, ClientErrorHolder clientErrorHolder) {
        String idStr = id.toString();
        String weekDaysEncoded = HTTPUtils.encodeHTTPString(weekDays);
        String holidayDaysEncoded = HTTPUtils.encodeHTTPString(holidayDays);
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_SCHEDULE_NAMES, true);
        appendParam(sb, HTTP_PARAM_SCHEDULE, idStr, false);
        appendParam(sb, HTTP_PARAM_VALUE, weekDaysEncoded, false);
        appendParam(sb, HTTP_PARAM_VALUE2, holidayDaysEncoded, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_SCHEDULE_NAMES, idStr, weekDaysEncoded, holidayDaysEncoded, timeStr,
                        getBasicAuthAdditionalObject()), Boolean.class,
                dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * Two hash layouts keep the hash aligned with the URL: till is hashed after value only when it
     * was appended.
     */
    private boolean writeRemoteAway(Boolean value, Long till, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        String tillStr = till != null ? till.toString() : null;
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_AWAY, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        if (tillStr != null) {
            appendParam(sb, HTTP_PARAM_TILL, tillStr, false);
        }
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                tillStr != null ? getBasicAuthBytes(COMMAND_SET_AWAY, valueStr, tillStr, timeStr, getBasicAuthAdditionalObject()) :
                        getBasicAuthBytes(COMMAND_SET_AWAY, valueStr, timeStr, getBasicAuthAdditionalObject()), Boolean.class,
                dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * The away mode id goes under the mode parameter.
     */
    private boolean writeRemoteAwayHeatingMode(Long id, Long currSec, ClientErrorHolder clientErrorHolder) {
        String idStr = id.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_AWAY_HEATING_MODE, true);
        appendParam(sb, HTTP_PARAM_MODE, idStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_AWAY_HEATING_MODE, idStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * The schedule id goes under the value parameter of change_schedule.
     */
    private boolean writeRemoteActiveSchedule(Long value, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_ACTIVE_SCHEDULE, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_ACTIVE_SCHEDULE, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * The Long is passed through as decimal text. This class does not convert it to another unit.
     */
    private boolean writeRemoteTime(Long value, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_TIME, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_TIME, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    private boolean writeRemoteWithLocale(Boolean value, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_WITH_LOCALE, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_WITH_LOCALE, valueStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * Enqueued as QuickUpdate but sent as the refresh_data command, with only the time and
     * password added to the hash.
     */
    private boolean writeRemoteQuickUpdate(Long currSec, ClientErrorHolder clientErrorHolder) {
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_REFRESH_DATA, true);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_REFRESH_DATA, timeStr, getBasicAuthAdditionalObject()), Boolean.class,
                dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * Like the other writes, the result comes from the first Boolean in the reply.
     */
    private boolean writeRemoteReboot(Long currSec, ClientErrorHolder clientErrorHolder) {
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_REBOOT, true);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_REBOOT, timeStr, getBasicAuthAdditionalObject()), Boolean.class,
                dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * The schedule id, interval count and chunk count go as three separate query parameters,
     * hashed in that order before the time.
     */
    private boolean writeIntervalChunksStart(Long scheduleId, Integer intervalCount, Integer chunkCount, Long currSec, ClientErrorHolder clientErrorHolder) {
        String scheduleIdStr = scheduleId.toString();
        String intervalCountStr = intervalCount.toString();
        String chunkCountStr = chunkCount.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_SCHEDULE_INTERVALS_CHUNKS_START, true);
        appendParam(sb, HTTP_PARAM_SCHEDULE, scheduleIdStr, false);
        appendParam(sb, HTTP_PARAM_INTERVAL_COUNT, intervalCountStr, false);
        appendParam(sb, HTTP_PARAM_CHUNK_COUNT, chunkCountStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_SCHEDULE_INTERVALS_CHUNKS_START, scheduleIdStr, intervalCountStr, chunkCountStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * The intervals are serialized to JSON with dataModelVersion. A marshaller failure returns
     * false without writing anything to clientErrorHolder.
     */
    private boolean writeIntervalChunk(HeaterScheduleIntervals value, Long scheduleId, Integer chunkNr, Long currSec, ClientErrorHolder clientErrorHolder) {
        String intervalsJsonStr;
        try {
            intervalsJsonStr = jsonMarshaller.writeSpecificItem(value, HeaterScheduleIntervals.class, dataModelVersion);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return false;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        // The JSON is URL-encoded and placed in the form body as intervals=... The encoded body
        // value is also hashed after the time string.
        String intervalsJsonEncoded = HTTPUtils.encodeHTTPString(intervalsJsonStr);
        String bodyStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(HTTP_PARAM_SCHEDULE_INTERVALS);
        sb.append("=");
        sb.append(intervalsJsonEncoded);
        bodyStr = sb.toString();

        String scheduleIdStr = scheduleId.toString();
        String chunkNrStr = chunkNr.toString();
        String timeStr;
        String urlStr;
        // Reusing the builder works only because bodyStr was already turned into a String.
        sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_SCHEDULE_INTERVALS_CHUNK, true);
        appendParam(sb, HTTP_PARAM_SCHEDULE, scheduleIdStr, false);
        appendParam(sb, HTTP_PARAM_CHUNK_NR, chunkNrStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        // POST with the short read timeout. Replies are parsed with strict mode on, as in every
        // POST helper.
        List<Boolean> resultBool = getPostRequest(urlStr, bodyStr, false,
                getBasicAuthBytes(COMMAND_SET_SCHEDULE_INTERVALS_CHUNK, scheduleIdStr, chunkNrStr, timeStr, intervalsJsonEncoded, getBasicAuthAdditionalObject()),
                Boolean.class, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    private boolean writeRemoteFirmwareUpdateStart(Integer value, byte[] signatureBytes, Long currSec, ClientErrorHolder clientErrorHolder) {
        String valueStr = value.toString();
        // trim removes the trailing line break that Base64.DEFAULT adds. URL encoding then
        // prepares the text for the query.
        String signatureEncoded = HTTPUtils.encodeHTTPString(Base64.encodeToString(signatureBytes, Base64.DEFAULT).trim());
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(firmwareUpdateHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_FIRMWARE_START, true);
        appendParam(sb, HTTP_PARAM_VALUE, valueStr, false);
        appendParam(sb, HTTP_PARAM_SIGNATURE, signatureEncoded, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        // A null body means no output stream is opened. The request is still sent as a POST with
        // the short read timeout.
        List<Boolean> resultBool = getPostRequest(urlStr, null, false,
                getBasicAuthBytes(COMMAND_SET_FIRMWARE_START, valueStr, signatureEncoded, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * Only the command, time and password are hashed. The chunk bytes go in the body without
     * entering the hash.
     */
    private boolean writeRemoteFirmwareUpdateData(byte[] chunkData, Long currSec, ClientErrorHolder clientErrorHolder) {
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(firmwareUpdateHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_FIRMWARE_CHUNK, true);
        String timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getPostRequestRaw(urlStr, chunkData,
                getBasicAuthBytes(COMMAND_SET_FIRMWARE_CHUNK, timeStr, getBasicAuthAdditionalObject()), Boolean.class, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * reboot is sent as decimal text in the value parameter of the reset command.
     */
    private boolean writeRemoteFirmwareUpdateEnd(Long reboot, Long currSec, ClientErrorHolder clientErrorHolder) {
        String rebootStr = reboot.toString();
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(firmwareUpdateHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_FIRMWARE_END, true);
        appendParam(sb, HTTP_PARAM_VALUE, rebootStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getPostRequest(urlStr, null, false,
                getBasicAuthBytes(COMMAND_SET_FIRMWARE_END, rebootStr, timeStr, getBasicAuthAdditionalObject()),
                Boolean.class, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * Returns null or empty input unchanged, and also any key with fewer than two CRLF pairs. The
     * caller's builder is cleared at both start and end, so it comes back empty.
     */
    public static String formatPrivateKeyForDevice(String key, StringBuilder inOutBuilder) {
        if (key == null || key.length() <= 0) {
            return key;
        }
        String newKey;
        String crNl = "\r\n";
        int startHead = key.indexOf(crNl);
        int endTail = key.lastIndexOf(crNl);
        // With one CRLF, startHead equals endTail. For example, "H\r\nF" is returned unchanged.
        if (endTail <= startHead) {
            return key;
        }

        // keeps the header and footer lines, joins the body lines and terminates with a zero char
        inOutBuilder.setLength(0);
        inOutBuilder.append(key, 0, startHead + crNl.length());
        int startNext = startHead + crNl.length();
        while (true) {
            int endNext = key.indexOf(crNl, startNext);
            // When the next CRLF is the last one, the copy restarts at the CRLF that precedes the
            // current line and runs to the end. For example, "H\r\nA\r\nB\r\nC\r\nF" becomes
            // "H\r\nAB\r\nC\r\nF" plus the terminator.
            if (endNext == endTail) {
                inOutBuilder.append(key, startNext - crNl.length(), key.length());
                break;
            }
            if (endNext == -1) {
                break;
            }
            inOutBuilder.append(key, startNext, endNext);
            startNext = endNext + crNl.length();
        }
        // A NUL char ends the returned string and is sent and hashed along with the rest.
        inOutBuilder.append((char) 0);
        newKey = inOutBuilder.toString();
        inOutBuilder.setLength(0);
        return newKey;
    }

    private boolean writeRemoteCloudParams(HeaterLoginData heaterLoginData, Long currSec, ClientErrorHolder clientErrorHolder) {
        // The formatted key is already a String before getTempStringBuilder below resets the same
        // builder.
        String keyValue = formatPrivateKeyForDevice(heaterLoginData.getPrivateKey(), getTempStringBuilder());

        String bodyStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(HTTP_PARAM_KEY);
        sb.append("=");
        // The key goes into the body without URL encoding. The same text is hashed after the time
        // string.
        sb.append(keyValue);
        bodyStr = sb.toString();

        String idStr = heaterLoginData.getId().toString();
        String timeStr;
        String urlStr;
        sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_CLOUD_PARAMS, true);
        appendParam(sb, HTTP_PARAM_ID, idStr, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        // POST with the long read timeout. The hash order is command, id, time, key, password.
        List<Boolean> resultBool = getPostRequest(urlStr, bodyStr, true,
                getBasicAuthBytes(COMMAND_SET_CLOUD_PARAMS, idStr, timeStr, keyValue, getBasicAuthAdditionalObject()),
                Boolean.class, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * psk comes before ssid in both the URL and the hash. Both are URL-encoded, and the encoded
     * forms are hashed.
     */
    private boolean writeRemoteWifiParams(String wifiSsid, String wifiPsk, Long currSec, ClientErrorHolder clientErrorHolder) {
        String psk = HTTPUtils.encodeHTTPString(wifiPsk);
        String ssid = HTTPUtils.encodeHTTPString(wifiSsid);
        String timeStr;
        String urlStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_WIFI_PARAMS, true);
        appendParam(sb, HTTP_PARAM_PSK, psk, false);
        appendParam(sb, HTTP_PARAM_SSID, ssid, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        List<Boolean> resultBool = getGetRequest(urlStr, true, false,
                getBasicAuthBytes(COMMAND_SET_WIFI_PARAMS, psk, ssid, timeStr, getBasicAuthAdditionalObject()), Boolean.class,
                dataModelVersion, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * Combines the Wi-Fi and cloud steps in one POST with the long read timeout. The key goes in
     * the body; the other values go in the query.
     */
    private boolean writeRemoteQuickJoinParams(String wifiSsid, String wifiPsk, HeaterLoginData heaterLoginData,
                                               String newPassword, Long currSec, ClientErrorHolder clientErrorHolder) {
        String id = heaterLoginData.getId().toString();
        String ssid = HTTPUtils.encodeHTTPString(wifiSsid);
        String psk = HTTPUtils.encodeHTTPString(wifiPsk);
        String key = formatPrivateKeyForDevice(heaterLoginData.getPrivateKey(), getTempStringBuilder());
        String newOne = HTTPUtils.encodeHTTPString(newPassword);
        String timeStr;
        String bodyStr;
        StringBuilder sb = getTempStringBuilder();
        sb.append(HTTP_PARAM_KEY);
        sb.append("=");
        sb.append(key);
        bodyStr = sb.toString();

        String urlStr;
        sb = getTempStringBuilder();
        sb.append(clientHost);
        appendParam(sb, HTTP_PARAM_COMMAND, COMMAND_SET_QUICK_JOIN_PARAMS, true);
        appendParam(sb, HTTP_PARAM_PSK, psk, false);
        appendParam(sb, HTTP_PARAM_SSID, ssid, false);
        appendParam(sb, HTTP_PARAM_ID, id, false);
        appendParam(sb, HTTP_PARAM_NEW_PASSWORD, newOne, false);
        timeStr = appendTimeParamMaybe(sb, currSec);
        appendSignParamMaybe(sb);
        urlStr = sb.toString();

        // The hash order is psk, ssid, id, newPassword, time, key, then the old stored password.
        List<Boolean> resultBool = getPostRequest(urlStr, bodyStr, true,
                getBasicAuthBytes(COMMAND_SET_QUICK_JOIN_PARAMS, psk, ssid, id, newOne, timeStr, key, getBasicAuthAdditionalObject()),
                Boolean.class, clientErrorHolder);

        return unboxUpdateResult(resultBool);
    }

    /**
     * While delay mode is on, requests are stored with their retry counter and delayTill.
     * setDelayCommands(false) later passes them to the base class unchanged.
     */
    @Override
    protected void addWriteRequest(String paramName, Long extraId, Object writeValue, int retryCounter, long delayTill,
                                   Object callbackObject) {
        if (isDelayCommands) {
            ConnectorRequest request = new ConnectorRequest(paramName, writeValue, retryCounter, extraId, delayTill,
                    callbackObject);
            delayedCommands.add(request);
        } else {
            super.addWriteRequest(paramName, extraId, writeValue, retryCounter, delayTill, callbackObject);
        }
    }

    /**
     * The read version of the buffering above, using the ConnectorRequest constructor that has no
     * write value.
     */
    @Override
    protected void addReadRequest(String paramName, Long extraId, int retryCounter, long delayTill,
                                  Object callbackObject) {
        if (isDelayCommands) {
            ConnectorRequest request = new ConnectorRequest(paramName, retryCounter, extraId, delayTill, callbackObject);
            delayedCommands.add(request);
        } else {
            super.addReadRequest(paramName, extraId, retryCounter, delayTill, callbackObject);
        }
    }

    /**
     * The base stop runs first. Buffered requests are cancelled and dropped only when finishQueue
     * and cancelQueue are both true; otherwise they stay in delayedCommands.
     */
    @Override
    public void stop(boolean finishQueue, boolean cancelQueue, boolean waitForProcessorEnd) {
        super.stop(finishQueue, cancelQueue, waitForProcessorEnd);
        if (finishQueue && cancelQueue && delayedCommands.size() > 0) {
            for (ConnectorRequest request : delayedCommands) {
                Object callbackObject = request.getCallbackObject();
                if (callbackObject instanceof IReadCallback) {
                    final IReadCallback readCallback = (IReadCallback) callbackObject;
                    uiHandler.post(() -> readCallback.onRead(null, getOfflineId(),
                            new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)));
                }
                if (callbackObject instanceof IWriteCallback) {
                    final IWriteCallback writeCallback = (IWriteCallback) callbackObject;
                    uiHandler.post(() -> writeCallback.onWrote(false, getOfflineId(),
                            new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)));
                }
                if (callbackObject instanceof IWriteNewCallback) {
                    final IWriteNewCallback writeNewCallback = (IWriteNewCallback) callbackObject;
                    uiHandler.post(() -> writeNewCallback.onWrote(null, getOfflineId(),
                            new ClientErrorHolder(ClientErrorType.DeviceCommandCancelled)));
                }
            }
            delayedCommands.clear();
        }
    }

    /**
     * Differs from getPostRequest in three ways: the body is raw bytes labelled
     * application/octet-stream, the read timeout is timeoutFirmwareMs, and the runnable delay uses
     * that timeout.
     */
    private <T> List<T> getPostRequestRaw(String url, byte[] body, byte[] basicAuthBytes,
                                          Class<T> valueClass, ClientErrorHolder inOutClientError) {
        HttpURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        List<T> result = null;
        ClientErrorHolder clientError = null;

        try {
            connection = createConnection(new URL(url), true, timeoutFirmwareMs, basicAuthBytes);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // An empty or null body opens no output stream. Fixed-length mode sends the exact byte
            // count.
            if (body != null && body.length > 0) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                out = connection.getOutputStream();

                DataOutputStream wr = new DataOutputStream(out);
                wr.write(body);
                wr.flush();
                wr.close();
            }

            int status;
            HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(connection);
            // The runnable is posted before the blocking getResponseCode call and cancelled once a
            // status arrives.
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + timeoutFirmwareMs);
            status = connection.getResponseCode();
            disconnectRunnable.cancel();

            if (status == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                Pair<List<T>, ClientErrorHolder> response = HTTPUtils.parseJsonResponse(
                        in, true, valueClass, dataModelVersion, jsonMarshaller);
                result = response != null ? response.first : null;
                clientError = response != null ? response.second : null;
            } else {
                // A non-200 status maps to a matching ClientErrorType if one exists, and to
                // HTTPBadRequest otherwise.
                ClientErrorType errorType = ClientErrorType.getById(status);
                if (errorType == null) {
                    errorType = ClientErrorType.HTTPBadRequest;
                }
                clientError = new ClientErrorHolder(errorType.getId());
            }
        } catch (SocketTimeoutException e) {
            clientError = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        } catch (SocketException e) {
            clientError = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        } catch (IOException e) {
            clientError = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
        } catch (RuntimeException e) {
            clientError = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getPostRequestRaw error closing output stream", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getPostRequestRaw error closing stream", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The caller's holder is overwritten with this attempt's outcome, even a null one. The
        // list is returned only when that outcome is absent or has error id 0.
        if (inOutClientError != null) {
            inOutClientError.set(clientError);
        }
        return clientError == null || clientError.getErrorTypeId() == 0 ? result : null;
    }

    /**
     * DataOutputStream.writeBytes writes one byte per char. The fixed length body.length()
     * therefore equals the byte count, provided every char fits in one byte.
     */
    private <T> List<T> getPostRequest(String url, String body, boolean longTimeout, byte[] basicAuthBytes,
                                       Class<T> valueClass, ClientErrorHolder inOutClientError) {
        HttpURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        List<T> result = null;
        ClientErrorHolder clientError = null;

        try {
            connection = createConnection(new URL(url), true, longTimeout, basicAuthBytes);
            if (body != null && body.length() > 0) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length());
                out = connection.getOutputStream();

                DataOutputStream wr = new DataOutputStream(out);
                wr.writeBytes(body);
                wr.flush();
                wr.close();
            }

            int status;
            HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(connection);
            // The runnable delay is the connect timeout plus whichever read timeout this call
            // uses.
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + (longTimeout ? timeoutReadLongMs : timeoutReadMs));
            status = connection.getResponseCode();
            disconnectRunnable.cancel();

            if (status == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                Pair<List<T>, ClientErrorHolder> response = HTTPUtils.parseJsonResponse(
                        in, true, valueClass, dataModelVersion, jsonMarshaller);
                result = response != null ? response.first : null;
                clientError = response != null ? response.second : null;
            } else {
                ClientErrorType errorType = ClientErrorType.getById(status);
                if (errorType == null) {
                    errorType = ClientErrorType.HTTPBadRequest;
                }
                clientError = new ClientErrorHolder(errorType.getId());
            }
        } catch (SocketTimeoutException e) {
            clientError = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        } catch (SocketException e) {
            clientError = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        } catch (IOException e) {
            clientError = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
        } catch (RuntimeException e) {
            clientError = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getPostRequest error closing output stream", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getPostRequest error closing stream", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (inOutClientError != null) {
            inOutClientError.set(clientError);
        }
        return clientError == null || clientError.getErrorTypeId() == 0 ? result : null;
    }

    /**
     * Returns the first whitespace-separated token of a 200 reply, or an empty string for an empty
     * body. It returns null on a non-200 status or any exception. getInputStream runs before the
     * status check, and HttpURLConnection throws there for error statuses.
     */
    private String getGetSingleRequest(String url, byte[] basicAuthBytes) {
        HttpURLConnection connection = null;
        InputStream in = null;
        String result = "";
        try {
            connection = createConnection(new URL(url), false, false, basicAuthBytes);
            int status;
            HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(connection);
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + timeoutReadMs);
            status = connection.getResponseCode();
            disconnectRunnable.cancel();

            in = connection.getInputStream();
            if (status == HttpURLConnection.HTTP_OK) {
                Scanner s = new Scanner(in, "US-ASCII");
                result = (s.hasNext() ? s.next() : "");
            } else {
                result = null;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result = null;
        } catch (SocketException e) {
            e.printStackTrace();
            result = null;
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Turns the longTimeout flag into timeoutReadLongMs or timeoutReadMs.
     */
    private HttpURLConnection createConnection(URL url, boolean post, boolean longTimeout, byte[] basicAuthBytes)
            throws IOException {
        return createConnection(url, post, longTimeout ? timeoutReadLongMs : timeoutReadMs, basicAuthBytes);
    }

    /**
     * The Connection: close header is set on every request. The hash bytes are Base64-encoded and
     * trimmed of the trailing line break before going into the Basic header. Without the post
     * flag, HttpURLConnection's default GET is used.
     */
    private HttpURLConnection createConnection(URL url, boolean post, int timeoutReadMs, byte[] basicAuthBytes)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutConnectionMs);
        connection.setReadTimeout(timeoutReadMs);
        connection.setRequestProperty("Connection", "close");
        if (basicAuthBytes != null) {
            String basicPrefixStr = "Basic ";
            String basicImmutableStr = Base64.encodeToString(basicAuthBytes, Base64.DEFAULT).trim();
            String headerStr = basicPrefixStr + basicImmutableStr;
            connection.setRequestProperty("Authorization",
                    headerStr);
        }
        if (post) {
            connection.setRequestMethod("POST");
        }
        return connection;
    }

    /**
     * strict is passed to the parser; only the descriptor read passes false. The dataModelVersion
     * parameter shadows the field, and every caller passes the field.
     */
    private <T> List<T> getGetRequest(String url, boolean strict, boolean longTimeout, byte[] basicAuthBytes,
                                      Class<T> valueClass, long dataModelVersion,
                                      ClientErrorHolder inOutClientError) {
        HttpURLConnection connection = null;
        InputStream in = null;
        List<T> result = null;
        ClientErrorHolder clientError = null;
        try {
            connection = createConnection(new URL(url), false, longTimeout, basicAuthBytes);
            int status;
            HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(connection);
            uiHandler.postDelayed(disconnectRunnable, timeoutConnectionMs + (longTimeout ? timeoutReadLongMs : timeoutReadMs));
            status = connection.getResponseCode();
            disconnectRunnable.cancel();

            if (status == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                Pair<List<T>, ClientErrorHolder> response = HTTPUtils.parseJsonResponse(
                        in, strict, valueClass, dataModelVersion, jsonMarshaller);
                result = response != null ? response.first : null;
                clientError = response != null ? response.second : null;
            } else {
                ClientErrorType errorType = ClientErrorType.getById(status);
                if (errorType == null) {
                    errorType = ClientErrorType.HTTPBadRequest;
                }
                clientError = new ClientErrorHolder(errorType.getId());
            }
        } catch (SocketTimeoutException e) {
            clientError = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        } catch (SocketException e) {
            clientError = new ClientErrorHolder(ClientErrorType.ConnectionTimeout.getId());
        } catch (IOException e) {
            clientError = new ClientErrorHolder(ClientErrorType.HTTPBadRequest.getId());
        } catch (RuntimeException e) {
            clientError = new ClientErrorHolder(ClientErrorType.ObjectMappingError.getId());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getGetRequest error closing stream", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (inOutClientError != null) {
            inOutClientError.set(clientError);
        }
        return clientError == null || clientError.getErrorTypeId() == 0 ? result : null;
    }

    /**
     * Returns an absolute start time for the next attempt, or 0 for no retry. A retry needs
     * failure, remaining attempts, and either DeviceBusy or a qualifying ConnectionTimeout.
     */
    private long getRetryDelayTillMs(boolean success, ConnectorRequest request,
                                     ClientErrorHolder clientErrorHolder, long currentMs) {
        boolean shouldRetry = false;
        if (!success && request.getRetryCounter() + 1 < maxBusyRetryCount) {
            if (clientErrorHolder.getErrorTypeId() == ClientErrorType.DeviceBusy.getId()) {
                shouldRetry = true;
            } else if (clientErrorHolder.getErrorTypeId() == ClientErrorType.ConnectionTimeout.getId()) {
                // A timeout is retried only when a BSSID was stored and an accessor exists, and
                // the current BSSID matches or is unknown. A different network ends the request.
                if (bssId != null && netStateAccessor != null) {
                    String newBSSID = netStateAccessor.getCurrentBSSID();
                    shouldRetry = bssId.equals(newBSSID) || newBSSID == null;
                }
            }
        }
        if (shouldRetry) {
            long nowMs = System.currentTimeMillis();
            // With a 2000 ms delay, an attempt started at 10000 and checked at 10500 returns
            // 12000. If 3000 ms already passed, it returns the current time.
            return nowMs + Math.max(0L, busyRetryDelayMs - (nowMs - currentMs));
        }
        return 0;
    }

    /**
     * Every URL and body builder in this class shares this one instance. Its previous contents are
     * lost on each call.
     */
    private StringBuilder getTempStringBuilder() {
        if (tempBuilder == null) {
            tempBuilder = new StringBuilder();
        } else {
            tempBuilder.setLength(0);
        }
        return tempBuilder;
    }

    /**
     * Null, an empty list or a null first element all count as failure. Elements after the first
     * are ignored.
     */
    private static boolean unboxUpdateResult(List<Boolean> resultBool) {
        if (resultBool != null && resultBool.size() > 0) {
            Boolean value = resultBool.get(0);
            if (value != null) {
                return value;
            }
        }
        return false;
    }

    /**
     * data is a DeviceDescriptor, a Zone, a List of Schedule, ScheduleInterval or HeatingMode, a
     * Long or a Boolean, depending on the read. It is null on failure or cancellation.
     */
    public interface IReadCallback {
        void onRead(Object data, Long deviceOfflineId, ClientErrorHolder clientErrorHolder);
    }

    /**
     * success is false on cancellation, on an invalid value and on any error. The holder explains
     * which case applies.
     */
    public interface IWriteCallback {
        void onWrote(boolean success, Long deviceOfflineId, ClientErrorHolder clientErrorHolder);
    }

    /**
     * entityId is the id the device assigned. It is null on failure or cancellation.
     */
    public interface IWriteNewCallback {
        void onWrote(Long entityId, Long deviceOfflineId, ClientErrorHolder clientErrorHolder);
    }

    /**
     * May return null. A null BSSID is treated as still on the same network when a timeout is
     * considered for retry.
     */
    public interface INetStateAccessor {
        String getCurrentBSSID();
    }

    /**
     * The write value for a quick join, recognised by instanceof in serviceWriteRequest. Its
     * fields are read directly there.
     */
    private static class QuickJoinParams {
        String ssid;
        String psk;
        HeaterLoginData loginData;
        String newPassword;

        public QuickJoinParams(String ssid, String psk, HeaterLoginData loginData, String newPassword) {
            this.ssid = ssid;
            this.psk = psk;
            this.loginData = loginData;
            this.newPassword = newPassword;
        }
    }
}
