/*
 * Builds a horizontal row of equal-width tabs and reports tab taps to the hosting activity.
 * newInstance stores the tag array as a JSON string, plus the selected index, in the arguments.
 * onCreate parses the tag names into pendingTexts, and onCreateView builds one TextView per name.
 * Tapping a tab highlights it and then hands the index to the first matching host type. selectTab,
 * setTagText and setTopOffset change the bar from outside, and pendingTexts keeps the texts so a
 * rebuilt view shows the latest ones.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiCallback;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.HomepageActivity;

/**
 * 模組畫面的功能頁籤列：頁籤名稱取自每筆資料的 "tagName"。
 * 點擊頁籤時把索引交給 Activity 的 onTabSelected（AbsentActionListener、AbsentRefreshListener 或 ApiCallback）；
 * 首頁上的頁籤列是局端推播的頻道頁籤，交給首頁的 onChannelSelected。
 */
public class FunctionTag extends Fragment {
    private static final String ARG_TAGS = "tags";
    private static final String ARG_SELECTED = "selected";
    private static final int COLOR_SELECTED = Color.parseColor("#5399EB");
    private static final int COLOR_NORMAL = Color.parseColor("#666666");

    /**
     * Views of the current view hierarchy, rebuilt on every onCreateView and kept parallel to
     * pendingTexts.
     */
    private final List<TextView> tagViews = new ArrayList<>();
    /**
     * Tab texts that outlive the views, kept in tag order.
     */
    private final List<String> pendingTexts = new ArrayList<>();
    private LinearLayout root;
    private int selectedIndex;
    private int topOffset = 0;

    public static FunctionTag newInstance(JSONArray tags, int selectedIndex) {
        FunctionTag fragment = new FunctionTag();
        Bundle args = new Bundle();
        // A null array is stored as "[]", which gives an empty bar.
        args.putString(ARG_TAGS, tags == null ? "[]" : tags.toString());
        args.putInt(ARG_SELECTED, selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedIndex = getArguments() == null ? 0 : getArguments().getInt(ARG_SELECTED);
        try {
            // If an element is not an object, getJSONObject throws, and only the names before it
            // are kept.
            JSONArray tags = new JSONArray(getArguments() == null ? "[]" : getArguments().getString(ARG_TAGS, "[]"));
            for (int i = 0; i < tags.length(); i++) {
                pendingTexts.add(tags.getJSONObject(i).optString("tagName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setPadding(0, topOffset, 0, 0);
        // onCreateView can run again for the same fragment, so the old views are dropped before
        // rebuilding.
        tagViews.clear();
        // 12dp converted to pixels; for example, density 2.0 gives 24 px.
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < pendingTexts.size(); i++) {
            final int index = i;
            TextView tag = new TextView(context);
            tag.setText(pendingTexts.get(i));
            tag.setGravity(Gravity.CENTER);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tag.setPadding(0, pad, 0, pad);
            tag.setOnClickListener(v -> onTagClick(index));
            // Width 0 with weight 1 splits the row evenly among the tabs.
            root.addView(tag, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tagViews.add(tag);
        }
        // A selected index outside the tab range leaves every tab unhighlighted.
        updateSelection();
        return root;
    }

    private void onTagClick(int index) {
        selectTab(index);
        Object host = getActivity();
        // The homepage is checked first, so it gets onChannelSelected even if it also implements a
        // listener type. Otherwise only the first matching interface is called.
        if (host instanceof HomepageActivity) {
            ((HomepageActivity) host).onChannelSelected(index);
        } else if (host instanceof AbsentActionListener) {
            ((AbsentActionListener) host).onTabSelected(index);
        } else if (host instanceof AbsentRefreshListener) {
            ((AbsentRefreshListener) host).onTabSelected(index);
        } else if (host instanceof ApiCallback) {
            ((ApiCallback) host).onTabSelected(index);
        }
    }

    /** 只改變標示的頁籤，不通知 Activity */
    public void selectTab(int index) {
        selectedIndex = index;
        updateSelection();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setTagText(int index, String text) {
        // Out-of-range indexes are ignored. A text set before the view exists is shown when the
        // view is built.
        if (index < 0 || index >= pendingTexts.size()) return;
        pendingTexts.set(index, text);
        if (index < tagViews.size()) {
            tagViews.get(index).setText(text);
        }
    }

    /** 頁籤列上方留白（px） */
    public void setTopOffset(int offsetPx) {
        topOffset = offsetPx;
        // Before onCreateView the offset is only stored, and it is applied when the root is built.
        if (root != null) {
            root.setPadding(0, topOffset, 0, 0);
        }
    }

    private void updateSelection() {
        for (int i = 0; i < tagViews.size(); i++) {
            TextView tag = tagViews.get(i);
            boolean selected = i == selectedIndex;
            tag.setSelected(selected);
            tag.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            tag.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
