/*
 * Binds the views of the dialog_after_school_add_for_school layout to final, typed fields: text
 * inputs, text views and nested layouts. inflate builds the view tree from that layout and hands
 * its root to bind; bind may also be called on a tree inflated elsewhere. bind checks each
 * required child by id in a fixed order, then either returns an instance with every field set or
 * throws on the first id it cannot find. The root LinearLayout is also stored as contentLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class LorneVexAddSchoolDialog {
  /**
   * Same object as contentLayout; exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final EditText addressEditText;

  @NonNull
  public final EditText lorneVexNameEditText;

  @NonNull
  public final AlleTextView cancelBtn;

  @NonNull
  public final EditText caseNumberEditText;

  @NonNull
  public final AlleTextView cityText;

  @NonNull
  public final AlleTextView countryText;

  @NonNull
  public final AlleTextView createBtn;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final EditText personNameEditText;

  @NonNull
  public final LinearLayout personNameLayout;

  @NonNull
  public final EditText personPhoneEditText;

  @NonNull
  public final ConstraintLayout personPhoneLayout;

  @NonNull
  public final AlleTextView personPhoneTitleText;

  @NonNull
  public final AlleTextView receiveSchoolText;

  @NonNull
  public final LinearLayout selectCityBtn;

  @NonNull
  public final LinearLayout selectCountryBtn;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final AlleTextView titleText;

  /**
   * Only bind calls this, and only after all seventeen id lookups succeeded, so no field is null.
   */
  private LorneVexAddSchoolDialog(@NonNull LinearLayout rootView,
      @NonNull EditText addressEditText, @NonNull EditText lorneVexNameEditText,
      @NonNull AlleTextView cancelBtn, @NonNull EditText caseNumberEditText,
      @NonNull AlleTextView cityText, @NonNull AlleTextView countryText,
      @NonNull AlleTextView createBtn, @NonNull LinearLayout contentLayout,
      @NonNull EditText personNameEditText, @NonNull LinearLayout personNameLayout,
      @NonNull EditText personPhoneEditText, @NonNull ConstraintLayout personPhoneLayout,
      @NonNull AlleTextView personPhoneTitleText, @NonNull AlleTextView receiveSchoolText,
      @NonNull LinearLayout selectCityBtn, @NonNull LinearLayout selectCountryBtn,
      @NonNull LinearLayout titleLayout, @NonNull AlleTextView titleText) {
    this.root = rootView;
    this.addressEditText = addressEditText;
    this.lorneVexNameEditText = lorneVexNameEditText;
    this.cancelBtn = cancelBtn;
    this.caseNumberEditText = caseNumberEditText;
    this.cityText = cityText;
    this.countryText = countryText;
    this.createBtn = createBtn;
    this.contentLayout = contentLayout;
    this.personNameEditText = personNameEditText;
    this.personNameLayout = personNameLayout;
    this.personPhoneEditText = personPhoneEditText;
    this.personPhoneLayout = personPhoneLayout;
    this.personPhoneTitleText = personPhoneTitleText;
    this.receiveSchoolText = receiveSchoolText;
    this.selectCityBtn = selectCityBtn;
    this.selectCountryBtn = selectCountryBtn;
    this.titleLayout = titleLayout;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static LorneVexAddSchoolDialog inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LorneVexAddSchoolDialog inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is passed as false so the inflater returns this layout's root, not the parent. A
    // non-null parent still gives the root matching layout params.
    View root = inflater.inflate(R.layout.dialog_after_school_add_for_school, parent, false);
    if (attachToParent) {
      // Calling addView directly means a true attachToParent with a null parent throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run top to bottom, so the thrown message names only the first missing id. A layout
   * lacking several views needs several runs to reveal them all.
   */
  @NonNull
  public static LorneVexAddSchoolDialog bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      id = R.id.addressEditText;
      // findChildViewById is generic, so the declared type picks the cast. If this id named a view
      // that is not an EditText, this line would throw ClassCastException instead of reaching the
      // null check.
      EditText addressEditText = ViewBindings.findChildViewById(rootView, id);
      if (addressEditText == null) {
        break missingId;
      }

      id = R.id.lorneVexNameEditText;
      EditText lorneVexNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (lorneVexNameEditText == null) {
        break missingId;
      }

      id = R.id.cancelBtn;
      AlleTextView cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.caseNumberEditText;
      EditText caseNumberEditText = ViewBindings.findChildViewById(rootView, id);
      if (caseNumberEditText == null) {
        break missingId;
      }

      id = R.id.cityText;
      AlleTextView cityText = ViewBindings.findChildViewById(rootView, id);
      if (cityText == null) {
        break missingId;
      }

      id = R.id.countryText;
      AlleTextView countryText = ViewBindings.findChildViewById(rootView, id);
      if (countryText == null) {
        break missingId;
      }

      id = R.id.createBtn;
      AlleTextView createBtn = ViewBindings.findChildViewById(rootView, id);
      if (createBtn == null) {
        break missingId;
      }

      // The root serves as contentLayout without a lookup. The cast fails with ClassCastException
      // for a root that is not a LinearLayout, which here can only surface once the first seven
      // views were found.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.personNameEditText;
      EditText personNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (personNameEditText == null) {
        break missingId;
      }

      id = R.id.personNameLayout;
      LinearLayout personNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (personNameLayout == null) {
        break missingId;
      }

      id = R.id.personPhoneEditText;
      EditText personPhoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (personPhoneEditText == null) {
        break missingId;
      }

      id = R.id.personPhoneLayout;
      // Unlike the other containers this one is a ConstraintLayout, so the layout must declare
      // that type under personPhoneLayout or the assignment's cast fails.
      ConstraintLayout personPhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (personPhoneLayout == null) {
        break missingId;
      }

      id = R.id.personPhoneTitleText;
      AlleTextView personPhoneTitleText = ViewBindings.findChildViewById(rootView, id);
      if (personPhoneTitleText == null) {
        break missingId;
      }

      id = R.id.receiveSchoolText;
      AlleTextView receiveSchoolText = ViewBindings.findChildViewById(rootView, id);
      if (receiveSchoolText == null) {
        break missingId;
      }

      id = R.id.selectCityBtn;
      LinearLayout selectCityBtn = ViewBindings.findChildViewById(rootView, id);
      if (selectCityBtn == null) {
        break missingId;
      }

      id = R.id.selectCountryBtn;
      LinearLayout selectCountryBtn = ViewBindings.findChildViewById(rootView, id);
      if (selectCountryBtn == null) {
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

      // Argument order must match the constructor's parameter order; all fields are final, so this
      // is the only point where they are set.
      return new LorneVexAddSchoolDialog((LinearLayout) rootView, addressEditText,
          lorneVexNameEditText, cancelBtn, caseNumberEditText, cityText, countryText, createBtn,
          contentLayout, personNameEditText, personNameLayout, personPhoneEditText,
          personPhoneLayout, personPhoneTitleText, receiveSchoolText, selectCityBtn,
          selectCountryBtn, titleLayout, titleText);
    }
    // Example: a layout with everything but selectCountryBtn reaches here with id equal to
    // R.id.selectCountryBtn, and titleLayout and titleText are never tried. The message ends with
    // that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
