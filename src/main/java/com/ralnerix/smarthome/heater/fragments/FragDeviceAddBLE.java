package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.RegistrationType;
import com.ralnerix.smart.heater.database.data.TelemetryEventSeverity;
import com.ralnerix.smart.heater.database.data.TelemetryEventType;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.GetDevicePreregisteredCommandResponse;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.heater.data.RegisterDevicePreregisteredResponse;
import com.ralnerix.smarthome.heater.activity.MainActivity;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.ble.utils.ByteConversionUtils;
import com.ralnerix.smarthome.heater.bleheater.AdaxBleClientManager;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice.CommandStatus;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.storage.TelemetryAgent;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.MutableInt;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.CustomViewPager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FragDeviceAddBLE extends FragDeviceAddBase {

    private static final String LOG_TAG = "FragDeviceAddBLE";
    /**
     * Tab numbers are fixed identifiers for the wizard steps, separate from pager positions: the
     * pager adapter turns a pager position back into one through indexToTabNr and shows one
     * through setVisibleTabNr, and getFragForTabNr builds the page for each number.
     */
    private static final int TAB_NR_DEVICE_INFO_PLUG_IN = 0;
    private static final int TAB_NR_DEVICE_INFO_TURN_ON = 1;
    private static final int TAB_NR_DEVICE_INFO_START_PAIRING = 2;
    private static final int TAB_NR_BLE_SCAN = 3;
    private static final int TAB_NR_BLE_FOUND = 4;
    private static final int TAB_NR_WIFI_SELECT = 5;
    private static final int TAB_NR_WIFI_CONFIG = 6;
    private static final int TAB_NR_REGISTERING = 7;
    private static final int TAB_NR_TROUBLESHOOT = 8;
    private static final int TAB_NR_NOT_FOUND = 9;
    private static final int TAB_NR_REGISTERED_INFO = 10;
    private static final int TAB_NR_REGISTERED_DEVICE_PARAMS = 11;
    private static final int TAB_NR_REGISTERED_SELECT_POWER = 12;
    private static final int TAB_NR_REGISTERED_GROUP_PARAMS = 13;
    private static final int TAB_NR_REGISTERED_SELECT_ZONE = 14;
    private static final int TAB_NR_REGISTERED_ZONE_PARAMS = 15;
    private static final int TAB_NR_BLUETOOTH_DISABLED = 16;

    /**
     * Cloud login data from the quick add, kept only on the HEATER_ECO path so that
     * afterConnectedForConfig can write it to the device once the connection is up;
     * clearIntermediateState drops it.
     */
    private HeaterLoginData bleOnlyLoginData;

    /**
     * MAC id, type and hardware version read from an ECO device during the config step. They
     * survive the later control scan, because afterBleScannedForControl does not clear
     * intermediate state, and they are sent with the final cloud confirmation.
     */
    private Long bleOnlyReadMacId;

    private DeviceType bleOnlyReadType;

    private String bleOnlyReadReadHWVersion;

    /**
     * Secure Wi-Fi listing command returned by the cloud for a preregistered device. It must be
     * set before connectConfigDevice runs, because afterConnectedForConfig fails the process when
     * it is missing on that path.
     */
    private byte[] secureListWifiCommand;

    /**
     * MAC id stored once the device accepted the registration write. Non-null means Wi-Fi
     * credentials were handed over, which the registering tab receives as its isWifiSet flag.
     */
    private Long setWifiParamsInternalId;

    /**
     * Cloud id of an ECO device that was just registered. Non-null switches
     * maybeResumeRepeatingScan from config scanning to control scanning, and the control scan
     * listener accepts only a device that reports this id.
     */
    private Long expectedControlDBId;

    protected boolean isCheckingBLEPermssion;

    private boolean isGroupNamed;

    /**
     * The device currently being configured or controlled. Only the two afterBleScanned methods
     * set it; it is cleared when a connect fails, when a disconnect arrives that was not
     * requested, or when tryDisconnectPendingBLEDevice drops it.
     */
    private AdaxDevice scannedBleDevice;

    /**
     * Set just before a disconnect that this code asks for, so the disconnect callbacks take their
     * expected branch instead of failing the process. While set it also blocks config scans, and
     * control scans on the ECO registering tab, until the callback clears it.
     */
    private boolean isDisconnectingBle;

    private DeviceAddBLEPagerAdapter pagerAdapter;

    private CustomViewPager viewPager;

    private CustomPageTransformer pageTransformer;

    /**
     * Scan listener for the config step; doStartBLEScanForConfigPermitted adds it and
     * tryStopBleScan removes it.
     */
    protected AdaxBleClientManager.IManagerEventListener foundBLEDeviceForConfigListener;

    protected AdaxBleClientManager.IManagerEventListener foundBLEDeviceForControlListener;

    /**
     * Connection listener for the config step; connectConfigDevice attaches it, and
     * afterDisconnectedForConfig or a failed connect detaches it again.
     */
    private final AdaxDevice.IAdaxBleDeviceEventListener configDeviceListener;

    /**
     * Connection listener for the ECO control step, attached in afterBleScannedForControl and
     * detached on disconnect or on a failed connect.
     */
    private final AdaxDevice.IAdaxBleDeviceEventListener controlDeviceListener;

    {
        // The instance initializer runs before any constructor body, so the listeners below exist
        // before any scan or connection can reach them.
        isDisconnectingBle = false;
        isCheckingBLEPermssion = false;
        expectedControlDBId = null;
        isGroupNamed = false;

        // No type is handed to the manager here, because getWantedConfigDeviceType returns null;
        // the type match is done in onGotDevices against the wizard's wanted type instead.
        foundBLEDeviceForConfigListener = new AdaxBleClientManager.IManagerEventListener() {
            @Override
            public long getMaxAgeMS() {
                return 0;
            }

            @Override
            public boolean isOnlyScanned() {
                return true;
            }

            @Override
            public DeviceType getWantedConfigDeviceType() {
                return null;
            }

            @Override
            public void onGotDevices(List<AdaxDevice> bleDeviceList) {
                // Picks the first device that has a config MAC id and whose type either equals the
                // wanted type or belongs to the same family. For example, with HEATER_VG11_BLE
                // wanted, a scanned HEATER_VG11_BLE_SECURE matches through isHeaterVG11Ble.
                // HEATER_BLE and HEATER_BLE_SECURE are in separate families, so neither matches
                // the other.
                AdaxDevice adaxDevice = null;
                DeviceType wantedType = getWantedDeviceType();
                boolean isHeaterEco = isHeaterEco(wantedType);
                boolean isHeaterVG11Ble = isHeaterVG11Ble(wantedType);
                boolean isHeaterBle = isHeaterBLE(wantedType);
                boolean isHeaterBLESecure = isHeaterBLESecure(wantedType);
                boolean isPlugOrPlugHeaterBLE = isPlugOrPlugHeaterBLE(wantedType);
                // A null or empty list, or no wanted type, leaves adaxDevice null; nothing happens
                // and no scan stop is requested.
                if (bleDeviceList != null && bleDeviceList.size() > 0 && wantedType != null) {
                    for (AdaxDevice scannedDevice : bleDeviceList) {
                        if (scannedDevice.getConfigMacId() != null && (wantedType.equals(scannedDevice.getConfigDeviceType())
                            || isHeaterEco && isHeaterEco(scannedDevice.getConfigDeviceType())
                            || isHeaterVG11Ble && isHeaterVG11Ble(scannedDevice.getConfigDeviceType())
                            || isHeaterBle && isHeaterBLE(scannedDevice.getConfigDeviceType())
                            || isHeaterBLESecure && isHeaterBLESecure(scannedDevice.getConfigDeviceType())
                            || isPlugOrPlugHeaterBLE && isPlugOrPlugHeaterBLE(scannedDevice.getConfigDeviceType()))) {
                            adaxDevice = scannedDevice;
                            break;
                        }
                    }
                }
                // Only a match moves the wizard on. afterBleScannedForConfig stops the scan and
                // removes this listener, so later result batches do not reach it.
                if (adaxDevice != null) {
                    afterBleScannedForConfig(adaxDevice);
                }
            }

            @Override
            public void onSearchStateChange(boolean isSearchEnabled, boolean isSuccess, Integer errReason) {
                // A failed search state ends the scan step through afterBleScannedFailForConfig,
                // which leads to the not-found tab with a retry.
                if (!isSuccess) {
                    afterBleScannedFailForConfig();
                }
            }
        };

        foundBLEDeviceForControlListener = new AdaxBleClientManager.IManagerEventListener() {
            @Override
            public long getMaxAgeMS() {
                return 0;
            }

            @Override
            public boolean isOnlyScanned() {
                return true;
            }

            @Override
            public DeviceType getWantedConfigDeviceType() {
                return null;
            }

            @Override
            public void onGotDevices(List<AdaxDevice> bleDeviceList) {
                // Matches only on the cloud id stored by afterRegisterBle; while
                // expectedControlDBId is null, no device is accepted.
                AdaxDevice adaxDevice = null;
                if (bleDeviceList != null && bleDeviceList.size() > 0) {
                    for (AdaxDevice scannedDevice : bleDeviceList) {
                        if (expectedControlDBId != null && expectedControlDBId.equals(scannedDevice.getControlDBId())) {
                            adaxDevice = scannedDevice;
                            break;
                        }
                    }
                }
                if (adaxDevice != null) {
                    afterBleScannedForControl(adaxDevice);
                }
            }

            @Override
            public void onSearchStateChange(boolean isSearchEnabled, boolean isSuccess, Integer errReason) {
                // A failed control search takes the same not-found path as a failed config search.
                if (!isSuccess) {
                    afterBleScannedFailForControl();
                }
            }
        };

        // Forwards connection events to afterConnectedForConfig and afterDisconnectedForConfig.
        // connectConfigDevice also calls onConnected directly when the device is already
        // connected.
        configDeviceListener = new AdaxDevice.IAdaxBleDeviceEventListener() {
            @Override
            public void onConnected(AdaxDevice adaxDevice) {
                afterConnectedForConfig(adaxDevice);
            }

            @Override
            public void onDisconnected(AdaxDevice adaxDevice, boolean isConnectionBroken) {
                afterDisconnectedForConfig(adaxDevice, isConnectionBroken);
            }
        };

        // Forwards control-step connection events. afterBleScannedForControl calls onConnected
        // directly for a device that is already connected.
        controlDeviceListener = new AdaxDevice.IAdaxBleDeviceEventListener() {
            @Override
            public void onConnected(AdaxDevice adaxDevice) {
                afterConnectedForControl(adaxDevice);
            }

            @Override
            public void onDisconnected(AdaxDevice adaxDevice, boolean isConnectionBroken) {
                afterDisconnectedForControl(adaxDevice, isConnectionBroken);
            }
        };
    }

    @Override
    public void setState(UserGroupWrapper group, List<ZoneWrapper> groupZones, ZoneWrapper selectedZone,
        List<DeviceWrapper> otherGroupDevices, DeviceType wantedDeviceType, MutableInt retryCounter) {
        // Clearing runs before the base setState, because clearAllState also calls the base clear
        // and would otherwise wipe the group, zones, wanted type and retry counter just stored.
        clearAllState();
        super.setState(group, groupZones, selectedZone, otherGroupDevices, wantedDeviceType, retryCounter);
    }

    @Override
    public void clearAllState() {
        // Resets everything, including the held device and the disconnect flag, unlike
        // clearIntermediateState. It does not disconnect the device, so actionCancel calls
        // tryDisconnectPendingBLEDevice first.
        super.clearAllState();
        isCheckingBLEPermssion = false;
        scannedBleDevice = null;
        isDisconnectingBle = false;
        secureListWifiCommand = null;
        setWifiParamsInternalId = null;
        expectedControlDBId = null;
        isGroupNamed = false;
        bleOnlyLoginData = null;
        bleOnlyReadMacId = null;
        bleOnlyReadType = null;
        bleOnlyReadReadHWVersion = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentSharedData sharedData = getSharedData();
        // Without shared data the fragment shows an empty layout and sets none of the pager
        // fields, so every tab helper stays a no-op.
        if (sharedData == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup top = (ViewGroup) inflater.inflate(R.layout.frag_device_add, container, false);
        setProgressContentView(top);

        pagerAdapter = new DeviceAddBLEPagerAdapter(getChildFragmentManager());
        pageTransformer = new CustomPageTransformer();

        viewPager = top.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(false, pageTransformer);
        // Touch paging is off, so tabs change only through setVisibleTab.
        viewPager.setAllowTouch(false);
        trySetCustomScroller(viewPager);

        // Chooses the first tab. A pending jump to zone or power selection comes first, then the
        // registered-info tab if a device was already added, and otherwise the plug-in
        // instructions. Each jump flag is cleared once used, so a later rebuild of the view does
        // not repeat the jump.
        if (isSendingToSelectZone()) {
            setSendingToSelectZone(false);
            updateTabFragRegisteredSelectZoneState();
            setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
        } else if (isSendingToSelectPower()) {
            setSendingToSelectPower(false);
            updateTabFragRegisteredDevicePowerSelectState();
            setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
        } else if (getAddedDevice() != null) {
            updateTabFragRegisteredInfoState();
            setVisibleTab(TAB_NR_REGISTERED_INFO);
        } else {
            updateTabFragDeviceInfoPlugInState();
            setVisibleTab(TAB_NR_DEVICE_INFO_PLUG_IN);
        }

        return top;
    }

    @Override
    public void onDestroyView() {
        // After this, getCurrentTabNr returns -1 and setVisibleTab does nothing until the view is
        // rebuilt.
        viewPager = null;
        pagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public boolean isPreventBackPress() {
        // Back is blocked on the registered-info tab, and on the troubleshoot tab only while that
        // tab reports a failure.
        int tabNr = getCurrentTabNr();
        if (tabNr == TAB_NR_REGISTERED_INFO) {
            return true;
        } else if (tabNr == TAB_NR_TROUBLESHOOT){
            TabFragTroubleshoot fragTroubleshoot = pagerAdapter != null ? pagerAdapter.getFragTroubleshoot() : null;
            return fragTroubleshoot != null && fragTroubleshoot.isFailed();
        }
        return false;
    }

    @Override
    public boolean isShowCancel() {
        int tabNr = getCurrentTabNr();
        // Cancel is hidden on every tab after registration and on the troubleshoot tab, which
        // shows an X instead.
        return tabNr != TAB_NR_REGISTERED_DEVICE_PARAMS && tabNr != TAB_NR_REGISTERED_SELECT_POWER
            && tabNr != TAB_NR_REGISTERED_SELECT_ZONE && tabNr != TAB_NR_REGISTERED_GROUP_PARAMS
            && tabNr != TAB_NR_REGISTERED_ZONE_PARAMS && tabNr != TAB_NR_REGISTERED_INFO && !isShowX();
    }

    @Override
    public boolean isShowCancelAndBack() {
        int tabNr = getCurrentTabNr();
        return tabNr == TAB_NR_WIFI_CONFIG;
    }

    @Override
    public boolean isShowX() {
        int tabNr = getCurrentTabNr();
        return tabNr == TAB_NR_TROUBLESHOOT;
    }

    @Override
    public boolean isAllowMinorProgress() {
        int tabNr = getCurrentTabNr();
        // Minor progress is not allowed on the scan, registering and troubleshoot tabs.
        return tabNr != TAB_NR_BLE_SCAN && tabNr != TAB_NR_REGISTERING && tabNr != TAB_NR_TROUBLESHOOT;
    }

    @Override
    public boolean handleSpecialBack(boolean byBackKey, boolean fromToolbar) {
        // Only back from the key or the toolbar is handled. True means the step moved or the press
        // was swallowed. False is returned for tabs not listed here, such as plug-in, BLE scan,
        // BLE found, not-found, registered-info and Bluetooth-disabled, and the caller handles
        // back for them.
        if (byBackKey || fromToolbar) {
            int tabNr = getCurrentTabNr();
            if (tabNr == TAB_NR_DEVICE_INFO_TURN_ON) {
                updateTabFragDeviceInfoPlugInState();
                setVisibleTab(TAB_NR_DEVICE_INFO_PLUG_IN);
                return true;
            } else if (tabNr == TAB_NR_DEVICE_INFO_START_PAIRING) {
                DeviceType wantedType = getWantedDeviceType();
                // Only PLUG and the S3 floor heater skip the turn-on tab, so back goes straight
                // to plug-in.
                boolean isPlug = DeviceType.PLUG.equals(wantedType);
                boolean isFloorHeater = DeviceType.FLOOR_HEATER_S3.equals(wantedType);
                if (isPlug || isFloorHeater) {
                    updateTabFragDeviceInfoPlugInState();
                    setVisibleTab(TAB_NR_DEVICE_INFO_PLUG_IN);
                } else {
                    updateTabFragDeviceInfoDeviceInfoTurnOn();
                    setVisibleTab(TAB_NR_DEVICE_INFO_TURN_ON);
                }
                return true;
            } else if (tabNr == TAB_NR_WIFI_SELECT) {
                // Wi-Fi selection goes back to the found tab without sending it new state, so that
                // tab keeps the SSID list it was given.
                setVisibleTab(TAB_NR_BLE_FOUND);
                return true;
            } else if (tabNr == TAB_NR_WIFI_CONFIG) {
                setVisibleTab(TAB_NR_WIFI_SELECT);
                return true;
            } else if (tabNr == TAB_NR_REGISTERING) {
                // do nothing
                return true;
            } else if (tabNr == TAB_NR_TROUBLESHOOT) {
                TabFragTroubleshoot frag = pagerAdapter != null ? pagerAdapter.getFragTroubleshoot() : null;
                // Troubleshooting that was opened from the scan tab goes back to scanning and
                // restarts the scan. Opened from registering, it goes back to the registering tab,
                // which is rebuilt with the current Wi-Fi flag.
                if (frag != null && frag.isScanning()) {
                    actionToBleScan();
                } else {
                    updateTabFragRegisteringState();
                    setVisibleTab(TAB_NR_REGISTERING);
                }
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_DEVICE_PARAMS) {
                updateTabFragRegisteredInfoState();
                setVisibleTab(TAB_NR_REGISTERED_INFO);
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_SELECT_POWER) {
                updateTabFragRegisteredDeviceParamsState();
                setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_GROUP_PARAMS) {
                if (isWithPowerSelection()) {
                    updateTabFragRegisteredDevicePowerSelectState();
                    setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
                } else {
                    updateTabFragRegisteredDeviceParamsState();
                    setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
                }
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_SELECT_ZONE) {
                // The zone tabs go back to group naming when the group was named during this run;
                // otherwise they go back to power selection or to device params.
                if (isGroupNamed) {
                    updateTabFragRegisteredGroupParams();
                    setVisibleTab(TAB_NR_REGISTERED_GROUP_PARAMS);
                } else if (isWithPowerSelection()) {
                    updateTabFragRegisteredDevicePowerSelectState();
                    setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
                } else {
                    updateTabFragRegisteredDeviceParamsState();
                    setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
                }
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_ZONE_PARAMS) {
                if (isGroupNamed) {
                    updateTabFragRegisteredGroupParams();
                    setVisibleTab(TAB_NR_REGISTERED_GROUP_PARAMS);
                } else if (isWithPowerSelection()) {
                    updateTabFragRegisteredDevicePowerSelectState();
                    setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
                } else {
                    updateTabFragRegisteredDeviceParamsState();
                    setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // A held device is asked to disconnect before the base removal runs.
        tryDisconnectPendingBLEDevice();

        super.beforeRemove(byBackKey);
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();
        FragmentSharedData sharedData = getSharedData();
        if (sharedData != null) {
            // Switches the shared constant Bluetooth scan off before this fragment resumes its own
            // config or control scan.
            sharedData.getEnableConstantBTScan().run(false);
        }
        maybeResumeRepeatingScan();
    }

    @Override
    protected void onBecameInvisible() {
        // Removes both scan listeners and stops the search, so no scan result reaches a hidden
        // wizard.
        stopScan();
        super.onBecameInvisible();
    }

    @Override
    public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated while major jobs run; otherwise the cancel item's visibility follows
        // isShowCancel for the current tab.
        if (!this.isWithMajorJobs()) {
            inflater.inflate(R.menu.cancellable_menu, menu);
            MenuItem itemCancel = menu.findItem(R.id.menu_option_cancel);
            if (itemCancel != null) {
                itemCancel.setVisible(this.isShowCancel());
            }
        }
        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(MenuItem item) {
        // Fragment.onOptionsItemSelected runs first, and the cancel item is always reported as
        // handled.
        boolean isHandled = super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.menu_option_cancel) {
            actionCancel();
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public void afterNetworkStateChanged(String ssid, String bssid) {
        super.afterNetworkStateChanged(ssid, bssid);

        // Network changes matter only on the Wi-Fi config tab and the registering tab, and each of
        // those is told about the change.
        int tabNr = getCurrentTabNr();
        if (tabNr == TAB_NR_WIFI_CONFIG) {
            TabFragWifiConfig fragment = pagerAdapter.getFragWifiConfig();
            if (fragment != null) {
                fragment.connectionChanged(getContext());
            }
        } else if (tabNr == TAB_NR_REGISTERING) {
            TabFragScanning fragment = pagerAdapter.getFragScanning();
            if (fragment != null) {
                fragment.connectionChanged();
            }
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.title_add_device);
    }

    @Override
    protected RegistrationType getRegistrationType() {
        // Sent to the cloud in requestCloudAddQuick.
        return RegistrationType.BLE;
    }

    /**
     * This BLE flow has no step that expects this callback or the two below. Reaching one only
     * logs, and this one also returns false.
     */
    @Override
    protected boolean checkForSupportedProcedure(PotentialWifiDevice scannedDevice, DeviceDescriptor deviceDesc) {
        // unexpected
        Log.e(LOG_TAG, "checkForSupportedProcedure: unexpected state");
        return false;
    }

    @Override
    protected void afterConfirmedCorrectWifiDeviceBlink(boolean isRequestSent) {
        // unexpected
        Log.e(LOG_TAG, "afterWroteBlink: unexpected state");
    }

    @Override
    protected void afterWroteQuickJoin(String bssid, Long internalId) {
        // unexpected
        Log.e(LOG_TAG, "afterWroteQuickJoin: unexpected state");
    }

    @Override
    protected void afterGroupNamed(boolean isSaved) {
        // Recorded so that back from the zone tabs returns to group naming.
        isGroupNamed = true;
        // When a new zone is being named, the zone-name tab comes next; otherwise the user picks
        // an existing zone.
        if (isNamingZone()) {
            updateTabFragRegisteredZoneParams();
            setVisibleTab(TAB_NR_REGISTERED_ZONE_PARAMS);
        } else {
            updateTabFragRegisteredSelectZoneState();
            setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
        }
    }

    @Override
    protected void afterSelectedDevicePower(Integer selectedPower) {
        // A null power ends the wizard through afterDeviceAddComplete(false); a value is shown on
        // the power tab.
        if (selectedPower != null) {
            TabFragRegisteredDevicePowerSelect fragRegisteredDevicePowerSelect = pagerAdapter != null ? pagerAdapter.getFragRegisteredDevicePowerSelect() : null;
            if (fragRegisteredDevicePowerSelect != null) {
                fragRegisteredDevicePowerSelect.setSelectedPower(selectedPower);
            }
            setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
        } else {
            afterDeviceAddComplete(false);
        }
    }

    @Override
    protected void afterDeviceNamed(boolean isSaved) {
        // When the name was saved, power selection comes next if it is enabled; otherwise
        // actionSetDevicePowerNext chooses group naming, zone naming or zone selection. If the
        // name was not saved, the wizard ends.
        if (isSaved) {
            if (isWithPowerSelection()) {
                updateTabFragRegisteredDevicePowerSelectState();
                setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
            } else {
                actionSetDevicePowerNext();
            }
        } else {
            afterDeviceAddComplete(false);
        }
    }

    @Override
    protected void afterSelectedZone(ZoneWrapper selectedZone) {
        // A null zone, meaning nothing was picked, still returns to the zone tab. A picked zone is
        // stored by the base first and then read back through getSelectedZone for display.
        if (selectedZone != null) {
            super.afterSelectedZone(selectedZone);

            TabFragRegisteredZoneSelect fragment = pagerAdapter != null ? pagerAdapter.getFragRegisteredZoneSelect() : null;
            if (fragment != null) {
                fragment.setSelectedZone(this.getSelectedZone());
            }
        }
        setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
    }

    private void tryDisconnectPendingBLEDevice() {
        // Does nothing when no device is held. The flag is set so that the disconnect callback,
        // which checks it, takes the expected branch; the device is then dropped and in-process is
        // released so scans may start again.
        if (scannedBleDevice != null) {
            scannedBleDevice.doTryDisconnect();
            isDisconnectingBle = true;
            scannedBleDevice = null;
            this.setInProcess(false);
        }
    }

    @Override
    protected void clearIntermediateState() {
        // Clears per-attempt data but keeps scannedBleDevice, isDisconnectingBle and
        // isCheckingBLEPermssion, so it can run while a device is held.
        super.clearIntermediateState();

        secureListWifiCommand = null;
        setWifiParamsInternalId = null;
        expectedControlDBId = null;
        isGroupNamed = false;
        bleOnlyLoginData = null;
        bleOnlyReadMacId = null;
        bleOnlyReadType = null;
        bleOnlyReadReadHWVersion = null;
    }

    @Override
    protected void resetRegisterSteps(boolean isRegistered, boolean isFirmwareUpgraded, boolean isNotFoundByCodeTimeout, boolean isNoneFoundByCodeBLE) {
        // The held device and the Wi-Fi and control ids are always dropped first; with
        // expectedControlDBId null, a later resume picks a config scan.
        tryDisconnectPendingBLEDevice();
        setWifiParamsInternalId = null;
        expectedControlDBId = null;
        // There are three outcomes. A registered device goes to registered-info. A failure with
        // neither not-found flag set offers a retry that restarts at the start-pairing tab. A
        // not-found by timeout or by BLE offers a retry through actionRetryProcess. Both failure
        // paths increment retryCounter, which requestCloudAddQuick sends to the cloud.
        if (isRegistered) {
            updateTabFragRegisteringStateLite(true);
            updateTabFragRegisteredInfoState();
            setVisibleTab(TAB_NR_REGISTERED_INFO);
        } else if (!isNoneFoundByCodeBLE && !isNotFoundByCodeTimeout) {
            if (retryCounter != null) {
                retryCounter.value++;
            }
            TabFragNotFound fragment = pagerAdapter != null ? pagerAdapter.getFragNotFound() : null;
            if (fragment != null) {
                DeviceType wantedType = getWantedDeviceType();
                fragment.setState(getSharedData().getUiHandler(), wantedType, () -> actionToDeviceStartPairing(), null);
            }
            setVisibleTab(TAB_NR_NOT_FOUND);
        } else {
            if (retryCounter != null) {
                retryCounter.value++;
            }
            TabFragNotFound fragment = pagerAdapter != null ? pagerAdapter.getFragNotFound() : null;
            if (fragment != null) {
                DeviceType wantedType = getWantedDeviceType();
                fragment.setState(getSharedData().getUiHandler(), wantedType, () -> actionRetryProcess(), null);
            }
            setVisibleTab(TAB_NR_NOT_FOUND);
        }
        // The base step runs last, after the tab for the outcome has already been chosen.
        super.resetRegisterSteps(isRegistered, isFirmwareUpgraded, isNotFoundByCodeTimeout, isNoneFoundByCodeBLE);
    }

    // tab control:

    private int getCurrentTabNr() {
        // Returns -1 when the view is gone; otherwise the adapter maps the pager position back to
        // a tab number.
        int index = viewPager != null ? viewPager.getCurrentItem() : -1;
        return pagerAdapter != null ? pagerAdapter.indexToTabNr(index) : -1;
    }

    private void setVisibleTab(int tabNr) {
        if (viewPager != null) {
            int current = viewPager.getCurrentItem();
            int currentTabNr = pagerAdapter != null ? pagerAdapter.indexToTabNr(current) : -1;

            // The fade is used only when entering or leaving the troubleshoot tab, judged from the
            // tab shown before the switch.
            boolean isUseFade = tabNr == TAB_NR_TROUBLESHOOT || currentTabNr == TAB_NR_TROUBLESHOOT;
            if (pageTransformer != null) {
                pageTransformer.setUseFade(isUseFade);
            }
            if (pagerAdapter != null) {
                pagerAdapter.setVisibleTabNr(viewPager, tabNr);
            }
            FragmentSharedData sharedData = getSharedData();
            if (sharedData != null) {
                // The shared after-tab callback runs and the keyboard is hidden on every switch,
                // including a switch to the tab already shown.
                sharedData.getDoAfterSubTabBecameVisible().run();
            }
            tryHideKeyboard();
        }
    }

    // tabs update:

    private void updateTabFragDeviceInfoPlugInState() {
        // The tab helpers below share one pattern: fetch the cached tab fragment, which may not
        // have a view yet, and give it the current state plus the callback for its next step. The
        // tab fragments defined in this file redraw from stored state in onCreateView, so state
        // set early still appears.
        TabFragDeviceInfoPlugIn fragment = pagerAdapter != null ? pagerAdapter.getFragDeviceInfoPlugin() : null;
        if (fragment != null) {
            DeviceType wantedType = getWantedDeviceType();
            // The next step for PLUG and FLOOR_HEATER_S3 skips the turn-on tab, matching the back
            // handling in handleSpecialBack.
            fragment.setState(wantedType, () -> {
                boolean isPlug = DeviceType.PLUG.equals(wantedType);
                boolean isFloorHeater = DeviceType.FLOOR_HEATER_S3.equals(wantedType);
                if (isPlug || isFloorHeater) {
                    actionToDeviceStartPairing();
                } else {
                    actionToDeviceInfoTurnOn();
                }
            });
        }
    }

    private void updateTabFragDeviceInfoDeviceInfoTurnOn() {
        TabFragDeviceInfoTurnOn fragment = pagerAdapter != null ? pagerAdapter.getFragDeviceInfoTurnOn() : null;
        if (fragment != null) {
            DeviceType wantedType = getWantedDeviceType();
            fragment.setState(wantedType, () -> actionToDeviceStartPairing());
        }
    }

    private void updateTabFragBleScan() {
        TabFragBleScan fragment = pagerAdapter != null ? pagerAdapter.getFragBleScan() : null;
        if (fragment != null) {
            DeviceType wantedType = getWantedDeviceType();
            // The trouble button opens troubleshooting in its scanning mode, with registering and
            // failed both false.
            fragment.setState(wantedType, () -> actionToTroubleshoot(true, false, false));
        }
    }

    private void updateTabFragRegisteringState() {
        TabFragScanning fragment = pagerAdapter != null ? pagerAdapter.getFragScanning() : null;
        if (fragment != null) {
            // isWifiSet becomes true once a registration write is accepted; see afterRegisterBle
            // and afterRegisterPreregisteredBle.
            boolean isWifiSet = setWifiParamsInternalId != null;
            DeviceType wantedType = getWantedDeviceType();
            // A null isRegistering from the tab counts as false.
            fragment.setState(getSharedData().getUiHandler(), wantedType, false, isWifiSet, false, null, 0,
                isRegistering -> actionToTroubleshoot(false, Boolean.TRUE.equals(isRegistering), false));
        }
    }

    private void updateTabFragRegisteringStateLite(boolean isRegistered) {
        TabFragScanning fragment = pagerAdapter != null ? pagerAdapter.getFragScanning() : null;
        if (fragment != null) {
            boolean isWifiSet = setWifiParamsInternalId != null;
            // Updates only the progress flags and leaves the callbacks alone. resetRegisterSteps
            // passes true once the device is registered; the write callbacks pass false.
            fragment.setStateLite(false, isWifiSet, isRegistered);
        }
    }

    private void updateTabFragRegisteredInfoState(){
        TabFragRegisteredInfo fragment = pagerAdapter.getFragRegisteredInfo();
        if (fragment != null) {
            // The registered-info tab leads on to device params.
            fragment.setState(getAddedDevice(), () -> actionToRegisteredDeviceParams());
        }
    }

    private void updateTabFragRegisteredDeviceParamsState() {
        TabFragRegisteredDeviceParams fragment = pagerAdapter != null ? pagerAdapter.getFragRegisteredDeviceParams() : null;
        if (fragment != null) {
            // The name entered on the params tab is passed to
            // actionSaveDeviceParamsAndToZoneParams.
            fragment.setState(getAddedDevice(), name -> actionSaveDeviceParamsAndToZoneParams(name));
        }
    }

    private void updateTabFragRegisteredDevicePowerSelectState() {
        TabFragRegisteredDevicePowerSelect fragment = pagerAdapter != null ? pagerAdapter.getFragRegisteredDevicePowerSelect() : null;
        if (fragment != null) {
            // Gives the tab two callbacks: one opens the rated-power picker, and the other
            // continues to group or zone naming or zone selection.
            fragment.setState(getAddedDevice(), () -> {
                actionToSelectHeaterRatedPower();
            }, () -> {
                actionSetDevicePowerNext();
            });
        }
    }

    private void updateTabFragRegisteredSelectZoneState() {
        TabFragRegisteredZoneSelect fragment = pagerAdapter != null ? pagerAdapter.getFragRegisteredZoneSelect() : null;
        if (fragment != null) {
            // Gives the tab two callbacks: one opens the zone picker, and the other saves the zone
            // and finishes.
            fragment.setState(getAddedDevice(), getSelectedZone(), () -> {
                actionToSelectZone();
            }, () -> {
                actionSetZoneAndFinish();
            });
        }
    }

    private void updateTabFragRegisteredGroupParams() {
        UserGroupWrapper group = getGroup();
        TabFragRegisteredGroupParams fragment = pagerAdapter != null ? pagerAdapter.getFragRegisteredGroupParams() : null;
        // Without a group the tab keeps its previous state.
        if (fragment != null && group != null) {
            fragment.setState(group.getEntity().getGroupName(), name -> {
                actionSetGroupParams(name);
            });
        }
    }

    protected void updateTabFragRegisteredZoneParams() {
        List<ZoneWrapper> allZones = getGroupZones();
        TabFragRegisteredZoneParams fragment = pagerAdapter != null ? pagerAdapter.getFragRegisteredZoneParams() : null;

        if (fragment != null) {
            ZoneWrapper selectedZone = getSelectedZone();
            Context context = getContext();
            // Suggests the selected zone's own name, or a new-zone name generated from the group's
            // zones, or an empty string when the fragment has no context. The callback keeps the
            // zone that is selected at this moment, so it does not see a later change of
            // selection.
            String newZoneSuggestion = selectedZone != null ? selectedZone.getEntity().getName() :
                (context != null ? EntityWrapperUtils.generateNewName(allZones, context.getString(R.string.new_zone))
                    : "");

            fragment.setState(newZoneSuggestion, name -> {
                actionSetZoneParams(selectedZone, name);
            });
        }
    }

    private void maybeResumeRepeatingScan() {
        // A stored control id means the ECO control step is pending, so a control scan is tried;
        // otherwise a config scan is tried. Both paths go through checkBluetooth and their own
        // allow check, so on a tab outside the Bluetooth check tabs the call only logs.
        if (expectedControlDBId != null) {
            tryStartBLEScanForControl();
        } else {
            tryStartBLEScanForConfig();
        }
    }

    private void stopScan() {
        tryStopBleScan();
    }

    // checks:

    private boolean isInBluetoothCheckTab() {
        // Only on these tabs does checkBluetooth query Bluetooth state and possibly switch to or
        // away from the Bluetooth-disabled tab.
        int tabNr = getCurrentTabNr();
        return tabNr == TAB_NR_DEVICE_INFO_START_PAIRING || tabNr == TAB_NR_BLE_SCAN || tabNr == TAB_NR_BLUETOOTH_DISABLED || tabNr == TAB_NR_REGISTERING;
    }

    private boolean isAllowStartScanForConfig() {
        int tabNr = getCurrentTabNr();
        if (tabNr != TAB_NR_BLE_SCAN) {
            return false;
        }
        // A config scan starts only on the BLE scan tab, with no step in progress and no requested
        // disconnect pending.
        return !this.isInProcess() && !isDisconnectingBle;
    }

    private boolean isAllowStartScanForControl() {
        int tabNr = getCurrentTabNr();
        DeviceType wantedType = getWantedDeviceType();
        // For HEATER_ECO on the registering tab, the scan waits only for in-process and the
        // disconnect flag to clear; every other case also needs a stored control id. For example,
        // when afterRegisterBle takes its ECO branch, tryDisconnectPendingBLEDevice leaves
        // isDisconnectingBle true, so that method's own resume call is refused. When the
        // disconnect callback arrives, it clears the flag and calls maybeResumeRepeatingScan
        // again, and this time the scan starts.
        if (wantedType == DeviceType.HEATER_ECO && tabNr == TAB_NR_REGISTERING) {
            return !this.isInProcess() && !isDisconnectingBle;
        }
        return !this.isInProcess() && expectedControlDBId != null;
    }

    // actions:

    protected void actionCancel() {
        // Disconnects first, because clearAllState drops the device without disconnecting it; then
        // returns home, passing the current group's id or null.
        tryDisconnectPendingBLEDevice();
        clearAllState();
        IRunnableWith<Long> doToHome = getSharedData().getDoToHome();
        if (doToHome != null) {
            UserGroupWrapper group = getGroup();
            doToHome.run(group != null ? group.getEntity().getGroupId() : null);
        }
    }

    private void requestSendTelemetry(String messageInternal){
        // Logs a pairing-failed event at INFO severity with the current time; nothing is logged
        // when there is no telemetry agent.
        TelemetryAgent telemetryAgent = getSharedData().getDataManager().getTelemetryAgent();
        if (telemetryAgent != null) {
            TelemetryEventType eventType = TelemetryEventType.DEVICE_PAIR_FAILED;
            telemetryAgent.insertEvent(messageInternal, getSharedData().getLoginData().getLoginUserId(), eventType.getId(),
                TelemetryEventSeverity.INFO.getId(), Instant.now().toEpochMilli(), null);
        }
    }

    protected void actionRetryProcess() {
        // Retries go through the base failure handling; no step is restarted directly here.
        afterProcessFailure();
    }

    protected void actionToTroubleshoot(boolean isScanning, boolean isRegistering, boolean isFailed) {
        // The flags decide how the troubleshoot tab presents itself. Its back button runs the same
        // path as the back key, and its retry goes through actionRetryProcess.
        TabFragTroubleshoot fragment = pagerAdapter != null ? pagerAdapter.getFragTroubleshoot() : null;
        if (fragment != null) {
            DeviceType wantedType = getWantedDeviceType();
            fragment.setState(wantedType, isScanning, isRegistering, isFailed,
                () -> handleSpecialBack(true, false), () -> actionRetryProcess());
        }
        setVisibleTab(TAB_NR_TROUBLESHOOT);
    }

    protected void actionToRegisteredDeviceParams() {
        updateTabFragRegisteredDeviceParamsState();
        setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
    }

    protected void actionToRegistering(NetworkInfo selectedWifi) {
        // A null selection, as on the ECO path, keeps any earlier Wi-Fi info. A selection stores
        // the credentials first, because the cloud and BLE registration steps read them back
        // through getWifiNetworkInfo.
        if (selectedWifi != null) {
            saveWifiParams(selectedWifi.getSsidStr(), selectedWifi.getPassword());
            setWifiNetworkInfo(selectedWifi);
        }
        updateTabFragRegisteringState();
        setVisibleTab(TAB_NR_REGISTERING);
        // In-process is set before the cloud request, which keeps a control scan on the ECO
        // registering tab from starting while the request runs.
        this.setInProcess(true);

        // Preregistered devices are registered through the cloud's start-register command; other
        // devices get a quick cloud add followed by a BLE registration write.
        if (scannedBleDevice != null && scannedBleDevice.getConfigPreregId() != null) {
            requestCloudAddPreregistered();
        } else {
            requestCloudAddQuick(getNewPassword(true));
        }
    }

    protected void actionToWifiConfig(Pair<Pair<byte[], Integer>,String> selected) {
        TabFragWifiConfig fragment = pagerAdapter != null ? pagerAdapter.getFragWifiConfig() : null;
        if (fragment != null) {
            // Multi-PSK support is decided from the scanned device's firmware version and type;
            // when no device is held, both values are null.
            Integer fwVersion = scannedBleDevice != null ? scannedBleDevice.getConfigFWVersion() : null;
            DeviceType deviceType = scannedBleDevice != null ? scannedBleDevice.getConfigDeviceType() : null;
            boolean isWithMultiPsk = AdaxDeviceUtils.isFirmwareWithBLEJoinMultiPSK(fwVersion, deviceType);
            // selected holds ((SSID bytes, position in the device's list), decoded name); a
            // missing position is passed as -1.
            fragment.setState(selected.first.first, selected.first.second != null ? selected.first.second : -1, selected.second,
                isWithMultiPsk, getContext(), null, null, selectedWifi -> {
                    actionToRegistering(selectedWifi);
                }, null);
        }
        setVisibleTab(TAB_NR_WIFI_CONFIG);
    }

    protected void actionToWifiSelect(List<byte[]> ssids) {
        TabFragWifiSelect fragment = pagerAdapter != null ? pagerAdapter.getFragWifiSelect() : null;
        if (fragment != null) {
            fragment.setState(ssids, selected -> {
                actionToWifiConfig(selected);
            });
        }
        setVisibleTab(TAB_NR_WIFI_SELECT);
    }

    protected void actionToWifiListFound(List<byte[]> ssids) {
        DeviceType wantedType = getWantedDeviceType();
        TabFragBleFound fragment = pagerAdapter != null ? pagerAdapter.getFragBleFound() : null;
        if (fragment != null) {
            // HEATER_ECO skips Wi-Fi selection and goes straight to registering with no network;
            // every other type picks a network from the list.
            if (wantedType == DeviceType.HEATER_ECO) {
                fragment.setState(wantedType, ssids, ssidList -> {
                    actionToRegistering(null);
                });
            } else {
                fragment.setState(wantedType, ssids, ssidList -> {
                    actionToWifiSelect(ssidList);
                });
            }
        }
        // Releases in-process so the user can act on the found tab.
        setInProcess(false);
        setVisibleTab(TAB_NR_BLE_FOUND);
    }

    protected void actionToBleScan() {
        // The tab must be shown first, because isAllowStartScanForConfig and
        // doStartBLEScanForConfigPermitted both require the current tab to be the BLE scan tab.
        setVisibleTab(TAB_NR_BLE_SCAN);
        maybeResumeRepeatingScan();
    }

    protected void actionToDeviceStartPairing() {
        TabFragDeviceInfoStartPairing fragment = pagerAdapter != null ? pagerAdapter.getFragDeviceInfoStartPairing() : null;
        if (fragment != null) {
            DeviceType wantedType = getWantedDeviceType();
            // The start-pairing tab leads on to the BLE scan tab.
            fragment.setState(getSharedData().getUiHandler(), wantedType, () -> actionToBleScan());
        }
        setVisibleTab(TAB_NR_DEVICE_INFO_START_PAIRING);
        // Start-pairing is a Bluetooth check tab, so this resume shows the Bluetooth-disabled tab
        // early when Bluetooth is off. No config scan starts here, because that needs the scan
        // tab.
        maybeResumeRepeatingScan();
    }

    protected void actionToDeviceInfoTurnOn() {
        updateTabFragDeviceInfoDeviceInfoTurnOn();
        setVisibleTab(TAB_NR_DEVICE_INFO_TURN_ON);
    }

    protected void actionSetDevicePowerNext() {
        // Chooses the step after device naming or power. When a new zone is being named and the
        // group still has the localized default home name, a group name is asked for first. A new
        // zone otherwise goes to zone naming, and an existing zone setup goes to zone selection.
        // With no context the default name is null and never matches.
        UserGroupWrapper group = getGroup();
        boolean isFreshZone = isNamingZone();
        Context ctx = getContext();
        String defaultSuggestion = ctx != null? ctx.getString(R.string.defaultZone_Home_name) : null;
        if (isFreshZone && group != null && group.getEntity().getGroupName().equals(defaultSuggestion)) {
            updateTabFragRegisteredGroupParams();
            setVisibleTab(TAB_NR_REGISTERED_GROUP_PARAMS);
        } else if (isFreshZone) {
            updateTabFragRegisteredZoneParams();
            setVisibleTab(TAB_NR_REGISTERED_ZONE_PARAMS);
        } else {
            updateTabFragRegisteredSelectZoneState();
            setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
        }
    }

    /**
     * The plug family has four types: the plain plug, the plug heater and their secure variants. A
     * null type gives false here, as it does in every family check below.
     */
    protected boolean isPlugOrPlugHeaterBLE(DeviceType deviceType) {
        if (deviceType != null) {
            return DeviceType.PLUG_BLE.equals(deviceType)
                || DeviceType.PLUG_BLE_HEATER.equals(deviceType) || DeviceType.PLUG_BLE_SECURE.equals(deviceType)
                || DeviceType.PLUG_BLE_HEATER_SECURE.equals(deviceType);
        }
        return false;
    }

    /**
     * ECO has no secure variant in these checks and is matched only by itself.
     */
    protected boolean isHeaterEco(DeviceType deviceType) {
        if (deviceType != null) {
            return DeviceType.HEATER_ECO.equals(deviceType);
        }
        return false;
    }

    protected boolean isHeaterVG11Ble(DeviceType deviceType) {
        if (deviceType != null) {
            return DeviceType.HEATER_VG11_BLE.equals(deviceType) || DeviceType.HEATER_VG11_BLE_SECURE.equals(deviceType);
        }
        return false;
    }

    /**
     * HEATER_BLE_SECURE is not part of this family; it has its own check below, so a secure and a
     * plain device never match each other.
     */
    protected boolean isHeaterBLE(DeviceType deviceType) {
        if (deviceType != null) {
            return DeviceType.HEATER_BLE.equals(deviceType) || DeviceType.HEATER_GLAMOX_3001_BLE.equals(deviceType);
        }
        return false;
    }

    protected boolean isHeaterBLESecure(DeviceType deviceType) {
        if (deviceType != null) {
            return DeviceType.HEATER_BLE_SECURE.equals(deviceType) || DeviceType.HEATER_GLAMOX_3001_BLE_SECURE.equals(deviceType);
        }
        return false;
    }

    protected boolean isBluetoothEnabled(boolean isReliesOnChanges) {
        IRunnableWith<Boolean> onChange = null;
        // With change tracking, a report that Bluetooth is disabled reruns
        // maybeResumeRepeatingScan, which passes through checkBluetooth and can show the
        // Bluetooth-disabled tab.
        if (isReliesOnChanges) {
            onChange = isEnabled -> {
                if (!isEnabled) {
                    maybeResumeRepeatingScan();
                }
            };

        }
        return getSharedData().getIsBluetoothEnabled().run(onChange);
    }

    protected void doStartBLEScanForConfigPermitted() {
        DeviceType deviceType = this.getWantedDeviceType();
        int tabNr = getCurrentTabNr();
        // Checks again that the scan tab is showing, with a wanted type and a live pager;
        // otherwise it logs and starts nothing.
        if (deviceType != null && viewPager != null && tabNr == TAB_NR_BLE_SCAN) {
            updateTabFragBleScan();
            boolean doStartSearchCalled = false;
            FragmentSharedData sharedData = getSharedData();
            // A search that is already running is reused, and only the listener is added to it.
            if (!sharedData.getBleClientManager().isSearchEnabled()) {
                doStartSearchCalled = sharedData.getBleClientManager().doStartDeviceSearch(20000, 0);
            } else {
                doStartSearchCalled = true;
            }
            // When the start call fails, no listener is added, so no config device can be found
            // until the next resume.
            if (doStartSearchCalled) {
                sharedData.getBleClientManager().addListener(foundBLEDeviceForConfigListener, true);
            } else {
                Log.e(LOG_TAG, "doStartBLEScanForConfigPermitted: unexpected state2");
                return;
            }
        } else {
            Log.e(LOG_TAG, "doStartBLEScanForConfigPermitted: unexpected state");
            return;
        }
    }

    protected void doStartBLEScanForControlPermitted() {
        DeviceType deviceType = this.getWantedDeviceType();
        int tabNr = getCurrentTabNr();
        if (deviceType != null && viewPager != null && tabNr == TAB_NR_REGISTERING) {
            // In-process is set before the search starts, so isAllowStartScanForControl refuses a
            // second start while this scan runs.
            this.setInProcess(true);
            boolean doStartSearchCalled = false;
            FragmentSharedData sharedData = getSharedData();
            if (!sharedData.getBleClientManager().isSearchEnabled()) {
                doStartSearchCalled = sharedData.getBleClientManager().doStartDeviceSearch(20000, 0);
            } else {
                doStartSearchCalled = true;
            }
            if (doStartSearchCalled) {
                sharedData.getBleClientManager().addListener(foundBLEDeviceForControlListener, true);
            } else {
                Log.e(LOG_TAG, "doStartBLEScanForControlPermitted: unexpected state2");
                return;
            }
        } else {
            Log.e(LOG_TAG, "doStartBLEScanForControlPermitted: unexpected state");
            return;
        }
    }

    private boolean isBluetoothAvailable(boolean isReliesOnChanges) {
        IRunnableWith<Boolean> onChange = null;
        if (isReliesOnChanges) {
            onChange = isPermitted -> {};
        }
        return getSharedData().getIsBluetoothAvailable().run(onChange);
    }

    private void checkBluetooth(Runnable onPermitted) {
        if (isInBluetoothCheckTab()) {
            // Change callbacks are registered only while Bluetooth access has not been refused in
            // MainActivity. The enabled state is read only when Bluetooth is available.
            boolean isAvailable = this.isBluetoothAvailable(!MainActivity.REFUSED_BLUETOOTH_ACCESS);
            // enabled state is only queried when bluetooth is available
            boolean isEnabled = isAvailable && this.isBluetoothEnabled(!MainActivity.REFUSED_BLUETOOTH_ACCESS);

            boolean isPermitted = isAvailable && isEnabled;
            // The Bluetooth-disabled tab is shown or left before onPermitted runs, so the allow
            // checks inside onPermitted see the tab as it is after that change.
            this.setBluetoothDisabledTab(!isPermitted);
            if (isPermitted) {
                onPermitted.run();
            } else {
                Log.w(LOG_TAG, "checkBluetooth: not permitted");
                return;
            }
        } else {
            Log.w(LOG_TAG, "checkBluetooth: ignoring");
            return;
        }
    }

    private void setBluetoothDisabledTab(boolean isDisabled) {
        if (isDisabled) {
            // Switches only when the disabled tab is not already showing, so repeated checks do
            // not rerun setVisibleTab.
            if (getCurrentTabNr() != TAB_NR_BLUETOOTH_DISABLED) {
                this.setVisibleTab(TAB_NR_BLUETOOTH_DISABLED);
            }
        } else {
            // Leaving the disabled tab goes to start-pairing, whose own resume enters
            // checkBluetooth again. That second pass finds the start-pairing tab, so it does not
            // switch again and the calls end.
            if (getCurrentTabNr() == TAB_NR_BLUETOOTH_DISABLED) {
                this.actionToDeviceStartPairing();
            }
        }
    }

    private void tryStartBLEScanForConfig() {
        // The allow check runs inside the callback, after checkBluetooth has had its chance to
        // change the tab.
        checkBluetooth(() -> {
            if (isAllowStartScanForConfig()) {
                doStartBLEScanForConfigPermitted();
            }
        });
    }

    private void tryStartBLEScanForControl() {
        checkBluetooth(() -> {
            if (isAllowStartScanForControl()) {
                doStartBLEScanForControlPermitted();
            }
        });
    }

    /**
     * Removes both listeners, whichever scan is running, then stops the search; without shared
     * data nothing is done.
     */
    private void tryStopBleScan() {
        FragmentSharedData sharedData = getSharedData();
        if (sharedData != null) {
            sharedData.getBleClientManager().removeListener(foundBLEDeviceForConfigListener);
            sharedData.getBleClientManager().removeListener(foundBLEDeviceForControlListener);
            sharedData.getBleClientManager().doStopDeviceSearch();
        }
    }

    // process steps:

    private void afterBleScannedFailForConfig() {
        // Stops the scan and reports a BLE not-found to resetRegisterSteps, which shows the
        // not-found tab with a retry through actionRetryProcess.
        stopScan();
        this.resetRegisterSteps(false, false, false, true);
    }

    /**
     * Connects to the held device with the config listener attached. A device that is already
     * connected is handled at once through onConnected, and a device that is still connecting is
     * left to call back; otherwise a connect is tried. A failed try detaches the listener, drops
     * the device, releases in-process and resumes scanning.
     */
    private void connectConfigDevice() {
        boolean isConnected = false;
        if (scannedBleDevice != null && scannedBleDevice.getConfigMacId() != null) {
            isConnected = true;
        } else {
            Log.e(LOG_TAG, " connectConfigDevice: ble config not scanned");
            isConnected = false;
        }
        scannedBleDevice.addListener(configDeviceListener);
        if (scannedBleDevice.isConnected()) {
            configDeviceListener.onConnected(scannedBleDevice);
        } else if (!scannedBleDevice.isConnecting()) {
            isConnected = scannedBleDevice.doTryConnect();
        }
        if (!isConnected) {
            if (scannedBleDevice != null) {
                scannedBleDevice.removeListener(configDeviceListener);
                scannedBleDevice = null;
            }
            isDisconnectingBle = false;
            this.setInProcess(false);

            maybeResumeRepeatingScan();
        }
    }

    private void afterBleScannedForConfig(AdaxDevice bleDevice) {
        if (this.scannedBleDevice != null) {
            Log.e(LOG_TAG, "afterBleScannedForConfig: scannedBleDevice not null!!!");
        }
        if (isDisconnectingBle) {
            Log.e(LOG_TAG, "afterBleScannedForConfig: disconnecting!!!");
        }
        // The scan is stopped first so no further result reaches the listener, and any
        // intermediate state from an earlier attempt is cleared before the new device is held.
        stopScan();
        clearIntermediateState();
        this.userSetPassword("magicpass123");
        this.scannedBleDevice = bleDevice;
        isDisconnectingBle = false;
        this.setInProcess(true);

        // ECO devices are not connected at this point: the wizard goes straight to the found tab,
        // and the connection is made after the quick cloud add.
        if (isHeaterEco(bleDevice.getConfigDeviceType())) {
            this.actionToWifiListFound(null);
            return;
        }

        // Preregistered devices first fetch a secure Wi-Fi listing command from the cloud and
        // connect once it arrives; other devices connect now and list Wi-Fi in plain form.
        if (bleDevice.getConfigPreregId() != null) {
            requestCloudPreregisteredCommandListWifi();
            return;
        } else {
            this.connectConfigDevice();
        }
    }

    private void afterBleScannedFailForControl() {
        stopScan();
        this.resetRegisterSteps(false, false, false, true);
    }

    /**
     * Intermediate state is not cleared here, because the bleOnly values read during the config
     * step are still needed for the cloud confirmation.
     */
    private void afterBleScannedForControl(AdaxDevice bleDevice) {
        if (this.scannedBleDevice != null) {
            Log.e(LOG_TAG, "afterBleScannedForControl: scannedBleDevice not null!!!");
        }
        if (isDisconnectingBle) {
            Log.e(LOG_TAG, "afterBleScannedForControl: disconnecting!!!");
        }
        stopScan();
        this.scannedBleDevice = bleDevice;
        isDisconnectingBle = false;
        this.setInProcess(true);
        // Uses the same connect pattern as connectConfigDevice but with the control listener. A
        // failed try releases the device and, with the control id still set, resumes the control
        // scan.
        scannedBleDevice.addListener(controlDeviceListener);
        if (scannedBleDevice.isConnected()) {
            controlDeviceListener.onConnected(scannedBleDevice);
        } else if (!scannedBleDevice.isConnecting()) {
            boolean isConnected = scannedBleDevice.doTryConnect();
            if (!isConnected) {
                if (scannedBleDevice != null) {
                    scannedBleDevice.removeListener(controlDeviceListener);
                    isDisconnectingBle = false;
                    scannedBleDevice = null;
                }
                this.setInProcess(false);

                maybeResumeRepeatingScan();
            }
        }
    }

    private void afterConnectedForConfig(AdaxDevice bleDevice) {
        // The branch is chosen by the connected device's own type, while afterCloudAddQuick chose
        // the ECO path by the wanted type.
        if (isHeaterEco(bleDevice.getConfigDeviceType())) {
            if (bleDevice != null && bleOnlyLoginData != null) {
                // The MAC id, type and hardware version come from the device over this connection
                // and are kept for requestCloudBLEOnlyDeviceAddConfirm.
                bleOnlyReadMacId = bleDevice.getConfigMacId();
                bleOnlyReadType = bleDevice.getConfigDeviceType();
                bleOnlyReadReadHWVersion = bleDevice.getConfigHWVersion();

                // The cloud id and type are captured now, because the write callback runs later
                // and the held device may be gone by then.
                Long lastSetControlDbId = bleOnlyLoginData.getId();
                DeviceType heaterType = scannedBleDevice.getConfigDeviceType();
                boolean isRequestSent = requestBLERegEco(scannedBleDevice, bleOnlyLoginData, getNewPassword(false),
                    status -> afterRegisterBle(status, null, lastSetControlDbId, heaterType));
                if (!isRequestSent) {
                    Log.e(LOG_TAG, "afterConnectedForConfig: failed assembling message");
                    this.showErrorMessage(R.string.toast_find_heaters_process_error);
                    this.afterProcessFailure();
                }
            } else {
                Log.e(LOG_TAG, "afterConnectedForConfig: unexpected state");
                this.showErrorMessage(R.string.toast_find_heaters_process_error);
                this.afterProcessFailure();
                return;
            }
            return;
        }


        // Preregistered devices are sent the cloud's secure listing command and the rest a plain
        // list request; both paths feed afterWifiListBle with the status and the SSID list.
        if (bleDevice.getConfigPreregId() != null) {
            if (bleDevice != null && secureListWifiCommand != null) {
                boolean isRequestSent = requestPreregistedBLEWifiList(scannedBleDevice, secureListWifiCommand, wifiListResp -> afterWifiListBle(wifiListResp != null ? wifiListResp.first : null, wifiListResp != null ? wifiListResp.second : null));
                if (!isRequestSent) {
                    Log.e(LOG_TAG, "afterConnectedForConfig: failed assembling message");
                    this.showErrorMessage(R.string.toast_find_heaters_process_error);
                    this.afterProcessFailure();
                }
            } else {
                Log.e(LOG_TAG, "afterConnectedForConfig: unexpected state");
                this.showErrorMessage(R.string.toast_find_heaters_process_error);
                this.afterProcessFailure();
                return;
            }
        } else {
            boolean isRequestSent = requestBLEWifiList(bleDevice, wifiListResp -> afterWifiListBle(wifiListResp != null ? wifiListResp.first : null, wifiListResp != null ? wifiListResp.second : null));
            if (!isRequestSent) {
                Log.e(LOG_TAG, "afterConnectedForConfig: failed assembling message");
                this.showErrorMessage(R.string.toast_find_heaters_process_error);
                this.afterProcessFailure();
            }
        }
    }

    private void afterDisconnectedForConfig(AdaxDevice bleDevice, boolean isConnectionBroken) {
        // Every disconnect detaches the listener, so the next connect attaches it again.
        bleDevice.removeListener(configDeviceListener);
        // A disconnect that this code asked for only clears the flag. Any other disconnect fails
        // the process and, if a device was still held, sends telemetry. In both cases a scan
        // resume follows, which picks a config or control scan by expectedControlDBId.
        if (isDisconnectingBle) {
            Log.w(LOG_TAG, "afterDisconnectedForConfig: expected");
            isDisconnectingBle = false;
        } else {
            Log.e(LOG_TAG, "afterDisconnectedForConfig: unexpected disconnect, resetting process");
            this.showErrorMessage(R.string.toast_find_heaters_process_error);
            if (scannedBleDevice != null) {
                isDisconnectingBle = false;
                scannedBleDevice = null;
                this.setInProcess(false);
                requestSendTelemetry("afterDisconnectedForConfig: unexpected disconnect, resetting process");
            }
            this.afterProcessFailure();
        }
        maybeResumeRepeatingScan();
    }

    private void afterConnectedForControl(AdaxDevice bleDevice) {
        // The control step makes the device blink using the stored device password; the result
        // goes to afterBLEControBlink.
        boolean isRequestSent = requestBLEControlBlink(bleDevice, getDevicePassword(), status -> afterBLEControBlink(status, bleDevice));
        if (!isRequestSent) {
            Log.e(LOG_TAG, "afterConnectedForControl: failed assembling message");
            this.showErrorMessage(R.string.toast_find_heaters_process_error);
            this.afterProcessFailure();
        }
    }

    private void afterDisconnectedForControl(AdaxDevice bleDevice, boolean isConnectionBroken) {
        // Handles a disconnect the same way as the config step does, except that no telemetry is
        // sent.
        bleDevice.removeListener(controlDeviceListener);
        if (isDisconnectingBle) {
            Log.e(LOG_TAG, "afterDisconnectedForControl: expected, ignoring");
            isDisconnectingBle = false;
        } else {
            Log.e(LOG_TAG, "afterDisconnectedForControl: unexpected disconnect, resetting process");
            this.showErrorMessage(R.string.toast_find_heaters_process_error);
            if (scannedBleDevice != null) {
                isDisconnectingBle = false;
                scannedBleDevice = null;
                this.setInProcess(false);
            }
            this.afterProcessFailure();
        }

        maybeResumeRepeatingScan();
    }

    protected void afterRegisterBle(CommandStatus status, Long macId, Long controlDBId, DeviceType deviceType) {
        // Callbacks that arrive after the device was dropped or the wizard was cancelled are
        // ignored.
        if (scannedBleDevice == null || scannedBleDevice.getConfigMacId() == null) {
            Log.e(LOG_TAG, "afterRegisterBle: ble config not scanned, ignoring");
            return;
        }
        if (status == CommandStatus.OK) {
            // The flag is set before the new password is stored, so a disconnect after the
            // accepted write counts as expected.
            isDisconnectingBle = true;
            userSetPassword(getNewPassword(false));
            // macId is null only on the eco path, because afterConnectedForConfig passes null
            // there. The Wi-Fi path passes the scanned MAC id here. Eco devices are then found
            // again by a control scan on controlDBId, while the others get a cloud poll through
            // requestGetAddedDeviceDelayed.
            if (macId == null) {
                tryDisconnectPendingBLEDevice();
                this.expectedControlDBId = controlDBId;
                maybeResumeRepeatingScan();
            } else {
                this.setWifiParamsInternalId = macId;
                updateTabFragRegisteringStateLite(false);
                requestGetAddedDeviceDelayed();
            }
        } else {
            // The failure is reported to the cloud, and the message shown follows the device
            // status: ERROR_GENERAL is shown as wrong Wi-Fi credentials, ERROR_NO_INTERNET as the
            // device having no internet, and anything else as a general process error.
            Log.e(LOG_TAG, "afterRegisterBle failed " + status);
            this.reportRegistrationFailure(status, controlDBId, deviceType);
            if (status == CommandStatus.ERROR_GENERAL) {
                this.showErrorMessage(R.string.wrong_wifi_credentials);
            } else if (status == CommandStatus.ERROR_NO_INTERNET) {
                this.showErrorMessage(R.string.heater_can_not_connect_to_internet);
            } else {
                this.showErrorMessage(R.string.toast_find_heaters_process_error);
            }
            this.afterProcessFailure();
        }
    }

    protected void afterRegisterPreregisteredBle(CommandStatus status, Long macId, Long deviceId, DeviceType deviceType,
        String newPassword) {
        // Guards on the preregistration id instead of the MAC id, because this path serves only
        // preregistered devices.
        if (scannedBleDevice == null || scannedBleDevice.getConfigPreregId() == null) {
            Log.e(LOG_TAG, " afterRegisterPreregisteredBle: ble config not scanned, ignoring");
            return;
        }
        if (status == CommandStatus.OK) {
            isDisconnectingBle = true;
            // The new device password comes from the cloud response, not from getNewPassword.
            userSetPassword(newPassword);
            // macId here is the scanned MAC id, passed in from afterCloudAddPreregistered.
            this.setWifiParamsInternalId = macId;
            updateTabFragRegisteringStateLite(false);
            requestGetAddedDeviceDelayed();
        } else {
            Log.e(LOG_TAG, "afterRegisterPreregisteredBle failed " + status);
            this.reportRegistrationFailure(status, deviceId, deviceType);
            if (status == CommandStatus.ERROR_GENERAL) {
                this.showErrorMessage(R.string.wrong_wifi_credentials);

            } else if (status == CommandStatus.ERROR_NO_INTERNET) {
                this.showErrorMessage(R.string.heater_can_not_connect_to_internet);
            } else {
                this.showErrorMessage(R.string.toast_find_heaters_process_error);
            }
            this.afterProcessFailure();
        }
    }

    /**
     * Builds a one-line report for the cloud, for example: Add ble device android failed: 42 7;
     * ssid: "Home"; psk: "***"; reason: access point. A missing id, type or SSID becomes an empty
     * string, and the psk field is always the fixed mask.
     */
    private void reportRegistrationFailure(CommandStatus status, Long devDBId, DeviceType deviceType) {
        String idShort = devDBId != null ? devDBId.toString() : "";
        String typeDesc = deviceType != null ? Long.toString(deviceType.getId()) : "";
        String wifiName = "";
        NetworkInfo wifiInfo = getWifiNetworkInfo();
        if (wifiInfo != null) {
            if (wifiInfo.getSsidStr() != null) {
                wifiName = wifiInfo.getSsidStr();
            }
        }

        String wifiPsk = "***";
        String platform = "android";
        String reason = "";
        if (status == CommandStatus.ERROR_GENERAL) {
            reason = "access point";
        } else if (status == CommandStatus.ERROR_NO_INTERNET) {
            reason = "cloud http";
        } else {
            reason = "local ble or cancelled";
        }
        String message = "Add ble device " + platform + " failed: " + idShort + " " + typeDesc
            + "; ssid: \"" + wifiName + "\"; psk: \"" + wifiPsk + "\"; reason: " + reason;
        // beforeRequest(false) and afterRequest bracket the report request.
        getSharedData().getDataManager().addAppReport(this.beforeRequest(false), message, (isCloudSuccess, responseRequestId, errorHolder) -> {
            this.afterRequest(responseRequestId);
        });
    }

    protected void afterWifiListBle(CommandStatus status, List<byte[]> ssids) {
        // Ignored once the device has been dropped.
        if (scannedBleDevice == null || scannedBleDevice.getConfigMacId() == null) {
            Log.e(LOG_TAG, " afterWifiListBle: ble config not scanned, ignoring");
            return;
        }
        // OK_PACKETS with at least one SSID goes to the found tab. Zero SSIDs shows the no-Wi-Fi
        // error, and any other status fails the process.
        if (status == CommandStatus.OK_PACKETS) {
            int ssidCount = ssids != null ? ssids.size() : 0;
            if (ssidCount > 0) {
                actionToWifiListFound(ssids);
            } else {
                Log.w(LOG_TAG, "afterWifiListBle: no accessable wifi");
                this.showErrorMessage(R.string.toast_find_heaters_no_ble_wifis_error);
                this.afterProcessFailure();
            }
        } else {
            Log.e(LOG_TAG, "afterWifiListBle: failed");
            this.showErrorMessage(R.string.toast_find_heaters_process_error);
            this.afterProcessFailure();
        }
    }

    /**
     * Returns false when the device is not connected or the command was not accepted, and the
     * caller then fails the process. On a communication error, or on any status other than
     * OK_PACKETS, the message is dropped and the SSIDs are parsed from null; the callback still
     * runs with the status.
     */
    private boolean requestBLEWifiList(AdaxDevice bleDevice, IRunnableWith<Pair<CommandStatus, List<byte[]>>> andThen) {
        if (bleDevice != null && bleDevice.isConnected()) {
            boolean isRequestSent = bleDevice.doSendConfigListWifi((errCode, message, isError) -> {
                CommandStatus statusLocal = CommandStatus.getById(errCode);
                if (isError) {
                    Log.e(LOG_TAG, "afterListWifi: failed in device communication");
                    message = null;
                } else if (statusLocal != CommandStatus.OK_PACKETS) {
                    Log.e(LOG_TAG, "afterListWifi: failed " + (int) errCode);
                    message = null;
                }
                if (andThen != null) {
                    andThen.run(new Pair<CommandStatus, List<byte[]>>(statusLocal, AdaxDevice.getWifiListSSIDS(message)));
                }
            });
            if (!isRequestSent) {
                Log.e(LOG_TAG, "requestBLEWifiList: failed setting command");
                return false;
            }
        } else {
            Log.e(LOG_TAG, "requestBLEWifiList: not connected");
            return false;
        }
        return true;
    }

    /**
     * Has the same contract as requestBLEWifiList, but sends the cloud-provided command through
     * the secure message call.
     */
    private boolean requestPreregistedBLEWifiList(AdaxDevice bleDevice, byte[] command, IRunnableWith<Pair<CommandStatus, List<byte[]>>> andThen) {
        if (bleDevice != null && bleDevice.isConnected()) {
            boolean isRequestSent = bleDevice.doSendPreregisteredSecureMessage(command, (errCode, message, isError) -> {
                CommandStatus statusLocal = CommandStatus.getById(errCode);
                if (isError) {
                    Log.e(LOG_TAG, "afterPreregistedBLEListWifi: failed in device communication");
                    message = null;
                } else if (statusLocal != CommandStatus.OK_PACKETS) {
                    Log.e(LOG_TAG, "afterPreregistedBLEListWifi: failed " + (int) errCode);
                    message = null;
                }
                if (andThen != null) {
                    andThen.run(new Pair<CommandStatus, List<byte[]>>(statusLocal, AdaxDevice.getWifiListSSIDS(message)));
                }
            });
            if (!isRequestSent) {
                Log.e(LOG_TAG, "requestPreregistedBLEWifiList: failed setting command");
                return false;
            }
        } else {
            Log.e(LOG_TAG, "requestPreregistedBLEWifiList: not connected");
            return false;
        }
        return true;
    }

    /**
     * Needs a connected device, cloud login data, SSID bytes, at least one password variation and
     * a new password; otherwise it returns false without sending. The callback receives the status
     * even after a communication error, and only OK counts as success in afterRegisterBle.
     */
    private boolean requestBLEReg(AdaxDevice bleDevice, HeaterLoginData properties, DeviceType deviceType,
        byte[] ssid, int ssidNo, List<byte[]> passwords, String newPassword, Integer env, IRunnableWith<CommandStatus> afterConfirmed) {
        if (bleDevice != null && bleDevice.isConnected() && properties != null && ssid != null && passwords != null
            && passwords.size() > 0 && newPassword != null) {
            boolean isRequestSent = bleDevice.doSendConfigReg(properties, deviceType, ssid, ssidNo, passwords, newPassword, env, (errCode, message, isError) -> {
                CommandStatus status = CommandStatus.getById(errCode);
                if (isError) {
                    Log.e(LOG_TAG, "afterBLEReg: failed in device communication");
                } else if (status != CommandStatus.OK) {
                    Log.e(LOG_TAG, "afterBLEReg: failed " + (int) errCode);
                }
                if (afterConfirmed != null) {
                    afterConfirmed.run(status);
                }
            });
            if (!isRequestSent) {
                Log.e(LOG_TAG, "requestBLEReg: failed setting command");
                return false;
            }
        } else {
            Log.e(LOG_TAG, "requestBLEReg: not connected");
            return false;
        }
        return true;
    }

    /**
     * ECO registration sends only the cloud login data and the new password, with no Wi-Fi data.
     */
    private boolean requestBLERegEco(AdaxDevice bleDevice, HeaterLoginData properties, String newPassword,
        IRunnableWith<CommandStatus> afterConfirmed) {
        if (bleDevice != null && bleDevice.isConnected() && properties != null && newPassword != null) {
            boolean isRequestSent = bleDevice.doSendConfigRegEco(properties, newPassword, (errCode, message, isError) -> {
                CommandStatus status = CommandStatus.getById(errCode);
                if (isError) {
                    Log.e(LOG_TAG, "afterBLERegEco: failed in device communication");
                } else if (status != CommandStatus.OK) {
                    Log.e(LOG_TAG, "afterBLERegEco: failed " + (int) errCode);
                }
                if (afterConfirmed != null) {
                    afterConfirmed.run(status);
                }
            });
            if (!isRequestSent) {
                Log.e(LOG_TAG, "requestBLERegEco: failed setting command");
                return false;
            }
        } else {
            Log.e(LOG_TAG, "requestBLERegEco: not connected");
            return false;
        }
        return true;
    }

    /**
     * Preregistered registration sends the cloud's command as is; a null command returns false
     * without sending.
     */
    private boolean requestPreregistedBLEReg(AdaxDevice bleDevice, byte[] command, IRunnableWith<CommandStatus> afterConfirmed) {
        if (bleDevice != null && bleDevice.isConnected() && command != null) {
            boolean isRequestSent = bleDevice.doSendPreregisteredSecureMessage(command, (errCode, message, isError) -> {
                CommandStatus status = CommandStatus.getById(errCode);
                if (isError) {
                    Log.e(LOG_TAG, "afterPreregistedBLEReg: failed in device communication");
                } else if (status != CommandStatus.OK) {
                    Log.e(LOG_TAG, "afterPreregistedBLEReg: failed " + (int) errCode);
                }
                if (afterConfirmed != null) {
                    afterConfirmed.run(status);
                }
            });
            if (!isRequestSent) {
                Log.e(LOG_TAG, "requestPreregistedBLEReg: failed setting command");
                return false;
            }
        } else {
            Log.e(LOG_TAG, "requestPreregistedBLEReg: not connected");
            return false;
        }
        return true;
    }

    protected void afterBLEControBlink(CommandStatus status, AdaxDevice bleDevice) {
       // On OK the registering progress is sped up and the cloud is asked to confirm; any other
       // status fails the process.
       if (status == CommandStatus.OK) {
           Log.i(LOG_TAG, "afterBlink: ok");
           TabFragScanning fragment = pagerAdapter != null ? pagerAdapter.getFragScanning() : null;
           if (fragment != null) {
               fragment.timeIncrementProgressFaster();
           }
           this.requestCloudBLEOnlyDeviceAddConfirm(bleDevice);
       } else {
           Log.e(LOG_TAG, "afterBlink: failed");
           this.showErrorMessage(R.string.toast_find_heaters_process_error);
           this.afterProcessFailure();
       }
    }

    /**
     * Needs a connected device and a password. The callback receives the status in the same way as
     * in the other senders.
     */
    private boolean requestBLEControlBlink(AdaxDevice bleDevice, String devicePass, IRunnableWith<CommandStatus> afterConfirmed) {
        if (bleDevice != null && bleDevice.isConnected() && devicePass != null) {
            boolean isRequestSent = bleDevice.doSendControlBlink(false, devicePass, (errCode, message, isError) -> {
                CommandStatus status = CommandStatus.getById(errCode);
                if (isError) {
                    Log.e(LOG_TAG, "afterBlink: failed in device communication");
                } else if (status != CommandStatus.OK) {
                    Log.e(LOG_TAG, "afterBlink: failed " + (int) errCode);
                }
                if (afterConfirmed != null) {
                    afterConfirmed.run(status);
                }
            });
            if (!isRequestSent) {
                Log.e(LOG_TAG, "requestBLEControlBlink: failed setting command");
                return false;
            }
        } else {
            Log.e(LOG_TAG, "requestBLEControlBlink: not connected");
            return false;
        }
        return true;
    }

    /**
     * Each attempt sends a fresh random UUID as the symmetric secret, together with an auto name
     * for the wanted type, the group id or null, and the current retry count.
     */
    private void requestCloudAddQuick(String wifiPassword) {
        String symmetricSecret = UUID.randomUUID().toString();
        String autoDeviceName = generateNewName(getWantedDeviceType());
        RegistrationType registrationType = getRegistrationType();
        FragmentSharedData sharedData = getSharedData();
        SmartHeaterDataManager dataManager = sharedData.getDataManager();
        // beforeRequest(true) returns the id that the callback passes back to afterRequest through
        // afterCloudAddQuick.
        long requestId = this.beforeRequest(true);
        UserGroupWrapper group = getGroup();
        dataManager.deviceCloudAddQuick(group != null ? group.getEntityId() : null, autoDeviceName,
            wifiPassword, registrationType, retryCounter.value, symmetricSecret, requestId,
            (heaterProperties, responseRequestId, errorHolder) -> {
                this.afterCloudAddQuick(heaterProperties, responseRequestId, errorHolder);
            });
    }

    protected void afterCloudAddQuick(HeaterLoginData heaterProperties, long requestId, ClientErrorHolder errorHolder) {
        // A cloud error is shown and turns the result into null, so the failure branch runs;
        // afterRequest is called at the end on every path.
        if (ProjectUIUtils.isError(errorHolder)) {
            this.showCommonErrorMessage(R.string.toast_error_creating_heater, "create heater", errorHolder);
            heaterProperties = null;
        }
        if (heaterProperties != null) {
            if (scannedBleDevice == null || scannedBleDevice.getConfigMacId() == null) {
                Log.e(LOG_TAG, "afterCloudAddQuick: ble config not scanned");
                this.showErrorMessage(R.string.toast_find_heaters_process_error);
                this.afterProcessFailure();
            } else {
                DeviceType wantedType = this.getWantedDeviceType();
                // ECO: the login data is kept and the device is connected now; the registration
                // write happens in afterConnectedForConfig.
                if (isHeaterEco(wantedType)) {
                    bleOnlyLoginData = heaterProperties;
                    connectConfigDevice();
                } else {
                    // For other types, the cloud id is set for polling, and the registration is
                    // then written over the connection opened during the config step, using the
                    // chosen network's SSID bytes, its position and the password variations.
                    setCloudPollParams(heaterProperties.getId(), null);

                    Long lastSetControlDbId = heaterProperties.getId();
                    Long macId = scannedBleDevice.getConfigMacId();
                    DeviceType deviceType = scannedBleDevice.getConfigDeviceType();
                    NetworkInfo wifiInfo = getWifiNetworkInfo();
                    byte[] ssid = wifiInfo != null ? wifiInfo.getSsid() : null;
                    Integer ssidNo = wifiInfo != null ? wifiInfo.getSsidNo() : null;
                    List<byte[]> passwords = AdaxDevice.getWifiPassVariations(wifiInfo != null ? wifiInfo.getPassword() : null);
                    boolean isRequestSent = requestBLEReg(scannedBleDevice, heaterProperties, wantedType, ssid, ssidNo, passwords,
                        getNewPassword(false), ProjectPreferenceUtils.DEVICE_ENV.getId(), status -> afterRegisterBle(status, macId, lastSetControlDbId, deviceType));
                    if (!isRequestSent) {
                        Log.e(LOG_TAG, "afterCloudAddQuick: failed assembling message");
                        this.showErrorMessage(R.string.toast_find_heaters_process_error);
                        this.afterProcessFailure();
                    }
                }
            }
        } else {
            this.afterProcessFailure();
        }
        this.afterRequest(requestId);
    }

    private void requestCloudPreregisteredCommandListWifi() {
        UserGroupWrapper group = getGroup();
        // Needs a held preregistered device with a known type, plus a group; otherwise the process
        // fails without a request.
        if (scannedBleDevice != null && scannedBleDevice.getConfigPreregId() != null
            && scannedBleDevice.getConfigDeviceType() != null && scannedBleDevice.getConfigPreregId() != null && group != null) {
            Long preregId = scannedBleDevice.getConfigPreregId();
            long requestId = this.beforeRequest(true);

            FragmentSharedData sharedData = getSharedData();
            SmartHeaterDataManager dataManager = sharedData.getDataManager();
            dataManager.devicePreregisteredGetListWifiCommand(preregId, requestId,
                (preregisteredCommandListWifiResp, responseRequestId, errorHolder) -> {
                    this.afterCloudPreregisteredCommandListWifi(preregisteredCommandListWifiResp, responseRequestId, errorHolder);
                });
        } else {
            this.afterProcessFailure();
        }
    }

    protected void afterCloudPreregisteredCommandListWifi(GetDevicePreregisteredCommandResponse preregisteredCommandListWifiResp, long requestId, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            this.showCommonErrorMessage(R.string.toast_error_creating_heater, "PreregisteredCommandListWifi", errorHolder);
            preregisteredCommandListWifiResp = null;
        }
        if (preregisteredCommandListWifiResp != null) {
            if (scannedBleDevice == null || scannedBleDevice.getConfigPreregId() == null) {
                Log.e(LOG_TAG, "afterCloudPreregisteredCommandListWifi: ble config not scanned");
                this.showErrorMessage(R.string.toast_find_heaters_process_error);
                this.afterProcessFailure();
            } else {
                // The command must be stored before connecting, because afterConnectedForConfig
                // sends it.
                secureListWifiCommand = preregisteredCommandListWifiResp.getCommand();
                connectConfigDevice();
            }
        } else {
            this.afterProcessFailure();
        }
        this.afterRequest(requestId);
    }

    private void requestCloudAddPreregistered() {
        UserGroupWrapper group = getGroup();
        if (scannedBleDevice == null || scannedBleDevice.getConfigPreregId() == null
            || scannedBleDevice.getConfigDeviceType() == null || group == null) {
            this.afterProcessFailure();
        } else {
            Long devicePreregId = scannedBleDevice.getConfigPreregId();
            DeviceType registerType = scannedBleDevice.getConfigDeviceType();
            DeviceType wantedType = getWantedDeviceType();
            // Secure plug types are registered according to the wanted type: PLUG_BLE_HEATER
            // wanted gives PLUG_BLE_HEATER_SECURE, and anything else gives PLUG_BLE_SECURE. For
            // example, a scanned PLUG_BLE_HEATER_SECURE with PLUG_BLE wanted is registered as
            // PLUG_BLE_SECURE.
            if (registerType == DeviceType.PLUG_BLE_SECURE || registerType == DeviceType.PLUG_BLE_HEATER_SECURE) {
                if (wantedType == DeviceType.PLUG_BLE_HEATER) {
                    registerType = DeviceType.PLUG_BLE_HEATER_SECURE;
                } else {
                    registerType = DeviceType.PLUG_BLE_SECURE;
                }
            }
            int registerTypeId = (int)registerType.getId();
            long groupDBId = group.getEntityId();
            String autoDeviceName = generateNewName(registerType);
            // Only the network's position in the device list and the password variations are sent
            // here, not the SSID bytes.
            NetworkInfo wifiInfo = getWifiNetworkInfo();
            Integer ssidNo = wifiInfo != null ? wifiInfo.getSsidNo() : null;
            String wifiPass = wifiInfo != null ? wifiInfo.getPassword() : null;
            List<byte[]> passwords = AdaxDevice.getWifiPassVariations(wifiPass);
            long requestId = this.beforeRequest(true);

            FragmentSharedData sharedData = getSharedData();
            SmartHeaterDataManager dataManager = sharedData.getDataManager();
            dataManager.devicePreregisteredStartRegister(devicePreregId, registerTypeId, groupDBId, autoDeviceName, ssidNo, passwords, ProjectPreferenceUtils.DEVICE_ENV.getId(), requestId,
                (registerDevicePreregisteredResp, responseRequestId, errorHolder) ->  {
                    this.afterCloudAddPreregistered(registerDevicePreregisteredResp, responseRequestId, errorHolder);
                });
        }
    }

    protected void afterCloudAddPreregistered(RegisterDevicePreregisteredResponse registerDevicePreregisteredResp, long requestId, ClientErrorHolder errorHolder) {
        if (ProjectUIUtils.isError(errorHolder)) {
            this.showCommonErrorMessage(R.string.toast_error_creating_heater, "create heater", errorHolder);
            registerDevicePreregisteredResp = null;
        }
        if (registerDevicePreregisteredResp != null) {
            if (scannedBleDevice == null || scannedBleDevice.getConfigPreregId() == null) {
                Log.e(LOG_TAG, "afterCloudAddPreregistered: ble config not scanned");
                this.showErrorMessage(R.string.toast_find_heaters_process_error);
                this.afterProcessFailure();
            } else {
                // The values are captured before the asynchronous send, because the held device
                // can be cleared before the callback runs. Polling is set up with the
                // preregistration id.
                Long lastSetPreregId = scannedBleDevice.getConfigPreregId();
                Long macId = scannedBleDevice.getConfigMacId();
                DeviceType deviceType = scannedBleDevice.getConfigDeviceType();
                String newPassword = registerDevicePreregisteredResp.getPass();
                setCloudPollParams(lastSetPreregId, null);
                boolean isRequestSent = requestPreregistedBLEReg(scannedBleDevice, registerDevicePreregisteredResp.getCommand(), status -> afterRegisterPreregisteredBle(status, macId, lastSetPreregId, deviceType, newPassword));
                if (!isRequestSent) {
                    Log.e(LOG_TAG, "afterCloudAddPreregistered: failed assembling message");
                    this.showErrorMessage(R.string.toast_find_heaters_process_error);
                    this.afterProcessFailure();
                }
            }
        } else {
            this.afterProcessFailure();
        }
        this.afterRequest(requestId);
    }

    private void requestCloudBLEOnlyDeviceAddConfirm(AdaxDevice bleDevice) {
        FragmentSharedData sharedData = getSharedData();
        SmartHeaterDataManager dataManager = sharedData.getDataManager();
        long requestId = this.beforeRequest(true);
        // Sends the cloud id reported by the control-scanned device together with the values read
        // during the config step; a missing MAC id is sent as 0.
        dataManager.deviceBleRegistered(bleDevice.getControlDBId(), bleOnlyReadMacId != null ? bleOnlyReadMacId : 0,
            bleOnlyReadType, bleOnlyReadReadHWVersion, (dwrapper, responseRequestId, errorHolder) -> {
            this.afterCloudBLEOnlyDeviceAddConfirm(dwrapper, errorHolder, requestId);
        });
    }

    protected void afterCloudBLEOnlyDeviceAddConfirm(DeviceWrapper dwrapper, ClientErrorHolder errorHolder, long requestId) {
        // A cloud error is treated like an empty result; only a device wrapper completes the
        // registration.
        if (ProjectUIUtils.isError(errorHolder)) {
            dwrapper = null;
        }
        if (dwrapper != null) {
            this.afterCloudRegistrationConfirmed(dwrapper, null);
        } else {
            Log.e(LOG_TAG, "wait for cloud response failed");
            this.showErrorMessage(R.string.toast_device_not_reported_to_cloud);
            this.afterProcessFailure();
        }
        this.afterRequest(requestId);
    }

    private boolean isWithPowerSelection() {
        return false;
    }

    @Override
    protected boolean isPossibleOldPassword() {
        return false;
    }

    /**
     * Holds one cached page fragment per tab, created on first request. The outer fragment uses
     * the same getters to give a tab its state before that tab is shown.
     */
    private static class DeviceAddBLEPagerAdapter extends DeviceAddPagerAdapter {

        private TabFragDeviceInfoPlugIn fragDeviceInfoPlugin;

        private TabFragDeviceInfoTurnOn fragDeviceInfoTurnOn;

        private TabFragDeviceInfoStartPairing fragDeviceInfoStartPairing;

        private TabFragBleScan fragBleScan;

        private TabFragBleFound fragBleFound;

        private TabFragWifiSelect fragWifiSelect;

        private TabFragWifiConfig fragWifiConfig;

        private TabFragScanning fragScanning;

        private TabFragTroubleshoot fragTroubleshoot;

        private TabFragNotFound fragNotFound;

        private TabFragRegisteredInfo fragRegisteredInfo;

        private TabFragRegisteredDeviceParams fragRegisteredDeviceParams;

        private TabFragRegisteredDevicePowerSelect fragRegisteredDevicePowerSelect;

        private TabFragRegisteredGroupParams fragRegisteredGroupParams;

        private TabFragRegisteredZoneSelect fragRegisteredZoneSelect;

        private TabFragRegisteredZoneParams fragRegisteredZoneParams;

        private TabFragBluetoothDisabled fragBluetoothDisabled;

        public DeviceAddBLEPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected TabFragDeviceAddBasePaged getFragForTabNr(int tabNr) {
            TabFragDeviceAddBasePaged fragment = null;
            // -1 yields no fragment. The default case covers the plug-in tab and any unknown
            // number.
            if (tabNr != -1) {
                switch (tabNr) {
                    case TAB_NR_DEVICE_INFO_TURN_ON:
                        fragment = getFragDeviceInfoTurnOn();
                        break;
                    case TAB_NR_DEVICE_INFO_START_PAIRING:
                        fragment = getFragDeviceInfoStartPairing();
                        break;
                    case TAB_NR_BLE_SCAN:
                        fragment = getFragBleScan();
                        break;
                    case TAB_NR_BLE_FOUND:
                        fragment = getFragBleFound();
                        break;
                    case TAB_NR_WIFI_SELECT:
                        fragment = getFragWifiSelect();
                        break;
                    case TAB_NR_WIFI_CONFIG:
                        fragment = getFragWifiConfig();
                        break;
                    case TAB_NR_REGISTERING:
                        fragment = getFragScanning();
                        break;
                    case TAB_NR_TROUBLESHOOT:
                        fragment = getFragTroubleshoot();
                        break;
                    case TAB_NR_NOT_FOUND:
                        fragment = getFragNotFound();
                        break;
                    case TAB_NR_REGISTERED_INFO:
                        fragment = getFragRegisteredInfo();
                        break;
                    case TAB_NR_REGISTERED_DEVICE_PARAMS:
                        fragment = getFragRegisteredDeviceParams();
                        break;
                    case TAB_NR_REGISTERED_SELECT_POWER:
                        fragment = getFragRegisteredDevicePowerSelect();
                        break;
                    case TAB_NR_REGISTERED_GROUP_PARAMS:
                        fragment = getFragRegisteredGroupParams();
                        break;
                    case TAB_NR_REGISTERED_SELECT_ZONE:
                        fragment = getFragRegisteredZoneSelect();
                        break;
                    case TAB_NR_REGISTERED_ZONE_PARAMS:
                        fragment = getFragRegisteredZoneParams();
                        break;
                    case TAB_NR_BLUETOOTH_DISABLED:
                        fragment = getFragBluetoothDisabled();
                        break;
                    default:
                        fragment = getFragDeviceInfoPlugin();
                        break;
                }
            }
            if (fragment != null) {
                // Every request sets the tab number on the returned page.
                fragment.setTabNr(tabNr);
            }
            return fragment;
        }

        public TabFragDeviceInfoPlugIn getFragDeviceInfoPlugin() {
            // Lazy creation keeps one instance per tab for the adapter's lifetime, so state given
            // to a tab before its view exists is kept.
            if (fragDeviceInfoPlugin == null) {
                fragDeviceInfoPlugin = new TabFragDeviceInfoPlugIn();
            }
            return fragDeviceInfoPlugin;
        }

        public TabFragDeviceInfoTurnOn getFragDeviceInfoTurnOn() {
            if (fragDeviceInfoTurnOn == null) {
                fragDeviceInfoTurnOn = new TabFragDeviceInfoTurnOn();
            }
            return fragDeviceInfoTurnOn;
        }

        public TabFragDeviceInfoStartPairing getFragDeviceInfoStartPairing() {
            if (fragDeviceInfoStartPairing == null) {
                fragDeviceInfoStartPairing = new TabFragDeviceInfoStartPairing();
            }
            return fragDeviceInfoStartPairing;
        }

        public TabFragBleScan getFragBleScan() {
            if (fragBleScan == null) {
                fragBleScan = new TabFragBleScan();
            }
            return fragBleScan;
        }

        public TabFragBleFound getFragBleFound() {
            if (fragBleFound == null) {
                fragBleFound = new TabFragBleFound();
            }
            return fragBleFound;
        }

        public TabFragWifiSelect getFragWifiSelect() {
            if (fragWifiSelect == null) {
                fragWifiSelect = new TabFragWifiSelect();
            }
            return fragWifiSelect;
        }

        public TabFragWifiConfig getFragWifiConfig() {
            if (fragWifiConfig == null) {
                fragWifiConfig = new TabFragWifiConfig();
            }
            return fragWifiConfig;
        }

        public TabFragScanning getFragScanning() {
            if (fragScanning == null) {
                fragScanning = new TabFragScanning();
            }
            return fragScanning;
        }

        public TabFragTroubleshoot getFragTroubleshoot() {
            if (fragTroubleshoot == null) {
                fragTroubleshoot = new TabFragTroubleshoot();
            }
            return fragTroubleshoot;
        }

        public TabFragNotFound getFragNotFound() {
            if (fragNotFound == null) {
                fragNotFound = new TabFragNotFound();
            }
            return fragNotFound;
        }

        public TabFragRegisteredInfo getFragRegisteredInfo() {
            if (fragRegisteredInfo == null) {
                fragRegisteredInfo = new TabFragRegisteredInfo();
            }
            return fragRegisteredInfo;
        }

        public TabFragRegisteredDeviceParams getFragRegisteredDeviceParams() {
            if (fragRegisteredDeviceParams == null) {
                fragRegisteredDeviceParams = new TabFragRegisteredDeviceParams();
            }
            return fragRegisteredDeviceParams;
        }

        public TabFragRegisteredDevicePowerSelect getFragRegisteredDevicePowerSelect() {
            if (fragRegisteredDevicePowerSelect == null) {
                fragRegisteredDevicePowerSelect = new TabFragRegisteredDevicePowerSelect();
            }
            return fragRegisteredDevicePowerSelect;
        }

        public TabFragRegisteredGroupParams getFragRegisteredGroupParams() {
            if (fragRegisteredGroupParams == null) {
                fragRegisteredGroupParams = new TabFragRegisteredGroupParams();
            }
            return fragRegisteredGroupParams;
        }

        public TabFragRegisteredZoneSelect getFragRegisteredZoneSelect() {
            if (fragRegisteredZoneSelect == null) {
                fragRegisteredZoneSelect = new TabFragRegisteredZoneSelect();
            }
            return fragRegisteredZoneSelect;
        }

        public TabFragRegisteredZoneParams getFragRegisteredZoneParams() {
            if (fragRegisteredZoneParams == null) {
                fragRegisteredZoneParams = new TabFragRegisteredZoneParams();
            }
            return fragRegisteredZoneParams;
        }

        public TabFragBluetoothDisabled getFragBluetoothDisabled() {
            if (fragBluetoothDisabled == null) {
                fragBluetoothDisabled = new TabFragBluetoothDisabled();
            }
            return fragBluetoothDisabled;
        }

    }

    /**
     * Scan-in-progress page that shows a type-specific title and trouble-button text and runs the
     * troubleshoot callback when the button is pressed.
     */
    public static class TabFragBleScan extends TabFragDeviceAddBasePaged {

        private Button buttonTrouble;
        private Runnable toTroubleshoot;

        // runtime state
        private DeviceType deviceType;

        // ui
        private TextView textTitle;
        private TextView textMessage;

        /**
         * Can be called before the view exists; refreshUI then does nothing, and onCreateView
         * applies the stored state.
         */
        public void setState(DeviceType deviceType, Runnable toTroubleshoot) {
            this.deviceType = deviceType;
            this.toTroubleshoot = toTroubleshoot;
            this.refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragmentSharedData sharedData = getSharedData();
            if (sharedData == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup top = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_ble_scan, container, false);
            textTitle = top.findViewById(R.id.text_title);
            textMessage = top.findViewById(R.id.text_message);
            buttonTrouble = top.findViewById(R.id.button_trouble);
            if (buttonTrouble != null) {
                buttonTrouble.setOnClickListener(v -> actionToTroubleshoot());
            }

            this.refreshUI();

            return top;
        }

        @Override
        public void onDestroyView() {
            // The views are dropped, so a later setState only stores state.
            textTitle = null;
            textMessage = null;
            buttonTrouble = null;
            super.onDestroyView();
        }

        private void refreshUI() {
            // Nothing is drawn until a type is set. PLUG_BLE and PLUG_BLE_HEATER share the plug
            // texts, FLOOR_HEATER_S3 has its own, and every other type gets the generic BLE texts.
            if (deviceType != null) {
                if (textTitle != null) {
                    Context ctx = textTitle.getContext();
                    String title;
                    switch (deviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                            title = ctx.getString(R.string.device_add_scanning_title_plug);
                            break;
                        case FLOOR_HEATER_S3:
                            title = ctx.getString(R.string.device_add_scanning_title_floor_heater);
                            break;
                        default:
                            title = ctx.getString(R.string.device_add_ble_scanning_title);
                            break;
                    }
                    this.textTitle.setText(title);
                }
                if (textMessage != null) {
                    Context ctx = textMessage.getContext();
                    String message = ctx.getString(R.string.device_add_ble_scanning_message);
                    this.textMessage.setText(message);
                }
                if (buttonTrouble != null) {
                    Context ctx = textMessage.getContext();
                    String buttonText;
                    switch (deviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                            buttonText = ctx.getString(R.string.device_add_scanning_trouble_button_plug);
                            break;
                        case FLOOR_HEATER_S3:
                            buttonText = ctx.getString(R.string.device_add_scanning_trouble_button_floor_heater);
                            break;
                        default:
                            buttonText = ctx.getString(R.string.device_add_ble_scanning_trouble_button);
                            break;
                    }
                    this.buttonTrouble.setText(buttonText);
                }
            }
        }

        protected void actionToTroubleshoot() {
            if (toTroubleshoot != null) {
                toTroubleshoot.run();
            }
        }
    }

    /**
     * Found page that shows type-specific texts, with an OK button that passes the stored SSID
     * list to the next-step callback as it was given.
     */
    public static class TabFragBleFound extends TabFragDeviceAddBasePaged {

        // ui
        private TextView textTitle;
        private TextView textMessage;
        private TextView textDeviceName;

        // state
        private DeviceType deviceType;
        private List<byte[]> ssids;

        private IRunnableWith<List<byte[]>> runnableNext;

        public void setState(DeviceType deviceType, List<byte[]> ssids,  IRunnableWith<List<byte[]>> runnableNext) {
            this.deviceType = deviceType;
            this.ssids = ssids;
            this.runnableNext = runnableNext;
            this.refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragmentSharedData sharedData = getSharedData();
            if (sharedData == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup top = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_ble_found, container, false);
            textTitle = top.findViewById(R.id.text_title);
            textMessage = top.findViewById(R.id.text_message);
            textDeviceName = top.findViewById(R.id.text_device_name);

            Button buttonOK = top.findViewById(R.id.button_ok);
            if (buttonOK != null) {
                buttonOK.setOnClickListener(v -> actionNext());
            }

            this.refreshUI();

            return top;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage = null;
            textDeviceName = null;
            super.onDestroyView();
        }

        private void refreshUI() {
            if (deviceType != null) {
                if (textTitle != null) {
                    // need context for localization
                    Context context = textTitle.getContext();
                    String text;
                    // The title groups all four plug types together, while the message below
                    // groups only the two non-secure plug types.
                    switch (deviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.device_add_scanning_found_title_plug);
                            break;
                        case FLOOR_HEATER_S3:
                            text = context.getString(R.string.device_add_scanning_found_title_floor_heater);
                            break;
                        default:
                            text = context.getString(R.string.device_add_scanning_found_title);
                            break;
                    }
                    textTitle.setText(text);
                }
                if (textMessage != null) {
                    Context context = textMessage.getContext();
                    String text;
                    switch (deviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                            text = context.getString(R.string.device_add_scanning_found_message_plug);
                            break;
                        case FLOOR_HEATER_S3:
                            text = context.getString(R.string.device_add_scanning_found_message_floor_heater);
                            break;
                        default:
                            text = context.getString(R.string.device_add_scanning_found_message);
                            break;
                    }
                    textMessage.setText(text);
                }
                if (textDeviceName != null) {
                    Context context = textDeviceName.getContext();
                    String text;
                    // Picks the device name text by family; any type not listed gets one of two
                    // Wi-Fi heater strings, chosen by a ProjectUIUtils check.
                    switch (deviceType) {
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            text = context.getString(R.string.add_plug_found);
                            break;
                        case HEATER_BLE:
                        case HEATER_BLE_SECURE:
                        case HEATER_GLAMOX_3001_BLE:
                        case HEATER_GLAMOX_3001_BLE_SECURE:
                            text = context.getString(R.string.add_heater_ble_found);
                            break;
                        case HEATER_VG11_BLE:
                        case HEATER_VG11_BLE_SECURE:
                            text = context.getString(R.string.add_vg11_ble_found);
                            break;
                        case HEATER_ECO:
                            text = context.getString(R.string.add_heater_eco_found);
                            break;
                        case FLOOR_HEATER_S3:
                            text = context.getString(R.string.add_floor_heater_found);
                            break;
                        default:
                            text = ProjectUIUtils.isGlamox() ? context.getString(R.string.add_heater_wifi_glamox) : context.getString(R.string.add_heater_wifi);
                            break;
                    }
                    textDeviceName.setText(text);
                }
            }
        }

        protected void actionNext() {
            if (runnableNext != null) {
                runnableNext.run(ssids);
            }
        }
    }

    /**
     * Network picker page: shows the device's SSIDs with duplicates removed, tracks one selection,
     * and passes it on when OK is pressed.
     */
    public static class TabFragWifiSelect extends TabFragDeviceAddBasePaged {

        private Pair<Pair<byte[], Integer>,String> selected;

        private List<Pair<Pair<byte[], Integer>,String>> ssids;

        private IRunnableWith<Pair<Pair<byte[], Integer>,String>> runnableNext;

        private RecyclerView recyclerView;

        private ContentAdapterSSIDS listAdapter;

        private IRunnableWith<Pair<Pair<byte[], Integer>,String>> afterSelected;

        private Button buttonOK;

        public void setState(List<byte[]> ssidBytes, IRunnableWith<Pair<Pair<byte[], Integer>,String>> runnableNext) {
            // Each kept entry pairs the raw bytes with their position in the device's list and the
            // ISO-8859-1 decoded name. For example, the list [A, B, A, C] gives (A,0), (B,1),
            // (C,3); the position kept is the one from the original list, which later reaches
            // TabFragWifiConfig.
            List<Pair<Pair<byte[], Integer>,String>> uniqueSsids = new ArrayList<>(ssidBytes != null ? ssidBytes.size() : 0);
            int i = 0;
            int ssidBytesSize = ssidBytes != null ? ssidBytes.size() : 0;
            // drops duplicate SSID names, keeping the first occurrence
            Set<String> seenNames = new LinkedHashSet<String>(ssidBytesSize);
            for (i = 0; i < ssidBytesSize; i++) {
                byte[] key = ssidBytes.get(i);
                String strKey = ByteConversionUtils.decodeISO88591(key);
                if (!seenNames.contains(strKey)) {
                    uniqueSsids.add(new Pair<Pair<byte[], Integer>,String>(new Pair<byte[], Integer>(key, i), strKey));
                    seenNames.add(strKey);
                }
            }
            ssids = uniqueSsids;
            // Any earlier selection is reset, so OK stays disabled until the user picks again.
            selected = null;
            this.runnableNext = runnableNext;
            afterSelected = pair -> {
                afterSelected(pair);
            };
            this.refreshUI(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragmentSharedData sharedData = getSharedData();
            if (sharedData == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }

            ViewGroup top = (ViewGroup) inflater.inflate(R.layout.frag_device_add_wifi_select, container, false);
            recyclerView = top.findViewById(R.id.recycler_view);
            if (recyclerView != null) {
                recyclerView.setNestedScrollingEnabled(false);
                Context ctx = container.getContext();
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ctx);
                recyclerView.setLayoutManager(linearLayoutManager);
                RecyclerView.ItemAnimator anim = recyclerView.getItemAnimator();
                // Change animations are turned off, so redrawing the selection does not
                // cross-fade.
                if (anim instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) anim).setSupportsChangeAnimations(false);
                }

                listAdapter = new ContentAdapterSSIDS();
                // The adapter is filled with the state that was stored before the view existed.
                listAdapter.setData(ssids, selected, afterSelected, ctx);

                recyclerView.setAdapter(listAdapter);
            }
            buttonOK = top.findViewById(R.id.button_ok);
            if (buttonOK != null) {
                buttonOK.setOnClickListener(v -> actionNext());
            }

            this.refreshUI(false);

            return top;
        }

        @Override
        public void onDestroyView() {
            recyclerView = null;
            listAdapter = null;
            buttonOK = null;
            super.onDestroyView();
        }

        /**
         * Data is pushed to the list only when it changed, while the OK button always follows
         * whether something is selected.
         */
        private void refreshUI(boolean ifHasDataChanges) {
            if (ifHasDataChanges) {
                // Before the view exists there is no context, so the list update is skipped.
                Context ctx = recyclerView != null ? recyclerView.getContext() : null;
                if (listAdapter != null && ctx != null) {
                    listAdapter.setData(ssids, selected, afterSelected, ctx);
                }
            }
            if (buttonOK != null) {
                buttonOK.setEnabled(selected != null);
            }
        }

        protected void afterSelected(Pair<Pair<byte[], Integer>,String> pair) {
            selected = pair;
            if (listAdapter != null) {
                listAdapter.setSelectedItem(pair);
            }
            this.refreshUI(false);
        }

        /**
         * Nothing happens without a selection, even though the button is also disabled in that
         * case.
         */
        protected void actionNext() {
            if (runnableNext != null) {
                if (selected != null) {
                    runnableNext.run(selected);
                }
            }
        }

    }

    /**
     * List adapter for the SSID rows: highlights the selected pair and reports clicks through
     * afterSelected.
     */
    static class ContentAdapterSSIDS extends RecyclerView.Adapter<ViewHolderSSID> {

        private List<Pair<Pair<byte[], Integer>,String>> items;

        private Pair<Pair<byte[], Integer>,String> selectedItem;

        protected IRunnableWith<Pair<Pair<byte[], Integer>,String>> afterSelected;

        private int selectedColor;

        private int nonSelectedColor;

        public void setData(List<Pair<Pair<byte[], Integer>,String>> items, Pair<Pair<byte[], Integer>,String> selectedItem,
            IRunnableWith<Pair<Pair<byte[], Integer>,String>> afterSelected, Context context) {
            this.items = items;
            this.selectedItem = selectedItem;
            this.afterSelected = afterSelected;
            // The colors are resolved from the context on each call, and then the whole list is
            // redrawn.
            selectedColor = ContextCompat.getColor(context, R.color.selected_bg);
            nonSelectedColor = ContextCompat.getColor(context, R.color.transparent);
            this.notifyDataSetChanged();
        }

        public void setSelectedItem(Pair<Pair<byte[], Integer>,String> newSelectedItem) {
            this.selectedItem = newSelectedItem;
            // The whole list is redrawn, so both the old and the new row change their highlight.
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Real rows use view type 0; positions out of range report -1.
            Pair<Pair<byte[], Integer>,String> item = getItemByPosition(position);
            if (item != null) {
                return 0;
            }
            return -1;
        }

        @Override
        public ViewHolderSSID onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 0: {
                    View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ssid, parent, false);
                    holder = new ViewHolderSSID(item);
                    break;
                }
            }
            return (ViewHolderSSID)holder;
        }

        @Override
        public void onBindViewHolder(ViewHolderSSID holder, int position) {
            switch (holder.getItemViewType()) {
                case 0: {
                    final Pair<Pair<byte[], Integer>,String> item = getItemByPosition(position);
                    // Selection uses Pair.equals. The selected pair is one of the listed objects
                    // and byte arrays compare by identity, so a row matches only its own pair.
                    boolean isSelectedItem = item != null && item.equals(selectedItem);
                    if (holder.viewLayout != null) {
                        holder.viewLayout.setBackgroundColor(isSelectedItem ? selectedColor : nonSelectedColor);
                        // A click reports the row's pair back; the fragment then stores it and
                        // calls setSelectedItem.
                        holder.viewLayout.setOnClickListener(v -> {
                            if (afterSelected != null) {
                                afterSelected.run(item);
                            }
                        });
                    }
                    if (holder.textName != null) {
                        holder.textName.setText(item.second);
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Positions out of range give null instead of throwing.
         */
        protected Pair<Pair<byte[], Integer>,String> getItemByPosition(int position) {
            if (position >= 0 && position < getItemCount()) {
                return items.get(position);
            }
            return null;
        }

    }

    /**
     * Caches the row layout and the name text; either is null when the layout lacks its id, and
     * binding checks both.
     */
    static class ViewHolderSSID extends RecyclerView.ViewHolder {

        View viewLayout;

        TextView textName;

        public ViewHolderSSID(View view) {
            super(view);
            this.viewLayout = view.findViewById(R.id.layout_ssid);
            this.textName = view.findViewById(R.id.text_name);
        }

    }

}
