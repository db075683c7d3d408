/*
 * Resolves and exposes the twenty-two required child views of R.layout.activity_msgpush2_detail.
 * inflate creates that layout and immediately passes its root to bind. bind looks each id up in
 * alphabetical order of the id names, casts each result to its declared class, and stops at the
 * first absent id with a NullPointerException naming it. Only a fully resolved tree produces an
 * instance. Callers then read the views from the public final fields and the root from getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import tw.com.gartavan.app.scss12.schapp.models.msgpush2.component.Msgpush2TagFlowView;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public final class Msgpush2DetailBinding {
    /**
     * The view passed to bind, cast to ConstraintLayout when the instance is built, and returned
     * as is by getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * All six btn fields are typed AlleTextView, and bind casts their views to that class, so a
     * layout using plain Button widgets for these ids would fail the cast.
     */
    @NonNull
    public final AlleTextView btnApprove;

    @NonNull
    public final AlleTextView btnEdit;

    @NonNull
    public final AlleTextView btnReject;

    @NonNull
    public final AlleTextView btnResend;

    @NonNull
    public final AlleTextView btnSign;

    @NonNull
    public final AlleTextView btnTakedown;

    /**
     * Declared as ImageView, so any ImageView subclass in the layout also passes bind's cast.
     */
    @NonNull
    public final ImageView imgCover;

    @NonNull
    public final LinearLayout layoutActionBar;

    @NonNull
    public final LinearLayout layoutAttachments;

    @NonNull
    public final LinearLayout layoutLinks;

    /**
     * layoutRejectReason and tvRejectReason are separate required lookups. bind checks that each
     * id exists under the root but not that one is nested inside the other.
     */
    @NonNull
    public final LinearLayout layoutRejectReason;

    @NonNull
    public final FrameLayout modelTopLayout;

    @NonNull
    public final ScrollView scrollContent;

    /**
     * Custom view class; bind only casts it and does no other setup on it.
     */
    @NonNull
    public final Msgpush2TagFlowView tagFlowView;

    @NonNull
    public final AlleTextView tvContent;

    @NonNull
    public final AlleTextView tvInfoAudience;

    @NonNull
    public final AlleTextView tvInfoPhone;

    @NonNull
    public final AlleTextView tvInfoSender;

    @NonNull
    public final AlleTextView tvInfoTime;

    @NonNull
    public final AlleTextView tvRejectReason;

    @NonNull
    public final AlleTextView tvTitle;

    /**
     * Bound like every other child. Nothing here configures the WebView, so any settings or
     * loading happen in the code that uses this binding.
     */
    @NonNull
    public final WebView webContent;

    /**
     * Twenty-three parameters: the root followed by the children in the same alphabetical order
     * bind resolves them. Private, so every instance reaches its callers only after all lookups
     * succeed.
     */
    private Msgpush2DetailBinding(@NonNull ConstraintLayout rootView, @NonNull AlleTextView btnApprove,
            @NonNull AlleTextView btnEdit, @NonNull AlleTextView btnReject,
            @NonNull AlleTextView btnResend, @NonNull AlleTextView btnSign,
            @NonNull AlleTextView btnTakedown, @NonNull ImageView imgCover,
            @NonNull LinearLayout layoutActionBar, @NonNull LinearLayout layoutAttachments,
            @NonNull LinearLayout layoutLinks, @NonNull LinearLayout layoutRejectReason,
            @NonNull FrameLayout modelTopLayout, @NonNull ScrollView scrollContent,
            @NonNull Msgpush2TagFlowView tagFlowView, @NonNull AlleTextView tvContent,
            @NonNull AlleTextView tvInfoAudience, @NonNull AlleTextView tvInfoPhone,
            @NonNull AlleTextView tvInfoSender, @NonNull AlleTextView tvInfoTime,
            @NonNull AlleTextView tvRejectReason, @NonNull AlleTextView tvTitle,
            @NonNull WebView webContent) {
        this.rootView = rootView;
        this.btnApprove = btnApprove;
        this.btnEdit = btnEdit;
        this.btnReject = btnReject;
        this.btnResend = btnResend;
        this.btnSign = btnSign;
        this.btnTakedown = btnTakedown;
        this.imgCover = imgCover;
        this.layoutActionBar = layoutActionBar;
        this.layoutAttachments = layoutAttachments;
        this.layoutLinks = layoutLinks;
        this.layoutRejectReason = layoutRejectReason;
        this.modelTopLayout = modelTopLayout;
        this.scrollContent = scrollContent;
        this.tagFlowView = tagFlowView;
        this.tvContent = tvContent;
        this.tvInfoAudience = tvInfoAudience;
        this.tvInfoPhone = tvInfoPhone;
        this.tvInfoSender = tvInfoSender;
        this.tvInfoTime = tvInfoTime;
        this.tvRejectReason = tvRejectReason;
        this.tvTitle = tvTitle;
        this.webContent = webContent;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static Msgpush2DetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Msgpush2DetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent, when given, only supplies layout params. attachToParent decides separately
        // whether the root is added to it, and true with a null parent throws NullPointerException
        // at addView.
        View root = inflater.inflate(R.layout.activity_msgpush2_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static Msgpush2DetailBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this block with id still set to the id just tried. With
        // btn_sign and web_content both missing, the fifth lookup breaks first, so the message
        // names btn_sign and web_content is never checked.
        missingId: {
            id = R.id.btn_approve;
            AlleTextView btnApprove = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (btnApprove == null) {
                break missingId;
            }

            id = R.id.btn_edit;
            AlleTextView btnEdit = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (btnEdit == null) {
                break missingId;
            }

            id = R.id.btn_reject;
            AlleTextView btnReject = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (btnReject == null) {
                break missingId;
            }

            id = R.id.btn_resend;
            AlleTextView btnResend = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (btnResend == null) {
                break missingId;
            }

            id = R.id.btn_sign;
            AlleTextView btnSign = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (btnSign == null) {
                break missingId;
            }

            id = R.id.btn_takedown;
            AlleTextView btnTakedown = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (btnTakedown == null) {
                break missingId;
            }

            // The seventh lookup. Reaching it means all six btn ids were found.
            id = R.id.img_cover;
            ImageView imgCover = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imgCover == null) {
                break missingId;
            }

            id = R.id.layout_action_bar;
            LinearLayout layoutActionBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutActionBar == null) {
                break missingId;
            }

            id = R.id.layout_attachments;
            LinearLayout layoutAttachments = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutAttachments == null) {
                break missingId;
            }

            id = R.id.layout_links;
            LinearLayout layoutLinks = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutLinks == null) {
                break missingId;
            }

            id = R.id.layout_reject_reason;
            LinearLayout layoutRejectReason = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutRejectReason == null) {
                break missingId;
            }

            // The resource id is named modeltopLayout, while the field it fills is modelTopLayout.
            id = R.id.modeltopLayout;
            FrameLayout modelTopLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (modelTopLayout == null) {
                break missingId;
            }

            id = R.id.scroll_content;
            // Declared as a framework ScrollView, so a layout using another scrolling class under
            // scroll_content would fail this cast.
            ScrollView scrollContent = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollContent == null) {
                break missingId;
            }

            id = R.id.tag_flow_view;
            Msgpush2TagFlowView tagFlowView = (Msgpush2TagFlowView) ViewBindings.findChildViewById(rootView, id);
            if (tagFlowView == null) {
                break missingId;
            }

            id = R.id.tv_content;
            AlleTextView tvContent = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvContent == null) {
                break missingId;
            }

            id = R.id.tv_info_audience;
            AlleTextView tvInfoAudience = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvInfoAudience == null) {
                break missingId;
            }

            id = R.id.tv_info_phone;
            AlleTextView tvInfoPhone = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvInfoPhone == null) {
                break missingId;
            }

            id = R.id.tv_info_sender;
            AlleTextView tvInfoSender = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvInfoSender == null) {
                break missingId;
            }

            id = R.id.tv_info_time;
            AlleTextView tvInfoTime = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvInfoTime == null) {
                break missingId;
            }

            id = R.id.tv_reject_reason;
            AlleTextView tvRejectReason = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvRejectReason == null) {
                break missingId;
            }

            id = R.id.tv_title;
            AlleTextView tvTitle = (AlleTextView) ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.web_content;
            // The last lookup. Reaching it means the twenty-one earlier views were all found.
            WebView webContent = (WebView) ViewBindings.findChildViewById(rootView, id);
            if (webContent == null) {
                break missingId;
            }

            // Reached only with every local non-null. The root cast happens here, after all the
            // child lookups.
            return new Msgpush2DetailBinding((ConstraintLayout) rootView, btnApprove, btnEdit,
                    btnReject, btnResend, btnSign, btnTakedown, imgCover, layoutActionBar,
                    layoutAttachments, layoutLinks, layoutRejectReason, modelTopLayout,
                    scrollContent, tagFlowView, tvContent, tvInfoAudience, tvInfoPhone,
                    tvInfoSender, tvInfoTime, tvRejectReason, tvTitle, webContent);
        }
        // Builds the message from the id left over from the failed lookup, giving text ending in
        // something like "<package>:id/tv_title".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
