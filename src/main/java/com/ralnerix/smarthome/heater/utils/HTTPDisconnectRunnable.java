package com.ralnerix.smarthome.heater.utils;

import java.net.HttpURLConnection;

/**
 * Runnable that disconnects HttpURLConnection on behalf of another thread
 */

public class HTTPDisconnectRunnable implements Runnable {

    /**
     * Held so that running this on another thread can end a blocking request.
     */
    private HttpURLConnection conn;
    private volatile boolean isCancelled;

    /**
     * Constructor with parameters
     * @param conn Http connection
     */
    public HTTPDisconnectRunnable(HttpURLConnection conn) {
        setup(conn);
    }

    /**
     * Set up or re-setup this instance
     * @param conn HTTP connection to disconnect
     */
    private void setup(HttpURLConnection conn) {
        this.conn = conn;
        this.isCancelled = false;

    }

    /**
     * Cancel flag setting
     */
    public void cancel() {
        // Only stops a disconnect that has not run yet. One already done is not undone.
        this.isCancelled = true;
    }

    /**
     * Run method
     */
    @Override
    public void run() {
        // Does nothing when cancelled or when no connection was given.
        if (!isCancelled && conn != null)
            conn.disconnect();
    }
}
