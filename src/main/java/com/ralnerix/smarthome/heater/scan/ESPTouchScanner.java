/*
 * Runs one ESPTouch provisioning round in the background. It sends the configured Wi-Fi SSID,
 * BSSID and password to nearby devices and reports each device that answers through the base
 * scanner's device callbacks. startScan checks its preconditions and launches an ESPTouchScanTask.
 * That task puts the scanner into the scanning state, blocks on the Espressif task, and resets the
 * state when the run ends. setParams must come before startScan, or the start is refused.
 */
package com.ralnerix.smarthome.heater.scan;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;

import java.net.InetAddress;
import java.util.List;

public class ESPTouchScanner extends NetworkScanner {

    private static final String LOG_TAG = ESPTouchScanner.class.getSimpleName();

    /**
     * Guards the Wi-Fi parameters and the scanTask, isScanning and isChangingState fields, which
     * are read on the caller's thread and written from the background task.
     */
    private final Object stateLock = new Object();

    private String wifiSsid;
    private String wifiBssid;
    private String wifiPassword;
    /**
     * Handed unchanged to EsptouchTask as its timeout and fixed at construction.
     */
    private int timeoutMs;

    private ESPTouchScanTask scanTask;
    private boolean isScanning;
    /**
     * True from an accepted start or stop request until the task reports that it started or
     * finished; while it is set, both startScan and stopScan refuse.
     */
    private boolean isChangingState;

    public ESPTouchScanner(Context context, int timeoutMs) {
        super(context);
        this.timeoutMs = timeoutMs;
    }

    public void setParams(String wifiSsid, String wifiBssid, String wifiPassword) {
        synchronized (stateLock) {
            this.wifiSsid = wifiSsid;
            this.wifiBssid = wifiBssid;
            this.wifiPassword = wifiPassword;
        }
    }

    private boolean isParamsSet() {
        synchronized (stateLock) {
            // The password only has to be non-null, so an empty one passes, while SSID and BSSID
            // must be non-empty.
            return this.wifiSsid != null && this.wifiSsid.length() > 0 &&
                    this.wifiBssid != null && this.wifiBssid.length() > 0 &&
                    this.wifiPassword != null;
        }
    }

    @Override
    public boolean startScan() {
        synchronized (stateLock) {
            if (getWifiManager() == null) {
                return false;
            }
            if (isChangingState) {
                return false;
            }
            if (this.isScanning) {
                return false;
            }
            Context context = getContext();
            if (NetworkUtils.getNetworkMode(context) != NetworkUtils.NetworkMode.WIFI) {
                return false;
            }
            if (!isParamsSet()) {
                return false;
            }
            // Returning true only means the task was handed off; isScanning stays false until
            // doInBackground calls afterScanStarted, so a stopScan in that gap is refused.
            isChangingState = true;
            ESPTouchScanTask task = new ESPTouchScanTask(this.wifiSsid, this.wifiBssid, this.wifiPassword, this.timeoutMs, context);
            scanTask = task;
            AndroidUtils.executeAsyncTask(task, new String[0]);
            return true;
        }
    }

    @Override
    public boolean stopScan() {
        synchronized (stateLock) {
            if (getWifiManager() == null) {
                return false;
            }
            if (isChangingState) {
                return false;
            }
            if (!isScanning) {
                return false;
            }
            // The flags are not cleared here; afterScanFinished clears them once doInBackground
            // returns after the interrupt.
            isChangingState = true;
            ESPTouchScanTask task = scanTask;
            if (task != null) {
                task.interruptTask();
            }
            return true;
        }
    }

    @Override
    public boolean isScanning() {
        synchronized (stateLock) {
            return isScanning;
        }
    }

    @Override
    public boolean isChangingState() {
        synchronized (stateLock) {
            return isChangingState;
        }
    }

    private void afterScanStarted(boolean succeed) {
        synchronized (stateLock) {
            if (succeed) {
                isScanning = true;
                Log.d(LOG_TAG, "ESPTouch discovery started");
            } else {
                Log.d(LOG_TAG, "ESPTouch discovery start failed");
            }
            isChangingState = false;
        }

        // The hook runs after stateLock has been released.
        if (succeed) {
            afterStateChanged();
        }
    }

    private void afterScanFinished() {
        synchronized (stateLock) {
            scanTask = null;
            isScanning = false;
            isChangingState = false;
            Log.d(LOG_TAG, "ESPTouch discovery stopped");
        }

        afterStateChanged();
    }

    /**
     * Holds its own copies of the parameters, so a setParams call during a run does not change
     * what the running task sends.
     */
    private class ESPTouchScanTask extends AsyncTask<String, Void, List<IEsptouchResult>> {

        private final Object lock = new Object();

        private IEsptouchTask esptouchTask;
        /**
         * Set by interruptTask so that a stop arriving before the EsptouchTask exists cancels the
         * run.
         */
        private boolean interrupted;

        private int timeoutMs;
        private String wifiSsid;
        private String wifiBssid;
        private String wifiPassword;
        private Context context;

        public ESPTouchScanTask(String wifiSsid, String wifiBssid, String wifiPassword, int timeout, Context applicationContext) {
            this.wifiSsid = wifiSsid;
            this.wifiBssid = wifiBssid;
            this.wifiPassword = wifiPassword;
            this.timeoutMs = timeout;
            this.context = applicationContext;
        }

        public void interruptTask() {
            synchronized (lock) {
                interrupted = true;
                if (esptouchTask != null) {
                    esptouchTask.interrupt();
                    // Clearing the reference means a second interruptTask call does not interrupt
                    // the Espressif task again.
                    esptouchTask = null;
                }
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... strings) {
            // Marks the scanner as scanning from the worker thread, which clears isChangingState
            // and fires afterStateChanged.
            afterScanStarted(true);

            IEsptouchListener esptouchListener = new IEsptouchListener() {
                @Override
                public void onEsptouchResultAdded(IEsptouchResult result) {
                    // Forwards only successful, non-cancelled answers that carry a BSSID; the
                    // BSSID becomes the macAddress argument and the host address becomes
                    // ipAddress, with no additional data.
                    if (!result.isCancelled() &&
                            result.isSuc()) {
                        String bssid = result.getBssid();
                        if (bssid != null) {
                            InetAddress inetAddress = result.getInetAddress();
                            afterDeviceDiscovered(bssid, inetAddress.getHostAddress(), null);
                        }
                    }
                }
            };

            IEsptouchTask task = null;
            // Created under lock so interruptTask either sees the task or finds null, never a
            // half-set reference. A stop that came before this point skips the run.
            synchronized (lock) {
                if (!interrupted) {
                    task = new EsptouchTask(this.wifiSsid, this.wifiBssid, this.wifiPassword, this.timeoutMs, this.context);
                    task.setEsptouchListener(esptouchListener);
                    esptouchTask = task;
                }
            }
            // Blocks until the round ends, expecting one device; if an interrupt came before
            // creation, results stays null and no device is contacted.
            List<IEsptouchResult> results = task != null ? task.executeForResults(1) : null;

            // Runs after both a completed and a skipped run, so the flags and scanTask are reset
            // before the task returns.
            afterScanFinished();

            return results;
        }
    }
}
