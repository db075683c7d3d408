/*
 * Collects a required free-text reason in a dialog that cannot be cancelled by the user and is
 * sized to 80% of the screen width, then hands the reason to a listener. The constructor lays out
 * the window and stores the context and listener. It then builds a progress dialog, and that setup
 * goes on to find and style the views and wire the two buttons. Confirm rejects blank input with a
 * toast; otherwise it passes the text to the listener and closes, while cancel just closes. Each
 * show() empties the text field, so earlier input never carries over.
 */
package app.dialog2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class CancelReasonDialog extends Dialog {
    private ProgressDialog progressDialog;

    public interface CancelReasonListener {
        void onReasonSubmitted(String reason);
    }

    private Context context;
    private CancelReasonListener listener;
    private EditText reasonEdit;
    private AlleTextView cancelButton, confirmButton;

    public CancelReasonDialog(Context context,
                              CancelReasonDialog.CancelReasonListener listener) {
        super(context);
        setContentView(R.layout.dialog_stdfam_verify_cancel);
        setCancelable(false);

        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (AppGlobals.getInstance().getScreenWidth() * 0.8);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        // The context must be stored before initProgressDialog runs, because that method,
        // initViews and the confirm toast all read this field.
        this.context = context;
        this.listener = listener;

        initProgressDialog();
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.loading));
        initViews();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onConfirmClicked(View view) {
        String reason = reasonEdit.getText().toString();
        // isBlank is true for empty or whitespace-only text, so "   " is refused. Text that passes
        // is sent exactly as typed, without trimming.
        if (StringUtil.isBlank(reason)) {
            Toast.makeText(context, "請輸入退回原因", Toast.LENGTH_SHORT).show();
            return;
        }

        // The listener runs before dismiss, so it sees the dialog still showing.
        listener.onReasonSubmitted(reason);
        dismiss();
    }

    private void initViews() {
        reasonEdit = findViewById(R.id.edit_reason);
        cancelButton = findViewById(R.id.tv_cancel);
        confirmButton = findViewById(R.id.tv_confirm);

        ViewStyler.with(context)
                .cornerRadius(10)
                .stroke(1, "#CCCCCC")
                .padding(0, 0, 10, 10)
                .applyTo(reasonEdit);

        ViewStyler.with(context)
                .backgroundColors("#AFAFAF", "#9F9F9F")
                .cornerRadius(100)
                .elevation(5)
                .applyTo(cancelButton);

        ViewStyler.with(context)
                .backgroundColors("#007BA1", "#209BC1")
                .cornerRadius(100)
                .elevation(5)
                .applyTo(confirmButton);

        cancelButton.setOnClickListener(this::onCancelClicked);
        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    @Override
    public void show() {
        super.show();
        // The field is cleared after super.show(), so every reopening of the same instance starts
        // with an empty field.
        reasonEdit.setText("");
    }
}
