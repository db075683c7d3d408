/*
 * Runs a continuous camera barcode scanner and sends each decoded text down one route chosen by
 * its content: an SSO login, a web-login authorization deep link, clinic deep links, a token check
 * whose result goes back to the caller, or a dialog for unsupported codes. When feature flag 3 is
 * on, the screen can also switch to a panel showing the user's own QR code, which pauses the
 * camera. Each read pauses the scanner, and a two-second timer resumes it. Network answers come
 * back through the UploadResultListener callbacks, which close the loading dialog, show results,
 * and can open a two-step parent–student binding dialog. onCreate must run findViews, setupHint,
 * setupClickListeners and initScanner in that order, because each step uses views or objects set
 * by the one before.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import app.clinic.LoveClinicHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ClmUtils;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import api.PointUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import base.BaseActivity;

import app.ui.DeepLinkUtils;
import app.ui.StyledDialogBuilder;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.Size;

import app.listener.UploadResultListener;

import api.client.ApiRequest;

import qrcode.QrCodeGenerator;

import app.feature.FeatureFlags;

import user.UserInfo;

import app.core2.AccountManager;
import app.core2.TeacherClassStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class QrcodeCheckActivity extends BaseActivity implements UploadResultListener, BarcodeCallback {
    /**
     * Keeps only the simple class name for log lines: text after the last dot, so
     * "a.b.QrcodeCheckActivity" becomes "QrcodeCheckActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals schoolConfig;
    private UserInfo userSession;
    private LoadingDialog loadingDialog;
    private final Calendar calendar = Calendar.getInstance();
    private LinearLayout qrcodeButton;
    private LinearLayout scanButton;
    private ConstraintLayout qrcodeLayout;
    private ImageView qrcodeImage;
    private AlleTextView mailTextView;
    private AlleTextView titleView;
    private DecoratedBarcodeView barcodeView;
    private CaptureManager captureManager;
    private ImageView backButton;
    /**
     * Created in initScanner, so restartCountdown, barcodeResult and onDestroy depend on
     * initScanner having run first.
     */
    private CountDownTimer timeoutTimer;

    /**
     * Short haptic feedback for every decoded code, given right after the scanner is paused.
     */
    private void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getApplication().getSystemService(getApplication().VIBRATOR_SERVICE);
        long dot = 100;
        // 震動時間（毫秒）
        vibrator.vibrate(dot);
    }

    /**
     * Stops the camera preview, then starts the two-second timer whose onFinish resumes it, so the
     * same code is not decoded again at once.
     */
    private void restartCountdown() {
        pauseScanner();
        timeoutTimer.start();
    }

    /**
     * Used as the title of the dialog shown when a scanned code matches no known route; filled in
     * by setupHint.
     */
    private String hintMessage = "";
    /**
     * Both mode buttons start hidden. Only the branch for flag 3 without the love-clinic extra
     * builds the user's QR code and shows the buttons, so in every other case the user can only
     * scan.
     */
    private void setupHint(){
        qrcodeButton.setVisibility(View.GONE);
        scanButton.setVisibility(View.GONE);
        // The love-clinic extra takes precedence: it only changes the title, and the QR panel
        // stays unavailable even when flag 3 is on.
        if(getIntent().getBooleanExtra("is_love_clinic", false)){
            titleView.setText("請掃碼");
        }
        else if (FeatureFlags.isEnabled(3)) {
            String mail = AccountManager.getInstance(this).getCurrentUser().getAccountId().concat("@school.example");
            QrCodeGenerator generatedCode = new QrCodeGenerator(this);
            Bitmap qrCode = generatedCode.generate(mail);
            qrcodeImage.setImageBitmap(qrCode);
            mailTextView.setText(mail);
            qrcodeButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
        }

        // A caller can supply its own text for unsupported codes; without that extra the built-in
        // message is used.
        if (getIntent().hasExtra("hintMessage")){
            hintMessage = getIntent().getStringExtra("hintMessage");
        }
        else{
            hintMessage = "不支援的條碼格式";
        }
    }

    /**
     * The two mode buttons are the only place that switches between QR display and scanning.
     * onCreate and onResume replay them with performClick, so the visibility of qrcodeLayout is
     * the record of the current mode.
     */
    private void setupClickListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        qrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrcodeLayout.setVisibility(View.VISIBLE);
                // The camera is stopped while the user's own QR code is shown.
                pauseScanner();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrcodeLayout.setVisibility(View.INVISIBLE);
                // Hides the QR panel and restarts the preview, if it is not already running.
                resumeScanner();
            }
        });
    }

    /**
     * Must run after setContentView, since every later step uses these views.
     */
    private void findViews(){
        qrcodeButton = findViewById(R.id.qrcodeBtn);
        scanButton = findViewById(R.id.scanBtn);
        qrcodeLayout = findViewById(R.id.qrcodeLayout);
        qrcodeImage = findViewById(R.id.qrcodePic);
        mailTextView = findViewById(R.id.mailText);
        titleView = findViewById(R.id.tv_title);
        barcodeView = findViewById(R.id.barcode_scanner);
        backButton = findViewById(R.id.doBack);
    }

    /**
     * CaptureManager reads scanner options from the launching intent and any saved state.
     * decodeContinuous makes barcodeResult fire for every decode rather than once, which is why
     * the pause-and-timer scheme exists. The status text and viewfinder overlay are hidden, and
     * the framing rectangle is set to the screen size from schoolConfig, so the whole preview is
     * scanned.
     */
    private void initScanner(Bundle savedInstanceState){
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        barcodeView.decodeContinuous(this);
        barcodeView.getStatusView().setVisibility(View.GONE);
        barcodeView.getViewFinder().setVisibility(View.GONE);
        barcodeView.getBarcodeView().setVisibility(View.VISIBLE);
        barcodeView.getBarcodeView().setFramingRectSize(new Size(schoolConfig.getScreenWidth(), schoolConfig.getScreenHeight()));
        // Lasts 2000 ms with ticks every 100 ms. The ticks are ignored; only onFinish matters, and
        // it brings the camera back.
        timeoutTimer = new CountDownTimer(2 * 1000, 100) {
            public void onTick(long millisUntilFinished) {
                // do nothing.
            }

            public void onFinish() {
                resumeScanner();
            }
        };
    }

    /**
     * Supplies the phone number shown in the binding prompt and is copied as the base of the
     * binding request, so it must be set before showRegDialog runs.
     */
    private JSONObject userInfo;
    /**
     * Holds the last scanned SSO code; the getSSOToken callback appends a uuid to it to build the
     * URL it calls.
     */
    private String scannedCode = "";
    /**
     * Mode 1 lists distinct students; mode 2 lists the parent records of the chosen student.
     * RegAdapter reads this value on every bind to choose its columns.
     */
    private int mode = 1;
    /**
     * The list RegAdapter currently shows. It is replaced, not edited, when the mode changes, so
     * each replacement must be followed by notifyDataSetChanged.
     */
    private ArrayList regItems;
    /**
     * Keys students as year_classno_no, for example "110_3_5", so that several parent records for
     * one student become one row. LinkedHashMap keeps first-insertion order. A later record with
     * the same key replaces the stored object but keeps its position.
     */
    private final LinkedHashMap regItemsByKey = new LinkedHashMap();
    private JSONObject selectedStudent;
    /**
     * Step one lists distinct students with the first selected. Confirm in mode 1 fixes the
     * choice, shows the student header and lists that student's raw records. Confirm in mode 2
     * sends the binding. The list objects are the same instances held in jsonArray and the map, so
     * selected flags set in one step are still there when the other list is shown.
     */
    private void showRegDialog(JSONArray jsonArray) throws JSONException {
        mode = 1;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_qrcode_par_reg, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view);
        AlleTextView contentText = view.findViewById(R.id.contentText);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);
        RelativeLayout stdLayout = view.findViewById(R.id.stdLayout);
        AlleTextView noText = view.findViewById(R.id.noText);
        AlleTextView nameText = view.findViewById(R.id.nameText);
        AlleTextView classText = view.findViewById(R.id.classText);
        AlleTextView reselectBtn = view.findViewById(R.id.reselectBtn);

        String phoneNo = userInfo.optString("phone");
        String content = String.format("確定把手機號碼：%s，與下列同學進行資料綁定驗證嗎？", phoneNo);

        stdLayout.setVisibility(View.GONE);
        reselectBtn.setVisibility(View.GONE);

        // Marks only index 0 as selected at first, so confirming without a tap picks the first
        // record.
        for (int i = 0; i < jsonArray.length(); i ++) {
            JSONObject data = jsonArray.getJSONObject(i);
            if (i == 0) {
                data.put("selected", true);
                selectedStudent = data;
            }
            String key = String.format("%s_%s_%s", data.optString("year"), data.optString("classno"), data.optString("no"));
            regItemsByKey.put(key, data);
        }
        // Builds the mode-1 list from the deduplicated map values in insertion order.
        regItems = new ArrayList<>(regItemsByKey.values());
        RegAdapter adapter = new RegAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        contentText.setText(content);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1) {
                    mode = 2;
                    // Finds the flagged row. If none is flagged, selectedStudent keeps its earlier
                    // value, which starts as the first record.
                    for (int i = 0; i < regItems.size(); i ++) {
                        JSONObject item = (JSONObject) regItems.get(i);
                        if (item.optBoolean("selected")) {
                            selectedStudent = item;
                            break;
                        }
                    }

                    reselectBtn.setVisibility(View.VISIBLE);
                    stdLayout.setVisibility(View.VISIBLE);
                    String year = selectedStudent.optString("year");
                    String classno = selectedStudent.optString("classno");
                    String yearAndClassno = year + classno;
                    // The class name is looked up by year and class number joined together, for
                    // example "3" and "05" give "305".
                    String classname = TeacherClassStore.getInstance(QrcodeCheckActivity.this).getClassName(yearAndClassno);
                    String no = selectedStudent.optString("no");
                    String noLabel = no + "號";
                    String name = selectedStudent.optString("stdname");

                    noText.setText(noLabel);
                    nameText.setText(name);
                    classText.setText(classname);

                    // The selected student came from jsonArray, so at least one record always
                    // matches and get(0) has an element. Any other exception is ignored and the
                    // list stays as built.
                    try {
                        regItems = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i ++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            String tempYear = obj.optString("year");
                            String tempClassno = obj.optString("classno");
                            String tempNo = obj.optString("no");
                            if (tempYear.equals(year) && tempClassno.equals(classno) && tempNo.equals(no)) {
                                regItems.add(obj);
                            }
                        }
                        // Leaves exactly one parent record selected, the first match, so mode-2
                        // confirm always has a choice.
                        for (int i = 0; i < regItems.size(); i ++) {
                            ((JSONObject)regItems.get(i)).put("selected", false);
                        }
                        ((JSONObject)regItems.get(0)).put("selected", true);
                        selectedStudent = (JSONObject) regItems.get(0);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        //do nothing...
                    }

                } else {
                    // Mode 2 builds the request from a copy of userInfo made by a string round
                    // trip, so the stored object is not changed. It adds the chosen record's
                    // stdid, parname and parlibno, plus the current user's school, year and
                    // semester, and the server base URL.
                    try {
                        //取值
                        for (int i = 0; i < regItems.size(); i ++) {
                            JSONObject item = (JSONObject) regItems.get(i);
                            if (item.optBoolean("selected")) {
                                selectedStudent = item;
                                break;
                            }
                        }

                        JSONObject json = new JSONObject(userInfo.toString());
                        json.put("method", "qrcodeParReg");
                        json.put("stdid", selectedStudent.opt("stdid"));
                        json.put("parname", selectedStudent.opt("parname"));
                        json.put("parlibno", selectedStudent.opt("parlibno"));
                        json.put("schname", AccountManager.getInstance(QrcodeCheckActivity.this).getCurrentUser().getSchoolName());
                        json.put("server_url", schoolConfig.getTargetUrlBase());
                        json.put("seyear", AccountManager.getInstance(QrcodeCheckActivity.this).getCurrentUser().getSchoolYear());
                        json.put("sesem", AccountManager.getInstance(QrcodeCheckActivity.this).getCurrentUser().getSemester());
                        submitParReg(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Returns to the mode-1 list built from the map. Selected flags stay as the last step left
        // them, because the objects are shared.
        reselectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 1;
                stdLayout.setVisibility(View.GONE);
                reselectBtn.setVisibility(View.GONE);
                regItems = new ArrayList<>(regItemsByKey.values());
                adapter.notifyDataSetChanged();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Closing only dismisses the dialog. mode, regItems and the key map keep their values.
        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads the outer regItems and mode at bind time rather than holding its own copy, so outer
     * code must call notifyDataSetChanged after replacing the list or changing the mode.
     */
    public class RegAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public RegAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.dialog_qrcode_par_reg_item, parent, false);
            ItemHolder holder = new ItemHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder h = (ItemHolder) holder;

            JSONObject item = (JSONObject) regItems.get(position);
            boolean selected = item.optBoolean("selected");
            // The row's selected state follows the item's "selected" flag, which the click handler
            // below keeps to one item.
            h.itemLayout.setSelected(selected);

            if (mode == 1) {
                String year = item.optString("year");
                String classno = item.optString("classno");
                String yearAndClassno = year + classno;
                String classname = TeacherClassStore.getInstance(context).getClassName(yearAndClassno);
                String no = item.optString("no") + "號";
                String name = item.optString("stdname");

                h.classLabel.setText(classname);
                h.numberLabel.setText(no);
                h.nameLabel.setText(name);

            } else {
                String parno = item.optString("parlibno");
                // Turns the parent library code into a relationship label through schoolConfig.
                String relation = schoolConfig.getRelationCode(parno);

                String parname = item.optString("parname");
                String phone = item.optString("phone");

                h.classLabel.setText(relation);
                h.numberLabel.setText(parname);
                h.nameLabel.setText(phone);
            }
        }

        @Override
        public int getItemCount() {
            return regItems.size();
        }

        /**
         * A click clears every flag and sets only the clicked row's, keeping exactly one
         * selection. getAdapterPosition is negative when the holder is no longer bound to a
         * position, and the guard skips those clicks.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            AlleTextView classLabel;
            AlleTextView numberLabel;
            AlleTextView nameLabel;

            ItemHolder(View v) {
                super(v);
                itemLayout = v.findViewById(R.id.layout);
                classLabel = v.findViewById(R.id.classText);
                numberLabel = v.findViewById(R.id.noText);
                nameLabel = v.findViewById(R.id.nameText);

                // Item Click listener
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() >= 0) {
                            try {
                                for (int i = 0; i < regItems.size(); i ++) {
                                    ((JSONObject)regItems.get(i)).put("selected", false);
                                }
                                ((JSONObject)regItems.get(getAdapterPosition())).put("selected", true);
                                notifyDataSetChanged();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks the preview state first, so overlapping calls from buttons, the timer and lifecycle
     * methods do not resume the capture manager twice in a row.
     */
    private void resumeScanner() {
        if (!barcodeView.getBarcodeView().isPreviewActive()) {
            captureManager.onResume();
        }
    }

    /**
     * Same guard in the other direction: the capture manager is paused only when the preview is
     * actually running.
     */
    private void pauseScanner() {
        if (barcodeView.getBarcodeView().isPreviewActive()) {
            captureManager.onPause();
        }
    }

    /**
     * Shows a loading dialog and sends a request whose body holds only the method name, using the
     * stored base URL and access token. The onResult or onResultArray callback dismisses the
     * dialog later.
     */
    private void startSsoLogin() {
        loadingDialog = new LoadingDialog(this);
        String loadingString = getString(R.string.loading);
        loadingDialog.setMessage(loadingString);
        loadingDialog.show();

        //開始查詢
        String code = "ntpc_sso_login";
        PointUtil pointUtil = new PointUtil(this);
        JSONObject json = new JSONObject();
        try {
            json.put("method", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pointUtil.sendSsoLogin(schoolConfig.getTargetUrlBase(), json, schoolConfig.getAccessToken());
    }

    /**
     * The loading dialog cannot be cancelled, so the user cannot leave it while the binding
     * request is pending. The listener callbacks dismiss it.
     */
    private void submitParReg(JSONObject json) {
        loadingDialog = new LoadingDialog(this);
        String loadingString = getString(R.string.loading);
        loadingDialog.setMessage(loadingString);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        PointUtil pointUtil = new PointUtil(this);
        pointUtil.sendParReg(schoolConfig.getTargetUrlBase(), json, schoolConfig.getAccessToken());
    }

    /**
     * Reads the scanned text as JSON and sends its token with a GET request. On success the first
     * response row's schno and schname go back to the caller as RESULT_OK with a lornevex_apply
     * flag. An empty response gives empty strings. A server error shows a dialog that closes the
     * page on confirm. Text that is not JSON is logged and the page closes at once.
     */
    private void validateLorneVexToken(final String lorneVexLoginStr) {
        try {
            String token = new JSONObject(lorneVexLoginStr).optString("token");

            JSONObject postJson = new JSONObject();
            postJson.put("token", token);

            String url = ClmUtils.buildUrl("b/clm2/{router}/{auth}/lorneVexAuth/r/validateApplyToken");
            new ApiRequest(schoolConfig.getTargetUrlBase(), url)
                    .setParams(postJson)
                    .setAccessToken(schoolConfig.getAccessToken())
                    .executeRequest("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject params) {
                            AppLog.debug(logTag, "validateApplyToken = " + response.toString());

                            JSONObject data = new JSONObject();
                            if (response.length() > 0) {
                                data = response.optJSONObject(0);
                            }

                            Intent intent = new Intent();
                            intent.putExtra("lornevex_apply", true);
                            intent.putExtra("schno", data.optString("schno"));
                            intent.putExtra("schname", data.optString("schname"));
                            QrcodeCheckActivity.this.setResult(RESULT_OK, intent);
                            QrcodeCheckActivity.this.exitPage();
                        }

                        @Override
                        public void onError(String message) {
                            AppLog.error(logTag, "validateApplyToken fail = " + message);

                            StyledDialogBuilder.with(QrcodeCheckActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(message)
                                    .setConfirmButton("確定", view -> closeOnConfirm(view))
                                    .show();
                        }

                        private void closeOnConfirm(View view) {
                            QrcodeCheckActivity.this.exitPage();
                        }
                    });
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_validateApplyToken error", e);
            exitPage();
        }
    }

    /**
     * The single exit path used by back, dialogs and callbacks.
     */
    private void exitPage() {
        finish();
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * Called for every decoded frame. It pauses the scanner, restarts the timer and vibrates
     * first, then tests the routes in order; only the first match runs. For example, a "par" user
     * who is not clinic staff and scans an SSO code fails the first two role checks, falls through
     * the others and gets the unsupported-code dialog.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        AppLog.debug(logTag, "barcodeResult = " + result);
        restartCountdown();
        vibrateDevice();
        String barcodeResult = result.getText();
        // An SSO login needs flag 3, the qrcode.ashx marker, exactly this host and a sch or std
        // role.
        if (FeatureFlags.isEnabled(3)
                && barcodeResult.contains("qrcode.ashx")
                && "sso.ntpc.edu.tw".equals(Uri.parse(barcodeResult).getHost())
                && (userSession.getRole().equals("sch") || userSession.getRole().equals("std"))) {
            scannedCode = barcodeResult;
            startSsoLogin();
        } else if (barcodeResult.contains("app_authorize_weblogin_deeplink.jsp")
                && (userSession.getRole().equals("sch")
                || userSession.getRole().equals("std")
                || (LoveClinicHelper.isLoveClinicStaff() && (userSession.getRole().equals("par") || userSession.getRole().equals("crd"))))) {

            // The uuid from the query string goes to the web-login authorization deep link, tagged
            // as coming from a QR code.
            String uuidValue = Uri.parse(barcodeResult).getQueryParameter("uuid");
            AppLog.debug(logTag, "多因子登入-QRCode: " + uuidValue);

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("uuid", uuidValue);
                jsonData.put("auth_type", "qrcode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DeepLinkUtils.dispatch(this, "app_authorize_weblogin", jsonData);
        } else if (barcodeResult.contains("/web-schsearch/public/love_clinic.jsp")) {
            // The sn parameter of the clinic receipt link is passed to the love_clinic deep link.
            String snValue = Uri.parse(barcodeResult).getQueryParameter("sn");
            AppLog.debug(logTag, "愛心診所單據-Code: " + snValue);

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("sn", snValue);
                jsonData.put("auth_type", "qrcode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DeepLinkUtils.dispatch(this, "love_clinic", jsonData);
        } else if (barcodeResult.contains("/web-schsearch/public/love_clinic_form_to_doc.jsp")) {
            try {
                String uuidValue = Uri.parse(barcodeResult).getQueryParameter("uuid");
                AppLog.debug(logTag, "家長複檢單uuid: " + uuidValue);

                JSONObject jsonData = new JSONObject();
                jsonData.put("uuid", uuidValue);

                // When the caller passed a portal_sight extra, it is parsed as JSON and forwarded.
                // A parse failure is caught below, and nothing is dispatched.
                if(getIntent().hasExtra("portal_sight")){
                    jsonData.put("portal_sight", new JSONObject(getIntent().getStringExtra("portal_sight")));
                }

                DeepLinkUtils.dispatch(this, "love_clinic_par_form", jsonData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (barcodeResult.contains("LorneVexApply")) {
            // Cancelling the timer keeps the camera off for the whole token check, since that
            // route always ends by closing the page.
            timeoutTimer.cancel();
            pauseScanner();
            validateLorneVexToken(barcodeResult);
        } else {
            // The scanner is already paused here; confirming the dialog closes the page.
            new AlertDialog.Builder(this)
                    .setTitle(hintMessage)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            QrcodeCheckActivity.this.exitPage();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // schoolConfig and userSession are set before the views and scanner that use them. The
        // final performClick hides the QR panel and starts the preview.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_check);

        schoolConfig = AppGlobals.getInstance();
        userSession = AccountManager.getInstance(this).getCurrentUser();
        findViews();

        //取得設定提示訊息
        setupHint();

        //設定點擊事件
        setupClickListeners();

        //設定條碼偵測
        initScanner(savedInstanceState);

        scanButton.performClick();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so its onFinish cannot resume the capture manager after it has
        // been destroyed.
        super.onDestroy();
        pauseScanner();
        timeoutTimer.cancel();
        captureManager.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the screen is not in front.
        pauseScanner();
    }

    /**
     * Restores the mode the user was in. If the QR panel was showing, the camera stays off.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (qrcodeLayout.getVisibility() == View.VISIBLE) {
            qrcodeButton.performClick();
        } else {
            scanButton.performClick();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the capture manager's state, which initializeFromIntent reads back on recreation.
        captureManager.onSaveInstanceState(outState);
    }

    /**
     * Assumes a loading dialog was created earlier by startSsoLogin or submitParReg. Every object
     * result is shown as a notice with the text after the first colon, so "E01:資料錯誤" shows "資料錯誤".
     * With no colon, indexOf returns -1 and substring(0) keeps the whole message.
     */
    @Override
    public void onResult(JSONObject para, String ApiName) {
        AppLog.debug(logTag, "ApiName = " + ApiName + " para = " + para);
        loadingDialog.dismiss();
        switch (ApiName) {
            default:
                try {
                    String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
                    int index = message.indexOf(":");
                    message = message.substring(index + 1);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject json) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + ApiName + " para = " + para);
        switch (ApiName) {
            // Appends the returned uuid to the scanned SSO code and calls that URL. The call runs
            // on a background thread because postSsoToken blocks and Android does not allow
            // network calls on the main thread. Only success shows a dialog, posted back to the UI
            // thread; a failure shows nothing.
            case "getSSOToken":
                loadingDialog.dismiss();
                String uuid = json.optString("uuid");
                String url = scannedCode + uuid;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (postSsoToken(url)) {
                            //開啟成功訊息
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(QrcodeCheckActivity.this)
                                            .setTitle(R.string.notice)
                                            .setMessage("登入成功")
                                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    QrcodeCheckActivity.this.exitPage();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                }).start();
                break;
            // Opens the binding dialog with the returned student records.
            case "getReg":
                loadingDialog.dismiss();
                showRegDialog(para);
                break;
            // Success only when the first element's value is 1. An empty array or any other value
            // dismisses the loading dialog and shows nothing.
            case "insertReg":
                loadingDialog.dismiss();
                if (para.length() > 0 && para.getJSONObject(0).optInt("value") == 1) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("新增成功")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    QrcodeCheckActivity.this.exitPage();
                                }
                            })
                            .show();
                }
                break;
            // Results with other names do not dismiss the loading dialog.
            default:
                break;
        }
    }

    /**
     * Sends a blocking GET and returns true only for a 2xx status. try-with-resources closes the
     * response. An IOException is printed and gives false, so it must be called off the main
     * thread.
     */
    public boolean postSsoToken(String url) {
        OkHttpClient ok = new OkHttpClient();
        Request okRequest = new Request.Builder()
                .url(url)
                .build();
        try (Response okResponse = ok.newCall(okRequest).execute()) {
            AppLog.debug(logTag, "okResponse = " + okResponse);
            if (okResponse.isSuccessful()) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
