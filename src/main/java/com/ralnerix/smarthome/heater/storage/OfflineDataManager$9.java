/*
 * Completes a schedule-related device write. It closes the pending update with true and closes the
 * offline device request with the actual success flag. It then passes the result and the schedule
 * entity id to the optional callback.
 */
package com.ralnerix.smarthome.heater.storage;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;

class OfflineDataManager$9 implements AdaxDeviceConnector.IWriteCallback {
    final OfflineDataManager offlineDataManager;
    final SmartHeaterDataManager.IAsyncSetCallback callback;
    final long scheduleEntityId;

    OfflineDataManager$9(OfflineDataManager manager, SmartHeaterDataManager.IAsyncSetCallback callback, long scheduleEntityId) {
        this.offlineDataManager = manager;
        this.callback = callback;
        this.scheduleEntityId = scheduleEntityId;
    }

    @Override
    public void onWrote(boolean success, Long deviceId, ClientErrorHolder errorHolder) {
        //TODO: check when fail??
        offlineDataManager.afterUpdateRequest(deviceId, true, errorHolder);
        // This is the only manager call that sees the real success flag; the update step just
        // above always gets true.
        offlineDataManager.afterOfflineDeviceRequest(deviceId, success, false);
        if (callback != null)
            callback.gotResult(success, deviceId, scheduleEntityId, errorHolder);
    }
}
