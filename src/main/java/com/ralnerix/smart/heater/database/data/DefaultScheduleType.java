/*
 * Defines the built-in schedule kinds, each holding a resource key prefix plus a fallback name,
 * code and description. buildSchedule turns one constant into a new Schedule. It looks up the
 * localized texts in a Properties object and uses the constant's own defaults for any key that is
 * absent.
 */
package com.ralnerix.smart.heater.database.data;

import java.util.Properties;

/**
 * <p>This enumeration contains the default schedule information used as default value only for
 * almost all the texts.</p>
 */
public enum DefaultScheduleType {

    Home("defaultSchedule.Home", "Home", "HO",
            "Reduced temperature during office hours and at night"),
    Office("defaultSchedule.Office", "Office", "OF",
            "Reduced temperature during the night and in the weekend"),
    /**
     * Property lookups use the resource key prefix, not the constant name, so this constant reads
     * keys under defaultSchedule.AntiFreeze.
     */
    AntiFrost("defaultSchedule.AntiFreeze", "Anti-freeze", "AF",
            "Anti-freeze temperature all the time"),
    Off("defaultSchedule.Off", "Off", "--",
            "Heating is off"),
    Manual("defaultSchedule.Manual", "Manual",  "  ",
        "Manual Control is active in this zone");

    // ...................................................................................
    private String resourceKey;
    private String defaultName;
    private String defaultCode;
    private String defaultDescription;

    // ...................................................................................
    DefaultScheduleType(String resourceKey, String defaultName, String defaultCode,
                        String defaultDescription) {
        this.resourceKey = resourceKey;
        this.defaultName = defaultName;
        this.defaultCode = defaultCode;
        this.defaultDescription = defaultDescription;
    }

    // ...................................................................................
    public Schedule buildSchedule(Properties resources) {
        Schedule schedule = new Schedule();
        // Each lookup appends a suffix to the prefix. For Home, the key is
        // "defaultSchedule.Home.name"; when that key is missing, the name becomes "Home". The
        // resources argument must be non-null.
        schedule.setName(resources.getProperty(resourceKey + ".name", defaultName));
        schedule.setCode(resources.getProperty(resourceKey + ".code", defaultCode));
        schedule.setDescription(resources.getProperty(resourceKey + ".description", defaultDescription));
        return schedule;
    }

}
