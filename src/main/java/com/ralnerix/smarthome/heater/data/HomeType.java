/*
 * Lists kinds of home with stable numeric ids and maps each to a label string resource and an icon
 * drawable. getById turns an id back into a constant by scanning a cached values() array.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smarthome.heater.activity.R;

public enum HomeType
{
    Other(0),
    House(1),
    Apartment(2),
    Cabin(3),
    Office(4),
    ;

    private long id;

    HomeType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    private static HomeType[] allValues;

    private static HomeType[] getAllValues() {
        if (allValues == null) {
            allValues = HomeType.values();
        }
        return allValues;
    }

    /**
     * Returns null for an id with no constant, rather than falling back to Other.
     */
    public static HomeType getById(long id) {
        HomeType[] all = getAllValues();
        for (HomeType each : all) {
            if (each.getId() == id) {
                return each;
            }
        }
        return null;
    }

    /**
     * Other (0) and any id without a case share the "other" label; getImageId applies the same
     * fallback for its icon.
     */
    public int getStringId() {
        switch ((int)this.id) {
            case 1: return R.string.home_add_house;
            case 2: return R.string.home_add_apartment;
            case 3: return R.string.home_add_cabin;
            case 4: return R.string.home_add_office;
            case 0:
            default: return R.string.home_add_other;
        }
    }

    public int getImageId() {
        switch ((int)this.id) {
            case 1: return R.drawable.ic_house;
            case 2: return R.drawable.ic_apartment;
            case 3: return R.drawable.ic_cabin;
            case 4: return R.drawable.ic_office;
            case 0:
            default: return R.drawable.ic_other;
        }
    }
}
