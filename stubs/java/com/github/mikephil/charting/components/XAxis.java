/*
 * Stand-in for the MPAndroidChart 2.x library (not served by the registries this project builds
 * from): only the members that StudentGraph calls, written for this project.
 */
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    private float labelRotationAngle;
    private XAxisPosition position;
    private boolean drawGridLines = true;

    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }
}
