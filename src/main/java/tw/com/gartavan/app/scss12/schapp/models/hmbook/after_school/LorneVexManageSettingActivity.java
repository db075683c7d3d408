/*
 * Shows one after-school site's record, passed as a JSON string in the intent, and manages that
 * site's staff through server calls. onCreate inflates the binding before initialize, which reads
 * the extra into schoolData and uuid and then fills the header views. onResume loads the staff
 * list by uuid, and each row gets handlers that open AddStaffDialog, confirmation dialogs or
 * LorneVexRecordActivity. Delete and resume send the staff uuid by POST and then reload the list.
 * One shared ProgressDialog is shown before each request and hidden when the list load finishes or
 * a request fails.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.common.ClmUtils;

import app.lornevex.AddStaffDialog;

import app.core.AppLog;
import app.core.AppGlobals;

import base.BaseActivity;

import app.ui.ViewStyler;
import app.ui.StyledDialogBuilder;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import api.client.ApiRequest;

import app.core2.AccountManager;

import user.UserInfo;

import app.binding.ActivityLorneVexManageSettingBinding;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Settings screen for one after-school site. It shows the site's details from the
 * "lorneVexData" extra and a staff list loaded from the server, with add, edit, delete, resume
 * and record actions per staff member.
 */
public class LorneVexManageSettingActivity extends BaseActivity {
    private ActivityLorneVexManageSettingBinding binding;
    /**
     * Keeps the part of the fully qualified class name after the last dot, so a name ending in
     * ".LorneVexManageSettingActivity" gives "LorneVexManageSettingActivity"; with no dot,
     * lastIndexOf gives -1, the start index becomes 0 and the whole name is kept.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private UserInfo repository;
    private AppGlobals appConfig;
    /**
     * Holds the parsed "lorneVexData" extra, or an empty object when the extra is absent;
     * showSchoolInfo reads its fields.
     */
    private JSONObject schoolData;
    /**
     * Starts as "" so that loadStaffList, which returns early on a blank id, requests nothing
     * until parseIntentData finds a "uuid".
     */
    private String uuid = "";
    /**
     * Created lazily by showLoading and reused for every request, so one dialog covers a request
     * and the reload that follows it.
     */
    private ProgressDialog loadingDialog;
    /**
     * Replaced with a new instance on every successful list load rather than updated in place.
     */
    private RecyclerAdapter staffAdapter;

    /**
     * The order matters: appConfig must be set before any click handler calls isRapidTap, and
     * parseIntentData must run before showSchoolInfo, which reads schoolData.
     */
    private void initialize() {
        appConfig = AppGlobals.getInstance();
        repository = AccountManager.getInstance().getCurrentUser();

        parseIntentData();
        styleAddButton();
        setupListeners();
        setupNavigationBar();
        showSchoolInfo();
    }

    /**
     * With no extra, optString("uuid") on the empty object yields "", so the list never loads. If
     * the JSON fails to parse, schoolData is not assigned and uuid keeps its "" default.
     */
    private void parseIntentData() {
        try {
            JSONObject jsonObject = getIntent().hasExtra("lorneVexData") ?
                    new JSONObject(getIntent().getStringExtra("lorneVexData")) :
                    new JSONObject();

            this.schoolData = jsonObject;
            this.uuid = this.schoolData.optString("uuid");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void styleAddButton() {
        ViewStyler.with(this)
                .shape(ViewStyler.OVAL)
                .backgroundColors("#5ABEA8", "#3A9E88")
                .applyTo(binding.addBtn);
    }

    private void setupListeners() {
        // Routes the system back action through goBack, so the back gesture and the navigation bar
        // button both end in finish().
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
        binding.addBtn.setOnClickListener(this::onAddStaffClick);
    }

    /**
     * Opens AddStaffDialog with an empty JSON object and the site's uuid. The dismiss listener
     * reloads the list by the activity's uuid.
     */
    private void onAddStaffClick(View view) {
        // isRapidTap is checked at the start of every click handler here, so a second tap that
        // counts as rapid is ignored.
        if (appConfig.isRapidTap()) return;

        AddStaffDialog dialog = new AddStaffDialog(this, uuid, new JSONObject());
        // Android calls a dismiss listener however the dialog closes, so the list reloads whether
        // or not anything was saved.
        dialog.setOnDismissListener((dialogInterface) -> reloadStaffList(dialogInterface));
        dialog.show();
    }

    private void setupNavigationBar() {
        NavigationBar nav = NavigationBar.newInstance();
        nav.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClick
        ));
        // The title reads "Management settings".
        nav.setTitle("管理設定");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar the first time and replaces it otherwise, so R.id.modeltopLayout never
        // holds two bars. commitAllowingStateLoss lets the commit go through even after the
        // activity state has been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, nav);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, nav);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void onBackClick(View view) {
        goBack();
    }

    /**
     * Called from loadStaffList's success callback. It sets a fresh vertical layout manager and
     * adapter each time, then hands the whole array to the adapter, which calls bindStaffItem for
     * each element.
     */
    private void showStaffList(JSONArray listData) {
        try {
            binding.registPersonListRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

            this.staffAdapter = new RecyclerAdapter(
                    this,
                    R.layout.item_hmbook_after_school_regist_person_list,
                    this::bindStaffItem);
            binding.registPersonListRecyclerView.setAdapter(this.staffAdapter);
            staffAdapter.setData(listData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills one row from a staff JSON object; missing fields read as "" through optString. The
     * lambdas capture this row's values, so each button acts on the staff member it was bound
     * with.
     */
    private void bindStaffItem(ItemHolder item, JSONObject json, int position) {
        try {
            ConstraintLayout layout = (ConstraintLayout) item.getView(R.id.layout);
            ImageView authImage = (ImageView) item.getView(R.id.authImageView);
            AlleTextView nameText = (AlleTextView) item.getView(R.id.nameText);
            AlleTextView posNameText = (AlleTextView) item.getView(R.id.posnameText);
            AlleTextView phoneText = (AlleTextView) item.getView(R.id.phoneText);
            ImageView deleteBtn = (ImageView) item.getView(R.id.deleteBtn);
            ImageView editBtn = (ImageView) item.getView(R.id.editBtn);
            AlleTextView accessRecordBtn = (AlleTextView) item.getView(R.id.accessRecordBtn);
            AlleTextView usageRecordBtn = (AlleTextView) item.getView(R.id.usageRecordBtn);
            AlleTextView suspendTagText = (AlleTextView) item.getView(R.id.suspendTagText);
            AlleTextView resumeBtn = (AlleTextView) item.getView(R.id.resumeBtn);
            View resumeDivideView = item.getView(R.id.resumeDevideView);

            ViewStyler.with(this).backgroundColor("#FFFFFF").cornerRadius(4.0F).padding(8.0F, 4.0F, 8.0F, 8.0F).applyTo(layout);
            ViewStyler.with(this).backgroundColor("#007BA0").cornerRadius(5.0F).padding(3.0F, 3.0F, 5.0F, 5.0F).applyTo(posNameText);

            String staffUuid = json.optString("uuid");
            String sightUuid = json.optString("sightUuid");
            String staffPosName = json.optString("staffPosname");
            String staffAuth = json.optString("staffAuth");
            String staffName = json.optString("staffName");
            String staffPhone = json.optString("staffMobile");
            // Staff with auth level "4" cannot be edited, deleted or suspended
            boolean isManager = "4".equals(staffAuth);

            deleteBtn.setVisibility(isManager ? View.GONE : View.VISIBLE);
            editBtn.setVisibility(isManager ? View.GONE : View.VISIBLE);
            // Tints the auth icon one colour for auth "4" and grey for everyone else.
            authImage.setImageTintList(ColorStateList.valueOf(Color.parseColor(isManager ? "#007BA0" : "#BEBEBE")));

            nameText.setText(staffName);
            posNameText.setText(staffPosName);
            phoneText.setText(staffPhone);

            // The suspended state needs suspendStatus "1" and a non-"4" auth. For example,
            // staffAuth "4" with suspendStatus "1" gives false, so the tag, resume button and
            // divider stay hidden.
            boolean isSuspended = "1".equals(json.optString("suspendStatus")) && !isManager;
            suspendTagText.setVisibility(isSuspended ? View.VISIBLE : View.GONE);
            resumeBtn.setVisibility(isSuspended ? View.VISIBLE : View.GONE);
            resumeDivideView.setVisibility(isSuspended ? View.VISIBLE : View.GONE);

            if (isSuspended) {
                ViewStyler.with(this).backgroundColor("#C44848").cornerRadius(5.0F).padding(3.0F, 3.0F, 5.0F, 5.0F).applyTo(suspendTagText);
                // The resume handler is attached only when the row is suspended, since the button
                // is hidden otherwise.
                resumeBtn.setOnClickListener(v -> onResumeClick(staffName, staffUuid, v));
            }

            // These listeners are set on every row, including auth "4" rows where delete and edit
            // are hidden.
            deleteBtn.setOnClickListener(v -> onDeleteClick(staffUuid, v));
            // Passes the row's own sightUuid rather than the activity's uuid, and
            // onEditDialogDismiss reloads with that same value.
            editBtn.setOnClickListener(v -> onEditClick(sightUuid, json, v));
            accessRecordBtn.setOnClickListener(v -> onAccessRecordClick(json, v));
            usageRecordBtn.setOnClickListener(v -> onUsageRecordClick(json, v));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens LorneVexRecordActivity with type "usage" and the whole row JSON as a string in
     * "personData". onAccessRecordClick does the same with type "access".
     */
    private void onUsageRecordClick(JSONObject json, View view) {
        if (appConfig.isRapidTap()) return;

        Intent intent = new Intent(this, LorneVexRecordActivity.class);
        intent.putExtra("type", "usage");
        intent.putExtra("personData", json.toString());
        startActivity(intent);
    }

    private void onAccessRecordClick(JSONObject json, View view) {
        if (appConfig.isRapidTap()) return;

        Intent intent = new Intent(this, LorneVexRecordActivity.class);
        intent.putExtra("type", "access");
        intent.putExtra("personData", json.toString());
        startActivity(intent);
    }

    private void onEditClick(String sightUuid, JSONObject json, View view) {
        if (appConfig.isRapidTap()) return;

        AddStaffDialog dialog = new AddStaffDialog(this, sightUuid, json);
        dialog.setOnDismissListener((dialogInterface) -> onEditDialogDismiss(sightUuid, dialogInterface));
        dialog.show();
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled by tapping outside. The message
     * reads "Confirm delete this person?", and only the confirm button goes on to deleteStaff; the
     * cancel button has no action.
     */
    private void onDeleteClick(String staffUuid, View view) {
        if (appConfig.isRapidTap()) return;

        StyledDialogBuilder.with(this)
                .setCancelable(Boolean.FALSE)
                .setMessageText("確定要刪除該人員？")
                .setConfirmButton("確定", v -> onDeleteConfirm(staffUuid, v))
                .setCancelButton("取消", null)
                .show();
    }

    private void onDeleteConfirm(String staffUuid, View view) {
        deleteStaff(staffUuid);
    }

    /**
     * Uses the same non-cancelable confirmation pattern as delete, with the staff name put into
     * the %s of the message, which asks whether to restore that person's query permission.
     */
    private void onResumeClick(String staffName, String staffUuid, View view) {
        if (appConfig.isRapidTap()) return;

        StyledDialogBuilder.with(this)
                .setCancelable(Boolean.FALSE)
                .setMessageText(String.format("確定要恢復「%s」的查詢權限？", staffName))
                .setConfirmButton("確定", v -> onResumeConfirm(staffUuid, v))
                .setCancelButton("取消", null)
                .show();
    }

    private void onResumeConfirm(String staffUuid, View view) {
        resumeStaff(staffUuid);
    }

    private void onEditDialogDismiss(String sightUuid, DialogInterface dialogInterface) {
        loadStaffList(sightUuid);
    }

    /**
     * Used as the add dialog's dismiss listener. It ignores the dialog argument and always reloads
     * by this.uuid.
     */
    private void reloadStaffList(DialogInterface dialogInterface) {
        loadStaffList(this.uuid);
    }

    private void showSchoolInfo() {
        try {
            // The add button is made visible only when the site record's staffAuth is "4".
            // Otherwise its visibility stays as the layout sets it.
            if ("4".equals(this.schoolData.optString("staffAuth"))) {
                binding.addBtn.setVisibility(View.VISIBLE);
            }
            binding.lorneVexNameText.setText(this.schoolData.optString("name"));
            binding.caseNumberText.setText(this.schoolData.optString("rec_no"));
            binding.personNameText.setText(this.schoolData.optString("ceoName"));
            binding.personPhoneText.setText(this.schoolData.optString("ceoMobile"));

            // optInt falls back to 0 when "staffRegCount" is missing or not numeric, so the text
            // reads "0人".
            int registCount = this.schoolData.optInt("staffRegCount", 0);
            binding.registCountText.setText(String.format("%s人", registCount));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = ActivityLorneVexManageSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Must run after setContentView, because every step in initialize reaches views through
        // binding.
        initialize();
    }

    /**
     * Reloading on every resume refreshes the list after returning from LorneVexRecordActivity,
     * as well as on first display.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadStaffList(this.uuid);
    }

    /**
     * Settings are applied only when the dialog is not already showing. A second call during a
     * request leaves the first message in place, so the dialog from a delete stays up through the
     * reload it triggers.
     */
    private void showLoading(String message) {
        if (this.loadingDialog == null) {
            this.loadingDialog = new ProgressDialog(this);
        }

        if (!this.loadingDialog.isShowing()) {
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setMessage(message);
            this.loadingDialog.show();
        }
    }

    /**
     * Safe to call before showLoading has ever run, since a null dialog is skipped.
     */
    private void hideLoading() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * A blank id returns before the loading dialog appears. On success the loading dialog is left
     * open, and loadStaffList hides it when the reload completes. On error it is hidden here and
     * the server message is shown in a dialog titled with R.string.error.
     */
    private void deleteStaff(String staffUuid) {
        try {
            if (StringUtil.isBlank(staffUuid)) return;

            showLoading(getString(R.string.loading));

            JSONObject json = new JSONObject();
            json.put("uuid", staffUuid);

            String urlString = ClmUtils.buildUrl("b/clm2/{router}/{auth}/newStaff/d/deleteStaff");

            new ApiRequest(appConfig.getTargetUrlBase(), urlString)
                    .setPayload(json)
                    .setAccessToken(appConfig.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject requestParams) {
                            AppLog.debug("API_SUCCESS", "deleteStaff = " + result.toString());
                            try {
                                // The toast, "Person deleted", sits in try/finally so that the
                                // reload in finally runs even if showing the toast throws.
                                Toast.makeText(
                                        LorneVexManageSettingActivity.this,
                                        "人員刪除成功",
                                        Toast.LENGTH_SHORT
                                ).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // No local named uuid exists in deleteStaff, so this is the
                                // activity's field, not the deleted staff member's id.
                                loadStaffList(uuid);
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "deleteStaff = " + errorMessage);
                            hideLoading();
                            StyledDialogBuilder.with(LorneVexManageSettingActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the uuid field. It is sent as "sightUuid" in a GET request, and the
     * JSONArray result replaces the list's contents through showStaffList.
     */
    private void loadStaffList(String uuid) {
        try {
            if (StringUtil.isBlank(uuid)) return;

            showLoading(getString(R.string.loading));

            JSONObject json = new JSONObject();
            json.put("sightUuid", uuid);

            String urlString = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexList/r/getStaffList");

            new ApiRequest(appConfig.getTargetUrlBase(), urlString)
                    .setPayload(json)
                    .setAccessToken(appConfig.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject requestParams) {
                            AppLog.debug("API_SUCCESS", "getStaffList = " + result.toString());
                            try {
                                showStaffList(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // In finally so the loading dialog closes even if building the
                                // list throws.
                                hideLoading();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "getStaffList = " + errorMessage);
                            // The loading dialog is hidden before the error dialog appears, so the
                            // two are not stacked.
                            hideLoading();
                            StyledDialogBuilder.with(LorneVexManageSettingActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as deleteStaff with the resume path. On success it shows "Permission
     * restored" and then reloads the site's list by the uuid field.
     */
    private void resumeStaff(String staffUuid) {
        try {
            if (StringUtil.isBlank(staffUuid)) return;

            showLoading(getString(R.string.loading));

            JSONObject json = new JSONObject();
            json.put("uuid", staffUuid);

            String urlString = ClmUtils.buildUrl("b/clm2/{router}/{auth}/newStaff/u/resumeStaff");

            new ApiRequest(appConfig.getTargetUrlBase(), urlString)
                    .setPayload(json)
                    .setAccessToken(appConfig.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray result, JSONObject requestParams) {
                            AppLog.debug("API_SUCCESS", "resumeStaff = " + result.toString());
                            try {
                                Toast.makeText(
                                        LorneVexManageSettingActivity.this,
                                        "已恢復權限",
                                        Toast.LENGTH_SHORT
                                ).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                loadStaffList(uuid);
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            AppLog.debug("API_FAIL", "resumeStaff = " + errorMessage);
                            hideLoading();
                            StyledDialogBuilder.with(LorneVexManageSettingActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(errorMessage)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public, and the only exit path used by both the back callback and the navigation bar button.
     * It just finishes the activity.
     */
    public void goBack() {
        finish();
    }
}
