/*
 * Shows the sub-types of the BLE plug kind, opened from the BLE plug row of
 * FragDeviceAddDeviceType, and sends the chosen one to FragDeviceAddBLE. setState must supply the
 * group, zones, optional preselected zone and used devices first, because they are passed on
 * unchanged to the next screen. The two rows, PLUG_BLE and PLUG_BLE_HEATER, are each enabled only
 * when the hardware supports Bluetooth LE. Cancel returns home to the group.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.MutableInt;

import java.util.List;

public class FragDeviceAddDeviceTypeSub extends FragBaseMain {

    private static final String LOG_TAG = "FragDeviceAddDeviceTypeSub";

    private UserGroupWrapper group = null;
    private List<ZoneWrapper> groupZones = null;
    private ZoneWrapper preselectedZone = null;
    private List<DeviceWrapper> usedDevices = null;
    private DeviceType deviceType = null;

    public void setState(@NonNull UserGroupWrapper _group,
                         @NonNull List<ZoneWrapper> _groupZones,
                         @Nullable ZoneWrapper _preselectedZone,
                         @NonNull List<DeviceWrapper> _usedDevices,
                         @NonNull DeviceType _deviceType) {
        this.group = _group;
        this.groupZones = _groupZones;
        this.preselectedZone = _preselectedZone;
        this.usedDevices = _usedDevices;
        this.deviceType = _deviceType;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without shared data an empty layout is returned, so neither row nor its action using
        // getSharedData() exists.
        if (getSharedData() == null) {

            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_device_add_type_sub, container, false);

        setProgressContentView(v);

        LinearLayout layoutAddPlugBle = v.findViewById(R.id.layout_add_plug_ble);

        // Each row is optional in the layout; a missing one is skipped and gets no listener or
        // enabled state.
        if (layoutAddPlugBle != null) {

            // The listener is attached before the enabled state is set. A row disabled for lack of
            // Bluetooth LE keeps the listener but receives no taps.
            layoutAddPlugBle.setOnClickListener(v1 -> {
                actionToDeviceAdd(DeviceType.PLUG_BLE);
            });

            // The feature check is repeated per row with the same result. It reflects hardware
            // support, not whether Bluetooth is turned on.
            boolean isEnabledBLE = container.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            if (!isEnabledBLE) {

                Log.w(LOG_TAG, "BLE NOT available");
                layoutAddPlugBle.setEnabled(false);
            } else {

                // Enabling explicitly makes the row usable whatever the layout itself declares.
                layoutAddPlugBle.setEnabled(true);
            }
        }

        LinearLayout layoutAddBlePlugHeater = v.findViewById(R.id.layout_add_ble_plug_heater);

        if (layoutAddBlePlugHeater != null) {

            layoutAddBlePlugHeater.setOnClickListener(v1 -> {
                actionToDeviceAdd(DeviceType.PLUG_BLE_HEATER);
            });

            boolean isEnabledBLE = container.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            if (!isEnabledBLE) {

                Log.w(LOG_TAG, "BLE NOT available");
                layoutAddBlePlugHeater.setEnabled(false);
            } else {

                layoutAddBlePlugHeater.setEnabled(true);
            }
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {

        return context.getString(R.string.add_device);
    }

    @Override
    public boolean afterInflatingOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        // The cancel menu is inflated only while isWithMajorJobs() is false. Its item follows
        // isShowCancel, which is always true here.
        if (!isWithMajorJobs()) {

            inflater.inflate(R.menu.cancellable_menu, menu);

            MenuItem cancel = menu.findItem(R.id.menu_option_cancel);

            if (cancel != null)
                cancel.setVisible(isShowCancel());
        }

        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(@NonNull MenuItem item) {

        // Base handling runs for every item; for cancel its result is ignored and true is
        // returned.
        boolean result = super.onOptionsItemSelected(item);

        int itemId = item.getItemId();

        if (itemId == R.id.menu_option_cancel) {
            actionCancel();
            return true;
        }

        return result;
    }

    /**
     * The parameter, not the stored deviceType field, picks the kind passed on, so each row
     * supplies PLUG_BLE or PLUG_BLE_HEATER itself.
     */
    protected void actionToDeviceAdd(DeviceType deviceType) {

        // A null context or kind is logged as an error, and no screen is opened.
        if (getContext() == null || deviceType == null) {
            Log.e(LOG_TAG, "actionToDeviceAdd: unexpected state");
            return;
        }

        FragDeviceAddBLE next = new FragDeviceAddBLE();
        // Each call gets a new MutableInt starting at 0 together with the stored state.
        next.setState(group, groupZones, preselectedZone, usedDevices, deviceType, new MutableInt(0));
        getSharedData().getDoForward().run(next, false);
    }

    protected void actionCancel() {

        // With no home callback, cancel does nothing; with no stored group, null is sent as the
        // id.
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
