/*
 * Small replacement for the ESP-Touch library's IEsptouchResult, written from this app's calls
 * (scan/ESPTouchScanner) only; not the library's code.
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/**
 * One outcome of an {@link IEsptouchTask}: either a device that answered (isSuc true, with its
 * BSSID and address) or, when no device answered, a failed result (isSuc false), cancelled when
 * the task was interrupted.
 */
public interface IEsptouchResult {

    boolean isSuc();

    boolean isCancelled();

    /**
     * The answering device's BSSID as "aa:bb:cc:dd:ee:ff" (lower-case hex), or null for a failed
     * result.
     */
    String getBssid();

    /**
     * The answering device's IPv4 address, or null for a failed result.
     */
    InetAddress getInetAddress();
}
