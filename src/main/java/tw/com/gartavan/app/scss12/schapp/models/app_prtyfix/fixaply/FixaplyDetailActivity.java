/*
 * Shows one repair case as a vertical list of "label：value" lines. onCreate sets up the navigation
 * bar and then calls load at once. load sends the case id, uuid and company identifiers from the
 * launching intent to the fixaply select service with the session access token. When getFixaply
 * answers, showDetail renders the first object of the result array through addRow, and failures
 * appear as a short toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 一筆報修案件的明細（extra id、fixaply_uuid、company_uuid、company_staff_uuid）。
 */
public class FixaplyDetailActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * Container that showDetail empties and refills, with one TextView per field.
     */
    private LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_detail);

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("案件明細");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        contentLayout = findViewById(R.id.contentLayout);
        load();
    }

    private void load() {
        JSONObject params = new JSONObject();
        try {
            // A missing id extra is sent as 0. A missing string extra gives null, and
            // JSONObject.put with a null value removes the key. FixaplyStatisticListActivity
            // passes only id and fixaply_uuid, so when launched from there no company fields are
            // sent.
            params.put("id", getIntent().getIntExtra("id", 0));
            params.put("uuid", getIntent().getStringExtra("fixaply_uuid"));
            params.put("company_uuid", getIntent().getStringExtra("company_uuid"));
            params.put("company_staff_uuid", getIntent().getStringExtra("company_staff_uuid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new ApiRequest3(this).request("getFixaply", session.getTargetUrlBase(),
                "web-prtyfix/service/oauth_data/fixaply/select", params, session.getAccessToken());
    }

    private void showDetail(JSONObject data) {
        // Clears earlier rows so that a second response replaces the shown case instead of
        // appending a duplicate set.
        contentLayout.removeAllViews();
        addRow("案號", data.optString("caseno"));
        addRow("學校", data.optString("schname"));
        // The equipment line reads name【spec】數量：count. Absent keys become empty strings through
        // optString, giving for example "【】數量：".
        addRow("設備", String.format("%s【%s】數量：%s", data.optString("eqipname"),
                data.optString("eqipspec"), data.optString("counts")));
        addRow("地點", data.optString("place"));
        addRow("問題描述", data.optString("memo"));
        addRow("聯絡人", String.format("%s %s", data.optString("name"), data.optString("tel")));
        addRow("報修時間", DateTools.formatByStyle(data.optString("case_time"), true, "82"));
        addRow("狀態", statusName(data.optString("status")));
    }

    /**
     * Maps the status code to a label. "80" and "90" become 已完修 and "00" becomes 未受理. Any other
     * code falls to 處理中, including the "10" that FixaplyNewActivity sets and the empty string
     * optString returns for a missing key. optString does not return null, so the switch is not
     * handed a null.
     */
    private String statusName(String status) {
        switch (status) {
            case "80":
            case "90":
                return "已完修";
            case "00":
                return "未受理";
            default:
                return "處理中";
        }
    }

    /**
     * Appends one TextView per call in call order. Text size 16 is in sp by default, while the
     * padding of 8 is in raw pixels.
     */
    private void addRow(String label, String value) {
        TextView text = new TextView(this);
        text.setTextSize(16);
        text.setPadding(0, 8, 0, 8);
        text.setText(String.format("%s：%s", label, value));
        contentLayout.addView(text);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // Only the first element of the array is shown. An empty array leaves the layout as it
        // was, with no message.
        if ("getFixaply".equals(apiName) && result.length() > 0) {
            showDetail(result.getJSONObject(0));
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Shows the text after the first colon, or the whole message if it has none.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
