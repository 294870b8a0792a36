/*
 * Small replacement for MPAndroidChart's Description, written from this app's calls
 * (fragments/FragEnergyChart) only; not the library's code.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description. The app only switches it off and gives it no text, so the chart
 * draws nothing for it either way.
 */
public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
