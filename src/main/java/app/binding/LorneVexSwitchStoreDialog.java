/*
 * Binds the dialog_after_school_switch_store layout's root, a RecyclerView and a title text view
 * to final fields. inflate builds the tree and hands its root to bind. bind returns an instance
 * when both child ids are found and otherwise throws naming the missing one.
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

public final class LorneVexSwitchStoreDialog {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final RecyclerView storeListRecyclerView;

  @NonNull
  public final AlleTextView titleText;

  private LorneVexSwitchStoreDialog(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull RecyclerView storeListRecyclerView,
      @NonNull AlleTextView titleText) {
    this.root = rootView;
    this.contentLayout = contentLayout;
    this.storeListRecyclerView = storeListRecyclerView;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static LorneVexSwitchStoreDialog inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LorneVexSwitchStoreDialog inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the inflater returns this layout's root. addView below does the
    // attaching, and it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_after_school_switch_store, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LorneVexSwitchStoreDialog bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException before any missing-id check.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.storeListRecyclerView;
      RecyclerView storeListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (storeListRecyclerView == null) {
        break missingId;
      }

      id = R.id.titleText;
      AlleTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new LorneVexSwitchStoreDialog((LinearLayout) rootView, contentLayout,
          storeListRecyclerView, titleText);
    }
    // Example: if storeListRecyclerView is absent, id holds R.id.storeListRecyclerView and
    // titleText is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
