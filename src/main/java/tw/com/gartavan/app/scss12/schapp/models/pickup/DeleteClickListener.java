/*
 * Handles a tap on a row's delete icon by showing a cancelable confirmation dialog with the row's
 * prepared message. Cancel only closes the dialog. Confirm hands this listener to
 * ConfirmDeleteListener, which reads owner and id from it to start the delete request.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.view.View;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

class DeleteClickListener implements View.OnClickListener {
    final PickupSettingOnDuty owner;
    final String message;
    final int id;

    DeleteClickListener(PickupSettingOnDuty owner, String message, int id) {
        this.owner = owner;
        this.message = message;
        this.id = id;
    }

        @Override
        public void onClick(View v) {
            // The builder needs an activity context, which is why the owner activity is passed in
            // rather than the tapped view.
            new AlertDialog.Builder(owner)
                    .setTitle("提示")
                    .setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new ConfirmDeleteListener(this))
                    .show();
        }
}
