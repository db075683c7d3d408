package app.clinic;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.core.AppGlobals;

import app.ui.ViewStyler;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * <p>
 * 愛心診所 - 將複檢單傳送至醫療機構
 * </p>
 */
public class ClinicSendFormDialog extends Dialog {
	// region local instance object
	private final String logTag = "ClinicSendFormDialog";
	
	private Context context;
	private final AppGlobals session;
	
	/**
	 * Read for stdname, chk_type_noti_str and lib_name, then passed unchanged to
	 * ClinicQrCodeDialog on confirm.
	 */
	private JSONObject formData;
	// endregion
	
	// region view instance objects
	private LinearLayout dialogLayout;
	private LinearLayout titleLayout;
	private AlleTextView titleText;
	private ImageView closeButton;
	private AlleTextView contentText;
	private AlleTextView cancelButton;
	private AlleTextView confirmButton;
	// endregion
	
	/**
	 * <p>
	 * Constructor
	 * </p>
	 *
	 * @param _context  Activity Context
	 * @param _formData 表單資料
	 */
	public ClinicSendFormDialog(
																Context _context,
																JSONObject _formData) {
		super(_context);
		
		setContentView(R.layout.dialog_clinic_send_form);
		
		context = _context;
		session = AppGlobals.getInstance();
		
		formData = _formData;
		
		// setupWindow binds views and renders the message, so it must follow setContentView.
		setupWindow();
	}
	
	/**
	 * <p>
	 * bind view instance objects
	 * </p>
	 *
	 * @return void
	 */
	private void bindViews() {
		dialogLayout = findViewById(R.id.dialog_layout);
		closeButton = findViewById(R.id.close_btn);
		titleLayout = findViewById(R.id.title_layout);
		titleText = findViewById(R.id.tv_title);
		contentText = findViewById(R.id.tv_content);
		cancelButton = findViewById(R.id.cancel_btn);
		confirmButton = findViewById(R.id.confirm_btn);
	}
	
	/**
	 * <p>
	 * 設定 Dialog Window
	 * </p>
	 *
	 * @return void
	 */
	private void setupWindow() {
		// Back press and outside touch do not dismiss. Only the close, cancel and confirm buttons
		// do.
		setCancelable(false);
		
		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			
			// Narrower than the selection dialog: a 1080 px screen gives 756 px.
			params.width = (int) (session.getScreenWidth() * 0.7);
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setAttributes(params);
		}
		
		// Views must be bound before styles, listeners and the message touch them.
		bindViews();
		
		applyStyles();
		
		bindListeners();
		
		renderMessage();
	}
	
	/**
	 * <p>
	 * close button 觸發事件
	 * </p>
	 *
	 * @param _view View
	 * @return void
	 */
	private void onCloseClick(View _view) {
		dismiss();
	}
	
	/**
	 * <p>
	 * cancel button 觸發事件
	 * </p>
	 *
	 * @param _view View
	 * @return void
	 */
	private void onCancelClick(View _view) {
		dismiss();
	}
	
	/**
	 * <p>
	 * confirm button 觸發事件
	 * </p>
	 *
	 * @param _view view instance object of button
	 * @return void
	 */
	private void onConfirmClick(View _view) {
		try {
			// The QR dialog is opened first. This dialog is dismissed afterwards even if
			// constructing or showing the QR dialog throws.
			new ClinicQrCodeDialog(context, formData).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dismiss();
	}
	
	/**
	 * <p>
	 * 應用式樣
	 * </p>
	 *
	 * @return void
	 */
	private void applyStyles() {
		ViewStyler.with(context)
			.backgroundColor(Color.WHITE)
			.cornerRadius(4f)
			.applyTo(dialogLayout);
		
		ViewStyler.with(context)
			.backgroundColor("#007DA4")
			.cornerRadii(4f, 4f, 0f, 0f)
			.applyTo(titleLayout);
		
		ViewStyler.with(context)
			.backgroundColors("#BEBEBE", "#9E9E9E")
			.cornerRadius(3f)
			.padding(8f, 8f, 16f, 16f)
			.applyTo(cancelButton);
		
		ViewStyler.with(context)
			.backgroundColors("#007DA4", "#005D84")
			.cornerRadius(3f)
			.padding(8f, 8f, 16f, 16f)
			.applyTo(confirmButton);
	}
	
	/**
	 * <p>
	 * render message
	 * </p>
	 *
	 * @return void
	 */
	private void renderMessage() {
		String stdname = formData.optString("stdname");
		String noteType = formData.optString("chk_type_noti_str");
		String hospName = formData.optString("lib_name");
		
		String text = String.format(
			"確定將%s\n%s結果通知單\n送至%s診所？",
			stdname,
			noteType,
			hospName);
		
		// Each span is placed with indexOf, which finds the first match. If the student name
		// contains the note type, 送至 or 診所, the highlighted range shifts. The note span runs from
		// the note type through 通知單, and the hospital span from after 送至 through 診所, so the fixed
		// suffixes are coloured too.
		SpannableString span = new SpannableString(text);
		
		// set student name text to bold
		span.setSpan(
			new StyleSpan(Typeface.BOLD),
			text.indexOf(stdname),
			text.indexOf(stdname) + stdname.length(),
			Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		// set note type text to accent color
		span.setSpan(
			new ForegroundColorSpan(Color.parseColor("#14839B")),
			text.indexOf(noteType),
			text.indexOf("通知單") + "通知單".length(),
			Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		// set hospital name text to accent color
		span.setSpan(
			new ForegroundColorSpan(Color.parseColor("#14839B")),
			text.indexOf("送至") + "送至".length(),
			text.indexOf("診所") + "診所".length(),
			Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		contentText.setText(span);
	}
	
	/**
	 * <p>
	 * bind click event listener to buttons
	 * </p>
	 *
	 * @return void
	 */
	private void bindListeners() {
		ClinicSendFormDialog me = this;
		
		closeButton.setOnClickListener(v -> me.onCloseClick(v));
		cancelButton.setOnClickListener(v -> me.onCancelClick(v));
		confirmButton.setOnClickListener(v -> me.onConfirmClick(v));
	}
}
