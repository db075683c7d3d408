/*
 * Takes the first step of a class change. From the old class's student list it finds this
 * student's semester record uuid, then removes that record from the old class, handing itself to
 * OldClassRemoveCallback. The fields carry the target class, the basic-info body, the editor
 * dialog and the old class id to the later steps.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialog2.StdAddStudentDialog;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.transfer.StdTransferApi;

class TransferClassCallback implements StdTransferApi.ApiCallback {
    final tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity activity;
    final int stdid;
    final String newClassId;
    final JSONObject basicBody;
    final StdAddStudentDialog dialog;
    final String oldClassId;

    TransferClassCallback(tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity activity, int stdid, String newClassId, JSONObject basicBody, StdAddStudentDialog dialog, String oldClassId) {
        this.activity = activity;
        this.stdid = stdid;
        this.newClassId = newClassId;
        this.basicBody = basicBody;
        this.dialog = dialog;
        this.oldClassId = oldClassId;
    }

    @Override
    public void onSuccess(JSONArray response, JSONObject classOption) {
        String stdsem = activity.findSemesterUuid(response, stdid);
        // Without a semester record there is nothing to move, so an error is shown and no class
        // change starts.
        if (stdsem == null || stdsem.isEmpty()) {
            activity.showErrorMessage("查無學生學期資料，無法轉班");
            return;
        }
        // 1) 移出原班
        activity.transferApi.transferMoveOut(
                stdsem,
                new OldClassRemoveCallback(this, stdsem)
        );
    }

    @Override
    public void onError(String errorMessage) {
        activity.showErrorMessage("取得原班學生資料失敗：" + errorMessage);
    }
}
