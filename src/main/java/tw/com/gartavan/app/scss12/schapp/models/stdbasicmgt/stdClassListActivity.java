/*
 * Shows one class's students in a searchable list, together with counts for parents' app
 * registration, refund account review, birthdays and pending parent requests, and links to related
 * screens. onCreate runs initialize, which binds views, reads the class from the Intent and may
 * start a refund-account query. onResume reloads the class list unless a keyword search is being
 * shown. Each ApiRequest3 result comes back to onSuccess2 under its tag. List results are stored
 * in stdArray and turned by renderStdList into stdList, which StdListAdapter reads directly. The
 * isQuery flag, set in showModelTop, separates keyword-search mode from class-list mode and
 * decides what onResume and the back action do.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.input.MaxLengthWatcher;

import app.api.ApiRequest3;
import app.core.AbsentActionListener;
import core.ApiResponseListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import app.ui.ViewStyler;

import api.client.ApiRequest;

import app.backup.StdMgmtFeature;

import base.BaseActivity;

import headshot.AvatarLoader;

import app.feature.FeatureFlags;

import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.core2.StdFavoriteStore;
import app.core2.StudentRepository;

import user.StudentInfo;
import user.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair.StdfamVerifyListActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair.StdfamVerifyRecordActivity;
import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Activity that also receives ApiRequest3 results through onSuccess2 and onFailure, each keyed by
 * the tag string passed to request.
 */
public class stdClassListActivity extends BaseActivity implements ApiCallback, ApiResponseListener, AbsentActionListener {
    private UserInfo userInfo;
    private AppGlobals session;
    private StdListAdapter listAdapter;
    private RecyclerView stdRecyclerView;
    private AlleTextView noDataText;
    private ConstraintLayout installStatLayout;
    private ConstraintLayout birthStatLayout;
    private ConstraintLayout refundLayout;
    AlleTextView refundText;
    private ConstraintLayout executiveLayout;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout onlineRepairLayout;
    private LinearLayout verifyLayout;
    private LinearLayout searchLayout;
    private LinearLayout stdfamVerifyLayout;
    private AlleTextView stdCountText, verifyText;
    private EditText searchEdit;
    private ImageView searchImgButton, toggleButton;
    /**
     * Log tag made from the runtime class name with its package removed, e.g. "a.b.Foo" becomes
     * "Foo".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView appRegisteredText, unregisteredText, birthStatText, stdfamVerifyText;
    /**
     * Read from the Intent with a default of false; onResume queries pending binding requests only
     * when this is true.
     */
    private boolean isClsTeacher;

    private String classId;
    private String className;
    private String modelName;

    /**
     * Rows the adapter shows, replaced on every renderStdList call; each entry is a JSONObject
     * with added "verify" and "index" keys.
     */
    private ArrayList stdList = new ArrayList();
    /**
     * Last raw array from a class-list or keyword query, kept so handleRefundResult can render it
     * again once verify codes arrive.
     */
    private JSONArray stdArray = new JSONArray();
    private int appCount = 0, unregisteredCount = 0;
    /**
     * True while keyword-search results are shown. It is set and cleared only in showModelTop and
     * decides whether back reloads the class or finishes.
     */
    private boolean isQuery = false;
    /**
     * ID numbers of the rendered rows, in list order, rebuilt with stdList.
     */
    ArrayList idNoList;
    /**
     * Favorite entries of the current user as last read by updateStdCount; null is shown as a
     * count of 0.
     */
    List cachedStdList;
    /**
     * Maps stdno to the verify code from the refund_account result; replaced only when that result
     * is non-empty, so an empty result keeps the previous codes.
     */
    private HashMap verifyMap = new HashMap();
    private boolean hasPositionPermission = false; // 有 stdbasicmgt_position 權限才顯示幹部設定按鈕

    /**
     * Queries refund accounts only when the user has the refund permission and the "payeasy"
     * preference is not "0"; otherwise the refund row stays hidden.
     */
    private void checkRefundAccount() {
        if (AppGlobals.getInstance().getPermissionMap().containsKey("stdbasicmgt_refund")) {
            if (!PrefsHelper.getInstance(this).getString("payeasy").equals("0")) {
                queryRefundAccount();
            }
        }
    }

    /**
     * The title "modelName className" always has a space after modelName, so it never equals
     * modelName, and this first showModelTop call takes the class-list branch.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        modelName = intent.getStringExtra("modelName");
        classId = intent.getStringExtra("classid");
        className = intent.getStringExtra("classname");
        isClsTeacher = intent.getBooleanExtra("isClsTeacher", false);
        showModelTop(String.format("%s %s", modelName, className), 4);
    }

    private void openBirthStat() {
        Intent intent = new Intent(this, StdBirActivity.class);
        intent.putExtra("modelName", "壽星統計");
        intent.putExtra("classid", classId);
        startActivity(intent);
    }

    private void openFavoriteList() {
        Intent intent = new Intent(this, stdFavoriteActivity.class);
        intent.putExtra("modelName", "關注學生列表");
        startActivity(intent);
    }

    private void openStdInfo(String idno, String classname, String no, String name) {
        Intent intent = new Intent(this, StdInfoActivity.class);
        intent.putExtra("idno", idno);
        intent.putExtra("classname", classname);
        intent.putExtra("no", no);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    private void openInstallStat() {
        Intent intent = new Intent(this, StdInstall2Activity.class);
        // Title is the management title from StdMgmtFeature with a fixed suffix added.
        intent.putExtra("modelName", StdMgmtFeature.getStdMgmtTitle(this).concat("-APP安裝統計"));
        intent.putExtra("classid", classId);
        intent.putExtra("classname", className);
        startActivity(intent);
    }

    private void openVerifyRecord() {
        Intent intent = new Intent(this, StdfamVerifyRecordActivity.class);
        intent.putExtra("classId", classId);
        startActivity(intent);
    }

    /**
     * Order matters: listAdapter must exist before bindViews attaches it, views must be bound
     * before readIntentExtras toggles them, and classId must be read before checkRefundAccount
     * uses it. loadPositionPermission runs after the first showModelTop, so the executive row
     * stays hidden until the class list arrives and showModelTop runs again.
     */
    private void initialize() {
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        listAdapter = new StdListAdapter(this);
        bindViews();
        styleLayouts();
        bindListeners();
        readIntentExtras();
        checkRefundAccount();
        loadPositionPermission();
    }

    private void loadPositionPermission() {
        hasPositionPermission = AppGlobals.getInstance().getPermissionMap().containsKey("stdbasicmgt_position");
    }

    private void styleLayouts() {
        ViewStyler.with(this)
                .backgroundColor("#eeeeee")
                .cornerRadius(4.0F)
                .applyTo(searchEdit);

        ViewStyler.with(this)
                .backgroundColor("#f5f5f5")
                .cornerRadius(4.0F)
                .applyTo(new View[]{installStatLayout,
                        birthStatLayout,
                        refundLayout,
                        executiveLayout,
                        bottomLayout,
                        onlineRepairLayout});
    }

    /**
     * Counts students with birthdays in this month and the next from local data, then makes the
     * birthday row open the birthday screen. Counts stay 0 when a month has no entry or when the
     * stats object lacks its keys.
     */
    private void showBirthStatText() {
        int month, birthStdCount = 0, nextBirthStdCount = 0, nextmonth;
        String now;
        StudentRepository stdbasicOpenHelper = StudentRepository.getInstance(this);
        List stdList = null;
        HashMap countMap = new HashMap();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM");
        now = sdf.format(new Date());
        // classId must have at least three characters; it is passed as its first character and the
        // next two, e.g. "305" gives "3" and "05".
        JSONObject birJsonObject = stdbasicOpenHelper.getBirthdayStats(now, classId.substring(0, 1), classId.substring(1, 3));
        try {
            countMap = (HashMap) birJsonObject.get("countMap");
            stdList = (List) birJsonObject.get("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // "MM" yields a zero-padded month such as "03", which parses to 3 and is used as the
        // countMap key.
        month = Integer.parseInt(now);

        if (countMap.containsKey(month)) {
            birthStdCount = (int) countMap.get(month);
        }
        // Wraps December to January: month 12 gives 13, and then 1.
        nextmonth = month + 1;
        if (nextmonth > 12) {
            nextmonth = nextmonth - 12;
        }
        if (countMap.containsKey(nextmonth)) {
            nextBirthStdCount = (int) countMap.get(nextmonth);
        }

        birthStatText.setText(String.format("本月壽星 %d人 下月壽星%d人", birthStdCount, nextBirthStdCount));

        birthStatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBirthStat();
            }
        });
    }

    /**
     * Rebuilds stdList and all counters from a server array and merges each row's verify code from
     * verifyMap. Rows are the array's own JSONObjects, modified in place, so stdArray also gains
     * the "verify" and "index" keys.
     */
    private void renderStdList(JSONArray jsonArray) throws JSONException {
        appCount = 0;
        unregisteredCount = 0;
        stdList = new ArrayList();
        idNoList = new ArrayList();
        int confirm = 0, further = 0, refuse = 0, none = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String stdNo = jsonObject.optString("stdno");
            String idNo = jsonObject.optString("idno");
            idNoList.add(idNo);
            String verify = "";
            int itemIndex;

            if (verifyMap.containsKey(stdNo)) {
                verify = (String) verifyMap.get(stdNo);
            }
            jsonObject.put("verify", verify);
            stdList.add(jsonObject);

            // Maps the verify code to a sort index and a counter: "1" to index 4 and "2" to index
            // 3 (both passed), "3" to 1 (returned), "0" to 5 (pending), and anything else,
            // including a missing code, to 2 (not filled).
            switch (verify) {
                case "1":
                    confirm++;
                    itemIndex = 4;
                    break;
                case "2":
                    confirm++;
                    itemIndex = 3;
                    break;
                case "3":
                    refuse++;
                    itemIndex = 1;
                    break;
                case "0":
                    further++;
                    itemIndex = 5;
                    break;
                default:
                    none++;
                    itemIndex = 2;
                    break;
            }
            jsonObject.put("index", itemIndex);

            // Only an "app" value of exactly "1" counts as registered; a missing or other value
            // counts as unregistered.
            if (jsonObject.optString("app").equals("1")) {
                appCount += 1;
            } else {
                unregisteredCount += 1;
            }
        }
        appRegisteredText.setText(String.format("家長已註冊APP%d人", appCount));
        unregisteredText.setText(String.format("未註冊%d人", unregisteredCount));
        // The returned segment is shown only when refuse is at least 1. For example, counts
        // 3/1/2/0 produce the three-part text without the returned count.
        String count = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人/退回%d人", confirm, further, none, refuse);
        if (refuse < 1) {
            count = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人", confirm, further, none);
        }
        refundText.setText(count);
        if (stdList.size() == 0) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
        // A full refresh is used because stdList was replaced as a whole.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the current user's favorites from StdFavoriteStore, under the key FavoriteHelper
     * derives from the account id, and shows how many there are. It runs on resume and after each
     * favorite toggle.
     */
    private void updateStdCount() {
        String mykey = FavoriteHelper.resolveName(userInfo.getAccountId());
        cachedStdList = StdFavoriteStore.getInstance(this).findByUser(mykey);
        if (cachedStdList != null) {
            stdCountText.setText(String.valueOf(cachedStdList.size()));
        } else {
            stdCountText.setText("0");
        }
    }

    private void bindViews() {
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        stdRecyclerView = (RecyclerView) findViewById(R.id.std_basicRecyclerView1);
        // The adapter is attached before any data exists; it shows nothing until renderStdList
        // fills stdList and notifies.
        stdRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        stdRecyclerView.setAdapter(listAdapter);
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        stdCountText = (AlleTextView) findViewById(R.id.std_basicText1);
        searchEdit = (EditText) findViewById(R.id.std_basicEdit1);
        searchImgButton = (ImageView) findViewById(R.id.std_basicImgBtn1);
        verifyLayout = (LinearLayout) findViewById(R.id.linear_verify);
        verifyText = (AlleTextView) findViewById(R.id.tv_verify);
        appRegisteredText = (AlleTextView) findViewById(R.id.std_basicAppText1);
        unregisteredText = (AlleTextView) findViewById(R.id.std_basicAppText2);
        birthStatText = (AlleTextView) findViewById(R.id.std_basicBirText1);
        installStatLayout = (ConstraintLayout) findViewById(R.id.std_basicLayout2);
        birthStatLayout = (ConstraintLayout) findViewById(R.id.std_basicLayout3);
        refundText = (AlleTextView) findViewById(R.id.refundText);
        refundLayout = (ConstraintLayout) findViewById(R.id.refundLayout);
        executiveLayout = (ConstraintLayout) findViewById(R.id.std_basicLayout4);
        bottomLayout = (ConstraintLayout) findViewById(R.id.std_basicLayout5);
        searchLayout = (LinearLayout) findViewById(R.id.std_basicLayout1);
        toggleButton = (ImageView) findViewById(R.id.btn_search);
        stdfamVerifyLayout = (LinearLayout) findViewById(R.id.linear_stdfam_verify);
        stdfamVerifyText = (AlleTextView) findViewById(R.id.tv_stdfam_verify);
        onlineRepairLayout = (ConstraintLayout) findViewById(R.id.onlineRepairRecordLayout);

        // 線上修正紀錄入口依功能開關顯示
        int maintenanceRecord = FeatureFlags.isEnabled(13)
                ? View.VISIBLE
                : View.GONE;
        onlineRepairLayout.setVisibility(maintenanceRecord);

        // 功能開關決定搜尋提示是否包含里、地址
        String searchHint = FeatureFlags.isEnabled(15)
                ? "姓名、電話、身分證、里、地址"
                : "姓名、電話、身分證";
        searchEdit.setHint(searchHint);
    }

    /**
     * The search button and the keyboard action follow the same rule. A non-empty keyword starts a
     * keyword query. An empty field reloads the class list only in query mode, and in class-list
     * mode it does nothing.
     */
    private void bindListeners() {
        searchImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchEdit.getText().toString().length() > 0) {
                    queryStdByKeyword(searchEdit.getText().toString());
                } else if (searchEdit.getText().toString().length() == 0 && isQuery) {
                    queryClassStdList(classId);
                }
            }
        });

        searchEdit.addTextChangedListener(new MaxLengthWatcher(searchEdit, 20));

        // 使用 Lambda：鍵盤送出搜尋動作時，依關鍵字查詢學生
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Other actions are left to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                // Same branching as the search button, using the text of the view that fired the
                // action.
                String keyword = v.getText().toString();
                if (keyword.length() > 0) {
                    queryStdByKeyword(keyword);
                } else if (keyword.length() == 0 && isQuery) {
                    queryClassStdList(classId);
                }
                return true;
            } else {
                return false;
            }
        });

        stdCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFavoriteList();
            }
        });

        installStatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInstallStat();
            }
        });

        verifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(stdClassListActivity.this, PSRegListActivity.class);
                startActivity(intent);
            }
        });

        executiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(stdClassListActivity.this, StdExecutiveSettingActivity.class);
                intent.putExtra("classname", className);
                intent.putExtra("classid", classId);
                // Passes the current rows as ArrayList text, i.e. the JSON objects inside brackets
                // separated by ", ", including the added verify and index keys.
                intent.putExtra("clsData", stdList.toString());
                startActivity(intent);
            }
        });

        // 使用 Lambda：開啟線上修正紀錄
        onlineRepairLayout.setOnClickListener(v -> onOnlineRepairClick(v));

        // Shows or hides the search bar; its visibility does not affect isQuery.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchLayout.getVisibility() == View.GONE) {
                    searchLayout.setVisibility(View.VISIBLE);
                } else {
                    searchLayout.setVisibility(View.GONE);
                }
            }
        });

        // 使用 Lambda：開啟家長重填申請審核列表
        stdfamVerifyLayout.setOnClickListener(v -> onStdfamVerifyClick(v));
    }

    // 點擊線上修正紀錄
    private void onOnlineRepairClick(View view) {
        openVerifyRecord();
    }

    // 點擊家長重填申請審核
    private void onStdfamVerifyClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, StdfamVerifyListActivity.class);
        startActivity(intent);
    }

    /**
     * Runs on each refund_account result. It always shows the refund row, even for an empty
     * result. A non-empty result rebuilds verifyMap and renders stdArray again so the refund
     * counts update. If this arrives before the class list, stdArray is still empty and an empty
     * list is drawn until getClassStdList renders again with the new verifyMap.
     */
    private void handleRefundResult(JSONArray jsonArray) throws JSONException {
        View refundLayout = this.refundLayout;
        refundLayout.setVisibility(View.VISIBLE);
        if (jsonArray.length() > 0) {
            verifyMap = new HashMap();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String stdNo = jsonObject.optString("stdno");
                String verify = jsonObject.optString("verify");
                verifyMap.put(stdNo, verify);
            }
            renderStdList(stdArray);
        }
        // Attaching this listener is also what lets showModelTop show the refund row again in
        // class-list mode.
        this.refundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current rows to the refund screen through AppGlobals. A RESULT_OK
                // return triggers a fresh refund query in onActivityResult.
                AppGlobals.getInstance().setFavoriteList(new JSONArray(stdList));
                Intent intent = new Intent(stdClassListActivity.this, StdRefundListActivity.class);
                intent.putExtra("classname", className);
                intent.putExtra("classid", classId);
                startActivityForResult(intent, 1111);
            }
        });
    }

    /**
     * Switches between keyword-search mode, where the title equals modelName and the statistic
     * rows are hidden, and class-list mode, then puts a new Modeltop header in modeltopLayout.
     * Only the keyword-query result passes modelName alone.
     */
    private void showModelTop(String title, int iconType) {
        if (title.equals(modelName)) {
            isQuery = true;
            installStatLayout.setVisibility(View.GONE);
            birthStatLayout.setVisibility(View.GONE);
            executiveLayout.setVisibility(View.GONE);
            // refundLayout is hidden here. Class-list mode shows it again once
            // handleRefundResult has set it up.
            refundLayout.setVisibility(View.GONE);
        } else {
            isQuery = false;
            installStatLayout.setVisibility(View.VISIBLE);
            birthStatLayout.setVisibility(View.VISIBLE);
            // The refund row comes back only if handleRefundResult has already run and attached
            // its click listener.
            if (refundLayout.hasOnClickListeners()) {
                refundLayout.setVisibility(View.VISIBLE);
            }
            // 有幹部設定權限時才顯示此按鈕
            if (hasPositionPermission) {
                executiveLayout.setVisibility(View.VISIBLE);
            } else {
                executiveLayout.setVisibility(View.GONE);
            }
        }
        try {
            FragmentManager fm = getSupportFragmentManager();
            // 開始Fragment事務
            FragmentTransaction ft = fm.beginTransaction();
            // Adds the header the first time and replaces it later. commitAllowingStateLoss avoids
            // the exception a plain commit throws after the state has been saved.
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, Modeltop.newInstance(title, iconType));
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, Modeltop.newInstance(title, iconType));
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from onStart, so the pending count is fetched each time the screen becomes visible. An
     * empty result hides the row. A failure leaves the row as it was.
     */
    private void fetchStdfamVerify() {
        ApiRequest stdfamVerify = new ApiRequest(session.getTargetUrlBase(), "web-stdbasicmgt/res/stdfam_verify/get_list");
        stdfamVerify.setAccessToken(session.getAccessToken()).executeAllNormal("GET", new ApiRequest.ResultCallback() {

            @Override
            public void onSuccess(JSONArray jsonArray, JSONObject jsonObject) {
                AppLog.debug(simpleName, String.format("%s: extra = %s, results = %s", "getStdfamVerify", jsonObject, jsonArray));
                int visibility, size = jsonArray.length();
                if (size == 0) {
                    stdfamVerifyLayout.setVisibility(View.GONE);
                    return;
                }
                // The message is the prefix plus the count plus a suffix. The prefix contains no
                // digits, so indexOf finds the count right after it, e.g. size 12 colors exactly
                // the two characters "12" red.
                String formatString = "登入資料更新家長重填申請資料，待審核共 ";
                String secondNumber = String.valueOf(size);
                String lastNumber = " 筆";
                String finalString = formatString + secondNumber + lastNumber;
                int first = finalString.indexOf(secondNumber);
                int last = first + secondNumber.length();

                SpannableStringBuilder builder = new SpannableStringBuilder(finalString);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FD0000")), first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Always VISIBLE here, because the empty case has already returned.
                visibility = (size > 0) ? View.VISIBLE : View.GONE;
                stdfamVerifyLayout.setVisibility(visibility);
                stdfamVerifyText.setText(builder);
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    public void onTopBackClick() {
        // The header's back button and the hardware back key (onKeyDown) both go through
        // onBackAction.
        onBackAction();
    }

    @Override
    public void onTopRightClick() {

    }

    /**
     * In class-list mode back closes the screen. In query mode it reloads the class list and
     * clears the field, and isQuery is cleared only when that list arrives, so pressing back again
     * before then sends another reload.
     */
    @Override
    public void onBackAction() {
        AppLog.debug(simpleName, "isquery = " + isQuery);
        if (!isQuery) {
            AppLog.debug(simpleName, "flag = " + isQuery);
            finish();
        } else {
            queryClassStdList(classId);
            searchEdit.setText("");
        }
    }

    @Override
    public void onTopItemClick(int keycode) {
    }

    /**
     * The "refund_account" tag sends the result to handleRefundResult, and onFailure shows no
     * dialog for this tag.
     */
    public void queryRefundAccount() {
        JSONObject extraJsonObject = new JSONObject();
        try {
            extraJsonObject.put("clsno", classId);
            new ApiRequest3(this)
                    .request("refund_account",
                            session.getTargetUrlBase(),
                            "web-stdcharge/service/oauth_data/refund_account/select",
                            extraJsonObject,
                            session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results return under "getClassStdList", and their handling switches the screen to class-list
     * mode.
     */
    protected void queryClassStdList(String clsId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clsno", clsId);
            jsonObject.put("app", "true");
            new ApiRequest3(this)
                    .request("getClassStdList",
                            session.getTargetUrlBase(),
                            "web-stdbasicmgt/service/oauth_data/stdbasic/select",
                            jsonObject,
                            session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same endpoint as the class list, with method "keySearch" and the keyword, still limited to
     * classId. Results under "queryStd" switch the screen to query mode.
     */
    protected void queryStdByKeyword(String keyword) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "keySearch");
            jsonObject.put("keyword", keyword);
            jsonObject.put("clsno", classId);
            jsonObject.put("app", "true");
            new ApiRequest3(this)
                    .request("queryStd",
                            session.getTargetUrlBase(),
                            "web-stdbasicmgt/service/oauth_data/stdbasic/select",
                            jsonObject,
                            session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests pending binding applications for this school and class; onSuccess2 shows the banner
     * only when any are returned.
     */
    protected void queryVerifyList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "getVerifyList");
            jsonObject.put("schno", userInfo.getSchoolNo());
            jsonObject.put("classid", classId);
            new ApiRequest3(this)
                    .request("getVerifyList",
                            session.getTargetUrlBase(),
                            "web-stdbasicmgt/service/oauth_data/app_psreg/select",
                            jsonObject,
                            session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extraJsonObject, JSONArray jsonArray) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jsonArray + " extra = " + extraJsonObject);
        switch (apiName) {
            case "getClassStdList":
                stdArray = jsonArray;
                renderStdList(jsonArray);
                showModelTop(String.format("%s %s", modelName, className), 4);
                break;
            case "getVerifyList":
                if (jsonArray.length() > 0) {
                    verifyLayout.setVisibility(View.VISIBLE);
                    // The count is an int formatted with %s, which still prints in decimal, e.g.
                    // "3".
                    verifyText.setText(String.format("您有%s筆親師生平台帳號綁定申請待審核", jsonArray.length()));
                } else {
                    verifyLayout.setVisibility(View.GONE);
                }
                break;
            case "queryStd":
                stdArray = jsonArray;
                renderStdList(jsonArray);
                showModelTop(modelName, 4);
                break;
            case "refund_account":
                handleRefundResult(jsonArray);
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject extraJsonObject) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extraJsonObject);
        try {
            String errorMessage;
            String replace;

            if (extraJsonObject.has("message")) {
                errorMessage = extraJsonObject.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }

            replace = errorMessage.substring(errorMessage.indexOf(":") + 1);
            switch (apiName) {
                case "refund_account":
                    break;
                default:
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(replace)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        showBirthStatText();
        updateStdCount();
        if (!isQuery) {
            queryClassStdList(classId);
        }

        // 僅導師查詢家長帳號綁定申請
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            if (isClsTeacher) {
                queryVerifyList();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        fetchStdfamVerify();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            queryRefundAccount();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.activity_std_class_list);
        initialize();
    }

    /**
     * Reads the outer stdList directly rather than keeping its own copy, so getItemCount follows
     * whatever renderStdList last stored.
     */
    public class StdListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public StdListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_std_basic_list_search_item, parent, false);
            return new StdViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            StdViewHolder itemHolder = (StdViewHolder) holder;
            try {

                JSONObject jsonObject = (JSONObject) stdList.get(position);
                String birthdayObject = jsonObject.optString("birthday");// 生日
                String classno = jsonObject.optString("no");// 座號
                String ename = jsonObject.optString("ename");// 英文名
                String sex = jsonObject.optString("sex");// 性別
                String name = jsonObject.optString("name");// 姓名
                String id = jsonObject.optString("id");
                String stdno = jsonObject.optString("stdno");// 學生編號
                String app = jsonObject.optString("app");
                String year = jsonObject.optString("year");// 年份
                String classNumber = jsonObject.optString("classno");// 班級號碼
                String acc = jsonObject.optString("acc");
                String clsname = jsonObject.optString("classname");
                StudentRepository stdbasicOpenHelper = StudentRepository.getInstance(stdClassListActivity.this);

                StudentInfo stu = stdbasicOpenHelper.findByStdNo(stdno);


                if (stu == null) {
                    stu = new StudentInfo();
                }

                // 查詢模式時改用本機學生資料的身分證號
                String idno = jsonObject.optString("idno");

                if (isQuery) {
                    idno = stu.getIdno();
                }

                // Resolves the student number used for favorites through the local record for
                // idno; it stays "" when no record or number is found.
                StudentInfo stu_info = stdbasicOpenHelper.findByIdno(idno);
                String stdNo = "";

                if (stu_info != null && stu_info.getStudentNo() != null) {
                    stdNo = stu_info.getStudentNo();
                }

                UserInfo userInfo = stdClassListActivity.this.userInfo;
                String mykey = FavoriteHelper.resolveName(userInfo.getAccountId());
                // 邊框設置
                ViewStyler.with(stdClassListActivity.this)
                        .backgroundColor("#ffffff")
                        .cornerRadius(3.0F)
                        .stroke(1.0F, "#f7931e")
                        .cornerRadii(0.0F, 0.0F, 3.0F, 3.0F)
                        .applyTo(itemHolder.accText);

                String nameText = String.format(" %s %s號 %s ", clsname, classno, name);
                itemHolder.nameText.setText(nameText);

                // Codes "1" and "0" are shown as text labels and any other value is shown as it
                // arrives. The blue color applies to "1" or the male label, and the pink color to
                // everything else, including "0" and "".
                if ("1".equals(sex)) {
                    itemHolder.sexText.setText("男");
                } else if ("0".equals(sex)) {
                    itemHolder.sexText.setText("女");
                } else {
                    itemHolder.sexText.setText(sex);
                }

                if (sex.equals("男") || sex.equals("1")) {
                    itemHolder.sexText.setTextColor(Color.parseColor("#4c7fe0"));
                } else {
                    itemHolder.sexText.setTextColor(Color.parseColor("#ff769b"));
                }

                // 載入頭像
                String schNo = userInfo.getSchoolNo();
                AvatarLoader.loadStdPhoto(
                        itemHolder.photoImage,
                        schNo,
                        stu.getPhoto()
                );
                // Reset to the unfavorite icon first, because recycled holders may still show a
                // previous row's icon.
                itemHolder.favoriteImage.setImageResource(R.drawable.icon_unfavorite);
                if (app.equals("1")) {
                    itemHolder.appImage.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.appImage.setVisibility(View.GONE);
                }

                // Checks membership with the resolved stdNo, so a student with no local record is
                // looked up under "".
                if (StdFavoriteStore.getInstance(stdClassListActivity.this).findByUserAndStd(mykey, stdNo) != null) {
                    itemHolder.favoriteImage.setImageResource(R.drawable.icon_favorite);
                }

                if (acc.equals("1")) {
                    itemHolder.accText.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.accText.setVisibility(View.GONE);
                }

                // Effectively final copies for use by the click listener and the lambda below.
                String finalStdNo = stdNo;
                String finalIdno = idno;

                itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // In query mode this passes the local record's idno, not the server's.
                            openStdInfo(finalIdno, clsname, classno, name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // 使用 Lambda：點擊切換學生是否在「關注學生列表」中
                itemHolder.favoriteImage.setOnClickListener((view) -> showFavoriteDialog(clsname, classno, name, mykey, finalStdNo, itemHolder, view));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the same label as the row title and calls FavoriteHelper.toggleFavorite; its
         * callback reports whether the student ended up added, which updates the icon.
         */
        private void showFavoriteDialog(String clsname, String classno, String name, String mykey, String finalStdNo, StdViewHolder itemHolder, View view) {
            String str = String.format(" %s %s號 %s ", clsname, classno, name);
            FavoriteHelper.toggleFavorite(
                    stdClassListActivity.this,
                    userInfo.getSchoolNo(),
                    mykey,
                    finalStdNo,
                    str,
                    added -> updateFavoriteIcon(itemHolder, added)
            );
        }

        /**
         * Also refreshes the favorite count in the header, so both stay in step after a toggle.
         */
        private void updateFavoriteIcon(StdViewHolder itemHolder, boolean added) {
            itemHolder.favoriteImage.setImageResource(added ? R.drawable.icon_favorite : R.drawable.icon_unfavorite);
            updateStdCount();
        }

        @Override
        public int getItemCount() {
            return stdList.size();
        }

        /**
         * Caches the row's child views once per inflated item so binding does not look them up
         * again.
         */
        class StdViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            AlleTextView nameText;
            AlleTextView sexText;
            RoundedImageView photoImage;
            ImageView favoriteImage;
            ImageView appImage;
            AlleTextView accText;

            StdViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.search_itemLayout1);
                nameText = itemView.findViewById(R.id.search_itemText1);
                sexText = itemView.findViewById(R.id.search_itemText2);
                photoImage = itemView.findViewById(R.id.search_itemImg1);
                favoriteImage = itemView.findViewById(R.id.search_itemImg2);
                appImage = itemView.findViewById(R.id.search_itemImg3);
                accText = itemView.findViewById(R.id.tv_acc);
            }
        }
    }
}
