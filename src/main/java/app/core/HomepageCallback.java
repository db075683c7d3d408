/*
 * Hooks for the home page. The container and menu-listener getters default to null, so callers
 * must check for null; data and menu events default to doing nothing.
 */
package app.core;

import android.view.View;
import android.widget.FrameLayout;
import org.json.JSONObject;

/**
 * 首頁內容容器、選單與資料變動的回呼。
 */
public interface HomepageCallback {
    default FrameLayout getContainer() { return null;
    }

    default View.OnClickListener getMenuClickListener() { return null;
    }

    default void onDataChanged(String tag, String key, String value) {
    }

    default void onDataUpdated(String tag, String key) {
    }

    default void onMenuAction(String actionId, JSONObject actionItem, int count) {
    }
}
