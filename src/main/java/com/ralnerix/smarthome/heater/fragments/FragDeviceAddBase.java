package com.ralnerix.smarthome.heater.fragments;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceClass;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.connectors.AdaxHttpDeviceConnector;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.PreferenceData;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.IFirmwareUpdateCallbacks;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.MutableInt;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import java.util.ArrayList;
import java.util.List;

public abstract class FragDeviceAddBase extends FragBaseMain
{
    private static final String LOG_TAG = "FragDeviceAddBase";

    private UserGroupWrapper group;
    private List<ZoneWrapper> groupZones;
    private ZoneWrapper selectedZone;
    private List<DeviceWrapper> usedDevices;
    private String newPassword;
    private DeviceType wantedDeviceType;

    /**
     * 5 seconds between cloud add retries.
     */
    protected static final long CLOUD_ADD_RETRY_MS = 5 * 1000;
    private static final long DELAY_AFTER_PREEMPTIVE_FIRMWARE_UPGRADE = 5 * 1000;

    private Long cloudPollDeviceId;
    private String cloudPollIpStr;
    private int cloudPollRetryNr;
    private boolean isSendingToSelectZone;
    private boolean isSendingToSelectPower;
    private NetworkInfo wifiNetworkInfo;
    private DeviceWrapper addedDevice;

    private AdaxHttpDeviceConnector pendingWiFiHttpDeviceConnector;
    private PotentialWifiDevice pendingPotentialWifiDevice;
    private boolean isPendingWiFiDeviceBlinking;
    private DeviceDescriptor pendingWiFiDeviceDescriptor;
    private DeviceDescriptor blinkedWifiDeviceDescriptor;

    private String devicePassword;

    /**
     * Id from beforeRequest while a register step is in process. Zero means idle.
     */
    private long isInProcessId;

    protected MutableInt retryCounter;


    public void setState(UserGroupWrapper group, List<ZoneWrapper> groupZones, ZoneWrapper selectedZone, List<DeviceWrapper> usedDevices, DeviceType wantedDeviceType,
            MutableInt retryCounter)
    {
        // Starts from a full reset so nothing from an earlier add flow leaks into the new one.
        clearAllState();
        this.group = group;
        this.groupZones = groupZones;
        this.selectedZone = selectedZone;
        this.usedDevices = usedDevices;
        this.wantedDeviceType = wantedDeviceType;
        this.retryCounter = retryCounter;
    }

    public void clearAllState()
    {
        group = null;
        groupZones = null;
        selectedZone = null;
        usedDevices = null;
        wantedDeviceType = null;
        // A fresh counter rather than null. setState may still replace it with whatever the caller
        // passes.
        retryCounter = new MutableInt(0);

        wifiNetworkInfo = null;
        devicePassword = null;
        pendingWiFiHttpDeviceConnector = null;
        pendingPotentialWifiDevice = null;
        pendingWiFiDeviceDescriptor = null;
        isPendingWiFiDeviceBlinking = false;
        blinkedWifiDeviceDescriptor = null;

        isSendingToSelectZone = false;
        isSendingToSelectPower = false;
        cloudPollDeviceId = null;
        cloudPollIpStr = null;
        cloudPollRetryNr = 0;

        isInProcessId = 0;

        newPassword = null;
        addedDevice = null;
    }


    @Override
    protected void onBecameVisible()
    {
        // Without shared data the screen-on flag is never set and the superclass is not notified.
        if (getSharedData() == null) return;
        super.onBecameVisible();

        Activity activity = getActivity();
        if (activity != null)
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onBecameInvisible()
    {
        // The keep-screen-on flag is cleared before the shared-data check, so it is dropped even
        // when the rest is skipped.
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (getSharedData() == null) return;

        // Leaving the screen releases the direct WiFi connection to the pending device.
        tryDisconnectPendingWifiHttpDevice();

        super.onBecameInvisible();
    }


    /** ********************************************************************************************
     * State getters and setters.
     */

    protected UserGroupWrapper getGroup()
    {
        return group;
    }

    protected List<ZoneWrapper> getGroupZones()
    {
        return groupZones;
    }

    protected ZoneWrapper getSelectedZone()
    {
        return selectedZone;
    }

    protected List<DeviceWrapper> getUsedDevices()
    {
        return usedDevices;
    }

    protected DeviceType getWantedDeviceType()
    {
        return wantedDeviceType;
    }

    /**
     * Passing true replaces the stored password. Passing false returns the last generated one, or
     * null if none was generated.
     */
    protected String getNewPassword(boolean isMustGenerate)
    {
        if (isMustGenerate)
        {
            newPassword = AdaxDeviceUtils.generateNewPassword();
        }
        return newPassword;
    }

    protected DeviceWrapper getAddedDevice()
    {
        return addedDevice;
    }

    protected String getDevicePassword()
    {
        return devicePassword;
    }

    protected void setSendingToSelectZone(boolean isSendingToSelectZone)
    {
        this.isSendingToSelectZone = isSendingToSelectZone;
    }

    public void setSendingToSelectPower(boolean isSendingToSelectPower)
    {
        this.isSendingToSelectPower = isSendingToSelectPower;
    }

    public NetworkInfo getWifiNetworkInfo()
    {
        return wifiNetworkInfo;
    }

    public void setWifiNetworkInfo(NetworkInfo wifiNetworkInfo)
    {
        this.wifiNetworkInfo = wifiNetworkInfo;
    }


    protected boolean isAfterBlink()
    {
        return blinkedWifiDeviceDescriptor != null;
    }

    protected boolean isSendingToSelectZone()
    {
        return isSendingToSelectZone;
    }

    public boolean isSendingToSelectPower()
    {
        return isSendingToSelectPower;
    }


    /** ********************************************************************************************
     * State transitions.
     */

    protected void afterSelectedZone(ZoneWrapper zone)
    {
        selectedZone = zone;
    }

    protected void clearIntermediateState()
    {
        blinkedWifiDeviceDescriptor = null;
        isSendingToSelectZone = false;
        isSendingToSelectPower = false;
    }

    /**
     * Disconnects the pending device, drops blink, navigation and cloud-poll progress, and ends
     * the in-process request. Group, zone, password and added device are kept.
     */
    protected void resetRegisterSteps(boolean isResetPassword, boolean isNetworkOrDeviceChanged, boolean isDoBlink, boolean isStopAddingDevice)
    {
        tryDisconnectPendingWifiHttpDevice();
        blinkedWifiDeviceDescriptor = null;
        isSendingToSelectZone = false;
        isSendingToSelectPower = false;
        cloudPollDeviceId = null;
        cloudPollIpStr = null;
        cloudPollRetryNr = 0;

        setInProcess(false);
    }

    protected void afterProcessFailure()
    {
        resetRegisterSteps(false, false, false, false);
    }

    protected void afterBlinkPassFailure()
    {
        resetRegisterSteps(false, false, true, false);
    }

    /**
     * A new device or IP restarts the poll count from 0.
     */
    protected void setCloudPollParams(long deviceId, String deviceIp)
    {
        cloudPollDeviceId = deviceId;
        cloudPollIpStr = deviceIp;
        cloudPollRetryNr = 0;
    }


    /**
     * Also pushes the password into an open pending connector, so its later requests use it.
     */
    protected void userSetPassword(String password)
    {
        devicePassword = password;
        if (pendingWiFiHttpDeviceConnector != null)
        {
            pendingWiFiHttpDeviceConnector.setPassword(password);
        }
    }


    /** ********************************************************************************************
     * Generate name.
     */

    private List<String> getUsedDeviceNames()
    {
        // A null device list gives an empty name list.
        List<String> names = new ArrayList<>(usedDevices != null ? usedDevices.size() : 0);
        if (usedDevices != null)
        {
            for (DeviceWrapper device : usedDevices)
            {
                names.add(device.getEntity().getName());
            }
        }
        return names;
    }

    /**
     * With a null type the name falls back to the pending WiFi device's descriptor. The prefix is
     * plug, S3 floor heater or heater, with "New Heater" used when there is no context.
     */
    protected String generateNewName(DeviceType type)
    {
        if (type == null) type = AdaxDeviceUtils.getDeviceType(pendingWiFiDeviceDescriptor);

        Context ctx = getContext();
        String prefix = ctx != null
                ? ctx.getString(type.getDeviceClass() == DeviceClass.PLUG
                ? R.string.new_plug_prefix
                : (type == DeviceType.FLOOR_HEATER_S3
                ? R.string.new_floor_heater_prefix
                : R.string.new_heater_prefix)
        )
                : "New Heater";
        String name = ProjectUIUtils.generateNewName(getUsedDeviceNames(), prefix);
        return ProjectUIUtils.normalizeName(name, false, true, false);
    }


    /** ********************************************************************************************
     * Direct WiFi requests.
     */

    protected static Long getInternalIdFromDefaultSSIDOld(String SSID)
    {
        String idStr = null;

        if (SSID != null && SSID.startsWith("SH-ADAX-"))
        {
            idStr = SSID.substring("SH-ADAX-".length()).trim();
        }
        else if (SSID != null && SSID.startsWith("SP-ADAX-"))
        {
            idStr = SSID.substring("SP-ADAX-".length()).trim();
        }
        else if (SSID != null && SSID.startsWith("SH-GLAM-"))
        {
            idStr = SSID.substring("SH-GLAM-".length()).trim();
        }
        else if (SSID != null && SSID.startsWith("SV-ADAX-"))
        {
            idStr = SSID.substring("SV-ADAX-".length()).trim();
        }


        try
        {
            if (idStr != null) return Long.valueOf(idStr);
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Switching on a null type throws NullPointerException. Any type not listed falls back to the
     * heater prefix.
     */
    protected static String getExpectedSSIDPrefix(DeviceType type)
    {
        switch (type)
        {
            case PLUG: return "SP-ADAX-";
            case GLAMOX_HEATER: return "SH-GLAM-";
            case HEATER_VPS10: return "SV-ADAX-";
            default: return "SH-ADAX-";
        }
    }

    /**
     * Only checks scanDeviceSSID for null. The answer depends solely on cloudOldSSID. Plug SSIDs
     * ("SP-ADAX-") are not listed here, so they yield null.
     */
    protected String getCompatibleSSIDPrefix(String cloudOldSSID, String scanDeviceSSID)
    {
        if (cloudOldSSID != null && scanDeviceSSID != null)
        {
            if (cloudOldSSID.startsWith("SH-ADAX-"))
            {
                return "SH-ADAX-";
            }
            else if (cloudOldSSID.startsWith("SH-GLAM-"))
            {
                return "SH-GLAM-";
            }
            else if (cloudOldSSID.startsWith("SV-ADAX-"))
            {
                return "SV-ADAX-";
            }
        }

        return null;
    }

    /**
     * Returns the cached password of the first used device whose mac id matches the internal id.
     * Returns null when old passwords are not possible, the id is null or there is no match.
     */
    private String getKnownPasswordByInternalId(Long id)
    {
        if (isPossibleOldPassword())
        {
            if (usedDevices != null && usedDevices.size() > 0 && id != null)
            {
                // Only the low 32 bits of the id are compared, so 4294967297 and 1 both match a
                // stored mac id of 1.
                int id2 = id.intValue();
                for (DeviceWrapper existing: usedDevices)
                {
                    if (existing.getEntity() != null && existing.getEntity().getMacId() != null && id2 == existing.getEntity().getMacId().intValue())
                    {
                        String pw = EntityWrapperUtils.getCachedPassword(existing);
                        return pw;
                    }
                }
            }
        }

        return null;
    }

    /** ********************************************************************************************
     * Helpers.
     */

    protected boolean isOnWantedNetwork()
    {
        Context ctx = getContext();
        if (ctx != null)
        {
            NetworkUtils.NetworkMode networkMode = NetworkUtils.getNetworkMode(ctx);
            String currentBssId = networkMode != NetworkUtils.NetworkMode.WIFI ? null : NetworkUtils.getWifiBSSId(ctx);
            String bssId = wifiNetworkInfo != null ? wifiNetworkInfo.getBssid() : null;

            if (bssId != null && bssId.equals(currentBssId))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * False when there is no pending connector or it has no BSSID.
     */
    protected boolean isPendingWifiHttpDeviceBss(String BSSID)
    {
        if (pendingWiFiHttpDeviceConnector != null && pendingWiFiHttpDeviceConnector.getBssId() != null)
        {
            return pendingWiFiHttpDeviceConnector.getBssId().equals(BSSID);
        }
        else
        {
            return false;
        }
    }

    /**
     * True when no zone is selected, or when the group's only zone is the selected one and it
     * still carries the default living-room name. Without a context the name never matches.
     */
    protected boolean isNamingZone()
    {
        ZoneWrapper zone = getSelectedZone();
        List<ZoneWrapper> allZones = getGroupZones();
        ZoneWrapper livingRoomZone = allZones != null && allZones.size() == 1 ? allZones.get(0) : null;

        Context ctx = getContext();
        String defaultZoneName = ctx != null ? ctx.getString(R.string.defaultZone_LivingRoom_name) : null;
        return zone == null ||
                (livingRoomZone != null && zone.isEqualId(livingRoomZone.getEntityId()) && zone.getEntity().getName().equals(defaultZoneName));
    }

    protected boolean isInProcess()
    {
        return isInProcessId != 0;
    }

    /**
     * Calls beforeRequest or afterRequest only when the state actually flips, so repeated calls
     * with the same value neither nest nor double-close the request.
     */
    protected void setInProcess(boolean isInProcess)
    {
        boolean isInProcessPrev = isInProcess();
        if (isInProcess != isInProcessPrev)
        {
            if (!isInProcessPrev)
            {
                isInProcessId = beforeRequest(false);
            }
            else
            {
                afterRequest(isInProcessId);
                isInProcessId = 0;
            }

        }
    }


    /** ********************************************************************************************
     * App internal storage.
     */

    protected void saveWifiParams(String SSID, String password)
    {
        FragmentSharedData sharedData = getSharedData();
        PreferenceData preferences = sharedData != null ? sharedData.getPreferences() : null;
        // Null or empty SSIDs are not stored. Preferences are written only when the setter reports
        // a change.
        if (preferences != null && SSID != null && SSID.length() > 0)
        {
            boolean isDirty = preferences.setAutoConfLastWifiInfo(SSID, password);
            if (isDirty)
            {
                Context context = getContext();
                ProjectPreferenceUtils.savePreferenceData(ProjectPreferenceUtils.getPreferences(context), context, preferences);
            }
        }
    }


    /** ********************************************************************************************
     * Interactions.
     */

    protected void actionSaveDeviceParamsAndToZoneParams(String deviceName)
    {
        DeviceWrapper device = getAddedDevice();
        if (device != null)
        {
            String newDeviceName = deviceName;
            // A null or unchanged name skips the rename request and continues as if naming
            // succeeded.
            if (newDeviceName != null && !newDeviceName.equals(device.getEntity().getName()))
            {
                requestSetDeviceName(newDeviceName);
            }
            else
            {
                afterDeviceNamed(true);
            }
        }
        else
        {
            Log.e(LOG_TAG, "actionSaveDeviceParamsAndToZoneParams: unexpected state");
            afterDeviceNamed(false);
        }
    }

    protected void actionToSelectHeaterRatedPower()
    {
        FragmentSharedData sharedData = getSharedData();
        DeviceWrapper device = getAddedDevice();
        if (device != null)
        {
            FragDeviceEditSelectPower fragment = new FragDeviceEditSelectPower();
            fragment.setState(device, null, new FragDeviceEditSelectPower.IDelegate()
            {
                @Override
                public void setPower(Integer power)
                {
                    // doAfter
                    actionSetDevicePower(power);
                }
            });

            getSharedData().getDoForward().run(fragment, false);
            // Set after forwarding so that returning to this screen can tell the power step was
            // started.
            setSendingToSelectPower(true);
        }
    }

    protected void actionToSelectZone()
    {
        FragmentSharedData sharedData = getSharedData();
        DeviceWrapper device = getAddedDevice();
        if (device != null && sharedData != null)
        {
            FragDeviceEditSelectZone fragment = new FragDeviceEditSelectZone();
            fragment.setState(device, getSelectedZone(), new FragDeviceEditSelectZone.IDelegate()
            {
                @Override
                public void setZone(ZoneWrapper zone)
                {
                    // doAfter
                    afterSelectedZone(zone);
                }
            });

            getSharedData().getDoForward().run(fragment, false);
            // Set after forwarding so that returning to this screen can tell zone selection was
            // started.
            setSendingToSelectZone(true);
        }
    }

    protected void actionSetGroupParams(String groupName)
    {
        UserGroupWrapper group = getGroup();
        String newGroupName = groupName;
        // A null name or null group counts as unchanged and continues as a successful naming.
        if (newGroupName != null && group != null && !newGroupName.equals(group.getEntity().getGroupName()))
        {
            requestSetGroupName(newGroupName);
        }
        else
        {
            afterGroupNamed(true);
        }
    }

    protected void actionSetZoneParams(ZoneWrapper zone, String newZoneName)
    {
        // A null zone means a new zone is created with the given name. Otherwise the zone is
        // renamed if its name differs, or just assigned.
        if (zone != null)
        {
            if (newZoneName != null && !newZoneName.equals(zone.getEntity().getName()))
            {
                requestSetZoneName(zone, newZoneName);
            }
            else
            {
                requestSetZone(zone.getId());
            }
        }
        else
        {
            requestCreateZone(newZoneName);
        }
    }

    protected void actionSetZoneAndFinish()
    {
        ZoneWrapper zone = getSelectedZone();
        requestSetZone(zone != null ? zone.getEntityId() : null);
    }

    /**
     * The data refresh runs only on success, but stopOfferingAddDevice and clearing addedDevice
     * happen in every case. The toast, navigation and rate prompt run only while the fragment is
     * still visible.
     */
    protected void afterDeviceAddComplete(boolean isProcessDoneSuccessfully)
    {
        if (isProcessDoneSuccessfully)
        {
            IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null)
            {
                doAfterInvalidatedData.run(this, false);
            }
        }

        stopOfferingAddDevice();

        if (!isBecameInvisible())
        {
            IRunnableWith<Integer> runShowMessageAfterLogin = getSharedData().getShowMessageOnTop();
            if (runShowMessageAfterLogin != null)
            {
                int msgId = addedDevice != null && addedDevice.isSomePlug() ? R.string.toast_plug_registered_successfully : R.string.toast_device_registered_successfully;
                runShowMessageAfterLogin.run(msgId);
            }

            IRunnableWith doToHome = getSharedData().getDoToHome();
            // The value passed on is the zone's group id.
            Long zoneId = selectedZone != null ? selectedZone.getEntity().getGroupId() : null;
            runIfNotNull(doToHome, zoneId);

            // The rate prompt is offered only on the first attempt, when the retry counter is 0.
            // It also requires a type id at or above HEATER_BLE, excluding HEATER_SIGFOX.
            if (addedDevice != null && retryCounter != null && retryCounter.value == 0)
            {
                if (addedDevice.getEntity().getType() >= DeviceType.HEATER_BLE.getId() && addedDevice.getEntity().getType() != DeviceType.HEATER_SIGFOX.getId())
                {
                    runIfNotNull(getSharedData().getDoMaybeRateApp());
                }
            }

        }

        // Cleared last because the toast choice and the rate check above still read addedDevice.
        addedDevice = null;
    }

    protected void actionToWifiSettingsForHost()
    {
        Context ctx = getContext();
        ProjectUIUtils.tryActivateWifi(ctx);
    }

    /**
     * Each early exit still reports failure through
     * afterFirmwareUpgradeRegisteredSilentDirectHttp, so the register flow is always reset. It
     * refuses to start while another shared direct HTTP request is running.
     */
    private void doFirmwareUpgradeRegisteredSilentDirectHttp(DeviceDescriptor descriptor, Firmware completeFirmware)
    {
        final DeviceWrapper device = addedDevice;
        String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(device, descriptor, false);
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(device, descriptor, false);

        FragmentSharedData sharedData = getSharedData();
        SmartHeaterDataManager dataManager = sharedData.getDataManager();

        Context ctx = getContext();
        if (completeFirmware == null || device == null || descriptor == null || ctx == null)
        {
            Log.e(LOG_TAG, "doFirmwareUpgradeRegisteredSilent unexpected state");
            afterFirmwareUpgradeRegisteredSilentDirectHttp(false, false, false, null);
            return;
        }
        if (isBecameInvisible())
        {
            Log.e(LOG_TAG, "doFirmwareUpgradeRegisteredSilent: became invisible");
            afterFirmwareUpgradeRegisteredSilentDirectHttp(false, false, false, null);
            return;
        }

        if (!isDirectWifiDeviceRequestAllowed(device) || !AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade(firmwareVersionString, deviceType) || dataManager.isSharedDirectHttpRequestInProgress())
        {
            Log.e(LOG_TAG, "doFirmwareUpgradeRegisteredSilent: unexpected state");
            afterFirmwareUpgradeRegisteredSilentDirectHttp(false, false, false, null);
            return;
        }


        // Every path after this point must call afterRequest(requestId) exactly once: either in
        // the callback or on a failed start.
        final long requestId = beforeRequest(false);
        IFirmwareUpdateCallbacks callbacks = new IFirmwareUpdateCallbacks()
        {
            @Override
            public void afterDeterminedStepCount(int stepCount) { }

            @Override
            public void afterStep(int stepNr) { }

            @Override
            public void afterFinished(boolean isUpgraded, boolean isNetworkOrDeviceChanged, boolean isPasswordChanged, ClientErrorHolder errorHolder)
            {
                // The result is handled before the request is released, so the reset runs while
                // the request is still open.
                afterFirmwareUpgradeRegisteredSilentDirectHttp(isUpgraded, isNetworkOrDeviceChanged, isPasswordChanged, errorHolder);
                afterRequest(requestId);
            }
        };

        Long deviceId = device.getEntityId();
        String ip = EntityWrapperUtils.getIpString(device);
        String password = EntityWrapperUtils.getCachedPassword(device);

        if (!getSharedData().getDataManager().startDirectHttpFirmwareUpdate(deviceId, ip, null, password, firmwareVersionString, deviceType, completeFirmware, callbacks))
        {
            Log.e(LOG_TAG, "doFirmwareUpgradeRegisteredSilent failed to start");
            afterFirmwareUpgradeRegisteredSilentDirectHttp(false, false, false, null);
            afterRequest(requestId);
            return;
        }

        Log.i(LOG_TAG, "firmware upgrading");
    }

    protected void doFirmwareUpgradePreemptiveSilentDirectHttp(DeviceWrapper pendingWiFiHttpDevice, DeviceDescriptor devDescriptor, AdaxDeviceUtils.FirmwaresAB firmwares)
    {
        // Proceeds only when the picked firmware id is negative, direct HTTP upgrade is supported
        // and the complete firmware is stored locally. Every other case ends the flow through
        // afterProcessFailure.
        Firmware slotFirmware = AdaxDeviceUtils.pickSlotFirmware(firmwares, devDescriptor, false);
        long firmwareId = slotFirmware.getId();
        String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(pendingWiFiHttpDevice, devDescriptor, false);
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(pendingWiFiHttpDevice, devDescriptor, false);

        if (firmwareId < 0 && AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade(firmwareVersionString, deviceType))
        {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            Firmware completeFirmware = dataManager.getLocalCompleteFirmware(firmwareId);
            if (completeFirmware != null)
            {
                doFirmwareUpgradePreemptiveSilentDirectHttp(pendingWiFiHttpDevice, devDescriptor, completeFirmware);
                return;
            }
        }

        Log.e(LOG_TAG, "requestGetCompleteFirmwareSilent preemptive: unexpected state");
        afterProcessFailure();
    }

    /**
     * Always resets the register steps, whatever the outcome. isUpgraded is passed as the
     * network-or-device-changed flag.
     */
    protected void afterFirmwareUpgradeRegisteredSilentDirectHttp(boolean isUpgraded, boolean isNetworkChanged, boolean isPasswordChanged, ClientErrorHolder errorHolder)
    {
        if (ProjectUIUtils.isError(errorHolder))
        {
            ProjectUIUtils.logCommonError("update firmware", errorHolder);
        }

        if (isUpgraded)
        {
            Log.i(LOG_TAG, "firmware upgraded");
        }
        else if (isNetworkChanged)
        {
            Log.i(LOG_TAG, "firmware upgraded network changed");
        }

        resetRegisterSteps(true, isUpgraded, false, false);
    }

}
