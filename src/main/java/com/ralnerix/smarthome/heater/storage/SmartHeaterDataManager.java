/*
 * Abstract base of the app's heater data layer. It holds a cache of zones, devices, home groups
 * and enabled integration ids, hands it to registered home-data callbacks, and keeps it fresh by
 * posting a periodic refresh on the UI handler. A subclass supplies the remote operations through
 * the abstract methods: tryStartGettingHomesInfo starts requestHomesInfo, which reports back
 * through afterGotHomesInfo, and that method merges final results into the cache, notifies
 * subscribers and schedules the next refresh with a success or error delay. The started flag must
 * be set before callbacks are accepted, and results arriving after it is cleared are dropped.
 * Devices are also controlled directly over local HTTP, UDP or Bluetooth LE through connection
 * processors; the shared processors run firmware updates, test blinks and Bluetooth commands one
 * at a time, and a firmware update pauses the periodic refresh while it runs.
 */
package com.ralnerix.smarthome.heater.storage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smart.heater.com.slabs.service.data.UserAppData;
import com.ralnerix.smart.heater.com.slabs.service.data.UserInGroup;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.Invitation;
import com.ralnerix.smart.heater.database.data.Region;
import com.ralnerix.smart.heater.database.data.RegistrationType;
import com.ralnerix.smart.heater.database.data.ScheduleInfo;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.TelemetryAuditEvent;
import com.ralnerix.smart.heater.heater.data.DeviceDescriptor;
import com.ralnerix.smart.heater.heater.data.DeviceStatus;
import com.ralnerix.smart.heater.heater.data.GetDevicePreregisteredCommandResponse;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.heater.data.RegisterDevicePreregisteredResponse;
import com.ralnerix.smart.heater.heater.ws.data.FirmwareChangeLogResponse;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.EntityUtils;
import com.ralnerix.smart.heater.utils.FirmwareUtils;
import com.ralnerix.smart.heater.utils.SmartHeaterJsonMarshaller;
import com.ralnerix.smart.heater.utils.StringUtils;
import com.ralnerix.smarthome.heater.bleheater.AdaxDevice;
import com.ralnerix.smarthome.heater.bleheater.BleEcoSettings;
import com.ralnerix.smarthome.heater.connectors.AdaxHttpDeviceConnector;
import com.ralnerix.smarthome.heater.connectors.AdaxUdpDeviceConnector;
import com.ralnerix.smarthome.heater.data.BleEcoReadSchedules;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.data.DSTInfo;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.EntityWrapper;
import com.ralnerix.smarthome.heater.data.HeatingModeWrapper;
import com.ralnerix.smarthome.heater.data.HomeType;
import com.ralnerix.smarthome.heater.data.PushMessageTokenData;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.AdaxDeviceUtils;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.DSTUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.HTTPDisconnectRunnable;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A subclass must call setStarted(true) before subscribers can register. Its requestHomesInfo must
 * end in afterGotHomesInfo, because that call clears the in-progress flag that blocks every later
 * fetch.
 */
public abstract class SmartHeaterDataManager {

    /**
     * Error type that testIsNotStarted reports to whichever callbacks it is given while the
     * manager is not started.
     */
    protected static final ClientErrorType INVALID_STATE_ERROR = ClientErrorType.UnexpectedState;
    /**
     * Hardware version string that selects the second set of heater firmware assets. It also sets
     * the variant digit in local firmware ids (10) and in the local firmware cache key (1).
     */
    private static final String HEATER_HW_VERSION2 = "5.002A";

    /**
     * Home data from the last final fetch. afterGotHomesInfo refills these lists in place rather
     * than replacing them, so list references already handed to callbacks see later results.
     */
    protected static class DataCache {
        /**
         * A value of 0 means nothing has been loaded. addGetHomesInfoCallback gives no quick
         * cached result while it is 0.
         */
        protected long dataTime;
        protected List<ZoneWrapper> zones = new ArrayList<>();
        protected List<DeviceWrapper> devices = new ArrayList<>();
        protected List<UserGroupWrapper> userGroups = new ArrayList<>();
        protected List<Long> enabledIntegrations = new ArrayList<>();
        /**
         * Error of the last final fetch. An error type id of 0 means no error, and
         * addGetHomesInfoCallback needs that before it offers cached data.
         */
        protected ClientErrorHolder errorHolder = new ClientErrorHolder();
        protected String newEmail = "";

        public DataCache() {

        }

        /**
         * Empties the lists in place, so holders of the old references see empty data. Resetting
         * dataTime to 0 makes the cache count as not loaded again.
         */
        protected void clear() {
            zones.clear();
            devices.clear();
            userGroups.clear();
            enabledIntegrations.clear();
            errorHolder.setErrorTypeId(0L);
            dataTime = 0;
            newEmail = "";
        }
    }

    protected static final String LOG_TAG = "SmartHeaterDataManager";

    /**
     * Starts as the system default zone. setTimeZone replaces it and drops the cached DST info
     * that was derived from it.
     */
    private TimeZone timeZone;

    private final Context context;
    /**
     * Not assigned anywhere in this class, so getTelemetryAgent returns null unless a subclass
     * sets it.
     */
    protected TelemetryAgent telemetryAgent;

    private final Handler uiHandler;
    /**
     * Run directly by afterGotHomesInfo when a fetch fails with ClientErrorType.InvalidSignature.
     */
    protected final Runnable logoutOnAuthErrorRunnable;
    /**
     * Delay before the next home-data fetch after a successful result. afterFirmwareUpdate and
     * addGetHomesInfoCallback use the same delay.
     */
    protected final long periodicRemoteUpdatesInterval;
    /**
     * Delay before retrying after a failed home-data fetch. It is used whether or not callbacks
     * are registered.
     */
    protected final long periodicErrorRemoteUpdatesInterval;
    /**
     * Replaced only at construction; every other change goes through the lists and fields it
     * holds.
     */
    protected DataCache dataCache;

    /**
     * Checked by afterGotHomesInfo, addGetHomesInfoCallback, removeGetHomesInfoCallback and
     * testIsNotStarted. While false, fetch results are discarded and new subscribers are refused.
     */
    private boolean isStarted;

    /**
     * Subscribers to home data. After a successful fetch, and in afterFirmwareUpdate, the periodic
     * refresh is rescheduled only while this list is not empty.
     */
    private List<IAsyncGetHomesCallback> homesCallbacks;

    public static long LAST_ERROR_ID = 0;
    /**
     * Limit for isServiceNotResponding, which reports true once retryCount exceeds it.
     */
    protected final int maxRetryCount;
    /**
     * Counts failed home-data results since the last successful one. afterGotHomesInfo raises it
     * on each error and sets it back to 0 on success.
     */
    private int retryCount = 0;
    /**
     * Set by tryStartGettingHomesInfo and cleared in afterGotHomesInfo. While true, no second
     * fetch or quick cached notification starts, and new subscribers join the running fetch.
     */
    private boolean isGettingHomes;

    /**
     * Created on first use by getLocalFirmwares. The key is the device type id times ten plus a
     * hardware variant digit.
     */
    private Map<Long, List<Firmware>> deviceTypeToCachedLocalFirmwares;
    /**
     * Computed lazily by getDSTInfo and set to null by setTimeZone.
     */
    private DSTInfo cachedDSTInfo;


    /**
     * Created on first use by the ensure methods with shared set to true. Unlike per-call
     * processors, they stay reachable, so the in-progress and cancel methods can query them.
     */
    private DirectHttpConnectionProcessor sharedDirectHttpProcessor;
    private DirectUdpConnectionProcessor sharedDirectUdpProcessor;
    private DirectBleConnectionProcessor sharedDirectBleProcessor;

    /**
     * The context may be null. Only the local firmware and direct connection code passes it on.
     */
    protected SmartHeaterDataManager(@Nullable Context context, Handler uiHandler, long periodicRemoteUpdatesInterval, long periodicErrorRemoteUpdatesInterval, int maxRetryCount, Runnable logoutOnAuthErrorRunnable) {
        this.context = context;
        this.uiHandler = uiHandler;
        this.periodicRemoteUpdatesInterval = periodicRemoteUpdatesInterval;
        this.logoutOnAuthErrorRunnable = logoutOnAuthErrorRunnable;
        this.periodicErrorRemoteUpdatesInterval = periodicErrorRemoteUpdatesInterval;
        dataCache = new DataCache();
        homesCallbacks = new ArrayList<>();
        this.maxRetryCount = maxRetryCount;
        // The system default zone is used until setTimeZone is called.
        timeZone = TimeZone.getDefault();
    }

    public TelemetryAgent getTelemetryAgent() {
        return telemetryAgent;
    }

    protected TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;

        // The cached DST info belongs to the previous zone; clearing it makes the next getDSTInfo
        // call recompute it for the new one.
        cachedDSTInfo = null;
    }

    protected void clearDataCache() {
        dataCache.clear();
    }

    protected Context getContext() {
        return context;
    }

    protected Handler getUiHandler() {
        return uiHandler;
    }


    protected boolean isStarted() {
        return isStarted;
    }

    /**
     * Must be true before addGetHomesInfoCallback accepts subscribers. Setting it false makes
     * afterGotHomesInfo drop late results.
     */
    protected void setStarted(boolean started) {
        isStarted = started;
    }

    /**
     * Returns null both for null or empty input and for parse failures, which are only printed.
     * Callers cannot tell "no data" from "bad data". contentListId is passed to the marshaller
     * unchanged.
     */
    protected static <T> List<T> deserializeEntityList(String serializedData, @NonNull Class<T> entityType, @NonNull SmartHeaterJsonMarshaller jsonMarshaller, long contentListId) {
        if (serializedData != null && serializedData.length() > 0) {
            try {
                return jsonMarshaller.parseSpecificList(serializedData, entityType, contentListId);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null or empty list gives null rather than an empty serialized list. Serialization errors
     * are printed and also give null.
     */
    protected static <T> String serializeEntityList(List<T> entityList, @NonNull Class<T> entityType, @NonNull SmartHeaterJsonMarshaller jsonMarshaller, long contentListId) {
        if (entityList != null && entityList.size() > 0) {
            try {
                return jsonMarshaller.writeSpecificList(entityList, entityType, contentListId);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * getIndexByIdPrim returns -1 when no wrapper has the id, and that case becomes null here.
     */
    protected static <T extends EntityWrapper<?>> T findById(List<T> entities, long id) {
        int index = EntityWrapperUtils.getIndexByIdPrim(entities, id);
        return index != -1 ? entities.get(index) : null;
    }


    public abstract boolean startUp(boolean ignoreCache);

    public abstract void shutDown(boolean discardCache);

    public abstract boolean afterConnectedToViableSourceChanged(boolean isConnected, boolean wasDisconnected, String bssId);

    public abstract void beforePause();

    public abstract boolean setWantToConnect(boolean wantToConnect);

    public abstract boolean isConnectedToViableSource(NetworkUtils.NetworkMode networkMode, String wifiBSSId);

    public abstract void forceInvalidateData();

    /**
     * addGetHomesInfoCallback uses this to choose between starting or joining a fetch and
     * answering at once from the cache.
     */
    public abstract boolean isDataNeedUpdate();

    public abstract void getUserAppData(long requestId, @NonNull IAsyncGetCallback<UserAppData> callback);
    public abstract void setUserAppRating(long requestId, long appRatingOfferTime, boolean makeRating, @NonNull IAsyncGetCallback<UserAppData> callback);

    public abstract String getLatestAndroidClientVersion();

    public abstract void getInvitations(long requestId, @NonNull IAsyncGetCallback<List<Invitation>> callback);
    public abstract void getInvitedTo(long requestId, @NonNull IAsyncGetCallback<List<Invitation>> callback);
    /**
     * Called only from tryStartGettingHomesInfo, with isGettingHomes already true. The
     * implementation must report through afterGotHomesInfo; until it does,
     * tryStartGettingHomesInfo and tryQuickNotifyDevicesSubscribers do nothing.
     */
    protected abstract void requestHomesInfo();

    public abstract void getZoneImmediate(long zoneId, boolean allowCache, @NonNull IAsyncGetCallback<ZoneWrapper> callback);

    public abstract void deviceCloudAdd(Long groupId, String name, String pass, RegistrationType registrationType, int registrationRetryCount, long internalId, long requestId, @NonNull IAsyncGetCallback<HeaterLoginData> callback);

    public abstract void deviceCloudAddQuick(Long groupId, String name, String pass, RegistrationType registrationType, int registrationRetryCount, String token, long requestId, @NonNull IAsyncGetCallback<HeaterLoginData> callback);

    public abstract void deviceRemove(long deviceId, @Nullable IAsyncSetCallback callback);

    public abstract void devicePreregisteredStartRegister(long deviceId, int deviceTypeId, long groupId, String name, int ssidNo, List<byte[]> wifiPasses, int envNo, long requestId, @NonNull IAsyncGetCallback<RegisterDevicePreregisteredResponse> callback);

    public abstract void devicePreregisteredGetChangeWifiCommand(long deviceId, int ssidNo, List<byte[]> wiFiPassBytes, long requestId, @NonNull IAsyncGetCallback<GetDevicePreregisteredCommandResponse> callback);

    public abstract void devicePreregisteredGetListWifiCommand(long deviceId, long requestId, @NonNull IAsyncGetCallback<GetDevicePreregisteredCommandResponse> callback);

    public abstract void getAvailableFirmwares(long deviceId, DeviceType deviceType, String hardwareVersion, @NonNull IAsyncGetCallback<List<Firmware>> callback);
    public abstract void getCompleteFirmware(long deviceId, long firmwareId, @NonNull IAsyncGetCallback<Firmware> callback);
    public abstract void getFirmwareChangelog(long firmwareId, @NonNull IAsyncGetCallback<FirmwareChangeLogResponse> callback);

    public abstract void getSchedulesForZone(long zoneId, @NonNull IAsyncGetCallback<List<ScheduleWrapper>> callback);

    public abstract void getScheduleImmediate(long scheduleId, @NonNull IAsyncGetCallback<ScheduleWrapper> callback);

    public abstract void getHeatingModesForZone(long zoneId, @NonNull IAsyncGetCallback<List<HeatingModeWrapper>> callback);

    public abstract void getZoneEnergyInfo(long zoneId, int granularity, int periodOffset, @NonNull IAsyncGetCallback<EnergyInfo> callback);

    public abstract void getGroupEnergyInfo(long groupId, int granularity, int periodOffset, @NonNull IAsyncGetCallback<EnergyInfo> callback);

    public abstract void getScheduleInfo(long scheduleId, @NonNull IAsyncGetCallback<ScheduleInfo> callback);

    public abstract void getBleDevicePrivateKey(long deviceId, @NonNull IAsyncGetCallback<String> callback);

    public abstract void getSecureDevicePublicKey(long deviceId, @NonNull IAsyncGetCallback<String> callback);

    public abstract void setZoneCalibrationTemp(long zoneId, int calibrationTemp, @Nullable IAsyncSetCallback callback);

    public abstract void setZoneManualControl(long zoneId, boolean manual, boolean doNotInvalidate, @Nullable IAsyncGetCallback<ZoneWrapper> callback);

    @Deprecated
    public abstract void setZoneHeatingModeTargetTemp(long zoneId, HeatingModeWrapper heatingModeWrapper, Integer targetTemp, IAsyncSetCallback callback);

    public abstract void setZoneTargetTemp(long zoneId, Integer targetTemp, boolean doNotInvalidate, IAsyncGetCallback<ZoneWrapper> callback);

    public abstract void setZoneName(long zoneId, String newName, @Nullable IAsyncSetCallback callback);

    public abstract void setZoneTemperatureEvents(long zoneId, boolean isEnabled, int upperLimit, int lowerLimit, @Nullable IAsyncSetCallback callback);
    public abstract void setZoneDeviceCloud(long zoneId, long newDeviceId, @Nullable IAsyncSetCallback callback);

    public abstract void setZoneActiveSchedule(long zoneId, ScheduleWrapper scheduleWrapper, boolean doNotInvalidate, IAsyncGetCallback<ZoneWrapper> callback);

    public abstract void setOpenWindowDetection(long zoneId, boolean openWindowDetectionActive, @Nullable IAsyncSetCallback callback);
    public abstract void setAdaptiveStart(long zoneId, boolean adaptiveStartActive, @Nullable IAsyncSetCallback callback);
    public abstract void setZoneChildLock(long zoneId, boolean childLockActive, @Nullable IAsyncSetCallback callback);

    public abstract void setFirmwareUpdateSkip(long deviceId, boolean skip, @Nullable IAsyncSetCallback callback);

    @Deprecated
    public abstract void setAutoFirmwareUpdateEnabled(long deviceId, boolean enable, @Nullable IAsyncSetCallback callback);

    @Deprecated
    public abstract void setUpdateFirmware(long deviceId, long firmwareParamsId, @Nullable IAsyncSetCallback callback);


    public abstract void setZoneAway(long zoneId, boolean away, Timestamp awayFrom, Timestamp awayTill, Integer awayTemp, IAsyncGetCallback<ZoneWrapper> callback);

    public abstract void setInvitationAccepted(long invitationId, IAsyncSetCallback callback);
    public abstract void setInvitationRejected(long invitationId, IAsyncSetCallback callback);

    public abstract void setScheduleTarget(long scheduleId, long targetId, int targetTemp, IAsyncSetCallback callback);
    @Deprecated
    public abstract void scheduleAddCopy(long scheduleId, long zoneId, IAsyncGetCallback<ScheduleWrapper> callback);

    public abstract void scheduleAddForZone(Long groupId, long zoneId, String name, String displayCode, Integer targetComfort, Integer targetReduced, Integer targetAF, long requestId, @Nullable IAsyncGetCallback<Long> callback);
    public abstract void setScheduleNames(long scheduleId, String scheduleName, String scheduleShortName, String scheduleDescription, @Nullable IAsyncSetCallback callback);

    public abstract void scheduleRemove(long scheduleId, @Nullable IAsyncSetCallback callback);

    public abstract void setScheduleInfo(long scheduleId, ScheduleInfo info, Long endScheduleTime, IAsyncSetCallback callback);

    public abstract LoginInfo getLoginInfo();

    public abstract String getNewEmailString();
    public abstract void setNewEmailString(String value);

    @Deprecated
    public abstract void setCloseAccount(@Nullable LoginInfo loginInfo, long requestId, IAsyncSetCallback callback);

    
    public abstract void setUsedPassword(@Nullable Long deviceId, String password);

    public abstract void setUserGeneralFields(long requestId, String firstName, String lastName, String phoneNo, CloudUserLoginData loginData, @NonNull IAsyncGetCallback<UserLoginData> callback);


    public abstract void getRegions(long requestId, @Nullable Double lat, @Nullable Double lon, @Nullable String country, long groupId, IAsyncGetCallback<List<Region>> callback);

    public abstract void setHomeRegion(long requestId, @Nullable Long groupId, Long regionId, @Nullable IAsyncGetCallback<UserGroupWrapper> callback);

    public abstract void groupAdd(String homeName, HomeType homeType, long requestId, IAsyncGetCallback<Long> callback);

    public abstract void getOwnedGroupUsers(long requestId, @NonNull IAsyncGetCallback<List<UserInGroup>> callback);
    public abstract void invitationAdd(long requestId, String email, String displayName, @Nullable Long groupId, boolean isOwnerElseUser, IAsyncSetCallback callback);
    public abstract void invitationRemove(long invitationId, IAsyncSetCallback callback);
    public abstract void removeUserFromGroup(long requestId, long groupId, long userId, IAsyncSetCallback callback);
    public abstract void groupRemove(long groupId, IAsyncSetCallback callback);
    public abstract void setGroupData(long groupId, String displayName, long homeType, Integer houseSize, @Nullable IAsyncSetCallback callback);

    public abstract void zoneAdd(Long groupId, String name, Integer targetTemp, long requestId, IAsyncGetCallback<Long> callback);
    public abstract void zoneRemove(long zoneId, IAsyncSetCallback callback);

    public abstract void unlinkIntegration(long requestId, long integrationType, IAsyncSetCallback setCallback);
    public abstract void unlinkGoogleHome(long requestId, IAsyncSetCallback setCallback);
    public abstract void getRemoteUserServiceClientLinks(long requestId, IAsyncGetCallback<List<RemoteUserServiceClientLink>> callback);
    public abstract void getUserServiceClientLinks(int linkType, long requestId, IAsyncGetCallback<List<RemoteUserServiceClientLink>> callback);
    public abstract void setRemoteUserServiceClientLinkName(long userServiceClientLinkId, String linkName, @Nullable IAsyncSetCallback callback);
    public abstract void remoteUserServiceClientLinkAdd(long requestId, String linkName, @NonNull IAsyncGetCallback<RemoteUserServiceClientLink> callback);
    public abstract void remoteUserServiceClientLinkRemove(long userServiceClientLinkId, @Nullable IAsyncSetCallback callback);

    public abstract void getUserInfo(long requestId, @NonNull IAsyncGetCallback<UserLoginData> callback);

    public abstract void setPlugState(long deviceId, boolean plugState, @Nullable IAsyncSetCallback callback);
    public abstract void setDeviceRatedPower(long deviceId, Integer ratedPower, @Nullable IAsyncSetCallback callback);
    public abstract void setPowerLimit(long zoneId, int limitPercent, int triggerMinutes, long forModeId, @Nullable IAsyncSetCallback callback);
    public abstract void setPlugManualControl(long deviceId, boolean manualControl, @Nullable IAsyncSetCallback callback);
    
    public abstract void setDeviceName(long deviceId, String name, @Nullable IAsyncSetCallback callback);

    public abstract void setDeviceAltNTCParams(long deviceId, int ntcOhm, int pipeTempC, int pipeTempUsage, int dutyLimitPercent, @Nullable IAsyncSetCallback callback);

    public abstract void setRegisterForPushNotifications(long requestId, String newToken, @Nullable IAsyncSetCallback callback);

    public abstract void setUnregisterForPushNotifications(long requestId, String newToken, @Nullable IAsyncSetCallback callback);

    public abstract void setPushMessageToken(PushMessageTokenData value);

    public abstract void setCloseAccount(long requestId, @Nullable IAsyncSetCallback callback);

    public abstract void setBleDeviceState(long deviceId, Integer currentTemp, int targetTemp, String fwVersion, long lastSeen, @NonNull IAsyncSetCallback callback);
    public abstract void setBleDeviceSyncTimes(long deviceId, Long lastSettingsEditUtcTime, Long lastScheduleEditUtcTime, @NonNull IAsyncSetCallback callback);

    /**
     * Drops the cached device's BLE settings time, so that the next BLE control pass writes the
     * eco settings to the device again (see MainActivity.isBleControlNeedSettings).
     */
    protected void invalidateDeviceBleEcoSettings(long deviceId) {
        DeviceWrapper device = findById(dataCache.devices, deviceId);
        if (device != null) {
            device.getEntity().setBleSettingsTime(null);
        }
    }
    /**
     * Clears the BLE settings time of every cached device whose zone equals zoneId. Devices with
     * no zone are skipped before the Long is unboxed, which would otherwise throw, and the
     * comparison is by value.
     */
    protected void invalidateDeviceBleEcoSettingsForZone(long zoneId) {
        for (DeviceWrapper device : dataCache.devices) {
            Long deviceZoneId = device.getEntity().getZone();
            if (deviceZoneId != null && deviceZoneId == zoneId) {
                device.getEntity().setBleSettingsTime(null);
            }
        }
    }

    public abstract void setAcceptTermsTime(long requestId, Long termsAcceptTime, @NonNull IAsyncSetCallback callback);

    public void clearLoginData() {
    }

    public abstract void deviceBleRegistered(long deviceId, long macId, DeviceType deviceType, String deviceVersion, IAsyncGetCallback<DeviceWrapper> callback);

    public abstract void getRegisteringSigfoxDevice(long deviceId, IAsyncGetCallback<DeviceWrapper> callback);

    public abstract void getDeviceImmediate(long deviceId, boolean allowCache, IAsyncGetCallback<DeviceWrapper> callback);

    public abstract void getDeviceAfterAdding(long deviceId, IAsyncGetCallback<DeviceWrapper> callback);

    public abstract void requestSendTelemetry(List<TelemetryAuditEvent> telemetryEntityList, IAsyncSetCallback callback);

    public abstract void addAppReport(long requestId, String appReportMessage, IAsyncSetCallback asyncSetCallback);

    public abstract boolean requestDirectWifiQuickUpdates(List<DeviceWrapper> deviceObjects, Integer targetTemp, Long targetZoneId, DeviceType deviceTypeFilter, Long exclusiveZoneId);

    /**
     * Maps a device type, and for plain heaters the hardware version, to a bundled firmware asset
     * path. dualApp1 picks the user1 image, otherwise user2. Types not listed here give null.
     */
    protected String getLocalFirmwarePath(DeviceType deviceType, String deviceHwVersion, boolean dualApp1) {
        if (deviceType == DeviceType.HEATER) {
            // A hardware version other than the variant string, including null, selects the other
            // heater image pair.
            if (HEATER_HW_VERSION2.equals(deviceHwVersion)) {
                return dualApp1 ? "firmware/neo-wt-002a-user1.bin" : "firmware/neo-wt-002a-user2.bin";
            } else {
                return dualApp1 ? "firmware/neo-wt-47-user1.bin" : "firmware/neo-wt-47-user2.bin";
            }
        } else if (deviceType == DeviceType.GLAMOX_HEATER) {
            return dualApp1 ? "firmware/glamox-wt-user1.bin" : "firmware/glamox-wt-user2.bin";
        } else if (deviceType == DeviceType.HEATER_VPS10) {
            return dualApp1 ? "firmware/vps10-user1.bin" : "firmware/vps10-user2.bin";
        }
        return null;
    }

    /**
     * Builds a Firmware descriptor from a bundled asset. It returns null when the asset bytes
     * cannot be loaded or the version strings cannot be parsed from them.
     */
    protected Firmware buildLocalFirmware(DeviceType deviceType, String deviceHwVersion, boolean dualApp1,
            boolean fillFirmwareBinaryData) {
        Context context = getContext();
        String assetFilePath = getLocalFirmwarePath(deviceType, deviceHwVersion, dualApp1);
        byte[] originalBinFirmwareData = AndroidUtils.loadAssetBytes(assetFilePath, context, LOG_TAG);

        if (originalBinFirmwareData == null) {
            return null;
        }

        // The firmware and hardware versions stored on the descriptor come from the image bytes,
        // not from the deviceHwVersion argument.
        FirmwareUtils.Version firmwareVersion = AdaxDeviceUtils.parseFirmwareAndHardwareVersionsFromBinary(originalBinFirmwareData);

        if (firmwareVersion != null && !StringUtils.isEmpty(firmwareVersion.parsedFirmwareVersionString())) {
            // The variant test is applied whatever the device type, so a non-heater type passed
            // the variant string also gets the 10 added to its id.
            boolean isDeviceHw2 = HEATER_HW_VERSION2.equals(deviceHwVersion);

            Firmware newFirmware = new Firmware();
            // local firmware ids are negative: device type * 100 + hardware variant * 10 + slot
            newFirmware.setId(-((deviceType.getId() * 100 + (isDeviceHw2 ? 10 : 0) + (dualApp1 ? 1 : 2))));

            newFirmware.setDeviceType(deviceType.getId());
            newFirmware.setVersion(firmwareVersion.parsedFirmwareVersionString());
            newFirmware.setHardwareVersion(firmwareVersion.parsedHardwareVersionString());
            // The slot type is taken from dualApp1, matching the last digit of the id set above.
            newFirmware.setType(AdaxDeviceUtils.getFirmwareSlotDBId(dualApp1));
            newFirmware.setHash(null);
            newFirmware.setSignature(null);
            newFirmware.setAvailable(true);
            newFirmware.setCreateTimeStamp(null);
            // Listings pass false so the cache holds no image bytes; getLocalCompleteFirmware
            // passes true to include them.
            newFirmware.setData(fillFirmwareBinaryData ? originalBinFirmwareData : null);

            return newFirmware;
        } else {
            Log.e(LOG_TAG, "Could not parse contained firmware versions");
        }

        return null;
    }

    /**
     * Returns descriptors without binary data for the bundled images that could be built, at most
     * two. Results are cached per type and hardware variant.
     */
    public List<Firmware> getLocalFirmwares(DeviceType deviceType, String currentHwVersion) {
        // Example: type id 3 with the variant hardware version gives cache key 31; with any other
        // version it gives 30.
        Long deviceTypeId = deviceType.getId();

        // The cache key combines the device type with the hardware variant that selects the
        // images, so each variant gets its own list. An empty list is cached as well, so missing
        // assets are not retried.
        Long cacheKey = deviceTypeId * 10 + (HEATER_HW_VERSION2.equals(currentHwVersion) ? 1 : 0);
        // The map is created lazily, so a missing map and a missing entry both lead to building
        // the list.
        List<Firmware> cachedFirmwares = deviceTypeToCachedLocalFirmwares != null ? deviceTypeToCachedLocalFirmwares.get(cacheKey) : null;
        if (cachedFirmwares == null) {
            if (deviceTypeToCachedLocalFirmwares == null) {
                deviceTypeToCachedLocalFirmwares = new HashMap<>();
            }

            // Both slots are tried. A slot whose asset is missing or unparsable is left out, so
            // the list may hold one entry or none.
            Firmware firmwareApp1 = buildLocalFirmware(deviceType, currentHwVersion, true, false);
            Firmware firmwareApp2 = buildLocalFirmware(deviceType, currentHwVersion, false, false);
            List<Firmware> firmwares = new ArrayList<>(2);
            if (firmwareApp1 != null) {
                firmwares.add(firmwareApp1);
            }
            if (firmwareApp2 != null) {
                firmwares.add(firmwareApp2);
            }

            deviceTypeToCachedLocalFirmwares.put(cacheKey, firmwares);

            cachedFirmwares = firmwares;
        }

        // A copy is returned, so callers may add or remove entries without changing the cached
        // list.
        return new ArrayList<>(cachedFirmwares);
    }

    /**
     * Reverses the negative id made in buildLocalFirmware and rebuilds that descriptor with its
     * binary data. For example, -311 becomes 311; 311 / 100 gives type 3, 311 - 300 leaves 11, 11
     * / 10 is 1 so it is the variant, and 11 - 10 leaves 1 so it is slot user1. The id -302 gives
     * type 3, no variant and slot user2.
     */
    public Firmware getLocalCompleteFirmware(long firmwareParamsId) {
        firmwareParamsId = -firmwareParamsId;

        DeviceType deviceType = DeviceType.getType(firmwareParamsId / 100);
        firmwareParamsId -= deviceType.getId() * 100;

        long hwVersion = firmwareParamsId / 10;
        boolean isVersion2 = (hwVersion == 1);

        // Without the variant digit the hardware version is null, which getLocalFirmwarePath
        // treats as the other heater image pair.
        String deviceHwVersion = isVersion2 ? HEATER_HW_VERSION2 : null;

        firmwareParamsId -= (isVersion2 ? 10 : 0);

        // Any remainder other than 1 selects the user2 slot.
        boolean dualApp1 = (firmwareParamsId == 1);

        return buildLocalFirmware(deviceType, deviceHwVersion, dualApp1, true);
    }

    /**
     * Computed once per time zone and reused until setTimeZone clears it.
     */
    public DSTInfo getDSTInfo() {
        if (cachedDSTInfo == null) {
            cachedDSTInfo = DSTUtils.getDSTInfo(timeZone);
        }

        return cachedDSTInfo;
    }


    /**
     * With shared set to true, one lazily created processor is reused and is the one that the
     * in-progress and cancel methods inspect. Otherwise a new processor is made for each call, and
     * its activity is invisible to those checks.
     */
    private DirectHttpConnectionProcessor ensureDirectHttpConnectionProcessor(boolean shared) {
        if (shared) {
            if (sharedDirectHttpProcessor == null) {
                sharedDirectHttpProcessor = new DirectHttpConnectionProcessor(context, uiHandler, 5000, 10000, 15000, 120000, 2000, 300, 6000, 3, 3);
            }
            return sharedDirectHttpProcessor;
        } else {
            return new DirectHttpConnectionProcessor(context, uiHandler, 5000, 10000, 15000, 120000, 2000, 300, 6000, 3, 3);
        }
    }

    /**
     * Same shared or per-call choice as the HTTP variant, for UDP processors.
     */
    private DirectUdpConnectionProcessor ensureDirectUdpConnectionProcessor(boolean shared) {
        if (shared) {
            if (sharedDirectUdpProcessor == null) {
                sharedDirectUdpProcessor = new DirectUdpConnectionProcessor(context, uiHandler, 2000);
            }
            return sharedDirectUdpProcessor;
        } else {
            return new DirectUdpConnectionProcessor(context, uiHandler, 2000);
        }
    }

    /**
     * Same shared or per-call choice as the HTTP variant, for Bluetooth LE processors.
     */
    private DirectBleConnectionProcessor ensureDirectBleConnectionProcessor(boolean shared) {
        if (shared) {
            if (sharedDirectBleProcessor == null) {
                sharedDirectBleProcessor = new DirectBleConnectionProcessor(context, uiHandler);
            }
            return sharedDirectBleProcessor;
        } else {
            return new DirectBleConnectionProcessor(context, uiHandler);
        }
    }

    /**
     * Returns false without calling the callback when there is no device id, the type lacks Wi-Fi
     * or local HTTP, a shared HTTP firmware update is running, or the local IP is unknown.
     * Otherwise it returns what the per-call processor returns, and the result arrives through the
     * callback.
     */
    public boolean requestDirectWifiReadDeviceDescriptor(Long deviceId, String deviceLocalIp, String bssId, String devicePassword, String deviceFirmwareVersion, DeviceType deviceType, IAsyncGetCallback<DeviceDescriptor> callback) {
        if (deviceId == null) {
            return false;
        }

        if (AdaxDeviceUtils.isFirmwareWithWifi(deviceType) && AdaxDeviceUtils.isFirmwareWithLocalHttp(deviceType) && !isSharedDirectHttpFirmwareUpdateInProgress() && deviceLocalIp != null) {
            return ensureDirectHttpConnectionProcessor(false).doGetDeviceDescriptor(deviceId, deviceLocalIp, bssId, devicePassword, deviceFirmwareVersion, deviceType, new AdaxHttpDeviceConnector.IReadCallback() {
                @Override
                public void onRead(Object response, ClientErrorHolder errorHolder) {
                    if (callback != null) {
                        // A response of another type is delivered as a null descriptor. The
                        // connector's error holder is passed on unchanged.
                        DeviceDescriptor deviceDescriptor = (response instanceof DeviceDescriptor) ? (DeviceDescriptor) response : null;
                        callback.gotResult(deviceDescriptor, deviceId, errorHolder);
                    }
                }
            });
        } else {
            return false;
        }
    }

    /**
     * Reads device status over local HTTP or UDP, chosen by device type. It returns false, without
     * calling the callback, when the chosen path's preconditions fail. The result is delivered
     * with the requested device id.
     */
    public boolean requestDirectWifiReadDeviceStatus(Long deviceId, String deviceLocalIp, String bssId, String devicePassword, PublicKey devicePublicKey, String deviceFirmwareVersion, DeviceType deviceType, IAsyncGetCallback<DeviceStatus> callback) {
        if (deviceId == null) {
            return false;
        }

        if (AdaxDeviceUtils.isFirmwareWithWifi(deviceType)) {
            if (AdaxDeviceUtils.isFirmwareWithLocalHttp(deviceType)) {
                boolean isFirmwareUpdateInProgress = isSharedDirectHttpFirmwareUpdateInProgress();
                // The HTTP path also needs a firmware version that supports the status command. It
                // is refused while the shared HTTP processor is running a firmware update.
                if (isFirmwareUpdateInProgress || !AdaxDeviceUtils.isFirmwareWithGetStatusHttpCommand(deviceFirmwareVersion, deviceType) || deviceLocalIp == null) {
                    return false;
                } else {
                    return ensureDirectHttpConnectionProcessor(false).doGetStatus(deviceId, deviceLocalIp, bssId, devicePassword, deviceFirmwareVersion, deviceType, new AdaxHttpDeviceConnector.IReadCallback() {
                        @Override
                        public void onRead(Object response, ClientErrorHolder errorHolder) {
                            if (callback != null) {
                                DeviceStatus deviceStatus = (response instanceof DeviceStatus) ? (DeviceStatus) response : null;
                                callback.gotResult(deviceStatus, deviceId, errorHolder);
                            }
                        }
                    });
                }
            } else if (AdaxDeviceUtils.isFirmwareWithLocalUdp(deviceType)) {
                // The UDP path cannot start without the device public key.
                if (devicePublicKey == null) {
                    return false;
                }
                return ensureDirectUdpConnectionProcessor(false).doGetStatus(deviceId, deviceLocalIp, devicePublicKey, deviceFirmwareVersion, deviceType, new AdaxUdpDeviceConnector.IReadCallback() {
                    @Override
                    public void onRead(Object response, Integer errorCode) {
                        if (callback != null) {
                            DeviceStatus deviceStatus = (response instanceof DeviceStatus) ? (DeviceStatus) response : null;
                            // The UDP connector gives an integer code instead of an error holder.
                            // A status means NoError; otherwise a null code maps to
                            // ConnectionTimeout and any code, for example 5, maps to InvalidParam.
                            ClientErrorType clientErrorType;
                            if (deviceStatus != null) {
                                clientErrorType = ClientErrorType.NoError;
                            } else {
                                clientErrorType = (errorCode == null) ? ClientErrorType.ConnectionTimeout : ClientErrorType.InvalidParam;
                            }
                            ClientErrorHolder errorHolder = new ClientErrorHolder(clientErrorType.getId());
                            callback.gotResult(deviceStatus, deviceId, errorHolder);
                        }
                    }
                });
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Asks the device to refresh its data without waiting for an answer. HTTP devices need a known
     * IP and firmware version, a version that supports the command, and no shared firmware update
     * in progress; UDP devices need a public key. If a condition fails, the method falls through
     * to false.
     */
    protected boolean requestDirectWifiQuickUpdates(Long deviceId, String deviceLocalIp, PublicKey devicePublicKey, String deviceFirmwareVersion, DeviceType deviceType) {
        if (deviceId == null) {
            return false;
        }

        if (AdaxDeviceUtils.isFirmwareWithWifi(deviceType)) {
            if (AdaxDeviceUtils.isFirmwareWithLocalHttp(deviceType)) {
                if (deviceLocalIp != null && deviceFirmwareVersion != null && !isSharedDirectHttpFirmwareUpdateInProgress() && AdaxDeviceUtils.isFirmwareWithQuickUpdateHttpCommand(deviceFirmwareVersion, deviceType)) {
                    // The request runs on an AsyncTask, so true means only that it was queued; its
                    // outcome is not reported.
                    String urlString = "http://" + deviceLocalIp + "/client?command=refresh_data";
                    AndroidUtils.executeAsyncTask(new DirectHttpResultlesGetTask(urlString, 5000, 5000));

                    return true;
                }
            } else if (AdaxDeviceUtils.isFirmwareWithLocalUdp(deviceType)) {
                if (devicePublicKey == null) {
                    return false;
                }

                // No callback is passed, so the UDP outcome is not reported either; the return
                // value is the processor's.
                return ensureDirectUdpConnectionProcessor(false).doQuickUpdate(deviceId, deviceLocalIp, devicePublicKey, deviceFirmwareVersion, deviceType, null);
            }
        }

        return false;
    }

    /**
     * Writes a new target temperature over local HTTP or UDP. A null id or target is refused at
     * once. The callback's success flag and error holder follow the same mapping as the status
     * read.
     */
    public boolean requestDirectWifiSetTarget(Long deviceId, String deviceLocalIp, String bssId, String devicePassword, PublicKey devicePublicKey, String deviceFirmwareVersion, DeviceType deviceType, Integer target, IAsyncSetCallback callback) {
        if (deviceId == null || target == null) {
            return false;
        }

        if (AdaxDeviceUtils.isFirmwareWithWifi(deviceType)) {
            if (AdaxDeviceUtils.isFirmwareWithLocalHttp(deviceType)) {
                boolean isDownloading = isSharedDirectHttpFirmwareUpdateInProgress();
                // Refused while a shared HTTP firmware update runs, when the IP is unknown, or
                // when the firmware version lacks the set-target command.
                if (isDownloading || deviceLocalIp == null || !AdaxDeviceUtils.isFirmwareWithSetTargetHttpCommand(deviceFirmwareVersion, deviceType)) {
                    return false;
                } else {
                    return ensureDirectHttpConnectionProcessor(false).doSetTarget(deviceId, deviceLocalIp, bssId, devicePassword, deviceFirmwareVersion, deviceType, target, new AdaxHttpDeviceConnector.IWriteCallback() {
                        @Override
                        public void onWrote(boolean success, ClientErrorHolder errorHolder) {
                            if (callback != null) {
                                callback.gotResult(success, deviceId, errorHolder);
                            }
                        }
                    });
                }
            } else if (AdaxDeviceUtils.isFirmwareWithLocalUdp(deviceType)) {
                if (devicePublicKey == null) {
                    return false;
                }
                return ensureDirectUdpConnectionProcessor(false).doSetTarget(deviceId, deviceLocalIp, devicePublicKey, deviceFirmwareVersion, deviceType, target, new AdaxUdpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean success, Integer errorCode) {
                        if (callback != null) {
                            ClientErrorType clientErrorType;
                            if (success) {
                                clientErrorType = ClientErrorType.NoError;
                            } else {
                                // Same mapping as the UDP status read: a null code means
                                // ConnectionTimeout and any other failure code means InvalidParam.
                                clientErrorType = (errorCode == null) ? ClientErrorType.ConnectionTimeout : ClientErrorType.InvalidParam;
                            }
                            ClientErrorHolder errorHolder = new ClientErrorHolder(clientErrorType.getId());
                            callback.gotResult(success, deviceId, errorHolder);
                        }
                    }
                });
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike reads and writes, test blinks use the shared processors. The HTTP path is refused
     * while the shared processor is busy with any request, not just a firmware update.
     */
    public boolean requestDirectWifiTestBlink(Long deviceId, String deviceLocalIp, String bssId, String devicePassword, PublicKey devicePublicKey, String deviceFirmwareVersion, DeviceType deviceType, long blinkDurationMs, IAsyncSetCallback callback) {
        if (deviceId == null) {
            return false;
        }

        if (AdaxDeviceUtils.isFirmwareWithWifi(deviceType)) {
            if (AdaxDeviceUtils.isFirmwareWithLocalHttp(deviceType)) {
                boolean isDownloading = isSharedDirectHttpRequestInProgress();
                if (isDownloading || deviceLocalIp == null) {
                    return false;
                } else {
                    return ensureDirectHttpConnectionProcessor(true).doStartTestBlink(deviceId, deviceLocalIp, bssId, devicePassword, deviceFirmwareVersion, deviceType, blinkDurationMs, new AdaxHttpDeviceConnector.IWriteCallback() {
                        @Override
                        public void onWrote(boolean success, ClientErrorHolder errorHolder) {
                            if (callback != null) {
                                callback.gotResult(success, deviceId, errorHolder);
                            }
                        }
                    });
                }
            } else if (AdaxDeviceUtils.isFirmwareWithLocalUdp(deviceType)) {
                if (devicePublicKey == null) {
                    return false;
                }
                return ensureDirectUdpConnectionProcessor(true).doStartTestBlink(deviceId, deviceLocalIp, devicePublicKey, deviceFirmwareVersion, deviceType, blinkDurationMs, new AdaxUdpDeviceConnector.IWriteCallback() {
                    @Override
                    public void onWrote(boolean success, Integer errorCode) {
                        if (callback != null) {
                            ClientErrorType clientErrorType;
                            if (success) {
                                clientErrorType = ClientErrorType.NoError;
                            } else {
                                clientErrorType = (errorCode == null) ? ClientErrorType.ConnectionTimeout : ClientErrorType.InvalidParam;
                            }
                            ClientErrorHolder errorHolder = new ClientErrorHolder(clientErrorType.getId());
                            callback.gotResult(success, deviceId, errorHolder);
                        }
                    }
                });
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Refused, returning false, when the shared HTTP processor is busy, the IP is unknown, or
     * callbacks or the device id are null. The update runs on the shared processor so that
     * cancelDirectHttpFirmwareUpdate and the in-progress checks can reach it.
     */
    public boolean startDirectHttpFirmwareUpdate(Long deviceId, String deviceLocalIp, String bssId, String devicePassword, String deviceFirmwareVersion, DeviceType deviceType, Firmware firmware, IFirmwareUpdateCallbacks callbacks) {
        boolean isDownloading = isSharedDirectHttpRequestInProgress();
        if (isDownloading || deviceLocalIp == null || callbacks == null || deviceId == null) {
            return false;
        } else {
            DirectHttpConnectionProcessor processor = ensureDirectHttpConnectionProcessor(true);

            // Periodic home refreshes are stopped before the update starts. Each path below
            // restarts them through afterFirmwareUpdate.
            beforeFirmwareUpdate(deviceId);

            boolean result = processor.doStartFirmwareUpdate(deviceId, deviceLocalIp, bssId, devicePassword, deviceFirmwareVersion, deviceType, firmware, new IFirmwareUpdateCallbacks() {
                @Override
                public void afterDeterminedStepCount(int stepCount) {
                    callbacks.afterDeterminedStepCount(stepCount);
                }

                @Override
                public void afterStep(int stepIndex) {
                    callbacks.afterStep(stepIndex);
                }

                @Override
                public void afterFinished(boolean success, boolean rebootNeeded, boolean userCanceled, ClientErrorHolder errorHolder) {

                    // A reboot request counts as a change worth refreshing for, even when the
                    // update itself did not report success.
                    boolean needsRefresh = success || rebootNeeded;

                    // The refresh is rescheduled before the caller's afterFinished runs, so the
                    // caller's handling already sees the restored schedule.
                    SmartHeaterDataManager.this.afterFirmwareUpdate(needsRefresh, deviceId);

                    callbacks.afterFinished(success, rebootNeeded, userCanceled, errorHolder);
                }
            });

            // If the processor refuses to start, afterFinished will not restore the refresh, so it
            // is restored here.
            if (!result) {
                afterFirmwareUpdate(false, deviceId);
            }

            return result;
        }
    }

    /**
     * Only the shared processor can run a firmware update, so false here means no shared HTTP
     * processor has been created yet.
     */
    public boolean cancelDirectHttpFirmwareUpdate() {
        if (sharedDirectHttpProcessor != null) {
            return sharedDirectHttpProcessor.doCancelFirmwareUpdate();
        } else {
            return false;
        }
    }

    /**
     * True while the shared HTTP processor performs any request. The next method checks only for a
     * running firmware update.
     */
    public boolean isSharedDirectHttpRequestInProgress() {
        return sharedDirectHttpProcessor != null && sharedDirectHttpProcessor.isPerformingRequest();
    }

    public boolean isSharedDirectHttpFirmwareUpdateInProgress() {
        return sharedDirectHttpProcessor != null && sharedDirectHttpProcessor.isFirmwareUpdateRunning();
    }

    public boolean isSharedDirectUdpRequestInProgress() {
        return sharedDirectUdpProcessor != null && sharedDirectUdpProcessor.isPerformingRequest();
    }


    /**
     * The Bluetooth LE requests share one pattern. They are refused while the shared processor is
     * busy or the device has no control database id. That id is reported back as the entity id,
     * and success means the command status is OK.
     */
    public boolean requestDirectBleTestBlink(AdaxDevice device, String password, String firmwareVersion, DeviceType deviceType, long blinkDurationMs, IAsyncSetCallback callback) {
        if (isSharedDirectBleRequestInProgress() || device == null || device.getControlDBId() == null) {
            return false;
        } else {
            DirectBleConnectionProcessor processor = ensureDirectBleConnectionProcessor(true);
            Long deviceId = device.getControlDBId();
            return processor.doStartTestBlink(device, password, firmwareVersion, deviceType, blinkDurationMs, new DirectBleConnectionProcessor.IWriteCallback() {
                @Override
                public void onWrote(AdaxDevice.CommandStatus status) {
                    if (callback != null) {
                        // The processor's error mapping for the status is passed on, so a failure
                        // carries its reason.
                        callback.gotResult(status == AdaxDevice.CommandStatus.OK, deviceId, DirectBleConnectionProcessor.getClientErrorHolder(status));
                    }
                }
            });
        }
    }

    /**
     * Same pattern as the test blink. scheduleId and manualScheduleTarget are passed to the
     * processor unchanged.
     */
    public boolean requestDirectBleSetTarget(AdaxDevice device, String password, String firmwareVersion, DeviceType deviceType, int target, Long scheduleId, Integer manualScheduleTarget, IAsyncSetCallback callback) {
        if (isSharedDirectBleRequestInProgress() || device == null || device.getControlDBId() == null) {
            return false;
        } else {
            DirectBleConnectionProcessor processor = ensureDirectBleConnectionProcessor(true);
            Long deviceId = device.getControlDBId();
            return processor.doSetTarget(device, password, firmwareVersion, deviceType, target, scheduleId, manualScheduleTarget, new DirectBleConnectionProcessor.IWriteCallback() {
                @Override
                public void onWrote(AdaxDevice.CommandStatus status) {
                    if (callback != null) {
                        callback.gotResult(status == AdaxDevice.CommandStatus.OK, deviceId, DirectBleConnectionProcessor.getClientErrorHolder(status));
                    }
                }
            });
        }
    }

    /**
     * Writes eco settings through the shared Bluetooth LE processor. It is refused under the same
     * conditions as the other Bluetooth LE requests.
     */
    public boolean requestDirectBleSetSettings(AdaxDevice device, String password, String firmwareVersion, DeviceType deviceType, BleEcoSettings bleEcoSettings, IAsyncSetCallback callback) {
        if (isSharedDirectBleRequestInProgress() || device == null || device.getControlDBId() == null) {
            return false;
        } else {
            DirectBleConnectionProcessor processor = ensureDirectBleConnectionProcessor(true);
            Long deviceId = device.getControlDBId();
            return processor.doSetSettings(device, password, firmwareVersion, deviceType, bleEcoSettings, new DirectBleConnectionProcessor.IWriteCallback() {
                @Override
                public void onWrote(AdaxDevice.CommandStatus status) {
                    if (callback != null) {
                        callback.gotResult(status == AdaxDevice.CommandStatus.OK, deviceId, DirectBleConnectionProcessor.getClientErrorHolder(status));
                    }
                }
            });
        }
    }

    /**
     * The read schedules are delivered as given by the processor, together with the error holder
     * mapped from the command status.
     */
    public boolean requestDirectBleGetSchedules(AdaxDevice device, String password, String firmwareVersion, DeviceType deviceType, IAsyncGetCallback<BleEcoReadSchedules> callback) {
        if (isSharedDirectBleRequestInProgress() || device == null || device.getControlDBId() == null) {
            return false;
        } else {
            DirectBleConnectionProcessor processor = ensureDirectBleConnectionProcessor(true);
            Long deviceId = device.getControlDBId();
            return processor.doGetSchedules(device, password, firmwareVersion, deviceType, new DirectBleConnectionProcessor.IReadSchedulesCallback() {
                @Override
                public void onRead(AdaxDevice.CommandStatus status, BleEcoReadSchedules result) {
                    if (callback != null) {
                        // The result is passed on whatever the status, so a failed read may arrive
                        // with a non-null result.
                        callback.gotResult(result, deviceId, DirectBleConnectionProcessor.getClientErrorHolder(status));
                    }
                }
            });
        }
    }

    /**
     * Writes one schedule content to the device. contentId, updateTime, replaceId and intervals
     * are passed to the processor unchanged.
     */
    public boolean requestDirectBleSetScheduleContent(AdaxDevice device, String password, String firmwareVersion, DeviceType deviceType, long contentId, long updateTime, Long replaceId, List<ScheduleInterval> intervals, IAsyncSetCallback callback) {
        if (isSharedDirectBleRequestInProgress() || device == null || device.getControlDBId() == null) {
            return false;
        } else {
            DirectBleConnectionProcessor processor = ensureDirectBleConnectionProcessor(true);
            Long deviceId = device.getControlDBId();
            return processor.doSetScheduleContent(device, password, firmwareVersion, deviceType, contentId, updateTime, replaceId, intervals, new DirectBleConnectionProcessor.IWriteCallback() {
                @Override
                public void onWrote(AdaxDevice.CommandStatus status) {
                    if (callback != null) {
                        callback.gotResult(status == AdaxDevice.CommandStatus.OK, deviceId, DirectBleConnectionProcessor.getClientErrorHolder(status));
                    }
                }
            });
        }
    }


    /**
     * Works like the HTTP firmware update, but without a null check on callbacks, which must
     * therefore be non-null. Periodic refresh is paused before starting and restored when the
     * update finishes or fails to start.
     */
    public boolean startDirectBleFirmwareUpdate(AdaxDevice device, String password, String firmwareVersion, DeviceType deviceType, Firmware firmware, IFirmwareUpdateCallbacks callbacks) {
        boolean isDownloading = isSharedDirectBleRequestInProgress();
        if (isDownloading || device == null || device.getControlDBId() == null) {
            return false;
        } else {
            DirectBleConnectionProcessor processor = ensureDirectBleConnectionProcessor(true);

            // The id is checked as non-null above, so beforeFirmwareUpdate gets a real device id.
            beforeFirmwareUpdate(device.getControlDBId());

            Long deviceId = device.getControlDBId();

            boolean result = processor.doStartFirmwareUpdate(device, password, firmwareVersion, deviceType, firmware, new IFirmwareUpdateCallbacks() {
                @Override
                public void afterDeterminedStepCount(int stepCount) {
                    callbacks.afterDeterminedStepCount(stepCount);
                }

                @Override
                public void afterStep(int stepIndex) {
                    callbacks.afterStep(stepIndex);
                }

                @Override
                public void afterFinished(boolean success, boolean rebootNeeded, boolean userCanceled, ClientErrorHolder errorHolder) {

                    boolean needsRefresh = success || rebootNeeded;

                    SmartHeaterDataManager.this.afterFirmwareUpdate(needsRefresh, deviceId);

                    callbacks.afterFinished(success, rebootNeeded, userCanceled, errorHolder);
                }
            });

            // A refused start gives no afterFinished call, so the refresh schedule is restored
            // here.
            if (!result) {
                afterFirmwareUpdate(false, deviceId);
            }

            return result;
        }
    }

    public boolean cancelDirectBleFirmwareUpdate() {
        if (sharedDirectBleProcessor != null) {
            return sharedDirectBleProcessor.doCancelFirmwareUpdate();
        } else {
            return false;
        }
    }

    /**
     * Starts repeated test reads on the shared processor. The processor's onRead results are
     * forwarded to the callback, which stays busy until cancelDirectBleRepeatingTestReads stops
     * it.
     */
    public boolean requestDirectBleStartRepeatingTestReads(AdaxDevice device, String password, String firmwareVersion, DeviceType deviceType, IAsyncGetCallback<Integer> callback) {
        if (isSharedDirectBleRequestInProgress() || device == null || device.getControlDBId() == null) {
            return false;
        } else {
            DirectBleConnectionProcessor processor = ensureDirectBleConnectionProcessor(true);
            Long deviceId = device.getControlDBId();
            return processor.doStartRepeatingTestReads(device, password, firmwareVersion, deviceType, new DirectBleConnectionProcessor.IReadTestCallback() {
                @Override
                public void onRead(AdaxDevice.CommandStatus status, Integer result) {
                    if (callback != null) {
                        callback.gotResult(result, deviceId, DirectBleConnectionProcessor.getClientErrorHolder(status));
                    }
                }
            });
        }
    }

    /**
     * Returns false when no shared Bluetooth LE processor has been created, since only that
     * processor runs test reads.
     */
    public boolean cancelDirectBleRepeatingTestReads() {
        if (sharedDirectBleProcessor != null) {
            return sharedDirectBleProcessor.doCancelRepeatingTestReads();
        } else {
            return false;
        }
    }

    /**
     * Gate for every Bluetooth LE request above, so at most one runs on the shared processor at a
     * time.
     */
    public boolean isSharedDirectBleRequestInProgress() {
        return sharedDirectBleProcessor != null && sharedDirectBleProcessor.isPerformingRequest();
    }

    /**
     * Removes a pending periodic refresh so no home fetch is scheduled during the update; the
     * device id is not used here.
     */
    protected void beforeFirmwareUpdate(Long deviceId) {
        uiHandler.removeCallbacks(periodicHomesUpdateRunnable);
    }

    /**
     * Drops any pending refresh before posting a new one, so at most one copy from this path is
     * queued. Nothing is posted when no subscriber is left.
     */
    protected void afterFirmwareUpdate(boolean needsRefresh, Long deviceId) {
        Handler uiHandler = getUiHandler();
        uiHandler.removeCallbacks(periodicHomesUpdateRunnable);

        if (homesCallbacks.size() > 0) {
            uiHandler.postDelayed(periodicHomesUpdateRunnable, periodicRemoteUpdatesInterval);
        }
    }

    /**
     * Blocking GET that only reports whether the status was 200. I/O failures, including the
     * exception getInputStream throws for error statuses, give false. It must not run on the UI
     * thread, as DirectHttpResultlesGetTask ensures.
     */
    protected boolean directHttpResultlesGet(String urlString, int timeoutConnectionMs, int timeoutReadMs) {
        HttpURLConnection connection = null;
        InputStream responseStream = null;
        boolean result = false;
        try {
            connection = (HttpURLConnection) (new URL(urlString).openConnection());

            connection.setConnectTimeout(timeoutConnectionMs);
            connection.setReadTimeout(timeoutReadMs);

            // Asks the device to close the connection after responding instead of keeping it open
            // for reuse.
            connection.setRequestProperty("Connection", "close");

            HTTPDisconnectRunnable disconnectRunnable = new HTTPDisconnectRunnable(connection);

            Handler handler = uiHandler;
            if (handler != null) {
                // Watchdog on the UI handler that disconnects the connection if no response code
                // arrives in time. With the 5000 and 5000 used by quick updates, it fires after
                // 10000 ms.
                handler.postDelayed(disconnectRunnable, timeoutConnectionMs + timeoutReadMs);
            }

            int responseCode = connection.getResponseCode();
            // Once a response code has arrived, the watchdog must not close the connection that is
            // still being read.
            disconnectRunnable.cancel();

            responseStream = connection.getInputStream();
            result = (responseCode == 200);

        } catch (IOException e) {
            // do nothing
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
            // Stream and connection are released on every path, including after an exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Moves directHttpResultlesGet off the UI thread. The result is discarded.
     */
    private class DirectHttpResultlesGetTask extends AsyncTask<Void, Void, Void> {
        private String urlString;
        private int timeoutConnectionMs;
        private int timeoutReadMs;

        public DirectHttpResultlesGetTask(String urlString, int timeoutConnectionMs, int timeoutReadMs) {
            super();
            this.urlString = urlString;
            this.timeoutConnectionMs = timeoutConnectionMs;
            this.timeoutReadMs = timeoutReadMs;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The task may start some time after it was queued, so a firmware update that began in
            // between is checked for again here.
            if (!isSharedDirectHttpFirmwareUpdateInProgress()) {
                directHttpResultlesGet(urlString, timeoutConnectionMs, timeoutReadMs);
            }
            return null;
        }
    }

    /**
     * Result of a single-entity request. inputEntityId is the id the request was made for, so one
     * callback can tell concurrent requests apart.
     */
    public interface IAsyncGetCallback<T> {
        void gotResult(T entity, long inputEntityId, ClientErrorHolder errorHolder);
    }

    /**
     * Outcome of a write request. success is false with a non-zero error type in the holder when
     * it failed.
     */
    public interface IAsyncSetCallback {
        void gotResult(boolean success, long inputEntityId, ClientErrorHolder errorHolder);
    }

    /**
     * Home data subscriber. beforeRemoteCall and afterRemoteCall bracket a fetch the subscriber
     * takes part in. isCached marks a quick answer from the cache, and isFinal marks a result that
     * has been merged into the cache.
     */
    public interface IAsyncGetHomesCallback {
        void gotResult(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> userGroups, List<Long> enabledIntegrations, boolean isCached, boolean isFinal, ClientErrorHolder errorHolder);

        void beforeRemoteCall();

        void afterRemoteCall();
    }

    /**
     * Posted on the UI handler with the success or error delay; running it starts the next fetch
     * unless one is already in progress.
     */
    private final Runnable periodicHomesUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            tryStartGettingHomesInfo();
        }
    };

    /**
     * Single entry point for fetch results. On error the lists are discarded. A final result is
     * merged into the cache, and subscribers then receive the cached lists; a non-final result is
     * passed on without touching the cache. Afterwards the next fetch is scheduled.
     */
    protected void afterGotHomesInfo(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> userGroups, List<Long> enabledIntegrations, long dataTime, ClientErrorHolder errorHolder, boolean finalResult) {
        // Results arriving after shutdown are dropped: no cache update, no callbacks and no
        // rescheduling. The fetch is no longer outstanding, so a later start can fetch again.
        if (!isStarted()) {
            isGettingHomes = false;
            return;
        }

        List<Long> integrations;

        // A null holder counts as success, like a zero error type.
        if (errorHolder == null || errorHolder.getErrorTypeId() == 0L) {
            retryCount = 0;
            integrations = enabledIntegrations;

        } else {
            // Nulling the lists makes a final error result empty the cache below, since null never
            // matches the cached lists.
            zones = null;
            devices = null;
            userGroups = null;
            integrations = null;
        }

        if (finalResult) {
            // Identity comparison: when the cache lists themselves are passed back, as
            // tryQuickNotifyDevicesSubscribers does, the copying is skipped.
            if (zones != dataCache.zones) {
                List<ZoneWrapper> validatedZones = new ArrayList<>();

                if (zones != null) {
                    for (ZoneWrapper zone : zones) {
                        Long zoneId = zone.getEntityId();

                        // reuse cached zone instances so existing references see the new content
                        ZoneWrapper foundZoneWrapper = EntityWrapperUtils.getById(dataCache.zones, zoneId);
                        if (foundZoneWrapper != null) {
                            EntityUtils.copyZoneContent(zone.getEntity(), foundZoneWrapper.getEntity());

                            validatedZones.add(foundZoneWrapper);
                        } else {
                            validatedZones.add(zone);
                        }
                    }
                }

                dataCache.zones.clear();
                dataCache.zones.addAll(validatedZones);
            }

            // Devices, groups and integrations are replaced wholesale; unlike zones, their old
            // wrapper instances are not reused.
            if (devices != dataCache.devices) {
                dataCache.devices.clear();
                if (devices != null && devices.size() > 0) {
                    dataCache.devices.addAll(devices);
                }
            }

            if (userGroups != dataCache.userGroups) {
                dataCache.userGroups.clear();
                if (userGroups != null && userGroups.size() > 0) {
                    dataCache.userGroups.addAll(userGroups);
                }
            }

            if (integrations != dataCache.enabledIntegrations) {
                dataCache.enabledIntegrations.clear();
                if (integrations != null && integrations.size() > 0) {
                    dataCache.enabledIntegrations.addAll(integrations);
                }
            }

            // From here on subscribers receive the cache lists themselves, so they see later
            // in-place refills.
            zones = dataCache.zones;
            devices = dataCache.devices;
            userGroups = dataCache.userGroups;
            integrations = dataCache.enabledIntegrations;

            dataCache.errorHolder.set(errorHolder);
            dataCache.dataTime = dataTime;
        }

        // Cleared before notifying, so a subscriber may start a new fetch from within its
        // callback.
        isGettingHomes = false;
        notifyCallbacks(zones, devices, userGroups, integrations, errorHolder, finalResult, homesCallbacks);

        // On success the periodic refresh runs again only while someone listens. On error a retry
        // is posted even with no subscribers.
        if (errorHolder == null || errorHolder.getErrorTypeId() == 0L) {
            if (homesCallbacks.size() > 0) {
                getUiHandler().postDelayed(periodicHomesUpdateRunnable, periodicRemoteUpdatesInterval);
            }
        } else {
            // The service refusing the request's signature means the stored login key is no longer
            // valid: the user is logged out.
            if (errorHolder.getErrorTypeId() == ClientErrorType.InvalidSignature.getId()) {
                Log.e(LOG_TAG, "forcing logout");
                logoutOnAuthErrorRunnable.run();
            }

            // Counts failed results, including non-final ones. For example, with maxRetryCount 3,
            // isServiceNotResponding turns true on the fourth failure in a row.
            retryCount++;

            getUiHandler().postDelayed(periodicHomesUpdateRunnable, periodicErrorRemoteUpdatesInterval);
        }
    }

    /**
     * Walks the list backwards, so a subscriber that removes itself during beforeRemoteCall does
     * not cause the next one to be skipped. A null list is treated as empty.
     */
    protected static <T extends EntityWrapper<?>> void notifyBeforeRequest(List<IAsyncGetHomesCallback> homesCallbacks) {
        for (int i = (homesCallbacks != null ? homesCallbacks.size() : 0) - 1; i >= 0; i--) {
            homesCallbacks.get(i).beforeRemoteCall();
        }
    }

    /**
     * Each subscriber receives the data with isCached false, then afterRemoteCall to close the
     * bracket opened by beforeRemoteCall.
     */
    protected <T extends EntityWrapper<?>> void notifyCallbacks(List<ZoneWrapper> zones, List<DeviceWrapper> devices, List<UserGroupWrapper> userGroups, List<Long> enabledIntegrations, ClientErrorHolder errorHolder, boolean finalResult, List<IAsyncGetHomesCallback> targetCallbacks) {
        for (int i = 0, n = targetCallbacks != null ? targetCallbacks.size() : 0; i < n; i++) {
            IAsyncGetHomesCallback callback = targetCallbacks.get(i);
            callback.gotResult(zones, devices, userGroups, enabledIntegrations, false, finalResult, errorHolder);
            callback.afterRemoteCall();

            // a callback may have unregistered itself while being notified
            int newN = targetCallbacks.size();
            // Example: with three subscribers, if the first removes itself, n drops to 2 and i
            // goes back to -1, so the loop next visits index 0, which now holds the former second
            // subscriber.
            if (newN != n) {
                n = newN;
                i--;
            }
        }
    }

    /**
     * Replays the cache to subscribers as a fresh final result without a remote call. The cached
     * error is reset first, and the periodic refresh is then rescheduled through
     * afterGotHomesInfo. It does nothing while a fetch is in progress.
     */
    protected void tryQuickNotifyDevicesSubscribers(long dataTime, boolean needRemoteUpdate) {

        if (!isGettingHomes) {
            dataCache.errorHolder.setErrorTypeId(0L);
            notifyBeforeRequest(homesCallbacks);
            afterGotHomesInfo(dataCache.zones, dataCache.devices, dataCache.userGroups, dataCache.enabledIntegrations, dataTime, dataCache.errorHolder, true);
        }
    }

    /**
     * Starts a fetch unless one is already running.
     */
    protected void tryStartGettingHomesInfo() {
        if (!isGettingHomes) {
            notifyBeforeRequest(homesCallbacks);

            // Set before requestHomesInfo, so that if an implementation answers synchronously
            // through afterGotHomesInfo, the flag it clears is not set again afterwards.
            isGettingHomes = true;
            // A pending periodic run is removed so it cannot start a second fetch;
            // afterGotHomesInfo posts the next one.
            getUiHandler().removeCallbacks(periodicHomesUpdateRunnable);
            requestHomesInfo();
        }
    }

    /**
     * Reports true only after more than maxRetryCount failed results in a row; one success sets
     * the count back to 0.
     */
    public boolean isServiceNotResponding() {
        return retryCount > maxRetryCount;
    }

    /**
     * Registers a subscriber and answers from the cache or starts or joins a fetch. It returns
     * true when the subscriber already has current data or is a duplicate during a fetch. It
     * returns false when it is not started or data is still on its way.
     */
    public boolean addGetHomesInfoCallback(IAsyncGetHomesCallback callback, boolean allowQuickResult) {
        if (!isStarted()) {
            return false;
        }

        boolean isFirstCallback = false;
        boolean isDuplicateCallback = true;
        // A duplicate is not added a second time.
        if (!homesCallbacks.contains(callback)) {
            homesCallbacks.add(callback);
            isFirstCallback = (homesCallbacks.size() == 1);
            isDuplicateCallback = false;
        }

        // A duplicate subscriber is already bracketed in the running fetch, so nothing more is
        // done.
        if (isGettingHomes && isDuplicateCallback) {
            return true;
        }

        if (isDataNeedUpdate()) {
            // While a fetch is pending, a new subscriber may first get the cached data, marked as
            // cached, provided something was loaded and the last fetch had no error.
            if (allowQuickResult && !isDuplicateCallback && dataCache.dataTime != 0 && dataCache.errorHolder.getErrorTypeId() == 0L) {
                callback.gotResult(dataCache.zones, dataCache.devices, dataCache.userGroups, dataCache.enabledIntegrations, true, true, dataCache.errorHolder);
            }

            // Joining a running fetch opens the subscriber's bracket; the fetch's final
            // notification closes it with afterRemoteCall.
            if (isGettingHomes) {
                callback.beforeRemoteCall();
            } else {
                tryStartGettingHomesInfo();
            }

            return false;
        } else {
            // Current data is delivered as non-cached and final.
            callback.gotResult(dataCache.zones, dataCache.devices, dataCache.userGroups, dataCache.enabledIntegrations, false, true, dataCache.errorHolder);

            // Only the first subscriber starts the refresh cycle; later ones rely on the one
            // already scheduled.
            if (isFirstCallback && homesCallbacks.size() > 0) {
                getUiHandler().postDelayed(periodicHomesUpdateRunnable, periodicRemoteUpdatesInterval);
            }

            return true;
        }
    }

    /**
     * Before start-up, removal is just a list operation, with no callbacks and no change to the
     * schedule.
     */
    public void removeGetHomesInfoCallback(IAsyncGetHomesCallback callback) {
        if (!isStarted()) {
            homesCallbacks.remove(callback);
            return;
        }

        if (homesCallbacks.contains(callback)) {
            // A subscriber leaving during a fetch got beforeRemoteCall but will not get the final
            // afterRemoteCall, so the bracket is closed here.
            if (isGettingHomes) {
                callback.afterRemoteCall();
            }

            homesCallbacks.remove(callback);
        }

        // With no subscribers left, periodic fetches stop until addGetHomesInfoCallback registers
        // the first one again.
        if (homesCallbacks.size() == 0) {
            // unschedule refresh
            getUiHandler().removeCallbacks(periodicHomesUpdateRunnable);
        }
    }


    /**
     * Guard for request methods. When not started, it reports INVALID_STATE_ERROR to whichever
     * callbacks are non-null and returns true so the caller can stop. The entity id is echoed
     * back.
     */
    protected boolean testIsNotStarted(long entityId, IAsyncSetCallback setCallback, IAsyncGetCallback<?> getCallback, IAsyncGetHomesCallback homesCallback) {
        if (!isStarted()) {
            if (setCallback != null) {
                setCallback.gotResult(false, entityId, new ClientErrorHolder(INVALID_STATE_ERROR));
            }
            if (getCallback != null) {
                getCallback.gotResult(null, entityId, new ClientErrorHolder(INVALID_STATE_ERROR));
            }
            if (homesCallback != null) {
                // The home subscriber gets null lists with isCached and isFinal false, so nothing
                // is taken as final data.
                homesCallback.gotResult(null, null, null, null, false, false, new ClientErrorHolder(INVALID_STATE_ERROR));
            }
            return true;
        } else {
            return false;
        }
    }

    protected abstract void afterUpdateRequest(boolean success, ClientErrorHolder errorHolder);

    public record LoginInfo(Long loginId, String privateKey) {
    }
}
