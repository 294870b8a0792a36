/*
 * Serialises Bluetooth LE GATT reads, characteristic writes and notification-state changes so that
 * only one is outstanding at a time. Each request becomes a Command that enqueueCommand turns into
 * two or three jobs on a JobQueue: start it once the device is idle, optionally pause, then wait
 * until it is answered or times out. The GATT call itself runs on the UI handler when one is
 * given. Subclasses report GATT results through the tryClearResponsePending methods, which match
 * the pending command, clear it and post its callback. The queue starts blocked and runs only
 * between startCommandProcessing and stopCommandProcessingAndClearQueue; pendingCommand and
 * isWaitingForLastConfirm, guarded by this object's lock, are the state shared between the queue
 * thread and the callbacks.
 */
package com.ralnerix.smarthome.heater.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.util.Log;

import com.ralnerix.smarthome.heater.ble.utils.IRunnableWithBoolean;
import com.ralnerix.smarthome.heater.ble.utils.IRunnableWithBytes;
import com.ralnerix.smarthome.heater.ble.utils.JobQueue;
import com.ralnerix.smarthome.heater.utils.SequentialIdGenerator;

import java.util.List;
import java.util.UUID;

public abstract class BLEDevice {

    /**
     * Advertising data type 0xFF marks a manufacturer-specific data section in BLE advertising
     * payloads.
     */
    protected final static byte ADV_SECTION_MANUFACTURER_DATA_ID = (byte) 0xff;

    /**
     * timedOut is true only for commands failed by stopCommandProcessingAndClearQueue;
     * invokeCallback always passes false, even after a timeout in waitForCommandFinishedOrTimeout.
     */
    public interface ICommandCallback {
        void run(boolean success, boolean timedOut, byte[] result);
    }

    private static final String LOG_TAG = BLEDevice.class.getSimpleName();

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), written to switch
     * notifications or indications on and off.
     */
    public static final UUID UUID_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Poll interval for the busy-wait loops, which also sets the timeout granularity.
     */
    private final static long DEFAULT_WAIT_MS = 1;

    private Handler uiHandler;

    /**
     * When true, a command counts as in progress after its response until confirmJobFinished is
     * called, so the next command waits for that confirmation too.
     */
    private boolean isWaitForCommandConfirms;

    private BluetoothGatt bluetoothGatt;

    private long defaultWaitBetweenCommandsMS;
    private long defaultCommandTimeoutMS;

    private SequentialIdGenerator idGenerator;

    private JobQueue jobQueue;

    /**
     * Command whose GATT call has been started and not yet answered, cleared, or timed out; null
     * when idle. It is read and written under this object's lock.
     */
    private volatile Command pendingCommand;

    /**
     * Set when a command starts in confirm mode and reset only by confirmJobFinished.
     */
    private volatile boolean isWaitingForLastConfirm;

    /**
     * Bundles a request id, the runnable that issues the GATT call, the completion callback, the
     * delay after it and its timeout. The association fields let a GATT result be matched to the
     * pending command.
     */
    protected static class Command {

        private final int requestId;

        private Runnable runnable;
        private ICommandCallback callback;
        private long delayAfterMS;
        private long timeoutMS;

        private BluetoothGattDescriptor withDescriptor;
        private BluetoothGattCharacteristic withCharacteristic;
        private boolean isWrite;
        private boolean isNotificationState;

        public Command(int requestId, Runnable runnable, ICommandCallback callback, long delayAfterMS, long timeoutMS) {
            super();

            this.requestId = requestId;
            this.runnable = runnable;
            this.callback = callback;
            this.delayAfterMS = delayAfterMS;
            this.timeoutMS = timeoutMS;
        }

        /**
         * isWrite and isNotificationState decide which tryClearResponsePending method can complete
         * this command; the descriptor is set only for notification-state commands.
         */
        public void setAssociation(BluetoothGattDescriptor withDescriptor, BluetoothGattCharacteristic withCharacteristic, boolean isWrite, boolean isNotificationState) {
            this.withDescriptor = withDescriptor;
            this.withCharacteristic = withCharacteristic;
            this.isWrite = isWrite;
            this.isNotificationState = isNotificationState;
        }

        public int getRequestId() {
            return requestId;
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public ICommandCallback getCallback() {
            return callback;
        }

        public long getDelayAfterMS() {
            return delayAfterMS;
        }

        public long getTimeoutMS() {
            return timeoutMS;
        }

        public BluetoothGattDescriptor getWithDescriptor() {
            return withDescriptor;
        }

        public BluetoothGattCharacteristic getWithCharacteristic() {
            return withCharacteristic;
        }

        public boolean isWrite() {
            return isWrite;
        }

        public boolean isNotificationState() {
            return isNotificationState;
        }

    }

    /**
     * Last queued job of every command. Its type lets stopCommandProcessingAndClearQueue find the
     * commands still queued and fail their callbacks.
     */
    private class CommandTimeoutRunnable implements Runnable {

        private Command command;

        public CommandTimeoutRunnable(Command command) {
            this.command = command;
        }

        public Command getCommand() {
            return command;
        }

        @Override
        public void run() {
            waitForCommandFinishedOrTimeout(command);
        }
    }

    /**
     * getName runs here, before any subclass constructor body, so an override must not rely on
     * subclass fields.
     */
    public BLEDevice(Handler uiHandler, boolean isWaitForCommandConfirms, long defaultCommandTimeoutMS, long defaultWaitBetweenCommandsMS) {
        super();

        this.uiHandler = uiHandler;
        this.isWaitForCommandConfirms = isWaitForCommandConfirms;
        this.defaultCommandTimeoutMS = defaultCommandTimeoutMS;
        this.defaultWaitBetweenCommandsMS = defaultWaitBetweenCommandsMS;

        this.idGenerator = new SequentialIdGenerator();

        this.jobQueue = new JobQueue("BLEDevice.jobQueue: " + getName()) {
            @Override
            protected void afterQueueEmpty() {
                BLEDevice.this.afterQueueEmpty();
            }
        };
        // Jobs queue up but do not run until startCommandProcessing unblocks the queue.
        this.jobQueue.setBlockExecution(true);
    }

    protected abstract String getName();

    public abstract BluetoothGattCallback getGattCallback();

    public abstract BluetoothGattCallback getGattSuppressedCallback();

    protected abstract boolean isConnectedToSupported();

    protected abstract boolean isSupportedReadCharacteristic(final BluetoothGattCharacteristic characteristic);

    protected abstract boolean isSupportedWriteCharacteristic(final BluetoothGattCharacteristic characteristic);

    protected abstract boolean isSupportedNotifyCharacteristic(final BluetoothGattCharacteristic characteristic);

    public long getEstablishingDelay() {
        return 0;
    }

    public void afterConnectingOrDisconnecting() {
    }

    protected void setEstablishingBluetoothGatt(BluetoothGatt bluetoothGatt, BLEGATTEstablishmentManager.IConnectionEventGetter eventsGetter) {
    }

    /**
     * Acts only while processing is running. It stops and re-blocks the queue, snapshots and
     * clears the jobs, and drops the pending command. It then calls the callback of every command
     * whose timeout job was still queued with (false, true, null), directly on the calling thread
     * rather than through the UI handler.
     */
    protected void stopCommandProcessingAndClearQueue() {
        if (!jobQueue.isBlockExecution()) {
            jobQueue.stop(true);
            jobQueue.setBlockExecution(true);

            List<Runnable> queueCopy = jobQueue.getQueueCopy();
            jobQueue.clear();
            setPendingCommand(null);

            int qSize = queueCopy.size();
            for (int i = 0; i < qSize; i++) {
                Runnable runnable = queueCopy.get(i);
                if (runnable instanceof CommandTimeoutRunnable) {
                    Command command = ((CommandTimeoutRunnable) runnable).getCommand();
                    ICommandCallback callback = command.getCallback();
                    if (callback != null) {
                        callback.run(false, true, null);
                    }
                }
            }
        }
    }

    /**
     * Calling it while already running only logs a warning.
     */
    protected void startCommandProcessing() {
        if (jobQueue.isBlockExecution()) {
            jobQueue.setBlockExecution(false);
        } else {
            Log.w(LOG_TAG, "startCommandProcessing already started");
        }
    }

    protected void afterQueueEmpty() {
    }

    /**
     * Has no effect unless confirm mode was enabled in the constructor.
     */
    public void confirmJobFinished() {
        if (isWaitForCommandConfirms) {
            synchronized (this) {
                isWaitingForLastConfirm = false;
            }
        }
    }

    protected boolean isWaitForCommandConfirms() {
        return isWaitForCommandConfirms;
    }

    protected Handler getUiHandler() {
        return uiHandler;
    }

    protected long getDefaultWaitBetweenCommandsMS() {
        return defaultWaitBetweenCommandsMS;
    }

    protected long getDefaultCommandTimeoutMS() {
        return defaultCommandTimeoutMS;
    }

    /**
     * Ids tie a queued command to the tryClearResponsePendingId calls made for it.
     */
    protected int generateNextRequestId() {
        return idGenerator.getNextID();
    }

    protected void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    protected BluetoothGatt getBluetoothGatt() {
        return this.bluetoothGatt;
    }

    /**
     * Posting to the UI handler makes the subclass hook run on that handler's thread; without a
     * handler it runs on the caller's thread.
     */
    public void setEstablishingBluetoothGattWithThreadWorkaround(final BluetoothGatt bluetoothGatt, final BLEGATTEstablishmentManager.IConnectionEventGetter eventsGetter) {
        Handler uiHandler = getUiHandler();
        if (uiHandler != null) {
            uiHandler.post(() -> {
                setEstablishingBluetoothGatt(bluetoothGatt, eventsGetter);
            });
        } else {
            setEstablishingBluetoothGatt(bluetoothGatt, eventsGetter);
        }
    }

    public void setBluetoothGattEstablishFailedWithThreadWorkaround(final boolean timeoutNoResult) {
        Handler uiHandler = getUiHandler();
        if (uiHandler != null) {
            uiHandler.post(() -> {
                afterBluetoothGattEstablishFailed(timeoutNoResult);
            });
        } else {
            afterBluetoothGattEstablishFailed(timeoutNoResult);
        }
    }

    protected void afterBluetoothGattEstablishFailed(boolean timeoutNoResult) {
    }

    protected void doTrySetLargeMtu(BluetoothGatt gatt) {
    }

    protected void doTrySetRequestConnectionPriority(BluetoothGatt gatt, boolean enabled) {
        // Requests high priority when enabled and balanced priority otherwise.
        gatt.requestConnectionPriority(enabled ? BluetoothGatt.CONNECTION_PRIORITY_HIGH : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
    }

    /**
     * Returns false without queueing for a null characteristic or null or empty data. True means
     * only that the write was queued. The result callback receives true only when the subclass
     * reports a successful write and the command did not time out.
     */
    protected boolean enqueueWriteCharacteristicWrite(final BluetoothGattCharacteristic characteristic, final byte[] data,
                                                      final IRunnableWithBoolean result) {
        if (characteristic == null) {
            Log.e(LOG_TAG, "enqueueWriteCharacteristicWrite: characteristic is missing!");
            return false;
        }
        if (data == null || data.length == 0) {
            Log.e(LOG_TAG, "enqueueWriteCharacteristicWrite: invalid args!");
            return false;
        }

        final int currentRequestId = generateNextRequestId();

        // If the write is never issued, the pending command is cleared at once, so the callback
        // fires with false instead of after the full timeout.
        Runnable r = () -> {
            boolean isSent = doCharacteristicWrite(characteristic, data);
            if (!isSent) {
                tryClearResponsePendingId(currentRequestId);
            }
        };

        ICommandCallback onFinish = (boolean success, boolean timedOut, byte[] callbackResultData) -> {
            if (result != null) {
                boolean adjustedSuccess = success && !timedOut;
                result.run(adjustedSuccess);
            }
        };

        Command command = new Command(currentRequestId, r, onFinish, getDefaultWaitBetweenCommandsMS(), getDefaultCommandTimeoutMS());
        command.setAssociation(null, characteristic, true, false);
        enqueueCommand(command);

        return true;
    }

    /**
     * Needs bluetoothGatt to have been set. The value is stored on the characteristic object
     * before the write request, which sends it.
     */
    protected boolean doCharacteristicWrite(final BluetoothGattCharacteristic characteristic, final byte[] data) {
        if (!isCharacteristicRequestAllowed(characteristic, true, false)) {
            return false;
        }

        characteristic.setValue(data);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * The result bytes are null on any failure or timeout. Unlike the write path, the read
     * callback calls confirmJobFinished itself in confirm mode, which releases the next command.
     */
    protected boolean enqueueCharacteristicRead(
            final BluetoothGattCharacteristic characteristicToRead,
            final IRunnableWithBytes runnableResultBytes) {
        if (characteristicToRead != null) {
            final int currentRequestId = generateNextRequestId();

            Runnable r = () -> {
                doCharacteristicRead(currentRequestId, characteristicToRead);
            };

            ICommandCallback onFinish = (boolean success, boolean timedOut, byte[] callbackResultData) -> {
                if (runnableResultBytes != null) {
                    boolean adjustedSuccess = success && !timedOut;
                    byte[] data = adjustedSuccess ? callbackResultData : null;
                    runnableResultBytes.run(data);
                }

                if (isWaitForCommandConfirms()) {
                    confirmJobFinished();
                }
            };

            Command command = new Command(currentRequestId, r, onFinish, getDefaultWaitBetweenCommandsMS(), getDefaultCommandTimeoutMS());
            command.setAssociation(null, characteristicToRead, false, false);
            enqueueCommand(command);

            return true;
        }
        return false;
    }

    /**
     * The caller supplies the request id and callback. Returns false when the characteristic is
     * null or has no 0x2902 descriptor.
     */
    protected boolean enqueueCharacteristicSetNotificationState(final int currentRequestId, final BluetoothGattCharacteristic characteristicToOperate, ICommandCallback callback,
                                                                final boolean enableNotification, final boolean useIndication, final boolean clearPendingAfterSent) {
        BluetoothGattDescriptor descriptor = characteristicToOperate != null ? characteristicToOperate.getDescriptor(UUID_CHARACTERISTIC_CONFIG) : null;
        if (descriptor != null) {
            Runnable r = () -> {
                doCharacteristicSetNotificationState(currentRequestId, characteristicToOperate, descriptor, enableNotification, useIndication, clearPendingAfterSent);
            };

            Command command = new Command(currentRequestId, r, callback, getDefaultWaitBetweenCommandsMS(), getDefaultCommandTimeoutMS());
            command.setAssociation(descriptor, characteristicToOperate, true, true);
            enqueueCommand(command);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Both a rejected request and a read the stack refuses clear the pending command at once, so
     * the callback fires with success false.
     */
    protected void doCharacteristicRead(final int currentRequestId, final BluetoothGattCharacteristic characteristicToRead) {
        if (!isCharacteristicRequestAllowed(characteristicToRead, false, false)) {
            tryClearResponsePendingId(currentRequestId);
            return;
        }

        boolean readQueued = bluetoothGatt.readCharacteristic(characteristicToRead);
        if (!readQueued) {
            tryClearResponsePendingId(currentRequestId);
        }
    }

    /**
     * Enables or disables local notification delivery first, then writes the matching 0x2902
     * value: the indication value when useIndication is set, the notification value otherwise, and
     * the disable value when switching off.
     */
    protected void doCharacteristicSetNotificationState(final int currentRequestId, final BluetoothGattCharacteristic characteristicToOperate, final BluetoothGattDescriptor descriptor,
                                                        final boolean enableNotification, final boolean useIndication, final boolean clearPendingAfterSent) {
        if (!isCharacteristicRequestAllowed(characteristicToOperate, false, true)) {
            tryClearResponsePendingId(currentRequestId);
            return;
        }

        boolean isNotificationSent = bluetoothGatt.setCharacteristicNotification(characteristicToOperate, enableNotification);
        if (isNotificationSent) {
            if (enableNotification) {
                byte[] newValue = useIndication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                descriptor.setValue(newValue);
                boolean writeDescriptor = bluetoothGatt.writeDescriptor(descriptor);
                if (!writeDescriptor) {
                    Log.w(LOG_TAG, "write descriptor failed");
                }
                isNotificationSent = writeDescriptor;
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                boolean writeDescriptor = bluetoothGatt.writeDescriptor(descriptor);
                if (!writeDescriptor) {
                    Log.w(LOG_TAG, "write descriptor failed");
                }
                isNotificationSent = writeDescriptor;
            }
        } else {
            Log.w(LOG_TAG, "setCharacteristicNotification failed");
        }

        // With clearPendingAfterSent the command completes as soon as the descriptor write is
        // issued, through tryClearResponsePendingId, which reports success false. Otherwise it
        // waits for the subclass to report the descriptor write.
        if (clearPendingAfterSent || !isNotificationSent) {
            tryClearResponsePendingId(currentRequestId);
        }
    }

    /**
     * Queues start, optional pause, then timeout wait. A command with delay 0 adds only two jobs.
     * The pause runs after the GATT call is posted and before the timeout wait begins, so it does
     * not count toward the timeout.
     */
    protected void enqueueCommand(final Command command) {
        Runnable startRunnable = () -> {
            startCommandWhenFree(command);
        };
        jobQueue.add(startRunnable);

        if (command.getDelayAfterMS() > 0) {
            Runnable runnableWaitAfter = () -> {
                waitAfterCommand(command);
            };
            jobQueue.add(runnableWaitAfter);
        }

        CommandTimeoutRunnable timeoutRunnable = new CommandTimeoutRunnable(command);
        jobQueue.add(timeoutRunnable);
    }

    /**
     * Busy-waits in 1 ms steps until no command is pending and no confirmation is outstanding,
     * which keeps at most one GATT operation in flight.
     */
    protected void startCommandWhenFree(final Command command) {
        while (isCommandInProgress()) {
            try {
                Thread.sleep(DEFAULT_WAIT_MS);
            } catch (InterruptedException e) {
                return;
            }
        }

        Runnable runnable = command.getRunnable();

        // The command is marked pending before its runnable is posted, so a quick GATT result can
        // already match it.
        setPendingCommand(command);

        Handler uiHandler = getUiHandler();
        if (uiHandler != null) {
            uiHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * An interrupt just ends the pause early.
     */
    protected void waitAfterCommand(final Command command) {
        final long waitTimeMS = command.getDelayAfterMS();
        if (waitTimeMS > 0) {
            try {
                Thread.sleep(waitTimeMS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns at once if the command is no longer pending, because it was already answered or
     * cleared. Otherwise it polls every 1 ms; a timeoutMS of 0 or less means no limit, and an
     * interrupt ends the wait as a timeout. For timeoutMS 50 the loop still runs at waitTime 50
     * and exits at 51, so the real wait is at least 51 sleeps.
     */
    protected void waitForCommandFinishedOrTimeout(final Command command) {
        final int currentRequestId = command.getRequestId();
        final long timeoutMS = command.getTimeoutMS();

        if (isPendingCommand(command)) {
            boolean isInterrupted = false;
            long waitTime = 0;
            do {
                isInterrupted = false;
                try {
                    Thread.sleep(DEFAULT_WAIT_MS);
                } catch (InterruptedException e) {
                    isInterrupted = true;
                }
                waitTime += DEFAULT_WAIT_MS;

                if (!isPendingCommand(command)) {
                    return;
                }
            } while ((timeoutMS <= 0 || waitTime <= timeoutMS) && !isInterrupted);

            if (command.isNotificationState()) {
                Log.e(LOG_TAG, getName() + " timed-out on ble set notification state");
            } else {
                if (command.isWrite()) {
                    Log.e(LOG_TAG, getName() + " timed-out on ble write");
                } else {
                    Log.e(LOG_TAG, getName() + " timed-out on ble read");
                }
            }

            // Clearing by id fires the callback with success false.
            tryClearResponsePendingId(currentRequestId);
        }
    }

    private final boolean isPendingCommand(Command command) {
        synchronized (this) {
            return pendingCommand == command;
        }
    }

    /**
     * Also counts as busy while a confirmation is outstanding, even with no pending command.
     */
    protected boolean isCommandInProgress() {
        synchronized (this) {
            return pendingCommand != null || isWaitingForLastConfirm;
        }
    }

    /**
     * Only a non-null command sets the confirm flag; clearing with null leaves it set until
     * confirmJobFinished.
     */
    private void setPendingCommand(Command command) {
        synchronized (this) {
            pendingCommand = command;
            if (isWaitForCommandConfirms) {
                if (command != null) {
                    isWaitingForLastConfirm = true;
                }
            }
        }
    }

    /**
     * Null callbacks are ignored. Callbacks are posted to the UI handler when there is one, with
     * timedOut always false.
     */
    private void invokeCallback(final ICommandCallback callback, boolean success, byte[] result) {
        if (callback != null) {
            Handler uiHandler = getUiHandler();
            if (uiHandler != null) {
                uiHandler.post(() -> callback.run(success, false, result));
            } else {
                callback.run(success, false, result);
            }
        }
    }

    /**
     * Completes the pending command only if its id matches, so late calls for an older request do
     * nothing. The callback is called outside the lock.
     */
    protected void tryClearResponsePendingId(final int currentRequestId) {
        ICommandCallback callback = null;

        synchronized (this) {
            if (pendingCommand != null) {
                if (currentRequestId == pendingCommand.getRequestId()) {
                    callback = pendingCommand.getCallback();
                    setPendingCommand(null);
                }
            }
        }

        invokeCallback(callback, false, null);
    }

    /**
     * A result matches only a pending plain read of the same characteristic object, compared by
     * reference.
     */
    protected void tryClearResponsePendingCharacteristicRead(final BluetoothGattCharacteristic characteristic, boolean success, final byte[] result) {
        ICommandCallback callback = null;

        synchronized (this) {
            if (pendingCommand != null && characteristic == pendingCommand.getWithCharacteristic() && !pendingCommand.isWrite() && !pendingCommand.isNotificationState()) {
                callback = pendingCommand.getCallback();
                setPendingCommand(null);
            }
        }

        invokeCallback(callback, success, result);
    }

    /**
     * Matches only a pending characteristic write of the same object, not a notification-state
     * command.
     */
    protected void tryClearResponsePendingCharacteristicWrite(final BluetoothGattCharacteristic characteristic, boolean success) {
        ICommandCallback callback = null;

        synchronized (this) {
            if (pendingCommand != null && characteristic == pendingCommand.getWithCharacteristic() && pendingCommand.isWrite() && !pendingCommand.isNotificationState()) {
                callback = pendingCommand.getCallback();
                setPendingCommand(null);
            }
        }

        invokeCallback(callback, success, null);
    }

    /**
     * Matches only a pending notification-state command whose descriptor is the same object.
     */
    protected void tryClearResponsePendingDescriptorWrite(final BluetoothGattDescriptor descriptor, boolean success) {
        ICommandCallback callback = null;

        synchronized (this) {
            if (pendingCommand != null && descriptor == pendingCommand.getWithDescriptor() && pendingCommand.isWrite() && pendingCommand.isNotificationState()) {
                callback = pendingCommand.getCallback();
                setPendingCommand(null);
            }
        }

        invokeCallback(callback, success, null);
    }

    /**
     * Rejects a null characteristic or a device that is not connected. Otherwise the notify check
     * takes precedence over isWrite when choosing which subclass support check to apply.
     */
    private boolean isCharacteristicRequestAllowed(BluetoothGattCharacteristic characteristic, boolean isWrite, boolean isNotify) {
        if (characteristic == null) {
            Log.e(LOG_TAG, "undefined characteristic");
            return false;
        }
        if (!isConnectedToSupported()) {
            Log.e(LOG_TAG, "not connected to device");
            return false;
        }

        boolean isOperational;

        if (isNotify) {
            isOperational = isSupportedNotifyCharacteristic(characteristic);
        } else {
            if (isWrite) {
                isOperational = isSupportedWriteCharacteristic(characteristic);
            } else {
                isOperational = isSupportedReadCharacteristic(characteristic);
            }
        }
        if (!isOperational) {
            Log.e(LOG_TAG, "characteristic operation is not supported");
        }

        return isOperational;
    }

    protected boolean isJobQueueEmpty() {
        return jobQueue.isEmpty();
    }

}
