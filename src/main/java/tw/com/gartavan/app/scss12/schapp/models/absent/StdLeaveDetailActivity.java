/*
 * Shows one leave record passed in as JSON and, if allowed, revokes it on the server. onCreate
 * parses the record and fills the title, text and optional picture. A confirm dialog leads to
 * revoke(), which sends the request. The answer comes back through the ApiCallback methods:
 * onSuccess2 reports success to the caller and closes, and onFailure shows the server message.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * One leave record from the leave list (extra "data"). When "editable" is set and the record is not
 * revoked yet, the teacher can revoke it (stdleave/delete); RESULT_OK then tells the list to reload.
 */
public class StdLeaveDetailActivity extends BaseActivity implements ApiCallback {
    /**
     * Log tag, taken from the runtime class name.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * The parsed record. It is set once in onCreate and read by buildContent and revoke; it is
     * never null.
     */
    private JSONObject leave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_leave_detail);
        setupNavigationBar();
        try {
            // A missing or malformed "data" extra throws here. The catch leaves an empty object,
            // so every optString below yields "" and the screen shows blanks instead of crashing.
            leave = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            leave = new JSONObject();
        }
        boolean editable = getIntent().getBooleanExtra("editable", false);

        // An empty stdname marks a group leave. Otherwise the title is class, seat number and
        // name; for example classname "601", stdno "05", stdname "A" gives "601 05號 A".
        String stdName = leave.optString("stdname");
        ((TextView) findViewById(R.id.titleText)).setText(stdName.isEmpty() ? "團體假單"
                : String.format("%s %s號 %s", leave.optString("classname"), leave.optString("stdno"), stdName));
        ((TextView) findViewById(R.id.contentText)).setText(buildContent());

        String file1 = leave.optString("file1");
        // The picture view stays in its layout state unless the record carries a file1 URL, which
        // Glide loads asynchronously.
        if (!file1.isEmpty()) {
            ImageView pic = findViewById(R.id.pic);
            pic.setVisibility(View.VISIBLE);
            Glide.with(this).load(file1).into(pic);
        }

        Button revokeBtn = findViewById(R.id.revokeBtn);
        // The button appears only when the caller passed editable=true and del is not "1". Already
        // revoked records therefore can't be revoked twice from here.
        if (editable && !"1".equals(leave.optString("del"))) {
            revokeBtn.setVisibility(View.VISIBLE);
            revokeBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("確定要註銷假單?")
                    .setPositiveButton(R.string.confirm, (dialog, which) -> revoke())
                    .setNegativeButton(R.string.cancel, null)
                    .show());
        }
    }

    /**
     * Builds the multi-line body. The leave type comes first, then either one line per entry of
     * aldate_ary (date plus lesson text) or, when that array is missing or empty, a single line
     * from sdate. Totals, the applicant, any sign-off memo and the revoker follow.
     */
    private String buildContent() {
        StringBuilder sb = new StringBuilder();
        sb.append("假別：").append(leave.optString("abslibname")).append('\n');
        JSONArray dates = leave.optJSONArray("aldate_ary");
        if (dates != null && dates.length() > 0) {
            for (int i = 0; i < dates.length(); i++) {
                JSONObject d = dates.optJSONObject(i);
                // Entries that are not JSON objects are skipped instead of printing an empty date.
                if (d == null) continue;
                sb.append("日期：").append(DateTools.formatByStyle(d.optString("aldate"), false, "4"))
                        .append(' ').append(d.optString("actlsn")).append('\n');
            }
        } else {
            sb.append("日期：").append(DateTools.formatByStyle(leave.optString("sdate"), false, "4")).append('\n');
        }
        // optInt gives 0 for missing keys, so a record without totals reads "合計：0日(合計0節)".
        sb.append(String.format("合計：%d日(合計%d節)", leave.optInt("days"), leave.optInt("lsns"))).append('\n');
        sb.append("申請：").append(leave.optString("con_pos_name")).append(' ').append(leave.optString("con_username"))
                .append(' ').append(DateTools.formatByStyle(leave.optString("con_time"), false, "6")).append('\n');
        if (!leave.optString("sign_memo").isEmpty()) {
            sb.append("簽核意見：").append(leave.optString("sign_memo")).append('\n');
        }
        // The revoke line is last and has no trailing newline.
        if ("1".equals(leave.optString("del"))) {
            sb.append(String.format("%s %s已註銷", leave.optString("del_posname"), leave.optString("del_username")));
        }
        return sb.toString();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("假單內容");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After the activity is recreated, the container may already hold a restored bar. It is
        // replaced instead of stacking a second one.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void revoke() {
        JSONObject params = new JSONObject();
        try {
            // A missing id becomes 0 through optInt, and that 0 is still sent.
            params.put("id", leave.optInt("id"));
            params.put("web", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        // "deleteAbs" is the name onSuccess2 matches to recognise this reply.
        new ApiRequest3(this).request("deleteAbs", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/stdleave/delete", params, session.getAccessToken());
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("deleteAbs".equals(apiName)) {
            Toast.makeText(this, "註銷成功", Toast.LENGTH_LONG).show();
            // RESULT_OK is set before finish() so the caller receives it.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the text after the first colon is shown, e.g. "401:Token expired" becomes "Token
        // expired". With no colon, indexOf returns -1 and the whole message is kept.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
