/*
 * Runs the second-version home screen: a navigation bar with icon buttons, a bottom tab list, two
 * user cards with name, role and avatar, a settings panel, and avatar upload from the camera or
 * the system photo picker. onCreate forces a font scale before the base setup and layout
 * inflation, binds views, creates the tab fragments and registers the photo picker. onResume
 * reapplies the font scale and requests the last update time, while onPause and onDestroy restore
 * the scale saved at creation. selectTab resets shared layout state and then applies per-tab
 * changes. Upload and update-time responses return through onSuccess2 and onFailure, which dismiss
 * the shared progress dialog and refresh the avatars.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ApiRequest3;
import app.api.UploadRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core.HomepageCallback;
import app.core2.StudentRepository;
import app.data.DataListener;
import app.date.DateTools;
import app.download.FileUtil;
import app.feature.FeatureFlags;
import app.listener.ApiCallback;
import app.servicedialog.CustomerServiceDialog;
import app.ui.StyledDialogBuilder;
import app.ui.TabManager;
import app.ui.ViewStyler;

import headshot.AvatarLoader;
import headshot.PermissionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.schoolsearch.SchoolSearchFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.BigDataFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.StatFragment;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdCameraActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.StudentInfo;

/**
 * Extends the base homepage activity and overrides its factories and hooks for the menu, tab
 * fragment, navigation bar, tab list and home refresh. It also receives API responses through
 * onSuccess2 and onFailure and implements the data listener methods with empty bodies.
 */
public class HomepageActivityV2 extends HomepageActivity implements HomepageCallback, ApiCallback, TabManager.TabListener, DataListener {

    /* 圖片上傳用 */
    private ProgressDialog progressDialog2;

    //ScrollView
    NestedScrollView scrollView;
    /**
     * Content area behind the tabs; selectTab resets its background to a light tint on every
     * switch and turns it white on the eduannpush tab.
     */
    LinearLayout contentLayout;

    /**
     * Created in onCreate with this activity as its listener.
     */
    TabManager tabManager;


    //View
    private View topModelLayout;

    /**
     * Top background image; selectTab sets it to the first drawable on every switch, and the
     * eduannpush and setting tabs replace it with the second.
     */
    private ImageView bgPic;
    private ConstraintLayout informationLayout;

    //第一區 userdataLayout1
    private ConstraintLayout userDataLayout1;
    /**
     * Tapping this area opens the role selection screen, and applyShapeStyles gives it a rounded
     * two-colour background.
     */
    private LinearLayout accountLayout1;
    private AlleTextView roleText1;
    private AlleTextView posNameText1;
    private RoundedImageView picView1;
    /**
     * bindPrimaryUserCard shows this button only for the par, std and sch roles; tapping it offers
     * a camera or gallery source.
     */
    private ImageView uploadPhotoBtn;
    private AlleTextView nameText1;

    //第二區 userdataLayout2
    private LinearLayout userDataLayout2;
    private AlleTextView roleText2;
    private AlleTextView posNameText2;
    private RoundedImageView picView2;
    private AlleTextView nameText2;

    //設定Layout
    private ViewStyler styleHelper;
    /**
     * Spacing values read once from dimension resources in onCreate and passed to applyShapeStyles
     * as corner radius and padding.
     */
    private float quarterMargin;
    private float halfMargin;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    /* 設定頁面 */
    private HomepageSettingFragmentV2 settingFragment;
    /**
     * Visible only while the setting tab is selected; selectTab hides it before applying any tab's
     * changes.
     */
    private LinearLayout settingLayout;
    /**
     * Filled by updateVersionText each time the setting tab is opened.
     */
    private AlleTextView versionText;


    /* 強制字體大小 */
    private float originalFontScale; // 原始字體比例


    // LOG 用 的 TAG
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /*****************************/
    /************** 變數 **********/
    /*****************************/
    private FileUtil mediaPicker; //相本元件
    // 系統圖庫選取器
    private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;

    /**
     * requestUpdateTime resets this to a label prefix, and onSuccess2 appends the formatted date,
     * so it holds only the label until the response arrives.
     */
    private String updateTimeText = ""; //上次更新時間純字串

    /**
     * Request codes that onActivityResult uses to tell apart results from role selection, module
     * selection and the camera screen.
     */
    private int roleRequestCode = 111; //切換身分ID
    /**
     * Fallback index used when a role selection result carries no selectPosition extra; starts at
     * -1 until a role result sets it.
     */
    private int selectedRolePosition = -1; //預設未選擇 = -1

    //強制字體大小
    private float defaultFontScale = 1.0f; // Default font scale 偏好值
    private int moduleRequestCode = 222; //模組ID
    private int stdCameraRequestCode = 555; //拍照上傳ID

    /**
     * Stays null until registerFragmentCallbacks first runs; the null check there keeps the
     * callbacks from being registered more than once.
     */
    FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = null;

    /*****************************/
    /************ Override 方法 **************/
    /*****************************/

    @Override
    public void onResult(JSONObject resultObj, String apiTag) {
        super.onResult(resultObj, apiTag);
    }

    @Override
    public void onResultArray(JSONArray resultArr, String apiTag, JSONObject paramObj) {
        super.onResultArray(resultArr, apiTag, paramObj);
    }

    /**
     * Overrides the base factory to supply a plain MenuList built from the context and session.
     */
    @Override
    protected MenuList createMenuList(Context context, AppGlobals session) {
        return new MenuList(context, session);
    }

    /**
     * Only actionIds and layoutType are passed to the V2 tab fragment; roleType is not forwarded.
     */
    @Override
    protected TabFragment createTabFragment(String[] actionIds, int layoutType, int roleType) {
        return HomepageTabFragmentV2.newInstance(actionIds, layoutType);
    }

    @Override
    public View.OnClickListener getMenuClickListener() {
        // Any menu click opens the module selector, which passes the apps fragment's module list
        // to SelectModuleActivityV2.
        return v -> openModuleSelector(v);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public FrameLayout getContainer() {
        // contentFrame is the R.id.container frame bound in bindViews, which is also where
        // selectTab places the settings fragment.
        return contentFrame;
    }

    /**
     * 將觸控事件轉給首頁應用程式片段
     *
     * @param ev 觸控事件
     * @return Boolean
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Looks up the fragment in the container on every touch event and passes the event to it
        // only when it is the V2 apps fragment. super.dispatchTouchEvent still runs afterwards in
        // all cases, so normal touch handling is not consumed.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
        if (frag instanceof HomepageAppsFragmentV2) {
            ((HomepageAppsFragmentV2) frag).onActivityTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onMenuAction(String actionId, JSONObject actionItem, int count) {
        // Action ids with no matching case do nothing in the switch but still reach the drawer
        // check at the end.
        switch (actionId) {
            case "prog":
                // The prog action opens the chosen item through the apps fragment, using the
                // inherited appsLauncher.
                appsFragment.openProgramWith(actionItem, appsLauncher);
                break;
            case "switch_role":
                onSwitchRole();
                break;
            case "setting":
                //版本資訊
                Intent mySettingIntent = new Intent(this, SettingActivity.class);
                // The stored version title and content go to the settings screen as extras.
                mySettingIntent.putExtra("versionTitle", versionTitle);
                mySettingIntent.putExtra("versionContent", versionContent);
                startActivity(mySettingIntent);
                break;
            case "about":
                //版本資訊
                AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
                // A blank version title falls back to the session's version name, and blank
                // content shows a placeholder message.
                aDialog.setTitle(StringUtil.isBlank(versionTitle) ? session.getVersionName() : versionTitle);
                aDialog.setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent);

                aDialog.setPositiveButton("確定", null);
                AlertDialog ad = aDialog.create();
                ad.show();
                break;
            case "guide":
                //操作導引
                Intent mIntent = new Intent(this, GuideActivity.class);
                startActivity(mIntent);
                break;
            case "logout":
                //登出
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("確認登出?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The session is reset only when the confirm button is pressed;
                                // the neutral cancel button has no listener and just closes the
                                // dialog.
                                resetSession(true);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
                break;
        }
        // Runs after every action, including unknown ids, so the side drawer never stays open
        // after a menu choice.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void setupHomeFragments() {


        // Sets up the shared bar instance for this activity, then creates a separate instance that
        // is later added as a fragment.
        NavigationBar.getInstance().setupBar(this);
        navigationBar = NavigationBar.newInstance();


        float sideMargin = getResources().getDimension(R.dimen.margin);
        float verticalMargin = getResources().getDimension(R.dimen.margin);

        navigationBar.setMargins(sideMargin, verticalMargin);
        navigationBar.setGravity(Gravity.NO_GRAVITY);


        // No-op listener given to the role-switch button, so tapping it does nothing.
        final View.OnClickListener nothing = (v) -> {
        };
        final View.OnClickListener chkLogShow = this::openQrcodeCheck;
        final View.OnClickListener custServ = this::openFeedback;
        final View.OnClickListener openAIChat = this::openAiChat;


        // Used as both width and height for every icon button. Of the four buttons created below,
        // only the QR code button is placed on the bar, as its right view.
        final float iconSize = getResources().getDimension(R.dimen.pic_size);
        // 切換身分
        NavigationBar.createButton(
                this,


                R.drawable.icon_switch_role2,
                iconSize,
                iconSize,
                null,
                nothing
        );

        /* 三個圖示  條碼 耳機 麥克風 */
        // 條碼
        navigationBar.setRightView(NavigationBar.createButton(
                this,


                R.drawable.icon_qrcode_w2,
                iconSize,
                iconSize,
                null,
                chkLogShow
        ));

        // 客服耳機
        NavigationBar.createButton(
                this,


                R.drawable.icon_switch_earphone,
                iconSize,
                iconSize,
                null,
                custServ
        );


        // AI 對話
        NavigationBar.createButton(
                this,


                R.drawable.icon_microphone,
                iconSize,
                iconSize,
                -1,
                openAIChat
        );

        // The bar title and drawer header depend on the role. std, sch, sol and par use the
        // session display title; crd uses the app name for both; tourist uses the app name as the
        // title but a notice about limited access as the header. Any other role leaves the title
        // empty and the header unchanged.
        String roleKey = session.getRoleType();
        String title = "";


        switch (roleKey) {
            case "std":
            case "sch":
            case "sol":
                title = session.getDisplayTitle();
                menuList.setHeaderTitle(title);
                break;
            case "par":
                title = session.getDisplayTitle();
                menuList.setHeaderTitle(title);
                break;
            case "crd":
                title = getString(R.string.app_name);
                menuList.setHeaderTitle(getString(R.string.app_name));
                break;
            case "tourist":
                title = getString(R.string.app_name);
                menuList.setHeaderTitle("訪客身分僅能查看部分功能");
                break;
        }

        // The title becomes a text button with no background and no click listener, placed with
        // the standard margin.
        TextView tv = NavigationBar.createTextButton(this, title, getResources().getDimension(R.dimen.text_size_title), null, null);
        navigationBar.setTitleView(tv, getResources().getDimension(R.dimen.margin));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmt = fm.beginTransaction()
                ;

        // Adds the bar when the top slot is empty and replaces it otherwise, so calling this again
        // does not stack bars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fmt.add(R.id.modeltopLayout, navigationBar);
        } else {
            fmt.replace(R.id.modeltopLayout, navigationBar);
        }
        fmt.commit();


    }

    @Override
    protected List buildTabList() {
        // The list is rebuilt from scratch on each call. The four tabs are added only when feature
        // flag 13 is enabled; otherwise an empty list is stored and returned.
        tabList = new ArrayList<>();
        try {

            if (FeatureFlags.isEnabled(13)) {
                tabList.add(createTabItemSimple("apps", "首頁", R.drawable.icon_homepage_v2, R.drawable.icon_homepage_selected_v2, R.drawable.icon_homepage_v2));
                // Only the eduannpush tab carries a badge, taken from the inherited unreadCount.
                tabList.add(createTabItem("eduannpush", "局端推播", R.drawable.icon_station_v2, R.drawable.icon_station_selected_v2, R.drawable.icon_station_v2, unreadCount));
                tabList.add(createTabItemSimple("customer_service", "客服諮詢", R.drawable.icon_customer_service_v2_2, R.drawable.icon_customer_service_selected_v2, R.drawable.icon_customer_service_v2_2));
                tabList.add(createTabItemSimple("setting", "設定", R.drawable.icon_setting_v2, R.drawable.icon_setting_selected_v2, R.drawable.icon_setting_v2));
            }
        } catch (JSONException e) {
            // If a tab item throws while being built, the tabs added before it remain in the list
            // that is stored and returned.
            e.printStackTrace();
        }


        // The session holds the same list object returned here, so later changes to tabList are
        // visible through the session.
        session.setTabList(tabList);
        return tabList;
    }

    @Override
    public void onSuccess2(String apiTag, String responseText, JSONObject resultObj, JSONArray resultArr) throws JSONException {
        // The base handler runs first. The upload progress dialog is dismissed for any successful
        // response, not only for uploads.
        super.onSuccess2(apiTag, responseText, resultObj, resultArr);

        if (progressDialog2 != null && progressDialog2.isShowing()) progressDialog2.dismiss();

        switch (apiTag) {
            case "getUpdateTime":
                // Only the first element's textContent is used; an empty array leaves just the
                // label prefix in updateTimeText.
                if (resultArr.length() > 0) {
                    JSONObject updateTime = resultArr.getJSONObject(0);
                    String dateText = updateTime.optString("textContent");
                    //更新時間
                    updateTimeText += DateTools.formatByStyle(dateText, true, "61");
                }
                break;
            case "std_pic_upload":
            case "tea_pic_upload":
                // The response body is treated as the stored photo path and saved under the
                // current role and account id. Both avatars are then reloaded.
                String saveAlbumPhotoPath = responseText;
                new AvatarLoader().saveUserPhoto(session.getRoleType(), session.getAccountId(), saveAlbumPhotoPath);
                Toast.makeText(this, "相片上傳成功", Toast.LENGTH_SHORT).show();
                refreshPhotos();
                break;
            default:
                break;
        }


    }

    @Override
    protected void refreshHome() {
        // Any exception while reading user info or binding cards is only printed, so the cards may
        // be left partly filled.
        try {
            JSONObject authObj = apiHelper.getUserInfo();
            menuList.setHeaderSubtitle(authObj.optString("posname"));
            bindPrimaryUserCard(authObj);
            bindSecondaryUserCard(authObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //顯示首頁畫面 V2
    @Override
    public void selectTab(int menu) {
        // menu is an index into tabList, and each entry's tag selects the layout below.
        JSONObject item = (JSONObject) tabList.get(menu);

        String action = item.optString("tag");


        // With the flag on, the customer service tab opens its own activity and returns before the
        // base selection, so the selected index and layout stay as they were.
        if (FeatureFlags.isEnabled(13) && "customer_service".equals(action)) {
            //開啟客服諮詢
            Intent intent = new Intent();
            intent.setClass(this, CustomServiceActivityV2.class);
            startActivity(intent);
            return; // 不要真的切 tab
        } else {
            super.selectTab(menu);
        }

        // Marks the tab in the tab fragment only after the base class has switched tabs.
        tabFragment.setSelectedIndex(menu);


        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmt = fm.beginTransaction()
        ;
        Fragment currentFragment = fm.findFragmentById(R.id.container);
        // Scrolling is blocked by a listener that consumes every touch; only the apps tab restores
        // it.
        scrollView.setOnTouchListener((v, event) -> true);
        // The shared layout is reset to defaults before the per-tab switch, so one tab's changes
        // do not carry over to the next.
        topModelLayout.setVisibility(View.VISIBLE);
        settingLayout.setVisibility(View.GONE);
        navigationBar.setBarVisibility(View.VISIBLE);
        bgPic.setImageResource(R.drawable.kaohsiung_homepage_top_background1);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        contentLayout.setBackgroundColor(Color.parseColor("#f5fff6"));

        ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
        ((ConstraintLayout.LayoutParams) params).height = 0; // 設為 0dp，交由 constraint 控制
        // The apps and cards tabs keep their existing top margin, and every other tab sets it to
        // zero.
        if (!"apps".equals(action) && !"cards".equals(action)) {
            ((ConstraintLayout.LayoutParams) params).topMargin = 0;
        }

        // The vertical bias of the user-data block positions it inside its constraints: 0.7 for
        // apps and 0.8 for eduannpush. Other tabs keep whatever bias was last set.
        ConstraintLayout cLayout = findViewById(R.id.allUserdataLayout);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cLayout.getLayoutParams();

        switch (action) {
            case "apps":
                layoutParams.verticalBias = Float.valueOf((float) 0.7);
                userDataLayout1.setVisibility(View.VISIBLE);
                userDataLayout2.setVisibility(View.GONE);
                // Safe to call on every visit to the apps tab because registration happens only
                // the first time.
                registerFragmentCallbacks();
                scrollView.setOnTouchListener((v, event) -> false);
                break;
            case "eduannpush":
                bgPic.setImageResource(R.drawable.kaohsiung_homepage_top_background2);
                contentLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                layoutParams.verticalBias = Float.valueOf((float) 0.8);
                userDataLayout1.setVisibility(View.GONE);
                userDataLayout2.setVisibility(View.VISIBLE);
                // Gives the channel banner a bottom margin of margin_double, converted to pixels.
                appChannelFragment.setBannerBottomMargin(getResources().getDimensionPixelOffset(R.dimen.margin_double));

                break;
            case "setting":

                // Setting shows its own panel and hides both cards and the top area. INVISIBLE
                // keeps the space of the second card and the top area, while GONE removes the
                // first card from the layout.
                settingLayout.setVisibility(View.VISIBLE);
                bgPic.setImageResource(R.drawable.kaohsiung_homepage_top_background2);

                userDataLayout1.setVisibility(View.GONE);
                userDataLayout2.setVisibility(View.INVISIBLE);
                topModelLayout.setVisibility(View.INVISIBLE);

                // Refreshes the version line, which includes the update time only if onSuccess2
                // has already appended it.
                updateVersionText();

                contentFrame.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("versionTitle", versionTitle);
                bundle.putString("versionContent", versionContent);

                AppLog.debug(logTag, "Bundle = " + bundle);
                // The version info is posted as a fragment result under "result" before the add or
                // replace. The fragment result API keeps a result until a listener registers, so
                // the settings fragment can receive it when it starts listening.
                fm.setFragmentResult("result", bundle);
                // Adds when the container is empty and replaces whatever fragment is there
                // otherwise.
                if (currentFragment == null) {
                    fmt.add(R.id.container, settingFragment);
                    fmt.commit();

                    break;
                } else {
                    fmt.replace(R.id.container, settingFragment);
                    fmt.commit();

                    break;
                }


        }

    }

    @Override
    protected void setBottomBarVisibility(int visibility) {
        // A tourist session always hides both cards, whatever visibility is requested.
        if (session.getRoleType().equals("tourist")) {
            userDataLayout1.setVisibility(View.GONE);
            userDataLayout2.setVisibility(View.GONE);
        } else {
            userDataLayout1.setVisibility(visibility);
            userDataLayout2.setVisibility(visibility);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The outer catch handles any failure in this method, such as bad JSON or a missing
            // class, by printing it and skipping the result.
            if (requestCode == roleRequestCode && resultCode == RESULT_OK) {
                // 檢查一下變數
                if (data != null) {
                    // Roles come back as JSON strings and are parsed into a new list that replaces
                    // roleList.
                    ArrayList<String> list = data.getStringArrayListExtra("roleList");
                    if (list != null) {
                        List<JSONObject> resultList = new ArrayList<>();
                        for (String role : list) {
                            resultList.add(new JSONObject(role));
                        }
                        roleList = resultList;

                        // If selectPosition is missing, the last stored position is reused; it
                        // starts at -1.
                        int position = data.getIntExtra("selectPosition", selectedRolePosition); // 選中的index位置
                        selectedRolePosition = position;
                        // The role at the chosen position is passed to applyBlurIfNeeded.
                        applyBlurIfNeeded((JSONObject) roleList.get(selectedRolePosition));
                    }
                }
            } else if (requestCode == moduleRequestCode && resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("select_module")) {
                    JSONObject appItem = new JSONObject(data.getStringExtra("select_module"));
                    // model_class comes back as text such as "class pkg.Foo"; removing the "class
                    // " prefix gives "pkg.Foo", which Class.forName turns back into a Class before
                    // the program is opened.
                    appItem.put("model_class", Class.forName(appItem.opt("model_class").toString().replace("class ", "")));
                    appsFragment.openProgramWith(appItem, appsLauncher);
                }
            } else if (requestCode == stdCameraRequestCode && resultCode == RESULT_OK) {
                // A successful camera capture reloads both avatars.
                refreshPhotos();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChanged(String tag, String key, String value) {

    }

    @Override
    public void onDataUpdated(String tag, String key) {

    }

    /*****************************/
    /************** 常用方法 **********/
    /*****************************/


    protected void onSwitchRole() {

    }

    /**
     * Registered recursively, so resumes of nested child fragments also trigger the callback.
     */
    private void registerFragmentCallbacks() {
        if (fragmentCallbacks == null) {
            AppLog.debug(logTag, "fragmentLifecycleCallbacks_has_regist");
            fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
                NestedScrollView nestedScroll;
                RecyclerView appsRecycler;
                View.OnLayoutChangeListener layoutListener = null;

                @Override
                public void onFragmentResumed(FragmentManager fm, Fragment f) {
                    super.onFragmentResumed(fm, f);

                    if (f instanceof HomepageAppsFragmentV2) {

                        // Reaches the apps fragment's list by fixed child positions: the
                        // container's first child, its second child (expected NestedScrollView),
                        // that view's first child, then that child's second child's first child
                        // (expected RecyclerView). Each intermediate view is cast to ViewGroup,
                        // and only the last two are type-checked.
                        ViewGroup container = (ViewGroup) contentFrame.getChildAt(0);
                        View middleView = container.getChildAt(1);
                        View ChildLayout = ((ViewGroup) middleView).getChildAt(0);
                        View innerRecyclerView2 = ((ViewGroup) ((ViewGroup) ChildLayout).getChildAt(1)).getChildAt(0);
                        if (middleView instanceof NestedScrollView && innerRecyclerView2 instanceof RecyclerView) {
                            nestedScroll = (NestedScrollView) middleView;
                            appsRecycler = (RecyclerView) innerRecyclerView2;

                            if (layoutListener == null) {
                                layoutListener = new View.OnLayoutChangeListener() {
                                    @Override
                                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                        // Example: if the scroll view is 800 px tall and its
                                        // content range is 1200 px, the content frame switches
                                        // from 0dp to WRAP_CONTENT and the listener removes
                                        // itself. If the range were 600 px, nothing changes and
                                        // the listener keeps waiting for later layouts.
                                        int scrollViewHeight = nestedScroll.getHeight();
                                        int appsRecyclerScrollRange = nestedScroll.computeVerticalScrollRange();

                                        // 內容超過可視範圍時，容器改為依內容決定高度

                                        if (appsRecyclerScrollRange > scrollViewHeight) {
                                            ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
                                            ((ConstraintLayout.LayoutParams) params).height = ConstraintLayout.LayoutParams.WRAP_CONTENT;

                                            appsRecycler.removeOnLayoutChangeListener(this);
                                        }
                                    }
                                };
                            }

                            // Removing before adding keeps exactly one copy of the listener when
                            // the fragment resumes again.
                            appsRecycler.removeOnLayoutChangeListener(layoutListener);
                            appsRecycler.addOnLayoutChangeListener(layoutListener);


                        }


                    }
                }


            };
            // Registration happens only inside the null check, so repeated calls add nothing.
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, true);
        }

    }

    // 開啟模組選擇頁面
    private void openModuleSelector(View v) {

        // Each module JSON is turned into a string so the list fits a string-array extra.
        // onActivityResult parses the chosen module back under moduleRequestCode.
        Intent module = new Intent();
        module.setClass(this, SelectModuleActivityV2.class);
        List<JSONObject> mList = ((HomepageAppsFragmentV2) appsFragment).getModuleList();
        ArrayList<String> values = new ArrayList<>();
        for (JSONObject app : mList) {
            values.add(app.toString());
        }

        module.putStringArrayListExtra("module_list", values);
        startActivityForResult(module, moduleRequestCode);
    }

    // 通過檢查後開啟條碼檢查頁面
    private void openQrcodeCheck(View v) {
        // The QR check screen opens only when the camera permission check returns true; otherwise
        // this method does nothing more.
        if (PermissionChecker.checkCameraPermission(this)) {
            Intent qrcodecheck = new Intent(this, QrcodeCheckActivity.class);
            qrScanLauncher.launch(qrcodecheck);
        }
    }

    // 顯示客服對話框
    private void openFeedback(View v) {
        // A new dialog object is created for each tap.
        CustomerServiceDialog customerServiceDialog = new CustomerServiceDialog();
        customerServiceDialog.showCustomerServiceDialog(this);
    }

    private void openAiChat(View v) {
        Intent intent = new Intent(this, AIChatActivity.class);
        startActivity(intent);
    }

    /**
     * The photo picker contract returns null when the user picks nothing, which only logs. A
     * picked URI is resolved to a file path, and an existing file is uploaded by role: std uses
     * the student record found by the session idno, sch uses the teacher id, and par uses the
     * child's student record. Other roles upload nothing, and a missing file shows an error
     * dialog.
     */
    private void handleSelectedImage(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            // 將 URI 轉成檔案路徑
            String selectedPhotoPath = FileUtil.getPath(this, uri);
            File loadFile = new File(selectedPhotoPath);
            if (loadFile.exists()) {
                String saveAlbumPhotoPath = loadFile.getAbsolutePath();
                String stdid;
                switch (session.getRoleType()) {
                    case "std":
                        stdid = String.valueOf(StudentRepository.getInstance(this).getStudent(session.getIdno()).getStdId());
                        uploadStdPhoto(saveAlbumPhotoPath, stdid);
                        break;
                    case "sch":
                        stdid = session.getTeacherId();
                        uploadTeaPhoto(saveAlbumPhotoPath, stdid);
                        break;

                    case "par":
                        stdid = String.valueOf(StudentRepository.getInstance(this).getStudent(session.getChildId()).getStdId());
                        uploadStdPhoto(saveAlbumPhotoPath, stdid);
                        break;
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("錯誤")
                        .setMessage("找不到檔案")
                        .setPositiveButton(R.string.confirm, null)
                        .show();

            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }


    /**
     * Opens the student info screen only when the permission map contains stdbasicmgt_direct;
     * without it the tap does nothing. The screen receives the student's idno, class name, seat
     * number and name.
     */
    private void openStudentInfo(StudentInfo my, String className, View v) {
        // 檢查權限
        if (AppGlobals.getInstance().getPermissionMap().containsKey("stdbasicmgt_direct")) {
            Intent intent = new Intent(this, StdInfoActivity.class);
            intent.putExtra("idno", my.getIdno());
            intent.putExtra("classname", className);
            intent.putExtra("no", my.getSeatNo());
            intent.putExtra("name", my.getName());
            startActivity(intent);
        }

    }

    /**
     * Lets a tap on the position text act like a tap on the primary photo.
     */
    private void clickPhotoView(View v) {
        picView1.performClick();
    }

    /**
     * Same permission check and extras as openStudentInfo; bound to the secondary card.
     */
    private void openStudentInfoFromTeacher(StudentInfo my, String className, View v) {
        // 檢查權限
        if (AppGlobals.getInstance().getPermissionMap().containsKey("stdbasicmgt_direct")) {
            Intent intent = new Intent(this, StdInfoActivity.class);
            intent.putExtra("idno", my.getIdno());
            intent.putExtra("classname", className);
            intent.putExtra("no", my.getSeatNo());
            intent.putExtra("name", my.getName());
            startActivity(intent);
        }

    }

    /**
     * A parent's views show the selected child's student photo. Every other role shows the account
     * photo. Both cards are updated so they stay in sync.
     */
    private void refreshPhotos() {
        if (session.getRoleType().equals("par")) {
            String my = session.getChildId();
            StudentRepository studentRepository = StudentRepository.getInstance(this);
            StudentInfo student = studentRepository.getStudent(my);
            AvatarLoader.loadStdPhoto(picView1, null, Integer.valueOf(student.getStdId()));
            AvatarLoader.loadStdPhoto(picView2, null, Integer.valueOf(student.getStdId()));
        } else {
            AvatarLoader.loadAccountPhoto(picView1);
            AvatarLoader.loadAccountPhoto(picView2);
        }
    }

    /**
     * Sets the configuration's fontScale and recomputes scaledDensity as fontScale times density,
     * then applies both to the base context's resources. Example: with density 2.0 and scale 1.0,
     * scaledDensity becomes 2.0, so sp text renders at the default size regardless of the system
     * font setting.
     */
    private void applyFontScale(float scale) {
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = scale; // 設定字體比例


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    // 設定圖層樣式
    private void applyShapeStyles() {
        // roleText2 gets rounded corners of half a margin, a one-pixel white stroke and padding.
        // accountLayout1 gets a white-to-grey background with a corner radius of 30 and asymmetric
        // padding.
        styleHelper.reset()
                .cornerRadius(halfMargin)
                .stroke(1f, "#ffffff")
                .stroke(1f, "#ffffff")
                .padding(0, 0, halfMargin, halfMargin)
                .applyTo(roleText2);
        styleHelper.reset()
                .backgroundColors("#ffffff", "#e8e8e8")
                .cornerRadius(30)
                .padding(quarterMargin, quarterMargin, marginDouble, margin)
                .applyTo(accountLayout1);
    }

    /**
     * Must run after setContentView, since every lookup reads the inflated layout. It also assigns
     * the inherited drawerLayout, rootLayout and contentFrame.
     */
    private void bindViews() {
        scrollView = findViewById(R.id.nestedScrollview);
        contentLayout = findViewById(R.id.layout);
        topModelLayout = findViewById(R.id.modeltopLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        rootLayout = findViewById(R.id.bg);

        contentFrame = findViewById(R.id.container);  /* V2 */
        bgPic = findViewById(R.id.bgPic);
        informationLayout = findViewById(R.id.informationLayout);
        picView1 = findViewById(R.id.picView1);
        uploadPhotoBtn = findViewById(R.id.uploadPhotoBtn);
        userDataLayout1 = findViewById(R.id.userdataLayout1);
        accountLayout1 = findViewById(R.id.accountLayout1);
        nameText1 = findViewById(R.id.nameText1);
        roleText1 = findViewById(R.id.roleText1);
        posNameText1 = findViewById(R.id.posenameText1);

        picView2 = findViewById(R.id.picView2);
        userDataLayout2 = findViewById(R.id.userdataLayout2);
        nameText2 = findViewById(R.id.nameText2);
        roleText2 = findViewById(R.id.roleText2);
        posNameText2 = findViewById(R.id.posenameText2);
        settingLayout = findViewById(R.id.settingLayout);
        versionText = findViewById(R.id.versionText);
    }

    /**
     * Registered during onCreate because activity result launchers have to be registered before
     * the activity is started. Every pick is routed to handleSelectedImage.
     */
    private void registerPhotoPicker() {
        photoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    handleSelectedImage(uri);
                }
        );
    }

    private void setupHooks() {
    }

    /**
     * Called on every resume. It resets the text to the label before sending the request, and the
     * response is handled under the getUpdateTime tag in onSuccess2. The request body is an empty
     * JSON object.
     */
    private void requestUpdateTime() {
        try {
            updateTimeText = "\n最後更新時間 ";
            JSONObject jsonObject = new JSONObject();
            ApiRequest3 apiRequest3 = new ApiRequest3(this);

            apiRequest3.request("getUpdateTime", session.getTargetUrlBase(), "b/xdata/u/xdataGetUpdateTime/xcode_data_sync", jsonObject, session.getAccessToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the version line from the version title, falling back to the session's version name,
     * then the update-time text if it is not blank, then a note about the minimum Android version.
     */
    private void updateVersionText() {
        String text = "目前版本 " + (StringUtil.isBlank(versionTitle) ? session.getVersionName() : versionTitle) + (StringUtil.isBlank(updateTimeText) ? "" : updateTimeText) + "\n為提供順暢的使用體驗，敬請使用Android 7以上版本";
        versionText.setText(text);
    }

    // 顯示【主要角色】資訊
    private void bindPrimaryUserCard(JSONObject authObj) {
        try {
            String roleKey = session.getRoleType(); // std 學生、sch 老師、par 家長
            final String classname = authObj.optString("classname");

            roleText1.setVisibility(View.VISIBLE);
            picView1.setImageResource(R.drawable.icon_account_default); //先顯示預設圖示
            nameText1.setText(authObj.optString("username"));
            roleText1.setText(authObj.optString("rolename"));
            posNameText1.setText(authObj.optString("posname").replace("\n", " "));

            if (roleKey.equals("par")) {
                String my = session.getChildId();
                StudentRepository studentRepository = StudentRepository.getInstance(this);
                StudentInfo student = studentRepository.getStudent(my);
                if (student != null) {
                    AvatarLoader.loadStdPhoto(picView1, null, Integer.valueOf(student.getStdId()));
                    picView1.setOnClickListener(v -> openStudentInfo(student, classname, v));
                    posNameText1.setOnClickListener(v -> clickPhotoView(v));
                } else {
                    AppLog.debug(logTag, "FATAL ERROR: 查無子女");
                }
            } else {
                AvatarLoader.loadAccountPhoto(picView1);
            }
            if (roleKey.equals("par") || roleKey.equals("std") || roleKey.equals("sch")) {
                uploadPhotoBtn.setVisibility(View.VISIBLE);
            } else {
                uploadPhotoBtn.setVisibility(View.GONE);
            }

            // The role screen's result returns under roleRequestCode and is handled in
            // onActivityResult.
            accountLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent roleChange = new Intent();
                    roleChange.setClass(HomepageActivityV2.this, SelectChangeRoleActivityV2.class);

                    //調整身分功能
                    startActivityForResult(roleChange, roleRequestCode);
                }
            });

            uploadPhotoBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        JSONArray jsonMessages = new JSONArray();
                        // The choice index matches this order: 0 opens the camera screen and 1
                        // opens the system gallery.
                        String[] pickerModes = {"相機", "圖片庫"};
                        for (String pickerText : pickerModes) {
                            JSONObject jsonMessage = new JSONObject();
                            jsonMessage.put("text", pickerText);
                            jsonMessages.put(jsonMessage);
                        }
                        StyledDialogBuilder.with(HomepageActivityV2.this)
                                .setCancelable(false)
                                .setTitle("請選擇照片來源")
                                .setJsonTextChoices(jsonMessages, (di, i, ji) -> {


                                    switch (i) {
                                        case 0:
                                            Intent intent = new Intent(HomepageActivityV2.this, StdCameraActivity.class);
                                            // The camera screen gets the id for the current role:
                                            // the session idno for std, the teacher id for sch,
                                            // and the child's idno for par. Its result under
                                            // stdCameraRequestCode triggers refreshPhotos.
                                            switch (roleKey) {
                                                case "std":
                                                    intent.putExtra("idno", session.getIdno());
                                                    break;
                                                case "sch":
                                                    intent.putExtra("teaid", session.getTeacherId());
                                                    break;

                                                case "par":
                                                    intent.putExtra("idno", StudentRepository.getInstance(HomepageActivityV2.this).getStudent(session.getChildId()).getIdno());
                                                    break;
                                            }

                                            intent.putExtra("mode", "0");
                                            startActivityForResult(intent, stdCameraRequestCode);
                                            break;
                                        case 1:
                                            // The gallery route goes through photoPickerLauncher,
                                            // which hands the chosen URI to handleSelectedImage.
                                            mediaPicker.pickImage(photoPickerLauncher);
                                            break;
                                    }
                                }).setCancelButton("取消", null).showChoiceDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // 顯示【次要角色】資訊
    private void bindSecondaryUserCard(JSONObject authObj) {
        // Mirrors the primary card, but keeps posname as is. For a parent, the whole card, not
        // just the photo, opens the child's info.
        try {
            String roleKey = session.getRoleType(); // std 學生、sch 老師、par 家長
            final String classname = authObj.optString("classname");

            roleText2.setVisibility(View.VISIBLE);
            picView2.setImageResource(R.drawable.icon_account_default); //先顯示預設圖示
            nameText2.setText(authObj.optString("username"));
            roleText2.setText(authObj.optString("rolename"));
            posNameText2.setText(authObj.optString("posname"));

            if (roleKey.equals("par")) {
                String my = session.getChildId();
                StudentRepository studentRepository = StudentRepository.getInstance(this);
                StudentInfo student = studentRepository.getStudent(my);
                if (student != null) {
                    AvatarLoader.loadStdPhoto(picView2, null, Integer.valueOf(student.getStdId()));
                    userDataLayout2.setOnClickListener(v -> openStudentInfoFromTeacher(student, classname, v));
                } else {
                    AppLog.debug(logTag, "FATAL ERROR: 查無子女");
                }
            } else {
                AvatarLoader.loadAccountPhoto(picView2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable progress dialog that only onSuccess2 or onFailure dismisses. All
     * parameter values are sent as strings, and the response comes back under the std_pic_upload
     * tag.
     */
    public void uploadStdPhoto(String imagePath, String stdid) {
        AppLog.debug(logTag, "saveStdImage");

        try {
            progressDialog2 = new ProgressDialog(this);
            progressDialog2.setCancelable(false);
            progressDialog2.setMessage("相片上傳中...");

            progressDialog2.show();


            JSONObject param = new JSONObject();
            param.put("db", "false");
            param.put("file", "true");
            param.put("scope", "private");
            param.put("overwrite", "false");
            param.put("stdid", stdid);
            param.put("auto_resize_disable", "false");

            UploadRequest uploadRequest = new UploadRequest(this);

            uploadRequest.upload("std_pic_upload", session.getTargetUrlBase(),
                    "oauth_upload/service/web-stdbasicmgt/app_std_pic_upload/save",
                    param, session.getAccessToken(), imagePath, stdid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Teacher version of the upload: same parameters except teaid, a different endpoint, and the
     * tea_pic_upload tag for its response.
     */
    public void uploadTeaPhoto(String imagePath, String teaid) {
        AppLog.debug(logTag, "saveTeaImage");

        try {
            progressDialog2 = new ProgressDialog(this);
            progressDialog2.setCancelable(false);
            progressDialog2.setMessage("相片上傳中...");
            progressDialog2.show();

            JSONObject param = new JSONObject();
            param.put("db", "false");
            param.put("file", "true");
            param.put("scope", "private");
            param.put("overwrite", "false");
            param.put("teaid", teaid);
            param.put("auto_resize_disable", "false");


            UploadRequest uploadRequest = new UploadRequest(this);
            uploadRequest.upload("tea_pic_upload", session.getTargetUrlBase(),
                    "oauth_upload/service/web-people/app_tea_pic_upload/save",
                    param, session.getAccessToken(), imagePath, teaid);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onFailure(String apiTag, String responseText, JSONObject resultObj) {
        // Dismisses the shared upload dialog on any failure, then shows an upload-failure message
        // only for the two photo tags.
        super.onFailure(apiTag, responseText, resultObj);

        if (progressDialog2 != null && progressDialog2.isShowing()) progressDialog2.dismiss();
        switch (apiTag) {
            case "std_pic_upload":
                Toast.makeText(this, "學生大頭照上傳失敗", Toast.LENGTH_SHORT).show();
                break;
            case "tea_pic_upload":
                Toast.makeText(this, "教師大頭照上傳失敗", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /*****************************/
    /************** MAIN **********/
    /*****************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //儲存原本字體比例，pause 與 destroy 時還原
        originalFontScale = getResources().getConfiguration().fontScale;

        //強制字體大小
        applyFontScale(defaultFontScale);
        // The font scale is forced before the base onCreate and setContentView, so the views are
        // inflated with it.
        super.onCreate(savedInstanceState);
        // Publishes this activity as the shared homepage instance on the base class.
        HomepageActivity.instance = this;
        // Inflation must come before bindViews, which looks up views in this layout.
        setContentView(R.layout.homepage_main_v2);
        mediaPicker = new FileUtil(this);
        tabManager = TabManager.create(this);

        /* 初始化 ViewStyler */
        styleHelper = ViewStyler.with(this);
        quarterMargin = styleHelper.getDimen(R.dimen.margin_quarter);
        halfMargin = styleHelper.getDimen(R.dimen.margin_half);
        margin = styleHelper.getDimen(R.dimen.margin);
        marginPlusHalf = styleHelper.getDimen(R.dimen.margin_plus_half);
        marginDouble = styleHelper.getDimen(R.dimen.margin_double);

        bindViews();
        // The fragments are created after the views are bound and before any tab is selected, so
        // selectTab always finds them set.
        appsFragment = HomepageAppsFragmentV2.newInstance();
        cardsFragment = HomepageCardsFragmentV2.newInstance();
        appChannelFragment = AppChannelFragment.newInstance();
        schoolSearchFragment = SchoolSearchFragment.newInstance();
        statFragment = StatFragment.newInstance();
        bigDataFragment = BigDataFragment.newInstance();
        settingFragment = HomepageSettingFragmentV2.newInstance();
        applyShapeStyles();
        setupHooks();
        // Must stay in onCreate so the launcher is registered before the activity starts.
        registerPhotoPicker();

        // 鎖定側邊選單為關閉
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onDestroy() {
        // Restores the font scale saved when the activity was created.
        super.onDestroy();

        //還原系統字體大小
        applyFontScale(originalFontScale);
    }

    @Override
    protected void onPause() {
        // Puts the saved system font scale back while another screen is in front; onResume forces
        // the default scale again.
        super.onPause();

        //還原系統字體大小
        applyFontScale(originalFontScale);
    }

    @Override
    protected void onResume() {
        // Reapplies the forced scale after the pause reset, and refreshes the update time on every
        // return to this screen.
        super.onResume();

        //強制字體大小
        applyFontScale(defaultFontScale);

        //取得更新時間
        requestUpdateTime();
    }
}
