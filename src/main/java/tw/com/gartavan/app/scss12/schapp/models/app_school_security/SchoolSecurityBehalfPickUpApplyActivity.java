/*
 * Shows a slide-up panel where the logged-in parent authorizes another person to pick up a child.
 * It loads the parent's earlier pickup contacts from the server and shows each one as a tappable
 * chip that fills the title, name and phone fields. The three fields are validated before a new
 * authorization is submitted. setupUi runs once from onCreate and wires views, styles, listeners
 * and animations before it fires the history request. Both requests go through ApiRequest3 with
 * this activity as callback, and their string tags route replies in onSuccess2 and onFailure,
 * which also dismiss the shared progressDialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.flexbox.FlexboxLayout;

import app.core2.AccountManager;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import app.ui.DensityUtil;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import user.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class SchoolSecurityBehalfPickUpApplyActivity extends BaseActivity implements ApiCallback {

    private AppGlobals appConfig;
    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble, marginTriple;
    private TranslateAnimation showAnimation, hideAnimation;
    private UserInfo parentInfo;
    private ProgressDialog progressDialog;
    private ViewStyler styleHelper;
    /**
     * Log tag taken from the runtime class name after its last dot, so "a.b.Foo" gives "Foo".
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Milliseconds for both slide animations; closeWithAnimation also waits this long before
     * finishing so the slide can complete.
     */
    private int animationDuration = 250;

    // --- Fill History Area ---
    private EditText titleEditText, nameEditText, phoneEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationBar.getInstance().setupBar(this);
        setContentView(R.layout.activity_school_security_behalf_pick_up_apply);
        // setupUi must follow setContentView, since findViews looks up ids in the inflated layout
        // and would get null before it.
        setupUi();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Only the first event of a back press starts the closing slide and is consumed;
                // auto-repeat events with a count above zero fall through to the default handling.
                if (event.getRepeatCount() == 0){
                    closeWithAnimation();
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * View references assigned by findViews; every later method assumes findViews has already run.
     */
    private LinearLayout contentBackground, contentLayout;
    private ConstraintLayout titleLayout;
    private AlleTextView titleText;
    private ImageView closeButton;

    private FlexboxLayout historyLayout;
    private AlleTextView applyButton;

    /*
     * UI initialization
     */
    private void setupUi() {
        // appConfig and parentInfo must be set before loadFillHistory, which reads the user id,
        // base URL and access token from them.
        appConfig = AppGlobals.getInstance();
        parentInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        styleHelper = ViewStyler.with(this);
        marginQuarter = styleHelper.getDimen(R.dimen.margin_quarter);
        marginHalf = styleHelper.getDimen(R.dimen.margin_half);
        margin = styleHelper.getDimen(R.dimen.margin);
        marginPlusHalf = styleHelper.getDimen(R.dimen.margin_plus_half);
        marginDouble = styleHelper.getDimen(R.dimen.margin_double);
        marginTriple = styleHelper.getDimen(R.dimen.margin_triple);

        // Order matters: styles and listeners dereference the view fields that findViews assigns,
        // and the history request needs the styler and margins that are set above it, because
        // showHistoryList uses them for each chip.
        findViews();
        setupStyles();
        setupListeners();
        initAnimations();
        loadFillHistory();

        // Attaching showAnimation before making the panel visible plays the slide-up when the view
        // is next drawn.
        contentBackground.setAnimation(showAnimation);
        contentBackground.setVisibility(View.VISIBLE);
    }

    private void findViews() {
        contentBackground = findViewById(R.id.backgroundLayout);
        titleLayout = findViewById(R.id.titleLayout);
        titleText = findViewById(R.id.titleText);
        closeButton = findViewById(R.id.closeBtn);
        contentLayout = findViewById(R.id.contentLayout);

        historyLayout = findViewById(R.id.selectFillHistoryLayout);
        titleEditText = findViewById(R.id.personTitleEditText);
        nameEditText = findViewById(R.id.personNameEditText);
        phoneEditText = findViewById(R.id.personPhoneEditText);
        applyButton = findViewById(R.id.behalfPickUpApplyBtn);
    }

    /**
     * Copies one history entry into the three input fields and overwrites whatever the user typed;
     * the chips built in showHistoryList call it.
     */
    private void fillContacts(String relTitle, String relName, String relPhone, View view) {
        titleEditText.setText(relTitle);
        nameEditText.setText(relName);
        phoneEditText.setText(relPhone);
    }


    private void setupStyles() {
        styleHelper.reset()
                .backgroundColor(Color.WHITE)
                .cornerRadii(20, 20, 0, 0)
                .padding(0, 0, marginTriple, marginTriple)
                .applyTo(contentBackground);

        // The three inputs share one outlined style, applied in a single call to the array.
        styleHelper.reset()
                .backgroundColor(Color.WHITE)
                .cornerRadius(8)
                .stroke(1, "#6E7777")
                .pressedStroke(1, "#6E7777")
                .paddingAll(marginPlusHalf)
                .applyTo(new View[]{titleEditText, nameEditText, phoneEditText});

        styleHelper.reset()
                .backgroundColors("#FF9193", "#DF7173")
                .cornerRadius(50)
                .paddingAll(marginPlusHalf)
                .applyTo(applyButton);
    }

    private void setupListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in title, name, phone order, and only the first blank one is
                // reported. isBlank also rejects whitespace-only input, though submitApply sends
                // the raw text untrimmed.
                if (titleEditText.getText().toString().isBlank()) {
                    StyledDialogBuilder.with(SchoolSecurityBehalfPickUpApplyActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessageText("請填寫接送人稱謂").show();
                    return;
                }
                if (nameEditText.getText().toString().isBlank()) {
                    StyledDialogBuilder.with(SchoolSecurityBehalfPickUpApplyActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessageText("請填寫接送人姓名").show();
                    return;
                }
                if (phoneEditText.getText().toString().isBlank()) {
                    StyledDialogBuilder.with(SchoolSecurityBehalfPickUpApplyActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessageText("請填寫接送人手機號碼").show();
                    return;
                }
                submitApply();
            }
        });
    }

    private void initAnimations() {
        // Slides the panel up from one full height of itself below its place (Y fraction 1.0) to
        // 0; hideAnimation runs the opposite way, from 0 to 1.0.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        showAnimation.setRepeatMode(Animation.REVERSE);
        showAnimation.setDuration(animationDuration);

        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        hideAnimation.setRepeatMode(Animation.REVERSE);
        hideAnimation.setDuration(animationDuration);
    }

    private void loadFillHistory() {
        try {
            // A fresh non-cancelable dialog replaces the field so that the callbacks dismiss this
            // one. It stays up until onSuccess2 or onFailure runs.
            progressDialog = new ProgressDialog(SchoolSecurityBehalfPickUpApplyActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();

            JSONObject para = new JSONObject();
            para.put("parid", parentInfo.getUserId());

            ApiRequest3 api3 = new ApiRequest3(SchoolSecurityBehalfPickUpApplyActivity.this);
            // The "getFillHistoryData" tag is the key onSuccess2 switches on to route the reply to
            // showHistoryList.
            api3.request("getFillHistoryData", appConfig.getTargetUrlBase(), "web-pickup/res/pickup_v2/get_auth_rel_list",
                    para, appConfig.getAccessToken(), 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showHistoryList(JSONObject object) {
        try {
            // Clearing first means that a repeated load replaces the chips instead of appending
            // duplicates.
            historyLayout.removeAllViews();
            JSONArray jArry;
            if (object.has("history_list")) {
                jArry = object.optJSONArray("history_list");
            } else {
                // A reply without history_list gives an empty array, so the layout is left empty.
                jArry = new JSONArray();
            }
            for (int i = 0; i < jArry.length(); i++) {
                JSONObject innerObj = jArry.optJSONObject(i);
                // optString gives an empty string for a missing key, so an entry with no phone
                // still makes a chip and fills an empty phone field.
                String relTitle = innerObj.optString("rel_pos");
                String relName = innerObj.optString("rel_name");
                String relPhone = innerObj.optString("rel_tel");

                AlleTextView contactText = new AlleTextView(this);
                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Top and right margins are margin rounded to whole pixels, so 16.4 px gives 16.
                // This spaces the chips as the flexbox wraps them.
                layoutParams.setMargins(0, Math.round(margin), Math.round(margin), 0);
                contactText.setLayoutParams(layoutParams);
                historyLayout.addView(contactText);
                styleHelper.reset()
                        .backgroundColors("#FFFFFF", "#E8E8E8")
                        .cornerRadius(30)
                        .stroke(1, "#3E95C1")
                        .pressedStroke(1, "#3E95C1")
                        .padding(6, 6, 10, 10)
                        .applyTo(contactText);
                contactText.setText(relName);
                contactText.setTextColor(Color.parseColor("#3E95C1"));
                // The dimension is read in pixels, converted to sp and set with the SP unit, so
                // the chip text renders at the size of the dimension resource.
                contactText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (DensityUtil.pxToSp(getResources().getDimension(R.dimen.text_size_button), this)));
                // The lambda captures this entry's three strings, so each chip fills the form with
                // its own contact.
                contactText.setOnClickListener((View v) -> {
                    fillContacts(relTitle, relName, relPhone, v);
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void submitApply() {
        try {
            progressDialog = new ProgressDialog(SchoolSecurityBehalfPickUpApplyActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Sends the pickup person's three fields along with the parent's id, name and mobile
            // from the current account. The "newBehalfPickUpApply" tag routes the reply in
            // onSuccess2.
            JSONObject para = new JSONObject();
            para.put("rel_name", nameEditText.getText().toString());
            para.put("rel_pos", titleEditText.getText().toString());
            para.put("rel_tel", phoneEditText.getText().toString());
            para.put("parid", parentInfo.getUserId());
            para.put("par_name", parentInfo.getName());
            para.put("par_tel", parentInfo.getMobile());

            ApiRequest3 api3 = new ApiRequest3(SchoolSecurityBehalfPickUpApplyActivity.this);
            api3.request("newBehalfPickUpApply", appConfig.getTargetUrlBase(), "web-pickup/res/pickup_v2/new_auth_rel",
                    para, appConfig.getAccessToken(), 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from the close button, the back key and a successful submit. The finally block
     * schedules finish even if starting the hide animation throws, so the screen still closes.
     */
    private void closeWithAnimation() {
        try {
            contentBackground.setAnimation(hideAnimation);
            contentBackground.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Close once the slide-out animation has had time to play
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            }, animationDuration);
        }
    }

    @Override
    public void onSuccess2(String apiName, String statusCode, JSONObject message, JSONArray objectArray) throws JSONException {
        // This debug line formats the reply with toString(4) before the try, so a JSONException
        // there leaves through the throws clause instead of being caught below.
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " returnCode = " + statusCode + " para = " + objectArray.toString(4) + " extra = " + message);
        try {
            // Dismissed first for either tag, so the blocking dialog from the request that
            // produced this reply goes away.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (apiName) {
                case "getFillHistoryData": {
                    // Only the first element of the reply array is read; an empty array leaves the
                    // chips as they were.
                    if (objectArray.length() > 0) {
                        showHistoryList(objectArray.optJSONObject(0));
                    }
                    break;
                }

                case "newBehalfPickUpApply": {
                    if (objectArray.length() > 0) {
                        // Success means the first element's "value" is above zero; a missing value
                        // defaults to 0 and counts as failure. RESULT_OK is set before closing so
                        // the calling screen receives it.
                        if (objectArray.optJSONObject(0).optInt("value", 0) > 0) {
                            Toast.makeText(this, "授權成功", Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                            closeWithAnimation();
                        } else {
                            Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFailure(String apiName, String statusCode, JSONObject message) {
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " returnCode = " + statusCode + " para = " + message);
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Keeps only the text after the first colon, so "E01: busy" becomes " busy". With no
            // colon, indexOf gives -1 and substring(0) keeps the whole message.
            String messageText = message.has("message") ? message.getString("message") : getString(R.string.unkoown_error);
            messageText = messageText.substring(messageText.indexOf(":") + 1);
            StyledDialogBuilder.with(SchoolSecurityBehalfPickUpApplyActivity.this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(messageText)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
