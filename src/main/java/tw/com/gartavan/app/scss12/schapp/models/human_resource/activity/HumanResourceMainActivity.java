/*
 * Hosts the human-resource management screen: a navigation bar with a back button and, for schools
 * not flagged by HumanResourceUtils.isTestSchool, a four-tab strip that switches between four
 * fragments in one container. onCreate sets the layout and calls initData. initData reads the
 * current user, takes the fragment manager, and then either redirects to
 * HumanResourceSchoolListActivity or builds the tabs. Switching tabs keeps every fragment it has
 * shown attached and only hides or shows them, so each tab keeps its state while the activity
 * lives. The fragments list and selectedTab are the state shared by setupTabs and selectTab.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core2.AccountManager;

import app.hr.HumanResourceUtils;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import user.UserInfo;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HumanResourceMainActivity extends BaseActivity {
    private FragmentManager fragmentManager;
    /**
     * Indexed by tab position. Entries are added in the same order as tabTitles, so position n of
     * the tab strip maps to element n.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * -1 means nothing has been shown yet. It lets the first selectTab(0) pass the early return
     * and skips hiding a previous fragment.
     */
    private int selectedTab = -1;

    private UserInfo session;

    private void selectTab(int position) {
        // Re-selecting the current tab returns before any transaction is built.
        if (selectedTab == position) return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragments.get(position);
        // 如果是還沒被 add 過的，就 add 進去；被 add 過的就直接 show
        if (!fragment.isAdded()) transaction.add(R.id.frame_content, fragment);

        // 隱藏先前選取的 Fragment
        if (selectedTab != -1) transaction.hide(fragments.get(selectedTab));
        transaction.show(fragment);
        transaction.commit();

        // Stored after the transaction is committed. The next call uses it to find the fragment to
        // hide.
        selectedTab = position;
    }

    private void setupTabs() {
        // Fragments restored into the container after recreation are dropped; new ones are added below.
        FragmentTransaction cleanup = fragmentManager.beginTransaction();
        // Removing restored copies keeps them from overlapping the fresh instances created below,
        // since selectTab only hides and shows fragments held in the fragments list.
        for (Fragment restored : fragmentManager.getFragments()) {
            if (restored.getId() == R.id.frame_content) cleanup.remove(restored);
        }
        cleanup.commit();

        // Order here must match tabTitles. For example, tapping the third title calls
        // selectTab(2), which shows the third fragment added.
        fragments.add(tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment.HumanResourceInfoFragment.newInstance()); //園所資料
        fragments.add(tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment.HumanResourceAuthFragment.newInstance()); //職務權限
        fragments.add(tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment.HumanResourceTeacherFragment.newInstance()); //人員管理
        fragments.add(tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment.HumanResourceClassFragment.newInstance()); //班級管理

        FrameLayout frameTab = findViewById(R.id.frame_tab);

        // 設定 Tab 資料
        String[] tabTitles = {"園所資料", "職務權限", "人員管理", "班級管理"};

        SchTabLayout tabLayout = new SchTabLayout(this)
                .setSelectedTextColor(Color.parseColor("#415072"))
                .setUnselectedTextColor(Color.parseColor("#727272"))
                .setIndicatorColor(Color.parseColor("#465e8d"))
                .setSelectedBgColor(Color.parseColor("#FFFFFF"))
                .setUnselectedBgColor(Color.parseColor("#E8EAEB"))
                .setIndicatorHeight(5)
                .setBoldSelected(false)
                .setTextSize(15f)
                .setOnTabSelectedListener(this::selectTab)
                .setTabs(tabTitles);

        // 將 TabLayout 加入容器
        frameTab.removeAllViews();
        // The container is cleared first, so it holds only this one tab strip.
        frameTab.addView(tabLayout);

        // 初始選取第一個 Tab
        tabLayout.selectTab(0);
    }

    private void initData() {
        session = AccountManager.getInstance().getCurrentUser();
        // Must be set before setupNavigationBar and setupTabs, which both use it.
        fragmentManager = getSupportFragmentManager();

        setupNavigationBar();

        // 試用學校改導向學校選單
        if (HumanResourceUtils.isTestSchool(session)) {
            // The activity finishes right after starting the school list, so setupTabs never runs
            // on this branch.
            Intent it = new Intent(this, HumanResourceSchoolListActivity.class);
            startActivity(it);
            finish();
        } else {
            setupTabs();
        }
    }


    private void onBackClick(View view) {
        finish();
    }

    private void setupNavigationBar() {
        NavigationBar navigation = NavigationBar.newInstance();
        View.OnClickListener backClick = this::onBackClick;
        navigation.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, backClick));
        navigation.setTitle("人員權限管理");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the bar when the top container is empty and replaces it otherwise. Both paths
        // commit allowing state loss, so a commit after state has been saved does not throw.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigation);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigation);
            transaction.commitAllowingStateLoss();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_human_resource_main);
        initData();
    }
}
