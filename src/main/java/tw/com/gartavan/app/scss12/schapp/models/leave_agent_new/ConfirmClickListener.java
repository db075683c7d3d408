/*
 * Handles a tap on a teacher row of NewLeaveAgentApply2's ReasonAdapter by arranging a substitute
 * for subjectName. Rapid repeat taps are ignored, and so are taps while the substitute dialog is
 * not showing. Rows with visible reason text go through a confirmation dialog whose positive
 * button is handled by ConfirmSubstituteListener, which receives this listener. Other rows submit
 * at once through submitSubstitute with the stored code.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.view.View;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

class ConfirmClickListener implements View.OnClickListener {

    final NewLeaveAgentApply2.ReasonAdapter adapter;
    final NewLeaveAgentApply2.ReasonAdapter.TeacherViewHolder holder;
    final String subjectName;
    final String code;

    ConfirmClickListener(NewLeaveAgentApply2.ReasonAdapter adapter, NewLeaveAgentApply2.ReasonAdapter.TeacherViewHolder holder, String subjectName, String code) {
        this.adapter = adapter;
        this.holder = holder;
        this.subjectName = subjectName;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        if (!NewLeaveAgentApply2.getAppGlobals(adapter.owner).isRapidTap()) {
            if (NewLeaveAgentApply2.getSubstituteDialog(adapter.owner) != null && NewLeaveAgentApply2.getSubstituteDialog(adapter.owner).isShowing()) {
                if (holder.reasonText.getVisibility() == View.VISIBLE) {
                        // The prompt asks whether to arrange the substitute, naming the subject
                        // followed by the row's current reason text in parentheses.
                        String message = String.format("確定要安排%s(%s)代課嗎？", subjectName, holder.reasonText.getText().toString());
                    new AlertDialog.Builder(adapter.owner)
                            .setTitle(R.string.notice)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new ConfirmSubstituteListener(this))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    NewLeaveAgentApply2.ReasonAdapter.submitSubstitute(adapter, code, subjectName);
                }
            }
        }
    }

}
