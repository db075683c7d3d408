/*
 * Builds child views from a TagAdapter: setAdapter links the adapter back to this layout, and
 * refresh rebuilds all children from the adapter's current items, wiring each tag's click to
 * onSelected with its position.
 */
package tw.com.gartavan.app.scss12.schapp.tools.flowLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import flow.FlowViewHolder;

/**
 * 以 TagAdapter 產生標籤的換行排列容器。
 */
public class TagFlowLayout extends FlowViewHolder {
    private TagAdapter adapter;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.attach(this);
        }
        // Runs even for a null adapter, which just clears the existing tags.
        refresh();
    }

    public TagAdapter getAdapter() {
        return adapter;
    }

    /** 依 adapter 目前的資料重建所有標籤 */
    @SuppressWarnings("unchecked")
    public void refresh() {
        removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View tag = adapter.getView(this, position, adapter.getItem(position));
            // A null view skips that item; later tags still report their own data position.
            if (tag == null) continue;
            // Replaces any click listener getView set on the tag.
            tag.setOnClickListener(v -> adapter.onSelected(position, v));
            addView(tag);
        }
    }
}
