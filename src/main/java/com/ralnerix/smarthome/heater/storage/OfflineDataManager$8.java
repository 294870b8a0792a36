/*
 * Handles the reply to creating a new schedule on a device and, when that worked, fills the
 * schedule with default intervals. A reply whose error type is other than zero is treated as
 * having no offline id, so control takes the failure branch. On the success path the intervals are
 * written in chunks, and the nested callback finishes the manager's bookkeeping before telling the
 * caller. On the failure path the update is closed and the caller gets a null result.
 */
package com.ralnerix.smarthome.heater.storage;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.List;

class OfflineDataManager$8 implements AdaxDeviceConnector.IWriteNewCallback {
    final OfflineDataManager offlineDataManager;
    final int timeZoneMinutesOffset;
    final SmartHeaterDataManager.IAsyncGetCallback callback;
    final long requestId;

    OfflineDataManager$8(OfflineDataManager manager, int timeZoneMinutesOffset, SmartHeaterDataManager.IAsyncGetCallback callback, long requestId) {
        this.offlineDataManager = manager;
        this.timeZoneMinutesOffset = timeZoneMinutesOffset;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public void onWrote(Long offlineId, Long deviceId, ClientErrorHolder errorHolder) {
        // For example, an error type of 2 discards an offline id of 5, while type 0 or a null
        // holder keeps it.
        if (errorHolder != null && errorHolder.getErrorTypeId() != 0)
            offlineId = null;
        if (offlineId != null) {
            List<ScheduleInterval> list = EntityUtils.createScheduleIntervalsDefault(timeZoneMinutesOffset);
            SmartHeaterDataManager.IAsyncSetCallback rqCallback = (success, offlineId1, requestId1, errorHolder1) -> {
                if (errorHolder1 != null && errorHolder1.getErrorTypeId() != 0) {
                    ProjectUIUtils.logCommonError("set new schedule default intervals for device id: " + offlineId1, errorHolder1);
                }
                // The bookkeeping uses the id returned by the interval write, not deviceId, and
                // passes true even when the error was only logged above.
                offlineDataManager.afterUpdateRequest(offlineId1, true, errorHolder1);
                offlineDataManager.afterOfflineDeviceRequest(offlineId1, true, false);
                if (callback != null)
                    callback.gotResult(requestId1, offlineId1, requestId, errorHolder1);
            };
            offlineDataManager.setScheduleIntervalsChunked(deviceId, offlineId, list, rqCallback);
        } else {
            offlineDataManager.afterUpdateRequest(deviceId, true, errorHolder);
            if (callback != null)
                callback.gotResult(null, deviceId, requestId, errorHolder);
        }
    }
}
