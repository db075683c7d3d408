package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The apps tab of HomepageActivityV2: the default apps grid in the V2 layout (the grid sits in a
 * NestedScrollView, see HomepageActivityV2.registerFragmentCallbacks). It also gives the module
 * picker the current program list, and pauses the banner while the screen is touched.
 */
public class HomepageAppsFragmentV2 extends HomepageAppsFragment {

    public static HomepageAppsFragmentV2 newInstance() {
        return new HomepageAppsFragmentV2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homepage_apps_v2, container, false);
    }

    @Override
    protected int getSpanCount() {
        return 3;
    }

    /**
     * The programs shown in the grid, in their current order.
     */
    public List<JSONObject> getModuleList() {
        return new ArrayList<>(programs);
    }

    public void onActivityTouchEvent(MotionEvent ev) {
        if (banner == null) return;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                banner.stop();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                banner.start();
                break;
            default:
                break;
        }
    }
}
