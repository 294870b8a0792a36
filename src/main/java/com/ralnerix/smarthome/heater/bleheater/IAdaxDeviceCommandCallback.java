package com.ralnerix.smarthome.heater.bleheater;

/*
 ***************************************************************************
 * Callback called after command execution/timeout or error.
 ***************************************************************************
 */
public interface IAdaxDeviceCommandCallback {
    /**
     * buf may be null. NotificationCallbacks passes wasError true only when no reply was awaited.
     */
    void run(byte successCode, byte[] buf, boolean wasError);
}
