/*
 * Collects a parent's name and mobile number, a child's name, ID number and birthday, and a
 * mailing address from six text fields, then posts them as one JSON object to the love-milk
 * register insert service. submit checks the fields and builds the request. ApiRequest3 is given
 * this activity as its callback, so the answer arrives in onSuccess2 or onFailure. Success shows a
 * dialog whose confirm button closes the screen, while failure shows the server message in a plain
 * dialog and leaves the form filled.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.lovemilk;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 未登入的家長為未就讀或就讀私校的學童註冊愛喝鮮奶：家長姓名、手機與學童資料、寄送地址。
 */
public class LoveMilkRegisterActivity extends BaseActivity implements ApiCallback {
    /**
     * Log tag for the debug line in onSuccess2. It is taken from the runtime class, so a subclass
     * would log under its own simple name.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Bound once in onCreate and read only when the submit button is tapped.
     */
    private EditText parnameEdit, mobileEdit, stdnameEdit, stdidnoEdit, birthdayEdit, addressEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_milk_register);

        NavigationBar navigationBar = NavigationBar.newInstance();
        // The back chevron closes the screen without sending anything.
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("愛喝鮮奶註冊");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If the top container already holds a fragment, for instance one restored after the
        // activity is recreated, replace swaps it out so two navigation bars are not stacked.
        // Otherwise the bar is added.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        parnameEdit = findViewById(R.id.parnameEdit);
        mobileEdit = findViewById(R.id.mobileEdit);
        stdnameEdit = findViewById(R.id.stdnameEdit);
        stdidnoEdit = findViewById(R.id.stdidnoEdit);
        birthdayEdit = findViewById(R.id.birthdayEdit);
        addressEdit = findViewById(R.id.addressEdit);
        findViewById(R.id.submitButton).setOnClickListener(v -> submit());
    }

    private void submit() {
        // Returns early when AppGlobals reports a rapid tap, and nothing is read or sent for that
        // tap.
        if (AppGlobals.getInstance().isRapidTap()) return;
        String parname = parnameEdit.getText().toString().trim();
        String mobile = mobileEdit.getText().toString().trim();
        String stdname = stdnameEdit.getText().toString().trim();
        String stdidno = stdidnoEdit.getText().toString().trim();
        String birthday = birthdayEdit.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        // Five fields only have to be non-blank after trimming, and the birthday must be exactly 8
        // characters. For example "20150301" passes and "2015301" (7 characters) is refused. Only
        // the character count is checked, not the digits.
        if (parname.isEmpty() || mobile.isEmpty() || stdname.isEmpty() || stdidno.isEmpty()
                || birthday.length() != 8 || address.isEmpty()) {
            showMessage("請填寫所有欄位（生日為 8 碼）");
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("parname", parname);
            params.put("mobile", mobile);
            params.put("stdname", stdname);
            params.put("stdidno", stdidno);
            params.put("birthday", birthday);
            params.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No access token is passed here, unlike the other requests in these screens. The API name
        // "insertLoveMilkRegister" is the key onSuccess2 matches on.
        new ApiRequest3(this).request("insertLoveMilkRegister", AppGlobals.getInstance().getTargetUrlBase(),
                "web-lovemeal/service/oauth_data/lovemilk_register/insert", params);
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // Responses for other API names are ignored. The dialog is not cancelable, so the only way
        // out is its confirm button, which finishes the activity.
        if ("insertLoveMilkRegister".equals(apiName)) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("註冊資料已送出")
                    .setCancelable(false).setPositiveButton(R.string.confirm, (d, w) -> finish()).show();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Falls back to the unknown-error string when there is no result object or it has no
        // "message" key.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Drops everything up to and including the first colon, so "code:text" shows as "text".
        // With no colon, indexOf gives -1 and substring(0) keeps the whole message.
        showMessage(message.substring(message.indexOf(":") + 1));
    }
}
