/*
 * Checks that TelemetryAgent holds inserted events in the SQLiteManager store until its poll, then
 * hands them to the sender callback as one batch and empties the store. It also checks that a
 * paused agent sends nothing until it is started again. Only the agent's own looper is advanced,
 * so only its clock decides when the poll runs.
 */
package com.ralnerix.smarthome.heater.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralnerix.smart.heater.database.data.TelemetryAuditEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Telemetry events stored by TelemetryAgent through SQLiteManager and read back for sending. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryAgentTest {

    @Test
    public void storedEventsAreSentNewestFirstOnThePollAndThenDropped() {
        Context context = RuntimeEnvironment.getApplication();
        List<List<TelemetryAuditEvent>> sent = new ArrayList<>();
        // These are the loopers that exist before the agent is built, so the one its construction
        // adds is the agent's thread.
        Set<Looper> otherLoopers = new HashSet<>(ShadowLooper.getAllLoopers());
        // Each batch is copied as it arrives, so the test keeps its contents.
        TelemetryAgent agent = new TelemetryAgent(context, events -> sent.add(new ArrayList<>(events)));
        // the agent's own thread, driven alone so that no other looper moves the clock under it
        ShadowLooper telemetryThread = ShadowLooper.getAllLoopers().stream()
                .filter(looper -> !otherLoopers.contains(looper)).map(looper -> shadowOf(looper)).findFirst().get();

        agent.insertEvent("app started", 42L, 3L, 1L, 1000L, null);
        agent.insertEvent(new TelemetryAuditEvent(null, 2L, 5L, "write failed", 7L, 42L, 2000L));
        telemetryThread.idleFor(Duration.ofSeconds(1));
        assertTrue("nothing is sent before the poll", sent.isEmpty());

        // After 1 s nothing was sent; 30 s more, 31 s in all, pass the first poll.
        telemetryThread.idleFor(Duration.ofSeconds(30));
        assertEquals(1, sent.size());
        List<TelemetryAuditEvent> events = sent.get(0);
        assertEquals(2, events.size());
        // The event inserted second, dated 2000, comes before the one dated 1000.
        TelemetryAuditEvent newest = events.get(0);
        assertEquals("write failed", newest.data());
        assertEquals(Long.valueOf(2), newest.severity());
        assertEquals(Long.valueOf(5), newest.eventType());
        assertEquals(Long.valueOf(7), newest.deviceId());
        assertEquals(Long.valueOf(42), newest.userId());
        assertEquals(Long.valueOf(2000), newest.date());
        assertEquals("app started", events.get(1).data());
        assertNull(events.get(1).deviceId());
        // Sending removed the events from the database.
        assertTrue(SQLiteManager.getInstance(context).getEvents().isEmpty());

        // a paused agent keeps what it stores until it is started again
        agent.pauseTelemetry();
        agent.insertEvent("later", 42L, 3L, 1L, 3000L, null);
        // 61 s while paused bring no batch; once started again, 31 s are enough, as above.
        telemetryThread.idleFor(Duration.ofSeconds(61));
        assertEquals(1, sent.size());
        agent.startTelemetry();
        telemetryThread.idleFor(Duration.ofSeconds(31));
        assertEquals(2, sent.size());
        assertEquals("later", sent.get(1).get(0).data());
    }
}
