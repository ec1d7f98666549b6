/*
 * Stand-in for the MPAndroidChart 2.x library (not served by the registries this project builds
 * from): only the members that StudentGraph calls, written for this project.
 */
package com.github.mikephil.charting.components;

/**
 * A value axis: its minimum is where the bars start. This stand-in draws no grid.
 */
public class YAxis {
    private float axisMinValue;

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public float getAxisMinValue() {
        return axisMinValue;
    }

    public void setDrawGridLines(boolean enabled) {
    }
}
