/*
 * Binds the activity_after_school_manage_setting layout: a LinearLayout root holding the addBtn
 * LinearLayout, a FrameLayout, a RecyclerView and eight AlleTextView fields. The inflate overloads
 * build the tree and hand it to bind, which checks eleven ids one by one and builds the binding
 * only if every one resolves. The first id that cannot be found becomes part of the thrown
 * message. The root itself is stored as container.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class ActivityLorneVexManageSettingBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a LinearLayout, so the view with this id must be a LinearLayout, or the assignment
   * in bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout addBtn;

  @NonNull
  public final AlleTextView lorneVexNameText;

  @NonNull
  public final AlleTextView caseNumberText;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final FrameLayout modeltopLayout;

  @NonNull
  public final AlleTextView personNameText;

  @NonNull
  public final AlleTextView personNameTitleText;

  @NonNull
  public final AlleTextView personPhoneText;

  @NonNull
  public final AlleTextView personPhoneTitleText;

  @NonNull
  public final AlleTextView registCountText;

  @NonNull
  public final AlleTextView registCountTitleText;

  @NonNull
  public final RecyclerView registPersonListRecyclerView;

  /**
   * Thirteen parameters, eight of them AlleTextView; the call in bind must keep this order,
   * because swapped text views would still compile and bind the wrong widgets.
   */
  private ActivityLorneVexManageSettingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout addBtn, @NonNull AlleTextView lorneVexNameText,
      @NonNull AlleTextView caseNumberText, @NonNull LinearLayout container,
      @NonNull FrameLayout modeltopLayout, @NonNull AlleTextView personNameText,
      @NonNull AlleTextView personNameTitleText, @NonNull AlleTextView personPhoneText,
      @NonNull AlleTextView personPhoneTitleText, @NonNull AlleTextView registCountText,
      @NonNull AlleTextView registCountTitleText,
      @NonNull RecyclerView registPersonListRecyclerView) {
    this.rootView = rootView;
    this.addBtn = addBtn;
    this.lorneVexNameText = lorneVexNameText;
    this.caseNumberText = caseNumberText;
    this.container = container;
    this.modeltopLayout = modeltopLayout;
    this.personNameText = personNameText;
    this.personNameTitleText = personNameTitleText;
    this.personPhoneText = personPhoneText;
    this.personPhoneTitleText = personPhoneTitleText;
    this.registCountText = registCountText;
    this.registCountTitleText = registCountTitleText;
    this.registPersonListRecyclerView = registPersonListRecyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLorneVexManageSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLorneVexManageSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; parent only provides layout params, and
    // attachToParent true requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_after_school_manage_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLorneVexManageSettingBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // Checks start with addBtn, so if it and any later view are both absent the message names
      // addBtn.
      id = R.id.addBtn;
      LinearLayout addBtn = ViewBindings.findChildViewById(rootView, id);
      if (addBtn == null) {
        break missingId;
      }

      id = R.id.lorneVexNameText;
      AlleTextView lorneVexNameText = ViewBindings.findChildViewById(rootView, id);
      if (lorneVexNameText == null) {
        break missingId;
      }

      id = R.id.caseNumberText;
      AlleTextView caseNumberText = ViewBindings.findChildViewById(rootView, id);
      if (caseNumberText == null) {
        break missingId;
      }

      // The root cast comes after three lookups; a non-LinearLayout root throws ClassCastException
      // here only if addBtn, lorneVexNameText and caseNumberText were all found.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.modeltopLayout;
      FrameLayout modeltopLayout = ViewBindings.findChildViewById(rootView, id);
      if (modeltopLayout == null) {
        break missingId;
      }

      id = R.id.personNameText;
      AlleTextView personNameText = ViewBindings.findChildViewById(rootView, id);
      if (personNameText == null) {
        break missingId;
      }

      id = R.id.personNameTitleText;
      AlleTextView personNameTitleText = ViewBindings.findChildViewById(rootView, id);
      if (personNameTitleText == null) {
        break missingId;
      }

      id = R.id.personPhoneText;
      AlleTextView personPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (personPhoneText == null) {
        break missingId;
      }

      id = R.id.personPhoneTitleText;
      AlleTextView personPhoneTitleText = ViewBindings.findChildViewById(rootView, id);
      if (personPhoneTitleText == null) {
        break missingId;
      }

      id = R.id.registCountText;
      AlleTextView registCountText = ViewBindings.findChildViewById(rootView, id);
      if (registCountText == null) {
        break missingId;
      }

      id = R.id.registCountTitleText;
      AlleTextView registCountTitleText = ViewBindings.findChildViewById(rootView, id);
      if (registCountTitleText == null) {
        break missingId;
      }

      // Last check; reaching the constructor means all eleven lookups returned non-null views.
      id = R.id.registPersonListRecyclerView;
      RecyclerView registPersonListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (registPersonListRecyclerView == null) {
        break missingId;
      }

      return new ActivityLorneVexManageSettingBinding((LinearLayout) rootView, addBtn,
          lorneVexNameText, caseNumberText, container, modeltopLayout, personNameText,
          personNameTitleText, personPhoneText, personPhoneTitleText, registCountText,
          registCountTitleText, registPersonListRecyclerView);
    }
    // id still holds the value of the failed lookup, for example registCountText's id when only
    // that view is missing, and getResourceName turns it into a readable package:id/name string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
