/*
 * Staff leave screen. On create it shows the current user's position, name and photo, links an
 * apply area and six tiles to other leave screens, and sends one teacher-status request. Each
 * resume sends three requests whose results fill red count badges on three of the tiles. Every
 * request goes through ApiRequest3 with this activity as the callback, and onSuccess2 picks the
 * handler by request name. The teacher-status reply triggers a follow-up reqstatue request. That
 * result and the dashboard statistics are kept in fields and passed as extras to the statistics
 * screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import base.BaseActivity;

import app.ui.ViewStyler;

import helper.ApiResultHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.date.DateTools;

import app.core2.AccountManager;
import app.core2.PrefsHelper;

import user.UserInfo;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Acts as the ApiCallback for every request it sends. The first string passed to
 * ApiRequest3.request comes back as ApiName, and onSuccess2 and onFailure use it to tell the
 * replies apart.
 */
public class LeaveAgentActivity extends BaseActivity implements ApiCallback {



    // =========================
    // Static final / add-on
    // =========================
    private final String logTag = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);

    // =========================
    // Instances / controls
    // =========================
    private AppGlobals serverConfig;
    /**
     * Set once in initData. Its teacher id is parsed as an int for both the approve-count request
     * and the teacher-status request.
     */
    private UserInfo userInfo;
    /**
     * One dialog is shared by three loaders, and every success or failure callback dismisses it.
     * It therefore closes when the first of the parallel replies comes back, not the last.
     */
    private ProgressDialog loadingDialog;
    private String webLeaveAgentUrl;

    // =========================
    // Request/Response data
    // =========================
    private JSONObject dashboardStats;
    /**
     * Stays null until a getReqStatue reply arrives. It holds only the lib and lib2_annual_stats
     * values, which the statistics tile forwards.
     */
    private JSONObject reqStatueJson;

    // =========================
    // View Components / Local instances
    // =========================
    private RoundedImageView accountImage;
    private AlleTextView positionText, nameText, sexText;
    /**
     * The tiles map to missionLayout_1 through missionLayout_6. Only tiles 4 to 6 have badges
     * (countText_4 to countText_6).
     */
    private RelativeLayout signLogLayout, myListLayout, statisticsLayout, approveLayout, compApproveLayout, todayLayout;
    private AlleTextView approveCountText, overtimeCountText, dashboardCountText;
    private LinearLayout applicationLayout;

    // =========================
    // Lifecycle
    // =========================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobals.getInstance().pushActivity(this);
        // The layout must be set before initData, because bindViews looks up views in it with
        // findViewById.
        setContentView(R.layout.activity_leave_agent);

        // Initial Data
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        //Load dynamic data when activity resumes
        loadApproveCount();
        loadOvertimeList();
        loadDashboard();

        //from a message: open the approval list directly
        Intent getIntent = getIntent();

        // The fromMsg extra opens the approval screen by running the approval tile's click
        // listener, which was set during onCreate. The extra is removed from the activity's own
        // intent so that returning to this screen does not open the approval screen again.
        if(getIntent.getBooleanExtra("fromMsg", false)){
            approveLayout.callOnClick();
            getIntent.removeExtra("fromMsg");
        }
    }


    // =========================
    // UI setup
    // =========================
    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);

        signLogLayout = findViewById(R.id.missionLayout_1);
        myListLayout = findViewById(R.id.missionLayout_2);
        statisticsLayout = findViewById(R.id.missionLayout_3);

        approveLayout = findViewById(R.id.missionLayout_4);
        approveCountText = findViewById(R.id.countText_4);

        compApproveLayout = findViewById(R.id.missionLayout_5);
        overtimeCountText = findViewById(R.id.countText_5);

        todayLayout = findViewById(R.id.missionLayout_6);
        dashboardCountText = findViewById(R.id.countText_6);
    }

    private void styleCountBadges() {
        // Gives the three count badges a red oval background, so a number appears as a red dot on
        // its tile.
        ViewStyler.with(this)
                .shape(ViewStyler.OVAL).backgroundColor("#ff0000")
                .applyTo(new View[]{approveCountText, overtimeCountText, dashboardCountText});
    }

    private void setClickListeners() {
        applicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeaveAgentActivity.this, LeaveAgentApply.class); //跳轉請假申請
                startActivity(intent);
            }
        });

        signLogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeaveAgentActivity.this, LeaveAgentSignLog.class); //跳轉請假簽核記錄
                startActivity(intent);
            }
        });
        myListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeaveAgentActivity.this, LeaveAgentMyList.class); //跳轉請假個人清單
                startActivity(intent);
            }
        });
        statisticsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeaveAgentActivity.this, LeaveAgentStatistics.class); //跳轉請假統計
                // dashboardStats and reqStatueJson are set only in the getDashboard and
                // getReqStatue responses, so each is passed only once it has arrived.
                if (dashboardStats != null) intent.putExtra("dashBoard", dashboardStats.toString());
                if (reqStatueJson != null) intent.putExtra("reqStatue", reqStatueJson.toString());
                startActivity(intent);
            }
        });
        approveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeaveAgentActivity.this, LeaveAgentApprove.class); //跳轉請假審核
                startActivity(intent);
            }
        });
        compApproveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeaveAgentActivity.this, LeaveAgentCompApprove.class); //跳轉補休時數審核
                startActivity(intent);
            }
        });
        todayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeaveAgentActivity.this, LeaveAgentToday.class); //跳轉今日請假
                startActivity(intent);
            }
        });
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        // The left button runs onNavigationBackClick, which finishes this activity.
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onNavigationBackClick));
        navigationBar.setTitle(getString(R.string.leave_agent_title));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // If the container already holds a fragment, for example after the activity is recreated,
        // it is replaced rather than added, so only one bar is shown. commitAllowingStateLoss lets
        // the commit proceed even after state has been saved, instead of throwing.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }

    }

    // =========================
    // Navigation
    // =========================
    private void onNavigationBackClick(View v) {
        finishActivity();
    }

    private void finishActivity() {
        this.finish();
    }

    // =========================
    // Data initialization
    // =========================
    private void initData() {
        // Globals, the current user and the shared dialog are set up before any view work, because
        // the header text and every request read serverConfig and userInfo.
        serverConfig = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        webLeaveAgentUrl = PrefsHelper.getInstance(this).getString("web-leave_agent");
        loadingDialog = new ProgressDialog(this);

        // Views must be bound before the badges are styled, the listeners are attached or any text
        // is set. Each of those steps dereferences the bound fields.
        bindViews();
        styleCountBadges();
        setupNavigationBar();
        setClickListeners();

        // Any exception while filling the header is printed and skipped, so the teacher-status
        // request below is still sent.
        try {
            positionText.setText(userInfo.getPosName() == null ? "" : userInfo.getPosName());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String pathString = userInfo.getPhotoPath();
            // An empty photo path leaves the image as laid out. For a non-empty path, the full URL
            // is the server base plus the path, and Glide shows icon_account_default if the load
            // fails.
            if (!"".equals(pathString)) {
                String picUrl = serverConfig.getTargetUrlBase() + pathString;
                AppLog.debug(logTag, "picurl = " + picUrl);
                Glide.with(this).load(picUrl).error(R.drawable.icon_account_default).into(accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Get teacher status
        loadTeacherStatus();
    }

    // =========================
    // Business logic
    // =========================
    protected void loadApproveCount() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("posid", userInfo.getPosId());
            // The teacher id is stored as a string but sent as an int. A non-numeric id throws
            // NumberFormatException, which is caught below, and no request is sent.
            para.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            new ApiRequest3(this).request("getApproveCount", serverConfig.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/approve_count_unsigned/select",
                    para, serverConfig.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //取得待審核數量
    protected void loadDashboard() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject para = new JSONObject();
        try {
            // The dashboard request sends an empty parameter object. Only the URL and the access
            // token select the data.
            new ApiRequest3(this).request("getDashboard", serverConfig.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/dashboard/select", para, serverConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from the getTeaStatus handler, with that teacher's leavestatue value passed
     * through unchanged. Unlike the other loaders it shows no dialog. The date comes from
     * DateTools.currentTimestamp(8).
     */
    protected void loadReqStatue(String jsonStr) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "attdetbydate");
            para.put("leavestatue", jsonStr);
            para.put("date", DateTools.currentTimestamp(8));
            new ApiRequest3(this).request("getReqStatue", serverConfig.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/reqstatue/select", para, serverConfig.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadOvertimeList(){
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject para = new JSONObject();
        try {
            // the comp-time groups awaiting a decision, as 補休時數審核 lists them
            para.put("method", "sign");
            para.put("pay", "0");
            new ApiRequest3(this).request("getReqovertime", serverConfig.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/reqovertimegroup/select",
                    para, serverConfig.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from initData, not on resume. The reqstatue data is therefore fetched once per
     * activity instance and can be stale after a long stay.
     */
    protected void loadTeacherStatus(){
        JSONObject para = new JSONObject();
        try {
            para.put("atschool", "1");
            para.put("getAltAndHoldInfo", "1");
            para.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            para.put("angular", "1");

            new ApiRequest3(this).request("getTeaStatus", serverConfig.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/tea_statue/select", para, serverConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // =========================
    // API callbacks
    // =========================
    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        // Logs every reply before the dialog is dismissed and the reply is dispatched.
        AppLog.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        loadingDialog.dismiss();

        switch (ApiName) {
            case "getApproveCount": {
                // Reads reqleave from the first row only. An empty array throws JSONException,
                // which leaves this method through its throws clause.
                int jsonCount = para.getJSONObject(0).getInt("reqleave");
                // A count of 3 shows "3" on the approval tile. A count of 0 hides the badge, so no
                // "0" is ever displayed.
                if(jsonCount!=0) {
                    approveCountText.setVisibility(View.VISIBLE);
                    approveCountText.setText(String.valueOf(jsonCount));
                } else {
                    approveCountText.setVisibility(View.GONE);
                }
                break;
            }
            case "getReqovertime": {
                // This badge counts the rows of the undecided comp-time list, not a count field
                // sent by the server.
                int jsonCount = para.length();
                if(jsonCount!=0) {
                    overtimeCountText.setVisibility(View.VISIBLE);
                    overtimeCountText.setText(String.valueOf(jsonCount));
                } else {
                    overtimeCountText.setVisibility(View.GONE);
                }
                break;
            }
            case "getReqStatue": {
                //統計取資料
                reqStatueJson = new JSONObject();
                // optString yields an empty string for a missing key, so both entries are always
                // present, as strings, in what the statistics screen receives.
                reqStatueJson.put("lib", extra.optString("lib"));
                reqStatueJson.put("lib2_annual_stats", extra.optString("lib2_annual_stats"));
                break;
            }
            case "getDashboard": {
                // optJSONObject returns null when the key is absent or holds something other than
                // an object. In that case the statistics tile sends no dashBoard extra.
                dashboardStats = extra.optJSONObject("reqleave_statistics_date");
                //待簽核數
                try {
                    // Adds up every dept count across all reqleave_infos. For example, infos
                    // [{depts:[{count:2},{count:null}]},{depts:[{count:3}]}] give 5. A missing or
                    // null count is skipped. A missing array or a non-int count throws, which is
                    // caught below, and the badge keeps its previous state.
                    JSONArray reqleaveInfosArray = extra.getJSONArray("reqleave_infos");
                    int totalSum = 0;
                    for (int i = 0; i < reqleaveInfosArray.length(); i++) {
                        JSONObject reqleaveInfo = reqleaveInfosArray.getJSONObject(i);
                        JSONArray deptsArray = reqleaveInfo.getJSONArray("depts");
                        for (int j = 0; j < deptsArray.length(); j++) {
                            JSONObject dept = deptsArray.getJSONObject(j);
                            if (!dept.isNull("count") && dept.getInt("count") != 0) {
                                totalSum += dept.getInt("count");
                            }
                        }
                    }
                    if(totalSum != 0) {
                        dashboardCountText.setVisibility(View.VISIBLE);
                        dashboardCountText.setText(String.valueOf(totalSum));
                    } else {
                        dashboardCountText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "getTeaStatus":
                // Only the first row's leavestatue is used, and it becomes an empty string if the
                // key is missing. An empty reply shows the no-data message instead of sending the
                // follow-up request.
                if (para.length() > 0) {
                    JSONObject teaInfo = para.getJSONObject(0);
                    loadReqStatue(teaInfo.optString("leavestatue"));
                } else {
                    ApiResultHelper.showNoData(this, ApiName);
                }
                break;
        }
    }

    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject para) {
        AppLog.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
        try {
            // The dialog is dismissed first, so it closes even if building the message fails. A
            // null para, for example, throws at the next line and is caught.
            loadingDialog.dismiss();
            // The fallback text is used when the server sends no message.
            String errMsg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon. For example, "E01: Token expired" becomes
            // " Token expired", with the leading space kept. With no colon, indexOf gives -1, the
            // start index becomes 0, and the whole message is kept.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            // Shows the message with a single confirm button, which just closes the dialog.
            new AlertDialog.Builder(LeaveAgentActivity.this)
                    .setTitle(R.string.error).setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
