/*
 * Shows a dialog that loads a help image from the server with Glide and closes with a close icon.
 * While it is showing, it sets FLAG_NOT_TOUCHABLE on the hosting activity's window. show adds the
 * flag, and dismiss clears it 100 ms later. The context must be an Activity, because the
 * constructor casts it to one to reach that window.
 */
package app.galrebex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.core.AppGlobals;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class GalreBexQuestionDialog extends Dialog {
    private final Activity activity;
    private final AppGlobals settings;
    private final Context context;
    private ImageView questionImage;
    private ImageView closeImage;

    public GalreBexQuestionDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_smart_gate_question, null);
        setContentView(view);
        settings = AppGlobals.getInstance();
        this.context = context;
        // Throws ClassCastException if the dialog is created with a context that is not an
        // Activity.
        this.activity = (Activity) context;
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Fixed size, truncated rather than rounded: 90% of the width and 65% of the height,
            // so 1080×1920 gives 972×1248.
            params.width = (int)(settings.getScreenWidth() * 0.9);
            params.height = (int)(settings.getScreenHeight() * 0.65);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(params);
        }
        initViews(view);
    }

    private void initViews(View view) {
        questionImage = view.findViewById(R.id.img_question);
        closeImage = view.findViewById(R.id.img_close);
        // The image path is appended directly to the target base URL, so that base must end with a
        // slash.
        String imgURL = String.format("%sweb-galrebex/public/galrebex_question.png", settings.getTargetUrlBase());
        Glide.with(context).load(imgURL).into(questionImage);
        setCloseListener();
    }

    private void clearScreenFlag() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void scheduleClearFlag() {
        // The 100 ms delay keeps the activity window untouchable briefly after the dialog closes,
        // before touches are allowed again.
        new Handler(Looper.getMainLooper()).postDelayed(this::clearScreenFlag, 100);
    }

    private void onCloseClick(View view) { dismiss(); }

    private void addScreenFlag() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void setCloseListener() {
        closeImage.setOnClickListener(this::onCloseClick);
    }

    @Override
    public void dismiss() {
        // Schedules clearing the flag before calling super.dismiss. Both the close icon and any
        // other dismiss path pass through here.
        activity.runOnUiThread(this::scheduleClearFlag);
        super.dismiss();
    }

    @Override
    public void show() {
        // Sets the activity flag before the dialog itself is shown.
        activity.runOnUiThread(this::addScreenFlag);
        super.show();
    }
}
