/*
 * Carries the state of one heating-mode row while its temperature is being edited: the mode, an
 * optional schedule that supplies per-mode targets, an expand flag, an in-progress edit value and
 * an apply action. getTargetTempForModification picks the value to show. It takes the edit value
 * first, then the schedule target, then the mode's own target, and otherwise a fixed fallback.
 * Static helpers find an entry in a list by mode id, and createPlugModeEdits builds the fixed
 * On/Off pair used for plugs.
 */
package com.ralnerix.smarthome.heater.data;

import android.content.Context;

import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.database.data.HeatingMode;
import com.ralnerix.smarthome.heater.activity.R;

import java.util.Arrays;
import java.util.List;

/**
 * Serves for keeping all data required for editing the heating mode temperature..
 */
public class HeatingModeEditData
{
    private HeatingModeWrapper mode;
    private ScheduleWrapper schedule;
    private Runnable applyRunnable;
    private boolean isExpanded;
    private Integer editTargetTemp; // if not null, means "user is editing" this temp => must change the text by this value

    public HeatingModeEditData(HeatingModeWrapper mode,
                               ScheduleWrapper schedule,
                               IApplyHeatingModeTemp applyHeatingModeTemp) {

        this.mode = mode;
        this.schedule = schedule;

        if (applyHeatingModeTemp != null) {
            // The lambda captures this instance, so the callback always receives the edit data it
            // was built with; with a null callback, getApplyRunnable returns null.
            this.applyRunnable = () -> applyHeatingModeTemp.apply(HeatingModeEditData.this);
        }
    }

    public HeatingModeWrapper getMode() {
        return mode;
    }

    public ScheduleWrapper getSchedule() {
        return schedule;
    }

    /**
     * Maps the mode id to the matching schedule field. Comfort, Reduced and Antifrost read their
     * own targets, Off gives 0, and any other id gives null. A missing schedule, mode or mode id
     * also gives null.
     */
    public Integer getScheduleTarget() {
        if (this.schedule == null || this.mode == null || this.mode.getId() == null) {
            return null;
        }
        long modeId = this.mode.getId();
        // Off returns 0 without reading any schedule field.
        if (modeId == DefaultHeatingModeType.Off.getId()) {
            return 0;
        }
        if (modeId == DefaultHeatingModeType.Comfort.getId()) {
            return this.schedule.getEntity().getTargetComfort();
        }
        if (modeId == DefaultHeatingModeType.Reduced.getId()) {
            return this.schedule.getEntity().getTargetReduced();
        }
        if (modeId == DefaultHeatingModeType.Antifrost.getId()) {
            return this.schedule.getEntity().getTargetAF();
        }
        return null;
    }

    public Integer getEditTargetTemp() {
        return editTargetTemp;
    }

    public void setEditTargetTemp(Integer editTargetTemp) {
        this.editTargetTemp = editTargetTemp;
    }

    public Runnable getApplyRunnable() {
        return applyRunnable;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public int getTargetTempForModification() {

        // priority (lower = higher priority):
        // 1. get edit temp if user is editing
        // 2. get schedule target temp if has
        // 3. get mode pure target temp if has
        // 4. If no target is configured => default value

        if (getEditTargetTemp() != null) {
            // An active edit wins over everything else: with editTargetTemp 2150 this returns 2150
            // even if the schedule holds another target.
            return getEditTargetTemp();
        }

        Integer scheduleTarget = getScheduleTarget();
        if (scheduleTarget != null) {
            return scheduleTarget;
        }

        // This step needs a non-null mode with a non-null entity. getScheduleTarget tolerates a
        // null mode, but this line does not.
        if (getMode().getEntity().getTargetTemperature() != null) {
            return getMode().getEntity().getTargetTemperature();
        }

        // Example: a plug mode from createPlugModeEdits has no schedule, so its own target is
        // used; a mode with no schedule and a null target returns 2000.
        return 2000;
    }

    /**
     * Scans the list in order and returns the first index whose mode's entity id equals id, or -1.
     * Null lists, null entries and null modes are skipped. The match goes through isEqualIdPrim,
     * so it compares the entity's id, not the wrapper's own id.
     */
    public static int getIndexById(List<HeatingModeEditData> editDatas, long id) {
        if (editDatas == null) {
            return -1;
        }
        for (int i = 0, size = editDatas.size(); i < size; i++) {
            HeatingModeEditData hmed = editDatas.get(i);
            HeatingModeWrapper hmw = hmed != null ? hmed.getMode() : null;
            if (hmw != null && hmw.isEqualIdPrim(id)) {
                return i;
            }
        }
        return -1;
    }

    public static HeatingModeEditData getById(List<HeatingModeEditData> list, long id) {
        int i = getIndexById(list, id);
        // The -1 check keeps list.get from being called for a missing id, including when the list
        // is null.
        return i != -1 ? list.get(i) : null;
    }

    /**
     * The On mode reuses Antifrost's id and default temperature but takes Comfort's color. Each
     * wrapper's own id is set to its mode id. Neither entry has a schedule or an apply callback,
     * so getScheduleTarget and getApplyRunnable return null for both. Arrays.asList gives a
     * fixed-size list, so add and remove throw.
     */
    public static List<HeatingModeEditData> createPlugModeEdits(Context context) {

        // Generate default "Off" and "On" modes for a plug.
        HeatingMode onMode = new HeatingMode();
        onMode.setId(DefaultHeatingModeType.Antifrost.getId());
        onMode.setName(context.getString(R.string.on));
        onMode.setColor(DefaultHeatingModeType.Comfort.getColor());
        onMode.setTargetTemperature(DefaultHeatingModeType.Antifrost.getDefaultTemperature());
        HeatingModeWrapper onModeWrapper = new HeatingModeWrapper(onMode);
        onModeWrapper.setId(onMode.getId());

        HeatingMode offMode = new HeatingMode();
        offMode.setId(DefaultHeatingModeType.Off.getId());
        offMode.setName(context.getString(R.string.off));
        offMode.setColor(DefaultHeatingModeType.Off.getColor());
        offMode.setTargetTemperature(DefaultHeatingModeType.Off.getDefaultTemperature());
        HeatingModeWrapper offModeWrapper = new HeatingModeWrapper(offMode);
        offModeWrapper.setId(offMode.getId());

        return Arrays.asList(
                new HeatingModeEditData(onModeWrapper, null, null),
                new HeatingModeEditData(offModeWrapper, null, null)
        );
    }

    /**
     * Invoked through the Runnable built in the constructor, receiving the edit data whose
     * temperature should be applied.
     */
    public interface IApplyHeatingModeTemp
    {
        void apply(HeatingModeEditData data);
    }

}
