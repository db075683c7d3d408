/*
 * Shows one announcement passed in by MaintainAnnounceActivity. onCreate sets the layout and runs
 * initData, which parses the data extra into announce and installs the navigation bar. It then
 * finds the three text views and fills them with the title, the content and the formatted sdate.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;
import app.core2.AccountManager;
import app.date.DateTools;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class MaintainAnnounceDetailActivity extends BaseActivity {
    private AppGlobals session;
    private UserInfo appConfig;

    private AlleTextView titleText;
    private AlleTextView contentText;
    private AlleTextView dateText;
    /**
     * Starts as an empty object, so if parsing never replaces it every optString in bindData gives
     * an empty string and the screen shows blank fields.
     */
    private JSONObject announce = new JSONObject();

    private void findViews() {
        dateText = (AlleTextView) findViewById(R.id.dateText);
        titleText = (AlleTextView) findViewById(R.id.titleText);
        contentText = (AlleTextView) findViewById(R.id.contentText);
    }

    /**
     * Uses the same add-or-replace step into modeltopLayout as the list screen, so only one bar
     * ends up in the container.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener leftBtnListener = view -> onBackButtonClick(view);

        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left,
                null, null,
                -1, leftBtnListener));
        navigationBar.setTitle(getString(R.string.system_announce));
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        Fragment targetFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (targetFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    private void goBack() {
        finish();
    }

    private void onBackButtonClick(View view) {
        goBack();
    }

    /**
     * Expects the JSON string the list screen put under data. On a JSONException the error is
     * printed and announce keeps its previous value.
     */
    private void parseAnnounceData() {
        String announce_string = getIntent().getStringExtra("data");

        try {
            announce = new JSONObject(announce_string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindData() {
        titleText.setText(announce.optString("title"));
        contentText.setText(announce.optString("content"));
        // Passes the same formatByStyle arguments as the list row, so the date looks the same on
        // both screens.
        dateText.setText(DateTools.formatByStyle(announce.optString("sdate"), false, "7"));
    }

    /**
     * parseAnnounceData and findViews both run before bindData, which reads announce and the view
     * fields.
     */
    private void initData() {
        session = AppGlobals.getInstance();
        appConfig = AccountManager.getInstance(this).getCurrentUser();

        parseAnnounceData();

        setupNavigationBar();
        findViews();
        bindData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        // The layout is set before initData so findViews can locate the text views.
        setContentView(R.layout.activity_maintain_announce_detail);
        initData();
    }
}
