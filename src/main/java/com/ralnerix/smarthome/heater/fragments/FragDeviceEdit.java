/*
 * Screen for viewing and editing one heater or plug: its name, zone, rated power, floor-sensor
 * settings, schedule, Wi-Fi network, firmware and latest readings. Call setState before the screen
 * is shown, because view creation and every later step read the device it stores. onCreateView
 * binds rows and click handlers, and refreshUIForDevice fills them from the device entity. Local
 * HTTP and UDP reads, BLE range and the cloud firmware list are cached in fields and drive the
 * locate, read-test and firmware-upgrade rows. Each change is sent to SmartHeaterDataManager
 * between a beforeRequest/afterRequest pair; on success the device is fetched again and the screen
 * redrawn. A typed name is sent only when the screen is removed.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.AltNTCUseType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.HeaterStateType;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.DeviceStatus;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.bleheater.ControlBlobData;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TextEditValidator;

import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Most handlers dereference the device field without a null check, so setState must supply a
 * device before the view is created or any action fires.
 */
public class FragDeviceEdit extends FragBaseMain {
    /**
     * Callback run once when the screen is removed. It receives the edited wrapper only when a
     * rename request was issued, and null in every other case.
     */
    public interface IDelegate {
        void applyEdit(DeviceWrapper device);
    }

    private static final String LOG_TAG = "FragDeviceEdit";

    /**
     * The wrapper being edited. afterGotDevice copies fresh server content into this same
     * instance, so any other holder of this reference sees the updated entity.
     */
    private DeviceWrapper device;
    private IDelegate delegate;

    /**
     * Last typed name that passed validation, already normalized. It is null while the field is
     * untouched or invalid, and refreshUIForDevice(true) resets it to null so the server name
     * shows again.
     */
    protected String editingDeviceName;
    private EditText editName;
    private TextInputLayout editNameLayout;
    private View layoutZone;
    private TextView textZoneName;
    private View layoutSchedule;
    private TextView textScheduleName;
    private View separatorSchedule;
    private View layoutChangeRouter;
    private TextView textNetworkName;
    private View separatorChangeRouter;
    private View layoutFirmware;
    private TextView textFirmware;
    private View firmwareAttentionDotIndicator;
    private View layoutBleEcoInfo;
    private Button buttonDelete;
    private Button buttonLocateDevice;
    private Button buttonBleReadTest;
    private View firmwareDot;
    private View firmwareArrow;
    private View timeAttentionDotIndicator;
    private View separatorPreTemperature;
    private View layoutTemperature;
    private TextView textTemperature;
    private View separatorTemperature;
    private View layoutTarget;
    private TextView textTarget;
    private View separatorTarget;
    private View layoutTime;
    private TextView textTime;
    private View separatorTime;

    private View layoutPower;
    private TextView textPower;
    private View separatorPower;
    private View balanceArrow;
    private View balanceAttentionDotIndicator;
    private View layoutFloorNTCMode;
    private TextView textFloorNTCMode;
    private View separatorFloorNTCMode;
    private View layoutFloorDutyLimit;
    private TextView textFloorDutyLimit;
    private View separatorFloorDutyLimit;
    private View layoutFloorNTCNominal;
    private TextView textFloorNTCNominal;
    private View separatorFloorNTCNominal;
    private View layoutFloorTemperatureLimit;
    private TextView textFloorTemperatureLimit;
    private View separatorFloorTemperatureLimit;

    /**
     * True when the cloud firmware list holds a compatible firmware newer than the cloud-reported
     * version (see isUpdatableByCloudValues). It decides whether a failed local read should warn
     * that a new firmware cannot be reached.
     */
    private boolean availableFirmwareOK;
    /**
     * Null until the cloud list arrives. updateLocalConnectionDependencies requests the list only
     * while this is null, and afterFirmwareUpgraded clears it so the list is fetched again.
     */
    private List<Firmware> availableFirmwares;
    /**
     * Descriptor from the last successful local HTTP read, or null. Having one is required for a
     * direct HTTP upgrade and for the HTTP path of the blink.
     */
    private DeviceDescriptor wifiHttpDeviceDescriptor;
    /**
     * Set when the HTTP read could not start, failed, or the device type has no local HTTP. This
     * lets getBestAvailableABFirmwares decide without waiting for a descriptor.
     */
    private boolean isWifiHttpDeviceDescriptorReadFailed;
    /**
     * Status from the last successful local UDP read, or null. A non-null value enables the UDP
     * blink path and keeps the locate button available.
     */
    private DeviceStatus wifiUdpDeviceStatus;
    /**
     * Set when the UDP read could not start or failed, or when the device type has no local UDP.
     */
    private boolean isWifiUdpDeviceStatusReadFailed;

    /**
     * When set, onBecameVisible runs the shared back action once and then clears the flag.
     */
    private boolean isGoBackAfterVisible;
    /**
     * Limits the "new firmware available but not reachable" message in getBestAvailableABFirmwares
     * to once per setState. A finished upgrade also sets it.
     */
    private boolean isDirectUpgradeNotInRangeMessageShown;
    /**
     * Success message saved for later when an upgrade finishes while this screen is hidden;
     * onBecameVisible shows it once.
     */
    private boolean isShowFirmwareUpdatedOnVisible;
    /**
     * Result passed back from the change-router screen. onBecameVisible turns it into an error
     * message unless it is OK, then clears it.
     */
    private AdaxDevice.CommandStatus showChangeWifiStatusOnVisible;
    /**
     * Info dialog shown while the device blinks. The blink result callback dismisses it and clears
     * the field.
     */
    protected Dialog showingBlinkDialog;

    /**
     * Stores the device and delegate and resets every cached read, firmware result and pending
     * flag. A reused fragment therefore starts fresh for the new device instead of showing the
     * previous device's descriptor or status.
     */
    public void setState(DeviceWrapper device, IDelegate delegate) {
        this.device = device;
        this.delegate = delegate;

        this.wifiHttpDeviceDescriptor = null;
        this.isWifiHttpDeviceDescriptorReadFailed = false;
        this.wifiUdpDeviceStatus = null;
        this.isWifiUdpDeviceStatusReadFailed = false;
        this.availableFirmwares = null;
        this.availableFirmwareOK = false;
        this.isGoBackAfterVisible = false;
        this.isDirectUpgradeNotInRangeMessageShown = false;
        this.editingDeviceName = null;
        this.isShowFirmwareUpdatedOnVisible = false;
        this.showChangeWifiStatusOnVisible = null;
        this.showingBlinkDialog = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data an empty layout is returned and no view field is bound. Later
        // refreshes then see only null views and skip them.
        FragmentSharedData sharedData = getSharedData();
        if(sharedData == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.frag_device_edit, container, false);
        setProgressContentView(rootView);

        this.editNameLayout = (TextInputLayout)rootView.findViewById(R.id.editNameLayout);
        this.editName = (EditText)rootView.findViewById(R.id.editName);
        // The validator calls validate on each text change, and onChangingName keeps
        // editingDeviceName in step with what the user types.
        if(this.editName != null) {
            // Plugs and heaters get different hints. A null device falls back to the heater hint.
            boolean isSomePlug = device != null && device.isSomePlug();
            editName.setHint(isSomePlug ? R.string.hint_device_name_plug : R.string.hint_device_name);

            editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                @Override
                public void validate(EditText editText, TextInputLayout textInputLayout, String text) {
                    // A null text leaves editingDeviceName unchanged.
                    if (text == null)
                        return;

                    onChangingName(textInputLayout, text);
                }
            });
        }

        this.layoutZone = rootView.findViewById(R.id.layout_room);
        if(layoutZone != null)
            layoutZone.setOnClickListener((v) -> actionToSelectZone());
        this.textZoneName = (TextView)rootView.findViewById(R.id.text_zone_name);

        // power of BLE VG11 heaters with a known rating can't be changed
        boolean fixedPower = (
                this.device.getEntity().getType() == DeviceType.HEATER_VG11_BLE.getId() ||
                this.device.getEntity().getType() == DeviceType.HEATER_VG11_BLE_SECURE.getId()
            ) && this.device.getEntity().getRatedPower() != null;

        this.layoutPower = rootView.findViewById(R.id.layout_power);
        // With fixedPower set no click handler is attached, so the power row only displays the
        // stored rating. Example: a HEATER_VG11_BLE with rated power 1000 shows "1000" and cannot
        // be tapped; the same type with no rating stays selectable.
        if(layoutPower != null && !fixedPower)
            layoutPower.setOnClickListener((v) -> actionToSelectPower());
        this.textPower = rootView.findViewById(R.id.text_power);
        this.separatorPower = rootView.findViewById(R.id.power_separator);
        this.balanceArrow = rootView.findViewById(R.id.power_arrow);
        // INVISIBLE rather than GONE keeps the arrow's space, so the power value stays aligned
        // with the other rows when the arrow is hidden.
        balanceArrow.setVisibility(fixedPower ? View.INVISIBLE : View.VISIBLE);
        this.balanceAttentionDotIndicator = rootView.findViewById(R.id.power_attention_dot_indicator);

        this.layoutFloorNTCMode = rootView.findViewById(R.id.layout_floor_ntc_mode);
        if(layoutFloorNTCMode != null)
            layoutFloorNTCMode.setOnClickListener((v) -> actionToSelectFloorNTCMode());
        this.textFloorNTCMode = rootView.findViewById(R.id.text_floor_ntc_mode);
        this.separatorFloorNTCMode = rootView.findViewById(R.id.separator_floor_ntc_mode);

        this.layoutFloorDutyLimit = rootView.findViewById(R.id.layout_floor_duty_limit);
        if(layoutFloorDutyLimit != null)
            layoutFloorDutyLimit.setOnClickListener((v) -> actionToSelectFloorDutyLimit());
        this.textFloorDutyLimit = rootView.findViewById(R.id.text_floor_duty_limit);
        this.separatorFloorDutyLimit = rootView.findViewById(R.id.separator_floor_duty_limit);

        this.layoutFloorNTCNominal = rootView.findViewById(R.id.layout_floor_ntc_nominal);
        if(layoutFloorNTCNominal != null)
            layoutFloorNTCNominal.setOnClickListener((v) -> actionToSelectFloorNTCNominal());
        this.textFloorNTCNominal = rootView.findViewById(R.id.text_floor_ntc_nominal);
        this.separatorFloorNTCNominal = rootView.findViewById(R.id.separator_floor_ntc_nominal);

        this.layoutFloorTemperatureLimit = rootView.findViewById(R.id.layout_floor_temperature_limit);
        if(layoutFloorTemperatureLimit != null)
            layoutFloorTemperatureLimit.setOnClickListener((v) -> actionToSelectFloorTemperatureLimit());
        this.textFloorTemperatureLimit = rootView.findViewById(R.id.text_floor_temperature_limit);
        this.separatorFloorTemperatureLimit = rootView.findViewById(R.id.separator_floor_temperature_limit);

        this.layoutSchedule = rootView.findViewById(R.id.layout_schedule);
        if(layoutSchedule != null)
            layoutSchedule.setOnClickListener((v) -> actionToSchedule());
        this.textScheduleName = (TextView)rootView.findViewById(R.id.text_schedule_name);
        this.separatorSchedule = rootView.findViewById(R.id.schedule_separator);

        this.layoutChangeRouter = rootView.findViewById(R.id.layout_change_router);
        if(layoutChangeRouter != null)
            layoutChangeRouter.setOnClickListener((v) -> actionToChangeRouter());
        this.textNetworkName = (TextView)rootView.findViewById(R.id.text_network_name);
        this.separatorChangeRouter = rootView.findViewById(R.id.change_router_separator);

        this.layoutFirmware = rootView.findViewById(R.id.layout_firmware);
        if(layoutFirmware != null)
            layoutFirmware.setOnClickListener((v) -> actionToFirmwareUpgrade());
        this.firmwareArrow = rootView.findViewById(R.id.firmware_arrow);
        this.firmwareDot = rootView.findViewById(R.id.firmware_attention_dot_indicator);
        this.textFirmware = (TextView)rootView.findViewById(R.id.text_firmware);
        this.firmwareAttentionDotIndicator = rootView.findViewById(R.id.firmware_attention_dot_indicator);

        this.separatorPreTemperature = rootView.findViewById(R.id.separator_pre_temp);
        this.layoutTemperature = rootView.findViewById(R.id.layout_current_temp);
        this.textTemperature = (TextView)rootView.findViewById(R.id.text_temperature);
        this.separatorTemperature = rootView.findViewById(R.id.separator_current_temp);

        this.layoutTarget = rootView.findViewById(R.id.layout_target);
        this.textTarget = (TextView)rootView.findViewById(R.id.text_target);
        this.separatorTarget = rootView.findViewById(R.id.separator_target);

        this.layoutTime = rootView.findViewById(R.id.layout_time);
        this.textTime = (TextView)rootView.findViewById(R.id.text_time);
        this.timeAttentionDotIndicator = rootView.findViewById(R.id.time_attention_dot_indicator);
        this.separatorTime = rootView.findViewById(R.id.separator_time);

        // The locate button's visibility, text and enabled state are set later in
        // refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan from range and cached reads.
        this.buttonLocateDevice = (Button)rootView.findViewById(R.id.button_locate_device);
        if(buttonLocateDevice != null)
            buttonLocateDevice.setOnClickListener((v) -> actionLocateDevice());

        // The read-test button is shown only while a BLE device with this id is in range and its
        // firmware supports the test.
        this.buttonBleReadTest = (Button)rootView.findViewById(R.id.button_read_test);
        if(buttonBleReadTest != null)
            buttonBleReadTest.setOnClickListener((v) -> actionBleReadTest());


        this.layoutBleEcoInfo = rootView.findViewById(R.id.layout_bleeco_info);

        // Deleting always asks for confirmation first; see actionConfirmDelete.
        this.buttonDelete = (Button)rootView.findViewById(R.id.button_delete);
        if(buttonDelete != null)
            buttonDelete.setOnClickListener((v) -> actionConfirmDelete());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the view references once the view is destroyed. Every refresh method checks each
        // field for null, so refreshes that arrive later skip those views instead of touching a
        // dead hierarchy.
        this.editNameLayout = null;
        this.editName = null;
        this.layoutZone = null;
        this.textZoneName = null;
        this.layoutSchedule = null;
        this.textScheduleName = null;
        this.separatorSchedule = null;
        this.layoutChangeRouter = null;
        this.textNetworkName = null;
        this.separatorChangeRouter = null;
        this.layoutPower = null;
        this.textPower = null;
        this.separatorPower = null;
        this.layoutFloorNTCMode = null;
        this.textFloorNTCMode = null;
        this.separatorFloorNTCMode = null;
        this.layoutFloorDutyLimit = null;
        this.textFloorDutyLimit = null;
        this.separatorFloorDutyLimit = null;
        this.layoutFloorNTCNominal = null;
        this.textFloorNTCNominal = null;
        this.separatorFloorNTCNominal = null;
        this.layoutFloorTemperatureLimit = null;
        this.textFloorTemperatureLimit = null;
        this.separatorFloorTemperatureLimit = null;
        this.separatorPreTemperature = null;
        this.layoutTemperature = null;
        this.textTemperature = null;
        this.separatorTemperature = null;
        this.layoutTarget = null;
        this.textTarget = null;
        this.separatorTarget = null;
        this.layoutFirmware = null;
        this.textFirmware = null;
        this.firmwareArrow = null;
        this.firmwareDot = null;
        this.layoutTime = null;
        this.textTime = null;
        this.timeAttentionDotIndicator = null;
        this.separatorTime = null;
        this.buttonLocateDevice = null;
        this.buttonBleReadTest = null;
        this.layoutBleEcoInfo = null;
        this.buttonDelete = null;

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context ctx) {
        // Screen title is the device's stored name, or an empty string before setState.
        return device != null ? device.getEntity().getName() : "";
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // Runs transferData with applyEdit true, so a valid changed name is sent whenever the
        // screen is removed, including by the back key.
        transferData(true);

        super.beforeRemove(byBackKey);
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();

        // Shows the deferred firmware success message once and clears the flag first, so showing
        // the screen again does not repeat it.
        if(this.isShowFirmwareUpdatedOnVisible) {
            this.isShowFirmwareUpdatedOnVisible = false;
            showSuccessMessage(R.string.toast_firmware_updated);
        }

        // Maps the change-router result: ERROR_GENERAL means wrong credentials, ERROR_NO_INTERNET
        // means no internet, and any other non-OK status gives a generic failure. OK shows
        // nothing. The field is cleared in every case so the message appears only once.
        if(showChangeWifiStatusOnVisible != null) {
            if (showChangeWifiStatusOnVisible != AdaxDevice.CommandStatus.OK) {
                if (showChangeWifiStatusOnVisible == AdaxDevice.CommandStatus.ERROR_GENERAL) {
                    showErrorMessage(R.string.wrong_wifi_credentials);
                } else if (showChangeWifiStatusOnVisible == AdaxDevice.CommandStatus.ERROR_NO_INTERNET) {
                    showErrorMessage(R.string.heater_can_not_connect_to_internet);
                } else {
                    showErrorMessage(R.string.device_change_router_failed);
                }
            }
            showChangeWifiStatusOnVisible = null;
        }
        // Redraws everything, because the device may have changed on a child screen such as zone
        // or firmware.
        refreshUIForDevice(false);

        // The pending back action runs only after the refresh, then the flag is cleared so it runs
        // once.
        if(isGoBackAfterVisible) {
            Runnable doBack = getSharedData().getDoBack();
            if (doBack != null)
                doBack.run();

            isGoBackAfterVisible = false;
        }
    }

    @Override
    protected void onBecameInvisible() {
        // Without shared data, which is the empty-layout case, this returns without calling the
        // base class.
        FragmentSharedData sharedData = getSharedData();
        if(sharedData == null) {
            return;
        }

        super.onBecameInvisible();
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);

        // Local reads start only while the screen is visible, and only when forced or after a
        // reconnection.
        if(!isBecameInvisible() && (force || reconnected))
            updateLocalConnectionDependencies();
    }

    @Override
    public void afterPeriodicBleScan() {
        super.afterPeriodicBleScan();
        // After a BLE scan the set of devices in range may differ, which changes the locate,
        // read-test and firmware-upgrade rows.
        refreshUIForDevice(false);
    }

    @Override
    public void afterReadWifiDeviceStatus(Long deviceId) {
        super.afterReadWifiDeviceStatus(deviceId);
        // Status reads arrive for any device, and only a read for this screen's device triggers a
        // redraw.
        if(device == null)
            return;

        if(device.getEntityId().equals(deviceId))
            refreshUIForDevice(false);
    }

    /**
     * Ends the edit. When applying while visible, the typed name is normalized and validated
     * (validateDeviceName returns 0 when valid). Only a valid name that differs from the stored
     * one triggers a rename request, and then the delegate receives the device. Example: stored
     * "Kitchen", typed "Kitchen" gives no request and null to the delegate. Hidden screens or
     * applyEdit false always give null.
     */
    private void transferData(boolean applyEdit) {
        DeviceWrapper wrapper = null;

        if(applyEdit && !isBecameInvisible()) {
            String editName = this.editingDeviceName;
            if(editName != null)
                editName = ProjectUIUtils.normalizeName(editName, false, true, false);
            boolean isValidName = editName != null && ProjectUIUtils.validateDeviceName(editName) == 0;

            boolean isEditName = isValidName && !editName.equals(device.getEntity().getName());
            if(isEditName) {
                wrapper = device;

                // The rename is asynchronous, so the delegate is told before the server answers; a
                // failure shows an error through afterSetNameRequest.
                requestSetName(editName);
            }

            if(delegate != null)
                delegate.applyEdit(wrapper);
            return;
        }

        if(delegate != null)
            delegate.applyEdit(null);
    }

    /**
     * Fills every row from the device entity, then runs the connection-dependent part.
     * forceRefresh discards the typed name so the name just read from the server is shown.
     */
    public void refreshUIForDevice(boolean forceRefresh) {
        if(forceRefresh)
            editingDeviceName = null;

        // A null editName means the view is not bound, either not created, destroyed or the empty
        // layout. Only the connection-dependent refresh runs, and it checks each of its own views.
        if(editName == null) {
            refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan();
            return;
        }

        DeviceType deviceType = EntityWrapperUtils.getDeviceType(device);
        // The firmware string here may come from the cached HTTP descriptor. It decides whether
        // the change-router row is offered.
        String fw = EntityWrapperUtils.getFirmwareVersionString(device, wifiHttpDeviceDescriptor, true);
        boolean isHeater = device != null && device.isSomeHeater();
        boolean isWithPowerMeter = AdaxDeviceUtils.isWithPowerMeter(deviceType);
        boolean isOwner = device != null && device.getEntity().isUserIsOwner();
        boolean isManagedExternally =
                device != null &&
                device.getEntity().getState() != null &&
                device.getEntity().getState() == HeaterStateType.ManagedExternally.getId();

        boolean isFirmwareWithBle = AdaxDeviceUtils.isFirmwareWithBleControl(deviceType);
        boolean isFirmwareWithChangeRouter = AdaxDeviceUtils.isFirmwareWithChangeRouter(fw, deviceType);

        // The typed name wins over the stored one, so a refresh such as after a BLE scan does not
        // erase what the user is typing.
        String showingName = editingDeviceName != null ? editingDeviceName : (device != null ? device.getEntity().getName() : "");
        editName.setText(showingName);

        if(textZoneName != null)
            textZoneName.setText(device != null ? device.getEntity().getZoneName() : "");

        // The rating can be edited only on heaters without a power meter, not managed externally,
        // and whose firmware lacks BLE control.
        boolean controllable = isHeater && !isWithPowerMeter && !isManagedExternally &&
                !AdaxDeviceUtils.isFirmwareWithBleControl(DeviceType.getType(device.getEntity().getType()));
        if(textPower != null)
            textPower.setText(device == null || device.getEntity().getRatedPower() == null ? getString(R.string.select_watt) : device.getEntity().getRatedPower().toString());

        if(separatorPower != null)
            separatorPower.setVisibility(controllable ? View.VISIBLE : View.GONE);
        if(layoutPower != null)
            layoutPower.setVisibility(controllable ? View.VISIBLE : View.GONE);

        // The floor-sensor rows apply only to FLOOR_HEATER_S3 devices that are not managed
        // externally.
        boolean isFloorHeater = device != null && device.getEntity().getType() == DeviceType.FLOOR_HEATER_S3.getId() && !isManagedExternally;

        // The duty-limit row and the sensor rows exclude each other. A use of null or NONE shows
        // the duty limit; any other use shows nominal ohms and temperature limit. Example: LIMITER
        // hides the duty row and shows the ohm and limit rows.
        boolean allowDutyLimit = isFloorHeater && (device.getEntity().getAltNTCUse() == null || device.getEntity().getAltNTCUse() == AltNTCUseType.NONE.getId());
        boolean allowNTCParams = isFloorHeater && (device.getEntity().getAltNTCUse() != null && device.getEntity().getAltNTCUse() != AltNTCUseType.NONE.getId());

        if(layoutFloorNTCMode != null)
            layoutFloorNTCMode.setVisibility(isFloorHeater ? View.VISIBLE : View.GONE);

        if(textFloorNTCMode != null) {
            // A null use counts as NONE. LIMITER reads as "both", EXCLUSIVE as "external", and any
            // other value as "internal".
            int mode = device != null && device.getEntity().getAltNTCUse() != null ? device.getEntity().getAltNTCUse() : AltNTCUseType.NONE.getId();
            int modeText =
                (mode == AltNTCUseType.LIMITER.getId()) ? R.string.floor_ntc_mode_both :
                (mode == AltNTCUseType.EXCLUSIVE.getId()) ? R.string.floor_ntc_mode_external :
                R.string.floor_ntc_mode_internal;
            textFloorNTCMode.setText(getString(modeText));
        }

        if(separatorFloorNTCMode != null)
            separatorFloorNTCMode.setVisibility(isFloorHeater ? View.VISIBLE : View.GONE);

        if(layoutFloorDutyLimit != null)
            layoutFloorDutyLimit.setVisibility(allowDutyLimit ? View.VISIBLE : View.GONE);

        if(textFloorDutyLimit != null) {
            // Falls back to the default duty percent when the entity has none, so the row always
            // shows a number followed by "%".
            int dutyLimit = device != null && device.getEntity().getDutyLimitPercent() != null ? device.getEntity().getDutyLimitPercent() : EntityUtils.ALT_NTC_DUTY_PERCENT_DEFAULT;
            textFloorDutyLimit.setText(dutyLimit+"%");
        }

        if(separatorFloorDutyLimit != null)
            separatorFloorDutyLimit.setVisibility(allowDutyLimit ? View.VISIBLE : View.GONE);

        if(layoutFloorNTCNominal != null)
            layoutFloorNTCNominal.setVisibility(allowNTCParams ? View.VISIBLE : View.GONE);

        if(textFloorNTCNominal != null) {
            int ntc = device != null && device.getEntity().getAltNTCOhm() != null ? device.getEntity().getAltNTCOhm() : EntityUtils.ALT_NTC_OHM_DEFAULT;
            // The value is shown in ohms, using the ohm sign.
            textFloorNTCNominal.setText(ntc+"\u03a9");
        }

        if(separatorFloorNTCNominal != null)
            separatorFloorNTCNominal.setVisibility(allowNTCParams ? View.VISIBLE : View.GONE);

        if(layoutFloorTemperatureLimit != null)
            layoutFloorTemperatureLimit.setVisibility(allowNTCParams ? View.VISIBLE : View.GONE);

        if(textFloorTemperatureLimit != null) {
            int tempLimit = device != null && device.getEntity().getAltNTCTempLimit() != null ? device.getEntity().getAltNTCTempLimit() : EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_DEFAULT;
            // The label is "wood" or "concrete" when the limit equals that constant, otherwise
            // "other". The temperature follows in the user's chosen unit.
            int textRes =
                    (tempLimit == EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_WOOD) ? R.string.floor_ntc_temperature_limit_wood :
                    (tempLimit == EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_CONCRETE) ? R.string.floor_ntc_temperature_limit_concrete :
                    R.string.floor_ntc_temperature_limit_other;

            UnitType scaleType = getSharedData().getPreferences().getUnitType();
            Context ctx = textFloorTemperatureLimit.getContext();
            Integer unsetVal = null;
            textFloorTemperatureLimit.setText(getString(textRes) + " " +
                    ProjectUIUtils.formatTemperatureInt(tempLimit, unsetVal, scaleType, false, ctx));
        }

        if(separatorFloorTemperatureLimit != null)
            separatorFloorTemperatureLimit.setVisibility(allowNTCParams ? View.VISIBLE : View.GONE);

        // A plug under manual control shows the "activate" text instead of a schedule name.
        if(textScheduleName != null)
            textScheduleName.setText(device != null && !device.getEntity().isPlugManualControl() ?
                    device.getEntity().getScheduleName() : getString(R.string.activate));

        // The schedule row is hidden for heaters and externally managed devices, so it appears
        // only for other devices such as plugs.
        if(separatorSchedule != null)
            separatorSchedule.setVisibility(isHeater || isManagedExternally ? View.GONE : View.VISIBLE);
        if(layoutSchedule != null)
            layoutSchedule.setVisibility(isHeater || isManagedExternally ? View.GONE : View.VISIBLE);

        // The change-router row is shown only when the firmware version, possibly taken from the
        // cached descriptor, supports changing the router.
        if(separatorChangeRouter != null)
            separatorChangeRouter.setVisibility(isFirmwareWithChangeRouter ? View.VISIBLE : View.GONE);
        if(layoutChangeRouter != null)
            layoutChangeRouter.setVisibility(isFirmwareWithChangeRouter ? View.VISIBLE : View.GONE);

        if(textNetworkName != null)
            textNetworkName.setText(device.getEntity().getConnectedWiFi());

        if(separatorPreTemperature != null)
            separatorPreTemperature.setVisibility(isManagedExternally ? View.GONE : View.VISIBLE);

        if(textTemperature != null && isHeater) {
            // values older than one hour are not shown
            Long time = EntityWrapperUtils.getLastSeen(device, true);
            // An unknown last-seen time also shows "--".
            if (time != null && System.currentTimeMillis() - time < DateUtils.HOUR_IN_MILLIS) {
                Integer temp = EntityWrapperUtils.getCurrentTemperatureCalibrated(device, true);

                UnitType scaleType = getSharedData().getPreferences().getUnitType();
                Context ctx = textTemperature.getContext();
                Integer unsetVal = null;
                textTemperature.setText(ProjectUIUtils.formatTemperatureInt(temp, unsetVal, scaleType, false, ctx));
            } else {
                textTemperature.setText("--");
            }
        }

        if(layoutTemperature != null)
            layoutTemperature.setVisibility(isHeater && !isManagedExternally ? View.VISIBLE : View.GONE);
        if(separatorTemperature != null)
            separatorTemperature.setVisibility(isHeater && !isManagedExternally ? View.VISIBLE : View.GONE);

        // Target temperature is shown only for firmware with BLE control. Live BLE control data is
        // preferred over the cloud target. The same one-hour rule as the temperature row applies.
        // Example: last seen 59 minutes ago shows the value, 61 minutes ago shows "--".
        if(textTarget != null && isFirmwareWithBle) {
            Integer temp = null;
            if(device.getLocalData().getBleControlData() != null)
                temp = device.getLocalData().getBleControlData().getTarget();
            else
                temp = device.getEntity().getTargetTemperature();

            Long time = EntityWrapperUtils.getLastSeen(device, true);
            if (time != null && System.currentTimeMillis() - time < DateUtils.HOUR_IN_MILLIS) {
                UnitType scaleType = getSharedData().getPreferences().getUnitType();
                Context ctx = textTemperature.getContext();
                Integer unsetVal = null;
                textTarget.setText(ProjectUIUtils.formatTemperatureInt(temp, unsetVal, scaleType, true, ctx));
            } else {
                textTarget.setText("--");
            }
        }

        if(layoutTarget != null)
            layoutTarget.setVisibility(isFirmwareWithBle && !isManagedExternally ? View.VISIBLE : View.GONE);
        if(separatorTarget != null)
            separatorTarget.setVisibility(isFirmwareWithBle && !isManagedExternally ? View.VISIBLE : View.GONE);

        if(layoutFirmware != null)
            layoutFirmware.setVisibility(isManagedExternally ? View.GONE : View.VISIBLE);

        // Last-seen time is formatted as yyyy-MM-dd HH:mm in the user's chosen time zone, not the
        // phone's. A pending BLE or Wi-Fi sync appends the "not synced" text.
        if(textTime != null) {
            String needsSync = "";
            if(device.getLocalData().isIndicateBleControlNeedSync() || device.getLocalData().isIndicateWifiNeedSync())
                needsSync = " " + getString(R.string.device_heater_eco_not_synced);

            String timeStr = "";
            Long time = EntityWrapperUtils.getLastSeen(device, true);
            if(time != null) {
                TimeZone userTimeZone = getSharedData().getPreferences().getTimeZone();
                Locale locale = Locale.getDefault();
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale);
                fmt.setTimeZone(userTimeZone);
                timeStr = fmt.format(time);
            } else {
                timeStr = "--";
            }

            this.textTime.setText(timeStr + needsSync);
        }

        // The time-row dot uses the same pending-sync test as the "not synced" suffix.
        if (timeAttentionDotIndicator != null) {
            if(device != null && (device.getLocalData().isIndicateBleControlNeedSync() || device.getLocalData().isIndicateWifiNeedSync()))
                timeAttentionDotIndicator.setVisibility(View.VISIBLE);
            else
                timeAttentionDotIndicator.setVisibility(View.GONE);
        }

        if(layoutTime != null)
            layoutTime.setVisibility(isManagedExternally ? View.GONE : View.VISIBLE);
        if(separatorTime != null)
            separatorTime.setVisibility(isManagedExternally ? View.GONE : View.VISIBLE);

        if(layoutBleEcoInfo != null)
            layoutBleEcoInfo.setVisibility(isFirmwareWithBle ? View.VISIBLE : View.GONE);

        // Attention indicators
        if(balanceAttentionDotIndicator != null) {
            // Asks the owner to set a rating: shown for owned heaters without a power meter, not
            // managed externally, whose rated power is still null.
            balanceAttentionDotIndicator.setVisibility(
                isHeater && !isWithPowerMeter && !isManagedExternally && isOwner && device.getEntity().getRatedPower() == null ?
                    View.VISIBLE : View.GONE
            );
        }

        // Ends with the rows that depend on local reads and BLE range, so both parts stay
        // consistent after each full refresh.
        refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan();
    }

    /**
     * Redraws only the rows that depend on the cached HTTP descriptor, the UDP status, BLE range
     * and the firmware list. It is safe to call before the view exists because each view is
     * null-checked. It returns at once without a device.
     */
    public void refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan() {
        if(device == null)
            return;

        DeviceDescriptor dd = wifiHttpDeviceDescriptor;
        DeviceStatus ds = wifiUdpDeviceStatus;
        ControlBlobData bleControlData = device.getLocalData().getBleControlData();
        boolean isDirectBleRequestAllowed = isDirectBleDeviceRequestAllowed();
        boolean isDirectWifiRequestAllowed = isDirectWifiDeviceRequestAllowed();

        boolean isSigfox = device.getEntity().getType() == DeviceType.HEATER_SIGFOX.getId();
        boolean isManagedExternally =
                        device != null &&
                        device.getEntity().getState() != null &&
                        device.getEntity().getState() == HeaterStateType.ManagedExternally.getId();

        if(textFirmware != null) {
            String fwStr = null;

            // Firmware text source order: the HTTP descriptor, then BLE control data, then the
            // cloud entity. With a descriptor, the image name is reduced and appended. Example:
            // version "2.1" with user_bin "user2.bin" becomes "2.1 (2)". A null result shows an
            // empty string.
            if(dd != null ) {
                String ver = EntityWrapperUtils.getFirmwareVersionString(device, dd, false);
                String user_bin = dd.getVersion() != null ? dd.getVersion().getUser_bin() : null;
                if (ver != null && user_bin != null)
                    ver = ver + " (" + user_bin.replaceAll("user", "").replace(".bin", "") + ")";
                fwStr = ver;
            } else if(bleControlData != null) {
                fwStr = bleControlData.getFwVersionString();
            } else {
                fwStr = EntityWrapperUtils.getFirmwareVersionString(device);
            }

            if(fwStr == null)
                fwStr = "";

            textFirmware.setText(fwStr);
        }

        if(buttonLocateDevice != null) {
            // HEATER_SIGFOX devices and externally managed ones never show the button.
            if(isSigfox || isManagedExternally) {
                buttonLocateDevice.setVisibility(View.GONE);
            } else if(!isDirectBleRequestAllowed && (!isDirectWifiRequestAllowed || (dd == null && ds == null))) {
                buttonLocateDevice.setText(R.string.locate_device_button_not_in_range);
                buttonLocateDevice.setEnabled(false);
                buttonLocateDevice.setVisibility(View.GONE);
            } else {
                buttonLocateDevice.setVisibility(View.VISIBLE);
                buttonLocateDevice.setText(R.string.locate_device_button);
                buttonLocateDevice.setEnabled(true);
            }
        }

        if(buttonBleReadTest != null) {
            // Both the firmware support check and a BLE device with this id currently in range are
            // needed to show the read test.
            AdaxDevice adaxDevice = device != null ? getAdaxControlBleDeviceInRangeForId(device.getEntityId()) : null;
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(this.device);
            String firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device);
            boolean visible = AdaxDeviceUtils.isFirmwareWithBleReadTest(firmwareVersion, deviceType)
                    && adaxDevice != null;

            buttonBleReadTest.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // The firmware dot and arrow appear together. Computing this can show the one-time "not
        // reachable" message from getBestAvailableABFirmwares.
        boolean showFirmwareUpgrade = isFirmwareUpgradeAccessable();

        if (firmwareAttentionDotIndicator != null)
            firmwareAttentionDotIndicator.setVisibility(showFirmwareUpgrade ? View.VISIBLE : View.GONE);
        if (firmwareArrow != null)
            firmwareArrow.setVisibility(showFirmwareUpgrade ? View.VISIBLE : View.GONE);
    }


    /**
     * Runs on every keystroke. The text is normalized and then validated; a non-zero result is a
     * string resource shown as the field error and clears editingDeviceName, so transferData will
     * not rename. A valid text stores the normalized name. Nothing is stored when the layout is
     * null.
     */
    protected void onChangingName(TextInputLayout textInputLayout, String text) {
        Context ctx = textInputLayout != null ? textInputLayout.getContext() : null;

        if (textInputLayout != null) {
            String name = text != null ? ProjectUIUtils.normalizeName(text, false, true, false) : null;
            int resMsg = ProjectUIUtils.validateDeviceName(name);

            if (resMsg != 0) {
                textInputLayout.setError(ctx.getString(resMsg));
                this.editingDeviceName = null;

            } else {
                textInputLayout.setError(null);
                this.editingDeviceName = name;
            }
        }
    }

    /**
     * Stores the password on the wrapper's cache, which later requests read, and records it with
     * the data manager when shared data exists. A null device is ignored.
     */
    protected void setUsingPassword(DeviceWrapper device, String password) {
        if(device == null)
            return;

        EntityWrapperUtils.setCachedPassword(device, password);

        FragmentSharedData sharedData = getSharedData();
        if(sharedData != null)
            sharedData.getDataManager().setUsedPassword(device.getEntityId(), password);
    }

    protected void setUsingPassword(String password) {
        setUsingPassword(this.device, password);
    }

    /**
     * Returns the best A/B firmware pair only when it is newer than the current version. It needs
     * the cloud list and a finished HTTP read attempt (a descriptor or a known failure). With a
     * descriptor the version comes from it. Otherwise the versions are filled only when a BLE or
     * pull route exists, and they stay null when there is none.
     */
    protected AdaxDeviceUtils.FirmwaresAB getBestAvailableABFirmwares() {
        DeviceDescriptor dd = this.wifiHttpDeviceDescriptor;
        List<Firmware> firmwares = this.availableFirmwares;
        if((dd != null || this.isWifiHttpDeviceDescriptorReadFailed) && firmwares != null) {
            String hardwareVersion = null;
            String firmwareVersion = null;
            DeviceType deviceType = null;

            if(dd != null) {
                hardwareVersion = EntityWrapperUtils.getHardwareVersion(this.device);
                firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device, dd, false);
                deviceType = EntityWrapperUtils.getDeviceType(this.device);
            } else if(isDeviceFirmwareUpgradeAccessibleDirectBle() || isDeviceWithFirmwarePull()) {
                hardwareVersion = EntityWrapperUtils.getHardwareVersion(this.device);
                firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device);
                deviceType = EntityWrapperUtils.getDeviceType(this.device);
            }

            AdaxDeviceUtils.FirmwaresAB combined = AdaxDeviceUtils.getBestABFirmwares(firmwares, deviceType, hardwareVersion);
            // isNewer is false when no pair or no first firmware is found, so a null pair is
            // returned.
            boolean isNewer = combined != null && combined.first() != null ? AdaxDeviceUtils.isFirmwareNewer(combined.first().getVersion(), firmwareVersion) : false;
            // When a newer firmware exists but no HTTP, BLE or pull route is available, the user
            // is told once that it cannot be reached.
            if(isNewer && !isDirectUpgradeNotInRangeMessageShown) {
                Context context = getContext();
                if(context != null) {
                    if (!isDeviceFirmwareUpgradeAccessibleDirectHttp() &&
                            !isDeviceFirmwareUpgradeAccessibleDirectBle() &&
                            !isDeviceWithFirmwarePull()) {
                        showInfoMessage(null, context.getString(R.string.toast_heater_new_firmware_available_not_reachable));
                    }
                }
                // The flag is set even when no message was shown, such as a null context or an
                // available route, so this check runs only once per setState.
                isDirectUpgradeNotInRangeMessageShown = true;
            }
            return isNewer ? combined : null;
        }

        return null;
    }

    /**
     * Whether the device can take firmware through the remote upgrade path, judged from the cloud
     * firmware version and device type.
     */
    private boolean isDeviceWithFirmwarePull() {
        String firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device);
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(this.device);

        return AdaxDeviceUtils.isFirmwareWithRemoteFirmwareUpgrade(firmwareVersion, deviceType);
    }

    /**
     * A direct HTTP upgrade needs a local Wi-Fi request to be allowed, a cached descriptor, and
     * firmware that supports direct HTTP upgrade.
     */
    private boolean isDeviceFirmwareUpgradeAccessibleDirectHttp() {
        boolean inRange = isDirectWifiDeviceRequestAllowed();
        DeviceDescriptor dd = this.wifiHttpDeviceDescriptor; // do not ask for dd, just check if have it
        String firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device, dd, false);
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(this.device);

        return inRange && dd != null && AdaxDeviceUtils.isFirmwareWithDirectHttpFirmwareUpgrade(firmwareVersion, deviceType);
    }

    /**
     * The BLE route depends only on whether a direct BLE request to this device is allowed.
     */
    private boolean isDeviceFirmwareUpgradeAccessibleDirectBle() {
        return isDirectBleDeviceRequestAllowed();
    }

    protected boolean isDirectWifiDeviceRequestAllowed() {
        return isDirectWifiDeviceRequestAllowed(this.device);
    }

    protected boolean isDirectBleDeviceRequestAllowed() {
        return isDirectBleControlDeviceRequestAllowed(this.device);
    }

    /**
     * Starts the local reads and the cloud firmware lookup. The connection-dependent rows are
     * redrawn first with what is cached. Device types without local HTTP or UDP are marked failed
     * at once, so the firmware logic does not wait for a read that will never happen. Reads start
     * only while nothing is cached.
     */
    private void updateLocalConnectionDependencies() {
        // we have UI depending on updated values
        refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan();

        DeviceType deviceType = EntityWrapperUtils.getDeviceType(this.device);
        boolean updateUDP = AdaxDeviceUtils.isFirmwareWithLocalUdp(deviceType);

        if(device != null) {
            if(AdaxDeviceUtils.isFirmwareWithLocalHttp(deviceType)) {
                if(wifiHttpDeviceDescriptor == null)
                    tryReadHttpDeviceDescriptor();
            } else {
                isWifiHttpDeviceDescriptorReadFailed = true;
            }

            if(updateUDP) {
                if(wifiUdpDeviceStatus == null)
                    tryReadUdpDeviceStatus();
            } else {
                isWifiUdpDeviceStatusReadFailed = true;
            }
        }

        // The firmware list is fetched once per setState, and only for owners of devices that are
        // not managed externally.
        if(device != null && availableFirmwares == null) {
            boolean isManagedExternally =
                device.getEntity().getState() != null &&
                device.getEntity().getState() == HeaterStateType.ManagedExternally.getId();
            boolean isOwner = device != null && device.getEntity().isUserIsOwner();
            if(!isManagedExternally && isOwner) {
                Boolean hasFirmwareUpdate = device.getEntity().getHasFirmwareUpdate();
                // A null update flag is treated as "maybe", so the list is still requested.
                if (hasFirmwareUpdate == null || hasFirmwareUpdate) {
                    String hw = EntityWrapperUtils.getHardwareVersion(this.device);
                    requestAvailableFirmware(this.device.getEntityId(), deviceType, hw);
                }
            }
        }
    }

    /**
     * A null zone from the picker is ignored.
     */
    protected void actionSetDeviceZone(ZoneWrapper newZone) {
        if(newZone != null)
            requestSetZone(newZone);
    }

    /**
     * Opens the zone picker; the chosen zone comes back through the delegate into requestSetZone.
     */
    protected void actionToSelectZone() {
        FragmentSharedData sharedData = getSharedData();
        if(sharedData != null) {
            FragDeviceEditSelectZone frag = new FragDeviceEditSelectZone();
            frag.setState(
            this.device,
            null,
            new FragDeviceEditSelectZone.IDelegate() {
                @Override
                public void setZone(ZoneWrapper zone) {
                    actionSetDeviceZone(zone);
                }
            });

            sharedData.getDoForward().run(frag, false);
        }
    }

    /**
     * Only plugs have a schedule screen; other devices return without navigating.
     */
    protected void actionToSchedule() {
        if(device == null || !device.isSomePlug())
            return;

        FragDeviceEditSelectSchedule frag = new FragDeviceEditSelectSchedule();
        frag.setState(
            device,
            new FragDeviceEditSelectSchedule.IDelegate() {
                @Override
                public void setManualControl(boolean manualControl) {
                    requestSetDeviceManualControl(manualControl);
                }

                // Does nothing here. Schedule changes reach this screen through
                // afterScheduleUpdated instead.
                @Override
                public void setActiveSchedule(DeviceWrapper deviceWrapper, ScheduleWrapper scheduleWrapper) {
                }

                @Override
                public void afterScheduleUpdated(ScheduleWrapper selectedScheduleWrapper) {
                    afterChildScheduleUpdated(selectedScheduleWrapper);
                }
            }
        );

        getSharedData().getDoForward().run(frag, false);
    }

    /**
     * The router screen's result is only stored, and onBecameVisible reports it when this screen
     * shows again.
     */
    protected void actionToChangeRouter() {
        FragDeviceChangeRouter frag = new FragDeviceChangeRouter();
        frag.setState(device, new FragDeviceChangeRouter.IDelegate() {
            @Override
            public void finished(DeviceWrapper device, AdaxDevice.CommandStatus status) {
                 showChangeWifiStatusOnVisible = status;
            }
        });
        getSharedData().getDoForward().run(frag, false);
    }

    /**
     * The upgrade is offered only to owners, for devices not managed externally, when a newer
     * firmware is known and at least one route (pull, direct HTTP or BLE) exists.
     */
    private boolean isFirmwareUpgradeAccessable() {
        boolean isOwner = device != null && device.getEntity().isUserIsOwner();
        boolean isManagedExternally =
                device != null &&
                        device.getEntity().getState() != null &&
                        device.getEntity().getState() == HeaterStateType.ManagedExternally.getId();

        if(isManagedExternally || !isOwner)
            return false;

        boolean directHttpAllowed = isDeviceFirmwareUpgradeAccessibleDirectHttp();
        boolean directBleAllowed = isDeviceFirmwareUpgradeAccessibleDirectBle();
        boolean isWithFWPull = isDeviceWithFirmwarePull();

        AdaxDeviceUtils.FirmwaresAB abfw = getBestAvailableABFirmwares();

        // a newer firmware is known and the device can be reached
        return abfw != null &&
                (isWithFWPull || directHttpAllowed || directBleAllowed);
    }

    /**
     * Checks access again at tap time, since range may have changed since the last redraw. The
     * descriptor is passed only for direct HTTP without pull, so a pull-capable device never gets
     * one. Only successful upgrades are forwarded to afterFirmwareUpgraded.
     */
    protected void actionToFirmwareUpgrade() {
        if(!isFirmwareUpgradeAccessable())
            return;

        boolean directHttpAllowed = isDeviceFirmwareUpgradeAccessibleDirectHttp();
        boolean directBleAllowed = isDeviceFirmwareUpgradeAccessibleDirectBle();
        boolean isWithFWPull = isDeviceWithFirmwarePull();

        AdaxDeviceUtils.FirmwaresAB abfw = getBestAvailableABFirmwares();

        FragDeviceEditFirmwareUpgrade frag = new FragDeviceEditFirmwareUpgrade();
        frag.setState(device, abfw, (directHttpAllowed && !isWithFWPull) ? wifiHttpDeviceDescriptor : null, directBleAllowed, isWithFWPull, new FragDeviceEditFirmwareUpgrade.IDelegate() {
            @Override
            public void setUsingPassword(DeviceWrapper dev, String password) {
                // update from dialog may modify password usage
                FragDeviceEdit.this.setUsingPassword(dev, password);
            }

            @Override
            public void afterFirmwareUpgraded(DeviceWrapper dev, boolean ok, boolean offline, boolean goBack) {
                if(ok)
                    FragDeviceEdit.this.afterFirmwareUpgraded(dev, ok, offline, goBack);
            }
        });

        getSharedData().getDoForward().run(frag, false);
    }

    protected void actionSetDevicePower(Integer newPower) {
        requestSetDevicePower(newPower);
    }

    /**
     * Plugs cannot select a rated power. The picker's result goes through actionSetDevicePower.
     */
    protected void actionToSelectPower() {
        FragmentSharedData sharedData = getSharedData();
        boolean isSomePlug = device != null && device.isSomePlug();

        if(sharedData != null && !isSomePlug) {
            FragDeviceEditSelectPower frag = new FragDeviceEditSelectPower();
            frag.setState(
                    this.device,
                    null,
                    new FragDeviceEditSelectPower.IDelegate() {
                        @Override
                        public void setPower(Integer watt) {
                            actionSetDevicePower(watt);
                        }
                    });

            getSharedData().getDoForward().run(frag, false);
        }
    }

    /**
     * Three-choice dialog for how the floor sensor is used, with the current mode pre-checked
     * (null counts as NONE). On OK all four sensor parameters are sent, the unchanged ones taken
     * from the entity or defaults. Example: current NONE, choosing the third button sends
     * EXCLUSIVE with the existing ohms, limit and duty. Nothing is sent when the choice is
     * unchanged.
     */
    protected void actionToSelectFloorNTCMode() {
        final Context ctx = getContext();
        if(ctx == null) {
            Log.e(LOG_TAG, "actionToSelectFloorNTCMode: unexpected state");
            return;
        }

        DeviceWrapper deviceWrapper = device;
        int ntcUse = deviceWrapper.getEntity().getAltNTCUse() != null ? deviceWrapper.getEntity().getAltNTCUse() : AltNTCUseType.NONE.getId();

        final AppCompatDialog dialog = new AppCompatDialog(ctx);
        // Touching outside does not close the dialog; only Cancel, OK or the back key do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_radio3);

        TextView tv = dialog.findViewById(R.id.textView);
        tv.setText(getString(R.string.floor_ntc_mode));

        RadioButton button1 = dialog.findViewById(R.id.button1);
        button1.setText(R.string.floor_ntc_mode_internal);
        button1.setChecked(ntcUse == AltNTCUseType.NONE.getId());

        RadioButton button2 = dialog.findViewById(R.id.button2);
        button2.setText(R.string.floor_ntc_mode_both);
        button2.setChecked(ntcUse == AltNTCUseType.LIMITER.getId());

        RadioButton button3 = dialog.findViewById(R.id.button3);
        button3.setText(R.string.floor_ntc_mode_external);
        button3.setChecked(ntcUse == AltNTCUseType.EXCLUSIVE.getId());

        Button cancelButton = dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener((v) -> {
            dialog.dismiss();
        });

        dialog.setOnKeyListener((DialogInterface di, int keyCode, KeyEvent event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                di.dismiss();
                return true;
            }
            return false;
        });

        Button okButton = dialog.findViewById(R.id.button_ok);
        okButton.setOnClickListener((v) -> {
            // With nothing checked the choice falls back to NONE.
            int newAltNTCUse =
                    button2.isChecked() ? AltNTCUseType.LIMITER.getId() :
                    button3.isChecked() ? AltNTCUseType.EXCLUSIVE.getId() :
                    AltNTCUseType.NONE.getId();

            dialog.dismiss();
            if(newAltNTCUse != ntcUse) {
                requestSetDeviceAltNTCParams(
                        deviceWrapper.getEntity().getAltNTCOhm() != null ? deviceWrapper.getEntity().getAltNTCOhm() : EntityUtils.ALT_NTC_OHM_DEFAULT,
                        deviceWrapper.getEntity().getAltNTCTempLimit() != null ? deviceWrapper.getEntity().getAltNTCTempLimit() : EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_DEFAULT,
                        newAltNTCUse,
                        deviceWrapper.getEntity().getDutyLimitPercent() != null ? deviceWrapper.getEntity().getDutyLimitPercent() : EntityUtils.ALT_NTC_DUTY_PERCENT_DEFAULT);
            }
        });
        dialog.show();
    }

    /**
     * Slider dialog for the duty limit, from the minimum to the maximum percent in steps of 1. The
     * label follows the slider value, and OK sends the rounded value only when it differs from the
     * current one.
     */
    protected void actionToSelectFloorDutyLimit() {
        final Context ctx = getContext();
        if(ctx == null) {
            Log.e(LOG_TAG, "actionToSelectFloorTemperatureLimit: unexpected state");
            return;
        }

        DeviceWrapper deviceWrapper = device;
        int currentDutyLimit = deviceWrapper.getEntity().getDutyLimitPercent() != null ? deviceWrapper.getEntity().getDutyLimitPercent() : EntityUtils.ALT_NTC_DUTY_PERCENT_DEFAULT;

        final AppCompatDialog dialog = new AppCompatDialog(ctx);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_slider);

        TextView dialogTitle = dialog.findViewById(R.id.textView);
        dialogTitle.setText(getString(R.string.floor_duty_cycle_limit));

        Slider slider = dialog.findViewById(R.id.slider);
        slider.setValueFrom(EntityUtils.ALT_NTC_DUTY_PERCENT_MIN);
        slider.setValueTo(EntityUtils.ALT_NTC_DUTY_PERCENT_MAX);
        slider.setStepSize(1.0f);

        TextView textSliderVal = dialog.findViewById(R.id.textSliderVal);
        slider.addOnChangeListener((changedSlider, value, fromUser) -> {
            int percentage = Math.round(value);
            textSliderVal.setText(percentage+"%");
        });
        slider.setValue((float)currentDutyLimit);

        Button cancelButton = dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener((v) -> {
            dialog.dismiss();
        });

        dialog.setOnKeyListener((DialogInterface di, int keyCode, KeyEvent event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                di.dismiss();
                return true;
            }
            return false;
        });

        Button okButton = dialog.findViewById(R.id.button_ok);
        okButton.setOnClickListener((v) -> {
            // Rounding turns the float into whole percent, for example 37.6 to 38, though the step
            // size already keeps it whole.
            int newDutyLimit = Math.round(slider.getValue());

            dialog.dismiss();
            // The other three parameters are sent unchanged, because the data manager call always
            // sets all four together.
            if(newDutyLimit != currentDutyLimit) {
                requestSetDeviceAltNTCParams(
                        deviceWrapper.getEntity().getAltNTCOhm() != null ? deviceWrapper.getEntity().getAltNTCOhm() : EntityUtils.ALT_NTC_OHM_DEFAULT,
                        deviceWrapper.getEntity().getAltNTCTempLimit() != null ? deviceWrapper.getEntity().getAltNTCTempLimit() : EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_DEFAULT,
                        deviceWrapper.getEntity().getAltNTCUse() != null ? deviceWrapper.getEntity().getAltNTCUse() : AltNTCUseType.NONE.getId(),
                        newDutyLimit);
            }
        });
        dialog.show();
    }

    /**
     * Slider dialog for the sensor's nominal resistance, between the minimum and maximum ohm
     * constants in steps of 1. The other parameters are sent unchanged, and only a changed value
     * triggers a request.
     */
    protected void actionToSelectFloorNTCNominal() {
        final Context ctx = getContext();
        if(ctx == null) {
            Log.e(LOG_TAG, "actionToSelectFloorNTCNominal: unexpected state");
            return;
        }

        DeviceWrapper deviceWrapper = device;
        int currentNTCNominalOhms = deviceWrapper.getEntity().getAltNTCOhm() != null ? deviceWrapper.getEntity().getAltNTCOhm() : EntityUtils.ALT_NTC_OHM_DEFAULT;

        final AppCompatDialog dialog = new AppCompatDialog(ctx);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_slider);

        TextView dialogTitle = dialog.findViewById(R.id.textView);
        dialogTitle.setText(getString(R.string.floor_ntc_nominal));

        Slider slider = dialog.findViewById(R.id.slider);
        slider.setValueFrom(EntityUtils.ALT_NTC_OHM_MIN);
        slider.setValueTo(EntityUtils.ALT_NTC_OHM_MAX);
        slider.setStepSize(1.0f);

        TextView textSliderVal = dialog.findViewById(R.id.textSliderVal);
        slider.addOnChangeListener((changedSlider, value, fromUser) -> {
            int newNominal = Math.round(value);
            textSliderVal.setText(newNominal+"\u03a9");
        });
        slider.setValue((float)currentNTCNominalOhms);

        Button cancelButton = dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener((v) -> {
            dialog.dismiss();
        });

        dialog.setOnKeyListener((DialogInterface di, int keyCode, KeyEvent event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                di.dismiss();
                return true;
            }
            return false;
        });

        Button okButton = dialog.findViewById(R.id.button_ok);
        okButton.setOnClickListener((v) -> {
            int newNominal = Math.round(slider.getValue());

            dialog.dismiss();
            if(newNominal != currentNTCNominalOhms) {
                requestSetDeviceAltNTCParams(
                    newNominal,
                    deviceWrapper.getEntity().getAltNTCTempLimit() != null ? deviceWrapper.getEntity().getAltNTCTempLimit() : EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_DEFAULT,
                    deviceWrapper.getEntity().getAltNTCUse() != null ? deviceWrapper.getEntity().getAltNTCUse() : AltNTCUseType.NONE.getId(),
                    deviceWrapper.getEntity().getDutyLimitPercent() != null ? deviceWrapper.getEntity().getDutyLimitPercent() : EntityUtils.ALT_NTC_DUTY_PERCENT_DEFAULT);
            }
        });
        dialog.show();
    }

    /**
     * Two-choice dialog for the floor temperature limit. A current limit that matches neither
     * constant leaves both unchecked.
     */
    protected void actionToSelectFloorTemperatureLimit() {
        final Context ctx = getContext();
        if(ctx == null) {
            Log.e(LOG_TAG, "actionToSelectFloorTemperatureLimit: unexpected state");
            return;
        }

        DeviceWrapper deviceWrapper = device;
        int currentTempLimit = deviceWrapper.getEntity().getAltNTCTempLimit() != null ? deviceWrapper.getEntity().getAltNTCTempLimit() : EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_DEFAULT;

        final AppCompatDialog dialog = new AppCompatDialog(ctx);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_radio3);

        TextView tv = dialog.findViewById(R.id.textView);
        tv.setText(getString(R.string.floor_ntc_temperature_limit));

        RadioButton button1 = dialog.findViewById(R.id.button1);
        button1.setText(R.string.floor_ntc_temperature_limit_wood);
        button1.setChecked(currentTempLimit == EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_WOOD);

        RadioButton button2 = dialog.findViewById(R.id.button2);
        button2.setText(R.string.floor_ntc_temperature_limit_concrete);
        button2.setChecked(currentTempLimit == EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_CONCRETE);

        RadioButton button3 = dialog.findViewById(R.id.button3);
        button3.setVisibility(View.GONE); // only two limits are selectable

        Button cancelButton = dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener((v) -> {
            dialog.dismiss();
        });

        dialog.setOnKeyListener((DialogInterface di, int keyCode, KeyEvent event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                di.dismiss();
                return true;
            }
            return false;
        });

        Button okButton = dialog.findViewById(R.id.button_ok);
        okButton.setOnClickListener((v) -> {
            // With neither button checked, OK picks wood. Example: a current "other" limit with no
            // selection sends the wood limit, because it differs.
            int newTempLimit = button2.isChecked() ? EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_CONCRETE : EntityUtils.ALT_NTC_TEMPERATURE_LIMIT_WOOD;

            dialog.dismiss();
            if(newTempLimit != currentTempLimit) {
                requestSetDeviceAltNTCParams(
                        deviceWrapper.getEntity().getAltNTCOhm() != null ? deviceWrapper.getEntity().getAltNTCOhm() : EntityUtils.ALT_NTC_OHM_DEFAULT,
                        newTempLimit,
                        deviceWrapper.getEntity().getAltNTCUse() != null ? deviceWrapper.getEntity().getAltNTCUse() : AltNTCUseType.NONE.getId(),
                        deviceWrapper.getEntity().getDutyLimitPercent() != null ? deviceWrapper.getEntity().getDutyLimitPercent() : EntityUtils.ALT_NTC_DUTY_PERCENT_DEFAULT);
            }
        });
        dialog.show();

    }

    /**
     * A schedule change refetches the device without the full shared-data invalidation that direct
     * edits use.
     */
    protected void afterChildScheduleUpdated(ScheduleWrapper selectedScheduleWrapper) {
        if(device != null)
            afterDeviceChanged(false, device.getEntityId());
    }

    /**
     * Starts a locate blink with the cached password. Wi-Fi is used when either the HTTP path
     * (Wi-Fi firmware, cached descriptor, no shared HTTP request running) or the UDP path (cached
     * status, no shared UDP request running) is free; otherwise BLE. The info dialog is shown only
     * if the request started.
     */
    protected void actionBlinkWithPass() {
        Context ctx = getContext();
        DeviceDescriptor dd = this.wifiHttpDeviceDescriptor;
        DeviceStatus us = this.wifiUdpDeviceStatus;

        // blinking over WiFi is preferred, BLE is used only when WiFi is not possible
        boolean wifiBlink = (
                ctx != null && device != null &&
                AdaxDeviceUtils.isFirmwareWithWifi(DeviceType.getType(device.getEntity().getType())) &&
                dd != null && isDirectWifiDeviceRequestAllowed() &&
                !getSharedData().getDataManager().isSharedDirectHttpRequestInProgress()
            ) || (
                us != null && isDirectWifiDeviceRequestAllowed() &&
                !getSharedData().getDataManager().isSharedDirectUdpRequestInProgress()
            );

        boolean ok = false;
        // The BLE path needs a context, a device, an allowed BLE request and no shared BLE request
        // in progress; otherwise it only logs and returns.
        if(!wifiBlink) {
            if(ctx == null || device == null || !isDirectBleDeviceRequestAllowed() ||
                    getSharedData().getDataManager().isSharedDirectBleRequestInProgress()) {
                Log.e(LOG_TAG, "actionBlink unexpected state");
                return;
            }

            String firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device);
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(this.device);
            AdaxDevice adaxControlBleDeviceInRangeForId = getAdaxControlBleDeviceInRangeForId(device.getEntityId());
            ok = getSharedData().getDataManager().requestDirectBleTestBlink(
                    adaxControlBleDeviceInRangeForId,
                    EntityWrapperUtils.getCachedPassword(device),
                    firmwareVersion,
                    deviceType,
                    4000l,
                    (success, result, holder) -> {
                        if(this.showingBlinkDialog != null) {
                            this.showingBlinkDialog.dismiss();
                            this.showingBlinkDialog = null;
                        }

                        if (ProjectUIUtils.isError(holder)) {
                            if (holder.getErrorTypeId() == ClientErrorType.InvalidSignature.getId()) {
                                // On an invalid signature the fixed default password is tried
                                // once. The retry ends on the second failure because the cached
                                // password then equals that default, which shows the password
                                // error and clears the cached password.
                                if (!"<DEFAULT_DEVICE_PASSWORD>".equals(EntityWrapperUtils.getCachedPassword(device))) {
                                    setUsingPassword("<DEFAULT_DEVICE_PASSWORD>");
                                    actionBlinkWithPass();
                                } else {
                                    ProjectUIUtils.logCommonError("do blink", holder);
                                    showErrorMessage(R.string.toast_could_not_connect_to_device_invalid_password);

                                    setUsingPassword(null);
                                }
                            } else {
                                showCommonErrorMessage(R.string.toast_could_not_connect_to_device, "do blink", holder);
                            }
                        }
                    }
            );
        } else {
            // The Wi-Fi path sends the device's IP string, the current Wi-Fi BSSID and the
            // device's stored public key along with the cached password.
            Long deviceId = device.getEntityId();
            String url = EntityWrapperUtils.getIpString(this.device);
            String ssid = NetworkUtils.getWifiBSSId(ctx);

            String firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device, dd, true);
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(this.device);
            PublicKey publicKey = device != null ? device.getLocalData().getSecurePublicKey() : null;
            ok = getSharedData().getDataManager().requestDirectWifiTestBlink(
                    deviceId,
                    url,
                    ssid,
                    EntityWrapperUtils.getCachedPassword(this.device),
                    publicKey,
                    firmwareVersion,
                    deviceType,
                    4000l,
                    (success, result, holder) -> {
                        if(this.showingBlinkDialog != null) {
                            this.showingBlinkDialog.dismiss();
                            this.showingBlinkDialog = null;
                        }

                        if(ProjectUIUtils.isError(holder)) {
                            if(holder.getErrorTypeId() == ClientErrorType.InvalidSignature.getId()) {
                                if(!"<DEFAULT_DEVICE_PASSWORD>".equals(EntityWrapperUtils.getCachedPassword(device))) {
                                    setUsingPassword("<DEFAULT_DEVICE_PASSWORD>");
                                    actionBlinkWithPass();
                                } else {
                                    ProjectUIUtils.logCommonError("do blink", holder);
                                    showErrorMessage(R.string.toast_could_not_connect_to_device_invalid_password);

                                    setUsingPassword(null);
                                }
                            } else {
                                showCommonErrorMessage(R.string.toast_could_not_connect_to_device, "do blink", holder);
                            }
                        }
                    }
            );
        }

        // When the request did not start no dialog is shown, so the callback never has a dialog to
        // dismiss.
        if(!ok) {
            Log.e(LOG_TAG, "Failed starting blink");
            return;
        }

        // The returned dialog is kept so the result callback can dismiss it.
        this.showingBlinkDialog = showInfoMessage(ctx.getString(R.string.locate_device_button), ctx.getString(R.string.locate_device_blinking));
    }

    /**
     * Checks that a usable route is free before asking for a password. Wi-Fi here requires both
     * the shared HTTP and UDP channels to be idle. ensurePasswordAndRun supplies the password,
     * which is cached before the blink starts; a false result means its dialog could not be shown.
     */
    protected void actionLocateDevice() {
        Context ctx = getContext();
        if(ctx == null || device == null || !(
                (AdaxDeviceUtils.isFirmwareWithWifi(DeviceType.getType(device.getEntity().getType())) &&
                        isDirectWifiDeviceRequestAllowed() &&
                        !getSharedData().getDataManager().isSharedDirectHttpRequestInProgress() &&
                        !getSharedData().getDataManager().isSharedDirectUdpRequestInProgress()
                ) || (
                        isDirectBleDeviceRequestAllowed() &&
                                !getSharedData().getDataManager().isSharedDirectBleRequestInProgress()
                )
                )
        ) {
            Log.e(LOG_TAG, "actionLocateDevice unexpected state");
            return;
        }

        String password = EntityWrapperUtils.getCachedPassword(this.device);
        if(!ensurePasswordAndRun(
                password,
                (chosenPassword) -> {
                    setUsingPassword(chosenPassword);
                    actionBlinkWithPass();
                },
                LOG_TAG)
        )
            Log.e(LOG_TAG, "actionLocateDevice could not show dialog");
    }


    /**
     * Shows a live log of repeated BLE test reads. Closing the dialog by OK or back cancels the
     * reads and drops the keep-screen-on flag, which is set only after the dialog is shown. When
     * the request fails to start the dialog is never shown.
     */
    protected void actionBleReadTest() {
        Context ctx = getContext();
        if(ctx == null || device == null || !(
                isDirectBleDeviceRequestAllowed() && !getSharedData().getDataManager().isSharedDirectBleRequestInProgress()
                )
        ) {
            Log.e(LOG_TAG, "actionBleReadTest: unexpected state");
            return;
        }

        final Runnable cancelSubscription = () -> {
            getSharedData().getDataManager().cancelDirectBleRepeatingTestReads();
        };

        StringBuilder sb = new StringBuilder();

        final AppCompatDialog dialog = new AppCompatDialog(ctx);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_ble_read_test);

        TextView tv = dialog.findViewById(R.id.textView);
        tv.setText(sb.toString());

        ProjectUIUtils.MutableBoolean wasOK = new ProjectUIUtils.MutableBoolean(false);
        Button okButton = dialog.findViewById(R.id.button_ok);
        okButton.setOnClickListener((v) -> {
            wasOK.value = true;
            dialog.dismiss();
        });
        dialog.setOnKeyListener((DialogInterface di, int keyCode, KeyEvent event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                di.dismiss();
                return true;
            }
            return false;
        });
        dialog.setOnDismissListener((di) -> {
            cancelSubscription.run();

            Activity activity = getActivity();
            if(activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        String firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device);
        DeviceType deviceType = EntityWrapperUtils.getDeviceType(this.device);
        AdaxDevice adaxControlBleDeviceInRangeForId = getAdaxControlBleDeviceInRangeForId(device.getEntityId());

        // Each line gets a HH:mm:ss.SSS timestamp and is inserted at the start, so the newest read
        // is on top. Example: "12:00:01.250: Read true".
        IRunnableWith<String> doWithLogMessage = (msg) -> {
            String prefix = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
            sb.insert(0, prefix + ": " + msg + "\n");
            tv.setText(sb.toString());
        };


        boolean ok = getSharedData().getDataManager().requestDirectBleStartRepeatingTestReads(
                adaxControlBleDeviceInRangeForId,
                EntityWrapperUtils.getCachedPassword(device),
                firmwareVersion,
                deviceType,
                (success, result, holder) -> {
                    // A null success value is logged as a failed read; any other value is logged
                    // as is.
                    if(success == null) {
                        doWithLogMessage.run("Read Failed!");
                        return;
                    }

                    doWithLogMessage.run("Read " + success);
                }
        );

        if(!ok) {
            Log.e(LOG_TAG, "Failed starting read");
            return;
        }


        // Logged after the request starts, so it appears below the first read results.
        doWithLogMessage.run("Connecting");

        dialog.show();

        Activity activity = getActivity();
        if(activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Asks for confirmation; requestDelete runs only on confirm, and nothing happens on cancel.
     */
    protected void actionConfirmDelete() {
        if (device == null) {
            return;
        }
        Context ctx = getContext();
        if(ctx == null) {
            Log.e(LOG_TAG, "actionConfirmDelete: unexpected state");
            return;
        }


        showConfirmationDialog(
            ctx.getString(R.string.delete_device),
            ctx.getString(R.string.delete_device_confirm),
            false,
            () -> {
                requestDelete();
            },
            null
        );
    }

    /**
     * Handles an upgrade result only for the same wrapper instance as this screen's device. The
     * not-reachable message is blocked from then on. After success the cached firmware list and
     * local reads are cleared, then the screen either goes back or reads everything again at once.
     */
    protected void afterFirmwareUpgraded(DeviceWrapper dev, boolean ok, boolean offline, boolean goBack) {
        if(dev == null || dev != device)
            return;

        this.isDirectUpgradeNotInRangeMessageShown = true;

        if(ok) {
            // A hidden screen keeps the success message for onBecameVisible instead of showing it
            // now.
            if(!isBecameInvisible()) {
                showSuccessMessage(R.string.toast_firmware_updated);
            } else {
                isShowFirmwareUpdatedOnVisible = true;
            }

            this.availableFirmwares = null;
            this.availableFirmwareOK = false;
            this.wifiHttpDeviceDescriptor = null;
            this.wifiUdpDeviceStatus = null;

            if(goBack) {
                Runnable doBack = getSharedData().getDoBack();
                if (doBack != null)
                    doBack.run();
            } else {
                updateLocalConnectionDependencies();
            }
        }

    }

    /**
     * User-started edits and the device fetch in this class call beforeRequest(true), and the
     * background reads call beforeRequest(false). Each request's id is passed to its callback so
     * afterRequest can close it.
     */
    protected void requestDelete() {
        if (device != null && device.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long reqId = beforeRequest(true);

            dataManager.deviceRemove(device.getEntityId(), (boolean success, long result, ClientErrorHolder holder) -> {
                afterDeleteRequest(success, result, holder, reqId);
            });
        }
    }
    /**
     * An error holder forces failure. On success shared data is invalidated and the app goes home
     * with the device's group id. afterRequest runs in every case to balance beforeRequest.
     */
    protected void afterDeleteRequest(boolean success, long result, ClientErrorHolder holder, long reqId) {
        if (ProjectUIUtils.isError(holder)) {
            showCommonErrorMessage(R.string.toast_error_deleting_heater, "delete device", holder);
            success = false;
        }

        if (success) {
            IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null)
                doAfterInvalidatedData.run(this, false);

            IRunnableWith<Long> doToHome =  getSharedData().getDoToHome();
            if (doToHome != null)
                doToHome.run(device != null ? device.getEntity().getGroupId() : null);
        }

        afterRequest(reqId);
    }

    /**
     * Reads the descriptor over local Wi-Fi when allowed. If the read cannot start its request id
     * is released and it is marked failed. The not-reachable message appears then only if the
     * cloud list says a newer firmware exists and neither pull nor direct HTTP can deliver it.
     */
    private void tryReadHttpDeviceDescriptor() {
        boolean started = false;

        if(isDirectWifiDeviceRequestAllowed()) {
            this.isWifiHttpDeviceDescriptorReadFailed = false;
            long reqId = beforeRequest(false);

            String url = EntityWrapperUtils.getIpString(this.device);
            String ssid = NetworkUtils.getWifiBSSId(getContext());

            DeviceType deviceType = EntityWrapperUtils.getDeviceType(this.device);
            String firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device);
            started = getSharedData().getDataManager().requestDirectWifiReadDeviceDescriptor(
                    device.getEntityId(), url, ssid, EntityWrapperUtils.getCachedPassword(device), firmwareVersion, deviceType,
                    (DeviceDescriptor result, long deviceId, ClientErrorHolder error) -> {
                        afterReadDeviceDescriptor(
                                result, deviceId, error, reqId
                        );
                    }
            );

            if(!started) {
                Log.e(LOG_TAG, "Failed starting DirectReadDeviceDescriptor");
                afterRequest(reqId);
            }
        }

        if(!started) {
            this.isWifiHttpDeviceDescriptorReadFailed = true;

            if(availableFirmwareOK && !isDeviceWithFirmwarePull() && !isDeviceFirmwareUpgradeAccessibleDirectHttp()) {
                Context context = getContext();
                if(context != null)
                    showInfoMessage(null, context.getString(R.string.toast_heater_new_firmware_available_not_reachable));
            }
            refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan();
        }
    }
    /**
     * Applies the result only when it belongs to the current device, since setState may have
     * switched devices meanwhile. A descriptor without an internal device id counts as a failure.
     * afterRequest always runs.
     */
    protected void afterReadDeviceDescriptor(DeviceDescriptor dd, long result, ClientErrorHolder holder, long reqId) {
        if (ProjectUIUtils.isError(holder)) {
            ProjectUIUtils.logCommonError("read device descriptor", holder);
            dd = null;
        }

        if(device != null && device.isEqualId(result)) {
            if(AdaxDeviceUtils.getInternalDeviceId(dd) == null)
                dd = null;

            if(dd != null) {
                this.wifiHttpDeviceDescriptor = dd;
            } else {
                this.isWifiHttpDeviceDescriptorReadFailed = true;
            }

            if(dd == null) {
                // can not update firmware
                Log.i(LOG_TAG, "Failed to read descriptor, can't update firmware");

                // Without a descriptor a direct HTTP upgrade is impossible, so a known newer
                // firmware is reported unreachable unless the device can pull it.
                if(availableFirmwareOK && !isDeviceWithFirmwarePull()) {
                    Context context = getContext();
                    if (context != null)
                        showInfoMessage(null, context.getString(R.string.toast_heater_new_firmware_available_not_reachable));
                }
            }

            refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan();
        }
        afterRequest(reqId);
    }



    /**
     * Reads device status over local UDP when allowed. The start time is taken before the request
     * and later stored as the status time. If the read cannot start it is released and marked
     * failed.
     */
    private void tryReadUdpDeviceStatus() {
        boolean started = false;

        if(isDirectWifiDeviceRequestAllowed()) {
            this.isWifiUdpDeviceStatusReadFailed = false;
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(this.device);
            String firmwareVersion = EntityWrapperUtils.getFirmwareVersionString(this.device);

            long reqId = beforeRequest(false);

            String url = EntityWrapperUtils.getIpString(this.device);
            String ssid = NetworkUtils.getWifiBSSId(getContext());
            PublicKey publicKey = device != null ? device.getLocalData().getSecurePublicKey() : null;

            final long startTime = System.currentTimeMillis();
            started = getSharedData().getDataManager().requestDirectWifiReadDeviceStatus(
                    device.getEntityId(), url, ssid,
                    EntityWrapperUtils.getCachedPassword(device), publicKey, firmwareVersion, deviceType,
                    (result, deviceId, error) -> {
                        afterReadUdpDeviceStatus(
                                result, deviceId, startTime, error, reqId
                        );
                    }
            );

            if(!started) {
                Log.e(LOG_TAG, "Failed starting DirectReadDeviceDescriptor");
                afterRequest(reqId);
            }
        }

        if(!started) {
            this.isWifiUdpDeviceStatusReadFailed = true;
            refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan();
        }
    }
    /**
     * Errors count as a missing status. The current device's cache is updated only when ids match.
     * Any valid status is also stored on the matching wrapper in the inherited devices list with
     * its request time, and the shared read-status action is then run with that id.
     */
    protected void afterReadUdpDeviceStatus(DeviceStatus ds, long result, long requestTime, ClientErrorHolder holder, long reqId) {
        if (ProjectUIUtils.isError(holder)) {
            ProjectUIUtils.logCommonError("read device status", holder);
            ds = null;
        }

        if(device != null && device.isEqualId(result)) {
            if(ds != null) {
                wifiUdpDeviceStatus = ds;
            } else {
                isWifiUdpDeviceStatusReadFailed = true;
            }

            if(ds == null) {
                // can not update firmware
                Log.i(LOG_TAG, "Failed to read status, can't update firmware");
            }
            refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan();

        }

        if(ds != null) {
            DeviceWrapper respondingDevice = EntityWrapperUtils.getById(this.devices, result);
            if (respondingDevice != null) {
                respondingDevice.getLocalData().setWifiDeviceStatus(ds);
                respondingDevice.getLocalData().setWifiDeviceStatusTime(requestTime);

                FragmentSharedData sharedData = getSharedData();
                if(sharedData != null)
                    sharedData.getDoAfterReadWifiDeviceStatus().run(result);
            }

        }
        afterRequest(reqId);
    }

    protected void requestSetName(String name) {
        if(device != null && device.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long reqId = beforeRequest(true);

            dataManager.setDeviceName(device.getEntityId(), name, (boolean success, long result, ClientErrorHolder holder) -> {
                afterSetNameRequest(success, result, holder, reqId);
            });
        }
    }
    /**
     * An error holder forces failure; on success the device is refetched with full invalidation.
     */
    protected void afterSetNameRequest(boolean success, long result, ClientErrorHolder holder, long reqId) {
        if (ProjectUIUtils.isError(holder)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater, "rename device", holder);
            success = false;
        }

        if (success) {
            afterDeviceChanged(true, result);
        }

        afterRequest(reqId);
    }




    protected void requestSetDeviceManualControl(boolean manualControl) {
        if(device != null && device.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long reqId = beforeRequest(true);

            dataManager.setPlugManualControl(device.getEntityId(), manualControl, (boolean success, long result, ClientErrorHolder holder) -> {
                afterSetDeviceManualControlRequest(success, result, holder, reqId);
            });
        }
    }
    /**
     * Same pattern as the rename: an error forces failure, success refetches with invalidation,
     * and afterRequest always runs.
     */
    protected void afterSetDeviceManualControlRequest(boolean success, long result, ClientErrorHolder holder, long reqId) {
        if(ProjectUIUtils.isError(holder)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater, "set manual control", holder);
            success = false;
        }

        if(success) {
            afterDeviceChanged(true, result);
        }

        afterRequest(reqId);
    }

    /**
     * A full invalidation notifies shared data that cached lists are stale. The device is
     * refetched only when the changed id is this screen's device.
     */
    private void afterDeviceChanged(boolean fullInvalidate, long deviceId) {
        if(fullInvalidate) {
            IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null)
                doAfterInvalidatedData.run(this, false);
        }

        if(device != null && device.isEqualIdPrim(deviceId))
            tryRequestDevice();
    }

    private void tryRequestDevice() {
        if(device != null && device.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long reqId = beforeRequest(true);

            // getDeviceImmediate is asked for this device's id, and the reply goes through
            // afterGotDevice.
            dataManager.getDeviceImmediate(device.getEntityId(), true, (DeviceWrapper result, long deviceId, ClientErrorHolder holder) -> {
                afterGotDevice(result, holder, reqId);
            });
        }
    }
    /**
     * When the fetched wrapper is a different instance, its entity is copied into the existing one
     * so other holders of the device stay current. The forced refresh then discards the typed name
     * in favor of the server value.
     */
    protected void afterGotDevice(DeviceWrapper wrapper, ClientErrorHolder holder, long reqId) {
        if(ProjectUIUtils.isError(holder)) {
            ProjectUIUtils.logCommonError("get device", holder);
            wrapper = null;
        }

        if(wrapper != null && device != null && device.isEqualId(wrapper.getEntityId())) {
            if(wrapper != device) {
                EntityUtils.copyHeaterContent(wrapper.getEntity(), device.getEntity());
            }

            refreshUIForDevice(true);
        }

        afterRequest(reqId);
    }

    /**
     * The device id is captured before the async call, and afterSetZone uses it to refetch the
     * device.
     */
    private void requestSetZone(ZoneWrapper zone) {
        if(zone != null && zone.getEntityId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long reqId = beforeRequest(true);

            long deviceId = device.getEntityId();
            dataManager.setZoneDeviceCloud(zone.getEntityId(), device.getEntityId(), (boolean success, long result, ClientErrorHolder holder) -> {
                afterSetZone(success, result, deviceId, holder, reqId);
            });
        }
    }
    protected void afterSetZone(boolean success, long zoneId, long deviceId, ClientErrorHolder holder, long reqId) {
        if (ProjectUIUtils.isError(holder)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater, "set zone", holder);
            success = false;
        }

        if (success) {
            afterDeviceChanged(true, deviceId);
        }

        afterRequest(reqId);
    }

    /**
     * A null power from the picker sends nothing.
     */
    private void requestSetDevicePower(Integer power) {
        if(power != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long reqId = beforeRequest(true);

            dataManager.setDeviceRatedPower(device.getEntityId(), power, (boolean success, long result, ClientErrorHolder holder) -> {
                afterSetDevicePower(success, result, holder, reqId);
            });
        }
    }
    protected void afterSetDevicePower(boolean success, long deviceId, ClientErrorHolder holder, long reqId) {
        if (ProjectUIUtils.isError(holder)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater, "set device power", holder);
            success = false;
        }

        if (success) {
            afterDeviceChanged(true, deviceId);
        }

        afterRequest(reqId);
    }

    /**
     * All four floor-sensor parameters are always sent together, so callers pass the current or
     * default values for the ones they do not change.
     */
    private void requestSetDeviceAltNTCParams(int ohm, int temperatureLimit, int ntcUse, int dutyLimitPercent) {
        SmartHeaterDataManager dataManager = getSharedData().getDataManager();
        long reqId = beforeRequest(true);

        dataManager.setDeviceAltNTCParams(device.getEntityId(), ohm, temperatureLimit, ntcUse, dutyLimitPercent,(boolean success, long result, ClientErrorHolder holder) -> {
            afterSetDeviceAltNTCParams(success, result, holder, reqId);
        });
    }
    protected void afterSetDeviceAltNTCParams(boolean success, long deviceId, ClientErrorHolder holder, long reqId) {
        if (ProjectUIUtils.isError(holder)) {
            showCommonErrorMessage(R.string.toast_error_updating_heater, "set device alt ntc params", holder);
            success = false;
        }

        if (success) {
            afterDeviceChanged(true, deviceId);
        }

        afterRequest(reqId);
    }

    /**
     * A null device id sends nothing; the result comes back through afterGotAvailableFirmwares.
     */
    private void requestAvailableFirmware(Long deviceId, DeviceType deviceType, String hardwareVersion) {
        if (deviceId != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long reqId = beforeRequest(false);

            dataManager.getAvailableFirmwares(deviceId, deviceType, hardwareVersion, (List<Firmware>  result, long resultDeviceId, ClientErrorHolder holder) -> {
                afterGotAvailableFirmwares(result, resultDeviceId, holder, reqId);
            });
        }
    }
    /**
     * A list is stored only for the current device. availableFirmwareOK is computed from cloud
     * values alone, and the rows are redrawn only while the screen is visible.
     */
    protected void afterGotAvailableFirmwares(List<Firmware> availableFirmwares, long result, ClientErrorHolder holder, long reqId) {
        if(ProjectUIUtils.isError(holder)) {
            ProjectUIUtils.logCommonError("get available firmwares", holder);
            availableFirmwares = null;
        }

        if(availableFirmwares != null && device != null && device.isEqualId(result)) {
            this.availableFirmwares = availableFirmwares;
            this.availableFirmwareOK = isUpdatableByCloudValues(device, availableFirmwares);
            if (!isBecameInvisible())
                refreshUIForHTTPDeviceDescriptorOrUDPDeviceStatusOrBleScan();
        }

        afterRequest(reqId);
    }

    /**
     * True when any listed firmware is hardware-compatible with this device and newer than the
     * cloud-reported version. Example: entries compatible-older then compatible-newer gives true
     * on the second. A null or empty list, or a missing entity or local data, gives false.
     */
    private boolean isUpdatableByCloudValues(DeviceWrapper deviceWrapper, List<Firmware> availableFirmwares) {
        if (deviceWrapper == null || deviceWrapper.getEntity() == null || deviceWrapper.getLocalData() == null)
            return false;

        int availableFirmwareCount = availableFirmwares != null ? availableFirmwares.size() : 0;
        if (availableFirmwareCount > 0) {
            String currentFirmwareVersion = EntityWrapperUtils.getFirmwareVersionString(deviceWrapper);
            DeviceType deviceType = EntityWrapperUtils.getDeviceType(deviceWrapper);
            String hardwareVersion = EntityWrapperUtils.getHardwareVersion(deviceWrapper);

            for (int i = 0; i < availableFirmwareCount; i++) {
                Firmware firmware = availableFirmwares.get(i);
                DeviceType fwDeviceType = DeviceType.getType(firmware.getDeviceType());

                boolean isDeviceCompatible = AdaxDeviceUtils.isHardwareCompatible(fwDeviceType, firmware.getHardwareVersion(), deviceType, hardwareVersion);

                if (isDeviceCompatible && AdaxDeviceUtils.isFirmwareNewer(firmware.getVersion(), currentFirmwareVersion)) {
                    return true;
                }
            }
        }

        return false;
    }
}
