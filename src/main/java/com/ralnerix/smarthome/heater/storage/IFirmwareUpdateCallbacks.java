/*
 * Callbacks reporting a firmware update's step count, each finished step, and its outcome.
 */
package com.ralnerix.smarthome.heater.storage;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;

public interface IFirmwareUpdateCallbacks {
    void afterDeterminedStepCount(int totalSteps);

    void afterStep(int step);

    void afterFinished(boolean success, boolean didReboot, boolean wasCancelled, ClientErrorHolder errHolder);
}
