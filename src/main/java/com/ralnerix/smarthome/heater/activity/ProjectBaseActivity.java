/*
 * Base activity for the app's screens. Its onCreate drops any saved fragment state before the
 * superclass restores it, colours the status bar and relaxes StrictMode thread checks. Static
 * helpers build the cloud client from device and build data, and read back the login passed to
 * MainActivity. Instance helpers hand a new login to MainActivity, swallow touches and hide the
 * keyboard.
 */
package com.ralnerix.smarthome.heater.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.RemoteLoginType;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public abstract class ProjectBaseActivity extends AppCompatActivity {

    protected final static String ACTION_SIGNED_IN = "signedIn";
    private static final String INTENT_EXTRA_LOGIN_SETTING = "intentExtraLoginSettings";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The saved state is stripped before super.onCreate reads it, so no fragments are
        // recreated from a previous instance.
        super.onCreate(removeFragments(savedInstanceState));
        AndroidUtils.trySetStatusBarColor(this, ContextCompat.getColor(this, R.color.main1));
        // permitAll lifts every StrictMode thread check on the calling thread, so blocking disk or
        // network work there raises no violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Builds the client from the two base URLs in preferences and from device identifiers. For
     * flavor "adax" and version "4.1.3" the product id is "android-adax-4.1.3", and the device
     * name is the manufacturer and model joined by a space.
     */
    public static SmartHeaterCloudClient createCloudClient(Handler handler, Context ctx) {
        String cloudServiceBaseUrl = ProjectPreferenceUtils.SERVICE_BASE_URL;
        String cloudServiceBaseUrlAlt = ProjectPreferenceUtils.SERVICE_BASE_URL_ALT;
        String manufacturerName = Build.MANUFACTURER + ' ' + Build.MODEL;
        String osVersion = "Android " + Build.VERSION.RELEASE;
        String productId = "android-" + BuildConfig.FLAVOR + '-' + BuildConfig.VERSION_NAME;
        return new SmartHeaterCloudClient(cloudServiceBaseUrl, cloudServiceBaseUrlAlt, 30000, 30000, 50000, productId, manufacturerName, osVersion, ProjectUIUtils.isGlamox(),
                handler, ctx);
    }

    protected View.OnTouchListener createCaptureAllTouchesListener() {
        // Returning true consumes every touch event, so views underneath receive none.
        return (v, event) -> true;
    }

    /**
     * Returns null when the intent carries no login extra.
     */
    public static CloudUserLoginData getCloudUserLoginDataFromIntent(Intent intent) {
        return intent.getParcelableExtra(INTENT_EXTRA_LOGIN_SETTING);
    }

    /**
     * Hands a new login to MainActivity through its "signedIn" action with the login in the
     * intent's login extra; MainActivity reads it in onCreate or onNewIntent and starts with it.
     * With finishThis this activity closes, so it does not stay on the back stack.
     */
    protected void returnSignInSuccess(UserLoginData loginData, RemoteLoginType remoteLoginType, boolean finishThis) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(ACTION_SIGNED_IN);
        intent.putExtra(INTENT_EXTRA_LOGIN_SETTING, new CloudUserLoginData(loginData, remoteLoginType));
        // CLEAR_TOP finishes any activities stacked above an existing MainActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (finishThis) {
            finish();
        }
    }

    public void tryHideKeyboard() {
        // With no focused view there is no keyboard to dismiss, so nothing happens.
        View view = getCurrentFocus();
        if (view != null) {
            AndroidUtils.dismissKeyboard(view);
        }
    }

    /**
     * A null bundle is returned unchanged.
     */
    private static Bundle removeFragments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        return savedInstanceState;
    }
}
