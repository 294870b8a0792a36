package com.ralnerix.smarthome.heater.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ralnerix.smarthome.heater.data.PushMessageTokenData;

public class PushTokenService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated. Stores a changed token as not yet sent to the server
     * and broadcasts the change.
     */
    @Override
    public void onTokenRefresh() {

        super.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();

        PushMessageTokenData data = new PushMessageTokenData();
        data.loadCurrentPreferences(this);
        String currentToken = data.getToken();
        // A null-safe inequality, so a token that became null also counts as changed. An unchanged
        // token keeps its stored sent-to-server flag.
        if (((token != null) ? !token.equals(currentToken) : (currentToken != null))) {
            data.setToken(token);
            data.setSentToServer(false);
            data.saveAsCurrentPreferences(this);
        }
        // The broadcast is sent even when the stored token did not change.
        sendBroadcast(new Intent("pushTokenChanged"));
    }
}
