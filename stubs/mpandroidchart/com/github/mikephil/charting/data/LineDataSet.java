// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the registry does not serve it.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }
}
