/*
 * Drives a paged announcement list for the signed-in user. loadContext fetches the user's context,
 * sets the permission flags and a SCHOOL/VISIBLE filter, then loads categories and then levels,
 * stores both in MsgpushContextHolder and calls refresh. refresh resets paging and requests page
 * 0, and loadMore appends the next page. Every filter or tab change mutates the shared
 * filterParam, publishes it and refreshes. A generation counter makes responses from superseded
 * loads return without effect, and any load failure stops further paging until refresh or
 * loadContext runs again.
 */
package app.msgpush2.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.core.AppLog;
import app.json.ResultCallback;
import app.msgpush2.AnnouncementModel;
import app.msgpush2.SettingModel;

import app.msgpush22.MsgpushContextHolder;
import app.msgpush22.MsgpushPermissions;
import app.msgpush22.MsgpushRole;
import app.msgpush22.PublishStatus;
import app.msgpush22.ScopeType;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementPageEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2CategoryEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ContextEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ListParam;

/**
 * 校內訊息列表頁的 Live Data 設定。
 */
public class Msgpush2ListViewModel extends ViewModel {
    private final AnnouncementModel msgPushRepository = new AnnouncementModel();
    private final SettingModel settingRepository = new SettingModel();
    /**
     * Receives a fresh copy of loadedItems after each accepted page, so observers never hold the
     * accumulating list itself.
     */
    private final MutableLiveData<List<Msgpush2AnnouncementEntity>> items = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> loadingMore = new MutableLiveData<>(false);
    /**
     * Starts true so the first loadMore call is allowed; each accepted page sets it from the
     * page's isLast flag.
     */
    private final MutableLiveData<Boolean> hasMore = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> empty = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    private final MutableLiveData<Boolean> canPublish = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> canEdit = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> canReview = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> canManage = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> pendingCount = new MutableLiveData<>(0);
    private final MutableLiveData<ScopeType> selectedTab = new MutableLiveData<>(ScopeType.SCHOOL);
    private final MutableLiveData<Msgpush2ListParam> filterParamLive = new MutableLiveData<>(new Msgpush2ListParam());
    /**
     * Accumulates every page loaded in the current generation; refresh empties it, and a
     * replace-mode page empties it again before adding.
     */
    private final List loadedItems = new ArrayList<>();
    /**
     * The same instance is published through filterParamLive, and the clear and setKeyword methods
     * edit it in place; only setFilter and loadContext swap in a new object.
     */
    private Msgpush2ListParam filterParam = new Msgpush2ListParam();
    /**
     * Index of the last page that loaded successfully, 0-based because refresh requests page 0; it
     * is changed only in the success callback.
     */
    private int currentPage = 0;
    /**
     * Set by handleLoadError to block loadMore; cleared by refresh and loadContext.
     */
    private boolean retryDisabled = false;
    /**
     * Bumped by each refresh; loadPage captures the value so late callbacks can tell they are
     * stale.
     */
    private int loadGeneration = 0;

    /**
     * 取得列表項目資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<List<Msgpush2AnnouncementEntity>> getItems() {
        return items;
    }

    /**
     * 取得是否可發布訊息的狀態資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Boolean> getCanPublish() {
        return canPublish;
    }

    /**
     * 取得是否可編輯內容的狀態資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Boolean> getCanEdit() {
        return canEdit;
    }

    /**
     * 使用者是否可審核內容。
     *
     * @return LiveData<Boolean>。
     */
    public LiveData<Boolean> getCanReview() {
        return canReview;
    }

    /**
     * 取得目前的篩選參數資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Msgpush2ListParam> getFilterParamLive() {
        return filterParamLive;
    }

    /**
     * 取得目前選取的分頁狀態。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<ScopeType> getSelectedTab() {
        return selectedTab;
    }

    /**
     * 取得可供 UI 觀察的錯誤資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<String> getError() {
        return error;
    }

    /**
     * 取得分頁是否還有下一頁的資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Boolean> getHasMore() {
        return hasMore;
    }

    /**
     * 取得列表是否為空的狀態資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Boolean> getEmpty() {
        return empty;
    }

    /**
     * 取得目前記憶體中的搜尋篩選條件。
     *
     * @return 目前 ViewModel 保存的篩選條件。
     */
    public Msgpush2ListParam getFilterParam() {
        return filterParam;
    }

    /**
     * 取得列表初次載入的 loading 狀態資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Boolean> getLoading() {
        return loading;
    }

    /**
     * 取得列表分頁續載的 loading 狀態資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Boolean> getLoadingMore() {
        return loadingMore;
    }

    /**
     * 取得待審核數量的資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Integer> getPendingCount() {
        return pendingCount;
    }

    /**
     * 使用者是否可管理分類／等級。
     *
     * @return LiveData<Boolean>。
     */
    public LiveData<Boolean> getCanManage() {
        return canManage;
    }

    /**
     * 目前是否帶有任何搜尋篩選。
     *
     * @return 是否存在篩選條件。
     */
    public boolean hasActiveFilter() {
        return filterParam.hasFilter();
    }

    /**
     * 還有下一頁且目前沒有載入中、也未因錯誤停止時，續載下一頁。
     *
     */
    public void loadMore() {
        // Any one guard stops the call: no further page, an append already running, a full reload
        // running, or a failed load. For example, a second scroll event while loadingMore is true
        // returns here.
        if (!Boolean.TRUE.equals(hasMore.getValue())
                || Boolean.TRUE.equals(loadingMore.getValue())
                || Boolean.TRUE.equals(loading.getValue())
                || retryDisabled) {
            return;
        }
        // Raised before the request so further calls return at the guard until the response clears
        // it.
        loadingMore.setValue(true);
        // Requests the page after the last successful one, e.g. page 3 when currentPage is 2; a
        // failed request leaves currentPage where it was.
        loadPage(currentPage + 1, true);
    }

    /**
     * 清除目前錯誤。
     *
     */
    public void clearError() {
        error.setValue(null);
    }

    /**
     * 清除關鍵字篩選條件並重新載入列表。
     *
     */
    public void clearKeywordFilter() {
        // Uses an empty string, not null, and reloads even when the keyword was already empty.
        filterParam.setKeyword("");
        // setValue with the same instance still notifies observers, so screens watching the filter
        // see the edit.
        filterParamLive.setValue(filterParam);
        refresh();
    }

    /**
     * 清除分類篩選條件並重新載入列表。
     *
     */
    public void clearCategoryFilter() {
        filterParam.setCategory("");
        filterParamLive.setValue(filterParam);
        refresh();
    }

    /**
     * 清除 level 篩選條件並重新載入列表。
     *
     */
    public void clearLevelFilter() {
        filterParam.setLevel("");
        filterParamLive.setValue(filterParam);
        refresh();
    }

    /**
     * 清除日期範圍篩選條件並重新載入列表。
     *
     */
    public void clearDateFilter() {
        filterParam.setDateFrom("");
        filterParam.setDateTo("");
        filterParamLive.setValue(filterParam);
        refresh();
    }

    /**
     * 重新整理資料狀態。
     *
     */
    public void refresh() {
        // Invalidates any request still in flight; its callback sees a different generation and
        // returns without touching state.
        loadGeneration++;
        currentPage = 0;
        // Only the backing list is emptied; items keeps showing the old entries until page 0
        // arrives.
        loadedItems.clear();
        retryDisabled = false;
        hasMore.setValue(true);
        // Also blocks loadMore while the reload is running.
        loading.setValue(true);
        error.setValue(null);
        loadPage(0, false);
    }

    /**
     * 更新待審核訊息數量；沒有審核權限的角色則歸零。
     *
     */
    public void refreshPendingCount() {
        MsgpushRole role = MsgpushContextHolder.getInstance().getRole();
        if (!MsgpushPermissions.isAdminOrEditor(role)) {
            pendingCount.setValue(0);
            return;
        }
        // The count always uses the SCHOOL scope with PENDING status, regardless of the tab or
        // filter on screen, and reads totalElements from the first page.
        Msgpush2ListParam pendingFilter = new Msgpush2ListParam(ScopeType.SCHOOL, PublishStatus.PENDING);
        msgPushRepository.getAnnouncementList(pendingFilter, 0, new ResultCallback<Msgpush2AnnouncementPageEntity>() {
            @Override
            public void onSuccess(Msgpush2AnnouncementPageEntity pageEntity) {
                // No generation check here, so a late reply still overwrites the count.
                pendingCount.setValue(pageEntity.getTotalElements());
            }

            @Override
            public void onError(String message) {
                // A failure is only logged and shows zero; it does not set the error stream or
                // stop paging.
                AppLog.warn("Msgpush2ListViewModel", "refreshPendingCount failed: " + message);
                pendingCount.setValue(0);
            }
        });
    }

    /**
     * 切換列表分頁並重新載入資料。
     *
     * @param tab 要切換到的列表分頁。
     */
    public void selectTab(ScopeType tab) {
        // Selecting the tab already shown does nothing, so no reload happens.
        if (tab == selectedTab.getValue()) {
            return;
        }
        selectedTab.setValue(tab);
        // The tab is copied into the filter because loadPage sends filterParam, not selectedTab.
        filterParam.setTab(tab);
        filterParamLive.setValue(filterParam);
        refresh();
    }

    /**
     * 更新搜尋篩選條件並重新載入列表。
     *
     * @param param 要套用的搜尋條件。
     */
    public void setFilter(Msgpush2ListParam param) {
        // The caller's object is modified and then kept by reference. Its tab is forced to the
        // selected tab, or SCHOOL when none is set; a status other than PENDING becomes VISIBLE.
        param.setTab(selectedTab.getValue() != null ? selectedTab.getValue() : ScopeType.SCHOOL);
        if (param.getApprovalStatus() != PublishStatus.PENDING) param.setApprovalStatus(PublishStatus.VISIBLE);
        this.filterParam = param;
        filterParamLive.setValue(filterParam);
        refresh();
    }

    /**
     * 更新關鍵字篩選條件。
     *
     * @param keyword 目前輸入的關鍵字。
     */
    public void setKeyword(String keyword) {
        // Null becomes "", and surrounding spaces are trimmed, so " exam " and "exam" count as the
        // same keyword and the second call returns without reloading.
        String nextKeyword = keyword == null ? "" : keyword.trim();
        if (nextKeyword.equals(filterParam.getKeyword())) {
            return;
        }
        filterParam.setKeyword(nextKeyword);
        filterParamLive.setValue(filterParam);
        refresh();
    }

    /**
     * 載入目前登入人的可見性與權限資料。
     *
     */
    public void loadContext() {
        // loading stays true across the context, category and level requests until page 0 arrives
        // or one of them fails.
        retryDisabled = false;
        loading.setValue(true);
        error.setValue(null);
        msgPushRepository.getCurrentContext(new ResultCallback<Msgpush2ContextEntity>() {
            @Override
            public void onSuccess(Msgpush2ContextEntity context) {
                MsgpushContextHolder.getInstance().applyContext(context);
                MsgpushRole role = MsgpushContextHolder.getInstance().getRole();
                // Resets to the SCHOOL tab and a fresh SCHOOL/VISIBLE filter, dropping any filter
                // set before the context loaded.
                selectedTab.setValue(ScopeType.SCHOOL);
                canManage.setValue(MsgpushPermissions.isNotEditor(role));
                canPublish.setValue(MsgpushPermissions.isAuthenticatedStaff(role));
                canEdit.setValue(MsgpushPermissions.isAdmin(role));
                canReview.setValue(MsgpushPermissions.isAdminOrEditor(role));
                filterParam = new Msgpush2ListParam(ScopeType.SCHOOL, PublishStatus.VISIBLE);
                filterParamLive.setValue(filterParam);
                // Starts the chain categories, then levels, then store, then refresh, so the list
                // loads only after both succeed. The pending count is fetched alongside it.
                loadCategoryList();
                refreshPendingCount();
            }

            @Override
            public void onError(String message) {
                handleLoadError(message);
            }
        });
    }

    /**
     * 載入失敗時結束 loading 狀態並停止續載，不自動重試。
     *
     * @param message 錯誤訊息。
     */
    private void handleLoadError(String message) {
        // Both loading flags are cleared, and paging is stopped twice over: retryDisabled blocks
        // loadMore and hasMore is set false. It serves the context, category, level and page
        // failures alike.
        loading.setValue(false);
        loadingMore.setValue(false);
        retryDisabled = true;
        hasMore.setValue(false);
        AppLog.error("Msgpush2ListViewModel", "load list failed, no auto retry, message=" + message);
        error.setValue(message);
    }

    /**
     * 載入目前登入角色可使用的分類與等級設定。
     *
     */
    private void loadCategoryList() {
        settingRepository.getCategories(new ResultCallback<List<Msgpush2CategoryEntity>>() {
            @Override
            public void onSuccess(List<Msgpush2CategoryEntity> categoryList) {
                saveCategoryList(categoryList);
            }

            @Override
            public void onError(String message) {
                handleLoadError(message);
            }
        });
    }

    /**
     * 載入等級後，連同分類一併保存至
     * {@link MsgpushContextHolder#setCategories(List, List)}，再重新載入列表。
     *
     * @param categoryList 目前角色可見的分類資料。
     */
    private void saveCategoryList(List<Msgpush2CategoryEntity> categoryList) {
        // Levels are requested only after categories succeed; the category list is captured here
        // and stored together with the levels.
        settingRepository.getLevels(new ResultCallback<List<Msgpush2CategoryEntity>>() {
            @Override
            public void onSuccess(List<Msgpush2CategoryEntity> levelList) {
                MsgpushContextHolder.getInstance().setCategories(categoryList, levelList);
                // Goes through refresh, not loadPage, so the generation advances and paging state
                // is reset.
                refresh();
            }

            @Override
            public void onError(String message) {
                handleLoadError(message);
            }
        });
    }

    /**
     * 依指定頁碼載入列表資料，並決定是覆寫目前列表還是追加到既有內容後面。
     *
     * @param page           要讀取的頁碼。
     * @param appendMode     是否為續載模式；true 代表追加資料。
     */
    private void loadPage(int page, boolean appendMode) {
        // Captured before the request; refresh increments the field, so a changed value means this
        // response belongs to an older filter.
        final int generation = loadGeneration;
        msgPushRepository.getAnnouncementList(filterParam, page, new ResultCallback<Msgpush2AnnouncementPageEntity>() {
            @Override
            public void onSuccess(Msgpush2AnnouncementPageEntity pageEntity) {
                // For example, if the tab changes while page 0 for the old tab is pending, refresh
                // moves the generation from 3 to 4, and the old callback holding 3 returns here.
                if (generation != loadGeneration) {
                    return;
                }
                loading.setValue(false);
                loadingMore.setValue(false);
                if (!appendMode) {
                    loadedItems.clear();
                }
                loadedItems.addAll(pageEntity.getItems());
                // Advances only on success, so the next loadMore asks for page + 1.
                currentPage = page;
                // A page with isLast false leaves hasMore true and allows another loadMore.
                hasMore.setValue(!pageEntity.isLast());
                // Checks the accumulated list, not just this page, so an empty later page does not
                // mark the list empty.
                empty.setValue(loadedItems.isEmpty());
                items.setValue(new ArrayList<>(loadedItems));
            }

            @Override
            public void onError(String message) {
                // Errors from superseded loads are ignored so they cannot stop paging for the
                // current filter.
                if (generation != loadGeneration) {
                    return;
                }
                handleLoadError(message);
            }
        });
    }
}
