/*
 * Runs the data layer for heaters reached directly over their own Wi-Fi hotspots rather than
 * through an account. A periodic hotspot scanner turns scan results into device wrappers in
 * dataCache.devices. An OfflineDeviceConnectionManager carries each read and write to a device,
 * and the read callbacks fold the replies into cached zones, heating modes and schedules, each
 * tied to its device by offline id. Freshness is tracked per device by pairs of fetch and edit
 * times: invalidating stamps an edit time, and the next need-update check then forces a new read.
 * Devices are persisted to shared preferences, and many account, group and energy operations
 * answer their callback at once with INVALID_STATE_ERROR.
 */
package com.ralnerix.smarthome.heater.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.core.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smart.heater.com.slabs.service.data.UserInGroup;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Entity;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HeatingMode;
import com.ralnerix.smart.heater.database.data.Invitation;
import com.ralnerix.smart.heater.database.data.Region;
import com.ralnerix.smart.heater.database.data.RegistrationType;
import com.ralnerix.smart.heater.database.data.Schedule;
import com.ralnerix.smart.heater.database.data.ScheduleInfo;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.TemperaturesLog;
import com.ralnerix.smart.heater.database.data.UserGroup;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smart.heater.utils.SmartHeaterJsonMarshaller;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.connectors.AdaxDeviceConnector;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.data.DeviceOfflineData;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.EntityWrapper;
import com.ralnerix.smarthome.heater.data.HeatingModeWrapper;
import com.ralnerix.smarthome.heater.data.PushMessageTokenData;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.scan.PeriodicHotSpotScanner;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.utils.SequentialIdGenerator;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * startUp must run before most public calls do any work, because they first ask testIsNotStarted.
 * shutDown ends that period, and startStopLock guards both. Periodic list refreshes are posted on
 * the UI handler taken from the base class.
 */
public class OfflineDataManager extends SmartHeaterDataManager {


    /**
     * When true, the heating mode names read from a device are replaced with localized resource
     * strings in getOfflineDeviceHeatingModes.
     */
    private static final boolean IS_HARDCODED_HEATING_MODE_NAMES = true;
    /**
     * When true, getOfflineDeviceSchedules never reads schedules from the device and stores the
     * locally built defaults from createDefaultSchedules instead.
     */
    private static final boolean IS_HARDCODED_SCHEDULES = true;
    /**
     * createDefaultSchedules builds its four entries only while this is true; otherwise it returns
     * an empty list.
     */
    private static final boolean IS_REDUCED_COMMANDS = true;

    /**
     * Number of intervals sent per write by setScheduleIntervalsChunked; for example, 10 intervals
     * go out as chunks of 4, 4 and 2.
     */
    private static final int SCHEDULE_INTERVAL_CHUNK_SIZE = 4;

    /**
     * Name of the SharedPreferences file that holds the persisted devices.
     */
    private static final String KEY_OFFLINE_DATA_MANAGER_DATA = "offlineDataManagerData";
    /**
     * Key of the JSON entity list; its order matches the offline data list under the next key, and
     * loadLocalDataStore pairs the two by index.
     */
    private static final String DATA_KEY_DEVICES_ENTITIES = "deviceEntities";
    private static final String DATA_KEY_DEVICES_OFFLINE_DATAS = "deviceOfflineDatas";
    /**
     * Written as 1 by saveLocalDataStore; loadLocalDataStore reads it with 1 as the default and
     * passes it on to the deserializers.
     */
    private static final String DATA_KEY_DATA_MODEL_VERSION = "dataModelVersion";

    /**
     * Posted on the UI handler to refresh schedules while subscribers exist. It is removed when
     * the last schedules callback goes, when a refresh starts and before a firmware update.
     */
    private final Runnable periodicSchedulesUpdateRunnable = () -> tryStartGettingSchedules();

    /**
     * Heating mode counterpart of the schedules runnable, posted and removed under the same rules.
     */
    private final Runnable periodicHeatingModesUpdateRunnable = () -> tryStartGettingHeatingModes();

    /**
     * Two minutes in milliseconds. It is the delay between periodic schedule refreshes, and
     * isSchedulesNeedUpdate and isHeatingModesNeedUpdate use it as the age after which a fetch
     * counts as stale.
     */
    protected final long periodicRemoteUpdateSchedulesInterval = 120 * 1000;

    /**
     * Two minutes in milliseconds; the delay between periodic heating mode refreshes.
     */
    protected final long periodicRemoteUpdateHeatingModesInterval = 120 * 1000;

    /**
     * Schedules of all known devices in one list. Each wrapper carries the offline id of its
     * device, and filterOfflineDeviceList picks out one device's entries.
     */
    protected List<ScheduleWrapper> schedules = new ArrayList<>();

    /**
     * True from tryStartGettingSchedules until afterGotSchedules; while set, no second refresh is
     * started.
     */
    private boolean isGettingSchedules;

    /**
     * Request time of the last successful schedule refresh. clearDataCache sets it to 0, which
     * addGetSchedulesCallback treats as nothing cached yet.
     */
    protected long schedulesTime;

    /**
     * Error of the last schedule refresh; a non-zero type id makes isSchedulesNeedUpdate report
     * stale.
     */
    protected ClientErrorHolder schedulesErrorHolder = new ClientErrorHolder();

    /**
     * Subscribers told about each schedule refresh; while the list is non-empty, each finished
     * refresh posts the next periodic run.
     */
    private List<IAsyncGetCacheableCallback<ScheduleWrapper>> schedulesCallbacks = new ArrayList<>();

    /**
     * Heating modes of all known devices, each tagged with its device's offline id, in the same
     * shape as the schedules list.
     */
    protected List<HeatingModeWrapper> heatingModes = new ArrayList<>();

    /**
     * True from tryStartGettingHeatingModes until afterGotHeatingModes.
     */
    private boolean isGettingHeatingModes;

    /**
     * Request time of the last successful heating mode refresh; 0 means nothing has been cached
     * yet.
     */
    protected long heatingModesTime;

    /**
     * Error of the last heating mode refresh; a non-zero type id makes isHeatingModesNeedUpdate
     * report stale.
     */
    protected ClientErrorHolder heatingModesErrorHolder = new ClientErrorHolder();

    /**
     * Heating mode subscribers; a non-empty list keeps the periodic refresh posted.
     */
    private List<IAsyncGetCacheableCallback<HeatingModeWrapper>> heatingModesCallbacks = new ArrayList<>();

    /**
     * Supplied by the caller and may be null. doRecheckConnection runs it after a device is
     * removed, after a failed request drops a connection and after a firmware update.
     */
    private final Runnable recheckConnectionRunnable;

    /**
     * SSID and BSSID pairs collected during one scan pass. The list is emptied when a pass starts
     * and consumed by afterHotspotScanStep when the pass ends.
     */
    private List<Pair<String, String>> lastScannedHotspotIds;

    /**
     * Built with a 30-second period and the heater hotspot name prefix; it reports back through
     * the hooks overridden in the constructor.
     */
    private final PeriodicHotSpotScanner hotSpotScanner;

    /**
     * Source of the wrapper ids set by setOfflineCommonWrapperFields, kept apart from offline ids.
     */
    private final SequentialIdGenerator wrapperIdGenerator = new SequentialIdGenerator();

    /**
     * Owns the per-device connectors; every device read and write in this class goes through it
     * and answers through the callback it is given.
     */
    private final OfflineDeviceConnectionManager connManager;

    /**
     * Time of the last change to which device is wanted. When asked about all devices, the
     * need-update checks treat any cache fetched before this time as stale.
     */
    private long connectionWantedChangeTime;

    /**
     * Set when the last device is removed; isDataNeedUpdate(null) then reports stale if the cache
     * was fetched before it.
     */
    private long removedDevicesTime;

    /**
     * Compared with schedulesTime in isSchedulesNeedUpdate(null); clearDataCache sets it back to
     * 0.
     */
    private long removedSchedulesTime;

    /**
     * Compared with heatingModesTime in isHeatingModesNeedUpdate(null); clearDataCache sets it
     * back to 0.
     */
    private long removedHeatingModesTime;

    /**
     * Scratch list handed out by getTempDeviceList. Each call clears it, so a caller must be done
     * with it before the next call.
     */
    private List<DeviceWrapper> tempDeviceList;

    /**
     * Source of offline ids for devices loaded from storage or found by scanning;
     * setKnownOfflineDevices resets it.
     */
    private SequentialIdGenerator offlineIdGenerator = new SequentialIdGenerator();

    /**
     * Serializes startUp and shutDown so that a start and a stop cannot interleave.
     */
    private Object startStopLock = new Object();


    /**
     * The base class receives a two-minute value and null. The scanner and the connection manager
     * are built here and kept for the life of the instance, but scanning only begins in startUp.
     */
    public OfflineDataManager(final Context context, final Handler uiHandler, final Runnable recheckConnectionRunnable) {
        super(context, uiHandler, 120 * 1000, null);
        this.recheckConnectionRunnable = recheckConnectionRunnable;
        lastScannedHotspotIds = new ArrayList<>();
        // The anonymous scanner forwards each resolved hotspot and the start and end of each pass
        // to this manager. One pass therefore fills lastScannedHotspotIds, and
        // afterHotspotScanStep then applies it.
        hotSpotScanner = new PeriodicHotSpotScanner(context, uiHandler, 1000 * 30, "SH-ADAX-") {

            @Override
            protected void onHotspotResolved(final String hotSpotSSID, final String hotSpotBSSID) {
                afterHotspotFound(hotSpotSSID, hotSpotBSSID);
            }

            @Override
            protected void afterScanStarted() {
                super.afterScanStarted();
                beforeHotspotScanStep();
            }

            @Override
            protected void afterScanFinished() {
                super.afterScanFinished();
                afterHotspotScanStep();
            }

            @Override
            protected boolean isAllowed(final String hotSpotSSID, final String hotSpotBSSID) {
                // Every hotspot the scanner reports is accepted; this hook filters nothing.
                return true;
            }
        };

        // Receives the device descriptor that the connection manager reads for a device. The
        // descriptor is stored on the device's offline data; a good read continues with
        // updatePrimaryState, and a failed one drops the connection through
        // afterOfflineDeviceRequest.
        final AdaxDeviceConnector.IReadCallback storageReadCallback = new AdaxDeviceConnector.IReadCallback() {
            @Override
            public void onRead(Object data, final Long offlineId, final ClientErrorHolder error) {
                DeviceDescriptor deviceDescriptor = null;
                // An error overrides any payload, so a read that returned data along with a
                // non-zero error type is handled as a failure.
                if (error != null && error.getErrorTypeId() != 0) {
                    data = null;
                }
                if (data instanceof DeviceDescriptor) {
                    deviceDescriptor = (DeviceDescriptor) data;
                } else {
                    ProjectUIUtils.logCommonError("read device descriptor for device id: " + offlineId, error);
                }

                final DeviceWrapper device = getDeviceByOfflineId(offlineId);
                if (device != null && device.getOfflineData() != null) {
                    // The descriptor is stored even when null, which clears one left over from an
                    // earlier connection.
                    device.getOfflineData().setDeviceDescriptor(deviceDescriptor);
                }

                if (deviceDescriptor != null) {
                    updatePrimaryState(offlineId);
                } else {
                    // Passing true as the third argument lets afterOfflineDeviceRequest drop the
                    // connection and run a connection recheck.
                    afterOfflineDeviceRequest(offlineId, false, true);
                }
            }
        };

        // Lets connectors ask for the BSSID of the Wi-Fi network the phone is currently on.
        final AdaxDeviceConnector.INetStateAccessor netStateAccessor = new AdaxDeviceConnector.INetStateAccessor() {
            @Override
            public String getCurrentBSSID() {
                return NetworkUtils.getWifiBSSId(getContext());
            }
        };
        // The numeric arguments pass straight into OfflineDeviceConnectionManager, which defines
        // what they mean; the DST info comes from the base class.
        connManager = new OfflineDeviceConnectionManager(-1L,
                uiHandler,
                storageReadCallback,
                netStateAccessor,
                5 * 1000,
                10 * 1000,
                15 * 1000,
                120 * 1000,
                5 * 60L,
                6000L,
                3,
                this.getDSTInfo());
    }


    /**
     * Loads the persisted devices and flags each one whose hotspot BSSID matches the current
     * Wi-Fi. If the first such device has a stored password, it is set as wanted and handed to the
     * connection manager. Returns true when there is no such device or it has no password, and
     * false when it is being connected or the manager was already started. Example: stored BSSIDs
     * A and B while the phone is on B, and B has a password, so B is connected and false is
     * returned.
     */
    @Override
    public boolean startUp(final boolean cleanData) {
        synchronized (startStopLock) {
            boolean shouldConnectToOther = false;
            if (!isStarted()) {
                // The cache is cleared before loading so that no wrappers from an earlier run sit
                // next to the newly loaded ones.
                clearDataCache();
                loadLocalDataStore(cleanData);
                final List<DeviceWrapper> devices = dataCache.devices;
                // Must come after loading, so the offline id generator is reset to the largest id
                // that loading just handed out.
                setKnownOfflineDevices(devices);
                final String currentBSSID = NetworkUtils.getWifiBSSId(getContext());
                final int devicesCount = devices.size();
                DeviceWrapper existingCurrentDevice = null;
                if (devicesCount > 0) {
                    for (int i = 0; i < devicesCount; i++) {
                        final DeviceWrapper d = devices.get(i);
                        // Every matching device is flagged as current and scanned, but only the
                        // first becomes the one to connect to.
                        if (d.getOfflineData().getHotspotBSSID().equals(currentBSSID)) {
                            d.getOfflineData().setCurrentBSSID(true);
                            d.getOfflineData().setScanned(true);
                            if (existingCurrentDevice == null) existingCurrentDevice = d;
                        }
                    }
                }
                if (existingCurrentDevice == null || existingCurrentDevice.getOfflineData().getHotspotPassword() == null) {
                    shouldConnectToOther = true;
                } else {
                    NetworkUtils.setWifiDisableNonCurrentNetworks(getContext());
                    existingCurrentDevice.getOfflineData().setWantToConnect(true);
                    // Stamping connectionWantedChangeTime makes the next isDataNeedUpdate(null)
                    // report stale, so the first refresh after start reads this device.
                    connectionWantedChangeTime = System.currentTimeMillis();
                    final Long offlineId = existingCurrentDevice.getOfflineId();
                    connManager.addDevice(offlineId, existingCurrentDevice.getOfflineData());
                }
                // Scanning starts on every start, whether or not a device is being connected.
                hotSpotScanner.startPeriodicScan();
                setStarted(true);
            }
            return shouldConnectToOther;
        }
    }


    /**
     * Stops scanning and all connectors, then saves the devices unless skipSave is true. The
     * started flag is cleared first, so callbacks that check isStarted during teardown return
     * early.
     */
    @Override
    public void shutDown(final boolean skipSave) {
        synchronized (startStopLock) {
            if (isStarted()) {
                setStarted(false);
                hotSpotScanner.stopPeriodicScan();
                connManager.stopAllConnectors(false);
                if (!skipSave) {
                    saveLocalDataStore();
                }
            }
        }
    }


    /**
     * A source is viable only on Wi-Fi with a non-zero IPv4 address and a BSSID equal to a known
     * device's hotspot BSSID. In every other case the answer is false, including when no devices
     * are known.
     */
    @Override
    public boolean isConnectedToViableSource(final NetworkUtils.NetworkMode networkMode, final String bssid) {
        if (networkMode == NetworkUtils.NetworkMode.WIFI && NetworkUtils.getIPV4(getContext()) != 0) {
            final int devicesCount = dataCache.devices != null ? dataCache.devices.size() : 0;
            if (devicesCount > 0) {
                for (int i = 0; i < devicesCount; i++) {
                    final DeviceWrapper d = dataCache.devices.get(i);
                    if (d.getOfflineData().getHotspotBSSID().equals(bssid)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Updates each device's current-BSSID flag against the new BSSID. A device that left the
     * network loses its cached data and its connector through afterShouldLooseConnection. A device
     * that joined it has its data, schedules and heating modes marked stale so the next checks
     * refetch them. Returns whether a device changed; nothing happens when the manager is not
     * started.
     */
    @Override
    public boolean afterConnectedToViableSourceChanged(final boolean wasConnected, final boolean isConnected, final String bssid) {
        boolean hasChangedData = false;
        if (isStarted()) {
            final int devicesCount = dataCache.devices != null ? dataCache.devices.size() : 0;
            if (devicesCount > 0) {
                for (int i = 0; i < devicesCount; i++) {
                    final DeviceWrapper d = dataCache.devices.get(i);
                    final boolean isWantedSource = d.getOfflineData().getHotspotBSSID().equals(bssid);
                    if (d.getOfflineData().isCurrentBSSID() != isWantedSource) {
                        d.getOfflineData().setCurrentBSSID(isWantedSource);
                        final Long offlineId = d.getOfflineId();
                        if (!isWantedSource) {
                            hasChangedData = afterShouldLooseConnection(offlineId, false, false, true);
                        } else {
                            // we need data
                            invalidateData(offlineId);
                            invalidateSchedules(offlineId);
                            invalidateHeatingModes(offlineId);
                            hasChangedData = true;
                        }
                    }
                }
            }
            if (hotSpotScanner != null) {
                // After any network change the scanner is asked to scan sooner, so the list of
                // hotspots catches up with the new network.
                hotSpotScanner.quickenDelayedScan();
            }
        }
        return hasChangedData;
    }


    /**
     * Not supported offline: a given callback gets false and INVALID_STATE_ERROR at once, with
     * requestId as the id.
     */
    @Override
    public void setHomeRegion(final long groupId, final Long regionId, final Long requestId, final IAsyncGetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, requestId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Not supported offline; a given callback gets false, offlineId and zoneId with
     * INVALID_STATE_ERROR.
     */
    @Override
    public void setZoneDeviceCloud(final Long offlineId, final long zoneId, final long deviceId, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Not supported offline; a given callback gets a null id and INVALID_STATE_ERROR, and
     * heatingMode is passed in the id slot.
     */
    @Override
    public void zoneAdd(final Long offlineId, final Long deviceId, final String name, final Integer schedule, final long heatingMode, final IAsyncGetCallback<Long> callback) {
        if (callback != null) {
            callback.gotResult(null, offlineId, heatingMode, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Not supported offline; a given callback gets false and INVALID_STATE_ERROR.
     */
    @Override
    public void zoneRemove(final Long offlineId, final long zoneId, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Not supported offline; a given callback gets null, a null offline id and deviceId, with
     * INVALID_STATE_ERROR.
     */
    @Override
    public void deviceCloudAdd(final Long offlineId, final String registrationCode, final String registrationName, final RegistrationType registrationType, final int position, final long groupId, final long deviceId, final IAsyncGetCallback<HeaterLoginData> callback) {
        if (callback != null) {
            callback.gotResult(null, null, deviceId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Not supported offline; a given callback gets null and INVALID_STATE_ERROR.
     */
    @Override
    public void getDeviceAfterAdding(final Long offlineId, final long zoneId, final IAsyncGetCallback<DeviceWrapper> callback) {
        if (callback != null) {
            callback.gotResult(null, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * MAC-based overload, rejected the same way as the group-based deviceCloudAdd.
     */
    @Override
    public void deviceCloudAdd(final Long offlineId, final String registrationCode, final String registrationName, final RegistrationType registrationType, final int position, final String macId, final long deviceId, final IAsyncGetCallback<HeaterLoginData> callback) {
        if (callback != null) {
            callback.gotResult(null, null, deviceId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * With onlyCached set and fresh data, the cached device matching offlineId and zoneId is
     * returned at once. Otherwise, or when no cached device matches, the status is read again, and
     * the callback goes into the device slot of getOfflineDeviceAndZone.
     */
    @Override
    public void getDeviceImmediate(final Long offlineId, final long zoneId, final boolean onlyCached, final IAsyncGetCallback<DeviceWrapper> callback) {
        // Stops here when testIsNotStarted says so; the callback is passed in its get-callback
        // slot.
        if (testIsNotStarted(offlineId, zoneId, null, callback, null))
            return;

        if (onlyCached && !isDataNeedUpdate(offlineId)) {
            final DeviceWrapper cachedResult = findByIds(dataCache.devices, offlineId, zoneId);
            if (cachedResult != null) {
                callback.gotResult(cachedResult, offlineId, zoneId, null);
                return;
            }
        }

        getOfflineDeviceAndZone(offlineId, System.currentTimeMillis(), null, callback);
    }

    /**
     * These four zone setters reject with INVALID_STATE_ERROR. Unlike the other stubs they call
     * the callback without a null check, so a callback must be given.
     */
    @Override
    public void setZoneCalibrationTemp(final Long offlineId, final long zoneId, final int temp, final IAsyncSetCallback callback) {
        callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
    }

    @Override
    public void setZoneChildLock(final Long offlineId, final long zoneId, final boolean childLock, final IAsyncSetCallback callback) {
        callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
    }

    @Override
    public void setOpenWindowDetection(final Long offlineId, final long zoneId, final boolean openWindowDetection, final IAsyncSetCallback callback) {
        callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
    }

    @Override
    public void setAdaptiveStart(final Long offlineId, final long zoneId, final boolean adaptiveStart, final IAsyncSetCallback callback) {
        callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
    }

    /**
     * Not an override; it rejects with INVALID_STATE_ERROR and calls the callback without a null
     * check.
     */
    public void setScheduleInterval(final Long offlineId, final long zoneId, final HeatingModeWrapper previousScheduleInterval, final Long day, final long startTimeIndex, final long endTimeIndex, final long heatingModeId, final IAsyncSetCallback callback) {
        callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
    }

    /**
     * Merges one range (day, start, end, heating mode) into intervals already read, then writes
     * the list back in chunks. If the merge changed the list, the callback gets the write outcome
     * with scheduleId. If it did not, success is reported without a write, using requestId. A
     * failed read is reported as failure with the read error.
     */
    private void afterGotScheduleIntervalsForInsert(final long rangeDay, final long rangeStart, final long rangeEnd, final long rangeHeatingModeId, final IAsyncSetCallback callback, final long scheduleId, final List<ScheduleInterval> intervals, final Long offlineId, final long requestId, final ClientErrorHolder error) {
        // A null list or a non-zero error type from the read skips the merge entirely.
        if (intervals != null && (error == null || error.getErrorTypeId() == 0)) {
            if (insertAndNormalizeScheduleInterval(rangeDay, rangeStart, rangeEnd, rangeHeatingModeId, intervals)) {
                setScheduleIntervalsChunked(offlineId, scheduleId, intervals, (success, newOfflineId, newId, newError) -> {
                    if (success && (newError == null || newError.getErrorTypeId() == 0)) {
                        afterUpdateRequest(newOfflineId, true, null);
                        afterOfflineDeviceRequest(newOfflineId, true, false);
                        if (callback != null) {
                            callback.gotResult(true, newOfflineId, scheduleId, null);
                        }
                    } else {
                        afterOfflineDeviceRequest(newOfflineId, false, false);
                        if (callback != null) {
                            callback.gotResult(false, newOfflineId, scheduleId, newError);
                        }
                    }
                });
            } else {
                afterOfflineDeviceRequest(offlineId, true, false);
                if (callback != null) {
                    callback.gotResult(true, offlineId, requestId, error);
                }
            }
        } else {
            afterOfflineDeviceRequest(offlineId, false, false);
            if (callback != null) {
                callback.gotResult(false, offlineId, requestId, error);
            }
        }
    }

    /**
     * Not supported offline; the callback is called without a null check and gets
     * INVALID_STATE_ERROR.
     */
    @Override
    public void scheduleAddForZone(final Long offlineId, final Long copyId, final long zoneId, final String name, final String description, final long scheduleId, final IAsyncGetCallback<Long> callback) {
        callback.gotResult(null, offlineId, scheduleId, new ClientErrorHolder(INVALID_STATE_ERROR));
    }

    /**
     * Copying schedules is not supported offline; a given callback gets null and
     * INVALID_STATE_ERROR.
     */
    @Override
    public void scheduleAddCopy(final Long offlineId, final long scheduleId, final long heatingModeId, final IAsyncGetCallback<ScheduleWrapper> callback) {
        if (callback != null) {
            callback.gotResult(null, offlineId, scheduleId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Not supported offline; the callback is called without a null check.
     */
    @Override
    public void scheduleRemove(final Long offlineId, final long scheduleId, final IAsyncSetCallback callback) {
        callback.gotResult(false, offlineId, scheduleId, new ClientErrorHolder(INVALID_STATE_ERROR));
    }

    /**
     * Not supported offline; the callback is called without a null check.
     */
    @Override
    public void setScheduleNames(final Long offlineId, final long zoneId, final String finalName, final String finalDescription, final String scheduleSlot, final IAsyncSetCallback callback) {
        callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
    }

    /**
     * Answered from getLocalFirmwares for the given type and version, never with an error.
     */
    @Override
    public void getAvailableFirmwares(final Long offlineId, final long zoneId, final DeviceType deviceType, final String firmwareVersion, final IAsyncGetCallback<List<Firmware>> callback) {
        if (callback != null) {
            callback.gotResult(getLocalFirmwares(deviceType, firmwareVersion), offlineId, zoneId, null);
        }
    }

    /**
     * Answered from getLocalCompleteFirmware with no error; the result may be whatever that lookup
     * returns for the id.
     */
    @Override
    public void getCompleteFirmware(final Long offlineId, final long zoneId, final long firmwareId, final IAsyncGetCallback<Firmware> callback) {
        if (callback != null) {
            callback.gotResult(getLocalCompleteFirmware(firmwareId), offlineId, zoneId, null);
        }
    }

    /**
     * Firmware updates cannot be started through this call offline; a given callback gets false
     * and INVALID_STATE_ERROR.
     */
    @Override
    public void setUpdateFirmware(final Long offlineId, final long zoneId, final long firmwareId, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }


    /**
     * Not supported offline; a given callback gets false and INVALID_STATE_ERROR.
     */
    @Override
    public void setAutoFirmwareUpdateEnabled(final Long offlineId, final long zoneId, final boolean autoFirmwareUpdateEnabled, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }


    /**
     * Reports stale when the last data read failed, or when a wanted device on the current BSSID
     * (that device, or any device if offlineId is null) has an edit time after its fetch time, or
     * a fetch older than periodicRemoteUpdatesInterval. Devices that are not wanted or not on the
     * current BSSID never make it stale. Example: fetch at 10 000 ms, interval 120 000 ms, now 140
     * 000 ms; 130 000 is below 140 000, so the result is stale.
     */
    @Override
    public boolean isDataNeedUpdate(final Long offlineId) {
        if (dataCache.errorHolder.getErrorTypeId() != 0) return true;
        boolean allWantedDevicesOverdue = false;
        final int devicesCount = dataCache.devices.size();
        final long curTime = System.currentTimeMillis();
        for (int i = 0; i < devicesCount; i++) {
            final DeviceWrapper wrapper = dataCache.devices.get(i);
            final boolean isWanted = offlineId == null || offlineId.equals(wrapper.getOfflineId()) ? true : false;
            if (isWanted && wrapper.getOfflineData().isWantToConnect() && wrapper.getOfflineData().isCurrentBSSID()) {
                final long deviceRequestTime = wrapper.getOfflineData().getDataTime();
                if (deviceRequestTime < wrapper.getOfflineData().getDataEditTime() || deviceRequestTime + this.periodicRemoteUpdatesInterval < curTime) {
                    allWantedDevicesOverdue = true;
                    break;
                }
            }
        }
        if (offlineId == null) {
            // Only the all-devices query also checks these global times, because they are not kept
            // per device.
            allWantedDevicesOverdue = dataCache.dataTime < removedDevicesTime || dataCache.dataTime < connectionWantedChangeTime ? true : allWantedDevicesOverdue;
        }
        return allWantedDevicesOverdue;
    }


    /**
     * Applies the rules of isDataNeedUpdate to schedule fetch and edit times, with the two-minute
     * schedule interval and the schedule removal time.
     */
    @Deprecated
    private boolean isSchedulesNeedUpdate(final Long offlineId) {
        if (schedulesErrorHolder.getErrorTypeId() != 0) return true;
        boolean allWantedDevicesOverdue = false;
        final int devicesCount = dataCache.devices.size();
        final long curTime = System.currentTimeMillis();
        for (int i = 0; i < devicesCount; i++) {
            final DeviceWrapper wrapper = dataCache.devices.get(i);
            final boolean isWanted = offlineId == null || offlineId.equals(wrapper.getOfflineId()) ? true : false;
            if (isWanted && wrapper.getOfflineData().isWantToConnect() && wrapper.getOfflineData().isCurrentBSSID()) {
                final long deviceRequestTime = wrapper.getOfflineData().getSchedulesTime();
                if (deviceRequestTime < wrapper.getOfflineData().getSchedulesEditTime() || deviceRequestTime + this.periodicRemoteUpdateSchedulesInterval < curTime) {
                    allWantedDevicesOverdue = true;
                    break;
                }
            }
        }
        if (offlineId == null) {
            allWantedDevicesOverdue = schedulesTime < removedSchedulesTime || schedulesTime < connectionWantedChangeTime ? true : allWantedDevicesOverdue;
        }
        return allWantedDevicesOverdue;
    }


    /**
     * Applies the same rules to heating mode times. The age check uses
     * periodicRemoteUpdateSchedulesInterval, which, like the heating mode interval, is two
     * minutes.
     */
    @Deprecated
    private boolean isHeatingModesNeedUpdate(final Long offlineId) {
        if (heatingModesErrorHolder.getErrorTypeId() != 0) return true;
        boolean allWantedDevicesOverdue = false;
        final int devicesCount = dataCache.devices.size();
        final long curTime = System.currentTimeMillis();
        for (int i = 0; i < devicesCount; i++) {
            final DeviceWrapper wrapper = dataCache.devices.get(i);
            final boolean isWanted = offlineId == null || offlineId.equals(wrapper.getOfflineId()) ? true : false;
            if (isWanted && wrapper.getOfflineData().isWantToConnect() && wrapper.getOfflineData().isCurrentBSSID()) {
                final long deviceRequestTime = wrapper.getOfflineData().getHeatingModesTime();
                if (deviceRequestTime < wrapper.getOfflineData().getHeatingModesEditTime() || deviceRequestTime + this.periodicRemoteUpdateSchedulesInterval < curTime) {
                    allWantedDevicesOverdue = true;
                    break;
                }
            }
        }
        if (offlineId == null) {
            allWantedDevicesOverdue = heatingModesTime < removedHeatingModesTime || heatingModesTime < connectionWantedChangeTime ? true : allWantedDevicesOverdue;
        }
        return allWantedDevicesOverdue;
    }


    /**
     * Returns this device's heating modes. For a known device with stale modes, they are read from
     * the device and the filtered list is returned after the read, or null if the read fails.
     * Otherwise the cached list is filtered by offline id at once, and an unknown device gets null
     * with no error.
     */
    @Override
    public void getHeatingModesForZone(final Long offlineId, final long zoneId, final IAsyncGetCallback<List<HeatingModeWrapper>> callback) {
        if (testIsNotStarted(offlineId, zoneId, null, callback, null))
            return;

        final DeviceWrapper device = getDeviceByOfflineId(offlineId);
        List<HeatingModeWrapper> result = null;
        if (device != null && isHeatingModesNeedUpdate(offlineId)) {
            getOfflineDeviceHeatingModes(device, offlineId, zoneId, System.currentTimeMillis(), new IAsyncGetCallback() {
                @Override
                public void gotResult(final Object successObj, final Long newOfflineId, final long newZoneId, final ClientErrorHolder newError) {
                    List<HeatingModeWrapper> resultList = null;
                    // The inner callback receives a Boolean read result, so success needs a true
                    // value and no error type.
                    boolean success = successObj != null && (Boolean) successObj && (newError == null || newError.getErrorTypeId() == 0);
                    if (success) {
                        resultList = new ArrayList<>();
                        filterOfflineDeviceList(heatingModes, resultList, newOfflineId);
                    }
                    if (callback != null) {
                        callback.gotResult(resultList, newOfflineId, newZoneId, newError);
                    }
                }
            });
        } else {
            if (device != null) {
                result = new ArrayList<>();
                filterOfflineDeviceList(heatingModes, result, offlineId);
            }

            // The callback is called here without a null check.
            callback.gotResult(result, offlineId, zoneId, null);
        }

    }

    /**
     * Writes a new target temperature for one heating mode. The mode must belong to the device
     * named by offlineId; a null mode, a mode without id or a mode of another device fails with
     * UnexpectedState. A null target becomes 2000. A clean write marks the device's heating modes
     * stale so the next read picks up the change.
     */
    public void setHeatingModeTargetTemp(final Long offlineId, final Long zoneId, final HeatingModeWrapper heatingMode, final Integer targetTemperature, IAsyncSetCallback callback) {
        final Long heatingModeId = heatingMode != null ? heatingMode.getEntityId() : null;
        // The heating mode id also serves as the reported id, and 0 is used when there is none.
        if (testIsNotStarted(offlineId, heatingModeId != null ? heatingModeId : 0, callback, null, null))
            return;


        // Offline ids are compared with equals, and a null offlineId only matches a mode whose
        // offline id is also null.
        if (heatingModeId == null || (offlineId != null ? !offlineId.equals(heatingMode.getOfflineId()) : heatingMode.getOfflineId() != null)) {
            if (callback != null) {
                callback.gotResult(false, offlineId, heatingModeId != null ? heatingModeId : 0, new ClientErrorHolder(ClientErrorType.UnexpectedState));
            }
            return;
        }

        // 2000 is the value this class uses wherever no target temperature is given.
        final int temp = targetTemperature != null ? targetTemperature : 2000;

        final IAsyncSetCallback finalCallback = callback;
        final long finalHeatingModeId = heatingModeId;
        connManager.requestSetHeatingModeTargetTemp(offlineId, heatingModeId, temp, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                if (success && (error == null || error.getErrorTypeId() == 0)) {
                    invalidateHeatingModes(offlineId);
                }
                // afterUpdateRequest invalidates the device data on a clean write, and
                // afterOfflineDeviceRequest clears the unreliable-BSSID flag on success. A failure
                // here keeps the connection, because the third argument is false.
                afterUpdateRequest(offlineId, success, error);
                afterOfflineDeviceRequest(offlineId, success, false);
                if (finalCallback != null) {
                    finalCallback.gotResult(success, offlineId, finalHeatingModeId, error);
                }
            }
        });
    }

    /**
     * Performs the same write as setHeatingModeTargetTemp, but checks the started state before
     * looking at the mode and reports zoneId instead of the mode id.
     */
    @Override
    public void setZoneHeatingModeTargetTemp(final Long offlineId, final long zoneId, final HeatingModeWrapper heatingMode, final Integer targetTemperature, IAsyncSetCallback callback) {
        if (testIsNotStarted(offlineId, zoneId, callback, null, null))
            return;

        final Long heatingModeId = heatingMode != null ? heatingMode.getEntityId() : null;

        if (heatingModeId == null || (offlineId != null ? !offlineId.equals(heatingMode.getOfflineId()) : heatingMode.getOfflineId() != null)) {
            if (callback != null) {
                callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(ClientErrorType.UnexpectedState));
            }
            return;
        }

        final int temp = targetTemperature != null ? targetTemperature : 2000;
        final IAsyncSetCallback finalCallback = callback;
        final long finalZoneEntityId = zoneId;
        connManager.requestSetHeatingModeTargetTemp(offlineId, heatingModeId, temp, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                if (success && (error == null || error.getErrorTypeId() == 0)) {
                    invalidateHeatingModes(offlineId);
                }
                afterUpdateRequest(offlineId, success, error);
                afterOfflineDeviceRequest(offlineId, success, false);
                if (finalCallback != null) {
                    finalCallback.gotResult(success, offlineId, finalZoneEntityId, error);
                }
            }
        });
    }

    /**
     * Writes a zone's target temperature, using 2000 when none is given. On success the cached
     * zone, if found, takes the new value directly instead of being read again and is returned. On
     * failure, or when the zone is not cached, the callback gets null with the write error.
     */
    @Override
    public void setZoneTargetTemp(final Long offlineId, final long zoneId, final Integer temperatureWanted, final boolean tryForce, final IAsyncGetCallback<ZoneWrapper> callback) {
        if (testIsNotStarted(offlineId, zoneId, null, callback, null))
            return;

        final int temp = temperatureWanted != null ? temperatureWanted : 2000;
        final IAsyncGetCallback<ZoneWrapper> finalCallback = callback;
        final long finalZoneEntityId = zoneId;
        final Integer temperatureWantedToUse = temperatureWanted != null ? temperatureWanted : 2000;

        connManager.requestSetTargetTemp(offlineId, temp, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                afterOfflineDeviceRequest(offlineId, success, false);
                ZoneWrapper newZone = null;
                if (success) {
                    newZone = findByIds(dataCache.zones, offlineId, finalZoneEntityId);
                    if (newZone != null) {
                        newZone.getEntity().setTargetTemperature(temperatureWantedToUse);
                    }
                }
                if (finalCallback != null) {
                    finalCallback.gotResult(newZone, offlineId, finalZoneEntityId, error);
                }
            }
        });
    }

    /**
     * Sends the away flag and time window. On success the status is read again and the callback
     * gets the refreshed zone from getOfflineDeviceAndZone, which reports -1 instead of zoneId. On
     * failure it gets null and zoneId.
     */
    @Override
    public void setZoneAway(final Long offlineId, final long zoneId, final boolean active, final Timestamp startTimeWanted, final Timestamp stopTimeWanted, final Integer temperatureWanted, final IAsyncGetCallback<ZoneWrapper> callback) {
        if (testIsNotStarted(offlineId, zoneId, null, callback, null))
            return;

        final IAsyncGetCallback<ZoneWrapper> finalCallback = callback;
        final long finalZoneEntityId = zoneId;
        connManager.requestSetAway(offlineId, active, startTimeWanted, stopTimeWanted, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                afterOfflineDeviceRequest(offlineId, success, false);
                if (success) {
                    final long curReqTime = System.currentTimeMillis();
                    getOfflineDeviceAndZone(offlineId, curReqTime, finalCallback, null);
                } else {
                    if (finalCallback != null) {
                        finalCallback.gotResult(null, offlineId, finalZoneEntityId, error);
                    }
                }
            }
        });
    }

    /**
     * Makes a schedule the device's active one. The schedule must belong to the same device; a
     * mismatch is logged, and a null schedule or a mismatch fails with UnexpectedState. On success
     * the zone is read again so the callback sees the new active schedule.
     */
    @Override
    public void setZoneActiveSchedule(final Long offlineId, final long zoneId, final ScheduleWrapper scheduleSlot, final boolean active, final IAsyncGetCallback<ZoneWrapper> callback) {
        if (testIsNotStarted(offlineId, zoneId, null, callback, null))
            return;

        final Long scheduleId = scheduleSlot != null ? scheduleSlot.getEntityId() : null;

        if (scheduleId == null || (offlineId != null ? !offlineId.equals(scheduleSlot.getOfflineId()) : scheduleSlot.getOfflineId() != null)) {
            if (scheduleId != null) {
                Log.e(LOG_TAG, "setZoneActiveSchedule different devices");
            }
            if (callback != null) {
                callback.gotResult(null, offlineId, zoneId, new ClientErrorHolder(ClientErrorType.UnexpectedState));
            }
            return;
        }

        final IAsyncGetCallback<ZoneWrapper> finalCallback = callback;
        final long finalZoneEntityId = zoneId;
        connManager.requestSetActiveSchedule(offlineId, scheduleId, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                afterOfflineDeviceRequest(offlineId, success, false);
                if (success) {
                    final long curReqTime = System.currentTimeMillis();
                    getOfflineDeviceAndZone(offlineId, curReqTime, finalCallback, null);
                } else {
                    if (finalCallback != null) {
                        finalCallback.gotResult(null, offlineId, finalZoneEntityId, error);
                    }
                }
            }
        });
    }

    /**
     * Manual valve control is not supported offline; a given callback gets null and
     * INVALID_STATE_ERROR.
     */
    @Override
    public void setZoneManualControl(Long offlineId, long zoneId, boolean open, boolean gradual, IAsyncGetCallback<ZoneWrapper> callback) {
        if (callback != null) {
            callback.gotResult(null, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Renames through the same device name write that setDeviceName uses. A clean write
     * invalidates the device data so the next read shows the new name.
     */
    @Override
    public void setZoneName(final Long offlineId, final long zoneId, final String name, final IAsyncSetCallback callback) {
        if (testIsNotStarted(offlineId, zoneId, callback, null, null))
            return;

        final IAsyncSetCallback finalCallback = callback;
        final long finalZoneEntityId = zoneId;
        connManager.requestSetName(offlineId, name, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                afterUpdateRequest(offlineId, success, error);
                afterOfflineDeviceRequest(offlineId, success, false);
                if (finalCallback != null) {
                    finalCallback.gotResult(success, offlineId, finalZoneEntityId, error);
                }
            }
        });
    }

    /**
     * Chooses the heating mode the device uses while away. Mode ownership is checked and
     * mismatches are logged as in setZoneActiveSchedule.
     */
    public void setZoneAwayModeHeatingMode(final Long offlineId, final long zoneId, final HeatingModeWrapper heatingMode, final IAsyncSetCallback callback) {
        if (testIsNotStarted(offlineId, zoneId, callback, null, null))
            return;

        final Long heatingModeId = heatingMode != null ? heatingMode.getEntityId() : null;

        if (heatingModeId == null || (offlineId != null ? !offlineId.equals(heatingMode.getOfflineId()) : heatingMode.getOfflineId() != null)) {
            if (heatingModeId != null) {
                Log.e(LOG_TAG, "setZoneAwayModeHeatingMode different devices");
            }
            if (callback != null) {
                callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(ClientErrorType.UnexpectedState));
            }
            return;
        }

        final IAsyncSetCallback finalCallback = callback;
        final long finalZoneEntityId = zoneId;
        connManager.requestSetAwayHeatingMode(offlineId, heatingModeId, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                afterUpdateRequest(offlineId, success, error);
                afterOfflineDeviceRequest(offlineId, success, false);
                if (finalCallback != null) {
                    finalCallback.gotResult(success, offlineId, finalZoneEntityId, error);
                }
            }
        });
    }

    /**
     * Turns a device found by scanning into a known device once its descriptor has been read. The
     * internal id derived from the descriptor decides whether a stored device already exists. If
     * one does, it is refreshed with the scanned hotspot data and the scanned placeholder is
     * dropped if it was only pending. If not, the scanned entry itself is filled. The result is
     * set as wanted, handed to the connection manager and saved.
     */
    public void deviceOfflinePromoteUnreliableDevice(final DeviceDescriptor descriptor, final Long offlineId, final long zoneId, final IAsyncGetCallback<DeviceWrapper> callback) {
        if (testIsNotStarted(offlineId, zoneId, null, callback, null))
            return;

        final DeviceWrapper heater = getDeviceByOfflineId(offlineId);

        if (heater == null) {
            if (callback != null) {
                callback.gotResult(null, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
            }
            return;
        }

        // Without an internal id the descriptor cannot be matched against stored devices, so the
        // call fails.
        final Long internalDeviceId = AdaxDeviceUtils.getInternalDeviceId(descriptor);
        if (internalDeviceId == null) {
            if (callback != null) {
                callback.gotResult(null, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
            }
            return;
        }

        final String hotspotSSID = heater.getOfflineData().getHotspotSSID();
        final String hotspotBSSID = heater.getOfflineData().getHotspotBSSID();
        final String hotspotPassword = heater.getOfflineData().getHotspotPassword();
        final String ipString = EntityWrapperUtils.getIpString(heater);

        final DeviceWrapper existingHeater = getHeaterByInternalId(internalDeviceId);
        DeviceWrapper resHeater = null;
        if (existingHeater != null) {
            resHeater = existingHeater;
            // setOfflineDeviceWrapperFields replaces the offline data object. The existing entry
            // therefore gets a new wrapper id, all its fetch and edit times restart at 0, and it
            // is marked scanned and on the current BSSID.
            setOfflineDeviceWrapperFields(existingHeater, existingHeater.getOfflineId(), ipString, descriptor, hotspotSSID, hotspotBSSID, hotspotPassword, false, true, false, true, null);
            if (existingHeater != heater) {
                // Only a placeholder that was never promoted is removed; a stored device that is
                // not a pending hotspot stays in the list.
                if (heater.getOfflineData().isJustPendingHotspot()) {
                    dataCache.devices.remove(heater);
                }
            }
        } else {
            resHeater = heater;
            final Long newOfflineId = heater.getOfflineId();
            setOfflineDeviceWrapperFields(resHeater, newOfflineId, ipString, descriptor, hotspotSSID, hotspotBSSID, hotspotPassword, false, true, false, true, null);
        }

        final Long finalOfflineId = resHeater.getOfflineId();
        // The fresh offline data starts with want-to-connect false and current-BSSID true, so this
        // call goes through and clears the wish on every other device.
        setWantToConnect(finalOfflineId, true);

        connManager.addDevice(finalOfflineId, resHeater.getOfflineData());

        afterUpdateRequest(finalOfflineId, true, null);

        // Saved at once so the promoted device survives a restart; saveLocalDataStore leaves out
        // any pending hotspots.
        saveLocalDataStore();

        if (callback != null) {
            // The callback reports the offlineId it was given, which can differ from the returned
            // device's offline id when an existing entry was reused.
            callback.gotResult(resHeater, offlineId, zoneId, null);
        }
    }

    /**
     * Changes the device's hotspot password. On success the new password is kept on the cached
     * device found by offlineId and deviceId, and the store is saved after the callback has run.
     */
    public void deviceOfflineSetPassword(final Long offlineId, final long deviceId, final String newPassword, final IAsyncSetCallback callback) {
        if (testIsNotStarted(offlineId, deviceId, callback, null, null))
            return;

        final IAsyncSetCallback finalCallback = callback;
        final long finalDeviceEntityId = deviceId;
        final String finalNewPassword = newPassword;

        connManager.requestSetPassword(offlineId, false, finalNewPassword, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                if (success) {
                    final DeviceWrapper deviceWrapper = findByIds(dataCache.devices, offlineId, finalDeviceEntityId);
                    if (deviceWrapper != null) {
                        deviceWrapper.getOfflineData().setHotspotPassword(finalNewPassword);
                    } else {
                        Log.e(LOG_TAG, "changed password, but device is missing!");
                    }
                }
                afterUpdateRequest(offlineId, success, error);
                afterOfflineDeviceRequest(offlineId, success, false);
                if (finalCallback != null) {
                    finalCallback.gotResult(success, offlineId, finalDeviceEntityId, error);
                }
                if (success) {
                    saveLocalDataStore();
                }
            }
        });
    }

    /**
     * Forgets a device: its connector, its wrapper, and every zone, heating mode and schedule tied
     * to its offline id. The callback learns whether anything was removed and never gets an error.
     * Removing the last device stamps removedDevicesTime so the next all-devices freshness check
     * reports stale. The connection recheck runs last, after the callback.
     */
    @Override
    public void deviceRemove(final Long offlineId, final long zoneId, final IAsyncSetCallback callback) {
        if (testIsNotStarted(offlineId, zoneId, callback, null, null))
            return;

        boolean hasChanges = false;

        final boolean removed = connManager.removeDevice(offlineId);
        if (removed) {
            hasChanges = true;
        }

        final DeviceWrapper device = getDeviceByOfflineId(offlineId);
        if (device != null) {
            dataCache.devices.remove(device);
            hasChanges = true;
        }

        hasChanges = removeDeviceDataDependencies(offlineId) ? true : hasChanges;
        afterUpdateRequest(offlineId, hasChanges, null);
        // These run after the wrapper is gone, so getDeviceByOfflineId finds nothing and every
        // remaining device gets a fresh edit time.
        invalidateHeatingModes(offlineId);
        invalidateSchedules(offlineId);

        if (dataCache.devices != null && dataCache.devices.size() == 0) {
            removedDevicesTime = System.currentTimeMillis();
        }

        if (callback != null) {
            callback.gotResult(hasChanges, offlineId, zoneId, null);
        }

        doRecheckConnection();
    }

    /**
     * Renames the device through the connection manager. zoneId is reported back as the device
     * entity id, and a clean write invalidates the device data.
     */
    @Override
    public void setDeviceName(final Long offlineId, final long zoneId, final String name, final IAsyncSetCallback callback) {
        if (testIsNotStarted(offlineId, zoneId, callback, null, null))
            return;

        final IAsyncSetCallback finalCallback = callback;
        final long finalDeviceEntityId = zoneId;
        connManager.requestSetName(offlineId, name, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                afterUpdateRequest(offlineId, success, error);
                afterOfflineDeviceRequest(offlineId, success, false);
                if (finalCallback != null) {
                    finalCallback.gotResult(success, offlineId, finalDeviceEntityId, error);
                }
            }
        });
    }

    /**
     * Plug control is not supported offline; a given callback gets false and INVALID_STATE_ERROR.
     */
    @Override
    public void setPlugState(final Long offlineId, final long zoneId, final boolean state, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Not supported offline; a given callback gets false and INVALID_STATE_ERROR.
     */
    @Override
    public void setPlugManualControl(final Long offlineId, final long zoneId, final boolean manualControl, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Rated power cannot be set offline; a given callback gets false and INVALID_STATE_ERROR.
     */
    @Override
    public void setDeviceRatedPower(final Long offlineId, final long zoneId, final Integer ratedPower, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Refreshes the device's schedule list and then looks up the schedule by offline id and
     * scheduleId. A failed refresh or an unknown schedule gives null, and an unknown device fails
     * inside getOfflineDeviceSchedules with INVALID_STATE_ERROR.
     */
    @Override
    public void getScheduleImmediate(final Long offlineId, final long scheduleId, final IAsyncGetCallback<ScheduleWrapper> callback) {
        if (testIsNotStarted(offlineId, scheduleId, null, callback, null))
            return;

        final IAsyncGetCallback internalCallback = new IAsyncGetCallback<Boolean>() {
            @Override
            public void gotResult(final Boolean success, final Long newDeviceOfflineId, final long newId, final ClientErrorHolder newError) {
                final ScheduleWrapper result = success != null && success ? findByIds(schedules, newDeviceOfflineId, newId) : null;
                if (callback != null) {
                    callback.gotResult(result, newDeviceOfflineId, newId, newError);
                }
            }
        };

        getOfflineDeviceSchedules(getDeviceByOfflineId(offlineId), offlineId, scheduleId, System.currentTimeMillis(), internalCallback);
    }

    /**
     * Mirrors getDeviceImmediate for zones: a fresh cache with onlyCached set answers at once, and
     * anything else reads the status and uses the zone slot.
     */
    @Override
    public void getZoneImmediate(final Long offlineId, final long zoneId, final boolean onlyCached, final IAsyncGetCallback<ZoneWrapper> callback) {
        if (testIsNotStarted(offlineId, zoneId, null, callback, null))
            return;

        if (onlyCached && !isDataNeedUpdate(offlineId)) {
            final ZoneWrapper cachedResult = findByIds(dataCache.zones, offlineId, zoneId);
            if (cachedResult != null) {
                callback.gotResult(cachedResult, offlineId, zoneId, null);
                return;
            }
        }

        getOfflineDeviceAndZone(offlineId, System.currentTimeMillis(), callback, null);
    }

    /**
     * Reads one schedule's intervals from the device; a payload that is not a List, or any error
     * type, yields null. For connection bookkeeping the read counts as successful whenever a
     * payload arrived, even with an error.
     */
    @Override
    public void getScheduleIntervals(final Long offlineId, final long scheduleId, final IAsyncGetCallback<List<ScheduleInterval>> callback) {
        if (testIsNotStarted(offlineId, scheduleId, null, callback, null))
            return;

        final IAsyncGetCallback finalCallback = callback;
        final long finalScheduleEntityId = scheduleId;
        connManager.requestReadScheduleIntervals(offlineId, scheduleId, new AdaxDeviceConnector.IReadCallback() {
            @Override
            public void onRead(final Object listObj, final Long offlineId, final ClientErrorHolder error) {
                final List<ScheduleInterval> list = listObj instanceof List ? (List<ScheduleInterval>) listObj : null;
                final List<ScheduleInterval> resList = error == null || error.getErrorTypeId() == 0 ? list : null;
                afterOfflineDeviceRequest(offlineId, listObj != null, false);
                if (finalCallback != null) {
                    finalCallback.gotResult(resList, offlineId, finalScheduleEntityId, error);
                }
            }
        });
    }

    /**
     * Replaces all intervals of one schedule. Per-day writes (day not null) are rejected with
     * INVALID_STATE_ERROR, and lists that fail EntityUtils.isValidIntervals fail with
     * UnexpectedState. The list is then renumbered, sent in chunks, and a clean write invalidates
     * the device data.
     */
    public void setScheduleIntervals(final Long offlineId, final long scheduleId, final List<ScheduleInterval> intervals, final Long day, final IAsyncSetCallback callback) {
        if (testIsNotStarted(offlineId, scheduleId, callback, null, null))
            return;

        if (day != null) {
            if (callback != null) {
                callback.gotResult(false, offlineId, scheduleId, new ClientErrorHolder(INVALID_STATE_ERROR));
            }
            return;
        }

        if (!EntityUtils.isValidIntervals(intervals)) {
            if (callback != null) {
                callback.gotResult(false, offlineId, scheduleId, new ClientErrorHolder(ClientErrorType.UnexpectedState));
            }
            return;
        }

        final int intervalsCount = intervals != null ? intervals.size() : 0;
        // Ids restart at 1 on every write and change the caller's objects; a list of three gets
        // ids 1, 2 and 3 whatever they were before.
        long nextIntervalIdValue = 1;
        for (int i = 0, n = intervalsCount; i < n; i++, nextIntervalIdValue++) {
            intervals.get(i).setId(nextIntervalIdValue);
        }
        setScheduleIntervalsChunked(offlineId, scheduleId, intervals, (success, newOfflineId, newId, error) -> {
            if (success && (error == null || error.getErrorTypeId() == 0)) {
                afterUpdateRequest(newOfflineId, true, null);
                afterOfflineDeviceRequest(newOfflineId, true, false);
                if (callback != null) {
                    callback.gotResult(true, newOfflineId, newId, null);
                }
            } else {
                afterOfflineDeviceRequest(newOfflineId, false, false);
                if (callback != null) {
                    callback.gotResult(false, newOfflineId, newId, error);
                }
            }
        });
    }


    /**
     * Returns this device's schedules under the same rules as getHeatingModesForZone. A refresh
     * here stores the locally built default schedules rather than reading them from the device.
     */
    @Override
    public void getSchedulesForZone(final Long offlineId, final long zoneId, final IAsyncGetCallback<List<ScheduleWrapper>> callback) {
        if (testIsNotStarted(offlineId, zoneId, null, callback, null))
            return;

        final DeviceWrapper device = getDeviceByOfflineId(offlineId);
        List<ScheduleWrapper> result = null;
        if (device != null && isSchedulesNeedUpdate(offlineId)) {
            getOfflineDeviceSchedules(device, offlineId, zoneId, System.currentTimeMillis(), new IAsyncGetCallback() {
                @Override
                public void gotResult(final Object successObj, final Long newOfflineId, final long newZoneId, final ClientErrorHolder newError) {
                    List<ScheduleWrapper> resultList = null;
                    boolean success = successObj != null && (Boolean) successObj && (newError == null || newError.getErrorTypeId() == 0);
                    if (success) {
                        resultList = new ArrayList<>();
                        filterOfflineDeviceList(schedules, resultList, newOfflineId);
                    }
                    if (callback != null) {
                        callback.gotResult(resultList, newOfflineId, newZoneId, newError);
                    }
                }
            });
        } else {
            if (device != null) {
                result = new ArrayList<>();
                filterOfflineDeviceList(schedules, result, offlineId);
            }
            // The callback is called here without a null check.
            callback.gotResult(result, offlineId, zoneId, null);
        }
    }

    /**
     * Checks the started state first, then rejects; when stopped, the callback is answered through
     * testIsNotStarted instead.
     */
    @Override
    public void getScheduleInfo(final Long offlineId, final long scheduleId, final IAsyncGetCallback<ScheduleInfo> callback) {
        if (testIsNotStarted(offlineId, scheduleId, null, callback, null))
            return;

        if (callback != null) {
            callback.gotResult(null, offlineId, scheduleId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Checks the started state, then rejects with INVALID_STATE_ERROR.
     */
    @Override
    public void setScheduleInfo(final Long offlineId, final long scheduleId, final ScheduleInfo scheduleInfo, final Long vacationInterval, final IAsyncSetCallback callback) {
        if (testIsNotStarted(offlineId, scheduleId, callback, null, null))
            return;

        if (callback != null) {
            callback.gotResult(false, offlineId, scheduleId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Each subscription change re-evaluates scanning, which updateHotspotScanState runs only while
     * the manager is started and isWithHomesInfoSubscribers holds.
     */
    @Override
    public boolean addGetHomesInfoCallback(final IAsyncGetHomesCallback callback, final boolean getLatest) {
        final boolean result = super.addGetHomesInfoCallback(callback, getLatest);
        updateHotspotScanState();
        return result;
    }

    /**
     * Removing a subscriber can stop scanning once none are left.
     */
    @Override
    public void removeGetHomesInfoCallback(final IAsyncGetHomesCallback callback) {
        super.removeGetHomesInfoCallback(callback);
        updateHotspotScanState();
    }


    /**
     * Sets whether a device is wanted for connection. Turning it on is refused for a device not on
     * the current BSSID. Any change invalidates that device's data, schedules and heating modes
     * and stamps connectionWantedChangeTime. Turning it on also clears the wish on every other
     * device, so at most one device is wanted after a true return. An unknown device or no change
     * returns false.
     */
    @Override
    public boolean setWantToConnect(final Long offlineId, final boolean newWantToConnect) {
        final DeviceWrapper device = getDeviceByOfflineId(offlineId);
        if (device != null && device.getOfflineData().isWantToConnect() != newWantToConnect) {
            if (newWantToConnect && !device.getOfflineData().isCurrentBSSID()) { // not connected
                return false;
            }
            device.getOfflineData().setWantToConnect(newWantToConnect);
            invalidateData(offlineId);
            invalidateSchedules(offlineId);
            invalidateHeatingModes(offlineId);
            connectionWantedChangeTime = System.currentTimeMillis();
            if (newWantToConnect) { // not more than one
                final int devicesCount = dataCache.devices.size();
                if (devicesCount > 0) {
                    for (int i = 0; i < devicesCount; i++) {
                        final DeviceWrapper d = dataCache.devices.get(i);
                        final Long currentOfflineId = d.getOfflineId();
                        final boolean isThisSame = offlineId != null ? offlineId.equals(currentOfflineId) : (currentOfflineId == null);
                        if (isThisSame) {
                            // ok
                        } else {
                            d.getOfflineData().setWantToConnect(false);
                            invalidateData(currentOfflineId);
                            invalidateSchedules(currentOfflineId);
                            invalidateHeatingModes(currentOfflineId);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Caches the password on the device found by offline id and saves the store; an unknown device
     * is ignored.
     */
    @Override
    public void setUsedPassword(final Long offlineId, Long deviceId, String password) {
        final DeviceWrapper device = getDeviceByOfflineId(offlineId);
        setUsedPassword(device, password);
    }

    /**
     * Energy history is not available offline; a given callback gets null and INVALID_STATE_ERROR.
     */
    @Override
    public void getZoneEnergyInfo(Long offlineId, long zoneId, int firstDayOfYear, int lastDayOfYear, IAsyncGetCallback<EnergyInfo> callback) {
        if (callback != null) {
            callback.gotResult(null, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Group energy history is rejected the same way as zone energy history.
     */
    @Override
    public void getGroupEnergyInfo(Long offlineId, long groupId, int firstDayOfYear, int lastDayOfYear, IAsyncGetCallback<EnergyInfo> callback) {
        if (callback != null) {
            callback.gotResult(null, offlineId, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Rejected offline; groupId is reported both as the offline id and as the id.
     */
    @Override
    public void getRegions(long groupId, Double latitudeWanted, Double longitudeWanted, String nameWanted, long parentRegionId, IAsyncGetCallback<List<Region>> callback) {
        if (callback != null) {
            callback.gotResult(null, groupId, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Push registration is rejected offline, with a null offline id.
     */
    @Override
    public void setRegisterForPushNotifications(long groupId, String token, IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Push unregistration is rejected offline, with a null offline id.
     */
    @Override
    public void setUnregisterForPushNotifications(long groupId, String token, IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * No client version is known offline, so null is returned.
     */
    @Override
    public String getLatestAndroidClientVersion() {
        return null;
    }

    /**
     * Each group, invitation and service link method from here through
     * setRemoteUserServiceClientLinkName answers a given callback with INVALID_STATE_ERROR, a null
     * offline id and groupId.
     */
    @Override
    public void getOwnedGroupUsers(final long groupId, final IAsyncGetCallback<List<UserInGroup>> callback) {
        if (callback != null) {
            callback.gotResult(null, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void removeUserFromGroup(final long groupId, final long userId, final long requestId, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void setGroupName(final long groupId, final String groupName, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void groupAdd(final String groupName, final long groupId, final IAsyncGetCallback<Long> callback) {
        if (callback != null) {
            callback.gotResult(null, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void groupRemove(final long groupId, IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void getInvitations(final long groupId, final IAsyncGetCallback<List<Invitation>> callback) {
        if (callback != null) {
            callback.gotResult(null, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void invitationAdd(final long groupId, final String inviteEmail, final String inviteCode, final Long deviceId, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void invitationRemove(final long groupId, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void getInvitedTo(final long groupId, final IAsyncGetCallback<List<Invitation>> callback) {
        if (callback != null) {
            callback.gotResult(null, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void setInvitationAccepted(final long groupId, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void setInvitationRejected(final long groupId, final IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void getRemoteUserServiceClientLinks(long groupId, IAsyncGetCallback<List<RemoteUserServiceClientLink>> callback) {
        if (callback != null) {
            callback.gotResult(null, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void remoteUserServiceClientLinkAdd(long groupId, String serviceName, IAsyncGetCallback<RemoteUserServiceClientLink> callback) {
        if (callback != null) {
            callback.gotResult(null, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void remoteUserServiceClientLinkRemove(long groupId, IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void setRemoteUserServiceClientLinkName(long groupId, String serviceName, IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, groupId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void setZoneTemperatureEvents(Long offlineId, long zoneId, boolean enabled, int hysteresis, int intervals, IAsyncSetCallback callback) {
        if (testIsNotStarted(offlineId, zoneId, callback, null, null))
            return;
    }

    /**
     * Temperature history is not available offline; a given callback gets null and
     * INVALID_STATE_ERROR.
     */
    @Override
    public void getLastTemperaturesLogs(Long offlineId, long zoneId, IAsyncGetCallback<List<TemperaturesLog>> callback) {
        if (callback != null) {
            callback.gotResult(null, offlineId, zoneId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    /**
     * Each user account method from here through unlinkGoogleHome answers a given callback with
     * INVALID_STATE_ERROR, a null offline id and userId.
     */
    @Override
    public void getUserInfo(final long userId, IAsyncGetCallback<UserLoginData> callback) {
        if (callback != null) {
            callback.gotResult(null, null, userId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void setUserGeneralFields(long userId, String firstName, String lastName, CloudUserLoginData cloudData, IAsyncGetCallback<UserLoginData> callback) {
        if (callback != null) {
            callback.gotResult(null, null, userId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void setAcceptTermsTime(long userId, Long acceptTermsTime, IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, userId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void setCloseAccount(long userId, IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, userId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }

    @Override
    public void unlinkGoogleHome(long userId, IAsyncSetCallback callback) {
        if (callback != null) {
            callback.gotResult(false, null, userId, new ClientErrorHolder(INVALID_STATE_ERROR));
        }
    }


    /**
     * Keeps the password in the wrapper's cache through EntityWrapperUtils and saves the store
     * right after; a null device is ignored.
     */
    protected void setUsedPassword(final DeviceWrapper device, final String password) {
        if (device != null) {
            EntityWrapperUtils.setCachedPassword(device, password);
            saveLocalDataStore();
        }
    }


    @Override
    @Deprecated
    public void forceInvalidateData() {
    }


    /**
     * Resets the shared error, then reads the status of each stale device. A failed read is logged
     * and copied into dataCache.errorHolder, which keeps isDataNeedUpdate reporting stale. More
     * than one stale device is logged as unexpected, yet every one is requested.
     */
    protected void requestAllZones() {
        dataCache.errorHolder.setErrorTypeId(0);
        final long currentRequestTime = System.currentTimeMillis();
        final int devicesCount = dataCache.devices.size();
        // getTempDeviceList clears the scratch list, and the loop below clears it again after use,
        // so it is empty between calls.
        final List<DeviceWrapper> toUpdate = getTempDeviceList();
        for (int i = 0, n = devicesCount; i < n; i++) {
            final DeviceWrapper d = dataCache.devices.get(i);
            if (isDataNeedUpdate(d.getOfflineId())) {
                toUpdate.add(d);
            }
        }
        final int expectedCallbacks = toUpdate.size();
        if (expectedCallbacks > 0) {
            if (expectedCallbacks > 1) {
                Log.e(LOG_TAG, "requestAllZones more than one device!");
            }
            final IAsyncGetCallback<ZoneWrapper> internalCallback = new IAsyncGetCallback<ZoneWrapper>() {
                private int gotCount;

                @Override
                public void gotResult(final ZoneWrapper result, final Long offlineId, final long zoneId, final ClientErrorHolder error) {
                    if (error != null && error.getErrorTypeId() != 0) {
                        ProjectUIUtils.logCommonError("get zones for device id: " + offlineId, error);
                        dataCache.errorHolder.set(error);
                    }
                    gotCount++;
                }
            };
            for (int i = 0, n = expectedCallbacks; i < n; i++) {
                final DeviceWrapper d = toUpdate.get(i);
                final Long offlineId = d.getOfflineId();
                getOfflineDeviceAndZone(offlineId, currentRequestTime, internalCallback, null);
            }
            toUpdate.clear();
        }
    }

    /**
     * Only a clean success invalidates the device data; failures leave the cache as it was.
     */
    @Override
    protected void afterUpdateRequest(final Long offlineId, final boolean isSuccess, final ClientErrorHolder clientError) {
        if (isSuccess && (clientError == null || clientError.getErrorTypeId() == 0)) {
            invalidateData(offlineId);
        }
    }

    /**
     * Works like requestAllZones but passes its callback in the device slot of
     * getOfflineDeviceAndZone.
     */
    protected void requestAllDevices() {
        dataCache.errorHolder.setErrorTypeId(0);
        final long currentRequestTime = System.currentTimeMillis();
        final int devicesCount = dataCache.devices.size();
        final List<DeviceWrapper> toUpdate = getTempDeviceList();
        for (int i = 0, n = devicesCount; i < n; i++) {
            final DeviceWrapper d = dataCache.devices.get(i);
            if (isDataNeedUpdate(d.getOfflineId())) {
                toUpdate.add(d);
            }
        }
        final int expectedCallbacks = toUpdate.size();
        if (expectedCallbacks > 0) {
            if (expectedCallbacks > 1) {
                Log.e(LOG_TAG, "requestAllDevices more than one device!");
            }
            final IAsyncGetCallback<DeviceWrapper> internalCallback = new IAsyncGetCallback<DeviceWrapper>() {
                private int gotCount;

                @Override
                public void gotResult(final DeviceWrapper result, final Long offlineId, final long zoneId, final ClientErrorHolder error) {
                    if (error != null && error.getErrorTypeId() != 0) {
                        ProjectUIUtils.logCommonError("get devices for device id: " + offlineId, error);
                        dataCache.errorHolder.set(error);
                    }
                    gotCount++;
                }
            };
            for (int i = 0, n = expectedCallbacks; i < n; i++) {
                final DeviceWrapper d = toUpdate.get(i);
                final Long offlineId = d.getOfflineId();
                getOfflineDeviceAndZone(offlineId, currentRequestTime, null, internalCallback);
            }
            toUpdate.clear();
        }
    }

    /**
     * Offline there is a single placeholder group with id 0, owned by the user and with an empty
     * name. It is added only when the list is empty, so repeated calls keep one entry.
     */
    protected void requestAllUserGroups() {
        dataCache.errorHolder.setErrorTypeId(0);
        final long currentRequestTime = System.currentTimeMillis();
        final int groupsCount = dataCache.userGroups.size();
        if (groupsCount == 0) {
            final UserGroup group = new UserGroup();
            group.setGroupName("");
            group.setGroupId(0L);
            group.setUserId(0L);
            group.setUserIsOwner(true);
            group.setId(group.getGroupId());
            final UserGroupWrapper wrapper = new UserGroupWrapper(group);
            wrapper.setId(group.getGroupId());
            dataCache.userGroups.add(wrapper);
        }
    }

    /**
     * Starts a refresh unless one is running. Subscribers are told a remote call begins, any
     * pending periodic run is removed so it cannot start a second refresh, and requestAllSchedules
     * does the work. isGettingSchedules stays true until afterGotSchedules.
     */
    protected void tryStartGettingSchedules() {
        if (!isGettingSchedules) {
            notifyCacheableCallbacksBeforeRequest(schedulesCallbacks);
            isGettingSchedules = true;
            getUiHandler().removeCallbacks(periodicSchedulesUpdateRunnable);
            requestAllSchedules();
        }
    }

    /**
     * Heating mode counterpart of tryStartGettingSchedules, with the same flag and handler rules.
     */
    protected void tryStartGettingHeatingModes() {
        if (!isGettingHeatingModes) {
            notifyCacheableCallbacksBeforeRequest(heatingModesCallbacks);
            isGettingHeatingModes = true;
            getUiHandler().removeCallbacks(periodicHeatingModesUpdateRunnable);
            requestAllHeatingModes();
        }
    }

    /**
     * Only heaters have a local firmware path; isUserOne picks one of two bundled image paths, and
     * every other device type gets null.
     */
    @Override
    protected String getLocalFirmwarePath(final DeviceType deviceType, final String deviceFirmwareVersion, final boolean isUserOne) {
        if (deviceType == DeviceType.HEATER) {
            return isUserOne ? "firmware_offline/smart-heater-esp8266-user1.bin" : "firmware_offline/smart-heater-esp8266-user2.bin";
        }
        return null;
    }


    /**
     * Removes both periodic refreshes and stops all connectors, so no refresh or connector is
     * active while the update runs.
     */
    @Override
    protected void beforeFirmwareUpdate(final Long offlineId, final Long firmwareId) {
        super.beforeFirmwareUpdate(offlineId, firmwareId);
        final Handler handler = getUiHandler();
        handler.removeCallbacks(periodicHeatingModesUpdateRunnable);
        handler.removeCallbacks(periodicSchedulesUpdateRunnable);
        connManager.stopAllConnectors(false);
    }


    /**
     * With firmwareUpdated true, the device loses its cached state, is marked off the current
     * network and has its descriptor cleared. Periodic refreshes resume only for lists that still
     * have subscribers, and a connection recheck runs last.
     */
    @Override
    protected void afterFirmwareUpdate(final boolean success, final Long offlineId, final Long firmwareId) {
        afterShouldLooseConnection(offlineId, true, false, false);
        super.afterFirmwareUpdate(success, offlineId, firmwareId);
        final Handler handler = getUiHandler();
        handler.removeCallbacks(periodicSchedulesUpdateRunnable);
        if (schedulesCallbacks.size() > 0) {
            handler.postDelayed(periodicSchedulesUpdateRunnable, periodicRemoteUpdateSchedulesInterval);
        }
        handler.removeCallbacks(periodicHeatingModesUpdateRunnable);
        if (heatingModesCallbacks.size() > 0) {
            handler.postDelayed(periodicHeatingModesUpdateRunnable, periodicRemoteUpdateHeatingModesInterval);
        }
        doRecheckConnection();
    }

    /**
     * Subscribes to schedule updates and returns true when the callback was answered from the
     * cache. Returns false when not started. A callback already registered during a refresh
     * returns true and waits for it. When stale, a forced new subscriber first gets any error-free
     * cached list marked as from cache; it is then told a remote call runs, or a refresh starts,
     * and false is returned. When fresh, the cached list is delivered at once and the first
     * subscriber arms the periodic refresh.
     */
    public boolean addGetSchedulesCallback(final IAsyncGetCacheableCallback<ScheduleWrapper> callback, final boolean force) {
        if (!isStarted())
            return false;
        final boolean hasCallback = schedulesCallbacks.contains(callback);
        boolean firstListener = false;

        if (!hasCallback) {
            schedulesCallbacks.add(callback);
            firstListener = schedulesCallbacks.size() == 1;
        }
        if (isGettingSchedules && hasCallback) {
            return true;
        }

        if (isSchedulesNeedUpdate(null)) {
            if (force && !hasCallback && schedulesTime != 0 && schedulesErrorHolder.getErrorTypeId() == 0) {
                callback.gotResult(schedules, true, true, schedulesErrorHolder);
            }
            if (isGettingSchedules) {
                callback.beforeRemoteCall();
            } else {
                tryStartGettingSchedules();
            }
            return false;
        } else {
            callback.gotResult(schedules, false, true, schedulesErrorHolder);
            if (firstListener) {
                if (schedulesCallbacks.size() > 0) { // might have been removed
                    getUiHandler().postDelayed(periodicSchedulesUpdateRunnable, periodicRemoteUpdateSchedulesInterval);
                }
            }
            return true;
        }

    }


    /**
     * A callback removed during a refresh gets afterRemoteCall to balance its earlier
     * beforeRemoteCall. Once no subscribers remain, the periodic refresh is removed.
     */
    public void removeGetSchedulesCallback(final IAsyncGetCacheableCallback<ScheduleWrapper> callback) {
        if (!isStarted())
            return;
        if (schedulesCallbacks.contains(callback)) {
            if (isGettingSchedules) {
                callback.afterRemoteCall();
            }
            schedulesCallbacks.remove(callback);
        }
        if (schedulesCallbacks.size() == 0) {
            getUiHandler().removeCallbacks(periodicSchedulesUpdateRunnable);
        }
    }


    /**
     * Finishes a schedule refresh. On success the stored list is replaced by the input unless it
     * is the same object, the error is kept, schedulesTime becomes the request time, and callbacks
     * get the stored list. Without success they get the input, or null when there is an error. The
     * refresh flag is cleared before notifying, and another periodic run is posted while
     * subscribers remain. Nothing happens when stopped.
     */
    protected void afterGotSchedules(final List<ScheduleWrapper> schedulesInput, final long requestTime, final ClientErrorHolder error, final boolean isSuccess) {
        if (!isStarted())
            return;
        // The in-place refresh paths pass this.schedules itself, and that list must not be cleared
        // before its entries are copied.
        final boolean referencesSame = this.schedules == schedulesInput ? true : false;
        final List<ScheduleWrapper> schedulesDone = error == null || error.getErrorTypeId() == 0 ? schedulesInput : null;
        List<ScheduleWrapper> callbacksDone = schedulesDone;
        if (isSuccess) {
            if (!referencesSame) {
                this.schedules.clear();
                if (schedulesDone != null && schedulesDone.size() > 0) {
                    this.schedules.addAll(schedulesDone);
                }
                this.schedulesErrorHolder.set(error);
            }
            this.schedulesTime = requestTime;
            callbacksDone = this.schedules;
        }
        isGettingSchedules = false;
        notifyCacheableCallbacks(callbacksDone, error, isSuccess, this.schedulesCallbacks);
        if (schedulesCallbacks.size() > 0) {
            getUiHandler().postDelayed(periodicSchedulesUpdateRunnable, periodicRemoteUpdateSchedulesInterval);
        }
    }


    /**
     * After a successful device update, pushes the cached schedules and heating modes to their
     * subscribers as a finished refresh, skipping any list whose refresh is running. Error types
     * are reset first, and the request time becomes the list time, so both caches count as fetched
     * at that moment.
     */
    @Override
    protected void tryQuickNotifyDevicesSubscribers(final long requestTime, final boolean isSuccess) {
        if (isSuccess) {
            if (!isGettingSchedules) {
                schedulesErrorHolder.setErrorTypeId(0);
                notifyCacheableCallbacksBeforeRequest(schedulesCallbacks);
                afterGotSchedules(schedules, requestTime, schedulesErrorHolder, true);
            }
            if (!isGettingHeatingModes) {
                heatingModesErrorHolder.setErrorTypeId(0);
                notifyCacheableCallbacksBeforeRequest(heatingModesCallbacks);
                afterGotHeatingModes(heatingModes, requestTime, heatingModesErrorHolder, true);
            }
        }
    }


    /**
     * Heating mode counterpart of addGetSchedulesCallback, with the same return rules.
     */
    public boolean addGetHeatingModesCallback(final IAsyncGetCacheableCallback<HeatingModeWrapper> callback, final boolean force) {
        if (!isStarted())
            return false;
        final boolean hasCallback = heatingModesCallbacks.contains(callback);
        boolean firstListener = false;

        if (!hasCallback) {
            heatingModesCallbacks.add(callback);
            firstListener = heatingModesCallbacks.size() == 1;
        }
        if (isGettingHeatingModes && hasCallback) {
            return true;
        }

        if (isHeatingModesNeedUpdate(null)) {
            if (force && !hasCallback && heatingModesTime != 0 && heatingModesErrorHolder.getErrorTypeId() == 0) {
                callback.gotResult(heatingModes, true, true, heatingModesErrorHolder);
            }
            if (isGettingHeatingModes) {
                callback.beforeRemoteCall();
            } else {
                tryStartGettingHeatingModes();
            }
            return false;
        } else {
            callback.gotResult(heatingModes, false, true, heatingModesErrorHolder);
            if (firstListener) {
                if (heatingModesCallbacks.size() > 0) { // might have been removed
                    getUiHandler().postDelayed(periodicHeatingModesUpdateRunnable, periodicRemoteUpdateHeatingModesInterval);
                }
            }
            return true;
        }
    }


    /**
     * Heating mode counterpart of removeGetSchedulesCallback.
     */
    public void removeGetHeatingModesCallback(final IAsyncGetCacheableCallback<HeatingModeWrapper> callback) {
        if (!isStarted())
            return;
        if (heatingModesCallbacks.contains(callback)) {
            if (isGettingHeatingModes) {
                callback.afterRemoteCall();
            }
            heatingModesCallbacks.remove(callback);
        }
        if (heatingModesCallbacks.size() == 0) {
            getUiHandler().removeCallbacks(periodicHeatingModesUpdateRunnable);
        }
    }


    /**
     * Heating mode counterpart of afterGotSchedules; startTime is the request time stored as
     * heatingModesTime on success.
     */
    protected void afterGotHeatingModes(final List<HeatingModeWrapper> modesInput, final long startTime, final ClientErrorHolder error, final boolean isSuccess) {
        if (!isStarted())
            return;
        final boolean referencesSame = this.heatingModes == modesInput ? true : false;
        final List<HeatingModeWrapper> modesDone = error == null || error.getErrorTypeId() == 0 ? modesInput : null;
        List<HeatingModeWrapper> callbackResult = modesDone;
        if (isSuccess) {
            if (!referencesSame) {
                this.heatingModes.clear();
                if (modesDone != null && modesDone.size() > 0) {
                    this.heatingModes.addAll(modesDone);
                }
                this.heatingModesErrorHolder.set(error);
            }
            this.heatingModesTime = startTime;
            callbackResult = this.heatingModes;
        }
        isGettingHeatingModes = false;
        notifyCacheableCallbacks(callbackResult, error, isSuccess, this.heatingModesCallbacks);
        if (heatingModesCallbacks.size() > 0) {
            getUiHandler().postDelayed(periodicHeatingModesUpdateRunnable, periodicRemoteUpdateHeatingModesInterval);
        }
    }


    /**
     * Refreshes the schedules of each stale device and calls afterGotSchedules once the last
     * per-device answer arrives. With no stale device it finishes at once, so the refresh flag is
     * still cleared. Per-device errors collect in schedulesErrorHolder, and the final call always
     * passes success along with the collected error.
     */
    protected void requestAllSchedules() {
        schedulesErrorHolder.setErrorTypeId(0);
        final long currentRequestTime = System.currentTimeMillis();
        final int devicesCount = dataCache.devices.size();
        final List<DeviceWrapper> toUpdate = getTempDeviceList();
        for (int i = 0, n = devicesCount; i < n; i++) {
            final DeviceWrapper d = dataCache.devices.get(i);
            if (isSchedulesNeedUpdate(d.getOfflineId())) {
                toUpdate.add(d);
            }
        }
        final int expectedCallbacks = toUpdate.size();

        if (expectedCallbacks > 0) {
            if (expectedCallbacks > 1) {
                Log.e(LOG_TAG, "requestAllSchedules more than one device!");
            }
            final IAsyncGetCallback<Boolean> internalCallback = new IAsyncGetCallback<Boolean>() {
                private int gotCount;

                @Override
                public void gotResult(final Boolean arg, final Long offlineId, final long heatingMode, final ClientErrorHolder error) {
                    if (error != null && error.getErrorTypeId() != 0) {
                        ProjectUIUtils.logCommonError("get schedules for device id: " + offlineId, error);
                        schedulesErrorHolder.set(error);
                    }
                    // Answers are counted against the number of requests; with two stale devices
                    // only the second answer finishes the refresh.
                    if (++gotCount == expectedCallbacks) {
                        afterGotSchedules(schedules, currentRequestTime, schedulesErrorHolder, true);
                    }
                }
            };
            for (int i = 0, n = expectedCallbacks; i < n; i++) {
                final DeviceWrapper d = toUpdate.get(i);
                // A device without an offline id is requested with -1 as the entity id.
                final long entityId = d.getOfflineId() != null ? d.getOfflineId() : -1;
                getOfflineDeviceSchedules(d, d.getOfflineId(), entityId, currentRequestTime, internalCallback);
            }
            toUpdate.clear();
        } else {
            afterGotSchedules(schedules, currentRequestTime, schedulesErrorHolder, true);
        }
    }


    /**
     * Heating mode counterpart of requestAllSchedules, finishing through afterGotHeatingModes
     * after the last answer.
     */
    protected void requestAllHeatingModes() {
        heatingModesErrorHolder.setErrorTypeId(0);
        final long currentRequestTime = System.currentTimeMillis();
        final int devicesCount = dataCache.devices.size();
        final List<DeviceWrapper> toUpdate = getTempDeviceList();
        for (int i = 0, n = devicesCount; i < n; i++) {
            final DeviceWrapper d = dataCache.devices.get(i);
            if (isHeatingModesNeedUpdate(d.getOfflineId())) {
                toUpdate.add(d);
            }
        }
        final int expectedCallbacks = toUpdate.size();

        if (expectedCallbacks > 0) {
            if (expectedCallbacks > 1) {
                Log.e(LOG_TAG, "requestAllHeatingModes more than one device!");
            }
            final IAsyncGetCallback<Boolean> internalCallback = new IAsyncGetCallback<Boolean>() {
                private int gotCount;

                @Override
                public void gotResult(final Boolean arg, final Long offlineId, final long heatingMode, final ClientErrorHolder error) {
                    if (error != null && error.getErrorTypeId() != 0) {
                        ProjectUIUtils.logCommonError("get heating modes for device id: " + offlineId, error);
                        heatingModesErrorHolder.set(error);
                    }
                    if (++gotCount == expectedCallbacks) {
                        afterGotHeatingModes(heatingModes, currentRequestTime, heatingModesErrorHolder, true);
                    }
                }
            };
            for (int i = 0, n = expectedCallbacks; i < n; i++) {
                final DeviceWrapper d = toUpdate.get(i);
                final long entityId = d.getOfflineId() != null ? d.getOfflineId() : -1;
                getOfflineDeviceHeatingModes(d, d.getOfflineId(), entityId, currentRequestTime, internalCallback);
            }
            toUpdate.clear();
        } else {
            afterGotHeatingModes(heatingModes, currentRequestTime, heatingModesErrorHolder, true);
        }
    }


    /**
     * Resets every list, time and error this class adds to the base cache and clears the
     * connection manager.
     */
    @Override
    protected void clearDataCache() {
        super.clearDataCache();
        schedules.clear();
        schedulesTime = 0;
        schedulesErrorHolder.setErrorTypeId(0);
        heatingModes.clear();
        heatingModesTime = 0;
        heatingModesErrorHolder.setErrorTypeId(0);
        connectionWantedChangeTime = 0;
        removedDevicesTime = 0;
        removedSchedulesTime = 0;
        removedHeatingModesTime = 0;
        connManager.clear();
    }


    /**
     * Androidx Pair compares both members, so a hotspot seen more than once in a pass is kept
     * once.
     */
    protected void afterHotspotFound(final String hotspotSSID, final String hotspotBSSID) {
        final Pair<String, String> resolvedHotspot = new Pair<>(hotspotSSID, hotspotBSSID);
        if (!lastScannedHotspotIds.contains(resolvedHotspot)) {
            lastScannedHotspotIds.add(resolvedHotspot);
        }
    }


    /**
     * Each pass starts empty, so only hotspots seen in this pass are applied.
     */
    protected void beforeHotspotScanStep() {
        lastScannedHotspotIds.clear();
    }


    /**
     * Applies one scan pass. For each hotspot seen, devices with its BSSID get its SSID, the
     * scanned flag, this pass's last-seen time and a current-BSSID flag from comparison with the
     * phone's BSSID. An unmatched hotspot becomes a new placeholder heater with a fresh offline
     * id. Scanned devices whose last-seen time is not exactly this pass's time are then unflagged.
     * Subscribers are pushed only on change, and as a success only if a hotspot was new or a
     * current-BSSID flag flipped.
     */
    protected void afterHotspotScanStep() {
        if (!isStarted()) {
            lastScannedHotspotIds.clear();
            return;
        }
        final int resolvedHotspotsCount = lastScannedHotspotIds.size();
        boolean hasChanged = false;
        // Counted before placeholders are added, so the placeholders created in this pass are
        // neither matched again nor unflagged.
        final int devicesCount = dataCache.devices.size();
        final long curTime = System.currentTimeMillis();
        boolean resolvedNewHotspots = false;
        boolean hasHotspotsInvalidations = false;

        if (resolvedHotspotsCount > 0) {

            // One timestamp covers the whole pass; the exact-time comparison below relies on every
            // device seen in this pass carrying this same value.
            final Timestamp now = new Timestamp(curTime);
            final String currentBSSID = NetworkUtils.getWifiBSSId(getContext());
            for (int h = 0; h < resolvedHotspotsCount; h++) {
                boolean missingCurrentHotspot = true;
                final Pair<String, String> resolvedHotspot = lastScannedHotspotIds.get(h);
                final String hotspotSSID = resolvedHotspot.first;
                final String hotspotBSSID = resolvedHotspot.second;

                final boolean newIsViableSource = currentBSSID != null && currentBSSID.equals(hotspotBSSID);

                if (devicesCount > 0) {
                    for (int i = 0; i < devicesCount; i++) {
                        final DeviceWrapper d = dataCache.devices.get(i);
                        final boolean isWanted = d.getOfflineData().getHotspotBSSID().equals(hotspotBSSID);
                        if (isWanted) {
                            missingCurrentHotspot = false;
                            if (d.getOfflineData().isCurrentBSSID() != newIsViableSource) {
                                hasHotspotsInvalidations = true;
                            }
                            d.getOfflineData().setCurrentBSSID(newIsViableSource);
                            d.getOfflineData().setHotspotSSID(hotspotSSID);
                            d.getOfflineData().setScanned(true);
                            d.getEntity().setLastSeen(now);
                        }
                    }
                }
                if (missingCurrentHotspot) {
                    // A placeholder gets entity id -1 and takes its name from the SSID with the
                    // hotspot prefix stripped; an SSID of the prefix followed by Kitchen becomes
                    // Kitchen.
                    final Long newOfflineId = (long) offlineIdGenerator.getNextID();
                    final Long invalidId = -1L;
                    String finalName = hotspotSSID != null && hotspotSSID.startsWith("SH-ADAX-") ? hotspotSSID.substring("SH-ADAX-".length()) : hotspotSSID;
                    final HeaterInfo newHeater = new HeaterInfo();
                    newHeater.setId(invalidId);
                    newHeater.setGroupId(null);
                    newHeater.setGroupName(null);
                    newHeater.setUserIsOwner(true);
                    newHeater.setCalibrationTemperature(null);
                    newHeater.setCurrentTemperature(null);
                    newHeater.setFirmware(null);
                    newHeater.setHardware(null);
                    newHeater.setHasFirmwareUpdate(null);
                    newHeater.setHeatingMode(null);
                    // Same fixed IP that createDeviceEntityFromStatus sets.
                    newHeater.setIp("192.168.4.1");
                    newHeater.setLastSeen(now);
                    newHeater.setLocalPassword(null);
                    newHeater.setMacId(null);
                    newHeater.setName(finalName);
                    newHeater.setPlugTargetState(false);
                    newHeater.setReportingInterval(120);
                    newHeater.setSchedule(null);
                    newHeater.setTargetTemperature(2000);
                    newHeater.setType(DeviceType.HEATER.getId());
                    newHeater.setZone(null);
                    newHeater.setZoneName(finalName);

                    final DeviceWrapper newWrapper = new DeviceWrapper(newHeater);
                    // Marked as a pending hotspot so saveLocalDataStore leaves it out until
                    // deviceOfflinePromoteUnreliableDevice fills or replaces it. Its password is
                    // the literal that updatePrimaryState treats as the default.
                    setOfflineDeviceWrapperFields(newWrapper, newOfflineId, null, null, hotspotSSID, hotspotBSSID, "magicpass123", true, true, false, newIsViableSource, null);
                    dataCache.devices.add(newWrapper);

                    resolvedNewHotspots = true;
                }
            }
            // Any hotspot seen counts as a change, even when every field already held the same
            // value.
            hasChanged = true;
            lastScannedHotspotIds.clear();
        }


        if (devicesCount > 0) {
            for (int i = 0; i < devicesCount; i++) {
                final DeviceWrapper d = dataCache.devices.get(i);
                // Exact equality with curTime works because matched devices were stamped with the
                // Timestamp built from curTime earlier in this same call.
                if (d.getOfflineData().isScanned() && (d.getEntity().getLastSeen() == null || d.getEntity().getLastSeen().getTime() != curTime)) {
                    d.getOfflineData().setScanned(false);
                    hasChanged = true;
                }
            }
        }


        if (hasChanged) {
            tryQuickNotifyDevicesSubscribers(curTime, resolvedNewHotspots || hasHotspotsInvalidations);
        }
    }


    /**
     * Starts or stops scanning only when the wanted state differs from the scanner's, so repeated
     * calls change nothing.
     */
    private void updateHotspotScanState() {
        final boolean shouldStart = isStarted() && isWithHomesInfoSubscribers();
        if (hotSpotScanner.isScanningEnabled() != shouldStart) {
            if (shouldStart) {
                hotSpotScanner.startPeriodicScan();
            } else {
                hotSpotScanner.stopPeriodicScan();
            }
        }
    }


    /**
     * The runnable is optional; with null, no recheck happens.
     */
    private void doRecheckConnection() {
        if (recheckConnectionRunnable != null) {
            recheckConnectionRunnable.run();
        }
    }


    /**
     * Reads the device status after its descriptor arrives and applies it. On an invalid-signature
     * error while a non-default password is cached, it switches to the default password and
     * retries at once; with the default already cached it does not retry, which ends the loop. A
     * success with the default password starts writing a generated one, and the bookkeeping waits
     * for that write. Otherwise the outcome is recorded at once, preemptive commands are marked
     * finished on success, and subscribers are pushed.
     */
    protected void updatePrimaryState(final Long offlineId) {
        // Taken before the read, so the stored fetch time is the moment of the request rather than
        // of the reply.
        final long requestTime = System.currentTimeMillis();

        connManager.requestReadStatus(offlineId, true, new AdaxDeviceConnector.IReadCallback() {
            @Override
            public void onRead(final Object zoneObj, final Long offlineId, final ClientErrorHolder error) {
                Zone status = null;
                boolean hasBadPassword = false;
                if (error != null && error.getErrorTypeId() != 0) {
                    hasBadPassword = error.getErrorTypeId() == ClientErrorType.InvalidSignature.getId() ? true : false;
                } else {
                    status = zoneObj instanceof Zone ? (Zone) zoneObj : null;
                }
                final DeviceWrapper device = getDeviceByOfflineId(offlineId);
                final boolean isEspDefaultPassword = "magicpass123".equals(EntityWrapperUtils.getCachedPassword(device));

                if (device != null && hasBadPassword && !isEspDefaultPassword) {
                    ProjectUIUtils.logCommonError("updatePrimaryState retrying with default pass for device id: " + offlineId, null);
                    setUsedPassword(device, "magicpass123");
                    updatePrimaryState(offlineId); // retry now
                    return;
                }

                // A failed read reaches adaptStatus with a null status, which removes the device's
                // cached zone.
                final Pair<ZoneWrapper, DeviceWrapper> zoneAndDevice = adaptStatus(offlineId, status, requestTime);
                final boolean isSuccess = zoneAndDevice.first != null;
                boolean shouldChangePassword = false;

                if (isSuccess) {
                    if (isEspDefaultPassword) {
                        final String newPassword = AdaxDeviceUtils.generateNewPassword();

                        connManager.requestSetPassword(offlineId, true, newPassword, new AdaxDeviceConnector.IWriteCallback() {
                            @Override
                            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {

                                if (success) {
                                    final DeviceWrapper deviceWrapper = findByIds(dataCache.devices, offlineId, -1);
                                    if (deviceWrapper != null) {
                                        deviceWrapper.getOfflineData().setHotspotPassword(newPassword);
                                        Log.i(LOG_TAG, "changed password!");
                                    } else {
                                        Log.e(LOG_TAG, "changed password, but device is missing!");
                                    }
                                } else {
                                    Log.e(LOG_TAG, "failed to change password!");
                                }
                                // Passes true whatever the password write returned; only the
                                // status read decides success here.
                                afterOfflineDeviceRequest(offlineId, true, true);
                                connManager.afterFinishedPreemptiveCommands(offlineId);
                                tryQuickNotifyDevicesSubscribers(requestTime, false);
                                saveLocalDataStore();
                            }
                        });

                        shouldChangePassword = true;
                    }
                }

                // When a password change was started, its callback does this bookkeeping instead,
                // so it is not done twice.
                if (!isSuccess || !shouldChangePassword) {
                    afterOfflineDeviceRequest(offlineId, isSuccess, true);
                    if (isSuccess) {
                        connManager.afterFinishedPreemptiveCommands(offlineId);
                    }
                    tryQuickNotifyDevicesSubscribers(requestTime, false);
                }
            }
        });
    }


    /**
     * Copies a status into the cached device entity and the zone list. With a status and a known
     * device, the entity built from the status and descriptor overwrites the device's entity
     * content and the zone is stored. Without either, any cached zone for the device is removed
     * and both results are null. A known device's fetch time becomes requestTime whether or not a
     * status arrived.
     */
    protected Pair<ZoneWrapper, DeviceWrapper> adaptStatus(final Long offlineId, final Zone status, final long requestTime) {

        final DeviceWrapper device = getDeviceByOfflineId(offlineId);
        DeviceWrapper newDevice = null;
        ZoneWrapper newZone = null;

        if (status != null && device != null) {
            final DeviceDescriptor deviceDescriptor = device.getOfflineData() != null ? device.getOfflineData().getDeviceDescriptor() : null;
            final HeaterInfo deviceStatus = createDeviceEntityFromStatus(status, deviceDescriptor);
            EntityUtils.copyHeaterContent(deviceStatus, device.getEntity());
            newDevice = device;
        }

        // The zone is looked up with id -1; a null device makes updateZoneToStore remove the entry
        // rather than store one.
        newZone = updateZoneToStore(status, newDevice, offlineId, -1);


        if (device != null) {
            device.getOfflineData().setDataTime(requestTime);
        }

        return new Pair<>(newZone, newDevice);
    }


    /**
     * Sets localized defaults on a device once. It reads the device's with-locale flag and stops
     * on a read error, a non-Boolean value or true. Otherwise it writes every default heating mode
     * name and every default schedule name and code. Each of the two groups reports once to a
     * shared final callback, which sets the flag to true after both succeed, so later calls stop
     * at the read.
     */
    protected void tryUpdateLocaleDefaults(final Long offlineId) {

        connManager.requestReadWithLocale(offlineId, new AdaxDeviceConnector.IReadCallback() {
            @Override
            public void onRead(Object withLocaleObj, final Long offlineId, final ClientErrorHolder error) {
                if (error != null && error.getErrorTypeId() != 0) {
                    withLocaleObj = null;
                }
                if (withLocaleObj == null) {
                    ProjectUIUtils.logCommonError("tryUpdateLocaleDefaults could not readWithLocale for device id:" + offlineId, error);
                    return;
                } else if (!(withLocaleObj instanceof Boolean) || (Boolean) withLocaleObj) {
                    return;
                }

                final AdaxDeviceConnector.IWriteCallback finalCallback = new AdaxDeviceConnector.IWriteCallback() {
                    private int gotCount;
                    private boolean anyError;

                    @Override
                    public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                        if (!success) {
                            anyError = true;
                        }
                        // Two reports are expected, one from the heating mode group and one from
                        // the schedule group.
                        if (++gotCount == 2) {
                            if (!anyError) {
                                connManager.requestSetWithLocale(offlineId, true, new AdaxDeviceConnector.IWriteCallback() {
                                    @Override
                                    public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                                        if (error != null && error.getErrorTypeId() != 0) {
                                            ProjectUIUtils.logCommonError("error setting with locale for device id:" + offlineId, error);
                                        }
                                    }
                                });
                            }
                        }
                    }
                };

                // With a null list of current modes, a default mode is built for every type.
                final List<HeatingMode> modes = createMissingHeatingModesEntities(null, offlineId, getContext());
                final int modesCount = modes != null ? modes.size() : 0;
                final AdaxDeviceConnector.IWriteCallback nodeCallback = new AdaxDeviceConnector.IWriteCallback() {
                    private int gotCount;
                    private boolean anyError;

                    @Override
                    public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                        boolean nodeSuccess = success;
                        if (error != null && error.getErrorTypeId() != 0) {
                            ProjectUIUtils.logCommonError("error renaming heating mode for locale for device id:" + offlineId, error);
                            nodeSuccess = false;
                        }
                        if (!nodeSuccess) {
                            anyError = true;
                        }
                        if (++gotCount == modesCount) {
                            finalCallback.onWrote(!anyError, offlineId, null);
                        }
                    }
                };
                for (int i = 0, n = modesCount; i < n; i++) {
                    final HeatingMode mode = modes.get(i);
                    connManager.requestSetHeatingModeName(offlineId, mode.getId(), mode.getName(), nodeCallback);
                }

                final List<Schedule> schedules = createDefaultSchedules(getContext());
                final int schedulesCount = schedules != null ? schedules.size() : 0;
                final AdaxDeviceConnector.IWriteCallback schedulesCallback = new AdaxDeviceConnector.IWriteCallback() {
                    private int gotCount;
                    private boolean anyError;

                    @Override
                    public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                        boolean nodeSuccess = success;
                        if (error != null && error.getErrorTypeId() != 0) {
                            ProjectUIUtils.logCommonError("error renaming schedule for locale for device id:" + offlineId, error);
                            // A schedule write failing with InvalidParam still counts as a success
                            // for this group.
                            nodeSuccess = error.getErrorTypeId() == ClientErrorType.InvalidParam.getId() ? true : false;
                        }
                        if (!nodeSuccess) {
                            anyError = true;
                        }
                        if (++gotCount == schedulesCount) {
                            finalCallback.onWrote(!anyError, offlineId, null);
                        }
                    }
                };
                for (int i = 0, n = schedulesCount; i < n; i++) {
                    final Schedule schedule = schedules.get(i);
                    connManager.requestSetScheduleNames(offlineId, schedule.getId(), schedule.getName(), schedule.getCode(), schedulesCallback);
                }
            }
        });
    }


    /**
     * Writes intervals as a start command followed by chunks sent one at a time, each after the
     * previous write succeeds. The chunk callback counts written chunks; after the last one it
     * reports success, and otherwise it requests the chunk at index gotCount. Any failure stops
     * the sequence and reports the error. Example: 10 intervals with chunk size 4 expect 3 chunks,
     * sent as indexes 0, 1 and 2.
     */
    protected void setScheduleIntervalsChunked(final Long offlineId, final long scheduleId, final List<ScheduleInterval> intervals, final IAsyncSetCallback callback) {
        final int intervalsCount = intervals != null ? intervals.size() : 0;
        final int chunkSize = SCHEDULE_INTERVAL_CHUNK_SIZE;
        final int fullChunks = intervalsCount / chunkSize;
        // a partly filled last chunk counts as one more chunk
        final int expected = fullChunks + (fullChunks * chunkSize != intervalsCount ? 1 : 0);

        final AdaxDeviceConnector.IWriteCallback finalCallback = new AdaxDeviceConnector.IWriteCallback() {
            private int gotCount;

            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                boolean chunkSuccess = success;
                if (error != null && error.getErrorTypeId() != 0) {
                    chunkSuccess = false;
                }
                if (chunkSuccess) {
                    if (++gotCount == expected) {
                        if (callback != null) {
                            callback.gotResult(true, offlineId, scheduleId, null);
                        }
                    } else {
                        // Passing this reuses the same callback object, so gotCount keeps counting
                        // across chunks.
                        connManager.requestSetScheduleIntervalsChunk(offlineId, scheduleId, intervals, gotCount, chunkSize, this);
                    }
                } else {
                    if (callback != null) {
                        callback.gotResult(false, offlineId, scheduleId, error);
                    }
                }
            }
        };

        connManager.requestSetScheduleIntervalsChunksStart(offlineId, scheduleId, intervalsCount, chunkSize, new AdaxDeviceConnector.IWriteCallback() {
            @Override
            public void onWrote(final boolean success, final Long offlineId, final ClientErrorHolder error) {
                boolean chunkSuccess = success;
                if (error != null && error.getErrorTypeId() != 0) {
                    chunkSuccess = false;
                }
                if (chunkSuccess) {
                    connManager.requestSetScheduleIntervalsChunk(offlineId, scheduleId, intervals, 0, chunkSize, finalCallback);
                } else {
                    if (callback != null) {
                        callback.gotResult(false, offlineId, scheduleId, error);
                    }
                }
            }
        });
    }


    /**
     * Reads a device's status and adapts it into the cache, then hands the zone to zoneCallback
     * and the device to deviceCallback; either callback may be null. Both report -1 as the id. A
     * failed read passes true as the third argument to afterOfflineDeviceRequest, which drops the
     * connection and runs a recheck.
     */
    private void getOfflineDeviceAndZone(final Long offlineId, final long requestTime, final IAsyncGetCallback<ZoneWrapper> zoneCallback, final IAsyncGetCallback<DeviceWrapper> deviceCallback) {

        connManager.requestReadStatus(offlineId, false, new AdaxDeviceConnector.IReadCallback() {
            @Override
            public void onRead(final Object zoneObj, final Long offlineId, final ClientErrorHolder error) {
                // A payload that arrives with an error, or has the wrong type, is treated as no
                // status, so adaptStatus removes the zone.
                Zone result = zoneObj != null && (error == null || error.getErrorTypeId() == 0) ? zoneObj instanceof Zone ? (Zone) zoneObj : null : null;
                final Pair<ZoneWrapper, DeviceWrapper> zoneAndDevice = adaptStatus(offlineId, result, requestTime);
                final DeviceWrapper device = zoneAndDevice != null ? zoneAndDevice.second : null;
                final ZoneWrapper zone = zoneAndDevice != null ? zoneAndDevice.first : null;

                // Success here means a payload arrived, even one rejected above because of an
                // error.
                afterOfflineDeviceRequest(offlineId, zoneObj != null, true);

                if (zoneCallback != null) {
                    zoneCallback.gotResult(zone, offlineId, -1L, error);
                }
                if (deviceCallback != null) {
                    deviceCallback.gotResult(device, offlineId, -1L, error);
                }
            }
        });
    }


    /**
     * Replaces, adds or removes the cached zone for offlineId and zoneId. An existing entry is
     * replaced by a new wrapper that takes the fields copied by copyZoneWrapperFields, so callers
     * still holding the old object keep it unchanged. A new entry gets fresh wrapper fields linked
     * to the device. Without a status or a device, the entry is removed and null is returned.
     */
    protected ZoneWrapper updateZoneToStore(final Zone zoneObj, final DeviceWrapper device, final Long offlineId, final long zoneId) {
        ZoneWrapper result = null;
        final int zoneIndex = EntityWrapperUtils.getIndexByIds(dataCache.zones, offlineId, zoneId);
        if (zoneObj != null && device != null) {
            if (zoneIndex != -1) {
                result = new ZoneWrapper(zoneObj);
                EntityWrapperUtils.copyZoneWrapperFields(dataCache.zones.get(zoneIndex), result);
                dataCache.zones.set(zoneIndex, result);
            } else {
                result = new ZoneWrapper(zoneObj);
                setOfflineCommonWrapperFields(result, offlineId, device);
                dataCache.zones.add(result);
            }
        } else {
            if (zoneIndex != -1) {
                dataCache.zones.remove(zoneIndex);
            }
        }
        return result;
    }


    /**
     * Reads the heating modes of a known device, renames the default types to localized strings,
     * stores the result and calls back with whether a list was obtained. An unknown device fails
     * at once with INVALID_STATE_ERROR.
     */
    private void getOfflineDeviceHeatingModes(final DeviceWrapper device, final Long offlineId, final long entityId, final long requestTime, final IAsyncGetCallback<Boolean> callback) {
        if (device != null) {
            connManager.requestReadHeatingModes(offlineId, new AdaxDeviceConnector.IReadCallback() {
                @Override
                public void onRead(final Object modesObj, final Long offlineId, final ClientErrorHolder error) {
                    final List<HeatingMode> list = modesObj instanceof List ? (List<HeatingMode>) modesObj : null;
                    final List<HeatingMode> result = error == null || error.getErrorTypeId() == 0 ? list : null;

                    if (IS_HARDCODED_HEATING_MODE_NAMES) {
                        // Overwrite with locale strings.
                        final Context context = getContext();
                        if (result != null && context != null) {
                            for (DefaultHeatingModeType type : DefaultHeatingModeType.values()) {
                                final long typeId = type.getId();
                                final HeatingMode mode = (HeatingMode) EntityUtils.getById(result, typeId);
                                if (mode != null) {
                                    final String name = getResString(type.getTranslationKey(), context);
                                    mode.setName(name);
                                }
                            }
                        }
                    }

                    // A null result is still passed to the store, which then removes all of this
                    // device's cached modes and stamps its fetch time.
                    setDeviceHeatingModesToStore(result, offlineId, device, requestTime);
                    afterOfflineDeviceRequest(offlineId, modesObj != null, false);

                    if (callback != null) {
                        callback.gotResult(result != null, offlineId, entityId, error);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.gotResult(false, offlineId, entityId, new ClientErrorHolder(INVALID_STATE_ERROR));
            }
        }
    }


    /**
     * Syncs the shared mode list with one device's answer. Walking backwards removes this device's
     * modes missing from the answer without skipping entries; each answered mode is then added or
     * replaced, and the device's mode fetch time is set. Modes of other devices stay untouched.
     * Example: cached ids 1, 2 and 3 with an answer of 2, 3 and 4 remove 1, replace 2 and 3, and
     * add 4.
     */
    protected void setDeviceHeatingModesToStore(final List<HeatingMode> modesObj, final Long offlineId, final DeviceWrapper device, final long requestTime) {
        final int modesCount = modesObj != null ? modesObj.size() : 0;
        final int existingModesCount = heatingModes != null ? heatingModes.size() : 0;

        for (int m = existingModesCount - 1; m >= 0; m--) {
            final HeatingModeWrapper existingModeWrapper = heatingModes.get(m);
            boolean shouldRemove = true;
            final Long currentOfflineId = existingModeWrapper.getOfflineId();
            final boolean isThisSame = offlineId != null ? offlineId.equals(currentOfflineId) : (currentOfflineId == null);
            if (isThisSame) {
                for (int i = 0; i < modesCount; i++) {
                    final HeatingMode newModeInfo = modesObj.get(i);
                    if (existingModeWrapper.getEntityId().equals(newModeInfo.getId())) {
                        shouldRemove = false;
                        break;
                    }
                }
                if (shouldRemove) {
                    heatingModes.remove(m);
                }
            }
        }

        for (int i = 0; i < modesCount; i++) {
            final HeatingMode mode = modesObj.get(i);
            addOrUpdateToStore(mode, offlineId, device);
        }
        // The device must be non-null here, because its offline data is written.
        device.getOfflineData().setHeatingModesTime(requestTime);
    }


    /**
     * Names are HTTP-decoded before storing. An existing entry with the same offline id and mode
     * id is replaced by a new wrapper that keeps its common wrapper fields; otherwise a new
     * wrapper with a fresh wrapper id is added.
     */
    private HeatingModeWrapper addOrUpdateToStore(final HeatingMode mode, final Long offlineId, final DeviceWrapper device) {
        HeatingModeWrapper result = null;
        if (mode != null) {
            if (mode.getName() != null) {
                mode.setName(HTTPUtils.decodeHTTPString(mode.getName()));
            }
            final int modeIndex = EntityWrapperUtils.getIndexByIds(heatingModes, offlineId, mode.getId());
            if (modeIndex != -1) {
                result = new HeatingModeWrapper(mode);
                EntityWrapperUtils.copyWrapperCommonFields(heatingModes.get(modeIndex), result);
                heatingModes.set(modeIndex, result);
            } else {
                result = new HeatingModeWrapper(mode);
                setOfflineCommonWrapperFields(result, offlineId, device);
                heatingModes.add(result);
            }
        }
        return result;
    }


    /**
     * Schedules are not read from the device. With the hard-coded flag set, the locally built
     * defaults are stored for the device, replacing its cached schedules, and the callback answers
     * without error. An unknown device fails with INVALID_STATE_ERROR.
     */
    private void getOfflineDeviceSchedules(final DeviceWrapper device, final Long offlineId, final long entityId, final long requestTime, final IAsyncGetCallback<Boolean> callback) {
        if (device != null) {
            final List<Schedule> schedulesObj = IS_HARDCODED_SCHEDULES ? createDefaultSchedules(getContext()) : null;
            setDeviceSchedulesToStore(schedulesObj, offlineId, device, requestTime);
            if (callback != null) {
                callback.gotResult(heatingModes != null ? true : false, offlineId, entityId, null);
            }
        } else {
            if (callback != null) {
                callback.gotResult(false, offlineId, entityId, new ClientErrorHolder(INVALID_STATE_ERROR));
            }
        }
    }


    /**
     * Schedule counterpart of setDeviceHeatingModesToStore. With the default list, a device ends
     * up with schedules 0, 1, 2 and 3 and any other ids it had are removed.
     */
    protected void setDeviceSchedulesToStore(final List<Schedule> schedulesObj, final Long offlineId, final DeviceWrapper device, final long schedulesTime) {
        final int schedulesCount = schedulesObj != null ? schedulesObj.size() : 0;
        final int existingSchedulesCount = this.schedules != null ? this.schedules.size() : 0;

        for (int m = existingSchedulesCount - 1; m >= 0; m--) {
            final ScheduleWrapper existingScheduleWrapper = this.schedules.get(m);
            boolean shouldRemove = true;
            final Long currentOfflineId = existingScheduleWrapper.getOfflineId();
            final boolean isThisSame = offlineId != null ? offlineId.equals(currentOfflineId) : (currentOfflineId == null);
            if (isThisSame) {
                for (int i = 0; i < schedulesCount; i++) {
                    final Schedule newScheduleInfo = schedulesObj.get(i);
                    if (existingScheduleWrapper.getEntityId().equals(newScheduleInfo.getId())) {
                        shouldRemove = false;
                        break;
                    }
                }
                if (shouldRemove) {
                    this.schedules.remove(m);
                }
            }
        }

        for (int i = 0; i < schedulesCount; i++) {
            final Schedule scheduleSlot = schedulesObj.get(i);
            addOrUpdateToStore(scheduleSlot, offlineId, device);
        }
        device.getOfflineData().setSchedulesTime(schedulesTime);
    }

    /**
     * Decodes both the name and the code before storing, then replaces or adds the entry the same
     * way as the heating mode overload.
     */
    private ScheduleWrapper addOrUpdateToStore(final Schedule scheduleSlot, final Long offlineId, final DeviceWrapper device) {
        ScheduleWrapper result = null;
        if (scheduleSlot != null) {
            if (scheduleSlot.getName() != null) {
                scheduleSlot.setName(HTTPUtils.decodeHTTPString(scheduleSlot.getName()));
            }
            if (scheduleSlot.getCode() != null) {
                scheduleSlot.setCode(HTTPUtils.decodeHTTPString(scheduleSlot.getCode()));
            }
            final int scheduleSlotIndex = EntityWrapperUtils.getIndexByIds(schedules, offlineId, scheduleSlot.getId());
            if (scheduleSlotIndex != -1) {
                result = new ScheduleWrapper(scheduleSlot);
                EntityWrapperUtils.copyWrapperCommonFields(schedules.get(scheduleSlotIndex), result);
                schedules.set(scheduleSlotIndex, result);
            } else {
                result = new ScheduleWrapper(scheduleSlot);
                setOfflineCommonWrapperFields(result, offlineId, device);
                schedules.add(result);
            }
        }
        return result;
    }


    /**
     * Finds the stored device whose descriptor gives the wanted internal id, skipping devices
     * without offline data or a derivable id. The Long is unboxed against the long argument, so
     * values are compared, not references.
     */
    private DeviceWrapper getHeaterByInternalId(final long internalDeviceId) {
        final int heatersCount = dataCache.devices.size();
        if (heatersCount > 0) {
            for (int i = 0; i < heatersCount; i++) {
                final DeviceWrapper h = dataCache.devices.get(i);
                if (h.getOfflineData() != null) {
                    final Long hInternalDeviceId = AdaxDeviceUtils.getInternalDeviceId(h.getOfflineData().getDeviceDescriptor());
                    if (hInternalDeviceId != null && hInternalDeviceId == internalDeviceId) {
                        return h;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Linear search by offline id; a null id matches the first device whose offline id is also
     * null.
     */
    final DeviceWrapper getDeviceByOfflineId(final Long newOfflineId) {
        final int heatersCount = dataCache.devices.size();
        if (heatersCount > 0) {
            for (int i = 0; i < heatersCount; i++) {
                final DeviceWrapper h = dataCache.devices.get(i);
                final Long offlineId = h.getOfflineId();
                final boolean isThisId = newOfflineId != null ? newOfflineId.equals(offlineId) : (offlineId == null);
                if (isThisId) {
                    return h;
                }
            }
        }
        return null;
    }


    /**
     * Stamps the edit time with now, for one device or, when offlineId is null or unknown, for
     * every device. Example: a fetch at 5 000 and an edit at 7 000 make isDataNeedUpdate report
     * stale. Nothing happens without devices.
     */
    private void invalidateData(final Long offlineId) {
        final int devicesCount = dataCache.devices.size();
        if (devicesCount > 0) {
            final long invalidationTime = System.currentTimeMillis();
            final DeviceWrapper device = offlineId != null ? getDeviceByOfflineId(offlineId) : null;
            if (device != null) {
                device.getOfflineData().setDataEditTime(invalidationTime);
            } else {
                for (int i = 0; i < devicesCount; i++) {
                    final DeviceWrapper d = dataCache.devices.get(i);
                    d.getOfflineData().setDataEditTime(invalidationTime);
                }
            }
        }
    }


    /**
     * Schedule counterpart of invalidateData, stamping the schedule edit times.
     */
    private void invalidateSchedules(final Long offlineId) {
        final int devicesCount = dataCache.devices.size();
        if (devicesCount > 0) {
            final long invalidationTime = System.currentTimeMillis();
            final DeviceWrapper device = offlineId != null ? getDeviceByOfflineId(offlineId) : null;
            if (device != null) {
                device.getOfflineData().setSchedulesEditTime(invalidationTime);
            } else {
                for (int i = 0; i < devicesCount; i++) {
                    final DeviceWrapper d = dataCache.devices.get(i);
                    d.getOfflineData().setSchedulesEditTime(invalidationTime);
                }
            }
        }
    }


    /**
     * Also stamps the modes edit time on zones of the same offline id. With a null offlineId every
     * device is stamped, but only zones whose offline id is null.
     */
    private void invalidateHeatingModes(final Long offlineId) {
        final int devicesCount = dataCache.devices.size();
        if (devicesCount > 0) {
            final long invalidationTime = System.currentTimeMillis();
            final DeviceWrapper device = offlineId != null ? getDeviceByOfflineId(offlineId) : null;
            if (device != null) {
                device.getOfflineData().setHeatingModesEditTime(invalidationTime);
            } else {
                for (int i = 0; i < devicesCount; i++) {
                    final DeviceWrapper d = dataCache.devices.get(i);
                    d.getOfflineData().setHeatingModesEditTime(invalidationTime);
                }
            }
            final int zonesCount = dataCache.zones.size();
            if (zonesCount > 0) {
                final long invalidation2Time = System.currentTimeMillis();
                for (int i = 0; i < zonesCount; i++) {
                    final ZoneWrapper z = dataCache.zones.get(i);
                    final Long currentOfflineId = z.getOfflineId();
                    final boolean isThisSame = offlineId != null ? offlineId.equals(currentOfflineId) : (currentOfflineId == null);
                    if (isThisSame) {
                        z.setModesEditTime(invalidation2Time);
                    }
                }
            }
        }
    }


    /**
     * Resets the offline id generator to the largest offline id among the devices, or 0 if there
     * are none; ids 1, 2 and 5 reset it to 5. The cast to int keeps only the low 32 bits of larger
     * values.
     */
    private void setKnownOfflineDevices(final List<DeviceWrapper> devices) {
        final int devicesCount = devices != null ? devices.size() : 0;
        long largestOfflineId = 0;
        for (int i = 0, n = devicesCount; i < n; i++) {
            final DeviceWrapper d = devices.get(i);
            final Long offlineId = d.getOfflineId();

            if (offlineId != null) {
                largestOfflineId = Math.max((long) d.getOfflineId(), largestOfflineId);
            }

        }
        offlineIdGenerator.resetTo((int) largestOfflineId);
    }


    /**
     * Parses a JSON array of objects with ip, SSID, BSSID and password fields, skipping entries
     * without a BSSID. A null or empty string, a non-array or a failed parse gives null, while an
     * error partway through returns the entries read so far. A skipped entry shortens the list,
     * and the size check in loadLocalDataStore then loads nothing.
     */
    protected static List<DeviceOfflineData> deserializeDeviceOfflineDataList(final String json, final SmartHeaterJsonMarshaller marshaller, final long dataModelVersion) {
        List<DeviceOfflineData> result = null;

        if (json != null && json.length() > 0) {
            try {
                final JsonNode root = marshaller.getObjectMapper().readTree(json);
                if (root.isArray()) {
                    result = new ArrayList<>();
                    for (final JsonNode child : root) {
                        final String ipString = SmartHeaterJsonMarshaller.readNodeString(child, "ipString");
                        final String hotspotSSID = SmartHeaterJsonMarshaller.readNodeString(child, "hotspotSSID");
                        final String hotspotBSSID = SmartHeaterJsonMarshaller.readNodeString(child, "hotspotBSSID");
                        final String hotspotPassword = SmartHeaterJsonMarshaller.readNodeString(child, "hotspotPassword");
                        if (hotspotBSSID != null) { // mandatory
                            final DeviceOfflineData deviceOfflineData = new DeviceOfflineData();
                            deviceOfflineData.setIpString(ipString);
                            deviceOfflineData.setHotspotSSID(hotspotSSID);
                            deviceOfflineData.setHotspotBSSID(hotspotBSSID);
                            deviceOfflineData.setHotspotPassword(hotspotPassword);
                            result.add(deviceOfflineData);
                        }
                    }
                }
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * A null or empty list, or a failed write, gives null, and that null is what
     * saveLocalDataStore stores.
     */
    protected static String serializeHeaterOfflineDataList(final List<DeviceOfflineData> deviceOfflineDatas, final SmartHeaterJsonMarshaller marshaller, final long dataModelVersion) {
        String result = null;
        if (deviceOfflineDatas != null && deviceOfflineDatas.size() > 0) {
            try {
                result = marshaller.writeSpecificList(deviceOfflineDatas, DeviceOfflineData.class, dataModelVersion);
            } catch (final JsonProcessingException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Loads devices from shared preferences unless cleanData is set. Entities and offline data are
     * stored as two parallel lists joined by index; if either fails to parse or their sizes
     * differ, nothing is loaded. Each loaded device gets a new offline id from the generator.
     * Returns whether preferences were obtained.
     */
    private boolean loadLocalDataStore(final boolean cleanData) {
        final Context context = getContext();
        final SharedPreferences sharedPref = context.getSharedPreferences(KEY_OFFLINE_DATA_MANAGER_DATA, Context.MODE_PRIVATE);
        if (sharedPref != null && !cleanData) {
            final long dataModelVersion = sharedPref.getLong(DATA_KEY_DATA_MODEL_VERSION, 1L);

            final SmartHeaterJsonMarshaller marshaller = new SmartHeaterJsonMarshaller(false);
            final List<HeaterInfo> heaterInfos = deserializeEntityList(sharedPref.getString(DATA_KEY_DEVICES_ENTITIES, null), HeaterInfo.class, marshaller, dataModelVersion);
            final List<DeviceOfflineData> deviceOfflineDatas = deserializeDeviceOfflineDataList(sharedPref.getString(DATA_KEY_DEVICES_OFFLINE_DATAS, null), marshaller, dataModelVersion);

            if (heaterInfos != null && deviceOfflineDatas != null) {
                if (heaterInfos.size() == deviceOfflineDatas.size()) {
                    dataCache.devices.clear();
                    dataCache.errorHolder.setErrorTypeId(0);
                    final int entitiesCount = heaterInfos.size();
                    for (int i = 0; i < entitiesCount; i++) {
                        final HeaterInfo heaterInfo = heaterInfos.get(i);
                        final DeviceOfflineData deviceOfflineData = deviceOfflineDatas.get(i);
                        final Long deviceOfflineId = (long) offlineIdGenerator.getNextID();
                        // A loaded BSSID is marked unreliable until afterOfflineDeviceRequest sees
                        // a successful request and clears the flag.
                        deviceOfflineData.setUnreliableBSSID(true);
                        final DeviceWrapper device = new DeviceWrapper(heaterInfo);
                        setOfflineCommonWrapperFields(device, deviceOfflineId, null);
                        device.setOfflineData(deviceOfflineData);
                        dataCache.devices.add(device);
                    }
                }
            }
        }
        return sharedPref != null ? true : false;
    }


    /**
     * Writes the parallel entity and offline data lists for every device that is not a pending
     * hotspot, with data model version 1. apply writes to disk in the background, so the call
     * returns before the data is on disk.
     */
    private void saveLocalDataStore() {
        final Context context = getContext();
        final SharedPreferences sharedPref = context.getSharedPreferences(KEY_OFFLINE_DATA_MANAGER_DATA, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        final long dataModelVersion = 1L;
        editor.putLong(DATA_KEY_DATA_MODEL_VERSION, dataModelVersion);

        final SmartHeaterJsonMarshaller marshaller = new SmartHeaterJsonMarshaller(false);

        final List<DeviceWrapper> filteredDevices = new ArrayList<>(dataCache.devices.size());
        filterWithoutPendingHotspots(dataCache.devices, filteredDevices);

        editor.putString(DATA_KEY_DEVICES_ENTITIES, serializeEntityList(EntityWrapperUtils.unpackDeviceWrappers(filteredDevices), HeaterInfo.class, marshaller, dataModelVersion));
        editor.putString(DATA_KEY_DEVICES_OFFLINE_DATAS, serializeHeaterOfflineDataList(unpackDeviceOfflineData(filteredDevices), marshaller, dataModelVersion));

        editor.apply();
    }


    /**
     * Gives the wrapper a new wrapper id, the offline id and a fresh offline data object.
     * Want-to-connect starts false and every fetch and edit time starts at 0, so the device reads
     * as stale until it is fetched.
     */
    private void setOfflineDeviceWrapperFields(final DeviceWrapper wrapper, final Long offlineId, final String ipString, final DeviceDescriptor deviceDescriptor, final String hotspotSSID, final String hotspotBSSID, final String hotspotPassword, final boolean pendingHotspot, final boolean isScanned, final boolean unreliableBSSID, final boolean isCurrentBSSID, final List<Firmware> availableFirmwares) {

        setOfflineCommonWrapperFields(wrapper, offlineId, null);
        final DeviceOfflineData offlineData = new DeviceOfflineData();

        offlineData.setIpString(ipString);
        offlineData.setHotspotSSID(hotspotSSID);
        offlineData.setHotspotBSSID(hotspotBSSID);
        offlineData.setHotspotPassword(hotspotPassword);
        offlineData.setDeviceDescriptor(deviceDescriptor);
        offlineData.setWantToConnect(false);
        offlineData.setJustPendingHotspot(pendingHotspot);
        offlineData.setScanned(isScanned);
        offlineData.setUnreliableBSSID(unreliableBSSID);
        offlineData.setCurrentBSSID(isCurrentBSSID);
        offlineData.setDataTime(0);
        offlineData.setSchedulesTime(0);
        offlineData.setHeatingModesTime(0);
        offlineData.setDataEditTime(0);
        offlineData.setSchedulesEditTime(0);
        offlineData.setHeatingModesEditTime(0);
        offlineData.setAvailableFirmwares(availableFirmwares);

        wrapper.setOfflineData(offlineData);
    }


    /**
     * Each call takes a new wrapper id, so a wrapper passed here twice ends with a different id.
     */
    private <T extends Entity> void setOfflineCommonWrapperFields(final EntityWrapper<T> wrapper, final Long offlineId, final DeviceWrapper offlineDevice) {
        wrapper.setId((long) wrapperIdGenerator.getNextID());
        wrapper.setOfflineId(offlineId);
        wrapper.setOfflineDevice(offlineDevice);
    }


    /**
     * Records the outcome of a device request. Success clears the unreliable-BSSID flag. Failure
     * with looseConnectionOnFail drops the device's cached data, clears its wish to connect, stops
     * its connector and runs a connection recheck. Failure without that flag, or an unknown
     * device, changes nothing.
     */
    protected void afterOfflineDeviceRequest(final Long offlineId, final boolean isSuccess, final boolean looseConnectionOnFail) {
        final DeviceWrapper device = getDeviceByOfflineId(offlineId);
        if (device != null) {
            if (isSuccess) {
                device.getOfflineData().setUnreliableBSSID(false);
            } else if (looseConnectionOnFail) {
                afterShouldLooseConnection(offlineId, false, true, false);
                doRecheckConnection();
            }
        }
    }


    /**
     * Keeps the order of the wrappers, which lets loadLocalDataStore pair this list with the
     * entity list by index.
     */
    private static List<DeviceOfflineData> unpackDeviceOfflineData(final List<DeviceWrapper> wrappers) {
        if (wrappers != null) {
            final List<DeviceOfflineData> result = new ArrayList<>(wrappers.size());
            final int devicesCount = wrappers != null ? wrappers.size() : 0;
            for (int i = 0, n = devicesCount; i < n; i++) {
                result.add(wrappers.get(i).getOfflineData());
            }
            return result;
        }
        return null;
    }


    /**
     * Clears the output first; a null offline id collects the wrappers whose offline id is null.
     */
    private static <T extends EntityWrapper> void filterOfflineDeviceList(final List<T> listToFilter, final List<T> listFiltered, final Long offlineId) {
        listFiltered.clear();
        final int wrappersCount = listToFilter != null ? listToFilter.size() : 0;
        for (int w = 0; w < wrappersCount; w++) {
            final T wrapper = listToFilter.get(w);
            final Long currentOfflineId = wrapper.getOfflineId();
            final boolean isThisSame = offlineId != null ? offlineId.equals(currentOfflineId) : currentOfflineId == null;
            if (isThisSame) {
                listFiltered.add(wrapper);
            }
        }
    }


    /**
     * Clears the output first; wrappers without offline data are left out along with pending
     * hotspots.
     */
    private static void filterWithoutPendingHotspots(final List<DeviceWrapper> listToFilter, final List<DeviceWrapper> listFiltered) {
        listFiltered.clear();
        final int devicesCount = listToFilter != null ? listToFilter.size() : 0;
        for (int d = 0; d < devicesCount; d++) {
            final DeviceWrapper wrapper = listToFilter.get(d);
            if (wrapper.getOfflineData() != null && !wrapper.getOfflineData().isJustPendingHotspot()) {
                listFiltered.add(wrapper);
            }
        }
    }


    /**
     * Keeps wrappers whose linked offline device is set and answers true to isShouldProvideData;
     * unlinked wrappers are dropped.
     */
    private static <T extends EntityWrapper> void filerAllowedConnectionList(final List<T> listToFilter, final List<T> listFiltered) {
        listFiltered.clear();
        final int wrappersCount = listToFilter != null ? listToFilter.size() : 0;
        for (int w = 0; w < wrappersCount; w++) {
            final T wrapper = listToFilter.get(w);
            if (wrapper.getOfflineDevice() != null && wrapper.getOfflineDevice().isShouldProvideData()) {
                listFiltered.add(wrapper);
            }
        }
    }


    /**
     * Removes the zones, heating modes and schedules linked to the offline id. Each list is walked
     * backwards so removals do not shift entries not yet visited. Returns whether anything was
     * removed.
     */
    private boolean removeDeviceDataDependencies(final Long offlineId) {
        boolean hasChanged = false;
        for (int i = dataCache.zones.size() - 1; i >= 0; i--) {
            final ZoneWrapper z = dataCache.zones.get(i);
            final Long currentOfflineId = z.getOfflineId();
            final boolean isThisSame = offlineId != null ? offlineId.equals(currentOfflineId) : (currentOfflineId == null);
            if (isThisSame) {
                dataCache.zones.remove(i);
                hasChanged = true;
            }
        }
        for (int i = heatingModes.size() - 1; i >= 0; i--) {
            final HeatingModeWrapper m = heatingModes.get(i);
            final Long currentOfflineId = m.getOfflineId();
            final boolean isThisSame = offlineId != null ? offlineId.equals(currentOfflineId) : (currentOfflineId == null);
            if (isThisSame) {
                heatingModes.remove(i);
                hasChanged = true;
            }
        }
        for (int i = schedules.size() - 1; i >= 0; i--) {
            final ScheduleWrapper m = schedules.get(i);
            final Long currentOfflineId = m.getOfflineId();
            final boolean isThisSame = offlineId != null ? offlineId.equals(currentOfflineId) : (currentOfflineId == null);
            if (isThisSame) {
                schedules.remove(i);
                hasChanged = true;
            }
        }
        return hasChanged;
    }


    /**
     * Drops a device's cached zones, modes, schedules and firmware list. After a firmware update
     * or a failed request it also clears the scanned and current-BSSID flags and the descriptor,
     * marks the BSSID unreliable and stops the connector. A failed request also clears the wish to
     * connect, while a lost source only stops the connector. Everything is then marked stale, and
     * an unknown device returns false.
     */
    private boolean afterShouldLooseConnection(final Long offlineId, final boolean firmwareUpdated, final boolean requestFailed, final boolean lostSource) {
        final DeviceWrapper wrapper = getDeviceByOfflineId(offlineId);

        if (wrapper != null) {
            removeDeviceDataDependencies(offlineId);
            wrapper.getOfflineData().setAvailableFirmwares(null);

            if (firmwareUpdated || requestFailed) {
                if (requestFailed) {
                    wrapper.getOfflineData().setWantToConnect(false);
                }
                wrapper.getOfflineData().setScanned(false);
                wrapper.getOfflineData().setCurrentBSSID(false);
                wrapper.getOfflineData().setUnreliableBSSID(true);
                wrapper.getOfflineData().setDeviceDescriptor(null);
                if (connManager != null) {
                    connManager.stopConnector(offlineId);
                }
            } else {
                if (lostSource) {
                    if (connManager != null) {
                        connManager.stopConnector(offlineId);
                    }
                }
            }
            invalidateData(offlineId);
            invalidateSchedules(offlineId);
            invalidateHeatingModes(offlineId);
            return true;
        }
        return false;
    }


    /**
     * Looks up a string resource by name at run time. An unknown name gives id 0, and getString
     * then throws Resources.NotFoundException.
     */
    private static String getResString(final String resName, final Context context) {
        final int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return context.getString(id);
    }


    /**
     * The mode id equals the default type's id, which is how getOfflineDeviceHeatingModes matches
     * device modes to types when renaming them.
     */
    private static HeatingMode createDefaultHeatingMode(final String heatingModeName, final DefaultHeatingModeType defaultType) {
        final HeatingMode mode = new HeatingMode();

        final long typeId = defaultType.getId();
        mode.setId(typeId);
        mode.setGroupId(null);
        mode.setGroupName(null);
        mode.setUserIsOwner(true);
        mode.setName(heatingModeName);
        mode.setColor(defaultType.getColor());
        mode.setTargetTemperature(defaultType.getDefaultTemperature());
        mode.setSameTemperatureForAllZones(true);
        mode.setInUse(true);

        return mode;
    }


    /**
     * Builds a default mode for each type missing from the given list. It returns null rather than
     * an empty list when nothing is missing, and builds every type when the list is null.
     */
    private static List<HeatingMode> createMissingHeatingModesEntities(final List<HeatingModeWrapper> currentHeatingModes, final Long offlineId, final Context context) {
        List<HeatingMode> modes = null;
        for (DefaultHeatingModeType type : DefaultHeatingModeType.values()) {
            final long typeId = type.getId();
            final HeatingModeWrapper existingMode = currentHeatingModes != null ? (HeatingModeWrapper) findByIds(currentHeatingModes, offlineId, typeId) : null;
            if (existingMode == null) {
                if (modes == null) {
                    modes = new ArrayList<>();
                }
                final String modeName = getResString(type.getTranslationKey(), context);
                final HeatingMode mode = createDefaultHeatingMode(modeName, type);
                modes.add(mode);
            }
        }
        return modes;
    }


    /**
     * The default temperature comes from the given heating mode type; intervals count and update
     * time start unset.
     */
    private static Schedule createDefaultSchedule(final Long id, final String name, final String code, final DefaultHeatingModeType defaultModeType) {
        final Schedule scheduleSlot = new Schedule();

        scheduleSlot.setId(id);
        scheduleSlot.setGroupId(null);
        scheduleSlot.setGroupName(null);
        scheduleSlot.setUserIsOwner(true);
        scheduleSlot.setName(name);
        scheduleSlot.setCode(code);
        scheduleSlot.setDefaultTemperature(defaultModeType.getDefaultTemperature());
        scheduleSlot.setManual(false);
        scheduleSlot.setInUse(true);
        scheduleSlot.setIntervalsCount(null);
        scheduleSlot.setUpdateTimeStamp(null);

        return scheduleSlot;
    }


    /**
     * With range 4 - 1 = 3, the ids are 0, 1, 2 and 3 for the home, office, anti-freeze and off
     * schedules. Each has a two-letter code and its mode type's default temperature. A null
     * context gives an empty list.
     */
    private static List<Schedule> createDefaultSchedules(final Context context) {
        final List<Schedule> result = new ArrayList<>();
        if (context != null) {
            if (IS_REDUCED_COMMANDS) {
                final long range = 4 - 1;
                result.add(createDefaultSchedule(Long.valueOf(range - 3), context.getString(R.string.defaultSchedule_Home_name), "HO", DefaultHeatingModeType.Comfort));
                result.add(createDefaultSchedule(Long.valueOf(range - 2), context.getString(R.string.defaultSchedule_Office_name), "OF", DefaultHeatingModeType.Reduced));
                result.add(createDefaultSchedule(Long.valueOf(range - 1), context.getString(R.string.defaultSchedule_AntiFreeze_name), "AF", DefaultHeatingModeType.Antifrost));
                result.add(createDefaultSchedule(Long.valueOf(range - 0), context.getString(R.string.defaultSchedule_Off_name), "--", DefaultHeatingModeType.Off));
            }
        }
        return result;
    }


    /**
     * Adds the range through EntityUtils.addRangeToScheduleIntervals. Only when that changed the
     * list are the ids renumbered from 1 in list order, so they stay contiguous after merging.
     */
    private static boolean insertAndNormalizeScheduleInterval(final long rangeDay, final long rangeStart, final long rangeEnd, final long rangeHeatingModeId, final List<ScheduleInterval> intervals) {
        final boolean inserted = EntityUtils.addRangeToScheduleIntervals(rangeDay, rangeStart, rangeEnd, rangeHeatingModeId, intervals, false);
        if (inserted) {
            final int intervalsCount = intervals != null ? intervals.size() : 0;
            long nextIntervalIdValue = 1;
            for (int i = 0, n = intervalsCount; i < n; i++, nextIntervalIdValue++) {
                intervals.get(i).setId(nextIntervalIdValue);
            }
        }
        return inserted;
    }


    /**
     * Builds a heater entity from a status read. Both the id and the zone take the status id;
     * firmware and hardware come from the descriptor's version when present, the type comes from
     * the descriptor, and last seen is now. A null status returns null.
     */
    private static HeaterInfo createDeviceEntityFromStatus(final Zone status, final DeviceDescriptor deviceDescriptor) {
        if (status != null) {
            final long deviceTypeId = AdaxDeviceUtils.getDeviceType(deviceDescriptor).getId();
            final String name = status.getName();
            final HeaterInfo heaterInfo = new HeaterInfo();
            heaterInfo.setId(status.getId());
            heaterInfo.setGroupId(null);
            heaterInfo.setGroupName(null);
            heaterInfo.setUserIsOwner(true);
            heaterInfo.setCalibrationTemperature(status.getTemperatureCalibration());
            heaterInfo.setCurrentTemperature(status.getCurrentTemperature());
            heaterInfo.setFirmware(deviceDescriptor != null && deviceDescriptor.getVersion() != null ? deviceDescriptor.getVersion().getFirmware() : null);
            heaterInfo.setHardware(deviceDescriptor != null && deviceDescriptor.getVersion() != null ? deviceDescriptor.getVersion().getHardware() : null);
            heaterInfo.setHasFirmwareUpdate(null);
            heaterInfo.setHeatingMode(status.getScheduledHeatingMode());
            heaterInfo.setIp("192.168.4.1");
            heaterInfo.setLastSeen(new Timestamp(System.currentTimeMillis()));
            heaterInfo.setLocalPassword(null);
            heaterInfo.setMacId(null);
            heaterInfo.setName(name);
            heaterInfo.setPlugTargetState(false);
            heaterInfo.setReportingInterval(120);
            heaterInfo.setSchedule(status.getScheduleId());
            heaterInfo.setTargetTemperature(status.getTargetTemperature());
            heaterInfo.setType(deviceTypeId);
            heaterInfo.setZone(status.getId());
            heaterInfo.setZoneName(name);
            return heaterInfo;
        }
        return null;
    }


    @Override
    protected void requestHomesInfo() {
    }


    /**
     * No direct quick updates exist offline, so false is always returned.
     */
    @Override
    public boolean requestDirectQuickUpdates(final List<DeviceWrapper> devices, final Integer userIndex, final Long offlineId, final DeviceType filterDeviceType, final Long zoneId, final Long deviceId) {
        return false;
    }


    @Override
    public void setPushMessageToken(final PushMessageTokenData pushMessageTokenData) {
    }



    /**
     * Created on first use and cleared on every later call, so each caller must finish with it
     * before the next call.
     */
    private List<DeviceWrapper> getTempDeviceList() {
        if (this.tempDeviceList == null) {
            this.tempDeviceList = new ArrayList<>();
        } else {
            tempDeviceList.clear();
        }
        return this.tempDeviceList;
    }


    /**
     * Walks the list from the end, so a callback that removes itself does not cause another to be
     * skipped.
     */
    protected static <T extends EntityWrapper<?>> void notifyCacheableCallbacksBeforeRequest(final List<IAsyncGetCacheableCallback<T>> callbacks) {
        final int callbacksCount = callbacks != null ? callbacks.size() : 0;
        for (int i = callbacksCount - 1; i >= 0; i--) {
            final IAsyncGetCacheableCallback<T> c = callbacks.get(i);
            c.beforeRemoteCall();
        }
    }


    /**
     * Gives each subscriber the result marked as not from cache, then afterRemoteCall. Non-empty
     * lists other than dataCache.devices are narrowed to wrappers whose device should provide
     * data. Example: with three callbacks, if the first unregisters itself the size drops to 2 and
     * i returns to -1, so the callback that moved into slot 0 is still notified.
     */
    protected <T extends EntityWrapper<?>> void notifyCacheableCallbacks(final List<T> wrappers, final ClientErrorHolder error, final boolean isRemoteSuccess, final List<IAsyncGetCacheableCallback<T>> callbacks) {
        List<T> result = wrappers;
        if (wrappers != null) {
            if (wrappers.size() > 0) {
                if (wrappers != dataCache.devices) {
                    final List<T> filteredWrappers = new ArrayList<>(wrappers.size());
                    filerAllowedConnectionList(wrappers, filteredWrappers);
                    result = filteredWrappers;
                }
            }
        }
        int callbacksCount = callbacks != null ? callbacks.size() : 0;
        for (int i = 0; i < callbacksCount; i++) {
            final IAsyncGetCacheableCallback<T> c = callbacks.get(i);
            c.gotResult(result, false, isRemoteSuccess, error);
            c.afterRemoteCall();
            // a callback may have unregistered itself while being notified
            final int newCallbacksCount = callbacks.size();
            if (newCallbacksCount != callbacksCount) {
                callbacksCount = newCallbacksCount;
                i--;
            }
        }
    }


    /**
     * Subscriber to a cached list: beforeRemoteCall and afterRemoteCall bracket each refresh.
     * gotResult carries the list, whether it came from the cache without a refresh, a flag that
     * the add methods set to true and notifyCacheableCallbacks sets to the refresh success, and
     * the error.
     */
    public interface IAsyncGetCacheableCallback<T extends EntityWrapper<?>> {
        void gotResult(List<T> wrappers, boolean isFromCache, boolean isKnownState, ClientErrorHolder error);

        void beforeRemoteCall();

        void afterRemoteCall();
    }


}
