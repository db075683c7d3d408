/*
 * Backs a screen that shows one announcement and lets the user act on it. initialize stores the
 * message id. If the shared MsgpushContextHolder already has a role, it loads the detail at once.
 * Otherwise it fetches the current context, then categories, then levels into that holder, and
 * every success or failure branch of that chain ends in loadAnnouncement. A successful load
 * publishes the entity and fires read and click records. Each action checks the loaded entity and
 * a MsgpushPermissions rule, calls the repository with messageId, and reports through LiveData
 * messages that the UI clears with the clear methods.
 */
package app.msgpush2.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.core.AppLog;
import app.json.ResultCallback;
import app.msgpush2.AnnouncementModel;
import app.msgpush2.SettingModel;

import java.util.List;

import app.msgpush22.MsgpushContextHolder;
import app.msgpush22.MsgpushPermissions;
import app.msgpush22.MsgpushRole;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ContextEntity;

/**
 * 彈出訊息明細頁
 *
 * 功能範圍：
 * - 載入單一公告
 * - 自動登記已讀與點擊
 * - 提供退回、再次傳送、簽收、下架、審核操作
 */
public class Msgpush2DetailViewModel extends ViewModel {

    /**
     * repository serves announcement reads, writes and the current context; contextRepository
     * supplies only the category and level lists.
     */
    private final AnnouncementModel repository = new AnnouncementModel();
    private final SettingModel contextRepository = new SettingModel();

    /**
     * Latest announcement shown on screen; the action guards read it, so most actions do nothing
     * until a load has succeeded.
     */
    private final MutableLiveData<Msgpush2AnnouncementEntity> announcement = new MutableLiveData<>();
    /**
     * Raw-typed but holds Boolean, starting false; each request sets it true and both callbacks
     * set it false, while the preload chain leaves it true until loadAnnouncement finishes.
     */
    private final MutableLiveData loading = new MutableLiveData(false);
    /**
     * Carries server error texts; each request first resets it to null so an earlier error is not
     * left as the current value.
     */
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    /**
     * Success text for resend and sign, whereas return, take-down and approve report through
     * signMessage; both keep their value until the matching clear method runs.
     */
    private final MutableLiveData<String> actionMessage = new MutableLiveData<>();
    private final MutableLiveData<String> signMessage = new MutableLiveData<>();
    /**
     * Set only by returnAnnouncement when the reason is blank; no request is sent in that case.
     */
    private final MutableLiveData<String> reasonError = new MutableLiveData<>();

    /**
     * Assigned in initialize and passed to every repository call, so initialize must run before
     * any action.
     */
    private String messageId;

    /** 預先取得分類與層級清單並寫入集中管理的情境狀態；不論成敗都接著載入公告明細。 */
    private void preloadContextLists() {
        contextRepository.getCategories(new ResultCallback<List>() {
            @Override
            public void onSuccess(List categories) {
                // Levels are requested only after categories succeed, so the holder receives both
                // lists together; a categories failure skips the levels request entirely.
                contextRepository.getLevels(new ResultCallback<List>() {
                    @Override
                    public void onSuccess(List levels) {
                        MsgpushContextHolder.getInstance().setCategories(categories, levels);
                        loadAnnouncement();
                    }

                    @Override
                    public void onError(String message) {
                        AppLog.warn("Msgpush2DetailViewModel", "context preload (levels) failed, message=" + message);
                        loadAnnouncement();
                    }
                });
            }

            @Override
            public void onError(String message) {
                AppLog.warn("Msgpush2DetailViewModel", "context preload (categories) failed, message=" + message);
                loadAnnouncement();
            }
        });
    }

    /** 先取得當前情境，再預載分類與層級；失敗時直接載入公告明細。 */
    private void preloadCurrentContext() {
        // Loading goes true here and stays true through the whole preload chain, because only
        // loadAnnouncement's callbacks set it back to false.
        loading.setValue(true);
        toastMessage.setValue(null);
        repository.getCurrentContext(new ResultCallback<Msgpush2ContextEntity>() {
            @Override
            public void onSuccess(Msgpush2ContextEntity entity) {
                // Stores the fetched context in the shared holder that getSession and the
                // permission checks read from.
                MsgpushContextHolder.getInstance().applyContext(entity);
                preloadContextLists();
            }

            @Override
            public void onError(String message) {
                AppLog.warn("Msgpush2DetailViewModel", "context preload (current-context) failed, message=" + message);
                loadAnnouncement();
            }
        });
    }

    /**
     * Fetches the detail for messageId; the entity is published only on success, and an error
     * leaves the previous announcement value untouched.
     */
    private void loadAnnouncement() {
        loading.setValue(true);
        toastMessage.setValue(null);
        repository.getAnnouncementDetail(messageId, new ResultCallback<Msgpush2AnnouncementEntity>() {
            @Override
            public void onSuccess(Msgpush2AnnouncementEntity entity) {
                loading.setValue(false);
                announcement.setValue(entity);
                // Read and click are recorded only after a successful load, never when the detail
                // request fails.
                recordReadAndClick();
            }

            @Override
            public void onError(String message) {
                loading.setValue(false);
                toastMessage.setValue(message);
            }
        });
    }

    /**
     * 載入明細成功後自動呼叫。
     * 「已讀 / 點擊」兩支寫入分開呼叫，失敗只記錄，不影響載入狀態。
     */
    private void recordReadAndClick() {
        // The second argument is passed as null; both writes are sent without waiting for each
        // other, so they may finish in either order.
        repository.markRead(messageId, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(String message) {
                AppLog.debug("Msgpush2DetailViewModel", "markRead ignored (silent by design): " + message);
            }
        });
        repository.addClick(messageId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(String message) {
                AppLog.debug("Msgpush2DetailViewModel", "addClick ignored (silent by design): " + message);
            }
        });
    }

    /**
     * Returns the role from the process-wide holder, so the permission checks see whatever context
     * was applied most recently.
     */
    private MsgpushRole getSession() {
        return MsgpushContextHolder.getInstance().getRole();
    }

    public void returnAnnouncement(String reason) {
        Msgpush2AnnouncementEntity current = announcement.getValue();
        // The guard returns silently when nothing is loaded, the role is not admin, or the entity
        // is not pending approval; the UI gets no message.
        if (current == null || !MsgpushPermissions.isAdmin(getSession()) || !MsgpushPermissions.isPendingApproval(current)) {
            return;
        }
        // Example: "  wrong date " is trimmed to "wrong date" and sent; null or "   " becomes "",
        // which sets reasonError and stops.
        String trimmedReason = reason == null ? "" : reason.trim();
        if (trimmedReason.isEmpty()) {
            reasonError.setValue("退回原因為必填，請輸入後再送出");
            return;
        }
        loading.setValue(true);
        toastMessage.setValue(null);
        repository.reject(messageId, trimmedReason, new ResultCallback<Msgpush2AnnouncementEntity>() {
            @Override
            public void onSuccess(Msgpush2AnnouncementEntity entity) {
                loading.setValue(false);
                announcement.setValue(entity);
                // The server's returned entity replaces the shown one, so the status change
                // appears without a reload.
                signMessage.setValue("已退回");
            }

            @Override
            public void onError(String message) {
                loading.setValue(false);
                toastMessage.setValue(message);
            }
        });
    }

    public void resendAnnouncement() {
        Msgpush2AnnouncementEntity current = announcement.getValue();
        // Permission is judged against both the role and the loaded entity by canPushAnnouncement.
        if (current == null || !MsgpushPermissions.canPushAnnouncement(getSession(), current)) {
            return;
        }
        loading.setValue(true);
        toastMessage.setValue(null);
        repository.resend(messageId, new ResultCallback<Msgpush2AnnouncementEntity>() {
            @Override
            public void onSuccess(Msgpush2AnnouncementEntity entity) {
                loading.setValue(false);
                announcement.setValue(entity);
                actionMessage.setValue("已再次發送");
            }

            @Override
            public void onError(String message) {
                loading.setValue(false);
                toastMessage.setValue(message);
            }
        });
    }

    public void signAnnouncement() {
        // This is the only action that checks neither the loaded entity nor the role; it can send
        // the request even before a load has succeeded.
        if (!MsgpushPermissions.isRestrictedSchool()) {
            return;
        }
        loading.setValue(true);
        toastMessage.setValue(null);
        repository.sign(messageId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                loading.setValue(false);
                Msgpush2AnnouncementEntity entity = announcement.getValue();
                if (entity != null) {
                    // The response is Void, so the existing entity object is marked as signed
                    // locally with "1" and set again so observers are notified.
                    entity.setSignStatus("1");
                    announcement.setValue(entity);
                }
                actionMessage.setValue("已簽收");
            }

            @Override
            public void onError(String message) {
                loading.setValue(false);
                toastMessage.setValue(message);
            }
        });
    }

    public void takeDownAnnouncement() {
        Msgpush2AnnouncementEntity current = announcement.getValue();
        // canAdministerAny decides from both the role and the entity whether take-down is allowed.
        if (current == null || !MsgpushPermissions.canAdministerAny(getSession(), current)) {
            return;
        }
        loading.setValue(true);
        toastMessage.setValue(null);
        repository.deleteAnnouncement(messageId, new ResultCallback<String>() {
            @Override
            public void onSuccess(String status) {
                loading.setValue(false);
                // Only signMessage changes; the announcement value keeps the entity as it was
                // before take-down.
                signMessage.setValue("已下架");
            }

            @Override
            public void onError(String message) {
                loading.setValue(false);
                toastMessage.setValue(message);
            }
        });
    }

    public void approveAnnouncement() {
        Msgpush2AnnouncementEntity current = announcement.getValue();
        // Same admin and pending-approval guard as returnAnnouncement, but no reason is needed.
        if (current == null || !MsgpushPermissions.isAdmin(getSession()) || !MsgpushPermissions.isPendingApproval(current)) {
            return;
        }
        loading.setValue(true);
        toastMessage.setValue(null);
        repository.approve(messageId, new ResultCallback<Msgpush2AnnouncementEntity>() {
            @Override
            public void onSuccess(Msgpush2AnnouncementEntity entity) {
                loading.setValue(false);
                announcement.setValue(entity);
                signMessage.setValue("已審核通過");
            }

            @Override
            public void onError(String message) {
                loading.setValue(false);
                toastMessage.setValue(message);
            }
        });
    }

    /**
     * LiveData replays its latest value to new observers, so these clear methods keep a one-shot
     * message from showing again after resubscription.
     */
    public void clearActionMessage() {
        actionMessage.setValue(null);
    }
    public void clearSignMessage() {
        signMessage.setValue(null);
    }

    public void clearReasonError() {
        reasonError.setValue(null);
    }

    public LiveData<String> getReasonError() {
        return reasonError;
    }


    public LiveData<Msgpush2AnnouncementEntity> getAnnouncement() {
        return announcement;
    }

    public LiveData<String> getToastMessage() {
        return toastMessage;
    }

    /**
     * Exposed raw; the values are the Boolean values set on loading.
     */
    public LiveData getLoading() {
        return loading;
    }

    public LiveData<String> getActionMessage() {
        return actionMessage;
    }

    public LiveData<String> getSignMessage() {
        return signMessage;
    }

    /** 已有角色情境時直接載入明細，否則先預載情境。 */
    public void initialize(String messageId) {
        // The id is stored before either branch starts, because every load and action reads it;
        // calling initialize again starts a fresh load.
        this.messageId = messageId;
        if (MsgpushContextHolder.getInstance().hasRole()) {
            loadAnnouncement();
        } else {
            preloadCurrentContext();
        }
    }

}
