/*
 * Entry screen of the chat feature. It chooses between a manager list and a room list by chat
 * mode, and builds a navigation bar whose right-side buttons depend on the mode and the account
 * role. onCreate reads clsno and subno from the Intent and turns null into "". It then sets up the
 * bar and puts one of the two fragments into the content container. In school chat mode the
 * manager list is shown. Otherwise the room list is shown, seeded with clsno and subno, and the
 * same keys are forwarded to the broadcast screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppLog;

import app.core2.AccountManager;

import base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment.AppChatManagerListFragment;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment.AppChatRoomListFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AppChatMainActivity extends BaseActivity {
    private final String tag = "AppChatMainActivity";

    /**
     * Not null after onCreate. It is forwarded to the broadcast screen and the room list fragment.
     */
    private String clsNo = ""; // 從 Intent 帶入的 clsno
    private String subNo = ""; // 從 Intent 帶入的 subno

    private AppChatRoomListFragment roomListFragment;

    private void onStatisticClick(View view) {
        Intent intent = new Intent(this, AppChatManagerStatisticActivity.class);
        startActivity(intent);
    }

    // 開啟上下班時間設定
    private void onOffDutySettingClick(View view) {
        Intent intent = new Intent(this, AppChatOffDutySettingActivity.class);
        startActivity(intent);
    }

    // 開啟群組廣播
    private void onBroadcastClick(View view) {
        Intent intent = new Intent(this, AppChatBroadcastActivity.class);
        intent.putExtra("clsno", clsNo);
        intent.putExtra("subno", subNo);
        startActivity(intent);
    }

    // 顯示管理者頁面
    private void showManagerList() {
        showFragment(AppChatManagerListFragment.newInstance());
    }

    // 顯示使用者頁面
    private void showRoomList() {
        // A new fragment is created on every call and kept in roomListFragment. The keys are
        // handed over as a JSON object with clsno and subno.
        roomListFragment = AppChatRoomListFragment.newInstance();

        JSONObject selectedKeys = new JSONObject();

        try {
            selectedKeys.put("clsno", clsNo);
            selectedKeys.put("subno", subNo);
        }
        catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }

        roomListFragment.setSelectedKeys(selectedKeys);
        showFragment(roomListFragment);
    }

    /**
     * Replaces whatever is in the content container. commitAllowingStateLoss lets the commit go
     * through even after the state has been saved, but then the transaction can be lost if the
     * activity is restored.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_app_chat_room, fragment)
                .commitAllowingStateLoss();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        //左側返回按鈕
        navigationBar.setLeftView(
                NavigationBar.createButton(
                        this,
                        R.drawable.icon_chevron_left,
                        null,
                        null,
                        -1,
                        (View view) -> onBackClick(view)
                )
        );

        //標題
        navigationBar.setTitle(ChatUtils.APP_NAME);

        float iconSize = getResources().getDimension(R.dimen.pic_size);
        float titleSize = getResources().getDimension(R.dimen.text_size_title);
        float rightItemGutter = getResources().getDimension(R.dimen.margin_plus_half);

        // School chat mode gets only the statistics button. Otherwise the settings button is added
        // in parent chat mode, and the broadcast button is added for the "sch" role.
        if (ChatUtils.isSchoolChatMode()) {
            //管理者功能：查看統計
            navigationBar.setRightView(NavigationBar.createIconTextButton(this,
                    R.drawable.icon_app_chat_statistic,
                    iconSize,
                    iconSize,
                    -1,
                    "統計",
                    titleSize,
                    -1,
                    (view) -> onStatisticClick(view)
            ), rightItemGutter);
        } else {
            if (ChatUtils.isParentChatMode()) {
                // 顯示上下班時間設定按鈕
                navigationBar.setRightView(
                        NavigationBar.createButton(
                                this,
                                R.drawable.icon_app_chat_setting,
                                iconSize,
                                iconSize,
                                -1,
                                (view -> onOffDutySettingClick(view))
                        ),
                        rightItemGutter
                );
            }

            // 帳號類型為 sch 時顯示群組廣播按鈕
            if ("sch".equals(AccountManager.getInstance().getCurrentUser().getRole())) {
                // When both parent mode and the "sch" role apply, setRightView is called a second
                // time on the same bar, after the settings button.
                navigationBar.setRightView(
                        NavigationBar.createButton(
                                this,
                                R.drawable.icon_app_chat_broadcast,
                                iconSize,
                                iconSize,
                                -1,
                                (view -> onBroadcastClick(view))
                        ),
                        rightItemGutter
                );
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The bar is added to an empty container, or replaces one already there, for example after
        // the activity is recreated.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
        }
        transaction.commitAllowingStateLoss();
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_chat_main);

        clsNo = getIntent().getStringExtra("clsno");
        subNo = getIntent().getStringExtra("subno");

        // getStringExtra returns null for a missing extra. Normalising to "" keeps the JSON keys
        // and forwarded extras as strings.
        if (clsNo == null) {
            clsNo = "";
        }

        if (subNo == null) {
            subNo = "";
        }

        setupNavigationBar();

        // Uses the same mode check as setupNavigationBar, so the bar buttons and the fragment
        // shown stay consistent.
        if (ChatUtils.isSchoolChatMode()) {
            showManagerList();
        } else {
            showRoomList();
        }
    }
}
