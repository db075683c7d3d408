/*
 * Turns the shared suggestion form layout into an editor for suggestion categories. The two inputs
 * become the category name and its overdue days, and the list area shows the existing categories.
 * loadTypes runs on create and again after each successful insert. Both replies arrive in
 * onResultArray, told apart by apiName: the insert reply clears the inputs and triggers a reload,
 * and any other reply is drawn as the category list.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.api.ApiClient2;
import app.core.AppGlobals;
import app.listener.UploadResultListener;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 意見信箱：意見分類（getSuggestType）列表與新增（名稱、逾期天數）。
 */
public class SuggestLibEditActivity extends BaseActivity implements UploadResultListener {
    private EditText nameEdit, overtimeEdit;
    private LinearLayout listLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_form);
        AppGlobals.getInstance().pushActivity(this);
        ((TextView) findViewById(R.id.tv_form_title)).setText("分類設定");
        nameEdit = findViewById(R.id.et_form_title);
        overtimeEdit = findViewById(R.id.et_form_content);
        nameEdit.setHint("分類名稱");
        overtimeEdit.setHint("逾期天數");
        // The second input is reused for days, so it is shrunk to one line and given a numeric
        // keyboard.
        overtimeEdit.setMinLines(1);
        overtimeEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        listLayout = findViewById(R.id.linear_form_list);
        TextView addText = findViewById(R.id.tv_form_submit);
        addText.setText("新增");
        addText.setOnClickListener(v -> addType());
        findViewById(R.id.img_form_back).setOnClickListener(v -> finish());
        loadTypes();
    }

    private void loadTypes() {
        AppGlobals session = AppGlobals.getInstance();
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getSuggestType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiClient2(this).requestSetting("getSuggestType", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    private void addType() {
        // A blank or whitespace-only name sends nothing; the days field may still be empty.
        if (StringUtil.isBlank(nameEdit.getText().toString())) return;
        AppGlobals session = AppGlobals.getInstance();
        JSONObject para = new JSONObject();
        try {
            para.put("method", "insertSuggestType");
            para.put("name", nameEdit.getText().toString().trim());
            // Days are sent as the typed string, so an empty field sends "".
            para.put("overtime", overtimeEdit.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiClient2(this).sendWithMethod("insertSuggestType", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extra) {
        // After an insert the list is reloaded from the server instead of adding the row locally.
        if ("insertSuggestType".equals(apiName)) {
            nameEdit.setText("");
            overtimeEdit.setText("");
            loadTypes();
            return;
        }
        // Any reply other than insertSuggestType is drawn as the list. Clearing first keeps a
        // reload from duplicating rows.
        listLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            TextView row = (TextView) inflater.inflate(R.layout.item_comm_top_filter, listLayout, false);
            // For example, name "校務" and overtime "7" show as "校務（逾期 7 天）".
            row.setText(String.format("%s（逾期 %s 天）", item.optString("name"), item.optString("overtime")));
            listLayout.addView(row);
        }
        // The list area hides when there are no categories.
        listLayout.setVisibility(jsonArray.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
