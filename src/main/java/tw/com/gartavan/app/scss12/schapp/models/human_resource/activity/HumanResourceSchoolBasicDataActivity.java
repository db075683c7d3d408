/*
 * Hosts HumanResourceInfoFragment below a navigation bar whose back button finishes the activity.
 * onCreate sets the layout, then initData places the bar in frame_navigation_bar and the fragment
 * in frame_container. The school list opens this screen with a schno extra, which is forwarded to
 * the fragment under the same key.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;

import app.core2.AccountManager;

import base.BaseActivity;

import user.UserInfo;

import tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment.HumanResourceInfoFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Shows HumanResourceInfoFragment on its own. When a schno extra is passed, the fragment is
 * given that school.
 */
public class HumanResourceSchoolBasicDataActivity extends BaseActivity {

    private AppGlobals appGlobals;
    private UserInfo user;

    private void initData() {
        appGlobals = AppGlobals.getInstance();
        user = AccountManager.getInstance().getCurrentUser();

        setupNavigationBar();
        addInfoFragment();
    }

    private void setupNavigationBar() {
        NavigationBar navigation = NavigationBar.newInstance();
        navigation.setTitle("人員權限管理" + "-" + "園所資料");

        View.OnClickListener onClick = this::onBackClick;
        navigation.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, onClick));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace works whether or not the bar container already holds a fragment. The commit
        // allows state loss, so it does not throw after state is saved.
        transaction.replace(R.id.frame_navigation_bar, navigation);
        transaction.commitAllowingStateLoss();
    }

    private void addInfoFragment() {
        Fragment infoFragment = HumanResourceInfoFragment.newInstance();

        // 從列表帶入的 schno
        Intent intent = getIntent();
        String schUuid = intent.getStringExtra("schno");

        //若傳入 schno，則傳遞給 HumanResourceInfoFragment
        if (schUuid != null && !schUuid.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("schno", schUuid);
            infoFragment.setArguments(args);
        }

        // replace clears whatever the container held, so running this again would not stack two
        // info fragments.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, infoFragment);
        // Plain commit, unlike the bar's commit. It runs from onCreate, before any state is saved.
        transaction.commit();
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_human_resource_school_basic_data);
        initData();
    }
}
