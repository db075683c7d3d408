/*
 * Shows the student and parent fields of one suggestion case as five label：value rows in the
 * reused form layout. The fields are read from the JSON string passed in the "data" extra.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import app.core.AppGlobals;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 意見信箱：案件（extra data）的學生與家長資料。
 */
public class SuggestStdInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_form);
        AppGlobals.getInstance().pushActivity(this);
        ((TextView) findViewById(R.id.tv_form_title)).setText("學生資料");
        findViewById(R.id.et_form_title).setVisibility(View.GONE);
        findViewById(R.id.et_form_content).setVisibility(View.GONE);
        findViewById(R.id.img_form_back).setOnClickListener(v -> finish());
        LinearLayout listLayout = findViewById(R.id.linear_form_list);
        JSONObject data;
        try {
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            // Any exception while reading or parsing the extra leaves an empty object, so every
            // row still appears, with an empty value.
            data = new JSONObject();
        }
        // Each pair is a label and the JSON key it reads, and the order here is the display order.
        String[][] rows = {{"班級", "classname"}, {"學生", "stdname"}, {"學校", "schname"}, {"家長", "parname"}, {"關係", "relation"}};
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String[] row : rows) {
            TextView text = (TextView) inflater.inflate(R.layout.item_comm_top_filter, listLayout, false);
            text.setText(String.format("%s：%s", row[0], data.optString(row[1])));
            listLayout.addView(text);
        }
    }
}
