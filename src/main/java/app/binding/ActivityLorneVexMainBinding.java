/*
 * Binds the activity_after_school_main layout, whose root is a LinearLayout, to ten typed fields:
 * six AlleTextView fields, a ConstraintLayout, a FrameLayout, a RecyclerView and the root as
 * container. The inflate overloads create the tree and delegate to bind, which runs nine id
 * lookups one after another and stops at the first that returns null. The private constructor is
 * called only when all nine succeed, so a returned binding never has a null field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class ActivityLorneVexMainBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AlleTextView lorneVexNameText;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final AlleTextView manageStaffBtn;

  @NonNull
  public final FrameLayout modeltopLayout;

  @NonNull
  public final AlleTextView noDataTextView;

  @NonNull
  public final RecyclerView schoolListRecyclerView;

  @NonNull
  public final AlleTextView schoolListTitleText;

  @NonNull
  public final AlleTextView switchLorneVexBtn;

  @NonNull
  public final AlleTextView welcomeText;

  /**
   * Argument order must match the call in bind exactly, since several parameters share the
   * AlleTextView type and a swap would still compile.
   */
  private ActivityLorneVexMainBinding(@NonNull LinearLayout rootView,
      @NonNull AlleTextView lorneVexNameText, @NonNull ConstraintLayout contentLayout,
      @NonNull LinearLayout container, @NonNull AlleTextView manageStaffBtn,
      @NonNull FrameLayout modeltopLayout, @NonNull AlleTextView noDataTextView,
      @NonNull RecyclerView schoolListRecyclerView, @NonNull AlleTextView schoolListTitleText,
      @NonNull AlleTextView switchLorneVexBtn, @NonNull AlleTextView welcomeText) {
    this.rootView = rootView;
    this.lorneVexNameText = lorneVexNameText;
    this.contentLayout = contentLayout;
    this.container = container;
    this.manageStaffBtn = manageStaffBtn;
    this.modeltopLayout = modeltopLayout;
    this.noDataTextView = noDataTextView;
    this.schoolListRecyclerView = schoolListRecyclerView;
    this.schoolListTitleText = schoolListTitleText;
    this.switchLorneVexBtn = switchLorneVexBtn;
    this.welcomeText = welcomeText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLorneVexMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLorneVexMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates activity_after_school_main without attaching; parent, when given, only supplies
    // layout params, and attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_after_school_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLorneVexMainBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // Lookups follow the order of the constructor's parameters; with lorneVexNameText and
      // welcomeText both missing, only lorneVexNameText is reported.
      id = R.id.lorneVexNameText;
      AlleTextView lorneVexNameText = ViewBindings.findChildViewById(rootView, id);
      if (lorneVexNameText == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // The root cast sits after two lookups, so a wrong root type surfaces as a
      // ClassCastException only when those first two children were found; otherwise the
      // missing-view exception comes first.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.manageStaffBtn;
      AlleTextView manageStaffBtn = ViewBindings.findChildViewById(rootView, id);
      if (manageStaffBtn == null) {
        break missingId;
      }

      id = R.id.modeltopLayout;
      FrameLayout modeltopLayout = ViewBindings.findChildViewById(rootView, id);
      if (modeltopLayout == null) {
        break missingId;
      }

      id = R.id.noDataTextView;
      AlleTextView noDataTextView = ViewBindings.findChildViewById(rootView, id);
      if (noDataTextView == null) {
        break missingId;
      }

      id = R.id.schoolListRecyclerView;
      RecyclerView schoolListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (schoolListRecyclerView == null) {
        break missingId;
      }

      id = R.id.schoolListTitleText;
      AlleTextView schoolListTitleText = ViewBindings.findChildViewById(rootView, id);
      if (schoolListTitleText == null) {
        break missingId;
      }

      id = R.id.switchLorneVexBtn;
      AlleTextView switchLorneVexBtn = ViewBindings.findChildViewById(rootView, id);
      if (switchLorneVexBtn == null) {
        break missingId;
      }

      id = R.id.welcomeText;
      AlleTextView welcomeText = ViewBindings.findChildViewById(rootView, id);
      if (welcomeText == null) {
        break missingId;
      }

      // The same root object is passed twice, once as rootView for getRoot and once as container.
      return new ActivityLorneVexMainBinding((LinearLayout) rootView, lorneVexNameText,
          contentLayout, container, manageStaffBtn, modeltopLayout, noDataTextView,
          schoolListRecyclerView, schoolListTitleText, switchLorneVexBtn, welcomeText);
    }
    // Reached only via break, so id holds the failed lookup; the resolved name has the
    // package:id/entry form, for example ending in id/welcomeText when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
