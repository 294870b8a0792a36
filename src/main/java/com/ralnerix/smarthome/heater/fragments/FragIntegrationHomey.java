/*
 * Homey variant of the integration screen, whose instructions depend on which of the user's
 * devices are managed externally. When data is forced or the connection returns, it registers
 * getHomesCallback with the data manager. The first non-cached result is filtered to owned,
 * externally managed devices, then the callback is removed and the text rebuilt. Until then
 * ownedHomeyDevices is null and the no-devices instructions are shown, because the base
 * onCreateView already calls setInfoText.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.HeaterStateType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FragIntegrationHomey extends FragIntegrationBase {
    /**
     * Stays null until the first fetched result arrives, and is treated as having no devices.
     */
    private List<DeviceWrapper> ownedHomeyDevices = null;
    /**
     * Added and removed by this fragment; it forwards only the device list and ignores zones,
     * homes and enabled integrations.
     */
    private final SmartHeaterDataManager.IAsyncGetHomesCallback getHomesCallback = new SmartHeaterDataManager.IAsyncGetHomesCallback() {

        // Tokens from beforeRemoteCall in arrival order, created on first use; afterRemoteCall
        // closes the oldest, so overlapping calls are closed first-in, first-out.
        protected Queue<Long> requestIds;

        @Override
        public void beforeRemoteCall() {
            long tokenId = beforeRequest(true);
            if (requestIds == null) {
                requestIds = new LinkedList<>();
            }

            requestIds.offer(tokenId);
        }

        @Override
        public void afterRemoteCall() {
            // A null from an empty queue closes nothing.
            Long tokenId = requestIds.poll();

            if (tokenId != null) {
                afterRequest(tokenId);
            }
        }

        @Override
        public void gotResult(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> homes, List<Long> enabledIntegrations, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder) {
            afterGotHomes(devices, isCached, isFinal, errorHolder);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getTitle(android.content.Context context) {
        return context.getString(R.string.homey);
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        // The callback is registered only while visible, and only when forced or reconnected.
        if (!isBecameInvisible()) {
            if (force || reconnected) {
                tryRequestHomes();
            }
        }
    }

    @Override
    public void setInfoText() {
        // Both null and an empty list count as having no devices.
        boolean hasOwnedHomeyDevices = ownedHomeyDevices != null && ownedHomeyDevices.size() > 0;

        // Rebuilds the base bullet text together with the instructions.
        setBaseInfoText(hasOwnedHomeyDevices);

        Spannable helpText;

        if (hasOwnedHomeyDevices) {
            String instructionsTitle = getString(R.string.homey_instructions_title1);
            String instructionsTitle1 = getString(R.string.homey_instructions_title2);

            StringBuilder newText = new StringBuilder();

            newText.append(getString(R.string.homey_instructions_message_devices)).append("\n");

            // Each owned device becomes an indented "- name" line; two devices add two lines under
            // the devices message.
            for (DeviceWrapper wrapper : ownedHomeyDevices) {
                newText.append("    - ").append(wrapper.getEntity().getName()).append("\n");
            }

            newText.append("\n")
                    .append(getString(R.string.homey_instructions_message)).append("\n\n")
                    .append(instructionsTitle).append("\n")
                    .append(getString(R.string.homey_instructions_message1)).append("\n\n")
                    .append(instructionsTitle1).append("\n")
                    .append(getString(R.string.homey_instructions_message2));

            String text = newText.toString();

            helpText = new SpannableString(text);

            // Titles are found by first occurrence and bolded; a title that is not found (-1)
            // stays plain.
            int title1Position = text.indexOf(instructionsTitle);
            int title2Position = text.indexOf(instructionsTitle1);

            if (title1Position != -1) {
                helpText.setSpan(new StyleSpan(Typeface.BOLD), title1Position, title1Position + instructionsTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (title2Position != -1) {
                helpText.setSpan(new StyleSpan(Typeface.BOLD), title2Position, title2Position + instructionsTitle1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else {
            String instructionsTitle = getString(R.string.homey_instructions_no_devices_title1);
            String instructionsTitle1 = getString(R.string.homey_instructions_no_devices_title2);
            String instructionsTitle2 = getString(R.string.homey_instructions_no_devices_title3);
            String instructionsTitle3 = getString(R.string.homey_instructions_no_devices_title4);

            String newText = getString(R.string.homey_instructions_no_devices_message) + "\n\n" +
                    instructionsTitle + "\n" +
                    getString(R.string.homey_instructions_no_devices_message1) + "\n\n" +
                    instructionsTitle1 + "\n" +
                    getString(R.string.homey_instructions_no_devices_message2) + "\n\n" +
                    instructionsTitle2 + "\n" +
                    getString(R.string.Homey_instructions_no_devices_message3) + "\n\n" +
                    instructionsTitle3 + "\n" +
                    getString(R.string.Homey_instructions_no_devices_message4);

            // The rebrand runs before positions are computed, so titles are searched in the
            // replaced text and are bolded only where they still appear unchanged.
            if (ProjectUIUtils.isGlamox()) {
                newText = newText.replaceAll("(?i)Adax", "Glamox");
            }

            helpText = new SpannableString(newText);


            int title1Position = newText.indexOf(instructionsTitle);
            int title2Position = newText.indexOf(instructionsTitle1);
            int title3Position = newText.indexOf(instructionsTitle2);
            int title4Position = newText.indexOf(instructionsTitle3);

            if (title1Position != -1) {
                helpText.setSpan(new StyleSpan(Typeface.BOLD), title1Position, title1Position + instructionsTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (title2Position != -1) {
                helpText.setSpan(new StyleSpan(Typeface.BOLD), title2Position, title2Position + instructionsTitle1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (title3Position != -1) {
                helpText.setSpan(new StyleSpan(Typeface.BOLD), title3Position, title3Position + instructionsTitle2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (title4Position != -1) {
                helpText.setSpan(new StyleSpan(Typeface.BOLD), title4Position, title4Position + instructionsTitle3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textInfo.setText(helpText);
    }

    private void tryRequestHomes() {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        android.content.Context context = getContext();
        // Registers only while the fragment has both shared data and a context; otherwise no fetch
        // starts.
        if (sharedData != null && context != null) {
            sharedData.getDataManager().addGetHomesInfoCallback(getHomesCallback, false);
        }
    }

    protected void afterGotHomes(List<DeviceWrapper> devices, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder) {
        // Cached results are ignored and the callback stays registered until a fetched one
        // arrives.
        if (isCached) {
            return;
        }

        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("get zones", errorHolder);
            // An error is treated like an empty result, so the no-devices text is shown.
            devices = null;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        // Unregisters after the first fetched result, final or not, so later updates do not
        // rebuild the text.
        dataManager.removeGetHomesInfoCallback(getHomesCallback);

        ArrayList<DeviceWrapper> homeyDevices = new ArrayList<>(devices != null ? devices.size() : 0);
        if (devices != null) {
            for (DeviceWrapper wrapper : devices) {
                // A device is kept only if its state is non-null, equals ManagedExternally and the
                // user owns it. For example, of three devices where one is externally managed and
                // owned, only that one is kept and the devices branch lists its name.
                if (wrapper.getEntity().getState() != null
                        && wrapper.getEntity().getState().intValue() == HeaterStateType.ManagedExternally.getId()
                        && wrapper.getEntity().isUserIsOwner()) {
                    homeyDevices.add(wrapper);
                }
            }
        }

        // After a fetched result this is a list, possibly empty, and never null again.
        ownedHomeyDevices = homeyDevices;

        setInfoText();
    }
}
