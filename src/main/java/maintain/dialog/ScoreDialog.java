/*
 * Dialog that collects a star rating and a typed score and, on confirm, passes them to
 * ScoreListener as a JSONObject. The constructor inflates the layout, sizes the window to 90% of
 * the screen width and binds and styles the views. Close and cancel only dismiss. show and dismiss
 * add and later clear FLAG_NOT_TOUCHABLE on the host Activity window, so the Activity ignores
 * touches while the dialog is up.
 */
package maintain.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.ViewStyler;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ScoreDialog extends Dialog {
    private final Context context;
    private final Activity activity;
    private final AppGlobals session;
    /**
     * Called only from the confirm button; close and cancel never reach it.
     */
    private ScoreListener listener;

    private ConstraintLayout background;
    private LinearLayout topBar;
    private ImageView closeImage;
    private RatingBar ratingBar;
    private EditText scoreInput;
    private AlleTextView cancelText, confirmText;


    public interface ScoreListener {
        /**
         * The object holds "rating" (the RatingBar value) and "score" (the raw input text).
         */
        void onScoreSubmitted(JSONObject score);
    }


    public ScoreDialog(Context context, ScoreListener listener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_maintain_score, null);
        setContentView(view);

        /* 設置基本參數 */
        this.session = AppGlobals.getInstance();
        this.context = context;
        // Throws ClassCastException unless the context is an Activity, whose window gets the touch
        // flags.
        this.activity = (Activity) context;
        this.listener = listener;

        Window window = this.getWindow();
        if(window != null){
            WindowManager.LayoutParams params = window.getAttributes();
            // For example, a screen width of 1080 gives a dialog width of 972.
            params.width = (int)(session.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // A transparent background lets the rounded corners from styleViews show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(params);
        }

        bindViews(view);
    }

    /** 綁定 view、設定 listener */
    private void bindViews(View view) {
        background = view.findViewById(R.id.constraint_bg);
        topBar = view.findViewById(R.id.linear_top_bar);
        closeImage = view.findViewById(R.id.img_close);
        ratingBar = view.findViewById(R.id.rating_bar_score);
        scoreInput = view.findViewById(R.id.et_score);
        cancelText = view.findViewById(R.id.tv_cancel);
        confirmText = view.findViewById(R.id.tv_confirm);

        // Called only after every view field above is assigned, since both methods use them.
        bindClickListeners();
        styleViews();
    }

    /** 按鈕監聽 */
    private void bindClickListeners() {
        closeImage.setOnClickListener(this::onCloseClick);
        cancelText.setOnClickListener(this::onCancelClick);
        confirmText.setOnClickListener(this::onConfirmClick);
    }

    /** 設定外觀樣式 */
    private void styleViews() {
        float margin = context.getResources().getDimension(R.dimen.margin);
        float marginHalf = context.getResources().getDimension(R.dimen.margin_half);

        ViewStyler.with(context).backgroundColor("#FFFFFF").cornerRadius(10).applyTo(background);
        ViewStyler.with(context).backgroundColor("#1C7DB9").padding(marginHalf, marginHalf, margin, marginHalf).cornerRadii(10,10,0,0).applyTo(topBar);

        ViewStyler.with(context).cornerRadius(25).backgroundColor("#ADADAD").padding(8,8,12,12).applyTo(cancelText);
        ViewStyler.with(context).cornerRadius(25).backgroundColor("#1C7DB9").padding(8,8,12,12).applyTo(confirmText);
    }

    /**
     * Closing skips the listener, so nothing is submitted.
     */
    private void onCloseClick(View view) {
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onConfirmClick(View view) {
        // The listener must be non-null. It runs before dismiss, so the dialog is still showing
        // while it executes, and each confirm passes a new JSONObject holding the rating and the
        // typed score.
        JSONObject score = new JSONObject();
        try {
            // The rating is a float such as 3.5. The score is the raw text, possibly "", and is
            // not parsed as a number.
            score.put("rating", ratingBar.getRating());
            score.put("score", scoreInput.getText().toString());
        } catch (JSONException e) {
            // If a put fails, the listener still receives the partly filled object.
            AppLog.debug("ScoreDialog", "onConfirmClick build score failed", e);
        }
        listener.onScoreSubmitted(score);
        dismiss();
    }

    private void clearDialogFlag() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void addDialogFlag() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /** 稍微延遲恢復 Activity 的觸控 */
    private void deferClearFlag() {
        // Touches on the Activity return 100 ms after the call, posted on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(this::clearDialogFlag, 100);
    }

    @Override
    public void dismiss() {
        // On the UI thread, runOnUiThread runs at once, so the restore is scheduled before the
        // dialog closes. cancel and back presses also pass through here.
        activity.runOnUiThread(this::deferClearFlag);
        super.dismiss();
    }

    @Override
    public void show() {
        // Until dismiss runs, the Activity window ignores touches, so every show needs a matching
        // dismiss.
        activity.runOnUiThread(this::addDialogFlag);
        super.show();
    }
}
