/*
 * Hosts the screen for creating a new point activity or editing an existing one's settings, with
 * four tabs served by two content fragments and a side menu fragment. parseIntent turns the
 * "function" extra into create, copy and setting flags. initialize then either shows the tabs at
 * once or first fetches the source activity with getClearActivity and shows them from onSuccess2.
 * onTabSelected shows the reason fragment, or the create fragment with a "page" argument, and the
 * navigation button saves through createFragment. Upload results and other activity results are
 * relayed to every attached fragment through onActivityResult, with request code 1111 for uploads.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core2.AccountManager;

import app.api.ApiRequest3;
import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import user.UserInfo;

import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class IpointCreateActivity extends IpointBaseActivity implements AbsentRefreshListener, ApiCallback {
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;
    private UserInfo userSession;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private ViewStyler dimenHelper;
    private float marginQuarter, marginHalf, margin, marginDouble;
    /**
     * True only for "create"; together with hasCopySource it makes the tab display wait for the
     * copied activity.
     */
    private boolean isCreateMode = false;
    private boolean hasCopySource = false;
    private String copyActivityUuid = "";
    /**
     * Activity data from the getClearActivity response; it stays an empty object when the response
     * holds no record.
     */
    private JSONObject copyData = new JSONObject();
    private boolean isSettingMode = false;
    /**
     * Index into tabItems, so 0 is the first tab, "參數".
     */
    private int currentTab = 0;
    private TabFragment tabFragment;
    private ArrayList tabItems;
    /**
     * Fragment hidden on the next tab switch; it starts as a blank placeholder until onTabSelected
     * assigns a real one.
     */
    private Fragment currentFragment = new Fragment();
    private IpointCreateFragment createFragment;
    private IpointReasonFragment reasonFragment;
    private IpointMenuFragment menuFragment;

    /**
     * Flags are reset before parsing, so a blank or unknown function leaves all three false.
     * "create" sets hasCopySource only when copy_activity_uuid is not blank, and "setting" sets
     * isSettingMode.
     */
    private void parseIntent() {
        Intent intent = this.getIntent();
        String function = intent.getStringExtra("function");
        copyActivityUuid = intent.getStringExtra("copy_activity_uuid");
        isCreateMode = false;
        hasCopySource = false;
        isSettingMode = false;

        if (StringUtil.isBlank(function)) return;

        switch (function) {
            case "create":
                isCreateMode = true;
                if(!StringUtil.isBlank(copyActivityUuid)) {
                    hasCopySource = true;
                }
                break;
            case "setting":
                isSettingMode = true;
                break;
        }
    }

    private void initialize() {
        appGlobals = AppGlobals.getInstance();
        userSession = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        dimenHelper = ViewStyler.with(this);

        marginQuarter = dimenHelper.getDimen(R.dimen.margin_quarter);
        marginHalf = dimenHelper.getDimen(R.dimen.margin_half);
        margin = dimenHelper.getDimen(R.dimen.margin);
        marginDouble = dimenHelper.getDimen(R.dimen.margin_double);


        parseIntent();
        setupViews();
        setupListeners();
        setupDialogListener();
        setupMenuFragment();

        // Both content fragments are created before any tab is shown, because onTabSelected and
        // onSaveClicked use them.
        createFragment = IpointCreateFragment.newInstance();
        reasonFragment = IpointReasonFragment.newInstance();

        // Point maps are reset before any copied reason types are loaded into IpointCommon in
        // onSuccess2.
        IpointCommon.resetPointMaps();

        // When copying, the tabs are not built here. onSuccess2 builds them after the source data
        // arrives, so the fragments receive it in their arguments.
        if(isCreateMode && hasCopySource){
            requestCopyData(copyActivityUuid);
        }else{
            showTab(currentTab);
            onTabSelected(currentTab);
        }
    }

    private void setupViews() {
    }

    private void setupListeners() {
    }

    private void setupDialogListener() {
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getProgressDialog(IpointCreateActivity.this).isShowing()) {
                    return;
                }
                v.getId();
            }
        };
    }

    /**
     * Each call creates a new menu fragment, adding it to an empty menulist container or replacing
     * the one already there.
     */
    private void setupMenuFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment menulist = fragmentManager.findFragmentById(R.id.menulist);
        if (menulist == null) {
            menuFragment = new IpointMenuFragment(this, appGlobals);
            fragmentTransaction.add(R.id.menulist, menuFragment);
            fragmentTransaction.commit();
        } else {
            menuFragment = new IpointMenuFragment(this, appGlobals);
            fragmentTransaction.replace(R.id.menulist, menuFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Rebuilds the four tab descriptions on every call. The names double as keys in the switch of
     * onTabSelected, so renaming a tab means changing that switch too. Selected tabs use teal text
     * and underline; unselected ones use grey text and a transparent underline.
     */
    private List buildTabItems(){
        tabItems = new ArrayList();
        String[] tabText = new String[]{"參數", "權限", "事由", "獎勵"};
        for (int i = 0; i < tabText.length; i++) {
            JSONObject tabItem = new JSONObject();

            try {
                tabItem.put("name", tabText[i]);
                tabItem.put("isDivideLine", true);
                tabItem.put("select_text_color", "#05b2ab");
                tabItem.put("select_underbar_color", "#05b2ab");
                tabItem.put("unselect_text_color", "#959595");
                tabItem.put("unselect_underbar_color", "#00000000");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            tabItems.add(tabItem);
        }
        return tabItems;
    }

    /**
     * Fetches the activity to copy by uuid under the tag "getClearActivity" and shows the progress
     * dialog until a callback dismisses it.
     */
    private void requestCopyData(String uuid){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject json = new JSONObject();
            json.put("method", "getClearActivity");
            json.put("activity_uuid", uuid);
            ApiRequest3 apiRequest3 = new ApiRequest3(this);
            apiRequest3.request("getClearActivity", AppGlobals.getInstance().getTargetUrlBase(), "web-ipoint/service/oauth_data/ipoint/select", json, userSession.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //the method will be triggered after performing onClick
    private void onBackClicked(View view) {
        // Wired as the navigation bar's text button in setupNavigationBar, so this saves instead
        // of closing the screen.
        onSaveClicked();
    }

    /**
     * createFragment is attached only after a tab that uses it has been selected. Until then, for
     * example while copied data is still loading, a toast asks the user to set up the activity.
     */
    public void onSaveClicked() {
        if(!createFragment.isAdded()){
            Toast.makeText(this, "請設定活動", Toast.LENGTH_SHORT).show();
            return;
        }
        createFragment.save();
    }

    /**
     * Builds a new tab strip with postion as the selected index and puts it into switchTabLayout,
     * adding it or replacing the current one.
     */
    public void showTab(int postion){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment tabLayout = fragmentManager.findFragmentById(R.id.switchTabLayout);
        buildTabItems();
        String[] itemsJson = new String[tabItems.size()];
        for (int i = 0; i < tabItems.size(); i++) {
            itemsJson[i] = ((JSONObject) tabItems.get(i)).toString();
        }
        tabFragment = TabFragment.newInstance(itemsJson, postion, tabItems.size(), 22);
        if (tabLayout == null) {
            fragmentTransaction.add(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commit();
        }else{
            fragmentTransaction.replace(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject jsonObject, JSONArray para) throws JSONException {
        AppLog.debug(className, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + jsonObject);
        if(progressDialog.isShowing()) progressDialog.dismiss();
        switch (ApiName) {
            case "getClearActivity": {
                // The first record becomes copyData, and only its reason_type_list is loaded into
                // IpointCommon. An empty result keeps copyData empty, and the tabs are shown
                // either way.
                if (para.length() > 0) {
                    copyData = para.optJSONObject(0);
                    JSONObject data = new JSONObject();
                    data.put("reason_type_list", copyData.optJSONArray("reason_type_list"));
                    IpointCommon.loadReasonTypeData(data);
                }
                showTab(currentTab);
                onTabSelected(currentTab);
                break;
            }
            default: {
                try{
                    // Upload responses are recognised by the text before the first underscore, so
                    // "uploadData_2" gives "uploadData". The first file's path is cut from
                    // "/central" onward and passed to the fragments as result 1. A path without
                    // "/central" makes substring throw, and the catch below only prints the
                    // exception.
                    if (ApiName.split("_")[0].equals("uploadData") && para.length() > 0) {
                        JSONObject obj = para.getJSONObject(0);
                        if (!obj.isNull("file_list")) {
                            JSONArray array = obj.getJSONArray("file_list");
                            if (array.length() > 0) {
                                JSONObject file = array.getJSONObject(0);
                                if (!file.isNull("filefullpath")) {
                                    String fileUrl = file.getString("filefullpath");
                                    onActivityResult(1111, 1, Intent.getIntent(fileUrl.substring(fileUrl.indexOf("/central"))));
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public void onTabSelected(int tabPos) {
        currentTab = tabPos;
        String tabName = ((JSONObject) (tabItems.get(tabPos))).optString("name");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment containerView = fragmentManager.findFragmentById(R.id.container_view);
        Fragment addFragment = new Fragment();
        Bundle bundle = new Bundle();

        // The intent's extras, when present, are the base arguments for every tab, with "page" and
        // any copy data added to them.
        if(this.getIntent().getExtras() != null){
            bundle = this.getIntent().getExtras();
        }

        // In copy mode, each switch re-serialises copyData with its source_uuid under
        // copy_activity_data.
        if(isCreateMode && hasCopySource){
            try {
                copyData.put("source_uuid", copyActivityUuid);
                bundle.putString("copy_activity_data", copyData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The reason fragment is attached on the first call whatever the tab is, and it becomes
        // currentFragment so the hide below applies to it.
        if(!reasonFragment.isAdded()){
            currentFragment = reasonFragment;
            currentFragment.setArguments(bundle);
            fragmentTransaction.add(R.id.container_view, currentFragment);
        }

        // 參數, 權限 and 獎勵 share createFragment and differ only by the page argument parameter,
        // permission or award; 事由 shows the reason fragment.
        switch (tabName) {
            case "參數":
                bundle.putString("page", "parameter");
                addFragment = createFragment;
                break;
            case "權限":
                bundle.putString("page", "permission");
                addFragment = createFragment;
                break;
            case "事由":
                addFragment = reasonFragment;
                break;
            case "獎勵":
                bundle.putString("page", "award");
                addFragment = createFragment;
                break;
        }

        AppLog.debug(className, "Bundle = "+bundle);

        addFragment.setArguments(bundle);

        // The previous fragment is hidden rather than removed, so each fragment keeps its state
        // across tab switches. An already attached fragment gets a manual onResume before it is
        // shown again.
        fragmentTransaction.hide(currentFragment);
        if (!addFragment.isAdded()) {
            AppLog.debug(className, "addFragment = " + addFragment.getClass().getSimpleName());
            fragmentTransaction.add(R.id.container_view, addFragment);
        }else {
            addFragment.onResume();
            fragmentTransaction.show(addFragment);
        }
        currentFragment = addFragment;
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, though the change can then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed to every attached fragment, including the menu and tab fragments, so
        // each one decides whether the request code concerns it.
        if (getSupportFragmentManager().getFragments() == null) return;
        if (getSupportFragmentManager().getFragments().size() <= 0) return;

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_create);
        initialize();
    }

    /**
     * This handles only the back key; other keys get the default handling. An open end drawer is closed first; otherwise
     * the screen finishes without saving. The method returns false in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject jsonObject) {
        AppLog.debug(className, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + jsonObject);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A failed upload is relayed to the fragments as request 1111 with result 0 and no data.
        // The success path uses result 1 with the file path.
        if (ApiName.split("_")[0].equals("uploadData")) {
            onActivityResult(1111, 0, null);
        }

        try {
            String message;
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, so "E12:Not found" gives "Not found"; text
            // without a colon is kept whole.
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupNavigationBar() {
        // navigationBar, drawerLayout and toolbarLayout are not declared in this class and come
        // from the base class; they are adjusted here after the base setup runs.
        super.setupNavigationBar();
        View.OnClickListener clickListener = IpointCreateActivity.this::onBackClicked;
        float textSize = this.getResources().getDimension(R.dimen.text_size_title);
        float margin = this.getResources().getDimension(R.dimen.margin_plus_half);
        View action = NavigationBar.createTextButton(this, isSettingMode ? "儲存" : "建立", textSize, -1, clickListener);
        // Setting mode labels the button for saving, unlocks the end drawer and shows the toolbar.
        // Create mode labels it for creating, locks the drawer closed and hides the toolbar. Both
        // labels run onBackClicked, which saves.
        if (isSettingMode) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            toolbarLayout.setVisibility(View.VISIBLE);
            navigationBar.setRightView(action, margin);
            navigationBar.setTitle("活動設定");
        }else{
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toolbarLayout.setVisibility(View.GONE);
            navigationBar.setRightView(action, margin);
            navigationBar.setTitle("建立活動");
        }
    }

    /**
     * Static accessor used by the anonymous listener in setupDialogListener to reach the progress
     * dialog.
     */
    static ProgressDialog getProgressDialog(IpointCreateActivity self) {
        return self.progressDialog;
    }
}
