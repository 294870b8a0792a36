package com.ralnerix.smarthome.heater.fragments;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.RegistrationType;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.MutableInt;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import java.util.List;

public abstract class FragDeviceAddBase extends FragBaseMain {
    private static final String LOG_TAG = FragDeviceAddBase.class.getSimpleName();

    private DeviceDescriptor pendingWiFiDeviceDescriptor;
    private PotentialWifiDevice pendingPotentialWifiDevice;
    private DeviceWrapper addedDevice;
    private String devicePassword;
    private String newPassword;
    private UserGroupWrapper group;

    protected abstract boolean checkForSupportedProcedure(PotentialWifiDevice pwd, DeviceDescriptor deviceDescriptor);

    protected abstract boolean isPossibleOldPassword();

    protected abstract RegistrationType getRegistrationType();

    protected abstract void afterSelectedDevicePower(Integer selectedPower);

    protected abstract void afterDeviceNamed(boolean succ);

    protected abstract void afterGroupNamed(boolean succ);

    protected abstract void afterWroteQuickJoin(String randomPassword, Long newId);

    protected abstract void afterConfirmedCorrectWifiDeviceBlink(boolean succ);

    protected MutableInt retryCounter;
    private int cloudPollRetryNr;
    private Long cloudPollDeviceId;
    private String cloudPollIpStr;

    /**
     * A null id fails the flow at once. The callback ignores errorHolder and passes only the
     * device on.
     */
    protected void requestSigfoxDevice(Long sigfoxDeviceId) {
        if (sigfoxDeviceId != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            beforeRequest(false);
            dataManager.getRegisteringSigfoxDevice(sigfoxDeviceId, (device, requestId, errorHolder) -> {
                afterGotSigfoxDevice(device);
            });
        } else {
            Log.e(LOG_TAG, "requestGetAddedDevice: unexpected state");
            showErrorMessage(R.string.toast_could_not_connect_to_device);
            afterProcessFailure();
        }
    }

    protected void afterGotSigfoxDevice(DeviceWrapper device) {
        if (device != null) {
            // The local password is taken from the entity before confirming, because
            // afterCloudRegistrationConfirmed stores devicePassword as the used password.
            devicePassword = device.getEntity().getLocalPassword();
            // No IP is known on this path, so the cached IP of the device is left untouched.
            afterCloudRegistrationConfirmed(device, null);
            Log.e(LOG_TAG, "wait for cloud response unexpected tempId success");
        } else {
            Log.e(LOG_TAG, "wait for cloud response unexpected tempId failure");
        }
    }

    protected void afterGetAddedDeviceRequest(DeviceWrapper device, long deviceId, ClientErrorHolder errorHolder, long asyncId) {
        boolean error = ProjectUIUtils.isError(errorHolder);
        if (error) {
            device = null;
        }
        // Only an answer for the device currently being polled drives the flow. An answer for any
        // other id only refreshes shared data and is logged, and it is never retried.
        if (cloudPollDeviceId != null && cloudPollDeviceId == deviceId) {
            if (device != null) {
                afterCloudRegistrationConfirmed(device, cloudPollIpStr);
            } else {
                // A non-error answer without a device means the cloud has not registered it yet,
                // so poll again. Retries run while the counter is 0..38, so at most 39 delayed
                // polls follow before the flow fails. An error answer fails at once and is not
                // retried.
                if (!error && cloudPollRetryNr < 39) {
                    Log.e(LOG_TAG, "waiting for cloud registration retry: " + cloudPollRetryNr);
                    cloudPollRetryNr++;
                    requestGetAddedDeviceDelayed();
                } else {
                    Log.e(LOG_TAG, "wait for cloud response failed");
                    showErrorMessage(R.string.toast_device_not_reported_to_cloud);
                    afterProcessFailure();
                }
            }
        } else {
            if (device != null) {
                FragBaseCommon.IRunnableWithFragment invalidate = getSharedData().getDoAfterInvalidatedData();
                if (invalidate != null) {
                    invalidate.run(this, false);
                }
                Log.e(LOG_TAG, "wait for cloud response unexpected tempId success");
            } else {
                Log.e(LOG_TAG, "wait for cloud response unexpected tempId failure");
            }
        }
        // Runs on every branch, so the request tracked by asyncId is always closed, whether the
        // flow goes on, retries or fails.
        afterRequest(asyncId);
    }

    /**
     * Order matters: store the device, cache the IP if one is given, refresh shared data, record
     * the used password, and then either check firmware or finish registration.
     */
    protected void afterCloudRegistrationConfirmed(DeviceWrapper device, String deviceIpString) {
        addedDevice = device;
        if (addedDevice != null && addedDevice.getLocalData() != null &&
                deviceIpString != null) {
            addedDevice.getLocalData().setCachedIp(deviceIpString);
        }
        FragBaseCommon.IRunnableWithFragment invalidate = getSharedData().getDoAfterInvalidatedData();
        if (invalidate != null) {
            invalidate.run(this, false);
        }

        if (addedDevice != null) {
            getSharedData().getDataManager().setUsedPassword(
                    addedDevice.getEntityId(), devicePassword);
        }

        // Only heater types get the firmware check; every other type finishes registration
        // directly.
        DeviceType addedDeviceType = EntityWrapperUtils.getDeviceType(addedDevice);
        if (addedDeviceType == DeviceType.HEATER || addedDeviceType == DeviceType.HEATER ||
                addedDeviceType == DeviceType.GLAMOX_HEATER || addedDeviceType == DeviceType.HEATER_VPS10) {
            requestGetAvailableFirmwares();
        } else {
            resetRegisterSteps(true, false, false, false);
        }
    }

    /**
     * Needs an added device with an entity id and a pending descriptor. Without them the upgrade
     * is skipped and registration finishes. The descriptor is copied to a local so the callback
     * uses the same one.
     */
    private void requestGetAvailableFirmwares() {
        DeviceWrapper addedDevice = this.addedDevice;
        DeviceDescriptor descriptor = pendingWiFiDeviceDescriptor;
        if (addedDevice == null || addedDevice.getEntityId() == null || descriptor == null) {
            Log.e(LOG_TAG, "requestGetAvailableFirmwares: can't upgrade no longer accessible");
            resetRegisterSteps(true, false, false, false);
            return;
        }
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long asyncId = beforeRequest(false);
        DeviceType addedDeviceType = EntityWrapperUtils.getDeviceType(addedDevice, descriptor, false);
        String hwVersion = EntityWrapperUtils.getHardwareVersion(addedDevice, descriptor, false);
        dataManager.getAvailableFirmwares(addedDevice.getEntityId(), addedDeviceType, hwVersion,
                (firmwares, reqId, errorHolder) -> {
                    afterGetAvailableFirmwaresRequest(descriptor, firmwares, errorHolder, asyncId);
                });
    }

    /**
     * An error counts as an empty firmware list. If the fragment became invisible, nothing is
     * compared and registration finishes. A silent upgrade starts only when a newer firmware
     * exists and the current firmware supports direct HTTP upgrade. Every other case finishes
     * without upgrading.
     */
    protected void afterGetAvailableFirmwaresRequest(DeviceDescriptor descriptor, List<Firmware> result,
                                                     ClientErrorHolder errorHolder, long asyncId) {
        boolean error = ProjectUIUtils.isError(errorHolder);
        if (error) {
            ProjectUIUtils.logCommonError("getAvailableFirmwares", errorHolder);
            result = null;
        }
        AdaxDeviceUtils.FirmwaresAB firmwares = null;
        boolean updateNeeded = false;
        boolean silentDirectHttpFirmwareUpgradeAllowed = false;
        if (!isBecameInvisible()) {
            firmwares = AdaxDeviceUtils.getBestABFirmwares(result, descriptor);
            if (firmwares != null && firmwares.first() != null) {
                DeviceWrapper addedDevice = this.addedDevice;
                String curFirmware = EntityWrapperUtils.getFirmwareVersionString(
                        addedDevice, descriptor, false);
                DeviceType addedDeviceType = EntityWrapperUtils.getDeviceType(
                        addedDevice, descriptor, false);
                updateNeeded = AdaxDeviceUtils
                        .isFirmwareNewer(firmwares.first().getVersion(), curFirmware);
                silentDirectHttpFirmwareUpgradeAllowed = AdaxDeviceUtils
                        .isFirmwareWithDirectHttpFirmwareUpgrade(curFirmware, addedDeviceType);
            }
        }
        if (updateNeeded) {
            if (silentDirectHttpFirmwareUpgradeAllowed) {
                Log.i(LOG_TAG, "trying silent firmware upgrade");
                requestGetCompleteFirmwareSilent(descriptor, firmwares);
            } else {
                resetRegisterSteps(true, false, false, false);
            }
        } else {
            resetRegisterSteps(true, false, false, false);
        }
        afterRequest(asyncId);
    }

    /**
     * The firmware is picked from the A/B pair. If the device id, the firmware, its id or the
     * descriptor is missing, registration finishes without an upgrade.
     */
    private void requestGetCompleteFirmwareSilent(DeviceDescriptor descriptor, AdaxDeviceUtils.FirmwaresAB firmwares) {
        DeviceWrapper addedDevice = this.addedDevice;
        Firmware firmware = AdaxDeviceUtils.pickSlotFirmware(firmwares, descriptor, false);
        if (addedDevice == null || addedDevice.getEntityId() == null || firmware == null ||
                firmware.getId() == null || descriptor == null) {
            Log.e(LOG_TAG, "requestGetCompleteFirmwareSilent: unexpected state");
            resetRegisterSteps(true, false, false, false);
            return;
        }
        long firmwareId = firmware.getId();
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long asyncId = beforeRequest(false);
        dataManager.getCompleteFirmware(addedDevice.getEntityId(), firmwareId,
                (result, reqId, errorHolder) -> {
                    afterGetCompleteFirmwareSilentRequest(result, reqId, descriptor, errorHolder, asyncId);
                });
    }

    protected void afterGetCompleteFirmwareSilentRequest(Firmware firmware, long requestId, DeviceDescriptor descriptor,
                                                         ClientErrorHolder errorHolder, long asyncId) {
        // On error the firmware becomes null but is still handed to the direct HTTP upgrade step.
        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("getFirmware", errorHolder);
            firmware = null;
        }
        doFirmwareUpgradeRegisteredSilentDirectHttp(descriptor, firmware);
        afterRequest(asyncId);
    }

    /**
     * Needs a pending potential device with an internal id. Its temp id also serves as the async
     * id, which lets afterCloudAddRequest match the answer. The group id is sent as null when no
     * group is set.
     */
    protected void requestCloudAdd() {
        Long potentialId = null;
        if (pendingPotentialWifiDevice != null) {
            potentialId = pendingPotentialWifiDevice.getInternalId();
        }
        if (potentialId != null) {
            String newName = generateNewName(null);
            String firmwareVersion = null;
            if (pendingWiFiDeviceDescriptor != null && pendingWiFiDeviceDescriptor.getVersion() != null) {
                firmwareVersion = pendingWiFiDeviceDescriptor.getVersion().getFirmware();
            }
            DeviceType addedDeviceType = AdaxDeviceUtils.getDeviceType(pendingWiFiDeviceDescriptor);
            // A new password replaces the current one only when the firmware supports the
            // change-password command and devicePassword equals the literal compared here.
            // Otherwise the current password is sent.
            boolean resetPassword = "magicpass123".equals(devicePassword);
            String password = devicePassword;
            if (AdaxDeviceUtils.isFirmwareWithChangePasswordCommand(
                    firmwareVersion, addedDeviceType) && resetPassword) {
                password = getNewPassword(true);
            }
            UserGroupWrapper localGroup = getGroup();
            long asyncId = pendingPotentialWifiDevice.getTempId();
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            beforeRequest(Long.valueOf(asyncId), false);
            // retryCounter must be set before this call; it is read here without a null check.
            dataManager.deviceCloudAdd(localGroup != null ? localGroup.getEntityId() : null,
                    newName, password, getRegistrationType(), retryCounter.value, potentialId, asyncId,
                    (loginData, requestId, errorHolder) -> {
                        afterCloudAddRequest(loginData, requestId, errorHolder);
                    });
        } else {
            Log.e(LOG_TAG, "add to cloud unexpected state");
            showErrorMessage(R.string.toast_could_not_connect_to_device);
            afterProcessFailure();
        }
    }

    /**
     * On error the message tells an already-registered heater apart from other failures, and
     * loginData is dropped. An answer is used only if its temp id matches the pending device and
     * the fragment is still visible. afterRequest(tempId) always runs.
     */
    protected void afterCloudAddRequest(HeaterLoginData loginData, long tempId, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            int msgId;
            if (errorHolder.getErrorTypeId() ==
                    ClientErrorType.HeaterIsAlreadyRegisterToTheOtherUser.getId()) {
                msgId = R.string.toast_error_creating_heater_already_registered;
            } else {
                msgId = R.string.toast_error_creating_heater;
            }
            showCommonErrorMessage(msgId, "create heater", errorHolder);

            loginData = null;
        }
        if (pendingPotentialWifiDevice != null && pendingPotentialWifiDevice.getTempId() == tempId) {
            if (!isBecameInvisible()) {
                if (loginData != null) {
                    // If a new password is pending, the device password is set before the cloud
                    // parameters are written. Otherwise the cloud parameters are written directly.
                    String dummyNewPass = getNewPassword(false);
                    if (dummyNewPass != null) {
                        wifiHttpDeviceSetPasswordBeforeCloudParams(dummyNewPass, loginData);
                    } else {
                        wifiHttpDeviceSetCloudParams(loginData);
                    }
                } else {
                    afterProcessFailure();
                }
            } else {
                Log.e(LOG_TAG, "afterCloudAddRequest: became invisible, ignoring");
            }
        } else {
            Log.e(LOG_TAG, "create cloud device unexpected ids");
        }
        afterRequest(tempId);
    }

    private void requestSetDeviceName(final String newName) {
        DeviceWrapper device = this.addedDevice;
        if (device != null && device.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long asyncId = beforeRequest(true);
            dataManager.setDeviceName(device.getEntityId(), newName,
                    (success, requestId, errorHolder) -> {
                        afterSetDeviceNameRequest(success, newName, requestId, errorHolder, asyncId);
                    });
        } else {
            Log.e(LOG_TAG, "requestSetDeviceName: unexpected state");
            afterDeviceAddComplete(false);
        }
    }

    /**
     * deviceId receives the request id from the callback. The name is stored locally only if it
     * matches the added device. afterDeviceNamed is told the result in either case.
     */
    protected void afterSetDeviceNameRequest(boolean success, String newName, long deviceId,
                                             ClientErrorHolder errorHolder, long tempId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater,
                    "rename device", errorHolder);
            success = false;
        }
        if (success) {
            DeviceWrapper device = this.addedDevice;
            if (device != null && device.isEqualIdPrim(deviceId)) {
                device.getEntity().setName(newName);
            }
        }
        afterDeviceNamed(success);
        afterRequest(tempId);
    }

    /**
     * A missing device or zone still completes the add with true, since assigning a zone is not
     * needed for the add to succeed.
     */
    private void requestSetZone(Long zoneId) {
        if (addedDevice != null && zoneId != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long asyncId = beforeRequest(true);
            dataManager.setZoneDeviceCloud(zoneId, addedDevice.getEntityId(),
                    (success, requestId, errorHolder) -> {
                        afterSetZoneRequest(success, requestId, errorHolder, asyncId);
                    });
        } else {
            Log.e(LOG_TAG, "requestSetZone: unexpected state");
            afterDeviceAddComplete(true);
        }
    }

    protected void afterSetZoneRequest(boolean success, long zoneId, ClientErrorHolder errorHolder, long tempId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_zone,
                    "set zone device", errorHolder);
        }
        afterDeviceAddComplete(true);
        afterRequest(tempId);
    }

    /**
     * Creates a zone in the current group and then assigns the added device to it.
     */
    private void requestCreateZone(String zoneName) {
        if (zoneName != null && group != null) {
            Integer initialTemperature = 2000;
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long asyncId = beforeRequest(true);
            dataManager.zoneAdd(group.getEntityId(), zoneName, initialTemperature, asyncId,
                    (successData, requestId, errorHolder) -> {
                        afterCreateZoneRequest(successData, requestId, errorHolder);
                    });
        } else {
            Log.e(LOG_TAG, "requestSetZone: unexpected state");
            afterDeviceAddComplete(true);
        }
    }

    /**
     * On error or a null zone id the assignment is skipped and the add completes.
     */
    protected void afterCreateZoneRequest(Long zoneId, long asyncId, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_creating_zone,
                    "create zone", errorHolder);
            zoneId = null;
        }
        if (zoneId != null) {
            requestSetZone(zoneId);
        } else {
            afterDeviceAddComplete(true);
        }
        afterRequest(asyncId);
    }

    private void requestSetZoneName(final ZoneWrapper zone, final String zoneName) {
        if (zone != null && zone.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long asyncId = beforeRequest(true);
            dataManager.setZoneName(zone.getEntityId(), zoneName,
                    (success, requestId, errorHolder) -> {
                        afterSetZoneNameRequest(success, errorHolder, zoneName, zone, asyncId);
                    });
        } else {
            Log.e(LOG_TAG, "requestSetZoneName: unexpected state");
            afterDeviceAddComplete(true);
        }
    }

    /**
     * The device is assigned to the zone whether or not the rename succeeded. Shared data is
     * refreshed only on success.
     */
    protected void afterSetZoneNameRequest(boolean success, ClientErrorHolder errorHolder,
                                           String zoneName, ZoneWrapper zone, long asyncId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_zone, "set zone name", errorHolder);
            success = false;
        }
        if (success) {
            zone.getEntity().setGroupName(zoneName);
            FragBaseCommon.IRunnableWithFragment invalidate = getSharedData().getDoAfterInvalidatedData();
            if (invalidate != null) {
                invalidate.run(this, false);
            }
        }
        requestSetZone(zone.getId());
        afterRequest(asyncId);
    }

    /**
     * houseTypeId falls back to 0 when unset. The current house type and size are sent along with
     * the new name.
     */
    private void requestSetGroupName(final String newName) {
        UserGroupWrapper zone = this.group;
        if (zone == null || zone.getEntityId() == null) {
            Log.e(LOG_TAG, "requestSetGroupName: unexpected state");
            afterGroupNamed(false);
            return;
        }
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long asyncId = beforeRequest(false);
        long houseTypeId = 0;
        if (this.group.getEntity().getHouseTypeId() != null) {
            houseTypeId = this.group.getEntity().getHouseTypeId();
        }
        Integer houseSize = this.group.getEntity().getHouseSize();

        dataManager.setGroupData(this.group.getEntityId(),
                newName, houseTypeId, houseSize, (success, groupId, errorHolder) -> {
                    afterSetGroupName(success, newName, groupId, errorHolder, asyncId);
                });
    }

    /**
     * The local group name changes only when the answered group id matches the current group.
     * afterGroupNamed is told the result in either case.
     */
    protected void afterSetGroupName(boolean success,
                                     String newName, long groupId, ClientErrorHolder errorHolder,
                                     long asyncId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_group,
                    "set group name", errorHolder);
            success = false;
        }
        if (success) {
            if (group != null && group.getEntityId() != null && group.getEntityId() == groupId) {
                group.getEntity().setGroupName(newName);
            }
            FragBaseCommon.IRunnableWithFragment invalidate = getSharedData().getDoAfterInvalidatedData();
            if (invalidate != null) {
                invalidate.run(FragDeviceAddBase.this, false);
            }
            afterGroupNamed(true);
        } else {
            afterGroupNamed(false);
        }
        afterRequest(asyncId);
    }

    /**
     * A null or unchanged power skips the server call and reports the current rated power.
     */
    protected void actionSetDevicePower(Integer newPower) {
        DeviceWrapper device = getAddedDevice();
        if (device != null) {
            if (newPower == null || newPower.equals(device.getEntity().getRatedPower())) {
                afterSelectedDevicePower(device.getEntity().getRatedPower());
            } else {
                requestSetDevicePower(newPower);
            }
        } else {
            Log.e(LOG_TAG, "actionSetDevicePower: unexpected state");
            afterSelectedDevicePower(null);
        }
    }

    private void requestSetDevicePower(Integer newPower) {
        DeviceWrapper device = getAddedDevice();
        if (device != null && device.getEntityId() != null && newPower != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long asyncId = beforeRequest(true);
            dataManager.setDeviceRatedPower(device.getEntityId(), newPower,
                    (success, requestId, errorHolder) -> {
                        afterSetDevicePowerRequest(success, newPower, requestId, errorHolder, asyncId);
                    });
        } else {
            Log.e(LOG_TAG, "requestSetDevicePower: unexpected state");
            afterSelectedDevicePower(null);
        }
    }

    protected void afterSetDevicePowerRequest(boolean success, Integer newPower, long deviceId,
                                              ClientErrorHolder errorHolder, long asyncId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater,
                    "set device power", errorHolder);
            success = false;
        }
        if (success) {
            DeviceWrapper device = this.addedDevice;
            if (device != null && device.isEqualIdPrim(deviceId)) {
                device.getEntity().setRatedPower(newPower);
            }
        }
        // Reports null on failure and the new power on success.
        afterSelectedDevicePower(!success ? null : newPower);
        afterRequest(asyncId);
    }

    /**
     * Holds the order index and tab number used to arrange the paged tabs.
     */
    public static class TabFragDeviceAddBasePaged extends FragBasePaged {
        private int orderIndex;
        private int tabNr;

        public int getOrderIndex() {
            return orderIndex;
        }

        public void setOrderIndex(int orderIndex) {
            this.orderIndex = orderIndex;
        }

        public int getTabNr() {
            return tabNr;
        }

        public void setTabNr(int tabNr) {
            this.tabNr = tabNr;
        }
    }
    public static class TabFragWifiInfo extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;

        public void setState() {
            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Without shared data an empty layout is shown instead of the info tab.
            if (getSharedData() == null) {
                return (ViewGroup) inflater.inflate(
                        R.layout.frag_empty, container, false);
            }
            ViewGroup root = (ViewGroup) inflater.inflate(
                    R.layout.frag_device_add_tab_wifi_info, container, false);

            textTitle = (TextView) root.findViewById(R.id.text_title);
            textMessage = (TextView) root.findViewById(R.id.text_message);
            View btn = root.findViewById(R.id.tab_wifi_info);
            if (btn != null) {
                btn.setOnClickListener(view -> {
                });
            }
            refreshUI();

            return root;
        }

        @Override
        public void onDestroyView() {
            // View references are cleared before super so the destroyed views are not kept.
            textTitle = null;
            textMessage = null;
            super.onDestroyView();
        }

        private void refreshUI() {
        }

    }
}
