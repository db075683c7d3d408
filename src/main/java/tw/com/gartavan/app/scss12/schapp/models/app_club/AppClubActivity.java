/*
 * Shows a student's club records. onCreate runs setupData, which finds the student from the login
 * role, binds views, installs the navigation bar, attaches a RecyclerAdapter that uses
 * bindClubItem, and starts the getClubData request. The reply comes back through ApiCallback:
 * onSuccess2 fills the list or shows the no-data view, and onFailure shows an error dialog. One
 * ViewStyler and three margin sizes are set up once in setupData and reused for every row.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_club;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;

import app.core.AppGlobals;

import app.core.AppLog;

import app.core2.AccountManager;

import app.core2.StudentRepository;

import app.listener.ApiCallback;

import app.ui.StyledDialogBuilder;

import app.ui.ViewStyler;

import base.BaseActivity;

import adapter.ItemHolder;

import adapter.RecyclerAdapter;

import app.codec.ParamCodec;

import user.StudentInfo;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AppClubActivity extends BaseActivity implements ApiCallback {

    /**
     * Keeps the text after the last dot of the class name, so "a.b.AppClubActivity" becomes
     * "AppClubActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // 社團資料
    private UserInfo loginUser;
    private AppGlobals appSession;
    private StudentInfo studentProfile;
    private AlleTextView noDataView;
    private RecyclerView clubRecyclerView;
    private RecyclerAdapter clubAdapter;

    // 工具類別
    private ProgressDialog progressDialog;
    private ViewStyler shapeFactory;
    private float marginSize;
    private float marginPlusHalf;
    private float marginDouble;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_app_club);
        AppGlobals.getInstance().pushActivity(this);
        setupData();
    }

    @Override
    public void onSuccess2(String ApiName, String ReturnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(logTag, "ApiName = " + ApiName + ", returnCode = " + ReturnCode + ", para = " + para + ", extra = " + extra);

        // Only "getClubData" is handled; any other API name is ignored. An empty array hides the
        // list and shows the no-data view.
        switch (ApiName) {
            case "getClubData":
                if (para.length() > 0) {
                    clubRecyclerView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    clubAdapter.setData(para);
                } else {
                    clubRecyclerView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onFailure(String ApiName, String ReturnCode, JSONObject extra) {
        AppLog.debug(logTag, "ApiName = " + ApiName + ", returnCode = " + ReturnCode + ", para = " + extra);
        try {
            progressDialog.dismiss();
            // Shows only the text after the first colon. "E1:Timeout" gives "Timeout", and with no
            // colon indexOf returns -1, so the whole message is kept.
            String message = extra.optString("message", getString(R.string.unkoown_error));
            String errorMessage = message.substring(message.indexOf(":") + 1);
            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(errorMessage)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupData() {
        appSession = AppGlobals.getInstance();
        loginUser = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        shapeFactory = ViewStyler.with(this);
        marginSize = shapeFactory.getDimen(R.dimen.margin);
        marginPlusHalf = shapeFactory.getDimen(R.dimen.margin_plus_half);
        marginDouble = shapeFactory.getDimen(R.dimen.margin_double);

        // A parent sees the linked student and a student sees their own record. Any other role
        // leaves studentProfile null, so loadClubData hits a NullPointerException inside its try
        // block, and no request is sent.
        if ("par".equals(loginUser.getRole())) {
            studentProfile = StudentRepository.getInstance(this)
                    .getStudent(loginUser.getStudentId());
        } else if ("std".equals(loginUser.getRole())) {
            studentProfile = StudentRepository.getInstance(this)
                    .getStudent(loginUser.getUserId());
        }
        // Views must be bound before the adapter is attached to clubRecyclerView below.
        bindViews();
        setupToolbar();

        // 社團資料設定
        clubAdapter = new RecyclerAdapter(this, R.layout.models_app_club_item, this::bindClubItem);
        clubRecyclerView.setAdapter(clubAdapter);
        loadClubData();
    }

    private void bindViews() {
        noDataView = findViewById(R.id.nodata);
        clubRecyclerView = findViewById(R.id.recyclerView);
    }

    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(
                NavigationBar.createButton(this,
                        R.drawable.icon_chevron_left,
                        null,
                        null,
                        -1,
                        this::onBackClick));
        navigationBar.setTitle("社團資料");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        // Adds the bar when the container is empty and replaces the old one otherwise.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        if (f == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void loadClubData() {
        try {
            String origin = "_b_";
            JSONObject params = new JSONObject();
            params.put("studentUuid", studentProfile.getUuid());
            // The query is o= followed by "_b_" and the encoded JSON holding studentUuid.
            String url = "b/club/u/clbmeb/stdClbInfo?o=" + origin + ParamCodec.encode(params.toString());
            new ApiRequest3(this)
                    .requestResource("getClubData", appSession.getTargetUrlBase(), url, new JSONObject(), AppGlobals.getInstance().getAccessToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the adapter for each row to fill in and style that row's views.
     */
    private void bindClubItem(ItemHolder holder, JSONObject item, int position) {
        LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
        AlleTextView tv_semester = (AlleTextView) holder.getView(R.id.tv_semester);
        AlleTextView tv_club = (AlleTextView) holder.getView(R.id.tv_club);
        AlleTextView tv_position = (AlleTextView) holder.getView(R.id.tv_posname);
        AlleTextView tv_score = (AlleTextView) holder.getView(R.id.tv_score);
        // For example, seyear "112" and sesem "1" give "112學年度第1學期".
        String semester = String.format("%s學年度第%s學期", item.optString("seyear"), item.optString("sesem"));
        String clubName = item.optString("mebClbname");
        String positionName = item.optString("mebPosname");
        // -1 marks a score that is missing or not a number, and that hides the score view. A real
        // score of -1 is hidden too.
        Integer score = item.optInt("score", -1);

        tv_semester.setText(semester);
        tv_club.setText(clubName);
        tv_position.setText(positionName);
        tv_score.setText(String.format("成績 %d", score));
        tv_score.setVisibility(score == -1 ? View.GONE : View.VISIBLE);

        // The styler is shared by all rows, so reset is called first and each chain starts fresh
        // instead of keeping settings from the last row.
        shapeFactory
                .reset()
                .cornerRadius(marginSize)
                .elevation(marginPlusHalf)
                .backgroundColor("#FFFFFF")
                .applyTo(layout);
        shapeFactory
                .reset()
                .cornerRadius(marginDouble)
                .backgroundColor("#7090C0")
                .padding(0, 0, marginSize, marginSize)
                .applyTo(tv_position);
        // White text sits on the blue badge background set just above.
        tv_position.setTextColor(Color.WHITE);
    }
}
