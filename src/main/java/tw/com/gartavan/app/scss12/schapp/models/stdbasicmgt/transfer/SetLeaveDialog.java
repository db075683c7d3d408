/*
 * Presents a checkable list of students in a dialog and returns the checked ones through
 * ConfirmListener. The constructor copies the JSONArray into items and allocates a parallel
 * checked array, so index i in both refers to the same student and to row i of the adapter. Row
 * taps, the select-all box and updateSelectedCount all read or write that array. show must run
 * before any of them, because it creates the adapter and the views they use.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 轉出管理功能 - 設定狀態 Dialog
 * @apiNote
 * 1. 顯示傳入的應屆生清單
 * 2. 提供學生多選，由使用者勾選要設定離校的學生
 * 3. 支援全選/清除已勾選
 */
public class SetLeaveDialog {

    private final Context context;
    private final List<JSONObject> items;
    /**
     * Java initializes every entry to false, so the dialog opens with nothing selected.
     */
    private final boolean[] checked;
    private RecyclerAdapter dialogAdapter;
    private final ConfirmListener listener;
    private CheckBox selectAllBox;
    private AlleTextView selectedCountText;

    public SetLeaveDialog(Context context, JSONArray students, ConfirmListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
        for (int i = 0; i < students.length(); i++) {
            // optJSONObject yields null for entries that are not objects, and those nulls are kept
            // so positions stay aligned with the source array.
            items.add(students.optJSONObject(i));
        }
        this.checked = new boolean[items.size()];
    }

    /**
     * 設定狀態確認監聽器
     */
    public interface ConfirmListener {

        /**
         * 設定狀態確認
         */
        void onConfirm(JSONArray selectedList);
    }

    /**
     * 顯示 Dialog
     */
    public void show() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_set_leave, null, false);
        dialog.setContentView(content);

        RecyclerView recycler = content.findViewById(R.id.recyclerView_set_leave);
        selectAllBox = content.findViewById(R.id.cb_select_all);
        selectedCountText = content.findViewById(R.id.tv_selected_count);
        AlleTextView cancelBtn = content.findViewById(R.id.btn_leave_cancel);
        AlleTextView confirmBtn = content.findViewById(R.id.btn_leave_confirm);

        dialogAdapter = new RecyclerAdapter(context, R.layout.item_set_leave, this::bindItem);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(dialogAdapter);
        // Passes a copy in the same order as items, keeping adapter positions equal to checked
        // indices.
        dialogAdapter.setData(new ArrayList<>(items));

        updateSelectedCount();

        selectAllBox.setOnClickListener(this::selectAll);
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        confirmBtn.setOnClickListener(v -> confirm(dialog, v));

        dialog.show();
    }

    /**
     * 將單一項目資料綁定至 item layout
     * @param ih ItemHolder
     * @param item 單一項目資料
     * @param index 項目索引
     */
    private void bindItem(ItemHolder ih, JSONObject item, int index) {
        CheckBox cb = (CheckBox) ih.getView(R.id.cb_set_leave_item);
        AlleTextView tv = (AlleTextView) ih.getView(R.id.tv_set_leave_item);
        cb.setChecked(checked[index]);
        String text = item.optString("sexStr");
        if (text.isEmpty()) {
            text = "1".equals(item.optString("sex")) ? "男" : "女";
        }
        tv.setText(String.format("%s號 %s %s",
            item.optString("no"),
            item.optString("name"),
            text
        ));
        // A row click flips the flag for that row's index, and the checkbox is then redrawn from
        // checked on the next bind rather than keeping its own toggle.
        ih.itemView.setOnClickListener(v -> toggleItem(index, v));
    }

    /**
     * 切換單一項目的勾選狀態
     * @param index 項目索引
     * @param v 被點選的項目
     */
    private void toggleItem(int index, View v) {
        checked[index] = !checked[index];
        // Rebinding every row redraws all the checkboxes from checked.
        dialogAdapter.notifyDataSetChanged();
        updateSelectedCount();
    }

    /**
     * 全選/清除已勾選
     */
    private void selectAll(View v) {
        // By the time the click listener fires, the box has already toggled, so its new state
        // decides whether every row is set or cleared.
        boolean checkedAll = selectAllBox.isChecked();
        for (int i = 0; i < checked.length; i++) {
            checked[i] = checkedAll;
        }
        dialogAdapter.notifyDataSetChanged();
        updateSelectedCount();
    }

    /**
     * 點選「確認」按鈕，依目前勾選結果回呼
     * @param dialog 目前 Dialog
     * @param v 確認按鈕
     */
    private void confirm(Dialog dialog, View v) {
        JSONArray selected = new JSONArray();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                // Builds the result in list order, e.g. flags [true, false, true] yield items 0
                // and 2.
                selected.put(items.get(i));
            }
        }
        // The dialog is dismissed even when nothing is checked; the listener then receives an
        // empty array.
        dialog.dismiss();
        if (listener != null) {
            listener.onConfirm(selected);
        }
    }

    /**
     * 統計已勾選項目數量
     */
    private void updateSelectedCount() {
        int count = 0;
        for (boolean flag : checked) {
            if (flag) {
                count++;
            }
        }
        selectedCountText.setText(String.format(
            context.getString(R.string.stdmgt_selected_count),
            count
        ));
        if (selectAllBox != null) {
            // The box shows as checked only when every row is checked, so toggling a single row
            // off clears it; with zero rows it stays unchecked rather than treating 0 of 0 as all.
            selectAllBox.setChecked(count == checked.length && checked.length > 0);
        }
    }
}
