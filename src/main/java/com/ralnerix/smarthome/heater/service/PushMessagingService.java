/*
 * Keeps the stored push token in step with the one Firebase issues and turns incoming notification
 * messages into local notifications that open MainActivity. A new token is compared with the saved
 * PushMessageTokenData and, when it differs, is saved with its sent flag cleared. A broadcast then
 * announces the token whether or not it changed.
 */
package com.ralnerix.smarthome.heater.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnerix.smarthome.heater.activity.MainActivity;
import com.ralnerix.smarthome.heater.data.PushMessageTokenData;
import com.ralnerix.smarthome.heater.utils.NotificationUtils;

public class PushMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = PushMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        final PushMessageTokenData currentData = new PushMessageTokenData();
        currentData.loadCurrentPreferences(this);
        final String currentToken = currentData.getToken();
        // Null-aware comparison: a saved "abc" and a new "abc" skip the save, as do two nulls,
        // while a saved "abc" and a new null store null.
        if ((token != null) ? !token.equals(currentToken) : currentToken != null) {
            currentData.setToken(token);
            // Cleared so the new token counts as not yet sent to the server.
            currentData.setSentToServer(false);
            currentData.saveAsCurrentPreferences(this);
        }
        // Sent even when the token is unchanged.
        sendBroadcast(new Intent("pushTokenChanged"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            return;
        }
        Log.i(LOG_TAG, "Message from: " + remoteMessage.getFrom());
        // Data-only messages have no notification part and are only logged; the title, not the
        // body, becomes the notification text.
        if (remoteMessage.getNotification() != null) {
            String text = remoteMessage.getNotification().getTitle();
            Log.i(LOG_TAG, "Message: " + text);
            handleMessage(text);
        }
    }

    private void handleMessage(String text) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationUtils.showNotification(text, null, intent, context);
    }
}
