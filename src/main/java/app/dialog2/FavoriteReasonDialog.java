/*
 * Asks for an optional reason under a caller-supplied title, in a title-less dialog that is 92% of
 * the screen width and can be cancelled. On confirm it passes the trimmed text to a listener. The
 * constructor sets up the window, then initViews sets the title, styles the views and wires the
 * buttons. The confirm handler captures the input field rather than keeping it as a member.
 * Closing with the cancel button or the back key does not call the listener.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class FavoriteReasonDialog extends Dialog {

    private final String reasonTitle;
    private final ReasonListener listener;

    // Callback interface to send confirmed reason back.
    public interface ReasonListener {
        void onReasonConfirmed(String reason);
    }

    public FavoriteReasonDialog(Context context, String reasonTitle,
                                ReasonListener listener) {
        super(context);
        this.reasonTitle = reasonTitle;
        this.listener = listener;

        // Must come before setContentView, because Android rejects feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_favorite_reason);
        setCancelable(true);

        Window window = this.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.92);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        initViews();
    }

    private void initViews() {
        AlleTextView titleView = findViewById(R.id.tv_fav_title);
        EditText reasonEdit = findViewById(R.id.et_fav_reason);
        AlleTextView cancelView = findViewById(R.id.tv_fav_cancel);
        AlleTextView confirmView = findViewById(R.id.tv_fav_confirm);

        // A null title shows as empty text.
        titleView.setText(reasonTitle == null ? "" : reasonTitle);

        ViewStyler.with(getContext())
                .backgroundColor("#FFFFFF")
                .cornerRadius(8)
                .applyTo(findViewById(R.id.layout_fav_root));

        ViewStyler.with(getContext())
                .backgroundColor("#FFFFFF")
                .cornerRadius(3)
                .stroke(1, "#DDDDDD")
                .applyTo(reasonEdit);

        ViewStyler.with(getContext())
                .backgroundColors("#AFAFAF", "#9F9F9F")
                .cornerRadius(50)
                .applyTo(cancelView);

        ViewStyler.with(getContext())
                .backgroundColors("#007BA1", "#209BC1")
                .cornerRadius(50)
                .applyTo(confirmView);

        cancelView.setOnClickListener(this::onCancelClicked);
        // The lambda closes over the local reasonEdit, so the handler reads the field's current
        // text at click time.
        confirmView.setOnClickListener(view -> onConfirmClicked(reasonEdit, view));
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onConfirmClicked(EditText reasonEdit, View v) {
        // Empty or whitespace-only input is not rejected; it reaches the listener as "".
        String reason = reasonEdit.getText() == null
                ? "" : reasonEdit.getText().toString().trim();
        // The dialog is dismissed before the callback, so the listener runs after the close has
        // been requested.
        dismiss();
        if (listener != null) {
            listener.onReasonConfirmed(reason);
        }
    }
}
