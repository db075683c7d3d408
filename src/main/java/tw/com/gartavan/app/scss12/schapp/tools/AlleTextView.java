/*
 * Renders text in a TextView where each character from Unicode planes 2 or 15 is replaced, once
 * loaded, by an image drawn by the server. setText shows the plain text at once and starts one
 * asynchronous image load per such character. Each finished load tints and sizes its drawable,
 * places an ImageSpan over the character's two UTF-16 units in a builder shared by that call's
 * loads, and re-sets the whole text. imagePositions records those offsets so setTextColor and
 * setTextSize can re-tint or resize the images later. A fresh list per setText lets loads from an
 * earlier call see that they are stale and do nothing.
 */
package tw.com.gartavan.app.scss12.schapp.tools;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AlleTextView extends TextView {

    /**
     * UTF-16 start offsets of placed images, added by load callbacks in the order the images
     * arrive rather than in text order. Its identity marks the current setText call, and it is
     * null after a setText that found no plane-2 or plane-15 character.
     */
    private List imagePositions;

    // Unicode plane of the character: second byte of its UTF-32BE form
    public Integer toIconCode(String n) {
        // For U+20000 the UTF-32BE bytes are 00 02 00 00, which gives 2. Any BMP character gives
        // 0, and so do an empty string, which has no bytes, and an encoding failure.
        try {
            byte[] bytes = n.getBytes("UTF-32BE");

            if (bytes.length > 2) {
                return  (int)
                        bytes[1];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        // Null is passed through unchanged, and imagePositions keeps its previous value.
        if (text == null) {
            super.setText(text, type);
            return;
        }

        // A new list is made for each call. positions keeps this call's list so its callbacks can
        // tell whether a later setText has replaced it.
        imagePositions = new ArrayList();
        final List positions = imagePositions;
        // The element index i is what positionMap stores, not the UTF-16 offset. No split falls
        // before a low surrogate, so a plane-2 or plane-15 character stays one element on any
        // regex engine.
        String[] split = text.toString().split("(?!^)(?![\\uDC00-\\uDFFF])");

        // Appending the original text copies its spans, so existing colour, link and size spans
        // can be read back over each image range. All of this call's callbacks change this one
        // builder, so each re-set shows every image loaded so far.
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(text);

        // Captured now, so images use the line height and colour in force at setText time, not at
        // load time.
        final int lineHeight = getLineHeight();
        final int textColor = getCurrentTextColor();

        // character index -> number of image characters before it (each takes two UTF-16 units)
        LinkedHashMap positionMap = new LinkedHashMap();

        int images = 0;

        try {
                for(int i = 0; i < split.length; i++){
                    Integer code = toIconCode(split[i]);

                    // characters of plane 2 or 15 are drawn as images loaded from the server
                    if(code == 2 || code == 15){
                        final int pos = i;


                        // Stores the count before incrementing. Example: for "a", U+20000, "b",
                        // U+20001 the second image has i = 3 and one earlier image, so it starts
                        // at UTF-16 unit 4 and covers units 4 and 5.
                        positionMap.put(i, images ++);

                        // Each load is asynchronous and tied to this view through
                        // Glide.with(this). The raw character goes into the content query
                        // parameter after the app's target base URL.
                        Glide.with(this).asDrawable().load(String.format("%sweb-root/open/textdrawer/para?content=%s&padding=8",
                                AppGlobals.getInstance().getTargetUrlBase(),
                                split[i])
                        ).into(new CustomTarget() {
                            @Override
                            public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                                setDrawable((Drawable) resource, transition);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }


                            public void setDrawable(Drawable resource, com.bumptech.glide.request.transition.Transition transition) {

                                try {
                                    // A later setText has replaced the list or set it to null.
                                    // This load then belongs to text no longer shown, so it is
                                    // ignored.
                                    if (positions != imagePositions) {
                                        return;
                                    }
                                    int points = (int) positionMap.get(pos);

                                    // By default the image is a square one line high, tinted with
                                    // the captured text colour; spans found below can change both.
                                    resource.setBounds(0, 0, lineHeight, lineHeight);
                                    resource.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

                                    // Read before the ImageSpan is added, so the new span is not
                                    // among the results.
                                    CharacterStyle[] span = spannable.getSpans(pos + points, pos + points + 2, CharacterStyle.class);

                                    // The offset is recorded only after the image is ready, so
                                    // later re-tinting and resizing touch loaded images only.
                                    imagePositions.add(pos + points);

                                    spannable.setSpan(new ImageSpan(resource), pos + points, pos + points + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    for (CharacterStyle character : span) {
                                        if (character instanceof ForegroundColorSpan) {
                                            ForegroundColorSpan foreGround = (ForegroundColorSpan) character;

                                            // A foreground colour span over the character replaces
                                            // the text-colour tint.
                                            resource.setColorFilter(foreGround.getForegroundColor(), PorterDuff.Mode.SRC_IN);
                                        } else if (character instanceof ClickableSpan) {
                                            ClickableSpan clickableSpan = (ClickableSpan) character;

                                            spannable.setSpan(clickableSpan, pos + points, pos + points + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else if (character instanceof RelativeSizeSpan) {
                                            RelativeSizeSpan foreGround = (RelativeSizeSpan) character;

                                            // Example: a line height of 40 px and a size change of
                                            // 1.5 give a 60 by 60 px image.
                                            int px = (int) (lineHeight * foreGround.getSizeChange());
                                            resource.setBounds(0, 0, px, px);
                                        }
                                    }

                                    // Re-applies the shared builder with the BufferType of the
                                    // original call, so each arrival redraws the text with every
                                    // image loaded so far.
                                    AlleTextView.super.setText(spannable, type);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

                // With no image characters there is nothing to re-tint or resize, so setTextColor
                // and setTextSize skip their loops.
                if(positionMap.size() == 0){
                    imagePositions = null;
                }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows the text at once; images replace their characters only as their loads finish.
        super.setText(spannable, type);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);

        // Each recorded image's drawable is tinted with the new colour and wrapped in a fresh
        // ImageSpan over its two units. A failure at any offset is logged and ends the loop.
        try {
            if (imagePositions != null && imagePositions.size() > 0) {
                for (Object p : imagePositions) {

                    int point = (int) p;

                    // The two-unit subSequence keeps its spans at offsets relative to itself,
                    // hence the query from 0 to 2.
                    ImageSpan[] span = ((Spanned) getText().subSequence(point, point + 2)).getSpans(0, 2, ImageSpan.class);
                    Drawable d = span[0].getDrawable();
                    d.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    SpannableStringBuilder spannable = new SpannableStringBuilder(getText());
                    spannable.setSpan(new ImageSpan(d), point, point + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    super.setText(spannable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);

        // Resizes each recorded image to the new text size and rebuilds its span the same way
        // setTextColor does.
        try {
            if(imagePositions != null && imagePositions.size() > 0) {
                for (Object p : imagePositions) {

                    int point = (int) p;

                    ImageSpan[] span = ((Spanned) getText().subSequence(point, point + 2)).getSpans(0, 2, ImageSpan.class);
                    Drawable d = span[0].getDrawable();

                    // The scaled text size in pixels is used as the width and height of every
                    // image.
                    d.setBounds(0, 0, (int) getTextSize(), (int) getTextSize());

                    // Example: 16 sp with a scaled density of 2 gives getTextSize() of 32, so each
                    // image becomes 32 by 32 px.
                    SpannableStringBuilder spannable = new SpannableStringBuilder(getText());
                    spannable.setSpan(new ImageSpan(d), point, point + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    super.setText(spannable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AlleTextView(Context context) {
        super(context);
    }

    /**
     * Constructor used when the view is inflated from XML, as in the layout that CustomWebview
     * inflates.
     */
    public AlleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
