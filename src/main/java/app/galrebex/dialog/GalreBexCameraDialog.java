/*
 * Shows a dialog for adding a camera: the user enters a name and an IP, and confirming passes both
 * trimmed values to a CameraConfirmListener. The constructor inflates the layout, sizes the
 * window, then calls initViews, which styles the views and wires the close, cancel and confirm
 * clicks. Close and cancel only dismiss. Confirm calls the listener and dismisses only when both
 * fields are non-empty after trimming; otherwise the dialog stays open with no feedback.
 */
package app.galrebex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 新增攝影機限制：只要 cameraName 或 cameraIp 任一為空就不允許送出（不呼叫 onConfirm）
 */
public class GalreBexCameraDialog extends Dialog {
    /**
     * Kept for the ViewStyler calls in initViews, which run after the constructor stores it.
     */
    private final Context context;
    private final AppGlobals settings;
    /**
     * Receives the confirmed values; it is called at most once per successful confirm, because the
     * dialog dismisses right after.
     */
    private final CameraConfirmListener listener;

    public GalreBexCameraDialog(Context context, CameraConfirmListener listener) {
        super(context);

        this.context = context;
        this.settings = AppGlobals.getInstance();
        this.listener = listener;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_galrebex_camera, null);
        setContentView(view);
        setCancelable(true);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is 90% of the screen width that AppGlobals reports, rounded: a 1080 px screen
            // gives 972 px. Height follows the content.
            params.width = Math.round(settings.getScreenWidth() * 0.9f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Clears the window's default background so only the content's own styled background
            // shows around it.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(params);
        }

        initViews(view);
    }

    /**
     * 初始化 CameraDialog 的所有 UI 元件。
     * 只要 cameraName 或 cameraIp 任一為空就不允許送出。
     */
    private void initViews(View view) {
        LinearLayout layoutDialog = view.findViewById(R.id.layout_dialog);
        ConstraintLayout layoutTitle = view.findViewById(R.id.layout_title);
        ImageView imgClose = view.findViewById(R.id.img_close);
        EditText etCameraName = view.findViewById(R.id.et_camera_name);
        EditText etCameraIp = view.findViewById(R.id.et_camera_ip);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvCancel = view.findViewById(R.id.tv_cancel);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvConfirm = view.findViewById(R.id.tv_confirm);

        ViewStyler styler = ViewStyler.with(context);
        float borderRadius = styler.getDimen(R.dimen.margin);
        styler.backgroundColor("#FFFFFF").cornerRadius(borderRadius).applyTo(layoutDialog);
        ViewStyler.with(context).backgroundColor("#007BA1").cornerRadii(borderRadius, borderRadius, 0, 0).applyTo(layoutTitle);
        // One styling call covers both input fields, so they always get the same border, radius
        // and padding.
        ViewStyler.with(context).cornerRadius(borderRadius).paddingAll(8).stroke(1, "#DCDCDC").applyTo(new View[]{etCameraIp, etCameraName});
        ViewStyler.with(context).backgroundColor("#888888").cornerRadius(borderRadius).padding(8, 8, 4, 4).applyTo(tvCancel);
        ViewStyler.with(context).backgroundColor("#007BA1").cornerRadius(borderRadius).padding(8, 8, 4, 4).applyTo(tvConfirm);
        tvCancel.setTextColor(Color.WHITE);
        tvConfirm.setTextColor(Color.WHITE);

        imgClose.setOnClickListener(this::onCloseClick);
        tvCancel.setOnClickListener(this::onCancelClick);
        // The lambda captures both EditTexts, so onConfirmClick reads their text when the button
        // is clicked, not when it is wired.
        tvConfirm.setOnClickListener(v -> onConfirmClick(etCameraName, etCameraIp, v));
    }

    private void onCloseClick(View view) { dismiss(); }

    private void onCancelClick(View view) { dismiss(); }

    private void onConfirmClick(EditText etCameraName, EditText etCameraIp, View view) {
        // Trimming means input made only of spaces counts as empty, e.g. "  " becomes "".
        String cameraName = etCameraName.getText().toString().trim();
        String cameraIp = etCameraIp.getText().toString().trim();
        // If either value is empty, this returns before the listener runs and before dismiss, so
        // the user can keep editing.
        if (cameraName.isEmpty() || cameraIp.isEmpty()) {
            return;
        }
        // The listener is called before dismiss, so it still runs while the dialog is showing.
        listener.onConfirm(cameraName, cameraIp);
        dismiss();
    }

    public interface CameraConfirmListener {
        void onConfirm(String cameraName, String cameraIp);
    }
}
