/*
 * Builds a binding for the activity_msgpush2_setting layout. Either inflate overload creates the
 * view tree and hands it to bind, which resolves 36 child views by ID and stores them, with the
 * ConstraintLayout root, in final public fields. Callers then reach the section heads, switches,
 * rows, recycler lists and text views through these fields instead of searching the tree. Every
 * child is required, so a layout missing any of the IDs makes bind throw rather than return a
 * partial binding. The references are captured once, so if views are later replaced in the
 * hierarchy, the binding still points at the old ones.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2FormSectionHead;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class ActivityMsgpush2SettingBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the inflated root to
   * ConstraintLayout, so a layout whose top element is another class fails there with
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Filled from section_head_approve. Most field names here do not match their layout IDs, so
   * renaming an ID means editing the matching lookup in bind as well as this declaration.
   */
  @NonNull
  public final Msgpush2FormSectionHead approveSectionHead;

  /**
   * addCategoryText and the next field come from tv_add_category and tv_add_level.
   */
  @NonNull
  public final AlleTextView addCategoryText;

  @NonNull
  public final AlleTextView addLevelText;

  @NonNull
  public final Msgpush2FormSectionHead categorySectionHead;

  @NonNull
  public final AlleTextView categoryLabelText;

  /**
   * One of three LinearLayout rows, from row_category, row_dept and row_mode. Each row sits beside
   * its own label and value text views, which bind looks up separately rather than through the
   * row.
   */
  @NonNull
  public final LinearLayout categoryRow;

  @NonNull
  public final AlleTextView categoryValueText;

  @NonNull
  public final AlleTextView copyUrlText;

  @NonNull
  public final AlleTextView deptLabelText;

  @NonNull
  public final LinearLayout deptRow;

  @NonNull
  public final AlleTextView deptValueText;

  /**
   * The four SwitchCompat fields come from switch_ext_enable, switch_ext_show_name,
   * switch_need_approve and switch_pinned. The binding does not set their checked state.
   */
  @NonNull
  public final SwitchCompat extEnableSwitch;

  @NonNull
  public final AlleTextView extEnableLabelText;

  @NonNull
  public final Msgpush2FormSectionHead externalSectionHead;

  @NonNull
  public final SwitchCompat extShowNameSwitch;

  @NonNull
  public final AlleTextView extShowNameLabelText;

  /**
   * Filled from recycler_category. levelRecycler, at the end of the field list, comes from
   * recycler_level. Neither gets an adapter or layout manager here.
   */
  @NonNull
  public final RecyclerView categoryRecycler;

  @NonNull
  public final Msgpush2FormSectionHead levelSectionHead;

  @NonNull
  public final AlleTextView modeLabelText;

  @NonNull
  public final LinearLayout modeRow;

  @NonNull
  public final AlleTextView modeValueText;

  /**
   * Filled from modeltopLayout. The capital T exists only in the Java name.
   */
  @NonNull
  public final FrameLayout modelTopLayout;

  @NonNull
  public final AlleTextView needApproveLabelText;

  @NonNull
  public final SwitchCompat needApproveSwitch;

  @NonNull
  public final AlleTextView needApproveSubText;

  @NonNull
  public final AlleTextView pageSizeLabelText;

  /**
   * The five page-size text views (label, minus, plus, sub, value) are bound one by one from
   * tv_page_size_*. The binding stores only the views, not any page-size number.
   */
  @NonNull
  public final AlleTextView pageSizeMinusText;

  @NonNull
  public final AlleTextView pageSizePlusText;

  @NonNull
  public final AlleTextView pageSizeSubText;

  @NonNull
  public final AlleTextView pageSizeValueText;

  @NonNull
  public final Msgpush2FormSectionHead pinnedSectionHead;

  @NonNull
  public final SwitchCompat pinnedSwitch;

  @NonNull
  public final AlleTextView pinnedLabelText;

  /**
   * urlTitleText, urlValueText and copyUrlText come from tv_url_title, tv_url_value and
   * tv_copy_url.
   */
  @NonNull
  public final AlleTextView urlTitleText;

  @NonNull
  public final AlleTextView urlValueText;

  @NonNull
  public final RecyclerView levelRecycler;

  /**
   * Private and positional: only bind calls it. Most parameters share the type AlleTextView, so
   * swapping two arguments still compiles and puts a view in the wrong field. The parameter order
   * follows the field list, not the lookup order in bind.
   */
  private ActivityMsgpush2SettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull Msgpush2FormSectionHead approveSectionHead,
      @NonNull AlleTextView addCategoryText, @NonNull AlleTextView addLevelText,
      @NonNull Msgpush2FormSectionHead categorySectionHead,
      @NonNull AlleTextView categoryLabelText, @NonNull LinearLayout categoryRow,
      @NonNull AlleTextView categoryValueText, @NonNull AlleTextView copyUrlText,
      @NonNull AlleTextView deptLabelText, @NonNull LinearLayout deptRow,
      @NonNull AlleTextView deptValueText, @NonNull SwitchCompat extEnableSwitch,
      @NonNull AlleTextView extEnableLabelText,
      @NonNull Msgpush2FormSectionHead externalSectionHead,
      @NonNull SwitchCompat extShowNameSwitch, @NonNull AlleTextView extShowNameLabelText,
      @NonNull RecyclerView categoryRecycler,
      @NonNull Msgpush2FormSectionHead levelSectionHead,
      @NonNull AlleTextView modeLabelText, @NonNull LinearLayout modeRow,
      @NonNull AlleTextView modeValueText, @NonNull FrameLayout modelTopLayout,
      @NonNull AlleTextView needApproveLabelText, @NonNull SwitchCompat needApproveSwitch,
      @NonNull AlleTextView needApproveSubText, @NonNull AlleTextView pageSizeLabelText,
      @NonNull AlleTextView pageSizeMinusText, @NonNull AlleTextView pageSizePlusText,
      @NonNull AlleTextView pageSizeSubText, @NonNull AlleTextView pageSizeValueText,
      @NonNull Msgpush2FormSectionHead pinnedSectionHead, @NonNull SwitchCompat pinnedSwitch,
      @NonNull AlleTextView pinnedLabelText, @NonNull AlleTextView urlTitleText,
      @NonNull AlleTextView urlValueText, @NonNull RecyclerView levelRecycler) {
    this.rootView = rootView;
    this.approveSectionHead = approveSectionHead;
    this.addCategoryText = addCategoryText;
    this.addLevelText = addLevelText;
    this.categorySectionHead = categorySectionHead;
    this.categoryLabelText = categoryLabelText;
    this.categoryRow = categoryRow;
    this.categoryValueText = categoryValueText;
    this.copyUrlText = copyUrlText;
    this.deptLabelText = deptLabelText;
    this.deptRow = deptRow;
    this.deptValueText = deptValueText;
    this.extEnableSwitch = extEnableSwitch;
    this.extEnableLabelText = extEnableLabelText;
    this.externalSectionHead = externalSectionHead;
    this.extShowNameSwitch = extShowNameSwitch;
    this.extShowNameLabelText = extShowNameLabelText;
    this.categoryRecycler = categoryRecycler;
    this.levelSectionHead = levelSectionHead;
    this.modeLabelText = modeLabelText;
    this.modeRow = modeRow;
    this.modeValueText = modeValueText;
    this.modelTopLayout = modelTopLayout;
    this.needApproveLabelText = needApproveLabelText;
    this.needApproveSwitch = needApproveSwitch;
    this.needApproveSubText = needApproveSubText;
    this.pageSizeLabelText = pageSizeLabelText;
    this.pageSizeMinusText = pageSizeMinusText;
    this.pageSizePlusText = pageSizePlusText;
    this.pageSizeSubText = pageSizeSubText;
    this.pageSizeValueText = pageSizeValueText;
    this.pinnedSectionHead = pinnedSectionHead;
    this.pinnedSwitch = pinnedSwitch;
    this.pinnedLabelText = pinnedLabelText;
    this.urlTitleText = urlTitleText;
    this.urlValueText = urlValueText;
    this.levelRecycler = levelRecycler;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMsgpush2SettingBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the returned root is detached. Where getRoot is placed
    // is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMsgpush2SettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, parent only supplies layout parameters here, and attachToParent
    // set to true needs a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.activity_msgpush2_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMsgpush2SettingBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress. After a break it names the view that was not found,
    // which is the only way that ID reaches the message below.
    int id;
    missingId: {
      id = R.id.modeltopLayout;
      // findChildViewById is generic, so its result is cast to the declared variable type at this
      // assignment. A view that has this ID but a different class throws ClassCastException
      // instead of being reported as missing.
      FrameLayout modeltopLayout = ViewBindings.findChildViewById(rootView, id);
      if (modeltopLayout == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of resource name, not in field order. When several views
      // are missing, only the one whose ID sorts first is reported: with row_mode and tv_url_value
      // both absent, the message names row_mode.
      id = R.id.recycler_category;
      RecyclerView recyclerCategory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerCategory == null) {
        break missingId;
      }

      id = R.id.recycler_level;
      RecyclerView recyclerLevel = ViewBindings.findChildViewById(rootView, id);
      if (recyclerLevel == null) {
        break missingId;
      }

      id = R.id.row_category;
      LinearLayout rowCategory = ViewBindings.findChildViewById(rootView, id);
      if (rowCategory == null) {
        break missingId;
      }

      id = R.id.row_dept;
      LinearLayout rowDept = ViewBindings.findChildViewById(rootView, id);
      if (rowDept == null) {
        break missingId;
      }

      id = R.id.row_mode;
      LinearLayout rowMode = ViewBindings.findChildViewById(rootView, id);
      if (rowMode == null) {
        break missingId;
      }

      id = R.id.section_head_approve;
      Msgpush2FormSectionHead sectionHeadApprove = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeadApprove == null) {
        break missingId;
      }

      id = R.id.section_head_category;
      Msgpush2FormSectionHead sectionHeadCategory = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeadCategory == null) {
        break missingId;
      }

      id = R.id.section_head_external;
      Msgpush2FormSectionHead sectionHeadExternal = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeadExternal == null) {
        break missingId;
      }

      id = R.id.section_head_level;
      Msgpush2FormSectionHead sectionHeadLevel = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeadLevel == null) {
        break missingId;
      }

      id = R.id.section_head_pinned;
      Msgpush2FormSectionHead sectionHeadPinned = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeadPinned == null) {
        break missingId;
      }

      id = R.id.switch_ext_enable;
      SwitchCompat switchExtEnable = ViewBindings.findChildViewById(rootView, id);
      if (switchExtEnable == null) {
        break missingId;
      }

      id = R.id.switch_ext_show_name;
      SwitchCompat switchExtShowName = ViewBindings.findChildViewById(rootView, id);
      if (switchExtShowName == null) {
        break missingId;
      }

      id = R.id.switch_need_approve;
      SwitchCompat switchNeedApprove = ViewBindings.findChildViewById(rootView, id);
      if (switchNeedApprove == null) {
        break missingId;
      }

      id = R.id.switch_pinned;
      SwitchCompat switchPinned = ViewBindings.findChildViewById(rootView, id);
      if (switchPinned == null) {
        break missingId;
      }

      id = R.id.tv_add_category;
      AlleTextView tvAddCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvAddCategory == null) {
        break missingId;
      }

      id = R.id.tv_add_level;
      AlleTextView tvAddLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvAddLevel == null) {
        break missingId;
      }

      id = R.id.tv_category_label;
      AlleTextView tvCategoryLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryLabel == null) {
        break missingId;
      }

      id = R.id.tv_category_value;
      AlleTextView tvCategoryValue = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryValue == null) {
        break missingId;
      }

      id = R.id.tv_copy_url;
      AlleTextView tvCopyUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyUrl == null) {
        break missingId;
      }

      id = R.id.tv_dept_label;
      AlleTextView tvDeptLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvDeptLabel == null) {
        break missingId;
      }

      id = R.id.tv_dept_value;
      AlleTextView tvDeptValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDeptValue == null) {
        break missingId;
      }

      id = R.id.tv_ext_enable_label;
      AlleTextView tvExtEnableLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExtEnableLabel == null) {
        break missingId;
      }

      id = R.id.tv_ext_show_name_label;
      AlleTextView tvExtShowNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExtShowNameLabel == null) {
        break missingId;
      }

      id = R.id.tv_mode_label;
      AlleTextView tvModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvModeLabel == null) {
        break missingId;
      }

      id = R.id.tv_mode_value;
      AlleTextView tvModeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvModeValue == null) {
        break missingId;
      }

      id = R.id.tv_need_approve_label;
      AlleTextView tvNeedApproveLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvNeedApproveLabel == null) {
        break missingId;
      }

      id = R.id.tv_need_approve_sub;
      AlleTextView tvNeedApproveSub = ViewBindings.findChildViewById(rootView, id);
      if (tvNeedApproveSub == null) {
        break missingId;
      }

      id = R.id.tv_page_size_label;
      AlleTextView tvPageSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPageSizeLabel == null) {
        break missingId;
      }

      id = R.id.tv_page_size_minus;
      AlleTextView tvPageSizeMinus = ViewBindings.findChildViewById(rootView, id);
      if (tvPageSizeMinus == null) {
        break missingId;
      }

      id = R.id.tv_page_size_plus;
      AlleTextView tvPageSizePlus = ViewBindings.findChildViewById(rootView, id);
      if (tvPageSizePlus == null) {
        break missingId;
      }

      id = R.id.tv_page_size_sub;
      AlleTextView tvPageSizeSub = ViewBindings.findChildViewById(rootView, id);
      if (tvPageSizeSub == null) {
        break missingId;
      }

      id = R.id.tv_page_size_value;
      AlleTextView tvPageSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPageSizeValue == null) {
        break missingId;
      }

      id = R.id.tv_pinned_label;
      AlleTextView tvPinnedLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPinnedLabel == null) {
        break missingId;
      }

      id = R.id.tv_url_title;
      AlleTextView tvUrlTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUrlTitle == null) {
        break missingId;
      }

      id = R.id.tv_url_value;
      AlleTextView tvUrlValue = ViewBindings.findChildViewById(rootView, id);
      if (tvUrlValue == null) {
        break missingId;
      }

      // Arguments are passed in the constructor's parameter order, which differs from the lookup
      // order above. For example, sectionHeadApprove is found seventh but is the first argument
      // after the root.
      return new ActivityMsgpush2SettingBinding((ConstraintLayout) rootView, sectionHeadApprove,
          tvAddCategory, tvAddLevel, sectionHeadCategory, tvCategoryLabel, rowCategory,
          tvCategoryValue, tvCopyUrl, tvDeptLabel, rowDept, tvDeptValue, switchExtEnable,
          tvExtEnableLabel, sectionHeadExternal, switchExtShowName, tvExtShowNameLabel,
          recyclerCategory, sectionHeadLevel, tvModeLabel, rowMode, tvModeValue, modeltopLayout,
          tvNeedApproveLabel, switchNeedApprove, tvNeedApproveSub, tvPageSizeLabel, tvPageSizeMinus,
          tvPageSizePlus, tvPageSizeSub, tvPageSizeValue, sectionHeadPinned, switchPinned,
          tvPinnedLabel, tvUrlTitle, tvUrlValue, recyclerLevel);
    }
    // getResourceName gives the full package:type/entry form, so the message reads like "Missing
    // required view with ID: <package>:id/tv_url_value".
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown even though nothing was dereferenced. Code that wants to
    // catch a layout mismatch has to catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
