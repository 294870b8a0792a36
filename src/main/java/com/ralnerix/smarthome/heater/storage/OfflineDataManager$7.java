/*
 * Completes a write of a zone's adaptive start setting. The offline device request is closed for
 * every outcome. The cached zone, matched by both device id and zone entity id, takes the new flag
 * only on success. The optional callback then gets the write's own success, id and error.
 */
package com.ralnerix.smarthome.heater.storage;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;

class OfflineDataManager$7 implements AdaxDeviceConnector.IWriteCallback {
    final OfflineDataManager offlineDataManager;
    final long zoneEntityId;
    final boolean isEnabled;
    final SmartHeaterDataManager.IAsyncSetCallback callback;

    OfflineDataManager$7(OfflineDataManager manager, long zoneEntityId, boolean isEnabled, SmartHeaterDataManager.IAsyncSetCallback callback) {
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
            // A missing zone is skipped without notice; the callback below still runs.
            if (zone != null)
                zone.getEntity().setAdaptiveStartEnabled(isEnabled);
        }
        if (callback != null)
            callback.gotResult(success, deviceId, zoneEntityId, errorHolder);
    }
}
