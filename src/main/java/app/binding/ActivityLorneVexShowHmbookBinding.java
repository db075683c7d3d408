/*
 * Binds the activity_after_school_show_hmbook layout, with a LinearLayout root, to two
 * AlleTextView fields, a RecyclerView, two FrameLayout children and the root as container. Both
 * inflate overloads feed bind, which resolves five ids in sequence and builds the binding only
 * when none is missing. A missing view ends binding with an exception naming it, so callers never
 * see a partly filled instance.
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

public final class ActivityLorneVexShowHmbookBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AlleTextView clsText;

  @NonNull
  public final RecyclerView listRecyclerView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final FrameLayout modeldatebarLayout;

  @NonNull
  public final FrameLayout modeltopLayout;

  @NonNull
  public final AlleTextView nodata;

  /**
   * Stores the views as given; bind passes the root twice, as rootView and as container.
   */
  private ActivityLorneVexShowHmbookBinding(@NonNull LinearLayout rootView,
      @NonNull AlleTextView clsText, @NonNull RecyclerView listRecyclerView,
      @NonNull LinearLayout container, @NonNull FrameLayout modeldatebarLayout,
      @NonNull FrameLayout modeltopLayout, @NonNull AlleTextView nodata) {
    this.rootView = rootView;
    this.clsText = clsText;
    this.listRecyclerView = listRecyclerView;
    this.container = container;
    this.modeldatebarLayout = modeldatebarLayout;
    this.modeltopLayout = modeltopLayout;
    this.nodata = nodata;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLorneVexShowHmbookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLorneVexShowHmbookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is handled below rather than by the inflater; parent only supplies layout params
    // and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_after_school_show_hmbook, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLorneVexShowHmbookBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.clsText;
      AlleTextView clsText = ViewBindings.findChildViewById(rootView, id);
      if (clsText == null) {
        break missingId;
      }

      id = R.id.listRecyclerView;
      RecyclerView listRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (listRecyclerView == null) {
        break missingId;
      }

      // The root cast follows the clsText and listRecyclerView lookups, so a ClassCastException
      // for a wrong root type only appears once those two were found.
      LinearLayout container = (LinearLayout) rootView;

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

      // Final lookup; if only nodata is missing, id still holds its value and the message ends
      // with its resource name.
      id = R.id.nodata;
      AlleTextView nodata = ViewBindings.findChildViewById(rootView, id);
      if (nodata == null) {
        break missingId;
      }

      return new ActivityLorneVexShowHmbookBinding((LinearLayout) rootView, clsText,
          listRecyclerView, container, modeldatebarLayout, modeltopLayout, nodata);
    }
    // Reached only through a break, never by falling through, since the block's last statement
    // returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
