/*
 * Queues requests to open Bluetooth LE GATT connections and serves them one at a time on a private
 * thread, so that only one attempt is ever in progress. Callers add or cancel requests with
 * requestEstablish, requestEstablishWithReuse and cancelEstablish. The thread takes each request
 * in order, waits out the device's establishing delay, then calls connectGatt with a wrapping
 * callback. It blocks until the first connection event or a timeout posted on the UI handler, then
 * hands the gatt to the device or reports failure. The shared AggregateState, guarded by this
 * object's monitor, decides whether connection events are queued, passed on or diverted.
 */
package com.ralnerix.smarthome.heater.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Establishes GATT connections one at a time on a dedicated thread
 * - connection queue state: requests
 */
public class BLEGATTEstablishmentManager {
    @NonNull
    private static final String LOG_TAG = "BLEGATTEstablishmentManager";

    /**
     * Step in milliseconds for the establishing-delay sleep loop, which also bounds how long a
     * cancel waits to be noticed there.
     */
    private final static long DEFAULT_WAIT_MS = 10;

    /**
     * One queued connection request: either an address for a new connectGatt call or an existing
     * gatt to reconnect, never both, because each public constructor sets only one of them.
     */
    private static class Request {
        private BLEDevice device;
        private BluetoothGatt reusingGatt;
        private String address;
        private boolean isCancelled;

        private Request(BLEDevice device, String address, BluetoothGatt reusingGatt) {
            this.device = device;
            this.reusingGatt = reusingGatt;
            this.address = address;
        }

        public Request(BLEDevice device, String address) {
            this(device, address, null);
        }

        public Request(BLEDevice device, BluetoothGatt reusingGatt) {
            this(device, null, reusingGatt);
        }

        public BLEDevice getDevice() {
            return device;
        }

        public String getAddress() {
            return address;
        }

        public boolean isCancelled() {
            return isCancelled;
        }

        public void setCancelled(boolean cancelled) {
            isCancelled = cancelled;
        }

        public BluetoothGatt getReusingGatt() {
            return reusingGatt;
        }

        /**
         * Chooses the path in the connection loop: true sends the request to retryConnectGatt,
         * false to establishGatt with the address.
         */
        public boolean isReusingKnown() {
            return reusingGatt != null;
        }
    }

    /**
     * Returned to the device on success so it can drain connection events that were queued while
     * establishing. getEventsAndLockNew must be followed by unlockNewEvents, because connection
     * callbacks block until the lock is released.
     */
    public interface IConnectionEventGetter {
        List<ConnectionEvent> getEventsAndLockNew();

        void unlockNewEvents();
    }

    /**
     * Immutable copy of the arguments of one onConnectionStateChange call, kept so it can be
     * replayed later.
     */
    public static class ConnectionEvent {
        private final BluetoothGatt gatt;
        private final int status;
        private final int newState;

        public ConnectionEvent(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            this.status = status;
            this.newState = newState;
        }

        public BluetoothGatt getGatt() {
            return gatt;
        }

        public int getStatus() {
            return status;
        }

        public int getNewState() {
            return newState;
        }
    }

    /**
     * Progress of the single attempt in flight; fields are read and written under the manager's
     * monitor, apart from the reads made in the callback after it leaves the monitor.
     */
    private static class AggregateState {
        private BLEDevice device;

        /**
         * Set after the first connection event has been queued or delivered; it ends the wait in
         * establishGatt and marks the attempt as answered.
         */
        private boolean isHadConnectionEvent;

        /**
         * While true, connection events are stored in delayedEvents instead of being delivered; on
         * from setup until the device drains them or the attempt is closed.
         */
        private boolean isAccumulateConnectionEvents;

        /**
         * When accumulation is off, true sends events to the device's suppressed callback instead
         * of its normal one.
         */
        private boolean isSuppressConnectionEvents;

        /**
         * Set by the posted timeout only if the timeout was still scheduled; ends the wait without
         * any event.
         */
        private boolean isTimedNoConnectionEvent;

        /**
         * Events held while accumulating; drained by getEventsAndLockNew on success or replayed to
         * the suppressed callback on cancel.
         */
        private List<ConnectionEvent> delayedEvents;

        /**
         * Set by cancelEstablish and cleared again by addRequest for the same device; read once
         * the wait ends to decide the outcome.
         */
        private boolean isCancelled;

        /**
         * Runnable posted on the UI handler; non-null means a timeout is still pending, which
         * doConnectionTimeout checks before acting.
         */
        private Runnable timeoutRunnable;

        /**
         * True between getEventsAndLockNew and unlockNewEvents; connection callbacks wait while it
         * is set so no event overtakes the drained ones.
         */
        private boolean isNewConnectionEventsLocked;

        public AggregateState(BLEDevice device) {
            this.device = device;
            this.delayedEvents = new ArrayList<>();
        }

        public BLEDevice getDevice() {
            return device;
        }

        public boolean isHadConnectionEvent() {
            return isHadConnectionEvent;
        }

        public void setHadConnectionEvent(boolean hadConnectionEvent) {
            isHadConnectionEvent = hadConnectionEvent;
        }

        public boolean isAccumulateConnectionEvents() {
            return isAccumulateConnectionEvents;
        }

        public void setAccumulateConnectionEvents(boolean accumulateConnectionEvents) {
            isAccumulateConnectionEvents = accumulateConnectionEvents;
        }

        public boolean isSuppressConnectionEvents() {
            return isSuppressConnectionEvents;
        }

        public void setSuppressConnectionEvents(boolean suppressConnectionEvents) {
            isSuppressConnectionEvents = suppressConnectionEvents;
        }

        public boolean isTimedNoConnectionEvent() {
            return isTimedNoConnectionEvent;
        }

        public void setTimedNoConnectionEvent(boolean timedNoConnectionEvent) {
            isTimedNoConnectionEvent = timedNoConnectionEvent;
        }

        public List<ConnectionEvent> getDelayedEvents() {
            return delayedEvents;
        }

        public boolean isCancelled() {
            return isCancelled;
        }

        public void setCancelled(boolean cancelled) {
            isCancelled = cancelled;
        }

        public Runnable getTimeoutRunnable() {
            return timeoutRunnable;
        }

        public void setTimeoutRunnable(Runnable timeoutRunnable) {
            this.timeoutRunnable = timeoutRunnable;
        }

        public boolean isNewConnectionEventsLocked() {
            return isNewConnectionEventsLocked;
        }

        public void setNewConnectionEventsLocked(boolean newConnectionEventsLocked) {
            isNewConnectionEventsLocked = newConnectionEventsLocked;
        }
    }

    /**
     * Runs the connection timeout runnables, so timeouts fire on that handler's thread, not on the
     * connection thread.
     */
    @NonNull
    private Handler uiHandler;
    @Nullable
    private Context context;
    @Nullable
    private BluetoothAdapter btAdapter;

    /**
     * From initiating connectGatt() - to either success or failure
     */
    @Nullable volatile private AggregateState establishingAggregateState;
    /**
     * Zero or less disables the timeout, so a gatt from connectGatt then waits only for an event
     * or for the thread to stop.
     */
    private long connectionEstablishmentTimeoutMS;

    /**
     * FIFO queue guarded by the monitor; at most one uncancelled request per device is added by
     * addRequest.
     */
    @Nullable volatile private List<Request> requests;
    /**
     * Last request taken from the queue by the connection loop, so a cancel during its delay is seen.
     */
    @Nullable private Request delayingRequest;
    /**
     * Set to null when stopped, which makes isConnectionThreadRunning false and ends every wait
     * loop that checks it.
     */
    @Nullable volatile private Thread connectionThread;

    /**
     * One-way flag; once set, the public request and cancel methods refuse and return false.
     */
    private boolean isDestroyed;

    /**
     * The connection thread starts here, so requests can be queued as soon as construction
     * returns.
     */
    public BLEGATTEstablishmentManager(@Nullable final Context context,
                                       @Nullable final BluetoothAdapter btAdapter,
                                       @NonNull final Handler uiHandler,
                                       final long connectionEstablishmentTimeoutMS) {
        this.context = context;
        this.btAdapter = btAdapter;
        this.uiHandler = uiHandler;
        this.connectionEstablishmentTimeoutMS = connectionEstablishmentTimeoutMS;
        this.requests = new ArrayList<>();

        startConnectionThread();
    }

    /**
     * Start thread
     */
    private void startConnectionThread() {
        synchronized (this) {
            connectionThread = new Thread(this::doThreadedContinuousLoop);
            connectionThread.setName("BLEGATTEstablishmentManager.connectionThread");
            connectionThread.start();
        }
    }

    /**
     * Every wait loop in this class re-checks this after waking, so nulling or interrupting the
     * thread lets blocked waiters leave.
     */
    protected boolean isConnectionThreadRunning() {
        synchronized (this) {
            return connectionThread != null
                    && connectionThread.isAlive() && !connectionThread.isInterrupted();
        }
    }

    /**
     * Terminate
     */
    public void onDestroy() {
        // Repeat calls only log. The pending timeout is removed and later connection events go to
        // the suppressed callback before the thread is stopped, so an attempt still waiting ends
        // without reporting success.
        if (isDestroyed) {
            Log.e(LOG_TAG, "destroyed");
            return;
        }
        isDestroyed = true;

        synchronized (this) {
            if (establishingAggregateState != null) {
                stopScheduledConnectionTimeout(establishingAggregateState);

                establishingAggregateState.setSuppressConnectionEvents(true);
                establishingAggregateState.setAccumulateConnectionEvents(false);
            }
        }

        stopConnectionThread();
    }

    /**
     * Takes a request only while no attempt is in progress, which keeps establishment strictly one
     * at a time. The establishing delay is waited off the monitor, and the request is dropped if
     * it is cancelled or the thread stops meanwhile.
     */
    protected void doThreadedContinuousLoop() {
        while (isConnectionThreadRunning()) {
            Request request = null;

            synchronized (this) {
                /*
                 * Establish only one GATT at a time
                 */
                while (isConnectionThreadRunning() && request == null) {
                    // Oldest request first; delayingRequest keeps it visible to cancelEstablish
                    // after it has left the queue.
                    if (establishingAggregateState == null && requests.size() > 0) {
                        request = requests.remove(0);
                        delayingRequest = request;
                    }

                    if (request == null) {
                        if (isConnectionThreadRunning()) {
                            /**
                             * release mutex
                             */
                            try {
                                // Woken by notifyAll from addRequest, cancelEstablish, the end of
                                // an attempt, or thread stop; an interrupt is ignored because the
                                // loop condition is checked again.
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }


            if (request != null) {
                long delay = 0;
                // Example: a delay of 25 ms sleeps 10, 10 and 10, leaving 15, 5 and -5, so the
                // wait rounds up to 30 ms; a device of null gets no delay.
                if (request.getDevice() != null) {
                    delay = request.getDevice().getEstablishingDelay();
                }

                // Delay in the loop without holding the monitor
                while(delay > 0 && !request.isCancelled() && isConnectionThreadRunning()) {
                    Log.i(LOG_TAG, "delaying reconnect");
                    try {
                        Thread.sleep(DEFAULT_WAIT_MS);
                        // Interruption comes from stopConnectionThread, which also clears the
                        // thread reference, so the check below then drops the request.
                        delay -= DEFAULT_WAIT_MS;
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                if (request.isCancelled() || !isConnectionThreadRunning()) {
                    request = null;
                }
            }

            if (request != null) {
                // The request is known non-null and uncancelled here; which method runs depends
                // only on whether a gatt was supplied.
                if (request.isReusingKnown()) {
                    retryConnectGatt(request.getDevice(), request.getReusingGatt());
                } else {
                    establishGatt(request.getDevice(), request.getAddress());
                }
            }
        } // While
    }

    /**
     * Reconnects an existing gatt without waiting for a connection event: the state lives only for
     * the connect() call, then it is cleared and the queue can move on at once.
     */
    @Deprecated
    private void retryConnectGatt(final BLEDevice device, @Nullable final BluetoothGatt reusingGatt) {
        AggregateState aggregateState = setupConnectingState(device);
        if (aggregateState != null) {
            if (reusingGatt != null) {
                // The timeout is removed again right after connect() returns, so in this path it
                // cannot fire unless connect() takes longer than the timeout.
                startScheduleConnectionTimeout(aggregateState);

                if (!reusingGatt.connect()) {
                    Log.e(LOG_TAG, "could not start connecting");

                    stopScheduledConnectionTimeout(aggregateState);
                } else {
                    device.afterConnectingOrDisconnecting();
                }
            } else {
                Log.e(LOG_TAG, "gatt is null");
            }

            // Clearing the state and notifying frees the connection loop to take the next request.
            synchronized (this) {
                stopScheduledConnectionTimeout(aggregateState);
                establishingAggregateState = null;
                notifyAll();
            }
        }
    }

    /**
     * Opens a new gatt and blocks the connection thread until its first connection event, a
     * timeout or thread stop, then settles one of four outcomes: cancelled, connected, timed out,
     * or not created. Early checks that fail leave gatt null and no state set, so only the final
     * clear-and-notify runs.
     */
    private void establishGatt(@Nullable final BLEDevice device, @Nullable final String address) {
        BluetoothGatt gatt = null;

        // A device that still holds a gatt is refused so two gatts are not open for one device.
        if (btAdapter == null) {
            Log.e(LOG_TAG, "Blue tooth adapter not set");
        } else if (device.getBluetoothGatt() != null) {
            Log.e(LOG_TAG, "Gatt not cleared!");
        } else {
            // Invalid address formats are refused before getRemoteDevice is reached.
            final BluetoothDevice bluetoothDevice = BluetoothAdapter.checkBluetoothAddress(address) ? btAdapter.getRemoteDevice(address) : null;
            if (bluetoothDevice == null) {
                Log.e(LOG_TAG, "Invalid device address format");
            } else {
                // Set up before connectGatt so that events arriving during the call are already
                // queued.
                AggregateState aggregateState = setupConnectingState(device);

                if (aggregateState != null) {
                    BluetoothGattCallback establishingGattCallback = createAggregateGattCallback(aggregateState);
                    // Scheduled before connectGatt so the timeout also covers a call that never
                    // produces an event.
                    startScheduleConnectionTimeout(aggregateState);

                    // autoConnect is false and LE transport is forced; callbacks go through the
                    // wrapping callback, which reads the device's callbacks on each call.
                    gatt = bluetoothDevice.connectGatt(context, false, establishingGattCallback, BluetoothDevice.TRANSPORT_LE);

                    // A null gatt has no callbacks coming, so the timeout is removed and the
                    // outcome below takes the not-created branch.
                    if (gatt == null) {
                        Log.e(LOG_TAG, "gatt is null for. " + address);

                        stopScheduledConnectionTimeout(aggregateState);
                    } else {
                        device.afterConnectingOrDisconnecting();
                    }
                }
            }
        }

        // <monitor>
        synchronized (this) {

            // Block till
            //   gatt == null
            // OR connection events
            // OR connection timeout
            if (gatt != null) {
                // <work loop>
                while (establishingAggregateState != null
                        && !establishingAggregateState.isHadConnectionEvent()
                        && !establishingAggregateState.isTimedNoConnectionEvent()
                        && isConnectionThreadRunning()) {
                    /**
                     * release mutex
                     */
                    try {
                        // Woken by the first connection event, doConnectionTimeout,
                        // cancelEstablish or thread stop; cancel alone does not end the wait
                        // because the loop does not test it.
                        wait();
                    } catch (InterruptedException e) {
                    }
                } // While
                // </work loop>
            }

            // An outcome exists only when connectGatt gave no gatt, an event arrived or the timeout
            // fired. Otherwise the attempt is closed below with events suppressed.
            if (establishingAggregateState != null
                    && (gatt == null || establishingAggregateState.isHadConnectionEvent()
                    || establishingAggregateState.isTimedNoConnectionEvent())) {

                // A cancel that arrived during the attempt wins over any result: the device is not
                // handed the gatt or told of failure.
                if (establishingAggregateState.isCancelled()) {

                    // Events queued before the cancel are replayed to the suppressed callback, in
                    // arrival order, and removed so they are not replayed twice.
                    if (gatt != null && establishingAggregateState.isHadConnectionEvent()) {

                        List<ConnectionEvent> events = establishingAggregateState.getDelayedEvents();
                        for (ConnectionEvent event : events) {
                            Log.i(LOG_TAG, "cancelled had queued event "
                                    + event.getStatus() + " "
                                    + event.getNewState() + " "
                                    + event.getGatt().toString());
                            BluetoothGattCallback callback = establishingAggregateState.getDevice().getGattSuppressedCallback();
                            if (callback != null) {
                                callback.onConnectionStateChange(event.gatt, event.status, event.newState);
                            }
                        }
                        events.clear();
                    }

                    // Clear
                    establishingAggregateState.setSuppressConnectionEvents(true);
                    // With accumulation off and suppression on, later connection events for this
                    // gatt also go only to the suppressed callback.
                    establishingAggregateState.setAccumulateConnectionEvents(false);
                } else {
                    // Success case: accumulation stays on, so events keep queuing until the device
                    // calls getEventsAndLockNew.
                    if (gatt != null && establishingAggregateState.isHadConnectionEvent()) {
                        // Final copies let the getter work on this attempt's state after
                        // establishingAggregateState has been cleared below.
                        final AggregateState aggregateState = establishingAggregateState;
                        final BluetoothGatt newGatt = gatt;
                        // Deal with eventual queued events
                        device.setEstablishingBluetoothGattWithThreadWorkaround(gatt,
                                new IConnectionEventGetter() {
                                    @Override
                                    public List<ConnectionEvent> getEventsAndLockNew() {
                                        synchronized (BLEGATTEstablishmentManager.this) {
                                            // Turning accumulation off and locking in one monitor
                                            // step means later callbacks wait and then go straight
                                            // to the device, after the returned list.
                                            aggregateState.setAccumulateConnectionEvents(false);
                                            aggregateState.setNewConnectionEventsLocked(true);

                                            List<ConnectionEvent> events = aggregateState.getDelayedEvents();

                                            // Clone, for count
                                            List<ConnectionEvent> result = new ArrayList<>(events);

                                            // The copy is returned and the stored list cleared, so
                                            // each queued event is handed out exactly once.
                                            events.clear();

                                            Log.i(LOG_TAG, "accumulated event count " + result.size() + " " + newGatt.toString());

                                            // Notify since lock flag set
                                            BLEGATTEstablishmentManager.this.notifyAll();

                                            return result;
                                        }
                                    }

                                    @Override
                                    public void unlockNewEvents() {
                                        synchronized (BLEGATTEstablishmentManager.this) {
                                            // Releases callbacks blocked in
                                            // onConnectionStateChange; they then deliver to the
                                            // device's normal callback since accumulation is off
                                            // and suppression is not set.
                                            aggregateState.setNewConnectionEventsLocked(false);

                                            BLEGATTEstablishmentManager.this.notifyAll();
                                        }
                                    }
                                }
                        );
                    } else if (gatt != null) {
                        // A gatt exists but the timeout fired without any event: later events are
                        // suppressed and the device is told of failure with true.
                        establishingAggregateState.setSuppressConnectionEvents(true);
                        establishingAggregateState.setAccumulateConnectionEvents(false);

                        device.setBluetoothGattEstablishFailedWithThreadWorkaround(true);
                    } else {
                        // connectGatt gave no gatt: the device is told of failure with false.
                        establishingAggregateState.setSuppressConnectionEvents(true);
                        establishingAggregateState.setAccumulateConnectionEvents(false);

                        device.setBluetoothGattEstablishFailedWithThreadWorkaround(false);
                    }
                }
            } else {
                // Reached when the wait ended by thread stop, or when the early checks failed and
                // no state exists.
                if (establishingAggregateState != null) {
                    establishingAggregateState.setSuppressConnectionEvents(true);
                    establishingAggregateState.setAccumulateConnectionEvents(false);
                }
            }

            // Clearing the state here is what lets the connection loop take the next request.
            establishingAggregateState = null;

            // Notify since establishingAggregateState cleared
            notifyAll();
        }
        // </monitor>
    }

    /**
     * Returns true only when a timeout was posted; nothing is posted when one is already pending,
     * when the handler is null or when the timeout is zero or less.
     */
    private boolean startScheduleConnectionTimeout(final AggregateState aggregateState) {
        // <monitor>
        synchronized (this) {

            if (aggregateState.getTimeoutRunnable() != null) {
                Log.e(LOG_TAG, "startScheduleConnectionTimeout unexpected state");
                return false;
            }

            if (uiHandler != null && connectionEstablishmentTimeoutMS > 0) {
                Runnable r = () -> {
                    doConnectionTimeout(aggregateState);
                };
                // The runnable is stored after posting, and doConnectionTimeout acts only while it
                // is stored, which lets stopScheduledConnectionTimeout cancel it even if it is
                // already running.
                uiHandler.postDelayed(r, connectionEstablishmentTimeoutMS);
                aggregateState.setTimeoutRunnable(r);

                return true;
            } else {
                return false;
            }
        }
        // </monitor>
    }

    /**
     * Null state is ignored. Removing the callback and clearing the field under the monitor makes
     * a timeout already started a no-op.
     */
    protected void stopScheduledConnectionTimeout(final AggregateState aggregateState) {
        if (aggregateState != null) {
            // <monitor>
            synchronized (this) {
                Runnable r = aggregateState.getTimeoutRunnable();
                if (r != null) {
                    if (uiHandler != null) {
                        uiHandler.removeCallbacks(r);
                    }

                    aggregateState.setTimeoutRunnable(null);
                }
            }
            // </monitor>
        }
    }

    /**
     * Marks the timeout, unless stopScheduledConnectionTimeout() already cleared it
     * @param aggregateState
     */
    protected void doConnectionTimeout(final AggregateState aggregateState) {
        // Runs on the UI handler's thread; the stored runnable check means a stop that came first
        // under the monitor wins.
        Log.e(LOG_TAG, "doConnectionTimeout");

        synchronized (this) {
            if (aggregateState.getTimeoutRunnable() != null) {
                aggregateState.setTimedNoConnectionEvent(true);
                this.notifyAll();
            }
        }
    }

    /**
     * Returns null if an attempt is already in progress; otherwise the new state starts
     * accumulating events.
     */
    private AggregateState setupConnectingState(final BLEDevice device) {
        AggregateState result = null;

        // <monitor>
        synchronized (this) {

            if (establishingAggregateState != null) {
                Log.e(LOG_TAG, "setupConnectingState unexpected state: establishing already in progress");
            } else {
                establishingAggregateState = new AggregateState(device);
                establishingAggregateState.setAccumulateConnectionEvents(true);
                // Covers a cancel that lands after the delay loop's last check but before the
                // state exists, so it is not lost.
                if (delayingRequest != null && delayingRequest.isCancelled()) {
                    establishingAggregateState.setCancelled(true);
                }

                result = establishingAggregateState;
            }
        }
        // </monitor>

        return result;
    }

    /**
     * Re-checks accumulation under the monitor; an event arriving after accumulation was switched
     * off is not stored.
     */
    protected void enqueueConnectionEvent(AggregateState aggregateState,
                                          BluetoothGatt gatt, int status, int newState) {
        // <monitor>
        synchronized (this) {
            if (aggregateState.isAccumulateConnectionEvents()) {
                aggregateState.getDelayedEvents().add(new ConnectionEvent(gatt, status, newState));
            }
        }
        // </monitor>
    }

    /**
     * Forwards GATT callbacks to the device's current callback,
     * queueing or suppressing connection events while establishing
     * @param aggregateState
     * @return
     */
    private BluetoothGattCallback createAggregateGattCallback(final AggregateState aggregateState) {
        return new android.bluetooth.BluetoothGattCallback() {
            // Connection events are held while the device is draining the queue, then queued,
            // passed on or diverted according to a snapshot of the flags. The first event stops
            // the timeout and, after being queued or delivered, sets the flag that ends the wait
            // in establishGatt, so the waiting thread always finds it in delayedEvents.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                BluetoothGattCallback callback;

                boolean isAccumulateConnectionEvents;
                boolean isSuppressConnectionEvents;
                boolean isHadConnectionEvent;

                // <monitor>
                synchronized (BLEGATTEstablishmentManager.this) {
                    // <work loop>
                    while (aggregateState.isNewConnectionEventsLocked()
                            && isConnectionThreadRunning()) {
                        // Waits while getEventsAndLockNew's lock is held; thread stop also ends
                        // the wait so a missing unlockNewEvents cannot block forever after
                        // shutdown.
                        try {
                            BLEGATTEstablishmentManager.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } // While
                    // </work loop>

                    callback = aggregateState.getDevice().getGattCallback();

                    isAccumulateConnectionEvents = aggregateState.isAccumulateConnectionEvents();
                    isSuppressConnectionEvents = aggregateState.isSuppressConnectionEvents();

                    isHadConnectionEvent = aggregateState.isHadConnectionEvent();

                    // Only the first event stops the timeout; an event and a timeout can still
                    // both be set if the timeout ran first.
                    if (!isHadConnectionEvent) {
                        stopScheduledConnectionTimeout(aggregateState);
                    }
                }
                // </monitor>

                if (isAccumulateConnectionEvents) {
                    Log.i(LOG_TAG, "onConnectionStateChange queued "
                            + status + " " + newState + gatt.toString());
                    enqueueConnectionEvent(aggregateState, gatt, status, newState);
                } else if (!isSuppressConnectionEvents) {
                    // The normal callback is read for each event, so whichever callback the device
                    // holds at that moment receives it.
                    callback.onConnectionStateChange(gatt, status, newState);
                } else {
                    // A null suppressed callback means the event is dropped.
                    callback = aggregateState.getDevice().getGattSuppressedCallback();
                    if (callback != null) {
                        callback.onConnectionStateChange(gatt, status, newState);
                    }
                }

                if (!isHadConnectionEvent) {
                    // <monitor>
                    synchronized (BLEGATTEstablishmentManager.this) {
                        if (!isHadConnectionEvent) {
                            aggregateState.setHadConnectionEvent(true);
                            BLEGATTEstablishmentManager.this.notifyAll();
                        }
                    }
                    // </monitor>
                }
            }

            // Non-connection callbacks are never queued or suppressed; they go straight to the
            // device's current normal callback.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattCallback callback = aggregateState.getDevice().getGattCallback();

                callback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                BluetoothGattCallback callback = aggregateState.getDevice().getGattCallback();

                callback.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                BluetoothGattCallback callback = aggregateState.getDevice().getGattCallback();

                callback.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                BluetoothGattCallback callback = aggregateState.getDevice().getGattCallback();

                callback.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                BluetoothGattCallback callback = aggregateState.getDevice().getGattCallback();

                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        };
    }

    /**
     *
     * @param device
     * @return Permission was previously given to establish GATT
     */
    public boolean cancelEstablish(@Nullable BLEDevice device) {
        // Returns true only when an attempt for this device is in progress, not when just a queued
        // or delaying request was cancelled. Devices are matched by reference.
        boolean result = false;

        if (isDestroyed) {
            Log.e(LOG_TAG, "destroyed");
            return false;
        } else if (device == null) {
            Log.e(LOG_TAG, "device is null");
            return false;
        }

        // <monitor>
        synchronized (this) {
            // Queued requests for the device are marked and removed, so addRequest will accept a
            // new one for it.
            Iterator<Request> i = requests.iterator();
            while (i.hasNext()) {
                Request request = i.next();
                if (request.getDevice() == device) {
                    request.setCancelled(true);

                    i.remove();
                }
            }

            // Reaches a request already taken from the queue; the delay loop or
            // setupConnectingState sees this flag.
            if (delayingRequest != null && delayingRequest.getDevice() == device) {
                delayingRequest.setCancelled(true);
            }

            // An attempt in progress is only flagged; its wait still runs until an event, timeout
            // or stop, and the outcome code then applies the cancel.
            if (establishingAggregateState != null
                    && establishingAggregateState.getDevice() == device) {
                result = true;
                if (!establishingAggregateState.isCancelled()) {
                    establishingAggregateState.setCancelled(true);

                    Log.w(LOG_TAG, "cancelling pending connect");
                }
            }

            // Notify since establishingAggregateState changed
            notifyAll();
        }
        // </monitor>

        return result;
    }

    /**
     *
     * @param request
     * @return Permission granted to connect
     */
    private boolean addRequest(final Request request) {
        // Returns true when the request was queued or when an attempt for the same device is
        // already in progress, which also undoes a cancel of that attempt. Returns false when an
        // uncancelled request for the device is already queued, so duplicates are refused.
        boolean result = false;

        BLEDevice device = request.getDevice();

        // <monitor>
        synchronized (this) {
            if (establishingAggregateState != null
                    && establishingAggregateState.getDevice() == device) {
                result = true;
                if (establishingAggregateState.isCancelled()) {
                    Log.i(LOG_TAG, "restoring cancelled pending connect");

                    establishingAggregateState.setCancelled(false);
                }
            } else {
                result = true;
                for (Request itemRequest: requests) {
                    // Matched by reference, as in cancelEstablish.
                    if (itemRequest.getDevice() == device && !itemRequest.isCancelled()) {
                        result = false;

                        break;
                    }
                }

                if (result) {
                    // FIFO: the new request runs after all those already queued.
                    requests.add(request);

                    // Notify since requests changed
                    notifyAll();
                }
            }
        }
        // </monitor>

        return result;
    }

    /**
     * Refused, with false, after onDestroy or for a null device or a null or empty address; the
     * address format itself is checked later on the connection thread.
     */
    public boolean requestEstablish(@Nullable BLEDevice device,
                                    @Nullable String address) {
        if (isDestroyed) {
            Log.e(LOG_TAG, "destroyed");
            return false;
        } else if (device == null) {
            Log.e(LOG_TAG, "device is null");
            return false;
        } else if (address == null || address.length() == 0) {
            Log.e(LOG_TAG, "address is empty");
            return false;
        }

        return addRequest(new Request(device, address));
    }

    /**
     * Refused, with false, after onDestroy or for a null device or gatt; otherwise the request
     * takes the reconnect path in the loop.
     */
    public boolean requestEstablishWithReuse(@Nullable BLEDevice device,
                                             @Nullable BluetoothGatt reusingGatt) {
        if (isDestroyed) {
            Log.e(LOG_TAG, "destroyed");
            return false;
        } else if (device == null) {
            Log.e(LOG_TAG, "device is null");
            return false;
        } else if (reusingGatt == null) {
            Log.e(LOG_TAG, "gatt is null");
            return false;
        }

        return addRequest(new Request(device, reusingGatt));
    }

    /**
     * Interrupting then clearing the reference makes isConnectionThreadRunning false for every
     * waiter; notifyAll wakes those blocked in wait so they can exit.
     */
    private void stopConnectionThread() {
        synchronized (this) {
            if (isConnectionThreadRunning()) {
                connectionThread.interrupt();
                connectionThread = null;

                // Notify - at least of termination
                notifyAll();
            }
        }
    }
}
