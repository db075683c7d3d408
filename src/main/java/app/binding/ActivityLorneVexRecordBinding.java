/*
 * Binds the activity_after_school_record layout: a LinearLayout root, two FrameLayout children and
 * a RecyclerView. Inflation goes through bind, which casts the root first and then checks three
 * ids in order. It throws with the first missing id's resource name, and otherwise returns a
 * binding whose container is the root itself.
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
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class ActivityLorneVexRecordBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final FrameLayout modeldatebarLayout;

  @NonNull
  public final FrameLayout modeltopLayout;

  @NonNull
  public final RecyclerView recordListRecyclerView;

  /**
   * Only bind calls this, after every lookup has succeeded, so none of the five references is
   * null.
   */
  private ActivityLorneVexRecordBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull FrameLayout modeldatebarLayout,
      @NonNull FrameLayout modeltopLayout, @NonNull RecyclerView recordListRecyclerView) {
    this.rootView = rootView;
    this.container = container;
    this.modeldatebarLayout = modeldatebarLayout;
    this.modeltopLayout = modeltopLayout;
    this.recordListRecyclerView = recordListRecyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLorneVexRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLorneVexRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; parent only affects layout params, and with attachToParent true
    // a null parent fails in addView.
    View root = inflater.inflate(R.layout.activity_after_school_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLorneVexRecordBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of another type throws ClassCastException even
      // when all children exist.
      LinearLayout container = (LinearLayout) rootView;

      // Two FrameLayout lookups in a row; if both are absent the message names modeldatebarLayout,
      // the first one checked.
      id = R.id.modeldatebarLayout;
      FrameLayout modeldatebarLayout = ViewBindings.findChildViewById(rootView, id);
      if (modeldatebarLayout == null) {
        break missingId;
      }

      id = R.id.modeltopLayout;
      FrameLayout modeltopLayout = ViewBindings.findChildViewById(rootView, id);
      if (modeltopLayout == null) {
        break missingId;
      }

      id = R.id.recordListRecyclerView;
      RecyclerView recordListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recordListRecyclerView == null) {
        break missingId;
      }

      return new ActivityLorneVexRecordBinding((LinearLayout) rootView, container,
          modeldatebarLayout, modeltopLayout, recordListRecyclerView);
    }
    // getResourceName turns the numeric id into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
