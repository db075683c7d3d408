/*
 * Builds and shows alert dialogs through a shared, chainable builder: with() returns a reset
 * instance tied to a context, setter calls fill its fields, and show() or showChoiceDialog() turns
 * those fields into an AlertDialog. show() inflates a custom layout with a styled title, an
 * optional image and message, and either a row of item buttons or a cancel/confirm pair.
 * showChoiceDialog() uses the platform's single- or multi-choice list instead. Both show the
 * dialog only when the context is an Activity that is neither finishing nor destroyed, then reset
 * the fields and drop the shared instance, so setters must be called between with() and the show
 * call.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class StyledDialogBuilder {
    /**
     * Compared in with() to decide whether the cached builder can be reused, and checked in both
     * show methods to decide whether the dialog may be displayed.
     */
    private static WeakReference contextRef;
    /**
     * Cached builder handed out by with(); show() and showChoiceDialog() clear it after each
     * dialog.
     */
    private static StyledDialogBuilder instance;

    private Context context;
    private ViewStyler styler;

    /**
     * Margin sizes are read from dimension resources on each reset(); marginPlusHalf pads the
     * title bar.
     */
    private float margin;
    private float marginHalf;
    private float marginPlusHalf;
    private float marginDouble;

    private String title;
    private Integer titleColor;
    private Integer titleBackgroundColor;

    private SpannableString message;
    private Integer messageColor;
    private Integer messageGravity;
    private AlleTextView messageView;

    /**
     * Any source Glide can load; setImage() passes a Bitmap here. Null means createView() adds no
     * image view.
     */
    private Object image;
    /**
     * Image size in dp; null keeps MATCH_PARENT width or WRAP_CONTENT height.
     */
    private Float imageWidth;
    private Float imageHeight;
    private ImageView imageView;

    private String cancelText;
    private View.OnClickListener cancelListener;

    private String confirmText;
    private View.OnClickListener confirmListener;

    /**
     * Parallel arrays: createView() uses them as the button row only when both are non-empty and
     * of equal length, and otherwise falls back to the cancel/confirm buttons.
     */
    private String[] itemLabels;
    private View.OnClickListener[] itemListeners;

    private boolean cancelable;
    private boolean noDimBehind;

    /**
     * State for showChoiceDialog(); setJsonChoices() fills the labels, jsonItems and the
     * single-choice listener when given a non-empty array, and always clears multiChoice.
     */
    private boolean multiChoice;
    private String[] choiceLabels;
    private boolean[] checkedItems;
    private DialogInterface.OnClickListener singleChoiceListener;
    private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
    private DialogInterface.OnClickListener confirmChoiceListener;
    private JSONArray jsonItems;

    /**
     * Stores the context weakly in the shared static reference and strongly in the instance field;
     * reset() must still run before use, which with() does.
     */
    private StyledDialogBuilder(Context c) {
        super();
        contextRef = new WeakReference(c);
        context = (Context) contextRef.get();
    }

    /**
     * Restores every option to its default and rebuilds the styler and margins from the context.
     * with() calls it before use and both show methods call it afterwards, so settings from one
     * dialog do not carry into the next.
     */
    private void reset() {
        styler = ViewStyler.with(context);
        marginHalf = styler.getDimen(R.dimen.margin_half);
        margin = styler.getDimen(R.dimen.margin);
        marginPlusHalf = styler.getDimen(R.dimen.margin_plus_half);
        marginDouble = styler.getDimen(R.dimen.margin_double);

        messageView = null;
        imageView = null;

        titleBackgroundColor = context.getColor(R.color.white);
        // Default title text, kept when setTitle() is never given a non-blank value.
        title = "提示";
        titleColor = context.getColor(R.color.black_de);

        message = new SpannableString("");
        messageColor = context.getColor(R.color.black_de);
        messageGravity = Gravity.CENTER_HORIZONTAL;

        image = null;
        imageHeight = null;
        imageWidth = null;

        cancelText = null;
        cancelListener = null;
        confirmText = null;
        confirmListener = null;

        // Empty arrays rather than null, so createView() can read their lengths without a null
        // check.
        itemLabels = new String[0];
        itemListeners = new View.OnClickListener[0];

        cancelable = true;
        noDimBehind = false;

        multiChoice = false;
        choiceLabels = null;
        checkedItems = null;
        jsonItems = null;

        singleChoiceListener = null;
        multiChoiceListener = null;
        confirmChoiceListener = null;
    }
    /**
     * Returns the cached builder when one exists and the given context is the same object as the
     * last one; otherwise it makes a new builder. Either way the builder is reset, so any options
     * set on it earlier are dropped.
     */
    public static StyledDialogBuilder with(Context c) {
        // The shared builder is reused while the context stays the same, until a dialog is shown
        StyledDialogBuilder instance = StyledDialogBuilder.instance;
        // If the weakly held context has been collected, get() returns null and a new builder is
        // made.
        if(instance == null || c != contextRef.get()) {
            StyledDialogBuilder.instance = new StyledDialogBuilder(c);
        }

        instance = StyledDialogBuilder.instance;
        instance.reset();
        return instance;
    }

    private StyledDialogBuilder setImageSource(Object o) {
        image = o;
        return this;
    }

    /**
     * Inflates the dialog layout and fills it from the current fields: the title bar first, then
     * an optional image and message appended to the content area, then a button row. Each button
     * runs its own listener, if any, and then dismisses the dialog. Window dimming is cleared when
     * noDimBehind is set; otherwise the window background is made transparent so the rounded
     * layout corners show.
     */
    private AlertDialog createView() {
        View viewBase = LayoutInflater.from(context).inflate(R.layout.dialog_public_style, null);
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(context);
        builderDialog.setView(viewBase);
        final AlertDialog dialog = builderDialog.create();
        dialog.setCancelable(cancelable);

        LinearLayout dialogLayout = (LinearLayout) viewBase.findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = (RelativeLayout) viewBase.findViewById(R.id.title_layout);
        ImageView titlePic = (ImageView) viewBase.findViewById(R.id.title_pic);
        AlleTextView tvTitle = (AlleTextView) viewBase.findViewById(R.id.tv_title);
        LinearLayout contentLayout = (LinearLayout) viewBase.findViewById(R.id.content_layout);
        View btnViewLine = viewBase.findViewById(R.id.button_top_baseline);
        LinearLayout btnLayout = (LinearLayout) viewBase.findViewById(R.id.button_layout);

        styler.reset()
                .backgroundColorRes(R.color.white)
                .cornerRadius(4)
                .applyTo(dialogLayout);
        styler.reset()
                .backgroundColor(titleBackgroundColor)
                .cornerRadii(4, 4, 0, 0)
                .paddingAll(marginPlusHalf)
                .applyTo(titleLayout);
        // The title icon is set but hidden in every case.
        titlePic.setImageResource(R.drawable.icon_addchild_v1);
        titlePic.setVisibility(View.GONE);
        tvTitle.setTextColor(titleColor);
        tvTitle.setText(title);

        if(image != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Explicit sizes override the defaults; they are given in dp and converted to pixels
            // here.
            if(imageWidth != null) width = app.ui.DensityUtil.dpToPx(imageWidth, context);
            if(imageHeight != null) height = app.ui.DensityUtil.dpToPx(imageHeight, context);

            imageView = new ImageView(context);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, height);
            imageParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(imageParams);
            imageView.setAdjustViewBounds(true);
            // Glide loads asynchronously into the view, so the image may appear after the dialog
            // is already shown.
            Glide.with(context)
                    .load(image)
                    .into(imageView);

            contentLayout.addView(imageView);
        }

        // A blank message adds no text view, leaving only the title and buttons.
        if(!StringUtil.isBlank(message.toString())) {
            messageView = new AlleTextView(context);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );

            messageView.setLayoutParams(messageParams);
            // Web and email addresses in the message become tappable links.
            messageView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            messageView.setGravity(messageGravity);
            // The title text-size dimension is in pixels, so it is converted to sp to match the
            // unit passed to setTextSize.
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, app.ui.DensityUtil.pxToSp(context.getResources().getDimension(R.dimen.text_size_title), context));
            messageView.setTextColor(messageColor);
            messageView.setText(message);
            contentLayout.addView(messageView);
        }

        btnLayout.removeAllViews();
        // Custom buttons are used only when both arrays are non-empty and the same length; for
        // example, 3 labels with 2 listeners falls back to the cancel/confirm pair.
        if(itemLabels.length > 0 && itemListeners.length > 0 && itemLabels.length == itemListeners.length) {
            btnViewLine.setVisibility(View.VISIBLE);

            // Zero width with weight 1 splits the row evenly among the buttons; all of them share
            // this one params object.
            LinearLayout.LayoutParams layoutBtnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            String label;
            AlleTextView btnCustom;

            for(int i=0; i<itemLabels.length; i++) {
                label = itemLabels[i];
                // Copied into a local on each iteration so the click lambda below captures this
                // button's listener.
                View.OnClickListener listener = itemListeners[i];

                // A 1dp divider goes before every button except the first.
                if(i > 0) {
                    View spaceTimeView = new View(context);
                    LinearLayout.LayoutParams spaceTimeParams = new LinearLayout.LayoutParams(Math.round(app.ui.DensityUtil.dpToPx(1, context)), LinearLayout.LayoutParams.MATCH_PARENT);
                    spaceTimeView.setLayoutParams(spaceTimeParams);
                    spaceTimeView.setBackgroundColor(Color.parseColor("#c8c8c8"));
                    btnLayout.addView(spaceTimeView);
                }

                btnCustom = new AlleTextView(context);
                btnCustom.setLayoutParams(layoutBtnParams);
                btnCustom.setGravity(Gravity.CENTER);
                btnCustom.setTextColor(Color.parseColor("#B5B5B5"));
                btnCustom.setTextSize(TypedValue.COMPLEX_UNIT_SP, app.ui.DensityUtil.pxToSp(context.getResources().getDimension(R.dimen.text_size_title), context));
                btnCustom.setText(label);
                styler
                        .reset()
                        .backgroundColors("#ffffff", "#e8e8e8")
                        .cornerRadii(
                                0,
                                0,
                                i == 0 ? 4 : 0,
                                i == itemLabels.length - 1 ? 4 : 0
                        )
                        .paddingAll(10)
                        .applyTo(btnCustom);
                // Runs the caller's listener, if any, and then always dismisses, so listeners need
                // not dismiss the dialog themselves.
                btnCustom.setOnClickListener(v -> {
                    if(listener != null) listener.onClick(v);
                    dialog.dismiss();
                });
                btnLayout.addView(btnCustom);
            }
        }
        else {
            // Fallback row: an optional cancel button and divider, then a confirm button that is
            // always present.
            btnViewLine.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutBtnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // The cancel button appears only after setCancelButton(), which replaces a blank label
            // with a default, so any call to it shows the button.
            if(!StringUtil.isBlank(cancelText)) {
                AlleTextView btnCancel = new AlleTextView(context);
                btnCancel.setLayoutParams(layoutBtnParams);
                btnCancel.setGravity(Gravity.CENTER);
                btnCancel.setTextColor(Color.parseColor("#B5B5B5"));
                btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, app.ui.DensityUtil.pxToSp(context.getResources().getDimension(R.dimen.text_size_title), context));
                btnCancel.setText(cancelText);
                styler.reset()
                        .backgroundColors("#ffffff", "#e8e8e8")
                        .cornerRadii(0, 0, 4, 0)
                        .paddingAll(10)
                        .applyTo(btnCancel);
                // Captured now, since reset() clears the field once the dialog is shown
                View.OnClickListener cancelClick = cancelListener;
                btnCancel.setOnClickListener(v -> {
                    if(cancelClick != null) cancelClick.onClick(v);
                    dialog.dismiss();
                });
                btnLayout.addView(btnCancel);

                View spaceTimeView = new View(context);
                LinearLayout.LayoutParams spaceTimeParams = new LinearLayout.LayoutParams(Math.round(app.ui.DensityUtil.dpToPx(1, context)), LinearLayout.LayoutParams.MATCH_PARENT);
                spaceTimeView.setLayoutParams(spaceTimeParams);
                spaceTimeView.setBackgroundColor(Color.parseColor("#c8c8c8"));
                btnLayout.addView(spaceTimeView);
            }

            // Confirm is never absent: without a setConfirmButton() call it gets the default
            // label.
            if(StringUtil.isBlank(confirmText)) {
                confirmText = "確定";
            }
            AlleTextView btnChoose = new AlleTextView(context);
            btnChoose.setLayoutParams(layoutBtnParams);
            btnChoose.setGravity(Gravity.CENTER);
            btnChoose.setTextColor(Color.parseColor("#5888E2"));
            btnChoose.setTextSize(TypedValue.COMPLEX_UNIT_SP, app.ui.DensityUtil.pxToSp(context.getResources().getDimension(R.dimen.text_size_title), context));
            btnChoose.setText(confirmText);
            styler.reset()
                    .backgroundColors("#ffffff", "#e8e8e8")
                    .cornerRadii(
                        0,
                        0,
                        StringUtil.isBlank(cancelText) ? 4 : 0,
                        4
                    )
                    .paddingAll(10)
                    .applyTo(btnChoose);
            View.OnClickListener confirmClick = confirmListener;
            btnChoose.setOnClickListener(v -> {
                if(confirmClick != null) confirmClick.onClick(v);
                dialog.dismiss();
            });
            btnLayout.addView(btnChoose);
        }

        if(noDimBehind) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        else {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    /**
     * Builds a plain platform dialog listing choiceLabels, for showChoiceDialog(). Multi-choice
     * mode adds confirm and cancel buttons around the checkbox rows. Single-choice mode starts
     * with nothing selected (-1) and offers only a cancel button, since picking a row runs
     * singleChoiceListener.
     */
    private AlertDialog createChoiceDialog() {
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(context);
        builderDialog.setTitle(title);
        builderDialog.setCancelable(cancelable);

        DialogInterface.OnClickListener handleCancel = (dialog, which) -> dialog.dismiss();
        if(multiChoice) {
            builderDialog.setMultiChoiceItems(choiceLabels, checkedItems, multiChoiceListener);
            builderDialog.setPositiveButton("確定", confirmChoiceListener);
            builderDialog.setNegativeButton("取消", handleCancel);
        }
        else {
            builderDialog.setSingleChoiceItems(choiceLabels, -1, singleChoiceListener);
            // In single-choice mode the positive slot holds the cancel action, the only button
            // shown.
            builderDialog.setPositiveButton("取消", handleCancel);
        }

        AlertDialog dialog = builderDialog.create();
        if(noDimBehind) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }

    /**
     * Null leaves the current value; setMessageGravity follows the same pattern.
     */
    public StyledDialogBuilder setCancelable(Boolean bol) {
        cancelable = (bol == null) ? cancelable : bol;
        return this;
    }

    /**
     * A blank label becomes the default cancel text, so calling this always makes the cancel
     * button appear.
     */
    public StyledDialogBuilder setCancelButton(String btn, View.OnClickListener click) {
        cancelText = StringUtil.isBlank(btn) ? "取消" : btn;
        cancelListener = click;
        return this;
    }

    public StyledDialogBuilder setConfirmButton(String btn, View.OnClickListener click) {
        confirmText = StringUtil.isBlank(btn) ? "確定" : btn;
        confirmListener = click;
        return this;
    }

    public StyledDialogBuilder setMessageGravity(Integer gravity) {
        messageGravity = (gravity == null) ? messageGravity : gravity;
        return this;
    }

    public StyledDialogBuilder setImage(Bitmap img) {
        return setImageSource(img);
    }

    /**
     * Blank text is ignored and the previous message stays; text must not be null, because
     * toString() is called on it.
     */
    public StyledDialogBuilder setMessage(SpannableString text) {
        message = StringUtil.isBlank(text.toString()) ? message : text;
        return this;
    }

    public StyledDialogBuilder setMessageText(String msg) {
        message = StringUtil.isBlank(msg) ? message : new SpannableString(msg);
        return this;
    }

    /**
     * Each array is replaced independently, so passing null for one keeps that array's earlier
     * value; createView() checks that the lengths match.
     */
    public StyledDialogBuilder setItems(String[] labels, View.OnClickListener[] listeners) {
        itemLabels = labels == null ? itemLabels : labels;
        itemListeners = listeners == null ? itemListeners : listeners;
        return this;
    }

    /**
     * Turns a JSON array of objects into single-choice labels, reading textKey from each object
     * with optString, which yields an empty string when the key is missing. It also sets a
     * listener that passes the picked index and its object to the caller and then dismisses. An
     * empty array changes nothing except multiChoice.
     */
    public StyledDialogBuilder setJsonChoices(final JSONArray opts, String textKey, OptionSelectListener listener) {
        multiChoice = false;
        if(opts.length() > 0) {
            jsonItems = opts;
            choiceLabels = new String[jsonItems.length()];

            JSONObject row;
            for(int i=0; i<jsonItems.length(); i++) {
                row = jsonItems.optJSONObject(i);
                choiceLabels[i] = row.optString(textKey);
            }

            // Reads from opts rather than jsonItems, so it still sees the array passed in after
            // reset() clears the field.
            singleChoiceListener = (dialog, idx) -> {
                if(listener != null) {
                    JSONObject selected = opts.optJSONObject(idx);
                    listener.onSelected(dialog, idx, selected);
                }
                dialog.dismiss();
            };
        }

        return this;
    }

    /**
     * Shorthand for objects whose label is stored under the key "text".
     */
    public StyledDialogBuilder setJsonTextChoices(JSONArray opts, OptionSelectListener listener) {
        return setJsonChoices(opts, "text", listener);
    }

    public StyledDialogBuilder setTitle(String t) {
        title = StringUtil.isBlank(t) ? title : t;
        return this;
    }

    /**
     * Always builds and returns the dialog, but shows it only when the context is a live Activity;
     * otherwise the caller gets a dialog that was never shown. The reset and instance clearing
     * that follow mean the next with() call starts from a fresh builder.
     */
    public AlertDialog show() {
        final AlertDialog dialog = createView();
        if( contextRef.get() instanceof Activity &&
            !((Activity) contextRef.get()).isFinishing() &&
            !((Activity) contextRef.get()).isDestroyed()
        ) {
            dialog.show();
        }
        reset();
        // Cleared only if it still points to this builder, so a builder created since then for
        // another context stays cached.
        if(StyledDialogBuilder.instance == this) StyledDialogBuilder.instance = null;
        return dialog;
    }

    /**
     * Follows the same display and cleanup rules as show(), for the list dialog built by
     * createChoiceDialog().
     */
    public AlertDialog showChoiceDialog() {
        final AlertDialog dialog = createChoiceDialog();
        if( contextRef.get() instanceof Activity &&
            !((Activity) contextRef.get()).isFinishing() &&
            !((Activity) contextRef.get()).isDestroyed()
        ) {
            dialog.show();
        }
        reset();
        if(StyledDialogBuilder.instance == this) StyledDialogBuilder.instance = null;
        return dialog;
    }
}
