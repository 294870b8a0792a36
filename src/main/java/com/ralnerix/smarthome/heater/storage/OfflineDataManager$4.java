/*
 * Handles the result of writing a temperature calibration for a zone's device. The offline request
 * is closed first on every outcome. Only on success is the new value copied into the cached zone
 * and, if it is found, the cached device. Any caller callback then gets the original result with
 * the zone entity id.
 */
package com.ralnerix.smarthome.heater.storage;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;

class OfflineDataManager$4 implements AdaxDeviceConnector.IWriteCallback {
    final OfflineDataManager offlineDataManager;
    final long zoneEntityId;
    final Integer temperatureDiff;
    final SmartHeaterDataManager.IAsyncSetCallback callback;

    OfflineDataManager$4(OfflineDataManager manager, long zoneEntityId, Integer temperatureDiff, SmartHeaterDataManager.IAsyncSetCallback callback) {
        this.offlineDataManager = manager;
        this.zoneEntityId = zoneEntityId;
        this.temperatureDiff = temperatureDiff;
        this.callback = callback;
    }

    @Override
    public void onWrote(boolean success, Long deviceId, ClientErrorHolder errorHolder) {
        // TODO: check if error exists?
        offlineDataManager.afterOfflineDeviceRequest(deviceId, success, false);
        if (success) {
            // The lookup must match both the returned device id and the zone entity id; no match
            // leaves the cache untouched, but the callback still runs.
            ZoneWrapper zone = SmartHeaterDataManager.findByIds(offlineDataManager.dataCache.zones, deviceId, zoneEntityId);
            if (zone != null) {
                zone.getEntity().setTemperatureCalibration(temperatureDiff);
                DeviceWrapper deviceWrapper = offlineDataManager.getDeviceByOfflineId(deviceId);
                if (deviceWrapper != null)
                    deviceWrapper.getEntity().setCalibrationTemperature(temperatureDiff);
            }
        }
        if (callback != null)
            callback.gotResult(success, deviceId, zoneEntityId, errorHolder);
    }
}
