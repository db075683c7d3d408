/*
 * Header view for a form section. bind sets the title, appends a colored asterisk when the section
 * is required, and shows the note only when it has visible text. It then pads the inner layout,
 * with a top padding chosen by SectionSpacing. setup is a shorthand for a plain title with no note
 * and GROUPED spacing.
 */
package tw.com.gartavan.app.scss12.schapp.models.msgpush2.component;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.DensityUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Form section header with an optional note;
 * required-field asterisk appended as "*" in #FF0801.
 */
public class Msgpush2FormSectionHead extends FrameLayout {

    /**
     * Top padding in dp, converted to pixels in bind: TOP is 16, GROUPED is 30.
     */
    public enum SectionSpacing {
        TOP(16),
        GROUPED(30);

        private final int spacing;

        SectionSpacing(int spacing) {
            this.spacing = spacing;
        }

        static int getSpacing(SectionSpacing sectionSpacing) {
            return sectionSpacing.spacing;
        }
    }

    private AlleTextView titleView;
    private AlleTextView noteView;

    public Msgpush2FormSectionHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_msgpush2_form_section_head, this, true);
        titleView = findViewById(R.id.tv_section_title);
        noteView = findViewById(R.id.tv_section_note);
    }

    private int toPixels(float dp) {
        return DensityUtil.dpToPx(dp, getContext());
    }

    public void bind(String title,
                      String note,
                      boolean required,
                      SectionSpacing topSpacing) {
        if (required) {
            String text = title + " *";
            SpannableString spannable = new SpannableString(text);
            // The span covers the last two characters, the space and the asterisk. For example,
            // "Title" becomes "Title *" (length 7), and the span runs from 5 to 7.
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#FF0801")),
                    text.length() - 2,
                    text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            titleView.setText(spannable);
        } else {
            titleView.setText(title);
        }

        // A null or whitespace-only note counts as no note, and its view is set to GONE.
        boolean hasNote = note != null && !note.trim().isEmpty();
        noteView.setText(hasNote ? note : "");
        noteView.setVisibility(hasNote ? View.VISIBLE : View.GONE);

        int parentPadding = toPixels(16f);
        int parentPaddingTop = toPixels(SectionSpacing.getSpacing(topSpacing));
        int parentPaddingBottom = toPixels(7f);
        // Zeroes the frame's own padding so all spacing comes from the inner layout. Example with
        // GROUPED: 16dp start and end, 30dp top, 7dp bottom.
        setPaddingRelative(0, 0, 0, 0);
        LinearLayout linearFormSectionHead = findViewById(R.id.linear_form_section_head);
        linearFormSectionHead.setPadding(parentPadding, parentPaddingTop, parentPadding, parentPaddingBottom);
    }

    public void setup(String title) {
        bind(title, null, false, SectionSpacing.GROUPED);
    }
}
