/*
 * Confirm-button handler for the delete dialog: it shows the activity's non-cancelable loading
 * dialog, then calls deleteSite with the site record held by the DeleteButtonListener, whose
 * response callbacks dismiss that dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.edusite;

import android.view.View;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

class ConfirmDeleteListener implements View.OnClickListener {
    final DeleteButtonListener deleteListener;

    ConfirmDeleteListener(DeleteButtonListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(View v) {
        deleteListener.activity.showLoadingFromActivity(
                deleteListener.activity, deleteListener.activity.getResources().
                        getString(R.string.loading));

        deleteListener.activity.deleteSite(deleteListener.siteObject);
    }
}
