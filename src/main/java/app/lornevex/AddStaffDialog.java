/*
 * Shows a bottom-anchored form for adding a staff member to a sight or editing an existing one,
 * and posts the result to the server. The constructor stores its arguments and then calls
 * setupWindow, which styles the views, wires the buttons and fills the fields. Filling the fields
 * sets editMode when staffJson is non-empty, and that flag later picks the edit or add path. Save
 * runs the checks, asks for confirmation, then posts with a progress dialog shown. On success it
 * shows a toast and closes with a slide-down animation; on error it shows the message and stays
 * open.
 */
package app.lornevex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.common.ClmUtils;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import app.binding.LorneVexAddPersonDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AddStaffDialog extends Dialog {
	private final String TAG = "LorneVexAddPersonDialog";
	private LorneVexAddPersonDialog binding;
	private Context context;
	private final AppGlobals session;
	private ProgressDialog progressDialog;
	/**
	 * Set only by populateFields, and read by onSaveClicked to choose the edit or add
	 * confirmation.
	 */
	private boolean editMode = false;
	private String sightUuid = "";
	/**
	 * Must not be null, because populateFields calls length() on it. In edit mode this same object
	 * is updated with the new name and mobile and posted whole, so any other keys it holds are
	 * sent along too.
	 */
	private JSONObject staffJson = null;

	public AddStaffDialog(Context context, String sightUuid, JSONObject staffJson) {
		super(context);
		binding = LorneVexAddPersonDialog.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		this.context = context;
		session = AppGlobals.getInstance();
		this.sightUuid = sightUuid;//新增時使用
		this.staffJson = staffJson;//編輯時使用
		// Runs last because populateFields reads staffJson, which must be assigned first.
		setupWindow();
	}
    /**
     * Does nothing when no progress dialog was created or it is already hidden, so the callbacks
     * can call it unconditionally.
     */
    private void dismissProgress(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	private void showAddConfirm() {
		StyledDialogBuilder.with(context)
				.setCancelable(false)
				.setMessageText("確定新增人員？")
				.setConfirmButton("確定", v -> onAddConfirmed(v))
				.setCancelButton("取消", null)
				.show();
	}

	private void showEditConfirm() {
		StyledDialogBuilder.with(context)
				.setCancelable(false)
				.setMessageText("確定儲存編輯？")
				.setConfirmButton("確定", v -> onEditConfirmed(v))
				.setCancelButton("取消", null)
				.show();
	}

	/**
	 * Writes the edited values into staffJson in place rather than into a copy, then sends the
	 * whole object to setStaff.
	 */
	private void onEditConfirmed(View v) {
		try{
			staffJson.put("staffName", binding.personNameEditText.getText().toString());
			staffJson.put("staffMobile", binding.personPhoneEditText.getText().toString());
			postStaffUpdate(staffJson);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void setupWindow(){
		setCancelable(false);
		Window window = getWindow();

		if(window != null){
			WindowManager.LayoutParams params = window.getAttributes();

			// Full width with bottom gravity makes the dialog a bottom sheet; the transparent
			// background lets the rounded top corners from styleViews show through.
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setAttributes(params);
			window.setGravity(Gravity.BOTTOM);
		}

		// Order matters: populateFields has to run before any save click so that editMode is
		// correct.
		styleViews();
		bindClickListeners();

		populateFields();
	}


	/**
	 * An add sends only sightUuid plus the two field values to the newStaff endpoint.
	 */
	private void onAddConfirmed(View v) {
		try{
			JSONObject payload = new JSONObject();
			payload.put("sightUuid",sightUuid);
			payload.put("staffName",binding.personNameEditText.getText().toString());
			payload.put("staffMobile",binding.personPhoneEditText.getText().toString());
			postNewStaff(payload);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void onCloseClicked(View v){
		dismiss();
	}

	private void onSaveClicked(View v){
		// Returns early when session.isRapidTap() reports true, so a quick double tap cannot open
		// two confirmations.
		if (session.isRapidTap()) return;
		// Checks run in order: blank name, then blank phone, then phone format through
		// ClmUtils.isMobileNumber. The first failure shows its message and stops.
		if (StringUtil.isBlank(binding.personNameEditText.getText().toString())){
			StyledDialogBuilder.with(context)
					.setMessageText("請輸入安親班人員姓名")
					.show();
			return;
		}
		if (StringUtil.isBlank(binding.personPhoneEditText.getText().toString())){
			StyledDialogBuilder.with(context)
					.setMessageText("請輸入安親班人員手機號碼")
					.show();
			return;
		}
		if(!ClmUtils.isMobileNumber(binding.personPhoneEditText.getText().toString())){
			StyledDialogBuilder.with(context)
					.setMessageText("請輸入正確的手機號碼")
					.show();
			return;
		}
		// Validation has passed, and the confirmation's confirm button leads to onEditConfirmed or
		// onAddConfirmed.
		if (editMode){
			showEditConfirm();
		}else{
			showAddConfirm();
		}
	}

	private void styleViews(){
		// Top corners 8 and bottom corners 0 suit a panel that sits on the bottom edge.
		ViewStyler.with(context)
				.backgroundColor("#FFFFFF")
				.cornerRadii(8f, 8f, 0f, 0f)
				.applyTo(binding.contentLayout);
		ViewStyler.with(context)
				.backgroundColors("#FFFFFF", "#E8E8E8")
				.cornerRadius(4f)
				.stroke(1f, "#F1F1F1")
				.pressedStroke(1f, "#F1F1F1")
				.elevation(8f)
				.applyTo(
						binding.personNameEditText,
						binding.personPhoneEditText);
	}

	private void bindClickListeners(){
		binding.cancelBtn.setOnClickListener(v -> onCloseClicked(v));
		binding.createBtn.setOnClickListener(v -> onSaveClicked(v));
	}

	private void populateFields(){
		binding.titleText.setText("新增人員");
		// Any non-empty JSON object switches the dialog to edit mode and prefills both fields from
		// its staffName and staffMobile.
		if (staffJson.length()!=0){
			editMode = true;
			binding.titleText.setText("編輯人員");
			binding.createBtn.setText("儲存");
			binding.personNameEditText.setText(staffJson.optString("staffName"));
			binding.personPhoneEditText.setText(staffJson.optString("staffMobile"));//手機號碼
		}

		// 僅允 數字 英文 中文
		InputFilter numberEnglishChineseFilter = (charSequence, start, end, destination, destinationStart, destinationEnd) -> {
			// Each character of the inserted chunk is tested on its own. If any one fails,
			// returning "" drops the whole chunk, while null keeps it. For example, pasting "ab-c"
			// inserts nothing, but "abc" is kept. Allowed characters are ASCII letters, digits and
			// the CJK range 4E00–9FA5.
			for (int i = start; i < end; i++) {
				String charString = String.valueOf(charSequence.charAt(i));
				if (!charString.matches("^[a-zA-Z0-9\\u4e00-\\u9fa5]+$")) {
					return "";
				}
			}
			return null;
		};
		// setFilters replaces whatever filters the name field already had.
		binding.personNameEditText.setFilters(new InputFilter[]{numberEnglishChineseFilter});
	}

	/**
	 * Reuses a single ProgressDialog. The message is only set while it is hidden, so a second call
	 * while it is showing changes nothing.
	 */
	private void showProgress(String msg){
		if(progressDialog == null){
			progressDialog = new ProgressDialog(context);
		}
		if(!progressDialog.isShowing()){
			progressDialog.setCancelable(false);
			progressDialog.setMessage(msg);
			progressDialog.show();
		}
	}
	/**
	 * Shows progress, then posts the payload with the session access token. Each callback hides
	 * the progress dialog.
	 */
	private void postNewStaff(JSONObject payload){
		try{
			showProgress(context.getString(R.string.loading));
			String token = session.getAccessToken();
			String c_url = ClmUtils.buildUrl("b/clm2/{router}/{auth}/newStaff/c/newStaff");
			ApiRequest apiRequest = new ApiRequest(session.getTargetUrlBase(),c_url);
			apiRequest.setParams(payload);
			apiRequest.setAccessToken(token);
			apiRequest.executeSyit("POST", new ApiRequest.ResultCallback(){
				@Override
				public void onSuccess(JSONArray apiResponse, JSONObject rawResponse) {
					AppLog.info("API_SUCCESS","newStaff = " + apiResponse.toString());
					try{
						Toast.makeText(context, "新增成功", Toast.LENGTH_SHORT).show();
						// Goes through the overridden dismiss, so the sheet slides down before it
						// closes.
						dismiss();
					}catch (Exception e){
						e.printStackTrace();
					}finally {
						// In finally, so progress is hidden even if the toast or dismiss throws.
						dismissProgress();
					}
				}

				@Override
				public void onError(String message) {
					AppLog.info("API_FAIL","newStaff = " + message);
					dismissProgress();
					// The form stays open with its input kept, so the user can correct it and save
					// again.
					StyledDialogBuilder.with(context)
							.setTitle(context.getString(R.string.error))
							.setMessageText(message)
							.show();
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Same flow as postNewStaff, but it targets the setStaff endpoint and its own toast text.
	 */
	private void postStaffUpdate(JSONObject payload){
		try{
			showProgress(context.getString(R.string.loading));
			String token = session.getAccessToken();
			String c_url = ClmUtils.buildUrl("b/clm2/{router}/{auth}/newStaff/u/setStaff");
			ApiRequest apiRequest = new ApiRequest(session.getTargetUrlBase(),c_url);
			apiRequest.setParams(payload);
			apiRequest.setAccessToken(token);
			apiRequest.executeSyit("POST", new ApiRequest.ResultCallback(){
				@Override
				public void onSuccess(JSONArray apiResponse, JSONObject rawResponse) {
					AppLog.info("API_SUCCESS","setStaff = " + apiResponse.toString());
					try{
						Toast.makeText(context, "編輯成功", Toast.LENGTH_SHORT).show();
						dismiss();
					}catch (Exception e){
						e.printStackTrace();
					}finally {
						dismissProgress();
					}
				}

				@Override
				public void onError(String message) {
					AppLog.info("API_FAIL","setStaff = " + message);
					dismissProgress();
					StyledDialogBuilder.with(context)
							.setTitle(context.getString(R.string.error))
							.setMessageText(message)
							.show();
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public void dismiss(){
		// Slides the content down by its own height over 100 ms and only closes the window when
		// the animation ends.
		View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		rootView.animate()
				.translationY(rootView.getHeight())
				.setDuration(100)
				.withEndAction(this::finishDismiss)
				.start();
	}
	/**
	 * Calling dismiss() from the end action would start the animation again; this method reaches
	 * Dialog's own dismiss instead.
	 */
	private void finishDismiss(){
		super.dismiss();
	}

	@Override
	protected void onStart(){
		super.onStart();
		// 設置窗口進入動畫
		View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		// Starts one full view height below its resting place and rises to it over 100 ms, the
		// reverse of dismiss.
		Animation slideUpAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0f
		);
		slideUpAnim.setDuration(100);
		rootView.startAnimation(slideUpAnim);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a finger down, if a text field has focus and the touch falls outside its on-screen
		// rectangle, the field loses focus and the soft keyboard is hidden.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v instanceof EditText) {
				int[] loc = new int[2];
				v.getLocationOnScreen(loc);
				float rawX = ev.getRawX();
				float rawY = ev.getRawY();
				if (!(rawX >= loc[0] && rawX <= loc[0] + v.getWidth() &&
						rawY >= loc[1] && rawY <= loc[1] + v.getHeight())) {
					v.clearFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		// The event is always passed on, so the tap still reaches whatever view was touched.
		return super.dispatchTouchEvent(ev);
	}
}
