/*
 * Shows the entries of the given JSON's clinic_list as checkboxes and walks the user through two
 * confirm steps before posting the data to the newSubClinic API. The constructor sets the layout
 * and then runs setupWindow, which binds views, styles them, wires listeners and renders the first
 * screen, in that order. The submitted flag and the selectedClinics list are shared state. The
 * first confirm with at least one box ticked writes the selection back into clinicData and
 * re-renders a read-only review list. The second confirm sends clinicData and reports the API
 * result in a message dialog.
 */
package app.clinic;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.core.AppGlobals;
import app.core.AppLog;

import app.listener.ApiRequest;

import app.ui.DensityUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ClinicSelectDialog extends Dialog {
	/**
	 * Log tag passed to AppLog when clinicData is printed.
	 */
	private final String tag = "ClinicSelectDialog";
	
	private Context context;
	private final AppGlobals session;
	/**
	 * False while the user is choosing. The first confirm with a selection sets it to true, and
	 * from then on it changes both the checkbox layout and what the confirm button does.
	 */
	private boolean submitted;
	
	private JSONObject clinicData;
	/**
	 * Holds the same JSONObject instances read from clinic_list. contains and remove match by
	 * reference, because JSONObject does not override equals.
	 */
	private List selectedClinics;
	
	// widget
	private LinearLayout dialogLayout;
	private LinearLayout titleLayout;
	private AlleTextView titleText;
	private ImageView closeButton;
	private AlleTextView contentText;
	private LinearLayout contentLayout;
	private LinearLayout clinicListLayout;
	private AlleTextView noticeText;
	private LinearLayout buttonLayout;
	private AlleTextView cancelButton;
	private AlleTextView confirmButton;
	
	public ClinicSelectDialog(
											 Context _context,
											 JSONObject _clinicData) {
		super(_context);
		selectedClinics = new ArrayList();
		submitted = false;
		// Must run before setupWindow, because bindViews looks up the views in this layout.
		setContentView(R.layout.dialog_clinic_select);
		
		context = _context;
		session = AppGlobals.getInstance();
		
		clinicData = _clinicData;
		
		setupWindow();
	}
	
	/**
	 * 取得醫療機構 CheckBox
	 * @param _clinicData 資料
	 * @return 醫療機構 CheckBox
	 */
	private CheckBox createClinicCheckBox(JSONObject _clinicData) {
		String stdname = _clinicData.optString("stdname");
		String chkTypeNotiStr = _clinicData.optString("chk_type_noti_str");
		
		CheckBox ret = new CheckBox(context);
		
		// In review mode each row wraps its width and has no top margin. While choosing, rows fill
		// the width and are spaced by margin_plus_half.
		LinearLayout.LayoutParams params =
			new LinearLayout.LayoutParams(
				submitted ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(
			0,
			submitted ?
				0 :
				context.getResources().getDimensionPixelOffset(R.dimen.margin_plus_half),
			0,
			0);
		ret.setLayoutParams(params);
		
		ret.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#30445E")));
		
		// region 顯示的文字
		{
			// For example, stdname "A" and chk_type_noti_str "B" give the label "A – B結果通知單".
			String title = String.format(
				"%s – %s結果通知單",
				stdname,
				chkTypeNotiStr);
			
			ret.setText(title);
			ret.setTextColor(Color.parseColor("#2A4560"));
			ret.setTextSize(
				TypedValue.COMPLEX_UNIT_SP,
				DensityUtil.pxToSp(
					context.getResources().getDimension(R.dimen.text_size_title),
					context));
		}
		// endregion
		
		ret.setGravity(Gravity.CENTER_VERTICAL);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			ret.setFallbackLineSpacing(false);
		}
		
		// Disabled and without a box drawable, so the selected items read as a plain list and can
		// no longer change selectedClinics.
		if (submitted) {
			ret.setEnabled(false);
			
			ret.setButtonDrawable(null);
		} else {
			ClinicSelectDialog me = this;
			
			// Uses a click listener because the box has already toggled when onClick runs, so
			// isChecked gives the new state.
			ret.setOnClickListener(v -> me.onCheckChanged(ret, _clinicData, v));
		}
		
		return ret;
	}
	
	/**
	 * 綁定元件
	 */
	private void bindViews() {
		dialogLayout = findViewById(R.id.dialog_layout);
		titleLayout = findViewById(R.id.title_layout);
		titleText = findViewById(R.id.tv_title);
		closeButton = findViewById(R.id.close_btn);
		contentText = findViewById(R.id.tv_content);
		contentLayout = findViewById(R.id.content_layout);
		clinicListLayout = findViewById(R.id.clinic_list_layout);
		noticeText = findViewById(R.id.tv_notice);
		buttonLayout = findViewById(R.id.btn_layout);
		cancelButton = findViewById(R.id.cancel_btn);
		confirmButton = findViewById(R.id.confirm_btn);
	}
	
	/**
	 * 設定 Dialog Window
	 */
	private void setupWindow() {
		setCancelable(false);
		
		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			
			// The dialog takes 90% of the screen width, so a 1080 px screen gives 972 px.
			params.width = (int) (session.getScreenWidth() * 0.9);
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setAttributes(params);
		}
		
		bindViews();
		
		applyStyles();
		
		bindListeners();
		
		refreshContent();
	}
	
	private void onCheckChanged(
		CheckBox _clinicCheckbox,
		JSONObject _clinicData,
		View _view) {
		// The contains checks keep each entry in the list at most once and make unchecking an
		// entry that was never added a no-op.
		if (_clinicCheckbox.isChecked()) {
			if (!selectedClinics.contains(_clinicData)) {
				selectedClinics.add(_clinicData);
			}
		} else {
			if (selectedClinics.contains(_clinicData)) {
				selectedClinics.remove(_clinicData);
			}
		}
	}
	
	private void onCloseClick(View _view) {
		dismiss();
	}
	
	private void onCancelClick(View _view) {
		dismiss();
	}
	
	/**
	 * First press freezes the selection and switches to review mode. A press after that sends the
	 * request.
	 */
	private void onConfirmClick(View _view) {
		try {
			if (submitted) {
				submitClinics(clinicData);
			} else {
				if (selectedClinics.size() > 0) {
					submitted = true;
					
					// Replaces clinic_list in the caller's own object. The review list is then
					// rebuilt from the selection only, and the request carries only the chosen
					// entries.
					clinicData.put("clinic_list", new JSONArray(selectedClinics));
					
					AppLog.debug(tag, "clinicData = " + clinicData);
					
					refreshContent();
				} else {
					StyledDialogBuilder
						.with(context)
						.setMessageText("請選擇複檢單。")
						.show();
				}
			}
		} catch (Exception e) {
			// Any exception, such as a JSONException from put, is only printed, and the dialog
			// stays as it was.
			e.printStackTrace();
		}
	}
	
	private void onDoneClick(View _view) {
		dismiss();
	}
	
	/**
	 * submitClinics 成功處理
	 * @param _json  results json array
	 * @param _extra extra json object
	 */
	private void onSubmitSuccess(JSONArray _json, JSONObject _extra) {
		// Success means the first element's "value" is above zero. An empty array, or a value of 0
		// or missing, shows the failure message. Only the success dialog's button dismisses this
		// dialog, through onDoneClick.
		if (_json.length() > 0) {
			if (_json.optJSONObject(0).optInt("value") > 0) {
				ClinicSelectDialog me = this;
				
				StyledDialogBuilder
					.with(context)
					.setMessageText("送出成功。")
					.setConfirmButton(
						null,
						v -> me.onDoneClick(v))
					.show();
			} else {
				StyledDialogBuilder
					.with(context)
					.setMessageText("送出失敗。")
					.show();
			}
		} else {
			StyledDialogBuilder
				.with(context)
				.setMessageText("送出失敗。")
				.show();
		}
	}
	
	/**
	 * submitClinics 失敗處理
	 * @param _extra extra json object
	 */
	private void onSubmitFailure(JSONObject _extra) {
		StyledDialogBuilder
			.with(context)
			.setMessageText("送出失敗。")
			.show();
	}
	
	/**
	 * UI 元件套用 Style
	 */
	private void applyStyles() {
		ViewStyler.with(context)
			.backgroundColor(Color.WHITE)
			.cornerRadius(4F)
			.applyTo(dialogLayout);
		
		ViewStyler.with(context)
			.backgroundColor("#007DA4")
			.cornerRadii(4F, 4F, 0F, 0F)
			.applyTo(titleLayout);
		
		ViewStyler.with(context)
			.backgroundColors("#BEBEBE", "#9E9E9E")
			.cornerRadius(3F)
			.padding(8F, 8F, 16F, 16F).applyTo(cancelButton);
		
		ViewStyler.with(context)
			.backgroundColors("#007DA4", "#005D84")
			.cornerRadius(3F)
			.padding(8F, 8F, 16F, 16F)
			.applyTo(confirmButton);
	}
	
	/**
	 * 更新畫面上的內容
	 */
	private void refreshContent() {
		// If portal_sight is absent, an empty object is used, so sightName becomes "" and the
		// prompt still renders.
		JSONObject portalSight = clinicData.has("portal_sight") ?
			clinicData.optJSONObject("portal_sight") :
			new JSONObject();
		
		String sightName = portalSight.optString("name");
		
		if (submitted) {
			contentText.setText("確定將");
			contentText.setGravity(Gravity.CENTER);
			
			noticeText.setText(String.format("送至%s？", sightName));
			
			// Review mode removes the top margin so the prompt sits directly under the "確定將" line
			// above the list.
			LinearLayout.LayoutParams params =
				(LinearLayout.LayoutParams) noticeText.getLayoutParams();
			params.topMargin = 0;
			noticeText.setLayoutParams(params);
			
			confirmButton.setText("送出複檢單");
		} else {
			noticeText.setText(String.format("確定將複檢單送至%s？", sightName));
			
			confirmButton.setText("確定");
		}
		
		// Clearing first means the second refresh, in review mode, rebuilds the rows from scratch
		// and does not append to the first set.
		clinicListLayout.removeAllViews();
		
		// 有複檢醫院資料
		JSONArray clinicList =
			clinicData.has("clinic_list") ?
				clinicData.optJSONArray("clinic_list") :
				new JSONArray();
		
		for (int c = 0;
		     c < clinicList.length();
		     c++) {
			JSONObject item = clinicList.optJSONObject(c);
			
			CheckBox box = createClinicCheckBox(item);
			
			clinicListLayout.addView(box);
		}
	}
	
	/**
	 * 綁定元件 Listener
	 */
	private void bindListeners() {
		ClinicSelectDialog me = this;
		
		closeButton.setOnClickListener(v -> me.onCloseClick(v));
		cancelButton.setOnClickListener(v -> me.onCancelClick(v));
		confirmButton.setOnClickListener(v -> me.onConfirmClick(v));
	}
	
	/**
	 * 送出複檢單
	 * @param clinicData 複檢單資訊
	 */
	private void submitClinics(JSONObject clinicData) {
		try {
			// The path template is handed to LoveClinicHelper, which resolves it through ApiPaths
			// with the "love-clinic" router.
			String url = LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}/newSubClinic/c/new_sub_clinic");
			
			ClinicSelectDialog me = this;
			
			// Makes a single attempt and sends the whole clinicData, including the replaced
			// clinic_list, as parameters. Its result arrives through onSubmitSuccess or
			// onSubmitFailure.
			new ApiRequest()
				.setMode(1)
				.setAttempts(1)
				.setAccountId(session.getTargetUrlBase())
				.setToken(session.getAccessToken())
				.setUrl("newSubClinic")
				.setApiName(url)
				.setParams(clinicData)
				.setSuccessListener((results, extra) -> me.onSubmitSuccess(results, extra))
				.setFailureListener(extra -> me.onSubmitFailure(extra))
				.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
