/*
 * Runs sign-in for one lesson: it lists the lesson's sign-in sessions, shows who has signed in for
 * a chosen session, and records new sign-ins typed by hand, read from the camera as barcodes, or
 * read from an NFC card. The page state lives in the step field ("init", "people" or "work"), and
 * updateStepView switches the layouts and starts or stops the camera to match it. Three LessonApi
 * requests answer by name through onResultArray: getSigndata builds the session pages, getSignbas
 * loads the sign records, and Signin reports one sign-in, after which all data is fetched again.
 * resetPage must run only after barcodeView and captureManager exist, because updateStepView
 * pauses the scanner through them.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core2.AccountManager;

import app.api.LessonApi;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.Size;

import base.BaseActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.core.AbsentActionListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core.ErrorHandler;

import app.date.DateTools;

import app.listener.UploadResultListener;

import callback.ResultListener;

import app.sign.OnSignActionListener;
import app.sign.SignInAdapter;
import app.sign.SignListAdapter;
import app.sign.SignRecord;

import user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.NFClibs.CardReaderFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class C_lesson_SigninActivity extends BaseActivity
        implements UploadResultListener, AbsentActionListener, OnSignActionListener, ResultListener, BarcodeCallback {
    /**
     * Simple class name, used only as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Page state read by updateStepView, goBack and handleSignbas; any value other than "init",
     * "people" or "work" leaves the layouts as they are.
     */
    private String step;
    private ProgressDialog progressDialog;
    private ErrorHandler errorHandler;
    private SignListAdapter listAdapter;
    private SignInAdapter detailAdapter;
    private LessonUtil nfcSupport;
    private DecoratedBarcodeView barcodeView;
    private CaptureManager captureManager;
    /**
     * True while the scanner was last started by startScanning and not stopped by stopScanning;
     * onResume uses it to restart the camera after the activity comes back.
     */
    private boolean resumeScan = false;
    private CountDownTimer resumeTimer;
    private boolean wasScanning;
    private UserInfo cardReader;

    private AlleTextView noDataText;
    private AlleTextView lessonNameText;
    private AlleTextView lessonDateText;
    private AlleTextView nfcStatusText;
    private ListView signinList;
    private LinearLayout detailLayout;
    private LinearLayout signWorkLayout;
    private AlleTextView signNoText;
    private AlleTextView peopleCountText;
    private AlleTextView signCountText;
    private AlleTextView stdNameText;
    private AlleTextView stdSchoolText;
    private AlleTextView stdSignTimeText;
    private EditText inputField;
    private AlleTextView inputButton;
    private ViewGroup contentFrame;

    /**
     * Found in session.pendingList by updateLessonInfo; submitSignin reads its lessonId, so a
     * sign-in sent while it is null fails inside the try and sends no request.
     */
    private Lesson selectedLesson;
    private ArrayList participants;
    /**
     * 1-based session number of the page being shown, e.g. list position 2 gives 3; it is sent as
     * signnums and turned back into a position by handleSignbas.
     */
    private Integer currentNum;
    private Integer lessonId;
    /**
     * Index into nfcSupport.names that picks the navigation bar title; it comes from the "types"
     * extra.
     */
    private Integer tabIndex;

    /**
     * LessonPage entries built by handleSigndata, one per session, in list order.
     */
    public ArrayList items = new ArrayList();
    private List lessons = new ArrayList();
    /**
     * SignRecord entries from the getSignbas reply; their count is shown as the people total on
     * both detail views.
     */
    private ArrayList signRecords = new ArrayList();
    private AppGlobals session;

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        // The keyboard is hidden only when some view holds focus, since its window token is
        // needed.
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras; the call then throws, and the
        // caller's catch stops the rest of the page setup.
        tabIndex = bundle.getInt("types", 0);
        lessonId = bundle.getInt("id", 0);
    }


    private void loadSignRecords() {
        LessonApi api = new LessonApi(this);
        JSONObject payload = new JSONObject();
        try {
            payload.put("keyword", "list");
            // The "list" keyword and the lesson id select which sign records getSignbas returns;
            // the reply arrives in onResultArray.
            payload.put("lessonid", lessonId);
            api.getSignbas(session.getTargetUrlBase(), payload, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void loadSignData() {
        progressDialog.setMessage(getString(R.string.loading));
        LessonApi api = new LessonApi(this);
        JSONObject payload = new JSONObject();
        try {
            payload.put("lessonid", lessonId);
            api.getSigndata(session.getTargetUrlBase(), payload, session.getAccessToken());
            // The dialog is shown only after the request is issued and is dismissed in
            // handleSigndata or onResult.
            progressDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initCaptureManager(Bundle savedInstanceState) {
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // Continuous decoding calls barcodeResult for every code read, not just the first.
        barcodeView.decodeContinuous(this);
        barcodeView.getStatusView().setVisibility(View.GONE);
        barcodeView.getBarcodeView().setVisibility(View.VISIBLE);
        // The framing rectangle is set to the full screen size, so codes can be read anywhere in
        // the preview.
        barcodeView.getBarcodeView().setFramingRectSize(new Size(session.getScreenWidth(), session.getScreenHeight()));
    }

    /**
     * Rebuilds the whole page in the "init" step; it is used both at creation and when going back
     * from a detail step.
     */
    private void resetPage() {
        step = "init";
        readIntentExtras();
        bindViews();
        bindInputListeners();
        setupNavigationBar();
        updateStepView();
        updateLessonInfo();
        // Both fetches are started every time, so returning to the list always shows fresh
        // sessions and records.
        loadSignData();
        loadSignRecords();
        // A view can have only one parent; removing the old children first detaches barcodeView so
        // that adding it again does not throw.
        contentFrame.removeAllViews();
        contentFrame.addView(barcodeView);
    }

    private void onBackClicked(View v) {
        goBack();
    }

    private void bindViews() {
        noDataText = findViewById(R.id.Nodata);
        lessonNameText = findViewById(R.id.LessonName);
        lessonDateText = findViewById(R.id.LessonDate);
        signinList = findViewById(R.id.SigninList);
        // A new list adapter is bound on every reset, which replaces any SignInAdapter left by
        // showPeopleDetail.
        listAdapter = new SignListAdapter(this, items);
        signinList.setAdapter(listAdapter);
        signWorkLayout = findViewById(R.id.SignWorkLayout);
        detailLayout = findViewById(R.id.DetailLayout);
        signNoText = findViewById(R.id.SignnoTitle0);
        peopleCountText = findViewById(R.id.SignPeoNums);
        signCountText = findViewById(R.id.SignInNums);
        inputField = findViewById(R.id.InputSignData);
        inputButton = findViewById(R.id.InputBtn);
        stdNameText = findViewById(R.id.StdName);
        stdSchoolText = findViewById(R.id.StdSchname);
        stdSignTimeText = findViewById(R.id.StdSigntime);
        nfcStatusText = findViewById(R.id.tv_nfc);
        contentFrame = findViewById(R.id.content_frame);
    }

    private void updateLessonInfo() {
        lessons = session.pendingList;
        for (Iterator it = lessons.iterator(); it.hasNext(); ) {
            Lesson lesson = (Lesson) it.next();
            // Ids are compared as strings, so a match works whatever numeric types the two fields
            // have.
            if (("" + lesson.lessonId).equals("" + lessonId)) {
                selectedLesson = lesson;
                break;
            }
        }
        // When no lesson matches, selectedLesson keeps its earlier value (null on the first call)
        // and the text views are left unchanged.
        if (selectedLesson == null) {
            return;
        }
        String dateRange = "";
        // A 12-character stamp laid out as yyyyMMddHHmm becomes "MM-dd HH:mm"; shorter strings add
        // nothing.
        if (selectedLesson.startDate.length() >= 12) {
            dateRange = dateRange
                    + selectedLesson.startDate.substring(4, 6)
                    + "-" + selectedLesson.startDate.substring(6, 8)
                    + " " + selectedLesson.startDate.substring(8, 10)
                    + ":" + selectedLesson.startDate.substring(10, 12);
        }
        // The " ~ " separator is always added, so a lesson with two short dates shows only " ~ "
        // after the label.
        String dateRange2 = dateRange + " ~ ";
        if (selectedLesson.endDate.length() >= 12) {
            dateRange2 = dateRange2
                    + selectedLesson.endDate.substring(4, 6)
                    + "-" + selectedLesson.endDate.substring(6, 8)
                    + " " + selectedLesson.endDate.substring(8, 10)
                    + ":" + selectedLesson.endDate.substring(10, 12);
        }
        lessonDateText.setText("研習日期：".concat(dateRange2));
        lessonNameText.setText(selectedLesson.name);
    }

    private void bindInputListeners() {
        inputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key-down event submits; the matching key-up returns false, so one
                // press sends one sign-in.
                if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                String text = String.valueOf(inputField.getText());
                try {
                    submitSignin(text);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning true consumes the Enter press so the field does not also handle it.
                return true;
            }
        });
        // The scanner and NFC paths also submit through this button by calling callOnClick.
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = String.valueOf(inputField.getText());
                submitSignin(text);
            }
        });
    }

    /**
     * Shows who has signed in for one session: the list is switched to a SignInAdapter over all
     * sign records, with a map of this session's sign times.
     */
    private void showPeopleDetail(int position) {
        int stepNumber = position + 1;
        String stepLabel = "" + stepNumber;

        currentNum = stepNumber;
        step = "people";
        updateStepView();

        LessonPage page = (LessonPage) items.get(position);
        participants = page.records;

        // Maps each id number to its sign time; when two records share an id, the later one wins.
        HashMap signedMap = new HashMap();
        for (Iterator it = participants.iterator(); it.hasNext(); ) {
            LessonPage.SignRecord record = (LessonPage.SignRecord) it.next();
            signedMap.put(record.idNo, record.signTime);
        }

        signNoText.setText(stepLabel);
        // The people count is the total number of sign records, and the sign count is the number
        // of records in this session's page.
        peopleCountText.setText(String.valueOf(signRecords.size()));
        signCountText.setText(String.valueOf(participants.size()));

        detailAdapter = new SignInAdapter(this, signRecords, signedMap);
        signinList.setAdapter(detailAdapter);
    }

    /**
     * Opens the input view for one session and, in the "work" step, starts the camera through
     * updateStepView.
     */
    private void showWorkDetail(int position) {
        int stepNumber = position + 1;
        String stepLabel = "" + stepNumber;

        currentNum = stepNumber;
        step = "work";
        updateStepView();

        LessonPage page = (LessonPage) items.get(position);
        participants = page.records;

        signNoText.setText(stepLabel);
        peopleCountText.setText(String.valueOf(signRecords.size()));
        signCountText.setText(String.valueOf(participants.size()));
        inputField.setHint(R.string.c_lesson_input_idno);
        inputField.requestFocus();

        // On devices with NFC, a card reader fragment is added as well, and its reads arrive in
        // onCardRead.
        if (session.isNfcSupported()) {
            nfcStatusText.setText("以相機快速掃描或手機NFC感應亦可");
            showNfcFragment(getString(R.string.c_lesson_tag));
        }
    }

    private void showNfcFragment(String hint) {
        if (session.isNfcSupported()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            CardReaderFragment fragment = new CardReaderFragment(this, hint);
            transaction.replace(R.id.NFCfragment, fragment);
            // Committing with state loss allowed avoids an exception when this runs after the
            // activity state was saved, as when handleSignbas calls it from a network reply.
            transaction.commitAllowingStateLoss();
        }
    }

    private void setupNavigationBar() {
        NavigationBar navbar = NavigationBar.newInstance();
        C_lesson_SigninActivity self = this;
        View.OnClickListener backListener = v -> self.onBackClicked(v);
        ImageView backButton = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, backListener);
        navbar.setTitle(nfcSupport.names[tabIndex]);
        navbar.setLeftView(backButton);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // The bar is added on the first setup and replaced on later resets, so the container never
        // holds two bars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            tx.add(R.id.modeltopLayout, navbar);
            tx.commitAllowingStateLoss();
        } else {
            tx.replace(R.id.modeltopLayout, navbar);
            tx.commitAllowingStateLoss();
        }
    }

    /**
     * Reads only the first object of the reply; it holds keys num1, num2 and so on, one per
     * session.
     */
    private void handleSigndata(JSONArray data) throws JSONException {
        if (data.length() <= 0) {
            noDataText.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            return;
        }

        noDataText.setVisibility(View.GONE);
        items = new ArrayList();
        int index = 0;
        // Pages are read in order until the first missing key, up to 100: with num1 and num2
        // present and num3 absent, two pages are built, at positions 0 and 1.
        while (index < 100) {
            JSONObject json = data.getJSONObject(0);
            index++;
            if (!json.isNull("num" + index)) {
                LessonPage page = new LessonPage();
                page.loadPage(index - 1, json);
                items.add(page);
            } else {
                break;
            }
        }

        // The adapter gets the new list, since items was replaced by a new object above.
        progressDialog.dismiss();
        listAdapter.setItems(items);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds signRecords from the "signlist" array; when that key is missing, the previous
     * records are kept.
     */
    private void handleSignbas(JSONArray data) {
        if (data.length() <= 0) {
            progressDialog.dismiss();
            return;
        }

        try {
            JSONObject json = data.getJSONObject(0);
            if (!json.isNull("signlist")) {
                JSONArray signArray = json.getJSONArray("signlist");
                signRecords = new ArrayList();

                int i = 0;
                while (i < signArray.length()) {
                    JSONObject item = signArray.getJSONObject(i);
                    SignRecord record = new SignRecord();
                    record.parseJson(item);
                    signRecords.add(record);
                    i++;
                }

                // In the "work" step the open session is shown again with the new counts;
                // currentNum is 1-based, so 1 is taken off to get its position.
                if ("work".equals(step)) {
                    showWorkDetail(currentNum - 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateStepView() {
        AppLog.debug(tag, "step " + step);
        String currentStep = step;

        // "init" shows the session list, "people" shows the detail header above the list, and
        // "work" swaps the list for the input area and starts the camera.
        switch (currentStep) {
            case "init":
                detailLayout.setVisibility(View.GONE);
                signWorkLayout.setVisibility(View.GONE);
                signinList.setVisibility(View.VISIBLE);
                stopScanning();
                break;
            case "people":
                detailLayout.setVisibility(View.VISIBLE);
                signWorkLayout.setVisibility(View.GONE);
                signinList.setVisibility(View.VISIBLE);
                stopScanning();
                break;
            case "work":
                detailLayout.setVisibility(View.VISIBLE);
                signWorkLayout.setVisibility(View.VISIBLE);
                signinList.setVisibility(View.GONE);
                startScanning();
                break;
        }
    }

    /**
     * Scanning is stopped now and restarted after 2000 ms, unless stopScanning or onDestroy
     * cancels the timer first. onTick does nothing; the 100 ms interval only drives the timer.
     */
    private void scheduleResumeScan() {
        long delay = 2000L;
        final long step = 100L;
        // stopScanning also cancels any earlier timer, so back-to-back scans leave only the newest
        // timer running.
        stopScanning();
        resumeTimer = new CountDownTimer(delay, step) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                startScanning();
            }
        }.start();
    }

    /**
     * Resuming only when the preview is off keeps repeated calls from resuming the capture manager
     * twice.
     */
    private void startScanning() {
        if (!barcodeView.getBarcodeView().isPreviewActive()) {
            resumeScan = true;
            captureManager.onResume();
        }
    }

    private void stopScanning() {
        // A pending resume timer is cancelled so that it cannot restart the camera after the step
        // has changed.
        if (resumeTimer != null) resumeTimer.cancel();
        if (barcodeView.getBarcodeView().isPreviewActive()) {
            resumeScan = false;
            captureManager.onPause();
        }
    }

    /**
     * From either detail step, back returns to the session list by rebuilding the page; from the
     * list it closes the activity.
     */
    private void goBack() {
        if ("people".equals(step) || "work".equals(step)) {
            try {
                step = "init";
                resetPage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * Sends one sign-in for the open session, with the scanned, read or typed value as signdata;
     * the reply arrives in onResultArray or onResult under "Signin".
     */
    private void submitSignin(String payload) {
        hideKeyboard();
        LessonApi api = new LessonApi(this);
        JSONObject body = new JSONObject();
        try {
            body.put("signdata", payload);
            body.put("lessonid", selectedLesson.lessonId);
            body.put("signopen", "0");
            // signnums is the 1-based session number set by showPeopleDetail or showWorkDetail.
            body.put("signnums", currentNum);
            body.put("signtime", DateTools.currentTimestamp(12));
            api.signin(session.getTargetUrlBase(), body, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The field is cleared and refocused whether or not the request was sent, ready for the
        // next entry.
        inputField.setText("");
        inputField.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_lesson_signin);
        AppGlobals.getInstance().pushActivity(this);
        session = AppGlobals.getInstance();
        errorHandler = new ErrorHandler(this);
        progressDialog = new ProgressDialog(this);
        try {
            nfcSupport = new LessonUtil(this);
            wasScanning = nfcSupport.hasGoogleMaps();
            cardReader = AccountManager.getInstance(this).getCurrentUser();
            barcodeView = new DecoratedBarcodeView(this);
            initCaptureManager(savedInstanceState);
            // Runs after barcodeView and captureManager are created, since the "init" step pauses
            // the scanner through them; any failure in setup is caught and printed.
            resetPage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 restarts scanning; other results are ignored.
        switch (requestCode) {
            case 100:
                startScanning();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps its onFinish from restarting a destroyed capture manager.
        if (resumeTimer != null) resumeTimer.cancel();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, so a held key repeating does not go back more than
        // one step.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is paused here without clearing resumeScan, so onResume can restart it.
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning restarts only if it was running when the activity was paused.
        if (resumeScan) {
            startScanning();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the capture manager state lets initializeFromIntent restore it on re-creation.
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onSignDetail(int position) {
    }

    /**
     * Called by the list adapter with a list position: "LIST" opens the signed-in view and "WORK"
     * opens the input view; other types are ignored.
     */
    @Override
    public void onSignAction(int actionId, String actionType) {
        switch (actionType) {
            case "LIST":
                showPeopleDetail(actionId);
                break;
            case "WORK":
                showWorkDetail(actionId);
                break;
        }
    }

    @Override
    public void onListScrolled(int position) {
    }

    /**
     * Receives failed replies: it closes any loading dialog, shows a failure toast for a sign-in,
     * and passes the response to the error handler.
     */
    @Override
    public void onResult(JSONObject response, String apiName) {
        progressDialog.dismiss();
        switch (apiName) {
            case "Signin":
                Toast.makeText(this, R.string.c_lesson_sign_fail, Toast.LENGTH_SHORT).show();
                break;
        }
        errorHandler.handle(response);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        String code = result.getText();
        AppLog.debug(tag, "code = " + code);
        // An empty read is ignored and scanning keeps going.
        if (code.length() < 1) {
            return;
        }

        // The camera pauses for 2000 ms before the code is submitted, so the same code held in
        // front of it is not sent again at once.
        scheduleResumeScan();
        inputField.setText(code);
        inputButton.callOnClick();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A card id takes the same path as a typed value: it is put in the field and sent through the
     * submit button.
     */
    @Override
    public void onCardRead(String cardId) {
        inputField.setText(cardId);
        inputButton.callOnClick();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends each successful reply to its handler by API name; names other than the three below are
     * ignored.
     */
    @Override
    public void onResultArray(JSONArray data, String apiName, JSONObject extramsg) {
        try {
            int type = -1;
            // Each hash case is confirmed with equals, so type stays -1 for an unknown name whose
            // hash collides.
            switch (apiName.hashCode()) {
                case -1905269667:
                    if (!apiName.equals("getSigndata")) {
                        break;
                    }
                    type = 1;
                    break;
                case -1818600510:
                    if (!apiName.equals("Signin")) {
                        break;
                    }
                    type = 2;
                    break;
                case -1169840895:
                    if (!apiName.equals("getSignbas")) {
                        break;
                    }
                    type = 0;
                    break;
            }

            if (type == 0) {
                handleSignbas(data);
                return;
            }

            if (type == 1) {
                handleSigndata(data);
                return;
            }

            if (type == 2) {
                // An empty Signin reply counts as a failed sign-in.
                if (data.length() <= 0) {
                    /* default error */
                    Toast.makeText(this, R.string.c_lesson_sign_fail, Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject result = data.getJSONObject(0);
                int status = result.optInt("value");
                // A value of zero or below in the first reply object is a refusal; the message
                // comes from the "msg" field inside extramsg, or the default failure text.
                if (status <= 0) {
                    JSONObject error = extramsg.has("extramsg") ? extramsg.getJSONObject("extramsg") : new JSONObject();
                    String msg = error.isNull("msg") ? getString(R.string.c_lesson_sign_fail) : error.getString("msg");
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The extramsg argument holds its details under its own "extramsg" key; missing
                // fields show as empty text.
                JSONObject info = extramsg.has("extramsg") ? extramsg.getJSONObject("extramsg") : new JSONObject();
                String studentSchoolName = info.isNull("schname") ? "" : info.getString("schname");
                String studentName = info.isNull("teaname") ? "" : info.getString("teaname");
                // The shown sign time is the device's current time, not a time from the server.
                String signTime = DateTools.formatDate(DateTools.currentTimestamp(14), "MM-dd HH:mm:ss");

                stdNameText.setText(studentName);
                stdSchoolText.setText(studentSchoolName);
                stdSignTimeText.setText(signTime);

                Toast.makeText(this, R.string.c_lesson_sign_success, Toast.LENGTH_SHORT).show();
                // After a successful sign-in, the lesson info, sessions and records are all
                // fetched again, so the counts shown on screen update.
                updateLessonInfo();
                loadSignData();
                loadSignRecords();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
