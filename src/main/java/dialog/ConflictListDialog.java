/*
 * Shows a JSON array as a picker list with the hmdate and content of each element on two lines,
 * and hands the tapped element to the Listener. A null array is replaced by an empty one, so
 * show() then opens an empty list.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 衝突清單：每列為一則訊息的時間與內容（hmdate、content），點選後把該筆交給 listener。
 */
public class ConflictListDialog {

    public interface Listener {
        void onSelected(JSONObject data);
    }

    private final Context context;
    private final JSONArray list;
    private final Listener listener;

    public ConflictListDialog(Context context, JSONArray list, Listener listener) {
        this.context = context;
        this.list = list == null ? new JSONArray() : list;
        this.listener = listener;
    }

    public void show() {
        String[] rows = new String[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Non-object entries become blank rows, which keeps row positions aligned with array
            // indices so which maps back correctly.
            rows[i] = item == null ? "" : item.optString("hmdate") + "\n" + item.optString("content");
        }
        new AlertDialog.Builder(context)
                .setTitle("衝突清單")
                .setItems(rows, (dialog, which) -> {
                    JSONObject item = list.optJSONObject(which);
                    // Tapping a blank row does nothing.
                    if (item != null) {
                        listener.onSelected(item);
                    }
                })
                .setNegativeButton("關閉", null)
                .show();
    }
}
