/*
 * Holds a user's membership in a group together with location and time-zone details, built either
 * empty for setters or from a JDBC row. The row constructor lets the base class read the shared
 * group columns first, then reads this class's own columns by name.
 */
package com.ralnerix.smart.heater.database.data;

import com.ralnerix.smart.heater.utils.SQLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserGroup extends GroupBaseEntity {

    /**
     * Primitive, so the no-arg constructor leaves it at 0 rather than null.
     */
    private long userId;

    /**
     * sum of the WeekEnergy and WeekEnergyAdd columns
     */
    @Deprecated
    private Long weekEnergy;
    @Deprecated
    private Boolean weekEnergyPrevious;

    @Deprecated
    private Long regionId;

    private String timeZone;

    private Boolean userSelectedLocation;
    private String regionName;

    /**
     * Leaves every field of this class null apart from userId at 0; callers fill values through
     * the setters.
     */
    public UserGroup() {
        super();
    }

    @Deprecated
    public UserGroup(ResultSet rs) throws SQLException {
        // The base class reads the same row first, so the cursor must already be on a valid row
        // before this constructor runs.
        super(rs);
        // JDBC getLong returns 0 for SQL NULL, so a missing user id becomes 0, not null.
        userId = rs.getLong("UserId");

        Long energy = SQLUtils.getLongOrNull(rs, "WeekEnergy");
        // For example WeekEnergy 120 and WeekEnergyAdd null give 120, 120 and 30 give 150, and
        // both null leave weekEnergy null.
        Long energyAdd = SQLUtils.getLongOrNull(rs, "WeekEnergyAdd");

        // null only when both columns are null; a missing value counts as 0 otherwise
        weekEnergy = energy == null && energyAdd == null ? null : ((energy == null ? 0 : energy) +
                (energyAdd == null ? 0 : energyAdd));

        regionId = SQLUtils.getLongOrNull(rs, "RegionId");
        timeZone = SQLUtils.getStringOrNull(rs, "TimeZone");
        userSelectedLocation = SQLUtils.getBoolOrNull(rs, "UserSelectedLocation");
        regionName = SQLUtils.getStringOrNull(rs, "RegionName");
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getWeekEnergy() {
        return weekEnergy;
    }

    public void setWeekEnergy(Long weekEnergy) {
        this.weekEnergy = weekEnergy;
    }

    public Boolean getWeekEnergyPrevious() {
        return weekEnergyPrevious;
    }

    public void setWeekEnergyPrevious(Boolean weekEnergyPrevious) {
        this.weekEnergyPrevious = weekEnergyPrevious;
    }

    public Long getRegionId() {
        return regionId;
    }

    public void setRegionId(Long regionId) {
        this.regionId = regionId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Boolean getUserSelectedLocation() {
        return userSelectedLocation;
    }

    public void setUserSelectedLocation(Boolean userSelectedLocation) {
        this.userSelectedLocation = userSelectedLocation;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

}
