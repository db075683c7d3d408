/*
 * Binds the views of the dialog_after_school_apply_auth_qrcode layout to final fields. inflate
 * builds the tree and hands its root to bind. bind finds each child by id in order and returns an
 * instance only if all five are present; otherwise it throws naming the first missing id. The root
 * LinearLayout is kept both as root and as contentLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class LorneVexApplyAuthQrcodeDialog {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final ImageView qrcodeImageView;

  @NonNull
  public final AlleTextView refreshBtn;

  @NonNull
  public final AlleTextView titleText;

  @NonNull
  public final AlleTextView validTimeText;

  private LorneVexApplyAuthQrcodeDialog(@NonNull LinearLayout rootView,
      @NonNull ImageView closeBtn, @NonNull LinearLayout contentLayout,
      @NonNull ImageView qrcodeImageView, @NonNull AlleTextView refreshBtn,
      @NonNull AlleTextView titleText, @NonNull AlleTextView validTimeText) {
    this.root = rootView;
    this.closeBtn = closeBtn;
    this.contentLayout = contentLayout;
    this.qrcodeImageView = qrcodeImageView;
    this.refreshBtn = refreshBtn;
    this.titleText = titleText;
    this.validTimeText = validTimeText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static LorneVexApplyAuthQrcodeDialog inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LorneVexApplyAuthQrcodeDialog inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here, so the returned view is always this layout's root; a non-null parent only
    // shapes its layout params.
    View root = inflater.inflate(R.layout.dialog_after_school_apply_auth_qrcode, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LorneVexApplyAuthQrcodeDialog bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      id = R.id.closeBtn;
      // closeBtn and qrcodeImageView are declared as ImageView, so their ids must name ImageView
      // subclasses or the generic assignment throws ClassCastException.
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      // No lookup: the content layout is the root itself, cast to LinearLayout after closeBtn was
      // found.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.qrcodeImageView;
      ImageView qrcodeImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrcodeImageView == null) {
        break missingId;
      }

      id = R.id.refreshBtn;
      AlleTextView refreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshBtn == null) {
        break missingId;
      }

      id = R.id.titleText;
      AlleTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.validTimeText;
      AlleTextView validTimeText = ViewBindings.findChildViewById(rootView, id);
      if (validTimeText == null) {
        break missingId;
      }

      return new LorneVexApplyAuthQrcodeDialog((LinearLayout) rootView, closeBtn, contentLayout,
          qrcodeImageView, refreshBtn, titleText, validTimeText);
    }
    // Example: with refreshBtn absent, id still holds R.id.refreshBtn, so titleText and
    // validTimeText are never checked and the message names refreshBtn's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
