package com.ralnerix.smarthome.heater.scan;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for scanners. The callback list is guarded by this object's monitor, separate from any
 * subclass lock.
 */
public abstract class NetworkScanner {

    private final Context context;
    private final WifiManager wifiManager;
    private final List<ICallback> callbacks;

    protected NetworkScanner(Context context) {
        this.context = context;
        // May be null where the service is unavailable; subclasses refuse to scan in that case.
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.callbacks = new ArrayList<>();
    }

    protected Context getContext() {
        return context;
    }

    protected WifiManager getWifiManager() {
        return wifiManager;
    }

    public void addCallback(ICallback callback) {
        synchronized (this) {
            // A callback equal to one already registered is ignored, so each is notified once.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(ICallback callback) {
        synchronized (this) {
            callbacks.remove(callback);
        }
    }

    public abstract boolean startScan();

    public abstract boolean stopScan();

    public abstract boolean isScanning();

    public abstract boolean isChangingState();

    /**
     * No-op hook for subclasses, called after scanning starts or stops.
     */
    protected void afterStateChanged() {
    }

    protected void afterDeviceDiscovered(String macAddress, String ipAddress, Object additionalData) {
        // Callbacks run while holding the monitor. A callback must not add or remove callbacks
        // during notification, or iteration fails.
        synchronized (this) {
            for (ICallback callback : callbacks) {
                callback.onDeviceResolved(macAddress, ipAddress, additionalData);
            }
        }
    }

    protected void afterHotSpotDiscovered(String hotSpotSsid, String bssid) {
        synchronized (this) {
            for (ICallback callback : callbacks) {
                callback.onHotspotResolved(hotSpotSsid, bssid);
            }
        }
    }

    public interface ICallback {
        /**
         * After device discovered
         *
         * @param macAddress     MAC address of device.
         * @param address        Current scanner will pass IP address whenever he can.
         * @param additionalData Scanner can pass additional data by this param.
         */
        void onDeviceResolved(String macAddress, String address, Object additionalData);

        /**
         * @param hotSpotSsid    SSID of access point.
         * @param hotSpotAddress BSSID of access point. It formatted like MAC address, but describes AP.
         */
        void onHotspotResolved(String hotSpotSsid, String hotSpotAddress);
    }
}
