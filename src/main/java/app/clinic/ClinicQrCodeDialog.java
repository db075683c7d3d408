/*
 * Shows a non-cancelable dialog with a QR code for one student's clinic result notice.
 * Construction captures the current user as the parent and fills the school, student and form
 * labels. It then builds a request object from clinicData and the parent and submits it to the QR
 * service. When the service answers, the uuid in its extra object is placed in a form URL, which
 * is rendered to a bitmap and shown. On failure a toast appears and the image stays empty.
 */
package app.clinic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.listener.ApiCallback;
import app.ui.ViewStyler;

import qrcode.QrCodeGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class ClinicQrCodeDialog extends Dialog {
    private final String tag = "ClinicQRcodeDialog";
    private Context context;
    private final AppGlobals config;
    /**
     * Taken from the current account at construction; it supplies parid and parname for the
     * request.
     */
    private UserInfo parentInfo;

    private LinearLayout dialogLayout;
    private ImageView closeBtn;
    private LinearLayout titleLayout;
    private AlleTextView tvTitle,tvSchoolName,tvStudentName,tvFormName;
    private ImageView qrCodeImage;

    private JSONObject clinicData;

    public ClinicQrCodeDialog(Context context,JSONObject clinicData) {
        super(context);
        setContentView(R.layout.dialog_clinic_qrcode); // 對應 XML 檔名

        this.context = context;
        this.config = AppGlobals.getInstance();
        this.parentInfo = AccountManager.getInstance().getCurrentUser();

        this.clinicData = clinicData;
        AppLog.debug(tag,"clinicData = "+this.clinicData);

        setupWindow();
    }

    private void setupWindow() {
        setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Width is 90% of config.getScreenWidth(); for example, 1000 gives 900.
            int width = (int)(config.getScreenWidth() * 0.9);
            layoutParams.width = width;
            // Unlike the width, the height follows the content.
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(layoutParams);
        }

        // populateViews runs last because it writes to the views bound just before it and then
        // starts the request.
        bindViews();
        applyStyles();
        bindListeners();
        populateViews();
    }

    private void bindViews() {
        dialogLayout = findViewById(R.id.dialog_layout);
        closeBtn = findViewById(R.id.close_btn);

        titleLayout = findViewById(R.id.title_layout);
        tvTitle = findViewById(R.id.tv_title);
        tvSchoolName = findViewById(R.id.tv_schname);
        tvStudentName =  findViewById(R.id.tv_stdname);
        tvFormName =findViewById(R.id.tv_formname);

        qrCodeImage = findViewById(R.id.img_qrcode);
    }

    private void applyStyles() {
        ViewStyler.with(context)
                .backgroundColor(Color.WHITE)
                .cornerRadius(22.0F)
                .applyTo(dialogLayout);

        ViewStyler.with(context)
                .backgroundColor("#F0F0F0")
                .cornerRadii(22.0F, 22.0F, 0.0F, 0.0F)
                .applyTo(titleLayout);
    }

    private void bindListeners() {
        closeBtn.setOnClickListener(view -> onCloseClicked(view));
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void populateViews() {
        try {
            // The school name is read from the current account at this moment, while the parent id
            // and name come from parentInfo, which was captured in the constructor.
            String schoolName = AccountManager.getInstance().getCurrentUser().getSchoolName();
            String stdName = clinicData.optString("stdname");
            String chk_type_noti_str = clinicData.optString("chk_type_noti_str");
            tvSchoolName.setText(schoolName);
            tvStudentName.setText(stdName);
            // The form label is the chk_type_noti_str value followed by a fixed suffix; when the
            // key is missing, only the suffix shows.
            tvFormName.setText(chk_type_noti_str + "結果通知單");

            JSONObject parData = new JSONObject();
            parData.put("seyear",clinicData.optString("seyear"));
            parData.put("sesem",clinicData.optString("sesem"));
            parData.put("parid",parentInfo.getUserId());
            parData.put("parname",parentInfo.getName());

            JSONObject clinic = new JSONObject();
            clinic.put("uuid", clinicData.optString("uuid"));
            clinic.put("schno", clinicData.optString("schno"));
            clinic.put("classid", clinicData.optString("classid"));
            clinic.put("classname", clinicData.optString("classname"));
            clinic.put("seat", clinicData.optString("seat"));
            // stdid is read as an int, so a missing or non-numeric value becomes 0; every other
            // clinic field is copied as a string.
            clinic.put("stdid", clinicData.optInt("stdid"));
            clinic.put("stdname", clinicData.optString("stdname"));
            clinic.put("chk_type", clinicData.optString("chk_type"));

            // The list holds exactly one clinic entry, built from this dialog's data.
            JSONArray clinicList = new JSONArray();
            clinicList.put(clinic);

            // Resulting shape: {"parData": {seyear, sesem, parid, parname}, "clinic_list":
            // [clinic]}.
            JSONObject qrcodeData = new JSONObject();
            qrcodeData.put("parData", parData);
            qrcodeData.put("clinic_list", clinicList);

            AppLog.debug(tag,"qrcodeData = "+qrcodeData);
            submitQrRequest(qrcodeData);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void submitQrRequest(JSONObject qrcodeData) {
        try {
            // Adds the method name to the caller's object in place before sending.
            qrcodeData.put("method", "love_clinic_par_qrcode");

            // The request is named loveClinicParQrcode and is sent with the stored access token to
            // the insert path under the target base URL.
            new ApiRequest3((new ApiCallback() {
                @Override
                public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray userArr) {
                    AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + userArr + " extra = " + extra);
                    // optString gives an empty string when extra has no uuid, and the QR is then
                    // built for a URL whose uuid parameter is empty.
                    String uuid = extra.optString("uuid");
                    String qrCodeBaseUrl = getQrUrl(uuid);

                    // The stored context is cast to Activity here, so this dialog must be created
                    // with an Activity context for the QR bitmap to be produced.
                    Bitmap qrcode_bitamp = new QrCodeGenerator((Activity) context).generate(qrCodeBaseUrl);
                    qrCodeImage.setImageBitmap(qrcode_bitamp);

                }

                @Override
                public void onFailure(String apiName, String returnCode, JSONObject extra) {
                    AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra);
                    // On failure the dialog stays open without a QR image until the close button
                    // is pressed.
                    Toast.makeText(context, "取得Qrcode資料失敗", Toast.LENGTH_SHORT).show();
                }
            })).request("loveClinicParQrcode",config.getTargetUrlBase(),"web-app_program/service/oauth_data/qrcode_sso/insert",qrcodeData,config.getAccessToken());

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds the link encoded in the QR. The form page path is appended directly to the target
     * base URL with no separator added, then a URL-encoded uuid query parameter follows. For
     * example, uuid "abc" gives the base followed by
     * web-schsearch/public/love_clinic_form_to_doc.jsp?uuid=abc.
     */
    private String getQrUrl(String uuid) {
        // 取得 QR code 內容網址
        Uri uri = Uri.parse(config.getTargetUrlBase() + "web-schsearch/public/love_clinic_form_to_doc.jsp").buildUpon()
                .appendQueryParameter("uuid", uuid)
                .build();

        String urlString = uri.toString();

        // 輸出 URL
        return urlString;
    }

}
