/*
 * Builds plain TextViews in code for a sign-off flow: one line per step, with a status label and a
 * highlight on the current step, and a three-line summary per record. Both pass through createText
 * for the shared padding and text size.
 */
package views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 輔導個案的簽核歷程列與紀錄摘要，以程式產生的文字列呈現。
 */
public class SignFlowViews {

    /**
     * 一個簽核步驟："序號. 職稱姓名 狀態"。狀態 "0" 已退回、"1" 已簽核，空白時目前步驟為「簽核中」（橘色），
     * 之後的步驟為「待簽核」。
     */
    public static View createFlowItem(Context context, JSONObject item, int index, boolean current) {
        String status;
        // Any value other than "0" or "1", a missing key included, falls to default; a returned or
        // signed step keeps its label even when marked current, though it still takes the
        // highlight color.
        switch (item.optString("sign_status")) {
            case "0":
                status = "已退回";
                break;
            case "1":
                status = "已簽核";
                break;
            default:
                status = current ? "簽核中" : "待簽核";
                break;
        }
        // index is zero-based, so index 0 prints as "1."; the title and the name are joined with
        // no space between them.
        TextView view = createText(context, String.format("%d. %s%s %s", index + 1,
                item.optString("sign_posname"), item.optString("sign_teaname"), status));
        view.setTextColor(current ? Color.parseColor("#fc6b00") : Color.parseColor("#333333"));
        return view;
    }

    /** 一筆紀錄的摘要：表單名稱、填寫日期與狀態說明。 */
    public static View createRecordItem(Context context, JSONObject record) {
        return createText(context, String.format("%s\n%s\n%s", record.optString("form_name"),
                record.optString("fill_date"), record.optString("rec_status_desc")));
    }

    private static TextView createText(Context context, String text) {
        TextView view = new TextView(context);
        // Converts 8 dp to pixels with the screen density, e.g. density 2.0 gives 16 px on every
        // side.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // The one-argument setTextSize uses scaled pixels, so the 15 follows the user's font size
        // setting.
        view.setTextSize(15);
        view.setText(text);
        return view;
    }
}
