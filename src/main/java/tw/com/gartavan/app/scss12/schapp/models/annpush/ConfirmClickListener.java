/*
 * Handles the positive button of the send confirmation dialog by starting validateAndSend on the
 * activity it holds.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final AnnpushEditActivity activity;

    ConfirmClickListener(AnnpushEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.validateAndSend();
    }
}
