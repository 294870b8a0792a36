package com.ralnerix.smarthome.heater.scan;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ralnerix.smart.heater.utils.MathUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scanner that iterates over every potential IP and try to detect at which IP a device that supports our API present
 */
public abstract class BruteForceScanner extends NetworkScanner {
    /**
     * Upper bound on scan threads, whatever the subnet size. Past this cap each thread takes a
     * wider address range instead.
     */
    private static final int MAX_SCAN_THREADS = 16;

    private static final String LOG_TAG = BruteForceScanner.class.getSimpleName();

    /**
     * Guards isScanning, isChangingState, the threads list and every ScanThread's done flag.
     */
    private final Object stateLock;
    private boolean isScanning;
    private boolean isChangingState;
    private List<ScanThread> threads;

    private int port;
    private String urlPart;
    private int pingTimeoutMS;
    private int connectionTimeoutMS;
    private int readTimeoutMS;
    private long startDelayMS;
    private int preferedMaxRangeForThread;
    private boolean skipPing;

    /**
     * Pinging is switched off and each thread is sized for about 8 addresses. Nothing shown here
     * changes either value.
     */
    public BruteForceScanner(Context context, int port, String urlPart, int pingTimeoutMS, int connectionTimeoutMS, int readTimeoutMS, long startDelayMS) {
        super(context);
        this.port = port;
        this.urlPart = urlPart;
        this.stateLock = new Object();
        this.pingTimeoutMS = pingTimeoutMS;
        this.connectionTimeoutMS = connectionTimeoutMS;
        this.readTimeoutMS = readTimeoutMS;
        this.startDelayMS = startDelayMS;
        this.preferedMaxRangeForThread = 8;
        this.skipPing = true;
    }

    @SuppressWarnings("all")
    protected boolean tryPinging(int ipInt) {
        // skipPing is set only in the constructor, to true, so every address goes straight to the
        // HTTP probe.
        if (skipPing) {
            return true;
        }
        try {
            byte[] targetAddressBytes = NetworkUtils.getIpV4Bytes(ipInt);
            InetAddress targetAddress = InetAddress.getByAddress(targetAddressBytes);
            System.out.println("Pinging: " + targetAddress.getHostAddress());
            if (targetAddress.isReachable(pingTimeoutMS)) {
                return true;
            }
        } catch (UnknownHostException e) {
            Log.e(LOG_TAG, "tryPinging unknown host", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "tryPinging IO error", e);
        }
        return false;
    }

    protected SupportTestResult tryTestResponse(int ipInt) {
        String ipStr = NetworkUtils.getIpV4String(ipInt);
        String urlStr = "http://" + ipStr + ":" + Integer.toString(port) + "/" + (urlPart != null ? urlPart : "");

        URL url;

        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "tryTestResponse malformed url", e);
            return null;
        }

        HttpURLConnection urlConnection = null;

        InputStream is = null;

        SupportTestResult testResult = null;

        try {

            urlConnection = (HttpURLConnection) url.openConnection();
            // Asks the device to close the connection after answering, so no connection is kept
            // open per probed address.
            urlConnection.setRequestProperty("Connection", "close");

            urlConnection.setConnectTimeout(connectionTimeoutMS);
            urlConnection.setReadTimeout(readTimeoutMS);

            is = urlConnection.getInputStream();
            // The body stream is handed over still open and is closed in finally below, before
            // disconnect.
            testResult = isSupported(is, ipStr);

        } catch (IOException e) {
            // no answering device at this address, treated as unsupported
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "tryTestResponse could not close stream", e);
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }


        // Null means no usable answer: a malformed URL, any IOException, or a null from
        // isSupported.
        return testResult;
    }

    /**
     * Called on a scan thread with the open response body. It may return null or an incompatible
     * result to reject the address.
     */
    protected abstract SupportTestResult isSupported(InputStream is, String ipStr);

    private void afterScanFinished() {
        synchronized (stateLock) {
            threads = null;
            isScanning = false;
            isChangingState = false;
            Log.d(LOG_TAG, "brute force network discovery stopped");
        }
        afterStateChanged();
    }

    /**
     * Splits the host range of the current subnet across ScanThreads. Returns null for a /31 or
     * /32 (hostCount < 1) and for ranges over 65536 hosts, which makes the start fail.
     */
    private List<ScanThread> setupScanThreads(int ip, int netMask) {
        // Reversing the bytes turns the network-order ip and mask into plain numbers, so
        // consecutive addresses differ by 1.
        int rev = Integer.reverseBytes(netMask);
        long fromLong = MathUtils.toUnsignedLong(Integer.reverseBytes(ip) & rev) + 1; // +1 to omit network address
        // Example /24: ~rev is 255, hostCount 253, from = network+1 and to = network+254, so .1 to
        // .254 are scanned inclusively.
        int hostCount = ~rev - 2; // -2 to omit network and broadcast address
        long toLong = fromLong + hostCount;
        if (hostCount > 65536) {
            Log.e(LOG_TAG, "Insanely wide network range " + hostCount);
        } else if (hostCount > 0) {
            // calculating how many threads we will need to scan whole range
            int threadCount = ((hostCount - 1) / preferedMaxRangeForThread) + 1;
            // capping threadCount
            if (threadCount > MAX_SCAN_THREADS) {
                threadCount = MAX_SCAN_THREADS;
            }
            // calculating how many address each thread must scan, threadCount * threadRange >= hostCount
            int threadRange = hostCount / threadCount;
            // Example /24: 253 hosts give (252/8)+1 = 32 threads, capped to 16. 253/16 = 15 is
            // rounded up to 16, so threads 0-14 take 16 addresses each and the last takes the
            // remaining 14.
            if (threadCount * threadRange != hostCount) {
                threadRange++;
            }
            List<ScanThread> threads = new ArrayList<>(threadCount);
            long lastTo = fromLong;
            for (int i = 0; i < threadCount; i++) {
                long from = lastTo;
                long to;
                // The last thread always ends at toLong, so rounding can never leave addresses
                // uncovered.
                if (i == threadCount - 1) {
                    to = toLong;
                } else {
                    to = from + (threadRange - 1);
                }
                lastTo = to + 1;
                Log.i(LOG_TAG, "Thread range " + NetworkUtils.getIpV4String(Integer.reverseBytes((int) from)) + " " + NetworkUtils.getIpV4String(Integer.reverseBytes((int) to)));
                // 16777343 is 127.0.0.1 in network byte order
                threads.add(new ScanThread(from, to, ip, 16777343, startDelayMS));
            }
            return threads;
        }
        return null;
    }

    protected void afterThreadFinished(ScanThread scanThread) {
        // logic to determine if scanning is finished is too complicated to do atomically
        // so it is done under stateLock
        boolean isFinished = false;
        synchronized (stateLock) {
            // but this is the only call that sets done
            scanThread.setDone();

            List<ScanThread> threads = this.threads;
            if (threads != null && threads.size() > 0) {
                isFinished = true;
                for (ScanThread thread : threads) {
                    // checking if any thread isn't finished
                    if (!thread.isDone()) {
                        isFinished = false;
                        break;
                    }
                }
                // if not then we assume scanning is finished
            } else {
                // if all threads are finished then threads list is nullified
                // if we get here than we can assume that scanning is finished
                isFinished = true;
            }
        }

        // afterScanFinished takes stateLock itself and calls afterStateChanged outside it. Only
        // the call that sees every thread done gets here.
        if (isFinished) {
            afterScanFinished();
        }
    }

    @Override
    public boolean startScan() {
        int ip = 0;
        int netMask = 0;

        // Refuses to start while a start or stop is in progress, while already scanning, off WiFi,
        // or without an address. A netMask of -1 is 255.255.255.255.
        synchronized (stateLock) {
            WifiManager manager = getWifiManager();
            if (manager == null) {
                return false;
            }
            if (isChangingState) {
                return false;
            }
            if (isScanning) {
                return false;
            }
            Context context = getContext();
            if (NetworkUtils.getNetworkMode(context) != NetworkUtils.NetworkMode.WIFI) {
                return false;
            }
            ip = NetworkUtils.getIPV4(context);
            netMask = NetworkUtils.getIpV4NetMask(context, LOG_TAG);
            if (ip == 0) {
                return false;
            }
            if (netMask == 0 || netMask == -1) {
                return false;
            }
            isChangingState = true;
        }

        // Built outside the lock. isChangingState set above makes concurrent startScan and
        // stopScan calls return false meanwhile.
        List<ScanThread> theadList = setupScanThreads(ip, netMask);
        boolean success = (theadList != null && theadList.size() > 0);

        synchronized (stateLock) {
            if (success) {
                this.threads = theadList;
                isScanning = true;
                Log.d(LOG_TAG, "brute force network discovery started");
            } else {
                Log.d(LOG_TAG, "brute force network discovery start failed");
            }
            isChangingState = false;
        }

        // Threads start only after the list is published under stateLock, so afterThreadFinished
        // always finds them in this.threads.
        if (success) {
            for (ScanThread thread : theadList) {
                thread.start();
            }
        }
        if (success) {
            afterStateChanged();
        }
        return success;
    }

    @Override
    @SuppressWarnings("all")
    public boolean stopScan() {
        synchronized (stateLock) {
            WifiManager manager = getWifiManager();
            if (manager == null) {
                return false;
            }
            if (isChangingState) {
                return false;
            }
            if (!isScanning) {
                return false;
            }
            // Left true here. Only afterScanFinished clears it, once the last interrupted thread
            // reports, so start and stop are refused until then.
            isChangingState = true;

            List<ScanThread> threadsCopy = null;
            synchronized (stateLock) {
                // under stateLock we're making copy of list of threads
                // safe because start thread assigns to threads under stateLock as well and elements will never be removed
                // (until threads won't enter afterScanFinished that nullifies threads under stateLock)
                threadsCopy = threads;
            }
            if (threadsCopy != null && threadsCopy.size() > 0) {
                for (Thread thread : threadsCopy) {
                    thread.interrupt();
                }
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

    /**
     * Scans the inclusive host-order range ipFrom..ipTo and skips ownIp and loopbackIp. Its done flag
     * is only touched under stateLock.
     */
    private class ScanThread extends Thread {
        private long ipFrom;
        private long ipTo;
        private int ownIp;
        private int loopbackIp;
        private long prendingStartDelayMS;
        private boolean isDone;

        public ScanThread(long from, long to, int ownIp, int loopbackIp, long startDelayMS) {
            ipFrom = from;
            ipTo = to;
            this.ownIp = ownIp;
            this.loopbackIp = loopbackIp;
            prendingStartDelayMS = startDelayMS;
        }

        /**
         * afterThreadFinished is reached whether the range completes or the thread is interrupted,
         * so the scanner can always leave the scanning state.
         */
        public void run() {
            final long SLICE_MS = 100;

            // we're waiting a specific amount of time before starting the scan
            // but in slices (SLICE_MS short) so the wait stays responsive
            // thread can be interrupted safely anytime
            while (prendingStartDelayMS > 0 && isThreadContinue()) {
                // The delay runs in whole slices, so 250 ms becomes three slices, or 300 ms.
                long toDecrement = SLICE_MS;
                prendingStartDelayMS -= toDecrement;
                try {
                    Thread.sleep(toDecrement);
                } catch (InterruptedException e) {
                    // sleep clears the interrupted flag, restoring it so the scan stops
                    interrupt();
                }
                if (prendingStartDelayMS == 0) {
                    // waking up exactly when start must occur
                    break;
                }
            }

            for (long ip = ipFrom; ip <= ipTo; ip++) {
                if (isThreadContinue()) {
                    // converting to network byte order
                    int ipAddrInt = Integer.reverseBytes((int) ip);
                    // Never probes this phone's own address or loopback.
                    if (ipAddrInt != ownIp && ipAddrInt != loopbackIp) {
                        boolean pingSuccess = tryPinging(ipAddrInt);
                        // Rechecked because a ping can block for up to pingTimeoutMS, and a stop
                        // may arrive meanwhile.
                        if (!isThreadContinue()) {
                            // anything after this may be broken because of early interruption
                            break;
                        }
                        if (pingSuccess) {
                            SupportTestResult testResult = tryTestResponse(ipAddrInt);
                            if (testResult != null && testResult.isCompatible()) {
                                // Runs on this scan thread, possibly at the same time as other
                                // scan threads.
                                afterDeviceDiscovered(testResult.getName(), testResult.getIpStr(), testResult.getExtra());
                            }
                        }
                    }
                } else {
                    // anything after this may be broken because of early interruption
                    break;
                }
            }
            // we're finished so we report to supervisor
            afterThreadFinished(this);
        }

        private boolean isThreadContinue() {
            // once thread is not alive it should not be continued (running more of the same code)
            return isAlive() && !isInterrupted();
        }

        public boolean isDone() {
            return isDone;
        }

        public void setDone() {
            isDone = true;
        }
    }

    /**
     * Returned by isSupported. Only results with isCompatible set are reported as discovered
     * devices.
     */
    public static class SupportTestResult {
        private String name;
        private String ipStr;
        private Object extra;
        private boolean isCompatible;

        public SupportTestResult(String name, String ipStr, Object extra, boolean isCompatible) {
            this.name = name;
            this.ipStr = ipStr;
            this.extra = extra;
            this.isCompatible = isCompatible;
        }

        public String getName() {
            return name;
        }

        public String getIpStr() {
            return ipStr;
        }

        public Object getExtra() {
            return extra;
        }

        public boolean isCompatible() {
            return isCompatible;
        }
    }
}
