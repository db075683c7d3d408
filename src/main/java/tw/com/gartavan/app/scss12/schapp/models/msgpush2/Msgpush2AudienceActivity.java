/*
 * Lets the user pick push recipients from grouped options and returns the chosen codes to the
 * caller. Option data comes through the static pendingOptions, filled by setPendingOptions before
 * launch, and starting selections through the "selectedCodes" string array extra; initData passes
 * both to AudienceSelectViewModel. Group and selection changes rebuild every group cell and option
 * view, and mode changes restyle the three tabs. Confirm returns the selected codes under the same
 * "selectedCodes" key with RESULT_OK, while cancel and the toolbar back button finish without
 * setting a result.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.flexbox.FlexboxLayout;

import app.core.AppGlobals;
import app.core.AppLog;

import app.msgpush2.viewmodel.AudienceSelectViewModel;
import app.msgpush2.viewmodel.AudienceSelectViewModel.AudienceGroup;
import app.msgpush2.viewmodel.AudienceSelectViewModel.AudienceItem;
import app.msgpush2.viewmodel.AudienceSelectViewModel.AudienceMode;

import app.binding.Msgpush2AudienceBinding;
import app.binding.MsgPushTargetCell;

import app.ui.DensityUtil;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2FormSectionHead;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.model.Entity.Msgpush2AudienceOptionsEntity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class Msgpush2AudienceActivity extends BaseActivity {
  /**
   * Static and shared by all instances; holds the options from setPendingOptions until the next
   * initData takes them.
   */
  private static Msgpush2AudienceOptionsEntity pendingOptions;

  private Msgpush2AudienceBinding binding;
  private AudienceSelectViewModel viewModel;
  private AppGlobals appGlobals;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = Msgpush2AudienceBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    initData();
  }

  /// 初始化選對象資料來源，靜態 options 為空時關閉頁面。
  private void initData() {
    appGlobals = AppGlobals.getInstance();
    viewModel = new ViewModelProvider(this).get(AudienceSelectViewModel.class);

    // Read then cleared, so each launch needs a fresh setPendingOptions call. A recreated instance
    // also finds null here and reuses the ViewModel's data when it still holds options.
    Msgpush2AudienceOptionsEntity options = pendingOptions;
    pendingOptions = null;
    if (options == null) {
      // This path skips setOptions, so the ViewModel's existing selection is kept and the intent
      // extra is not applied again.
      if (!viewModel.getGroups().getValue().isEmpty()) {
        observeViewModel();
        setupToolbar();
        bindTabListeners();
        bindActionButtons();
        return;
      }
      AppLog.debug("Msgpush2AudienceActivity", "audience options missing on entry");
      // With neither pending options nor groups in the ViewModel the page closes at once, leaving
      // the caller with no result data.
      finish();
      return;
    }
    String[] initialCodes =
        getIntent().getStringArrayExtra("selectedCodes");
    List<String> initialSelectedCodes = new ArrayList<>();
    // A missing extra leaves the starting selection empty.
    if (initialCodes != null) {
      for (String code : initialCodes) {
        initialSelectedCodes.add(code);
      }
    }
    observeViewModel();
    // Observers are attached before the options are set, so the first groups and selection values
    // reach renderSections.
    viewModel.setOptions(options, initialSelectedCodes);
    setupToolbar();
    bindTabListeners();
    bindActionButtons();
  }

  /// 監聽選對象 ViewModel 的分組、選取與 tab 狀態。
  private void observeViewModel() {
    viewModel.getGroups().observe(this, groups -> onSectionsChanged(groups));
    viewModel
        .getSelectedIds()
        .observe(this, selectedIds -> onSelectionChanged(selectedIds));
    viewModel.getMode().observe(this, mode -> onTabChanged(mode));
  }

  /// 將 ViewModel 分組結果輸出成可點選的標籤區塊，並更新空狀態。
  private void renderSections() {
    List<AudienceGroup> groups = viewModel.getGroups().getValue();
    LinkedHashSet<String> selectedIds = viewModel.getSelectedIds().getValue();
    // A null selection is treated as nothing selected.
    if (selectedIds == null) {
      selectedIds = new LinkedHashSet<>();
    }
    // The whole list is cleared and rebuilt on every call, and both group and selection changes
    // call it.
    binding.linearGroupList.removeAllViews();

    // Null or empty groups leave the list empty and show 無可選對象 instead.
    if (groups == null || groups.isEmpty()) {
      binding.emptyState.getRoot().setVisibility(View.VISIBLE);
      binding.emptyState.tvEmptyMessage.setText("無可選對象");
      return;
    }
    binding.emptyState.getRoot().setVisibility(View.GONE);

    LayoutInflater inflater = LayoutInflater.from(this);
    for (AudienceGroup group : groups) {
      MsgPushTargetCell cell =
          MsgPushTargetCell.inflate(inflater, binding.linearGroupList, false);
      cell.groupLabel.setText(group.getLabel());
      cell.flexboxGroupItems.removeAllViews();
      for (AudienceItem option : group.getItems()) {
        // Each option's checked state comes from whether its code is in the selected set.
        boolean isSelected = selectedIds.contains(option.getCode());
        cell.flexboxGroupItems.addView(createOptionView(option, isSelected));
      }
      binding.linearGroupList.addView(cell.getRoot());
    }
  }

  /// 建立含勾選框與名稱的選項標籤。
  private View createOptionView(AudienceItem option, boolean isSelected) {
    LinearLayout container = new LinearLayout(this);
    container.setOrientation(LinearLayout.HORIZONTAL);
    container.setGravity(Gravity.CENTER_VERTICAL);

    FlexboxLayout.LayoutParams containerParams =
        new FlexboxLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Each option takes 16dp of end margin and 9dp below, with an 18dp square box 5dp from its
    // label.
    containerParams.setMarginEnd(dpToPx(16f));
    containerParams.bottomMargin = dpToPx(9f);
    container.setLayoutParams(containerParams);

    AlleTextView checkBox = new AlleTextView(this);
    int boxSize = dpToPx(18f);
    LinearLayout.LayoutParams boxParams =
        new LinearLayout.LayoutParams(boxSize, boxSize);
    boxParams.setMarginEnd(dpToPx(5f));
    checkBox.setLayoutParams(boxParams);
    checkBox.setGravity(Gravity.CENTER);
    checkBox.setTextColor(Color.WHITE);
    checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    // Selected options show a check mark on the checked background; others get empty text on the
    // unchecked one.
    checkBox.setText(isSelected ? "✓" : "");
    checkBox.setBackgroundResource(
        isSelected
            ? R.drawable.msgpush2_audience_bg_checkbox_checked
            : R.drawable.msgpush2_audience_bg_checkbox_unchecked);

    AlleTextView nameView = new AlleTextView(this);
    nameView.setText(option.getLabel());
    nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    nameView.setTextColor(Color.parseColor("#262626"));

    container.addView(checkBox);
    container.addView(nameView);
    // The whole box-plus-label row is the touch target; the view itself never changes state, and
    // the new look arrives when the selection observer rebuilds the list.
    container.setOnClickListener(v -> onOptionClick(option, v));
    return container;
  }

  /// 將 UI dp 值轉為實體像素，維持畫面密度縮放。
  private int dpToPx(float dp) {
    // DensityUtil.dpToPx rounds to the nearest pixel, e.g. 47.25 becomes 47 px.
    return DensityUtil.dpToPx(dp, this);
  }

  /// 切換單一對象的選取狀態。
  private void onOptionClick(AudienceItem option, View v) {
    viewModel.toggleSelection(option.getCode());
  }

  /// ViewModel 分組資料改變時重新渲染。
  private void onSectionsChanged(List<AudienceGroup> groups) {
    renderSections();
  }

  /// 選取集合改變時更新選取視覺與確認按鈕文字。
  private void onSelectionChanged(LinkedHashSet<String> selectedIds) {
    // The count on the confirm button is refreshed before the list is rebuilt.
    updateConfirmText();
    renderSections();
  }

  /// 分類 tab 改變時更新 tab 樣式。
  private void onTabChanged(AudienceMode mode) {
    updateTabs();
  }

  /// 關閉頁面，不回傳選取結果。
  private void onCancelClick(View v) {
    finish();
  }

  /// 回傳目前選取的代碼並關閉頁面。
  private void onConfirmClick(View v) {
    // The codes are returned in the order getSelectedList gives them.
    List<String> selectedList = viewModel.getSelectedList();
    Intent data = new Intent();
    // Uses the same key as the incoming extra, so the caller can pass the result back as the
    // starting selection next time.
    data.putExtra(
        "selectedCodes", selectedList.toArray(new String[0]));
    setResult(RESULT_OK, data);
    finish();
  }

  /// 切換到一般對象 tab。
  private void onCommonTabClick(View v) {
    viewModel.setMode(AudienceMode.COMMON);
  }

  /// 切換到處室 tab。
  private void onDepartmentTabClick(View v) {
    viewModel.setMode(AudienceMode.DEPARTMENT);
  }

  /// 切換到班級 tab。
  private void onClassroomTabClick(View v) {
    viewModel.setMode(AudienceMode.CLASSROOM);
  }

  /// 設定標題列與區塊標題。
  private void setupToolbar() {
    NavigationBar nav = NavigationBar.newInstance();
    nav.setLeftView(
        NavigationBar.createButton(
            this,
            R.drawable.icon_chevron_left,
            null,
            null,
            -1,
            v -> {
              finish();
            }));
    nav.setTitle("設定推播對象");

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    Fragment exist = fm.findFragmentById(R.id.modeltopLayout);
    // Adds the bar when the container is empty and replaces an existing fragment otherwise,
    // committing with state loss allowed in both cases.
    if (exist == null) {
      ft.add(R.id.modeltopLayout, nav);
      ft.commitAllowingStateLoss();
    } else {
      ft.replace(R.id.modeltopLayout, nav);
      ft.commitAllowingStateLoss();
    }

    binding.secHeadTarget.bind(
        "設定推播對象", null, false, Msgpush2FormSectionHead.SectionSpacing.TOP);
  }

  /// 綁定取消與確定按鈕並更新確定按鈕文字。
  private void bindActionButtons() {
    binding.tvCancel.setOnClickListener(v -> onCancelClick(v));
    binding.tvConfirm.setOnClickListener(v -> onConfirmClick(v));
    // Sets the label once at startup, before any selection change has fired.
    updateConfirmText();
  }

  /// 根據目前選取數量更新確認按鈕文案。
  private void updateConfirmText() {
    // Wraps the ViewModel's count label in full-width parentheses after 確定.
    binding.tvConfirm.setText("確定（" + viewModel.selectedCountLabel() + "）");
  }

  /// 綁定上方分類 tab 與預設 UI 狀態。
  private void bindTabListeners() {
    binding.tvTabCommon.setOnClickListener(v -> onCommonTabClick(v));
    binding.tvTabDepartment.setOnClickListener(v -> onDepartmentTabClick(v));
    binding.tvTabClass.setOnClickListener(v -> onClassroomTabClick(v));
    updateTabs();
  }

  /// 更新 tab 高亮狀態，未設定時以一般對象為準。
  private void updateTabs() {
    AudienceMode mode = viewModel.getMode().getValue();
    // A null mode highlights the COMMON tab.
    if (mode == null) {
      mode = AudienceMode.COMMON;
    }
    styleTab(binding.tvTabCommon, mode == AudienceMode.COMMON);
    styleTab(binding.tvTabDepartment, mode == AudienceMode.DEPARTMENT);
    styleTab(binding.tvTabClass, mode == AudienceMode.CLASSROOM);
  }

  /// 套用選中或未選中的 tab 背景與文字色。
  private void styleTab(AlleTextView tab, boolean selected) {
    if (selected) {
      tab.setBackgroundResource(R.drawable.msgpush2_audience_bg_tab_selected);
      tab.setTextColor(Color.parseColor("#FFFFFF"));
      tab.setTypeface(null, android.graphics.Typeface.BOLD);
    } else {
      tab.setBackgroundResource(R.drawable.msgpush2_audience_bg_tab_unselected);
      tab.setTextColor(Color.parseColor("#6B6B6B"));
      tab.setTypeface(null, android.graphics.Typeface.NORMAL);
    }
  }

  /// 在啟動此頁前暫存 options，進入頁面時取出並清除。
  public static void setPendingOptions(Msgpush2AudienceOptionsEntity options) {
    // Must be called before starting the activity; a later call overwrites an earlier one that has
    // not been consumed.
    pendingOptions = options;
  }
}
