/*
 * Binds the shared empty-state layout to typed fields. bind finds the message text view under the
 * given root and throws if it is absent. No inflate method is provided, so the root must already
 * exist.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Holds the views of the included empty-state layout: its root and the message text.
 */
public final class EmptyStateBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final AlleTextView tvEmptyMessage;

    private EmptyStateBinding(@NonNull View rootView, @NonNull AlleTextView tvEmptyMessage) {
        this.rootView = rootView;
        this.tvEmptyMessage = tvEmptyMessage;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static EmptyStateBinding bind(@NonNull View rootView) {
        // Only this one child is required; other children of the root are not checked.
        int id = R.id.tv_empty_message;
        AlleTextView tvEmptyMessage = ViewBindings.findChildViewById(rootView, id);
        if (tvEmptyMessage == null) {
            // The resource name is put into the message so the failure names the missing view
            // instead of a bare number.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new EmptyStateBinding(rootView, tvEmptyMessage);
    }
}
