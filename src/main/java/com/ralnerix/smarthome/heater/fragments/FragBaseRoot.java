/*
 * Root-screen base that starts with empty group, zone and device lists marked dirty, decides
 * whether group tab names appear, and releases its periodic home updates when hidden. When it
 * becomes invisible it unsubscribes the homes callback and then drains pending home request ids,
 * handing each to afterRequest.
 */
package com.ralnerix.smarthome.heater.fragments;

import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * FragBaseRoot - base root fragment.
 */
public abstract class FragBaseRoot extends FragBaseMain {

    public FragBaseRoot() {
        userGroups = new ArrayList<>();
        zones = new ArrayList<>();
        devices = new ArrayList<>();
        isDataDirty = true;
    }

    protected boolean isShowGroupTabsNames() {
        List<UserGroupWrapper> localUserGroups = getUserGroups();
        int groupCount = localUserGroups != null ? localUserGroups.size() : 0;
        // && binds tighter than ||. For example, 3 groups gives true, 1 group gives true only when
        // there is no owned group, and 0 groups or a null list gives false.
        return groupCount > 1 || groupCount == 1 && !isWithOwnedGroup();
    }

    @Override
    public boolean isShowRootNavigation() {
        return false;
    }

    /**
     * A result of -1 means no navigation index; subclasses that have one override this.
     */
    public int getNavigationIndex() {
        // default: no navigation index
        return -1;
    }

    protected void unsubscribePeriodUpdate() {
        // get manager
        FragmentSharedData mainSharedData = getSharedData();

        // Without shared data it returns early, so the request queue is not drained either.
        if (mainSharedData == null) {
            return;
        }

        SmartHeaterDataManager mainDataManager = mainSharedData.getDataManager();
        if (mainDataManager != null) {
            mainDataManager.removeGetHomesInfoCallback(getHomesCallback);
        }

        markRequestQueueFinished(homesRequestIds);
    }
    private void markRequestQueueFinished(Queue<Long> requestQueue) {
        if (requestQueue != null) {
            Long requestId;
            // poll() empties the queue, so each pending id reaches afterRequest exactly once.
            while ((requestId = requestQueue.poll()) != null) {
                afterRequest(requestId);
            }
        }
    }

    @Override
    protected void onBecameInvisible() {
        // Unsubscribing happens before super, so the homes callback is removed before the base
        // class's invisible handling runs.
        unsubscribePeriodUpdate();

        super.onBecameInvisible();
    }

}
