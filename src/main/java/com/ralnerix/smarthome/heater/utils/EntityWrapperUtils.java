package com.ralnerix.smarthome.heater.utils;

import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Entity;
import com.ralnerix.smart.heater.database.data.GroupBaseEntity;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HeaterStateType;
import com.ralnerix.smart.heater.database.data.UserGroup;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smarthome.heater.bleheater.BleEcoSettings;
import com.ralnerix.smarthome.heater.data.DSTInfo;
import com.ralnerix.smarthome.heater.data.DeviceLocalData;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.EntityWrapper;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Static methods relating entity wrappers
 */

public final class EntityWrapperUtils {

    private enum GroupedType {DEVICE, ZONE, SCHEDULE}

    private EntityWrapperUtils() {
        // do not allow instances
    }


    /**
     * Finds an entity wrapper object from list by given id
     * @param wrapperList Entity wrapper list to find in
     * @param id Id to find
     * @return Returns entity wrapper object with equal Id or null, if not found
     * @param <T> Type of entity wrapper
     */
    public static <T extends EntityWrapper> T getById(List<T> wrapperList, Long id) {
        EntityWrapper wrapper;
        // A null list counts as empty, so the result is null. The first wrapper in list order that
        // matches wins, and later duplicates are never seen.
        int i=0,n=wrapperList != null ? wrapperList.size() : 0;
        while (i<n) { // search by id
            wrapper = wrapperList.get(i++);
            // How a null id compares is left to isEqualId.
            if (wrapper.isEqualId(id))
                return (T)wrapper;
        }
        return null;
    }

    /**
     * Find an entity wrapper object from list by given id, and return its index
     * @param wrapperList Entity wrapper list to find in
     * @param id Id to find
     * @return Returns entity wrapper object index, or -1, if not found
     * @param <T> Type of entity wrapper
     */
    public static  <T extends EntityWrapper> int getIndexById(List<T> wrapperList, Long id) {
        // A null list counts as empty and yields -1. The index of the first match is returned.
        int i=0,n=wrapperList != null ? wrapperList.size() : 0;
        while (i<n) { // search by id
            if (wrapperList.get(i).isEqualId(id))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Find an entity wrapper object from list by given id, and return it index
     * @param wrapperList Entity wrapper list to find in
     * @param id Id to find
     * @return Returns entity wrapper object index, or -1, if not found
     * @param <T> Type of entity wrapper
     */
    public static  <T extends EntityWrapper> int getIndexByIdPrim(List<T> wrapperList, long id) {
        int i=0,n=wrapperList != null ? wrapperList.size() : 0;
        while (i<n) { // search by id
            // Same scan as getIndexById, but the id is a primitive, so no null id can be passed.
            // Matching goes through isEqualIdPrim.
            if (wrapperList.get(i).isEqualIdPrim(id))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Unpacks list of entityWrapper to list of entities, reusing target entity list
     * @param wrapperList Entity wrapper list to read from
     * @param targetEntityList Entity wrapper list to write to, reused
     * @return Returns targetEntityList if input lists are not null, otherwise null
     * @param <T> Entity type
     */
    private static <T extends Entity> List<T> unpackWrappers( List<? extends EntityWrapper<T>> wrapperList, List<T> targetEntityList) {
        // If either list is null the result is null, not an empty list. The public callers always
        // pass a fresh list sized to the input.
        if (wrapperList == null || targetEntityList == null)
            return null;
        // The target is cleared first, so any earlier content is lost. The result holds exactly
        // one entity per wrapper, in the same order.
        targetEntityList.clear();
        int i=0,n=wrapperList.size();
        while (i<n)
            targetEntityList.add(wrapperList.get(i++).getEntity());
        return targetEntityList;
    }

    /**
     * Filters entity wrappers by group id
     * @param inputList Entity wrapper list to read from
     * @param groupId Group id match
     * @param outputList Filtered list passed and returned
     * @param <T> Type of entity wrapper
     */
    public static <T extends EntityWrapper> void filterByGroupId(List<T> inputList, Long groupId, List<T> outputList) {
        // With no output list there is nowhere to write, so nothing happens.
        if (outputList == null)
            return;
        // The list is cleared before the empty-input check, so a null or empty input leaves
        // outputList empty rather than holding stale items.
        outputList.clear();
        int i=0,n=inputList != null ? inputList.size() : 0;
        if (n <= 0)
            return;
        // A null groupId means no filter. Every wrapper is copied, including ones whose entity is
        // not group based.
        if (groupId == null) { // no filtering, basic copy
            outputList.addAll(inputList);
            return;
        }
        while (i<n) { // filtering
            EntityWrapper item = inputList.get(i++);
            Entity entity = item.getEntity();
            // When filtering, entities that are not GroupBaseEntity are always dropped. Calling
            // equals on the given id also keeps out entities with a null group id.
            if (entity instanceof GroupBaseEntity && groupId.equals(((GroupBaseEntity)entity).getGroupId()))
                outputList.add((T)item);
        }
    }

    /**
     * Returns the devices from the device list that belong to the specified zone
     * @param zoneWrapper Zone to match
     * @param deviceList Device list
     * @param skipManagedExternally Skip devices which are managed externally
     * @return Zone specific devices
     */
    public static List<DeviceWrapper> getZoneDevices(ZoneWrapper zoneWrapper, List<DeviceWrapper> deviceList, boolean skipManagedExternally) {
        int n=deviceList != null ? deviceList.size() : 0;
        // A null zone, or a null or empty device list, returns null rather than an empty list, so
        // callers must check for null.
        if (zoneWrapper == null || n <= 0)
            return null;
        // The input size is an upper bound, so the list never has to grow.
        List<DeviceWrapper> zoneDeviceList = new java.util.ArrayList<DeviceWrapper>(n); // size limited number of devices
        Long zoneId = zoneWrapper.getEntityId();
        // device loop
        for (DeviceWrapper deviceWrapper : deviceList) {
            Long deviceZoneId = deviceWrapper.getEntity().getZone();
            // A zone with a null id matches devices with no zone, so such a zone collects the
            // unassigned devices.
            if (zoneId != null ? zoneId.equals(deviceZoneId) : deviceZoneId == null) {
                // Devices with a null state are kept even when externally managed ones are
                // skipped. Only a state equal to the ManagedExternally id is left out.
                if (!skipManagedExternally || (deviceWrapper.getEntity().getState() == null || deviceWrapper.getEntity().getState().intValue() != HeaterStateType.ManagedExternally.getId()))
                    zoneDeviceList.add(deviceWrapper);
            }
        }
        return zoneDeviceList;
    }

    /**
     * Computes zone exclusive device (e.g. unit in the zone)
     * @param zoneWrapper Zone wrapper
     * @param deviceList Device list where the target device can be found
     * @return Null, if there are none, or more than 1 device belonging to zone OR a single device in the zone
     */
    public static DeviceWrapper getZoneExclusiveDevice(ZoneWrapper zoneWrapper, List<DeviceWrapper> deviceList) {
        // A null device list gives null. The zone id is read without a check, so zoneWrapper must
        // not be null.
        if (deviceList == null) return null;
        Long zoneId = zoneWrapper.getEntityId();
        int found=0;
        DeviceWrapper device=null;
        for (DeviceWrapper deviceWrapper : deviceList) {
            Long deviceZoneId = deviceWrapper.getEntity().getZone();
            // As in getZoneDevices, a null zone id matches devices without a zone.
            if (zoneId != null ? zoneId.equals(deviceZoneId) : deviceZoneId == null) {
                found++;
                // The scan stops at the second match, because two or more devices mean there is no
                // exclusive one. Zero matches also leave null.
                if (found > 1) return null;
                device = deviceWrapper;
            }
        }
        return device;
    }

    /**
     * Computes zone exclusive device (e.g. unit in the zone) if it has BLE control firmware
     * @param zoneWrapper Zone wrapper
     * @param deviceList Device list where the target device can be found
     * @return Zone exclusive BLE control device or null
     */
    public static DeviceWrapper getZoneExclusiveBLEOnlyDevice(ZoneWrapper zoneWrapper, List<DeviceWrapper> deviceList) {
        DeviceWrapper exclusiveDeviceWrapper = getZoneExclusiveDevice(zoneWrapper, deviceList);
        if (exclusiveDeviceWrapper == null)
            return null;
        DeviceType type = DeviceType.getType(exclusiveDeviceWrapper.getEntity().getType());
        // Only the single device's type decides. A zone whose one device lacks BLE control gives
        // null.
        return AdaxDeviceUtils.isFirmwareWithBleControl(type) ? exclusiveDeviceWrapper : null;
    }

    /**
     * Computes zone exclusive devices (e.g. unit in the zone) if it is some kind of plug
     * @param zoneWrapper Zone wrapper
     * @param deviceList Device list where the target device can be found
     * @return Zone exclusive plug device or null
     */
    public static DeviceWrapper getZoneExclusivePlugDevice(ZoneWrapper zoneWrapper, List<DeviceWrapper> deviceList) {
        DeviceWrapper deviceWrapper = getZoneExclusiveDevice(zoneWrapper, deviceList);
        if (deviceWrapper == null)
            return null;
        // Both conditions must hold: exactly one device in the zone, and that device is a plug.
        return deviceWrapper.isSomePlug() ? deviceWrapper : null;
    }

    /**
     * Check if the given heater is a Wi-Fi one and can report its state via http command
     * @param deviceWrapper Heater to check
     * @return Whether this Wi-Fi unit can report its state with its own http command
     */
    public static boolean isWifiHeaterWithGetStatus(DeviceWrapper deviceWrapper) {
        // The type is resolved only for a non-null wrapper. The null check is repeated below, so a
        // null wrapper yields false.
        DeviceType type = deviceWrapper != null ? DeviceType.getType(deviceWrapper.getEntity().getType()) : null;
        // The device must be a heater that either supports local UDP or runs a firmware version
        // with the status HTTP command. The version comes from getFirmwareVersionString with its
        // default arguments.
        return deviceWrapper != null && deviceWrapper.isSomeHeater() && (AdaxDeviceUtils.isFirmwareWithLocalUdp(type) || AdaxDeviceUtils.isFirmwareWithGetStatusHttpCommand(getFirmwareVersionString(deviceWrapper), type));
    }

    /**
     * Computes zone exclusive device (e.g unit in the zone) if it is some kind of Wi-Fi unit which
     * can report its state
     * @param zoneWrapper Zone wrapper
     * @param deviceList Device list from which to check
     * @return Zone exclusive Wi-Fi unit or null, if not found
     */
    public static DeviceWrapper getZoneExclusiveWifiStatusHeater(ZoneWrapper zoneWrapper, List<DeviceWrapper> deviceList) {
        DeviceWrapper deviceWrapper = getZoneExclusiveDevice(zoneWrapper, deviceList);
        // A null from the exclusive lookup fails the check, so null comes back.
        return isWifiHeaterWithGetStatus(deviceWrapper) ? deviceWrapper : null;
    }

    /**
     * Checks if a zone has only externally managed devices
     * @param zoneWrapper Zone to match
     * @param deviceList Device list
     * @return True, if there are externally managed devices, false. if not, or if there are devices that aren't.
     */
    public static boolean isAllZoneDevicesManagedExternally(ZoneWrapper zoneWrapper, List<DeviceWrapper> deviceList) {
        // Three states: null means no device in the zone was found, and that ends as false at the
        // return.
        Boolean externallyManagedOnly = null;
        if (zoneWrapper != null && deviceList != null) {
            int i = 0, n = deviceList.size();
            if (n > 0) {
                Long zoneId = zoneWrapper.getEntityId();
                // device loop
                while (i < n) {
                    DeviceWrapper deviceWrapper = deviceList.get(i++);
                    Long deviceZoneId = deviceWrapper.getEntity().getZone();
                    if (zoneId != null ? zoneId.equals(deviceZoneId) : deviceZoneId == null) {
                        // A null state counts as not externally managed, so it ends the loop with
                        // false.
                        if ((deviceWrapper.getEntity().getState() != null && deviceWrapper.getEntity().getState().intValue() == HeaterStateType.ManagedExternally.getId())) {
                            // Example: two zone devices, both ManagedExternally, give true. Add a
                            // third with any other state and the result is false.
                            externallyManagedOnly = true;
                        } else {
                            externallyManagedOnly = false;
                            break;
                        }
                    }
                }
            }
        }
        return Boolean.TRUE.equals(externallyManagedOnly); // null not true
    }

    /**
     * Checks if a zone has only BLE control devices
     * @param zoneWrapper Zone to match
     * @param deviceList Device list
     * @return Returns true, if there are only devices with BLE backends, false. if not, or if there are devices that aren't.
     */
    public static boolean isAllZoneDevicesBLEOnly(ZoneWrapper zoneWrapper, List<DeviceWrapper> deviceList) {
        // Three states, as above: a zone with no matching devices ends as false.
        Boolean onlyBLEDevices = null;
        if (zoneWrapper != null && deviceList != null) {
            int i = 0, n = deviceList.size();
            if (n > 0) {
                Long zoneId = zoneWrapper.getEntityId();
                // device loop
                while (i < n) {
                    DeviceWrapper deviceWrapper = deviceList.get(i++);
                    Long deviceZoneId = deviceWrapper.getEntity().getZone();
                    if (zoneId != null ? zoneId.equals(deviceZoneId) : deviceZoneId == null) {
                        DeviceType type = DeviceType.getType(deviceWrapper.getEntity().getType());
                        // The first zone device without BLE control firmware ends the scan with
                        // false.
                        if (AdaxDeviceUtils.isFirmwareWithBleControl(type)) {
                            onlyBLEDevices = true;
                        } else {
                            onlyBLEDevices = false;
                            break;
                        }
                    }
                }
            }
        }
        return Boolean.TRUE.equals(onlyBLEDevices); // null not true
    }

    /**
     * Checks if power limit evidence (limited status report, device seen within the last hour) exists for any device
     * @param deviceList Device list
     * @return Returns true, if at least one device has evidence of power limit and was seen recently, otherwise false
     */
    public static boolean isAnyRecentDeviceLimitingPower(List<DeviceWrapper> deviceList) {
        // A null or empty list means there is no evidence.
        if (deviceList == null || deviceList.size() <= 0)
            return false;
        long now = System.currentTimeMillis();
        long withinTime = ProjectPreferenceUtils.DEVICE_RECENTLY_SEEN_TIME_LIMIT_MS; // report limit status time needs to be within an hour
        for (DeviceWrapper deviceWrapper : deviceList) {
            // Only devices with a recorded power-limited time count. The last-seen lookup here
            // ignores the local Wi-Fi status time.
            if (deviceWrapper.getEntity().getPowerLimitedTime() != null) {
                Long lastSeen = getLastSeen(deviceWrapper, false);
                // The bound is strict: a device last seen exactly 3600000 ms ago does not count. A
                // last-seen time in the future gives a negative difference, so it counts.
                if (lastSeen != null && now-lastSeen < withinTime)
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks if at least half of the power limit capable devices have no power limit evidence and were seen within the last hour
     * @param deviceList Device list
     * @return True, if all or most units have no power limit warning, otherwise false.
     */
    public static boolean isMostWithoutPowerLimitWarning(List<DeviceWrapper> deviceList) {
        if (deviceList == null || deviceList.size() <= 0)
            return false;
        long now = System.currentTimeMillis();
        long withinTime = ProjectPreferenceUtils.DEVICE_RECENTLY_SEEN_TIME_LIMIT_MS; // device needs to be seen within an hour
        int deviceCount=0, safeDeviceCount=0;
        for (DeviceWrapper deviceWrapper : deviceList) {
            DeviceType type = getDeviceType(deviceWrapper);
            // Devices whose firmware lacks power saving are left out of both counts.
            if (AdaxDeviceUtils.isFirmwareWithPowerSaving(getFirmwareVersionString(deviceWrapper), type)) {
                deviceCount++;
                boolean safe = true;
                // Either a warning time or a limited time makes the device unsafe, however
                // recently it was seen.
                if (deviceWrapper.getEntity().getPowerLimitWarnTime() != null) safe = false; // power limit warning reported
                else if (deviceWrapper.getEntity().getPowerLimitedTime() != null) safe = false; // power limit reported
                else {
                    Long last = getLastSeen(deviceWrapper, false);
                    // A device never seen, or seen exactly an hour ago or earlier, is not safe.
                    if (last == null || now-last >= withinTime)
                        safe = false; // not seen recently
                }
                if (safe)
                    safeDeviceCount++;
            }
        }
        // Multiplying avoids integer division rounding. Example: 5 capable devices with 3 safe
        // gives 6 >= 5, so true; 2 safe gives 4 < 5, so false. A tie, 2 of 4, gives true. No
        // capable devices gives false.
        return deviceCount > 0 && safeDeviceCount * 2 >= deviceCount; // at least half as many safe FWs as total FWs
    }

    /**
     * Unpacks list of entity device wrapper to list of entity devices
     * @param deviceWrapperList Device wrapper list
     * @return Returns list of entities
     */
    public static List<HeaterInfo> unpackDeviceWrappers(List<DeviceWrapper> deviceWrapperList) {
        if (deviceWrapperList == null)
            return null;
        // The list is presized to the input, and unpackWrappers fills and returns it.
        return unpackWrappers(deviceWrapperList, new ArrayList<HeaterInfo>(deviceWrapperList.size()));
    }

    /**
     * Unpacks list of entity zone wrapper to list of entity zones
     * @param zoneWrapperList Zone wrapper list
     * @return Returns list of entities
     */
    public static List<Zone> unpackZoneWrappers(List<ZoneWrapper> zoneWrapperList) {
        if (zoneWrapperList == null)
            return null;
        return unpackWrappers(zoneWrapperList, new ArrayList<Zone>(zoneWrapperList.size()));
    }

    /**
     * Unpacks list of entity group wrapper to list of entity groups
     * @param groupWrapperList List of group wrappers
     * @return List of groups
     */
    public static List<UserGroup> unpackGroupWrappers(List<UserGroupWrapper> groupWrapperList) {
        if (groupWrapperList == null)
            return null;
        return unpackWrappers(groupWrapperList, new ArrayList<UserGroup>(groupWrapperList.size()));
    }

    /**
     * Copies common wrapper fields from an entity wrapper to a cloned wrapper
     * @param entityWrapper Original entity wrapper
     * @param clonedEntityWrapper Cloned entity wrapper. Nothing is copied if null
     * @param <T> Entity wrapper type
     */
    public static <T extends EntityWrapper> void copyWrapperCommonFields(T entityWrapper, T clonedEntityWrapper) {
        if (entityWrapper == null || clonedEntityWrapper == null)
            return;
        // Only the id is copied. The entity and local data of the clone are left as they are.
        clonedEntityWrapper.setId(entityWrapper.getId());
    }

    /**
     * Get cached password from device wrapper
     * @param deviceWrapper Device wrapper
     * @return password or null, if not set
     */
    public static String getCachedPassword(DeviceWrapper deviceWrapper) {
        // The password is kept in local data. Without local data the result is null.
        if (deviceWrapper != null && deviceWrapper.getLocalData() != null) {
            return deviceWrapper.getLocalData().getHotspotPassword();
        }
        else return null;
    }

    /**
     * Set cached password in device wrapper
     * @param deviceWrapper Device wrapper object
     * @param cachedPassword Password string
     */
    public static void setCachedPassword(DeviceWrapper deviceWrapper, String cachedPassword) {
        // Without local data the value is dropped. Local data is not created here.
        if (deviceWrapper != null && deviceWrapper.getLocalData() != null) {
            deviceWrapper.getLocalData().setHotspotPassword(cachedPassword);
        }
    }

    /**
     * Generates new name string for an entity wrapper list member
     * @param entityWrapperList Entity wrapper list
     * @param namePrefix Prefix name (before a number)
     * @return A name string. e.g. "Device 1"
     * @param <T> Entity wrapper type
     */
    public static <T extends EntityWrapper> String generateNewName(List<T> entityWrapperList, String namePrefix) {
        int n = entityWrapperList != null ? entityWrapperList.size() : 0;
        String candidateName = null;
        // Tries the prefix with 1, 2, 3 and so on, and returns the first name no entity already
        // has. At most n names can be taken, so some number up to n+1 is free and the loop ends.
        // Example: "Device 1" and "Device 3" taken gives "Device 2".
        for (int i = 1; candidateName == null; i++) {
            candidateName = namePrefix + " " + i;
            for (int j = 0; j < n; j++) {
                T wrapper = entityWrapperList.get(j);
                String name = EntityUtils.getName(wrapper.getEntity());
                // The comparison is exact and case sensitive. Entities with a null name never
                // block a candidate.
                if (name != null && candidateName.equals(name)) {
                    candidateName = null;
                    break;
                }
            }
        }
        return candidateName;
    }

    /**
     * Generates new name string for a service client link
     * @param serviceLinkList Service client link list
     * @param namePrefix Prefix name (before a number)
     * @return A name string. e.g. "Service 1"
     */
    public static String generateServiceClientLinkName(List<RemoteUserServiceClientLink> serviceLinkList, String namePrefix) {
        int n = serviceLinkList != null ? serviceLinkList.size() : 0;
        String candidateName = null;
        for (int i = 1; candidateName == null; i++) {
            candidateName = namePrefix + " " + i;
            for (int j = 0; j < n; j++) {
                RemoteUserServiceClientLink clientLink = serviceLinkList.get(j);
                // The client id serves as the name here. The numbering works as in
                // generateNewName.
                String name = clientLink.getClientId();
                if (name != null && candidateName.equals(name)) {
                    candidateName = null;
                    break;
                }
            }
        }
        return candidateName;
    }

    /**
     * Generates new display string for a schedule wrapper list member
     * @param entityWrapperList Entity wrapper list
     * @return A name string. e.g. "P1", "PA", or "P-" if all codes are taken
     */
    public static String generateNewDisplayCode(List<ScheduleWrapper> entityWrapperList) {
        int n = entityWrapperList != null ? entityWrapperList.size() : 0;
        String candidateName = null;
        // Candidates are P1 to P9, then PA to PZ, 35 codes in all. The index is advanced inside
        // each branch, not in the for header.
        for (int i = 0; candidateName == null; ) {
            // Example: i=0 gives '1' and i=8 gives '9'; i=9 gives 'A' and i=34 gives 'Z'.
            if (i < 9) candidateName = "P" + (char) ('1'+i++);
            else if (i < 35) candidateName = "P" + (char) ('A'+(i++)-9);
            else return "P-";
            for (int j = 0; j < n; j++) {
                ScheduleWrapper wrapper = entityWrapperList.get(j);
                // Wrappers with no entity or a null code never block a code.
                String name = wrapper.getEntity() != null ? wrapper.getEntity().getCode() : null;
                if (name != null && candidateName.equals(name)) {
                    candidateName = null;
                    break;
                }
            }
        }
        return candidateName;
    }

    /**
     * Generates new device wrapper from scan result for old firmware, which uses its hotspot SSID
     * @param hotspotSSID Hotspot SSID, used as device name. May be null
     * @param ipAddress Device IP address. May be null
     * @param hotspotBSSID Hotspot BSSID. May be null
     * @param securityPassword Hotspot password
     * @param deviceDescriptor Device descriptor from the scan result
     * @return New device wrapper from the given arguments. Not null.
     */
    public static DeviceWrapper createOnlineOldFirmwareDevice(String hotspotSSID, String ipAddress, String hotspotBSSID, String securityPassword, DeviceDescriptor deviceDescriptor) {
        // The type is resolved from the descriptor. The firmware and hardware fields below check
        // it for null themselves.
        long deviceType = AdaxDeviceUtils.getDeviceType(deviceDescriptor).getId();
        HeaterInfo uDevice = new HeaterInfo();
        // The wrapper copies this same id at the end, so both carry -1.
        uDevice.setId(ProjectPreferenceUtils.ONLINE_OLD_FIRMWARE_DEVICE_ENTITY_ID); // store local device Id
        uDevice.setGroupId(null);
        uDevice.setGroupName(null);
        uDevice.setUserIsOwner(true);
        uDevice.setCalibrationTemperature(null); // not available for online only
        uDevice.setCurrentTemperature(null); // not available for online only
        uDevice.setFirmware((deviceDescriptor != null && deviceDescriptor.getVersion() != null) ? deviceDescriptor.getVersion().getFirmware() : null);
        uDevice.setHardware((deviceDescriptor != null && deviceDescriptor.getVersion() != null) ? deviceDescriptor.getVersion().getHardware() : null);
        uDevice.setHasFirmwareUpdate(null);
        uDevice.setHeatingMode(null);
        uDevice.setIp(ipAddress);
        // Last seen is set to now, so the new device passes the one-hour recency checks in this
        // class.
        uDevice.setLastSeen(new Timestamp(System.currentTimeMillis()));
        uDevice.setLocalPassword(securityPassword);
        uDevice.setMacId(null);
        uDevice.setName(hotspotSSID);
        uDevice.setPlugTargetState(false);
        uDevice.setReportingInterval(120); // represented in seconds
        uDevice.setSchedule(null);
        uDevice.setTargetTemperature(ProjectPreferenceUtils.TEMP_TARGET_DEFAULT);
        uDevice.setType(deviceType);
        uDevice.setZone(null);
        uDevice.setZoneName(null);

        // Local data is built separately and then attached. getCachedPassword and getIpString read
        // their values from it.
        DeviceWrapper uDeviceWrapper = new DeviceWrapper(uDevice);
        DeviceLocalData deviceLocal = new DeviceLocalData();
        // The IP is kept both on the entity and as the cached IP. The password is likewise stored
        // twice.
        deviceLocal.setCachedIp(ipAddress);
        deviceLocal.setWifiDeviceStatus(null);
        deviceLocal.setWifiDeviceStatusTime(null);
        deviceLocal.setHotspotPassword(securityPassword);
        deviceLocal.setOldFirmwareHotspotBSSID(hotspotBSSID);
        deviceLocal.setBleControlPrivateKey(null);
        deviceLocal.setBleControlData(null);
        deviceLocal.setBleControlDataTime(null);
        deviceLocal.setBleEcoReadSchedules(null);
        deviceLocal.setBleBackendBusy(false);
        deviceLocal.setBleControlBusy(false);
        deviceLocal.setBleControlWaitForRescan(false);
        deviceLocal.setBleControlOutOfSyncFirstTime(null);
        deviceLocal.setSecurePublicKey(null);
        deviceLocal.setSecureBackendBusy(false);
        deviceLocal.setIndicateBleControlNeedSync(false);
        deviceLocal.setIndicateWifiNeedSync(false);
        // Zero rather than null, unlike the other time fields here.
        deviceLocal.setWifiNeedSyncLastUpdateRequestTime(0L);
        uDeviceWrapper.setLocalData(deviceLocal);
        uDeviceWrapper.setId(uDevice.getId());

        return uDeviceWrapper;
    }

    /**
     * Get an IP string for the given device wrapper
     * @param deviceWrapper Device wrapper which contains the information
     * @return An IP string. May be null.
     */
    public static String getIpString(DeviceWrapper deviceWrapper) {
        if (deviceWrapper != null) {
            // The entity IP wins. The cached IP from local data is used only when the entity has
            // none. The entity must not be null.
            String deviceIp = deviceWrapper.getEntity().getIp();
            if (deviceIp != null)
                return deviceIp;
            else if (deviceWrapper.getLocalData() != null)
                return deviceWrapper.getLocalData().getCachedIp();
        }
        return null;
    }

    /**
     * Get a firmware version string for the given device wrapper
     * @param deviceWrapper Device wrapper which contains the information
     * @param deviceDescriptor If not null and recently acquired, the version string if prioritized, if not from wrapper
     * @param useCached If nothing in the other two arguments, whether to use cached value as a fallback
     * @return A firmware string like "2.0.1". May be null.
     */
    public static String getFirmwareVersionString(DeviceWrapper deviceWrapper, DeviceDescriptor deviceDescriptor, boolean useCached) {
        // Order: descriptor first, then BLE control data, then the stored entity firmware, but
        // only when useCached is set.
        if (deviceWrapper != null) {
            if (deviceDescriptor != null) {
                // A given descriptor is final even when it has no version, so null is returned
                // with no fallback.
                return (deviceDescriptor.getVersion() != null) ? deviceDescriptor.getVersion().getFirmware() : null;
            } else if (deviceWrapper.getLocalData() != null && deviceWrapper.getLocalData().getBleControlData() != null) {
                return deviceWrapper.getLocalData().getBleControlData().getFwVersionString();
            } else if (useCached && deviceWrapper != null) {
                return deviceWrapper.getEntity().getFirmware();
            }
        }
        return null;
    }

    /**
     * Same as getFirmwareVersionString(DeviceWrapper, DeviceDescriptor, boolean), but with most common defaults
     * @param deviceWrapper Device wrapper which contains the information
     * @return A firmware string like "2.0.1". May be null.
     */
    public static String getFirmwareVersionString(DeviceWrapper deviceWrapper) {
        return getFirmwareVersionString(deviceWrapper, null, true);
    }

    /**
     * Get a device type from the given device wrapper
     * @param deviceWrapper Device wrapper which contains the information
     * @param deviceDescriptor If not null and recently acquired, the type is prioritized, if not from wrapper
     * @param useCached If nothing in the other two arguments, whether to use cached value as a fallback
     * @return Device type. Not null, but may be Unknown.
     */
    public static DeviceType getDeviceType(DeviceWrapper deviceWrapper, DeviceDescriptor deviceDescriptor, boolean useCached) {
        if (deviceWrapper != null) {
            if (deviceDescriptor != null) {
                // A descriptor takes precedence over the stored type, even when useCached is set.
                return AdaxDeviceUtils.getDeviceType(deviceDescriptor); // recent scan after extending
            } else if (useCached) {
                return DeviceType.getType(deviceWrapper.getEntity().getType());
            }
        }
        // Returns UNKNOWN rather than null when the wrapper is null, or when there is no
        // descriptor and useCached is false.
        return DeviceType.UNKNOWN;
    }

    /**
     * Same as getDeviceType(DeviceWrapper, DeviceDescriptor, boolean), but with most common defaults
     * @param deviceWrapper Device wrapper which contains the information
     * @return Device type. Not null, but may be Unknown.
     */
    public static DeviceType getDeviceType(DeviceWrapper deviceWrapper) {
        return getDeviceType(deviceWrapper, null, true);
    }

    /**
     * Get a hardware version string for the given device wrapper
     * @param deviceWrapper Device wrapper which contains the information
     * @param deviceDescriptor If not null and recently acquired, the hardware version is prioritized, if not from wrapper
     * @param useCached If nothing in the other two arguments, whether to use cached value as a fallback
     * @return A hardware string like "2.0". May be null.
     */
    public static String getHardwareVersion(DeviceWrapper deviceWrapper, DeviceDescriptor deviceDescriptor, boolean useCached) {
        if (deviceWrapper != null) {
            if (deviceDescriptor != null) {
                // As with firmware, a descriptor without a version gives null, with no fallback.
                return (deviceDescriptor.getVersion() != null) ? deviceDescriptor.getVersion().getHardware() : null;
            } else if (useCached) { // wrapper
                String hardwareVersion = deviceWrapper.getEntity().getHardware();
                 if (hardwareVersion != null)
                     return hardwareVersion;
                 // Only ECO heaters fall back to a default. Other types without a stored version
                 // give null.
                 if (deviceWrapper.getEntity().getType() == DeviceType.HEATER_ECO.getId())
                     return "1.0"; // default for ECO heaters without reported hardware version
            }
        }
        return null;
    }

    /**
     * Same as getHardwareVersion(DeviceWrapper, DeviceDescriptor, boolean), but with some common defaults
     * @param deviceWrapper Device wrapper which contains the information
     * @return A hardware string like "2.0". May be null.
     */
    public static String getHardwareVersion(DeviceWrapper deviceWrapper) {
        return getHardwareVersion(deviceWrapper, null, true);
    }

    /**
     * Determines if a local Wi-Fi status report value is more viable than last seen time in the entity
     * @param deviceWrapper Device wrapper to check
     * @return Whether to use local value over cached one
     */
    public static boolean isWifiStatusViable(DeviceWrapper deviceWrapper) {
        // The local status time wins only when it is strictly newer than the entity last-seen
        // time, or when the entity has none. Equal times keep the stored value.
        return deviceWrapper != null && deviceWrapper.getLocalData() != null && deviceWrapper.getLocalData().getWifiDeviceStatusTime() != null && (deviceWrapper.getEntity().getLastSeen() == null || deviceWrapper.getLocalData().getWifiDeviceStatusTime() > deviceWrapper.getEntity().getLastSeen().getTime());
    }

    /**
     * Get a last seen time for the given device
     * @param deviceWrapper Device wrapper which contains the information
     * @param acceptLocalWiFi Whether to accept a more recent local Wi-Fi status time before the cached value
     * @return Milliseconds UTC time of last device seen. May be null.
     */
    public static Long getLastSeen(DeviceWrapper deviceWrapper, boolean acceptLocalWiFi) {
        if (deviceWrapper != null) {
            // BLE control time comes first, even if it is older than the stored value, and
            // regardless of acceptLocalWiFi.
            if (deviceWrapper.getLocalData() != null && deviceWrapper.getLocalData().getBleControlDataTime() != null)
                return deviceWrapper.getLocalData().getBleControlDataTime(); // current running session
            else if (acceptLocalWiFi && isWifiStatusViable(deviceWrapper)) {
                return deviceWrapper.getLocalData().getWifiDeviceStatusTime(); // current running session if more recent than cache
            }
            // Converted from the Timestamp to epoch milliseconds.
            Timestamp lastSeen = deviceWrapper.getEntity().getLastSeen(); // cache from DB
            return lastSeen != null ? lastSeen.getTime() : null;
        }
        return null;
    }

    /**
     * Get a calibrated current temperature for the given device
     * @param deviceWrapper Device wrapper which contains the information
     * @param acceptLocalWiFi Whether to accept a more recent local Wi-Fi status temperature before the cached value
     * @return Calibrated current temp or null
     */
    public static Integer getCurrentTemperatureCalibrated(DeviceWrapper deviceWrapper, boolean acceptLocalWiFi) {
        if (deviceWrapper != null) {
            // BLE control data wins over the Wi-Fi status and the stored value. No calibration is
            // added to it.
            if (deviceWrapper.getLocalData() != null && deviceWrapper.getLocalData().getBleControlData() != null)
                return deviceWrapper.getLocalData().getBleControlData().getTemperature();
            if (acceptLocalWiFi && isWifiStatusViable(deviceWrapper)) {
                // The Wi-Fi status temperature is returned as reported, with no calibration added.
                return deviceWrapper.getLocalData().getWifiDeviceStatus().getCurrTemp();
            }
            Integer temp = deviceWrapper.getEntity().getCurrentTemperature();
            if (temp != null) {
                // Example: a stored 210 with calibration -5 gives 205 for types without BLE
                // control, while BLE control types get 210. A null calibration leaves the stored
                // value unchanged.
                Integer correction = AdaxDeviceUtils.isFirmwareWithBleControl(getDeviceType(deviceWrapper)) ? null : deviceWrapper.getEntity().getCalibrationTemperature(); // correction contained in BLE temperature
                return correction != null ? temp+correction : temp;
            }
        }
        return null;
    }

    /**
     * Extract ECO settings from various structures into a BLE ECO settings object
     * @param deviceWrapper Device wrapper
     * @param zoneWrapper Zone wrapper
     * @param dstInfo Daylight savings time object
     * @return Generated BLE ECO settings from given parties
     */
    public static BleEcoSettings computeBleEcoSettings(DeviceWrapper deviceWrapper, ZoneWrapper zoneWrapper, DSTInfo dstInfo) {
        if (deviceWrapper == null)
            return null;
        BleEcoSettings bleEcoSettings = new BleEcoSettings();
        // With no zone, every zone-driven flag is off.
        bleEcoSettings.isOpenWindowEnabled = zoneWrapper != null ? zoneWrapper.getEntity().isOpenWindowDetectionEnabled() : false;
        bleEcoSettings.isAdaptiveStartEnabled = zoneWrapper != null ? zoneWrapper.getEntity().isAdaptiveStartEnabled() : false;
        bleEcoSettings.isLocked =  zoneWrapper != null ? zoneWrapper.getEntity().isHeatersLocked() : false;
        bleEcoSettings.calibration = 0;
        bleEcoSettings.antifrostTemp = DefaultHeatingModeType.Antifrost.getDefaultTemperature();
        bleEcoSettings.isAway = false;
        // The zone away temperature is used when present. Otherwise, or with no zone, the
        // antifrost default is used.
        bleEcoSettings.awayTarget = zoneWrapper != null && zoneWrapper.getEntity().getAwayTemperature() != null ? zoneWrapper.getEntity().getAwayTemperature().intValue() : DefaultHeatingModeType.Antifrost.getDefaultTemperature();
        bleEcoSettings.awayTimeStart = null;
        bleEcoSettings.awayTimeEnd = null;
        // DST bounds are narrowed to int. Each is null when there is no DST info or that bound is
        // missing.
        bleEcoSettings.dstStart = dstInfo != null && dstInfo.getStartYearSeconds() != null ? Integer.valueOf(dstInfo.getStartYearSeconds().intValue()) : null;
        bleEcoSettings.dstFinish = dstInfo != null && dstInfo.getStopYearSeconds() != null ? Integer.valueOf(dstInfo.getStopYearSeconds().intValue()) : null;
        bleEcoSettings.altNTCOmh = deviceWrapper.getEntity().getAltNTCOhm();
        // Stamps when these settings were computed.
        bleEcoSettings.settingsTime = System.currentTimeMillis();
        return bleEcoSettings;
    }

    /**
     * Censor all ASCII letter and number characters in a string
     * @param inputString Input string
     * @return String with ASCII letters and numbers replaced by "X" or null, if null was on input
     */
    public static String censorASCIILettersAndNumbers(String inputString) {
        // Only ASCII letters and digits are replaced, one X per character, so the length is kept.
        // Other characters, non-ASCII letters included, stay. Example: "Ab-12" becomes "XX-XX".
        return inputString != null ? inputString.replaceAll("[a-zA-Z0-9]", "X") : null;
    }

}
