package consent;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;

/**
 * 家長同意書對話框：列出每筆條款（title、content），勾選同意後才能確認。
 */
public class ConsentDialog {
    public interface OnConfirmListener {
        /** rsp：{uid, agree, items:[條款 id]} */
        void onConfirm(JSONObject rsp);
    }

    private final Context context;
    private Dialog dialog;

    public ConsentDialog(Context context) {
        this.context = context;
    }

    /** required 為 true 時不能按返回鍵或點外面關閉 */
    public void show(JSONArray items, boolean required, String uid, OnConfirmListener listener) {
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(Color.WHITE);

        JSONArray ids = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            if (item.has("id")) ids.put(item.opt("id"));
            TextView title = new TextView(context);
            title.setText(item.optString("title"));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            title.setTextColor(Color.BLACK);
            box.addView(title);
            TextView content = new TextView(context);
            content.setText(item.optString("content"));
            content.setPadding(0, pad / 2, 0, pad);
            box.addView(content);
        }

        CheckBox agree = new CheckBox(context);
        agree.setText("我已閱讀並同意");
        box.addView(agree);
        Button confirm = new Button(context);
        confirm.setText("確認");
        confirm.setEnabled(false);
        agree.setOnCheckedChangeListener((v, checked) -> confirm.setEnabled(checked));
        confirm.setOnClickListener(v -> {
            JSONObject rsp = new JSONObject();
            try {
                rsp.put("uid", uid);
                rsp.put("agree", true);
                rsp.put("items", ids);
            } catch (JSONException e) {
                AppLog.error("ConsentDialog", e);
            }
            if (listener != null) listener.onConfirm(rsp);
        });
        box.addView(confirm);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(box);
        dialog = new Dialog(context);
        dialog.setContentView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(!required);
        dialog.setCanceledOnTouchOutside(!required);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
