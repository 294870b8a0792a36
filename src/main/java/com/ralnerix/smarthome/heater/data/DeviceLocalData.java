/*
 * Holds in-memory state for one device that is not part of its stored record: Wi-Fi and BLE status
 * snapshots with their timestamps, a cached IP and hotspot details, key material, and a set of
 * busy, wait and needs-sync flags. Every member is a plain getter or setter with no validation or
 * locking, so code that coordinates through the busy flags has to order its own reads and writes.
 * reset() clears only the cached snapshots and connection details; the hotspot password, both
 * keys, every flag and the sync-tracking times survive it.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.heater.data.DeviceStatus;
import com.ralnerix.smarthome.heater.bleheater.ControlBlobData;

import java.security.PublicKey;

public class DeviceLocalData
{
    // For local use only
    private String cachedIp;
    /**
     * Not cleared by reset(), so the hotspot password outlives a reset of the cached connection
     * data.
     */
    private String hotspotPassword;
    private DeviceStatus wifiDeviceStatus;
    /**
     * Boxed so that null can mean no Wi-Fi snapshot has been stored; reset() clears it together
     * with wifiDeviceStatus.
     */
    private Long wifiDeviceStatusTime;
    private String oldFirmwareHotspotBSSID;
    /**
     * Both keys are left untouched by reset(), so key material persists while the cached status is
     * discarded.
     */
    private String bleControlPrivateKey;
    private PublicKey securePublicKey;
    private ControlBlobData bleControlData;

    /**
     * Paired with bleControlData: null until a BLE snapshot is stored, and cleared with it by
     * reset().
     */
    private Long bleControlDataTime;
    private BleEcoReadSchedules bleEcoReadSchedules;
    /**
     * The busy and wait flags default to false and are never changed by reset(), so a flag left
     * set stays set across a reset.
     */
    private boolean isBleBackendBusy;
    private boolean isSecureBackendBusy;
    private boolean isBleControlBusy;
    private boolean isBleControlWaitForRescan;
    /**
     * Null until set, and reset() does not clear it.
     */
    private Long bleControlOutOfSyncFirstTime;
    private boolean isIndicateBleControlNeedSync;
    private boolean isIndicateWifiNeedSync;

    /**
     * A primitive long, so it starts at 0 rather than null, and reset() does not touch it.
     */
    private long wifiNeedSyncLastUpdateRequestTime;

    /**
     * Nulls the cached IP, both status snapshots with their times, the old-firmware BSSID and the
     * eco read schedules. It keeps the hotspot password, both keys, every boolean flag,
     * bleControlOutOfSyncFirstTime and wifiNeedSyncLastUpdateRequestTime.
     */
    public void reset() {
        this.cachedIp = null;
        this.wifiDeviceStatus = null;
        this.wifiDeviceStatusTime = null;
        this.oldFirmwareHotspotBSSID = null;
        this.bleControlData = null;
        this.bleControlDataTime = null;
        this.bleEcoReadSchedules = null;
    }

    public String getCachedIp() {
        return cachedIp;
    }

    public void setCachedIp(String cachedIp) {
        this.cachedIp = cachedIp;
    }

    public String getHotspotPassword() {
        return hotspotPassword;
    }

    public void setHotspotPassword(String hotspotPassword) {
        this.hotspotPassword = hotspotPassword;
    }

    public DeviceStatus getWifiDeviceStatus() {
        return wifiDeviceStatus;
    }

    public void setWifiDeviceStatus(DeviceStatus wifiDeviceStatus) {
        this.wifiDeviceStatus = wifiDeviceStatus;
    }

    public Long getWifiDeviceStatusTime() {
        return wifiDeviceStatusTime;
    }

    public void setWifiDeviceStatusTime(Long wifiDeviceStatusTime) {
        this.wifiDeviceStatusTime = wifiDeviceStatusTime;
    }

    public String getOldFirmwareHotspotBSSID() {
        return oldFirmwareHotspotBSSID;
    }

    public void setOldFirmwareHotspotBSSID(String oldFirmwareHotspotBSSID) {
        this.oldFirmwareHotspotBSSID = oldFirmwareHotspotBSSID;
    }

    public String getBleControlPrivateKey() {
        return bleControlPrivateKey;
    }

    public void setBleControlPrivateKey(String bleControlPrivateKey) {
        this.bleControlPrivateKey = bleControlPrivateKey;
    }

    public ControlBlobData getBleControlData() {
        return bleControlData;
    }

    public void setBleControlData(ControlBlobData bleControlData) {
        this.bleControlData = bleControlData;
    }

    public Long getBleControlDataTime() {
        return bleControlDataTime;
    }

    public void setBleControlDataTime(Long bleControlDataTime) {
        this.bleControlDataTime = bleControlDataTime;
    }

    public BleEcoReadSchedules getBleEcoReadSchedules() {
        return bleEcoReadSchedules;
    }

    public void setBleEcoReadSchedules(BleEcoReadSchedules bleEcoReadSchedules) {
        this.bleEcoReadSchedules = bleEcoReadSchedules;
    }

    public boolean isBleBackendBusy() {
        return isBleBackendBusy;
    }

    public void setBleBackendBusy(boolean bleBackendBusy) {
        isBleBackendBusy = bleBackendBusy;
    }

    public boolean isBleControlBusy() {
        return isBleControlBusy;
    }

    public void setBleControlBusy(boolean bleControlBusy) {
        isBleControlBusy = bleControlBusy;
    }

    public boolean isBleControlWaitForRescan() {
        return isBleControlWaitForRescan;
    }

    public void setBleControlWaitForRescan(boolean bleControlWaitForRescan) {
        isBleControlWaitForRescan = bleControlWaitForRescan;
    }

    public Long getBleControlOutOfSyncFirstTime() {
        return bleControlOutOfSyncFirstTime;
    }

    public void setBleControlOutOfSyncFirstTime(Long bleControlOutOfSyncFirstTime) {
        this.bleControlOutOfSyncFirstTime = bleControlOutOfSyncFirstTime;
    }

    public boolean isIndicateBleControlNeedSync() {
        return isIndicateBleControlNeedSync;
    }

    public void setIndicateBleControlNeedSync(boolean indicateBleControlNeedSync) {
        isIndicateBleControlNeedSync = indicateBleControlNeedSync;
    }

    public PublicKey getSecurePublicKey() {
        return securePublicKey;
    }

    public void setSecurePublicKey(PublicKey securePublicKey) {
        this.securePublicKey = securePublicKey;
    }

    public boolean isSecureBackendBusy() {
        return isSecureBackendBusy;
    }

    public void setSecureBackendBusy(boolean secureBackendBusy) {
        isSecureBackendBusy = secureBackendBusy;
    }

    public boolean isIndicateWifiNeedSync() {
        return isIndicateWifiNeedSync;
    }

    public void setIndicateWifiNeedSync(boolean indicateWifiNeedSync) {
        isIndicateWifiNeedSync = indicateWifiNeedSync;
    }

    public long getWifiNeedSyncLastUpdateRequestTime() {
        return wifiNeedSyncLastUpdateRequestTime;
    }

    public void setWifiNeedSyncLastUpdateRequestTime(long wifiNeedSyncLastUpdateRequestTime) {
        this.wifiNeedSyncLastUpdateRequestTime = wifiNeedSyncLastUpdateRequestTime;
    }
}
