/*
 * Shows an API failure as an alert dialog. The message comes from the response, or from a string
 * resource when the response is missing or has no message; everything up to and including the
 * first colon is removed. Nothing is shown when the host Activity is finishing.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * API 失敗回應的處理：取 message 冒號後的文字，以對話框顯示。
 */
public class ErrorHandler {
    private final Context context;

    public ErrorHandler(Context context) {
        this.context = context;
    }

    public void handle(JSONObject response) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        String message = response != null && response.has("message") ? response.optString("message") : context.getString(R.string.unkoown_error);
        // indexOf returns -1 when there is no colon, so +1 keeps the whole text. Example:
        // "E01:Timeout" becomes "Timeout".
        message = message.substring(message.indexOf(":") + 1);
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
