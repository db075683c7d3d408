package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.content.DialogInterface;

/** Confirm button of ConfirmClickListener's prompt: assigns the teacher to the selected lessons. */
class ConfirmSubstituteListener implements DialogInterface.OnClickListener {
    final ConfirmClickListener owner;

    ConfirmSubstituteListener(ConfirmClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NewLeaveAgentApply2.ReasonAdapter.submitSubstitute(owner.adapter, owner.code, owner.subjectName);
    }
}
