/*
 * Small replacement for MPAndroidChart's ValueFormatter, written from this app's calls
 * (fragments/FragEnergyChart) only; not the library's code.
 */
package com.github.mikephil.charting.formatter;

/**
 * Turns an axis value into the label drawn for it. An empty string draws no label.
 */
public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}
