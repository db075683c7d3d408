/*
 * Handles the positive button of the delete confirmation by asking the owning activity to delete
 * the record whose id the row listener carries.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    ConfirmDeleteListener(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.owner.requestDeleteOnDuty(listener.id);
    }
}
