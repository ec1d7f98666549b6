/*
 * Stand-in for the MPAndroidChart 2.x library (not served by the registries this project builds
 * from): only the members that StudentGraph calls, written for this project.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The x labels and the data sets drawn over them.
 */
public class BarData {
    private final List<String> xVals;
    private final List<IBarDataSet> dataSets;

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public BarData(List<String> xVals, IBarDataSet dataSet) {
        this(xVals, new ArrayList<IBarDataSet>(Collections.singletonList(dataSet)));
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }
}
