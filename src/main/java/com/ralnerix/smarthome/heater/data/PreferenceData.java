/*
 * Keeps user preferences in memory: unit type, time zone with its derived formatters, group ids,
 * energy granularity, the last auto-configuration Wi-Fi credentials and an SSID-to-password map.
 * The setters for ids, granularity and credentials compare values null-safely and return whether
 * anything changed, so callers can react only to real changes. The formatters are null until
 * setTimeZone builds them.
 */
package com.ralnerix.smarthome.heater.data;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PreferenceData
{
    private UnitType unitType;

    private TimeZone timeZone;
    /**
     * Both formatters are handed out through getters and shared. SimpleDateFormat is not
     * thread-safe, so formatting from several threads needs outside coordination.
     */
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;

    private Long groupFilterId;
    private Long preferredHomeGroupId;
    private Integer energyGranularity;
    private String autoConfLastWifiSSID;
    private String autoConfLastWifiPass;
    private Map<String /*ssid*/, String /*password*/> ssidToPass;

    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * Rebuilds both formatters with the device's default locale at call time and the given zone.
     * timeFormat is a fixed 24-hour HH:mm pattern, and dateTimeFormat uses the caller's pattern,
     * which SimpleDateFormat rejects with IllegalArgumentException if invalid. A later locale
     * change has no effect until this is called again.
     */
    public void setTimeZone(TimeZone timeZone, String dateFormat) {
        this.timeZone = timeZone;

        Locale locale = Locale.getDefault();
        this.timeFormat = new SimpleDateFormat("HH:mm", locale);
        this.timeFormat.setTimeZone(timeZone);
        this.dateTimeFormat = new SimpleDateFormat(dateFormat, locale);
        this.dateTimeFormat.setTimeZone(timeZone);
    }

    public Long getGroupFilterId() {
        return groupFilterId;
    }

    /**
     * Example: with 5 stored, passing 5 returns false and passing null returns true; null over
     * null returns false. equals is used, so two distinct Long objects holding 5 count as equal.
     */
    public boolean setGroupFilterId(Long groupFilterId) {
        boolean hasChanged;
        if (groupFilterId == null) {
            hasChanged = this.groupFilterId != null;
        } else {
            hasChanged = !groupFilterId.equals(this.groupFilterId);
        }
        this.groupFilterId = groupFilterId;
        return hasChanged;
    }

    public Long getPreferredHomeGroupId() {
        return preferredHomeGroupId;
    }

    public boolean setPreferredHomeGroupId(Long preferredHomeGroupId) {
        boolean hasChanged;
        if (preferredHomeGroupId == null) {
            hasChanged = this.preferredHomeGroupId != null;
        } else {
            hasChanged = !preferredHomeGroupId.equals(this.preferredHomeGroupId);
        }
        this.preferredHomeGroupId = preferredHomeGroupId;
        return hasChanged;
    }

    public Integer getEnergyGranularity() {
        return energyGranularity;
    }

    public boolean setEnergyGranularity(Integer energyGranularity) {
        boolean hasChanged;
        if (energyGranularity == null) {
            hasChanged = this.energyGranularity != null;
        } else {
            hasChanged = !energyGranularity.equals(this.energyGranularity);
        }
        this.energyGranularity = energyGranularity;
        return hasChanged;
    }

    public String getAutoConfLastWifiSSID() {
        return autoConfLastWifiSSID;
    }

    public String getAutoConfLastWifiPass() {
        return autoConfLastWifiPass;
    }

    public boolean setAutoConfLastWifiInfo(String autoConfSSID, String autoConfPass) {
        // Reports a change if either the SSID or the password differs from the stored value, with
        // null matching only null.
        boolean hasChanged = !(autoConfSSID == null ?
                this.autoConfLastWifiSSID == null :
                autoConfSSID.equals(this.autoConfLastWifiSSID)) ||
                !(autoConfPass == null ?
                        this.autoConfLastWifiPass == null :
                        autoConfPass.equals(this.autoConfLastWifiPass));

        this.autoConfLastWifiSSID = autoConfSSID;
        this.autoConfLastWifiPass = autoConfPass;

        // remember the password for this SSID
        putWifiSSIDPasswordPair(autoConfSSID, autoConfPass);

        return hasChanged;
    }

    public void setSsidToPass(Map<String, String> ssidToPass) {
        this.ssidToPass = ssidToPass;
    }

    public Map<String, String> getSsidToPass() {
        return this.ssidToPass;
    }

    private void putWifiSSIDPasswordPair(String ssid, String password) {
        // The map is created on the first put. A map supplied through setSsidToPass is used as
        // given and modified here.
        if (this.ssidToPass == null) {
            this.ssidToPass = new HashMap<>();
        }
        this.ssidToPass.put(ssid, password);
    }

    public String getWifiPassword(String ssid) {
        // Returns an empty string instead of null when there is no map, the SSID is unknown, or
        // its stored password is null.
        return (ssidToPass != null && ssidToPass.get(ssid) != null) ? ssidToPass.get(ssid) : "";
    }

}
