/*
 * Builds the home screen when the base class asks for it through setupHomeFragments: the layout is
 * set, the drawer, root and container views are bound, and a top bar with a menu button goes into
 * modeltopLayout. buildTabList turns the session's role into tab data, then lets a variant append
 * tabs, and createTabFragment hands them to TabFragment with this class's item type. Taps on
 * drawer rows come back through onMenuAction, which starts a screen or dialog and then closes the
 * drawer. Variants override getLayoutId, bindViews, getTabItemType and addExtraTabs, and reuse
 * showSettingFragment for their own settings tab.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;
import app.core.HomepageCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.RoleManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The default home screen: a drawer menu, a top bar and a tab strip over one fragment container.
 * The custom variants V1, V3 and V4 extend it and change the layout, the tabs and the settings tab.
 */
public class HomePageNewActivity extends HomepageActivity implements HomepageCallback {

    /**
     * A variant's layout must still hold the ids looked up here and in setupHomeFragments and
     * setBottomBarVisibility: drawer_layout, bg, container, modeltopLayout and switchTabLayout.
     */
    protected int getLayoutId() {
        return R.layout.homepage_main;
    }

    /**
     * Item type of the tab strip (see TabFragment).
     */
    protected int getTabItemType() {
        return 1;
    }

    /**
     * Must run after setContentView, since findViewById only sees the current layout; V4 calls
     * super here and then builds its settings fragment.
     */
    protected void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        rootLayout = findViewById(R.id.bg);
        contentFrame = findViewById(R.id.container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void setupHomeFragments() {
        // The layout is set here, because the base class builds the home inside its onCreate.
        setContentView(getLayoutId());
        // bindViews follows setContentView at once, so both this class's and a variant's view
        // lookups find the new layout's views.
        bindViews();

        navigationBar = NavigationBar.newInstance();
        // The menu button opens the start drawer, the same handler getMenuClickListener returns.
        View menuButton = NavigationBar.createButton(this, R.drawable.icon_menu, null, null, -1, this::openDrawer);
        menuButton.setId(R.id.menuBtn);
        navigationBar.setLeftView(menuButton);
        String title = getString(R.string.app_name);
        // Tourists and the "crd" role keep the app name; every other role sees its display title.
        // For a "tourist" session the bar shows app_name while the drawer header shows the notice
        // that visitors can only see some functions.
        if (!"tourist".equals(session.getRoleType()) && !"crd".equals(session.getRoleType())) {
            title = session.getDisplayTitle();
        }
        navigationBar.setTitle(title);
        menuList.setHeaderTitle("tourist".equals(session.getRoleType()) ? "訪客身分僅能查看部分功能" : title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Added on the first build, replaced when a fragment already fills modeltopLayout, such as
        // one the fragment manager restored, so only one bar stays in the slot.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    @Override
    protected MenuList createMenuList(Context context, AppGlobals globals) {
        return new MenuList(context, globals);
    }

    @Override
    protected void setBottomBarVisibility(int visibility) {
        // While hideTabs is set, the tab strip keeps its visibility whatever value is asked for.
        if (!hideTabs) {
            findViewById(R.id.switchTabLayout).setVisibility(visibility);
        }
    }

    @Override
    protected void refreshHome() {
        // The drawer subtitle is the user's posname; optString gives an empty string when the key
        // is missing.
        JSONObject authObj = apiHelper.getUserInfo();
        menuList.setHeaderSubtitle(authObj.optString("posname"));
    }

    @Override
    protected TabFragment createTabFragment(String[] items, int selected, int limit) {
        return TabFragment.newInstance(items, selected, limit, getTabItemType());
    }

    @Override
    protected List buildTabList() {
        // A fresh list on every call, returned and also kept in tabList, which V4's selectTab
        // reads by index.
        tabList = new ArrayList();
        try {
            tabList.add(createTabItemSimple("apps", "首頁", R.drawable.icon_tab_apps, R.drawable.icon_tab_apps_selected, R.drawable.icon_tab_apps));
            // The order fixes each tab's index: apps 0, cards 1, schsearch 2, eduannpush 3, then a
            // variant's tabs. A tourist gets no cards tab, so schsearch becomes 1, eduannpush 2,
            // and V4's setting tab 3 instead of 4.
            if (!"tourist".equals(session.getRoleType())) {
                tabList.add(createTabItemSimple("cards", "今日資訊", R.drawable.icon_tab_cards, R.drawable.icon_tab_cards_selected, R.drawable.icon_tab_cards));
            }
            tabList.add(createTabItemSimple("schsearch", "學校查詢", R.drawable.icon_tab_schsearch, R.drawable.icon_tab_schsearch_selected, R.drawable.icon_tab_schsearch));
            // Only this tab carries a count, the unreadCount value at the moment the list is
            // built.
            tabList.add(createTabItem("eduannpush", "局端推播", R.drawable.icon_tab_eduannpush, R.drawable.icon_tab_eduannpush_selected, R.drawable.icon_tab_eduannpush, unreadCount));
            addExtraTabs(tabList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabList;
    }

    /**
     * Variants add their own tabs (for example "setting") after the common ones.
     */
    protected void addExtraTabs(List tabs) throws JSONException {
    }

    /**
     * Shows a settings fragment in the container and hands it the version texts under "result".
     */
    protected void showSettingFragment(Fragment settingFragment) {
        // The version texts are posted as a fragment result under "result" before the transaction;
        // the fragment manager keeps the latest bundle for that key until a listener for it is
        // registered and started, so the fragment added below still receives it.
        Bundle bundle = new Bundle();
        bundle.putString("versionTitle", versionTitle);
        bundle.putString("versionContent", versionContent);
        FragmentManager fm = getSupportFragmentManager();
        fm.setFragmentResult("result", bundle);
        // The container is made visible before the fragment goes in, whatever visibility it had.
        contentFrame.setVisibility(View.VISIBLE);
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever fragment the container holds, so the settings fragment takes
        // its place.
        if (fm.findFragmentById(R.id.container) == null) {
            ft.add(R.id.container, settingFragment);
        } else {
            ft.replace(R.id.container, settingFragment);
        }
        ft.commit();
    }

    /**
     * Lets other screens and fragments open the drawer with the same handler as the menu button.
     */
    public View.OnClickListener getMenuClickListener() {
        return this::openDrawer;
    }

    public FrameLayout getContainer() {
        return contentFrame;
    }

    /**
     * Handles a tap on a drawer menu row.
     */
    public void onMenuAction(String actionId, JSONObject actionItem, int count) {
        // Each known id starts its screen or dialog; an unknown id does nothing but the drawer
        // close below.
        switch (actionId) {
            case "prog":
                // The program opens through the apps tab with appsLauncher, so its result comes
                // back to that launcher.
                appsFragment.openProgramWith(actionItem, appsLauncher);
                break;
            case "switch_role":
                startActivity(new Intent(this, RoleManagerActivity.class));
                break;
            case "setting":
                // The settings screen gets the version texts as Intent extras, the same keys
                // showSettingFragment puts in its fragment result.
                Intent settingIntent = new Intent(this, SettingActivity.class);
                settingIntent.putExtra("versionTitle", versionTitle);
                settingIntent.putExtra("versionContent", versionContent);
                startActivity(settingIntent);
                break;
            case "about":
                // A blank version title falls back to the session's version name, and blank
                // content to a notice that there is no information for this version.
                new AlertDialog.Builder(this)
                        .setTitle(StringUtil.isBlank(versionTitle) ? session.getVersionName() : versionTitle)
                        .setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent)
                        .setPositiveButton("確定", null)
                        .show();
                break;
            case "guide":
                startActivity(new Intent(this, GuideActivity.class));
                break;
            case "logout":
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("確認登出?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The session is reset only on confirm; cancel just closes the
                                // dialog.
                                resetSession(true);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
                break;
            default:
                break;
        }
        // Runs after every action, including unknown ids, and closes the drawer only if it is
        // open.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Target of the menu button and getMenuClickListener; the tapped view is ignored.
     */
    private void openDrawer(View v) {
        drawerLayout.openDrawer(GravityCompat.START);
    }
}
