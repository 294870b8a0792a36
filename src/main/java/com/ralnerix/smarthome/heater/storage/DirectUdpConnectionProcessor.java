/*
 * Serialises UDP requests to one heater, so that at most one blink, status read, target write or
 * quick update is in flight at a time. Each public do* method returns false while
 * isPerformingRequest is true. Otherwise it gets a connector through ensureDeviceConnector, sets
 * its own busy flag and starts an asynchronous connector call, which completes in the matching
 * after* method. The after* methods clear their flag through cleanup, which stops and drops the
 * shared connector once no flag is set, and then pass the result to the caller's callback.
 */
package com.ralnerix.smarthome.heater.storage;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smarthome.heater.connectors.AdaxUdpDeviceConnector;

import java.security.PublicKey;
import java.util.Objects;

class DirectUdpConnectionProcessor {

    private static final String LOG_TAG = "DirectUdpConnectionProcessor";
    private final Context context;
    private final Handler uiHandler;
    private final int timeoutReadMs;
    /**
     * Created lazily by ensureDeviceConnector and stopped and nulled by cleanup when idle, so the
     * first request after an idle period builds a new connector.
     */
    private AdaxUdpDeviceConnector deviceConnector;

    private boolean isBlinking;
    private boolean isGettingStatus;
    /**
     * Also serves as the busy flag for a target write: non-null means a write is pending.
     */
    private Integer settingTarget;
    private boolean isSendingQuickUpdate;
    private Runnable stopBlinkRunnable;

    public DirectUdpConnectionProcessor(Context context, Handler uiHandler, int timeoutReadMs) {
        this.context = context;
        this.uiHandler = uiHandler;
        this.timeoutReadMs = timeoutReadMs;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Each argument clears one busy flag. The connector is released only when all four flags are
     * clear, so finishing one operation never tears down a connector that another flag still
     * claims.
     */
    private void cleanup(boolean status, boolean target, boolean blink, boolean quickUpdate) {
        if (status) {
            isGettingStatus = false;
        }
        if (target) {
            settingTarget = null;
        }
        if (blink) {
            stopBlinkRunnable = null;
            isBlinking = false;
        }

        if (quickUpdate) {
            isSendingQuickUpdate = false;
        }

        if (!isPerformingRequest() && deviceConnector != null) {
            deviceConnector.stop();
            deviceConnector = null;
        }
    }

    /**
     * Returns true once the start-blink write is sent. The callback fires only after the matching
     * stop write, or with false if the start write fails. For duration 5000, the stop is posted on
     * uiHandler 5000 ms after the start write succeeds.
     */
    public boolean doStartTestBlink(long deviceId,
                                    String ipAddressStr,
                                    PublicKey publicKey,
                                    String firmwareVersionStr,
                                    DeviceType deviceType,
                                    long duration,
                                    AdaxUdpDeviceConnector.IWriteCallback callback) {
        if (isPerformingRequest()) {
            return false;
        }

        // Failure here happens before any flag is set, so nothing needs cleaning up.
        if (!ensureDeviceConnector(deviceId, ipAddressStr, publicKey, firmwareVersionStr, deviceType)) {
            return false;
        }

        isBlinking = true;
        getDeviceConnector().writeStartBlink(((success, error) -> {
            this.afterWroteStartBlink(success, error, duration, callback);
        }));

        return true;
    }

    /**
     * On success, the blink stays busy until the delayed stop write completes. On failure, the
     * blink flag is cleared at once and the callback gets false with the connector's error code.
     */
    protected void afterWroteStartBlink(boolean success, Integer error, long duration, AdaxUdpDeviceConnector.IWriteCallback callback) {
        if (success) {
            Runnable stopBlinkRunnable = () -> getDeviceConnector()
                    .writeStopBlink(((success1, error1) -> {
                        this.afterWroteStopBlink(success1, error1, callback);
                    }));
            // The stop task looks up the connector when it runs. The connector is still set
            // because the blink flag keeps cleanup from releasing it.
            this.uiHandler.postDelayed(stopBlinkRunnable, duration);
            this.stopBlinkRunnable = stopBlinkRunnable;
        } else {
            cleanup(false, false, true, false);
            if (callback != null) {
                callback.onWrote(false, error);
            }
        }
    }

    /**
     * Ends the blink whatever the stop write's outcome, and passes that outcome, not the start
     * write's, to the callback.
     */
    protected void afterWroteStopBlink(boolean success, Integer error, AdaxUdpDeviceConnector.IWriteCallback callback) {
        cleanup(false, false, true, false);

        if (callback != null) {
            callback.onWrote(success, error);
        }
    }

    public boolean doGetStatus(long deviceId,
                               String ipAddressStr,
                               PublicKey publicKey,
                               String firmwareVersionStr,
                               DeviceType deviceType,
                               AdaxUdpDeviceConnector.IReadCallback callback) {
        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(deviceId, ipAddressStr, publicKey, firmwareVersionStr, deviceType)) {
            return false;
        }

        isGettingStatus = true;

        getDeviceConnector().readStatus((status, error) -> {
            this.afterReadStatus(status, error, callback);
        });

        return true;
    }

    protected void afterReadStatus(Object status, Integer error, AdaxUdpDeviceConnector.IReadCallback callback) {
        // Cleanup runs before the callback, so the callback sees this processor as idle and can
        // start a new request.
        cleanup(true, false, false, false);

        if (callback != null) {
            callback.onRead(status, error);
        }
    }

    public boolean doSetTarget(long deviceId,
                               String ipAddressStr,
                               PublicKey publicKey,
                               String firmwareVersionStr,
                               DeviceType deviceType,
                               Integer target,
                               AdaxUdpDeviceConnector.IWriteCallback callback) {
        if (isPerformingRequest()) {
            return false;
        }

        // A null target would leave settingTarget null, which reads as not busy, so it is refused
        // before any connector is created.
        if (target == null) {
            return false;
        }

        if (!ensureDeviceConnector(deviceId, ipAddressStr, publicKey, firmwareVersionStr, deviceType)) {
            return false;
        }

        // Marks the write as pending until afterWroteSetTarget clears it.
        settingTarget = target;

        getDeviceConnector().writeTarget(target, ((success, error) -> {
            this.afterWroteSetTarget(success, error, callback);
        }));

        return true;
    }

    protected void afterWroteSetTarget(boolean success, Integer error, AdaxUdpDeviceConnector.IWriteCallback callback) {
        cleanup(false, true, false, false);

        if (callback != null) {
            callback.onWrote(success, error);
        }
    }

    public boolean doQuickUpdate(long deviceId,
                                 String ipAddressStr,
                                 PublicKey publicKey,
                                 String firmwareVersionStr,
                                 DeviceType deviceType,
                                 AdaxUdpDeviceConnector.IWriteCallback callback) {
        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(deviceId, ipAddressStr, publicKey, firmwareVersionStr, deviceType)) {
            return false;
        }

        isSendingQuickUpdate = true;

        getDeviceConnector().writeQuickUpdate(((success, error) -> {
            afterWroteQuickUpdate(success, error, callback);
        }));

        return true;
    }

    protected void afterWroteQuickUpdate(boolean success, Integer error, AdaxUdpDeviceConnector.IWriteCallback callback) {
        cleanup(false, true, false, true);

        if (callback != null) {
            callback.onWrote(success, error);
        }
    }

    /**
     * Returns false for a null public key, a failed construction, or an existing connector bound
     * to another device id. A new connector uses the newer crypto schema when EntityUtils reports
     * it for this firmware and device type.
     */
    private boolean ensureDeviceConnector(long deviceId,
                                          String ipAddressStr,
                                          PublicKey publicKey,
                                          String firmwareVersionStr,
                                          DeviceType deviceType) {
        if (publicKey == null) {
            return false;
        }

        if (deviceConnector == null) {
            AdaxUdpDeviceConnector deviceConnector;
            boolean newCryptoSetup = EntityUtils.isFirmwareWithNewCryptoSchema(firmwareVersionStr, deviceType);
            try {
                deviceConnector = new AdaxUdpDeviceConnector(uiHandler, timeoutReadMs, deviceId, ipAddressStr, publicKey, newCryptoSetup);
            } catch (Exception e) {
                Log.e(LOG_TAG, "ensureDeviceConnector", e);
                return false;
            }

            deviceConnector.setFirmwareVersionStr(firmwareVersionStr, deviceType);
            this.deviceConnector = deviceConnector;
            return true;
        } else {
            // An existing connector is only reused for the same device
            Long currentDeviceId = deviceConnector.getDeviceId();
            String firmwareVersionStrStored = deviceConnector.getFirmwareVersionStr();

            // With a connector held for device 5, a call for device 5 reuses it and a call for
            // device 7 returns false.
            if (Objects.equals(currentDeviceId, deviceId)) {
                // A null-safe comparison means the firmware is re-applied only when it changed,
                // while the IP address is refreshed on every reuse.
                if (!(firmwareVersionStrStored == null ?
                        firmwareVersionStr == null :
                        firmwareVersionStrStored.equals(firmwareVersionStr))) {
                    deviceConnector.setFirmwareVersionStr(firmwareVersionStr, deviceType);
                }
                deviceConnector.setIpAddressString(ipAddressStr);
                return true;
            } else {
                return false;
            }
        }
    }

    private AdaxUdpDeviceConnector getDeviceConnector() {
        return deviceConnector;
    }

    private boolean isBlinking() {
        return isBlinking;
    }

    private boolean isGettingStatus() {
        return isGettingStatus;
    }

    private boolean isSettingTarget() {
        return settingTarget != null;
    }

    private boolean isSendingQuickUpdate() {
        return isSendingQuickUpdate;
    }

    public boolean isPerformingRequest() {
        return isBlinking() || isGettingStatus() || isSettingTarget() || isSendingQuickUpdate();
    }
}
