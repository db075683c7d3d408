/*
 * Holds typed references to the views of the activity_msgpush2_add layout, so callers can reach
 * each one without repeating id lookups. A caller either inflates the layout through one of the
 * two inflate overloads or hands an already inflated tree to bind. Both paths end in bind, which
 * looks up all 44 child views by resource id in a fixed alphabetical order and passes them, with
 * the root, to the private constructor. If any lookup comes back null, bind stops at that view and
 * throws a NullPointerException naming its resource, so a returned binding never has a null field.
 * The object keeps no state besides these final references.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;

import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2ChipGroupView;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2FormSectionHead;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Every field is final and set once by the private constructor, which only bind calls, so
 * instances come only from bind or from the inflate methods that delegate to it.
 */
public final class Msgpush2AddBinding {
  /**
   * Top of the inflated tree, exposed only through getRoot. It is typed as ConstraintLayout
   * because bind casts the view it receives to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The three Msgpush2ChipGroupView fields come from chip_group_category, chip_group_level and
   * chip_group_visibility. They are the first lookups in bind, so if one of them is absent it is
   * the view the exception names, even when later ids are missing too.
   */
  @NonNull
  public final Msgpush2ChipGroupView chipGroupCategory;

  @NonNull
  public final Msgpush2ChipGroupView chipGroupLevel;

  @NonNull
  public final Msgpush2ChipGroupView chipGroupVisibility;

  /**
   * Text inputs from et_content, et_phone and et_title; nothing in this class reads, sets or
   * validates their text.
   */
  @NonNull
  public final EditText etContent;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etTitle;

  /**
   * FlexboxLayout from the com.google.android.flexbox library, found under
   * flexbox_selected_targets; like every field it is non-null once bind returns.
   */
  @NonNull
  public final FlexboxLayout flexboxSelectedTargets;

  @NonNull
  public final ImageView imgCoverPreview;

  /**
   * Six LinearLayout containers follow, from linear_action_bar through linear_select_target,
   * looked up in bind in the same order as they are declared here.
   */
  @NonNull
  public final LinearLayout linearActionBar;

  @NonNull
  public final LinearLayout linearApprovalHint;

  @NonNull
  public final LinearLayout linearAttachList;

  @NonNull
  public final LinearLayout linearLinkList;

  @NonNull
  public final LinearLayout linearPinnedRow;

  @NonNull
  public final LinearLayout linearSelectTarget;

  /**
   * The only field whose layout id, modeltopLayout, is camel case rather than underscored; bind
   * looks it up by that exact id, so renaming it in the layout means changing the lookup and this
   * field together.
   */
  @NonNull
  public final FrameLayout modeltopLayout;

  /**
   * NestedScrollView from androidx.core, found under scroll_view.
   */
  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Four Msgpush2FormSectionHead views from sec_head_content, sec_head_publish, sec_head_target
   * and sec_head_time; the binding only stores them and calls nothing on them.
   */
  @NonNull
  public final Msgpush2FormSectionHead secHeadContent;

  @NonNull
  public final Msgpush2FormSectionHead secHeadPublish;

  @NonNull
  public final Msgpush2FormSectionHead secHeadTarget;

  @NonNull
  public final Msgpush2FormSectionHead secHeadTime;

  /**
   * SwitchCompat toggles from switch_pinned and switch_sync; no listener or checked state is set
   * here, so they start as the layout declares them.
   */
  @NonNull
  public final SwitchCompat switchPinned;

  @NonNull
  public final SwitchCompat switchSync;

  /**
   * The remaining 22 fields are AlleTextView instances, from tv_add_attach to tv_visibility_label.
   * They make up half of the 44 child views, and bind checks them last.
   */
  @NonNull
  public final AlleTextView tvAddAttach;

  @NonNull
  public final AlleTextView tvAddCover;

  @NonNull
  public final AlleTextView tvAddLink;

  @NonNull
  public final AlleTextView tvApprovalHint;

  @NonNull
  public final AlleTextView tvCategoryLabel;

  @NonNull
  public final AlleTextView tvContentLabel;

  @NonNull
  public final AlleTextView tvCoverValue;

  @NonNull
  public final AlleTextView tvDateHint;

  @NonNull
  public final AlleTextView tvEndDate;

  @NonNull
  public final AlleTextView tvLevelLabel;

  @NonNull
  public final AlleTextView tvNoCategoryHint;

  @NonNull
  public final AlleTextView tvNoLevelHint;

  @NonNull
  public final AlleTextView tvRemoveCover;

  @NonNull
  public final AlleTextView tvSenderLabel;

  @NonNull
  public final AlleTextView tvSenderValue;

  @NonNull
  public final AlleTextView tvStartDate;

  @NonNull
  public final AlleTextView tvSubmit;

  @NonNull
  public final AlleTextView tvSyncHint;

  @NonNull
  public final AlleTextView tvTargetCount;

  @NonNull
  public final AlleTextView tvTitleLabel;

  @NonNull
  public final AlleTextView tvVisibilityHint;

  /**
   * Last field and last lookup in bind: a layout that has every other id but this one still
   * throws, after 43 successful lookups.
   */
  @NonNull
  public final AlleTextView tvVisibilityLabel;

  /**
   * Private, so the only caller is bind, which has already null-checked every argument. Parameter
   * order matches the field order and the argument list in bind, so adding or removing a view
   * means changing all three places together.
   */
  private Msgpush2AddBinding(@NonNull ConstraintLayout rootView,
      @NonNull Msgpush2ChipGroupView chipGroupCategory,
      @NonNull Msgpush2ChipGroupView chipGroupLevel,
      @NonNull Msgpush2ChipGroupView chipGroupVisibility, @NonNull EditText etContent,
      @NonNull EditText etPhone, @NonNull EditText etTitle,
      @NonNull FlexboxLayout flexboxSelectedTargets, @NonNull ImageView imgCoverPreview,
      @NonNull LinearLayout linearActionBar, @NonNull LinearLayout linearApprovalHint,
      @NonNull LinearLayout linearAttachList, @NonNull LinearLayout linearLinkList,
      @NonNull LinearLayout linearPinnedRow, @NonNull LinearLayout linearSelectTarget,
      @NonNull FrameLayout modeltopLayout, @NonNull NestedScrollView scrollView,
      @NonNull Msgpush2FormSectionHead secHeadContent,
      @NonNull Msgpush2FormSectionHead secHeadPublish,
      @NonNull Msgpush2FormSectionHead secHeadTarget, @NonNull Msgpush2FormSectionHead secHeadTime,
      @NonNull SwitchCompat switchPinned, @NonNull SwitchCompat switchSync,
      @NonNull AlleTextView tvAddAttach, @NonNull AlleTextView tvAddCover,
      @NonNull AlleTextView tvAddLink, @NonNull AlleTextView tvApprovalHint,
      @NonNull AlleTextView tvCategoryLabel, @NonNull AlleTextView tvContentLabel,
      @NonNull AlleTextView tvCoverValue, @NonNull AlleTextView tvDateHint,
      @NonNull AlleTextView tvEndDate, @NonNull AlleTextView tvLevelLabel,
      @NonNull AlleTextView tvNoCategoryHint, @NonNull AlleTextView tvNoLevelHint,
      @NonNull AlleTextView tvRemoveCover, @NonNull AlleTextView tvSenderLabel,
      @NonNull AlleTextView tvSenderValue, @NonNull AlleTextView tvStartDate,
      @NonNull AlleTextView tvSubmit, @NonNull AlleTextView tvSyncHint,
      @NonNull AlleTextView tvTargetCount, @NonNull AlleTextView tvTitleLabel,
      @NonNull AlleTextView tvVisibilityHint, @NonNull AlleTextView tvVisibilityLabel) {
    // The assignments only store references and touch no view, so a fresh binding leaves every
    // view as the layout declared it.
    this.rootView = rootView;
    this.chipGroupCategory = chipGroupCategory;
    this.chipGroupLevel = chipGroupLevel;
    this.chipGroupVisibility = chipGroupVisibility;
    this.etContent = etContent;
    this.etPhone = etPhone;
    this.etTitle = etTitle;
    this.flexboxSelectedTargets = flexboxSelectedTargets;
    this.imgCoverPreview = imgCoverPreview;
    this.linearActionBar = linearActionBar;
    this.linearApprovalHint = linearApprovalHint;
    this.linearAttachList = linearAttachList;
    this.linearLinkList = linearLinkList;
    this.linearPinnedRow = linearPinnedRow;
    this.linearSelectTarget = linearSelectTarget;
    this.modeltopLayout = modeltopLayout;
    this.scrollView = scrollView;
    this.secHeadContent = secHeadContent;
    this.secHeadPublish = secHeadPublish;
    this.secHeadTarget = secHeadTarget;
    this.secHeadTime = secHeadTime;
    this.switchPinned = switchPinned;
    this.switchSync = switchSync;
    this.tvAddAttach = tvAddAttach;
    this.tvAddCover = tvAddCover;
    this.tvAddLink = tvAddLink;
    this.tvApprovalHint = tvApprovalHint;
    this.tvCategoryLabel = tvCategoryLabel;
    this.tvContentLabel = tvContentLabel;
    this.tvCoverValue = tvCoverValue;
    this.tvDateHint = tvDateHint;
    this.tvEndDate = tvEndDate;
    this.tvLevelLabel = tvLevelLabel;
    this.tvNoCategoryHint = tvNoCategoryHint;
    this.tvNoLevelHint = tvNoLevelHint;
    this.tvRemoveCover = tvRemoveCover;
    this.tvSenderLabel = tvSenderLabel;
    this.tvSenderValue = tvSenderValue;
    this.tvStartDate = tvStartDate;
    this.tvSubmit = tvSubmit;
    this.tvSyncHint = tvSyncHint;
    this.tvTargetCount = tvTargetCount;
    this.tvTitleLabel = tvTitleLabel;
    this.tvVisibilityHint = tvVisibilityHint;
    this.tvVisibilityLabel = tvVisibilityLabel;
  }

  /**
   * Returns the exact view that was passed to bind, the top of the tree all other fields sit
   * under; repeated calls yield the same instance.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating without a parent. It calls the three-argument overload with null and
   * false, so the root gets no layout params from a parent and is attached nowhere.
   */
  @NonNull
  public static Msgpush2AddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_msgpush2_add and binds it. The parent goes to the inflater only so it can
   * build layout params for the root, while the literal false keeps the inflater from attaching.
   * Attaching is then done by addView when attachToParent is true, so that flag requires a
   * non-null parent.
   */
  @NonNull
  public static Msgpush2AddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_msgpush2_add, parent, false);
    // Attaching here rather than through the inflater keeps root as the value handed to bind. With
    // attach set, LayoutInflater returns the parent instead of the inflated view, and bind would
    // search and cast the wrong object.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so a layout missing an id fails the same way whether it was
    // inflated by this class or elsewhere.
    return bind(root);
  }

  /**
   * Looks up each required view under rootView and builds the binding, or throws if any is absent.
   * rootView must be a ConstraintLayout, as the cast before the constructor call assumes; a root
   * of another type would pass every lookup and then fail with ClassCastException.
   */
  @NonNull
  public static Msgpush2AddBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by resource name.
    int id;
    // Labeled block used as a forward jump: each failed lookup breaks out of it, skipping the
    // return and landing on the code after the block with id still holding that view's resource
    // id. Only the first missing view is reported, and later ones are never checked. For example,
    // if et_phone alone is absent, the four lookups before it succeed, id is set to R.id.et_phone,
    // the null check breaks out, and the exception names that resource.
    missingId: {
      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.chip_group_category;
      // findChildViewById searches below rootView for the id and returns null when nothing
      // matches. Its result is assigned straight to the declared type, so a view with the right id
      // but another class throws ClassCastException here rather than taking the null path.
      Msgpush2ChipGroupView chipGroupCategory = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.chip_group_category);
      if (chipGroupCategory == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.chip_group_level;
      Msgpush2ChipGroupView chipGroupLevel = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.chip_group_level);
      if (chipGroupLevel == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.chip_group_visibility;
      Msgpush2ChipGroupView chipGroupVisibility = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.chip_group_visibility);
      if (chipGroupVisibility == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.et_content;
      EditText etContent = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.et_content);
      if (etContent == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.et_phone);
      if (etPhone == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.et_title;
      EditText etTitle = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.et_title);
      if (etTitle == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.flexbox_selected_targets;
      FlexboxLayout flexboxSelectedTargets = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.flexbox_selected_targets);
      if (flexboxSelectedTargets == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.img_cover_preview;
      ImageView imgCoverPreview = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.img_cover_preview);
      if (imgCoverPreview == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_action_bar;
      LinearLayout linearActionBar = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_action_bar);
      if (linearActionBar == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_approval_hint;
      LinearLayout linearApprovalHint = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_approval_hint);
      if (linearApprovalHint == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_attach_list;
      LinearLayout linearAttachList = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_attach_list);
      if (linearAttachList == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_link_list;
      LinearLayout linearLinkList = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_link_list);
      if (linearLinkList == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_pinned_row;
      LinearLayout linearPinnedRow = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_pinned_row);
      if (linearPinnedRow == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_select_target;
      LinearLayout linearSelectTarget = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.linear_select_target);
      if (linearSelectTarget == null) {
        break missingId;
      }

      // The single camel-case id; it sits between linear_select_target and scroll_view because the
      // lookups follow field names, not id spelling.
      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout;
      FrameLayout modeltopLayout = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout);
      if (modeltopLayout == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.scroll_view);
      if (scrollView == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.sec_head_content;
      Msgpush2FormSectionHead secHeadContent = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.sec_head_content);
      if (secHeadContent == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.sec_head_publish;
      Msgpush2FormSectionHead secHeadPublish = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.sec_head_publish);
      if (secHeadPublish == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.sec_head_target;
      Msgpush2FormSectionHead secHeadTarget = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.sec_head_target);
      if (secHeadTarget == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.sec_head_time;
      Msgpush2FormSectionHead secHeadTime = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.sec_head_time);
      if (secHeadTime == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.switch_pinned;
      SwitchCompat switchPinned = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.switch_pinned);
      if (switchPinned == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.switch_sync;
      SwitchCompat switchSync = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.switch_sync);
      if (switchSync == null) {
        break missingId;
      }

      // The 22 text-view lookups below follow the tv_ names in alphabetical order. Where a new one
      // is inserted decides which missing id gets reported first when several are absent.
      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_add_attach;
      AlleTextView tvAddAttach = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_add_attach);
      if (tvAddAttach == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_add_cover;
      AlleTextView tvAddCover = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_add_cover);
      if (tvAddCover == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_add_link;
      AlleTextView tvAddLink = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_add_link);
      if (tvAddLink == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_approval_hint;
      AlleTextView tvApprovalHint = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_approval_hint);
      if (tvApprovalHint == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_category_label;
      AlleTextView tvCategoryLabel = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_category_label);
      if (tvCategoryLabel == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_content_label;
      AlleTextView tvContentLabel = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_content_label);
      if (tvContentLabel == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_cover_value;
      AlleTextView tvCoverValue = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_cover_value);
      if (tvCoverValue == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_date_hint;
      AlleTextView tvDateHint = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_date_hint);
      if (tvDateHint == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_end_date;
      AlleTextView tvEndDate = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_end_date);
      if (tvEndDate == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_level_label;
      AlleTextView tvLevelLabel = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_level_label);
      if (tvLevelLabel == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_no_category_hint;
      AlleTextView tvNoCategoryHint = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_no_category_hint);
      if (tvNoCategoryHint == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_no_level_hint;
      AlleTextView tvNoLevelHint = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_no_level_hint);
      if (tvNoLevelHint == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_remove_cover;
      AlleTextView tvRemoveCover = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_remove_cover);
      if (tvRemoveCover == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_sender_label;
      AlleTextView tvSenderLabel = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_sender_label);
      if (tvSenderLabel == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_sender_value;
      AlleTextView tvSenderValue = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_sender_value);
      if (tvSenderValue == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_start_date;
      AlleTextView tvStartDate = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_start_date);
      if (tvStartDate == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_submit;
      AlleTextView tvSubmit = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_submit);
      if (tvSubmit == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_sync_hint;
      AlleTextView tvSyncHint = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_sync_hint);
      if (tvSyncHint == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_target_count;
      AlleTextView tvTargetCount = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_target_count);
      if (tvTargetCount == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_title_label;
      AlleTextView tvTitleLabel = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_title_label);
      if (tvTitleLabel == null) {
        break missingId;
      }

      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_visibility_hint;
      AlleTextView tvVisibilityHint = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_visibility_hint);
      if (tvVisibilityHint == null) {
        break missingId;
      }

      // Final lookup; getting past its null check means all 44 child views were found, and the
      // constructor call below is reached.
      id = tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_visibility_label;
      AlleTextView tvVisibilityLabel = ViewBindings.findChildViewById(rootView, tw.com.gartavan.app.scss12.yunlinschapp.R.id.tv_visibility_label);
      if (tvVisibilityLabel == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order exactly. Many share a type, so
      // swapping two of the same type would still compile but bind fields to the wrong views.
      return new Msgpush2AddBinding((ConstraintLayout) rootView, chipGroupCategory, chipGroupLevel,
          chipGroupVisibility, etContent, etPhone, etTitle, flexboxSelectedTargets, imgCoverPreview,
          linearActionBar, linearApprovalHint, linearAttachList, linearLinkList, linearPinnedRow,
          linearSelectTarget, modeltopLayout, scrollView, secHeadContent, secHeadPublish,
          secHeadTarget, secHeadTime, switchPinned, switchSync, tvAddAttach, tvAddCover, tvAddLink,
          tvApprovalHint, tvCategoryLabel, tvContentLabel, tvCoverValue, tvDateHint, tvEndDate,
          tvLevelLabel, tvNoCategoryHint, tvNoLevelHint, tvRemoveCover, tvSenderLabel,
          tvSenderValue, tvStartDate, tvSubmit, tvSyncHint, tvTargetCount, tvTitleLabel,
          tvVisibilityHint, tvVisibilityLabel);
    }
    // Reached only through a break. getResourceName turns the recorded id into a
    // package:type/entry string ending in, for example, id/et_phone, and throws
    // Resources.NotFoundException instead if the id is unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a plain NullPointerException, so callers of bind or either inflate overload see
    // that type. The message carries the full resource name of the first view that was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
