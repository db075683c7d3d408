/*
 * Drives a parent account registration screen: the parent picks a school, a class and either a
 * seat number or a birthday, enters a mobile number, requests an SMS verification code, then
 * submits that code to finish. onCreate binds the views, sets up the school source and wires the
 * listeners. For two county package names the school comes from a district-then-school picker;
 * otherwise it comes from the launching intent. Every server request goes through AccessTokenApi
 * or AccountApi, constructed with this activity. onResultArray dispatches responses by API name
 * and chains the next request or updates the screen, while onResult shows a notice. The step field
 * moves from 1 to 3, and step 3 ends by returning the entered phone number to the caller with
 * RESULT_OK.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.listener.UploadResultListener;

import app.api.AccessTokenApi;
import app.api.AccountApi;

import app.core.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core.LoadingDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import app.ui.RegexUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.date.DateTools;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AccountParentRegisterActivity extends base.BaseActivity implements ApiCallback, UploadResultListener {
    /**
     * Filled from the sesem and seyear fields of the semester record in the getBassem3 case of
     * onResultArray.
     */
    private String semesterTerm;
    private String semesterYear;
    /**
     * Set from the stdid field of the insertAppRegister response.
     */
    private String studentId;
    /**
     * Parent names from the namelist of the insertAppRegister response; null or empty hides the
     * parent-name row, otherwise it feeds parnameSpinner, whose positions index straight into this
     * array.
     */
    private JSONArray parentNames;
    /**
     * cityIds and cityNames are parallel arrays filled in the getAddrGencity case; the index
     * chosen in the district dialog picks the matching id.
     */
    private String[] cityIds;
    private String[] cityNames;
    /**
     * schoolIds and schoolNames are parallel arrays filled in the getSchoolList case; the chosen
     * dialog index gives both the school number and its name.
     */
    private String[] schoolIds;
    private String[] schoolNames;
    private AppGlobals session;
    /**
     * Replaced by a new dialog for each request, so it always holds only the latest one, which the
     * response handlers dismiss.
     */
    private LoadingDialog loadingDialog; //讀取dialog
    private DatePickerDialog datePickerDialog;
    private AlleTextView step1Text, step3Text, nextBtn, returnBtn, dateText, schnameText,
            step2Text4, sendBtn, stdnameText3, schnameText3, accountText3;
    private TableLayout step1Layout;
    EditText codeText;
    private Spinner clsSpinner, noSpinner, parnameSpinner;
    private EditText phoneText;
    private AlleTextView tipText;
    private TableRow codeLayout, parnameLayout;
    private LinearLayout noLayout, step3Layout;
    private String schoolNo; //學校代號
    private String schoolName;
    private String studentName; //學生姓名
    /**
     * Class name after the last dot, used as the log tag; for this class it is
     * AccountParentRegisterActivity.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Holds the last picked birthday so the date dialog reopens on it; it starts at the current
     * date.
     */
    private final Calendar calendar = Calendar.getInstance();
    private String parentName = ""; //家長姓名(選擇)
    /**
     * Class JSON objects in the same order as the class spinner entries, so a spinner position
     * indexes directly into this list.
     */
    private ArrayList classList = new ArrayList();
    /**
     * Screen step: 1 while entering data and the code, 3 after a successful registration; goNext
     * and showNextStep branch on it.
     */
    private int step = 1;
    /**
     * After a pick it holds the year, two-digit month and two-digit day, the same pattern as
     * dateFormat. It is sent instead of a seat number when the chosen class id starts with 0.
     */
    private String birthday = DateTools.currentTimestamp(8);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Counts handled insertAppRegister responses; from 3 on, the send button shows a warning
     * before sending again.
     */
    private int sendCount = 0;  //已寄送驗證碼次數
    /**
     * Resend countdown, kept in a field so onDestroy can cancel it.
     */
    private CountDownTimer timer;


    /**
     * Chooses where the school comes from. County builds start a district list request and show a
     * prompt to pick a school. Other builds take schno and schname from the launching intent and
     * request school info at once. Both paths then fill the seat spinner and highlight step 1.
     */
    private void initSchool() {
        //縣市版本需先選擇鄉鎮區再選學校，其他版本由前一頁帶入學校
        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")
                || getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
            fetchCities();
            schnameText.setText("請選擇學校");
            schnameText.setBackgroundResource(R.drawable.pub_input_border_grey);
        } else {
            // The school number read here is sent as schno in every later request.
            this.schoolNo = getIntent().getStringExtra("schno");
            this.schoolName = getIntent().getStringExtra("schname");
            //text設定學校名稱
            schnameText.setText(this.schoolName);
            //獲得年班座號
            fetchSchoolInfo();
        }
        //座號欄位
        setupSeatSpinner();
        updateStepColors(this.step);
    }

    /**
     * Wires every interactive view. It runs after findViews and initSchool in onCreate, so all
     * view fields are set by then.
     */
    private void bindListeners() {
        //選擇班級，切換選座號或選生日
        clsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // classList must already be filled by showClassSpinner, because position indexes
                // into it. A class id starting with 0 switches the row to a birthday picker and
                // hides the seat spinner; any other id shows the seat spinner.
                JSONObject cls = (JSONObject) classList.get(position);
                if (cls.optString("classid").startsWith("0")) {
                    step2Text4.setText("年班生日");
                    noLayout.setVisibility(View.GONE);
                    dateText.setVisibility(View.VISIBLE);
                    dateText.setText(DateTools.formatByStyle(birthday, false, "7"));
                } else {
                    step2Text4.setText("年班座號");
                    noLayout.setVisibility(View.VISIBLE);
                    dateText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });


        //生日
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap, opening on the date held in calendar.
                datePickerDialog = new DatePickerDialog(
                        AccountParentRegisterActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // monthOfYear 從 0 開始，例如 1月 回傳 0，12月 回傳 11
                                String start_month = String.valueOf(month + 1);
                                String start_day = String.valueOf(dayOfMonth);
                                String start_year = String.valueOf(year);
                                // Pads both parts to two digits: month index 2 gives 03 and day 5
                                // gives 05, so birthday becomes the year followed by 0305.
                                if (month < 9) {
                                    start_month = "0" + (month + 1);
                                }
                                if (dayOfMonth < 10) {
                                    start_day = "0" + dayOfMonth;
                                }
                                birthday = start_year + start_month + start_day;

                                try {
                                    // Parsing the string back moves calendar to the picked date,
                                    // so the next dialog opens there; a parse failure leaves
                                    // calendar unchanged and is only logged.
                                    calendar.setTime(Objects.requireNonNull(dateFormat.parse(birthday)));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                dateText.setText(DateTools.formatByStyle(birthday, false, "7"));
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.show();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps that AppGlobals reports as coming too quickly in succession.
                if (AppGlobals.getInstance().isRapidTap()) {
                    return;
                }
                //判斷是否已達3次，達到要跳出警告視窗
                if (sendCount >= 3) {
                    // On the third and later sends this warning appears first; confirming still
                    // sends, while cancelling sends nothing.
                    new AlertDialog.Builder(AccountParentRegisterActivity.this).setTitle(R.string.notice).setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestSmsCode();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null).show();
                } else {
                    requestSmsCode();
                }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // goNext decides what the button does from the current step.
                goNext();
            }
        });
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLeaveDialog();
            }
        });

        parnameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                try {
                    // Positions match parentNames because the adapter in showNextStep is built
                    // from it in the same order.
                    parentName = parentNames.getString(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        //當選擇學校為市縣時
        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")
                || getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
            // Only county builds make the school name tappable. The first dialog picks a district
            // from cityNames, which the getAddrGencity case filled earlier.
            schnameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(AccountParentRegisterActivity.this)
                            .setCancelable(false)
                            .setTitle("請選擇鄉鎮區")
                            .setSingleChoiceItems(cityNames, -1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // which indexes the parallel cityIds array, and the chosen id
                                    // starts the school list request for that district.
                                    String cityId = cityIds[which];
                                    fetchSchoolsByCity(cityId);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            });
        }
    }


    /**
     * Looks up every view field; it must run before initSchool and bindListeners, which both use
     * them.
     */
    private void findViews() {
        step1Text = findViewById(R.id.step1Text);
        step3Text = findViewById(R.id.step3Text);
        nextBtn = findViewById(R.id.nextBtn);
        returnBtn = findViewById(R.id.returnBtn);
        step1Layout = findViewById(R.id.step1Layout);
        schnameText = findViewById(R.id.schnameText);
        sendBtn = findViewById(R.id.sendBtn);
        codeText = findViewById(R.id.codeText);
        clsSpinner = findViewById(R.id.clsSpinner);
        noSpinner = findViewById(R.id.noSpinner);
        phoneText = findViewById(R.id.phoneText);
        tipText = findViewById(R.id.tipText);
        codeLayout = findViewById(R.id.codeLayout);
        parnameLayout = findViewById(R.id.parnameLayout);
        parnameSpinner = findViewById(R.id.parnameSpinner);
        step2Text4 = findViewById(R.id.step2Text4);
        noLayout = findViewById(R.id.noLayout);
        dateText = findViewById(R.id.dateText);
        step3Layout = findViewById(R.id.step3Layout);
        stdnameText3 = findViewById(R.id.stdnameText3);
        schnameText3 = findViewById(R.id.schnameText3);
        accountText3 = findViewById(R.id.accountText3);
    }

    /**
     * Step 1 submits the verification code. Step 3 hands the phone number back to the caller as
     * the account extra and closes the screen.
     */
    private void goNext() {
        switch (step) {
            //顯示畫面1
            case 1:
                submitRegister();
                break;
            //顯示畫面2
            case 2:
                break;
            //顯示畫面3
            default:
                // Gives the same result as the RESULT_OK path in onActivityResult.
                Intent intent = new Intent();
                intent.putExtra("account", phoneText.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Builds the class spinner from the class array: each item's classname becomes a label, and
     * the whole object goes into classList at the same index. A missing classname throws
     * JSONException, which propagates out of onResultArray. It also closes the loading dialog.
     */
    private void showClassSpinner(JSONArray cl) throws JSONException {
        classList = new ArrayList();
        String[] clsname = new String[cl.length()];
        for (int i = 0; i < cl.length(); i++) {
            JSONObject item = cl.getJSONObject(i);
            clsname[i] = item.getString("classname");
            classList.add(item);    //把班級資料暫存進去
        }
        // 將所需要的資料放置到ArrayAdapter
        ArrayAdapter ad = new ArrayAdapter(this, R.layout.spinner_item2, clsname);
        //讓下拉選單使用此ArrayAdapter
        clsSpinner.setAdapter(ad);
        loadingDialog.dismiss();
    }

    /**
     * The seat spinner offers 1 to 100, so position p stands for seat p + 1; for example, position
     * 4 is seat 5, which is how the requests rebuild seatno.
     */
    private void setupSeatSpinner() {
        String[] seatno = new String[100];
        for (int i = 1; i < 101; i++) {
            seatno[i - 1] = String.valueOf(i);
        }
        // 將所需要的資料放置到ArrayAdapter
        ArrayAdapter adno = new ArrayAdapter(this, R.layout.spinner_item2, seatno);
        //讓下拉選單使用此ArrayAdapter
        noSpinner.setAdapter(adno);
    }

    /**
     * Resets both step labels to black, then colours the active one; values other than 1 and 3
     * leave both black.
     */
    private void updateStepColors(int stepValue) {
        step1Text.setTextColor(Color.BLACK);
        step3Text.setTextColor(Color.BLACK);
        switch (stepValue) {
            case 1:
                step1Text.setTextColor(Color.parseColor("#FF865C"));
                break;
            case 3:
                step3Text.setTextColor(Color.parseColor("#FF865C"));
                break;
        }
    }

    /**
     * Updates the screen for the current step. At step 1 it runs after a code was sent: it starts
     * a 60-second resend lock, enables Next, shows the code field and, if names came back, the
     * parent-name spinner. At step 3 it swaps to the summary layout.
     */
    private void showNextStep() {
        switch (step) {
            case 1:
                //倒數計時，把按鈕改成灰色且不能用
                timer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String count = "" + millisUntilFinished / 1000;
                        sendBtn.setText(getString(R.string.account_register_send_again) + count + "秒)");
                    }

                    @Override
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                        sendBtn.setBackgroundResource(R.drawable.pub_btn_gradient_orange_press2);
                    }
                };
                timer.start();

                // The button stays disabled until the timer finishes, so this screen cannot
                // request codes more than once per minute.
                sendBtn.setEnabled(false);
                sendBtn.setBackgroundResource(R.drawable.pub_btn_green2);

                nextBtn.setEnabled(true);
                nextBtn.setBackgroundResource(R.drawable.pub_btn_green_press5);

                tipText.setText("*若未收到簡訊，可於60秒後重新發送");
                tipText.setTextColor(Color.RED);

                codeLayout.setVisibility(View.VISIBLE);
                codeText.requestFocus();

                // With no names the row is hidden and parentName keeps its value, which is empty
                // at first.
                if (parentNames == null || parentNames.length() <= 0) {
                    parnameLayout.setVisibility(View.GONE);
                } else {
                    parnameLayout.setVisibility(View.VISIBLE);
                    String[] temp_parent = new String[parentNames.length()];
                    for (int j = 0; j < parentNames.length(); j++) {
                        try {
                            temp_parent[j] = parentNames.getString(j);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    ArrayAdapter parents = new ArrayAdapter(this, R.layout.spinner_item2, temp_parent);
                    parnameSpinner.setAdapter(parents);
                }
                break;
            case 2:
                break;
            // Step 3 is reached from the updateAppRegister case. Next now leads to the finishing
            // branch of goNext, and Return is hidden, so leaving without finishing needs the Back
            // key.
            case 3:
                updateStepColors(step);
                step1Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.VISIBLE);
                schnameText3.setText(schoolName);
                accountText3.setText(phoneText.getText().toString().replace("\\D", ""));
                stdnameText3.setText(studentName);
                nextBtn.setText("立即登入");
                returnBtn.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Adds the school number to the chosen semester record and passes it to fetchBassem with the
     * target URL base. The loading dialog stays up until a response handler dismisses it.
     */
    private void fetchClassesByBassem(JSONObject bassem) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // A JSONException here is only logged, so the request still goes out without schno.
        try {
            bassem.put("schno", this.schoolNo); //學校代號
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AccessTokenApi(this).fetchBassem(this.session.getTargetUrlBase(), bassem);
    }

    /**
     * Requests school information for schoolNo, using the value of currentTimestamp(8) as date. It
     * is called by initSchool and after a school is picked in the county dialog.
     */
    private void fetchSchoolInfo() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("schno", this.schoolNo); //學校代號
            params.put("date", DateTools.currentTimestamp(8)); //預設now()
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AccessTokenApi(this).fetchSchoolInfo(this.session.getTargetUrlBase(), params);
    }

    /**
     * Asks for the schools of one district using the fixed URL base and the app_type string
     * resource; the school list is handled in the getSchoolList case.
     */
    private void fetchSchoolsByCity(String cityId) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("city_id", cityId);
            params.put("app_type", getString(R.string.app_type));
            new AccessTokenApi(this).requestSchoolList(this.session.getFixedUrlBase(), params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the phone number, then builds the code request from the school, the class, the
     * seat number or birthday, the phone and the device id. The pattern needs exactly ten digits
     * starting with 09, so 0912345678 passes while 912345678 and 09123456789 fail.
     */
    private void requestSmsCode() {
        if (phoneText.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (RegexUtil.notMatches("^09[0-9]{8}$", phoneText)) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.account_register_sms_sending));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        JSONObject param = new JSONObject();
        JSONObject cls;
        String classId;
        try {
            // The class is taken from the spinner position. Any failure while building the
            // parameters is logged and shown as a notice, and no request is sent.
            cls = (JSONObject) classList.get(clsSpinner.getSelectedItemPosition());
            AppLog.debug(simpleName, "cls = " + cls);
            param.put("method", "");
            param.put("schno", this.schoolNo);
            classId = cls.optString("classid");
            // Same rule as the class listener: class ids starting with 0 send birthday, and others
            // send seatno as the spinner position plus one.
            if (classId.startsWith("0")) {
                param.put("birthday", birthday);
            } else {
                param.put("seatno", String.valueOf(noSpinner.getSelectedItemPosition() + 1));
            }
            param.put("classno", classId);
            param.put("phone", phoneText.getText().toString());
            param.put("deviceid", this.session.getDeviceId());
        } catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        new AccessTokenApi(this).sendSmsCode(this.session.getTargetUrlBase(), param);
    }

    /**
     * Runs the same phone checks as requestSmsCode, plus a non-empty code check. It then sends the
     * same fields together with authcode and the selected parent name. A JSONException here is
     * logged and the request is still sent with whatever fields were already put.
     */
    private void submitRegister() {
        if (phoneText.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (RegexUtil.notMatches("^09[0-9]{8}$", phoneText)) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (codeText.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_verify_code)
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        JSONObject param = new JSONObject();
        try {
            JSONObject cls = (JSONObject) classList.get(clsSpinner.getSelectedItemPosition());
            AppLog.debug(simpleName, "cls = " + cls);
            param.put("method", "");
            param.put("schno", this.schoolNo);
            // Uses getString rather than optString, so a class without classid raises
            // JSONException at this point.
            String classId = cls.getString("classid");
            if (classId.startsWith("0")) {
                param.put("birthday", birthday);
            } else {
                param.put("seatno", String.valueOf(noSpinner.getSelectedItemPosition() + 1));
            }
            param.put("classno", classId);
            param.put("phone", phoneText.getText().toString());
            param.put("deviceid", this.session.getDeviceId());
            param.put("authcode", codeText.getText().toString());
            param.put("parname", parentName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AccessTokenApi(this).submitRegister(this.session.getTargetUrlBase(), param);
    }

    @Override
    public void onResult(JSONObject joResult, String ApiName) {
        AppLog.debug(simpleName, "ApiName = " + ApiName + " para = " + joResult);
        String statusText;
        try {
            if (!AccountParentRegisterActivity.this.isFinishing()) {
                loadingDialog.dismiss();
                switch (ApiName) {
                    case "getBassem3":
                    case "getBascls":
                        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class)
                                .setPositiveButton(R.string.confirm, null).show();
                        break;
                    //如果有提供訊息取用提供的message，否則顯示"發生未知錯誤"
                    default:
                        statusText = joResult.has("message") ? joResult.getString("message") : getString(R.string.unkoown_error);
                        // Without a colon, indexOf returns -1, so start is 0 and the whole message
                        // shows; with E1:Bad code, start is 3 and Bad code shows.
                        int start = statusText.indexOf(":") + 1;
                        String simpleMsg = statusText.substring(start);
                        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(simpleMsg)
                                .setPositiveButton(R.string.confirm, null).show();
                        break;
                }
            }
        } catch (Exception ex) {
            // Exceptions while reading the message or building the dialog are only logged.
            ex.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray ja, String ApiName, JSONObject para) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + ApiName + " para = " + ja);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        switch (ApiName) {
            case "bascls":   //取得班級詳細資料(所有班級)
                // An empty class list leaves the spinner unchanged and shows the notice.
                if (ja.length() < 1) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_class)
                            .setPositiveButton(R.string.confirm, null).show();
                    loadingDialog.dismiss();
                } else {
                    showClassSpinner(ja);
                }
                break;
            case "updateAppRegister":
                // The first object's value must be at least 1 for success; 0 or less means the
                // code was wrong, and the step stays at 1.
                if (ja.getJSONObject(0).getInt("value") < 1) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice)
                            .setMessage("驗證碼錯誤")
                            .setPositiveButton(R.string.confirm, null).show();
                    loadingDialog.dismiss();
                } else {
                    loadingDialog.dismiss();
                    step = 3;
                    showNextStep();
                }
                break;
            case "insertAppRegister":
                // Counted before the login check, so every such response counts toward the warning
                // threshold.
                sendCount++;
                loadingDialog.dismiss();
                // para carries the registration status; login true means the number and device are
                // already registered, and the screen stays as it is.
                if (para.has("login") && para.getBoolean("login")) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice)
                            .setMessage("此號碼、裝置已註冊，請直接登入")
                            .setPositiveButton(R.string.confirm, null).show();
                } else {
                    // A missing stdname becomes empty text; namelist may be null, which
                    // showNextStep treats like an empty list.
                    studentName = para.has("stdname") ? para.getString("stdname") : "";
                    parentNames = para.optJSONArray("namelist");
                    studentId = para.optString("stdid");
                    showNextStep(); //跳下一步
                }
                break;
            case "getBassem3":
                JSONObject bassem;
                // Prefers the real_bassem object in para; otherwise the last element of the array
                // is used, and an empty array leads to the no-semester notice.
                if (para.has("real_bassem")) {
                    bassem = para.getJSONObject("real_bassem");
                } else {
                    if (ja.length() > 0) {
                        bassem = ja.getJSONObject(ja.length() - 1);
                    } else {
                        bassem = null;
                    }
                }
                if (null == bassem) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_bassem)
                            .setPositiveButton(R.string.confirm, null).show();
                    loadingDialog.dismiss();
                    return;
                }
                semesterYear = bassem.optString("seyear");
                semesterTerm = bassem.optString("sesem");
                fetchClassesByBassem(bassem); //取得學生班級資訊
                break;
            case "getSchoolList":   //取得所選鄉鎮區內的學校資料
                // Both arrays get one slot per school, indexed alike, so the dialog's which gives
                // both the id and the name.
                schoolIds = new String[ja.length()];
                schoolNames = new String[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject item = ja.optJSONObject(i);
                    String schno = item.optString("schno");
                    // Reads sname when it is non-blank, and otherwise falls back to the name
                    // field.
                    String nameKey = StringUtil.isBlank(item.optString("sname")) ? "name" : "sname";
                    schoolIds[i] = schno;
                    schoolNames[i] = item.optString(nameKey);
                }
                //禁止輕觸dialog外部關閉
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("請選擇學校")
                        .setSingleChoiceItems(schoolNames, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Choosing a school stores its number and name, then requests
                                // school info as in the non-county path.
                                schoolNo = schoolIds[which];
                                schoolName = schoolNames[which];
                                schnameText.setText(schoolName);
                                //獲得年班座號
                                fetchSchoolInfo();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
            case "getAddrGencity":
                JSONObject countryObj;
                //預防空值引發錯誤
                countryObj = ja.optJSONObject(0) == null ? new JSONObject() : ja.optJSONObject(0);
                //取得"city_list"陣列資料，找到名稱及id即可
                JSONArray cityArray = countryObj.optJSONArray("city_list") == null
                        ? new JSONArray() : countryObj.optJSONArray("city_list");
                //取得縣市資料
                cityIds = new String[cityArray.length()];
                cityNames = new String[cityArray.length()];
                // Each city entry gives city_id and city at the same index; a missing field
                // becomes empty text through optString.
                for (int i = 0; i < cityArray.length(); i++) {
                    JSONObject city = cityArray.optJSONObject(i);
                    cityIds[i] = city.optString("city_id");
                    cityNames[i] = city.optString("city");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUploadSuccess() {
    }

    @Override
    public void onUploadFailure() {
    }

    @Override
    public void showLeaveDialog() {
        new AlertDialog.Builder(this).setTitle("提示")
                .setMessage(R.string.account_register_not_finished_want_leave)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Requests the district list through AccountApi with the fixed URL base and a fixed
     * country_id; the getAddrGencity case stores the result for the district dialog.
     */
    protected void fetchCities() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("country_id", "10009");
            new AccountApi(this).requestAreaList(session.getFixedUrlBase(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            Intent intent = new Intent();
            intent.putExtra("account", phoneText.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        showLeaveDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_register);
        this.session = AppGlobals.getInstance();

        findViews();
        initSchool();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks from updating sendBtn after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

}
