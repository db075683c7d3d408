/*
 * Shows a school user's list of after-school sight records, with pending authorisation reviews and
 * actions to add, search, open, edit and delete entries. onCreate sends any role other than "sch"
 * to LorneVexMainActivity; otherwise it inflates the layout and initViews wires the styling,
 * listeners and navigation bar. Each onResume fetches the sight list and the pending count over
 * ApiRequest, and showList and bindItem fill the RecyclerView. Every dialog that edits data
 * reloads the list when it is dismissed, and a single ProgressDialog covers the network calls.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.core2.AccountManager;

import app.lornevex.LorneVexAddForSchoolDialog;
import app.lornevex.QrcodeDialog;

import app.binding.ActivityBinding;

import app.common.ClmUtils;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school.dialog.LorneVexSightSearchDialog;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class LorneVexListForSchoolActivity extends BaseActivity {
    /**
     * Keeps only the part of the class name after the last dot, so this is
     * "LorneVexListForSchoolActivity". loadPendingCount uses it as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Set in initViews, so it stays null for a user who is redirected away in onCreate.
     */
    private AppGlobals session;
    private UserInfo apiService;
    private ActivityBinding binding;
    private ProgressDialog loadingDialog;
    /**
     * Created lazily by the first showList call and reused for every later reload.
     */
    private RecyclerAdapter adapter;

    /**
     * Must run after binding is inflated. The setup steps read binding, and the API calls need
     * session and apiService.
     */
    private void initViews() {
        session = AppGlobals.getInstance();
        apiService = AccountManager.getInstance().getCurrentUser();
        setupHeaderStyle();
        setupListeners();
        setupNavigationBar();
    }

    private void setupHeaderStyle() {
        ViewStyler.with(this)
                .shape(ViewStyler.OVAL)
                .backgroundColors("#5ABEA8", "#3A9E88")
                .applyTo(binding.searchBtn);
    }

    private void setupListeners() {
        // Routes the system back gesture to closePage, the same path as the navigation bar's back
        // button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closePage();
            }
        });

        binding.searchBtn.setOnClickListener(this::openSearchDialog);
        binding.pendingLayout.setOnClickListener(this::openReviewList);
    }

    private void setupNavigationBar() {
        // The QR button is pic_size square. The back button gets null for width, height and the
        // default-size arguments, and a white tint.
        float navEndWidth = getResources().getDimension(R.dimen.margin_plus_half);
        float pageBackIconW = getResources().getDimension(R.dimen.pic_size);
        float pageBackIconH = pageBackIconW;

        NavigationBar navigationBar = NavigationBar.newInstance();
        View backBtnView = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null, // param 2: width
                null, // param 3: height
                Color.WHITE,
                this::onBackClick);
        navigationBar.setLeftView(backBtnView);

        View qrcodeBtnView = NavigationBar.createButton(
                this,
                R.drawable.icon_qrcode_white,
                pageBackIconW, // param 2: width
                pageBackIconH, // param 3: height
                null,
                this::onQrCodeClick);
        navigationBar.setRightView(qrcodeBtnView, navEndWidth);

        navigationBar.setTitle("電子聯絡簿");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise, so each call leaves
        // exactly one NavigationBar in modeltopLayout.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    /**
     * Sends a GET with an empty payload to the sight-list endpoint. On success it passes the rows
     * to showList and hides the loading dialog in a finally block, so a render failure still
     * dismisses it.
     */
    private void loadSightList() {
        try {
            showLoading(getString(R.string.loading));

            final JSONObject payload = new JSONObject();

            String urlPath = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexList/r/getLorneVexSightList");
            ApiRequest request = new ApiRequest(session.getTargetUrlBase(), urlPath);
            request.setPayload(payload)
                    .setAccessToken(session.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray rows,
                                              JSONObject trailer) {
                            AppLog.info("API_SUCCESS", "getLorneVexSightList = " + rows.toString());
                            try {
                                showList(rows);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.info("API_FAIL", "getLorneVexSightList = " + message);
                            hideLoading();
                            // The server's message is shown as-is under the generic error title.
                            StyledDialogBuilder.with(LorneVexListForSchoolActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs without the loading dialog. A null result, zero rows or an error all hide the pending
     * banner.
     */
    private void loadPendingCount() {
        try {
            String urlPath = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexAuth/r/getPendingList");
            ApiRequest request = new ApiRequest(session.getTargetUrlBase(), urlPath);
            request.setAccessToken(session.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray rows, JSONObject trailer) {
                            // Rows are only counted, never read. For example, 3 rows give
                            // "安親班授權待審核共 3 筆" and make the banner clickable.
                            int count = rows != null ? rows.length() : 0;
                            if (count > 0) {
                                binding.pendingText.setText(
                                        String.format("安親班授權待審核共 %d 筆", count));
                                binding.pendingLayout.setVisibility(View.VISIBLE);
                            } else {
                                binding.pendingLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.warn(simpleName, "getPendingList count fail = " + message);
                            binding.pendingLayout.setVisibility(View.GONE);
                        }
                    });
        } catch (Exception e) {
            AppLog.error(simpleName, "webapi_getReviewPendingCount error", e);
        }
    }

    /**
     * The layout manager and adapter are set up once. Later calls only hand the new rows to the
     * existing adapter, so repeated reloads reuse the same RecyclerView setup.
     */
    private void showList(JSONArray rows) {
        try {
            if (adapter == null) {
                binding.recyclerView.setLayoutManager(new LinearLayoutManager(
                        this,
                        RecyclerView.VERTICAL,
                        false));

                adapter = new RecyclerAdapter(
                        this,
                        R.layout.item_hmbook_after_school_list,
                        (viewHolder, source, position) -> bindItem(viewHolder, source, position));
                binding.recyclerView.setAdapter(adapter);
            }
            adapter.setData(rows);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the adapter for each row with that row's JSON object. An exception from a missing
     * view is caught, so that row is left partly bound instead of crashing the list.
     */
    private void bindItem(ItemHolder viewHolder, JSONObject source, int position) {
        try {
            ConstraintLayout layout = (ConstraintLayout) viewHolder.getView(R.id.layout);
            TextView lorneVexName = (AlleTextView) viewHolder.getView(R.id.lorneVexNameText);
            TextView caseNumber = (AlleTextView) viewHolder.getView(R.id.caseNumberText);
            TextView personInfo = (AlleTextView) viewHolder.getView(R.id.personInfoText);
            TextView registCount = (AlleTextView) viewHolder.getView(R.id.registCountText);
            TextView createInfo = (AlleTextView) viewHolder.getView(R.id.createInfoText);
            ImageView deleteBtn = (ImageView) viewHolder.getView(R.id.deleteBtn);
            ImageView editBtn = (ImageView) viewHolder.getView(R.id.editBtn);

            ViewStyler.with(this)
                    .backgroundColors("#FFFFFF", "#E8E8E8")
                    .elevation(4f)
                    .cornerRadius(8f)
                    .applyTo(layout);

            // optString gives an empty string for missing keys and optInt falls back to 0, so
            // absent fields show as blanks or "註冊 0人" rather than throwing.
            String item_uuid = source.optString("uuid");
            // Deletion uses recUuid, not uuid. deleteSight sends this value to the server under
            // the key "uuid".
            String item_recUuid = source.optString("recUuid");
            String item_lorneVexName = source.optString("name");
            String item_certificateNo = source.optString("rec_no");
            String item_principal = source.optString("ceoName");
            String item_tel = source.optString("ceoMobile");
            int item_registCount = source.optInt("staffRegCount", 0);
            String item_createRecName = source.optString("rec_name");
            String item_createPosName = source.optString("rec_posname");
            String item_createDate = source.optString("recConTime");

            // A blank timestamp skips DateTools and leaves the date part empty. Otherwise it is
            // formatted with the "yyyy-MM-dd" pattern.
            String createDateRocRaw = StringUtil.isBlank(item_createDate)
                    ? "" : DateTools.formatDate(item_createDate, "yyyy-MM-dd");

            lorneVexName.setText(item_lorneVexName);
            caseNumber.setText(item_certificateNo);
            personInfo.setText(String.format("%s %s", item_principal, item_tel));
            registCount.setText(String.format("註冊 %s人", item_registCount));
            // Position name and creator name are joined with no space between them. For example,
            // date "2024-03-01", position "主任" and name "王" become "2024-03-01 主任王 建立".
            createInfo.setText(String.format("%s %s%s 建立", createDateRocRaw, item_createPosName, item_createRecName));

            layout.setOnClickListener(view -> openSettings(source, view));
            deleteBtn.setOnClickListener(view -> showDeleteConfirm(item_recUuid, view));
            // The edit button is hidden, so its listener below only fires if something makes it
            // visible again.
            editBtn.setVisibility(View.GONE);
            editBtn.setOnClickListener(view -> openEditDialog(source, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class that keeps an explicit reference to the activity and forwards the search
     * dialog's result to openSightDialog.
     */
    class SightSearchCallback implements LorneVexSightSearchDialog.SearchResultListener {
        final LorneVexListForSchoolActivity activity;

        SightSearchCallback(LorneVexListForSchoolActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResult(boolean isAddMode, JSONObject currData) {
            activity.openSightDialog(isAddMode, currData);
        }
    }

    /**
     * Does nothing when session.isRapidTap() is true. The dialog gets false as its second argument
     * along with the search result's add-mode flag and data.
     */
    private void openSightDialog(boolean isAddMode, JSONObject sightData) {
        if (session.isRapidTap()) {
            return;
        }
        LorneVexAddForSchoolDialog dialog = new LorneVexAddForSchoolDialog(
                this,
                false,
                isAddMode,
                sightData);
        // The list reloads on every dismissal, whether or not anything was saved.
        dialog.setOnDismissListener(dialogInterface -> {
            reloadAfterEditDismiss(dialogInterface);
        });
        dialog.show();
    }

    /**
     * Ignores the dialog argument and just refetches the list.
     */
    private void reloadAfterEditDismiss(DialogInterface dialog) {
        loadSightList();
    }

    /**
     * Results come back through SightSearchCallback and then go to openSightDialog.
     */
    private void openSearchDialog(View view) {
        if (session.isRapidTap()) {
            return;
        }
        LorneVexSightSearchDialog dialog = new LorneVexSightSearchDialog(
                this,
                new SightSearchCallback(this));
        dialog.show();
    }

    /**
     * The review page is a separate activity. When the user returns, onResume refreshes the
     * pending count.
     */
    private void openReviewList(View view) {
        if (session.isRapidTap()) {
            return;
        }
        Intent intent = new Intent(this, LorneVexReviewListActivity.class);
        startActivity(intent);
    }

    private void showQrDialog() {
        if (session.isRapidTap()) {
            return;
        }
        QrcodeDialog dialog = new QrcodeDialog(this);
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled from outside, so the user must choose 確定 or 取消. 取消 has no
     * listener and only closes it.
     */
    private void showDeleteConfirm(String uuid, View view) {
        if (session.isRapidTap()) {
            return;
        }
        StyledDialogBuilder.with(this)
                .setCancelable(false)
                .setMessageText("確定移除安親班授權？")
                .setConfirmButton("確定", v -> confirmDelete(uuid, v))
                .setCancelButton("取消", null)
                .show();
    }

    /**
     * The clicked view is not used. Only the record id goes on to deleteSight.
     */
    private void confirmDelete(String uuid, View view) {
        deleteSight(uuid);
    }

    /**
     * Sends a POST with {"uuid": id}. On success it reloads the list inside try/finally so the
     * loading dialog is hidden even if the reload throws. On failure it shows the server message.
     */
    private void deleteSight(String uuid) {
        try {
            showLoading(getString(R.string.loading));

            final JSONObject payload = new JSONObject();
            payload.put("uuid", uuid);

            String urlPath = ClmUtils.buildUrl("b/clm2/{router}/{auth}/newRec/d/deleteRec");
            ApiRequest request = new ApiRequest(session.getTargetUrlBase(), urlPath);
            request.setPayload(payload)
                    .setAccessToken(session.getAccessToken())
                    .executeRequest("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray rows,
                                              JSONObject trailer) {
                            AppLog.info("API_SUCCESS", "deleteLorneVex = " + rows.toString());
                            try {
                                // This reload calls showLoading while the delete's dialog is still
                                // showing, so no second dialog appears. The reload's later
                                // hideLoading finds nothing to dismiss and does nothing.
                                loadSightList();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.info("API_FAIL", "deleteLorneVex = " + message);
                            hideLoading();
                            StyledDialogBuilder.with(LorneVexListForSchoolActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the same dialog class as openSightDialog, but with true and false for its flags and
     * the row's own data.
     */
    private void openEditDialog(JSONObject currData, View view) {
        if (session.isRapidTap()) {
            return;
        }
        LorneVexAddForSchoolDialog dialog = new LorneVexAddForSchoolDialog(
                this,
                true,
                false,
                currData);
        dialog.setOnDismissListener(dialogInterface -> {
            reloadAfterAddDismiss(dialogInterface);
        });
        dialog.show();
    }

    /**
     * Ignores the dialog argument and refetches the list, the same as reloadAfterEditDismiss.
     */
    private void reloadAfterAddDismiss(DialogInterface dialog) {
        loadSightList();
    }

    /**
     * Does nothing when session.isRapidTap() is true. Any changes made on the settings page appear
     * after onResume reloads the list.
     */
    private void openSettings(JSONObject source, View view) {
        if (session.isRapidTap()) {
            return;
        }
        Intent intent = new Intent(this, LorneVexManageSettingActivity.class);
        // The whole row is passed as a JSON string under "lorneVexData", and the receiving page
        // has to parse it back.
        intent.putExtra("lorneVexData", source.toString());
        startActivity(intent);
    }

    private void onBackClick(View view) {
        closePage();
    }

    private void onQrCodeClick(View view) {
        showQrDialog();
    }

    /**
     * Public so code outside this class can close the page too. It simply finishes the activity.
     */
    public void closePage() {
        finish();
    }

    /**
     * One ProgressDialog is created on first use and reused. If it is already showing, the new
     * message is ignored and nested loads share that one dialog.
     */
    private void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    /**
     * Checks both null and isShowing, so it is safe to call before any load and to call more than
     * once.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 學校以外的身分（安親班人員）進入自己安親班的首頁
        if (!"sch".equals(AccountManager.getInstance().getCurrentUser().getRole())) {
            startActivity(new Intent(this, LorneVexMainActivity.class));
            finish();
            return;
        }
        binding = ActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without this guard, a redirected activity would still reach onResume and run the loads
        // with session and binding null.
        if (isFinishing()) return;
        // Both requests are sent on every resume, so the list and the banner refresh after
        // returning from the settings or review pages.
        loadSightList();
        loadPendingCount();
    }
}
