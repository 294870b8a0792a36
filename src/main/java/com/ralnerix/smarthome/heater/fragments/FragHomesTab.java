/*
 * Shows one group's zones as a list of cards and turns actions on those cards into edits that are
 * passed to a parent delegate. setState stores the group, device and zone lists, rebuilds
 * contentItems through collectContentItems and rebinds the ContentAdapter, which picks a layout
 * for each row from a view type worked out from that zone's devices. Target temperature, away and
 * schedule changes are first written into the zone's local monitoring edit data, so the cards show
 * them at once, and are then forwarded to the IDelegate. Temperature steps are held back for two
 * seconds per zone, so a quick series of taps sends one update. BLE scans, Wi-Fi status reads and
 * BLE control results reported through the base class trigger a full rebind.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.HeaterStateType;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.bleheater.AdaxBleClientManager;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneAwayEditData;
import com.ralnerix.smarthome.heater.data.ZoneEditData;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TouchRepeaterListener;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragHomesTab extends FragBasePaged {

    private final static String LOG_TAG = "FragHomesTab";

    /**
     * Row kinds of the list. Each id is used directly as the RecyclerView item view type, so the
     * ids must stay distinct. The zone kinds come from getZoneViewType, while NO_GROUP_DEVICES and
     * ADD_DEVICE are fixed rows added by collectContentItems.
     */
    enum ViewType {
        @Deprecated ROUTER_CHANGE_MESSAGE(0),
        NO_GROUP_DEVICES(1),
        ADD_DEVICE(2),
        ZONE_MANAGED_EXTERNALLY_ONLY(3),
        ZONE_SINGLE_PLUG_ONLY(4),
        ZONE_MULTIPLE_PLUGS_ONLY(5),
        ZONE_SINGLE_BLE_ONLY(6),
        ZONE_MULTIPLE_BLE_ONLY(7),
        ZONE_DEFAULT(8),
        ;

        ViewType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        private final int id;

    }

    /**
     * Sorts the zone's devices (fetched with the false flag of getZoneDevices) into plugs, devices
     * whose firmware has BLE control, and others, and separately counts those whose state is
     * ManagedExternally. The managed-externally type wins only when every device has that state. A
     * zone of only plugs or only BLE devices gets the single or multiple variant, and anything
     * else, including a null zone or a zone without devices, is ZONE_DEFAULT. Example: two plugs
     * give ZONE_MULTIPLE_PLUGS_ONLY, while one plug plus one BLE device gives ZONE_DEFAULT.
     */
    private static ViewType getZoneViewType(ZoneWrapper zone, List<DeviceWrapper> devices) {
        int plugsOnlyCount = 0;
        int bleOnlyCount = 0;
        int otherDevicesCount = 0;
        int zoneDevicesManagedExternallyCount = 0;
        int zoneDevicesCount;
        List<DeviceWrapper> zoneDevices = (zone != null) ? EntityWrapperUtils.getZoneDevices(zone, devices, false) : null;
        zoneDevicesCount = (zoneDevices != null) ? zoneDevices.size() : 0;

        if (zoneDevicesCount > 0) {
            for (DeviceWrapper device : zoneDevices) {
                // The null check keeps the unboxing comparison from throwing when a device has no
                // reported state.
                if (device.getEntity().getState() != null && device.getEntity().getState() == HeaterStateType.ManagedExternally.getId()) {
                    zoneDevicesManagedExternallyCount++;
                }
                // The plug test comes first, so a device counted as a plug is never also counted
                // as a BLE device, whatever its firmware type.
                if (device.isSomePlug()) {
                    plugsOnlyCount++;
                } else if (AdaxDeviceUtils.isFirmwareWithBleControl(DeviceType.getType(device.getEntity().getType()))) {
                    bleOnlyCount++;
                } else {
                    otherDevicesCount++;
                }
            }
        }

        // The count above zero keeps an empty zone, where both counts are 0, out of this branch.
        if (zoneDevicesManagedExternallyCount > 0 && zoneDevicesManagedExternallyCount == zoneDevicesCount) {
            return ViewType.ZONE_MANAGED_EXTERNALLY_ONLY;
        } else if (bleOnlyCount == 0 && plugsOnlyCount > 0 && otherDevicesCount == 0) {
            return plugsOnlyCount > 1 ? ViewType.ZONE_MULTIPLE_PLUGS_ONLY : ViewType.ZONE_SINGLE_PLUG_ONLY;
        } else if (bleOnlyCount > 0 && plugsOnlyCount == 0 && otherDevicesCount == 0) {
            return bleOnlyCount > 1 ? ViewType.ZONE_MULTIPLE_BLE_ONLY : ViewType.ZONE_SINGLE_BLE_ONLY;
        } else {
            return ViewType.ZONE_DEFAULT;
        }
    }

    /**
     * Implemented by the screen that owns this tab. The set methods receive the same
     * lastEditTimeMs that was just stored in the zone's edit data, so the caller can match later
     * server data against the local edit.
     */
    public interface IDelegate {
        void childCheckForOutdatedData(boolean force, boolean reconnected);
        void becameVisible(FragHomeZone zone);
        void confirmPlugToggleOverride(DeviceWrapper deviceWrapper, boolean on, ZoneWrapper zoneWrapper);

        void toZoneSchedule(ZoneWrapper zone);

        void toPlugSchedule(DeviceWrapper plug);

        void setAway(UserGroupWrapper group, ZoneWrapper zone, ZoneAwayEditData data, long lastEditTimeMs);

        void setSchedule(ZoneWrapper zone, ScheduleWrapper schedule, long lastEditTimeMs);

        void setManualControl(ZoneWrapper zone, boolean manualControl, long lastEditTimeMs);

        void setPlugState(DeviceWrapper deviceWrapper, boolean on, ZoneWrapper zoneWrapper);

        void setTargetTemp(UserGroupWrapper group, ZoneWrapper zone, Integer targetTemp, long lastEditTimeMs);
    }

    /**
     * Null until the five-argument setState runs; most callers check it before use.
     */
    private IDelegate delegate;

    /**
     * Set only by the five-argument setState and read back through getFragIndex.
     */
    private int fragIndex;

    private UserGroupWrapper group;

    /**
     * Device and zone lists for all groups; collectContentItems and getGroupZones filter them down
     * to this tab's group id.
     */
    private List<DeviceWrapper> allDevices;
    private List<ZoneWrapper> allZones;

    private TextView textWelcome;
    private RecyclerView recyclerView;

    /**
     * One list row. zone is null for the NO_GROUP_DEVICES and ADD_DEVICE rows. singleDevice comes
     * from getZoneExclusiveDevice and is read by the single-plug, single-BLE and default binds;
     * zoneDevices feeds the signal and power-limit checks.
     */
    private static class ContentWrapper {
        ViewType viewType;
        ZoneWrapper zone;
        DeviceWrapper singleDevice;
        List<DeviceWrapper> zoneDevices;

        public ContentWrapper(ViewType viewType, ZoneWrapper zone, DeviceWrapper singleDevice, List<DeviceWrapper> zoneDevices) {
            this.viewType = viewType;
            this.zone = zone;
            this.singleDevice = singleDevice;
            this.zoneDevices = zoneDevices;
        }
    }

    /**
     * Handed by reference to the adapter through setData, so collectContentItems clears and
     * refills this same list. A rebind through setData must follow, as it does in setState.
     */
    private List<ContentWrapper> contentItems;

    /**
     * Binds the rows built by collectContentItems, one layout per ViewType, and wires their
     * buttons back to the action methods of the enclosing tab.
     */
    class ContentAdapter extends RecyclerView.Adapter<ViewHolderContent> {

        /**
         * Colors for the single BLE card's target text: the normal one when the device appeared in
         * the BLE lookup, the other when it did not.
         */
        private int normalTextColor;
        private int notInRangeTextColor;
        private View emptyView;
        private RecyclerView recyclerView;
        private List<ContentWrapper> items;
        /**
         * Controls whether the no-devices row shows its add button.
         */
        private boolean isOwner;

        public ContentAdapter(View emptyView, RecyclerView recyclerView, int normalTextColor, int notInRangeTextColor) {
            this.emptyView = emptyView;
            this.recyclerView = recyclerView;
            this.normalTextColor = normalTextColor;
            this.notInRangeTextColor = notInRangeTextColor;
        }

        /**
         * Shows the empty view or the list depending on the item count. In this tab emptyView is
         * null, so only the list's visibility changes. notifyDataSetChanged rebinds every row,
         * which is how most refreshes reach the cards.
         */
        public void setData(List<ContentWrapper> items, boolean isOwner) {
            this.items = items;
            this.isOwner = isOwner;

            if (getItemCount() > 0) {
                if (emptyView != null) emptyView.setVisibility(View.GONE);
                if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            } else {
                if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                if (recyclerView != null) recyclerView.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns -1 for a position outside the list.
         */
        @Override
        public int getItemViewType(int position) {
            ContentWrapper contentWrapper = getItemByPosition(position);
            return contentWrapper != null ? contentWrapper.viewType.getId() : -1;
        }

        /**
         * ZONE_MANAGED_EXTERNALLY_ONLY reuses the default zone layout; the bind tells the two
         * apart by the holder's view type.
         */
        @NonNull
        @Override
        public ViewHolderContent onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = null;
            if (viewType == ViewType.ROUTER_CHANGE_MESSAGE.getId()) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homes_message, parent, false);
                return new ViewHolderMessage(v);
            } else if (viewType == ViewType.NO_GROUP_DEVICES.getId()) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homes_no_devices, parent, false);
                return new ViewHolderZoneNoDevices(v);
            } else if (viewType == ViewType.ADD_DEVICE.getId()) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homes_add_device, parent, false);
                return new ViewHolderAddDevice(v);
            } else if (viewType == ViewType.ZONE_SINGLE_PLUG_ONLY.getId()) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homes_zone_plug, parent, false);
                return new ViewHolderZonePlug(v);
            } else if (viewType == ViewType.ZONE_MULTIPLE_PLUGS_ONLY.getId()) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homes_zone_multiple_plugs, parent, false);
                return new ViewHolderZoneMultiplePlugs(v);
            } else if (viewType == ViewType.ZONE_SINGLE_BLE_ONLY.getId()) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homes_zone_bleeco, parent, false);
                return new ViewHolderZoneBleEco(v);
            } else if (viewType == ViewType.ZONE_MULTIPLE_BLE_ONLY.getId()) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homes_zone_multiple_bleeco, parent, false);
                return new ViewHolderZoneMultipleBleEco(v);
            } else if (viewType == ViewType.ZONE_DEFAULT.getId() || viewType == ViewType.ZONE_MANAGED_EXTERNALLY_ONLY.getId()) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homes_zone, parent, false);
                return new ViewHolderZoneDefault(v);
            } else {
                return null;
            }
        }

        /**
         * Branches on the holder's view type. Each branch sets every listener and visibility it
         * relies on, because holders are recycled between rows and would otherwise keep the
         * previous zone's state.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolderContent contentHolder, int position) {
            int viewType = contentHolder.getItemViewType();

            if (viewType == ViewType.ROUTER_CHANGE_MESSAGE.getId()) {
                ViewHolderMessage holder = (ViewHolderMessage) contentHolder;
                if (holder.textMessage != null) holder.textMessage.setText(R.string.detected_devices_with_lost_wifi);

                if (holder.itemView != null) {
                    holder.itemView.setOnClickListener((v) -> {
                        actionToOverview();
                    });
                }
            } else if (viewType == ViewType.NO_GROUP_DEVICES.getId()) {
                ViewHolderZoneNoDevices holder = (ViewHolderZoneNoDevices) contentHolder;
                if (holder.buttonAdd != null) {
                    holder.buttonAdd.setOnClickListener((v) -> {
                        actionAddDevice();
                    });

                    // Kept INVISIBLE rather than GONE for non-owners, so the row keeps its height.
                    holder.buttonAdd.setVisibility(this.isOwner ? View.VISIBLE : View.INVISIBLE);

                    // The message tells a user with no devices at all apart from one whose devices
                    // all belong to other groups.
                    if (allDevices == null || allDevices.isEmpty()) {
                        holder.textMessage.setText(R.string.homes_no_devices_new);
                    } else {
                        holder.textMessage.setText(R.string.homes_no_devices);
                    }
                }
            } else if (viewType == ViewType.ADD_DEVICE.getId()) {
                ViewHolderAddDevice holder = (ViewHolderAddDevice) contentHolder;
                if (holder.buttonAdd != null) {
                    holder.buttonAdd.setOnClickListener((v) -> {
                        actionAddDevice();
                    });
                }
            } else if (viewType == ViewType.ZONE_SINGLE_PLUG_ONLY.getId()) {
                ContentWrapper item = getItemByPosition(position);
                ZoneWrapper zone = item.zone;
                String zoneName = zone.getEntity().getName();
                DeviceWrapper device = item.singleDevice;

                Context ctx = getContext();

                ViewHolderZonePlug holder = (ViewHolderZonePlug) contentHolder;

                if (holder.textZoneName != null) holder.textZoneName.setText(zoneName);

                if (holder.plugOnSwitch != null && device != null) {
                    // Removing the listener before setChecked stops the bind from firing
                    // afterPlugToggled for a state it is only displaying.
                    holder.plugOnSwitch.setOnCheckedChangeListener(null);

                    holder.plugOnSwitch.setChecked(device.getEntity().isPlugTargetState());

                    if (holder.plugOnSwitch.isChecked()) {
                        holder.plugOnSwitch.setText(R.string.on);
                    } else  {
                        holder.plugOnSwitch.setText(R.string.off);
                    }

                    // A user toggle updates the label at once and then goes through
                    // afterPlugToggled, which may ask for confirmation before anything is sent.
                    holder.plugOnSwitch.setOnCheckedChangeListener((buttonView, on) -> {
                        if (on) {
                            holder.plugOnSwitch.setText(R.string.on);
                        } else {
                            holder.plugOnSwitch.setText(R.string.off);
                        }
                        afterPlugToggled(device, on, zone);
                    });
                }

                if (holder.buttonMore != null) {
                    holder.buttonMore.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }
                if (holder.itemView != null) {
                    holder.itemView.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }

                //actual plug schedule
                String plugScheduleName = device.getEntity().getScheduleName();

                if (holder.textZoneStatus != null) {
                    // The status text and schedule button follow the plug's own manual flag and
                    // schedule name, not the zone's schedule.
                    String statusString = device.getEntity().isPlugManualControl() ? ctx.getString(R.string.manual_control) : ctx.getString(R.string.schedule) + ":";
                    holder.textZoneStatus.setText(statusString);
                }
                if (holder.buttonSchedule != null) {
                    holder.buttonSchedule.setText(plugScheduleName);
                    holder.buttonSchedule.setOnClickListener((v) -> {
                        actionToPlugSchedule(device);
                    });
                    holder.buttonSchedule.setVisibility(!device.getEntity().isPlugManualControl() ? View.VISIBLE : View.GONE);
                }
            } else if (viewType == ViewType.ZONE_MULTIPLE_PLUGS_ONLY.getId()) {
                ContentWrapper item = getItemByPosition(position);
                ZoneWrapper zone = item.zone;
                String zoneName = zone.getEntity().getName();

                ViewHolderZoneMultiplePlugs holder = (ViewHolderZoneMultiplePlugs) contentHolder;

                if (holder.textZoneName != null) holder.textZoneName.setText(zoneName);

                if (holder.buttonMore != null) {
                    holder.buttonMore.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }
                if (holder.itemView != null) {
                    holder.itemView.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }
            } else if (viewType == ViewType.ZONE_SINGLE_BLE_ONLY.getId()) {
                Context ctx = getContext();
                ContentWrapper item = getItemByPosition(position);
                ZoneWrapper zone = item.zone;
                Zone zoneEntity = zone.getEntity();
                String zoneName = zoneEntity.getName();
                // A non-null schedule name in the edit data marks a pending local schedule edit;
                // only then do the edit data's manual flag and name replace the entity's values.
                // Every zone branch uses this same rule.
                ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

                DeviceWrapper device = item.singleDevice;

                // A device missing from the BLE lookup counts as out of range: its target text
                // uses the notInRange color and its signal shows zero bars.
                AdaxDevice adaxDevice = getAdaxControlBleDeviceInRangeForId(device.getEntityId());
                boolean isOutdated = adaxDevice == null;

                ViewHolderZoneBleEco holder = (ViewHolderZoneBleEco) contentHolder;

                boolean zoneIsManualControl = zoneEditData.getScheduleName() != null ? zoneEditData.isManualSchedule() : zoneEntity.isManualSchedule();

                // Prefers the target last reported over BLE control and falls back to the stored
                // entity target.
                Integer currentTargetTemp = device.getLocalData().getBleControlData() != null ? device.getLocalData().getBleControlData().getTarget() : device.getEntity().getTargetTemperature();

                String scheduleName = zoneEditData.getScheduleName() != null ? zoneEditData.getScheduleName() : zoneEntity.getScheduleName();

                if (holder.viewTempIndicator != null) {
                    // A missing target is colored as if it were 0.
                    int colorResId = ProjectUIUtils.getColorForTemp(currentTargetTemp != null ? currentTargetTemp : 0);
                    holder.viewTempIndicator.setBackgroundTintList(ContextCompat.getColorStateList(ctx, colorResId));
                }

                if (holder.textZoneName != null) {
                    UnitType unitType = getSharedData().getPreferences().getUnitType();
                    Integer currentTemperatureCalibrated = EntityWrapperUtils.getCurrentTemperatureCalibrated(device, false);

                    String currentTemperatureFormatted = ProjectUIUtils.formatTemperature(currentTemperatureCalibrated, null, unitType, false, ctx);

                    holder.textZoneName.setText(zoneName + " (" + currentTemperatureFormatted + ")");
                }

                if (holder.textTargetTemp != null) {
                    String targetTemperatureFormatted =
                            ProjectUIUtils.formatTargetTemperature(currentTargetTemp, getSharedData().getPreferences().getUnitType(), true, ctx);
                    holder.textTargetTemp.setText(targetTemperatureFormatted);
                    holder.textTargetTemp.setTextColor(isOutdated ? notInRangeTextColor : normalTextColor);
                }

                //ble rssi
                int barAmount = adaxDevice != null ? (device != null ? AdaxBleClientManager.getBleSignalStrength4(adaxDevice.getRssi()) + 1 : 0) : 0;
                if (holder.imageRssi0 != null) holder.imageRssi0.setVisibility(barAmount == 0 ? View.VISIBLE : View.GONE);
                if (holder.imageRssi1 != null) holder.imageRssi1.setVisibility(barAmount == 1 ? View.VISIBLE : View.GONE);
                if (holder.imageRssi2 != null) holder.imageRssi2.setVisibility(barAmount == 2 ? View.VISIBLE : View.GONE);
                if (holder.imageRssi3 != null) holder.imageRssi3.setVisibility(barAmount == 3 ? View.VISIBLE : View.GONE);
                if (holder.imageRssi4 != null) holder.imageRssi4.setVisibility(barAmount == 4 ? View.VISIBLE : View.GONE);

                if (holder.textZoneStatus != null) {
                    String statusString = "";
                    // Manual control takes precedence; otherwise the schedule label is shown only
                    // for a non-empty schedule name, and the text stays empty when neither
                    // applies.
                    if (zoneIsManualControl) {
                        statusString += ctx.getString(R.string.manual_control);
                    } else if (scheduleName != null && scheduleName.length() > 0) statusString = ctx.getString(R.string.schedule) + ":";
                    holder.textZoneStatus.setText(statusString);
                }
                if (holder.buttonSchedule != null) {
                    holder.buttonSchedule.setText(scheduleName);
                    holder.buttonSchedule.setOnClickListener((v) -> {
                        actionToSchedule(zone);
                    });
                    // The button uses the same condition as the schedule label, so it only appears
                    // next to that label and opens the zone's schedule.
                    holder.buttonSchedule.setVisibility(!zoneIsManualControl && scheduleName != null && scheduleName.length() > 0 ?
                            View.VISIBLE : View.GONE);
                }

                if (holder.buttonMore != null) {
                    holder.buttonMore.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }
                if (holder.itemView != null) {
                    holder.itemView.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }
            } else if (viewType == ViewType.ZONE_MULTIPLE_BLE_ONLY.getId()) {
                Context ctx = getContext();
                ContentWrapper item = getItemByPosition(position);
                ZoneWrapper zone = item.zone;
                Zone zoneEntity = zone.getEntity();
                String zoneName = zoneEntity.getName();
                ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

                // With several BLE devices the row shows the weakest signal among them rather than
                // one device's reading.
                int barAmount = getWorstBleOnlySignalStrength(item.zoneDevices);

                ViewHolderZoneMultipleBleEco holder = (ViewHolderZoneMultipleBleEco) contentHolder;

                boolean zoneIsManualControl = zoneEditData.getScheduleName() != null ? zoneEditData.isManualSchedule() : zoneEntity.isManualSchedule();

                String scheduleName = zoneEditData.getScheduleName() != null ? zoneEditData.getScheduleName() : zoneEntity.getScheduleName();

                if (holder.textZoneName != null) {
                    holder.textZoneName.setText(zoneName);
                }

                if (holder.textTargetTemp != null) {
                    // No single target is shown for several devices; a fixed text replaces it.
                    holder.textTargetTemp.setText(getString(R.string.zone_heater_eco_multiple));
                }

                if (holder.imageRssi0 != null) holder.imageRssi0.setVisibility(barAmount == 0 ? View.VISIBLE : View.GONE);
                if (holder.imageRssi1 != null) holder.imageRssi1.setVisibility(barAmount == 1 ? View.VISIBLE : View.GONE);
                if (holder.imageRssi2 != null) holder.imageRssi2.setVisibility(barAmount == 2 ? View.VISIBLE : View.GONE);
                if (holder.imageRssi3 != null) holder.imageRssi3.setVisibility(barAmount == 3 ? View.VISIBLE : View.GONE);
                if (holder.imageRssi4 != null) holder.imageRssi4.setVisibility(barAmount == 4 ? View.VISIBLE : View.GONE);

                if (holder.textZoneStatus != null) {
                    String statusString = "";
                    if (zoneIsManualControl) {
                        statusString += ctx.getString(R.string.manual_control);
                    } else if (scheduleName != null && scheduleName.length() > 0) statusString = ctx.getString(R.string.schedule) + ":";
                    holder.textZoneStatus.setText(statusString);
                }

                if (holder.buttonSchedule != null) {
                    holder.buttonSchedule.setText(scheduleName);
                    holder.buttonSchedule.setOnClickListener((v) -> {
                        actionToSchedule(zone);
                    });
                    holder.buttonSchedule.setVisibility(!zoneIsManualControl && scheduleName != null && scheduleName.length() > 0 ?
                            View.VISIBLE : View.GONE);
                }

                if (holder.buttonMore != null) {
                    holder.buttonMore.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }
                if (holder.itemView != null) {
                    holder.itemView.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }
            } else if (viewType == ViewType.ZONE_DEFAULT.getId() || viewType == ViewType.ZONE_MANAGED_EXTERNALLY_ONLY.getId()) {
                Context ctx = getContext();

                ContentWrapper item = getItemByPosition(position);
                ZoneWrapper zone = item.zone;
                Zone zoneEntity = zone.getEntity();
                DeviceWrapper device = item.singleDevice;
                // The exclusive device is kept only when it is a Wi-Fi heater that supports status
                // reads; otherwise the name line falls back to the zone's temperature.
                if (!EntityWrapperUtils.isWifiHeaterWithGetStatus(device)) device = null;

                ViewHolderZoneDefault holder = (ViewHolderZoneDefault) contentHolder;

                boolean isOutdated = zoneEntity.isOutdatedTemperature();
                String zoneName = zoneEntity.getName();

                boolean managedExternally = viewType == ViewType.ZONE_MANAGED_EXTERNALLY_ONLY.getId();

                ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

                Timestamp awayTill;
                Integer targetTemp;
                boolean isAway;
                // Away state comes from the local away edit when one exists, else from the entity;
                // while away, the away temperature is the target candidate.
                if (zoneEditData.getAwayData() != null) {
                    isAway = zoneEditData.getAwayData().isAway();
                    awayTill = zoneEditData.getAwayData().getAwayTill();
                    targetTemp = zoneEditData.getAwayData().getAwayTemp();
                } else {
                    isAway = zoneEntity.isAway();
                    awayTill = zoneEntity.getAwayTill();
                    targetTemp = zoneEntity.getAwayTemperature();
                }
                boolean zoneIsManualControl = zoneEditData.getScheduleName() != null ? zoneEditData.isManualSchedule() : zoneEntity.isManualSchedule();

                // Externally managed zones show no target at all. Otherwise the normal target
                // replaces the away one when the zone is not away or has no away temperature.
                // Example: away with away temperature 1200 shows 1200, while away without one
                // shows the edited target, or the entity target if no edit exists.
                if (managedExternally) {
                    targetTemp = null;
                } else if (!isAway || targetTemp == null) {
                    targetTemp = zoneEditData.getTargetTemp() != null ? zoneEditData.getTargetTemp() : zoneEntity.getTargetTemperature();
                }

                String scheduleName = zoneEditData.getScheduleName() != null ? zoneEditData.getScheduleName() : zoneEntity.getScheduleName();

                // The energy-saving icon needs a power limit below 100 percent and the check on
                // zoneDevices to pass; a null limit counts as no limit.
                boolean isSavingEnergy = zoneEntity.getPowerLimitPercent() != null &&
                        zoneEntity.getPowerLimitPercent() < 100 &&
                        EntityWrapperUtils.isMostWithoutPowerLimitWarning(item.zoneDevices);

                // Any device that recently limited power turns the target text red.
                boolean anyRecentDeviceLimitingPower = EntityWrapperUtils.isAnyRecentDeviceLimitingPower(item.zoneDevices);

                if (holder.viewTempIndicator != null) {
                    int colorResId = managedExternally ? R.color.temp_none : ProjectUIUtils.getColorForTemp(targetTemp != null ? targetTemp : 0);
                    holder.viewTempIndicator.setBackgroundTintList(ContextCompat.getColorStateList(ctx, colorResId));
                }

                if (holder.textZoneName != null) {
                    UnitType unitType = getSharedData().getPreferences().getUnitType();

                    // Temperature in the name line, in priority order: the calibrated reading from
                    // a viable Wi-Fi status, then the zone's temperature with its calibration if
                    // it is not outdated, else (--).
                    if (EntityWrapperUtils.isWifiStatusViable(device)) {
                        Integer wifiStatusCurrentTemperatureCalibrated = EntityWrapperUtils.getCurrentTemperatureCalibrated(device, true);
                        String currentTemperatureFormatted = ProjectUIUtils.formatTemperature(wifiStatusCurrentTemperatureCalibrated, null, unitType, false, ctx);
                        holder.textZoneName.setText(zoneName + " (" + currentTemperatureFormatted + ")");
                    } else if (!isOutdated) {
                        Integer currentTemperature = zoneEntity.getCurrentTemperature();
                        String currentTemperatureFormatted = ProjectUIUtils.formatTemperature(
                                currentTemperature, zoneEntity.getTemperatureCalibration(), unitType, false, ctx);
                        holder.textZoneName.setText(zoneName + " (" + currentTemperatureFormatted + ")");
                    } else {
                        holder.textZoneName.setText(zoneName + " (--)");
                    }
                }

                if (holder.buttonDecrease != null) {
                    {
                        // The click listener captures this bind's zone, so it is rebuilt on every
                        // bind even when the repeater is reused.
                        View.OnClickListener listener = v -> {
                            actionDecreaseTargetTemp(zone, FragHomesTab.this, v);
                        };
                        // The TouchRepeaterListener is created once per holder and re-pointed with
                        // set on later binds, so a recycled row does not get a new one; it is
                        // attached as the touch listener and runs on the shared UI handler.
                        if (holder.repeaterListenerDecrease == null) {
                            holder.repeaterListenerDecrease =
                                    new TouchRepeaterListener(getSharedData().getUiHandler(), 1000, 250, holder.buttonDecrease, listener);
                        } else holder.repeaterListenerDecrease.set(holder.buttonDecrease, listener);
                        holder.buttonDecrease.setOnTouchListener(holder.repeaterListenerDecrease);
                        // The step buttons are disabled for externally managed zones, which also
                        // show no target.
                        holder.buttonDecrease.setEnabled(!managedExternally);
                    }
                }
                if (holder.buttonIncrease != null) {
                    {
                        View.OnClickListener listener = v -> {
                            actionIncreaseTargetTemp(zone, FragHomesTab.this, v);
                        };
                        if (holder.repeaterListenerIncrease == null) {
                            holder.repeaterListenerIncrease =
                                    new TouchRepeaterListener(getSharedData().getUiHandler(), 1000, 250, holder.buttonIncrease, listener);
                        } else holder.repeaterListenerIncrease.set(holder.buttonIncrease, listener);
                        holder.buttonIncrease.setOnTouchListener(holder.repeaterListenerIncrease);
                        holder.buttonIncrease.setEnabled(!managedExternally);
                    }
                }

                if (holder.textTargetTemp != null) {
                    String targetTemperatureFormatted =
                            ProjectUIUtils.formatTargetTemperature(targetTemp, getSharedData().getPreferences().getUnitType(), true, ctx);
                    holder.textTargetTemp.setText(targetTemperatureFormatted);

                    holder.textTargetTemp.setTextColor(ContextCompat.getColor(ctx, anyRecentDeviceLimitingPower ? R.color.buttonRedColor : R.color.main1));
                }

                if (holder.imageSavingEnergy != null) {
                    holder.imageSavingEnergy.setVisibility(isSavingEnergy ? View.VISIBLE : View.GONE);
                }

                if (holder.textZoneStatus != null) {
                    String statusString = "";
                    // Status priority: external management, then away (with an end time when
                    // formatting gives one, else until stopped), then manual control, then the
                    // schedule label.
                    if (managedExternally) {
                        statusString =  ctx.getString(R.string.zone_status_controlled_by_homey);
                    } else if (isAway) {
                        // getFormattedStatusUntilTime gives null when shared data is gone, and
                        // that case also uses the until-stopped text.
                        String formattedStatusUntilTime = getFormattedStatusUntilTime(awayTill);
                        if (formattedStatusUntilTime != null) {
                            statusString = String.format(ctx.getString(R.string.current_is_away_until), formattedStatusUntilTime);
                        } else {
                            statusString = ctx.getString(R.string.away_mode_until_stopped);
                        }
                    } else if (zoneIsManualControl) {
                        statusString += ctx.getString(R.string.manual_control);
                    } else if (scheduleName != null && scheduleName.length() > 0) statusString = ctx.getString(R.string.schedule) + ":";
                    holder.textZoneStatus.setText(statusString);
                }

                if (holder.buttonSchedule != null) {
                    holder.buttonSchedule.setText(scheduleName);
                    holder.buttonSchedule.setOnClickListener((v) -> {
                        actionToSchedule(zone);
                    });
                    // The schedule button needs the zone to be neither external, away nor manual,
                    // plus a non-empty schedule name.
                    holder.buttonSchedule.setVisibility(!managedExternally && !isAway && !zoneIsManualControl && scheduleName != null && scheduleName.length() > 0 ?
                            View.VISIBLE : View.GONE);
                }

                if (holder.buttonMore != null) {
                    holder.buttonMore.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }
                if (holder.itemView != null) {
                    holder.itemView.setOnClickListener((v) -> {
                        actionToHomeZone(zone);
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return this.items != null ? this.items.size() : 0;
        }

        /**
         * Returns null for any out-of-range position instead of throwing.
         */
        protected ContentWrapper getItemByPosition(int position) {
            if (position >= 0 && position < getItemCount()) {
                return this.items.get(position);
            } else {
                return null;
            }
        }

    }

    private ContentAdapter listAdapter;

    /**
     * Pending delayed apply for each zone id, posted on the UI handler by
     * afterEditedTargetTempImpl. The map is created in onCreateView, so temperature edits need the
     * view to have been created.
     */
    private Map<Long, Runnable> zonesToUpdate;

    /**
     * Toggles away mode for the group through the first zone row; its text is set by
     * refreshUIAway.
     */
    private Button buttonAway;


    /**
     * Common base so the adapter can hold every row kind in one type.
     */
    abstract static class ViewHolderContent extends RecyclerView.ViewHolder {

        public ViewHolderContent(@NonNull View itemView) {
            super(itemView);
        }
    }

    static class ViewHolderAddDevice extends ViewHolderContent {
        Button buttonAdd;

        public ViewHolderAddDevice(@NonNull View itemView) {
            super(itemView);

            buttonAdd = itemView.findViewById(R.id.button_add);
        }
    }

    static class ViewHolderMessage extends ViewHolderContent {
        TextView textMessage;

        public ViewHolderMessage(@NonNull View itemView) {
            super(itemView);

            textMessage = itemView.findViewById(R.id.text_message);
        }
    }

    static class ViewHolderZoneNoDevices extends ViewHolderContent {
        Button buttonAdd;
        TextView textMessage;
        public ViewHolderZoneNoDevices(@NonNull View itemView) {
            super(itemView);

            buttonAdd = itemView.findViewById(R.id.button_add);
            textMessage = itemView.findViewById(R.id.text_message);
        }
    }


    static class ViewHolderZonePlug extends ViewHolderContent {
        TextView textZoneName;
        TextView textZoneText;
        Button buttonSchedule;
        TextView textZoneStatus;
        ImageButton buttonMore;
        Switch plugOnSwitch;

        public ViewHolderZonePlug(@NonNull View itemView) {
            super(itemView);

            textZoneName = itemView.findViewById(R.id.text_zone_name);
            textZoneText = itemView.findViewById(R.id.text_target_temperature);
            textZoneStatus = itemView.findViewById(R.id.text_zone_status);
            buttonSchedule = itemView.findViewById(R.id.button_schedule);
            buttonMore = itemView.findViewById(R.id.button_more);
            plugOnSwitch = itemView.findViewById(R.id.plug_on_switch);
        }
    }

    static class ViewHolderZoneMultiplePlugs extends ViewHolderContent {
        TextView textZoneName;
        TextView textZoneText;
        ImageButton buttonMore;
        TextView textZoneStatus;

        public ViewHolderZoneMultiplePlugs(@NonNull View itemView) {
            super(itemView);

            textZoneName = itemView.findViewById(R.id.text_zone_name);
            textZoneText = itemView.findViewById(R.id.text_target_temperature);
            textZoneStatus = itemView.findViewById(R.id.text_zone_status);
            buttonMore = itemView.findViewById(R.id.button_more);
        }
    }

    static class ViewHolderZoneMultipleBleEco extends ViewHolderContent {
        TextView textZoneName;
        TextView textTargetTemp;
        ImageView imageRssi0;
        ImageView imageRssi1;
        ImageView imageRssi2;
        ImageView imageRssi3;
        ImageView imageRssi4;
        TextView textZoneStatus;
        Button buttonSchedule;
        ImageButton buttonMore;

        public ViewHolderZoneMultipleBleEco(@NonNull View itemView) {
            super(itemView);

            textZoneName = itemView.findViewById(R.id.text_zone_name);
            textTargetTemp = itemView.findViewById(R.id.text_target_temperature);
            imageRssi0 = itemView.findViewById(R.id.image_rssi_0);
            imageRssi1 = itemView.findViewById(R.id.image_rssi_1);
            imageRssi2 = itemView.findViewById(R.id.image_rssi_2);
            imageRssi3 = itemView.findViewById(R.id.image_rssi_3);
            imageRssi4 = itemView.findViewById(R.id.image_rssi_4);
            textZoneStatus = itemView.findViewById(R.id.text_zone_status);
            buttonSchedule = itemView.findViewById(R.id.button_schedule);
            buttonMore = itemView.findViewById(R.id.button_more);
        }
    }

    /**
     * Besides the views, holds the two repeat listeners, which outlive a single bind and are
     * reused when the holder is recycled.
     */
    static class ViewHolderZoneDefault extends ViewHolderContent {
        View viewTempIndicator;
        ImageView imageSavingEnergy;
        TextView textZoneName;
        ImageButton buttonDecrease;
        ImageButton buttonIncrease;
        TextView textTargetTemp;

        TextView textZoneStatus;
        Button buttonSchedule;
        ImageButton buttonMore;

        TouchRepeaterListener repeaterListenerDecrease;
        TouchRepeaterListener repeaterListenerIncrease;

        public ViewHolderZoneDefault(@NonNull View itemView) {
            super(itemView);

            viewTempIndicator = itemView.findViewById(R.id.view_temp_indicator);

            textZoneName = itemView.findViewById(R.id.text_zone_name);
            buttonDecrease = itemView.findViewById(R.id.button_decrease);
            buttonIncrease = itemView.findViewById(R.id.button_increase);
            textTargetTemp = itemView.findViewById(R.id.text_target_temperature);

            imageSavingEnergy = itemView.findViewById(R.id.image_saving_energy);

            textZoneStatus = itemView.findViewById(R.id.text_zone_status);
            buttonSchedule = itemView.findViewById(R.id.button_schedule);
            buttonMore = itemView.findViewById(R.id.button_more);
        }
    }

    static class ViewHolderZoneBleEco extends ViewHolderContent {
        View viewTempIndicator;
        TextView textZoneName;
        ImageView imageRssi0;
        ImageView imageRssi1;
        ImageView imageRssi2;
        ImageView imageRssi3;
        ImageView imageRssi4;
        TextView textTargetTemp;
        TextView textZoneStatus;
        Button buttonSchedule;
        ImageButton buttonMore;

        public ViewHolderZoneBleEco(@NonNull View itemView) {
            super(itemView);

            viewTempIndicator = itemView.findViewById(R.id.view_temp_indicator);
            textZoneName = itemView.findViewById(R.id.text_zone_name);
            imageRssi0 = itemView.findViewById(R.id.image_rssi_0);
            imageRssi1 = itemView.findViewById(R.id.image_rssi_1);
            imageRssi2 = itemView.findViewById(R.id.image_rssi_2);
            imageRssi3 = itemView.findViewById(R.id.image_rssi_3);
            imageRssi4 = itemView.findViewById(R.id.image_rssi_4);
            textTargetTemp = itemView.findViewById(R.id.text_target_temperature);
            textZoneStatus = itemView.findViewById(R.id.text_zone_status);
            buttonSchedule = itemView.findViewById(R.id.button_schedule);
            buttonMore = itemView.findViewById(R.id.button_more);
        }
    }

    /**
     * Stores the index and delegate and then applies the data; the three-argument form leaves both
     * unchanged.
     */
    public void setState(int fragIndex, IDelegate delegate, UserGroupWrapper group, List<DeviceWrapper> allDevices, List<ZoneWrapper> allZones) {
        this.fragIndex = fragIndex;
        this.delegate = delegate;

        setState(group, allDevices, allZones);
    }

    /**
     * Rebuilds the rows before refreshUI so the adapter's notify sees the new list. Before
     * onCreateView, listAdapter is null and only contentItems is filled; onCreateView then hands
     * that list to the new adapter.
     */
    public void setState(UserGroupWrapper group, List<DeviceWrapper> allDevices, List<ZoneWrapper> allZones) {
        this.group = group;

        this.allDevices = allDevices;
        this.allZones = allZones;

        collectContentItems();

        refreshUI(true);
    }

    /**
     * Full rebind so signal bars, range colors and BLE targets follow the latest scan.
     */
    @Override
    public void afterPeriodicBleScan() {
        super.afterPeriodicBleScan();

        refreshUI(true);
    }

    @Override
    public void afterReadWifiDeviceStatus(Long deviceId) {
        super.afterReadWifiDeviceStatus(deviceId);
        refreshUI(true);
    }

    /**
     * Rebinds only when the controlled device belongs to this tab's group; ids not in the device
     * list are ignored.
     */
    @Override
    public void afterBleControl(Long deviceId) {
        super.afterBleControl(deviceId);
        DeviceWrapper device = EntityWrapperUtils.getById(getAllDevices(), deviceId);
        if (device != null && getGroup().getEntityId().equals(device.getEntity().getGroupId())) {
            refreshUI(true);
        }
    }

    public UserGroupWrapper getGroup() {
        return group;
    }

    public int getFragIndex() { return this.fragIndex; }

    /**
     * Opens the schedule screen once both the zone and the schedule are known. Choosing manual
     * control or another schedule there routes back into actionSetManualControl or
     * actionSetSchedule; turning manual control off there does nothing here, and schedule updates
     * and deletions are ignored.
     */
    public void parentGotZoneSchedule(ZoneWrapper finalZone, ScheduleWrapper scheduleData) {
        if (finalZone != null && scheduleData != null) {
            FragSchedule fragSchedule = new FragSchedule();
            fragSchedule.setState(scheduleData, finalZone, null, false, getContext(), new FragSchedule.IDelegate() {

                @Override
                public void setManualControl(boolean manualControl) {
                    if (manualControl) {
                        actionSetManualControl(finalZone);
                    }
                }

                @Override
                public void setActiveSchedule(ScheduleWrapper schedule) {
                    actionSetSchedule(finalZone, schedule);
                }

                @Override
                public void afterScheduleUpdated(ScheduleWrapper schedule) {
                    //nothing
                }

                @Override
                public void afterScheduleDeleted(ScheduleWrapper schedule) {
                    //nothing
                }
            });
            getSharedData().getDoForward().run(fragSchedule, false);
        }

    }

    /**
     * Without shared data an empty layout is returned and no fields are set, so later refreshes
     * skip every view through their null checks.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_homes_tab, container, false);

        zonesToUpdate = new HashMap<>();

        textWelcome = v.findViewById(R.id.text_welcome);

        recyclerView = v.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            // The list does not scroll on its own, so scrolling is left to the enclosing layout.
            recyclerView.setNestedScrollingEnabled(false);

            Context ctx = container.getContext();

            LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
            recyclerView.setLayoutManager(layoutManager);

            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            // Change animations are off so notifyItemChanged redraws a card in place without a
            // cross-fade.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }

            int normalColor = ContextCompat.getColor(ctx, R.color.main1);
            int notInRangeColor = ContextCompat.getColor(ctx, R.color.deemphasis);
            listAdapter = new ContentAdapter(null, recyclerView, normalColor, notInRangeColor);
            // Without a group the user counts as a non-owner, so no add button is offered.
            boolean isOwner = group != null ? group.getEntity().isUserIsOwner() : false;
            listAdapter.setData(this.contentItems, isOwner);
            recyclerView.setAdapter(listAdapter);
        }

        buttonAway = v.findViewById(R.id.button_away);
        if (buttonAway != null) {
            buttonAway.setOnClickListener(view -> {
                actionToggleAway();
            });
        }

        // Passes false because the adapter already got its data above; this only fills the welcome
        // text and the away button.
        refreshUI(false);

        return v;
    }

    /**
     * Clearing the view references makes later callbacks such as afterPeriodicBleScan skip the UI
     * through their null checks until a new view is created.
     */
    @Override
    public void onDestroyView() {
        this.textWelcome = null;
        this.recyclerView = null;
        this.listAdapter = null;
        this.buttonAway = null;

        super.onDestroyView();
    }

    /**
     * Filters devices and zones to this group and then builds the rows: one NO_GROUP_DEVICES row
     * when the group has no devices or no group is set, otherwise one row per group zone followed
     * by an ADD_DEVICE row for owners. Example: an owner with three zones and some devices gets
     * four rows.
     */
    private void collectContentItems() {
        int allDevicesCount = this.allDevices != null ? this.allDevices.size() : 0;
        int allZonesCount = this.allZones != null ? this.allZones.size() : 0;

        List<DeviceWrapper> groupDevices = null;
        List<ZoneWrapper> groupZones = null;
        boolean isOwner = false;
        if (this.group != null) {
            // Lists are allocated only when there is something to filter, so null here means
            // empty.
            groupDevices = allDevicesCount > 0 ? new ArrayList<>(allDevicesCount) : null;
            if (groupDevices != null) EntityWrapperUtils.filterByGroupId(this.allDevices, this.group.getEntityId(), groupDevices);

            groupZones = allZonesCount > 0 ? new ArrayList<>(allZonesCount) : null;
            if (groupZones != null) EntityWrapperUtils.filterByGroupId(this.allZones, this.group.getEntityId(), groupZones);

            isOwner = group.getEntity().isUserIsOwner();
        }

        // The list is cleared rather than replaced because the adapter already holds it.
        if (this.contentItems != null) {
            this.contentItems.clear();
        } else {
            this.contentItems = new ArrayList<>(allZonesCount + 1);
        }

        boolean hasNoGroupDevices = (groupDevices == null || groupDevices.size() == 0);

        if (hasNoGroupDevices) {
            this.contentItems.add(new ContentWrapper( ViewType.NO_GROUP_DEVICES, null, null, null));
        } else {
            if (groupZones != null) {
                for (ZoneWrapper zone : groupZones) {
                    ViewType viewType = getZoneViewType(zone, groupDevices);

                    // The row's type uses the device-presence count without the flag, while the
                    // stored zoneDevices list is fetched with the true flag.
                    this.contentItems.add(new ContentWrapper( viewType, zone,
                            EntityWrapperUtils.getZoneExclusiveDevice(zone, groupDevices),
                            EntityWrapperUtils.getZoneDevices(zone, groupDevices, true)));
                }
            }
            if (isOwner) {
                this.contentItems.add(new ContentWrapper( ViewType.ADD_DEVICE, null, null, null));
            }
        }
    }

    /**
     * Treats the first zone row as the group's away state. The button stays INVISIBLE, keeping its
     * space, when no zone row exists. Text priority: away active, then a future start time with
     * its formatted date, then the plain vacation label; a start time already in the past is
     * ignored.
     */
    private void refreshUIAway() {
        if (buttonAway != null) {

            ZoneWrapper zone = getSomeVisibleZone();

            boolean isAway = false;
            Timestamp awayFrom = null;

            if (zone != null) {
                ZoneEditData editingData = zone.getLocalData().getMonitoringEditData();
                if (editingData.getAwayData() != null) {
                    isAway = editingData.getAwayData().isAway();
                    awayFrom = editingData.getAwayData().getAwayFrom();
                } else {
                    isAway = zone.getEntity().isAway();
                    awayFrom = zone.getEntity().getAwayFrom();
                }
            }

            buttonAway.setVisibility(zone != null ? View.VISIBLE : View.INVISIBLE);

            String buttonAwayText = null;
            if (isAway) {
                buttonAwayText = getString(R.string.deactivate_away_mode);
            } else if (awayFrom != null && awayFrom.after(new Timestamp(System.currentTimeMillis()))) {
                SimpleDateFormat sdf = getSharedData().getPreferences().getDateTimeFormat();
                buttonAwayText = getString(R.string.away_mode_timed) + " " + sdf.format(awayFrom.getTime());
            } else {
                buttonAwayText = getString(R.string.vacation_mode);
            }
            buttonAway.setText(buttonAwayText);
        }
    }

    /**
     * The welcome text gets ", first last" appended only when both names are non-empty, so a
     * partial name shows the plain greeting.
     */
    private void refreshUI(boolean refreshAdapter) {
        if (textWelcome != null) {
            Context ctx = textWelcome.getContext();

            CloudUserLoginData loginData = getSharedData() != null ? getSharedData().getLoginData() : null;

            String textWelcomeStr = (ctx != null ? ctx.getString(R.string.homes_welcome) : "") +
                    ((loginData != null && loginData.getFirstName() != null && loginData.getFirstName().length() > 0 &&
                            loginData.getLastName() != null && loginData.getLastName().length() > 0) ?
                            ", " + loginData.getFirstName() + " " + loginData.getLastName() : "");
            textWelcome.setText(textWelcomeStr);
            textWelcome.setVisibility((textWelcomeStr != null && textWelcomeStr.length() > 0) ? View.VISIBLE : View.GONE);
        }

        refreshUIAway();

        // refreshAdapter false skips the list so only the header and away button change.
        if (refreshAdapter && listAdapter != null) {
            boolean isOwner = group != null ? group.getEntity().isUserIsOwner() : false;
            listAdapter.setData(this.contentItems, isOwner);
        }
    }

    /**
     * Rebinds just this zone's row, along with the away button, when the row exists; otherwise
     * falls back to a full refresh, as happens for a zone of another group or after the view is
     * destroyed.
     */
    public void refreshUI(ZoneWrapper zone) {

        int index = getItemIndexForZone(zone);
        if (listAdapter != null && index != -1) {
            refreshUIAway();
            listAdapter.notifyItemChanged(index);
        } else {
            refreshUI(true);
        }
    }

    /**
     * Unlike refreshUI(ZoneWrapper), it does nothing when the row is not found and leaves the away
     * button untouched.
     */
    protected void refreshZoneUI(ZoneWrapper zone) {

        int index = getItemIndexForZone(zone);
        if (listAdapter != null && index != -1) {
            listAdapter.notifyItemChanged(index);
        }
    }


    /**
     * First zone of the group in list order, passed as the starting zone when adding a device.
     */
    private ZoneWrapper getSomeZone() {
        List<ZoneWrapper> groupZones = getGroupZones();
        return groupZones != null && groupZones.size() > 0 ? groupZones.get(0) : null;
    }

    /**
     * Scans rows in order; NO_GROUP_DEVICES and ADD_DEVICE rows carry no zone, so null means the
     * list has no zone rows.
     */
    private ZoneWrapper getSomeVisibleZone() {
        ZoneWrapper zone = null;
        if ((this.contentItems != null ? this.contentItems.size() : 0) > 0) {
            for (ContentWrapper item : this.contentItems) {
                if (item.zone != null) {
                    zone = item.zone;
                    break;
                }
            }
        }
        return zone;
    }

    /**
     * Linear search by zone id; -1 when no row matches.
     */
    private int getItemIndexForZone(long zoneId) {
        int count = (this.contentItems != null ? this.contentItems.size() : 0);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                ContentWrapper item = this.contentItems.get(i);
                if (item.zone != null && item.zone.isEqualId(zoneId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getItemIndexForZone(ZoneWrapper zone) {
        return zone != null ? getItemIndexForZone(zone.getEntityId()) : -1;
    }

    /**
     * Null when shared data is gone; the card then falls back to the until-stopped text.
     */
    protected String getFormattedStatusUntilTime(Timestamp awayTill) {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        return sharedData != null ? ProjectUIUtils.formatStatusUntil(
                awayTill, sharedData.getPreferences().getTimeZone(),
                sharedData.getPreferences().getTimeFormat(), sharedData.getPreferences().getDateTimeFormat(), getContext()) : null;
    }

    /**
     * Base value for a 100 step in hundredths of a degree: the pending local target, else the
     * entity target, else 2000. Example: entity target 2150 with no edit gives 2150, so a decrease
     * passes 2050 on. The away temperature is not considered here.
     */
    protected int getTargetTempForModification(ZoneWrapper zone) {
        int temp = 2000;

        ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

        if (zoneEditData.getTargetTemp() != null) {
            temp = zoneEditData.getTargetTemp();
        } else if (zone.getEntity().getTargetTemperature() != null) {
            temp = zone.getEntity().getTargetTemperature();
        }

        return temp;
    }


    /**
     * Weakest signal among the zone's BLE-control devices, in bars. Scan results are fetched once
     * and matched to each device by its control database id.
     */
    protected int getWorstBleOnlySignalStrength(List<DeviceWrapper> zoneDevices) {
        int barAmount = 0;

        FragBaseCommon.FragmentSharedData sharedData = getSharedData();

        if (sharedData != null) {
            if (zoneDevices != null && zoneDevices.size() != 0) {
                // Starts at the top level and only goes down, so a zone with no BLE-control
                // devices keeps 4, while an empty list or missing shared data gives 0.
                barAmount = 4;

                List<AdaxDevice> bleDevices = sharedData.getBleClientManager().getDevices(60000L, null, true);
                for (DeviceWrapper device : zoneDevices) {
                    if (AdaxDeviceUtils.isFirmwareWithBleControl(DeviceType.getType(device.getEntity().getType()))) {
                        AdaxDevice bleDevice = null;

                        if (bleDevices != null) {
                            for (AdaxDevice candidate : bleDevices) {
                                if (device.getEntityId().equals(candidate.getControlDBId())) {
                                    bleDevice = candidate;
                                    break;
                                }
                            }
                        }

                        // Example: levels 3 and 1 become 4 and 2 bars, so the row shows 2; any
                        // device not found in the scan gives 0.
                        int deviceBarAmount = bleDevice != null ? (device != null ? AdaxBleClientManager.getBleSignalStrength4(bleDevice.getRssi()) + 1 : 0) : 0;

                        if (deviceBarAmount < barAmount) {
                            barAmount = deviceBarAmount;
                        }
                    }
                }
            }
        }

        return barAmount;
    }


    /**
     * Seeds the local away edit from the entity on first use and returns the object held in the
     * zone's edit data, so callers change that shared state directly.
     */
    private ZoneAwayEditData ensureEditingAwayData(ZoneWrapper zone) {
        ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

        if (zoneEditData.getAwayData() == null) {
            ZoneAwayEditData awayData = new ZoneAwayEditData();
            awayData.setAway(zone.getEntity().isAway());
            awayData.setAwayFrom(zone.getEntity().getAwayFrom());
            awayData.setAwayTill(zone.getEntity().getAwayTill());
            awayData.setAwayTemp(zone.getEntity().getAwayTemperature());
            zoneEditData.setAwayData(awayData);
        }

        return zoneEditData.getAwayData();
    }

    /**
     * Away off with no period; the away temperature is kept from the entity so it is not lost when
     * sent.
     */
    private ZoneAwayEditData getAwayDataOff(ZoneWrapper zone) {
        ZoneAwayEditData awayData = new ZoneAwayEditData();
        awayData.setAway(false);
        awayData.setAwayFrom(null);
        awayData.setAwayTill(null);
        awayData.setAwayTemp(zone.getEntity().getAwayTemperature());
        return awayData;
    }

    /**
     * Runs from the delayed runnable. Sends only when a local target exists and differs from the
     * entity target, so stepping back to the stored value sends nothing; both edit timestamps are
     * reset to the send time.
     */
    protected void applyEditingTemp(ZoneWrapper zone) {
        ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

        if (delegate != null && zoneEditData.getTargetTemp() != null) {
            long lastEditTimeMs = System.currentTimeMillis();
            if (!zoneEditData.getTargetTemp().equals(zone.getEntity().getTargetTemperature())) {
                zoneEditData.setLastTempEditTimeMs(lastEditTimeMs);
                zoneEditData.setLastEditTimeMs(lastEditTimeMs);
                delegate.setTargetTemp(group, zone, zoneEditData.getTargetTemp(), lastEditTimeMs);
            }
        }
    }

    /**
     * Clamps the new value, writes it as the local target and clears the local away edit so the
     * card shows the change at once. Each edit cancels the zone's pending runnable and posts a new
     * one 2000 ms later, so only the last of a quick series reaches applyEditingTemp. Example:
     * three taps 500 ms apart send once, two seconds after the third.
     */
    protected void afterEditedTargetTempImpl(ZoneWrapper zone, int targetTempHundredths, boolean up) {

        // The direction lets the clamp handle a step that goes past the range.
        int newTempHundredths = ProjectUIUtils.clampTemperatureRange(targetTempHundredths, up);

        ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

        // The null check comes first because comparing the Integer to an int unboxes it; when
        // clamping leaves the value unchanged, nothing is posted.
        if (zoneEditData.getTargetTemp() == null || zoneEditData.getTargetTemp() != newTempHundredths) {

            long lastEditTimeMs = System.currentTimeMillis();

            zoneEditData.setTargetTemp(newTempHundredths);
            zoneEditData.setLastTempEditTimeMs(lastEditTimeMs);
            zoneEditData.setLastEditTimeMs(lastEditTimeMs);

            // Dropping the away edit makes the card read away state from the entity again.
            zoneEditData.setAwayData(null);
            refreshZoneUI(zone);

            Runnable delayedApplyRunnable = zonesToUpdate.get(zone.getId());
            Handler uiHandler = getSharedData().getUiHandler();
            if (delayedApplyRunnable != null) {
                uiHandler.removeCallbacks(delayedApplyRunnable);
                zonesToUpdate.remove(zone.getId());
            }
            // The runnable removes its own entry after applying, so the next edit does not try to
            // cancel an already finished task.
            zonesToUpdate.put(zone.getId(), () -> {
                applyEditingTemp(zone);
                zonesToUpdate.remove(zone.getId());
            });
            uiHandler.postDelayed(zonesToUpdate.get(zone.getId()), 2000);
        }
    }

    /**
     * Asks before changing a target during away mode or while the zone follows its schedule. The
     * pressed button stays disabled while the dialog is open and is re-enabled on either answer;
     * only the first callback applies the edit.
     */
    protected void confirmTemperatureOverride(ZoneWrapper zone, int targetTempHundredths, boolean up, boolean isAway, FragBaseCommon fragment, View button) {
        Context ctx = fragment != null ? fragment.getContext() : null;
        // Returns without a dialog when the fragment has no context, as after it is detached.
        if (zone == null || zone.getEntity() == null || ctx == null) {
            Log.e(LOG_TAG, "confirmTemperatureOverride: unexpected state");
            return;
        }

        if (button != null) {
            button.setEnabled(false);
        }

        String title = ctx.getString(isAway ? R.string.override_away_prompt_title : R.string.override_schedule_prompt_title);
        String message = ctx.getString(isAway ? R.string.override_away_prompt_message : R.string.override_schedule_prompt_message);
        fragment.showConfirmationDialog(title, message, false, () -> {
            afterEditedTargetTempImpl(zone, targetTempHundredths, up);
            if (button != null) {
                button.setEnabled(true);
            }

        }, () -> {
            if (button != null) {
                button.setEnabled(true);
            }
        });
    }

    /**
     * on is the requested state. A plug under manual control is switched directly.
     * Otherwise the delegate asks before overriding the plug's schedule.
     */
    private void afterPlugToggled(DeviceWrapper device, boolean on, ZoneWrapper zone) {
        // Only plug rows call this; any other device is logged and ignored.
        if (!device.isSomePlug()) {
            Log.e(LOG_TAG, "afterPlugToggled: unexpected state");
            return;
        }

        if (device.getEntity().isPlugManualControl()) {
            delegate.setPlugState(device, on, zone);
        } else {
            delegate.confirmPlugToggleOverride(device, on, zone);
        }
    }

    /**
     * Recomputes the target the card shows and decides whether the step needs confirmation.
     * Example: schedule target 2100, not manual, no local edit, so the shown value is 2100 and the
     * first tap asks. After confirming, the local target is 2200 or 2000, no longer equal to 2100,
     * so later taps apply directly until the local edit is cleared.
     */
    private void afterEditedTargetTemp(ZoneWrapper zone, int tempHundredths, boolean up, FragBaseCommon fragment, View button) {
        ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

        Zone zoneEntity = zone.getEntity();
        Integer zoneAwayTemperature = null;
        boolean isAway = false;
        if (zoneEditData.getAwayData() != null) {
            isAway = zoneEditData.getAwayData().isAway();
            zoneAwayTemperature = zoneEditData.getAwayData().getAwayTemp();
        } else {
            isAway = zoneEntity.isAway();
            zoneAwayTemperature = zoneEntity.getAwayTemperature();
        }

        boolean zoneIsManualControl = zoneEditData.getScheduleName() != null ? zoneEditData.isManualSchedule() : zoneEntity.isManualSchedule();

        Integer targetTemp = null;
        if (!isAway || zoneAwayTemperature == null) {
            targetTemp = zoneEditData.getTargetTemp() != null ? zoneEditData.getTargetTemp() : zoneEntity.getTargetTemperature();
        } else {
            targetTemp = zoneAwayTemperature;
        }

        // A null target or null schedule target never counts as matching the schedule.
        boolean isSameAsInSchedule = targetTemp != null && targetTemp.equals(zoneEntity.getScheduleTargetTemperature());

        // Confirmation is needed when away, or when the zone currently follows its schedule
        boolean confirmNeeded = isAway || (!zoneIsManualControl && isSameAsInSchedule);

        if (!confirmNeeded) {
            afterEditedTargetTempImpl(zone, tempHundredths, up);
        } else {
            confirmTemperatureOverride(zone, tempHundredths, up, isAway, fragment, button);
        }
    }

    /**
     * A non-null away edit that differs from the current one replaces it, clears the local
     * schedule and target edits and is sent to the delegate; equal data sends nothing. Null only
     * drops the local away edit so the entity's state shows again. The whole list is rebound
     * either way, which also updates the away button.
     */
    protected void afterEditedAwayData(ZoneWrapper zone, ZoneAwayEditData awayData) {
        ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();
        if (awayData != null) {
            // ensureEditingAwayData may seed the local edit from the entity before the comparison,
            // so a local away edit exists afterwards even when nothing changed.
            ZoneAwayEditData awayDataEnsured = ensureEditingAwayData(zone);
            if (!awayData.equals(awayDataEnsured)) {
                long lastEditTimeMs = System.currentTimeMillis();

                zoneEditData.setAwayData(awayData);
                zoneEditData.setSchedule(null, null, false, false);
                zoneEditData.setTargetTemp(null);
                // Zeroing the temperature edit time goes with clearing the local target.
                zoneEditData.setLastTempEditTimeMs(0L);
                zoneEditData.setLastEditTimeMs(lastEditTimeMs);

                if (delegate != null) {
                    delegate.setAway(group, zone, awayData, lastEditTimeMs);
                }
            }
        } else {
            zoneEditData.setAwayData(null);
        }
        refreshUI(true);
    }

    /**
     * Opens the away editor on the shared local away edit; its result comes back through
     * afterEditedAwayData.
     */
    private void actionToSetAway(ZoneWrapper zone) {
        FragSetAway fragSetAway = new FragSetAway();
        fragSetAway.setState(zone, ensureEditingAwayData(zone), (z, awayData) -> {
            afterEditedAwayData(z, awayData);
        });
        getSharedData().getDoForward().run(fragSetAway, false);
    }


    /**
     * Uses the first zone row, as refreshUIAway does. If that zone is away it is turned off at
     * once; otherwise the editor opens instead of starting away mode directly.
     */
    protected void actionToggleAway() {
        ZoneWrapper zone = getSomeVisibleZone();

        if (zone != null) {
            boolean isAway = false;

            ZoneEditData editingData = zone.getLocalData().getMonitoringEditData();
            if (editingData.getAwayData() != null) {
                isAway = editingData.getAwayData().isAway();
            } else {
                isAway = zone.getEntity().isAway();
            }

            if (isAway) {
                afterEditedAwayData(zone, getAwayDataOff(zone));
            } else {
                actionToSetAway(zone);
            }
        }
    }

    /**
     * One step down by 100 hundredths; the up flag is false so clamping knows the direction.
     */
    protected void actionDecreaseTargetTemp(ZoneWrapper zone, FragBaseCommon fragment, View button) {
        int temp = getTargetTempForModification(zone);
        afterEditedTargetTemp(zone, temp - 100, false, fragment, button);
    }

    /**
     * One step up by 100 hundredths.
     */
    protected void actionIncreaseTargetTemp(ZoneWrapper zone, FragBaseCommon fragment, View button) {
        int temp = getTargetTempForModification(zone);
        afterEditedTargetTemp(zone, temp + 100, true, fragment, button);
    }

    // Initializes the schedule editing state from the zone entity if it is not set yet
    private void ensureScheduleEditingState(ZoneWrapper zone) {
        // Skipped when a local schedule name is already set, so a pending edit is kept. The
        // single-plug flag is computed against the full device list.
        if (zone != null) {
            ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();
            if (zoneEditData.getScheduleName() == null) {
                Long scheduleId = zone.getTrueCurrentScheduleEntityId();
                boolean singlePlugOnlyScheduleEdit = getZoneViewType(zone, getAllDevices()) == ViewType.ZONE_SINGLE_PLUG_ONLY;
                zoneEditData.setSchedule(scheduleId, zone.getEntity().getScheduleName(), zone.getEntity().isManualSchedule(),
                        singlePlugOnlyScheduleEdit);
            }
        }
    }


    /**
     * Writes the chosen schedule locally and sends it only when its manual flag or id differs from
     * the current edit state; a change also clears the local away and target edits. A null
     * schedule resets the local schedule edit without sending anything. Only this zone's row is
     * rebound.
     */
    protected void actionSetSchedule(ZoneWrapper zone, ScheduleWrapper schedule) {
        ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

        if (schedule != null) {
            // Seeding first makes the comparison run against the entity's schedule when no local
            // edit exists yet.
            ensureScheduleEditingState(zone);
            if (schedule.getEntity().isManual() != zoneEditData.isManualSchedule() ||
                    !schedule.isEqualId(zoneEditData.getScheduleEntityId())) {
                long lastEditTimeMs = System.currentTimeMillis();

                String scheduleName = schedule.getEntity().getName();
                boolean scheduleIsManual = schedule.getEntity().isManual();
                boolean singlePlugOnlyScheduleEdit = getZoneViewType(zone, getAllDevices()) == ViewType.ZONE_SINGLE_PLUG_ONLY;
                zoneEditData.setSchedule(schedule.getEntityId(), scheduleName, scheduleIsManual, singlePlugOnlyScheduleEdit);
                zoneEditData.setAwayData(null);
                zoneEditData.setTargetTemp(null);
                zoneEditData.setLastTempEditTimeMs(0L);
                zoneEditData.setLastEditTimeMs(lastEditTimeMs);

                if (delegate != null) {
                    delegate.setSchedule(zone, schedule, lastEditTimeMs);
                }
            }
        } else {
            zoneEditData.setSchedule(null, null, false, false);
        }

        refreshZoneUI(zone);
    }

    /**
     * Switches to manual control when the zone is not manual yet or when it is away, so it also
     * leaves away mode. The manual schedule has no id and takes its name from the app's default
     * manual schedule string.
     */
    protected void actionSetManualControl(ZoneWrapper zone) {
        ZoneEditData zoneEditData = zone.getLocalData().getMonitoringEditData();

        // The initial value is replaced in both branches below.
        boolean zoneIsAway = true;
        if (zoneEditData.getAwayData() != null) {
            zoneIsAway = zoneEditData.getAwayData().isAway();
        } else {
            zoneIsAway = zone.getEntity().isAway();
        }


        ensureScheduleEditingState(zone);
        if (!zoneEditData.isManualSchedule() || zoneIsAway) {
            long lastEditTimeMs = System.currentTimeMillis();

            boolean singlePlugOnlyScheduleEdit = getZoneViewType(zone, getAllDevices()) == ViewType.ZONE_SINGLE_PLUG_ONLY;
            zoneEditData.setSchedule(null, getSharedData().getApplicationContext().getString(R.string.defaultSchedule_Manual_name),
                    true, singlePlugOnlyScheduleEdit);
            zoneEditData.setAwayData(null);
            zoneEditData.setLastEditTimeMs(lastEditTimeMs);

            if (delegate != null) {
                boolean manualControl = true;
                delegate.setManualControl(zone, manualControl, lastEditTimeMs);
            }
        }

        refreshZoneUI(zone);
    }

    /**
     * Passes visibility of the zone detail screen on to the delegate, if one is set.
     */
    protected void becameVisible(FragHomeZone fragHomeZone) {
        if (delegate != null) {
            delegate.becameVisible(fragHomeZone);
        }
    }

    /**
     * Passes a data freshness check from a child screen on to the delegate.
     */
    protected void childCheckForOutdatedData(boolean force, boolean reconnected) {
        if (delegate != null) {
            delegate.childCheckForOutdatedData(force, reconnected);
        }
    }

    /**
     * Returns a new list on each call, empty when no zones exist; when zones exist it reads the
     * group's id, so group must be set.
     */
    private List<ZoneWrapper> getGroupZones() {
        int allZonesCount = this.allZones != null ? this.allZones.size() : 0;
        List<ZoneWrapper> groupZones = new ArrayList<>(allZonesCount);
        if (allZonesCount > 0) EntityWrapperUtils.filterByGroupId(this.allZones, this.group.getEntityId(), groupZones);
        return groupZones;
    }

    protected List<DeviceWrapper> getAllDevices() {
        return this.allDevices;
    }

    /**
     * The zone detail screen gets callbacks that route back into this tab, so temperature steps,
     * schedule changes and confirmations made there go through the same local edit, delay and
     * delegate path as the list cards.
     */
    protected void actionToHomeZone(ZoneWrapper zone) {
        FragHomeZone fragHomeZone = new FragHomeZone();
        fragHomeZone.setState(zone, new FragHomeZone.IDelegate() {
            @Override
            public void actionDecreaseTargetTemp(ZoneWrapper zone, FragHomeZone fragment, View button) {
                FragHomesTab.this.actionDecreaseTargetTemp(zone, fragment, button);
            }

            @Override
            public void actionIncreaseTargetTemp(ZoneWrapper zone, FragHomeZone fragment, View button) {
                FragHomesTab.this.actionIncreaseTargetTemp(zone, fragment, button);
            }

            @Override
            public void actionSetSchedule(ZoneWrapper zone, ScheduleWrapper schedule) {
                FragHomesTab.this.actionSetSchedule(zone, schedule);
            }

            @Override
            public void actionSetManualControl(ZoneWrapper zone) {
                FragHomesTab.this.actionSetManualControl(zone);
            }

            @Override
            public void becameVisible(FragHomeZone fragHomeZone) {
                FragHomesTab.this.becameVisible(fragHomeZone);
            }

            @Override
            public void childCheckForOutdatedData(boolean force, boolean reconnected) {
                FragHomesTab.this.childCheckForOutdatedData(force, reconnected);
            }

            @Override
            public UserGroupWrapper getGroup() {
                return FragHomesTab.this.getGroup();
            }

            @Override
            public List<ZoneWrapper> getGroupZones() {
                return FragHomesTab.this.getGroupZones();
            }

            @Override
            public List<DeviceWrapper> getAllDevices() {
                return FragHomesTab.this.getAllDevices();
            }
        });
        getSharedData().getDoForward().run(fragHomeZone, false);
    }

    /**
     * Only owners can start adding a device, matching the owner-only add rows. The group's zones,
     * its first zone and the full device list are handed to the first add screen.
     */
    protected void actionAddDevice() {
        if (this.group != null && this.group.getEntity().isUserIsOwner()) {
            List<ZoneWrapper> groupZones = getGroupZones();
            List<DeviceWrapper> groupDevices = getAllDevices();

            ZoneWrapper someZone = getSomeZone();

            FragDeviceAddStartingInfo fragDeviceAddStartingInfo = new FragDeviceAddStartingInfo();
            fragDeviceAddStartingInfo.setState(this.group, groupZones, someZone, groupDevices);

            getSharedData().getDoForward().run(fragDeviceAddStartingInfo, false);
        }
    }

    private void actionToOverview() {
        getSharedData().getDoToOverview().run();
    }

    /**
     * Ignores calls without a delegate or a zone.
     */
    protected void actionToSchedule(ZoneWrapper zone) {
        if (delegate != null && zone != null) {
            delegate.toZoneSchedule(zone);
        }
    }

    /**
     * Ignores calls without a delegate or a plug.
     */
    protected void actionToPlugSchedule(DeviceWrapper plug) {
        if (delegate != null && plug != null) {
            delegate.toPlugSchedule(plug);
        }
    }


}
