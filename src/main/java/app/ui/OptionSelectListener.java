/*
 * Callback for a chosen JSON option: receives the dialog, index and option.
 */
package app.ui;

import android.content.DialogInterface;

import org.json.JSONObject;

public interface OptionSelectListener {
    void onSelected(DialogInterface dialog, int which, JSONObject selectedOption);
}
