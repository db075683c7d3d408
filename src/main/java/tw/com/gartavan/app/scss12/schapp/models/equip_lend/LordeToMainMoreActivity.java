/*
 * Shows one lending group on a screen of its own. It reads the group object from
 * AppGlobals.getUserInfo(), titles a navigation bar from the group's datas_type, and hands a
 * one-item list to LordeToGroupAdapter. All setup runs once from onCreate through initAll, where
 * the adapter is attached before loadData fills it. Through UploadResultListener, onResult shows
 * the reply's message as an error dialog, and onResultArray only logs.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.listener.UploadResultListener;

import base.BaseActivity;

import lordeto.LordeToGroupAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class LordeToMainMoreActivity extends BaseActivity implements UploadResultListener {


    /**
     * Keeps only the part after the last dot of the class name, for log tags.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private RecyclerView recyclerView;


    private LordeToGroupAdapter listAdapter;
    private ProgressDialog loadingDialog;

    private AppGlobals globals;
    private UserInfo userInfo;

    /**
     * The same list instance is shared with the adapter; loadData adds the single group to it.
     */
    private final ArrayList groupList = new ArrayList<>();


    /**
     * The group on display. Only its datas_type is read here; the adapter gets the whole object.
     */
    private JSONObject groupData;

    /**
     * 額外的邏輯
     */
    private void initExtra(){

    }


    private void setupToolbar(String title) {
        NavigationBar nb = NavigationBar.newInstance();

        // 左側：返回按鈕
        View.OnClickListener backevent = this::onBackClick;
        ImageView backButton = NavigationBar.createButton(this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                backevent
                );
        nb.setLeftView(backButton);
        nb.setTitle(title);
        nb.setBarColor("#415072");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The first call adds the bar and a later one replaces it. commitAllowingStateLoss lets
        // the commit run even after state was saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, nb);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, nb);
            ft.commitAllowingStateLoss();
        }
    }

    private void loadData(){
        AppGlobals appGlobals = AppGlobals.getInstance();
        // optString below would throw if this returned null.
        groupData = appGlobals.getUserInfo();
        String datasType = groupData.optString("datas_type");
        // Maps the three datas_type values built in LordeToMainActivity to titles, e.g.
        // "reserveDatas" gives "預約清單". Any other value gives an empty title.
        String title = datasType.equals("lendingDatas") ? "目前借用" : datasType.equals("reserveDatas") ? "預約清單" : datasType.equals("lendedDatas") ? "歷次借用" : "";
        setupToolbar(title);
        // Runs once per onCreate, so the list holds just this one group.
        groupList.add(groupData);
        listAdapter.setGroups(groupList);
    }
    /**
     * 初始化
     */
    private void initAll() {
        globals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();



        // Must exist before initRecyclerView attaches it and before loadData calls setGroups on
        // it.
        listAdapter = new LordeToGroupAdapter(this,groupList);

        initRecyclerView();
        loadData();
        initExtra();
    }

    /**
     * 返回按鈕點擊（僅退出當前 Activity）
     */
    private void onBackClick(View v){
        goBack();
    }




    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(listAdapter);
    }

    /**
     * API 錯誤回調
     */
    @Override
    public void onResult(JSONObject jRes, String actMethod) {

        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            String message = jRes.has("message") ?
                    jRes.getString("message") : getString(R.string.unkoown_error);
            // "code:text" is shown as "text"; a message without a colon is shown whole, since
            // indexOf gives -1 and substring starts at 0.
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(LordeToMainMoreActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray jRes, String actMethod, JSONObject detail) {
        AppLog.debug(tag, "ApiName = " + actMethod + " para = " + jRes);

        // No action name has a case, so every reply only reaches the log line above.
        switch (actMethod) {

            default:
                break;
        }
    }

    public void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.models_equip_lend_main_more);


        initAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press closes the screen; repeats from a held key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
