/*
 * Edits one album photo's metadata. The photo record arrives as a JSON string in the intent extra
 * "photoData" and fills photoData and selectedPersonIds. Those two fields are the state the other
 * methods share. The record then supplies the image, the name, the tag and the person label. The
 * person picker dialog replaces the id set and the label. Saving writes the edited fields back
 * into the same JSON object and POSTs all of it. A non-empty response hands the server's first
 * record back to the caller as the "photoData" result extra and closes the page.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_album;

import data.AlbumDataStore;
import java.util.Arrays;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import headshot.PermissionChecker;

import user.UserInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AlbumPhotoEditActivity extends BaseActivity {

    // UI 元件
    private ImageView photoImage;
    private EditText photoNameEditText, typeTagEditText;
    private LinearLayout addClassTagBtn;
    /**
     * classTagText shows the person names; on save its text is sent as "personName".
     */
    private AlleTextView classTagText, saveBtn;

    // Session / Account
    private AppGlobals session;
    private UserInfo account;

    // Progress Dialog
    private ProgressDialog progressDialog;

    // 調試用
    private final String simpleName = getClass()
            .getName().substring(getClass()
                    .getName().lastIndexOf(".") + 1);

    // state
    private Set selectedPersonIds = new HashSet<>();
    /**
     * Holds the whole record from the intent; saving overwrites four keys and posts every other
     * key unchanged.
     */
    private JSONObject photoData = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_photo_edit);
        initComponents();
    }


    // ==================== 初始化 ====================

    private void initComponents() {
        try {
            session = AppGlobals.getInstance();
            account = AccountManager.getInstance().getCurrentUser();
            // parseIntentData must run before showPhotoData, which reads photoData. bindViews must
            // precede styling, listeners and display, which all use the view fields. An exception
            // skips every later step, so a failure in bindViews leaves no click listeners set.
            parseIntentData();
            bindViews();
            setupBackgrounds();
            setClickListeners();
            setupNavigationBar();
            showPhotoData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback target for the person picker. It replaces the id set rather than merging into it,
     * and shows the names comma-joined, e.g. ["Amy","Ben"] becomes "Amy,Ben".
     */
    private void updateSelectedPersons(List names, Set ids) {
        try {
            this.selectedPersonIds = ids;
            // 依選取結果更新照片標籤
            classTagText.setText(
                    String.format(
                            "%s",
                            names.stream().collect(Collectors.joining(","))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== UI 初始化 ====================
    private void setupBackgrounds() {

        // 輸入欄位
        ViewStyler.with(AlbumPhotoEditActivity.this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(6f)
                .stroke(1, "#C1C1C1")
                .pressedStroke(1, "#C1C1C1")
                .padding(12f, 12f, 6f, 6f)
                .applyTo(new View[]{photoNameEditText, typeTagEditText});


        // 新增按鈕
        ViewStyler.with(AlbumPhotoEditActivity.this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(50f)
                .padding(6f, 6f, 12f, 12f)
                .stroke(1, "#007BA1")
                .pressedStroke(1, "#007BA1")
                .applyTo(addClassTagBtn);

        // 儲存按鈕
        ViewStyler.with(AlbumPhotoEditActivity.this)
                .backgroundColors("#007BA1", "#005B81")
                .cornerRadius(8f)
                .padding(14f, 14f, 0, 0)
                .applyTo(saveBtn);
    }

    private void bindViews() {
        photoImage = findViewById(R.id.photoImage);
        photoNameEditText = findViewById(R.id.photoNameEditText);
        typeTagEditText = findViewById(R.id.typeTagEditText);
        addClassTagBtn = findViewById(R.id.addClassTagBtn);
        classTagText = findViewById(R.id.classTagText);
        saveBtn = findViewById(R.id.saveBtn);
    }

    // ==================== 事件設定 ====================
    private void setClickListeners() {

        addClassTagBtn.setOnClickListener(this::openPersonPicker);

        saveBtn.setOnClickListener(this::onSaveClick);
    }

    private void openPersonPicker(View view) {
        // When the session reports actions as blocked, the picker is not opened.
        if (session.isActionBlocked()) return;
        // 打開新增對話窗
        AlbumPhotoEditActivity activity = AlbumPhotoEditActivity.this;
        // The dialog reports the chosen names and ids through this lambda, which routes them to
        // updateSelectedPersons.
        SelectClassTagDialog photoSelectDialog = new SelectClassTagDialog(this, (names, ids) -> activity.updateSelectedPersons(names, ids));
        // The back key and outside touches do not dismiss the dialog.
        photoSelectDialog.setCancelable(false);
        photoSelectDialog.show();
    }

    private void onSaveClick(View view) {
        try {
            if (session.isActionBlocked()) return;
            // A name that is empty or only whitespace shows a prompt and returns before photoData
            // is changed.
            if(StringUtil.isBlank(photoNameEditText.getText().toString())){
                StyledDialogBuilder.with(AlbumPhotoEditActivity.this)
                        .setCancelable(false)
                        .setMessageText("請輸入相片名稱！")
                        .show();
                return;
            }
            // put changes photoData in place, so after a failed request the edited values stay in
            // the record for the next save.
            photoData.put("picName", photoNameEditText.getText().toString());
            photoData.put("tag", typeTagEditText.getText().toString());
            // Order follows HashSet iteration, not selection order; {"12","7"} may be sent as
            // "7,12" or "12,7".
            photoData.put("personId", String.join(",", selectedPersonIds));
            // Before any pick, this label text is the record's "stds" value set by showPhotoData.
            photoData.put("personName", classTagText.getText().toString());
            submitPhotoData(photoData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== NavigationBar 標準模板 ====================
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                AlbumPhotoEditActivity.this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClick
        ));
        navigationBar.setTitle("編輯相片");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces an existing one otherwise, so only
        // one bar sits in modeltopLayout. commitAllowingStateLoss lets the commit run even after
        // state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 返回按鈕
     */
    private void onBackClick(View view) {
        closePage();
    }

    private void showPhotoData() {
        try {
            String picName = photoData.optString("picName");
            String stds = photoData.optString("stds");
            String tag = photoData.optString("tag");
            // Only the first fileUploadAuth entry is used. A missing or empty array leaves uuid,
            // name and lastModified empty, which selects the placeholder branch.
            JSONArray fileUploadAuth = photoData.has("fileUploadAuth") ? photoData.optJSONArray("fileUploadAuth") : new JSONArray();
            String fileUuid = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthUuid") : "";
            String fileName = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("fileUploadAuthName") : "";
            String lastModified = fileUploadAuth.length() > 0 ? fileUploadAuth.optJSONObject(0).optString("lastModified") : "";
            if (!StringUtil.isBlank(fileUuid)) {
                // The download URL is the session base URL plus the open file path and the file
                // uuid.
                String url = session.getTargetUrlBase().concat("/web-root/open/file/d/" + fileUuid);
                // The signature key is derived from the URL, file name and lastModified, and
                // serves as Glide's cache signature. A changed file then loads fresh instead of
                // from the stale cache.
                String signature = headshot.PermissionChecker.getSignatureKey(url, fileName, lastModified);

                // With no signature, Glide caches by URL alone.
                if (StringUtil.isBlank(signature)) {
                    Glide.with(this)
                            .load(url)
                            .error(R.drawable.icon_picture)
                            .into(photoImage);
                } else {
                    Glide.with(this)
                            .load(url)
                            .signature(new ObjectKey(signature))
                            .error(R.drawable.icon_picture)
                            .into(photoImage);
                }
            } else {
                // With no file uuid, only the placeholder picture is shown.
                Glide.with(this).load(R.drawable.icon_picture).into(photoImage);
            }
            photoNameEditText.setText(picName);
            typeTagEditText.setText(tag);
            // The label shows "stds" rather than "personName"; optString yields "" for any missing
            // key.
            classTagText.setText(stds);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== Intent 資料處理 ====================
    private void parseIntentData() {
        try {
            // A missing extra gives an empty record. Malformed JSON throws into the catch, leaving
            // photoData as the empty initial object and selectedPersonIds unchanged.
            photoData = getIntent().hasExtra("photoData")
                    ? new JSONObject(getIntent().getStringExtra("photoData"))
                    : new JSONObject();
            // "3,5" becomes {"3","5"}, and duplicate ids collapse into one.
            selectedPersonIds = photoData.has("personId")
                    ? new HashSet(
                    Arrays.asList(photoData.optString("personId").split(",")))
                    : new HashSet();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        // Dismisses only a dialog that exists and is showing, so calling this repeatedly is
        // harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void submitPhotoData(JSONObject jsonBody) {
        try {
            // The path template goes through AlbumDataStore.resolvePath and is then joined with
            // the session base URL by ApiRequest.
            String url = AlbumDataStore.resolvePath("b/album/{router}/{auth}/album002_02_m2/u/form1_body3_save");
            ApiRequest apiRequest = new ApiRequest(session.getTargetUrlBase(), url);
            // The whole photoData object is sent as the request parameters, with the session
            // access token.
            apiRequest
                    .setParams(jsonBody)
                    .setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject rawResponse) {
                            AppLog.debug("API_SUCCESS", "form1_body3_save = " + response.toString());
                            try {
                                dismissProgressDialog();
                                // Success needs a non-empty array. The first element becomes the
                                // result extra "photoData", so the caller receives the server's
                                // updated record. An empty array shows a failure toast and keeps
                                // the page open.
                                if (response.length() > 0) {
                                    Toast.makeText(AlbumPhotoEditActivity.this, "編輯成功", Toast.LENGTH_SHORT).show();
                                    JSONObject data = response.getJSONObject(0);
                                    Intent intent = new Intent();
                                    intent.putExtra("photoData", data.toString());
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }else{
                                    Toast.makeText(AlbumPhotoEditActivity.this, "編輯失敗", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "form1_body3_save = " + errorMessage);
                            // On error both a dialog with the server message and a toast are
                            // shown. The page stays open so the user can save again.
                            dismissProgressDialog();
                            // 處理錯誤情況
                            StyledDialogBuilder.with(AlbumPhotoEditActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorMessage)
                                    .show();
                            Toast.makeText(AlbumPhotoEditActivity.this, "編輯失敗", Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closePage() {
        // Finishing without setResult gives the caller RESULT_CANCELED.
        finish();
    }

    // ==================== 介面 ====================
    public interface PersonSelectListener {
        /**
         * Delivers the chosen display names and ids as two separate collections.
         */
        void onSelected(List selectedNames, Set selectedIds);
    }

}
