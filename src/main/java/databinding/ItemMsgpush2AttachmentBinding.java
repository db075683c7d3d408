/*
 * Wraps an inflated attachment row and keeps typed references to its name text and its delete
 * icon. inflate builds the view, adds it to the parent only when asked, and passes it to bind.
 * bind looks up each required child in turn and, if one is absent, throws a NullPointerException
 * naming that view's resource id. The row's top view must be a LinearLayout, because bind casts to
 * it.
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
 * Holds the views of one attachment row in the announcement form. The row is the attachment item
 * layout shared with the detail screen: the file name and its delete icon.
 */
public final class ItemMsgpush2AttachmentBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AlleTextView nameText;

    @NonNull
    public final ImageView removeButton;

    private ItemMsgpush2AttachmentBinding(@NonNull LinearLayout rootView, @NonNull AlleTextView nameText,
            @NonNull ImageView removeButton) {
        this.rootView = rootView;
        this.nameText = nameText;
        this.removeButton = removeButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMsgpush2AttachmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false still lets parent supply layout params; attaching separately means the
        // returned view is always the row itself, not the parent.
        View root = inflater.inflate(R.layout.view_msgpush2_attach_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMsgpush2AttachmentBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this labeled block with id still set to the view being
        // sought, so one error path serves both children.
        missingId: {
            id = R.id.tv_attach_name;
            AlleTextView nameText = ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }

            id = R.id.img_attach_delete;
            ImageView removeButton = ViewBindings.findChildViewById(rootView, id);
            if (removeButton == null) {
                break missingId;
            }

            // Reached only when both children were found.
            return new ItemMsgpush2AttachmentBinding((LinearLayout) rootView, nameText, removeButton);
        }
        // getResourceName gives the full name of the missing id, package, type and entry, for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
