/*
 * Holds the state for an announcement's recipient statistics: loadStats fetches the recipient list
 * into stats while separately working out canEdit, and toggleSelection changes the selected user
 * types only once canEdit is true. Both loads run through AnnouncementModel callbacks that update
 * LiveData with setValue, so the order in which stats and canEdit arrive is not fixed.
 */
package app.msgpush2.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.core.AppLog;
import app.json.ResultCallback;
import app.msgpush2.AnnouncementModel;
import app.msgpush22.MsgpushContextHolder;
import app.msgpush22.MsgpushPermissions;
import app.msgpush22.UserType;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2StatEntity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Msgpush2StatViewModel extends ViewModel {
    private final AnnouncementModel repository = new AnnouncementModel();

    private final MutableLiveData<Msgpush2StatEntity> stats = new MutableLiveData<>();
    public LiveData<Msgpush2StatEntity> getStats() {
        return stats;
    }

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    public LiveData<Boolean> getLoading() {
        return loading;
    }

    private final MutableLiveData<String> error = new MutableLiveData<>();
    public LiveData<String> getError() {
        return error;
    }

    /**
     * Starts as the immutable empty set, which is why toggleSelection copies it before making
     * changes.
     */
    private final MutableLiveData<Set<UserType>> selectedUserTypes = new MutableLiveData<>(Collections.emptySet());
    public LiveData<Set<UserType>> getSelected() {
        return selectedUserTypes;
    }

    /**
     * Stays false until loadStats resolves permission, so selection toggles are ignored while that
     * is pending.
     */
    private final MutableLiveData<Boolean> canEdit = new MutableLiveData<>(false);
    public LiveData<Boolean> getCanEdit() {
        return canEdit;
    }

    /**
     * Fetches the announcement to decide edit rights from its sender; it is called only when
     * loadStats receives no sender UUID.
     */
    private void loadPermission(String uuid) {
        repository.getAnnouncementDetail(uuid, new ResultCallback<Msgpush2AnnouncementEntity>() {
            @Override
            public void onSuccess(Msgpush2AnnouncementEntity entity) {
                boolean editable = MsgpushPermissions.isSenderOrAdmin(
                        MsgpushContextHolder.getInstance().getRole(),
                        entity,
                        MsgpushContextHolder.getInstance().getPersonUuid());
                canEdit.setValue(editable);
            }

            @Override
            public void onError(String message) {
                // 載入發送者UUID失敗，保守起見只有admin可編輯
                AppLog.debug("Msgpush2StatViewModel", "loadPermission failed, fallback to admin-only: " + message);
                boolean isAdmin = MsgpushPermissions.isAdmin(MsgpushContextHolder.getInstance().getRole());
                canEdit.setValue(isAdmin);
            }
        });
    }

    /**
     * Sets loading and clears any old error before the recipient request, then decides canEdit.
     * With a non-empty sender UUID it is set at once to admin role or a sender match: for example,
     * sender p1 with current person p1 gives true without a request. With a null or empty sender
     * UUID it falls back to loadPermission.
     */
    public void loadStats(String uuid, String senderPersonUuid) {
        loading.setValue(true);
        error.setValue(null);

        // 載人員統計
        repository.getRecipients(uuid, new ResultCallback<List>() {
            @Override
            public void onSuccess(List data) {
                loading.setValue(false);
                // Converts the raw list into the stats entity; whichever callback runs clears
                // loading, so a failure does not leave it true.
                stats.setValue(Msgpush2StatEntity.from(data));
            }
            @Override
            public void onError(String message) {
                loading.setValue(false);
                error.setValue(message);
            }
        });

        // 判斷可否編輯
        if (senderPersonUuid != null && !senderPersonUuid.isEmpty()) {
            // 若呼叫者已傳入發送者UUID，直接判斷
            canEdit.setValue(MsgpushPermissions.isAdmin(MsgpushContextHolder.getInstance().getRole())
                    || senderPersonUuid.equals(MsgpushContextHolder.getInstance().getPersonUuid()));
        } else {
            // 否則呼叫API取得公告詳情
            loadPermission(uuid);
        }
    }

    public void toggleSelection(UserType type) {
        Boolean editable = canEdit.getValue();
        if (editable == null || !editable) return;
        Set<UserType> current = selectedUserTypes.getValue();
        // Copies into a new LinkedHashSet, keeping insertion order, so the set held by the
        // LiveData is never mutated and observers get a new value. For example, toggling X on {X}
        // gives {}, and toggling Y on {X} gives {X, Y}.
        Set<UserType> newSet = new LinkedHashSet<>(current == null ? Collections.emptySet() : current);
        if (newSet.contains(type)) {
            newSet.remove(type);
        } else {
            newSet.add(type);
        }
        selectedUserTypes.setValue(newSet);
    }
}
