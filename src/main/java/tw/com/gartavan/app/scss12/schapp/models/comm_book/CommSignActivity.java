/*
 * Shows staff today's parent-signature list for one class. onCreate titles the top bar from the
 * duty_clsname extra, then loadSigns posts method "list" with today's date. The reply, keyed
 * "getSignSch", brings the student rows in the array and the head counts in the extra object.
 * onResultArray writes the summary line and rebuilds one text row per student.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import api.LeaveDayAdapter;
import app.core.AppGlobals;
import app.date.DateTools;
import app.listener.UploadResultListener;
import base.BaseActivity;
import callback.ChatMessageHandler;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 班級生活圈：值週班級今日的家長簽名清單（教職員）。extra duty_clsname 為班級名稱。
 */
public class CommSignActivity extends BaseActivity implements UploadResultListener, ChatMessageHandler {
    private LinearLayout signContainer;
    private TextView summaryText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_sign);
        AppGlobals.getInstance().pushActivity(this);
        signContainer = findViewById(R.id.linear_sign);
        summaryText = findViewById(R.id.tv_sign_summary);
        String className = getIntent().getStringExtra("duty_clsname");
        TopBarFragment topBar = new TopBarFragment(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, topBar).commitAllowingStateLoss();
        // Without the extra, the title is just 家長簽名.
        topBar.setLeftIcon(R.drawable.icon_chevron_left).setTitle(className == null ? "家長簽名" : className + " 家長簽名");
        loadSigns();
    }

    private void loadSigns() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "list");
            // The same eight-character current timestamp that other screens use for their default
            // date.
            postData.put("sign_date", DateTools.currentTimestamp(8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new LeaveDayAdapter(this).getSign("getSignSch", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public void onResult(JSONObject result, String apiName) {
    }

    @Override
    public void onResultArray(JSONArray result, String apiName, JSONObject extra) {
        if (!"getSignSch".equals(apiName)) return;
        summaryText.setText(String.format("學生 %d 人，已簽 %d 人，未簽 %d 人",
                extra.optInt("std_num"), extra.optInt("sign_num"), extra.optInt("unsign_num")));
        signContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < result.length(); i++) {
            JSONObject sign = result.optJSONObject(i);
            TextView row = (TextView) inflater.inflate(R.layout.item_comm_top_filter, signContainer, false);
            String signDate = sign.optString("sign_date");
            // An empty sign_date marks an unsigned student and shows only the name. Otherwise
            // sign_date and sign_time are joined and formatted as MM/dd HH:mm after the parent's
            // name.
            row.setText(signDate.isEmpty()
                    ? String.format("%s 未簽名", sign.optString("stdname"))
                    : String.format("%s %s 已簽名 %s", sign.optString("stdname"), sign.optString("par_name"),
                    DateTools.formatDate(signDate.concat(sign.optString("sign_time")), "MM/dd HH:mm")));
            signContainer.addView(row);
        }
        // With no rows the container is hidden, and only the summary remains.
        signContainer.setVisibility(result.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
