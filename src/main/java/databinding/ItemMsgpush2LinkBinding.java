/*
 * Wraps an inflated reference-link row and keeps typed references to its description text, URL
 * text and delete icon. inflate builds the view, adds it to the parent only when asked, and passes
 * it to bind. bind checks the three children in that order. The first one absent ends the search
 * and is reported by its resource name in a NullPointerException. The row's top view must be a
 * LinearLayout, because bind casts to it.
 */
package databinding;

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

/**
 * Holds the views of one reference-link row in the announcement form. The row is the link item
 * layout shared with the detail screen: the description, the URL and the delete icon.
 */
public final class ItemMsgpush2LinkBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AlleTextView titleText;

    @NonNull
    public final AlleTextView urlText;

    @NonNull
    public final ImageView removeButton;

    private ItemMsgpush2LinkBinding(@NonNull LinearLayout rootView, @NonNull AlleTextView titleText,
            @NonNull AlleTextView urlText, @NonNull ImageView removeButton) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.urlText = urlText;
        this.removeButton = removeButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMsgpush2LinkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false uses parent only for layout params, so the result is the row root;
        // attaching happens separately.
        View root = inflater.inflate(R.layout.view_msgpush2_link_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMsgpush2LinkBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the child being sought, so after a break it names exactly the missing
        // view; later children are not checked.
        missingId: {
            id = R.id.tv_link_description;
            AlleTextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.tv_link_url;
            AlleTextView urlText = ViewBindings.findChildViewById(rootView, id);
            if (urlText == null) {
                break missingId;
            }

            id = R.id.img_link_delete;
            ImageView removeButton = ViewBindings.findChildViewById(rootView, id);
            if (removeButton == null) {
                break missingId;
            }

            // Only reached when all three children were found.
            return new ItemMsgpush2LinkBinding((LinearLayout) rootView, titleText, urlText, removeButton);
        }
        // Turns the numeric id into its full resource name so the message says which view the
        // layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
