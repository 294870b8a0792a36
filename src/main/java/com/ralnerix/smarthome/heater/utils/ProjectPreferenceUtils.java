/*
 * Keeps the app's fixed settings (service base URLs, timeouts, temperature and password limits,
 * hotspot name prefixes, scan tuning) and moves user preferences between the default
 * SharedPreferences and a PreferenceData object. loadPreferenceData reads each stored key and maps
 * an absent key, or a stored -1, to null. savePreferenceData writes every field through one
 * editor, removing keys whose value is null. The unit type is stored as the current localized
 * string of its translation resource and matched back by string comparison. A stored value that
 * matches neither string reads as METRIC.
 */
package com.ralnerix.smarthome.heater.utils;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnerix.smarthome.heater.data.PreferenceData;
import com.ralnerix.smarthome.heater.data.UnitType;

import java.io.IOException;
import java.util.Map;

public final class ProjectPreferenceUtils {
    /**
     * getId() of this value indexes the three-element URL arrays below, so it must be 0, 1 or 2.
     * Any other id throws ArrayIndexOutOfBoundsException during class initialization.
     */
    public final static DeviceEnvironment DEVICE_ENV = DeviceEnvironment.Production;
    /**
     * A system property that, when set, points the app at another service base URL (both the
     * main and the alternative one), for example a stand-in for the service on this machine.
     */
    public final static String SERVICE_URL_PROPERTY = "heater.service.url";

    /**
     * The array is built and indexed before getProperty runs, so the default is always computed.
     * When the property is set, its value replaces both this URL and SERVICE_BASE_URL_ALT, which
     * then become equal.
     */
    public final static String SERVICE_BASE_URL = System.getProperty(SERVICE_URL_PROPERTY, new String[] {
            "https://api.vendor.example/sheater-client-api",
            "https://test-api.vendor.example/sheater-client-api",
            "http://dev-pc.example/sheater-client-api"
    }[DEVICE_ENV.getId()]);
    public final static String SERVICE_BASE_URL_ALT = System.getProperty(SERVICE_URL_PROPERTY, new String[] {
            "https://api-alt.vendor.example/sheater-client-api",
            "https://test-api.vendor.example/sheater-client-api",
            "http://dev-pc.example/sheater-client-api"
    }[DEVICE_ENV.getId()]);
    /**
     * These four constants ignore both DEVICE_ENV and the system property, so code that uses them
     * always reaches the same address.
     */
    public final static String SERVICE_BASE_URL_PROD = "https://api.vendor.example/sheater-client-api";
    public final static String SERVICE_BASE_URL_PROD_ALT = "https://api-alt.vendor.example/sheater-client-api";
    public final static String SERVICE_BASE_URL_DEV = "http://dev-pc.example/sheater-client-api";
    public final static String SERVICE_BASE_URL_TEST = "https://test-api.vendor.example/sheater-client-api";

    public final static String HEATER_HOTSPOT_SSID_PREFIX = "SH-ADAX-";
    public final static String HEATER_VPS10_HOTSPOT_SSID_PREFIX = "SV-ADAX-";
    public final static String PLUG_HOTSPOT_SSID_PREFIX = "SP-ADAX-";
    public final static String GLAMOX_HOTSPOT_SSID_PREFIX = "SH-GLAM-";
    public final static String GOOGLE_OAUTH_CLIENT_ID_ADAX = "YOUR_GOOGLE_OAUTH_CLIENT_ID_1.apps.googleusercontent.com";
    public final static String GOOGLE_OAUTH_CLIENT_ID_GLAMOX = "YOUR_GOOGLE_OAUTH_CLIENT_ID_2.apps.googleusercontent.com";

    public final static long UNSET_ENTITY_ID = -1;
    /**
     * Temperature limits
     */
    public final static int TEMP_TARGET_NORMAL_MIN = 500;
    public final static int TEMP_TARGET_DEFAULT = 2000;
    public final static int TEMP_TARGET_MAX = 3500;
    public final static int TEMP_NOTIFICATION_LIMIT_MIN = -10000;
    public final static int TEMP_NOTIFICATION_LIMIT_MAX = 10000;
    public final static int TEMP_NOTIFICATION_DEFAULT_LOWER_LIMIT = 500;
    public final static int TEMP_NOTIFICATION_DEFAULT_UPPER_LIMIT = 4000;
    public final static int DEVICE_READ_TIMEOUT_MS = 10_000;
    public final static int CLOUD_CONNECTION_TIMEOUT_MS = 30_000;
    public final static int CLOUD_READ_TIMEOUT_MS = 30_000;
    public final static int CLOUD_READ_EXTRA_LONG_TIMEOUT_MS = 50_000;
    public final static int SMARTCONFIG_TIMEOUT_MS = 45_000;
    public final static int DEVICE_READ_LONG_TIMEOUT_MS = 15_000;
    public final static int DEVICE_UDP_LISTEN_TIMEOUT_MS = 2_000;
    /**
     * One step moves a target by 100 in the same units as the limits above. Going from
     * TEMP_TARGET_DEFAULT 2000 to TEMP_TARGET_MAX 3500 takes 15 steps.
     */
    public final static int TEMP_INCREMENT_DELTA = 100;
    public final static int ON_HOLD_TEMPERATURE_INCREASE_DELAY = 1_000;
    public final static int ON_HOLD_TEMPERATURE_INCREASE_INTERVAL = 250;
    public final static int MAX_ERROR_RETRY_COUNT = 2;
    public final static long CLOUD_NEW_DEVICE_POLL_DELAY_MS = 5_000;
    public final static long CLOUD_SCHEDULED_FIRMWARE_POLL_DELAY_MS = 5_000;
    public final static int FIRMWARE_UPDATE_POLL_RETRY_COUNT = 3;
    /**
     * With the 5 000 ms delay above, 40 retries span 200 000 ms if each one waits a single delay.
     */
    public final static int CLOUD_NEW_DEVICE_POLL_RETRY_COUNT = 40;
    /**
     * 12 * 7 = 84 retries. At the 5 000 ms delay above, that is 420 000 ms, or seven minutes.
     */
    public final static int CLOUD_SCHEDULED_FIRMWARE_POLL_RETRY_COUNT = 12 * 7;
    public final static boolean SEPARATE_FIRMWARE_VIEW = true;
    /**
     * true: bottom navigation will be used
     * false: drawer navigation will be used
     */
    public final static boolean ALLOW_BOTTOM_NAVIGATION = true;
    /**
     * Derived as the negation of the flag above, so exactly one navigation style is enabled.
     */
    public final static boolean ALLOW_DRAWER_NAVIGATION = !ALLOW_BOTTOM_NAVIGATION;
    public final static boolean IS_ALLOW_BACK_CANCEL = false;

    /**
     * Standard heater security key
     */
    public final static String DEFAULT_DEVICE_PASSWORD = "DEFAULT_DEVICE_PASSWORD_PLACEHOLDER";
    public final static int MIN_PASSWORD_LENGTH = 6;

    /**
     * 2 * 60 * 1000 = 120 000 ms, which is four times the 30 000 ms error interval below.
     */
    public final static long PERIODIC_UPDATE_INTERVAL_MS = 2 * 60 * 1000;
    public final static long PERIODIC_ERROR_UPDATE_INTERVAL_MS = 30 * 1000;
    public final static long PERIODIC_MONITORED_ZONE_REMOTE_UPDATE_INTERVAL_MS = 10 * 1000;
    public final static long TEMPERATURE_PROGRESSIVE_REQUEST_DELAY_MS = 2_000;
    public final static long TEMPERATURE_PROGRESSIVE_KEEP_VALUES_MS = 10_000;
    public final static long FAILED_CHANGING_HOTSPOT_TIMEOUT_MS = 5_000;
    /**
     * 60 * 60 * 1000 = 3 600 000 ms, one hour.
     */
    public final static long DEVICE_RECENTLY_SEEN_TIME_LIMIT_MS = 60 * 60 * 1000;
    /**
     * 600 000 ms is ten minutes.
     */
    public final static long SCHEDULE_REPAINT_MS = 600_000;
    public final static long ERROR_MESSAGES_REDUCED_INTERVAL_MIN_MS = 5_000;
    public final static long BLE_CONNECTION_ESTABLISHMENT_TIMEOUT_MS = 20_000;
    public final static long BLE_SCAN_PERIODIC_DEVICES = 10_000;
    public final static long BLE_SCAN_PERIODIC_PAUSE_TIME = 100;
    /**
     * Tied to the BLE connection timeout, so it follows any change to that value (20 000 ms now).
     */
    public final static long BLE_SCAN_REGISTRATION_SINGLE_TIME = BLE_CONNECTION_ESTABLISHMENT_TIMEOUT_MS;
    public final static long DEVICE_IDENTIFY_BLINK_TIME_MS = 4_000;
    public final static long DEVICE_BUSY_RETRY_DELAY_MS = 6_000;
    public final static int DEVICE_BUSY_RETRY_COUNT = 3;
    /**
     * Android's low-latency scan mode, the ScanSettings constant available from API 21.
     */
    public final static int BLE_SCAN_MODE_21 = ScanSettings.SCAN_MODE_LOW_LATENCY;
    public final static long BLE_NEED_SYNC_UI_DELAY_TIME = 0;
    /**
     * 5 * 60 * 1000 = 300 000 ms. The recent-seen age below, 60 000 ms, is one fifth of it.
     */
    public final static long BLE_HEATER_KEEP_MAX_SEEN_AGE = 5 * 60 * 1000;
    public final static long BLE_HEATER_RECENT_SEEN_AGE = 60 * 1000;
    /**
     * An RSSI in dBm. Readings above -60, such as -50, are stronger signals.
     */
    public final static int BLE_HEATER_CLOSE_RSSI_LIMIT = -60;
    public final static int BLE_HEATER_CLOSE_RSSI_EXCLUSIVITY_LIMIT = 5;

    public final static int EXPECTED_CURRENT_DATA_MODEL_VERSION = 1;
    public final static boolean IS_LOGOUT_ON_AUTH_ERROR = true;
    public final static boolean IS_SILENT_UPGRADE_AFTER_ADD = true;

    public final static long CURRENT_TERMS_TIME = 1738661478;

    /**
     * A system property that, when set, replaces the device's address in its own hotspot, for
     * example a device stand-in on this machine (host or host:port).
     */
    public final static String DEVICE_HOTSPOT_IP_PROPERTY = "heater.hotspot.ip";
    /**
     * Read once, when the class initializes. Setting the property after that has no effect on this
     * value.
     */
    public final static String DEVICE_HOTSPOT_FIXED_IP = System.getProperty(DEVICE_HOTSPOT_IP_PROPERTY, "192.168.4.1");
    public final static String INTENT_ACTION_PUSH_MESSAGE_TOKEN_CHANGED = "pushTokenChanged";
    public final static int DEVICE_CONNECTION_TIMEOUT_MS = 5000;
    public final static int DEVICE_FIRMWARE_DATA_TIMEOUT_MS = 120_000;
    public final static int DEVICE_FIRMWARE_UPGRADED_DELAY_MS = 2000;

    public final static long ONLINE_OLD_FIRMWARE_DEVICE_ENTITY_ID = -1;
    public final static int MAX_HOTSPOT_PASS_LENGTH = 30;
    public final static int MIN_HOTSPOT_PASS_LENGTH = 8;
    public final static long WIFI_TOGGLE_DELAY = 300;
    public final static int SMARTCONFIG_RETRY_COUNT = 4;
    public final static long SMARTCONFIG_ADD_ITEM_DELAY_MS = 3_000;
    public final static long SMARTCONFIG_RESCAN_DELAY_MS = 1_000;
    public final static long DEVICE_WRITE_AFTER_DELAY_MS = 300;
    /**
     * These strings are the stored key names. Renaming one leaves values saved under the old key
     * unread by loadPreferenceData.
     */
    private final static String SETTINGS_KEY_TEMP_TYPE = "temp_type";
    private final static String SETTINGS_KEY_GROUP_FILTER_ID = "preferred_group_filter_id";
    private final static String SETTINGS_KEY_PREFERRED_HOME_GROUP_ID = "preferred_home_group_id";
    private final static String SETTINGS_KEY_AUTO_CONF_WIFI_SSID = "auto_conf_wifi_ssid";
    private final static String SETTINGS_KEY_AUTO_CONF_WIFI_PASS = "auto_conf_wifi_pass";
    private final static String SETTINGS_KEY_ENERGY_GRANULARITY = "energy_granularity";
    private final static String SETTING_KEY_WIFI_SSID_PASSWORD_MAP_ID = "preferred_wifi_ssid_map_id";
    public final static int MAX_NAME_LENGTH = 128;

    /**
     * The class is final and its only constructor is private, so it holds static members only.
     */
    private ProjectPreferenceUtils() {
    }

    /**
     * The application context ties the preferences to the app rather than to any Activity passed
     * in. All callers share the one default preferences file.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void loadPreferenceData(SharedPreferences sharedPrefs, Context context, PreferenceData data) {
        // UNIT TYPE
        data.setUnitType(getUnitType(sharedPrefs, context));

        Long groupFilterId = null;
        long lastGroupFilterId;
        // The contains check plus the -1 sentinel turn both an absent key and a stored -1 into
        // null. So null and -1 are the same value after a round trip.
        if (sharedPrefs.contains(SETTINGS_KEY_GROUP_FILTER_ID)) {
            lastGroupFilterId = sharedPrefs.getLong(SETTINGS_KEY_GROUP_FILTER_ID, -1);
            if (lastGroupFilterId != -1) {
                groupFilterId = lastGroupFilterId;
            }
        }
        data.setGroupFilterId(groupFilterId);

        Long preferredHomeGroupId = null;
        long lastHomeGroupId;
        if (sharedPrefs.contains(SETTINGS_KEY_PREFERRED_HOME_GROUP_ID)) {
            lastHomeGroupId = sharedPrefs.getLong(SETTINGS_KEY_PREFERRED_HOME_GROUP_ID, -1);
            if (lastHomeGroupId != -1) {
                preferredHomeGroupId = lastHomeGroupId;
            }
        }
        data.setPreferredHomeGroupId(preferredHomeGroupId);

        // Uses getInt, matching savePreferenceData's putInt for this key. The -1 sentinel works
        // the same way as for the ids above.
        Integer preferredEnergyGranularity = null;
        int lastEnergyGranularity;
        if (sharedPrefs.contains(SETTINGS_KEY_ENERGY_GRANULARITY)) {
            lastEnergyGranularity = sharedPrefs.getInt(SETTINGS_KEY_ENERGY_GRANULARITY, -1);
            if (lastEnergyGranularity != -1) {
                preferredEnergyGranularity = lastEnergyGranularity;
            }
        }
        data.setEnergyGranularity(preferredEnergyGranularity);
        // A missing SSID or password key comes back as null.
        data.setAutoConfLastWifiInfo(sharedPrefs.getString(SETTINGS_KEY_AUTO_CONF_WIFI_SSID, null), sharedPrefs.getString(SETTINGS_KEY_AUTO_CONF_WIFI_PASS, null));

        Map<String, String> wifiSsidPasswords = null;
        // The SSID-to-password map is kept as one JSON string. For example, {"net1":"pass1"}
        // becomes a one-entry map.
        if (sharedPrefs.contains(SETTING_KEY_WIFI_SSID_PASSWORD_MAP_ID)) {
            ObjectMapper objectMapper = new ObjectMapper();
            String jsonWifiSSIDPasses;

            jsonWifiSSIDPasses = sharedPrefs.getString(SETTING_KEY_WIFI_SSID_PASSWORD_MAP_ID, "");
            // An empty string is skipped rather than parsed, so it yields a null map.
            if (jsonWifiSSIDPasses.length() > 0) {
                try {
                    wifiSsidPasswords = objectMapper.readValue(jsonWifiSSIDPasses, new TypeReference<Map<String, String>>() {
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        data.setSsidToPass(wifiSsidPasswords);
    }

    /**
     * Every change is staged on a single editor and written together by apply at the end.
     */
    public static void savePreferenceData(SharedPreferences sharedPrefs, Context context, PreferenceData data) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Stores the translated unit name, not an enum constant, and getUnitType compares against
        // the same strings. A null unit type throws NullPointerException here.
        editor.putString(SETTINGS_KEY_TEMP_TYPE, context.getString(data.getUnitType().getTranlsationId()));
        // Because the key is removed on every save, a later loadPreferenceData sets a null group
        // filter.
        editor.remove(SETTINGS_KEY_GROUP_FILTER_ID); // group filter preference is not kept between application sessions
        Long preferredHomeGroupId = data.getPreferredHomeGroupId();
        // Null removes the key rather than writing -1. Either way, the next load reads null.
        if (preferredHomeGroupId != null) {
            editor.putLong(SETTINGS_KEY_PREFERRED_HOME_GROUP_ID, preferredHomeGroupId);
        } else {
            editor.remove(SETTINGS_KEY_PREFERRED_HOME_GROUP_ID);
        }
        Integer preferredEnergyGranularity = data.getEnergyGranularity();
        if (preferredEnergyGranularity != null) {
            editor.putInt(SETTINGS_KEY_ENERGY_GRANULARITY, preferredEnergyGranularity);
        } else {
            editor.remove(SETTINGS_KEY_ENERGY_GRANULARITY);
        }
        // Android treats putString with a null value like remove, so a null SSID or password
        // clears its key.
        editor.putString(SETTINGS_KEY_AUTO_CONF_WIFI_SSID, data.getAutoConfLastWifiSSID());
        editor.putString(SETTINGS_KEY_AUTO_CONF_WIFI_PASS, data.getAutoConfLastWifiPass());

        Map<String, String> wifiSsidPassMap = data.getSsidToPass();
        if (wifiSsidPassMap != null) {
            String jsonWifiSSIDPasses;
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // If serialization fails, the key is neither written nor removed, so the
                // previously stored JSON stays.
                jsonWifiSSIDPasses = objectMapper.writeValueAsString(wifiSsidPassMap);
                editor.putString(SETTING_KEY_WIFI_SSID_PASSWORD_MAP_ID, jsonWifiSSIDPasses);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        } else {
            editor.remove(SETTING_KEY_WIFI_SSID_PASSWORD_MAP_ID);
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // load right after this save sees the new values.
        editor.apply();
    }

    /**
     * A null or unmatched saved string fails both equals checks and returns METRIC. The strings
     * come from the current context, so they follow its locale.
     */
    private static UnitType getUnitType(SharedPreferences sharedPrefs, Context context) {
        String savedValue = sharedPrefs.getString(SETTINGS_KEY_TEMP_TYPE, null);
        if (context.getString(UnitType.METRIC.getTranlsationId()).equals(savedValue)) {
            return UnitType.METRIC;
        } else if (context.getString(UnitType.IMPERIAL.getTranlsationId()).equals(savedValue)) {
            return UnitType.IMPERIAL;
        } else {
            return UnitType.METRIC;
        }
    }
}
