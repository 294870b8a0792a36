/*
 * Small replacement for the part MPAndroidChart's XAxis and YAxis share, written from this app's
 * calls (fragments/FragEnergyChart) only; not the library's code.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Settings of one chart axis. A minimum or maximum that is not set is taken from the data.
 * Labels are placed at multiples of a step no smaller than the granularity (when one is set)
 * and are formatted by the value formatter, or as plain numbers without one.
 */
public abstract class AxisBase {

    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean axisMinCustom;
    private boolean axisMaxCustom;
    private float axisMinimum;
    private float axisMaximum;
    private float granularity;
    private ValueFormatter valueFormatter;
    private int textColor = Color.BLACK;
    private int axisLineColor = Color.GRAY;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisMinimum(float min) {
        this.axisMinCustom = true;
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaxCustom = true;
        this.axisMaximum = max;
    }

    /**
     * Drops a maximum set before, so the maximum follows the data again.
     */
    public void resetAxisMaximum() {
        this.axisMaxCustom = false;
    }

    public boolean isAxisMinCustom() {
        return axisMinCustom;
    }

    public boolean isAxisMaxCustom() {
        return axisMaxCustom;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /**
     * The smallest distance between two labels; 0 for none.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    /**
     * Null goes back to plain numbers.
     */
    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }
}
