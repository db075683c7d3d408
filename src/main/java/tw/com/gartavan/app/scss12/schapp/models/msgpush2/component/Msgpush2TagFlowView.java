/*
 * Displays a list of Tag text/style pairs as pills in a FlexboxLayout. Each setTags call rebuilds
 * the pills from scratch, and the whole view is hidden when there are none. A tag's TagStyle picks
 * its background drawable. For most styles it also picks the text color. LEVEL_IMPORTANT and
 * LEVEL_URGENT instead get white bold text over their own background.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

import app.ui.DensityUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Tag (pill) flow. Row height 24dp, 6dp inter-tag spacing, 6dp row gap.
 * Color and background follow the tag's style.
 */
public class Msgpush2TagFlowView extends FrameLayout {

    /**
     * Each style maps to one background drawable in backgroundFor and one color resource in
     * colorFor.
     */
    public enum TagStyle {
        LEVEL_IMPORTANT,
        LEVEL_URGENT,
        STATUS_REVIEW,
        STATUS_REJECT,
        STATUS_SCHEDULED,
        CATEGORY,
        VISIBILITY,
        CONTACT_BOOK
    }

    public static class Tag {
        private final String text;
        /**
         * Despite its name, this holds any TagStyle, not only the LEVEL ones.
         */
        private final TagStyle level;

        public Tag(String text, TagStyle level) {
            this.text = text;
            this.level = level;
        }

        public String text() { return text; }

        public TagStyle level() { return level; }
    }

    private FlexboxLayout tagContainer;

    public Msgpush2TagFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_msgpush2_tag_flow, this, true);
        tagContainer = findViewById(R.id.layout_tag_container);
    }

    private int toPixels(float dp) {
        return DensityUtil.dpToPx(dp, getContext());
    }

    /**
     * Highlighted styles skip colorFor and get white bold text instead.
     */
    private boolean isHighlighted(TagStyle level) {
        return level == TagStyle.LEVEL_IMPORTANT || level == TagStyle.LEVEL_URGENT;
    }

    private int backgroundFor(TagStyle level) {
        switch (level) {
            case LEVEL_IMPORTANT: return R.drawable.msgpush2_bg_tag_level_important;
            case LEVEL_URGENT: return R.drawable.msgpush2_bg_tag_level_urgent;
            case STATUS_REVIEW: return R.drawable.msgpush2_bg_tag_status_review;
            case STATUS_REJECT: return R.drawable.msgpush2_bg_tag_status_reject;
            case STATUS_SCHEDULED: return R.drawable.msgpush2_bg_tag_status_scheduled;
            case CATEGORY: return R.drawable.msgpush2_bg_tag_category;
            case VISIBILITY: return R.drawable.msgpush2_bg_tag_visibility;
            // CONTACT_BOOK shares its drawable with the default branch, so any style not listed
            // above looks like a contact-book tag.
            case CONTACT_BOOK:
            default: return R.drawable.msgpush2_bg_tag_contact_book;
        }
    }

    private int colorFor(TagStyle level) {
        switch (level) {
            case LEVEL_IMPORTANT: return ContextCompat.getColor(getContext(), R.color.msgpush2_level_important);
            case LEVEL_URGENT: return ContextCompat.getColor(getContext(), R.color.msgpush2_level_urgent);
            case STATUS_REVIEW: return ContextCompat.getColor(getContext(), R.color.msgpush2_status_review);
            case STATUS_REJECT: return ContextCompat.getColor(getContext(), R.color.msgpush2_status_reject);
            case STATUS_SCHEDULED: return ContextCompat.getColor(getContext(), R.color.msgpush2_status_scheduled);
            case CATEGORY: return ContextCompat.getColor(getContext(), R.color.msgpush2_category);
            case VISIBILITY: return ContextCompat.getColor(getContext(), R.color.msgpush2_visibility);
            // Same fallback as backgroundFor: unlisted styles get the contact-book color.
            case CONTACT_BOOK:
            default: return ContextCompat.getColor(getContext(), R.color.msgpush2_contact_book);
        }
    }

    private AlleTextView createTag(Tag tag) {
        AlleTextView tv = new AlleTextView(getContext());
        tv.setText(tag.text());
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
        // scaling it twice.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_tag));
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setIncludeFontPadding(false);

        boolean highlighted = isHighlighted(tag.level());
        int textColor = highlighted ? Color.WHITE : colorFor(tag.level());
        tv.setTextColor(textColor);
        // Only highlighted tags set a typeface. Others keep the default of a newly created view,
        // which is safe because views are never reused.
        if (highlighted) tv.setTypeface(null, Typeface.BOLD);

        tv.setBackgroundResource(backgroundFor(tag.level()));

        int hPad = toPixels(8f);
        tv.setPadding(hPad, 0, hPad, 0);

        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(24f));
        params.setMarginEnd(toPixels(6f));
        params.bottomMargin = toPixels(6f);
        tv.setLayoutParams(params);
        return tv;
    }

    public void setTags(List<Tag> tags) {
        // Old tags are removed before the empty check, so a hidden view keeps no stale pills.
        tagContainer.removeAllViews();
        if (tags == null || tags.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        // Visibility is restored here because an earlier empty call may have set it to GONE.
        setVisibility(VISIBLE);
        for (Tag tag : tags) {
            tagContainer.addView(createTag(tag));
        }
    }
}
