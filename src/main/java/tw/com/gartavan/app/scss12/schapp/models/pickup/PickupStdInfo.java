/*
 * Shows today's pickup record of the signed-in user's current student and lets the parent report
 * that they have set out. onCreate binds the views and calls requestStatus. Both requestStatus and
 * depart go through request, which adds the student id, school year and semester and sends the
 * call to the pickup service. Answers reach onSuccess2 by api name: getStdPickup fills the name,
 * status and time and decides whether the depart button shows, while setPickup triggers a fresh
 * getStdPickup so the screen follows the change. Errors end in onFailure as a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.ApiCallback;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Parent view of 幼兒接送: today's pickup state of the current child (1 on the way, 2 arrived,
 * 3 released, -1 leave, 0 staying) and a "我出發了" button that tells the school the parent is
 * on the way (status 1).
 */
public class PickupStdInfo extends BaseActivity implements ApiCallback {

    /**
     * Shared session that supplies the server base address and the access token for every request.
     */
    private AppGlobals session;
    /**
     * Current account user; its student id, school year and semester are added to every request.
     */
    private UserInfo userInfo;
    private AlleTextView nameText;
    private AlleTextView statusText;
    private AlleTextView timeText;
    /**
     * Depart button, visible only while the status is empty or "0" (see onSuccess2).
     */
    private AlleTextView departBtn;

    /**
     * The bar is added to modeltopLayout the first time and replaces the existing fragment there
     * on any later call.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("幼兒接送");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    /**
     * Only getStdPickup goes to the select path; any other api name, here setPickup, goes to
     * update. An exception while building or sending is printed and the screen is left as it was.
     */
    private void request(String apiName, JSONObject para) {
        try {
            para.put("stdid", userInfo.getStudentId());
            para.put("seyear", userInfo.getSchoolYear());
            para.put("sesem", userInfo.getSemester());
            new ApiRequest3(this).request(apiName, session.getTargetUrlBase(), "web-pickup/service/oauth_data/pickup/" + ("getStdPickup".equals(apiName) ? "select" : "update"), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestStatus() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getStdPickup");
            request("getStdPickup", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void depart(View v) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "setPickup");
            // Status "1" marks the parent as on the way; the current timestamp is sent as the
            // predicted pickup time, which onSuccess2 then shows.
            para.put("status", "1");
            para.put("pickup_predict_time", DateTools.currentTimestamp(14));
            request("setPickup", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any code not listed, including the empty string of a missing record, shows as 在校.
     */
    private String statusName(String status) {
        switch (status) {
            case "1":
                return "家長出發中";
            case "2":
                return "家長已到校";
            case "3":
                return "已接回";
            case "-1":
                return "請假";
            case "0":
                return "滯留";
            default:
                return "在校";
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray result) throws JSONException {
        switch (apiName) {
            case "getStdPickup":
                // An empty answer is treated as a row with no fields, so status is "" and the
                // screen shows 在校 with the depart button visible.
                JSONObject row = result.length() > 0 ? result.getJSONObject(0) : new JSONObject();
                String status = row.optString("status");
                nameText.setText(row.optString("stdname"));
                statusText.setText(statusName(status));
                // For status "1" the time comes from pickup_predict_time, as set by depart; for
                // every other status it comes from out_time.
                timeText.setText(DateTools.formatDate(row.optString("1".equals(status) ? "pickup_predict_time" : "out_time"), "HH:mm"));
                departBtn.setVisibility("".equals(status) || "0".equals(status) ? View.VISIBLE : View.GONE);
                break;
            case "setPickup":
                // The view is reloaded rather than patched, so it shows the status and time the
                // server stored.
                requestStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        String message = result.optString("message", getString(R.string.unkoown_error));
        // Only the text after the first colon is shown. With no colon, indexOf gives -1, so the
        // whole message is kept; "E01:網路錯誤" shows as "網路錯誤".
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message.substring(message.indexOf(":") + 1)).setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_pickup_std_info);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        setupNavigationBar();
        nameText = findViewById(R.id.nameText);
        statusText = findViewById(R.id.statusText);
        timeText = findViewById(R.id.timeText);
        departBtn = findViewById(R.id.departBtn);
        departBtn.setOnClickListener(this::depart);
        requestStatus();
    }
}
