/*
 * Completes a write of a zone's heater lock flag. It closes the offline device request whatever
 * the outcome. The cached zone is updated only when the write succeeded and the zone is found by
 * device id and zone entity id. The unchanged result then goes to the optional callback.
 */
package com.ralnerix.smarthome.heater.storage;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;

class OfflineDataManager$5 implements AdaxDeviceConnector.IWriteCallback {
    final OfflineDataManager offlineDataManager;
    final long zoneEntityId;
    final boolean isLocked;
    final SmartHeaterDataManager.IAsyncSetCallback callback;

    OfflineDataManager$5(OfflineDataManager manager, long zoneEntityId, boolean isLocked, SmartHeaterDataManager.IAsyncSetCallback callback) {
        this.offlineDataManager = manager;
        this.zoneEntityId = zoneEntityId;
        this.isLocked = isLocked;
        this.callback = callback;
    }

    @Override
    public void onWrote(boolean success, Long deviceId, ClientErrorHolder errorHolder) {
        // TODO: check if error exists?
        offlineDataManager.afterOfflineDeviceRequest(deviceId, success, false);
        if (success) {
            ZoneWrapper zone = SmartHeaterDataManager.findByIds(offlineDataManager.dataCache.zones, deviceId, zoneEntityId);
            if (zone != null)
                zone.getEntity().setHeatersLocked(isLocked);
        }
        // Runs on failure too, so the caller learns of every outcome, not just successful ones.
        if (callback != null)
            callback.gotResult(success, deviceId, zoneEntityId, errorHolder);
    }
}
