/*
 * Runs a guard-side form for registering a school visitor against a web-guard REST service, using
 * origin, uuid and school number read from an intent URI. On start it fires school, reason and
 * semester requests; the semester reply chains into the department-and-staff request, and that
 * reply chains into a visitor lookup keyed by the signed-in user's id. Every reply arrives through
 * onResultArray, or onResult on error, keyed by API name. All requests share one progress dialog
 * that any reply dismisses. The shared formData object collects the chosen reason, department,
 * staff member and temperature, is filled from lookups, and after validation is sent whole as the
 * addVisitor request.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core2.AccountManager;

import api.GuardApi;

import base.BaseActivity;

import app.core.AppLog;
import app.core.AppGlobals;

import app.download.FileUtil;

import flow.FlowViewHolder;

import headshot.PermissionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.listener.UploadResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.permission2.PermissionUtil;

import qrcode.QrCodeGenerator;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class GuardAddVisitorRest extends BaseActivity implements UploadResultListener {

    /**
     * Log tag made of the class name without its package, e.g. "a.b.GuardAddVisitorRest" becomes
     * "GuardAddVisitorRest", since lastIndexOf(".") + 1 starts just after the final dot.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals settings;
    private UserInfo user;
    /**
     * Taken from the schno query parameter and sent as schno with every request.
     */
    private String schoolNo;
    /**
     * One dialog shared by every request: each request shows it and any reply, success or error,
     * dismisses it, so with several requests in flight the first reply hides it. The click handler
     * also reads it as a busy flag.
     */
    private ProgressDialog progressDialog;
    private final File imageFile = null;
    private FileUtil dialogHelper;
    private PermissionChecker loader;
    private LayoutInflater inflater;
    /**
     * Query values from the intent URI; origin is passed to every GuardApi request together with
     * the service path.
     */
    private String origin;
    private String uuid;
    private String schoolName;

    /**
     * Server lists: reasons from getReason, departments (each carrying a tea_list of staff) from
     * getDeptAndTea, and the staff of the current department, which replaces personArray whenever
     * a department is picked or a lookup resolves one.
     */
    private JSONArray reasonArray = new JSONArray();
    private JSONArray deptArray = new JSONArray();
    private JSONArray personArray = new JSONArray();
    /**
     * Form state shared by pickers, lookups and submit. Keys such as reason, interview_dept_id,
     * interview_id and temperature exist only once chosen or loaded, and validateAndSubmit tests
     * them with has(), so removing a key is how a choice is cleared.
     */
    private final JSONObject formData = new JSONObject();


    private LinearLayout contentLayout;
    private AlleTextView personCountMaxText;
    private AlleTextView personCountMinText;

    private EditText phoneEdit;
    private EditText idnoEdit;
    private EditText carEdit;
    private EditText nameEdit;
    private EditText personCountEdit;
    private TagFlowLayout reasonFlowLayout;
    private RelativeLayout deptLayout;
    private RelativeLayout personLayout;
    private AlleTextView deptText;
    private AlleTextView personText;
    private LinearLayout confirmLayout;
    private AlleTextView remindText;
    private RelativeLayout photoRelative;
    private LinearLayout addPicLayout;
    private ImageView photoImg;
    private ImageView deletePhotoImg;
    private AlleTextView addByText;
    private ImageView idnoImg;
    private CardView cardNfc;
    private RelativeLayout temperatureLayout;
    private AlleTextView temperatureText;
    private AlleTextView confirmText;
    private LinearLayout photoLinear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_guard_add_visitor);
        initData();
    }

    /**
     * Order matters: user must be loaded before findViews, which writes the user's name into the
     * added-by label, and listeners must be attached before the user id is written into a field
     * below, so that write runs through the lookup watcher.
     */
    private void initData() {
        settings = AppGlobals.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        dialogHelper = new FileUtil(this);
        loader = new PermissionChecker(this);
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        findViews();
        readIntentParams();
        setupNavigationBar();
        setListeners();

        // The three requests run independently; only getSem leads further, chaining into
        // requestDeptAndTeaList and from there into requestVisitor.
        requestSchoolData();
        requestReasons();
        requestSemesters();

        // An id starting with "09" is treated as a mobile number and goes into the phone field,
        // anything else into the ID field; because the watcher is already attached, a 10-character
        // id also starts a getVisitor lookup here.
        String userId = user.getUserId();
        if (userId.startsWith("09"))
            phoneEdit.setText(userId);
        else
            idnoEdit.setText(userId);
    }

    /**
     * 响应导航栏返回按钮
     *
     * @param v View
     */
    private void onNavBack(View v) {
        closePage();
    }

    /**
     * 解析Intent传递的参数
     */
    private void readIntentParams() {
        // A missing extra falls back to an empty string so Uri.parse still receives a non-null
        // argument; each value is then whatever getQueryParameter gives for that key.
        Intent intent = getIntent();
        String webGuardUri = "";
        if (intent.hasExtra("webGuardUri")) webGuardUri = intent.getStringExtra("webGuardUri");
        Uri uri = Uri.parse(webGuardUri);
        origin = uri.getQueryParameter("origin");
        uuid = uri.getQueryParameter("uuid");
        schoolNo = uri.getQueryParameter("schno");
    }


    /**
     * 输入满10位时查询访客资料
     */
    private TextWatcher createPhoneTextWatcher() {
        // The same watcher is built for both the phone and ID fields, so a lookup fires whenever
        // either reaches exactly 10 characters, whether typed, scanned or set in code; other
        // lengths do nothing.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the whole new field text, so this checks the full length, not just the
                // inserted part.
                if (s.length() == 10) {
                    requestVisitor(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Copies loaded formData values into the inputs, skipping blank values so an empty server
     * field never wipes what the user typed.
     */
    private void fillFormFields() {
        // The equality test matters for ID and phone: both carry the lookup watcher, so re-setting
        // a 10-character value already there would fire another getVisitor request whose reply
        // would come back here and repeat.
        if (!idnoEdit.getText().toString().equals(formData.optString("idno")) && !StringUtil.isBlank(formData.optString("idno"))) {
            idnoEdit.setText(formData.optString("idno"));
        }
        if (!phoneEdit.getText().toString().equals(formData.optString("phone")) && !StringUtil.isBlank(formData.optString("phone"))) {
            phoneEdit.setText(formData.optString("phone"));
        }

        if (!StringUtil.isBlank(formData.optString("interview_dept_name"))) {
            deptText.setText(formData.optString("interview_dept_name"));
        }
        if (!StringUtil.isBlank(formData.optString("name"))) {
            nameEdit.setText(formData.optString("name"));
        }
        if (!StringUtil.isBlank(formData.optString("visitor_count"))) {
            personCountEdit.setText(formData.optString("visitor_count"));
        }
        if (!StringUtil.isBlank(formData.optString("car"))) {
            carEdit.setText(formData.optString("car"));
        }
        // Temperature is put into formData only by the temperature wheel, so this restores the
        // wheel's value rather than one from a lookup.
        if (!StringUtil.isBlank(formData.optString("temperature"))) {
            temperatureText.setText(formData.optString("temperature"));
        }
    }

    private void findViews() {
        contentLayout = findViewById(R.id.layout);
        personCountMaxText = findViewById(R.id.person_count_maxText);
        personCountMinText = findViewById(R.id.person_count_minText);
        addPicLayout = findViewById(R.id.linear_add_pic);
        phoneEdit = findViewById(R.id.phoneEdit);
        idnoEdit = findViewById(R.id.idnoEdit);
        carEdit = findViewById(R.id.carEdit);
        nameEdit = findViewById(R.id.nameEdit);
        personCountEdit = findViewById(R.id.person_countEdit);
        reasonFlowLayout = findViewById(R.id.reasonFlowLayout);
        deptLayout = findViewById(R.id.deptRelative);
        personLayout = findViewById(R.id.personRelative);
        confirmLayout = findViewById(R.id.confirmLinear);
        deptText = findViewById(R.id.deptText);
        personText = findViewById(R.id.personText);
        remindText = findViewById(R.id.remindText);
        photoRelative = findViewById(R.id.photoRelative);
        photoImg = findViewById(R.id.photoImg);
        deletePhotoImg = findViewById(R.id.delete_photoImg);
        addByText = findViewById(R.id.add_byText);
        idnoImg = findViewById(R.id.idnoImg);
        cardNfc = findViewById(R.id.card_nfc);
        temperatureLayout = findViewById(R.id.temperatureRelative);
        temperatureText = findViewById(R.id.temperatureText);
        confirmText = findViewById(R.id.tv_confirm);
        photoLinear = findViewById(R.id.linear_photo);


        // Photo section and visitor-card button start hidden; with cardNfc gone, the rfid_key16
        // check in validateAndSubmit is skipped.
        photoLinear.setVisibility(View.GONE);
        cardNfc.setVisibility(View.GONE);

        // Label reads "由 <name> 新增" with the signed-in user's name.
        addByText.setText(String.format("由 %s 新增", user.getName()));
    }

    private void setListeners() {
        // One listener serves every clickable view and dispatches on view id; views without a case
        // fall to default and do nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the progress dialog shows, so a tap made while any
                // request is running is dropped.
                if (!progressDialog.isShowing()) {
                    try {
                        switch (v.getId()) {
                            case R.id.deptRelative:
                                // Labels are built in deptArray order, so the index picked maps
                                // straight back to deptArray.
                                String[] items = new String[deptArray.length()];
                                for (int i = 0; i < deptArray.length(); i++)
                                    items[i] = deptArray.optJSONObject(i).optString("dept_name");
                                showDeptOrPersonPicker("選擇單位", "dept", items);
                                break;
                            case R.id.personRelative:
                                // Staff labels read "<custom_pos_name> <teaname>" in personArray
                                // order; personArray stays empty until a department is chosen or
                                // resolved by a lookup, giving an empty list.
                                String[] teaItems = new String[personArray.length()];
                                for (int i = 0; i < personArray.length(); i++) {
                                    JSONObject dept = personArray.optJSONObject(i);
                                    teaItems[i] = String.format("%s %s", dept.optString("custom_pos_name"), dept.optString("teaname"));
                                }
                                showDeptOrPersonPicker("選擇人員", "person", teaItems);
                                break;
                            case R.id.person_count_maxText:
                                String s = personCountEdit.getText().toString();
                                // Empty text counts as 0, e.g. "" becomes "1" after one tap;
                                // non-numeric text throws NumberFormatException, caught below so
                                // the tap does nothing.
                                int i = Integer.parseInt(!s.equals("") ? s : "0");
                                personCountEdit.setText(String.valueOf(i + 1));
                                break;
                            case R.id.person_count_minText:
                                String s1 = personCountEdit.getText().toString();
                                int i1 = Integer.parseInt(!s1.equals("") ? s1 : "0");
                                // Decrement stops at 0: "1" becomes "0" and a further tap leaves
                                // it.
                                if (i1 > 0) personCountEdit.setText(String.valueOf(i1 - 1));
                                break;
                            case R.id.idnoImg:
                                // The scanner opens only when the permission helper returns false;
                                // request code 200 matches the case in onActivityResult.
                                if (!PermissionUtil.requestPermissionsIfNeeded(GuardAddVisitorRest.this, null, new String[]{Manifest.permission.CAMERA}, null)) {
                                    Intent intent = new Intent();
                                    intent.setClass(GuardAddVisitorRest.this, QRCodeScannerView.class);
                                    intent.putExtra("requestCode", 200);
                                    startActivityForResult(intent, 200);
                                }
                                break;
                            case R.id.confirmLinear:
                                validateAndSubmit();
                                break;
                            case R.id.temperatureRelative:
                                showTemperatureWheel();
                                break;
                            default:
                                break;
                        }
                    } catch (ParseException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        deptLayout.setOnClickListener(onClickListener);
        personLayout.setOnClickListener(onClickListener);
        personCountMaxText.setOnClickListener(onClickListener);
        personCountMinText.setOnClickListener(onClickListener);
        addPicLayout.setOnClickListener(onClickListener);
        confirmLayout.setOnClickListener(onClickListener);
        cardNfc.setOnClickListener(onClickListener);
        photoImg.setOnClickListener(onClickListener);
        deletePhotoImg.setOnClickListener(onClickListener);
        idnoImg.setOnClickListener(onClickListener);
        temperatureLayout.setOnClickListener(onClickListener);

        // Gaining focus clears the count for fresh typing; losing focus resets it to "0" when left
        // empty or holding a minus sign, so it never stays blank or negative after editing.
        personCountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) personCountEdit.setText("");
                else {
                    String text = personCountEdit.getText().toString();
                    if (text.equals("") || text.contains("-")) {
                        personCountEdit.setText("0");
                    }
                }
            }
        });

        // Each field gets its own watcher instance with the same lookup behaviour.
        phoneEdit.addTextChangedListener(createPhoneTextWatcher());
        idnoEdit.addTextChangedListener(createPhoneTextWatcher());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the scanner request from the idnoImg click; the scanned text goes into the ID
        // field, and a 10-character code triggers a visitor lookup through the watcher.
        switch (requestCode) {
            case 200:
                // With no returned intent the ID field is left as it was.
                if (data != null) {
                    String barcode = data.getStringExtra("scan_code");
                    AppLog.debug(simpleName, "barcode = " + barcode);
                    idnoEdit.setText(barcode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts a bar titled "新增訪客" with a back button into modeltopLayout; replace is used when a
     * fragment already occupies the container so bars do not stack.
     */
    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.newInstance();

        View.OnClickListener backListener = v -> onNavBack(v);

        int backID = R.drawable.icon_chevron_left;
        int paddingDP = -1;

        bar.setLeftView(NavigationBar.createButton(
                this,
                backID,
                null,
                null,
                paddingDP,
                backListener));
        bar.setTitle("新增訪客");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            trans.add(R.id.modeltopLayout, bar);
            // commitAllowingStateLoss lets the commit run even after state has been saved, at the
            // cost of that change not being restored.
            trans.commitAllowingStateLoss();
        } else {
            trans.replace(R.id.modeltopLayout, bar);
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * Called once getReason arrives; copies reasonArray into the list backing the tag adapter, so
     * positions from onSelected map to the same JSON objects.
     */
    private void setupReasonFlowLayout() {
        final List<JSONObject> objectList = new ArrayList<>();
        for (int i = 0; i < reasonArray.length(); i++) {
            JSONObject object = reasonArray.optJSONObject(i);
            objectList.add(object);
        }
        reasonFlowLayout.setAdapter(new TagAdapter<JSONObject>(objectList) {

            @Override
            public View getView(FlowViewHolder parent, int position, JSONObject object) {
                return buildItemView(parent, position, object);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                try {
                    // Stores the picked reason code and redraws every tag so buildItemView can
                    // highlight the new choice and drop the old highlight.
                    formData.put("reason", objectList.get(position).optString("reason"));
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An item is drawn selected (white text, icon shown, green border) when its reason
            // code equals formData's reason, otherwise grey with the icon hidden; missing keys
            // compare as empty strings.
            public View buildItemView(FlowViewHolder parent, int position, JSONObject object) {

                View item = inflater.inflate(R.layout.activity_guard_item, parent, false);

                LinearLayout layout = item.findViewById(R.id.layout);
                ImageView icon = item.findViewById(R.id.img);
                AlleTextView text = item.findViewById(com.youth.banner.R.id.text);

                String reasonName = object.has("reason_name") ? object.optString("reason_name") : "";
                String reason_no = object.has("reason") ? object.optString("reason") : "";
                String formReasonNo = formData.has("reason") ? formData.optString("reason") : "";

                text.setText(reasonName);

                if (formReasonNo.equals(reason_no)) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    icon.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    icon.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }

                return item;
            }
        });
    }

    /**
     * Shows the QR bitmap in a non-cancelable dialog with save and copy hidden; confirm is the
     * only way out and it dismisses the dialog and finishes the activity.
     */
    private void showQrCodeDialog(Bitmap bitmap) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_guard_qrcode, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        ImageView qrcodeImg = view.findViewById(R.id.img_qrcode);
        AlleTextView remindText = view.findViewById(R.id.tv_remind);
        AlleTextView saveText = view.findViewById(R.id.tv_save);
        AlleTextView copyText = view.findViewById(R.id.tv_copy);
        AlleTextView confirmText = view.findViewById(R.id.tv_confirm);

        remindText.setVisibility(View.VISIBLE);
        saveText.setVisibility(View.GONE);
        copyText.setVisibility(View.GONE);

        qrcodeImg.setImageBitmap(bitmap);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Both wheels hold values 0 to 9 with display labels mapped over them: left index i shows i +
     * 34 and right index i shows i, e.g. left 2 and right 5 give "36.5".
     */
    private void showTemperatureWheel() {
        String[] leftStringValues = new String[10];// 整数部分 34 ~ 43
        String[] rightStringValues = new String[10];// 小数部分 0 ~ 9
        for (int i = 0; i < leftStringValues.length; i++)
            leftStringValues[i] = String.valueOf(i + 34);
        for (int i = 0; i < rightStringValues.length; i++)
            rightStringValues[i] = String.valueOf(i);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_wheel_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        AlleTextView positiveBtn = dialogView.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = dialogView.findViewById(R.id.negativeBtn);
        NumberPicker leftPicker = dialogView.findViewById(R.id.main_picker_left);
        NumberPicker rightPicker = dialogView.findViewById(R.id.main_picker_center);
        leftPicker.setMinValue(0);
        leftPicker.setMaxValue(9);
        rightPicker.setMinValue(0);
        rightPicker.setMaxValue(9);
        leftPicker.setDisplayedValues(leftStringValues);
        rightPicker.setDisplayedValues(rightStringValues);
        // Both wheels start at index 0, so the first reading is "34.0"; wrapping lets scrolling
        // past 9 return to 0.
        leftPicker.setValue(0);
        rightPicker.setValue(0);
        leftPicker.setWrapSelectorWheel(true);
        rightPicker.setWrapSelectorWheel(true);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int left = leftPicker.getValue();
                    int right = rightPicker.getValue();
                    // Picker indices select the labels, so the text shown and stored is the
                    // displayed reading, not the raw index.
                    String itemText = leftStringValues[left] + "." + rightStringValues[right];
                    temperatureText.setText(itemText);
                    formData.put("temperature", itemText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The dialog closes whether or not the put succeeded.
                dialog.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Checks run in a fixed order and the first failure shows its alert and stops: reason, ID
     * required for reason "06", department, staff member, phone or ID present, each filled one
     * exactly 10 characters, a count other than "" or "0", then card binding when the card button
     * is visible.
     */
    private void validateAndSubmit() {
        try {
            String phone = phoneEdit.getText().toString();
            String idno = idnoEdit.getText().toString();
            String name = nameEdit.getText().toString();
            String car = carEdit.getText().toString();
            String count = personCountEdit.getText().toString();

            if (!formData.has("reason")) {
                showAlert("提示", "請選擇事由");
                return;
            }
            // Reason code "06" makes the ID number compulsory even if a phone number is given.
            if (formData.optString("reason").equals("06") && idno.equals("")) {
                showAlert("提示", "事由為「租借場地」時，身分證字號為必填欄位");
                return;
            }

            if (!formData.has("interview_dept_name") || !formData.has("interview_dept_id")) {
                showAlert("提示", "請選擇單位");
                return;
            }

            if (!formData.has("interview_name") || !formData.has("interview_id")) {
                showAlert("提示", "請選擇人員");
                return;
            }

            if (phone.equals("") && idno.equals("")) {
                showAlert("提示", "請輸入手機號碼或身分證字號");
                return;
            }

            // Either field may be empty but not partial, e.g. a 9-digit phone fails here even when
            // a full ID is entered.
            if (phone.length() != 0 && phone.length() != 10) {
                showAlert("提示", "請輸入完整手機號碼");
                return;
            }

            if (idno.length() != 0 && idno.length() != 10) {
                showAlert("提示", "請輸入完整身分證字號");
                return;
            }

            // Only "" and "0" are rejected; the focus listener turns blanks and minus signs into
            // "0", which is caught here.
            if (count.equals("") || count.equals("0")) {
                showAlert("提示", "請選擇來訪人數");
                return;
            }

            if (!formData.has("rfid_key16") && cardNfc.getVisibility() == View.VISIBLE) {
                showAlert("提示", "請綁定訪客卡\n" + GuardActivity.getCardBindingHint());
                return;
            }

            // Typed values enter formData only after every check passes; classify is always set to
            // "00", overwriting any value a lookup loaded.
            formData.put("phone", phone);
            formData.put("idno", idno);
            formData.put("name", name);
            formData.put("car", car);
            formData.put("visitor_count", count);
            formData.put("classify", "00");

            AppLog.debug(simpleName, "para = " + formData);
            AlertDialog.Builder builder = new AlertDialog.Builder(GuardAddVisitorRest.this);
            builder.setTitle("提示");
            builder.setMessage("確定提交訪客申請？");
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // file is reset to an empty string just before sending, replacing any
                        // value copied from a lookup.
                        formData.put("file", "");
                        requestAddVisitor();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable alert with a single confirm button, used for validation messages and server
     * notices.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Shared single-choice picker with nothing preselected (-1); a tap dismisses at once and the
     * type string decides whether the index reads deptArray or personArray, which relies on items
     * having been built in that array's order.
     */
    private void showDeptOrPersonPicker(String title, String type, String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    switch (type) {
                        case "dept":
                            // Choosing a department clears the chosen staff member (both keys
                            // removed, label reset) and swaps personArray for that department's
                            // tea_list, so the staff picker offers only its people and validation
                            // demands a new staff pick.
                            JSONObject deptObject = deptArray.optJSONObject(which);
                            String deptName = deptObject.optString("dept_name");
                            String deptId = deptObject.optString("dept_id");
                            JSONArray array = deptObject.optJSONArray("tea_list");
                            formData.put("interview_dept_name", deptName);
                            formData.put("interview_dept_id", deptId);
                            formData.remove("interview_name");
                            formData.remove("interview_id");
                            personText.setText("選擇人員");
                            deptText.setText(deptName);
                            personArray = array;
                            break;
                        case "person":
                            JSONObject teaObject = personArray.optJSONObject(which);
                            // teaid is stored as an int here, while the getVisitor path stores
                            // interview_id as a string.
                            int teaId = teaObject.optInt("teaid");
                            String custom_pos_name = teaObject.optString("custom_pos_name");
                            String teaName = teaObject.optString("teaname");
                            formData.put("interview_name", teaName);
                            formData.put("interview_id", teaId);
                            personText.setText(String.format("%s %s", custom_pos_name, teaName));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Asks for departments with their staff for one school year and semester, both taken from the
     * first getSem row.
     */
    private void requestDeptAndTeaList(String seyear, String sesem) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            final JSONObject para = new JSONObject();
            para.put("method", "getDeptAndTeaList");
            para.put("schno", schoolNo);
            para.put("seyear", seyear);
            para.put("sesem", sesem);
            GuardApi alertBuilder = new GuardApi(this);
            alertBuilder.request("getDeptAndTea", origin, "web-guard/rest/service/getDeptAndTea", para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply builds the reason tags through setupReasonFlowLayout.
     */
    private void requestReasons() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            final JSONObject para = new JSONObject();
            para.put("method", "getReason");
            para.put("schno", schoolNo);
            GuardApi alertBuilder = new GuardApi(this);
            alertBuilder.request("getReason", origin, "web-guard/rest/service/getReason", para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sname is read from the reply, into schoolName.
     */
    private void requestSchoolData() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            final JSONObject para = new JSONObject();
            para.put("schno", schoolNo);
            GuardApi alertBuilder = new GuardApi(this);
            alertBuilder.request("getSchoolData", origin, "web-guard/rest/service/getSchoolData", para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestSemesters() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            final JSONObject para;
            para = new JSONObject();
            para.put("schno", schoolNo);
            GuardApi alertBuilder = new GuardApi(this);
            alertBuilder.request("getSem", origin, "web-guard/rest/service/getSem", para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Error path: dismisses the shared dialog and shows the server message, or a generic one, with
     * everything up to and including the first colon cut off, e.g. "E01:No data" becomes "No
     * data"; with no colon indexOf gives -1, so the whole text stays.
     */
    @Override
    public void onResult(JSONObject result, String apiName) {
        try {
            progressDialog.dismiss();

            String errMessage = result.has("message") ? result.getString("message") : getString(R.string.unkoown_error);
            errMessage = errMessage.substring(errMessage.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Success path: every reply first dismisses the progress dialog, then is dispatched by API
     * name; getSem and getDeptAndTea each start the next request of the startup chain.
     */
    @Override
    public void onResultArray(JSONArray array, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + array + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getSem":
                if (array.length() > 0) {
                    // Only the first semester row is used; a null row becomes an empty object, so
                    // seyear and sesem go out as empty strings.
                    JSONObject object = array.optJSONObject(0) == null ? new JSONObject() : array.optJSONObject(0);
                    requestDeptAndTeaList(object.optString("seyear"), object.optString("sesem"));
                }
                break;
            case "getDeptAndTea":
                // The lookup starts only once departments are stored, so a getVisitor reply from
                // this path can resolve its staff member against deptArray.
                deptArray = array;
                requestVisitor(user.getUserId());
                break;
            case "getSchoolData":
                if (array.length() > 0) {
                    JSONObject object = array.optJSONObject(0) == null ? new JSONObject() : array.optJSONObject(0);
                    schoolName = object.optString("sname");
                }
                break;
            case "getReason":
                reasonArray = array;
                setupReasonFlowLayout();
                break;
            case "addVisitor":
                // A value above 0 means success. Then setting_approve_1 in extra's qr_code_data
                // decides the outcome: true shows that whole JSON as a QR code, otherwise a notice
                // that closes the page on confirm. On failure extra's msg, or an empty message, is
                // shown.
                JSONObject object = array.optJSONObject(0);
                int value = object.optInt("value");
                if (value > 0) {
                    JSONObject visitor = extra.has("qr_code_data") ? extra.optJSONObject("qr_code_data") : new JSONObject();
                    boolean onlyNoCad = visitor.optBoolean("setting_approve_1");



                    if (onlyNoCad) {
                        showQrCodeDialog(new QrCodeGenerator(this).generate(visitor.toString()));
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.notice))
                                .setMessage("訪客資料提交成功，請直接入校")
                                .setCancelable(false)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    }

                } else {
                    String msg = extra.has("msg") ? extra.optString("msg") : "";
                    showAlert(getString(R.string.notice), msg);
                }
                break;
            case "getVisitor":
                // Only keys present in the first returned row overwrite formData, so earlier
                // choices survive a partial record.
                if (array.length() > 0) {
                    JSONObject object2 = array.optJSONObject(0) == null ? new JSONObject() : array.optJSONObject(0);
                    if (object2.has("classify")) formData.put("classify", object2.optString("classify"));
                    if (object2.has("name")) formData.put("name", object2.optString("name"));
                    if (object2.has("idno"))
                        formData.put("idno", object2.optString("idno"));
                    if (object2.has("phone"))
                        formData.put("phone", object2.optString("phone"));
                    if (object2.has("car")) formData.put("car", object2.optString("car"));
                    if (object2.has("reason")) formData.put("reason", object2.optString("reason"));
                    if (object2.has("interview_name"))
                        formData.put("interview_name", object2.optString("interview_name"));
                    if (object2.has("interview_dept_id"))
                        formData.put("interview_dept_id", object2.optString("interview_dept_id"));
                    if (object2.has("interview_dept_name"))
                        formData.put("interview_dept_name", object2.optString("interview_dept_name"));
                    if (object2.has("visitor_count"))
                        formData.put("visitor_count", object2.optString("visitor_count"));
                    if (object2.has("file")) formData.put("file", object2.optString("file"));

                    // The staff id is matched inside the tea_list of the department with the same
                    // id, compared as strings since teaid is read as an int; the match also sets
                    // personArray so the staff picker shows that department. If deptArray is still
                    // empty nothing matches and the label keeps its text.
                    if (object2.has("interview_id")) {
                        String deptId = object2.optString("interview_dept_id");
                        String teaId = object2.optString("interview_id");
                        formData.put("interview_id", teaId);
                        for (int i = 0; i < deptArray.length(); i++) {
                            JSONObject dept = deptArray.optJSONObject(i);
                            String id = dept.optString("dept_id");
                            JSONArray array1 = dept.optJSONArray("tea_list");
                            if (deptId.equals(id)) {
                                personArray = array1;
                                for (int j = 0; j < array1.length(); j++) {
                                    JSONObject staff = array1.optJSONObject(j);
                                    int staffId = staff.optInt("teaid");
                                    String custom_pos_name = staff.optString("custom_pos_name");
                                    String staffName = staff.optString("teaname");
                                    if (teaId.equals(String.valueOf(staffId))) {
                                        formData.put("interview_name", staffName);
                                        personText.setText(String.format("%s %s", custom_pos_name, staffName));
                                    }
                                }
                            }
                        }
                    }

                    // Redraws the reason tags for a possibly loaded reason, then copies the loaded
                    // values into the inputs.
                    reasonFlowLayout.refresh();
                    fillFormFields();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds schno to formData itself and sends the whole object, so every form key, including ones
     * copied from a lookup, reaches addVisitor.
     */
    protected void requestAddVisitor() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            formData.put("schno", schoolNo);
            GuardApi alertBuilder = new GuardApi(this);
            alertBuilder.request("addVisitor", origin, "web-guard/rest/service/addVisitor", formData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a visitor by keyword (phone, ID or the user id) within the school; the reply is
     * handled under getVisitor.
     */
    protected void requestVisitor(String phone) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("schno", schoolNo);
            para.put("keyword", phone);
            GuardApi alertBuilder = new GuardApi(this);
            alertBuilder.request("getVisitor", origin, "web-guard/rest/service/getVisitor", para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from the navigation bar's back button; it only finishes the activity.
     */
    public void closePage() {
        finish();
    }
}
