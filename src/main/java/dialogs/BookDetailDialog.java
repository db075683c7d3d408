/*
 * Builds an alert from one book's JSON, using name_book as the title. The message has an author
 * line and the description only when those are non-empty, and the score is always included.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;

/**
 * 一本書的評分詳情：書名、作者、評分（book_sr_value）與評語（book_sr_desc）。
 */
public class BookDetailDialog {
    private final Context context;
    private final JSONObject data;

    public BookDetailDialog(Context context, JSONObject data) {
        this.context = context;
        this.data = data;
    }

    public void show() {
        StringBuilder message = new StringBuilder();
        String author = data.optString("name_auth");
        if (!author.isEmpty()) {
            message.append("作者：").append(author).append('\n');
        }
        // A missing or non-numeric book_sr_value shows as 0. Example: empty author, value 4 and
        // description "Good" give the message "評分：4" followed by "Good" on the next line.
        message.append("評分：").append(data.optInt("book_sr_value"));
        String desc = data.optString("book_sr_desc");
        if (!desc.isEmpty()) {
            message.append('\n').append(desc);
        }
        new AlertDialog.Builder(context)
                .setTitle(data.optString("name_book"))
                .setMessage(message.toString())
                .setPositiveButton("確定", null)
                .show();
    }
}
