/*
 * Discovers Adax heaters over Bluetooth LE, keeps one shared list of them and reports changes to
 * registered listeners. init obtains the adapter and a connection manager. doStartDeviceSearch
 * then runs timed scans whose callbacks feed advertisements into updateOrAddScannedDevice and
 * end-of-scan handling that posts the next scan on the UI handler. Entries are matched by a config
 * MAC id or a control DB id depending on the advertisement kind, merged, aged out and sorted by
 * RSSI. Device-list notifications are debounced through one reusable runnable, while search-state
 * changes go out at once. init must succeed before searching, and deinit tears down the scanner,
 * device connections and connection manager.
 */
package com.ralnerix.smarthome.heater.bleheater;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.ble.BLEDeviceConnectionStatus;
import com.ralnerix.smarthome.heater.ble.BLEGATTEstablishmentManager;
import com.ralnerix.smarthome.heater.ble.BLEScanner;
import com.ralnerix.smarthome.heater.ble.BLEScanner21;
import com.ralnerix.smarthome.heater.ble.IBLEScanCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class AdaxBleClientManager {

    protected final static String LOG_TAG = "AdaxBleClientManager";
    /**
     * Debounce delay for device-list notifications: each request cancels the pending post and
     * re-posts, so a burst of advertisements arriving less than 200 ms apart produces one
     * onGotDevices per listener, 200 ms after the last one.
     */
    private final static long NOTIFY_LISTENER_BUFFERED_DELAY_MS = 200;

    /**
     * After each scan, devices not seen for at least this many milliseconds are dropped; 0 or less
     * turns removal off.
     */
    private final long keepDevicesTimeLimitMS;
    private final long connectionEstablishmentTimeoutMS;
    /**
     * Handed unchanged to the BLEScanner21 constructor in getBLEScanner.
     */
    private final int bleScanModeId21;
    /**
     * A device is flagged close only when its RSSI is above this limit and at least
     * deviceCloseRSSIExclusivityLimit above every other listed device; see guessExclusivelyClose.
     */
    private final int deviceCloseRSSILimit;
    private final int deviceCloseRSSIExclusivityLimit;

    private BLEScanner scanner;
    private BLEGATTEstablishmentManager connectionManager;
    protected Handler uiHandler;
    private BluetoothAdapter btAdapter;

    /**
     * Search session state, set together in doStartDeviceSearch and reset together in
     * clearScanState and doStopDeviceSearch; doStartScan needs non-null callbacks and a positive
     * scan time.
     */
    private long singleScanTimeMS;
    private long repeatScanAfterMs;
    private IBLEScanCallbacks scannerCallbacks;
    private boolean isSearching;

    /**
     * List order is insertion order until removeOldDevices removes something and re-sorts the list
     * by RSSI.
     */
    private final List<AdaxDevice> devices;
    private final List<IManagerEventListener> listeners;

    /**
     * Created once and reused, because removeCallbacks only cancels a pending post of the same
     * Runnable instance.
     */
    private Runnable notifyListenersGotDevicesRunnable;

    public AdaxBleClientManager(long connectionEstablishmentTimeoutMS,
                                int bleScanModeId21,
                                int deviceCloseRSSILimit,
                                int deviceCloseRSSIExclusivityLimit,
                                long keepDevicesTimeLimitMS) {
        this.keepDevicesTimeLimitMS = keepDevicesTimeLimitMS;
        this.connectionEstablishmentTimeoutMS = connectionEstablishmentTimeoutMS;
        this.bleScanModeId21 = bleScanModeId21;
        this.deviceCloseRSSILimit = deviceCloseRSSILimit;
        this.deviceCloseRSSIExclusivityLimit = deviceCloseRSSIExclusivityLimit;
        devices = new ArrayList<>();
        listeners = new ArrayList<>();
    }

    /**
     * A non-null adapter is the only initialised flag: init sets it after every check passes, and
     * deinit clears it.
     */
    private boolean isBtInitialised() {
        return btAdapter != null;
    }

    /**
     * Calling this again after a successful init returns true and keeps the existing handler and
     * connection manager. It returns false, leaving the manager uninitialised, when an argument is
     * null or no BLE adapter can be obtained.
     */
    public boolean init(Context context, Handler uiHandler) {
        if (isBtInitialised()) {
            Log.i(LOG_TAG, "init: already initialized");
            return true;
        }
        if (context == null || uiHandler == null) {
            Log.e(LOG_TAG, "init: invalid args");
            return false;
        }
        // The adapter is only looked up when the BLE system feature is present, and a null system
        // service also ends in failure.
        boolean bleHWAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        BluetoothAdapter tempBtAdapter = null;
        if (bleHWAvailable) {
            BluetoothManager btMgr = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            tempBtAdapter = btMgr != null ? btMgr.getAdapter() : null;
        }

        if (tempBtAdapter == null) {
            Log.e(LOG_TAG, "init: BLE not available");
            return false;
        }
        // Fields are assigned only after all checks pass, so a failed init leaves nothing half
        // set.
        btAdapter = tempBtAdapter;
        this.uiHandler = uiHandler;
        connectionManager = new BLEGATTEstablishmentManager(context, btAdapter, uiHandler, connectionEstablishmentTimeoutMS);

        return true;
    }

    /**
     * Does nothing unless init succeeded. The scanner is stopped and dropped, and each device
     * loses its BLE link, connector state and listeners. The connection manager is destroyed last,
     * after the devices have released it.
     */
    public void deinit() {
        if (isBtInitialised()) {

            if (scanner != null) {
                scanner.stop();
                scanner = null;
            }

            int sz = devices.size();
            for(int i = 0; i < sz; i++) {
                AdaxDevice device = devices.get(i);
                AdaxBLEDevice bleDevice = device.getBleDevice();
                if (bleDevice != null) {
                    bleDevice.onDeinit();
                }
                device.clearAllConnectorState();
                device.removeAllListeners();
            }

            if (connectionManager != null) {
                connectionManager.onDestroy();
                connectionManager = null;
            }
            // With the adapter cleared init can run again; with the handler null, later
            // notification and restart posts become no-ops.
            btAdapter = null;
            uiHandler = null;
        }
    }

    // Scan interface

    public boolean doStartDeviceSearch(long singleScanTimeMS, long repeatScanAfterMs) {
        // Returns true at once when a search is already enabled, and the new scan and repeat times
        // are then ignored. For example, calling (10000, 5000) and then (3000, 0) keeps scanning
        // 10 s with 5 s pauses.
        if (!isBtInitialised()) {
            Log.e(LOG_TAG, "doStartDeviceSearch: not initialized");
            return false;
        }
        // A disabled adapter fails without touching any search state.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            Log.e(LOG_TAG, "doStartDeviceSearch: blue tooth disabled");
            return false;
        }
        if (isSearchEnabled()) {
            return true;
        }

        this.singleScanTimeMS = singleScanTimeMS;
        this.repeatScanAfterMs = repeatScanAfterMs;
        // A fresh callbacks object is made for every search session.
        this.scannerCallbacks = getBLEScanCallbacks();
        this.isSearching = true;
        // Drops any restart still pending from an earlier session before the first scan is started
        // here.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(doStartScanRunnable);
        }

        // If the first scan cannot start, clearScanState undoes the flags set above and listeners
        // are not told anything.
        boolean started = doStartScan();
        if (started) {
            // will tell listeners that scanning has been enabled even if we are not really scanning at the moment
            notifyListenersSearchStateChange(null);
        }
        else {
            clearScanState();
        }
        return started;
    }

    /**
     * Stopping when no search is enabled still counts as success.
     */
    public boolean doStopDeviceSearch() {
        if (!isSearchEnabled()) {
            Log.i(LOG_TAG, "doStopDeviceSearch: not running");
            return true;
        }

        // Cancels a next scan that afterScanFinishedOrError may already have scheduled.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(doStartScanRunnable);
        }

        // The flags are cleared before the scanner is stopped, so a finish callback raised by the
        // stop sees the search disabled and does not schedule another scan.
        singleScanTimeMS = 0;
        repeatScanAfterMs = 0;
        scannerCallbacks = null;
        isSearching = false;

        BLEScanner scanner = getBLEScanner();
        if (scanner != null && scanner.isScanning()) {
            boolean isStopped = scanner.stop();
            if (!isStopped) {
                Log.w(LOG_TAG, "doStopDeviceSearch: failed stopping scanner");
            }
        }
        // tell listeners that the search has been stopped
        notifyListenersSearchStateChange(null);
        return true;
    }

    public boolean isSearchEnabled() {
        return isSearching;
    }

    /**
     * Reads the field directly rather than calling getBLEScanner, so asking never creates a
     * scanner.
     */
    public boolean isSearchScanInProgress() {
        BLEScanner scanner = this.scanner;
        return (scanner != null && scanner.isScanning());
    }

    /**
     * Shared by the first scan of a search and every repeat. It returns false and logs when no
     * scanner exists (no UI handler), when callbacks or adapter are null, when the scan time is 0,
     * or when the scanner refuses to start.
     */
    protected boolean doStartScan() {
        boolean retval = false;
        BLEScanner scanner = getBLEScanner();
        IBLEScanCallbacks scannerCallbacks = this.scannerCallbacks;
        if (scanner != null && scannerCallbacks != null && singleScanTimeMS > 0 && btAdapter != null) {
            boolean isStarted = scanner.start(scannerCallbacks, singleScanTimeMS, btAdapter);
            if (isStarted) {
                retval = true;
            }
            else {
                Log.e(LOG_TAG, "doStartBLEScanPermitted: failed starting scanner");
            }
        }
        else {
            Log.e(LOG_TAG, "doStartBLEScanPermitted: unexpected state");
        }

        return retval;
    }

    /**
     * Posted by afterScanFinishedOrError to begin the next scan. A failed restart has no caller to
     * report to, so it ends the search and notifies listeners itself.
     */
    private Runnable doStartScanRunnable = () -> {
        if (!doStartScan()) {
            clearScanState();
            // must tell listeners that scanning failed for some reason
            notifyListenersSearchStateChange(null);
        }
    };

    /**
     * Listeners receive isSearchScanInProgress as reported by the scanner at this point.
     */
    protected void afterScanStarted() {
        notifyListenersSearchStateChange(null);
    }

    /**
     * Old devices are pruned first, so the notifications below and the next scan work on the
     * trimmed list. Errors follow the same path as a normal finish. With repeatScanAfterMs 5000
     * the next scan starts 5 s later and the search stays enabled. With 0, or no handler, the
     * search ends after this single scan.
     */
    protected void afterScanFinishedOrError(Integer errorCode) {
        removeOldDevices();
        if (isSearchEnabled() && repeatScanAfterMs > 0 && uiHandler != null) {
            // tell listeners the scan has finished, the search goes on after the repeat delay
            notifyListenersSearchStateChange(errorCode);
            uiHandler.postDelayed(doStartScanRunnable, repeatScanAfterMs);
        }
        else {
            clearScanState();
            notifyListenersSearchStateChange(errorCode);
        }
    }

    /**
     * Does not stop a running scan; it only forgets the session and cancels a pending restart.
     */
    protected void clearScanState() {
        singleScanTimeMS = 0;
        repeatScanAfterMs = 0;
        scannerCallbacks = null;
        isSearching = false;
        if (uiHandler != null) {
            uiHandler.removeCallbacks(doStartScanRunnable);
        }
    }

    /**
     * Example with a 30000 ms limit: a device last seen 45000 ms ago is dropped, while one seen
     * 29999 ms ago stays. The comparison is strict, so exactly 30000 ms also drops it. The list is
     * rebuilt, re-sorted and announced only when something was removed.
     */
    private void removeOldDevices() {
        long now = System.currentTimeMillis();
        if (keepDevicesTimeLimitMS > 0 && devices.size() > 0) {
            int deviceCount = devices.size();
            List<AdaxDevice> newDevices = new ArrayList<>(deviceCount);

            for (int i = 0; i < deviceCount; i++) {
                AdaxDevice device = devices.get(i);
                if ((now - device.getLastSeen()) < keepDevicesTimeLimitMS) {
                    newDevices.add(device);
                }
            }

            if (newDevices.size() != deviceCount) {
                // some old devices were removed
                Collections.sort(newDevices, rssiComparator);
                devices.clear();
                devices.addAll(newDevices);

                notifyListenersGotDevicesLater(NOTIFY_LISTENER_BUFFERED_DELAY_MS);
            }
        }
    }

    /**
     * Type 0 carries configuration data keyed by MAC id and type 1 control data keyed by DB id.
     * Each lookup uses only its own id. Unparseable data or an unknown type is logged and ignored.
     * Listeners are notified, debounced, only when an entry was added or changed.
     */
    protected void updateOrAddScannedDevice(String btAddress, int rssi, int type, byte[] advertisementData) {
        boolean devicesUpdated = false;
        if (type == 0) {
            AdaxBLEAdvertisementDataConfig config = AdaxBLEDevice.tryParseAdaxBLEAdvertisementDataConfig(advertisementData); // CONFIGURATION DEVICE
            if (config == null) {
                Log.w(LOG_TAG, "updateOrAddScannedDevice: failed parsing advertisement data on " + type + " " + btAddress);
                return;
            }
            AdaxDevice device = getDeviceByConfigMacId(config.getMacId());
            if (device != null) {
                // update existing device
                devicesUpdated = updateScannedDevice(btAddress, rssi, config, device);
            }
            else {
                // create new device if not existing one with the same config mac id
                device = createScannedAdaxDevice(btAddress, rssi, config);
                if (device != null) {
                    devices.add(device);
                    devicesUpdated = true;
                }
                else {
                    Log.w(LOG_TAG, "updateOrAddScannedDevice: failed creating AdaxDevice " + btAddress);
                }
            }
            if (devicesUpdated) {
                notifyListenersGotDevicesLater(NOTIFY_LISTENER_BUFFERED_DELAY_MS);
            }
        }
        else if (type == 1) {
            AdaxBLEAdvertisementDataControl control = AdaxBLEDevice.tryParseAdaxBLEAdvertisementDataControl(advertisementData); // CONTROL DEVICE
            if (control == null) {
                Log.w(LOG_TAG, "updateOrAddScannedDevice: failed parsing advertisement data on " + type + " " + btAddress);
                return;
            }
            AdaxDevice device = getDeviceByControlDBId(control.getDbId());
            if (device != null) {
                // update existing device
                devicesUpdated = updateScannedDevice(btAddress, rssi, control, device);
            }
            else {
                // create new device if not existing one with the same control db id
                device = createScannedAdaxDevice(btAddress, rssi, control);
                if (device != null) {
                    devices.add(device);
                    devicesUpdated = true;
                }
                else {
                    Log.w(LOG_TAG, "updateOrAddScannedDevice: failed creating AdaxDevice " + btAddress);
                }
            }
            if (devicesUpdated) {
                notifyListenersGotDevicesLater(NOTIFY_LISTENER_BUFFERED_DELAY_MS);
            }
        }
        else {
            Log.w(LOG_TAG, "updateOrAddScannedDevice: unexpected type " + type + " " + btAddress);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private static <T> boolean isEqual(T a, T b) {
        return a != null ? a.equals(b) : b == null;
    }

    /**
     * Returns true only for changes listeners should see: any config field, the 4-level signal
     * bucket, the close flag, or a connection status still UNKNOWN. If the advertised address
     * differs from the stored BLE device, connector state is cleared first, and a BLE device is
     * created whenever none exists. Failing to create one still keeps the entry.
     */
    private boolean updateScannedDevice(String btAddress, int rssi, AdaxBLEAdvertisementData advertisementData, AdaxDevice device) {
        boolean devicesUpdated = false;

        if (device.getBleDevice() != null && !btAddress.equals(device.getBleDevice().getBtAddress())) {
            Log.w(LOG_TAG, "updateScannedDevice: unexpected state, device blue tooth address has changed!");
            device.clearAllConnectorState();
        }
        if (device.getBleDevice() == null) {
            if (!device.createBLEDevice(btAddress, connectionManager, uiHandler) ) {
                // still keep the device in the list
                Log.w(LOG_TAG, "updateScannedDevice: error creating BLE device!");
            }
        }

        if (advertisementData instanceof AdaxBLEAdvertisementDataConfig) {
            AdaxBLEAdvertisementDataConfig config = (AdaxBLEAdvertisementDataConfig)advertisementData;
            if (device.getConfigDeviceType() != config.getDeviceType()) {
                device.setConfigDeviceType(config.getDeviceType());
                devicesUpdated = true;
            }
            if (!isEqual(device.getConfigRegistered(), config.getRegistered())) {
                device.setConfigRegistered(config.getRegistered());
                devicesUpdated = true;
            }
            if (!isEqual(device.getConfigManagedExternally(), config.getManagedExternally())) {
                device.setConfigManagedExternally(config.getManagedExternally());
                devicesUpdated = true;
            }
            if (!isEqual(device.getConfigFWVersion(), config.getFwVersion())) {
                device.setConfigFWVersion(config.getFwVersion());
                devicesUpdated = true;
            }
            if (!isEqual(device.getConfigHWVersionMajor(), config.getHwVersionMajor())) {
                device.setConfigHWVersionMajor(config.getHwVersionMajor());
                devicesUpdated = true;
            }
            if (!isEqual(device.getConfigHWVersionMinor(), config.getHwVersionMinor())) {
                device.setConfigHWVersionMinor(config.getHwVersionMinor());
                devicesUpdated = true;
            }
            if (!isEqual(device.getConfigPreregId(), config.getPreregId())) {
                device.setConfigPreregId(config.getPreregId());
                devicesUpdated = true;
            }
        }
        else if (advertisementData instanceof AdaxBLEAdvertisementDataControl) {
            AdaxBLEAdvertisementDataControl control = (AdaxBLEAdvertisementDataControl)advertisementData;
            device.setControlBlob(control.getBlob());
            // note control blob is not considered a changed fact here
        }

        // Buckets are compared before setRssi overwrites the old value. Moving from -70 to -65
        // stays at level 2 and is not a change. Moving from -79 to -81 drops from 2 to 1 and is.
        boolean strengthChanged = getBleSignalStrength4(rssi) != getBleSignalStrength4(device.getRssi());
        if (strengthChanged) {
            devicesUpdated = true;
        }
        device.setRssi(rssi);
        // Evaluated after the new RSSI is stored, and compared with the other devices' last stored
        // RSSI values.
        boolean guessedClose = guessExclusivelyClose(device);
        if (guessedClose != device.isClose()) {
            device.setClose(guessedClose);
            devicesUpdated = true;
        }

        // While the connection status is UNKNOWN, every scan of this device counts as an update.
        if (device.getConnectionStatus() == BLEDeviceConnectionStatus.UNKNOWN) {
            devicesUpdated = true;
        }

        device.afterDeviceScanned();

        return devicesUpdated;
    }

    /**
     * Returns null before init or after deinit, when the handler or connection manager is missing.
     * Only the id of the advertisement kind seen is filled in. Closeness is judged before the
     * device joins the list, against all existing entries. The listener is attached before the BLE
     * device is created, and the device is returned even when that creation fails.
     */
    private AdaxDevice createScannedAdaxDevice(String btAddress, int rssi, AdaxBLEAdvertisementData advertisementData) {
        if (uiHandler == null || connectionManager == null) {
            return null;
        }
        AdaxDevice device = new AdaxDevice();
        if (advertisementData instanceof AdaxBLEAdvertisementDataConfig) {
            AdaxBLEAdvertisementDataConfig config = (AdaxBLEAdvertisementDataConfig)advertisementData;
            device.setConfigMacId(config.getMacId());
            device.setConfigRegistered(config.getRegistered());
            device.setConfigManagedExternally(config.getManagedExternally());
            device.setConfigFWVersion(config.getFwVersion());
            device.setConfigHWVersionMajor(config.getHwVersionMajor());
            device.setConfigHWVersionMinor(config.getHwVersionMinor());
            device.setConfigDeviceType(config.getDeviceType());
            device.setConfigPreregId(config.getPreregId());
        }
        else if (advertisementData instanceof AdaxBLEAdvertisementDataControl) {
            AdaxBLEAdvertisementDataControl control = (AdaxBLEAdvertisementDataControl)advertisementData;
            device.setControlDBId(control.getDbId());
            device.setControlBlob(control.getBlob());
        }

        device.setRssi(rssi);
        device.setClose(guessExclusivelyClose(device));

        device.afterDeviceScanned();

        device.addListener(deviceEventListener);
        if (!device.createBLEDevice(btAddress, connectionManager, uiHandler)) {
            // still keep the device
            Log.e(LOG_TAG, "createScannedAdaxDevice: error creating BLE device!");
        }

        return device;
    }

    /**
     * Example with limit -60 and exclusivity 10: a device at -50 next to one at -62 is close,
     * because -62 + 10 = -52 is not above -50. With a neighbour at -58 it is not close, because
     * -48 > -50. A lone device above the limit is always close. The device itself is skipped by
     * reference.
     */
    private boolean guessExclusivelyClose(AdaxDevice device) {
        int rssi = device.getRssi();
        boolean retval = false;
        if (rssi > deviceCloseRSSILimit) {
            retval = true;
            int sz = devices.size();
            for(int i = 0; i < sz; i++) {
                AdaxDevice otherDevice = devices.get(i);
                if (otherDevice != null && otherDevice != device && (otherDevice.getRssi() + deviceCloseRSSIExclusivityLimit) > rssi) {
                    retval = false;
                    break;
                }
            }
        }
        return retval;
    }

    /**
     * One instance is shared by every device the manager creates. Only disconnects with an error
     * trigger any action.
     */
    private AdaxDevice.IAdaxBleDeviceEventListener deviceEventListener = new AdaxDevice.IAdaxBleDeviceEventListener() {

        @Override
        public void onConnected(AdaxDevice d) {

        }

        @Override
        public void onDisconnected(AdaxDevice d, boolean hasError) {
            if (hasError) {
                afterConnectionError(d);
            }
        }
    };

    /**
     * Posts an immediate device-list refresh and stops a running scan, but leaves isSearching set,
     * so the session itself is not ended here.
     */
    protected void afterConnectionError(AdaxDevice d) {
        notifyListenersGotDevicesLater(0);

        // stop the scanner if it is running
        if (isSearching && scanner != null && scanner.isScanning()) {
            if (!scanner.stop()) {
                Log.w(LOG_TAG, "afterConnectionError: failed stopping scanner");
            }
        }

    }

    /**
     * Returns the first entry in list order with this MAC id; a null id matches nothing.
     */
    private AdaxDevice getDeviceByConfigMacId(Long configMacId) {
        if (configMacId == null) {
            return null;
        }
        AdaxDevice retval = null;
        int sz = devices.size();
        for(int i = 0; i < sz; i++) {
            AdaxDevice d = devices.get(i);
            if (configMacId.equals(d.getConfigMacId())) {
                retval = d;
                break;
            }
        }
        return retval;
    }

    private AdaxDevice getDeviceByControlDBId(Long controlDbId) {
        if (controlDbId == null) {
            return null;
        }
        AdaxDevice retval = null;
        int sz = devices.size();
        for(int i = 0; i < sz; i++) {
            AdaxDevice d = devices.get(i);
            if (controlDbId.equals(d.getControlDBId())) {
                retval = d;
                break;
            }
        }
        return retval;
    }

    /**
     * Applies the same filtering and RSSI sort used for listener notifications, but with the
     * caller's limits.
     */
    public List<AdaxDevice> getDevices(long maxAgeMS, DeviceType typeFilter, boolean onlyScanned) {
        long now = System.currentTimeMillis();
        return getFilteredDevices(now, maxAgeMS, typeFilter, onlyScanned);
    }

    /**
     * Returns the first entry in list order matching either id that also passes the scanned and
     * age checks. A matching entry that is too old does not stop the search for a later one. Both
     * ids null or an empty list give null, and maxAgeMS of 0 or less means no age limit.
     */
    public AdaxDevice getDeviceByIds(Long macId, Long controlDbId, long maxAgeMS, boolean onlyScanned) {
        int devicesCount = devices.size();
        if (devicesCount > 0 && (macId != null || controlDbId != null)) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < devicesCount; i++) {
                AdaxDevice device = devices.get(i);
                boolean macIdMatches = false;
                boolean controlDbIdMatches = false;
                if (macId != null && macId.equals(device.getConfigMacId())) {
                    macIdMatches = true;
                }
                // not else, either id may match
                if (controlDbId != null && controlDbId.equals(device.getControlDBId())) {
                    controlDbIdMatches = true;
                }
                if ((macIdMatches || controlDbIdMatches) && (!onlyScanned || device.getConnectionStatus() != BLEDeviceConnectionStatus.UNKNOWN)) {
                    if (maxAgeMS <= 0 || (now - device.getLastSeen()) < maxAgeMS) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Filters a copy and leaves the shared list untouched. For example, with maxAgeMS 60000 and
     * onlyScanned set, a device with UNKNOWN status or last seen 61 s ago is skipped, and the
     * result is ordered strongest first.
     */
    private List<AdaxDevice> getFilteredDevices(long now, long maxAgeMS, DeviceType typeFilter, boolean onlyScanned) {
        int sz = devices.size();
        List<AdaxDevice> retval = new ArrayList<>(sz);
        for (int i = 0; i < sz; i++) {
            AdaxDevice device = devices.get(i);
            boolean isScanned = device.getConnectionStatus() != BLEDeviceConnectionStatus.UNKNOWN;
            if (onlyScanned && !isScanned) {
                continue;
            }
            if (maxAgeMS <= 0 || (now - device.getLastSeen()) < maxAgeMS) {
                if (typeFilter == null) {
                    retval.add(device);
                }
                else if (typeFilter.equals(device.getConfigDeviceType())) {
                    retval.add(device);
                }
            }
        }

        Collections.sort(retval, rssiComparator);

        return retval;
    }

    /**
     * Sorts descending by RSSI: -50 comes before -70 because -70 - (-50) is negative.
     */
    private Comparator<AdaxDevice> rssiComparator = (p1, p2) -> p2.getRssi() - p1.getRssi();

    /**
     * A null listener gives false. A listener already registered is not added twice or
     * re-notified, yet still gives true. The initial device list is delivered synchronously,
     * before this method returns.
     */
    public boolean addListener(IManagerEventListener listener, boolean notifyListenerInitialState) {
        if (listener == null) {
            return false;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (notifyListenerInitialState) {
                long now = System.currentTimeMillis();
                notifyListenerGotDevices(listener, now);
            }
        }
        return true;
    }

    public boolean removeListener(IManagerEventListener listener) {
        return listener != null && listeners.remove(listener);
    }

    /**
     * Both flags are read once so every listener gets the same values. Listeners are called from a
     * copy so they may add or remove listeners during the callback.
     */
    protected void notifyListenersSearchStateChange(Integer errorCode) {
        int listenersCount = listeners.size();
        if (listenersCount <= 0) {
            return;
        }
        boolean isSearchEnabled = isSearchEnabled();
        boolean isSearchScanInProgress = isSearchScanInProgress();
        List<IManagerEventListener> tmpListeners = new ArrayList<>(listeners);
        for(int i = 0; i < listenersCount; i++) {
            IManagerEventListener listener = tmpListeners.get(i);
            listener.onSearchStateChange(isSearchEnabled, isSearchScanInProgress, errorCode);
        }
    }

    protected void notifyListenersGotDevices() {
        int listenersCount = listeners.size();
        if (listenersCount <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        List<IManagerEventListener> tmpListeners = new ArrayList<>(listeners);
        for(int i = 0; i < listenersCount; i++) {
            IManagerEventListener listener = tmpListeners.get(i);
            notifyListenerGotDevices(listener, now);
        }
    }

    private Runnable getNotifyListenersGotDevicesRunnable() {
        if (notifyListenersGotDevicesRunnable == null) {
            notifyListenersGotDevicesRunnable = () -> notifyListenersGotDevices();
        }
        return notifyListenersGotDevicesRunnable;
    }

    /**
     * Debounce: a pending post is cancelled and replaced, so repeated calls push delivery back. A
     * delay of 0 posts for the handler's next pass. Without a handler nothing is delivered.
     */
    private void notifyListenersGotDevicesLater(long delayMS) {
        if (uiHandler != null) {
            Runnable r = getNotifyListenersGotDevicesRunnable();
            uiHandler.removeCallbacks(r);
            if (delayMS > 0) {
                uiHandler.postDelayed(r, delayMS);
            }
            else {
                uiHandler.post(r);
            }
        }
        else {
            // called to trigger the creation of the runnable when no UI thread available
            getNotifyListenersGotDevicesRunnable();
        }
    }

    /**
     * Each listener gets its own view, filtered by its own age, type and scanned-only settings.
     */
    private void notifyListenerGotDevices(IManagerEventListener listener, long now) {
        boolean onlyScanned = listener.isOnlyScanned();
        listener.onGotDevices(getFilteredDevices(now, listener.getMaxAgeMS(), listener.getWantedConfigDeviceType(), onlyScanned));
    }

    /**
     * Created lazily and then reused across scans, with filters for the config and control service
     * UUIDs. Without a UI handler it returns null, so doStartScan fails before init or after
     * deinit.
     */
    private BLEScanner getBLEScanner() {
        if (scanner == null && uiHandler != null) {
            scanner = new BLEScanner21(new UUID[][]{{AdaxBLECharacteristics.UUID_CONFIG_SERVICE},{AdaxBLECharacteristics.UUID_CONTROL_SERVICE}}, uiHandler, bleScanModeId21);
        }
        return scanner;
    }

    /**
     * Turns scanner events into calls on this manager. Only an INTERNAL_ERROR forwards its numeric
     * code; every other error type reaches listeners with a null code, just like a normal finish.
     */
    private IBLEScanCallbacks getBLEScanCallbacks() {
        return new IBLEScanCallbacks() {

            @Override
            public void onScanStarted() {
                AdaxBleClientManager.this.afterScanStarted();
            }

            @Override
            public void onScanFinished() {
                AdaxBleClientManager.this.afterScanFinishedOrError(null);
            }

            @Override
            public void onError(ScanErrorType errorType, int errorCode) {
                if (ScanErrorType.INTERNAL_ERROR == errorType) {
                    Log.e(LOG_TAG, "BLEScanCallbacks,onError: onError internal code(" + errorCode + ")");
                    AdaxBleClientManager.this.afterScanFinishedOrError(errorCode);
                }
                else {
                    String logError = errorType != null ? errorType.name() : "Unknown error";
                    Log.e(LOG_TAG, "BLEScanCallbacks,onError: " + logError);
                    AdaxBleClientManager.this.afterScanFinishedOrError(null);
                }
            }

            @Override
            public void onDeviceFound(String address, int rssi, int type, byte[] advertisementData) {
                AdaxBleClientManager.this.updateOrAddScannedDevice(address, rssi, type, advertisementData);
            }
        };
    }

    // maps an rssi value to a signal strength level from 0 (weakest) to 3 (strongest)
    public static int getBleSignalStrength4(int rssi) {
        // Boundaries: -96 gives 0, -95 gives 1, -80 gives 2, and -60 or higher gives 3, since each
        // comparison is strictly less than.
        int retval = 0;
        if (rssi < -95) {
            retval = 0;
        }
        else if (rssi < -80) {
            retval = 1;
        }
        else if (rssi < -60) {
            retval = 2;
        }
        else {
            retval = 3;
        }
        return retval;
    }

    /**
     * Listener for manager's events.
     */
    public interface IManagerEventListener {

        /**
         * Called when the manager's search is enabled/disabled or a scan is started/finished, or if an error occurs.
         * @param searchEnabled Whether search is still enabled (even if a scan is not running but it is going to be restarted after a period)
         * @param searchScanInProgress Whether a scan is running
         * @param errorCode the internal scan error code if there was one, otherwise null
         */
        void onSearchStateChange(boolean searchEnabled, boolean searchScanInProgress, Integer errorCode);

        /**
         * Gives the filtered list of found devices, sorted by signal strength.
         * @param devices device list
         */
        void onGotDevices(List<AdaxDevice> devices);

        /**
         * @return How recently a device should have been seen to be included in the notification list, 0 or less for no limit.
         */
        long getMaxAgeMS();

        /**
         * @return Restrict the notifications to devices of this configuration type, null for no restriction.
         */
        DeviceType getWantedConfigDeviceType();

        /**
         * @return Restrict the notifications to devices whose connection status is known.
         */
        boolean isOnlyScanned();
    }
}
