package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import app.ui.ViewStyler;
import app.ui.DensityUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * TabLayout 獨立元件
 * 
 * 使用方式:
 * SchTabLayout tabLayout = (SchTabLayout) findViewById(R.id.tabLayout);
 * tabLayout.setTabs(new String[]{"Tab1", "Tab2"})
 *          .setSelectedTextColor(Color.BLUE)
 *          .setUnselectedTextColor(Color.GRAY)
 *          .setSelectedBgColor(Color.WHITE)
 *          .setUnselectedBgColor(Color.GRAY)
 *          .setTextSize(18)
 *          .setBoldSelected(true)
 *          .setOnTabSelectedListener(new OnTabSelectedListener() {
 *              @Override
 *              public void onTabSelected(int index) {
 *                  // 處理 Tab 切換事件
 *              }
 *          });
 */
public class SchTabLayout extends LinearLayout {
    
    // ==================== 成員變數 ====================
    
    private Context context;
    
    /** Tab 項目列表 */
    private List<TabItem> tabs = new ArrayList<>();
    
    /** 當前選中的索引 */
    private int selectedIndex = -1;
    
    
    /** Tab 切換監聽器 */
    private OnTabSelectedListener listener;
    
    // ==================== 配置屬性 ====================
    
    /** 選中的文字顏色 */
    private int selectedTextColor = Color.parseColor("#007BA1");
    
    /** 未選中的文字顏色 */
    private int unselectedTextColor = Color.parseColor("#727272");
    
    /** 選中的背景顏色 */
    private int selectedBgColor = Color.parseColor("#FFFFFF");
    
    /** 未選中的背景顏色 */
    private int unselectedBgColor = Color.parseColor("#E8EAEB");
    
    /** 指示線顏色 */
    private int indicatorColor = Color.parseColor("#007BA1");
    
    /** 指示線高度 */
    private int indicatorHeight = 0;
    
    /** 文字大小 */
    private float textSize = 15f;
    
    /** 選中時是否加粗 */
    private boolean boldSelected = true;
    
    /** Badge 文字大小 */
    private float badgeTextSize = 10f;
    
    /** Badge 文字顏色 */
    private int badgeTextColor = Color.WHITE;
    
    /** Badge 背景顏色 */
    private int badgeBgColor = Color.parseColor("#C75450");
    
    // ==================== 內部類別 ====================
    
    /**
     * Tab 項目資料類別
     */
    private static class TabItem {
        /** Tab 容器 LinearLayout */
        LinearLayout layout;
        
        /** Tab 標題 TextView */
        AlleTextView title;
        
        /** Tab 指示線 View */
        View indicator;
        
        /** Badge 數字 TextView */
        AlleTextView badge;
        
        /**
         * There is one item per tab, kept in the same order as the child views.
         */
        TabItem(LinearLayout layout, AlleTextView title, View indicator, AlleTextView badge) {
            this.layout = layout;
            this.title = title;
            this.indicator = indicator;
            this.badge = badge;
        }
    }
    
    /**
     * Tab 選擇監聽器
     */
    public interface OnTabSelectedListener {
        /**
         * index is the tab's position in the titles array passed to setTabs.
         */
        void onTabSelected(int index);
    }
    
    // ==================== 建構式 ====================
    
    public SchTabLayout(Context context) {
        this(context, null);
    }
    
    public SchTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        // 設置根 LinearLayout 為水平方向
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        
        // 設置 clipChildren 為 false，允許子視圖超出邊界
        setClipChildren(false);
        setClipToPadding(false);
    }
    
    // ==================== 公開 API ====================
    
    /**
     * 設置 Tab 列表
     * 
     * @param titles Tab 標題陣列
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setTabs(String[] titles) {
        // 清空現有的 Tab
        removeAllViews();
        // The views and the list are cleared together so that list positions and child order stay
        // aligned.
        tabs.clear();
        
        // 創建所有 Tab
        for (int i = 0; i < titles.length; i++) {
            // The click listener captures i, so the index must equal the tab's position in tabs
            // and in the child views.
            addTab(titles[i], i);
        }
        
        // 如果已經選中了某個 Tab，需要確保它被正確選中
        if (selectedIndex >= 0 && selectedIndex < tabs.size()) {
            // 重新應用選中狀態
            int oldIndex = selectedIndex;
            // selectTab returns early when the index equals selectedIndex. Clearing it forces the
            // rebuilt tabs, which all start unselected, to be restyled. It also means the listener
            // fires again for the same index.
            selectedIndex = -1; // 重置以便 selectTab 能正常執行
            selectTab(oldIndex);
        }
        
        return this;
    }
    
    /**
     * 新增一個 Tab
     * 
     * @param title Tab 標題
     * @param index Tab 索引
     */
    private void addTab(String title, final int index) {
        // 創建 Tab 容器
        LinearLayout tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.VERTICAL);
        tabLayout.setGravity(android.view.Gravity.CENTER);
        
        // 設置 LinearLayout 的布局參數，使其在父容器中平分空間
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        tabLayout.setLayoutParams(layoutParams);
        tabLayout.setClipChildren(false);
        tabLayout.setClipToPadding(false);
        
        // 創建內容容器 RelativeLayout (填滿寬度)
        RelativeLayout contentLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentLayoutParams);
        int padding = DensityUtil.dpToPx(8f, context);
        contentLayout.setPadding(0, padding, 0, padding);
        // 確保 contentLayout 允許子視圖超出邊界
        contentLayout.setClipChildren(false);
        contentLayout.setClipToPadding(false);
        
        // 創建標題文字
        AlleTextView titleView = new AlleTextView(context);
        // The generated id is required by the END_OF rule that places the badge after the title.
        titleView.setId(View.generateViewId());
        titleView.setText(title);
        titleView.setTextSize(textSize);
        titleView.setIncludeFontPadding(false);
        titleView.setGravity(android.view.Gravity.CENTER);
        
        // 創建 Badge TextView
        AlleTextView badgeView = new AlleTextView(context);
        badgeView.setTextSize(badgeTextSize);
        badgeView.setTextColor(badgeTextColor);
        badgeView.setIncludeFontPadding(false);
        badgeView.setGravity(android.view.Gravity.CENTER);
        // Badge 最小尺寸 16dp，內邊距 4dp
        badgeView.setMinWidth(DensityUtil.dpToPx(16f, context));
        badgeView.setMinHeight(DensityUtil.dpToPx(16f, context));
        int badgePadding = DensityUtil.dpToPx(4f, context);
        badgeView.setPadding(badgePadding, 0, badgePadding, 0);
        // GONE takes no space, so the centered title is not pushed aside while no count is shown.
        badgeView.setVisibility(View.GONE); // 默認隱藏，當 count > 0 時顯示
        
        // 設置 Badge 背景（圓角 10）
        ViewStyler.with(context)
                .shape(ViewStyler.RECTANGLE)
                .backgroundColor(badgeBgColor)
                .cornerRadius(10f)
                .applyTo(badgeView);
        
        // 設置標題的布局參數（居中）
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(titleParams);
        
        // 設置 Badge 的布局參數（位於標題右側，垂直居中，允許超出邊界）
        RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title is centered in the parent, so the badge sits right of center and may extend
        // past the title's area. Clipping is turned off on the ancestors for that reason.
        badgeParams.addRule(RelativeLayout.END_OF, titleView.getId());
        badgeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Badge 間距 4dp
        badgeParams.setMarginStart(DensityUtil.dpToPx(4f, context));
        badgeView.setLayoutParams(badgeParams);
        
        // 將標題和 Badge 添加到內容容器
        contentLayout.addView(titleView);
        contentLayout.addView(badgeView);
        
        // 創建下方指示線（橫向填滿）
        View indicator = new View(context);
        // The height is in dp and defaults to 0, so the indicator takes no space until
        // setIndicatorHeight is called.
        int indicatorHeightPx = DensityUtil.dpToPx(this.indicatorHeight, context);
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeightPx);
        indicator.setLayoutParams(indicatorParams);
        indicator.setBackgroundColor(indicatorColor);
        // INVISIBLE rather than GONE keeps the indicator's height reserved, so switching tabs does
        // not shift the content vertically.
        indicator.setVisibility(View.INVISIBLE); // 默認隱藏（未選中時），選中時為 VISIBLE
        
        // 將內容容器和指示器添加到 tabLayout
        tabLayout.addView(contentLayout);
        tabLayout.addView(indicator);
        
        // 點擊事件
        tabLayout.setOnClickListener((v) -> onTabClick(index, v));
        
        // 保存 Tab 項目
        tabs.add(new TabItem(tabLayout, titleView, indicator, badgeView));
        
        // 添加到根視圖
        addView(tabLayout);
        
        // 設置初始樣式
        tabLayout.setBackgroundColor(unselectedBgColor);
    }
    
    /**
     * Tab 點擊事件處理
     * 
     * @param index 點擊的 Tab 索引
     * @param view 點擊的 View
     */
    private void onTabClick(int index, View view) {
        selectTab(index);
    }
    
    /**
     * 更新 Badge 顯示
     * 
     * @param index Tab 索引
     * @param count 數量
     */
    private void updateBadge(int index, int count) {
        // An out-of-range index is ignored without error.
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        
        TabItem tab = tabs.get(index);
        if (count > 0) {
            String badgeText;
            // Example: a count of 5 shows "5", 99 shows "99", and 120 shows "99+".
            if (count > 99) {
                badgeText = "99+";
            } else {
                badgeText = String.valueOf(count);
            }
            tab.badge.setText(badgeText);
            tab.badge.setVisibility(View.VISIBLE);
            // 確保父容器允許子視圖超出邊界顯示
            if (tab.badge.getParent() instanceof ViewGroup) {
                ((ViewGroup) tab.badge.getParent()).setClipChildren(false);
                ((ViewGroup) tab.badge.getParent()).setClipToPadding(false);
            }
        } else {
            // count <= 0 時隱藏 Badge
            tab.badge.setVisibility(View.GONE);
        }
    }
    
    /**
     * 選擇指定索引的 Tab
     * 
     * @param index Tab 索引
     */
    public void selectTab(int index) {
        // Reselecting the current tab neither restyles nor notifies the listener. An out-of-range
        // index matches no tab, so every tab turns unselected, yet the index is still stored and
        // passed to the listener.
        if (selectedIndex == index) {
            return; // 已經選中，不需要更新
        }
        
        // 更新所有 Tab 的樣式
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tab = tabs.get(i);
            boolean isSelected = (i == index);
            
            // 更新文字顏色和樣式
            tab.title.setTextColor(isSelected ? selectedTextColor : unselectedTextColor);
            // A null typeface with BOLD or NORMAL selects the default family in that style.
            tab.title.setTypeface(null, (isSelected && boldSelected) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            
            // 更新指示線顯隱
            tab.indicator.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            
            // 更新背景顏色（以背景色區分選中狀態）
            tab.layout.setBackgroundColor(
                isSelected ? selectedBgColor : unselectedBgColor);
        }
        
        // This is stored after the restyle loop and before the callback, so the listener runs with
        // the state already updated.
        selectedIndex = index;
        
        // 觸發監聽器
        if (listener != null) {
            listener.onTabSelected(index);
        }
    }
    
    /**
     * 設置選中文字顏色
     * 
     * @param color 顏色值
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setSelectedTextColor(int color) {
        this.selectedTextColor = color;
        refreshTabs();
        return this;
    }
    
    /**
     * 設置未選中文字顏色
     * 
     * @param color 顏色值
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setUnselectedTextColor(int color) {
        this.unselectedTextColor = color;
        refreshTabs();
        return this;
    }
    
    /**
     * 設置選中背景顏色
     * 
     * @param color 顏色值
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setSelectedBgColor(int color) {
        this.selectedBgColor = color;
        refreshTabs();
        return this;
    }
    
    /**
     * 設置未選中背景顏色
     * 
     * @param color 顏色值
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setUnselectedBgColor(int color) {
        this.unselectedBgColor = color;
        refreshTabs();
        return this;
    }
    
    /**
     * 設置指示線顏色
     * 
     * @param color 顏色值
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setIndicatorColor(int color) {
        this.indicatorColor = color;
        refreshTabs();
        return this;
    }
    
    /**
     * 設置指示線高度
     * 
     * @param height 指示線高度（dp）
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setIndicatorHeight(int height) {
        this.indicatorHeight = height;
        refreshTabs();
        return this;
    }
    
    /**
     * 設置文字大小
     * 
     * @param size 文字大小（sp）
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setTextSize(float size) {
        this.textSize = size;
        refreshTabs();
        return this;
    }
    
    /**
     * 設置選中時是否加粗
     * 
     * @param bold 是否加粗
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setBoldSelected(boolean bold) {
        this.boldSelected = bold;
        refreshTabs();
        return this;
    }
    
    /**
     * 設置 Badge 文字大小
     * 
     * @param size Badge 文字大小（sp）
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setBadgeTextSize(float size) {
        this.badgeTextSize = size;
        refreshTabs();
        return this;
    }
    
    /**
     * 設置 Badge 數量
     * 
     * @param index Tab 索引
     * @param count 數量（0 或負數時隱藏 Badge）
     */
    public void setBadge(final int index, final int count) {
        // 使用 post 確保在 UI 線程中執行
        post(new Runnable() {
            @Override
            public void run() {
                updateBadge(index, count);
            }
        });
    }
    
    /**
     * 設置監聽器
     * 
     * @param listener Tab 切換監聽器
     * @return 當前 TabLayout 實例（支援鏈式調用）
     */
    public SchTabLayout setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
        return this;
    }
    
    /**
     * 刷新所有 Tab 的樣式（當配置變更時調用）
     */
    private void refreshTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tab = tabs.get(i);
            boolean isSelected = (i == selectedIndex);
            
            // 更新文字樣式
            tab.title.setTextSize(textSize);
            tab.title.setTextColor(isSelected ? selectedTextColor : unselectedTextColor);
            tab.title.setTypeface(null, (isSelected && boldSelected) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            
            // 更新 Badge 樣式
            tab.badge.setTextSize(badgeTextSize);
            tab.badge.setTextColor(badgeTextColor);
            
            // 更新 Badge 背景
            ViewStyler.with(context)
                    .shape(ViewStyler.RECTANGLE)
                    .backgroundColor(badgeBgColor)
                    .cornerRadius(10f)
                    .applyTo(tab.badge);
            
            // 更新指示線高度
            int indicatorHeightPx = DensityUtil.dpToPx(indicatorHeight, context);
            ViewGroup.LayoutParams indicatorParams = tab.indicator.getLayoutParams();
            // Params are set in addTab, so this null check only guards views whose params were
            // removed.
            if (indicatorParams != null) {
                indicatorParams.height = indicatorHeightPx;
                tab.indicator.setLayoutParams(indicatorParams);
            }
            tab.indicator.setBackgroundColor(indicatorColor);
            
            // 更新指示線顯隱
            tab.indicator.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            
            // 更新背景顏色（以背景色區分選中狀態）
            tab.layout.setBackgroundColor(
                isSelected ? selectedBgColor : unselectedBgColor);
        }
    }
}
