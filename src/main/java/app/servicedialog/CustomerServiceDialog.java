/*
 * Shows a customer-service dialog whose contact rows start hidden and are filled only after a
 * request for the service info returns. showCustomerServiceDialog inflates the layout, looks up
 * its views, hides the rows, starts the request and wires the copy and close buttons. On success,
 * showContactInfo fills and reveals the rows from the response object. A one-element array carries
 * the LINE id from that callback to the copy button. On failure a separate error alert appears and
 * the rows stay hidden.
 */
package app.servicedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.listener.ApiRequest;

import app.core.AppLog;
import app.core.AppGlobals;

import qrcode.QrCodeGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class CustomerServiceDialog {

    /**
     * Reads only the info object. It makes all four rows visible first, then hides the mail row
     * when the mail is blank and the LINE row when the id is blank.
     */
    private void showContactInfo(AlleTextView timeText, LinearLayout phoneLayout, LinearLayout mailLayout,
                                 LinearLayout lineLayout, Context context, AlleTextView phoneText, AlleTextView extText,
                                 AlleTextView mailText, String[] lineId, AlleTextView lineIdText, ImageView lineQrcode,
                                 JSONArray array, JSONObject info) {
        timeText.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.VISIBLE);
        mailLayout.setVisibility(View.VISIBLE);
        lineLayout.setVisibility(View.VISIBLE);
        // These fallbacks apply when the key is absent from info.
        String timeString = info.optString("contact_week", "週一至週五");
        String timeSecond = info.optString("contact_time", "08:30-12:00  13:30-17:00");
        String phone = info.optString("contact_phone", "");
        String ext = info.optString("contact_ext", "");
        String mail = info.optString("contact_mail", "");
        String id = info.optString("contact_line_at", "");
        // The app name is used both when the key is absent and when it is present but blank, which
        // is why a second check follows.
        String titleLineAt = info.optString("title_line_at", context.getResources().getString(R.string.app_name));
        if (StringUtil.isBlank(titleLineAt)) {
            titleLineAt = context.getResources().getString(R.string.app_name);
        }
        // With both defaults this shows 週一至週五 on one line and 08:30-12:00  13:30-17:00 on the
        // next.
        timeText.setText(String.format("%s\n%s", timeString, timeSecond));
        phoneText.setText(phone);
        extText.setText(ext);
        mailText.setText(mail);
        // Only the mail row hides on blank data; the phone row stays visible with an empty number.
        mailLayout.setVisibility(StringUtil.isBlank(mail) ? View.GONE : View.VISIBLE);

        // The LINE id gives the link target (its LINE add-friend link) and the QR content, so both
        // are skipped when it is blank.
        if (!StringUtil.isBlank(id)) {
            // Until this runs, the copy button copies the initial empty string.
            lineId[0] = id;
            SpannableStringBuilder ssb = new SpannableStringBuilder(titleLineAt);
            ssb.setSpan(new UnderlineSpan(), 0, titleLineAt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ContactLinkSpan("https://line.me/R/ti/p/" + id, context), 0, titleLineAt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            lineIdText.setMovementMethod(LinkMovementMethod.getInstance());
            lineIdText.setText(ssb);

            // The cast means the context must be an Activity, or a ClassCastException is thrown
            // here.
            Bitmap bitmap = new QrCodeGenerator((Activity) context).generate(id);
            lineQrcode.setImageBitmap(bitmap);
            lineQrcode.setVisibility(View.VISIBLE);
        } else {
            lineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The context must be an Activity, because showContactInfo casts it for the QR generator.
     */
    public void showCustomerServiceDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_customer_service, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        //初始化物件
        ImageView picTitle = view.findViewById(R.id.pic_title);
        AlleTextView titleText = view.findViewById(R.id.tv_title);
        AlleTextView phoneTimeText = view.findViewById(R.id.timeText);
        LinearLayout phoneLayout = view.findViewById(R.id.layout_phone);
        ImageView picPhone = view.findViewById(R.id.pic_phone);
        AlleTextView phoneText = view.findViewById(R.id.tv_phone);
        AlleTextView extText = view.findViewById(R.id.extentText);
        LinearLayout mailLayout = view.findViewById(R.id.layout_mail);
        ImageView picMail = view.findViewById(R.id.pic_mail);
        AlleTextView mailText = view.findViewById(R.id.tv_mail);
        View copyLayout = view.findViewById(R.id.linear_copy);
        LinearLayout lineLayout = view.findViewById(R.id.layout_line);
        ImageView picLine = view.findViewById(R.id.pic_line);
        AlleTextView lineIdText = view.findViewById(R.id.tv_line);
        View copyLineIdLayout = view.findViewById(R.id.linear_copyLine);
        ImageView lineQrcode = view.findViewById(R.id.pic_line_qrcode);
        View cardButton = view.findViewById(R.id.cardview_cancel);

        // Hiding every row up front means a failed request leaves only the title and buttons
        // visible.
        phoneTimeText.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        mailLayout.setVisibility(View.GONE);
        lineLayout.setVisibility(View.GONE);

        // A one-element array is used because lambdas can capture only effectively final locals,
        // yet the success callback must pass the id to the copy listener.
        final String[] lineId = {""};

        JSONObject params = new JSONObject();
        // put with a non-null key should not throw here; if it does, the exception is only logged
        // and the request is still sent.
        try {
            params.put("method", "getCustomerServiceInfo");
        } catch (JSONException e) {
            AppLog.debug("ServiceDialog", e.toString());
        }

        // The target URL base goes in as the account id. The success and failure listeners below
        // decide what the dialog ends up showing.
        new ApiRequest()
                .setMode(0)
                .setAttempts(1)
                .setAccountId(AppGlobals.getInstance().getTargetUrlBase())
                .setApiName("web-app_program/rest/service/customer_service_info")
                .setUrl("getCustomerServiceInfo")
                .setParams(params)
                .setSuccessListener((array, info) -> {
                    showContactInfo(phoneTimeText, phoneLayout, mailLayout, lineLayout, context, phoneText, extText, mailText, lineId, lineIdText, lineQrcode, array, info);
                })
                .setFailureListener(info -> {
                    // The failure alert opens on top of the customer-service dialog, which stays
                    // open.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error)
                            .setMessage("客服資訊取得失敗")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }).execute();

        // Copies whatever the mail view currently shows, which is an empty string before a
        // successful response.
        copyLayout.setOnClickListener(v -> {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(mailText.getText().toString());
            Toast.makeText(context, "已複製到剪貼簿", Toast.LENGTH_SHORT).show();
        });

        copyLineIdLayout.setOnClickListener(v -> {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Reads the shared array when clicked, so it copies the id set by the latest success
            // callback.
            cmb.setText(lineId[0]);
            Toast.makeText(context, "已複製到剪貼簿", Toast.LENGTH_SHORT).show();
        });

        cardButton.setOnClickListener(v -> dialog.dismiss());

        // The dialog is shown after the request is started; rows appear whenever showContactInfo
        // runs.
        dialog.show();
    }
}
