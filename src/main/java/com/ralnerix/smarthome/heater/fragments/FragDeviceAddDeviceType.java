/*
 * Shows the device kinds a user can add to a group and sends the chosen kind to the next
 * add-device screen. A caller first supplies the group, its zones, an optional preselected zone
 * and the devices already in use through setState. onCreateView then builds one row per kind. Each
 * row is shown or hidden by the ProjectUIUtils.isGlamox() flag, and the Bluetooth rows are enabled
 * only when the hardware supports Bluetooth LE. A tap calls actionToDeviceAdd, or
 * actionToSelectDeviceSubType for the BLE plug, which passes the stored state on through the
 * shared forward callback. The help button opens a dialog, and the cancel menu item jumps home to
 * the group.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.MutableInt;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.List;

public class FragDeviceAddDeviceType extends FragBaseMain {

    /**
     * Set only by setState and read when building the next screen. They stay null if setState is
     * never called, and actionCancel then sends a null group id home.
     */
    private UserGroupWrapper group = null;
    private List<ZoneWrapper> groupZones = null;
    private ZoneWrapper preselectedZone = null;
    private List<DeviceWrapper> usedDevices = null;

    public void setState(@NonNull UserGroupWrapper _group,
                         @NonNull List<ZoneWrapper> _groupZones,
                         @Nullable ZoneWrapper _preselectedZone,
                         @NonNull List<DeviceWrapper> _usedDevices) {
        this.group = _group;
        this.groupZones = _groupZones;
        this.preselectedZone = _preselectedZone;
        this.usedDevices = _usedDevices;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without shared data an empty layout is returned, so no row exists whose action would use
        // getSharedData().
        if (getSharedData() == null) {

            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_device_add_type, container, false);

        setProgressContentView(v);

        TextView heaterProductNameView = v.findViewById(R.id.heater_product_name);
        TextView bleProductNameView = v.findViewById(R.id.heater_ble_product_name);
        TextView bleSecureProductNameView = v.findViewById(R.id.heater_ble_secure_product_name);
        TextView g3001SecureProductNameView = v.findViewById(R.id.heater_glamox_3001_secure_product_name);
        TextView vg11BleProductNameView = v.findViewById(R.id.add_vg11_ble_heater_product_name);

        // The labels are filled only when the first name view exists. The layout must then also
        // hold the other four, because they are used without their own check.
        if (heaterProductNameView != null) {

            // Each generation number is passed as a string into the add_heater_generation format,
            // giving the labels 1, 2, 3 and 3 for the four views.
            heaterProductNameView.setText(String.format(getContext().getString(R.string.add_heater_generation), "1"));
            bleProductNameView.setText(String.format(getContext().getString(R.string.add_heater_generation), "2"));
            bleSecureProductNameView.setText(String.format(getContext().getString(R.string.add_heater_generation), "3"));
            vg11BleProductNameView.setText(String.format(getContext().getString(R.string.add_heater_generation), "3"));

            // The g3001 secure view gets the add_heater_ble text with a fixed " (Gen 3)" suffix
            // instead of the generation format.
            g3001SecureProductNameView.setText(getContext().getString(R.string.add_heater_ble) + " (Gen 3)");
        }

        // This is a hardware feature check, not a check that Bluetooth is switched on. Without it
        // every row passed this flag is disabled but keeps its visibility.
        boolean isEnabledBLE = container.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        boolean isGlamox = ProjectUIUtils.isGlamox();

        // Visibility across the calls below: the HEATER_BLE_SECURE, HEATER_BLE and HEATER rows
        // always show. The eco, BLE plug and both vg11 rows show only when isGlamox() is false,
        // and both g3001 rows only when it is true. The plug, HEATER_SIGFOX, VPS10 and floor S3
        // rows are always hidden. Each separator call gets the same flag as its row.
        setAction(v.findViewById(R.id.layout_add_heater_ble_secure), isEnabledBLE, true, () -> actionToDeviceAdd(DeviceType.HEATER_BLE_SECURE));
        setViewVisibility(v, R.id.separator_add_heater_ble_secure, true);

        setAction(v.findViewById(R.id.layout_add_heater_ble), isEnabledBLE, true, () -> actionToDeviceAdd(DeviceType.HEATER_BLE));
        setViewVisible(v, R.id.separator_add_heater_ble);

        // The HEATER row is also enabled by Bluetooth LE support, while its tap is routed to
        // FragDeviceAddManualQuick or FragDeviceAddSmartConfig rather than FragDeviceAddBLE.
        setAction(v.findViewById(R.id.layout_add_heater), isEnabledBLE, true, () -> actionToDeviceAdd(DeviceType.HEATER));
        setViewVisible(v, R.id.separator_add_heater);

        setAction(v.findViewById(R.id.layout_add_heater_eco_bl), isEnabledBLE, !isGlamox, () -> actionToDeviceAdd(DeviceType.HEATER_ECO));
        setViewVisibility(v, R.id.separator_add_heater_eco_bl, !isGlamox);

        // Hidden rows still get a listener, so only the visible flag needs changing to offer plug,
        // HEATER_SIGFOX or VPS10. These three are enabled regardless of Bluetooth.
        setAction(v.findViewById(R.id.layout_add_plug), true, false, () -> actionToDeviceAdd(DeviceType.PLUG));
        setViewVisibility(v, R.id.separator_add_plug, false);

        setAction(v.findViewById(R.id.layout_add_sigfox_heater), true, false, () -> actionToDeviceAdd(DeviceType.HEATER_SIGFOX));
        setViewVisibility(v, R.id.separator_add_sigfox_heater, false);

        setAction(v.findViewById(R.id.layout_add_vps10_heater), true, false, () -> actionToDeviceAdd(DeviceType.HEATER_VPS10));
        setViewVisibility(v, R.id.separator_add_vps10_heater, false);

        // Only the BLE plug row goes through a sub-type screen, where the user picks PLUG_BLE or
        // PLUG_BLE_HEATER.
        setAction(v.findViewById(R.id.layout_add_plug_ble), isEnabledBLE, !isGlamox, () -> actionToSelectDeviceSubType(DeviceType.PLUG_BLE));
        setViewVisibility(v, R.id.separator_add_plug_ble, !isGlamox);

        setAction(v.findViewById(R.id.layout_add_floor_heater_s3), isEnabledBLE, false, () -> actionToDeviceAdd(DeviceType.FLOOR_HEATER_S3));
        setViewVisibility(v, R.id.separator_add_floor_heater_s3, false);

        setAction(v.findViewById(R.id.layout_add_heater_vg11_ble_secure), isEnabledBLE, !isGlamox, () -> actionToDeviceAdd(DeviceType.HEATER_VG11_BLE_SECURE));
        setViewVisibility(v, R.id.separator_add_heater_vg11_ble_secure, !isGlamox);

        setAction(v.findViewById(R.id.layout_add_heater_vg11_ble), isEnabledBLE, !isGlamox, () -> actionToDeviceAdd(DeviceType.HEATER_VG11_BLE));
        setViewVisibility(v, R.id.separator_add_heater_vg11_ble, !isGlamox);

        setAction(v.findViewById(R.id.layout_add_g3001_ble_secure), isEnabledBLE, isGlamox, () -> actionToDeviceAdd(DeviceType.HEATER_GLAMOX_3001_BLE_SECURE));
        setViewVisibility(v, R.id.separator_add_g3001_ble_secure, isGlamox);

        setAction(v.findViewById(R.id.layout_add_g3001_ble), isEnabledBLE, isGlamox, () -> actionToDeviceAdd(DeviceType.HEATER_GLAMOX_3001_BLE));
        setViewVisibility(v, R.id.separator_add_g3001_ble, isGlamox);

        addListener(v, R.id.button_help, this::actionShowHelpDialog);

        return v;
    }

    /**
     * isEnabled drives setEnabled and isVisible drives visibility. For example, (false,
     * true) shows a greyed row and (true, false) hides it. A missing view is skipped, and a
     * disabled View does not dispatch taps to its listener.
     */
    private void setAction(View view, boolean isEnabled, boolean isVisible, Runnable action) {

        if (view != null) {

            // GONE, unlike INVISIBLE, also frees the row's space, so hidden rows leave no gap in
            // the list.
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);

            view.setOnClickListener(v -> action.run());
            view.setEnabled(isEnabled);
        }


    }

    @Override
    public String getTitle(Context context) {

        return context.getString(R.string.add_device);
    }

    @Override
    public boolean afterInflatingOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        // The cancel menu is added only while isWithMajorJobs() is false; the method returns true
        // either way.
        if (!isWithMajorJobs()) {

            inflater.inflate(R.menu.cancellable_menu, menu);

            MenuItem cancel = menu.findItem(R.id.menu_option_cancel);

            // Visibility comes from isShowCancel, which always returns true in this class.
            if (cancel != null)
                cancel.setVisible(isShowCancel());
        }

        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(@NonNull MenuItem item) {

        // The base handling runs for every item first. For the cancel item its result is dropped,
        // and true is returned after actionCancel.
        boolean result = super.onOptionsItemSelected(item);

        int itemId = item.getItemId();

        if (itemId == R.id.menu_option_cancel) {
            actionCancel();
            return true;
        }

        return result;
    }

    /**
     * Each branch builds a new next screen with the stored state and a fresh MutableInt starting
     * at 0, then forwards it through the shared callback.
     */
    protected void actionToDeviceAdd(DeviceType deviceType) {

        if (getContext() == null)
            return;

        if (deviceType == null)
            return;

        // The eight BLE-based kinds, including HEATER_ECO and FLOOR_HEATER_S3, all go to
        // FragDeviceAddBLE.
        if (deviceType == DeviceType.HEATER_BLE || deviceType == DeviceType.HEATER_BLE_SECURE || deviceType==DeviceType.HEATER_VG11_BLE || deviceType==DeviceType.HEATER_VG11_BLE_SECURE || deviceType==DeviceType.HEATER_GLAMOX_3001_BLE || deviceType==DeviceType.HEATER_GLAMOX_3001_BLE_SECURE || deviceType == DeviceType.HEATER_ECO || deviceType == DeviceType.FLOOR_HEATER_S3) {

            FragDeviceAddBLE next = new FragDeviceAddBLE();
            next.setState(group, groupZones, preselectedZone, usedDevices, deviceType, new MutableInt(0));
            getSharedData().getDoForward().run(next, false);

        } else if (deviceType == DeviceType.HEATER_SIGFOX) {

            FragDeviceAddManualQuick next = new FragDeviceAddManualQuick();
            next.setState(group, groupZones, preselectedZone, usedDevices, deviceType, null, new MutableInt(0), false, false);
            getSharedData().getDoForward().run(next, false);

        } else {

            // The remaining kinds, such as HEATER, PLUG and HEATER_VPS10, depend on the OS level.
            // On Android 9 (API 28) or later they use FragDeviceAddManualQuick like HEATER_SIGFOX.
            // HEATER on API 27, for example, falls through to FragDeviceAddSmartConfig.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                FragDeviceAddManualQuick next = new FragDeviceAddManualQuick();
                next.setState(group, groupZones, preselectedZone, usedDevices, deviceType, null, new MutableInt(0), false, false);
                getSharedData().getDoForward().run(next, false);

            } else {

                FragDeviceAddSmartConfig next = new FragDeviceAddSmartConfig();
                next.setState(group, groupZones, preselectedZone, usedDevices, deviceType, new MutableInt(0));
                // This is the only forward call in the method that passes true as its second
                // argument.
                getSharedData().getDoForward().run(next, true);

            }

        }
    }

    /**
     * Opens the sub-type list for the given kind with the same stored state. In onCreateView it is
     * wired only to the PLUG_BLE row.
     */
    protected void actionToSelectDeviceSubType(DeviceType deviceType) {

        if (getContext() == null)
            return;

        if (deviceType == null)
            return;

        FragDeviceAddDeviceTypeSub next = new FragDeviceAddDeviceTypeSub();
        next.setState(group, groupZones, preselectedZone, usedDevices, deviceType);
        getSharedData().getDoForward().run(next, false);
    }

    protected void actionShowHelpDialog() {

        Context context = getContext();
        if (context == null) return;

        AppCompatDialog dialog = new AppCompatDialog(context);

        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets only the dialog_device_types layout show, without
        // the default dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_device_types);

        // When isGlamox() is true, both explanatory texts are replaced by their variant strings;
        // otherwise the layout's defaults stay.
        if (ProjectUIUtils.isGlamox()) {

                ((TextView) dialog.findViewById(R.id.wifiText)).setText(R.string.heater_wifi_type_info_glamox);
                ((TextView) dialog.findViewById(R.id.bleText)).setText(R.string.heater_ble_type_info_glamox);

        }


        // Both the OK button and a touch outside the dialog close it.
        dialog.findViewById(R.id.button_ok).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    protected void actionCancel() {

        // Cancel leaves the whole add flow. If a home callback is set, it receives the group's id,
        // or null when no group was stored. With no callback nothing happens.
        FragBaseCommon.IRunnableWith<Long> goHome = getSharedData().getDoToHome();

        if (goHome != null) {

            goHome.run(group != null ? group.getEntity().getGroupId() : null);
        }
    }

    @Override
    public boolean isShowCancel() {

        return true;
    }
}
