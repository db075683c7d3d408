/*
 * Shows the after-school entries the signed-in staff member can see. Each time the screen comes to
 * the foreground it fetches the list for the user's mobile number, with a blocking loading dialog
 * up while the request runs. The result decides what is shown: a suspension message, a "no data"
 * message, or one selected entry with its header text and a list of authorized schools. The
 * selected entry and the firstLoad flag persist between fetches, so a refresh re-selects the
 * earlier choice by uuid. The switch dialog, the settings dialog, the row clicks and the manage
 * button all act on that shared selection.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lornevex.LorneVexAddForSchoolDialog;
import app.lornevex.SwitchStoreDialog;
import app.binding.ActivityLorneVexMainBinding;
import app.common.ClmUtils;
import app.core.AppLog;
import app.core.AppGlobals;
import app.core2.AccountManager;
import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import api.client.ApiRequest;

import base.BaseActivity;

import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class LorneVexMainActivity extends BaseActivity {
    /**
     * Keeps the text after the last dot. "a.b.LorneVexMainActivity" becomes
     * "LorneVexMainActivity", and a name with no dot stays whole, because -1 + 1 is 0.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Inflated in onCreate before anything else runs. Every view access below goes through it, so
     * no method may be called before onCreate.
     */
    private ActivityLorneVexMainBinding binding;
    private AppGlobals session;
    private UserInfo account;

    /**
     * While true, the next successful fetch selects the first entry instead of looking for the
     * previous uuid. It is set back to true whenever the list comes back empty or suspended.
     */
    private boolean firstLoad = true;
    /**
     * Nothing in this class sets it back to false, so the permission alert appears at most once
     * per activity instance.
     */
    private boolean permissionAlertShown = false;
    /**
     * Rebuilt on every showAuthorizedSchools call. bindAuthorizeItem reads its item count to find
     * the last row.
     */
    private RecyclerAdapter authorizeAdapter;

    /**
     * Raw list whose elements are JSONObject. The fetch casts them back, so only JSONObject may be
     * added.
     */
    private List schoolList = new ArrayList<>();
    /**
     * Starts as an empty object. Opening manage settings before any fetch therefore passes "{}".
     */
    private JSONObject selectedSchool = new JSONObject();

    /**
     * Assigned in setupToolbar. showSchoolInfo dereferences it, so the toolbar must be built
     * before any school is shown.
     */
    private ImageView settingIcon;
    /**
     * Created lazily on first use and reused for every later fetch.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLorneVexMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Runs once per creation. The fetch itself is left to onResume, which follows onCreate, so
        // it is not issued twice on start.
        initData();
    }

    private void initData() {
        session = AppGlobals.getInstance();
        account = AccountManager.getInstance().getCurrentUser();

        // The order matters: setupToolbar creates settingIcon, which the fetch started in onResume
        // later changes.
        styleButtons();
        bindListeners();
        setupToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every return to the foreground, for example after the detail or manage
        // screens close, so edits made there show up.
        fetchSchoolList(account.getMobile());
    }

    //****************************************
    // Button style
    //****************************************
    private void styleButtons() {
        ViewStyler.with(this)
                .backgroundColors("#007BA0", "#005B80")
                .cornerRadius(4)
                .padding(4, 4, 8, 8)
                .applyTo(new View[]{
                        binding.switchLorneVexBtn,
                        binding.manageStaffBtn
                });
    }

    //****************************************
    // Dialog and PopUpModel
    //****************************************
    private void onDetailDismissed(DialogInterface dialog) {
        // Refreshes after the info dialog closes. firstLoad is normally false by then, so the
        // current selection is kept by uuid if it is still listed.
        fetchSchoolList(account.getMobile());
    }

    private void onSchoolPicked(JSONObject schoolData) {
        // Re-renders from the picked object only; no request is made.
        showSchoolInfo(schoolData);
    }

    //****************************************
    // Event Listener
    //****************************************
    private void bindListeners() {
        // Routes the system back gesture to close(), the same path as the toolbar back icon.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });

        binding.switchLorneVexBtn.setOnClickListener(this::onSwitchClicked);
        binding.manageStaffBtn.setOnClickListener(this::onManageClicked);
    }

    private void onSwitchClicked(View v) {
        // Ignores the tap when isRapidTap reports one too soon after the last.
        if (session.isRapidTap()) return;

        SwitchStoreDialog dialog = new SwitchStoreDialog(this, schoolList, this::onSchoolPicked);
        dialog.show();
    }

    private void onManageClicked(View v) {
        if (session.isRapidTap()) return;
        openManageSettings();
    }

    private void onBackClicked(View v) {
        close();
    }

    private void onSettingsClicked(View v) {
        showInfoDialog();
    }

    private void openSchoolDetail(JSONObject school, View view) {
        if (session.isRapidTap()) {
            return;
        }

        Intent intent = new Intent(this, LorneVexDetailActivity.class);
        intent.putExtra("schoolData", school.toString());
        startActivity(intent);
    }
    
    //****************************************
    // UI Setup
    //****************************************

    private void setupToolbar() {
        // getDimension returns pixels, already scaled for the screen density.
        float margin = getResources().getDimension(R.dimen.margin_plus_half);
        float iconSize = getResources().getDimension(R.dimen.pic_size);

        tw.com.gartavan.app.scss12.schapp.pub.NavigationBar navigationBar = tw.com.gartavan.app.scss12.schapp.pub.NavigationBar.newInstance();
        View.OnClickListener backClickListener = this::onBackClicked;
        View.OnClickListener settingsClickListener = this::onSettingsClicked;

        // The back icon is created with null width and height, while the settings icon is given
        // iconSize for both.
        ImageView backIcon = tw.com.gartavan.app.scss12.schapp.pub.NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, backClickListener);
        settingIcon = tw.com.gartavan.app.scss12.schapp.pub.NavigationBar.createButton(this, R.drawable.icon_setting_v2, iconSize, iconSize, Color.WHITE, settingsClickListener);

        navigationBar.setLeftView(backIcon);
        navigationBar.setRightView(settingIcon, margin);
        // Hidden until showSchoolInfo finds staffAuth equal to "4".
        settingIcon.setVisibility(View.GONE);

        String title = "電子聯絡簿";
        navigationBar.setTitle(title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment toolbarView = fragmentManager.findFragmentById(R.id.modeltopLayout);

        // Adds the bar the first time and replaces it if a fragment already sits in the container.
        // commitAllowingStateLoss lets the commit go through even after the state has been saved,
        // instead of throwing.
        if (toolbarView == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    //****************************************
    // showData
    //****************************************
    private void showAuthorizedSchools(JSONArray authSchData) {
        // A new layout manager and adapter are set on each call, so the list is rebuilt from
        // scratch, not updated.
        binding.schoolListRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        authorizeAdapter = new RecyclerAdapter(this, R.layout.item_hmbook_after_school_authorize_list, this::bindAuthorizeItem);
        binding.schoolListRecyclerView.setAdapter(authorizeAdapter);
        authorizeAdapter.setData(authSchData);
    }

    /**
     * Binds one row and gives every row except the last a bottom margin. Any exception while
     * binding is printed and that row is left as it is.
     */
    private void bindAuthorizeItem(ItemHolder holder, JSONObject school, int position) {
        try {
            ConstraintLayout layout = (ConstraintLayout) holder.getView(R.id.layout);
            AlleTextView schoolInfoText = (AlleTextView) holder.getView(R.id.schoolInfoText);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
            int margin = Math.round(getResources().getDimension(R.dimen.margin));
            // With three items, positions 0 and 1 get the margin and position 2 gets 0.
            layoutParams.bottomMargin = (position == authorizeAdapter.getItems().size() - 1) ? 0 : margin;

            ViewStyler.with(this)
                    .backgroundColors("#FFFFFF", "#E8E8E8")
                    .cornerRadius(4)
                    .padding(16, 16, 8, 8)
                    .applyTo(layout);

            schoolInfoText.setText(school.optString("recSchname"));
            // The lambda captures this row's object, so a click opens the detail screen for that
            // row even after later rebinding.
            layout.setOnClickListener((View view) -> openSchoolDetail(school, view));

        } catch (Exception e) { e.printStackTrace(); };
    }

    private void showSchoolInfo(JSONObject schoolData) {
        try {
            // Stored before rendering, so the dialogs and manage screen opened later act on this
            // object.
            selectedSchool = schoolData;

            String name = schoolData.optString("name");
            // When the key is missing, an empty array is used, so the list is cleared instead of
            // keeping old rows.
            JSONArray authSchData = schoolData.has("authSchList") ? schoolData.optJSONArray("authSchList") : new JSONArray() ;
            // optString yields "" for a missing name, leaving only the space and the greeting
            // text.
            String welcome = String.format("%s 您好！", schoolData.optString("staffName"));
            String staffAuth = schoolData.optString("staffAuth");

            binding.lorneVexNameText.setText(name);
            binding.welcomeText.setText(welcome);
            // Both staff controls are shown only for the exact string "4". An empty object, as
            // passed on suspension or empty results, hides them.
            settingIcon.setVisibility("4".equals(staffAuth) ? View.VISIBLE: View.GONE);
            binding.manageStaffBtn.setVisibility("4".equals(staffAuth) ? View.VISIBLE: View.GONE);

            showAuthorizedSchools(authSchData);
        } catch (Exception e) { e.printStackTrace(); };
    }

    private void showLoading(String message) {
        // A fetch started while the dialog is already showing leaves it as it is, so dialogs never
        // stack and the first message stays.
        if (loadingDialog == null) loadingDialog = new ProgressDialog(this);
        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        // Also works when called before any dialog exists or after it has closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showPermissionAlert(String msg) {
        // Later suspended fetches still update the on-screen text; only the popup is suppressed.
        if (permissionAlertShown) {
            return;
        }
        permissionAlertShown = true;

        StyledDialogBuilder.with(this)
                .setTitle("權限通知")
                .setMessageText(msg)
                .setConfirmButton("確定", null)
                .show();
    }

    private void fetchSchoolList(String staffMobile) {
        try {
            // Every path out of the request dismisses this: the finally in onSuccess and the start
            // of onError.
            showLoading(getString(R.string.loading));

            JSONObject staffData = new JSONObject();
            staffData.put("staffMobile", staffMobile);
            staffData.put("apiVersion", "1");

            String url = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexList/r/getLorneVexSightListByStaff");

            new ApiRequest(session.getTargetUrlBase(), url)
                    .setParams(staffData)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray schoolListArr, JSONObject response) {
                            AppLog.debug("API_SUCCESS", "getLorneVexSightListByStaff = " + schoolListArr.toString());

                            try {
                                // A value of "1" overrides any list that came back; the screen
                                // switches to the suspension message.
                                String suspendStatus = response.optString("suspendStatus");
                                if ("1".equals(suspendStatus)) {
                                    String message = response.optString("suspendMessage");
                                    // A built-in notice is used when the server sends no message.
                                    if (message.isEmpty()) {
                                        message = "您已逾期 30 天未使用電子聯絡簿功能，系統已判定為停權，請洽安親班負責人恢復查詢權限。";
                                    }

                                    // Reset so that once access returns, the first entry is
                                    // selected again.
                                    firstLoad = true;
                                    binding.contentLayout.setVisibility(View.GONE);
                                    binding.noDataTextView.setText(message);
                                    binding.noDataTextView.setVisibility(View.VISIBLE);
                                    // An empty object clears the name and greeting, hides the
                                    // staff controls and empties the list.
                                    showSchoolInfo(new JSONObject());
                                    showPermissionAlert(message);
                                } else {
                                    // Refilled in server order; index 0 is the default choice
                                    // below.
                                    schoolList.clear();
                                    for (int a = 0; a < schoolListArr.length(); a++) {
                                        schoolList.add(schoolListArr.optJSONObject(a));
                                    }

                                    if (schoolList.size() > 0) {
                                        if (!firstLoad) {
                                            boolean matched = false;
                                            for (Object astObj : schoolList) {
                                                JSONObject schoolObj = (JSONObject) astObj;

                                                // Matching uses uuid strings, so a fresh object for
                                                // the same entry replaces the stale copy held in
                                                // selectedSchool.
                                                if (schoolObj.optString("uuid").equals(selectedSchool.optString("uuid"))) {
                                                    showSchoolInfo(schoolObj);
                                                    matched = true;
                                                    break;
                                                }
                                            }

                                            // When the earlier choice is no longer listed, the
                                            // first school is selected instead of keeping stale
                                            // header text.
                                            if (!matched) {
                                                showSchoolInfo((JSONObject) schoolList.get(0));
                                            }

                                        } else {
                                            // The first non-empty result after creation,
                                            // suspension or an empty list selects index 0.
                                            firstLoad = false;
                                            showSchoolInfo((JSONObject) schoolList.get(0));
                                        }

                                        // Content is shown only after a selection has been
                                        // rendered.
                                        binding.contentLayout.setVisibility(View.VISIBLE);
                                        binding.noDataTextView.setVisibility(View.GONE);

                                    } else {
                                        // Like the suspended branch, but with the fixed "no data"
                                        // text and no popup.
                                        firstLoad = true;
                                        binding.contentLayout.setVisibility(View.GONE);
                                        binding.noDataTextView.setText("查無資料");
                                        binding.noDataTextView.setVisibility(View.VISIBLE);
                                        showSchoolInfo(new JSONObject());
                                    }
                                }
                            } catch (Exception e) {
                                // A rendering failure is only printed; the finally still closes
                                // the loading dialog.
                                e.printStackTrace();
                            } finally {
                                dismissLoading();
                            }
                        }

                        @Override
                        public void onError(String failedMsg) {
                            AppLog.debug("API_FAIL", "getLorneVexSightListByStaff = " + failedMsg);
                            // Closes the loading dialog before showing the error, so the two do
                            // not overlap.
                            dismissLoading();

                            StyledDialogBuilder.with(LorneVexMainActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(failedMsg)
                                    .show();
                        }
                    });

        } catch (Exception e) { e.printStackTrace(); }
    }

    public void showInfoDialog() {
        if (session.isRapidTap()) return;

        // The dialog gets the current selection object. If no fetch has succeeded yet, that is
        // still the initial empty object.
        Dialog dialog = new LorneVexAddForSchoolDialog(this, true,false, selectedSchool);
        // Dismissing the dialog triggers a refetch, whatever was done inside it.
        dialog.setOnDismissListener(this::onDetailDismissed);
        dialog.show();
    }

    public void openManageSettings() {
        Intent intent = new Intent(this, LorneVexManageSettingActivity.class);
        // Passed as a JSON string, so the receiving screen has to parse it back.
        intent.putExtra("lorneVexData", selectedSchool.toString());
        startActivity(intent);
    }

    public void close(){
        finish();
    }

    /**
     * Callback shape that delivers one entry's JSON object.
     */
    public interface SchoolSelectListener {
        void onSchoolSelected(JSONObject schoolData);
    }
}
