/*
 * Holds a Context and produces AndroidX AlertDialog builders preset with a message and an optional
 * title. The caller adds buttons and calls show().
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

/**
 * 標題加訊息的提示對話框，回傳 AlertDialog.Builder 讓呼叫端再加按鈕。
 */
public class MessageDialog {
    private final Context context;

    public MessageDialog(Context context) {
        this.context = context;
    }

    /** 標題為空字串時不顯示標題 */
    public AlertDialog.Builder withMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        // TextUtils.isEmpty is also true for null, so a null title is likewise left off.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder;
    }
}
