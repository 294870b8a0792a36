/*
 * Google Home variant of the integration screen, driven by a linked flag rather than a stored
 * link. Unlinking calls the data manager's Google Home unlink and clears the flag in the saved
 * login data. It then schedules a user-info refresh after 15 s and navigates back after 2.5 s.
 * User info is also reloaded when data is forced or the connection returns, and a result for the
 * logged-in user is merged into the saved login data before the instructions are redrawn.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.fragments.FragIntegrationsList.IntegrationType;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragIntegrationGoogleHome extends FragIntegrationBase {
    /**
     * Delay in milliseconds, 15 s, before user info is read again after an unlink.
     */
    private static final long REFRESH_INTERVAL = 15000L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Leaves link untouched. With no link set, the disable button's dialog falls through to the
     * generic prompt with the Google Home title.
     */
    public void setState(IntegrationType integrationType, boolean isLinked) {
        this.integrationType = integrationType;
        this.isLinked = isLinked;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.google_home);
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        // Reloads only while visible, and only when forced or reconnected.
        if (!isBecameInvisible() && (force || reconnected)) {
            requestUserInfo();
        }
    }

    @Override
    public void setInfoText() {
        if (textInfo != null) {
            String linked_info = getString(R.string.google_home_linked_info);
            String notLinked_info = getString(R.string.google_home_notlinked_info);
            if (ProjectUIUtils.isGlamox()) {
                linked_info = linked_info.replaceAll("(?i)Adax", "Glamox");
                notLinked_info = notLinked_info.replaceAll("(?i)Adax", "Glamox");
            }
            // Picks the text by isLinked, after the Glamox rebrand when that build is active.
            textInfo.setText(isLinked ? linked_info : notLinked_info);
        }
    }

    /**
     * Needs no link id. The token from beforeRequest is passed to the unlink call, and the request
     * id the callback receives is handed on to afterRemoteLinkDelete.
     */
    @Override
    public void requestDeleteRemoteLink() {
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long token = beforeRequest(true);
        dataManager.unlinkGoogleHome(token, (success, requestId, errorHolder) -> {
            afterRemoteLinkDelete(success, errorHolder, requestId);
        });
    }

    @Override
    protected void afterRemoteLinkDelete(boolean success, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_disabling_google_home, "requestDisableGoogleHome", errorHolder);
            // An error overrides a reported success, so the stored flag is left unchanged.
            success = false;
        }

        if (success) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if (sharedData != null) {
                CloudUserLoginData loginData = sharedData.getLoginData();
                if (loginData != null) {
                    // Clears the locally stored flag at once; the delayed refresh later brings it
                    // in line with the server's data.
                    loginData.setGoogleHomeLinked(false);
                    android.content.Context context = getContext();
                    if (context != null) {
                        loginData.saveAsCurrentPreferences(context);
                    }
                    sharedData.getUiHandler().postDelayed(() -> {
                        maybeRefreshUserInfo();
                    }, REFRESH_INTERVAL);
                }
            }
        } else {
            Log.e(LOG_TAG, "Could not disable google home");
        }

        deleted = true;

        // Navigates back after 2.5 s without blocking the calling thread, unless the screen was
        // left meanwhile.
        FragBaseCommon.FragmentSharedData backData = getSharedData();
        backData.getUiHandler().postDelayed(() -> {
            Runnable doBack = backData.getDoBack();
            if (doBack != null && !isBecameInvisible()) {
                doBack.run();
            }

            // afterRequest runs inside the delayed task, so the request stays open for the whole
            // 2.5 s wait.
            afterRequest(requestId);
        }, 2500L);
    }

    /**
     * Runs from the delayed task and skips the fetch if the screen is no longer visible.
     */
    protected void maybeRefreshUserInfo() {
        if (!isBecameInvisible()) {
            requestUserInfo();
        }
    }

    protected void requestUserInfo() {
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long token = beforeRequest(false);
        dataManager.getUserInfo(token, (userLoginData, requestId, errorHolder) -> {
            afterGotUserInfo(userLoginData, errorHolder, requestId);
        });
    }

    protected void afterGotUserInfo(UserLoginData userLoginData, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_getting_user_info, "requestUserInfo", errorHolder);
            userLoginData = null;
        }

        if (userLoginData != null) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if (sharedData != null) {
                CloudUserLoginData oldData = sharedData.getLoginData();
                if (oldData != null) {
                    // Merges only when the fetched user is the one logged in; a result for another
                    // account is dropped.
                    if (oldData.getLoginUserId() != null && oldData.getLoginUserId().equals(userLoginData.getId())) {
                        oldData.merge(userLoginData);
                        android.content.Context context = getContext();
                        if (context != null) {
                            oldData.saveAsCurrentPreferences(context);
                        }
                        if (!isBecameInvisible()) {
                            setInfoText();
                        }
                    }
                }
            }
        }

        // Reached on every path, closing the token opened in requestUserInfo.
        afterRequest(requestId);
    }
}
