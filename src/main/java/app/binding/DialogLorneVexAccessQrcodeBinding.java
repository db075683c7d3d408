/*
 * Binds the dialog_after_school_access_qrcode layout: a LinearLayout root with two ImageViews,
 * three AlleTextViews and two inner LinearLayouts. Both inflate overloads feed bind, which looks
 * up seven children by ID and throws, naming the first one missing.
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

public final class DialogLorneVexAccessQrcodeBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  /**
   * Not looked up by ID: bind assigns the root itself, so this is the same object getRoot returns
   * and it can never be reported as missing.
   */
  @NonNull
  public final LinearLayout containerLayout;

  /**
   * Filled from qrcodeImageView. The field drops the View suffix of the ID.
   */
  @NonNull
  public final ImageView qrcodeImage;

  @NonNull
  public final AlleTextView refreshBtn;

  @NonNull
  public final LinearLayout schoolNameLayout;

  @NonNull
  public final AlleTextView schoolNameText;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final AlleTextView validTimeText;

  private DialogLorneVexAccessQrcodeBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView closeBtn, @NonNull LinearLayout containerLayout,
      @NonNull ImageView qrcodeImage, @NonNull AlleTextView refreshBtn,
      @NonNull LinearLayout schoolNameLayout, @NonNull AlleTextView schoolNameText,
      @NonNull LinearLayout titleLayout, @NonNull AlleTextView validTimeText) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.containerLayout = containerLayout;
    this.qrcodeImage = qrcodeImage;
    this.refreshBtn = refreshBtn;
    this.schoolNameLayout = schoolNameLayout;
    this.schoolNameText = schoolNameText;
    this.titleLayout = titleLayout;
    this.validTimeText = validTimeText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLorneVexAccessQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLorneVexAccessQrcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout resource name differs from the class name. bind checks only the IDs, not which
    // layout the view came from.
    View root = inflater.inflate(R.layout.dialog_after_school_access_qrcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLorneVexAccessQrcodeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.closeBtn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      // The root is taken directly rather than searched for among its children. If rootView is not
      // a LinearLayout, this cast fails before the remaining lookups run.
      LinearLayout containerLayout = (LinearLayout) rootView;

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

      id = R.id.schoolNameLayout;
      LinearLayout schoolNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (schoolNameLayout == null) {
        break missingId;
      }

      id = R.id.schoolNameText;
      AlleTextView schoolNameText = ViewBindings.findChildViewById(rootView, id);
      if (schoolNameText == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.validTimeText;
      AlleTextView validTimeText = ViewBindings.findChildViewById(rootView, id);
      if (validTimeText == null) {
        break missingId;
      }

      return new DialogLorneVexAccessQrcodeBinding((LinearLayout) rootView, closeBtn,
          containerLayout, qrcodeImageView, refreshBtn, schoolNameLayout, schoolNameText,
          titleLayout, validTimeText);
    }
    // Only the first missing ID in lookup order is named. If closeBtn and validTimeText are both
    // absent, the message reports closeBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
