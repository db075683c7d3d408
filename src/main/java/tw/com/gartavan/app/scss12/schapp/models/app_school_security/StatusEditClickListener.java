/*
 * Opens, for one student row, a dialog that cannot be cancelled and lists the activity's status
 * options. The chosen option goes to StatusChoiceListener, which sends the change.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.view.View;

import androidx.annotation.NonNull;

import app.ui.StyledDialogBuilder;

class StatusEditClickListener implements View.OnClickListener {

    @NonNull
    final SchoolSecurityClassPickUpStatusListActivity activity;
    final String studentId;

    StatusEditClickListener(@NonNull SchoolSecurityClassPickUpStatusListActivity activity, String studentId) {
        this.activity = activity;
        this.studentId = studentId;
    }

    @Override
    public void onClick(View v) {
        try {
            // The dialog opens only when isRapidTap returns false. Any exception while building it
            // is printed, and nothing is shown.
            if (!SchoolSecurityClassPickUpStatusListActivity.getAppGlobals(this.activity).isRapidTap()) {
                StyledDialogBuilder.with(this.activity)
                        .setCancelable(Boolean.FALSE)
                        .setTitle("請選擇接送狀態")
                        .setJsonTextChoices(SchoolSecurityClassPickUpStatusListActivity.getStatusOptions(this.activity), new StatusChoiceListener(this))
                        .showChoiceDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
