/*
 * Makes the minute wheel of a TimePicker step by a fixed interval: the wheel holds interval
 * indexes, and the setters and getters here convert between those indexes and real minutes. Every
 * constructor starts with a step of 1.
 */
package com.ralnerix.smarthome.heater.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;

public class CustomTimePicker extends TimePicker {
    private static final String LOG_TAG = CustomTimePicker.class.getSimpleName();

    private int timePickerInterval;

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTimePickerInterval(1);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTimePickerInterval(1);
    }

    public CustomTimePicker(Context context) {
        super(context);
        setTimePickerInterval(1);
    }

    public void setTimePickerInterval(int timePickerInterval) {
        this.timePickerInterval = timePickerInterval;
        try {
            // Looks up the platform's own minute NumberPicker by its system id name; any
            // exception, including one from a missing view, is logged and the wheel keeps its
            // previous range.
            NumberPicker minutePicker = findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
            minutePicker.setMinValue(0);
            // With an interval of 15 the wheel runs from 0 to 3 and shows 00, 15, 30 and 45.
            minutePicker.setMaxValue((60 / this.timePickerInterval) - 1);
            ArrayList<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += this.timePickerInterval) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e);
        }
    }

    public void setCurrentMinute(Integer currentMinute) {
        // Stores the wheel index, so minute 30 with a step of 15 becomes index 2; minutes between
        // steps round down.
        super.setCurrentMinute(currentMinute / timePickerInterval);
    }

    @Deprecated
    public Integer getCurrentMinute() {
        // From API 23 TimePicker.getCurrentMinute() calls the overridden getMinute(), already scaled.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? super.getCurrentMinute() : super.getCurrentMinute() * timePickerInterval;
    }

    public int getMinute() {
        // Turns the wheel index back into minutes, so index 2 with a step of 15 gives 30.
        return super.getMinute() * timePickerInterval;
    }

    @Deprecated
    public int getCurrentTotalMinutes() {
        return (super.getCurrentHour() * 60) + getCurrentMinute();
    }

    public int getTotalMinutes() {
        // Hours times 60 plus the scaled minute, so 7:30 gives 450.
        return (super.getHour() * 60) + getMinute();
    }
}
