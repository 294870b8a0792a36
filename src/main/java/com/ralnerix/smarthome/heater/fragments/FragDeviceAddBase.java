/*
 * Drives the shared steps of adding a device to a user group, for subclasses that supply the order
 * of screens through the abstract hooks. A device found on the local network is reached through an
 * HTTP connector: its descriptor is read, it is asked to blink, the cloud creates a record, and
 * the connector writes a new password and either cloud login data or quick-join network data. The
 * cloud is then polled until the device shows up, after which newer firmware may be fetched and
 * installed over direct HTTP. Later steps rename the device, set its rated power, name or create a
 * zone and rename the group, ending in afterDeviceAddComplete. Flow state is loaded by setState
 * and cleared by clearAllState, and asynchronous steps bracket their work with beforeRequest and
 * afterRequest. Nested tab fragments draw each screen and report user actions through runnables,
 * while DeviceAddPagerAdapter holds only the current and target tab so moves between them animate.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceClass;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.RegistrationType;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.connectors.AdaxHttpDeviceConnector;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.PreferenceData;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.IFirmwareUpdateCallbacks;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.AdaxTranslationUtils;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.MutableInt;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.ImageViewAnimator;
import com.ralnerix.smarthome.heater.views.TextEditValidator;
import com.ralnerix.smarthome.heater.views.TrackingFragmentPagerAdapter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses call setState before a flow starts and drive it through the protected action and
 * request methods, receiving results through the abstract after-hooks declared below.
 */
public abstract class FragDeviceAddBase extends FragBaseMain
{
    private static final String LOG_TAG = "FragDeviceAddBase";

    /**
     * Flow inputs handed in by setState; they are read by the naming, zone and group steps and are
     * cleared together by clearAllState.
     */
    private UserGroupWrapper group;
    private List<ZoneWrapper> groupZones;
    private ZoneWrapper selectedZone;
    /**
     * Devices the user already has. They keep a generated device name from clashing with an
     * existing one, and let a cached password be found again by matching the low 32 bits of the
     * MAC id.
     */
    private List<DeviceWrapper> usedDevices;
    /**
     * Last password made by getNewPassword(true); it is null until one is generated. When it is
     * set, afterCloudAddRequest writes it to the device before the cloud parameters.
     */
    private String newPassword;
    private DeviceType wantedDeviceType;

    /**
     * Retry interval of 5 * 1000 ms = 5 s, kept protected so subclasses can time their cloud-add
     * retries.
     */
    protected static final long CLOUD_ADD_RETRY_MS = 5 * 1000;
    /**
     * Wait of 5 * 1000 ms = 5 s between a finished or interrupted preemptive firmware upgrade and
     * the reset of the register steps.
     */
    private static final long DELAY_AFTER_PREEMPTIVE_FIRMWARE_UPGRADE = 5 * 1000;

    /**
     * Cloud record id and local IP that the poll in afterGetAddedDeviceRequest confirms against;
     * the retry count caps the poll at 39 further tries.
     */
    private Long cloudPollDeviceId;
    private String cloudPollIpStr;
    private int cloudPollRetryNr;
    /**
     * Raised after forwarding to the zone or power selection screen, so a subclass can tell on
     * return which screen the user came back from.
     */
    private boolean isSendingToSelectZone;
    private boolean isSendingToSelectPower;
    /**
     * Home network the user chose. Its BSSID is compared by isOnWantedNetwork and passed to
     * afterWroteQuickJoin, and its SSID appears in failure reports.
     */
    private NetworkInfo wifiNetworkInfo;
    /**
     * Set when the cloud confirms the registration and cleared at the end of
     * afterDeviceAddComplete; the naming, power and zone steps act on it.
     */
    private DeviceWrapper addedDevice;

    /**
     * State of the device being talked to over local HTTP. It is filled by
     * tryConnectToLocalWifiHttpDevice and the descriptor read, and is cleared together by
     * tryDisconnectPendingWifiHttpDevice.
     */
    private AdaxHttpDeviceConnector pendingWiFiHttpDeviceConnector;
    private PotentialWifiDevice pendingPotentialWifiDevice;
    /**
     * True while a start-blink write has succeeded and no stop has completed, so a disconnect
     * knows it must send stop-blink first.
     */
    private boolean isPendingWiFiDeviceBlinking;
    private DeviceDescriptor pendingWiFiDeviceDescriptor;
    /**
     * Descriptor copied in when the blink succeeds; a non-null value is what isAfterBlink reports.
     */
    private DeviceDescriptor blinkedWifiDeviceDescriptor;

    /**
     * Password currently used to talk to the device. userSetPassword mirrors it into the live
     * connector, and afterCloudRegistrationConfirmed hands it to the data manager.
     */
    private String devicePassword;

    /**
     * Zero means not in process; any other value is the id that beforeRequest returned when
     * setInProcess(true) was called.
     */
    private long inProcessRequestId;

    /**
     * Counter shared with the caller. Its value is sent with each cloud add, and a value of 0 at
     * completion allows the rate-app prompt.
     */
    protected MutableInt retryCounter;

    /** ********************************************************************************************
     * Hooks of the concrete add flows.
     */

    protected abstract boolean checkForSupportedProcedure(PotentialWifiDevice pwd, DeviceDescriptor deviceDescriptor);

    /**
     * Gates getKnownPasswordByInternalId: returning false makes the lookup give null, so the
     * device is always addressed with the password already set.
     */
    protected abstract boolean isPossibleOldPassword();

    /**
     * Value sent to the cloud with deviceCloudAdd to tell which add flow created the record.
     */
    protected abstract RegistrationType getRegistrationType();

    /**
     * Receives the power that was kept or saved, or null when there is no added device or the save
     * failed.
     */
    protected abstract void afterSelectedDevicePower(Integer selectedPower);

    /**
     * Called with false when there is no added device or the rename failed; with true when the
     * name was unchanged or was saved.
     */
    protected abstract void afterDeviceNamed(boolean succ);

    protected abstract void afterGroupNamed(boolean succ);

    /**
     * Receives the BSSID of the chosen home network and the device's internal id after the device
     * accepted the quick-join data.
     */
    protected abstract void afterWroteQuickJoin(String bssid, Long internalId);

    /**
     * Called after a successful start-blink write; in this class the argument is always true,
     * since the false branch logs and fails instead.
     */
    protected abstract void afterConfirmedCorrectWifiDeviceBlink(boolean succ);


    /**
     * clearAllState runs first so nothing from an earlier attempt survives, and the caller's
     * counter then replaces the fresh zero counter that clearAllState created.
     */
    public void setState(UserGroupWrapper group, List<ZoneWrapper> groupZones, ZoneWrapper selectedZone, List<DeviceWrapper> usedDevices, DeviceType wantedDeviceType,
            MutableInt retryCounter)
    {
        clearAllState();
        this.group = group;
        this.groupZones = groupZones;
        this.selectedZone = selectedZone;
        this.usedDevices = usedDevices;
        this.wantedDeviceType = wantedDeviceType;
        this.retryCounter = retryCounter;
    }

    /**
     * Drops references only: it issues no stop on a running connector and no afterRequest for an
     * in-process id, unlike resetRegisterSteps.
     */
    public void clearAllState()
    {
        group = null;
        groupZones = null;
        selectedZone = null;
        usedDevices = null;
        wantedDeviceType = null;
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

        inProcessRequestId = 0;

        newPassword = null;
        addedDevice = null;
    }


    @Override
    protected void onBecameVisible()
    {
        // Without shared data the fragment is being torn down, so neither the base class nor the
        // screen-on flag is touched.
        if (getSharedData() == null) return;
        super.onBecameVisible();

        Activity activity = getActivity();
        if (activity != null)
        {
            // Keeps the display awake while the add flow is shown, because steps such as the cloud
            // poll wait for minutes without user input.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onBecameInvisible()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // The flag is cleared before the shared-data check so the window never stays awake
            // after this fragment leaves view.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (getSharedData() == null) return;

        // Closes any local HTTP session, sending stop-blink first if the device is still blinking.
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

    protected String getNewPassword(boolean isMustGenerate)
    {
        if (isMustGenerate)
        {
            // Each true call makes a new password and replaces the stored one; a false call only
            // reads the last one, which is null if none was made.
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
        // Becomes true only through afterWifiHttpDeviceStartBlink's success branch and goes false
        // again on every reset.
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
        // Called through the zone selection screen's delegate when the user picks a zone.
        selectedZone = zone;
    }

    protected void clearIntermediateState()
    {
        // Clears only the blink and navigation markers; unlike resetRegisterSteps it keeps the
        // connector, the cloud poll state and the in-process mark.
        blinkedWifiDeviceDescriptor = null;
        isSendingToSelectZone = false;
        isSendingToSelectPower = false;
    }

    protected void resetRegisterSteps(boolean isDeviceAdded, boolean isFirmwareUpgraded, boolean isPasswordRejected, boolean isDeviceNotFound)
    {
        // Ends a registration attempt in every outcome: the local connector is closed, the markers
        // and cloud poll are cleared, and the in-process request is released.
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
        // Common exit for failures that have already shown their own message.
        resetRegisterSteps(false, false, false, false);
    }

    protected void afterBlinkPassFailure()
    {
        // Exit used when the device rejected both the known password and the default one.
        resetRegisterSteps(false, false, true, false);
    }

    protected void setCloudPollParams(long deviceId, String deviceIp)
    {
        // The retry counter restarts at 0, so each new poll gets the full 39 further tries.
        cloudPollDeviceId = deviceId;
        cloudPollIpStr = deviceIp;
        cloudPollRetryNr = 0;
    }


    protected void userSetPassword(String password)
    {
        // Field and connector are kept in step so the next write to the device uses the same
        // password the flow will later report.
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
        // Gives an empty list when there are no used devices; each listed device is expected to
        // carry an entity.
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

    protected String generateNewName(DeviceType type)
    {
        // With no type given, the type comes from the descriptor read from the device in this
        // session.
        if (type == null) type = AdaxDeviceUtils.getDeviceType(pendingWiFiDeviceDescriptor);

        Context ctx = getContext();
        // Plug-class types get the plug prefix, the one floor-heater type its own prefix, and all
        // others the heater prefix; without a context the fixed English prefix is used.
        String prefix = ctx != null
                ? ctx.getString(type.getDeviceClass() == DeviceClass.PLUG
                ? R.string.new_plug_prefix
                : (type == DeviceType.FLOOR_HEATER_S3
                ? R.string.new_floor_heater_prefix
                : R.string.new_heater_prefix)
        )
                : "New Heater";
        // The helper gets the names already in use so the result can differ from them, and the
        // name is then normalized the same way typed names are.
        String name = ProjectUIUtils.generateNewName(getUsedDeviceNames(), prefix);
        return ProjectUIUtils.normalizeName(name, false, true, false);
    }


    /** ********************************************************************************************
     * Direct WiFi requests.
     */

    protected static Long getInternalIdFromDefaultSSIDOld(String SSID)
    {
        // Strips whichever of the four hotspot prefixes the SSID starts with and parses the rest
        // as a decimal id. For example a known prefix followed by " 42" trims to "42" and gives
        // 42; an unknown prefix or null SSID gives null.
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

    protected static String getExpectedSSIDPrefix(DeviceType type)
    {
        // The type must not be null, since switching on a null enum throws NullPointerException;
        // unlisted types get the heater prefix.
        switch (type)
        {
            case PLUG: return "SP-ADAX-";
            case GLAMOX_HEATER: return "SH-GLAM-";
            case HEATER_VPS10: return "SV-ADAX-";
            default: return "SH-ADAX-";
        }
    }

    protected String getCompatibleSSIDPrefix(String cloudOldSSID, String scanDeviceSSID)
    {
        // The scanned SSID only has to be non-null and its text is not compared. An old SSID with
        // the plug prefix, or any other prefix, yields null.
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

    private String getKnownPasswordByInternalId(Long id)
    {
        // The lookup runs only when the subclass says an older password may still be on the
        // device.
        if (isPossibleOldPassword())
        {
            if (usedDevices != null && usedDevices.size() > 0 && id != null)
            {
                // Ids are compared on their low 32 bits: an id of 0x100000005 and a stored MAC id
                // of 5 both give 5 and match. The first matching device's cached password wins.
                int lowId = id.intValue();
                for (DeviceWrapper existing: usedDevices)
                {
                    if (existing.getEntity() != null && existing.getEntity().getMacId() != null && lowId == existing.getEntity().getMacId().intValue())
                    {
                        return EntityWrapperUtils.getCachedPassword(existing);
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
            // Off Wi-Fi the current BSSID is null, so the check fails even when a network was
            // chosen.
            NetworkUtils.NetworkMode networkMode = NetworkUtils.getNetworkMode(ctx);
            String currentBssId = networkMode != NetworkUtils.NetworkMode.WIFI ? null : NetworkUtils.getWifiBSSId(ctx);
            String bssId = wifiNetworkInfo != null ? wifiNetworkInfo.getBssid() : null;

            // True only when a network was chosen and its BSSID equals the one the phone is on
            // now.
            if (bssId != null && bssId.equals(currentBssId))
            {
                return true;
            }
        }

        return false;
    }


    protected boolean isPendingWifiHttpDeviceBss(String BSSID)
    {
        // False when there is no connector or the connector has no BSSID.
        if (pendingWiFiHttpDeviceConnector != null && pendingWiFiHttpDeviceConnector.getBssId() != null)
        {
            return pendingWiFiHttpDeviceConnector.getBssId().equals(BSSID);
        }
        else
        {
            return false;
        }
    }

    protected boolean isNamingZone()
    {
        ZoneWrapper zone = getSelectedZone();
        List<ZoneWrapper> allZones = getGroupZones();
        // Only a group with exactly one zone has a candidate default zone.
        ZoneWrapper livingRoomZone = allZones != null && allZones.size() == 1 ? allZones.get(0) : null;

        Context ctx = getContext();
        String defaultZoneName = ctx != null ? ctx.getString(R.string.defaultZone_LivingRoom_name) : null;
        // True when no zone is chosen yet, or when the chosen zone is the group's only zone and
        // still has the default living-room name. With no context the default name is null, so the
        // second case never matches.
        return zone == null ||
                (livingRoomZone != null && zone.isEqualId(livingRoomZone.getEntityId()) && zone.getEntity().getName().equals(defaultZoneName));
    }

    protected boolean isInProcess()
    {
        // Any non-zero id means a request opened by setInProcess(true) is still held.
        return inProcessRequestId != 0;
    }

    protected void setInProcess(boolean isInProcess)
    {
        // Only a change of state does anything, so two calls with true keep a single request id
        // and two calls with false release it once.
        boolean isInProcessPrev = isInProcess();
        if (isInProcess != isInProcessPrev)
        {
            if (!isInProcessPrev)
            {
                inProcessRequestId = beforeRequest(false);
            }
            else
            {
                afterRequest(inProcessRequestId);
                inProcessRequestId = 0;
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
        // Nothing is saved without preferences or a non-empty SSID.
        if (preferences != null && SSID != null && SSID.length() > 0)
        {
            // Storage is written only when the preferences report that the stored values changed.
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
        // The rename request is skipped when the name is null or equals the current one, and the
        // subclass is told success at once.
        DeviceWrapper device = getAddedDevice();
        if (device != null)
        {
            String newDeviceName = deviceName;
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
            // Without an added device there is nothing to rename, so the hook is told of failure.
            afterDeviceNamed(false);
        }
    }

    protected void actionToSelectHeaterRatedPower()
    {
        // Does nothing without an added device.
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

            // The flag is raised after the forward so the subclass can recognise the return from
            // the power screen; shared data is used here without a null check.
            getSharedData().getDoForward().run(fragment, false);
            // The chosen power reaches actionSetDevicePower through the delegate above.
            setSendingToSelectPower(true);
        }
    }

    protected void actionToSelectZone()
    {
        FragmentSharedData sharedData = getSharedData();
        DeviceWrapper device = getAddedDevice();
        // Needs both an added device and shared data; otherwise nothing happens.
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
            setSendingToSelectZone(true);
        }
    }

    protected void actionSetGroupParams(String groupName)
    {
        // A rename is sent only when the name is non-null, a group exists and the name differs;
        // otherwise the hook is told success without a request.
        UserGroupWrapper group = getGroup();
        String newGroupName = groupName;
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
        // An existing zone is renamed first when the name changed, then gets the device; without a
        // zone a new one is created under the given name and then gets the device.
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
        // With no selected zone requestSetZone gets null, logs an unexpected state and completes
        // the add as successful.
        ZoneWrapper zone = getSelectedZone();
        requestSetZone(zone != null ? zone.getEntityId() : null);
    }

    protected void afterDeviceAddComplete(boolean isProcessDoneSuccessfully)
    {
        // Views that show device lists are refreshed only after a successful add.
        if (isProcessDoneSuccessfully)
        {
            IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null)
            {
                doAfterInvalidatedData.run(this, false);
            }
        }

        stopOfferingAddDevice();

        // The toast, the move to the home screen and the rate prompt are skipped once the fragment
        // has left view.
        if (!isBecameInvisible())
        {
            IRunnableWith<Integer> showMessageOnTop = getSharedData().getShowMessageOnTop();
            if (showMessageOnTop != null)
            {
                // The message names a plug when the added device is some kind of plug, and a
                // device otherwise.
                int msgId = addedDevice != null && addedDevice.isSomePlug() ? R.string.toast_plug_registered_successfully : R.string.toast_device_registered_successfully;
                showMessageOnTop.run(msgId);
            }

            IRunnableWith doToHome = getSharedData().getDoToHome();
            // Home opens on the group of the selected zone, or with null when no zone was chosen.
            Long groupId = selectedZone != null ? selectedZone.getEntity().getGroupId() : null;
            runIfNotNull(doToHome, groupId);

            // The rate prompt is offered only when the add succeeded on its first attempt (counter
            // 0).
            if (addedDevice != null && retryCounter != null && retryCounter.value == 0)
            {
                // Limited to type ids at or above HEATER_BLE's id, minus the one excluded type id.
                if (addedDevice.getEntity().getType() >= DeviceType.HEATER_BLE.getId() && addedDevice.getEntity().getType() != DeviceType.HEATER_SIGFOX.getId())
                {
                    runIfNotNull(getSharedData().getDoMaybeRateApp());
                }
            }

        }

        // Cleared in every case so later steps cannot act on a device whose add has been closed.
        addedDevice = null;
    }

    protected void actionToWifiSettingsForHost()
    {
        ProjectUIUtils.tryActivateWifi(getContext());
    }

    private void doFirmwareUpgradeRegisteredSilentDirectHttp(DeviceDescriptor descriptor, Firmware completeFirmware)
    {
        // Works on the device confirmed by the cloud, not on the local connector's device.
        final DeviceWrapper device = addedDevice;
        // Version and type are read before the null checks below, so the helpers must accept a
        // null device or descriptor.
        String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(device, descriptor, false);
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(device, descriptor, false);

        FragmentSharedData sharedData = getSharedData();
        // Shared data is used without a null check.
        SmartHeaterDataManager dataManager = sharedData.getDataManager();

        Context ctx = getContext();
        // Each guard below reports a not-upgraded result, which resets the register steps.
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

        // The upgrade needs direct device access allowed, a firmware that supports direct HTTP
        // upgrade, and no other shared direct HTTP request running.
        if (!isDirectWifiDeviceRequestAllowed(device) || !AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade(firmwareVersionString, deviceType) || dataManager.isSharedDirectHttpRequestInProgress())
        {
            Log.e(LOG_TAG, "doFirmwareUpgradeRegisteredSilent: unexpected state");
            afterFirmwareUpgradeRegisteredSilentDirectHttp(false, false, false, null);
            return;
        }


        // The request id is opened only after every guard has passed, so the early returns above
        // have nothing to release.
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
                // The result is reported before the request is released, so the reset inside runs
                // while the request is still held.
                afterFirmwareUpgradeRegisteredSilentDirectHttp(isUpgraded, isNetworkOrDeviceChanged, isPasswordChanged, errorHolder);
                afterRequest(requestId);
            }
        };

        Long deviceId = device.getEntityId();
        String ip = EntityWrapperUtils.getIpString(device);
        String password = EntityWrapperUtils.getCachedPassword(device);

        // A false return means the update never started, so the result is reported and the request
        // released here since no callback will come.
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
        // The id of the firmware picked for the device's slot decides whether a locally stored
        // image is looked for.
        Firmware slotFirmware = AdaxDeviceUtils.pickSlotFirmware(firmwares, devDescriptor, false);
        long firmwareId = slotFirmware.getId();
        String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(pendingWiFiHttpDevice, devDescriptor, false);
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(pendingWiFiHttpDevice, devDescriptor, false);

        // Proceeds only when the picked id is negative, the current firmware supports direct HTTP
        // upgrade, and a complete firmware is stored locally under that id.
        if (firmwareId < 0 && AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade(firmwareVersionString, deviceType))
        {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            Firmware completeFirmware = dataManager.getLocalCompleteFirmware(firmwareId);
            if (completeFirmware != null)
            {
                // Hands over to the private overload that takes the complete firmware.
                doFirmwareUpgradePreemptiveSilentDirectHttp(pendingWiFiHttpDevice, devDescriptor, completeFirmware);
                return;
            }
        }

        Log.e(LOG_TAG, "requestGetCompleteFirmwareSilent preemptive: unexpected state");
        // Every path that did not start the upgrade ends the attempt here.
        afterProcessFailure();
    }

    /**
     * Always resets the register steps, whatever the outcome. isUpgraded is passed as the
     * firmware-upgraded flag.
     */
    protected void afterFirmwareUpgradeRegisteredSilentDirectHttp(boolean isUpgraded, boolean isNetworkChanged, boolean isPasswordChanged, ClientErrorHolder errorHolder)
    {
        // Errors are only logged; no message is shown to the user for a silent upgrade.
        if (ProjectUIUtils.isError(errorHolder))
        {
            ProjectUIUtils.logCommonError("update firmware", errorHolder);
        }

        if (isUpgraded)
        {
            // A network change is logged separately but is not treated as an upgrade.
            Log.i(LOG_TAG, "firmware upgraded");
        }
        else if (isNetworkChanged)
        {
            Log.i(LOG_TAG, "firmware upgraded network changed");
        }

        resetRegisterSteps(true, isUpgraded, false, false);
    }


    /** ********************************************************************************************
     * Direct WiFi HTTP device steps.
     */

    private void doFirmwareUpgradePreemptiveSilentDirectHttp(final DeviceWrapper finalDevice, final DeviceDescriptor descriptor, final Firmware finalBestFirmware) {

        // Runs the same guards as the registered-device upgrade, but on the given device and
        // descriptor, and reports through afterFirmwareUpgradePreemptiveSilent.
        final String firmwareVersionString = EntityWrapperUtils.getFirmwareVersionString(finalDevice, descriptor, false);
        final DeviceType deviceType = EntityWrapperUtils.getDeviceType(finalDevice, descriptor, false);
        final SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        final Context context = getContext();

        if (finalBestFirmware != null && finalDevice != null && descriptor != null && context != null) {
            if (!isBecameInvisible()) {
                if (!isDirectWifiDeviceRequestAllowed(finalDevice) || !AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade(firmwareVersionString, deviceType) || dataManager.isSharedDirectHttpRequestInProgress()) {

                    Log.e(LOG_TAG, "doFirmwareUpgradePreemptiveSilent: unexpected state");

                    afterFirmwareUpgradePreemptiveSilent(finalDevice, false, false, false, null);
                } else {

                    final long requestId = beforeRequest(false);
                    final IFirmwareUpdateCallbacks callbacks = new IFirmwareUpdateCallbacks() {
                        @Override
                        public void afterDeterminedStepCount(int stepCount) {

                        }

                        @Override
                        public void afterStep(int stepNr) {

                        }

                        @Override
                        public void afterFinished(boolean isSuccess, boolean isInterrupted, boolean isCancelled, ClientErrorHolder error) {

                            // The three flags from the update callback are passed on in the same
                            // order.
                            afterFirmwareUpgradePreemptiveSilent(finalDevice, isSuccess, isInterrupted, isCancelled, error);
                            afterRequest(requestId);
                        }
                    };
                    final Long entityId = finalDevice.getEntityId();
                    final String ipString = EntityWrapperUtils.getIpString(finalDevice);

                    // A false return means no callback will come, so the failure is reported and
                    // the request released here.
                    if (getSharedData().getDataManager().startDirectHttpFirmwareUpdate(entityId, ipString, null, EntityWrapperUtils.getCachedPassword(finalDevice), firmwareVersionString, deviceType, finalBestFirmware, callbacks) == false) {
                        Log.e(LOG_TAG, "doFirmwareUpgradePreemptiveSilent failed to start");
                        afterFirmwareUpgradePreemptiveSilent(finalDevice, false, false, false, null);
                        afterRequest(requestId);
                        return;
                    }

                    Log.i(LOG_TAG, "firmware upgrading");
                }
            } else {
                Log.e(LOG_TAG, "doFirmwareUpgradePreemptiveSilent: became invisible");

                afterFirmwareUpgradePreemptiveSilent(finalDevice, false, false, false, null);
            }
        } else {
            Log.e(LOG_TAG, "doFirmwareUpgradePreemptiveSilent: unexpected state");

            // With a null device or descriptor the failure is reported without a device.
            afterFirmwareUpgradePreemptiveSilent(null, false, false, false, null);
        }
    }

    protected void afterFirmwareUpgradePreemptiveSilent(DeviceWrapper finalDevice, boolean isSuccess, boolean isInterrupted, boolean isCancelled, ClientErrorHolder error) {
        // Errors are only logged; the user sees no message for this silent upgrade.
        if (ProjectUIUtils.isError(error)) {
            ProjectUIUtils.logCommonError("update firmware", error);
        }
        if (isSuccess) {
            Log.i(LOG_TAG, "firmware upgraded");
        } else if (isInterrupted) {
            Log.i(LOG_TAG, "firmware upgraded network changed");
        }

        // After success or interruption the steps are reset 5 s later on the UI thread, giving the
        // device that long before the connector is closed; without shared data there is no handler
        // and the reset runs at once.
        if ((isSuccess || isInterrupted) && getSharedData() != null) {
            getSharedData().getUiHandler().postDelayed(() -> resetRegisterSteps(false, true, false, false), DELAY_AFTER_PREEMPTIVE_FIRMWARE_UPGRADE);
        } else {
            // Any other outcome resets at once.
            resetRegisterSteps(false, isSuccess, false, false);
        }
    }

    protected boolean isWithConnectedToWiFiHttpDevice() {
        // True from tryConnectToLocalWifiHttpDevice until the next disconnect.
        return pendingWiFiHttpDeviceConnector != null;
    }

    protected void tryDisconnectPendingWifiHttpDevice() {
        if (pendingWiFiHttpDeviceConnector != null) {
            // A blinking device is told to stop before the session ends; this first write only
            // logs errors.
            if (isPendingWiFiDeviceBlinking) {
                pendingWiFiHttpDeviceConnector.writeStopBlink(new AdaxHttpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean isStop, ClientErrorHolder error) {
                        if (ProjectUIUtils.isError(error)) {
                            ProjectUIUtils.logCommonError("writeStopBlink with reset", error);
                        }
                    }
                });
                // Sends a second stop that holds a request id. Its callback runs after the
                // connector field is cleared below, so with isCanceling false it only releases
                // that id.
                wifiHttpDeviceStopBlink(false);
            }
            // The connector is stopped before every reference to the device is dropped.
            pendingWiFiHttpDeviceConnector.stop(true, false, false);
            pendingWiFiHttpDeviceConnector = null;
            pendingPotentialWifiDevice = null;
            pendingWiFiDeviceDescriptor = null;
            isPendingWiFiDeviceBlinking = false;
        }
    }

    protected boolean tryConnectToLocalWifiHttpDevice(PotentialWifiDevice potentialDevice, String defaultPassword, DeviceDescriptor deviceDescriptor) {
        // Without an IP address nothing is done and false is returned.
        String ipAddress = potentialDevice.getIpAddress();
        String bssid = potentialDevice.getBssId();

        if (ipAddress != null) {
            // Any earlier session is closed first, so at most one connector exists.
            tryDisconnectPendingWifiHttpDevice();

            // Lets the connector read the phone's current BSSID whenever it needs it.
            AdaxHttpDeviceConnector.INetStateAccessor netStateAccessor = new AdaxHttpDeviceConnector.INetStateAccessor() {
                @Override
                public String getCurrentBSSID() {
                    return NetworkUtils.getWifiBSSId(getContext());
                }
            };

            // The numeric arguments are passed to the connector as given, and callbacks run on the
            // shared UI handler.
            pendingWiFiHttpDeviceConnector = new AdaxHttpDeviceConnector(ipAddress, bssid, defaultPassword, null, getSharedData().getUiHandler(), netStateAccessor, 5000, 10000, 15000, 120000, 300L, 6000L, 3);
            pendingWiFiDeviceDescriptor = deviceDescriptor;
            // The firmware version and type from an already known descriptor are given to the
            // connector before it starts.
            if (pendingWiFiDeviceDescriptor != null) {
                String firmwareString = null;

                if (pendingWiFiDeviceDescriptor.getVersion() != null) {
                    firmwareString = pendingWiFiDeviceDescriptor.getVersion().getFirmware();
                }
                DeviceType deviceType = AdaxDeviceUtils.getDeviceType(pendingWiFiDeviceDescriptor);

                pendingWiFiHttpDeviceConnector.setFirmwareVersionStr(firmwareString, deviceType, true);
            }
            pendingPotentialWifiDevice = potentialDevice;
            // Pending state is fully set before start, so early callbacks find it.
            pendingWiFiHttpDeviceConnector.start();

            return true;
        } else {
            Log.w(LOG_TAG, "can't connect to local device unexpected state");

            return false;
        }
    }

    protected void wifiHttpDeviceStartBlink() {
        if (pendingWiFiHttpDeviceConnector != null) {
            // The request is held until afterWifiHttpDeviceStartBlink releases it.
            final long finalRequestId = beforeRequest(false);
            pendingWiFiHttpDeviceConnector.writeStartBlink(new AdaxHttpDeviceConnector.IWriteCallback() {
                @Override
                public void onWrote(boolean isSuccess, ClientErrorHolder error) {
                    boolean isWrongPass = false;

                    if (ProjectUIUtils.isError(error)) {
                        ProjectUIUtils.logCommonError("writeStartBlink", error);

                        // An invalid-signature error is taken to mean the device rejected the
                        // password; any other error is a plain failure.
                        if (error.getErrorTypeId() == ClientErrorType.InvalidSignature.getId()) {
                            isSuccess = false;
                            isWrongPass = true;
                        } else {
                            isSuccess = false;
                        }
                    }
                    // The callback's own id is passed along so the matching request is released.
                    afterWifiHttpDeviceStartBlink(isSuccess, isWrongPass, finalRequestId);
                }
            });
        } else {
            Log.e(LOG_TAG, "start blink missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            // No connector means no request was opened, so failure is reported directly.
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceStartBlink(boolean isSuccess, boolean isWrongPass, long finalRequestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (isSuccess) {
                // Marked as blinking so a later disconnect sends stop-blink.
                isPendingWiFiDeviceBlinking = true;
                blinkedWifiDeviceDescriptor = pendingWiFiDeviceDescriptor;

                if (blinkedWifiDeviceDescriptor != null) {
                    // Always passes true here, since the null case goes to the else branch.
                    afterConfirmedCorrectWifiDeviceBlink(blinkedWifiDeviceDescriptor != null);
                } else {
                    Log.e(LOG_TAG, "ui corrupt");
                    showErrorMessage(R.string.toast_find_heaters_process_error);
                    afterProcessFailure();
                }
            } else if (isWrongPass) {
                // Retry once with the factory default password before giving up
                if (!"magicpass123".equals(devicePassword)) {
                    // When the current password is not the default literal, the default is set and
                    // the blink retried. A retry that fails again arrives with devicePassword
                    // equal to the default, so the else branch ends the loop. The retry opens its
                    // own request before this one is released below.
                    Log.e(LOG_TAG, "Incorrect known password, retrying with default");

                    userSetPassword("magicpass123");
                    wifiHttpDeviceStartBlink();
                } else {
                    Log.e(LOG_TAG, "Incorrect device password");
                    afterBlinkPassFailure();
                }
            } else {
                Log.e(LOG_TAG, "write start blink failed");
                showErrorMessage(R.string.toast_could_not_connect_to_device);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "set wifi params missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        // Released last so the in-process count never drops to zero between chained steps.
        afterRequest(finalRequestId);
    }

    protected void wifiHttpDeviceStopBlink(boolean isCanceling) {
        if (pendingWiFiHttpDeviceConnector != null) {
            final long finalRequestId = beforeRequest(false);

            pendingWiFiHttpDeviceConnector.writeStopBlink(new AdaxHttpDeviceConnector.IWriteCallback() {
                @Override
                public void onWrote(boolean isSuccess, ClientErrorHolder error) {
                    if (ProjectUIUtils.isError(error)) {
                        ProjectUIUtils.logCommonError("writeStopBlink", error);

                        isSuccess = false;
                    }
                    // isCanceling is captured from the enclosing call and travels with the result.
                    afterWifiHttpDeviceStopBlink(isSuccess, isCanceling, finalRequestId);
                }
            });
        } else {
            Log.e(LOG_TAG, "stop blink missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceStopBlink(boolean isSuccess, boolean isCanceling, long finalRequestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (isSuccess) {
                // The blinking flag is cleared whether the write worked or not, so stop-blink is
                // not sent twice.
                isPendingWiFiDeviceBlinking = false;

                // Only a user cancel ends the flow here; a stop without cancel leaves the next
                // step to the caller.
                if (isCanceling) {
                    afterProcessFailure();
                }
            } else {
                isPendingWiFiDeviceBlinking = false;

                if (isCanceling) {
                    Log.e(LOG_TAG, "write stop blink failed");
                    showErrorMessage(R.string.toast_could_not_connect_to_device);
                    afterProcessFailure();
                }
            }
        } else if (isCanceling) {
            Log.e(LOG_TAG, "write stop blink missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        afterRequest(finalRequestId);
    }

    protected void wifiHttpDeviceReadDescriptor() {
        if (pendingWiFiHttpDeviceConnector != null) {
            // The request is held until afterWifiHttpDeviceReadDescriptor releases it.
            final long requestId = beforeRequest(false);

            pendingWiFiHttpDeviceConnector.readDeviceDescriptor(false, new AdaxHttpDeviceConnector.IReadCallback() {
                @Override
                public void onRead(Object response, ClientErrorHolder error) {
                    DeviceDescriptor descriptor = null;

                    // On error any response is dropped, and a response that is not a descriptor
                    // also becomes null, which the next step treats as invalid.
                    if (ProjectUIUtils.isError(error)) {
                        ProjectUIUtils.logCommonError("readDeviceDescriptor", error);
                        response = null;
                    }
                    if (response instanceof DeviceDescriptor) {
                        descriptor = (DeviceDescriptor) response;
                    }

                    afterWifiHttpDeviceReadDescriptor(descriptor, requestId);
                }
            });
        } else {
            Log.e(LOG_TAG, "get device descriptor missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceReadDescriptor(DeviceDescriptor deviceDescriptor, long requestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            // A null descriptor or one without an internal id fails the flow.
            Long internalId = AdaxDeviceUtils.getInternalDeviceId(deviceDescriptor);

            if (internalId != null) {
                if (pendingPotentialWifiDevice != null) {
                    // The id is kept on the potential device because requestCloudAdd sends it to
                    // the cloud.
                    pendingPotentialWifiDevice.setInternalId(internalId);
                }

                String knownPass = getKnownPasswordByInternalId(internalId);
                // Only means a cached password was found for this id; the device has not confirmed
                // it yet.
                final boolean isCorrectPass = knownPass != null;

                if (isCorrectPass) {
                    userSetPassword(knownPass);
                }

                // When the subclass declines, the connection stays open and no further step starts
                // here.
                if (checkForSupportedProcedure(pendingPotentialWifiDevice, deviceDescriptor)) {
                    pendingWiFiDeviceDescriptor = deviceDescriptor;
                    // The descriptor is stored before the blink, because the blink copies it into
                    // blinkedWifiDeviceDescriptor.
                    wifiHttpDeviceStartBlink();
                }
            } else {
                Log.e(LOG_TAG, "read hardware info invalid descriptor");
                showErrorMessage(R.string.toast_could_not_connect_to_device);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "read hardware info missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        afterRequest(requestId);
    }

    private void wifiHttpDeviceSetPasswordBeforeCloudParams(final String finalNewPassword, final HeaterLoginData finalDeviceLoginData) {
        // A null new password fails the flow before any request opens.
        if (pendingWiFiHttpDeviceConnector != null) {
            if (finalNewPassword != null) {
                final long requestId = beforeRequest(false);

                pendingWiFiHttpDeviceConnector.writePassword(false, finalNewPassword, new AdaxHttpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean success, ClientErrorHolder error) {
                        if (ProjectUIUtils.isError(error)) {
                            ProjectUIUtils.logCommonError("write password", error);

                            success = false;
                        }
                        // The password and login data travel with the callback so the next step
                        // needs no fields.
                        afterWifiHttpDeviceSetPasswordBeforeCloudParams(success, finalNewPassword, finalDeviceLoginData, requestId);
                    }
                });
            } else {
                Log.e(LOG_TAG, "write password bad params");
                showErrorMessage(R.string.toast_find_heaters_process_error);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "write password missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceSetPasswordBeforeCloudParams(boolean success, String finalNewPassword, HeaterLoginData finalDeviceLoginData, long requestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (success) {
                // The connector adopts the new password so the cloud write that follows uses it.
                userSetPassword(finalNewPassword);

                wifiHttpDeviceSetCloudParams(finalDeviceLoginData);
            } else {
                // On failure the device keeps its previous password, so devicePassword stays as it
                // was and the flow still goes on to the cloud parameters.
                Log.e(LOG_TAG, "write password failed");

                wifiHttpDeviceSetCloudParams(finalDeviceLoginData);
            }
        } else {
            Log.e(LOG_TAG, "write password missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        afterRequest(requestId);
    }

    private void wifiHttpDeviceSetCloudParams(HeaterLoginData loginData) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (loginData != null) {
                final long requestId = beforeRequest(false);

                // The poll target is set before the write so a later cloud response can be matched
                // to this id and the device IP can be cached on the registered device.
                setCloudPollParams(loginData.getId(), pendingWiFiHttpDeviceConnector.getIpString());
                pendingWiFiHttpDeviceConnector.writeCouldParams(loginData, new AdaxHttpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean success, ClientErrorHolder error) {
                        if (ProjectUIUtils.isError(error)) {
                            ProjectUIUtils.logCommonError("write could params", error);

                            success = false;
                        }
                        afterWifiHttpDeviceSetCloudParams(success, requestId);
                    }
                });
            } else {
                Log.e(LOG_TAG, "write could params bad params");
                showErrorMessage(R.string.toast_find_heaters_process_error);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "write could params missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    protected void afterWifiHttpDeviceSetCloudParams(boolean success, long requestId) {
        if (pendingWiFiHttpDeviceConnector != null) {
            if (success) {
                // The cloud is asked for the device 5 s later, giving the device time to report.
                requestGetAddedDeviceDelayed();
            } else {
                Log.e(LOG_TAG, "write could params failed");
                showErrorMessage(R.string.toast_could_not_connect_to_device);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "write could params missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }

        afterRequest(requestId);
    }

    protected void wifiHttpDeviceSetQuickJoinParams(String ssid, String pass, HeaterLoginData loginData, String macString) {
        if (pendingWiFiHttpDeviceConnector != null) {
            // All four values are required; any null fails the flow before a request opens.
            if (ssid != null && pass != null && loginData != null && macString != null) {
                final long requestId = beforeRequest(false);

                // No IP is recorded on this path, so the registered device gets no cached IP from
                // the poll.
                setCloudPollParams(loginData.getId(), null);
                final Long dbId = loginData.getId();
                // The type is taken now, while the descriptor is still held, for use in the
                // failure report.
                final DeviceType deviceType = AdaxDeviceUtils.getDeviceType(pendingWiFiDeviceDescriptor);

                pendingWiFiHttpDeviceConnector.writeQuickJoin(ssid, pass, loginData, macString, new AdaxHttpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean success, ClientErrorHolder error) {
                        if (ProjectUIUtils.isError(error)) {
                            ProjectUIUtils.logCommonError("writeQuickJoin", error);

                            success = false;
                        }
                        afterWifiHttpDeviceSetQuickJoinParams(success, requestId, dbId, deviceType);
                    }
                });
            } else {
                Log.e(LOG_TAG, "writeQuickJoin bad params");
                showErrorMessage(R.string.toast_find_heaters_process_error);
                afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "writeQuickJoin missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }


    protected void afterWifiHttpDeviceSetQuickJoinParams(boolean success, long requestId, Long dbId, DeviceType deviceType) {
        // Read before branching because afterWroteQuickJoin receives it.
        final String bssid = wifiNetworkInfo != null ? wifiNetworkInfo.getBssid() : null;

        if (pendingWiFiHttpDeviceConnector == null) {
            Log.e(LOG_TAG, "writeQuickJoin missing device");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        } else if (success) {
            Long deviceInternalId = null;

            if (pendingPotentialWifiDevice != null) {
                deviceInternalId = pendingPotentialWifiDevice.getInternalId();
            }
            // The device is assumed to use the last generated password from here on; this is null
            // when none was generated.
            userSetPassword(getNewPassword(false));

            afterWroteQuickJoin(bssid, deviceInternalId);
        } else {
            // The failure is reported to the backend before the flow resets.
            reportRegistrationFailure(dbId, deviceType);

            Log.e(LOG_TAG, "writeQuickJoin failed");
            showErrorMessage(R.string.toast_could_not_connect_to_device);
            afterProcessFailure();
        }

        afterRequest(requestId);
    }

    private void reportRegistrationFailure(Long dbId, DeviceType deviceType) {
        // Absent values become empty strings, and the Wi-Fi password is always written as
        // asterisks.
        String deviceIdStr = dbId != null ? dbId.toString() : "";
        String deviceTypeStr = deviceType != null ? Long.toString(deviceType.getId()) : "";
        NetworkInfo networkInfo = getWifiNetworkInfo();
        String ssidStr = networkInfo != null && networkInfo.getSsidStr() != null ? networkInfo.getSsidStr() : "";

        // The report holds its own request, which the callback releases using the id it is given
        // back.
        getSharedData().getDataManager().addAppReport(beforeRequest(false), "Add wifi device android failed: " + deviceIdStr + " " + deviceTypeStr + "; ssid: \"" + ssidStr + "\"; psk: \"***\"; reason: local http or cancelled", (isSuccess, requestId, error) -> {
            afterRequest(requestId);
        });
    }

    protected void requestGetAddedDeviceDelayed() {
        // No request is held during the 5000 ms wait, so the flow is not marked in process between
        // polls.
        getSharedData().getUiHandler().postDelayed(() -> requestGetAddedDevice(), 5000);
    }

    protected void requestGetAddedDevice() {
        // Polling needs a cloud record id; without one the flow fails.
        if (cloudPollDeviceId != null) {
            final SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            final long requestId = beforeRequest(false);

            dataManager.getDeviceAfterAdding(cloudPollDeviceId, (device, deviceId, errorHolder) -> {
                afterGetAddedDeviceRequest(device, deviceId, errorHolder, requestId);
            });
        } else {
            Log.e(LOG_TAG, "requestGetAddedDevice: unexpected state");
            showErrorMessage(R.string.toast_could_not_connect_to_device);
            afterProcessFailure();
        }
    }


    /** ********************************************************************************************
     * Cloud steps.
     */

    /**
     * A null id fails the flow at once. The callback treats an error as a missing device.
     */
    protected void requestSigfoxDevice(Long sigfoxDeviceId) {
        if (sigfoxDeviceId != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            final long asyncId = beforeRequest(false);
            dataManager.getRegisteringSigfoxDevice(sigfoxDeviceId, (device, deviceId, errorHolder) -> {
                if (ProjectUIUtils.isError(errorHolder)) {
                    ProjectUIUtils.logCommonError("get sigfox device", errorHolder);
                }
                // An error reaches afterGotSigfoxDevice as a null device, which fails the flow.
                afterGotSigfoxDevice(ProjectUIUtils.isError(errorHolder) ? null : device);
                afterRequest(asyncId);
            });
        } else {
            Log.e(LOG_TAG, "requestGetAddedDevice: unexpected state");
            showErrorMessage(R.string.toast_could_not_connect_to_device);
            afterProcessFailure();
        }
    }

    protected void afterGotSigfoxDevice(DeviceWrapper device) {
        if (device != null) {
            // The device's local password comes from its cloud record, and registration is
            // confirmed without a local IP.
            devicePassword = device.getEntity().getLocalPassword();
            afterCloudRegistrationConfirmed(device, null);
            Log.e(LOG_TAG, "wait for cloud response unexpected tempId success");
        } else {
            Log.e(LOG_TAG, "wait for cloud response unexpected tempId failure");
            showErrorMessage(R.string.toast_could_not_connect_to_device);
            afterProcessFailure();
        }
    }

    protected void afterGetAddedDeviceRequest(DeviceWrapper device, long deviceId, ClientErrorHolder errorHolder, long asyncId) {
        boolean error = ProjectUIUtils.isError(errorHolder);
        // An error is treated as no device but also blocks further retries below.
        if (error) {
            device = null;
        }
        // Only a response for the current poll id drives the flow; the Long is unboxed only after
        // the null check.
        if (cloudPollDeviceId != null && cloudPollDeviceId == deviceId) {
            if (device != null) {
                afterCloudRegistrationConfirmed(device, cloudPollIpStr);
            } else {
                // With no error and fewer than 39 retries, another poll is scheduled 5 s later.
                // Counting the first poll, that allows 40 polls, about 200 s of waiting.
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
            // A response for an older id does not move the flow, but a found device still
            // refreshes views that show data.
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
        afterRequest(asyncId);
    }

    protected void afterCloudRegistrationConfirmed(DeviceWrapper device, String deviceIpString) {
        addedDevice = device;
        // The device's local IP is cached only when the poll path knew it; the quick-join and the
        // id-lookup paths pass null.
        if (addedDevice != null && addedDevice.getLocalData() != null &&
                deviceIpString != null) {
            addedDevice.getLocalData().setCachedIp(deviceIpString);
        }
        FragBaseCommon.IRunnableWithFragment invalidate = getSharedData().getDoAfterInvalidatedData();
        if (invalidate != null) {
            invalidate.run(this, false);
        }

        // The password the flow ended with is stored for the new device.
        if (addedDevice != null) {
            getSharedData().getDataManager().setUsedPassword(
                    addedDevice.getEntityId(), devicePassword);
        }

        DeviceType addedDeviceType = EntityWrapperUtils.getDeviceType(addedDevice);
        // Only the heater types listed check for newer firmware; every other type finishes
        // registration at once.
        if (addedDeviceType == DeviceType.HEATER || addedDeviceType == DeviceType.HEATER ||
                addedDeviceType == DeviceType.GLAMOX_HEATER || addedDeviceType == DeviceType.HEATER_VPS10) {
            requestGetAvailableFirmwares();
        } else {
            resetRegisterSteps(true, false, false, false);
        }
    }

    private void requestGetAvailableFirmwares() {
        DeviceWrapper addedDevice = this.addedDevice;
        DeviceDescriptor descriptor = pendingWiFiDeviceDescriptor;
        // An added device without a descriptor read in this session (for example one found by id
        // lookup) cannot be upgraded and goes straight to reset.
        if (addedDevice == null || addedDevice.getEntityId() == null || descriptor == null) {
            Log.e(LOG_TAG, "requestGetAvailableFirmwares: can't upgrade no longer accessible");
            resetRegisterSteps(true, false, false, false);
            return;
        }
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long asyncId = beforeRequest(false);
        DeviceType addedDeviceType = EntityWrapperUtils.getDeviceType(addedDevice, descriptor, false);
        String hwVersion = EntityWrapperUtils.getHardwareVersion(addedDevice, descriptor, false);
        // Type and hardware version come from the device or descriptor so the cloud returns
        // firmware matching this hardware.
        dataManager.getAvailableFirmwares(addedDevice.getEntityId(), addedDeviceType, hwVersion,
                (firmwares, deviceId, errorHolder) -> {
                    afterGetAvailableFirmwaresRequest(descriptor, firmwares, errorHolder, asyncId);
                });
    }

    protected void afterGetAvailableFirmwaresRequest(DeviceDescriptor descriptor, List<Firmware> result,
                                                     ClientErrorHolder errorHolder, long asyncId) {
        boolean error = ProjectUIUtils.isError(errorHolder);
        // A failed list is treated as empty, which leads to a reset without upgrade.
        if (error) {
            ProjectUIUtils.logCommonError("getAvailableFirmwares", errorHolder);
            result = null;
        }
        AdaxDeviceUtils.FirmwaresAB firmwares = null;
        boolean updateNeeded = false;
        boolean silentDirectHttpFirmwareUpgradeAllowed = false;
        // Once the fragment has left view no firmware is picked, so the steps reset.
        if (!isBecameInvisible()) {
            firmwares = AdaxDeviceUtils.getBestABFirmwares(result, descriptor);
            if (firmwares != null && firmwares.first() != null) {
                DeviceWrapper addedDevice = this.addedDevice;
                String curFirmware = EntityWrapperUtils.getFirmwareVersionString(
                        addedDevice, descriptor, false);
                DeviceType addedDeviceType = EntityWrapperUtils.getDeviceType(
                        addedDevice, descriptor, false);
                // An upgrade is chosen only when the best candidate is newer than the current
                // firmware and the current firmware can accept a direct HTTP upgrade.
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
        // Released after the next request has opened, so the flow stays in process.
        afterRequest(asyncId);
    }

    private void requestGetCompleteFirmwareSilent(DeviceDescriptor descriptor, AdaxDeviceUtils.FirmwaresAB firmwares) {
        DeviceWrapper addedDevice = this.addedDevice;
        Firmware firmware = AdaxDeviceUtils.pickSlotFirmware(firmwares, descriptor, false);
        // Any absent device, firmware id or descriptor resets instead of downloading.
        if (addedDevice == null || addedDevice.getEntityId() == null || firmware == null ||
                firmware.getId() == null || descriptor == null) {
            Log.e(LOG_TAG, "requestGetCompleteFirmwareSilent: unexpected state");
            resetRegisterSteps(true, false, false, false);
            return;
        }
        long firmwareId = firmware.getId();
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long asyncId = beforeRequest(false);
        // The complete image is fetched from the cloud, then the upgrade starts.
        dataManager.getCompleteFirmware(addedDevice.getEntityId(), firmwareId,
                (result, requestedFirmwareId, errorHolder) -> {
                    afterGetCompleteFirmwareSilentRequest(result, requestedFirmwareId, descriptor, errorHolder, asyncId);
                });
    }

    protected void afterGetCompleteFirmwareSilentRequest(Firmware firmware, long firmwareId, DeviceDescriptor descriptor,
                                                         ClientErrorHolder errorHolder, long asyncId) {
        // A failed download becomes a null firmware, which the upgrade step reports as an
        // unexpected state and resets.
        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("getFirmware", errorHolder);
            firmware = null;
        }
        doFirmwareUpgradeRegisteredSilentDirectHttp(descriptor, firmware);
        afterRequest(asyncId);
    }

    protected void requestCloudAdd() {
        Long potentialId = null;
        if (pendingPotentialWifiDevice != null) {
            potentialId = pendingPotentialWifiDevice.getInternalId();
        }
        // The device's internal id, read from its descriptor, is required; without it the flow
        // fails.
        if (potentialId != null) {
            String newName = generateNewName(null);
            String firmwareVersion = null;
            if (pendingWiFiDeviceDescriptor != null && pendingWiFiDeviceDescriptor.getVersion() != null) {
                firmwareVersion = pendingWiFiDeviceDescriptor.getVersion().getFirmware();
            }
            DeviceType addedDeviceType = AdaxDeviceUtils.getDeviceType(pendingWiFiDeviceDescriptor);
            // A new password is generated only when the device still uses the default literal and
            // its firmware supports the change-password command; otherwise the current password is
            // sent.
            boolean resetPassword = "magicpass123".equals(devicePassword);
            String password = devicePassword;
            if (AdaxDeviceUtils.isFirmwareWithChangePasswordCommand(
                    firmwareVersion, addedDeviceType) && resetPassword) {
                password = getNewPassword(true);
            }
            UserGroupWrapper localGroup = getGroup();
            // The potential device's temporary id doubles as the request id so
            // afterCloudAddRequest can match the response to this device.
            long asyncId = pendingPotentialWifiDevice.getTempId();
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            // Opened with the temporary id, which afterCloudAddRequest releases.
            beforeRequest(Long.valueOf(asyncId), false);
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

    protected void afterCloudAddRequest(HeaterLoginData loginData, long tempId, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            int msgId;
            // A device already owned by another user gets its own message; every other error shows
            // the general one.
            if (errorHolder.getErrorTypeId() ==
                    ClientErrorType.HeaterIsAlreadyRegisterToTheOtherUser.getId()) {
                msgId = R.string.toast_error_creating_heater_already_registered;
            } else {
                msgId = R.string.toast_error_creating_heater;
            }
            showCommonErrorMessage(msgId, "create heater", errorHolder);

            loginData = null;
        }
        // Responses for another potential device, or arriving after the fragment left view, are
        // logged and dropped.
        if (pendingPotentialWifiDevice != null && pendingPotentialWifiDevice.getTempId() == tempId) {
            if (!isBecameInvisible()) {
                if (loginData != null) {
                    // A password generated by requestCloudAdd is written first; otherwise the
                    // cloud parameters go straight to the device.
                    String newPass = getNewPassword(false);
                    if (newPass != null) {
                        wifiHttpDeviceSetPasswordBeforeCloudParams(newPass, loginData);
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
        // The temporary id is released in every case because requestCloudAdd opened it.
        afterRequest(tempId);
    }

    private void requestSetDeviceName(final String newName) {
        DeviceWrapper device = this.addedDevice;
        // Without an added device the whole add is completed as failed, not just the naming step.
        if (device != null && device.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long asyncId = beforeRequest(true);
            // The new name is captured so the callback can store it locally.
            dataManager.setDeviceName(device.getEntityId(), newName,
                    (success, deviceId, errorHolder) -> {
                        afterSetDeviceNameRequest(success, newName, deviceId, errorHolder, asyncId);
                    });
        } else {
            Log.e(LOG_TAG, "requestSetDeviceName: unexpected state");
            afterDeviceAddComplete(false);
        }
    }

    /**
     * deviceId is the id the callback reports. The name is stored locally only if it
     * matches the added device. afterDeviceNamed is told the result in either case.
     */
    protected void afterSetDeviceNameRequest(boolean success, String newName, long deviceId,
                                             ClientErrorHolder errorHolder, long tempId) {
        // An error is shown and turns the result into a failure.
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater,
                    "rename device", errorHolder);
            success = false;
        }
        if (success) {
            DeviceWrapper device = this.addedDevice;
            // The local entity is renamed only if the callback's id is the added device's id.
            if (device != null && device.isEqualIdPrim(deviceId)) {
                device.getEntity().setName(newName);
            }
        }
        afterDeviceNamed(success);
        afterRequest(tempId);
    }

    private void requestSetZone(Long zoneId) {
        // Without a device or zone id the add is still completed as successful.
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
        // A failure shows a message, but the add is completed as successful either way.
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_zone,
                    "set zone device", errorHolder);
        }
        afterDeviceAddComplete(true);
        afterRequest(tempId);
    }

    private void requestCreateZone(String zoneName) {
        if (zoneName != null && group != null) {
            // The new zone is created with this fixed starting value and the group's id.
            Integer initialTemperature = 2000;
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long asyncId = beforeRequest(true);
            dataManager.zoneAdd(group.getEntityId(), zoneName, initialTemperature, asyncId,
                    (zoneId, requestId, errorHolder) -> {
                        afterCreateZoneRequest(zoneId, requestId, errorHolder);
                    });
        } else {
            // Without a name or group the add is completed as successful.
            Log.e(LOG_TAG, "requestSetZone: unexpected state");
            afterDeviceAddComplete(true);
        }
    }

    protected void afterCreateZoneRequest(Long zoneId, long asyncId, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_creating_zone,
                    "create zone", errorHolder);
            zoneId = null;
        }
        // A created zone then receives the device; a failed creation completes the add without a
        // zone.
        if (zoneId != null) {
            requestSetZone(zoneId);
        } else {
            afterDeviceAddComplete(true);
        }
        afterRequest(asyncId);
    }

    private void requestSetZoneName(final ZoneWrapper zone, final String zoneName) {
        // A zone without an entity id completes the add instead of being renamed.
        if (zone != null && zone.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long asyncId = beforeRequest(true);
            dataManager.setZoneName(zone.getEntityId(), zoneName,
                    (success, zoneId, errorHolder) -> {
                        afterSetZoneNameRequest(success, errorHolder, zoneName, zone, asyncId);
                    });
        } else {
            Log.e(LOG_TAG, "requestSetZoneName: unexpected state");
            afterDeviceAddComplete(true);
        }
    }

    protected void afterSetZoneNameRequest(boolean success, ClientErrorHolder errorHolder,
                                           String zoneName, ZoneWrapper zone, long asyncId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_zone, "set zone name", errorHolder);
            success = false;
        }
        // Only a successful rename changes the local entity and refreshes views.
        if (success) {
            zone.getEntity().setName(zoneName);
            FragBaseCommon.IRunnableWithFragment invalidate = getSharedData().getDoAfterInvalidatedData();
            if (invalidate != null) {
                invalidate.run(this, false);
            }
        }
        // The device is assigned to the zone whether the rename worked or not.
        requestSetZone(zone.getId());
        afterRequest(asyncId);
    }

    private void requestSetGroupName(final String newName) {
        UserGroupWrapper group = this.group;
        // Without a group entity the hook is told of failure at once.
        if (group == null || group.getEntityId() == null) {
            Log.e(LOG_TAG, "requestSetGroupName: unexpected state");
            afterGroupNamed(false);
            return;
        }
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long asyncId = beforeRequest(false);
        // The group's current house type (0 when unset) and house size are sent along with the new
        // name.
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

    protected void afterSetGroupName(boolean success,
                                     String newName, long groupId, ClientErrorHolder errorHolder,
                                     long asyncId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_updating_group,
                    "set group name", errorHolder);
            success = false;
        }
        // On success the local name changes only if the callback's id matches; views refresh and
        // the hook gets true.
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

    protected void actionSetDevicePower(Integer newPower) {
        DeviceWrapper device = getAddedDevice();
        if (device != null) {
            // A null or unchanged power makes no request and reports the current rated power.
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
        // All three values are needed; otherwise the hook gets null.
        if (device != null && device.getEntityId() != null && newPower != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long asyncId = beforeRequest(true);
            dataManager.setDeviceRatedPower(device.getEntityId(), newPower,
                    (success, deviceId, errorHolder) -> {
                        afterSetDevicePowerRequest(success, newPower, deviceId, errorHolder, asyncId);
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
            // The local entity takes the new power only when the callback's id matches.
            if (device != null && device.isEqualIdPrim(deviceId)) {
                device.getEntity().setRatedPower(newPower);
            }
        }
        // Failure reports null rather than the old power.
        afterSelectedDevicePower(!success ? null : newPower);
        afterRequest(asyncId);
    }


    /** ********************************************************************************************
     * Tabs.
     */

    public static class TabFragDeviceAddBasePaged extends FragBasePaged {
        /**
         * Base for every tab, carrying the two numbers DeviceAddPagerAdapter uses to track
         * fragments.
         */
        private int orderIndex;
        private int tabNr;


        /* The 'order index' is the pager position this fragment was created for.
         * The fragment shown at a position can change even if the position doesn't change.
         */
        public int getOrderIndex() {
            return orderIndex;
        }

        public void setOrderIndex(int orderIndex) {
            this.orderIndex = orderIndex;
        }

        /* The 'tab number' identifies the fragment's intended use, independent of its
         * position in the pager.
         */
        public int getTabNr() {
            return tabNr;
        }

        public void setTabNr(int tabNr) {
            this.tabNr = tabNr;
        }
    }

    public static class TabFragWifiInfo extends TabFragDeviceAddBasePaged {
        /**
         * Both views are set in onCreateView and released in onDestroyView.
         */
        private TextView textTitle;
        private TextView textMessage;

        /**
         * Only redraws; it takes no data.
         */
        public void setState() {
            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Without shared data an empty layout is shown and none of the fields are set.
            if (getSharedData() == null) {
                return inflater.inflate(
                        R.layout.frag_empty, container, false);
            }
            ViewGroup root = (ViewGroup) inflater.inflate(
                    R.layout.frag_device_add_tab_wifi_info, container, false);

            textTitle = root.findViewById(R.id.text_title);
            textMessage = root.findViewById(R.id.text_message);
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
            textTitle = null;
            textMessage = null;
            super.onDestroyView();
        }

        private void refreshUI() {
        }

    }

    public static class TabFragWifiConfig extends TabFragDeviceAddBasePaged {
        /**
         * Collects the home network name and password. In manual mode the phone must be on a valid
         * network; with a preselected SSID that network is taken as given.
         */
        private View layoutConnected;
        private TextInputLayout editSSIDLayout;
        protected EditText editSSID;
        private TextInputLayout editPassLayout;
        protected EditText editPass;
        private View layoutNotConnected;
        private TextView textMessage;
        private TextView textMessage2;
        private Button buttonWifi2GHzInfo;
        private Button buttonWifi2GHzInfo2;
        private Button buttonToWifiSettings;
        private Button buttonOK;
        private View wifiWarning;
        private TextView textTitle;

        private Runnable runnableToWifiSettings;
        private Runnable runnableToWifiInfo;
        private FragBaseCommon.IRunnableWith<NetworkInfo> runnableNext;
        private FragBaseCommon.IRunnableWith<Integer> runnableError;

        /**
         * Raw SSID bytes, number and text of a network chosen earlier; non-null bytes switch the
         * tab to preselected mode.
         */
        private byte[] preselectedSSID;
        private int preselectedSSIDNo;
        private String preselectedSSIDStr;
        private boolean isFirmwareWithBLEJoinMultiPSK;
        private NetworkInfo currentNetworkInfo;

        /**
         * SSID whose saved password was last written into the field, so refills for the same SSID
         * do not overwrite what the user typed.
         */
        private String filledPassForSSID;

        /**
         * A non-empty password field also shows the weak-password warning; this flag shows it
         * after the user clears the field.
         */
        private boolean passwordStartedTyping = false; // Flag to track if user started typing password
        /**
         * Registered only on the password field and removed during programmatic fills, so
         * prefilling does not count as typing.
         */
        TextWatcher editChangeListenerPass = new EditTextChangeListener(() -> {
            passwordStartedTyping = true;
            checkParamsAndRefreshUI(false);
        });

        public void setState(byte[] preselectedSSID, int preselectedSSIDNo, String preselectedSSIDStr, boolean isFirmwareWithBLEJoinMultiPSK, Context context, Runnable runnableToWifiSettings, Runnable runnableToWifiInfo, FragBaseCommon.IRunnableWith<NetworkInfo> runnableNext, FragBaseCommon.IRunnableWith<Integer> runnableError) {
            this.preselectedSSID = preselectedSSID;
            this.preselectedSSIDNo = preselectedSSIDNo;
            this.preselectedSSIDStr = preselectedSSIDStr;
            this.isFirmwareWithBLEJoinMultiPSK = isFirmwareWithBLEJoinMultiPSK;
            this.runnableToWifiSettings = runnableToWifiSettings;
            this.runnableToWifiInfo = runnableToWifiInfo;
            this.runnableNext = runnableNext;
            this.runnableError = runnableError;
            // Cleared so the prefill below always writes the saved password.
            this.currentNetworkInfo = null;
            this.filledPassForSSID = null;
            // In manual mode this already prefills from the current network; the call below then
            // leaves the password alone because filledPassForSSID matches.
            setStateForCurrentNetwork(context);
            passwordStartedTyping = false;
            // Before the view exists the fill does nothing, because editPass is null; onCreateView
            // repeats it.
            if (this.preselectedSSID != null) {
                fillDefaultParams(preselectedSSIDStr, true);
            } else {
                fillDefaultParams(currentNetworkInfo != null ? currentNetworkInfo.getSsidStr() : null, false);
            }
        }

        public void connectionChanged(Context context) {
            setStateForCurrentNetwork(context);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_wifi_config, container, false);
            textTitle = rootView.findViewById(R.id.text_title);
            layoutConnected = rootView.findViewById(R.id.layout_connected);
            editSSIDLayout = rootView.findViewById(R.id.editSSIDLayout);
            editSSID = rootView.findViewById(R.id.editWifiSSID);
            if (editSSID != null) {
                editSSID.addTextChangedListener(new EditTextChangeListener(() -> checkParamsAndRefreshUI(false)));
            }
            editPassLayout = rootView.findViewById(R.id.editPassLayout);
            editPass = rootView.findViewById(R.id.editPass);
            if (editPass != null) {
                editPass.addTextChangedListener(editChangeListenerPass);
            }
            textMessage2 = rootView.findViewById(R.id.text_message2);
            buttonWifi2GHzInfo2 = rootView.findViewById(R.id.button_what_is_2ghz2);
            if (buttonWifi2GHzInfo2 != null) {
                buttonWifi2GHzInfo2.setOnClickListener((View view) -> actionToWifi2GHzInfo());
            }
            layoutNotConnected = rootView.findViewById(R.id.layout_not_connected);
            textMessage = rootView.findViewById(R.id.text_message);
            buttonWifi2GHzInfo = rootView.findViewById(R.id.button_what_is_2ghz);
            if (buttonWifi2GHzInfo != null) {
                buttonWifi2GHzInfo.setOnClickListener((View view) -> actionToWifi2GHzInfo());
            }
            buttonToWifiSettings = rootView.findViewById(R.id.button_wifi_settings);
            if (buttonToWifiSettings != null) {
                buttonToWifiSettings.setOnClickListener((View view) -> actionToWifiSettings());
            }
            buttonOK = rootView.findViewById(R.id.button_ok);
            if (buttonOK != null) {
                buttonOK.setOnClickListener((View view) -> actionNext());
            }
            wifiWarning = rootView.findViewById(R.id.wifi_warning);
            // Reset so the newly created fields receive the saved password.
            this.filledPassForSSID = null;
            if (this.preselectedSSID != null) {
                fillDefaultParams(preselectedSSIDStr, true);
            } else {
                fillDefaultParams(currentNetworkInfo != null ? currentNetworkInfo.getSsidStr() : null, false);
            }
            checkParamsAndRefreshUI(false);

            return rootView;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            layoutConnected = null;
            editSSIDLayout = null;
            editSSID = null;
            editPassLayout = null;
            editPass = null;
            layoutNotConnected = null;
            textMessage = null;
            buttonWifi2GHzInfo = null;
            buttonToWifiSettings = null;
            buttonOK = null;
            wifiWarning = null;
            super.onDestroyView();
        }

        private void setStateForCurrentNetwork(Context context) {
            // Off Wi-Fi no network is known, which isValidNetwork treats as invalid in manual
            // mode.
            if (NetworkUtils.getNetworkMode(context) != NetworkUtils.NetworkMode.WIFI) {
                currentNetworkInfo = null;
            } else {
                String ssidStr = NetworkUtils.getWifiSSId(context, true);
                // ISO-8859-1 maps each char of the SSID to one byte; characters outside that set
                // become the replacement byte.
                byte[] ssid = ssidStr != null ? ssidStr.getBytes(StandardCharsets.ISO_8859_1) : null;
                String bssid = NetworkUtils.getWifiBSSId(context);
                // A password is needed when the SSID is empty or the network does not allow a null
                // password.
                boolean needsPassword = ssidStr == null || ssidStr.length() <= 0 || !NetworkUtils.getNetworkAllowsNullPassword(ssidStr, bssid, context, LOG_TAG);
                Boolean is24Ghz = AndroidUtils.getWifiIs2Ghz(context);
                // Number -1 and an empty password mark an info object built from the live
                // connection; is24Ghz may be null when unknown.
                currentNetworkInfo = new NetworkInfo(ssid, ssidStr, -1, bssid, "", needsPassword, is24Ghz);
                if (this.preselectedSSID == null) {
                    fillDefaultParams(ssidStr, false);
                }
            }
            checkParamsAndRefreshUI(false);
        }

        protected boolean isConnectedToDeviceHotSpot(String currentSSID) {
            // True when the phone is joined to one of the four device hotspot prefixes.
            return currentSSID != null && (currentSSID.startsWith("SH-ADAX-") || currentSSID.startsWith("SP-ADAX-") || currentSSID.startsWith("SH-GLAM-") || currentSSID.startsWith("SV-ADAX-"));
        }

        private void fillDefaultParams(String wifiSSID, boolean forConnectedSSID) {
            // Nothing is filled before the view exists.
            if (editPass != null) {
                PreferenceData preferences = getSharedData().getPreferences();
                if (preferences != null) {
                    String password;
                    if (forConnectedSSID) {
                        String lastSSID = preferences.getAutoConfLastWifiSSID();
                        String lastPass = preferences.getAutoConfLastWifiPass();

                        // On a device hotspot the phone's SSID is not the home network, so the
                        // last auto-config SSID is used instead.
                        boolean isAP = isConnectedToDeviceHotSpot(wifiSSID);
                        if (isAP) {
                            wifiSSID = lastSSID;
                        }
                        // The last auto-config password is used when the SSID matches it;
                        // otherwise the password saved for that SSID.
                        if (wifiSSID != null && wifiSSID.equals(lastSSID)) {
                            password = lastPass;
                        } else {
                            password = preferences.getWifiPassword(wifiSSID);
                        }
                    } else {
                        password = preferences.getWifiPassword(wifiSSID);
                    }
                    // The listener is removed during setText so the fill neither marks typing nor
                    // runs validation twice.
                    if (filledPassForSSID == null || !filledPassForSSID.equals(wifiSSID)) {
                        editPass.removeTextChangedListener(editChangeListenerPass);
                        editPass.setText(password);
                        editPass.addTextChangedListener(editChangeListenerPass);
                        filledPassForSSID = wifiSSID;
                    }

                    // Also populate the SSID field
                    if (editSSID != null) {
                        // Unlike the password, the SSID field is set on every call.
                        editSSID.setText(wifiSSID);
                    }
                }
            }
        }

        private boolean isValidNetwork() {
            // Manual mode needs a known network with a BSSID and a non-empty SSID.
            boolean isValid = currentNetworkInfo != null && currentNetworkInfo.getBssid() != null && (currentNetworkInfo.getSsid() != null && currentNetworkInfo.getSsidStr().length() > 0);
            // Only a network known not to be 2.4 GHz fails; an unknown band (null) passes.
            boolean isNot24Ghz = Boolean.FALSE.equals(currentNetworkInfo != null ? currentNetworkInfo.getIs24Ghz() : null);
            // With a preselected SSID the check always passes.
            return preselectedSSID == null ? isValid && !isNot24Ghz : true;
        }

        protected void showNonAsciiUpdatableDialog() {
            Context context = getContext();
            if (context == null) {
                Log.e(LOG_TAG, "howNonAsciiUpdatableDialog: unexpected state");
            } else {
                // Cannot be closed by touching outside, so the user must press OK.
                AppCompatDialog dialog = new AppCompatDialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_info);
                TextView textTitle = dialog.findViewById(R.id.textTitle);
                if (textTitle != null) {
                    textTitle.setVisibility(View.GONE);
                }
                TextView textInfo = dialog.findViewById(R.id.textView);
                if (textInfo != null) {
                    textInfo.setText(context.getString(R.string.non_ascii_siid_or_wifi_upgradable));
                }
                Button buttonOK = dialog.findViewById(R.id.button_ok);
                buttonOK.setOnClickListener(v -> dialog.dismiss());
                dialog.show();
            }
        }

        protected boolean checkParamsAndRefreshUI(boolean next) {
            boolean userManualEntry = preselectedSSID == null;

            boolean validWifiData = isValidNetwork();
            // The validators get the multi-PSK flag and the mode, so rules may differ between
            // manual and preselected entry.
            boolean fillPassError = !FieldsValidator.isWiFiPasswordValid(editPass, isFirmwareWithBLEJoinMultiPSK, userManualEntry);
            int fillPassResId = fillPassError ? R.string.validation_invalid : 0;
            boolean fillSSIDNotError = FieldsValidator.isSsidValid(editSSID, isFirmwareWithBLEJoinMultiPSK, userManualEntry);
            int fillSSIDResId = fillSSIDNotError ? 0 : R.string.validation_invalid;

            // Valid needs both fields to pass and the network check to pass.
            boolean valid = !fillPassError && fillSSIDNotError && validWifiData;

            if (editPassLayout != null) {
                if (!fillPassError) {
                    editPassLayout.setError(null);
                } else {
                    editPassLayout.setError(getString(fillPassResId));
                }
            }
            if (editSSIDLayout != null) {
                if (fillSSIDResId == 0) {
                    editSSIDLayout.setError(null);
                } else {
                    editSSIDLayout.setError(getString(fillSSIDResId));
                }
            }
            if (wifiWarning != null) {
                // Shown for a password that passes but counts as weak, once there is text or the
                // user has typed.
                wifiWarning.setVisibility(!fillPassError && FieldsValidator.isWiFiPasswordWeak(editPass) && (editPass.getText().toString().length() > 0 || passwordStartedTyping) ? View.VISIBLE : View.GONE);
            }

            if (buttonOK != null) {
                // Also enabled while the network is invalid, so a press reaches actionNext and
                // shows the network error.
                buttonOK.setEnabled(valid || !validWifiData);
            }
            if (textTitle != null) {
                textTitle.setVisibility(userManualEntry ? View.VISIBLE : View.GONE);
            }
            if (layoutConnected != null) {
                // The credential fields show when the network is valid; the not-connected layout
                // shows otherwise.
                layoutConnected.setVisibility(validWifiData ? View.VISIBLE : View.GONE);
            }
            if (textMessage2 != null) {
                textMessage2.setVisibility(validWifiData && userManualEntry ? View.VISIBLE : View.GONE);
            }
            if (buttonWifi2GHzInfo2 != null) {
                buttonWifi2GHzInfo2.setVisibility(validWifiData && userManualEntry ? View.VISIBLE : View.GONE);
            }
            if (layoutNotConnected != null) {
                layoutNotConnected.setVisibility(!validWifiData ? View.VISIBLE : View.GONE);
            }

            // Without multi-PSK firmware, credentials failing the strict check need a firmware upgrade
            boolean hasToShowDialog = valid && !userManualEntry && !isFirmwareWithBLEJoinMultiPSK && next
                    && (!FieldsValidator.isWiFiPasswordValid(editPass, false, true) || !FieldsValidator.isSsidValid(editSSID, false, true));
            // Returning false keeps actionNext from calling runnableNext after the dialog appears.
            if (hasToShowDialog) {
                showNonAsciiUpdatableDialog();
                return false;
            }

            return valid;
        }

        protected void actionToWifi2GHzInfo() {
            // The typed values are kept in the preferences in memory so fillDefaultParams can
            // restore them on return; they are not written to storage here.
            String ssid = editSSID.getText().toString();
            String pass = editPass.getText().toString();
            PreferenceData preferences = getSharedData().getPreferences();
            preferences.setAutoConfLastWifiInfo(ssid, pass);
            if (runnableToWifiInfo != null) {
                runnableToWifiInfo.run();
            }
        }

        protected void actionToWifiSettings() {
            if (runnableToWifiSettings != null) {
                runnableToWifiSettings.run();
            }
        }

        protected void actionNext() {
            // True validates and may show the firmware dialog.
            if (checkParamsAndRefreshUI(true)) {
                if (runnableNext != null) {
                    NetworkInfo networkInfo = null;
                    String wifiPass = editPass.getText().toString().trim();

                    if (preselectedSSID == null) {
                        // The typed SSID replaces the connection's, while the BSSID of the live
                        // connection is kept.
                        String wifiSSID = editSSID.getText().toString().trim();
                        byte[] ssidBytes = wifiSSID != null ? wifiSSID.getBytes(StandardCharsets.ISO_8859_1) : null;
                        currentNetworkInfo.set(ssidBytes, wifiSSID, -1, wifiPass);
                        networkInfo = currentNetworkInfo;
                    } else {
                        // A preselected network gets an empty BSSID, requires a password and has
                        // an unknown band.
                        networkInfo = new NetworkInfo(preselectedSSID, preselectedSSIDStr, preselectedSSIDNo, "", wifiPass, true, null);
                    }

                    runnableNext.run(networkInfo);
                }
            } else {
                // Only a network problem raises the error callback; field errors are already shown
                // on the fields.
                if (!isValidNetwork()) {
                    if (runnableError != null) {
                        runnableError.run(R.string.device_add_wifi_message);
                    }
                }
            }
        }

    }

    public static class TabFragTroubleshoot extends TabFragDeviceAddBasePaged
    {
        /**
         * Type and state flags set by setState choose the title and message.
         */
        private DeviceType deviceType;
        private boolean isScanning;
        private boolean isRegistering;
        private boolean isFailed;
        private Runnable runnableOk;
        private Runnable runnableRetry;

        private TextView textTitle;
        private TextView textMessage;
        private Button buttonOk;
        private Button buttonRetry;


        /**
         * May run before the view exists; onCreateView redraws once the views are found.
         */
        public void setState(DeviceType deviceType, boolean isScanning, boolean isRegistering, boolean isFailed, Runnable runnableOk, Runnable runnableRetry)
        {
            this.deviceType = deviceType;
            this.isScanning = isScanning;
            this.isRegistering = isRegistering;
            this.isFailed = isFailed;
            this.runnableOk = runnableOk;
            this.runnableRetry = runnableRetry;
            refreshUI();
        }
        public boolean isScanning()
        {
            return isScanning;
        }

        public boolean isFailed()
        {
            return isFailed;
        }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            ViewGroup view;

            if (null == getSharedData())
            {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
                return view;
            }

            view = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_troubleshoot, container, false);
            textTitle = (view.findViewById(R.id.text_title));
            textMessage = (view.findViewById(R.id.text_message));
            buttonOk = (view.findViewById(R.id.button_ok));
            if (null != buttonOk)
            {
                buttonOk.setOnClickListener(v -> {
                    actionOk();
                });
            }

            buttonRetry = (view.findViewById(R.id.button_retry));
            if (null != buttonRetry)
            {
                buttonRetry.setOnClickListener(v -> {
                    actionRetry();
                });
            }

            refreshUI();
            return view;
        }
        @Override public void onDestroyView()
        {
            textTitle = null;
            textMessage = null;
            buttonRetry = null;
            super.onDestroyView();
        }

        private void refreshUI()
        {
            // Nothing is drawn until a type is set.
            if (deviceType != null)
            {
                if (textTitle != null)
                {
                    Context context = textTitle.getContext();
                    String text;
                    switch (deviceType)
                    {
                        case PLUG_BLE:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_HEATER_SECURE:
                        // Failed wins over scanning, scanning over registering, and pairing is the
                        // fallback.
                        if (isFailed)
                            text = context.getString(R.string.device_add_trouble_title_failed);
                        else if (isScanning)
                            text = context.getString(R.string.device_add_scanning_trouble_scanning_title_plug);
                        else if (isRegistering)
                            text = context.getString(R.string.device_add_trouble_title_registering_plug);
                        else
                            text = context.getString(R.string.device_add_trouble_title_pairing_plug);
                        break;

                        case FLOOR_HEATER_S3:
                        if (isFailed)
                            text = context.getString(R.string.device_add_trouble_title_failed);
                        else if (isScanning)
                            text = context.getString(R.string.device_add_scanning_trouble_scanning_title_floor_heater);
                        else if (isRegistering)
                            text = context.getString(R.string.device_add_trouble_title_registering_floor_heater);
                        else
                            text = context.getString(R.string.device_add_trouble_title_pairing_floor_heater);
                        break;

                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                        case HEATER_ECO:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                            if (isFailed)
                            text = context.getString(R.string.device_add_trouble_title_failed);
                        else if (isScanning)
                            text = context.getString(R.string.device_add_scanning_trouble_scanning_title);
                        else if (isRegistering)
                            text = context.getString(R.string.device_add_trouble_title_registering_heater);
                        else
                            text = context.getString(R.string.device_add_trouble_title_pairing_heater);
                        break;

                        default:
                        // Types without their own group have no scanning title and use the heater
                        // texts.
                        if (isFailed)
                            text = context.getString(R.string.device_add_trouble_title_failed);
                        else if (isRegistering)
                            text = context.getString(R.string.device_add_trouble_title_registering_heater);
                        else
                            text = context.getString(R.string.device_add_trouble_title_pairing_heater);
                        break;
                    }
                    textTitle.setText(text);
                }
                if (textMessage != null)
                {
                    Context context = textMessage.getContext();

                    String text;
                    switch (deviceType)
                    {
                        case PLUG_BLE:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_HEATER_SECURE:
                        // For the plug types the scanning flag picks between the two plug
                        // messages.
                        if (isScanning)
                            text = context.getString(R.string.device_add_trouble_message_plug);
                        else
                            text = context.getString(R.string.device_add_trouble_message_plug_scanning);
                        break;

                        case FLOOR_HEATER_S3:
                        text = context.getString(R.string.device_add_trouble_message_floor_heater);
                        break;

                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                        case HEATER_ECO:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                        if (isScanning)
                            text = context.getString(R.string.device_add_trouble_message_heater);
                        else
                            text = context.getString(R.string.device_add_trouble_message_heater_ble);
                        break;

                        default:
                        text = context.getString(R.string.device_add_trouble_message_heater);
                        break;
                    }

                    textMessage.setText(text);
                }
            }
        }

        protected void actionOk()
        {
            if (runnableOk != null)
                runnableOk.run();
        }
        protected void actionRetry()
        {
            if (runnableRetry != null)
                runnableRetry.run();
        }
    }

    public static class TabFragScanning extends TabFragDeviceAddBasePaged
    {
        /**
         * Drives the pairing screen. A progress bar ticks every 100 ms up to a limit, and an LED
         * image blinks while pairing.
         */
        private Handler uiHandler;
        private DeviceType deviceType;
        private boolean hadConnected;
        private boolean isRegistering;
        private boolean isFinished;
        private String expectedCurrentWifiSsid;
        private FragBaseCommon.IRunnableWith<Boolean> toTroubleshoot;

        private TextView textTitle;
        private TextView textMessage;
        private TextView textWrongWifi;
        private ImageView image;
        private ProgressBar progress;
        private Button buttonTrouble;

        private ImageViewAnimator animator;
        private Drawable drawableLedOff;
        private Drawable drawableLedOn;

        /**
         * Timer that advances timedProgress; cancelled on each redraw and on view destruction.
         */
        private Timer progressTimer;
        /**
         * Both values count 100 ms ticks, not milliseconds.
         */
        private int timedProgress;
        private int maxTimedProgress;

        private static final long PROGRESS_STEP_MS = 100;

        public void setState(Handler uiHandler, DeviceType deviceType, boolean hadConnected, boolean isRegistering, boolean isFinished, String expectedCurrentWifiSsid, int maxTimedProgress, FragBaseCommon.IRunnableWith<Boolean> toTroubleshoot)
        {
            this.uiHandler = uiHandler;
            this.deviceType = deviceType;
            this.expectedCurrentWifiSsid = expectedCurrentWifiSsid;
            // Milliseconds become ticks by integer division: 30000 ms gives 300 ticks, and 250 ms
            // gives 2.
            this.maxTimedProgress = maxTimedProgress / (int) PROGRESS_STEP_MS;
            this.timedProgress = 0;
            this.toTroubleshoot = toTroubleshoot;
            setStateLite(hadConnected, isRegistering, isFinished);
        }
        public void setStateLite(boolean hadConnected, boolean isRegistering, boolean isFinished)
        {
            this.hadConnected = hadConnected;
            this.isRegistering = isRegistering;
            this.isFinished = isFinished;
            // Registering or finished fills the timed part, so the bar jumps to its end.
            if (isRegistering || isFinished)
                timedProgress = maxTimedProgress;

            refreshUI();
        }
        public void connectionChanged()
        {
            refreshUINetwork();
        }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            ViewGroup view;

            if (null == getSharedData())
            {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
                return view;
            }


            view = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_scanning, container, false);
            textTitle = (view.findViewById(R.id.text_title));
            textMessage = (view.findViewById(R.id.text_message));
            image = (view.findViewById(com.google.android.material.R.id.image));
            progress = (view.findViewById(R.id.progress));
            textWrongWifi = (view.findViewById(R.id.text_wrong_wifi));
            buttonTrouble = (view.findViewById(R.id.button_trouble));

            if (null != buttonTrouble)
            {
                buttonTrouble.setOnClickListener(v -> {
                    actionToTroubleshoot();
                });
            }

            refreshUI();
            return view;

        }

        @Override public void onDestroyView()
        {
            textTitle = null;
            textMessage = null;
            image = null;
            progress = null;
            textWrongWifi = null;
            buttonTrouble = null;

            if (animator != null)
            {
                animator.stop();
                animator = null;
            }
            if (progressTimer != null)
            {
                progressTimer.cancel();
                progressTimer = null;
            }
            super.onDestroyView();
        }

        @Override public void setUserVisibleHint(boolean isVisible)
        {
            super.setUserVisibleHint(isVisible);
            if (isVisible)
            {
                // The LED animation resumes only while still pairing.
                if (animator != null && isRegistering == false)
                    animator.start();
            }
            else
            {
                if (animator != null)
                    animator.stop();
            }
        }

        private void refreshUI()
        {
            // The timer and animator are stopped first so repeated redraws never stack them.
            if (progressTimer != null)
            {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (animator != null)
            {
                animator.stop();
                animator = null;
            }

            if (deviceType != null)
            {
                if (textWrongWifi != null)
                {
                    Context context = textWrongWifi.getContext();
                    // When no expected SSID is set the text holds "null", but refreshUINetwork
                    // then hides it.
                    String text = (context.getString(R.string.please_join_wifi)) + " " + expectedCurrentWifiSsid + " " + (context.getString(R.string.network));
                    textWrongWifi.setText(text);
                }

                if (textTitle != null)
                {
                    Context context = textTitle.getContext();
                    String text;
                    switch (deviceType)
                    {
                        case FLOOR_HEATER_S3:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_title_registering_floor_heater);
                        else
                            text = context.getString(R.string.device_add_scanning_title_pairing_floor_heater);
                        break;

                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_title_registering_plug);
                        else
                            text = context.getString(R.string.device_add_scanning_title_pairing_plug);
                        break;

                        default:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_title_registering_heater);
                        else
                            text = context.getString(R.string.device_add_scanning_title_pairing_heater);
                        break;
                    }
                    textTitle.setText(text);
                }
                if (textMessage != null)
                {
                    Context context = textMessage.getContext();
                    String text;
                    switch (deviceType)
                    {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_message_registering_plug);
                        else
                            text = context.getString(R.string.device_add_scanning_message_pairing_plug);
                        break;

                        case FLOOR_HEATER_S3:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_message_registering_floor_heater);
                        else
                            text = context.getString(R.string.device_add_scanning_message_pairing_floor_heater);
                        break;

                        case HEATER_ECO:
                        text = "";
                        break;

                        default:
                        if (isFinished || isRegistering)
                            text = context.getString(R.string.device_add_scanning_message_registering_heater);
                        else
                            text = context.getString(R.string.device_add_scanning_message_pairing_heater);
                        break;
                    }
                    textMessage.setText(text);
                }

                if (image != null)
                {
                    Context context = image.getContext();

                    int resIdOn;
                    int resIdOff;
                    // Every type currently gets the same pair of LED images.
                    switch (deviceType)
                    {
                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                        case HEATER_ECO:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                        default:
                        resIdOn = R.drawable.ic_heater_wifi_led_on;
                        resIdOff = R.drawable.ic_heater_wifi_led_off;
                        break;
                    }

                    drawableLedOn = ContextCompat.getDrawable(context, resIdOn);
                    drawableLedOff = ContextCompat.getDrawable(context, resIdOff);

                    image.setImageDrawable(drawableLedOn);
                }
                if (null != buttonTrouble)
                {
                    Context context = buttonTrouble.getContext();
                    String text;
                    if (isFinished || isRegistering)
                        text = context.getString(R.string.device_add_scanning_trouble_registering_button);
                    else
                        text = context.getString(R.string.device_add_scanning_trouble_pairing_button);
                    buttonTrouble.setText(text);
                    // The troubleshoot button hides once the flow is finished.
                    buttonTrouble.setVisibility((isFinished) ? View.GONE : View.VISIBLE);
                }
                if (progress != null)
                {
                    refreshUIProgress();
                }

                refreshUINetwork();

                // The timer restarts only with a positive limit not yet reached.
                if (maxTimedProgress > 0)
                {
                    if (timedProgress < maxTimedProgress)
                    {
                        startProgressBar();
                    }
                }

                // The LED blinks only while pairing; the pair of images alternates every 500 ms.
                if (image != null
                        && isRegistering == false
                        && isFinished == false
                )
                {
                    //noinspection ConstantConditions
                    animator = new ImageViewAnimator(uiHandler, image, new Drawable[] {
                            drawableLedOn,
                            drawableLedOff}, 500L, true);
                    animator.start();
                }
            }
        }
        private void refreshUIProgress()
        {
            if (null != progress)
            {
                // 30 extra units sit beyond the timed part. With 300 ticks, registering shows 310
                // of 330 and finished shows the full 330.
                progress.setMax(maxTimedProgress + 30);
                progress.setProgress(timedProgress + ((isFinished) ? 30 : (isRegistering) ? 10 : 0));
            }
        }

        private void refreshUINetwork()
        {
            if (textWrongWifi != null)
            {
                Context context = textWrongWifi.getContext();
                // The Wi-Fi warning needs an expected SSID the phone is not on.
                boolean isOnExpectedWifi = (expectedCurrentWifiSsid != null) && NetworkUtils.isSsidOfCurrentWifi(context, expectedCurrentWifiSsid).booleanValue();
                // Hidden without an expected SSID, after a connection while not registering, or
                // while on the expected network.
                textWrongWifi.setVisibility(
                        (expectedCurrentWifiSsid == null) || (hadConnected && isRegistering == false) || isOnExpectedWifi
                                ? View.GONE
                                : View.VISIBLE
                );
            }
        }

        protected void startProgressBar()
        {
            progressTimer = new Timer();
            // Falls back to a main-looper handler when setState gave none.
            final Handler tickHandler = uiHandler != null ? uiHandler : new Handler(Looper.getMainLooper());
            // The task runs on the Timer's own background thread and hands each tick to the UI
            // thread. The first tick comes one step after scheduling.
            progressTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override public void run()
                {
                    // Each tick runs on the Timer thread and only posts; the update itself runs on
                    // the handler's thread.
                    tickHandler.post(() -> timeIncrementProgress());
                }
            }, PROGRESS_STEP_MS, PROGRESS_STEP_MS);
        }

        protected void timeIncrementProgressFaster()
        {
            // Steps by 5 and can overshoot the limit: 298 becomes 303, and the next call clamps to
            // the limit and stops the timer.
            if ((progress != null)
                    && (timedProgress < maxTimedProgress)
            )
            {
                timedProgress += 5;
                refreshUIProgress();
            }
            else
            {
                timedProgress = maxTimedProgress;
                if (progressTimer != null)
                {
                    progressTimer.cancel();
                    progressTimer = null;
                }
            }
        }
        protected void timeIncrementProgress()
        {
            // Advances one tick while the bar exists. Once the limit is reached or the view is
            // gone, the count is clamped and the timer stopped.
            if ((progress != null)
                    && (timedProgress < maxTimedProgress)
            )
            {
                timedProgress++;
                refreshUIProgress();
            }
            else
            {
                timedProgress = maxTimedProgress;
                if (progressTimer != null)
                {
                    progressTimer.cancel();
                    progressTimer = null;
                }
            }
        }

        protected void actionToTroubleshoot()
        {
            // Tells the troubleshoot screen whether the failure came while registering.
            if (toTroubleshoot != null)
                toTroubleshoot.run(isRegistering);
        }
    }

    public static class TabFragRegisteredZoneSelect extends TabFragDeviceAddBasePaged
    {
        /**
         * The zone row opens the selector and OK goes on, but only once a zone is chosen.
         */
        private Runnable runnableToSelectZone;
        private Runnable runnableNext;
        private DeviceWrapper device;
        private ZoneWrapper selectedZone;
        private TextView textTitle;
        private TextView textMessage;
        private TextView textZone;
        private Button buttonOK;

        public void setState(DeviceWrapper device, ZoneWrapper selectedZone, Runnable runnableToSelectZone, Runnable runnableNext)
        {
            this.device = device;
            this.selectedZone = selectedZone;
            this.runnableToSelectZone = runnableToSelectZone;
            this.runnableNext = runnableNext;
            refreshUI();
        }
        public void setSelectedZone(ZoneWrapper selectedZone)
        {
            // Called when the selector returns so the row shows the new zone.
            this.selectedZone = selectedZone;
            refreshUI();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            ViewGroup view;

            if (null == getSharedData())
            {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
                return view;
            }

            view = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_zone_info, container, false);
            textTitle = (view.findViewById(R.id.text_title));
            textMessage = (view.findViewById(R.id.text_message));

            View layoutZone = (view.findViewById(R.id.layout_zone));
            if (null != layoutZone)
            {
                layoutZone.setOnClickListener(v -> {
                    actionToSelectZone();
                });
            }

            textZone = (view.findViewById(R.id.text_zone));

            buttonOK = (view.findViewById(R.id.button_ok));
            if (null != buttonOK)
            {
                buttonOK.setOnClickListener(v -> {
                    actionNext();
                });
            }

            refreshUI();
            return view;

        }

        @Override public void onDestroyView()
        {
            textTitle = null;
            textMessage = null;
            textZone = null;
            buttonOK = null;

            super.onDestroyView();
        }

        private void refreshUI()
        {

            // The message depends on the device type; without a device it is left as is.
            DeviceType deviceType = (null != device) ? DeviceType.getType(device.getEntity().getType()) : null;

            if (deviceType != null)
            {
                if (textMessage != null)
                {
                    Context context = textMessage.getContext();
                    String text;
                    switch (deviceType)
                    {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        text = context.getString(R.string.device_add_zone_info_message_plug);
                        break;

                        case FLOOR_HEATER_S3:
                        text = context.getString(R.string.device_add_zone_info_message_floor_heater);
                        break;

                        default:
                        text = context.getString(R.string.device_add_zone_info_message_heater);
                        break;
                    }
                    textMessage.setText(text);
                }
            }

            if (null != textZone)
            {
                Context context = textZone.getContext();
                // Shows the zone name, or a prompt when no zone is chosen.
                textZone.setText( (null != selectedZone) ? selectedZone.getEntity().getName() : context.getString(R.string.device_add_zone_info_title));
            }
            if (null != buttonOK)
            {
                buttonOK.setEnabled(null != selectedZone);
            }
        }

        protected void actionToSelectZone()
        {
            if (runnableToSelectZone != null)
                runnableToSelectZone.run();
        }

        protected void actionNext()
        {
            // Checks the button's state so next runs only with a zone selected.
            if (buttonOK != null && buttonOK.isEnabled())
                if (runnableNext != null)
                    runnableNext.run();
        }
    }

    public static class TabFragRegisteredZoneParams extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private TextInputLayout editNameLayout;
        private EditText editName;
        protected Button buttonOK;

        /**
         * Holds the given name first, then the latest normalized text from the field.
         */
        private String name;
        private FragBaseCommon.IRunnableWith<String> runnableNext;

        /**
         * Keeps the given name from being written into the field more than once per setState or
         * view creation.
         */
        private boolean isPrefilled;

        public void setState(String name, FragBaseCommon.IRunnableWith<String> runnableNext) {
            this.name = name;
            this.runnableNext = runnableNext;
            this.isPrefilled = false;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_zone_params, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);
            editNameLayout = layout.findViewById(R.id.editNameLayout);
            editName = layout.findViewById(R.id.editName);
            buttonOK = layout.findViewById(R.id.button_ok);

            if (editName != null) {
                // Every change triggers refreshUI, which validates and stores the normalized name.
                editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                    @Override
                    public void validate(EditText temp, TextInputLayout editLayout, String value) {
                        TabFragRegisteredZoneParams.this.refreshUI();
                    }
                });
                editName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    // Enter or the Done action proceeds when the name is valid; returning false
                    // also lets the keyboard's default handling run.
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (buttonOK != null && buttonOK.isEnabled()) {
                            actionNext();
                        }
                    }
                    return false;
                });
            }

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            this.isPrefilled = false;
            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.editNameLayout = null;
            this.editName = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        // Helpers

        protected void refreshUI() {
            Button buttonOK = this.buttonOK;

            String typedName;
            // The flag is set before setText, so if the text watcher calls back during setText,
            // the inner refreshUI does not fill again.
            if (editName != null && !this.isPrefilled) {
                this.isPrefilled = true;
                editName.setText(name);
            }

            if(editName != null) {
                typedName = editName.getText().toString();
            } else {
                typedName = null;
            }

            if (editNameLayout != null && typedName != null) {
                // Validation runs on the normalized text, the same form that is passed on.
                String newName = ProjectUIUtils.normalizeName(typedName, false, true, false);
                int nameValidMessage = ProjectUIUtils.validateDeviceName(newName);
                if (nameValidMessage != 0) {
                    Context context = editNameLayout.getContext();
                    editNameLayout.setError(context.getString(nameValidMessage));
                } else {
                    editNameLayout.setError(null);
                }
                // Stored even when invalid; OK is disabled then, so actionNext will not pass it.
                this.name = newName;

                if (buttonOK != null) {
                    buttonOK.setEnabled(nameValidMessage == 0);
                }
            }
        }

        protected void actionNext() {
            Button buttonOK = this.buttonOK;
            // Proceeds only while OK is enabled, that is with a valid name.
            if (buttonOK != null && buttonOK.isEnabled()) {
                if (this.runnableNext != null) {
                    this.runnableNext.run(name);
                }
            }
        }
    }

    public static class TabFragRegisteredGroupParams extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private TextInputLayout editNameLayout;
        private EditText editName;
        protected Button buttonOK;

        private String name;
        private FragBaseCommon.IRunnableWith<String> runnableNext;

        private boolean isPrefilled;

        public void setState(String name, FragBaseCommon.IRunnableWith<String> runnableNext) {
            this.name = name;
            this.runnableNext = runnableNext;
            this.isPrefilled = false;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_group_params, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);
            editNameLayout = layout.findViewById(R.id.editNameLayout);
            editName = layout.findViewById(R.id.editName);
            buttonOK = layout.findViewById(R.id.button_ok);

            if (editName != null) {
                editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                    @Override
                    public void validate(EditText temp, TextInputLayout editLayout, String value) {
                        TabFragRegisteredGroupParams.this.refreshUI();
                    }
                });
                editName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (buttonOK != null && buttonOK.isEnabled()) {
                            actionNext();
                        }
                    }
                    return false;
                });
            }

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            this.isPrefilled = false;
            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.editNameLayout = null;
            this.editName = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        // Helpers

        private int validateName(String temp) {
            // An empty name fails as empty; otherwise the HTTP-encoded length must be at most 128,
            // so an encoded length of 129 is too long and 128 passes.
            int nameValidMessage = 0;
            if (TextUtils.isEmpty(temp)) {
                nameValidMessage = R.string.validation_empty;
            } else {
                int maxGroupNameLength = 128;
                int currentNameLength = HTTPUtils.encodeHTTPString(temp).length();
                if (currentNameLength > maxGroupNameLength) {
                    nameValidMessage = R.string.validation_too_long;
                }
            }
            return nameValidMessage;
        }

        protected void refreshUI() {
            Button buttonOK = this.buttonOK;

            String typedName;
            // Same prefill guard as the zone name tab.
            if (editName != null && !this.isPrefilled) {
                this.isPrefilled = true;
                editName.setText(name);
            }

            if(editName != null) {
                typedName = editName.getText().toString();
            } else {
                typedName = null;
            }

            if (editNameLayout != null && typedName != null) {
                String newName = ProjectUIUtils.normalizeName(typedName, false, true, false);
                // Group names use the local length check instead of the device-name rules.
                int nameValidMessage = validateName(newName);
                if (nameValidMessage != 0) {
                    Context context = editNameLayout.getContext();
                    editNameLayout.setError(context.getString(nameValidMessage));
                } else {
                    editNameLayout.setError(null);
                }
                this.name = newName;

                if (buttonOK != null) {
                    buttonOK.setEnabled(nameValidMessage == 0);
                }
            }
        }

        protected void actionNext() {
            Button buttonOK = this.buttonOK;
            if (buttonOK != null && buttonOK.isEnabled()) {
                if (this.runnableNext != null) {
                    this.runnableNext.run(name);
                }
            }
        }
    }

    /**
     * Confirms the registration with a message and image chosen by device type.
     */
    public static class TabFragRegisteredInfo extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private ImageView image;
        private View layoutVG11BleImage;
        private Button buttonOK;

        private DeviceWrapper device;
        private Runnable runnableNext;

        public void setState(@Nullable DeviceWrapper device, @Nullable Runnable runnableNext) {
            this.device = device;
            this.runnableNext = runnableNext;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);
            image = layout.findViewById(com.google.android.material.R.id.image);
            layoutVG11BleImage = layout.findViewById(R.id.layout_vg11_ble_image);
            buttonOK = layout.findViewById(R.id.button_ok);

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.image = null;
            this.buttonOK = null;
            this.layoutVG11BleImage = null;

            super.onDestroyView();
        }

        // Helpers

        private void refreshUI() {
            // Nothing is drawn without a device or a known type.
            DeviceType currentDeviceType = null;
            if (device != null) {
                long currentType = device.getEntity().getType();
                currentDeviceType = DeviceType.getType(currentType);
            }

            if (currentDeviceType != null) {
                if (textMessage != null) {
                    Context context = textMessage.getContext();
                    String message = null;
                    switch (currentDeviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                            message = context.getString(R.string.device_add_device_registered_message_plug);
                            break;
                        case FLOOR_HEATER_S3:
                            message = context.getString(R.string.device_add_device_registered_message_floor_heater);
                            break;
                        default:
                            message = context.getString(R.string.device_add_device_registered_message_heater);
                            break;
                    }
                    textMessage.setText(message);
                }

                // Image chosen by DeviceType ordinal
                switch (currentDeviceType.ordinal()) {
                    // Each branch only makes its own image visible, with its own scale type.
                    case 2:
                        if (image != null) {
                            Context context = image.getContext();
                            image.setVisibility(View.VISIBLE);
                            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_plug_old_success));
                            image.setScaleType(ImageView.ScaleType.FIT_START);
                        }
                        break;
                    case 7:
                    case 8:
                        if (image != null) {
                            Context context = image.getContext();
                            image.setVisibility(View.VISIBLE);
                            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_plug_ble_success));
                            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                        break;
                    case 11:
                        if (layoutVG11BleImage != null) {
                            layoutVG11BleImage.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 17:
                        if (image != null) {
                            Context context = image.getContext();
                            image.setVisibility(View.VISIBLE);
                            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_floor_heater_success));
                            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                        break;
                    default:
                        if (image != null) {
                            Context context = image.getContext();
                            image.setVisibility(View.VISIBLE);
                            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heater_success));
                            image.setScaleType(ImageView.ScaleType.FIT_START);
                        }
                        break;
                }
            }
        }

        protected void actionNext() {
            // Runs with no validation, since this screen has no input.
            if (this.runnableNext != null) {
                this.runnableNext.run();
            }
        }
    }

    public static class TabFragRegisteredDevicePowerSelect extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private TextView textPower;
        private Button buttonOK;

        private DeviceWrapper device;
        private Integer selectedPower;
        private Runnable runnableToSelectPower;
        private Runnable runnableNext;

        public void setState(@Nullable DeviceWrapper device, @Nullable Runnable runnableToSelectPower, @Nullable Runnable runnableNext) {
            this.device = device;
            // Starts from the device's stored rated power, which may be null.
            this.selectedPower = device != null ? device.getEntity().getRatedPower() : null;
            this.runnableToSelectPower = runnableToSelectPower;
            this.runnableNext = runnableNext;

            refreshUI();
        }

        public void setSelectedPower(@Nullable Integer selectedPower) {
            this.selectedPower = selectedPower;
            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_power_info, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);

            View layoutPower = layout.findViewById(R.id.layout_power);
            if (layoutPower != null) {
                layoutPower.setOnClickListener(view -> actionToSelectPower());
            }

            textPower = layout.findViewById(R.id.text_power);

            buttonOK = layout.findViewById(R.id.button_ok);

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.textPower = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        // Helpers

        private void refreshUI() {
            // The info text is set only for a known device type.
            DeviceType currentDeviceType = null;
            if (device != null) {
                long currentType = device.getEntity().getType();
                currentDeviceType = DeviceType.getType(currentType);
            }

            if (currentDeviceType != null) {
                if (textMessage != null) {
                    Context context = textMessage.getContext();
                    String message = context.getString(R.string.select_power_info);
                    textMessage.setText(message);
                }
            }

            if (textPower != null) {
                Context context = textPower.getContext();
                // Shows the power value, or a prompt when none is chosen.
                textPower.setText(selectedPower != null ? selectedPower.toString() : context.getString(R.string.select_watt));
            }

            if(buttonOK != null) {
                // Next needs a chosen power.
                buttonOK.setEnabled(selectedPower != null);
            }
        }

        protected void actionToSelectPower() {
            if (this.runnableToSelectPower != null) {
                this.runnableToSelectPower.run();
            }
        }

        protected void actionNext() {
            Button buttonOK = this.buttonOK;
            if (buttonOK != null && buttonOK.isEnabled()) {
                if (this.runnableNext != null) {
                    this.runnableNext.run();
                }
            }
        }
    }

    public static class TabFragRegisteredDeviceParams extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private TextInputLayout editNameLayout;
        protected EditText editName;
        protected Button buttonOK;

        private DeviceWrapper device;
        private String name;
        private FragBaseCommon.IRunnableWith<String> runnableNext;

        private boolean isPrefilled;

        public void setState(@Nullable DeviceWrapper device, FragBaseCommon.IRunnableWith<String> runnableNext) {
            this.device = device;
            // The field is prefilled with the device's current name, or an empty one without a
            // device.
            this.name = device != null ? device.getEntity().getName() : "";
            this.isPrefilled = false;
            this.runnableNext = runnableNext;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_registered_device_params, container, false);
            textTitle = layout.findViewById(R.id.text_title);
            textMessage = layout.findViewById(R.id.text_message);
            editNameLayout = layout.findViewById(R.id.editNameLayout);
            if (editNameLayout != null) {
                // A plug gets the plug hint; no device or any other type gets the device hint.
                boolean isNotPlug = device == null || !device.isSomePlug();
                editNameLayout.setHint(editNameLayout.getContext().getString(isNotPlug ? R.string.hint_device_name : R.string.hint_device_name_plug));
            }
            editName = layout.findViewById(R.id.editName);
            buttonOK = layout.findViewById(R.id.button_ok);

            if (editName != null) {
                editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                    @Override
                    public void validate(EditText temp, TextInputLayout editLayout, String value) {
                        TabFragRegisteredDeviceParams.this.refreshUI();
                    }
                });
                editName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (buttonOK != null && buttonOK.isEnabled()) {
                            actionNext();
                        }
                    }
                    return false;
                });
            }

            if (buttonOK != null) {
                buttonOK.setOnClickListener(view -> actionNext());
            }

            this.isPrefilled = false;
            refreshUI();
            return layout;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.editNameLayout = null;
            this.editName = null;
            this.buttonOK = null;

            super.onDestroyView();
        }

        // Helpers

        private void refreshUI() {
            Button buttonOK = this.buttonOK;

            // Same prefill guard as the other name tabs.
            if (editName != null && !this.isPrefilled) {
                this.isPrefilled = true;
                editName.setText(name);
            }

            DeviceType currentDeviceType = null;
            if (device != null) {
                long currentType = device.getEntity().getType();
                currentDeviceType = DeviceType.getType(currentType);
            }

            if (currentDeviceType != null) {
                if (textMessage != null) {
                    Context context = textMessage.getContext();
                    String message;
                    switch (currentDeviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                            message = context.getString(R.string.device_add_device_params_message_plug);
                            break;
                        case FLOOR_HEATER_S3:
                            message = context.getString(R.string.device_add_device_params_message_floor_heater);
                            break;
                        default:
                            message = context.getString(R.string.device_add_device_params_message_heater);
                            break;
                    }
                    textMessage.setText(message);
                }
            }

            String typedName;
            if (editName != null) {
                typedName = editName.getText().toString();
            } else {
                typedName = null;
            }

            if (editNameLayout != null && typedName != null) {
                String newName = ProjectUIUtils.normalizeName(typedName, false, true, false);
                // Device names share the validator used for zone names.
                int nameValidMessage = ProjectUIUtils.validateDeviceName(newName);
                if (nameValidMessage != 0) {
                    Context context = editNameLayout.getContext();
                    editNameLayout.setError(context.getString(nameValidMessage));
                } else {
                    editNameLayout.setError(null);
                }
                this.name = newName;

                if(buttonOK != null) {
                    buttonOK.setEnabled(nameValidMessage == 0);
                }
            }
        }

        protected void actionNext() {
            Button buttonOK = this.buttonOK;
            if (buttonOK != null && buttonOK.isEnabled()) {
                if (this.runnableNext != null) {
                    this.runnableNext.run(name);
                }
            }
        }
    }

    public static class TabFragRegisterSigfox extends TabFragDeviceAddBasePaged {

        /**
         * Takes a hexadecimal device id and passes it on as a number.
         */
        private TextView        textTitle;
        private TextInputLayout editSigfoxIdLayout;
        protected EditText      editSigfoxId;
        private Button          buttonOK;
        private FragBaseCommon.IRunnableWith<Long> runnableNext;
        /**
         * True until a successful next; after that, invalid text shows no error on the field.
         */
        protected boolean       isShowError;

        public void setState(FragBaseCommon.IRunnableWith<Long> runnableNext) {
            this.runnableNext = runnableNext;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Set before the shared-data check, so each new view starts showing errors.
            this.isShowError = true;
            if (getSharedData()==null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            // Every change revalidates and updates the OK button; before the first change the
            // button keeps its layout state.
            EditTextChangeListener listener = new EditTextChangeListener(() -> {
                validateHexString();
            });

            ViewGroup layoutContent = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_sigfox_config, container, false);

            this.textTitle = layoutContent.findViewById(R.id.text_title);
            this.editSigfoxIdLayout = layoutContent.findViewById(R.id.edit_sigfox_id_layout);
            this.editSigfoxId = layoutContent.findViewById(R.id.edit_sigfox_id);
            if (this.editSigfoxId!=null) {
                this.editSigfoxId.addTextChangedListener(listener);
            }
            this.buttonOK = layoutContent.findViewById(R.id.button_ok);
            if (this.buttonOK!=null) {
                this.buttonOK.setOnClickListener(v->actionNext());
            }
            return layoutContent;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.buttonOK = null;
            this.editSigfoxId = null;
            super.onDestroyView();
        }

        protected boolean validateHexString() {
            // The field itself shows the error, not a surrounding layout.
            boolean validSFID = FieldsValidator.isSigfoxIdValid(this.editSigfoxId);

            if (this.editSigfoxId!=null) {
                if (validSFID) {
                    this.editSigfoxId.setError(null);
                } else if (this.isShowError){
                    this.editSigfoxId.setError("Invalid hex string");
                } else {
                    this.editSigfoxId.setError(null);
                }
            }

            if (this.buttonOK!=null) {
                this.buttonOK.setEnabled(validSFID);
            }

            return validSFID;
        }

        protected void actionNext() {
            if (validateHexString()) {
                // Errors are silenced after the first successful submit.
                this.isShowError = false;
                if (this.runnableNext!=null) {
                    // Trimmed and upper-cased, then read in base 16: "1A2B" becomes 1 * 4096 + 10
                    // * 256 + 2 * 16 + 11 = 6699.
                    String sigfoxString = this.editSigfoxId.getText().toString().trim().toUpperCase();
                    this.runnableNext.run(Long.parseLong(sigfoxString, 16));
                }
            }
        }

    }

    public static class TabFragNotFound extends TabFragDeviceAddBasePaged {

        /**
         * Shows reset instructions when no device was found, with images and an optional animation
         * by device type.
         */
        private TextView          textTitle;
        private TextView          textMessage1;
        private TextView          textMessage2;
        private ImageView         imageHeaterEco;
        private View              layoutImageHeaterEco;
        private ImageView         imageHeater;
        private View              layoutImageHeater;
        private View              layoutImagePlug;
        private View              layoutImagePlugBle;
        private View              layoutImageVG11Ble;
        private View              layoutImageFloorHeater;
        private ImageViewAnimator animator;
        private Button            buttonRetry;
        private Button            buttonToManual;
        private Handler           uiHandler;
        private DeviceType        deviceType;
        private Runnable          runnableRetry;
        private Runnable          runnableToManual;

        private void refreshUI() {

            // Any running animation stops so a new type does not leave the old one running.
            if (this.animator!=null) {
                this.animator.stop();
                this.animator = null;
            }
            if (this.buttonToManual!=null) {
                // The manual option shows only when a runnable for it was given.
                this.buttonToManual.setVisibility(this.runnableToManual==null ? View.GONE : View.VISIBLE);
            }
            if (this.deviceType!=null) {
                if (this.textMessage1!=null) {
                    Context context = this.textMessage1.getContext();
                    // The first message is built from a shared resource adapted to the device
                    // type.
                    this.textMessage1.setText(AdaxTranslationUtils.getIPhoneDeviceText(R.string.try_resetting, deviceType, context));
                }

                if (this.textMessage2!=null) {
                    Context context = this.textMessage2.getContext();

                    String message = null;
                    // Cases are DeviceType ordinals
                    switch (this.deviceType.ordinal()) {
                        case 2:
                            message = context.getString(R.string.device_add_device_info2_message_1_plug);
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            String tryResetText  = context.getString(R.string.try_resetting_plug_ble);
                            String leavePlugText = context.getString(R.string.device_add_device_info2_message_1_plug_2);
                            message = tryResetText+" "+leavePlugText;
                            break;
                        case 17:
                            message = context.getString(R.string.device_add_device_info2_message_1_floor_heater);
                            break;
                        case 16:
                            message = context.getString(R.string.device_add_device_info2_message_1_heater_eco);
                            break;
                        case 5:
                        case 6:
                        case 13:
                        case 14:
                            message = context.getString(R.string.device_add_device_info2_message_1_heater_ble);
                            break;
                        case 11:
                        case 12:
                            message = context.getString(R.string.reset_vg_11_ble_message);
                            break;
                        default:
                            message = context.getString(R.string.device_add_device_info2_message_1_heater);
                            break;
                    }
                    // The first " + ", " - " and " OK " in the text are bolded, spaces included.
                    // In "Hold + until OK blinks", " + " starts at 4 and is bolded over 4 to 7,
                    // and " OK " starts at 12 and is bolded over 12 to 16.
                    Spannable text = new SpannableString(message);
                    int pos1 = message.indexOf(" + ");
                    int pos2 = message.indexOf(" - ");
                    int pos3 = message.indexOf(" OK ");
                    if (pos1 != -1) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), pos1, pos1 + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (pos2 != -1) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), pos2, pos2 + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (pos3 != -1) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), pos3, pos3 + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    this.textMessage2.setText(text);
                }

                // Cases are DeviceType ordinals
                switch (this.deviceType.ordinal()) {
                    // The image is shown by ordinal; an absent image view still shows its layout.
                    case 1:
                        if (this.imageHeater!=null) {
                            Context context = this.imageHeater.getContext();
                            this.imageHeater.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heater_reset));
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        } else if (this.layoutImageHeater!=null) {
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        if (this.layoutImagePlug!=null) {
                            this.layoutImagePlug.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        if (this.layoutImagePlugBle!=null) {
                            this.layoutImagePlugBle.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 5:
                    case 6:
                    case 13:
                    case 14:
                        if (this.imageHeater!=null) {
                            Context context = this.imageHeater.getContext();
                            this.imageHeater.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heater_ble_reset));
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        } else if (this.layoutImageHeater!=null) {
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 11:
                    case 12:
                        if (this.layoutImageVG11Ble!=null) {
                            this.layoutImageVG11Ble.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 16: {
                        if (this.layoutImageHeaterEco!=null) {
                            this.layoutImageHeaterEco.setVisibility(View.VISIBLE);
                        }
                        Context context = getContext();
                        if (this.imageHeaterEco!=null && context!=null) {
                            Drawable iLow   = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_turn_min);
                            Drawable iHigh  = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_turn_max);
                            Drawable iMax   = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_max);
                            Drawable iMaxR  = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_max_red);
                            Drawable iMaxB  = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_max_blue);

                            // 18 frames, 500 ms each, take 9 s per pass: three turn pairs, five
                            // red and blue pairs, then the final image twice.
                            Drawable[] drawables = new Drawable[] {iLow, iHigh, iLow, iHigh, iLow, iHigh, iMaxR, iMaxB, iMaxR, iMaxB, iMaxR, iMaxB, iMaxR, iMaxB, iMaxR, iMaxB, iMax, iMax};
                            this.animator = new ImageViewAnimator(this.uiHandler, this.imageHeaterEco, drawables, 500L, true);
                            this.animator.start();
                        }
                        break;
                    }
                    case 17:
                        if (this.layoutImageFloorHeater!=null) {
                            this.layoutImageFloorHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (this.layoutImageHeater!=null) {
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }

        /**
         * May run before the view exists; onCreateView redraws with the found views.
         */
        public void setState(Handler uihandler, DeviceType deviceType, Runnable runnableRetry, Runnable runnableToManual) {
            this.uiHandler = uihandler;
            this.deviceType = deviceType;
            this.runnableRetry = runnableRetry;
            this.runnableToManual = runnableToManual;
            refreshUI();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            if (getSharedData()==null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }
            ViewGroup layoutContent = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_fail, container, false);

            this.textTitle = layoutContent.findViewById(R.id.text_title);
            this.textMessage1 = layoutContent.findViewById(R.id.text_message1);
            this.textMessage2 = layoutContent.findViewById(R.id.text_message2);
            this.layoutImageHeater = layoutContent.findViewById(R.id.layout_heater_image);
            this.imageHeater = layoutContent.findViewById(R.id.image_heater);
            this.layoutImagePlug = layoutContent.findViewById(R.id.layout_plug_image);
            this.layoutImagePlugBle = layoutContent.findViewById(R.id.layout_plug_ble_image);
            this.layoutImageFloorHeater = layoutContent.findViewById(R.id.layout_floor_heater_image);
            this.layoutImageVG11Ble = layoutContent.findViewById(R.id.layout_vg11_ble_image);
            this.layoutImageHeaterEco = layoutContent.findViewById(R.id.layout_heater_eco_image);
            this.imageHeaterEco = layoutContent.findViewById(R.id.image_heater_eco);
            this.buttonRetry = layoutContent.findViewById(R.id.button_retry);
            if (this.buttonRetry!=null) {
                this.buttonRetry.setOnClickListener(v->actionRetry());
            }
            this.buttonToManual = layoutContent.findViewById(R.id.button_manual);
            if (this.buttonToManual!=null) {
                this.buttonToManual.setOnClickListener(v->actionToManual());
            }

            refreshUI();

            return layoutContent;
        }

        @Override
        public void onDestroyView() {
            if (this.animator!=null) {
                this.animator.stop();
                this.animator = null;
            }
            this.textTitle = null;
            this.textMessage1 = null;
            this.textMessage2 = null;
            this.layoutImageHeater = null;
            this.imageHeater = null;
            this.layoutImagePlug = null;
            this.layoutImageFloorHeater = null;
            this.layoutImageVG11Ble = null;
            this.layoutImageHeaterEco = null;
            this.imageHeaterEco = null;
            this.buttonRetry = null;
            this.buttonToManual = null;
            super.onDestroyView();
        }

        @Override
        public void setUserVisibleHint(boolean aVisible) {
            super.setUserVisibleHint(aVisible);
            // The animation runs only while the tab is visible to the user.
            if (aVisible) {
                if (this.animator!=null) {
                    this.animator.start();
                }
            } else {
                if (this.animator!=null) {
                    this.animator.stop();
                }
            }
        }

        protected void actionRetry() {
            if (this.runnableRetry!=null) {
                this.runnableRetry.run();
            }
        }

        protected void actionToManual() {
            if (this.runnableToManual!=null) {
                this.runnableToManual.run();
            }
        }
    }

    public static class TabFragDeviceInfoTurnOn extends TabFragDeviceAddBasePaged {

        /**
         * Tells the user to switch the device on, with a title, message and image by type.
         */
        private TextView          textTitle;
        private TextView          textMessage;
        private View              layoutImageHeater;
        private View              layoutImageHeaterEco;
        private View              layoutImagePlugBle;
        private View              layoutImageVG11Ble;
        private Button            buttonOK;
        private DeviceType        deviceType;
        private Runnable          runnableNext;

        private void refreshUI() {

            if (this.deviceType!=null) {
                if (this.textTitle!=null) {
                    Context context = this.textTitle.getContext();
                    String text = null;
                    switch (this.deviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.turn_on_plug);
                            break;

                        case HEATER_ECO:
                        case HEATER:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                            text = context.getString(R.string.turn_on_heater);
                            break;
                        default:
                            // Types not listed fall back to the heater texts.
                            text = context.getString(R.string.turn_on_heater);
                    }
                    this.textTitle.setText(text);
                }

                if (this.textMessage!=null) {
                    Context context = this.textMessage.getContext();
                    String text = null;
                    switch (this.deviceType) {
                        case HEATER_ECO:
                            text = context.getString(R.string.turn_on_heater_eco_message);
                            break;
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.turn_on_plug_message);
                            break;
                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                            text = context.getString(R.string.turn_on_vg11_ble_message);
                            break;

                        case HEATER:
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                            text = context.getString(R.string.turn_on_heater_message);
                            break;
                        default:
                            text = context.getString(R.string.turn_on_heater_message);
                    }
                    this.textMessage.setText(text);
                }

                // Layouts are only made visible here; each type shows one image.
                switch (this.deviceType) {
                    case HEATER_ECO:
                        if (this.layoutImageHeaterEco!=null) {
                            this.layoutImageHeaterEco.setVisibility(View.VISIBLE);
                        }
                        break;
                    case PLUG_BLE:
                    case PLUG_BLE_HEATER:
                        if (this.layoutImagePlugBle!=null) {
                            this.layoutImagePlugBle.setVisibility(View.VISIBLE);
                        }
                        break;
                    case HEATER_VG11_BLE:
                    case HEATER_VG11_BLE_SECURE:
                        if (this.layoutImageVG11Ble!=null) {
                            this.layoutImageVG11Ble.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (this.layoutImageHeater!=null) {
                            this.layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }

        public void setState(DeviceType deviceType, Runnable runnableNext) {
            this.deviceType = deviceType;
            this.runnableNext = runnableNext;
            refreshUI();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            if (getSharedData()==null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }
            ViewGroup layoutContent = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_device_info_turnon, container, false);

            this.textTitle = layoutContent.findViewById(R.id.text_title);
            this.textMessage = layoutContent.findViewById(R.id.text_message);
            this.layoutImagePlugBle = layoutContent.findViewById(R.id.layout_plug_ble_image);
            this.layoutImageHeater = layoutContent.findViewById(R.id.layout_heater_image);
            this.layoutImageVG11Ble = layoutContent.findViewById(R.id.layout_vg11_ble_image);
            this.layoutImageHeaterEco = layoutContent.findViewById(R.id.layout_heater_eco_image);
            this.buttonOK = layoutContent.findViewById(R.id.button_ok);
            if (this.buttonOK!=null) {
                this.buttonOK.setOnClickListener(v->actionNext());
            }

            refreshUI();
            return layoutContent;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage = null;
            this.buttonOK = null;
            this.layoutImagePlugBle = null;
            this.layoutImageHeater = null;
            this.layoutImageVG11Ble = null;
            this.layoutImageHeaterEco = null;
            super.onDestroyView();
        }

        protected void actionNext() {
            // Proceeds without any check; this screen has no input.
            runIfNotNull(this.runnableNext);
        }
    }

    /**
     * Explains how to start pairing, with an image by type and an animation for one type.
     */
    public static class TabFragDeviceInfoStartPairing extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;

        private View layoutImageHeaterSecure;
        private View layoutImageHeater;
        private View layoutImagePlug;
        private View layoutImagePlugBle;
        private View layoutImageFloorHeater;
        private View layoutImageVG11Ble;
        private View layoutImageGlamoxWT2;
        private View layoutImageGlamoxWT3;
        private View layoutImageHeaterEco;

        private Button buttonOK;

        private Handler uiHandler;
        private DeviceType deviceType;
        private Runnable runnableNext;
        private ImageView imageHeaterEco;

        /**
         * Present only while the animated image is shown; stopped on every redraw and on view
         * destruction.
         */
        private ImageViewAnimator animator;


        public void setState(Handler uiHandler, DeviceType deviceType, Runnable runnableNext) {
            this.uiHandler = uiHandler;
            this.deviceType = deviceType;
            this.runnableNext = runnableNext;
            refreshUI();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup result;
            // Without shared data an empty layout is returned and no views are found.
            if (getSharedData() == null) {
                result = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }
            else {
                result = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_device_info_ble_start_pairing, container, false);

                textTitle = result.findViewById(R.id.text_title);
                textMessage = result.findViewById(R.id.text_message);
                layoutImageHeaterSecure = result.findViewById(R.id.layout_heater_secure_image);
                layoutImageHeater = result.findViewById(R.id.layout_heater_image);
                layoutImagePlug = result.findViewById(R.id.layout_plug_image);
                layoutImagePlugBle = result.findViewById(R.id.layout_plug_ble_image);
                layoutImageFloorHeater = result.findViewById(R.id.layout_floor_heater_image);
                layoutImageVG11Ble = result.findViewById(R.id.layout_vg11_ble_image);
                layoutImageGlamoxWT2  = result.findViewById(R.id.layout_heater_glamox_wt2_image);
                layoutImageGlamoxWT3  = result.findViewById(R.id.layout_heater_glamox_wt3_image);
                layoutImageHeaterEco = result.findViewById(R.id.layout_heater_eco_image);
                imageHeaterEco = result.findViewById(R.id.image_heater_eco);

                buttonOK = result.findViewById(R.id.button_ok);
                if (buttonOK != null) {
                    buttonOK.setOnClickListener(view -> actionNext());
                }

                refreshUI();
            }
            return result;
        }

        @Override
        public void onDestroyView() {
            if (animator != null) {
                animator.stop();
                animator = null;
            }

            textTitle = null;
            textMessage = null;

            layoutImageHeaterSecure = null;
            layoutImageHeater = null;
            layoutImagePlug = null;
            layoutImageFloorHeater = null;
            layoutImageVG11Ble = null;
            layoutImageGlamoxWT2 = null;
            layoutImageHeaterEco=null;

            imageHeaterEco=null;

            buttonOK = null;

            super.onDestroyView();
        }

        private void refreshUI() {
            // Stopped first so a new type does not leave the old animation running.
            if (animator != null) {
                animator.stop();
                animator = null;
            }

            if (deviceType != null) {
                if (textTitle != null) {
                    String text;
                    Context context = textTitle.getContext();
                    switch (deviceType) {
                        case FLOOR_HEATER_S3:
                            text = context.getString(R.string.device_add_device_info3_title_floor_heater);
                            break;
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.device_add_device_info3_title_plug);
                            break;
                        default:
                            text = context.getString(R.string.device_add_device_info3_title_heater_ble);
                            break;
                    }
                    textTitle.setText(text);
                }
                if (textMessage != null) {
                    String text;
                    Context context = textMessage.getContext();
                    switch (deviceType) {
                        case HEATER_ECO:
                            text = context.getString(R.string.device_add_device_info3_message_1_heater_eco);
                            break;
                        case FLOOR_HEATER_S3:
                            text = context.getString(R.string.device_add_device_info3_message_1_floor_heater);
                            break;
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.device_add_device_info3_message_1_plug_2);
                            break;
                        default:
                            text = context.getString(R.string.device_add_device_info3_message_1_heater_ble);
                            break;
                    }
                    textMessage.setText(text);
                }
                // Cases are DeviceType ordinals
                switch (deviceType.ordinal()) {
                    // One image layout is shown per ordinal; all others get the heater layout.
                    case 2:
                        if (layoutImagePlug != null) {
                            layoutImagePlug.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 6:
                        if (layoutImageHeaterSecure != null) {
                            layoutImageHeaterSecure.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 13:
                        if (layoutImageGlamoxWT2 != null) {
                            layoutImageGlamoxWT2.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 14:
                        if (layoutImageGlamoxWT3 != null) {
                            layoutImageGlamoxWT3.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 11:
                    case 12:
                        if (layoutImageVG11Ble != null) {
                            layoutImageVG11Ble.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 16:
                        if(layoutImageHeaterEco!=null){
                            layoutImageHeaterEco.setVisibility(View.VISIBLE);
                        }
                        Context context = getContext();
                        if (imageHeaterEco != null && context!=null) {

                            Drawable turnMin = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_turn_min);
                            Drawable turnMax = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_turn_max);
                            Drawable min = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_min);
                            Drawable minRed = ContextCompat.getDrawable(context, R.drawable.ic_instructions_eco_min_red);

                            // 14 frames, 500 ms each, take 7 s per pass: a turn sequence of three
                            // frames, then five normal and red pairs, then one closing frame.
                            Drawable[] drawables = new Drawable[]{turnMin, turnMax, turnMin, min, minRed, min, minRed, min, minRed, min, minRed, min, minRed, min};
                            animator = new ImageViewAnimator(uiHandler, imageHeaterEco, drawables, 500L, true);
                            animator.start();
                        }
                        break;

                    case 17:
                        if (layoutImageFloorHeater != null) {
                            layoutImageFloorHeater.setVisibility(View.VISIBLE);
                        }
                        break;

                    case 7:
                    case 8:
                        if (layoutImagePlugBle != null) {
                            layoutImagePlugBle.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        if (layoutImageHeater != null) {
                            layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }


        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // The animation runs only while the tab is visible to the user.
            if (isVisibleToUser) {
                if (animator != null) {
                    animator.start();
                }
            }
            else {
                if (animator != null) {
                    animator.stop();
                }
            }
        }

        protected void actionNext() {
            if (runnableNext != null) {
                runnableNext.run();
            }
        }
    }

    public static class TabFragDeviceInfoPlugIn extends TabFragDeviceAddBasePaged {
        /**
         * Tells the user to plug the device in, with title, message and image by device type.
         */
        private TextView textTitle;
        private TextView textMessage;

        private View layoutImageHeater;
        private View layoutImagePlug;
        private View layoutImagePlugBle;
        private View layoutImageFloorHeater;

        private Button buttonOK;

        private DeviceType deviceType;
        private Runnable runnableNext;


        public void setState(DeviceType deviceType, Runnable runnableNext) {
            this.deviceType = deviceType;
            this.runnableNext = runnableNext;
            refreshUI();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup result;
            if (getSharedData() == null) {
                result = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }
            else {
                result = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_device_info_plugin, container, false);

                textTitle = result.findViewById(R.id.text_title);
                textMessage = result.findViewById(R.id.text_message);
                layoutImageHeater = result.findViewById(R.id.layout_heater_image);
                layoutImagePlug = result.findViewById(R.id.layout_plug_image);
                layoutImagePlugBle = result.findViewById(R.id.layout_plug_ble_image);
                layoutImageFloorHeater = result.findViewById(R.id.layout_floor_heater_image);

                buttonOK = result.findViewById(R.id.button_ok);
                if (buttonOK != null) {
                    buttonOK.setOnClickListener(view -> actionNext());
                }

                refreshUI();
            }
            return result;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage = null;

            layoutImageHeater = null;
            layoutImagePlug = null;
            layoutImagePlugBle = null;
            layoutImageFloorHeater = null;

            buttonOK = null;

            super.onDestroyView();
        }

        private void refreshUI() {
            if (deviceType != null) {
                // Cases are DeviceType ordinals
                if (textTitle != null) {
                    // Both texts are chosen by ordinal; unlisted ordinals get the heater texts.
                    String text;
                    Context context = textTitle.getContext();
                    switch (deviceType.ordinal()) {
                        case 17:
                            text = context.getString(R.string.device_add_device_info1_title_floor_heater);
                            break;
                        case 7:
                        case 8:
                            text = context.getString(R.string.device_add_device_info1_title_plug);
                            break;
                        default:
                            text = context.getString(R.string.device_add_device_info1_title_heater);
                            break;
                    }
                    textTitle.setText(text);
                }
                if (textMessage != null) {
                    String text;
                    Context context = textMessage.getContext();
                    switch (deviceType.ordinal()) {
                        case 17:
                            text = context.getString(R.string.device_add_device_info1_message_floor_heater);
                            break;
                        case 7:
                        case 8:
                            text = context.getString(R.string.device_add_device_info1_message_plug);
                            break;
                        default:
                            text = context.getString(R.string.device_add_device_info1_message_heater);
                            break;
                    }
                    textMessage.setText(text);
                }
                // One image layout is made visible per ordinal.
                switch (deviceType.ordinal()) {
                    case 2:
                        if (layoutImagePlug != null) {
                            layoutImagePlug.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 7:
                    case 8:
                        if (layoutImagePlugBle != null) {
                            layoutImagePlugBle.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 17:
                        if (layoutImageFloorHeater != null) {
                            layoutImageFloorHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (layoutImageHeater != null) {
                            layoutImageHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }

        }

        protected void actionNext() {
            runIfNotNull(runnableNext);
        }
    }

    public static class TabFragBluetoothDisabled extends TabFragDeviceAddBasePaged {
        /**
         * Explains why scanning cannot proceed over Bluetooth.
         */
        private TextView textTitle;
        private TextView textMessage;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup result;
            if (getSharedData() == null) {
                result = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            }
            else {
                result = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_bluetooth_disabled, container, false);

                textTitle = result.findViewById(R.id.text_title);
                textMessage = result.findViewById(R.id.text_message);

                refreshUI();
            }
            return result;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage = null;
            super.onDestroyView();
        }

        protected void refreshUI() {
            // Missing permission takes priority over Bluetooth being switched off. When both are
            // fine the texts are left as laid out, and the views are used without null checks,
            // since only onCreateView calls this.
            boolean isBluetoothAvail = getSharedData().getIsBluetoothAvailable().run(null);
            if (!isBluetoothAvail) {
                textTitle.setText(R.string.missing_bluetooth_permission_title);
                textMessage.setText(R.string.missing_bluetooth_permission_message);
            }
            else {
                boolean isBluetoothEnabled = getSharedData().getIsBluetoothEnabled().run(null);
                if (!isBluetoothEnabled) {
                    textTitle.setText(R.string.turn_on_bluetooth);
                    textMessage.setText(R.string.prompt_bluetooth_required_find_devices);
                }
            }
        }
    }


    /** ********************************************************************************************
     * Helper classes.
     */

    protected static class PotentialWifiDevice {
        /**
         * A device found on the local network. The temporary id is fixed at construction and pairs
         * the cloud-add request with its response; the internal id is filled in after the
         * descriptor is read.
         */
        private long tempId;
        private String ssId;
        private String bssId;
        private String ipAddress;
        private Long internalId;
        private String name;
        private boolean isSmartconfiged;

        public PotentialWifiDevice(long tempId, String ssId, String bssId, String ipAddress, Long internalId, String name, boolean isSmartconfiged) {
            this.tempId = tempId;
            set(ssId, bssId, ipAddress, internalId, name, isSmartconfiged);
        }

        public long getTempId() {
            return tempId;
        }

        public String getSsId() {
            return ssId;
        }

        public String getBssId() {
            return bssId;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public Long getInternalId() {
            return internalId;
        }

        public String getName() {
            return name;
        }

        public boolean isSmartconfiged() {
            return isSmartconfiged;
        }

        /**
         * Replaces every field except the temporary id.
         */
        public void set(String ssId, String bssId, String ipAddress, Long internalId, String name, boolean isSmartconfiged) {
            this.ssId = ssId;
            this.bssId = bssId;
            this.ipAddress = ipAddress;
            this.internalId = internalId;
            this.name = name;
            this.isSmartconfiged = isSmartconfiged;
        }

        public void setInternalId(Long internalId) {
            // Set by afterWifiHttpDeviceReadDescriptor from the device's descriptor.
            this.internalId = internalId;
        }
    }

    protected static class NetworkInfo {
        /**
         * A Wi-Fi network as the add flow sees it; ssidNo is -1 when it comes from the live
         * connection.
         */
        private byte[] ssid;
        private String ssidStr;
        private int ssidNo;
        private String bssid;
        private String password;
        private boolean isPasswordRequired;
        /**
         * Null when the band is unknown; isValidNetwork rejects only a known false.
         */
        private Boolean is24Ghz;

        public NetworkInfo(byte[] ssid, String ssidStr, int ssidNo, String bssid, String password, boolean isPasswordRequired, Boolean is24Ghz) {
            this.ssid = ssid;
            this.ssidStr = ssidStr;
            this.ssidNo = ssidNo;
            this.bssid = bssid;
            this.password = password;
            this.isPasswordRequired = isPasswordRequired;
            this.is24Ghz = is24Ghz;
        }

        /**
         * Changes the name fields and password but keeps the BSSID, the password-required flag and
         * the band.
         */
        public void set(byte[] ssid, String ssidStr, int ssidNo, String password) {
            this.ssid = ssid;
            this.ssidStr = ssidStr;
            this.ssidNo = ssidNo;
            this.password = password;
        }

        public byte[] getSsid() {
            return ssid;
        }

        public String getSsidStr() {
            return ssidStr;
        }

        public int getSsidNo() {
            return ssidNo;
        }

        public String getBssid() {
            return bssid;
        }

        public String getPassword() {
            return password;
        }

        public boolean isPasswordRequired() {
            return isPasswordRequired;
        }

        public Boolean getIs24Ghz() {
            return is24Ghz;
        }
    }

    protected static abstract class DeviceAddPagerAdapter extends TrackingFragmentPagerAdapter {
        /**
         * Holds at most two tabs, the current one and the target, rebuilt on every move.
         */
        private List<TabFragDeviceAddBasePaged> orderedFrags = new ArrayList<>();

        public DeviceAddPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return orderedFrags.size();
        }

        @Override
        public int getItemPosition(Object object) {
            int result;
            // A tab no longer at its recorded index returns POSITION_NONE so the pager drops it;
            // other objects keep their place.
            if (    TabFragDeviceAddBasePaged.class.isAssignableFrom(object.getClass()) &&
                    isFragShouldRemove((TabFragDeviceAddBasePaged) object)
                    ) {
                result = POSITION_NONE;
            }
            else {
                result = POSITION_UNCHANGED;
            }

            return result;
        }

        @Override
        public Fragment createItem(int position) {
            TabFragDeviceAddBasePaged result;
            // The fragment for a position comes from the subclass; its position is recorded for
            // getItemPosition to check later.
            int tabNr = indexToTabNr(position);
            result = getFragForTabNr(tabNr);
            if (result != null) {
                result.setOrderIndex(position);
            }
            return result;
        }

        /**
         * Must return the same instance for a tab on every call, since getItemPosition compares
         * fragments by identity.
         */
        protected abstract TabFragDeviceAddBasePaged getFragForTabNr(int tabNr);


        private void assembleOrderedFrags(int leftTabNr, int rightTabNr) {
            TabFragDeviceAddBasePaged leftFrag = getFragForTabNr(leftTabNr);
            TabFragDeviceAddBasePaged rightFrag = getFragForTabNr(rightTabNr);

            // Absent fragments are skipped, so the list may have one entry or none.
            orderedFrags.clear();
            if (leftFrag != null) {
                orderedFrags.add(leftFrag);
            }
            if (rightFrag != null) {
                orderedFrags.add(rightFrag);
            }
        }

        public void setVisibleTabNr(ViewPager viewPager, int tabNr) {
            if (viewPager != null) {
                boolean isForward;
                // -1 means no tab is shown yet, for example before the first move.
                int currentTabNr = indexToTabNr(viewPager.getCurrentItem());
                isForward = tabNr >= currentTabNr;

                int leftTabNr;
                int rightTabNr;
                // With no current tab, or no change, only the target is listed.
                if (currentTabNr == tabNr || currentTabNr == -1) {
                    leftTabNr = tabNr;
                    rightTabNr = -1;
                }
                else {
                    // The lower-numbered tab goes left. From tab 3 to tab 5 the list is [3, 5];
                    // from tab 3 to tab 1 it is [1, 3].
                    leftTabNr = isForward? currentTabNr : tabNr;
                    rightTabNr = isForward? tabNr : currentTabNr;
                }
                assembleOrderedFrags(leftTabNr, rightTabNr);

                notifyDataSetChanged();
                // The pager first snaps, unanimated, to the slot of the tab already shown: index 0
                // when moving forward, 1 when moving back.
                viewPager.setCurrentItem(isForward? 0 :1, false);

                /* If the current tab and the new tab differ, scroll to the new tab
                 * after notifyDataSetChanged to finish the transition.
                 */
                if (currentTabNr != tabNr) {
                    // Then it animates to the other slot; when the tab did not change, the snap
                    // alone leaves it shown.
                    viewPager.setCurrentItem(isForward? 1 : 0, true);
                }
            }

        }

        public int indexToTabNr(int index) {
            int result = -1;
            // Out-of-range indexes, including any index into an empty list, give -1.
            if (index >= 0 && index < orderedFrags.size()) {
                result = orderedFrags.get(index).getTabNr();
            }
            return result;
        }

        private boolean isFragShouldRemove(TabFragDeviceAddBasePaged frag) {
            // Fragments whose recorded index is out of range are always removed.
            boolean result = true;
            int index = frag.getOrderIndex();
            if (index >= 0 && index < orderedFrags.size()) {
                result = orderedFrags.get(index) != frag;
            }
            return result;
        }

    }

    protected static class CustomPageTransformer implements ViewPager.PageTransformer {
        /**
         * With fading on, pages stay in place and cross-fade; with it off, pages slide normally.
         */
        private boolean isUseFade;
        public void setUseFade(boolean isUseFade) {
            this.isUseFade = isUseFade;
        }

        @Override
        public void transformPage(View page, float position) {
            if (isUseFade) {
                // Pages fully off either side are hidden.
                if (position < -1)
                {
                    page.setTranslationX(0);
                    page.setAlpha(0);
                }
                else if (position < 1)
                {
                    // Moving the page against its offset keeps it in place, and alpha falls with
                    // distance: at position 0.25 it is shifted by -0.25 of its width and drawn at
                    // 0.75 alpha.
                    page.setTranslationX(-1 * page.getWidth() * position);
                    page.setAlpha(1 - Math.abs(position));
                }
                else
                {
                    page.setTranslationX(0);
                    page.setAlpha(0);
                }
            }
            else {
                // Without fading, any earlier offset or transparency is undone.
                page.setTranslationX(0);
                page.setAlpha(1);
            }
        }
    }
}
