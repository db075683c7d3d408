/*
 * Adapts the default home activity through its hooks: it swaps in the V3 layout, creates a
 * settings fragment after the parent binds its views, and adds a settings tab to the parent's tab
 * list. When a tab is chosen, the parent switches first. This class then shows the settings
 * fragment if the chosen tab's tag is setting.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import app.core.ApiErrorListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Home screen variant 3 (flags 14, 15 and 17): the default home plus a settings tab holding
 * HomepageSettingFragmentV3.
 */
public class HomepageActivityV3 extends HomePageNewActivity implements ApiErrorListener {

    private HomepageSettingFragmentV3 settingFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.homepage_main_v3;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // super.bindViews runs first, and the settings fragment is created each time bindViews
        // runs.
        settingFragment = HomepageSettingFragmentV3.newInstance();
    }

    @Override
    protected void addExtraTabs(List tabs) throws JSONException {
        // The settings tab uses the same icon for its first and third drawable arguments and a
        // separate one for the selected state.
        tabs.add(createTabItemSimple("setting", "設定", R.drawable.icon_tab_setting, R.drawable.icon_tab_setting_selected, R.drawable.icon_tab_setting));
    }

    @Override
    public void selectTab(int tabId) {
        super.selectTab(tabId);
        // The range check protects tabList.get. An out-of-range id still reaches super.selectTab
        // but shows nothing extra here.
        if (tabId < 0 || tabId >= tabList.size()) return;
        if ("setting".equals(((JSONObject) tabList.get(tabId)).optString("tag"))) {
            showSettingFragment(settingFragment);
        }
    }
}
