/*
 * Shows an introductory message before a device is added and, on OK, moves on to
 * FragDeviceAddDeviceType with the same state. setState must be called first with the group, its
 * zones, an optional preselected zone and the devices already in use; this screen only stores and
 * forwards them. View references are held between onCreateView and onDestroyView so that refreshUI
 * can fill the message. Cancel steps back one screen instead of jumping home.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;

import java.util.List;

public class FragDeviceAddStartingInfo extends FragBaseMain {

    private UserGroupWrapper group = null;
    private List<ZoneWrapper> groupZones = null;
    private ZoneWrapper preselectedZone = null;
    private List<DeviceWrapper> usedDevices = null;

    /**
     * Held only while the view exists. onDestroyView clears them, so refreshUI's null check skips
     * once the view is gone.
     */
    private TextView textTitle = null;
    private TextView textMessage = null;
    private Button buttonOK = null;

    public void setState(@NonNull UserGroupWrapper _group,
                         @NonNull List<ZoneWrapper> _groupZones,
                         @Nullable ZoneWrapper _preselectedZone,
                         @NonNull List<DeviceWrapper> _usedDevices) {
        this.group = _group;
        this.groupZones = _groupZones;
        this.preselectedZone = _preselectedZone;
        this.usedDevices = _usedDevices;
    }

    @Override
    public String getTitle(Context context) {

        return context.getString(R.string.title_add_device);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without shared data an empty layout is returned, so the OK button that forwards through
        // getSharedData() is never created.
        if (getSharedData() == null) {

            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_device_add_starting_info, container, false);

        setProgressContentView(v);

        textTitle = v.findViewById(R.id.text_title);
        textMessage = v.findViewById(R.id.text_message);

        buttonOK = v.findViewById(R.id.button_ok);

        if (buttonOK != null) {
            buttonOK.setOnClickListener(view -> actionNext());
        }

        // Runs after the views are looked up, because refreshUI does nothing while textMessage is
        // null.
        refreshUI();

        return v;
    }

    @Override
    public void onDestroyView() {

        textTitle = null;
        textMessage = null;
        buttonOK = null;

        super.onDestroyView();
    }

    @Override
    public boolean afterInflatingOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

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

        boolean result = super.onOptionsItemSelected(item);

        int itemId = item.getItemId();

        if (itemId == R.id.menu_option_cancel) {
            actionCancel();
            return true;
        }

        return result;
    }

    private void refreshUI() {

        if (textMessage != null) {

            // The kind is fixed to HEATER, and the default case shares its branch, so the heater
            // message is shown in every case.
            DeviceType deviceType = DeviceType.HEATER;

            String message;
            switch (deviceType) {

                case HEATER:
                default:
                    message = getString(R.string.device_add_starting_info_message_heater);
                    break;
            }

            textMessage.setText(message);
        }
    }

    protected void actionNext() {

        FragDeviceAddDeviceType next = new FragDeviceAddDeviceType();
        // The stored state is handed unchanged to the type list.
        next.setState(group, groupZones, preselectedZone, usedDevices);
        getSharedData().getDoForward().run(next, false);
    }

    protected void actionCancel() {

        // Cancel here uses the shared back callback rather than the home callback the type screens
        // use.
        runIfNotNull(getSharedData().getDoBack());
    }

    @Override
    public boolean isShowCancel() {

        return true;
    }
}
