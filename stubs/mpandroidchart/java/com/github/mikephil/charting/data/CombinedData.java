/*
 * Small replacement for MPAndroidChart's CombinedData, written from this app's calls
 * (fragments/FragEnergyChart) only; not the library's code.
 */
package com.github.mikephil.charting.data;

/**
 * The bar and line data drawn together by one chart; either may be missing.
 */
public class CombinedData {

    private LineData lineData;
    private BarData barData;

    public void setData(LineData data) {
        this.lineData = data;
    }

    public void setData(BarData data) {
        this.barData = data;
    }

    public LineData getLineData() {
        return lineData;
    }

    public BarData getBarData() {
        return barData;
    }
}
