/*
 * Small replacement for MPAndroidChart's BarData, written from this app's calls
 * (fragments/FragEnergyChart) only; not the library's code.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The bar data sets of a chart and the bar width, in x units (1 is the distance between two
 * neighbouring x values).
 */
public class BarData {

    private final List<BarDataSet> dataSets = new ArrayList<>();
    private float barWidth = 0.85f;

    public BarData(BarDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<BarDataSet> getDataSets() {
        return Collections.unmodifiableList(dataSets);
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
