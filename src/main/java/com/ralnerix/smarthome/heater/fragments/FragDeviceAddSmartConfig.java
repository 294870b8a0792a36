/*
 * Runs the SmartConfig way of adding a device as one screen. Its steps are pages of a pager that
 * can't be swiped: plug-in, turn-on, Wi-Fi setup, device info, scanning, troubleshooting or
 * not-found, and then the pages that set up the registered device (params, power, group name, zone
 * pick, zone name). Each move pushes fresh state and callbacks into the target page through an
 * updateTabFrag... method and then shows it with setVisibleTab. The page callbacks lead back into
 * the action... methods. While the scanning page is visible on the wanted Wi-Fi, an
 * ESPTouchScanner runs and is restarted after each stop. A resolved BSSID/IP leads to a local HTTP
 * connection, a descriptor read and a cloud add, all done by the base class, whose after... hooks
 * pick the next page. The fields isScanningEnabled, scanAttempt, isContinueProcedureAfterScanStop
 * and scanRequestId coordinate restarts and the deferred descriptor read.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.graphics.Typeface;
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

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.RegistrationType;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.scan.ESPTouchScanner;
import com.ralnerix.smarthome.heater.scan.NetworkScanner;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.MutableInt;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.views.CustomViewPager;

import java.util.List;

/**
 * The TAB_NR_ constants are logical page ids, not pager positions. The adapter converts between
 * the two, and -1 means no page is current (no pager, or the empty layout).
 */
public class FragDeviceAddSmartConfig extends FragDeviceAddBase {
    // Tab numbers
    private static final int TAB_NR_DEVICE_INFO_PLUG_IN = 0;
    private static final int TAB_NR_DEVICE_INFO_TURN_ON = 1;
    private static final int TAB_NR_WIFI_CONFIG = 2;
    private static final int TAB_NR_WIFI_INFO = 3;
    private static final int TAB_NR_DEVICE_INFO_SC = 4;
    private static final int TAB_NR_SCANNING_AND_REGISTERING = 5;
    private static final int TAB_NR_TROUBLESHOOT = 6;
    private static final int TAB_NR_NOT_FOUND = 7;
    private static final int TAB_NR_REGISTERED_INFO = 8;
    private static final int TAB_NR_REGISTERED_DEVICE_PARAMS = 9;
    private static final int TAB_NR_REGISTERED_SELECT_POWER = 10;
    private static final int TAB_NR_REGISTERED_GROUP_PARAMS = 11;
    private static final int TAB_NR_REGISTERED_SELECT_ZONE = 12;
    private static final int TAB_NR_REGISTERED_ZONE_PARAMS = 13;
    /**
     * Passed to the scanning page as the maximum of its timed progress, in milliseconds.
     */
    private static int SMARTCONFIG_TIMED_PROGRESS_MAX_MS = 183000;
    private static final String LOG_TAG = "FragDeviceAddSmartConfig";

    /**
     * Kept across attempts so setupNetworkScannerSmartConfig can reuse it and only refresh its
     * params. clearAllState drops the reference, so the next scan builds a new scanner.
     */
    private NetworkScanner networkScannerSmartconfig;
    /**
     * Gate for automatic restarts. maybeResumeRepeatingScan sets it, stopScan clears it, and
     * afterScan re-posts startScan only while it is true.
     */
    private boolean isScanningEnabled;
    /**
     * Set when a device was connected while the scanner was still running. afterScan then reads
     * the descriptor once the scanner has stopped and clears the flag.
     */
    private boolean isContinueProcedureAfterScanStop;
    /**
     * Scans started since the last resetRegisterSteps. A start that fails is not counted, and once
     * the fifth start is reached the flow reports the device as not found.
     */
    private int scanAttempt;
    /**
     * Set before forwarding to manual add, so that when this fragment's view is built again it
     * opens the Wi-Fi setup page once instead of the plug-in page.
     */
    private boolean isSkipToWifiConfigOnce;
    /**
     * Set by afterGroupNamed. handleSpecialBack uses it to send back from the zone pages to the
     * group page instead of the device params page.
     */
    private boolean isGroupNamed;
    private CustomViewPager viewPager;
    private DeviceAddSmartconfigPagerAdapter pagerAdapter;
    private CustomPageTransformer pageTransformer;
    /**
     * Id returned by beforeRequest when a scan starts. It is handed to afterRequest when the
     * scanner stops, then zeroed.
     */
    protected long scanRequestId;

    public FragDeviceAddSmartConfig(){
        super();
    }

    /*************************************************
     *========== public base interface =============*
     ************************************************/

    @Override
    public void setState(UserGroupWrapper group, List<ZoneWrapper> groupZones, ZoneWrapper selectedZone, List<DeviceWrapper> usedDevices, DeviceType wantedDeviceType, MutableInt retryCounter) {
        // Clearing comes first so that the values super.setState stores are not wiped by a later
        // reset.
        this.clearAllState();
        super.setState(group, groupZones, selectedZone, usedDevices, wantedDeviceType, retryCounter);
    }

    @Override
    public void clearAllState(){
        // Puts every SmartConfig-specific flag back to its start-of-flow value, on top of the base
        // reset.
        super.clearAllState();
        this.isSkipToWifiConfigOnce = false;
        this.networkScannerSmartconfig = null;
        this.isScanningEnabled = false;
        this.isContinueProcedureAfterScanStop = false;
        this.scanAttempt = 0;
        this.isGroupNamed = false;
    }

    /*************************************************
     *======= FragDeviceAddBase parent class =======*
     ************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data no pager is built, so getCurrentTabNr yields -1 and the page helpers
        // see a null adapter.
        if (this.getSharedData() == null) {
            return inflater.inflate(
                    R.layout.frag_empty, container, false);
        }
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.frag_device_add, container, false);
        this.setProgressContentView(rootView);

        // create pager
        this.pagerAdapter = new DeviceAddSmartconfigPagerAdapter(this.getChildFragmentManager());
        this.pageTransformer = new CustomPageTransformer();
        this.viewPager = rootView.findViewById(R.id.pager);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setPageTransformer(false, this.pageTransformer);
        // Touch is off so the page can only change through setVisibleTab, which keeps each page's
        // state and callbacks set before it shows.
        this.viewPager.setAllowTouch(false);
        this.trySetCustomScroller(this.viewPager);

        // show the tab matching the current state
        if (this.isSendingToSelectZone()) {
            this.setSendingToSelectZone(false);
            this.updateTabFragRegisteredSelectZoneState();
            this.setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
        } else if (this.isSendingToSelectPower()) {
            this.setSendingToSelectPower(false);
            this.updateTabFragRegisteredDevicePowerSelectState();
            this.setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
        } else if (this.getAddedDevice() != null) {
            this.updateTabFragRegisteredInfoState();
            this.setVisibleTab(TAB_NR_REGISTERED_INFO);
        } else if (this.isSkipToWifiConfigOnce) {
            this.updateTabFragWifiConfigState();
            this.setVisibleTab(TAB_NR_WIFI_CONFIG);
        } else {
            this.updateTabFragDeviceInfoPlugInState();
            this.setVisibleTab(TAB_NR_DEVICE_INFO_PLUG_IN);
        }

        // reset control state
        this.isSkipToWifiConfigOnce = false;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Views are dropped here while the pageTransformer object is kept. The helpers guard
        // against a null adapter because they can run between destroy and recreate.
        this.viewPager = null;
        this.pagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.title_add_device);
    }

    @Override
    public boolean isPreventBackPress() {
        // Back is blocked on the registered-info page and on a troubleshoot page that reports
        // failure. On every other page the default back handling may proceed.
        int tabNr = this.getCurrentTabNr();
        if (tabNr == TAB_NR_REGISTERED_INFO) {
            return true;
        }
        if (tabNr == TAB_NR_TROUBLESHOOT) {
            FragDeviceAddBase.TabFragTroubleshoot troubleshoot = (this.pagerAdapter != null) ?
                    this.pagerAdapter.getFragTroubleshoot() : null;
            if ((troubleshoot != null) && troubleshoot.isFailed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isShowCancel() {
        int tabNr = this.getCurrentTabNr();
        // Cancel is hidden on all post-registration pages and on the registered-info page. It is
        // also hidden where the X is shown, e.g. on troubleshoot isShowX is true, so this returns
        // false.
        boolean isRegisteredParams = (
                (tabNr == TAB_NR_REGISTERED_DEVICE_PARAMS) ||
                (tabNr == TAB_NR_REGISTERED_SELECT_POWER) ||
                (tabNr == TAB_NR_REGISTERED_SELECT_POWER) ||
                (tabNr == TAB_NR_REGISTERED_SELECT_ZONE) ||
                (tabNr == TAB_NR_REGISTERED_GROUP_PARAMS) ||
                (tabNr == TAB_NR_REGISTERED_ZONE_PARAMS));
        if (isRegisteredParams) {
            return false;
        }
        if (tabNr == TAB_NR_REGISTERED_INFO) {
            return false;
        }
        if (this.isShowX()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isShowX() {
        // The X close style is used only on the troubleshoot and Wi-Fi info pages, the same two
        // pages that setVisibleTab fades in and out.
        int tabNr = this.getCurrentTabNr();
        if (tabNr == TAB_NR_TROUBLESHOOT) {
            return true;
        }
        if (tabNr == TAB_NR_WIFI_INFO) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isAllowMinorProgress() {
        // Minor progress is suppressed while scanning/registering and on troubleshoot. Those pages
        // show their own progress state.
        int tabNr = this.getCurrentTabNr();
        if (tabNr == TAB_NR_SCANNING_AND_REGISTERING) {
            return false;
        }
        if (tabNr == TAB_NR_TROUBLESHOOT) {
            return false;
        }
        return true;
    }

    @Override
    public boolean handleSpecialBack(boolean byBackKey, boolean fromToolbar) {
        // Maps each page to the page before it and returns true when the back press was consumed
        // here. The plug-in, not-found and registered-info pages return false, so the caller's
        // default back handling applies.
        if (byBackKey || fromToolbar) {
            int tabNr = this.getCurrentTabNr();
            if (tabNr == TAB_NR_DEVICE_INFO_TURN_ON) {
                this.updateTabFragDeviceInfoPlugInState();
                this.setVisibleTab(TAB_NR_DEVICE_INFO_PLUG_IN);
                return true;
            } else if (tabNr == TAB_NR_WIFI_CONFIG) {
                // The turn-on page keeps the state it was given on the way forward, so it is shown
                // without a refresh.
                this.setVisibleTab(TAB_NR_DEVICE_INFO_TURN_ON);
                return true;
            } else if (tabNr == TAB_NR_WIFI_INFO) {
                this.updateTabFragWifiConfigState();
                this.setVisibleTab(TAB_NR_WIFI_CONFIG);
                return true;
            } else if (tabNr == TAB_NR_DEVICE_INFO_SC) {
                this.updateTabFragWifiConfigState();
                this.setVisibleTab(TAB_NR_WIFI_CONFIG);
                return true;
            } else if (tabNr == TAB_NR_SCANNING_AND_REGISTERING) {
                // Back is swallowed on the scanning page so the user can't leave mid-scan with the
                // back key.
                return true;
            } else if (tabNr == TAB_NR_TROUBLESHOOT) {
                // Leaving troubleshoot returns to scanning and tries to restart the repeating
                // scan, because leaving the scanning page for troubleshoot makes isAllowStartScan
                // false and halts the restarts.
                this.updateTabFragScanningState();
                this.setVisibleTab(TAB_NR_SCANNING_AND_REGISTERING);
                this.maybeResumeRepeatingScan();
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_DEVICE_PARAMS) {
                this.updateTabFragRegisteredInfoState();
                this.setVisibleTab(TAB_NR_REGISTERED_INFO);
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_SELECT_POWER) {
                this.updateTabFragRegisteredDeviceParamsState();
                this.setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_GROUP_PARAMS){
                this.updateTabFragRegisteredDeviceParamsState();
                this.setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_SELECT_ZONE) {
                // The zone pages can be reached either after group naming or straight from device
                // params, and isGroupNamed tells which way to go back.
                if (this.isGroupNamed) {
                    // back to group params
                    this.updateTabFragRegisteredGroupParams();
                    this.setVisibleTab(TAB_NR_REGISTERED_GROUP_PARAMS);
                } else {
                    // back to device params
                    this.updateTabFragRegisteredDeviceParamsState();
                    this.setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
                }
                return true;
            } else if (tabNr == TAB_NR_REGISTERED_ZONE_PARAMS) {
                if (this.isGroupNamed) {
                    // back to group params
                    this.updateTabFragRegisteredGroupParams();
                    this.setVisibleTab(TAB_NR_REGISTERED_GROUP_PARAMS);
                } else {
                    // back to device params
                    this.updateTabFragRegisteredDeviceParamsState();
                    this.setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onBecameVisible() {
        // Without shared data the view is the empty layout, so neither the base handling nor
        // scanning applies.
        if (this.getSharedData() == null) {
            return;
        }

        super.onBecameVisible();
        // A scan only starts if the scanning page is the current page. Other pages ignore this
        // call.
        this.maybeResumeRepeatingScan();
    }

    @Override
    protected void onBecameInvisible(){
        // Stops without waiting and clears isScanningEnabled, so the afterScan callback of the
        // stopping scanner won't post a restart while hidden.
        this.stopScan(false);
        super.onBecameInvisible();
    }

    @Override
    public boolean afterInflatingOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is inflated only while no major job runs. "Add manually" is offered only on the
        // SmartConfig device-info page, and cancel follows isShowCancel.
        if (!this.isWithMajorJobs()) {
            inflater.inflate(R.menu.smartconfig_menu, menu);
            MenuItem item;
            item = menu.findItem(R.id.menu_option_cancel);
            if (item != null) {
                item.setVisible(this.isShowCancel());
            }
            item = menu.findItem(R.id.menu_option_add_manually);
            if (item != null) {
                item.setVisible(this.getCurrentTabNr() == TAB_NR_DEVICE_INFO_SC);
            }
        }
        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(final MenuItem item) {
        boolean ret;
        // The base handler runs first for every item. Its result is only returned for items not
        // handled here.
        ret = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_option_add_manually:
                this.actionToDeviceAddManualQuick(true);
                return true;
            case R.id.menu_option_cancel:
                this.actionCancel();
                return true;
            default:
                return ret;
        }
    }

    @Override
    public void afterNetworkStateChanged(String ssid, String bssid) {
        super.afterNetworkStateChanged(ssid, bssid);

        // disconnect from smartconfiged device if we are not connected to its hotspot
        if (bssid != null) {
            if (!bssid.equals(CORRUPT_BSSID)) {
                if (!this.isPendingWifiHttpDeviceBss(bssid)) {
                    this.tryDisconnectPendingWifiHttpDevice();
                }
            }
        }

        // check state change cases we need
        int tabNr = this.getCurrentTabNr();
        // Only the Wi-Fi setup and scanning pages react to a network change. Scanning also retries
        // starting, e.g. after the phone rejoins the wanted network.
        if (tabNr == TAB_NR_WIFI_CONFIG) {
            FragDeviceAddBase.TabFragWifiConfig tab;
            tab = this.pagerAdapter.getFragWifiConfig();
            if (tab != null) {
                tab.connectionChanged(this.getContext());
            }
        } else if (tabNr == TAB_NR_SCANNING_AND_REGISTERING) {
            FragDeviceAddBase.TabFragScanning tab;
            tab = this.pagerAdapter.getFragScanning();
            if (tab != null) {
                tab.connectionChanged();
            }
            this.maybeResumeRepeatingScan();
        }
    }

    @Override
    protected RegistrationType getRegistrationType() {
        // Tells the base registration which procedure is running.
        return RegistrationType.SMARTCONFIG;
    }

    @Override
    protected boolean checkForSupportedProcedure(
            FragDeviceAddBase.PotentialWifiDevice potentialWifiDevice,
            DeviceDescriptor descriptor) {
        // with smartconfig only smartconfiged device can be used
        return (potentialWifiDevice.isSmartconfiged() && (descriptor != null));
    }

    @Override
    protected void afterConfirmedCorrectWifiDeviceBlink(boolean isCorrect) {
        // A confirmed blink stops blinking, updates the scanning page without the post-blink close
        // message, marks the job in progress and starts the cloud add. A rejected blink only stops
        // blinking, passing true.
        if (isCorrect) {
            this.wifiHttpDeviceStopBlink(false);
            this.updateTabFragScanningStateLite(false);
            this.setInProcess(true);
            this.requestCloudAdd();
        } else {
            this.wifiHttpDeviceStopBlink(true);
        }
    }

    @Override
    protected void afterWroteQuickJoin(String bssid, Long internalId) {
        // should never happen
        Log.e(LOG_TAG, "afterWroteQuickJoin: unexpected state");
    }

    @Override
    protected void afterGroupNamed(boolean success) {
        // The flag is set whatever the outcome, so back from the zone pages returns to the group
        // page. Zone naming goes to the zone name page, otherwise to zone selection.
        this.isGroupNamed = true;
        if (this.isNamingZone()) {
            this.updateTabFragRegisteredZoneParams();
            this.setVisibleTab(TAB_NR_REGISTERED_ZONE_PARAMS);
        } else {
            this.updateTabFragRegisteredSelectZoneState();
            this.setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
        }
    }

    @Override
    protected void afterSelectedDevicePower(Integer watts) {
        // A chosen wattage is shown on the power page. A null wattage ends the add flow through
        // afterDeviceAddComplete(false).
        if (watts != null) {
            FragDeviceAddBase.TabFragRegisteredDevicePowerSelect tab;
            tab = (this.pagerAdapter != null) ?
                    this.pagerAdapter.getFragRegisteredDevicePowerSelect() : null;
            if (tab != null) {
                tab.setSelectedPower(watts);
            }
            this.setVisibleTab(TAB_NR_REGISTERED_SELECT_POWER);
        } else {
            this.afterDeviceAddComplete(false);
        }
    }

    @Override
    protected void afterDeviceNamed(boolean success) {
        // A successful rename continues with the same branching as the power page's next button. A
        // failed rename ends the flow.
        if (success) {
            // go forward to zones
            this.actionSetDevicePowerNext();
        } else {
            this.afterDeviceAddComplete(false);
        }
    }

    @Override
    protected void afterSelectedZone(ZoneWrapper zone) {
        // A null zone keeps the earlier selection, but the zone-selection page is shown again
        // either way.
        if (zone != null) {
            super.afterSelectedZone(zone);
            FragDeviceAddBase.TabFragRegisteredZoneSelect tab;
            tab = (this.pagerAdapter != null) ?
                    this.pagerAdapter.getFragRegisteredZoneSelect() : null;
            if (tab != null) {
                tab.setSelectedZone(this.getSelectedZone());
            }
        }
        this.setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
    }

    @Override
    protected void clearIntermediateState() {
        // isGroupNamed belongs to one registration pass, so it is cleared with the rest of the
        // intermediate state.
        super.clearIntermediateState();
        this.isGroupNamed = false;
    }

    @Override
    protected void resetRegisterSteps(
            boolean success, boolean isFirmwareUpgraded, boolean isWifiFailed, boolean isDeviceNotFound) {
        // The scan counter restarts for every outcome. Success shows registered info. Not-found or
        // Wi-Fi failure shows the not-found page. Any other failure goes back to Wi-Fi setup. Both
        // failure branches increase the shared retryCounter.
        this.scanAttempt = 0;
        if (success) {
            this.updateTabFragScanningStateLite(true);
            this.updateTabFragRegisteredInfoState();
            this.setVisibleTab(TAB_NR_REGISTERED_INFO);
        } else if (isDeviceNotFound || isWifiFailed) {
            // Scanning is stopped without waiting, so no restart is posted while the not-found
            // page is shown.
            this.stopScan(false); // no need to wait
            if (this.retryCounter != null) {
                this.retryCounter.value += 1;
            }
            FragDeviceAddBase.TabFragNotFound notFound;
            notFound = (this.pagerAdapter != null) ?
                    this.pagerAdapter.getFragNotFound() : null;
            if (notFound != null) {
                DeviceType wantedDeviceType = this.getWantedDeviceType();
                // The not-found page gets two choices: retry through actionRetryProcess, or manual
                // add that keeps the current state (shouldClearAll false).
                notFound.setState(
                        this.getSharedData().getUiHandler(),
                        wantedDeviceType,
                        () -> {
                            this.actionRetryProcess();
                        },
                        () -> {
                            this.actionToDeviceAddManualQuick(false);
                        });
            }
            this.setVisibleTab(TAB_NR_NOT_FOUND);
        } else {
            if (this.retryCounter != null) {
                this.retryCounter.value += 1;
            }
            this.updateTabFragWifiConfigState();
            this.setVisibleTab(TAB_NR_WIFI_CONFIG);
        }
        // The base reset runs after the page has been chosen, so it sees the already switched
        // page.
        super.resetRegisterSteps(success, isFirmwareUpgraded, isWifiFailed, isDeviceNotFound);
    }

    /*************************************************
     *================= Private internal ============*
     ************************************************/

    private int getCurrentTabNr() {
        // Yields -1 when the pager or the adapter is missing. All tab checks in this class compare
        // against this value, so none of them match then.
        int currentItem = -1;
        if(this.viewPager != null) {
            currentItem = this.viewPager.getCurrentItem();
        }
        int tabNr = -1;
        if (this.pagerAdapter != null) {
            tabNr = this.pagerAdapter.indexToTabNr(currentItem);
        }
        return tabNr;
    }

    /**
     * Does nothing without a pager. Otherwise it decides on a fade, lets the adapter show the
     * page, notifies the host through getDoAfterSubTabBecameVisible and hides the keyboard.
     */
    private void setVisibleTab(int tabNr){
        if (this.viewPager != null) {
            // get current state on which we decide if use fading animation
            int currentItem = this.viewPager.getCurrentItem();
            int currentTabNr = -1;
            if (this.pagerAdapter != null) {
                currentTabNr = this.pagerAdapter.indexToTabNr(currentItem);
            }
            // A fade is used when entering or leaving the Wi-Fi info or troubleshoot page. E.g.
            // scanning to troubleshoot fades, while plug-in to turn-on uses the normal transition.
            boolean useFade = (
                    (tabNr == TAB_NR_WIFI_INFO) || (currentTabNr == TAB_NR_WIFI_INFO) ||
                    (tabNr == TAB_NR_TROUBLESHOOT) || (currentTabNr == TAB_NR_TROUBLESHOOT));
            if (this.pageTransformer != null) {
                this.pageTransformer.setUseFade(useFade);
            }
            if (this.pagerAdapter != null) {
                this.pagerAdapter.setVisibleTabNr(this.viewPager, tabNr);
            }
            FragBaseCommon.FragmentSharedData sharedData = this.getSharedData();
            if (sharedData != null) {
                sharedData.getDoAfterSubTabBecameVisible().run();
            }
            this.tryHideKeyboard();
        }
    }

    /**
     * The page's continue callback leads to the turn-on page.
     */
    private void updateTabFragDeviceInfoPlugInState(){
        FragDeviceAddBase.TabFragDeviceInfoPlugIn tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragDeviceInfoPlugin() : null;
        if (tab != null){
            tab.setState(
                    this.getWantedDeviceType(),
                    ()->{
                        this.actionToDeviceInfoTurnOn();
                    });
        }
    }

    private void updateTabFragWifiConfigState(){
        TabFragWifiConfig tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragWifiConfig() : null;
        if (tab != null) {
            // Starts the setup page with no preset network (null, -1, null, false). Its callbacks
            // open system Wi-Fi settings, show the Wi-Fi info page, accept the chosen network, or
            // show a string resource as an info message.
            tab.setState(
                    null,
                    -1,
                    null,
                    false,
                    this.getContext(),
                    () -> {
                        this.actionToWifiSettingsForHost();
                    },
                    () -> {
                        this.actionToWifiInfo();
                    },
                    (newWifiNetworkInfo) -> {
                        this.actionToDeviceInfoSC(newWifiNetworkInfo);
                    },
                    (messageId) -> {
                        Context context = this.getContext();
                        // A null message id or a detached fragment (no context) shows nothing.
                        if ((messageId != null) && (context != null)) {
                            this.showInfoMessage(null, context.getString(messageId));
                        }
                    });
        }
    }

    /**
     * The page's OK button leads to actionToScan, which shows the scanning page and starts
     * scanning.
     */
    private void updateTabFragDeviceInfoSCState(){
        TabFragDeviceInfoSC tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragDeviceInfoSC() : null;
        if (tab != null){
            tab.setState(
                    this.getWantedDeviceType(),
                    ()->{
                        this.actionToScan();
                    });
        }
    }

    private void updateTabFragScanningState(){
        TabFragScanning tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragScanning() : null;
        if (tab != null) {
            DeviceType wantedDeviceType = this.getWantedDeviceType();
            String ssid = null;
            // The SSID shown comes from the network the user confirmed in Wi-Fi setup, which may
            // differ from the one currently connected.
            FragDeviceAddBase.NetworkInfo networkInfo = this.getWifiNetworkInfo();
            if (networkInfo != null) {
                ssid = networkInfo.getSsidStr();
            }
            // Troubleshoot reporting passes a null isRegistering as false.
            tab.setState(
                    this.getSharedData().getUiHandler(),
                    wantedDeviceType,
                    false,
                    this.isAfterBlink(),
                    false,
                    ssid,
                    SMARTCONFIG_TIMED_PROGRESS_MAX_MS,
                    (isRegistering)->{
                        // Boolean.TRUE.equals also maps a null isRegistering to false, so the
                        // troubleshoot page never gets a null.
                        this.actionToTroubleshoot(false, Boolean.TRUE.equals(isRegistering), false);
                    });
        }
    }

    /**
     * Only refreshes the scanning page's flags, leaving the handler, texts and callbacks set by
     * updateTabFragScanningState in place.
     */
    private void updateTabFragScanningStateLite(boolean hasClosePostBlinkMessage){
        TabFragScanning tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragScanning() : null;
        if (tab != null) {
            tab.setStateLite(false, this.isAfterBlink(), hasClosePostBlinkMessage);
        }
    }

    /**
     * The page's continue callback leads to the device params page.
     */
    private void updateTabFragRegisteredInfoState(){
        FragDeviceAddBase.TabFragRegisteredInfo tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragRegisteredInfo() : null;
        if (tab != null){
            tab.setState(
                    this.getAddedDevice(),
                    ()->{
                        this.actionToRegisteredDeviceParams();
                    });
        }
    }

    private void updateTabFragRegisteredDeviceParamsState(){
        FragDeviceAddBase.TabFragRegisteredDeviceParams tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragRegisteredDeviceParams() : null;
        if (tab != null) {
            tab.setState(
                    this.getAddedDevice(),
                    (deviceParams)->{
                        // The entered params are saved and the flow moves on to the zone steps by
                        // way of the base action.
                        this.actionSaveDeviceParamsAndToZoneParams(deviceParams);
                    });
        }
    }

    private void updateTabFragRegisteredDevicePowerSelectState(){
        FragDeviceAddBase.TabFragRegisteredDevicePowerSelect tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragRegisteredDevicePowerSelect() : null;
        if (tab != null) {
            // The first callback opens the rated-power picker. The second skips ahead with the
            // same branching used after a successful rename.
            tab.setState(
                    this.getAddedDevice(),
                    () -> {
                        this.actionToSelectHeaterRatedPower();
                    },
                    () -> {
                        this.actionSetDevicePowerNext();
                    });
        }
    }

    private void updateTabFragRegisteredSelectZoneState(){
        FragDeviceAddBase.TabFragRegisteredZoneSelect tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragRegisteredZoneSelect() : null;
        if (tab != null) {
            // The current selection is shown, with one callback to pick another zone and one to
            // assign the zone and finish.
            tab.setState(
                    this.getAddedDevice(),
                    this.getSelectedZone(),
                    ()->{
                        this.actionToSelectZone();
                    },
                    ()->{
                        this.actionSetZoneAndFinish();
                    });
        }
    }

    private void updateTabFragRegisteredGroupParams(){
        UserGroupWrapper group = this.getGroup();
        FragDeviceAddBase.TabFragRegisteredGroupParams tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragRegisteredGroupParams() : null;
        // Nothing is pushed without a group, because the page starts from the group's current
        // name.
        if (tab != null && group != null) {
            tab.setState(
                    group.getEntity().getGroupName(),
                    (groupName)->{
                        this.actionSetGroupParams(groupName);
                    });
        }
    }

    private void updateTabFragRegisteredZoneParams(){
        List<ZoneWrapper> zones = this.getGroupZones();
        FragDeviceAddBase.TabFragRegisteredZoneParams tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragRegisteredZoneParams() : null;
        if (tab != null) {
            // An existing zone keeps its own name as the default. Otherwise a name unique among
            // the group zones is made from the localized new-zone text. A detached fragment falls
            // back to an empty default.
            ZoneWrapper zone = this.getSelectedZone();
            String defaultName;
            if (zone != null) {
                defaultName = zone.getEntity().getName();
            } else {
                Context context = this.getContext();
                if (context != null) {
                    defaultName = EntityWrapperUtils.generateNewName(zones, context.getString(R.string.new_zone));
                } else {
                    defaultName = "";
                }
            }
            tab.setState(
                    defaultName,
                    (zoneName)->{
                        // The captured zone may be null, which tells actionSetZoneParams to name a
                        // new zone rather than rename one.
                        this.actionSetZoneParams(zone, zoneName);
                    });

        }
    }

    /*** scanning control ***/

    private void maybeResumeRepeatingScan(){
        // start scan if needed and allowed
        if (this.isAllowStartScan()) {
            this.isScanningEnabled = true;
            this.startScan();
        }
    }

    private boolean startScan() {
        // Returns true only when a scanner really started. Every refusal path shows a toast except
        // "not allowed" and the rescan limit.
        if (this.isAllowStartScan() && this.isScanningEnabled) {
            NetworkUtils.NetworkMode networkMode = NetworkUtils.getNetworkMode(this.getContext());
            if (networkMode == NetworkUtils.NetworkMode.WIFI) {
                if (this.isOnWantedNetwork()) {
                    // E.g. starts one to four go on; the fifth call makes the count 5, which is
                    // above 4, so the not-found reset runs, and that reset sets the count back to
                    // 0.
                    this.scanAttempt += 1;
                    if (this.scanAttempt > 4) {
                        Log.w(LOG_TAG, "startScan: reached rescan limit!");
                        this.resetRegisterSteps(false, false, false, true);
                    } else {
                        Log.w(LOG_TAG, "startScan: starting");
                        if (this.tryStartSmartconfigScan()) {
                            return true;
                        }
                        // A failed start is not counted toward the limit, so only scans that
                        // really ran use up attempts.
                        this.scanAttempt -= 1;
                        this.showErrorMessage(R.string.toast_find_heaters_process_error);
                    }
                } else {
                    this.showErrorMessage(R.string.toast_wifi_network_changed);
                }
            } else {
                this.showErrorMessage(R.string.toast_wifi_required);
            }
        }
        return false;
    }

    private void stopScan(boolean withWaitForStop) {
        // avoid restarting the repeated scanning
        this.isScanningEnabled = false;
        this.tryStopSmartconfigScan(withWaitForStop);
    }

    /**
     * Runs on the UI thread once the scanner has left both its scanning and changing states.
     * isAllowStartScan also needs the scanner idle, so a restart is only posted after a full stop.
     */
    private void afterScan(Long requestId) {
        if (this.isAllowStartScan() && this.isScanningEnabled) {
            // retry scan after a short delay
            this.getSharedData().getUiHandler().postDelayed(this::startScan, 1000);
        }
        // The request opened in tryStartSmartconfigScan is closed for every stop, whether or not a
        // restart follows.
        this.afterRequest(requestId);
        if (this.isContinueProcedureAfterScanStop) {
            Log.i(LOG_TAG, "continuing after smartconfig end");
            this.isContinueProcedureAfterScanStop = false;
            // Finishes the work deferred by afterSmartconfigScannedBssIp, which connected while
            // the scanner was still running.
            this.wifiHttpDeviceReadDescriptor();
        }
    }

    private boolean isScanning() {
        // A scanner that is changing state counts as busy, so no second start can overlap a stop
        // or start in progress.
        return (
                (this.networkScannerSmartconfig != null) &&
                (this.networkScannerSmartconfig.isScanning() ||
                 this.networkScannerSmartconfig.isChangingState()));
    }

    private boolean isAllowStartScan() {
        boolean allow;
        // Allowed only while visible, on the scanning page, with a stored SSID that matches the
        // current Wi-Fi, and with no scanner busy.
        if (this.isBecameInvisible()) {
            allow = false;
        } else if (this.getCurrentTabNr() != TAB_NR_SCANNING_AND_REGISTERING) {
            allow = false;
        } else {
            String ssid = null;

            // make sure that the ssid of the wanted network is same as ssid of current connected wifi
            NetworkInfo networkInfo = this.getWifiNetworkInfo();
            if (networkInfo != null) {
                ssid = networkInfo.getSsidStr();
            }
            Context context = this.viewPager.getContext();
            allow = ((ssid != null) &&
                    NetworkUtils.isSsidOfCurrentWifi(context, ssid) && (!this.isScanning()));
        }
        return allow;
    }

    /*** UI callbacks ***/

    protected void actionCancel() {
        // Does nothing if the host gives no home action. Otherwise it stops scanning, drops any
        // pending device connection and clears state before going home with the group id, or null
        // without a group.
        FragBaseCommon.IRunnableWith<Long> doToHome = this.getSharedData().getDoToHome();
        if (doToHome != null) {
            this.stopScan(false);
            this.tryDisconnectPendingWifiHttpDevice();
            this.clearAllState();
            UserGroupWrapper group = this.getGroup();
            Long groupId = (group != null) ? group.getEntity().getGroupId() : null;
            doToHome.run(groupId);
        }
    }

    protected void actionRetryProcess() {
        // Retrying reuses the base failure path, which decides where the flow starts over.
        this.afterProcessFailure();
    }

    protected void actionToTroubleshoot(boolean isScanning, boolean isRegistering, boolean isFailed) {
        // The page's back callback acts like a back key press, which from troubleshoot returns to
        // scanning. Its retry callback uses the failure path.
        TabFragTroubleshoot tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragTroubleshoot() : null;
        if (tab != null) {
            DeviceType wantedDeviceType = this.getWantedDeviceType();
            tab.setState(
                    wantedDeviceType,
                    isScanning,
                    isRegistering,
                    isFailed,
                    () -> {
                        this.handleSpecialBack(true, false);
                    },
                    () -> {
                        this.actionRetryProcess();
                    });
        }
        this.setVisibleTab(TAB_NR_TROUBLESHOOT);
    }

    protected void actionToRegisteredDeviceParams() {
        this.updateTabFragRegisteredDeviceParamsState();
        this.setVisibleTab(TAB_NR_REGISTERED_DEVICE_PARAMS);
    }

    protected void actionToScan() {
        this.updateTabFragScanningState();
        this.setVisibleTab(TAB_NR_SCANNING_AND_REGISTERING);
        this.maybeResumeRepeatingScan();
    }

    protected void actionToDeviceInfoSC(FragDeviceAddBase.NetworkInfo newWifiNetworkInfo) {
        // The chosen SSID and password are saved before the network info is stored. Scanning later
        // reads the stored network info for its SSID, BSSID and password.
        this.saveWifiParams(newWifiNetworkInfo.getSsidStr(), newWifiNetworkInfo.getPassword());
        this.setWifiNetworkInfo(newWifiNetworkInfo);
        this.updateTabFragDeviceInfoSCState();
        this.setVisibleTab(TAB_NR_DEVICE_INFO_SC);
    }

    protected void actionToWifiInfo() {
        TabFragWifiInfo tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragWifiInfo() : null;
        if (tab != null) {
            // The info page takes no input, so only its refresh is called before it is shown.
            tab.setState();
        }
        this.setVisibleTab(TAB_NR_WIFI_INFO);
    }

    protected void actionToWifiConfig() {
        // If the location check completes at once it returns true, and the callback runs here with
        // true. Otherwise the host calls it later. A false result leaves the current page in
        // place.
        FragBaseCommon.IRunnableWith<Boolean> afterLocationCb = (isLocationAvailable) -> {
            if (isLocationAvailable) {
                this.updateTabFragWifiConfigState();
                this.setVisibleTab(TAB_NR_WIFI_CONFIG);
            }
        };
        boolean wasInline = this.getSharedData().getIsLocationAvailable().run(afterLocationCb);
        if (wasInline) {
            afterLocationCb.run(true);
        }
    }

    protected void actionToDeviceInfoTurnOn() {
        TabFragDeviceInfoTurnOn tab =
                (this.pagerAdapter != null) ?
                        this.pagerAdapter.getFragDeviceInfoTurnOn() : null;
        if (tab != null) {
            DeviceType wantedDeviceType = this.getWantedDeviceType();
            // The page's continue callback goes through the location check before Wi-Fi setup.
            tab.setState(
                    wantedDeviceType,
                    ()->{
                        this.actionToWifiConfig();
                    });
        }
        this.setVisibleTab(TAB_NR_DEVICE_INFO_TURN_ON);
    }

    protected void actionSetDevicePowerNext() {
        // There are three outcomes. With zone naming on and the group still carrying the localized
        // default home name, the group is named first. With zone naming on otherwise, the zone
        // name page follows. Without zone naming, zone selection follows.
        UserGroupWrapper group = this.getGroup();
        boolean isNamingZone = this.isNamingZone();
        Context context = this.getContext();
        String homeGroupName = (context != null) ?
                context.getString(R.string.defaultZone_Home_name) : null;
        if (isNamingZone && (group != null) && group.getEntity().getGroupName().equals(homeGroupName)) {
            this.updateTabFragRegisteredGroupParams();
            this.setVisibleTab(TAB_NR_REGISTERED_GROUP_PARAMS);
        } else if (isNamingZone) {
            this.updateTabFragRegisteredZoneParams();
            this.setVisibleTab(TAB_NR_REGISTERED_ZONE_PARAMS);
        } else {
            this.updateTabFragRegisteredSelectZoneState();
            this.setVisibleTab(TAB_NR_REGISTERED_SELECT_ZONE);
        }
    }

    protected void actionToDeviceAddManualQuick(boolean shouldClearAll) {
        // Hands the current group, zones, device type, used devices, network and retry counter to
        // a new manual quick-add fragment. The menu passes shouldClearAll true and not-found
        // passes false, and the fragment gets the inverse.
        UserGroupWrapper group = this.getGroup();
        DeviceType wantedDeviceType = this.getWantedDeviceType();
        List<ZoneWrapper> groupZones = this.getGroupZones();
        ZoneWrapper selectedZone = this.getSelectedZone();
        List<DeviceWrapper> usedDevices = this.getUsedDevices();
        NetworkInfo wifiNetworkInfo = this.getWifiNetworkInfo();
        if (wifiNetworkInfo != null) {
            // Set before forwarding, so coming back to this fragment opens Wi-Fi setup instead of
            // the first page.
            this.isSkipToWifiConfigOnce = true;
            FragDeviceAddManualQuick fragment = new FragDeviceAddManualQuick();
            fragment.setState(group, groupZones, selectedZone, usedDevices, wantedDeviceType, wifiNetworkInfo, this.retryCounter, true, !shouldClearAll);
            this.getSharedData().getDoForward().run(fragment, false);
        } else {
            // Manual add needs the network chosen in Wi-Fi setup, so without it nothing is
            // forwarded.
            Log.e(LOG_TAG, "actionToDeviceAddManualQuick, unexpected state");
        }
    }

    /*** process ***/

    @Override
    protected boolean isPossibleOldPassword() {
        // Always true for SmartConfig, so the base registration may treat the device password as
        // possibly an old one.
        return true;
    }

    /*** SmartConfig ***/

    private NetworkScanner setupNetworkScannerSmartConfig(NetworkScanner scanner, String ssid, String bssid, String wifiPassword) {
        // An existing ESPTouchScanner is reused with new params. Otherwise a new one is built with
        // state and device callbacks wired to this fragment. Without a context and with nothing to
        // reuse, null is returned and the start fails.
        Context context = this.getContext();
        if (scanner instanceof ESPTouchScanner) {
            ((ESPTouchScanner) scanner).setParams(ssid, bssid, wifiPassword);
        } else if (context != null) {
            ESPTouchScanner espTouchScanner = new ESPTouchScanner(context, 45000) {
                @Override
                protected void afterStateChanged() {
                    super.afterStateChanged();
                    // Each state change is checked, but only a change that leaves the scanner
                    // fully idle posts afterScan. The request id is zeroed after it has been
                    // handed over.
                    if (!FragDeviceAddSmartConfig.this.isScanning()) {
                        FragDeviceAddSmartConfig.this.getSharedData().getUiHandler().post(() -> {
                            FragDeviceAddSmartConfig.this.afterScan(FragDeviceAddSmartConfig.this.scanRequestId);
                            FragDeviceAddSmartConfig.this.scanRequestId = 0;
                        });
                    }
                }
            };
            espTouchScanner.addCallback(new NetworkScanner.ICallback() {
                @Override
                public void onDeviceResolved(String bssid, String ip, Object arg) {
                    // The resolved device is handled 3000 ms later on the UI thread, not at once.
                    FragDeviceAddSmartConfig.this.getSharedData().getUiHandler().postDelayed(
                            () -> FragDeviceAddSmartConfig.this.afterSmartconfigScannedBssIp(bssid, ip), 3000);
                }
                @Override
                public void onHotspotResolved(String name, String prefix) {
                    // ignored
                }
            });
            espTouchScanner.setParams(ssid, bssid, wifiPassword);
            scanner = espTouchScanner;
        } else {
            scanner = null;
        }
        return scanner;
    }

    protected void afterSmartconfigScannedBssIp(String bssid, String ip) {
        if ((bssid != null) && (ip != null)) {
            String name = bssid + " (" + ip + ")";
            long tempId = this.getSharedData().getCommonIdGenerator().getNextID();
            FragDeviceAddBase.PotentialWifiDevice potentialWifiDevice =
                    new FragDeviceAddBase.PotentialWifiDevice(tempId, null, bssid, ip, null, name, true);

            // Only one device is handled at a time. Later results are dropped while a local HTTP
            // device is connected.
            if (this.isWithConnectedToWiFiHttpDevice()) {
                Log.e(LOG_TAG, "Smart config found device while another is in process, ignoring!");
                return;
            }
            // Earlier registration leftovers, including isGroupNamed, are cleared before the new
            // device is handled.
            this.clearIntermediateState();

            // password expected on the found device
            this.userSetPassword("magicpass123");

            // connect to it with the current (magic) password
            boolean initiated = this.tryConnectToLocalWifiHttpDevice(
                    potentialWifiDevice, this.getDevicePassword(), null);
            if (initiated) {
                // Stopping is async and clears isScanningEnabled. The descriptor read waits for
                // the stop when the scanner is still busy, and afterScan then performs it.
                this.stopScan(false); // async
                if (!this.isScanning()) {
                    // smartconfig already ended, read device info immediately
                    this.wifiHttpDeviceReadDescriptor();
                } else {
                    Log.i(LOG_TAG, "postponing till smartconfig end");
                    this.isContinueProcedureAfterScanStop = true;
                }
            } else {
                this.showErrorMessage(R.string.toast_find_heaters_process_error);
                // A connection that can't be started is treated as a failed process after the
                // error toast.
                this.afterProcessFailure();
            }
        }
    }

    private boolean tryStartSmartconfigScan() {
        // Expects stored network info. startScan only gets here after isAllowStartScan found an
        // SSID in that same info.
        NetworkInfo networkInfo = this.getWifiNetworkInfo();
        this.networkScannerSmartconfig = this.setupNetworkScannerSmartConfig(
                this.networkScannerSmartconfig,
                networkInfo.getSsidStr(), networkInfo.getBssid(), networkInfo.getPassword());
        if (this.networkScannerSmartconfig != null) {
            // The deferred-continue flag of an earlier scan is cleared before each new start. The
            // request is opened only when the scanner actually started.
            this.isContinueProcedureAfterScanStop = false;
            if (this.networkScannerSmartconfig.startScan()) {
                this.scanRequestId = this.beforeRequest(false);
                return true;
            }
        }
        return false;
    }

    private void tryStopSmartconfigScan(boolean withWait) {
        if (this.networkScannerSmartconfig != null) {
            if (this.networkScannerSmartconfig.stopScan()) {
                // With waiting, the caller polls isScanning every 16 ms until the scanner stops,
                // ignoring interrupts. Every caller in this class passes false.
                if (withWait) {
                    while (this.networkScannerSmartconfig.isScanning()) {
                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException e) {} // ignore
                    }
                }
            }
        }
    }

    /*************************************************
     *================== TabFrags ===================*
     ************************************************/

    /*** info device ***/

    public static class TabFragDeviceInfoSC extends FragDeviceAddBase.TabFragDeviceAddBasePaged {
        /**
         * Page shown after Wi-Fi setup that tells the user to put the device into SmartConfig mode
         * before scanning. setState may run before or after the view exists, because both paths
         * call refreshUI.
         */
        private TextView textTitle;
        private TextView textMessage1;
        private TextView textMessage2;
        private ImageView image;
        private Button buttonOK;

        private DeviceType deviceType;
        private Runnable runnableNext;

        public TabFragDeviceInfoSC() {
            super();
        }

        /**
         * Stores the device type and the callback for OK. refreshUI updates whichever views
         * already exist.
         */
        public void setState(
                DeviceType deviceType,
                Runnable runnableNext) {
            this.deviceType = deviceType;
            this.runnableNext = runnableNext;
            this.refreshUI();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Without shared data the empty layout is used and the view fields stay null, so
            // refreshUI then changes nothing.
            if (this.getSharedData() == null) {
                return inflater.inflate(
                        R.layout.frag_empty, container, false);
            }
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.frag_device_add_tab_device_info_sc, container, false);
            this.textTitle = rootView.findViewById(R.id.text_title);
            this.textMessage1 = rootView.findViewById(R.id.text_message1);
            this.textMessage2 = rootView.findViewById(R.id.text_message2);
            this.image = rootView.findViewById(com.google.android.material.R.id.image);
            this.buttonOK = rootView.findViewById(R.id.button_ok);
            if (this.buttonOK != null) {
                this.buttonOK.setOnClickListener((View v) -> {
                    this.actionNext();
                });
            }
            this.refreshUI();
            return rootView;
        }

        @Override
        public void onDestroyView() {
            this.textTitle = null;
            this.textMessage1 = null;
            this.textMessage2 = null;
            this.image = null;
            this.buttonOK = null;
            super.onDestroyView();
        }

        private void refreshUI() {
            // Nothing changes until a device type is set. Only the first message depends on the
            // type. Title, second message and image use their single default.
            if (this.deviceType != null) {
                if (this.textTitle != null) {
                    Context context = this.textTitle.getContext();
                    String title;
                    switch (this.deviceType) {
                        default:
                            title = context.getString(R.string.device_add_device_info3_title_heater);
                            break;
                    }
                    this.textTitle.setText(title);
                }
                if (this.textMessage1 != null) {
                    Context context = this.textTitle.getContext();
                    String message1;
                    switch (this.deviceType) {
                        case FLOOR_HEATER_S3:
                            message1 = context.getString(R.string.device_add_device_info3_message_1_floor_heater);
                            break;
                        case PLUG_BLE:
                        case PLUG_BLE_HEATER:
                        case PLUG_BLE_SECURE:
                        case PLUG_BLE_HEATER_SECURE:
                            message1 = context.getString(R.string.device_add_device_info3_message_1_plug_2);
                            break;
                        case HEATER_ECO:
                            message1 = context.getString(R.string.device_add_device_info3_message_1_heater_eco);
                            break;
                        default:
                            message1 = context.getString(R.string.device_add_device_info3_message_1_heater_ble);
                            break;
                    }

                    Spannable sb = new SpannableString(message1);
                    // Only the first " + " and the first " - " are bolded, three characters each.
                    // E.g. " + " at index 10 makes the span cover indexes 10 to 12.
                    int plusIndex = message1.indexOf(" + ");
                    int minusIndex = message1.indexOf(" - ");
                    if (plusIndex != -1) {
                        sb.setSpan(new StyleSpan(Typeface.BOLD), plusIndex, plusIndex + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (minusIndex != -1) {
                        sb.setSpan(new StyleSpan(Typeface.BOLD), minusIndex, minusIndex + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    this.textMessage1.setText(sb);
                }
                if (this.textMessage2 != null) {
                    Context context = this.textMessage2.getContext();
                    String message2;
                    switch (this.deviceType) {
                        default:
                            message2 = context.getString(R.string.device_add_device_info3_message_2_heater);
                            break;
                    }
                    this.textMessage2.setText(message2);
                }
                if (this.image != null) {
                    Context context = this.image.getContext();
                    int imageDrawableId;
                    switch (this.deviceType) {
                        default:
                            imageDrawableId = R.drawable.ic_heater_smartconfig;
                            break;
                    }
                    this.image.setImageDrawable(ContextCompat.getDrawable(context, imageDrawableId));
                }
            }
        }

        /*** callbacks ***/

        protected void actionNext() {
            // A missing callback makes OK do nothing.
            if (this.runnableNext != null) {
                this.runnableNext.run();
            }
        }
    }

    /*************************************************
     *============== Device add Adapter =============*
     ************************************************/

    private static class DeviceAddSmartconfigPagerAdapter extends FragDeviceAddBase.DeviceAddPagerAdapter {
        private FragDeviceAddBase.TabFragDeviceInfoPlugIn fragDeviceInfoPlugin;
        private FragDeviceAddBase.TabFragDeviceInfoTurnOn fragDeviceInfoTurnOn;
        private FragDeviceAddBase.TabFragWifiConfig fragWifiConfig;
        private FragDeviceAddBase.TabFragWifiInfo fragWifiInfo;
        private TabFragDeviceInfoSC fragDeviceInfoSC;
        private FragDeviceAddBase.TabFragScanning fragScanning;
        private FragDeviceAddBase.TabFragTroubleshoot fragTroubleshoot;
        private FragDeviceAddBase.TabFragNotFound fragNotFound;
        private FragDeviceAddBase.TabFragRegisteredInfo fragRegisteredInfo;
        private FragDeviceAddBase.TabFragRegisteredDeviceParams fragRegisteredDeviceParams;
        private FragDeviceAddBase.TabFragRegisteredDevicePowerSelect fragRegisteredDevicePowerSelect;
        private FragDeviceAddBase.TabFragRegisteredGroupParams fragRegisteredGroupParams;
        private FragDeviceAddBase.TabFragRegisteredZoneSelect fragRegisteredZoneSelect;
        private FragDeviceAddBase.TabFragRegisteredZoneParams fragRegisteredZoneParams;

        public DeviceAddSmartconfigPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected FragDeviceAddBase.TabFragDeviceAddBasePaged getFragForTabNr(int tabNr) {
            FragDeviceAddBase.TabFragDeviceAddBasePaged tab;
            switch (tabNr) {
                case -1:
                    tab = null;
                    break;
                case TAB_NR_DEVICE_INFO_TURN_ON:
                    tab = this.getFragDeviceInfoTurnOn();
                    break;
                case TAB_NR_WIFI_CONFIG:
                    tab = this.getFragWifiConfig();
                    break;
                case TAB_NR_WIFI_INFO:
                    tab = this.getFragWifiInfo();
                    break;
                case TAB_NR_DEVICE_INFO_SC:
                    tab = this.getFragDeviceInfoSC();
                    break;
                case TAB_NR_SCANNING_AND_REGISTERING:
                    tab = this.getFragScanning();
                    break;
                case TAB_NR_TROUBLESHOOT:
                    tab = this.getFragTroubleshoot();
                    break;
                case TAB_NR_NOT_FOUND:
                    tab = this.getFragNotFound();
                    break;
                case TAB_NR_REGISTERED_INFO:
                    tab = this.getFragRegisteredInfo();
                    break;
                case TAB_NR_REGISTERED_DEVICE_PARAMS:
                    tab = this.getFragRegisteredDeviceParams();
                    break;
                case TAB_NR_REGISTERED_SELECT_POWER:
                    tab = this.getFragRegisteredDevicePowerSelect();
                    break;
                case TAB_NR_REGISTERED_GROUP_PARAMS:
                    tab = this.getFragRegisteredGroupParams();
                    break;
                case TAB_NR_REGISTERED_SELECT_ZONE:
                    tab = this.getFragRegisteredZoneSelect();
                    break;
                case TAB_NR_REGISTERED_ZONE_PARAMS:
                    tab = this.getFragRegisteredZoneParams();
                    break;
                case TAB_NR_DEVICE_INFO_PLUG_IN:
                default:
                    tab = this.getFragDeviceInfoPlugin();
                    break;
            }
            if(tab != null) {
                tab.setTabNr(tabNr);
            }
            return tab;
        }

        /*** plug ***/

        public FragDeviceAddBase.TabFragDeviceInfoPlugIn getFragDeviceInfoPlugin() {
            if(this.fragDeviceInfoPlugin == null){
                this.fragDeviceInfoPlugin = new FragDeviceAddBase.TabFragDeviceInfoPlugIn();
            }
            return this.fragDeviceInfoPlugin;
        }

        /*** turn on ***/

        public FragDeviceAddBase.TabFragDeviceInfoTurnOn getFragDeviceInfoTurnOn() {
            if(this.fragDeviceInfoTurnOn == null){
                this.fragDeviceInfoTurnOn = new FragDeviceAddBase.TabFragDeviceInfoTurnOn();
            }
            return this.fragDeviceInfoTurnOn;
        }

        /*** connect ***/

        public FragDeviceAddBase.TabFragWifiConfig getFragWifiConfig() {
            if(this.fragWifiConfig == null){
                this.fragWifiConfig = new FragDeviceAddBase.TabFragWifiConfig();
            }
            return this.fragWifiConfig;
        }

        /*** wifi ***/

        public FragDeviceAddBase.TabFragWifiInfo getFragWifiInfo() {
            if(this.fragWifiInfo == null){
                this.fragWifiInfo = new FragDeviceAddBase.TabFragWifiInfo();
            }
            return this.fragWifiInfo;
        }

        /*** info device ***/

        public TabFragDeviceInfoSC getFragDeviceInfoSC() {
            if(this.fragDeviceInfoSC == null) {
                this.fragDeviceInfoSC = new TabFragDeviceInfoSC();
            }
            return this.fragDeviceInfoSC;
        }

        /*** scanning ***/

        public FragDeviceAddBase.TabFragScanning getFragScanning() {
            if(this.fragScanning == null) {
                this.fragScanning = new FragDeviceAddBase.TabFragScanning();
            }
            return this.fragScanning;
        }

        /*** troubleshoot ***/

        public FragDeviceAddBase.TabFragTroubleshoot getFragTroubleshoot() {
            if(this.fragTroubleshoot == null) {
                this.fragTroubleshoot = new FragDeviceAddBase.TabFragTroubleshoot();
            }
            return this.fragTroubleshoot;
        }

        /*** not found ***/

        public FragDeviceAddBase.TabFragNotFound getFragNotFound() {
            if(this.fragNotFound == null) {
                this.fragNotFound = new FragDeviceAddBase.TabFragNotFound();
            }
            return this.fragNotFound;
        }

        /*** registered ***/

        public FragDeviceAddBase.TabFragRegisteredInfo getFragRegisteredInfo() {
            if(this.fragRegisteredInfo == null) {
                this.fragRegisteredInfo = new FragDeviceAddBase.TabFragRegisteredInfo();
            }
            return this.fragRegisteredInfo;
        }

        public FragDeviceAddBase.TabFragRegisteredDeviceParams getFragRegisteredDeviceParams() {
            if (this.fragRegisteredDeviceParams == null) {
                this.fragRegisteredDeviceParams = new FragDeviceAddBase.TabFragRegisteredDeviceParams();
            }
            return this.fragRegisteredDeviceParams;
        }

        public FragDeviceAddBase.TabFragRegisteredDevicePowerSelect getFragRegisteredDevicePowerSelect() {
            if (this.fragRegisteredDevicePowerSelect == null) {
                this.fragRegisteredDevicePowerSelect = new FragDeviceAddBase.TabFragRegisteredDevicePowerSelect();
            }
            return this.fragRegisteredDevicePowerSelect;
        }

        public FragDeviceAddBase.TabFragRegisteredGroupParams getFragRegisteredGroupParams() {
            if (this.fragRegisteredGroupParams == null) {
                this.fragRegisteredGroupParams = new FragDeviceAddBase.TabFragRegisteredGroupParams();
            }
            return this.fragRegisteredGroupParams;
        }

        public FragDeviceAddBase.TabFragRegisteredZoneSelect getFragRegisteredZoneSelect() {
            if (this.fragRegisteredZoneSelect == null) {
                this.fragRegisteredZoneSelect = new FragDeviceAddBase.TabFragRegisteredZoneSelect();
            }
            return this.fragRegisteredZoneSelect;
        }

        public FragDeviceAddBase.TabFragRegisteredZoneParams getFragRegisteredZoneParams() {
            if (this.fragRegisteredZoneParams == null) {
                this.fragRegisteredZoneParams = new FragDeviceAddBase.TabFragRegisteredZoneParams();
            }
            return this.fragRegisteredZoneParams;
        }
    }
}
