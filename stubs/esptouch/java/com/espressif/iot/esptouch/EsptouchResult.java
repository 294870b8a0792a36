/*
 * Small replacement for the ESP-Touch library's result type, written from this app's calls
 * (scan/ESPTouchScanner, which only sees IEsptouchResult) only; not the library's code.
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/**
 * Plain holder behind {@link IEsptouchResult}.
 */
class EsptouchResult implements IEsptouchResult {

    private final boolean suc;
    private final boolean cancelled;
    private final String bssid;
    private final InetAddress inetAddress;

    EsptouchResult(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
        this.suc = suc;
        this.cancelled = cancelled;
        this.bssid = bssid;
        this.inetAddress = inetAddress;
    }

    @Override
    public boolean isSuc() {
        return suc;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public InetAddress getInetAddress() {
        return inetAddress;
    }

    @Override
    public String toString() {
        return "EsptouchResult{suc=" + suc + ", cancelled=" + cancelled + ", bssid=" + bssid + ", inetAddress=" + inetAddress + "}";
    }
}
