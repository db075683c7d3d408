/*
 * Drives a paged list of school-scope announcements pending approval, along with approve and
 * reject actions and a filter by sender unit. reload starts again at page 0, and loadNextPage
 * appends the next page. A generation counter drops replies to requests sent before the latest
 * reload. Every successful load or local removal rebuilds the sender-unit choices and reapplies
 * the filter, which publishes items, empty and count together. A failed load stops paging until
 * the next reload.
 */
package app.msgpush2.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.core.AppLog;
import app.json.ResultCallback;
import app.msgpush2.AnnouncementModel;

import app.msgpush22.PublishStatus;
import app.msgpush22.ScopeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementPageEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ListParam;

public class PendingApprovalViewModel extends ViewModel {
    private final AnnouncementModel repository = new AnnouncementModel();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> loadingMore = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> hasMore = new MutableLiveData<>(true);
    /**
     * Holds the filtered entity lists that applyFilter publishes, typed loosely as List<?>.
     */
    private final MutableLiveData<List<?>> items = new MutableLiveData<>(new ArrayList());
    private final MutableLiveData<Boolean> empty = new MutableLiveData<>(false);
    /**
     * Shows the server's total when no unit is selected and the size of the filtered list
     * otherwise.
     */
    private final MutableLiveData<Integer> count = new MutableLiveData<>(0);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final MutableLiveData<String> rejectError = new MutableLiveData<>();
    /**
     * The first entry is always the fixed "all units" text; until a page loads, it is the only
     * entry.
     */
    private final MutableLiveData<List<String>> senderUnits = new MutableLiveData<>(Collections.singletonList("全部處室"));
    /**
     * Only null turns filtering off; any other value, including the first entry of senderUnits, is
     * matched literally against each entity's sender unit.
     */
    private final MutableLiveData<String> selectedSenderUnit = new MutableLiveData<>();
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    /**
     * Unfiltered entities collected across every loaded page.
     */
    private List<Msgpush2AnnouncementEntity> entities = new ArrayList<>();
    /**
     * Index of the last page loaded successfully; it only moves forward in onSuccess.
     */
    private int page = 0;
    private int totalElements = 0;
    // Set after a failed load; paging stays stopped until reload()
    private boolean exhausted = false;
    // Bumped by reload(); replies to requests sent before the latest reload are ignored
    private int loadGeneration = 0;

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<List<?>> getItems() {
        return items;
    }

    public LiveData<String> getSelectedSenderUnit() {
        return selectedSenderUnit;
    }

    public LiveData<Integer> getCount() {
        return count;
    }

    public LiveData<String> getRejectError() {
        return rejectError;
    }

    public boolean hasSelectedSenderUnit() {
        return selectedSenderUnit.getValue() != null;
    }

    /**
     * The generation is bumped first so that in-flight replies are dropped. entities is cleared at
     * once, but items is not republished until the new page arrives, so the old list stays on
     * screen meanwhile.
     */
    public void reload() {
        loadGeneration++;
        page = 0;
        entities = new ArrayList<>();
        exhausted = false;
        hasMore.setValue(true);
        loading.setValue(true);
        errorMessage.setValue(null);
        loadPage(0, false);
    }

    public void loadNextPage() {
        boolean hasMoreValue = Boolean.TRUE.equals(hasMore.getValue());
        boolean loadingMoreValue = Boolean.TRUE.equals(loadingMore.getValue());
        boolean loadingValue = Boolean.TRUE.equals(loading.getValue());
        // Skips the request when the server reported the last page, a load or action is running,
        // or a previous load failed. With page = 2 loaded, the next call asks for page 3.
        if (!hasMoreValue || loadingMoreValue || loadingValue || exhausted) {
            return;
        }
        loadingMore.setValue(true);
        errorMessage.setValue(null);
        loadPage(page + 1, true);
    }

    private void loadPage(int targetPage, boolean append) {
        // Captured when the request is sent and compared in both callbacks; any reload in between
        // makes the reply stale.
        final int generation = loadGeneration;
        Msgpush2ListParam param = new Msgpush2ListParam(ScopeType.SCHOOL, PublishStatus.PENDING);
        repository.getAnnouncementList(param, targetPage, new ResultCallback<Msgpush2AnnouncementPageEntity>() {
            @Override
            public void onError(String error) {
                if (generation != PendingApprovalViewModel.this.loadGeneration) {
                    return;
                }
                onLoadFailed(error);
            }

            @Override
            public void onSuccess(Msgpush2AnnouncementPageEntity result) {
                if (generation != PendingApprovalViewModel.this.loadGeneration) {
                    return;
                }
                PendingApprovalViewModel.this.loading.setValue(false);
                PendingApprovalViewModel.this.loadingMore.setValue(false);
                // A page-0 load replaces the entities instead of appending, so page 0 is never
                // added twice.
                if (!append) {
                    PendingApprovalViewModel.this.entities = new ArrayList<>();
                }
                PendingApprovalViewModel.this.entities.addAll(result.getItems());
                PendingApprovalViewModel.this.page = targetPage;
                PendingApprovalViewModel.this.hasMore.setValue(!result.isLast());
                // The server total overwrites any local decrements made by removeItem.
                PendingApprovalViewModel.this.totalElements = result.getTotalElements();
                PendingApprovalViewModel.this.rebuildSenderUnits();
                PendingApprovalViewModel.this.applyFilter();
            }
        });
    }

    /**
     * Shares the loading flag with list loading, so loadNextPage is blocked while an approval
     * runs. Neither action callback checks the generation. On success the item is removed locally
     * rather than reloaded.
     */
    public void approve(String uuid) {
        loading.setValue(true);
        errorMessage.setValue(null);
        repository.approve(uuid, new ResultCallback<Msgpush2AnnouncementEntity>() {
            @Override
            public void onError(String error) {
                PendingApprovalViewModel.this.loading.setValue(false);
                PendingApprovalViewModel.this.errorMessage.setValue(error);
            }

            @Override
            public void onSuccess(Msgpush2AnnouncementEntity result) {
                PendingApprovalViewModel.this.loading.setValue(false);
                PendingApprovalViewModel.this.removeItem(uuid);
                PendingApprovalViewModel.this.toastMessage.setValue("已審核通過");
            }
        });
    }

    /**
     * The reason is trimmed. A null or blank reason only sets rejectError and sends nothing;
     * rejectError is not cleared anywhere in this class.
     */
    public void reject(String uuid, String reason) {
        String trimmed = reason == null ? "" : reason.trim();
        if (trimmed.isEmpty()) {
            this.rejectError.setValue("退回原因為必填，請輸入後再送出");
            return;
        }
        loading.setValue(true);
        errorMessage.setValue(null);
        repository.reject(uuid, trimmed, new ResultCallback<Msgpush2AnnouncementEntity>() {
            @Override
            public void onError(String error) {
                PendingApprovalViewModel.this.loading.setValue(false);
                PendingApprovalViewModel.this.errorMessage.setValue(error);
            }

            @Override
            public void onSuccess(Msgpush2AnnouncementEntity result) {
                PendingApprovalViewModel.this.loading.setValue(false);
                PendingApprovalViewModel.this.removeItem(uuid);
                PendingApprovalViewModel.this.toastMessage.setValue("已退回");
            }
        });
    }

    public void selectSenderUnit(String value) {
        selectedSenderUnit.setValue(value);
        applyFilter();
    }

    public void clearErrorMessage() {
        this.errorMessage.setValue(null);
    }

    public LiveData<String> getToastMessage() {
        return toastMessage;
    }

    public LiveData<List<String>> getSenderUnits() {
        return senderUnits;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Boolean> getEmpty() {
        return empty;
    }

    /**
     * TreeSet sorts unit names and drops duplicates, while null and empty names are skipped. A
     * selected unit that disappears stays selected, so the filter can then match nothing.
     */
    private void rebuildSenderUnits() {
        TreeSet<String> unique = new TreeSet<>();
        for (Msgpush2AnnouncementEntity entity : entities) {
            String senderUnit = entity.getSenderUnit();
            if (senderUnit != null && !senderUnit.isEmpty()) {
                unique.add(senderUnit);
            }
        }
        List<String> values = new ArrayList<>();
        values.add("全部處室");
        values.addAll(unique);
        senderUnits.setValue(values);
    }

    /**
     * Drops every entity with this uuid and lowers the total by one, never below zero. The uuid
     * must be non-null because equals is called on it.
     */
    private void removeItem(String uuid) {
        List<Msgpush2AnnouncementEntity> next = new ArrayList<>();
        for (Msgpush2AnnouncementEntity item : entities) {
            if (!uuid.equals(item.getUuid())) {
                next.add(item);
            }
        }
        entities = next;
        totalElements = Math.max(0, totalElements - 1);
        rebuildSenderUnits();
        applyFilter();
    }

    /**
     * For entities A (unit X), B (unit Y) and C (unit X) with a server total of 10: with no
     * selection, count is 10 and three items are shown; with X selected, count is 2 and items are
     * A and C.
     */
    private void applyFilter() {
        List<Msgpush2AnnouncementEntity> filtered;
        String selected = selectedSenderUnit.getValue();
        if (selected == null) {
            filtered = new ArrayList<>(entities);
            count.setValue(totalElements);
        } else {
            filtered = new ArrayList<>();
            for (Msgpush2AnnouncementEntity entity : entities) {
                if (selected.equals(entity.getSenderUnit())) {
                    filtered.add(entity);
                }
            }
            count.setValue(filtered.size());
        }
        items.setValue(filtered);
        empty.setValue(filtered.isEmpty());
    }

    /**
     * Clears both loading flags and sets exhausted together with hasMore false, so loadNextPage
     * stays stopped until reload resets them; the error is then published for the view.
     */
    private void onLoadFailed(String error) {
        loading.setValue(false);
        loadingMore.setValue(false);
        exhausted = true;
        hasMore.setValue(false);
        AppLog.debug("Msgpush2ApprovalViewModel", "load pending list failed, no auto retry, message=" + error);
        errorMessage.setValue(error);
    }

}
