/*
 * Completion handler for a device write tied to a schedule entity: it closes the manager's pending
 * update and offline-device request for the returned id, then reports the outcome with the
 * schedule entity id to an optional callback.
 */
package com.ralnerix.smarthome.heater.storage;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;

class OfflineDataManager$10 implements AdaxDeviceConnector.IWriteCallback {
    final OfflineDataManager offlineDataManager;
    final SmartHeaterDataManager.IAsyncSetCallback callback;
    final long scheduleEntityId;

    OfflineDataManager$10(OfflineDataManager manager, SmartHeaterDataManager.IAsyncSetCallback callback, long scheduleEntityId) {
        this.offlineDataManager = manager;
        this.callback = callback;
        this.scheduleEntityId = scheduleEntityId;
    }

    @Override
    public void onWrote(boolean success, Long requestId, ClientErrorHolder errorHolder) {
        // The update step always gets true, whatever success says; the real flag reaches only the
        // next call and the callback.
        offlineDataManager.afterUpdateRequest(requestId, true, errorHolder);
        offlineDataManager.afterOfflineDeviceRequest(requestId, success, false);
        if (callback != null)
            callback.gotResult(success, requestId, scheduleEntityId, errorHolder);
    }
}
