package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.storage.IFirmwareUpdateCallbacks;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

/**
 * Shows the device, its current firmware version and the version it will get, and upgrades it on
 * request. The way is chosen by what setState was given: a descriptor means a direct HTTP upgrade
 * of the slot the device is not running, otherwise BLE when allowed, otherwise the device is told
 * through the cloud to pull the firmware itself.
 */
public class FragDeviceEditFirmwareUpgrade extends FragBaseMain {

    public interface IDelegate {

        void setUsingPassword(DeviceWrapper device, String password);

        /**
         * ok: the upgrade was done (or, for offline, handed to the device). offline: the result
         * could not be seen by the app, because the device pulls the firmware itself or the
         * connection changed while it restarted. goBack: this screen is done and should be left.
         */
        void afterFirmwareUpgraded(DeviceWrapper device, boolean ok, boolean offline, boolean goBack);

    }

    private static final String LOG_TAG = "FragDeviceEditFirmwareUpgrade";

    private DeviceWrapper device;
    private AdaxDeviceUtils.FirmwaresAB firmwares;
    private DeviceDescriptor descriptor;
    private boolean directBleAllowed;
    private boolean isWithFWPull;
    private IDelegate delegate;

    private boolean isUpgrading;
    private boolean isUpgraded;
    private int statusResId;
    private int stepCount;
    private int stepNr;

    private TextView textDeviceName;
    private TextView textCurrentVersion;
    private TextView textNewVersion;
    private Button buttonUpgrade;
    private ProgressBar progressUpgrade;
    private TextView textStatus;

    /**
     * descriptor is given only for a direct HTTP upgrade. Resets the upgrade state, so a reused
     * fragment starts anew.
     */
    public void setState(DeviceWrapper device, AdaxDeviceUtils.FirmwaresAB firmwares, DeviceDescriptor descriptor,
                         boolean directBleAllowed, boolean isWithFWPull, IDelegate delegate) {
        this.device = device;
        this.firmwares = firmwares;
        this.descriptor = descriptor;
        this.directBleAllowed = directBleAllowed;
        this.isWithFWPull = isWithFWPull;
        this.delegate = delegate;

        this.isUpgrading = false;
        this.isUpgraded = false;
        this.statusResId = 0;
        this.stepCount = 0;
        this.stepNr = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_device_edit_firmware_upgrade, container, false);
        setProgressContentView(rootView);

        textDeviceName = rootView.findViewById(R.id.text_device_name);
        textCurrentVersion = rootView.findViewById(R.id.text_current_version);
        textNewVersion = rootView.findViewById(R.id.text_new_version);
        buttonUpgrade = rootView.findViewById(R.id.button_upgrade);
        if (buttonUpgrade != null) {
            buttonUpgrade.setOnClickListener((v) -> actionUpgrade());
        }
        progressUpgrade = rootView.findViewById(R.id.progress_upgrade);
        textStatus = rootView.findViewById(R.id.text_status);

        refreshUI();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        textDeviceName = null;
        textCurrentVersion = null;
        textNewVersion = null;
        buttonUpgrade = null;
        progressUpgrade = null;
        textStatus = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.firmware_upgrade_title);
    }

    @Override
    public boolean isPreventBackPress() {
        // no going back while the firmware is being written to the device
        return isUpgrading;
    }

    private void refreshUI() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (textDeviceName != null) {
            textDeviceName.setText(device != null ? device.getEntity().getName() : "");
        }

        String unknown = context.getString(R.string.firmware_upgrade_version_unknown);
        if (textCurrentVersion != null) {
            String current = EntityWrapperUtils.getFirmwareVersionString(device, descriptor, true);
            textCurrentVersion.setText(context.getString(R.string.firmware_upgrade_current_version, current != null ? current : unknown));
        }
        if (textNewVersion != null) {
            Firmware newFirmware = firmwares != null ? firmwares.first() : null;
            String newVersion = newFirmware != null ? newFirmware.getVersion() : null;
            textNewVersion.setText(context.getString(R.string.firmware_upgrade_new_version, newVersion != null ? newVersion : unknown));
        }

        if (buttonUpgrade != null) {
            buttonUpgrade.setEnabled(!isUpgrading && !isUpgraded && firmwares != null);
        }

        boolean showSteps = isUpgrading && stepCount > 0;
        if (progressUpgrade != null) {
            progressUpgrade.setVisibility(showSteps ? View.VISIBLE : View.GONE);
            if (showSteps) {
                progressUpgrade.setMax(stepCount);
                progressUpgrade.setProgress(stepNr);
            }
        }

        if (textStatus != null) {
            if (showSteps) {
                textStatus.setText(context.getString(R.string.firmware_upgrade_status_upgrading, stepNr * 100 / stepCount));
            } else if (statusResId != 0) {
                textStatus.setText(statusResId);
            } else {
                textStatus.setText(null);
            }
        }
    }

    /**
     * The toolbar is refreshed, as isPreventBackPress follows this flag.
     */
    private void setUpgrading(boolean upgrading) {
        isUpgrading = upgrading;

        FragmentSharedData sharedData = getSharedData();
        if (sharedData != null && !isBecameInvisible()) {
            sharedData.getDoUpdateTitle().run();
        }
    }

    private void setStatus(int resId) {
        statusResId = resId;
        refreshUI();
    }

    protected void actionUpgrade() {
        if (isUpgrading || isUpgraded || device == null || firmwares == null || getSharedData() == null) {
            Log.e(LOG_TAG, "actionUpgrade: unexpected state");
            return;
        }

        if (descriptor != null || directBleAllowed) {
            // Both direct ways talk to the device, so its password is asked for when none is
            // cached.
            String password = EntityWrapperUtils.getCachedPassword(device);
            if (!ensurePasswordAndRun(
                    password,
                    (chosenPassword) -> {
                        // null when the dialog was cancelled
                        if (chosenPassword == null) {
                            return;
                        }

                        if (delegate != null) {
                            delegate.setUsingPassword(device, chosenPassword);
                        }
                        requestSlotFirmware(chosenPassword);
                    },
                    LOG_TAG)
            )
                Log.e(LOG_TAG, "actionUpgrade could not show dialog");
        } else if (isWithFWPull) {
            requestFirmwarePull();
        } else {
            Log.e(LOG_TAG, "actionUpgrade: no way to upgrade");
        }
    }

    /**
     * Direct HTTP writes the slot the device is not running. A device without slots (BLE) gets
     * the first image. The image data is fetched when the list entry has none: from the app's
     * assets for local firmwares (negative ids), else from the cloud.
     */
    private void requestSlotFirmware(String password) {
        Firmware slotFirmware = AdaxDeviceUtils.pickSlotFirmware(firmwares, descriptor, false);
        if (slotFirmware == null || slotFirmware.getId() == null) {
            Log.e(LOG_TAG, "requestSlotFirmware: no firmware for slot");
            afterUpgradeFinished(false, false, null, R.string.toast_error_firmware_upgrade);
            return;
        }

        setUpgrading(true);
        stepCount = 0;
        stepNr = 0;
        setStatus(R.string.firmware_upgrade_status_preparing);

        if (slotFirmware.getData() != null) {
            doDirectUpgrade(slotFirmware, password);
            return;
        }

        long firmwareId = slotFirmware.getId();
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        if (firmwareId < 0) {
            doDirectUpgrade(dataManager.getLocalCompleteFirmware(firmwareId), password);
            return;
        }

        long requestId = beforeRequest(true);
        dataManager.getCompleteFirmware(device.getEntityId(), firmwareId, (result, resultFirmwareId, errorHolder) -> {
            afterRequest(requestId);
            if (ProjectUIUtils.isError(errorHolder)) {
                ProjectUIUtils.logCommonError("getFirmware", errorHolder);
                afterUpgradeFinished(false, false, errorHolder, R.string.toast_error_firmware_upgrade);
                return;
            }

            doDirectUpgrade(result, password);
        });
    }

    private void doDirectUpgrade(Firmware completeFirmware, String password) {
        FragmentSharedData sharedData = getSharedData();
        if (completeFirmware == null || completeFirmware.getData() == null || sharedData == null) {
            Log.e(LOG_TAG, "doDirectUpgrade: no firmware data");
            afterUpgradeFinished(false, false, null, R.string.toast_error_firmware_upgrade);
            return;
        }

        SmartHeaterDataManager dataManager = sharedData.getDataManager();

        // Every path after this point must call afterRequest(requestId) exactly once: either in
        // the callback or on a failed start. The upgrade is a minor job, so its own progress stays
        // in sight.
        final long requestId = beforeRequest(false);
        IFirmwareUpdateCallbacks callbacks = new IFirmwareUpdateCallbacks() {
            @Override
            public void afterDeterminedStepCount(int totalSteps) {
                stepCount = totalSteps;
                stepNr = 0;
                refreshUI();
            }

            @Override
            public void afterStep(int step) {
                stepNr = Math.min(step, stepCount);
                refreshUI();
            }

            @Override
            public void afterFinished(boolean success, boolean networkChanged, boolean wasCancelled, ClientErrorHolder errHolder) {
                afterRequest(requestId);
                // A changed network means the device restarted out of the phone's reach, which is
                // counted as upgraded, but unconfirmed.
                afterUpgradeFinished(success || networkChanged, networkChanged, errHolder, R.string.toast_error_firmware_upgrade);
            }
        };

        boolean started;
        if (descriptor != null) {
            String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(device, descriptor, false);
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(device, descriptor, false);
            started = isDirectWifiDeviceRequestAllowed(device)
                    && AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade(firmwareVersionString, deviceType)
                    && dataManager.startDirectHttpFirmwareUpdate(device.getEntityId(), EntityWrapperUtils.getIpString(device), null,
                    password, firmwareVersionString, deviceType, completeFirmware, callbacks);
        } else {
            String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(device);
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(device);
            AdaxDevice adaxDevice = getAdaxControlBleDeviceInRangeForId(device.getEntityId());
            started = isDirectBleControlDeviceRequestAllowed(device)
                    && dataManager.startDirectBleFirmwareUpdate(adaxDevice, password, firmwareVersionString,
                    deviceType, completeFirmware, callbacks);
        }

        if (!started) {
            Log.e(LOG_TAG, "doDirectUpgrade failed to start");
            afterRequest(requestId);
            afterUpgradeFinished(false, false, null, R.string.toast_could_not_connect_to_device);
            return;
        }

        Log.i(LOG_TAG, "firmware upgrading");
    }

    /**
     * The cloud tells the device to fetch the firmware. The device does the upgrade on its own,
     * so a success here is reported as offline.
     */
    private void requestFirmwarePull() {
        Firmware firmware = AdaxDeviceUtils.pickSlotFirmware(firmwares, null, false);
        if (firmware == null || firmware.getId() == null || device.getEntityId() == null) {
            Log.e(LOG_TAG, "requestFirmwarePull: unexpected state");
            afterUpgradeFinished(false, false, null, R.string.toast_error_firmware_upgrade);
            return;
        }

        setUpgrading(true);
        stepCount = 0;
        stepNr = 0;
        setStatus(R.string.firmware_upgrade_status_requesting);

        long requestId = beforeRequest(true);
        getSharedData().getDataManager().setUpdateFirmware(device.getEntityId(), firmware.getId(), (success, deviceId, errorHolder) -> {
            afterRequest(requestId);
            afterUpgradeFinished(success && !ProjectUIUtils.isError(errorHolder), true, errorHolder, R.string.toast_error_firmware_upgrade);
        });
    }

    /**
     * A confirmed upgrade leaves the screen through the delegate. An offline one stays to show
     * what happens next. A failure shows the error and allows another try.
     */
    protected void afterUpgradeFinished(boolean ok, boolean offline, ClientErrorHolder errorHolder, int errorResId) {
        setUpgrading(false);
        isUpgraded = ok;

        if (ok) {
            Log.i(LOG_TAG, offline ? "firmware upgrade handed to device" : "firmware upgraded");
            if (offline) {
                // Only the pull way is taken without a descriptor and without BLE.
                statusResId = (descriptor == null && !directBleAllowed) ?
                        R.string.firmware_upgrade_status_pull_requested :
                        R.string.firmware_upgrade_status_network_changed;
            } else {
                statusResId = R.string.toast_firmware_updated;
            }
        } else {
            statusResId = R.string.firmware_upgrade_status_failed;
            // A wrong device password is forgotten, so the next try asks for it again. Its message
            // is shown directly, as the common one would be replaced by the server
            // authentication message.
            if (errorHolder != null && errorHolder.getErrorTypeId() == ClientErrorType.InvalidSignature.getId()
                    && (descriptor != null || directBleAllowed)) {
                if (delegate != null) {
                    delegate.setUsingPassword(device, null);
                }
                ProjectUIUtils.logCommonError("update firmware", errorHolder);
                showErrorMessage(R.string.toast_could_not_connect_to_device_invalid_password);
            } else {
                showCommonErrorMessage(errorResId, "update firmware", errorHolder);
            }
        }
        refreshUI();

        if (delegate != null) {
            delegate.afterFirmwareUpgraded(device, ok, offline, ok && !offline);
        }
    }

}
