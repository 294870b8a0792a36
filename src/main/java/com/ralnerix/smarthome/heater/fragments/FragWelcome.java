/*
 * Shows the welcome screen with sign-up and log-in buttons, and always blocks back press. Each
 * button first builds a cloud client, which happens only when shared data exists and the activity
 * is a ProjectBaseActivity. It then forwards to the sign-up or login fragment with a callback.
 * Both callbacks, and the demo result handler, lead into afterSignupOrLoginOrDemo. That method
 * wraps the user data together with the remote login type and hands it to the delegate given
 * through setState.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.RemoteLoginType;
import com.ralnerix.smarthome.heater.activity.ProjectBaseActivity;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.storage.SmartHeaterCloudClient;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragWelcome extends FragBaseRoot {

    public static interface IDelegate {
        void startLoggedInOrDemo(CloudUserLoginData loginData);
    }

    private boolean isIgnoreSubmit;

    private IDelegate delegate;

    public FragWelcome() {
    }

    public void setState(IDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isPreventBackPress() {
        return true;
    }

    @Override
    public boolean isShowTitleLogo() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (getSharedData() == null) {
            root = inflater.inflate(R.layout.frag_empty, container, false);
        } else {
            root = inflater.inflate(R.layout.frag_welcome, container, false);
            setProgressContentView((ViewGroup) root);
            View signUp = root.findViewById(R.id.sign_up_button);
            if (signUp != null) {
                signUp.setOnClickListener(v -> actionToSignUp());
            }
            View loginBtn = root.findViewById(R.id.button_login);
            if (loginBtn != null) {
                loginBtn.setOnClickListener(v -> actionToLogIn());
            }
            // Replaces the app name inside the welcome text view so the greeting matches the
            // running app.
            ProjectUIUtils.replaceAppName((ViewGroup) root, getActivity(), R.id.textWelcome);
        }

        return root;
    }

    @Override
    public String getTitle(Context context) {
        return "";
    }

    protected SmartHeaterCloudClient createSmartHeaterCloudClient() {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        FragmentActivity activity = getActivity();
        // Returns null otherwise, and both button actions then do nothing.
        if (sharedData != null && activity instanceof ProjectBaseActivity) {
            return ProjectBaseActivity.createCloudClient(sharedData.getUiHandler(), activity);
        } else
            return null;
    }

    protected void afterSignupOrLoginOrDemo(UserLoginData userLoginData,RemoteLoginType remoteLoginType) {
        // A null result or a missing delegate is ignored silently, leaving the user on this
        // screen.
        if (userLoginData != null) {
            CloudUserLoginData cloudUserLoginData = new CloudUserLoginData(userLoginData, remoteLoginType);
            if (delegate != null) {
                delegate.startLoggedInOrDemo(cloudUserLoginData);
            }
        }
    }

    protected void afterStartDemo(UserLoginData result, ClientErrorHolder holder) {
        if (result != null) {
            // A demo start carries no remote login type, so null is passed.
            afterSignupOrLoginOrDemo(result,null);
        } else {
            ProjectUIUtils.logCommonError("start demo", holder);
            showErrorMessage(R.string.toast_signup_failed_general);
        }
        // Cleared on both outcomes.
        isIgnoreSubmit = false;
    }

    protected void actionToSignUp() {
        SmartHeaterCloudClient smartHeaterCloudClient = createSmartHeaterCloudClient();
        if (smartHeaterCloudClient != null) {
            FragSignupNative fragSignupNative = new FragSignupNative();
            // The sign-up callback supplies only user data, so the login type is null; the login
            // callback at the next action passes its type through.
            fragSignupNative.setState(smartHeaterCloudClient, (res) -> afterSignupOrLoginOrDemo(res,null));
            getSharedData().getDoForward().run(fragSignupNative, false);
        }
    }
    protected void actionToLogIn() {
        SmartHeaterCloudClient smartHeaterCloudClient = createSmartHeaterCloudClient();
        if (smartHeaterCloudClient != null) {
            FragLogin fragLogin = new FragLogin();
            fragLogin.setState(smartHeaterCloudClient, (res ,remoteLoginType) -> afterSignupOrLoginOrDemo(res,remoteLoginType));
            getSharedData().getDoForward().run(fragLogin, false);
        }
    }
}
