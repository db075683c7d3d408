/*
 * Shows a form for a child's class, seat number, name and relation, and posts those values with
 * the signed-in parent's id number and name to the parrel insert service for the school passed in
 * the intent. onCreate must run first, because it loads the session, the current user and the
 * school extras that submit later reads. The server's reply comes back through the ApiCallback
 * methods under the api name insertParrel. Success shows a notice whose confirm button closes the
 * screen. An empty result, a non-positive value or a failed request shows an error dialog and
 * leaves the form open.
 */
package tw.com.gartavan.app.scss12.schapp.account;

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
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Adds a child to the parent account (新增子女) at the school given by the extras schno and
 * schname: class, seat number, the child's name and the relation are sent for the school to link.
 */
public class AccountParentNewRelActivity extends BaseActivity implements ApiCallback {

    private AppGlobals session;
    private UserInfo userInfo;
    private String schno;
    private String schname;

    private AlleTextView schoolText;
    private EditText classEdit;
    private EditText seatEdit;
    private EditText nameEdit;
    private EditText relationEdit;

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("新增子女");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If the container already holds a fragment, such as one the fragment manager restored
        // after recreation, it is replaced so only one navigation bar is ever shown.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void bindViews() {
        schoolText = findViewById(R.id.schoolText);
        classEdit = findViewById(R.id.classEdit);
        seatEdit = findViewById(R.id.seatEdit);
        nameEdit = findViewById(R.id.nameEdit);
        relationEdit = findViewById(R.id.relationEdit);
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.confirm, null).show();
    }

    private void submit(View v) {
        String clsno = classEdit.getText().toString().trim();
        String seatno = seatEdit.getText().toString().trim();
        String stdname = nameEdit.getText().toString().trim();
        String relation = relationEdit.getText().toString().trim();
        // The fields are trimmed first, so an entry of only spaces counts as empty and blocks the
        // request.
        if (clsno.isEmpty() || seatno.isEmpty() || stdname.isEmpty() || relation.isEmpty()) {
            showMessage(getString(R.string.notice), "請填寫所有欄位");
            return;
        }
        try {
            JSONObject para = new JSONObject();
            para.put("schno", schno);
            // The parent is identified by the user that AccountManager reported as current when
            // the screen was created, not by anything typed into the form.
            para.put("idno", userInfo.getIdno());
            para.put("parname", userInfo.getName());
            para.put("clsno", clsno);
            para.put("seatno", seatno);
            para.put("stdname", stdname);
            para.put("relation", relation);
            // The request is tagged insertParrel so that onSuccess2 can tell its reply apart, and
            // the session access token goes with it. An exception while building the JSON is only
            // printed, and no dialog appears.
            new ApiRequest3(this).request("insertParrel", session.getTargetUrlBase(), "oauth_data/service/scss-app/parrel/insert", para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray result) throws JSONException {
        // Replies for any other api name are ignored, so this callback reacts only to the insert
        // call.
        if (!"insertParrel".equals(apiName)) return;
        // If the result is [{"value":1}], ok is true; if it is [{"value":0}] or [], ok is false.
        // For [{}], optInt falls back to 1, so a reply with no value key also counts as success.
        boolean ok = result.length() > 0 && result.getJSONObject(0).optInt("value", 1) > 0;
        if (ok) {
            // The dialog cannot be cancelled, so the only way out is the confirm button, which
            // finishes the activity.
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("已送出，待學校審核")
                    .setPositiveButton(R.string.confirm, (d, w) -> finish()).setCancelable(false).show();
        } else {
            showMessage(getString(R.string.error), "新增失敗");
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        String message = result.optString("message", getString(R.string.unkoown_error));
        // The text after the first colon is shown, so "code:text" becomes "text". With no colon,
        // indexOf returns -1 and substring(0) keeps the whole message.
        showMessage(getString(R.string.error), message.substring(message.indexOf(":") + 1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_new_rel);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        schno = getIntent().getStringExtra("schno");
        schname = getIntent().getStringExtra("schname");
        setupNavigationBar();
        bindViews();
        schoolText.setText(schname);
        findViewById(R.id.submitBtn).setOnClickListener(this::submit);
    }
}
