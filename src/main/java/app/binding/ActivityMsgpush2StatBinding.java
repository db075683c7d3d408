/*
 * Binds the activity_msgpush2_stat layout, whose root is a LinearLayout, to twelve required
 * children: four LinearLayout sections, a FrameLayout, a ProgressBar, a RecyclerView and five text
 * views. Both inflate overloads end in bind, which resolves every ID in a fixed order and either
 * returns the finished binding or throws, naming the first ID not found. The binding holds only
 * references and sets no visibility, text or progress itself.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class ActivityMsgpush2StatBinding {
  /**
   * Exposed through getRoot. bind casts the view it is given to LinearLayout, so passing a tree
   * whose root is another class throws ClassCastException after all child lookups have succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout linearGroupHeader;

  /**
   * Filled from linear_nodata, and noDataText from tv_nodata. The Java names change the casing, so
   * searching for the layout ID will not find these fields.
   */
  @NonNull
  public final LinearLayout linearNoData;

  @NonNull
  public final LinearLayout linearPermNote;

  @NonNull
  public final LinearLayout linearStatContent;

  @NonNull
  public final FrameLayout modelTopLayout;

  @NonNull
  public final ProgressBar progressStat;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final AlleTextView noDataText;

  @NonNull
  public final AlleTextView permNoteText;

  /**
   * The three stat number fields come from tv_stat_read_number, tv_stat_total_number and
   * tv_stat_unread_number. The binding keeps no counts, only the views that show them.
   */
  @NonNull
  public final AlleTextView statReadNumberText;

  @NonNull
  public final AlleTextView statTotalNumberText;

  @NonNull
  public final AlleTextView statUnreadNumberText;

  private ActivityMsgpush2StatBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearGroupHeader, @NonNull LinearLayout linearNoData,
      @NonNull LinearLayout linearPermNote, @NonNull LinearLayout linearStatContent,
      @NonNull FrameLayout modelTopLayout, @NonNull ProgressBar progressStat,
      @NonNull RecyclerView recyclerView, @NonNull AlleTextView noDataText,
      @NonNull AlleTextView permNoteText, @NonNull AlleTextView statReadNumberText,
      @NonNull AlleTextView statTotalNumberText, @NonNull AlleTextView statUnreadNumberText) {
    this.rootView = rootView;
    this.linearGroupHeader = linearGroupHeader;
    this.linearNoData = linearNoData;
    this.linearPermNote = linearPermNote;
    this.linearStatContent = linearStatContent;
    this.modelTopLayout = modelTopLayout;
    this.progressStat = progressStat;
    this.recyclerView = recyclerView;
    this.noDataText = noDataText;
    this.permNoteText = permNoteText;
    this.statReadNumberText = statReadNumberText;
    this.statTotalNumberText = statTotalNumberText;
    this.statUnreadNumberText = statUnreadNumberText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMsgpush2StatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMsgpush2StatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters. Attaching happens by hand, so attachToParent set
    // to true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_msgpush2_stat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMsgpush2StatBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every search, so when a lookup returns null and the block is left, id still
    // names that view for the message after the block.
    missingId: {
      id = R.id.linear_group_header;
      LinearLayout linearGroupHeader = ViewBindings.findChildViewById(rootView, id);
      if (linearGroupHeader == null) {
        break missingId;
      }

      id = R.id.linear_nodata;
      LinearLayout linearNodata = ViewBindings.findChildViewById(rootView, id);
      if (linearNodata == null) {
        break missingId;
      }

      id = R.id.linear_perm_note;
      LinearLayout linearPermNote = ViewBindings.findChildViewById(rootView, id);
      if (linearPermNote == null) {
        break missingId;
      }

      id = R.id.linear_stat_content;
      LinearLayout linearStatContent = ViewBindings.findChildViewById(rootView, id);
      if (linearStatContent == null) {
        break missingId;
      }

      id = R.id.modeltopLayout;
      FrameLayout modeltopLayout = ViewBindings.findChildViewById(rootView, id);
      if (modeltopLayout == null) {
        break missingId;
      }

      id = R.id.progress_stat;
      ProgressBar progressStat = ViewBindings.findChildViewById(rootView, id);
      if (progressStat == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tv_nodata;
      AlleTextView tvNodata = ViewBindings.findChildViewById(rootView, id);
      if (tvNodata == null) {
        break missingId;
      }

      id = R.id.tv_perm_note;
      AlleTextView tvPermNote = ViewBindings.findChildViewById(rootView, id);
      if (tvPermNote == null) {
        break missingId;
      }

      id = R.id.tv_stat_read_number;
      AlleTextView tvStatReadNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvStatReadNumber == null) {
        break missingId;
      }

      id = R.id.tv_stat_total_number;
      AlleTextView tvStatTotalNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvStatTotalNumber == null) {
        break missingId;
      }

      id = R.id.tv_stat_unread_number;
      AlleTextView tvStatUnreadNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvStatUnreadNumber == null) {
        break missingId;
      }

      // The root cast runs only after all twelve lookups succeed, so a missing child is reported
      // before a wrong root class.
      return new ActivityMsgpush2StatBinding((LinearLayout) rootView, linearGroupHeader,
          linearNodata, linearPermNote, linearStatContent, modeltopLayout, progressStat,
          recyclerView, tvNodata, tvPermNote, tvStatReadNumber, tvStatTotalNumber,
          tvStatUnreadNumber);
    }
    // The full resource name, not the numeric ID, goes into the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
