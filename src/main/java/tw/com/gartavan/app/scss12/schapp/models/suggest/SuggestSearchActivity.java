/*
 * Lets the school side search suggestion cases by keyword and open one as a chat. It reuses the
 * suggestion form layout: the title field becomes the keyword box, the content field is hidden and
 * the submit button runs search. The request goes through ApiClient2 with this activity as
 * listener. The reply arrives in onResultArray, which rebuilds the result list.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient2;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.listener.UploadResultListener;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 意見信箱：學校端以關鍵字搜尋案件，點選開啟對話。
 */
public class SuggestSearchActivity extends BaseActivity implements UploadResultListener {
    private EditText keywordEdit;
    private LinearLayout listLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_form);
        AppGlobals.getInstance().pushActivity(this);
        ((TextView) findViewById(R.id.tv_form_title)).setText("搜尋");
        keywordEdit = findViewById(R.id.et_form_title);
        keywordEdit.setHint("關鍵字");
        findViewById(R.id.et_form_content).setVisibility(android.view.View.GONE);
        listLayout = findViewById(R.id.linear_form_list);
        TextView searchText = findViewById(R.id.tv_form_submit);
        searchText.setText("搜尋");
        searchText.setOnClickListener(v -> search());
        findViewById(R.id.img_form_back).setOnClickListener(v -> finish());
    }

    private void search() {
        AppGlobals session = AppGlobals.getInstance();
        JSONObject para = new JSONObject();
        try {
            para.put("method", "searchSuggest");
            // The keyword is trimmed, and an empty keyword is still sent.
            para.put("keyword", keywordEdit.getText().toString().trim());
            para.put("idno", AccountManager.getInstance(this).getCurrentUser().getIdno());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Results come back asynchronously through onResultArray, and onResult is left empty.
        new ApiClient2(this).getSuggest(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extra) {
        // Old rows are cleared first, so each new search replaces the list instead of appending to
        // it.
        listLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject item = jsonArray.optJSONObject(i);
            TextView row = (TextView) inflater.inflate(R.layout.item_comm_top_filter, listLayout, false);
            // Each row joins class, student name and title with spaces. For example, classname
            // "A", stdname "B" and title "C" show "A B C", and missing keys print as empty
            // strings.
            row.setText(String.format("%s %s %s", item.optString("classname"), item.optString("stdname"), item.optString("title")));
            row.setOnClickListener(v -> {
                Intent intent = new Intent(this, SuggestChatActivity.class);
                // The whole case object is passed on as a JSON string under "data". The item is
                // final, so each click listener keeps its own case.
                intent.putExtra("data", item.toString());
                startActivity(intent);
            });
            listLayout.addView(row);
        }
    }
}
