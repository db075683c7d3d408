package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.os.Bundle;

import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;

/**
 * The bottom tab bar of HomepageActivityV2: all tabs in one row, each its icon (selected or not)
 * with its unread badge (TabFragment item type 1, which also selects the first tab when shown).
 */
public class HomepageTabFragmentV2 extends TabFragment {

    public static HomepageTabFragmentV2 newInstance(String[] list, int index) {
        HomepageTabFragmentV2 fragment = new HomepageTabFragmentV2();
        Bundle args = new Bundle();
        args.putStringArray("jsons", list);
        args.putInt("index", index);
        args.putInt("numPerView", Math.max(1, list.length));
        args.putInt("item_type", 1);
        fragment.setArguments(args);
        return fragment;
    }
}
