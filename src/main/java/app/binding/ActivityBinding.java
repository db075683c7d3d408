/*
 * Binds the school list screen layout to typed fields. inflate inflates the layout and passes the
 * root to bind. bind looks up the search button, pending banner, pending text and list by ID and
 * builds the binding only when all four exist. Otherwise it throws with the resource name of the
 * first missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Holds the views of activity_lorne_vex_list_for_school: the search button, the pending-review
 * banner with its text, and the list.
 */
public final class ActivityBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AlleTextView searchBtn;

  @NonNull
  public final LinearLayout pendingLayout;

  @NonNull
  public final AlleTextView pendingText;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivityBinding(@NonNull LinearLayout rootView, @NonNull AlleTextView searchBtn,
      @NonNull LinearLayout pendingLayout, @NonNull AlleTextView pendingText,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.searchBtn = searchBtn;
    this.pendingLayout = pendingLayout;
    this.pendingText = pendingText;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is returned detached, and attaching is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated with attachToRoot false, and attaching is done by hand below, so
    // the returned root is the layout itself and not the parent.
    View root = inflater.inflate(R.layout.activity_lorne_vex_list_for_school, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBinding bind(@NonNull View rootView) {
    // id always holds the last ID looked up, so after a break it identifies the view that was
    // missing.
    int id;
    // A break out of this labelled block skips the constructor and falls through to the error;
    // only a full set of four views reaches the return.
    missingId: {
      id = R.id.searchBtn;
      AlleTextView searchBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = R.id.pendingLayout;
      LinearLayout pendingLayout = ViewBindings.findChildViewById(rootView, id);
      if (pendingLayout == null) {
        break missingId;
      }

      id = R.id.pendingText;
      AlleTextView pendingText = ViewBindings.findChildViewById(rootView, id);
      if (pendingText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityBinding((LinearLayout) rootView, searchBtn, pendingLayout, pendingText,
          recyclerView);
    }
    // The resource name, not the raw integer, goes into the message so the missing view can be
    // identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
