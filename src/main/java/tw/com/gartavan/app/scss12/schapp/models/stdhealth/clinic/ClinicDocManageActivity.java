/*
 * Shows and edits one clinic's details and its staff list, backed by a set of web service calls.
 * onCreate sets the layout, then initData reads the clinic JSON from the launching Intent, binds
 * views, installs the navigation bar, requests the city lists and the staff positions, and clicks
 * the clinic tab, which loads the clinic record. Every request is built with new
 * ApiRequest3(this), and onSuccess2 branches on the request name. Depending on that name it fills
 * citySelect or posnameSelect, binds the clinic form or the staff rows, or reports an insert,
 * update, delete or save result. Staff changes are followed by a fresh staff list request, while a
 * clinic save only shows its result.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic;

import app.clinic.ClinicDocLoginRecordDialog;
import app.clinic.LoveClinicHelper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppGlobals;
import app.core.AppLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import base.BaseActivity;

import app.ui.ViewStyler;
import app.ui.StyledDialogBuilder;

import app.core2.AccountManager;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Receives the results of its own requests through onSuccess2 and onFailure, matched by the name
 * passed as the first argument of each ApiRequest3.request call.
 */
public class ClinicDocManageActivity extends BaseActivity implements ApiCallback {
    // 切換鈕
    private AlleTextView clinicname, docname, clinicSettingText, personSettingText;
    private LinearLayout clinicSettingButton, personSettingButton;
    private ImageView clinicSettingIcon, personSettingIcon;

    // 診所設定
    private LinearLayout layout_clinic_setting, linear_area, linear_map_warning;
    /**
     * tv_countryid shows the loaded ccountry_desc and btn_countryid the ccity_desc; only
     * btn_countryid changes afterwards, when an area is picked, and both feed the address sent to
     * the map app.
     */
    private AlleTextView tv_type, tv_countryid, btn_countryid, btn_save;
    private EditText edit_name, edit_addr, edit_phone, edit_opentime, edit_desc, edit_website;
    private ImageView img_map;

    // 人員設定
    private ConstraintLayout layout_person_setting;
    private LinearLayout btn_login_record, layout_person_list;
    private LinearLayout btn_add_person;
    private AlleTextView tv_person_count;

    // 畫面 Loading
    private ProgressDialog loadingDialog;
    /**
     * Creates a new non-cancelable dialog only when none is showing, so while one is visible a
     * second call neither stacks a dialog nor changes the displayed message.
     */
    private void showProgress(String message) {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }
    /**
     * Called at the start of both callbacks, so the first response to arrive closes the dialog,
     * even for a request such as getPortalLib that never opened one.
     */
    private void dismissProgress() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    // 診間資訊
    private JSONObject clinic = new JSONObject();

    // 所有的「縣市」項目
    private final Map citySelect = new HashMap();

    // 所有的「職務」
    private JSONArray posnameSelect = new JSONArray();

    // 個人 Dialog
    private AlertDialog dialog;

    /**
     * Supplies the base URL, access token and rapid-tap check used by the requests and click
     * handlers.
     */
    private AppGlobals userSession;
    /**
     * The signed-in user; only its name is read, for the header line.
     */
    private UserInfo clinicDoc;

    /**
     * 初始化
     */
    private void initData() {
        // Any exception here skips all remaining steps, so for instance a malformed clinic extra
        // leaves the views unbound and no request sent.
        try {
            userSession = app.core.AppGlobals.getInstance();

            clinicDoc = AccountManager.getInstance(this).getCurrentUser();

            // A missing extra gives an empty object, so later optString lookups such as uuid
            // return empty strings instead of failing.
            clinic = new JSONObject(getIntent().hasExtra("clinic") ? getIntent().getStringExtra("clinic") : "{}");

            // Must run before setNavi and the click below, because the views and the tab listeners
            // are set up here.
            bindViews();

            setNavi();

            // APP端 城市、地區、鄉鎮
            getPortalLib();

            // 取得 診間人員 職務
            getClinicStaffPosname();

            // Runs the listener installed in bindViews, which highlights the clinic tab and
            // requests the clinic record; the two earlier requests run without a progress dialog.
            clinicSettingButton.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void bindViews() {
        clinicname = findViewById(R.id.tv_clinicname);
        docname = findViewById(R.id.tv_docname);
        // 切換鈕
        clinicSettingText = findViewById(R.id.tv_clinic_setting);
        personSettingText = findViewById(R.id.tv_person_setting);
        clinicSettingButton = findViewById(R.id.btn_clinic_setting);
        personSettingButton = findViewById(R.id.btn_person_setting);

        clinicSettingIcon = findViewById(R.id.img_clinic_setting);
        personSettingIcon = findViewById(R.id.img_person_setting);

        // 診間設定
        layout_clinic_setting = findViewById(R.id.layout_clinic_setting);
        linear_area = findViewById(R.id.linear_area);
        linear_map_warning = findViewById(R.id.linear_map_warning);
        tv_type = findViewById(R.id.tv_type);
        tv_countryid = findViewById(R.id.tv_city);
        btn_countryid = findViewById(R.id.tv_area);
        btn_save = findViewById(R.id.btn_save);
        edit_name = findViewById(R.id.edit_name);
        edit_addr = findViewById(R.id.edit_addr);
        edit_phone = findViewById(R.id.edit_phone);
        edit_opentime = findViewById(R.id.edit_opentime);
        edit_desc = findViewById(R.id.edit_desc);
        edit_website = findViewById(R.id.edit_website);
        img_map = findViewById(R.id.img_map);

        // 人員設定
        layout_person_setting = findViewById(R.id.layout_person_setting);
        btn_login_record = findViewById(R.id.btn_login_record);
        layout_person_list = findViewById(R.id.layout_person_list);
        btn_add_person = findViewById(R.id.btn_add_person);
        tv_person_count = findViewById(R.id.tv_person_count);

        // 樣式
        ViewStyler.with(this)
                .backgroundColors(
                        "#FFFFFF", // 漸層顏色
                        "#E8E8E8"
                        )
                .cornerRadius(8) // 圓角
                .stroke(1, "#F1F1F1") // STROKE
                .pressedStroke(1, "#F1F1F1")
                .padding(4, 4, 8, 8) // 陰影
                .applyTo(new View[]{
                        edit_name,
                        linear_area,
                        edit_addr,
                        edit_phone,
                        edit_opentime,
                        edit_desc,
                        edit_website
                        });

        ViewStyler.with(this)
                .backgroundColors(
                        "#007BA0", // 漸層顏色
                        "#005B80"
                        )
                .cornerRadius(8) // 圓角
                .elevation(8) // 陰影
                .applyTo(btn_save);

        // 按鈕樣式
        ViewStyler.with(this)
                .backgroundColors(
                        "#FFFFFF", // 漸層顏色
                        "#E8E8E8"
                )
                .cornerRadius(8) // 圓角
                .stroke(1, "#379898") // STROKE
                .pressedStroke(1, "#379898")
                .padding(4, 4, 8, 8) // 陰影
                .applyTo(btn_login_record);

        ViewStyler.with(this)
                .shape(ViewStyler.OVAL)
                .backgroundColors("#1EAA64", "#0E8A44") // 漸層顏色
                .elevation(8) // 陰影
                .applyTo(btn_add_person);

        // Both header texts come from the Intent's clinic object, not the server; a missing
        // staff_posname falls back to the default title, so a user named A with no position shows
        // as A醫師.
        clinicname.setText(clinic.optString("name"));
        docname.setText(String.format("%s%s", clinicDoc.getName(), clinic.optString("staff_posname", "醫師")));

        // The map warning is shown while the address is blank; because this listener exists before
        // bindClinicInfo sets the text, loading the record also updates the warning.
        edit_addr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                linear_map_warning.setVisibility(StringUtil.isBlank(s.toString()) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Each press refetches the clinic record, so when the response arrives it overwrites any
        // unsaved edits in the form.
        clinicSettingButton.setOnClickListener(v -> {
            switchSettingTab("clinic_setting");
            getClinicSightList();
        });
        // The staff list is requested on every visit to this tab; the add and login-record buttons
        // only get listeners once that list comes back non-empty.
        personSettingButton.setOnClickListener(v -> {
            switchSettingTab("person_setting");
            getStaffList();
        });
    }


    /**
     * 上方 NavBar
     */
    private void setNavi() {
        // 上方 NavBar
        NavigationBar navi = NavigationBar.newInstance();
        View.OnClickListener back = v -> finish();
        // The left button closes this activity through finish.
        navi.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, back));  // 左鈕
        navi.setTitle(LoveClinicHelper.appName); // Navi 中間文字

        // 切換 Navi
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Adds the bar on first use and replaces it if a fragment already sits in the container,
        // so calling setNavi again never leaves two bars.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            // Fragment 不存在: 進行 Add()
            transaction.add(R.id.modeltopLayout, navi);
            // commitAllowingStateLoss lets the transaction run even after the activity state has
            // been saved, at the cost of the change being lost if that state is restored.
            transaction.commitAllowingStateLoss();
        } else {
            // Fragment 已存在，進行 .replace()
            transaction.replace(R.id.modeltopLayout, navi);
            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * 切換「診間設定」「人員設定」
     */
    private void switchSettingTab(String tab) {
        // 【重置】兩種 Tab 的文字/Icon
        clinicSettingText.setTextColor(ColorStateList.valueOf(Color.parseColor("#007BA0")));
        personSettingText.setTextColor(ColorStateList.valueOf(Color.parseColor("#007BA0")));
        clinicSettingIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#007BA0")));
        personSettingIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#007BA0")));

        // Both buttons get the inactive style first, then the switch below restyles only the
        // active one, so the result does not depend on which tab was shown before.
        ViewStyler.with(this)
                .backgroundColors("#F5F5F5", "#D5D5D5") // 漸層顏色
                .cornerRadius(100) // 圓角
                .elevation(6) // Elevation
                .applyTo(new View[]{clinicSettingButton, personSettingButton});

        // Any value other than person_setting, including an unknown string, shows the clinic tab
        // because default shares that case.
        switch (tab) {
            case "clinic_setting":
            default: {
                // 【顯示】診間設定 const
                layout_clinic_setting.setVisibility(View.VISIBLE);
                layout_person_setting.setVisibility(View.GONE);

                LinearLayout activeButton = clinicSettingButton;
                ImageView activeIcon = clinicSettingIcon;
                AlleTextView activeText = clinicSettingText;

                ViewStyler.with(this)
                        .backgroundColors("#007BA0", "#005B80") // 漸層顏色
                        .cornerRadius(100) // 圓角
                        .elevation(6) // 陰影
                        .applyTo(activeButton);

                activeIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));

                activeText.setTextColor(Color.WHITE);
                break;
            }
            case "person_setting": {
                // 【顯示】人員設定
                layout_clinic_setting.setVisibility(View.GONE);
                layout_person_setting.setVisibility(View.VISIBLE);

                LinearLayout activeButton = personSettingButton;
                ImageView activeIcon = personSettingIcon;
                AlleTextView activeText = personSettingText;

                ViewStyler.with(this)
                        .backgroundColors("#007BA0", "#005B80") // 漸層顏色
                        .cornerRadius(100) // 圓角
                        .elevation(6) // 陰影
                        .applyTo(activeButton);

                activeIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));

                activeText.setTextColor(Color.WHITE);
                break;
            }
        }
    }

    /**
     * 儲存 診間設定
     */
    private void saveClinicInfo(JSONObject data, String ccountry_id, AtomicReference<String> ccity_id) {
        // Returns at once when userSession.isRapidTap() reports true, so a tap it flags sends
        // nothing.
        if (userSession.isRapidTap()) {
            return;
        }

        try {
            // Checks name, address and phone in that order and toasts only the first blank one
            // (empty or whitespace, per StringUtil.isBlank); nothing is sent until all three pass.
            if (StringUtil.isBlank(edit_name.getText().toString()))
                Toast.makeText(this, "請輸入診所名稱", Toast.LENGTH_SHORT).show();
            else if (StringUtil.isBlank(edit_addr.getText().toString()))
                Toast.makeText(this, "請輸入診所地址", Toast.LENGTH_SHORT).show();
            else if (StringUtil.isBlank(edit_phone.getText().toString()))
                Toast.makeText(this, "請輸入診所市話", Toast.LENGTH_SHORT).show();
            else {
                JSONObject requestData = new JSONObject();

                // uuid and libno_sub_desc come from the record loaded in bindClinicInfo, not from
                // the form, so the save targets the clinic that was last loaded.
                requestData.put("uuid", data.optString("uuid"));
                requestData.put("libno_sub_desc", data.optString("libno_sub_desc"));

                requestData.put("name", edit_name.getText());
                requestData.put("contact_tel", edit_phone.getText());
                // ccountry_id stays as loaded since the screen has no control for it, while
                // ccity_id reads the AtomicReference that showAreaSelect may have changed since
                // loading.
                requestData.put("ccountry_id", ccountry_id);
                requestData.put("ccity_id", ccity_id.get());
                requestData.put("croad", edit_addr.getText());
                requestData.put("description", edit_desc.getText());
                requestData.put("open_memo", edit_opentime.getText());
                requestData.put("main_url", edit_website.getText());

                // updateClinicPortalSight adds the method name and shows the progress dialog; its
                // result only shows a message and does not reload the form.
                updateClinicPortalSight(requestData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 點擊地圖欄
     */
    private void openMap() {
        if (userSession.isRapidTap()) {
            return;
        }

        // Joins the two area labels and the road with no separator, so labels A and B with road C
        // become the query ABC.
        String addr = String.format("%s%s%s",
                tv_countryid.getText().toString(),
                btn_countryid.getText().toString(),
                edit_addr.getText().toString());
        // The geo URI with 0,0 and a q parameter asks the map app to search for the address text,
        // and Uri.encode keeps spaces and symbols in it from breaking the URI.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(addr));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricting the intent to the Google Maps package means no other map app is offered;
        // when nothing resolves, the toast below asks the user to install it.
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            Toast.makeText(this, "請安裝 Google Maps 應用程式", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 確認刪除人員
     */
    private void confirmDeleteStaff(String staff_name, String uuid) {
        // Asks before deleting; only the confirm button sends the request, and the cancel button
        // has no listener of its own.
        StyledDialogBuilder.with(this)
                .setTitle(getString(R.string.notice))
                .setMessageText(String.format("確定刪除人員 %s ?", staff_name))
                .setConfirmButton("確定刪除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends only the staff uuid; the name is used just for the prompt.
                        deleteStaff(uuid);
                    }
                })
                .setCancelButton("取消", null)
                .show();
    }

    /**
     * 新增、編輯 Dialog
     */
    private void showStaffEdit(JSONObject data) {
        // Builds a fresh dialog each time and stores it in the dialog field, which the result
        // messages in onSuccess2 later dismiss after insert, update or delete.
        AlertDialog.Builder builder = new AlertDialog.Builder(ClinicDocManageActivity.this);
        View dialogView = LayoutInflater.from(ClinicDocManageActivity.this).inflate(R.layout.dialog_clinic_staff_edit, null);

        builder.setCancelable(true);
        builder.setView(dialogView);
        dialog = builder.create();

        // An empty JSONObject, as passed by the add button, means add; any row data means edit.
        // Adding reads the first entry of posnameSelect, so it needs the getClinicStaffPosname
        // result to have arrived with at least one entry.
        boolean isAdd = data.length() == 0;
        // When adding, these values are empty strings, so the name and phone fields start empty.
        String uuid = data.optString("uuid");
        String staff_name = data.optString("staff_name");
        String staff_posname = data.optString("staff_posname");
        String staff_mobile = data.optString("staff_mobile");
        // Starts as the first position when adding, matching the label, and changes when a
        // position is picked from the chooser. The AtomicReference lets the lambdas below change it.
        AtomicReference<String> staff_posid = new AtomicReference<>(isAdd ?
                posnameSelect.optJSONObject(0).optString("k") :
                data.optString("staff_posid"));

        AlleTextView tv_title = dialogView.findViewById(R.id.tv_title);
        ImageView btn_close = dialogView.findViewById(R.id.img_close);
        LinearLayout linear_edit_posname = dialogView.findViewById(R.id.linear_edit_posname);
        AlleTextView tv_edit_posname = dialogView.findViewById(R.id.tv_edit_posname);
        EditText edit_name = dialogView.findViewById(R.id.edit_name);
        EditText edit_phone = dialogView.findViewById(R.id.edit_phone);
        AlleTextView tv_phone_remind = dialogView.findViewById(R.id.tv_phone_remind);
        AlleTextView btn_cancel = dialogView.findViewById(R.id.tv_cancel);
        AlleTextView btn_confirm = dialogView.findViewById(R.id.tv_confirm);

        // 樣式
        ViewStyler.with(this)
                .stroke(1, "#F1F1F1")
                .cornerRadius(8) // 圓角
                .padding(4, 4, 8, 8) // 陰影
                .applyTo(new View[]{linear_edit_posname, edit_name, edit_phone});

        ViewStyler.with(this)
                .backgroundColors("#BEBEBE", "#AEAEAE")
                .cornerRadius(4) // 圓角
                .padding(4, 4, 8, 8) // 陰影
                .applyTo(btn_cancel);

        ViewStyler.with(this)
                .backgroundColors("#30445E", "#20344E")
                .cornerRadius(4) // 圓角
                .padding(4, 4, 8, 8) // 陰影
                .applyTo(btn_confirm);

        // 標題
        tv_title.setText(isAdd ? "新增診所人員" : "編輯診所人員");

        // 職務
        tv_edit_posname.setText(isAdd ?
                posnameSelect.optJSONObject(0).optString("v") :
                staff_posname);

        // 姓名
        edit_name.setText(staff_name);

        // 電話
        edit_phone.setText(staff_mobile);
        // Attached after the stored number is set, so an existing number is not checked until the
        // user edits the field.
        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A valid number starts with 09 and has exactly 10 characters: 0912345678 hides
                // the reminder and keeps the grey stroke, while 091234567 shows it with a red
                // stroke; the confirm handler only checks for blank, so this check never blocks
                // saving.
                boolean match = s.toString().startsWith("09") && s.length() == 10;
                tv_phone_remind.setVisibility(match ? View.GONE : View.VISIBLE);

                ViewStyler.with(ClinicDocManageActivity.this)
                        .stroke(1, match ? "#F1F1F1" : "#FF0000")
                        .cornerRadius(8) // 圓角
                        .padding(4, 4, 8, 8) // 陰影
                        .applyTo(new View[]{edit_phone});
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 關閉
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without sending anything.
                dialog.dismiss();
            }
        });

        // 職務
        linear_edit_posname.setOnClickListener(v -> StyledDialogBuilder.with(this)
                .setTitle("請選擇職務")
                .setJsonTextChoices(posnameSelect, (d, which, item) -> {
                    // Stores the picked entry's k as the id to send and shows its v, keeping the
                    // id and the label in step; entries carry the text key added in onSuccess2.
                    staff_posid.set(item.optString("k"));
                    tv_edit_posname.setText(item.optString("v"));
                })
                .showChoiceDialog());

        // 取消
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 新增編輯 OK
        btn_confirm.setOnClickListener(v -> {
            // Each blank check stops at the first failure with a toast and leaves the dialog open.
            if (StringUtil.isBlank(tv_edit_posname.getText().toString())) {
                Toast.makeText(this, "請選擇診所人員職務", Toast.LENGTH_SHORT).show();
            } else if (StringUtil.isBlank(edit_name.getText().toString())) {
                Toast.makeText(this, "請輸入診所人員姓名", Toast.LENGTH_SHORT).show();
            } else if (StringUtil.isBlank(edit_phone.getText().toString())) {
                Toast.makeText(this, "請輸入診所人員電話", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Both cases send the same three fields; only the method, the id key and the
                    // endpoint differ below.
                    JSONObject requestData = new JSONObject();

                    requestData.put("staff_name", edit_name.getText().toString());
                    requestData.put("staff_mobile", edit_phone.getText().toString());
                    requestData.put("staff_posid", staff_posid.get());

                    // true: 新增  false：編輯
                    if (isAdd) {
                        // 新增人員 insertStaff
                        requestData.put("method", "insertStaff");
                        // A new staff member is attached to the clinic from the Intent by its
                        // uuid.
                        requestData.put("sight_uuid", clinic.optString("uuid"));

                        insertStaff(requestData);
                    } else {
                        // 編輯人員 updateStaff
                        requestData.put("method", "updateStaff");
                        // An edit targets the row's own uuid.
                        requestData.put("uuid", uuid);

                        // The editor stays open here; it is closed by the confirm button of the
                        // result message.
                        updateStaff(requestData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * addr_gencity_list : 城市、地區、鄉鎮
     */
    private void getPortalLib() {
        try {
            JSONObject json = new JSONObject();

            // Sends an empty body to the rest/service path, unlike the other calls, and shows no
            // progress dialog; its result fills citySelect.
            new ApiRequest3(this).request(
                    "getPortalLib",
                    userSession.getTargetUrlBase(),
                    "web-schsearch/rest/service/getPortalLib",
                    json,
                    userSession.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得 診間資訊
     */
    private void getClinicSightList() {
        try {
            showProgress("資料讀取中...");

            JSONObject json = new JSONObject();
            // Selects the clinic by the uuid from the Intent; a missing uuid is sent as an empty
            // string.
            json.put("method", "getClinicSightList");
            json.put("sight_uuid", clinic.optString("uuid"));

            new ApiRequest3(this).request(
                    "getClinicSightList",
                    userSession.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/sight/select",
                    json,
                    userSession.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新 診間資訊
     */
    private void updateClinicPortalSight(JSONObject requestData) {
        try {
            showProgress(getString(R.string.loading));

            // The method key is added here, so saveClinicInfo passes only the field values.
            requestData.put("method", "updateClinicPortalSight");

            new ApiRequest3(this).request(
                    "updateClinicPortalSight",
                    userSession.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/sight/update",
                    requestData,
                    userSession.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得 診間人員 職務
     */
    private void getClinicStaffPosname() {
        try {
            JSONObject json = new JSONObject();
            // Sends only the method name and shows no progress dialog; it shares the staff/select
            // path with getStaffList, the method value telling the two apart.
            json.put("method", "getClinicStaffPosname");

            new ApiRequest3(this).request(
                    "getClinicStaffPosname",
                    userSession.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/select",
                    json,
                    userSession.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得 診間 人員資訊
     */
    private void getStaffList() {
        try {
            showProgress("資料讀取中...");

            JSONObject json = new JSONObject();
            json.put("method", "getStaffList");
            // The method value and sight_uuid ask the staff/select path for this clinic's staff.
            json.put("sight_uuid", clinic.optString("uuid"));

            new ApiRequest3(this).request(
                    "getStaffList",
                    userSession.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/select",
                    json,
                    userSession.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增診間人員
     * insertStaff
     */
    private void insertStaff(JSONObject requestData) {
        try {
            showProgress(getString(R.string.loading));

            // The body already holds method insertStaff and sight_uuid, set in showStaffEdit.
            new ApiRequest3(this).request(
                    "insertStaff",
                    userSession.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/insert",
                    requestData,
                    userSession.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 編輯診間人員
     * updateStaff
     */
    private void updateStaff(JSONObject requestData) {
        try {
            showProgress(getString(R.string.loading));

            // The body already holds method updateStaff and the staff uuid, set in showStaffEdit.
            new ApiRequest3(this).request(
                    "updateStaff",
                    userSession.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/update",
                    requestData,
                    userSession.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刪除診間人員
     * deleteStaff
     */
    private void deleteStaff(String staffId) {
        try {
            showProgress(getString(R.string.loading));

            JSONObject json = new JSONObject();
            // Reached only from the confirm button of confirmDeleteStaff.
            json.put("method", "deleteStaff");
            json.put("uuid", staffId);

            new ApiRequest3(this).request(
                    "deleteStaff",
                    userSession.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/delete",
                    json,
                    userSession.getAccessToken(),
                    1
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //********************************************************************************************
    // Web Service
    //********************************************************************************************
    @Override
    public void onSuccess2(String apiName, String webServiceName, JSONObject returnResult, JSONArray para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + webServiceName + " para = " + para + " extra = " + returnResult);
        dismissProgress();

        int value = 0;
        // apiName is the first argument given to ApiRequest3.request, so each case must match one
        // of those strings exactly; a name with no case is ignored.
        switch (apiName) {
            case "getPortalLib":
                // APP端 城市、地區、鄉鎮
                if (para.length() > 0) {
                    // Only the first element of para is read; a missing addr_gencity_list or
                    // city_list is treated as empty instead of failing.
                    JSONArray addr_gencity_list = para.optJSONObject(0).optJSONArray("addr_gencity_list");
                    addr_gencity_list = addr_gencity_list == null ? new JSONArray() : addr_gencity_list;

                    for (int i = 0; i < addr_gencity_list.length(); i++) {
                        JSONObject item = addr_gencity_list.optJSONObject(i);
                        JSONArray city_list = item.optJSONArray("city_list");
                        city_list = city_list == null ? new JSONArray() : city_list;

                        for (int j = 0; j < city_list.length(); j++) {
                            JSONObject city_listItem = city_list.optJSONObject(j);
                            // Copies each city name into a text key on the same object, next to
                            // city and city_id, before the list reaches the area chooser.
                            city_listItem.put("text", city_listItem.optString("city"));
                        }

                        // Keys each list by countryid_new, which showAreaSelect looks up with the
                        // clinic's ccountry_id; a repeated key overwrites the earlier list.
                        citySelect.put(item.optString("countryid_new"), city_list);
                    }
                }

                break;
            case "getClinicSightList":
                // An empty result leaves the form as it was.
                if (para.length() > 0) {
                    bindClinicInfo(para.optJSONObject(0));
                }

                break;
            case "getClinicStaffPosname":
                // Adds a text key holding v to each position entry, as for cities, before the
                // array is used by the chooser and by the add dialog's first entry.
                for (int i = 0; i < para.length(); i++) {
                    JSONObject item = para.optJSONObject(i);
                    item.put("text", item.optString("v"));
                }

                posnameSelect = para;
                break;
            case "getStaffList":
                // With an empty list nothing is rebuilt, so earlier rows and the count line stay
                // on screen.
                if (para.length() > 0)
                    bindStaffList(para);
                break;
            case "insertStaff":
                // A value above zero counts as success; a missing value reads as 0 and reports
                // failure.
                value = para.optJSONObject(0).optInt("value");

                StyledDialogBuilder.with(this)
                        .setTitle(getString(R.string.notice))
                        .setMessageText(value > 0 ? "新增成功" : "新增失敗")
                        .setConfirmButton("確定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismisses the staff editor held in the dialog field, which is
                                // open since the insert came from it, so the editor closes only
                                // after the user confirms the result.
                                dialog.dismiss();
                            }
                        })
                        .show();

                // Reloads the list whether or not the insert succeeded.
                getStaffList();
                break;
            case "updateStaff":
                value = para.optJSONObject(0).optInt("value");

                StyledDialogBuilder.with(this)
                        .setTitle(getString(R.string.notice))
                        .setMessageText(value > 0 ? "編輯成功" : "編輯失敗")
                        .setConfirmButton("確定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // As with insert, confirming closes the staff editor, and the list
                                // reloads either way.
                                dialog.dismiss();
                            }
                        })
                        .show();

                getStaffList();
                break;
            case "deleteStaff":
                value = para.optJSONObject(0).optInt("value");

                StyledDialogBuilder.with(this)
                        .setTitle(getString(R.string.notice))
                        .setMessageText(value > 0 ? "刪除成功" : "刪除失敗")
                        .setConfirmButton("確定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 刪除前不一定開過人員 Dialog
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        })
                        .show();

                // The list reloads after a delete too, rebuilding every row.
                getStaffList();
                break;
            case "updateClinicPortalSight":
                // Only reports the result; the form keeps the values the user entered.
                value = para.optJSONObject(0).optInt("value");
                StyledDialogBuilder.with(this)
                        .setTitle(getString(R.string.notice))
                        .setMessageText(value > 0 ? "編輯成功" : "編輯失敗")
                        .show();
                break;
        }
    }

    /**
     * 診間資訊
     */
    private void bindClinicInfo(JSONObject data) {
        try {
            // ccountry_id and ccity_id are captured per load; the AtomicReference lets the area
            // chooser change the city id that the save button later sends.
            String ccountry_id = data.optString("ccountry_id");
            AtomicReference<String> ccity_id = new AtomicReference<>(data.optString("ccity_id"));

            edit_name.setText(data.optString("name"));
            tv_type.setText(data.optString("libno_sub_desc"));
            tv_countryid.setText(data.optString("ccountry_desc"));
            btn_countryid.setText(data.optString("ccity_desc"));
            edit_addr.setText(data.optString("croad"));
            edit_phone.setText(data.optString("contact_tel"));
            edit_opentime.setText(data.optString("open_memo"));
            edit_desc.setText(data.optString("description"));
            edit_website.setText(data.optString("main_url"));

            // Listeners are replaced on each load, so they always use the latest record and its
            // city holder.
            linear_area.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAreaSelect(ccountry_id, ccity_id);
                }
            });

            img_map.setOnClickListener(v -> openMap());

            // Passes the loaded record itself so the save can reuse its uuid and libno_sub_desc.
            btn_save.setOnClickListener(v -> saveClinicInfo(data, ccountry_id, ccity_id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 選擇地區
     */
    private void showAreaSelect(String ccountry_id, AtomicReference<String> ccity_id) {
        // An unknown country id, or a city list that has not arrived yet, gives an empty chooser.
        JSONArray select = (JSONArray) citySelect.get(ccountry_id);
        select = select == null ? new JSONArray() : select;

        StyledDialogBuilder.with(this)
                .setTitle("請選擇地區")
                .setJsonTextChoices(select, (d, which, item) -> {
                    // Picking a city updates both the id that save will send and the visible
                    // label; tv_countryid is left unchanged.
                    ccity_id.set(item.optString("city_id"));
                    btn_countryid.setText(item.optString("city"));
                })
                .showChoiceDialog();
    }

    /**
     * 人員清單
     */
    private void bindStaffList(JSONArray data) {
        try {
            // Clears the previous rows first so a refresh does not append duplicates.
            layout_person_list.removeAllViews();

            int count = 0;
            // The current user's staff_auth comes from the Intent's clinic object and decides
            // below whether edit and delete buttons appear.
            String myStaffAuth = clinic.optString("staff_auth");

            // 紀錄所有人員的 手機號碼
            JSONArray jsonTel = new JSONArray();

            for (int i = 0; i < data.length(); i++) {
                // 動態生成的項目
                ConstraintLayout item = (ConstraintLayout) LayoutInflater.from(this).inflate(
                        R.layout.item_clinic_person_setting, null
                );

                ImageView img_head = item.findViewById(R.id.img_head);
                AlleTextView tv_name = item.findViewById(R.id.tv_name);
                AlleTextView tv_posname = item.findViewById(R.id.tv_posname);
                ImageView img_setting = item.findViewById(R.id.img_setting);
                AlleTextView tv_phone = item.findViewById(R.id.tv_phone);
                AlleTextView tv_reg = item.findViewById(R.id.tv_reg);
                LinearLayout btn_delete = item.findViewById(R.id.btn_delete);
                LinearLayout btn_edit = item.findViewById(R.id.btn_edit);

                ViewStyler.with(this)
                        .backgroundColor("#007BA0") // 填滿色
                        .cornerRadius(5) // 圓角
                        .padding(0, 0, 4, 4) // 陰影
                        .applyTo(tv_posname);

                // data
                JSONObject dataItem = data.optJSONObject(i);
                String uuid = dataItem.optString("uuid");
                String staff_name = dataItem.optString("staff_name");
                String staff_posname = dataItem.optString("staff_posname");
                String staff_mobile = dataItem.optString("staff_mobile");
                String staff_auth = dataItem.optString("staff_auth");
                boolean is_reg = dataItem.optBoolean("is_reg");

                // Collects every mobile in list order for the login record dialog, blanks
                // included.
                jsonTel.put(staff_mobile);

                tv_name.setText(staff_name);
                tv_posname.setText(staff_posname);
                tv_phone.setText(staff_mobile);
                tv_reg.setText(is_reg ? "(已註冊)" : "");

                // count tallies registered staff for the summary line; optBoolean reads a missing
                // is_reg as false.
                if (is_reg)
                    count++;

                // Rows with staff_auth 4 get a blue head tint and the settings icon; all others
                // are grey without it.
                if ("4".equals(staff_auth)) {
                    img_head.setColorFilter(Color.parseColor("#007BA0"));
                    img_setting.setVisibility(View.VISIBLE);
                } else {
                    img_head.setColorFilter(Color.parseColor("#BEBEBE"));
                    img_setting.setVisibility(View.GONE);
                }

                // Only when the user's staff_auth is 4 do rows whose own staff_auth is not 4 get
                // delete and edit; with auths 4, 4, 1, 2 and a user of 4, the first two rows show
                // no buttons and the last two do.
                if ("4".equals(myStaffAuth) && !"4".equals(staff_auth)) {
                    btn_delete.setVisibility(View.VISIBLE);
                    btn_edit.setVisibility(View.VISIBLE);

                    // Inserts the red notice before an editable row that directly follows a
                    // staff_auth 4 row; in the 4, 4, 1, 2 example it goes just above the third
                    // row.
                    if (i > 0 && "4".equals(data.optJSONObject(i-1).optString("staff_auth"))) {
                        // 顯示紅字提醒
                        TextView red_note = new TextView(this);
                        red_note.setText("    如人員有異動，請立即更新以下人員資訊");
                        red_note.setTextSize(14);
                        red_note.setTextColor(Color.RED);
                        layout_person_list.addView(red_note);
                    }
                } else {
                    btn_delete.setVisibility(View.GONE);
                    btn_edit.setVisibility(View.GONE);
                }

                // Listeners are set even when the buttons are hidden; the captured name and uuid
                // belong to this row.
                btn_delete.setOnClickListener(v -> confirmDeleteStaff(staff_name, uuid));

                // Passes the row's own data object, which is not empty, so the dialog opens in
                // edit mode.
                btn_edit.setOnClickListener(v -> showStaffEdit(dataItem));

                layout_person_list.addView(item);
            }

            // 總計 ?人 / 已註冊 ?人
            String totalText = String.format("總計 %s人 / 已註冊 %s人", data.length(), count);

            SpannableString spannedText = new SpannableString(totalText);
            // Colours each number with the 人 after it. For 12 staff with 2 registered the text is
            // 總計 12人 / 已註冊 2人: the first span runs from the 12 to just after the first 人. The
            // second is found from the end with lastIndexOf, so a count that also appears inside
            // the total, such as 2 within 12, still matches its own place.
            int startIndex = totalText.indexOf(String.valueOf(data.length()));
            int endIndex = totalText.indexOf("人") + 1;
            int startIndex2 = totalText.lastIndexOf(String.valueOf(count));
            int endIndex2 = totalText.lastIndexOf("人") + 1;
            spannedText.setSpan(new ForegroundColorSpan(Color.parseColor("#4E82E6")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedText.setSpan(new ForegroundColorSpan(Color.parseColor("#4E82E6")), startIndex2, endIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv_person_count.setText(spannedText);

            // The add and login-record listeners are attached only here, so they take effect once
            // a non-empty staff list has been bound.
            btn_login_record.setOnClickListener(v -> {
                if (userSession.isRapidTap()) {
                    return;
                }

                // Hands the mobiles collected above to the login record dialog.
                ClinicDocLoginRecordDialog recordDialog = new ClinicDocLoginRecordDialog(this, jsonTel);
                recordDialog.show();
            });
            btn_add_person.setOnClickListener(v -> {
                if (userSession.isRapidTap()) {
                    return;
                }

                // An empty JSONObject makes showStaffEdit open in add mode.
                showStaffEdit(new JSONObject());
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Web Service 失敗
     * @param apiName webServiceName
     * @param statusCode returnCode
     * @param errorResponse para
     */
    @Override
    public void onFailure(String apiName, String statusCode, JSONObject errorResponse) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + statusCode + " para = " + errorResponse);
        dismissProgress();
        try {
            // Uses the server's message when present, otherwise the unknown error string.
            String errorMsg = (errorResponse.has("message")) ? errorResponse.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon; with no colon indexOf returns -1 and the
            // whole text stays, so Code:Busy becomes Busy and Busy stays Busy.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);

            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(errorMsg)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each new touch, if an EditText has focus and the touch lands outside its visible
        // bounds, its focus is cleared and the soft keyboard hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, since bindViews looks up every view in it.
        setContentView(R.layout.activity_clinic_doc_manage);
        initData();
    }
}
