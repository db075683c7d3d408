/*
 * Click handler for a card row's delete icon. It keeps the page, the card's outer code and its id.
 * A click opens a confirm dialog that names the code and cannot be cancelled by tapping outside
 * it. Only its positive button, through ConfirmDeleteCardListener, calls deleteCard.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.app.AlertDialog;
import android.view.View;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

class DeleteCardClickListener implements View.OnClickListener {
    DeleteCardClickListener(final GuardManageRecord owner, String keyOut, int id) {
        this.owner = owner;
        this.keyOut = keyOut;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(owner)
                .setTitle("提示")
                .setMessage("確定停用「" + this.keyOut + "」?")
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new ConfirmDeleteCardListener(this))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    final GuardManageRecord owner;
    final String keyOut;
    final int id;
}
