/*
 * Shows the details of one scheduled visit from a JSON row and loads an entry QR code for it.
 * initViews reads the row's fields with opt* defaults, fills the labels, and makes the school name
 * open navigation to it. It then calls loadCard, which posts the row's uuid to the get_card
 * endpoint. On success, the returned card_number is turned into a QR bitmap with an expiry line.
 * On failure or missing data, the QR area is replaced by one text message through showQrMessage.
 * The QR views are fields because the asynchronous callback updates them after initViews returns.
 */
package app.galrebex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.ui.ViewStyler;

import qrcode.QrCodeGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.GalreBexStyles;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 檔案說明：我的行程訪客預約的詳細資料彈窗。
 * 負責事項：
 * 1. 接收單筆 visitor row，渲染彈窗內各欄位（類型／事由／日期／入校地點／洽公對象／事由／人數／車號）。
 * 2. 自帶 QR Code 區：打 `get_card` API 取卡號，把 card_number 產成 QR Bitmap 顯示。
 */
public class MyScheduleVisitDialog extends Dialog {
    private final Context context;
    private final AppGlobals settings;
    private final JSONObject data;
    private ImageView qrImage;
    private tw.com.gartavan.app.scss12.schapp.tools.AlleTextView qrCaption;
    private tw.com.gartavan.app.scss12.schapp.tools.AlleTextView qrExpire;
    private tw.com.gartavan.app.scss12.schapp.tools.AlleTextView qrMessage;

    public MyScheduleVisitDialog(Context context, JSONObject data) {
        super(context);
        this.context = context;
        this.settings = AppGlobals.getInstance();
        // A null row becomes an empty object, so every opt* read below returns its default instead
        // of throwing.
        this.data = data == null ? new JSONObject() : data;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_my_schedule_visit, null);
        setContentView(view);
        setCancelable(true);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = Math.round(settings.getScreenWidth() * 0.9f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(params);
        }

        initViews(view);
    }

    private void initViews(View view) {
        LinearLayout layoutDialog = view.findViewById(R.id.layout_dialog);
        ConstraintLayout layoutTitle = view.findViewById(R.id.layout_title);
        ImageView imgClose = view.findViewById(R.id.img_close);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvType = view.findViewById(R.id.tv_type);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvTitleReason = view.findViewById(R.id.tv_title_reason);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvDate = view.findViewById(R.id.tv_date);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvAddress = view.findViewById(R.id.tv_address);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvVisitTarget = view.findViewById(R.id.tv_visit_target);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvReason = view.findViewById(R.id.tv_reason);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvPeople = view.findViewById(R.id.tv_people);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView tvParking = view.findViewById(R.id.tv_parking);
        tw.com.gartavan.app.scss12.schapp.tools.AlleTextView btnParking = view.findViewById(R.id.btn_parking);
        qrImage   = view.findViewById(R.id.img_qr);
        qrCaption = view.findViewById(R.id.tv_qr_caption);
        qrExpire  = view.findViewById(R.id.tv_qr_expire);
        qrMessage = view.findViewById(R.id.tv_qr_message);

        ViewStyler styler = ViewStyler.with(context);
        float borderRadius = styler.getDimen(R.dimen.margin);
        styler.backgroundColor("#FFFFFF").cornerRadius(borderRadius).applyTo(layoutDialog);
        ViewStyler.with(context).backgroundColor("#007BA1").cornerRadii(borderRadius, borderRadius, 0, 0).applyTo(layoutTitle);

        // schedule_visit row 實際欄位為 snake_case（dept_name, visitor_display_name, start_time, sch_name）。
        String visitorType = data.optString("person_type");
        String reason = data.optString("reason");
        String startTime = data.optString("start_time");
        String schName = data.optString("sch_name");
        String deptName = data.optString("dept_name");
        String name = data.optString("visitor_display_name");
        int visitorNum = data.optInt("number");
        String carLicense = data.optString("car_license");
        String uuid = data.optString("uuid");

        // The visitor type text is parsed to pick the border and text color used for the type
        // badge.
        String color = GalreBexStyles.getColor(GalreBexStyles.parseType(visitorType));
        ViewStyler.with(context).backgroundColor("#FFFFFF").cornerRadius(3).stroke(1, color).padding(2, 2, 6, 6).applyTo(tvType);
        tvType.setTextColor(Color.parseColor(color));
        tvType.setText(visitorType);
        tvTitleReason.setText(reason);
        // DateTools reformats start_time for display, and the fixed suffix is appended after it.
        tvDate.setText(DateTools.formatDate(startTime, "yyyy/MM/dd(E) HH:mm") + "入校");
        tvAddress.setText(schName);
        // The underline is added to the existing paint flags, so other flags on the label are
        // kept. It marks the address as clickable.
        tvAddress.setPaintFlags(tvAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvVisitTarget.setText(String.format("%s %s", deptName, name));
        tvReason.setText(reason);
        tvPeople.setText(String.format("%d人", visitorNum));

        if (carLicense != null && !carLicense.isEmpty()) {
            // Counts plates by splitting on commas: "ABC-123,XYZ-789" shows 2 vehicles followed by
            // the raw list. A trailing comma adds nothing, since split drops trailing empty parts,
            // so "A," counts 1.
            tvParking.setText(String.format("%d臺車\n%s", carLicense.split(",").length, carLicense));
        } else {
            tvParking.setText("無");
        }
        // The parking button is always hidden in this dialog.
        btnParking.setVisibility(View.GONE);

        imgClose.setOnClickListener(this::onCloseClick);
        tvAddress.setOnClickListener(v -> onAddressClick(schName, v));

        // Called last, so the QR views are already assigned when the asynchronous callback uses
        // them.
        loadCard(uuid);
    }

    private void onCloseClick(View view) { dismiss(); }

    /**
     * The school name is passed as an address query; an empty name opens nothing.
     */
    private void onAddressClick(String schName, View view) { openMaps(schName); }

    private void openMaps(String address) {
        if (address == null || address.isEmpty()) return;
        try {
            // First tries a navigation intent limited to the maps app package, with the address
            // URL-encoded.
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(address));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            context.startActivity(mapIntent);
        } catch (android.content.ActivityNotFoundException e) {
            Uri browserUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" 
                    + Uri.encode(address));
            context.startActivity(new Intent(Intent.ACTION_VIEW, browserUri));
        }
    }

    /**
     * Hides the QR image, caption and expiry, and shows only the message view. This is used for
     * every failure path.
     */
    private void showQrMessage(String message) {
        qrImage.setVisibility(View.GONE);
        qrCaption.setVisibility(View.GONE);
        qrExpire.setVisibility(View.GONE);
        qrMessage.setVisibility(View.VISIBLE);
        qrMessage.setText(message);
    }

    /** 去掉訊息中第一個冒號（半形或全形）之前的前綴，取其後的內容。 */
    private String stripPrefix(String msg) {
        if (msg == null) return "";
        int cut = msg.indexOf(':');
        int cutFull = msg.indexOf('：');
        // The earlier of the two colon kinds wins. In "錯誤：a:b", the full-width colon comes first,
        // so the result is "a:b".
        if (cutFull >= 0 && (cut < 0 || cutFull < cut)) cut = cutFull;
        // A colon as the last character is not treated as a prefix: "Error:" is returned trimmed
        // as it is, while "Error: not found" gives "not found".
        if (cut >= 0 && cut < msg.length() - 1) {
            return msg.substring(cut + 1).trim();
        }
        return msg.trim();
    }

    /** 打 get_card 取卡號 → QrCodeGenerator 產生並顯示 QR Image。 */
    private void loadCard(String uuid) {
        JSONObject params = new JSONObject();
        try {
            // The visit's uuid is sent as apply_uuid. If building the params fails, the error is
            // only logged and the request still goes out.
            params.put("apply_uuid", uuid);
        } catch (JSONException e) {
            AppLog.debug("MyScheduleVisitDialog", "build get_card params failed", e);
        }

        new ApiRequest(settings.getTargetUrlBase(), "web-galrebex/res/card/get_card")
                .setParams(params)
                .setAccessToken(settings.getAccessToken())
                .executeAllNormal("POST", new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(JSONArray data, JSONObject rawResp) {
                        // An empty result array, or a first element that is not an object, becomes
                        // an empty object, which then ends in the "no QR" message below.
                        JSONObject obj = data.length() > 0 ? data.optJSONObject(0) : new JSONObject();
                        if (obj == null) obj = new JSONObject();
                        String cardNumber = obj.optString("card_number");
                        String endTime = obj.optString("end_time");
                        if (cardNumber == null || cardNumber.isEmpty()) {
                            showQrMessage("目前無法取得入校 QR");
                            return;
                        }
                        android.graphics.Bitmap bitmap =
                                new QrCodeGenerator((android.app.Activity) context).generate(cardNumber);
                        if (bitmap == null) {
                            showQrMessage("QR 產生失敗");
                            return;
                        }
                        qrImage.setImageBitmap(bitmap);
                        qrImage.setVisibility(View.VISIBLE);
                        qrCaption.setVisibility(View.VISIBLE);
                        qrExpire.setVisibility(View.VISIBLE);
                        // end_time is formatted the same way as the visit date but without the
                        // weekday. The message view is hidden so only the QR content shows.
                        qrExpire.setText("有效至 " + DateTools.formatDate(endTime, "yyyy/MM/dd HH:mm"));
                        qrMessage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String msg) {
                        // The error text is shown after stripPrefix removes its leading label.
                        showQrMessage(stripPrefix(msg));
                    }
                });
    }
}
