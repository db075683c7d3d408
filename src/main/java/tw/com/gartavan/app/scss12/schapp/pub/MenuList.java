package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.content.Intent;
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

/**
 * 首頁側邊選單：標題、副標題與已開放的模組清單，點選開啟模組畫面。
 */
public class MenuList extends Fragment {
    private final List<JSONObject> items = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private String headerTitle = "";
    private String headerSubtitle = "";
    private TextView titleView;
    private TextView subtitleView;
    private ArrayAdapter<String> adapter;

    public MenuList() {
    }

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
        listView.setOnItemClickListener((parent, view, position, id) -> openItem(items.get(position)));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        refreshViews();
        return root;
    }

    private void openItem(JSONObject item) {
        Object modelClass = item.opt("model_class");
        if (modelClass instanceof Class && getActivity() != null) {
            Intent intent = new Intent(getActivity(), (Class<?>) modelClass);
            intent.putExtra("prog_name_en", item.optString("prog_name_en"));
            startActivity(intent);
        }
    }

    public void setMenuItems(JSONArray array) {
        items.clear();
        names.clear();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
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
        if (titleView == null) return;
        titleView.setText(headerTitle);
        subtitleView.setText(headerSubtitle);
        adapter.notifyDataSetChanged();
    }
}
