/*
 * Bean for a heating mode with colour, name, target temperature, in-use flag and a
 * same-temperature-for-all-zones flag. Instances are built empty for setters, or filled by the
 * deprecated constructor from the current ResultSet row. That constructor hands the shared columns
 * to GroupBaseEntity first.
 */
package com.ralnerix.smart.heater.database.data;

import com.ralnerix.smart.heater.utils.SQLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class HeatingMode extends GroupBaseEntity {

    private long color;
    private String name;
    /**
     * Starts false. Only the ResultSet constructor, or the setter, changes it.
     */
    private boolean sameTemperatureForAllZones = false;
    private Integer targetTemperature;
    private boolean inUse;

    public HeatingMode() {
    }

    @Deprecated
    public HeatingMode(ResultSet resultSet) throws SQLException {
        super(resultSet);
        this.name = SQLUtils.getCommonUnicodeName(resultSet);
        // Casting getObject keeps SQL NULL as null, but the driver must return an Integer for this
        // column. Any other Java type throws ClassCastException here.
        this.targetTemperature = (Integer) resultSet.getObject("TargetTemperature");
        // JDBC getLong returns 0 for NULL, so a missing colour reads as 0.
        this.color = resultSet.getLong("Color");
        this.inUse = SQLUtils.getBoolOrFalse(resultSet, "InUse");
        // a diff of zero means every zone uses the same temperature
        Integer diff = SQLUtils.getIntegerOrNull(resultSet, "diff");
        // A NULL or nonzero diff leaves the flag false. For example, diff 2 keeps false, while
        // diff 0 sets true.
        if (diff != null && diff == 0) {
            this.sameTemperatureForAllZones = true;
        }
    }

    public long getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public Integer getTargetTemperature() {
        return targetTemperature;
    }

    public boolean isInUse() {
        return inUse;
    }

    public boolean isSameTemperatureForAllZones() {
        return sameTemperatureForAllZones;
    }

    public void setColor(long color) {
        this.color = color;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSameTemperatureForAllZones(boolean sameTemperatureForAllZones) {
        this.sameTemperatureForAllZones = sameTemperatureForAllZones;
    }

    public void setTargetTemperature(Integer targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    @Override
    public String toString() {
        // The owner flag comes from GroupBaseEntity. Example output: "7: Eco (19) owner:true".
        return getId() + ": " + name + " (" + getTargetTemperature() + ") owner:" + isUserIsOwner();
    }
}
