/*
 * Shows an AlertDialog with name and URL fields, and on confirm posts them to the edusite addSite
 * endpoint using the session's target base and access token. The first element of the response
 * decides success. The outcome is shown as a Toast and passed to the listener, and request errors
 * report false as well.
 */
package app.ui.edusite;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;
import app.permission.EdusiteHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教育網站：入口網管理者新增網站（名稱、網址），送出後以 listener 回報是否成功。
 */
public class AddSiteDialog {
    public interface OnSiteAddedListener {
        void onSiteAdded(boolean success);
    }

    private final Context context;
    /**
     * Called once for each completed request, success or error. It is invoked without a null
     * check, so it must not be null.
     */
    private final OnSiteAddedListener listener;

    public AddSiteDialog(Context context, OnSiteAddedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels and truncates to int; the top inset uses half of this value.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, 0);
        final EditText titleField = new EditText(context);
        titleField.setHint("網站名稱");
        titleField.setSingleLine(true);
        final EditText urlField = new EditText(context);
        urlField.setHint("網址");
        urlField.setSingleLine(true);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        layout.addView(titleField);
        layout.addView(urlField);

        new AlertDialog.Builder(context)
                .setTitle("新增網站")
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("確定", (dialog, which) -> {
                    String title = titleField.getText().toString().trim();
                    String url = urlField.getText().toString().trim();
                    // Both fields are trimmed first, so whitespace-only input counts as empty. The
                    // builder's button still dismisses the dialog, so the typed text is lost.
                    if (title.isEmpty() || url.isEmpty()) {
                        Toast.makeText(context, "請輸入網站名稱與網址", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    addSite(title, url);
                })
                .show();
    }

    /**
     * The URL the user typed arrives here as content and is sent as siteContent.
     */
    private void addSite(String title, String content) {
        try {
            AppGlobals session = AppGlobals.getInstance();
            // The path template with {router} and {auth} placeholders goes through
            // EdusiteHelper.buildEdusiteUrl, and the result is passed to ApiRequest together with
            // the session's target base.
            String url = EdusiteHelper.buildEdusiteUrl("b/edusite/{router}/{auth}/newSite/c/addSite");
            JSONObject para = new JSONObject();
            para.put("siteTitle", title);
            para.put("siteContent", content);

            new ApiRequest(session.getTargetUrlBase(), url)
                    .setPayload(para)
                    .setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray array, JSONObject message) {
                            AppLog.debug("API_SUCCESS", "addSite = " + array);
                            // A positive "result" counts as added, as with deleteSite.
                            JSONObject result = array.optJSONObject(0);
                            // For example, [{"result":1}] counts as success, while [{"result":0}],
                            // a missing key or an empty array counts as failure.
                            boolean success = result != null && result.optInt("result", 0) > 0;
                            Toast.makeText(context, success ? "新增成功" : "新增失敗", Toast.LENGTH_SHORT).show();
                            listener.onSiteAdded(success);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            AppLog.debug("API_FAIL", "addSite.errorMsg = " + errorMsg);
                            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                            // The server's error text is shown unchanged, and the listener
                            // receives false.
                            listener.onSiteAdded(false);
                        }
                    });
        } catch (Exception e) {
            // If building the payload or the request throws, the stack trace is printed and the
            // listener is never called.
            e.printStackTrace();
        }
    }
}
