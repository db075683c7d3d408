/*
 * Binds the dialog_after_school_sight_search layout's views to final fields: a close image, a
 * confirm text view, one EditText and one text view. inflate builds the tree and passes its root
 * to bind. bind checks the four child ids in order, then either returns an instance or throws
 * naming the first absent one. contentLayout is the root itself, not a child.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class LorneVexSightSearchDialog2 {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final AlleTextView confirmBtn;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final EditText noEditText;

  @NonNull
  public final AlleTextView receiveSchoolText;

  private LorneVexSightSearchDialog2(@NonNull LinearLayout rootView,
      @NonNull ImageView closeBtn, @NonNull AlleTextView confirmBtn,
      @NonNull LinearLayout contentLayout, @NonNull EditText noEditText,
      @NonNull AlleTextView receiveSchoolText) {
    this.root = rootView;
    this.closeBtn = closeBtn;
    this.confirmBtn = confirmBtn;
    this.contentLayout = contentLayout;
    this.noEditText = noEditText;
    this.receiveSchoolText = receiveSchoolText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static LorneVexSightSearchDialog2 inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LorneVexSightSearchDialog2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater, so its return value is the dialog root even when a
    // parent is given.
    View root = inflater.inflate(R.layout.dialog_after_school_sight_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LorneVexSightSearchDialog2 bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      id = R.id.closeBtn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.confirmBtn;
      AlleTextView confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      // Shares the root view; the cast runs only after closeBtn and confirmBtn were found.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.noEditText;
      // Typed as EditText, so the view under noEditText must be an EditText or a subclass.
      EditText noEditText = ViewBindings.findChildViewById(rootView, id);
      if (noEditText == null) {
        break missingId;
      }

      id = R.id.receiveSchoolText;
      AlleTextView receiveSchoolText = ViewBindings.findChildViewById(rootView, id);
      if (receiveSchoolText == null) {
        break missingId;
      }

      return new LorneVexSightSearchDialog2((LinearLayout) rootView, closeBtn, confirmBtn,
          contentLayout, noEditText, receiveSchoolText);
    }
    // Example: if noEditText is missing, id is R.id.noEditText here and receiveSchoolText is never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
