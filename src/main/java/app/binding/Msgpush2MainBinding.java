/*
 * Binds R.layout.activity_msgpush2_main to sixteen typed child fields. inflate creates the layout
 * and passes its root to bind, and bind can also be called directly on a tree inflated elsewhere.
 * bind finds each id in a fixed order, wraps the included layout at layout_empty_state in an
 * EmptyStateBinding, and constructs the binding only when nothing is missing. Otherwise it throws
 * with the first missing id's resource name. The fields and getRoot are then the way to reach the
 * views.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class Msgpush2MainBinding {
    /**
     * The root handed to bind, cast to ConstraintLayout, so bind only succeeds for a root of that
     * class.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AlleTextView btnFilter;

    /**
     * A plain EditText rather than an AlleTextView, so the layout's view under et_keyword must be
     * an EditText or a subclass of it.
     */
    @NonNull
    public final EditText etKeyword;

    @NonNull
    public final FrameLayout frameListContainer;

    /**
     * A nested binding built by EmptyStateBinding.bind from the view under layout_empty_state, not
     * a View itself.
     */
    @NonNull
    public final EmptyStateBinding layoutEmptyState;

    /**
     * Typed as SchTabLayout, and bind casts to exactly that class.
     */
    @NonNull
    public final SchTabLayout layoutTab;

    @NonNull
    public final LinearLayout linearApproveBar;

    /**
     * linearApproveBar and linearApproveBarWrapper are looked up independently under the root.
     * bind requires both to exist but does not check how they are nested.
     */
    @NonNull
    public final LinearLayout linearApproveBarWrapper;

    @NonNull
    public final LinearLayout linearFilterChips;

    @NonNull
    public final LinearLayout linearHeader;

    @NonNull
    public final LinearLayout linearSearchField;

    @NonNull
    public final LinearLayout linearSearchbar;

    @NonNull
    public final FrameLayout modelTopLayout;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * scrollFilterChips and linearFilterChips are separate required lookups, so the chip row and
     * its horizontal scroller must both carry their ids.
     */
    @NonNull
    public final HorizontalScrollView scrollFilterChips;

    @NonNull
    public final AlleTextView tvApproveBarChevron;

    @NonNull
    public final AlleTextView tvApproveBarText;

    /**
     * Private. bind is the only caller, and it passes the views in the same order it looked them
     * up.
     */
    private Msgpush2MainBinding(@NonNull ConstraintLayout rootView, @NonNull AlleTextView btnFilter,
            @NonNull EditText etKeyword, @NonNull FrameLayout frameListContainer,
            @NonNull EmptyStateBinding layoutEmptyState, @NonNull SchTabLayout layoutTab,
            @NonNull LinearLayout linearApproveBar, @NonNull LinearLayout linearApproveBarWrapper,
            @NonNull LinearLayout linearFilterChips, @NonNull LinearLayout linearHeader,
            @NonNull LinearLayout linearSearchField, @NonNull LinearLayout linearSearchbar,
            @NonNull FrameLayout modelTopLayout, @NonNull RecyclerView recyclerView,
            @NonNull HorizontalScrollView scrollFilterChips,
            @NonNull AlleTextView tvApproveBarChevron, @NonNull AlleTextView tvApproveBarText) {
        this.rootView = rootView;
        this.btnFilter = btnFilter;
        this.etKeyword = etKeyword;
        this.frameListContainer = frameListContainer;
        this.layoutEmptyState = layoutEmptyState;
        this.layoutTab = layoutTab;
        this.linearApproveBar = linearApproveBar;
        this.linearApproveBarWrapper = linearApproveBarWrapper;
        this.linearFilterChips = linearFilterChips;
        this.linearHeader = linearHeader;
        this.linearSearchField = linearSearchField;
        this.linearSearchbar = linearSearchbar;
        this.modelTopLayout = modelTopLayout;
        this.recyclerView = recyclerView;
        this.scrollFilterChips = scrollFilterChips;
        this.tvApproveBarChevron = tvApproveBarChevron;
        this.tvApproveBarText = tvApproveBarText;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static Msgpush2MainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Msgpush2MainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with the parent for layout params but without attaching, so the returned View
        // is always the layout root. attachToParent true then needs a non-null parent for addView.
        View root = inflater.inflate(R.layout.activity_msgpush2_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static Msgpush2MainBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out of this block with id still naming it, so only the first
        // absent view is reported. For example, if et_keyword is missing, the second lookup breaks
        // and later ids such as recyclerView are not checked.
        missingId: {
            id = R.id.btn_filter;
            AlleTextView btnFilter = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (btnFilter == null) {
                break missingId;
            }

            id = R.id.et_keyword;
            EditText etKeyword = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (etKeyword == null) {
                break missingId;
            }

            id = R.id.frame_list_container;
            FrameLayout frameListContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (frameListContainer == null) {
                break missingId;
            }

            id = R.id.layout_empty_state;
            // Fetched as an untyped View because it is converted by EmptyStateBinding.bind on the
            // next step rather than cast.
            View layout_empty_state = ViewBindings.findChildViewById(rootView, id);
            if (layout_empty_state == null) {
                break missingId;
            }
            EmptyStateBinding layoutEmptyState = EmptyStateBinding.bind(layout_empty_state);

            id = R.id.layout_tab;
            SchTabLayout layoutTab = (SchTabLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutTab == null) {
                break missingId;
            }

            id = R.id.linear_approve_bar;
            LinearLayout linearApproveBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearApproveBar == null) {
                break missingId;
            }

            id = R.id.linear_approve_bar_wrapper;
            LinearLayout linearApproveBarWrapper = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearApproveBarWrapper == null) {
                break missingId;
            }

            id = R.id.linear_filter_chips;
            LinearLayout linearFilterChips = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearFilterChips == null) {
                break missingId;
            }

            id = R.id.linear_header;
            LinearLayout linearHeader = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearHeader == null) {
                break missingId;
            }

            id = R.id.linear_search_field;
            LinearLayout linearSearchField = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearSearchField == null) {
                break missingId;
            }

            id = R.id.linear_searchbar;
            LinearLayout linearSearchbar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearSearchbar == null) {
                break missingId;
            }

            id = R.id.modeltopLayout;
            FrameLayout modelTopLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (modelTopLayout == null) {
                break missingId;
            }

            // Unlike the other ids here, this one is written in camelCase, so the lookup depends
            // on that exact spelling in the layout.
            id = R.id.recyclerView;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.scroll_filter_chips;
            // A view with this id but of another class throws ClassCastException here, not the
            // missing-view exception.
            HorizontalScrollView scrollFilterChips = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollFilterChips == null) {
                break missingId;
            }

            id = R.id.tv_approve_bar_chevron;
            AlleTextView tvApproveBarChevron = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvApproveBarChevron == null) {
                break missingId;
            }

            id = R.id.tv_approve_bar_text;
            AlleTextView tvApproveBarText = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvApproveBarText == null) {
                break missingId;
            }

            // Reached only after all sixteen lookups returned non-null. The cast of rootView is
            // the last check before construction.
            return new Msgpush2MainBinding((ConstraintLayout) rootView, btnFilter, etKeyword,
                    frameListContainer, layoutEmptyState, layoutTab, linearApproveBar,
                    linearApproveBarWrapper, linearFilterChips, linearHeader, linearSearchField,
                    linearSearchbar, modelTopLayout, recyclerView, scrollFilterChips,
                    tvApproveBarChevron, tvApproveBarText);
        }
        // getResourceName expands the failing id into package:id/name text, so the message ends
        // with something like "<package>:id/btn_filter".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
