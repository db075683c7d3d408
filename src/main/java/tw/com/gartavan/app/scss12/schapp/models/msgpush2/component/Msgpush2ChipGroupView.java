/*
 * Renders a list of Chip label/value pairs as tappable text views in a FlexboxLayout and tracks
 * which values are selected. setData replaces the chips, the selection and the mode, then redraws
 * without calling the listener. Each tap updates the selection, redraws every chip from scratch so
 * styles match the new state, then reports the selection. Selection is kept by value in insertion
 * order.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import app.ui.DensityUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Chip group with single or multiple selection.
 * Chips are 36dp high with 8dp end and bottom margins.
 * Inactive: #6B6B6B text. Active: #13B5BC text, bold.
 */
public class Msgpush2ChipGroupView extends FrameLayout {

    private FlexboxLayout chipContainer;

    private List<Chip> items = new ArrayList<>();
    /**
     * Keyed by chip value, so chips that share a value are selected together. Values passed to
     * setData that match no chip stay here and are still reported.
     */
    private final LinkedHashSet<String> selectedValues = new LinkedHashSet<>();
    private boolean multiSelect = false;
    private OnSelectionChangedListener listener;

    public Msgpush2ChipGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_msgpush2_chip_group, this, true);
        chipContainer = findViewById(R.id.layout_chip_container);
    }

    private int toPixels(float dp) {
        return DensityUtil.dpToPx(dp, getContext());
    }

    /**
     * Styling is taken from selectedValues when the chip view is created. This is why any change
     * to the selection must go through renderChips to show up.
     */
    private AlleTextView createChip(Chip chip) {
        boolean isSelected = selectedValues.contains(chip.value());

        AlleTextView tv = new AlleTextView(getContext());
        tv.setText(chip.label());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setIncludeFontPadding(false);

        int textColor;
        if (isSelected) {
            textColor = Color.parseColor("#13B5BC");
            tv.setTypeface(null, Typeface.BOLD);
        } else {
            textColor = Color.parseColor("#6B6B6B");
            tv.setTypeface(null, Typeface.NORMAL);
        }
        tv.setTextColor(textColor);

        tv.setBackgroundResource(isSelected
                ? R.drawable.msgpush2_bg_chip_selected
                : R.drawable.msgpush2_bg_chip_unselected);

        int hPad = toPixels(13f);
        tv.setPadding(hPad, 0, hPad, 0);

        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(36f));
        params.setMarginEnd(toPixels(8f));
        params.bottomMargin = toPixels(8f);
        tv.setLayoutParams(params);

        tv.setOnClickListener(v -> onChipClicked(chip, v));
        return tv;
    }

    private void onChipClicked(Chip chip, View v) {
        toggleSelection(chip);
    }

    /**
     * In multi-select mode a tap adds or removes the value. In single-select mode the set is
     * cleared and the tapped value added, so tapping the selected chip keeps it selected. In both
     * modes the listener still fires. Example: multi with {a}, tap b gives [a, b], then tap a
     * gives [b].
     */
    private void toggleSelection(Chip chip) {
        String value = chip.value();
        if (multiSelect) {
            if (selectedValues.contains(value)) {
                selectedValues.remove(value);
            } else {
                selectedValues.add(value);
            }
        } else {
            selectedValues.clear();
            selectedValues.add(value);
        }
        renderChips();
        if (listener != null) {
            listener.onSelectionChanged(getSelectedValues());
        }
    }

    private void renderChips() {
        // Drops every existing chip view and creates new ones, so no old click listeners or styles
        // survive.
        chipContainer.removeAllViews();
        for (Chip chip : items) {
            chipContainer.addView(createChip(chip));
        }
    }

    public List<String> getSelectedValues() {
        // Returns a new list, so changes by the caller do not touch the internal set.
        return new ArrayList<>(selectedValues);
    }

    public void setData(List<Chip> newItems, List<String> selected, boolean multi) {
        // A null list shows no chips.
        items = newItems != null ? newItems : new ArrayList<>();
        multiSelect = multi;
        selectedValues.clear();
        if (selected != null) selectedValues.addAll(selected);
        renderChips();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(List<String> selectedValues);
    }

    /**
     * label is the text shown; value is what selection stores and reports.
     */
    public static class Chip {
        private final String label;
        private final String value;

        public Chip(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String label() { return label; }

        public String value() { return value; }
    }
}
