/*
 * Inflates or wraps the activity_galrebex_setting layout and returns a binding that holds its
 * ConstraintLayout root and the two required children. Both inflate overloads end in bind. bind
 * looks up each child by ID and either builds the immutable binding or throws, naming the first ID
 * it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Typed references for activity_galrebex_setting: the modeltopLayout frame, exposed as
 * modelTopLayout, and the recyclerView list. Both are required.
 */
public final class ActivityGalrebexSettingBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout modelTopLayout;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivityGalrebexSettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout modelTopLayout, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.modelTopLayout = modelTopLayout;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalrebexSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalrebexSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can resolve layout parameters. Attaching is done
    // by hand below, so attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_galrebex_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalrebexSettingBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching. Breaking out of this labelled block
    // therefore leaves id naming the missing view, and the lines after the block turn it into the
    // error message.
    missingId: {
      id = R.id.modeltopLayout;
      FrameLayout modeltopLayout = ViewBindings.findChildViewById(rootView, id);
      if (modeltopLayout == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new ActivityGalrebexSettingBinding((ConstraintLayout) rootView, modeltopLayout,
          recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
