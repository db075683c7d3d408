/*
 * Backs a settings screen for announcement categories, levels, the approval setting, external web
 * options and an embed URL. loadAll starts five requests at once, and four of them count down a
 * shared counter that clears saving when it reaches zero. After each change to the category or
 * level lists, persistCategoryLists mirrors them into MsgpushContextHolder. Each approval edit
 * builds a new entity from the loaded value with one field changed, sends it through
 * saveApprovalSetting, and keeps the server's reply. Changing the selected category, level or
 * display mode asks for a new embed URL.
 */
package app.msgpush2.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.core.AppLog;
import app.json.ResultCallback;
import app.msgpush2.AnnouncementModel;
import app.msgpush2.SettingModel;

import app.msgpush22.BannerStyle;
import app.msgpush22.MsgpushContextHolder;
import app.msgpush22.MsgpushPermissions;
import app.msgpush22.MsgpushRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ApprovalSettingEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AudienceGroupEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AudienceOptionsEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2CategoryEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ExternalWebEntity;

/**
 * 校內訊息設定頁的 ViewModel。
 * 負責載入嵌入 URL、分類與等級資料，並同步到本地快取；
 * 同時管理審核設定、顯示方式與分類／等級的新增、修改與刪除，
 * 使用 {@link MutableLiveData} 提供資料給畫面。
 */
public class Msgpush2SettingViewModel extends ViewModel {
    private final SettingModel settingRepository = new SettingModel();
    private final AnnouncementModel msgPushRepository = new AnnouncementModel();
    private final MutableLiveData<List<Msgpush2CategoryEntity>> categories = new MutableLiveData<>(new ArrayList<>());
    /**
     * Declared as List<?> but filled with Msgpush2CategoryEntity objects from getLevels and
     * createLevel; the code casts it back where it needs the element type.
     */
    private final MutableLiveData<List<?>> levels = new MutableLiveData<>(new ArrayList<>());
    /**
     * Null until loaded; every approval and external web setter returns without doing anything
     * while it is null.
     */
    private final MutableLiveData<Msgpush2ApprovalSettingEntity> approvalSetting = new MutableLiveData<>();
    /**
     * Shared by the loadAll batch and by each approval save, so either one can turn it off.
     */
    private final MutableLiveData<Boolean> saving = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    /**
     * Set to a success notice after an approval setting is saved.
     */
    private final MutableLiveData<String> message = new MutableLiveData<>();
    private final MutableLiveData<List<String>> audiences = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<String> embedUrl = new MutableLiveData<>();
    /**
     * Empty means nothing is selected; the value is returned as the label without any lookup.
     */
    private String selectedLevel = "";
    /**
     * Empty means nothing is selected; otherwise it is matched against category uuids.
     */
    private String selectedCategory = "";
    private BannerStyle displayMode = BannerStyle.NORMAL;

    /**
     * 取得可供 UI 觀察的訊息資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<String> getMessage() {
        return message;
    }

    /**
     * 取得目前的審核設定資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Msgpush2ApprovalSettingEntity> getApprovalSetting() {
        return approvalSetting;
    }

    /**
     * 取得分類資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<List<Msgpush2CategoryEntity>> getCategories() {
        return categories;
    }

    /**
     * 取得受眾（部門）名稱清單資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<List<String>> getAudiences() {
        return audiences;
    }

    /**
     * Holds null when the server returned no URL or the request failed.
     */
    public LiveData<String> getEmbedUrl() {
        return embedUrl;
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
     * 取得可供 UI 顯示與使用的等級資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<List<?>> getLevels() {
        return levels;
    }

    /**
     * 取得設定資料儲存中的狀態資料流。
     *
     * @return 目前 ViewModel 計算後的資料流。
     */
    public LiveData<Boolean> isSaving() {
        return saving;
    }

    /**
     * 取得目前表單選取的分類名稱。
     *
     * @return 目前表單選取的分類名稱文字。
     */
    public String getSelectedCategoryName() {
        // The fallback label is returned both when nothing is selected and when the stored uuid
        // matches no loaded category.
        if (selectedCategory.isEmpty()) {
            return "全部";
        }
        Msgpush2CategoryEntity category = findCategory(categories.getValue(), selectedCategory);
        return category != null ? category.getName() : "全部";
    }

    /**
     * 取得目前表單選取的等級選項名稱。
     *
     * @return 目前表單選取的等級選項名稱文字。
     */
    public String getSelectedLevelName() {
        if (selectedLevel.isEmpty()) {
            return "全部";
        }
        return selectedLevel;
    }

    /**
     * 取得目前表單選取的顯示模式。
     *
     * @return 目前表單選取的顯示模式。
     */
    public BannerStyle getDisplayMode() {
        return displayMode;
    }

    /**
     * 一次載入所有設定資料：分類、等級、審核設定、嵌入 URL 與受眾清單。
     *
     */
    public void loadAll() {
        saving.setValue(true);
        error.setValue(null);
        // Counts the four requests that must finish: categories, levels, approval setting and
        // embed URL. An array is used so the callbacks and the lambda can decrement one captured
        // value. Each success or error moves it 4 to 3 to 2 to 1 to 0, and at 0 saving is cleared.
        final int[] pending = {4};
        settingRepository.getCategories(new ResultCallback<List<Msgpush2CategoryEntity>>() {
            @Override
            public void onSuccess(List<Msgpush2CategoryEntity> data) {
                categories.setValue(data != null ? data : new ArrayList<>());
                // Mirrored as soon as one list arrives; until the other arrives, the holder
                // receives that stream's current value, which starts as an empty list.
                persistCategoryLists();
                onTaskDone(pending);
            }

            @Override
            public void onError(String message) {
                // Each failing request overwrites the message, so when several fail only the last
                // one remains.
                error.setValue(message);
                onTaskDone(pending);
            }
        });
        settingRepository.getLevels(new ResultCallback<List<Msgpush2CategoryEntity>>() {
            @Override
            public void onSuccess(List<Msgpush2CategoryEntity> data) {
                levels.setValue(data != null ? data : new ArrayList<>());
                persistCategoryLists();
                onTaskDone(pending);
            }

            @Override
            public void onError(String message) {
                error.setValue(message);
                onTaskDone(pending);
            }
        });
        settingRepository.getApprovalSetting(new ResultCallback<Msgpush2ApprovalSettingEntity>() {
            @Override
            public void onSuccess(Msgpush2ApprovalSettingEntity data) {
                approvalSetting.setValue(data);
                MsgpushContextHolder.getInstance().setApprovalSetting(data);
                onTaskDone(pending);
            }

            @Override
            public void onError(String message) {
                error.setValue(message);
                onTaskDone(pending);
            }
        });
        // The completion callback runs on both success and error, so the embed URL request always
        // moves the counter.
        loadEmbedUrl(() -> onTaskDone(pending));
        // Not counted, so saving can turn false before the audience names arrive.
        loadAudienceOptions();
    }

    /**
     * 更新目前選取的分類。
     *
     * @param category 使用者目前選取的分類。
     */
    public void setSelectedCategory(String category) {
        // Null becomes ""; each call sends a new embed URL request without a completion callback.
        selectedCategory = category == null ? "" : category;
        loadEmbedUrl(null);
    }

    /**
     * 更新目前選取的等級。
     *
     * @param option 使用者目前選取的等級選項。
     */
    public void setSelectedLevel(String option) {
        selectedLevel = option == null ? "" : option;
        loadEmbedUrl(null);
    }

    /**
     * 更新目前選取的顯示模式。
     *
     * @param mode 使用者目前選取的顯示模式。
     */
    public void setDisplayMode(BannerStyle mode) {
        displayMode = mode != null ? mode : BannerStyle.NORMAL;
        loadEmbedUrl(null);
    }

    /**
     * 更新外部 Web 開關設定並重新儲存。
     *
     * @param enabled 是否啟用外部 Web。
     */
    public void setExternalWebEnabled(boolean enabled) {
        // Only the enabled flag changes; show-sender and page size are copied from the current
        // external web value, or from the default when none is stored.
        updateExternalWeb(current ->
                new Msgpush2ExternalWebEntity(enabled, current.isShowSenderName(), current.getPageSize()));
    }

    /**
     * 更新外部 Web 每頁筆數；值會被限制在 10~30 之間。
     *
     * @param pageSize 使用者輸入的每頁筆數。
     * @return 實際套用後的每頁筆數。
     */
    public int setExternalWebPageSize(int pageSize) {
        // Clamps the input, e.g. 5 becomes 10, 45 becomes 30 and 20 stays 20.
        int normalized = Math.min(30, Math.max(10, pageSize));
        Msgpush2ApprovalSettingEntity setting = approvalSetting.getValue();
        // Skips the save when the clamped size equals the stored one, or 10 when no external web
        // value exists. When the setting is null, updateExternalWeb returns on its own, and the
        // clamped value is returned either way.
        if (setting != null && normalized == externalWebOrDefault(setting).getPageSize()) {
            return normalized;
        }
        updateExternalWeb(current ->
                new Msgpush2ExternalWebEntity(current.isEnabled(), current.isShowSenderName(), normalized));
        return normalized;
    }

    /**
     * 更新外部 Web 是否顯示發送人名稱並重新儲存。
     *
     * @param showSender 是否顯示發送人名稱。
     */
    public void setExternalWebShowSenderName(boolean showSender) {
        updateExternalWeb(current ->
                new Msgpush2ExternalWebEntity(current.isEnabled(), showSender, current.getPageSize()));
    }

    /**
     * 更新置頂設定並重新儲存。
     *
     * @param enabled 是否啟用置頂設定。
     */
    public void setPinnedSettingEnabled(boolean enabled) {
        Msgpush2ApprovalSettingEntity current = approvalSetting.getValue();
        if (current == null) {
            return;
        }
        // When no external web value is stored, the save sends the default entity in its place.
        saveApprovalSetting(new Msgpush2ApprovalSettingEntity(
                current.isRequiresApprovalForEditor(),
                enabled,
                externalWebOrDefault(current)
        ));
    }

    /**
     * 更新「編輯者發布訊息是否需管理者審核」的設定並重新儲存。
     *
     * @param requiresApproval 是否需要管理者審核。
     */
    public void setRequiresApprovalForEditor(boolean requiresApproval) {
        Msgpush2ApprovalSettingEntity current = approvalSetting.getValue();
        if (current == null) {
            return;
        }
        saveApprovalSetting(new Msgpush2ApprovalSettingEntity(
                requiresApproval,
                current.isPinnedSettingEnabled(),
                externalWebOrDefault(current)
        ));
    }

    /**
     * 對指定分類或等級呼叫 toggleStatus，切換啟用／停用。
     *
     * @param typeUuid      分類或等級的 uuid
     */
    public void updateCategory(String typeUuid) {
        error.setValue(null);
        // 依 uuid 是否在分類中，決定更新分類或等級列表
        boolean isCategory = findCategory(this.categories.getValue(), typeUuid) != null;
        settingRepository.toggleStatus(typeUuid, new ResultCallback<Msgpush2CategoryEntity>() {
            @Override
            public void onSuccess(Msgpush2CategoryEntity updated) {
                // The raw MutableLiveData type lets one variable hold either stream; isCategory
                // was decided from the categories present when the call was made.
                MutableLiveData target = isCategory ? categories : levels;
                replaceCategory(target, updated);
                persistCategoryLists();
            }

            @Override
            public void onError(String message) {
                error.setValue(message);
            }
        });
    }

    /**
     * 更新指定分類或等級的名稱。以 uuid 在 categories → levels 中尋找並呼叫對應 update API。
     *
     * @param typeUuid    主術語分類或主術語等級的 uuid
     * @param newName     新名稱
     */
    public void renameItem(String typeUuid, String newName) {
        error.setValue(null);
        // Categories are searched first, then levels. A uuid found in neither sends no request and
        // sets no error. Category renames keep the isDefault and isQueryTag flags, and level
        // renames keep isDefault.
        Msgpush2CategoryEntity item = findCategory(categories.getValue(), typeUuid);
        if (item != null) {
            settingRepository.updateCategory(
                    typeUuid,
                    newName,
                    item.isDefault(),
                    item.isQueryTag(),
                    new ResultCallback<Msgpush2CategoryEntity>() {
                        @Override
                        public void onSuccess(Msgpush2CategoryEntity updated) {
                            replaceCategory(categories, updated);
                            persistCategoryLists();
                        }

                        @Override
                        public void onError(String message) {
                            error.setValue(message);
                        }
                    }
            );
            return;
        }
        // Cast needed because levels is declared as List<?>.
        Msgpush2CategoryEntity levelItem = findCategory((List<Msgpush2CategoryEntity>) levels.getValue(), typeUuid);
        if (levelItem != null) {
            settingRepository.updateLevel(
                    typeUuid,
                    newName,
                    levelItem.isDefault(),
                    new ResultCallback<Msgpush2CategoryEntity>() {
                        @Override
                        public void onSuccess(Msgpush2CategoryEntity updated) {
                            replaceCategory(levels, updated);
                            persistCategoryLists();
                        }

                        @Override
                        public void onError(String message) {
                            error.setValue(message);
                        }
                    }
            );
        }
    }

    /**
     * 呼叫建立主術語分類 API 後將新項目追加至本地快取。
     *
     * @param name  分類名稱
     */
    public void addCategory(String name) {
        error.setValue(null);
        settingRepository.createCategory(name, new ResultCallback<Msgpush2CategoryEntity>() {
            @Override
            public void onSuccess(Msgpush2CategoryEntity created) {
                // Copies the list before appending so setValue receives a new instance; a null
                // value starts from an empty list.
                List<Msgpush2CategoryEntity> next = new ArrayList<>(categories.getValue() != null ? (Collection<Msgpush2CategoryEntity>) categories.getValue() : new ArrayList<Msgpush2CategoryEntity>());
                next.add(created);
                categories.setValue(next);
                persistCategoryLists();
            }

            @Override
            public void onError(String message) {
                error.setValue(message);
            }
        });
    }

    /**
     * 呼叫建立主術語等級 API 後將新項目追加至本地快取。
     *
     * @param name  等級名稱
     */
    public void addLevel(String name) {
        error.setValue(null);
        settingRepository.createLevel(name, new ResultCallback<Msgpush2CategoryEntity>() {
            @Override
            public void onSuccess(Msgpush2CategoryEntity created) {
                List<Msgpush2CategoryEntity> next = new ArrayList<>(levels.getValue() != null ? (Collection<Msgpush2CategoryEntity>) levels.getValue() : new ArrayList<Msgpush2CategoryEntity>());
                next.add(created);
                levels.setValue(next);
                persistCategoryLists();
            }

            @Override
            public void onError(String message) {
                error.setValue(message);
            }
        });
    }

    /**
     * 目前角色是否可管理分類與等級。
     * @return <tt>true</tt> 目前角色為管理者
     */
    public boolean canManageSettings() {
        // Only the admin role passes this check.
        MsgpushRole role = MsgpushContextHolder.getInstance().getRole();
        return MsgpushPermissions.isAdmin(role);
    }

    /**
     * 呼叫刪除分類／等級 API，成功後重新 load categories / levels。
     *
     * @param typeUuid  要刪除的分類或等級的 uuid
     */
    public void deleteCategory(String typeUuid) {
        error.setValue(null);
        settingRepository.deleteCategoryOrLevel(typeUuid, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // Both lists are fetched again because the uuid may name either a category or a
                // level.
                reloadListsAfterDelete();
            }

            @Override
            public void onError(String message) {
                error.setValue(message);
                // 失敗時同樣重新載入分類與等級
                reloadListsAfterDelete();
            }
        });
    }

    /**
     *  delete 後重新 GET categories + levels，並同步到本地快取。
     *
     */
    private void reloadListsAfterDelete() {
        settingRepository.getCategories(new ResultCallback<List<Msgpush2CategoryEntity>>() {
            @Override
            public void onSuccess(List<Msgpush2CategoryEntity> data) {
                categories.setValue(data != null ? data : new ArrayList<>());
                persistCategoryLists();
            }

            @Override
            public void onError(String message) {
                // A failed reload is only logged, and the list keeps its previous contents.
                AppLog.error("Msgpush2SettingViewModel", "reload categories after delete failed: " + message);
            }
        });
        settingRepository.getLevels(new ResultCallback<List<Msgpush2CategoryEntity>>() {
            @Override
            public void onSuccess(List<Msgpush2CategoryEntity> data) {
                levels.setValue(data != null ? data : new ArrayList<>());
                persistCategoryLists();
            }

            @Override
            public void onError(String message) {
                AppLog.error("Msgpush2SettingViewModel", "reload levels after delete failed: " + message);
            }
        });
    }

    /**
     * Copies the list, swaps in the first entry whose uuid matches, and publishes the copy even
     * when nothing matched. A null list leaves the stream untouched.
     */
    private void replaceCategory(MutableLiveData target, Msgpush2CategoryEntity updated) {
        List<Msgpush2CategoryEntity> current = (List<Msgpush2CategoryEntity>) target.getValue();
        if (current == null) {
            return;
        }
        List<Msgpush2CategoryEntity> next = new ArrayList<>(current);
        for (int i = 0; i < next.size(); i++) {
            if (updated.getUuid().equals(next.get(i).getUuid())) {
                next.set(i, updated);
                break;
            }
        }
        target.setValue(next);
    }

    /**
     * 將目前的 categories 與 levels（沒有資料時沿用已保存的值）同步到 MsgpushContextHolder.setCategories。
     *
     */
    private void persistCategoryLists() {
        // A stream holding null falls back to the list the holder already stores, so the holder's
        // other list is not wiped.
        List<Msgpush2CategoryEntity> nextCategories = categories.getValue() != null
                ? categories.getValue()
                : MsgpushContextHolder.getInstance().getCategories();
        List<Msgpush2CategoryEntity> nextLevels = levels.getValue() != null
                ? (List<Msgpush2CategoryEntity>) levels.getValue()
                : MsgpushContextHolder.getInstance().getExtraCategories();
        MsgpushContextHolder.getInstance().setCategories(nextCategories, nextLevels);
    }

    /**
     * Sends the current level, category and display mode value. An empty or null URL is published
     * as null, and a failure clears the URL and is only logged; the error stream is not touched.
     * onComplete may be null.
     */
    private void loadEmbedUrl(Runnable onComplete) {
        settingRepository.loadEmbedUrl(
                selectedLevel,
                selectedCategory,
                displayMode.getValue(),
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String url) {
                        embedUrl.setValue(url == null || url.isEmpty() ? null : url);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        embedUrl.setValue(null);
                        AppLog.warn("Msgpush2SettingViewModel", "embed url load failed: " + message);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }
        );
    }

    /**
     * Maps the current external web entity to its replacement; the setters pass lambdas that copy
     * two fields and change one.
     */
    private interface ExternalWebTransform {
        Msgpush2ExternalWebEntity apply(Msgpush2ExternalWebEntity current);
    }

    /**
     * Default used when nothing is stored: disabled, sender name hidden and 10 rows, which is also
     * the lowest size the clamp allows.
     */
    private Msgpush2ExternalWebEntity externalWebOrDefault(Msgpush2ApprovalSettingEntity setting) {
        Msgpush2ExternalWebEntity externalWeb = setting.getExternalWeb();
        return externalWeb != null ? externalWeb : new Msgpush2ExternalWebEntity(false, false, 10);
    }

    /**
     * Keeps the approval and pinned flags as they are and replaces only the external web part.
     */
    private void updateExternalWeb(ExternalWebTransform transform) {
        Msgpush2ApprovalSettingEntity current = approvalSetting.getValue();
        if (current == null) {
            return;
        }
        Msgpush2ExternalWebEntity nextExternalWeb = transform.apply(externalWebOrDefault(current));
        saveApprovalSetting(new Msgpush2ApprovalSettingEntity(
                current.isRequiresApprovalForEditor(),
                current.isPinnedSettingEnabled(),
                nextExternalWeb
        ));
    }

    /**
     * 併發 fetch 4 個資源（categories / levels / approvalSetting / embedUrl）的完成計數。
     *
     */
    private void onTaskDone(int[] pending) {
        pending[0]--;
        // Uses <= 0 so a count that has already reached zero keeps saving false.
        if (pending[0] <= 0) {
            saving.setValue(false);
        }
    }

    private void loadAudienceOptions() {
        msgPushRepository.getAudienceOptions(new ResultCallback<Msgpush2AudienceOptionsEntity>() {
            @Override
            public void onSuccess(Msgpush2AudienceOptionsEntity data) {
                List<String> names = new ArrayList<>();
                if (data != null && data.getDepartments() != null) {
                    for (Msgpush2AudienceGroupEntity group : data.getDepartments()) {
                        // Groups with a null or empty label are skipped; the names keep the order
                        // of the departments list.
                        if (group.getLabel() != null && !group.getLabel().isEmpty()) {
                            names.add(group.getLabel());
                        }
                    }
                }
                audiences.setValue(names);
            }

            @Override
            public void onError(String message) {
                // On failure the previous audience list stays as it was.
                AppLog.warn("Msgpush2SettingViewModel", "audience-options load failed on setting page: " + message);
            }
        });
    }

    /**
     * approvalSetting is not updated until the reply arrives, so another setter called in the
     * meantime builds its change on the old value.
     */
    private void saveApprovalSetting(Msgpush2ApprovalSettingEntity next) {
        saving.setValue(true);
        error.setValue(null);
        settingRepository.saveApprovalSetting(
                next.isRequiresApprovalForEditor(),
                next.isPinnedSettingEnabled(),
                next.getExternalWeb(),
                new ResultCallback<Msgpush2ApprovalSettingEntity>() {
                    @Override
                    public void onSuccess(Msgpush2ApprovalSettingEntity data) {
                        saving.setValue(false);
                        // The server's returned entity replaces the stream and the holder's copy,
                        // rather than the object that was sent.
                        approvalSetting.setValue(data);
                        MsgpushContextHolder.getInstance().setApprovalSetting(data);
                        message.setValue("設定已更新");
                    }

                    @Override
                    public void onError(String errorMessage) {
                        saving.setValue(false);
                        error.setValue(errorMessage);
                    }
                }
        );
    }

    /**
     * Linear search returning the first entry whose uuid equals typeUuid; a null list or uuid
     * returns null without searching.
     */
    private Msgpush2CategoryEntity findCategory(List<Msgpush2CategoryEntity> source, String typeUuid) {
        if (source == null || typeUuid == null) {
            return null;
        }
        Iterator<Msgpush2CategoryEntity> it = source.iterator();
        while (it.hasNext()) {
            Msgpush2CategoryEntity option = it.next();
            if (typeUuid.equals(option.getUuid())) {
                return option;
            }
        }
        return null;
    }

}
