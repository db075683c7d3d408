/*
 * Lets a user attach a card key to the person record passed in through the launching intent, then
 * saves it on the server. The key can arrive in three ways: an NFC read through
 * CardReaderFragment's onCardRead callback, a QR scan returned from QRCodeScannerView under
 * request code 100, or a hardware scanner that types key events ending in Enter; each path ends in
 * setBoundCardKey. Confirm first sends getRfidStatus with that key, and onResultArray then either
 * asks the user or goes straight to insertRfid. The shared progressDialog blocks clicks while a
 * request is pending, and onResult shows server errors.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.GuardApi;

import app.core.AppGlobals;
import app.core.AppLog;

import base.BaseActivity;

import user.UserInfo;

import app.core2.AccountManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.NFClibs.CardReaderFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import callback.ResultListener;

import app.listener.UploadResultListener;

import app.permission2.PermissionUtil;

public class GuardManageRecordAddCard extends BaseActivity implements UploadResultListener, ResultListener {

    /**
     * Cuts the package off the class name, so "a.b.GuardManageRecordAddCard" becomes
     * "GuardManageRecordAddCard"; it is used as the log tag here and by RfidFeedbackTask.
     */
    final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private LinearLayout rootLayout;
    private AlleTextView cardText, cancelText, confirmText;
    private EditText cardEdit;
    private ProgressDialog progressDialog;

    private UserInfo userInfo;
    private AppGlobals appGlobals;

    /**
     * Both ids default to 0 when the intent lacks them and are sent unchanged by insertRfid.
     */
    private int solbasId, reqoutId;
    private String type, picture, teacherName, idNo, group, phone, limitStartDate = "", limitEndDate = "", contactUser, contactTime;
    private JSONArray solsrgpArray;

    /**
     * boundCardKey holds the NFC, QR or scanner key, and an empty value makes confirm refuse;
     * editedCardKey is copied from cardEdit only when confirm is tapped.
     */
    private String boundCardKey = "", editedCardKey = "";

    /**
     * Created in onResume and released in onPause; RfidFeedbackTask plays soundId through it.
     */
    SoundPool soundPool;
    int soundId;

    /**
     * Collects characters from the hardware scanner until Enter commits them.
     */
    private String scanBuffer = "";

    /**
     * The reader fragment starts only if the device has an adapter and it is enabled; exceptions
     * are printed and swallowed, so the screen still opens without NFC.
     */
    private void initNfc() {
        try {
            NfcAdapter manager = NfcAdapter.getDefaultAdapter(this);
            if (manager != null && manager.isEnabled()) {
                FrameLayout fragment = findViewById(R.id.NFCfragment);
                startNfcFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing string extras come back as null; if "solsrgp" is not valid JSON the exception is
     * printed and solsrgpArray stays null.
     */
    private void readIntentExtras() {
        Intent intent = this.getIntent();

        solbasId = intent.getIntExtra("solbasid", 0);
        reqoutId = intent.getIntExtra("reqoutid", 0);
        type = intent.getStringExtra("type");
        picture = intent.getStringExtra("picture");
        teacherName = intent.getStringExtra("teaname");
        idNo = intent.getStringExtra("idno");
        group = intent.getStringExtra("group");
        phone = intent.getStringExtra("phone");
        limitStartDate = intent.getStringExtra("limit_sdate");
        limitEndDate = intent.getStringExtra("limit_edate");
        contactUser = intent.getStringExtra("con_user");
        contactTime = intent.getStringExtra("con_time");
        try {
            solsrgpArray = new JSONArray(intent.getStringExtra("solsrgp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from dispatchKeyEvent, onActivityResult and RfidFeedbackTask; it updates a view, so
     * Android requires callers to be on the main thread.
     */
    void setBoundCardKey(String cardKey) {
        boundCardKey = cardKey;
        cardText.setText("已成功綁定數位證");
    }

    /**
     * readIntentExtras must run before setupNavigationBar because the title depends on type, and
     * bindViews must run before setClickListeners and the final setText, which use the bound
     * views.
     */
    private void init() {
        AppGlobals appGlobals = AppGlobals.getInstance();
        this.appGlobals = appGlobals;
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        readIntentExtras();
        bindViews();
        setupNavigationBar();
        initNfc();
        setClickListeners();

        cardText.setText(GuardActivity.getCardHint());
    }

    private void onNavigationBack(View view){
        goBack();
    }

    private void bindViews(){
        rootLayout = findViewById(R.id.layout);
        cardText = findViewById(R.id.cardText);
        cardEdit = findViewById(R.id.cardEdit);
        cancelText = findViewById(R.id.cancelText);
        confirmText = findViewById(R.id.confirmText);
    }

    /**
     * One listener serves all three buttons and ignores taps while progressDialog is showing, so a
     * second request cannot start while one is pending.
     */
    private void setClickListeners(){
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressDialog.isShowing()) {
                    return;
                }

                int viewId = view.getId();
                if (viewId == R.id.cancelText) {
                    finish();
                } else if (viewId == R.id.cardText) {
                    //開始掃描QRcode
                    String[] perStr = new String[]{Manifest.permission.CAMERA};
                    // The scanner activity starts only when this call returns false.
                    if (!PermissionUtil.requestPermissionsIfNeeded(GuardManageRecordAddCard.this, null, perStr, null)) {
                        Intent intent = new Intent();
                        intent.setClass(GuardManageRecordAddCard.this, QRCodeScannerView.class);
                        startActivityForResult(intent, 100);
                    }
                } else if (viewId == R.id.confirmText) {
                    //綁定卡片
                    editedCardKey = cardEdit.getText().toString();
                    // With no key yet, the hint is shown again and no request is sent.
                    if (boundCardKey.equals("")) {
                        showAlert("提示", GuardActivity.getCardHint());
                    } else {
                        checkRfidStatus(boundCardKey);
                    }
                }
            }
        };

        cardText.setOnClickListener(listener);
        cancelText.setOnClickListener(listener);
        confirmText.setOnClickListener(listener);
    }

    /**
     * replace keeps at most one reader fragment in the container; commitAllowingStateLoss avoids
     * the exception that a plain commit throws after state has been saved.
     */
    private void startNfcFragment() {
        try {
            NfcAdapter manager = NfcAdapter.getDefaultAdapter(this);
            if (manager.isEnabled()) {
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.NFCfragment, new CardReaderFragment(this));
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, view -> onNavigationBack(view)));

        // The title depends on type being "sol", "vol" or "req", with a general title for any
        // other value.
        String title = (type.equals("sol")) ? "常客管理" : (type.equals("vol")) ? "志工管理" : (type.equals("req")) ? "外聘教師管理" : "人員管理";
        navigationBar.setTitle(title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar the first time and replaces the old one if the container already holds a
        // fragment, so bars never stack.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onCardRead(String rfid) {
        new Thread(new RfidReadTask(this, rfid)).start();
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getRfidStatus":
                progressDialog.dismiss();
                String value2 = para.getJSONObject(0).optString("value");
                String msg = (extra.has("msg")) ? extra.optString("msg") : "";
                if (value2.equals("0")) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    insertRfid(editedCardKey, boundCardKey);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    insertRfid(editedCardKey, boundCardKey);
                }
                break;
            case "insertRfid":
                progressDialog.dismiss();
                String value = para.getJSONObject(0).optString("value");
                if (value != null && value.equals("1")) {
                    finish();
                } else {
                    showAlert("提示", "綁定失敗");
                }
                break;
        }
    }

    /**
     * Sends the key and the person's name; the reply comes back through onResultArray on success
     * or onResult on error.
     */
    protected void checkRfidStatus(String rfid_key16) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "getRfidStatus");
            jsonObject.put("rfid_key16", rfid_key16);
            jsonObject.put("name", teacherName);

            GuardApi alertBuilder = new GuardApi(this);
            alertBuilder.request("getRfidStatus", appGlobals.getTargetUrlBase(), jsonObject, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the record ids together with both keys: the typed text as rfid_keyout and the scanned
     * key as rfid_key16.
     */
    protected void insertRfid(String rfid_keyout, String rfid_key16) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "insertRfid");
            jsonObject.put("solbasid", solbasId);
            jsonObject.put("reqoutid", reqoutId);
            jsonObject.put("rfid_keyout", rfid_keyout);
            jsonObject.put("rfid_key16", rfid_key16);

            GuardApi alertBuilder = new GuardApi(this);
            alertBuilder.request("insertRfid", appGlobals.getTargetUrlBase(), jsonObject, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(JSONObject annotate, String apiName) {
        try {
            progressDialog.dismiss();
            String message = (annotate.has("message")) ? annotate.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void goBack(){
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
            goBack();
            return super.dispatchKeyEvent(event);
        }

        // While cardEdit has focus, keys go to the field as normal typing and are not collected in
        // scanBuffer.
        if (cardEdit.hasFocus()) {
            return super.dispatchKeyEvent(event);
        }

        //for RFID barcode scanner
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() > 0) {
            char keyChar;
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                AppLog.debug(simpleName, "barcode = " + scanBuffer);

                setBoundCardKey(scanBuffer);
                scanBuffer = "";

                Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
            }else {
                AppLog.debug("GuardAddVisitor", "dispatchKeyEvent: " + event);
                keyChar = (char) event.getUnicodeChar();
                if (keyChar != 0) {
                    scanBuffer += keyChar;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (this.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            rootLayout.requestFocus();
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 is handled; null data, as when the scan is cancelled, leaves the
        // bound key unchanged.
        switch (requestCode){
            case 100:{
                //Scan QRCode Result
                if(data != null){
                    String value = data.getStringExtra("scan_code");

                    AppLog.debug(simpleName, "qrcode = " + value);

                    setBoundCardKey(value);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobals.getInstance().pushActivity(this);
        this.setContentView(R.layout.activity_guard_manage_record_add_card);
        init();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Released here and rebuilt in onResume, so the pool exists only while the screen is in
        // the foreground.
        soundPool.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Up to 3 streams at once; load returns an id right away, and the sound becomes playable
        // once loading finishes.
        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 100);
        soundId = soundPool.load(this, R.raw.card, 1);
    }
}
