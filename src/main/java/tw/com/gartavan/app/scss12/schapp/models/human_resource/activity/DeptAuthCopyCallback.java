/*
 * Handles the reply to the copy-last-semester request started from HumanResourceDeptAuthActivity
 * and reports it on that activity's UI thread. On success it shows a dialog with the copied count
 * and asks the activity to reload its positions. On error it shows the message as a short toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.widget.Toast;

import api.client.ApiRequest;

import app.ui.StyledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

class DeptAuthCopyCallback implements ApiRequest.ResultCallback {

    final HumanResourceDeptAuthActivity activity;

    DeptAuthCopyCallback(HumanResourceDeptAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONArray result, JSONObject rawResponse) {

        // A null raw response or a missing copiedCount key gives 0, so the dialog then reads
        // "成功複製了 0 筆職務資料".
        int copiedCount = rawResponse != null ? rawResponse.optInt("copiedCount") : 0;
        activity.runOnUiThread(() -> showCopySuccess(copiedCount));
    }

    @Override
    public void onError(String error) {
        activity.runOnUiThread(() -> showToast(error));
    }

    private void showCopySuccess(int copiedCount) {
        StyledDialogBuilder.with(activity)
                .setTitle("提示")
                .setMessageText("成功複製了 " + copiedCount + " 筆職務資料")
                .setConfirmButton("確定", null)
                .show();
        // The reload starts right after the dialog is shown, not when the user presses 確定.
        activity.reloadPositions();
    }

    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
