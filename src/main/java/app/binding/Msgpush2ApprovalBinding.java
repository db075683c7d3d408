/*
 * Builds and holds typed references to the views of R.layout.activity_msgpush2_approval. Either
 * inflate overload inflates that layout and passes its root to bind. bind looks up seven required
 * children by id in a fixed order and then either constructs the binding or throws, naming the
 * first id it could not find. Callers reach the views through the public final fields and the
 * whole tree through getRoot. Instances come only from bind, because the constructor is private.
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

public final class Msgpush2ApprovalBinding {
    /**
     * Root of the bound tree, exposed only through getRoot. It is a LinearLayout because bind
     * casts the view it was given to that class.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * A nested binding rather than a View; bind builds it from the child found under
     * include_empty.
     */
    @NonNull
    public final EmptyStateBinding emptyState;

    @NonNull
    public final LinearLayout linearApprovalSecHead;

    @NonNull
    public final FrameLayout modelTopLayout;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView recyclerApproval;

    @NonNull
    public final AlleTextView tvApprovalSummary;

    @NonNull
    public final AlleTextView tvDeptFilter;

    private Msgpush2ApprovalBinding(@NonNull LinearLayout rootView,
            @NonNull EmptyStateBinding emptyState, @NonNull LinearLayout linearApprovalSecHead,
            @NonNull FrameLayout modelTopLayout, @NonNull ProgressBar progressBar,
            @NonNull RecyclerView recyclerApproval, @NonNull AlleTextView tvApprovalSummary,
            @NonNull AlleTextView tvDeptFilter) {
        this.rootView = rootView;
        this.emptyState = emptyState;
        this.linearApprovalSecHead = linearApprovalSecHead;
        this.modelTopLayout = modelTopLayout;
        this.progressBar = progressBar;
        this.recyclerApproval = recyclerApproval;
        this.tvApprovalSummary = tvApprovalSummary;
        this.tvDeptFilter = tvDeptFilter;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static Msgpush2ApprovalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Msgpush2ApprovalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the inflater build the root's layout params from it, and false makes
        // inflate return the root itself. Attaching is then done by hand, which needs a non-null
        // parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_msgpush2_approval, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static Msgpush2ApprovalBinding bind(@NonNull View rootView) {
        int id;
        // Each miss breaks out of this labeled block while id still holds the failing id, so only
        // the first missing view is reported. For example, if tv_dept_filter alone is absent, six
        // lookups succeed and the exception names tv_dept_filter.
        missingId: {
            id = R.id.include_empty;
            View include_empty = ViewBindings.findChildViewById(rootView, id);
            if (include_empty == null) {
                break missingId;
            }
            EmptyStateBinding emptyState = EmptyStateBinding.bind(include_empty);

            id = R.id.linear_approval_sec_head;
            LinearLayout linearApprovalSecHead = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearApprovalSecHead == null) {
                break missingId;
            }

            id = R.id.modeltopLayout;
            FrameLayout modelTopLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (modelTopLayout == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.recycler_approval;
            RecyclerView recyclerApproval = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (recyclerApproval == null) {
                break missingId;
            }

            id = R.id.tv_approval_summary;
            AlleTextView tvApprovalSummary = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvApprovalSummary == null) {
                break missingId;
            }

            id = R.id.tv_dept_filter;
            AlleTextView tvDeptFilter = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvDeptFilter == null) {
                break missingId;
            }

            // Reached only after all seven lookups succeed. A root that is not a LinearLayout
            // fails here with ClassCastException.
            return new Msgpush2ApprovalBinding((LinearLayout) rootView, emptyState,
                    linearApprovalSecHead, modelTopLayout, progressBar, recyclerApproval,
                    tvApprovalSummary, tvDeptFilter);
        }
        // getResourceName gives the package:type/entry form, so the message ends with something
        // like "<package>:id/progress_bar".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
