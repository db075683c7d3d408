/*
 * Builds a confirmation dialog from one JSON record. The record's sdate and edate are formatted
 * with DateTools and shown as a period, and confirming hands control to a DeleteConfirmListener,
 * which reads activity and object back from this listener.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

import app.date.DateTools;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Delete click listener for an entry with a date range.
 * Shows a confirmation dialog, then calls activity.deleteMedicine(uuid) on confirmation.
 */
class DeleteClickListener implements View.OnClickListener {
    final HMBookListActivity activity;
    final JSONObject object;

    DeleteClickListener(HMBookListActivity activity, JSONObject object) {
        this.activity = activity;
        this.object = object;
    }

    @Override
    public void onClick(View v) {
        // optString yields an empty string for a missing date key, so the dialog still opens
        // without one.
        String sdate = object.optString("sdate");
        String edate = object.optString("edate");
        String periodText = String.format("%s 至 %s\n確定要刪除？",
                DateTools.formatByStyle(sdate, false, "7"),
                DateTools.formatByStyle(edate, false, "7"));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(periodText)
                .setPositiveButton(R.string.confirm, new DeleteConfirmListener(this))
                .setNeutralButton(R.string.cancel, null)
                .show();
    }
}
