/*
 * Opens a scholarship management screen whose tabs depend on the user's role, and closes it at
 * once if the feature is not open to this user. After the navigation bar is set up, setupTabs must
 * fill tabItems before onTabSelected runs, because onTabSelected maps a tab index to a name
 * through that list and then swaps the matching fragment into the container. For editors,
 * loadScholarships sends an API request. onSuccess2 counts the pending entries in the result and
 * passes the count to setPendingCount, which rebuilds the tab items so the application-status tab
 * shows that number. pendingCount and tabItems are the state shared by these methods.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;

import app.codec.ParamCodec;

import user.UserInfo;

/**
 * Tab selections arrive through onTabSelected and API results through onSuccess2 and onFailure,
 * which are the overridden interface methods.
 */
public class AwardmgtMainActivity extends BaseActivity implements AbsentRefreshListener, ApiCallback {

    private AppGlobals appGlobals;
    private String userId;
    private UserInfo userInfo;

    private ProgressDialog progressDialog;

    private float margin;
    private float marginDouble;
    private float marginHalf;
    private float marginQuarter;

    private FrameLayout container;
    private ViewStyler viewStyler;
    private TabFragment tabFragment;
    /**
     * Raw list of JSONObject tab descriptors whose positions match tab indexes; buildTabItems
     * assigns a new list on each call.
     */
    private ArrayList tabItems;

    private ScholarshipListFragment scholarshipListFragment;
    private MyScholarshipFragment myScholarshipFragment;
    private ApplicationSituationFragment applicationSituationFragment;
    private AwardRecordFragment awardRecordFragment;

    private final String TAG = "AwardmgtMainActivity";

    /**
     * Starts at 0, so the first setupTabs call in init highlights the first tab.
     */
    private int currentTab = 0;
    /**
     * Pending application count from the last successful fetch, written into the descriptor of the
     * application-status tab.
     */
    private int pendingCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_awardmgt_main);

        init();

    }

    private void onBackClicked(View view) {
        goBack();
    }

    private void findViews() {
        container = (FrameLayout) findViewById(R.id.container);
    }


    /**
     * 初始化Tabs数据
     */
    private List buildTabItems() {
        tabItems = new ArrayList();
        String[] tabNames;
        // The editor check runs first, so a user who is both editor and student gets the editor
        // tabs.
        if (AwardmgtHelper.isEditor()) {
            //  编辑权限，显示“奖学金列表”、“申请情形”、“获奖纪录”
            tabNames = new String[]{
                    "獎學金列表", "申請情形", "獲獎紀錄"
            };

        } else if (AwardmgtHelper.isStudent() || AwardmgtHelper.isParent()) {
            //  学生或家长，显示“奖学金列表”、“我的奖学金”
            tabNames = new String[]{
                    "獎學金列表", "我的獎學金"
            };

        } else {
            // A user with no matching role closes the activity; tabItems is left as the empty list
            // assigned above.
            finish();
            return null;
        }

        for (int i = 0; i < tabNames.length; i++) {
            JSONObject tabItem = new JSONObject();
            try {
                tabItem.put("name", tabNames[i]);
                // Only this tab carries a count; for example, pendingCount 3 gives
                // {"name":"申請情形","needAddDocumentCount":3}.
                if ("申請情形".equals(tabNames[i])) {
                    //  待处理项数字标示
                    tabItem.put("needAddDocumentCount", pendingCount);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            tabItems.add(tabItem);
        }

        return tabItems;

    }

    /**
     * 设置导航栏
     */
    private void setupNavigationBar() {
        // 创建NavigationBar实例
        NavigationBar navigationBar = NavigationBar.newInstance();
        //模块名称
        String moduleName = "獎學金管理";

        // 定义返回按钮行为
        AwardmgtMainActivity activity = this; // 捕获当前活动的引用
        View.OnClickListener backButtonOnClickListener = v -> activity.onBackClicked(v);
        // 创建返回按钮视图
        ImageView backButtonView = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                backButtonOnClickListener);

        navigationBar.setTitle(moduleName);
        navigationBar.setLeftView(backButtonView);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the bar when the slot is empty and replaces it otherwise, so a repeated call never
        // stacks two bars.
        Fragment nav = fm.findFragmentById(R.id.modeltopLayout);
        if (nav == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }

    }

    /**
     * 读取奖学金列表
     */
    private void loadScholarships() {
        // Skips re-showing when the dialog is already up, for example when onTabSelected reloads
        // while a first request is still running.
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject operator = new JSONObject();
        try {
            String selectedClass = userInfo.getSelectedClass();
            userInfo.refreshData();
            userInfo.refreshData();

            // The query asks for all entries of the selected class; its JSON text is encoded by
            // ParamCodec and appended after the "_b_" marker in the path.
            operator.put("is_get_all", "1");
            operator.put("selcls", selectedClass);

            String params = "web-awardmgt/res/oauth_data/gen/apply/getapplys?operator=_b_";
            params = params + ParamCodec.encode(operator.toString());

            // The result is routed to onSuccess2 or onFailure under the code
            // "getStdScholarshipList", which is the case onSuccess2 matches.
            new ApiRequest3(this).request("getStdScholarshipList",
                    appGlobals.getTargetUrlBase(),
                    params,
                    new JSONObject(),
                    appGlobals.getAccessToken(),
                    "StdScholarshipList",
                    0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void init() {

        appGlobals = AppGlobals.getInstance();
        // The current user must be available here, because userId and the selected class used by
        // loadScholarships come from it.
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        userId = userInfo.getUserId();
        progressDialog = new ProgressDialog(this);
        viewStyler = ViewStyler.with(this);

        // 使用ViewStyler对象，通过传入的参数从 dimen.xml 中获取相应的尺寸信息
        marginQuarter = viewStyler.getDimen(R.dimen.margin_quarter);
        marginHalf = viewStyler.getDimen(R.dimen.margin_half);
        margin = viewStyler.getDimen(R.dimen.margin);
        marginDouble = viewStyler.getDimen(R.dimen.margin_double);


        // The confirm button does nothing itself; dismissing the dialog fires the dismiss
        // listener, which finishes the activity.
        if (!AwardmgtHelper.isFeatureOpen()) {
            AwardmgtMainActivity activity = AwardmgtMainActivity.this;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("本功能開放對象：「獎學金管理」之編輯權班級導師、家長、學生，謝謝。")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    })
                    .setOnDismissListener(dialogInterface -> activity.onDialogDismissed(dialogInterface))
                    .show();
        } else {
            setupNavigationBar();
            // setupTabs must run before onTabSelected, because it fills tabItems. onTabSelected
            // looks up the tab name there by index.
            setupTabs(currentTab);
            findViews();
            // Each fragment is created once and the same instance is reused on every tab switch.
            scholarshipListFragment = ScholarshipListFragment.newInstance();
            myScholarshipFragment = MyScholarshipFragment.newInstance();
            applicationSituationFragment = ApplicationSituationFragment.newInstance();
            awardRecordFragment = AwardRecordFragment.newInstance();

            // 预设显示Tabs中的第一项，所以以第一项为参数触发onTabSelected()事件，针对此Tab的设定
            onTabSelected(0);

            //  编辑权限，取得申請情形列表
            if (AwardmgtHelper.isEditor()) {
                // Editor tab 0 is the scholarship list, which does not trigger a load in
                // onTabSelected, so this call fetches the first pending count.
                loadScholarships();
            }
        }

    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * Stores the count even before the tab fragment exists, so the next buildTabItems call picks
     * it up.
     */
    public void setPendingCount(int newPendingCount) {
        pendingCount = newPendingCount;
        //  依待处理数设定tabItems
        if (tabFragment != null) {
            // Hands the rebuilt descriptors to the existing tab fragment instead of creating a new
            // one.
            tabFragment.setItems(buildTabItems());
        }
    }

    /**
     * 设置Tabs
     */
    public void setupTabs(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment tabs = fm.findFragmentById(R.id.switchTabLayout);
        buildTabItems();
        // Each descriptor is passed as JSON text; the arguments are the strings, the selected
        // index, the tab count and 21.
        String[] strings = new String[tabItems.size()];
        for (int i = 0; i < tabItems.size(); i++) {
            strings[i] = ((JSONObject) tabItems.get(i)).toString();
        }
        tabFragment = TabFragment.newInstance(strings, index, tabItems.size(), 21);
        if (tabs == null) {
            transaction.add(R.id.switchTabLayout, tabFragment);
            // commitAllowingStateLoss lets the transaction commit even after the activity's state
            // has been saved.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.switchTabLayout, tabFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 退回前页
     */
    public void goBack() {
        finish();
    }

    @Override
    public void onSuccess2(String APICode, String returnCode, JSONObject para, JSONArray array) throws JSONException {
        AppLog.info(TAG, "ApiName = " + APICode + " returnCode = " + returnCode + " para = " + array + " extra = " + para);
        int count = 0;
        switch (APICode) {
            //  取得奖学金列表
            case "getStdScholarshipList":
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Counts entries whose status_display AwardmgtHelper treats as pending; for
                // example, 5 entries with 2 pending give setPendingCount(2). An empty array leaves
                // the previous count and badge as they were.
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject scholarship = array.getJSONObject(i);
                        String statusName = scholarship.optString("status_display");
                        if (AwardmgtHelper.isPendingStatus(statusName)) {
                            count++;
                        }
                    }
                    setPendingCount(count);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(String APICode, String returnCode, JSONObject para) {
        // A failure only closes the dialog; the pending count and tabs keep their previous values.
        AppLog.info(TAG, "ApiName = " + APICode + " returnCode = " + returnCode + " para = " + para);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onTabSelected(int tabNumber) {
        //  记录当前Tab
        currentTab = tabNumber;

        // The name comes from the descriptor at this index, so the tab order set in buildTabItems
        // decides which fragment is shown.
        String tabName = ((JSONObject) tabItems.get(tabNumber)).optString("name");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment container = fragmentManager.findFragmentById(R.id.container);
        // A name that matches no case leaves this plain placeholder fragment as the one shown.
        Fragment targetFragment = new Fragment();

        switch (tabName) {
            case "獎學金列表":
                //  奖学金列表
                targetFragment = scholarshipListFragment;
                break;
            case "我的獎學金":
                //  我的奖学金
                targetFragment = myScholarshipFragment;
                break;
            case "申請情形":
                //  申请情形
                targetFragment = applicationSituationFragment;

                //  重新读取申請情形，更新待处理数
                if (AwardmgtHelper.isEditor()) {
                    // Selecting this tab fetches the list again, so the badge reflects the latest
                    // pending count.
                    loadScholarships();
                }
                break;

            case "獲獎紀錄":
                //  获奖纪录
                targetFragment = awardRecordFragment;
                break;

        }


        // Adds the fragment when the container holds none and replaces it otherwise, so exactly
        // one tab's fragment is hosted.
        if (container == null) {
            fragmentTransaction.add(R.id.container, targetFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.container, targetFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
