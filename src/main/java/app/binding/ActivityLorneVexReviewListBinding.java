/*
 * Binds the activity_after_school_review_list layout, whose root is a ConstraintLayout, to a
 * FrameLayout, a RecyclerView and an AlleTextView. There is no container field; the root is
 * exposed only through getRoot. bind looks up the three children in order and returns a binding
 * only when all are found, otherwise throwing with the missing id's name.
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
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class ActivityLorneVexReviewListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout modeltopLayout;

  @NonNull
  public final RecyclerView reviewRecyclerView;

  @NonNull
  public final AlleTextView summaryText;

  private ActivityLorneVexReviewListBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout modeltopLayout, @NonNull RecyclerView reviewRecyclerView,
      @NonNull AlleTextView summaryText) {
    this.rootView = rootView;
    this.modeltopLayout = modeltopLayout;
    this.reviewRecyclerView = reviewRecyclerView;
    this.summaryText = summaryText;
  }

  /**
   * Returns the same ConstraintLayout that bind received, whether it came from inflate or from a
   * caller.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLorneVexReviewListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLorneVexReviewListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; parent just supplies layout params, and the manual
    // addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_after_school_review_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLorneVexReviewListBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // No cast happens before the lookups here; the root is cast to ConstraintLayout only at
      // construction, so a missing child is reported even when the root type is wrong.
      id = R.id.modeltopLayout;
      FrameLayout modeltopLayout = ViewBindings.findChildViewById(rootView, id);
      if (modeltopLayout == null) {
        break missingId;
      }

      id = R.id.reviewRecyclerView;
      RecyclerView reviewRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (reviewRecyclerView == null) {
        break missingId;
      }

      id = R.id.summaryText;
      AlleTextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      return new ActivityLorneVexReviewListBinding((ConstraintLayout) rootView, modeltopLayout,
          reviewRecyclerView, summaryText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
