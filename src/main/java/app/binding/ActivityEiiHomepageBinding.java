/*
 * Wraps the activity_eii_homepage layout so callers reach its root and two FrameLayout children
 * through typed fields rather than id lookups. Both inflate overloads build the view tree and pass
 * it to bind. bind resolves each child by id and either returns a complete instance or throws,
 * naming the first id it could not find. The root view is also exposed as container, so both names
 * refer to one ConstraintLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class ActivityEiiHomepageBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final FrameLayout frameLayout_container;

  @NonNull
  public final FrameLayout frameLayout_tab;

  /**
   * Private, so bind is the only source of instances and each field holds a view that bind
   * actually found.
   */
  private ActivityEiiHomepageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull FrameLayout frameLayout_container,
      @NonNull FrameLayout frameLayout_tab) {
    this.rootView = rootView;
    this.container = container;
    this.frameLayout_container = frameLayout_container;
    this.frameLayout_tab = frameLayout_tab;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEiiHomepageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEiiHomepageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches by itself; parent only supplies layout params and the attach
    // below is done by hand, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_eii_homepage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEiiHomepageBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.frameLayout_container;
      FrameLayout frameLayout_container = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout_container == null) {
        break missingId;
      }

      id = R.id.frameLayout_tab;
      FrameLayout frameLayout_tab = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout_tab == null) {
        break missingId;
      }

      return new ActivityEiiHomepageBinding((ConstraintLayout) rootView, container,
          frameLayout_container, frameLayout_tab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
