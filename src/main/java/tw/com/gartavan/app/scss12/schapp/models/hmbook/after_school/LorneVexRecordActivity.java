/*
 * Shows one staff member's after-school records for a chosen month, either entry/exit passes
 * ("access") or contact-book viewing history ("usage"). onCreate inflates the binding, and
 * initData reads the intent extras, registers the back handler and mounts the navigation-bar and
 * month-bar fragments. onResume and every month change call loadRecords, which builds a date range
 * from yearMonth and sends one of two API requests. A successful response goes to showRecords,
 * which installs a fresh adapter whose row binder, bindRecordItem, builds each row's child views
 * in code. The fields recordType, yearMonth and staffData are shared by every stage, and one
 * ProgressDialog is shown before each request and dismissed in its callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;
import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import api.client.ApiRequest;
import base.BaseActivity;
import app.common.ClmUtils;
import app.core.AppGlobals;
import app.core.AppLog;
import app.binding.ActivityLorneVexRecordBinding;
import app.date.DateTools;
import app.ui.DensityUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;
import user.UserInfo;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.ModelMonthbar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 校內課後:進出&使用紀錄
 * <p>
 * API_1:取得進出紀錄
 * API_2:取得使用紀錄
 */
public class LorneVexRecordActivity extends BaseActivity {

    /**
     * Simple class name after the last dot, for example "LorneVexRecordActivity".
     */
    private final String className = this.getClass().getName()
            .substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;
    private UserInfo userSession;
    /**
     * readIntentExtras replaces this with the "type" extra. Every switch below handles only
     * "access" and "usage", so any other value makes loadRecords send no request and showRecords
     * set no data.
     */
    private String recordType = "access"; // 進出紀錄:"access",使用紀錄:"usage"
    /**
     * loadRecords appends day digits, and for access also time digits, to this value, so it is
     * used as a year-month prefix of the date strings sent. onMonthChanged replaces it with the
     * month bar's selection.
     */
    private String yearMonth = DateTools.currentTimestamp(6); // 搜尋年月
    /**
     * Parsed from the "personData" extra, or an empty object when that extra is absent. Both
     * fetches need "staffMobile", and the title shows "staffName".
     */
    private JSONObject staffData; // 人員資料

    private ActivityLorneVexRecordBinding binding;
    private RecyclerAdapter adapter; // 紀錄清單
    /**
     * A single dialog is reused for every request rather than one per call.
     */
    private ProgressDialog progressDialog; // 載入進度

    /**
     * Creates the dialog lazily. If it is already showing, the message is not updated and it is
     * not shown again, so overlapping loads share one dialog and the first callback to finish
     * hides it.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so both the success and
     * error paths can call it unconditionally.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding stored here is what showRecords later reads the RecyclerView from.
        setContentView((binding = ActivityLorneVexRecordBinding.inflate(getLayoutInflater())).getRoot());
        // Must run before onResume, because loadRecords reads recordType, yearMonth and staffData,
        // which are set up from here.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first fetch comes from here, not from onCreate, and returning to the screen
        // refetches the current month.
        loadRecords();
    }

    /**
     * 初始化
     */
    private void initData() {
        appGlobals = AppGlobals.getInstance();
        userSession = AccountManager.getInstance().getCurrentUser();

        /**取得各模組名稱,並區分成 不同 header title **/
        readIntentExtras();
        setupPlaceholder();
        /* 返回鍵 */
        registerBackHandler();
        /* 自訂標題列 */
        setupNavigationBar();
        /* 自訂月份選擇 */
        setupMonthBar();
    }

    /**
     * 取得各模組名稱,並區分成 不同 header title
     */
    private void readIntentExtras() {
        // recordType is assigned before the JSON is parsed, so a malformed "personData" still
        // keeps the type. The exception is only printed.
        try {
            // 記錄類型:access=進出,usage=使用
            recordType = getIntent().getStringExtra("type");
            // 資料來源
            staffData = (getIntent().hasExtra("personData")) ? new JSONObject(getIntent().getStringExtra("personData")) : new JSONObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupPlaceholder() {
    }

    /**
     * 返回鍵
     */
    private void registerBackHandler() {
        // Bound to this activity's lifecycle. It routes back presses to closeScreen instead of the
        // default handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeScreen();
            }
        });
    }

    /**
     * 自訂月份選擇
     */
    private void setupMonthBar() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A fragment may already be in the container, for example after the activity is recreated.
        // In that case it is replaced rather than stacked with a second add.
        Fragment fragment = manager.findFragmentById(R.id.modeldatebarLayout);

        // The bar starts at the current yearMonth and reports each selected month to
        // onMonthChanged.
        ModelMonthbar modelMonthbar = new ModelMonthbar(this,
                yearMonth,
                selectedMonth -> this.onMonthChanged(selectedMonth),
                true,
                R.drawable.icon_calendar);

        if (fragment == null) {
            transaction.add(R.id.modeldatebarLayout, modelMonthbar);
            // commitAllowingStateLoss commits even after the state has been saved, at the cost of
            // the transaction possibly not being restored.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeldatebarLayout, modelMonthbar);
            transaction.commitAllowingStateLoss();
        }
    }

    /*  月份变更  */
    private void onMonthChanged(String selectedMonth) {
        // Stored before reloading so that loadRecords builds its range from the new month.
        this.yearMonth = selectedMonth;
        loadRecords();
    }

    /**
     * 依據選擇進出/使用紀錄, 取的資料
     */
    private void loadRecords() {
        switch (recordType) {
            case "access":
                // Sends 14-digit timestamps from yearMonth+"01000000" to yearMonth+"31235959",
                // meaning day 01 at 00:00:00 through day 31 at 23:59:59. The upper day is 31 for
                // every month.
                fetchAccessRecords(yearMonth.concat("01" + "000000"), yearMonth.concat("31" + "235959"));
                break;
            case "usage":
                // The usage API takes 8-digit dates without a time, yearMonth+"01" through
                // yearMonth+"31".
                fetchUsageRecords(yearMonth.concat("01"), yearMonth.concat("31"));
                break;
        }
    }

    /**
     * 自訂標題列
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                this::onBackClicked
        ));

        // Any type other than "access" is titled as a usage record.
        String title = "access".equals(recordType) ? "進出紀錄" : "使用紀錄";
        // Produces "<title>-<staffName>". optString yields "" when the name is missing, so the
        // title then ends with "-".
        navigationBar.setTitle(String.format("%s-%s", title, staffData.optString("staffName")));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 取得進出紀錄
     */
    private void fetchAccessRecords(String stime, String etime) {
        try {
            // Returns before showProgress, so a missing mobile number or a blank range leaves the
            // list unchanged and opens no dialog.
            if (StringUtil.isBlank(staffData.optString("staffMobile")) || StringUtil.isBlank(stime) || StringUtil.isBlank(etime)) {
                return;
            }
            showProgress(getString(R.string.loading));
            /* parameters */
            JSONObject payload = new JSONObject();
            // This API takes the mobile number under "phone", while the usage API uses "mobile".
            payload.put("phone", staffData.optString("staffMobile"));
            payload.put("stime", stime);
            payload.put("etime", etime);
            // The flag is always sent as true.
            payload.put("isClm2", true);

            /** 各棟進出紀錄: web-galrebex/res/pass/get_list **/
            new ApiRequest(appGlobals.getTargetUrlBase(), "web-galrebex/res/pass/get_list")
                    .setParams(payload)
                    .setAccessToken(appGlobals.getAccessToken())
                    .executeAllNormal("POST", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray jsonArray, JSONObject jsonObject) {
                            // Only jsonArray is used. dismissProgress sits in finally so the
                            // dialog closes even if showRecords throws.
                            AppLog.debug("API_SUCCESS", "getAccessRecord = " + jsonArray.toString());
                            try {
                                showRecords(jsonArray);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onError(String s) {
                            AppLog.debug("API_FAIL", "getAccessRecord = " + s);
                            // The dialog is dismissed before the error dialog opens, and the error
                            // dialog shows the server's message text. Unlike the usage error, it
                            // does not call setCancelable.
                            dismissProgress();
                            StyledDialogBuilder.with(LorneVexRecordActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(s)
                                    .show();
                        }
                    });

        } catch (Exception e) {
            // Covers JSONException from put and any failure while building or starting the
            // request.
            e.printStackTrace();
        }
    }

    /**
     * 取得使用紀錄
     */
    private void fetchUsageRecords(String sdate, String edate) {
        try {
            if (StringUtil.isBlank(staffData.optString("staffMobile")) || StringUtil.isBlank(sdate) || StringUtil.isBlank(edate)) {
                return;
            }
            showProgress(getString(R.string.loading));
            /* parameters */
            JSONObject payload = new JSONObject();
            payload.put("mobile", staffData.optString("staffMobile"));
            payload.put("sdate", sdate);
            payload.put("edate", edate);

            // The path template goes through ClmUtils.buildUrl before use. The payload is attached
            // with setPayload and sent by executeSyit as GET, unlike the access request's
            // setParams and POST.
            String apiUrl = ClmUtils.buildUrl("b/clm2/{router}/{auth}/hmbookBrowsingHistory/r/getPersonalHmbookBrowsingHistoryList");
            /** 教職員各棟瀏覽紀錄 **/
            new ApiRequest(appGlobals.getTargetUrlBase(), apiUrl)
                    .setPayload(payload)
                    .setAccessToken(appGlobals.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray jsonArray, JSONObject jsonObject) {
                            AppLog.debug("API_SUCCESS", "getUsageRecord = " + jsonArray.toString());
                            try {
                                showRecords(jsonArray);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                dismissProgress();
                            }
                        }

                        @Override
                        public void onError(String s) {
                            AppLog.debug("API_FAIL", "getUsageRecord = " + s);
                            dismissProgress();
                            // This error dialog is made non-cancelable.
                            StyledDialogBuilder.with(LorneVexRecordActivity.this)
                                    .setCancelable(Boolean.FALSE)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(s)
                                    .show();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示清單內容
     */
    private void showRecords(JSONArray dataArray) {
        try {
            RecyclerView recyclerView = binding.recordListRecyclerView;
            // Every successful load gets a new layout manager and adapter, so the previous month's
            // rows are replaced entirely instead of merged.
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

            // The adapter calls bindRecordItem for each element of the data it is given.
            adapter = new RecyclerAdapter(this, R.layout.item_hmbook_after_school_record_list, this::bindRecordItem);
            recyclerView.setAdapter(adapter);

            switch (recordType) {
                case "access":
                    // Access responses nest the day list under the first element's "list". When
                    // the array is empty, optJSONObject(0) returns null, and the exception from
                    // obj.has is caught below, leaving the new adapter with no data set.
                    JSONObject obj = dataArray.optJSONObject(0);
                    JSONArray list = obj.has("list") ? obj.optJSONArray("list") : new JSONArray();
                    adapter.setData(list);
                    break;
                case "usage":
                    // Usage responses are already the day list.
                    adapter.setData(dataArray);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清單內容
     */
    private void bindRecordItem(ItemHolder holder, JSONObject obj, int position) {
        try {
            // CONTAINER
            ConstraintLayout layout = (ConstraintLayout) holder.getView(R.id.layout);
            // dateText is cast to AlleTextView but only used through the TextView API.
            TextView dateText = (AlleTextView) holder.getView(R.id.dateText);
            LinearLayout contentLayout = (LinearLayout) holder.getView(R.id.contentLayout);

            // Styles each row as a white card with a 4 radius and 8 padding.
            ViewStyler.with(this)
                    .backgroundColor("#FFFFFF")
                    .cornerRadius(4.0F)
                    .paddingAll(8.0F)
                    .applyTo(layout);

            String date = obj.optString("date");
            // Holders are recycled, so the previous row's generated children must be cleared first
            // or they would accumulate under this row.
            contentLayout.removeAllViews();

            // type
            switch (recordType) {

                // 進出紀錄
                case "access":
                    // The display is normalised to yyyy-MM-dd by DateTools.
                    dateText.setText(DateTools.formatDate(date, "yyyy-MM-dd"));
                    // Each day carries its own "list" of passes. getJSONArray throws if "list" is
                    // not an array, and the outer catch then leaves this row partly bound.
                    JSONArray accessArray = obj.has("list") ? obj.getJSONArray("list") : new JSONArray();
                    if (accessArray.length() > 0) {
                        for (int i = 0; i < accessArray.length(); i++) {
                            JSONObject dataObj = accessArray.optJSONObject(i);
                            // 進出校
                            String pass_type = dataObj.optString("pass_type");
                            // 進出地點
                            String sch_name = dataObj.optString("sch_name");
                            // 進出時間
                            String pass_time = dataObj.optString("pass_time");

                            // container
                            LinearLayout container = new LinearLayout(this);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, // width
                                    LinearLayout.LayoutParams.WRAP_CONTENT  // height
                            );
                            // getDimension returns pixels, which are rounded to an int margin.
                            params.topMargin = Math.round(getResources().getDimension(R.dimen.margin));
                            container.setLayoutParams(params);
                            container.setGravity(Gravity.CENTER_VERTICAL);
                            container.setOrientation(LinearLayout.HORIZONTAL);

                            // passType
                            AlleTextView passTypeText = new AlleTextView(this);
                            LinearLayout.LayoutParams paramsTwo = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, // width
                                    LinearLayout.LayoutParams.WRAP_CONTENT  // height
                            );
                            paramsTwo.rightMargin = Math.round(getResources().getDimension(R.dimen.margin));
                            passTypeText.setLayoutParams(paramsTwo);
                            // Only "in" shows 入校. Every other value, including an empty one, shows
                            // 出校.
                            passTypeText.setText("in".equals(pass_type) ? "入校" : "出校");
                            // The pixel size is converted to dp by DensityUtil and then applied in
                            // SP units.
                            passTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DensityUtil.pxToDp(getResources().getDimension(R.dimen.text_size_content), this));
                            passTypeText.setTextColor(Color.parseColor("#19876F"));
                            passTypeText.setFallbackLineSpacing(false);

                            // Renders the pass type as a small green-on-mint badge with a 2
                            // radius.
                            ViewStyler.with(this)
                                    .backgroundColor("#E6F6F2")
                                    .cornerRadius(2F)
                                    .padding(2F, 2F, 4F, 4F).applyTo(passTypeText);

                            // sch_name + pass_time
                            AlleTextView itemText = new AlleTextView(this);
                            LinearLayout.LayoutParams paramsThree = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, // width
                                    LinearLayout.LayoutParams.WRAP_CONTENT  // height
                            );
                            itemText.setLayoutParams(paramsThree);
                            // Produces "<sch_name> <pass_time as yyyy-MM-dd HH:mm>" beside the
                            // badge.
                            itemText.setText(String.format("%s %s", sch_name, DateTools.formatDate(pass_time, "yyyy-MM-dd HH:mm")));
                            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DensityUtil.pxToDp(getResources().getDimension(R.dimen.text_size_button), this));
                            itemText.setTextColor(Color.parseColor("#000000"));
                            itemText.setFallbackLineSpacing(false);

                            // set View
                            container.addView(passTypeText);
                            container.addView(itemText);
                            contentLayout.addView(container);
                        }
                    } else {
                        // When a day has no passes, a grey placeholder row is shown instead of
                        // leaving the card empty.
                        AlleTextView emptyText = createTextItem("無出入紀錄");
                        contentLayout.addView(emptyText);
                    }
                    break;

                // 使用紀錄
                case "usage":
                    dateText.setText(DateTools.formatDate(date, "yyyy-MM-dd"));
                    JSONArray usageArray = obj.has("list") ? obj.getJSONArray("list") : new JSONArray();
                    if (usageArray.length() > 0) {
                        for (int i = 0; i < usageArray.length(); i++) {
                            JSONObject dataObj = usageArray.optJSONObject(i);
                            String schoolName = dataObj.optString("hmbookSchname");
                            // Each school entry holds its own nested "list" of classes, and the
                            // class numbers are read from "hmbookClsno".
                            JSONArray classArray = dataObj.has("list") ? dataObj.optJSONArray("list") : new JSONArray();
                            // 班級編號
                            ArrayList<String> classNos = new ArrayList<>();
                            for (int j = 0; j < classArray.length(); j++) {
                                classNos.add(classArray.optJSONObject(j).optString("hmbookClsno"));
                            }

                            AlleTextView itemText = new AlleTextView(this);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, // width
                                    LinearLayout.LayoutParams.WRAP_CONTENT  // height
                            );
                            params.topMargin = Math.round(getResources().getDimension(R.dimen.margin));
                            itemText.setLayoutParams(params);
                            // For school "A" with classes "101" and "102", this shows
                            // 檢視A聯絡簿(101、102). With no classes it shows 檢視A聯絡簿().
                            itemText.setText(String.format("檢視%s聯絡簿(%s)",
                                    schoolName,
                                    classNos.stream().collect(Collectors.joining("、"))));
                            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DensityUtil.pxToDp(getResources().getDimension(R.dimen.text_size_button), this));
                            itemText.setTextColor(Color.parseColor("#000000"));
                            itemText.setFallbackLineSpacing(false);
                            contentLayout.addView(itemText);
                        }
                    } else {
                        AlleTextView emptyText = createTextItem("無使用紀錄");
                        contentLayout.addView(emptyText);
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the grey empty-state line, using the same top margin and text size as the usage rows
     * so the placeholders line up with real entries.
     */
    private AlleTextView createTextItem(String text) {
        AlleTextView item = new AlleTextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // width
                LinearLayout.LayoutParams.WRAP_CONTENT  // height
        );
        params.topMargin = Math.round(getResources().getDimension(R.dimen.margin));
        item.setLayoutParams(params);
        item.setText(text);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, DensityUtil.pxToDp(getResources().getDimension(R.dimen.text_size_button), this));
        item.setTextColor(Color.parseColor("#939393"));
        item.setFallbackLineSpacing(false);
        return item;
    }


    /**
     * 關閉頁面
     */
    public void closeScreen() {
        // Both the system back callback and the navigation-bar button end up here.
        finish();
    }

    /**
     * Matches the View-taking callback expected by the navigation-bar button. The view argument is
     * ignored.
     */
    private void onBackClicked(View view) {
        closeScreen();
    }

}
