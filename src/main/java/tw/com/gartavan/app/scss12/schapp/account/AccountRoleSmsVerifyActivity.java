/*
 * Runs a phone verification screen: the number arrives in the launching intent, the user asks for
 * an SMS code, then submits it. requestSmsCode and verifySmsCode check the input, show a blocking
 * LoadingDialog and post JSON through ApiRequest3. Replies come back to onSuccess2 or onFailure
 * under the same api name that was passed to request. A successful send starts a 60-second
 * countdown that locks the send button and shows the code row. The screen ends through
 * setResultAndFinish with a success flag and message, or through the back prompt without setting a
 * result.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.api.ApiRequest3;

import base.BaseActivity;

import app.callback.ApiCallback2;

import app.listener.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core.LoadingDialog;

import app.ui.RegexUtil;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AccountRoleSmsVerifyActivity extends BaseActivity implements ApiCallback2, ApiCallback {

  /**
   * Keeps only the simple class name for log tags, e.g. "a.b.AccountRoleSmsVerifyActivity" becomes
   * "AccountRoleSmsVerifyActivity", because lastIndexOf finds the final dot and the substring
   * starts one past it.
   */
  private final String activityName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

  // layout
  private LinearLayout titleLayout;
  private RelativeLayout backgroundLayout;
  private ImageView logoImage, backgroundImage;
  private AlleTextView step1Label, step3Label, nextButton, returnButton, sendButton, tipLabel;
  private TableLayout step1Layout;
  private EditText phoneEdit, codeEdit;
  private TableRow codeRow;
  private LinearLayout step3Layout;

  // session manager
  private AppGlobals session;

  // dialog
  private LoadingDialog progressDialog;

  // variable
  private final Calendar calendar = Calendar.getInstance();
  /**
   * Only read by updateStepUi, so the step 1 label is the one highlighted.
   */
  private int step = 1;
  /**
   * Counts successful sends in this activity instance; onSuccess2 increments it, and from the
   * third success on the send button first shows a warning dialog.
   */
  private int sendCount = 0;
  /**
   * Kept as a field so onDestroy can cancel a countdown that is still running.
   */
  private CountDownTimer countDownTimer;

  private final String unusedText = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_role_sms_verify);

    session = AppGlobals.getInstance();

    bindViews();

    updateStepUi();
    bindListeners();

    // Runs after bindViews, because phoneEdit must already be found; a missing "phone" extra gives
    // null here.
    loadPhoneFromIntent();
  }

  private void loadPhoneFromIntent() {
    String phone = getIntent().getStringExtra("phone");
    phoneEdit.setText(phone);
  }

  private void updateStepUi() {
    updateStepHighlight(step);
  }

  private void bindListeners() {
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Drops taps that AppGlobals reports as too rapid, so one gesture cannot fire two send
        // requests.
        if (AppGlobals.getInstance().isRapidTap()) {
          return;
        }

        // The warning does not block sending: confirming it still calls requestSmsCode, and only
        // cancel skips the request.
        if (sendCount >= 3) {
          new AlertDialog.Builder(AccountRoleSmsVerifyActivity.this)
            .setTitle(R.string.notice)
            .setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                requestSmsCode();
              }
            }).setNeutralButton(R.string.cancel, null).show();
        } else {
          requestSmsCode();
        }
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        verifySmsCode();
      }
    });

    returnButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancelling still returns RESULT_OK; the caller learns the outcome from the success
        // extra, which is false here.
        setResultAndFinish(false, "取消簡訊驗證");
      }
    });

    phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // IME "done" behaves like tapping send. Returning false still lets the default editor
        // action run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          sendButton.performClick();
          hideKeyboard(phoneEdit);
        }
        return false;
      }
    });

    codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          nextButton.performClick();
          hideKeyboard(codeEdit);
        }
        return false;
      }
    });

  }

  private void bindViews() {
    step1Label = (AlleTextView) findViewById(R.id.step1Text);
    step3Label = (AlleTextView) findViewById(R.id.step3Text);

    nextButton = (AlleTextView) findViewById(R.id.nextBtn);
    returnButton = (AlleTextView) findViewById(R.id.returnBtn);

    step1Layout = (TableLayout) findViewById(R.id.step1Layout);

    sendButton = (AlleTextView) findViewById(R.id.sendBtn);
    codeEdit = (EditText) findViewById(R.id.codeText);
    phoneEdit = (EditText) findViewById(R.id.phoneText);
    tipLabel = (AlleTextView) findViewById(R.id.tipText);
    codeRow = (TableRow) findViewById(R.id.codeLayout);

    step3Layout = (LinearLayout) findViewById(R.id.step3Layout);

    titleLayout = (LinearLayout) findViewById(R.id.layout_title);
    backgroundLayout = (RelativeLayout) findViewById(R.id.layout_background);
    logoImage = (ImageView) findViewById(R.id.logo);
    backgroundImage = (ImageView) findViewById(R.id.imageView25);

    // Only the build with this package name swaps in transparent backgrounds, its own logo and
    // images, and a different send button drawable.
    if ("tw.com.gartavan.app.scss12.kinmenschapp".equals(getPackageName())) {
      titleLayout.setBackgroundColor(getColor(R.color.transparent));
      backgroundLayout.setBackgroundColor(getColor(R.color.transparent));
      logoImage.setImageResource(R.drawable.icon_kinmen_logo);
      backgroundImage.setImageResource(R.drawable.bg_kinmen_gold);

      sendButton.setBackgroundResource(R.drawable.pub_btn_orange_press13);
    }
  }

  private void setResultAndFinish(boolean success, String error_msg) {
    Intent intent = new Intent();
    intent.putExtra("success", success);
    intent.putExtra("error_msg", error_msg);

    // The result code is always RESULT_OK; the outcome is carried by the "success" boolean and the
    // "error_msg" string, which is null on success.
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Resets both labels to black before colouring the matching one, so only one is highlighted; any
   * step other than 1 or 3 leaves both black.
   */
  private void updateStepHighlight(int step) {
    step1Label.setTextColor(Color.BLACK);
    step3Label.setTextColor(Color.BLACK);

    switch (step) {
      case 1:
        step1Label.setTextColor(Color.parseColor("#FF865C"));
        break;
      case 3:
        step3Label.setTextColor(Color.parseColor("#FF865C"));
        break;
    }
  }

  /**
   * An empty field and a badly formed number each get their own dialog, and no request is sent.
   * The pattern needs ten digits starting with 09, so "0912345678" passes and "912345678" fails.
   */
  private void requestSmsCode() {
    if (phoneEdit.getText().length() < 1) {
      new AlertDialog.Builder(this).setTitle(R.string.notice)
        .setMessage(R.string.account_register_input_cellphone)
        .setPositiveButton(R.string.confirm, null).show();
    } else if (RegexUtil.notMatches("^09[0-9]{8}$", phoneEdit)) {
      new AlertDialog.Builder(this).setTitle(R.string.error)
        .setMessage(R.string.account_register_input_correct_cellphone)
        .setPositiveButton(R.string.confirm, null).show();
    } else {
      // The dialog cannot be cancelled and is dismissed in onSuccess2 or onFailure, so the user
      // waits for the server reply.
      progressDialog = new LoadingDialog(this);
      progressDialog.setMessage("資料驗證中");
      progressDialog.setCancelable(false);
      progressDialog.show();

      JSONObject jsonObject = new JSONObject();

      try {
        jsonObject.put("method", "sendVerifySms");
        jsonObject.put("phone", phoneEdit.getText().toString());
        jsonObject.put("deviceid", session.getDeviceId());
        jsonObject.put("isTest", "0");

      } catch (JSONException e) {
        e.printStackTrace();
      }

      // "sendVerifySms" is the name echoed back in the callbacks, which is how onSuccess2 and
      // onFailure know which request replied.
      new ApiRequest3(this).request("sendVerifySms",
        session.getTargetUrlBase(),
        "oauth_data/service/scss-app/role_sms_verify/insert",
        jsonObject,
        session.getAccessToken(),
        1);
    }
  }

  /**
   * Runs the same phone checks as requestSmsCode, plus a non-empty code check, before posting the
   * phone, device id and typed code to the update endpoint.
   */
  private void verifySmsCode() {
    if (phoneEdit.getText().length() < 1) {
      new AlertDialog.Builder(this).setTitle(R.string.notice)
        .setMessage(R.string.account_register_input_cellphone)
        .setPositiveButton(R.string.confirm, null).show();
    } else if (RegexUtil.notMatches("^09[0-9]{8}$", phoneEdit)) {
      new AlertDialog.Builder(this).setTitle(R.string.error)
        .setMessage(R.string.account_register_input_correct_cellphone)
        .setPositiveButton(R.string.confirm, null).show();
    } else if (codeEdit.getText().length() < 1) {
      new AlertDialog.Builder(this).setTitle(R.string.notice)
        .setMessage(R.string.account_register_input_verify_code)
        .setPositiveButton(R.string.confirm, null).show();
    } else {
      progressDialog = new LoadingDialog(this);
      progressDialog.setMessage("簡訊驗證中");
      progressDialog.setCancelable(false);
      progressDialog.show();

      JSONObject jsonObject = new JSONObject();

      try {
        jsonObject.put("method", "verifySmsAuthcode");
        jsonObject.put("phone", phoneEdit.getText().toString());
        jsonObject.put("deviceid", session.getDeviceId());
        jsonObject.put("authcode", codeEdit.getText().toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      new ApiRequest3(this).request("verifySmsAuthcode",
        session.getTargetUrlBase(),
        "oauth_data/service/scss-app/role_sms_verify/update",
        jsonObject,
        session.getAccessToken(),
        1);
    }
  }

  @Override
  public void onRequestStart() {

  }

  @Override
  public void onRequestEnd() {

  }

  @Override
  public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
    AppLog.debug(activityName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

    switch (apiName) {
      case "sendVerifySms":
        // Counted only on success, so sends that fail do not move toward the warning threshold.
        sendCount++;
        progressDialog.dismiss();

        // Runs 60 seconds with a tick each second; onFinish puts back the send label, enables the
        // button and restores its drawable.
        countDownTimer = new CountDownTimer(60000, 1000) {
          @Override
          public void onFinish() {
            sendButton.setText(R.string.account_register_send_sms_verify_code);
            sendButton.setEnabled(true);
            sendButton.setBackgroundResource(R.drawable.pub_btn_gradient_orange_press2);
          }

          @Override
          public void onTick(long millis) {
            // Integer division turns the remaining milliseconds into whole seconds, e.g. 59999 ms
            // shows 59.
            String msg = getString(R.string.account_register_send_again) + millis / 1000 + "秒)";
            sendButton.setText(msg);
          }
        }.start();


        // Send stays disabled until the countdown ends. Next is enabled and the code row becomes
        // visible only after the first successful send.
        sendButton.setEnabled(false);
        sendButton.setBackgroundResource(R.drawable.pub_btn_green2);
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.pub_btn_green_press5);
        tipLabel.setText("*若未收到簡訊，可於60秒後重新發送");
        tipLabel.setTextColor(Color.RED);
        codeRow.setVisibility(View.VISIBLE);
        codeEdit.requestFocus();

        break;
      case "verifySmsAuthcode":
        progressDialog.dismiss();

        // Success needs the first element of para to hold "value" equal to 1, which finishes the
        // screen with success true. Any other value shows a wrong-code dialog. An empty para only
        // closes the loading dialog.
        if (para.length() != 0) {
          JSONObject paraObj = para.getJSONObject(0);
          if (paraObj.getInt("value") == 1) {
            setResultAndFinish(true, null);
          } else {
            new AlertDialog.Builder(this).setTitle(R.string.notice)
              .setMessage("驗證碼錯誤")
              .setPositiveButton(R.string.confirm, null).show();
          }
        }
        break;
    }

  }

  @Override
  public void onFailure(String apiName, String returnCode, JSONObject message) {
    AppLog.debug(activityName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + message);

    // Dismissed before the switch, so every failure reply clears the loading dialog whatever the
    // api name.
    progressDialog.dismiss();

    switch (apiName) {
      case "sendVerifySms":
        break;
      case "verifySmsAuthcode":
        break;
    }

    // The server text is read from the "message" key; if it is missing, getString throws, the
    // catch logs it and no dialog appears.
    try {
      new AlertDialog.Builder(this).setTitle(R.string.notice)
        .setMessage(message.getString("message"))
        .setPositiveButton(R.string.confirm, null).show();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  @Override
  protected void onDestroy() {
    // Stops the ticks and onFinish so they do not update a finished screen's button.
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    onBackClick();
  }

  @Override
  public void onBackClick() {
    // Leaving through this prompt calls finish without setResult, unlike returnButton, which
    // reports success false.
    new AlertDialog.Builder(this).setTitle("提示")
      .setMessage(R.string.account_newrel_not_finished_want_leave)
      .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      }).setNeutralButton("取消", null).show();
  }

  public void hideKeyboard(View view) {
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }
}
