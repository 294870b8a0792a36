/*
 * Edits temperature-event notification settings for a zone: an on/off switch plus a lower and an
 * upper limit, each picked with a whole-degree wheel and a tenths wheel that expand when their row
 * is tapped. setState seeds the limits, the flag and the apply callback, and must run before the
 * view is built, since the wheels are initialised from those fields. Each wheel change rebuilds a
 * limit in hundredths of a degree, bounds it so a 2.00-degree gap to the other limit is kept, and
 * refreshes the formatted text. When the fragment is about to be removed, the current values go to
 * the apply callback.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.transition.TransitionManager;

import com.ralnerix.smart.heater.utils.MathUtils;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.UnitType;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragZoneEditEvents extends FragBaseMain {

    /**
     * Null limits fall back to the preference defaults. Call this before onCreateView, because the
     * wheels read lowerTempLimit and upperTempLimit only while the view is built; later calls do
     * not move them.
     */
    public void setState(Integer sharedUpperLimit, Integer sharedLowerLimit, boolean sharedIsEnabled, IRunnableApply sharedOnApply) {
        upperTempLimit = sharedUpperLimit != null ? sharedUpperLimit : ProjectPreferenceUtils.TEMP_NOTIFICATION_DEFAULT_UPPER_LIMIT;
        lowerTempLimit = sharedLowerLimit != null ? sharedLowerLimit : ProjectPreferenceUtils.TEMP_NOTIFICATION_DEFAULT_LOWER_LIMIT;
        isTempEventsEnabled = sharedIsEnabled;
        runnableApply = sharedOnApply;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without shared data refreshUI could not read the unit preference, so a placeholder
        // layout is returned and every view field stays null, which turns the toggle, picker and
        // refresh code into no-ops.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        final ViewGroup layoutMainView = (ViewGroup) inflater.inflate(R.layout.frag_zone_edit_events, container, false);
        setProgressContentView(layoutMainView);
        this.layoutOuter = layoutMainView;

        //-----------------------------------------------------------------
        // Switch enabled
        this.switchEnabled = (SwitchCompat) layoutMainView.findViewById(R.id.switch_enabled);
        if (this.switchEnabled != null) {
            this.switchEnabled.setChecked(this.isTempEventsEnabled);
            // Only the field changes here; the flag reaches the callback when the fragment is
            // removed.
            this.switchEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
                this.isTempEventsEnabled = isChecked;
            });
        }

        //-----------------------------------------------------------------
        // Minimum temperature
        final View viewMin = layoutMainView.findViewById(R.id.layout_min_temp);
        if (viewMin != null) {
            viewMin.setOnClickListener((viewCb) -> {
                actionToggleMinAdjustmentVisible();
            });
        }

        this.textMinTemperature = (TextView) layoutMainView.findViewById(R.id.text_min_temp);

        this.layoutMinTempAdjust = layoutMainView.findViewById(R.id.layout_min_temp_adjust);
        if (this.layoutMinTempAdjust != null) {
            // The adjuster starts collapsed; tapping the min row toggles it.
            this.layoutMinTempAdjust.setVisibility(View.GONE);
        }

        this.textMinTemperature = (TextView) layoutMainView.findViewById(R.id.text_min_temp);
        // Whole degrees from -100 to 100
        final String[] strDegrees = new String[200 + 1];
        for (int i = 0; i < strDegrees.length; i++) {
            strDegrees[i] = Integer.toString(-100 + i);
        }

        this.pickerMinDegrees = (NumberPicker) layoutMainView.findViewById(R.id.pickerMinDeg);
        if (this.pickerMinDegrees != null) {
            this.pickerMinDegrees.setMaxValue(200);
            this.pickerMinDegrees.setMinValue(0);
            // Integer division truncates toward zero: 500 gives 5 + 100 = 105 (label "5"), -350
            // gives -3 + 100 = 97 (label "-3").
            this.pickerMinDegrees.setValue(this.lowerTempLimit / 100 + 100);
            this.pickerMinDegrees.setWrapSelectorWheel(false);
            this.pickerMinDegrees.setDisplayedValues(strDegrees);
            this.pickerMinDegrees.setOnValueChangedListener((picker, oldVal, newVal) -> {
                afterMinPickersChanged();
            });
        }

        this.pickerMinSubDegrees = (NumberPicker) layoutMainView.findViewById(R.id.pickerMinSubDeg);
        if (this.pickerMinSubDegrees != null) {
            this.pickerMinSubDegrees.setMaxValue(9);
            this.pickerMinSubDegrees.setMinValue(0);
            // Tenths are the absolute remainder after removing whole degrees, with hundredths
            // dropped: -350 gives abs(-350 - (-300)) / 10 = 5, and 525 gives 2.
            this.pickerMinSubDegrees.setValue(Math.abs(this.lowerTempLimit - (this.lowerTempLimit / 100) * 100) / 10);
            this.pickerMinSubDegrees.setWrapSelectorWheel(false);
            this.pickerMinSubDegrees.setOnValueChangedListener((picker, oldVal, newVal) -> {
                afterMinPickersChanged();
            });
        }

        //-----------------------------------------------------------------
        // Maximum temperature
        final View viewMax = layoutMainView.findViewById(R.id.layout_max_temp);
        if (viewMax != null) {
            viewMax.setOnClickListener((viewCb) -> {
                actionToggleMaxAdjustmentVisible();
            });
        }

        this.textMaxTemperature = (TextView) layoutMainView.findViewById(R.id.text_max_temp);

        this.layoutMaxTempAdjust = layoutMainView.findViewById(R.id.layout_max_temp_adjust);
        if (this.layoutMaxTempAdjust != null) {
            this.layoutMaxTempAdjust.setVisibility(View.GONE);
        }

        this.textMaxTemperature = (TextView) layoutMainView.findViewById(R.id.text_max_temp);

        this.pickerMaxDegrees = (NumberPicker) layoutMainView.findViewById(R.id.pickerMaxDeg);
        if (this.pickerMaxDegrees != null) {
            this.pickerMaxDegrees.setMaxValue(200);
            this.pickerMaxDegrees.setMinValue(0);
            // Same mapping as the minimum wheel: 4000 gives 40 + 100 = 140.
            this.pickerMaxDegrees.setValue(this.upperTempLimit / 100 + 100);
            this.pickerMaxDegrees.setWrapSelectorWheel(false);
            this.pickerMaxDegrees.setDisplayedValues(strDegrees);
            this.pickerMaxDegrees.setOnValueChangedListener((picker, oldVal, newVal) -> {
                afterMaxPickersChanged();
            });
        }
        this.pickerMaxSubDegrees = (NumberPicker) layoutMainView.findViewById(R.id.pickerMaxSubDeg);
        if (this.pickerMaxSubDegrees != null) {
            this.pickerMaxSubDegrees.setMaxValue(9);
            this.pickerMaxSubDegrees.setMinValue(0);
            this.pickerMaxSubDegrees.setWrapSelectorWheel(false);
            this.pickerMaxSubDegrees.setValue(Math.abs(this.upperTempLimit  - (this.upperTempLimit / 100) * 100) / 10);
            this.pickerMaxSubDegrees.setOnValueChangedListener((picker, oldVal, newVal) -> {
                afterMaxPickersChanged();
            });
        }
        // Fills both text views from the current fields before the view is shown.
        refreshUI();
        return layoutMainView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references lets the old hierarchy be released; the limit fields and
        // flag are kept, so beforeRemove can still report them.
        this.layoutOuter = null;

        this.switchEnabled = null;

        this.textMinTemperature = null;
        this.layoutMinTempAdjust = null;
        this.pickerMinDegrees = null;
        this.pickerMinSubDegrees = null;

        this.textMaxTemperature = null;
        this.layoutMaxTempAdjust = null;
        this.pickerMaxDegrees = null;
        this.pickerMaxSubDegrees = null;

        super.onDestroyView();
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // Runs on every removal, by back key or not, so whatever the user last set is passed to
        // the callback.
        transferData(true);
        super.beforeRemove(byBackKey);
    }

    /**
     * With withApply false nothing happens, and a null callback is skipped.
     */
    private void transferData(boolean withApply) {
        if (withApply) {
            if (this.runnableApply != null) {
                this.runnableApply.run(this.upperTempLimit, this.lowerTempLimit, this.isTempEventsEnabled);
            }
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.frag_manage_temp_events_title);
    }

    //--------------------------------------------------------------------------------------------
    protected void actionToggleMinAdjustmentVisible() {
        if (this.layoutMinTempAdjust == null) {
            return;
        }
        // beginDelayedTransition animates the visibility change below across the whole layout, so
        // neighbouring rows slide instead of jumping.
        if (this.layoutOuter != null) {
            TransitionManager.beginDelayedTransition(this.layoutOuter);
        }
        this.layoutMinTempAdjust.setVisibility(this.layoutMinTempAdjust.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    protected void actionToggleMaxAdjustmentVisible() {
        if (this.layoutMaxTempAdjust == null) {
            return;
        }
        if (this.layoutOuter != null) {
            TransitionManager.beginDelayedTransition(this.layoutOuter);
        }
        this.layoutMaxTempAdjust.setVisibility(this.layoutMaxTempAdjust.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds a temperature in hundredths from the two wheels; a missing wheel counts as zero.
     * Tenths take the sign of the whole part: wheel 97 with tenths 5 gives -300 - 50 = -350. When
     * the whole part is 0 the tenths stay positive.
     */
    private int getTemp(NumberPicker pickerIntegers, NumberPicker pickerDecimal) {
        int integers = pickerIntegers != null ? pickerIntegers.getValue() * 100 - 10000 : 0;
        int decimal = pickerDecimal != null ? pickerDecimal.getValue() : 0;

        if (integers < 0) {
            decimal = -decimal;
        }

        return integers + decimal * 10;
    }

    protected void afterMinPickersChanged() {
        // The picked value goes to MathUtils.clamp with TEMP_NOTIFICATION_LIMIT_MIN and
        // upperTempLimit - 200 as bounds, keeping the lower limit 2.00 degrees under the upper
        // one; with upper 4000 the ceiling is 3800.
        int newTemp = MathUtils.clamp(
                getTemp(this.pickerMinDegrees, this.pickerMinSubDegrees),
                ProjectPreferenceUtils.TEMP_NOTIFICATION_LIMIT_MIN,
                this.upperTempLimit - 200);
        // Only the text views are refreshed; the wheels keep the position the user set even when
        // the stored value was clamped.
        if (this.lowerTempLimit != newTemp) {
            this.lowerTempLimit = newTemp;
            refreshUI();
        }
    }

    protected void afterMaxPickersChanged() {
        // Mirror of the minimum: the bounds are lowerTempLimit + 200 and
        // TEMP_NOTIFICATION_LIMIT_MAX, so with lower 500 the floor is 700.
        int newTemp = MathUtils.clamp(
                getTemp(this.pickerMaxDegrees, this.pickerMaxSubDegrees),
                this.lowerTempLimit + 200,
                ProjectPreferenceUtils.TEMP_NOTIFICATION_LIMIT_MAX);
        if (this.upperTempLimit != newTemp) {
            this.upperTempLimit = newTemp;
            refreshUI();
        }
    }


    /**
     * Formats both limits in the unit chosen in shared preferences. It relies on getSharedData()
     * being non-null, which holds because the text views are only set when onCreateView found
     * shared data.
     */
    private void refreshUI() {
        //-----------------------------------------------------------------
        if (this.textMinTemperature != null) {
            final Context ctx = this.textMinTemperature.getContext();

            final UnitType unitType = getSharedData().getPreferences().getUnitType();
            final String str = ProjectUIUtils.formatTemperature(this.lowerTempLimit, null, unitType, false, ctx);
            this.textMinTemperature.setText(str);
        }
        //-----------------------------------------------------------------
        if (this.textMaxTemperature != null) {
            final Context ctx = this.textMaxTemperature.getContext();

            final UnitType unitType = getSharedData().getPreferences().getUnitType();
            final String str = ProjectUIUtils.formatTemperature(this.upperTempLimit, null, unitType, false, ctx);
            this.textMaxTemperature.setText(str);
        }
    }

    // Temperature in 1/100 of degree: 4000 = 40.00 degrees
    private int upperTempLimit;
    // Temperature in 1/100 of degree: 500 = 5.00 degrees
    private int lowerTempLimit;
    /**
     * Mirrors the switch and is passed as isEnabled to the callback.
     */
    protected boolean isTempEventsEnabled;

    /**
     * Set by setState; receives upper, lower and enabled in that order.
     */
    private IRunnableApply runnableApply;

    /**
     * Root for the expand and collapse transitions; null before the view exists and after it is
     * destroyed.
     */
    private ViewGroup layoutOuter;

    private SwitchCompat switchEnabled;

    private TextView textMinTemperature;
    /**
     * Holds the min wheels; it starts GONE and is toggled by tapping layout_min_temp.
     */
    private View layoutMinTempAdjust;
    private NumberPicker pickerMinDegrees;
    private NumberPicker pickerMinSubDegrees;

    private TextView textMaxTemperature;
    private View layoutMaxTempAdjust;
    private NumberPicker pickerMaxDegrees;
    private NumberPicker pickerMaxSubDegrees;

    /**
     * Upper temperature in 1/100 of degree: 4000 = 40.00 degrees
     * Lower temperature in 1/100 of degree: 500 = 5.00 degrees
     * boolean isEnabled
     */
    public interface IRunnableApply {
        /**
         * Note the argument order: upper limit first, then lower. This fragment always passes
         * non-null values, since they come from int fields.
         */
        void run(Integer upperTempMeasure, Integer lowerTempMeasure, boolean isEnabled);
    }
}
