/*
 * Compile-time boolean switches for features and test behaviour in this build.
 */
package com.ralnerix.smarthome.heater.utils;

public final class PrototypingUtils {
    private PrototypingUtils() {}
    /**
     * These are static final constants, so Java inlines their values into the classes that use
     * them; after a change, those classes must be recompiled.
     */
    public static final boolean IS_PROTOTYPING = true;

    public static final boolean IS_SIGFOX_ENABLED = false;
    public static final boolean IS_FLOOR_HEATER_S3_AVAILABLE = false;
    public static final boolean IS_OUTSIDE_TEMPERATURE_AVAILABLE = false;
    public static final boolean IS_GROUP_REGION_AVAILABLE = false;

    public static final boolean IS_ALLOW_ENERGY_SAVING = false;
    public static final boolean IS_IGNORE_HAS_FIRMWARE_FLAG = false;
    public static final boolean IS_ALLOW_BLE_READ_TEST = true;
    public static final boolean IS_ALLOW_UPDATE_TO_OLDER_FIRMWARE = false;
    public static final boolean IS_FORCE_TEST_MANUAL_JOIN_UPGRADE = false;

    @Deprecated
    public static final boolean IS_ALLOW_ROUTER_CHANGE_SCAN = false;
}
