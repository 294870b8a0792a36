/*
 * Shows one heating zone: a header with the target temperature, up and down buttons, a schedule
 * button, the current temperature and today's energy card, above a RecyclerView that lists the
 * zone's devices plus an add-device row for owners. The host must call setState with the zone and
 * an IDelegate before the view is built. The delegate supplies the group, zones and devices and
 * carries out temperature and schedule changes, while getSharedData() supplies preferences, the
 * data manager and forward navigation. collectContentItems rebuilds the shared contentItems list
 * and decides which settings sections are visible, and refreshUI reads those visibilities to fill
 * the header, so after a data refresh the two must run in that order. Plug switches, schedule
 * pickers, device editing and energy screens are opened from here, and their results come back
 * through callbacks that refresh this view.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.HeaterStateType;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.bleheater.AdaxBleClientManager;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneEditData;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TouchRepeaterListener;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragHomeZone extends FragBaseMain
{
    /**
     * Tag for the error log lines written on the plug toggle paths.
     */
    private static final String LOG_TAG = FragHomeZone.class.getSimpleName();

    /**
     * Callbacks the host implements. Zone lookups, device lists and temperature or schedule
     * changes go through it, and the call sites skip it when it is null. becameVisible receives
     * this fragment when it is shown and null when it is hidden.
     */
    public interface IDelegate
    {
        void becameVisible(FragHomeZone fragment);
        void childCheckForOutdatedData(boolean force, boolean reconnected);
        UserGroupWrapper getGroup();
        List<ZoneWrapper> getGroupZones();
        List<DeviceWrapper> getAllDevices();
        void actionIncreaseTargetTemp(ZoneWrapper zone, FragHomeZone fragment, View button);
        void actionDecreaseTargetTemp(ZoneWrapper zone, FragHomeZone fragment, View button);
        void actionSetSchedule(ZoneWrapper zone, ScheduleWrapper schedule);
        void actionSetManualControl(ZoneWrapper zone);
    }

    /**
     * Row kinds returned by getItemViewType. Each one selects a layout and holder class in
     * onCreateViewHolder and a branch in onBindViewHolder; plugs and heaters are told apart by
     * DeviceWrapper.isSomePlug().
     */
    private static final int VIEW_TYPE_ADD_DEVICE = 0;
    private static final int VIEW_TYPE_DEVICE_HEATER = 1;
    private static final int VIEW_TYPE_DEVICE_PLUG = 2;

    /**
     * The zone shown here, set by setState. getTitle, collectContentItems and refreshUI read its
     * entity without a null check, so it must be set before the view is created.
     */
    private ZoneWrapper zone;
    /**
     * May be null. In that case getZoneDevices passes a null device list to the helper, and the
     * temperature and schedule actions return without doing anything.
     */
    private IDelegate delegate;

    private TextView textLabelTarget;
    private View viewTempIndicator;
    private ImageButton buttonDecrease;
    private ImageButton buttonIncrease;
    private TextView textTargetTemp;
    private TextView textZoneStatus;
    private Button buttonSchedule;
    private TextView textCurrentTemp;
    private View cardEnergy;
    private LinearLayout layoutEnergy;
    private View imageEnergyMore;
    private TextView textEnergyUsed;
    private TextView textEnergyPeriod;
    private View imageSavingEnergy;
    private RecyclerView recyclerView;
    private ContentAdapter listAdapter;
    private LinearLayout heaterSettingsLayout;
    private LinearLayout plugSettingsLayout;
    private LinearLayout plugSettingsMultipleLayout;
    private LinearLayout zoneScheduleLayout;
    /**
     * Zone-level on/off switch in the single-plug section; onBindViewHolder wires it to mirror the
     * plug row's own switch.
     */
    private Switch zonePlugOnSwitch;


    /**
     * Rows for the adapter: one per zone device, then an add-device row for owners. The list is
     * created on the first collectContentItems call and is afterwards cleared and refilled in
     * place, so the adapter and getItemIndexForDevice both work on this same list object.
     */
    private List<ContentWrapper> contentItems;
    /**
     * Select-schedule screen pushed by actionToSelectSchedule, kept so that schedule and
     * manual-control results can be passed back to it. setState and onBecameVisible clear it.
     */
    private FragZoneEditSelectSchedule usingFragZoneEditSelectSchedule;


    /**
     * Hold a reference to a view.
     */
    abstract static class ViewHolderContent extends RecyclerView.ViewHolder
    {
        public ViewHolderContent(View itemView)
        {
            super(itemView);
        }

    }

    /**
     * Holder for the trailing add-device row; onBindViewHolder wires its button to
     * actionAddDevice.
     */
    static class ViewHolderAddDevice extends ViewHolderContent
    {
        ///
        // UI components
        //
        Button buttonAdd;

        public ViewHolderAddDevice(View itemView)
        {
            super(itemView);

            ///
            // set views
            //
            buttonAdd = (Button) itemView.findViewById(R.id.button_add);
        }
    }

    /**
     * Views shared by heater and plug rows. imageSyncingAnimator belongs to the holder, so a
     * holder reused for another device keeps its running rotation until onBindViewHolder or
     * onViewRecycled ends it.
     */
    abstract static class ViewHolderDevice extends ViewHolderContent
    {
        ///
        // UI components
        //
        View viewLayout;
        ImageView imageDevice;
        TextView textName;
        ImageView imageMore;
        View attentionDotIndicator;
        ImageView imageSyncing;

        ObjectAnimator imageSyncingAnimator;


        public ViewHolderDevice(View itemView)
        {
            super(itemView);

            ///
            // set views
            //
            viewLayout = itemView.findViewById(R.id.layout_device);
            imageDevice = (ImageView) itemView.findViewById(R.id.image_device);
            textName = (TextView) itemView.findViewById(R.id.text_name);
            imageMore = (ImageView) itemView.findViewById(R.id.image_more);

            attentionDotIndicator = itemView.findViewById(R.id.attention_dot_indicator);
            imageSyncing = (ImageView) itemView.findViewById(R.id.image_syncing);
        }
    }

    /**
     * Heater row. One of the three device images is shown, chosen by device type, and at most one
     * of the five signal images is shown, chosen by the bar count computed during binding.
     */
    static class ViewHolderDeviceHeater extends ViewHolderDevice
    {
        ///
        // UI components
        //
        ImageView imagePlugHeater;
        ImageView imageFloorHeater;
        ImageView imageRssi0;
        ImageView imageRssi1;
        ImageView imageRssi2;
        ImageView imageRssi3;
        ImageView imageRssi4;

        TextView textStatus;

        public ViewHolderDeviceHeater(View itemView)
        {
            super(itemView);

            ///
            // set views
            //
            imagePlugHeater = (ImageView) itemView.findViewById(R.id.image_plug_heater);
            imageFloorHeater = (ImageView) itemView.findViewById(R.id.image_floor_heater);
            imageRssi0 = (ImageView) itemView.findViewById(R.id.image_rssi_0);
            imageRssi1 = (ImageView) itemView.findViewById(R.id.image_rssi_1);
            imageRssi2 = (ImageView) itemView.findViewById(R.id.image_rssi_2);
            imageRssi3 = (ImageView) itemView.findViewById(R.id.image_rssi_3);
            imageRssi4 = (ImageView) itemView.findViewById(R.id.image_rssi_4);

            textStatus = (TextView) itemView.findViewById(R.id.text_status);
        }
    }

    /**
     * Plug row with its own on/off switch, bound from the plug's stored target state.
     */
    static class ViewHolderDevicePlug extends ViewHolderDevice
    {
        ///
        // UI components
        //
        TextView textStatus;
        // power
        SwitchCompat switchOn;


        public ViewHolderDevicePlug(View itemView)
        {
            super(itemView);

            ///
            // set views
            //
            textStatus = (TextView) itemView.findViewById(R.id.text_status);
            switchOn = (SwitchCompat) itemView.findViewById(R.id.switch_plug_on);
        }
    }

    /**
     * Inner adapter over contentItems, so it can call the fragment's getContext, getString and
     * action methods. unitType is used only to format the target appended to heater names.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent>
    {
        /**
         * Held by reference, not copied, so later in-place edits of contentItems become visible on
         * the next notify.
         */
        private List<ContentWrapper> items;
        private UnitType unitType;
        /**
         * Optional view shown when the list is empty. The fragment passes null, so only the
         * RecyclerView's own visibility changes.
         */
        private View emptyView;
        private RecyclerView recyclerView;

        public ContentAdapter(View emptyView, RecyclerView recyclerView)
        {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
        }

        /**
         * Stores the list and unit type, switches between list and empty view, then calls
         * notifyDataSetChanged. A null list counts as zero items, which hides the RecyclerView.
         */
        public void setData(List<ContentWrapper> allItems, UnitType unitType)
        {
            this.items = allItems;
            this.unitType = unitType;

            if (getItemCount() > 0)
            {
                if (emptyView != null)
                    emptyView.setVisibility(View.GONE);
                if (recyclerView != null)
                    recyclerView.setVisibility(View.VISIBLE);
            }
            else
            {
                if (emptyView != null)
                    emptyView.setVisibility(View.VISIBLE);
                if (recyclerView != null)
                    recyclerView.setVisibility(View.GONE);
            }

            notifyDataSetChanged();
        }

        /**
         * Maps a row to its view type. The add flag is checked first, then plug versus any other
         * device; an out-of-range position or a row with neither gives -1.
         */
        @Override
        public int getItemViewType(int position)
        {
            ContentWrapper modelItem = getItemByPosition(position);

            if (modelItem == null)
                return -1;

            if (modelItem.isAddDevice)
            {
                return VIEW_TYPE_ADD_DEVICE;
            }
            else if (modelItem.device != null)
            {
                if (modelItem.device.isSomePlug())
                    return VIEW_TYPE_DEVICE_PLUG;
                else
                    return VIEW_TYPE_DEVICE_HEATER;
            }
            else
            {
                return -1;
            }
        }

        /**
         * Inflates with attachToRoot false, because RecyclerView attaches item views itself.
         */
        @Override
        public ViewHolderContent onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ViewHolderContent holder = null;

            if (viewType == VIEW_TYPE_ADD_DEVICE)
            {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homes_add_device, parent, false);

                holder = new ViewHolderAddDevice(itemView);
            }
            else if (viewType == VIEW_TYPE_DEVICE_HEATER)
            {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zone_heater, parent, false);

                holder = new ViewHolderDeviceHeater(itemView);
            }
            else if (viewType == VIEW_TYPE_DEVICE_PLUG)
            {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zone_plug, parent, false);

                holder = new ViewHolderDevicePlug(itemView);
            }

            return holder;
        }

        /**
         * Branches on the holder's view type, so the item at the position is assumed to match the
         * type the holder was created for. Click and check listeners are set again on every bind,
         * replacing those left from the holder's previous row.
         */
        @Override
        public void onBindViewHolder(ViewHolderContent holder, int position)
        {
            int itemViewType = holder.getItemViewType();

            if (itemViewType == VIEW_TYPE_ADD_DEVICE)
            {
                ViewHolderAddDevice itemHolder = (ViewHolderAddDevice) holder;

                if (itemHolder.buttonAdd != null)
                {
                    itemHolder.buttonAdd.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            actionAddDevice();
                        }
                    });
                }
            }
            else if (itemViewType == VIEW_TYPE_DEVICE_HEATER)
            {
                Context context = getContext();

                ContentWrapper modelItem = getItemByPosition(position);
                DeviceWrapper device = modelItem.device;
                DeviceType deviceType = EntityWrapperUtils.getDeviceType(device);

                // Each flag below is false for a null device. Icon choice uses the exact BLE
                // plug-heater and S3 floor-heater type ids.
                boolean isBlePlugHeater = device != null && (device.getEntity().getType() == DeviceType.PLUG_BLE_HEATER.getId() || device.getEntity().getType() == DeviceType.PLUG_BLE_HEATER_SECURE.getId());
                boolean isFloorHeater = device != null && device.getEntity().getType() == DeviceType.FLOOR_HEATER_S3.getId();
                boolean isOwner = device != null && device.getEntity().isUserIsOwner();
                boolean isHeater = device != null && device.isSomeHeater();

                boolean isWithPowerMeter = AdaxDeviceUtils.isWithPowerMeter(deviceType);
                // External management is one specific state id; a null state counts as not
                // managed.
                boolean isManagedExternally = (device != null && device.getEntity().getState() != null && device.getEntity().getState() == HeaterStateType.ManagedExternally.getId());
                // A positive envNo only adds a suffix to the status text; null or zero adds
                // nothing.
                boolean isWithEnvNo = (device != null && device.getEntity().getEnvNo() != null && device.getEntity().getEnvNo() > 0);
                Long lastSync = EntityWrapperUtils.getLastSeen(device, true);
                // Seen recently means last seen less than an hour ago by the wall clock. A device
                // last seen 90 minutes ago fails the check and shows as offline, and a null
                // last-seen time also fails.
                boolean isSeenRecently = (lastSync != null && (System.currentTimeMillis() - lastSync) < DateUtils.HOUR_IN_MILLIS);

                // Devices whose firmware supports BLE control are looked up among BLE devices
                // currently in range. A null result means not in range: the signal stays at zero
                // bars and no target is appended to the name.
                boolean isFirmwareWithBleControl = AdaxDeviceUtils.isFirmwareWithBleControl(deviceType);
                AdaxDevice controlBleDevice;
                if (isFirmwareWithBleControl)
                    controlBleDevice = getAdaxControlBleDeviceInRangeForId(device.getEntityId());
                else
                    controlBleDevice = null;
                boolean isBleNotInRange = controlBleDevice == null;
                // A sync is pending if either the BLE or the WIFI path still needs to send a
                // change. This drives the spinner and the attention dot.
                boolean indicateSync = device != null && (device.getLocalData().isIndicateBleControlNeedSync() || device.getLocalData().isIndicateWifiNeedSync());

                Integer targetTemperatureEco = null;
                boolean isEconomizingHeater = false;
                // The target is only worked out for devices that are not managed externally and
                // were seen within the last hour. Otherwise isEconomizingHeater stays
                // false, and the status text shows offline or externally managed instead.
                if (!isManagedExternally && isSeenRecently)
                {
                    // WIFI or BLE
                    ZoneWrapper zone = FragHomeZone.this.zone;
                    // The target for non-BLE devices comes from the zone, not from the device
                    // itself.
                    Zone entityZone = zone.getEntity();

                    // BLE-control devices use their own target: the latest BLE control data if
                    // present, else the stored entity target.
                    if (isFirmwareWithBleControl)
                    {
                        if (device.getLocalData().getBleControlData() != null)
                            targetTemperatureEco = device.getLocalData().getBleControlData().getTarget();
                        else
                            targetTemperatureEco = device.getEntity().getTargetTemperature();
                    }
                    else
                    {
                        // Non-BLE devices follow the zone. Pending edit data takes precedence over
                        // the stored zone entity for both the away state and the away temperature.
                        ZoneEditData monitoringEditData = zone.getLocalData().getMonitoringEditData();

                        boolean inAway;
                        if (monitoringEditData.getAwayData() != null)
                        {
                            inAway = monitoringEditData.getAwayData().isAway();
                            targetTemperatureEco = monitoringEditData.getAwayData().getAwayTemp();
                        }
                        else
                        {
                            inAway = entityZone.isAway();
                            targetTemperatureEco = entityZone.getAwayTemperature();
                        }

                        // The away temperature is used only while away and when it is set. For
                        // example, away with an away temperature of 16 gives 16, but away with
                        // none set falls back to the pending or stored zone target.
                        if (!inAway || targetTemperatureEco == null)
                        {
                            if (monitoringEditData.getTargetTemp() != null)
                                targetTemperatureEco = monitoringEditData.getTargetTemp();
                            else
                                targetTemperatureEco = entityZone.getTargetTemperature();
                        }
                    }

                    // Example: target 21 and current 19 counts as heating. Target 19 and current
                    // 21, a target equal to the Off default, or a missing value on either side
                    // marks the heater as economizing, which shows as idle.
                    Integer currentTemperature = EntityWrapperUtils.getCurrentTemperatureCalibrated(device, true);

                    // heating only while the target is set and reaches the current temperature
                    if (!(targetTemperatureEco != null && currentTemperature != null && targetTemperatureEco != DefaultHeatingModeType.Off.getDefaultTemperature() && targetTemperatureEco >= currentTemperature))
                        isEconomizingHeater = true;
                }

                ViewHolderDeviceHeater itemHolder = (ViewHolderDeviceHeater) holder;

                if (itemHolder.viewLayout != null)
                {
                    final DeviceWrapper deviceFinal = device;
                    itemHolder.viewLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            actionToDeviceEdit(deviceFinal);
                        }
                    });

                    // The listener is always set, but the row is clickable only for owners;
                    // actionToDeviceEdit also checks ownership.
                    itemHolder.viewLayout.setClickable(isOwner);
                }
                if (itemHolder.imageDevice != null)
                {
                    // Exactly one device image is visible: the BLE plug-heater image, the
                    // floor-heater image, or the generic image for every other type.
                    itemHolder.imageDevice.setVisibility((!(isBlePlugHeater || isFloorHeater)) ? View.VISIBLE : View.GONE);
                }
                if (itemHolder.imagePlugHeater != null)
                {
                    itemHolder.imagePlugHeater.setVisibility(!isBlePlugHeater ? View.GONE : View.VISIBLE);
                }
                if (itemHolder.imageFloorHeater != null)
                {
                    itemHolder.imageFloorHeater.setVisibility(!isFloorHeater ? View.GONE : View.VISIBLE);
                }
                if (itemHolder.textName != null)
                {
                    String targetTemperatureEcoString = null;
                    // The target is appended after three spaces only for a BLE-control device that
                    // is in range and has a known target. All other rows show the name alone.
                    if (isFirmwareWithBleControl && !isBleNotInRange && targetTemperatureEco != null)
                        targetTemperatureEcoString = "   " + ProjectUIUtils.formatTargetTemperature(targetTemperatureEco, unitType, true, context);
                    itemHolder.textName.setText((device != null ? device.getEntity().getName() : "") + (targetTemperatureEcoString != null ? targetTemperatureEcoString : ""));
                }

                // Bars start at zero for out-of-range or non-BLE devices. An in-range device gets
                // the helper's strength plus one, so a strength of 2 gives 3 bars and shows
                // imageRssi3. The signal images are shown only for BLE-control firmware.
                int signalStrengthBars = 0;
                if (controlBleDevice != null)
                    signalStrengthBars = AdaxBleClientManager.getBleSignalStrength4(controlBleDevice.getRssi()) + 1;
                if (itemHolder.imageRssi0 != null)
                {
                    itemHolder.imageRssi0.setVisibility((isFirmwareWithBleControl && signalStrengthBars == 0) ? View.VISIBLE : View.GONE);
                }
                if (itemHolder.imageRssi1 != null)
                {
                    itemHolder.imageRssi1.setVisibility((isFirmwareWithBleControl && signalStrengthBars == 1) ? View.VISIBLE : View.GONE);
                }
                if (itemHolder.imageRssi2 != null)
                {
                    itemHolder.imageRssi2.setVisibility((isFirmwareWithBleControl && signalStrengthBars == 2) ? View.VISIBLE : View.GONE);
                }
                if (itemHolder.imageRssi3 != null)
                {
                    itemHolder.imageRssi3.setVisibility((isFirmwareWithBleControl && signalStrengthBars == 3) ? View.VISIBLE : View.GONE);
                }
                if (itemHolder.imageRssi4 != null)
                {
                    itemHolder.imageRssi4.setVisibility((isFirmwareWithBleControl && signalStrengthBars == 4) ? View.VISIBLE : View.GONE);
                }

                if (itemHolder.textStatus != null)
                {
                    // BLE-control devices show no status word, only the optional suffix. Other
                    // devices show, in order of precedence: externally managed, then offline if
                    // not seen in the last hour, else idle or heating depending on
                    // isEconomizingHeater.
                    if (isFirmwareWithBleControl)
                        itemHolder.textStatus.setText(!isWithEnvNo ? "" : "test");
                    else
                        itemHolder.textStatus.setText(
                                getString(isManagedExternally ? R.string.device_controlled_by_homey :
                                    (isSeenRecently ? (isEconomizingHeater ? R.string.device_status_idle : R.string.device_status_heating) :
                                        R.string.device_offline)
                                ) + (!isWithEnvNo ? "" : "-test"));
                }
                if (itemHolder.imageMore != null)
                {
                    // INVISIBLE rather than GONE keeps the icon's space in the row for non-owners.
                    itemHolder.imageMore.setVisibility(isOwner ? View.VISIBLE : View.INVISIBLE);
                }
                if (itemHolder.attentionDotIndicator != null && device != null && device.getEntity() != null)
                {
                    // The dot needs an owner and a device that is not managed externally, plus one
                    // reason: a firmware update, a pending sync, or an owned heater with no power
                    // meter and no BLE-control firmware whose rated power is unset. That last
                    // group is the same set actionToEnergyChartOrEditDevicePowers offers for
                    // editing.
                    itemHolder.attentionDotIndicator.setVisibility((isOwner && !isManagedExternally && ((device.getEntity().getHasFirmwareUpdate() != null && device.getEntity().getHasFirmwareUpdate()) || (isHeater && isOwner && !isWithPowerMeter && device.getEntity().getRatedPower() == null && !AdaxDeviceUtils.isFirmwareWithBleControl(deviceType)) || indicateSync)) ? View.VISIBLE : View.INVISIBLE);
                }
                if (itemHolder.imageSyncing != null)
                {
                    itemHolder.imageSyncing.setVisibility(indicateSync ? View.VISIBLE : View.GONE);

                    // A rotation is created only when the holder has none, so rebinding a syncing
                    // row keeps a single spinner. It turns once every 2000 ms and repeats until it
                    // is ended.
                    if (indicateSync)
                    {
                        if (itemHolder.imageSyncingAnimator == null)
                        {
                            ObjectAnimator rotation = ObjectAnimator.ofFloat(itemHolder.imageSyncing, View.ROTATION, 0f, 360f).setDuration(2000);
                            rotation.setRepeatCount(ObjectAnimator.INFINITE);
                            rotation.start();
                            itemHolder.imageSyncingAnimator = rotation;
                        }
                    }
                    else if (itemHolder.imageSyncingAnimator != null)
                    {
                        // Ending the animator and clearing the field lets a later sync start a
                        // fresh one on this holder.
                        itemHolder.imageSyncingAnimator.end();
                        itemHolder.imageSyncingAnimator = null;
                    }
                }
            }
            else if (itemViewType == VIEW_TYPE_DEVICE_PLUG)
            {
                ContentWrapper modelItem = getItemByPosition(position);
                DeviceWrapper device = modelItem.device;

                // Same ownership, external-management, suffix and sync rules as the heater row.
                boolean isOwner = device != null && device.getEntity().isUserIsOwner();

                boolean isManagedExternally = (device != null && device.getEntity().getState() != null && device.getEntity().getState() == HeaterStateType.ManagedExternally.getId());
                boolean isWithEnvNo = (device != null && device.getEntity().getEnvNo() != null && device.getEntity().getEnvNo() > 0);
                boolean indicateSync = device != null && (device.getLocalData().isIndicateBleControlNeedSync() || device.getLocalData().isIndicateWifiNeedSync());

                ViewHolderDevicePlug itemHolder = (ViewHolderDevicePlug) holder;

                if (itemHolder.viewLayout != null)
                {
                    final DeviceWrapper deviceFinal = device;
                    itemHolder.viewLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            actionToDeviceEdit(deviceFinal);
                        }
                    });

                    itemHolder.viewLayout.setClickable(isOwner);
                }
                if (itemHolder.textName != null)
                {
                    itemHolder.textName.setText((device != null ? device.getEntity().getName() : ""));
                }
                if (itemHolder.textStatus != null)
                {
                    itemHolder.textStatus.setText(!isWithEnvNo ? "" : "test");
                }
                if (itemHolder.switchOn != null)
                {
                    // Externally managed plugs get no switch.
                    if (isManagedExternally)
                    {
                        itemHolder.switchOn.setVisibility(View.GONE);
                    }
                    else
                    {
                        boolean targetState = device.getEntity().isPlugTargetState();
                        // The old listener is removed before setChecked, so restoring the stored
                        // state on bind does not send a plug request.
                        itemHolder.switchOn.setOnCheckedChangeListener(null);
                        itemHolder.switchOn.setChecked(targetState);
                        // The zone-level switch is wired only while the single-plug section is
                        // visible. collectContentItems shows that section when exactly one device
                        // is not externally managed and it is not a heater.
                        if (plugSettingsLayout.getVisibility() != View.GONE)
                        {
                            // mirror toggle with separate toggle for single plug
                            zonePlugOnSwitch.setText(targetState ? R.string.on: R.string.off);
                            zonePlugOnSwitch.setChecked(targetState);
                            zonePlugOnSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                            {
                                zonePlugOnSwitch.setText(isChecked ? R.string.on: R.string.off);

                                // Each switch forwards only when the two states differ, which
                                // stops the pair from echoing. Turning the zone switch on sets the
                                // row switch; the row listener then finds both on, so it only
                                // calls afterPlugToggled and one request is sent.
                                if (zonePlugOnSwitch.isChecked() != itemHolder.switchOn.isChecked())
                                    itemHolder.switchOn.setChecked(isChecked);
                            });
                        }
                        itemHolder.switchOn.setOnCheckedChangeListener((buttonView, isChecked) ->
                        {
                            if (zonePlugOnSwitch.isChecked() != itemHolder.switchOn.isChecked())
                                zonePlugOnSwitch.setChecked(isChecked);

                            // Only the row switch sends a request; when the plug follows a
                            // schedule, a confirmation comes first.
                            afterPlugToggled(device, isChecked);
                        });
                    }
                }
                if (itemHolder.imageMore != null)
                {
                    itemHolder.imageMore.setVisibility(isOwner ? View.VISIBLE : View.INVISIBLE);
                }
                if (itemHolder.attentionDotIndicator != null && device != null && device.getEntity() != null)
                {
                    // For plugs the dot needs an owner, a device not managed externally, and
                    // either a firmware update or a pending sync; the rated-power reason applies
                    // to heaters only.
                    itemHolder.attentionDotIndicator.setVisibility((isOwner && !isManagedExternally && ((device.getEntity().getHasFirmwareUpdate() != null && device.getEntity().getHasFirmwareUpdate()) || indicateSync)) ? View.VISIBLE : View.INVISIBLE);
                }
                if (itemHolder.imageSyncing != null)
                {
                    itemHolder.imageSyncing.setVisibility(indicateSync ? View.VISIBLE : View.GONE);

                    if (indicateSync)
                    {
                        if (itemHolder.imageSyncingAnimator == null)
                        {
                            ObjectAnimator rotation = ObjectAnimator.ofFloat(itemHolder.imageSyncing, View.ROTATION, 0f, 360f).setDuration(2000);
                            rotation.setRepeatCount(ObjectAnimator.INFINITE);
                            rotation.start();
                            itemHolder.imageSyncingAnimator = rotation;
                        }
                    }
                    else if (itemHolder.imageSyncingAnimator != null)
                    {
                        itemHolder.imageSyncingAnimator.end();
                        itemHolder.imageSyncingAnimator = null;
                    }
                }
            }
        }

        /**
         * Ends a running sync rotation before the holder is reused, so it does not keep spinning
         * on an image that now belongs to another row.
         */
        @Override
        public void onViewRecycled(ViewHolderContent holder)
        {
            super.onViewRecycled(holder);

            if (holder instanceof ViewHolderDevice && ((ViewHolderDevice)holder).imageSyncingAnimator != null)
            {
                ((ViewHolderDevice)holder).imageSyncingAnimator.end();
                ((ViewHolderDevice)holder).imageSyncingAnimator = null;
            }
        }

        @Override
        public int getItemCount()
        {
            if (items != null)
                return items.size();
            else
                return 0;
        }

        /**
         * Bounds-checked lookup: a negative or past-the-end position, or a null list, gives null.
         */
        protected ContentWrapper getItemByPosition(int position)
        {
            if (position >= 0 && position < getItemCount())
                return items.get(position);
            else
                return null;
        }
    }

    /**
     * One list row: either a zone device, or the add-device row, whose device is null.
     */
    private static class ContentWrapper
    {
        boolean isAddDevice;
        DeviceWrapper device;

        public ContentWrapper(DeviceWrapper device, boolean isAddDevice)
        {
            this.device = device;
            this.isAddDevice = isAddDevice;
        }

        /**
         * Device rows use this form; only collectContentItems builds the add-device row, with the
         * two-argument form.
         */
        public ContentWrapper(DeviceWrapper device)
        {
            this(device, false);
        }
    }


    ///
    // fragment lifecycle
    //

    public void setState(ZoneWrapper zoneWrapper, IDelegate delegate)
    {
        // Must run before the view is created. Clearing the select-schedule reference means later
        // schedule results are no longer passed to a screen opened for an earlier state.
        this.zone = zoneWrapper;
        this.delegate = delegate;

        // cleanup
        this.usingFragZoneEditSelectSchedule = null;
    }

    /**
     * Called by the parent when state changes. Only a real data refresh rebuilds contentItems and
     * rebinds the rows; otherwise only the header is redrawn. Nothing happens without shared data,
     * and the title is updated last.
     */
    public void parentUpdatedState(boolean afterDataRefresh)
    {
        if (getSharedData() != null)
        {
            if (afterDataRefresh)
                collectContentItems();

            refreshUI(afterDataRefresh);

            getSharedData().getDoUpdateTitle().run();
        }
    }

    public void parentGotError(int messageId, String message, ClientErrorHolder errorHolder, boolean showEvenWhenHidden)
    {
        showCommonErrorMessage(messageId, message, errorHolder, showEvenWhenHidden);
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected)
    {
        // Runs the base check first, then lets the delegate check its own data with the same
        // flags.
        super.checkForOutdatedData(force, reconnected);

        if (delegate != null)
            delegate.childCheckForOutdatedData(force, reconnected);
    }

    @Override
    public void afterPeriodicBleScan()
    {
        // A BLE scan can change which devices are in range, so the header and all rows are
        // refreshed.
        super.afterPeriodicBleScan();

        // schedule and heaters
        refreshUI(true);
    }

    @Override
    public void afterBleControl(Long deviceId)
    {
        super.afterBleControl(deviceId);

        // Only a device that belongs to this zone triggers a refresh; events for other zones are
        // ignored.
        List<DeviceWrapper> zoneDevices = getZoneDevices(true);
        DeviceWrapper bleDevice = EntityWrapperUtils.getById(zoneDevices, deviceId);

        if (bleDevice != null)
            refreshUI(true);
    }

    @Override
    public void afterReadWifiDeviceStatus(Long deviceId)
    {
        super.afterReadWifiDeviceStatus(deviceId);

        List<DeviceWrapper> zoneDevices = getZoneDevices(true);
        DeviceWrapper wifiDevice = EntityWrapperUtils.getById(zoneDevices, deviceId);

        if (wifiDevice != null)
            refreshUI(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ///
        // validate data
        //
        if (getSharedData() == null)
        {
            // Without shared data the fragment shows an empty layout and skips all wiring, so
            // every view field stays null.
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ///
        // connect UI components
        //
        ViewGroup fragView = (ViewGroup) inflater.inflate(R.layout.frag_home_zone, container, false);

        setProgressContentView(fragView);

        ///
        // setup UI
        //

        setHasOptionsMenu(true);

        textLabelTarget = (TextView) fragView.findViewById(R.id.text_labe_target);
        viewTempIndicator = fragView.findViewById(R.id.view_temp_indicator);
        buttonDecrease = (ImageButton) fragView.findViewById(R.id.button_decrease);
        buttonIncrease = (ImageButton) fragView.findViewById(R.id.button_increase);

        // Increase and decrease use a touch repeater built with the shared UI handler and the
        // values 1000 and 250, not a click listener. Each trigger goes to the delegate and then
        // redraws the header.
        if (buttonDecrease != null)
        {
            buttonDecrease.setOnTouchListener(new TouchRepeaterListener(getSharedData().getUiHandler(), 1000, 250, buttonDecrease, (View view) ->
            {
                actionDecreaseTargetTemp(view);
            }));
        }

        if (buttonIncrease != null)
        {
            buttonIncrease.setOnTouchListener(new TouchRepeaterListener(getSharedData().getUiHandler(), 1000, 250, buttonIncrease, (View view) ->
            {
                actionIncreaseTargetTemp(view);
            }));
        }

        textTargetTemp = (TextView) fragView.findViewById(R.id.text_target_temperature);
        textZoneStatus = (TextView) fragView.findViewById(R.id.text_zone_status);
        buttonSchedule = (Button) fragView.findViewById(R.id.button_schedule);

        if (buttonSchedule != null)
        {
            buttonSchedule.setOnClickListener((View viewFinal) ->
            {
                actionToScheduleOrSelectSchedule();
            });
        }

        textCurrentTemp = (TextView) fragView.findViewById(R.id.text_current_temp);
        cardEnergy = fragView.findViewById(R.id.card_energy);
        layoutEnergy = (LinearLayout) fragView.findViewById(R.id.layout_energy);
        TextView textEnergyConsumptionTitle = (TextView) fragView.findViewById(R.id.text_energy_consumption);

        if (textEnergyConsumptionTitle != null)
            textEnergyConsumptionTitle.setText(R.string.energy_consumption_today);

        heaterSettingsLayout = (LinearLayout) fragView.findViewById(R.id.heater_settings_layout);
        plugSettingsLayout = (LinearLayout) fragView.findViewById(R.id.plug_settings_layout);
        plugSettingsMultipleLayout = (LinearLayout) fragView.findViewById(R.id.plug_settings_multiple_layout);
        zoneScheduleLayout = (LinearLayout) fragView.findViewById(R.id.zone_schedule);
        zonePlugOnSwitch = (Switch) fragView.findViewById(R.id.plug_on_switch);
        imageEnergyMore = fragView.findViewById(R.id.image_energy_more);
        textEnergyUsed = (TextView) fragView.findViewById(R.id.text_energy_status);
        textEnergyPeriod = (TextView) fragView.findViewById(R.id.text_period);
        imageSavingEnergy = fragView.findViewById(R.id.image_saving_energy);

        // recycler and listAdapter
        recyclerView = (RecyclerView) fragView.findViewById(R.id.recycler_view);
        if (recyclerView != null)
        {
            Context context = container.getContext();
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            // With change animations off, notifyItemChanged from refreshDeviceUI rebinds the row
            // in place without a cross-fade.
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator)
            {
                // disable change animations
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }

            // No empty view is passed, so setData only toggles the RecyclerView itself.
            listAdapter = new ContentAdapter(null, recyclerView);

            UnitType unitType = getSharedData().getPreferences().getUnitType();
            // On the first creation contentItems can still be null here. collectContentItems below
            // creates the list, and the adapter receives it on the next refreshUI(true).
            listAdapter.setData(contentItems, unitType);

            recyclerView.setAdapter(listAdapter);
        }

        ///
        // update UI
        //
        collectContentItems();

        // collectContentItems has already set the section visibilities that refreshUI reads.
        // Passing false leaves the adapter data untouched.
        refreshUI(false);

        return fragView;
    }

    @Override
    public void onDestroyView()
    {
        // components
        textLabelTarget = null;
        viewTempIndicator = null;
        buttonDecrease = null;
        buttonIncrease = null;
        textTargetTemp = null;
        textZoneStatus = null;
        buttonSchedule = null;
        textCurrentTemp = null;
        cardEnergy = null;
        layoutEnergy = null;
        imageEnergyMore = null;
        textEnergyUsed = null;
        textEnergyPeriod = null;
        imageSavingEnergy = null;

        // Detaching the adapter lets the RecyclerView let go of its rows before the references are
        // dropped.
        if (recyclerView != null)
        {
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
        listAdapter = null;

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context)
    {
        // Requires setState to have been called; the title is the zone's name.
        return this.zone.getEntity().getName();
    }

    protected void onBecameVisible()
    {
        // The delegate is told first, then the base class runs. The select-schedule reference is
        // dropped so that screen can be pushed again, and then the header and rows are refreshed.
        if (delegate != null)
            delegate.becameVisible(this);

        super.onBecameVisible();

        // reset selection of select schedule when reselected - so it can be shown again
        this.usingFragZoneEditSelectSchedule = null;

        // update UI
        refreshUI(true);
    }

    protected void onBecameInvisible()
    {
        // Passing null tells the delegate that no zone fragment is visible.
        if (delegate != null)
            delegate.becameVisible(null);

        super.onBecameInvisible();
    }

    @Override
    public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The edit menu is added only when there are no major jobs, and its item is hidden while
        // any job runs.
        if (!isWithMajorJobs())
        {
            inflater.inflate(R.menu.editable_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_option_edit);

            if (menuItem != null)
            {
                // Tinting the title is best effort; any exception leaves the plain title in place.
                try
                {
                    SpannableString styledTitleText = new SpannableString(menuItem.getTitle());
                    styledTitleText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.emphasis)), 0, styledTitleText.length(), 0);
                    menuItem.setTitle(styledTitleText);
                }
                catch (Exception e)
                {
                    // ignore
                }

                menuItem.setVisible(!isWithJobs());
            }
        }

        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(MenuItem item)
    {
        // Handle the menu item
        boolean isHandled = super.onOptionsItemSelected(item);

        // The base handling runs first. The edit item counts as handled when actionToZoneEdit
        // pushes the edit screen, which it does not do when the zone entity is missing.
        int menuItemId = item.getItemId();

        boolean isSpecific = false;

        ///
        // global/specific
        //
        if (menuItemId == R.id.menu_option_edit)
        {
            isSpecific = actionToZoneEdit();
        }

        // after specific
        isHandled = isHandled || isSpecific;

        return isHandled;
    }


    ///
    // utils
    //
    private List<DeviceWrapper> getZoneDevices(boolean sorted)
    {
        // Filters the delegate's device list down to this zone through EntityWrapperUtils, sorted
        // or not as asked; with no delegate the helper receives null.
        List<DeviceWrapper> allDevices = null;

        if (delegate != null)
            allDevices = delegate.getAllDevices();

        return EntityWrapperUtils.getZoneDevices(zone, allDevices, sorted);
    }

    private void collectContentItems()
    {
        // Devices come unsorted and keep that order as rows.
        List<DeviceWrapper> allDevices = getZoneDevices(false);

        boolean isOwner = zone.getEntity().isUserIsOwner();

        // reset content items
        if (contentItems != null)
        {
            // Cleared in place rather than replaced, so the adapter keeps pointing at the same
            // list.
            contentItems.clear();
        }
        else
        {
            contentItems = new ArrayList<>();
        }

        if (allDevices != null)
        {
            boolean isSomeHeater = false;
            int usefulDevicesCount = 0;

            for (DeviceWrapper device : allDevices)
            {
                contentItems.add(new ContentWrapper(device));

                // Every device gets a row, but only devices not managed externally count as useful
                // and can mark the zone as having a heater.
                if (device.getEntity().getState() == null || device.getEntity().getState() != HeaterStateType.ManagedExternally.getId())
                {
                    usefulDevicesCount++;
                    if (device.isSomeHeater())
                        isSomeHeater = true;
                }
            }

            // based on contents show and hide the needed items
            heaterSettingsLayout.setVisibility((isSomeHeater || usefulDevicesCount == 0) ? View.VISIBLE : View.GONE);
            // Worked cases: a heater with two plugs shows the heater section and the schedule. One
            // plug alone shows the single-plug section and the schedule. Two plugs show the
            // multiple-plug section and hide the schedule. All devices managed externally shows
            // the heater section and hides the schedule. No devices at all shows the heater
            // section and the schedule. A null device list leaves all four sections unchanged.
            plugSettingsLayout.setVisibility((!isSomeHeater && usefulDevicesCount == 1) ? View.VISIBLE : View.GONE);
            plugSettingsMultipleLayout.setVisibility((!isSomeHeater && usefulDevicesCount > 1) ? View.VISIBLE : View.GONE);
            zoneScheduleLayout.setVisibility(((!isSomeHeater && usefulDevicesCount > 1) || (usefulDevicesCount == 0 && allDevices.size() > 0)) ? View.GONE : View.VISIBLE);
        }

        // add device item for owners
        if (isOwner)
        {
            // The add-device row is always last, so each device row's index matches its position
            // in the device list.
            contentItems.add(new ContentWrapper(null, true));
        }
    }

    protected void refreshUI(boolean refreshItems)
    {
        // Fills the header from the zone, its devices and any pending edit data, and with
        // refreshItems also pushes contentItems to the adapter. It relies on the section
        // visibilities set by collectContentItems and on the view having been created.
        Context context = getContext();
        ZoneWrapper zone = this.zone;
        Zone entityZone = zone.getEntity();

        // Pending local edits in the monitoring edit data take precedence over the stored zone
        // entity wherever both are read below.
        ZoneEditData monitoringZoneEditData = zone.getLocalData().getMonitoringEditData();

        List<DeviceWrapper> allDevices = null;
        if (delegate != null)
            allDevices = delegate.getAllDevices();

        List<DeviceWrapper> zoneDevices = EntityWrapperUtils.getZoneDevices(zone, allDevices, false);
        boolean isAllDevicesUnderExternalControl = EntityWrapperUtils.isAllZoneDevicesManagedExternally(zone, zoneDevices);
        boolean isAllBleOnly = EntityWrapperUtils.isAllZoneDevicesBLEOnly(zone, zoneDevices);

        // The exclusive helpers pick one device to stand for the zone: a BLE-only device when
        // every device is BLE-only, otherwise a WIFI status heater. Either may be null.
        DeviceWrapper exclusiveBleHeater = isAllBleOnly ? EntityWrapperUtils.getZoneExclusiveBLEOnlyDevice(zone, zoneDevices) : null;
        DeviceWrapper exclusiveWifiHeater = !isAllBleOnly ? EntityWrapperUtils.getZoneExclusiveWifiStatusHeater(zone, zoneDevices) : null;
        DeviceWrapper exclusivePlug = EntityWrapperUtils.getZoneExclusivePlugDevice(zone, zoneDevices);
        // Several BLE-only devices with no single one to represent them means there is no shared
        // target. The header then shows a fixed text, hides the target label and indicator, and
        // hides the current temperature.
        boolean isMultipleBleOnly = isAllBleOnly && exclusiveBleHeater == null;
        // Not-in-range can only be true for an all-BLE-only zone. With several devices, any one
        // BLE-control device missing is enough; with one, it is that device's own in-range lookup.
        boolean isBleOnlyNotInRange = false;
        if (isAllBleOnly && exclusiveBleHeater == null)
            isBleOnlyNotInRange = isAnyBleOnlyNotInRange(zoneDevices);
        else if (isAllBleOnly)
            isBleOnlyNotInRange = getAdaxControlBleDeviceInRangeForId(exclusiveBleHeater.getEntityId()) == null;

        ///
        // modules
        //
        CharSequence scheduleName = monitoringZoneEditData.getScheduleName() != null ? monitoringZoneEditData.getScheduleName() :
                entityZone.getScheduleName();

        // Power limiting is shown when the zone limit percent is set and below 100 (for example
        // 80) and the helper finds most devices without a power-limit warning.
        boolean isLimitingPower = (entityZone.getPowerLimitPercent() != null && entityZone.getPowerLimitPercent() < 100 && EntityWrapperUtils.isMostWithoutPowerLimitWarning(zoneDevices));
        boolean isLimitedPowerDevice = EntityWrapperUtils.isAnyRecentDeviceLimitingPower(zoneDevices);

        ///
        // view model
        //
        Integer targetTemperature = null;
        // The target is resolved only when the heater section shows and the zone is neither all
        // externally managed nor multiple BLE-only. A single BLE-only heater uses its BLE control
        // target or entity target. Otherwise, away with an away temperature uses that temperature,
        // and anything else uses the pending edit target or the zone target. In every other case
        // targetTemperature stays null.
        if (heaterSettingsLayout.getVisibility() != View.GONE)
        {
            boolean inAway;
            Integer targetTemperatureEco;
            if (monitoringZoneEditData.getAwayData() != null)
            {
                inAway = monitoringZoneEditData.getAwayData().isAway();
                targetTemperatureEco = monitoringZoneEditData.getAwayData().getAwayTemp();
            }
            else
            {
                inAway = entityZone.isAway();
                targetTemperatureEco = entityZone.getAwayTemperature();
            }

            if (!isAllDevicesUnderExternalControl && !isMultipleBleOnly)
            {
                if (exclusiveBleHeater != null)
                {
                    if (exclusiveBleHeater.getLocalData().getBleControlData() != null)
                        targetTemperature = exclusiveBleHeater.getLocalData().getBleControlData().getTarget();
                    else
                        targetTemperature = exclusiveBleHeater.getEntity().getTargetTemperature();
                }
                else if (!inAway || targetTemperatureEco == null)
                {
                    if (monitoringZoneEditData.getTargetTemp() != null)
                        targetTemperature = monitoringZoneEditData.getTargetTemp();
                    else
                        targetTemperature = entityZone.getTargetTemperature();
                }
                else
                    targetTemperature = targetTemperatureEco;
            }
        }

        ///
        // update UI
        //
        if (heaterSettingsLayout.getVisibility() != View.GONE)
        {
            if (textLabelTarget != null)
            {
                textLabelTarget.setVisibility(!isMultipleBleOnly ? View.VISIBLE : View.INVISIBLE);

            }
            if (viewTempIndicator != null)
            {
                // A null target is coloured as 0; a zone that is entirely externally managed gets
                // the neutral colour instead.
                int temperature = targetTemperature != null ? targetTemperature : 0;

                viewTempIndicator.setBackgroundTintList(ContextCompat.getColorStateList(context,
                            isAllDevicesUnderExternalControl ? R.color.temp_none : ProjectUIUtils.getColorForTemp(temperature)));
                viewTempIndicator.setVisibility(isMultipleBleOnly ? View.INVISIBLE : View.VISIBLE);
            }
            if (buttonDecrease != null)
            {
                buttonDecrease.setEnabled(!isAllDevicesUnderExternalControl);

                // The up and down buttons are removed for all-BLE-only zones, and disabled but
                // kept when every device is externally managed.
                buttonDecrease.setVisibility(!isAllBleOnly ? View.VISIBLE : View.GONE);
            }
            if (buttonIncrease != null)
            {
                buttonIncrease.setEnabled(!isAllDevicesUnderExternalControl);

                buttonIncrease.setVisibility(!isAllBleOnly ? View.VISIBLE : View.GONE);
            }
            if (textTargetTemp != null)
            {
                // A multiple BLE-only zone shows a fixed text in place of a number.
                if (isMultipleBleOnly)
                    textTargetTemp.setText(getString(R.string.zone_heater_eco_multiple));
                else
                {
                    String targetTemperatureString = ProjectUIUtils.formatTargetTemperature(targetTemperature, getSharedData().getPreferences().getUnitType(), true, context);
                    textTargetTemp.setText(targetTemperatureString);
                }
                // Colour order: for a multiple BLE-only zone or one that is in range, red if any
                // recent device is limiting power, else the main colour. A single BLE-only heater
                // out of range is greyed.
                textTargetTemp.setTextColor((isMultipleBleOnly || !isBleOnlyNotInRange) ? (isLimitedPowerDevice ? ContextCompat.getColor(context, R.color.buttonRedColor) : ContextCompat.getColor(context, R.color.main1)) :
                        ContextCompat.getColor(context, R.color.deemphasis));
            }
        }
        if (zoneScheduleLayout.getVisibility() != View.GONE)
        {
            // Whether edit data is pending is judged by a non-null schedule name, the same test
            // ensureScheduleEditingState uses.
            boolean zoneIsManual = (monitoringZoneEditData.getScheduleName() != null ? monitoringZoneEditData.isManualSchedule() :
                    entityZone.isManualSchedule());
            if (textZoneStatus != null)
            {
                textZoneStatus.setText("");
            }
            if (buttonSchedule != null)
            {
                // A zone with an exclusive plug shows that plug's own schedule name, or the
                // activate text when it is under manual control. Other zones show the zone
                // schedule name unless the schedule is manual or unnamed, and hide the button when
                // every device is externally managed.
                if (exclusivePlug != null)
                    buttonSchedule.setText(!exclusivePlug.getEntity().isPlugManualControl() ? exclusivePlug.getEntity().getScheduleName() : getString(R.string.activate));
                else
                {
                    buttonSchedule.setText((scheduleName == null || zoneIsManual) ? getText(R.string.activate) : scheduleName);
                    buttonSchedule.setVisibility(!isAllDevicesUnderExternalControl ? View.VISIBLE : View.GONE);
                }
            }
        }
        if (textCurrentTemp != null)
        {
            UnitType unitType = getSharedData().getPreferences().getUnitType();

            // The current temperature comes from, in order: the single BLE-only heater, a WIFI
            // heater whose status is viable, or the zone's stored value with its calibration,
            // which becomes null when marked outdated.
            if (exclusiveBleHeater != null)
            {
                Integer currentRaw = EntityWrapperUtils.getCurrentTemperatureCalibrated(exclusiveBleHeater, false);
                textCurrentTemp.setText(ProjectUIUtils.formatTemperature(currentRaw, null,
                        unitType, false, context));
            }
            // all with WIFI update
            else if (EntityWrapperUtils.isWifiStatusViable(exclusiveWifiHeater))
            {
                // try WIFI and last populated values
                Integer currentRaw = EntityWrapperUtils.getCurrentTemperatureCalibrated(exclusiveWifiHeater, true);
                textCurrentTemp.setText(ProjectUIUtils.formatTemperature(currentRaw, null,
                        unitType, false, context));
            }
            // populated
            else
            {
                Integer currentTemperature = entityZone != null && entityZone.isOutdatedTemperature() ? null : entityZone.getCurrentTemperature();
                textCurrentTemp.setText(ProjectUIUtils.formatTemperature(currentTemperature, entityZone.getTemperatureCalibration(),
                        unitType, false, context));
            }
            // Greyed only for an out-of-range BLE-only zone; hidden for multiple BLE-only zones,
            // which have no single reading.
            textCurrentTemp.setTextColor(!isBleOnlyNotInRange ? ContextCompat.getColor(context, R.color.main1) : ContextCompat.getColor(context, R.color.deemphasis));
            textCurrentTemp.setVisibility((isAllBleOnly && exclusiveBleHeater == null) ? View.GONE : View.VISIBLE);
        }
        if (cardEnergy != null)
        {
            // The energy card is not shown for all-BLE-only zones.
            cardEnergy.setVisibility(!isAllBleOnly ? View.VISIBLE : View.GONE);
        }
        if (layoutEnergy != null)
        {
            // The listener is set again on each refresh, replacing the previous one.
            layoutEnergy.setOnClickListener((View viewFinal) ->
            {
                actionToEnergyChartOrEditDevicePowers();
            });
        }
        if (imageEnergyMore != null)
        {
            imageEnergyMore.setVisibility(View.VISIBLE);
        }
        if (textEnergyUsed != null)
        {
            // Day energy is divided by 1000 and shown with one decimal, so 2340 becomes 2.3; a
            // null value shows two dashes. The decimal separator follows the default locale.
            String energyValue = entityZone.getDayEnergy() != null ? String.format("%.1f", entityZone.getDayEnergy() / 1000.0) : "--";
            textEnergyUsed.setText(energyValue + " " + context.getString(R.string.used_energy_units));
        }
        if (textEnergyPeriod != null)
        {
            // Boolean.TRUE.equals treats a null flag as false, which selects the this-week label.
            textEnergyPeriod.setText(context.getString(Boolean.TRUE.equals(entityZone.getWeekEnergyPrevious()) ? R.string.period : R.string.period_this_week));
        }
        if (imageSavingEnergy != null)
        {
            imageSavingEnergy.setVisibility(isLimitingPower ? View.VISIBLE : View.GONE);
        }

        // Only this path hands contentItems to the adapter and triggers notifyDataSetChanged;
        // refreshUI(false) leaves the rows as they are.
        if (refreshItems && listAdapter != null)
        {
            UnitType unitType = getSharedData().getPreferences().getUnitType();
            listAdapter.setData(contentItems, unitType);
        }
    }

    protected void refreshDeviceUI(long deviceId)
    {
        // Rebinds a single device row, for example to put a switch back to its stored state. An
        // unknown id, or no adapter, does nothing.
        int itemIndex = getItemIndexForDevice(deviceId);

        if (listAdapter != null && itemIndex != -1)
            listAdapter.notifyItemChanged(itemIndex);
    }

    protected String getFormattedStatusUntilTime(Timestamp awayUntil)
    {
        // Formats an until-time with the user's time zone, time format and date-time format;
        // returns null when there is no shared data.
        String statusUntil = null;

        FragmentSharedData fragmentSharedData = getSharedData();
        if (fragmentSharedData != null)
        {
            Context context = getContext();
            statusUntil = ProjectUIUtils.formatStatusUntil(awayUntil, fragmentSharedData.getPreferences().getTimeZone(), fragmentSharedData.getPreferences().getTimeFormat(), fragmentSharedData.getPreferences().getDateTimeFormat(), context);
        }

        return statusUntil;
    }


    ///
    // utils
    //
    private Long getCurrentScheduleEntityId()
    {
        Long queryScheduleEntityId = null;
        if (zone != null)
            queryScheduleEntityId = zone.getTrueCurrentScheduleEntityId();

        return queryScheduleEntityId;
    }

    protected boolean isAnyBleOnlyNotInRange(List<DeviceWrapper> zoneDevices)
    {
        // Returns true as soon as one BLE-control device in the list is missing from the BLE
        // client manager's device list, matched by control database id. A null or empty list, or
        // no shared data, gives false, and non-BLE devices never count.
        FragmentSharedData fragmentSharedData = getSharedData();
        if (fragmentSharedData != null && zoneDevices != null && zoneDevices.size() != 0)
        {
            List<AdaxDevice> bleDevices = fragmentSharedData.getBleClientManager().getDevices(60000L, null, true);
            // The in-range ids are collected first, so each zone device needs only a contains
            // check.
            List<Long> bleDeviceIds = new ArrayList<>(bleDevices.size());
            for (AdaxDevice device : bleDevices)
            {
                bleDeviceIds.add(device.getControlDBId());
            }

            for (DeviceWrapper zoneDevice : zoneDevices)
            {
                DeviceType deviceType = DeviceType.getType(zoneDevice.getEntity().getType());
                if (AdaxDeviceUtils.isFirmwareWithBleControl(deviceType) && !bleDeviceIds.contains(zoneDevice.getEntityId()))
                {
                    return true;
                }
            }
        }

        return false;
    }


    ///
    // changes
    //
    private boolean actionToZoneEdit()
    {
        // Returns false, leaving the menu item unhandled, when there is no zone entity; otherwise
        // it pushes the zone editor with this zone's sorted devices.
        ZoneWrapper zone = this.zone;

        if (zone == null || zone.getEntity() == null)
            return false;

        FragZoneEdit fragmentToPush = new FragZoneEdit();

        List<DeviceWrapper> allDevices = getZoneDevices(true);

        fragmentToPush.setState(this.zone, allDevices);
        getSharedData().getDoForward().run(fragmentToPush, false);

        return true;
    }

    private boolean actionToEnergyChartOrEditDevicePowers()
    {
        // Eligible devices for power editing are owned heaters that are not managed externally and
        // have neither a power meter nor BLE-control firmware. If any of them lacks a rated power,
        // the power editor opens with all eligible devices; otherwise the energy chart opens with
        // every zone device.
        if (zone == null)
            return false;

        List<DeviceWrapper> zoneDevices = getZoneDevices(true);
        boolean hasDevicePowerMissing = false;
        List<DeviceWrapper> editableDevices = new ArrayList<>(zoneDevices != null ? zoneDevices.size() : 0);

        if (zoneDevices != null)
        {
            for (DeviceWrapper zoneDevice : zoneDevices)
            {
                if (zoneDevice.getEntity().getState() != null && zoneDevice.getEntity().getState() == HeaterStateType.ManagedExternally.getId())
                    continue;

                DeviceType deviceType = DeviceType.getType(zoneDevice.getEntity().getType());
                if (zoneDevice.getEntity().isUserIsOwner() && zoneDevice.isSomeHeater() && (!AdaxDeviceUtils.isWithPowerMeter(deviceType)) && !AdaxDeviceUtils.isFirmwareWithBleControl(deviceType))
                {
                    editableDevices.add(zoneDevice);

                    // Example: with two eligible heaters where only one has a rated power, both
                    // are sent to the power editor.
                    if (zoneDevice.getEntity().getRatedPower() == null)
                        hasDevicePowerMissing = true;
                }
            }
        }

        if (hasDevicePowerMissing)
        {
            FragZoneEditDevicesPower fragmentToPush = new FragZoneEditDevicesPower();
            fragmentToPush.setState(editableDevices, new FragZoneEditDevicesPower.IDelegate()
            {
            });
            getSharedData().getDoForward().run(fragmentToPush, false);
        }
        else
        {
            FragEnergyChart fragmentToPush = new FragEnergyChart();
            fragmentToPush.setState(zone, null, null, zoneDevices, new FragEnergyChart.IDelegate()
            {
            });
            getSharedData().getDoForward().run(fragmentToPush, false);
        }

        return true;
    }


    ///
    // set temperatures
    //
    protected void actionIncreaseTargetTemp(View view)
    {
        if (delegate != null)
        {
            // The delegate applies the change; refreshUI(false) then redraws the header and leaves
            // the rows as bound.
            delegate.actionIncreaseTargetTemp(zone, this, view);

            refreshUI(false);
        }
    }

    protected void actionDecreaseTargetTemp(View view)
    {
        if (delegate != null)
        {
            delegate.actionDecreaseTargetTemp(zone, this, view);

            refreshUI(false);
        }
    }


    ///
    // schedules
    //
    protected void afterEditedActiveSchedule(ScheduleWrapper activeScheduleEdited)
    {
        if (zone == null)
            return;

        if (delegate != null)
        {
            // Order matters: the delegate applies the schedule, the header is redrawn, and then
            // any open select-schedule screen receives the pending schedule id and manual flag
            // from the edit data.
            delegate.actionSetSchedule(zone, activeScheduleEdited);

            refreshUI(false);

            if (usingFragZoneEditSelectSchedule != null)
            {
                ZoneEditData monitoringZoneEditData = this.zone != null ? this.zone.getLocalData().getMonitoringEditData() : null;
                usingFragZoneEditSelectSchedule.parentUpdatedState(monitoringZoneEditData != null ? monitoringZoneEditData.getScheduleEntityId() : null,
                        (monitoringZoneEditData != null && monitoringZoneEditData.isManualSchedule()));
            }
        }
    }

    protected void afterEditedManualControl()
    {
        if (delegate != null)
        {
            // Same order as for a schedule: the delegate switches to manual control, the header is
            // redrawn, then an open select-schedule screen is updated.
            delegate.actionSetManualControl(zone);

            refreshUI(false);

            if (usingFragZoneEditSelectSchedule != null)
            {
                ZoneEditData monitoringZoneEditData = this.zone.getLocalData().getMonitoringEditData();
                usingFragZoneEditSelectSchedule.parentUpdatedState(monitoringZoneEditData != null ? monitoringZoneEditData.getScheduleEntityId() : null,
                        monitoringZoneEditData != null ? monitoringZoneEditData.isManualSchedule() : false);
            }
        }
    }

    private void ensureScheduleEditingState(ZoneWrapper zone)
    {
        // Copies the zone's current schedule id, name and manual flag into the edit data only when
        // it has no schedule name yet, so pending choices are not overwritten. The last argument
        // is true when the zone has an exclusive plug device.
        if (zone != null)
        {
            ZoneEditData monitoringZoneEditData = zone.getLocalData().getMonitoringEditData();

            if (monitoringZoneEditData.getScheduleName() == null)
            {
                Long currentScheduleEntityId = zone.getTrueCurrentScheduleEntityId();
                List<DeviceWrapper> zoneDevices = getZoneDevices(false);
                DeviceWrapper plugDevice = EntityWrapperUtils.getZoneExclusivePlugDevice(this.zone, zoneDevices);

                monitoringZoneEditData.setSchedule(currentScheduleEntityId, zone.getEntity().getScheduleName(), zone.getEntity().isManualSchedule(), plugDevice != null);
            }
        }
    }

    protected void afterChildScheduleUpdated(ScheduleWrapper schedule)
    {
        // no op
    }

    private void actionToSelectSchedule()
    {
        // ensure data is populated
        ZoneEditData monitoringZoneEditData = this.zone.getLocalData().getMonitoringEditData();
        // Fills the edit data from the zone when nothing is pending, so the screens below start
        // from the current schedule.
        ensureScheduleEditingState(this.zone);

        List<DeviceWrapper> zoneDevices = getZoneDevices(true);
        // Zone schedules open the zone select-schedule screen, which is kept in
        // usingFragZoneEditSelectSchedule. Plug schedules open the device screen for the first
        // zone device, and nothing opens when the zone has no devices.
        if (!monitoringZoneEditData.isPlugSchedule())
        {
            FragZoneEditSelectSchedule fragmentToPush = new FragZoneEditSelectSchedule();
            fragmentToPush.setState(zone, monitoringZoneEditData.getScheduleEntityId(), monitoringZoneEditData.isManualSchedule(), new FragZoneEditSelectSchedule.IDelegate()
            {
                @Override
                public void setActiveSchedule(ZoneWrapper zone, ScheduleWrapper selectedScheduleWrapper)
                {
                    afterEditedActiveSchedule(selectedScheduleWrapper);
                }

                @Override
                public void setManualControl(ZoneWrapper zone)
                {
                    afterEditedManualControl();
                }

                @Override
                public void afterScheduleUpdated (ScheduleWrapper schedule)
                {
                    afterChildScheduleUpdated(schedule);
                }
            });

            this.usingFragZoneEditSelectSchedule = fragmentToPush;
            getSharedData().getDoForward().run(fragmentToPush, false);
        }
        // assume plug
        else if (zoneDevices != null && !zoneDevices.isEmpty())
        {
            FragDeviceEditSelectSchedule fragmentToPush = new FragDeviceEditSelectSchedule();
            fragmentToPush.setState(zoneDevices.get(0), new FragDeviceEditSelectSchedule.IDelegate() {
                @Override
                public void setActiveSchedule(DeviceWrapper device, ScheduleWrapper selectedScheduleWrapper) {
                    afterEditedActiveSchedule(selectedScheduleWrapper);
                }

                @Override
                public void setManualControl(boolean manualControl) {
                    // For a plug, manual control goes straight to the server request instead of
                    // through the delegate.
                    requestSetDeviceManualControl(manualControl, zoneDevices.get(0));
                }

                @Override
                public void afterScheduleUpdated(ScheduleWrapper schedule) {
                    afterChildScheduleUpdated(schedule);
                }
            });
            getSharedData().getDoForward().run(fragmentToPush, false);
        }
    }

    protected void actionToSchedule(ScheduleWrapper schedule)
    {
        // Opens the schedule editor for the given schedule; its results come back through
        // afterEditedActiveSchedule and afterEditedManualControl.
        if (zone == null || schedule == null)
            return;

        FragSchedule fragmentToPush = new FragSchedule();
        fragmentToPush.setState(schedule, this.zone, null, false, getContext(), new FragSchedule.IDelegate()
        {
            @Override
            public void setActiveSchedule(ScheduleWrapper activeScheduleEdited)
            {
                afterEditedActiveSchedule(activeScheduleEdited);
            }

            @Override
            public void setManualControl(boolean manualControl)
            {
                // Manual control is applied only when the schedule screen switches to it.
                if (manualControl)
                {
                    afterEditedManualControl();
                }
            }

            @Override
            public void afterScheduleUpdated(ScheduleWrapper schedule)
            {
                afterChildScheduleUpdated(schedule);
            }

            @Override
            public void afterScheduleDeleted(ScheduleWrapper schedule)
            {
                // no op
            }
        });
        getSharedData().getDoForward().run(fragmentToPush, false);
    }

    protected void actionToScheduleOrSelectSchedule()
    {
        // Without a zone the schedule button does nothing; otherwise it leads to
        // actionToSelectSchedule.
        if (zone == null)
            return;

        ZoneEditData monitoringZoneEditData = zone.getLocalData().getMonitoringEditData();
        Zone entityZone = zone.getEntity();

        if (monitoringZoneEditData.getScheduleName() != null)
            monitoringZoneEditData.isManualSchedule();
        else
            entityZone.isManualSchedule();

        actionToSelectSchedule();
    }

    ///
    // devices
    //
    protected void actionAddDevice()
    {
        // Adding requires a group owned by the user and a zone; the add flow receives the group's
        // zones and the full device list.
        UserGroupWrapper group = delegate != null ? delegate.getGroup() : null;

        if (group == null || zone == null || !group.getEntity().isUserIsOwner())
            return;

        List<ZoneWrapper> groupZones = delegate != null ? delegate.getGroupZones() : null;
        List<DeviceWrapper> allDevices = delegate != null ? delegate.getAllDevices() : null;

        FragDeviceAddStartingInfo fragmentToPush = new FragDeviceAddStartingInfo();
        fragmentToPush.setState(group, groupZones, zone, allDevices);
        getSharedData().getDoForward().run(fragmentToPush, false);
    }

    protected void actionToDeviceEdit(DeviceWrapper device)
    {
        // Non-owners are stopped here as well as by their row not being clickable.
        if (device == null || !device.getEntity().isUserIsOwner())
            return;

        FragDeviceEdit fragmentToPush = new FragDeviceEdit();
        fragmentToPush.setState(device, new FragDeviceEdit.IDelegate()
        {
            @Override
            public void applyEdit(DeviceWrapper device)
            {
                afterEditedDevice(device);
            }
        });
        getSharedData().getDoForward().run(fragmentToPush, false);
    }

    protected void afterEditedDevice(DeviceWrapper device)
    {
        // no op
    }

    protected void confirmPlugToggleOverride(DeviceWrapper device, boolean on)
    {
        // Used when a plug follows a schedule. Confirming sends the new state. Declining rebinds
        // the row, which puts the switch back to the stored target state because the listener is
        // removed before setChecked.
        Context context = getContext();
        if (device != null && device.getEntity() != null && context != null)
        {
            showConfirmationDialog(context.getString(R.string.override_schedule_plug_prompt_title),
                    context.getString(R.string.override_schedule_plug_prompt_message),
                    false, () ->
                    {
                        // positive
                        requestSetPlugOnState(device, on);
                    }, () ->
                    {
                        // negative
                        refreshDeviceUI(device.getEntityId());
                    });
        }
        else
        {
            Log.e(LOG_TAG, "confirmPlugToggleOverride: unexpected state");
        }
    }

    protected void afterPlugToggled(DeviceWrapper device, boolean on)
    {
        // Plugs under manual control are switched at once; scheduled plugs ask for confirmation
        // first.
        if (device.isSomePlug())
        {
            if (device.getEntity().isPlugManualControl())
                requestSetPlugOnState(device, on);
            else
            {
                // confirm and then
                confirmPlugToggleOverride(device, on);
            }
        }
        else
        {
            Log.e(LOG_TAG, "afterPlugToggled: unexpected state");
        }
    }

    protected void requestSetPlugOnState(DeviceWrapper device, boolean on)
    {
        if (device != null && device.getEntityId() != null)
        {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            // The progress id from beforeRequest must reach afterRequest, and afterSetPlugOnState
            // calls it on every outcome.
            long progressToId = beforeRequest(false);

            dataManager.setPlugState(device.getEntityId(), on, ((boolean success, long deviceId, ClientErrorHolder errorHolder) ->
            {
                afterSetPlugOnState(success, deviceId, errorHolder, on, progressToId);
            }));
        }
    }

    private int getItemIndexForDevice(long deviceId)
    {
        ///
        // search for device to update
        //
        int index = -1;

        // Linear search for the first row whose device has this id. The add-device row has no
        // device and is skipped; no match gives -1.
        int itemsCount = contentItems != null ? contentItems.size() : 0;
        if (itemsCount > 0)
        {
            ContentWrapper wrapper = null;

            for (int i = 0; i < itemsCount; i++)
            {
                wrapper = contentItems.get(i);

                if (wrapper.device != null && wrapper.device.isEqualId(deviceId))
                {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    protected void afterSetPlugOnState(boolean success, long deviceId, ClientErrorHolder errorHolder, boolean isOn, long progressToId)
    {
        // A client error overrides the success flag, so a failed request always takes the revert
        // path below.
        if (ProjectUIUtils.isError(errorHolder))
        {
            showCommonErrorMessage(R.string.toast_error_updating_plug, "set plug on", errorHolder);
            success = false;
        }

        // On success the shared data is invalidated and the local target state is set immediately,
        // so a rebind shows the new position; quick WIFI updates are then requested for that
        // device only. On failure the row is rebound to undo the switch.
        if (success)
        {
            FragmentSharedData fragmentSharedData = getSharedData();
            IRunnableWithFragment doAfterInvalidatedData = fragmentSharedData.getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null)
                doAfterInvalidatedData.run(FragHomeZone.this, false);

            List<DeviceWrapper> allDevices = delegate != null ? delegate.getAllDevices() : null;
            // The device is looked up again by id in the delegate's list; if it is no longer
            // there, only the invalidation runs.
            DeviceWrapper deviceUpdated = EntityWrapperUtils.getById(allDevices, deviceId);
            if (deviceUpdated != null)
            {
                deviceUpdated.getEntity().setPlugTargetState(isOn);

                SmartHeaterDataManager dataManager = fragmentSharedData.getDataManager();
                if (dataManager != null)
                {
                    // directly call to start updating device(s)
                    dataManager.requestDirectWifiQuickUpdates(Arrays.asList(deviceUpdated), (isOn ? DeviceWrapper.PLUG_TARGET_COMMAND_ON : DeviceWrapper.PLUG_TARGET_COMMAND_OFF), null, DeviceType.PLUG, null);
                }
            }
        }
        else
        {
            refreshDeviceUI(deviceId);
        }

        afterRequest(progressToId);
    }

    protected void requestSetDeviceManualControl(boolean manualControl, DeviceWrapper device)
    {
        if (device != null && device.getEntityId() != null)
        {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long progressToId = beforeRequest(true);

            dataManager.setPlugManualControl(device.getEntityId(), manualControl, ((boolean success, long deviceId, ClientErrorHolder errorHolder) ->
            {
                afterSetDeviceManualControlRequest(success, deviceId, errorHolder, progressToId, device);
            }));
        }
    }

    protected void afterSetDeviceManualControlRequest(boolean success, long deviceId, ClientErrorHolder errorHolder, long progressToId, DeviceWrapper device)
    {
        // A client error clears the success flag; only success invalidates data, and afterRequest
        // runs either way.
        if (ProjectUIUtils.isError(errorHolder))
        {
            showCommonErrorMessage(R.string.toast_error_updating_heater, "set manual control", errorHolder);
            success = false;
        }

        if (success)
        {
            afterDeviceChanged(true, deviceId, device);
        }

        afterRequest(progressToId);
    }

    private void afterDeviceChanged(boolean success, long deviceId, DeviceWrapper updatedDevice)
    {
        // Its one caller passes true, so in practice this only runs the invalidated-data callback
        // when one is set.
        if (success)
        {
            ///
            // refresh from server
            //
            FragmentSharedData fragmentSharedData = getSharedData();
            IRunnableWithFragment doAfterInvalidatedData = fragmentSharedData.getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null)
                doAfterInvalidatedData.run(FragHomeZone.this, false);
        }
    }


    ///
    // UI interaction
    //

    private void requestScheduleAndToSchedule()
    {
        Long id = zone != null ? zone.getTrueCurrentScheduleEntityId() : null;

        if (id != null)
        {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long progressToId = beforeRequest(true);

            dataManager.getScheduleImmediate(id, ((ScheduleWrapper schedule, long scheduleId, ClientErrorHolder errorHolder) ->
            {
                afterGotSchedule(schedule, scheduleId, errorHolder, progressToId);
            }));
        }
    }

    private void afterGotSchedule(ScheduleWrapper schedule, long scheduleId, ClientErrorHolder errorHolder, long progressToId)
    {
        if (ProjectUIUtils.isError(errorHolder))
        {
            ProjectUIUtils.logCommonError("get schedule", errorHolder);
            schedule = null;
        }
        if (schedule != null && !isBecameInvisible())
        {
            actionToSchedule(schedule);
        }

        afterRequest(progressToId);
    }


    ///
    // other
    //
    @Override
    public boolean isShowRootNavigation()
    {
        return true;
    }
}
