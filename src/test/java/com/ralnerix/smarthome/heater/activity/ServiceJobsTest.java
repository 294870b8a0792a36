/*
 * Checks the app's background work for a user who is already logged in: the push service's token
 * handling and notification posting, and the telemetry agent's upload. Each test starts at the
 * homes with an email made unique by System.nanoTime(), so accounts that CloudStandIn keeps
 * between tests don't collide. The expected effect, whether at CloudStandIn or in local storage,
 * is then polled with CloudDataManagerTest.await.
 */
package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnerix.smarthome.heater.data.PushMessageTokenData;
import com.ralnerix.smarthome.heater.fragments.FragWelcome;
import com.ralnerix.smarthome.heater.service.PushMessagingService;
import com.ralnerix.smarthome.heater.storage.CloudDataManagerTest;
import com.ralnerix.smarthome.heater.storage.SQLiteManager;
import com.ralnerix.smarthome.heater.storage.TelemetryAgent;
import com.ralnerix.stubs.cloud.CloudStandIn;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** What the app does beside its screens: push messages and telemetry, with a logged-in user. */
public class ServiceJobsTest extends ScreenTestBase {

    @Test
    public void pushTokenIsRegisteredANotificationIsPostedAndLogoutRemovesTheToken() {
        MainActivity activity = startAtHomes("push" + System.nanoTime() + "@example.com");
        long userId = storedLogin(activity).getLoginUserId();
        // Built and created through Robolectric apart from the activity, so its callbacks are
        // called directly here instead of being delivered by Firebase.
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();

        // The token carries the user id, so the set read back at CloudStandIn can be compared
        // exactly for this user.
        service.onNewToken("token-" + userId);
        CloudDataManagerTest.await("token registered", () -> CloudStandIn.pushTokensOf(userId).equals(Set.of("token-" + userId)));
        // The sent flag is set apart from onNewToken's return, so each poll reads fresh
        // preferences instead of relying on one earlier read.
        CloudDataManagerTest.await("token marked sent", () -> {
            PushMessageTokenData stored = new PushMessageTokenData();
            stored.loadCurrentPreferences(activity);
            return stored.isSentToServer();
        });

        Bundle message = new Bundle();
        message.putString("from", "sender");
        // RemoteMessage reads the gcm.n.title key as the notification's title, which the service
        // is expected to post as the content title.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Open window in the bedroom");
        service.onMessageReceived(new RemoteMessage(message));
        // Exactly one posted notification shows one per message, and none from the token step
        // before it.
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Open window in the bedroom", shadowOf(posted.get(0)).getContentTitle().toString());

        openAccountTab(activity);
        clickTo(activity, R.id.button_logout, FragWelcome.class);
        // Logging out is expected to delete the token at the service, which leaves this user's set
        // empty.
        assertEquals(Set.of(), CloudStandIn.pushTokensOf(userId));
    }

    @Test
    public void aRecordedTelemetryEventReachesTheServiceAndLeavesTheTable() {
        MainActivity activity = startAtHomes("telemetry" + System.nanoTime() + "@example.com");
        long userId = storedLogin(activity).getLoginUserId();
        // The agent is the one the activity's data manager holds, so its own thread does the
        // sending.
        TelemetryAgent agent = activity.getFragmentSharedData().getDataManager().getTelemetryAgent();
        // Tied to this user, so the count of 1 checked below can only come from this event.
        agent.insertEvent("firmware write failed", userId, 5L, 2L, System.currentTimeMillis(), null);

        // the agent's thread sends what it holds every 30 seconds
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("telemetryThread")) {
                // Idling 31 seconds on that looper's clock runs the timed send once without real
                // waiting, and the loopers of other threads are left alone.
                shadowOf(looper).idleFor(Duration.ofSeconds(31));
            }
        }
        CloudDataManagerTest.await("event sent", () -> CloudStandIn.telemetryEventsOf(userId) == 1);
        // After the event is sent, the agent removes its row, so the local events table ends
        // empty.
        assertTrue(SQLiteManager.getInstance(activity).getEvents().isEmpty());
    }
}
