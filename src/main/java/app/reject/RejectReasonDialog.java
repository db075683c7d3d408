/*
 * Dialog that asks for a rejection reason and hands the trimmed text to a callback. The
 * constructor inflates the layout, sizes the window and wires the views. Confirm passes a
 * non-empty reason on and closes; cancel just closes.
 */
package app.reject;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class RejectReasonDialog extends Dialog {

    public interface ReasonCallback {
        void onReason(String reason);
    }

    public RejectReasonDialog(Context context, ReasonCallback callback) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_msgpush2_reject, null);
        setContentView(view);

        // The back key can close it, and in that case the callback is not called.
        setCancelable(true);

        AppGlobals appGlobals = AppGlobals.getInstance();

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // 88% of the screen width from AppGlobals, rounded; a 1080-pixel screen gives 950.
            params.width = Math.round(appGlobals.getScreenWidth() * 0.88f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(params);
        }

        setupViews(context, view, callback);
    }

    private void setupViews(Context context, View view, ReasonCallback callback) {
        LinearLayout layoutDialog = view.findViewById(R.id.layout_dialog);
        EditText etReason = view.findViewById(R.id.et_reason);
        AlleTextView tvCancel = view.findViewById(R.id.tv_cancel);
        AlleTextView tvConfirm = view.findViewById(R.id.tv_confirm);

        ViewStyler t = ViewStyler.with(context);
        // One corner radius, read from the margin dimension, is shared by the panel, the input and
        // the confirm button.
        float r = t.getDimen(R.dimen.margin);
        t.backgroundColor("#FFFFFF").cornerRadius(r).applyTo(layoutDialog);

        ViewStyler.with(context)
            .backgroundColor("#F7F7F7")
            .stroke(1f, "#DADADA")
            .cornerRadius(r)
            .applyTo(etReason);

        tvCancel.setOnClickListener(v -> onCancelClick(v));
        tvConfirm.setOnClickListener(v -> onConfirmClick(etReason, callback, v));

        ViewStyler.with(context)
            .backgroundColor(Color.parseColor("#C0392B"))
            .cornerRadius(r)
            .applyTo(tvConfirm);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onConfirmClick(EditText etReason, ReasonCallback callback, View v) {
        // Trims the input and ignores the tap if nothing is left, so the dialog stays open.
        // Otherwise the callback, if set, receives the reason before the dialog dismisses.
        String reason = etReason.getText() == null
                ? ""
                : etReason.getText().toString().trim();
        if (reason.isEmpty()) {
            return;
        }
        if (callback != null) {
            callback.onReason(reason);
        }
        dismiss();
    }
}
