/*
 * Buffers telemetry events in SQLite and sends them in batches from a background HandlerThread.
 * Inserts are posted to that thread. Every 30 seconds while started, pollTelemetry reads up to 100
 * newest events, passes them to sendTelemetryRunnable and then deletes that many newest rows. lock
 * serialises database work, while the agent's own monitor guards the started flag shared by
 * startTelemetry, pauseTelemetry and the poll's rescheduling.
 */
package com.ralnerix.smarthome.heater.storage;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.ralnerix.smart.heater.database.data.TelemetryAuditEvent;
import com.ralnerix.smarthome.heater.fragments.FragBaseCommon;

import java.util.List;

public class TelemetryAgent {
    private final SQLiteManager sqlite;
    private final Handler handler;
    private final FragBaseCommon.IRunnableWith<List<TelemetryAuditEvent>> sendTelemetryRunnable;
    private boolean started = false;
    private final Object lock = new Object();

    public TelemetryAgent(Context context, FragBaseCommon.IRunnableWith<List<TelemetryAuditEvent>> sendTelemetryRunnable) {
        sqlite = SQLiteManager.getInstance(context);
        HandlerThread thread = new HandlerThread("telemetryThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.sendTelemetryRunnable = sendTelemetryRunnable;

        // The first poll runs 30 seconds after construction.
        startTelemetry();
    }

    public synchronized void pauseTelemetry() {
        if (started) {
            handler.removeCallbacks(pollTelemetry);
            started = false;
        }
    }

    public synchronized void startTelemetry() {
        if (!started) {
            // Removing any queued poll first keeps at most one pending.
            handler.removeCallbacks(pollTelemetry);
            handler.postDelayed(pollTelemetry, 30000);
            started = true;
        }
    }

    public void insertEvent(TelemetryAuditEvent event) {
        insertEvent(event.data(), event.userId(), event.eventType(), event.severity(), event.date(), event.deviceId());
    }

    public void insertEvent(String data, long userId, long typeId, long severity, long date, Long deviceId) {
        // Runs on the telemetry thread, so inserts are queued behind or ahead of a poll, never
        // between its read and delete.
        handler.post(() -> {
            synchronized (lock) {
                sqlite.insertEvent(data, userId, typeId, severity, date, deviceId);
            }
        });
    }

    Runnable pollTelemetry = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                List<TelemetryAuditEvent> events = sqlite.getEvents(100);
                if (!events.isEmpty()) {
                    sendTelemetryRunnable.run(events);
                    // Rows are deleted once the send call returns, whatever it did. Since polls
                    // and inserts share one thread, the newest N rows are still the ones just
                    // read.
                    sqlite.removeEvents(events.size());
                }
            }

            synchronized (TelemetryAgent.this) {
                // A pause during the send leaves started false, so no further poll is queued.
                if (started) {
                    handler.removeCallbacks(pollTelemetry);
                    handler.postDelayed(pollTelemetry, 30000);
                }
            }
        }
    };
}
