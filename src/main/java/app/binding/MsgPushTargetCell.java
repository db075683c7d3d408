/*
 * Binds one item_msgpush2_target_cell row: a FlexboxLayout and a label text view under a
 * LinearLayout root that is also stored as contentLayout. inflate always takes a parent argument,
 * which may be null, and hands the new root to bind. bind returns an instance when both ids are
 * found and throws otherwise.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class MsgPushTargetCell {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final FlexboxLayout flexboxGroupItems;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final AlleTextView groupLabel;

  private MsgPushTargetCell(@NonNull LinearLayout rootView,
      @NonNull FlexboxLayout flexboxGroupItems, @NonNull LinearLayout contentLayout,
      @NonNull AlleTextView groupLabel) {
    this.root = rootView;
    this.flexboxGroupItems = flexboxGroupItems;
    this.contentLayout = contentLayout;
    this.groupLabel = groupLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static MsgPushTargetCell inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false at inflate time. When attachToParent is true, addView below attaches
    // the row and requires a non-null parent.
    View root = inflater.inflate(R.layout.item_msgpush2_target_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MsgPushTargetCell bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      id = R.id.flexbox_group_items;
      FlexboxLayout flexboxGroupItems = ViewBindings.findChildViewById(rootView, id);
      if (flexboxGroupItems == null) {
        break missingId;
      }

      LinearLayout contentLayout = (LinearLayout) rootView;

      // The resource id is tv_group_label while the field is groupLabel, so a failure message
      // names tv_group_label.
      id = R.id.tv_group_label;
      AlleTextView groupLabel = ViewBindings.findChildViewById(rootView, id);
      if (groupLabel == null) {
        break missingId;
      }

      return new MsgPushTargetCell((LinearLayout) rootView, flexboxGroupItems, contentLayout,
          groupLabel);
    }
    // Example: a row layout without flexbox_group_items reaches here with that id before the label
    // is looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
