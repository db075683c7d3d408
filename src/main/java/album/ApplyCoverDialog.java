/*
 * Lets a user ask for a photo to be covered. onCreate builds the dialog from the photo JSON, and
 * the confirm button runs submit, which checks the reason, posts the photo uuid and reason, and
 * closes the dialog only after the server accepts. An error keeps the dialog open and shows the
 * server message in a toast.
 */
package album;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import data.AlbumDataStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 家長申請遮蔽照片（肖像權）：填寫理由後送出申請，由教師於「待審核」清單同意或不同意。
 */
public class ApplyCoverDialog extends Dialog {
    private final Activity activity;
    private final JSONObject photoJson;
    private EditText reasonEdit;

    public ApplyCoverDialog(Activity activity, JSONObject photoJson) {
        super(activity);
        this.activity = activity;
        this.photoJson = photoJson;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_album_apply_cover);
        ((TextView) findViewById(R.id.tv_pic_name)).setText(photoJson.optString("picName"));
        // Kept as a field because submit reads it later, so submit can only work after onCreate
        // has run.
        reasonEdit = findViewById(R.id.et_apply_reason);
        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_confirm).setOnClickListener(v -> submit());
    }

    private void submit() {
        // Trimmed so that a reason made only of spaces counts as blank and is rejected below.
        String reason = reasonEdit.getText().toString().trim();
        if (StringUtil.isBlank(reason)) {
            Toast.makeText(activity, "請填寫申請理由", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject params = new JSONObject();
            // optString returns an empty string instead of throwing when the photo JSON has no
            // uuid, and the request is still sent.
            params.put("photoUuid", photoJson.optString("uuid"));
            params.put("applyReason", reason);
            AppGlobals session = AppGlobals.getInstance();
            // The {router} and {auth} placeholders in the path template are passed through
            // AlbumDataStore.resolvePath before the request is built.
            String apiPath = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album003/c/form1_body1_apply");
            new ApiRequest(session.getTargetUrlBase(), apiPath)
                    .setPayload(params)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray payloadArray, JSONObject response) {
                            Toast.makeText(activity, "已送出遮蔽申請", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.debug("ApplyCoverDialog", "apply = " + message);
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (JSONException e) {
            // On a JSONException no request is sent and the dialog stays open.
            e.printStackTrace();
        }
    }
}
