/*
 * Shows per-category case counts for the suggestion box. The request is sent once from onCreate.
 * onResultArray turns each returned object into one text row in the reused form layout, whose two
 * input fields are hidden.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient2;
import app.core.AppGlobals;
import app.listener.UploadResultListener;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 意見信箱：各分類的案件統計（總數、未結案、逾期）。
 */
public class SuggestStatActivity extends BaseActivity implements UploadResultListener {
    private LinearLayout listLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_form);
        AppGlobals.getInstance().pushActivity(this);
        ((TextView) findViewById(R.id.tv_form_title)).setText("統計");
        findViewById(R.id.et_form_title).setVisibility(View.GONE);
        findViewById(R.id.et_form_content).setVisibility(View.GONE);
        listLayout = findViewById(R.id.linear_form_list);
        findViewById(R.id.img_form_back).setOnClickListener(v -> finish());
        AppGlobals session = AppGlobals.getInstance();
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getSuggestStat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply is delivered to onResultArray, and onResult does nothing here.
        new ApiClient2(this).request("getSuggestStat", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extra) {
        // Clears any earlier rows, so a second reply does not duplicate the list.
        listLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            TextView row = (TextView) inflater.inflate(R.layout.item_comm_top_filter, listLayout, false);
            // Missing counts print as 0. For example, {"name":"A","total":5,"open":2} shows "A：共 5
            // 件，未結案 2 件，逾期 0 件".
            row.setText(String.format("%s：共 %d 件，未結案 %d 件，逾期 %d 件", item.optString("name"),
                    item.optInt("total"), item.optInt("open"), item.optInt("overdue")));
            listLayout.addView(row);
        }
    }
}
