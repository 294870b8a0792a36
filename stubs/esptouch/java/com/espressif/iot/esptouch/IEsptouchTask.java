/*
 * Small replacement for the ESP-Touch library's IEsptouchTask, written from this app's calls
 * (scan/ESPTouchScanner) only; not the library's code.
 */
package com.espressif.iot.esptouch;

import java.util.List;

/**
 * Sends Wi-Fi credentials on the local network and collects the devices that answer.
 */
public interface IEsptouchTask {

    void setEsptouchListener(IEsptouchListener esptouchListener);

    /**
     * Blocks until expectTaskResultCount devices answered (0 or less: until the time-out), the
     * time-out passed or {@link #interrupt()} was called. Returns the devices that answered, or a
     * single failed result when none did.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    /**
     * Ends a running {@link #executeForResults(int)} early; may be called from any thread.
     */
    void interrupt();
}
