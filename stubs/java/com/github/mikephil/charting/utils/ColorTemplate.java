/*
 * Stand-in for the MPAndroidChart 2.x library (not served by the registries this project builds
 * from): only the members that StudentGraph calls, written for this project.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    /**
     * The colour of a "#RRGGBB" text.
     */
    public static int rgb(String hex) {
        return Color.parseColor(hex);
    }
}
