/*
 * Click handler for a site row's delete button, holding the activity, title and site record
 * captured when the row was bound. A click only opens a confirmation dialog naming the site.
 * Deletion starts from the ConfirmDeleteListener on its confirm button, and cancel does nothing.
 */
package tw.com.gartavan.app.scss12.schapp.models.edusite;

import android.view.View;

import app.core.AppLog;

import app.ui.StyledDialogBuilder;

import org.json.JSONObject;

class DeleteButtonListener implements View.OnClickListener {
    final EdusiteMainActivity activity;
    final String siteTitle;
    final JSONObject siteObject;

    DeleteButtonListener(EdusiteMainActivity activity, String siteTitle, JSONObject siteObject) {
        this.activity = activity;
        this.siteTitle = siteTitle;
        this.siteObject = siteObject;
    }

    @Override
    public void onClick(View v) {
        AppLog.debug(activity.TAG, "deleteButtonPressed");

        StyledDialogBuilder.with(activity)
                .setMessageText(String.format("確定要刪除「%s」？", siteTitle))
                .setConfirmButton("確定", new ConfirmDeleteListener(this))
                .setCancelButton("取消", null)
                .show();
    }
}
