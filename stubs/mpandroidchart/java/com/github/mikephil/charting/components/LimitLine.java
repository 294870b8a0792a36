/*
 * Small replacement for MPAndroidChart's LimitLine, written from this app's calls
 * (fragments/FragEnergyChart) only; not the library's code.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A line across the plotting area at one axis value. Width and dash lengths are in dp.
 */
public class LimitLine {

    private final float limit;
    private int lineColor = Color.RED;
    private float lineWidth = 1f;
    private boolean dashed;
    private float dashLineLength;
    private float dashSpaceLength;
    private float dashPhase;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        this.dashed = true;
        this.dashLineLength = lineLength;
        this.dashSpaceLength = spaceLength;
        this.dashPhase = phase;
    }

    public boolean isDashedLineEnabled() {
        return dashed;
    }

    public float getDashLineLength() {
        return dashLineLength;
    }

    public float getDashSpaceLength() {
        return dashSpaceLength;
    }

    public float getDashPhase() {
        return dashPhase;
    }
}
