/*
 * Builds the create-or-edit form for a push announcement and keeps all form state in
 * Msgpush2FormViewModel. onCreate inflates the binding, and initialize then wires the helpers,
 * section labels, listeners and observers before calling startSubmit with the optional "uuid"
 * extra; a non-empty extra also selects the edit title. User input flows from text watchers, chip
 * groups, switches and dialogs into view model setters. Each Msgpush2SaveParam the view model
 * emits goes to bindForm, which uses cached keys to skip rebuilding chip groups and links that did
 * not change. Cover images come from the camera or the photo picker, and attachments come from the
 * file picker; audience choice goes through Msgpush2AudienceActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import base.BaseActivity;

import headshot.PermissionChecker;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;

import core.AppSettings;
import app.core.AppLog;

import app.binding.Msgpush2AddBinding;
import databinding.ItemMsgpush2AttachmentBinding;
import databinding.ItemMsgpush2LinkBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.msgpush22.AudienceScope;
import app.msgpush22.MsgpushContextHolder;

import app.download.FileUtil;
import app.date.DateTools;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2ChipGroupView;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2FormSectionHead;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AudienceOptionsEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2CategoryEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2LinkEntity;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2SaveParam;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.ui.StyledDialogBuilder;
import app.ui.DensityUtil;
import app.ui.ViewStyler;

import app.msgpush2.viewmodel.Msgpush2FormViewModel;

/**
 * Activity whose fields hold the helpers created in initialize and the cache keys that let
 * bindForm skip re-rendering unchanged parts of the form.
 */
public class Msgpush2AddActivity extends BaseActivity {
    private Msgpush2AddBinding binding;
    /**
     * Created in setupViewModels through ViewModelProvider, so it is scoped to this activity;
     * every listener and observer reads or writes it.
     */
    private Msgpush2FormViewModel viewModel;
    private AppSettings appSettings;
    private ProgressDialog progressDialog;
    /**
     * Its instance methods takePhoto and processPhoto run the camera path; compressImage is called
     * on the class itself in saveCoverFile.
     */
    private PermissionChecker cameraHelper;
    /**
     * Serves both the attachment picker and album images; after each pick, getFiles returns the
     * chosen files as File objects.
     */
    private FileUtil filePickerHelper;
    /**
     * Set the first time bindForm fills the three text inputs. After that the inputs are what the
     * user edits, and later emissions never overwrite them.
     */
    private boolean formFilled = false;
    /**
     * The four current* fields hold the last values bindForm rendered. They start null, so the
     * first model always renders each group. The categories key is the comma-joined ids and the
     * links key is the output of linksToString.
     */
    private String currentScope;
    private String currentLevel;
    private String currentCategoriesKey;
    private String currentLinksKey;
    /**
     * Target file of the current camera capture. capturePhoto sets it, and onActivityResult uses
     * it and then clears it.
     */
    private File pendingPhotoFile;
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches the started state. The result arrives in onAudienceResult.
     */
    private final ActivityResultLauncher audienceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAudienceResult);
    /**
     * PickVisualMedia delivers the chosen Uri, or null when the user cancels; both go to
     * handlePickedImage.
     */
    private final ActivityResultLauncher imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::handlePickedImage);

    /**
     * Receives the whole current selection of the category chips, not a delta, and replaces the
     * model's category list.
     */
    private void onCategoriesSelected(List selected) {
        this.viewModel.setCategories(selected);
    }

    /**
     * The isPressed check lets only real touches update the model. bindForm's programmatic
     * setChecked also fires this listener, and the check keeps the model's own value from being
     * written back into it.
     */
    private void onPinnedChanged(CompoundButton button, boolean isChecked) {
        if (button.isPressed()) {
            this.viewModel.setPinned(isChecked);
        }
    }

    /**
     * Same touch-only guard as onPinnedChanged, here for the sync switch that bindForm also sets
     * in code.
     */
    private void onSyncChanged(CompoundButton button, boolean isChecked) {
        if (button.isPressed()) {
            this.viewModel.setSyncToContactBook(isChecked);
        }
    }

    private void onCoverClick(View view) {
        this.showCoverPicker();
    }

    private void onRemoveCoverClick(View view) {
        this.viewModel.clearCoverImage();
    }

    private void onPickFileClick(View view) {
        this.filePickerHelper.pickFile("*/*");
    }

    private void onAddLinkClick(View view) {
        this.showReferenceLinkDialog();
    }

    /**
     * true routes the chosen date and time through onDatePicked and onTimePicked into
     * setStartDate; onEndDateClick passes false to reach setEndDate.
     */
    private void onStartDateClick(View view) {
        this.showDatePicker(true);
    }

    private void onEndDateClick(View view) {
        this.showDatePicker(false);
    }

    private void onTargetClick(View view) {
        this.openSelectTarget();
    }

    /**
     * Validation and saving happen in the view model. Results come back through the
     * validationError, errorMessage and saved observers.
     */
    private void onSubmitClick(View view) {
        this.viewModel.submit();
    }

    /**
     * A null or blank URL is dropped silently. Both parts are trimmed, and a blank description
     * becomes null so renderLinks falls back to showing the URL. Note the argument order:
     * description first, then URL. Example: url "  abc " with description "  " becomes
     * addLink(null, "abc").
     */
    private void addLink(String url, String description) {

        if (url == null || url.trim().isEmpty()) {
            return;
        }

        this.viewModel.addLink((description != null && !description.trim().isEmpty()) ? description.trim() : null, url.trim());
    }

    private void onTakePhotoClick(View view) {
        this.capturePhoto();
    }

    /**
     * The picked image comes back through imagePickerLauncher into handlePickedImage.
     */
    private void onPickFromAlbumClick(View view) {
        this.filePickerHelper.pickImage(this.imagePickerLauncher);
    }

    /**
     * DatePicker months are zero-based, so 1 is added. The parts are zero-padded into a 12-digit
     * yyyyMMddHHmm string, using Locale.ROOT for ASCII digits, and DateTools reformats it to the
     * display pattern. Example: monthOfYear 0, day 5, hour 9, minute 7 give "0105" and "0907"
     * after the four-digit year.
     */
    private void onTimePicked(int year, int monthOfYear, int dayOfMonth, boolean isStart, TimePicker timePicker, int selectedHour, int selectedMinute) {
        String dateStr = String.format(Locale.ROOT, "%04d%02d%02d%02d%02d",
                year, monthOfYear + 1, dayOfMonth, selectedHour, selectedMinute);
        dateStr = DateTools.formatDate(dateStr, "yyyy-MM-dd HH:mm");

        if (isStart) {
            this.viewModel.setStartDate(dateStr);
            return;
        }

        this.viewModel.setEndDate(dateStr);
    }

    /**
     * Opens a 24-hour TimePickerDialog right after the date is chosen, starting at the calendar's
     * hour and minute. The lambda captures the date parts. If the time dialog is dismissed without
     * a choice, onTimePicked never runs and neither date field changes.
     */
    private void onDatePicked(boolean isStart, Calendar calendar, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        new TimePickerDialog(this, (TimePicker timePicker, int selectedHour, int selectedMinute) -> onTimePicked(
                year, monthOfYear, dayOfMonth, isStart, timePicker, selectedHour, selectedMinute
        ), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * Builds a change-detection key, not display text: each URL followed by a comma. Example: URLs
     * a and b give "a,b,", and an empty list gives "". Only URLs enter the key, so bindForm
     * re-renders links when the URL sequence changes.
     */
    private String linksToString(List<Msgpush2LinkEntity> links) {
        StringBuilder sb = new StringBuilder();
        for (Msgpush2LinkEntity link : links) {
            sb.append(link.getUrl()).append(',');
        }
        return sb.toString();
    }

    /**
     * Observers are tied to this activity's lifecycle, so they run only while it is started and
     * are removed when it is destroyed. getSaveParam drives most of the screen through bindForm,
     * and both cover LiveDatas lead into refreshCoverPreview.
     */
    private void observeViewModel() {
        this.viewModel.getLoading().observe(this, this::toggleProgress);
        this.viewModel.getPermissionDenied().observe(this, this::showNoPermission);
        this.viewModel.getSaveParam().observe(this, this::bindForm);
        this.viewModel.getAttachmentItems().observe(this, this::renderSelectedOptions);
        this.viewModel.getCoverImageName().observe(this, this::showCoverName);
        this.viewModel.getCoverImageUrl().observe(this, this::onCoverChanged);
        this.viewModel.getCoverImagePreview().observe(this, this::onCoverUpdated);
        this.viewModel.getErrorMessage().observe(this, this::showAlert);
        this.viewModel.getValidationError().observe(this, this::showNotice);
        this.viewModel.getSaved().observe(this, this::showPublishResult);
    }

    private void onAudienceResult(androidx.activity.result.ActivityResult result) {

        // A cancelled or empty result leaves the audience keys as they were. An
        // OK result without the extra clears the selection to an empty list.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            String[] selectedCodes = result.getData().getStringArrayExtra("selectedCodes");
            // Copies the array into a mutable list; a missing extra yields an empty list.
            java.util.List<String> selectedList = new java.util.ArrayList<>();
            if (selectedCodes != null) {
                for (String code : selectedCodes) {
                    selectedList.add(code);
                }
            }
            this.viewModel.setPushAudienceKeys(selectedList);
        }
    }

    /**
     * Needs the audience options already loaded in the view model. If they are null, it logs and
     * shows a try-again dialog without opening the picker. The options are handed over through a
     * static setter; the intent carries only the current codes under "selectedCodes", the same key
     * onAudienceResult reads back.
     */
    private void openSelectTarget() {
        Msgpush2AudienceOptionsEntity options = this.viewModel.getAudienceOptions().getValue();
        if (options == null) {
            AppLog.debug("Msgpush2AddActivity", "openSelectTarget: audienceOptions not loaded (ep-04 pending or failed)");
            StyledDialogBuilder.with(this)
                .setMessageText("推播對象清單載入失敗，請稍後再試")
                .setConfirmButton("確定", null)
                .show();
            return;
        }
        Msgpush2AudienceActivity.setPendingOptions(options);

        Msgpush2SaveParam data = viewModel.getSaveParam().getValue();
        // Before any form data exists, an empty array is sent as the current selection.
        java.util.List<String> selectedCodes = data != null ? data.getPushAudienceKeys() : new java.util.ArrayList<>();

        android.content.Intent intent = new android.content.Intent(this, Msgpush2AudienceActivity.class);
        intent.putExtra("selectedCodes", selectedCodes.toArray(new String[0]));
        audienceLauncher.launch(intent);
    }

    /**
     * Rebuilds the attachment list from scratch on every emission, and null leaves it empty. Each
     * row's remove button captures the index it had when drawn, so removal positions refer to the
     * list as last rendered.
     */
    private void renderSelectedOptions(List<Msgpush2FormViewModel.AttachmentRow> options) {
        this.binding.linearAttachList.removeAllViews();
        
        if (options == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < options.size(); i++) {
            ItemMsgpush2AttachmentBinding itemBinding = ItemMsgpush2AttachmentBinding.inflate(inflater, this.binding.linearAttachList, false);
            itemBinding.nameText.setText(options.get(i).getName());
            itemBinding.removeButton.setVisibility(View.VISIBLE);

            // Copied into an effectively final local so the click lambda can capture the row's
            // position.
            int index = i;
            // 點關閉按鈕，從 ViewModel 移除此附件
            itemBinding.removeButton.setOnClickListener(v -> onAttachmentRemoved(index, v));

            this.binding.linearAttachList.addView(itemBinding.getRoot());
        }
    }

    /**
     * Called only from bindForm when the URL key changes. A row with a description shows it as the
     * title with the URL on a second line. Without one, the URL is the title and the second line
     * is hidden. Example: description null and URL u give title u with urlText GONE.
     */
    private void renderLinks(List<Msgpush2LinkEntity> links) {
        this.binding.linearLinkList.removeAllViews();
        
        if (links == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < links.size(); i++) {
            Msgpush2LinkEntity item = links.get(i);
            ItemMsgpush2LinkBinding itemBinding = ItemMsgpush2LinkBinding.inflate(inflater, this.binding.linearLinkList, false);

            boolean hasDescription = item.getDescription() != null && !item.getDescription().isEmpty();

            itemBinding.titleText.setText(hasDescription ? item.getDescription() : item.getUrl());
            itemBinding.urlText.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
            itemBinding.urlText.setText(item.getUrl());
            itemBinding.removeButton.setVisibility(View.VISIBLE);

            int position = i;
            // 點 XML 自帶的關閉按鈕，從清單移除
            itemBinding.removeButton.setOnClickListener(v -> onLinkRemoved(position, v));

            this.binding.linearLinkList.addView(itemBinding.getRoot());
        }
    }

    /**
     * Labels come from getSelectedAudienceOptions by position, and any key beyond the end of that
     * list shows its raw code. Example: keys [k1,k2,k3] with names [A,B] give tags A, B and k3.
     * keys must be non-null because isEmpty is called on it; an empty list hides the row.
     */
    private void renderAudienceKeys(List<String> keys) {
        this.binding.flexboxSelectedTargets.removeAllViews();
        List<String> names = this.viewModel.getSelectedAudienceOptions();

        if (keys.isEmpty()) {
            this.binding.flexboxSelectedTargets.setVisibility(View.GONE);
            return;
        }

        this.binding.flexboxSelectedTargets.setVisibility(View.VISIBLE);

        for (int i = 0; i < keys.size(); i++) {
            String name = i < names.size() ? names.get(i) : keys.get(i);
            View tag = createTagView(name, i);
            this.binding.flexboxSelectedTargets.addView(tag);
        }
    }

    /**
     * Builds a removable chip in code: pill background, 8dp by 2dp padding, 6dp end and bottom
     * margins so wrapped chips keep gaps, 12sp text, and a 14dp close icon tinted like the text.
     * The close icon removes the key at the index the tag was built with.
     */
    private View createTagView(String name, int index) {
        LinearLayout tag = new LinearLayout(this);
        tag.setOrientation(LinearLayout.HORIZONTAL);
        tag.setGravity(Gravity.CENTER_VERTICAL);

        int horizontalPadding = dpToPx(8);
        int verticalPadding = dpToPx(2);
        tag.setBackgroundResource(R.drawable.msgpush2_add_bg_tag_removable);
        tag.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // FlexboxLayout.LayoutParams is required because the tag is added to a FlexboxLayout; the
        // WRAP_CONTENT constants are the same int on every LayoutParams class.
        FlexboxLayout.LayoutParams tagParams = new FlexboxLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tagParams.setMarginEnd(dpToPx(6));
        tagParams.bottomMargin = dpToPx(6);
        tag.setLayoutParams(tagParams);

        AlleTextView text = new AlleTextView(this);
        text.setText(name);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setTextColor(Color.parseColor("#13B5BC"));

        ImageView closeIcon = new ImageView(this);
        int iconSize = dpToPx(14);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMarginStart(dpToPx(4));
        closeIcon.setLayoutParams(iconParams);
        closeIcon.setImageResource(R.drawable.icon_close);
        closeIcon.setColorFilter(Color.parseColor("#13B5BC"));

        closeIcon.setOnClickListener(v -> removeAudienceKey(index, v));

        tag.addView(text);
        tag.addView(closeIcon);
        return tag;
    }

    /**
     * Removes from a copy, so the list held by the current model is never changed in place and
     * setPushAudienceKeys receives a new list. An index past the end, such as from a tag drawn
     * before an earlier removal, is ignored. Example: keys [a,b,c] with index 1 give [a,c].
     */
    private void removeAudienceKey(int index, View view) {
        Msgpush2SaveParam data = viewModel.getSaveParam().getValue();
        List<String> keys = new ArrayList<>(data != null ? data.getPushAudienceKeys() : new ArrayList<>());
        if (index < keys.size()) {
            keys.remove(index);
            viewModel.setPushAudienceKeys(keys);
        }
    }

    /**
     * Reads both cover LiveDatas directly so either observer can redraw from the pair. A non-empty
     * coverImageUrl value wins and is loaded as a local File. Otherwise a non-empty
     * coverImagePreview value is loaded as given. With neither, the view is hidden and its
     * drawable cleared so no stale image remains.
     */
    private void refreshCoverPreview() {
        String coverPath = this.viewModel.getCoverImageUrl().getValue();
        String coverUrl = this.viewModel.getCoverImagePreview().getValue();

        if (coverPath != null && !coverPath.isEmpty()) {
            this.binding.imgCoverPreview.setVisibility(View.VISIBLE);
            Glide.with(this).load(new File(coverPath)).into(this.binding.imgCoverPreview);
            return;
        }

        if (coverUrl != null && !coverUrl.isEmpty()) {
            this.binding.imgCoverPreview.setVisibility(View.VISIBLE);
            Glide.with(this).load(coverUrl).into(this.binding.imgCoverPreview);
            return;
        }

        this.binding.imgCoverPreview.setVisibility(View.GONE);
        this.binding.imgCoverPreview.setImageDrawable(null);
    }

    /**
     * Redraws the form from each emitted model. The scope, level, category and link sections are
     * rebuilt only when their cached key differs from the last render, so emissions that change
     * other fields leave those chips and rows untouched. The visibility scope, level, categories
     * and links are dereferenced without null checks, so the model must always supply them.
     */
    private void bindForm(Msgpush2SaveParam model) {
        if (model == null) {
            return;
        }

        // Scope chips depend on role: buildScopeOptions receives isTeacherRole and then offers
        // only the push-target option. The single selected value is the current scope, and the
        // hint text follows it.
        if (!model.getVisibilityScope().getValue().equals(this.currentScope)) {
            this.currentScope = model.getVisibilityScope().getValue();
            List<String> selected = new ArrayList<>();
            selected.add(this.currentScope);
            this.binding.chipGroupVisibility.setData(this.buildScopeOptions(viewModel.isTeacherRole()), selected, false);
            this.binding.tvVisibilityHint.setText(describeScope(model.getVisibilityScope()));
        }

        // Level chips list viewModel.getAllowedLevels with each uuid as the chip value; the
        // selection is the model's level string.
        if (!model.getLevel().equals(this.currentLevel)) {
            this.currentLevel = model.getLevel();
            List<Msgpush2ChipGroupView.Chip> chips = new ArrayList<>();
            for (Msgpush2CategoryEntity item : this.viewModel.getAllowedLevels()) {
                chips.add(new Msgpush2ChipGroupView.Chip(item.getName(), item.getUuid()));
            }
            List<String> selected = new ArrayList<>();
            selected.add(this.currentLevel);
            this.binding.chipGroupLevel.setData(chips, selected, false);
        }

        // Hint visibility is recomputed on every emission, even when the chips were not rebuilt.
        this.binding.tvNoLevelHint.setVisibility(this.viewModel.getAllowedLevels().isEmpty() ? View.VISIBLE : View.GONE);

        // Example key: categories [x,y] give "x,y". The group is rebuilt only when this string
        // changes, with every allowed category shown and the model's list preselected.
        String categoryKey = String.join(",", model.getCategories());
        if (!categoryKey.equals(this.currentCategoriesKey)) {
            this.currentCategoriesKey = categoryKey;
            List<Msgpush2ChipGroupView.Chip> chips = new ArrayList<>();
            for (Msgpush2CategoryEntity item : this.viewModel.getAllowedCategories()) {
                chips.add(new Msgpush2ChipGroupView.Chip(item.getName(), item.getUuid()));
            }
            this.binding.chipGroupCategory.setData(chips, model.getCategories(), true);
        }

        this.binding.tvNoCategoryHint.setVisibility(this.viewModel.getAllowedCategories().isEmpty() ? View.VISIBLE : View.GONE);

        String linkKey = this.linksToString(model.getLinks());
        if (!linkKey.equals(this.currentLinksKey)) {
            this.currentLinksKey = linkKey;
            this.renderLinks(model.getLinks());
        }

        // Calling setChecked only when the state differs avoids a needless listener call. When the
        // state does change, onPinnedChanged still fires, but the isPressed guard makes it ignore
        // the call.
        if (this.binding.switchPinned.isChecked() != model.isPinned()) {
            this.binding.switchPinned.setChecked(model.isPinned());
        }

        // The pin row's visibility comes from the approval setting; the switch state is synced above
        // whether the row is shown or not.
        this.binding.linearPinnedRow.setVisibility(MsgpushContextHolder.getInstance().isPinned() ? View.VISIBLE : View.GONE);

        // Empty or null dates show placeholder prompts instead of blank text.
        this.binding.tvStartDate.setText((model.getStartDate() != null && !model.getStartDate().isEmpty()) ? model.getStartDate() : "請選擇公告日期");
        this.binding.tvEndDate.setText((model.getEndDate() != null && !model.getEndDate().isEmpty()) ? model.getEndDate() : "結束日期（選填）");
        // A future start date switches the hint to orange scheduled-send wording, and the submit
        // button label below follows the same test.
        if (viewModel.isStartDateInFuture()) {
            binding.tvDateHint.setText("→ 本則將以「預約發送」送出");
            binding.tvDateHint.setTextColor(Color.parseColor("#FF9800"));
        } else {
            binding.tvDateHint.setText("起始時間若填未來時間，將自動轉為預約發送。");
            binding.tvDateHint.setTextColor(Color.parseColor("#9A9A9A"));
        }

        this.binding.tvSenderValue.setText(viewModel.getSenderName());

        this.updateAudienceHint();
        // When the homeroom lock is on, the target row is disabled and its second child, if
        // present, is hidden; when it is off, both are restored.
        boolean isHomeroomLocked = viewModel.isHomeroomLocked();
        this.binding.linearSelectTarget.setEnabled(!isHomeroomLocked);
        if (this.binding.linearSelectTarget.getChildCount() > 1) {
            this.binding.linearSelectTarget.getChildAt(1).setVisibility(isHomeroomLocked ? View.GONE : View.VISIBLE);
        }

        // The summary and audience tags have no key cache and are redrawn on every emission.
        this.binding.tvTargetCount.setText(this.viewModel.getSelectedAudienceSummary());
        this.renderAudienceKeys(model.getPushAudienceKeys());

        // If syncing to the contact book is not allowed, the switch is disabled and the
        // explanatory hint appears instead.
        this.binding.switchSync.setEnabled(viewModel.canSyncContactBook());
        if (this.binding.switchSync.isChecked() != model.isSyncToContactBook()) {
            this.binding.switchSync.setChecked(model.isSyncToContactBook());
        }

        this.binding.tvSyncHint.setVisibility(viewModel.canSyncContactBook() ? View.GONE : View.VISIBLE);
        this.binding.tvSubmit.setText(viewModel.isStartDateInFuture() ? "預約發送" : "送出公告");

        // 只在第一次取得資料時填入輸入框，避免覆蓋使用者正在輸入的內容
        if (!this.formFilled) {
            // The flag is set before setText because setText fires the text watchers, which push
            // the values into the view model. Any bindForm call this triggers then skips this
            // block.
            this.formFilled = true;
            this.binding.etTitle.setText(model.getTitle());
            this.binding.etContent.setText(model.getContent());
            this.binding.etPhone.setText(model.getContactPhone());
        }
    }

    /**
     * The lock takes priority over the required flag for the hint text: a locked homeroom notice
     * always shows the fixed-audience hint. The required flag alone still drives the section
     * head's required marker.
     */
    private void updateAudienceHint() {
        boolean required = viewModel.isAudienceRequired2();
        boolean locked = viewModel.isHomeroomLocked();
        String hint;
        if (locked) {
            hint = "導師公告固定推播給本班學生與家長";
        } else if (required) {
            hint = "已選擇限推播對象，本欄位為必填";
        } else {
            hint = "選填，決定除了看得到公告的人之外，還有誰會額外收到推播通知";
        }

        binding.secHeadTarget.bind("推播對象", hint, required, Msgpush2FormSectionHead.SectionSpacing.GROUPED);
    }

    private void onBackClick(View view) {
        this.finish();
    }

    /**
     * Adds the navigation bar fragment to modeltopLayout when the container is empty. Otherwise it
     * replaces the existing fragment, for example one the FragmentManager restored after
     * recreation, so only one bar exists.
     */
    private void setupToolbar(boolean isEdit) {
        NavigationBar naviBar = NavigationBar.newInstance();

        naviBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                this::onBackClick
        ));

        String title = isEdit ? "編輯公告" : "新增公告";
        naviBar.setTitle(title);

        FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();

        Fragment fragment = supportFragmentManager.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, naviBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, naviBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * Appends " *" when required and, for a non-empty hint, a full-width space plus the hint,
     * recording start offsets so each span covers an exact range. Example: a 2-character base,
     * required, with a 3-character hint gives 8 characters, a red span at 2 to 4 and hint spans at
     * 5 to 8.
     */
    private void setLabelText(AlleTextView view, String base, String hint, boolean required) {
        int requiredStart = -1;
        int hintStart = -1;

        StringBuilder sb = new StringBuilder(base);
        if (required) {
            requiredStart = sb.length();
            sb.append(" *");
        }

        if (hint != null && !hint.isEmpty()) {
            // 使用全形空白，產生更大的空隙
            sb.append("　");  // 全形空白
            hintStart = sb.length();
            sb.append(hint);
        }

        SpannableString spannable = new SpannableString(sb.toString());

        // The red span covers exactly the two appended characters, the space and the asterisk.
        if (requiredStart >= 0) {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#FF0801")),
                    requiredStart,
                    requiredStart + 2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        if (hintStart >= 0) {
            int hintEnd = sb.length();

            // 1. 顏色：灰色
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#9A9A9A")),
                    hintStart,
                    hintEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // 2. 大小：80%
            spannable.setSpan(
                    new RelativeSizeSpan(0.8f),
                    hintStart,
                    hintEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // 3. 樣式：恢復正常 (不要加粗)
            spannable.setSpan(
                    new StyleSpan(Typeface.NORMAL),
                    hintStart,
                    hintEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        view.setText(spannable);
    }

    /**
     * Wires every input once. Each listener writes to the view model, and bindForm writes back.
     * Because this runs before observeViewModel and startSubmit, the first setText in bindForm
     * also passes through the text watchers.
     */
    private void bindListeners() {

        this.binding.etTitle.addTextChangedListener(new TextChangeAdapter(this.viewModel::setTitle));
        this.binding.etContent.addTextChangedListener(new TextChangeAdapter(this.viewModel::setContent));
        this.binding.etPhone.addTextChangedListener(new TextChangeAdapter(this.viewModel::setContactPhone));

        this.binding.chipGroupVisibility.setOnSelectionChangedListener(this::onVisibilityScopeSelected);
        this.binding.chipGroupLevel.setOnSelectionChangedListener(this::onLevelSelected);
        this.binding.chipGroupCategory.setOnSelectionChangedListener(this::onCategoriesSelected);
        this.binding.switchPinned.setOnCheckedChangeListener(this::onPinnedChanged);
        this.binding.switchSync.setOnCheckedChangeListener(this::onSyncChanged);
        this.binding.tvAddCover.setOnClickListener(this::onCoverClick);
        this.binding.tvRemoveCover.setOnClickListener(this::onRemoveCoverClick);
        this.binding.tvAddAttach.setOnClickListener(this::onPickFileClick);
        this.binding.tvAddLink.setOnClickListener(this::onAddLinkClick);
        this.binding.tvStartDate.setOnClickListener(this::onStartDateClick);
        this.binding.tvEndDate.setOnClickListener(this::onEndDateClick);
        this.binding.linearSelectTarget.setOnClickListener(this::onTargetClick);
        this.binding.tvSubmit.setOnClickListener(this::onSubmitClick);
    }

    /**
     * Fixed headings and labels. The target section head is bound later by updateAudienceHint,
     * because its hint depends on model state.
     */
    private void setupSections() {
        this.binding.secHeadPublish.bind("發布設定", null, false, Msgpush2FormSectionHead.SectionSpacing.TOP);
        this.binding.secHeadContent.setup("公告內容");
        this.binding.secHeadTime.setup("時間與發布者");

        this.setLabelText(this.binding.tvVisibilityLabel, "公告瀏覽限制", null, true);
        this.setLabelText(this.binding.tvLevelLabel, "等級", null, true);
        this.setLabelText(this.binding.tvCategoryLabel, "類別", "可複選", true);
        this.setLabelText(this.binding.tvTitleLabel, "公告主旨", null, true);
        this.setLabelText(this.binding.tvContentLabel, "公告內容", null, true);
        this.setLabelText(this.binding.tvSenderLabel, "公告人員", "系統自動填入，不可編輯", false);
    }

    private void showReferenceLinkDialog() {
        // 顯示參考網址輸入對話框，讓使用者填入網址與說明
        new ReferenceLinkDialog(this, (url, description) -> {
            this.addLink(url, description);
        }).show();
    }

    /**
     * Both cover observers ignore their argument and redraw from both LiveDatas, since the preview
     * depends on the pair.
     */
    private void onCoverChanged(String coverPath) {
        this.refreshCoverPreview();
    }

    private void onCoverUpdated(String coverUrl) {
        this.refreshCoverPreview();
    }

    /**
     * Passes the source path with the "msgpush2_cover" tag and 4 to compressImage. If that returns
     * null or empty, the original path is used so a cover is still set. The view model receives
     * the source file's name for display and the chosen path.
     */
    private void saveCoverFile(File sourceFile) {
        String localUri = PermissionChecker.compressImage(this, sourceFile.getAbsolutePath(), "msgpush2_cover", 4);
        String resultUri = (localUri != null && !localUri.isEmpty()) ? localUri : sourceFile.getAbsolutePath();
        viewModel.selectCoverImage(sourceFile.getName(), resultUri);
    }

    /**
     * Items and listeners match by position: the first item takes a photo, the second opens the
     * album picker.
     */
    private void showCoverPicker() {
        StyledDialogBuilder.with(this)
            .setTitle("新增標題圖片")
            .setItems(new String[]{"拍照", "從相簿選取"}, new View.OnClickListener[]{
                    v -> this.onTakePhotoClick(v),
                    v -> this.onPickFromAlbumClick(v)
            })
            .show();
    }

    /**
     * ViewModelProvider(this) scopes the view model to this activity, so the same instance returns
     * after a configuration change.
     */
    private void setupViewModels() {
        ViewModelProvider provider = new ViewModelProvider(this);
        this.viewModel = provider.get(Msgpush2FormViewModel.class);
    }

    /**
     * The view model is created first because bindListeners and observeViewModel use it. Observers
     * are attached before startSubmit, and LiveData delivers its latest value once the activity
     * starts, so the first form data reaches bindForm. A null "uuid" extra means a new
     * announcement.
     */
    private void initialize() {
        this.appSettings = AppSettings.getInstance();
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("請稍候");
        this.cameraHelper = new PermissionChecker(this);
        this.filePickerHelper = new FileUtil(this);
        this.setupViewModels();
        this.setupSections();
        this.bindListeners();
        this.observeViewModel();
        String uuid = getIntent().getStringExtra("uuid");
        this.viewModel.startSubmit(uuid);
        boolean isEdit = uuid != null && !uuid.isEmpty();
        setupToolbar(isEdit);
    }

    /**
     * An empty selection, such as deselecting the only chip, is ignored so the scope always keeps
     * a value. The first element is mapped back through AudienceScope.fromValue.
     */
    private void onVisibilityScopeSelected(List selected) {
        if (!selected.isEmpty()) {
            this.viewModel.setVisibilityScope(AudienceScope.fromValue((String)selected.get(0)));
        }
    }

    /**
     * Unlike scope, level can be cleared: an empty selection sends an empty string.
     */
    private void onLevelSelected(List selected) {
        this.viewModel.setLevel(selected.isEmpty() ? "" : (String)selected.get(0));
    }

    /**
     * When skipExternalOptions is true, as bindForm passes for the teacher role, only the
     * push-target chip is offered. Otherwise the order is external, internal, push-target. Chip
     * values are AudienceScope values, which onVisibilityScopeSelected maps back.
     */
    private List buildScopeOptions(boolean skipExternalOptions) {
        ArrayList<Msgpush2ChipGroupView.Chip> options = new ArrayList<Msgpush2ChipGroupView.Chip>();
        if (!skipExternalOptions) {
            options.add(new Msgpush2ChipGroupView.Chip("外部公告", AudienceScope.EXTERNAL_PUBLIC.getValue()));
            options.add(new Msgpush2ChipGroupView.Chip("內部公告", AudienceScope.INTERNAL_ONLY.getValue()));
        }
        options.add(new Msgpush2ChipGroupView.Chip("限推播對象", AudienceScope.PUSH_TARGET_ONLY.getValue()));
        return options;
    }

    /**
     * A null Uri means the picker was cancelled. The Uri is handed to filePickerHelper to resolve
     * into files, and only the first file becomes the cover.
     */
    private void handlePickedImage(Uri uri) {
        if (uri != null) {
            this.filePickerHelper.setUris(uri);
            File[] files = this.filePickerHelper.getFiles();
            if (files != null && files.length > 0) {
                this.saveCoverFile(files[0]);
            }
        }
    }

    /**
     * Null or false hides the dialog. The isShowing checks avoid showing it twice or dismissing
     * one that is not shown.
     */
    private void toggleProgress(Boolean show) {
        if (Boolean.TRUE.equals(show)) {
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
            return;
        }
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Reacts only to true. The dialog cannot be cancelled, so the user must confirm, which
     * finishes with RESULT_OK for the caller. The wording depends on whether the start date is in
     * the future.
     */
    private void showPublishResult(Boolean success) {
        if (Boolean.TRUE.equals(success)) {
            String msg = viewModel.isStartDateInFuture() ? "已排入預約發送" : "公告已送出";
            StyledDialogBuilder.with(this)
                .setMessageText(msg)
                .setConfirmButton("確定", this::finishWithResult)
                .setCancelable(Boolean.FALSE)
                .show();
        }
    }

    private void closeScreen(View view) {
        this.finish();
    }

    /**
     * Non-cancelable, so confirming is the only way out and it closes the screen.
     */
    private void showNoPermission(Boolean denied) {
        if (Boolean.TRUE.equals(denied)) {
            StyledDialogBuilder.with(this)
                .setMessageText("無權限進入此頁面")
                .setConfirmButton("確定", this::closeScreen)
                .setCancelable(Boolean.FALSE)
                .show();
        }
    }

    /**
     * A null name means no cover: the placeholder text is shown and the remove button hidden.
     */
    private void showCoverName(String coverName) {
        this.binding.tvCoverValue.setText(coverName != null ? coverName : "尚未選擇標題圖");
        this.binding.tvRemoveCover.setVisibility(coverName != null ? View.VISIBLE : View.GONE);
    }

    /**
     * A null value is skipped, so clearing the LiveData shows no dialog.
     */
    private void showAlert(String message) {
        if (message != null) {
            StyledDialogBuilder.with(this)
                    .setMessageText(message)
                    .setConfirmButton("確定", null)
                    .show();
        }
    }

    /**
     * Same null rule as showAlert, fed by the validationError LiveData.
     */
    private void showNotice(String notice) {
        if (notice != null) {
            StyledDialogBuilder.with(this)
                    .setMessageText(notice)
                    .setConfirmButton("確定", null)
                    .show();
        }
    }

    /**
     * RESULT_OK is set before finish so the launching screen sees the result.
     */
    private void finishWithResult(View view) {
        this.setResult(RESULT_OK);
        this.finish();
    }

    private int dpToPx(float dp) {
        return DensityUtil.dpToPx(dp, this);
    }

    /**
     * Finishes at once without confirmation, so unsaved input is discarded.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be set before initialize, because every setup step reaches views
        // through it.
        this.binding = Msgpush2AddBinding.inflate(this.getLayoutInflater());
        this.setContentView(this.binding.getRoot());
        this.initialize();
    }

    /**
     * Handles two request codes: 9981 for the camera with pendingPhotoFile, and 9973 for
     * attachments. A camera result other than OK leaves pendingPhotoFile set until the next
     * capture replaces it. For 9973 the result code is passed through as received whenever data is
     * non-null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 拍照回呼：處理拍好的照片並存為標題圖
        if (requestCode == 9981 && resultCode == RESULT_OK) {
            if (this.pendingPhotoFile != null) {
                // The photo is processed before it is compressed and saved as the cover. Clearing
                // the field afterwards stops a later result from reusing the same file.
                this.cameraHelper.processPhoto(this.pendingPhotoFile);
                this.saveCoverFile(this.pendingPhotoFile);
                this.pendingPhotoFile = null;
            }
            return;
        }

        // 附件選取回呼：將選取的檔案加入附件清單
        if (requestCode != 9973 || data == null) {
            return;
        }

        this.filePickerHelper.handleActivityResult(requestCode, resultCode, data);
        File[] files = this.filePickerHelper.getFiles();
        // Each returned file becomes an attachment named by its file name and stored with its
        // absolute path.
        if (files != null) {
            for (File file : files) {
                viewModel.addAttachment(file.getName(), file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns without capturing when needsPermission reports true. Otherwise takePhoto supplies
     * the target file, which is remembered for onActivityResult.
     */
    private void capturePhoto() {
        if (PermissionChecker.needsPermission(this)) {
            return;
        }
        File photoFile = this.cameraHelper.takePhoto();
        this.pendingPhotoFile = photoFile;
    }

    private void removeAttachment(int position) {
        this.viewModel.removeAttachment(position);
    }

    private void onAttachmentRemoved(int position, View view) {
        this.removeAttachment(position);
    }

    private void removeLink(int position) {
        this.viewModel.removeLink(position);
    }

    private void onLinkRemoved(int position, View view) {
        this.removeLink(position);
    }

    /**
     * INTERNAL_ONLY and any other value fall to the default internal description.
     */
    private String describeScope(AudienceScope scope) {
        switch (scope) {
            case EXTERNAL_PUBLIC:
                return "外部公告：外部、內部網站可見";
            case PUSH_TARGET_ONLY:
                return "只有推播對象看得到";
            default:
                return "內部公告：需登入才看得到";
        }
    }

    /**
     * Always opens at today's date rather than the field's current value. The same Calendar later
     * supplies the time dialog's default hour and minute, and isStart is carried through to pick
     * the setter.
     */
    private void showDatePicker(boolean isStart) {
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog dialog = new DatePickerDialog(this, (dialogView, year, month, day) -> {
            this.onDatePicked(isStart, calendar, dialogView, year, month, day);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * A dialog built entirely in code: a title, URL and optional description inputs, and cancel
     * and confirm buttons. Confirm passes the raw text untrimmed and unchecked, leaving that to
     * addLink. The window is 85 percent of AppSettings' screen width, with a transparent
     * background so the rounded white root shows.
     */
    private static final class ReferenceLinkDialog extends Dialog {
        ReferenceLinkDialog(Context context, LinkConsumer consumer) {
            super(context);
            this.setCancelable(true);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            int padding = DensityUtil.dpToPx(16, context);
            root.setPadding(padding, padding, padding, padding);
            ViewStyler.with(context).backgroundColor("#FFFFFF").cornerRadius(8).applyTo(root);

            AlleTextView title = new AlleTextView(context);
            title.setText("＋ 新增參考網址");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(Color.parseColor("#262626"));
            title.setTypeface(null, Typeface.BOLD);

            EditText urlInput = new EditText(context);
            urlInput.setHint("URL");
            LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            urlParams.topMargin = DensityUtil.dpToPx(12, context);
            urlInput.setLayoutParams(urlParams);

            EditText descInput = new EditText(context);
            descInput.setHint("參考網址說明（選填）");
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descParams.topMargin = DensityUtil.dpToPx(8, context);
            descInput.setLayoutParams(descParams);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.topMargin = DensityUtil.dpToPx(16, context);
            buttons.setLayoutParams(buttonParams);

            AlleTextView cancel = new AlleTextView(context);
            cancel.setText("取消");
            cancel.setGravity(Gravity.CENTER);
            cancel.setTextColor(Color.parseColor("#6B6B6B"));
            // Zero width with weight 1 makes the two buttons share the row equally.
            cancel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            cancel.setPadding(0, padding / 2, 0, padding / 2);
            cancel.setOnClickListener(this::onCancelClick);

            AlleTextView submit = new AlleTextView(context);
            submit.setText("確定");
            submit.setGravity(Gravity.CENTER);
            submit.setTextColor(Color.WHITE);
            submit.setBackgroundResource(R.drawable.msgpush2_add_bg_submit_button);
            LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            submitParams.setMarginStart(DensityUtil.dpToPx(8, context));
            submit.setLayoutParams(submitParams);
            submit.setPadding(0, padding / 2, 0, padding / 2);
            // The dialog closes after confirm even when the URL is blank; addLink then drops the
            // entry.
            submit.setOnClickListener(v -> {
                consumer.accept(urlInput.getText().toString(), descInput.getText().toString());
                this.dismiss();
            });

            buttons.addView(cancel);
            buttons.addView(submit);

            root.addView(title);
            root.addView(urlInput);
            root.addView(descInput);
            root.addView(buttons);
            this.setContentView(root);

            Window window = this.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = Math.round(AppSettings.getInstance().getScreenWidth() * 0.85f);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setAttributes(params);
            }
        }

        private void onCancelClick(View view) {
            this.dismiss();
        }

        /**
         * Receives the two input strings in URL, description order.
         */
        interface LinkConsumer {
            void accept(String url, String description);
        }
    }

    /**
     * Adapts TextWatcher to a single-string callback. Only afterTextChanged forwards, so the
     * consumer gets the full text after every change, including programmatic setText.
     */
    private static final class TextChangeAdapter implements TextWatcher {
        private final StringConsumer consumer;

        TextChangeAdapter(StringConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            this.consumer.accept(s.toString());
        }

        interface StringConsumer {
            void accept(String value);
        }
    }
}
