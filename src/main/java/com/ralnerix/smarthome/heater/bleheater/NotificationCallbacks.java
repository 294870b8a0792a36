/*
 * Tracks at most one outstanding device command and delivers its result through a callback.
 * afterSentCommand registers the callback and posts a timeout runnable on the UI handler.
 * afterNotified collects OK_PACKETS chunks in sequence order, re-arming the timeout while more
 * chunks are announced. A final chunk, any other status, an out-of-order chunk, the timeout, a
 * newer command or clear all end in finishCommand. finishCommand optionally confirms the job with
 * the device, joins the chunk payloads, resets the state and only then runs the callback.
 */
package com.ralnerix.smarthome.heater.bleheater;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 ***************************************************************************
 * notify & timeout handling of sent commands
 ***************************************************************************
 */
class NotificationCallbacks {
    final private static String LOG_TAG = "NotificationCallbacks";

    final private AdaxBLEDevice bleDevice;
    final private android.os.Handler uiHandler;
    final private long timeoutLimitMs;
    /**
     * Used only for the first wait of a command sent with isLongTimeout; every later chunk re-arms
     * with timeoutLimitMs.
     */
    final private long timeoutLimitLongMs;
    /**
     * When true, every finished command and every command sent without result processing calls
     * confirmJobFinished on the device.
     */
    private boolean isConfirmingJobsFinished;

    /**
     * State of the single pending command; these three are null again after finishCommand.
     */
    private IAdaxDeviceCommandCallback lastCommandCallback;
    private List<byte[]> lastCommandResponseChunks;
    private java.lang.Runnable lastCommandTimeoutRunnable;

    public NotificationCallbacks(AdaxBLEDevice bleDevice, Handler uiHandler, long timeoutLimitMs, long timeoutLimitLongMs, boolean isConfirmingJobsFinished) {
        this.bleDevice = bleDevice;
        this.uiHandler = uiHandler;
        this.timeoutLimitMs = timeoutLimitMs;
        this.timeoutLimitLongMs = timeoutLimitLongMs;
        this.isConfirmingJobsFinished = isConfirmingJobsFinished;
    }

    public void clear() {
        finishCommand(AdaxDevice.CommandStatus.ERROR_UNKNOWN.getId());
    }

    public void afterNotified(byte successCode, byte[] buf) {

        if (successCode == AdaxDevice.CommandStatus.OK_PACKETS.getId()) {
            byte seq = -1;
            if (buf != null && buf.length >= 2) {
                seq = buf[1];
            }

            boolean todoFinish = true;
            // A zero in byte 2 means more chunks follow; any other value, or a buffer shorter than
            // 3 bytes, ends the response.
            if (buf != null && buf.length >= 3 && buf[2] == 0)
                todoFinish = false;

            byte seqTotal = -1;
            if (lastCommandResponseChunks != null && lastCommandResponseChunks.size() > 0) {
                int sz = lastCommandResponseChunks.size();
                seqTotal = lastCommandResponseChunks.get(sz - 1)[1];
            }

            // The first chunk must carry sequence 0, because seqTotal stays -1 with no stored
            // chunks; after chunks 0 and 1 the next must be 2.
            if (seq == seqTotal + 1) {

                if (lastCommandResponseChunks == null) lastCommandResponseChunks = new ArrayList<>();
                lastCommandResponseChunks.add(java.util.Arrays.copyOf(buf, buf.length));

                if (todoFinish) {
                    finishCommand(successCode);
                } else if (lastCommandTimeoutRunnable != null) {
                    // Restarts the countdown so the limit applies to the gap between chunks rather
                    // than to the whole response.
                    uiHandler.removeCallbacks(lastCommandTimeoutRunnable);
                    uiHandler.postDelayed(lastCommandTimeoutRunnable, timeoutLimitMs);
                }

            } else {
                Log.e(LOG_TAG, "afterNotified: unexpected packet no");
                finishCommand(AdaxDevice.CommandStatus.ERROR_UNKNOWN.getId());
            }

        } else
            finishCommand(successCode);

    }

    private void finishCommand(byte successCode) {
        // The confirmation happens before the callback runs and also when no callback is pending.
        tryConfirmCommand();

        byte[] buf = lastCommandCallback != null ? assemblePacketMessage(lastCommandResponseChunks) : null;
        IAdaxDeviceCommandCallback callback = lastCommandCallback;

        // State is cleared before the callback runs, so the callback can send a new command
        // without that command being finished as an error.
        if (lastCommandTimeoutRunnable != null) uiHandler.removeCallbacks(lastCommandTimeoutRunnable);
        lastCommandCallback = null;
        lastCommandResponseChunks = null;
        lastCommandTimeoutRunnable = null;

        if (callback != null) {
            callback.run(successCode, buf, false);
        }
    }

    public void afterSentCommand(final IAdaxDeviceCommandCallback callback, boolean isLongTimeout, boolean willProcessResult) {
        // Only one command is tracked, so a still-pending one is ended with ERROR_UNKNOWN before
        // the new one replaces it.
        if (this.lastCommandCallback != null) {
            finishCommand(AdaxDevice.CommandStatus.ERROR_UNKNOWN.getId());
        }

        if (willProcessResult) {
            java.lang.Runnable runnableTimeout = () -> this.maybeTimeoutCommand(callback);
            this.lastCommandCallback = callback;
            this.lastCommandResponseChunks = null;
            this.lastCommandTimeoutRunnable = runnableTimeout;
            this.uiHandler.postDelayed(runnableTimeout, isLongTimeout ? this.timeoutLimitLongMs : this.timeoutLimitMs); // timeout
        } else {
            // Without result processing, the job is confirmed at once and the callback gets a null
            // buffer with wasError true.
            if (isConfirmingJobsFinished) bleDevice.confirmJobFinished();

            if (callback != null) {
                callback.run(AdaxDevice.CommandStatus.ERROR_UNKNOWN.getId(), null, true);
            }
        }
    }

    protected void maybeTimeoutCommand(IAdaxDeviceCommandCallback callback) {
        // The identity check keeps a timeout runnable from ending a command other than the one it
        // was posted for.
        if (this.lastCommandCallback == callback) {
            Log.w(LOG_TAG, "maybeTimeoutCommand: timing out");
            finishCommand(AdaxDevice.CommandStatus.ERROR_UNKNOWN.getId());
        }
    }

    private void tryConfirmCommand() {
        if (isConfirmingJobsFinished) {
            bleDevice.confirmJobFinished();
        }
    }

    /**
     * Joins the bytes after each chunk's 3-byte header in list order; chunks of 3 bytes or fewer
     * add nothing, and a null or empty list gives null.
     */
    private byte[] assemblePacketMessage(List<byte[]> packets) {
        int size = packets != null ? packets.size() : 0;

        if (size > 0) {

            // Capacity is the sum of the payloads of all packets. Example: packets of 20, 20
            // and 10 bytes give capacity 41 and 41 copied bytes.
            int capacity = 0;
            for (byte[] p : packets) capacity += Math.max(0, p.length - 3);
            byte[] buf = new byte[capacity];

            int off = 0;
            for (int i = 0; i < size; ++i) {
                byte[] packet = packets.get(i);

                int s = packet.length;
                for (int si = 3; si < s; ++si)
                    buf[off++] = packet[si];
            }

            if (off != capacity)
                buf = Arrays.copyOfRange(buf, 0, off);

            return buf;
        }

        return null;
    }
}
