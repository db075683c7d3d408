// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the registry does not serve it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

/**
 * Bars still draw vertically here through Chart's onDraw, unlike MPAndroidChart.
 */
public class HorizontalBarChart extends Chart<BarData> {
    private boolean fitBars;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isFitBars() {
        return fitBars;
    }

    public void setFitBars(boolean fitBars) {
        this.fitBars = fitBars;
    }
}
