/*
 * Binds the views of the dialog_after_school_add_person layout to final, typed fields. Either
 * inflate overload builds the view tree and passes its root to bind. bind looks up each required
 * child by id in a fixed order, then either returns a fully filled instance or throws naming the
 * first id it could not find. The root LinearLayout doubles as contentLayout, so both fields hold
 * the same view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class LorneVexAddPersonDialog {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final AlleTextView cancelBtn;

  @NonNull
  public final AlleTextView createBtn;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final EditText personNameEditText;

  @NonNull
  public final EditText personPhoneEditText;

  @NonNull
  public final AlleTextView personPhoneTitleText;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final AlleTextView titleText;

  /**
   * Private, so bind is the only way to get an instance, and every field has passed its null check
   * first.
   */
  private LorneVexAddPersonDialog(@NonNull LinearLayout rootView,
      @NonNull AlleTextView cancelBtn, @NonNull AlleTextView createBtn,
      @NonNull LinearLayout contentLayout, @NonNull EditText personNameEditText,
      @NonNull EditText personPhoneEditText, @NonNull AlleTextView personPhoneTitleText,
      @NonNull LinearLayout titleLayout, @NonNull AlleTextView titleText) {
    this.root = rootView;
    this.cancelBtn = cancelBtn;
    this.createBtn = createBtn;
    this.contentLayout = contentLayout;
    this.personNameEditText = personNameEditText;
    this.personPhoneEditText = personPhoneEditText;
    this.personPhoneTitleText = personPhoneTitleText;
    this.titleLayout = titleLayout;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static LorneVexAddPersonDialog inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LorneVexAddPersonDialog inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent. A non-null parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.dialog_after_school_add_person, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LorneVexAddPersonDialog bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      id = R.id.cancelBtn;
      AlleTextView cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.createBtn;
      AlleTextView createBtn = ViewBindings.findChildViewById(rootView, id);
      if (createBtn == null) {
        break missingId;
      }

      // The root is the content layout, so no lookup is needed. This cast throws
      // ClassCastException for a root that is not a LinearLayout, but only after cancelBtn and
      // createBtn were found.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.personNameEditText;
      EditText personNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (personNameEditText == null) {
        break missingId;
      }

      id = R.id.personPhoneEditText;
      EditText personPhoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (personPhoneEditText == null) {
        break missingId;
      }

      id = R.id.personPhoneTitleText;
      AlleTextView personPhoneTitleText = ViewBindings.findChildViewById(rootView, id);
      if (personPhoneTitleText == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.titleText;
      AlleTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new LorneVexAddPersonDialog((LinearLayout) rootView, cancelBtn, createBtn,
          contentLayout, personNameEditText, personPhoneEditText, personPhoneTitleText, titleLayout,
          titleText);
    }
    // Example: if personPhoneEditText is missing, id still holds R.id.personPhoneEditText here and
    // getResourceName gives its full package:id/name. The views found before it are dropped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
