/*
 * Keeps a HotSpotScanner cycling. Each single scan that finishes while periodic scanning is
 * enabled posts the next one to the given Handler after periodicScanIntervalMS, and a start that
 * fails is retried after the same interval. The inner scanner's support test delegates to
 * isCompatibleHotspot, and its state changes are routed to afterScanStarted or afterScanFinished.
 * Found hotspots reach onHotspotResolved through a registered callback.
 */
package com.ralnerix.smarthome.heater.scan;

import android.content.Context;
import android.os.Handler;

/**
 * This class collaborates with HotSpotScanner and periodically rescans networks in search for supported one
 */
public abstract class PeriodicHotSpotScanner {

    private long periodicScanIntervalMS;

    private HotSpotScanner hotSpotScanner;

    private Handler uiHandler;
    private boolean isScanningEnabled;
    private String expectedSSIDPrefix;

    /**
     * A single shared instance, so removeCallbacks can cancel exactly the rescan that was posted
     * earlier.
     */
    private final Runnable periodicRescanRunnable = () -> startSingleScan();

    public PeriodicHotSpotScanner(Context context, Handler uiHandler, long periodicScanIntervalMS, String expectedSSIDPrefix) {
        this.uiHandler = uiHandler;
        this.periodicScanIntervalMS = periodicScanIntervalMS;
        this.expectedSSIDPrefix = expectedSSIDPrefix;

        hotSpotScanner = new HotSpotScanner(context) {
            @Override
            protected boolean isSupported(String name, String bssid) {
                return PeriodicHotSpotScanner.this.isCompatibleHotspot(name, bssid);
            }

            @Override
            protected void afterStateChanged() {
                super.afterStateChanged();
                // afterStateChanged fires after a successful start and after every finish, so the
                // current isScanning value tells which of the two just happened.
                if (PeriodicHotSpotScanner.this.hotSpotScanner.isScanning()) {
                    PeriodicHotSpotScanner.this.afterScanStarted();
                } else {
                    PeriodicHotSpotScanner.this.afterScanFinished();
                }
            }
        };
        hotSpotScanner.addCallback(new NetworkScanner.ICallback() {
            @Override
            public void onHotspotResolved(String ssid, String bssid) {
                PeriodicHotSpotScanner.this.onHotspotResolved(ssid, bssid);
            }

            @Override
            public void onDeviceResolved(String name, String ip, Object extra) {
                // not used in hotspot scanner
            }
        });
    }

    protected void afterScanStarted() {
        // can be overriden
    }

    protected void afterScanFinished() {
        // rescheduling (delayed by interval) next scan if scanning is enabled
        if (isScanningEnabled) {
            uiHandler.postDelayed(periodicRescanRunnable, periodicScanIntervalMS);
        }
    }

    protected boolean isCompatibleHotspot(String ssid, String bssid) {
        // Example: with prefix "HT_", SSID "HT_42" goes on to isAllowed while "Home" is rejected;
        // with a null prefix, any non-null SSID reaches isAllowed.
        if (ssid == null || bssid == null) {
            return false;
        }
        if (expectedSSIDPrefix != null) {
            // default implementation assumes device's SSID must start with predeclared prefix
            if (!ssid.startsWith(expectedSSIDPrefix)) {
                return false;
            }
        }
        return isAllowed(ssid, bssid);
    }

    protected boolean isAllowed(String ssid, String bssid) {
        // You can add filter mechanism
        return true;
    }

    protected abstract void onHotspotResolved(String ssid, String bssid);

    /**
     * Use this method if you want to make previously scheduled scan to start much imminently
     */
    public void quickenDelayedScan() {
        // Removing the pending runnable before starting keeps the scheduled rescan from running on
        // top of this one.
        if (isScanningEnabled() && !hotSpotScanner.isScanning()) {
            uiHandler.removeCallbacks(periodicRescanRunnable);
            startSingleScan();
        }
    }

    public boolean isScanningEnabled() {
        return isScanningEnabled;
    }

    public void startPeriodicScan() {
        if (!isScanningEnabled) {
            isScanningEnabled = true;
            startSingleScan();
        }
    }

    public void stopPeriodicScan() {
        if (isScanningEnabled) {
            // The flag is cleared before stopScan so that the finish callback stopScan triggers
            // does not post a new rescan.
            isScanningEnabled = false;
            uiHandler.removeCallbacks(periodicRescanRunnable);
            HotSpotScanner hotspotScanner = hotSpotScanner;
            if (hotspotScanner != null && hotspotScanner.isScanning()) {
                hotSpotScanner.stopScan();
            }
        }
    }

    protected void startSingleScan() {
        HotSpotScanner hotspotScanner = hotSpotScanner;
        if (hotspotScanner != null && !hotspotScanner.isScanning()) {
            if (!hotSpotScanner.startScan()) {
                // A refused start never reaches afterScanFinished, because a failed start does not
                // call afterStateChanged, so the retry is scheduled here instead.
                uiHandler.postDelayed(periodicRescanRunnable, periodicScanIntervalMS);
            }
        }
    }
}
