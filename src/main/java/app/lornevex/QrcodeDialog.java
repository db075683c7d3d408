/*
 * Shows a centered dialog holding a QR code fetched from the server, plus a live countdown of how
 * long it stays valid. Construction sizes the window, wires the buttons and fetches at once. The
 * first element of the response is encoded as a JSON object of its type and token, drawn as a
 * bitmap, and its end_time starts a countdown. When the countdown finishes, it clicks the refresh
 * button, which fetches a new code. Closing the dialog cancels the timer.
 */
package app.lornevex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.common.ClmUtils;

import com.bumptech.glide.Glide;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.LoadingDialog;

import app.date.DateTools;

import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import app.binding.LorneVexApplyAuthQrcodeDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import qrcode.QrCodeGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class QrcodeDialog extends Dialog {
	private final String TAG = "LorneVexApplyAuthQrcodeDialog";
	private LorneVexApplyAuthQrcodeDialog binding;
	private final Context context;
	private final AppGlobals session;
	private LoadingDialog loadingDialog;
	/**
	 * Shared by startCountDown and dismiss; a new code replaces it after cancelling the old one.
	 */
	private CountDownTimer countDownTimer;

	public QrcodeDialog(Context context){
		super(context);
		binding = LorneVexApplyAuthQrcodeDialog.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		this.context = context;
		session = AppGlobals.getInstance();
		setupViews();
	}

	private void dismissLoading(){
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	private void setupViews(){
		setCancelable(false);
		Window window = getWindow();
		if(window != null){
			WindowManager.LayoutParams params = window.getAttributes();
			// 85% of the display width; for example, 1080 px gives 918 px.
			params.width = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.85f);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;

			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setAttributes(params);
		}
		styleViews();
		bindClickListeners();
		//get qrcode api
		fetchQrcode();
	}
	private void onCloseClicked(View v) {
		dismiss();
	}

	private void onRefreshClicked(View v) {
		// Returns early when session.isRapidTap() reports true; the countdown's automatic refresh
		// also passes through this check.
		if (session.isRapidTap()) return;
		fetchQrcode();
	}

	private void styleViews(){
		ViewStyler.with(context).backgroundColor("#FFFFFF").cornerRadius(8f).applyTo(binding.contentLayout);
		ViewStyler.with(context).gradient(new String[]{"#4BAED9", "#2B8EB9"}, GradientDrawable.Orientation.TOP_BOTTOM).cornerRadius(4f).padding(4f, 4f, 12f, 12f).applyTo(binding.refreshBtn);
	}
	private void bindClickListeners(){
		binding.closeBtn.setOnClickListener(v -> onCloseClicked(v));
		binding.refreshBtn.setOnClickListener(v -> onRefreshClicked(v));
	}

	private void renderQrcode(JSONObject qrcode) {
		// Only the type and token go into the code; end_time is used only for the countdown.
		if (qrcode==null) return;
		try {
			String type = qrcode.optString("type");
			String token = qrcode.optString("token");
			String endTime = qrcode.optString("end_time");

			JSONObject param = new JSONObject();
			param.put("type", type);
			param.put("token", token);

			// The context has to be an Activity; otherwise the cast throws, the error is logged
			// and no code is shown.
			QrCodeGenerator qrCodeHelper = new QrCodeGenerator((Activity) context);
			Bitmap qrcodeBitmap = qrCodeHelper.generate(param.toString());
			Glide.with(context).load(qrcodeBitmap).into(binding.qrcodeImageView);
			startCountDown(endTime);
		}catch (Exception e){
			AppLog.error(TAG,"renderQrcode error",e);
		}
	}

	private void showLoading(String msg){
		// Creates a new LoadingDialog on every fetch and keeps only the latest in the field.
		loadingDialog = new LoadingDialog(context);
		loadingDialog.setMessage(msg);
		loadingDialog.show();
	}

	private void startCountDown(String time){
		try {
			// Both the end time and the current time are parsed with the same 14-digit pattern. An
			// empty or malformed end_time makes parse throw, which is logged, and no countdown
			// starts.
			SimpleDateFormat to = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			Date endDate = to.parse(time);
			String nowStr = DateTools.currentTimestamp(14);
			Date nowDate = to.parse(nowStr);

			// For example, an end time five minutes after now gives 300000 ms. A time already
			// passed is raised to 1000 ms, so the timer finishes after about a second and triggers
			// a refresh.
			long diff_ms = (endDate != null && nowDate != null)? endDate.getTime() - nowDate.getTime(): 5 * 60 * 1000;
			if (diff_ms<=0) diff_ms = 1000;
			// Cancelling the earlier timer keeps two timers from writing the text and triggering
			// refreshes at the same time.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			countDownTimer = new CountDownTimer(diff_ms, 1000) {
				@Override
				public void onTick(long millisUntilFinished){
					// Whole seconds are split into minutes and seconds; for example, 125000 ms
					// shows 02:05.
					binding.validTimeText.setText(String.format("有效時間：%02d:%02d",(int)((millisUntilFinished/1000)/60),(int)((millisUntilFinished/1000)%60)));
				}

				@Override
				public void onFinish(){
					binding.refreshBtn.performClick();
				}
			}.start();

		} catch (Exception e){
			AppLog.error(TAG,"startCountDown error",e);
		}
	}

	private void fetchQrcode(){
		try {
			showLoading(context.getString(R.string.loading));

			String c_url = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexAuth/r/getApplyQrCode");
			ApiRequest apiRequest = new ApiRequest(session.getTargetUrlBase(), c_url);
			apiRequest.setAccessToken(session.getAccessToken());
			apiRequest.executeSyit("GET", new ApiRequest.ResultCallback() {
				@Override
				public void onSuccess(JSONArray apiResponse, JSONObject rawResponse) {
					AppLog.info(TAG, "getApplyQrCode = " + apiResponse.toString());
					dismissLoading();
					// An empty array leaves the previous code and countdown in place.
					if(apiResponse.length() > 0){
						renderQrcode(apiResponse.optJSONObject(0));
					}
				}

				@Override
				public void onError(String message) {
					AppLog.warn(TAG, "getApplyQrCode fail = " + message);
					dismissLoading();
					// 錯誤狀態
					StyledDialogBuilder.with(context)
							.setCancelable(false)
							.setTitle(context.getString(R.string.error))
							.setMessageText(message)
							.setConfirmButton("確定", null)
							.show();
				}
			});
		}catch (Exception e){
			AppLog.error(TAG, "webapi_getApplyQrCode error", e);
			dismissLoading();
		}
	}

	@Override
	public void dismiss(){
		// Cancelling the timer stops onFinish from clicking refresh after the dialog has closed.
		super.dismiss();
		if(countDownTimer != null){
			countDownTimer.cancel();
		}
	}
}
