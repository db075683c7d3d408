/*
 * Creates or edits one question-and-answer entry. With isEdit, the "data" extra is parsed and
 * prefills both fields. Otherwise "qstr" and "astr" prefill them. save sends "updateQA" with the
 * entry id, or "insertQA", both with the suggest_type_id from data. The reply is judged as in the
 * other suggestion forms: "value" above 0 returns RESULT_OK and closes the screen, and anything
 * else shows an error dialog.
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
import app.listener.UploadResultListener;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 意見信箱：新增或編輯常見問答。extras：isEdit + data（編輯），或 isNew + qstr/astr（由對話帶入），成功回傳 RESULT_OK。
 */
public class SuggestQAEditActivity extends BaseActivity implements UploadResultListener {
    private EditText questionEdit, answerEdit;
    /**
     * Stays the empty object in new mode, or when the edit extra fails to parse.
     */
    private JSONObject data = new JSONObject();
    private boolean isEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_form);
        AppGlobals.getInstance().pushActivity(this);
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        questionEdit = findViewById(R.id.et_form_title);
        answerEdit = findViewById(R.id.et_form_content);
        questionEdit.setHint("問題");
        answerEdit.setHint("答案");
        if (isEdit) {
            try {
                // A parse failure leaves data empty, so the fields start blank and no id is sent.
                data = new JSONObject(getIntent().getStringExtra("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            questionEdit.setText(data.optString("question"));
            answerEdit.setText(data.optString("answer"));
        } else {
            // A missing extra gives null, which leaves the field empty.
            questionEdit.setText(getIntent().getStringExtra("qstr"));
            answerEdit.setText(getIntent().getStringExtra("astr"));
        }
        ((TextView) findViewById(R.id.tv_form_title)).setText(isEdit ? "編輯QA" : "新增QA");
        TextView saveText = findViewById(R.id.tv_form_submit);
        saveText.setText("儲存");
        saveText.setOnClickListener(v -> save());
        findViewById(R.id.img_form_back).setOnClickListener(v -> finish());
    }

    private void save() {
        if (StringUtil.isBlank(questionEdit.getText().toString()) || StringUtil.isBlank(answerEdit.getText().toString())) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請輸入問題與答案")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        AppGlobals session = AppGlobals.getInstance();
        JSONObject para = new JSONObject();
        try {
            para.put("method", isEdit ? "updateQA" : "insertQA");
            if (isEdit) para.put("id", data.opt("id"));
            // In new mode data is empty, so opt returns null and JSONObject.put removes the key
            // instead of sending it. The same happens to "id" when an edit has no id.
            para.put("suggest_type_id", data.opt("suggest_type_id"));
            para.put("question", questionEdit.getText().toString());
            para.put("answer", answerEdit.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The method is read back from para so the API name always matches the one that was put.
        new ApiClient2(this).sendWithMethod(para.optString("method"), session.getTargetUrlBase(), para, session.getAccessToken());
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extra) {
        // An empty reply or a "value" of 0 or less counts as failure and keeps the screen open.
        JSONObject result = jsonArray.optJSONObject(0);
        if (result != null && result.optInt("value") > 0) {
            Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("儲存失敗")
                    .setPositiveButton(R.string.confirm, null).show();
        }
    }
}
