/*
 * Stand-in for the MPAndroidChart 2.x library (not served by the registries this project builds
 * from): only the members that StudentGraph calls, written for this project.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws one bar per entry of each data set, in that set's colour, from the left axis' minimum up,
 * side by side per x index, with the x labels under the bars.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis left = new YAxis(), right = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return left;
    }

    public YAxis getAxisRight() {
        return right;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void setDescription(String description) {
        setContentDescription(description);
    }

    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getXVals().isEmpty()) {
            return;
        }
        float max = 1;
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry e : ((BarDataSet) set).getEntries()) {
                max = Math.max(max, e.getVal());
            }
        }
        float labelSpace = 40, min = left.getAxisMinValue();
        float height = getHeight() - labelSpace - getPaddingTop() - getPaddingBottom();
        float slot = (float) getWidth() / data.getXVals().size();
        float bar = slot / (data.getDataSets().size() + 1);
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = (BarDataSet) data.getDataSets().get(s);
            paint.setColor(set.getColor());
            for (BarEntry e : set.getEntries()) {
                float x = e.getXIndex() * slot + bar / 2 + s * bar;
                float top = getPaddingTop() + height * (1 - (e.getVal() - min) / (max - min));
                canvas.drawRect(x, top, x + bar, getPaddingTop() + height, paint);
            }
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(24);
        for (int i = 0; i < data.getXVals().size(); i++) {
            canvas.drawText(data.getXVals().get(i), i * slot + 4, getHeight() - getPaddingBottom() - 8, paint);
        }
    }
}
