package app.core;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Chart value formatter whose subclasses give the label text through formatValue.
 */
public abstract class StatValueFormatter extends ValueFormatter {

    public abstract String formatValue(float value);

    @Override
    public String getFormattedValue(float value) {
        return formatValue(value);
    }
}
