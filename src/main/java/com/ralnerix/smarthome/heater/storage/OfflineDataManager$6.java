/*
 * Completes a write that turns open-window detection on or off for a zone. After the offline
 * device request is closed, a successful write updates the cached zone found by device id and zone
 * entity id. The result is then handed unchanged to the optional callback.
 */
package com.ralnerix.smarthome.heater.storage;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;

class OfflineDataManager$6 implements AdaxDeviceConnector.IWriteCallback {
    final OfflineDataManager offlineDataManager;
    final long zoneEntityId;
    final boolean isEnabled;
    final SmartHeaterDataManager.IAsyncSetCallback callback;

    OfflineDataManager$6(OfflineDataManager manager, long zoneEntityId, boolean isEnabled, SmartHeaterDataManager.IAsyncSetCallback callback) {
        this.offlineDataManager = manager;
        this.zoneEntityId = zoneEntityId;
        this.isEnabled = isEnabled;
        this.callback = callback;
    }

    @Override
    public void onWrote(boolean success, Long deviceId, ClientErrorHolder errorHolder) {
        // TODO: check if error exists?
        offlineDataManager.afterOfflineDeviceRequest(deviceId, success, false);
        if (success) {
            ZoneWrapper zone = SmartHeaterDataManager.findByIds(offlineDataManager.dataCache.zones, deviceId, zoneEntityId);
            if (zone != null) {
                zone.getEntity().setOpenWindowDetectionEnabled(isEnabled);
                // Switching detection off also clears any cached open-window state, so a window
                // flagged as open earlier does not stay set while detection is disabled.
                if (!isEnabled)
                    zone.getEntity().setOpenWindow(false);
            }
        }
        if (callback != null)
            callback.gotResult(success, deviceId, zoneEntityId, errorHolder);
    }
}
