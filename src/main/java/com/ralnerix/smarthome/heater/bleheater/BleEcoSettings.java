/*
 * Plain holder for eco, away, lock and calibration settings as public mutable fields with no
 * logic; the boxed Long and Integer fields may be null.
 */
package com.ralnerix.smarthome.heater.bleheater;

public class BleEcoSettings {

    public int antifrostTemp;
    public boolean isAdaptiveStartEnabled;
    public boolean isOpenWindowEnabled;

    public boolean isAway;
    public int awayTarget;

    public long settingsTime;

    public Long awayTimeStart;
    public Long awayTimeEnd;

    public boolean isLocked;

    public int calibration;

    public Integer altNTCOmh;
    public Integer dstStart;
    public Integer dstFinish;
}
