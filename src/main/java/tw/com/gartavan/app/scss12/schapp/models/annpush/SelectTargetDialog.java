/*
 * Shows a dialog where the user picks targets from one or more groups of key/value JSON items,
 * drawn as two-column checkboxes in a flow layout, with tabs when there is more than one group.
 * The constructor sizes the window to 90% of screen width, loads the preselected keys into the
 * selection map, then binds views, which builds the tabs and fills the list. Every group shares
 * one selection map keyed by item key, so switching tabs or changing the search text redraws the
 * checkboxes without losing choices. Confirm passes the listener the selected items in map order,
 * then dismisses.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.core.AppGlobals;

import flow.FlowViewHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 【對象選取 Dialog】
 */
public class SelectTargetDialog extends Dialog {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final AppGlobals appGlobals = AppGlobals.getInstance();
    private final List<TargetGroup> mGroups;
    private final OnTargetSelectListener mListener;

    private LinearLayout layoutDialog;
    private RelativeLayout layoutTitle;
    private SchTabLayout tabLayout;
    private TagFlowLayout flowLayout;
    private ImageView imgClose;
    private AlleTextView tvCancel;
    private AlleTextView tvConfirm;
    private ScrollView scrollContent;
    private LinearLayout searchLayout;
    private LinearLayout searchInputLayout;
    private EditText searchInputEdit;
    private ImageView searchBtn;


    private int mCurrentGroupIndex = 0;
    /**
     * Keyed by the item's "key" string, and insertion-ordered, so onConfirm lists items in the
     * order they were preselected or checked. Unchecking and rechecking an item moves it to the
     * end. A key that appears in two groups has a single entry, so it shows as checked in both.
     */
    private final LinkedHashMap<String, JSONObject> mSelectedMap = new LinkedHashMap<>();

    private int margin;
    private int itemWidth;


    public SelectTargetDialog(Context context,
                              List<TargetGroup> groups,
                              Set<String> preselected,
                              OnTargetSelectListener listener) {
        super(context);
        this.mContext = context;
        this.mGroups = groups;
        this.mListener = listener;
        mInflater = LayoutInflater.from(context);

        View root = mInflater.inflate(R.layout.dialog_annpush_select_target, null);
        setContentView(root);
        setCancelable(true);

        float percent = 0.90f;
        int dialogWidth = Math.round(appGlobals.getScreenWidth() * percent);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = dialogWidth;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(lp);
        }

        int parentPadding = (int)  mContext.getResources().getDimension(R.dimen.margin);
        margin = (int)  mContext.getResources().getDimension(R.dimen.margin);
        // Fits two items per row, since each item also adds a right margin. Example: screen width
        // 1080 gives a dialog width of 972; with margin 24 the result is (972 - 48 - 48) / 2 - 1 =
        // 437. Two items then take 2 × (437 + 24) = 922 px of the 924 px inside the padding.
        itemWidth = (dialogWidth - parentPadding * 2- margin  * 2  ) / 2 - 1 ;
        // Must run before bindViews, because bindViews ends in populateItems, which reads
        // mSelectedMap to set each checkbox's state.
        preselect(preselected);
        bindViews(root);
    }

    private void adjustScrollHeight() {
        // Resets the height to WRAP_CONTENT so the scroll view measures its full new content, not
        // a height capped by an earlier call.
        ViewGroup.LayoutParams lp = scrollContent.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        scrollContent.setLayoutParams(lp);

        // Posted so the cap is computed after the layout pass, when getHeight returns real sizes
        // for the new content.
        scrollContent.post(this::limitScrollHeight);
    }

    private void bindViews(View root) {
        layoutDialog = root.findViewById(R.id.layout_dialog);
        layoutTitle = root.findViewById(R.id.layout_title);
        tabLayout = root.findViewById(R.id.layout_tab);
        flowLayout = root.findViewById(R.id.flowLayout);
        scrollContent = root.findViewById(R.id.scrollContent);
        searchLayout = root.findViewById(R.id.searchLayout);
        searchInputLayout = root.findViewById(R.id.searchInputLayout);
        searchInputEdit = root.findViewById(R.id.searchInputEdit);
        searchBtn = root.findViewById(R.id.searchBtn);
        imgClose = root.findViewById(R.id.img_close);
        tvCancel = root.findViewById(R.id.tv_cancel);
        tvConfirm = root.findViewById(R.id.tv_confirm);

        // One radius is used for the dialog, the title's top corners and the buttons, so their
        // corners match.
        float radiusDp = ViewStyler.with( mContext).getDimen(R.dimen.margin);

        ViewStyler.with( mContext)
                .backgroundColor("#FFFFFF")
                .cornerRadius(radiusDp)
                .applyTo(layoutDialog);

        ViewStyler.with( mContext)
                .backgroundColor("#007BA1")
                .cornerRadii(radiusDp, radiusDp, 0f, 0f)
                .applyTo(layoutTitle);

        ViewStyler.with( mContext)
                .backgroundColor("#FFFFFF")
                .stroke(1.0f, "#AEAEAE")
                .cornerRadius(radiusDp)
                .padding(4.0f, 4.0f, 12.0f, 12.0f)
                .applyTo(tvCancel);

        ViewStyler.with( mContext)
                .backgroundColor("#007BA1")
                .cornerRadius(radiusDp)
                .padding(4.0f, 4.0f, 12.0f, 12.0f)
                .applyTo(tvConfirm);
        ViewStyler.with( mContext)
                .backgroundColor("#e8e8e8")
                .cornerRadius(radiusDp)
                .applyTo(searchInputLayout);


        tvCancel.setTextColor(Color.parseColor("#273C81"));
        tvConfirm.setTextColor(Color.WHITE);



        // ── 綁定事件
        imgClose.setOnClickListener(this::onCloseClick);
        tvCancel.setOnClickListener(this::onCancelClick);
        tvConfirm.setOnClickListener(this::onConfirmClick);
        searchBtn.setOnClickListener(this::onSearchClick);

        // Only onTextChanged re-filters, so the list is rebuilt on every keystroke as well as on
        // the search button.
        searchInputEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                populateItems(mCurrentGroupIndex);
            }
            @Override public void afterTextChanged(Editable s) {}
        });


        // ── 建立 Tab
        setupTabs();
    }

    /** 限制捲動區高度，避免 Dialog 超過螢幕高度的 80% */
    private void limitScrollHeight() {
        int screenH = appGlobals.getScreenHeight();
        float maxPercent = 0.8f;
        int maxHeight = (int) (screenH * maxPercent);

        int dialogHeight = layoutDialog.getHeight();
        // If the dialog already fits within 80% of the screen height, the WRAP_CONTENT height set
        // by adjustScrollHeight stays.
        if (dialogHeight <= maxHeight) return;

        int nonScrollHeight = dialogHeight - scrollContent.getHeight();
        // The scroll area gets whatever is left of the cap after the fixed parts. Example: screen
        // height 2000 gives a cap of 1600; a dialog of 1900 with a scroll area of 1500 has 400
        // fixed, so the scroll area becomes 1200. It is clamped at 0 if the fixed parts alone
        // exceed the cap.
        int scrollMaxHeight = maxHeight - nonScrollHeight;
        if (scrollMaxHeight < 0) scrollMaxHeight = 0;

        ViewGroup.LayoutParams lp = scrollContent.getLayoutParams();
        lp.height = scrollMaxHeight;
        scrollContent.setLayoutParams(lp);
    }

    private void onCloseClick(View v) { dismiss(); }
    private void onCancelClick(View v) { dismiss(); }

    private void onConfirmClick(View v) {
        if (mListener != null) {
            // The values are copied into a new list, so the listener gets a list that is separate
            // from the dialog's map.
            mListener.onConfirm(new ArrayList<>(mSelectedMap.values()));
        }
        dismiss();
    }

    private void onSearchClick(View v) {
        populateItems(mCurrentGroupIndex);
    }
    // ────────────────────────────────────────────────
    // 私有：JSONObject 建構
    // ────────────────────────────────────────────────

    private JSONObject createItemJson(String key, String value) {
        JSONObject tagItem = new JSONObject();
        try {
            tagItem.put("key", key);
            tagItem.put("value", value);
            tagItem.put("checked", true);
        } catch (JSONException ignored) {}
        return tagItem;
    }

    // ── Tab
    private void selectGroup(int index) {
        mCurrentGroupIndex = index;
        TargetGroup group = mGroups.get(index);
        // The search row is per group, but searchInputEdit is shared, so text typed on one tab is
        // still there on another searchable tab.
        searchLayout.setVisibility( group.searchable ? View.VISIBLE : View.GONE);
        populateItems(index);
    }

    /** 刷新 FlowLayout 顯示 */
    private void populateItems(int groupIndex) {
        TargetGroup group = mGroups.get(groupIndex);
        List<JSONObject> items = new ArrayList<>();

        // Stays empty for non-searchable groups, so text left in the hidden search box never
        // filters them.
        String searchKey = "";
        if (group.searchable && searchInputEdit.getText() != null) {
            searchKey = searchInputEdit.getText().toString().toLowerCase();
        }

        for (int i = 0; i < group.items.length(); i++) {
            JSONObject raw = group.items.optJSONObject(i);
            // Entries that are not JSON objects are skipped, both here and in preselect.
            if (raw == null) continue;
            String value = raw.optString("value");
            // A case-insensitive substring match on the displayed value only. Example: the search
            // "ab" matches "Class AB" but not a key "ab" whose value is "Room 1".
            boolean matched = searchKey.isEmpty() || value.toLowerCase().contains(searchKey);
            if (matched) {
                items.add(raw);
            }
        }

        // A fresh adapter is built on each call, inflating a new row for every item that matches.
        flowLayout.setAdapter(new TagAdapter<JSONObject>(items) {
            @Override
            public View getView(FlowViewHolder vh, int position, JSONObject item) {
                return bindItem(vh, position, item);
            }

            public View bindItem(FlowViewHolder vh, int position, JSONObject item) {
                View row = mInflater.inflate(R.layout.models_annpush_select_target_item, vh, false);
                CheckBox cb = row.findViewById(R.id.checkBox);
                String key = item.optString("key");
                String value = item.optString("value");
                cb.setText(value);
                // The state is set before the listener below is attached, so restoring it from the
                // map does not write back into the map.
                cb.setChecked(mSelectedMap.containsKey(key));
                cb.setOnCheckedChangeListener((button, isChecked) -> {
                    if (isChecked) {
                        // Stores a new item object rather than the raw one, matching what
                        // preselect stores for the same key.
                        mSelectedMap.put(key, createItemJson(key, value));
                    } else {
                        mSelectedMap.remove(key);
                    }
                });

                ViewGroup.MarginLayoutParams lp =
                        new ViewGroup.MarginLayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                lp.rightMargin  = margin;
                lp.bottomMargin = margin;
                row.setLayoutParams(lp);

                return row;
            }
        });
        // Re-measures after every refill, since filtering or switching groups changes the content
        // height.
        adjustScrollHeight();
    }

    /** 從已選 key 還原選取狀態 */
    private void preselect(Set<String> preselected) {
        // Keys in preselected that match no item in any group are ignored, so they never reach
        // onConfirm.
        if (preselected == null || preselected.isEmpty()) return;
        for (TargetGroup group : mGroups) {
            for (int i = 0; i < group.items.length(); i++) {
                JSONObject item = group.items.optJSONObject(i);
                if (item == null) continue;
                String key = item.optString("key");
                // The containsKey check keeps the first group's value when a key is repeated, and
                // keeps the order of first appearance.
                if (preselected.contains(key) && !mSelectedMap.containsKey(key)) {
                    mSelectedMap.put(key, createItemJson(key, item.optString("value")));
                }
            }
        }
    }

    private void setupTabs() {
        // With a single group there is nothing to switch between, so the tab bar is hidden and
        // that group is shown directly.
        if (mGroups.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
            selectGroup(0);
            return;
        }

        tabLayout.setVisibility(View.VISIBLE);
        String[] tabTitles = new String[mGroups.size()];
        for (int i = 0; i < mGroups.size(); i++) {
            tabTitles[i] = mGroups.get(i).title;
        }

        tabLayout
                .setSelectedTextColor(Color.parseColor("#007BA1"))
                .setUnselectedTextColor(Color.parseColor("#727272"))
                .setSelectedBgColor(Color.parseColor("#FFFFFF"))
                .setUnselectedBgColor(Color.parseColor("#E8EAEB"))
                .setIndicatorColor(Color.parseColor("#007BA1"))
                .setIndicatorHeight(3)
                .setTextSize(15.0f)
                .setBoldSelected(false)
                .setOnTabSelectedListener(index -> selectGroup(index))
                .setTabs(tabTitles);

        // Called after the selection listener is attached; the listener routes tab changes into
        // selectGroup.
        tabLayout.selectTab(0);
    }

    public interface OnTargetSelectListener {
        void onConfirm(List<JSONObject> selected);
    }

    /**
     * Each element of items should be a JSON object with "key" and "value" strings. The key drives
     * selection and preselection, and the value is both the checkbox label and the search target.
     */
    public static class TargetGroup {
        final String title;
        final JSONArray items;
        /** 是否顯示搜尋列 */
        final boolean searchable;

        public TargetGroup(String title, JSONArray items, boolean searchable) {
            this.title = title;
            this.items = items;
            this.searchable = searchable;
        }
    }
}
