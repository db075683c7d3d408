package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialog2.FamilyEditDialog;
import app.refund.StdInfoApi;

/**
 * Handles the family save. holder[0] is read when the response arrives, so the dialog created in
 * showFamilyEditor is the one closed. Details reload, by the id they were loaded with, once they have loaded.
 */
class SaveAllCallback implements StdInfoApi.ApiCallback {
    final StdInfoActivity activity;
    final FamilyEditDialog[] holder;

    SaveAllCallback(StdInfoActivity activity, FamilyEditDialog[] holder) {
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public void onSuccess(JSONArray response, JSONObject classOption) {
        Toast.makeText(activity, "儲存成功", Toast.LENGTH_SHORT).show();
        if (holder[0] != null) holder[0].dismiss();
        if (!activity.detailId.isEmpty()) {
            activity.loadStudentDetails(activity.detailId);
        }
    }

    @Override
    public void onFailure(String errorMessage) {
        activity.showErrorMessage(errorMessage);
    }
}
