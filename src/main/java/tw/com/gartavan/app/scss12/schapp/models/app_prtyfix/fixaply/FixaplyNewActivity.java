/*
 * Builds a new repair request from six form fields plus the signed-in user's school number, school
 * name and name. It posts the request to the fixaply insert service with the session access token.
 * submit validates the three required fields, turns the quantity into an int with a default and
 * assembles the JSON. The answer lands in onSuccess2, which toasts, sets RESULT_OK and closes the
 * screen, or in onFailure, which only toasts and keeps the form.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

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
 * 學校端新增報修：設備、規格、數量、地點、問題描述與聯絡電話。送出成功以 RESULT_OK 返回。
 */
public class FixaplyNewActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * Bound in onCreate, and read only in submit.
     */
    private EditText eqipnameEdit, eqipspecEdit, countsEdit, placeEdit, memoEdit, telEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixaply_new);

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("新增報修");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        eqipnameEdit = findViewById(R.id.eqipnameEdit);
        eqipspecEdit = findViewById(R.id.eqipspecEdit);
        countsEdit = findViewById(R.id.countsEdit);
        placeEdit = findViewById(R.id.placeEdit);
        memoEdit = findViewById(R.id.memoEdit);
        telEdit = findViewById(R.id.telEdit);
        findViewById(R.id.submitButton).setOnClickListener(v -> submit());
    }

    private void submit() {
        // A rapid tap returns before any validation.
        if (AppGlobals.getInstance().isRapidTap()) return;
        String eqipname = eqipnameEdit.getText().toString().trim();
        String place = placeEdit.getText().toString().trim();
        String memo = memoEdit.getText().toString().trim();
        // Equipment name, place and description are required. Spec and telephone may be left empty
        // and are then sent as empty strings.
        if (eqipname.isEmpty() || place.isEmpty() || memo.isEmpty()) {
            Toast.makeText(this, "請填寫設備、地點與問題描述", Toast.LENGTH_SHORT).show();
            return;
        }
        // Quantity defaults to 1. An empty field or non-numeric text makes parseInt throw, so the
        // 1 stays. Any parsable integer is sent exactly as typed, including 0 or a negative
        // number.
        int counts = 1;
        try {
            counts = Integer.parseInt(countsEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            AppLog.debug(tag, "counts = 1");
        }
        // School number, school name and contact name come from the current account, not from the
        // form, so this line expects a user to be signed in.
        UserInfo user = AccountManager.getInstance(this).getCurrentUser();
        JSONObject params = new JSONObject();
        try {
            params.put("schno", user.getSchoolNo());
            params.put("schname", user.getSchoolName());
            params.put("name", user.getName());
            params.put("tel", telEdit.getText().toString().trim());
            params.put("eqipname", eqipname);
            params.put("eqipspec", eqipspecEdit.getText().toString().trim());
            params.put("counts", counts);
            params.put("place", place);
            params.put("memo", memo);
            // Every new case is created with status "10", which FixaplyDetailActivity's statusName
            // shows as 處理中.
            params.put("status", "10");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new ApiRequest3(this).request("insertFixaply", session.getTargetUrlBase(),
                "web-prtyfix/service/oauth_data/fixaply/insert", params, session.getAccessToken());
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // Other API names are ignored. RESULT_OK is set before finish so an activity that started
        // this one for a result receives it.
        if ("insertFixaply".equals(apiName)) {
            Toast.makeText(this, "報修已送出", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // The form stays filled on failure so the user can send again. The toast shows the text
        // after the first colon.
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
