/*
 * Top bar for the class-life screens. Setters only store a value and call apply, which does
 * nothing until onCreateView has inflated root, so a host can configure the bar right after
 * committing it. Each apply rebuilds every view from the stored fields. Clicks go to the handler:
 * the left icon to openSideBar or closePage, the right text and the right icon both to
 * onConfirmClick, and a filter chip to onFilterChanged. The preselected filter is reported when
 * the view is created, or at once if setFilterItems is called after that.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import callback.ChatMessageHandler;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 班級生活圈的上方列：左側返回（或選單）圖示、標題、右側文字或圖示，以及篩選項（{name, index}）。
 * 設定可在畫面建立前呼叫，建立後套用；點擊交給 ChatMessageHandler。
 */
public class TopBarFragment extends Fragment {
    private final ChatMessageHandler handler;
    private int leftIcon;
    /**
     * Set by whichever of setLeftIcon or setIcon was called last.
     */
    private boolean leftOpensMenu;
    /**
     * 0 means no icon, as with leftIcon.
     */
    private int rightIcon;
    private String title = "";
    /**
     * null hides the right text; an empty string still shows it.
     */
    private String rightText;
    private List<JSONObject> filterItems = new ArrayList<>();
    /**
     * Compared with each item's index field, not with its position in the list.
     */
    private int selectedIndex;
    private View root;

    public TopBarFragment() {
        this(null);
    }

    public TopBarFragment(ChatMessageHandler handler) {
        this.handler = handler;
    }

    /** 左側圖示，點擊返回 */
    public TopBarFragment setLeftIcon(int resId) {
        leftIcon = resId;
        leftOpensMenu = false;
        apply();
        return this;
    }

    /** 左側圖示，點擊開啟側欄 */
    public TopBarFragment setIcon(int resId) {
        leftIcon = resId;
        leftOpensMenu = true;
        apply();
        return this;
    }

    public TopBarFragment setTitle(String title) {
        this.title = title;
        apply();
        return this;
    }

    public TopBarFragment setRightText(String text) {
        rightText = text;
        apply();
        return this;
    }

    public TopBarFragment setRightIcon(int resId) {
        rightIcon = resId;
        apply();
        return this;
    }

    /** items 為 {name, index}；selectedIndex 為預選項的 index，畫面建立時回呼一次 */
    @SuppressWarnings("unchecked")
    public TopBarFragment setFilterItems(List items, int selectedIndex) {
        // null becomes an empty list, which hides the filter row.
        this.filterItems = items == null ? new ArrayList<>() : (List<JSONObject>) items;
        this.selectedIndex = selectedIndex;
        // Before the view exists, onCreateView applies and notifies instead, so either way the
        // preselection is reported when it can be shown.
        if (root != null) {
            apply();
            notifyFilter();
        }
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_comm_top_bar, container, false);
        apply();
        notifyFilter();
        return root;
    }

    private void notifyFilter() {
        for (JSONObject item : filterItems) {
            // Every item whose index equals selectedIndex is reported; if none match, the handler
            // is not called.
            if (item.optInt("index") == selectedIndex) {
                handler.onFilterChanged(item.optString("name"), selectedIndex);
            }
        }
    }

    private void apply() {
        if (root == null) return;
        ImageView leftImage = root.findViewById(R.id.img_top_left);
        // The left icon uses INVISIBLE, so the title keeps its place when it is absent, whereas
        // the right-side views use GONE.
        leftImage.setVisibility(leftIcon == 0 ? View.INVISIBLE : View.VISIBLE);
        if (leftIcon != 0) leftImage.setImageResource(leftIcon);
        leftImage.setOnClickListener(v -> {
            if (leftOpensMenu) {
                handler.openSideBar();
            } else {
                handler.closePage();
            }
        });

        ((TextView) root.findViewById(R.id.tv_top_title)).setText(title);

        TextView rightTextView = root.findViewById(R.id.tv_top_right);
        rightTextView.setVisibility(rightText == null ? View.GONE : View.VISIBLE);
        rightTextView.setText(rightText);
        rightTextView.setOnClickListener(v -> handler.onConfirmClick());

        ImageView rightImage = root.findViewById(R.id.img_top_right);
        rightImage.setVisibility(rightIcon == 0 ? View.GONE : View.VISIBLE);
        if (rightIcon != 0) rightImage.setImageResource(rightIcon);
        rightImage.setOnClickListener(v -> handler.onConfirmClick());

        LinearLayout filterLayout = root.findViewById(R.id.linear_top_filter);
        // The chips are rebuilt on each apply, so the selected state always follows selectedIndex.
        filterLayout.removeAllViews();
        filterLayout.setVisibility(filterItems.isEmpty() ? View.GONE : View.VISIBLE);
        for (final JSONObject item : filterItems) {
            TextView filterText = (TextView) LayoutInflater.from(root.getContext())
                    .inflate(R.layout.item_comm_top_filter, filterLayout, false);
            // optInt returns 0 for a missing index, so such an item counts as selected when
            // selectedIndex is 0.
            final int index = item.optInt("index");
            filterText.setText(item.optString("name"));
            filterText.setSelected(index == selectedIndex);
            filterText.setOnClickListener(v -> {
                // The new selection is stored and the row redrawn before the handler hears of it.
                selectedIndex = index;
                apply();
                handler.onFilterChanged(item.optString("name"), index);
            });
            filterLayout.addView(filterText);
        }
    }
}
