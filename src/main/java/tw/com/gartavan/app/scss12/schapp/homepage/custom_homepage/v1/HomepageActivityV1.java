/*
 * Adapts the default home activity through its override hooks: it swaps in the V1 layout, sets the
 * tab item type, creates the V1 fragments, wires the speech button and adds a settings tab. The
 * parent calls addExtraTabs while building its tab list and calls selectTab when a tab is chosen.
 * This class lets the parent switch tabs first, then shows the settings fragment when the chosen
 * tab's tag is setting.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.content.Intent;
import android.view.View;

import headshot.HeadShotChangeManager;
import host.HostListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Home screen variant 1 (flag 3): tab strip of item type 4 beside a speech button, and a settings
 * tab holding HomepageSettingFragmentV1.
 */
public class HomepageActivityV1 extends HomePageNewActivity implements HostListener {

    private HomepageSettingFragmentV1 settingFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.homepage_main_v1;
    }

    @Override
    protected int getTabItemType() {
        return 4;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        settingFragment = HomepageSettingFragmentV1.newInstance();
        // This replaces the inherited cardsFragment field with the V1 version, which draws its
        // rows through its own adapter.
        cardsFragment = HomepageCardsFragmentV1.newInstance();
        // The settings tab's 更換大頭照 row runs the shared head-shot manager on this screen.
        HeadShotChangeManager.getInstance().attach(this, null);
        View speechBtn = findViewById(R.id.speechBtn);
        speechBtn.setOnClickListener(v -> startActivity(new Intent(this, AIChatActivity.class)));
    }

    @Override
    protected void addExtraTabs(List tabs) throws JSONException {
        tabs.add(createTabItemSimple("setting", "設定", R.drawable.icon_tab_setting, R.drawable.icon_tab_setting_selected, R.drawable.icon_tab_setting));
    }

    @Override
    public void selectTab(int tabId) {
        super.selectTab(tabId);
        // The range check protects tabList.get. An out-of-range id still reaches super.selectTab
        // but shows nothing extra here.
        if (tabId < 0 || tabId >= tabList.size()) return;
        // Each tab entry is a JSONObject, and only the one whose tag is setting opens the settings
        // fragment.
        if ("setting".equals(((JSONObject) tabList.get(tabId)).optString("tag"))) {
            showSettingFragment(settingFragment);
        }
    }
}
