/*
 * Gives typed access to the views of R.layout.activity_msgpush2_audience. The inflate overloads
 * create that layout and delegate to bind, and bind can also wrap a tree that was inflated
 * elsewhere. bind resolves eleven required children in a fixed order, converts the included layout
 * into a nested binding, and builds the instance only when every lookup succeeds. Otherwise it
 * throws NullPointerException naming the first id that was absent. The root is then available from
 * getRoot and the children from the public final fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import androidx.viewbinding.ViewBindings;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2FormSectionHead;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class Msgpush2AudienceBinding {
    /**
     * Cast from the view given to bind, so a root of any other class fails with ClassCastException
     * before construction.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Wraps the child found under layout_empty through EmptyStateBinding.bind instead of holding
     * the raw View.
     */
    @NonNull
    public final EmptyStateBinding emptyState;

    @NonNull
    public final LinearLayout linearActionBar;

    @NonNull
    public final LinearLayout linearGroupList;

    @NonNull
    public final FrameLayout modelTopLayout;

    @NonNull
    public final NestedScrollView scrollView;

    /**
     * Typed as the custom Msgpush2FormSectionHead, so the view under sec_head_target must be that
     * class or a subclass for bind's cast to succeed.
     */
    @NonNull
    public final Msgpush2FormSectionHead secHeadTarget;

    @NonNull
    public final AlleTextView tvCancel;

    @NonNull
    public final AlleTextView tvConfirm;

    @NonNull
    public final AlleTextView tvTabClass;

    @NonNull
    public final AlleTextView tvTabCommon;

    @NonNull
    public final AlleTextView tvTabDepartment;

    /**
     * Argument order matches the order of bind's call. The only caller is bind, after it has
     * verified every view.
     */
    private Msgpush2AudienceBinding(@NonNull ConstraintLayout rootView,
            @NonNull EmptyStateBinding emptyState, @NonNull LinearLayout linearActionBar,
            @NonNull LinearLayout linearGroupList, @NonNull FrameLayout modelTopLayout,
            @NonNull NestedScrollView scrollView, @NonNull Msgpush2FormSectionHead secHeadTarget,
            @NonNull AlleTextView tvCancel, @NonNull AlleTextView tvConfirm,
            @NonNull AlleTextView tvTabClass, @NonNull AlleTextView tvTabCommon,
            @NonNull AlleTextView tvTabDepartment) {
        this.rootView = rootView;
        this.emptyState = emptyState;
        this.linearActionBar = linearActionBar;
        this.linearGroupList = linearGroupList;
        this.modelTopLayout = modelTopLayout;
        this.scrollView = scrollView;
        this.secHeadTarget = secHeadTarget;
        this.tvCancel = tvCancel;
        this.tvConfirm = tvConfirm;
        this.tvTabClass = tvTabClass;
        this.tvTabCommon = tvTabCommon;
        this.tvTabDepartment = tvTabDepartment;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static Msgpush2AudienceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Msgpush2AudienceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching gives the root layout params derived from
        // parent and returns the root rather than parent. The manual addView afterwards throws
        // NullPointerException if attachToParent is true and parent is null.
        View root = inflater.inflate(R.layout.activity_msgpush2_audience, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static Msgpush2AudienceBinding bind(@NonNull View rootView) {
        int id;
        // The label lets each failed lookup jump straight to the throw with id set to that
        // lookup's id. Lookups run in the order written, so when both tv_cancel and tv_tab_class
        // are missing, only tv_cancel is reported.
        missingId: {
            id = R.id.layout_empty;
            View layout_empty = ViewBindings.findChildViewById(rootView, id);
            if (layout_empty == null) {
                break missingId;
            }
            // Runs before the remaining ten lookups, so anything thrown from
            // EmptyStateBinding.bind surfaces ahead of a missing id later in the list.
            EmptyStateBinding emptyState = EmptyStateBinding.bind(layout_empty);

            id = R.id.linear_action_bar;
            LinearLayout linearActionBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearActionBar == null) {
                break missingId;
            }

            id = R.id.linear_group_list;
            LinearLayout linearGroupList = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearGroupList == null) {
                break missingId;
            }

            id = R.id.modeltopLayout;
            FrameLayout modelTopLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (modelTopLayout == null) {
                break missingId;
            }

            id = R.id.scroll_view;
            NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.sec_head_target;
            // A view with this id but of a different class throws ClassCastException here, not the
            // missing-view exception.
            Msgpush2FormSectionHead secHeadTarget = (Msgpush2FormSectionHead) ViewBindings.findChildViewById(rootView, id);
            if (secHeadTarget == null) {
                break missingId;
            }

            id = R.id.tv_cancel;
            AlleTextView tvCancel = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvCancel == null) {
                break missingId;
            }

            id = R.id.tv_confirm;
            AlleTextView tvConfirm = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvConfirm == null) {
                break missingId;
            }

            id = R.id.tv_tab_class;
            AlleTextView tvTabClass = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvTabClass == null) {
                break missingId;
            }

            id = R.id.tv_tab_common;
            AlleTextView tvTabCommon = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvTabCommon == null) {
                break missingId;
            }

            id = R.id.tv_tab_department;
            AlleTextView tvTabDepartment = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvTabDepartment == null) {
                break missingId;
            }

            // Reached only when all eleven children were found, so no argument is null.
            return new Msgpush2AudienceBinding((ConstraintLayout) rootView, emptyState,
                    linearActionBar, linearGroupList, modelTopLayout, scrollView, secHeadTarget,
                    tvCancel, tvConfirm, tvTabClass, tvTabCommon, tvTabDepartment);
        }
        // id still holds the id of the lookup that broke out. getResourceName turns it into the
        // package:id/name text used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
