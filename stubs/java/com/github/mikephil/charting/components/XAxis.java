/*
 * Stand-in for the MPAndroidChart 2.x library (not served by the registries this project builds
 * from): only the members that StudentGraph calls, written for this project.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's x axis. This stand-in always draws its labels upright under the bars and draws no
 * grid, so these settings change nothing.
 */
public class XAxis {
    public enum XAxisPosition { BOTTOM }

    public void setLabelRotationAngle(float angle) {
    }

    public void setPosition(XAxisPosition position) {
    }

    public void setDrawGridLines(boolean enabled) {
    }
}
