/*
 * Asks the user for a rejection reason and passes the trimmed text to a ReasonListener, then
 * closes. The subtitle joins the two given labels. The confirm button starts disabled in a pale
 * color and is re-enabled and recolored each time the text changes, depending on whether anything
 * besides whitespace was typed. Cancel, or confirming with a blank field, never reaches the
 * listener.
 */
package app.lornevex;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class RejectReasonDialog extends Dialog{
	private final Context context;
	private final String titleText, subtitleText;
	private final ReasonListener reasonListener;

	public RejectReasonDialog(Context context, String titleText, String subtitleText, ReasonListener reasonListener){
		super(context);
		this.context = context;
		this.titleText = titleText;
		this.subtitleText = subtitleText;
		this.reasonListener = reasonListener;
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_after_school_reject_reason, null);
		setContentView(view);
		setCancelable(true);

		AppGlobals session = AppGlobals.getInstance();
		Window window = getWindow();
		if(window != null){
			WindowManager.LayoutParams params = window.getAttributes();

			// 90% of the width reported by session.getScreenWidth().
			params.width = Math.round(session.getScreenWidth() * 0.90f);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setAttributes(params);
		}

		initView(view);
	}

	/**
	 * Toggles clickability and restyles the button together, so its color always matches whether
	 * it can be pressed.
	 */
	private void updateConfirmButton(AlleTextView confirmBtn, boolean enabled){
		confirmBtn.setEnabled(enabled);
		ViewStyler.with(context).backgroundColor(enabled ? "#C0392B" : "#EAD6D3").cornerRadius(13.0f).applyTo(confirmBtn);
	}

	private void onCancelClicked(View v){
		dismiss();
	}
	private void onConfirmClicked(EditText reasonEdit,View v){
		// Trimmed again here, so a reason made only of spaces is ignored even if a click gets
		// through.
		String reason = reasonEdit.getText().toString().trim();
		if (reason.isEmpty()){
			return ;
		}
		// The listener may be null, in which case a valid reason only closes the dialog.
		if (reasonListener !=null){
			reasonListener.onReasonEntered(reason);
		}
		dismiss();
	}

	private void initView(View dialogView){
		// If any view lookup or styling step throws, the error is logged and the rest of the setup
		// is skipped, which can leave the buttons without listeners.
		try{
			View dialogCard = dialogView.findViewById(R.id.dialogRoot);
			TextView subtitle = dialogView.findViewById(R.id.subtitleText);
			EditText reasonEdit = dialogView.findViewById(R.id.reasonEdit);
			AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
			AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

			ViewStyler.with(context)
					.backgroundColor("#FFFFFF")
					.cornerRadius(24f)
					.applyTo(dialogCard);

			ViewStyler.with(context)
					.backgroundColor("#F8FAFA")
					.cornerRadius(12f)
					.stroke(1.5f, "#E1E7E8")
					.applyTo(reasonEdit);

			ViewStyler.with(context)
					.backgroundColor("#FFFFFF")
					.cornerRadius(13f)
					.stroke(1.5f, "#E1E7E8")
					.applyTo(cancelBtn);

			// Joins title and subtitle with a middle dot, for example "A・B".
			subtitle.setText(String.format("%s・%s", titleText, subtitleText));
			updateConfirmButton(confirmBtn, false);

			reasonEdit.addTextChangedListener(new TextWatcher(){
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){

				}

				@Override
				public void afterTextChanged(Editable s){
					// Runs after every edit, so deleting the text back to whitespace disables
					// confirm again.
					updateConfirmButton(confirmBtn, s.toString().trim().length() > 0);
				}
			});
			cancelBtn.setOnClickListener(v->onCancelClicked(v));
			confirmBtn.setOnClickListener(v->onConfirmClicked(reasonEdit,v));

		}catch (Exception e){
			AppLog.error("LorneVexRejectReasonDialog","initView error",e);
		}
	}
	public interface ReasonListener{
		void onReasonEntered(String reason);
	}
}
