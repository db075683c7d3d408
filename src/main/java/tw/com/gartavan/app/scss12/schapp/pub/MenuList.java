/*
 * Builds the homepage side menu: a title, a subtitle, a scrolling list of module names and five
 * fixed action entries below it. setMenuItems fills two parallel lists, the JSON items and their
 * prog_name labels, and the ArrayAdapter displays the label list. Every tap goes through openItem
 * to the activity's HomepageCallback.onMenuAction. Setters may run before the view exists, in
 * which case refreshViews does nothing and onCreateView applies the stored values.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.AppGlobals;
import app.core.HomepageCallback;

/**
 * 首頁側邊選單：標題、副標題與已開放的模組清單，點選開啟模組畫面。
 */
public class MenuList extends Fragment {
    /** 模組之後的固定項目：動作代碼（HomepageCallback.onMenuAction）與名稱 */
    private static final String[][] ACTIONS = {{"switch_role", "切換身分"}, {"setting", "設定"}, {"about", "關於"},
            {"guide", "操作說明"}, {"logout", "登出"}};
    /**
     * Same order and length as names, so one list position indexes both.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private String headerTitle = "";
    private String headerSubtitle = "";
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Backed by the names list itself, so notifyDataSetChanged shows any change made to names.
     */
    private ArrayAdapter<String> adapter;

    public MenuList() {
    }

    /**
     * Fills the menu from the user's program array before any view exists. When the system
     * recreates the fragment it uses the no-argument constructor, so the list stays empty until
     * setMenuItems is called.
     */
    public MenuList(Context context, AppGlobals globals) {
        setMenuItems(globals.buildUserProgramArray());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        subtitleView = new TextView(context);
        root.addView(titleView);
        root.addView(subtitleView);
        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        // Module rows report "prog", the item and its list position.
        listView.setOnItemClickListener((parent, view, position, id) -> openItem("prog", items.get(position), position));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // 固定項目在清單下方，不隨模組清單捲動
        for (String[] action : ACTIONS) {
            TextView actionView = new TextView(context);
            actionView.setText(action[1]);
            actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            actionView.setPadding(24, 16, 24, 16);
            // Fixed entries report their action code with an empty object and position -1.
            actionView.setOnClickListener(v -> openItem(action[0], new JSONObject(), -1));
            root.addView(actionView);
        }
        refreshViews();
        return root;
    }

    /**
     * 模組項目以 "prog" 交給首頁開啟；其後的固定項目以其動作代碼交給首頁。
     */
    private void openItem(String actionId, JSONObject item, int position) {
        if (getActivity() instanceof HomepageCallback) {
            ((HomepageCallback) getActivity()).onMenuAction(actionId, item, position);
        }
    }

    public void setMenuItems(JSONArray array) {
        items.clear();
        names.clear();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Non-object entries are skipped in both lists, so positions stay aligned.
                if (item == null) continue;
                items.add(item);
                names.add(item.optString("prog_name"));
            }
        }
        refreshViews();
    }

    public void setHeaderTitle(String title) {
        headerTitle = title == null ? "" : title;
        refreshViews();
    }

    public void setHeaderSubtitle(String subtitle) {
        headerSubtitle = subtitle == null ? "" : subtitle;
        refreshViews();
    }

    private void refreshViews() {
        // Null before onCreateView. The stored values are applied once the view is built.
        if (titleView == null) return;
        titleView.setText(headerTitle);
        subtitleView.setText(headerSubtitle);
        adapter.notifyDataSetChanged();
    }
}
