/*
 * Small replacement for MPAndroidChart's BarEntry, written from this app's calls
 * (fragments/FragEnergyChart) only; not the library's code.
 */
package com.github.mikephil.charting.data;

/**
 * One stacked bar: its values are drawn one on top of the other, the first at the bottom, in
 * the data set's colours taken in turn. Its y is the sum of the values.
 */
public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals != null ? vals.clone() : new float[0];
    }

    public float[] getYVals() {
        return yVals.clone();
    }

    private static float sum(float[] vals) {
        float sum = 0;
        if (vals != null) {
            for (float val : vals) {
                sum += val;
            }
        }
        return sum;
    }
}
