/*
 * Helpers for the heater data model: copying entity fields from one instance to another, finding
 * entities in lists by ID, building, editing, validating and device-encoding weekly heating
 * schedules, and deciding per device type and firmware version which device features apply. The
 * schedule code works on a mutable list of ScheduleInterval objects that should cover Monday 00:00
 * to Sunday 23:59 with no gaps. The builders and addRangeToScheduleIntervals turn hour/minute
 * ranges plus a minute offset into week hours, and tryAddNormalizedIntervalsInplace wraps those
 * into the week. insertScheduleIntervalInplace then cuts existing intervals around each new one,
 * and optimiseScheduleIntervalsInplace sorts, closes gaps, merges and trims. Insertion appends out
 * of order and can leave holes, so the optimise pass has to run before isValidIntervals would
 * accept the list. Firmware checks parse version strings into int arrays, compare them element by
 * element, and combine that with a switch over DeviceType.
 */
package com.ralnerix.smart.heater.utils;

import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.database.data.Entity;
import com.ralnerix.smart.heater.database.data.GroupBaseEntity;
import com.ralnerix.smart.heater.database.data.HeaterInfo;
import com.ralnerix.smart.heater.database.data.HeatingMode;
import com.ralnerix.smart.heater.database.data.Schedule;
import com.ralnerix.smart.heater.database.data.ScheduleInterval;
import com.ralnerix.smart.heater.database.data.User;
import com.ralnerix.smart.heater.database.data.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utils to work with model entities.
 * Allow operate not only with DB entities.
 */
public final class EntityUtils {
    public static final int DEVICE_PARSE_BUFFER_SIZE = 2024;

    /**
     * All members are static, so the class is never instantiated.
     */
    private EntityUtils() {
    }

    /*
    * 10080 mins in 168 hours in 7 days
    * */
    public static final int MAX_TIMEZONE_OFFSET = 15;           // Maximum timezone offset in hours.
    /**
     * Upper bound enforced at the end of optimiseScheduleIntervalsInplace: surplus intervals are
     * removed there by folding the shortest ones into a neighbour.
     */
    public static final int MAX_SCHEDULE_INTERVAL_COUNT = 124;  // Maximum allowed schedule interval count.
    public static final int MAX_DEVICE_SCHEDULE_COUNT = 20;
    /**
     * Works out to 18, two below MAX_DEVICE_SCHEDULE_COUNT.
     */
    public static final int MAX_DEVICE_SCHEDULE_COUNT_SAFE = MAX_DEVICE_SCHEDULE_COUNT - 2;
    public static final int MAX_DEVICE_NAME_LENGTH = 19;

    // Default values
    public static final int ALT_NTC_DUTY_PERCENT_MIN = 10;
    public static final int ALT_NTC_DUTY_PERCENT_MAX = 100;
    /**
     * The default duty is the top of the 10..100 range, so no duty reduction applies unless one is
     * configured.
     */
    public static final int ALT_NTC_DUTY_PERCENT_DEFAULT = ALT_NTC_DUTY_PERCENT_MAX;

    /**
     * Together with ALT_NTC_OHM_MAX this gives the range 4700..47000; the default of 10000 lies
     * inside it.
     */
    public static final int ALT_NTC_OHM_MIN = 4700;
    public static final int ALT_NTC_OHM_MAX = 47000;
    public static final int ALT_NTC_OHM_DEFAULT = 10000;

    public static final int ALT_NTC_TEMPERATURE_LIMIT_CONCRETE = 4500;
    public static final int ALT_NTC_TEMPERATURE_LIMIT_WOOD = 2800;
    /**
     * The default limit is the wood value, the lower of the two listed limits.
     */
    public static final int ALT_NTC_TEMPERATURE_LIMIT_DEFAULT = ALT_NTC_TEMPERATURE_LIMIT_WOOD;


    /**
     * Copies zone content.
     *
     * @param from   Copy from this object.
     * @param target Copy to this object.
     */
    public static void copyZoneContent(Zone from, Zone target) {
        // A null on either side makes the call a silent no-op, so callers cannot tell whether
        // anything was copied.
        if (from == null || target == null) {
            return;
        }

        // First of all copy GroupBaseEntity content
        copyGroupBaseEntityContent(from, target);

        // The shared ID/group fields have already been copied above; from here on each Zone
        // property is copied with one setter, so a new Zone field stays behind unless a line is
        // added here.
        target.setAdaptiveStartEnabled(from.isAdaptiveStartEnabled());
        target.setAway(from.isAway());
        target.setAwayMode(from.getAwayMode());
        target.setAwayTemperature(from.getAwayTemperature());
        target.setAwayFrom(from.getAwayFrom());
        target.setAwayTill(from.getAwayTill());
        target.setCurrentHeatingMode(from.getCurrentHeatingMode());
        target.setCurrentTemperature(from.getCurrentTemperature());
        target.setHeatersLocked(from.isHeatersLocked());
        target.setHeatingModeName(from.getHeatingModeName());
        target.setHeatingModeScheduleId(from.getHeatingModeScheduleId());
        target.setHeatingModeTill(from.getHeatingModeTill());
        target.setLastNotificationTime(from.getLastNotificationTime());
        target.setLowerTemperatureLimit(from.getLowerTemperatureLimit());
        target.setManualSchedule(from.isManualSchedule());
        target.setManualTemperature(from.getManualTemperature());
        target.setName(from.getName());
        target.setNotifiedTemperature(from.getNotifiedTemperature());
        target.setOpenWindow(from.isOpenWindow());
        target.setOutdatedTemperature(from.isOutdatedTemperature());
        target.setOpenWindowDetectionEnabled(from.isOpenWindowDetectionEnabled());
        target.setScheduledHeatingMode(from.getScheduledHeatingMode());
        target.setScheduleId(from.getScheduleId());
        target.setScheduleName(from.getScheduleName());
        target.setScheduleUpdateTime(from.getScheduleUpdateTime());
        target.setScheduleTargetTemperature(from.getScheduleTargetTemperature());
        target.setTargetTemperature(from.getTargetTemperature());
        target.setTemperatureCalibration(from.getTemperatureCalibration());
        target.setTemperatureEventsEnabled(from.isTemperatureEventsEnabled());
        target.setToHour(from.getToHour());
        target.setToMinute(from.getToMinute());
        target.setToWeekDay(from.getToWeekDay());
        target.setUpperTemperatureLimit(from.getUpperTemperatureLimit());
        target.setWeekEnergy(from.getWeekEnergy());
        target.setDayEnergy(from.getDayEnergy());
        target.setWeekEnergyPrevious(from.getWeekEnergyPrevious());
        target.setPowerLimitPercent(from.getPowerLimitPercent());
        target.setPowerLimitInterval(from.getPowerLimitInterval());
        target.setPowerLimitModeId(from.getPowerLimitModeId());
    }


    /**
     * Copies the shared group fields first, then every HeaterInfo property one by one; it returns
     * without doing anything if either argument is null.
     */
    public static void copyHeaterContent(HeaterInfo from, HeaterInfo target) {
        if (from == null || target == null) {
            return;
        }

        // First of all copy GroupBaseEntity content
        copyGroupBaseEntityContent(from, target);

        // Each line copies one property, so a field added to HeaterInfo must also be added to this
        // list, or copies will keep the target's old value.
        target.setAutoUpdate(from.isAutoUpdate());
        target.setCalibrationTemperature(from.getCalibrationTemperature());
        target.setCurrentTemperature(from.getCurrentTemperature());
        target.setFirmware(from.getFirmware());
        target.setHardware(from.getHardware());
        target.setHasFirmwareUpdate(from.getHasFirmwareUpdate());
        target.setIp(from.getIp());
        target.setLastSeen(from.getLastSeen());
        target.setLocalPassword(from.getLocalPassword());
        target.setMacId(from.getMacId());
        target.setName(from.getName());
        target.setPlugManualControl(from.isPlugManualControl());
        target.setPlugScheduleId(from.getPlugScheduleId());
        target.setPlugTargetState(from.isPlugTargetState());
        target.setReportingInterval(from.getReportingInterval());
        target.setTargetTemperature(from.getTargetTemperature());
        target.setType(from.getType());
        target.setZone(from.getZone());
        target.setState(from.getState());
        target.setZoneName(from.getZoneName());
        target.setScheduleName(from.getScheduleName());
        target.setRatedPower(from.getRatedPower());
        target.setFirmwareForAutoUpdate(from.getFirmwareForAutoUpdate());
        target.setFwUpdateSkip(from.isFwUpdateSkip());
        target.setFwUpdateTime(from.getFwUpdateTime());
        target.setEnvNo(from.getEnvNo());
        target.setAltNTCOhm(from.getAltNTCOhm());
        target.setAltNTCTempLimit(from.getAltNTCTempLimit());
        target.setAltNTCUse(from.getAltNTCUse());
        target.setDutyLimitPercent(from.getDutyLimitPercent());
        target.setConnectedWiFi(from.getConnectedWiFi());
        target.setBleSettingsTime(from.getBleSettingsTime());
        target.setBleScheduleTime(from.getBleScheduleTime());
        target.setPowerLimitedTime(from.getPowerLimitedTime());
        target.setPowerLimitWarnTime(from.getPowerLimitWarnTime());
        target.setPlugScheduleUpdateTime(from.getPlugScheduleUpdateTime());
    }

    /**
     * Unlike the other copy methods, this one sets id and groupId directly instead of going
     * through copyGroupBaseEntityContent.
     */
    public static void copyUserContent(User from, User target) {
        if (from == null || target == null) {
            return;
        }

        // All account fields are copied, including the password, key pair and token values, so the
        // target ends up with the same credential fields as the source.
        target.setId(from.getId());
        target.setGroupId(from.getGroupId());
        target.setGroupOwner(from.getGroupOwner());
        target.setMagic(from.getMagic());
        target.setPassword(from.getPassword());
        target.setPrivateKey(from.getPrivateKey());
        target.setPublicKey(from.getPublicKey());
        target.setEmail(from.getEmail());
        target.setLocale(from.getLocale());
        target.setTimeZone(from.getTimeZone());
        target.setAppVersion(from.getAppVersion());
        target.setGoogleHomeCode(from.getGoogleHomeCode());
        target.setGoogleHomeCodeRedir(from.getGoogleHomeCodeRedir());
        target.setGoogleHomeToken(from.getGoogleHomeToken());
        target.setGoogleHomeTokenValidTime(from.getGoogleHomeTokenValidTime());
        target.setGoogleHomeRefreshToken(from.getGoogleHomeRefreshToken());
        target.setGoogleHomeLinked(from.getGoogleHomeLinked());
        target.setRegisterTime(from.getRegisterTime());
        target.setResetPasswordToken(from.getResetPasswordToken());
        target.setResetPasswordCode(from.getResetPasswordCode());
        target.setResetRequestTime(from.getResetRequestTime());
        target.setOsDevice(from.getOsDevice());
        target.setOsVersion(from.getOsVersion());
    }


    /**
     * Copies the shared group fields, then the mode's colour, name, target temperature and flags.
     */
    public static void copyHeatingModeContent(HeatingMode from, HeatingMode target) {
        if (from == null || target == null) {
            return;
        }

        // First of all copy GroupBaseEntity content
        copyGroupBaseEntityContent(from, target);

        target.setColor(from.getColor());
        target.setName(from.getName());
        target.setTargetTemperature(from.getTargetTemperature());
        target.setSameTemperatureForAllZones(from.isSameTemperatureForAllZones());
        target.setInUse(from.isInUse());
    }


    /**
     * Copies the shared group fields, then the schedule's metadata; the interval list itself is
     * not part of these setters.
     */
    public static void copyScheduleContent(Schedule from, Schedule target) {
        if (from == null || target == null) {
            return;
        }

        // First of all copy GroupBaseEntity content
        copyGroupBaseEntityContent(from, target);

        target.setZoneId(from.getZoneId());
        target.setGroupScheduleId(from.getGroupScheduleId());
        target.setCode(from.getCode());
        target.setIntervalsCount(from.getIntervalsCount());
        target.setInUse(from.isInUse());
        target.setManual(from.isManual());
        target.setName(from.getName());
        target.setZoneCopyTime(from.getZoneCopyTime());
        target.setUpdateTimeStamp(from.getUpdateTimeStamp());
        target.setTargetComfort(from.getTargetComfort());
        target.setTargetReduced(from.getTargetReduced());
        target.setTargetAF(from.getTargetAF());
    }

    /**
     * Copies the four fields shared by all GroupBaseEntity subclasses; the public copy methods
     * call it before setting their own fields.
     */
    private static void copyGroupBaseEntityContent(GroupBaseEntity from, GroupBaseEntity target) {
        if (from == null || target == null) {
            return;
        }

        target.setId(from.getId());
        target.setGroupId(from.getGroupId());
        target.setGroupName(from.getGroupName());
        target.setUserIsOwner(from.isUserIsOwner());
    }

    /**
     * Copies the cached fromTime/toTime and the dirty and redundant flags together with the
     * day/hour/minute fields, so the target keeps the source's state for the optimise and insert
     * passes.
     */
    public static void copyScheduleIntervalContent(ScheduleInterval from, ScheduleInterval target) {
        if (from == null || target == null) {
            return;
        }

        target.setFromHour(from.getFromHour());
        target.setFromMinute(from.getFromMinute());
        target.setFromTime(from.getFromTime());
        target.setFromWeekDay(from.getFromWeekDay());
        target.setId(from.getId());
        target.setMode(from.getMode());
        target.setToHour(from.getToHour());
        target.setToMinute(from.getToMinute());
        target.setToTime(from.getToTime());
        target.setToWeekDay(from.getToWeekDay());
        target.setDirty(from.isDirty());
        target.setRedundant(from.isRedundant());
    }


    /**
     * Returns name of given entity.
     *
     * @param entity Entity.
     *
     * @return Name or null.
     */
    public static String getName(Entity entity) {
        // Only the four listed entity types have a name here; any other Entity subtype, and null,
        // yields null.
        if (entity != null) {
            if (entity instanceof HeaterInfo) {
                return ((HeaterInfo) entity).getName();
            } else if (entity instanceof HeatingMode) {
                return ((HeatingMode) entity).getName();
            } else if (entity instanceof Schedule) {
                return ((Schedule) entity).getName();
            } else if (entity instanceof Zone) {
                return ((Zone) entity).getName();
            } else {
                return null;
            }
        }

        return null;
    }


    /**
     * Linear search that returns the first element whose ID equals entityId. A null ID, a null
     * list or an empty list returns null at once.
     */
    public static <T extends Entity> T getById(List<T> list, Long entityId) {
        if (entityId != null && list != null && !list.isEmpty())
            for (int i = 0; i < list.size(); i++) {
                T cur = list.get(i);
                // Calling equals on entityId rather than on cur.getId() avoids a null dereference
                // on elements that have no ID yet.
                if (entityId.equals(cur.getId()))
                    return cur;
            }

        return null;
    }


    /**
     * Returns the position of the first element with the given ID, or -1. Unlike getById, a null
     * ID is a valid key: it matches the first element whose ID is also null.
     */
    public static <T extends Entity> int getIndexById(List<T> items, Long id) {
        int result = -1;
        if (items != null) {
            Long curId;
            T cur;
            for (int i = 0, cnt = items.size(); i < cnt; i++) {
                cur = items.get(i);
                curId = cur.getId();
                // Null-aware comparison. For example, if id is null and the list is [id 5, id
                // null], the result is 1.
                if (id == null? curId == null : id.equals(curId)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Checks if given collection contains entity with specified ID.
     *
     * @param list     List to search in.
     * @param entityId Entity ID.
     *
     * @return <i>true</i> if given list contains entity with specified ID; <i>false</i> otherwise.
     */
    public static <T extends Entity> boolean contains(List<T> list, Long entityId) {
        // Inherits getIndexById's null handling, so a null entityId returns true when any element
        // has a null ID.
        return getIndexById(list, entityId) != -1;
    }

    /**
     * @param items List of entities
     * @param item  Some item
     *
     * @return true/false - Contains item into list or not
     */
    public static boolean contains(List<Long> items, Entity item) {
        // Reverse check: searches a list of IDs for the entity's ID. A null entry in the list
        // matches an entity whose ID is null.
        if (items != null && items.size() > 0) {
            for (Long it : items) {
                if (it != null ? it.equals(item.getId()) : item.getId() == null) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Creates default schedule interval list for home.
     *
     * @param timeZone Timezone offset in minutes. If <i>null</i> GMT+0 is assumed.
     *
     * @return Default schedule intervals for home.
     */
    public static List<ScheduleInterval> createScheduleIntervalsHome(Long timeZone) {
        // At first add Anti frost for all the week (w/o timezone handling)
        List<ScheduleInterval> intervals = createConstantModeScheduleInterval(DefaultHeatingModeType.Antifrost.getId());

        // Mon-Fri
        for (int i = 1; i <= 5; i++) {
            // Sleep
            tryAddDefaultInterval(intervals, i, 0, 0, 7, 0, DefaultHeatingModeType.Reduced.getId(), timeZone);
            // Evening
            tryAddDefaultInterval(intervals, i, 17, 0, 22, 0, DefaultHeatingModeType.Comfort.getId(), timeZone);
            // Night
            tryAddDefaultInterval(intervals, i, 22, 0, 23, 59, DefaultHeatingModeType.Reduced.getId(), timeZone);
        }


        // Sat-Sun
        for (int i = 6; i <= 7; i++) {
            // Morning\Night
            tryAddDefaultInterval(intervals, i, 0, 0, 9, 0, DefaultHeatingModeType.Reduced.getId(), timeZone);
            // Day
            tryAddDefaultInterval(intervals, i, 9, 0, 22, 0, DefaultHeatingModeType.Comfort.getId(), timeZone);
            // Night
            tryAddDefaultInterval(intervals, i, 22, 0, 23, 59, DefaultHeatingModeType.Reduced.getId(), timeZone);
        }

        // The loops above only appended and cut intervals, leaving them out of order. This pass
        // sorts them and merges neighbours with the same mode, for example Mon 22:00–23:59 Reduced
        // with Tue 00:00–07:00 Reduced, and drops redundant pieces. Its return value is ignored
        // here.
        optimiseScheduleIntervalsInplace(intervals, false);

        // Worked example for Monday at offset 0: Antifrost covers the whole week, Reduced
        // 00:00–07:00 moves Antifrost to start at 07:01, and Comfort 17:00–22:00 splits Antifrost
        // into 07:01–16:59 and 22:01 onward. Reduced 22:00–23:59 then cuts Comfort back to end at
        // 21:59.
        return intervals;
    }


    /**
     * Creates default schedule interval list for office.
     *
     * @param timeZone Timezone offset in minutes. If <i>null</i> GMT+0 is assumed.
     *
     * @return Default schedule intervals for office.
     */
    public static List<ScheduleInterval> createScheduleIntervalsOffice(Long timeZone) {
        // At first add Anti frost for all the week (w/o timezone handling)
        List<ScheduleInterval> intervals = createConstantModeScheduleInterval(DefaultHeatingModeType.Antifrost.getId());

        // Mon-Fri
        for (int i = 1; i <= 5; i++) {
            // Day
            tryAddDefaultInterval(intervals, i, 9, 0, 17, 0, DefaultHeatingModeType.Comfort.getId(), timeZone);
        }

        // The Comfort day blocks are cut out of the week-long Antifrost interval. Sorting and
        // merging here then yields alternating Antifrost and Comfort intervals.
        optimiseScheduleIntervalsInplace(intervals, false);

        return intervals;

    }

    /**
     * Returns the same week-long Antifrost list as createScheduleIntervalsAntiFreeze.
     */
    public static List<ScheduleInterval> createScheduleIntervalsDefault(Integer currentTemperature) {
        return createConstantModeScheduleInterval(DefaultHeatingModeType.Antifrost.getId());
    }


    /**
     * One interval with the Off mode for the whole week.
     */
    public static List<ScheduleInterval> createScheduleIntervalsOff() {
        return createConstantModeScheduleInterval(DefaultHeatingModeType.Off.getId());
    }


    /**
     * One interval with the Antifrost mode for the whole week.
     */
    public static List<ScheduleInterval> createScheduleIntervalsAntiFreeze() {
        return createConstantModeScheduleInterval(DefaultHeatingModeType.Antifrost.getId());
    }

    /**
     * Every builder starts from this list. It is a mutable ArrayList, so intervals can later be
     * inserted into it in place.
     */
    public static List<ScheduleInterval> createConstantModeScheduleInterval(long modeId) {
        ArrayList<ScheduleInterval> result = new ArrayList<>();
        // Mon 00:00 to Sun 23:59 is the full week that isValidIntervals expects, so this list
        // alone already passes that check.
        result.add(new ScheduleInterval(1, 0, 0, 7, 23, 59, modeId));
        return result;
    }

    /*
    * Adds default schedules interval. If out of week bounds creates normalized schedule (cycled to start of the week).
    * Cycles week both to past and future.
    * */
    private static void tryAddDefaultInterval(List<ScheduleInterval> intervals, int weekDay, int fromHour,
                                              int fromMinute, int toHour, int toMinute, long heatingModeId, Long timeZone) {
        // A null list is ignored without any message, unlike addRangeToScheduleIntervals, which
        // reports null on stderr.
        if (intervals == null) {
            return;
        }

        // The offset is in minutes and is added directly to the local start and end; null means no
        // shift.
        int offset = timeZone != null ? timeZone.intValue() : 0;
        // Minutes since the start of the given day after the offset; this can be negative or go
        // past 24 hours.
        long from = fromHour * 60 + fromMinute + offset;
        long to = toHour * 60 + toMinute + offset;
        // Ranges that fail the check are dropped silently, so a large offset can make a default
        // block disappear.
        if (isValidRangeForInterval(from, to)) {
            int shiftedFromHour = (int) (from / 60);
            int shiftedToHour = (int) (to / 60);
            int shiftedFromMinute = (int) (from % 60);
            int shiftedToMinute = (int) (to % 60);
            // Java's / and % round toward zero, so negative values need a borrow. For example,
            // from = -30 gives hour 0 and minute -30, which this corrects to hour -1, minute 30.
            if (from < 0 && shiftedFromMinute != 0) {
                shiftedFromHour -= 1;
                shiftedFromMinute = 60 + shiftedFromMinute;
            }
            if (to < 0 && shiftedToMinute != 0) {
                shiftedToHour -= 1;
                shiftedToMinute = 60 + shiftedToMinute;
            }
            // Moves the day-relative hours into week hours (Monday is day 0). Values below 0 or
            // past the week end are left for the normaliser to wrap.
            shiftedFromHour += 24 * (weekDay - 1);
            shiftedToHour += 24 * (weekDay - 1);
            // Example: Monday 00:00–07:00 at offset -60 gives hours -1..6. The normaliser wraps
            // these to 167..174 and splits the block into Sun 23:00–23:59 and Mon 00:00–06:00.
            tryAddNormalizedIntervalsInplace(intervals, shiftedFromHour, shiftedFromMinute, shiftedToHour, shiftedToMinute, heatingModeId);
        }
    }

    /**
     * Encodes schedule timings for device.
     *
     * @param intervals List of intervals to be encoded.
     *
     * @return HEX-string with encoded schedule intervals.
     */
    public static String encodeScheduleIntervalsForDevice(List<ScheduleInterval> intervals, long keyId) {
        // A null list is treated as empty, so the loop does nothing and a zero-length array is
        // hex-encoded.
        int intervalsCount = intervals != null ? intervals.size() : 0;
        // Each interval takes a fixed 32 bytes: eight ints at four bytes each.
        byte[] encoded = new byte[intervalsCount * 32];
        ScheduleInterval curInterval;
        byte[] block;
        for (int i = 0; i < intervalsCount; i++) {
            // For each interval encode its data
            curInterval = intervals.get(i);
            // The mode ID is cast to int in the timing array below, so only its low 32 bits are
            // sent.
            long modeId = curInterval.getMode();
            Integer targetTemperature = curInterval.getTargetTemperature();
            // Intervals without their own temperature are sent with the Off mode's default
            // temperature.
            if (targetTemperature == null) {
                targetTemperature = DefaultHeatingModeType.Off.getDefaultTemperature();
            }
            /*
             timing structure: <mode id><from hour> <from min> <from weekday> <to hour> <to min> <to weekday> <target temperature>
          * */
            int[] timings = {(int) modeId,
                    curInterval.getFromHour(),
                    curInterval.getFromMinute(),
                    curInterval.getFromWeekDay(),
                    curInterval.getToHour(),
                    curInterval.getToMinute(),
                    curInterval.getToWeekDay(),
                    targetTemperature};
            // Field order in the block is mode, from hour/minute/weekday, to hour/minute/weekday,
            // temperature. decodeScheduleIntervals reads the fields back in the same order.
            block = DataEncoder.encodeIntsToLittleEndianBytes(timings, 0, timings.length);
            // A single bad block discards the whole result instead of sending a partial schedule.
            if (block == null || block.length != 32) {
                System.err.println("EntityUtils.encodeScheduleIntervalsForDevice broken encoding");
                encoded = null;
                break;
            } else {
                // Block i is written at byte offset i*32. For example, the third interval fills
                // bytes 64..95.
                System.arraycopy(block, 0, encoded, i * 32, 32);
            }
        }

        // An encoding failure is reported as an empty string, not null.
        return encoded != null ? DataEncoder.bytesToHex(encoded, false) : "";
    }

    /**
     * Decodes schedule timings from device.
     *
     * @param timingsHex String with timings in HEX encoding.
     *
     * @return List of decoded timings. If some error occurred, <i>null</i> is returned.
     */
    public static List<ScheduleInterval> decodeScheduleIntervals(String timingsHex, long keyId) {
        // Null or empty input decodes to an empty list, not null.
        if (timingsHex == null || timingsHex.length() <= 0) {
            return new ArrayList<>(0);
        }

        // timingsHex - <mode id><from hour> <from min> <from weekday> <to hour> <to min> <to weekday> <target temperature>;
        byte[] encoded = DataEncoder.hexToBytes(timingsHex);
        // Integer division drops any trailing bytes that do not make a full 32-byte block. For
        // example, 70 bytes decode as 2 intervals. A null byte array yields 0 intervals.
        int intervalsCount = (encoded != null ? encoded.length : 0) / 32;
        ArrayList<ScheduleInterval> result = new ArrayList<>(intervalsCount);
        // i runs -1, -2, … alongside the block index, so the decoded intervals get negative IDs in
        // order.
        for (long i = -1, curInterval = 0; curInterval < intervalsCount; i--, curInterval++) // IDs of decoded intervals are negative
        {
            // Decodes the 8 ints of block curInterval from the byte range [curInterval*32,
            // (curInterval+1)*32).
            int[] cur = DataEncoder.decodeIntsFromLittleEndianBytes(encoded, (int) curInterval * 32, (int) (curInterval + 1) * 32);

            // Any block that does not yield exactly 8 ints makes the whole call return null; the
            // message goes to stderr.
            if (cur == null || cur.length != 8) {
                System.err.println("EntityUtils.decodeScheduleIntervals broken encoding");
                result = null;
                break;
            } else {
                int modeId = cur[0];
                int fromHour = cur[1];
                int fromMinute = cur[2];
                int fromWeekDay = cur[3];
                int toHour = cur[4];
                int toMinute = cur[5];
                int toWeekDay = cur[6];
                int targetTemperature = cur[7];
                // Create new entity
                ScheduleInterval entity = new ScheduleInterval();
                // The dirty and redundant flags are not set here, so the decoded interval keeps
                // the defaults from the no-argument constructor.
                entity.setId(i);
                entity.setMode(modeId);
                entity.setTargetTemperature(targetTemperature);
                entity.setFromHour(fromHour);
                entity.setFromMinute(fromMinute);
                entity.setFromWeekDay(fromWeekDay);
                // The cached from and to times are derived from weekday/hour/minute, so the
                // decoded interval is ready for the ordering and overlap checks that use those
                // times.
                entity.setFromTime(ScheduleInterval.getIntervalTime(fromWeekDay, fromHour, fromMinute));
                entity.setToHour(toHour);
                entity.setToMinute(toMinute);
                entity.setToWeekDay(toWeekDay);
                entity.setToTime(ScheduleInterval.getIntervalTime(toWeekDay, toHour, toMinute));
                result.add(entity);
            }
        }

        return result;
    }

    /**
     * Checks if given range is valid for specified interval.
     *
     * @param from Start time.
     * @param to   Finish time.
     *
     * @return <i>true</i> if given range is valid; <i>false</i> otherwise.
     */
    public static boolean isValidRangeForInterval(long from, long to) {
        // Empty and reversed ranges are rejected: to must be at least one minute after from.
        if (from >= to) {
            return false;
        }

        // Hours use truncating division. A value of -959 minutes still gives hour -15 and passes,
        // while 3780 minutes (hour 63) fails the upper bound.
        int fromHour = (int) (from / 60);
        int toHour = (int) (to / 60);
        // Accepts start and end hours from -15 up to 62. This leaves room for the timezone shift
        // before the caller adds the day offset.
        return fromHour >= -(MAX_TIMEZONE_OFFSET) && fromHour <= 62 &&
                toHour >= -(MAX_TIMEZONE_OFFSET) && toHour <= 62;
    }

    /**
     * Returns day indexes of week that are spanned by given interval.
     *
     * @param interval Interval from which days bit mask should be created.
     *
     * @return Bit mask (Monday is zero bit - bit[0]) of days spanned by given interval.
     */
    public static long getDaysBitMask(ScheduleInterval interval) {
        // Bit 0 is Monday. An interval from weekday 2 to 4 (Tue–Thu) sets bits 1, 2 and 3, giving
        // 14. A null interval gives 0.
        long result = 0;
        if (interval != null) {
            // Each weekday index is visited once, starting from 0, so every day in the span ends
            // up as a single set bit.
            for (int i = interval.getFromWeekDay(); i <= interval.getToWeekDay(); i++) {
                result = MathUtils.toggleBit(result, i - 1);
            }
        }

        return result;
    }

    /**
     * Checks if given schedule intervals list is valid. Valid list should cover all the week
     * from Mon 00:00 to Sunday 23:59 and should have no holes in between.
     *
     * @param intervals List of intervals to be checked.
     *
     * @return <i>true</i> if given list is valid; <i>false</i> otherwise.
     */
    public static boolean isValidIntervals(List<ScheduleInterval> intervals) {
        // Null and empty lists are invalid.
        int cnt = intervals != null ? intervals.size() : 0;
        if (cnt > 0) {
            for (int i = 0; i < cnt; i++) {
                ScheduleInterval cur = intervals.get(i);
                // The cached times of every interval are recomputed from weekday/hour/minute
                // before checking, so this check changes the passed intervals.
                cur.setFromTime(ScheduleInterval.getIntervalTime(cur.getFromWeekDay(),
                        cur.getFromHour(), cur.getFromMinute()));
                cur.setToTime(ScheduleInterval.getIntervalTime(cur.getToWeekDay(),
                        cur.getToHour(), cur.getToMinute()));
            }
            // The first interval must start at Monday 00:00, which is time 0.
            if (intervals.get(0).getFromTime() == 0) {
                // 7*24*60-1 = 10079 is the time of Sunday 23:59, the week's last minute.
                if (intervals.get(cnt - 1).getToTime() == 7 * 24 * 60 - 1) {
                    ScheduleInterval prev = null;
                    for (int i = 0; i < cnt; i++) {
                        ScheduleInterval cur = intervals.get(i);
                        // Times are inclusive minutes, so each interval must start exactly one
                        // minute after the previous one ends. An unsorted list, an overlap or a
                        // gap fails.
                        if (prev != null && cur.getFromTime() != prev.getToTime() + 1) {
                            return false;
                        }
                        prev = cur;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Inserts new custom interval to existing list enriching "right side" of the range.
     *
     * @param from         Start time.
     * @param to           Finish time.
     * @param mode         Mode ID.
     * @param daysBitMask  Days bit mask into what should be inserted.
     * @param intervals    Current intervals list to enrich.
     * @param keepRedundant If to keep redundant intervals inside intervals list.
     *
     * @return <i>true</i> if nothing was inserted or the optimised list fits the maximum interval count;
     * <i>false</i> if intervals had to be trimmed.
     * <i>null</i> indicated some severe problem (check stderr).
     */
    public static Boolean addRangeToScheduleIntervals(long from, long to, long mode, long daysBitMask,
                                                      List<ScheduleInterval> intervals, boolean keepRedundant) {
        // Unlike an invalid range, which returns null with no message, a null list is also
        // reported on stderr.
        if (intervals == null) {
            System.err.println("ScheduleUtils.insertCustomInterval intervals is null!");
            return null;
        }

        // from and to are minutes relative to the first selected day; see isValidRangeForInterval
        // for the allowed span.
        if (!isValidRangeForInterval(from, to)) {
            return null;
        }


        // Hour and minute are split the same way as in tryAddDefaultInterval, including the borrow
        // for negative values. For example, -90 becomes hour -2, minute 30.
        int fromHour = (int) (from / 60);
        int toHour = (int) (to / 60);
        int fromMinute = (int) (from % 60);
        int toMinute = (int) (to % 60);
        if (from < 0 && fromMinute != 0) {
            fromHour -= 1;
            fromMinute = 60 + fromMinute;
        }
        if (to < 0 && toMinute != 0) {
            toHour -= 1;
            toMinute = 60 + toMinute;
        }

        boolean result = false;
        // Only bits 0..6 of the mask are read (Monday to Sunday); higher bits are ignored.
        for (int daysIdx = 0; daysIdx < 7; daysIdx++) {
            if (isBitSet(daysBitMask, daysIdx)) {
                // The same range is added once per selected day, shifted by 24 hours per day
                // index. The normaliser wraps any copy that runs past Sunday into Monday.
                result |= tryAddNormalizedIntervalsInplace(intervals, fromHour + 24 * daysIdx,
                        fromMinute, toHour + 24 * daysIdx, toMinute, mode);
            }
        }

        // Optimising only runs if at least one interval was actually inserted. Its result is true
        // when no trimming to MAX_SCHEDULE_INTERVAL_COUNT was needed.
        if (result) {
            result = optimiseScheduleIntervalsInplace(intervals, keepRedundant);
        } else {
            // If nothing was inserted, for example because the range was already covered by the
            // same mode, the list is unchanged and counts as fitting.
            result = true;
        }

        return result;
    }

    /*
    * Tries to normalize hours to week range and adds new schedule intervals. If overflow week bounds it will cycle to
    * start of the week.
    * */
    private static boolean tryAddNormalizedIntervalsInplace(List<ScheduleInterval> intervals, int fromHour,
                                                            int fromMinute, int toHour, int toMinute, long mode) {
        // at first normalize (out of the week bounds) dates
        if (fromHour < 0) {
            // A negative start, caused by a negative offset on Monday, is shifted forward one
            // week; the end moves with it so the length is kept.
            fromHour += 7 * 24;
            toHour += 7 * 24;
        } else if (fromHour > 7 * 24) {
            // Only one week is added or subtracted, so the input is expected to lie within one
            // week of the valid range.
            fromHour -= 7 * 24;
            toHour -= 7 * 24;
        }

        // The hour within its day. For example, hour 174 gives 6, which is 06:00.
        int fromHourOfDay = fromHour % 24;
        int toHourOfDay = toHour % 24;

        boolean result = false;

        // Zero-based day index; ScheduleInterval weekdays are one-based, hence the +1 below.
        int fromWeekDay = fromHour / 24;

        int toWeekDay = toHour / 24;          // Detect desired range overflow

        // The end falls after Sunday, so the range is split at the week boundary and the rest
        // wraps to Monday.
        if (toWeekDay > 6) {
            // In this case first add interval .. - Sun + interval Mon - ..
            ScheduleInterval part = new ScheduleInterval(fromWeekDay + 1, fromHourOfDay, fromMinute, 7, 23, 59, mode);
            // First part: from the start up to Sun 23:59.
            result |= insertScheduleIntervalInplace(intervals, part);
            // Second part: Mon 00:00 up to the wrapped end. toWeekDay - 6 maps day index 7 to
            // weekday 1 (Monday).
            part = new ScheduleInterval(1, 0, 0, toWeekDay - 6, toHourOfDay, toMinute, mode);
            result |= insertScheduleIntervalInplace(intervals, part);
        } else {
            // Range within the week: a single interval with one-based weekdays.
            ScheduleInterval interval = new ScheduleInterval(fromWeekDay + 1, fromHourOfDay, fromMinute, toWeekDay + 1, toHourOfDay, toMinute, mode);
            result |= insertScheduleIntervalInplace(intervals, interval);
        }

        return result;
    }

    /**
     * Brings an edited interval list back to a full, ordered week. It returns true when no
     * trimming to MAX_SCHEDULE_INTERVAL_COUNT was needed, and false when intervals were folded
     * away to fit.
     */
    private static boolean optimiseScheduleIntervalsInplace(List<ScheduleInterval> intervals, boolean keepRedundant) {
        // Sorts by cached start time. Collections.sort is stable, so intervals with equal start
        // keep their relative order.
        Collections.sort(intervals, new Comparator<ScheduleInterval>() {
            @Override
            public int compare(ScheduleInterval lhs, ScheduleInterval rhs) {
                // Ascending order (early date goes first)
                int lhs_from_time = lhs.getFromTime();
                int rhs_from_time = rhs.getFromTime();
                if (lhs_from_time < rhs_from_time) {
                    return -1;
                } else if (lhs_from_time == rhs_from_time) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // Holds every interval removed in this pass. They are put back at the end only when
        // keepRedundant is set.
        ArrayList<ScheduleInterval> redundant = new ArrayList<>();

        // Remove danglers (intervals shorter than 1 minute)
        for (ScheduleInterval it : intervals) {
            // Intervals whose to time is not after their from time are marked redundant; those
            // already marked are simply collected.
            if (!it.isRedundant() && it.getToTime() - it.getFromTime() < 1) {
                it.setRedundant(true);
                it.setDirty(true);
            }

            if (it.isRedundant()) {
                redundant.add(it);
            }
        }

        // From here on the list holds only active intervals, in start-time order.
        intervals.removeAll(redundant);

        // Shift intervals to keep week cycled. First interval should intersect zero time. Last interval also.
        if (intervals.size() > 0) {
            // If the earliest interval starts after Monday 00:00, it is pulled back to 0 so the
            // week has no leading hole.
            ScheduleInterval first = intervals.get(0);
            if (first.getFromTime() != 0) {
                first.setFromWeekDay(1);
                first.setFromHour(0);
                first.setFromMinute(0);
                first.setFromTime(0);
                first.setDirty(true);
            }

            // Time of Sun 23:59, the last minute of the week, used to clamp end times.
            int time = ScheduleInterval.getIntervalTime(7, 23, 59);
            for (int i = 0; i < intervals.size() - 1; i++) {
                ScheduleInterval cur = intervals.get(i);
                ScheduleInterval next = intervals.get(i + 1);
                // An interval that ends past the week is clamped to Sun 23:59.
                if (cur.getToTime() > time) {
                    cur.setToWeekDay(7);
                    cur.setToHour(23);
                    cur.setToMinute(59);
                    cur.setToTime(time);
                    cur.setDirty(true);
                }

                // Makes each next interval start exactly one minute after the current one ends.
                // This closes a gap by pulling next back and resolves an overlap by pushing next
                // forward, so the earlier interval wins.
                if (cur.getToTime() != next.getFromTime() - 1) {
                    int toWeekDay = cur.getToWeekDay();
                    int toHour = cur.getToHour();
                    // Adds one minute with carry. For example, Tue 23:59 becomes Wed 00:00, while
                    // Sun 23:59 stays at Sun 23:59 because there is no later minute.
                    int toMinute = cur.getToMinute() + 1;
                    if (toMinute == 60) {
                        toHour += 1;
                        if (toHour == 24) {
                            toWeekDay += 1;
                            if (toWeekDay == 8) {
                                toWeekDay = 7;
                                toHour = 23;
                                toMinute = 59;
                            } else {
                                toHour = 0;
                                toMinute = 0;
                            }

                        } else {
                            toMinute = 0;
                        }
                    }
                    // The start of next is rewritten together with its cached time, so the merge
                    // and trim steps below compare up-to-date values.
                    next.setFromWeekDay(toWeekDay);
                    next.setFromHour(toHour);
                    next.setFromMinute(toMinute);
                    next.setFromTime(ScheduleInterval.getIntervalTime(toWeekDay, toHour, toMinute));
                    next.setDirty(true);
                }
            }

            // The last interval is stretched or clamped to end at Sun 23:59, which closes any
            // trailing hole.
            ScheduleInterval last = intervals.get(intervals.size() - 1);
            if (last.getToTime() != time) {
                last.setToWeekDay(7);
                last.setToHour(23);
                last.setToMinute(59);
                last.setToTime(time);
                last.setDirty(true);
            }
        }


        // First merge sequential intervals with the same mode OR consist 1 minute (to merge danglers into next intervals)
        for (int i = 0; i < intervals.size() - 1; i++) {
            // Neighbours are merged when they share a mode or when next lasts under two minutes.
            // In both cases cur absorbs next's end.
            ScheduleInterval cur = intervals.get(i);
            ScheduleInterval next = intervals.get(i + 1);
            // Merge sequential intervals with the same mode IDs OR with duration 1 minute (danglers are added to next intervals)
            if (canAppendSequentialIntervals(cur, next)) {
                // cur takes over next's end; next is marked redundant and removed.
                appendSequentialIntervals(cur, next);
                redundant.add(next);
                intervals.remove(next);
                // The step back makes the loop compare the same cur with its new neighbour, so a
                // run like A, A, A collapses into one interval.
                i--;    // If intervals merged make one step back
            }
        }

        // second merge zero-intervals with 1 minute size to keep week cycled.
        if (intervals.size() >= 2) {
            // The merge loop above can only fold a short interval into the one before it, so a
            // short first interval is handled here by folding it forward.
            ScheduleInterval first = intervals.get(0);
            ScheduleInterval second = intervals.get(1);

            // A first interval of under two minutes is absorbed by extending the second one back
            // to its start.
            if ((first.getToTime() - first.getFromTime()) < 2) {
                appendSequentialIntervalsBackwards(first, second);
                redundant.add(first);
                intervals.remove(first);
            }
        }

        // Trims count of given schedule to maximum allowed count
        int cnt = Math.max(intervals.size() - MAX_SCHEDULE_INTERVAL_COUNT, 0);
        // True only if the list already fits; any trimming below makes the method return false.
        boolean startAndEndMerged = cnt == 0;
        // Each round removes one interval by merging the shortest into a neighbour, until the
        // count is MAX_SCHEDULE_INTERVAL_COUNT.
        while (cnt > 0) {
            // Part of schedule intervals are too many
            // Remove shortest intervals
            int shortestIdx = -1;
            // Scanning from the end with a strict < keeps the last of several equally short
            // intervals. For example, with durations [5, 2, 9, 2] index 3 is chosen.
            int shortestDuration = Integer.MAX_VALUE;
            // Look for shorter interval starting from the end of the list
            int curIdx = intervals.size() - 1;
            // Duration is measured as to time minus from time over the cached values.
            while (curIdx >= 0) {
                // Looking for shortest interval
                ScheduleInterval si = intervals.get(curIdx);
                int duration = si.getToTime() - si.getFromTime();
                if (duration < shortestDuration) {
                    shortestDuration = duration;
                    shortestIdx = curIdx;
                }

                curIdx--;
            }
            // extend previous interval
            if (shortestIdx == -1) {
                // Only reachable on an empty list; the loop stops and leaves the list untouched.
                System.err.println("EntityUtils.optimiseScheduleIntervalsInplace broken state 2");
                break;
            } else if (shortestIdx > 0) {
                // The shortest interval is absorbed by its predecessor, which takes over its end
                // time and mode coverage.
                ScheduleInterval cur = intervals.get(shortestIdx - 1);
                ScheduleInterval next = intervals.get(shortestIdx);
                appendSequentialIntervals(cur, next);
                redundant.add(next);
                intervals.remove(next);
            }
            // extend next interval (if interval is first)
            else if (shortestIdx < intervals.size() - 1) {
                // The shortest interval is the first, so the following interval is extended back
                // over it.
                ScheduleInterval cur = intervals.get(shortestIdx);
                ScheduleInterval next = intervals.get(shortestIdx + 1);
                appendSequentialIntervalsBackwards(cur, next);
                redundant.add(cur);
                intervals.remove(cur);
            } else {
                // A single remaining interval cannot be merged; the loop stops.
                System.err.println("EntityUtils.optimiseScheduleIntervalsInplace broken state 1 ");
                break;
            }

            cnt--;
        }

        // When requested, the removed intervals are appended after the active ones, still flagged
        // redundant, so callers can see what changed.
        if (keepRedundant) {
            intervals.addAll(redundant);
        }

        // The name aside, this only reports whether trimming was avoided.
        return startAndEndMerged;
    }

    private static boolean intersects(ScheduleInterval a, ScheduleInterval b) {
        // Closed ranges, so touching endpoints count: an interval ending at minute 100 intersects
        // one starting at minute 100.
        return a.getFromTime() <= b.getToTime() && b.getFromTime() <= a.getToTime();
    }

    /*
       Merge sequential intervals with the same mode IDs OR with duration less than 2 minutes (danglers are added to next intervals)
    */
    private static boolean canAppendSequentialIntervals(ScheduleInterval a, ScheduleInterval b) {
        // Same mode, or b lasts 0 or 1 minute by cached time. The second case folds tiny leftovers
        // into the interval before them.
        return a.getMode() == b.getMode() || (b.getToTime() - b.getFromTime() < 2);
    }


    /*
       Extends current interval to the end of the next one and marks the next one redundant
    */
    private static void appendSequentialIntervals(ScheduleInterval cur, ScheduleInterval next) {
        // cur takes over next's end fields and cached time. The caller must remove next from the
        // active list, because it is only flagged here.
        cur.setToTime(next.getToTime());
        cur.setToWeekDay(next.getToWeekDay());
        cur.setToHour(next.getToHour());
        cur.setToMinute(next.getToMinute());
        cur.setDirty(true);
        next.setRedundant(true);
        next.setDirty(true);
    }

    /*
       Extends second interval back to the start of the first one and marks the first one redundant
    */
    private static void appendSequentialIntervalsBackwards(ScheduleInterval first, ScheduleInterval second) {
        // second takes over first's start fields and cached time. The caller removes first, which
        // this method only flags.
        second.setFromTime(first.getFromTime());
        second.setFromWeekDay(first.getFromWeekDay());
        second.setFromHour(first.getFromHour());
        second.setFromMinute(first.getFromMinute());
        second.setDirty(true);
        first.setRedundant(true);
        first.setDirty(true);
    }

    /**
     * Fits the new interval into the list by cutting or splitting every active interval it
     * overlaps, then appends it. It returns true if the list changed, and false if the interval
     * was rejected or already covered.
     */
    private static boolean insertScheduleIntervalInplace(List<ScheduleInterval> intervals, ScheduleInterval interval) {
        if (intervals == null || interval == null) {
            return false;
        }

        // Redundant or zero/negative-length candidates are refused without changing the list.
        if (interval.isRedundant() || interval.getToTime() <= interval.getFromTime()) {
            return false;
        }

        // If an existing interval with the same mode already covers the new one, just discard the new interval
        for (ScheduleInterval it : intervals) {
            // An active interval of the same mode that covers the whole new range makes the
            // insertion pointless. The candidate is flagged redundant and the list is left as it
            // was.
            if (!it.isRedundant() && it.getFromTime() <= interval.getFromTime() && it.getToTime() >= interval.getToTime() && it.getMode() == interval.getMode()) {
                interval.setRedundant(true);
                interval.setDirty(true);
                return false;
            }
        }

        // Analyse intervals and break what should be broken
        ScheduleInterval breaked;
        // Split-off left parts are collected here and added after the loop, because adding them to
        // the list during the for-each iteration would throw ConcurrentModificationException.
        List<ScheduleInterval> separated = new ArrayList<>();
        for (ScheduleInterval it : intervals) {
            if (it.isRedundant()) {
                continue;
            }

            // Redundant intervals were skipped above; each active interval that overlaps is
            // handled by one of four cases.
            if (intersects(it, interval)) {
                // The existing interval lies entirely inside the new one, so it is only flagged;
                // it is removed later by the optimise pass.
                if (it.getFromTime() >= interval.getFromTime() && it.getToTime() <= interval.getToTime()) {
                    // Total overlap >> Remove existing (entire interval)
                    it.setRedundant(true);
                    it.setDirty(true);
                } else if (it.getFromTime() >= interval.getFromTime() && it.getToTime() > interval.getToTime()) {
                    // Right overlap >> Shift right side
                    int toWeekDay = interval.getToWeekDay();
                    // The existing interval starts inside the new one and runs past it, so its
                    // start moves to one minute after the new end.
                    int toHour = interval.getToHour();
                    // Adds one minute with carry. For example, Mon 23:59 becomes Tue 00:00. At Sun
                    // 23:59 the value is clamped, which leaves at most a zero-length remainder
                    // that the check below flags.
                    int toMinute = interval.getToMinute() + 1;
                    if (toMinute == 60) {
                        toHour += 1;
                        if (toHour == 24) {
                            toWeekDay += 1;
                            if (toWeekDay == 8) {
                                toWeekDay = 7;
                                toHour = 23;
                                toMinute = 59;
                            } else {
                                toHour = 0;
                                toMinute = 0;
                            }

                        } else {
                            toMinute = 0;
                        }
                    }
                    // Only the start moves; the existing interval keeps its end and mode.
                    it.setFromWeekDay(toWeekDay);
                    it.setFromHour(toHour);
                    it.setFromMinute(toMinute);
                    it.setFromTime(ScheduleInterval.getIntervalTime(toWeekDay, toHour, toMinute));
                    // If nothing is left after the shift, the interval is flagged redundant.
                    if (it.getToTime() - it.getFromTime() < 1) {
                        it.setRedundant(true);
                    }
                    it.setDirty(true);
                } else if (it.getFromTime() < interval.getFromTime() && it.getToTime() <= interval.getToTime()) {
                    // Left overlap >> Shift left side
                    int fromWeekDay = interval.getFromWeekDay();
                    // The existing interval starts before the new one and ends inside it, so its
                    // end moves to one minute before the new start.
                    int fromHour = interval.getFromHour();
                    // Subtracts one minute with borrow. For example, Wed 00:00 becomes Tue 23:59,
                    // while Mon 00:00 is clamped to Mon 00:00.
                    int fromMinute = interval.getFromMinute() - 1;
                    if (fromMinute == -1) {
                        fromHour -= 1;
                        if (fromHour == -1) {
                            fromWeekDay -= 1;
                            if (fromWeekDay == 0) {
                                fromWeekDay = 1;
                                fromHour = 0;
                                fromMinute = 0;
                            } else {
                                fromHour = 23;
                                fromMinute = 59;
                            }
                        } else {
                            fromMinute = 59;
                        }
                    }
                    // Only the end moves; the existing interval keeps its start and mode.
                    it.setToWeekDay(fromWeekDay);
                    it.setToHour(fromHour);
                    it.setToMinute(fromMinute);
                    it.setToTime(ScheduleInterval.getIntervalTime(fromWeekDay, fromHour, fromMinute));
                    if (it.getToTime() - it.getFromTime() < 1) {
                        it.setRedundant(true);
                    }
                    it.setDirty(true);
                } else {
                    // Interval will be in the middle >> Break it into 2 parts
                    int fromWeekDay = it.getFromWeekDay();
                    // The new interval lies strictly inside the existing one, so the existing
                    // interval is split. Its original start is saved for the left part.
                    int fromHour = it.getFromHour();
                    int fromMinute = it.getFromMinute();
                    int newFromWeekDay = interval.getToWeekDay();
                    int newFromHour = interval.getToHour();
                    // The start of the right part is one minute after the new end, with the same
                    // carry rules as above.
                    int newFromMinute = interval.getToMinute() + 1;
                    if (newFromMinute == 60) {
                        newFromHour += 1;
                        if (newFromHour == 24) {
                            newFromWeekDay += 1;
                            if (newFromWeekDay == 8) {
                                newFromWeekDay = 7;
                                newFromHour = 23;
                                newFromMinute = 59;
                            } else {
                                newFromHour = 0;
                                newFromMinute = 0;
                            }

                        } else {
                            newFromMinute = 0;
                        }
                    }
                    int newToWeekDay = interval.getFromWeekDay();
                    int newToHour = interval.getFromHour();
                    // The end of the left part is one minute before the new start, with the same
                    // borrow rules as above.
                    int newToMinute = interval.getFromMinute() - 1;
                    if (newToMinute == -1) {
                        newToHour -= 1;
                        if (newToHour == -1) {
                            newToWeekDay -= 1;
                            if (newToWeekDay == 0) {
                                newToWeekDay = 1;
                                newToHour = 0;
                                newToMinute = 0;
                            } else {
                                newToHour = 23;
                                newToMinute = 59;
                            }
                        } else {
                            newToMinute = 59;
                        }
                    }
                    // Existing interval keeps the part after the new one
                    it.setFromWeekDay(newFromWeekDay);
                    // Example: Antifrost Mon 00:00–Sun 23:59 split by Comfort Mon 07:00–17:00
                    // keeps Mon 17:01–Sun 23:59 here. The new left part covers Mon 00:00–06:59.
                    it.setFromHour(newFromHour);
                    it.setFromMinute(newFromMinute);
                    it.setFromTime(ScheduleInterval.getIntervalTime(newFromWeekDay, newFromHour, newFromMinute));
                    if (it.getToTime() - it.getFromTime() < 1) {
                        it.setRedundant(true);
                    }
                    it.setDirty(true);
                    // Part before the new interval
                    breaked = new ScheduleInterval();
                    // The left part copies only the mode and times from the original; no ID is
                    // set, and it is flagged dirty below.
                    breaked.setMode(it.getMode());
                    breaked.setFromWeekDay(fromWeekDay);
                    breaked.setFromHour(fromHour);
                    breaked.setFromMinute(fromMinute);
                    breaked.setFromTime(ScheduleInterval.getIntervalTime(fromWeekDay, fromHour, fromMinute));
                    breaked.setToWeekDay(newToWeekDay);
                    breaked.setToHour(newToHour);
                    breaked.setToMinute(newToMinute);
                    breaked.setToTime(ScheduleInterval.getIntervalTime(newToWeekDay, newToHour, newToMinute));
                    if (breaked.getToTime() - breaked.getFromTime() < 1) {
                        breaked.setRedundant(true);
                    }
                    breaked.setDirty(true);
                    // Every left part is kept in the separated list, including one flagged
                    // redundant, and all of them are added below.
                    separated.add(breaked);
                }
            }
        }

        // The list is now in no particular order and can have one-minute gaps;
        // optimiseScheduleIntervalsInplace sorts and closes them.
        intervals.addAll(separated);    // If something was broken add them to resulting list
        // Finally add current interval to result list representing complete schedule
        intervals.add(interval);

        return true;
    }

    /**
     * Parses firmware version string and returns its array representation.
     *
     * @param firmwareVersion Firmware version string.
     *
     * @return Parts of version representation. Version string could be as follows:
     * <version v-prefized> <version> <version + description> <firmware>
     * Firmware <major>.<minor> <firmware> v<major>.<minor> ...
     */
    private static int[] parseFirmwareVersion(String firmwareVersion) {
        // Null or empty strings fall through to the unknown-version result {0}.
        if (firmwareVersion != null && firmwareVersion.length() > 0) {
            // If the string does not start with a digit, parsing starts just after the first
            // lowercase 'v'. Without a 'v', indexOf returns -1, so the index is 0 again and the
            // check below rejects it.
            int firstDigitIdx = Character.isDigit(firmwareVersion.charAt(0))? 0 : firmwareVersion.indexOf("v") + 1;
            // The chosen start must be a digit; otherwise the string counts as unknown.
            if (!(firstDigitIdx < firmwareVersion.length() && Character.isDigit(firmwareVersion.charAt(firstDigitIdx)))) {
                firstDigitIdx = -1;
            }
            if (firstDigitIdx != -1)// Seems this is FW version in raw format or with prefixed 'v' symbol. Just get it
            {
                int spaceIdx = firmwareVersion.indexOf(" ", firstDigitIdx + 1);
                // With no space after the start, the rest of the string is used.
                firmwareVersion = spaceIdx == -1 ? firmwareVersion.substring(firstDigitIdx) : firmwareVersion.substring(firstDigitIdx, spaceIdx);
                String[] vParts = firmwareVersion.split("\\.");
                int vPartsCount = vParts.length;
                if (vPartsCount > 0) {
                    int[] vPartInts = new int[vPartsCount];
                    for (int i = 0; i < vPartsCount; i++) {
                        String vPart = vParts[i];
                        int len = vPart.length();
                        char cur;
                        int _i = 0;
                        int firstParsingSymbolIdx = -1;
                        // Finds the first digit of the part; a part without digits becomes 0.
                        while (_i < len) {
                            cur = vPart.charAt(_i);
                            if (Character.isDigit(cur)) {
                                firstParsingSymbolIdx = _i;
                                break;
                            }
                            _i++;
                        }
                        if (firstParsingSymbolIdx != -1) {
                            int lastParsingSymbolIdx = firstParsingSymbolIdx + 1;
                            if (firstParsingSymbolIdx != -1) {

                                // Scans back from the end for the last digit so trailing letters
                                // are dropped. For example, "1a" parses as 1, and "12" keeps both
                                // digits.
                                _i = len - 1;
                                while (_i > firstParsingSymbolIdx) {
                                    cur = vPart.charAt(_i);
                                    if (Character.isDigit(cur)) {
                                        lastParsingSymbolIdx = _i + 1;
                                        break;
                                    }
                                    _i--;
                                }
                            }
                            // Letters between the first and last digit remain: "3rc1" stays whole,
                            // fails to parse and becomes 0.
                            vPart = vPart.substring(firstParsingSymbolIdx, lastParsingSymbolIdx);
                            try {
                                vPartInts[i] = Integer.parseInt(vPart);
                            } catch (NumberFormatException ex) {
                                // Values that still fail to parse, including numbers beyond the
                                // int range, become 0 instead of throwing.
                                vPartInts[i] = 0;
                            }
                        } else {
                            vPartInts[i] = 0;
                        }
                    }

                    return vPartInts;
                }
            }
        }

        // Unknown versions compare as 0, so every real version counts as newer than them.
        return new int[]{0};    // Unknown version.
    }

    /**
     * Checks if specified firmware version is newer than FW installed on device.
     *
     * @param newVersion     New firmware version.
     * @param deviceFirmware Currently installed firmware on device .
     *
     * @return <i>true</i> if given FW version is newer that currently installed on device; <i>false</i> otherwise.
     */
    public static boolean isFirmwareNewer(String newVersion, String deviceFirmware) {
        // Both strings are parsed the same way; an unknown version becomes {0}.
        int[] vns = parseFirmwareVersion(newVersion);
        int[] fds = parseFirmwareVersion(deviceFirmware);

        // The shorter array is padded with zeros, so "1.0" and "1.0.0" compare as equal.
        int len = Math.max(vns.length, fds.length);
        int vn, fd;
        for (int i = 0; i < len; i++) {
            vn = i < vns.length ? vns[i] : 0;
            fd = i < fds.length ? fds[i] : 0;

            if (fd > vn)    // Device is more up-to-date
            {
                return false;
            } else if (fd < vn)    // New FW is newer
            {
                return true;
            }
        }

        // Equal versions are not newer. That is why the checks below use
        // !isFirmwareNewer(threshold, fw) to mean fw is at least threshold.
        return false;
    }

    /**
     * FW version =  version in layout
     */
    public static boolean isFirmwareEquals(String firmwareVersion, String layoutVersion) {
        int[] firmwares = parseFirmwareVersion(firmwareVersion);
        int[] layout = parseFirmwareVersion(layoutVersion);

        int len = Math.max(firmwares.length, layout.length);
        int vn, fd;
        for (int i = 0; i < len; i++) {
            vn = i < firmwares.length ? firmwares[i] : 0;
            fd = i < layout.length ? layout[i] : 0;

            if (vn > fd)
            {
                return false;
            } else if (vn < fd)
            {
                return false;
            }
        }

        // Reached only when every position matched.
        return true;
    }

    /**
     * Checks if device firmware supports firmware pull.
     */
    public static boolean isFirmwareWithFirmwarePull(String firmwareVersion, DeviceType deviceType) {
        // Switching on a null DeviceType throws NullPointerException, as in every switch-based
        // check below.
        switch (deviceType) {
            case HEATER_SIGFOX:
                return false;
            case FLOOR_HEATER_S3:
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
                return true;
            case HEATER_ECO:
                return false;
            case PLUG:
            case GLAMOX_HEATER:
            case HEATER_VPS10:
                return true;
            default:
                return !isFirmwareNewer("1.0.0.24", firmwareVersion);
        }

    }

    public static boolean isFirmwareWithHttpLatency(String firmwareVersion, DeviceType deviceType) {
        // The first five BLE types depend on firmware version; all secure types and
        // FLOOR_HEATER_S3 get true whatever the version.
        switch (deviceType) {
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
                return !isFirmwareNewer("2.0.1.4", firmwareVersion);
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
                return true;
            case FLOOR_HEATER_S3:
                return true;
            case HEATER_SIGFOX:
            case HEATER_ECO:
            case HEATER_VPS10:
            case PLUG:
            case GLAMOX_HEATER:
            default:
                return false;
        }
    }

    /*
    * Used to check if IoT Hub is available on FW
    * */
    public static boolean isFirmwareWithIoTHubSupport(String firmwareVersion, DeviceType deviceType) {
        // IoT Hub support depends on version only for the three non-secure BLE heater types.
        switch (deviceType) {
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
                return !isFirmwareNewer("2.0.2.0", firmwareVersion);
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
                return true;
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
                return false;
            case FLOOR_HEATER_S3:
                return true;
            case HEATER_SIGFOX:
            case HEATER_ECO:
            case HEATER_VPS10:
            case PLUG:
            case GLAMOX_HEATER:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
            default:
                return false;
        }
    }

    public static boolean isFirmwareWithHomeySupportClassic(String firmwareVersion, DeviceType deviceType) {
        switch (deviceType) {
            case HEATER_BLE:
                return !isFirmwareNewer("2.0.1.1", firmwareVersion);
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
            case HEATER_ECO:
            case HEATER_VPS10:
            case PLUG:
            case GLAMOX_HEATER:
                return false;
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
                return true;
            case FLOOR_HEATER_S3:
            case HEATER_SIGFOX:
                return false;
            default:
                return !isFirmwareNewer("1.0.1.25", firmwareVersion);
        }
    }

    public static boolean isFirmwareWithHomeyNewSupport(String firmwareVersion, DeviceType deviceType) {
        switch (deviceType) {
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
                return false;
            case HEATER_BLE_SECURE:
                return !isFirmwareNewer("2.0.3.7", firmwareVersion);
            case HEATER_VG11_BLE_SECURE:
                return !isFirmwareNewer("2.0.3.7", firmwareVersion);
            case HEATER_GLAMOX_3001_BLE_SECURE:
                return !isFirmwareNewer("2.0.3.7", firmwareVersion);
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
                return !isFirmwareNewer("2.0.3.7", firmwareVersion);
            case FLOOR_HEATER_S3:
            case HEATER_SIGFOX:
            default:
                return false;
        }
    }

    /**
     * Specifies whether or not get power specific endpoint is available on device.
     */
    public static boolean isFirmwareWithHomeySupportClassicPowerMetering(String firmwareVersion, DeviceType deviceType) {
        switch (deviceType) {
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
                return !isFirmwareNewer("2.0.1.8", firmwareVersion);
            case PLUG_BLE:
                return !isFirmwareNewer("2.0.1.9", firmwareVersion);
            case FLOOR_HEATER_S3:
                return true;
            case PLUG_BLE_HEATER:
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
            case HEATER_SIGFOX:
            case HEATER_ECO:
            case HEATER_VPS10:
            case PLUG:
            case GLAMOX_HEATER:
            default:
                return false;
        }
    }

    /**
     * Every listed type gets false; only types falling to the default case depend on the version
     * window.
     */
    public static boolean isFirmwareWithSeparateSchedulesRequest(String firmwareVersion, DeviceType deviceType) {
        switch (deviceType) {
            case GLAMOX_HEATER:
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
            case FLOOR_HEATER_S3:
            case HEATER_SIGFOX:
            case HEATER_ECO:
            case HEATER_VPS10:
            case PLUG:
                return false;
            default:
                // Firmware from 1.0.1.0 up to (excluding) 1.0.1.10
                return !isFirmwareNewer("1.0.1.0", firmwareVersion) && isFirmwareNewer("1.0.1.10", firmwareVersion);
        }
    }

    /**
     * Specifies whether or not adaptive start feature is available on device.
     */
    public static boolean isFirmwareWithAdaptiveStart(String firmwareVersion, DeviceType deviceType) {
        // The listed types get a fixed answer whatever the version.
        switch (deviceType) {
            case HEATER_SIGFOX:
                return false;
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
            case FLOOR_HEATER_S3:
            case HEATER_ECO:
                return true;
            case PLUG:
                return false;
            case GLAMOX_HEATER:
            case HEATER_VPS10:
                return true;
            default:
                return !isFirmwareNewer("1.0.0.25", firmwareVersion);
        }
    }

    /**
     * Checks if firmware has explicit response code for heater API when requested update layout token is up-to-date
     * (1.0.1.29+, bluetooth devices 2.0.2.19+).
     */
    public static boolean isFirmwareWithAltUpdateNotRequiredResponseCode(String firmwareVersion, DeviceType deviceType) {
        switch (deviceType) {
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
                return !isFirmwareNewer("2.0.2.19", firmwareVersion);
            case PLUG:
            case GLAMOX_HEATER:
            case HEATER_VPS10:
                return !isFirmwareNewer("1.0.1.29", firmwareVersion);
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
            case FLOOR_HEATER_S3:
                return true;
            case HEATER_SIGFOX:
            case HEATER_ECO:
                return false;
            default:
                return !isFirmwareNewer("1.0.1.29", firmwareVersion);
        }
    }

    public static boolean isFirmwareWithIndividualFirmwareSignature(String firmwareVersion, DeviceType deviceType) {
        switch (deviceType) {
            case HEATER_BLE:
                return !isFirmwareNewer("2.0.2.27", firmwareVersion);
            case HEATER_VG11_BLE:
                return !isFirmwareNewer("2.0.2.28", firmwareVersion);
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
                return true;
            default:
                return false;
        }
    }

    public static boolean isFirmwareWithRequestTime(String firmwareVersion, DeviceType deviceType) {
        switch (deviceType) {
            case HEATER_BLE:
                return !isFirmwareNewer("2.0.2.30", firmwareVersion);
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
                return !isFirmwareNewer("2.0.3.1", firmwareVersion);
            default:
                return false;
        }
    }

    /**
     * Checks if devices of given type are preregistered at the factory.
     */
    public static boolean isFirmwareWithFactoryPreregistration(String firmwareVersion, DeviceType deviceType) {
        // No default branch: types not listed leave the switch and reach the false below.
        switch (deviceType) {
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
                return true;
        }
        // Reached for all non-secure types; the firmware version is never read.
        return false;
    }

    /**
     * Checks if devices of given type use the new crypto schema.
     */
    public static boolean isFirmwareWithNewCryptoSchema(DeviceType deviceType) {
        // Passes a null version; the result depends only on the type.
        return isFirmwareWithNewCryptoSchema(null, deviceType);
    }

    /**
     * Only the five secure BLE types get true; the firmware argument is not read.
     */
    public static boolean isFirmwareWithNewCryptoSchema(String firmwareVersion, DeviceType deviceType) {
        switch (deviceType) {
            case HEATER_BLE:
            case HEATER_VG11_BLE:
            case HEATER_GLAMOX_3001_BLE:
            case PLUG_BLE:
            case PLUG_BLE_HEATER:
                return false;
            case HEATER_BLE_SECURE:
            case HEATER_VG11_BLE_SECURE:
            case HEATER_GLAMOX_3001_BLE_SECURE:
            case PLUG_BLE_SECURE:
            case PLUG_BLE_HEATER_SECURE:
                return true;
            case FLOOR_HEATER_S3:
            case HEATER_SIGFOX:
            case HEATER_ECO:
            case PLUG:
            case GLAMOX_HEATER:
            case HEATER_VPS10:
            default:
                return false;
        }
    }

    /**
     * Checks if given bit is set.
     *
     * @param daysBitMask Bit mask to be checked.
     * @param i           Bit index.
     *
     * @return <i>true</i> if given bit is set; <i>false</i> otherwise.
     */
    private static boolean isBitSet(long daysBitMask, int i) {
        // i is a zero-based day index. For example, i = 2 tests bit value 4 (Wednesday in the days
        // bit mask).
        long mask = 1L << i;
        return (daysBitMask &  mask) != 0;
    }

    /**
     * Returns 1 for every input; the argument is not read.
     */
    @Deprecated
    public static long mapDeviceFirmwareVersionToDataModelVersion(String firmwareVersion) {
        return 1L;
    }
}
