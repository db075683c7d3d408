/*
 * Form for a signed-in parent to register a child for the milk program. onCreate binds five fields
 * and the submit button. submit checks the required input, adds the parent's idno, name and mobile
 * from AccountManager, and posts the insert. On success, onSuccess2 sets RESULT_OK and shows a
 * non-cancelable notice whose button finishes the screen. On failure, onFailure shows the server
 * message in a dialog and the form stays open for another try.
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
import app.core2.AccountManager;
import app.listener.ApiCallback;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 已登入的家長為未就讀或就讀私校的學童申請愛喝鮮奶（新增綁定）。送出成功以 RESULT_OK 返回。
 */
public class LoveMilkParentNewRelActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * School name is the only field submit does not require. The other four are checked before
     * sending.
     */
    private EditText stdnameEdit, stdidnoEdit, birthdayEdit, schnameEdit, relationEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_milk_new_rel);

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("新增學童");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        stdnameEdit = findViewById(R.id.stdnameEdit);
        stdidnoEdit = findViewById(R.id.stdidnoEdit);
        birthdayEdit = findViewById(R.id.birthdayEdit);
        schnameEdit = findViewById(R.id.schnameEdit);
        relationEdit = findViewById(R.id.relationEdit);
        findViewById(R.id.submitButton).setOnClickListener(v -> submit());
    }

    private void submit() {
        // When isRapidTap() is true, nothing is validated or sent.
        if (AppGlobals.getInstance().isRapidTap()) return;
        String stdname = stdnameEdit.getText().toString().trim();
        String stdidno = stdidnoEdit.getText().toString().trim();
        String birthday = birthdayEdit.getText().toString().trim();
        String relation = relationEdit.getText().toString().trim();
        // Birthday is checked only for length: it must be exactly 8 characters after trimming, so
        // 7 or 9 fail. Its characters are not checked.
        if (stdname.isEmpty() || stdidno.isEmpty() || birthday.length() != 8 || relation.isEmpty()) {
            showMessage("請填寫學童姓名、身分證字號、生日（8 碼）與關係");
            return;
        }
        // Parent fields come from the current account when the form is sent, not from the form.
        UserInfo user = AccountManager.getInstance(this).getCurrentUser();
        JSONObject params = new JSONObject();
        try {
            params.put("idno", user.getIdno());
            params.put("parname", user.getName());
            params.put("mobile", user.getMobile());
            params.put("stdname", stdname);
            params.put("stdidno", stdidno);
            params.put("birthday", birthday);
            // School name is sent even when it is empty.
            params.put("schname", schnameEdit.getText().toString().trim());
            params.put("relation", relation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        // The reply is routed back by the name insertLoveMilkRel.
        new ApiRequest3(this).request("insertLoveMilkRel", session.getTargetUrlBase(),
                "web-lovemeal/service/oauth_data/lovemilk_rel/insert", params, session.getAccessToken());
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("insertLoveMilkRel".equals(apiName)) {
            // The result is set before the dialog is shown, so it is already in place when the
            // confirm button calls finish().
            setResult(RESULT_OK);
            // Not cancelable, so the confirm button, which finishes the screen, is the only way
            // out of the dialog.
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("已送出申請")
                    .setCancelable(false).setPositiveButton(R.string.confirm, (d, w) -> finish()).show();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Failures use a dialog rather than a toast, so the text stays until dismissed. Everything
        // up to the first colon is dropped.
        showMessage(message.substring(message.indexOf(":") + 1));
    }
}
