/*
 * Shows a paged, filterable list of announcements, driven by a ViewModel whose LiveData values
 * this activity observes. Each change to the items or to the paging flags rebuilds one flat list
 * of JSON rows: a pinned header with pinned items, a header per start date, and an optional end
 * row. A single RecyclerAdapter renders these rows by their "type" field. Typed keywords
 * (debounced), the search key, the filter dialog, chip removal, the scope tab and scrolling to the
 * bottom all feed back into the ViewModel. Permission flags rebuild the toolbar buttons, the
 * pending-review bar and the scope tabs. Setup order matters: the ViewModel is fetched first, the
 * adapter is built before any observer can rebuild rows, and the context load is triggered last.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.msgpush2.viewmodel.Msgpush2ListViewModel;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import app.ui.DensityUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import recycler.ScrollPagination;

import org.json.JSONArray;
import org.json.JSONObject;

import app.date.DateTools;
import app.json.JsonMapper;
import app.binding.Msgpush2MainBinding;
import app.msgpush22.AudienceScope;
import app.msgpush22.MsgpushContextHolder;
import app.msgpush22.ReviewStatus;
import app.msgpush22.ScopeType;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2TagFlowView;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.dialog.Msgpush2FilterDialog;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ListParam;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 公告推播主列表頁（Msgpush2MainActivity）
 */
public class Msgpush2MainActivity extends BaseActivity {

    private static final String TAG = "Msgpush2MainActivity";

    /**
     * Inflated in onCreate before initViews runs, because every setup and render method reads
     * views through it.
     */
    private Msgpush2MainBinding binding;
    private Msgpush2ListViewModel viewModel;
    /**
     * Holds the flat JSON row list; rebuildItems replaces its data wholesale, so it must exist
     * before any observer fires.
     */
    private RecyclerAdapter adapter;
    private ProgressDialog loadingDialog;

    /**
     * The latest item list from the ViewModel, replaced (not merged) on each emission; null
     * becomes an empty list so rebuildItems can iterate safely.
     */
    private List<Msgpush2AnnouncementEntity> announcements = new ArrayList<>();
    /**
     * Mirrors of the ViewModel paging flags; together with announcements they decide whether the
     * end row exists and whether it shows a spinner or the end text.
     */
    private boolean hasMore = true;
    private boolean loadingMore = false;

    /**
     * Bound to the main looper so debounced searches run on the UI thread; shared by the
     * TextWatcher and the IME action so that pressing search can cancel the pending delayed
     * search.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the most recent delayed search is kept; each new keystroke removes the previous one
     * before posting.
     */
    private Runnable pendingSearch;
    /**
     * Stays false through the first onResume, which directly follows onCreate where initViews has
     * already started the initial load.
     */
    private boolean resumedOnce = false;

    // ====================== 初始化 ======================

    /**
     * 初始化所有 View 與 ViewModel 協作關係，並觸發首屏 Context 載入。
     */
    private void initViews() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");

        // Scoped to this activity, so the same ViewModel instance is returned after a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(Msgpush2ListViewModel.class);

        // The ViewModel must exist before setupToolbar and refreshScopeTabs read its flags; any
        // flag not yet set counts as false, so the toolbar starts without right buttons and the
        // tabs start hidden until the flags arrive.
        setupListeners();
        setupToolbar();
        refreshScopeTabs();
        // setupRecycler must run before observeViewModel, since the items and paging handlers call
        // rebuildItems, which writes into the adapter.
        setupRecycler();
        observeViewModel();

        // 觸發首屏 context 載入
        viewModel.loadContext();
    }

    // ====================== ViewModel 訂閱 ======================

    /** 訂閱 ViewModel LiveData 派送到各處理方法 */
    private void observeViewModel() {
        // Several handlers ignore the emitted value and re-read the LiveData themselves, because
        // the toolbar, badge and tabs each combine more than one flag.
        viewModel.getLoading().observe(this, this::onLoadingChanged);
        viewModel.getItems().observe(this, this::onAnnouncementsChanged);
        viewModel.getLoadingMore().observe(this, this::onLoadingMoreChanged);
        viewModel.getHasMore().observe(this, this::onHasMoreChanged);
        viewModel.getEmpty().observe(this, this::onEmptyStateChanged);
        viewModel.getError().observe(this, this::onErrorMessage);
        viewModel.getCanPublish().observe(this, this::onAddFlagChanged);
        viewModel.getCanEdit().observe(this, this::onSettingFlagChanged);
        viewModel.getCanReview().observe(this, this::onApprovalFlagChanged);
        viewModel.getPendingCount().observe(this, this::onPendingCountChanged);
        viewModel.getCanManage().observe(this, this::onScopeFlagChanged);
        viewModel.getSelectedTab().observe(this, this::onRoleChanged);
        viewModel.getFilterParamLive().observe(this, this::renderFilterChips);
    }

    // ====================== 事件處理 ======================

    /** Tab 切換：0=全校，1=班級；canManage=false 時固定全校 */
    private void onScopeSelected(int position) {
        // Position 1 maps to CLASS only when canManage is TRUE; any other position, or a null or
        // false flag, falls back to SCHOOL.
        Boolean canManage = viewModel.getCanManage().getValue();
        ScopeType scope;
        if (position == 1 && Boolean.TRUE.equals(canManage)) {
            scope = ScopeType.CLASS;
        } else {
            scope = ScopeType.SCHOOL;
        }
        viewModel.selectTab(scope);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onAddClick(View view) {
        startActivity(new Intent(this, Msgpush2AddActivity.class));
    }

    private void onSettingClick(View view) {
        startActivity(new Intent(this, Msgpush2SettingActivity.class));
    }

    private void onFilterClick(View view) {
        showFilterDialog();
    }

    /** 套用來自 dialog 的完整 filter */
    private void applyFilter(Msgpush2ListParam filter) {
        // Setting the text also fires the TextWatcher, which schedules a debounced setKeyword with
        // the same keyword 500 ms after setFilter has applied the full filter.
        binding.etKeyword.setText(filter.getKeyword());
        viewModel.setFilter(filter);
    }

    /** 使用者按下搜尋鍵時取消 debounce 並立即搜尋 */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; returning false for other actions leaves them to the
        // editor's default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Removing the delayed search keeps the same keyword from being applied a second time
            // 500 ms later.
            if (pendingSearch != null) {
                handler.removeCallbacks(pendingSearch);
            }
            viewModel.setKeyword(binding.etKeyword.getText().toString());
            return true;
        }
        return false;
    }

    /**
     * Flattens announcements into adapter rows of type 0 (header), 1 (announcement) and 2 (list
     * end), in that display order.
     */
    private void rebuildItems() {
        List<JSONObject> items = new ArrayList<>();

        // Splitting keeps the incoming relative order within each group; only the pinned group is
        // re-sorted below.
        List<Msgpush2AnnouncementEntity> pinned = new ArrayList<>();
        List<Msgpush2AnnouncementEntity> regular = new ArrayList<>();
        for (Msgpush2AnnouncementEntity entity : announcements) {
            if (entity.isPinned()) {
                pinned.add(entity);
            } else {
                regular.add(entity);
            }
        }

        // Pinned items are sorted newest first by startDate string; regular items keep the
        // ViewModel order, and a header is added only when the date key differs from the previous
        // item's, so non-consecutive items from the same day each start a new header.
        pinned.sort(this::compareByStartDate);

        if (!pinned.isEmpty()) {
            items.add(buildHeaderJson("置頂公告"));
            for (Msgpush2AnnouncementEntity entity : pinned) {
                items.add(buildItemJson(entity));
            }
        }

        String lastDateKey = "";
        for (Msgpush2AnnouncementEntity entity : regular) {
            String startDate = orEmpty(entity.getStartDate());
            // The key is the first 10 characters of startDate, or the whole string if it is
            // shorter; the header text itself is formatted from the full startDate.
            String dateKey = startDate.length() >= 10 ? startDate.substring(0, 10) : startDate;
            if (!dateKey.equals(lastDateKey)) {
                items.add(buildHeaderJson(formatDateHeader(startDate)));
                lastDateKey = dateKey;
            }
            items.add(buildItemJson(entity));
        }

        // Adds an end row only for a non-empty list that is either loading the next page (spinner)
        // or has no further pages (end text); while more pages exist and none is loading, no
        // footer is shown.
        if (!announcements.isEmpty() && (loadingMore || !hasMore)) {
            items.add(buildListEndJson(loadingMore));
        }

        adapter.setData(items);
    }

    private String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Reads the field names that buildItemJson produced by serializing the entity; for a fallback
     * row holding only type and uuid, the cell shows blank text and a click count of 0 but still
     * opens the detail screen.
     */
    private void bindAnnouncementCell(ItemHolder h, JSONObject row) {
        Msgpush2TagFlowView tagFlowView = (Msgpush2TagFlowView) h.getView(R.id.tag_flow);
        AlleTextView tvTitle = (AlleTextView) h.getView(R.id.tv_title);
        AlleTextView tvMeta = (AlleTextView) h.getView(R.id.tv_meta);
        AlleTextView tvClickCount = (AlleTextView) h.getView(R.id.tv_click_count);

        String uuid = row.optString("uuid", "");
        String title = row.optString("title", "");
        String content = row.optString("content", "");
        // An announcement with an empty title is shown by its content instead.
        String displayTitle = title.isEmpty() ? content : title;
        boolean pinned = row.optBoolean("isPinned", false);
        tvTitle.setText((pinned ? "📌 " : "") + displayTitle);

        String senderUnitName = row.optString("senderUnit", "");
        String senderName = row.optString("senderName", "");
        String senderTime = row.optString("senderTime", "");
        // trim drops the separating space when either the unit or the sender name is empty.
        String sender = (senderUnitName + " " + senderName).trim();
        tvMeta.setText("發布：" + sender + " · " + senderTime);
        // A missing or JSON-null clickCount is shown as 0.
        int clickCount = row.isNull("clickCount") ? 0 : row.optInt("clickCount", 0);
        tvClickCount.setText("點閱 " + clickCount);

        tagFlowView.setTags(buildTags(row));
        // The uuid is captured at bind time, and a recycled holder gets a new listener on each
        // bind, so clicks always open the row currently displayed.
        h.itemView.setOnClickListener((View view) -> openDetail(uuid, view));
    }

    private void bindDateHeader(ItemHolder h, JSONObject row) {
        AlleTextView tvDateHeader = (AlleTextView) h.getView(R.id.tv_date_header);
        tvDateHeader.setText(row.optString("title", ""));
    }

    private void bindLoadEnd(ItemHolder h, JSONObject row) {
        ProgressBar pb = (ProgressBar) h.getView(R.id.progress_end);
        AlleTextView tv = (AlleTextView) h.getView(R.id.tv_list_end);
        // Exactly one of the spinner and the end text is visible, chosen by the flag set in
        // buildListEndJson.
        boolean isLoading = row.optBoolean("isLoadingMore", false);
        pb.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        tv.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    // ====================== UI 渲染 ======================

    private void setupListeners() {
        binding.linearApproveBar.setOnClickListener(this::openApprovalList);
        binding.btnFilter.setOnClickListener(this::onFilterClick);

        // 搜尋框：500ms debounce + IME 立即搜尋
        binding.etKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            /** 將輸入字串交給 ViewModel 觸發查詢 */
            private void applySearch(String keyword) {
                viewModel.setKeyword(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke cancels the previous pending search and posts a new one, so only
                // text left unchanged for 500 ms reaches the ViewModel; typing three characters
                // quickly yields one setKeyword call with all three.
                if (pendingSearch != null) {
                    handler.removeCallbacks(pendingSearch);
                }
                // The text is copied into an immutable String now, because the Editable keeps
                // changing after this callback.
                String query = s.toString();
                pendingSearch = () -> applySearch(query);
                handler.postDelayed(pendingSearch, 500);
            }
        });

        binding.etKeyword.setOnEditorActionListener((v, actionId, event) ->
                onSearchAction(v, actionId, event)
        );

        // 搜尋框 + filter 按鈕：白底、淺灰框、圓角
        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadius(10f)
                .stroke(1f, "#DADADA")
                .applyTo(binding.linearSearchField);

        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadius(10f)
                .stroke(1f, "#DADADA")
                .applyTo(binding.btnFilter);
    }

    private void setupToolbar() {
        // A fresh NavigationBar is built on every call, and this method runs again whenever
        // canPublish or canEdit changes, so the right-side buttons always match the current flags.
        NavigationBar naviBar = NavigationBar.newInstance();
        naviBar.setLeftView(
                NavigationBar.createButton(
                        this,
                        R.drawable.icon_chevron_left,
                        null,
                        null,
                        Color.WHITE,
                        this::onBackClick
                )
        );
        naviBar.setTitle("公告推播");

        float pic = getResources().getDimension(R.dimen.pic_size);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);
        // A null flag counts as false, so each button appears only once its flag is explicitly
        // TRUE.
        boolean canEdit = Boolean.TRUE.equals(viewModel.getCanEdit().getValue());

        if (Boolean.TRUE.equals(viewModel.getCanPublish().getValue())) {
            naviBar.setRightView(
                    NavigationBar.createButton(this, R.drawable.icon_plus_white, pic, pic, Color.WHITE, this::onAddClick),
                    margin
            );
        }
        if (canEdit) {
            naviBar.setRightView(
                    NavigationBar.createButton(this, R.drawable.icon_setting_blue, pic, pic, Color.WHITE, this::onSettingClick),
                    margin
            );
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise, so repeated calls do
        // not stack bars.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, naviBar);
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, naviBar);
        }
        // Allowing state loss lets flag changes that arrive after the state has been saved still
        // update the bar, at the cost that such a transaction may not survive a state restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 建立支援 date header + item + list end 三種 row 的 RecyclerAdapter。
     */
    private void setupRecycler() {
        // View types are 0 for the date header, 1 for an announcement cell and 2 for the list end;
        // any unknown type uses the cell layout.
        adapter = new RecyclerAdapter(this, new RecyclerAdapter.ViewTypeProvider() {
            @Override
            public int getItemViewType(int position) {
                // The anonymous provider refers to the adapter field, which is already assigned by
                // the time the RecyclerView asks for view types.
                List<JSONObject> items = adapter.getItems();
                // A position beyond the current rows is treated as an announcement cell instead of
                // failing.
                if (position >= items.size()) return 1;
                return items.get(position).optInt("type", 1);
            }

            @Override
            public int getLayoutId(int viewType) {
                switch (viewType) {
                    case 0:
                        return R.layout.item_msgpush2_date_header;
                    case 2:
                        return R.layout.item_msgpush2_list_end;
                    case 1:
                    default:
                        return R.layout.item_msgpush2_list_cell;
                }
            }
        }, new RecyclerAdapter.ItemBinder() {
            @Override
            public void onBind(ItemHolder h, JSONObject row, int position) {
                // The type is re-derived from the position, which reads the same row list the
                // adapter is binding from.
                int type = adapter.getItemViewType(position);
                switch (type) {
                    case 0:
                        bindDateHeader(h, row);
                        break;
                    case 2:
                        bindLoadEnd(h, row);
                        break;
                    case 1:
                    default:
                        bindAnnouncementCell(h, row);
                        break;
                }
            }
        });
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
        // Only reaching the bottom does anything: it asks the ViewModel for the next page, whose
        // results arrive through the items and paging observers.
        ScrollPagination.attach(binding.recyclerView, new ScrollPagination.ScrollListener() {
            @Override
            public void onReachTop() {
            }

            @Override
            public void onReachBottom() {
                viewModel.loadMore();
            }
        });
    }

    // ====================== ViewModel 狀態處理 ======================

    private void onLoadingChanged(Boolean isLoading) {
        if (Boolean.TRUE.equals(isLoading)) {
            loadingDialog.show();
        } else {
            dismissLoading();
        }
    }

    private void onAnnouncementsChanged(List<Msgpush2AnnouncementEntity> items) {
        // A null emission is replaced with an empty list, so the list is cleared rather than left
        // unchanged.
        announcements = items == null ? new ArrayList<>() : items;
        rebuildItems();
    }

    private void onScopeFlagChanged(Boolean canManage) {
        refreshScopeTabs();
    }

    private void onRoleChanged(ScopeType tab) {
        refreshScopeTabs();
    }

    private void onLoadingMoreChanged(Boolean ignored) {
        // Despite its name, the parameter is used; null counts as not loading.
        loadingMore = Boolean.TRUE.equals(ignored);
        rebuildItems();
    }

    private void onHasMoreChanged(Boolean flag) {
        hasMore = Boolean.TRUE.equals(flag);
        rebuildItems();
    }

    private void onEmptyStateChanged(Boolean isEmpty) {
        boolean empty = Boolean.TRUE.equals(isEmpty);
        // The list and the empty-state layout swap visibility; the message depends on whether a
        // filter is active, so an empty filtered result reads differently from an empty unfiltered
        // one.
        binding.recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        binding.layoutEmptyState.getRoot().setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            binding.layoutEmptyState.tvEmptyMessage.setText(
                    viewModel.hasActiveFilter() ? "沒有符合條件的公告" : "沒有更多訊息了"
            );
        }
    }

    private void onErrorMessage(String error) {
        // A null value means there is nothing to report; after the dialog is shown, the ViewModel
        // is asked to clear the error.
        if (error == null) return;
        showError(error);
        viewModel.clearError();
    }

    /**
     * Both the publish and edit flags rebuild the whole toolbar, since it reads both values
     * together.
     */
    private void onAddFlagChanged(Boolean ignored) {
        setupToolbar();
    }

    private void onSettingFlagChanged(Boolean ignored) {
        setupToolbar();
    }

    private void onApprovalFlagChanged(Boolean ignored) {
        updatePendingBadge();
    }

    private void onPendingCountChanged(Integer ignored) {
        updatePendingBadge();
    }

    // ====================== 待審核 bar ======================

    /**
     * 依 canReview 與 pendingCount 決定是否顯示待審核 bar。
     */
    private void updatePendingBadge() {
        // With canReview TRUE and a count of 3, the bar shows "您有 3 筆公告待審核"; a null or zero count,
        // or no review right, hides it, although the text is still updated.
        boolean canReview = Boolean.TRUE.equals(viewModel.getCanReview().getValue());
        Integer pendingCount = viewModel.getPendingCount().getValue();
        int count = pendingCount != null ? pendingCount : 0;
        boolean bar = canReview && count > 0;
        binding.linearApproveBarWrapper.setVisibility(bar ? View.VISIBLE : View.GONE);
        binding.tvApproveBarText.setText("您有 " + count + " 筆公告待審核");
    }

    // ====================== FilterChips ======================

    /**
     * 每次 filterParam 變更時重新渲染 chip 列；無 active filter 時隱藏。
     */
    private void renderFilterChips(Msgpush2ListParam filter) {
        // Chips are rebuilt from scratch on every filter emission, so old chips never linger.
        binding.linearFilterChips.removeAllViews();
        if (filter == null || !filter.hasFilter()) {
            binding.scrollFilterChips.setVisibility(View.GONE);
            return;
        }
        binding.scrollFilterChips.setVisibility(View.VISIBLE);

        // Each chip is wired to its own clear method on the ViewModel, so tapping it removes only
        // that part of the filter.
        if (filter.getKeyword() != null && !filter.getKeyword().isEmpty()) {
            addFilterChip(filter.getKeyword(), viewModel::clearKeywordFilter);
        }
        if (filter.getCategory() != null && !filter.getCategory().isEmpty()) {
            // Category and level ids are shown by their looked-up names, falling back to the raw
            // id when the lookup returns null.
            String categoryLabel = MsgpushContextHolder.getInstance().getCategoryName(filter.getCategory());
            if (categoryLabel == null) categoryLabel = filter.getCategory();
            addFilterChip(categoryLabel, viewModel::clearCategoryFilter);
        }
        if (filter.getLevel() != null && !filter.getLevel().isEmpty()) {
            String levelLabel = MsgpushContextHolder.getInstance().findExtraCategoryName(filter.getLevel());
            if (levelLabel == null) levelLabel = filter.getLevel();
            addFilterChip(levelLabel, viewModel::clearLevelFilter);
        }
        String dateFrom = filter.getDateFrom();
        String dateTo = filter.getDateTo();
        boolean hasFrom = dateFrom != null && !dateFrom.isEmpty();
        boolean hasTo = dateTo != null && !dateTo.isEmpty();
        // The two date bounds share one chip, and clearing it clears the whole date filter.
        if (hasFrom || hasTo) {
            addFilterChip(formatDateRange(dateFrom, dateTo, hasFrom, hasTo), viewModel::clearDateFilter);
        }
    }

    /** 建立單顆 filter chip 並掛上點擊即 clear 的行為 */
    private void addFilterChip(String text, Runnable onClear) {
        AlleTextView chip = new AlleTextView(this);
        // The trailing mark is part of the text, and tapping anywhere on the chip clears the
        // filter.
        chip.setText(text + "  ✕");
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        chip.setTextColor(Color.parseColor("#137BBC"));
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);

        ViewStyler.with(this)
                .backgroundColor("#FFFFFF")
                .cornerRadius(8f)
                .stroke(1f, "#137BBC")
                .padding(3f, 3f, 9f, 9f)
                .applyTo(chip);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The end margin is converted from dp so chip spacing stays the same across screen
        // densities.
        lp.setMarginEnd(dpToPx(6));
        chip.setLayoutParams(lp);
        chip.setOnClickListener(v -> onClear.run());

        binding.linearFilterChips.addView(chip);
    }

    // ====================== JSON 轉換 ======================

    private JSONObject buildHeaderJson(String dateText) {
        JSONObject h = new JSONObject();
        // A failed put is only logged, and the returned header may then lack its type, which the
        // view-type lookup treats as a cell.
        try {
            h.put("type", 0);
            h.put("title", dateText);
        } catch (Exception e) {
            AppLog.debug(TAG, "toHeaderJson failed", e);
        }
        return h;
    }

    private JSONObject buildItemJson(Msgpush2AnnouncementEntity entity) {
        try {
            // The entity is serialized with the shared mapper and re-parsed as an org.json object,
            // so row field names follow the mapper's serialization of the entity; type 1 is added
            // afterwards.
            JSONObject json = new JSONObject(JsonMapper.getMapper().writeValueAsString(entity));
            json.put("type", 1);
            return json;
        } catch (Exception e) {
            AppLog.debug(TAG, "toItemJson failed", e);
            // The fallback row still carries type and uuid, so the cell keeps its place in the
            // list and can open the detail screen.
            JSONObject j = new JSONObject();
            try {
                j.put("type", 1);
                j.put("uuid", entity.getUuid());
            } catch (Exception e2) { /* ignore */ }
            return j;
        }
    }

    /**
     * The arguments are swapped to sort descending: among startDate strings of the same format,
     * the later one comes first, and a null date becomes empty and sorts last.
     */
    private int compareByStartDate(Msgpush2AnnouncementEntity a, Msgpush2AnnouncementEntity b) {
        return orEmpty(b.getStartDate()).compareTo(orEmpty(a.getStartDate()));
    }

    private JSONObject buildListEndJson(boolean isLoading) {
        JSONObject end = new JSONObject();
        try {
            end.put("type", 2);
            // bindLoadEnd reads this flag to choose between the spinner and the end text.
            end.put("isLoadingMore", isLoading);
        } catch (Exception e) {
            AppLog.debug(TAG, "toListEndJson failed", e);
        }
        return end;
    }

    // ====================== Tag 計算 ======================

    /**
     * 為單則公告計算 Tag 列（重要性/狀態/分類/可見/同步聯絡簿）。
     */
    private List<Msgpush2TagFlowView.Tag> buildTags(JSONObject json) {
        // Tags are added in a fixed order: level, review status, categories, visibility, contact
        // book.
        List<Msgpush2TagFlowView.Tag> tags = new ArrayList<>();

        // 重大性 Tag（非一般）
        String levelKey = json.optString("level", "");
        if (!levelKey.isEmpty()) {
            // The level key is looked up as a name; "一般" or a missing name adds no tag, "緊急" gets
            // the urgent style, and every other name gets the important style.
            String levelText = MsgpushContextHolder.getInstance().findExtraCategoryName(levelKey);
            if (levelText != null && !levelText.isEmpty() && !"一般".equals(levelText)) {
                Msgpush2TagFlowView.TagStyle style = "緊急".equals(levelText)
                        ? Msgpush2TagFlowView.TagStyle.LEVEL_URGENT
                        : Msgpush2TagFlowView.TagStyle.LEVEL_IMPORTANT;
                tags.add(new Msgpush2TagFlowView.Tag(levelText, style));
            }
        }

        String approvalStatus = json.optString("approvalStatus", "");
        ReviewStatus pushApprove = ReviewStatus.fromValue(approvalStatus);
        String startDateStr = json.optString("startDate", "");
        boolean isScheduled = isFutureDate(startDateStr);

        // Pending and rejected items get a status tag; approved or no-review items get "預約" only
        // when their start time is still in the future; any other status adds nothing.
        switch (pushApprove) {
            case PENDING:
                tags.add(new Msgpush2TagFlowView.Tag("審核中", Msgpush2TagFlowView.TagStyle.STATUS_REVIEW));
                break;
            case REJECTED:
                tags.add(new Msgpush2TagFlowView.Tag("已退回", Msgpush2TagFlowView.TagStyle.STATUS_REJECT));
                break;
            case APPROVED:
            case NO_REVIEW_NEEDED:
                if (isScheduled) {
                    tags.add(new Msgpush2TagFlowView.Tag("預約", Msgpush2TagFlowView.TagStyle.STATUS_SCHEDULED));
                }
                break;
            default:
                break;
        }

        // Category ids are translated to names, ids without a name are skipped, and all the names
        // share one tag joined by "、"; for example, two ids named X and Y give the single tag
        // "X、Y".
        JSONArray catsArr = json.optJSONArray("categories");
        if (catsArr != null) {
            List<String> catNames = new ArrayList<>();
            for (int i = 0; i < catsArr.length(); i++) {
                String catId = catsArr.optString(i, "");
                String catName = MsgpushContextHolder.getInstance().getCategoryName(catId);
                if (catName != null && !catName.isEmpty()) {
                    catNames.add(catName);
                }
            }
            if (!catNames.isEmpty()) {
                tags.add(new Msgpush2TagFlowView.Tag(
                        TextUtils.join("、", catNames),
                        Msgpush2TagFlowView.TagStyle.CATEGORY
                ));
            }
        }

        // Only the external-public and push-target-only scopes produce a visibility tag.
        AudienceScope vis = AudienceScope.fromValue(json.optString("visibilityScope", ""));
        if (vis == AudienceScope.EXTERNAL_PUBLIC) {
            tags.add(new Msgpush2TagFlowView.Tag("外部公告", Msgpush2TagFlowView.TagStyle.VISIBILITY));
        } else if (vis == AudienceScope.PUSH_TARGET_ONLY) {
            tags.add(new Msgpush2TagFlowView.Tag("限推播對象", Msgpush2TagFlowView.TagStyle.VISIBILITY));
        }

        if (json.optBoolean("syncToContactBook", false)) {
            tags.add(new Msgpush2TagFlowView.Tag("聯絡簿", Msgpush2TagFlowView.TagStyle.CONTACT_BOOK));
        }

        return tags;
    }

    // ====================== 生命週期 ======================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is created and set as the content view before initViews, because every setup
        // step reads views through it.
        binding = Msgpush2MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume is skipped because initViews has already started the load; later
        // resumes, such as returning from the add, detail or approval screens, reload the list and
        // the pending count.
        if (resumedOnce) {
            viewModel.refresh();
            viewModel.refreshPendingCount();
        }
        resumedOnce = true;
    }

    // ====================== Helper ======================

    /**
     * 依可管理旗標刷新 scope tab；不可管理時隱藏切換列。
     */
    private void refreshScopeTabs() {
        // The tabs are reconfigured completely on each canManage or selected-tab change,
        // re-attaching the listener and the titles each time.
        Boolean canManage = viewModel.getCanManage().getValue();
        if (!Boolean.TRUE.equals(canManage)) {
            binding.layoutTab.setVisibility(View.GONE);
            return;
        }
        binding.layoutTab.setVisibility(View.VISIBLE);

        List<String> titles = new ArrayList<>();
        titles.add("全校公告");
        titles.add("班級公告");

        binding.layoutTab.setSelectedBgColor(Color.parseColor("#137BBC"));
        binding.layoutTab.setUnselectedTextColor(Color.parseColor("#6B6B6B"));
        binding.layoutTab.setSelectedTextColor(Color.WHITE);
        binding.layoutTab.setUnselectedBgColor(Color.parseColor("#F2F2F2"));
        binding.layoutTab.setIndicatorColor(Color.parseColor("#137BBC"));
        binding.layoutTab.setTextSize(14f);
        binding.layoutTab.setBoldSelected(true);

        binding.layoutTab.setOnTabSelectedListener(this::onScopeSelected);
        binding.layoutTab.setTabs(titles.toArray(new String[0]));

        // Here canManage is known to be TRUE, so unboxing it in the condition is safe; index 1 is
        // chosen only when the ViewModel's selected tab is CLASS.
        int initIdx = viewModel.getSelectedTab().getValue() == ScopeType.CLASS && canManage ? 1 : 0;
        binding.layoutTab.selectTab(initIdx);
    }

    private void showError(String message) {
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText(message != null && !message.isEmpty() ? message : "操作失敗")
                .setConfirmButton("確定", null)
                .show();
    }

    private void showFilterDialog() {
        // The dialog starts from the current filter, and an applied result comes back through
        // applyFilter.
        Msgpush2FilterDialog dialog = Msgpush2FilterDialog.newInstance(viewModel.getFilterParam());
        dialog.setOnApplyListener(this::applyFilter);
        dialog.show(getSupportFragmentManager(), "msgpush2_filter");
    }

    private void openDetail(String uuid, View v) {
        Intent intent = new Intent(this, Msgpush2DetailActivity.class);
        intent.putExtra("uuid", uuid);
        startActivity(intent);
    }

    private void openApprovalList(View v) {
        startActivity(new Intent(this, Msgpush2ApprovalActivity.class));
    }

    private void dismissLoading() {
        // Dismissal errors are logged and swallowed so that a hidden loading state cannot crash
        // the screen.
        try {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
        } catch (Exception e) {
            AppLog.debug(TAG, "dismissLoading failed", e);
        }
    }

    private int dpToPx(float dp) {
        return DensityUtil.dpToPx(dp, this);
    }

    /**
     * 格式化日期標題為 "MM月dd日(E)"，無法格式化時回傳原字串。
     */
    private String formatDateHeader(String ymd) {
        try {
            // Only the digits are kept, and the first 8 go to DateTools; fewer than 8 digits, an
            // empty result or any exception returns the input unchanged.
            String digits = ymd.replaceAll("[^0-9]", "");
            if (digits.length() < 8) return ymd;
            String formatted = DateTools.formatDate(digits.substring(0, 8), "MM月dd日(E)");
            return formatted.isEmpty() ? ymd : formatted;
        } catch (Exception e) {
            return ymd;
        }
    }

    /**
     * 格式化日期範圍為「MM/dd~MM/dd」、「起 MM/dd」或「迄 MM/dd」。
     */
    private String formatDateRange(String dateFrom, String dateTo, boolean hasFrom, boolean hasTo) {
        // A range with both ends shows "from~to"; a range with only one end is prefixed with "起"
        // or "迄".
        if (hasFrom && hasTo) {
            return DateTools.formatDate(dateFrom, "MM/dd") + "~" + DateTools.formatDate(dateTo, "MM/dd");
        } else if (hasFrom) {
            return "起 " + DateTools.formatDate(dateFrom, "MM/dd");
        } else {
            return "迄 " + DateTools.formatDate(dateTo, "MM/dd");
        }
    }

    private boolean isFutureDate(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        // Values with fewer than 12 digits, such as a date without a time, never count as future;
        // otherwise the first 12 digits are compared with a 12-digit current timestamp, and an
        // equal value is not treated as future.
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() < 12) return false;
        String announcementMinute = digits.substring(0, 12);
        String nowMinute = DateTools.currentTimestamp(12);
        return DateTools.compareDates(announcementMinute, nowMinute) > 0;
    }

}
