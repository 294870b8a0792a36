/*
 * Small replacement for the ESP-Touch library's EsptouchTask, written from this app's calls
 * (scan/ESPTouchScanner) only; not the library's code and not its wire protocol.
 *
 * Wire format (this replacement's own, plain UDP):
 *   Request: one datagram, sent to the target address on port 47001 every 500 ms while the task
 *     runs. It holds three fields in this order: SSID, BSSID, password. Each field is one unsigned
 *     length byte followed by that many bytes of the UTF-8 text (a field is cut at 255 bytes; Wi-Fi
 *     SSIDs are at most 32 bytes and passphrases at most 64). An empty password is a zero length.
 *   Answer: a device answers with one datagram of exactly 10 bytes to port 47002 of the sender
 *     (the request's source address and port): 6 bytes of its BSSID followed by the 4 bytes of its
 *     IPv4 address (network order). Datagrams of any other length are ignored; repeated answers
 *     from the same BSSID count once.
 *   Target address: system property "esptouch.target", default the broadcast address
 *     255.255.255.255 (tests set 127.0.0.1).
 *   Time-out: the one the app passes, in milliseconds.
 */
package com.espressif.iot.esptouch;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EsptouchTask implements IEsptouchTask {

    private static final String LOG_TAG = EsptouchTask.class.getSimpleName();

    private static final String TARGET_PROPERTY = "esptouch.target";
    private static final String DEFAULT_TARGET = "255.255.255.255";

    private static final int TARGET_PORT = 47001;
    private static final int LISTEN_PORT = 47002;
    private static final long SEND_INTERVAL_MS = 500;
    private static final int ANSWER_LENGTH = 10;
    private static final int MAX_FIELD_LENGTH = 255;

    private final Object lock = new Object();

    private final String apSsid;
    private final String apBssid;
    private final String apPassword;
    private final int timeoutMs;

    private IEsptouchListener listener;
    private DatagramSocket socket;
    private boolean interrupted;

    /**
     * The context is accepted as the app passes it; this replacement needs nothing from it.
     */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, int timeoutMs, Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        synchronized (lock) {
            this.listener = esptouchListener;
        }
    }

    @Override
    public void interrupt() {
        synchronized (lock) {
            interrupted = true;
            // Closing the socket ends a blocking receive at once.
            if (socket != null) {
                socket.close();
            }
        }
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        Set<String> answeredBssids = new LinkedHashSet<>();
        DatagramSocket datagramSocket = null;
        try {
            InetAddress target = InetAddress.getByName(System.getProperty(TARGET_PROPERTY, DEFAULT_TARGET));
            byte[] request = buildRequest();

            datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(true);
            datagramSocket.bind(new InetSocketAddress(LISTEN_PORT));
            datagramSocket.setBroadcast(true);
            synchronized (lock) {
                if (interrupted) {
                    datagramSocket.close();
                    return failedResult(results);
                }
                socket = datagramSocket;
            }

            DatagramPacket requestPacket = new DatagramPacket(request, request.length, target, TARGET_PORT);
            byte[] answerBuffer = new byte[ANSWER_LENGTH + 1];
            long deadline = System.currentTimeMillis() + timeoutMs;
            long nextSend = System.currentTimeMillis();
            while (!isInterrupted() && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)) {
                long now = System.currentTimeMillis();
                if (now >= deadline) {
                    break;
                }
                if (now >= nextSend) {
                    try {
                        datagramSocket.send(requestPacket);
                    } catch (IOException e) {
                        if (isInterrupted()) {
                            break;
                        }
                        // A network that is not ready yet is retried with the next send.
                        Log.w(LOG_TAG, "Sending request failed: " + e.getMessage());
                    }
                    nextSend = now + SEND_INTERVAL_MS;
                }
                long wait = Math.min(nextSend, deadline) - System.currentTimeMillis();
                if (wait <= 0) {
                    continue;
                }
                datagramSocket.setSoTimeout((int) wait);
                DatagramPacket answer = new DatagramPacket(answerBuffer, answerBuffer.length);
                try {
                    datagramSocket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (answer.getLength() != ANSWER_LENGTH) {
                    continue;
                }
                byte[] data = answer.getData();
                int offset = answer.getOffset();
                String bssid = formatBssid(data, offset);
                if (!answeredBssids.add(bssid)) {
                    continue;
                }
                byte[] ip = new byte[4];
                System.arraycopy(data, offset + 6, ip, 0, 4);
                IEsptouchResult result = new EsptouchResult(true, false, bssid, InetAddress.getByAddress(ip));
                results.add(result);
                IEsptouchListener currentListener;
                synchronized (lock) {
                    currentListener = listener;
                }
                if (currentListener != null) {
                    currentListener.onEsptouchResultAdded(result);
                }
            }
        } catch (IOException e) {
            // After interrupt this is the closed socket ending the receive.
            if (!isInterrupted()) {
                Log.w(LOG_TAG, "ESP-Touch task failed: " + e.getMessage());
            }
        } finally {
            synchronized (lock) {
                socket = null;
            }
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
        if (results.isEmpty()) {
            return failedResult(results);
        }
        return results;
    }

    private boolean isInterrupted() {
        synchronized (lock) {
            return interrupted;
        }
    }

    private List<IEsptouchResult> failedResult(List<IEsptouchResult> results) {
        results.add(new EsptouchResult(false, isInterrupted(), null, null));
        return results;
    }

    private byte[] buildRequest() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeField(out, apSsid);
        writeField(out, apBssid);
        writeField(out, apPassword);
        return out.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream out, String value) {
        byte[] bytes = value != null ? value.getBytes(StandardCharsets.UTF_8) : new byte[0];
        int length = Math.min(bytes.length, MAX_FIELD_LENGTH);
        out.write(length);
        out.write(bytes, 0, length);
    }

    private static String formatBssid(byte[] data, int offset) {
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", data[offset + i] & 0xFF));
        }
        return sb.toString();
    }
}
