// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the registry does not serve it.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the entry list, in the given order.
 */
public abstract class DataSet<E extends Entry> {
    private final List<E> entries;
    private final String label;
    private int[] colors = {Color.GRAY};
    private float valueTextSize = 10f;
    private ValueFormatter valueFormatter;

    public DataSet(List<E> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public E getEntryForIndex(int index) {
        return entries.get(index);
    }

    /**
     * Colours repeat when there are fewer colours than entries.
     */
    public void setColors(int... colors) {
        this.colors = colors.clone();
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
