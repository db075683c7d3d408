/*
 * Reads the record's uuid through the owning DeleteClickListener and passes it to the activity's
 * deleteMedicine; a missing uuid key arrives as an empty string.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.content.DialogInterface;

/** Confirm button inside DeleteClickListener's dialog — calls deleteMedicine(). */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteClickListener owner;
    DeleteConfirmListener(DeleteClickListener owner) { this.owner = owner; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.deleteMedicine(owner.object.optString("uuid"));
    }
}
