/*
 * Ends a failed class change by reporting the outcome of moving the student back into the old
 * class. It shows the first failure's reason if the restore worked, or asks the user to check the
 * class. It reaches the activity through three parent links.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer.StdTransferApi;

class RestoreClassCallback implements StdTransferApi.ApiCallback {
    final NewClassAddCallback parent;
    final String reason;

    RestoreClassCallback(NewClassAddCallback parent, String reason) {
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    public void onSuccess(JSONArray response, JSONObject classOption) {
        parent.parent.parent.activity.showErrorMessage(
                "轉班失敗，已將班級還原。原因：" + reason);
    }

    @Override
    public void onError(String errorMessage) {
        parent.parent.parent.activity.showErrorMessage(
                "轉班失敗且自動還原失敗，請確認該生班級");
    }
}
