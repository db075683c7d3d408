/*
 * Shows a titled message with confirm and cancel buttons, using the same window sizing and
 * transparent background as the conflict list dialog. The constructor inflates the layout, sets
 * the width, and then binds the title, message, background style and click handlers. Confirm calls
 * the listener, when one is present, and then dismisses. Cancel only dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ChatMessageDialog extends Dialog {

    private Context context;
    private ConstraintLayout constraint_bg;
    private AlleTextView tv_title;
    private AlleTextView tv_message;
    private AlleTextView tv_confirm;
    private AlleTextView tv_cancel;
    private final AppGlobals settings;
    /**
     * May be null; onConfirmClick checks it, so confirm then behaves like cancel.
     */
    private ConfirmListener listener;

    public ChatMessageDialog(
            Context context,
            String title,
            String message,
            ConfirmListener listener
    ) {
        super(context);

        View view =
                LayoutInflater.from(context)
                        .inflate(R.layout.dialog_app_chat_message, null);

        setContentView(view);

        this.context = context;
        this.settings = AppGlobals.getInstance();
        this.listener = listener;

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 85% of getScreenWidth(), truncated, the same rule ChatConflictDialog uses.
            lp.width = (int) (settings.getScreenWidth() * 0.85);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(lp);
        }

        bindViews(view, title, message);
    }

    private void bindViews(View view, String title, String message) {
        constraint_bg = view.findViewById(R.id.constraint_bg);
        tv_title = view.findViewById(R.id.tv_title);
        tv_message = view.findViewById(R.id.tv_message);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);

        // The title and message are taken exactly as passed to the constructor. Nothing changes
        // them after the dialog is built.
        tv_title.setText(title);
        tv_message.setText(message);

        ViewStyler.with(context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(5.0f)
                .applyTo(constraint_bg);

        tv_cancel.setOnClickListener(this::onCancelClick);
        tv_confirm.setOnClickListener(this::onConfirmClick);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * onConfirm is invoked before dismiss, so it runs while the dialog is still on screen.
     */
    private void onConfirmClick(View v) {
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    /**
     * Callback fired once per confirm tap, with no arguments. Cancel never triggers it.
     */
    public interface ConfirmListener {
        void onConfirm();
    }
}
