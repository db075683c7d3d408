/*
 * Shows and edits the message-push settings: whether editor-level notices need approval, the
 * default pinned option, the category and level lists, and the external notice page (switches,
 * page size, filters and a copyable embed URL). onCreate inflates the binding and calls
 * initialize, which asks the view model for permission first; when refused it shows only the
 * navigation bar and a non-cancelable dialog that finishes the activity. Otherwise it wires texts,
 * tints, listeners and LiveData observers, starts loadAll, and builds the two row lists. Observers
 * push view-model state into the switches, rows, filter labels and URL, and user actions call
 * view-model setters. The suppressListener flag keeps switch updates made from view-model state
 * from being sent back as user changes.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.ActivityMsgpush2SettingBinding;
import app.core.AppGlobals;
import app.core.AppLog;
import app.json.JsonMapper;
import app.msgpush22.BannerStyle;
import app.msgpush2.viewmodel.Msgpush2SettingViewModel;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2FormSectionHead;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2ApprovalSettingEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2CategoryEntity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class Msgpush2SettingActivity extends BaseActivity {
    private static final String TAG = "Msgpush2SettingActivity";

    /**
     * Created in onCreate before initialize runs; every view in the screen is reached through it.
     */
    private ActivityMsgpush2SettingBinding binding;
    /**
     * Obtained through ViewModelProvider scoped to this activity, so the same instance is returned
     * for this activity's ViewModelStore.
     */
    private Msgpush2SettingViewModel viewModel;
    private AppGlobals appGlobals;
    /**
     * Shown and hidden only by updateLoading, following the view model's saving flag.
     */
    private ProgressDialog loadingDialog;

    /**
     * Null until setupRecyclerViews runs; updateRowAdapter returns early for a null adapter.
     */
    private RecyclerAdapter categoryAdapter;
    private RecyclerAdapter entryAdapter;

    /**
     * Copy of the page size last read in refreshSwitches, 10 when no setting exists. The plus and
     * minus buttons send pageSize plus or minus one to the view model instead of changing this
     * field, so the number on screen changes only after the view model publishes a new setting.
     */
    private int pageSize = 10;
    // Set while switches are updated from the view model so their listeners don't write back.
    private boolean suppressListener = false;

    /**
     * Receives the trimmed, non-empty text that showNameEditDialog accepts on confirm.
     */
    private interface InputCallback {
        void onSubmit(String value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before initialize, because every setup step reads views from it.
        binding = ActivityMsgpush2SettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initialize();
    }

    private void initialize() {
        appGlobals = AppGlobals.getInstance();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        viewModel = new ViewModelProvider(this).get(Msgpush2SettingViewModel.class);

        // On refusal only the navigation bar is added, so none of the listeners, observers, lists
        // or data loading below are set up; the dialog cannot be cancelled and its confirm button
        // finishes the activity.
        if (!viewModel.canManageSettings()) {
            setupNavigationBar();

            StyledDialogBuilder.with(this)
                    .setTitle("提示")
                    .setMessageText("無權限進入此頁面")
                    .setCancelable(Boolean.FALSE)
                    .setConfirmButton("確定", v -> finish())
                    .show();
            return;
        }

        // Listeners are attached before observeViewModel, and each switch handler checks
        // suppressListener, so state pushed by the observers does not call the setters back.
        setupTexts();
        setupSectionHeads();
        setupSwitchTints();
        setupListeners();
        observeViewModel();

        viewModel.loadAll();
        setupNavigationBar();
        // Runs last and fills both adapters straight from the current LiveData values, which may
        // still be null at this point.
        setupRecyclerViews();
    }

    /**
     * Each of the four switch handlers returns early while suppressListener is set; the plus and
     * minus buttons and filter rows call the view model or open dialogs directly.
     */
    private void setupListeners() {
        binding.addCategoryText.setOnClickListener(this::onAddCategoryClicked);
        binding.addLevelText.setOnClickListener(this::onAddLevelClicked);

        binding.needApproveSwitch.setOnCheckedChangeListener(this::onEditorApprovalChanged);
        binding.pinnedSwitch.setOnCheckedChangeListener(this::onPinnedChanged);
        binding.extEnableSwitch.setOnCheckedChangeListener(this::onExternalWebChanged);
        binding.extShowNameSwitch.setOnCheckedChangeListener(this::onSenderNameChanged);

        binding.pageSizeMinusText.setOnClickListener(this::onPageSizeDecrement);
        binding.pageSizePlusText.setOnClickListener(this::onPageSizeIncrement);

        binding.deptRow.setOnClickListener(this::onDeptFilterClicked);
        binding.categoryRow.setOnClickListener(this::onCategoryFilterClicked);
        binding.modeRow.setOnClickListener(this::onModeFilterClicked);

        binding.copyUrlText.setOnClickListener(this::onCopyClicked);
    }

    private void setupTexts() {
        binding.needApproveLabelText.setText("編輯權（一般）發送公告需要審核");
        binding.needApproveSubText.setText("管理權、編輯權＋班級導師固定不受此設定影響（皆固定免審）");
        binding.pinnedLabelText.setText("新增公告時，預設開啟置頂選項");
        binding.addCategoryText.setText("＋ 新增類別");
        binding.addLevelText.setText("＋ 新增等級");

        binding.extEnableLabelText.setText("啟用外部公告網頁");
        binding.extShowNameLabelText.setText("顯示發送人姓名");
        binding.pageSizeLabelText.setText("預設每頁呈現筆數");
        // The 10 to 30 range appears only in this label text.
        binding.pageSizeSubText.setText("（請配合外部網頁版面高度調整筆數，筆數須於 10～30 之間）");

        binding.deptLabelText.setText("指定公告處室");
        binding.categoryLabelText.setText("指定公告類別");
        binding.modeLabelText.setText("指定公告模式");

        binding.urlTitleText.setText("外掛網址服務");
        binding.copyUrlText.setText("複製網址");
    }

    /**
     * bind takes a title, an optional subtitle (null here for none), a flag and a spacing mode;
     * the pinned and level heads use setup with only a title.
     */
    private void setupSectionHeads() {
        binding.approveSectionHead.bind(
                "審核規則",
                null,
                false,
                Msgpush2FormSectionHead.SectionSpacing.TOP
        );

        binding.pinnedSectionHead.setup("置頂設定");

        binding.categorySectionHead.bind(
                "類別設定",
                "點擊列可修改／停用／刪除",
                false,
                Msgpush2FormSectionHead.SectionSpacing.GROUPED
        );

        binding.levelSectionHead.setup("等級設定");

        binding.externalSectionHead.bind(
                "外部公告網頁",
                "選好條件後複製外掛網址",
                false,
                Msgpush2FormSectionHead.SectionSpacing.GROUPED
        );
    }

    /**
     * The thumbs stay white in both states, while the track is teal when checked and grey
     * otherwise; one pair of lists is shared by all four switches.
     */
    private void setupSwitchTints() {
        ColorStateList thumb = buildTintList("#FFFFFF", "#FFFFFF");
        ColorStateList track = buildTintList("#13B5BC", "#D8D8D8");

        SwitchCompat[] switches = {
                binding.needApproveSwitch,
                binding.pinnedSwitch,
                binding.extEnableSwitch,
                binding.extShowNameSwitch
        };

        for (SwitchCompat switchView : switches) {
            switchView.setThumbTintList(thumb);
            switchView.setTrackTintList(track);
        }
    }

    /**
     * Both adapters use the same row layout and bindRow; the isCategory key that updateRowAdapter
     * adds to each item is what tells category rows from level rows.
     */
    private void setupRecyclerViews() {
        categoryAdapter = new RecyclerAdapter(
                this,
                R.layout.item_msgpush2_setting_row,
                this::bindRow
        );

        binding.categoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        binding.categoryRecycler.setAdapter(categoryAdapter);
        binding.categoryRecycler.setNestedScrollingEnabled(false);

        entryAdapter = new RecyclerAdapter(
                this,
                R.layout.item_msgpush2_setting_row,
                this::bindRow
        );

        binding.levelRecycler.setLayoutManager(new LinearLayoutManager(this));
        binding.levelRecycler.setAdapter(entryAdapter);
        binding.levelRecycler.setNestedScrollingEnabled(false);

        // getValue may still be null here; updateRowAdapter turns null into an empty list and
        // hides that list.
        refreshCategoryRows(viewModel.getCategories().getValue());
        refreshEntryRows(viewModel.getLevels().getValue());
    }

    /**
     * Reads each row from the JSON form of an entity built in updateRowAdapter. Only a status
     * string exactly equal to ACTIVE counts as active; any other value, or none, shows the off
     * pill and grey text.
     */
    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        AlleTextView nameView = (AlleTextView) holder.getView(R.id.tv_row_name);
        AlleTextView flagView = (AlleTextView) holder.getView(R.id.tv_row_flags);
        AlleTextView statusView = (AlleTextView) holder.getView(R.id.tv_row_pill);

        String uuid = item.optString("uuid");
        String name = item.optString("name");
        boolean isDefault = item.optBoolean("isDefault", false);
        boolean isQueryTag = item.optBoolean("isQueryTag", false);
        // Falls back to true when the key is absent, but updateRowAdapter puts this key on every
        // item it builds.
        boolean isCategory = item.optBoolean("isCategory", true);
        boolean isActive = "ACTIVE".equals(item.optString("status"));

        nameView.setText(name);

        StringBuilder flagBuilder = new StringBuilder();

        // The default label comes first, then the query-tag label, which only category rows show,
        // joined by a full-width space. Example: a category with both flags shows both labels; a
        // level row with isQueryTag set shows neither label from that flag, and the flag line is
        // hidden when empty.
        if (isDefault) {
            flagBuilder.append("預設選項");
        }

        if (isCategory && isQueryTag) {
            if (flagBuilder.length() > 0) {
                flagBuilder.append("　");
            }
            flagBuilder.append("查詢標籤");
        }

        flagView.setText(flagBuilder.toString());
        flagView.setVisibility(flagBuilder.length() == 0 ? View.GONE : View.VISIBLE);

        statusView.setText(isActive ? "啟用" : "停用");
        statusView.setBackgroundResource(isActive
                ? R.drawable.msgpush2_setting_bg_pill_on
                : R.drawable.msgpush2_setting_bg_pill_off);
        statusView.setTextColor(Color.parseColor(isActive ? "#2E7D32" : "#9A9A9A"));

        // The click handler captures uuid, name and status as of this bind, so the action dialog
        // reflects the row data from the last adapter refresh.
        holder.itemView.setOnClickListener(v ->
                onRowClicked(uuid, name, isCategory, isActive, v));
    }

    /**
     * Forwards the captured row values to the action dialog; the anchor view is not passed on.
     */
    private void onRowClicked(String uuid, String name, boolean isCategory, boolean isActive, View anchor) {
        showRowActionDialog(uuid, name, isCategory, isActive);
    }

    /**
     * Reads the setting straight from the view model instead of the observer's argument. Every
     * flag is false when the setting is null, and the external-web flags and page size fall back
     * to false and 10 when getExternalWeb() is null.
     */
    private void refreshSwitches() {
        Msgpush2ApprovalSettingEntity approvalSetting = viewModel.getApprovalSetting().getValue();

        boolean editorRequiresApproval =
                approvalSetting != null
                        && approvalSetting.isRequiresApprovalForEditor();

        boolean pinnedEnabled =
                approvalSetting != null
                        && approvalSetting.isPinnedSettingEnabled();

        boolean externalEnabled =
                approvalSetting != null
                        && approvalSetting.getExternalWeb() != null
                        && approvalSetting.getExternalWeb().isEnabled();

        boolean externalSenderNameEnabled =
                approvalSetting != null
                        && approvalSetting.getExternalWeb() != null
                        && approvalSetting.getExternalWeb().isShowSenderName();

        pageSize =
                approvalSetting != null && approvalSetting.getExternalWeb() != null
                        ? approvalSetting.getExternalWeb().getPageSize()
                        : 10;

        // Set before the four switch updates and cleared after them, so any change events raised
        // by setChecked hit the early return in the handlers.
        suppressListener = true;

        setSwitchSilently(binding.needApproveSwitch, editorRequiresApproval);
        setSwitchSilently(binding.pinnedSwitch, pinnedEnabled);
        setSwitchSilently(binding.extEnableSwitch, externalEnabled);
        setSwitchSilently(binding.extShowNameSwitch, externalSenderNameEnabled);

        suppressListener = false;

        // Written after the switches; the page-size text has no listener, so it needs no guarding.
        binding.pageSizeValueText.setText(String.valueOf(pageSize));
    }

    private void refreshCategoryRows(List<Msgpush2CategoryEntity> categories) {
        updateRowAdapter(categoryAdapter, binding.categoryRecycler, categories, true);
    }

    /**
     * Takes List<?> because it is registered as the levels observer itself and also called from
     * setupRecyclerViews.
     */
    private void refreshEntryRows(List<?> levels) {
        updateRowAdapter(entryAdapter, binding.levelRecycler, levels, false);
    }

    /**
     * Serializes the entity list with the app's JSON mapper and parses the text back into a
     * JSONArray so bindRow can read fields by key, then tags each item with isCategory. An empty
     * result hides the list. Any exception is logged and leaves the adapter's previous data in
     * place.
     */
    private void updateRowAdapter(
            RecyclerAdapter adapter,
            RecyclerView recyclerView,
            List<?> entities,
            boolean isCategory
    ) {
        if (adapter == null) {
            return;
        }

        try {
            // A null list becomes empty, so the list is hidden and the mapper gets an empty array.
            List<?> safeEntities =
                    entities == null
                            ? new ArrayList<>()
                            : entities;

            JSONArray array = new JSONArray(
                    JsonMapper.getMapper().writeValueAsString(safeEntities)
            );

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                item.put("isCategory", isCategory);
            }

            adapter.setData(array);
            recyclerView.setVisibility(array.length() == 0 ? View.GONE : View.VISIBLE);

        } catch (Exception e) {
            AppLog.debug(TAG, "updateRowAdapter failed", e);
        }
    }

    /**
     * Label values come from view-model getters; this runs after category or audience changes and
     * again right after a dropdown choice.
     */
    private void refreshTexts() {
        binding.deptValueText.setText(viewModel.getSelectedLevelName());
        binding.categoryValueText.setText(viewModel.getSelectedCategoryName());
        binding.modeValueText.setText(viewModel.getDisplayMode().getDisplayName());
    }

    private void refreshEmbedUrl() {
        String url = viewModel.getEmbedUrl().getValue();
        // A null or whitespace-only URL shows the placeholder text and disables the copy button
        // with its off background.
        boolean enabled = url != null && !url.trim().isEmpty();

        binding.urlValueText.setText(enabled ? url : "尚無法取得外掛網址");
        binding.copyUrlText.setEnabled(enabled);
        binding.copyUrlText.setBackgroundResource(enabled
                ? R.drawable.msgpush2_setting_bg_copy_btn_on
                : R.drawable.msgpush2_setting_bg_copy_btn_off);
    }

    /**
     * Calls setChecked only when the value differs, so a switch already in the right state raises
     * no change event; changes that do occur still rely on suppressListener.
     */
    private void setSwitchSilently(SwitchCompat switchView, boolean value) {
        if (switchView.isChecked() != value) {
            switchView.setChecked(value);
        }
    }

    /**
     * All observers are tied to this activity's lifecycle. Levels go straight to refreshEntryRows,
     * while audience changes only refresh the filter labels, since the audience names are read
     * again when the department dropdown opens.
     */
    private void observeViewModel() {
        viewModel.isSaving().observe(this, this::updateLoading);
        viewModel.getApprovalSetting().observe(this, this::onApprovalSettingChanged);
        viewModel.getCategories().observe(this, this::onCategoriesChanged);
        viewModel.getLevels().observe(this, this::refreshEntryRows);
        viewModel.getAudiences().observe(this, this::onEntriesChanged);
        viewModel.getEmbedUrl().observe(this, this::onEmbedUrlChanged);

        // Error and message texts both end up in the same single-button dialog.
        viewModel.getError().observe(this, this::onNoticeReceived);
        viewModel.getMessage().observe(this, this::onAlertReceived);
    }

    private void updateLoading(Boolean isSaving) {
        // A null value is handled like false; dismiss is only called when the dialog is showing.
        if (Boolean.TRUE.equals(isSaving)) {
            loadingDialog.show();
            return;
        }

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void onApprovalSettingChanged(Msgpush2ApprovalSettingEntity setting) {
        // refreshSwitches reads the same value back from the view model.
        refreshSwitches();
    }

    private void onCategoriesChanged(List<Msgpush2CategoryEntity> categories) {
        refreshCategoryRows(categories);
        refreshTexts();
    }

    private void onEntriesChanged(List<String> entries) {
        refreshTexts();
    }

    private void onEmbedUrlChanged(String url) {
        refreshEmbedUrl();
    }

    private void onNoticeReceived(String message) {
        // Null values are skipped, so no dialog appears for them.
        if (message != null) {
            showMessage(message);
        }
    }

    private void onAlertReceived(String message) {
        if (message != null) {
            showMessage(message);
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onEditorApprovalChanged(CompoundButton btn, boolean isChecked) {
        // True only while refreshSwitches is applying view-model state.
        if (suppressListener) {
            return;
        }

        viewModel.setRequiresApprovalForEditor(isChecked);
    }

    private void onPinnedChanged(CompoundButton btn, boolean isChecked) {
        if (suppressListener) {
            return;
        }

        viewModel.setPinnedSettingEnabled(isChecked);
    }

    private void onExternalWebChanged(CompoundButton btn, boolean isChecked) {
        if (suppressListener) {
            return;
        }

        viewModel.setExternalWebEnabled(isChecked);
    }

    private void onSenderNameChanged(CompoundButton btn, boolean isChecked) {
        if (suppressListener) {
            return;
        }

        viewModel.setExternalWebShowSenderName(isChecked);
    }

    private void onPageSizeDecrement(View v) {
        // The new size is derived from the field, not from the text on screen. Example: with
        // pageSize 12 the view model is asked for 11, and the display changes once refreshSwitches
        // reads the updated setting.
        viewModel.setExternalWebPageSize(pageSize - 1);
    }

    private void onPageSizeIncrement(View v) {
        // Example: with pageSize 12 the view model is asked for 13.
        viewModel.setExternalWebPageSize(pageSize + 1);
    }

    private void onDeptFilterClicked(View v) {
        // The type strings must match the cases in showDropdownDialog and onDropdownOptionPicked;
        // any other string falls into their mode branches.
        showDropdownDialog("dept");
    }

    private void onCategoryFilterClicked(View v) {
        showDropdownDialog("category");
    }

    private void onModeFilterClicked(View v) {
        showDropdownDialog("mode");
    }

    private void onCopyClicked(View v) {
        // Reads the URL at click time instead of using the label text; copyEmbedUrl handles null
        // or blank values.
        copyEmbedUrl(viewModel.getEmbedUrl().getValue());
    }

    private void onAddCategoryClicked(View v) {
        // Starts with an empty field; the callback gets only a trimmed, non-empty name.
        showNameEditDialog("新增類別", "", this::addCategory);
    }

    private void onAddLevelClicked(View v) {
        showNameEditDialog("新增等級", "", this::addLevel);
    }

    private void addCategory(String value) {
        viewModel.addCategory(value);
    }

    private void addLevel(String value) {
        viewModel.addLevel(value);
    }

    private void renameItem(String uuid, String value) {
        // The same rename call is used for category and level rows, with only the uuid identifying
        // the item.
        viewModel.renameItem(uuid, value);
    }

    private void applyEnabledChange(String uuid, View v) {
        // Called from the confirm button of the status-toggle dialog; only the uuid is passed to
        // the view model.
        viewModel.updateCategory(uuid);
    }

    private void deleteItem(String uuid, View v) {
        // Reached from the delete confirmation for both category and level rows, and passes only
        // the uuid.
        viewModel.deleteCategory(uuid);
    }

    /**
     * Builds three choices keyed by name, with the middle label picked from the current status.
     * onRowActionPicked dispatches on these label texts, so the labels here and there must stay
     * identical. JSONObject.put declares JSONException, which is caught and logged, and then no
     * dialog is shown.
     */
    private void showRowActionDialog(String uuid, String name, boolean isCategory, boolean isActive) {
        try {
            String toggleName = isActive ? "停用" : "啟用";

            JSONArray choiceArray = new JSONArray();
            choiceArray.put(new JSONObject().put("name", "修改"));
            choiceArray.put(new JSONObject().put("name", toggleName));
            choiceArray.put(new JSONObject().put("name", "刪除"));

            StyledDialogBuilder.with(this)
                    .setTitle(name)
                    .setJsonChoices(choiceArray, "name", (dialog, which, item) ->
                            onRowActionPicked(
                                    isCategory,
                                    name,
                                    uuid,
                                    toggleName,
                                    dialog,
                                    which,
                                    item
                            ))
                    .showChoiceDialog();

        } catch (JSONException e) {
            AppLog.debug(TAG, "showRowActionDialog build options failed", e);
        }
    }

    private void onRowActionPicked(
            boolean isCategory,
            String name,
            String uuid,
            String toggleName,
            DialogInterface dialog,
            int which,
            JSONObject item
    ) {
        // The chosen label is the only thing used to pick the action; which and dialog are not
        // read.
        String action = item.optString("name");

        // Edit opens the name dialog filled with the current name, with a title chosen by
        // isCategory.
        if ("修改".equals(action)) {
            showNameEditDialog(
                    isCategory ? "編輯類別" : "編輯等級",
                    name,
                    value -> renameItem(uuid, value)
            );
            return;
        }

        // The toggle label is passed through because it changes with the row status, so a fixed
        // string cannot be compared here.
        if (toggleName.equals(action)) {
            StyledDialogBuilder.with(this)
                    .setTitle("提示")
                    .setMessageText("確定要變更啟用狀態？")
                    .setConfirmButton("確定", v -> applyEnabledChange(uuid, v))
                    .setCancelButton("取消", null)
                    .show();
            return;
        }

        // Delete also needs confirmation; the message states that it cannot be undone.
        if ("刪除".equals(action)) {
            StyledDialogBuilder.with(this)
                    .setTitle("提示")
                    .setMessageText("確定要刪除此項目？此動作無法復原")
                    .setConfirmButton("確定", v -> deleteItem(uuid, v))
                    .setCancelButton("取消", null)
                    .show();
        }
    }

    /**
     * Department and category lists start with an all option whose value is an empty string.
     * Department values are the audience names themselves, category values are uuids shown by
     * name, and the mode list holds every BannerStyle with its display name and value. The dialog
     * shows label text and returns the whole JSON object to the picker.
     */
    private void showDropdownDialog(String type) {
        try {
            String title;
            JSONArray choiceArray = new JSONArray();

            switch (type) {
                case "dept":
                    title = "指定公告處室";

                    choiceArray.put(new JSONObject()
                            .put("name", "全部")
                            .put("value", ""));

                    // A null audience list leaves only the all option.
                    List<String> audienceNames = viewModel.getAudiences().getValue();

                    if (audienceNames != null) {
                        for (String name : audienceNames) {
                            choiceArray.put(new JSONObject()
                                    .put("name", name)
                                    .put("value", name));
                        }
                    }
                    break;

                case "category":
                    title = "指定公告類別";

                    choiceArray.put(new JSONObject()
                            .put("name", "全部")
                            .put("value", ""));

                    List<Msgpush2CategoryEntity> categories =
                            viewModel.getCategories().getValue();

                    if (categories != null) {
                        for (Msgpush2CategoryEntity category : categories) {
                            choiceArray.put(new JSONObject()
                                    .put("name", category.getName())
                                    .put("value", category.getUuid()));
                        }
                    }
                    break;

                default:
                    title = "指定公告模式";

                    // Adds one choice per BannerStyle constant, in declaration order, with no all
                    // option.
                    for (BannerStyle style : BannerStyle.values()) {
                        choiceArray.put(new JSONObject()
                                .put("name", style.getDisplayName())
                                .put("value", style.getValue()));
                    }
                    break;
            }

            StyledDialogBuilder.with(this)
                    .setTitle(title)
                    .setJsonChoices(choiceArray, "name", (dialog, which, item) ->
                            onDropdownOptionPicked(type, dialog, which, item))
                    .showChoiceDialog();

        } catch (JSONException e) {
            AppLog.debug(TAG, "showDropdownDialog build options failed", e);
        }
    }

    private void onDropdownOptionPicked(
            String type,
            DialogInterface dialog,
            int which,
            JSONObject item
    ) {
        // optString gives an empty string when value is missing, the same value the all options
        // carry.
        String selectedValue = item.optString("value");

        switch (type) {
            case "dept":
                viewModel.setSelectedLevel(selectedValue);
                break;

            case "category":
                viewModel.setSelectedCategory(selectedValue);
                break;

            default:
                // The mode value is turned back into a BannerStyle before it is stored.
                viewModel.setDisplayMode(BannerStyle.fromValue(selectedValue));
                break;
        }

        // Updates the filter labels at once instead of waiting for an observer.
        refreshTexts();
    }

    private void copyEmbedUrl(String url) {
        // Null or whitespace-only URLs show an explanatory message instead of copying.
        if (url == null || url.trim().isEmpty()) {
            showMessage("目前尚無法取得外掛網址");
            return;
        }

        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        if (clipboard != null) {
            // The first argument is the clip's label; only the URL is copied as plain text.
            clipboard.setPrimaryClip(ClipData.newPlainText("msgpush2_embed_url", url));
        }

        showMessage("已複製外掛網址");
    }

    /**
     * Generic notice with a fixed title and one confirm button that has no action attached.
     */
    private void showMessage(String message) {
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText(message)
                .setConfirmButton("確定", null)
                .show();
    }

    /**
     * Builds a custom dialog instead of using StyledDialogBuilder, so the text field can be styled
     * and read directly. An empty or whitespace-only entry leaves the dialog open; otherwise the
     * trimmed text goes to the callback and then the dialog closes.
     */
    private void showNameEditDialog(String title, String initialValue, InputCallback callback) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_msgpush2_setting_name_edit, null);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);

        Window dialogWindow = dialog.getWindow();

        if (dialogWindow != null) {
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            // Width is 88 percent of the screen width, rounded. Example: 1080 px gives
            // round(950.4) = 950 px.
            layoutParams.width = Math.round(appGlobals.getScreenWidth() * 0.88F);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The transparent window background lets the rounded white panel drawn below define
            // the visible shape.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.setAttributes(layoutParams);
        }

        LinearLayout panel = dialogView.findViewById(R.id.layout_dialog);
        AlleTextView titleView = dialogView.findViewById(R.id.tv_name_edit_title);
        EditText editText = dialogView.findViewById(R.id.et_name_edit_value);
        AlleTextView cancelButton = dialogView.findViewById(R.id.tv_name_edit_cancel);
        AlleTextView confirmButton = dialogView.findViewById(R.id.tv_name_edit_confirm);

        ViewStyler styler = ViewStyler.with(this);
        // The same radius, read from the margin dimension, is used for the panel and for the
        // confirm button.
        float radius = styler.getDimen(R.dimen.margin);
        styler
                .backgroundColor("#FFFFFF")
                .cornerRadius(radius)
                .applyTo(panel);
        ViewStyler.with(this)
                .backgroundColor(Color.parseColor("#13B5BC"))
                .cornerRadius(radius)
                .applyTo(confirmButton);
        titleView.setText(title);
        editText.setText(initialValue);

        if (editText.getText() != null) {
            // Puts the cursor after any text already filled in, such as the current name when
            // editing.
            editText.setSelection(editText.getText().length());
        }

        cancelButton.setOnClickListener(v -> dialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            String input = editText.getText() == null
                    ? ""
                    : editText.getText().toString().trim();

            if (input.isEmpty()) {
                return;
            }

            // The callback runs before dismiss, so work it starts happens while the dialog is
            // still open.
            callback.onSubmit(input);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * ColorStateList uses the first state set that matches, and the empty set matches every state,
     * so it must stay last. Example: a checked track matches the first set and is teal; an
     * unchecked one falls through to the empty set and is grey.
     */
    private ColorStateList buildTintList(String selected, String unselected) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        Color.parseColor(selected),
                        Color.parseColor(unselected)
                }
        );
    }

    /**
     * Builds a new NavigationBar fragment each time with a back button that finishes the activity.
     * It adds the fragment when the container is empty and replaces it otherwise, so repeated
     * calls leave a single bar. Both paths in initialize call it: before the refusal dialog, and
     * after loadAll.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClicked
        ));
        navigationBar.setTitle("公告設定");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
            return;
        }

        fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
        fragmentTransaction.commit();
    }

}
