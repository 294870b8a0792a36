/*
 * Looks up localized strings through the given Context and fills in their placeholders with
 * String.replace. Device text gets the device type's name for "$1". Wi-Fi text gets the network
 * name, password and app name for "$1", "$2" and "$3". Three more methods map default heating mode
 * ids to name, title and description resources, and return null for ids they do not match. The
 * class holds no state, so the methods can be called in any order.
 */
package com.ralnerix.smarthome.heater.utils;

import android.content.Context;

import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smarthome.heater.activity.R;

public final class AdaxTranslationUtils {

    /**
     * Private constructor keeps the class usable only through its static methods.
     */
    private AdaxTranslationUtils() {
    }

    public static String getIPhoneDeviceText(int id, DeviceType deviceType, Context context) {
        // A null type becomes UNKNOWN, which falls through to the default branch and yields the
        // generic heater word.
        if (deviceType == null) {
            deviceType = DeviceType.UNKNOWN;
        }

        // With no context the result is null and no substitution is attempted.
        String text = context != null ? context.getString(id) : null;
        if (text != null) {
            String deviceTypeText;
            // Example: PLUG_BLE and PLUG_BLE_HEATER both read R.string.plug, and that text
            // replaces every "$1" in the looked-up string.
            switch (deviceType) {
                case PLUG:
                case PLUG_BLE:
                case PLUG_BLE_HEATER:
                    deviceTypeText = context.getString(R.string.plug);
                    break;
                case FLOOR_HEATER_S3:
                    deviceTypeText = context.getString(R.string.floor_heater);
                    break;
                default:
                    deviceTypeText = context.getString(R.string.heater);
                    break;
            }
            if (deviceTypeText != null) {
                text = text.replace("$1", deviceTypeText);
            }
        }
        return text;
    }


    /**
     * When ssid or password is null the template comes back unsubstituted; only a null context
     * gives null.
     */
    public static String getIPhoneConnectToText(String ssid, String password, boolean replace1010101, Context context) {
        String text = context != null ? context.getString(R.string.navigate_to_wifi_and_connect) : null;
        if (text != null && ssid != null && password != null) {
            // This runs before the placeholder replacements, so it changes only the template's own
            // text, not the ssid or password inserted later.
            if (replace1010101) {
                text = text.replace("XXXXX", "1010101");
            }
            // The "--" collapse runs last, so it also affects inserted values; for example, a
            // password "ab--c" appears as "ab-c".
            return text.replace("$1", ssid)
                    .replace("$2", password)
                    .replace("$3", context.getString(R.string.app_name))
                    .replace("--", "-");
        }
        return text;
    }


    /**
     * Compares the id with each default mode in turn and returns on the first match; any other id
     * yields null.
     */
    public static String translateHeatingModeRename(long id, Context context) {
        if (id == DefaultHeatingModeType.Off.getId()) {
            return context.getString(R.string.defaultHeatingMode_Off_name);
        } else if (id == DefaultHeatingModeType.Antifrost.getId()) {
            return context.getString(R.string.defaultHeatingMode_Antifrost_name_away);
        } else if (id == DefaultHeatingModeType.Comfort.getId()) {
            return context.getString(R.string.defaultHeatingMode_Comfort_name_home);
        } else if (id == DefaultHeatingModeType.Reduced.getId()) {
            return context.getString(R.string.defaultHeatingMode_Reduced_name_sleep);
        }
        return null;
    }

    /**
     * Off has no title here, so its id returns null even though the rename method handles it.
     */
    public static String translateHeatingModeDescriptionTitle(long id, Context context) {
        if (id == DefaultHeatingModeType.Antifrost.getId()) {
            return context.getString(R.string.schedule_description_away_title);
        } else if (id == DefaultHeatingModeType.Comfort.getId()) {
            return context.getString(R.string.schedule_description_home_title);
        } else if (id == DefaultHeatingModeType.Reduced.getId()) {
            return context.getString(R.string.schedule_description_sleep_title);
        }
        return null;
    }

    /**
     * Covers the same three modes as the title method; Off and unknown ids yield null.
     */
    public static String translateHeatingModeDescription(long id, Context context) {
        if (id == DefaultHeatingModeType.Antifrost.getId()) {
            return context.getString(R.string.schedule_description_away);
        } else if (id == DefaultHeatingModeType.Comfort.getId()) {
            return context.getString(R.string.schedule_description_home);
        } else if (id == DefaultHeatingModeType.Reduced.getId()) {
            return context.getString(R.string.schedule_description_sleep);
        }
        return null;
    }
}
