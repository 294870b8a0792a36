/*
 * Runs control commands against one BLE device at a time, allowing only one request to be in
 * flight. Each public do method refuses work while isPerformingRequest is true, binds the device
 * through ensureDeviceConnector, stores its parameters and a wrapped completion callback in
 * fields, then calls tryConnect. When the device reports connected, afterConnected sends the
 * command for the first pending callback in a fixed priority order. Each wrapped callback calls
 * cleanup for its request, then the caller's callback, then maybeDisconnect, which closes the link
 * once nothing is pending. Blink, firmware update and repeating test reads span several connect
 * events, and a disconnect not started by maybeDisconnect fails all pending callbacks with
 * ERROR_GENERAL.
 */
package com.ralnerix.smarthome.heater.storage;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.DataEncoder;
import com.ralnerix.smarthome.heater.ble.utils.ByteConversionUtils;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.bleheater.BleEcoSettings;
import com.ralnerix.smarthome.heater.bleheater.IAdaxDeviceCommandCallback;
import com.ralnerix.smarthome.heater.data.BleEcoReadSchedule;
import com.ralnerix.smarthome.heater.data.BleEcoReadSchedules;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues control commands to a device over a direct BLE connection, one request at a time.
 */
class DirectBleConnectionProcessor {
    private static final String LOG_TAG = "DirectBleConnectionProcessor";
    private Context context;
    /**
     * The single device this processor is bound to. Only ensureDeviceConnector sets it, and
     * afterDisconnected clears it when that device drops. While it is set, requests for a device
     * with a different control DB id are refused.
     */
    private AdaxDevice bleDevice;
    /**
     * Credential sent with every command. Each accepted request overwrites it, and the request
     * helpers refuse to send while it is null.
     */
    private String pass;
    private DeviceType deviceType;
    private String firmwareVersionStr;

    /**
     * True from the moment maybeDisconnect asks the device to disconnect until afterDisconnected
     * sees that disconnect. This is how that disconnect is told apart from an unexpected one, so
     * it does not fail pending callbacks. tryConnect resets it, so a drop during a new request
     * counts as unexpected.
     */
    private boolean bleDeviceDisconnecting;

    /**
     * The start and stop blink callbacks are pending writes that afterConnected nulls once the
     * command is issued. The stop callback is only filled when the delayed stop runnable fires.
     */
    private IWriteCallback blinkStartCallback;
    private IWriteCallback blinkStopCallback;
    /**
     * Keeps the processor busy for the whole blink sequence, including the delay between start and
     * stop when neither blink callback is set.
     */
    private boolean isBlinking;
    private IWriteCallback setTargetCallback;

    private Handler uiHandler;
    /**
     * A non-null value marks a set-target request as in progress. It stays set after
     * afterConnected consumes setTargetCallback and is cleared only by cleanup, so the processor
     * stays busy until the device answers.
     */
    private Integer settingTarget;
    private Long settingScheduleId;
    private Integer settingManualScheduleTarget;
    /**
     * Consumed by afterConnected, while isGettingSchedules keeps the request marked busy until
     * cleanup runs.
     */
    private IReadSchedulesCallback getSchedulesCallback;
    private boolean isGettingSchedules;

    /**
     * A non-null value marks a settings write as in progress until cleanup clears it.
     */
    private BleEcoSettings settingSettings;
    private IWriteCallback setSettingsCallback;
    /**
     * A non-null content id is the in-progress marker for a schedule write. The other schedule
     * fields are just the parameters passed to the command.
     */
    private Long settingScheduleContentId;
    private Long settingScheduleContentUpdateTime;
    private Long settingScheduleContentReplaceId;
    private List<ScheduleInterval> settingScheduleContentIntervals;
    private IWriteCallback setScheduleContentCallback;
    /**
     * A non-null value marks a firmware update as in progress across every chunk connection. The
     * per-chunk callback below is set again for each chunk.
     */
    private IFirmwareUpdateCallbacks firmwareUpdateCallbacks;
    private IWriteCallback setFirmwareChunkCallback;
    private Firmware firmwareUpdateFirmware;
    /**
     * Read only after a chunk write succeeds, so a cancel takes effect between chunks, never in
     * the middle of one.
     */
    private boolean isFirmwareUpdateCancelling;
    /**
     * Zero-based index of the next chunk to send, and the total number of chunks as computed from
     * the firmware data when the update starts.
     */
    private int settingFirmwareChunkNo;
    private int settingFirmwareChunkCount;

    /**
     * Unlike the other request callbacks, afterConnected does not null this one, so it stays
     * pending and every connect event sends another test read.
     */
    private IReadTestCallback repeatingTestReadCallback;
    private boolean isRepeatingTestReadsCancelling;
    /**
     * Kept so cleanup can remove the delayed stop from uiHandler if the blink ends early.
     */
    private Runnable stopBlinkLaterRunnable;

    /**
     * No device is bound here; binding happens on the first accepted request. uiHandler schedules
     * the delayed blink stop and the test-read repeats.
     */
    public DirectBleConnectionProcessor(
            Context context,
            Handler uiHandler)
    {
        this.context = context;
        this.uiHandler = uiHandler;
    }

    protected Context getContext() {
        return this.context;
    }

    /**
     * Each value selects which request's fields cleanup resets. UNEXPECTED_DISCONNECT selects all
     * of them and also reports ERROR_GENERAL to callbacks that are still pending.
     */
    public enum CleanupFor {
        BLINK,
        SET_SETTINGS,
        GET_SCHEDULES,
        SET_SCHEDULE_CONTENT,
        SET_TARGET,
        FIRMWARE,
        REPEATING_TEST_READS,
        UNEXPECTED_DISCONNECT
    }

    /**
     * Resets the state of the chosen request so that isPerformingRequest becomes false for it. The
     * wrapped callbacks call this before the caller's callback, so that callback may start a new
     * request.
     */
    private void cleanup(CleanupFor cleanupFor) {
        if (cleanupFor == CleanupFor.BLINK || cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT) {
            // Only callbacks whose command has not been issued yet are still non-null here,
            // because afterConnected nulls each one after sending. The repeating test-read
            // callback is the one exception.
            if (cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT && blinkStartCallback != null) {
                blinkStartCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
            }
            if (cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT && blinkStopCallback != null) {
                blinkStopCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
            }

            // Removing the posted runnable stops a stop-blink from reconnecting after the blink
            // has already ended or failed.
            if (stopBlinkLaterRunnable != null) {
                uiHandler.removeCallbacks(stopBlinkLaterRunnable);
            }
            stopBlinkLaterRunnable = null;
            blinkStartCallback = null;
            blinkStopCallback = null;
            isBlinking = false;
        }

        if (cleanupFor == CleanupFor.SET_SETTINGS || cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT) {
            if (cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT && setSettingsCallback != null) {
                setSettingsCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
            }

            settingSettings = null;
            setSettingsCallback = null;
        }

        if (cleanupFor == CleanupFor.GET_SCHEDULES || cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT) {
            if (cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT && getSchedulesCallback != null) {
                getSchedulesCallback.onRead(AdaxDevice.CommandStatus.ERROR_GENERAL, null);
            }

            isGettingSchedules = false;
            getSchedulesCallback = null;
        }

        if (cleanupFor == CleanupFor.SET_SCHEDULE_CONTENT || cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT) {
            if (cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT && setScheduleContentCallback != null) {
                setScheduleContentCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
            }

            settingScheduleContentId = null;
            settingScheduleContentUpdateTime = null;
            settingScheduleContentReplaceId = null;
            settingScheduleContentIntervals = null;
            setScheduleContentCallback = null;
        }

        if (cleanupFor == CleanupFor.SET_TARGET || cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT) {
            if (cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT && setTargetCallback != null) {
                setTargetCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
            }

            settingTarget = null;
            settingScheduleId = null;
            settingManualScheduleTarget = null;
            setTargetCallback = null;
        }

        // Resetting the firmware callbacks and counters ends the update, and a later
        // doCancelFirmwareUpdate then returns false.
        if (cleanupFor == CleanupFor.FIRMWARE || cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT) {
            if (cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT && setFirmwareChunkCallback != null) {
                setFirmwareChunkCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
            }

            firmwareUpdateCallbacks = null;
            firmwareUpdateFirmware = null;
            isFirmwareUpdateCancelling = false;
            settingFirmwareChunkNo = 0;
            settingFirmwareChunkCount = 0;
            setFirmwareChunkCallback = null;
        }

        if (cleanupFor == CleanupFor.REPEATING_TEST_READS || cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT) {
            // The repeating read callback is always still set while reads run, so an unexpected
            // drop reports one final failed read to it.
            if (cleanupFor == CleanupFor.UNEXPECTED_DISCONNECT && repeatingTestReadCallback != null) {
                repeatingTestReadCallback.onRead(AdaxDevice.CommandStatus.ERROR_GENERAL, null);
            }

            repeatingTestReadCallback = null;
            isRepeatingTestReadsCancelling = false;
        }
    }

    /**
     * Disconnects only when no request is pending, so a request started from inside a completion
     * callback keeps the link open. The flag prevents a second disconnect call and marks the
     * coming disconnect as expected.
     */
    private void maybeDisconnect() {
        if (!isPerformingRequest() && bleDevice != null) {
            if (!bleDeviceDisconnecting) {
                bleDeviceDisconnecting = true;
                bleDevice.doTryDisconnect();
            }
        }
    }

    /**
     * Returns false if busy or the device cannot be bound. Otherwise it writes blink on at
     * connect, waits blinkDelayMillis, then writes blink off. The caller's callback gets the stop
     * write's status, or the start write's status if starting failed.
     */
    public boolean doStartTestBlink(
            AdaxDevice bleDevice,
            String pass,
            String firmwareVersionStr,
            DeviceType deviceType,
            long blinkDelayMillis,
            IWriteCallback callback) {
        if (!isPerformingRequest()) {
            if (ensureDeviceConnector(bleDevice, pass, firmwareVersionStr, deviceType)) {
                this.blinkStartCallback = status -> afterWroteStartBlink(status, blinkDelayMillis, callback);
                // Needed because after the start write both blink callbacks are null during the
                // delay, and this flag alone keeps other requests out.
                this.isBlinking = true;
                tryConnect(bleDevice);
                return true;
            }
        }

        return false;
    }

    /**
     * On success this neither cleans up nor disconnects, so the connection and the busy state last
     * through the delay. On any other status, cleanup runs before the caller is told, then the
     * link is closed.
     */
    protected void afterWroteStartBlink(AdaxDevice.CommandStatus callbackStatus, long blinkDelayMillis, IWriteCallback callback) {
        if (callbackStatus == AdaxDevice.CommandStatus.OK) {
            IWriteCallback stopCallback = (stopStatus) -> afterWroteStopBlink(stopStatus, callback);

            // When it fires, the runnable sets the stop callback and calls tryConnect. If the
            // device is still connected, that dispatches at once and afterConnected sends blink
            // off. For example, blinkDelayMillis 3000 sends the stop about 3 s after the start
            // write is acknowledged.
            stopBlinkLaterRunnable = () -> {
                blinkStopCallback = stopCallback;
                tryConnect(bleDevice);
            };
            uiHandler.postDelayed(stopBlinkLaterRunnable, blinkDelayMillis);
        } else {
            cleanup(CleanupFor.BLINK);
            if (callback != null) {
                callback.onWrote(callbackStatus);
            }
            maybeDisconnect();
        }
    }

    /**
     * Runs after the blink-off write. The blink state is cleared before the caller is called, so
     * the caller may start another request before maybeDisconnect checks.
     */
    protected void afterWroteStopBlink(AdaxDevice.CommandStatus status, IWriteCallback callback) {
        cleanup(CleanupFor.BLINK);
        if (callback != null) {
            callback.onWrote(status);
        }
        maybeDisconnect();
    }

    /**
     * Busy and binding checks come before any field is written, so a refused call leaves the
     * running request untouched.
     */
    public boolean doSetTarget(
            AdaxDevice bleDevice,
            String pass,
            String firmwareVersionStr,
            DeviceType deviceType,
            int target,
            Long settingScheduleId,
            Integer settingManualScheduleTarget,
            IWriteCallback callback) {
        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(bleDevice, pass, firmwareVersionStr, deviceType)) {
            return false;
        }

        // The order is cleanup, then the caller, then maybeDisconnect. If the caller starts a new
        // request on the same device, it succeeds, is sent at once over the open link, and
        // maybeDisconnect then sees it pending and keeps the connection.
        this.setTargetCallback = (status) -> {
            cleanup(CleanupFor.SET_TARGET);
            if (callback != null) {
                callback.onWrote(status);
            }
            maybeDisconnect();
        };

        // Storing the boxed target is what marks the request as in progress. The schedule id and
        // manual schedule target may be null and are passed on as they are.
        this.settingTarget = target;
        this.settingScheduleId = settingScheduleId;
        this.settingManualScheduleTarget = settingManualScheduleTarget;
        tryConnect(bleDevice);
        return true;
    }

    public boolean doSetSettings(
            AdaxDevice bleDevice,
            String pass,
            String firmwareVersionStr,
            DeviceType deviceType,
            BleEcoSettings settings,
            IWriteCallback callback) {
        // A null settings value would leave no in-progress marker, so it is refused before any
        // state changes.
        if (settings == null) {
            return false;
        }

        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(bleDevice, pass, firmwareVersionStr, deviceType)) {
            return false;
        }

        this.setSettingsCallback = (status) -> {
            cleanup(CleanupFor.SET_SETTINGS);
            if (callback != null) {
                callback.onWrote(status);
            }
            maybeDisconnect();
        };

        this.settingSettings = settings;
        tryConnect(bleDevice);
        return true;
    }

    public boolean doGetSchedules(
            AdaxDevice bleDevice,
            String pass,
            String firmwareVersionStr,
            DeviceType deviceType,
            IReadSchedulesCallback callback) {
        // The wrapper calls the callback without a null check, so a null callback is refused up
        // front.
        if (callback == null) {
            return false;
        }

        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(bleDevice, pass, firmwareVersionStr, deviceType)) {
            return false;
        }

        this.getSchedulesCallback = (status, schedules) -> {
            cleanup(CleanupFor.GET_SCHEDULES);
            callback.onRead(status, schedules);
            maybeDisconnect();
        };

        this.isGettingSchedules = true;
        tryConnect(bleDevice);
        return true;
    }

    public boolean doSetScheduleContent(
            AdaxDevice bleDevice,
            String pass,
            String firmwareVersionStr,
            DeviceType deviceType,
            long contentId,
            long updateTime,
            Long replaceId,
            List<ScheduleInterval> intervals,
            IWriteCallback callback) {
        // Both a null and an empty interval list are refused, so no write is sent with no
        // intervals.
        if (intervals == null || intervals.isEmpty()) {
            return false;
        }

        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(bleDevice, pass, firmwareVersionStr, deviceType)) {
            return false;
        }

        IWriteCallback contentCallback = (status) -> {
            cleanup(CleanupFor.SET_SCHEDULE_CONTENT);
            if (callback != null) {
                callback.onWrote(status);
            }
            maybeDisconnect();
        };

        this.settingScheduleContentUpdateTime = updateTime;
        this.settingScheduleContentReplaceId = replaceId;
        this.settingScheduleContentIntervals = intervals;
        this.setScheduleContentCallback = contentCallback;
        this.settingScheduleContentId = contentId;
        tryConnect(bleDevice);
        return true;
    }

    /**
     * The update needs firmware data and callbacks. The step count passed on is chunk count plus
     * one; for example, 10 chunks report 11 steps, and afterStep is called with 1 through 10
     * before each chunk is sent.
     */
    public boolean doStartFirmwareUpdate(
            AdaxDevice bleDevice, String pass, String firmwareVersionStr, DeviceType deviceType,
            Firmware firmware,
            IFirmwareUpdateCallbacks callbacks) {
        if (firmware == null || firmware.getData() == null || callbacks == null) {
            return false;
        }

        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(bleDevice, pass, firmwareVersionStr, deviceType)) {
            return false;
        }

        this.firmwareUpdateFirmware = firmware;
        this.isFirmwareUpdateCancelling = false;
        settingFirmwareChunkNo = 0;
        // Chunk numbers run from 0 to this count minus one, and afterWroteFirmwareChunk stops once
        // the index reaches it.
        settingFirmwareChunkCount = AdaxDevice.getControlFirmwareChunkCount(firmware.getData());
        setFirmwareChunkCallback = this::afterWroteFirmwareChunk;
        this.firmwareUpdateCallbacks = callbacks;
        callbacks.afterDeterminedStepCount(settingFirmwareChunkCount + 1);
        tryConnect(bleDevice);

        return true;
    }

    /**
     * Only raises a flag that afterWroteFirmwareChunk reads after the next successful chunk.
     * Returns true while a cancel is pending, and false when no update is running.
     */
    public boolean doCancelFirmwareUpdate() {
        if (isFirmwareUpdating()) {
            if (!isFirmwareUpdateCancelling) {
                isFirmwareUpdateCancelling = true;
            }
        }
        return isFirmwareUpdateCancelling;
    }

    /**
     * Sends one test read per connect event. The caller gets every result. After an OK read that
     * was not cancelled, another connect is posted 1000 ms later; any other status or a cancel
     * ends the loop and may disconnect.
     */
    public boolean doStartRepeatingTestReads(
            AdaxDevice bleDevice,
            String pass,
            String firmwareVersionStr,
            DeviceType deviceType,
            IReadTestCallback callback) {
        if (callback == null) {
            return false;
        }

        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(bleDevice, pass, firmwareVersionStr, deviceType)) {
            return false;
        }

        IReadTestCallback readTestCallback = (status, data) -> {
            // The caller is called before cleanup, so isPerformingRequest is still true inside it
            // and a new request would be refused.
            callback.onRead(status, data);
            if (status == AdaxDevice.CommandStatus.OK && !isRepeatingTestReadsCancelling) {
                // Because the repeating callback stays set, the tryConnect inside this delayed
                // runnable makes afterConnected send the next read.
                uiHandler.postDelayed(() -> {
                    tryConnect(bleDevice);
                }, 1000);
            } else {
                cleanup(CleanupFor.REPEATING_TEST_READS);
                maybeDisconnect();
            }
        };

        this.isRepeatingTestReadsCancelling = false;
        this.repeatingTestReadCallback = readTestCallback;
        tryConnect(bleDevice);

        return true;
    }

    /**
     * The cancel is seen only when the next read result arrives, so one more read is still
     * delivered to the caller before the loop ends.
     */
    public boolean doCancelRepeatingTestReads() {
        if (isRepeatingTestReads()) {
            if (!isRepeatingTestReadsCancelling) {
                isRepeatingTestReadsCancelling = true;
            }
        }
        return isRepeatingTestReadsCancelling;
    }

    private boolean isSettingTarget() {
        return settingTarget != null;
    }

    private boolean isBlinking() {
        return isBlinking;
    }

    private boolean isSettingSettings() {
        return settingSettings != null;
    }

    private boolean isGettingSchedules() {
        return isGettingSchedules;
    }

    private boolean isSettingScheduleContent() {
        return settingScheduleContentId != null;
    }

    private boolean isFirmwareUpdating() {
        return firmwareUpdateCallbacks != null;
    }

    public boolean isRepeatingTestReads() {
        return repeatingTestReadCallback != null;
    }

    /**
     * Global busy check used by every do method and by maybeDisconnect. It is true while any
     * request's marker field or flag is set, which lasts until that request's cleanup runs, not
     * merely until its command is sent.
     */
    public boolean isPerformingRequest() {
        return isSettingTarget() ||
                isBlinking() ||
                isSettingSettings() ||
                isGettingSchedules() ||
                isSettingScheduleContent() ||
                isFirmwareUpdating() ||
                isRepeatingTestReads();
    }

    /**
     * Returns false without sending when the device is missing, not connected or pass is null.
     * afterConnected then reports ERROR_GENERAL itself. Otherwise the device's reply reaches
     * callback through getCommandCallback.
     */
    private boolean requestBleControlBlink(
            AdaxDevice bleDevice,
            boolean blinkOn,
            String pass,
            IWriteCallback callback)
    {
        if (bleDevice == null || !bleDevice.isConnected() || pass == null) {
            Log.e(LOG_TAG, "requestBleControlBlink: not connected");
            return false;
        }

        if (!bleDevice.doSendControlBlink(blinkOn, pass, getCommandCallback(callback))) {
            Log.e(LOG_TAG, "requestBleControlBlink: failed setting command");
            return false;
        }

        return true;
    }

    private boolean requestBleSetTarget(
            AdaxDevice bleDevice,
            int target,
            Long scheduleId,
            Integer manualScheduleTarget,
            String pass,
            IWriteCallback callback)
    {
        if (bleDevice == null || !bleDevice.isConnected() || pass == null) {
            Log.e(LOG_TAG, "requestBleSetTarget: not connected");
            return false;
        }

        if (!bleDevice.doSendControlSetTarget(target, scheduleId, manualScheduleTarget, pass, getCommandCallback(callback))) {
            Log.e(LOG_TAG, "requestBleSetTarget: failed setting command");
            return false;
        }

        return true;
    }

    private boolean requestBleSetSettings(
            AdaxDevice bleDevice,
            BleEcoSettings settings,
            String pass,
            IWriteCallback callback) {
        if (bleDevice == null || !bleDevice.isConnected() || settings == null || pass == null) {
            Log.e(LOG_TAG, "requestBleSetSettings: not connected");
            return false;
        }

        if (!bleDevice.doSendControlSetSettings(settings, pass, getCommandCallback(callback))) {
            Log.e(LOG_TAG, "requestBleSetSettings: failed setting command");
            return false;
        }

        return true;
    }

    /**
     * Here success is OK_PACKETS, not OK. On any other status or a communication error the data is
     * dropped, so the callback gets null schedules together with the converted status.
     */
    private boolean requestBleGetSchedules(
            AdaxDevice bleDevice,
            String pass,
            IReadSchedulesCallback callback) {
        if (bleDevice == null || !bleDevice.isConnected() || pass == null) {
            Log.e(LOG_TAG, "requestBleSetScheduleContent: not connected");
            return false;
        }

        // The time is taken just before the command is issued, and every parsed result carries it
        // as its received time.
        long receivedTime = System.currentTimeMillis();
        if (!bleDevice.doSendControlGetSchedules(pass, (status, data, errorInCommuncation) -> {
            AdaxDevice.CommandStatus adaxCommandStatus = AdaxDevice.CommandStatus.getById(status);
            if (errorInCommuncation) {
                Log.e(LOG_TAG, "commandCallback: failed in device communication");
                data = null;
            } else {
                if (adaxCommandStatus != AdaxDevice.CommandStatus.OK_PACKETS) {
                    Log.e(LOG_TAG, "commandCallback: failed " + status);
                    data = null;
                }
            }

            if (callback != null) {
                callback.onRead(adaxCommandStatus, getBleEcoReadSchedules(data, receivedTime));
            }
        })) {
            Log.e(LOG_TAG, "requestBleSetScheduleContent: failed setting command");
            return false;
        }

        return true;
    }

    private boolean requestBleSetScheduleContent(
            AdaxDevice bleDevice,
            long contentIdUInt64,
            long updateTimeUInt64,
            Long replaceIdUInt64,
            List<ScheduleInterval> intervals,
            String pass,
            IWriteCallback callback) {
        if (bleDevice == null || !bleDevice.isConnected() || intervals == null || pass == null) {
            Log.e(LOG_TAG, "requestBleSetScheduleContent: not connected");
            return false;
        }

        if (!bleDevice.doSendControlSetSchedule(contentIdUInt64, updateTimeUInt64, replaceIdUInt64, intervals, pass, getCommandCallback(callback))) {
            Log.e(LOG_TAG, "requestBleSetScheduleContent: failed setting command");
            return false;
        }

        return true;
    }

    /**
     * startChunkNo is the zero-based chunk index. The whole firmware data and its hash are passed
     * with every chunk.
     */
    private boolean requestBleSetFirmwareChunk(
            AdaxDevice bleDevice,
            byte[] firmwareData,
            String firmwareHash,
            int startChunkNo,
            String pass,
            IWriteCallback callback)
    {
        if (bleDevice == null || !bleDevice.isConnected() || firmwareData == null || firmwareHash == null || pass == null) {
            Log.e(LOG_TAG, "requestBleSetFirmwareChunk: not connected");
            return false;
        }

        if (!bleDevice.doSendControlSetFirmwareChunk(firmwareData, firmwareHash, startChunkNo, pass, getCommandCallback(callback))) {
            Log.e(LOG_TAG, "requestBleSetFirmwareChunk: failed setting command");
            return false;
        }

        return true;
    }

    /**
     * On success, reads a control response and passes its fourth byte on as the blink status.
     */
    private boolean requestBleTestRead(
            AdaxDevice bleDevice,
            String pass,
            IReadTestCallback callback)
    {
        if (bleDevice == null || !bleDevice.isConnected() || pass == null) {
            Log.e(LOG_TAG, "requestBleTestRead: not connected");
            return false;
        }

        if (!bleDevice.doReadControlCommand((status, data, errorInCommuncation) -> {
            AdaxDevice.CommandStatus adaxCommandStatus = AdaxDevice.CommandStatus.getById(status);
            if (errorInCommuncation) {
                Log.e(LOG_TAG, "commandCallback: failed in device communication");
                data = null;
            } else {
                if (adaxCommandStatus != AdaxDevice.CommandStatus.OK) {
                    Log.e(LOG_TAG, "commandCallback: failed " + status);
                    data = null;
                }
            }

            if (callback != null) {
                Integer blinkStatus = null;
                if (data != null && data.length >= 4) {
                    // The byte is sign-extended by the cast, so a raw 0xFF arrives as -1. Replies
                    // shorter than 4 bytes, or failed ones, give a null status.
                    blinkStatus = (int)data[3];
                }
                callback.onRead(adaxCommandStatus, blinkStatus);
            }
        })) {
            Log.e(LOG_TAG, "requestBleTestRead: failed setting command");
            return false;
        }

        return true;
    }

    /**
     * The first request binds the device and starts its connection, and deviceType is recorded
     * only then. Later requests must match the bound device's control DB id. pass and
     * firmwareVersionStr are refreshed on every accepted request.
     */
    private boolean ensureDeviceConnector(
            AdaxDevice bleDevice,
            String pass,
            String firmwareVersionStr,
            DeviceType deviceType) {
        if (bleDevice == null || bleDevice.getControlDBId() == null) {
            return false;
        }

        if (this.bleDevice == null) {
            // If the connect cannot even be started, nothing is bound and the caller's request is
            // refused.
            if (!bleDevice.doTryConnect()) {
                return false;
            }
            this.bleDevice = bleDevice;
            this.deviceType = deviceType;
        } else {
            if (!this.bleDevice.getControlDBId().equals(bleDevice.getControlDBId())) {
                return false;
            }
        }

        this.pass = pass;
        this.firmwareVersionStr = firmwareVersionStr;

        return true;
    }

    /**
     * A single listener instance is used so that the add and remove calls always refer to the same
     * object.
     */
    private AdaxDevice.IAdaxBleDeviceEventListener bleDeviceForControlListener = new AdaxDevice.IAdaxBleDeviceEventListener() {
        @Override
        public void onConnected(AdaxDevice bleDevice) {
            DirectBleConnectionProcessor.this.afterConnected(bleDevice);
        }

        @Override
        public void onDisconnected(AdaxDevice bleDevice, boolean isErrorStatus) {
            DirectBleConnectionProcessor.this.afterDisconnected(bleDevice, isErrorStatus);
        }
    };

    /**
     * Resets the disconnecting flag and attaches the listener. A connected device is dispatched at
     * once, in the same call. While the device is still connecting, this waits for its event.
     */
    private void tryConnect(AdaxDevice bleDevice) {
        bleDeviceDisconnecting = false;
        bleDevice.addListener(bleDeviceForControlListener);

        if (bleDevice.isConnected()) {
            bleDeviceForControlListener.onConnected(bleDevice);
        } else {
            if (!bleDevice.isConnecting()) {
                if (!bleDevice.doTryConnect()) {
                    // A failed connect start is reported as an error disconnect. For the bound
                    // device this runs the unexpected-disconnect cleanup, which fails all pending
                    // callbacks.
                    bleDeviceForControlListener.onDisconnected(bleDevice, true);
                    bleDevice.removeListener(bleDeviceForControlListener);
                }
            }
        }
    }

    /**
     * Sends at most one command per connect event, in the order of this chain. Each callback
     * except the repeating read is nulled after use, so a later connect event cannot resend it.
     * Events from a device other than the bound one are answered with a disconnect.
     */
    private void afterConnected(AdaxDevice bleDevice) {
        if (bleDevice != this.bleDevice) {
            Log.e(LOG_TAG, "afterConnected: unexpected device, disconnecting");
            bleDevice.doTryDisconnect();
        } else {
            if (blinkStartCallback != null) {
                if (!requestBleControlBlink(this.bleDevice, true, pass, blinkStartCallback)) {
                    Log.e(LOG_TAG, "afterConnected: failed assembling message");
                    blinkStartCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
                }
                blinkStartCallback = null;
            } else if (blinkStopCallback != null) {
                if (!requestBleControlBlink(this.bleDevice, false, pass, blinkStopCallback)) {
                    Log.e(LOG_TAG, "afterConnected: failed assembling message");
                    blinkStopCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
                }
                blinkStopCallback = null;
            } else if (setTargetCallback != null) {
                if (!requestBleSetTarget(this.bleDevice, settingTarget, settingScheduleId, settingManualScheduleTarget, pass, setTargetCallback)) {
                    Log.e(LOG_TAG, "afterConnected: failed assembling message");
                    setTargetCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
                }
                setTargetCallback = null;
            } else if (setSettingsCallback != null) {
                if (!requestBleSetSettings(this.bleDevice, settingSettings, pass, setSettingsCallback)) {
                    Log.e(LOG_TAG, "afterConnected: failed assembling message");
                    setSettingsCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
                }
                setSettingsCallback = null;
            } else if (getSchedulesCallback != null) {
                if (!requestBleGetSchedules(this.bleDevice, pass, getSchedulesCallback)) {
                    Log.e(LOG_TAG, "afterConnected: failed assembling message");
                    getSchedulesCallback.onRead(AdaxDevice.CommandStatus.ERROR_GENERAL, null);
                }
                getSchedulesCallback = null;
            } else if (setScheduleContentCallback != null) {
                if (!requestBleSetScheduleContent(this.bleDevice, settingScheduleContentId, settingScheduleContentUpdateTime, settingScheduleContentReplaceId, settingScheduleContentIntervals, pass, setScheduleContentCallback)) {
                    Log.e(LOG_TAG, "afterConnected: failed assembling message");
                    setScheduleContentCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
                }
                setScheduleContentCallback = null;
            } else if (setFirmwareChunkCallback != null) {
                // The stored hash is hex, and it is sent as Base64. trim removes the line break
                // that Base64.DEFAULT appends.
                String firmwareHash = Base64.encodeToString(DataEncoder.hexToBytes(firmwareUpdateFirmware.getHash()), Base64.DEFAULT).trim();
                if (firmwareUpdateCallbacks != null) {
                    // Progress is one-based: chunk index 0 is reported as step 1.
                    firmwareUpdateCallbacks.afterStep(settingFirmwareChunkNo + 1);
                }
                if (!requestBleSetFirmwareChunk(bleDevice, firmwareUpdateFirmware.getData(), firmwareHash, settingFirmwareChunkNo, pass, setFirmwareChunkCallback)) {
                    Log.e(LOG_TAG, "afterConnected: failed assembling message");
                    setFirmwareChunkCallback.onWrote(AdaxDevice.CommandStatus.ERROR_GENERAL);
                }
                setFirmwareChunkCallback = null;
            } else if (repeatingTestReadCallback != null) {
                if (!requestBleTestRead(bleDevice, pass, repeatingTestReadCallback)) {
                    Log.e(LOG_TAG, "afterConnected: failed assembling message");
                    repeatingTestReadCallback.onRead(AdaxDevice.CommandStatus.ERROR_GENERAL, null);
                }
            }
        }
    }

    /**
     * The listener is removed first in all cases. An expected disconnect only clears the flag,
     * while any other one fails pending work. Either way the binding is dropped, so the next
     * request reconnects through ensureDeviceConnector.
     */
    private void afterDisconnected(AdaxDevice bleDevice, boolean isErrorStatus) {
        bleDevice.removeListener(bleDeviceForControlListener);

        if (bleDevice != this.bleDevice) {
            Log.e(LOG_TAG, "afterDisconnected: unexpected device, ignoring");
        } else {
            if (bleDeviceDisconnecting) {
                Log.i(LOG_TAG, "afterDisconnected: expected, ignoring");
                bleDeviceDisconnecting = false;
            } else {
                Log.e(LOG_TAG, "afterDisconnectedForControl: unexpected disconnect");

                cleanup(CleanupFor.UNEXPECTED_DISCONNECT);
            }

            this.bleDevice = null;
        }
    }

    protected void afterWroteFirmwareChunk(AdaxDevice.CommandStatus status) {
        // The callbacks and the cancel flag are copied first, because cleanup resets both before
        // afterFinished is called.
        IFirmwareUpdateCallbacks callbacks = firmwareUpdateCallbacks;
        boolean isCancelling = isFirmwareUpdateCancelling;
        if (status == AdaxDevice.CommandStatus.OK) {
            settingFirmwareChunkNo += 1;
            // With a count of 3, after chunk 0 the index becomes 1, then 2. After chunk 2 it is 3,
            // which is not below 3, so the update finishes with success true and NoError. A cancel
            // seen after chunk 1 finishes with success false and cancelled true.
            if (settingFirmwareChunkNo < settingFirmwareChunkCount && !isCancelling) {
                this.setFirmwareChunkCallback = this::afterWroteFirmwareChunk;
                tryConnect(bleDevice);
                return;
            }

            cleanup(CleanupFor.FIRMWARE);
            if (callbacks != null) {
                callbacks.afterFinished(!isCancelling, false, isCancelling, getClientErrorHolder(status));
            }
            maybeDisconnect();
        } else {
            cleanup(CleanupFor.FIRMWARE);
            if (callbacks != null) {
                callbacks.afterFinished(false, false, isCancelling, getClientErrorHolder(status));
            }
            maybeDisconnect();
        }
    }

    /**
     * OK and OK_PACKETS map to NoError. Every other status, null included, maps to
     * HTTPInternalServerError.
     */
    public static ClientErrorHolder getClientErrorHolder(AdaxDevice.CommandStatus status) {
        ClientErrorType errorType = ClientErrorType.NoError;
        if (status != AdaxDevice.CommandStatus.OK && status != AdaxDevice.CommandStatus.OK_PACKETS) {
            errorType = ClientErrorType.HTTPInternalServerError;
        }

        return new ClientErrorHolder(errorType);
    }

    /**
     * Converts the raw status id with getById and forwards it to callback whether or not the
     * command succeeded. A communication error is only logged; it does not change the status
     * passed on.
     */
    private static IAdaxDeviceCommandCallback getCommandCallback(IWriteCallback callback) {
        return (status, data, errorInCommuncation) -> {
            AdaxDevice.CommandStatus adaxCommandStatus = AdaxDevice.CommandStatus.getById(status);
            if (errorInCommuncation) {
                Log.e(LOG_TAG, "getCommandCallback: failed in device communication");
            } else {
                if (AdaxDevice.CommandStatus.OK != adaxCommandStatus) {
                    Log.e(LOG_TAG, "getCommandCallback: failed " + status);
                }
            }
            if (callback != null) {
                callback.onWrote(adaxCommandStatus);
            }
        };
    }

    /**
     * Null or empty data gives null. Otherwise the result is a list, possibly empty, built from
     * whole 16-byte entries only. For example, 20 bytes give one entry and the last 4 bytes are
     * ignored, while 10 bytes give an empty list.
     */
    private static BleEcoReadSchedules getBleEcoReadSchedules(
            byte[] data,
            long receivedAt) {
        List<BleEcoReadSchedule> schedules = null;
        int dataLen = data != null ? data.length : 0;
        if (dataLen > 0) {
            schedules = new ArrayList<>(dataLen / 16 + 1);
            int i = 0;
            // Entries are 16 bytes: two 8-byte values, each passed to the parser highest index first
            while (i + 16 <= dataLen) {
                long lastHomeScheduleID = ByteConversionUtils.parseUInt64(
                        data[i + 7],
                        data[i + 6],
                        data[i + 5],
                        data[i + 4],
                        data[i + 3],
                        data[i + 2],
                        data[i + 1],
                        data[i    ]);
                i += 8;

                long lastCommunicationTime = ByteConversionUtils.parseUInt64(
                        data[i + 7],
                        data[i + 6],
                        data[i + 5],
                        data[i + 4],
                        data[i + 3],
                        data[i + 2],
                        data[i + 1],
                        data[i    ]);
                i += 8;

                // Entries whose time value is zero are skipped rather than returned.
                if (lastCommunicationTime != 0L) {
                    schedules.add(new BleEcoReadSchedule(lastHomeScheduleID, lastCommunicationTime));
                }
            }
        }

        return schedules != null ? new BleEcoReadSchedules(schedules, receivedAt) : null;
    }

    /**
     * schedules is null when the read failed or the reply held no data.
     */
    public interface IReadSchedulesCallback {
        void onRead(AdaxDevice.CommandStatus status, BleEcoReadSchedules schedules);
    }

    public interface IWriteCallback {
        void onWrote(AdaxDevice.CommandStatus status);
    }

    /**
     * blinkStatus is null when the read failed or the reply was shorter than 4 bytes.
     */
    public interface IReadTestCallback {
        void onRead(AdaxDevice.CommandStatus status, Integer blinkStatus);
    }
}
