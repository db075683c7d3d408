// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the registry does not serve it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

/**
 * Keeps the data and axis settings it is given. It draws each entry as a plain bar scaled to the
 * largest value, with no axes, labels or legend.
 */
public abstract class Chart<D extends ChartData<?>> extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint();
    private D data;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Every chart, LineChart included, draws as bars here, unlike MPAndroidChart.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        int count = 0;
        float max = 0f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet<?> set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getY());
                count++;
            }
        }
        if (count == 0 || max <= 0f) {
            return;
        }
        float slot = (float) getWidth() / count;
        int n = 0;
        // Bars go in entry order across all data sets, ignoring each entry's x value.
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet<?> set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++, n++) {
                // Negative values give zero-height bars here; MPAndroidChart draws them below
                // zero.
                float y = Math.max(0f, set.getEntryForIndex(i).getY());
                paint.setColor(set.getColor(i));
                canvas.drawRect(n * slot + slot / 4, getHeight() * (1f - y / max),
                        (n + 1) * slot - slot / 4, getHeight(), paint);
            }
        }
    }
}
