/*
 * Holds a push-messaging token and whether it has been sent to the server, and persists both in a
 * private SharedPreferences file. Load and save return false only when no preferences can be
 * obtained, as with a null context; otherwise they return true.
 */
package com.ralnerix.smarthome.heater.data;

import android.content.Context;
import android.content.SharedPreferences;

public class PushMessageTokenData
{
    private static final String KEY_PUSH_TOKEN_DATA = "pushTokenDataCache";
    private static final String KEY_PUSH_TOKEN_CONTENT = "token";
    private static final String KEY_PUSH_TOKEN_SENT = "sent";

    private String token;
    private boolean isSentToServer;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isSentToServer() {
        return isSentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        isSentToServer = sentToServer;
    }

    public boolean loadCurrentPreferences(Context context) {
        SharedPreferences sharedPref = context != null ? context.getSharedPreferences(KEY_PUSH_TOKEN_DATA, Context.MODE_PRIVATE) : null;
        if (sharedPref != null) {
            // A missing key yields a null token and a false sent flag.
            token = sharedPref.getString(KEY_PUSH_TOKEN_CONTENT, null);
            isSentToServer = sharedPref.getBoolean(KEY_PUSH_TOKEN_SENT, false);
            return true;
        }
        return false;
    }

    public boolean saveAsCurrentPreferences(Context context) {
        SharedPreferences sharedPref = context != null ? context.getSharedPreferences(KEY_PUSH_TOKEN_DATA, Context.MODE_PRIVATE) : null;
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (token != null) {
                editor.putString(KEY_PUSH_TOKEN_CONTENT, token);
            } else {
                // With no token, clear() wipes every key in the file. The sent flag put afterwards
                // is still kept, because an Editor performs clear before its puts whatever the
                // call order.
                editor.clear();
            }
            editor.putBoolean(KEY_PUSH_TOKEN_SENT, isSentToServer);
            // apply() writes asynchronously, so true means the change was queued, not that it
            // reached disk.
            editor.apply();
            return true;
        }
        return false;
    }

}
