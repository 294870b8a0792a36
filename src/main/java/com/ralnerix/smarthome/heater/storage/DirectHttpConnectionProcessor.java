/*
 * Runs HTTP operations against one heater through a single AdaxHttpDeviceConnector that is created
 * on demand: a timed test blink, descriptor and status reads, setting a target, and a firmware
 * update. Per-operation fields mark what is in flight, and the request methods refuse to start
 * while a conflicting operation runs. Each completion handler clears its own fields through
 * cleanup, which stops and drops the connector once nothing is left running. The firmware update
 * chains callbacks: read the descriptor to find the active slot, write a start with a signature,
 * write the chunks, finish with a CRC, then poll the descriptor until the active slot flips, the
 * Wi-Fi BSSID changes or the retries run out. performStopFirmwareUpdate reports the outcome once.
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
import com.ralnerix.smarthome.heater.connectors.AdaxHttpDeviceConnector;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;

import java.util.Objects;

class DirectHttpConnectionProcessor {

    private static final String LOG_TAG = DirectHttpConnectionProcessor.class.getSimpleName();

    private final Context context;

    private final Handler uiHandler;
    /**
     * Set by ensureDeviceConnector and set back to null by cleanup once no operation is running,
     * so it is null between operations.
     */
    private AdaxHttpDeviceConnector deviceConnector;

    /**
     * Delayed task posted on uiHandler that sends the stop-blink write; doStartFirmwareUpdate
     * removes it and runs it early.
     */
    private Runnable stopBlinkRunnable;
    private boolean isBlinking;
    private boolean isGettingDescriptor;
    private boolean isGettingStatus;
    /**
     * A non-null value is what marks a firmware update as running; see isFirmwareUpdateRunning.
     */
    private IFirmwareUpdateCallbacks runningFirmwareCallbacks;
    private boolean wasFirstSlotFirmware;
    /**
     * Wi-Fi BSSID captured when the update starts, compared while polling to detect that the phone
     * changed network.
     */
    private String startingBSSId;
    private boolean isCancellingUpdate;
    private Firmware updatingToFirmware;
    private int chunkSize;
    private int chunkCount;
    /**
     * A non-null value marks a set-target write as in flight.
     */
    private Integer settingTarget;
    private int sendingChunk;
    /**
     * Counts extra descriptor polls after the finish write, bounded by
     * maxFirmwareUpdatePollRetryCount.
     */
    private int retryCountPollChanged;

    private final int timeoutConnectionMs;
    private final int timeoutReadMs;
    private final int timeoutReadLongMs;
    private final int timeoutFirmwareMs;
    private final long firmwareUpgradedDelayMs;
    private final long delayAfterWriteMs;
    private final long busyRetryDelayMs;
    private final int busyRetryCount;
    private final int maxFirmwareUpdatePollRetryCount;

    /**
     * Most timeouts and retry values are only passed on to each new connector;
     * firmwareUpgradedDelayMs delays the success report and maxFirmwareUpdatePollRetryCount bounds
     * polling.
     */
    public DirectHttpConnectionProcessor(Context context, Handler uiHandler, int timeoutConnectionMs, int timeoutReadMs, int timeoutReadLongMs, int timeoutFirmwareMs, long firmwareUpgradedDelayMs, long delayAfterWriteMs, long busyRetryDelayMs, int busyRetryCount, int maxFirmwareUpdatePollRetryCount) {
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
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Each flag clears one operation's state. The flags are cleared before the isPerformingRequest
     * check, so when the finished operation was the last one running, the connector is stopped and
     * released and the next request builds a fresh one.
     */
    private void cleanup(boolean cleanDescriptor, boolean cleanStatus, boolean cleanSettingTarget, boolean cleanBlink, boolean cleanFirmware) {
        if (cleanDescriptor) {
            this.isGettingDescriptor = false;
        }

        if (cleanStatus) {
            this.isGettingStatus = false;
        }

        if (cleanSettingTarget) {
            this.settingTarget = null;
        }

        if (cleanBlink) {
            this.stopBlinkRunnable = null;
            this.isBlinking = false;
        }

        if (cleanFirmware) {
            this.runningFirmwareCallbacks = null;
            this.wasFirstSlotFirmware = false;
            this.startingBSSId = null;
            this.isCancellingUpdate = false;
            this.updatingToFirmware = null;
            this.chunkSize = 0;
            this.chunkCount = 0;
            this.sendingChunk = 0;
            this.retryCountPollChanged = 0;
        }

        if (!isPerformingRequest() && this.deviceConnector != null) {
            this.deviceConnector.stop(false, false, false);
            this.deviceConnector = null;
        }
    }

    /**
     * Returns true once the start-blink write is issued, and false if any request is running or no
     * matching connector can be had; the callback reports the result later.
     */
    public boolean doStartTestBlink(Long forcedEntityId, String ipString, String bssId, String password, String firmwareVersionStr, DeviceType productType, long blinkDurationMs, final AdaxHttpDeviceConnector.IWriteCallback callback) {

        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(forcedEntityId, ipString, bssId, password, firmwareVersionStr, productType)) {
            return false;
        }

        // Set before the write so the whole blink, including the delay before stop, counts as a
        // running request; this also keeps cleanup from releasing the connector that the delayed
        // stop still needs.
        this.isBlinking = true;

        getDeviceConnector().writeStartBlink((success, holder) -> afterWroteStartBlink(success, holder, blinkDurationMs, callback));

        return true;
    }

    protected void afterWroteStartBlink(boolean success, ClientErrorHolder holder, long blinkDurationMs, final AdaxHttpDeviceConnector.IWriteCallback callback) {

        // An error type id other than zero in the holder overrides a success flag from the
        // connector; the other handlers use the same check.
        if (holder != null && holder.getErrorTypeId() != 0) {
            success = false;
        }

        // On success the caller's callback is not called yet. It fires only after the stop-blink
        // write, which is scheduled blinkDurationMs later on uiHandler.
        if (success) {
            // The connector is looked up when the runnable runs, not now; it is still there
            // because isBlinking stays true until the stop write completes.
            this.stopBlinkRunnable = () -> getDeviceConnector().writeStopBlink((success2, holder2) -> afterWroteStopBlink(success2, holder2, callback));
            this.uiHandler.postDelayed(this.stopBlinkRunnable, blinkDurationMs);
        } else {
            // On failure no stop-blink is scheduled, so the blink state is cleared now.
            cleanup(false, false, false, true, false);

            if (callback != null) {
                callback.onWrote(false, holder);
            }
        }
    }

    protected void afterWroteStopBlink(boolean success, ClientErrorHolder holder, final AdaxHttpDeviceConnector.IWriteCallback callback) {

        if (holder != null && holder.getErrorTypeId() != 0) {
            success = false;
        }

        // Cleanup runs before the callback, so a new request started from inside the callback is
        // not rejected as busy.
        cleanup(false, false, false, true, false);

        if (callback != null) {
            callback.onWrote(success, holder);
        }
    }

    /**
     * Same rules as doStartTestBlink: refused while any request runs, and the callback fires after
     * cleanup.
     */
    public boolean doGetDeviceDescriptor(Long forcedEntityId, String ipString, String bssId, String password, String firmwareVersionStr, DeviceType productType, AdaxHttpDeviceConnector.IReadCallback callback) {

        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(forcedEntityId, ipString, bssId, password, firmwareVersionStr, productType)) {
            return false;
        }

        this.isGettingDescriptor = true;

        getDeviceConnector().readDeviceDescriptor(false, (value, holder) -> afterReadDeviceDescriptor(value, holder, callback));

        return true;
    }

    protected void afterReadDeviceDescriptor(Object value, ClientErrorHolder holder, final AdaxHttpDeviceConnector.IReadCallback callback) {

        cleanup(true, false, false, false, false);

        if (callback != null) {
            callback.onRead(value, holder);
        }
    }

    /**
     * Same pattern as the descriptor read, tracked by isGettingStatus.
     */
    public boolean doGetStatus(Long forcedEntityId, String ipString, String bssId, String password, String firmwareVersionStr, DeviceType productType, AdaxHttpDeviceConnector.IReadCallback callback) {

        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(forcedEntityId, ipString, bssId, password, firmwareVersionStr, productType)) {
            return false;
        }

        this.isGettingStatus = true;

        getDeviceConnector().readStatus(false, (value, holder) -> afterReadStatus(value, holder, callback));

        return true;
    }

    protected void afterReadStatus(Object value, ClientErrorHolder holder, final AdaxHttpDeviceConnector.IReadCallback callback) {

        cleanup(false, true, false, false, false);

        if (callback != null) {
            callback.onRead(value, holder);
        }
    }

    public boolean doSetTarget(Long forcedEntityId, String ipString, String bssId, String password, String firmwareVersionStr, DeviceType productType, Integer target, AdaxHttpDeviceConnector.IWriteCallback callback) {

        // Firmware support is checked first, so an unsupported firmware or product type returns
        // false even when the processor is idle.
        if (!AdaxDeviceUtils.isFirmwareWithSetTargetHttpCommand(firmwareVersionStr, productType)) {
            return false;
        }

        if (isPerformingRequest()) {
            return false;
        }

        if (!ensureDeviceConnector(forcedEntityId, ipString, bssId, password, firmwareVersionStr, productType)) {
            return false;
        }

        // The target value is also the busy marker that cleanup clears after the write.
        this.settingTarget = target;

        getDeviceConnector().writeTarget(target, (success, holder) -> afterWroteSetTarget(success, holder, callback));

        return true;
    }

    protected void afterWroteSetTarget(boolean success, ClientErrorHolder holder, final AdaxHttpDeviceConnector.IWriteCallback callback) {

        cleanup(false, false, true, false, false);

        if (callback != null) {
            callback.onWrote(success, holder);
        }
    }

    /**
     * Needs an entity id and an IP. An existing connector is reused only for the same entity id
     * and IP; a request for a different IP returns false rather than replacing it, until cleanup
     * releases the connector. A differing password or firmware version is applied to the connector
     * that is reused.
     */
    private boolean ensureDeviceConnector(Long forcedEntityId, String ipString, String bssId, String password, String firmwareVersionStr, DeviceType productType) {
        if (forcedEntityId == null || ipString == null) {
            return false;
        }

        // The BSSID is used only when the connector is created here. Later calls never compare or
        // apply it.
        if (this.deviceConnector == null) {
            // Reads the current BSSID each time the connector asks, rather than a value captured
            // now.
            AdaxHttpDeviceConnector.INetStateAccessor netStateAccessor = () -> NetworkUtils.getWifiBSSId(getContext());
            this.deviceConnector = new AdaxHttpDeviceConnector(ipString, bssId, password, forcedEntityId, this.uiHandler, netStateAccessor, this.timeoutConnectionMs, this.timeoutReadMs, this.timeoutReadLongMs, this.timeoutFirmwareMs, this.delayAfterWriteMs, this.busyRetryDelayMs, this.busyRetryCount);
            // The firmware version is set before start so the connector begins with it.
            this.deviceConnector.setFirmwareVersionStr(firmwareVersionStr, productType, true);
            this.deviceConnector.start();

            return true;
        }

        Long oldForcedEntityId = this.deviceConnector.getForcedEntityId();
        String oldIpString = this.deviceConnector.getIpString();
        String oldPassword = this.deviceConnector.getPassword();
        String oldFirmware = this.deviceConnector.getFirmwareVersionStr();

        if (!Objects.equals(oldForcedEntityId, forcedEntityId)) {
            return false;
        }

        if (oldIpString == null || !oldIpString.equals(ipString)) {
            return false;
        }

        // Null-safe inequality: the password is updated only when the old and new values differ,
        // with two nulls counting as equal.
        if (oldPassword != null ? !oldPassword.equals(password) : password != null) {
            this.deviceConnector.setPassword(password);
        }

        if (oldFirmware != null ? !oldFirmware.equals(firmwareVersionStr) : firmwareVersionStr != null) {
            this.deviceConnector.setFirmwareVersionStr(firmwareVersionStr, productType, true);
        }

        return true;
    }

    /**
     * Unlike the other request methods it checks only for a running update, so it may start during
     * a blink, status read or target write. Returns false if the firmware or its data is null.
     */
    public boolean doStartFirmwareUpdate(Long forcedEntityId, String ipString, String bssId, String password, String firmwareVersionStr, DeviceType productType, Firmware updateToFirmware, IFirmwareUpdateCallbacks callbacks) {

        if (updateToFirmware == null || updateToFirmware.getData() == null) {
            return false;
        }

        if (isFirmwareUpdateRunning()) {
            return false;
        }

        if (!ensureDeviceConnector(forcedEntityId, ipString, bssId, password, firmwareVersionStr, productType)) {
            return false;
        }

        this.runningFirmwareCallbacks = callbacks;

        // Captured before any write so polling can tell whether the network changed during the
        // update.
        this.startingBSSId = NetworkUtils.getWifiBSSId(this.context);

        if (this.runningFirmwareCallbacks != null) {
            // Provisional total of four steps, corrected once the chunk count is known.
            this.runningFirmwareCallbacks.afterDeterminedStepCount(4);
        }

        // A pending stop-blink is cancelled and run at once so the blink ends before the update;
        // isBlinking stays true until that stop write completes.
        if (this.stopBlinkRunnable != null) {
            this.uiHandler.removeCallbacks(this.stopBlinkRunnable);
            this.stopBlinkRunnable.run();
            this.stopBlinkRunnable = null;
        }

        this.updatingToFirmware = updateToFirmware;

        // The descriptor read tells which firmware slot is active; any value that is not a
        // DeviceDescriptor is passed on as null.
        this.deviceConnector.readDeviceDescriptor(false, (value, holder) -> {
            DeviceDescriptor descriptor = null;

            if (value instanceof DeviceDescriptor) {
                descriptor = (DeviceDescriptor)value;
            }

            afterGotDescriptorForFirmwareUpdate(descriptor, holder);
        });

        return true;
    }

    protected void afterGotDescriptorForFirmwareUpdate(DeviceDescriptor descriptor, ClientErrorHolder holder) {

        if (holder != null && holder.getErrorTypeId() != 0) {
            descriptor = null;
        }

        // A missing descriptor, a read error or a cancel request ends the update with the error
        // holder.
        if (descriptor == null || this.isCancellingUpdate) {
            performStopFirmwareUpdate(false, false, holder);
            return;
        }

        // The new image is written to the slot that is not active now.
        this.wasFirstSlotFirmware = AdaxDeviceUtils.isUsingFirstSlotFirmware(descriptor);

        byte[] data = this.updatingToFirmware != null ? this.updatingToFirmware.getData() : null;

        // The firmware's type must equal the DB id of the inactive slot: a device on the first
        // slot accepts only an image for the second slot, and the reverse.
        Integer updatingToFirmwareSlotId = AdaxDeviceUtils.getFirmwareSlotDBId(!this.wasFirstSlotFirmware);

        if (data == null || data.length == 0 || !updatingToFirmwareSlotId.equals(this.updatingToFirmware.getType())) {
            Log.e(LOG_TAG, "Invalid firmware");
            // A null holder is passed, so afterFinished gets no error details for rejected
            // firmware.
            performStopFirmwareUpdate(false, false, null);
            return;
        }

        byte[] signature = calculateSignature(data);

        int length = data.length;
        // the whole image is sent as a single chunk
        int chunkSize = data.length;

        // Because chunkSize equals the length, chunkCount comes out as one.
        setFirmwareChunkParams(length, chunkSize);

        if (this.runningFirmwareCallbacks != null) {
            // With one chunk the total is 4, as first estimated: step 1 here, step 2 when the
            // first chunk write begins, and step 3 plus i after chunk i is written.
            this.runningFirmwareCallbacks.afterDeterminedStepCount(3 + this.chunkCount);
            this.runningFirmwareCallbacks.afterStep(1); // started update
        }

        this.deviceConnector.writeFirmwareUpdateStart(this.wasFirstSlotFirmware, signature, (success, holder2) -> afterWroteFirmwareStart(success, holder2));
    }

    /**
     * Returns true when an update is running, including when a cancel is already pending. It only
     * sets a flag that is checked after the descriptor read, the start write and each chunk write;
     * after the finish write the chain goes on, and the flag is only passed to afterFinished.
     */
    public boolean doCancelFirmwareUpdate() {
        if (!isFirmwareUpdateRunning()) {
            return false;
        }

        if (this.isCancellingUpdate) {
            return true;
        }

        this.isCancellingUpdate = true;

        return true;
    }

    /**
     * Ceiling division: length 10 with chunkSize 4 gives two full chunks and a rest of 2, so three
     * chunks; length 0 gives zero chunks.
     */
    private void setFirmwareChunkParams(int length, int chunkSize) {
        this.chunkSize = chunkSize;
        this.sendingChunk = 0;

        int chunkCount = 0;

        if (length > 0) {
            int fullChunkCount = length / chunkSize;
            int rest = length - (fullChunkCount * chunkSize);

            chunkCount = fullChunkCount;
            if (rest > 0) {
                chunkCount++;
            }
        }

        this.chunkCount = chunkCount;
    }

    /**
     * CRC over the whole image, or 0 when there is no data.
     */
    private long getCrc(byte[] data) {
        long crc = 0;

        if (data != null) {
            crc = AdaxDeviceUtils.crcMODBUS16FastBlock(data);
        }

        return crc;
    }

    private AdaxHttpDeviceConnector getDeviceConnector() {
        return this.deviceConnector;
    }

    /**
     * The whole-image case returns the same array without a copy. Otherwise the chunk is always
     * chunkSize long and zero-padded: with 10 bytes and chunkSize 4, chunk 2 starts at offset 8
     * and copies 2 bytes, leaving two zero bytes.
     */
    private static byte[] getChunk(byte[] data, int sendingChunkId, int chunkSize) {
        if (data == null) {
            return null;
        }

        if (sendingChunkId == 0 && chunkSize == data.length) {
            return data;
        }

        byte[] chunk = new byte[chunkSize];

        int srcPos = sendingChunkId * chunkSize;
        int length = chunkSize;

        if (srcPos + length > data.length) {
            length = Math.max(data.length - srcPos, 0);
        }

        System.arraycopy(data, srcPos, chunk, 0, length);

        return chunk;
    }

    private static byte[] calculateSignature(byte[] data) {
        return Keys.getSha1(data);
    }

    public boolean isFirmwareUpdateRunning() {
        return this.runningFirmwareCallbacks != null;
    }

    private boolean isBlinking() {
        return this.isBlinking;
    }

    private boolean isGettingDescriptor() {
        return this.isGettingDescriptor;
    }

    private boolean isGettingStatus() {
        return this.isGettingStatus;
    }

    private boolean isSettingTarget() {
        return this.settingTarget != null;
    }

    /**
     * Union of every in-flight marker; cleanup also uses it to decide when to release the
     * connector.
     */
    public boolean isPerformingRequest() {
        return isFirmwareUpdateRunning() || isBlinking() || isGettingDescriptor() || isGettingStatus() || isSettingTarget();
    }

    protected void afterWroteFirmwareStart(boolean success, ClientErrorHolder holder) {

        if (holder != null && holder.getErrorTypeId() != 0) {
            success = false;
        }

        // A failed start or a pending cancel ends the update before any chunk is sent.
        if (!success || this.isCancellingUpdate) {
            performStopFirmwareUpdate(false, false, holder);
            return;
        }

        if (this.runningFirmwareCallbacks != null) {
            this.runningFirmwareCallbacks.afterStep(2); // started to write first chunk
        }

        byte[] data = this.updatingToFirmware != null ? this.updatingToFirmware.getData() : null;

        // The chain always begins with chunk 0, reset in setFirmwareChunkParams.
        byte[] chunk = getChunk(data, this.sendingChunk, this.chunkSize);

        getDeviceConnector().writeFirmwareUpdateNextChunk(chunk, this.chunkCallback);
    }

    /**
     * One shared callback instance is reused for every chunk write.
     */
    protected AdaxHttpDeviceConnector.IWriteCallback chunkCallback = (success, holder) -> {
        afterWroteFirmwareChunk(success, holder);
    };

    protected void afterWroteFirmwareChunk(boolean success, ClientErrorHolder holder) {

        if (holder != null && holder.getErrorTypeId() != 0) {
            success = false;
        }

        if (!success || this.isCancellingUpdate) {
            performStopFirmwareUpdate(false, false, holder);
            return;
        }

        if (this.runningFirmwareCallbacks != null) {
            // Reported before deciding the next write, so each confirmed chunk advances progress
            // by one step.
            this.runningFirmwareCallbacks.afterStep(3 + this.sendingChunk);
        }

        // The chunk just written is the last one; with a single chunk this holds on the first
        // call.
        boolean sentAllChunks = this.sendingChunk == this.chunkCount - 1;
        byte[] data = this.updatingToFirmware != null ? this.updatingToFirmware.getData() : null;

        if (sentAllChunks) {
            // The CRC covers the whole image, not the last chunk.
            long crc = getCrc(data);
            this.deviceConnector.writeFirmwareUpdateFinish(crc, (success2, holder2) -> afterWroteFirmwareFinish(success2, holder2));
        } else {
            // The index is advanced before extracting, so each chunk is sent once in order.
            this.sendingChunk++;
            byte[] chunk = getChunk(data, this.sendingChunk, this.chunkSize);
            this.deviceConnector.writeFirmwareUpdateNextChunk(chunk, this.chunkCallback);
        }
    }

    /**
     * A successful finish, or one that only timed out, moves on to polling; any other error ends
     * the update.
     */
    protected void afterWroteFirmwareFinish(boolean success, ClientErrorHolder holder) {
        boolean successToRead = false;

        if (holder != null && holder.getErrorTypeId() != 0) {
            // a timeout still leads to polling the device for the new firmware
            successToRead = holder.getErrorTypeId() == ClientErrorType.ConnectionTimeout.getId();
            success = false;
        }

        if (success || successToRead) {
            pollDeviceForChangedFirmware();
            return;
        }

        performStopFirmwareUpdate(false, false, holder);
    }

    /**
     * Each poll reads the descriptor again; its handler decides whether to poll once more.
     */
    protected void pollDeviceForChangedFirmware() {
        this.deviceConnector.readDeviceDescriptor(false, (value, holder) -> {
            DeviceDescriptor descriptor = null;

            if (value instanceof DeviceDescriptor) {
                descriptor = (DeviceDescriptor)value;
            }

            afterReadDeviceDescriptorForChangedFirmware(descriptor, holder);
        });
    }

    /**
     * Checks run in order: a flipped active slot means upgraded; otherwise a changed BSSID ends
     * the update with that flag set; otherwise a timeout, or a descriptor that still shows the old
     * slot, triggers another poll while retries remain. With a maximum of 3, up to four reads
     * happen after the finish write.
     */
    protected void afterReadDeviceDescriptorForChangedFirmware(DeviceDescriptor descriptor, ClientErrorHolder holder) {

        if (holder != null && holder.getErrorTypeId() != 0) {
            descriptor = null;
        }

        boolean hasChangedFirmware = descriptor != null && AdaxDeviceUtils.isUsingFirstSlotFirmware(descriptor) != this.wasFirstSlotFirmware;

        if (hasChangedFirmware) {
            performStopFirmwareUpdate(true, false, null);
            return;
        }

        String bssid = NetworkUtils.getWifiBSSId(this.context);

        // Null-safe comparison, so losing Wi-Fi after starting on a network also counts as a
        // changed BSSID.
        if (bssid != null ? !bssid.equals(this.startingBSSId) : this.startingBSSId != null) {
            performStopFirmwareUpdate(false, true, null);
            return;
        }

        if (this.retryCountPollChanged < this.maxFirmwareUpdatePollRetryCount) {
            boolean isTimeoutError = holder != null && holder.getErrorTypeId() == ClientErrorType.ConnectionTimeout.getId();

            // A non-timeout error leaves descriptor null, so it ends the update at once without
            // further polls.
            if (isTimeoutError || (!hasChangedFirmware && descriptor != null)) {
                this.retryCountPollChanged++;
                pollDeviceForChangedFirmware();
                return;
            }
        }

        performStopFirmwareUpdate(false, false, holder);
    }

    /**
     * Does nothing when no update is running, so later stop calls do not report twice. The
     * callbacks and cancel flag are copied first because cleanup clears them.
     */
    protected void performStopFirmwareUpdate(boolean upgraded, boolean wasStartingBSSIdChanged, ClientErrorHolder holder) {
        if (!isFirmwareUpdateRunning()) {
            return;
        }

        IFirmwareUpdateCallbacks callbacks = this.runningFirmwareCallbacks;

        boolean isCancellingUpdate  = this.isCancellingUpdate;

        cleanup(false, false, false, false, true);

        if (callbacks == null) {
            return;
        }

        // A successful upgrade is reported after firmwareUpgradedDelayMs through uiHandler. The
        // update state is already cleared, so a new request can start before that report arrives.
        if (upgraded && this.uiHandler != null && this.firmwareUpgradedDelayMs > 0) {
            Runnable runnable = () -> {
                callbacks.afterFinished(true, wasStartingBSSIdChanged, isCancellingUpdate, holder);
            };
            this.uiHandler.postDelayed(runnable, this.firmwareUpgradedDelayMs);
            return;
        }

        callbacks.afterFinished(upgraded, wasStartingBSSIdChanged, isCancellingUpdate, holder);
    }
}
