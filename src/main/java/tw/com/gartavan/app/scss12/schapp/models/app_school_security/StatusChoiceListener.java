/*
 * Turns a choice in the status dialog into a server update: the chosen option's "status" is sent
 * for the student held by the edit listener that opened the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import app.ui.OptionSelectListener;

class StatusChoiceListener implements OptionSelectListener {


    @NonNull
    private final StatusEditClickListener editListener;

    StatusChoiceListener(@NonNull StatusEditClickListener editListener) {
        this.editListener = editListener;
    }

    @Override
    public void onSelected(DialogInterface dialog, int index, JSONObject data) {
        // The options come from the activity's status list, so this is "4" or "5".
        String status = data.optString("status");
        SchoolSecurityClassPickUpStatusListActivity.requestStatusChangeFor(this.editListener.activity, this.editListener.studentId, status);
    }
}
