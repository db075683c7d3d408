/*
 * Holds the items for a TagFlowLayout, builds one tag view per item through getView, and offers
 * onSelected as an empty click hook to override. Once attached, notifyDataChanged makes the layout
 * rebuild all tags.
 */
package tw.com.gartavan.app.scss12.schapp.tools.flowLayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import flow.FlowViewHolder;

/**
 * TagFlowLayout 的標籤資料：每筆資料由 getView 產生一個標籤 View，點擊時呼叫 onSelected。
 */
public abstract class TagAdapter<T> {
    private final List<T> data;
    private TagFlowLayout owner;

    public TagAdapter(List<T> data) {
        // A null list becomes an empty one, so getCount returns 0; a given list is kept by
        // reference, so its later changes show after notifyDataChanged.
        this.data = data == null ? new ArrayList<>() : data;
    }

    public int getCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /** 產生第 position 個標籤的 View */
    public abstract View getView(FlowViewHolder parent, int position, T t);

    /** 標籤被點擊 */
    public void onSelected(int position, View view) {
    }

    /** 資料變動後重建標籤 */
    public void notifyDataChanged() {
        if (owner != null) {
            owner.refresh();
        }
    }

    void attach(TagFlowLayout layout) {
        this.owner = layout;
    }
}
