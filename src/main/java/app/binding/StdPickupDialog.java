/*
 * Binds the views of the dialog_std_pickup layout to final, typed fields: two option text views,
 * reason and arrival text views, a detail layout, and cancel and submit text views. inflate builds
 * the tree from the layout and gives the root to bind, which looks up nine child ids in a fixed
 * order. bind returns an instance only when all nine are found and otherwise throws naming the
 * first missing id. The root LinearLayout is also exposed as contentLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class StdPickupDialog {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final LinearLayout acceptDetailLayout;

  @NonNull
  public final AlleTextView arrivalTimeText;

  @NonNull
  public final AlleTextView cancelBtn;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final AlleTextView optionAcceptText;

  @NonNull
  public final AlleTextView optionDeclineText;

  @NonNull
  public final AlleTextView reasonLabel;

  @NonNull
  public final AlleTextView reasonText;

  @NonNull
  public final AlleTextView submitBtn;

  @NonNull
  public final AlleTextView titleText;

  /**
   * Only bind builds instances, after all nine lookups succeed, so every public field is non-null
   * for the object's life.
   */
  private StdPickupDialog(@NonNull LinearLayout rootView,
      @NonNull LinearLayout acceptDetailLayout, @NonNull AlleTextView arrivalTimeText,
      @NonNull AlleTextView cancelBtn, @NonNull LinearLayout contentLayout,
      @NonNull AlleTextView optionAcceptText, @NonNull AlleTextView optionDeclineText,
      @NonNull AlleTextView reasonLabel, @NonNull AlleTextView reasonText,
      @NonNull AlleTextView submitBtn, @NonNull AlleTextView titleText) {
    this.root = rootView;
    this.acceptDetailLayout = acceptDetailLayout;
    this.arrivalTimeText = arrivalTimeText;
    this.cancelBtn = cancelBtn;
    this.contentLayout = contentLayout;
    this.optionAcceptText = optionAcceptText;
    this.optionDeclineText = optionDeclineText;
    this.reasonLabel = reasonLabel;
    this.reasonText = reasonText;
    this.submitBtn = submitBtn;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static StdPickupDialog inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StdPickupDialog inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the inflater returns this layout's root; a non-null parent
    // still gives it layout params.
    View root = inflater.inflate(R.layout.dialog_std_pickup, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StdPickupDialog bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      id = R.id.acceptDetailLayout;
      // findChildViewById searches below rootView, so the root itself never matches. The declared
      // type LinearLayout must match the view found or the assignment throws ClassCastException.
      LinearLayout acceptDetailLayout = ViewBindings.findChildViewById(rootView, id);
      if (acceptDetailLayout == null) {
        break missingId;
      }

      id = R.id.arrivalTimeText;
      AlleTextView arrivalTimeText = ViewBindings.findChildViewById(rootView, id);
      if (arrivalTimeText == null) {
        break missingId;
      }

      id = R.id.cancelBtn;
      AlleTextView cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      // The root stands in as the content layout; the cast can only fail after the first three
      // lookups succeeded.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.optionAcceptText;
      AlleTextView optionAcceptText = ViewBindings.findChildViewById(rootView, id);
      if (optionAcceptText == null) {
        break missingId;
      }

      id = R.id.optionDeclineText;
      AlleTextView optionDeclineText = ViewBindings.findChildViewById(rootView, id);
      if (optionDeclineText == null) {
        break missingId;
      }

      id = R.id.reasonLabel;
      AlleTextView reasonLabel = ViewBindings.findChildViewById(rootView, id);
      if (reasonLabel == null) {
        break missingId;
      }

      id = R.id.reasonText;
      AlleTextView reasonText = ViewBindings.findChildViewById(rootView, id);
      if (reasonText == null) {
        break missingId;
      }

      id = R.id.submitBtn;
      AlleTextView submitBtn = ViewBindings.findChildViewById(rootView, id);
      if (submitBtn == null) {
        break missingId;
      }

      id = R.id.titleText;
      AlleTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, with the root passed twice: once as
      // root and once as contentLayout.
      return new StdPickupDialog((LinearLayout) rootView, acceptDetailLayout, arrivalTimeText,
          cancelBtn, contentLayout, optionAcceptText, optionDeclineText, reasonLabel, reasonText,
          submitBtn, titleText);
    }
    // Example: a layout missing reasonLabel stops here with id set to R.id.reasonLabel, so
    // reasonText, submitBtn and titleText are not checked. getResourceName gives the full name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
