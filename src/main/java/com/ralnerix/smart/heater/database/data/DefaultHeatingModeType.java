/*
 * Defines the four default heating modes, each with a numeric id, a default temperature and a
 * color value, and resolves ids back to modes. getScheduleTarget picks which of three supplied
 * temperatures applies to a given mode id.
 */
package com.ralnerix.smart.heater.database.data;

public enum DefaultHeatingModeType {
    Off(0, 0, 0x000000),
    Antifrost(1, 700, 0x00FFFF),
    Comfort(2, 2000, 0xFF0066),
    Reduced(3, 1500, 0x00CBFF);

    private static DefaultHeatingModeType[] allValues;
    private long id;
    private int defaultTemperature;
    private long color;

    /**
     * Fills the cache on the first call, so later lookups reuse one array instead of cloning a new
     * one from values() each time.
     */
    private static DefaultHeatingModeType[] getAllValues() {
        if (allValues == null) {
            allValues = values();
        }
        return allValues;
    }

    /**
     * Scans the cached modes in order; an id with no matching mode returns null rather than a
     * default.
     */
    public static DefaultHeatingModeType getById(long id) {
        for (DefaultHeatingModeType type : getAllValues()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    DefaultHeatingModeType(long id, int defaultTemperature,long color) {

        this.id = id;
        this.defaultTemperature = defaultTemperature;
        this.color = color;
    }

    public long getColor() {
        return color;
    }

    public int getDefaultTemperature() {
        return defaultTemperature;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns 0 for Off, the matching argument for Antifrost, Comfort or Reduced, and null
     * otherwise; e.g. mode 3 with tReduced 1500 returns 1500, while mode 3 with tReduced null
     * falls through to null, as does a null or unknown mode.
     */
    public static Integer getScheduleTarget(Integer tComfort, Integer tReduced, Integer tFrost, Long mode)
    {
        if(mode != null)
        {
            long mod = mode.intValue();
            if(mod == Off.getId())
                return 0;
            if(mod == Antifrost.getId()){
                if(tFrost != null)
                    return tFrost;
            }
            else if (mod == Comfort.getId()){
                if(tComfort != null)
                    return tComfort;
            }
            else if (mod == Reduced.getId()){
                if(tReduced != null)
                    return tReduced;
            }
        }
        return null;
    }
}
