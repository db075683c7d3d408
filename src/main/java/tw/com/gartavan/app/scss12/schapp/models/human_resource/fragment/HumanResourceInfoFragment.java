/*
 * Shows one school's basic record (name, founding date, principal, contact details, address,
 * branch flag) and lets the user switch to an edit mode and send changes back. Data flows from
 * fetchSchoolInfo through bindSchoolInfo into read-only text views. Entering edit mode copies
 * those texts into the edit fields, and saveSchoolInfo builds a JSON request from the edit fields
 * plus the uuid that bindSchoolInfo kept. The editMode flag drives every visibility swap in
 * updateEditState, so it must be set before that method is called. The location icon chains a
 * permission check, the last known location and a background reverse geocode that fills the
 * address field.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.hr.HumanResourceUtils;
import app.permission2.PermissionUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import java.util.List;
import java.util.Locale;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 人力資源資訊頁
 * <p>
 * 工作：顯示學校基本資訊，並提供編輯與儲存功能
 */
public class HumanResourceInfoFragment extends Fragment {

    /**
     * Tag for the AppLog error entries written by the location, geocoding and JSON steps.
     */
    private static final String TAG = "HumanResourceInfoFragment";

    // 非編輯模式顯示Textview
    // 學校名稱
    private AlleTextView schoolNameView;
    // 編輯icon
    private ImageView editImage;
    // 儲存Button
    private AlleTextView confirmButton;
    // 創校年月
    private AlleTextView yearView;

    // 校長 LinearLayout -> 切換移除layout避免衝突
    private LinearLayout bossLayout;
    // 校長姓名
    private AlleTextView bossNameView;
    // 校長手機
    private AlleTextView bossPhoneView;
    // 校長APP
    private AlleTextView bossAppView;
    // 傳真電話
    private AlleTextView faxView;
    // 電話
    private AlleTextView telView;
    // 校址
    private AlleTextView addressView;
    // 網址
    private AlleTextView webView;
    // email
    private AlleTextView emailView;
    // 分校
    private AlleTextView branchView;
    // =====================================================

    // 編輯模式Edittext
    // 創校年月
    private EditText yearEdit;

    // 校長 LinearLayout -> 切換移除layout避免衝突
    private LinearLayout bossEditLayout;
    // 校長姓名
    private EditText bossNameEdit;
    // 校長手機
    private EditText bossPhoneEdit;


    // 傳真電話
    private EditText faxEdit;
    // 電話
    private EditText telEdit;
    // 校址 ->  自動抓最後的定位再反解位址
    private LinearLayout addressEditLayout;
    /**
     * Filled either by typing or by reverseGeocode, which writes into it from a posted runnable
     * after the geocoder thread finishes.
     */
    private EditText addressEdit;
    /**
     * Tapping it starts onLocationClick, the only path that fills addressEdit from the device
     * location.
     */
    private ImageView locationImage;
    // 網址
    private EditText webEdit;
    // email
    private EditText emailEdit;
    // 分校
    private RadioGroup branchGroup;
    /**
     * Checked when the displayed branch text is "原校"; a save then sends branch "0", because only
     * branchRadio is tested.
     */
    private RadioButton mainRadio;     // 原校
    /**
     * Checked for any other displayed text; saveSchoolInfo sends "1" when this one is checked.
     */
    private RadioButton branchRadio;   // 分校

    // 編輯模式
    private boolean editMode = false;
    // 學校UUID（從API取得，儲存時需要）
    private String schoolUuid = "";

    // Context是連接系統的橋樑，Fragment常需要
    private Context context;
    /**
     * Passed to both HumanResourceUtils API calls; it is set in onAttach, so it exists before any
     * fetch.
     */
    private AppGlobals appSession;
    // 使用者資料
    private UserInfo userInfo;

    /**
     * The factory sets no arguments, so fetchSchoolInfo falls back to the signed-in user's school
     * unless a "schno" argument is added separately.
     */
    public static HumanResourceInfoFragment newInstance() {
        return new HumanResourceInfoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_human_resource_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read first because updateEditState, fetchSchoolInfo and bindSchoolInfo all use userInfo.
        userInfo = AccountManager.getInstance().getCurrentUser();

        // Views are bound before the listeners, the first visibility pass and the fetch, because
        // all three dereference the view fields.
        bindViews(view);
        setClickListeners();
        // editMode is still false here, so this first pass shows the read-only views.
        updateEditState();
        // The fetch is asynchronous; the read-only views show their layout defaults until
        // bindSchoolInfo fills them.
        fetchSchoolInfo();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only when the fragment becomes visible again, as after a show() in a fragment
        // transaction; hiding does nothing.
        if (!hidden) {
            // Unsaved edits are dropped and the screen reloads from the server, so a returning
            // user sees the stored data.
            editMode = false;
            updateEditState();
            fetchSchoolInfo();
        }
    }

    /**
     * 重置編輯狀態
     */
    @Override
    public void onResume() {
        super.onResume();
        // Unlike onHiddenChanged, this only leaves edit mode and does not refetch; the edit fields
        // keep their text but are hidden, and the next edit click overwrites them from the text
        // views.
        if (editMode) {
            editMode = false;
            updateEditState();
        }
    }

    /**
     * 初始化
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for ViewStyler, ContextCompat, the location client and the Geocoder; onAttach runs
        // before onViewCreated, so bindViews can rely on it.
        this.context = context;

        appSession = AppGlobals.getInstance();
    }

    /**
     * 綁定ID
     */
    private void bindViews(View v) {
        // 顯示區
        // 學校名稱
        schoolNameView = v.findViewById(R.id.tv_school_name);
        // 編輯圖示
        editImage = v.findViewById(R.id.img_edit);
        // 儲存Button
        confirmButton = v.findViewById(R.id.btn_confirm);
        // 創校年月
        yearView = v.findViewById(R.id.tv_year);

        // 校長
        // 校長 LinearLayout -> 切換移除layout避免衝突
        bossLayout = v.findViewById(R.id.layout_boss_view);
        // 校長姓名
        bossNameView = v.findViewById(R.id.tv_boss_name);
        // 校長手機
        bossPhoneView = v.findViewById(R.id.tv_boss_phone);
        // 顯示校長APP有無
        bossAppView = v.findViewById(R.id.tv_boss_app);

        // 校長編輯區
        bossEditLayout = v.findViewById(R.id.layout_boss_edit);
        // 修改校長姓名
        bossNameEdit = v.findViewById(R.id.et_boss_name);
        // 修改校長手機
        bossPhoneEdit = v.findViewById(R.id.et_boss_phone);
        // Called right after bossAppView is found because the badge reads its text size;
        // bindSchoolInfo later only toggles its visibility.
        setBossAppBadge();

        // 傳真
        faxView = v.findViewById(R.id.tv_fax);
        // 電話
        telView = v.findViewById(R.id.tv_tel);
        // 校址
        addressView = v.findViewById(R.id.tv_address);
        // 網址
        webView = v.findViewById(R.id.tv_web);
        // email
        emailView = v.findViewById(R.id.tv_email);
        // 分校
        branchView = v.findViewById(R.id.tv_branch);

        // 編輯區
        // 創校年月
        yearEdit = v.findViewById(R.id.et_year);

        // 傳真編輯
        faxEdit = v.findViewById(R.id.et_fax);
        // 電話編輯
        telEdit = v.findViewById(R.id.et_tel);
        // 校址編輯
        addressEditLayout = v.findViewById(R.id.layout_address_edit);
        addressEdit = v.findViewById(R.id.et_address);
        // 取得定位icon
        locationImage = v.findViewById(R.id.img_location);


        // 網址編輯
        webEdit = v.findViewById(R.id.et_web);
        // email編輯
        emailEdit = v.findViewById(R.id.et_email);
        // 分校編輯
        branchGroup = v.findViewById(R.id.rg_branch);
        mainRadio = v.findViewById(R.id.rb_main);
        branchRadio = v.findViewById(R.id.rb_branch);


        // 校長APP圖示 : 白底 + #007BA1 藍色邊框
        ViewStyler.with(context).backgroundColor("#ffffff").cornerRadius(3f).stroke(1f, "#007BA1").applyTo(bossAppView);

        // Edittext的基底顏色
        final String EDIT_BG = "#ffffff";
        final String EDIT_BD = "#afafaf";
        // One styler applies the same white fill, 5f radius and grey stroke to every EditText that
        // updateEditState shows in edit mode.
        ViewStyler.with(context).backgroundColor(EDIT_BG).cornerRadius(5f).stroke(1f, EDIT_BD).applyTo(
                yearEdit, bossNameEdit, bossPhoneEdit,
                faxEdit, telEdit, addressEdit, webEdit, emailEdit
        );

        // 確認按鈕 : 雙色 #007BA1 / #005a75
        ViewStyler.with(context).backgroundColors("#007BA1", "#005a75").cornerRadius(5f).applyTo(confirmButton);
    }

    // 檢查完權限後的Callback
    private void onPermissionResult(boolean granted) {
        // A denied permission is ignored with no message, and the address field keeps its current
        // text.
        if (granted) {
            requestLastLocation();
        }
    }

    private void onLocationClick(View v) {
        String perm = Manifest.permission.ACCESS_FINE_LOCATION;

        // 自動抓取之前，也要先檢查有無權限，是自定義的
        boolean handled = PermissionUtil.requestPermissionsIfNeeded(getActivity(), "自動抓取地址需要定位權限", new String[]{perm},
                this::onPermissionResult);

        // When handled is true the lookup is left to onPermissionResult; when it is false the
        // lookup starts here directly.
        if (!handled) {
            requestLastLocation();
        }
    }

    /**
     * 定位icon位置抓取資料，前置動作：檢查權限
     */
    private void requestLastLocation() {
        // 創建定位管理器
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        // getLastLocation throws SecurityException when location permission is missing, so the
        // call is wrapped to log the error rather than crash; the activity-bound listener is
        // dropped when the activity stops.
        try {
            // getLastLocation：快取，還沒抓取到會引用 null
            client.getLastLocation().addOnSuccessListener(
                    getActivity(),
                    this::onLocationReceived
            );
        } catch (SecurityException e) {
            // A missing permission ends here with only a log entry; the user sees no message.
            AppLog.error(TAG, e.toString());
        }

    }

    // 確定後 loc 存取資料
    private void onLocationReceived(Location loc) {
        // A null result, which happens when no fix is cached yet, leaves the address field
        // unchanged.
        if (loc != null) {
            reverseGeocode(loc.getLatitude(), loc.getLongitude());
        }
    }

    /**
     * 反向地理編碼
     */
    private void reverseGeocode(double lat, double lng) {
        // 使用系統預設語系
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        // getFromLocation blocks while it looks the address up, so it runs on a new thread instead
        // of the main thread.
        new Thread(() -> {
            // Any failure, including an IOException when the geocoder service is unavailable, is
            // logged and leaves the field unchanged, so the thread cannot crash the app.
            try {
                // 依經緯度取得最多一筆地址
                List<Address> list = geocoder.getFromLocation(lat, lng, 1);
                // 非空且不為空
                if (list != null && !list.isEmpty()) {
                    // 取得地址
                    String addr = list.get(0).getAddressLine(0);
                    // Only the first address line of the single result is used; because views may
                    // only be changed on the main thread, the text is set through
                    // addressEdit.post.
                    if (addr != null) {
                        // 設定地址
                        addressEdit.post(() -> addressEdit.setText(addr));
                    }
                }
            } catch (Exception e) {
                AppLog.error(TAG, e.toString());
            }
        }).start();

    }

    /**
     * 將 bossAppView 設為 "APP" 文字 + icon_check2 圖示（#007BA1）
     */
    private void setBossAppBadge() {
        // 設定 文字 APP
        SpannableStringBuilder ssb = new SpannableStringBuilder(" APP");
        // icon checkbox
        Drawable icon = ContextCompat.getDrawable(context,
                R.drawable.icon_check2);
        // If the drawable is missing, the view shows only the text " APP" with its leading space.
        if (icon != null) {
            // mutate gives this drawable its own state, so the colour filter does not tint other
            // users of icon_check2.
            icon.mutate();
            // 同色 #007BA1
            icon.setColorFilter(Color.parseColor("#007BA1"),
                    PorterDuff.Mode.SRC_IN);
            // icon 比文字稍大一點點
            int size = (int) (bossAppView.getTextSize() * 1.2f);
            // The icon side is 1.2 times the text size in pixels; for example, 30px text gives a
            // 36px square icon.
            icon.setBounds(0, 0, size, size);
            // The span covers index 0, the leading space of " APP", so the icon replaces that
            // space and sits before the word.
            ssb.setSpan(new ImageSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        bossAppView.setText(ssb);
    }

    /**
     * 設定按鈕事件
     */
    private void setClickListeners() {

        // 編輯圖示
        editImage.setOnClickListener(this::onEditClick);
        // 抓取按鈕
        locationImage.setOnClickListener(this::onLocationClick);
        // 確認按鈕
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    /**
     * 編輯圖示：更新顯示狀態
     * editMode true → 編輯圖示隱藏、確定按鈕顯示
     * false → 編輯圖示顯示、確定按鈕隱藏
     */
    private void updateEditState() {

        // 編輯圖示
        editImage.setVisibility(editMode ? View.GONE : View.VISIBLE);

        // 確認按鈕
        confirmButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // 創校年月(非可編輯)
        yearView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // 創校年月(可編輯)
        yearEdit.setVisibility(editMode ? View.VISIBLE : View.GONE);


        // 校長姓名
        // 使用原生的判斷，如果是學校身分才能編輯
        boolean isSchool = HumanResourceUtils.isSchoolAccount(userInfo);
        // 編輯狀態 + 學校身分
        if (editMode && isSchool) {
            // 校長非編輯
            bossLayout.setVisibility(View.GONE);
            // 校長編輯
            bossEditLayout.setVisibility(View.VISIBLE);
        } else {
            // 校長非編輯
            bossLayout.setVisibility(View.VISIBLE);
            // 校長編輯
            bossEditLayout.setVisibility(View.GONE);
        }

        // 傳真(非可編輯)
        faxView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // 傳真(可編輯)
        faxEdit.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // 電話(非可編輯)
        telView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // 電話(可編輯)
        telEdit.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // 學校地址(非可編輯)
        addressView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // 學校地址(可編輯)
        addressEditLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // 網址(非可編輯)
        webView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // 網址(可編輯)
        webEdit.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // email(非可編輯)
        emailView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // email(可編輯)
        emailEdit.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // 分校 (非可編輯)
        branchView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // 分校 (可編輯)
        branchGroup.setVisibility(editMode ? View.VISIBLE : View.GONE);


        // 進入編輯 將 textview 值帶入到 edittext 中
        if (editMode) {

            // 創校年月
            yearEdit.setText(yearView.getText());

            // 校長姓名
            bossNameEdit.setText(bossNameView.getText());
            // 校長手機
            bossPhoneEdit.setText(bossPhoneView.getText());

            // 傳真
            faxEdit.setText(faxView.getText());

            // 電話
            telEdit.setText(telView.getText());

            // 校址
            addressEdit.setText(addressView.getText());

            // 網址
            webEdit.setText(webView.getText());

            // email
            emailEdit.setText(emailView.getText());

            // 分校
            String currentBranch = branchView.getText().toString();

            // 分校Radio
            if ("原校".equals(currentBranch)) {
                // Matches the exact text that bindSchoolInfo writes for any branch value other
                // than "1".
                mainRadio.setChecked(true);
            } else {
                // Any other text, including "分校" or whatever the layout shows before a load,
                // selects the branch radio, so a save then sends "1".
                branchRadio.setChecked(true);
            }

        }

    }

    /**
     * 編輯圖示點擊(變成可編輯狀態)
     */
    private void onEditClick(View v) {
        // Edit mode is set before updateEditState so that its copy step fills the edit fields from
        // the values currently displayed.
        editMode = true;

        // 更新顯示狀態
        updateEditState();
    }

    /**
     * 確認按鈕點擊 (儲存資料)
     */
    private void onConfirmClick(View v) {
        // The button is visible only in edit mode, so a save reads the edit fields, not the text
        // views.
        saveSchoolInfo();
    }

    /**
     * 從Api取得學校資訊
     */
    private void fetchSchoolInfo() {
        String schno = "";
        // 再次確定有無夾帶學校參數
        if (getArguments() != null) {
            // A "schno" argument lets a caller show a school other than the signed-in one; if the
            // arguments or the key are missing, the value is "".
            schno = getArguments().getString("schno", "");
        }

        String finalSchno = schno;
        // 有帶校代號，就用校代號，沒有就預設登入的學校
        if (schno.isEmpty()) {
            // An empty value means no argument was given, so the signed-in user's school number is
            // used.
            finalSchno = userInfo.getSchoolNo();
        }

        // On success only the first record in data is shown; an empty array leaves the screen
        // unchanged and shows no message.
        HumanResourceUtils.getSchBasicData(appSession, finalSchno, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray data, JSONObject resultKeys) {
                if (data.length() > 0) {
                    JSONObject schoolData = data.optJSONObject(0);
                    // When getActivity() returns null the result is dropped, so nothing touches the views.
                    if (getActivity() != null) {
                        // Views are touched only through runOnUiThread, whatever thread delivers
                        // the callback.
                        getActivity().runOnUiThread(() -> showSchoolInfo(schoolData));
                    }
                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null) {
                    // An error shows a dialog with the server's message; the current display and
                    // edit mode are left as they are.
                    getActivity().runOnUiThread(() -> showErrorDialog(message));
                }
            }

            private void showSchoolInfo(JSONObject school) {
                // Thin wrapper so the lambda in onSuccess reaches the fragment's bindSchoolInfo.
                bindSchoolInfo(school);
            }

            private void showErrorDialog(String message) {
                StyledDialogBuilder.with(getActivity())
                        .setMessageText(message)
                        .setConfirmButton("確定", null)
                        .show();
            }
        });
    }

    /**
     * 解析 school 物件 顯示在畫面中
     */
    private void bindSchoolInfo(JSONObject school) {
        // A null record, such as when optJSONObject(0) finds no object at index 0, leaves the old
        // values on screen; a record without a uuid stores "", which later makes saveSchoolInfo
        // refuse to save.
        if (school == null) {
            return;
        }
        // 學校UUID（儲存時必須帶入）
        schoolUuid = school.optString("uuid", "");

        // 學校名稱 學校代碼 + 學校名稱
        String schoolName = school.optString("schname", "");
        // The school number comes from the response and falls back to the signed-in user's number;
        // for example, schno "A1" and schname "B" display as "A1 B", and a missing schname leaves
        // a trailing space.
        schoolNameView.setText(String.format("%s %s", school.optString("schno", userInfo.getSchoolNo()), schoolName));

        // 創校年月
        yearView.setText(school.optString("schbuilddate", ""));

        // 校長姓名
        bossNameView.setText(school.optString("teaname", ""));

        // 校長手機
        bossPhoneView.setText(school.optString("teamobile", ""));

        // 校長APP
        bossAppView.setVisibility(school.optBoolean("appVerify", false) ? View.VISIBLE : View.GONE);

        // 傳真
        faxView.setText(school.optString("schfax", ""));

        // 電話
        telView.setText(school.optString("schphone", ""));

        // 校址
        addressView.setText(school.optString("schaddress", ""));

        // 網址
        webView.setText(school.optString("schhomepage", ""));

        // email = "schemail"
        emailView.setText(school.optString("schemail", ""));

        // 分校 = "branch"
        String branch = school.optString("branch", "");
        // Only the string "1" means a branch; anything else, including a missing key, shows "原校",
        // and updateEditState maps this text back onto the radio buttons.
        branchView.setText("1".equals(branch) ? "分校" : "原校");
    }

    /**
     * 儲存學校資訊（呼叫 API 更新）
     */
    private void saveSchoolInfo() {
        // schoolUuid stays "" until a fetch returns a uuid, so a save made before the data loads
        // stops here with a dialog.
        if (schoolUuid.isEmpty()) {
            StyledDialogBuilder.with(getActivity())
                    .setMessageText("UUID 缺失，無法更新資料")
                    .setConfirmButton("確定", null)
                    .show();
            return;
        }

        // The keys match the ones bindSchoolInfo reads, so a value saved here comes back into the
        // same field on the next fetch.
        JSONObject reqData = new JSONObject();
        try {
            reqData.put("uuid", schoolUuid);
            // Every field is sent as typed; no format check is made.
            reqData.put("schbuilddate", yearEdit.getText().toString());

            // 原生的身分判斷(學校才可填寫)
            if (HumanResourceUtils.isSchoolAccount(userInfo)) {
                // The principal fields are added only for school accounts, the same test
                // updateEditState uses to show their editors, so other accounts leave those keys
                // out of the request.
                reqData.put("teaname", bossNameEdit.getText().toString());
                reqData.put("teamobile", bossPhoneEdit.getText().toString());
            }

            reqData.put("schfax", faxEdit.getText().toString());
            reqData.put("schphone", telEdit.getText().toString());
            reqData.put("schaddress", addressEdit.getText().toString());
            reqData.put("schhomepage", webEdit.getText().toString());
            reqData.put("schemail", emailEdit.getText().toString());
            // This reverses the mapping in bindSchoolInfo: a checked branch radio gives "1", and
            // anything else gives "0".
            reqData.put("branch", branchRadio.isChecked() ? "1" : "0");
        } catch (JSONException e) {
            // If a put throws, the error is logged and the request still goes out with the fields
            // added before it.
            AppLog.error(TAG, e.toString());
        }


        // Uses the same appSession as the fetch, together with the request built above.
        HumanResourceUtils.updateSchBasicData(appSession,
                reqData, new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray data, JSONObject resultKeys) {
                        if (getActivity() != null) {
                            // Success only opens a dialog; edit mode ends when the dialog's button
                            // is pressed.
                            getActivity().runOnUiThread(() -> showEditSuccessDialog());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (getActivity() != null) {
                            // On failure the message is shown with a prefix and edit mode stays
                            // on, so the typed values remain for another attempt.
                            getActivity().runOnUiThread(() -> showEditFailedDialog(message));
                        }
                    }


                    private void showEditFailedDialog(String message) {
                        StyledDialogBuilder.with(getActivity())
                                .setMessageText("編輯失敗：" + message)
                                .setConfirmButton("確定", null)
                                .show();
                    }


                    private void showEditSuccessDialog() {
                        StyledDialogBuilder.with(getActivity())
                                .setMessageText("編輯成功")
                                .setConfirmButton("確定", v -> onEditSuccessConfirmed(v))
                                .show();
                    }

                    // Runs from the success dialog's confirm button.
                    private void onEditSuccessConfirmed(View v) {
                        // 關閉編輯模式，返回一般模式
                        editMode = false;
                        // Visibility is reset first, so the reloaded values land in the visible
                        // text views; fetchSchoolInfo then replaces what the user typed with the
                        // stored record.
                        updateEditState();
                        // 重新拉 API 資料更新畫面
                        fetchSchoolInfo();
                    }
                });
    }
}
