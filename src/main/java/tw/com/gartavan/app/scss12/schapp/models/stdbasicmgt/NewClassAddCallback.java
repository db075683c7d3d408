/*
 * Handles the result of moving the student into the new class. On success it saves the edited
 * basic info. On failure it moves the same semester record back into the old class, passing this
 * error to RestoreClassCallback as the reason.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer.StdTransferApi;

class NewClassAddCallback implements StdTransferApi.ApiCallback {
    final OldClassRemoveCallback parent;

    NewClassAddCallback(OldClassRemoveCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(JSONArray response, JSONObject classOption) {
        parent.parent.activity.saveBasicInfo(parent.parent.basicBody, parent.parent.dialog);
    }

    @Override
    public void onError(String errorMessage) {
        // 3) 失敗 → 補回原班
        parent.parent.activity.transferApi.transferMoveIn(
                parent.stdsem,
                parent.parent.oldClassId,
                new RestoreClassCallback(this, errorMessage)
        );
    }
}
