/*
 * Wraps a stored heater record together with its local runtime data and classifies the device as a
 * plug or a heater from the record's type. The constructor does not create localData, so it stays
 * null until setLocalData is called.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.HeaterInfo;

public class DeviceWrapper extends EntityWrapper<HeaterInfo>
{
    public static final int DEFAULT_REPORTING_INTERVAL = 120;

    // Target temperatures for commanding plugs
    public static final int PLUG_TARGET_COMMAND_ON = DefaultHeatingModeType.Antifrost.getDefaultTemperature(); // Antifrost
    public static final int PLUG_TARGET_COMMAND_OFF = DefaultHeatingModeType.Off.getDefaultTemperature(); // Off

    private DeviceLocalData localData;

    public DeviceWrapper(HeaterInfo entity) {
        super(entity);
    }

    public DeviceLocalData getLocalData() {
        return localData;
    }

    public void setLocalData(DeviceLocalData localData) {
        this.localData = localData;
    }

    /**
     * This is the exact complement of isSomePlug, so a wrapper with a null entity counts as a
     * heater.
     */
    public boolean isSomeHeater() {
        return !isSomePlug();
    }

    public boolean isSomePlug() {
        HeaterInfo entity = getEntity();
        return entity != null && DeviceType.isPlug(entity.getType());
    }

}
