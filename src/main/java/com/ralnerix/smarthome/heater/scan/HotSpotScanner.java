/*
 * Runs a single WiFi access-point scan and reports the networks a subclass accepts. startScan
 * registers a broadcast receiver for the scan-results action and asks WifiManager to scan. When
 * results arrive, the receiver passes them through isIgnore and then isSupported, reports each
 * match through afterHotSpotDiscovered and ends the scan. isScanning and isChangingState are read
 * and written under stateLock, and afterStateChanged runs after a successful start and after every
 * finish.
 */
package com.ralnerix.smarthome.heater.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ralnerix.smarthome.heater.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scanner that looks in WiFi SSIDs to find one that is recognisable as supported
 */
public abstract class HotSpotScanner extends NetworkScanner {

    private static final String LOG_TAG = HotSpotScanner.class.getSimpleName();

    private final Object stateLock;
    private boolean isScanning;
    private boolean isChangingState;

    /**
     * Registered only between a successful startScan and afterScanFinished, so it handles the
     * first scan-results broadcast of each scan.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                WifiManager manager = getWifiManager();
                if (manager != null) {
                    List<ScanResult> results = manager.getScanResults();
                    afterGotWifiResults(results);
                }
            }
        }
    };

    public HotSpotScanner(Context context) {
        super(context);
        stateLock = new Object();
    }

    /**
     * The default keeps every network; a subclass can override it to drop entries before
     * isSupported sees them.
     */
    protected boolean isIgnore(String ssid, String bssid) {
        return false;
    }

    protected void afterGotWifiResults(List<ScanResult> results) {
        int resultCount = 0;

        if (results != null) {
            resultCount = results.size();
        }

        // filtering ignored networks out of results
        List<ScanResult> filteredResults = null;

        // A null or empty list leaves filteredResults null, which the count check below treats as
        // zero results.
        if (resultCount > 0) {
            filteredResults = new ArrayList<>(resultCount);
            for (int i = 0; i < resultCount; i++) {
                ScanResult scanResult = results.get(i);
                if (!isIgnore(scanResult.SSID, scanResult.BSSID)) {
                    filteredResults.add(scanResult);
                }
            }
        }

        if (filteredResults != null) {
            resultCount = filteredResults.size();
        } else {
            resultCount = 0;
        }

        // if we got wifi items then some of them may be looking like correct hotspot

        if (resultCount > 0) {
            // Results that arrive while isScanning is false are dropped without reporting
            // anything.
            if (isScanning()) {
                // reporting every supported hotspot, then finishing the scan
                for (int i = 0; i < resultCount; i++) {
                    ScanResult result = filteredResults.get(i);
                    String name = result.SSID;
                    String bssid = result.BSSID;
                    if (isSupported(name, bssid)) {
                        afterHotSpotDiscovered(name, bssid);
                    }
                }
                // One results batch ends the scan: after the matches are reported, the receiver is
                // unregistered and the state is cleared, so a new scan needs another startScan
                // call.
                afterScanFinished();
            }
        } else {
            // if no results or no items on list and we are still 'scanning' then finish it
            if (isScanning()) {
                afterScanFinished();
            }
        }
    }

    private void afterScanStarted(boolean success) {
        synchronized (stateLock) {
            if (success) {
                isScanning = true;
                Log.d(LOG_TAG, "HotSpot discovery started");
            } else {
                Log.d(LOG_TAG, "HotSpot discovery start failed");
            }
            isChangingState = false;
        }
        if (success) {
            afterStateChanged();
        }
    }

    private void afterScanFinished() {
        synchronized (stateLock) {
            Context context = getContext();
            // Undoes the registration made in startScan; this is reached from the receiver after
            // results and from stopScan, each time while isScanning is true.
            context.unregisterReceiver(wifiScanReceiver);
            isScanning = false;
            isChangingState = false;
            Log.d(LOG_TAG, "HotSpot discovery stopped");
        }
        afterStateChanged();
    }

    @Override
    @SuppressWarnings("all")
    public boolean startScan() {
        synchronized (stateLock) {
            WifiManager manager = getWifiManager();
            if (manager == null) {
                return false;
            }
            if (isChangingState) {
                return false;
            }
            if (isScanning) {
                return false;
            }
            Context context = getContext();
            if (NetworkUtils.getNetworkMode(context) != NetworkUtils.NetworkMode.WIFI) {
                return false;
            }

            isChangingState = true;

            // The receiver is registered before WifiManager.startScan so a results broadcast sent
            // right after the request is not missed.
            context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            boolean success = manager.startScan();
            if (!success) {
                // On a refused scan nothing would call afterScanFinished, so the receiver is
                // removed here to keep registration paired with a running scan.
                context.unregisterReceiver(wifiScanReceiver);
            }
            // afterScanStarted takes stateLock again; Java monitors are reentrant, so this thread,
            // which already holds the lock, does not block.
            afterScanStarted(success);

            return success;
        }
    }

    @Override
    public boolean stopScan() {
        synchronized (stateLock) {
            WifiManager manager = getWifiManager();
            if (manager == null) {
                return false;
            }
            if (isChangingState) {
                return false;
            }
            if (!isScanning) {
                return false;
            }
            // afterScanFinished unregisters the receiver and resets both flags, so the scan ends
            // synchronously within this call.
            isChangingState = true;
            afterScanFinished();
            return true;
        }
    }

    @Override
    public boolean isScanning() {
        synchronized (stateLock) {
            return isScanning;
        }
    }

    @Override
    public boolean isChangingState() {
        synchronized (stateLock) {
            return isChangingState;
        }
    }

    protected abstract boolean isSupported(String name, String bssid);

}
