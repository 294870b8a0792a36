/*
 * Drives one BLE GATT connection to a device by address, and packs and unpacks its command
 * traffic. Connection requests go out through a BLEGATTEstablishmentManager, and the resulting
 * BluetoothGatt is handed back through setEstablishingBluetoothGatt. Platform callbacks are
 * re-posted to the UI handler and move a status machine from CONNECTING through
 * DISCOVERING_SERVICES to CONNECTED, then back to CAN_CONNECT or UNKNOWN on teardown. Any GATT
 * that is not the current one goes down a suppressed path that disconnects and closes it. Outgoing
 * messages are split into numbered packets and queued as characteristic writes on the inherited
 * job queue, while static helpers parse advertisement scan records and a key-masked status blob.
 */
package com.ralnerix.smarthome.heater.bleheater;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.ble.BLEDevice;
import com.ralnerix.smarthome.heater.ble.BLEDeviceConnectionStatus;
import com.ralnerix.smarthome.heater.ble.BLEGATTEstablishmentManager;
import com.ralnerix.smarthome.heater.ble.utils.ByteConversionUtils;
import com.ralnerix.smarthome.heater.ble.utils.IRunnableWithBoolean;
import com.ralnerix.smarthome.heater.ble.utils.IRunnableWithBytes;
import com.ralnerix.smarthome.heater.connectors.AdaxHttpDeviceConnector;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Subclasses supply the connection status storage and the handler for notified command bytes. This
 * class owns the GATT lifecycle and uses inherited members for the job queue, the UI handler and
 * the current GATT reference.
 */
abstract class AdaxBLEDevice extends BLEDevice {
    /**
     * Payload bytes per config packet. Each packet adds a two-byte header, so every config write
     * is 19 bytes long.
     */
    protected static final int SENT_PACKET_DATA_CONFIG_MAX_LENGTH = 17;
    /**
     * Payload bytes per control packet. With its one-byte header, every control write is 20 bytes
     * long.
     */
    protected static final int SENT_PACKET_DATA_CONTROL_MAX_LENGTH = 19;

    private static final String LOG_TAG = AdaxBLEDevice.class.getSimpleName();

    private String btAddress;

    /**
     * Receives establish requests for this device's address, and a cancel when an attempt still in
     * CONNECTING is torn down.
     */
    private BLEGATTEstablishmentManager connectionManager;
    /**
     * Counts the automatic reconnects in the current attempt. doTryEstablishGATT resets it to
     * zero, and it is compared against connectRetryLimit each time a connect fails.
     */
    private int connectRetryNo;
    private int connectRetryLimit;
    /**
     * Captured from doTryEstablishGATT's isImportant and applied as the connection priority once a
     * supported device has been found.
     */
    private boolean connectingHighPriority;

    private BluetoothGattCallback gattCallback; // callback with ui handler guarantee
    private BluetoothGattCallback gattSuppressedCallback; // only to prevent unwanted processing
    /**
     * True when the current attempt started from UNKNOWN. A normal teardown then returns the
     * status to UNKNOWN instead of CAN_CONNECT. It is cleared only when service discovery finds a
     * supported device.
     */
    private boolean connectingToUnknownStatus;

    /**
     * Non-null only between a successful service discovery and the next
     * clearConnectionDependencies. isConnectedToSupported and the send and read methods depend on
     * it.
     */
    private AdaxBLECharacteristics connectedCharacteristics;
    /**
     * When true, maybeDisconnect leaves the link up after the queue drains. The failure paths that
     * give up on a link set it back to false.
     */
    private boolean keepConnected;

    /**
     * Both state-change handlers add entries, and only tryCloseGATT removes them. A rejected GATT
     * with no entry is neither disconnected nor closed by setEstablishingBluetoothGatt.
     */
    private Map<BluetoothGatt, Boolean> knownGattsAndConnected; // do not care if state = connecting/disconnecting. only care about connect/disconnect

    /**
     * Minimum spacing between connection changes. A value of zero or less disables the delay in
     * getEstablishingDelay.
     */
    private long waitBetweenConnectsMS;
    /**
     * Wall-clock time of the last disconnect, close or GATT assignment. It stays zero until the
     * first such change, and while zero no delay is applied.
     */
    private long lastConnectionModTime;

    /**
     * Only stores settings; no connection is attempted until doTryEstablishGATT is called. A
     * connectRetryLimit of zero means a failed connect is never retried automatically.
     */
    public AdaxBLEDevice(String btAddress,
                         BLEGATTEstablishmentManager connectionManager,
                         Handler uiHandler,
                         int connectRetryLimit,
                         boolean waitForCommandConfirms,
                         long commandAckWaitTimeout,
                         long waitBetweenCommandsMS,
                         long waitBetweenConnectsMS) {
        super(uiHandler, waitForCommandConfirms, commandAckWaitTimeout, waitBetweenCommandsMS);
        this.waitBetweenConnectsMS = waitBetweenConnectsMS;
        this.btAddress = btAddress;
        this.connectionManager = connectionManager;
        this.connectRetryLimit = connectRetryLimit;
        this.knownGattsAndConnected = new HashMap<>();
    }

    public String getBtAddress() {
        return btAddress;
    }

    @Override
    public BluetoothGattCallback getGattCallback() {
        // Built lazily once and reused. Each event that matters is re-posted to the UI handler
        // when one exists, and otherwise handled directly on the calling thread. With a handler
        // set, all state changes therefore happen on one thread.
        if (gattCallback == null) {
            gattCallback = new BluetoothGattCallback() {
                // PHY, RSSI, MTU, reliable-write, descriptor-read and service-changed events are
                // only logged; none of them changes the connection state.
                @Override
                public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    Log.w(LOG_TAG, "onPhyUpdate? " + txPhy + " " + rxPhy);
                }

                @Override
                public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    Log.w(LOG_TAG, "onPhyRead?" + txPhy + " " + rxPhy);
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Handler handler = getUiHandler();
                    if (handler != null)
                        handler.post(() -> {
                            onGATTConnectionStateChange(gatt, status, newState);
                        });
                    else
                        onGATTConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Handler handler = getUiHandler();
                    if (handler != null)
                        handler.post(() -> {
                            onGATTServicesDiscovered(gatt, status);
                        });
                    else
                        onGATTServicesDiscovered(gatt, status);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.e(LOG_TAG, "onDescriptorRead");
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
                    Log.e(LOG_TAG, "sonDescriptorRead2");
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // The value is read and cloned here on the callback thread. The posted handler
                    // then sees the bytes of this notification even if a later event updates the
                    // characteristic object before the post runs.
                    UUID charId = characteristic != null ? characteristic.getUuid() : null;
                    byte[] value = characteristic != null ? characteristic.getValue() : null;
                    byte[] charValue = value != null ? value.clone() : null;

                    Handler handler = getUiHandler();
                    if (handler != null)
                        handler.post(() -> {
                            onGATTCharacteristicChanged(gatt, charId, charValue);
                        });
                    else
                        onGATTCharacteristicChanged(gatt, charId, charValue);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Same snapshot as for notifications. The characteristic object itself is
                    // still passed along so the pending read can be matched.
                    UUID charId = characteristic != null ? characteristic.getUuid() : null;

                    byte[] value = characteristic != null ? characteristic.getValue() : null;
                    byte[] charValue = value != null ? value.clone() : null;

                    Handler handler = getUiHandler();
                    if (handler != null)
                        handler.post(() -> {
                            onGATTCharacteristicRead(gatt, characteristic, status, charValue);
                        });
                    else
                        onGATTCharacteristicRead(gatt, characteristic, status, charValue);

                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Handler handler = getUiHandler();
                    if (handler != null)
                        handler.post(() -> {
                            onGATTCharacteristicWrite(gatt, characteristic, status);
                        });
                    else
                        onGATTCharacteristicWrite(gatt, characteristic, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Handler handler = getUiHandler();
                    if (handler != null)
                        handler.post(() -> {
                            onGATTDescriptorWrite(gatt, descriptor, status);
                        });
                    else
                        onGATTDescriptorWrite(gatt, descriptor, status);
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    Log.w(LOG_TAG, "onReliableWriteCompleted?");
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    Log.w(LOG_TAG, "onReadRemoteRssi? " + rssi);
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    Log.w(LOG_TAG, "onMtuChanged?" + mtu);
                }

                @Override
                public void onServiceChanged(BluetoothGatt gatt) {
                    Log.w(LOG_TAG, "onServiceChanged?");
                }
            };
        }
        return gattCallback;
    }

    @Override
    public BluetoothGattCallback getGattSuppressedCallback() {
        // Used for GATTs that are not the current one. Only connection-state changes are acted on;
        // every other event is logged as an error, because such a GATT is only meant to be
        // disconnected and closed.
        if (gattSuppressedCallback == null) {
            gattSuppressedCallback = new BluetoothGattCallback() {
                @Override
                public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    Log.e(LOG_TAG, "should not call onPhyUpdate!");
                }

                @Override
                public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    Log.e(LOG_TAG, "should not call onPhyRead!");
                }

                // Posted like the main callback, so with a handler set, the cleanup of stray GATTs
                // touches knownGattsAndConnected on the same thread as the current GATT's events.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Handler handler = getUiHandler();
                    if (handler != null)
                        handler.post(() -> {
                            onGATTSuppressedConnectionStateChange(gatt, status, newState);
                        });
                    else
                        onGATTSuppressedConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.e(LOG_TAG, "should not call onServicesDiscovered!");
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.e(LOG_TAG, "should not call onDescriptorRead!");
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
                    Log.e(LOG_TAG, "should not call onDescriptorRead2!");
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    Log.e(LOG_TAG, "should not call onCharacteristicChanged!");
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                    Log.e(LOG_TAG, "should not call onCharacteristicChanged2!");
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.e(LOG_TAG, "should not call onCharacteristicRead!");
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                    Log.e(LOG_TAG, "should not call onCharacteristicRead2!");
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.e(LOG_TAG, "should not call onCharacteristicWrite!");
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.e(LOG_TAG, "should not call onDescriptorWrite!");
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    Log.e(LOG_TAG, "should not call onReliableWriteCompleted!");
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    Log.e(LOG_TAG, "should not call onReadRemoteRssi!");
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    Log.e(LOG_TAG, "should not call onMtuChanged!");
                }

                @Override
                public void onServiceChanged(BluetoothGatt gatt) {
                    Log.e(LOG_TAG, "should not call onServiceChanged!");
                }
            };
        }
        return gattSuppressedCallback;
    }


    /**
     * Support means service discovery produced the full required characteristic set. This turns
     * false again as soon as clearConnectionDependencies runs.
     */
    @Override
    protected boolean isConnectedToSupported() {
        return connectedCharacteristics != null;
    }

    /**
     * Only the command characteristic is accepted, here and in the read and notify checks. A null
     * characteristic, or one whose UUID is null, gives false.
     */
    @Override
    protected boolean isSupportedWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID charId = characteristic != null ? characteristic.getUuid() : null;
        if (charId != null) {
            if (AdaxBLECharacteristics.UUID_CHARACTERISTIC_COMMAND.equals(charId))
                return true;
        }
        return false;
    }

    @Override
    protected boolean isSupportedReadCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID charId = characteristic != null ? characteristic.getUuid() : null;
        if (charId != null) {
            if (AdaxBLECharacteristics.UUID_CHARACTERISTIC_COMMAND.equals(charId))
                return true;
        }
        return false;
    }

    @Override
    protected boolean isSupportedNotifyCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID charId = characteristic != null ? characteristic.getUuid() : null;
        if (charId != null) {
            if (AdaxBLECharacteristics.UUID_CHARACTERISTIC_COMMAND.equals(charId))
                return true;
        }
        return false;
    }

    /**
     * Passes requireEmpty, so a device that still has queued jobs is not torn down by this call.
     */
    public void onDeinit() {
        doTryDeestablishGATT(true);
    }

    /**
     * Accepts the GATT only when none is set, it is non-null and the status is still CONNECTING. A
     * cancelled or finished attempt therefore cannot install a late GATT, and the GATT is cleaned
     * up below instead.
     */
    @Override
    protected void setEstablishingBluetoothGatt(BluetoothGatt gatt, BLEGATTEstablishmentManager.IConnectionEventGetter eventsGetter) {
        if (getBluetoothGatt() != null) {
            Log.e(LOG_TAG, "setEstablishingBluetoothGatt Cannot connect to new GATT, while old one is not cleared! for: " + getName());
        } else if (gatt == null) {
            Log.e(LOG_TAG, "setEstablishingBluetoothGatt Attempting to set null GATT! for: " + getName());
        } else if (getConnectionStatus() == BLEDeviceConnectionStatus.CONNECTING) {
            Log.i(LOG_TAG, "setEstablishingBluetoothGatt setting gatt for: " + getName());
            setBluetoothGatt(gatt);

            if (eventsGetter != null) {
                // Queued connection events for this GATT are replayed through the normal callback,
                // between getEventsAndLockNew and unlockNewEvents. When a UI handler exists, the
                // callback posts them, so they run after this method returns.
                List<BLEGATTEstablishmentManager.ConnectionEvent> connectionEvents = eventsGetter.getEventsAndLockNew();
                if (connectionEvents != null && connectionEvents.size() > 0) {
                    for (BLEGATTEstablishmentManager.ConnectionEvent connectionEvent : connectionEvents) {
                        Log.i(LOG_TAG, "had queued event " + connectionEvent.getStatus() + " " + connectionEvent.getNewState());
                        getGattCallback().onConnectionStateChange(connectionEvent.getGatt(), connectionEvent.getStatus(), connectionEvent.getNewState());
                    }
                }
                eventsGetter.unlockNewEvents();
            }
            // Returns early so the rejection handling below runs only for a GATT that was not
            // accepted.
            return;
        } else {
            Log.w(LOG_TAG, "setEstablishingBluetoothGatt Setting gatt in non connecting state! " + getConnectionStatus() + " for: " + getName());
        }

        // gatt could not be used: route its queued events through the suppressed callback,
        // then disconnect it if known connected or close it if known disconnected
        if (gatt != null) {
            // Replaying through the suppressed callback records the rejected GATT's state in
            // knownGattsAndConnected and starts its own disconnect or close.
            if (eventsGetter != null) {
                List<BLEGATTEstablishmentManager.ConnectionEvent> connectionEvents = eventsGetter.getEventsAndLockNew();
                if (connectionEvents != null && connectionEvents.size() > 0) {
                    for (BLEGATTEstablishmentManager.ConnectionEvent connectionEvent : connectionEvents) {
                        Log.i(LOG_TAG, "had queued event " + connectionEvent.getStatus() + " " + connectionEvent.getNewState());
                        getGattSuppressedCallback().onConnectionStateChange(connectionEvent.getGatt(), connectionEvent.getStatus(), connectionEvent.getNewState());
                    }
                }
                eventsGetter.unlockNewEvents();
            }
            // A GATT recorded as connected is disconnected, and one recorded as disconnected is
            // closed. With no entry, nothing is done here.
            Boolean isConnected = knownGattsAndConnected.get(gatt);
            if (Boolean.TRUE.equals(isConnected))
                tryDisconnectGATT(gatt);
            else if (Boolean.FALSE.equals(isConnected))
                tryCloseGATT(gatt);
        }
    }

    /**
     * With force set, an attempt may also start from UNKNOWN. In either case an existing GATT
     * blocks a new attempt. Returns true only when the manager accepts the request. Example:
     * status UNKNOWN with force false returns false and changes nothing.
     */
    public boolean doTryEstablishGATT(boolean force, boolean isImportant) {
        BLEDeviceConnectionStatus status = getConnectionStatus();
        if ((force ?
                (status == BLEDeviceConnectionStatus.CAN_CONNECT || status == BLEDeviceConnectionStatus.UNKNOWN) :
                (status == BLEDeviceConnectionStatus.CAN_CONNECT))) {
            if (getBluetoothGatt() != null) {
                Log.e(LOG_TAG, "doEstablishGATT Can't create new connection current GATT is not cleared!: " + getName());
            } else {
                // Per-attempt fields are reset before the status flips to CONNECTING, because the
                // state-change and discovery handlers read them.
                connectingHighPriority = isImportant;
                connectRetryNo = 0;
                connectingToUnknownStatus = status == BLEDeviceConnectionStatus.UNKNOWN;
                // Set before the request, because setEstablishingBluetoothGatt accepts the
                // resulting GATT only while the status is CONNECTING.
                setConnectionStatus(BLEDeviceConnectionStatus.CONNECTING, false);
                boolean requestSuccess = connectionManager.requestEstablish(this, getBtAddress());
                if (!requestSuccess)
                    Log.e(LOG_TAG, "doEstablishGATT GATT Connection request already in progress! for: " + getName());
                else
                    return true;
            }
        }
        return false;
    }

    // with requireEmpty set, only tries to deestablish if the job queue is empty
    public boolean doTryDeestablishGATT(boolean requireEmpty) {
        // Returns false both when queued jobs block the teardown and when the teardown finished
        // synchronously. It returns true only when a disconnect was issued and a later
        // DISCONNECTED event will complete the teardown.
        if (requireEmpty && !isJobQueueEmpty())
            return false;
        BLEDeviceConnectionStatus status = getConnectionStatus();
        // CAN_CONNECT, UNKNOWN and DISCONNECTING are left alone and return false.
        if (status == BLEDeviceConnectionStatus.CONNECTED || status == BLEDeviceConnectionStatus.CONNECTING || status == BLEDeviceConnectionStatus.DISCOVERING_SERVICES) {
            BluetoothGatt bluetoothGatt = getBluetoothGatt();
            if (status == BLEDeviceConnectionStatus.CONNECTED || status == BLEDeviceConnectionStatus.DISCOVERING_SERVICES) {
                if (bluetoothGatt == null) {
                    Log.e(LOG_TAG, "doDeestablishGATT unexpected GATT is null! for: " + getName());
                }
            } else {
                // While CONNECTING no GATT is expected yet, so the pending request is cancelled at
                // the manager instead.
                connectionManager.cancelEstablish(this);
                if (bluetoothGatt != null) {
                    Log.e(LOG_TAG, "doDeestablishGATT unexpected connecting GATT is NOT null! for: " + getName());
                }
            }

            if (bluetoothGatt != null) {
                // Only a GATT known to be connected gets a real disconnect. Otherwise it is closed
                // and the status reset at once, with a normal outcome.
                if (Boolean.TRUE.equals(knownGattsAndConnected.get(bluetoothGatt))) {
                    tryDisconnectCurrentGATT(bluetoothGatt);
                    return true;
                } else {
                    afterDisconnectOrConnectionFailure(false, false);
                }
            } else {
                afterDisconnectOrConnectionFailure(false, false);
            }
        }
        return false;

    }

    /**
     * Leaves the map and the status unchanged. The DISCONNECTED event that follows records the new
     * state and leads to the close.
     */
    protected void tryDisconnectGATT(BluetoothGatt gatt) {
        gatt.disconnect();
        afterConnectingOrDisconnecting();
    }

    /**
     * A closed GATT's map entry is dropped here. A later event for it would add the entry again
     * through the put calls in the state handlers.
     */
    protected void tryCloseGATT(BluetoothGatt gatt) {
        gatt.close();
        knownGattsAndConnected.remove(gatt);
        afterConnectingOrDisconnecting();
    }

    /**
     * The status goes to DISCONNECTING first, so the DISCONNECTED success event is treated as
     * expected instead of as an unknown outcome. The queue is cleared before the disconnect so
     * that no job writes to a closing link.
     */
    protected void tryDisconnectCurrentGATT(BluetoothGatt gatt) {
        setConnectionStatus(BLEDeviceConnectionStatus.DISCONNECTING, false);
        clearConnectionDependencies();
        tryDisconnectGATT(gatt);
    }


    /**
     * Every assignment, including null, counts as a connection change for getEstablishingDelay.
     */
    @Override
    protected void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        super.setBluetoothGatt(bluetoothGatt);
        afterConnectingOrDisconnecting();


    }

    /**
     * Example: with waitBetweenConnectsMS at 1000 and the last change 300 ms ago, the delay is
     * 1000 - 300 = 700. After 1500 ms it is max(-500, 0) = 0.
     */
    @Override
    public long getEstablishingDelay() {
        if (waitBetweenConnectsMS > 0 && lastConnectionModTime > 0) {
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastConnectionModTime;
            long realDelay = waitBetweenConnectsMS - elapsedTime;
            return Math.max(realDelay, 0);
        }
        return 0;
    }

    @Override
    public void afterConnectingOrDisconnecting() {
        lastConnectionModTime = System.currentTimeMillis();
    }

    /**
     * A failed or timed-out establishment always ends in UNKNOWN, with keepConnected cleared.
     */
    @Override
    protected void afterBluetoothGattEstablishFailed(boolean timeoutNoResult) {
        afterDisconnectOrConnectionFailure(true, timeoutNoResult);
    }

    /**
     * Records the raw state for any GATT first, so rejected and stale GATTs can still be cleaned
     * up. Only events from the current GATT then drive the status machine.
     */
    protected void onGATTConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothGatt.STATE_CONNECTED)
            knownGattsAndConnected.put(gatt, true);
        else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            knownGattsAndConnected.put(gatt, false);

        BluetoothGatt bluetoothGatt = getBluetoothGatt();
        if (gatt != bluetoothGatt) {
            if (gatt != null) {
                onGATTSuppressedConnectionStateChange(gatt, status, newState);
            } else {
                Log.w(LOG_TAG, "onConnectionStateChange unexpected state: " + getName());
            }
            return;
        }
        // Reached only when both the event's GATT and the current one are null, because every
        // other mismatch has already returned above.
        if (bluetoothGatt == null) {
            Log.e(LOG_TAG, "onConnectionStateChange GATT not set " + status + " " + newState + " " + getName());
            return;
        }
        // Connected with success while CONNECTING moves on to service discovery. Connected in any
        // other status, or with a failure status, means the link is unwanted or broken, so it is
        // disconnected.
        if (newState == BluetoothGatt.STATE_CONNECTED) { // here doing work after connection
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (getConnectionStatus() == BLEDeviceConnectionStatus.CONNECTING) {
                    Log.i(LOG_TAG, "onConnectionStateChange connected for: " + getName());
                    // discoverServices returns false when discovery cannot start. The link is then
                    // given up at once, with keepConnected cleared.
                    if (bluetoothGatt.discoverServices()) {
                        setConnectionStatus(BLEDeviceConnectionStatus.DISCOVERING_SERVICES, false);
                        afterServiceDiscoveryStarted();
                    } else {
                        Log.e(LOG_TAG, "onConnectionStateChange could not start discover services for: " + getName());
                        if (isKeepConnected())
                            setKeepConnected(false);
                        doTryDeestablishGATT(false);
                    }
                } else {
                    Log.e(LOG_TAG, "onConnectionStateChange unexpected connected success state for: " + getName());
                    tryDisconnectCurrentGATT(bluetoothGatt);
                }
            } else {
                // A failure status while DISCONNECTING means the earlier disconnect did not take
                // effect. It is issued again without changing the status.
                if (getConnectionStatus() == BLEDeviceConnectionStatus.DISCONNECTING) {
                    Log.e(LOG_TAG, "onConnectionStateChange disconnect failed - retrying for: " + getName());
                    tryDisconnectGATT(bluetoothGatt);
                } else {
                    Log.e(LOG_TAG, "onConnectionStateChange unexpected connected in failure state for: " + getName());
                    tryDisconnectCurrentGATT(bluetoothGatt);
                }
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) { // here doing work after disconnection
            // A clean disconnect counts as normal only if this side asked for it by entering
            // DISCONNECTING. Otherwise the link was dropped elsewhere and the status becomes
            // UNKNOWN.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (getConnectionStatus() == BLEDeviceConnectionStatus.DISCONNECTING) {
                    Log.i(LOG_TAG, "onConnectionStateChange disconnected for: " + getName());
                    afterDisconnectOrConnectionFailure(false, false);
                } else {
                    Log.i(LOG_TAG, "onConnectionStateChange unexpected state disconnect for: " + getName());
                    afterDisconnectOrConnectionFailure(true, false);
                }
            } else { // automatically retry when status is connecting
                // Example with connectRetryLimit at 2: the first two failed connects retry, and
                // connectRetryNo becomes 1, then 2. The third failure finds 2 < 2 false and ends
                // in UNKNOWN. Failures outside CONNECTING never retry.
                boolean autoRetry = getConnectionStatus() == BLEDeviceConnectionStatus.CONNECTING && connectRetryNo < connectRetryLimit;
                if (autoRetry) {
                    connectRetryNo++;
                    Log.e(LOG_TAG, "onConnectionStateChange connect failed - retrying for: " + getName() + "; retry nr: " + Integer.toString(connectRetryNo));
                    // The failed GATT is closed and unset before the new request, so
                    // setEstablishingBluetoothGatt will accept the next one. The status stays
                    // CONNECTING across the retry.
                    clearConnectionDependencies();
                    tryCloseGATT(bluetoothGatt);
                    setBluetoothGatt(null);
                    boolean requestSuccess = connectionManager.requestEstablish(this, getBtAddress());
                    if (!requestSuccess)
                        Log.e(LOG_TAG, "doEstablishGATT GATT Connection request already in progress! for: " + getName());
                } else {
                    if (getConnectionStatus() == BLEDeviceConnectionStatus.CONNECTING)
                        Log.e(LOG_TAG, "onConnectionStateChange connecting failed for: " + getName());
                    else
                        Log.e(LOG_TAG, "onConnectionStateChange forced disconnect for: " + getName());
                    afterDisconnectOrConnectionFailure(true, false);
                }
            }
        } else {
            Log.i(LOG_TAG, "onConnectionStateChange unhandled connection state " + getName());
        }
    }

    /**
     * Drives a non-current GATT toward closed. Any connected report, successful or not, triggers a
     * disconnect, and a disconnected report closes the GATT and drops its map entry.
     */
    protected void onGATTSuppressedConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothGatt.STATE_CONNECTED)
            knownGattsAndConnected.put(gatt, true);
        else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            knownGattsAndConnected.put(gatt, false);

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(LOG_TAG, "onConnectionStateChange suppressed connected, attempting to disconnect for: " + getName());
                tryDisconnectGATT(gatt);
            } else {
                Log.e(LOG_TAG, "onConnectionStateChange suppressed disconnect failed - retrying for: " + getName());
                tryDisconnectGATT(gatt);
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Log.i(LOG_TAG, "onConnectionStateChange suppressed disconnected, attempting to close for: " + getName());
            tryCloseGATT(gatt);
        } else {
            Log.i(LOG_TAG, "onConnectionStateChange suppressed, ignoring for: " + getName());
        }
    }

    /**
     * Ignored unless the event comes from the current GATT and the status is DISCOVERING_SERVICES.
     * Discovery results that arrive after a teardown therefore have no effect.
     */
    protected void onGATTServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGatt bluetoothGatt = getBluetoothGatt();
        if (bluetoothGatt == null) {
            Log.e(LOG_TAG, "onServicesDiscovered GATT not set " + getName());
            return;
        }
        if (gatt != bluetoothGatt) {
            Log.e(LOG_TAG, "onServicesDiscovered GATT mismatch " + getName());
            return;
        }
        if (getConnectionStatus() == BLEDeviceConnectionStatus.DISCOVERING_SERVICES) {
            AdaxBLECharacteristics characteristics = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                AdaxBLECharacteristics tmpChar = new AdaxBLECharacteristics();
                // Each supported service that is present fills the holder. Absent services are
                // skipped, and isMissingOrIncompleteRequiredCharacteristics then decides whether
                // the device is usable.
                for (UUID service : AdaxBLECharacteristics.ALL_SUPPORTED_SERVICES) {
                    BluetoothGattService gattService = bluetoothGatt.getService(service);
                    if (gattService != null)
                        tmpChar = fillDeviceCharacteristics(gattService, tmpChar);
                }

                if (!tmpChar.isMissingOrIncompleteRequiredCharacteristics()) {
                    Log.i(LOG_TAG, "onServicesDiscovered supported heater " + getName());
                    characteristics = tmpChar;
                } else {
                    Log.i(LOG_TAG, "onServicesDiscovered broken characteristics " + getName());
                }
            } else {
                Log.e(LOG_TAG, "onServicesDiscovered received: " + status + " for: " + getName());
            }

            if (characteristics != null) {
                onConnectedWithSupported(characteristics);
                // From here a normal teardown returns to CAN_CONNECT even if the attempt began
                // from UNKNOWN.
                connectingToUnknownStatus = false;
            } else {
                if (isKeepConnected())
                    setKeepConnected(false);
                doTryDeestablishGATT(false);
            }
        } else {
            Log.i(LOG_TAG, "onServicesDiscovered ignoring for: " + getName());
        }
    }

    /**
     * Looks up the command characteristic in the config or the control service. Other service
     * UUIDs leave the holder unchanged, and the same holder is returned for chaining.
     */
    private static AdaxBLECharacteristics fillDeviceCharacteristics(BluetoothGattService service, AdaxBLECharacteristics tmpChar) {
        boolean isConfig = service.getUuid().equals(AdaxBLECharacteristics.UUID_CONFIG_SERVICE);
        boolean isControl = service.getUuid().equals(AdaxBLECharacteristics.UUID_CONTROL_SERVICE);
        if (isConfig) {
            tmpChar.setCommand(service.getCharacteristic(AdaxBLECharacteristics.UUID_CHARACTERISTIC_COMMAND));
            return tmpChar;
        }
        if (isControl) {
            tmpChar.setCommand(service.getCharacteristic(AdaxBLECharacteristics.UUID_CHARACTERISTIC_COMMAND));
        }
        return tmpChar;
    }

    /**
     * Notifications from stale GATTs are dropped. Only the command characteristic's bytes reach
     * afterNotifiedCommand, as the copy taken when the event arrived.
     */
    protected void onGATTCharacteristicChanged(BluetoothGatt gatt, UUID charId, byte[] value) {
        if (gatt != getBluetoothGatt()) {
            Log.e(LOG_TAG, "onCharacteristicChanged GATT mismatch " + getName());
            return;
        }

        if (AdaxBLECharacteristics.UUID_CHARACTERISTIC_COMMAND.equals(charId)) {
            afterNotifiedCommand(value);
        }
    }

    /**
     * Only GATT_SUCCESS counts as success. Authentication failures are logged apart from other
     * errors, and the copied value is passed on in either case.
     */
    protected void onGATTCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        if (gatt != getBluetoothGatt()) {
            Log.e(LOG_TAG, "onCharacteristicRead GATT mismatch " + getName());
            return;
        }
        boolean success = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(LOG_TAG, "onGATTCharacteristicRead for: " + getName() + " " + AdaxBLECharacteristics.getName(characteristic.getUuid()));
            success = true;

        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            Log.e(LOG_TAG, "onGATTCharacteristicRead insufficient authentication for: " + getName() + " " + AdaxBLECharacteristics.getName(characteristic.getUuid()));
        } else {
            Log.e(LOG_TAG, "onGATTCharacteristicRead failed with status: " + status + " for: " + getName() + " " + AdaxBLECharacteristics.getName(characteristic.getUuid()));
        }
        tryClearResponsePendingCharacteristicRead(characteristic, success, value);
    }

    /**
     * A stale GATT's write result is dropped here. For the current GATT, anything other than
     * GATT_SUCCESS is reported as a failed write.
     */
    protected void onGATTCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt != getBluetoothGatt()) {
            Log.e(LOG_TAG, "onCharacteristicWrite GATT mismatch " + getName());
            return;
        }
        boolean success = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            success = true;

        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            Log.e(LOG_TAG, "onGATTCharacteristicWrite insufficient authentification for: " + getName() + " " + AdaxBLECharacteristics.getName(characteristic.getUuid()));
        } else {
            Log.e(LOG_TAG, "onGATTCharacteristicWrite failed with status: " + status + " for: " + getName() + " " + AdaxBLECharacteristics.getName(characteristic.getUuid()));
        }
        tryClearResponsePendingCharacteristicWrite(characteristic, success);

    }

    /**
     * Descriptor writes follow the same rule. The descriptor UUID is named with the characteristic
     * name lookup for logging.
     */
    protected void onGATTDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt != getBluetoothGatt()) {
            Log.e(LOG_TAG, "onGATTDescriptorWrite GATT mismatch" + getName());
            return;
        }
        boolean success = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(LOG_TAG, "onGATTDescriptorWrite for: " + getName() + " " + AdaxBLECharacteristics.getName(descriptor.getUuid()));
            success = true;

        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            Log.e(LOG_TAG, "onGATTDescriptorWrite insufficient authentification for: " + getName() + " " + AdaxBLECharacteristics.getName(descriptor.getUuid()));
        } else {
            Log.e(LOG_TAG, "onGATTDescriptorWrite failed with status: " + status + " for: " + getName() + " " + AdaxBLECharacteristics.getName(descriptor.getUuid()));
        }
        tryClearResponsePendingDescriptorWrite(descriptor, success);

    }

    /**
     * The characteristics are stored, priority and MTU are tuned, and the notification enable on
     * the command characteristic is queued. Only then is the status set to CONNECTED and
     * processing started, so the enable job is in the queue before processing begins.
     */
    private void onConnectedWithSupported(AdaxBLECharacteristics characteristics) {
        if (characteristics != null) {
            connectedCharacteristics = characteristics;

            BluetoothGatt bluetoothGatt = getBluetoothGatt();
            if (bluetoothGatt != null) {
                doTrySetRequestConnectionPriority(bluetoothGatt, connectingHighPriority);
                doTrySetLargeMtu(bluetoothGatt);
            }

            BluetoothGattCharacteristic command = connectedCharacteristics.getCommand();

            // A failed enable tears the link down through onConnectionSetupFailed. When command
            // confirmations are on, the job is confirmed as finished whether it succeeded or not.
            boolean requestSuccess = enqueueCharacteristicSetNotificationState(generateNextRequestId(), command, (success, timedOut, response) -> {
                if (!success) {
                    onConnectionSetupFailed();
                }
                if (isWaitForCommandConfirms())
                    confirmJobFinished();
            }, true, false, false);

            if (!requestSuccess)
                Log.e(LOG_TAG, "onConnectedWithSupported failed setting up command notification! for: " + getName());

            // Set even if queueing the enable failed. Only a reported failure of the enable leads
            // to teardown.
            setConnectionStatus(BLEDeviceConnectionStatus.CONNECTED, false);
            startCommandProcessing();
        } else {
            Log.e(LOG_TAG, "Connection is not established! for: " + getName());
        }
    }

    /**
     * Acts only in CONNECTING or CONNECTED. In any other status, a teardown is already under way
     * or done.
     */
    protected void onConnectionSetupFailed() {
        BLEDeviceConnectionStatus status = getConnectionStatus();
        if (status == BLEDeviceConnectionStatus.CONNECTING || status == BLEDeviceConnectionStatus.CONNECTED) {
            Log.e(LOG_TAG, "onConnectionSetupFailed for: " + getName());
            if (isKeepConnected())
                setKeepConnected(false);
            doTryDeestablishGATT(false);
        }
    }

    /**
     * Shared teardown: the queue and characteristics are cleared and the current GATT is closed
     * and unset before the status is chosen. With unknownStatus set, the status becomes UNKNOWN
     * with the disconnected flag and keepConnected is cleared. Otherwise it returns to
     * CAN_CONNECT, or to UNKNOWN if the attempt started from UNKNOWN and never found a supported
     * device.
     */
    private void afterDisconnectOrConnectionFailure(boolean unknownStatus, boolean timeout) {
        clearConnectionDependencies();

        BluetoothGatt bluetoothGatt = getBluetoothGatt();
        if (bluetoothGatt != null) {
            tryCloseGATT(bluetoothGatt);
            setBluetoothGatt(null);
        }

        if (unknownStatus) {
            if (isKeepConnected())
                setKeepConnected(false);
            BLEDeviceConnectionStatus status = getConnectionStatus();
            if (timeout)
                Log.i(LOG_TAG, "afterDisconnectOrConnectionFailure timed out for: " + getName());
            else if (status == BLEDeviceConnectionStatus.CONNECTING)
                Log.i(LOG_TAG, "afterDisconnectOrConnectionFailure while connecting for: " + getName());
            else if (status == BLEDeviceConnectionStatus.DISCONNECTING)
                Log.i(LOG_TAG, "afterDisconnectOrConnectionFailure while disconnecting for: " + getName());
            else
                Log.i(LOG_TAG, "afterDisconnectOrConnectionFailure unexpected state for: " + getName());
            setConnectionStatus(BLEDeviceConnectionStatus.UNKNOWN, true);
        } else {
            setConnectionStatus(connectingToUnknownStatus ? BLEDeviceConnectionStatus.UNKNOWN : BLEDeviceConnectionStatus.CAN_CONNECT, false);
        }
    }


    public void setKeepConnected(boolean doKeepConnected) {
        keepConnected = doKeepConnected;
    }

    public boolean isKeepConnected() {
        return keepConnected;
    }

    /**
     * A command in progress counts as pending even when the queue itself is empty.
     */
    public boolean isWithPendingCommands() {
        return !isJobQueueEmpty() || isCommandInProgress();
    }

    /**
     * Runs from afterQueueEmpty. Because requireEmpty is passed, the queue is checked again when
     * this runs, so a job queued between the post and the run keeps the link up.
     */
    protected void maybeDisconnect() {
        if (!keepConnected)
            doTryDeestablishGATT(true);
    }

    /**
     * With a handler, the disconnect check is posted and runs only after the current call has
     * returned.
     */
    @Override
    protected void afterQueueEmpty() {
        Handler handler = getUiHandler();
        if (handler != null)
            handler.post(() -> maybeDisconnect());
        else
            maybeDisconnect();
    }

    /**
     * Returns false for a missing characteristic, empty data, or more than 90 packets (1530
     * bytes). The packet count is a ceiling division: 40 bytes gives 40 / 17 = 2, and 2 * 17 = 34
     * < 40, so 3 packets carry 17, 17 and 6 bytes.
     */
    private boolean doEnqueueWriteConfigCommandBytes(BluetoothGattCharacteristic characteristic, byte[] data, ICommandCallback callback) {
        if (characteristic == null) {
            Log.e(LOG_TAG, "doEnqueueWriteConfigCommandBytes: characteristic is missing!");
            return false;
        }
        int dataSize = data != null ? data.length : 0;
        if (dataSize == 0) {
            Log.e(LOG_TAG, "doEnqueueWriteConfigCommandBytes: invalid args");
            return false;
        }
        int packetCount = 0;
        if (dataSize > 90 * SENT_PACKET_DATA_CONFIG_MAX_LENGTH) {
            Log.e(LOG_TAG, "doEnqueueWriteConfigCommandBytes: invalid args, too long");
            return false;
        } else {
            packetCount = dataSize / SENT_PACKET_DATA_CONFIG_MAX_LENGTH;
            if (packetCount * SENT_PACKET_DATA_CONFIG_MAX_LENGTH < dataSize)
                packetCount++;

        }
        IRunnableWithBoolean finalCallback = null;

        if (callback != null) {
            // One callback is shared by all packets of a message. It counts each packet's result
            // and reports to the caller once, with true only if no packet failed. For every packet
            // but the last it confirms the job when confirmations are on; after the last it calls
            // the caller and returns without confirming.
            finalCallback = new IRunnableWithBoolean() {
                private int packetCount;
                private boolean isSomeFailed;
                private int processedPackets;

                IRunnableWithBoolean init(int count) {
                    packetCount = count;
                    return this;
                }

                @Override
                public void run(boolean success) {
                    if (!success)
                        isSomeFailed = true;

                    processedPackets++;

                    if (processedPackets == packetCount) {
                        callback.run(!isSomeFailed);
                        return;
                    }

                    if (isWaitForCommandConfirms())
                        confirmJobFinished();
                }
            }.init(packetCount);
        }
        int byteOffset = 0;
        for (int i = 0; i < packetCount; i++) {
            boolean isLast = i == packetCount - 1;
            // The last packet takes the remainder. Every packet is sent at the full 19 bytes, so
            // the unused tail of the last one stays zero.
            int packetDataSize = isLast ? dataSize - byteOffset : SENT_PACKET_DATA_CONFIG_MAX_LENGTH;

            // header: packet index, last-packet flag
            byte[] sendBytes = new byte[2 + SENT_PACKET_DATA_CONFIG_MAX_LENGTH];
            byte packetDataOffset = 0;
            sendBytes[packetDataOffset++] = (byte) (i);
            // putBoolean writes the last-packet flag into byte 1, so the payload starts at byte 2.
            ByteConversionUtils.putBoolean(isLast, sendBytes, packetDataOffset++);

            for (int j = 0; j < packetDataSize; j++)
                sendBytes[packetDataOffset + j] = data[byteOffset + j];

            // On a failed enqueue the method returns false at once and queues no further packets.
            // Packets already queued are not withdrawn here.
            boolean requestSuccess = enqueueWriteCharacteristicWrite(characteristic, sendBytes, finalCallback);
            if (!requestSuccess) {
                Log.e(LOG_TAG, "doEnqueueWriteConfigCommandBytes: failed queuing packet");
                return false;
            }
            // Advances by a full packet even after the last one; the loop stops by count, so the
            // overshoot is never used.
            byteOffset += SENT_PACKET_DATA_CONFIG_MAX_LENGTH;
        }
        return true;
    }

    /**
     * Same scheme with a one-byte header and 19 payload bytes, limited to 126 packets (2394
     * bytes). Indices stay below 126, so they fit in the low seven bits and never collide with the
     * 0x80 flag. Example: 20 bytes become packet 0x00 with 19 bytes and packet 0x81 with 1 byte
     * plus zero padding.
     */
    private boolean doEnqueueWriteControlCommandBytes(BluetoothGattCharacteristic characteristic, byte[] data, ICommandCallback callback) {
        if (characteristic == null) {
            Log.e(LOG_TAG, "doEnqueueWriteControlCommandBytes: characteristic is missing!");
            return false;
        }
        int dataSize = data != null ? data.length : 0;
        if (dataSize == 0) {
            Log.e(LOG_TAG, "doEnqueueWriteControlCommandBytes: invalid args");
            return false;
        }
        int packetCount = 0;
        if (dataSize > 126 * SENT_PACKET_DATA_CONTROL_MAX_LENGTH) {
            Log.e(LOG_TAG, "doEnqueueWriteControlCommandBytes: invalid args, too long");
            return false;
        } else {
            packetCount = dataSize / SENT_PACKET_DATA_CONTROL_MAX_LENGTH;
            if (packetCount * SENT_PACKET_DATA_CONTROL_MAX_LENGTH < dataSize)
                packetCount++;

        }
        IRunnableWithBoolean finalCallback = null;
        if (callback != null) {
            // Same per-message aggregation as for config writes: a single report to the caller
            // after the last packet.
            finalCallback = new IRunnableWithBoolean() {
                private int packetCount;
                private boolean isSomeFailed;
                private int processedPackets;

                IRunnableWithBoolean init(int count) {
                    packetCount = count;
                    return this;
                }

                @Override
                public void run(boolean success) {
                    if (!success)
                        isSomeFailed = true;

                    processedPackets++;

                    if (processedPackets == packetCount) {
                        callback.run(!isSomeFailed);
                        return;
                    }

                    if (isWaitForCommandConfirms())
                        confirmJobFinished();
                }
            }.init(packetCount);
        }

        int byteOffset = 0;
        for (int i = 0; i < packetCount; i++) {
            boolean isLast = i == packetCount - 1;
            int packetDataSize = isLast ? dataSize - byteOffset : SENT_PACKET_DATA_CONTROL_MAX_LENGTH;
            // Always 20 bytes long. A short last packet is zero-padded after its payload.
            byte[] sendBytes = new byte[1 + SENT_PACKET_DATA_CONTROL_MAX_LENGTH];
            byte packetDataOffset = 0;
            // header: packet index with the high bit marking the last packet
            sendBytes[packetDataOffset++] = (byte) ((isLast ? 0x80 : 0x00) + i);

            for (int j = 0; j < packetDataSize; j++)
                sendBytes[packetDataOffset + j] = data[byteOffset + j];

            boolean requestSuccess = enqueueWriteCharacteristicWrite(characteristic, sendBytes, finalCallback);
            if (!requestSuccess) {
                Log.e(LOG_TAG, "doEnqueueWriteControlCommandBytes: failed queuing packet");
                return false;
            }
            byteOffset += SENT_PACKET_DATA_CONTROL_MAX_LENGTH;
        }
        return true;
    }

    /**
     * Both send methods need the command characteristic from a supported connection. Without it
     * they fail at once and queue nothing. The config and control variants differ only in packet
     * framing.
     */
    public boolean doSendConfigCommandMessage(byte[] messageData, ICommandCallback callback) {
        BluetoothGattCharacteristic command = connectedCharacteristics != null ? connectedCharacteristics.getCommand() : null;
        if (command != null) {
            return doEnqueueWriteConfigCommandBytes(command, messageData, callback);
        } else {
            Log.e(LOG_TAG, "doSendConfigCommandMessage: characteristic is missing!");
            return false;
        }
    }

    public boolean doSendControlCommandMessage(byte[] messageData, ICommandCallback callback) {
        BluetoothGattCharacteristic command = connectedCharacteristics != null ? connectedCharacteristics.getCommand() : null;
        if (command != null) {
            return doEnqueueWriteControlCommandBytes(command, messageData, callback);
        } else {
            Log.e(LOG_TAG, "doSendControlCommandMessage: characteristic is missing!");
            return false;
        }
    }

    /**
     * Queues a single read of the command characteristic. It returns true once the read is queued,
     * and the bytes arrive later through callback.
     */
    public boolean doReadControlCommand(IRunnableWithBytes callback) {
        BluetoothGattCharacteristic command = connectedCharacteristics != null ? connectedCharacteristics.getCommand() : null;
        if (command != null) {
            boolean requestSuccess = enqueueCharacteristicRead(command, callback);
            if (!requestSuccess) {
                Log.e(LOG_TAG, "doReadControlCommand: failed queuing read");
                return false;
            }
            return true;
        } else {
            Log.e(LOG_TAG, "doReadControlCommand: characteristic is missing!");
            return false;
        }
    }

    /**
     * receivedAllACKs is true only when every packet of the message reported success.
     */
    public interface ICommandCallback {
        void run(boolean receivedAllACKs);
    }

    /**
     * Used on teardown paths and before a retry. The queue is stopped before the characteristics
     * are dropped, so no queued job runs against a GATT that is about to be disconnected or
     * closed.
     */
    private void clearConnectionDependencies() {
        stopCommandProcessingAndClearQueue();

        connectedCharacteristics = null;
    }

    /**
     * Status storage lives in the subclass. The boolean passed to setConnectionStatus is true only
     * from the unknown-outcome teardown in afterDisconnectOrConnectionFailure.
     */
    protected abstract BLEDeviceConnectionStatus getConnectionStatus();

    protected abstract void setConnectionStatus(BLEDeviceConnectionStatus status, boolean disconnected);

    /**
     * Hook run right after the status becomes DISCOVERING_SERVICES; the default does nothing.
     */
    protected void afterServiceDiscoveryStarted() {
    }

    /**
     * Receives a copy of each command-characteristic notification from the current GATT.
     */
    protected abstract void afterNotifiedCommand(byte[] messageData);

    protected abstract void afterReadCommand(byte[] messageData);

    /**
     * Walks the length-type-value fields of an advertisement record and keeps the payloads of
     * manufacturer-data fields. Returns null when none is found. Example: for the record [3, T, a,
     * b, 0], the length is 3, the type T is read at index 1, the data is [a, b], and i moves to 4,
     * where a zero length ends the walk.
     */
    private static Pair<byte[], byte[]> getManufacturerData(byte[] scanRecord) {
        byte[] manufacturerData1 = null;
        byte[] manufacturerData2 = null;
        for (int i = 0; i < scanRecord.length - 1; ) {
            int fieldLength = scanRecord[i++] & 0xff;
            // Stops at a zero-length field, or at a field that would run past the record, so the
            // copies below never read out of bounds.
            if (fieldLength == 0 || i + fieldLength > scanRecord.length)
                break; // end of significant data or truncated field
            int fieldType = scanRecord[i++];
            if (fieldType == ADV_SECTION_MANUFACTURER_DATA_ID) { // manufacturer data
                int manufacturerDataLength = fieldLength - 1;
                if (manufacturerData1 == null) {
                    manufacturerData1 = new byte[manufacturerDataLength];
                    for (int j = 0; j < manufacturerData1.length; j++)
                        manufacturerData1[j] = scanRecord[i + j];
                } else {
                    manufacturerData2 = new byte[manufacturerDataLength];
                    for (int j = 0; j < manufacturerData2.length; j++)
                        manufacturerData2[j] = scanRecord[i + j];
                }
            }
            // The type byte has already been consumed, so only the remaining fieldLength - 1 data
            // bytes are skipped.
            i += fieldLength - 1;
        }
        if (manufacturerData1 != null)
            return new Pair<>(manufacturerData1, manufacturerData2);
        else
            return null;
    }

    /**
     * Detects a leading 0xff 0xff pair. Both parsers skip these two bytes when they are present.
     */
    private static boolean isWithManufacturerBytes(byte[] manufacturerData) {
        return manufacturerData != null && manufacturerData.length >= 2 && manufacturerData[0] == (byte) 0xff && manufacturerData[1] == (byte) 0xff;
    }

    /**
     * Reads only the first manufacturer field, and returns null when it is missing or has fewer
     * than 10 bytes after the optional prefix. After the prefix: byte 0 is the device type, 1 the
     * flags, 2 to 9 the id, and 10 to 13 the firmware when there are at least 14 bytes. Bytes 14
     * and 15 are the hardware major and minor, or null if absent. Bytes 16 to 21 hold a
     * preregistration id.
     */
    public static AdaxBLEAdvertisementDataConfig tryParseAdaxBLEAdvertisementDataConfig(byte[] scanRecord) {
        AdaxBLEAdvertisementDataConfig out = null;
        Pair<byte[], byte[]> manufacturerData = getManufacturerData(scanRecord);
        byte[] manufacturerData1 = manufacturerData != null ? manufacturerData.first : null;
        boolean hasManufacturerAdax = isWithManufacturerBytes(manufacturerData1);

        int manufacturerDataOffset = hasManufacturerAdax ? 2 : 0;

        // Example: a 12-byte field with the prefix gives offset 2 and exactly 10 bytes after it.
        // That is enough for the type, flags and id, but not for the firmware or hardware fields.
        if (manufacturerData1 != null && manufacturerData1.length >= 10 + manufacturerDataOffset) {
            int dataOffset = 0;
            DeviceType deviceType = DeviceType.getType((long) manufacturerData1[manufacturerDataOffset + dataOffset++]);
            byte flags = manufacturerData1[manufacturerDataOffset + dataOffset++];
            long id = ByteConversionUtils.parseUInt64(manufacturerData1[manufacturerDataOffset + dataOffset++], manufacturerData1[manufacturerDataOffset + dataOffset++], manufacturerData1[manufacturerDataOffset + dataOffset++], manufacturerData1[manufacturerDataOffset + dataOffset++], manufacturerData1[manufacturerDataOffset + dataOffset++], manufacturerData1[manufacturerDataOffset + dataOffset++], manufacturerData1[manufacturerDataOffset + dataOffset++], manufacturerData1[manufacturerDataOffset + dataOffset++]);

            out = new AdaxBLEAdvertisementDataConfig();
            out.setMacId(id);
            out.setDeviceType(deviceType);
            out.setRegistered((flags & (byte) 0x01) != 0);
            out.setManagedExternally((flags & (byte) 0x02) != 0);
            out.setPreregistered((flags & (byte) 0x04) != 0);

            if (manufacturerData1.length >= 14 + manufacturerDataOffset) {
                // dataOffset is 10 after the id reads, so the four firmware bytes are indices 10
                // to 13 after the prefix, passed highest index first. The result is narrowed to
                // int.
                long fwVersion = ByteConversionUtils.parseUInt32ToLong(manufacturerData1[manufacturerDataOffset + 13], manufacturerData1[manufacturerDataOffset + 12], manufacturerData1[manufacturerDataOffset + 11], manufacturerData1[manufacturerDataOffset + dataOffset++]);
                out.setFwVersion((int) (fwVersion));
            }

            // The byte is sign-extended by the cast, so values 0x80 and above come out negative.
            out.setHwVersionMajor(manufacturerData1.length > 14 + manufacturerDataOffset ? (int) manufacturerData1[14 + manufacturerDataOffset] : null);
            out.setHwVersionMinor(manufacturerData1.length > 15 + manufacturerDataOffset ? (int) manufacturerData1[15 + manufacturerDataOffset] : null);

            if (manufacturerData1.length > 21 + manufacturerDataOffset) {
                // Six bytes, indices 16 to 21 after the prefix, passed highest index first with
                // two zero bytes added. A result of zero leaves preregId unset.
                long preregisteredId = ByteConversionUtils.parseUInt64(manufacturerData1[21 + manufacturerDataOffset], manufacturerData1[20 + manufacturerDataOffset], manufacturerData1[19 + manufacturerDataOffset], manufacturerData1[18 + manufacturerDataOffset], manufacturerData1[17 + manufacturerDataOffset], manufacturerData1[16 + manufacturerDataOffset], (byte) 0, (byte) 0);
                if (preregisteredId > 0) {
                    out.setPreregId(preregisteredId);
                }
            }
        }
        return out;
    }

    /**
     * Needs two manufacturer fields. Each is stripped of its own prefix, the two are joined, and
     * at least 28 combined bytes are required. The first 6 combined bytes, read highest index
     * first, form macId; everything from byte 6 on is kept as raw control bytes.
     */
    public static AdaxBLEAdvertisementDataControl tryParseAdaxBLEAdvertisementDataControl(byte[] scanRecord) {
        AdaxBLEAdvertisementDataControl out = null;
        Pair<byte[], byte[]> manufacturerData = getManufacturerData(scanRecord);
        byte[] manufacturerData1 = manufacturerData != null ? manufacturerData.first : null;
        byte[] manufacturerData2 = manufacturerData != null ? manufacturerData.second : null;
        boolean hasManufacturerAdax1 = isWithManufacturerBytes(manufacturerData1);
        boolean hasManufacturerAdax2 = isWithManufacturerBytes(manufacturerData2);

        int manufacturerDataOffset1 = hasManufacturerAdax1 ? 2 : 0;
        int manufacturerDataOffset2 = hasManufacturerAdax2 ? 2 : 0;

        if (manufacturerData1 == null || manufacturerData1.length < manufacturerDataOffset1 || manufacturerData2 == null || manufacturerData2.length <= manufacturerDataOffset2)
            return out; // both must be present

        // Example: a 16-byte and a 14-byte field, both prefixed, join to 14 + 12 = 26 bytes. That
        // is below 28, so null is returned.
        int combinedSize = (manufacturerData1.length - manufacturerDataOffset1) + (manufacturerData2.length - manufacturerDataOffset2);
        byte[] combinedData = new byte[combinedSize];

        int combinedOffset = 0;
        for (int i = 0; i < manufacturerData1.length - manufacturerDataOffset1; i++)
            combinedData[combinedOffset++] = manufacturerData1[i + manufacturerDataOffset1];
        for (int i = 0; i < manufacturerData2.length - manufacturerDataOffset2; i++)
            combinedData[combinedOffset++] = manufacturerData2[i + manufacturerDataOffset2];

        if (combinedData.length >= 28) {
            long macId = ByteConversionUtils.parseUInt64(combinedData[5], combinedData[4], combinedData[3], combinedData[2], combinedData[1], combinedData[0], (byte) 0, (byte) 0);
            byte[] controlByteData = Arrays.copyOfRange(combinedData, 6, combinedData.length);
            out = new AdaxBLEAdvertisementDataControl(macId, controlByteData);
        }
        return out;
    }

    /**
     * Returns null when data has fewer than 22 bytes, the key is null, or the formatted key has
     * fewer than 122 ASCII bytes. Only the first 22 data bytes are used. Each one is XORed with
     * the key byte 100 positions further on, so decryptedData[0] = data[0] ^ keyData[100].
     */
    public static ControlBlobData tryParseControlBlobData(byte[] data, String privateKey) {
        ControlBlobData out = null;
        if (data != null && data.length >= 22 && privateKey != null) {
            String formattedPrivateKey = AdaxHttpDeviceConnector.formatPrivateKeyForDevice(privateKey, new StringBuilder());
            byte[] keyData = formattedPrivateKey.getBytes(StandardCharsets.US_ASCII);
            if (keyData != null && keyData.length >= 100 + 22) { // must always be with full key
                byte[] decryptedData = new byte[22];
                for (int i = 0; i < decryptedData.length; i++)
                    decryptedData[i] = (byte) (data[i] ^ keyData[100 + i]);

                // multi-byte fields are read with the most significant byte at the highest index
                int fwVersion = (int) ByteConversionUtils.parseUInt32ToLong(decryptedData[2], decryptedData[1], decryptedData[0], (byte) 0);
                // Byte 3 holds the status bits, 4 and 5 the signed target, and 6 and 7 the signed
                // temperature. Bytes 8 to 15 are the schedule id, and 16 to 21 the six-byte edit
                // time.
                byte statusByte = decryptedData[3];
                boolean withTime = (statusByte & (byte) 0x01) != 0;
                boolean isAway = (statusByte & (byte) 0x02) != 0;
                boolean withOpenWindow = (statusByte & (byte) 0x04) != 0;
                int targetTemp = ByteConversionUtils.parseSInt16(decryptedData[5], decryptedData[4]);
                int temperature = ByteConversionUtils.parseSInt16(decryptedData[7], decryptedData[6]);
                long activeScheduleId = ByteConversionUtils.parseUInt64(decryptedData[15], decryptedData[14], decryptedData[13], decryptedData[12], decryptedData[11], decryptedData[10], decryptedData[9], decryptedData[8]);
                long settingEditTime = ByteConversionUtils.parseUInt64(decryptedData[21], decryptedData[20], decryptedData[19], decryptedData[18], decryptedData[17], decryptedData[16], (byte) 0, (byte) 0);

                out = new ControlBlobData();
                out.setFwVersion(fwVersion);
                out.setWithTime(withTime);
                out.setAway(isAway);
                out.setWindowOpen(withOpenWindow);
                out.setTarget(targetTemp);
                out.setTemperature(temperature);
                out.setActiveScheduleId(activeScheduleId);
                out.setSettingEditTime(settingEditTime);
            }
        }
        return out;
    }
}
