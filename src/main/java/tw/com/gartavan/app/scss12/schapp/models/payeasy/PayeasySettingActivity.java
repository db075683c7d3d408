/*
 * Lets a parent view and change the mobile barcode carrier used for tuition receipts. onCreate
 * sets up the screen and sends getCarrier. Its reply fills the edit field with the first row's
 * carrier. The save button runs save, which normalizes and checks the typed value, then sends
 * updateCarrier. Both requests go through request, which adds the user's idno. onSuccess2 tells
 * the two replies apart by apiName, and onFailure shows the server message in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.listener.ApiCallback;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Mobile barcode carrier (手機條碼載具) for tuition receipts: shows the parent's saved carrier and
 * saves a new one. A carrier is "/" followed by 7 of 0-9, A-Z, ".", "+" and "-".
 */
public class PayeasySettingActivity extends BaseActivity implements ApiCallback {

    private AppGlobals session;
    private UserInfo userInfo;
    /**
     * Filled by the getCarrier reply and read by save. It must be found before the first request
     * is sent.
     */
    private EditText carrierEdit;

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("手機條碼載具");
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
     * Adds idno to the caller's object, so each call should pass a fresh JSONObject. Any
     * exception, from the JSON put or from starting the request, is only printed, and no callback
     * follows.
     */
    private void request(String apiName, String path, JSONObject para) {
        try {
            para.put("idno", userInfo.getIdno());
            new ApiRequest3(this).request(apiName, session.getTargetUrlBase(), path, para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void save(View v) {
        // Trimming and upper-casing come before the check. For example, " /ab.1+-2 " becomes
        // "/AB.1+-2", which passes.
        String carrier = carrierEdit.getText().toString().trim().toUpperCase();
        // The value must be exactly 8 characters: a slash, then 7 of the listed characters.
        // "/AB12" has only 4 after the slash and fails. A failed check shows a notice and sends
        // nothing.
        if (!carrier.matches("^/[0-9A-Z.+-]{7}$")) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("手機條碼格式錯誤，應為 / 加 7 碼").setPositiveButton(R.string.confirm, null).show();
            return;
        }
        try {
            JSONObject para = new JSONObject();
            para.put("carrier", carrier);
            request("updateCarrier", "oauth_data/service/web-tuition/carrier/update", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray result) throws JSONException {
        switch (apiName) {
            case "getCarrier":
                // Only the first row is used. An empty result leaves the field as it was.
                if (result.length() > 0) carrierEdit.setText(result.getJSONObject(0).optString("carrier"));
                break;
            case "updateCarrier":
                new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("儲存成功").setPositiveButton(R.string.confirm, null).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        // No null check is made on result here, unlike the fallback used for a missing message
        // key.
        String message = result.optString("message", getString(R.string.unkoown_error));
        // Shows the text after the first colon. A message with no colon is shown whole, because
        // indexOf returns -1.
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message.substring(message.indexOf(":") + 1)).setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payeasy_setting);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        setupNavigationBar();
        carrierEdit = findViewById(R.id.carrierEdit);
        findViewById(R.id.saveBtn).setOnClickListener(this::save);
        // This runs after carrierEdit is assigned, because the getCarrier reply writes into that
        // field.
        request("getCarrier", "oauth_data/service/web-tuition/carrier/select", new JSONObject());
    }
}
