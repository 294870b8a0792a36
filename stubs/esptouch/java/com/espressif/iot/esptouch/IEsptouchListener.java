/*
 * Small replacement for the ESP-Touch library's IEsptouchListener, written from this app's calls
 * (scan/ESPTouchScanner) only; not the library's code.
 */
package com.espressif.iot.esptouch;

/**
 * Told about each device that answers while an {@link IEsptouchTask} runs.
 */
public interface IEsptouchListener {

    /**
     * Called on the thread running {@link IEsptouchTask#executeForResults(int)}, once for every
     * device (BSSID) that answers, as soon as its answer arrives.
     */
    void onEsptouchResultAdded(IEsptouchResult result);
}
