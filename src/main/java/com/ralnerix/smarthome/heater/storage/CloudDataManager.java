/*
 * Serves a cloud account's zones, devices, user groups and their day energy points from an
 * in-memory cache, which is saved to and restored from a private SharedPreferences file tied to
 * the logged-in user id. Each remote call runs as an AsyncTask that first blocks until any service
 * version fetch has finished and the network is usable, then reports to a callback on the UI
 * thread. Successful writes move dataEditTime forward, and isDataNeedUpdate compares it with the
 * cache time to request a homes refresh. startUp and shutDown bracket all use, and most request
 * methods check the started state through testIsNotStarted or isStarted before queueing work.
 */
package com.ralnerix.smarthome.heater.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.EnergyPoint;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smart.heater.com.slabs.service.data.ServiceVersionInfo;
import com.ralnerix.smart.heater.com.slabs.service.data.UserAppData;
import com.ralnerix.smart.heater.com.slabs.service.data.UserInGroup;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Firmware;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HeatingMode;
import com.ralnerix.smart.heater.database.data.HomesInfo;
import com.ralnerix.smart.heater.database.data.Invitation;
import com.ralnerix.smart.heater.database.data.Region;
import com.ralnerix.smart.heater.database.data.RegistrationType;
import com.ralnerix.smart.heater.database.data.Schedule;
import com.ralnerix.smart.heater.database.data.ScheduleInfo;
import com.ralnerix.smart.heater.database.data.TelemetryAuditEvent;
import com.ralnerix.smart.heater.database.data.UserGroup;
import com.ralnerix.smart.heater.database.data.Zone;
import com.ralnerix.smart.heater.heater.data.GetDevicePreregisteredCommandResponse;
import com.ralnerix.smart.heater.heater.data.HeaterLoginData;
import com.ralnerix.smart.heater.heater.data.RegisterDevicePreregisteredResponse;
import com.ralnerix.smart.heater.heater.ws.data.FirmwareChangeLogResponse;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.SmartHeaterJsonMarshaller;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.data.DeviceLocalData;
import com.ralnerix.smarthome.heater.data.DeviceWrapper;
import com.ralnerix.smarthome.heater.data.GroupLocalData;
import com.ralnerix.smarthome.heater.data.GroupedEnergyPoints;
import com.ralnerix.smarthome.heater.data.HeatingModeWrapper;
import com.ralnerix.smarthome.heater.data.HomeType;
import com.ralnerix.smarthome.heater.data.PushMessageTokenData;
import com.ralnerix.smarthome.heater.data.ScheduleWrapper;
import com.ralnerix.smarthome.heater.data.UserGroupWrapper;
import com.ralnerix.smarthome.heater.data.ZoneLocalData;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.AdaxTranslationUtils;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.NetworkUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.security.PublicKey;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Extends SmartHeaterDataManager, which supplies dataCache, telemetryAgent, the started flag, the
 * UI handler, periodicRemoteUpdatesInterval and helpers such as testIsNotStarted; this class adds
 * the cloud requests, the disk cache and the version gating.
 */
public class CloudDataManager extends SmartHeaterDataManager {
	/**
	 * Name of the SharedPreferences file that holds the whole disk cache; loadLocalDataStore,
	 * saveLocalDataStore and clearLocalDataStore each open it in private mode.
	 */
	private static final String KEY_CLOUD_DATA_MANAGER_CACHE = "cloudDataManagerCache";
	/**
	 * saveLocalDataStore always writes 1 here, and loadLocalDataStore reads it back, defaulting to
	 * 1, to tell deserializeEntityList which data model the stored JSON follows.
	 */
	private static final String CACHE_KEY_DATA_MODEL_VERSION = "dataModelVersion";
	private static final String CACHE_KEY_DEVICES = "heaters";
	private static final String CACHE_KEY_ZONES = "zones";
	/**
	 * Day energy points of user groups and of zones are kept under separate keys, each as a list
	 * of GroupedEnergyPoints whose id is the owning group or zone id.
	 */
	private static final String CACHE_KEY_GROUPS_DAY_ENERGIES = "groupsDEnerg";
	private static final String CACHE_KEY_ZONES_DAY_ENERGIES = "zonesDEnerg";
	private static final String CACHE_KEY_USER_GROUPS = "userGroups";
	/**
	 * Login id the cache was written for; loadLocalDataStore ignores the whole file when it
	 * differs from the current login, so one account never loads another's cached homes.
	 */
	private static final String CACHE_KEY_CLOUD_USER_ID = "cloudUserId";
	/**
	 * Pending new e-mail string set through setNewEmailString, stored so it is still known after a
	 * restart.
	 */
	private static final String CACHE_KEY_EMAIL_CHANGE = "requestedNewEmail";
	private static final String CACHE_KEY_SERVICE_VERSION_INFO = "serviceVersionInfo";
	/**
	 * Cache time and last error type id of the homes refresh; restoring both lets isDataNeedUpdate
	 * decide right after a restart whether a refresh is due.
	 */
	private static final String CACHE_KEY_HOMES_INFO_TIME = "homesTime";
	private static final String CACHE_KEY_HOMES_INFO_ERROR = "homesError";
	/**
	 * Keys of an older cache layout; saveLocalDataStore only removes them, so a file written by
	 * that layout loses the stale entries on the first save.
	 */
	private static final String OLD_CACHE_KEY_SCHEDULES_ERROR = "schedulesError";
	private static final String OLD_CACHE_KEY_SCHEDULES = "schedules";
	private static final String OLD_CACHE_KEY_SCHEDULES_TIME = "schedulesTime";
	private static final String OLD_CACHE_KEY_HEATING_MODES_ERROR = "heatingModesError";
	private static final String OLD_CACHE_KEY_HEATING_MODES = "heatingModes";
	private static final String OLD_CACHE_KEY_HEATING_MODES_TIME = "heatingModesTime";
	private static final String OLD_CACHE_KEY_DEVICES_TIME = "devicesTime";
	private static final String OLD_CACHE_KEY_DEVICES_ERROR = "heatersError";
	private static final String OLD_CACHE_KEY_ZONES_TIME = "zonesTime";
	private static final String OLD_CACHE_KEY_ZONES_ERROR = "zonesError";
	private static final String OLD_CACHE_KEY_USER_GROUPS_TIME = "userGroupsTime";
	private static final String OLD_CACHE_KEY_USER_GROUPS_ERROR = "userGroupsError";

	/**
	 * Client that performs every remote request and holds the login id and the cloud version info
	 * that the version gating checks.
	 */
	private SmartHeaterCloudClient cloudClient;


	/**
	 * Wall-clock time of the last successful local edit or forced invalidation; isDataNeedUpdate
	 * treats a cache whose dataTime is older than this as stale.
	 */
	private long dataEditTime;
	/**
	 * Last service version info; it is persisted with the cache and restored at start-up so the
	 * client has a version without a fetch.
	 */
	private ServiceVersionInfo serviceVersionInfo;
	private String latestAndroidClientVersion;
	/**
	 * True from the moment a version fetch starts until its result is handled or dropped; request
	 * tasks block on versionWaitLock while it is set, and every write to it happens under that
	 * lock.
	 */
	private volatile boolean isGettingVersion;
	/**
	 * Serializes startUp and shutDown so the started flag and the cache load or save are never
	 * interleaved by two callers.
	 */
	private Object startStopLock;
	/**
	 * Monitor paired with isGettingVersion; waiters are woken when a fetch result is handled, when
	 * a fetch is dropped after shutdown, and on shutDown itself.
	 */
	private Object versionWaitLock;
	/**
	 * Current push token data; trySubscribeForNotifications sends it once and marks it as sent
	 * when the server accepts it.
	 */
	private PushMessageTokenData pushMessageTokenData;

	/**
	 * The telemetry agent's flush callback sends a batch only while the client has a login id, so
	 * no telemetry request is made while logged out; on failure the callback only logs the error.
	 */
	public CloudDataManager(SmartHeaterCloudClient cloudClient, Context context, Handler uiHandler, Runnable logoutOnAuthErrorRunnable) {
		super(context, uiHandler, 120000L, 30000L, 2, logoutOnAuthErrorRunnable);
		this.cloudClient = cloudClient;
		startStopLock = new Object();
		versionWaitLock = new Object();
		telemetryAgent = new TelemetryAgent(context, (List<TelemetryAuditEvent> telemetryLog) -> {
			if (CloudDataManager.this.cloudClient.getLoginId() != null) {
				requestSendTelemetry(telemetryLog, (boolean isSent, long entId, ClientErrorHolder errorHolder) -> {
					if (ProjectUIUtils.isError(errorHolder)) {
						ProjectUIUtils.logCommonError("requestSendTelemetry", errorHolder);
					}
				});
			}
		});
	}

	/**
	 * The cloud source needs no explicit connect request, so the wish is ignored and false is
	 * always returned.
	 */
	@Override
	public boolean setWantToConnect(boolean wantToConnect) {
		return false;
	}

	/**
	 * A second call while already started does nothing; the method always returns false.
	 */
	@Override
	public boolean startUp(boolean ignoreCache) {
		synchronized (startStopLock) {
			if (!isStarted()) {
				// The in-memory cache is cleared before loading, so nothing from a previous
				// session or user survives a restart. The disk cache is loaded only when ignoreCache
				// is false.
				clearDataCache();
				loadLocalDataStore(ignoreCache);

				setStarted(true);
			}
		}
		return false;
	}

	/**
	 * The started flag is cleared before anything else, so get tasks finishing later drop their
	 * callbacks and tasks still waiting for the version stop waiting.
	 */
	@Override
	public void shutDown(boolean discardCache) {
		synchronized (startStopLock) {
			if (isStarted()) {
				setStarted(false);
				// With discardCache true the cache in memory and on disk is discarded. Otherwise the
				// cache is written to disk for the next start.
				if (discardCache) {
					clearDataCache();
					clearLocalDataStore();
				} else {
					saveLocalDataStore();
				}
				telemetryAgent.pauseTelemetry();
				// Waiters in waitForVersion re-check isStarted, now false, and leave the loop, so
				// their tasks skip the remote request instead of blocking forever.
				synchronized (versionWaitLock) {
					versionWaitLock.notifyAll();//wake up threads on shutdown
				}
			}
		}
	}

	/**
	 * Persists the cache on pause while started, so it can be restored at the next start even if
	 * the process ends before shutDown runs.
	 */
	@Override
	public void beforePause() {
		if (isStarted()) {
			saveLocalDataStore();
		}
	}

	/**
	 * Only the client's login data is cleared here; the cache is untouched, and a later save
	 * without a login empties the preferences file.
	 */
	@Override
	public void clearLoginData() {
		cloudClient.clearLoginData();
	}

	@Override
	public LoginInfo getLoginInfo() {
		return cloudClient.getLoginInfo();
	}

	/**
	 * Storing the token and trying at once means a token that arrives while logged in is
	 * registered without waiting for the next connectivity change.
	 */
	@Override
	public void setPushMessageToken(PushMessageTokenData data) {
		pushMessageTokenData = data;
		trySubscribeForNotifications();
	}

	/**
	 * Mobile data counts as connected outright; any other connected mode counts only when the
	 * device has a non-zero IPv4 address, so a link without an address is rejected.
	 */
	@Override
	public boolean isConnectedToViableSource(NetworkUtils.NetworkMode mode, String wifiBSSId) {
		boolean isConnected = false;
		if (mode != NetworkUtils.NetworkMode.NOT_CONNECTED) {
			if (mode == NetworkUtils.NetworkMode.MOBILE) {
				isConnected = true;
			} else if (NetworkUtils.getIPV4(getContext()) != 0) {
				isConnected = true;
			}
		}
		return isConnected;
	}

	/**
	 * May be null until version info has been restored from disk or handled by
	 * afterForServiceVersionInfo.
	 */
	@Override
	public String getLatestAndroidClientVersion() {
		return latestAndroidClientVersion;
	}

	/**
	 * Returns true only when the caches were invalidated because the link came back after a
	 * disconnect; returns false when stopped, offline, or when the link was not previously lost.
	 */
	@Override
	public boolean afterConnectedToViableSourceChanged(boolean isConnected, boolean wasDisconnected, String bssId) {
		if (!isStarted()) {
			return false;
		}
		if (!isConnected) {
			return false;
		}
		boolean invalidated = false;
		// The decision is made under versionWaitLock so a fetch already under way is not started a
		// second time.
		boolean needVersions;
		synchronized (versionWaitLock) {
			needVersions = !isGettingVersion && (cloudClient.getCloudVersionInfo() == null
					|| cloudClient.getCloudVersionInfo().currentVersion() == null);
		}
		// A fetch is started when the client has no version info or it lacks a current version;
		// its result goes to afterForServiceVersionInfo, and the push subscription is attempted
		// here only on the other branch.
		if (needVersions) {
			getServiceVersionInfoImmediate(0L, (serviceVersionInfo, entityId, errorHolder) -> {
				afterForServiceVersionInfo(serviceVersionInfo, errorHolder);
			});
		} else {
			//no need getting version - subscribe right away
			trySubscribeForNotifications();
		}
		// Only a change after an earlier disconnect forces a refresh and resets the device local
		// data. The return value is true only in that case.
		if (wasDisconnected) {
			invalidateData();
			clearCachedDevicesLocalData();
			invalidated = true;
		}
		return invalidated;
	}

	/**
	 * On a successful update the homes data is marked stale and the updated device's local data is
	 * reset when it is cached; the base class is notified in both cases, after this work.
	 */
	@Override
	protected void afterFirmwareUpdate(boolean success, Long deviceId) {
		if (success) {
			invalidateData();//and fetch homes
			DeviceWrapper updateDevice = EntityWrapperUtils.getById(dataCache.devices, deviceId);
			if (updateDevice != null) {
				updateDevice.getLocalData().reset();
			}
		}
		super.afterFirmwareUpdate(success, deviceId);
	}

	/**
	 * Runs on the UI thread with the result of getServiceVersionInfoImmediate. An error or a
	 * missing result is replaced by an info with null fields and -1 as its last value, so the
	 * cloud client always receives a non-null object and waiting tasks can proceed.
	 */
	protected void afterForServiceVersionInfo(ServiceVersionInfo serviceVersionInfo, ClientErrorHolder errorHolder) {
		if (errorHolder != null && errorHolder.getErrorTypeId() != 0L) {
			ProjectUIUtils.logCommonError("get service version info", errorHolder);
			serviceVersionInfo = null;
		}
		if (serviceVersionInfo == null) {
			serviceVersionInfo = new ServiceVersionInfo(null, null, null, -1L);
		}
		this.serviceVersionInfo = serviceVersionInfo;
		latestAndroidClientVersion = serviceVersionInfo.latestAndroidClientVersion();

		cloudClient.setCloudVersionInfo(serviceVersionInfo);
		invalidateData();//and fetch homes
		// The flag is cleared last, after the client holds the new info and the data is
		// invalidated, so released tasks see the updated version state.
		synchronized (versionWaitLock) {
			isGettingVersion = false;
			versionWaitLock.notifyAll();//wake up threads
		}
	}

	/**
	 * Blocks while the service version is being fetched and the manager is started.
	 *
	 * @return true if the version is no longer being fetched
	 */
	protected boolean waitForVersion() {
		// Returns false only when the manager was stopped while a fetch was still marked as
		// running; callers then skip their request and report a null result.
		synchronized (versionWaitLock) {
			// The loop re-checks both conditions after each wake-up, which also covers spurious
			// wake-ups and a shutdown that happened while waiting.
			while (isStarted() && isGettingVersion) {
				try {
					versionWaitLock.wait();
				} catch (InterruptedException ie) {
					//ignored, the loop re-checks the state
				}
			}
			return !isGettingVersion;
		}
	}

	/**
	 * Only a clean success marks the data stale; a failed or skipped write leaves dataEditTime
	 * unchanged, so no extra refresh is forced.
	 */
	@Override
	protected void afterUpdateRequest(boolean success, ClientErrorHolder errorHolder) {
		if (success && (errorHolder == null || errorHolder.getErrorTypeId() == 0L)) {
			invalidateData();
		}
	}

	/**
	 * Fills the data cache from the preferences file. It does nothing without a login or when
	 * ignoreCache is true. The caller passes its own ignoreCache flag.
	 */
	private boolean loadLocalDataStore(boolean ignoreCache) {
		// loaded is never set to true, so the method returns false at each early exit and true
		// once it has read the file.
		boolean loaded = false;
		Long loginId = null;
		if (cloudClient != null) {
			loginId = cloudClient.getLoginId();
		}
		// Without a login there is no user id to match the stored cache against, so nothing is
		// read; ignoreCache skips the read in the same way.
		if (loginId == null || ignoreCache) {
			return loaded;
		}
		Context context = getContext();
		final SharedPreferences pref = context.getSharedPreferences(KEY_CLOUD_DATA_MANAGER_CACHE, Context.MODE_PRIVATE);
		if (pref == null) {
			return loaded;
		}
		// The stored user id must be present and equal to the current login; -1 is the default
		// returned when the key is missing.
		long cachedUserId = pref.getLong(CACHE_KEY_CLOUD_USER_ID, -1L);
		if (cachedUserId == -1L || cachedUserId != loginId) {
			return loaded;
		}
		long cachedDataModelVersion = pref.getLong(CACHE_KEY_DATA_MODEL_VERSION, 1);
		SmartHeaterJsonMarshaller marshaller = new SmartHeaterJsonMarshaller();
		String zonesStr = pref.getString(CACHE_KEY_ZONES, null);
		List<Zone> zones = deserializeEntityList(zonesStr, Zone.class, marshaller, cachedDataModelVersion);
		// Each list replaces the in-memory one only when it deserialized to a non-null value, so a
		// missing or unreadable key leaves that part of the cache as it was.
		if (zones != null) {
			// Zone energies come from the zones energy key; createZoneWrappers attaches them to
			// zones by matching zone ids.
			String groupsEnergyStr = pref.getString(CACHE_KEY_ZONES_DAY_ENERGIES, null);
			List<GroupedEnergyPoints> groupsEnergy = deserializeEntityList(groupsEnergyStr, GroupedEnergyPoints.class, marshaller, cachedDataModelVersion);

			dataCache.zones.clear();
			dataCache.zones.addAll(createZoneWrappers(zones, groupsEnergy, context));
		}
		String devicesStr = pref.getString(CACHE_KEY_DEVICES, null);
		List<HeaterInfo> devices = deserializeEntityList(devicesStr, HeaterInfo.class, marshaller, cachedDataModelVersion);
		if (devices != null) {
			dataCache.devices.clear();
			dataCache.devices.addAll(createDeviceWrappers(devices, context));
		}
		String userGroupsStr = pref.getString(CACHE_KEY_USER_GROUPS, null);
		List<UserGroup> userGroups = deserializeEntityList(userGroupsStr, UserGroup.class, marshaller, cachedDataModelVersion);
		if (userGroups != null) {
			// Group energies are matched by group id, the same id createUserGroupWrapper gives
			// each group wrapper.
			String groupsEnergyStr = pref.getString(CACHE_KEY_GROUPS_DAY_ENERGIES, null);
			List<GroupedEnergyPoints> groupsEnergy = deserializeEntityList(groupsEnergyStr, GroupedEnergyPoints.class, marshaller, cachedDataModelVersion);

			dataCache.userGroups.clear();
			dataCache.userGroups.addAll(createUserGroupWrappers(userGroups, groupsEnergy, context));
		}
		String emailChange = pref.getString(CACHE_KEY_EMAIL_CHANGE, null);
		if (emailChange != null) {
			dataCache.newEmail = emailChange;
		}
		// Restoring the last error type and data time lets isDataNeedUpdate decide right after
		// start-up; a stored non-zero error type forces a refresh at once.
		dataCache.errorHolder.setErrorTypeId(pref.getLong(CACHE_KEY_HOMES_INFO_ERROR, 0L));
		dataCache.dataTime = pref.getLong(CACHE_KEY_HOMES_INFO_TIME, 0L);

		String versionInfoStr = pref.getString(CACHE_KEY_SERVICE_VERSION_INFO, null);
		List<ServiceVersionInfo> versList = deserializeEntityList(versionInfoStr, ServiceVersionInfo.class, marshaller, cachedDataModelVersion);
		ServiceVersionInfo versionInfo = null;
		// Version info is stored as a one-element list; any other size leaves it null, which
		// clears the client's version info so the next connectivity change while started starts a
		// fresh fetch.
		if (versList != null && versList.size() == 1) {
			versionInfo = versList.get(0);
		}
		this.serviceVersionInfo = versionInfo;
		latestAndroidClientVersion = versionInfo != null ? versionInfo.latestAndroidClientVersion() : null;

		if (cloudClient != null) {
			cloudClient.setCloudVersionInfo(versionInfo);
		}
		return !loaded;
	}

	/**
	 * Writes the whole cache through one editor and commits it asynchronously with apply. Without
	 * a login the file is emptied instead, so a save after logout leaves no cached homes data
	 * behind.
	 */
	private void saveLocalDataStore() {
		Long loginId = null;
		if (cloudClient != null) {
			loginId = cloudClient.getLoginId();
		}
		Context context = getContext();
		SharedPreferences pref = context.getSharedPreferences(KEY_CLOUD_DATA_MANAGER_CACHE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		final boolean keepCache = loginId != null;
		if (keepCache) {
			edit.putLong(CACHE_KEY_CLOUD_USER_ID, loginId);
			// Always version 1, the same value loadLocalDataStore assumes when the key is absent.
			long cachedDataModelVersion = 1;
			edit.putLong(CACHE_KEY_DATA_MODEL_VERSION, cachedDataModelVersion);
			SmartHeaterJsonMarshaller marshaller = new SmartHeaterJsonMarshaller();
			edit.putLong(CACHE_KEY_HOMES_INFO_TIME, dataCache.dataTime);
			edit.putLong(CACHE_KEY_HOMES_INFO_ERROR, dataCache.errorHolder.getErrorTypeId());
			String zonesStr = serializeEntityList(EntityWrapperUtils.unpackZoneWrappers(dataCache.zones), Zone.class, marshaller, cachedDataModelVersion);
			edit.putString(CACHE_KEY_ZONES, zonesStr);
			// Only energy points that are still valid are written; zones whose points have all
			// expired are left out of the grouped list.
			String groupsEnergyStr = serializeEntityList(getZonesGroupedEnergyPoints(dataCache.zones), GroupedEnergyPoints.class, marshaller, cachedDataModelVersion);
			edit.putString(CACHE_KEY_ZONES_DAY_ENERGIES, groupsEnergyStr);
			String devicesStr = serializeEntityList(EntityWrapperUtils.unpackDeviceWrappers(dataCache.devices), HeaterInfo.class, marshaller, cachedDataModelVersion);
			edit.putString(CACHE_KEY_DEVICES, devicesStr);
			String userGroupsStr = serializeEntityList(EntityWrapperUtils.unpackGroupWrappers(dataCache.userGroups), UserGroup.class, marshaller, cachedDataModelVersion);
			edit.putString(CACHE_KEY_USER_GROUPS, userGroupsStr);
			groupsEnergyStr = serializeEntityList(getGroupsGroupedEnergyPoints(dataCache.userGroups), GroupedEnergyPoints.class, marshaller, cachedDataModelVersion);
			edit.putString(CACHE_KEY_GROUPS_DAY_ENERGIES, groupsEnergyStr);
			// newEmail may be null; putString with a null value removes the key in
			// SharedPreferences, so the next load leaves dataCache.newEmail untouched.
			edit.putString(CACHE_KEY_EMAIL_CHANGE, dataCache.newEmail);

			List<ServiceVersionInfo> versList = new ArrayList<>(1);
			if (serviceVersionInfo != null) {
				versList.add(serviceVersionInfo);
			}
			String versionInfoStr = serializeEntityList(versList, ServiceVersionInfo.class, marshaller, cachedDataModelVersion);
			edit.putString(CACHE_KEY_SERVICE_VERSION_INFO, versionInfoStr);
			edit.remove(OLD_CACHE_KEY_ZONES_TIME);
			edit.remove(OLD_CACHE_KEY_ZONES_ERROR);
			edit.remove(OLD_CACHE_KEY_DEVICES_TIME);
			edit.remove(OLD_CACHE_KEY_DEVICES_ERROR);
			edit.remove(OLD_CACHE_KEY_USER_GROUPS_TIME);
			edit.remove(OLD_CACHE_KEY_USER_GROUPS_ERROR);
			edit.remove(OLD_CACHE_KEY_SCHEDULES_TIME);
			edit.remove(OLD_CACHE_KEY_SCHEDULES_ERROR);
			edit.remove(OLD_CACHE_KEY_SCHEDULES);
			edit.remove(OLD_CACHE_KEY_HEATING_MODES_TIME);
			edit.remove(OLD_CACHE_KEY_HEATING_MODES_ERROR);
			edit.remove(OLD_CACHE_KEY_HEATING_MODES);
		} else {
			edit.clear();
		}
		edit.apply();
	}

	/**
	 * Persists at once rather than waiting for pause or shutdown, so the pending address is kept
	 * even if the process ends before the next save.
	 */
	@Override
	public void setNewEmailString(String newEmail) {
		if (dataCache != null) {
			dataCache.newEmail = newEmail;
			saveLocalDataStore();
		}
	}

	/**
	 * Returns the empty string only when there is no cache object; with a cache it returns the
	 * stored value, which may be null.
	 */
	@Override
	public String getNewEmailString() {
		return dataCache != null ? dataCache.newEmail : "";
	}

	/**
	 * Empties the whole preferences file; shutDown calls it when the cache is to be discarded.
	 */
	private void clearLocalDataStore() {
		final Context context = getContext();
		final SharedPreferences pref = context.getSharedPreferences(KEY_CLOUD_DATA_MANAGER_CACHE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();
		edit.apply();
	}

	@Override
	protected void clearDataCache() {
		super.clearDataCache();
	}

	/**
	 * Calls reset on the local data of each cached device; used after a reconnect following a
	 * disconnect and before refreshing data that has aged past the update interval.
	 */
	private void clearCachedDevicesLocalData() {
		List<DeviceWrapper> cachedDevices = dataCache.devices;
		final int newListSize = cachedDevices != null ? dataCache.devices.size() : 0;
		if (newListSize > 0) {
			for (int i = 0; i < newListSize; i++) {
				DeviceWrapper entity = dataCache.devices.get(i);
				entity.getLocalData().reset();
			}
		}
	}

	/**
	 * Marks the cache stale by moving dataEditTime to now; isDataNeedUpdate then reports true
	 * until dataCache.dataTime is at least this value.
	 */
	private void invalidateData() {
		dataEditTime = System.currentTimeMillis();
	}

	@Override
	public boolean isDataNeedUpdate() {
		if (dataCache.errorHolder.getErrorTypeId() != 0L) {//if on last reload there was error
			return true;
		}
		if (dataCache.dataTime + periodicRemoteUpdatesInterval < System.currentTimeMillis()) {//if data is outdated
			return true;
		}
		return dataCache.dataTime < dataEditTime;// or if data has been edited after update
	}

	@Override
	public void forceInvalidateData() {
		invalidateData();
	}

	/**
	 * Device local data is reset only when the cache has aged past the update interval; a refresh
	 * caused by a recent edit keeps it.
	 */
	@Override
	protected void requestHomesInfo() {
		if (dataCache.dataTime + periodicRemoteUpdatesInterval < System.currentTimeMillis()) {//if data is outdated
			clearCachedDevicesLocalData();
		}
		// Time zone offset, zone id and language are read on the calling thread and handed to the
		// task, which sends them with the homes request.
		TimeZone timeZone = getTimeZone();
		int timeZoneMinutesOffset = ProjectUIUtils.getTimeZoneMinuteOffset(timeZone);
		String timeZoneName = timeZone.getID();
		String localeName = Locale.getDefault().getLanguage();
		AndroidUtils.executeAsyncTask(new GetHomesInfoTask(cloudClient, timeZoneMinutesOffset, timeZoneName, localeName, getContext()));
	}

	/**
	 * Moves the local data object of the cached device with the same id onto a freshly fetched
	 * wrapper, replacing the one createDeviceWrapper built, so state kept there survives a reload.
	 * Nothing changes for an empty cache, a null wrapper or an id that is not cached.
	 */
	private void setCachedDevicesLocalData(DeviceWrapper deviceObject) {
		List<DeviceWrapper> cachedDevices = dataCache.devices;
		final int oldListSize = cachedDevices != null ? cachedDevices.size() : 0;
		if (oldListSize > 0 && deviceObject != null) {
			DeviceWrapper entity = EntityWrapperUtils.getById(cachedDevices, deviceObject.getEntityId());
			if (entity != null) {
				deviceObject.setLocalData(entity.getLocalData());
			}
		}
	}

	/**
	 * List form of the same transfer; each new wrapper is matched by entity id, and wrappers with
	 * no cached match keep the local data they were built with.
	 */
	private void setCachedDevicesLocalData(List<DeviceWrapper> deviceObjects) {
		List<DeviceWrapper> cachedDevices = dataCache.devices;
		final int oldListSize = cachedDevices != null ? cachedDevices.size() : 0;
		final int newListSize = deviceObjects != null ? deviceObjects.size() : 0;
		if (oldListSize > 0 && newListSize > 0) {
			for (int i = 0; i < newListSize; i++) {
				DeviceWrapper deviceObject = deviceObjects.get(i);
				DeviceWrapper entity = EntityWrapperUtils.getById(cachedDevices, deviceObject.getEntityId());
				if (entity != null) {
					deviceObject.setLocalData(entity.getLocalData());
				}
			}
		}
	}

	/**
	 * Same transfer for a zone; because fetched zones are built with an empty energy list, this is
	 * what keeps a re-fetched zone's cached day energies.
	 */
	private void setCachedZoneLocalData(ZoneWrapper zoneWrapper) {
		List<ZoneWrapper> cachedZones = dataCache.zones;
		final int oldListSize = cachedZones != null ? cachedZones.size() : 0;
		if (oldListSize > 0 && zoneWrapper != null) {
			ZoneWrapper entity = EntityWrapperUtils.getById(cachedZones, zoneWrapper.getEntityId());
			if (entity != null) {
				zoneWrapper.setLocalData(entity.getLocalData());
			}
		}
	}

	private void setCachedZonesLocalData(List<ZoneWrapper> zoneWrappers) {
		List<ZoneWrapper> cachedZones = dataCache.zones;
		final int oldListSize = cachedZones != null ? cachedZones.size() : 0;
		final int newListSize = zoneWrappers != null ? zoneWrappers.size() : 0;
		if (oldListSize > 0 && newListSize > 0) {
			for (int i = 0; i < newListSize; i++) {
				ZoneWrapper zoneObject = zoneWrappers.get(i);
				ZoneWrapper entity = EntityWrapperUtils.getById(cachedZones, zoneObject.getEntityId());
				if (entity != null) {
					zoneObject.setLocalData(entity.getLocalData());
				}
			}
		}
	}

	/**
	 * Same transfer for a single user group, used after setHomeRegion returns an updated group.
	 */
	private void setCachedGroupLocalData(UserGroupWrapper wrapObject) {
		List<UserGroupWrapper> cachedGroups = dataCache.userGroups;
		final int oldListSize = cachedGroups != null ? cachedGroups.size() : 0;
		if (oldListSize > 0 && wrapObject != null) {
			UserGroupWrapper entity = EntityWrapperUtils.getById(cachedGroups, wrapObject.getEntityId());
			if (entity != null) {
				wrapObject.setLocalData(entity.getLocalData());
			}
		}
	}

	/**
	 * Same transfer for a list of groups, used when the homes refresh rebuilds all group wrappers.
	 */
	private void setCachedGroupsLocalData(List<UserGroupWrapper> wrapObjects) {
		List<UserGroupWrapper> cachedList = dataCache.userGroups;
		final int oldListSize = cachedList != null ? cachedList.size() : 0;
		final int newListSize = wrapObjects != null ? wrapObjects.size() : 0;
		if (oldListSize > 0 && newListSize > 0) {
			for (int i = 0; i < newListSize; i++) {
				UserGroupWrapper wrapObject = wrapObjects.get(i);
				UserGroupWrapper entity = EntityWrapperUtils.getById(cachedList, wrapObject.getEntityId());
				if (entity != null) {
					wrapObject.setLocalData(entity.getLocalData());
				}
			}
		}
	}

	/**
	 * Fetches a device right after it was added; the result keeps any cached local data and, when
	 * a device came back without an error, marks the data stale so the next refresh includes it.
	 */
	@Override
	public void getDeviceAfterAdding(long deviceId, IAsyncGetCallback<DeviceWrapper> callback) {
		if (testIsNotStarted(deviceId, null, callback, null)) {
			return;
		}
		final Context finalContext = getContext();
		// The task id is the device id, so the callback receives the requested id unchanged.
		CloudGetImmediateTask<DeviceWrapper> task = new CloudGetImmediateTask<DeviceWrapper>(cloudClient, deviceId, callback) {
			@Override
			protected DeviceWrapper doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				HeaterInfo heater = cloudClient.requestGetDevice(deviceId, errorHolder);
				return createDeviceWrapper(heater, finalContext);
			}

			@Override
			protected void onPostExecute(DeviceWrapper deviceObject) {
				setCachedDevicesLocalData(deviceObject);

				afterUpdateRequest(deviceObject != null, errorHolder);
				super.onPostExecute(deviceObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Same flow as getDeviceAfterAdding but uses a separate client request for devices that are
	 * still being registered.
	 */
	@Override
	public void getRegisteringSigfoxDevice(long deviceId, IAsyncGetCallback<DeviceWrapper> callback) {
		if (testIsNotStarted(deviceId, null, callback, null)) {
			return;
		}
		final Context finalContext = getContext();
		CloudGetImmediateTask<DeviceWrapper> task = new CloudGetImmediateTask<DeviceWrapper>(cloudClient, deviceId, callback) {
			@Override
			protected DeviceWrapper doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				HeaterInfo heater = cloudClient.requestGetSigfoxDevice(deviceId, errorHolder);
				return createDeviceWrapper(heater, finalContext);
			}

			@Override
			protected void onPostExecute(DeviceWrapper deviceObject) {
				setCachedDevicesLocalData(deviceObject);

				afterUpdateRequest(deviceObject != null, errorHolder);
				super.onPostExecute(deviceObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * With allowCache and fresh data, a cached device is delivered synchronously on the caller's
	 * thread with a null error holder; otherwise, or when the id is not cached, the device is
	 * fetched. This read never invalidates the data.
	 */
	@Override
	public void getDeviceImmediate(long deviceId, boolean allowCache, IAsyncGetCallback<DeviceWrapper> callback) {
		if (testIsNotStarted(deviceId, null, callback, null)) {
			return;
		}
		if (allowCache && !isDataNeedUpdate()) {
			DeviceWrapper cachedDevice = findById(dataCache.devices, deviceId);
			if (cachedDevice != null) {
				callback.gotResult(cachedDevice, deviceId, null);
				return;
			}
		}
		final Context finalContext = getContext();
		CloudGetImmediateTask<DeviceWrapper> task = new CloudGetImmediateTask<DeviceWrapper>(cloudClient, deviceId, callback) {
			@Override
			protected DeviceWrapper doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				HeaterInfo heater = cloudClient.requestGetDevice(deviceId, errorHolder);
				return createDeviceWrapper(heater, finalContext);
			}

			@Override
			protected void onPostExecute(DeviceWrapper deviceObject) {
				setCachedDevicesLocalData(deviceObject);
				super.onPostExecute(deviceObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Schedules are not cached, so each call fetches one; the wrapper carries no local data.
	 */
	@Override
	public void getScheduleImmediate(long scheduleId, IAsyncGetCallback<ScheduleWrapper> callback) {
		if (testIsNotStarted(scheduleId, null, callback, null)) {
			return;
		}
		final Context finalContext = getContext();
		CloudGetImmediateTask<ScheduleWrapper> task = new CloudGetImmediateTask<ScheduleWrapper>(cloudClient, scheduleId, callback) {
			@Override
			protected ScheduleWrapper doInBackground(SmartHeaterCloudClient cloudClient, long scheduleId, ClientErrorHolder errorHolder) {
				Schedule schedule = cloudClient.requestGetSchedule(scheduleId, errorHolder);
				return createScheduleWrapper(schedule, finalContext);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Same cache rule as getDeviceImmediate; a fetched zone arrives without energy points but
	 * takes over the cached zone's local data, energies included.
	 */
	@Override
	public void getZoneImmediate(long zoneId, boolean allowCache, IAsyncGetCallback<ZoneWrapper> callback) {
		if (testIsNotStarted(zoneId, null, callback, null)) {
			return;
		}
		if (allowCache && !isDataNeedUpdate()) {
			ZoneWrapper cachedZone = findById(dataCache.zones, zoneId);
			if (cachedZone != null) {
				callback.gotResult(cachedZone, zoneId, null);
				return;
			}
		}
		final Context finalContext = getContext();
		CloudGetImmediateTask<ZoneWrapper> task = new CloudGetImmediateTask<ZoneWrapper>(cloudClient, zoneId, callback) {
			@Override
			protected ZoneWrapper doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				Zone zone = cloudClient.requestGetZone(zoneId, errorHolder);
				return createZoneWrapper(zone, null, finalContext);
			}

			@Override
			protected void onPostExecute(ZoneWrapper zoneObject) {
				setCachedZoneLocalData(zoneObject);
				super.onPostExecute(zoneObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Always fetched; default modes get translated names and descriptions while being wrapped in
	 * createHeatingModeWrapper.
	 */
	@Override
	public void getHeatingModesForZone(long zoneId, IAsyncGetCallback<List<HeatingModeWrapper>> callback) {
		if (testIsNotStarted(zoneId, null, callback, null)) {
			return;
		}
		final Context finalContext = getContext();
		CloudGetImmediateTask<List<HeatingModeWrapper>> task = new CloudGetImmediateTask<List<HeatingModeWrapper>>(cloudClient, zoneId, callback) {
			@Override
			protected List<HeatingModeWrapper> doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				List<HeatingMode> heatingModes = cloudClient.requestGetHeatingModesForZone(zoneId, errorHolder);
				return createHeatingModeWrappers(heatingModes, finalContext);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Needs a heating mode with an id; otherwise the callback, when present, gets UnexpectedState
	 * at once and nothing is sent.
	 */
	@Override
	@Deprecated
	public void setZoneHeatingModeTargetTemp(long zoneId, HeatingModeWrapper heatingModeWrapper, Integer temp, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		Long heatingModeId = heatingModeWrapper != null ? heatingModeWrapper.getEntityId() : null;
		if (heatingModeId == null) {
			if (callback != null) {
				callback.gotResult(false, zoneId, new ClientErrorHolder(ClientErrorType.UnexpectedState));
			}
			return;
		}
		final long finalHeatingModeEntityId = heatingModeId;
		// A null temperature is sent as 2000.
		if (temp == null) {
			temp = 2000;
		}
		final int finalTemp = temp;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetHeatingModeZoneTemperature(finalHeatingModeEntityId, zoneId, finalTemp, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// On a clean success the zone's modes edit time is stamped and the data
				// invalidated directly, without going through afterUpdateRequest.
				if (success != null && success && (errorHolder == null || errorHolder.getErrorTypeId() == 0L)) {
					ZoneWrapper zoneWrapper = findById(dataCache.zones, zoneId);
					if (zoneWrapper != null) {
						zoneWrapper.getLocalData().setModesEditTime(System.currentTimeMillis());
					}
					invalidateData();
				}
				// Whenever a result came back, successful or not, choosing the antifrost default
				// mode also calls invalidateDeviceBleEcoSettingsForZone; heatingModeWrapper is
				// known to be non-null here because of the earlier check.
				if (success != null //ignore error
						&& heatingModeWrapper.getEntityId().longValue() == DefaultHeatingModeType.Antifrost.getId()) {
					invalidateDeviceBleEcoSettingsForZone(zoneId);
				}
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Calibration calls invalidateDeviceBleEcoSettingsForZone whenever a result came back, and
	 * marks the homes data stale only on a clean success.
	 */
	@Override
	public void setZoneCalibrationTemp(long zoneId, int temperatureDiff, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		final int finalTemperatureDiff = temperatureDiff;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetZoneTemperatureCalibration(zoneId, finalTemperatureDiff, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success != null) {
					invalidateDeviceBleEcoSettingsForZone(zoneId);
				}
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * The client call takes the lower limit before the upper limit, the reverse of this method's
	 * parameter order; only a clean success marks the data stale.
	 */
	@Override
	public void setZoneTemperatureEvents(long zoneId, boolean isEnabled, int upperLimit, int lowerLimit, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		final boolean finalIsEnabled = isEnabled;
		final int finalUpperLimit = upperLimit;
		final int finalLowerLimit = lowerLimit;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetZoneTemperatureEvents(zoneId, finalIsEnabled, finalLowerLimit,
						finalUpperLimit, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * A null success means the request was not attempted, so the eco settings are invalidated only
	 * when the server was asked; the homes data only on a clean success.
	 */
	@Override
	public void setZoneChildLock(long zoneId, boolean isLocked, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		final boolean finalIsLocked = isLocked;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetZoneChildLock(zoneId, finalIsLocked, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success != null) {
					invalidateDeviceBleEcoSettingsForZone(zoneId);
				}
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Same pattern as setZoneChildLock: eco settings invalidated after any attempted request, data
	 * after a clean success.
	 */
	@Override
	public void setOpenWindowDetection(long zoneId, boolean isEnabled, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		final boolean finalIsEnabled = isEnabled;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetOpenWindowDetection(zoneId, finalIsEnabled, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success != null) {
					invalidateDeviceBleEcoSettingsForZone(zoneId);
				}
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Same pattern as setOpenWindowDetection for the adaptive start flag.
	 */
	@Override
	public void setAdaptiveStart(long zoneId, boolean isEnabled, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		final boolean finalIsEnabled = isEnabled;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetAdaptiveStart(zoneId, finalIsEnabled, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success != null) {
					invalidateDeviceBleEcoSettingsForZone(zoneId);
				}
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * limitPercent, triggerMinutes and forModeId are effectively final and captured directly by
	 * the task; invalidation follows the other zone setting writes.
	 */
	@Override
	public void setPowerLimit(long zoneId, int limitPercent, int triggerMinutes, long forModeId, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetPowerLimit(zoneId, limitPercent, triggerMinutes, forModeId, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success != null) {
					invalidateDeviceBleEcoSettingsForZone(zoneId);
				}
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Returns the zone as updated by the server; a null temp is sent as 2000, and with
	 * doNotInvalidate set the caller takes over invalidation.
	 */
	@Override
	public void setZoneTargetTemp(long zoneId, Integer temp, boolean doNotInvalidate, final IAsyncGetCallback<ZoneWrapper> callback) {
		if (testIsNotStarted(zoneId, null, callback, null)) {
			return;
		}
		if (temp == null) {
			temp = 2000;
		}
		final int finalTemp = temp;
		final boolean finalDontInvalidate = doNotInvalidate;
		final Context finalContext = getContext();
		CloudGetImmediateTask<ZoneWrapper> task = new CloudGetImmediateTask<ZoneWrapper>(cloudClient, zoneId, callback) {
			@Override
			protected ZoneWrapper doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				Zone zone = cloudClient.requestSetZoneTargetTemp(zoneId, finalTemp, errorHolder);
				return createZoneWrapper(zone, null, finalContext);
			}

			@Override
			protected void onPostExecute(ZoneWrapper zoneObject) {
				setCachedZoneLocalData(zoneObject);
				if (!finalDontInvalidate) {//or manually invalidate data after all pending requests
					afterUpdateRequest(zoneObject != null, errorHolder);
				}
				super.onPostExecute(zoneObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Returns the updated zone; the away flag, times and temperature are sent as given, nulls
	 * included.
	 */
	@Override
	public void setZoneAway(long zoneId, boolean away, Timestamp awayFrom, Timestamp awayTill, Integer awayTemp,
													IAsyncGetCallback<ZoneWrapper> callback) {
		if (testIsNotStarted(zoneId, null, callback, null)) {
			return;
		}
		final boolean finalAway = away;
		final Timestamp finalAwayFrom = awayFrom;
		final Timestamp finalAwayTill = awayTill;
		final Integer finalAwayTemp = awayTemp;
		final Context finalContext = getContext();
		CloudGetImmediateTask<ZoneWrapper> task = new CloudGetImmediateTask<ZoneWrapper>(cloudClient, zoneId, callback) {
			@Override
			protected ZoneWrapper doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				Zone zone = cloudClient.requestSetZoneAway(zoneId, finalAway, finalAwayFrom, finalAwayTill, finalAwayTemp, errorHolder);
				return createZoneWrapper(zone, null, finalContext);
			}

			@Override
			protected void onPostExecute(ZoneWrapper zoneObject) {
				setCachedZoneLocalData(zoneObject);
				// Only a returned zone triggers the eco settings invalidation, and its own entity
				// id is used for it.
				if (zoneObject != null) {
					//this zone can go out AF/eco - need new update
					invalidateDeviceBleEcoSettingsForZone(zoneObject.getEntityId());
				}
				afterUpdateRequest(zoneObject != null, errorHolder);
				super.onPostExecute(zoneObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Fails at once with UnexpectedState when the schedule or its id is null; only the schedule id
	 * is sent to the server.
	 */
	@Override
	public void setZoneActiveSchedule(long zoneId, ScheduleWrapper schedule, boolean doNotInvalidate, IAsyncGetCallback<ZoneWrapper> callback) {
		if (testIsNotStarted(zoneId, null, callback, null)) {
			return;
		}
		Long scheduleId = schedule != null ? schedule.getEntityId() : null;
		if (scheduleId == null) {
			if (callback != null) {
				callback.gotResult(null, zoneId, new ClientErrorHolder(ClientErrorType.UnexpectedState));
			}
			return;
		}
		final long finalScheduleEntityId = scheduleId;
		final boolean finalDontInvalidate = doNotInvalidate;
		final Context finalContext = getContext();
		CloudGetImmediateTask<ZoneWrapper> task = new CloudGetImmediateTask<ZoneWrapper>(cloudClient, zoneId, callback) {
			@Override
			protected ZoneWrapper doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				Zone zone = cloudClient.requestSetZoneSchedule(zoneId, finalScheduleEntityId, errorHolder);
				return createZoneWrapper(zone, null, finalContext);
			}

			@Override
			protected void onPostExecute(ZoneWrapper zoneObject) {
				setCachedZoneLocalData(zoneObject);
				if (!finalDontInvalidate) {
					afterUpdateRequest(zoneObject != null, errorHolder);
				}
				super.onPostExecute(zoneObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Same flow as setZoneTargetTemp: returns the updated zone, keeps its cached local data and
	 * leaves invalidation to the caller when doNotInvalidate is set.
	 */
	@Override
	public void setZoneManualControl(long id, boolean isManualOn, boolean doNotInvalidate, IAsyncGetCallback<ZoneWrapper> callback) {
		if (testIsNotStarted(id, null, callback, null)) {
			return;
		}
		final boolean finalIsManualOn = isManualOn;
		final boolean finalDontInvalidate = doNotInvalidate;
		final Context finalContext = getContext();
		CloudGetImmediateTask<ZoneWrapper> task = new CloudGetImmediateTask<ZoneWrapper>(cloudClient, id, callback) {
			@Override
			protected ZoneWrapper doInBackground(SmartHeaterCloudClient cloudClient, long id, ClientErrorHolder errorHolder) {
				Zone zone = cloudClient.requestSetZoneManualControl(id, finalIsManualOn, errorHolder);
				return createZoneWrapper(zone, null, finalContext);
			}

			@Override
			protected void onPostExecute(ZoneWrapper zoneObject) {
				setCachedZoneLocalData(zoneObject);
				if (!finalDontInvalidate) {
					afterUpdateRequest(zoneObject != null, errorHolder);
				}
				super.onPostExecute(zoneObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Renames only on the server; the cached zone name changes with the next homes refresh, which
	 * the invalidation on clean success makes due.
	 */
	@Override
	public void setZoneName(long zoneId, String newName, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		final String finalName = newName;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetZoneName(zoneId, finalName, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Assigns a device to the zone; the eco settings are invalidated for that device, not for the
	 * zone, after any attempted request.
	 */
	@Override
	public void setZoneDeviceCloud(long zoneId, long deviceId, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		final long finalDeviceEntityId = deviceId;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetZoneDevice(zoneId, finalDeviceEntityId, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success != null) {
					invalidateDeviceBleEcoSettings(finalDeviceEntityId);
				}
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * A non-null new zone id counts as success when deciding whether to invalidate the data.
	 */
	@Override
	public void zoneAdd(Long groupId, String name, Integer targetTemp, long requestId, IAsyncGetCallback<Long> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		final Long finalGroupEntityId = groupId;
		final String finalName = name;
		// A null target temperature is sent as 2000. The requestId value is used as the task id
		// that the callback receives.
		if (targetTemp == null) {
			targetTemp = 2000;
		}
		final Integer finalTargetTemp = targetTemp;
		CloudGetImmediateTask<Long> task = new CloudGetImmediateTask<Long>(cloudClient, requestId, callback) {
			@Override
			protected Long doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestZoneAdd(finalName, finalTargetTemp, finalGroupEntityId, errorHolder);
			}

			@Override
			protected void onPostExecute(Long newZoneId) {
				afterUpdateRequest(newZoneId != null, errorHolder);
				super.onPostExecute(newZoneId);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * A clean removal marks the data stale so the next refresh no longer lists the zone.
	 */
	@Override
	public void zoneRemove(long zoneId, IAsyncSetCallback callback) {
		if (testIsNotStarted(zoneId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, zoneId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				return cloudClient.requestZoneRemove(zoneId, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Adds a device record in the cloud and returns its login data; neither add variant
	 * invalidates the data, so the caller decides when to refresh.
	 */
	@Override
	public void deviceCloudAdd(Long groupId, String name, String pass, RegistrationType registrationType, int registrationRetryCount,
														 long internalId, long requestId, IAsyncGetCallback<HeaterLoginData> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		final Long finalGroupEntityId = groupId;
		final String finalName = name;
		final String finalPassword = pass;
		final RegistrationType finalRegistrationType = registrationType;
		final int finalRegistrationRetryCount = registrationRetryCount;
		final long finalInternalId = internalId;
		CloudGetImmediateTask<HeaterLoginData> task = new CloudGetImmediateTask<HeaterLoginData>(cloudClient, requestId, callback) {
			@Override
			protected HeaterLoginData doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestDeviceAdd(finalInternalId, finalName, finalPassword, finalGroupEntityId,
						finalRegistrationType, finalRegistrationRetryCount, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Same as deviceCloudAdd but identifies the device by a registration token instead of an
	 * internal id.
	 */
	@Override
	public void deviceCloudAddQuick(Long groupId, String name, String pass, RegistrationType registrationType, int registrationRetryCount,
																	String token, long requestId, IAsyncGetCallback<HeaterLoginData> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		final Long finalGroupEntityId = groupId;
		final String finalName = name;
		final String finalPassword = pass;
		final RegistrationType finalRegistrationType = registrationType;
		final int finalRegistrationRetryCount = registrationRetryCount;
		final String finalRegistrationToken = token;
		CloudGetImmediateTask<HeaterLoginData> task = new CloudGetImmediateTask<HeaterLoginData>(cloudClient, requestId, callback) {
			@Override
			protected HeaterLoginData doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestDeviceAddQuick(finalRegistrationToken, finalName, finalPassword, finalGroupEntityId,
						finalRegistrationType, finalRegistrationRetryCount, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Starts registering a preregistered device with the chosen network index and password bytes;
	 * all parameters are effectively final and captured directly, and the task id is requestId,
	 * not deviceId.
	 */
	@Override
	public void devicePreregisteredStartRegister(long deviceId, int deviceTypeId, long groupId, String name, int ssidNo, List<byte[]> wifiPasses,
																							 int envNo, long requestId, IAsyncGetCallback<RegisterDevicePreregisteredResponse> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<RegisterDevicePreregisteredResponse> task = new CloudGetImmediateTask<RegisterDevicePreregisteredResponse>(cloudClient, requestId, callback) {
			@Override
			protected RegisterDevicePreregisteredResponse doInBackground(SmartHeaterCloudClient cloudClient, long id, ClientErrorHolder errorHolder) {
				return cloudClient.requestDevicePreregisteredStartRegister(deviceId, deviceTypeId, groupId, name, ssidNo, wifiPasses,
						envNo, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Fetches, for a preregistered device, the command that the client names as its list command;
	 * the callback gets requestId as id.
	 */
	@Override
	public void devicePreregisteredGetListWifiCommand(long deviceId, long requestId, IAsyncGetCallback<GetDevicePreregisteredCommandResponse> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<GetDevicePreregisteredCommandResponse> task = new CloudGetImmediateTask<GetDevicePreregisteredCommandResponse>(cloudClient, requestId, callback) {
			@Override
			protected GetDevicePreregisteredCommandResponse doInBackground(SmartHeaterCloudClient cloudClient, long id, ClientErrorHolder errorHolder) {
				return cloudClient.requestDevicePreregisteredListWifiCommand(deviceId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void devicePreregisteredGetChangeWifiCommand(long deviceId, int ssidNo, List<byte[]> wiFiPassBytes, long requestId, IAsyncGetCallback<GetDevicePreregisteredCommandResponse> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<GetDevicePreregisteredCommandResponse> task = new CloudGetImmediateTask<GetDevicePreregisteredCommandResponse>(cloudClient, requestId, callback) {
			@Override
			protected GetDevicePreregisteredCommandResponse doInBackground(SmartHeaterCloudClient cloudClient, long id, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetDevicePreregisteredChangeWifiCommand(deviceId, ssidNo, wiFiPassBytes, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);

	}

	/**
	 * Reports a device registered over BLE; a null device type is sent as type id 0, and the
	 * returned device keeps any cached local data.
	 */
	@Override
	public void deviceBleRegistered(long deviceId, long macId, DeviceType deviceType, String deviceVersion,
			IAsyncGetCallback<DeviceWrapper> callback) {
		if (testIsNotStarted(deviceId, null, callback, null)) {
			return;
		}
		final Context finalContext = getContext();
		final int finalDeviceTypeId = deviceType != null ? (int) deviceType.getId() : 0;
		final long finalDeviceId = deviceId;
		final long finalDeviceMacId = macId;
		final String finalDeviceVersion = deviceVersion;
		CloudGetImmediateTask<DeviceWrapper> task = new CloudGetImmediateTask<DeviceWrapper>(cloudClient, deviceId, callback) {
			@Override
			protected DeviceWrapper doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				HeaterInfo heater = cloudClient.requestDeviceBleRegistered(finalDeviceId, finalDeviceMacId, finalDeviceTypeId,
						finalDeviceVersion, errorHolder);
				return createDeviceWrapper(heater, finalContext);
			}

			@Override
			protected void onPostExecute(DeviceWrapper deviceObject) {
				setCachedDevicesLocalData(deviceObject);
				super.onPostExecute(deviceObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * A clean removal marks the data stale.
	 */
	@Override
	public void deviceRemove(long deviceId, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestDeviceRemove(deviceId, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setDeviceName(long deviceId, String newName, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final String finalName = newName;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetDeviceName(deviceId, finalName, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * The on or off flag is sent to the server as 1 or 0.
	 */
	@Override
	public void setPlugState(long deviceId, boolean isOn, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final boolean finalState = isOn;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetPlugState(deviceId, finalState ? 1 : 0, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setPlugManualControl(long deviceId, boolean isManualOn, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final boolean finalIsManualOn = isManualOn;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {

			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetPlugManualControl(deviceId, finalIsManualOn, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);

	}

	/**
	 * A null rated power is passed through to the client as given.
	 */
	@Override
	public void setDeviceRatedPower(long deviceId, Integer ratedPowerWatts, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final Integer finalPower = ratedPowerWatts;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetDevicePower(deviceId, finalPower, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setDeviceAltNTCParams(long deviceId, int ntcOhm, int pipeTempC, int pipeTempUsage, int dutyLimitPercent, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final int finalNtcOhm = ntcOhm;
		final int finalPipeTempC = pipeTempC;
		final int finalPipeTempUsage = pipeTempUsage;
		final int finalDutyLimitPercent = dutyLimitPercent;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetDeviceAltNTCParams(deviceId, finalNtcOhm, finalPipeTempC,
						finalPipeTempUsage, finalDutyLimitPercent, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Both sync times may be null and are sent as given; a clean success marks the data stale.
	 */
	@Override
	public void setBleDeviceSyncTimes(final long deviceId, final Long lastSettingsEditUtcTime, final Long lastScheduleEditUtcTime, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetBleDeviceSyncTimes(deviceId, lastSettingsEditUtcTime, lastScheduleEditUtcTime, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Sends state read from a BLE device; a null current temperature is passed through as null.
	 */
	@Override
	public void setBleDeviceState(long deviceId, Integer currentTemp, int targetTemp, String fwVersion, long lastSeen, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final Integer finalCurrentTemp = currentTemp;
		final int finalTargetTemp = targetTemp;
		final String finalFwVersion = fwVersion;
		final long finalLastSeen = lastSeen;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetBleDeviceState(deviceId, finalCurrentTemp, finalTargetTemp,
						finalFwVersion, finalLastSeen, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Returns the key string as the client returns it; nothing is cached here.
	 */
	@Override
	public void getBleDevicePrivateKey(long deviceId, IAsyncGetCallback<String> callback) {
		if (testIsNotStarted(deviceId, null, callback, null)) {
			return;
		}
		final Context finalContext = getContext();
		CloudGetImmediateTask<String> task = new CloudGetImmediateTask<String>(cloudClient, deviceId, callback) {
			@Override
			protected String doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetBleDevicePrivateKey(deviceId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getSecureDevicePublicKey(long deviceId, IAsyncGetCallback<String> callback) {
		if (testIsNotStarted(deviceId, null, callback, null)) {
			return;
		}
		final Context finalContext = getContext();
		CloudGetImmediateTask<String> task = new CloudGetImmediateTask<String>(cloudClient, deviceId, callback) {
			@Override
			protected String doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetSecureDevicePublicKey(deviceId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * The zone's schedules are fetched fresh on each call.
	 */
	@Override
	public void getSchedulesForZone(long zoneId, IAsyncGetCallback<List<ScheduleWrapper>> callback) {
		if (testIsNotStarted(zoneId, null, callback, null)) {
			return;
		}
		final Context finalContext = getContext();
		CloudGetImmediateTask<List<ScheduleWrapper>> task = new CloudGetImmediateTask<List<ScheduleWrapper>>(cloudClient, zoneId, callback) {
			@Override
			protected List<ScheduleWrapper> doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
				List<Schedule> schedules = cloudClient.requestGetSchedulesForZone(zoneId, errorHolder);
				return createScheduleWrappers(schedules, finalContext);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getScheduleInfo(long scheduleId, IAsyncGetCallback<ScheduleInfo> callback) {
		if (testIsNotStarted(scheduleId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<ScheduleInfo> task = new CloudGetImmediateTask<ScheduleInfo>(cloudClient, scheduleId, callback) {
			@Override
			protected ScheduleInfo doInBackground(SmartHeaterCloudClient cloudClient, long scheduleId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetScheduleInfo(scheduleId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Sends the whole schedule info and marks the data stale on a clean success.
	 */
	@Override
	public void setScheduleInfo(long scheduleId, ScheduleInfo info, Long lastSettingsEditUtcTime, IAsyncSetCallback callback) {
		if (testIsNotStarted(scheduleId, callback, null, null)) {
			return;
		}
		final ScheduleInfo finalScheduleInfo = info;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, scheduleId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long scheduleId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetScheduleInfo(scheduleId, finalScheduleInfo, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setScheduleTarget(long scheduleId, long modeId, int temp, IAsyncSetCallback callback) {
		if (testIsNotStarted(scheduleId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, scheduleId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long scheduleId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetScheduleTarget(scheduleId, modeId, temp, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * The home type sent with a new schedule is the cached group's house type, or 0 when the group
	 * is not cached or has none; the time zone offset is taken on the calling thread.
	 */
	@Override
	public void scheduleAddForZone(Long groupId, long zoneId, String name, String displayCode, Integer targetComfort, Integer targetReduced,
																 Integer targetAF, long requestId, IAsyncGetCallback<Long> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		UserGroupWrapper group = EntityWrapperUtils.getById(dataCache.userGroups, groupId);
		final long homeType = group != null && group.getEntity().getHouseTypeId() != null ? group.getEntity().getHouseTypeId() : 0;
		final String finalName = name;
		final String finalDisplayCode = displayCode;
		int timeZoneMinutesOffset = ProjectUIUtils.getTimeZoneMinuteOffset(getTimeZone());
		CloudGetImmediateTask<Long> task = new CloudGetImmediateTask<Long>(cloudClient, requestId, callback) {
			@Override
			protected Long doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestScheduleAddForZone(finalName, finalDisplayCode, timeZoneMinutesOffset,
						targetComfort, targetReduced, targetAF,
						homeType, zoneId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Copies a schedule to the given zone and returns the new copy, without invalidating the data.
	 */
	@Override
	public void scheduleAddCopy(long scheduleId, long zoneEntityId, IAsyncGetCallback<ScheduleWrapper> callback) {
		if (testIsNotStarted(scheduleId, null, callback, null)) {
			return;
		}
		final Context finalContext = getContext();
		CloudGetImmediateTask<ScheduleWrapper> task = new CloudGetImmediateTask<ScheduleWrapper>(cloudClient, scheduleId, callback) {
			@Override
			protected ScheduleWrapper doInBackground(SmartHeaterCloudClient cloudClient, long scheduleId, ClientErrorHolder errorHolder) {
				Schedule schedule = cloudClient.requestScheduleAddCopy(scheduleId, zoneEntityId, errorHolder);
				return createScheduleWrapper(schedule, finalContext);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void scheduleRemove(long scheduleId, IAsyncSetCallback callback) {
		if (testIsNotStarted(scheduleId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, scheduleId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long scheduleId, ClientErrorHolder errorHolder) {
				return cloudClient.requestScheduleRemove(scheduleId, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Unlike most writes, any non-null result, even false, invalidates the data when
				// the error holder shows no error.
				afterUpdateRequest(success != null, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setScheduleNames(long scheduleId, String name, String displayName, String description, IAsyncSetCallback callback) {
		if (testIsNotStarted(scheduleId, callback, null, null)) {
			return;
		}
		final String finalName = name;
		final String finalDisplayName = displayName;
		final String finalDescription = description;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, scheduleId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long scheduleId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetScheduleName(scheduleId, finalName, finalDisplayName, finalDescription, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Same invalidation rule as scheduleRemove: any attempted request without an error
				// type counts.
				afterUpdateRequest(success != null, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Lists the firmwares the server offers for the device.
	 */
	@Override
	public void getAvailableFirmwares(long deviceId, DeviceType type, String hardwareVersion, IAsyncGetCallback<List<Firmware>> callback) {
		if (testIsNotStarted(deviceId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<List<Firmware>> task = new CloudGetImmediateTask<List<Firmware>>(cloudClient, deviceId, callback) {
			@Override
			protected List<Firmware> doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetAvailableFirmwares(deviceId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getCompleteFirmware(long deviceId, long firmwareId, IAsyncGetCallback<Firmware> callback) {
		if (testIsNotStarted(deviceId, null, callback, null)) {
			return;
		}
		// The task id is firmwareId, so the callback receives the firmware id, while the started
		// check used deviceId.
		CloudGetImmediateTask<Firmware> task = new CloudGetImmediateTask<Firmware>(cloudClient, firmwareId, callback) {
			@Override
			protected Firmware doInBackground(SmartHeaterCloudClient cloudClient, long firmwareId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetFirmware(deviceId, firmwareId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	@Deprecated
	public void setUpdateFirmware(long deviceId, long firmwareId, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final long finalFirmwareId = firmwareId;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetUpdateToFirmware(deviceId, finalFirmwareId, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	@Deprecated
	public void setAutoFirmwareUpdateEnabled(long deviceId, boolean isEnabled, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final boolean finalIsEnabled = isEnabled;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetAutoFirmwareUpdateEnabled(deviceId, finalIsEnabled, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getFirmwareChangelog(long firmwareId, IAsyncGetCallback<FirmwareChangeLogResponse> callback) {
		if (testIsNotStarted(firmwareId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<FirmwareChangeLogResponse> task = new CloudGetImmediateTask<FirmwareChangeLogResponse>(cloudClient, firmwareId, callback) {
			@Override
			protected FirmwareChangeLogResponse doInBackground(SmartHeaterCloudClient cloudClient, long firmwareId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetFirmwareChangeLog(firmwareId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * A clean success marks the data stale.
	 */
	@Override
	public void setFirmwareUpdateSkip(long deviceId, boolean skipFirmware, IAsyncSetCallback callback) {
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final boolean finalSkipFirmware = skipFirmware;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetFirmwareUpdateSkip(deviceId, finalSkipFirmware, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getZoneEnergyInfo(long zoneId, int granularity, int periodOffset, final IAsyncGetCallback<EnergyInfo> callback) {
		if (testIsNotStarted(zoneId, null, callback, null)) {
			return;
		}
		// A complete cached period is delivered by posting to the UI handler, so the callback runs
		// later even on a hit, with an empty error holder instead of null. Otherwise the period is
		// fetched and merged into the zone's day cache.
		EnergyInfo energyInfo = getZoneEnergyInfoFromCache(zoneId, granularity, periodOffset);
		if (energyInfo != null) {
			final EnergyInfo finalEnergyInfo = energyInfo;
			getUiHandler().post(() -> callback.gotResult(finalEnergyInfo, zoneId, new ClientErrorHolder()));
		} else {
			CloudGetImmediateTask<EnergyInfo> task = new CloudGetImmediateTask<EnergyInfo>(cloudClient, zoneId, callback) {
				@Override
				protected EnergyInfo doInBackground(SmartHeaterCloudClient cloudClient, long zoneId, ClientErrorHolder errorHolder) {
					return cloudClient.requestGetZoneEnergyInfo(zoneId, granularity, periodOffset, errorHolder);
				}

				@Override
				protected void onPostExecute(EnergyInfo energyInfo) {
					if (energyInfo != null) {
						// Merging needs the zone in the cache; for a zone that is not cached,
						// nothing is stored.
						setZoneEnergyInfoToCache(zoneId, granularity, periodOffset, energyInfo);
					}
					super.onPostExecute(energyInfo);
				}
			};
			AndroidUtils.executeAsyncTask(task);
		}
	}

	@Override
	public void getGroupEnergyInfo(long groupId, int granularity, int periodOffset, final IAsyncGetCallback<EnergyInfo> callback) {
		if (testIsNotStarted(groupId, null, callback, null)) {
			return;
		}
		// Same cache flow as getZoneEnergyInfo, using the user group's day cache.
		EnergyInfo energyInfo = getGroupEnergyInfoFromCache(groupId, granularity, periodOffset);
		if (energyInfo != null) {
			final EnergyInfo finalEnergyInfo = energyInfo;
			getUiHandler().post(() -> callback.gotResult(finalEnergyInfo, groupId, new ClientErrorHolder()));
		} else {
			CloudGetImmediateTask<EnergyInfo> task = new CloudGetImmediateTask<EnergyInfo>(cloudClient, groupId, callback) {
				@Override
				protected EnergyInfo doInBackground(SmartHeaterCloudClient cloudClient, long groupId, ClientErrorHolder errorHolder) {
					return cloudClient.requestGetGroupEnergyInfo(groupId, granularity, periodOffset, errorHolder);
				}

				@Override
				protected void onPostExecute(EnergyInfo energyInfo) {
					if (energyInfo != null) {
						setGroupEnergyInfoToCache(groupId, granularity, periodOffset, energyInfo);
					}
					super.onPostExecute(energyInfo);
				}
			};
			AndroidUtils.executeAsyncTask(task);
		}
	}

	/**
	 * Latitude, longitude and country may be null and are sent as given; no cache is involved.
	 */
	@Override
	public void getRegions(final long requestId, Double lat, Double lon, String country, long groupId, final IAsyncGetCallback<List<Region>> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		final Double finalLat = lat;
		final Double finalLon = lon;
		final String finalCountry = country;
		final long finalGroupId = groupId;
		CloudGetImmediateTask<List<Region>> task = new CloudGetImmediateTask<List<Region>>(cloudClient, requestId, callback) {
			@Override
			protected List<Region> doInBackground(SmartHeaterCloudClient cloudClient, long id, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetGroupRegionsInfo(finalLat, finalLon, finalCountry, finalGroupId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * The updated group comes back without energy points but takes over the cached group's local
	 * data.
	 */
	@Override
	public void setHomeRegion(long requestId, Long groupId, Long regionId, IAsyncGetCallback<UserGroupWrapper> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		final Long finalGroupId = groupId;
		final Long finalRegionId = regionId;
		final Context finalContext = getContext();
		CloudGetImmediateTask<UserGroupWrapper> task = new CloudGetImmediateTask<UserGroupWrapper>(cloudClient, requestId, callback) {
			@Override
			protected UserGroupWrapper doInBackground(SmartHeaterCloudClient cloudClient, long id, ClientErrorHolder errorHolder) {
				UserGroup updatedGroup = cloudClient.requestSetHomeRegion(finalGroupId, finalRegionId, errorHolder);
				return createUserGroupWrapper(updatedGroup, null, finalContext);
			}

			@Override
			protected void onPostExecute(UserGroupWrapper groupObject) {
				setCachedGroupLocalData(groupObject);
				super.onPostExecute(groupObject);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getUserInfo(long requestId, IAsyncGetCallback<UserLoginData> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<UserLoginData> task = new CloudGetImmediateTask<UserLoginData>(cloudClient, requestId, callback) {
			@Override
			protected UserLoginData doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetUserInfo(errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setUserGeneralFields(long requestId, String firstName, String lastName, String phoneNo, CloudUserLoginData loginData, IAsyncGetCallback<UserLoginData> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		// A null loginData fails at once with INVALID_STATE_ERROR, and no request is sent.
		if (loginData != null) {
			// The terms accept time becomes a Timestamp when present; the third field of the sent
			// user data is always null.
			Long termsAcceptTimestamp = loginData.getTermsAcceptTime();
			Timestamp termsAcceptTimestampReal = termsAcceptTimestamp != null ? new Timestamp(termsAcceptTimestamp) : null;
			// The last argument is the negation of isOfferAddDevice.
			final UserLoginData finalSendUserData = new UserLoginData(loginData.getLoginUserId(), loginData.getLoginUserName(), null, termsAcceptTimestampReal, firstName, lastName,
					phoneNo, loginData.isGoogleHomeLinked(), !loginData.isOfferAddDevice());

			CloudGetImmediateTask<UserLoginData> task = new CloudGetImmediateTask<UserLoginData>(cloudClient, requestId, callback) {
				@Override
				protected UserLoginData doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
					return cloudClient.requestSetUserGeneralFields(finalSendUserData, errorHolder);
				}
			};
			AndroidUtils.executeAsyncTask(task);
		} else {
			if (callback != null) {
				callback.gotResult(null, requestId, new ClientErrorHolder(INVALID_STATE_ERROR));
			}
		}
	}

	/**
	 * Terms acceptance, account closing, unlinking and invitation changes other than acceptance
	 * send their request without invalidating the data.
	 */
	@Override
	public void setAcceptTermsTime(long requestId, Long termsAcceptTime, IAsyncSetCallback callback) {
		if (testIsNotStarted(requestId, callback, null, null)) {
			return;
		}
		final Long finalTermsAcceptTime = termsAcceptTime;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestAcceptTerms(finalTermsAcceptTime, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setCloseAccount(long requestId, IAsyncSetCallback callback) {
		if (testIsNotStarted(requestId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestCloseAccount(errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Overload that passes explicit login info to the close request.
	 */
	@Override
	public void setCloseAccount(final LoginInfo loginInfo, long requestId, IAsyncSetCallback callback) {
		if (testIsNotStarted(requestId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestCloseAccount(loginInfo, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void unlinkGoogleHome(long requestId, IAsyncSetCallback callback) {
		if (testIsNotStarted(requestId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestUnlinkGoogleHome(errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * The integration type is boxed to Long before it is captured.
	 */
	@Override
	public void unlinkIntegration(long requestId, long integrationType, IAsyncSetCallback callback) {
		if (testIsNotStarted(requestId, callback, null, null)) {
			return;
		}
		final Long finalIntegrationType = integrationType;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestIntegrationUnlink(finalIntegrationType, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Unlike testIsNotStarted callers, a stopped manager returns here without calling the
	 * callback, so the callback may never run.
	 */
	@Override
	public void setRegisterForPushNotifications(long requestId, String registerToken, IAsyncSetCallback callback) {
		if (!isStarted()) {
			return;
		}
		final String finalToken = registerToken;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestRegisterForPushNotifications(finalToken, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setUnregisterForPushNotifications(long requestId, String unregisterToken, IAsyncSetCallback callback) {
		if (!isStarted()) {
			return;
		}
		final String finalToken = unregisterToken;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestUnregisterForPushNotifications(finalToken, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getUserAppData(long requestId, IAsyncGetCallback<UserAppData> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<UserAppData> task = new CloudGetImmediateTask<UserAppData>(cloudClient, requestId, callback) {
			@Override
			protected UserAppData doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetAppData(errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Sends the rating offer time and flag and returns the app data from the server.
	 */
	@Override
	public void setUserAppRating(long requestId, long appRatingOfferTime, boolean makeRating, IAsyncGetCallback<UserAppData> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<UserAppData> task = new CloudGetImmediateTask<UserAppData>(cloudClient, requestId, callback) {
			@Override
			protected UserAppData doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetAppRating(appRatingOfferTime, makeRating, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getOwnedGroupUsers(long requestId, IAsyncGetCallback<List<UserInGroup>> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<List<UserInGroup>> task = new CloudGetImmediateTask<List<UserInGroup>>(cloudClient, requestId, callback) {
			@Override
			protected List<UserInGroup> doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetOwnedGroupUsers(errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * The data is invalidated only when the removed user id equals the current login id.
	 */
	@Override
	public void removeUserFromGroup(long requestId, long groupId, long userId, IAsyncSetCallback callback) {
		if (testIsNotStarted(requestId, callback, null, null)) {
			return;
		}
		final long finalGroupEntityId = groupId;
		final long finalGuestId = userId;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestRemoveUserFromGroup(finalGroupEntityId, finalGuestId, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				//if remove self
				if (success != null && success && CloudDataManager.this.cloudClient.getLoginId() != null //test for nulls
						&& CloudDataManager.this.cloudClient.getLoginId() == finalGuestId) {
					afterUpdateRequest(true, errorHolder);
				}
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setGroupData(long groupId, String displayName, long homeType, Integer houseSize, IAsyncSetCallback callback) {
		if (testIsNotStarted(groupId, callback, null, null)) {
			return;
		}
		final String finalName = displayName;
		final long finalHomeType = homeType;
		final Integer finalHouseSize = houseSize;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, groupId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long groupId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetGroupData(groupId, finalName, finalHomeType, finalHouseSize, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * homeType must not be null, since its id is read before the task is built.
	 */
	@Override
	public void groupAdd(String groupName, HomeType homeType, long requestId, IAsyncGetCallback<Long> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		final String finalName = groupName;
		final Long finalHomeTypeId = homeType.getId();
		CloudGetImmediateTask<Long> task = new CloudGetImmediateTask<Long>(cloudClient, requestId, callback) {
			@Override
			protected Long doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGroupAdd(finalName, finalHomeTypeId, errorHolder);
			}

			@Override
			protected void onPostExecute(Long newGroupId) {
				afterUpdateRequest(newGroupId != null, errorHolder);
				super.onPostExecute(newGroupId);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void groupRemove(long groupId, IAsyncSetCallback callback) {
		if (testIsNotStarted(groupId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, groupId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long groupId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGroupRemove(groupId, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getInvitations(long requestId, IAsyncGetCallback<List<Invitation>> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<List<Invitation>> task = new CloudGetImmediateTask<List<Invitation>>(cloudClient, requestId, callback) {
			@Override
			protected List<Invitation> doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetInvitations(errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getInvitedTo(long requestId, IAsyncGetCallback<List<Invitation>> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<List<Invitation>> task = new CloudGetImmediateTask<List<Invitation>>(cloudClient, requestId, callback) {
			@Override
			protected List<Invitation> doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetInvitedTo(errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void invitationAdd(long requestId, String email, String displayName, Long groupId, boolean isOwnerElseUser, IAsyncSetCallback callback) {
		if (testIsNotStarted(requestId, callback, null, null)) {
			return;
		}
		final String finalEmail = email;
		final String finalName = displayName;
		final Long finalGroupEntityId = groupId;
		final boolean finalMakeOwner = isOwnerElseUser;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestInvitationAdd(finalEmail, finalName, finalGroupEntityId, finalMakeOwner, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void invitationRemove(long invitationId, IAsyncSetCallback callback) {
		if (testIsNotStarted(invitationId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, invitationId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long invitationId, ClientErrorHolder errorHolder) {
				return cloudClient.requestInvitationRemove(invitationId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Acceptance is the only invitation change that marks the data stale on a clean success.
	 */
	@Override
	public void setInvitationAccepted(long invitationId, IAsyncSetCallback callback) {
		if (testIsNotStarted(invitationId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, invitationId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long invitationId, ClientErrorHolder errorHolder) {
				return cloudClient.requestAcceptInvitation(invitationId, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setInvitationRejected(long invitationId, IAsyncSetCallback callback) {
		if (testIsNotStarted(invitationId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, invitationId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long invitationId, ClientErrorHolder errorHolder) {
				return cloudClient.requestRejectInvitation(invitationId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getRemoteUserServiceClientLinks(long requestId, IAsyncGetCallback<List<RemoteUserServiceClientLink>> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<List<RemoteUserServiceClientLink>> task = new CloudGetImmediateTask<List<RemoteUserServiceClientLink>>(cloudClient, requestId, callback) {
			@Override
			protected List<RemoteUserServiceClientLink> doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetRemoteUserServiceClientLinks(errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void getUserServiceClientLinks(final int linkType, long requestId, IAsyncGetCallback<List<RemoteUserServiceClientLink>> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		CloudGetImmediateTask<List<RemoteUserServiceClientLink>> task = new CloudGetImmediateTask<List<RemoteUserServiceClientLink>>(cloudClient, requestId, callback) {
			@Override
			protected List<RemoteUserServiceClientLink> doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestGetUserServiceClientLinks(linkType, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void remoteUserServiceClientLinkAdd(long requestId, String linkName, IAsyncGetCallback<RemoteUserServiceClientLink> callback) {
		if (testIsNotStarted(requestId, null, callback, null)) {
			return;
		}
		final String finalName = linkName;
		CloudGetImmediateTask<RemoteUserServiceClientLink> task = new CloudGetImmediateTask<RemoteUserServiceClientLink>(cloudClient, requestId, callback) {
			@Override
			protected RemoteUserServiceClientLink doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestRemoteUserServiceClientLinkAdd(finalName, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void remoteUserServiceClientLinkRemove(long linkId, IAsyncSetCallback callback) {
		if (testIsNotStarted(linkId, callback, null, null)) {
			return;
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, linkId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long linkId, ClientErrorHolder errorHolder) {
				return cloudClient.requestRemoteUserServiceClientLinkRemove(linkId, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void setRemoteUserServiceClientLinkName(long linkId, String customName, IAsyncSetCallback callback) {
		if (testIsNotStarted(linkId, callback, null, null)) {
			return;
		}
		final String finalName = customName;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, linkId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long linkId, ClientErrorHolder errorHolder) {
				return cloudClient.requestRemoteUserServiceClientLinkSetName(linkId, finalName, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	@Override
	public void addAppReport(long requestId, String report, IAsyncSetCallback callback) {
		if (testIsNotStarted(requestId, callback, null, null)) {
			return;
		}
		final String finalMessage = report;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, requestId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long requestId, ClientErrorHolder errorHolder) {
				return cloudClient.requestAddAppReport(finalMessage, errorHolder);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * The telemetry agent's callback calls this only when a login id exists; that id is also the
	 * task id. A clean success marks the data stale like other writes.
	 */
	@Override
	public void requestSendTelemetry(List<TelemetryAuditEvent> telemetryLog, IAsyncSetCallback callback) {
		if (testIsNotStarted(cloudClient.getLoginId(), callback, null, null)) {
			return;
		}
		final List<TelemetryAuditEvent> finalTelemetryLog = telemetryLog;
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, cloudClient.getLoginId(), callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long loginId, ClientErrorHolder errorHolder) {
				return cloudClient.requestPostTelemetry(finalTelemetryLog, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				afterUpdateRequest(success != null && success, errorHolder);
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Works only on Wi-Fi and not during a shared direct firmware update. Each device is filtered
	 * by exclusive zone and type, then either gets a direct target set or, when that was not
	 * started, a quick-update request.
	 */
	@Override
	public boolean requestDirectWifiQuickUpdates(final List<DeviceWrapper> deviceObjects, Integer targetTemp, Long targetZoneId, DeviceType deviceTypeFilter, Long exclusiveZoneId) {
		final Context context = getContext();
		if (NetworkUtils.getNetworkMode(context) != NetworkUtils.NetworkMode.WIFI) {
			return false;
		}
		if (isSharedDirectHttpFirmwareUpdateInProgress()) {
			return false;
		}
		String currentBSSId = NetworkUtils.getWifiBSSId(context);
		final int listSize = deviceObjects != null ? deviceObjects.size() : 0;
		boolean quickUpdatesRequested = false;
		for (int i = 0; i < listSize; i++) {
			DeviceWrapper deviceWrapper = deviceObjects.get(i);
			// With an exclusive zone, only devices whose zone equals it are kept.
			if (exclusiveZoneId != null) {
				if ((exclusiveZoneId != null ? !exclusiveZoneId.equals(deviceWrapper.getEntity().getZone()) : deviceWrapper.getEntity().getZone() != null)) {
					continue;
				}
			}
			//else allow devices of exactly this zone
			DeviceType deviceType = DeviceType.getType(deviceWrapper.getEntity().getType());
			// Example: filter PLUG keeps plugs and drops the rest; any other filter type keeps
			// every non-plug; a null filter keeps all devices.
			boolean isPlug = deviceType != null && deviceType.isPlug();
			if (deviceTypeFilter != null && (deviceTypeFilter == DeviceType.PLUG ? !isPlug : isPlug)) {//plug filter keeps plugs, any other filter keeps non-plugs
				continue;
			}
			String deviceIpStr = EntityWrapperUtils.getIpString(deviceWrapper);
			String deviceFirmware = deviceWrapper.getEntity().getFirmware();
			boolean directHttpUpdateSetTarget = false;
			// A direct target is tried only with a temperature and when no target zone is given or
			// the device is in it.
			if (targetTemp != null) {
				if (targetZoneId == null || targetZoneId.equals(deviceWrapper.getEntity().getZone())) {
					String hotspotPassString = EntityWrapperUtils.getCachedPassword(deviceWrapper);
					PublicKey pubKey = deviceWrapper.getLocalData().getSecurePublicKey();
					directHttpUpdateSetTarget = requestDirectWifiSetTarget(
							deviceWrapper.getEntityId(), deviceIpStr, currentBSSId,
							hotspotPassString, pubKey, deviceFirmware, deviceType, targetTemp,
							(targetTempSet, deviceId, errorHolder) -> {
								if (errorHolder != null && errorHolder.getErrorTypeId() != 0L) {
									ProjectUIUtils.logCommonError("requestDirectWifiQuickUpdates", errorHolder);
								}
							});//callback only logs errors
				}
			}
			// The return value reflects only quick-update requests; a device whose direct target
			// was started does not set it.
			if (!directHttpUpdateSetTarget) {
				PublicKey pubKey = deviceWrapper.getLocalData().getSecurePublicKey();
				quickUpdatesRequested |= requestDirectWifiQuickUpdates(deviceWrapper.getEntityId(), deviceIpStr, pubKey, deviceFirmware, deviceType);
			}
		}
		return quickUpdatesRequested;
	}

	/**
	 * The password is cached on the local wrapper before the request, so direct Wi-Fi calls can
	 * read it at once; the callback only logs errors.
	 */
	@Override
	public void setUsedPassword(Long deviceId, String password) {
		IAsyncSetCallback callback = (boolean isSent, long entId, ClientErrorHolder errorHolder) -> {
			if (errorHolder != null && errorHolder.getErrorTypeId() != 0L) {
				ProjectUIUtils.logCommonError("set device password", errorHolder);
			}
		};
		if (testIsNotStarted(deviceId, callback, null, null)) {
			return;
		}
		final String finalPassword = password;
		DeviceWrapper device = EntityWrapperUtils.getById(dataCache.devices, deviceId);
		if (device != null) {
			EntityWrapperUtils.setCachedPassword(device, password);
		}
		CloudUpdateTask task = new CloudUpdateTask(cloudClient, deviceId, callback) {
			@Override
			protected boolean doInBackground(SmartHeaterCloudClient cloudClient, long deviceId, ClientErrorHolder errorHolder) {
				return cloudClient.requestSetDevicePassword(deviceId, finalPassword, errorHolder);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
			}
		};
		AndroidUtils.executeAsyncTask(task);
	}

	/**
	 * Same rule as isConnectedToViableSource, checked at request time on background threads, and
	 * also false once the manager is stopped.
	 */
	protected boolean isCloudRequestAllowed() {
		if (isStarted()) {
			Context context = getContext();
			NetworkUtils.NetworkMode networkMode = NetworkUtils.getNetworkMode(context);
			if (networkMode != NetworkUtils.NetworkMode.NOT_CONNECTED) {
				if (networkMode == NetworkUtils.NetworkMode.MOBILE) {
					return true;
				}
				if (NetworkUtils.getIPV4(context) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses a plain thread rather than the task classes, because those wait in waitForVersion for
	 * the very flag this fetch sets; tasks queued meanwhile block until the result is handled.
	 */
	private void getServiceVersionInfoImmediate(long entityId, IAsyncGetCallback<ServiceVersionInfo> callback) {
		if (testIsNotStarted(entityId, null, callback, null)) {
			return;
		}
		synchronized (this.versionWaitLock) {
			isGettingVersion = true;//even if not connected to network
		}
		Thread thread = new Thread(() -> {
			ClientErrorHolder errorHolder = new ClientErrorHolder();
			// Without a client or an allowed network the result is null, which
			// afterForServiceVersionInfo turns into an info with null fields.
			ServiceVersionInfo versionInfo = cloudClient != null && isCloudRequestAllowed() ? cloudClient.requestServiceVersionInfo(errorHolder) : null;
			getUiHandler().post(() -> {
				// When stopped meanwhile the callback is skipped, so the flag has to be cleared
				// and the waiters woken here instead.
				if (CloudDataManager.this.isStarted()) {//skip if shut down meanwhile
					callback.gotResult(versionInfo, entityId, errorHolder);
				} else {
					synchronized (versionWaitLock) {
						isGettingVersion = false;
						versionWaitLock.notifyAll();
					}
				}
			});
		});
		thread.setName("getServiceVersionInfo");
		thread.start();
	}

	private void trySubscribeForNotifications() {
		//register the push token once per token when logged in
		final Long loginId = cloudClient != null ? cloudClient.getLoginId() : null;
		if (loginId != null
				&& pushMessageTokenData != null && pushMessageTokenData.getToken() != null
				&& !pushMessageTokenData.isSentToServer()) {
			// The token object is captured so the reply marks exactly the data that was sent; -1
			// serves as the request id.
			final PushMessageTokenData dataToSend = pushMessageTokenData;
			setRegisterForPushNotifications(-1L, dataToSend.getToken(), (boolean isSent, long entId, ClientErrorHolder errorHolder) -> {
				if (errorHolder != null && errorHolder.getErrorTypeId() != 0L) {
					ProjectUIUtils.logCommonError("RegisterForPushNotifications", errorHolder);
					isSent = false;
				}
				//cache if sent
				if (isSent && pushMessageTokenData != null && dataToSend.getToken().equals(pushMessageTokenData.getToken())) {
					// It is marked only while the current token still equals the sent one, so a
					// token replaced during the request stays unsent for a later attempt.
					dataToSend.setSentToServer(true);
					dataToSend.saveAsCurrentPreferences(getContext());
				}
			});
		}
	}

	//BELOW INNER CLASSES
	private abstract class CloudUpdateTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Base for write requests: the abstract doInBackground runs on a worker thread after the
		 * version wait and network check, and onPostExecute reports a boolean on the UI thread.
		 */
		private SmartHeaterCloudClient cloudClient;
		protected long id;
		/**
		 * Filled by the request on the worker thread; subclasses read it in onPostExecute to
		 * decide on invalidation.
		 */
		protected ClientErrorHolder errorHolder;
		private IAsyncSetCallback callback;

		public CloudUpdateTask(SmartHeaterCloudClient cloudClient, long id, IAsyncSetCallback callback) {
			this.cloudClient = cloudClient;
			this.id = id;
			this.errorHolder = new ClientErrorHolder();
			this.callback = callback;
		}

		/**
		 * Returns null, not false, when the request was not attempted; subclasses use success !=
		 * null to tell an attempted request from a skipped one.
		 */
		@Override
		protected Boolean doInBackground(Void... nothing) {
			//waits for the service version before any request
			return cloudClient != null && waitForVersion()
					&& isCloudRequestAllowed() ? doInBackground(cloudClient, id, errorHolder) : null;
		}

		/**
		 * Unlike the get task, the callback runs even when the manager is stopped, and a null
		 * result is reported as false.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			//an unknown user replaces the callback with a logout
			if (errorHolder != null && errorHolder.getErrorTypeId() == ClientErrorType.NoUser.getId()) {
				callback = (isAdded, entId, errorHolder) -> {
					logoutOnAuthErrorRunnable.run();
				};
			}
			callback.gotResult(success != null ? success : false, id, errorHolder);
		}

		protected abstract boolean doInBackground(SmartHeaterCloudClient cloudClient, long id, ClientErrorHolder errorHolder);
	}

	private abstract class CloudGetImmediateTask<T> extends AsyncTask<Void, Void, T> {
		/**
		 * Base for reads and for writes that return a value: same version wait and network check,
		 * with the typed result, or null when skipped or failed, passed to the callback.
		 */
		private SmartHeaterCloudClient cloudClient;
		protected long id;
		protected ClientErrorHolder errorHolder;
		protected IAsyncGetCallback<T> callback;

		public CloudGetImmediateTask(SmartHeaterCloudClient cloudClient, long id, IAsyncGetCallback<T> callback) {
			this.cloudClient = cloudClient;
			this.id = id;
			this.errorHolder = new ClientErrorHolder();
			this.callback = callback;
		}

		@Override
		protected T doInBackground(Void... nothing) {
			//waits for the service version before any request
			return cloudClient != null && waitForVersion()
					&& isCloudRequestAllowed() ? doInBackground(cloudClient, id, errorHolder) : null;
		}

		@Override
		protected void onPostExecute(T result) {
			super.onPostExecute(result);

			// Results arriving after shutDown are dropped without calling the callback.
			if (isStarted()) {
				//an unknown user replaces the callback with a logout
				if (errorHolder != null && errorHolder.getErrorTypeId() == ClientErrorType.NoUser.getId()) {
					callback = (result1, entityId, errorHolder1) -> logoutOnAuthErrorRunnable.run();
				}
				callback.gotResult(result, id, errorHolder);
			}
		}

		protected abstract T doInBackground(SmartHeaterCloudClient cloudClient, long id, ClientErrorHolder errorHolder);
	}

	private class GetHomesInfoTask extends AsyncTask<Void, Void, HomesInfo> {
		/**
		 * Set by taskPrecondition on the worker thread and read in onPostExecute, telling
		 * afterGotHomesInfo whether a request was made at all.
		 */
		protected boolean wasAllowed;
		protected SmartHeaterCloudClient cloudClient;
		/**
		 * Set at construction and reset just before the request is sent, so it marks the request
		 * moment rather than the queueing moment.
		 */
		protected long requestTime;
		protected ClientErrorHolder errorHolder;
		private int timeZoneMinutesOffset;
		private String timeZoneName;
		private String localeName;
		private Context context;

		public GetHomesInfoTask(SmartHeaterCloudClient cloudClient, int timeZoneMinutesOffset, String timeZoneName, String localeName, Context context) {
			this.cloudClient = cloudClient;
			this.errorHolder = new ClientErrorHolder();
			this.timeZoneMinutesOffset = timeZoneMinutesOffset;
			this.timeZoneName = timeZoneName;
			this.localeName = localeName;
			this.requestTime = System.currentTimeMillis();
			this.context = context;
		}

		@Override
		protected HomesInfo doInBackground(Void... nothing) {
			if (taskPrecondition()) {
				return cloudClient.requestGetHomesInfo(timeZoneMinutesOffset, timeZoneName, localeName, errorHolder);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HomesInfo entities) {
			// Zones and groups are built without energy points, but the local data transfer that
			// follows brings back the cached energies of zones and groups already known.
			if (entities != null) {
				List<ZoneWrapper> zones = createZoneWrappers(entities.getZones(), null, context);//ignoring cached energy data
				List<DeviceWrapper> devices = createDeviceWrappers(entities.getDevices(), context);
				List<UserGroupWrapper> userGroups = createUserGroupWrappers(entities.getUserGroups(), null, context);
				List<Long> enabledIntegrations = entities.getEnabledIntegrations();
				setCachedZonesLocalData(zones);
				setCachedDevicesLocalData(devices);
				setCachedGroupsLocalData(userGroups);
				afterGotHomesInfo(zones, devices, userGroups, enabledIntegrations, requestTime, errorHolder, wasAllowed);
			} else {
				// An unknown user logs out instead of recording the failure; any other failure is
				// reported with null lists and the error holder.
				if (errorHolder != null && errorHolder.getErrorTypeId() == ClientErrorType.NoUser.getId()) {
					logoutOnAuthErrorRunnable.run();
				} else {
					afterGotHomesInfo(null, null, null, null, requestTime, errorHolder, wasAllowed);
				}
			}
			super.onPostExecute(entities);
		}

		/**
		 * @return true if the request is allowed after waiting for the service version
		 */
		protected boolean taskPrecondition() {
			// Runs on the worker thread, so waitForVersion can block without stalling the UI.
			boolean allowed = cloudClient != null && waitForVersion()
					&& isCloudRequestAllowed();
			wasAllowed = allowed;
			requestTime = System.currentTimeMillis();
			return allowed;
		}
	}

	//PRIVATE STATIC METHODS
	private static DeviceWrapper createDeviceWrapper(HeaterInfo heaterData, Context context) {
		// Returns null for a null heater; otherwise the local data is seeded with the heater's
		// local password, or a built-in default when the heater has none.
		if (heaterData == null) {
			return null;
		}
		DeviceWrapper wrapper = new DeviceWrapper(heaterData);
		wrapper.setId(heaterData.getId());
		DeviceLocalData localData = new DeviceLocalData();
		String startupPass = heaterData.getLocalPassword();
		if (startupPass == null) {
			startupPass = "<DEFAULT_HOTSPOT_PASSWORD>";
		}
		localData.setHotspotPassword(startupPass);
		wrapper.setLocalData(localData);
		return wrapper;
	}

	/**
	 * Energy points are attached as given; null becomes a new empty ArrayList, so
	 * putEnergyInfoToCache can later append to it.
	 */
	private static ZoneWrapper createZoneWrapper(Zone zoneData, List<EnergyPoint> energyPoints, Context context) {
		if (zoneData == null) {
			return null;
		}
		ZoneWrapper wrapper = new ZoneWrapper(zoneData);
		wrapper.setId(zoneData.getId());
		ZoneLocalData localData = new ZoneLocalData();
		if (energyPoints == null) {
			energyPoints = new ArrayList<>();
		}
		localData.setCachedDayEnergies(energyPoints);
		wrapper.setLocalData(localData);
		return wrapper;
	}

	private static ScheduleWrapper createScheduleWrapper(Schedule scheduleData, Context context) {
		if (scheduleData == null) {
			return null;
		}
		ScheduleWrapper wrapper = new ScheduleWrapper(scheduleData);
		wrapper.setId(scheduleData.getId());
		return wrapper;
	}

	/**
	 * translate strings
	 */
	private static HeatingModeWrapper createHeatingModeWrapper(HeatingMode heatingMode, Context context) {
		// With a context, modes whose id is below 100 and that have a name get translated
		// descriptions, and the passed HeatingMode's own name is overwritten when a translation
		// exists.
		if (heatingMode == null) {
			return null;
		}
		String description = null;
		String descriptionTitle = null;
		boolean isDefaultMode = context != null
				&& heatingMode.getId() != null && heatingMode.getId() < 100L
				&& heatingMode.getName() != null;
		if (isDefaultMode) {
			long id = heatingMode.getId();
			String newName = AdaxTranslationUtils.translateHeatingModeRename(id, context);
			description = AdaxTranslationUtils.translateHeatingModeDescription(id, context);
			descriptionTitle = AdaxTranslationUtils.translateHeatingModeDescriptionTitle(id, context);
			if (newName != null) {
				heatingMode.setName(newName);
			}
		}
		HeatingModeWrapper wrapper = new HeatingModeWrapper(heatingMode);
		wrapper.setId(heatingMode.getId());
		wrapper.setDescription(description);
		wrapper.setDescriptionTitle(descriptionTitle);
		return wrapper;
	}

	private static UserGroupWrapper createUserGroupWrapper(UserGroup groupData, List<EnergyPoint> energyPoints, Context context) {
		// Returns null for a null group; energy points are handled as in createZoneWrapper.
		if (groupData == null) {
			return null;
		}
		UserGroupWrapper wrapper = new UserGroupWrapper(groupData);
		// The wrapper id comes from getGroupId, and so do the keys under which group energy points
		// are stored and matched.
		wrapper.setId(groupData.getGroupId());
		GroupLocalData localData = new GroupLocalData();
		if (energyPoints == null) {
			energyPoints = new ArrayList<>();
		}
		localData.setCachedDayEnergies(energyPoints);
		wrapper.setLocalData(localData);
		return wrapper;
	}

	/**
	 * Returns null for a null list so callers can tell a missing list from an empty one; each
	 * element goes through createDeviceWrapper.
	 */
	private static List<DeviceWrapper> createDeviceWrappers(List<HeaterInfo> heaters, Context context) {
		List<DeviceWrapper> wrappers = heaters != null ? new ArrayList<>(heaters.size()) : null;
		if (heaters != null) {
			final int listSize = heaters.size();
			for (int i = 0; i < listSize; i++) {
				HeaterInfo heaterData = heaters.get(i);
				DeviceWrapper deviceWrapper = createDeviceWrapper(heaterData, context);
				wrappers.add(deviceWrapper);
			}
		}
		return wrappers;
	}

	/**
	 * Looks up each zone's points by zone id in the grouped list; zones without an entry get an
	 * empty list from createZoneWrapper.
	 */
	private static List<ZoneWrapper> createZoneWrappers(List<Zone> zones, List<GroupedEnergyPoints> groupedEnergyPoints, Context context) {
		List<ZoneWrapper> wrappers = zones != null ? new ArrayList<>(zones.size()) : null;
		if (zones != null) {
			final int listSize = zones.size();
			for (int i = 0; i < listSize; i++) {
				Zone zoneData = zones.get(i);
				List<EnergyPoint> energyPoints = getSpecificEnergyPoints(zoneData.getId(), groupedEnergyPoints);
				ZoneWrapper zone = createZoneWrapper(zoneData, energyPoints, context);
				wrappers.add(zone);
			}
		}
		return wrappers;
	}

	private static List<ScheduleWrapper> createScheduleWrappers(List<Schedule> schedules, Context context) {
		List<ScheduleWrapper> wrappers = schedules != null ? new ArrayList<>(schedules.size()) : null;
		if (schedules != null) {
			final int listSize = schedules.size();
			for (int i = 0; i < listSize; i++) {
				Schedule scheduleData = schedules.get(i);
				ScheduleWrapper scheduleWrapper = createScheduleWrapper(scheduleData, context);
				wrappers.add(scheduleWrapper);
			}
		}
		return wrappers;
	}

	private static List<HeatingModeWrapper> createHeatingModeWrappers(List<HeatingMode> heatingModes, Context context) {
		List<HeatingModeWrapper> wrappers = heatingModes != null ? new ArrayList<>(heatingModes.size()) : null;
		if (heatingModes != null) {
			final int listSize = heatingModes.size();
			for (int i = 0; i < listSize; i++) {
				HeatingMode heatingModeData = heatingModes.get(i);
				HeatingModeWrapper modeWrapper = createHeatingModeWrapper(heatingModeData, context);
				wrappers.add(modeWrapper);
			}
		}
		return wrappers;
	}

	/**
	 * Groups are matched by group id, the same value used as the wrapper id.
	 */
	private static List<UserGroupWrapper> createUserGroupWrappers(List<UserGroup> groups, List<GroupedEnergyPoints> groupedEnergyPoints, Context context) {
		List<UserGroupWrapper> wrappers = groups != null ? new ArrayList<>(groups.size()) : null;
		if (groups != null) {
			final int listSize = groups.size();
			for (int i = 0; i < listSize; i++) {
				UserGroup groupData = groups.get(i);
				List<EnergyPoint> energyPoints = getSpecificEnergyPoints(groupData.getGroupId(), groupedEnergyPoints);
				UserGroupWrapper groupWrapper = createUserGroupWrapper(groupData, energyPoints, context);
				wrappers.add(groupWrapper);
			}
		}
		return wrappers;
	}

	//energy info is served from the cached day points when all days of the period are present and valid
	private EnergyInfo getZoneEnergyInfoFromCache(long zoneId, int granularity, int periodOffset) {
		// Computes the period from granularity and offset, then answers from the zone's day cache
		// or returns null so the caller fetches.
		TimeInterval timeRanges = getEnergyHistoryFromToTimes(granularity, periodOffset);
		ZoneWrapper zone = EntityWrapperUtils.getById(dataCache.zones, zoneId);
		List<EnergyPoint> cache = zone != null ? zone.getLocalData().getCachedDayEnergies() : null;
		return getEnergyInfoFromCache(cache, timeRanges.fromTime, timeRanges.toTime, granularity);
	}

	private EnergyInfo getGroupEnergyInfoFromCache(long groupId, int granularity, int periodOffset) {
		TimeInterval timeRanges = getEnergyHistoryFromToTimes(granularity, periodOffset);
		UserGroupWrapper userGroup = EntityWrapperUtils.getById(dataCache.userGroups, groupId);
		List<EnergyPoint> cache = userGroup != null ? userGroup.getLocalData().getCachedDayEnergies() : null;
		return getEnergyInfoFromCache(cache, timeRanges.fromTime, timeRanges.toTime, granularity);
	}

	/**
	 * Sets the period fields on the fetched info, then merges only its points into the zone's day
	 * cache.
	 */
	private void setZoneEnergyInfoToCache(long zoneId, int granularity, int periodOffset, EnergyInfo energyInfo) {
		TimeInterval timeRanges = getEnergyHistoryFromToTimes(granularity, periodOffset);
		setEnergyInfoMetaFields(energyInfo, timeRanges.fromTime, granularity);
		ZoneWrapper zone = EntityWrapperUtils.getById(dataCache.zones, zoneId);
		List<EnergyPoint> cache = zone != null ? zone.getLocalData().getCachedDayEnergies() : null;
		putEnergyInfoToCache(energyInfo, cache);
	}

	private void setGroupEnergyInfoToCache(long groupId, int granularity, int periodOffset, EnergyInfo energyInfo) {
		TimeInterval timeRanges = getEnergyHistoryFromToTimes(granularity, periodOffset);
		setEnergyInfoMetaFields(energyInfo, timeRanges.fromTime, granularity);
		UserGroupWrapper userGroup = EntityWrapperUtils.getById(dataCache.userGroups, groupId);
		List<EnergyPoint> cache = userGroup != null ? userGroup.getLocalData().getCachedDayEnergies() : null;
		putEnergyInfoToCache(energyInfo, cache);
	}

	/**
	 * Whole UTC days since the epoch, as milliseconds divided by 86,400,000. Example:
	 * 1,700,000,000,000 ms gives day 19675.
	 */
	private static int getEpochDay(long posixTime) {
		return (int) (posixTime / 86400000L);
	}

	/**
	 * Example: a week from day 19675 to day 19682 needs at least 7 cached points and a current
	 * point for each of the 7 days; one missing or expired day returns null.
	 */
	private static EnergyInfo getEnergyInfoFromCache(List<EnergyPoint> allPoints, long from, long to, int granularity) {
		int cacheStartDay = getEpochDay(from);
		int cacheEndDay = getEpochDay(to);
		int cachePeriodDays = cacheEndDay - cacheStartDay;
		// The size test is a quick reject; the loop below still checks each day of the period.
		if (allPoints == null || allPoints.size() < cachePeriodDays) {
			return null;//not enough energies yet
		}
		long currentTime = System.currentTimeMillis();
		List<EnergyPoint> relevantPoints = new ArrayList<>(cachePeriodDays);
		for (int day = cacheStartDay; day < cacheEndDay; day++) {
			EnergyPoint point = getEpochDayPoint(day, allPoints);
			boolean fresh = point != null && isCurrentPoint(point, currentTime);
			if (fresh == false) {//if not found or invalid
				return null;
			}
			relevantPoints.add(point);
		}
		return getEnergyInfo(relevantPoints, from, granularity);
	}

	/**
	 * Merges fetched points by epoch day: an existing point takes the new energy, saved energy,
	 * outside temperature and validity, and other points are appended as the same objects. Points
	 * without an epoch day are skipped.
	 */
	private static void putEnergyInfoToCache(EnergyInfo energyInfo, List<EnergyPoint> cached) {
		if (energyInfo == null || energyInfo.getPoints() == null || cached == null) {
			return;
		}
		List<EnergyPoint> points = energyInfo.getPoints();
		for (EnergyPoint point : points) {
			if (point.getEpochDay() == null) {
				continue;
			}
			EnergyPoint found = getEpochDayPoint(point.getEpochDay(), cached);
			if (found != null) {
				found.setEnergy(point.getEnergy());
				found.setSavedEnergy(point.getSavedEnergy());
				found.setOutsideTemp(point.getOutsideTemp());
				found.setValidTill(point.getValidTill());
			} else {
				cached.add(point);
			}
		}
	}

	/**
	 * Linear search returning the first point whose epoch day matches; null for a null or empty
	 * list.
	 */
	private static EnergyPoint getEpochDayPoint(int epochDay, List<EnergyPoint> energies) {
		if (energies == null || energies.isEmpty()) {
			return null;
		}
		for (EnergyPoint point : energies) {
			if (point.getEpochDay() != null && point.getEpochDay() == epochDay) {
				return point;
			}
		}
		return null;
	}

	//get not expired day points
	private static List<GroupedEnergyPoints> getZonesGroupedEnergyPoints(List<ZoneWrapper> zones) {
		// Returns null when there are no zones; zones with no current points are left out, so they
		// start without energies after a reload.
		List<GroupedEnergyPoints> points = null;
		if (zones != null && !zones.isEmpty()) {
			points = new ArrayList<>(zones.size());
			for (ZoneWrapper zone : zones) {
				List<EnergyPoint> currentPoints = getCurrentPoints(zone.getLocalData().getCachedDayEnergies());
				if (currentPoints != null) {
					points.add(new GroupedEnergyPoints(zone.getEntityId(), currentPoints));
				}
			}
		}
		return points;
	}

	/**
	 * Same as getZonesGroupedEnergyPoints, keyed by each group wrapper's entity id.
	 */
	private static List<GroupedEnergyPoints> getGroupsGroupedEnergyPoints(List<UserGroupWrapper> groups) {
		List<GroupedEnergyPoints> points = null;
		if (groups != null && !groups.isEmpty()) {
			points = new ArrayList<>(groups.size());
			for (UserGroupWrapper group : groups) {
				List<EnergyPoint> currentPoints = getCurrentPoints(group.getLocalData().getCachedDayEnergies());
				if (currentPoints != null) {
					points.add(new GroupedEnergyPoints(group.getEntityId(), currentPoints));
				}
			}
		}
		return points;
	}

	/**
	 * Used for both zone and group ids; returns the first matching entry's list, or null when none
	 * matches or an input is null or empty.
	 */
	private static List<EnergyPoint> getSpecificEnergyPoints(Long zoneId, List<GroupedEnergyPoints> groupedEnergyPoints) {
		List<EnergyPoint> specificEnergyPoints = null;
		if (zoneId != null && groupedEnergyPoints != null && !groupedEnergyPoints.isEmpty()) {
			for (GroupedEnergyPoints items : groupedEnergyPoints) {
				if (zoneId.equals(items.getId())) {
					specificEnergyPoints = items.getPoints();
					break;
				}
			}
		}
		return specificEnergyPoints;
	}

	/**
	 * A point is current only while validTill is later than now; a null validTill counts as
	 * expired.
	 */
	private static boolean isCurrentPoint(EnergyPoint point, long currentTime) {
		return point != null && point.getValidTill() != null && point.getValidTill() > currentTime;
	}

	/**
	 * Returns null rather than an empty list when nothing is current, which lets the grouping
	 * helpers leave the entity out.
	 */
	private static List<EnergyPoint> getCurrentPoints(List<EnergyPoint> points) {
		List<EnergyPoint> currentPoints = null;
		if (points != null && !points.isEmpty()) {
			long currentTime = System.currentTimeMillis();
			currentPoints = new ArrayList<>(points.size());
			for (EnergyPoint point : points) {
				if (isCurrentPoint(point, currentTime)) {
					currentPoints.add(point);
				}
			}
			if (currentPoints.isEmpty()) {
				currentPoints = null;
			}
		}
		return currentPoints;
	}

	/**
	 * Granularity 0 takes the week-based year, so a week starting in late December may report the
	 * next year; other values take the calendar year. The month is zero-based, and the week rules
	 * come from the default locale because the calendar is built with only a time zone.
	 */
	private static void setEnergyInfoMetaFields(EnergyInfo energyInfo, long from, int granularity) {
		if (energyInfo != null) {
			boolean isWeekly = granularity == 0;
			Calendar calendarFrom = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendarFrom.setTimeInMillis(from);
			if (isWeekly) {
				energyInfo.setYear(calendarFrom.getWeekYear());
			} else {
				energyInfo.setYear(calendarFrom.get(Calendar.YEAR));
			}
			energyInfo.setMonth(calendarFrom.get(Calendar.MONTH));
			energyInfo.setWeekNr(calendarFrom.get(Calendar.WEEK_OF_YEAR));
			//week day index starting from Monday = 0
			int firstPointWeekDay = calendarFrom.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 6 : calendarFrom.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			energyInfo.setFirstPointWeekDay(firstPointWeekDay);
			// Any met data on the info is cleared.
			energyInfo.setMetData(null);
		}
	}

	private static EnergyInfo getEnergyInfo(List<EnergyPoint> points, long from, int granularity) {
		EnergyInfo energyInfo = new EnergyInfo();
		energyInfo.setPoints(points);
		setEnergyInfoMetaFields(energyInfo, from, granularity);
		return energyInfo;
	}

	/**
	 * Half-open UTC range: fromTime is included and toTime is not, matching the day loop in
	 * getEnergyInfoFromCache.
	 */
	private record TimeInterval(long fromTime, long toTime) {
	}

	/**
	 * Granularity 1 yields a calendar month and any other value a week starting on Monday, both in
	 * UTC and shifted back by offsetPeriods. Example: on a Wednesday with offset 1, the calendar
	 * moves back 2 days to Monday, then 7 more, giving last Monday 00:00 up to this Monday 00:00.
	 */
	private TimeInterval getEnergyHistoryFromToTimes(int granularity, int offsetPeriods) {
		final boolean isMonthly = granularity == 1;
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long fromTime;
		long toTime;
		if (isMonthly) {
			// Example: offset 2 sets day 1 of the current month, steps back two months, and ends
			// at day 1 of the month after that, so the period holds 28 to 31 days.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, -offsetPeriods);
			fromTime = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, 1);
			toTime = calendar.getTimeInMillis();
		} else {
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			// Sunday maps to 6 so the week still starts on the Monday before it.
			int mondayPassed = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY;
			calendar.add(Calendar.DAY_OF_MONTH, -mondayPassed);
			calendar.add(Calendar.DAY_OF_MONTH, -offsetPeriods * 7);
			fromTime = calendar.getTimeInMillis();
			calendar.add(Calendar.DAY_OF_MONTH, 7);
			toTime = calendar.getTimeInMillis();
		}
		return new TimeInterval(fromTime, toTime);
	}
}
