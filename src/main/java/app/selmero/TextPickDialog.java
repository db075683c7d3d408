/*
 * Subclasses supply three hooks (title, row array and text key), and show() turns them into an
 * AlertDialog that stacks a free-text EditText over a ListView. Rows are flattened into strings up
 * front, so the list does not follow later cache changes while the dialog is open. The listener is
 * read only when the OK button fires, so it can be set before or after show().
 */
package app.selmero;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 獎懲登錄的文字選擇對話框：上方可自行輸入，下方列出快取清單，點選一列即帶入輸入框，確定後回傳文字。
 */
public abstract class TextPickDialog {
    public interface OnSelectedListener {
        void onSelected(String text);
    }

    private final Context context;
    private OnSelectedListener listener;

    TextPickDialog(Context context) {
        this.context = context;
    }

    /** 對話框標題 */
    abstract String title();

    /** 清單資料（ApiCache） */
    abstract JSONArray items();

    /** 每列顯示文字所在的欄位 */
    abstract String textKey();

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        JSONArray list = items();
        // A null array gives zero rows, so the dialog shows only the input box.
        String[] texts = new String[list == null ? 0 : list.length()];
        for (int i = 0; i < texts.length; i++) {
            JSONObject row = list.optJSONObject(i);
            // A row that is not a JSON object is shown as its string value. An object that lacks
            // textKey shows as "" because optString defaults to empty.
            texts[i] = row == null ? list.optString(i) : row.optString(textKey());
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels. At density 2.0, pad is 32, so the padding is 32/16/32/0 and the
        // list is pad*20 = 640px tall, which is 320dp at any density.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, 0);
        final EditText input = new EditText(context);
        input.setHint(title());
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, texts));
        // A tap only copies the row into the input, so the user can still edit it. Nothing reaches
        // the listener until OK is pressed.
        listView.setOnItemClickListener((parent, view, position, id) -> input.setText(texts[position]));
        layout.addView(input);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 20));

        new AlertDialog.Builder(context)
                .setTitle(title())
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("確定", (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    // Text that is empty after trimming, or a missing listener, lets OK close the
                    // dialog without any callback.
                    if (!text.isEmpty() && listener != null) {
                        listener.onSelected(text);
                    }
                })
                .show();
    }
}
