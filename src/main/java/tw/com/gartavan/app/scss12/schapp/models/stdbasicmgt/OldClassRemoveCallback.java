/*
 * Handles removing the student's semester record from the old class. On success it moves the same
 * record into the new class, with NewClassAddCallback as the next step. On failure it only shows
 * an error, since nothing has changed yet.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer.StdTransferApi;

class OldClassRemoveCallback implements StdTransferApi.ApiCallback {
    final TransferClassCallback parent;
    final String stdsem;

    OldClassRemoveCallback(TransferClassCallback parent, String stdsem) {
        this.parent = parent;
        this.stdsem = stdsem;
    }

    @Override
    public void onSuccess(JSONArray response, JSONObject classOption) {
        // 2) 加入新班
        parent.activity.transferApi.transferMoveIn(
                stdsem,
                parent.newClassId,
                new NewClassAddCallback(this)
        );
    }

    @Override
    public void onError(String errorMessage) {
        parent.activity.showErrorMessage("移出原班失敗：" + errorMessage);
    }
}
