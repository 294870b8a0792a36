/*
 * Small replacement for MPAndroidChart's YAxis, written from this app's calls
 * (fragments/FragEnergyChart) only; not the library's code.
 */
package com.github.mikephil.charting.components;

/**
 * A vertical axis: the chart has one on the left and one on the right, and each data set
 * says which one it is scaled to.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT,
        RIGHT
    }
}
