/*
 * Requests the customer-service contact details once during onCreate and fills the screen from the
 * reply. The phone, mail and LINE rows start hidden. showInfo reveals only the rows whose value is
 * not blank and wires the phone row to the dialer and the mail row to a mail composer. The reply
 * reaches onSuccess2 under the api name getCustomerServiceInfo. A failed request puts a failure
 * text in the hours line and leaves all three rows hidden.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The "customer_service" tab of HomepageActivityV2 (客服諮詢): the service hours, phone, mail and
 * LINE id from "getCustomerServiceInfo". Tapping the phone dials it, tapping the mail writes to it.
 */
public class CustomServiceActivityV2 extends BaseActivity implements ApiCallback {

    private AlleTextView timeText;
    private LinearLayout phoneLayout;
    private AlleTextView phoneText;
    private LinearLayout mailLayout;
    private AlleTextView mailText;
    private LinearLayout lineLayout;
    private AlleTextView lineText;

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("客服諮詢");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An existing fragment in the container is replaced rather than stacked, so only one
        // navigation bar is ever shown.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void bindViews() {
        timeText = findViewById(R.id.timeText);
        phoneLayout = findViewById(R.id.layout_phone);
        phoneText = findViewById(R.id.tv_phone);
        mailLayout = findViewById(R.id.layout_mail);
        mailText = findViewById(R.id.tv_mail);
        lineLayout = findViewById(R.id.layout_line);
        lineText = findViewById(R.id.tv_line);
    }

    private void requestInfo() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getCustomerServiceInfo");
            // The same name serves as the callback tag and as the "method" field in the body. No
            // access token argument is passed on this call.
            new ApiRequest3(this).request("getCustomerServiceInfo", AppGlobals.getInstance().getTargetUrlBase(), "web-app_program/rest/service/customer_service_info", para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showInfo(JSONObject info) {
        // If contact_week or contact_time is missing, optString falls back to the built-in weekday
        // and hours text, and the two values are shown on two lines.
        timeText.setText(String.format("%s\n%s", info.optString("contact_week", "週一至週五"), info.optString("contact_time", "08:30-12:00  13:30-17:00")));
        String phone = info.optString("contact_phone");
        String ext = info.optString("contact_ext");
        String mail = info.optString("contact_mail");
        String lineId = info.optString("contact_line_at");
        // With phone "05-1234567" and ext "12" the row reads "05-1234567 #12". The dial intent
        // below uses only the phone number, without the extension.
        phoneText.setText(StringUtil.isBlank(ext) ? phone : phone + " #" + ext);
        phoneLayout.setVisibility(StringUtil.isBlank(phone) ? View.GONE : View.VISIBLE);
        phoneLayout.setOnClickListener(v -> {
            try {
                // A device with no app for ACTION_DIAL throws ActivityNotFoundException, which is
                // caught and logged so the tap does nothing.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            } catch (ActivityNotFoundException e) {
                AppLog.error("CustomServiceActivityV2", "dial: no dialer available", e);
            }
        });
        mailText.setText(mail);
        mailLayout.setVisibility(StringUtil.isBlank(mail) ? View.GONE : View.VISIBLE);
        mailLayout.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail))));
        lineText.setText(lineId);
        lineLayout.setVisibility(StringUtil.isBlank(lineId) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray result) throws JSONException {
        if ("getCustomerServiceInfo".equals(apiName)) {
            // The first array element is used when it is a JSON object. Otherwise the extra object
            // is used, so details that arrive outside the result array are still shown.
            showInfo(result.length() > 0 && result.optJSONObject(0) != null ? result.getJSONObject(0) : extra);
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        timeText.setText("客服資訊取得失敗");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_service_v2);
        setupNavigationBar();
        bindViews();
        // The rows stay hidden until showInfo has decided which values are present, so blank rows
        // never appear even briefly.
        phoneLayout.setVisibility(View.GONE);
        mailLayout.setVisibility(View.GONE);
        lineLayout.setVisibility(View.GONE);
        requestInfo();
    }
}
