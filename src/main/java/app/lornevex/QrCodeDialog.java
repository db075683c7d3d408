/*
 * Shows a non-cancelable dialog with a QR code for the record given as JSON. The dialog reads the
 * school number and sight UUID from that JSON and takes the phone number from the current account.
 * It sends these to the server, turns the returned string into a bitmap and shows it. A countdown
 * to the returned end time then runs, and when it finishes it clicks the refresh button, which
 * fetches a new code. The close button dismisses the dialog and stops the timer. One progress
 * dialog and one timer are reused across fetches.
 */
package app.lornevex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.binding.DialogLorneVexAccessQrcodeBinding;
import app.common.ClmUtils;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import api.client.ApiRequest;

import com.bumptech.glide.Glide;

import qrcode.QrCodeGenerator;

import user.UserInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class QrCodeDialog extends Dialog {
    private DialogLorneVexAccessQrcodeBinding binding;
    private Context context;
    /**
     * Supplies the screen width, the rapid-tap guard, the API base URL and the access token.
     */
    private final AppGlobals settings;
    private final String tag = "LorneVexAccessQrcodeDialog";

    private ProgressDialog progressDialog;
    private JSONObject studentInfo;
    private UserInfo session;


    /**
     * Set in initView from the record. If this or sightUuid is blank, fetchQrCode returns without
     * sending a request.
     */
    private String schno = "";
    private String sightUuid = "";
    /**
     * Holds at most one live timer. Each successful fetch replaces it, and dismiss cancels it.
     */
    private CountDownTimer countDownTimer;

    /**
     * The binding must be inflated and the fields assigned before initView runs, because initView
     * reads both. The first fetch starts here in the constructor, not when the dialog is shown.
     */
    public QrCodeDialog(Context context, JSONObject studentInfo) {
        super(context);
        binding = DialogLorneVexAccessQrcodeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        this.context = context;
        this.settings = AppGlobals.getInstance();
        this.session = AccountManager.getInstance().getCurrentUser();
        this.studentInfo = studentInfo;
        this.initView();

    }

    private void initView() {
        setCancelable(false);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // Example: a 1080 px screen gives a 540 px wide dialog.
            params.width  = (int)(settings.getScreenWidth() * 0.5);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // A transparent window background lets the container's rounded corners show.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.setAttributes(params);
        }

        this.styleButtons();
        this.bindListeners();

        // optString returns an empty string for a missing key, so a record without these keys
        // produces no request.
        schno = studentInfo.optString("recSchno");
        sightUuid = studentInfo.optString("sightUuid");

        binding.schoolNameText.setText(studentInfo.optString("recSchname"));

        fetchQrCode(this.schno, session.getMobile(), this.sightUuid);
    }

    private void onCancel(View v) {
        dismiss();
    }

    private void onRefresh(View v) {
        // The countdown's onFinish also arrives here through performClick, so the rapid-tap guard
        // can drop an automatic refresh as well as a user tap.
        if (settings.isRapidTap()) return;

        fetchQrCode(this.schno, session.getMobile(), this.sightUuid);
    }
    private void styleButtons() {

        ViewStyler.with(this.context)
                .backgroundColor("#FFFFFF")
                .cornerRadius(8.0F)
                .applyTo(binding.containerLayout);
        ViewStyler.with(this.context)
                .backgroundColors("#4BAED9", "#2B8EB9")
                .cornerRadius(4.0F)
                .padding(4.0F, 4.0F, 12.0F, 12.0F)
                .applyTo(binding.refreshBtn);
    }

    private void bindListeners() {
        binding.closeBtn.setOnClickListener(v -> onCancel(v));
        binding.refreshBtn.setOnClickListener(v -> onRefresh(v));

    }

    private void showProgress(String message) {
        // The progress dialog is created lazily and reused. While it is showing, a second call
        // keeps the old message and does not stack another dialog.
        if (progressDialog == null) progressDialog = new ProgressDialog(context);
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void fetchQrCode(String schno, String phone, String sightUuid) {
        try {

            // A blank input ends the method silently: no progress is shown and no error dialog
            // appears.
            if (StringUtil.isBlank(schno) || StringUtil.isBlank(phone) || StringUtil.isBlank(sightUuid)) {
                return;
            }

            showProgress(context.getString(R.string.loading));

            JSONObject payload = new JSONObject();
            payload.put("schno", schno);
            payload.put("phone", phone);
            payload.put("sight_uuid", sightUuid);

            String targetName = "b/clm2/{router}/{auth}/galrebex/r/qr_code";
            new ApiRequest(settings.getTargetUrlBase(), ClmUtils.buildUrl(targetName))
                .setPayload(payload)
                .setAccessToken(settings.getAccessToken())
                .executeSyit("GET", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray resJsonArr, JSONObject resJsonObj) {
                        AppLog.debug("API_SUCCESS", "getQRcode = " + resJsonArr.toString());
                        try {

                            // Only the first element is used. An empty array leaves the image and
                            // timer unchanged, but the finally block still hides the progress.
                            if (resJsonArr.length() > 0) {
                                JSONObject jsonObj = resJsonArr.optJSONObject(0);
                                String msg = jsonObj.optString("message");
                                String qrCode = jsonObj.optString("qr_code");
                                String sightEndtime = jsonObj.optString("end_time"); // 20251230100100
                                // This value is parsed below with the same 14-digit pattern as
                                // end_time, so both must use that format.
                                String nowTime = DateTools.currentTimestamp(14);

                                // qrcode
                                QrCodeGenerator qrCodeGenerator = new QrCodeGenerator((Activity) context);
                                // The cast above needs an Activity context. If the cast or this
                                // call throws, the catch below skips the image and the timer.
                                Bitmap bitmap = qrCodeGenerator.generate(qrCode);
                                Glide.with(context)
                                        .load(bitmap)
                                        .into(binding.qrcodeImage);

                                DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
                                // A malformed or empty end_time makes parse throw after the image
                                // is already loaded. The new code then shows with no timer.
                                Date date1 = format.parse(sightEndtime);
                                Date date2 = format.parse(nowTime);

                                // The 600,000 ms fallback applies only when a parse returns null.
                                // Example: an end time nine and a half minutes after now gives
                                // 570,000 ms.
                                long time = 10 * 60 * 1000;
                                if (date1 != null && date2 != null) {
                                    time = date1.getTime() - date2.getTime();
                                }

                                // The old timer is cancelled first. Otherwise two timers would
                                // both write the label and both trigger a refresh.
                                if (countDownTimer != null) countDownTimer.cancel();
                                countDownTimer = new CountDownTimer(time, 1000) {

                                    public void onTick(long millisUntilFinished) {
                                        // Example: 125,400 ms left gives 125 seconds, shown as
                                        // 02:05.
                                        long totalSeconds = millisUntilFinished / 1000;
                                        long minutes = totalSeconds / 60;
                                        long seconds = totalSeconds % 60;
                                        String timeString = String.format("%02d:%02d", minutes, seconds);
                                        binding.validTimeText.setText(String.format("有效時間：%s", timeString));
                                    }

                                    public void onFinish() {
                                        // Android's CountDownTimer calls onFinish at once when the
                                        // duration is zero or less, so an end time already past
                                        // triggers a refresh right away.
                                        binding.refreshBtn.performClick();
                                    }
                                }.start();

                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Runs on success, on an empty array and after any exception, so the
                            // progress never stays up after a response.
                            dismissProgress();
                        }
                    }
                    @Override
                    public void onError(String errMsg) {
                        AppLog.debug("API_FAIL", "getQRcode = " + errMsg);
                        // The progress is hidden before the non-cancelable error dialog shows the
                        // server's message.
                        dismissProgress();

                        StyledDialogBuilder.with(context)
                                .setCancelable(false)
                                .setTitle(context.getString(R.string.error))
                                .setMessageText(errMsg)
                                .show();

                    }
                });

        } catch (Exception ex) {
            // Catches exceptions from building the payload or the request. They are only logged.
            ex.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Cancelling the timer here stops any further ticks and any automatic refresh once the
        // dialog is closed.
        super.dismiss();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
