/*
 * Maps each temperature unit to a numeric id and two string resource ids, and converts
 * temperatures between that unit and Celsius, which serves as the metric base; parse turns a
 * stored id back into a constant.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smarthome.heater.activity.R;

public enum  UnitType {
    /**
     * Ids 1 and 2 are the values parse matches and getId returns.
     */
    METRIC(1, R.string.temp_celsius, R.string.temp_celsius_short),
    IMPERIAL(2, R.string.temp_fahrenheit, R.string.temp_fahrenheit_short)
    ;


    UnitType(int id, int tranlsationId, int translationShortId) {
        this.id = id;
        this.tranlsationId = tranlsationId;
        this.translationShortId = translationShortId;

    }

    private int id;
    private int tranlsationId;
    private int translationShortId;

    public int getId() {
        return id;
    }

    public int getTranlsationId() {
        return tranlsationId;
    }

    public int getTranslationShortId() {
        return translationShortId;
    }

    /**
     * Converts a value shown in this unit to Celsius; for IMPERIAL, 68 becomes (68 - 32) * 5 / 9 =
     * 20.
     */
    public float getMetricTemperature(float displayTemperature) {
        switch (this) {
            case METRIC:
                return displayTemperature;
            case IMPERIAL:
                return fahrenheitToCelsius(displayTemperature);
        }
        return displayTemperature;
    }

    /**
     * Inverse of getMetricTemperature; for IMPERIAL, 20 becomes 20 * 9 / 5 + 32 = 68.
     */
    public float getTemperatureFromMetric(float metricTemperature) {
        switch (this) {
            case METRIC:
                return metricTemperature;
            case IMPERIAL:
                return celsiusToFahrenheit(metricTemperature);
        }
        return metricTemperature;
    }

    /**
     * Cached once, so parse does not build a fresh array from values() on each call.
     */
    private static final UnitType[] allValues = values();

    /**
     * Linear scan over the ids; an unknown id such as 5 returns defaultType, which may itself be
     * null.
     */
    public static UnitType parse(int id,  UnitType defaultType) {
        for (UnitType unitType: allValues) {
            if (unitType.getId() == id) {
                return unitType;
            }
        }
        return defaultType;
    }


    private static float celsiusToFahrenheit(float degCelsius) {
        return degCelsius * 9.f / 5.f + 32f;
    }

    private static float fahrenheitToCelsius(float degFahrenheit) {
        return (degFahrenheit - 32f) * 5.f / 9.f;
    }
}
