/*
 * Backs the announcement create and edit form: it loads what the form needs, keeps the form's
 * field values in one shared Msgpush2SaveParam, and uploads files and saves on submit. startSubmit
 * runs one callback chain: the login context (plus categories and levels) when no role is held,
 * then the permission gate, the approval setting, the audience options, and finally either a blank
 * form or the loaded announcement. Setters change that shared param in place and re-post it.
 * submit validates it, uploads the pending cover image, then the pending attachments, and calls
 * create or update depending on the editing flag.
 */
package app.msgpush2.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.msgpush2.SettingModel;

import app.core.AppGlobals;
import app.core.AppLog;

import app.json.ResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AnnouncementEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ApprovalSettingEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AttachmentEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AudienceOptionsEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2CategoryEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ClassAudienceEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ContextEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2LinkEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2SaveParam;

import app.msgpush2.AnnouncementModel;
import app.msgpush2.FileUploadModel;
import app.msgpush22.FileCategory;
import app.msgpush22.MsgpushFileUtils;
import app.msgpush22.AudienceScope;
import app.msgpush22.ContentFormat;
import app.msgpush22.MsgpushContextHolder;
import app.msgpush22.MsgpushPermissions;
import app.date.DateTools;
import app.core2.AccountManager;
import app.role2.RoleChecker;
import user.UserInfo;

/**
 * 公告發布/編輯表單頁面 ViewModel。
 */
public class Msgpush2FormViewModel extends ViewModel {

    private static final String TAG = "Msgpush2FormViewModel";

    /**
     * 公告附件列表項目；沒有 uuid 代表本次新增且尚未上傳的附件。
     */
    public static final class AttachmentRow {
        private final String name;
        /**
         * Null here marks a file picked in this session; removeAttachment uses this to choose
         * between dropping a pending upload and dropping a kept server uuid.
         */
        private final String uuid;

        public AttachmentRow(String name, String uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        public String getName() { return name; }

        public String getUuid() { return uuid; }
    }

    /**
     * Each instance owns its own repositories: announcementRepository serves context, audience
     * options, detail, create and update; metaRepository serves the approval setting, categories
     * and levels; attachmentUploader uploads the cover image and attachments.
     */
    private final AnnouncementModel announcementRepository = new AnnouncementModel();
    private final SettingModel metaRepository = new SettingModel();
    private final FileUploadModel attachmentUploader = new FileUploadModel();

    /** 表單資料容器。 */
    private final MutableLiveData<Msgpush2SaveParam> saveParam =
            new MutableLiveData<>(new Msgpush2SaveParam());

    /**
     * Set true at the start of the load chain and of the submit chain; every success or error end
     * of both chains sets it back to false.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    /**
     * Holds only validateForm's messages, kept apart from errorMessage, which carries server,
     * upload and file-type errors; submitWithCover clears both before uploading.
     */
    private final MutableLiveData<String> validationError = new MutableLiveData<>();
    /**
     * Set true only when create or update succeeds.
     */
    private final MutableLiveData<Boolean> saved = new MutableLiveData<>(false);
    private final MutableLiveData<Msgpush2AudienceOptionsEntity> audienceOptions =
            new MutableLiveData<>();

    private final MutableLiveData<List<AttachmentRow>> attachmentItems =
            new MutableLiveData<>(new ArrayList<>());

    /**
     * Each cover path sets at most one of preview and URL: coverImagePreview holds a server URL
     * for an existing cover, coverImageUrl holds the local path of a newly picked file, and both
     * are null after reset or clear.
     */
    private final MutableLiveData<String> coverImageName = new MutableLiveData<>();
    private final MutableLiveData<String> coverImagePreview = new MutableLiveData<>();
    private final MutableLiveData<String> coverImageUrl = new MutableLiveData<>();

    /**
     * Set true when the context role does not pass isAuthenticatedStaff, which ends the load chain
     * before any form data is built.
     */
    private final MutableLiveData<Boolean> permissionDenied = new MutableLiveData<>(false);

    /**
     * Chooses updateAnnouncement over createAnnouncement in saveAnnouncement; true only after
     * populateFromAnnouncement.
     */
    private boolean editing = false;
    /**
     * Source of the server-side attachments that refreshAttachmentList filters by the kept uuids;
     * null on a new form.
     */
    private Msgpush2AnnouncementEntity currentAnnouncement;
    /**
     * Uploaded first at submit; null means no new cover was picked, so the saved cover value is
     * left as it is.
     */
    private FileUploadModel.UploadItem pendingCoverImage;
    /**
     * Holds FileUploadModel.UploadItem objects in the order added; they are shown after the kept
     * attachments and uploaded as one batch at submit.
     */
    private final List pendingAttachments = new ArrayList<>();
    /**
     * Set true by lockHomeroomClass once the teacher's class is found among the audience options.
     */
    private boolean homeroomLocked = false;

    public LiveData<Msgpush2SaveParam> getSaveParam() {
        return saveParam;
    }

    public boolean isTeacherRole() {
        return MsgpushPermissions.isEditorHomeroom(MsgpushContextHolder.getInstance().getRole());
    }

    /**
     * Needs both an editor role and a passing RoleChecker check on the current user's school
     * number; with no logged-in user, null is passed to that check.
     */
    public boolean canSyncContactBook() {
        MsgpushContextHolder context = MsgpushContextHolder.getInstance();
        UserInfo user = AccountManager.getInstance().getCurrentUser();
        return MsgpushPermissions.isEditor(context.getRole())
                && RoleChecker.isRoleCodeOrDefault(user != null ? user.getSchoolNo() : null);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<String> getValidationError() {
        return validationError;
    }

    public LiveData<Boolean> getSaved() {
        return saved;
    }

    public LiveData<Boolean> getPermissionDenied() {
        return permissionDenied;
    }

    public LiveData<Msgpush2AudienceOptionsEntity> getAudienceOptions() {
        return audienceOptions;
    }

    public LiveData<List<AttachmentRow>> getAttachmentItems() {
        return attachmentItems;
    }

    public LiveData<String> getCoverImageName() {
        return coverImageName;
    }

    public LiveData<String> getCoverImagePreview() {
        return coverImagePreview;
    }

    public LiveData<String> getCoverImageUrl() {
        return coverImageUrl;
    }

    /**
     * Read from the context holder, which loadCategoriesAndLevels fills only when the context had
     * to be fetched.
     */
    public List<Msgpush2CategoryEntity> getAllowedCategories() {
        return MsgpushContextHolder.getInstance().getCategories();
    }

    public List<Msgpush2CategoryEntity> getAllowedLevels() {
        return MsgpushContextHolder.getInstance().getExtraCategories();
    }

    /**
     * Inserts the number of selected push audience keys between a fixed prefix and suffix; with
     * three keys the count shown is 3.
     */
    public String getSelectedAudienceSummary() {
        Msgpush2SaveParam param = currentSaveParam();
        return "\u5df2\u9078\u64c7 " + param.getPushAudienceKeys().size() + " \u500b\u63a8\u64ad\u5c0d\u8c61";
    }

    /**
     * Options may still be null when loading them failed; label resolution is left to
     * AudienceSelectViewModel.resolveLabels.
     */
    public List<String> getSelectedAudienceOptions() {
        Msgpush2AudienceOptionsEntity options = audienceOptions.getValue();
        Msgpush2SaveParam param = currentSaveParam();
        return AudienceSelectViewModel.resolveLabels(options, param.getPushAudienceKeys());
    }

    /**
     * Returns false until audience options are loaded; otherwise returns true at the first
     * selected key that the options report as a class group code.
     */
    public boolean hasClassGroupSelected() {
        Msgpush2AudienceOptionsEntity options = audienceOptions.getValue();
        if (options == null) {
            return false;
        }
        Iterator<String> iterator = currentSaveParam().getPushAudienceKeys().iterator();
        while (iterator.hasNext()) {
            if (options.isClassGroupCode(iterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to a fixed text when the holder's name is null or empty.
     */
    public String getSenderName() {
        String context = MsgpushContextHolder.getInstance().getName();
        if (context != null && !context.isEmpty()) {
            return context;
        }
        return "\u672a\u63d0\u4f9b\u767c\u9001\u4eba";
    }

    public boolean isAudienceRequired2() {
        return currentSaveParam().isAudienceRequired();
    }

    /**
     * Requires both the homeroom editor role at call time and the lock flag set by
     * lockHomeroomClass.
     */
    public boolean isHomeroomLocked() {
        return MsgpushPermissions.isEditorHomeroom(MsgpushContextHolder.getInstance().getRole())
                && homeroomLocked;
    }

    /**
     * Keeps only the digits of the start date and compares the first 12 (year through minute) with
     * a 12-digit current timestamp. A value in the form yyyy/MM/dd HH:mm becomes exactly 12
     * digits. A date-only value has 8 digits and returns false, as do null and empty values.
     */
    public boolean isStartDateInFuture() {
        Msgpush2SaveParam param = currentSaveParam();
        String startDate = param.getStartDate();
        if (startDate == null || startDate.isEmpty()) {
            return false;
        }
        String normalized = startDate.replaceAll("[^0-9]", "");
        if (normalized.length() < 12) {
            return false;
        }
        normalized = normalized.substring(0, 12);
        String currentTime = DateTools.currentTimestamp(12);
        return DateTools.compareDates(normalized, currentTime) > 0;
    }

    /**
     * 載入表單：確認登入上下文、權限與審核設定後，依公告 ID 初始化或載入編輯資料。
     */
    public void startSubmit(String announcementId) {
        // Loading goes on and any old error is cleared before the asynchronous chain starts.
        loading.setValue(true);
        errorMessage.setValue(null);
        ensureContextReady(() -> checkPermissionsThenLoad(announcementId));
    }

    /**
     * 先確保登入上下文存在，再執行權限、審核設定與表單資料初始化。
     */
    private void ensureContextReady(Runnable onReady) {
        // A context that already has a role skips both the context fetch and the category and
        // level load.
        MsgpushContextHolder context = MsgpushContextHolder.getInstance();
        if (context.hasRole()) {
            onReady.run();
            return;
        }
        announcementRepository.getCurrentContext(new ResultCallback<Msgpush2ContextEntity>() {
            @Override
            public void onSuccess(Msgpush2ContextEntity result) {
                // The context is applied before categories and levels load, and only then does the
                // chain continue.
                MsgpushContextHolder.getInstance().applyContext(result);
                loadCategoriesAndLevels(onReady);
            }

            @Override
            public void onError(String errorMsg) {
                // The chain continues even when the fetch fails, so checkPermissionsThenLoad
                // judges whatever role the holder has.
                AppLog.warn(TAG, "ensureContextReady loadCurrentContext failed: " + errorMsg);
                onReady.run();
            }
        });
    }

    /**
     * 檢查發布權限，通過後再載入審核設定與推播對象。
     */
    private void checkPermissionsThenLoad(String announcementId) {
        // The gate runs after the context step so it sees the role that step applied.
        if (!MsgpushPermissions.isAuthenticatedStaff(MsgpushContextHolder.getInstance().getRole())) {
            loading.setValue(false);
            permissionDenied.setValue(true);
            return;
        }
        // Approval setting first, then audience options, then the form itself.
        loadApprovalSetting(() -> loadAudienceThenSubmit(announcementId));
    }

    /**
     * 取得是否需要送審設定。
     */
    private void loadApprovalSetting(Runnable onDone) {
        metaRepository.getApprovalSetting(new ResultCallback<Msgpush2ApprovalSettingEntity>() {
            @Override
            public void onSuccess(Msgpush2ApprovalSettingEntity result) {
                // The setting goes into the shared context holder; on error the holder is not
                // updated and the chain still goes on.
                MsgpushContextHolder.getInstance().setApprovalSetting(result);
                onDone.run();
            }

            @Override
            public void onError(String errorMsg) {
                AppLog.warn(TAG, "loadApprovalSetting failed: " + errorMsg);
                onDone.run();
            }
        });
    }

    /**
     * 取得推播對象後再依公告 ID 初始化表單。
     */
    private void loadAudienceThenSubmit(String announcementId) {
        // Options must arrive before the form is built, because resetForm and
        // populateFromAnnouncement pass audienceOptions.getValue() to lockHomeroomClass.
        loadAudienceOptions(() -> handleAnnouncementId(announcementId));
    }

    /**
     * 依公告 ID 初始化表單或載入編輯資料。
     */
    private void handleAnnouncementId(String announcementId) {
        // A null or empty id means a new announcement, so no detail request is made.
        if (announcementId == null || announcementId.isEmpty()) {
            resetForm();
            loading.setValue(false);
        } else {
            loadAnnouncement(announcementId);
        }
    }

    private void loadAnnouncement(String announcementId) {
        announcementRepository.getAnnouncementDetail(announcementId, new ResultCallback<Msgpush2AnnouncementEntity>() {
            @Override
            public void onSuccess(Msgpush2AnnouncementEntity result) {
                // Loading is turned off before populating; a failed detail load leaves the form as
                // it was and only reports the error.
                loading.setValue(false);
                populateFromAnnouncement(result);
            }

            @Override
            public void onError(String errorMsg) {
                loading.setValue(false);
                errorMessage.setValue(errorMsg);
            }
        });
    }

    private void loadAudienceOptions(Runnable onDone) {
        announcementRepository.getAudienceOptions(new ResultCallback<Msgpush2AudienceOptionsEntity>() {
            @Override
            public void onSuccess(Msgpush2AudienceOptionsEntity result) {
                // On error the LiveData keeps its old value (null on a first load), so
                // lockHomeroomClass skips the lock and hasClassGroupSelected returns false.
                audienceOptions.setValue(result);
                onDone.run();
            }

            @Override
            public void onError(String errorMsg) {
                AppLog.warn(TAG, "loadAudienceOptions failed: " + errorMsg);
                onDone.run();
            }
        });
    }

    /**
     * 取得允許分類與等級，失敗不阻塞表單操作。
     */
    private void loadCategoriesAndLevels(Runnable onDone) {
        // Levels are requested only after categories succeed, and the holder is updated only when
        // both succeed; any failure is logged and the chain continues.
        metaRepository.getCategories(new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> categories) {
                metaRepository.getLevels(new ResultCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> levels) {
                        MsgpushContextHolder.getInstance().setCategories(categories, levels);
                        onDone.run();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        AppLog.warn(TAG, "loadLevels failed: " + errorMsg);
                        onDone.run();
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                AppLog.warn(TAG, "loadCategories failed: " + errorMsg);
                onDone.run();
            }
        });
    }

    /**
     * 重設為新增公告的空白表單。
     */
    private void resetForm() {
        // Starts from a fresh param, so no field, link, audience key or kept uuid carries over
        // from an earlier announcement.
        editing = false;
        currentAnnouncement = null;
        Msgpush2SaveParam param = new Msgpush2SaveParam();
        // 班級老師預設只對推播對象公開，其他角色預設僅內部可見。
        param.setVisibilityScope(isTeacherRole()
                ? AudienceScope.PUSH_TARGET_ONLY : AudienceScope.INTERNAL_ONLY);
        param.setContentFormat(ContentFormat.PLAIN);
        // The pinned default comes from the context holder.
        param.setPinned(MsgpushContextHolder.getInstance().isDefaultPinned());
        saveParam.setValue(param);
        pendingCoverImage = null;
        pendingAttachments.clear();
        coverImageName.setValue(null);
        coverImagePreview.setValue(null);
        coverImageUrl.setValue(null);
        // currentAnnouncement is null here, so the list shows only pending files, which were just
        // cleared, giving an empty list.
        refreshAttachmentList();
        // Runs last because it writes audience keys into the param posted above.
        lockHomeroomClass(audienceOptions.getValue());
    }

    /**
     * 將編輯中的公告資料帶回表單。
     */
    private void populateFromAnnouncement(Msgpush2AnnouncementEntity announcement) {
        editing = true;
        currentAnnouncement = announcement;
        // The form param is built from the loaded entity, replacing all earlier field values.
        saveParam.setValue(new Msgpush2SaveParam(announcement));
        pendingCoverImage = null;
        pendingAttachments.clear();
        // A null or empty cover path counts as no cover, and the name and preview stay null.
        boolean hasCover = announcement.getCoverImage() != null && !announcement.getCoverImage().isEmpty();
        coverImageName.setValue(hasCover ? "\u5df2\u6709\u6a19\u984c\u5716" : null);
        // The preview is the target base URL joined with the stored cover path by
        // MsgpushFileUtils.buildFileUrl.
        coverImagePreview.setValue(hasCover
                ? MsgpushFileUtils.buildFileUrl(AppGlobals.getInstance().getTargetUrlBase(), announcement.getCoverImage())
                : null);
        // Cleared because coverImageUrl only holds locally picked files.
        coverImageUrl.setValue(null);
        refreshAttachmentList();
        lockHomeroomClass(audienceOptions.getValue());
    }

    /**
     * Rows list the kept server attachments in the announcement's order, then pending files in the
     * order added. removeAttachment indexes into this exact order: with two kept files and one
     * pending file, the pending one is index 2.
     */
    private void refreshAttachmentList() {
        List<AttachmentRow> rows = new ArrayList<>();
        if (currentAnnouncement != null && currentAnnouncement.getAttachments() != null) {
            List<String> kept = currentSaveParam().getKeepAttachmentUuids();
            for (Msgpush2AttachmentEntity attachment : currentAnnouncement.getAttachments()) {
                // A server attachment whose uuid is missing from the keep list is treated as
                // removed and gets no row.
                if (kept.contains(attachment.getUuid())) {
                    rows.add(new AttachmentRow(attachment.getName(), attachment.getUuid()));
                }
            }
        }
        for (Object obj : pendingAttachments) {
            FileUploadModel.UploadItem item = (FileUploadModel.UploadItem) obj;
            rows.add(new AttachmentRow(item.fileName, null));
        }
        attachmentItems.setValue(rows);
    }

    public void addAttachment(String fileName, String filePath) {
        // Rejected files set errorMessage and leave the list unchanged.
        if (!MsgpushFileUtils.isAllowedExtension(fileName, FileCategory.ATTACHMENT)) {
            errorMessage.setValue("\u4e0d\u652f\u63f4\u7684\u6a94\u6848\u683c\u5f0f");
            return;
        }
        pendingAttachments.add(new FileUploadModel.UploadItem(fileName, filePath));
        refreshAttachmentList();
    }

    /**
     * The index refers to the rows last posted by refreshAttachmentList; a null list or an
     * out-of-range index does nothing.
     */
    public void removeAttachment(int index) {
        List<AttachmentRow> rows = attachmentItems.getValue();
        if (rows == null || index < 0 || index >= rows.size()) {
            return;
        }
        AttachmentRow row = rows.get(index);
        if (row.getUuid() == null) {
            // Pending rows have no uuid, so the first pending file with the same name is removed;
            // with two pending files of the same name, the earlier one goes.
            for (int i = 0; i < pendingAttachments.size(); i++) {
                FileUploadModel.UploadItem item = ((List<FileUploadModel.UploadItem>) pendingAttachments).get(i);
                if (item.fileName.equals(row.getName())) {
                    pendingAttachments.remove(i);
                    break;
                }
            }
        } else {
            Msgpush2SaveParam param = currentSaveParam();
            // Removing the uuid from a copy of the keep list drops that server attachment from the
            // rows on the refresh below.
            List<String> kept = new ArrayList<>(param.getKeepAttachmentUuids());
            kept.remove(row.getUuid());
            param.setKeepAttachmentUuids(kept);
            saveParam.setValue(param);
        }
        refreshAttachmentList();
    }

    /**
     * Only records the pick; the upload happens at submit. The change flag is set, the server
     * preview is cleared and the local path is exposed as coverImageUrl.
     */
    public void selectCoverImage(String fileName, String filePath) {
        if (!MsgpushFileUtils.isAllowedExtension(fileName, FileCategory.COVER_IMAGE)) {
            errorMessage.setValue("\u4e0d\u652f\u63f4\u7684\u6a94\u6848\u683c\u5f0f");
            return;
        }
        pendingCoverImage = new FileUploadModel.UploadItem(fileName, filePath);
        Msgpush2SaveParam param = currentSaveParam();
        param.setCoverImageChanged(true);
        saveParam.setValue(param);
        coverImageName.setValue(fileName);
        coverImagePreview.setValue(null);
        coverImageUrl.setValue(filePath);
    }

    public void clearCoverImage() {
        pendingCoverImage = null;
        Msgpush2SaveParam param = currentSaveParam();
        // The cover becomes an empty string with the change flag set; with no pending cover,
        // submit passes a null path and saveAnnouncement leaves this empty value in place.
        param.setCoverImage("");
        param.setCoverImageChanged(true);
        saveParam.setValue(param);
        coverImageName.setValue(null);
        coverImagePreview.setValue(null);
        coverImageUrl.setValue(null);
    }

    public void setTitle(String title) {
        // Every setter changes the current param in place and re-posts it so observers fire; if no
        // value was posted yet, the new param from currentSaveParam becomes the posted one.
        Msgpush2SaveParam param = currentSaveParam();
        param.setTitle(title);
        saveParam.setValue(param);
    }

    public void setContent(String content) {
        Msgpush2SaveParam param = currentSaveParam();
        param.setContent(content);
        saveParam.setValue(param);
    }

    public void setStartDate(String startDate) {
        Msgpush2SaveParam param = currentSaveParam();
        param.setStartDate(startDate);
        saveParam.setValue(param);
    }

    public void setEndDate(String endDate) {
        Msgpush2SaveParam param = currentSaveParam();
        param.setEndDate(endDate);
        saveParam.setValue(param);
    }

    public void setCategories(List categories) {
        Msgpush2SaveParam param = currentSaveParam();
        // The list is copied, so later changes to the caller's list do not reach the form.
        param.setCategories(new ArrayList<>(categories));
        saveParam.setValue(param);
    }

    public void setLevel(String level) {
        Msgpush2SaveParam param = currentSaveParam();
        param.setLevel(level);
        saveParam.setValue(param);
    }

    public void setContactPhone(String phone) {
        Msgpush2SaveParam param = currentSaveParam();
        param.setContactPhone(phone);
        saveParam.setValue(param);
    }

    public void setPinned(boolean pinned) {
        Msgpush2SaveParam param = currentSaveParam();
        param.setPinned(pinned);
        saveParam.setValue(param);
    }

    public void setSyncToContactBook(boolean sync) {
        // 同步到電子聯絡簿必須先選擇班級群組，否則擋下並提示。
        if (sync && !hasClassGroupSelected()) {
            errorMessage.setValue("\u8acb\u5148\u5728\u4e0a\u65b9\u300c\u63a8\u64ad\u5c0d\u8c61\u300d\u9078\u64c7\u73ed\u7d1a\uff0c\u624d\u80fd\u540c\u6b65\u5230\u5c0d\u61c9\u7684\u96fb\u5b50\u806f\u7d61\u7c3f");
            return;
        }
        // Turning sync off is never blocked; only turning it on needs a class group among the push
        // audience keys.
        Msgpush2SaveParam param = currentSaveParam();
        param.setSyncToContactBook(sync);
        saveParam.setValue(param);
    }

    public void addLink(String label, String url) {
        Msgpush2SaveParam param = currentSaveParam();
        // The list is copied, the link appended and the copy set back.
        List<Msgpush2LinkEntity> links = new ArrayList<>(param.getLinks());
        links.add(new Msgpush2LinkEntity(label, url));
        param.setLinks(links);
        saveParam.setValue(param);
    }

    public void removeLink(int index) {
        Msgpush2SaveParam param = currentSaveParam();
        List<Msgpush2LinkEntity> links = new ArrayList<>(param.getLinks());
        // An out-of-range index does nothing and nothing is re-posted.
        if (index >= 0 && index < links.size()) {
            links.remove(index);
            param.setLinks(links);
            saveParam.setValue(param);
        }
    }

    public void setVisibilityScope(AudienceScope scope) {
        Msgpush2SaveParam param = currentSaveParam();
        param.setVisibilityScope(scope);
        saveParam.setValue(param);
    }

    public void setPushAudienceKeys(List keys) {
        Msgpush2SaveParam param = currentSaveParam();
        // The keys are replaced as given; this method does not check homeroomLocked, so a caller
        // can overwrite keys set by lockHomeroomClass.
        param.setPushAudienceKeys(new ArrayList<>(keys));
        saveParam.setValue(param);
    }

    /**
     * 先做前端必填檢查，通過後才送出。
     */
    public void submit() {
        // A failed check sets only validationError; loading stays off and nothing is uploaded.
        String error = validateForm();
        if (error != null) {
            validationError.setValue(error);
            return;
        }
        submitWithCover();
    }

    /**
     * 若登入身分為班級老師，預先鎖定老師本班推播對象。
     */
    private void lockHomeroomClass(Msgpush2AudienceOptionsEntity optionsEntity) {
        // Only for the homeroom editor role; other roles keep their audience keys untouched.
        if (!MsgpushPermissions.isEditorHomeroom(MsgpushContextHolder.getInstance().getRole())) {
            return;
        }
        String classUuid = MsgpushContextHolder.getInstance().getClassUuid();
        Msgpush2ClassAudienceEntity selectedClass = null;
        if (optionsEntity != null && classUuid != null && !classUuid.isEmpty()
                && optionsEntity.getClasses() != null) {
            Iterator<Msgpush2ClassAudienceEntity> iterator = optionsEntity.getClasses().iterator();
            while (iterator.hasNext()) {
                Msgpush2ClassAudienceEntity candidate = iterator.next();
                if (classUuid.equals(candidate.getUuid())) {
                    selectedClass = candidate;
                    break;
                }
            }
        }
        // With no class uuid, no options, or no class matching the uuid, the lock flag stays as it
        // was and the keys are not changed.
        if (selectedClass == null) {
            AppLog.debug(TAG, "homeroom classUuid empty or not found in audience options, skip lock");
            return;
        }
        homeroomLocked = true;
        // The selection is replaced by exactly two keys, the class's parent group code then its
        // student group code: a class with codes P and S gives [P, S].
        List<String> keys = new ArrayList<>();
        keys.add(selectedClass.getParentGroupCode());
        keys.add(selectedClass.getStudentGroupCode());
        Msgpush2SaveParam param = currentSaveParam();
        param.setPushAudienceKeys(keys);
        saveParam.setValue(param);
    }

    /**
     * 驗證必填欄位與目前身份的推播對象規則。
     */
    private String validateForm() {
        // Checks run in a fixed order and the first failure's message is returned; title and
        // content are trimmed, so whitespace alone fails, but the start date, category list and
        // level only have to be non-empty. Returns null when all pass.
        Msgpush2SaveParam param = currentSaveParam();
        if (param.getTitle() == null || param.getTitle().trim().isEmpty()) {
            return "\u8acb\u8f38\u5165\u516c\u544a\u4e3b\u65e8";
        }
        if (param.getContent() == null || param.getContent().trim().isEmpty()) {
            return "\u8acb\u8f38\u5165\u516c\u544a\u5167\u5bb9";
        }
        if (param.getStartDate() == null || param.getStartDate().isEmpty()) {
            return "\u8acb\u9078\u64c7\u516c\u544a\u65e5\u671f";
        }
        if (param.getCategories() == null || param.getCategories().isEmpty()) {
            return "\u8acb\u9078\u64c7\u985e\u5225";
        }
        if (param.getLevel() == null || param.getLevel().isEmpty()) {
            return "\u8acb\u9078\u64c7\u7b49\u7d1a";
        }
        // Push audience keys are required only when the param's own isAudienceRequired says so.
        if (param.isAudienceRequired()
                && (param.getPushAudienceKeys() == null || param.getPushAudienceKeys().isEmpty())) {
            return "\u8acb\u9078\u64c7\u63a8\u64ad\u5c0d\u8c61";
        }
        return null;
    }

    /**
     * 取得目前表單資料；尚無資料時回傳新的空白參數。
     */
    private Msgpush2SaveParam currentSaveParam() {
        // The fallback param is not posted, so changes made to it are lost unless the caller posts
        // it, as the setters do.
        Msgpush2SaveParam param = saveParam.getValue();
        return param != null ? param : new Msgpush2SaveParam();
    }

    /**
     * 先上傳主旨圖，再上傳附件並送出保存 API。
     */
    private void submitWithCover() {
        // Errors from an earlier attempt are cleared here, after validation has passed.
        loading.setValue(true);
        errorMessage.setValue(null);
        validationError.setValue(null);
        // The cover is uploaded before the attachments so its server path is known when saving.
        if (pendingCoverImage != null) {
            attachmentUploader.uploadEntry(FileCategory.COVER_IMAGE, pendingCoverImage, new ResultCallback<String>() {
                @Override
                public void onSuccess(String coverImagePath) {
                    uploadAttachmentsAndSave(coverImagePath);
                }

                @Override
                public void onError(String errorMsg) {
                    loading.setValue(false);
                    errorMessage.setValue(errorMsg);
                }
            });
        } else {
            uploadAttachmentsAndSave(null);
        }
    }

    /**
     * 上傳待送附件後送出保存。
     */
    private void uploadAttachmentsAndSave(String coverImagePath) {
        // With no pending files the upload is skipped and an empty token list is sent.
        if (pendingAttachments.isEmpty()) {
            saveAnnouncement(coverImagePath, new ArrayList<>());
            return;
        }
        // A copy of the list is uploaded, so later adds or removals during the upload do not
        // change this batch.
        attachmentUploader.uploadAll(FileCategory.ATTACHMENT, new ArrayList<>(pendingAttachments), new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> tokens) {
                saveAnnouncement(coverImagePath, tokens);
            }

            @Override
            public void onError(String errorMsg) {
                loading.setValue(false);
                errorMessage.setValue(errorMsg);
            }
        });
    }

    /**
     * 對最終公告資料做模式分支（新增或編輯）。
     */
    private void saveAnnouncement(String coverImagePath, List attachmentTokens) {
        Msgpush2SaveParam param = currentSaveParam();
        // The content format is set to PLAIN at every save.
        param.setContentFormat(ContentFormat.PLAIN);
        // Announcement audience keys copy the push keys only for PUSH_TARGET_ONLY; any other scope
        // sends an empty list.
        if (param.getVisibilityScope() == AudienceScope.PUSH_TARGET_ONLY) {
            param.setAnnouncementAudienceKeys(new ArrayList<>(param.getPushAudienceKeys()));
        } else {
            param.setAnnouncementAudienceKeys(new ArrayList<>());
        }
        // A null path (no new cover uploaded) leaves the cover value already in the param, either
        // the loaded one or the empty string set by clearCoverImage.
        if (coverImagePath != null) {
            param.setCoverImage(coverImagePath);
        }
        param.setAttachmentUploadTokens(attachmentTokens);
        ResultCallback<Msgpush2AnnouncementEntity> callback = new ResultCallback<Msgpush2AnnouncementEntity>() {
            @Override
            public void onSuccess(Msgpush2AnnouncementEntity result) {
                loading.setValue(false);
                saved.setValue(true);
            }

            @Override
            public void onError(String errorMsg) {
                loading.setValue(false);
                errorMessage.setValue(errorMsg);
            }
        };
        // editing is true only for a loaded announcement, so a new form always goes to create.
        if (editing) {
            announcementRepository.updateAnnouncement(param, callback);
        } else {
            announcementRepository.createAnnouncement(param, callback);
        }
    }

}
