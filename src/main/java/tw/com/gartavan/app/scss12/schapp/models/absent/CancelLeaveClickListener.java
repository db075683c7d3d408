/*
 * Click handler for a leave row's cancel control: it asks for confirmation and passes itself to
 * ConfirmCancelListener, which reaches the adapter's activity and the leave item through it.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

class CancelLeaveClickListener implements View.OnClickListener {

    final AbsentStdMainActivity.LeaveAdapter holder;
    final JSONObject item;

    CancelLeaveClickListener(AbsentStdMainActivity.LeaveAdapter holder, JSONObject item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(holder.activity).setTitle(R.string.notice)
                .setMessage("確定要註銷假單?")
                .setPositiveButton(R.string.confirm, new ConfirmCancelListener(this))
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

}
