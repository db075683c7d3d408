/*
 * Carries out a confirmed leave cancellation by handing the item's id to the activity's
 * cancelLeave.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.DialogInterface;

import app.core.AppGlobals;

class ConfirmCancelListener implements DialogInterface.OnClickListener {

    final CancelLeaveClickListener listener;

    ConfirmCancelListener(CancelLeaveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // While the global action block is set, the confirmation does nothing.
        if (AppGlobals.getInstance()
                .isActionBlocked()) return;
        // optInt gives 0 when the item has no "id".
        listener.holder.activity.cancelLeave(listener.item.optInt("id"));
    }

}
