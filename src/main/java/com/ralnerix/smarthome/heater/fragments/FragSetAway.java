/*
 * Lets the user edit a zone's away settings: a target temperature changed with decrease and
 * increase buttons, and either an open-ended away period or a start and end chosen with date and
 * time pickers. setState runs first. It copies the edit data and derives the working state:
 * temperature, the until-stopped flag and the two label flags. onCreateView wires the views and
 * calls refreshUI, which seeds the pickers once from the edit data and then refreshes labels,
 * colours, the OK button and the temperature text. Confirming opens a dialog whose action writes
 * the working state into the copy, passes it to the IRunnableApply callback and runs the shared
 * back action.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.data.ZoneAwayEditData;
import com.ralnerix.smarthome.heater.data.ZoneWrapper;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TouchRepeaterListener;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A sub-fragment for setting away parameters
 */
public class FragSetAway extends FragBaseMain {

    private static final String LOG_TAG = "FragSetAway";

    /**
     * Each press of the decrease or increase button moves awayTemp by this amount, in awayTemp's
     * own integer units, before ProjectUIUtils.clampTemperatureRange bounds the result.
     */
    private static final int TEMP_INCREMENT_DELTA = 100;

    /**
     * Receives the zone and the edited away data on apply. It may be null, and then transferData
     * only updates editingAwayData.
     */
    private IRunnableApply runnableApply;

    /**
     * Must run before the view is created, because refreshUI reads editingAwayData and the flags
     * derived here. Resetting isPreset makes the next refreshUI seed the pickers from this data.
     */
    public void setState(ZoneWrapper zone, ZoneAwayEditData editingAwayData, IRunnableApply runnableApply) {
        this.zone = zone;

        // A new instance built from the caller's data, so the setters in transferData act on this
        // instance, and this instance is what the callback receives.
        this.editingAwayData = new ZoneAwayEditData(editingAwayData);
        this.runnableApply = runnableApply;
        this.isPreset = false;

        // Without a zone or its away temperature, the start value is the Antifrost default temperature.
        this.awayTemp = zone != null && zone.getEntity().getAwayTemperature() != null ?
                zone.getEntity().getAwayTemperature() :
                DefaultHeatingModeType.Antifrost.getDefaultTemperature();

        // A missing end time means an open-ended away period, so the switch starts checked. For
        // example, a start with a null end gives isUntilStopped true.
        this.isUntilStopped = this.editingAwayData.getAwayTill() == null;

        // A label shows a formatted time only for a bound that already exists. Otherwise it shows
        // the select-date prompt until the user first opens that bound's panel.
        this.isShowLabeledStart = this.editingAwayData.getAwayFrom() != null;
        this.isShowLabeledStop = this.editingAwayData.getAwayTill() != null;

    }

    private ViewGroup layoutOuter;

    private ImageButton buttonDecrease;
    private ImageButton buttonIncrease;
    private TextView textTargetTemperature;
    private View layoutStart;
    private TextView textStart;
    private View layoutStartAdjust;
    private DatePicker datePickerStart;
    private TimePicker timePickerStart;
    private View layoutStop;
    private TextView textStop;
    private View layoutStopAdjust;
    private DatePicker datePickerStop;
    private TimePicker timePickerStop;
    private SwitchCompat switchUntilStopped;
    private Button buttonOk;

    private ZoneWrapper zone;
    /**
     * Working away temperature, written into editingAwayData only when the user applies.
     */
    private int awayTemp;
    private boolean isUntilStopped;
    /**
     * Both flags are also part of the OK-button rule in refreshTimeUI, so a bound counts as chosen
     * only once its label is shown.
     */
    private boolean isShowLabeledStart;
    private boolean isShowLabeledStop;

    /**
     * True once refreshUI has seeded the pickers. Later refreshes skip seeding so that picker
     * edits made by the user are kept.
     */
    private boolean isPreset;

    private ZoneAwayEditData editingAwayData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data an empty layout is returned and no view field is set, which is why
        // the other methods check views for null.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup viewOuter = (ViewGroup) inflater.inflate(R.layout.frag_set_away, container, false);
        setProgressContentView(viewOuter);

        layoutOuter = viewOuter;

        buttonDecrease = viewOuter.findViewById(R.id.button_decrease);
        if (buttonDecrease != null) {
            // The lambda ignores its view argument. The shared UI handler and the button itself go
            // to the listener with it.
            buttonDecrease.setOnTouchListener(new TouchRepeaterListener(getSharedData().getUiHandler(), 1000, 250, buttonDecrease,
                    v -> actionDecreaseTargetTemp()));
        }
        buttonIncrease = viewOuter.findViewById(R.id.button_increase);
        if (buttonIncrease != null) {
            buttonIncrease.setOnTouchListener(new TouchRepeaterListener(getSharedData().getUiHandler(), 1000, 250, buttonIncrease,
                    v -> actionIncreaseTargetTemp()));
        }
        textTargetTemperature = viewOuter.findViewById(R.id.text_target_temperature);

        layoutStart = viewOuter.findViewById(R.id.layout_start);
        if (layoutStart != null) {
            layoutStart.setOnClickListener(v -> actionToggleStartAdjustmentVisible());
        }
        textStart = viewOuter.findViewById(R.id.text_start);
        layoutStartAdjust = viewOuter.findViewById(R.id.layout_start_adjust);
        if (layoutStartAdjust != null) layoutStartAdjust.setVisibility(View.GONE);

        datePickerStart = viewOuter.findViewById(R.id.datePickerStart);
        if (datePickerStart != null) {
            Calendar calendar = Calendar.getInstance();
            // Starts at today's date in the device's default zone, and refreshUI replaces it. Each
            // date change refreshes the labels and the OK button state.
            datePickerStart.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    refreshTimeUI();
                }
            });
        }
        timePickerStart = viewOuter.findViewById(R.id.timePickerStart);
        if (timePickerStart != null) {
            // The hour read back by getPickedTime is 0 to 23 in either display mode.
            timePickerStart.setIs24HourView(true);
            timePickerStart.setOnTimeChangedListener((view, hourOfDay, minute) -> refreshTimeUI());
        }

        layoutStop = viewOuter.findViewById(R.id.layout_stop);
        if (layoutStop != null) {
            layoutStop.setOnClickListener(v -> actionToggleStopAdjustmentVisible());
        }
        textStop = viewOuter.findViewById(R.id.text_stop);
        layoutStopAdjust = viewOuter.findViewById(R.id.layout_stop_adjust);
        // Both adjust panels start collapsed, and only the toggle actions open them.
        if (layoutStopAdjust != null) layoutStopAdjust.setVisibility(View.GONE);


        datePickerStop = viewOuter.findViewById(R.id.datePickerStop);
        if (datePickerStop != null) {
            Calendar calendar = Calendar.getInstance();
            datePickerStop.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    refreshTimeUI();
                }
            });

        }
        timePickerStop = viewOuter.findViewById(R.id.timePickerStop);
        if (timePickerStop != null) {
            timePickerStop.setIs24HourView(true);
            timePickerStop.setOnTimeChangedListener((view, hourOfDay, minute) -> refreshTimeUI());
        }

        switchUntilStopped = viewOuter.findViewById(R.id.switch_until_stopped);
        if (switchUntilStopped != null) {
            switchUntilStopped.setOnCheckedChangeListener((buttonView, isChecked) -> actionToggleUntilStopped(isChecked));
        }

        buttonOk = viewOuter.findViewById(R.id.button_ok);
        if (buttonOk != null) {
            buttonOk.setOnClickListener(v -> actionConfirmApply());
        }

        try {
            // pickers accept dates from now up to 712 days ahead
            long now = System.currentTimeMillis();
            // 712 days is 712 × 86,400,000 = 61,516,800,000 ms past now. The minimum lies one
            // second before now, so the current date stays in range.
            long limitMax = now + (712L * 24L * 60L * 60L * 1000L);
            long limitMin = now - (1000L);

            if (datePickerStart != null) {
                datePickerStart.setMaxDate(limitMax);
                datePickerStart.setMinDate(limitMin);
            }
            if (datePickerStop != null) {
                datePickerStop.setMaxDate(limitMax);
                datePickerStop.setMinDate(limitMin);
            }

        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "error setting date picker", ex);
        }

        // The first refresh after setState seeds the pickers, because isPreset is false, then sets
        // labels, temperature text and OK state.
        refreshUI();

        return viewOuter;
    }

    @Override
    public void onDestroyView() {
        // These views belong to the destroyed hierarchy. The model fields (awayTemp, the flags,
        // editingAwayData, isPreset) are kept.
        layoutOuter = null;
        buttonDecrease = null;
        buttonIncrease = null;
        textTargetTemperature = null;
        layoutStart = null;
        textStart = null;
        layoutStartAdjust = null;
        datePickerStart = null;
        timePickerStart = null;
        layoutStop = null;
        textStop = null;
        layoutStopAdjust = null;
        datePickerStop = null;
        timePickerStop = null;
        switchUntilStopped = null;
        buttonOk = null;

        super.onDestroyView();
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        super.beforeRemove(byBackKey);
    }

    /**
     * Copies the working state into editingAwayData and hands it to the callback. The picker
     * values are read only when the period is bounded.
     */
    private void transferData() {
        editingAwayData.setAwayTemp(awayTemp);
        // Open-ended away is marked active at once and carries no bounds.
        if (isUntilStopped) {
            editingAwayData.setAway(true);
            editingAwayData.setAwayFrom(null);
            editingAwayData.setAwayTill(null);
        } else {
            long now = System.currentTimeMillis();
            long startTs = getPickedTime(datePickerStart, timePickerStart);
            long stopTs = getPickedTime(datePickerStop, timePickerStop);

            // Away is marked active only when now lies in [start, stop). For example, start 09:00,
            // stop 18:00 and now 12:00 give true, while now 08:00 gives false, and both timestamps
            // are stored either way.
            editingAwayData.setAway(now >= startTs && now < stopTs);
            editingAwayData.setAwayFrom(new Timestamp(startTs));
            editingAwayData.setAwayTill(new Timestamp(stopTs));
        }

        if (runnableApply != null) {
            runnableApply.run(zone, editingAwayData);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.vacation_mode);
    }

    private void refreshUI() {
        // Seeding happens once per setState, so toggling the switch or other refreshes never
        // overwrite what the user picked.
        if (!isPreset) {

            // Picker fields are seeded in the time zone from preferences, as getPickedTime reads
            // them. A missing start or end falls back to the current time in that zone.
            TimeZone timeZone = getSharedData().getPreferences().getTimeZone();
            Calendar now = Calendar.getInstance(timeZone);

            // from
            Calendar awayFrom = (Calendar) now.clone();
            Timestamp awayFromTime = editingAwayData.getAwayFrom();
            if (awayFromTime != null) {
                // setTimeInMillis keeps the calendar's zone, so the fields read below are
                // wall-clock values in the preference time zone.
                awayFrom.setTimeInMillis(awayFromTime.getTime());
            }

            int yearFrom = awayFrom.get(Calendar.YEAR);
            int monthFrom = awayFrom.get(Calendar.MONTH);
            int dayFrom = awayFrom.get(Calendar.DAY_OF_MONTH);
            int hourFrom = awayFrom.get(Calendar.HOUR_OF_DAY);
            int minuteFrom = awayFrom.get(Calendar.MINUTE);

            if (datePickerStart != null)
                datePickerStart.updateDate(yearFrom, monthFrom, dayFrom);

            if (timePickerStart != null) {
                timePickerStart.setCurrentHour(hourFrom);
                timePickerStart.setCurrentMinute(minuteFrom);
            }

            // to
            Calendar awayTill = (Calendar) now.clone();
            Timestamp awayTillTime = editingAwayData.getAwayTill();
            if (awayTillTime != null) {
                awayTill.setTimeInMillis(awayTillTime.getTime());
            }

            int yearTo = awayTill.get(Calendar.YEAR);
            int monthTo = awayTill.get(Calendar.MONTH);
            int dayTo = awayTill.get(Calendar.DAY_OF_MONTH);
            int hourTo = awayTill.get(Calendar.HOUR_OF_DAY);
            int minuteTo = awayTill.get(Calendar.MINUTE);

            // Seeding a picker fires its date listener, which calls refreshTimeUI before all
            // fields are set. The final refreshTimeUI below settles the labels.
            if (datePickerStop != null) datePickerStop.updateDate(yearTo, monthTo, dayTo);
            if (timePickerStop != null) {
                timePickerStop.setCurrentHour(hourTo);
                timePickerStop.setCurrentMinute(minuteTo);
            }

            // setChecked fires actionToggleUntilStopped, which returns at once because
            // isUntilStopped already matches.
            switchUntilStopped.setChecked(isUntilStopped);
            isPreset = true;
        }

        // These two steps run on every call, whether or not seeding happened.
        refreshTimeUI();
        refreshAwayTemperatureUI();
    }

    private void refreshAwayTemperatureUI() {
        if (textTargetTemperature == null) return;
        Context context = textTargetTemperature.getContext();
        UnitType unitType = getSharedData().getPreferences().getUnitType();
        // The preferred unit type is passed along with the raw awayTemp, and the formatter does
        // the conversion.
        textTargetTemperature.setText(ProjectUIUtils.formatTargetTemperature(awayTemp, unitType, true, context));
    }

    private void refreshTimeUI() {
        Context c = getContext();
        FragmentSharedData sd = getSharedData();
        // Picker listeners can call this at any time, so it does nothing without a context or
        // shared data.
        if (sd == null || c == null) return;

        if (textStart != null) {
            long startTs = getPickedTime(datePickerStart, timePickerStart);
            // The same preference date-time format fills both format arguments.
            String label = isShowLabeledStart ?
                    ProjectUIUtils.formatStatusUntil(new Timestamp(startTs), sd.getPreferences().getTimeZone(),
                            sd.getPreferences().getDateTimeFormat(), sd.getPreferences().getDateTimeFormat(), c) :
                    c.getString(R.string.select_date_and_time)
                    ;
            textStart.setText(label);

            // Labels are dimmed while the period is open-ended, because transferData then ignores
            // the pickers.
            int colorStart = ContextCompat.getColor(c, isUntilStopped ? R.color.deemphasis : R.color.emphasis);
            textStart.setTextColor(colorStart);
        }
        if (textStop != null) {
            long stopTs = getPickedTime(datePickerStop, timePickerStop);
            String label = isShowLabeledStop ?
                    ProjectUIUtils.formatStatusUntil(new Timestamp(stopTs), sd.getPreferences().getTimeZone(),
                            sd.getPreferences().getDateTimeFormat(), sd.getPreferences().getDateTimeFormat(), c) :
                    c.getString(R.string.select_date_and_time)
                    ;
            textStop.setText(label);

            int colorStop = ContextCompat.getColor(c, isUntilStopped ? R.color.deemphasis : R.color.emphasis);
            textStop.setTextColor(colorStop);
        }
        // Read again here because the OK rule needs both values even when a label view is absent.
        long startTs = getPickedTime(datePickerStart, timePickerStart);
        long stopTs = getPickedTime(datePickerStop, timePickerStop);

        if (buttonOk != null) {
            // && binds tighter than ||: OK needs either open-ended away, or both bounds chosen
            // with start strictly before stop. For example, start and stop both on the same day at
            // 10:00 give false.
            buttonOk.setEnabled(isUntilStopped || isShowLabeledStart && isShowLabeledStop && (startTs < stopTs));
        }
    }

    protected void actionToggleStartAdjustmentVisible() {
        // The bound panels don't open while the period is open-ended.
        if (isUntilStopped) return;
        if (layoutStartAdjust == null) return;

        if (layoutOuter != null) {
            TransitionManager.beginDelayedTransition(layoutOuter);
        }
        layoutStartAdjust.setVisibility(layoutStartAdjust.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        // Only one adjust panel is open at a time.
        if (layoutStopAdjust != null) layoutStopAdjust.setVisibility(View.GONE);
        // Opening a panel the first time marks that bound as chosen, so its label switches from
        // the prompt to the picked time and the OK rule can pass.
        if (!isShowLabeledStart) {
            isShowLabeledStart = true;
            refreshTimeUI();
        }
    }

    protected void actionToggleStopAdjustmentVisible() {
        if (isUntilStopped) return;
        if (layoutStopAdjust == null) return;

        if (layoutOuter != null) {
            TransitionManager.beginDelayedTransition(layoutOuter);
        }
        layoutStopAdjust.setVisibility(layoutStopAdjust.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (layoutStartAdjust != null) layoutStartAdjust.setVisibility(View.GONE);
        if (!isShowLabeledStop) {
            isShowLabeledStop = true;
            refreshTimeUI();
        }
    }

    protected void actionToggleUntilStopped(boolean checked) {
        // This guard drops the callback caused by refreshUI's own setChecked.
        if (isUntilStopped == checked) return;
        isUntilStopped = checked;

        // With isPreset already true, this only refreshes labels, colours, OK state and
        // temperature text.
        refreshUI();

        if ((layoutStartAdjust != null && layoutStartAdjust.getVisibility() == View.VISIBLE) ||
                (layoutStopAdjust != null && layoutStopAdjust.getVisibility() == View.VISIBLE)) {
            if (layoutOuter != null) {
                TransitionManager.beginDelayedTransition(layoutOuter);
            }
            if (layoutStartAdjust != null) layoutStartAdjust.setVisibility(View.GONE);
            if (layoutStopAdjust != null) layoutStopAdjust.setVisibility(View.GONE);
        }

        if (isUntilStopped) {
            // These replace the labels refreshUI just set with the prompt. The label flags stay as
            // they are, so unchecking restores the formatted times.
            textStop.setText(getContext().getString(R.string.select_date_and_time));
            textStart.setText(getContext().getString(R.string.select_date_and_time));
        }
    }

    protected void actionConfirmApply() {
        String message;
        Context context = getContext();
        if (context != null) {
            if (isUntilStopped) {
                // Open-ended away uses the message that names only the zone's group.
                message = String.format(context.getString(R.string.activate_away_confirm_message), zone.getEntity().getGroupName());
            } else {
                long startTs = getPickedTime(datePickerStart, timePickerStart);
                long stopTs = getPickedTime(datePickerStop, timePickerStop);
                // True when start lies strictly before now. For example, a start five minutes ago
                // gives the timed message naming only the stop, and a start tomorrow gives the
                // future message naming both times.
                boolean isTimed = (System.currentTimeMillis() - startTs) > 0;

                // The confirmation times use this formatter's own settings, while the labels go
                // through ProjectUIUtils with the preference time zone.
                SimpleDateFormat dateTimeFormat = getSharedData().getPreferences().getDateTimeFormat();
                message = isTimed ?
                        String.format(context.getString(R.string.activate_away_confirm_timed_message), zone.getEntity().getGroupName(), dateTimeFormat.format(stopTs)) :
                        String.format(context.getString(R.string.activate_away_in_future_confirm_message), zone.getEntity().getGroupName(), dateTimeFormat.format(startTs), dateTimeFormat.format(stopTs));

            }

        } else {
            Log.e(LOG_TAG, "actionConfirmApply: unexpected state");
            return;
        }

        // actionApply is the action handed to the dialog. Nothing is applied until it runs.
        showConfirmationDialog(
                context.getString(R.string.activate_away_confirm_title),
                message,
                false,
                this::actionApply,
                null);
    }

    protected void actionApply() {
        // The data goes to the callback before navigation, so the callback sees it while this
        // fragment is still current.
        transferData();
        FragmentSharedData fragmentSharedData = getSharedData();
        // Back navigation comes from shared data and is skipped when that is absent.
        Runnable doBack = fragmentSharedData != null ? fragmentSharedData.getDoBack() : null;
        runIfNotNull(doBack);
    }

    protected void actionDecreaseTargetTemp() {
        afterEditedAwayTemp(awayTemp - TEMP_INCREMENT_DELTA, false);
    }

    protected void actionIncreaseTargetTemp() {
        afterEditedAwayTemp(awayTemp + TEMP_INCREMENT_DELTA, true);
    }

    private void afterEditedAwayTemp(int newAwayTemp, boolean increase) {
        // The direction of the edit goes to the clamp with the new value, and the text is
        // refreshed right after.
        awayTemp = ProjectUIUtils.clampTemperatureRange(newAwayTemp, increase);
        refreshAwayTemperatureUI();
    }

    /**
     * Builds a time from the pickers in the time zone from preferences, which they are seeded in
     * and the labels show. Calendar.set leaves seconds and milliseconds from the current instant,
     * so two calls in the same second return the same value. With no date picker the result is "now". With no time picker the time is 00:00.
     */
    private long getPickedTime(DatePicker datePicker, TimePicker timePicker) {
        FragmentSharedData sd = getSharedData();
        Calendar c = sd != null ? Calendar.getInstance(sd.getPreferences().getTimeZone()) : Calendar.getInstance();
        if (datePicker != null) {
            int day = datePicker.getDayOfMonth();
            int month = datePicker.getMonth();
            int year = datePicker.getYear();

            int hour = timePicker != null ? timePicker.getCurrentHour() : 0;
            int minute = timePicker != null ? timePicker.getCurrentMinute() : 0;

            // DatePicker months are 0-based like Calendar's, so they pass through unchanged.
            c.set(year, month, day, hour, minute);

            return c.getTimeInMillis();
        }
        return c.getTimeInMillis();
    }

    public interface IRunnableApply {
        /**
         * Called once per apply with the fragment's zone and its copy of the away data.
         */
        void run(ZoneWrapper zone, ZoneAwayEditData editingAwayData);
    }

}
