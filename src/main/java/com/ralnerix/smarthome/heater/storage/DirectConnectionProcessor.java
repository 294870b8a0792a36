/*
 * Runs requests against one heater over a direct network connection: a timed test blink, a
 * descriptor read, a target-temperature write, or a firmware update. The blink, descriptor and
 * target methods refuse to start while any request is pending. Each do-method needs a connector
 * for the same device, which it reuses or creates, and then issues an asynchronous connector call
 * whose callback lands in a matching after-method. Pending work is tracked in shared flags and
 * fields, and cleanup resets the finished request's state and stops the connector once nothing
 * remains pending. A firmware update chains a descriptor read, a start write, chunk writes, a
 * finish write and descriptor polling, reporting progress and the outcome through
 * IFirmwareUpdateCallbacks.
 */
package com.ralnerix.smarthome.heater.storage;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.Keys;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;
import com.ralnerix.smarthome.heater.data.DSTInfo;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;

class DirectConnectionProcessor {

    private static final String LOG_TAG = DirectConnectionProcessor.class.getSimpleName();

    private Context context;

    // direct connection data
    private AdaxDeviceConnector deviceConnector;
    /**
     * Set while a blink or a descriptor read is outstanding; both count toward isPerformingRequest
     * and so keep the connector alive.
     */
    private boolean isGettingDescriptor, isBlinking;
    /**
     * Delayed task that writes the stop-blink command; kept so a firmware update can remove the
     * delay and run it at once.
     */
    private Runnable stopBlinkRunnable;
    /**
     * Non-null exactly while a target write is outstanding; the stored value is the requested
     * temperature.
     */
    private Integer settingTarget;
    /**
     * Passed to the connector and used to post the delayed stop-blink and the delayed
     * firmware-finished report.
     */
    private Handler uiHandler;
    /**
     * Set by doCancelFirmwareUpdate and acted on only at the next step callback that checks it.
     */
    private boolean isCancellingUpdate;
    /**
     * Image being installed; its data is read again for each chunk and for the final CRC.
     */
    private Firmware updatingToFirmware;
    /**
     * Slot the device ran before the update; a different slot in a later descriptor means the new
     * firmware booted.
     */
    private boolean wasFirstSlotFirmware;
    /**
     * Wi-Fi BSSID at update start, compared during polling to detect the phone moving to another
     * network.
     */
    private String startingBSSId;
    /**
     * sendingChunk is the zero-based index of the chunk in flight; retryCountPollChanged counts
     * extra descriptor polls after the finish write.
     */
    private int chunkSize, chunkCount, sendingChunk, retryCountPollChanged;
    /**
     * Non-null for the whole firmware update; its presence is what isFirmwareUpdateRunning tests.
     */
    private IFirmwareUpdateCallbacks runningFirmwareCallbacks;
    private int timeoutConnectionMs;
    private int timeoutReadMs;
    private int timeoutReadLongMs;
    private int timeoutFirmwareMs;
    private long firmwareUpgradedDelayMs;
    private long delayAfterWriteMs;
    private long busyRetryDelayMs;
    private int busyRetryCount;
    private int maxFirmwareUpdatePollRetryCount;
    private DSTInfo dstInfo;

    /**
     * Only stores settings; no connector exists until ensureDeviceConnector creates one and hands
     * it the timeouts, delays and retry values.
     */
    public DirectConnectionProcessor(Context context, Handler uiHandler, int timeoutConnectionMs,
                                     int timeoutReadMs, int timeoutReadLongMs, int timeoutFirmwareMs, long firmwareUpgradedDelayMs,
                                     long delayAfterWriteMs, long busyRetryDelayMs, int busyRetryCount,
                                     int maxFirmwareUpdatePollRetryCount, DSTInfo dstInfo) {
        this.context = context;
        this.uiHandler = uiHandler;
        this.timeoutConnectionMs = timeoutConnectionMs;
        this.timeoutReadMs = timeoutReadMs;
        this.timeoutReadLongMs = timeoutReadLongMs;
        this.timeoutFirmwareMs = timeoutFirmwareMs;
        this.firmwareUpgradedDelayMs = firmwareUpgradedDelayMs;
        this.delayAfterWriteMs = delayAfterWriteMs;
        this.busyRetryDelayMs = busyRetryDelayMs;
        this.busyRetryCount = busyRetryCount;
        this.maxFirmwareUpdatePollRetryCount = maxFirmwareUpdatePollRetryCount;
        this.dstInfo = dstInfo;
    }

    protected Context getContext() { return context; }

    /**
     * Each flag resets the state of one kind of request, so an after-method clears only its own
     * request. The connector is stopped and dropped only when isPerformingRequest is false after
     * that reset; a descriptor read finishing during a firmware update leaves the connector
     * running for the update.
     */
    private void cleanup(boolean clearGettingDescriptor, boolean clearSettingTarget, boolean clearBlinking, boolean clearFirmwareUpdate) {
        if(clearGettingDescriptor) {
            isGettingDescriptor = false;
        }
        if(clearSettingTarget) {
            settingTarget = null;
        }
        if(clearBlinking) {
            stopBlinkRunnable = null;
            isBlinking = false;
        }
        if(clearFirmwareUpdate) {
            runningFirmwareCallbacks = null;
            wasFirstSlotFirmware = false;
            startingBSSId = null;
            isCancellingUpdate = false;
            updatingToFirmware = null;
            chunkSize = chunkCount = sendingChunk = retryCountPollChanged = 0;
        }
        boolean reallyClearConnector = !isPerformingRequest();
        if(reallyClearConnector && deviceConnector != null) {
            deviceConnector.stop(false, false, false);
            deviceConnector = null;
        }
    }

    /* Test Blink */

    public boolean doStartTestBlink(Long offlineId, Long entityEntryId, String ipString,
                                    String macStr, String password, String firmwareVersionStr, DeviceType deviceType,
                                    final long finalBlinkTimeMS, final AdaxDeviceConnector.IWriteCallback finalCallbackObject) {
        // Refused while any request is pending or when no connector for this device can be
        // ensured; the caller then gets false and no callback.
        if ((isPerformingRequest()) || ( !ensureDeviceConnector(offlineId, entityEntryId, ipString, macStr, password, firmwareVersionStr, deviceType) )) {
            return false;
        } else {
            // Set before the write so the connector stays alive until the stop-blink completes.
            isBlinking = true;
            AdaxDeviceConnector.IWriteCallback callback = new AdaxDeviceConnector.IWriteCallback() {
                @Override
                public void onWrote(boolean wroteWell, Long valueObject, ClientErrorHolder clientError) {
                    afterWroteStartBlink(wroteWell, valueObject, clientError, finalBlinkTimeMS, finalCallbackObject);
                } };
            getDeviceConnector().writeStartBlink(callback);
            return true;
        }
    }

    /**
     * A non-zero client error type counts as failure even when wroteWell is true. On success the
     * caller's callback is not invoked now but after the stop-blink write posted blinkTimeMs
     * later, so the device blinks for that long.
     */
    protected void afterWroteStartBlink(boolean wroteWell, Long valueObject, ClientErrorHolder clientError,
                                        final long blinkTimeMs, final AdaxDeviceConnector.IWriteCallback finalCallbackObject) {
        if((clientError != null) && (clientError.getErrorTypeId() != 0)) {
            wroteWell = false;
        }
        if(wroteWell) {
            AdaxDeviceConnector.IWriteCallback callback = new AdaxDeviceConnector.IWriteCallback() {
                @Override
                public void onWrote(boolean wroteWell, Long valueObject, ClientErrorHolder clientError) {
                    afterWroteStopBlink(wroteWell, valueObject, clientError, finalCallbackObject);
                } };
            // Kept in a field so doStartFirmwareUpdate can remove the delayed post and run it
            // early.
            stopBlinkRunnable = new Runnable() { @Override public void run() { getDeviceConnector().writeStopBlink(callback); } };
            uiHandler.postDelayed(stopBlinkRunnable, blinkTimeMs);
        } else {
            // No stop is scheduled on failure; the blink state is cleared, and the connector is
            // stopped if no other request is pending.
            cleanup(false, false, true, false);
            if(finalCallbackObject != null) {
                finalCallbackObject.onWrote(wroteWell, valueObject, clientError);
            }
        }
    }

    /**
     * Completes the blink whatever the outcome: clears blink state, which may stop the connector,
     * then reports the stop-blink result to the caller.
     */
    protected void afterWroteStopBlink(boolean wroteWell, Long valueObject, ClientErrorHolder clientError,
                                       AdaxDeviceConnector.IWriteCallback finalCallbackObject) {
        if((clientError != null) && (clientError.getErrorTypeId() != 0)) {
            wroteWell = false;
        }
        cleanup(false, false, true, false);
        if(finalCallbackObject != null) {
            finalCallbackObject.onWrote(wroteWell, valueObject, clientError);
        }
    }

    /* Get Device Descriptor */

    public boolean doGetDeviceDescriptor(Long offlineId, Long deviceEntryId, String ipString,
                                         String macStr, String password, String firmwareVersionStr, DeviceType deviceType,
                                         final AdaxDeviceConnector.IReadCallback finalCallbackObject) {
        if ((isPerformingRequest()) || ( !ensureDeviceConnector(offlineId, deviceEntryId, ipString, macStr, password, firmwareVersionStr, deviceType) )) {
            return false;
        } else {
            isGettingDescriptor = true;
            AdaxDeviceConnector.IReadCallback callback = new AdaxDeviceConnector.IReadCallback() {
                @Override
                public void onRead(Object deviceDescriptor, Long timeValue, ClientErrorHolder clientError) {
                    afterReadDeviceDescriptor(deviceDescriptor, timeValue, clientError, finalCallbackObject);
                } };
            // The result object is handed to the caller as is, without the DeviceDescriptor check
            // the firmware path applies.
            getDeviceConnector().readDeviceDescriptor(false, callback);
            return true;
        }
    }

    /**
     * The descriptor flag is cleared before calling back, so the caller can start a new request
     * from inside its callback.
     */
    protected void afterReadDeviceDescriptor(Object deviceDescriptor, Long timeObject, ClientErrorHolder clientError,
                                             AdaxDeviceConnector.IReadCallback finalCallbackObject) {
        cleanup(true, false, false, false);
        if(finalCallbackObject != null) {
            finalCallbackObject.onRead(deviceDescriptor, timeObject, clientError);
        }
    }

    /* Set target */

    public boolean doSetTarget(Long offlineId, Long deviceEntryId, String ipString,
                               String macStr, String password, String firmwareVersionStr, DeviceType deviceType,
                               Integer targetTemperature, final AdaxDeviceConnector.IWriteCallback finalCallbackObject) {
        // Checked before the busy test: firmware without the set-target command gets false without
        // touching the connector.
        if( ! AdaxDeviceUtils.isFirmwareWithSetTargetCommand(firmwareVersionStr, deviceType) ) { return false; }
        if ((isPerformingRequest()) || ( !ensureDeviceConnector(offlineId, deviceEntryId, ipString, macStr, password, firmwareVersionStr, deviceType) )) {
            return false;
        } else {
            // Storing the target marks the request as pending through isSettingTarget.
            settingTarget = targetTemperature;
            AdaxDeviceConnector.IWriteCallback callback = new AdaxDeviceConnector.IWriteCallback() {
                @Override
                public void onWrote(boolean wroteWell, Long valueObject, ClientErrorHolder clientError) {
                    afterWroteSetTarget(wroteWell, valueObject, clientError, finalCallbackObject);
                } };
            getDeviceConnector().writeTarget(targetTemperature, callback);
            return true;
        }
    }

    /**
     * Unlike the blink callbacks, a client error is passed on without overriding wroteWell.
     */
    protected void afterWroteSetTarget(boolean wroteWell, Long valueObject, ClientErrorHolder clientError,
                                       AdaxDeviceConnector.IWriteCallback finalCallbackObject) {
        cleanup(false, true, false, false);
        if(finalCallbackObject != null) {
            finalCallbackObject.onWrote(wroteWell, valueObject, clientError);
        }
    }

    /* Firmware Update */

    private boolean ensureDeviceConnector(Long offlineId, Long deviceEntryId, String ipString,
                                          String macStr, String password, String firmwareVersionStr, DeviceType deviceType) {
        // An id (offline or entry) and an IP address are required; since && binds tighter than ||,
        // a null ipString alone is enough to refuse.
        if(( offlineId == null) && (deviceEntryId == null) || (ipString == null)) {
            return false;
        }
        // First use creates and starts a connector bound to this device; it reads the current
        // BSSID through NetworkUtils each time it asks.
        if(deviceConnector == null) {
            AdaxDeviceConnector.INetStateAccessor netStateAccessor = new AdaxDeviceConnector.INetStateAccessor() {
                @Override
                public String getCurrentBSSID() {
                    return NetworkUtils.getWifiBSSId(getContext());
                }
            };
            deviceConnector = new AdaxDeviceConnector(ipString, macStr, password, offlineId,
                    deviceEntryId, uiHandler, netStateAccessor, timeoutConnectionMs,
                    timeoutReadMs, timeoutReadLongMs, timeoutFirmwareMs, delayAfterWriteMs,
                    busyRetryDelayMs, busyRetryCount, dstInfo);
            deviceConnector.setFirmwareVersionStr(firmwareVersionStr, deviceType, true);
            deviceConnector.start();
            return true;
        } else {
            // An existing connector is reused only for the same ids and IP; the MAC is not
            // compared. A different device is refused rather than replacing the connector, which
            // may still serve another request.
            Long fetchedOfflineId = deviceConnector.getOfflineId();
            Long fetchedDeviceEntryId = deviceConnector.getForcedEntityId();
            String fetchedIpString = deviceConnector.getIpString();
            String fetchedPassword = deviceConnector.getPassword();
            String fetchedFirmwareVersionStr = deviceConnector.getFirmwareVersionStr();
            if(((fetchedOfflineId != null) ? fetchedOfflineId.equals(offlineId) : (offlineId == null)) &&
                    ((fetchedDeviceEntryId != null) ? fetchedDeviceEntryId.equals(deviceEntryId) : (deviceEntryId == null)) &&
                    (fetchedIpString != null) && fetchedIpString.equals(ipString) ) { // device match
                // Password and firmware version are updated in place, so the same connection
                // continues with the new values.
                if ((fetchedPassword != null) ? !fetchedPassword.equals(password) : (password != null)) {
                    deviceConnector.setPassword(password);
                }
                if ((fetchedFirmwareVersionStr != null) ? !fetchedFirmwareVersionStr.equals(firmwareVersionStr) : (firmwareVersionStr != null)) {
                    deviceConnector.setFirmwareVersionStr(firmwareVersionStr, deviceType, true);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Checks only that no firmware update is running, not the other requests; a pending blink is
     * ended early below. The step count of 4 is announced first and replaced once the chunk count
     * is known.
     */
    public boolean doStartFirmwareUpdate(Long offlineId, Long deviceEntryId, String ipString,
                                         String macStr, String password, String currentFirmwareVersionStr, DeviceType deviceType,
                                         Firmware updatingToFirmware, IFirmwareUpdateCallbacks firmwareUpdateCallbacks) {
        if ((updatingToFirmware == null) || (updatingToFirmware.getData() == null) || (isFirmwareUpdateRunning() )
                || ( !ensureDeviceConnector(offlineId, deviceEntryId, ipString, macStr, password, currentFirmwareVersionStr, deviceType)))
            return false;
        else {
            this.runningFirmwareCallbacks = firmwareUpdateCallbacks;
            // Recorded now so polling after the finish write can tell whether the phone moved to
            // another Wi-Fi network.
            startingBSSId = NetworkUtils.getWifiBSSId(context);
            if(runningFirmwareCallbacks != null) {
                runningFirmwareCallbacks.afterDeterminedStepCount(4);
            }
            // Removing the delayed post and running it sends the stop-blink now; its callback
            // later clears the blink state, while the running update keeps the connector alive.
            if(stopBlinkRunnable != null) {
                uiHandler.removeCallbacks(stopBlinkRunnable);
                stopBlinkRunnable.run();
                stopBlinkRunnable = null;
            }
            this.updatingToFirmware = updatingToFirmware;
            getDeviceConnector().readDeviceDescriptor(false, new AdaxDeviceConnector.IReadCallback() {
                @Override
                public void onRead(Object deviceDescriptor, Long timeValue, ClientErrorHolder clientError) {
                    // Anything that is not a DeviceDescriptor is treated as a failed read.
                    DeviceDescriptor validDescriptor = ((deviceDescriptor instanceof DeviceDescriptor) ? (DeviceDescriptor) deviceDescriptor : null);
                    afterGotDescriptorForFirmwareUpdate(validDescriptor, clientError);
                } });
            return true;
        }
    }

    /**
     * The descriptor tells which slot is running. The image must be non-empty and its type must
     * equal the slot id for the other slot; otherwise the update ends as not updated with no
     * error.
     */
    protected void afterGotDescriptorForFirmwareUpdate(DeviceDescriptor deviceDescriptor, ClientErrorHolder clientError) {
        if((clientError != null) && (clientError.getErrorTypeId() != 0L)) {
            deviceDescriptor = null;
        }
        if((deviceDescriptor == null) || (isCancellingUpdate)) {
            performStopFirmwareUpdate(false, false,clientError);
            return; //cancel
        }
        boolean wasNullBinary = false;
        boolean currentlyUsingFirstSlotFirmware = (AdaxDeviceUtils.isUsingFirstSlotFirmware(deviceDescriptor));
        byte[] binaryData = (updatingToFirmware != null) ? updatingToFirmware.getData() : null;
        // the new firmware must be built for the slot that is not currently running
        Integer updatingToFirmwareTypeDbId = AdaxDeviceUtils.getFirmwareSlotDBId(!currentlyUsingFirstSlotFirmware);
        // Example: with the device on the first slot, getFirmwareSlotDBId(false) gives the id that
        // updatingToFirmware.getType() must equal.
        if((binaryData == null) || (binaryData.length == 0) || !updatingToFirmwareTypeDbId.equals(updatingToFirmware.getType())) {
            wasNullBinary = true;
            Log.e(LOG_TAG, "Invalid firmware");
        } else {
            wasFirstSlotFirmware = currentlyUsingFirstSlotFirmware;
            // The signature covers the whole image and is sent with the start command.
            byte[] signature = calculateSignature(binaryData);
            int totalDataLength = binaryData.length;
            // Passing the total length as the maximum chunk size makes the image one chunk: for
            // 1000 bytes chunkCount is 1, so 1 + 3 = 4 steps are announced, and afterStep reports
            // 1, 2, then 3 after the chunk.
            setFirmwareChunkParams(totalDataLength, totalDataLength);
            if (runningFirmwareCallbacks != null) {
                runningFirmwareCallbacks.afterDeterminedStepCount(chunkCount + 3);
                runningFirmwareCallbacks.afterStep(1);
            }
            AdaxDeviceConnector.IWriteCallback callback = new AdaxDeviceConnector.IWriteCallback() {
                @Override
                public void onWrote(boolean wroteWell, Long valueObject, ClientErrorHolder clientError) {
                    afterWroteFirmwareStart(wroteWell, clientError);
                } };
            getDeviceConnector().writeFirmwareUpdateStart(currentlyUsingFirstSlotFirmware, signature, callback);
        }
        if(wasNullBinary) {
            performStopFirmwareUpdate(false, false, null);
        }
    }

    /**
     * Only raises a flag; the update stops at the next descriptor, start or chunk callback.
     * Returns true while a cancel is pending, including a repeated request, and false when no
     * update runs.
     */
    public boolean doCancelFirmwareUpdate() {
        if ((isFirmwareUpdateRunning()) && ( !isCancellingUpdate ) ) {
            isCancellingUpdate = true;
        }
        return isCancellingUpdate;
    }

    /**
     * Ceiling division: 1000 bytes in 300-byte chunks gives 1000 / 300 = 3, and 3 * 300 = 900 !=
     * 1000, so chunkCount becomes 4. A length of zero or less gives 0 chunks.
     */
    private void setFirmwareChunkParams(int totalDataLength, int maxChunkSize) {
        this.chunkSize = maxChunkSize;
        this.sendingChunk = 0;
        int result = 0;
        if(totalDataLength > 0) {
            result = totalDataLength / chunkSize;
            if (chunkSize * result != totalDataLength) {
                result++;
            }
        }
        chunkCount = result;
    }

    /**
     * A null image yields 0 instead of a CRC.
     */
    private long getCrc(byte[] byteData) {
        return ((byteData != null) ? AdaxDeviceUtils.crcMODBUS16FastBlock(byteData) : 0L);
    }

    protected AdaxDeviceConnector getDeviceConnector() { return deviceConnector; }
    public boolean isFirmwareUpdateRunning() { return runningFirmwareCallbacks != null; }
    private boolean isBlinking() { return isBlinking; }
    private boolean isGettingDescriptor() { return isGettingDescriptor; }
    private boolean isSettingTarget() { return settingTarget != null; }
    /**
     * Combines all four kinds of pending work; the do-methods and cleanup use it to decide whether
     * the connector is in use.
     */
    public boolean isPerformingRequest() { return isFirmwareUpdateRunning() || isBlinking() || isGettingDescriptor() || isSettingTarget(); }

    /**
     * Hashes the whole image through Keys.getSha1 for the start command.
     */
    private static byte[] calculateSignature(byte[] fullData ) {
        Keys keys = new Keys();
        return keys.getSha1(fullData);
    }

    /**
     * Stops on a write failure, a non-zero client error or a pending cancel. Otherwise reports
     * step 2 and sends chunk 0, using the shared chunkCallback for this and every later chunk.
     */
    protected void afterWroteFirmwareStart(boolean wroteWell, ClientErrorHolder clientError) {
        if((!wroteWell) || ((clientError != null) && (clientError.getErrorTypeId() != 0L)) || (isCancellingUpdate)) {
            performStopFirmwareUpdate(false, false,clientError );
        } else {
            if(runningFirmwareCallbacks != null) {
                runningFirmwareCallbacks.afterStep(2);
            }
            byte[] binaryData = (updatingToFirmware != null ? updatingToFirmware.getData() : null);
            byte[] chunk = getChunk(binaryData, sendingChunk, chunkSize);
            getDeviceConnector().writeFirmwareUpdateNextChunk(chunk, chunkCallback);
        }
    }

    /**
     * One shared callback instance drives every chunk write; progress lives in sendingChunk, not
     * in the callback.
     */
    protected AdaxDeviceConnector.IWriteCallback chunkCallback = new AdaxDeviceConnector.IWriteCallback() {
        @Override public void onWrote(boolean wroteWell, Long crcDeviceObj, ClientErrorHolder clientError) {
            afterWroteFirmwareChunk(wroteWell, clientError); } };

    /**
     * Progress for chunk i is step i + 3, after the descriptor (1) and start (2) steps. After the
     * last chunk, index chunkCount - 1, the CRC of the whole image goes with the finish command;
     * otherwise sendingChunk advances and the next chunk is written.
     */
    protected void afterWroteFirmwareChunk(boolean success, ClientErrorHolder clientError) {
        if((!success) || ((clientError != null) && (clientError.getErrorTypeId() != 0L)) || (isCancellingUpdate)) {
            performStopFirmwareUpdate(false, false,clientError );
        } else {
            if(runningFirmwareCallbacks != null) {
                runningFirmwareCallbacks.afterStep(sendingChunk + 2 + 1);
            }
            boolean lastChunk = (sendingChunk == (chunkCount - 1));
            byte[] binaryData = (updatingToFirmware != null ? updatingToFirmware.getData() : null);
            if (lastChunk) {
                long crc = getCrc(binaryData);
                getDeviceConnector().writeFirmwareUpdateFinish(crc, new AdaxDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean wroteWell, Long crcDeviceObj, ClientErrorHolder clientError) {
                        afterWroteFirmwareFinish(wroteWell, clientError); } });
            } else {
                sendingChunk++;
                byte[] chunk = getChunk(binaryData, sendingChunk, chunkSize);
                getDeviceConnector().writeFirmwareUpdateNextChunk(chunk, chunkCallback);
            }
        }
    }

    /**
     * Plain success or a connection-timeout error both lead to polling; any other error stops the
     * update. The cancel flag is not checked from here on and only appears in the final result.
     */
    protected void afterWroteFirmwareFinish(boolean success, ClientErrorHolder clientError) {
        boolean possiblyFinished = false;
        if((clientError != null) && (clientError.getErrorTypeId() != 0L)) {
            // a timeout may mean the device is already restarting with the new firmware
            possiblyFinished = clientError.getErrorTypeId() == ClientErrorType.ConnectionTimeout.getId();
            success = false;
        }
        if (possiblyFinished || success) {
            pollDeviceForChangedFirmware();
        } else {
            performStopFirmwareUpdate(false, false,clientError );
        }
    }

    /**
     * Each poll is a fresh descriptor read, reduced to a DeviceDescriptor or null.
     */
    protected void pollDeviceForChangedFirmware() {
        getDeviceConnector().readDeviceDescriptor(false, new AdaxDeviceConnector.IReadCallback() {
            @Override
            public void onRead(Object deviceDescriptor, Long timeValue, ClientErrorHolder clientError) {
                DeviceDescriptor validDescriptor = ((deviceDescriptor instanceof DeviceDescriptor) ? (DeviceDescriptor) deviceDescriptor : null);
                afterReadDeviceDescriptorForChangedFirmware(validDescriptor, clientError);
            } });
    }

    /**
     * Outcomes in order: the running slot changed, so the update succeeded; the BSSID differs from
     * the start, so it ends as Wi-Fi changed without update; otherwise it retries below the limit
     * after a timeout or an unchanged descriptor, and gives up with the last error.
     */
    protected void afterReadDeviceDescriptorForChangedFirmware(DeviceDescriptor deviceDescriptor, ClientErrorHolder clientError) {
        if((clientError != null) && (clientError.getErrorTypeId() != 0L)) {
            deviceDescriptor = null;
        }

        boolean fwUpdated = (deviceDescriptor != null) && (AdaxDeviceUtils.isUsingFirstSlotFirmware(deviceDescriptor) != wasFirstSlotFirmware);
        if(fwUpdated) {
            performStopFirmwareUpdate(true, false,null );
        } else {
            String nowBSSId = NetworkUtils.getWifiBSSId(context);
            // Null-safe equality: two null BSSIDs count as unchanged.
            boolean wifiChangedAfterFwUpdate = !((nowBSSId != null) ? nowBSSId.equals(startingBSSId) : (startingBSSId == null));
            if(wifiChangedAfterFwUpdate) {
                performStopFirmwareUpdate(false, true,null);
            } else {
                // Example: with maxFirmwareUpdatePollRetryCount 3 the counter goes 0, 1, 2, 3, so
                // at most 4 reads happen before giving up. A non-timeout error with no descriptor
                // ends the update at once.
                boolean shouldRetry = (retryCountPollChanged < maxFirmwareUpdatePollRetryCount) &&
                        (((clientError != null) && (clientError.getErrorTypeId() == ClientErrorType.ConnectionTimeout.getId())) ||
                                (!fwUpdated && (deviceDescriptor != null)));
                if(shouldRetry) {
                    retryCountPollChanged++;
                    pollDeviceForChangedFirmware();
                } else {
                    performStopFirmwareUpdate(false, false,clientError);
                }
            }
        }
    }

    /**
     * Does nothing unless an update is running, so repeated stop calls report once. Callbacks and
     * the cancel flag are copied first because cleanup resets them. A successful update is
     * reported after firmwareUpgradedDelayMs when a handler exists and the delay is positive,
     * otherwise at once.
     */
    protected void performStopFirmwareUpdate(boolean firmwareUpdated, boolean wiFiChangedWithoutUpdate, ClientErrorHolder clientError) {
        if(isFirmwareUpdateRunning()) {
            final IFirmwareUpdateCallbacks callbacks = runningFirmwareCallbacks;
            final boolean canceled = isCancellingUpdate;
            cleanup(false, false, false, true);
            if(callbacks == null) { return; }
            if(firmwareUpdated && (uiHandler != null) && firmwareUpgradedDelayMs > 0) {
                uiHandler.postDelayed(() -> callbacks.afterFinished(true, wiFiChangedWithoutUpdate, canceled,clientError), firmwareUpgradedDelayMs);
            } else {
                callbacks.afterFinished(firmwareUpdated, wiFiChangedWithoutUpdate, canceled,clientError);
            }
        }
    }

    /**
     * Returns the image array itself when one chunk spans it. Otherwise each chunk is a new
     * chunkSize array, and the tail copies only what is left, leaving the rest zero-filled.
     * Example: 1000 bytes, size 300, index 3: srcPos 900, 900 + 300 > 1000, so 100 bytes are
     * copied and 200 stay zero.
     */
    private static byte[] getChunk(byte[] fullData, int currentChunkIndex, int chunkSize) {
        if(fullData != null) {
            if ((currentChunkIndex == 0) && (chunkSize == fullData.length)) {
                return fullData;
            } else {
                byte[] result = new byte[chunkSize];
                int srcPos = currentChunkIndex * chunkSize;
                int actualLength = ((srcPos + chunkSize) > fullData.length) ? Math.max(fullData.length - srcPos, 0) : chunkSize;
                System.arraycopy(fullData, srcPos, result, 0, actualLength);
                return result;
            }
        } else { return null; }
    }
}
