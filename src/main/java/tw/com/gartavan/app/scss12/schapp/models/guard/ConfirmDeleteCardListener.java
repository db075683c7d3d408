/*
 * Positive-button handler for the card delete dialog: a click asks the owning GuardManageRecord to
 * delete the card whose id the DeleteCardClickListener holds.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.content.DialogInterface;

class ConfirmDeleteCardListener implements DialogInterface.OnClickListener {
    ConfirmDeleteCardListener(final DeleteCardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.owner.deleteCard(this.listener.id);
    }

    final DeleteCardClickListener listener;
}
