/*
 * Guides the user through moving an already registered device onto another WiFi network over BLE,
 * with one pager tab per step. The steps run in order: start info, BLE scan and connect, WiFi
 * list, WiFi choice, password entry, change, and done. Each step's callback fills the next tab and
 * calls setVisibleTab, and every failure path ends in afterProcessFinished, which reports to the
 * delegate and runs the shared back action. Secure device types first fetch a ready command from
 * the cloud data manager and send it as a preregistered secure message, while other types have the
 * device object build the command. The fields bleDevice, disconnectingBleDevice and
 * secureListWifiCommand hold the connection state, and every asynchronous result is dropped when
 * bleDevice no longer matches the device it was started for.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.heater.data.GetDevicePreregisteredCommandResponse;
import com.ralnerix.smarthome.heater.activity.MainActivity;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.ble.utils.ByteConversionUtils;
import com.ralnerix.smarthome.heater.bleheater.AdaxBleClientManager;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.PreferenceData;
import com.ralnerix.smarthome.heater.utils.EditTextChangeListener;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.FieldsValidator;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.CustomViewPager;
import com.ralnerix.smarthome.heater.views.TrackingFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The tab numbers below also order the pages: ChangeRouterPagerAdapter treats a move to a higher
 * number as forwards and a move to a lower number as backwards when it picks the slide direction.
 */
public class FragDeviceChangeRouter extends FragBaseMain {
    private static final String LOG_TAG = "FragDeviceChangeRouter";

    /**
     * A tab number identifies a step. For example, going from TAB_NO_WIFI_CONFIG (4) back to
     * TAB_NO_WIFI_SELECT (3) slides backwards. The adapter uses -1 for "no tab", so none of these
     * constants may be -1.
     */
    private static final int TAB_NO_INFO_START_DEVICE_CONFIG = 1;
    private static final int TAB_NO_BLE_CONNECTING = 2;
    private static final int TAB_NO_WIFI_SELECT = 3;
    private static final int TAB_NO_WIFI_CONFIG = 4;
    private static final int TAB_NO_CHANGING = 5;
    private static final int TAB_NO_CHANGED = 6;
    private static final int TAB_NO_BLUETOOTH_DISABLED = 7;

    /**
     * The entity whose router is being changed. Its type picks the secure or the plain path, its
     * MAC id is matched against scan results, and its id must equal the scanned device's
     * preregistration id on the secure path. Type checks fall back to HEATER when it is null.
     */
    private DeviceWrapper device;
    /**
     * Receives the final device and status exactly as afterProcessFinished passes them.
     */
    private IDelegate delegate;
    private CustomViewPager viewPager;
    private DeviceChangeRouterPagerAdapter pagerAdapter;

    protected boolean isCheckingBlePermission;

    /**
     * The scanned device in use, set in afterBleScanned and cleared on an expected or unexpected
     * disconnect or on a failed connect. Every asynchronous callback compares its own device
     * against this field by reference and ignores results for any other device.
     */
    private AdaxDevice bleDevice;
    /**
     * List-wifi command bytes from the cloud for secure types. They are stored before connectBle
     * and sent in afterBleConnected, and cleared whenever bleDevice is cleared.
     */
    private byte[] secureListWifiCommand;
    /**
     * A device whose disconnect is expected. afterBleDisconnected clears it without failing the
     * flow, and isAllowBleScan refuses a new scan while it is set.
     */
    private AdaxDevice disconnectingBleDevice;

    /**
     * Resets all per-run BLE state so a reused fragment starts with no device, no cloud command
     * and no pending disconnect. Call it before the view is created so the start tab gets the
     * right device type.
     */
    public void setState(DeviceWrapper device, IDelegate delegate) {
        this.device = device;
        this.delegate = delegate;
        isCheckingBlePermission = false;
        bleDevice = null;
        secureListWifiCommand = null;
        disconnectingBleDevice = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view;
        // Without shared data the empty layout is used and no pager is built, so viewPager and
        // pagerAdapter stay null and every tab method does nothing.
        if (getSharedData() == null) {
            view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
        } else {
            view = (ViewGroup) inflater.inflate(R.layout.frag_device_change_router, container, false);
            setProgressContentView(view);

            pagerAdapter = new DeviceChangeRouterPagerAdapter(getChildFragmentManager());
            viewPager = view.findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);
            // Swiping is turned off, so tabs change only through setVisibleTab, which keeps the
            // adapter's two-page list consistent with the shown page.
            viewPager.setAllowTouch(false);
            trySetCustomScroller(viewPager);

            // The start tab is given its device type and next action before the first
            // setVisibleTab, because that call creates its page and its onCreateView shows
            // whatever state is already set.
            TabFragInfoStartDeviceConfig fragInfoStartDeviceConfig = (pagerAdapter != null) ? pagerAdapter.getFragInfoStartDeviceConfig() : null;
            if (fragInfoStartDeviceConfig != null) {
                // force init of tab with instance fragment
                DeviceType deviceType = (device != null) ?
                        DeviceType.getType(device.getEntity().getType())
                        : DeviceType.HEATER;
                fragInfoStartDeviceConfig.setState(deviceType,
                        FragDeviceChangeRouter.this::actionToConnecting);
            }

            // On this first call the pager has no pages, so the current tab reads as -1 and the
            // adapter builds a single page without animation.
            setVisibleTab(TAB_NO_INFO_START_DEVICE_CONFIG);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // With these nulled, getCurrentTabNo returns -1 and setVisibleTab does nothing until the
        // view is rebuilt. Late BLE or cloud callbacks then cannot move a destroyed pager.
        viewPager = null;
        pagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public boolean isShowCancelAndBack() {
        // Cancel and back are offered only until the change starts. The changing, changed and
        // Bluetooth-disabled tabs return false.
        switch (getCurrentTabNo()) {
            case TAB_NO_INFO_START_DEVICE_CONFIG:
            case TAB_NO_BLE_CONNECTING:
            case TAB_NO_WIFI_SELECT:
            case TAB_NO_WIFI_CONFIG:
                return true;
        }
        return false;
    }

    @Override
    public boolean isAllowMinorProgress() {
        // Minor progress is turned off on the two tabs that already show a TabFragProgress page,
        // connecting and changing.
        switch (getCurrentTabNo()) {
            case TAB_NO_BLE_CONNECTING:
            case TAB_NO_CHANGING:
                return false;
        }
        return true;
    }

    @Override
    public boolean handleSpecialBack(boolean byBackKey, boolean fromToolbar) {
        // Returning true consumes the back action. On the config tab it returns to the WiFi list
        // instead of leaving. On the changing tab it is swallowed. Every other tab returns false
        // and gets the default back handling.
        if (byBackKey || fromToolbar) {
            switch (getCurrentTabNo()) {
                case TAB_NO_WIFI_CONFIG:
                    setVisibleTab(TAB_NO_WIFI_SELECT);
                    return true;
                case TAB_NO_CHANGING:
                    //no going back while communicating with the device
                    return true;
            }
        }
        return false;
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // The disconnect is requested before super runs, while bleDevice and the shared data are
        // still available.
        forceDisconnectBleDevice();

        //after request to disconnect
        super.beforeRemove(byBackKey);
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();

        FragBaseCommon.FragmentSharedData data = getSharedData();
        if (data != null) {
            // Permanent background scanning is switched off before this fragment's own scan may
            // start in maybeStartBleScan.
            data.getEnableConstantBTScan().run(false);//stop permanent scanning
        }
        maybeStartBleScan();
    }

    @Override
    protected void onBecameInvisible() {
        // Stopping here also removes foundBleDeviceListener, so a hidden fragment gets no scan
        // results.
        stopBleScan();

        super.onBecameInvisible();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.label_change_router);
    }

    /**
     * @return TAB_NO from fragment types (constants)
     */
    private int getCurrentTabNo() {
        // Maps the pager index to a tab number through the adapter's current page list. The result
        // is -1 when the view is gone or the index falls outside that list.
        int index = (viewPager != null) ? viewPager.getCurrentItem() : -1;
        return (pagerAdapter != null) ? pagerAdapter.indexToTabNo(index) : -1;
    }

    private void setVisibleTab(int tabNo) {
        // Everything here needs the pager. Without it the call changes nothing, skipping the
        // shared after-tab action and keyboard hiding as well.
        if (viewPager != null) {
            if (pagerAdapter != null) {
                pagerAdapter.setVisibleTabNo(viewPager, tabNo);
            }

            FragmentSharedData data = getSharedData();
            if (data != null) {
                // The host's after-sub-tab action runs after the switch, when getCurrentTabNo
                // already returns the new tab.
                data.getDoAfterSubTabBecameVisible().run();
            }

            tryHideKeyboard();
        }
    }

    /**
     * The single exit of the flow. The changed tab passes OK, and failures pass the device's
     * status or ERROR_UNKNOWN. The delegate is told first, then the shared back action runs if
     * there is one.
     */
    protected void afterProcessFinished(AdaxDevice.CommandStatus status) {
        if (delegate != null) {
            delegate.finished(device, status);
        }

        Runnable doBack = getSharedData().getDoBack();
        if (doBack != null) {
            doBack.run();
        }
    }

    /**
     * Runs from the start tab's OK button. The connecting tab must be current before
     * maybeStartBleScan, because both it and startBleScan act only while that tab, or the disabled
     * tab, is shown.
     */
    protected void actionToConnecting() {
        setVisibleTab(TAB_NO_BLE_CONNECTING);
        maybeStartBleScan();
    }

    /**
     * The list holds raw SSID byte arrays as the device returned them. The select tab decodes and
     * deduplicates them, and its choice is passed on to actionToWifiConfig.
     */
    protected void actionToWifiSelect(List<byte[]> wifis) {
        //set data of wifi select tab
        TabFragWifiSelect wifiFrag = (pagerAdapter != null) ? pagerAdapter.getFragWifiSelect() : null;
        if (wifiFrag != null) {
            wifiFrag.setState(wifis,
                    FragDeviceChangeRouter.this::actionToWifiConfig);
        }

        setVisibleTab(TAB_NO_WIFI_SELECT);
    }

    /**
     * net carries the raw SSID, its position in the device's raw list and its decoded name. The
     * position becomes the ssidNo of the change command.
     */
    protected void actionToWifiConfig(WiFiNetwork net) {
        //set data of wifi config tab
        TabFragWifiConfig wifiFrag = (pagerAdapter != null) ? pagerAdapter.getFragWifiConfig() : null;
        if (wifiFrag != null) {
            wifiFrag.setState(net.ssid, net.index, net.ssidName,
                    (info) -> FragDeviceChangeRouter.this.actionToChanging(info));
        }

        setVisibleTab(TAB_NO_WIFI_CONFIG);
    }

    /**
     * The password is saved before anything is sent, so it is remembered even when the change
     * fails.
     */
    protected void actionToChanging(NetworkInfo info) {
        if (info != null) {
            saveWifiParams(info.ssidStr, info.password);//save now
        }

        //set data of changing tab
        TabFragProgress changingFrag = (pagerAdapter != null) ? pagerAdapter.getFragChanging() : null;
        if (changingFrag != null) {
            changingFrag.setState(true);
        }

        // The tab is switched before the request goes out, so its title already reads "changing"
        // while the device works.
        setVisibleTab(TAB_NO_CHANGING);//here do the actual work

        Integer ssidNo = (info != null) ? info.ssidNo : null;
        // getWifiPassVariations turns the typed password into a list of byte forms, and
        // requestBleChangeWifi refuses to send an empty list.
        List<byte[]> passes = AdaxDevice.getWifiPassVariations((info != null) ? info.password : null);

        DeviceWrapper dev = device;
        // Secure types ask the cloud data manager for the change command and send it later in
        // afterCloudPreregisteredCommandChangeWifi. Other types send at once with the device
        // password cached for the entity.
        DeviceType devType = (dev != null) ? DeviceType.getType(dev.getEntity().getType()) : DeviceType.HEATER;
        if (devType.isSecure()) {
            requestCloudPreregisteredCommandChangeWifi(ssidNo, passes);
        } else {
            // The current bleDevice is captured in a local that shadows the field name, so
            // afterBleChangeWifi can check that the same device is still in use when the answer
            // arrives.
            AdaxDevice device = bleDevice;
            if (!requestBleChangeWifi(
                    device,
                    ssidNo,
                    passes,
                    EntityWrapperUtils.getCachedPassword(dev),
                    (status) -> afterBleChangeWifi(device, status))) {
                // false means the command was not queued, because the device was not connected,
                // the password gave no variations or no device password was cached. The flow then
                // ends at once with ERROR_UNKNOWN.
                afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
            }
        }
    }

    protected void actionToChanged() {
        // Marks the device as expected to go away. afterBleDisconnected then clears it without
        // failing, and forceDisconnectBleDevice does not call doTryDisconnect on it again.
        if (bleDevice != null && disconnectingBleDevice != bleDevice) {
            disconnectingBleDevice = bleDevice;
        }

        //set data of changed tab
        TabFragChanged changedFrag = pagerAdapter.getFragChanged();
        if (changedFrag != null) {
            // The done tab's OK button finishes the flow with OK, which goes to the delegate and
            // then to the back action.
            changedFrag.setState(
                    () -> { FragDeviceChangeRouter.this.afterProcessFinished(AdaxDevice.CommandStatus.OK); });
        }

        setVisibleTab(TAB_NO_CHANGED);
    }

    /**
     * Remembers the SSID and password as the last auto-config WiFi and writes preferences only
     * when the SSID is non-empty and setAutoConfLastWifiInfo returns true. TabFragWifiConfig reads
     * this back to prefill the password when the same SSID is chosen again.
     */
    protected void saveWifiParams(String ssidStr, String password) {
        FragmentSharedData data = getSharedData();
        PreferenceData prefData = (data != null) ? data.getPreferences() : null;
        if (prefData != null
                && ssidStr != null && ssidStr.length() > 0
                && prefData.setAutoConfLastWifiInfo(ssidStr, password)) {
            Context context = getContext();
            ProjectPreferenceUtils.savePreferenceData(
                    ProjectPreferenceUtils.getPreferences(context),
                    context,
                    prefData);
        }
    }

    /**
     * The device is recorded in disconnectingBleDevice before doTryDisconnect, so a repeated call
     * while it is marked does nothing. The disconnect event that follows is also treated as
     * expected.
     */
    private void forceDisconnectBleDevice() {
        AdaxDevice device = bleDevice;
        if (device != null && disconnectingBleDevice != device) {
            disconnectingBleDevice = device;
            device.doTryDisconnect();
        }
    }

    //region BLE scan

    private void maybeStartBleScan() {
        // Bluetooth is checked only on the start, connecting and disabled tabs. Later steps
        // already hold a connection and are left alone.
        if (isInBluetoothCheckTab()) {
            // Dialogs are allowed unless the activity has recorded that Bluetooth access was
            // refused. Enabled is queried only when Bluetooth is available.
            boolean isAvailable = isBluetoothAvailable(!MainActivity.REFUSED_BLUETOOTH_ACCESS);
            boolean isEnabled = isAvailable && isBluetoothEnabled(!MainActivity.REFUSED_BLUETOOTH_ACCESS);
            boolean isOk = isAvailable && isEnabled;
            // On failure this shows the disabled tab. When the check passes again while that tab
            // is shown, the user is sent back to a refreshed start tab.
            setBluetoothDisabledTab(!isOk);

            // Scanning starts only from the connecting tab with no device held or being
            // disconnected; see isAllowBleScan.
            if (isOk && isAllowBleScan()) {
                startBleScan();
            }
        }
    }

    /**
     * With forSet true it switches to the disabled tab unless already there. With false it acts
     * only when the disabled tab is current, restarting from the start tab; any other tab is left
     * unchanged.
     */
    private void setBluetoothDisabledTab(boolean forSet) {
        if (forSet) {
            if (getCurrentTabNo() != TAB_NO_BLUETOOTH_DISABLED) {
                setVisibleTab(TAB_NO_BLUETOOTH_DISABLED);
            }
        } else { //if not set
            if (getCurrentTabNo() == TAB_NO_BLUETOOTH_DISABLED) {
                //restart
                TabFragInfoStartDeviceConfig fragStart = (pagerAdapter != null)
                        ? pagerAdapter.getFragInfoStartDeviceConfig()
                        : null;
                if (fragStart != null) {
                    DeviceType deviceType = (device != null) ?
                            DeviceType.getType(device.getEntity().getType())
                            : DeviceType.HEATER;
                    fragStart.setState(deviceType,
                            FragDeviceChangeRouter.this::actionToConnecting);
                }

                setVisibleTab(TAB_NO_INFO_START_DEVICE_CONFIG);
            }
        }
    }

    /**
     * A non-null callback is passed only when dialogs are allowed, and its answer is ignored. The
     * method returns the immediate result of the shared check. With checkAndDialog false, null is
     * passed.
     */
    private boolean isBluetoothAvailable(boolean checkAndDialog) {
        FragBaseCommon.IRunnableWith<Boolean> action = (checkAndDialog) ?
                (granted) -> { }
                : null;

        return getSharedData().getIsBluetoothAvailable().run(action);//can show dialog
    }

    /**
     * Works like isBluetoothAvailable, but when the callback later reports Bluetooth still
     * disabled, maybeStartBleScan runs again and re-evaluates the disabled tab.
     */
    private boolean isBluetoothEnabled(boolean checkAndDialog) {
        FragBaseCommon.IRunnableWith<Boolean> action = (checkAndDialog) ?
                (enabled) -> { if (!enabled) { maybeStartBleScan(); } }
                : null;

        return getSharedData().getIsBluetoothEnabled().run(action);//can show dialog
    }

    private boolean isInBluetoothCheckTab() {
        switch (getCurrentTabNo()) {
            case TAB_NO_INFO_START_DEVICE_CONFIG:
            case TAB_NO_BLE_CONNECTING:
            case TAB_NO_BLUETOOTH_DISABLED:
                return true;
        }
        return false;
    }

    /**
     * Preconditions: a device is set, the pager exists, the connecting tab is current and no BLE
     * device is held. In any other state the method only logs.
     */
    private void startBleScan() {
        int currentTabNo = getCurrentTabNo();
        if (device != null && viewPager != null && currentTabNo == TAB_NO_BLE_CONNECTING && bleDevice == null) {
            //NOTE: wifi scan is not started here, but later - when BLE is connected

            TabFragProgress progressFrag = (pagerAdapter != null) ? pagerAdapter.getFragConnecting() : null;
            if (progressFrag != null) {
                // false gives the progress page its "connecting" title. The same class shows
                // "changing" on the changing tab.
                progressFrag.setState(false);
            }

            FragmentSharedData data = getSharedData();
            // A search already running is reused. Otherwise a new one is started with the
            // arguments 20000L and 0L. The listener is added only when a search is known to be
            // running.
            boolean isStartDone = data.getBleClientManager().isSearchEnabled()
                    || data.getBleClientManager().doStartDeviceSearch(20000L, 0L);

            if (isStartDone) {
                data.getBleClientManager().addListener(foundBleDeviceListener, true);
            } else {
                Log.e(LOG_TAG, "startBleScan: unexpected state2");
            }

        } else {
            Log.e(LOG_TAG, "startBleScan: unexpected state");
        }
    }

    private void stopBleScan() {
        FragmentSharedData data = getSharedData();
        if (data != null) {
            // The listener is removed before the search is stopped, so it is no longer registered
            // when the stop takes effect.
            data.getBleClientManager().removeListener(foundBleDeviceListener);//just in case
            data.getBleClientManager().doStopDeviceSearch();
        }
    }

    /**
     * Needs the connecting tab, no device in use and no pending disconnect. A device still
     * awaiting its disconnect event blocks scanning until afterBleDisconnected clears it.
     */
    private boolean isAllowBleScan() {
        if (getCurrentTabNo() != TAB_NO_BLE_CONNECTING) {
            return false;
        }
        return bleDevice == null && disconnectingBleDevice == null;
    }

    /**
     * Registers bleDeviceListener first so no event is missed. An already connected device is
     * passed straight to onConnected. A device that is already connecting simply waits for its
     * event.
     */
    private void connectBle() {
        if (bleDevice != null) {
            bleDevice.addListener(bleDeviceListener);
            if (bleDevice.isConnected()) {
                bleDeviceListener.onConnected(bleDevice);//trigger
            } else if (!bleDevice.isConnecting() && !bleDevice.doTryConnect()) {//error trying connect
                // When doTryConnect fails at once, the device is dropped and scanning restarts
                // through maybeStartBleScan, which needs bleDevice to be null.
                bleDevice.removeListener(bleDeviceListener);
                bleDevice = null;//unexpected
                secureListWifiCommand = null;
                maybeStartBleScan();
            }
        } else {
            Log.e(LOG_TAG, "connectBle: bleDevice null!!!");
        }
    }

    protected AdaxBleClientManager.IManagerEventListener foundBleDeviceListener
            = new AdaxBleClientManager.IManagerEventListener() {
        // Asks the manager for freshly scanned results only, for any device type (null) and with a
        // maximum age of 0.
        @Override
        public boolean isOnlyScanned() {
            return true;
        }

        @Override
        public void onGotDevices(List<AdaxDevice> list) {

            // The entity's MAC id is byte-reversed before it is compared with the advertised
            // config MAC id. For example, 0x0102030405060708L becomes 0x0807060504030201L.
            Long reversedMacAddress = (device != null) ? Long.reverseBytes(device.getEntity().getMacId()) : null;
            AdaxDevice scanned = null;
            if (reversedMacAddress != null
                    && list != null && list.size() > 0) {
                for (AdaxDevice candidate : list) {
                    // A candidate must match the MAC, report registered as TRUE and report managed
                    // externally as FALSE. A null flag fails either test. The first match in the
                    // list wins.
                    if (candidate.getConfigMacId() != null
                            && candidate.getConfigMacId().equals(reversedMacAddress)
                            && Boolean.TRUE.equals(candidate.getConfigRegistered())
                            && Boolean.FALSE.equals(candidate.getConfigManagedExternally())) {
                        scanned = candidate;
                        break;
                    }
                }
            }

            // A batch with no match is ignored, and the search keeps running until a match is
            // found or its state changes.
            if (scanned != null) {
                afterBleScanned(scanned);
            }
        }

        @Override
        public void onSearchStateChange(boolean isSearching, boolean isFinished, Integer errorCode) {
            // Any search state change not flagged as finished ends the whole flow with
            // ERROR_UNKNOWN.
            if (!isFinished) {
                afterBleScannedFail();//timeout/stopped
            }
        }

        @Override
        public DeviceType getWantedConfigDeviceType() {
            return null;
        }

        @Override
        public long getMaxAgeMS() {//here scan for "new" devices - disregard cache
            return 0;
        }
    };

    /**
     * Takes over the first matching device. A call while a device is already held is only logged
     * and changes nothing.
     */
    private void afterBleScanned(AdaxDevice scanned) {
        if (bleDevice != null) {
            Log.e(LOG_TAG, "afterBleScanned: bleDevice not null!!!");
        } else {
            if (disconnectingBleDevice != null) {
                Log.e(LOG_TAG, "afterBleScanned: disconnecting!!!");
            }

            // Stopping the scan also removes foundBleDeviceListener, so no second match or search
            // event reaches this fragment after a device has been chosen.
            stopBleScan();

            bleDevice = scanned;
            DeviceType type = (device != null) ? DeviceType.getType(device.getEntity().getType()) : DeviceType.HEATER;
            // Secure types need the cloud list command before connecting, so for them connectBle
            // runs in afterCloudPreregisteredCommandListWifi. Other types connect now.
            if (type.isSecure()) {
                requestCloudPreregisteredCommandListWifi();
            } else {
                connectBle();
            }
        }
    }

    private void afterBleScannedFail() {
        Log.e(LOG_TAG, "afterBleScannedFail");

        afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
    }
    //endregion

    //region connect & communicate with BLE
    protected void afterCloudPreregisteredCommandListWifi(AdaxDevice device,
                                                          GetDevicePreregisteredCommandResponse response,
                                                          long entityId,
                                                          ClientErrorHolder errorHolder) {
        // Handles the cloud answer for the list command. An error is treated like a missing
        // response. The device is the one captured when the request was made, and the result is
        // dropped if bleDevice has changed since.
        GetDevicePreregisteredCommandResponse data = response;
        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("CloudPreregisteredCommandListWifi", errorHolder);
            data = null;//show err
        }
        if (bleDevice != device) {
            Log.e(LOG_TAG, "afterCloudPreregisteredCommandListWifi device changed, ignoring");
        } else if (data != null) {
            // Kept until the link is up. afterBleConnected sends it as a secure message.
            secureListWifiCommand = data.getCommand();

            connectBle();
        } else {
            afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
        }
    }

    /**
     * The scanned device must report a preregistration id equal to the entity id, otherwise the
     * flow fails at once. The scanned device is captured for the callback so a later device change
     * can be detected.
     */
    private void requestCloudPreregisteredCommandListWifi() {
        AdaxDevice scanned = bleDevice;
        Long gwPreregId = (scanned != null) ? scanned.getConfigPreregId() : null;
        if (gwPreregId != null && gwPreregId.equals(device.getEntity().getId())) {
            getSharedData().getDataManager().devicePreregisteredGetListWifiCommand(
                    gwPreregId,
                    -1,//default
                    (cmdResponse, entityId, errorHolder) -> { FragDeviceChangeRouter.this.afterCloudPreregisteredCommandListWifi(scanned, cmdResponse, entityId, errorHolder); });
        } else {
            Log.e(LOG_TAG, "requestCloudPreregisteredCommandListWifi: unexpected state");
            afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
        }
    }

    /**
     * Handles the cloud answer for the change command. On success the returned bytes are sent over
     * BLE, and the outcome goes to afterBleChangeWifi just as on the plain path. An error, a
     * missing response or a refused send ends the flow with ERROR_UNKNOWN, and a changed device
     * drops the result.
     */
    protected void afterCloudPreregisteredCommandChangeWifi(AdaxDevice device,
                                                          GetDevicePreregisteredCommandResponse response,
                                                          long entityId,
                                                          ClientErrorHolder errorHolder) {
        GetDevicePreregisteredCommandResponse data = response;
        if (ProjectUIUtils.isError(errorHolder)) {
            ProjectUIUtils.logCommonError("CloudPreregisteredCommandChangeWifi", errorHolder);
            data = null;//show err
        }
        if (bleDevice != device) {
            Log.e(LOG_TAG, "afterCloudPreregisteredCommandChangeWifi device changed, ignoring");
        } else if (data != null) {
            if (!requestPreregistedBleChangeWifi(
                    device,
                    data.getCommand(),
                    (status) -> afterBleChangeWifi(device, status))) {
                afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);

            }
        } else {
            afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
        }
    }

    /**
     * Uses the same preregistration id check as the list request. The cloud also receives the
     * chosen SSID number and the password variations, and the scanned device is captured for the
     * result check.
     */
    private void requestCloudPreregisteredCommandChangeWifi(int ssidNo, List<byte[]> passes) {
        AdaxDevice scanned = bleDevice;
        Long gwPreregId = (scanned != null) ? scanned.getConfigPreregId() : null;
        if (gwPreregId != null && gwPreregId.equals(device.getEntity().getId())) {
            getSharedData().getDataManager().devicePreregisteredGetChangeWifiCommand(
                    gwPreregId,
                    ssidNo,
                    passes,
                    -1,//default
                    (cmdResponse, entityId, errorHolder) -> { FragDeviceChangeRouter.this.afterCloudPreregisteredCommandChangeWifi(scanned, cmdResponse, entityId, errorHolder); });
        } else {
            Log.e(LOG_TAG, "requestCloudPreregisteredCommandChangeWifi: unexpected state");
            afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);

        }
    }

    /**
     * Once connected, the WiFi list is requested. A connect event for a device other than
     * bleDevice is answered by disconnecting that device.
     */
    private void afterBleConnected(AdaxDevice scanned) {
        if (bleDevice != scanned) {
            Log.e(LOG_TAG, "afterBleConnected device changed, ignoring");
            scanned.doTryDisconnect();
        } else {
            DeviceType type = (device != null) ? DeviceType.getType(device.getEntity().getType()) : DeviceType.HEATER;
            if (type.isSecure()) {
                // The stored cloud command is sent. The call returns false when that command is
                // null or the link has dropped, which ends the flow.
                if (!requestPreregistedBLEWifiList(
                        scanned,
                        secureListWifiCommand,
                        (lw) -> afterBleListWifi(scanned,
                                (lw != null) ? lw.status : null,
                                (lw != null) ? lw.wifiList : null)
                )) {
                    Log.e(LOG_TAG, "afterBleConnected: failed assembling message");
                    afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
                }
            } else {
                // The lambda unpacks ListWiFiResponse, and a null response is passed on as a null
                // status and list, which afterBleListWifi treats as failure.
                if (!requestBleListWifi(scanned, (lw) -> afterBleListWifi(scanned,
                        (lw != null) ? lw.status : null,
                        (lw != null) ? lw.wifiList : null))) {//send buffer
                    Log.e(LOG_TAG, "afterBleConnected: failed assembling message");
                    afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
                }
            }
        }
    }

    private void afterBleDisconnected(AdaxDevice scanned, boolean lost) {
        // The shared listener is removed from this device whatever the case, so a device that is
        // gone never reports again.
        scanned.removeListener(bleDeviceListener);//in all cases

        // Expected disconnect, after forceDisconnectBleDevice or actionToChanged: the mark is
        // cleared, and bleDevice too if it is the same device, without ending the flow.
        if (disconnectingBleDevice == scanned) {
            Log.e(LOG_TAG, "afterBleDisconnected: expected, ignoring");
            disconnectingBleDevice = null;
            if (bleDevice == scanned) {
                bleDevice = null;
                secureListWifiCommand = null;
            }
            //expected
        } else if (bleDevice == scanned) {
            //error!!!
            Log.e(LOG_TAG, "afterBleDisconnected: unexpected disconnect, fail");
            // An unplanned loss of the current device ends the flow with ERROR_UNKNOWN.
            bleDevice = null;
            secureListWifiCommand = null;
            afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
        } else {
            // A disconnect of any other device is only logged.
            Log.e(LOG_TAG, "afterBleDisconnected: unexpected disconnect, ignoring");
        }
    }

    /**
     * Ends the change step. OK from the current device shows the done tab. Any other status goes
     * unchanged to the delegate, and results for an old device are ignored.
     */
    protected void afterBleChangeWifi(AdaxDevice device, AdaxDevice.CommandStatus status) {
        if (bleDevice != device) {
            Log.w(LOG_TAG, "afterBleChangeWifi: device changed, ignoring");
        } else if (status == AdaxDevice.CommandStatus.OK) {
            actionToChanged();
        } else {
            Log.e(LOG_TAG, "afterBleChangeWifi failed " + status);
            afterProcessFinished(status);
        }
    }

    /**
     * The list step needs OK_PACKETS rather than OK, and at least one entry. A null or empty list
     * fails because there is nothing to choose from.
     */
    protected void afterBleListWifi(AdaxDevice device, AdaxDevice.CommandStatus status, List<byte[]> list) {
        if (bleDevice != device) {
            Log.w(LOG_TAG, "afterBleListWifi: device changed, ignoring");
        } else if (status == AdaxDevice.CommandStatus.OK_PACKETS) {
            if (((list != null) ? list.size() : 0) > 0) {
                actionToWifiSelect(list);
            } else {
                Log.w(LOG_TAG, "afterBleListWifi: no accessible wifi");
                afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
            }
        } else {
            Log.e(LOG_TAG, "afterBleListWifi: failed");
            afterProcessFinished(AdaxDevice.CommandStatus.ERROR_UNKNOWN);
        }
    }

    /**
     * Sends the plain list command and returns true only when the device is connected and accepted
     * it. The callback always runs postAction. Data is nulled on a communication error or on any
     * status other than OK_PACKETS, so no list is built from a failed reply.
     */
    private boolean requestBleListWifi(AdaxDevice device, FragBaseCommon.IRunnableWith<ListWiFiResponse> postAction) {
        if (device != null && device.isConnected()) {
            if (device.doSendConfigListWifi((final byte result, byte[] data, final boolean error) -> {
                        //got responses
                        AdaxDevice.CommandStatus status = AdaxDevice.CommandStatus.getById(result);
                        if (error) {
                            Log.e(LOG_TAG, "afterListWifi: failed in device communication");
                            data = null;
                        } else if (status != AdaxDevice.CommandStatus.OK_PACKETS) {
                            Log.e(LOG_TAG, "afterListWifi: failed " + result);
                            data = null;
                        }
                        if (postAction != null) {
                            postAction.run(new ListWiFiResponse(status, AdaxDevice.getWifiListSSIDS(data)));//even if failed
                        }
                    }
            )) {
                return true;
            } else {
                Log.e(LOG_TAG, " requestBleListWifi: failed setting command");
            }
        } else {
            Log.e(LOG_TAG, " requestBleListWifi: not connected or invalid params");
        }
        return false;
    }

    /**
     * Sends the plain change command with the SSID number, password variations and device
     * password. In the callback the error flag only adds a log, and the status mapped from the
     * result byte is passed on either way for the caller to judge.
     */
    private boolean requestBleChangeWifi(AdaxDevice device, int ssidNo, List<byte[]> passes, String devicePassword, FragBaseCommon.IRunnableWith<AdaxDevice.CommandStatus> postAction) {
        if (device != null && device.isConnected() && passes != null && passes.size() > 0 && devicePassword != null) {
            if (device.doSendConfigRegisteredChangeWifi(ssidNo, passes, devicePassword, (final byte result, final byte[] data, final boolean error) -> {
                        //got response
                        AdaxDevice.CommandStatus status = AdaxDevice.CommandStatus.getById(result);
                        if (error) {
                            Log.e(LOG_TAG, "afterChangeWifi: failed in device communication");
                        } else if (status != AdaxDevice.CommandStatus.OK) {
                            Log.e(LOG_TAG, "afterChangeWifi: failed " + result);
                        }
                        if (postAction != null) {
                            postAction.run(status);//notify caller
                        }
                    }
            )) {
                return true;
            } else {
                Log.e(LOG_TAG, "requestBleChangeWifi: failed setting command");
            }
        } else {
            Log.e(LOG_TAG, "requestBleChangeWifi: not connected or invalid params");
        }
        return false;
    }

    /**
     * Secure counterpart of requestBleListWifi. The cloud command bytes are sent unchanged, and
     * the reply is handled the same way, with data nulled on an error or on a non-OK_PACKETS
     * status.
     */
    private boolean requestPreregistedBLEWifiList(AdaxDevice device, byte[] command, FragBaseCommon.IRunnableWith<ListWiFiResponse> postAction) {
        if (device != null && device.isConnected() && command != null) {
            if (device.doSendPreregisteredSecureMessage(command, (final byte result, byte[] data, final boolean error) -> {
                        //got responses
                        AdaxDevice.CommandStatus status = AdaxDevice.CommandStatus.getById(result);
                        if (error) {
                            Log.e(LOG_TAG, "afterPreregistedBLEListWifi: failed in device communication");
                            data = null;
                        } else if (status != AdaxDevice.CommandStatus.OK_PACKETS) {
                            Log.e(LOG_TAG, "afterPreregistedBLEListWifi: failed " + result);
                            data = null;
                        }

                        if (postAction != null) {
                            postAction.run(new ListWiFiResponse(status, AdaxDevice.getWifiListSSIDS(data)));//even if failed
                        }
                    }
            )) {
                return true;
            } else {
                Log.e(LOG_TAG, "requestPreregistedBLEWifiList: failed setting command");
            }
        } else {
            Log.e(LOG_TAG, "requestPreregistedBLEWifiList: not connected or invalid params");
        }
        return false;
    }

    /**
     * Secure counterpart of requestBleChangeWifi. The callback logs an error flag or a non-OK
     * status and still passes the mapped status on.
     */
    private boolean requestPreregistedBleChangeWifi(AdaxDevice device, byte[] command, FragBaseCommon.IRunnableWith<AdaxDevice.CommandStatus> postAction) {
        if (device != null && device.isConnected() && command != null) {
            if (device.doSendPreregisteredSecureMessage(command, (final byte result, final byte[] data, final boolean error) -> {
                        //got response
                        AdaxDevice.CommandStatus status = AdaxDevice.CommandStatus.getById(result);
                        if (error) {
                            Log.e(LOG_TAG, "afterPreregistedBleChangeWifi: failed in device communication");
                        } else if (status != AdaxDevice.CommandStatus.OK) {
                            Log.e(LOG_TAG, "afterPreregistedBleChangeWifi: failed " + result);
                        }
                        if (postAction != null) {
                            postAction.run(status);//notify caller
                        }
                    }
            )) {
                return true;
            } else {
                Log.e(LOG_TAG, "requestPreregistedBleChangeWifi: failed setting command");
            }
        } else {
            Log.e(LOG_TAG, "requestPreregistedBleChangeWifi: not connected or invalid params");
        }
        return false;
    }
    //endregion

    //region connect bluetooth specific callbacks
    private AdaxDevice.IAdaxBleDeviceEventListener bleDeviceListener = new AdaxDevice.IAdaxBleDeviceEventListener() {
        // One listener instance serves every device. Each event carries its device, and the
        // handlers compare it with bleDevice.
        @Override
        public void onConnected(AdaxDevice scanned) {
            afterBleConnected(scanned);
        }

        @Override
        public void onDisconnected(AdaxDevice scanned, boolean lost) {
            afterBleDisconnected(scanned, lost);
        }
    };
    //endregion

    //region Helper classes and types

    public interface IDelegate {
        /**
         * Called with the device and the final status: OK after the done tab, otherwise the
         * failing status.
         */
        void finished(DeviceWrapper device, AdaxDevice.CommandStatus status);
    }

    /**
     * Creates each tab fragment on first use and keeps it. setState can therefore reach a tab
     * before it is shown, and every lookup returns the same instance.
     */
    private static class DeviceChangeRouterPagerAdapter extends ChangeRouterPagerAdapter {
        private TabFragInfoStartDeviceConfig fragStartConfig;
        private TabFragWifiSelect fragWifiSelect;
        private TabFragWifiConfig fragWifiConfig;
        private TabFragProgress fragConnecting;
        private TabFragProgress fragChanging;
        private TabFragChanged fragChanged;
        private TabFragBluetoothDisabled fragBluetoothDisabled;

        public DeviceChangeRouterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected TabFragChangeRouterPaged getFragForTabNo(int tabNo) {
            TabFragChangeRouterPaged frag = null;
            switch (tabNo) {
                case -1:
                    break;
                case TAB_NO_BLE_CONNECTING:
                    frag = getFragConnecting();
                    break;
                case TAB_NO_WIFI_SELECT:
                    frag = getFragWifiSelect();
                    break;
                case TAB_NO_WIFI_CONFIG:
                    frag = getFragWifiConfig();
                    break;
                case TAB_NO_CHANGING:
                    frag = getFragChanging();
                    break;
                case TAB_NO_CHANGED:
                    frag = getFragChanged();
                    break;
                case TAB_NO_BLUETOOTH_DISABLED:
                    frag = getFragBluetoothDisabled();
                    break;
                case TAB_NO_INFO_START_DEVICE_CONFIG:
                default:
                    frag = getFragInfoStartDeviceConfig();
                    break;
            }
            if (frag != null) {
                frag.setTabNo(tabNo);
            }
            return frag;
        }

        public TabFragInfoStartDeviceConfig getFragInfoStartDeviceConfig() {
            if (fragStartConfig == null) {
                fragStartConfig = new TabFragInfoStartDeviceConfig();
            }
            return fragStartConfig;
        }

        public TabFragProgress getFragConnecting() {
            if (fragConnecting == null) {
                fragConnecting = new TabFragProgress();
            }
            return fragConnecting;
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

        public TabFragProgress getFragChanging() {
            if (fragChanging == null) {
                fragChanging = new TabFragProgress();
            }
            return fragChanging;
        }

        public TabFragChanged getFragChanged() {
            if (fragChanged == null) {
                fragChanged = new TabFragChanged();
            }
            return fragChanged;
        }

        public TabFragBluetoothDisabled getFragBluetoothDisabled() {
            if (fragBluetoothDisabled == null) {
                fragBluetoothDisabled = new TabFragBluetoothDisabled();
            }
            return fragBluetoothDisabled;
        }
    }

    /**
     * Start tab. It shows device-type-specific instructions and an image, and its OK button runs
     * the next action.
     */
    public static class TabFragInfoStartDeviceConfig extends TabFragChangeRouterPaged {
        //fragment arguments
        private DeviceType deviceType;
        private Runnable runnableNext;

        //widgets
        private TextView textTitle;
        private TextView textMessage;
        private View layoutImageHeaterSecure;
        private View layoutImageHeater;
        private View layoutImageFloorHeater;
        private View layoutImagePlug;
        private View layoutImageVG11Ble;
        private View layoutImagePlugBle;
        private View layoutImageGlamoxWT2;
        private Button buttonOK;

        /**
         * May be called before the view exists. refreshUI skips missing widgets, and onCreateView
         * calls it again.
         */
        public void setState(DeviceType type, Runnable runnableNext) {
            this.deviceType = type;
            this.runnableNext = runnableNext;
            refreshUI();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ViewGroup view;
            if (getSharedData() == null) {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            } else {
                view = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_device_info_ble_start_pairing, container, false);
                textTitle = view.findViewById(R.id.text_title);
                textMessage = view.findViewById(R.id.text_message);
                layoutImageHeaterSecure = view.findViewById(R.id.layout_heater_secure_image);
                layoutImageHeater = view.findViewById(R.id.layout_heater_image);
                layoutImagePlug = view.findViewById(R.id.layout_plug_image);
                layoutImagePlugBle = view.findViewById(R.id.layout_plug_ble_image);
                layoutImageFloorHeater = view.findViewById(R.id.layout_floor_heater_image);
                layoutImageVG11Ble = view.findViewById(R.id.layout_vg11_ble_image);
                layoutImageGlamoxWT2 = view.findViewById(R.id.layout_heater_glamox_wt2_image);
                buttonOK = view.findViewById(R.id.button_ok);

                if (buttonOK != null) {
                    buttonOK.setOnClickListener((v) -> { TabFragInfoStartDeviceConfig.this.actionNext(); });
                }

                refreshUI();//data was set before
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage = null;
            layoutImageHeaterSecure = null;
            layoutImageHeater = null;
            layoutImagePlug = null;
            layoutImageFloorHeater = null;
            layoutImageVG11Ble = null;
            layoutImageGlamoxWT2 = null;
            buttonOK = null;
            super.onDestroyView();
        }

        /**
         * Title and message have three cases: the floor heater, the four plug BLE types, and the
         * BLE heater text for every other type.
         */
        private void refreshUI() {
            if (deviceType != null && textTitle != null) {
                Context context = textTitle.getContext();
                String title = null;
                switch (deviceType) {
                    case FLOOR_HEATER_S3:
                        title = context.getString(R.string.device_add_device_info3_title_floor_heater);
                        break;
                    case PLUG_BLE_SECURE:
                    case PLUG_BLE_HEATER_SECURE:
                    case PLUG_BLE:
                    case PLUG_BLE_HEATER:
                        title = context.getString(R.string.device_add_device_info3_title_plug);
                        break;
                    default:
                        title = context.getString(R.string.device_add_device_info3_title_heater_ble);
                        break;
                }
                textTitle.setText(title);
            }

            if (deviceType != null && textMessage != null) {
                Context context = textMessage.getContext();
                String message1 = null;
                switch (deviceType) {
                    case FLOOR_HEATER_S3:
                        message1 = context.getString(R.string.device_add_device_info3_message_1_floor_heater);
                        break;
                    case PLUG_BLE_SECURE:
                    case PLUG_BLE_HEATER_SECURE:
                    case PLUG_BLE:
                    case PLUG_BLE_HEATER:
                        message1 = context.getString(R.string.device_add_device_info3_message_1_plug_2);
                        break;
                    default:
                        message1 = context.getString(R.string.device_add_device_info3_message_1_heater_ble);
                        break;
                }
                textMessage.setText(message1);
            }

            //images
            if (deviceType != null) {
                // The image switch is finer than the text: only the layout matching the type is
                // set visible. Types not listed, HEATER among them, show the heater image.
                switch (deviceType) {
                    case HEATER_BLE_SECURE:
                        if (layoutImageHeaterSecure != null) {
                            layoutImageHeaterSecure.setVisibility(View.VISIBLE);
                        }
                        break;
                    case HEATER_VG11_BLE_SECURE:
                    case HEATER_VG11_BLE:
                        if (layoutImageVG11Ble != null) {
                            layoutImageVG11Ble.setVisibility(View.VISIBLE);
                        }
                        break;
                    case HEATER_GLAMOX_3001_BLE_SECURE:
                    case HEATER_GLAMOX_3001_BLE:
                        if (layoutImageGlamoxWT2 != null) {
                            layoutImageGlamoxWT2.setVisibility(View.VISIBLE);
                        }
                        break;
                    case FLOOR_HEATER_S3:
                        if (layoutImageFloorHeater != null) {
                            layoutImageFloorHeater.setVisibility(View.VISIBLE);
                        }
                        break;
                    case PLUG_BLE_SECURE:
                    case PLUG_BLE_HEATER_SECURE:
                    case PLUG_BLE:
                    case PLUG_BLE_HEATER:
                        if (layoutImagePlugBle != null) {
                            layoutImagePlugBle.setVisibility(View.VISIBLE);
                        }
                        break;
                    case PLUG:
                        if (layoutImagePlug != null) {
                            layoutImagePlug.setVisibility(View.VISIBLE);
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
            if (runnableNext != null) {
                runnableNext.run();
            }
        }
    }

    /**
     * Used for both the connecting and the changing tab, and isChanging picks which title is
     * shown.
     */
    public static class TabFragProgress extends TabFragChangeRouterPaged {
        //data
        private boolean isChanging;

        //widgets
        private TextView textTitle;

        public void setState(boolean isChanging) {
            this.isChanging = isChanging;
            refreshUI();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ViewGroup view;
            if (getSharedData() == null) {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            } else {
                view = (ViewGroup) inflater.inflate(R.layout.frag_device_change_router_tab_progress, container, false);
                textTitle = view.findViewById(R.id.text_title);

                refreshUI();//data was set before
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            super.onDestroyView();
        }

        private void refreshUI() {
            if (textTitle != null) {
                Context ctx = textTitle.getContext();

                // For example, setState(true) from actionToChanging shows the changing title, and
                // setState(false) from startBleScan shows the connecting title.
                int titleResId = (isChanging) ?
                        R.string.device_change_router_changing_title
                        : R.string.device_change_router_connecting_title;
                textTitle.setText(ctx.getString(titleResId));
            }
        }
    }

    public static class TabFragWifiSelect extends TabFragChangeRouterPaged {
        //data
        private List<WiFiNetwork> ssids;//list of all available ssids
        private WiFiNetwork selected;
        private IRunnableWith<WiFiNetwork> runnableNext;
        private IRunnableWith<WiFiNetwork> afterSelected;

        //widgets
        private RecyclerView recyclerView;
        private ContentAdapterSSIDS listAdapter;
        private Button buttonOK;

        /**
         * Decodes each raw SSID as ISO-8859-1 and keeps only the first entry per decoded name,
         * together with its position in the raw list, which later becomes ssidNo. For example, the
         * names home, guest, home give home at 0 and guest at 1. Any earlier selection is cleared.
         */
        public void setState(List<byte[]> rawssids, IRunnableWith<WiFiNetwork> runnableNext) {
            int sz = (rawssids != null) ? rawssids.size() : 0;
            List<WiFiNetwork> networks = new ArrayList<>(sz);//worst case
            Set<String> dedup = new LinkedHashSet<>(rawssids.size());
            for (int idx = 0; idx < sz; ++idx) {
                byte[] rawssid = rawssids.get(idx);
                String ssidName = ByteConversionUtils.decodeISO88591(rawssid);
                if (!dedup.contains(ssidName))
                {
                    networks.add(new WiFiNetwork(rawssid, idx, ssidName));
                    dedup.add(ssidName);
                }
            }
            ssids = networks;
            selected = null;

            this.runnableNext = runnableNext;
            // Row clicks from the adapter come back through this callback into afterSelected.
            this.afterSelected = (selected) -> { TabFragWifiSelect.this.afterSelected(selected); };
            refreshUI(true);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ViewGroup view;
            if (getSharedData() == null) {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            } else {
                view = (ViewGroup) inflater.inflate(R.layout.frag_device_add_wifi_select, container, false);

                recyclerView = view.findViewById(R.id.recycler_view);
                if (recyclerView != null) {
                    recyclerView.setNestedScrollingEnabled(false);

                    Context context = container.getContext();
                    LinearLayoutManager lm = new LinearLayoutManager(context);
                    recyclerView.setLayoutManager(lm);
                    RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                    // Change animations are turned off. Every selection update rebinds all rows
                    // through notifyDataSetChanged.
                    if (itemAnimator instanceof SimpleItemAnimator) {
                        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                    }

                    listAdapter = new ContentAdapterSSIDS();
                    // Data set by setState before the view existed is handed to the new adapter
                    // here.
                    listAdapter.setData(ssids, selected, afterSelected, context);
                    recyclerView.setAdapter(listAdapter);
                }

                buttonOK = view.findViewById(R.id.button_ok);
                if (buttonOK != null) {
                    buttonOK.setOnClickListener((v) -> { TabFragWifiSelect.this.actionNext(); });
                }
                refreshUI(false);//data was set before
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            recyclerView = null;
            listAdapter = null;
            buttonOK = null;
            super.onDestroyView();
        }

        /**
         * With updateChoices the adapter is reloaded with the current list. The OK button is
         * enabled only while a network is selected.
         */
        private void refreshUI(boolean updateChoices) {
            if (updateChoices) {
                Context ctx = (recyclerView != null) ? recyclerView.getContext() : null;
                if (listAdapter != null && ctx != null) {
                    listAdapter.setData(ssids, selected, afterSelected, ctx);
                }
            }
            if (buttonOK != null) {
                buttonOK.setEnabled(selected != null);
            }
        }

        /**
         * Stores the choice and repaints the highlight. The list itself is left unchanged.
         */
        protected void afterSelected(WiFiNetwork selected) {
            this.selected = selected;
            if (listAdapter != null) {
                listAdapter.setSelectedItem(selected);
            }
            refreshUI(false);
        }

        protected void actionNext() {
            if (runnableNext != null && selected != null) {
                runnableNext.run(selected);
            }
        }
    }

    /**
     * Config tab. The SSID comes read-only from the selection, and the password is prefilled from
     * preferences and validated on every edit.
     */
    public static class TabFragWifiConfig extends TabFragChangeRouterPaged {
        //preselected data for ssid
        private byte[] preselectedSSID;
        private int preselectedSSIDNo;
        private String preselectedSSIDStr;

        //data for password to store
        private String filledPassForSSID;//"key" to store

        //fragment arguments
        private IRunnableWith<NetworkInfo> runnableNext;

        //widgets
        private TextInputLayout editSSIDLayout;
        protected EditText editSSID;
        private TextInputLayout editPassLayout;
        protected EditText editPass;
        private Button buttonOK;
        private View wifiWarning;

        /**
         * Clearing the fill marker and the typing flag makes the password refill for the new SSID.
         * If the view does not exist yet, fillDefaultParams does nothing here and onCreateView
         * fills it later.
         */
        public void setState(byte[] preselectedSSID, int preselectedSSIDNo, String preselectedSSIDStr, IRunnableWith<NetworkInfo> runnableNext) {
            this.preselectedSSID = preselectedSSID;
            this.preselectedSSIDNo = preselectedSSIDNo;
            this.preselectedSSIDStr = preselectedSSIDStr;

            this.runnableNext = runnableNext;

            filledPassForSSID = null;
            passwordStartedTyping = false;
            fillDefaultParams(preselectedSSIDStr);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ViewGroup view;
            if (getSharedData() == null) {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            } else {
                view = (ViewGroup) inflater.inflate(R.layout.frag_device_change_router_tab_wifi_config, container, false);
                editSSIDLayout = view.findViewById(R.id.editSSIDLayout);
                editSSID = view.findViewById(R.id.editWifiSSID);
                if (editSSID != null) {
                    // SSID edits rerun validation. The field is disabled, so only programmatic
                    // setText triggers this.
                    editSSID.addTextChangedListener(new EditTextChangeListener(() -> checkParamsAndRefreshUI()));
                }
                editPassLayout = view.findViewById(R.id.editPassLayout);
                editPass = view.findViewById(R.id.editPass);
                if (editPass != null) {
                    editPass.addTextChangedListener(editChangeListenerPass);
                }
                buttonOK = view.findViewById(R.id.button_ok);
                if (buttonOK != null) {
                    buttonOK.setOnClickListener((v) -> { TabFragWifiConfig.this.actionNext(); });
                }
                wifiWarning = view.findViewById(R.id.wifi_warning);

                // The field is prefilled first and validated next, so errors, the button and the
                // warning match the prefilled password.
                fillDefaultParams(preselectedSSIDStr);//data was set before
                checkParamsAndRefreshUI();
                filledPassForSSID = null;//set again, because second call fills
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            editSSIDLayout = null;
            editSSID = null;
            editPassLayout = null;
            editPass = null;
            buttonOK = null;
            super.onDestroyView();
        }

        /**
         * Picks the password: if the last auto-config SSID equals this name, the last saved
         * password; otherwise the password stored for this name. For example, with last = home,
         * choosing home gives its saved password and choosing guest gives getWifiPassword for
         * guest.
         */
        private void fillDefaultParams(String ssidName) {
            if (editPass != null) {
                PreferenceData prefData = getSharedData().getPreferences();
                if (prefData != null) {
                    String lastUsedSsid = prefData.getAutoConfLastWifiSSID();
                    String newPass = (lastUsedSsid != null && lastUsedSsid.equals(ssidName)) ?
                            prefData.getAutoConfLastWifiPass() : prefData.getWifiPassword(ssidName);
                    // Refills only when the field was not yet filled for this SSID, so repeat
                    // calls keep what the user typed. The listener is detached while text is set,
                    // so the fill does not count as typing.
                    if (filledPassForSSID == null || !filledPassForSSID.equals(ssidName)) {//no clear no refill
                        editPass.removeTextChangedListener(editChangeListenerPass);
                        editPass.setText(newPass);
                        editPass.addTextChangedListener(editChangeListenerPass);
                        filledPassForSSID = ssidName;
                    }
                }
            }

            //set proper name
            if (editSSID != null) {
                // The SSID is always written and locked, since it comes from the device's list.
                editSSID.setText(ssidName);
                editSSID.setEnabled(false);
            }
        }

        /**
         * Validates both fields, shows or clears the errors on their layouts, sets the OK button
         * and returns whether both are valid. A resource id of 0 stands for valid.
         */
        protected boolean checkParamsAndRefreshUI() {
            //check pass
            int passErrorResId = FieldsValidator.isWiFiPasswordValid(editPass, true, false) ? 0 : R.string.validation_invalid;

            //check SSID
            int ssidErrorResId = FieldsValidator.isSsidValid(editSSID, true, false) ? 0 : R.string.validation_invalid;

            //+ disable button if error: 0 is valid
            boolean isEnable = (passErrorResId == 0 && ssidErrorResId == 0);
            {
                if (editPassLayout != null) {
                    String passErrorStr = (passErrorResId == 0) ? null : getString(passErrorResId);
                    if (passErrorStr == null) {
                        editPassLayout.setError(null);
                    } else {
                        editPassLayout.setError(passErrorStr);
                    }
                }

                if (editSSIDLayout != null) {
                    String ssidErrorStr = (ssidErrorResId == 0) ? null : getString(ssidErrorResId);
                    if (ssidErrorStr == null) {
                        editSSIDLayout.setError(null);
                    } else {
                        editSSIDLayout.setError(ssidErrorStr);
                    }
                }

                if (buttonOK != null)
                    buttonOK.setEnabled(isEnable);

                if (wifiWarning != null) {
                    // The weak-password warning shows only for a valid password the validator
                    // calls weak, and only once the field has text or the user has typed. An
                    // untouched empty field shows no warning.
                    boolean isWarning = passErrorResId == 0 &&
                            FieldsValidator.isWiFiPasswordWeak(editPass) &&
                            (editPass.getText().toString().length() > 0 || passwordStartedTyping);

                    wifiWarning.setVisibility(isWarning ? View.VISIBLE : View.GONE);
                }
            }
            return isEnable;
        }

        /**
         * Validity is checked again before sending. The trimmed password travels with the
         * preselected raw SSID, name and position.
         */
        protected void actionNext() {
            if (checkParamsAndRefreshUI() && runnableNext != null) {
                //notify caller with class data
                String pass = editPass.getText().toString().trim();
                NetworkInfo info = new NetworkInfo(preselectedSSID, preselectedSSIDStr, preselectedSSIDNo, pass);
                runnableNext.run(info);
            }
        }

        /**
         * Set only by the password listener, which fillDefaultParams detaches during programmatic
         * fills.
         */
        private boolean passwordStartedTyping = false;
        private TextWatcher editChangeListenerPass = new EditTextChangeListener(() -> {
            passwordStartedTyping = true;
            checkParamsAndRefreshUI();
        });

    }

    /**
     * Done tab. Its only action is the OK button, which runs the next action.
     */
    public static class TabFragChanged extends TabFragChangeRouterPaged {
        //data
        private Runnable runnableNext;

        //widgets
        private Button buttonOK;

        public void setState(Runnable runnableNext) {
            this.runnableNext = runnableNext;
            refreshUI();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ViewGroup view;
            if (getSharedData() == null) {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            } else {
                view = (ViewGroup) inflater.inflate(R.layout.frag_device_change_router_tab_changed, container, false);
                buttonOK = view.findViewById(R.id.button_ok);

                if (buttonOK != null) {
                    buttonOK.setOnClickListener((v) -> { TabFragChanged.this.actionNext(); });
                }

                refreshUI();//data was set before
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            buttonOK = null;
            super.onDestroyView();
        }

        private void refreshUI() {
            //nothing - only button
        }

        protected void actionNext() {
            if (runnableNext != null) {
                runnableNext.run();
            }
        }
    }

    /**
     * Shown when Bluetooth cannot be used. The text depends on which shared check fails.
     */
    public static class TabFragBluetoothDisabled extends TabFragChangeRouterPaged {
        private TextView textTitle;
        private TextView textMessage;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ViewGroup view;
            if (getSharedData() == null) {
                view = (ViewGroup) inflater.inflate(R.layout.frag_empty, container, false);
            } else {
                view = (ViewGroup) inflater.inflate(R.layout.frag_device_add_tab_bluetooth_disabled, container, false);
                textTitle = view.findViewById(R.id.text_title);
                textMessage = view.findViewById(R.id.text_message);

                refreshUI();
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            textTitle = null;
            textMessage = null;
            super.onDestroyView();
        }

        /**
         * Permission text when Bluetooth is not available, turn-on text when it is not enabled.
         * Both checks pass null, as on the no-dialog path. If both pass, the layout's own text
         * stays.
         */
        protected void refreshUI() {
            if (!getSharedData().getIsBluetoothAvailable().run(null)) {
                textTitle.setText(R.string.missing_bluetooth_permission_title);
                textMessage.setText(R.string.missing_bluetooth_permission_message);
            } else if (!getSharedData().getIsBluetoothEnabled().run(null)) {
                textTitle.setText(R.string.turn_on_bluetooth);
                textMessage.setText(R.string.prompt_bluetooth_required_find_devices);
            }
        }
    }

    /**
     * Base for all tabs. getFragForTabNo sets tabNo and createItem sets orderIndex, and the
     * adapter uses both to map indexes to tabs and to decide which pages to drop.
     */
    public static class TabFragChangeRouterPaged extends FragBasePaged {
        private int tabNo;
        private int orderIndex;

        public int getOrderIndex() {
            return orderIndex;
        }

        public void setOrderIndex(int orderIndex) {
            this.orderIndex = orderIndex;
        }

        public int getTabNo() {
            return tabNo;
        }

        public void setTabNo(int tabNo) {
            this.tabNo = tabNo;
        }
    }
    //endregion

    //region adapter for ssids

    static class ViewHolderSSID extends RecyclerView.ViewHolder {
        TextView         textName;
        View             viewLayout;

        public ViewHolderSSID(View view) {
            super(view);

            viewLayout = view.findViewById(R.id.layout_ssid);
            textName = view.findViewById(R.id.text_name);
        }

    }

    /**
     * One row per network. The selected row gets the selected background, and a click reports the
     * row's item through afterSelected.
     */
    static class ContentAdapterSSIDS extends RecyclerView.Adapter<ViewHolderSSID> {
        private List<WiFiNetwork> items;
        private WiFiNetwork selectedItem;
        protected IRunnableWith<WiFiNetwork> afterSelected;

        //colors
        private int selectedColor;
        private int nonSelectedColor;

        public ContentAdapterSSIDS() {
            super();
        }

        /**
         * The colors are read on each call, so ctx must be non-null, which refreshUI checks before
         * calling.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setData(List<WiFiNetwork> ssids,
                            WiFiNetwork selectedWiFi,
                            IRunnableWith<WiFiNetwork> afterSelected,
                            Context ctx) {
            this.items = ssids;
            this.selectedItem = selectedWiFi;
            this.afterSelected = afterSelected;
            selectedColor = ContextCompat.getColor(ctx, R.color.selected_bg);
            nonSelectedColor = ContextCompat.getColor(ctx, R.color.transparent);
            notifyDataSetChanged();
        }

        public void setSelectedItem(WiFiNetwork selectedItem) {
            this.selectedItem = selectedItem;

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            WiFiNetwork network = getItemByPosition(position);//validates position inside
            return network != null ? ITEM_TYPE_CONTENT : ITEM_TYPE_UNKNOWN;
        }

        @NonNull
        @Override
        public ViewHolderSSID onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            if (viewType == ITEM_TYPE_CONTENT) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ssid, parent, false);
                return new ViewHolderSSID(itemView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolderSSID holder, int index) {
            final int type = holder.getItemViewType();
            if (type == ITEM_TYPE_CONTENT) {
                final WiFiNetwork item = getItemByPosition(index);
                // WiFiNetwork is a record, so equals compares its components and compares the
                // byte[] one by reference. The highlight works because rows and selection share
                // the same instances from the ssids list.
                boolean isSelectedBg = (item != null) && item.equals(selectedItem);

                if (holder.viewLayout != null) {
                    int colorBg = (isSelectedBg) ? selectedColor : nonSelectedColor;
                    holder.viewLayout.setBackgroundColor(colorBg);
                    // The click listener is set again on every bind, so a recycled holder reports
                    // its current item.
                    holder.viewLayout.setOnClickListener((v) -> {
                        if (afterSelected != null) {
                            afterSelected.run(item);
                        }
                    });
                }

                if (holder.textName != null) {
                    holder.textName.setText(item.ssidName);
                }
            }
        }

        @Override
        public int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        /**
         * Returns null outside the range, which getItemViewType turns into ITEM_TYPE_UNKNOWN.
         */
        protected WiFiNetwork getItemByPosition(int index) {
            return (index < 0 || index >= getItemCount()) ? null : items.get(index);
        }

        public static final int ITEM_TYPE_UNKNOWN = -1;
        public static final int ITEM_TYPE_CONTENT = 0;

    }
    //endregion

    //region adapter helper classes

    protected static abstract class ChangeRouterPagerAdapter extends TrackingFragmentPagerAdapter {

        /**
         * The adapter's pages: at most two, lower tab number first. The pager's page count is the
         * size of this list.
         */
        private List<TabFragChangeRouterPaged> orderedFrags = new ArrayList<>();

        public ChangeRouterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return orderedFrags.size();
        }

        /**
         * Looks up the fragment for the tab at index i and records i as its order index, which
         * getItemPosition later checks.
         */
        @Override
        public Fragment createItem(int i) {
            int tabNo = indexToTabNo(i);
            TabFragChangeRouterPaged frag = getFragForTabNo(tabNo);

            if (frag != null) {
                frag.setOrderIndex(i);
            }
            return frag;
        }

        protected abstract TabFragChangeRouterPaged getFragForTabNo(int tabNo);

        /**
         * POSITION_NONE is returned for a tab fragment that no longer sits at its recorded index,
         * so the pager drops its page after notifyDataSetChanged. All other objects keep their
         * position.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            if (TabFragChangeRouterPaged.class.isAssignableFrom(object.getClass()))
            {
                TabFragChangeRouterPaged frag = (TabFragChangeRouterPaged) object;
                if (isFragShouldRemove(frag)) return POSITION_NONE;//remove
            }
            return POSITION_UNCHANGED;//keep
        }

        /**
         * Builds the list from up to two tab numbers. A number giving no fragment, such as -1,
         * adds no page.
         */
        private void assembleOrderedFrags(int prevTabNo, int newTabNo) {
            TabFragChangeRouterPaged prev = getFragForTabNo(prevTabNo);
            TabFragChangeRouterPaged next = getFragForTabNo(newTabNo);

            orderedFrags.clear();
            if (prev != null) {//next real one
                orderedFrags.add(prev);
            }
            if (next != null) {//next real one
                orderedFrags.add(next);
            }
        }

        /**
         * Example: going from 2 to 3 gives [2, 3], jumps silently to index 0 (tab 2) and then
         * slides to index 1. Going from 4 to 3 gives [3, 4], jumps to index 1 (tab 4) and then
         * slides to index 0.
         */
        public void setVisibleTabNo(ViewPager viewPager, int newTabNo) {
            if (viewPager != null) {
                int currentTabNo = indexToTabNo(viewPager.getCurrentItem());
                boolean forwards = (newTabNo >= currentTabNo);
                int prevNo;
                int nextNo;
                // With the same tab, or no current tab (-1), the list holds only newTabNo.
                if (currentTabNo != newTabNo && currentTabNo != -1) {
                    prevNo = forwards ? currentTabNo : newTabNo;
                    nextNo = forwards ? newTabNo : currentTabNo;
                } else {
                    prevNo = newTabNo;
                    nextNo = -1;
                }
                assembleOrderedFrags(prevNo, nextNo);
                notifyDataSetChanged();//causes a change in viewpager index

                int targetIndex = forwards ? 1 : 0;
                // The silent jump puts the old tab back on screen after the list change, and the
                // animated move then slides in the direction of the tab numbers.
                viewPager.setCurrentItem(1 - targetIndex, false);
                if (currentTabNo != newTabNo) {
                    viewPager.setCurrentItem(targetIndex, true);
                }
            }
        }

        public int indexToTabNo(int index) {
            return (index < 0 || index >= orderedFrags.size()) ?
                    -1 : orderedFrags.get(index).getTabNo();
        }

        /**
         * A fragment is dropped when its index is out of range or another fragment now holds that
         * slot.
         */
        private boolean isFragShouldRemove(TabFragChangeRouterPaged frag) {
            int myIndex = frag.getOrderIndex();
            return (myIndex < 0 || myIndex >= orderedFrags.size())
                    || (orderedFrags.get(myIndex) != frag);
        }
    }

    /**
     * What the config tab hands on: raw SSID, decoded name, position in the device's list and
     * trimmed password.
     */
    protected record NetworkInfo(byte[] ssid, String ssidStr, int ssidNo, String password) {
    }

    /**
     * One entry of the select list. index is the SSID's position in the raw list from the device.
     */
    record WiFiNetwork(byte[] ssid, int index, String ssidName) {
    }

    /**
     * A list reply as passed to afterBleListWifi: the mapped status and the SSIDs built from the
     * reply data.
     */
    record ListWiFiResponse(AdaxDevice.CommandStatus status, List<byte[]> wifiList) {
    }

    //endregion
}
