/*
 * Runs the quick-join path for adding a device as a wizard of tab fragments in a pager that only
 * changes through code, never by swipe. Each step's tab gets its state and "next" callbacks from
 * an updateTabFrag method, and those callbacks call the action methods here to move to the next
 * tab. The first time the fragment becomes visible it asks the cloud for login data for the future
 * device. The user then sets up Wi-Fi, resets the device and joins its hotspot, and network-change
 * callbacks connect to the device, write the quick-join parameters, restore the original network
 * and poll for the added device. The queued network actions and the flag fields are shared between
 * these callbacks, and resetRegisterSteps sends each outcome to the right tab.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.RegistrationType;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smarthome.heater.activity.MainActivity;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.AdaxTranslationUtils;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.MutableInt;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.utils.NotificationUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.CustomViewPager;

import java.util.List;
import java.util.UUID;

public class FragDeviceAddManualQuick extends FragDeviceAddBase {
    private static final String LOG_TAG = "FragDeviceAddManualQuick";
    // Tabs are:
    // 0: device info plug in
    // 1: device info turn on
    // 2: wifi config
    // 3: wifi info
    // 4: device info reset
    // 5: hotspot info
    // 6: scanning
    // 7: troubleshoot
    // 8: not found
    // 9: registered info
    // 10: registered params
    // 11: registered device power select
    // 12: registered group params
    // 13: registered zone select
    // 14: registered zone name new
    // 15: sigfox register
    // 16: device start pairing
    private static final int TAB_NR_DEVICE_INFO_PLUG_IN = 0;
    private static final int TAB_NR_DEVICE_INFO_TURN_ON = 1;
    private static final int TAB_NR_WIFI_CONFIG = 2;
    private static final int TAB_NR_WIFI_INFO = 3;
    private static final int TAB_NR_DEVICE_INFO_RESET = 4;
    private static final int TAB_NR_HOTSPOT_INFO = 5;
    /**
     * Constant for the step listed as "scanning" above; it shows TabFragScanning while the device
     * is being connected and polled.
     */
    private static final int TAB_NR_REGISTERING = 6;
    private static final int TAB_NR_TROUBLESHOOT = 7;
    private static final int TAB_NR_NOT_FOUND = 8;
    private static final int TAB_NR_REGISTERED_INFO = 9;
    private static final int TAB_NR_REGISTERED_DEVICE_PARAMS = 10;
    private static final int TAB_NR_REGISTERED_SELECT_POWER = 11;
    private static final int TAB_NR_REGISTERED_GROUP_PARAMS = 12;
    private static final int TAB_NR_REGISTERED_SELECT_ZONE = 13;
    private static final int TAB_NR_REGISTERED_ZONE_PARAMS = 14;
    private static final int TAB_NR_SIGFOX_REGISTER = 15;
    private static final int TAB_NR_DEVICE_START_PAIRING = 16;
    /**
     * Created in onCreateView and set to null in onDestroyView, so every tab lookup must expect
     * null while no view exists.
     */
    private DeviceAddManualQuickPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    private CustomPageTransformer pageTransformer;
    /**
     * Set when the user is sent to the system Wi-Fi settings to join the device hotspot.
     * onBecameVisible consumes it, and while it is set onBecameInvisible does not restore the
     * original network, so leaving the app for settings does not undo the join.
     */
    private boolean isPendingSendingUserToWifiSettings;
    /**
     * True after clearAllState, so the next onBecameVisible issues the cloud add request;
     * retryCloudAddWithToken sets it again when the fragment is hidden.
     */
    private boolean isPreAddDeviceOnVisible;
    /**
     * Becomes true once tryConnectToDeviceInItsNetwork has run, and is passed to the scanning tab
     * as progress.
     */
    private boolean hadConnectedToDeviceNetwork;
    /**
     * Remembers that resetRegisterSteps reported a silent firmware upgrade; it is passed to the
     * hotspot info tab as isSureSSID and cleared when a new connection to the device network
     * starts.
     */
    private boolean isPreemptiveSilentUpgraded;
    /**
     * Login data returned by the cloud add request; afterConfirmedCorrectWifiDeviceBlink refuses
     * to write quick-join parameters while it is null.
     */
    private HeaterLoginData futureDeviceLoginData;
    /**
     * Non-null once quick-join parameters were written to the device; the scanning tab shows this
     * as "already submitted device params".
     */
    private Long setWifiParamsInternalId;
    /**
     * Set by afterGroupNamed; decides whether back from the zone tabs returns to group naming or
     * to power selection.
     */
    private boolean isGroupNamed;
    /**
     * afterNetworkStateChanged checks this first: when the phone reaches this BSSID it starts
     * polling for the added device.
     */
    private String queuedPollDeviceOnBSSId; // are mutually exclusive
    /**
     * Consumed by afterNetworkStateChanged when the phone joins any SSID starting with this
     * prefix; any other SSID ends the process as a failure.
     */
    private String queuedConnectToLocalDeviceOnSSIdPrefix; // are mutually exclusive
    /**
     * The two "Once" flags choose the start tab in onCreateView and are cleared there, so a
     * recreated view shows the full instructions.
     */
    private boolean isSkipInitialInstructionsOnce;
    private boolean isSkipResetInstructionsOnce;
    /**
     * Copies of the skip flags for retries, read in resetRegisterSteps; the reset copy is cleared
     * after the first retry.
     */
    private boolean isRetrySkipInitialInstructions;
    private boolean isRetrySkipResetInstructions;
    /**
     * On every network-state broadcast, posts a notification when the phone is on a network whose
     * SSID starts with the prefix expected for the wanted device type, so a user who is in system
     * settings can tap back into the app.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceType wantedDeviceType = getWantedDeviceType();
            String expectedSSIDPrefix = getExpectedSSIDPrefix(wantedDeviceType);
            // getContext returns null while the fragment is detached; in that case no notification
            // is shown.
            Context ctx = getContext();
            if (ctx != null) {
                String ssid = NetworkUtils.getWifiSSId(ctx, true);
                if (ssid.startsWith(expectedSSIDPrefix)) {
                    Intent it = new Intent(context, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands
                    // it the intent instead of stacking a new instance.
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    NotificationUtils.showNotification(context.getString(R.string.you_have_connected),
                            context.getString(R.string.touch_here_to_return), it, getContext());
                }
            }
        }
    };
    /**
     * Posted 5000 ms after returning from Wi-Fi settings when the phone is not on the device
     * network yet; cancelled by tryConnectToDeviceInItsNetwork, onBecameInvisible and
     * resetRegisterSteps.
     */
    private Runnable deviceNetworkConnectTimeoutRunnable = () -> afterConnectToDeviceNetworkConnectTimeout();

    /**
     * Entry point before showing the flow. The Wi-Fi network info is kept only when the initial
     * instructions are skipped; otherwise it stays null until the Wi-Fi config tab supplies one
     * through actionToDeviceInfoReset. Both skip flags pick the start tab once; a plain-failure
     * retry keeps using them, the reset skip for the first retry only.
     */
    public void setState(UserGroupWrapper group, List<ZoneWrapper> groupZones,
                         ZoneWrapper selectedZone, List<DeviceWrapper> groupDevices,
                         DeviceType wantedDeviceType,
                         NetworkInfo wifiNetworkInfo, MutableInt retryCounter,
                         boolean isSkipInitialInstructionsOnce, boolean isSkipResetInstructionsOnce) {
        // Resets everything from an earlier flow before the new inputs are stored, which also
        // makes the next onBecameVisible start a fresh cloud add request.
        clearAllState();
        super.setState(group, groupZones, selectedZone, groupDevices, wantedDeviceType, retryCounter);
        this.isSkipInitialInstructionsOnce = isSkipInitialInstructionsOnce;
        this.isSkipResetInstructionsOnce = isSkipResetInstructionsOnce;
        this.isRetrySkipInitialInstructions = isSkipInitialInstructionsOnce;
        this.isRetrySkipResetInstructions = isSkipResetInstructionsOnce;
        // Example: with isSkipInitialInstructionsOnce false, any network info passed in is
        // dropped, and tryRestoreOriginalNetwork has nothing to restore until
        // actionToDeviceInfoReset stores one.
        setWifiNetworkInfo(isSkipInitialInstructionsOnce ? wifiNetworkInfo : null);
    }

    @Override
    public void clearAllState() {
        super.clearAllState();
        isPendingSendingUserToWifiSettings = false;
        // True here so the cloud add request is sent again the next time the fragment becomes
        // visible.
        isPreAddDeviceOnVisible = true;
        hadConnectedToDeviceNetwork = false;
        isPreemptiveSilentUpgraded = false;
        futureDeviceLoginData = null;
        setWifiParamsInternalId = null;
        isGroupNamed = false;
        queuedPollDeviceOnBSSId = null;
        queuedConnectToLocalDeviceOnSSIdPrefix = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data only an empty layout is returned and no receiver is registered;
        // onDestroyView tells the two cases apart by viewPager being null.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_device_add, container, false);
        setProgressContentView(rootView);
        pagerAdapter = new DeviceAddManualQuickPagerAdapter(getChildFragmentManager());
        pageTransformer = new CustomPageTransformer();
        viewPager = rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(false, pageTransformer);
        viewPager.setAllowTouch(false); // disallow swipes, only handle through buttons
        trySetCustomScroller(viewPager);

        // decide the starting tab
        Context context = container.getContext();
        // The current SSID and BSSID tell whether the phone is already on a device hotspot, and
        // that decides whether the instruction tabs can be skipped.
        String ssId = NetworkUtils.getWifiSSId(context, true);
        String bssId = NetworkUtils.getWifiBSSId(context);
        boolean isKnownDeviceWifi = getCompatibleSSIDPrefix(ssId, bssId) != null;

        // The order matters: pending returns from zone or power selection come first, then an
        // already added device, then a running process. Only after these are the skip flags used.
        // Example: after coming back from the zone picker, the zone select tab opens even though
        // getAddedDevice is non-null.
        if (isSendingToSelectZone()) {
            setSendingToSelectZone(false);
            updateTabFragRegisteredSelectZoneState();
            setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
        } else if (isSendingToSelectPower()) {
            setSendingToSelectPower(false);
            updateTabFragRegisteredDevicePowerSelectState();
            setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
        } else if (getAddedDevice() != null) { // check if added before generic processing
            updateTabFragRegisteredInfoState();
            setVisibleTab(TAB_NR_REGISTERED_INFO);
        } else if (isInProcess()) { // after that check if generic processing
            updateTabFragRegisteringState();
            setVisibleTab(TAB_NR_REGISTERING);
        } else if (isKnownDeviceWifi || isSkipResetInstructionsOnce) {
            actionToHotpotInfoOrScan();
        } else if (isSkipInitialInstructionsOnce) {
            updateTabFragDeviceInfoResetState();
            setVisibleTab(TAB_NR_DEVICE_INFO_RESET);
        } else {
            updateTabFragDeviceInfoPlugInState();
            setVisibleTab(TAB_NR_DEVICE_INFO_PLUG_IN);
        }

        // The skip requests apply to this first view only; resetRegisterSteps uses the retry
        // copies instead.
        isSkipInitialInstructionsOnce = false;
        isSkipResetInstructionsOnce = false;

        // monitor wifi state
        final IntentFilter theFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered only on the full-view path; onDestroyView unregisters it under the same
        // condition.
        getActivity().registerReceiver(this.wifiStateReceiver, theFilter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // the receiver is only registered when the full view was created
        boolean isReceiverRegistered = viewPager != null;
        // After these are cleared, getCurrentTabNr returns -1, so tab checks such as getTitle and
        // isShowCancel fall back to their defaults.
        viewPager = null;
        pagerAdapter = null;
        pageTransformer = null;
        super.onDestroyView();
        if (isReceiverRegistered) {
            getActivity().unregisterReceiver(this.wifiStateReceiver);
        }
    }

    @Override
    public String getTitle(Context context) {
        // The hotspot info tab gets the "join network" title; every other tab, and the no-view
        // case, uses the add-device title.
        int currentTabNr = getCurrentTabNr();
        if (currentTabNr == TAB_NR_HOTSPOT_INFO) {
            return context.getString(R.string.join_network);
        }
        return context.getString(R.string.title_add_device);
    }

    @Override
    public boolean isPreventBackPress() {
        int currentTabNr = getCurrentTabNr();
        // Back is always blocked on the registered info tab. On troubleshoot it is blocked only
        // when that tab reports a failure; every other tab allows it.
        if (currentTabNr == TAB_NR_REGISTERED_INFO) {
            return true;
        }
        if (currentTabNr == TAB_NR_TROUBLESHOOT) {
            TabFragTroubleshoot fragTroubleshoot = pagerAdapter != null ? pagerAdapter.getFragTroubleshoot() : null;
            if (fragTroubleshoot != null && fragTroubleshoot.isFailed()) {
                return true; // no back press after a failed troubleshoot
            }
        }
        return false;
    }


    // show/hide controls
    @Override
    public boolean isShowCancel() {
        // Accumulates whether the current tab is one of the post-registration steps; those, and
        // registered info, count as the last step, where cancel is hidden.
        boolean isShow = false;

        int currentTabNr = getCurrentTabNr();

        isShow = isShow || currentTabNr == TAB_NR_REGISTERED_DEVICE_PARAMS;
        isShow = isShow || currentTabNr == TAB_NR_REGISTERED_SELECT_POWER;
        isShow = isShow || currentTabNr == TAB_NR_REGISTERED_SELECT_ZONE;
        isShow = isShow || currentTabNr == TAB_NR_REGISTERED_GROUP_PARAMS;
        isShow = isShow || currentTabNr == TAB_NR_REGISTERED_ZONE_PARAMS;

        boolean isOnLaststep = isShow || currentTabNr == TAB_NR_REGISTERED_INFO;

        // Example: on the hotspot info tab (5) it is not the last step and isShowX is false, so
        // cancel is shown; on wifi info (3) the X replaces it.
        return !isOnLaststep && !isShowX();
    }

    @Override
    public boolean isShowX() {
        // The X is shown on the same two tabs that setVisibleTab fades into and out of.
        int currentTabNr = getCurrentTabNr();
        return currentTabNr == TAB_NR_TROUBLESHOOT || currentTabNr == TAB_NR_WIFI_INFO;
    }

    @Override
    public boolean isAllowMinorProgress() {
        // Minor progress is suppressed on the scanning and troubleshoot tabs, which have their own
        // progress display.
        int currentTabNr = getCurrentTabNr();
        return currentTabNr != TAB_NR_REGISTERING && currentTabNr != TAB_NR_TROUBLESHOOT;
    }

    @Override
    public boolean handleSpecialBack(boolean byBackKey, boolean fromToolbar) {
        // process hardware back button or x button here
        if (byBackKey || fromToolbar) {
            // Maps each tab to the one before it and returns true to consume the back. Tabs not
            // listed here (plug-in, not found, registered info, sigfox register, start pairing)
            // return false and leave back to the caller.
            int currentTabNr = getCurrentTabNr();
            if (currentTabNr == TAB_NR_DEVICE_INFO_TURN_ON) {
                updateTabFragDeviceInfoPlugInState();
                setVisibleTab(TAB_NR_DEVICE_INFO_PLUG_IN);
                return true;
            }
            if (currentTabNr == TAB_NR_WIFI_CONFIG) {
                setVisibleTab(TAB_NR_DEVICE_INFO_TURN_ON);
                return true;
            }
            if (currentTabNr == TAB_NR_WIFI_INFO) {
                updateTabFragWifiConfigState();
                setVisibleTab(TAB_NR_WIFI_CONFIG);
                return true;
            }
            if (currentTabNr == TAB_NR_DEVICE_INFO_RESET) {
                setVisibleTab(TAB_NR_WIFI_CONFIG);
                return true;
            }
            if (currentTabNr == TAB_NR_HOTSPOT_INFO) {
                updateTabFragDeviceInfoResetState();
                setVisibleTab(TAB_NR_DEVICE_INFO_RESET);
                return true;
            }
            // Troubleshoot goes back to scanning with fresh state, because the troubleshoot tab's
            // own back button calls this method as a back key press.
            if (currentTabNr == TAB_NR_TROUBLESHOOT) {
                updateTabFragRegisteringState();
                setVisibleTab(TAB_NR_REGISTERING);
                return true;
            }
            // While scanning, back is consumed and nothing moves, so the running connection is not
            // left halfway.
            if (currentTabNr == TAB_NR_REGISTERING) {
                return true;
            }
            if (currentTabNr == TAB_NR_REGISTERED_DEVICE_PARAMS) {
                updateTabFragRegisteredInfoState();
                setVisibleTab(TAB_NR_REGISTERED_INFO);
                return true;
            }
            if (currentTabNr == TAB_NR_REGISTERED_SELECT_POWER) {
                updateTabFragRegisteredDeviceParamsState();
                setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
                return true;
            }
            if (currentTabNr == TAB_NR_REGISTERED_GROUP_PARAMS) {
                updateTabFragRegisteredDevicePowerSelectState();
                setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
                return true;
            }
            // The zone steps go back to group naming only if afterGroupNamed ran in this attempt;
            // otherwise they go back to power selection, which came before.
            if (currentTabNr == TAB_NR_REGISTERED_SELECT_ZONE) {
                if (isGroupNamed) {
                    updateTabFragRegisteredGroupParams();
                    setVisibleTab(TAB_NR_REGISTERED_GROUP_PARAMS);
                } else {
                    updateTabFragRegisteredDevicePowerSelectState();
                    setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
                }
                return true;
            }
            if (currentTabNr == TAB_NR_REGISTERED_ZONE_PARAMS) {
                if (isGroupNamed) {
                    updateTabFragRegisteredGroupParams();
                    setVisibleTab(TAB_NR_REGISTERED_GROUP_PARAMS);
                } else {
                    updateTabFragRegisteredDevicePowerSelectState();
                    setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();
        if (getSharedData() == null) {
            return;
        }
        // Coming back from Wi-Fi settings: if the phone is not on the device's BSSID yet, the
        // connect timeout is re-armed for 5000 ms. The early return skips the cloud add on this
        // visibility.
        if (isPendingSendingUserToWifiSettings) {
            String bssId = NetworkUtils.getWifiBSSId(getContext());
            if (!isPendingWifiHttpDeviceBss(bssId)) {
                getSharedData().getUiHandler().removeCallbacks(deviceNetworkConnectTimeoutRunnable);
                getSharedData().getUiHandler().postDelayed(deviceNetworkConnectTimeoutRunnable, 5000);
            }
            isPendingSendingUserToWifiSettings = false;
            return;
        }
        // The first visibility after clearAllState, or after a deferred retry, sends the cloud add
        // request with getNewPassword(true).
        if (isPreAddDeviceOnVisible) {
            isPreAddDeviceOnVisible = false;
            requestDeviceAddWithToken(getNewPassword(true));
        }
    }

    @Override
    protected void onBecameInvisible() {
        if (getSharedData() == null) {
            return;
        }
        // A pending connect timeout must not fire while the fragment is hidden.
        getSharedData().getUiHandler().removeCallbacks(deviceNetworkConnectTimeoutRunnable);
        // While the user is in system settings joining the hotspot, the network is left alone; any
        // other hide puts the phone back on the saved home network.
        if (!isPendingSendingUserToWifiSettings) {
            tryRestoreOriginalNetwork();
        }
        super.onBecameInvisible();
    }

    @Override
    public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean isResetTab = getCurrentTabNr() == TAB_NR_DEVICE_INFO_RESET;
        // The cancel menu is built when no major job runs, and always on the reset tab; whether
        // the cancel item is visible still follows isShowCancel.
        if (!isWithMajorJobs() || isResetTab) {
            inflater.inflate(R.menu.cancellable_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_option_cancel);
            if (menuItem != null) {
                menuItem.setVisible(isShowCancel());
            }
        }
        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(MenuItem item) {
        // Base handling runs first for every item; only the cancel item is then handled here, and
        // it always reports true.
        boolean isHandled = super.onOptionsItemSelected(item);
        if (item.getItemId() != R.id.menu_option_cancel) {
            return isHandled;
        }
        actionCancel();
        return true;
    }

    @Override
    public void afterNetworkStateChanged(String ssId, String bssId) {
        super.afterNetworkStateChanged(ssId, bssId);

        // Null BSSIDs and the CORRUPT_BSSID marker are ignored, so transient states neither
        // trigger nor fail a queued action.
        if (bssId != null && !bssId.equals(CORRUPT_BSSID)) {
            // Leaving the device's own network drops the pending HTTP device connection.
            boolean isConnectedToHttpDevice = isPendingWifiHttpDeviceBss(bssId);
            if (!isConnectedToHttpDevice) {
                tryDisconnectPendingWifiHttpDevice();
            }

            if (queuedPollDeviceOnBSSId != null) {
                // On the expected BSSID the queue is cleared before polling, so a later network
                // change cannot start a second poll. A different BSSID ends the process only if
                // the phone is not on the device network; if it is, the code keeps waiting.
                if (queuedPollDeviceOnBSSId.equals(bssId)) {
                    Log.i(LOG_TAG, " afterNetworkStateChanged: starting polling queued on " + bssId);
                    setQueuedActionsForNetworks(null, null);
                    userSetPassword(getNewPassword(false));
                    requestGetAddedDevice();
                } else if (!isConnectedToHttpDevice) { // can't start wifi process
                    showErrorMessage(R.string.toast_wifi_connect_to_specific_failed);
                    afterProcessFailure();
                }
            } else if (queuedConnectToLocalDeviceOnSSIdPrefix != null) {
                if (ssId.startsWith(queuedConnectToLocalDeviceOnSSIdPrefix)) {
                    Log.i(LOG_TAG, " afterNetworkStateChanged: starting connect to device on network " + ssId);
                    setQueuedActionsForNetworks(null, null);
                    tryConnectToDeviceInItsNetwork(ssId, bssId);
                } else { // can't start wifi process
                    showErrorMessage(R.string.toast_wifi_connect_to_specific_failed);
                    afterProcessFailure();
                }
            }
        }

        // some specific tab processing
        int currentTabNr = getCurrentTabNr();
        // Tab-specific updates; pagerAdapter is used here only after getCurrentTabNr has found a
        // real tab, which needs a non-null adapter.
        if (currentTabNr == TAB_NR_WIFI_CONFIG) {
            TabFragWifiConfig fragWifiConfig = pagerAdapter.getFragWifiConfig();
            if (fragWifiConfig != null) {
                fragWifiConfig.connectionChanged(getContext());
            }
        } else if (currentTabNr == TAB_NR_HOTSPOT_INFO) {
            TabFragHotspotInfo fragHotspotInfo = pagerAdapter.getFragHotspotInfo();
            if (fragHotspotInfo != null) {
                fragHotspotInfo.connectionChanged();
            }
        } else if (currentTabNr == TAB_NR_REGISTERING) {
            TabFragScanning fragScanning = pagerAdapter.getFragScanning();
            if (fragScanning != null) {
                fragScanning.connectionChanged();
            }
        }
    }

    @Override
    protected RegistrationType getRegistrationType() {
        return RegistrationType.MANUAL_QUICK;
    }

    @Override
    protected boolean checkForSupportedProcedure(PotentialWifiDevice httpPotentialWifiDevice, DeviceDescriptor deviceDescriptor) {
        // Returns true when the firmware supports the quick-join command. Otherwise it either
        // starts a silent direct-HTTP upgrade and returns false without an error, or shows a
        // "firmware too old" error, fails the process and returns false.
        String firmwareVersion = deviceDescriptor != null && deviceDescriptor.getVersion() != null ? deviceDescriptor.getVersion().getFirmware() : null;
        DeviceType deviceType = AdaxDeviceUtils.getDeviceType(deviceDescriptor);
        String hardwareVersion = deviceDescriptor != null && deviceDescriptor.getVersion() != null ? deviceDescriptor.getVersion().getHardware() : null;
        // Firmware version and device type alone decide support; the hardware version is only used
        // below to choose local firmware.
        if (AdaxDeviceUtils.isFirmwareWithQuickJoinCommand(firmwareVersion, deviceType)) {
            return true;
        }
        Log.e(LOG_TAG, "read hardware info firmware too old");
        // else check for possible direct firmware upgrade
        String deviceName = httpPotentialWifiDevice != null ? httpPotentialWifiDevice.getName() : null;
        String deviceIp = httpPotentialWifiDevice != null ? httpPotentialWifiDevice.getIpAddress() : null;
        String deviceBssId = httpPotentialWifiDevice != null ? httpPotentialWifiDevice.getBssId() : null;
        String deviceAppPassword = getDevicePassword();
        // The upgrade needs the descriptor plus the name, IP, BSSID and app password of the
        // reachable device; if any of these is null, the code logs and falls through to the error.
        if (deviceDescriptor == null || deviceName == null || deviceIp == null || deviceBssId == null || deviceAppPassword == null) {
            Log.e(LOG_TAG, "checkForSupportedProcedure: unexpected state");
        } else {
            // A device wrapper is built from the live connection so the upgrade can target it
            // before the device is registered.
            if (AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade(firmwareVersion, deviceType)) {
                DeviceWrapper device = EntityWrapperUtils.createOnlineOldFirmwareDevice(deviceName, deviceIp, deviceBssId, deviceAppPassword, deviceDescriptor);
                // got the device, now try to get firmware needed
                AdaxDeviceUtils.FirmwaresAB firmwaresAB = AdaxDeviceUtils.getBestABFirmwares(
                        getSharedData().getDataManager().getLocalFirmwares(deviceType, hardwareVersion), deviceDescriptor);
                // An upgrade is started only if a local firmware exists for this type and hardware
                // and is newer than the device's current firmware.
                if (firmwaresAB != null && firmwaresAB.first() != null
                        && AdaxDeviceUtils.isFirmwareNewer(firmwaresAB.first().getVersion(), deviceDescriptor.getVersion() != null ? deviceDescriptor.getVersion().getFirmware() : null)) {
                    // Returning false stops the quick join; resetRegisterSteps later sees the
                    // upgrade flag and restarts from actionToHotpotInfoOrScan.
                    doFirmwareUpgradePreemptiveSilentDirectHttp(device, deviceDescriptor, firmwaresAB);
                    return false;
                } else {
                    Log.e(LOG_TAG, "checkForSupportedProcedure: missing newer firmware");
                }
            } else {
                Log.w(LOG_TAG, "checkForSupportedProcedure: direct firmware upgrade is not supported");
            }
        }
        // can't do anything with current firmware and no support for forward direct update
        showErrorMessage(R.string.toast_could_not_join_wifi_firmware_too_old);
        // Ends the attempt; shared by the no-upgrade-possible branches.
        afterProcessFailure();
        return false;
    }

    @Override
    protected void afterConfirmedCorrectWifiDeviceBlink(boolean isConfirmed) { // can try joining quick join wifi
        // SSID, cloud login data and app password are needed to write quick-join parameters; the
        // Wi-Fi password is not checked and may be null.
        NetworkInfo networkInfo = getWifiNetworkInfo();
        String ssId = networkInfo != null ? networkInfo.getSsidStr() : null;
        String password = networkInfo != null ? networkInfo.getPassword() : null;
        HeaterLoginData deviceLoginData = futureDeviceLoginData;
        String deviceAppPassword = getNewPassword(false);
        // Missing inputs are handled like a rejected blink, so the device is told to stop blinking
        // through the unconfirmed branch.
        if (deviceLoginData == null || deviceAppPassword == null || ssId == null) {
            Log.e(LOG_TAG, "afterConfirmedCorrectWifiDeviceBlink: unexpected state, missing objects");
            isConfirmed = false;
        }

        if (isConfirmed) {
            // Blinking stops first, then the home-network parameters and login data are sent to
            // the device.
            wifiHttpDeviceStopBlink(false);
            wifiHttpDeviceSetQuickJoinParams(ssId, password, deviceLoginData, deviceAppPassword);
        } else {
            wifiHttpDeviceStopBlink(true);
        }
    }

    @Override
    protected void afterWroteQuickJoin(String bssId, Long internalId) {
        // The poll is queued before tryRestoreOriginalNetwork below, so the network change caused
        // by the restore already finds it and starts polling when the BSSID matches.
        setQueuedActionsForNetworks(bssId, null);
        Log.i(LOG_TAG, "afterDeviceSetWifiOrQuickJoinParams: queued network scan on " + bssId);

        this.setWifiParamsInternalId = internalId;
        updateTabFragRegisteringStateLite(false);
        // The phone leaves the device hotspot so that it can reach the cloud while the device
        // joins the home network.
        tryRestoreOriginalNetwork();
    }

    /**
     * isSuccess is not read: both outcomes mark the group as named and go on to zone naming or
     * zone selection.
     */
    @Override
    protected void afterGroupNamed(boolean isSuccess) {
        // go to zone naming or else to zone selection
        isGroupNamed = true;
        if (isNamingZone()) {
            updateTabFragRegisteredZoneParams();
            setVisibleTab(TAB_NR_REGISTERED_ZONE_PARAMS);
        } else {
            updateTabFragRegisteredSelectZoneState();
            setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
        }
    }

    @Override
    protected void afterSelectedDevicePower(Integer power) {
        // A chosen power is shown on the power tab; null ends the flow through
        // afterDeviceAddComplete(false).
        if (power != null) {
            TabFragRegisteredDevicePowerSelect fragRegisteredDevicePowerSelect = pagerAdapter != null ? pagerAdapter.getFragRegisteredDevicePowerSelect() : null;
            if (fragRegisteredDevicePowerSelect != null) {
                fragRegisteredDevicePowerSelect.setSelectedPower(power);
            }
            setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
        } else {
            afterDeviceAddComplete(false);
        }
    }

    @Override
    protected void afterDeviceNamed(boolean isSuccess) {
        // A named device goes on through the same routing as the power tab's "next" button.
        if (isSuccess) {
            actionSetDevicePowerNext();
        } else {
            afterDeviceAddComplete(false);
        }
    }

    @Override
    protected void afterSelectedZone(ZoneWrapper zone) {
        // Only a non-null zone updates the selection; either way the zone select tab is shown
        // again.
        if (zone != null) {
            super.afterSelectedZone(zone);
            TabFragRegisteredZoneSelect fragRegisteredZoneSelect = pagerAdapter != null ? pagerAdapter.getFragRegisteredZoneSelect() : null;
            if (fragRegisteredZoneSelect != null) {
                fragRegisteredZoneSelect.setSelectedZone(getSelectedZone());
            }
        }
        setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
    }

    @Override
    protected void clearIntermediateState() {
        super.clearIntermediateState();
        setWifiParamsInternalId = null;
        isGroupNamed = false;
    }

    /**
     * Sends the outcome of an attempt to the right tab after undoing transient state: pending
     * flags, queued network actions and the connect timeout are cleared and the home network is
     * restored. The order of checks is added device, silent upgrade, plain failure, device not
     * found.
     */
    @Override
    protected void resetRegisterSteps(boolean isDeviceAdded, boolean isPreemptiveSilentUpgraded,
                                      boolean isHotspotDeviceNotFound, boolean isQuickJoinDeviceNotFound) {
        super.resetRegisterSteps(isDeviceAdded, isPreemptiveSilentUpgraded,
                isHotspotDeviceNotFound, isQuickJoinDeviceNotFound);
        isPendingSendingUserToWifiSettings = false;
        hadConnectedToDeviceNetwork = false;

        this.isPreemptiveSilentUpgraded = isPreemptiveSilentUpgraded;
        setWifiParamsInternalId = null;
        // No queued action may survive into the next attempt, or a later network change could poll
        // or fail a finished attempt.
        setQueuedActionsForNetworks(null, null);

        if (getSharedData() != null) {
            getSharedData().getUiHandler().removeCallbacks(deviceNetworkConnectTimeoutRunnable);
        }
        tryRestoreOriginalNetwork();
        if (isDeviceAdded) { // all done
            updateTabFragRegisteringStateLite(true);
            updateTabFragRegisteredInfoState();
            setVisibleTab(TAB_NR_REGISTERED_INFO);
        } else if (isPreemptiveSilentUpgraded) { // continue with the upgraded firmware
            actionToHotpotInfoOrScan();
        } else if (!isHotspotDeviceNotFound && !isQuickJoinDeviceNotFound) { // count the retry and show the instructions again
            // Plain failures count against retryCounter, and that value is sent with the next
            // cloud add request.
            if (retryCounter != null) {
                retryCounter.value++;
            }
            // Example: a flow started with both skip flags set goes straight to hotspot/scan on
            // the first plain failure (counter 1). The reset skip is then cleared below, so the
            // second failure (counter 2) shows the reset tab.
            if (this.isRetrySkipResetInstructions) {
                actionToHotpotInfoOrScan();
            } else if (this.isRetrySkipInitialInstructions) {
                updateTabFragDeviceInfoResetState();
                setVisibleTab(TAB_NR_DEVICE_INFO_RESET);
            } else {
                updateTabFragWifiConfigState();
                setVisibleTab(TAB_NR_WIFI_CONFIG);
            }
        } else { // can't find device
            TabFragNotFound fragNotFound = pagerAdapter != null ? pagerAdapter.getFragNotFound() : null;
            if (fragNotFound != null) {
                DeviceType deviceType = getWantedDeviceType();
                // The not-found tab's retry goes through actionRetryProcess, which is the same
                // failure path as the other branches.
                fragNotFound.setState(getSharedData().getUiHandler(), deviceType, () -> actionRetryProcess(), null);
            }
            setVisibleTab(TAB_NR_NOT_FOUND);
        }
        // The reset-skip request is used up after the first outcome of any kind.
        this.isSkipResetInstructionsOnce = false;
        this.isRetrySkipResetInstructions = false;
    }


    // GUI
    private int getCurrentTabNr() {
        // Pager positions are page indices, not tab numbers, so the adapter maps them; -1 means
        // there is no view or no matching tab.
        int currentPageId = viewPager != null ? viewPager.getCurrentItem() : -1;
        return pagerAdapter != null ? pagerAdapter.indexToTabNr(currentPageId) : -1;
    }

    /**
     * Does nothing while there is no view, so the updateTabFrag calls before it only prepare state
     * for a later view.
     */
    private void setVisibleTab(int visibleTabNr) {
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            int currentTabNr = pagerAdapter != null ? pagerAdapter.indexToTabNr(currentItem) : -1;
            // Fade is used when entering or leaving troubleshoot or wifi info, which sit outside
            // the usual step order; every other move uses the default transition.
            boolean isFade = visibleTabNr == TAB_NR_TROUBLESHOOT || visibleTabNr == TAB_NR_WIFI_INFO
                    || currentTabNr == TAB_NR_TROUBLESHOOT || currentTabNr == TAB_NR_WIFI_INFO ;
            if (pageTransformer != null) {
                pageTransformer.setUseFade(isFade);
            }
            if (pagerAdapter != null) {
                pagerAdapter.setVisibleTabNr(viewPager, visibleTabNr);
            }
            // The shared hook runs after every tab change so the host can react to the new tab;
            // isShowCancel, isShowX and getTitle all depend on the current tab.
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();
            if (sharedData != null) {
                sharedData.getDoAfterSubTabBecameVisible().run();
            }
            tryHideKeyboard();
        }
    }

    /**
     * Both fields are always set together; callers pass at most one non-null value, which keeps
     * the two queued actions exclusive.
     */
    private void setQueuedActionsForNetworks(String deviceBSSId, String ssIdPrefix) {
        this.queuedPollDeviceOnBSSId = deviceBSSId;
        this.queuedConnectToLocalDeviceOnSSIdPrefix = ssIdPrefix;
    }

    /**
     * Rejoins the saved home network only if that network has a BSSID, the phone is in Wi-Fi mode
     * and isOnWantedNetwork reports false; otherwise it only logs.
     */
    private void tryRestoreOriginalNetwork() {
        NetworkInfo wifiNetworkInfo = getWifiNetworkInfo();
        String wifiSSId = wifiNetworkInfo != null ? wifiNetworkInfo.getSsidStr() : null;
        String wifiBSSId = wifiNetworkInfo != null ? wifiNetworkInfo.getBssid() : null;
        if (wifiBSSId != null) {
            Context ctx = getContext();
            NetworkUtils.NetworkMode networkMode = NetworkUtils.getNetworkMode(ctx);
            if (networkMode == NetworkUtils.NetworkMode.WIFI) {
                if (!isOnWantedNetwork()) {
                    Log.i(LOG_TAG, "tryRestoreOriginalNetwork: attempting to restore network " + wifiSSId);
                    NetworkUtils.doWifiForceConnectToConfiguredHotspot(wifiSSId, wifiBSSId, ctx, getSharedData().getUiHandler(), 300L, 300L, LOG_TAG);
                } else {
                    Log.i(LOG_TAG, "tryRestoreOriginalNetwork: already on network " + wifiSSId);
                }
            } else {
                Log.i(LOG_TAG, "tryRestoreOriginalNetwork: no network");
            }
        }
    }

    /**
     * Starts talking to a device whose hotspot the phone has joined. The state updates come first
     * so that the scanning tab shows the connection and the pending timeout cannot fail this
     * attempt.
     */
    private void tryConnectToDeviceInItsNetwork(String deviceSSId, String deviceBSSId) {
        hadConnectedToDeviceNetwork = true;
        isPreemptiveSilentUpgraded = false; // reset any previous tries

        getSharedData().getUiHandler().removeCallbacks(deviceNetworkConnectTimeoutRunnable);
        updateTabFragRegisteringStateLite(false);

        // Example: if an internal id can be read from the SSID, say 123, the device is named "123
        // AP"; otherwise the raw SSID plus " AP" is used.
        Long deviceInternalId = getInternalIdFromDefaultSSIDOld(deviceSSId);
        String deviceName = (deviceInternalId != null ? deviceInternalId.toString() : deviceSSId) + " AP";
        long commonInternalId = getSharedData().getCommonIdGenerator().getNextID();
        PotentialWifiDevice potentialWifiDevice = new PotentialWifiDevice(commonInternalId, deviceSSId, deviceBSSId,
                ProjectPreferenceUtils.DEVICE_HOTSPOT_FIXED_IP, null, deviceName, false);
        String deviceDefaultAppPassword = getDevicePassword();
        // The hotspot device is always addressed at the fixed hotspot IP with the default device
        // password; if the connection cannot be prepared, the attempt fails at once.
        boolean isPossibleDeviceNetworkPrepared = tryConnectToLocalWifiHttpDevice(potentialWifiDevice, deviceDefaultAppPassword, null);
        if (isPossibleDeviceNetworkPrepared) {
            wifiHttpDeviceReadDescriptor();
        } else {
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    /**
     * Runs when the user came back from settings but no device network change arrived within the
     * timeout.
     */
    protected void afterConnectToDeviceNetworkConnectTimeout() {
        Log.e(LOG_TAG, "did not connect timeout");
        showErrorMessage(R.string.toast_wifi_connect_to_specific_failed);
        afterProcessFailure();
    }

    /**
     * Each updateTabFrag method pushes current wizard state and callbacks into one tab and does
     * nothing while the adapter is null; here "next" leads to the turn-on tab.
     */
    private void updateTabFragDeviceInfoPlugInState() {
        TabFragDeviceInfoPlugIn fragDeviceInfoPlugin = pagerAdapter != null ? pagerAdapter.getFragDeviceInfoPlugin() : null;
        if (fragDeviceInfoPlugin != null) {
            DeviceType deviceType = getWantedDeviceType();
            fragDeviceInfoPlugin.setState(deviceType, () -> actionToDeviceInfoTurnOn());
        }
    }

    /**
     * The Wi-Fi config tab gets three navigation callbacks, for host Wi-Fi settings, wifi info and
     * the reset step, plus a message callback that ignores null resources and a detached fragment.
     */
    private void updateTabFragWifiConfigState() {
        TabFragWifiConfig fragWifiConfig = pagerAdapter != null ? pagerAdapter.getFragWifiConfig() : null;
        if (fragWifiConfig == null) {
            return;
        }
        fragWifiConfig.setState(null, -1, null, false, getContext(),
                this::actionToWifiSettingsForHost, this::actionToWifiInfo, this::actionToDeviceInfoReset,
                messageRes -> {
                    Context ctx = getContext();
                    if (messageRes != null && ctx != null) {
                        showInfoMessage(null, ctx.getString(messageRes));
                    }
                });
    }

    private void updateTabFragDeviceInfoResetState() {
        TabFragDeviceInfoReset fragDeviceInfoReset = pagerAdapter != null ? pagerAdapter.getFragDeviceInfoReset() : null;
        if (fragDeviceInfoReset != null) {
            fragDeviceInfoReset.setState(getWantedDeviceType(), () -> actionToHotpotInfoOrScan());
        }
    }

    /**
     * The full scanning state includes the UI handler and the troubleshoot callback; the
     * troubleshoot callback always passes isScanning and isFailed as false.
     */
    private void updateTabFragRegisteringState() {
        TabFragScanning fragScanning = pagerAdapter != null ? pagerAdapter.getFragScanning() : null;
        if (fragScanning != null) {
            boolean hasConnectedToDeviceNetwork = hadConnectedToDeviceNetwork;
            // A stored internal id means the quick-join parameters were already written in this
            // attempt.
            boolean hasAlreadySubmittedDeviceParams = setWifiParamsInternalId != null;
            DeviceType deviceType = getWantedDeviceType();
            NetworkInfo wifiNetworkInfo = getWifiNetworkInfo();
            String wifiSsid = wifiNetworkInfo != null ? wifiNetworkInfo.getSsidStr() : null;
            // A null Boolean from the scanning tab counts as false for isRegistering.
            fragScanning.setState(getSharedData().getUiHandler(), deviceType, hasConnectedToDeviceNetwork, hasAlreadySubmittedDeviceParams,
                    false, wifiSsid, 0, isRegistering -> actionToTroubleshoot(false, Boolean.TRUE.equals(isRegistering), false));
        }
    }

    /**
     * Updates only the three progress flags of the scanning tab, without re-sending handler or
     * callbacks, for use while a scan is in progress.
     */
    private void updateTabFragRegisteringStateLite(boolean isDeviceDetected) {
        TabFragScanning fragScanning = pagerAdapter != null ? pagerAdapter.getFragScanning() : null;
        if (fragScanning != null) {
            boolean hasConnectedToDeviceNetwork = hadConnectedToDeviceNetwork;
            boolean hasAlreadySubmittedDeviceParams = setWifiParamsInternalId != null;
            fragScanning.setStateLite(hasConnectedToDeviceNetwork, hasAlreadySubmittedDeviceParams, isDeviceDetected);
        }
    }

    /**
     * The registered info tab shows the added device, and its "next" opens device parameters.
     */
    private void updateTabFragRegisteredInfoState() {
        TabFragRegisteredInfo fragRegisteredInfo = pagerAdapter != null ? pagerAdapter.getFragRegisteredInfo() : null;
        if (fragRegisteredInfo != null) {
            DeviceWrapper addedDevice = getAddedDevice();
            fragRegisteredInfo.setState(addedDevice, () -> actionToRegisteredDeviceParams());
        }
    }

    /**
     * Saving device parameters leads on to actionSaveDeviceParamsAndToZoneParams.
     */
    private void updateTabFragRegisteredDeviceParamsState() {
        TabFragRegisteredDeviceParams fragRegisteredDeviceParams = pagerAdapter != null ? pagerAdapter.getFragRegisteredDeviceParams() : null;
        if (fragRegisteredDeviceParams != null) {
            DeviceWrapper addedDevice = getAddedDevice();
            fragRegisteredDeviceParams.setState(addedDevice,
                    deviceParams -> actionSaveDeviceParamsAndToZoneParams(deviceParams));
        }
    }

    /**
     * One callback opens rated-power selection; the other moves on through
     * actionSetDevicePowerNext.
     */
    private void updateTabFragRegisteredDevicePowerSelectState() {
        TabFragRegisteredDevicePowerSelect fragRegisteredDevicePowerSelect = pagerAdapter != null ? pagerAdapter.getFragRegisteredDevicePowerSelect() : null;
        if (fragRegisteredDevicePowerSelect != null) {
            fragRegisteredDevicePowerSelect.setState(getAddedDevice(),
                    () -> actionToSelectHeaterRatedPower(), () -> actionSetDevicePowerNext());
        }
    }

    /**
     * The zone select tab gets the current zone and callbacks to pick another zone or to finish
     * with the chosen one.
     */
    private void updateTabFragRegisteredSelectZoneState() {
        TabFragRegisteredZoneSelect fragRegisteredZoneSelect = pagerAdapter != null ? pagerAdapter.getFragRegisteredZoneSelect() : null;
        if (fragRegisteredZoneSelect != null) {
            fragRegisteredZoneSelect.setState(getAddedDevice(), getSelectedZone(),
                    () -> actionToSelectZone(), () -> actionSetZoneAndFinish());
        }
    }

    private void updateTabFragRegisteredGroupParams() {
        UserGroupWrapper userGroupWrapper = getGroup();
        TabFragRegisteredGroupParams fragRegisteredGroupParams = pagerAdapter != null ? pagerAdapter.getFragRegisteredGroupParams() : null;
        // Without a group there is nothing to rename, so the tab keeps its previous state.
        if (fragRegisteredGroupParams != null && userGroupWrapper != null) {
            String groupName = userGroupWrapper.getEntity().getGroupName();
            fragRegisteredGroupParams.setState(groupName, newGroupName -> actionSetGroupParams(newGroupName));
        }
    }

    protected void updateTabFragRegisteredZoneParams() {
        List<ZoneWrapper> groupZones = getGroupZones();
        TabFragRegisteredZoneParams fragRegisteredZoneParams = pagerAdapter != null ? pagerAdapter.getFragRegisteredZoneParams() : null;
        if (fragRegisteredZoneParams != null) {
            ZoneWrapper zone = getSelectedZone();
            Context context = getContext();
            // Name shown: the selected zone's name, else a new name generated from the "new zone"
            // string that does not clash with the group's zones, else an empty string while
            // detached.
            String name = zone != null ? zone.getEntity().getName() : context != null ? EntityWrapperUtils.generateNewName(groupZones, context.getString(R.string.new_zone)) : "";
            fragRegisteredZoneParams.setState(name, newZoneName -> actionSetZoneParams(zone, newZoneName));
        }
    }

    // CONTROLER
    protected void actionCancel() {
        // Cancel does nothing without a home callback; otherwise it drops the device connection
        // and all flow state before going home with the group id, or null if there is no group.
        FragBaseCommon.IRunnableWith<Long> doToHome = getSharedData().getDoToHome();
        if (doToHome != null) {
            tryDisconnectPendingWifiHttpDevice();
            clearAllState();
            UserGroupWrapper group = getGroup();
            doToHome.run(group != null ? group.getEntity().getGroupId() : null);
        }
    }

    protected void actionToWifiSettingsForDeviceHotspot() {
        if (ProjectUIUtils.tryActivateWifi(getContext())) {
            String expectedSSIDPrefix = getExpectedSSIDPrefix(getWantedDeviceType());
            // The prefix is queued before the user leaves for settings, so
            // afterNetworkStateChanged can tell the device hotspot from any other network.
            setQueuedActionsForNetworks(null, expectedSSIDPrefix);
            Log.i(LOG_TAG, "actionToWifiSettingsForDeviceHotspot: queued connect to device on network ssid prefix " + expectedSSIDPrefix);
            // Marks the trip to settings so that hiding does not restore the network and returning
            // arms the connect timeout.
            isPendingSendingUserToWifiSettings = true;
            setInProcess(true);
            updateTabFragRegisteringState();
            setVisibleTab(TAB_NR_REGISTERING);
        } else {
            Log.w(LOG_TAG, "actionToWifiSettingsForDeviceHotspot: can't connect to hotspot unexpected state");
            showErrorMessage(R.string.toast_find_heaters_process_error);
            afterProcessFailure();
        }
    }

    /**
     * A user retry goes through the same failure handling, which ends in resetRegisterSteps
     * choosing the next tab.
     */
    protected void actionRetryProcess() {
        afterProcessFailure();
    }

    protected void actionToTroubleshoot(boolean isScanning, boolean isRegistering, boolean isFailed) {
        TabFragTroubleshoot fragTroubleshoot = pagerAdapter != null ? pagerAdapter.getFragTroubleshoot() : null;
        if (fragTroubleshoot != null) {
            // The troubleshoot tab's back uses handleSpecialBack as a back key press, which
            // returns to scanning.
            fragTroubleshoot.setState(getWantedDeviceType(), isScanning, isRegistering, isFailed,
                    () -> handleSpecialBack(true, false), () -> actionRetryProcess());
        }
        setVisibleTab(TAB_NR_TROUBLESHOOT);
    }

    protected void actionToRegisteredDeviceParams() {
        updateTabFragRegisteredDeviceParamsState();
        setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
    }

    /**
     * Starts or restarts the device connection. Intermediate state is cleared, the fixed literal
     * password is set for the device hotspot, and then the phone either connects right away or
     * shows hotspot instructions.
     */
    protected void actionToHotpotInfoOrScan() {
        clearIntermediateState();
        userSetPassword("magicpass123");
        Context context = getContext();
        String wifiSSId = NetworkUtils.getWifiSSId(context, true);
        String wifiBSSId = NetworkUtils.getWifiBSSId(context);
        // When the phone is already on a compatible device network, scanning starts without the
        // instruction tab.
        if (getCompatibleSSIDPrefix(wifiSSId, wifiBSSId) != null) { // already on the device network
            setInProcess(true);
            updateTabFragRegisteringState();
            setVisibleTab(TAB_NR_REGISTERING);
            tryConnectToDeviceInItsNetwork(wifiSSId, wifiBSSId);
            return;
        }
        // Otherwise the hotspot tab shows the expected SSID prefix and the saved home SSID, and
        // its button leads to actionToWifiSettingsForDeviceHotspot.
        TabFragHotspotInfo fragHotspotInfo = pagerAdapter != null ? pagerAdapter.getFragHotspotInfo() : null;
        if (fragHotspotInfo != null) {
            DeviceType deviceType = getWantedDeviceType();
            String expectedSSIDPrefix = getExpectedSSIDPrefix(deviceType);
            NetworkInfo wifiNetworkInfo = getWifiNetworkInfo();
            String wifiSsid = wifiNetworkInfo != null ? wifiNetworkInfo.getSsidStr() : null;
            fragHotspotInfo.setState(deviceType, expectedSSIDPrefix, isPreemptiveSilentUpgraded, wifiSsid,
                    () -> actionToWifiSettingsForDeviceHotspot());
        }
        setVisibleTab(TAB_NR_HOTSPOT_INFO);
    }

    /**
     * Routes after power selection: group naming first only when zones are being named and the
     * group still has the localized default home name; otherwise zone naming or zone selection.
     */
    protected void actionSetDevicePowerNext() {
        UserGroupWrapper group = getGroup();
        boolean isNamingZone = isNamingZone();
        Context context = getContext();
        String defaultGroupName = context != null ? context.getString(R.string.defaultZone_Home_name) : null;
        // A null context gives a null default name, so equals fails and the group step is skipped.
        if (isNamingZone && group != null && group.getEntity().getGroupName().equals(defaultGroupName)) {
            updateTabFragRegisteredGroupParams();
            setVisibleTab(TAB_NR_REGISTERED_GROUP_PARAMS);
        } else if (isNamingZone) {
            updateTabFragRegisteredZoneParams();
            setVisibleTab(TAB_NR_REGISTERED_ZONE_PARAMS);
        } else {
            updateTabFragRegisteredSelectZoneState();
            setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
        }
    }

    /**
     * The wifi info tab needs no state from this fragment.
     */
    protected void actionToWifiInfo() {
        TabFragWifiInfo fragWifiInfo = pagerAdapter != null ? pagerAdapter.getFragWifiInfo() : null;
        if (fragWifiInfo != null) {
            fragWifiInfo.setState();
        }
        setVisibleTab(TAB_NR_WIFI_INFO);
    }

    /**
     * afterPermission is passed to the availability check and is run here only when that check
     * returns true. Denial shows a dialog whose retry calls this method again and whose other
     * choice cancels.
     */
    protected void actionToWifiConfig() {
        FragBaseCommon.IRunnableWith<Boolean> afterPermission = isGranted -> {
            if (isGranted) {
                updateTabFragWifiConfigState();
                setVisibleTab(TAB_NR_WIFI_CONFIG);
                return;
            }
            // From Android 12 (API S) a separate Wi-Fi permission message is used.
            String message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? getContext().getString(R.string.missing_permission_message_wifi_android12)
                    : getContext().getString(R.string.missing_permission_message);
            showConfirmationDialog(getContext().getString(R.string.missing_permission_title, "Wi-Fi"), message, false,
                    () -> actionToWifiConfig(), () -> actionCancel());
        };
        if (getSharedData().getIsLocationAvailable().run(afterPermission)) {
            afterPermission.run(true);
        }
    }

    protected void actionToRegisterSigfox() {
        TabFragRegisterSigfox fragRegisterSigfox = pagerAdapter != null ? pagerAdapter.getFragRegisterSigfox() : null;
        if (fragRegisterSigfox != null) {
            fragRegisterSigfox.setState(deviceId -> actionToAfterRegisterSigfox(deviceId));
        }
        setVisibleTab(TAB_NR_SIGFOX_REGISTER);
    }

    /**
     * Passes the device id entered on the register tab on to the base request.
     */
    protected void actionToAfterRegisterSigfox(long deviceId) {
        requestSigfoxDevice(deviceId);
    }

    /**
     * The device type's id decides the route after turn-on: HEATER_SIGFOX goes to pairing, every
     * other type to Wi-Fi configuration.
     */
    protected void actionToDeviceInfoTurnOn() {
        TabFragDeviceInfoTurnOn fragDeviceInfoTurnOn = pagerAdapter != null ? pagerAdapter.getFragDeviceInfoTurnOn() : null;
        if (fragDeviceInfoTurnOn != null) {
            DeviceType deviceType = getWantedDeviceType();
            fragDeviceInfoTurnOn.setState(deviceType, () -> {
                if (deviceType.getId() == DeviceType.HEATER_SIGFOX.getId()) {
                    actionToDeviceInfoStartPairing();
                } else {
                    actionToWifiConfig();
                }
            });
        }
        setVisibleTab(TAB_NR_DEVICE_INFO_TURN_ON);
    }

    /**
     * Uses the adapter's tabFragDeviceInfoStartPairing accessor, which shares its cached instance
     * with getFragDeviceInfoStartPairing.
     */
    protected void actionToDeviceInfoStartPairing() {
        TabFragDeviceInfoStartPairing fragDeviceInfoStartPairing = pagerAdapter != null ? pagerAdapter.tabFragDeviceInfoStartPairing() : null;
        if (fragDeviceInfoStartPairing != null) {
            fragDeviceInfoStartPairing.setState(getSharedData().getUiHandler(),
                    getWantedDeviceType(), () -> actionToRegisterSigfox());
        }
        setVisibleTab(TAB_NR_DEVICE_START_PAIRING);
    }

    /**
     * Stores the home network chosen on the config tab; later steps read it to write quick-join
     * parameters and to restore the network.
     */
    protected void actionToDeviceInfoReset(NetworkInfo networkInfo) {
        saveWifiParams(networkInfo.getSsidStr(), networkInfo.getPassword());
        setWifiNetworkInfo(networkInfo);
        updateTabFragDeviceInfoResetState();
        setVisibleTab(TAB_NR_DEVICE_INFO_RESET);
    }

    protected void requestDeviceAddWithToken(String password) {
        // Each request carries a fresh random token, and retryCounter.value tells the cloud how
        // many plain failures came before it.
        String registrationToken = UUID.randomUUID().toString();
        String name = generateNewName(null);
        UserGroupWrapper group = getGroup();
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        // beforeRequest is balanced by afterRequest in afterDeviceAddWithTokenRequest.
        long requestId = beforeRequest(true);
        dataManager.deviceCloudAddQuick(group != null ? group.getEntityId() : null, name, password, getRegistrationType(),
                retryCounter.value, registrationToken, requestId,
                (loginData, responseRequestId, errorHolder) -> afterDeviceAddWithTokenRequest(loginData, responseRequestId, errorHolder));
    }


    protected void afterDeviceAddWithTokenRequest(HeaterLoginData futureDeviceLoginData, long requestId, ClientErrorHolder errorHolder) {
        // An error response is treated like missing login data, which leads to a delayed retry.
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.toast_error_creating_heater, "create heater", errorHolder);
            futureDeviceLoginData = null;
        }
        if (futureDeviceLoginData != null) {
            this.futureDeviceLoginData = futureDeviceLoginData;
        } else {
            // retry later
            long retryRequestId = beforeRequest(true);
            // The retry calls beforeRequest before waiting, so a request stays counted during the
            // CLOUD_ADD_RETRY_MS delay; the delayed task ends that count itself.
            getSharedData().getUiHandler().postDelayed(() -> {
                retryCloudAddWithToken();
                afterRequest(retryRequestId);
            }, CLOUD_ADD_RETRY_MS);
        }
        // Ends the count for the request that just answered, whether it succeeded or a retry was
        // scheduled.
        afterRequest(requestId);
    }

    protected void retryCloudAddWithToken() {
        // While hidden, the retry is deferred by setting isPreAddDeviceOnVisible, so
        // onBecameVisible sends it later.
        if (isBecameInvisible()) {
            isPreAddDeviceOnVisible = true; // try again when visible
            return;
        }
        requestDeviceAddWithToken(getNewPassword(false));
    }

    /**
     * Always false here, so no earlier password is treated as possible in this flow.
     */
    @Override
    protected boolean isPossibleOldPassword() {
        return false;
    }

    /**
     * Creates each tab fragment the first time it is needed and then returns the same cached
     * instance, so state pushed through setState reaches the fragment the pager shows.
     */
    private static class DeviceAddManualQuickPagerAdapter extends DeviceAddPagerAdapter {
        private TabFragDeviceInfoPlugIn fragDeviceInfoPlugin;
        private TabFragDeviceInfoTurnOn fragDeviceInfoTurnOn;
        private TabFragWifiConfig fragWifiConfig;
        private TabFragWifiInfo fragWifiInfo;
        private TabFragDeviceInfoReset fragDeviceInfoReset;
        private TabFragHotspotInfo fragHotspotInfo;
        private TabFragScanning fragScanning;
        private TabFragTroubleshoot fragTroubleshoot;
        private TabFragNotFound fragNotFound;
        private TabFragRegisteredInfo fragRegisteredInfo;
        private TabFragRegisteredDeviceParams fragRegisteredDeviceParams;
        private TabFragRegisteredDevicePowerSelect fragRegisteredDevicePowerSelect;
        private TabFragRegisteredGroupParams fragRegisteredGroupParams;
        private TabFragRegisteredZoneSelect fragRegisteredZoneSelect;
        private TabFragRegisteredZoneParams fragRegisteredZoneParams;
        private TabFragRegisterSigfox fragRegisterSigfox;
        private TabFragDeviceInfoStartPairing fragDeviceInfoStartPairing;

        public DeviceAddManualQuickPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected TabFragDeviceAddBasePaged getFragForTabNr(int tabNr) {
            TabFragDeviceAddBasePaged fragment = null;
            // -1 yields null. Unknown tab numbers fall through to the plug-in tab, and every
            // returned fragment is tagged with the requested number.
            if (tabNr != -1) {
                switch (tabNr) {
                    case TAB_NR_DEVICE_INFO_TURN_ON: fragment = getFragDeviceInfoTurnOn(); break;
                    case TAB_NR_WIFI_CONFIG: fragment = getFragWifiConfig(); break;
                    case TAB_NR_WIFI_INFO: fragment = getFragWifiInfo(); break;
                    case TAB_NR_DEVICE_INFO_RESET: fragment = getFragDeviceInfoReset(); break;
                    case TAB_NR_HOTSPOT_INFO: fragment = getFragHotspotInfo(); break;
                    case TAB_NR_REGISTERING: fragment = getFragScanning(); break;
                    case TAB_NR_TROUBLESHOOT: fragment = getFragTroubleshoot(); break;
                    case TAB_NR_NOT_FOUND: fragment = getFragNotFound(); break;
                    case TAB_NR_REGISTERED_INFO: fragment = getFragRegisteredInfo(); break;
                    case TAB_NR_REGISTERED_DEVICE_PARAMS: fragment = getFragRegisteredDeviceParams(); break;
                    case TAB_NR_REGISTERED_SELECT_POWER: fragment = getFragRegisteredDevicePowerSelect(); break;
                    case TAB_NR_REGISTERED_GROUP_PARAMS: fragment = getFragRegisteredGroupParams(); break;
                    case TAB_NR_REGISTERED_SELECT_ZONE: fragment = getFragRegisteredZoneSelect(); break;
                    case TAB_NR_REGISTERED_ZONE_PARAMS: fragment = getFragRegisteredZoneParams(); break;
                    case TAB_NR_SIGFOX_REGISTER: fragment = getFragRegisterSigfox(); break;
                    case TAB_NR_DEVICE_START_PAIRING: fragment = getFragDeviceInfoStartPairing(); break;
                    case TAB_NR_DEVICE_INFO_PLUG_IN:
                    default: fragment = getFragDeviceInfoPlugin(); break;
                }
            }
            if (fragment != null) {
                fragment.setTabNr(tabNr);
            }
            return fragment;
        }

        public TabFragDeviceInfoPlugIn getFragDeviceInfoPlugin() {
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

        public TabFragDeviceInfoStartPairing tabFragDeviceInfoStartPairing() {
            if (fragDeviceInfoStartPairing == null) {
                fragDeviceInfoStartPairing = new TabFragDeviceInfoStartPairing();
            }
            return fragDeviceInfoStartPairing;
        }

        public TabFragWifiConfig getFragWifiConfig() {
            if (fragWifiConfig == null) {
                fragWifiConfig = new TabFragWifiConfig();
            }
            return fragWifiConfig;
        }

        public TabFragWifiInfo getFragWifiInfo() {
            if (fragWifiInfo == null) {
                fragWifiInfo = new TabFragWifiInfo();
            }
            return fragWifiInfo;
        }

        public TabFragDeviceInfoReset getFragDeviceInfoReset() {
            if (fragDeviceInfoReset == null) {
                fragDeviceInfoReset = new TabFragDeviceInfoReset();
            }
            return fragDeviceInfoReset;
        }

        public TabFragHotspotInfo getFragHotspotInfo() {
            if (fragHotspotInfo == null) {
                fragHotspotInfo = new TabFragHotspotInfo();
            }
            return fragHotspotInfo;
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

        public TabFragRegisterSigfox getFragRegisterSigfox() {
            if (fragRegisterSigfox == null) {
                fragRegisterSigfox = new TabFragRegisterSigfox();
            }
            return fragRegisterSigfox;
        }

        public TabFragDeviceInfoStartPairing getFragDeviceInfoStartPairing() {
            if (fragDeviceInfoStartPairing == null) {
                fragDeviceInfoStartPairing = new TabFragDeviceInfoStartPairing();
            }
            return fragDeviceInfoStartPairing;
        }
    }

    /**
     * Shows reset instructions chosen by device type; the button runs the callback passed in
     * through setState.
     */
    public static class TabFragDeviceInfoReset extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage1;
        private TextView textMessage2;
        private ImageView image;
        private Button buttonOK;
        private Runnable runnableNext;
        private DeviceType deviceType;

        /**
         * State may arrive before or after the view exists; refreshUI skips missing views, and
         * onCreateView calls it again.
         */
        public void setState(DeviceType deviceType, Runnable runnableNext) {
            this.deviceType = deviceType;
            this.runnableNext = runnableNext;

            refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_device_info_reset, container, false);
            textTitle = rootView.findViewById(R.id.text_title);
            textMessage1 = rootView.findViewById(R.id.text_message1);
            textMessage2 = rootView.findViewById(R.id.text_message2);
            image = rootView.findViewById(com.google.android.material.R.id.image);
            buttonOK = rootView.findViewById(R.id.button_ok);

            if (buttonOK != null) {
                buttonOK.setOnClickListener(v -> actionNext());
            }

            refreshUI();
            return rootView;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage1 = null;
            textMessage2 = null;
            image = null;
            buttonOK = null;
            super.onDestroyView();
        }

        private void refreshUI() {
            if (deviceType != null) {
                if (textTitle != null) {
                    Context ctx = textTitle.getContext();
                    String title = null;
                    // Every device type currently gets the same title.
                    switch (deviceType) {
                        case PLUG:
                        default:
                            title = ctx.getString(R.string.device_add_device_info2_title_heater); break;
                    }
                    textTitle.setText(title);
                }

                if (textMessage1 != null) {
                    Context ctx = textMessage1.getContext();
                    String text = null;
                    // The first message depends on the device type; the BLE plug types get two
                    // strings joined with a space.
                    switch (deviceType) {
                        case PLUG_BLE: case PLUG_BLE_HEATER: case PLUG_BLE_SECURE: case PLUG_BLE_HEATER_SECURE:
                            String part1 = ctx.getString(R.string.try_resetting_plug_ble);
                            String part2 = ctx.getString(R.string.device_add_device_info2_message_1_plug_2);
                            text = part1 + " " + part2; break;
                        case HEATER_BLE: case HEATER_BLE_SECURE: case HEATER_GLAMOX_3001_BLE: case HEATER_GLAMOX_3001_BLE_SECURE:
                            text = ctx.getString(R.string.device_add_device_info2_message_1_heater_ble); break;
                        case PLUG:
                            text = ctx.getString(R.string.device_add_device_info2_message_1_plug); break;
                        case FLOOR_HEATER_S3:
                            text = ctx.getString(R.string.device_add_device_info2_message_1_floor_heater); break;
                        case HEATER_ECO:
                            text = ctx.getString(R.string.device_add_device_info2_message_1_heater_eco); break;
                        case HEATER_VG11_BLE: case HEATER_VG11_BLE_SECURE:
                            text = ctx.getString(R.string.reset_vg_11_ble_message); break;
                        default:
                            text = ctx.getString(R.string.device_add_device_info2_message_1_heater); break;
                    }
                    Spannable spannableText = new SpannableString(text);
                    // Only the first occurrence of " + ", " - " and " OK " is bolded, including
                    // the spaces around it. Example: in "press + and OK now", the span for " + "
                    // covers three characters and the one for " OK " covers four.
                    int plusInd = text.indexOf(" + ");
                    int minusInd = text.indexOf(" - ");
                    int okInd = text.indexOf(" OK ");
                    if (plusInd != -1) {
                        spannableText.setSpan(new StyleSpan(Typeface.BOLD), plusInd, plusInd + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (minusInd != -1) {
                        spannableText.setSpan(new StyleSpan(Typeface.BOLD), minusInd, minusInd + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (okInd != -1) {
                        spannableText.setSpan(new StyleSpan(Typeface.BOLD), okInd, okInd + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    textMessage1.setText(spannableText);
                }

                if (textMessage2 != null) {
                    Context ctx = textMessage2.getContext();
                    String text = null;
                    // The second message and the image below are the same for every device type.
                    switch (deviceType) {
                        case HEATER_ECO:
                        default:
                            text = ctx.getString(R.string.device_add_device_info2_message_2_heater); break;
                    }
                    textMessage2.setText(text);
                }

                if (image != null) {
                    Context ctx = image.getContext();
                    int imageId = 0;
                    switch (deviceType) {
                        case HEATER_ECO:
                        default:
                            imageId = R.drawable.ic_heater_reset; break;
                    }
                    image.setImageDrawable(ContextCompat.getDrawable(ctx, imageId));
                }
            }
        }

        protected void actionNext() {
            if (runnableNext != null) {
                runnableNext.run();
            }
        }

    }

    /**
     * Tells the user how to join the device hotspot and warns when the phone is not on the saved
     * home network.
     */
    public static class TabFragHotspotInfo extends TabFragDeviceAddBasePaged {
        private TextView textTitle;
        private TextView textMessage;
        private ImageView image;
        private TextView textWrongWifi;
        private Button buttonWifiSettings;
        private Runnable runnableToWifiSettings;
        private DeviceType deviceType;
        private String expectedSSIDPrefix;
        private boolean isSureSSID;
        /**
         * SSID of the saved home network; the warning text names it, and the warning hides only
         * while the phone is on it.
         */
        private String wifiSsid;

        public void setState(DeviceType deviceType, String expectedSSIDPrefix, boolean isSureSSID,
                             String wifiSsid, Runnable runnableToWifiSettings) {
            this.deviceType = deviceType;
            this.expectedSSIDPrefix = expectedSSIDPrefix;
            this.isSureSSID = isSureSSID;
            this.wifiSsid = wifiSsid;
            this.runnableToWifiSettings = runnableToWifiSettings;

            refreshUI();

        }

        /**
         * Only the warning needs refreshing on network changes; the instruction text and image
         * stay the same.
         */
        public void connectionChanged() {
            refreshUINetwork();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getSharedData() == null) {
                return inflater.inflate(R.layout.frag_empty, container, false);
            }
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_hotspot_info, container, false);
            textTitle = rootView.findViewById(R.id.text_title);
            textMessage = rootView.findViewById(R.id.text_message);
            image = rootView.findViewById(com.google.android.material.R.id.image);

            textWrongWifi = rootView.findViewById(R.id.text_wrong_wifi);
            buttonWifiSettings = rootView.findViewById(R.id.button_wifi_settings);
            if (buttonWifiSettings != null) {
                buttonWifiSettings.setOnClickListener(v -> actionToWifiSettings());
            }

            refreshUI();
            return rootView;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage = null;
            image = null;
            buttonWifiSettings = null;
            super.onDestroyView();
        }

        /**
         * Fills in text and image only after setState has supplied a device type, and refreshes
         * the warning at the end.
         */
        private void refreshUI() {
            if (deviceType != null) {
                if (textWrongWifi != null) {
                    Context ctx = textWrongWifi.getContext();
                    String text = ctx.getString(R.string.please_join_wifi) + " " + wifiSsid + " " + ctx.getString(R.string.network);
                    textWrongWifi.setText(text);
                }

                if (textMessage != null) {
                    Context ctx = textMessage.getContext();
                    // The instruction text is built from the expected SSID prefix and the fixed
                    // literal hotspot password.
                    String text = AdaxTranslationUtils.getIPhoneConnectToText(expectedSSIDPrefix, "magicpass123", isSureSSID, ctx);
                    Spannable spannableText = new SpannableString(text);
                    String ssId = expectedSSIDPrefix;
                    String passwordLegacy = "magicpass123";
                    if (ssId != null) {
                        // bold the network name and the password
                        int ssIdStart = text.indexOf(ssId);
                        // The bold SSID span runs from the prefix up to the next space, so any
                        // suffix the text shows after the prefix is bolded too.
                        int ssIdEnd = text.indexOf(" ", ssIdStart + ssId.length());
                        // The password is searched only after the SSID span, so a match inside the
                        // network name is not bolded.
                        int passStart = text.indexOf(passwordLegacy, ssIdEnd + 1);
                        int passEnd = passStart + passwordLegacy.length();
                        if (ssIdStart != -1 && ssIdEnd != -1) {
                            spannableText.setSpan(new StyleSpan(Typeface.BOLD), ssIdStart, ssIdEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (passStart != -1 && passEnd != -1) {
                            spannableText.setSpan(new StyleSpan(Typeface.BOLD), passStart, passEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    AndroidUtils.preventWordBreaks(textMessage);
                    textMessage.setText(spannableText);
                }

                if (image != null) {
                    Context ctx = image.getContext();
                    int imageId = 0;
                    // The image is chosen per device type; for plugs and the default type,
                    // isSureSSID picks between two picture variants.
                    switch (deviceType) {
                        case HEATER_VPS10:
                            imageId = R.drawable.ic_instructions_select_wifi_vps10; break;
                        case PLUG:
                            imageId = isSureSSID ? R.drawable.ic_instructions_select_wifi_plug_wt
                                    : R.drawable.ic_instructions_select_wifi_plug_wt_oldssid;
                            break;
                        default:
                            imageId = isSureSSID ? R.drawable.ic_instructions_select_wifi_neo_wt
                                    : R.drawable.ic_instructions_select_wifi_neo_wt_oldssid;
                            break;
                    }
                    image.setImageDrawable(ContextCompat.getDrawable(ctx, imageId));
                }
                refreshUINetwork();
            }
        }

        private void refreshUINetwork() {
            if (textWrongWifi != null) {
                Context ctx = textWrongWifi.getContext();
                boolean isOnExpectedWifi = false;
                // The warning is hidden while the current Wi-Fi SSID equals the saved home SSID;
                // with no saved SSID it stays visible.
                isOnExpectedWifi = wifiSsid != null && NetworkUtils.isSsidOfCurrentWifi(ctx, wifiSsid);
                textWrongWifi.setVisibility(isOnExpectedWifi ? View.INVISIBLE : View.VISIBLE);
            }
        }

        /**
         * The button only calls the callback from setState; nothing happens if setState has not
         * run.
         */
        protected void actionToWifiSettings() {
            if (runnableToWifiSettings != null) {
                runnableToWifiSettings.run();
            }
        }
    }
}
