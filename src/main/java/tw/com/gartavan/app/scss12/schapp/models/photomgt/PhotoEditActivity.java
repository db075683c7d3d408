/*
 * Edits the title and memo of one photo. onCreate reads the photo id, wires the cancel and save
 * buttons, and sends a getPicDetail query through ApiRequest. The reply fills both fields from the
 * first element in onResultArray. save sends updatePic with the edited text through ApiRequest3.
 * Any onSuccess2 call then shows a toast, sets RESULT_OK and closes the screen, while onFailure
 * shows the server message and keeps the screen open.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import app.api.ApiRequest;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 編輯照片的標題與說明（extra id）。載入照片資料後修改，儲存成功回傳 RESULT_OK。
 */
public class PhotoEditActivity extends BaseActivity implements UploadResultListener, ApiCallback {
    private AppGlobals appConfig;
    private int photoId;
    private EditText titleEdit;
    private EditText memoEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photomgt_edit);
        appConfig = AppGlobals.getInstance();
        // The id defaults to 0 when the extra is missing, and both the load and the save then use
        // 0.
        photoId = getIntent().getIntExtra("id", 0);
        titleEdit = findViewById(R.id.et_title);
        memoEdit = findViewById(R.id.et_memo);
        findViewById(R.id.tv_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.tv_save).setOnClickListener(v -> save());
        try {
            JSONObject params = new JSONObject();
            params.put("method", "getPicDetail");
            params.put("id", photoId);
            // The query is named "getPicList", not "getPicDetail", and onResultArray does not
            // check the name, so whatever array arrives fills the fields.
            new ApiRequest(this).query("getPicList", appConfig.getTargetUrlBase(), params, appConfig.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void save() {
        try {
            JSONObject params = new JSONObject();
            params.put("method", "updatePic");
            params.put("id", photoId);
            // The text is sent exactly as typed, with no trimming. Empty fields are sent as "".
            params.put("title", titleEdit.getText().toString());
            params.put("memo", memoEdit.getText().toString());
            new ApiRequest3(this).request("updatePic", appConfig.getTargetUrlBase(),
                    "web-photomgt/service/oauth_data/photo/update", params, appConfig.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String url, JSONObject para) {
        JSONObject photo = jsonArray.optJSONObject(0);
        // An empty or missing first element leaves both fields as they are.
        if (photo == null) return;
        titleEdit.setText(photo.optString("title"));
        memoEdit.setText(photo.optString("memo"));
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) {
        // No apiName check is made here, so any success callback counts as a completed save.
        Toast.makeText(this, "已儲存", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Shows the text after the first colon. A message with no colon is shown whole.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
