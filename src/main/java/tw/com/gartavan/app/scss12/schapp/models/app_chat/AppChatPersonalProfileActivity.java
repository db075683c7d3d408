/*
 * Lets the signed-in user change the display name used in school chat. The avatar and the name box
 * are set up from the current account, and the existing name is fetched from the server only for
 * the par role. Save trims the name, rejects a blank one, posts it, and closes the screen once the
 * server accepts. Progress is shown only while saving, not while fetching.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.ui.StyledDialogBuilder;

import base.BaseActivity;

import com.makeramen.roundedimageview.RoundedImageView;

import headshot.AvatarLoader;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 「編輯個人檔案」：
 *
 * <ul>
 *   <li>{@code profile/r/self} 取得顯示名稱。</li>
 *   <li>{@code profile/w/upsert} 更新顯示名稱。</li>
 * </ul>
 */
public class AppChatPersonalProfileActivity extends BaseActivity {

    // ==========================================
    // 1. 常數與變數宣告
    // ==========================================
    private final String TAG = "AppChatPersonalProfileActivity";

    private UserInfo user;
    private ProgressDialog progressDialog;
    private RoundedImageView avatarView;
    private EditText nameEdit;
    private ImageView clearButton;

    // ==========================================
    // 2. 系統與生命週期方法 (Lifecycle)
    // ==========================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_personal_profile);
        initData();
    }

    /**
     * The navigation bar is set up before the views are bound. fetchProfile must come after
     * bindViews, since its callback writes into nameEdit.
     */
    private void initData() {
        user = AccountManager.getInstance().getCurrentUser();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        setupNavigationBar();
        bindViews();
        // Only the par role loads a stored name; other roles start with an empty box.
        if ("par".equals(user.getRole())) {
            fetchProfile();
        }
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                this::onBackClick));
        navigationBar.setRightView(NavigationBar.createTextButton(
                this,
                "儲存",
                null,
                Color.WHITE,
                this::onSaveClick), 0f);
        navigationBar.setTitle("編輯個人檔案");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
        }
        transaction.commitAllowingStateLoss();
    }

    private void bindViews() {
        avatarView = (RoundedImageView) findViewById(R.id.img_photo);
        nameEdit = (EditText) findViewById(R.id.et_name);
        clearButton = (ImageView) findViewById(R.id.btn_clear);

        String amc = user.getRole();
        String stdNo = user.getStudentId();
        // Only the sch role loads a photo, using the student id and a numeric control value. If
        // that value is not an integer, the error is logged and the avatar keeps its layout image.
        if ("sch".equals(amc)) {
            try {
                int ctrlEdu = Integer.parseInt(user.getCtrlEdu());
                AvatarLoader.loadTeaPhoto(avatarView, stdNo, ctrlEdu);
            } catch (NumberFormatException e) {
                AppLog.error(TAG, e.toString());
            }
        } else if ("par".equals(amc)) {
            AppLog.debug(TAG, "par 頭像 stdid 來源待確認,先用佔位圖");
        }

        clearButton.setOnClickListener(this::onClearClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSaveClick(View view) {
        save();
    }

    /**
     * Clearing is always allowed; an empty name is caught later by save.
     */
    private void onClearClick(View view) {
        nameEdit.setText("");
    }

    // ==========================================
    // 7. UI 狀態、資料提取與輔助方法 (Helpers & UI)
    // ==========================================
    private void save() {
        String name = nameEdit.getText().toString().trim();
        // The name is trimmed first, so a name made only of spaces is rejected with a notice and
        // no request is sent.
        if (StringUtil.isBlank(name)) {
            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.notice))
                    .setMessageText("請輸入顯示名稱")
                    .show();
            return;
        }
        hideKeyboard();
        upsertProfile(name);
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && nameEdit != null) {
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // ==========================================
    // 4. API / Network
    // ==========================================
    private void fetchProfile() {
        String api = ChatUtils.buildChatUrl("profile/r/self");
        JSONObject payload = new JSONObject();
        // No progress dialog is shown for this read, so the box stays editable while the name
        // loads.
        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), api)
                .setAccessToken(AppGlobals.getInstance().getAccessToken())
                .setPayload(payload)
                .setPagingAndFields(0, 9999)
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject extra) {
                        String method = "getMyProfile";
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", method, extra, response));
                        // The name in extra wins; the first row is tried only when extra gives a
                        // blank name. This is the reverse of ChatUtils.firstObject, which prefers
                        // the row.
                        String name = readNameField(extra);
                        if (StringUtil.isBlank(name) && response != null) {
                            name = readNameField(response.optJSONObject(0));
                        }
                        // A blank name never overwrites the box, and the null check covers a
                        // callback that arrives after the views are gone.
                        if (!StringUtil.isBlank(name) && nameEdit != null) {
                            nameEdit.setText(name);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        String method = "getMyProfile";
                        AppLog.debug(TAG, String.format("%s: result = %s", method, message));
                    }
                });
    }

    /**
     * Returns an empty string when the row is null or when name is missing or JSON null; otherwise
     * it returns the stored name as a string.
     */
    private static String readNameField(JSONObject row) {
        if (row == null || row.isNull("name")) {
            return "";
        }
        return row.optString("name", AccountManager.getInstance().getCurrentUser().getName());
    }

    private void upsertProfile(String name) {
        String api = ChatUtils.buildChatUrl("profile/w/upsert");
        JSONObject payload = new JSONObject();
        try {
            payload.put("name", name);
        } catch (JSONException e) {
            AppLog.error(TAG, e.toString());
        }
        // The dialog cannot be cancelled, so the user cannot press save twice while the request
        // runs.
        progressDialog.show();
        new ApiRequest(AppGlobals.getInstance().getTargetUrlBase(), api)
                .setAccessToken(AppGlobals.getInstance().getAccessToken())
                .setParams(payload)
                .executeSyit("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray response, JSONObject extra) {
                        String method = "upsertProfile";
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", method, extra, response));
                        hideProgress();
                        // The screen closes only on success; on an error it stays open with the
                        // typed name still in place.
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        String method = "upsertProfile";
                        AppLog.debug(TAG, String.format("%s: result = %s", method, message));
                        hideProgress();
                        StyledDialogBuilder.with(AppChatPersonalProfileActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(message)
                                .show();
                    }
                });
    }
}
