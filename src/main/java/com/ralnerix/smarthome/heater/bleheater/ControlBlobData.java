/*
 * Mutable holder for one heater's control state: firmware version, with-time, away and window
 * flags, target, temperature, active schedule id and setting edit time, each with a plain getter
 * and setter. The one derived value is getFwVersionString, which splits the packed integer
 * fwVersion into four dotted parts.
 */
package com.ralnerix.smarthome.heater.bleheater;

/*
 ***************************************************************************
 * Control data & meta-data (fw version, withTime, away and window state, target & temperature, schedule)
 ***************************************************************************
 */
public class ControlBlobData {

    /**
     * Packed decimal version number; see getFwVersionString for how its digits map to the four
     * parts.
     */
    private int fwVersion;

    private boolean isWithTime;
    private boolean isAway;
    private boolean isWindowOpen;
    private int target;
    private int temperature;
    private long activeScheduleId;
    private long settingEditTime;

    public int getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(int fwVersion) {
        this.fwVersion = fwVersion;
    }

    public boolean isWithTime() {
        return isWithTime;
    }

    public void setWithTime(boolean withTime) {
        isWithTime = withTime;
    }

    public boolean isAway() {
        return isAway;
    }

    public void setAway(boolean away) {
        isAway = away;
    }

    public boolean isWindowOpen() {
        return isWindowOpen;
    }

    public void setWindowOpen(boolean windowOpen) {
        isWindowOpen = windowOpen;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public long getActiveScheduleId() {
        return activeScheduleId;
    }

    public void setActiveScheduleId(long activeScheduleId) {
        this.activeScheduleId = activeScheduleId;
    }

    public long getSettingEditTime() {
        return settingEditTime;
    }

    public void setSettingEditTime(long settingEditTime) {
        this.settingEditTime = settingEditTime;
    }

    // fwVersion is packed as major * 1000000 + minor * 10000 + revision * 100 + last part
    public String getFwVersionString() {
        int val = fwVersion;
        int major = val / 1000000;
        int minor = (val - major * 1000000) / 10000;
        int revision = (val - major * 1000000 - minor * 10000) / 100;
        // Last part is whatever remains below 100 after the three higher parts are removed.
        int ble = val - major * 1000000 - minor * 10000 - revision * 100;

        return major + "." + minor + "." + revision + "." + ble;
    }
}
