/*
 * Lets a parent submit a new suggestion with a title and content, both required. submit adds the
 * school number, creator id, student id and parent libno from the current user and sends
 * "newSuggest". The reply arrives in onResultArray. A first element whose "value" is above 0
 * counts as success: the screen returns RESULT_OK and closes. Anything else shows a failure dialog
 * and keeps the screen open so the user can retry.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.api.ApiClient2;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.listener.UploadResultListener;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 意見信箱：家長新增意見（標題、內容），成功後回傳 RESULT_OK。
 */
public class SuggestNewActivity extends BaseActivity implements UploadResultListener {
    private EditText titleEdit, contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_form);
        AppGlobals.getInstance().pushActivity(this);
        ((TextView) findViewById(R.id.tv_form_title)).setText("新增意見");
        titleEdit = findViewById(R.id.et_form_title);
        contentEdit = findViewById(R.id.et_form_content);
        titleEdit.setHint("標題");
        contentEdit.setHint("內容");
        TextView submitText = findViewById(R.id.tv_form_submit);
        submitText.setText("送出");
        submitText.setOnClickListener(v -> submit());
        findViewById(R.id.img_form_back).setOnClickListener(v -> finish());
    }

    private void submit() {
        // isBlank treats whitespace-only text as empty, but the text is sent untrimmed below.
        if (StringUtil.isBlank(titleEdit.getText().toString()) || StringUtil.isBlank(contentEdit.getText().toString())) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請輸入標題與內容")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        UserInfo user = AccountManager.getInstance(this).getCurrentUser();
        AppGlobals session = AppGlobals.getInstance();
        JSONObject para = new JSONObject();
        try {
            para.put("method", "newSuggest");
            para.put("title", titleEdit.getText().toString());
            para.put("content", contentEdit.getText().toString());
            para.put("schno", user.getSchoolNo());
            para.put("creator_idno", user.getIdno());
            para.put("stdid", user.getStudentId());
            // libno is read from the user's JSON form; a missing key sends "".
            para.put("parlibno", user.toJson().optString("libno"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply comes back through onResultArray, not onResult.
        new ApiClient2(this).insertMessage(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extra) {
        // An empty array gives null here, which falls to the failure branch.
        JSONObject result = jsonArray.optJSONObject(0);
        // A missing or non-numeric "value" reads as 0, which also counts as failure.
        if (result != null && result.optInt("value") > 0) {
            Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
            // The result is set before finish so the opening screen receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("新增失敗")
                    .setPositiveButton(R.string.confirm, null).show();
        }
    }
}
